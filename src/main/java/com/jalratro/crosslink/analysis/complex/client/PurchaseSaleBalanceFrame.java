/*
 * Builds a read-only query window for purchase, sale and balance figures over a date range,
 * grouped by a warehouse dimension and a product dimension that the user picks. The framework
 * first calls prepareData to fetch lookup record sets and a system parameter, then prepared to
 * load them into the lookup datasets, combos, spread view and table headers. listEntity sends the
 * chosen unit-type flags, grouping codes, dates and filter conditions to the remote
 * PurchaseSaleBalance service and returns the rows. Changing either grouping combo runs
 * refreshColumnVisibility, which empties the loaded rows and switches which columns show. Changing
 * an option checkbox runs updateUnitTypeFilter, which switches the filter panel's schema and
 * variables.
 */
package com.jalratro.crosslink.analysis.complex.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcType;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.analysis.complex.intf.PurchaseSaleBalance;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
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

import java.awt.BorderLayout;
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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * 产销存余额查询窗口.
 */
public class PurchaseSaleBalanceFrame extends SingleDataSetFrame {

	/**
	 * Adds the "SW" unit type to the NORMAL filter schema and sets bit value 8 in the unit-type
	 * mask sent by listEntity.
	 */
	private JCheckBox fiscalWarehouseCheck;

	/**
	 * Lookup source for the COLOR_CODE and COLOR_NAME pick lists, keyed by COLOR_ID and filled in
	 * prepared.
	 */
	private StorageDataSet colorDataSet;

	private StorageDataSet brandDataSet;

	private StorageDataSet specDataSet;

	/**
	 * Lookup source for EDITION_DESC, matched on its CODE column against this dataset's EDITION
	 * column and filled in prepared from the EDITION system codes.
	 */
	private StorageDataSet editionDataSet;

	private JLabel warehouseGroupLabel;

	private JComboBox warehouseGroupCombo;

	private JLabel productGroupLabel;

	private JComboBox productGroupCombo;

	private JDatePicker toDatePicker;

	private JLabel toDateLabel;

	private JDatePicker fromDatePicker;

	private JLabel fromDateLabel;

	private JPanel optionPanel;

	/**
	 * Selected by default; it adds "WH" to the NORMAL unit type and sets bit value 1 in the
	 * unit-type mask.
	 */
	private JCheckBox companyCheck;

	/**
	 * When selected, it switches the filter panel to the LOWER schema and sets bit value 2 in the
	 * unit-type mask.
	 */
	private JCheckBox lowerUnitCheck;

	/**
	 * Adds "MW" to the NORMAL unit type and sets bit value 4 in the unit-type mask.
	 */
	private JCheckBox monitoredWarehouseCheck;

	private JCheckBox spreadCheck;

	/**
	 * Spread view over dataSet that expands the value columns across SPEC_NUM values; the table is
	 * bound to it only while spread mode is on.
	 */
	private TdDataSet spreadDataSet;

	/**
	 * Toggles the footer panel that holds the six aggregate total fields.
	 */
	private JCheckBox summaryCheck;

	private JLabel puQtyTotalLabel;

	private JdbTextField puQtyTotalField;

	private JLabel puValTotalLabel;

	private JdbTextField puValTotalField;

	private JLabel slQtyTotalLabel;

	private JdbTextField slQtyTotalField;

	private JLabel slValTotalLabel;

	private JdbTextField slValTotalField;

	private JLabel psQtyRtTotalLabel;

	private JdbTextField psQtyRtTotalField;

	private JLabel psValRtTotalLabel;

	private JdbTextField psValRtTotalField;

	/**
	 * Filled in prepared from the product category record set at index 12 of the prepared data.
	 */
	private StorageDataSet categoryDataSet;

	/**
	 * Raw PSB_PROPERTY_FIELDS parameter value, read in prepareData and parsed in prepared as
	 * "KEY=VALUE" pairs separated by ';'.
	 */
	private String propertyFields;

	/**
	 * Value of the PROD_CLS entry in propertyFields, a '+'-separated list of product-class
	 * property columns; null or empty means no extra columns.
	 */
	private String productClassColumns;

	/**
	 * Semicolon-separated key column names used after "PROD_CLS_CODE:*=" in the spread key;
	 * prepared seeds it and passes it to DocProductClassColumnsExtender.
	 */
	private StringBuffer keyColumnNames = new StringBuffer();

	/**
	 * Every column definition, kept in the order given to dataSet.setColumns.
	 */
	private ArrayList<Column> columnList = new ArrayList<Column>();

	private JPanel spacerPanel;

