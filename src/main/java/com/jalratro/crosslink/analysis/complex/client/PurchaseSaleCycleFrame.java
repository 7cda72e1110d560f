/*
 * Builds a read-only query screen for the purchase-sale cycle analysis: a single data set of
 * product, colour, specification and quantity columns, filled from the server's PurchaseSaleCycle
 * service. The frame's base class drives the lifecycle, in which checkPrivileges,
 * prepareConditions, prepareData, prepared and listEntity are all overridden here. prepareData
 * fetches lookup record sets in a fixed slot order, and prepared loads them into pick-list data
 * sets and combos before the group-by choice is applied. applyGroupByColumns is the shared switch
 * point: it detaches and empties the data, sets column visibility for the chosen grouping, reloads
 * sort items and picks plain or spread display. The spread data set and summary footer are
 * optional views over the same data set.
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
import com.jalratro.crosslink.analysis.complex.intf.PurchaseSaleCycle;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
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
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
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
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

/**
 * Frame for querying the purchase-sale cycle analysis.
 */
public class PurchaseSaleCycleFrame extends SingleDataSetFrame {
	private JLabel groupByLabel;
	/**
	 * Holds CodeValue items whose code is sent to the server as the PRODUCT grouping and decides
	 * which columns applyGroupByColumns shows; changing it fires ProductFilterComboItemListener.
	 */
	private JComboBox groupByCombo;
	private JLabel unitHierLabel;
	/**
	 * Holds CodeValue items whose code is the unit hierarchy id; index 0 is a blank entry, so
	 * choosing it sends an empty string.
	 */
	private JComboBox unitHierCombo;
	private JDatePicker toDatePicker;
	private JLabel toDateLabel;
	private JDatePicker fromDatePicker;
	private JLabel fromDateLabel;
	private JPanel spacerPanel;
	/**
	 * Colour, brand, spec, edition and category lookup data sets are created empty here and filled
	 * in prepared(); the pick lists defined in initComponents read from them, so lookups show
	 * nothing until prepared has run.
	 */
	private StorageDataSet colorDataSet;
	private StorageDataSet brandDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet editionDataSet;
	private JCheckBox spreadCheckBox;
	/**
	 * Spread view over dataSet, configured in prepared() and attached only while spread mode is
	 * on; it is also handed to the base class as tdDataSet in that mode.
	 */
	private TdDataSet spreadDataSet;
	/**
	 * Toggles the footer summary panel; the panel starts hidden and the box starts unselected, so
	 * the two stay in step only because each click flips the panel once.
	 */
	private JCheckBox summaryCheckBox;
	private JLabel ppQtyLabel;
	private JdbTextField ppQtyField;
	private JLabel puQtyLabel;
	private JdbTextField puQtyField;
	private JLabel stockOnHandLabel;
	private JdbTextField stockOnHandField;
	private JLabel returnQtyLabel;
	private JdbTextField returnQtyField;
	private JLabel marketStockLabel;
	private JdbTextField marketStockField;
	private JLabel marketReturnQtyLabel;
	private JdbTextField marketReturnQtyField;
	private StorageDataSet productCategoryDataSet;
	/**
	 * Raw value of the PSY_PROPERTY_FIELDS system parameter, read in prepareData and parsed in
	 * prepared as semicolon-separated KEY=VALUE pairs.
	 */
	private String propertyFields;
	/**
	 * Value of the PROD_CLS entry in propertyFields; its plus-separated parts name extra property
	 * columns whose visibility applyGroupByColumns manages. Null or empty means no extra columns.
	 */
	private String productClassFilter;

	/**
	 * Semicolon-separated list of columns carried along with PROD_CLS_CODE in the spread key;
	 * prepared appends the fixed list and passes the buffer to DocProductClassColumnsExtender.
	 * Because prepared only appends, running it twice would repeat entries.
	 */
	private StringBuffer extraColumns = new StringBuffer();

	/**
	 * Column definitions in the order they take in dataSet; the list is turned into an array once
	 * in initComponents.
	 */
	private ArrayList<Column> columns = new ArrayList<Column>();

