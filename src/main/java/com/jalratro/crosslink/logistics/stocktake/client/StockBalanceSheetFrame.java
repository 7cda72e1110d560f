/*
 * Builds a read-only stock balance report window. The filter panel holds dates, warehouse and
 * product grouping, a document type and four option boxes. listEntity packs these into an option
 * bitmask and two maps, then fetches rows from the remote StockBalanceSheet service. prepareData
 * gathers lookup record sets, and prepared fills the picklist data sets and combos from them by
 * array position, then selects the default groupings. applyGroupingView empties the list, sets
 * column visibility flags and spread key columns for the chosen grouping, and setSpreadMode binds
 * the table to either the flat data set or the spread view over it. Footer totals come from
 * sum-aggregate columns on the same data set.
 */
package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.stocktake.intf.StockBalanceSheet;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.intf.SysInformation;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class StockBalanceSheetFrame extends SingleDataSetFrame {

	/**
	 * Lookup source for the BRAND_NAME picklist; it stays empty until prepared loads the brand
	 * record set.
	 */
	private StorageDataSet brandDataSet;

	/**
	 * Lookup source for both the COLOR_CODE and COLOR_NAME picklists, matched on COLOR_ID; filled
	 * in prepared.
	 */
	private StorageDataSet colorDataSet;

	/**
	 * Lookup source for the SPEC_CODE, SPEC_NUM and SPEC_NAME picklists, matched on SPEC_ID;
	 * filled in prepared.
	 */
	private StorageDataSet specDataSet;

	/**
	 * Rows of the EDITION system code; each row's EDITION is matched against CODE here, and the
	 * DESCRIPTION is shown in EDITION_DESC.
	 */
	private StorageDataSet editionDataSet;

	private JLabel warehGroupLabel;

	/**
	 * Holds CodeValue items with a blank first entry. Its selected code is sent to listEntity
	 * under WAREHOUSE and decides which warehouse, company or fiscal unit columns
	 * applyGroupingView shows.
	 */
	private JComboBox warehGroupCombo;

	private JLabel productGroupLabel;

	/**
	 * Holds CodeValue items with a blank first entry. Its selected code is sent under PRODUCT and
	 * decides the product-level columns and whether spread mode is available.
	 */
	private JComboBox productGroupCombo;

	/**
	 * Required by listEntity; prepared sets it to the server's current time.
	 */
	private JDatePicker toDatePicker;

	private JLabel toDateLabel;

	/**
	 * Required by listEntity and checked before the to-date; prepared sets it to the server's
	 * current time.
	 */
	private JDatePicker fromDatePicker;

	private JLabel fromDateLabel;

	private JPanel optionPanel;

	/**
	 * Sets option bit 1. It starts selected, and listEntity turns it back on whenever all four
	 * option boxes are cleared.
	 */
	private JCheckBox currentValueCheck;

	/**
	 * Sets option bit 2; its listener also switches the filter panel variable MODE between L and
	 * O.
	 */
	private JCheckBox lowerUnitCheck;

	/**
	 * Sets option bit 4 of the mask built in listEntity.
	 */
	private JCheckBox mtrdWarehCheck;

	private JPanel optionSpacerPanel;

	/**
	 * Enabled only while the product grouping is PRODUCT; its checked state only takes effect
	 * while it is enabled.
	 */
	private JCheckBox spreadCheck;

	/**
	 * Spread view over dataSet that expands SPEC_NUM into columns; it is attached to dataSet only
	 * when spread mode is turned on.
	 */
	private TdDataSet spreadDataSet;

	/**
	 * Toggles the footer totals panel. Both start off, and the listener flips the panel rather
	 * than reading the box, so they stay in step only because of that shared start.
	 */
	private JCheckBox summaryCheck;

	private JLabel totalQtyLabel;

	/**
	 * Read-only display bound to the TTL_PL_QTY sum column.
	 */
	private JdbTextField totalQtyField;

	private JLabel totalValLabel;

	private JdbTextField totalValField;

	private JLabel totalCostLabel;

	/**
	 * Hidden together with its label by prepared when cost viewing is controlled and the user
	 * lacks the cost privilege.
	 */
	private JdbTextField totalCostField;

	private JPanel footerSpacerPanel;

	private JLabel docTypeLabel;

	/**
	 * Offers a blank entry plus only the STT and SAN document types; a selected code with a
	 * non-null value is sent as SRC_DOC_TYPE.
	 */
	private JComboBox docTypeCombo;

	/**
	 * Sets option bit 8 of the mask built in listEntity.
	 */
	private JCheckBox fiscalWarehCheck;

	/**
	 * Sets initial 800x600 bounds, builds the UI, then calls pack, which resizes the window to the
	 * components' preferred sizes. A failure in initComponents is only printed, so the frame can
	 * end up partly built.
	 */
	public StockBalanceSheetFrame() {
		super();

		setBounds(0, 0, 800, 600);
		try {
			this.initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		pack();
	}

	/**
	 * Defines every column of the inherited dataSet, then lays out the filter, option, toolbar and
	 * footer controls. The lookup data sets are created empty here and the combos get no items, so
	 * prepared must run before the grouping combos can be read.
	 */
	private void initComponents() throws Exception {
		this.brandDataSet = new StorageDataSet();
		this.colorDataSet = new StorageDataSet();
		this.specDataSet = new StorageDataSet();
		this.editionDataSet = new StorageDataSet();

		Column column;

		// Key, code and name columns start with visibility flag 0. applyGroupingView later sets
		// the flags of the warehouse-level and product-level columns to 1 or 0 according to the
		// grouping.
		column = new Column();
		column.setVisible(0);
		column.setModel("STB.FSCL_UNIT_ID");
		Column fsclUnitIdColumn = column;

		column = new Column();
		column.setVisible(0);
		column.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
		Column fsclUnitCodeColumn = column;

		column = new Column();
		column.setVisible(0);
		column.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
		Column fsclUnitNameColumn = column;

		column = new Column();
		column.setVisible(0);
		column.setModel("COMPANY.COMPANY_ID");
		Column companyIdColumn = column;

		column = new Column();
		column.setVisible(0);
		column.setModel("COMPANY.COMPANY_CODE");
		Column companyCodeColumn = column;

		column = new Column();
		column.setVisible(0);
		column.setModel("COMPANY.COMPANY_NAME");
		Column companyNameColumn = column;

		column = new Column();
		column.setVisible(0);
		column.setModel("WAREH_STK.WAREH_ID");
		Column warehIdColumn = column;

		column = new Column();
		column.setVisible(0);
		column.setModel("WAREH.WAREH_NUM");
		Column warehNumColumn = column;

		column = new Column();
		column.setVisible(0);
		column.setModel("WAREH.WAREH_NAME");
		Column warehNameColumn = column;

		column = new Column();
		column.setVisible(0);
		column.setModel("PROD_CLS.PROD_CLS_ID");
		Column prodClsIdColumn = column;

		column = new Column();
		column.setVisible(0);
		column.setModel("PROD_CLS.PROD_CLS_CODE");
		Column prodClsCodeColumn = column;

		column = new Column();
		column.setVisible(0);
		column.setModel("WAREH_STK.PROD_ID");
		Column prodIdColumn = column;

		column = new Column();
		column.setVisible(0);
		column.setModel("PRODUCT.PROD_CODE");
		Column prodCodeColumn = column;

		column = new Column();
		column.setVisible(0);
		column.setModel("PROD_CLS.PROD_NAME");
		Column prodNameColumn = column;

		column = new Column();
		column.setVisible(0);
		column.setModel("PROD_CAT.PROD_CAT_ID");
		Column prodCatIdColumn = column;

		column = new Column();
		column.setVisible(0);
		column.setModel("PROD_CAT.PROD_CAT_NAME");
		Column prodCatNameColumn = column;

		column = new Column();
		column.setVisible(0);
		column.setModel("BRAND.BRAND_ID");
		Column brandIdColumn = column;

		// BRAND_NAME is filled by lookup: the row's BRAND_ID is matched against BRAND_ID in
		// brandDataSet, and that row's BRAND_NAME is shown.
		column = new Column();
		column.setPickList(new PickListDescriptor(brandDataSet,
				new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" },
				new String[] { "BRAND_ID" }, "BRAND_NAME", true));
		column.setVisible(0);
		column.setModel("BRAND.BRAND_NAME");
		Column brandNameColumn = column;

		column = new Column();
		column.setVisible(0);
		column.setModel("COLOR.COLOR_ID");
		Column colorIdColumn = column;

		// COLOR_CODE and COLOR_NAME both look up colorDataSet by COLOR_ID, so one id in the row
		// supplies both texts.
		column = new Column();
		column.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		column.setVisible(0);
		column.setModel("COLOR.COLOR_CODE");
		Column colorCodeColumn = column;

		column = new Column();
		column.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		column.setVisible(0);
		column.setModel("COLOR.COLOR_NAME");
		Column colorNameColumn = column;

		column = new Column();
		column.setModel("PROD_CLS.SPEC_GRP_ID");
		column.setVisible(0);
		Column specGroupIdColumn = column;

		column = new Column();
		column.setVisible(0);
		column.setModel("SPEC.SPEC_ID");
		Column specIdColumn = column;

		// SPEC_CODE, SPEC_NUM and SPEC_NAME each look up specDataSet by the row's SPEC_ID.
		column = new Column();
		column.setModel("SPEC.SPEC_CODE");
		column.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		column.setVisible(0);
		Column specCodeColumn = column;

		column = new Column();
		column.setModel("SPEC.SPEC_NUM");
		column.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		column.setVisible(0);
		Column specNumColumn = column;

		column = new Column();
		column.setVisible(0);
		column.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		column.setModel("SPEC.SPEC_NAME");
		Column specNameColumn = column;

		column = new Column();
		column.setModel("PRODUCT.EDITION");
		column.setVisible(0);
		Column editionColumn = column;

		// Matches the row's EDITION against CODE in editionDataSet and shows its DESCRIPTION.
		// Unlike the columns above, it gets no visibility call here; applyGroupingView sets its
		// flag later.
		column = new Column();
		column.setModel("SYS_CODE_DESC.EDITION_DESC");
		column.setPickList(new PickListDescriptor(editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));
		Column editionDescColumn = column;

		// PL_QTY, PL_VAL and PL_COST are each paired with a TTL_ column that reuses the same
		// model. Because the AggDescriptor has no group columns, each TTL_ column sums its base
		// column over the whole data set. Example: three rows with PL_QTY 2, 5 and 3 give
		// TTL_PL_QTY 10.
		column = new Column();
		column.setModel("SBS.PL_QTY");
		Column plQtyColumn = column;

		column = new Column();
		column.setModel("SBS.PL_QTY");
		column.setVisible(0);
		column.setAgg(new AggDescriptor(null, "PL_QTY", new SumAggOperator()));
		column.setCalcType(2);
		// Renamed so it does not clash with PL_QTY, which shares its model; the footer field binds
		// to this name.
		column.setColumnName("TTL_PL_QTY");
		Column ttlPlQtyColumn = column;

		column = new Column();
		column.setModel("SBS.PL_VAL");
		Column plValColumn = column;

		column = new Column();
		column.setModel("SBS.PL_VAL");
		column.setVisible(0);
		column.setAgg(new AggDescriptor(null, "PL_VAL", new SumAggOperator()));
		column.setCalcType(2);
		column.setColumnName("TTL_PL_VAL");
		Column ttlPlValColumn = column;

		column = new Column();
		column.setModel("SBS.PL_COST");
		Column plCostColumn = column;

		column = new Column();
		column.setModel("SBS.PL_COST");
		column.setVisible(0);
		column.setAgg(new AggDescriptor(null, "PL_COST", new SumAggOperator()));
		column.setCalcType(2);
		column.setColumnName("TTL_PL_COST");
		Column ttlPlCostColumn = column;

		// This column order sets the table's column order. applyGroupingView, prepared and the
		// footer fields find columns by name, so renaming any of these columns breaks those
		// lookups.
		this.dataSet.setColumns(new Column[] { fsclUnitIdColumn,
				fsclUnitCodeColumn, fsclUnitNameColumn, companyIdColumn,
				companyCodeColumn, companyNameColumn, warehIdColumn,
				warehNumColumn, warehNameColumn, prodClsIdColumn,
				prodClsCodeColumn, prodIdColumn, prodCodeColumn,
				prodNameColumn, prodCatIdColumn, prodCatNameColumn,
				brandIdColumn, brandNameColumn, colorIdColumn, colorCodeColumn,
				colorNameColumn, specIdColumn, specCodeColumn, specNumColumn,
				specGroupIdColumn, specNameColumn, editionColumn,
				editionDescColumn, plQtyColumn, ttlPlQtyColumn, plValColumn,
				ttlPlValColumn, plCostColumn, ttlPlCostColumn });

		// Opened while still empty so the table and footer fields have a structure before any list
		// is fetched.
		this.dataSet.open();
		// Sizes the list to 45 row heights wide and 16 tall. For example, a row height of 18 gives
		// 810 by 288 pixels.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 45, this.listTable.getRowHeight() * 16));
		this.setTitle(DataModel.getDefault().getCaption("SBS"));

		// Seven columns with 5-pixel gaps at 0, 3 and 6 give two label/field pairs per row, in
		// columns 1-2 and 4-5. Eight rows put controls on rows 0, 2, 4 and 6, with 5-pixel gaps on
		// the odd rows.
		GridBagLayout filterLayout = new GridBagLayout();
		int[] columnWidths = new int[7];
		columnWidths[0] = 5;
		columnWidths[3] = 5;
		columnWidths[6] = 5;
		filterLayout.columnWidths = columnWidths;
		int[] rowHeights = new int[8];
		rowHeights[1] = 5;
		rowHeights[3] = 5;
		rowHeights[5] = 5;
		rowHeights[7] = 5;
		filterLayout.rowHeights = rowHeights;
		this.filterModePanel.setLayout(filterLayout);

		this.fromDateLabel = new JLabel();
		this.fromDateLabel.setText(DataModel.getDefault()
				.getLabel("FROM_DATE"));
		this.filterModePanel
				.add(this.fromDateLabel, new GridBagConstraints(1, 0, 1, 1,
						0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.fromDatePicker = new JDatePicker();
		this.filterModePanel.add(this.fromDatePicker,
				new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		this.toDateLabel = new JLabel();
		this.toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
		this.filterModePanel
				.add(this.toDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
						0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.toDatePicker = new JDatePicker();
		this.filterModePanel.add(this.toDatePicker,
				new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		this.warehGroupLabel = new JLabel();
		this.filterModePanel
				.add(this.warehGroupLabel, new GridBagConstraints(1, 2, 1, 1,
						0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// GROUP_BY is a pattern whose placeholder is filled with the warehouse caption; the
		// product label below uses the same pattern.
		this.warehGroupLabel.setText(MessageFormat.format(DataModel
				.getDefault().getLabel("GROUP_BY"), DataModel.getDefault()
				.getCaption("WAREH")));
		this.warehGroupCombo = new JComboBox();
		// The display width is based on a five-character prototype, not on the longest description
		// loaded later.
		this.warehGroupCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 5));
		// Item events fire for both the deselected and the newly selected entry, so one change in
		// the combo runs applyGroupingView twice.
		this.warehGroupCombo.addItemListener(new WarehouseGroupComboItemListener());
		this.filterModePanel.add(this.warehGroupCombo,
				new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		this.productGroupLabel = new JLabel();
		this.filterModePanel
				.add(this.productGroupLabel, new GridBagConstraints(4, 2, 1, 1,
						0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.productGroupLabel.setText(MessageFormat.format(DataModel
				.getDefault().getLabel("GROUP_BY"), DataModel.getDefault()
				.getCaption("PRODUCT")));
		this.productGroupCombo = new JComboBox();
		this.productGroupCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 6));
		this.productGroupCombo.addItemListener(new ProductGroupComboItemListener());
		this.filterModePanel.add(this.productGroupCombo,
				new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		this.docTypeLabel = new JLabel();
		this.filterModePanel
				.add(this.docTypeLabel, new GridBagConstraints(1, 4, 1, 1, 0.0,
						0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.docTypeLabel.setText(DataModel.getDefault().getLabel("DOC_TYPE"));

		this.docTypeCombo = new JComboBox();
		this.docTypeCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 12));
		this.filterModePanel.add(this.docTypeCombo, new GridBagConstraints(2,
				4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// The option boxes sit in their own panel spanning columns 1-5 of row 6, and the spacer at
		// column 4 takes the spare width.
		this.optionPanel = new JPanel();
		GridBagLayout optionLayout = new GridBagLayout();
		optionLayout.columnWidths = new int[] { 5, 5, 5, 5, 5 };
		this.optionPanel.setLayout(optionLayout);
		this.filterModePanel.add(this.optionPanel, new GridBagConstraints(1, 6,
				5, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.currentValueCheck = new JCheckBox();
		// Selected by default so the first fetch sends option bit 1.
		this.currentValueCheck.setSelected(true);
		this.optionPanel.add(this.currentValueCheck, new GridBagConstraints(0,
				0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// The CURRENT_VALUE caption is a pattern filled with the SYS_UNIT caption.
		this.currentValueCheck.setText(MessageFormat.format(DataModel
				.getDefault().getCaption("CURRENT_VALUE"), DataModel
				.getDefault().getCaption("SYS_UNIT")));

		this.lowerUnitCheck = new JCheckBox();
		this.lowerUnitCheck.addActionListener(new LowerUnitCheckActionListner());
		this.optionPanel.add(this.lowerUnitCheck, new GridBagConstraints(1, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.lowerUnitCheck
				.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));

		this.mtrdWarehCheck = new JCheckBox();
		this.optionPanel.add(this.mtrdWarehCheck, new GridBagConstraints(2, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.mtrdWarehCheck.setText(DataModel.getDefault().getCaption(
				"MTRD_WAREH"));

		this.fiscalWarehCheck = new JCheckBox();
		this.fiscalWarehCheck.setText(DataModel.getDefault().getCaption(
				"FISCAL_WAREHOUSE"));
		this.optionPanel.add(this.fiscalWarehCheck,
				new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.optionSpacerPanel = new JPanel();
		this.optionPanel.add(this.optionSpacerPanel,
				new GridBagConstraints(4, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		// The frame never edits data, so the edit buttons are hidden, along with the toolbar
		// component right after the cancel button.
		this.newButton.setVisible(false);
		this.deleteButton.setVisible(false);
		this.saveButton.setVisible(false);
		this.cancelButton.setVisible(false);
		this.mainToolBar.getComponent(
				this.mainToolBar.getComponentIndex(this.cancelButton) + 1)
				.setVisible(false);

		// Created empty. prepared sets its value and expanded-key settings, and applyGroupingView
		// sets its key columns before it is attached.
		this.spreadDataSet = new TdDataSet();
		this.spreadCheck = new JCheckBox();
		this.spreadCheck
				.addActionListener(new SpreadedCheckActionListener());
		this.spreadCheck.setText(DataModel.getDefault().getCaption(
				"SPREAD_OUT"));
		this.spreadCheck.setSelected(false);
		this.mainToolBar.add(this.spreadCheck);

		this.summaryCheck = new JCheckBox();
		this.summaryCheck.addActionListener(new SummaryCheckActionListener());
		this.summaryCheck.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("INFO_OF"), DataModel.getDefault().getCaption(
				"SUMMARY")));
		this.summaryCheck.setSelected(false);
		this.mainToolBar.add(this.summaryCheck);

		// Footer totals start hidden to match the unchecked summary box.
		this.listFooterPanel.setVisible(false);

		// Thirteen columns with 5-pixel gaps at 0, 3, 6, 9 and 12 hold three label/field pairs at
		// 1-2, 4-5 and 7-8. The spacer placed from column 9 takes the remaining width.
		GridBagLayout footerLayout = new GridBagLayout();
		int[] footerRowHeights = new int[2];
		footerRowHeights[1] = 5;
		footerLayout.rowHeights = footerRowHeights;
		int[] footerColumnWidths = new int[13];
		footerColumnWidths[0] = 5;
		footerColumnWidths[3] = 5;
		footerColumnWidths[6] = 5;
		footerColumnWidths[9] = 5;
		footerColumnWidths[12] = 5;
		footerLayout.columnWidths = footerColumnWidths;
		this.listFooterPanel.setBorder(new TitledBorder(null, MessageFormat
				.format(DataModel.getDefault().getCaption("INFO_OF"),
						DataModel.getDefault().getCaption("SUMMARY")),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		this.listFooterPanel.setLayout(footerLayout);

		this.totalQtyLabel = new JLabel();
		// ADD_UP_OF is filled with the caption of the summed column.
		this.totalQtyLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"SBS.PL_QTY")));
		this.listFooterPanel.add(this.totalQtyLabel, new GridBagConstraints(1,
				0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.totalQtyField = new JdbTextField();
		this.totalQtyField.setEditable(false);
		this.totalQtyField.setColumns(6);
		this.totalQtyField.setDataSet(this.dataSet);
		this.totalQtyField.setColumnName("TTL_PL_QTY");
		this.listFooterPanel.add(this.totalQtyField, new GridBagConstraints(2,
				0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.totalValLabel = new JLabel();
		this.totalValLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"SBS.PL_VAL")));
		this.listFooterPanel.add(this.totalValLabel, new GridBagConstraints(4,
				0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.totalValField = new JdbTextField();
		this.totalValField.setEditable(false);
		this.totalValField.setColumns(6);
		this.totalValField.setDataSet(this.dataSet);
		this.totalValField.setColumnName("TTL_PL_VAL");
		this.listFooterPanel.add(this.totalValField, new GridBagConstraints(5,
				0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.totalCostLabel = new JLabel();
		this.totalCostLabel.setText(MessageFormat.format(DataModel
				.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault()
				.getCaption("SBS.PL_COST")));
		this.listFooterPanel.add(this.totalCostLabel, new GridBagConstraints(7,
				0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// Bound to TTL_PL_COST; prepared may hide it together with totalCostLabel.
		this.totalCostField = new JdbTextField();
		this.totalCostField.setEditable(false);
		this.totalCostField.setColumns(6);
		this.totalCostField.setDataSet(this.dataSet);
		this.totalCostField.setColumnName("TTL_PL_COST");
		this.listFooterPanel.add(this.totalCostField, new GridBagConstraints(8,
				0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.footerSpacerPanel = new JPanel();
		this.listFooterPanel.add(this.footerSpacerPanel,
				new GridBagConstraints(9, 0, 2, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

	}

	/**
	 * Viewing depends on the STOCK_BALANCE_SHEET privilege of the current user. Insert, modify and
	 * delete are always false, which matches the hidden edit buttons.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder priv = new VariantHolder();
		this.canView = SysUserPaHelper.validate(null, "STOCK_BALANCE_SHEET",
				Global.UNKNOWN_ID, priv);
		this.canInsert = false;
		this.canModify = false;
		this.canDelete = false;
	}

	/**
	 * Validates the filters, builds the request and calls the remote list. On success it returns
	 * the filled RecordSet; otherwise it throws RemoteException with the service's message. The
	 * condition argument is passed through unchanged.
	 */
	protected Object listEntity(Object condition) throws Exception {
		// Guarantees a nonzero option mask: when all four boxes are cleared, bit 1 is restored and
		// shown as selected.
		if (!currentValueCheck.isSelected() && !lowerUnitCheck.isSelected()
				&& !mtrdWarehCheck.isSelected() && !fiscalWarehCheck.isSelected()) {
			currentValueCheck.setSelected(true);
		}

		Date fromDate = this.fromDatePicker.getDate();
		Date toDate = this.toDatePicker.getDate();

		// A missing date moves focus to its picker and aborts with a required-field message.
		// FROM_DATE is checked first, so at most one message appears per attempt.
		if (fromDate == null) {
			this.fromDatePicker.requestFocusInWindow();
			throw new Exception(MessageFormat.format(DataModel.getDefault()
					.getSentence("MSG_FIELD_IS_REQUIRED"), DataModel
					.getDefault().getCaption("FROM_DATE")));
		} else if (toDate == null) {
			this.toDatePicker.requestFocusInWindow();
			throw new Exception(MessageFormat.format(DataModel.getDefault()
					.getSentence("MSG_FIELD_IS_REQUIRED"), DataModel
					.getDefault().getCaption("TO_DATE")));
		}

		// Both combos must already hold items from prepared, because the selected item is cast and
		// read without a null check.
		String warehouseGroupCode = ((CodeValue) this.warehGroupCombo
				.getSelectedItem()).code.toString();
		String productGroupCode = ((CodeValue) this.productGroupCombo
				.getSelectedItem()).code.toString();

		HashMap group = new HashMap();
		group.put("WAREHOUSE", warehouseGroupCode);
		group.put("PRODUCT", productGroupCode);

		HashMap filter = new HashMap();
		filter.put("FROM_DATE", fromDate);
		filter.put("TO_DATE", toDate);
		// SRC_DOC_TYPE is added only when the selected entry's code is non-null; the dates are
		// always sent.
		if (((CodeValue) this.docTypeCombo.getSelectedItem()).code != null) {
			filter.put("SRC_DOC_TYPE", ((CodeValue) this.docTypeCombo
					.getSelectedItem()).code.toString());
		}

		// Each option box sets one bit: current value 1, lower unit 2, MTRD warehouse 4, fiscal
		// warehouse 8. Example: current value plus fiscal warehouse gives 1 | 8 = 9.
		int options = 0;
		if (this.currentValueCheck.isSelected()) {
			options |= 1;
		}
		if (this.lowerUnitCheck.isSelected()) {
			options |= 2;
		}
		if (this.mtrdWarehCheck.isSelected()) {
			options |= 4;
		}
		if (this.fiscalWarehCheck.isSelected()) {
			options |= 8;
		}

		// The service writes into these holders; result starts as an empty TransientRecordSet, and
		// errMesg receives the failure text.
		VariantHolder result = new VariantHolder();
		result.value = new TransientRecordSet();

		VariantHolder errMesg = new VariantHolder();

		// A new stub is created for each call from the default consumer's session. A false return
		// means failure, and its message is taken from errMesg.
		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(StockBalanceSheet.class).list(options,
				group, filter, condition, result, errMesg)) {
			throw new RemoteException((String) errMesg.value);
		}

		return (RecordSet) result.value;
	}

	/**
	 * Sets the entity class and gathers twelve lookup results into an array. prepared reads them
	 * by index, so the positions here and there must stay aligned: 0 colors, 1 specs, 2 and 3
	 * warehouse and product grouping codes, 4 SEASON, 5 brands, 6 GENDER, 7 to 9 spec values,
	 * captions and default number, 10 editions, 11 document types.
	 */
	protected Object prepareData() throws Exception {
		this.entityClass = StockBalanceSheet.class;

		Object[] result = new Object[12];

		result[0] = ColorHelper.getRecordSet();
		result[1] = SpecHelper.getRecordSet();
		result[2] = SysCodeHelper.getRecordSet("WAREH_GRP_BY");
		result[3] = SysCodeHelper.getRecordSet("PROD_GRP_BY");
		result[4] = SysCodeHelper.getRecordSet("SEASON");
		result[5] = BrandHelper.getRecordSet();
		result[6] = SysCodeHelper.getRecordSet("GENDER");
		result[7] = SpecHelper.getSpecValues();
		result[8] = SpecHelper.getSpecCaptions();
		result[9] = SpecHelper.getDefaultSpecNumber();
		result[10] = SysCodeHelper.getRecordSet("EDITION");
		result[11] = SysCodeHelper.getRecordSet("DOC_TYPE");

		return result;
	}

	/**
	 * Fills the lookup data sets and combos from the prepareData array. It then sets both dates,
	 * selects the default groupings, configures the table header and spread view, and applies the
	 * cost-visibility rule.
	 */
	protected void prepared(Object data) throws Exception {
		Object[] array = (Object[]) data;
		DataSetHelper.loadFromRecordSet(this.colorDataSet,
				(RecordSet) array[0]);
		DataSetHelper.loadFromRecordSet(this.specDataSet,
				(RecordSet) array[1]);

		// A blank CodeValue goes first, so each record lands one index later in the combo;
		// selected1 remembers the WAREHOUSE entry. Example: WAREHOUSE as record 2 gives index 3.
		// With no match, index 0 (the blank entry) is used, and if the code repeats, the last
		// match wins.
		Vector warehouseGroups = new Vector();
		warehouseGroups.add(new CodeValue("", ""));
		int selected1 = 0;
		for (int i = 0; i < ((RecordSet) array[2]).recordCount(); i++) {
			if (((RecordSet) array[2]).getRecord(i).getField("CODE")
					.getString().equals("WAREHOUSE")) {
				selected1 = i + 1;
			}
			warehouseGroups.add(new CodeValue(((RecordSet) array[2])
					.getRecord(i).getField("CODE").getString(),
					((RecordSet) array[2]).getRecord(i).getField("DESCRIPTION")
							.getString()));
		}
		this.warehGroupCombo.setModel(new DefaultComboBoxModel(warehouseGroups));

		// Same scheme for product grouping; selected2 points at the PRODUCT entry.
		Vector productGroups = new Vector();
		productGroups.add(new CodeValue("", ""));
		int selected2 = 0;
		for (int i = 0; i < ((RecordSet) array[3]).recordCount(); i++) {
			if (((RecordSet) array[3]).getRecord(i).getField("CODE")
					.getString().equals("PRODUCT")) {
				selected2 = i + 1;
			}
			productGroups.add(new CodeValue(((RecordSet) array[3]).getRecord(i)
					.getField("CODE").getString(), ((RecordSet) array[3])
					.getRecord(i).getField("DESCRIPTION").getString()));
		}
		this.productGroupCombo.setModel(new DefaultComboBoxModel(productGroups));

		DataSetHelper.loadFromRecordSet(this.brandDataSet,
				(RecordSet) array[5]);

		// Only the STT and SAN document types are offered, after a blank entry.
		RecordSet docTypeRecordSet = (RecordSet) array[11];
		Vector comboVector = new Vector();
		comboVector.add(new CodeValue("", ""));
		for (int i = 0; i < docTypeRecordSet.recordCount(); i++) {
			if (docTypeRecordSet.getRecord(i).getField("CODE").getString()
					.equals("STT")
					|| docTypeRecordSet.getRecord(i).getField("CODE")
							.getString().equals("SAN")) {
				comboVector.add(new CodeValue(docTypeRecordSet.getRecord(i)
						.getField("CODE").getString(), docTypeRecordSet
						.getRecord(i).getField("DESCRIPTION").getString()));
			}
		}
		this.docTypeCombo.setModel(new DefaultComboBoxModel(comboVector));

		// Dates come from the server through SysInformation rather than from the local clock.
		SysInformation sysInfo = new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(SysInformation.class);
		this.fromDatePicker.setDate(sysInfo.now());
		this.toDatePicker.setDate(sysInfo.now());
		// When an index differs from the combo's current selection, the item listeners run
		// applyGroupingView with these defaults.
		this.warehGroupCombo.setSelectedIndex(selected1);
		this.productGroupCombo.setSelectedIndex(selected2);

		// Quantity, value and cost are kept out of both the condition and sort items; both fields
		// share the same array.
		this.omitConditionItems = new String[] { "PL_QTY", "PL_VAL", "PL_COST" };
		this.omitSortItems = this.omitConditionItems;

		// The header layout comes from SpecHelper, and header columns are grouped by each row's
		// SPEC_GRP_ID.
		this.listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		this.listTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		this.listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// The three measure columns are the spread view's value columns. SPEC_NUM is the key
		// expanded into columns, using the spec values, captions and default number from slots 7
		// to 9.
		this.spreadDataSet.setValueColumns(new String[] { "PL_QTY=#S",
				"PL_VAL=#S", "PL_COST=#S" });
		this.spreadDataSet.setEnabledValueColumns(new String[] { "PL_QTY",
				"PL_VAL", "PL_COST" });
		this.spreadDataSet.setExpandedKeyValues(((ArrayList) array[7]));
		this.spreadDataSet.setExpandedKeyCaptions(((HashMap) array[8]));
		this.spreadDataSet.setExpandedKeyName("SPEC_NUM");
		this.spreadDataSet.setDefaultExpandedKeyValue((Variant) array[9]);

		DataSetHelper.loadFromRecordSet(this.editionDataSet,
				(RecordSet) array[10]);

		// Cost is hidden only when the DOC_STOCK_COST_VIEW_CONTROL parameter is true and the user
		// lacks DOC_STOCK_COST_VIEW. applyGroupingView never touches PL_COST, so this setting
		// holds across grouping changes.
		VariantHolder priv = new VariantHolder();
		if (BoolStr.getBoolean(SysParameterHelper
				.getValue("DOC_STOCK_COST_VIEW_CONTROL"))
				&& !SysUserPaHelper.validate(null, "DOC_STOCK_COST_VIEW",
						Global.UNKNOWN_ID, priv)) {
			this.dataSet.getColumn("PL_COST").setVisible(0);
			this.totalCostLabel.setVisible(false);
			this.totalCostField.setVisible(false);
		}
		// Starts MODE at O to match the unchecked lower-unit box; the lower-unit listener keeps it
		// in step afterwards.
		this.dataSetFilterPanel.getVariables().put("MODE", "O");
	}

	/**
	 * Attaches selection-dialog pickers to three condition items, then rebuilds the sort list from
	 * dataSet's columns, leaving out omitSortItems.
	 */
	protected void prepareConditions() {

		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
				"PROD_CLS_CODE", "WAREH_NUM", "PROD_CODE" },
				(ConditionValuePickable) (new ConditionValuePickable() {

					// Opens the selection dialog that matches the item. Several picked records
					// give a String array of codes, and a single record gives a plain String. A
					// cancelled dialog leaves value untouched and returns false.
					public boolean pick(ConditionItem item,
							VariantHolder<Object> value) {
						Object result = null;
						RecordSet set;

						if (item.name.equals("PROD_CLS_CODE")) {
							if ((set = ProductClassSelectDialog.select(
									StockBalanceSheetFrame.this, null, true,
									false)) != null) {
								if (set.recordCount() > 1) {
									result = new String[set.recordCount()];
									for (int i = 0; i < set.recordCount(); i++) {
										((String[]) result)[i] = set
												.getRecord(i)
												.getField("PROD_CLS_CODE")
												.getString();
									}
								} else {
									result = set.getRecord(0)
											.getField("PROD_CLS_CODE")
											.getString();
								}
							}
						} else if (item.name.equals("PROD_CODE")) {
							if ((set = ProductSelectDialog.select(
									StockBalanceSheetFrame.this, null, true,
									false)) != null) {
								if (set.recordCount() > 1) {
									result = new String[set.recordCount()];
									for (int i = 0; i < set.recordCount(); i++) {
										((String[]) result)[i] = set
												.getRecord(i)
												.getField("PROD_CODE")
												.getString();
									}
								} else {
									result = set.getRecord(0)
											.getField("PROD_CODE").getString();
								}
							}
						} else if (item.name.equals("WAREH_NUM")) {
							// Warehouses are picked as owner units of type WH under the session's
							// OWNER_ID, and their UNIT_NUM fills the WAREH_NUM condition.
							if ((set = SysOwnerUnitSelectDialog.select(
									StockBalanceSheetFrame.this,
									(BigDecimal) Consumer.getDefaultConsumer()
											.getEnv("OWNER_ID"), "WH", null,
									false, true)) != null) {
								if (set.recordCount() > 1) {
									result = new String[set.recordCount()];
									for (int i = 0; i < set.recordCount(); i++) {
										((String[]) result)[i] = set
												.getRecord(i)
												.getField("UNIT_NUM")
												.getString();
									}
								} else {
									result = set.getRecord(0)
											.getField("UNIT_NUM").getString();
								}
							}
						}

						// value is written only when something was picked, so a cancel keeps the
						// previous condition value.
						if (result != null) {
							value.value = result;
						}

						return result != null;
					}
				}));

		// Cleared first so that repeated calls do not duplicate entries.
		this.sortItems.clear();
		SortItemsHelper.load(this.sortItems, this.dataSet,
				this.omitSortItems);

		this.sortListPanel.setItems(this.sortItems);
	}

	/**
	 * Rebinds the list for the current pair of grouping codes. The table and spread view are
	 * detached, dataSet is emptied and the frame is marked unmodified, so rows from the old
	 * grouping are dropped and a new fetch is needed. setSpreadMode reattaches the table at the
	 * end.
	 */
	private void applyGroupingView() {
		this.listTable.setDataSet(null);
		this.spreadDataSet.setDataSet(null);
		this.dataSet.empty();
		this.setModified(false);

		String warehouseGroupCode = ((CodeValue) this.warehGroupCombo
				.getSelectedItem()).code.toString();
		String productGroupCode = ((CodeValue) this.productGroupCombo
				.getSelectedItem()).code.toString();

		// Warehouse grouping sets flag 1 on exactly one code/name pair: warehouse for WAREHOUSE,
		// company for WAREH_OWNER, or fiscal unit for FISCAL_UNIT. Any other code, including the
		// blank entry, sets all six flags to 0.
		if (warehouseGroupCode.equals("WAREHOUSE")) {
			this.dataSet.getColumn("WAREH_NUM").setVisible(1);
			this.dataSet.getColumn("WAREH_NAME").setVisible(1);
			this.dataSet.getColumn("COMPANY_CODE").setVisible(0);
			this.dataSet.getColumn("COMPANY_NAME").setVisible(0);
			this.dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
			this.dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
		} else if (warehouseGroupCode.equals("WAREH_OWNER")) {
			this.dataSet.getColumn("COMPANY_CODE").setVisible(1);
			this.dataSet.getColumn("COMPANY_NAME").setVisible(1);
			this.dataSet.getColumn("WAREH_NUM").setVisible(0);
			this.dataSet.getColumn("WAREH_NAME").setVisible(0);
			this.dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
			this.dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
		} else if (warehouseGroupCode.equals("FISCAL_UNIT")) {
			this.dataSet.getColumn("FSCL_UNIT_CODE").setVisible(1);
			this.dataSet.getColumn("FSCL_UNIT_NAME").setVisible(1);
			this.dataSet.getColumn("COMPANY_CODE").setVisible(0);
			this.dataSet.getColumn("COMPANY_NAME").setVisible(0);
			this.dataSet.getColumn("WAREH_NUM").setVisible(0);
			this.dataSet.getColumn("WAREH_NAME").setVisible(0);
		} else {
			this.dataSet.getColumn("COMPANY_CODE").setVisible(0);
			this.dataSet.getColumn("COMPANY_NAME").setVisible(0);
			this.dataSet.getColumn("WAREH_NUM").setVisible(0);
			this.dataSet.getColumn("WAREH_NAME").setVisible(0);
			this.dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
			this.dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
		}

		// PRODUCT sets flag 1 on every descriptive column. PROD_CLS keeps class, name, category
		// and brand; any code starting with PROD_CAT keeps only category. PROD_COLOR and PROD_SPEC
		// add colour or spec at class level, and BRAND keeps only brand. EDITION always gets 0,
		// and EDITION_DESC gets 1 under PRODUCT, PROD_COLOR and PROD_SPEC. Other codes set every
		// flag to 0.
		if (productGroupCode.equals("PRODUCT")) {
			this.dataSet.getColumn("PROD_CODE").setVisible(1);
			this.dataSet.getColumn("PROD_NAME").setVisible(1);
			this.dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			this.dataSet.getColumn("COLOR_CODE").setVisible(1);
			this.dataSet.getColumn("COLOR_NAME").setVisible(1);
			this.dataSet.getColumn("SPEC_NAME").setVisible(1);
			this.dataSet.getColumn("EDITION_DESC").setVisible(1);
			this.dataSet.getColumn("EDITION").setVisible(0);
			this.dataSet.getColumn("BRAND_NAME").setVisible(1);
		} else if (productGroupCode.equals("PROD_CLS")) {
			this.dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			this.dataSet.getColumn("PROD_NAME").setVisible(1);
			this.dataSet.getColumn("PROD_CODE").setVisible(0);
			this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			this.dataSet.getColumn("COLOR_CODE").setVisible(0);
			this.dataSet.getColumn("COLOR_NAME").setVisible(0);
			this.dataSet.getColumn("SPEC_NAME").setVisible(0);
			this.dataSet.getColumn("EDITION").setVisible(0);
			this.dataSet.getColumn("EDITION_DESC").setVisible(0);
			this.dataSet.getColumn("BRAND_NAME").setVisible(1);
		} else if (productGroupCode.startsWith("PROD_CAT")) {
			this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			this.dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
			this.dataSet.getColumn("PROD_CODE").setVisible(0);
			this.dataSet.getColumn("PROD_NAME").setVisible(0);
			this.dataSet.getColumn("COLOR_CODE").setVisible(0);
			this.dataSet.getColumn("COLOR_NAME").setVisible(0);
			this.dataSet.getColumn("SPEC_NAME").setVisible(0);
			this.dataSet.getColumn("EDITION").setVisible(0);
			this.dataSet.getColumn("EDITION_DESC").setVisible(0);
			this.dataSet.getColumn("BRAND_NAME").setVisible(0);
		} else if (productGroupCode.equals("PROD_COLOR")) {
			this.dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			this.dataSet.getColumn("PROD_NAME").setVisible(1);
			this.dataSet.getColumn("COLOR_CODE").setVisible(1);
			this.dataSet.getColumn("COLOR_NAME").setVisible(1);
			this.dataSet.getColumn("EDITION_DESC").setVisible(1);
			this.dataSet.getColumn("PROD_CODE").setVisible(0);
			this.dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
			this.dataSet.getColumn("SPEC_NAME").setVisible(0);
			this.dataSet.getColumn("EDITION").setVisible(0);
			this.dataSet.getColumn("BRAND_NAME").setVisible(1);
		} else if (productGroupCode.equals("PROD_SPEC")) {
			this.dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			this.dataSet.getColumn("PROD_NAME").setVisible(1);
			this.dataSet.getColumn("SPEC_NAME").setVisible(1);
			this.dataSet.getColumn("EDITION_DESC").setVisible(1);
			this.dataSet.getColumn("PROD_CODE").setVisible(0);
			this.dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
			this.dataSet.getColumn("COLOR_CODE").setVisible(0);
			this.dataSet.getColumn("COLOR_NAME").setVisible(0);
			this.dataSet.getColumn("EDITION").setVisible(0);
			this.dataSet.getColumn("BRAND_NAME").setVisible(1);
		} else if (productGroupCode.equals("BRAND")) {
			this.dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
			this.dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
			this.dataSet.getColumn("PROD_CODE").setVisible(0);
			this.dataSet.getColumn("PROD_NAME").setVisible(0);
			this.dataSet.getColumn("COLOR_CODE").setVisible(0);
			this.dataSet.getColumn("COLOR_NAME").setVisible(0);
			this.dataSet.getColumn("EDITION").setVisible(0);
			this.dataSet.getColumn("EDITION_DESC").setVisible(0);
			this.dataSet.getColumn("SPEC_NAME").setVisible(0);
			this.dataSet.getColumn("BRAND_NAME").setVisible(1);
		} else {
			this.dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
			this.dataSet.getColumn("PROD_CODE").setVisible(0);
			this.dataSet.getColumn("PROD_NAME").setVisible(0);
			this.dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
			this.dataSet.getColumn("COLOR_CODE").setVisible(0);
			this.dataSet.getColumn("COLOR_NAME").setVisible(0);
			this.dataSet.getColumn("SPEC_NAME").setVisible(0);
			this.dataSet.getColumn("EDITION").setVisible(0);
			this.dataSet.getColumn("EDITION_DESC").setVisible(0);
			this.dataSet.getColumn("BRAND_NAME").setVisible(0);
		}

		// Sort items are rebuilt from dataSet after the flags have changed.
		this.sortItems.clear();
		SortItemsHelper.load(this.sortItems, this.dataSet,
				this.omitSortItems);
		this.sortListPanel.setItems(this.sortItems);

		// Spread mode is offered only for PRODUCT grouping. The key columns always include class,
		// colour, SPEC_NUM and edition. WAREHOUSE grouping adds WAREH_NUM and WAREH_OWNER adds
		// COMPANY_CODE; fiscal unit grouping and no warehouse grouping add neither.
		if (productGroupCode.equals("PRODUCT")) {
			if (warehouseGroupCode.equals("WAREHOUSE")) {
				this.spreadDataSet
						.setKeyColumns(new String[] {
								"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID",
								"WAREH_NUM:*=WAREH_NAME",
								"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
								"SPEC_NUM::SPEC_GRP_ID=SPEC_ID"
										+ ";SPEC_CODE;SPEC_NAME",
								"EDITION:#*=EDITION_DESC" });
			} else if (warehouseGroupCode.equals("WAREH_OWNER")) {
				this.spreadDataSet
						.setKeyColumns(new String[] {
								"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID",
								"COMPANY_CODE:*=COMPANY_NAME",
								"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
								"SPEC_NUM::SPEC_GRP_ID=SPEC_ID"
										+ ";SPEC_CODE;SPEC_NAME",
								"EDITION:#*=EDITION_DESC" });
			} else {
				this.spreadDataSet
						.setKeyColumns(new String[] {
								"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID",
								"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
								"SPEC_NUM::SPEC_GRP_ID=SPEC_ID"
										+ ";SPEC_CODE;SPEC_NAME",
								"EDITION:#*=EDITION_DESC" });
			}
			this.spreadCheck.setEnabled(true);
		} else {
			this.spreadCheck.setEnabled(false);
		}

		// A checked box under a non-PRODUCT grouping is disabled and so gives the flat view. The
		// box keeps its checked state and takes effect again once PRODUCT is chosen.
		this.setSpreadMode(this.spreadCheck.isEnabled()
				&& this.spreadCheck.isSelected());
		this.listTable.getDataSet().goToRow(
				this.listTable.getDataSet().getRow());
	}

	/**
	 * When spreaded is true, binds the table to spreadDataSet over dataSet and exposes it through
	 * the inherited tdDataSet field; otherwise binds the table to dataSet and sets tdDataSet to
	 * null. The flat branch only rebinds the table and leaves spreadDataSet's source as it was.
	 */
	private void setSpreadMode(boolean spreaded) {
		if (spreaded) {
			this.spreadDataSet.setDataSet(this.dataSet);
			this.tdDataSet = this.spreadDataSet;
			this.listTable.setDataSet(this.spreadDataSet);
		} else {
			this.tdDataSet = null;
			this.listTable.setDataSet(this.dataSet);
		}

		// Moves to the row the newly bound data set already reports, then updates the status
		// display.
		this.listTable.getDataSet().goToRow(
				this.listTable.getDataSet().getRow());
		this.showStatus();
	}

	/**
	 * Keeps the filter panel variable MODE at L while lower unit is checked and at O otherwise.
	 */
	private class LowerUnitCheckActionListner implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			if (lowerUnitCheck.isSelected()) {
				dataSetFilterPanel.getVariables().put("MODE", "L");
			} else {
				dataSetFilterPanel.getVariables().put("MODE", "O");
			}
		}
	}

	/**
	 * Any item event, select or deselect, rebuilds the view.
	 */
	private class WarehouseGroupComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			applyGroupingView();
		}
	}

	private class ProductGroupComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			applyGroupingView();
		}
	}

	/**
	 * Flips the footer panel's visibility instead of reading the box state.
	 */
	private class SummaryCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			listFooterPanel.setVisible(!listFooterPanel.isVisible());
		}
	}

	/**
	 * Applies the box state directly. A disabled box cannot be clicked, and applyGroupingView
	 * enables it only for PRODUCT grouping.
	 */
	private class SpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			setSpreadMode(spreadCheck.isSelected());
		}
	}

}
