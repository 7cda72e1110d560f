/*
 * Builds a read-only window listing stock quantities per warehouse location as of a chosen time,
 * fetched from the remote StockHistory service. initComponents defines the dataSet columns, the
 * lookup datasets and the filter controls. prepareData gathers code tables and lookup record sets,
 * and prepared loads them, fills the grouping and time-base combos and configures the spread view.
 * listEntity turns the checkboxes, the grouping code and the time base into arguments for the
 * remote listLocation call. Changing the grouping reruns applyProductFilterColumns, which clears
 * the rows, chooses the visible columns and allows the spread view keyed on SPEC_NUM only for
 * product grouping.
 */
package com.jalratro.crosslink.logistics.stock.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.stock.intf.StockHistory;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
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
import com.jalratro.swing.JDateTimePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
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
 * Insert, modify and delete are cleared in both the constructor and checkPrivileges, and the new,
 * delete, save and cancel buttons are hidden, so the frame only lists and totals rows.
 */
public class LocationStockHistoryFrame extends SingleDataSetFrame {

	/**
	 * Unit-type checkboxes: company, monitored warehouse and fiscal warehouse each add a code (WH,
	 * MW, SW) to the filter panel variables and a bit to the flags sent by listEntity; the
	 * lower-unit box adds bit 2 and switches the filter schema.
	 */
	private JCheckBox fiscalWarehouseCheck;
	private JPanel bottomPanel;
	private JPanel warehouseOptionPanel;
	private JCheckBox companyCheck;
	private JCheckBox lowerUnitCheck;
	private JCheckBox warehouseMonitoredCheck;
	private JLabel groupByLabel;
	/**
	 * Grouping selector holding CodeValue items from the PROD_GRP_BY code table after one empty
	 * item; the selected code is sent to the server as PRODUCT and also decides which columns are
	 * visible.
	 */
	private JComboBox productComboBox;
	private JLabel timeBaseLabel;
	/**
	 * Items come from the TIME_BASE code table; TX_TIME reads txTimePicker, FSCL_DATE reads
	 * fiscalDatePicker, and any other code sends a null base time.
	 */
	private JComboBox timeBaseComboBox;
	private JLabel txTimeLabel;
	private JDateTimePicker txTimePicker;
	private JLabel fiscalDateLabel;
	private JDatePicker fiscalDatePicker;
	private JCheckBox spreadCheck;
	/**
	 * View over dataSet that is attached to the table only while spread mode is on; its key and
	 * value columns are set in prepared.
	 */
	private TdDataSet spreadDataSet;

	/**
	 * Toggles listFooterPanel, whose two fields show the grand totals held in the TTL_STK_ON_HAND
	 * and TTL_QTY_HIST columns.
	 */
	private JCheckBox summaryCheck;
	private JLabel stockTotalLabel;
	private JdbTextField stockTotalField;
	private JLabel qtyHistTotalLabel;
	private JdbTextField qtyHistTotalField;

	// extra columns
	private String queryPropertyFields;
	/**
	 * Column list taken from the PROD_CLS entry of the STOCK_QUERY_PROPERTY_FIELDS parameter,
	 * items joined by '+'; stays null when the parameter has no such entry.
	 */
	private String prodClsFilter;
	/**
	 * Semicolon-separated column names carried with PROD_CLS_CODE in the spread key; prepared
	 * seeds it and hands it to DocProductClassColumnsExtender.
	 */
	private StringBuffer extraColumnNames = new StringBuffer();
	/**
	 * Every column built in initComponents, in the order handed to dataSet.setColumns.
	 */
	private ArrayList<Column> columnList = new ArrayList<Column>();

	/**
	 * Lookup sources for the pick-list columns; they start empty and are filled in prepared, so
	 * the looked-up text columns show nothing before then.
	 */
	private StorageDataSet seasonDataSet;
	private StorageDataSet brandDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet prodCatDataSet;

