/*
 * Shows a view-only published stock list for a chosen retail circle, grouped at a warehouse level
 * and a product level picked in two combos. prepareData fetches lookup record sets and system
 * parameters into an 11-slot array, and prepared loads that array into lookup datasets, combo
 * models and property-field columns, then builds the first layout. A change to either grouping
 * combo calls refreshListLayout, which empties the rows and reshapes the visible columns, sort
 * items and spread keys. A change to the retail circle combo calls updateUnitFilter, which
 * rewrites the filter panel's unit variables. listEntity sends the circle, the groupings and an
 * optional stock bound to the remote PublishedStock service, and a toolbar checkbox switches the
 * table between the plain dataset and a spec-spread view over it.
 */
package com.jalratro.crosslink.retail.order.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.BrandFrame;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.retail.document.client.RetailCircleHelper;
import com.jalratro.crosslink.retail.order.intf.PublishedStock;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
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
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Builds on the single-dataset frame and uses its dataSet, listTable, filter and sort panels,
 * bound tree and toolbar buttons. Insert, modify and delete are all switched off in
 * checkPrivileges, so the frame only queries and displays stock.
 */
public class PublishedStockFrame extends SingleDataSetFrame {

    //~ Static fields/initializers ===========================================

    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(PublishedStockFrame.class.getPackage().getName() + ".Res"); //~ Instance fields ============================================

    /**
     * Empty panel with horizontal weight in the footer grid. It takes up the spare width so the
     * total caption and value stay at the left.
     */
    private javax.swing.JPanel footerSpacerPanel;
    private javax.swing.JLabel productGroupLabel;
    private javax.swing.JComboBox productGroupCombo;
    private javax.swing.JLabel warehouseGroupLabel;
    private javax.swing.JComboBox warehouseGroupCombo;
    private JLabel rccLabel;
    private JComboBox rccCombo;
    private JCheckBox negativeStockCheck;
    private javax.swing.JPanel filterBottomPanel;
    /**
     * Data-bound label that shows the aggregated total column. It stays bound to dataSet in spread
     * mode as well.
     */
    private JdbLabel totalQtyLabel;
    private javax.swing.JLabel totalQtyCaption;
    private JCheckBox spreadCheck;
    /**
     * Lookup datasets filled in prepared. The picklists set up in jbInit resolve the ids held in
     * dataSet rows to codes and names through them, so they need their rows before query results
     * are shown.
     */
    private StorageDataSet brandDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet editionDataSet;
    private StorageDataSet categoryDataSet;
    /**
     * Holds the retail circle rows loaded in prepared, next to the rccRecordSet field that
     * updateUnitFilter searches.
     */
    private StorageDataSet rccDataSet;
    /**
     * View that spreads QTY_ACBL across spec numbers. It is attached to dataSet only while spread
     * mode is on, and applySpreadMode also hands it to the base frame as tdDataSet.
     */
    private TdDataSet spreadDataSet;
    /**
     * Raw STOCK_QUERY_PROPERTY_FIELDS parameter, read in prepareData and parsed in prepared.
     */
    private String queryPropertyFields;
    /**
     * The PROD_CLS part of queryPropertyFields, or null when the parameter has no such entry.
     * While it is null or empty, no property columns are added and refreshListLayout skips its
     * property-field loop.
     */
    private String productClassFilter;
    /**
     * ";"-separated field list placed after the PROD_CLS_CODE spread key. prepared seeds it with
     * the base fields, and DocProductClassColumnsExtender may extend it.
     */
    private StringBuffer propertyFieldNames = new StringBuffer();
    /**
     * Column definitions created in jbInit, in the order they are given to dataSet.
     */
    private ArrayList<Column> columnList = new ArrayList<Column>();
    /**
     * ";"-separated unit types. After prepareData it is never null or empty, because it falls back
     * to "WH". updateUnitFilter writes it into the filter variables.
     */
    private String deliverableWarehouseTypes;
    /**
     * Retail circle rows read for RCC_ID, RCC_NAME and UNIT_HIER_ID. It is null until prepared
     * assigns it, and updateUnitFilter dereferences it without a check.
     */
    private RecordSet rccRecordSet = null;
    /**
     * Unit hierarchy last written to the filter variables. Because it starts as an empty string, a
     * first circle whose hierarchy is also empty leaves the variables as they are.
     */
    private String currentUnitHierId = "";
    /**
     * Column name on alias A that is subtracted in the negative-stock condition. It stays null
     * when the holding rule parameter is blank.
     */
    private String omniHoldingField = null;

    //~ Constructors =========================================================

    public PublishedStockFrame() {
        // Initial bounds. pack below then resizes the frame to its components' preferred sizes.
        this.setBounds(0, 0, 800, 400);

        // A failure in jbInit is only printed. The frame is still packed, possibly with controls
        // missing.
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        pack();
    }

    //~ Methods ================================================================

	
	 protected void checkPrivileges() throws Exception {
	        // Output holder required by the privilege check. Its value is not read afterwards.
	        VariantHolder valid = new VariantHolder();

	        // Check the privilege of user to view published stock
	        this.canView = SysUserPaHelper.validate(null, "PUBLISHED_STOCK_VIEW", Global.UNKNOWN_ID, valid);

	        // The three edit privileges are forced off whatever the user holds. This matches the
	        // new, delete, save and cancel buttons that jbInit hides.
	        this.canInsert = false;
	        this.canModify = false;
	        this.canDelete = false;
	    }

