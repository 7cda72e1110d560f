/*
 * Client window that lists pending warehouse stock quantities returned by the remote StockPending
 * service and lets the user regroup them by warehouse and by product dimensions. The constructor
 * builds a fixed set of mostly hidden columns and the filter, toolbar and footer controls.
 * prepareData collects lookup record sets into an array. prepared reads that array by the same
 * positions to fill pick-list datasets and the two grouping combos, configures the spread view,
 * and then selects the default groupings. Combo changes run refreshGroupView, which toggles column
 * visibility and spread keys, while the unit-scope checkboxes feed both applyUnitFilter
 * (filter-panel variables) and listEntity (a bit mask sent with the query).
 */
package com.jalratro.crosslink.logistics.stock.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.stock.intf.Stock;
import com.jalratro.crosslink.logistics.stock.intf.StockPending;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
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
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.border.TitledBorder;

/**
 * Read-only list frame: checkPrivileges grants only view rights and initComponents hides the new,
 * delete, save and cancel buttons, so the user can only filter, group, spread and total the rows.
 */
public class WarehouseStockPendingFrame extends SingleDataSetFrame {
	/**
	 * Semicolon-separated key columns for the product-class part of the spread key spec
	 * ("PROD_CLS_CODE:*=..."). It is seeded in prepared and handed to
	 * DocProductClassColumnsExtender, which may add names to it. It is appended to and never
	 * reset.
	 */
	private final StringBuffer keyColumnNames = new StringBuffer();
	/**
	 * Every column of dataSet, in the order initComponents passes them to setColumns.
	 */
	private final ArrayList<Column> columnList = new ArrayList<Column>();
	private JCheckBox fiscalWarehouseCheck;
	private javax.swing.JPanel borderPanel;
	private javax.swing.JPanel unitScopePanel;
	private javax.swing.JCheckBox companyCheck;
	private javax.swing.JCheckBox lowerUnitCheck;
	private javax.swing.JCheckBox monitoredWarehouseCheck;
	private javax.swing.JLabel warehouseGroupLabel;
	private javax.swing.JComboBox warehouseGroupCombo;
	private javax.swing.JLabel productGroupLabel;
	private javax.swing.JComboBox productGroupCombo;
	private javax.swing.JCheckBox spreadOutCheck;
	/**
	 * Second view over dataSet that spreads QTY across SPEC_NUM values. It is attached to dataSet
	 * and the grid only while setSpreadMode(true) is in effect.
	 */
	private com.borland.dx.dataset.TdDataSet spreadDataSet;
	private JCheckBox summaryCheck;
	private javax.swing.JLabel totalLabel;
	private com.borland.dbswing.JdbTextField totalField;
	/**
	 * Raw STOCK_QUERY_PROPERTY_FIELDS parameter in the form "KEY=value;KEY=value". Only the
	 * PROD_CLS entry is read, in prepared.
	 */
	private String queryPropertyFields;
	/**
	 * Value of the PROD_CLS entry above. refreshGroupView splits it on '+' into extra
	 * product-class column names whose visibility follows the product grouping.
	 */
	private String prodClassExtension;
	/**
	 * The StorageDataSets below are lookup sources for the pick lists built in initComponents;
	 * prepared fills them from the record sets gathered in prepareData.
	 */
	private com.borland.dx.dataset.StorageDataSet brandDataSet;
	private com.borland.dx.dataset.StorageDataSet colorDataSet;
	private com.borland.dx.dataset.StorageDataSet specDataSet;
	private com.borland.dx.dataset.StorageDataSet docTypeDataSet;
	private com.borland.dx.dataset.StorageDataSet stkTypeDataSet;
	private com.borland.dx.dataset.StorageDataSet editionDataSet;
	private com.borland.dx.dataset.StorageDataSet prodCatDataSet;
	private com.borland.dx.dataset.StorageDataSet seasonDataSet;

	/**
	 * An exception from initComponents is only printed, and construction still goes on to pack(),
	 * so the frame gets built whatever the outcome.
	 */
	public WarehouseStockPendingFrame() {

		this.setBounds(0, 0, 800, 400);

		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.pack();
	}