	/**
	 * Construct and initialize a newly created PurchaseSaleCycleFrame
	 * instance.
	 */
	public PurchaseSaleCycleFrame() {
		// Set the bounds of the frame.
		this.setBounds(0, 0, 800, 400);

		// Add interface components
		try {
			// A failure while building components is only printed, so the frame is still packed
			// and may show with part of its layout missing.
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Layout the interface components.
		this.pack();
	}

	/**
	 * Defines every data set column, attaches the lookup pick lists and aggregate totals, then
	 * lays out the filter panel, the toolbar check boxes and the summary footer. The dataSet is
	 * opened here before any data arrives, and the footer fields bind to column names defined in
	 * this method, so renaming a TTL_ column must be matched in both places.
	 */
	private void initComponents() throws Exception {
		// Create data sets.
		this.colorDataSet = new StorageDataSet();
		this.brandDataSet = new StorageDataSet();

		this.specDataSet = new StorageDataSet();

		this.editionDataSet = new StorageDataSet();

		this.productCategoryDataSet = new StorageDataSet();

		// Create columns.
		Column column_ProductId = new Column();

		// Each column takes its name and properties from the data model key passed to setModel;
		// the visibility flag starts at 0 and applyGroupByColumns later sets it per grouping.
		column_ProductId.setVisible(0);
		column_ProductId.setModel("PRODUCT.PROD_ID");

		Column column_ProductCode = new Column();

		column_ProductCode.setVisible(0);
		column_ProductCode.setModel("PRODUCT.PROD_CODE");

		Column column_ProductName = new Column();

		column_ProductName.setVisible(0);
		column_ProductName.setModel("PROD_CLS.PROD_NAME");

		Column column_ProductClassId = new Column();

		column_ProductClassId.setVisible(0);
		column_ProductClassId.setModel("PROD_CLS.PROD_CLS_ID");

		Column column_ProductClassCode = new Column();

		column_ProductClassCode.setVisible(0);
		column_ProductClassCode.setModel("PROD_CLS.PROD_CLS_CODE");

		Column column_ProductCategoryId = new Column();
		column_ProductCategoryId.setVisible(0);
		column_ProductCategoryId.setModel("PROD_CAT.PROD_CAT_ID");

		Column column_ProductCategoryName = new Column();
		column_ProductCategoryName.setVisible(0);
		column_ProductCategoryName.setModel("PROD_CAT.PROD_CAT_NAME");

		Column column_BrandId = new Column();

		column_BrandId.setVisible(0);
		column_BrandId.setModel("BRAND.BRAND_ID");

		Column column_BrandName = new Column();

		column_BrandName.setVisible(0);
		column_BrandName.setModel("BRAND.BRAND_NAME");
		// The brand name is not stored but looked up: the row's BRAND_ID is matched against
		// BRAND_ID in brandDataSet and BRAND_NAME is displayed, which is why brandDataSet must be
		// loaded before rows are shown.
		column_BrandName.setPickList(new PickListDescriptor(brandDataSet, new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" },
				new String[] { "BRAND_ID" }, "BRAND_NAME", true));

		Column column_ColorId = new Column();

		column_ColorId.setVisible(0);
		column_ColorId.setModel("COLOR.COLOR_ID");

		Column column_ColorCode = new Column();

		// Colour code and name both look up colorDataSet by the row's COLOR_ID; the spec code,
		// number and name columns below do the same against specDataSet by SPEC_ID.
		column_ColorCode.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		column_ColorCode.setVisible(0);
		column_ColorCode.setModel("COLOR.COLOR_CODE");

		Column column_ColorName = new Column();

		column_ColorName.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));

		column_ColorName.setVisible(0);

		column_ColorName.setModel("COLOR.COLOR_NAME");

		Column column_SpecificationId = new Column();
		column_SpecificationId.setModel("SPEC.SPEC_ID");
		column_SpecificationId.setVisible(0);

		Column column_SpecificationGroupId = new Column();
		column_SpecificationGroupId.setModel("PROD_CLS.SPEC_GRP_ID");

		column_SpecificationGroupId.setVisible(0);

		Column column_SpecificationCode = new Column();
		column_SpecificationCode.setModel("SPEC.SPEC_CODE");

		column_SpecificationCode.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		column_SpecificationCode.setVisible(0);

		Column column_SpecificationNumber = new Column();