	/**
	 * Creates every control the listeners and prepared rely on and opens dataSet with its full
	 * column set; later code only shows or hides these columns, it never adds base columns.
	 */
	private void initComponents() {
		// Frame attributes
		brandDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		prodCatDataSet = new StorageDataSet();
		seasonDataSet = new StorageDataSet();
		// dataSet attributes
		// detail: SYS_UNIT - Unit columns
		Column unitCodeColumn = new Column();
		// Visibility 0 hides a column and 1 shows it, the same mapping applyProductFilterColumns
		// uses; hidden id and code columns still hold their values for the lookups and the spread
		// keys.
		unitCodeColumn.setVisible(0);
		unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
		Column unitNameColumn = new Column();
		unitNameColumn.setVisible(0);
		unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
		// end detail: SYS_UNIT - Unit columns

		// detail: VENDEE - Vendee columns
		Column vendeeCodeColumn = new Column();
		vendeeCodeColumn.setModel("VENDEE.VENDEE_CODE");
		vendeeCodeColumn.setVisible(0);
		// end detail: VENDEE - Vendee columns

		// detail: WAREH - Warehouse columns
		Column warehIdColumn = new Column();
		warehIdColumn.setVisible(0);
		warehIdColumn.setModel("LOC_STK.WAREH_ID");
		Column warehNumColumn = new Column();
		warehNumColumn.setModel("WAREH.WAREH_NUM");
		Column warehNameColumn = new Column();
		warehNameColumn.setModel("WAREH.WAREH_NAME");
		// end detail: WAREH - Warehouse columns

		// detail: WAREH_LOC - Warehouse location columns
		Column locIdColumn = new Column();
		locIdColumn.setVisible(0);
		locIdColumn.setModel("LOC_STK.LOC_ID");
		Column locNumColumn = new Column();
		locNumColumn.setModel("WAREH_LOC.LOC_NUM");
		Column locNameColumn = new Column();
		locNameColumn.setModel("WAREH_LOC.LOC_NAME");
		locNameColumn.setVisible(0);
		// end detail: WAREH_LOC - Warehouse location columns

		// detail: PROD_CLS - Product class columns
		Column prodClsIdColumn = new Column();
		prodClsIdColumn.setVisible(0);
		prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
		Column prodClsCodeColumn = new Column();
		prodClsCodeColumn.setVisible(0);
		prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		// end detail: PROD_CLS - Product class columns

		// detail: PRODUCT - Product columns
		Column prodIdColumn = new Column();
		prodIdColumn.setVisible(0);
		prodIdColumn.setModel("PRODUCT.PROD_ID");
		Column prodCodeColumn = new Column();
		prodCodeColumn.setVisible(0);
		prodCodeColumn.setModel("PRODUCT.PROD_CODE");

		// end detail: PRODUCT - Product columns
		Column prodNameColumn = new Column();
		prodNameColumn.setVisible(0);

		prodNameColumn.setModel("PROD_CLS.PROD_NAME");

		Column brandIdColumn = new Column();
		brandIdColumn.setVisible(0);
		brandIdColumn.setModel("PROD_CLS.BRAND_ID");
		Column brandNameColumn = new Column();
		brandNameColumn.setModel("BRAND.BRAND_NAME");
		// Lookup column: for each row it shows BRAND_NAME from brandDataSet where BRAND_ID matches
		// the row's BRAND_ID; the other pick-list columns below follow this pattern with their own
		// source sets.
		brandNameColumn.setPickList(new PickListDescriptor(brandDataSet,
				new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" },
				new String[] { "BRAND_ID" }, "BRAND_NAME", true));

		Column yearValColumn = new Column();
		yearValColumn.setModel("PROD_CLS.YEAR_VAL");
		Column seasonColumn = new Column();
		seasonColumn.setModel("PROD_CLS.SEASON");
		seasonColumn.setVisible(0);
		// Season text comes from the SEASON code table: the row's SEASON value is matched against
		// CODE in seasonDataSet and the matching DESCRIPTION is shown.
		Column seasonDescColumn = new Column();
		seasonDescColumn.setCalcType(3);

		// detail: SEASON - Season columns
		seasonDescColumn.setPickList(new PickListDescriptor(seasonDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SEASON" }, "DESCRIPTION", true));
		seasonDescColumn.setModel("SYS_CODE_DESC.SEASON_DESC");

		Column prodCatIdColumn = new Column();
		prodCatIdColumn.setVisible(0);
		prodCatIdColumn.setModel("PROD_CAT.PROD_CAT_ID");
		Column prodCatNameColumn = new Column();
		prodCatNameColumn.setVisible(0);
		prodCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");
		prodCatNameColumn.setPickList(new PickListDescriptor(prodCatDataSet,
				new String[] { "PROD_CAT_ID" }, new String[] { "PROD_CAT_NAME" }, new String[] { "PROD_CAT_ID" },
				"PROD_CAT_NAME", true));
		// detail: COLOR - Color columns
		Column colorIdColumn = new Column();
		colorIdColumn.setVisible(0);
		colorIdColumn.setModel("COLOR.COLOR_ID");
		Column colorCodeColumn = new Column();
		// Color code and color name both look up colorDataSet by the row's COLOR_ID, so one loaded
		// color set serves both columns.
		colorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		colorCodeColumn.setVisible(0);
		colorCodeColumn.setModel("COLOR.COLOR_CODE");
		Column colorNameColumn = new Column();
		colorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" },
				new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
				"COLOR_NAME", true));
		colorNameColumn.setVisible(0);
		colorNameColumn.setModel("COLOR.COLOR_NAME");
		// end detail: COLOR - Color columns

		// detail: SPEC - Specification columns
		Column specGrpIdColumn = new Column();
		specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
		specGrpIdColumn.setVisible(0);
		Column specIdColumn = new Column();
		specIdColumn.setVisible(0);
		specIdColumn.setModel("SPEC.SPEC_ID");
		Column specCodeColumn = new Column();
		specCodeColumn.setModel("SPEC.SPEC_CODE");
		// Code, number and name of the spec all look up specDataSet by SPEC_ID, so loading
		// specDataSet once fills all three.
		specCodeColumn.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" },
				new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" },
				"SPEC_CODE", true));
		specCodeColumn.setVisible(0);
		Column specNumColumn = new Column();
		specNumColumn.setModel("SPEC.SPEC_NUM");
		specNumColumn.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" },
				new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" },
				"SPEC_NUM", true));
		specNumColumn.setVisible(0);
		Column specNameColumn = new Column();
		specNameColumn.setVisible(0);
		specNameColumn.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		specNameColumn.setModel("SPEC.SPEC_NAME");
		// end detail: SPEC - Specification columns
		// detail: EDITION - Edition code columns
		Column editionColumn = new Column();
		editionColumn.setModel("PRODUCT.EDITION");
		editionColumn.setVisible(0);
		Column editionDescColumn = new Column();
		editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		// Edition text is looked up like the season: the row's EDITION value is matched against
		// CODE in editionDataSet.
		editionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));
		editionDescColumn.setVisible(0);
		// end detail: EDITION - Edition code columns

		// detail: LOC_STK - Stock quantity columns and their totals
		Column stkOnHandColumn = new Column();
		stkOnHandColumn.setModel("LOC_STK.STK_ON_HAND");
		// A second column on the same model, renamed TTL_STK_ON_HAND and given a sum aggregate
		// with no grouping columns, so it holds the total of STK_ON_HAND over all rows; it stays
		// hidden in the table and feeds stockTotalField.
		Column ttlStkOnHandColumn = new Column();
		ttlStkOnHandColumn.setModel("LOC_STK.STK_ON_HAND");
		ttlStkOnHandColumn.setVisible(0);
		ttlStkOnHandColumn.setAgg(new AggDescriptor(null,
				"STK_ON_HAND", new SumAggOperator()));
		ttlStkOnHandColumn.setCalcType(2);
		ttlStkOnHandColumn.setColumnName("TTL_STK_ON_HAND");

		Column qtyHistColumn = new Column();
		qtyHistColumn.setModel("LOC_STK.QTY_HIST");
		// Same pattern as the stock total: TTL_QTY_HIST sums QTY_HIST over all rows for
		// qtyHistTotalField.
		Column ttlQtyHistColumn = new Column();
		ttlQtyHistColumn.setModel("LOC_STK.QTY_HIST");
		ttlQtyHistColumn.setVisible(0);
		ttlQtyHistColumn.setAgg(new AggDescriptor(null,
				"QTY_HIST", new SumAggOperator()));
		ttlQtyHistColumn.setCalcType(2);
		ttlQtyHistColumn.setColumnName("TTL_QTY_HIST");
		// end detail: LOC_STK - Stock quantity columns and their totals

		columnList.addAll(Arrays.asList(new Column[] { unitCodeColumn,
				unitNameColumn, vendeeCodeColumn, warehIdColumn, warehNumColumn,
				warehNameColumn, locIdColumn, locNumColumn, locNameColumn,
				prodClsIdColumn, prodClsCodeColumn, prodIdColumn, prodCodeColumn,
				prodNameColumn, brandIdColumn, brandNameColumn, prodCatIdColumn,
				prodCatNameColumn, yearValColumn, seasonColumn, seasonDescColumn,
				colorIdColumn, colorCodeColumn, colorNameColumn, specGrpIdColumn,
				specIdColumn, specCodeColumn, specNumColumn, specNameColumn,
				editionColumn, editionDescColumn,
				stkOnHandColumn, ttlStkOnHandColumn, qtyHistColumn,
				ttlQtyHistColumn}));
		// The names looked up later, such as PROD_CODE, SPEC_NAME or TTL_QTY_HIST, must match the
		// names these columns end up with, or dataSet.getColumn in applyProductFilterColumns and
		// the footer bindings fail to find them.
		dataSet.setColumns(columnList.toArray(new Column[0]));
		// Opened empty here so the footer fields and the table can bind to it before any rows are
		// fetched.
		dataSet.open();

		// Size scales with the font's row height; with a 20-pixel row the pane asks for 900 by 340
		// pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 45, listTable
				.getRowHeight() * 17));

		// Frame attributes
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption("HISTORY_OF"),
				new Object[] { DataModel.getDefault().getCaption("LOC_STK") }));

		// filterModePanel components
		GridBagLayout filterModePanelLayout = new GridBagLayout();
		// Columns 0, 3 and 6 and rows 1 and 3 are 5-pixel spacers; controls sit in columns 1, 2, 4
		// and 5 of rows 0, 2 and 4, and row 5 holds bottomPanel, whose weighty of 1.0 takes the
		// spare height so the controls stay at the top.
		int[] columnWidths = new int[7];
		columnWidths[0] = 5;
		columnWidths[3] = 5;
		columnWidths[6] = 5;
		filterModePanelLayout.columnWidths = columnWidths;
		int[] rowHeights = new int[6];
		rowHeights[1] = 5;
		rowHeights[3] = 5;
		rowHeights[5] = 5;
		filterModePanelLayout.rowHeights = rowHeights;
		filterModePanel.setLayout(filterModePanelLayout);
		groupByLabel = new JLabel();
		filterModePanel.add(groupByLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		groupByLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
				"GROUP_BY"), new Object[] { DataModel.getDefault().getCaption("PRODUCT") }));

		productComboBox = new JComboBox();
		// An eight-character prototype fixes the combo's preferred width instead of sizing it to
		// the longest description.
		productComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				8));
		productComboBox.addItemListener(new LocationStockHistoryFrame.ProductFilterComboItemListener());
		filterModePanel.add(productComboBox, new GridBagConstraints(2, 0, 4, 1,
				1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		timeBaseLabel = new JLabel();
		filterModePanel.add(timeBaseLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		timeBaseLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.TIME_BASE_DESC"));
		timeBaseComboBox = new JComboBox();
		timeBaseComboBox.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 8));
		timeBaseComboBox.addItemListener(new LocationStockHistoryFrame.TimeBaseComboItemListener());
		filterModePanel.add(timeBaseComboBox, new GridBagConstraints(2, 2, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		// the transaction time and the fiscal date share one cell, only one of them is visible
		txTimeLabel = new JLabel();
		filterModePanel.add(txTimeLabel, new GridBagConstraints(4, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		txTimeLabel.setText(DataModel.getDefault().getLabel("LOC_AST_TX.TX_TIME"));
		txTimePicker = new JDateTimePicker();

		filterModePanel.add(txTimePicker, new GridBagConstraints(5, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		// Both time widgets stay visible until TimeBaseComboItemListener runs; prepared calls it
		// directly after choosing the default time base.
		fiscalDateLabel = new JLabel();
		filterModePanel.add(fiscalDateLabel, new GridBagConstraints(4, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		fiscalDateLabel.setText(DataModel.getDefault().getLabel("LOC_AST_TX.FSCL_DATE"));
		fiscalDatePicker = new JDatePicker();
		filterModePanel.add(fiscalDatePicker, new GridBagConstraints(5, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		// warehouseOptionPanel start

		warehouseOptionPanel = new JPanel();
		GridBagLayout warehouseOptionPanelLayout = new GridBagLayout();
		warehouseOptionPanel.setLayout(warehouseOptionPanelLayout);

		// The option panel spans grid columns 1 to 5 so the four checkboxes sit in one row under
		// the combos.
		filterModePanel.add(warehouseOptionPanel, new GridBagConstraints(1, 4, 5,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// company
		companyCheck = new JCheckBox();
		// All four unit checkboxes call updateUnitTypeVariables, so each click rebuilds the filter
		// panel variables at once; the flags for the server are only read in the next listEntity
		// call.
		companyCheck.addActionListener(new LowerUnitCheckActionListener());
		// Starts ticked so the initial unit type is WH and listEntity sends flag 1 by default.
		companyCheck.setSelected(true);
		warehouseOptionPanel.add(companyCheck, new GridBagConstraints(0, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		companyCheck.setText(DataModel.getDefault().getCaption("COMPANY"));

		// lower unit
		lowerUnitCheck = new JCheckBox();
		lowerUnitCheck.addActionListener(new LowerUnitCheckActionListener());
		warehouseOptionPanel.add(lowerUnitCheck, new GridBagConstraints(1, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		lowerUnitCheck.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));

		// warehouse monitored
		warehouseMonitoredCheck = new JCheckBox();
		warehouseMonitoredCheck
				.addActionListener(new WarehouseMoniteredCheckActionListener());
		warehouseOptionPanel.add(warehouseMonitoredCheck, new GridBagConstraints(
				2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		warehouseMonitoredCheck.setText(DataModel.getDefault().getCaption(
				"MTRD_WAREH"));

		// fiscal warehouse
		fiscalWarehouseCheck = new JCheckBox();
		fiscalWarehouseCheck
				.addActionListener(new FiscalWarehouseCheckActionListener());
		fiscalWarehouseCheck.setText(DataModel.getDefault().getCaption(
				"FISCAL_WAREHOUSE"));

		warehouseOptionPanel.add(fiscalWarehouseCheck, new GridBagConstraints(3,
				0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// warehouseOptionPanel end

		// mainToolBar components
		newButton.setVisible(false);

		// These buttons are hidden to match canInsert, canModify and canDelete being false.
		deleteButton.setVisible(false);

		saveButton.setVisible(false);

		cancelButton.setVisible(false);

		// Hides the toolbar component placed right after refreshButton, so this depends on the
		// toolbar order set up by the base frame.
		mainToolBar.getComponent(mainToolBar.getComponentIndex(refreshButton) + 1)
				.setVisible(false);

		bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		filterModePanel.add(bottomPanel, new GridBagConstraints(1, 5, 1, 1, 0.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// Created unbound; switchSpreadMode attaches dataSet to it only when spread mode is turned
		// on.
		spreadDataSet = new TdDataSet();
		spreadCheck = new JCheckBox();
		spreadCheck.addActionListener(new SpreadedCheckActionListener());
		spreadCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		// Starts unselected; applyProductFilterColumns enables it only under PRODUCT grouping.
		spreadCheck.setSelected(false);
		mainToolBar.add(spreadCheck);
		summaryCheck = new JCheckBox();
		summaryCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
				new Object[] { DataModel.getDefault().getCaption("SUMMARY") }));
		// Must start unselected because the footer starts hidden and SummaryCheckActionListener
		// flips the footer rather than reading the box, so the two stay in step only if they start
		// in agreement.
		summaryCheck.setSelected(false);
		summaryCheck.addActionListener(new SummaryCheckActionListener());
		mainToolBar.add(summaryCheck);

		// listFooterPanel components
		listFooterPanel.setVisible(false);
		GridBagLayout listFooterPanelLayout = new GridBagLayout();
		int[] rowHeights3 = new int[2];
		rowHeights3[1] = 5;
		listFooterPanelLayout.rowHeights = rowHeights3;
		// Columns 0 and 3 are 5-pixel spacers and column 6 keeps at least 320 pixels of empty
		// space to the right of the two totals.
		int[] columnWidths3 = new int[7];
		columnWidths3[0] = 5;
		columnWidths3[3] = 5;
		columnWidths3[6] = 320;
		listFooterPanelLayout.columnWidths = columnWidths3;
		listFooterPanel.setLayout(listFooterPanelLayout);
		listFooterPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault()
				.getCaption("INFO_OF"), new Object[] { DataModel.getDefault().getCaption("SUMMARY") }), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));

		stockTotalLabel = new JLabel();
		stockTotalLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), new Object[] { DataModel.getDefault().getCaption(
				"LOC_STK.STK_ON_HAND") }));
		listFooterPanel.add(stockTotalLabel, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		stockTotalField = new JdbTextField();
		stockTotalField.setEditable(false);
		stockTotalField.setColumns(12);
		// Bound to dataSet, not spreadDataSet, so the totals come from the underlying rows in both
		// table modes.
		stockTotalField.setDataSet(dataSet);
		stockTotalField.setColumnName("TTL_STK_ON_HAND");
		listFooterPanel.add(stockTotalField, new GridBagConstraints(2, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		qtyHistTotalLabel = new JLabel();
		qtyHistTotalLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), new Object[] { DataModel.getDefault().getCaption(
				"LOC_STK.QTY_HIST") }));
		listFooterPanel.add(qtyHistTotalLabel, new GridBagConstraints(4, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		qtyHistTotalField = new JdbTextField();
		qtyHistTotalField.setEditable(false);
		qtyHistTotalField.setColumns(12);
		qtyHistTotalField.setDataSet(dataSet);
		qtyHistTotalField.setColumnName("TTL_QTY_HIST");
		listFooterPanel.add(qtyHistTotalField, new GridBagConstraints(5, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Reacts only to SELECTED events; a changed selection also fires DESELECTED for the old item,
	 * which would otherwise rebuild the columns twice.
	 */
	private class ProductFilterComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() != ItemEvent.SELECTED) {
				return;
			}
			applyProductFilterColumns();
		}
	}

	/**
	 * Shared by companyCheck and lowerUnitCheck, and does the same work as the two listeners
	 * below.
	 */
	private class LowerUnitCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			updateUnitTypeVariables();
		}
	}

	private class WarehouseMoniteredCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			updateUnitTypeVariables();
		}
	}

	private class FiscalWarehouseCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			updateUnitTypeVariables();
		}
	}

	/**
	 * Any code other than TX_TIME, FSCL_DATE included, shows the fiscal-date pair and hides the
	 * transaction-time pair.
	 */
	private class TimeBaseComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() != ItemEvent.SELECTED) {
				return;
			}
			boolean isTxTime = ((CodeValue) timeBaseComboBox.getSelectedItem()).code
					.toString().equals("TX_TIME");
			txTimeLabel.setVisible(isTxTime);
			txTimePicker.setVisible(isTxTime);
			fiscalDateLabel.setVisible(!isTxTime);
			fiscalDatePicker.setVisible(!isTxTime);
		}
	}

	/**
	 * A disabled checkbox fires no action, so this only runs under PRODUCT grouping, where
	 * applyProductFilterColumns leaves spreadCheck enabled.
	 */
	private class SpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			switchSpreadMode(spreadCheck.isSelected());
		}
	}

	/**
	 * Flips the footer instead of reading summaryCheck; see the note where summaryCheck is
	 * created.
	 */
	private class SummaryCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			listFooterPanel.setVisible(!listFooterPanel.isVisible());
		}
	}

	/**
	 * Exceptions from initComponents are printed and swallowed, so the frame is still created with
	 * whatever controls were built; pack then replaces the 800 by 600 bounds with preferred sizes.
	 */
	public LocationStockHistoryFrame() {
		setBounds(0, 0, 800, 600);
		try {
			initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// checkPrivileges clears these flags as well, so viewing is the only permission taken from
		// the server.
		canInsert = false;
		canModify = false;
		canDelete = false;
		pack();
	}

	/**
	 * canView comes from validating LOCATION_STOCK_HISTORY_VIEW with Global.UNKNOWN_ID as the
	 * target id; holder receives any extra output of the check and is not read here.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder holder = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "LOCATION_STOCK_HISTORY_VIEW", Global.UNKNOWN_ID, holder);
		canInsert = false;
		canModify = false;
		canDelete = false;
	}

	/**
	 * Returns one array with fixed positions: 0 colors, 1 specs, 2 to 4 the WAREH_GRP_BY,
	 * PROD_GRP_BY and TIME_BASE code tables, 5 to 7 spec values, spec captions and default spec
	 * number, 8 editions, 9 brands, 10 seasons, 11 product categories. prepared reads by these
	 * indices, so inserting an entry shifts every later index there.
	 */
	protected Object prepareData() throws Exception {
		entityClass = StockHistory.class;
		Object[] data = new Object[] { ColorHelper.getRecordSet(),
				SpecHelper.getRecordSet(),
				SysCodeHelper.getRecordSet("WAREH_GRP_BY"),
				SysCodeHelper.getRecordSet("PROD_GRP_BY"),
				SysCodeHelper.getRecordSet("TIME_BASE"),
				SpecHelper.getSpecValues(), SpecHelper.getSpecCaptions(),
				SpecHelper.getDefaultSpecNumber(),
				SysCodeHelper.getRecordSet("EDITION"),
				BrandHelper.getRecordSet(),
				SysCodeHelper.getRecordSet("SEASON"),
				ProductCategoryHelper.getRecordSet()
		};
		// Only stored here; prepared parses it into prodClsFilter.
		queryPropertyFields = SysParameterHelper.getValue("STOCK_QUERY_PROPERTY_FIELDS");
		return data;
	}

	/**
	 * Expects the array in the layout prepareData builds; it loads the lookup sets, fills both
	 * combos, sets the defaults and configures the spread view and the filter panel variables.
	 */
	protected void prepared(Object data) throws Exception {
		Object[] ds = (Object[]) data;
		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) ds[0]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) ds[1]);
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) ds[8]);
		DataSetHelper.loadFromRecordSet(seasonDataSet, (RecordSet)ds[10]);

		DataSetHelper.loadFromRecordSet(prodCatDataSet, (RecordSet)ds[11]);
		Vector<CodeValue> rows = new Vector<CodeValue>();
		rows.add(new CodeValue("", "")); // the combo box can be empty
		// Stays on the empty item when PROD_GRP_BY has no PRODUCT code; with codes A, PRODUCT, B
		// the items become empty, A, PRODUCT, B and productIndex is 1 + 1 = 2.
		int productIndex = 0;
		{
			int count = ((RecordSet) ds[3]).recordCount();
			for (int i = 0; i < count; i++) {
				if (((RecordSet) ds[3]).getRecord(i).getField("CODE").getString().equals(
						"PRODUCT")) {
					productIndex = i + 1; // index plus the empty row
				}
				rows.add(new CodeValue(((RecordSet) ds[3]).getRecord(i).getField(
						"CODE").getString(), ((RecordSet) ds[3]).getRecord(i).getField(
						"DESCRIPTION").getString()));
			}
		}
		productComboBox.setModel(new DefaultComboBoxModel(rows));
		
		Vector<CodeValue> rows2 = new Vector<CodeValue>();
		// This combo has no empty item, so the index is used as is; when TIME_BASE lacks FSCL_DATE
		// the first time base stays the default.
		int timeBaseIndex = 0;
		{
			int count = ((RecordSet) ds[4]).recordCount();
			for (int i = 0; i < count; i++) {
				if (((RecordSet) ds[4]).getRecord(i).getField("CODE").getString().equals(
						"FSCL_DATE")) {
					timeBaseIndex = i; // 调整缺省选择
				}
				rows2.add(new CodeValue(((RecordSet) ds[4]).getRecord(i).getField(
						"CODE").getString(), ((RecordSet) ds[4]).getRecord(i).getField(
						"DESCRIPTION").getString()));
			}
		}
		timeBaseComboBox.setModel(new DefaultComboBoxModel(rows2));
		
		

		DataSetHelper.loadFromRecordSet(brandDataSet, (RecordSet) ds[9]);
               // When the index differs from the current selection this fires
               // ProductFilterComboItemListener, which applies the column layout for the default
               // grouping.
               this.productComboBox.setSelectedIndex(productIndex);

               this.timeBaseComboBox.setSelectedIndex(timeBaseIndex); // 调整缺省选择
               
               // Called directly because selecting an item that is already selected fires no item
               // event, and both time widgets would otherwise stay visible.
               if (timeBaseComboBox.getSelectedItem() != null) {// 调整缺省选择
       			new LocationStockHistoryFrame.TimeBaseComboItemListener().itemStateChanged(new ItemEvent(timeBaseComboBox, ItemEvent.ITEM_STATE_CHANGED, this.timeBaseComboBox.getSelectedItem()
       					, ItemEvent.SELECTED));
       		}
		// Entries are split on ';' and then '=', the key compared without case; with
		// A=1;PROD_CLS=PROD_CLS.X+PRODUCT.Y the filter becomes PROD_CLS.X+PRODUCT.Y, a later
		// PROD_CLS entry overrides an earlier one, and text after a second '=' is dropped.
		if (queryPropertyFields != null && queryPropertyFields.length() > 0) {
			for (String parm : queryPropertyFields.split(";")) {
				String[] kv = parm.split("=");
				if (kv.length >= 2 && kv[0].equalsIgnoreCase("PROD_CLS")) {
					prodClsFilter = kv[1];
				}
			}
		}
		// These columns travel with PROD_CLS_CODE in the spread key below; the extender receives
		// the same buffer along with dataSet.
		extraColumnNames.append("PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;YEAR_VAL;SEASON;SEASON_DESC");
		if (prodClsFilter != null && prodClsFilter.length() > 0) {
			DocProductClassColumnsExtender.extend(prodClsFilter, dataSet, extraColumnNames, "PROD_CAT_NAME");
		}
		// Header layout comes from SpecHelper, and header groups are keyed by each row's
		// SPEC_GRP_ID.
		listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		listTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		// The key strings carry extraColumnNames, so it must be complete before this call; columns
		// the extender adds afterwards would not be part of the PROD_CLS_CODE key.
		spreadDataSet.setKeyColumns(new String[] {
				"WAREH_NUM=UNIT_CODE;UNIT_NAME;WAREH_ID;WAREH_NAME",
				"LOC_NUM:*=LOC_NAME",
				"PROD_CLS_CODE:*="+extraColumnNames.toString(),
				"COLOR_CODE=COLOR_ID;COLOR_NAME",
				"EDITION=EDITION_DESC",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"
		});
		// Only the two quantity columns are value columns, so they are the ones laid out across
		// the spec values in spread mode.
		spreadDataSet.setValueColumns(new String[] { "STK_ON_HAND=#S", "QTY_HIST=#S" });
		spreadDataSet.setEnabledValueColumns(new String[] { "STK_ON_HAND", "QTY_HIST" });
		// SPEC_NUM is the expanded key, with its values, captions and default taken from positions
		// 5 to 7 of the prepared array.
		spreadDataSet.setExpandedKeyValues((ArrayList) ds[5]);
		spreadDataSet.setExpandedKeyCaptions((HashMap) ds[6]);
		spreadDataSet.setExpandedKeyName("SPEC_NUM");
		spreadDataSet.setDefaultExpandedKeyValue((Variant) ds[7]);

		// Both privilege variables name WAREHOUSE_STOCK_HISTORY_VIEW, which is passed to the
		// filter panel for its vendee and warehouse pickers.
		dataSetFilterPanel.getVariables().put(
				"PRIV_VENDEE",
				"WAREHOUSE_STOCK_HISTORY_VIEW");
		dataSetFilterPanel.getVariables().put(
				"PRIV_WAREH",
				"WAREHOUSE_STOCK_HISTORY_VIEW");
		// Brings the filter panel variables in line with the initial checkbox state, where only
		// companyCheck is ticked.
		updateUnitTypeVariables();
	}

	/**
	 * Builds a semicolon list of unit codes in the fixed order WH, MW, SW; with company and fiscal
	 * ticked it is "WH;SW". Lower-unit mode adds no code of its own but changes which variables
	 * carry the list.
	 */
	private void updateUnitTypeVariables() {
		String unitType = "";
		if (companyCheck.isSelected()) {
			if (unitType.length() > 0) {
				unitType += ';';
			}
			unitType += "WH";
		}
		if (warehouseMonitoredCheck.isSelected()) {
			if (unitType.length() > 0) {
				unitType += ';';
			}
			unitType += "MW";
		}
		if (fiscalWarehouseCheck.isSelected()) {
			if (unitType.length() > 0) {
				unitType += ';';
			}
			unitType += "SW";
		}
		// With no unit box ticked the list falls back to WH, matching listEntity, which ticks
		// companyCheck in that case.
		if (unitType.length() == 0) {
			unitType = "WH";
		}
		// Lower-unit mode uses the LOWER schema, clears UNIT_TYPE and shows VE ahead of the list;
		// with company alone VISIBLE_UNIT_TYPE is "VE;WH" and SELECTABLE_UNIT_TYPE is "WH". Normal
		// mode does the reverse and nulls the other two variables.
		if (lowerUnitCheck.isSelected()) {
			dataSetFilterPanel.setSchema("LOWER");
			dataSetFilterPanel.getVariables().put("UNIT_TYPE", null);
			dataSetFilterPanel.getVariables().put("MODE", "L");
			dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE" + ";" + unitType);
			dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", unitType);
		} else {
			dataSetFilterPanel.setSchema("NORMAL");
			dataSetFilterPanel.getVariables().put("MODE", "O");
			dataSetFilterPanel.getVariables().put("UNIT_TYPE", unitType);
			dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", null);
			dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", null);
		}
	}

	/**
	 * Runs the remote query with the current control state and returns the filled
	 * TransientRecordSet; a false return from listLocation becomes a RemoteException carrying the
	 * server's message.
	 */
	protected Object listEntity(Object filter) throws Exception {
		// Ticks companyCheck on screen when nothing is ticked, so the request never goes out with
		// zero flags.
		if (!(companyCheck.isSelected() || lowerUnitCheck.isSelected() || warehouseMonitoredCheck.isSelected() || fiscalWarehouseCheck.isSelected())) {
			companyCheck.setSelected(true);
		}
		// Each checkbox adds one bit: company 1, lower unit 2, monitored 4, fiscal 8; company plus
		// monitored gives 1 | 4 = 5.
		int flags = 0;
		if (companyCheck.isSelected()) {
			flags |= 1;
		}
		if (lowerUnitCheck.isSelected()) {
			flags |= 2;
		}
		if (warehouseMonitoredCheck.isSelected()) {
			flags |= 4;
		}
		if (fiscalWarehouseCheck.isSelected()) {
			flags |= 8;
		}
		// The empty leading item sends an empty PRODUCT code.
		String productCode = ((CodeValue) productComboBox.getSelectedItem()).code
				.toString();
		HashMap parms = new HashMap();
		parms.put("PRODUCT", productCode);
		String timeBase = ((CodeValue) timeBaseComboBox.getSelectedItem()).code
				.toString();
		Date baseTime = null;
		// Only TX_TIME and FSCL_DATE supply a time; any other time base leaves baseTime null.
		if (timeBase.equals("TX_TIME")) {
			baseTime = txTimePicker.getDateTime();
		} else if (timeBase.equals("FSCL_DATE")) {
			baseTime = fiscalDatePicker.getDate();
		}
		VariantHolder data = new VariantHolder();
		data.value = new TransientRecordSet();
		VariantHolder errMsg = new VariantHolder();
		// A fresh stub is made for each call from the default consumer's session, and data and
		// errMsg are filled in by the call.
		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(StockHistory.class).listLocation(timeBase,
				baseTime, flags, parms, filter, data, errMsg)) {
			throw new RemoteException((String) errMsg.value);
		}
		return data.value;
	}

	/**
	 * Detaches the table and the spread view and empties dataSet first, so rows fetched under the
	 * previous grouping never show under the new column layout; setModified(false) keeps the
	 * emptied set from counting as an edit.
	 */
	private void applyProductFilterColumns() {
		listTable.setDataSet(null);
		spreadDataSet.setDataSet(null);
		dataSet.empty();
		setModified(false);
		String baseCode = ((CodeValue) productComboBox.getSelectedItem()).code.toString();
		// Every branch sets the same eleven product columns, so no column keeps its state from an
		// earlier grouping; PRODUCT shows all of them and narrower groupings hide the finer ones.
		if (baseCode.equals("PRODUCT")) {
			dataSet.getColumn("PROD_CODE").setVisible(1);
			dataSet.getColumn("PROD_NAME").setVisible(1);
			dataSet.getColumn("COLOR_CODE").setVisible(1);
			dataSet.getColumn("COLOR_NAME").setVisible(1);
			dataSet.getColumn("SPEC_NAME").setVisible(1);
			dataSet.getColumn("EDITION_DESC").setVisible(1);
			dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			dataSet.getColumn("BRAND_NAME").setVisible(1);
			dataSet.getColumn("YEAR_VAL").setVisible(1);
			dataSet.getColumn("SEASON_DESC").setVisible(1);
		} else if (baseCode.equals("PROD_CLS")) {
			dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			dataSet.getColumn("PROD_NAME").setVisible(1);
			dataSet.getColumn("EDITION_DESC").setVisible(1);
			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			dataSet.getColumn("COLOR_CODE").setVisible(0);
			dataSet.getColumn("COLOR_NAME").setVisible(0);
			dataSet.getColumn("SPEC_NAME").setVisible(0);
			dataSet.getColumn("BRAND_NAME").setVisible(1);
			dataSet.getColumn("YEAR_VAL").setVisible(1);
			dataSet.getColumn("SEASON_DESC").setVisible(1);
		} else if (baseCode.startsWith("PROD_CAT")) {
			dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("PROD_NAME").setVisible(0);
			dataSet.getColumn("COLOR_CODE").setVisible(0);
			dataSet.getColumn("COLOR_NAME").setVisible(0);
			dataSet.getColumn("SPEC_NAME").setVisible(0);
			dataSet.getColumn("EDITION_DESC").setVisible(0);
			dataSet.getColumn("BRAND_NAME").setVisible(0);
			dataSet.getColumn("YEAR_VAL").setVisible(0);
			dataSet.getColumn("SEASON_DESC").setVisible(0);
		} else if (baseCode.equals("PROD_COLOR")) {
			dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			dataSet.getColumn("PROD_NAME").setVisible(1);
			dataSet.getColumn("COLOR_CODE").setVisible(1);
			dataSet.getColumn("COLOR_NAME").setVisible(1);
			dataSet.getColumn("EDITION_DESC").setVisible(0);
			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			dataSet.getColumn("SPEC_NAME").setVisible(0);
			dataSet.getColumn("BRAND_NAME").setVisible(1);
			dataSet.getColumn("YEAR_VAL").setVisible(1);
			dataSet.getColumn("SEASON_DESC").setVisible(1);
		} else if (baseCode.equals("PROD_SPEC")) {
			dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			dataSet.getColumn("PROD_NAME").setVisible(1);
			dataSet.getColumn("SPEC_NAME").setVisible(1);
			dataSet.getColumn("EDITION_DESC").setVisible(0);
			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			dataSet.getColumn("COLOR_CODE").setVisible(0);
			dataSet.getColumn("COLOR_NAME").setVisible(0);
			dataSet.getColumn("BRAND_NAME").setVisible(1);
			dataSet.getColumn("YEAR_VAL").setVisible(1);
			dataSet.getColumn("SEASON_DESC").setVisible(1);
		} else if (baseCode.equals("BRAND")) {
			dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
			dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("PROD_NAME").setVisible(0);
			dataSet.getColumn("COLOR_CODE").setVisible(0);
			dataSet.getColumn("COLOR_NAME").setVisible(0);
			dataSet.getColumn("SPEC_NAME").setVisible(0);
			dataSet.getColumn("EDITION_DESC").setVisible(0);
			dataSet.getColumn("BRAND_NAME").setVisible(1);
			dataSet.getColumn("YEAR_VAL").setVisible(0);
			dataSet.getColumn("SEASON_DESC").setVisible(0);
		} else {
			dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("PROD_NAME").setVisible(0);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
			dataSet.getColumn("COLOR_CODE").setVisible(0);
			dataSet.getColumn("COLOR_NAME").setVisible(0);
			dataSet.getColumn("SPEC_NAME").setVisible(0);
			dataSet.getColumn("EDITION_DESC").setVisible(0);
			dataSet.getColumn("BRAND_NAME").setVisible(0);
			dataSet.getColumn("YEAR_VAL").setVisible(0);
			dataSet.getColumn("SEASON_DESC").setVisible(0);
		}
		// visibility of the configured extra product class columns
		if (prodClsFilter != null && prodClsFilter.length() > 0) {
			// Each '+' item names a configured column; a table prefix such as PROD_CLS. is
			// stripped before the lookup, so PROD_CLS.X looks up column X.
			for (String columnName : prodClsFilter.split("\\+")) {
				boolean visible = true;
				// Every extra column shows under PRODUCT grouping; under PROD_CLS, PROD_SPEC or
				// PROD_COLOR it shows unless it starts with PRODUCT.; under any other grouping it
				// is hidden.
				if (baseCode.equals("PRODUCT") || ((baseCode.equals("PROD_CLS") || baseCode.equals("PROD_SPEC") || baseCode.equals("PROD_COLOR")) && !columnName.startsWith("PRODUCT."))) {
					visible = true;
				} else {
					visible = false;
				}
				int dotPos = columnName.indexOf(".");
				String stripedColumnName = dotPos == -1 ? columnName : columnName.substring(dotPos + 1);
				// PROD_CAT_ID@n, optionally followed by a {...} part, maps to alias PROD_CAT_ID_n:
				// PROD_CAT_ID@3{x} gives 3, so column PROD_CAT_ID_3 also shows under grouping
				// PROD_CAT@3. A non-numeric n makes Integer.parseInt throw out of this method.
				if (columnName.startsWith("PROD_CAT_ID@")) {
					int braceIndex = columnName.contains("{") && columnName.contains("}") ? columnName.indexOf("{") : columnName.length();
					int idx = Integer.parseInt(columnName.substring(columnName.indexOf("@") + 1, braceIndex));
					columnName = "PROD_CAT_ID_" + idx;
					visible = visible || baseCode.equals("PROD_CAT@" + idx);
					stripedColumnName = "PROD_CAT_ID_" + idx; // 用column alias
				}
				// Names missing from dataSet are skipped. If a pick-list column writes to exactly
				// this one destination, that display column is toggled instead of the id column,
				// the last such column found winning.
				Column column = dataSet.hasColumn(stripedColumnName);
				if (column != null) {
					for (int i = 0; i < dataSet.getColumnCount(); i++) {
						Column c = dataSet.getColumn(i);
						if (c.getPickList() != null && c.getPickList().getDestinationColumns().length == 1 && c.getPickList().getDestinationColumns()[0].equals(stripedColumnName)) {
							column = c;
						}
					}
					column.setVisible(visible ? 1 : 0);
				}
			}
		}
		// Sort items are rebuilt from dataSet's columns after their visibility has changed.
		sortItems.clear();
		SortItemsHelper.load(sortItems, dataSet, omitSortItems);
		sortListPanel.setItems(sortItems);
		// Spread mode is allowed only under PRODUCT grouping; elsewhere the box is disabled but
		// keeps its ticked state for a later return to PRODUCT.
		if (baseCode.equals("PRODUCT")) {
			spreadCheck.setEnabled(true);
		} else {
			spreadCheck.setEnabled(false);
		}
		// Reattaches the table, which was detached at the top, either to dataSet or to the spread
		// view.
		switchSpreadMode(spreadCheck.isEnabled() && spreadCheck.isSelected());
		listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
	}

	/**
	 * Puts the table on spreadDataSet or on dataSet directly, keeping the inherited tdDataSet
	 * field pointing at the spread view while it is in use and null otherwise.
	 */
	private void switchSpreadMode(boolean spreadOut) {
		if (spreadOut) {
			// The spread view is bound to dataSet before the table sees it, so its keys and values
			// resolve against the current columns.
			spreadDataSet.setDataSet(dataSet);
			tdDataSet = spreadDataSet;
			listTable.setDataSet(spreadDataSet);
		} else {
			tdDataSet = null;
			listTable.setDataSet(dataSet);
		}
		// Moving to the current row again keeps the row position in step with the newly attached
		// dataset before the status line is refreshed.
		listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
		showStatus();
	}

	/**
	 * Attaches a product picker to the PROD_CODE condition and then loads the sort items from
	 * dataSet.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems, new String[] { "PROD_CODE" }, new ConditionValuePickable() {
			public boolean pick(ConditionItem item, VariantHolder<Object> value) {
				Object o = null;
				RecordSet rs = null;
				if (item.name.equals("PROD_CODE")) {
					// With several products chosen the value becomes a String array of their
					// codes, with one it is a single code string; a cancelled dialog returns null
					// and leaves value unchanged.
					if ((rs=ProductSelectDialog.select(LocationStockHistoryFrame.this, null, true, false)) != null) {
						if (rs.recordCount() > 1) {
							o = new String[rs.recordCount()];
							for(int i = 0; i < rs.recordCount(); i++) {
								((String[])o)[i] = rs.getRecord(i).getField("PROD_CODE").getString();
							}
						} else {
							o = rs.getRecord(0).getField("PROD_CODE").getString();
						}
					}
				}
				// Returns true only when a product was picked, so the condition item is updated
				// only then.
				if (o != null) {
					value.value = o;
				}
				if (o != null)
					return true;
				else
					return false;
			}
		});
		// Same rebuild as in applyProductFilterColumns, using the columns visible at this point.
		sortItems.clear();
		SortItemsHelper.load(sortItems, dataSet, omitSortItems);
		sortListPanel.setItems(sortItems);
	}

}