	/**
	 * Builds the dataset columns from model names and lays out the filter, toolbar and footer
	 * controls. Most columns start hidden with setVisible(0); refreshGroupView later shows the
	 * ones the current grouping needs. Pick lists refer to lookup datasets that are still empty
	 * here and are loaded in prepared.
	 */
	private void initComponents() throws Exception {
		brandDataSet = new com.borland.dx.dataset.StorageDataSet();
		colorDataSet = new com.borland.dx.dataset.StorageDataSet();
		specDataSet = new com.borland.dx.dataset.StorageDataSet();
		docTypeDataSet = new com.borland.dx.dataset.StorageDataSet();
		stkTypeDataSet = new com.borland.dx.dataset.StorageDataSet();
		editionDataSet = new com.borland.dx.dataset.StorageDataSet();
		prodCatDataSet = new com.borland.dx.dataset.StorageDataSet();
		seasonDataSet = new com.borland.dx.dataset.StorageDataSet();

		com.borland.dx.dataset.Column columnFSCL_UNIT_CODE = new com.borland.dx.dataset.Column();
		columnFSCL_UNIT_CODE.setVisible(0);
		columnFSCL_UNIT_CODE.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
		com.borland.dx.dataset.Column columnFSCL_UNIT_NAME = new com.borland.dx.dataset.Column();
		columnFSCL_UNIT_NAME.setVisible(0);
		columnFSCL_UNIT_NAME.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
		com.borland.dx.dataset.Column columnUNIT_CODE = new com.borland.dx.dataset.Column();
		columnUNIT_CODE.setVisible(0);
		columnUNIT_CODE.setModel("SYS_UNIT.UNIT_CODE");
		com.borland.dx.dataset.Column columnUNIT_NAME = new com.borland.dx.dataset.Column();
		columnUNIT_NAME.setVisible(0);
		columnUNIT_NAME.setModel("SYS_UNIT.UNIT_NAME");
		com.borland.dx.dataset.Column columnVENDEE_CODE = new com.borland.dx.dataset.Column();
		columnVENDEE_CODE.setModel("VENDEE.VENDEE_CODE");
		columnVENDEE_CODE.setVisible(0);
		com.borland.dx.dataset.Column columnWAREH_ID = new com.borland.dx.dataset.Column();
		columnWAREH_ID.setVisible(0);
		columnWAREH_ID.setModel("WAREH_STK_PG.WAREH_ID");
		com.borland.dx.dataset.Column columnWAREH_NUM = new com.borland.dx.dataset.Column();
		columnWAREH_NUM.setVisible(0);
		columnWAREH_NUM.setModel("WAREH.WAREH_NUM");
		com.borland.dx.dataset.Column columnWAREH_NAME = new com.borland.dx.dataset.Column();
		columnWAREH_NAME.setVisible(0);
		columnWAREH_NAME.setModel("WAREH.WAREH_NAME");
		com.borland.dx.dataset.Column columnPROD_CLS_ID = new com.borland.dx.dataset.Column();
		columnPROD_CLS_ID.setVisible(0);
		columnPROD_CLS_ID.setModel("PROD_CLS.PROD_CLS_ID");
		com.borland.dx.dataset.Column columnPROD_CLS_CODE = new com.borland.dx.dataset.Column();
		columnPROD_CLS_CODE.setVisible(0);
		columnPROD_CLS_CODE.setModel("PROD_CLS.PROD_CLS_CODE");
		com.borland.dx.dataset.Column columnPROD_ID = new com.borland.dx.dataset.Column();
		columnPROD_ID.setVisible(0);
		columnPROD_ID.setModel("WAREH_STK_PG.PROD_ID");
		com.borland.dx.dataset.Column columnPROD_CODE = new com.borland.dx.dataset.Column();
		columnPROD_CODE.setVisible(0);
		columnPROD_CODE.setModel("PRODUCT.PROD_CODE");
		com.borland.dx.dataset.Column columnPROD_NAME = new com.borland.dx.dataset.Column();
		columnPROD_NAME.setVisible(0);
		columnPROD_NAME.setModel("PROD_CLS.PROD_NAME");
		com.borland.dx.dataset.Column columnBRAND_ID = new com.borland.dx.dataset.Column();
		columnBRAND_ID.setVisible(0);
		columnBRAND_ID.setModel("BRAND.BRAND_ID");
		com.borland.dx.dataset.Column columnBRAND_NAME = new com.borland.dx.dataset.Column();
		columnBRAND_NAME.setModel("BRAND.BRAND_NAME");
		// BRAND_NAME is resolved by matching this row's BRAND_ID against BRAND_ID in brandDataSet
		// and showing its BRAND_NAME. The other pick lists work the same way with their own key
		// and display columns.
		columnBRAND_NAME.setPickList(new com.borland.dx.dataset.PickListDescriptor(brandDataSet, new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" }, new String[] { "BRAND_ID" }, "BRAND_NAME", true));
		com.borland.dx.dataset.Column columnPROD_CAT_ID = new com.borland.dx.dataset.Column();
		columnPROD_CAT_ID.setVisible(0);
		columnPROD_CAT_ID.setModel("PROD_CAT.PROD_CAT_ID");
		com.borland.dx.dataset.Column columnPROD_CAT_NAME = new com.borland.dx.dataset.Column();
		columnPROD_CAT_NAME.setVisible(0);
		columnPROD_CAT_NAME.setModel("PROD_CAT.PROD_CAT_NAME");
		columnPROD_CAT_NAME.setPickList(new com.borland.dx.dataset.PickListDescriptor(prodCatDataSet, new String[] { "PROD_CAT_ID" }, new String[] { "PROD_CAT_NAME" }, new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
		com.borland.dx.dataset.Column columnYEAR_VAL = new com.borland.dx.dataset.Column();
		columnYEAR_VAL.setModel("PROD_CLS.YEAR_VAL");
		com.borland.dx.dataset.Column columnSEASON = new com.borland.dx.dataset.Column();
		columnSEASON.setModel("PROD_CLS.SEASON");
		columnSEASON.setVisible(0);
		// SEASON_DESC has no stored value of its own: its pick list maps the row's SEASON onto
		// CODE in seasonDataSet and shows DESCRIPTION.
		com.borland.dx.dataset.Column columnSEASON_DESC = new com.borland.dx.dataset.Column();
		columnSEASON_DESC.setCalcType(3);
		columnSEASON_DESC.setPickList(new com.borland.dx.dataset.PickListDescriptor(seasonDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SEASON" }, "DESCRIPTION", true));
		columnSEASON_DESC.setModel("SYS_CODE_DESC.SEASON_DESC");
		com.borland.dx.dataset.Column columnCOLOR_ID = new com.borland.dx.dataset.Column();
		columnCOLOR_ID.setVisible(0);
		columnCOLOR_ID.setModel("COLOR.COLOR_ID");
		com.borland.dx.dataset.Column columnCOLOR_CODE = new com.borland.dx.dataset.Column();
		// COLOR_CODE and COLOR_NAME both look up by COLOR_ID in the same colorDataSet, so one
		// loaded color table serves both display columns.
		columnCOLOR_CODE.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		columnCOLOR_CODE.setVisible(0);
		columnCOLOR_CODE.setModel("COLOR.COLOR_CODE");
		com.borland.dx.dataset.Column columnCOLOR_NAME = new com.borland.dx.dataset.Column();
		columnCOLOR_NAME.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		columnCOLOR_NAME.setVisible(0);
		columnCOLOR_NAME.setModel("COLOR.COLOR_NAME");
		com.borland.dx.dataset.Column columnSPEC_GRP_ID = new com.borland.dx.dataset.Column();
		columnSPEC_GRP_ID.setModel("PROD_CLS.SPEC_GRP_ID");
		columnSPEC_GRP_ID.setVisible(0);
		com.borland.dx.dataset.Column columnSPEC_ID = new com.borland.dx.dataset.Column();
		columnSPEC_ID.setVisible(0);
		columnSPEC_ID.setModel("SPEC.SPEC_ID");
		com.borland.dx.dataset.Column columnSPEC_CODE = new com.borland.dx.dataset.Column();
		columnSPEC_CODE.setModel("SPEC.SPEC_CODE");
		columnSPEC_CODE.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		columnSPEC_CODE.setVisible(0);
		com.borland.dx.dataset.Column columnSPEC_NUM = new com.borland.dx.dataset.Column();
		columnSPEC_NUM.setModel("SPEC.SPEC_NUM");
		columnSPEC_NUM.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		columnSPEC_NUM.setVisible(0);
		com.borland.dx.dataset.Column columnSPEC_NAME = new com.borland.dx.dataset.Column();
		columnSPEC_NAME.setVisible(0);
		columnSPEC_NAME.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		columnSPEC_NAME.setModel("SPEC.SPEC_NAME");
		com.borland.dx.dataset.Column columnEDITION = new com.borland.dx.dataset.Column();
		columnEDITION.setModel("PRODUCT.EDITION");
		columnEDITION.setVisible(0);
		com.borland.dx.dataset.Column columnEDITION_DESC = new com.borland.dx.dataset.Column();
		columnEDITION_DESC.setModel("SYS_CODE_DESC.EDITION_DESC");
		columnEDITION_DESC.setPickList(new com.borland.dx.dataset.PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
		columnEDITION_DESC.setVisible(0);
		com.borland.dx.dataset.Column columnSTK_TYPE = new com.borland.dx.dataset.Column();
		columnSTK_TYPE.setModel("WAREH_STK_PG.STK_TYPE");
		columnSTK_TYPE.setVisible(0);
		// STK_TYPE_DESC is filled from stkTypeDataSet by STK_TYPE. The filter panel's copy of this
		// pick list is trimmed by the adjuster installed in prepared.
		com.borland.dx.dataset.Column columnSTK_TYPE_DESC = new com.borland.dx.dataset.Column();
		columnSTK_TYPE_DESC.setPickList(new com.borland.dx.dataset.PickListDescriptor(stkTypeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "STK_TYPE" }, "DESCRIPTION", true));
		columnSTK_TYPE_DESC.setCalcType(3);
		columnSTK_TYPE_DESC.setModel("SYS_CODE_DESC.STK_TYPE_DESC");
		com.borland.dx.dataset.Column columnDOC_TYPE = new com.borland.dx.dataset.Column();
		columnDOC_TYPE.setModel("WAREH_STK_PG.DOC_TYPE");
		columnDOC_TYPE.setVisible(0);
		com.borland.dx.dataset.Column columnDOC_UNIT_ID = new com.borland.dx.dataset.Column();
		columnDOC_UNIT_ID.setModel("WAREH_STK_PG.DOC_UNIT_ID");
		columnDOC_UNIT_ID.setVisible(0);
		com.borland.dx.dataset.Column columnDOC_NUM = new com.borland.dx.dataset.Column();
		columnDOC_NUM.setModel("WAREH_STK_PG.DOC_NUM");
		columnDOC_NUM.setVisible(0);
		// QTY is the only visible column at first. Everything else waits for refreshGroupView.
		com.borland.dx.dataset.Column columnQTY = new com.borland.dx.dataset.Column();
		columnQTY.setModel("WAREH_STK_PG.QTY");
		// TTL_QTY is bound to the same QTY model but renamed. It carries a sum aggregate over QTY
		// with no grouping column, so it holds the total for the whole dataset. It stays hidden in
		// the grid and is shown only through totalField in the footer.
		com.borland.dx.dataset.Column columnTTL_QTY = new com.borland.dx.dataset.Column();
		columnTTL_QTY.setModel("WAREH_STK_PG.QTY");
		columnTTL_QTY.setVisible(0);
		columnTTL_QTY.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "QTY", new com.borland.dx.dataset.SumAggOperator()));
		columnTTL_QTY.setCalcType(2);
		columnTTL_QTY.setColumnName("TTL_QTY");

		columnList.addAll(Arrays.asList(new Column[] { columnFSCL_UNIT_CODE, columnFSCL_UNIT_NAME, columnUNIT_CODE, columnUNIT_NAME, columnVENDEE_CODE, columnWAREH_ID, columnWAREH_NUM, columnWAREH_NAME, columnPROD_CLS_ID, columnPROD_CLS_CODE, columnPROD_ID, columnPROD_CODE, columnPROD_NAME, columnBRAND_ID, columnBRAND_NAME, columnPROD_CAT_ID, columnPROD_CAT_NAME, columnYEAR_VAL, columnSEASON, columnSEASON_DESC, columnCOLOR_ID, columnCOLOR_CODE, columnCOLOR_NAME, columnSPEC_GRP_ID, columnSPEC_ID, columnSPEC_CODE, columnSPEC_NUM, columnSPEC_NAME, columnEDITION, columnEDITION_DESC, columnSTK_TYPE,
				columnSTK_TYPE_DESC, columnDOC_TYPE, columnDOC_UNIT_ID, columnDOC_NUM, columnQTY, columnTTL_QTY }));

		// Columns must be set before open(). Code elsewhere reaches them by name ("WAREH_NUM",
		// "TTL_QTY", ...), so renaming a model or column here breaks those lookups.
		this.dataSet.setColumns(columnList.toArray(new Column[] {}));

		this.dataSet.open();

		// Sizes the list area in row-height units, 40 wide by 17 tall, so it scales with the
		// table's font.
		this.listTablePane.setPreferredSize(new java.awt.Dimension(this.listTable.getRowHeight() * 40, this.listTable.getRowHeight() * 17));

		this.setTitle(DataModel.getDefault().getCaption("WAREH_STK_PG"));

		// Filter-mode grid: columns 0 and 3 are 5-pixel margins, and rows 1, 3 and 5 are 5-pixel
		// spacers between the warehouse combo, the product combo and the unit-scope row.
		java.awt.GridBagLayout filterModePanelLayout = new java.awt.GridBagLayout();
		filterModePanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		filterModePanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		this.filterModePanel.setLayout(filterModePanelLayout);
		this.warehouseGroupLabel = new javax.swing.JLabel();
		this.filterModePanel.add(warehouseGroupLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.warehouseGroupLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("GROUP_BY"), DataModel.getDefault().getCaption("WAREH")));
		this.warehouseGroupCombo = new javax.swing.JComboBox();
		// The prototype of eight 'A' characters fixes the preferred width, so long code
		// descriptions do not stretch the combo.
		this.warehouseGroupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		this.warehouseGroupCombo.addItemListener(new WarehouseGroupComboItemListener());
		this.filterModePanel.add(warehouseGroupCombo, new java.awt.GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.productGroupLabel = new javax.swing.JLabel();
		this.filterModePanel.add(productGroupLabel, new java.awt.GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.productGroupLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("GROUP_BY"),
				DataModel.getDefault().getCaption("PRODUCT")));
		this.productGroupCombo = new javax.swing.JComboBox();
		this.productGroupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		this.productGroupCombo.addItemListener(new ProductFilterComboItemListener());
		this.filterModePanel.add(productGroupCombo, new java.awt.GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));

		this.unitScopePanel = new javax.swing.JPanel();
		java.awt.GridBagLayout unitScopePanelLayout = new java.awt.GridBagLayout();
		this.unitScopePanel.setLayout(unitScopePanelLayout);
		this.filterModePanel.add(unitScopePanel, new java.awt.GridBagConstraints(1, 4, 2, 1, -1.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.companyCheck = new javax.swing.JCheckBox();
		// Company starts checked, so the first applyUnitFilter call yields unit type "WH" and
		// listEntity starts with scope bit 1.
		this.companyCheck.setSelected(true);
		this.unitScopePanel.add(companyCheck, new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.companyCheck.setText(DataModel.getDefault().getCaption("COMPANY"));
		this.lowerUnitCheck = new javax.swing.JCheckBox();
		// Only lower unit, monitored warehouse and fiscal warehouse have listeners. Each
		// recomputes the filter-panel variables through applyUnitFilter.
		this.lowerUnitCheck.addActionListener(new LowerUnitCheckActionListener());
		this.unitScopePanel.add(lowerUnitCheck, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.lowerUnitCheck.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));
		this.monitoredWarehouseCheck = new javax.swing.JCheckBox();
		this.monitoredWarehouseCheck.addActionListener(new WarehouseMoniteredCheckActionListener());
		this.unitScopePanel.add(monitoredWarehouseCheck, new java.awt.GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.monitoredWarehouseCheck.setText(DataModel.getDefault().getCaption("MTRD_WAREH"));

		fiscalWarehouseCheck = new JCheckBox();
		fiscalWarehouseCheck.addActionListener(new FiscalWarehouseCheckActionListener());
		fiscalWarehouseCheck.setText(DataModel.getDefault().getCaption("FISCAL_WAREHOUSE"));
		unitScopePanel.add(fiscalWarehouseCheck, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.borderPanel = new javax.swing.JPanel();
		this.filterModePanel.add(borderPanel, new java.awt.GridBagConstraints(1, 5, 1, 1, 0.0, 1.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.borderPanel.setLayout(new java.awt.BorderLayout());

		// The frame is read-only, so the editing buttons from the base frame are hidden.
		this.newButton.setVisible(false);
		this.deleteButton.setVisible(false);
		this.saveButton.setVisible(false);
		this.cancelButton.setVisible(false);

		// Also hides the toolbar component placed right after the refresh button, which belonged
		// to the hidden editing group.
		this.mainToolBar.getComponent(this.mainToolBar.getComponentIndex(this.refreshButton) + 1).setVisible(false);

		// spreadDataSet is created empty here. Its key, value and expanded-key settings come
		// later, in prepared and refreshGroupView.
		spreadDataSet = new TdDataSet();
		spreadOutCheck = new JCheckBox();
		spreadOutCheck.addActionListener(new DetailSpreadedCheckActionListener());
		spreadOutCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		spreadOutCheck.setSelected(false);
		this.mainToolBar.add(spreadOutCheck);
		summaryCheck = new JCheckBox();
		summaryCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("SUMMARY")));
		summaryCheck.setSelected(false);
		summaryCheck.addActionListener(new SummaryCheckActionListener());
		this.mainToolBar.add(summaryCheck);

		// The summary footer starts hidden, and summaryCheck toggles it.
		this.listFooterPanel.setVisible(false);
		java.awt.GridBagLayout listFooterPanelLayout = new java.awt.GridBagLayout();
		listFooterPanelLayout.rowHeights = new int[] { 0, 5 };
		// Column widths 5, 0, 0, 500: a left margin, the label, the total field, and a wide
		// trailing filler that keeps the field from spanning the panel.
		listFooterPanelLayout.columnWidths = new int[] { 5, 0, 0, 500 };
		this.listFooterPanel.setLayout(listFooterPanelLayout);
		this.listFooterPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("SUMMARY")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		this.totalLabel = new javax.swing.JLabel();
		this.totalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("WAREH_STK_PG.QTY")));
		this.listFooterPanel.add(totalLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
		this.totalField = new com.borland.dbswing.JdbTextField();
		this.totalField.setEditable(false);
		this.totalField.setColumns(12);
		// totalField reads TTL_QTY from dataSet itself, not from spreadDataSet, so the total comes
		// from the underlying rows in both spread and non-spread mode.
		this.totalField.setDataSet(dataSet);
		this.totalField.setColumnName("TTL_QTY");
		this.listFooterPanel.add(totalField, new java.awt.GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));

	}

	@Override
	protected void checkPrivileges() throws Exception {
		// v receives any extra result from the validation call. Only the boolean return is used
		// here.
		VariantHolder v = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "WAREHOUSE_STOCK_PENDING_VIEW", Global.UNKNOWN_ID, v);
		// Insert, modify and delete are forced off whatever the user's rights, which matches the
		// hidden editing buttons.
		canInsert = false;
		canModify = false;
		canDelete = false;
	}

	/**
	 * Runs the lookup fetches and returns them as one array. entityClass is set to Stock.class for
	 * the base frame.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Object prepareData() throws Exception {
		entityClass = Stock.class;

		// Index contract with prepared: 0 color, 1 spec, 2 warehouse group codes, 3 product group
		// codes, 4 season, 5 document type, 6 stock type, 7 spec values, 8 spec captions, 9
		// default spec number, 10 edition, 11 brand, 12 product category. Changing a position here
		// requires the same change in prepared.
		Object[] r = new Object[13];
		r[0] = ColorHelper.getRecordSet();
		r[1] = SpecHelper.getRecordSet();
		r[2] = SysCodeHelper.getRecordSet("WAREH_GRP_BY");
		r[3] = SysCodeHelper.getRecordSet("PROD_GRP_BY");
		r[4] = SysCodeHelper.getRecordSet("SEASON");
		r[5] = SysCodeHelper.getRecordSet("DOC_TYPE");
		r[6] = SysCodeHelper.getRecordSet("STK_TYPE");
		r[7] = SpecHelper.getSpecValues();
		r[8] = SpecHelper.getSpecCaptions();
		r[9] = SpecHelper.getDefaultSpecNumber();
		r[10] = SysCodeHelper.getRecordSet("EDITION");
		r[11] = BrandHelper.getRecordSet();
		r[12] = ProductCategoryHelper.getRecordSet();

		queryPropertyFields = SysParameterHelper.getValue("STOCK_QUERY_PROPERTY_FIELDS");

		return r;
	}

	/**
	 * Applies the fetched lookups to the UI in order: pick-list datasets, grouping combos, the
	 * optional product-class extension, grid header and spread settings, the filter adjuster and
	 * variables, and finally the default grouping selections.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void prepared(Object o) throws Exception {
		// Both indexes stay 0, the blank entry, when the code list lacks "WAREHOUSE" or "PRODUCT",
		// and refreshGroupView then takes its hide-everything branch.
		int warehouseIndex = 0;
		int productIndex = 0;

		Object[] r = (Object[]) o;

		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) r[0]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) r[1]);

		DataSetHelper.loadFromRecordSet(seasonDataSet, (RecordSet) r[4]);
		DataSetHelper.loadFromRecordSet(docTypeDataSet, (RecordSet) r[5]);
		DataSetHelper.loadFromRecordSet(stkTypeDataSet, (RecordSet) r[6]);
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) r[10]);
		DataSetHelper.loadFromRecordSet(prodCatDataSet, (RecordSet) r[12]);

		// The blank first entry shifts every code one place down, so combo position equals record
		// index + 1. For example, a "WAREHOUSE" code at record 2 is selected at combo index 3.
		Vector warehouseItems = new Vector();
		warehouseItems.add(new CodeValue("", ""));
		for (int i = 0; i < ((RecordSet) r[2]).recordCount(); i++) {
			if (((RecordSet) r[2]).getRecord(i).getField("CODE").getString().equals("WAREHOUSE")) {
				warehouseIndex = i + 1;
			}
			warehouseItems.add(new CodeValue(((RecordSet) r[2]).getRecord(i).getField("CODE").getString(), ((RecordSet) r[2]).getRecord(i).getField("DESCRIPTION").getString()));
		}
		this.warehouseGroupCombo.setModel(new DefaultComboBoxModel(warehouseItems));

		Vector productItems = new Vector();
		productItems.add(new CodeValue("", ""));
		for (int i = 0; i < ((RecordSet) r[3]).recordCount(); i++) {
			if (((RecordSet) r[3]).getRecord(i).getField("CODE").getString().equals("PRODUCT")) {
				productIndex = i + 1;
			}
			productItems.add(new CodeValue(((RecordSet) r[3]).getRecord(i).getField("CODE").getString(), ((RecordSet) r[3]).getRecord(i).getField("DESCRIPTION").getString()));
		}
		this.productGroupCombo.setModel(new DefaultComboBoxModel(productItems));

		DataSetHelper.loadFromRecordSet(brandDataSet, (RecordSet) r[11]);

		// Example: "PROD_CLS=BRAND+PRODUCT.EDITION;OTHER=x" gives prodClassExtension
		// "BRAND+PRODUCT.EDITION". The key match ignores case, pairs with no '=' are skipped, and
		// the last PROD_CLS pair wins.
		if (queryPropertyFields != null && queryPropertyFields.length() > 0) {
			String[] pairs = queryPropertyFields.split(";");
			for (String pair : pairs) {
				String[] v = pair.split("=");
				if (v.length >= 2 && v[0].equalsIgnoreCase("PROD_CLS")) {
					prodClassExtension = v[1];
				}
			}
		}

		// Base product-class key columns for the spread view. The extender below may append
		// further names and add matching columns to dataSet, using "PROD_CAT_NAME" as its
		// reference column.
		keyColumnNames.append("PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;YEAR_VAL;SEASON;SEASON_DESC");

		if (prodClassExtension != null && prodClassExtension.length() > 0) {
			DocProductClassColumnsExtender.extend(prodClassExtension, dataSet, keyColumnNames, "PROD_CAT_NAME");
		}

		// Grid headers are grouped by each row's SPEC_GRP_ID, using the header mode, fixed line
		// count and group map supplied by SpecHelper.
		listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// The spread view sums QTY into one column per SPEC_NUM value. The values, captions and
		// default come from positions 7, 8 and 9 of the prepared array.
		this.spreadDataSet.setValueColumns(new String[] { "QTY=#S" });
		this.spreadDataSet.setEnabledValueColumns(new String[] { "QTY" });
		this.spreadDataSet.setExpandedKeyValues((ArrayList) r[7]);
		this.spreadDataSet.setExpandedKeyCaptions((HashMap) r[8]);
		this.spreadDataSet.setExpandedKeyName("SPEC_NUM");
		this.spreadDataSet.setDefaultExpandedKeyValue((Variant) r[9]);

		// The adjuster receives the filter panel's dataset and edits the pick list behind its
		// STK_TYPE$DESC column, if that column exists.
		this.dataSetFilterPanel.adjuster = new DataSetFilterPanel.Adjuster() {

			@Override
			public void adjust(DataSet dataSet) {
				Column stkTypeDescColumn = dataSet.hasColumn("STK_TYPE$DESC");
				if (stkTypeDescColumn != null) {
					DataSet pickListDataSet = stkTypeDescColumn.getPickList().getPickListDataSet();
					// Walks backwards so that deleting a row does not shift the rows still to be
					// visited.
					for (int i = pickListDataSet.rowCount() - 1; i >= 0; i--) {
						pickListDataSet.goToRow(i);
						// the "OH" stock type is not offered in the filter
						if (pickListDataSet.getString("CODE").equals("OH")) {
							pickListDataSet.deleteRow();
						}

					}
				}
			}

		};
		// Runs after the adjuster is assigned, so the adjustment applies to the filter built now.
		this.dataSetFilterPanel.adjustFilter();
		// Both vendee and warehouse pickers in the filter are limited by the same view privilege
		// that checkPrivileges tests.
		this.dataSetFilterPanel.getVariables().put("PRIV_VENDEE", "WAREHOUSE_STOCK_PENDING_VIEW");
		this.dataSetFilterPanel.getVariables().put("PRIV_WAREH", "WAREHOUSE_STOCK_PENDING_VIEW");
		// Sets the unit-type filter variables from the initial checkbox states, so company alone
		// gives "WH".
		applyUnitFilter();

		// Selecting the defaults changes the combo selection, and the item listeners then run
		// refreshGroupView for the chosen groupings.
		this.warehouseGroupCombo.setSelectedIndex(warehouseIndex);
		this.productGroupCombo.setSelectedIndex(productIndex);

	}

	/**
	 * Sends the unit-scope mask, the two grouping codes and the framework's condition to
	 * StockPending.list and returns the record set it leaves in outParams.
	 */
	@Override
	protected Object listEntity(Object companionCondition) throws Exception {
		// With no scope box checked, company is re-checked, so the mask sent is never 0.
		if (companyCheck.isSelected() == false && lowerUnitCheck.isSelected() == false && monitoredWarehouseCheck.isSelected() == false && fiscalWarehouseCheck.isSelected() == false) {
			companyCheck.setSelected(true);
		}

		// unit scope bit flags: company 1, lower unit 2, monitored warehouse 4, fiscal warehouse 8
		int unitScope = 0;
		// Example: company and fiscal warehouse checked give unitScope = 1 | 8 = 9.
		if (companyCheck.isSelected()) {
			unitScope |= 1;
		}
		if (lowerUnitCheck.isSelected()) {
			unitScope |= 2;
		}
		if (monitoredWarehouseCheck.isSelected()) {
			unitScope |= 4;
		}
		if (fiscalWarehouseCheck.isSelected()) {
			unitScope |= 8;
		}

		String fiscalUnitNum = "";
		String fiscalInvoiceNum = "";
		// The blank combo entry sends an empty string, which the server receives as "no grouping"
		// for that dimension.
		String warehouseGroupBy = ((CodeValue) warehouseGroupCombo.getSelectedItem()).code.toString();
		String productGroupBy = ((CodeValue) productGroupCombo.getSelectedItem()).code.toString();

		HashMap groups = new HashMap();
		groups.put("WAREHOUSE", warehouseGroupBy);
		groups.put("PRODUCT", productGroupBy);

		VariantHolder outParams = new VariantHolder();
		// outParams starts out holding an empty TransientRecordSet. Whatever the call leaves there
		// is returned to the framework.
		outParams.value = new TransientRecordSet();
		VariantHolder errorMessage = new VariantHolder();

		// A false return turns the server's error text into a RemoteException. On a true return
		// errorMessage is not read.
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(StockPending.class).list(unitScope, groups, companionCondition, outParams, errorMessage)) {
			throw new RemoteException((String) errorMessage.value);
		}

		return outParams.value;
	}

	/**
	 * Joins the selected unit types in the fixed order WH, MW, SW, separated by ';'. Example:
	 * company plus fiscal warehouse gives "WH;SW", and no box at all falls back to "WH". Lower
	 * unit does not add a type; it switches the filter schema instead.
	 */
	private void applyUnitFilter() {
		String unitType = "";

		if (companyCheck.isSelected()) {
			if (unitType.length() > 0) {
				unitType += ';';
			}
			unitType += "WH";
		}

		if (monitoredWarehouseCheck.isSelected()) {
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

		if (unitType.length() == 0) {
			unitType = "WH";
		}

		// In LOWER mode the filter lists vendee units ("VE") alongside the chosen types but allows
		// selecting only those types. With company plus fiscal warehouse, visible is "VE;WH;SW"
		// and selectable is "WH;SW".
		if (lowerUnitCheck.isSelected()) {
			dataSetFilterPanel.setSchema("LOWER");
			// Each branch nulls the variables the other branch sets, so no value is carried over
			// when the user toggles lower unit.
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
	 * Detaches the grid and spread view, discards the listed rows, and reapplies column
	 * visibility, sort items and spread keys for the current combo codes. The user must list again
	 * to see rows for the new grouping.
	 */
	private void refreshGroupView() {
		listTable.setDataSet(null);
		spreadDataSet.setDataSet(null);

		dataSet.empty();
		setModified(false);

		String warehouseGroupBy = ((CodeValue) warehouseGroupCombo.getSelectedItem()).code.toString();
		String productGroupBy = ((CodeValue) productGroupCombo.getSelectedItem()).code.toString();

		// Exactly one warehouse-side pair is shown: warehouse number/name, owner unit code/name,
		// or fiscal unit code/name. Any other code, including blank, hides all six columns.
		if (warehouseGroupBy.equals("WAREHOUSE")) {
			dataSet.getColumn("WAREH_NUM").setVisible(1);
			dataSet.getColumn("WAREH_NAME").setVisible(1);
			dataSet.getColumn("UNIT_CODE").setVisible(0);
			dataSet.getColumn("UNIT_NAME").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
		} else if (warehouseGroupBy.equals("WAREH_OWNER")) {
			dataSet.getColumn("UNIT_CODE").setVisible(1);
			dataSet.getColumn("UNIT_NAME").setVisible(1);
			dataSet.getColumn("WAREH_NUM").setVisible(0);
			dataSet.getColumn("WAREH_NAME").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
		} else if (warehouseGroupBy.equals("FISCAL_UNIT")) {
			dataSet.getColumn("FSCL_UNIT_CODE").setVisible(1);
			dataSet.getColumn("FSCL_UNIT_NAME").setVisible(1);
			dataSet.getColumn("UNIT_CODE").setVisible(0);
			dataSet.getColumn("UNIT_NAME").setVisible(0);
			dataSet.getColumn("WAREH_NUM").setVisible(0);
			dataSet.getColumn("WAREH_NAME").setVisible(0);
		} else {
			dataSet.getColumn("UNIT_CODE").setVisible(0);
			dataSet.getColumn("UNIT_NAME").setVisible(0);
			dataSet.getColumn("WAREH_NUM").setVisible(0);
			dataSet.getColumn("WAREH_NAME").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
		}

		// The product code picks which of the eleven product columns are shown, from full product
		// detail down to brand only. Unknown or blank codes hide all eleven.
		if (productGroupBy.equals("PRODUCT")) {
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
		} else if (productGroupBy.equals("PROD_CLS")) {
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
		} else if (productGroupBy.startsWith("PROD_CAT")) {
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
		} else if (productGroupBy.equals("PROD_COLOR")) {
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
		} else if (productGroupBy.equals("PROD_SPEC")) {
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
		} else if (productGroupBy.equals("BRAND")) {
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

		// Extension columns are shown under PRODUCT grouping always, and under PROD_CLS, PROD_SPEC
		// or PROD_COLOR only when the name does not start with "PRODUCT.".
		if (prodClassExtension != null && prodClassExtension.length() > 0) {

			for (String colName : prodClassExtension.split("\\+")) {
				boolean visible = (productGroupBy.equals("PRODUCT") || ((productGroupBy.equals("PROD_CLS") || productGroupBy.equals("PROD_SPEC") || productGroupBy.equals("PROD_COLOR")) && !colName
						.startsWith("PRODUCT.")));

				// Drops a table prefix for the column lookup, so "PROD_CLS.SERIES" is looked up as
				// "SERIES" while colName keeps the prefix.
				int dotPos = colName.indexOf(".");
				String visibleColumnName = (dotPos < 0) ? colName : colName.substring(dotPos + 1);
				// Example: "PROD_CAT_ID@12{x}" cuts at '{' and gives id 12, column PROD_CAT_ID_12,
				// which is also shown under grouping "PROD_CAT@12". A non-numeric id makes
				// Integer.parseInt throw NumberFormatException.
				if (colName.startsWith("PROD_CAT_ID@")) {
					int endPos = colName.contains("{") && colName.contains("}") ? colName.indexOf("{") : colName.length();
					int prodCatId = Integer.parseInt(colName.substring(colName.indexOf("@") + 1, endPos));
					colName = "PROD_CAT_ID_" + prodCatId;
					visible = visible || productGroupBy.equals("PROD_CAT@" + prodCatId);
					visibleColumnName = "PROD_CAT_ID_" + prodCatId;
				}

				// 显示
				Column column = dataSet.hasColumn(visibleColumnName);
				// When the column exists, any column whose pick list writes the single destination
				// colName takes its place, the last such match winning, so the displayed lookup
				// column is toggled instead of the id column.
				if (column != null) {
					for (int i = 0; i < dataSet.getColumnCount(); i++) {
						Column c = dataSet.getColumn(i);
						if (c.getPickList() != null && c.getPickList().getDestinationColumns().length == 1 && c.getPickList().getDestinationColumns()[0].equals(colName)) {
							column = c;
						}
					}

					column.setVisible(visible ? 1 : 0);
				}

			}
		}

		// Sort choices are rebuilt from dataSet after the visibility changes, minus omitSortItems.
		sortItems.clear();
		SortItemsHelper.load(sortItems, dataSet, omitSortItems);

		sortListPanel.setItems(sortItems);

		// Spreading is offered only under PRODUCT grouping. The key spec adds warehouse keys for
		// WAREHOUSE, owner-unit keys for WAREH_OWNER, and none for other warehouse groupings.
		// Otherwise the spread checkbox is disabled and the plain dataset is shown, whatever the
		// checkbox says.
		if (productGroupBy.equals("PRODUCT")) {
			if (warehouseGroupBy.equals("WAREHOUSE")) {
				this.spreadDataSet.setKeyColumns(new String[] { "WAREH_NUM=UNIT_CODE;UNIT_NAME;WAREH_ID;WAREH_NAME", "PROD_CLS_CODE:*=" + keyColumnNames.toString(),
						"COLOR_CODE=COLOR_ID;COLOR_NAME", "EDITION=EDITION_DESC", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "STK_TYPE=STK_TYPE_DESC" });
			} else if (warehouseGroupBy.equals("WAREH_OWNER")) {
				this.spreadDataSet.setKeyColumns(new String[] { "UNIT_CODE=UNIT_NAME", "PROD_CLS_CODE:*=" + keyColumnNames.toString(), "COLOR_CODE=COLOR_ID;COLOR_NAME", "EDITION=EDITION_DESC",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "STK_TYPE=STK_TYPE_DESC" });
			} else {
				this.spreadDataSet.setKeyColumns(new String[] { "PROD_CLS_CODE:*=" + keyColumnNames.toString(), "COLOR_CODE=COLOR_ID;COLOR_NAME", "EDITION=EDITION_DESC",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "STK_TYPE=STK_TYPE_DESC" });
			}
			this.spreadOutCheck.setEnabled(true);
		} else {
			this.spreadOutCheck.setEnabled(false);
		}
		setSpreadMode(spreadOutCheck.isEnabled() && spreadOutCheck.isSelected());
		listTable.getDataSet().goToRow(listTable.getDataSet().getRow());

	}

	/**
	 * Spread mode attaches spreadDataSet to dataSet and publishes it to the base frame through
	 * tdDataSet; plain mode clears tdDataSet. In both modes the grid is rebound, the current row
	 * is re-selected on whichever dataset it now shows, and the status is refreshed.
	 */
	private void setSpreadMode(boolean spreaded) {
		if (spreaded) {
			spreadDataSet.setDataSet(dataSet);
			super.tdDataSet = spreadDataSet;
			this.listTable.setDataSet(spreadDataSet);
		} else {
			super.tdDataSet = null;
			this.listTable.setDataSet(dataSet);
		}
		listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
		showStatus();
	}

	/**
	 * Binds pickers to the WAREH_NUM and PROD_CODE conditions. A pick returns true only when a
	 * dialog returns a record set: several rows give a String[] of codes, one row gives a single
	 * String. It then loads the sort items as refreshGroupView does.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems, new String[] { "WAREH_NUM", "PROD_CODE" }, new ConditionValuePickable() {

			@Override
			public boolean pick(ConditionItem item, VariantHolder<Object> selectedValue) {
				boolean valueLoaded = false;

				RecordSet recordSet;
				Object value = null;

				if (item.name.equals("WAREH_NUM")) {
					// Warehouse choices are owner units of type "WH" under the session's OWNER_ID,
					// limited by the view privilege.
					if ((recordSet = SysOwnerUnitSelectDialog.select(WarehouseStockPendingFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null, true, true,
							"WAREHOUSE_STOCK_PENDING_VIEW")) != null) {
						if (recordSet.recordCount() > 1) {
							value = new String[recordSet.recordCount()];
							for (int i = 0; i < recordSet.recordCount(); i++) {
								((String[]) value)[i] = recordSet.getRecord(i).getField("UNIT_NUM").getString();
							}
						} else {
							value = (recordSet.getRecord(0).getField("UNIT_NUM").getString());
						}
					}
				} else {
					if (item.name.equals("PROD_CODE")) {
						if ((recordSet = ProductSelectDialog.select(WarehouseStockPendingFrame.this, null, true, false)) != null) {
							if (recordSet.recordCount() > 1) {
								value = new String[recordSet.recordCount()];
								for (int i = 0; i < recordSet.recordCount(); i++) {
									((String[]) value)[i] = recordSet.getRecord(i).getField("PROD_CODE").getString();
								}
							} else {
								value = (recordSet.getRecord(0).getField("PROD_CODE").getString());
							}
						}
					}
				}
				// When nothing is picked, selectedValue keeps its earlier content and false is
				// returned.
				if (value != null) {
					selectedValue.value = value;
				}
				valueLoaded = value != null;
				return valueLoaded;
			}

		});

		sortItems.clear();
		SortItemsHelper.load(sortItems, dataSet, omitSortItems);

		sortListPanel.setItems(sortItems);
	}

	/**
	 * JComboBox reports both the deselected and the newly selected item, so one change runs
	 * refreshGroupView twice. The second run reaches the same column state.
	 */
	private class WarehouseGroupComboItemListener implements java.awt.event.ItemListener {
		public void itemStateChanged(java.awt.event.ItemEvent e) {
			refreshGroupView();
		}
	}

	/**
	 * Fiscal warehouse changes only the filter variables here. listEntity reads the checkbox
	 * directly when it builds the mask.
	 */
	private class FiscalWarehouseCheckActionListener implements java.awt.event.ActionListener {

		@Override
		public void actionPerformed(ActionEvent arg0) {
			applyUnitFilter();
		}

	}

	private class LowerUnitCheckActionListener implements java.awt.event.ActionListener {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			applyUnitFilter();
		}
	}

	private class ProductFilterComboItemListener implements java.awt.event.ItemListener {
		public void itemStateChanged(java.awt.event.ItemEvent e) {
			refreshGroupView();
		}
	}

	private class WarehouseMoniteredCheckActionListener implements java.awt.event.ActionListener {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			applyUnitFilter();
		}
	}

	/**
	 * The checkbox is enabled only under PRODUCT grouping, so this toggle takes effect only there.
	 */
	private class DetailSpreadedCheckActionListener implements java.awt.event.ActionListener {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			setSpreadMode(spreadOutCheck.isSelected());
		}
	}

	/**
	 * Flips the footer instead of copying the checkbox state. The two stay in step only while this
	 * listener is the one thing that changes the footer's visibility.
	 */
	private class SummaryCheckActionListener implements java.awt.event.ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			listFooterPanel.setVisible(!listFooterPanel.isVisible());
		}

	}

}