	/**
	 * The fixed bounds are a starting size only, because pack later resizes the frame to the
	 * preferred size of its contents.
	 */
	public PurchaseSaleBalanceFrame() {
		super();
		this.setBounds(0, 0, 800, 400);
		// A failure during component setup is printed and not rethrown, so the frame is still
		// constructed and packed.
		try {
			this.initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.pack();
	}

	/**
	 * Defines every result column on the inherited dataSet, with the lookup pick lists and the six
	 * sum columns, then lays out the filter panel, option checkboxes, toolbar additions and
	 * summary footer. The lookup datasets created here are empty until prepared loads them.
	 */
	private void initComponents() throws Exception {
		this.colorDataSet = new StorageDataSet();
		this.brandDataSet = new StorageDataSet();
		this.specDataSet = new StorageDataSet();
		this.editionDataSet = new StorageDataSet();
		this.categoryDataSet = new StorageDataSet();

		// Most columns start with visibility 0; refreshColumnVisibility later sets 1 or 0 on the
		// grouping columns according to the combos.
		Column fsclUnitIdColumn = new Column();
		fsclUnitIdColumn.setVisible(0);
		fsclUnitIdColumn.setModel("STB.FSCL_UNIT_ID");

		Column fsclUnitCodeColumn = new Column();
		fsclUnitCodeColumn.setVisible(0);
		fsclUnitCodeColumn.setModel("FSCL_UNIT.FSCL_UNIT_CODE");

		Column fsclUnitNameColumn = new Column();
		fsclUnitNameColumn.setVisible(0);
		fsclUnitNameColumn.setModel("FSCL_UNIT.FSCL_UNIT_NAME");

		Column companyIdColumn = new Column();
		companyIdColumn.setVisible(0);
		companyIdColumn.setModel("COMPANY.COMPANY_ID");

		Column companyCodeColumn = new Column();
		companyCodeColumn.setVisible(0);
		companyCodeColumn.setModel("COMPANY.COMPANY_CODE");

		Column companyNameColumn = new Column();
		companyNameColumn.setVisible(0);
		companyNameColumn.setModel("COMPANY.COMPANY_NAME");

		Column warehIdColumn = new Column();
		warehIdColumn.setVisible(0);
		warehIdColumn.setModel("WAREH_STK.WAREH_ID");

		Column warehNumColumn = new Column();
		warehNumColumn.setVisible(0);
		warehNumColumn.setModel("WAREH.WAREH_NUM");

		Column warehNameColumn = new Column();
		warehNameColumn.setVisible(0);
		warehNameColumn.setModel("WAREH.WAREH_NAME");

		Column prodClsIdColumn = new Column();
		prodClsIdColumn.setVisible(0);
		prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

		Column prodClsCodeColumn = new Column();
		prodClsCodeColumn.setVisible(0);
		prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

		Column prodIdColumn = new Column();
		prodIdColumn.setVisible(0);
		prodIdColumn.setModel("WAREH_STK.PROD_ID");

		Column prodCodeColumn = new Column();
		prodCodeColumn.setVisible(0);
		prodCodeColumn.setModel("PRODUCT.PROD_CODE");

		Column prodNameColumn = new Column();
		prodNameColumn.setVisible(0);
		prodNameColumn.setModel("PROD_CLS.PROD_NAME");

		Column prodCatIdColumn = new Column();
		prodCatIdColumn.setVisible(0);
		prodCatIdColumn.setModel("PROD_CAT.PROD_CAT_ID");

		Column prodCatNameColumn = new Column();
		prodCatNameColumn.setVisible(0);
		prodCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");

		Column brandIdColumn = new Column();
		brandIdColumn.setVisible(0);
		brandIdColumn.setModel("BRAND.BRAND_ID");

		Column brandNameColumn = new Column();
		brandNameColumn.setVisible(0);
		brandNameColumn.setModel("BRAND.BRAND_NAME");
		// BRAND_NAME is filled by looking up this row's BRAND_ID in brandDataSet and showing that
		// row's BRAND_NAME.
		brandNameColumn.setPickList(new PickListDescriptor(this.brandDataSet,
				new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" },
				new String[] { "BRAND_ID" }, "BRAND_NAME", true));

		Column colorIdColumn = new Column();
		colorIdColumn.setVisible(0);
		colorIdColumn.setModel("COLOR.COLOR_ID");

		// COLOR_CODE and COLOR_NAME both look up the row's COLOR_ID in colorDataSet, each showing
		// a different column of the matched row.
		Column colorCodeColumn = new Column();
		colorCodeColumn.setPickList(new PickListDescriptor(this.colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		colorCodeColumn.setVisible(0);
		colorCodeColumn.setModel("COLOR.COLOR_CODE");

		Column colorNameColumn = new Column();
		colorNameColumn.setPickList(new PickListDescriptor(this.colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		colorNameColumn.setVisible(0);
		colorNameColumn.setModel("COLOR.COLOR_NAME");

		Column specGrpIdColumn = new Column();
		specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
		specGrpIdColumn.setVisible(0);

		Column specIdColumn = new Column();
		specIdColumn.setVisible(0);
		specIdColumn.setModel("SPEC.SPEC_ID");

		// SPEC_CODE, SPEC_NUM and SPEC_NAME all look up SPEC_ID in specDataSet in the same way.
		Column specCodeColumn = new Column();
		specCodeColumn.setModel("SPEC.SPEC_CODE");
		specCodeColumn.setPickList(new PickListDescriptor(this.specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		specCodeColumn.setVisible(0);

		Column specNumColumn = new Column();
		specNumColumn.setModel("SPEC.SPEC_NUM");
		specNumColumn.setPickList(new PickListDescriptor(this.specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		specNumColumn.setVisible(0);

		Column specNameColumn = new Column();
		specNameColumn.setVisible(0);
		specNameColumn.setPickList(new PickListDescriptor(this.specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		specNameColumn.setModel("SPEC.SPEC_NAME");

		Column editionColumn = new Column();
		editionColumn.setModel("PRODUCT.EDITION");
		editionColumn.setVisible(0);

		Column editionDescColumn = new Column();
		editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		// The pick list maps editionDataSet's CODE to this dataset's EDITION column, so
		// refreshColumnVisibility's pick-list scan can match it by the destination column name.
		editionDescColumn.setPickList(new PickListDescriptor(this.editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));

		// Each value column has a companion TTL_ column with the same model, which is an aggregate
		// sum over the whole dataset because the AggDescriptor has no grouping columns.
		Column puQtyColumn = new Column();
		puQtyColumn.setModel("PSB.PU_QTY");

		Column puQtyTotalColumn = new Column();
		puQtyTotalColumn.setModel("PSB.PU_QTY");
		puQtyTotalColumn.setVisible(0);
		// The total sums PU_QTY across all rows; for example, rows with 3, 5 and 2 give TTL_PU_QTY
		// = 10, shown in puQtyTotalField.
		puQtyTotalColumn.setAgg(new AggDescriptor(null, "PU_QTY",
				new SumAggOperator()));
		puQtyTotalColumn.setCalcType(CalcType.AGGREGATE);
		puQtyTotalColumn.setColumnName("TTL_PU_QTY");

		Column puValColumn = new Column();
		puValColumn.setModel("PSB.PU_VAL");

		Column puValTotalColumn = new Column();
		puValTotalColumn.setModel("PSB.PU_VAL");
		puValTotalColumn.setVisible(0);
		puValTotalColumn.setAgg(new AggDescriptor(null, "PU_VAL",
				new SumAggOperator()));
		puValTotalColumn.setCalcType(CalcType.AGGREGATE);
		puValTotalColumn.setColumnName("TTL_PU_VAL");

		Column slQtyColumn = new Column();
		slQtyColumn.setModel("PSB.SL_QTY");

		Column slQtyTotalColumn = new Column();
		slQtyTotalColumn.setModel("PSB.SL_QTY");
		slQtyTotalColumn.setVisible(0);
		slQtyTotalColumn.setAgg(new AggDescriptor(null, "SL_QTY",
				new SumAggOperator()));
		slQtyTotalColumn.setCalcType(CalcType.AGGREGATE);
		slQtyTotalColumn.setColumnName("TTL_SL_QTY");

		Column slValColumn = new Column();
		slValColumn.setModel("PSB.SL_VAL");

		Column slValTotalColumn = new Column();
		slValTotalColumn.setModel("PSB.SL_VAL");
		slValTotalColumn.setVisible(0);
		slValTotalColumn.setAgg(new AggDescriptor(null, "SL_VAL",
				new SumAggOperator()));
		slValTotalColumn.setCalcType(CalcType.AGGREGATE);
		slValTotalColumn.setColumnName("TTL_SL_VAL");

		Column psQtyRtColumn = new Column();
		psQtyRtColumn.setModel("PSB.PS_QTY_RT");

		Column psQtyRtTotalColumn = new Column();
		psQtyRtTotalColumn.setModel("PSB.PS_QTY_RT");
		psQtyRtTotalColumn.setVisible(0);
		psQtyRtTotalColumn.setAgg(new AggDescriptor(null, "PS_QTY_RT",
				new SumAggOperator()));
		psQtyRtTotalColumn.setCalcType(CalcType.AGGREGATE);
		psQtyRtTotalColumn.setColumnName("TTL_PS_QTY_RT");

		Column psValRtColumn = new Column();
		psValRtColumn.setModel("PSB.PS_VAL_RT");

		Column psValRtTotalColumn = new Column();
		psValRtTotalColumn.setModel("PSB.PS_VAL_RT");
		psValRtTotalColumn.setVisible(0);
		psValRtTotalColumn.setAgg(new AggDescriptor(null, "PS_VAL_RT",
				new SumAggOperator()));
		psValRtTotalColumn.setCalcType(CalcType.AGGREGATE);
		psValRtTotalColumn.setColumnName("TTL_PS_VAL_RT");

		// Order matters only as the column order handed to setColumns; columns are later looked up
		// by name.
		this.columnList.addAll(Arrays.asList(fsclUnitIdColumn,
				fsclUnitCodeColumn, fsclUnitNameColumn, companyIdColumn,
				companyCodeColumn, companyNameColumn, warehIdColumn,
				warehNumColumn, warehNameColumn, prodClsIdColumn,
				prodClsCodeColumn, prodIdColumn, prodCodeColumn,
				prodNameColumn, brandIdColumn, brandNameColumn,
				prodCatIdColumn, prodCatNameColumn, colorIdColumn,
				colorCodeColumn, colorNameColumn, specIdColumn,
				specCodeColumn, specNumColumn, specGrpIdColumn,
				specNameColumn, editionColumn, editionDescColumn,
				puQtyColumn, puQtyTotalColumn, puValColumn, puValTotalColumn,
				slQtyColumn, slQtyTotalColumn, slValColumn, slValTotalColumn,
				psQtyRtColumn, psQtyRtTotalColumn, psValRtColumn,
				psValRtTotalColumn));

		// The columns must be set and the dataset opened before the footer fields bind to the TTL_
		// columns by name further down.
		this.dataSet.setColumns(this.columnList.toArray(new Column[0]));
		this.dataSet.open();

		// The table area's preferred size is derived from the row height, 38 rows wide by 15 rows
		// tall; for example, a row height of 20 gives 760 by 300 pixels, which pack then honours.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 38, this.listTable.getRowHeight() * 15));
		// The title is the ANALYSIS caption pattern filled with the PSB caption.
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"ANALYSIS"), DataModel.getDefault().getCaption("PSB")));

		// The 5-pixel columns and rows act as gutters, so labels sit in grid columns 1 and 4 and
		// their editors in columns 2 and 5.
		GridBagLayout filterLayout = new GridBagLayout();
		filterLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		filterLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		this.filterModePanel.setLayout(filterLayout);

		this.fromDateLabel = new JLabel();
		this.fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));
		this.filterModePanel.add(this.fromDateLabel, new GridBagConstraints(1,
				0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.fromDatePicker = new JDatePicker();
		this.filterModePanel.add(this.fromDatePicker, new GridBagConstraints(2,
				0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.toDateLabel = new JLabel();
		this.toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
		this.filterModePanel.add(this.toDateLabel, new GridBagConstraints(4, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.toDatePicker = new JDatePicker();
		this.filterModePanel.add(this.toDatePicker, new GridBagConstraints(5,
				0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.warehouseGroupLabel = new JLabel();
		this.filterModePanel.add(this.warehouseGroupLabel,
				new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.warehouseGroupLabel.setText(MessageFormat.format(DataModel
				.getDefault().getLabel("GROUP_BY"), DataModel.getDefault()
				.getCaption("WAREH")));

		this.warehouseGroupCombo = new JComboBox();
		// The prototype of 5 (and below, 6) 'A' characters sets the combo's preferred width
		// regardless of the descriptions loaded later.
		this.warehouseGroupCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 5));
		// The listener is attached while the combo has no model; it fires when prepared sets the
		// default index and on every user change.
		this.warehouseGroupCombo
				.addItemListener(new WarehouseGroupComboItemListener());
		this.filterModePanel.add(this.warehouseGroupCombo,
				new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		this.productGroupLabel = new JLabel();
		this.filterModePanel.add(this.productGroupLabel,
				new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.productGroupLabel.setText(MessageFormat.format(DataModel
				.getDefault().getLabel("GROUP_BY"), DataModel.getDefault()
				.getCaption("PRODUCT")));

		this.productGroupCombo = new JComboBox();
		this.productGroupCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 6));
		this.productGroupCombo
				.addItemListener(new ProductGroupComboItemListener());
		this.filterModePanel.add(this.productGroupCombo,
				new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		this.optionPanel = new JPanel();
		GridBagLayout optionPanelLayout = new GridBagLayout();
		this.optionPanel.setLayout(optionPanelLayout);
		this.filterModePanel.add(this.optionPanel, new GridBagConstraints(1, 4,
				5, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// The company checkbox shares the listener class of the lower-unit box; all four option
		// listeners end in updateUnitTypeFilter.
		this.companyCheck = new JCheckBox();
		this.companyCheck.addActionListener(new LowerUnitCheckActionListener());
		this.companyCheck.setSelected(true);
		this.optionPanel.add(this.companyCheck, new GridBagConstraints(0, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.companyCheck.setText(DataModel.getDefault().getCaption("COMPANY"));

		this.lowerUnitCheck = new JCheckBox();
		this.lowerUnitCheck.addActionListener(new LowerUnitCheckActionListener());
		this.optionPanel.add(this.lowerUnitCheck, new GridBagConstraints(1, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.lowerUnitCheck.setText(DataModel.getDefault().getCaption(
				"LOWER_UNIT"));

		this.monitoredWarehouseCheck = new JCheckBox();
		this.monitoredWarehouseCheck
				.addActionListener(new WarehouseMonitoredCheckActionListener());
		this.optionPanel.add(this.monitoredWarehouseCheck,
				new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));
		this.monitoredWarehouseCheck.setText(DataModel.getDefault().getCaption(
				"MTRD_WAREH"));

		this.fiscalWarehouseCheck = new JCheckBox();
		this.fiscalWarehouseCheck
				.addActionListener(new FiscalWarehouseCheckActionListener());
		this.fiscalWarehouseCheck.setText(DataModel.getDefault().getCaption(
				"FISCAL_WAREHOUSE"));
		this.optionPanel.add(this.fiscalWarehouseCheck,
				new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		// The spacer in row 5 takes the vertical weight of 1.0, which keeps the filter rows packed
		// at the top.
		this.spacerPanel = new JPanel();
		this.spacerPanel.setLayout(new BorderLayout());
		this.filterModePanel.add(this.spacerPanel, new GridBagConstraints(0, 5,
				1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// The window only queries, so the editing buttons are hidden, in line with checkPrivileges
		// denying insert, modify and delete.
		this.newButton.setVisible(false);
		this.deleteButton.setVisible(false);
		this.saveButton.setVisible(false);
		this.cancelButton.setVisible(false);
		// Also hides the toolbar component placed right after cancelButton.
		this.mainToolBar.getComponent(
				this.mainToolBar.getComponentIndex(this.cancelButton) + 1)
				.setVisible(false);

		this.spreadDataSet = new TdDataSet();

		this.spreadCheck = new JCheckBox();
		this.spreadCheck.addActionListener(new SpreadedCheckActionListener());
		this.spreadCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		this.spreadCheck.setSelected(false);
		// The spread checkbox is added to the toolbar and is enabled by refreshColumnVisibility
		// only when products are grouped by PRODUCT.
		this.mainToolBar.add(this.spreadCheck);

		this.summaryCheck = new JCheckBox();
		this.summaryCheck
				.addActionListener(new SummaryCheckActionListener());
		this.summaryCheck.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("INFO_OF"), DataModel.getDefault().getCaption(
				"SUMMARY")));
		this.summaryCheck.setSelected(false);
		this.mainToolBar.add(this.summaryCheck);

		// The summary footer starts hidden, matching summaryCheck being unselected.
		this.listFooterPanel.setVisible(false);

		// The footer grid uses gutter columns 0, 3, 6, 9 and 12, with label and field pairs in
		// columns 1-2, 4-5, 7-8 and 10-11, on rows 0 and 2.
		GridBagLayout summaryPanelLayout = new GridBagLayout();
		summaryPanelLayout.rowHeights = new int[] { 0, 5, 0, 5 };
		summaryPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0,
				5, 0, 0, 5, 0, 0, 5 };
		this.listFooterPanel.setBorder(new TitledBorder(null,
				MessageFormat.format(DataModel.getDefault().getCaption(
						"INFO_OF"), DataModel.getDefault().getCaption(
						"SUMMARY")), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		this.listFooterPanel.setLayout(summaryPanelLayout);

		this.puQtyTotalLabel = new JLabel();
		this.puQtyTotalLabel.setText(MessageFormat.format(DataModel
				.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault()
				.getCaption("PSB.PU_QTY")));
		this.listFooterPanel.add(this.puQtyTotalLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		// Each total field is read-only and bound by name to a TTL_ aggregate column of dataSet,
		// so it shows the current sum over the loaded rows.
		this.puQtyTotalField = new JdbTextField();
		this.puQtyTotalField.setEditable(false);
		this.puQtyTotalField.setColumns(6);
		this.puQtyTotalField.setDataSet(this.dataSet);
		this.puQtyTotalField.setColumnName("TTL_PU_QTY");
		this.listFooterPanel.add(this.puQtyTotalField, new GridBagConstraints(2,
				0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.puValTotalLabel = new JLabel();
		this.puValTotalLabel.setText(MessageFormat.format(DataModel
				.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault()
				.getCaption("PSB.PU_VAL")));
		this.listFooterPanel.add(this.puValTotalLabel,
				new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.puValTotalField = new JdbTextField();
		this.puValTotalField.setEditable(false);
		this.puValTotalField.setColumns(6);
		this.puValTotalField.setDataSet(this.dataSet);
		this.puValTotalField.setColumnName("TTL_PU_VAL");
		this.listFooterPanel.add(this.puValTotalField, new GridBagConstraints(5,
				0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.slQtyTotalLabel = new JLabel();
		this.slQtyTotalLabel.setText(MessageFormat.format(DataModel
				.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault()
				.getCaption("PSB.SL_QTY")));
		this.listFooterPanel.add(this.slQtyTotalLabel,
				new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.slQtyTotalField = new JdbTextField();
		this.slQtyTotalField.setEditable(false);
		this.slQtyTotalField.setColumns(6);
		this.slQtyTotalField.setDataSet(this.dataSet);
		this.slQtyTotalField.setColumnName("TTL_SL_QTY");
		this.listFooterPanel.add(this.slQtyTotalField, new GridBagConstraints(8,
				0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.slValTotalLabel = new JLabel();
		this.slValTotalLabel.setText(MessageFormat.format(DataModel
				.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault()
				.getCaption("PSB.SL_VAL")));
		this.listFooterPanel.add(this.slValTotalLabel,
				new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.slValTotalField = new JdbTextField();
		this.slValTotalField.setEditable(false);
		this.slValTotalField.setColumns(6);
		this.slValTotalField.setDataSet(this.dataSet);
		this.slValTotalField.setColumnName("TTL_SL_VAL");
		this.listFooterPanel.add(this.slValTotalField, new GridBagConstraints(
				11, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.psQtyRtTotalLabel = new JLabel();
		this.psQtyRtTotalLabel.setText(MessageFormat.format(DataModel
				.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault()
				.getCaption("PSB.PS_QTY_RT")));
		this.listFooterPanel.add(this.psQtyRtTotalLabel,
				new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.psQtyRtTotalField = new JdbTextField();
		this.psQtyRtTotalField.setEditable(false);
		this.psQtyRtTotalField.setColumns(6);
		this.psQtyRtTotalField.setDataSet(this.dataSet);
		this.psQtyRtTotalField.setColumnName("TTL_PS_QTY_RT");
		this.listFooterPanel.add(this.psQtyRtTotalField,
				new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

		this.psValRtTotalLabel = new JLabel();
		this.psValRtTotalLabel.setText(MessageFormat.format(DataModel
				.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault()
				.getCaption("PSB.PS_VAL_RT")));
		this.listFooterPanel.add(this.psValRtTotalLabel,
				new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.psValRtTotalField = new JdbTextField();
		this.psValRtTotalField.setEditable(false);
		this.psValRtTotalField.setColumns(6);
		this.psValRtTotalField.setDataSet(this.dataSet);
		this.psValRtTotalField.setColumnName("TTL_PS_VAL_RT");
		this.listFooterPanel.add(this.psValRtTotalField,
				new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 0), 0, 0));

	}

	/**
	 * Switches the filter panel between the LOWER and NORMAL schemas and sets the unit-type
	 * variables each schema reads. It runs whenever the company, lower-unit, monitored or fiscal
	 * warehouse options change.
	 */
	private void updateUnitTypeFilter() {
		// LOWER always uses fixed unit-type values and ignores the other three options.
		if (this.lowerUnitCheck.isSelected()) {
			this.dataSetFilterPanel.setSchema("LOWER");
			this.dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE",
					"VE");
			this.dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE",
					"VE");
			this.dataSetFilterPanel.getVariables().put(
					"VISIBLE_UNIT_TYPE_WAREH", "VE;WH");
			this.dataSetFilterPanel.getVariables().put(
					"SELECTABLE_UNIT_TYPE_WAREH", "WH");
		} else {
			this.dataSetFilterPanel.setSchema("NORMAL");

			// The unit type starts from "#" and appends each selected option's code; with company
			// and monitored selected it becomes "#;WH;MW", and with none selected it stays "#".
			String unitType = "#";
			if (this.companyCheck.isSelected())
				unitType = unitType + ";" + "WH";
			if (this.monitoredWarehouseCheck.isSelected())
				unitType = unitType + ";" + "MW";
			if (this.fiscalWarehouseCheck.isSelected())
				unitType = unitType + ";" + "SW";

			this.dataSetFilterPanel.getVariables().put("UNIT_TYPE", unitType);
		}

		// Re-lays out the list pane, as the filter panel's contents change with the schema.
		this.listPane.resetToPreferredSizes();
	}

	/**
	 * Only viewing is granted, and only when the user holds PURCHASE_SALE_BALANCE_QUERY; the
	 * insert, modify and delete flags are always false.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder smiHolder = new VariantHolder();

		this.canView = SysUserPaHelper.validate(null,
				"PURCHASE_SALE_BALANCE_QUERY", Global.UNKNOWN_ID, smiHolder);
		this.canInsert = false;
		this.canModify = false;
		this.canDelete = false;

	}

	/**
	 * Runs the query: it checks the inputs, packs the options into an int mask, the two grouping
	 * codes and the period into maps, calls the remote service and returns its record set. It
	 * throws if a date is missing or the service reports failure.
	 */
	protected Object listEntity(Object conditions) throws Exception {
		// With no option selected the query falls back to company; setSelected alone fires no
		// action event, so updateUnitTypeFilter is not rerun by this step.
		if (!this.companyCheck.isSelected()
				&& !this.lowerUnitCheck.isSelected()
				&& !this.monitoredWarehouseCheck.isSelected()
				&& !this.fiscalWarehouseCheck.isSelected())
			this.companyCheck.setSelected(true);

		Date fromDate = this.fromDatePicker.getDate();
		Date toDate = this.toDatePicker.getDate();

		// A missing date moves focus to its picker and raises the localized "field is required"
		// message; the from date is checked first.
		if (fromDate == null) {
			this.fromDatePicker.requestFocusInWindow();
			throw new Exception(
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
							.getCaption("FROM_DATE")));
		}

		if (toDate == null) {
			this.toDatePicker.requestFocusInWindow();
			throw new Exception(
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
							.getCaption("TO_DATE")));
		}

		// The grouping codes come from the selected CodeValue; the blank first entry sends an
		// empty code.
		String warehouseGroupBy = ((CodeValue) this.warehouseGroupCombo
				.getSelectedItem()).code.toString();
		String productGroupBy = ((CodeValue) this.productGroupCombo
				.getSelectedItem()).code.toString();
		HashMap<String, String> groupBy = new HashMap<String, String>();
		groupBy.put("WAREHOUSE", warehouseGroupBy);
		groupBy.put("PRODUCT", productGroupBy);

		HashMap<String, Date> period = new HashMap<String, Date>();
		period.put("FROM_DATE", fromDate);
		period.put("TO_DATE", toDate);

		// Each option sets one bit: company 1, lower unit 2, monitored 4, fiscal 8; for example,
		// company plus fiscal gives 1 | 8 = 9.
		int unitType = 0;
		if (this.companyCheck.isSelected())
			unitType |= (1 << 0);
		if (this.lowerUnitCheck.isSelected())
			unitType |= (1 << 1);
		if (this.monitoredWarehouseCheck.isSelected())
			unitType |= (1 << 2);
		if (this.fiscalWarehouseCheck.isSelected())
			unitType |= (1 << 3);

		// The records holder is pre-filled with an empty TransientRecordSet before the remote
		// call; errorsHolder receives the message on failure.
		VariantHolder recordsHolder = new VariantHolder();
		recordsHolder.value = new TransientRecordSet();
		VariantHolder errorsHolder = new VariantHolder();

		// The service returns false on failure, and its error text becomes the RemoteException
		// message; on success the records holder's value is returned as a RecordSet.
		if (!(new RMIProxy(Consumer.getDefaultConsumer()
				.getSession())).newStub(PurchaseSaleBalance.class).list(
				unitType, groupBy, period, conditions, recordsHolder,
				errorsHolder))
			throw new RemoteException((String) errorsHolder.value);

		return (RecordSet) recordsHolder.value;
	}

	/**
	 * Collects lookup data on the framework's preparation step; prepared reads the returned array
	 * by position, so the order here and the indexes used there must stay in step.
	 */
	protected Object prepareData() throws Exception {
		this.entityClass = PurchaseSaleBalance.class;
		// Index map used by prepared: 0 colors, 1 specs, 2 warehouse grouping codes, 3 product
		// grouping codes, 7 spec values, 8 spec captions, 9 default spec number, 10 editions, 11
		// brands, 12 product categories.
		Object[] data = new Object[] { ColorHelper.getRecordSet(),
				SpecHelper.getRecordSet(),
				SysCodeHelper.getRecordSet("WAREH_GRP_BY"),
				SysCodeHelper.getRecordSet("PROD_GRP_BY"), null,
				BrandHelper.getRecordSet(),
				SysCodeHelper.getRecordSet("GENDER"),
				SpecHelper.getSpecValues(), SpecHelper.getSpecCaptions(),
				SpecHelper.getDefaultSpecNumber(),
				SysCodeHelper.getRecordSet("EDITION"), BrandHelper.getRecordSet(), ProductCategoryHelper.getRecordSet()
		};
		// The property parameter is stored on the frame, not in the array; prepared parses it.
		this.propertyFields = SysParameterHelper.getValue("PSB_PROPERTY_FIELDS");
		return data;
	}

	/**
	 * Applies the prepared data: it fills the lookup datasets and grouping combos, extends the
	 * dataset with product-class property columns, sets default dates and the spread and header
	 * settings, then runs refreshColumnVisibility and updateUnitTypeFilter and finally selects the
	 * default grouping codes.
	 */
	protected void prepared(Object data) throws Exception {
		Object[] arrayData = (Object[]) data;

		DataSetHelper.loadFromRecordSet(this.colorDataSet,
				(RecordSet) arrayData[0]);
		DataSetHelper.loadFromRecordSet(this.specDataSet,
				(RecordSet) arrayData[1]);
		DataSetHelper.loadFromRecordSet(this.categoryDataSet,
				(RecordSet) arrayData[12]);

		// The remembered index stays 0, the blank entry, when no record has code WAREHOUSE.
		int warehouseIndex = 0;
		Vector<CodeValue> items = new Vector<CodeValue>();
		// A blank entry goes first, so record i lands at combo index i+1; for example, codes
		// [WAREH_OWNER, WAREHOUSE] give items ["", WAREH_OWNER, WAREHOUSE] and warehouseIndex 2.
		items.add(new CodeValue("", ""));
		for (int i = 0; i < ((RecordSet) arrayData[2]).recordCount(); i++) {
			if (((RecordSet) arrayData[2]).getRecord(i).getField("CODE")
					.getString().equals("WAREHOUSE"))
				warehouseIndex = i + 1;
			items.add(new CodeValue(((RecordSet) arrayData[2]).getRecord(i)
					.getField("CODE").getString(), ((RecordSet) arrayData[2])
					.getRecord(i).getField("DESCRIPTION").getString()));
		}
		this.warehouseGroupCombo.setModel(new DefaultComboBoxModel<CodeValue>(items));

		// Same scheme for products: the combo index of code PRODUCT, or 0 when absent.
		int productIndex = 0;
		items = new Vector<CodeValue>();
		items.add(new CodeValue("", ""));
		for (int i = 0; i < ((RecordSet) arrayData[3]).recordCount(); i++) {
			if (((RecordSet) arrayData[3]).getRecord(i).getField("CODE")
					.getString().equals("PRODUCT"))
				productIndex = i + 1;
			items.add(new CodeValue(((RecordSet) arrayData[3]).getRecord(i)
					.getField("CODE").getString(), ((RecordSet) arrayData[3])
					.getRecord(i).getField("DESCRIPTION").getString()));
		}
		this.productGroupCombo.setModel(new DefaultComboBoxModel<CodeValue>(items));

		// Parses "KEY=VALUE;KEY=VALUE" and keeps the value of the last PROD_CLS key, compared
		// case-insensitively; for example, "PROD_CLS=COL_A+PROD_CAT_ID@3;X=Y" gives
		// productClassColumns "COL_A+PROD_CAT_ID@3". Entries without '=' are skipped.
		if (this.propertyFields != null && this.propertyFields.length() > 0) {
			String[] fieldWithPropertyName;
			for (String fieldAndProperty : this.propertyFields.split(";")) {
				fieldWithPropertyName = fieldAndProperty.split("=");
				if (fieldWithPropertyName.length >= 2) {
					if (fieldWithPropertyName[0]
							.equalsIgnoreCase("PROD_CLS"))
						this.productClassColumns = fieldWithPropertyName[1];
				}
			}
		}

		// These key names are always the first part of the PROD_CLS_CODE spread key built in
		// refreshColumnVisibility.
		this.keyColumnNames.append("PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID");

		// The extender gets the property column list, the dataset and the key buffer, with
		// PROD_CAT_NAME passed as its last argument; refreshColumnVisibility later looks up the
		// columns named in productClassColumns.
		if (this.productClassColumns != null
				&& this.productClassColumns.length() > 0)
			DocProductClassColumnsExtender.extend(this.productClassColumns,
					this.dataSet, this.keyColumnNames, "PROD_CAT_NAME");

		// Both date pickers default to the current time reported by the remote SysInformation
		// service, not the client clock.
		SysInformation sysInfo = ((new RMIProxy(
				Consumer.getDefaultConsumer().getSession()))
				.newStub(SysInformation.class));

		this.fromDatePicker.setDate(sysInfo.now());
		this.toDatePicker.setDate(sysInfo.now());

		// The six value columns are excluded from condition and sort choices; omitSortItems shares
		// this same array.
		this.omitConditionItems = new String[] { "PU_QTY", "PU_VAL",
				"SL_QTY", "SL_VAL", "PS_QTY_RT", "PS_VAL_RT" };
		this.omitSortItems = this.omitConditionItems;

		// Multi-line table headers come from SpecHelper and are grouped by each row's SPEC_GRP_ID.
		this.listTable.setMultiLineHeaderMode(SpecHelper
				.getSpecHeaderMode());
		this.listTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		this.listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// The spread view expands the six value columns across SPEC_NUM values, with the values,
		// captions and default value taken from indexes 7, 8 and 9.
		this.spreadDataSet
				.setValueColumns(new String[] { "PU_QTY=#S", "PU_VAL=#S",
						"SL_QTY=#S", "SL_VAL=#S", "PS_QTY_RT=#S",
						"PS_VAL_RT=#S" });
		this.spreadDataSet
				.setEnabledValueColumns(new String[] { "PU_QTY", "PU_VAL",
						"SL_QTY", "SL_VAL", "PS_QTY_RT", "PS_VAL_RT" });
		this.spreadDataSet.setExpandedKeyValues((ArrayList) arrayData[7]);
		this.spreadDataSet.setExpandedKeyCaptions((HashMap) arrayData[8]);
		this.spreadDataSet.setExpandedKeyName("SPEC_NUM");
		this.spreadDataSet.setDefaultExpandedKeyValue((Variant) arrayData[9]);

		DataSetHelper.loadFromRecordSet(this.editionDataSet,
				(RecordSet) arrayData[10]);

		DataSetHelper.loadFromRecordSet(this.brandDataSet,
				(RecordSet) arrayData[11]);

		// Exposes the privilege code to the filter panel under the
		// PRIV_PURCHASE_SALE_BALANCE_QUERY variable.
		this.dataSetFilterPanel.getVariables().put(
				"PRIV_PURCHASE_SALE_BALANCE_QUERY",
				"PURCHASE_SALE_BALANCE_QUERY");

		// At this point both combos still show their blank first entry, so this call sets the
		// grouping columns to 0, disables spread and binds the table to dataSet.
		this.refreshColumnVisibility();

		// Runs once here so the filter schema matches the default options, company selected,
		// before the user touches them.
		this.updateUnitTypeFilter();

		// When the index differs from the current one, this fires the item listener and reruns
		// refreshColumnVisibility with the real default grouping.
		this.warehouseGroupCombo.setSelectedIndex(warehouseIndex);
		this.productGroupCombo.setSelectedIndex(productIndex);

	}

	/**
	 * Attaches selection dialogs to three condition items and reloads the sort list from the
	 * dataset's current columns.
	 */
	protected void prepareConditions() {
		// The picker returns false when the dialog is cancelled, leaving the holder untouched; one
		// selected record yields a single code string, and several yield a String[] of codes.
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
				"PROD_CLS_CODE", "WAREH_NUM", "PROD_CODE" },
				new ConditionValuePickable() {
					public boolean pick(ConditionItem item,
							VariantHolder<Object> valueHolder) {
						Object value = null;

						if (item.name.equals("PROD_CLS_CODE")) {
							RecordSet selectedRecord;

							// The product class dialog is opened for this frame, and its
							// PROD_CLS_CODE field supplies the values.
							if ((selectedRecord = ProductClassSelectDialog
									.select(PurchaseSaleBalanceFrame.this, null,
											true, false)) != null)
								if (selectedRecord.recordCount() > 1) {
									value = new String[selectedRecord
											.recordCount()];
									for (int i = 0; i < selectedRecord
											.recordCount(); i++)
										((String[]) value)[i] = selectedRecord
												.getRecord(i).getField(
														"PROD_CLS_CODE")
												.getString();
								} else
									value = selectedRecord.getRecord(0)
											.getField("PROD_CLS_CODE")
											.getString();

						} else if (item.name.equals("PROD_CODE")) {
							RecordSet selectedRecord;

							// The product dialog works the same way, taking PROD_CODE from each
							// selected record.
							if ((selectedRecord = ProductSelectDialog.select(
									PurchaseSaleBalanceFrame.this, null, true,
									false)) != null)
								if (selectedRecord.recordCount() > 1) {
									value = new String[selectedRecord
											.recordCount()];
									for (int i = 0; i < selectedRecord
											.recordCount(); i++)
										((String[]) value)[i] = selectedRecord
												.getRecord(i).getField(
														"PROD_CODE").getString();
								} else
									value = selectedRecord.getRecord(0)
											.getField("PROD_CODE").getString();

						} else if (item.name.equals("WAREH_NUM")) {
							RecordSet selectedRecord;

							// The warehouse dialog is limited to the session's OWNER_ID, unit type
							// WH and the query privilege, and returns UNIT_NUM values for the
							// WAREH_NUM condition.
							if ((selectedRecord = SysOwnerUnitSelectDialog
									.select(PurchaseSaleBalanceFrame.this,
											(BigDecimal) Consumer
													.getDefaultConsumer()
													.getEnv("OWNER_ID"), "WH",
											null, false, true,
											"PURCHASE_SALE_BALANCE_QUERY")) != null)
								if (selectedRecord.recordCount() > 1) {
									value = new String[selectedRecord
											.recordCount()];
									for (int i = 0; i < selectedRecord
											.recordCount(); i++)
										((String[]) value)[i] = selectedRecord
												.getRecord(i).getField(
														"UNIT_NUM").getString();
								} else
									value = selectedRecord.getRecord(0)
											.getField("UNIT_NUM").getString();

						}

						// Only a non-null pick is written back, and the return value tells the
						// caller whether anything was picked.
						if (value != null)
							valueHolder.value = value;

						return (value != null);
					}
				});

		// The sort items are rebuilt from the dataset minus the omitted value columns.
		this.sortItems.clear();
		SortItemsHelper.load(this.sortItems, this.dataSet, this.omitSortItems);
		this.sortListPanel.setItems(this.sortItems);
	}

	/**
	 * Applies both grouping combos to the grid: it discards loaded rows, sets column visibility,
	 * reloads the sort list, chooses the spread key columns and rebinds the table. It needs both
	 * combos to hold a selected CodeValue.
	 */
	private void refreshColumnVisibility() {
		// The table and the spread view are detached before dataSet is emptied, so neither is
		// bound while rows are removed and visibility flags change; setSpreadMode rebinds the
		// table below.
		this.listTable.setDataSet(null);
		this.spreadDataSet.setDataSet(null);

		// Any grouping change drops the loaded results and clears the modified flag, so the user
		// has to query again.
		this.dataSet.empty();
		this.setModified(false);

		String warehouseGroupBy = ((CodeValue) this.warehouseGroupCombo
				.getSelectedItem()).code.toString();
		String productGroupBy = ((CodeValue) this.productGroupCombo
				.getSelectedItem()).code.toString();

		// Warehouse grouping: WAREHOUSE shows warehouse number and name, WAREH_OWNER shows company
		// code and name, FISCAL_UNIT shows fiscal unit code and name, and any other code,
		// including blank, sets all six to 0.
		if (warehouseGroupBy.equals("WAREHOUSE")) {
			dataSet.getColumn("WAREH_NUM").setVisible(1);
			dataSet.getColumn("WAREH_NAME").setVisible(1);
			dataSet.getColumn("COMPANY_CODE").setVisible(0);
			dataSet.getColumn("COMPANY_NAME").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);

		} else if (warehouseGroupBy.equals("WAREH_OWNER")) {
			dataSet.getColumn("COMPANY_CODE").setVisible(1);
			dataSet.getColumn("COMPANY_NAME").setVisible(1);
			dataSet.getColumn("WAREH_NUM").setVisible(0);
			dataSet.getColumn("WAREH_NAME").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);

		} else if (warehouseGroupBy.equals("FISCAL_UNIT")) {
			dataSet.getColumn("FSCL_UNIT_CODE").setVisible(1);
			dataSet.getColumn("FSCL_UNIT_NAME").setVisible(1);
			dataSet.getColumn("COMPANY_CODE").setVisible(0);
			dataSet.getColumn("COMPANY_NAME").setVisible(0);
			dataSet.getColumn("WAREH_NUM").setVisible(0);
			dataSet.getColumn("WAREH_NAME").setVisible(0);

		} else {
			dataSet.getColumn("COMPANY_CODE").setVisible(0);
			dataSet.getColumn("COMPANY_NAME").setVisible(0);
			dataSet.getColumn("WAREH_NUM").setVisible(0);
			dataSet.getColumn("WAREH_NAME").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
		}

		// Product grouping: PRODUCT sets every product column to 1; PROD_CLS, PROD_COLOR and
		// PROD_SPEC show class-level columns plus colour or spec as named; PROD_CAT shows only the
		// category; BRAND shows only the brand; any other code sets all to 0.
		if (productGroupBy.equals("PRODUCT")) {
			dataSet.getColumn("PROD_CODE").setVisible(1);
			dataSet.getColumn("PROD_NAME").setVisible(1);
			dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			dataSet.getColumn("BRAND_NAME").setVisible(1);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			dataSet.getColumn("COLOR_CODE").setVisible(1);
			dataSet.getColumn("COLOR_NAME").setVisible(1);
			dataSet.getColumn("SPEC_NUM").setVisible(1);
			dataSet.getColumn("SPEC_NAME").setVisible(1);
			dataSet.getColumn("EDITION_DESC").setVisible(1);

		} else if (productGroupBy.equals("PROD_CLS")) {
			dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			dataSet.getColumn("PROD_NAME").setVisible(1);
			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("BRAND_NAME").setVisible(1);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			dataSet.getColumn("COLOR_CODE").setVisible(0);
			dataSet.getColumn("COLOR_NAME").setVisible(0);
			dataSet.getColumn("SPEC_NUM").setVisible(0);
			dataSet.getColumn("SPEC_NAME").setVisible(0);
			dataSet.getColumn("EDITION_DESC").setVisible(0);

		} else if (productGroupBy.equals("PROD_CAT")) {
			dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("PROD_NAME").setVisible(0);
			dataSet.getColumn("BRAND_NAME").setVisible(0);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			dataSet.getColumn("COLOR_CODE").setVisible(0);
			dataSet.getColumn("COLOR_NAME").setVisible(0);
			dataSet.getColumn("SPEC_NUM").setVisible(0);
			dataSet.getColumn("SPEC_NAME").setVisible(0);
			dataSet.getColumn("EDITION_DESC").setVisible(0);

		} else if (productGroupBy.equals("PROD_COLOR")) {
			dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			dataSet.getColumn("PROD_NAME").setVisible(1);
			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("BRAND_NAME").setVisible(1);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			dataSet.getColumn("COLOR_CODE").setVisible(1);
			dataSet.getColumn("COLOR_NAME").setVisible(1);
			dataSet.getColumn("SPEC_NUM").setVisible(0);
			dataSet.getColumn("SPEC_NAME").setVisible(0);
			dataSet.getColumn("EDITION_DESC").setVisible(0);

		} else if (productGroupBy.equals("PROD_SPEC")) {
			dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			dataSet.getColumn("PROD_NAME").setVisible(1);
			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("BRAND_NAME").setVisible(1);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			dataSet.getColumn("SPEC_NUM").setVisible(1);
			dataSet.getColumn("SPEC_NAME").setVisible(1);
			dataSet.getColumn("COLOR_CODE").setVisible(0);
			dataSet.getColumn("COLOR_NAME").setVisible(0);
			dataSet.getColumn("EDITION_DESC").setVisible(0);

		} else if (productGroupBy.equals("BRAND")) {
			dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("PROD_NAME").setVisible(0);
			dataSet.getColumn("BRAND_NAME").setVisible(1);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
			dataSet.getColumn("COLOR_CODE").setVisible(0);
			dataSet.getColumn("COLOR_NAME").setVisible(0);
			dataSet.getColumn("SPEC_NUM").setVisible(0);
			dataSet.getColumn("SPEC_NAME").setVisible(0);
			dataSet.getColumn("EDITION_DESC").setVisible(0);

		} else {
			dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("PROD_NAME").setVisible(0);
			dataSet.getColumn("BRAND_NAME").setVisible(0);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
			dataSet.getColumn("COLOR_CODE").setVisible(0);
			dataSet.getColumn("COLOR_NAME").setVisible(0);
			dataSet.getColumn("SPEC_NUM").setVisible(0);
			dataSet.getColumn("SPEC_NAME").setVisible(0);
			dataSet.getColumn("EDITION_DESC").setVisible(0);
		}

		// 根据产品分类属性所占用的产品字段显示或隐藏列
		if(this.productClassColumns != null && this.productClassColumns.length() > 0) {
			// Each '+'-separated entry is either a plain column name or a "PROD_CAT_ID@n" form
			// optionally followed by a "{...}" part.
			for(String pair : this.productClassColumns.split("\\+")) {
				/*
				 *  产品分类属性列显示或隐藏的条件1：当[产品分组依据]选择了产品、产品类、颜色或规格
				 *  when [Goods Group by] chooses product, product class, color or spec
				 */
				boolean visible = (productGroupBy.equals("PRODUCT") || productGroupBy.equals("PROD_CLS") 
						|| productGroupBy.equals("PROD_SPEC") || productGroupBy.equals("PROD_COLOR"));
				// For a plain entry, the column looked up and the pick-list destination matched
				// are both the entry itself.
				String sourceColumn = pair;
				String targetColumn = pair;
				if(pair.startsWith("PROD_CAT_ID@")) {
					// The id ends at '{' when both braces appear, otherwise at the end of the
					// entry; for example, "PROD_CAT_ID@12{x}" and "PROD_CAT_ID@12" both give id 12
					// and the column PROD_CAT_ID_12. Non-digit text there makes parseInt throw
					// NumberFormatException.
					int conditionStart = pair.contains("{") && pair.contains("}") ? pair.indexOf("{") : pair.length();
					int idValue = Integer.parseInt(pair.substring(pair.indexOf("@") + 1, conditionStart));
					targetColumn = "PROD_CAT_ID_" + idValue;
					sourceColumn = targetColumn;
					/*
					 * 产品分类属性列显示或隐藏的条件2：当该字段直接绑定到特定的产品分类ID时，若
					 * [产品分组依据]选择了对应的分类
					 * when this field are directly bound to a specific Goods category ID, if
					 * [Goods Group By] selects the corresponding category
					 */
					visible = visible || productGroupBy.equals("PROD_CAT@" + idValue);
				} 

				// Entries whose column is absent from the dataset are skipped.
				Column column = this.dataSet.hasColumn(sourceColumn);
				if (column != null) {
					// Among all columns, the last one whose pick list has exactly one destination
					// equal to the target replaces the found column, so a lookup display column
					// bound to it gets the visibility instead of the raw id column.
					for (int i = 0; i < this.dataSet.getColumnCount(); i++) {
						Column col = this.dataSet.getColumn(i);
						if (!(col.getPickList() == null || col.getPickList().getDestinationColumns().length != 1 || !col
								.getPickList().getDestinationColumns()[0].equals(targetColumn)))
							column = col;
					}
					// The flag is set to 1 when visible and 0 otherwise; for id 12, grouping by
					// "PROD_CAT@12" also gives 1.
					column.setVisible((visible ? 1 : 0));
				}

			}
		}
		
		// Sort items are rebuilt after the visibility changes above.
		this.sortItems.clear();
		SortItemsHelper.load(this.sortItems, this.dataSet, this.omitSortItems);
		this.sortListPanel.setItems(this.sortItems);

		// Spread keys apply only to PRODUCT grouping; the warehouse key part follows the warehouse
		// grouping, WAREH_NUM for WAREHOUSE, COMPANY_CODE for WAREH_OWNER, and none otherwise.
		if (productGroupBy.equals("PRODUCT")) {
			if (warehouseGroupBy.equals("WAREHOUSE")) {
				// With the seeded buffer, the first key reads
				// "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID", plus whatever the extender
				// appended.
				this.spreadDataSet.setKeyColumns(new String[] {
						"PROD_CLS_CODE:*="+this.keyColumnNames.toString(), "WAREH_NUM:*=WAREH_NAME",
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"EDITION:#*=EDITION_DESC" });

			} else if (warehouseGroupBy.equals("WAREH_OWNER")) {
				this.spreadDataSet.setKeyColumns(new String[] {
						"PROD_CLS_CODE:*="+this.keyColumnNames.toString(), "COMPANY_CODE:*=COMPANY_NAME",
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"EDITION:#*=EDITION_DESC" });

			} else {
				this.spreadDataSet.setKeyColumns(new String[] { "PROD_CLS_CODE:*="+this.keyColumnNames.toString(),
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"EDITION:#*=EDITION_DESC" });

			}

			this.spreadCheck.setEnabled(true);

		} else
			this.spreadCheck.setEnabled(false);

		// Spread mode needs the checkbox both enabled and selected, so other groupings fall back
		// to the flat dataset even when the box stays ticked.
		this.setSpreadMode(this.spreadCheck.isEnabled()
				&& this.spreadCheck.isSelected());

		// This works only because setSpreadMode has just rebound listTable, which was set to null
		// at the top of this method.
		this.listTable.getDataSet()
				.goToRow(this.listTable.getDataSet().getRow());
	}

	/**
	 * Binds the table either to the spread view over dataSet or to dataSet itself, keeps the
	 * inherited tdDataSet field in step, and refreshes the status display.
	 */
	private void setSpreadMode(boolean spread) {
		if (spread) {
			// The spread view is attached to dataSet only when spread mode turns on;
			// refreshColumnVisibility detaches it again.
			this.spreadDataSet.setDataSet(this.dataSet);
			this.tdDataSet = this.spreadDataSet;
			this.listTable.setDataSet(this.spreadDataSet);

		} else {
			// A null tdDataSet marks that no spread view is in use.
			this.tdDataSet = null;
			this.listTable.setDataSet(this.dataSet);
		}

		// Re-positions the newly bound dataset on its current row.
		this.listTable.getDataSet().goToRow(
				this.listTable.getDataSet().getRow());

		this.showStatus();
	}

	/**
	 * Applies the spread checkbox state right away; refreshColumnVisibility also disables the box
	 * for groupings other than PRODUCT.
	 */
	private class SpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			PurchaseSaleBalanceFrame.this
					.setSpreadMode(PurchaseSaleBalanceFrame.this.spreadCheck
							.isSelected());
		}
	}

	/**
	 * Any item event, including the deselect and select events of one change, reruns
	 * refreshColumnVisibility, which empties the loaded rows.
	 */
	private class WarehouseGroupComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			PurchaseSaleBalanceFrame.this.refreshColumnVisibility();
		}
	}

	private class ProductGroupComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			PurchaseSaleBalanceFrame.this.refreshColumnVisibility();
		}
	}

	/**
	 * Flips the footer's visibility instead of reading the checkbox, so the two stay in step only
	 * while nothing else changes the footer.
	 */
	private class SummaryCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			PurchaseSaleBalanceFrame.this.listFooterPanel
					.setVisible(!PurchaseSaleBalanceFrame.this.listFooterPanel
							.isVisible());
		}
	}

	/**
	 * Shared by the company and lower-unit checkboxes; it reapplies the filter schema and
	 * unit-type variables.
	 */
	private class LowerUnitCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			PurchaseSaleBalanceFrame.this.updateUnitTypeFilter();
		}
	}

	/**
	 * Reapplies the unit-type filter when the monitored warehouse option changes.
	 */
	private class WarehouseMonitoredCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			PurchaseSaleBalanceFrame.this.updateUnitTypeFilter();
		}
	}

	/**
	 * Reapplies the unit-type filter when the fiscal warehouse option changes.
	 */
	private class FiscalWarehouseCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			PurchaseSaleBalanceFrame.this.updateUnitTypeFilter();
		}
	}

}
