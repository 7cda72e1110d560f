/*
 * Builds a read-only Swing analysis window that lists stock retention figures (the SL_QTY, RT_QTY,
 * TF_QTY, STK_ON_HAND and RTT_DAYS columns) for a date range, grouped by a warehouse code and a
 * product code. initComponents lays out the columns, filter controls and a summary footer.
 * prepareData fetches lookup record sets into an indexed array, and prepared() unpacks that array
 * into pick-list data sets, grouping combos and spread settings. listEntity checks the dates,
 * encodes the unit check boxes as a bit mask and calls the remote list service. The two grouping
 * combos drive updateColumnVisibility, which empties the data set, switches columns and spread
 * keys, and reattaches the table through setSpreadMode.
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
import com.jalratro.crosslink.analysis.complex.intf.StockRetention;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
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
import com.jalratro.workbench.types.Global;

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
import java.rmi.RemoteException;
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
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

public class StockRetentionFrame extends SingleDataSetFrame {

	/**
	 * DO_NOTHING_ON_CLOSE means the window manager's close request does nothing by itself, so any
	 * closing has to come from a window listener. pack() runs last and sets the size from the
	 * preferred layout, so only the position from setBounds survives. An exception from
	 * initComponents is printed and swallowed, which means the frame can still be built with part
	 * of its layout missing.
	 */
	public StockRetentionFrame() {
		this.setBounds(0, 0, 800, 400);

		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		try {
			this.initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.pack();
	}

	/**
	 * Creates the columns of the flat data set, the filter-mode controls, the toolbar check boxes
	 * and the summary footer. The pick-list data sets are created here, before any column refers
	 * to them, but they stay empty until prepared() loads them.
	 */
	private void initComponents() throws Exception {
		// These five lookup sets must exist before the PickListDescriptors below are built,
		// because each descriptor holds a reference to its set rather than to the rows in it.
		this.colorDataSet = new StorageDataSet();
		this.editionDataSet = new StorageDataSet();
		this.specDataSet = new StorageDataSet();
		this.brandDataSet = new StorageDataSet();
		this.productCategoryDataSet = new StorageDataSet();

		// Fiscal unit, company and warehouse identifier columns. updateColumnVisibility later
		// shows one of the three code/name pairs according to the warehouse grouping, but it never
		// touches the three id columns.
		Column fsclUnitId = new Column();
		fsclUnitId.setVisible(0);
		fsclUnitId.setModel("STB.FSCL_UNIT_ID");

		Column fsclUnitCode = new Column();
		fsclUnitCode.setVisible(0);
		fsclUnitCode.setModel("FSCL_UNIT.FSCL_UNIT_CODE");

		Column fsclUnitName = new Column();
		fsclUnitName.setVisible(0);
		fsclUnitName.setModel("FSCL_UNIT.FSCL_UNIT_NAME");

		Column companyId = new Column();
		companyId.setVisible(0);
		companyId.setModel("COMPANY.COMPANY_ID");

		Column companyCode = new Column();
		companyCode.setVisible(0);
		companyCode.setModel("COMPANY.COMPANY_CODE");

		Column companyName = new Column();
		companyName.setVisible(0);
		companyName.setModel("COMPANY.COMPANY_NAME");

		Column warehId = new Column();
		warehId.setVisible(0);
		warehId.setModel("WAREH_STK.WAREH_ID");

		Column warehNum = new Column();
		warehNum.setVisible(0);
		warehNum.setModel("WAREH.WAREH_NUM");

		Column warehName = new Column();
		warehName.setVisible(0);
		warehName.setModel("WAREH.WAREH_NAME");

		// Product class and product columns. PROD_NAME takes its model from PROD_CLS, not from
		// PRODUCT, and it is also one of the base spread keys appended to keyColumnsBuffer in
		// prepared().
		Column prodClsId = new Column();
		prodClsId.setVisible(0);
		prodClsId.setModel("PROD_CLS.PROD_CLS_ID");

		Column prodClsCode = new Column();
		prodClsCode.setVisible(0);
		prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");

		Column prodId = new Column();
		prodId.setVisible(0);
		prodId.setModel("WAREH_STK.PROD_ID");

		Column prodCode = new Column();
		prodCode.setVisible(0);
		prodCode.setModel("PRODUCT.PROD_CODE");

		Column prodName = new Column();
		prodName.setVisible(0);
		prodName.setModel("PROD_CLS.PROD_NAME");

		// Category columns. PROD_CAT_NAME is also the name handed to
		// DocProductClassColumnsExtender in prepared() when an extension is configured.
		Column prodCatId = new Column();
		prodCatId.setVisible(0);
		prodCatId.setModel("PROD_CAT.PROD_CAT_ID");

		Column prodCatName = new Column();
		prodCatName.setVisible(0);
		prodCatName.setModel("PROD_CAT.PROD_CAT_NAME");

		Column brandId = new Column();
		brandId.setVisible(0);
		brandId.setModel("BRAND.BRAND_ID");

		Column brandName = new Column();
		brandName.setVisible(0);
		brandName.setModel("BRAND.BRAND_NAME");
		// Resolves BRAND_NAME by matching this row's BRAND_ID against BRAND_ID in brandDataSet.
		// The single destination column, BRAND_ID, is the kind of value the extension loop in
		// updateColumnVisibility compares against a mapped column name.
		brandName.setPickList(new PickListDescriptor(this.brandDataSet,
				new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" },
				new String[] { "BRAND_ID" }, "BRAND_NAME", true));

		Column colorId = new Column();
		colorId.setVisible(0);
		colorId.setModel("COLOR.COLOR_ID");

		Column colorCode = new Column();
		// Colour code and colour name both resolve through COLOR_ID against colorDataSet, so a
		// single COLOR_ID value fills both displayed columns.
		colorCode.setPickList(new PickListDescriptor(this.colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		colorCode.setVisible(0);
		colorCode.setModel("COLOR.COLOR_CODE");

		Column colorName = new Column();
		colorName.setPickList(new PickListDescriptor(this.colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		colorName.setVisible(0);
		colorName.setModel("COLOR.COLOR_NAME");

		// SPEC_GRP_ID becomes the header group column in prepared() and appears in the spread keys
		// for both the product class and the SPEC_NUM expansion.
		Column specGrpId = new Column();
		specGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
		specGrpId.setVisible(0);

		Column specId = new Column();
		specId.setVisible(0);
		specId.setModel("SPEC.SPEC_ID");

		Column specCode = new Column();
		specCode.setModel("SPEC.SPEC_CODE");
		// The spec code, number and name columns all resolve through SPEC_ID against specDataSet.
		// SPEC_NUM is also the expanded key name that the spread data set uses.
		specCode.setPickList(new PickListDescriptor(this.specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		specCode.setVisible(0);

		Column specNum = new Column();
		specNum.setModel("SPEC.SPEC_NUM");
		specNum.setPickList(new PickListDescriptor(this.specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		specNum.setVisible(0);

		Column specName = new Column();
		specName.setVisible(0);
		specName.setPickList(new PickListDescriptor(this.specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		specName.setModel("SPEC.SPEC_NAME");

		Column edition = new Column();
		// Holds the raw edition code. The readable text comes from the next column, and only
		// EDITION_DESC has its visibility switched by updateColumnVisibility.
		edition.setModel("PRODUCT.EDITION");
		edition.setVisible(0);

		Column editionDesc = new Column();
		editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
		// Matches this row's EDITION against CODE in editionDataSet and shows its DESCRIPTION.
		// Unlike the columns above, this one gets no setVisible call here.
		editionDesc.setPickList(new PickListDescriptor(this.editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));

		Column slQty = new Column();
		// The four quantity columns and RTT_DAYS have no setVisible call, and
		// updateColumnVisibility never changes them, so they keep the column default under every
		// grouping.
		slQty.setModel("SRT.SL_QTY");

		// The TTL_* columns reuse the quantity models but sum the whole data set. They are hidden
		// in the grid and feed only the summary footer fields.
		Column ttlSlQty = new Column();
		// setColumnName comes after setModel and gives the column the TTL_SL_QTY name that
		// ttlSlQtyField binds to. The null group columns in the AggDescriptor are what make the
		// sum span every row.
		ttlSlQty.setModel("SRT.SL_QTY");
		ttlSlQty.setVisible(0);
		ttlSlQty.setAgg(new AggDescriptor(null, "SL_QTY", new SumAggOperator()));
		ttlSlQty.setCalcType(CalcType.AGGREGATE);
		ttlSlQty.setColumnName("TTL_SL_QTY");

		Column rtQty = new Column();
		rtQty.setModel("SRT.RT_QTY");

		Column ttlRtQty = new Column();
		// Same pattern as TTL_SL_QTY, summing RT_QTY under the name TTL_RT_QTY for ttlRtQtyField.
		ttlRtQty.setModel("SRT.RT_QTY");
		ttlRtQty.setVisible(0);
		ttlRtQty.setAgg(new AggDescriptor(null, "RT_QTY", new SumAggOperator()));
		ttlRtQty.setCalcType(CalcType.AGGREGATE);
		ttlRtQty.setColumnName("TTL_RT_QTY");

		Column tfQty = new Column();
		tfQty.setModel("SRT.TF_QTY");

		Column ttlTfQty = new Column();
		// Same pattern for TF_QTY, producing TTL_TF_QTY.
		ttlTfQty.setModel("SRT.TF_QTY");
		ttlTfQty.setVisible(0);
		ttlTfQty.setAgg(new AggDescriptor(null, "TF_QTY", new SumAggOperator()));
		ttlTfQty.setCalcType(CalcType.AGGREGATE);
		ttlTfQty.setColumnName("TTL_TF_QTY");

		Column stkOnHand = new Column();
		stkOnHand.setModel("SRT.STK_ON_HAND");

		Column ttlStkOnHand = new Column();
		// Same pattern for STK_ON_HAND, producing TTL_STK_ON_HAND.
		ttlStkOnHand.setModel("SRT.STK_ON_HAND");
		ttlStkOnHand.setVisible(0);
		ttlStkOnHand.setAgg(new AggDescriptor(null, "STK_ON_HAND",
				new SumAggOperator()));
		ttlStkOnHand.setCalcType(CalcType.AGGREGATE);
		ttlStkOnHand.setColumnName("TTL_STK_ON_HAND");

		Column rttDays = new Column();
		// RTT_DAYS has no total column and no footer field, unlike the four quantities above it.
		rttDays.setModel("SRT.RTT_DAYS");

		// Column order here fixes the default grid order. Names set by setModel must match those
		// looked up in updateColumnVisibility, or getColumn fails there.
		this.columnList.addAll(Arrays.asList(fsclUnitId, fsclUnitCode,
				fsclUnitName, companyId, companyCode, companyName, warehId,
				warehNum, warehName, prodClsId, prodClsCode, prodId, prodCode,
				prodName, brandId, brandName, prodCatId, prodCatName, colorId,
				colorCode, colorName, specId, specGrpId, specCode, specNum,
				specName, edition, editionDesc, slQty, ttlSlQty, rtQty,
				ttlRtQty, tfQty, ttlTfQty, stkOnHand, ttlStkOnHand, rttDays));

		// Applies the collected columns in one call. The data set is opened with no rows, so rows
		// only arrive when a query runs.
		this.dataSet.setColumns(this.columnList.toArray(new Column[0]));

		this.dataSet.open();

		// The size of the scroll pane scales with the table's row height, at 38 rows wide and 15
		// rows high. With a 16-pixel row, for example, it asks for 608 by 240 pixels.
		this.listTablePane.setPreferredSize(new Dimension(
				this.listTable.getRowHeight() * 38, this.listTable
						.getRowHeight() * 15));

		// The ANALYSIS caption is a MessageFormat pattern, and the SRT caption fills its first
		// argument.
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"ANALYSIS"), DataModel.getDefault().getCaption("SRT")));

		// The filter grid alternates content with 5-pixel spacers. Columns 0, 3 and 6 and rows 1,
		// 3 and 5 are gaps, labels sit in columns 1 and 4, and editors sit in columns 2 and 5.
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		this.filterModePanel.setLayout(gridBagLayout);

		this.fromDateLabel = new JLabel();
		this.filterModePanel.add(this.fromDateLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
		this.fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));

		this.fromDatePicker = new JDatePicker();
		this.filterModePanel.add(this.fromDatePicker,
				new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		this.toDateLabel = new JLabel();
		this.filterModePanel.add(this.toDateLabel,
				new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));

		this.toDatePicker = new JDatePicker();
		this.filterModePanel.add(this.toDatePicker,
				new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		this.warehouseGroupLabel = new JLabel();
		this.filterModePanel.add(this.warehouseGroupLabel,
				new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		// The GROUP_BY label is a pattern filled with the warehouse caption; the product label
		// below fills the same pattern with the product caption.
		this.warehouseGroupLabel.setText(MessageFormat.format(DataModel
				.getDefault().getLabel("GROUP_BY"), DataModel.getDefault()
				.getCaption("WAREH")));

		this.warehouseGroupCombo = new JComboBox();
		// A prototype of five 'A' characters fixes the combo's preferred width whatever its item
		// descriptions are; the product combo uses six.
		this.warehouseGroupCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 5));
		// Every item event rebuilds the grid through updateColumnVisibility, which empties the
		// data set. Changing the grouping therefore clears any listed rows.
		this.warehouseGroupCombo
				.addItemListener(new WarehouseGroupComboItemListener());
		this.filterModePanel.add(this.warehouseGroupCombo,
				new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		this.productGroupLabel = new JLabel();
		this.filterModePanel.add(this.productGroupLabel,
				new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		this.productGroupLabel.setText(MessageFormat.format(
				DataModel.getDefault().getLabel("GROUP_BY"), DataModel
						.getDefault().getCaption("PRODUCT")));

		this.productGroupCombo = new JComboBox();
		this.productGroupCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 6));
		this.productGroupCombo
				.addItemListener(new ProductFilterComboItemListener());
		this.filterModePanel.add(this.productGroupCombo,
				new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		// The options panel spans six grid columns of row 4 and holds the four unit check boxes
		// side by side.
		this.optionsPanel = new JPanel();
		GridBagLayout optionsPanelLayout = new GridBagLayout();
		this.optionsPanel.setLayout(optionsPanelLayout);
		this.filterModePanel.add(this.optionsPanel,
				new GridBagConstraints(1, 4, 6, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.companyCheck = new JCheckBox();
		// companyCheck shares the listener class with lowerUnitCheck, so clicking either box
		// reruns updateUnitTypeFilter. Setting the box in code does not fire action listeners, so
		// the initial tick and the tick forced in listEntity do not rebuild the filter variables.
		this.companyCheck
				.addActionListener(new LowerUnitCheckActionListener());
		this.companyCheck.setSelected(true);
		this.optionsPanel.add(this.companyCheck, new GridBagConstraints(0, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.companyCheck.setText(DataModel.getDefault().getCaption("COMPANY"));

		this.lowerUnitCheck = new JCheckBox();
		this.lowerUnitCheck
				.addActionListener(new LowerUnitCheckActionListener());
		this.optionsPanel.add(this.lowerUnitCheck, new GridBagConstraints(1, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.lowerUnitCheck.setText(DataModel.getDefault().getCaption(
				"LOWER_UNIT"));

		this.mtrdWarehouseCheck = new JCheckBox();
		// Clicking the monitored-warehouse box adds or removes "MW" in UNIT_TYPE and sets bit 4 of
		// the query options.
		this.mtrdWarehouseCheck
				.addActionListener(new WarehouseMonitoredCheckActionListener());
		this.optionsPanel.add(this.mtrdWarehouseCheck,
				new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));
		this.mtrdWarehouseCheck.setText(DataModel.getDefault().getCaption(
				"MTRD_WAREH"));

		this.fiscalWarehouseCheck = new JCheckBox();
		// Clicking the fiscal-warehouse box adds or removes "SW" in UNIT_TYPE and sets bit 8 of
		// the query options.
		this.fiscalWarehouseCheck
				.addActionListener(new FiscalWarehouseCheckActionListener());
		this.fiscalWarehouseCheck.setText(DataModel.getDefault().getCaption(
				"FISCAL_WAREHOUSE"));
		this.optionsPanel.add(this.fiscalWarehouseCheck,
				new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		this.bottomPanel = new JPanel();
		this.bottomPanel.setLayout(new BorderLayout());
		// The bottom panel takes the only vertical weight, 1.0 in row 5, so spare height collects
		// there and the rows above stay packed at the top.
		this.filterModePanel.add(this.bottomPanel,
				new GridBagConstraints(0, 5, 1, 1, 0.0, 1.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		// The editing buttons are hidden because checkPrivileges refuses insert, modify and
		// delete. Refresh is the only data action left on the toolbar.
		this.refreshButton.setAction(this.refreshAction);
		this.newButton.setVisible(false);
		this.deleteButton.setVisible(false);
		this.saveButton.setVisible(false);
		this.cancelButton.setVisible(false);
		// Also hides the toolbar item right after the cancel button, assumed to be its separator.
		this.mainToolBar.getComponent(
				this.mainToolBar.getComponentIndex(this.cancelButton) + 1)
				.setVisible(false);

		// The spread data set is created here, but its keys, value columns and expansion settings
		// are only set in prepared(), once the spec lookups have arrived.
		this.spreadDataSet = new TdDataSet();
		this.spreadOutCheck = new JCheckBox();
		this.spreadOutCheck
				.addActionListener(new SpreadedCheckActionListener());
		this.spreadOutCheck.setText(DataModel.getDefault().getCaption(
				"SPREAD_OUT"));
		this.spreadOutCheck.setSelected(false);
		// Both check boxes are appended after the existing toolbar items. spreadOutCheck is
		// enabled or disabled later by updateColumnVisibility.
		this.mainToolBar.add(this.spreadOutCheck);

		this.summaryCheck = new JCheckBox();
		this.summaryCheck
				.addActionListener(new SummaryCheckActionListener());
		this.summaryCheck.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("INFO_OF"), DataModel.getDefault().getCaption(
				"SUMMARY")));
		this.summaryCheck.setSelected(false);
		this.mainToolBar.add(this.summaryCheck);

		// The footer starts hidden, and summaryCheck toggles it. SummaryCheckActionListener flips
		// the current state instead of reading the box.
		this.listFooterPanel.setVisible(false);
		GridBagLayout listFooterPanelLayout = new GridBagLayout();
		listFooterPanelLayout.rowHeights = new int[] { 0, 5 };
		// The footer grid uses 5-pixel spacers in columns 0, 3, 6, 9 and 12. Labels go in columns
		// 1, 4, 7 and 10, and total fields go in columns 2, 5, 8 and 11.
		listFooterPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0,
				0, 5, 0, 0, 5 };
		this.listFooterPanel
				.setBorder(new TitledBorder(null, MessageFormat.format(
						DataModel.getDefault().getCaption("INFO_OF"),
						DataModel.getDefault().getCaption("SUMMARY")),
						TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
						null, null));
		this.listFooterPanel.setLayout(listFooterPanelLayout);

		this.slQtyLabel = new JLabel();
		// ADD_UP_OF is a pattern that takes a column caption; each footer label fills it with the
		// caption of its own quantity.
		this.slQtyLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"SRT.SL_QTY")));
		this.listFooterPanel.add(this.slQtyLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		// A read-only field bound to the aggregate column of the flat dataSet. It is not bound to
		// spreadDataSet, so the totals come from the flat rows in both display modes.
		this.ttlSlQtyField = new JdbTextField();
		this.ttlSlQtyField.setEditable(false);
		this.ttlSlQtyField.setColumns(6);
		this.ttlSlQtyField.setDataSet(this.dataSet);
		this.ttlSlQtyField.setColumnName("TTL_SL_QTY");
		this.listFooterPanel.add(this.ttlSlQtyField,
				new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		this.rtQtyLabel = new JLabel();
		this.rtQtyLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"SRT.RT_QTY")));
		this.listFooterPanel.add(this.rtQtyLabel,
				new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		// Same construction as the TTL_SL_QTY field, bound to TTL_RT_QTY in column 5 of the footer
		// grid.
		this.ttlRtQtyField = new JdbTextField();
		this.ttlRtQtyField.setEditable(false);
		this.ttlRtQtyField.setColumns(6);
		this.ttlRtQtyField.setDataSet(this.dataSet);
		this.ttlRtQtyField.setColumnName("TTL_RT_QTY");
		this.listFooterPanel.add(this.ttlRtQtyField,
				new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		this.tfQtyLabel = new JLabel();
		this.tfQtyLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"SRT.TF_QTY")));
		this.listFooterPanel.add(this.tfQtyLabel,
				new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		// Same construction, bound to TTL_TF_QTY in column 8.
		this.ttlTfQtyField = new JdbTextField();
		this.ttlTfQtyField.setEditable(false);
		this.ttlTfQtyField.setColumns(6);
		this.ttlTfQtyField.setDataSet(this.dataSet);
		this.ttlTfQtyField.setColumnName("TTL_TF_QTY");
		this.listFooterPanel.add(this.ttlTfQtyField,
				new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		this.stkOnHandLabel = new JLabel();
		this.stkOnHandLabel.setText(MessageFormat.format(DataModel
				.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault()
				.getCaption("SRT.STK_ON_HAND")));
		this.listFooterPanel.add(this.stkOnHandLabel,
				new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));

		// Same construction, bound to TTL_STK_ON_HAND in column 11, the last content column before
		// the trailing spacer.
		this.ttlStkOnHandField = new JdbTextField();
		this.ttlStkOnHandField.setEditable(false);
		this.ttlStkOnHandField.setColumns(6);
		this.ttlStkOnHandField.setDataSet(this.dataSet);
		this.ttlStkOnHandField.setColumnName("TTL_STK_ON_HAND");
		this.listFooterPanel.add(this.ttlStkOnHandField,
				new GridBagConstraints(11, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));
	}

	/**
	 * The lower-unit option switches to the LOWER filter schema with fixed unit types. Otherwise,
	 * unit types are built from the ticked boxes, joined with ';'.
	 */
	private void updateUnitTypeFilter() {
		// The lower-unit box takes precedence: while it is ticked, the company, monitored and
		// fiscal boxes do not affect the filter variables. Each branch writes only its own
		// variables, and values written by the other branch stay in the map.
		if (this.lowerUnitCheck.isSelected()) {
			this.dataSetFilterPanel.setSchema("LOWER");
			this.dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE");
			this.dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE",
					"VE");
			// The warehouse variables are built by concatenation into "VE;WH", so both unit types
			// are visible while only "WH" can be selected.
			this.dataSetFilterPanel.getVariables().put(
					"VISIBLE_UNIT_TYPE_WAREH", "VE".concat(";").concat("WH"));
			this.dataSetFilterPanel.getVariables().put(
					"SELECTABLE_UNIT_TYPE_WAREH", "WH");
		} else {
			this.dataSetFilterPanel.setSchema("NORMAL");

			// Starts from "#". Company plus fiscal warehouse, for example, gives "#;WH;SW".
			String unitType = "#";

			if (this.companyCheck.isSelected()) {
				unitType = unitType.concat(";");
				unitType = unitType.concat("WH");
			}

			if (this.mtrdWarehouseCheck.isSelected()) {
				unitType = unitType.concat(";");
				unitType = unitType.concat("MW");
			}

			if (this.fiscalWarehouseCheck.isSelected()) {
				unitType = unitType.concat(";");
				unitType = unitType.concat("SW");
			}

			this.dataSetFilterPanel.getVariables().put("UNIT_TYPE", unitType);
		}

		// Lets the list pane re-fit after the filter schema or its variables change.
		this.listPane.resetToPreferredSizes();
	}

	@Override
	protected void checkPrivileges() throws Exception {
		// The holder is passed to the validation call, and only the boolean result decides
		// canView.
		VariantHolder privilegesHolder = new VariantHolder();

		// Only viewing is checked against the server; insert, modify and delete are always refused
		// for this analysis frame.
		this.canView = SysUserPaHelper.validate(
				null,
				"STOCK_RETENTION_QUERY",
				Global.UNKNOWN_ID, privilegesHolder);
		this.canInsert = false;
		this.canModify = false;
		this.canDelete = false;
	}

	@Override
	protected Object prepareData() throws Exception {
		// The array slots are the only contract between this method and prepared(), so a lookup
		// moved to another index must be moved in both methods.
		this.entityClass = StockRetention.class;

		// Slot 4 is never filled. prepared() reads slots 0–3 and 7–12; slots 5 and 6 are loaded
		// here but not read there.
		Object[] objs = new Object[13];

		// Colour and spec record sets go to the pick-list data sets. Slots 2 and 3 become the two
		// grouping combos.
		objs[0] = ColorHelper.getRecordSet();
		objs[1] = SpecHelper.getRecordSet();
		objs[2] = SysCodeHelper.getRecordSet("WAREH_GRP_BY");
		objs[3] = SysCodeHelper.getRecordSet("PROD_GRP_BY");
		objs[5] = BrandHelper.getRecordSet();
		objs[6] = SysCodeHelper.getRecordSet("GENDER");
		// Slots 7 to 9 feed the spread expansion. prepared() casts them to ArrayList, HashMap and
		// Variant, so the helper return types must match those casts.
		objs[7] = SpecHelper.getSpecValues();
		objs[8] = SpecHelper.getSpecCaptions();
		objs[9] = SpecHelper.getDefaultSpecNumber();
		objs[10] = SysCodeHelper.getRecordSet("EDITION");
		objs[11] = BrandHelper.getRecordSet();
		objs[12] = ProductCategoryHelper.getRecordSet();

		// Holds the raw parameter text, which may be null or empty. It is parsed in prepared(),
		// where only the PROD_CLS entry is used.
		this.propertyFields = SysParameterHelper.getValue("SRT_PROPERTY_FIELDS");

		return objs;
	}

	@Override
	protected void prepared(Object result) throws Exception {
		Object[] objs = (Object[]) result;

		// The pick lists have referred to these sets since initComponents, so the lookup columns
		// resolve once the rows are loaded here.
		DataSetHelper.loadFromRecordSet(this.colorDataSet, (RecordSet) objs[0]);
		DataSetHelper.loadFromRecordSet(this.specDataSet, (RecordSet) objs[1]);
		DataSetHelper.loadFromRecordSet(this.productCategoryDataSet, (RecordSet) objs[12]);

		Vector objects = new Vector();
		// The blank first entry carries an empty code, which updateColumnVisibility treats as
		// "hide all" and listEntity sends as an empty grouping string.
		objects.add(new CodeValue("", ""));

		// Combo index of the "WAREHOUSE" code, offset by one for the blank entry at index 0. If
		// the code is absent it stays 0 and the blank entry is selected.
		int warehouseIndex = 0;
		// Example: codes WAREH_OWNER then WAREHOUSE give items blank, WAREH_OWNER, WAREHOUSE.
		// WAREHOUSE matches at i = 1, so warehouseIndex becomes 2. If a code appears twice, the
		// last match wins.
		for (int i = 0; i < ((RecordSet) objs[2]).recordCount(); i++) {
			if (((RecordSet) objs[2]).getRecord(i).getField("CODE").getString()
					.equals("WAREHOUSE"))
				warehouseIndex = i + 1;
			objects.add(new CodeValue(((RecordSet) objs[2]).getRecord(i)
					.getField("CODE").getString(), ((RecordSet) objs[2])
					.getRecord(i).getField("DESCRIPTION").getString()));
		}

		// The record set's order is kept. The blank entry is added first, so every record index
		// shifts up by one in the combo.
		this.warehouseGroupCombo.setModel(new DefaultComboBoxModel(objects));

		objects = new Vector();
		objects.add(new CodeValue("", ""));

		// Same as the warehouse combo: index of "PRODUCT" plus one for the leading blank entry, or
		// 0 if not found.
		int productIndex = 0;
		for (int i = 0; i < ((RecordSet) objs[3]).recordCount(); i++) {
			if (((RecordSet) objs[3]).getRecord(i).getField("CODE").getString()
					.equals("PRODUCT"))
				productIndex = i + 1;
			objects.add(new CodeValue(((RecordSet) objs[3]).getRecord(i)
					.getField("CODE").getString(), ((RecordSet) objs[3])
					.getRecord(i).getField("DESCRIPTION").getString()));
		}

		// Built the same way as the warehouse combo, from the PROD_GRP_BY codes in slot 3.
		this.productGroupCombo.setModel(new DefaultComboBoxModel(objects));

		// SRT_PROPERTY_FIELDS is a ';'-separated list of name=value pairs. Only the PROD_CLS entry
		// is used, e.g. "PROD_CLS=A+B" sets prodClassExtension to "A+B". Entries without '=' are
		// skipped, and a later PROD_CLS entry overrides an earlier one.
		if (this.propertyFields != null && this.propertyFields.length() > 0) {
			String[] props = this.propertyFields.split(";");
			for (String prop : props) {
				// Only the first two parts of the split are used. "PROD_CLS=A=B" splits into three
				// parts, so prodClassExtension becomes "A" and the rest is dropped.
				String[] nameValue = prop.split("=");
				if (nameValue.length >= 2) {
					if (nameValue[0].equalsIgnoreCase("PROD_CLS"))
						this.prodClassExtension = nameValue[1];
				}
			}
		}

		// Base key columns for the product class group in spread mode. The extender below may
		// append the extension columns to this buffer before it is used in updateColumnVisibility.
		this.keyColumnsBuffer.append("PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID");

		// Runs only with a non-empty PROD_CLS entry. It runs before the spread keys are built from
		// keyColumnsBuffer and before updateColumnVisibility looks the extension columns up with
		// hasColumn.
		if (this.prodClassExtension != null && this.prodClassExtension.length() > 0)
			DocProductClassColumnsExtender.extend(this.prodClassExtension, this.dataSet, this.keyColumnsBuffer, "PROD_CAT_NAME");

		// The stub is built on the default consumer's session, the same session listEntity uses
		// for the query.
		SysInformation sysInfo = new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(SysInformation.class);

		// Both dates default to the server's current time rather than the client clock.
		this.fromDatePicker.setDate(sysInfo.now());
		this.toDatePicker.setDate(sysInfo.now());

		// Quantity and day columns are left out of the filter conditions and sort list; the same
		// array is shared for both.
		this.omitConditionItems = new String[] { "SL_QTY", "RT_QTY", "TF_QTY",
				"STK_ON_HAND", "RTT_DAYS" };
		// Both fields refer to the same array instance, so a change made through one is seen
		// through the other.
		this.omitSortItems = this.omitConditionItems;

		// The multi-line header settings come from SpecHelper, and rows are grouped by
		// SPEC_GRP_ID, the column whose pick lists resolve the spec captions.
		this.listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		this.listTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		this.listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// Initial spread keys. updateColumnVisibility replaces them whenever the product grouping
		// is "PRODUCT", which is the only grouping that enables spread mode.
		this.spreadDataSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID",
				"WAREH_NUM:*=WAREH_NAME", "COMPANY_CODE:*=COMPANY_NAME",
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"EDITION:#*=EDITION_DESC",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME" });
		this.spreadDataSet.setValueColumns(new String[] { "SL_QTY=#S",
				"RT_QTY=#S", "TF_QTY=#S", "STK_ON_HAND=#S", "RTT_DAYS=#S" });
		// RTT_DAYS is declared as a value column but left out of the enabled set, unlike the four
		// quantities.
		this.spreadDataSet.setEnabledValueColumns(new String[] { "SL_QTY",
				"RT_QTY", "TF_QTY", "STK_ON_HAND" });
		// The expansion runs over SPEC_NUM. Its values, captions and default value come from slots
		// 7, 8 and 9 in that order.
		this.spreadDataSet
				.setExpandedKeyValues((ArrayList) objs[7]);
		this.spreadDataSet
				.setExpandedKeyCaptions((HashMap) objs[8]);
		this.spreadDataSet.setExpandedKeyName("SPEC_NUM");
		this.spreadDataSet
				.setDefaultExpandedKeyValue((Variant) objs[9]);

		// Edition and brand rows are loaded last but still before updateColumnVisibility, so their
		// pick lists can resolve when the grid is attached.
		DataSetHelper.loadFromRecordSet(this.editionDataSet, (RecordSet) objs[10]);
		DataSetHelper.loadFromRecordSet(this.brandDataSet, (RecordSet) objs[11]);

		// Passes the privilege name to the filter panel, the same name that checkPrivileges and
		// the warehouse picker use.
		this.dataSetFilterPanel.getVariables().put("PRIV_STOCK_RETENTION_QUERY", "STOCK_RETENTION_QUERY");

		// Must run after the combo models are set, because it casts the selected items to
		// CodeValue.
		this.updateColumnVisibility();

		// Selecting the defaults fires the item listeners, which call updateColumnVisibility
		// again. The explicit call above covers the case where the index does not change and no
		// event fires.
		this.warehouseGroupCombo.setSelectedIndex(warehouseIndex);
		this.productGroupCombo.setSelectedIndex(productIndex);
	}

	/**
	 * Gives three condition items custom pickers backed by selection dialogs, then rebuilds the
	 * sort list from dataSet without the omitted quantity columns.
	 */
	@Override
	protected void prepareConditions() {
		// The picker returns a String[] when several records are chosen and a single String for
		// one. A cancelled dialog leaves the value unchanged and returns false.
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
				"PROD_CLS_CODE", "WAREH_NUM", "PROD_CODE" },
				new ConditionValuePickable() {
					@Override
					public boolean pick(ConditionItem conditionItem,
							VariantHolder<Object> newValue) {
						// For any other item name, value stays null, so the picker returns false
						// and newValue is left untouched.
						Object value = null;

						if (conditionItem.name.equals("PROD_CLS_CODE")) {
							RecordSet rs;
							if ((rs = ProductClassSelectDialog
									.select(StockRetentionFrame.this, null, true,
											false)) != null) {
								// With zero records this branch falls to getRecord(0), so the
								// dialogs are relied on to return null rather than an empty set.
								if (rs.recordCount() > 1) {
									// With, for example, three selected classes, value becomes a
									// String[3] of PROD_CLS_CODE in the dialog's record order.
									value = new String[rs.recordCount()];

									for (int i = 0; i < rs.recordCount(); i++)
										((String[]) value)[i] = rs.getRecord(i).getField("PROD_CLS_CODE").getString();
								} else
									value = rs.getRecord(0).getField(
											"PROD_CLS_CODE").getString();
							}
						} else if (conditionItem.name.equals("PROD_CODE")) {
							RecordSet rs;
							if ((rs = ProductSelectDialog
									.select(StockRetentionFrame.this, null, true,
											false)) != null) {
								if (rs.recordCount() > 1) {
									// Same shape as the class branch, reading PROD_CODE.
									value = new String[rs.recordCount()];

									for (int i = 0; i < rs.recordCount(); i++)
										((String[]) value)[i] = rs.getRecord(i).getField("PROD_CODE").getString();
								} else
									value = rs.getRecord(0).getField("PROD_CODE").getString();
							}
						} else if (conditionItem.name.equals("WAREH_NUM")) {
							RecordSet rs;
							// The warehouse picker is limited to "WH" units under the session's
							// OWNER_ID and the retention query privilege.
							if ((rs = SysOwnerUnitSelectDialog
									.select(StockRetentionFrame.this,
											(BigDecimal) Consumer
													.getDefaultConsumer()
													.getEnv("OWNER_ID"), "WH",
											null, false, true,
											"STOCK_RETENTION_QUERY")) != null) {
								if (rs.recordCount() > 1) {
									// Same shape again, but the warehouse number is read from the
									// dialog's UNIT_NUM field.
									value = new String[rs.recordCount()];

									for (int i = 0; i < rs.recordCount(); i++)
										((String[]) value)[i] = rs.getRecord(i).getField("UNIT_NUM").getString();
								} else
									value = rs.getRecord(0).getField("UNIT_NUM").getString();
							}
						}

						if (value != null)
							newValue.value = value;

						return value != null;
					}
				});

		// The list is cleared first because SortItemsHelper.load adds to the collection it is
		// given.
		this.sortItems.clear();
		SortItemsHelper.load(this.sortItems, this.dataSet, this.omitSortItems);
		this.sortListPanel.setItems(this.sortItems);
	}

	/**
	 * Returns the server's record set for the current filter, grouping and date range. It throws
	 * when a date is missing or when the remote call reports failure.
	 */
	@Override
	protected Object listEntity(Object conditions) throws Exception {
		// With no unit option ticked, company is forced on before the query, so the options mask
		// sent to the server is never 0.
		if (!(this.companyCheck.isSelected()
				|| this.lowerUnitCheck.isSelected()
				|| this.mtrdWarehouseCheck.isSelected() || this.fiscalWarehouseCheck
				.isSelected()))
			this.companyCheck.setSelected(true);

		// Dates are read after the unit boxes are checked. A missing date then aborts the query
		// after company may already have been ticked.
		Date fromDate = this.fromDatePicker.getDate();
		Date toDate = this.toDatePicker.getDate();

		// Both dates are required. Focus moves to the empty picker before throwing so the user
		// lands on the field named in the message.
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

		// Both combos must hold CodeValue items; they get their models in prepared(), so this
		// method relies on that having run first. The blank first entry gives an empty code
		// string.
		String warehouse = ((CodeValue) this.warehouseGroupCombo
				.getSelectedItem()).code.toString();
		String product = ((CodeValue) this.productGroupCombo.getSelectedItem()).code
				.toString();

		// The grouping codes go by fixed keys. For example, a blank warehouse choice and class
		// grouping send WAREHOUSE = "" and PRODUCT = "PROD_CLS".
		HashMap groupByMap = new HashMap();
		groupByMap.put("WAREHOUSE", warehouse);
		groupByMap.put("PRODUCT", product);

		HashMap dateMap = new HashMap();
		// The dates are passed as the pickers return them, with their time parts if any.
		dateMap.put("FROM_DATE", fromDate);
		dateMap.put("TO_DATE", toDate);

		// Bit flags for the selected unit options
		int options = 0;

		// Mask bits: company 1, lower unit 2, monitored warehouse 4, fiscal warehouse 8. Company
		// plus fiscal warehouse gives 1 | 8 = 9.
		if (this.companyCheck.isSelected())
			options |= 1;

		if (this.lowerUnitCheck.isSelected())
			options |= 2;

		if (this.mtrdWarehouseCheck.isSelected())
			options |= 4;

		if (this.fiscalWarehouseCheck.isSelected())
			options |= 8;

		// The holder starts with an empty TransientRecordSet, which goes into the call. On success
		// the holder's value is returned.
		VariantHolder recordSetHolder = new VariantHolder();

		recordSetHolder.value = new TransientRecordSet();

		// Receives the server's failure text, which is cast to String for the RemoteException
		// below.
		VariantHolder exceptionHolder = new VariantHolder();

		// A false return from list() is turned into a RemoteException carrying the server's
		// message from exceptionHolder; on success the record set placed in recordSetHolder is
		// returned.
		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(StockRetention.class).list(options,
				groupByMap, dateMap, conditions, recordSetHolder,
				exceptionHolder))
			throw new RemoteException((String) exceptionHolder.value);

		return recordSetHolder.value;
	}

	/**
	 * Rebuilds the grid for the current grouping choices. The table and spread set are detached
	 * and the data emptied first, so any previous result is discarded and must be queried again
	 * after a grouping change.
	 */
	private void updateColumnVisibility() {
		// Both the table and the spread set are detached before the data set is emptied and
		// columns are changed. They are attached again only through setSpreadMode at the end.
		this.listTable.setDataSet(null);
		this.spreadDataSet.setDataSet(null);

		this.dataSet.empty();
		this.setModified(false);

		// Both selections are read after the data set is emptied. A null selected item, which is
		// possible before prepared() sets the models, fails on the cast's field access.
		String warehouse = ((CodeValue) this.warehouseGroupCombo
				.getSelectedItem()).code.toString();
		String product = ((CodeValue) this.productGroupCombo.getSelectedItem()).code
				.toString();

		// Exactly one of the warehouse, owner or fiscal-unit column pairs is shown, matching the
		// warehouse grouping code. The blank code hides all three.
		if (warehouse.equals("WAREHOUSE")) {
			this.dataSet.getColumn("WAREH_NUM").setVisible(1);
			this.dataSet.getColumn("WAREH_NAME").setVisible(1);
			this.dataSet.getColumn("COMPANY_CODE").setVisible(0);
			this.dataSet.getColumn("COMPANY_NAME").setVisible(0);
			this.dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
			this.dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
		} else if (warehouse.equals("WAREH_OWNER")) {
			this.dataSet.getColumn("COMPANY_CODE").setVisible(1);
			this.dataSet.getColumn("COMPANY_NAME").setVisible(1);
			this.dataSet.getColumn("WAREH_NUM").setVisible(0);
			this.dataSet.getColumn("WAREH_NAME").setVisible(0);
			this.dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
			this.dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
		} else if (warehouse.equals("FISCAL_UNIT")) {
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

		// PRODUCT sets all ten product-side columns to 1, the widest grouping and the only one
		// that enables spread mode.
		if (product.equals("PRODUCT")) {
			this.dataSet.getColumn("PROD_CODE").setVisible(1);
			this.dataSet.getColumn("PROD_NAME").setVisible(1);
			this.dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			this.dataSet.getColumn("BRAND_NAME").setVisible(1);
			this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			this.dataSet.getColumn("COLOR_CODE").setVisible(1);
			this.dataSet.getColumn("COLOR_NAME").setVisible(1);
			this.dataSet.getColumn("SPEC_NUM").setVisible(1);
			this.dataSet.getColumn("SPEC_NAME").setVisible(1);
			this.dataSet.getColumn("EDITION_DESC").setVisible(1);
		} else if (product.equals("PROD_CLS")) {
			this.dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			this.dataSet.getColumn("PROD_NAME").setVisible(1);
			this.dataSet.getColumn("PROD_CODE").setVisible(0);
			this.dataSet.getColumn("BRAND_NAME").setVisible(1);
			this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			this.dataSet.getColumn("COLOR_CODE").setVisible(0);
			this.dataSet.getColumn("COLOR_NAME").setVisible(0);
			this.dataSet.getColumn("SPEC_NUM").setVisible(0);
			this.dataSet.getColumn("SPEC_NAME").setVisible(0);
			this.dataSet.getColumn("EDITION_DESC").setVisible(0);
		} else if (product.startsWith("PROD_CAT")) {
			this.dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
			this.dataSet.getColumn("PROD_CODE").setVisible(0);
			this.dataSet.getColumn("PROD_NAME").setVisible(0);
			this.dataSet.getColumn("BRAND_NAME").setVisible(1);
			this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			this.dataSet.getColumn("COLOR_CODE").setVisible(0);
			this.dataSet.getColumn("COLOR_NAME").setVisible(0);
			this.dataSet.getColumn("SPEC_NUM").setVisible(0);
			this.dataSet.getColumn("SPEC_NAME").setVisible(0);
			this.dataSet.getColumn("EDITION_DESC").setVisible(0);
		} else if (product.equals("PROD_COLOR")) {
			this.dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			this.dataSet.getColumn("PROD_NAME").setVisible(1);
			this.dataSet.getColumn("PROD_CODE").setVisible(0);
			this.dataSet.getColumn("BRAND_NAME").setVisible(1);
			this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			this.dataSet.getColumn("COLOR_CODE").setVisible(1);
			this.dataSet.getColumn("COLOR_NAME").setVisible(1);
			this.dataSet.getColumn("SPEC_NUM").setVisible(0);
			this.dataSet.getColumn("SPEC_NAME").setVisible(0);
			this.dataSet.getColumn("EDITION_DESC").setVisible(0);
		} else if (product.equals("PROD_SPEC")) {
			this.dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			this.dataSet.getColumn("PROD_NAME").setVisible(1);
			this.dataSet.getColumn("PROD_CODE").setVisible(0);
			this.dataSet.getColumn("BRAND_NAME").setVisible(1);
			this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			this.dataSet.getColumn("SPEC_NUM").setVisible(1);
			this.dataSet.getColumn("SPEC_NAME").setVisible(1);
			this.dataSet.getColumn("COLOR_CODE").setVisible(0);
			this.dataSet.getColumn("COLOR_NAME").setVisible(0);
			this.dataSet.getColumn("EDITION_DESC").setVisible(0);
		} else if (product.equals("BRAND")) {
			this.dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
			this.dataSet.getColumn("PROD_CODE").setVisible(0);
			this.dataSet.getColumn("PROD_NAME").setVisible(0);
			this.dataSet.getColumn("BRAND_NAME").setVisible(1);
			this.dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
			this.dataSet.getColumn("COLOR_CODE").setVisible(0);
			this.dataSet.getColumn("COLOR_NAME").setVisible(0);
			this.dataSet.getColumn("SPEC_NUM").setVisible(0);
			this.dataSet.getColumn("SPEC_NAME").setVisible(0);
			this.dataSet.getColumn("EDITION_DESC").setVisible(0);
		} else {
			this.dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
			this.dataSet.getColumn("PROD_CODE").setVisible(0);
			this.dataSet.getColumn("PROD_NAME").setVisible(0);
			this.dataSet.getColumn("BRAND_NAME").setVisible(0);
			this.dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
			this.dataSet.getColumn("COLOR_CODE").setVisible(0);
			this.dataSet.getColumn("COLOR_NAME").setVisible(0);
			this.dataSet.getColumn("SPEC_NUM").setVisible(0);
			this.dataSet.getColumn("SPEC_NAME").setVisible(0);
			this.dataSet.getColumn("EDITION_DESC").setVisible(0);
		}

		// Extension columns are '+'-separated. They are visible for product, class, colour or spec
		// grouping. A "PROD_CAT_ID@<id>" or "PROD_CAT_ID@<id>{...}" entry is also visible when
		// grouping by "PROD_CAT@<id>". For example, "PROD_CAT_ID@12{X}" maps to column
		// PROD_CAT_ID_12 and is visible under "PROD_CAT@12".
		if (this.prodClassExtension != null && this.prodClassExtension.length() > 0) {
			// Example: an extension "A+PROD_CAT_ID@7" yields two names. "A" is shown only under
			// the four product-level groupings, and the second is handled by the PROD_CAT_ID
			// branch below.
			String[] columnNames = this.prodClassExtension.split("\\+");
			for (String name : columnNames) {
				String columnName = name;
				boolean localized = false;

				// Computed before any mapping. A PROD_CAT_ID entry keeps this value and can only
				// add visibility for its own category grouping.
				boolean visible = product.equals("PRODUCT") || product.equals("PROD_CLS") || product.equals("PROD_SPEC") || product.equals("PROD_COLOR");

				if (columnName.startsWith("PROD_CAT_ID@")) {
					int idEnd;
					// Both braces must be present for the cut at '{'. With "PROD_CAT_ID@7{A" and
					// no '}', idEnd is the string length and parsing "7{A" fails.
					if (columnName.contains("{") && columnName.contains("}"))
						idEnd = columnName.indexOf("{");
					else
						idEnd = columnName.length();
					// Throws NumberFormatException if the text between '@' and '{' or the end is
					// not an integer.
					int productCategoryId = Integer.parseInt(columnName.substring(columnName.indexOf("@") + 1, idEnd));

					// Example: "PROD_CAT_ID@7" has no braces, so the id text is "7", the column
					// becomes PROD_CAT_ID_7, and it is visible under "PROD_CAT@7".
					columnName = "PROD_CAT_ID_" + productCategoryId;
					visible = visible || product.equals("PROD_CAT@" + productCategoryId);
				}

				// Existence is checked under the mapped name, and the visibility flag goes to the
				// pick-list column whose single destination is that name. The last such column
				// found wins; with none, the mapped column is used.
				Column column = this.dataSet.hasColumn(columnName);
				if (column != null) {
					// Every data set column is scanned, so a pick-list column whose only
					// destination is the mapped name receives the flag in place of the mapped
					// column.
					for (int j = 0; j < this.dataSet.getColumnCount(); j++) {
						Column other = this.dataSet.getColumn(j);
						if (other.getPickList() != null && other.getPickList().getDestinationColumns().length == 1 && other.getPickList().getDestinationColumns()[0].equals(columnName))
							column = other;
					}
					// Flag 1 when visible, otherwise 0. A name that hasColumn does not find is
					// skipped silently.
					column.setVisible(visible ? 1 : 0);
				}
			}
		}

		// The sort list is reloaded because column visibility has just changed.
		this.sortItems.clear();
		SortItemsHelper.load(this.sortItems, this.dataSet, this.omitSortItems);
		this.sortListPanel.setItems(this.sortItems);

		// Spread keys depend on the warehouse grouping. The keyColumnsBuffer contents, including
		// any extension columns, are appended to the product class key.
		if (product.equals("PRODUCT")) {
			// WAREHOUSE adds the WAREH_NUM key and WAREH_OWNER adds COMPANY_CODE. FISCAL_UNIT and
			// the blank code fall to the last form, which has no unit key at all.
			if (warehouse.equals("WAREHOUSE"))
				this.spreadDataSet.setKeyColumns(new String[] {
						"PROD_CLS_CODE:*=" + this.keyColumnsBuffer.toString(),
						"WAREH_NUM:*=WAREH_NAME",
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"EDITION:#*=EDITION_DESC" });
			else if (warehouse.equals("WAREH_OWNER"))
				this.spreadDataSet.setKeyColumns(new String[] {
						"PROD_CLS_CODE:*=" + this.keyColumnsBuffer.toString(),
						"COMPANY_CODE:*=COMPANY_NAME",
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"EDITION:#*=EDITION_DESC" });
			else
				this.spreadDataSet.setKeyColumns(new String[] {
						"PROD_CLS_CODE:*=" + this.keyColumnsBuffer.toString(),
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"EDITION:#*=EDITION_DESC" });

			// The box is only enabled or disabled here and its tick is kept. Leaving PRODUCT
			// grouping and coming back restores spread mode if the box was still ticked.
			this.spreadOutCheck.setEnabled(true);
		} else {
			this.spreadOutCheck.setEnabled(false);
		}

		// Spread mode needs the check box both enabled and ticked. This call also re-attaches a
		// data set to listTable after it was cleared above.
		this.setSpreadMode(this.spreadOutCheck.isEnabled()
				&& this.spreadOutCheck.isSelected());

		// Re-applies the current row so bound controls refresh against the newly attached data
		// set.
		this.listTable.getDataSet().goToRow(this.listTable.getDataSet().getRow());
	}

	/**
	 * Switches the table between the flat data set and the spread view of it. tdDataSet is
	 * non-null only while spread.
	 */
	private void setSpreadMode(boolean spreaded) {
		// spreadDataSet is attached to dataSet only when spread is on. Turning spread off from the
		// check box leaves it attached, and only updateColumnVisibility detaches it.
		if (spreaded) {
			this.spreadDataSet.setDataSet(this.dataSet);
			this.tdDataSet = this.spreadDataSet;
			this.listTable.setDataSet(this.spreadDataSet);
		} else {
			this.tdDataSet = null;
			this.listTable.setDataSet(this.dataSet);
		}

		// Runs against whichever set was just attached, so the current row is applied to the set
		// now shown.
		this.listTable.getDataSet().goToRow(this.listTable.getDataSet().getRow());

		this.showStatus();
	}

	private JCheckBox fiscalWarehouseCheck;
	private JPanel optionsPanel;
	private JCheckBox companyCheck;
	private JCheckBox lowerUnitCheck;
	private JCheckBox mtrdWarehouseCheck;
	private JLabel warehouseGroupLabel;
	private JComboBox warehouseGroupCombo;
	private JLabel productGroupLabel;
	private JComboBox productGroupCombo;
	private JLabel toDateLabel;
	private JLabel fromDateLabel;
	private JDatePicker toDatePicker;
	private JDatePicker fromDatePicker;
	/**
	 * Pick-list sources created empty in initComponents and filled in prepared().
	 */
	private StorageDataSet colorDataSet;
	private StorageDataSet brandDataSet;
	private StorageDataSet specDataSet;
	private JCheckBox spreadOutCheck;
	/**
	 * The spread (pivot) view over dataSet, configured in prepared() and rekeyed in
	 * updateColumnVisibility.
	 */
	private TdDataSet spreadDataSet;
	private JCheckBox summaryCheck;
	private JLabel slQtyLabel;
	private JdbTextField ttlSlQtyField;
	private JLabel rtQtyLabel;
	private JdbTextField ttlRtQtyField;
	private JLabel tfQtyLabel;
	private JdbTextField ttlTfQtyField;
	private JLabel stkOnHandLabel;
	private JdbTextField ttlStkOnHandField;
	private StorageDataSet editionDataSet;
	private StorageDataSet productCategoryDataSet;
	/**
	 * The raw SRT_PROPERTY_FIELDS parameter, read in prepareData. It may be null.
	 */
	private String propertyFields;
	/**
	 * The '+'-separated column list taken from the PROD_CLS entry of propertyFields. It stays null
	 * when no such entry exists.
	 */
	private String prodClassExtension;

	/**
	 * Holds the product class spread key list. prepared() appends the base keys and the extender
	 * may append more, and updateColumnVisibility reads it on every rebuild.
	 */
	private StringBuffer keyColumnsBuffer = new StringBuffer();
	/**
	 * Keeps the initial column order that initComponents passes to dataSet.setColumns.
	 */
	private ArrayList<Column> columnList = new ArrayList<Column>();

	/**
	 * Each of the unit check box listeners only reruns updateUnitTypeFilter. The query options are
	 * read directly from the boxes in listEntity.
	 */
	private class FiscalWarehouseCheckActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent actionevent) {
			StockRetentionFrame.this.updateUnitTypeFilter();
		}
	}

	private class LowerUnitCheckActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent actionevent) {
			StockRetentionFrame.this.updateUnitTypeFilter();
		}
	}

	/**
	 * A JComboBox selection change sends a DESELECTED and then a SELECTED event, and both reach
	 * this listener. By the first event the model already holds the new item, so both runs build
	 * the same grid.
	 */
	private class ProductFilterComboItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent itemevent) {
			StockRetentionFrame.this.updateColumnVisibility();
		}
	}

	/**
	 * The box is disabled outside PRODUCT grouping, so clicks only arrive while spread mode is
	 * allowed, and the tick alone decides the mode.
	 */
	private class SpreadedCheckActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent actionevent) {
			StockRetentionFrame.this
					.setSpreadMode(StockRetentionFrame.this.spreadOutCheck
							.isSelected());
		}
	}
	
	/**
	 * Toggles the footer, which starts hidden; it relies on the check box starting unticked so the
	 * two stay in step.
	 */
	private class SummaryCheckActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent actionevent) {
			StockRetentionFrame.this.listFooterPanel
					.setVisible(!StockRetentionFrame.this.listFooterPanel
							.isVisible());
		}
	}

	/**
	 * Handled the same way as the product combo. A warehouse change also switches which unit key
	 * the PRODUCT spread keys include.
	 */
	private class WarehouseGroupComboItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent itemevent) {
			StockRetentionFrame.this.updateColumnVisibility();
		}
	}

	/**
	 * Toggles "MW" in the UNIT_TYPE variable through updateUnitTypeFilter.
	 */
	private class WarehouseMonitoredCheckActionListener implements
			ActionListener {
		@Override
		public void actionPerformed(ActionEvent actionevent) {
			StockRetentionFrame.this.updateUnitTypeFilter();
		}
	}

	/**
	 * An empty BorderLayout panel in row 5 of the filter grid, which holds that grid's vertical
	 * weight.
	 */
	private JPanel bottomPanel;
}