    /**
     * Builds the column model and the filter, toolbar and footer controls. prepared and
     * refreshListLayout later rely on the combos, the checkbox, the total label and spreadDataSet
     * created here.
     */
    private void jbInit() throws Exception {
        brandDataSet = new StorageDataSet();
        colorDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        categoryDataSet = new StorageDataSet();
        rccDataSet = new StorageDataSet();
        // Most columns start hidden with setVisible(0). Only priceColumn and onHandQtyColumn keep
        // the default visibility, and refreshListLayout decides the rest for each grouping.
        Column unitCodeColumn = new Column();
        unitCodeColumn.setVisible(0);
        unitCodeColumn.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
        Column unitNameColumn = new Column();
        unitNameColumn.setVisible(0);
        unitNameColumn.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
        Column ownerCodeColumn = new Column();
        ownerCodeColumn.setVisible(0);
        ownerCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
        Column ownerNameColumn = new Column();
        ownerNameColumn.setVisible(0);
        ownerNameColumn.setModel("SYS_UNIT.UNIT_NAME");
        Column warehouseIdColumn = new Column();
        warehouseIdColumn.setVisible(0);
        warehouseIdColumn.setModel("WAREH_STK.WAREH_ID");
        Column warehouseNumberColumn = new Column();
        warehouseNumberColumn.setVisible(0);
        warehouseNumberColumn.setModel("WAREH.WAREH_NUM");
        Column warehouseNameColumn = new Column();
        warehouseNameColumn.setVisible(0);
        warehouseNameColumn.setModel("WAREH.WAREH_NAME");
        Column productClassIdColumn = new Column();
        productClassIdColumn.setVisible(0);
        productClassIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
        Column productClassCodeColumn = new Column();
        productClassCodeColumn.setVisible(0);
        productClassCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
        Column productIdColumn = new Column();
        productIdColumn.setVisible(0);
        productIdColumn.setModel("WAREH_STK.PROD_ID");
        Column productCodeColumn = new Column();
        productCodeColumn.setVisible(0);
        productCodeColumn.setModel("PRODUCT.PROD_CODE");
        Column productNameColumn = new Column();
        productNameColumn.setVisible(0);
        productNameColumn.setModel("PROD_CLS.PROD_NAME");
        Column categoryIdColumn = new Column();
        categoryIdColumn.setVisible(0);
        categoryIdColumn.setModel("PROD_CAT.PROD_CAT_ID");
        Column categoryNameColumn = new Column();
        categoryNameColumn.setVisible(0);
        categoryNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");
        // The picklist matches this row's PROD_CAT_ID against PROD_CAT_ID in categoryDataSet and
        // displays PROD_CAT_NAME. The other picklists below follow the same pattern for brands,
        // colors and specs.
        categoryNameColumn.setPickList(new PickListDescriptor(this.categoryDataSet,
                new String[]{"PROD_CAT_ID"}, new String[]{"PROD_CAT_NAME"},
                new String[]{"PROD_CAT_ID"}, "PROD_CAT_NAME", true));
        Column brandIdColumn = new Column();
        brandIdColumn.setVisible(0);
        brandIdColumn.setModel("PROD_CLS.BRAND_ID");
        Column brandNameColumn = new Column();
        brandNameColumn.setModel("BRAND.BRAND_NAME");
        // brandNameColumn and brandIdColumn are linked through BRAND_ID. refreshListLayout makes
        // the picked name column visible when a property field resolves to BRAND_ID.
        brandNameColumn.setPickList(new PickListDescriptor(this.brandDataSet,
                new String[]{"BRAND_ID"}, new String[]{"BRAND_NAME"},
                new String[]{"BRAND_ID"}, "BRAND_NAME", true));
        brandNameColumn.setVisible(0);
        Column priceColumn = new Column();
        priceColumn.setModel("WAREH_STK.UNIT_PRICE");
        Column colorIdColumn = new Column();
        colorIdColumn.setVisible(0);
        colorIdColumn.setModel("COLOR.COLOR_ID");
        Column colorCodeColumn = new Column();
        // Both color columns look up colorDataSet by COLOR_ID, so a single id in a row yields the
        // code and the name.
        colorCodeColumn.setPickList(new PickListDescriptor(this.colorDataSet,
                new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"},
                new String[]{"COLOR_ID"}, "COLOR_CODE", true));
        colorCodeColumn.setVisible(0);
        colorCodeColumn.setModel("COLOR.COLOR_CODE");
        Column colorNameColumn = new Column();
        colorNameColumn.setPickList(new PickListDescriptor(this.colorDataSet,
                new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"},
                new String[]{"COLOR_ID"}, "COLOR_NAME", true));
        colorNameColumn.setVisible(0);
        colorNameColumn.setModel("COLOR.COLOR_NAME");
        // The spec group id feeds the header grouping that prepared sets up through
        // setHeaderGroupColumnName and the SPEC_GRP_ID part of the spread key.
        Column specGroupIdColumn = new Column();
        specGroupIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
        specGroupIdColumn.setVisible(0);
        Column specIdColumn = new Column();
        specIdColumn.setVisible(0);
        specIdColumn.setModel("SPEC.SPEC_ID");
        Column specCodeColumn = new Column();
        specCodeColumn.setModel("SPEC.SPEC_CODE");
        // Three picklists on specDataSet share the SPEC_ID key, so code, number and name all come
        // from one lookup row.
        specCodeColumn.setPickList(new PickListDescriptor(this.specDataSet,
                new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"},
                new String[]{"SPEC_ID"}, "SPEC_CODE", true));
        specCodeColumn.setVisible(0);
        Column specNumberColumn = new Column();
        specNumberColumn.setModel("SPEC.SPEC_NUM");
        specNumberColumn.setPickList(new PickListDescriptor(this.specDataSet,
                new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"},
                new String[]{"SPEC_ID"}, "SPEC_NUM", true));
        specNumberColumn.setVisible(0);
        Column specNameColumn = new Column();
        specNameColumn.setVisible(0);
        specNameColumn.setPickList(new PickListDescriptor(this.specDataSet,
                new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"},
                new String[]{"SPEC_ID"}, "SPEC_NAME", true));
        specNameColumn.setModel("SPEC.SPEC_NAME");
        Column editionCodeColumn = new Column();
        editionCodeColumn.setModel("PRODUCT.EDITION");
        editionCodeColumn.setVisible(0);
        Column editionDescColumn = new Column();
        editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        // The destination here is EDITION and the lookup key is CODE. An edition code held in
        // PRODUCT.EDITION is therefore shown as the DESCRIPTION of the edition system code with
        // that CODE.
        editionDescColumn.setPickList(new PickListDescriptor(this.editionDataSet,
                new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"EDITION"}, "DESCRIPTION", true));
        editionDescColumn.setVisible(0);
        // Per-row available quantity. It is also the source column that the TTL_QTY_ACBL sum
        // aggregates and that the spread view spreads.
        Column onHandQtyColumn = new Column();
        onHandQtyColumn.setModel("WAREH_STK.QTY_ACBL");
        // Declared with the same model as onHandQtyColumn. It gets a distinct column name below so
        // the two do not collide in dataSet.
        Column totalQtyColumn = new Column();
        totalQtyColumn.setModel("WAREH_STK.QTY_ACBL");
        totalQtyColumn.setVisible(0);
        // A sum of QTY_ACBL over all rows, shown in the footer total label through its column name
        // TTL_QTY_ACBL.
        totalQtyColumn.setAgg(new AggDescriptor(null, "QTY_ACBL",
                new SumAggOperator()));
        totalQtyColumn.setCalcType(2);
        totalQtyColumn.setColumnName("TTL_QTY_ACBL");
        this.columnList.addAll(Arrays.asList(new Column[]{unitCodeColumn,
                unitNameColumn, ownerCodeColumn, ownerNameColumn,
                warehouseIdColumn, warehouseNumberColumn, warehouseNameColumn,
                productClassIdColumn, productClassCodeColumn, productIdColumn,
                productCodeColumn, productNameColumn, brandIdColumn,
                brandNameColumn, categoryIdColumn, categoryNameColumn,
                priceColumn, colorIdColumn, colorCodeColumn, colorNameColumn,
                specIdColumn, specGroupIdColumn, specCodeColumn,
                specNumberColumn, specNameColumn, editionCodeColumn,
                editionDescColumn, onHandQtyColumn, totalQtyColumn}));
        // Column names come from the model strings, and refreshListLayout and the picklists look
        // columns up by those names.
        this.dataSet.setColumns(this.columnList.toArray(new Column[0]));
        // Size is scaled by row height, 40 rows wide and 17 high, so it follows the table font.
        // For example, a row height of 20 gives 800 by 340 pixels.
        this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() *
                40, this.listTable.getRowHeight() * 17));
        this.setTitle(resourceBundle.getString("PUBLISHE_STOCK"));

        // Four grid columns: 5-pixel margins around a label column and a combo column. Rows
        // alternate between controls at 0, 2, 4 and 6 and 5-pixel gaps.
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[]{5, 0, 0, 5};
        gridBagLayout.rowHeights = new int[]{0, 5, 0, 5, 0, 5, 0, 5};
        this.filterModePanel.setLayout(gridBagLayout);

        rccLabel = new JLabel();
        rccLabel.setText(DataModel.getDefault().getLabel("RCC"));
        this.filterModePanel.add(rccLabel,
                                 new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));

        rccCombo = new JComboBox();
        // A prototype of ten "A" characters fixes the combo's preferred width instead of sizing it
        // to the longest circle name.
        rccCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
        // Every selection change rewrites the unit filter variables through updateUnitFilter.
        rccCombo.addActionListener(new RccIdComboActionListner());
        this.filterModePanel.add(rccCombo,
                                 new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));

        warehouseGroupLabel = new javax.swing.JLabel();
        this.filterModePanel.add(warehouseGroupLabel,
                                 new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        // GROUP_BY is used as a MessageFormat pattern, and the warehouse caption fills its first
        // argument. The product label below uses the same pattern with the product caption.
        warehouseGroupLabel.setText(MessageFormat.format(DataModel.getDefault()
                                                                  .getLabel("GROUP_BY"),
                                                         new Object[]{
                                                                 DataModel.getDefault()
                                                                          .getCaption("WAREH")
                                                         }));

        warehouseGroupCombo = new javax.swing.JComboBox();
        warehouseGroupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
                        8));
        // A new warehouse grouping rebuilds the layout and empties the rows already loaded.
        warehouseGroupCombo.addActionListener(new WarehouseGroupComboActionListener());
        this.filterModePanel.add(warehouseGroupCombo,
                                 new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));

        productGroupLabel = new javax.swing.JLabel();
        productGroupLabel.setText(MessageFormat.format(DataModel.getDefault()
                                                                .getLabel("GROUP_BY"),
                                                       new Object[]{
                                                               DataModel.getDefault()
                                                                        .getCaption("PRODUCT")
                                                       }));
        this.filterModePanel.add(productGroupLabel,
                                 new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));

        productGroupCombo = new javax.swing.JComboBox();
        productGroupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
                        8));
        // A new product grouping also goes through refreshListLayout, just like the warehouse
        // grouping.
        productGroupCombo.addActionListener(new ProductFilterComboActionListener());
        this.filterModePanel.add(productGroupCombo,
                                 new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));

        negativeStockCheck = new javax.swing.JCheckBox();
        negativeStockCheck.setText(resourceBundle.getString("SCREENING_NEGATIVE_STOCK"));
        // Selected by default, so a first query already drops rows without positive available
        // stock. listEntity reads its state on each query.
        negativeStockCheck.setSelected(true);
        // Spans three grid columns so the longer checkbox text is not squeezed into the label
        // column.
        this.filterModePanel.add(negativeStockCheck,
                                 new GridBagConstraints(1, 6, 3, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));

        filterBottomPanel = new JPanel();
        filterBottomPanel.setLayout(new BorderLayout());
        // Filler with vertical weight 1 in the last row. It pushes the filter controls to the top
        // of the panel.
        this.filterModePanel.add(filterBottomPanel,
                                 new GridBagConstraints(2, 7, 1, 1, 0.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));

        // The editing buttons are hidden because all edit privileges are off in checkPrivileges.
        newButton.setVisible(false);
        deleteButton.setVisible(false);
        saveButton.setVisible(false);
        cancelButton.setVisible(false);
        // Hides the toolbar item right after the refresh button, which the other hidden buttons no
        // longer need.
        mainToolBar.getComponent(mainToolBar.getComponentIndex(refreshButton) +
                                 1).setVisible(false);
        // Spread view created empty. prepared sets its value columns and spec keys, and
        // refreshListLayout sets its key columns.
        spreadDataSet = new TdDataSet();
        spreadCheck = new JCheckBox();
        spreadCheck.addActionListener(new SpreadedCheckActionListener());
        spreadCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        // Starts unselected, so the plain dataset is shown first. refreshListLayout enables it
        // only for product-level grouping.
        spreadCheck.setSelected(false);
        mainToolBar.add(spreadCheck);

        GridBagLayout footerGridBagLayout = new GridBagLayout();
        // Footer grid with 5-pixel margins. The caption and the total value sit in columns 1 and
        // 2.
        footerGridBagLayout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
        this.footerExtendedPanel.setLayout(footerGridBagLayout);

        totalQtyCaption = new javax.swing.JLabel();
        totalQtyCaption.setText(DataModel.getDefault().getLabel("TTL_QTY"));
        this.footerExtendedPanel.add(totalQtyCaption,
                                     new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));

        totalQtyLabel = new JdbLabel();
        // Shows "0" until prepared binds the label to the TTL_QTY_ACBL column and data arrives.
        totalQtyLabel.setText("0");
        totalQtyLabel.setDataSet(this.dataSet);
        this.footerExtendedPanel.add(totalQtyLabel,
                                     new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));

        footerSpacerPanel = new JPanel();
        footerSpacerPanel.setLayout(new BorderLayout());
        // Horizontal weight 2.0 gives this spacer all the spare footer width.
        this.footerExtendedPanel.add(footerSpacerPanel,
                                     new GridBagConstraints(3, 0, 1, 1, 2.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Makes column visibility, sort items and spread keys follow the two grouping combos. Loaded
     * rows are discarded, so a grouping change requires a new query. Both combos must already hold
     * CodeValue selections, which prepared sets up.
     */
    private void refreshListLayout() {
        // The table and the spread view are detached, and the data emptied, before column
        // visibility changes, so neither view renders while the layout is being rebuilt.
        this.listTable.setDataSet(null);
        this.spreadDataSet.setDataSet(null);
        this.dataSet.empty();
        // The modified flag is reset after emptying, so the removed rows do not count as a pending
        // change.
        this.setModified(false);

        // The code, not the description, drives every branch below. A null selection fails on this
        // cast chain.
        String warehouseGroupCode = ((CodeValue) warehouseGroupCombo.getSelectedItem()).code.toString();
        String productGroupCode = ((CodeValue) productGroupCombo.getSelectedItem()).code.toString();

        // Exactly one pair of warehouse-level columns is shown for the selected grouping; an empty
        // or unknown code hides all three pairs.
        if (warehouseGroupCode.equals("WAREHOUSE")) {
            this.dataSet.getColumn("WAREH_NUM").setVisible(1);
            this.dataSet.getColumn("WAREH_NAME").setVisible(1);
            this.dataSet.getColumn("UNIT_CODE").setVisible(0);
            this.dataSet.getColumn("UNIT_NAME").setVisible(0);
            this.dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
            this.dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
        } else if (warehouseGroupCode.equals("WAREH_OWNER")) {
            this.dataSet.getColumn("UNIT_CODE").setVisible(1);
            this.dataSet.getColumn("UNIT_NAME").setVisible(1);
            this.dataSet.getColumn("WAREH_NUM").setVisible(0);
            this.dataSet.getColumn("WAREH_NAME").setVisible(0);
            this.dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
            this.dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
        } else if (warehouseGroupCode.equals("FISCAL_UNIT")) {
            this.dataSet.getColumn("FSCL_UNIT_CODE").setVisible(1);
            this.dataSet.getColumn("FSCL_UNIT_NAME").setVisible(1);
            this.dataSet.getColumn("UNIT_CODE").setVisible(0);
            this.dataSet.getColumn("UNIT_NAME").setVisible(0);
            this.dataSet.getColumn("WAREH_NUM").setVisible(0);
            this.dataSet.getColumn("WAREH_NAME").setVisible(0);
        } else {
            this.dataSet.getColumn("UNIT_CODE").setVisible(0);
            this.dataSet.getColumn("UNIT_NAME").setVisible(0);
            this.dataSet.getColumn("WAREH_NUM").setVisible(0);
            this.dataSet.getColumn("WAREH_NAME").setVisible(0);
            this.dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
            this.dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
        }

        // Visibility is set per product grouping; columns not named in a branch keep whatever
        // visibility they had before.
        if (productGroupCode.equals("PRODUCT")) {
            this.dataSet.getColumn("PROD_CODE").setVisible(1);
            this.dataSet.getColumn("PROD_NAME").setVisible(1);
            this.dataSet.getColumn("COLOR_CODE").setVisible(1);
            this.dataSet.getColumn("COLOR_NAME").setVisible(1);
            this.dataSet.getColumn("SPEC_NUM").setVisible(1);
            this.dataSet.getColumn("SPEC_NAME").setVisible(1);
            this.dataSet.getColumn("EDITION_DESC").setVisible(1);
            this.dataSet.getColumn("BRAND_NAME").setVisible(1);
            // In the product-level layout the class code stays hidden, because the product code
            // identifies each row.
            this.dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
            this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
            this.dataSet.getColumn("UNIT_PRICE").setVisible(1);
        } else if (productGroupCode.equals("PROD_CLS")) {
            this.dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
            this.dataSet.getColumn("PROD_NAME").setVisible(1);
            this.dataSet.getColumn("EDITION_DESC").setVisible(1);
            this.dataSet.getColumn("BRAND_NAME").setVisible(1);
            this.dataSet.getColumn("UNIT_PRICE").setVisible(1);
            this.dataSet.getColumn("PROD_CODE").setVisible(0);
            this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
            this.dataSet.getColumn("COLOR_CODE").setVisible(0);
            this.dataSet.getColumn("COLOR_NAME").setVisible(0);
            this.dataSet.getColumn("SPEC_NUM").setVisible(0);
            this.dataSet.getColumn("SPEC_NAME").setVisible(0);
        } else if (productGroupCode.equals("PROD_CAT")) {
            // Grouping by category keeps only the category name among the product columns.
            this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
            this.dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
            this.dataSet.getColumn("PROD_CODE").setVisible(0);
            this.dataSet.getColumn("PROD_NAME").setVisible(0);
            this.dataSet.getColumn("BRAND_NAME").setVisible(0);
            this.dataSet.getColumn("UNIT_PRICE").setVisible(0);
            this.dataSet.getColumn("COLOR_CODE").setVisible(0);
            this.dataSet.getColumn("COLOR_NAME").setVisible(0);
            this.dataSet.getColumn("SPEC_NUM").setVisible(0);
            this.dataSet.getColumn("SPEC_NAME").setVisible(0);
            this.dataSet.getColumn("EDITION_DESC").setVisible(0);
        } else if (productGroupCode.equals("PROD_COLOR")) {
            this.dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
            this.dataSet.getColumn("COLOR_CODE").setVisible(1);
            this.dataSet.getColumn("PROD_NAME").setVisible(1);
            this.dataSet.getColumn("COLOR_NAME").setVisible(1);
            this.dataSet.getColumn("EDITION_DESC").setVisible(0);
            this.dataSet.getColumn("PROD_CODE").setVisible(0);
            this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
            this.dataSet.getColumn("BRAND_NAME").setVisible(1);
            this.dataSet.getColumn("UNIT_PRICE").setVisible(1);
            this.dataSet.getColumn("SPEC_NUM").setVisible(0);
            this.dataSet.getColumn("SPEC_NAME").setVisible(0);
        } else if (productGroupCode.equals("PROD_SPEC")) {
            this.dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
            this.dataSet.getColumn("PROD_NAME").setVisible(1);
            this.dataSet.getColumn("SPEC_NUM").setVisible(1);
            this.dataSet.getColumn("SPEC_NAME").setVisible(1);
            this.dataSet.getColumn("EDITION_DESC").setVisible(0);
            this.dataSet.getColumn("PROD_CODE").setVisible(0);
            this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
            this.dataSet.getColumn("BRAND_NAME").setVisible(1);
            this.dataSet.getColumn("UNIT_PRICE").setVisible(1);
            this.dataSet.getColumn("COLOR_CODE").setVisible(0);
            this.dataSet.getColumn("COLOR_NAME").setVisible(0);
        } else if (productGroupCode.equals("BRAND")) {
            // Grouping by brand keeps only the brand name among the product columns it sets.
            this.dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
            this.dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
            this.dataSet.getColumn("PROD_CODE").setVisible(0);
            this.dataSet.getColumn("PROD_NAME").setVisible(0);
            this.dataSet.getColumn("BRAND_NAME").setVisible(1);
            this.dataSet.getColumn("COLOR_NAME").setVisible(0);
            this.dataSet.getColumn("SPEC_NUM").setVisible(0);
            this.dataSet.getColumn("SPEC_NAME").setVisible(0);
            this.dataSet.getColumn("EDITION_DESC").setVisible(0);
            this.dataSet.getColumn("UNIT_PRICE").setVisible(0);
        } else {
            // This fallback is the only branch that touches BRAND_ID.
            this.dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
            this.dataSet.getColumn("PROD_CODE").setVisible(0);
            this.dataSet.getColumn("PROD_NAME").setVisible(0);
            this.dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
            this.dataSet.getColumn("BRAND_ID").setVisible(0);
            this.dataSet.getColumn("BRAND_NAME").setVisible(0);
            this.dataSet.getColumn("UNIT_PRICE").setVisible(0);
            this.dataSet.getColumn("COLOR_CODE").setVisible(0);
            this.dataSet.getColumn("COLOR_NAME").setVisible(0);
            this.dataSet.getColumn("SPEC_NUM").setVisible(0);
            this.dataSet.getColumn("SPEC_NAME").setVisible(0);
            this.dataSet.getColumn("EDITION_DESC").setVisible(0);
        }

        if ((productClassFilter != null) &&
            (productClassFilter.length() > 0)) {
            // Property fields are separated by "+". A "PROD_CAT_ID@n" entry, optionally followed
            // by a "{...}" part, maps to the column "PROD_CAT_ID_n". For example,
            // "PROD_CAT_ID@12{X}" gives prodCatId 12 and column PROD_CAT_ID_12.
            for (String filterStr : productClassFilter.split("\\+")) {
                // Property columns are shown by default only for product-level groupings; a
                // category column is also shown when grouping by that specific category, and the
                // plain PROD_CAT_ID is shown when grouping by category.
                boolean isVisible = ((productGroupCode.equals("PRODUCT") ||
                                      productGroupCode.equals("PROD_CLS")) ||
                                     productGroupCode.equals("PROD_SPEC") ||
                                     productGroupCode.equals("PROD_COLOR"));
                // Stays 0 for plain field names and is used only for entries in the "@" form.
                int prodCatId = 0;

                if (filterStr.startsWith("PROD_CAT_ID@")) {
                    // If either brace is missing, the number runs to the end of the entry, so
                    // "PROD_CAT_ID@7" gives 7. A non-numeric part makes parseInt throw out of this
                    // method.
                    int endIndex = ((filterStr.contains("{") &&
                                     filterStr.contains("}")) ? filterStr.indexOf("{")
                                                              : filterStr.length());

                    prodCatId = Integer.parseInt(filterStr.substring(filterStr.indexOf("@") +
                                                                     1, endIndex));
                    filterStr = ("PROD_CAT_ID_" + prodCatId);
                    isVisible = (isVisible ||
                                 productGroupCode.equals("PROD_CAT@" +
                                                         prodCatId));
                } else if (productGroupCode.equals("PROD_CAT") &&
                           filterStr.equals("PROD_CAT_ID")) {
                    isVisible = true;
                }

                // The lookup uses the entry text after the "@" rewrite, the column name the
                // extender gives a "PROD_CAT_ID@n" entry.
                Column column = this.dataSet.hasColumn(filterStr);

                // Entries with no matching column in dataSet are skipped, so unknown field names
                // in the parameter have no effect.
                if (column != null) {
                    // Prefer the picklist column that resolves this property field
                    for (int i = 0; i < this.dataSet.getColumnCount(); i++) {
                        Column tmpCol = this.dataSet.getColumn(i);

                        // A picklist column whose single destination is the property field is
                        // preferred, so the readable lookup value is shown instead of the raw id.
                        if ((tmpCol.getPickList() != null) &&
                            (tmpCol.getPickList().getDestinationColumns().length == 1) &&
                            tmpCol.getPickList().getDestinationColumns()[0].equals(filterStr)) {
                            // When several picklist columns point at the field, the last one in
                            // column order wins. In that case the raw property column's own
                            // visibility is left unchanged.
                            column = tmpCol;
                        }
                    }

                    // For example, under BRAND grouping, a "COLOR" entry with a matching column is
                    // hidden, while under PROD_CLS grouping it is shown.
                    column.setVisible(isVisible ? 1 : 0);
                }
            }
        }

        // Sort items are rebuilt from the columns now visible so the sort panel matches the new
        // layout.
        this.sortItems.clear();
        SortItemsHelper.load(this.sortItems, this.dataSet, this.omitSortItems);
        this.sortListPanel.setItems(this.sortItems);

        // Spreading by spec is offered only for product-level grouping; the key columns add
        // warehouse or owner keys to match the warehouse grouping, and the product class key
        // carries the property field list built in prepared.
        if (productGroupCode.equals("PRODUCT")) {
            // The key strings are passed to the spread view as written. The three branches differ
            // only in their leading warehouse or owner key.
            if (warehouseGroupCode.equals("WAREHOUSE")) {
                this.spreadDataSet.setKeyColumns(new String[]{
                                "WAREH_NUM=UNIT_CODE;UNIT_NAME;WAREH_ID;WAREH_NAME",
                                "PROD_CLS_CODE:*=" +
                        this.propertyFieldNames.toString(), "COLOR_CODE=COLOR_ID;COLOR_NAME",
                                "EDITION=EDITION_DESC",
                                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"
                        });
            } else if (warehouseGroupCode.equals("WAREH_OWNER")) {
                this.spreadDataSet.setKeyColumns(new String[]{
                                "UNIT_CODE=UNIT_NAME",
                                "PROD_CLS_CODE:*=" +
                        this.propertyFieldNames.toString(), "COLOR_CODE=COLOR_ID;COLOR_NAME",
                                "EDITION=EDITION_DESC",
                                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"
                        });
            } else {
                this.spreadDataSet.setKeyColumns(new String[]{
                                "PROD_CLS_CODE:*=" +
                                this.propertyFieldNames.toString(), "COLOR_CODE=COLOR_ID;COLOR_NAME",
                                "EDITION=EDITION_DESC",
                                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"
                        });
            }

            // The checkbox keeps its selected state while disabled, so going back to product
            // grouping restores spread mode if it was on.
            spreadCheck.setEnabled(true);
        } else {
            spreadCheck.setEnabled(false);
        }

        // The spread view is applied only when the checkbox is both enabled and selected, so
        // switching away from product grouping always falls back to the plain dataset.
        this.applySpreadMode((spreadCheck.isEnabled() &&
                              spreadCheck.isSelected()) ? true : false);
        // Re-positions on the current row of whichever dataset the table now shows, so the view
        // refreshes after the rebind.
        listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
    }

    /**
     * rccId is the circle to apply, or null to take it from the combo, which is what the combo
     * listener passes. It needs rccRecordSet to be loaded and to contain that circle.
     */
    private void updateUnitFilter(String rccId) {
        if (rccId == null) {
            // With a null argument the combo must have a selection, or this cast chain throws.
            rccId = ((CodeValue) rccCombo.getSelectedItem()).code.toString();
        }

        // Assumes rccId is present in rccRecordSet; locate is expected to find the row, and
        // getRecord is then read for UNIT_HIER_ID without checking the result.
        int row = rccRecordSet.locate(0, "RCC_ID", rccId, 32);
        String unitHierId = rccRecordSet.getRecord(row).getField("UNIT_HIER_ID").getString();

        // Filter variables are rewritten only when the unit hierarchy actually changes, so
        // switching between retail circles that share a hierarchy leaves the panel variables as
        // they are.
        if (!unitHierId.equals(currentUnitHierId)) {
            // The remembered hierarchy is updated before the variables, so a repeated call with
            // the same circle does nothing.
            currentUnitHierId = unitHierId;

            // With a hierarchy the panel runs in mode "L" and also admits "VE" units besides the
            // deliverable warehouse types; without one it runs in mode "O" limited to the
            // deliverable types. For example, types "WH;SH" give UNIT_TYPES "WH;SH;VE" in mode
            // "L".
            if ((currentUnitHierId != null) && (currentUnitHierId.length() > 0)) {
                this.dataSetFilterPanel.getVariables().put("MODE", "L");
                this.dataSetFilterPanel.getVariables().put("UNIT_HIER_ID",
                                                           currentUnitHierId);
                this.dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE",
                                                           deliverableWarehouseTypes);
                this.dataSetFilterPanel.getVariables().put("UNIT_TYPES",
                                                           deliverableWarehouseTypes.concat(";VE"));
            } else {
                // Null is written for the hierarchy and selectable types so values left by an
                // earlier circle with a hierarchy do not carry over.
                this.dataSetFilterPanel.getVariables().put("MODE", "O");
                this.dataSetFilterPanel.getVariables().put("UNIT_HIER_ID",
                                                           null);
                this.dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE",
                                                           null);
                this.dataSetFilterPanel.getVariables().put("UNIT_TYPES",
                                                           deliverableWarehouseTypes);
            }
        }
    }

    /**
     * Runs the remote query for the current selections and returns the filled record set to the
     * base frame. params must be a HashMap, because the bound tree is stored in it under "bound".
     */
    @Override
    protected Object listEntity(Object params) throws Exception {
        String rccId = null;

        // A retail circle is required; focus is moved to the combo before the error so the user
        // lands on the missing field.
        if (rccCombo.getSelectedItem() == null) {
            rccCombo.requestFocusInWindow();
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                    .getSentence("MSG_FIELD_IS_REQUIRED"),
                    DataModel.getDefault().getCaption("RCC")));
        } else {
            rccId = ((CodeValue) rccCombo.getSelectedItem()).code.toString();
        }

        // Both grouping combos need a selection here as well; the blank entry sends an empty code.
        String warehouseGroupCode = ((CodeValue) warehouseGroupCombo.getSelectedItem()).code.toString();
        String productGroupCode = ((CodeValue) productGroupCombo.getSelectedItem()).code.toString();

        // Sent to the service with keys WAREHOUSE and PRODUCT, which carry the same codes
        // refreshListLayout used for the visible columns.
        HashMap groupBys = new HashMap();

        groupBys.put("WAREHOUSE", warehouseGroupCode);
        groupBys.put("PRODUCT", productGroupCode);

        // The bound tree is cleared on every query, so the negative-stock condition is present
        // only while the checkbox is selected.
        boundTree.clear();

        if (negativeStockCheck.isSelected()) {
            // The leaf hangs under an AND root node, which is the root the tree is sent with.
            boundTree.setRoot(new ConditionJointNode("AND"));

            // The condition keeps only rows where on-hand minus committed (minus the omni-channel
            // holding column when configured) is greater than zero. For example, 10 on hand, 4
            // committed and 3 held gives 3, which is kept; 10, 7 and 3 gives 0, which is dropped.
            ConditionLeafNode leafNode = new ConditionLeafNode("A.STK_ON_HAND - A.QTY_CMTD" +
                                                               ((omniHoldingField !=
                                                                 null)
                                                                ? " - A." +
                                                                               omniHoldingField
                                                                : ""), 1, ">");

            // The condition's right-hand value is zero, so stock equal to zero is dropped along
            // with negative stock.
            leafNode.setNumber(BigDecimal.ZERO);
            boundTree.addChildLast(boundTree.getRoot(), leafNode);
        }

        ((java.util.HashMap) params).put("bound", this.boundTree);

        // A new stub is created on the default consumer's session for every query.
        PublishedStock stock = new RMIProxy(Consumer.getDefaultConsumer()
                                                                     .getSession())
                .newStub(PublishedStock.class);
        VariantHolder total = new VariantHolder();
        VariantHolder message = new VariantHolder();

        // Preset to an empty TransientRecordSet, so total holds a record set before the remote
        // call fills it.
        total.value = new TransientRecordSet();

        // The stub fills total with the result set and message with the error text; a false return
        // is raised as a RemoteException carrying that text.
        if (!stock.list(rccId, groupBys, params, total, message)) {
            throw new RemoteException((String) message.value);
        }

        // The result is returned unconverted, so the base frame receives whatever record set the
        // service placed in total.
        return total.value;
    }

    /**
     * Attaches picker dialogs to the PROD_CODE and BRAND_NAME condition items, then reloads the
     * sort list from the columns dataSet has at call time.
     */
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(this.conditionItems,
                                        new String[]{"PROD_CODE", "BRAND_NAME"},
                                        new ConditionValuePickable() {
                                            public boolean pick(
                                                    ConditionItem conditionItem,
                                                    VariantHolder<Object> value) {
                                                Object newVal = null;

                                                // A single selection sets a plain string and several
                                                // set a string array; when nothing is picked the
                                                // value stays unchanged and false is returned.
                                                if (conditionItem.name.equals(
                                                         "PROD_CODE")) {
                                                    // A null result leaves newVal null, so the condition
                                                    // keeps its previous value and false is returned.
                                                    RecordSet prodRs = ProductSelectDialog.select(PublishedStockFrame.this,
                                                                                                  null, true, false);

                                                    if (prodRs != null) {
                                                        // For example, picking three products gives a
                                                        // three-element String array of product codes, and
                                                        // picking one gives a single String.
                                                        if (prodRs.recordCount() >
                                                            1) {
                                                            newVal = new String[prodRs.recordCount()];

                                                            for (int i = 0;
                                                                 i <
                                                                 prodRs.recordCount();
                                                                 i++) {
                                                                ((String[]) newVal)[i] = prodRs.getRecord(i)
                                                                                               .getField("PROD_CODE")
                                                                                               .getString();
                                                            }
                                                        } else {
                                                            newVal = prodRs.getRecord(0)
                                                                           .getField("PROD_CODE")
                                                                           .getString();
                                                        }
                                                    }
                                                } else if (conditionItem.name.equals(
                                                                   "BRAND_NAME")) {
                                                    // Brands are matched by BRAND_NAME, not by id, so
                                                    // the condition value is the readable name.
                                                    RecordSet brandRs = new BrandFrame().select(PublishedStockFrame.this,
                                                                                                null, true, false);

                                                    if (brandRs != null) {
                                                        if (brandRs.recordCount() >
                                                            1) {
                                                            newVal = new String[brandRs.recordCount()];

                                                            for (int i = 0;
                                                                 i <
                                                                 brandRs.recordCount();
                                                                 i++) {
                                                                ((String[]) newVal)[i] = brandRs.getRecord(i)
                                                                                                .getField("BRAND_NAME")
                                                                                                .getString();
                                                            }
                                                        } else {
                                                            newVal = brandRs.getRecord(0)
                                                                            .getField("BRAND_NAME")
                                                                            .getString();
                                                        }
                                                    }
                                                }

                                                if (newVal != null) {
                                                    value.value = newVal;
                                                }

                                                if (newVal != null) {
                                                    return true;
                                                } else {
                                                    return false;
                                                }
                                            }
                                        }); this.sortItems.clear();
        // The sort list is rebuilt here and again in refreshListLayout whenever the layout
        // changes, so it tracks the visible columns.
        SortItemsHelper.load(this.sortItems, this.dataSet, this.omitSortItems);
        this.sortListPanel.setItems(this.sortItems);
    }

    /**
     * The indexes read here must match the slots filled in prepareData: 0 colors, 1 specs, 2 and 3
     * the grouping codes, 4 retail circles, 5 to 7 spec spreading data, 8 editions, 9 brands, 10
     * categories.
     */
    protected void prepared(Object preparedData) throws Exception {
        // The lookup datasets are filled first, so the picklists can resolve names as soon as
        // query rows arrive.
        Object[] preparedDataList = (Object[]) preparedData;

        DataSetHelper.loadFromRecordSet(this.colorDataSet,
                                        (RecordSet) preparedDataList[0]);
        DataSetHelper.loadFromRecordSet(this.specDataSet,
                                        (RecordSet) preparedDataList[1]);
        DataSetHelper.loadFromRecordSet(this.editionDataSet,
                                        (RecordSet) preparedDataList[8]);
        DataSetHelper.loadFromRecordSet(this.brandDataSet,
                                        (RecordSet) preparedDataList[9]);
        DataSetHelper.loadFromRecordSet(this.categoryDataSet,
                                        (RecordSet) preparedDataList[10]);

        // Also kept as a RecordSet, because updateUnitFilter locates circles in it by RCC_ID.
        rccRecordSet = (RecordSet) preparedDataList[4];
        DataSetHelper.loadFromRecordSet(this.rccDataSet,
                                        rccRecordSet);

        Vector warehouseGroupComboVector = new Vector();

        // A blank first entry allows "no grouping", so each found code's combo index is its record
        // index plus 1.
        warehouseGroupComboVector.add(new CodeValue("", ""));

        // Stays 0, the blank entry, when no WAREHOUSE code exists. For example, codes WAREH_OWNER
        // and then WAREHOUSE give index 2.
        int warehGrpByIndex = 0;

        for (int i = 0;
             i <
             ((RecordSet) preparedDataList[2]).recordCount();
             i++) {
            if (((RecordSet) preparedDataList[2]).getRecord(i).getField("CODE")
                                                 .getString().equals("WAREHOUSE")) {
                warehGrpByIndex = i + 1;
            }

            warehouseGroupComboVector.add(new CodeValue(((RecordSet) preparedDataList[2]).getRecord(i)
                                                                                                .getField("CODE")
                                                                                                .getString(),
                                                        ((RecordSet) preparedDataList[2]).getRecord(i)
                                                        .getField("DESCRIPTION")
                                                        .getString()));
        }

        warehouseGroupCombo.setModel(new DefaultComboBoxModel(
                                             warehouseGroupComboVector));

        Vector productGroupComboVector = new Vector();

        productGroupComboVector.add(new CodeValue("", ""));

        // Works the same way for the PRODUCT code: 0 when it is absent, otherwise its record index
        // plus 1.
        int prodGrpByIndex = 0;

        for (int i = 0;
             i <
             ((RecordSet) preparedDataList[3]).recordCount();
             i++) {
            if (((RecordSet) preparedDataList[3]).getRecord(i).getField("CODE")
                                                 .getString().equals("PRODUCT")) {
                prodGrpByIndex = i + 1;
            }

            productGroupComboVector.add(new CodeValue(((RecordSet) preparedDataList[3]).getRecord(i)
                                                                                               .getField("CODE")
                                                                                               .getString(),
                                                      ((RecordSet) preparedDataList[3]).getRecord(i)
                                                      .getField("DESCRIPTION")
                                                      .getString()));
        }

        productGroupCombo.setModel(new DefaultComboBoxModel(
                                           productGroupComboVector));

        // No blank entry is added here. An empty circle list leaves the combo without a selection,
        // which listEntity then reports as a missing required field.
        Vector rccIdComboVector = new Vector();

        for (int i = 0;
             i <
             rccRecordSet.recordCount();
             i++) {
            rccIdComboVector.add(new CodeValue(rccRecordSet.getRecord(i)
                                                                     .getField("RCC_ID")
                                                                     .getString(),
                                               rccRecordSet.getRecord(i)
                                               .getField("RCC_NAME").getString()));
        }

        rccCombo.setModel(new DefaultComboBoxModel(rccIdComboVector));

        // The parameter is a ";"-separated list of key=value pairs; only the PROD_CLS entry is
        // kept as the product class property filter.
        if ((queryPropertyFields != null) &&
            (queryPropertyFields.length() > 0)) {
            // For example, "PROD_CLS=PROD_CAT_ID@12+COLOR;OTHER=X" sets productClassFilter to
            // "PROD_CAT_ID@12+COLOR". The key comparison ignores case, and a later PROD_CLS entry
            // replaces an earlier one.
            for (String tmpStr : queryPropertyFields.split(";")) {
                String[] splitTmpStr = tmpStr.split("=");

                if ((splitTmpStr.length >= 2) &&
                    splitTmpStr[0].equalsIgnoreCase("PROD_CLS")) {
                    productClassFilter = splitTmpStr[1];
                }
            }
        }

        // This base list must be in place before the extender appends the configured property
        // fields, because refreshListLayout embeds it in the spread key columns.
        propertyFieldNames.append(
                "PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;YEAR_VAL;SEASON;SEASON_DESC;UNIT_PRICE");

        if ((productClassFilter != null) &&
            (productClassFilter.length() > 0)) {
            // The extender receives dataSet and propertyFieldNames, so whatever it contributes is
            // in place before refreshListLayout reads both below.
            DocProductClassColumnsExtender.extend(this.productClassFilter,
                                                  this.dataSet,
                                                  propertyFieldNames,
                                                  "PROD_CAT_NAME");
        }

        // Bound here by name, so the label shows the aggregate column that jbInit renamed.
        this.totalQtyLabel.setColumnName("TTL_QTY_ACBL");

        // The header mode, fixed line count and spec group map all come from SpecHelper. Headers
        // are grouped by each row's SPEC_GRP_ID.
        this.listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        this.listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        this.listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        this.listTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        this.spreadDataSet.setValueColumns(new String[]{"QTY_ACBL=#S"});

        // Only QTY_ACBL is enabled as a value column in the spread view.
        this.spreadDataSet.setEnabledValueColumns(new String[]{"QTY_ACBL"});
        // Slots 5 to 7 supply the spec values, their captions and the default spec number that
        // SPEC_NUM is spread across.
        this.spreadDataSet.setExpandedKeyValues((ArrayList) preparedDataList[5]);
        this.spreadDataSet.setExpandedKeyCaptions((HashMap) preparedDataList[6]);
        this.spreadDataSet.setExpandedKeyName("SPEC_NUM");
        this.spreadDataSet.setDefaultExpandedKeyValue((Variant) preparedDataList[7]);
        // The layout is built once here with the fresh combo models; selecting the defaults
        // afterwards fires the combo listeners, which rebuild the layout and the unit filter.
        this.refreshListLayout();
        // Filter panel variable carrying the same privilege code that checkPrivileges validates.
        this.dataSetFilterPanel.getVariables().put("PRIV_WAREH",
                "PUBLISHED_STOCK_VIEW");

        // Selecting the first retail circle fires the combo listener, which sets the initial unit
        // filter variables.
        if (rccRecordSet.recordCount() > 0) {
            rccCombo.setSelectedIndex(0);
        }

        // Index 0, the blank entry, is chosen when the default code was not among the system
        // codes.
        warehouseGroupCombo.setSelectedIndex(warehGrpByIndex);
        productGroupCombo.setSelectedIndex(prodGrpByIndex);
    }

    /**
     * Runs before prepared; the array slot order is the contract shared with prepared.
     */
    protected Object prepareData() throws Exception {
        // Tells the base frame which remote entity interface this frame lists.
        entityClass = PublishedStock.class;

        // Eleven slots; prepared reads each one at a fixed index, so both methods must change
        // together.
        Object[] preparedDataList = new Object[11];

        preparedDataList[0] = ColorHelper.getRecordSet();
        preparedDataList[1] = SpecHelper.getRecordSet();
        preparedDataList[2] = SysCodeHelper.getRecordSet("WAREH_GRP_BY");
        preparedDataList[3] = SysCodeHelper.getRecordSet("PROD_GRP_BY");
        preparedDataList[4] = RetailCircleHelper.getJoinedRecordSet();
        preparedDataList[5] = SpecHelper.getSpecValues();
        preparedDataList[6] = SpecHelper.getSpecCaptions();
        preparedDataList[7] = SpecHelper.getDefaultSpecNumber();
        preparedDataList[8] = SysCodeHelper.getRecordSet("EDITION");
        preparedDataList[9] = BrandHelper.getRecordSet();
        preparedDataList[10] = ProductCategoryHelper.getRecordSet();

        // Parsed later in prepared. A blank value means no property columns are added.
        this.queryPropertyFields = SysParameterHelper.getValue("STOCK_QUERY_PROPERTY_FIELDS");

        // The "CDO" entry of the pattern table lists types separated by "|", which are converted
        // to ";"; when it is empty the default type is "WH".
        this.deliverableWarehouseTypes = new PatternedCodeTable(SysParameterHelper.getValue(
                "DELIVERABLE_WAREHOUSE_TYPES")).get(new String[]{"CDO"}, null);

        if ((this.deliverableWarehouseTypes != null) &&
            (this.deliverableWarehouseTypes.length() > 0)) {
            // For example, "WH|SH" becomes "WH;SH".
            this.deliverableWarehouseTypes = this.deliverableWarehouseTypes.replaceAll(
                    "\\|", ";");
        } else {
            this.deliverableWarehouseTypes = "WH";
        }

        // The value is trimmed directly, so this parameter must come back as a non-null string.
        String omniHoldingRule = SysParameterHelper.getValue("OMNI_CHANNEL_STOCK_HOLDING_RULE");

        // When the rule is set, its text is used as a column name on alias A and subtracted in the
        // negative-stock condition built by listEntity.
        if (omniHoldingRule.trim().length() > 0) {
            this.omniHoldingField = omniHoldingRule;
        }

        return preparedDataList;
    }

    /**
     * In spread mode the table is set to null first and then to the spread dataset so the table
     * rebuilds its columns; super.tdDataSet follows the active view so the base frame works on the
     * same data.
     */
    private void applySpreadMode(boolean select) {
        // Spread on: the view is attached to dataSet and becomes the base frame's tdDataSet before
        // the table rebinds to it.
        if (select) {
            this.spreadDataSet.setDataSet(this.dataSet);
            super.tdDataSet = this.spreadDataSet;
            this.listTable.setDataSet(null);
            this.listTable.setDataSet(this.spreadDataSet);
        } else {
            // Spread off: the base frame's tdDataSet is cleared and the view detached, so it stops
            // following dataSet while the table shows the plain rows.
            super.tdDataSet = null;
            this.spreadDataSet.setDataSet(null);
            this.listTable.setDataSet(this.dataSet);
        }

        // Re-positions on the current row of the newly bound dataset, then refreshes the status
        // display for it.
        this.listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
        this.showStatus();
    }

    /**
     * Rebuilds the layout after a product grouping change, which also discards the loaded rows.
     */
    private class ProductFilterComboActionListener
            implements java.awt.event.ActionListener {
        public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
            PublishedStockFrame.this.refreshListLayout();
        }
    }

    /**
     * Passes null so updateUnitFilter reads the newly selected circle from the combo.
     */
    private class RccIdComboActionListner
            implements java.awt.event.ActionListener {
        public void actionPerformed(ActionEvent e) {
            updateUnitFilter(null);
        }
    }

    /**
     * Runs after the checkbox has already changed state, so isSelected gives the requested mode.
     */
    private class SpreadedCheckActionListener
            implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            try {
                // Pending edits are posted before switching views; if the post fails, the checkbox
                // is toggled back so it still matches the view on screen.
                PublishedStockFrame.this.listTable.getDataSet().post();
            } catch (DataSetException ex) {
                PublishedStockFrame.this.spreadCheck.setSelected(!PublishedStockFrame.this.spreadCheck.isSelected());

                // A failure goes to the registered dataset exception listeners when there are any;
                // otherwise it is rethrown.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
                                                                              PublishedStockFrame.this.dataSet,
                                                                              PublishedStockFrame.this.listTable,
                                                                              ex));
                } else {
                    // DataSetException is unchecked, which lets it leave actionPerformed when no
                    // listeners are registered.
                    throw ex;
                }

                // Returns without switching, so the table stays on the view matching the restored
                // checkbox.
                return;
            }

            PublishedStockFrame.this.applySpreadMode((PublishedStockFrame.this.spreadCheck.isSelected())
                                                     ? true : false);
        }
    }

    /**
     * Rebuilds the layout after a warehouse grouping change, in the same way as the product
     * listener.
     */
    private class WarehouseGroupComboActionListener
            implements java.awt.event.ActionListener {
        public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
            PublishedStockFrame.this.refreshListLayout();
        }
    }
}