		column_SpecificationNumber.setModel("SPEC.SPEC_NUM");
		column_SpecificationNumber.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));

		column_SpecificationNumber.setVisible(0);

		Column column_SpecificationName = new Column();

		column_SpecificationName.setVisible(0);
		column_SpecificationName.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));

		column_SpecificationName.setModel("SPEC.SPEC_NAME");

		Column column_EditionCode = new Column();

		column_EditionCode.setModel("PRODUCT.EDITION");

		column_EditionCode.setVisible(0);

		Column column_EditionName = new Column();

		column_EditionName.setModel("SYS_CODE_DESC.EDITION_DESC");
		// Edition description is looked up by matching the row's EDITION value against the CODE
		// column of editionDataSet, so its destination column differs from its source column name.
		column_EditionName.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));

		Column column_ListPrice = new Column();

		column_ListPrice.setModel("PROD_CLS.LST_PRICE");

		Column column_PurchasePlanQTY = new Column();

		column_PurchasePlanQTY.setModel("PSY.PP_QTY");

		Column column_PurchaseQTY = new Column();

		column_PurchaseQTY.setModel("PSY.PU_QTY");

		Column column_StockOnHand = new Column();

		column_StockOnHand.setModel("PSY.STK_ON_HAND");

		Column column_ReturnQTY = new Column();

		column_ReturnQTY.setModel("PSY.RT_QTY");

		Column column_MarketStock = new Column();

		column_MarketStock.setModel("PSY.MKT_STK");

		Column column_MarketReturnQTY = new Column();

		column_MarketReturnQTY.setModel("PSY.MKT_RT_QTY");

		Column columnTotalPurchaseSalePlanQTY = new Column();
		columnTotalPurchaseSalePlanQTY.setModel("PSY.PP_QTY");
		columnTotalPurchaseSalePlanQTY.setVisible(0);
		// With no grouping columns the sum covers every row, so TTL_PP_QTY holds one grand total
		// of PP_QTY for the whole data set; the five total columns below follow the same pattern
		// for the other quantities.
		columnTotalPurchaseSalePlanQTY.setAgg(new AggDescriptor(null, "PP_QTY", new SumAggOperator()));
		columnTotalPurchaseSalePlanQTY.setCalcType(CalcType.AGGREGATE);
		columnTotalPurchaseSalePlanQTY.setColumnName("TTL_PP_QTY");

		Column columnTotalPurchaseSaleQTY = new Column();
		columnTotalPurchaseSaleQTY.setModel("PSY.PU_QTY");
		columnTotalPurchaseSaleQTY.setVisible(0);
		columnTotalPurchaseSaleQTY.setAgg(new AggDescriptor(null, "PU_QTY", new SumAggOperator()));
		columnTotalPurchaseSaleQTY.setCalcType(CalcType.AGGREGATE);
		columnTotalPurchaseSaleQTY.setColumnName("TTL_PU_QTY");

		Column columnTotalStockOnHand = new Column();
		columnTotalStockOnHand.setModel("PSY.STK_ON_HAND");
		columnTotalStockOnHand.setVisible(0);
		columnTotalStockOnHand.setAgg(new AggDescriptor(null, "STK_ON_HAND", new SumAggOperator()));
		columnTotalStockOnHand.setCalcType(CalcType.AGGREGATE);
		columnTotalStockOnHand.setColumnName("TTL_STK_ON_HAND");

		Column columnTotalReturnQTY = new Column();
		columnTotalReturnQTY.setModel("PSY.RT_QTY");
		columnTotalReturnQTY.setVisible(0);
		columnTotalReturnQTY.setAgg(new AggDescriptor(null, "RT_QTY", new SumAggOperator()));
		columnTotalReturnQTY.setCalcType(CalcType.AGGREGATE);
		columnTotalReturnQTY.setColumnName("TTL_RT_QTY");

		Column columnTotalMarketStock = new Column();
		columnTotalMarketStock.setModel("PSY.MKT_STK");
		columnTotalMarketStock.setVisible(0);
		columnTotalMarketStock.setAgg(new AggDescriptor(null, "MKT_STK", new SumAggOperator()));
		columnTotalMarketStock.setCalcType(CalcType.AGGREGATE);
		columnTotalMarketStock.setColumnName("TTL_MKT_STK");

		Column columnTotalMarketReturnQTY = new Column();
		columnTotalMarketReturnQTY.setModel("PSY.MKT_RT_QTY");
		columnTotalMarketReturnQTY.setVisible(0);
		columnTotalMarketReturnQTY.setAgg(new AggDescriptor(null, "MKT_RT_QTY", new SumAggOperator()));
		columnTotalMarketReturnQTY.setCalcType(CalcType.AGGREGATE);
		columnTotalMarketReturnQTY.setColumnName("TTL_MKT_RT_QTY");

		// Warehouse number column; it is placed first in the column list below.
		Column warehouseNumColumn = new Column();
		warehouseNumColumn.setVisible(0);
		warehouseNumColumn.setModel("WAREH.WAREH_NUM");

		// The list order is the column order of dataSet, and so the default order in the table and
		// the order SortItemsHelper sees.
		columns.addAll(Arrays.asList(new Column[] { warehouseNumColumn, column_ProductClassId, column_ProductClassCode, column_ProductId,
				column_ProductCode, column_ProductName, column_BrandId, column_BrandName, column_ProductCategoryId,
				column_ProductCategoryName, column_ColorId, column_ColorCode, column_ColorName, column_SpecificationId,
				column_SpecificationGroupId, column_SpecificationCode, column_SpecificationNumber, column_SpecificationName,
				column_EditionCode, column_EditionName, column_ListPrice, column_PurchasePlanQTY, column_PurchaseQTY, column_StockOnHand,
				column_ReturnQTY, column_MarketStock, column_MarketReturnQTY, columnTotalPurchaseSalePlanQTY, columnTotalPurchaseSaleQTY,
				columnTotalStockOnHand, columnTotalReturnQTY, columnTotalMarketStock, columnTotalMarketReturnQTY }));

		// Configure dataset.
		this.dataSet.setColumns(columns.toArray(new Column[0]));

		// Open the data set.
		this.dataSet.open();

		// Configure table.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 38, this.listTable.getRowHeight() * 15));

		// Configure inlet panel.
		this.inletPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
		this.inletPanel.setLayout(new BorderLayout());

		// Configure title.
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("ANALYSIS"), DataModel.getDefault().getCaption("PSY")));

		// Layout is set again and the bevel border is replaced by a titled border built from the
		// QUERY_OF caption with the PSY caption filled in.
		this.inletPanel.setLayout(new BorderLayout());
		this.inletPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("QUERY_OF"),
				DataModel.getDefault().getCaption("PSY")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

		GridBagLayout filterModePanelLayout = new GridBagLayout();

		// Zero-width entries size to their content while the 5-pixel entries are gutters: label
		// and combo pairs sit in grid columns 1-2 and 4-5, rows 0 and 2 hold controls, and rows 1
		// and 3 are spacing.
		filterModePanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		filterModePanelLayout.rowHeights = new int[] { 0, 5, 0, 5 };

		this.filterModePanel.setLayout(filterModePanelLayout);

		this.groupByLabel = new JLabel();

		this.filterModePanel.add(groupByLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.groupByLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("GROUP_BY"),
				DataModel.getDefault().getCaption("PRODUCT")));

		this.groupByCombo = new JComboBox();

		// A six-character prototype fixes the combo's preferred width, so long descriptions do not
		// widen the filter panel.
		this.groupByCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 6));

		// The listener fires on every selection change, including the one made from prepared(),
		// and each time re-runs applyGroupByColumns.
		this.groupByCombo.addItemListener(new ProductFilterComboItemListener());

		this.filterModePanel.add(groupByCombo, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.unitHierLabel = new JLabel();

		this.filterModePanel.add(unitHierLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));

		this.unitHierCombo = new JComboBox();

		this.unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 6));

		this.filterModePanel.add(unitHierCombo, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.fromDateLabel = new JLabel();

		this.fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));

		this.filterModePanel.add(fromDateLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.fromDatePicker = new JDatePicker();

		this.filterModePanel.add(fromDatePicker, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.toDateLabel = new JLabel();

		this.toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));

		this.filterModePanel.add(toDateLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.toDatePicker = new JDatePicker();

		this.filterModePanel.add(toDatePicker, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.spacerPanel = new JPanel();
		this.spacerPanel.setLayout(new BorderLayout());

		// The spacer takes all vertical weight in row 3, pushing the two control rows to the top
		// of the panel.
		this.filterModePanel.add(spacerPanel, new GridBagConstraints(1, 3, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		// Hide the editing tools.
		this.newButton.setVisible(false);
		this.deleteButton.setVisible(false);
		this.saveButton.setVisible(false);
		this.cancelButton.setVisible(false);
		// Also hides the toolbar component placed right after the cancel button, so no stray
		// element is left once the editing buttons are gone.
		this.mainToolBar.getComponent(1 + this.mainToolBar.getComponentIndex(this.cancelButton)).setVisible(false);

		this.spreadDataSet = new TdDataSet();
		this.spreadCheckBox = new JCheckBox();

		// Spread mode is applied at once on click; applyGroupByColumns also re-applies it and
		// disables the box for groupings other than PRODUCT.
		this.spreadCheckBox.addActionListener(new SpreadedCheckActionListener());

		this.spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		this.spreadCheckBox.setSelected(false);
		this.mainToolBar.add(spreadCheckBox);

		this.summaryCheckBox = new JCheckBox();

		this.summaryCheckBox.addActionListener(new SummaryCheckActionListener());

		this.summaryCheckBox.setText(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
				DataModel.getDefault().getCaption("SUMMARY")));
		this.summaryCheckBox.setSelected(false);
		this.mainToolBar.add(summaryCheckBox);

		// Configure summary panel.
		this.listFooterPanel.setVisible(false);

		// Footer grid has 13 columns so that four label/field pairs fit per row at columns 1-2,
		// 4-5, 7-8 and 10-11, with 5-pixel gutters between them; rows 0 and 2 hold fields.
		GridBagLayout listFooterPanelLayout = new GridBagLayout();

		listFooterPanelLayout.rowHeights = new int[] { 0, 5, 0, 5 };
		listFooterPanelLayout
				.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };

		this.listFooterPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
				DataModel.getDefault().getCaption("SUMMARY")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

		this.listFooterPanel.setLayout(listFooterPanelLayout);

		this.ppQtyLabel = new JLabel();

		this.ppQtyLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"),
				DataModel.getDefault().getCaption("PSY.PP_QTY")));

		this.listFooterPanel.add(ppQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.ppQtyField = new JdbTextField();

		// Each footer field is read-only and bound to a TTL_ aggregate column of dataSet, so it
		// shows the running grand total for the rows currently loaded.
		this.ppQtyField.setEditable(false);
		this.ppQtyField.setColumns(6);
		this.ppQtyField.setDataSet(dataSet);
		this.ppQtyField.setColumnName("TTL_PP_QTY");

		this.listFooterPanel.add(ppQtyField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		this.puQtyLabel = new JLabel();

		this.puQtyLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"),
				DataModel.getDefault().getCaption("PSY.PU_QTY")));

		this.listFooterPanel.add(puQtyLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		this.puQtyField = new JdbTextField();

		this.puQtyField.setEditable(false);
		this.puQtyField.setColumns(6);
		this.puQtyField.setDataSet(dataSet);
		this.puQtyField.setColumnName("TTL_PU_QTY");

		this.listFooterPanel.add(puQtyField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		this.stockOnHandLabel = new JLabel();

		this.stockOnHandLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"),
				DataModel.getDefault().getCaption("PSY.STK_ON_HAND")));

		this.listFooterPanel.add(stockOnHandLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.stockOnHandField = new JdbTextField();

		this.stockOnHandField.setEditable(false);
		this.stockOnHandField.setColumns(6);
		this.stockOnHandField.setDataSet(dataSet);
		this.stockOnHandField.setColumnName("TTL_STK_ON_HAND");

		this.listFooterPanel.add(stockOnHandField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.returnQtyLabel = new JLabel();

		this.returnQtyLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"),
				DataModel.getDefault().getCaption("PSY.RT_QTY")));

		this.listFooterPanel.add(returnQtyLabel, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.returnQtyField = new JdbTextField();

		this.returnQtyField.setEditable(false);
		this.returnQtyField.setColumns(6);
		this.returnQtyField.setDataSet(dataSet);
		this.returnQtyField.setColumnName("TTL_RT_QTY");

		this.listFooterPanel.add(returnQtyField, new GridBagConstraints(11, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.marketStockLabel = new JLabel();

		this.marketStockLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"),
				DataModel.getDefault().getCaption("PSY.MKT_STK")));

		this.listFooterPanel.add(marketStockLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.marketStockField = new JdbTextField();

		this.marketStockField.setEditable(false);
		this.marketStockField.setColumns(6);
		this.marketStockField.setDataSet(dataSet);
		this.marketStockField.setColumnName("TTL_MKT_STK");

		this.listFooterPanel.add(marketStockField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.marketReturnQtyLabel = new JLabel();

		this.marketReturnQtyLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"),
				DataModel.getDefault().getCaption("PSY.MKT_RT_QTY")));

		this.listFooterPanel.add(marketReturnQtyLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.marketReturnQtyField = new JdbTextField();

		this.marketReturnQtyField.setEditable(false);
		this.marketReturnQtyField.setColumns(6);
		this.marketReturnQtyField.setDataSet(dataSet);
		this.marketReturnQtyField.setColumnName("TTL_MKT_RT_QTY");

		this.listFooterPanel.add(marketReturnQtyField, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Grants view rights only when the user holds the PURCHASE_SALE_CYCLE_QUERY privilege; insert,
	 * modify and delete are always false, matching the hidden editing buttons.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder vh = new VariantHolder();

		this.canView = SysUserPaHelper.validate(null, "PURCHASE_SALE_CYCLE_QUERY", Global.UNKNOWN_ID, vh);
		this.canInsert = false;
		this.canModify = false;
		this.canDelete = false;
	}

	protected void prepareConditions() {
		// Attaches a picker only to the PROD_CLS_CODE condition; it opens the product class dialog
		// and writes the chosen code or codes into the condition value.
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] { "PROD_CLS_CODE" }, new ConditionValuePickable() {
			public boolean pick(ConditionItem conditionItem, VariantHolder<Object> value) {
				Object targetValue = null;

				RecordSet rs;

				if (conditionItem.name.equals("PROD_CLS_CODE")) {
					// A null result means the dialog was cancelled, which leaves targetValue null
					// and the condition unchanged.
					rs = ProductClassSelectDialog.select(PurchaseSaleCycleFrame.this, null, true, true);
					if (rs != null) {
						// Several selected classes become a String array of their codes, e.g.
						// three rows give a three-element array; a single selection is stored as a
						// plain String.
						if (rs.recordCount() > 1) {
							targetValue = new String[rs.recordCount()];

							for (int i = 0; i < rs.recordCount(); i++) {
								((String[]) targetValue)[i] = rs.getRecord(i).getField("PROD_CLS_CODE").getString();
							}
						} else {
							targetValue = rs.getRecord(0).getField("PROD_CLS_CODE").getString();
						}
					}
				}

				// The picker reports success only when a value was chosen; false tells the caller
				// nothing was picked.
				if (targetValue != null) {
					value.value = targetValue;
				}

				if (targetValue != null) {
					return true;
				} else {
					return false;
				}
			}
		});

		// Sort items are rebuilt from dataSet's columns minus omitSortItems, so any column added
		// to the data set appears as a sort choice.
		this.sortItems.clear();
		SortItemsHelper.load(this.sortItems, this.dataSet, this.omitSortItems);
		this.sortListPanel.setItems(this.sortItems);
	}

	/**
	 * Runs the remote lookups and returns them in a fixed slot order that prepared() reads back by
	 * index; changing an index here requires the same change there.
	 */
	protected Object prepareData() throws Exception {
		this.entityClass = PurchaseSaleCycle.class;

		// Slot use: 0 colours, 1 specs, 2 product group-by codes, 4 unit hierarchies, 5 spec
		// values, 6 spec captions, 7 default spec number, 8 edition codes, 9 brands, 10 product
		// categories.
		Object[] data = new Object[12];

		data[0] = ColorHelper.getRecordSet();
		data[1] = SpecHelper.getRecordSet();
		data[2] = SysCodeHelper.getRecordSet("PROD_GRP_BY");
		data[4] = SysUnitHierarchyHelper.getJoinedRecordSet();
		data[5] = SpecHelper.getSpecValues();
		data[6] = SpecHelper.getSpecCaptions();
		data[7] = SpecHelper.getDefaultSpecNumber();
		data[8] = SysCodeHelper.getRecordSet("EDITION");
		data[9] = BrandHelper.getRecordSet();
		data[10] = ProductCategoryHelper.getRecordSet();

		// Read alongside the record sets so prepared() can parse it afterwards.
		propertyFields = SysParameterHelper.getValue("PSY_PROPERTY_FIELDS");

		return data;
	}

	/**
	 * Applies the data fetched by prepareData: fills the lookup data sets and both combos, parses
	 * the property fields, configures the spread data set and table headers, and finally applies
	 * the initial grouping.
	 */
	protected void prepared(Object data) throws Exception {
		Object dataArray[] = (Object[]) data;

		DataSetHelper.loadFromRecordSet(this.colorDataSet, (RecordSet) dataArray[0]);
		DataSetHelper.loadFromRecordSet(this.specDataSet, (RecordSet) dataArray[1]);
		DataSetHelper.loadFromRecordSet(this.productCategoryDataSet, (RecordSet) dataArray[10]);

		// Prepare for product filter combo.
		Vector<CodeValue> filterValues = new Vector<CodeValue>();
		int filterSelectedIndex = 0;

		// A blank entry is put first, so every record's combo index is its record index plus one.
		filterValues.add(new CodeValue("", ""));

		for (int i = 0; i < ((RecordSet) dataArray[2]).recordCount(); i++) {
			if (((RecordSet) dataArray[2]).getRecord(i).getField("CODE").getString().equals("PROD_CLS")) {
				// Remembers the PROD_CLS entry as the default choice; e.g. codes PRODUCT,
				// PROD_CLS, BRAND put PROD_CLS at record 1 and combo index 2. With no PROD_CLS
				// record the index stays 0, the blank entry.
				filterSelectedIndex = i + 1;
			}
			filterValues.add(new CodeValue(((RecordSet) dataArray[2]).getRecord(i).getField("CODE").getString(), ((RecordSet) dataArray[2])
					.getRecord(i).getField("DESCRIPTION").getString()));
		}
		// A new model with items selects its first, blank, entry without firing the item listener,
		// so columns are not re-applied yet.
		this.groupByCombo.setModel(new DefaultComboBoxModel<CodeValue>(filterValues));

		// Prepare for unit hierarchy combo.
		filterValues = new Vector<CodeValue>();
		filterValues.add(new CodeValue("", ""));
		for (int i = 0; i < ((RecordSet) dataArray[4]).recordCount(); i++) {
			filterValues.add(new CodeValue(((RecordSet) dataArray[4]).getRecord(i).getField("UNIT_HIER_ID").getString(), ((RecordSet) dataArray[4])
					.getRecord(i).getField("UNIT_HIER_NAME").getString()));
		}
		this.unitHierCombo.setModel(new DefaultComboBoxModel<CodeValue>(filterValues));

		// Splits e.g. "PROD_CLS=A+B;X=Y" into pairs and keeps "A+B"; pairs without an equals sign
		// are skipped, and if PROD_CLS appears twice the last one wins.
		if (propertyFields != null && propertyFields.length() > 0) {
			String[] propertyArray = propertyFields.split(";");
			for (String property : propertyArray) {
				String[] keys = property.split("=");
				if (keys.length >= 2) {
					if (keys[0].equalsIgnoreCase("PROD_CLS")) {
						productClassFilter = keys[1];
					}
				}
			}
		}
		// These product class columns are always carried in the spread key beside PROD_CLS_CODE.
		extraColumns.append("PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;LST_PRICE");

		// Extra property columns are only added when a PROD_CLS entry was configured; the extender
		// gets dataSet and the extraColumns buffer.
		if (productClassFilter != null && productClassFilter.length() > 0) {
			DocProductClassColumnsExtender.extend(productClassFilter, dataSet, extraColumns, "PROD_CAT_NAME");
		}
		// Both date pickers default to the server's current time rather than the client clock.
		SysInformation sysInformation = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysInformation.class);
		this.fromDatePicker.setDate(sysInformation.now());
		this.toDatePicker.setDate(sysInformation.now());
		// The quantity columns are kept out of both the condition list and the sort list; the two
		// fields share one array.
		this.omitConditionItems = new String[] { "PP_QTY", "PU_QTY", "STK_ON_HAND", "RT_QTY", "MKT_STK", "MKT_RT_QTY" };
		this.omitSortItems = this.omitConditionItems;

		// Table headers are grouped by specification group using the SPEC_GRP_ID column, with
		// header mode and fixed lines taken from SpecHelper.
		this.listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		this.listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		this.listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// Spread keys use the product class code with extraColumns, then colour, spec number and
		// edition; the six quantity columns are summed as values, and extraColumns must be
		// complete before this line.
		this.spreadDataSet.setKeyColumns(new String[] { "PROD_CLS_CODE:*=" + extraColumns.toString(), "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "EDITION:#*=EDITION_DESC", });
		this.spreadDataSet.setValueColumns(new String[] { "PP_QTY=#S", "PU_QTY=#S", "STK_ON_HAND=#S", "RT_QTY=#S", "MKT_STK=#S", "MKT_RT_QTY=#S", });
		this.spreadDataSet.setEnabledValueColumns(new String[] { "PP_QTY", "PU_QTY", "STK_ON_HAND", "RT_QTY", "MKT_STK", "MKT_RT_QTY", });

		// Spec numbers are the expanded key, so the spread view turns spec values from slot 5 into
		// columns captioned from slot 6, using slot 7 as default.
		this.spreadDataSet.setExpandedKeyValues((ArrayList) dataArray[5]);
		this.spreadDataSet.setExpandedKeyCaptions((HashMap) dataArray[6]);
		this.spreadDataSet.setExpandedKeyName("SPEC_NUM");
		this.spreadDataSet.setDefaultExpandedKeyValue((Variant) dataArray[7]);

		DataSetHelper.loadFromRecordSet(this.editionDataSet, (RecordSet) dataArray[8]);
		DataSetHelper.loadFromRecordSet(this.brandDataSet, (RecordSet) dataArray[9]);
		// Registers the privilege code as a variable available to the data set filter panel.
		this.dataSetFilterPanel.getVariables().put("PRIV_PURCHASE_SALE_CYCLE_QUERY", "PURCHASE_SALE_CYCLE_QUERY");

		// Applied explicitly because the blank entry is already selected and would fire no event;
		// if filterSelectedIndex differs, setSelectedIndex then fires the listener, which applies
		// the grouping again for the new choice.
		this.applyGroupByColumns();
		this.groupByCombo.setSelectedIndex(filterSelectedIndex);
	}

	/**
	 * Runs the query: checks both dates, sends the group-by code and the unit hierarchy with the
	 * date range to the PurchaseSaleCycle service, and returns the filled record set.
	 */
	protected Object listEntity(Object parameters) throws Exception {
		Date fromDate = this.fromDatePicker.getDate();
		Date toDate = this.toDatePicker.getDate();
		// A missing date moves focus to its picker and aborts with the required-field message; the
		// from date is checked first.
		if (fromDate == null) {
			this.fromDatePicker.requestFocusInWindow();
			throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
					.getCaption("FROM_DATE")));
		}
		if (toDate == null) {
			this.toDatePicker.requestFocusInWindow();
			throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
					.getCaption("TO_DATE")));
		}
		// The blank combo entries give an empty-string code, which is sent to the server as-is.
		String unitHierId = ((CodeValue) this.unitHierCombo.getSelectedItem()).code.toString();
		String groupBy = ((CodeValue) this.groupByCombo.getSelectedItem()).code.toString();
		HashMap<String, Object> groupByMap = new HashMap<String, Object>();
		groupByMap.put("PRODUCT", groupBy);
		HashMap<String, Object> unitHierMap = new HashMap<String, Object>();
		unitHierMap.put("UNIT_HIER_ID", unitHierId);
		unitHierMap.put("FROM_DATE", fromDate);
		unitHierMap.put("TO_DATE", toDate);
		// The server fills serverEntity's record set and returns false with errorMessage set on
		// failure, which is rethrown as a RemoteException.
		VariantHolder serverEntity = new VariantHolder();

		serverEntity.value = new TransientRecordSet();

		VariantHolder errorMessage = new VariantHolder();

		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchaseSaleCycle.class).list(groupByMap,
				unitHierMap, parameters, serverEntity, errorMessage)) {
			throw new RemoteException((String) errorMessage.value);
		} else {
			return (RecordSet) serverEntity.value;
		}
	}

	/**
	 * Switches the visible columns to match the group-by choice and resets the display for it; it
	 * runs from prepared and on every group-by change, and rebuilds sort items and spread mode
	 * each time.
	 */
	private void applyGroupByColumns() {
		// Table and spread view are detached before the data set is emptied, and the displayed
		// rows are discarded since they belong to the previous grouping; setSpreadMode below
		// reattaches the table.
		this.listTable.setDataSet(null);
		this.spreadDataSet.setDataSet(null);

		this.dataSet.empty();

		this.setModified(false);

		// This requires the combo to have a model; it is only set in prepared(), before the first
		// call here.
		String groupBy = ((CodeValue) this.groupByCombo.getSelectedItem()).code.toString();

		// PRODUCT shows all the listed product columns; each later branch sets the flag to 1 for
		// the columns of its level and 0 for the rest, e.g. PROD_COLOR keeps class, name, brand,
		// category, colour and list price but drops code, spec and edition.
		if (groupBy.equals("PRODUCT")) {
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
			this.dataSet.getColumn("LST_PRICE").setVisible(1);
		} else if (groupBy.equals("PROD_CLS")) {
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
			this.dataSet.getColumn("LST_PRICE").setVisible(1);
		} else if (groupBy.equals("PROD_CAT")) {
			this.dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
			this.dataSet.getColumn("PROD_CODE").setVisible(0);
			this.dataSet.getColumn("PROD_NAME").setVisible(0);
			this.dataSet.getColumn("BRAND_NAME").setVisible(0);
			this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			this.dataSet.getColumn("COLOR_CODE").setVisible(0);
			this.dataSet.getColumn("COLOR_NAME").setVisible(0);
			this.dataSet.getColumn("SPEC_NUM").setVisible(0);
			this.dataSet.getColumn("SPEC_NAME").setVisible(0);
			this.dataSet.getColumn("EDITION_DESC").setVisible(0);
			this.dataSet.getColumn("LST_PRICE").setVisible(0);
		} else if (groupBy.equals("PROD_COLOR")) {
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
			this.dataSet.getColumn("LST_PRICE").setVisible(1);
		} else if (groupBy.equals("PROD_SPEC")) {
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
			this.dataSet.getColumn("LST_PRICE").setVisible(1);
		} else if (groupBy.equals("BRAND")) {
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
			this.dataSet.getColumn("LST_PRICE").setVisible(0);
		} else {
			// Any other code, including the blank entry, sets the flag to 0 for every listed
			// column.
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
			this.dataSet.getColumn("LST_PRICE").setVisible(0);
		}
		// Each configured property column is shown only for the product-level groupings, PRODUCT,
		// PROD_CLS, PROD_SPEC and PROD_COLOR.
		if (productClassFilter != null && productClassFilter.length() > 0) {
			for (String propertyFieldName : productClassFilter.split("\\+")) {
				boolean visible = groupBy.equals("PRODUCT") || groupBy.equals("PROD_CLS") || groupBy.equals("PROD_SPEC")
						|| groupBy.equals("PROD_COLOR");
				// Category property entries have the form PROD_CAT_ID@n with an optional brace
				// suffix; e.g. "PROD_CAT_ID@12{X}" ends at the brace, parses 12, becomes
				// PROD_CAT_ID_12, and is also shown when grouping by PROD_CAT@12.
				if (propertyFieldName.startsWith("PROD_CAT_ID@")) {
					// Without a brace pair the id runs to the end of the entry, e.g.
					// "PROD_CAT_ID@7" gives 7.
					int propertyFieldNameEndIndex = propertyFieldName.contains("{") && propertyFieldName.contains("}") ? propertyFieldName
							.indexOf("{") : propertyFieldName.length();
					int productCategoryId = Integer.parseInt(propertyFieldName.substring(propertyFieldName.indexOf("@") + 1,
							propertyFieldNameEndIndex));
					// The hasColumn check and the pick-list lookup below match on this rewritten
					// name, the one DocProductClassColumnsExtender gives its column.
					propertyFieldName = "PROD_CAT_ID_" + productCategoryId;
					visible = visible || groupBy.equals("PROD_CAT@" + productCategoryId);
				}
				// Entries naming no column in dataSet are skipped.
				Column propertyFieldColumn = this.dataSet.hasColumn(propertyFieldName);
				if (propertyFieldColumn != null) {
					// Prefer the column whose pick list points to this property field.
					for (int i = 0; i < dataSet.getColumnCount(); i++) {
						// When several columns look up into this field, the last in column order
						// wins; e.g. a name column whose pick list fills the id column is toggled
						// instead of the id column itself.
						if (dataSet.getColumn(i).getPickList() != null && dataSet.getColumn(i).getPickList().getDestinationColumns().length == 1
								&& dataSet.getColumn(i).getPickList().getDestinationColumns()[0].equals(propertyFieldName)) {
							propertyFieldColumn = dataSet.getColumn(i);
						}
					}
					propertyFieldColumn.setVisible(visible ? 1 : 0);
				}
			}
		}
		// Rebuilt because the visible column set changed.
		this.sortItems.clear();
		SortItemsHelper.load(this.sortItems, this.dataSet, this.omitSortItems);
		this.sortListPanel.setItems(this.sortItems);
		// Spreading is offered only at product level; for any other grouping the box is disabled,
		// while its checked state is kept for later.
		if (groupBy.equals("PRODUCT")) {
			this.spreadCheckBox.setEnabled(true);
		} else {
			this.spreadCheckBox.setEnabled(false);
		}
		// The table is reattached here in either mode, so listTable.getDataSet() below is never
		// the null set at the top of this method.
		this.setSpreadMode(this.spreadCheckBox.isEnabled() && this.spreadCheckBox.isSelected());
		// Refresh the current row of the displayed data set.
		this.listTable.getDataSet().goToRow(this.listTable.getDataSet().getRow());
	}

	/**
	 * Re-applies the grouping whenever the group-by combo changes, so switching grouping discards
	 * the loaded rows.
	 */
	private class ProductFilterComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			PurchaseSaleCycleFrame.this.applyGroupByColumns();
		}
	}

	/**
	 * Switches between plain and spread display on click without reloading data.
	 */
	private class SpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			PurchaseSaleCycleFrame.this.setSpreadMode(PurchaseSaleCycleFrame.this.spreadCheckBox.isSelected());
		}
	}

	/**
	 * Points the table at either the spread view or the plain data set; in spread mode the spread
	 * data set is first bound to dataSet and handed to the base class as tdDataSet, and in plain
	 * mode tdDataSet is cleared.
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
		// Refresh the current row of the displayed data set.
		this.listTable.getDataSet().goToRow(this.listTable.getDataSet().getRow());
		// Refreshes the status display for whichever data set is now shown.
		this.showStatus();
	}

	/**
	 * Flips the footer's visibility rather than reading the check box, relying on both starting
	 * hidden and unchecked.
	 */
	private class SummaryCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			PurchaseSaleCycleFrame.this.listFooterPanel.setVisible(!PurchaseSaleCycleFrame.this.listFooterPanel.isVisible());
		}
	}
}
