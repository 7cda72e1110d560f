/*
 * Shows location-level pending stock as a read-only, queryable list. The constructor builds the
 * fixed column set, the grouping combo, the warehouse scope checkboxes and the toolbar toggles.
 * prepareData fetches lookup record sets and one system parameter, and prepared then fills the
 * pick-list data sets and the grouping combo and configures the spread view. listEntity sends the
 * scope checkboxes as a bit mask and the grouping code as a map to the remote StockPending
 * service. Changing the grouping empties dataSet and resets column visibility; scope checkboxes
 * rewrite filter-panel variables; the spread checkbox switches the table between dataSet and a
 * TdDataSet built over it.
 */
package com.jalratro.crosslink.logistics.stock.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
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
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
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
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Insert, modify and delete are cleared both in the constructor and in checkPrivileges, and the
 * new, delete, save and cancel buttons are hidden, so the frame only queries and displays rows.
 */
public class LocationStockPendingFrame extends SingleDataSetFrame {

    /**
     * Adds bit 8 to the scope mask in listEntity and "SW" to the unit types in
     * updateUnitTypeVariables.
     */
    private JCheckBox fiscalWarehouseCheck;

    private JPanel bottomPanel;

    /**
     * Starts selected and stands for bit 1 and unit type "WH"; listEntity reselects it when no
     * scope box is ticked.
     */
    private JCheckBox companyCheck;

    /**
     * Adds bit 2 to the scope mask; rather than adding a unit type it switches the filter panel to
     * the LOWER schema.
     */
    private JCheckBox lowerUnitCheck;

    /**
     * Adds bit 4 to the scope mask and "MW" to the unit types.
     */
    private JCheckBox monitoredWarehouseCheck;

    private JLabel groupByLabel;

    /**
     * Holds CodeValue items from the PROD_GRP_BY code set after a leading empty entry; the
     * selected code drives both column visibility and the PRODUCT value sent to the server.
     */
    private JComboBox productFilterCombo;

    /**
     * Enabled only while the grouping is PRODUCT; spread mode is on only when it is both enabled
     * and selected.
     */
    private JCheckBox spreadOutCheck;

    /**
     * Second view over dataSet used in spread mode; its keys are set in prepared, and it is
     * detached from dataSet whenever the grouping changes.
     */
    private TdDataSet spreadDataSet;

    /**
     * Toggles the footer panel that holds the quantity total.
     */
    private JCheckBox summaryCheck;

    private JLabel sumLabel;

    /**
     * Read-only display of the TTL_QTY aggregate.
     */
    private JdbTextField totalQtyField;

    /**
     * Raw STOCK_QUERY_PROPERTY_FIELDS value: semicolon-separated KEY=VALUE pairs, parsed in
     * prepared.
     */
    private String queryPropertyFields;

    /**
     * Value of the PROD_CLS pair from queryPropertyFields, a '+'-separated list of extra field
     * specs; stays null when no such pair exists.
     */
    private String prodClsExtension;

    /**
     * Semicolon-separated column names carried with PROD_CLS_CODE in the spread keys;
     * DocProductClassColumnsExtender receives it along with dataSet.
     */
    private StringBuffer columnNames = new StringBuffer();

    /**
     * Every column built in initComponents, in the order handed to dataSet.
     */
    private ArrayList<Column> columns = new ArrayList<Column>();

    private JPanel warehouseOptionPanel;

    /**
     * Pick-list sources, created empty in initComponents and filled once in prepared from the
     * record sets returned by prepareData.
     */
    private StorageDataSet brandDataSet;

    private StorageDataSet colorDataSet;

    private StorageDataSet specDataSet;

    private StorageDataSet docTypeDataSet;

    private StorageDataSet stkTypeDataSet;

    private StorageDataSet editionDataSet;

    private StorageDataSet prodCatDataSet;

    private StorageDataSet seasonDataSet;

    /**
     * Construct the frame
     */
    public LocationStockPendingFrame() {
        // This size is replaced by pack() at the end of the constructor, which sizes the frame to
        // its components' preferred sizes.
        setBounds(0, 0, 800, 600);
        // A failure while building components is printed and construction continues.
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cleared after initComponents; checkPrivileges clears them again.
        canInsert = false;
        canModify = false;
        canDelete = false;

        pack();
    }

    /**
     * Component initialization
     *
     * @throws java.lang.Exception
     *             Java Exception
     */
    private void initComponents() throws Exception {
        // Created before the columns so the pick lists below can point at them; they stay empty
        // until prepared loads them.
        brandDataSet = new StorageDataSet();
        colorDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();
        docTypeDataSet = new StorageDataSet();
        stkTypeDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        prodCatDataSet = new StorageDataSet();
        seasonDataSet = new StorageDataSet();

        // Each column is bound to a TABLE.COLUMN model, and later code reaches the columns by the
        // column part, such as PROD_CODE.
        final Column unitCode = new Column();
        unitCode.setVisible(0);
        unitCode.setModel("SYS_UNIT.UNIT_CODE");

        final Column unitName = new Column();
        unitName.setVisible(0);
        unitName.setModel("SYS_UNIT.UNIT_NAME");

        final Column vendeeCode = new Column();
        vendeeCode.setModel("VENDEE.VENDEE_CODE");
        vendeeCode.setVisible(0);

        final Column warehId = new Column();
        warehId.setVisible(0);
        warehId.setModel("LOC_STK_PG.WAREH_ID");

        final Column warehNum = new Column();
        warehNum.setModel("WAREH.WAREH_NUM");

        final Column warehName = new Column();
        warehName.setModel("WAREH.WAREH_NAME");

        final Column locId = new Column();
        locId.setVisible(0);
        locId.setModel("LOC_STK_PG.LOC_ID");

        final Column locNum = new Column();
        locNum.setModel("WAREH_LOC.LOC_NUM");

        final Column locName = new Column();
        locName.setModel("WAREH_LOC.LOC_NAME");
        locName.setVisible(0);

        final Column prodClsId = new Column();
        prodClsId.setVisible(0);
        prodClsId.setModel("PROD_CLS.PROD_CLS_ID");

        final Column prodClsCode = new Column();
        prodClsCode.setVisible(0);
        prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");

        final Column prodId = new Column();
        prodId.setVisible(0);
        prodId.setModel("LOC_STK_PG.PROD_ID");

        final Column prodCode = new Column();
        prodCode.setVisible(0);
        prodCode.setModel("PRODUCT.PROD_CODE");

        final Column prodName = new Column();
        prodName.setVisible(0);
        prodName.setModel("PROD_CLS.PROD_NAME");

        final Column brandId = new Column();
        brandId.setVisible(0);
        brandId.setModel("PROD_CLS.BRAND_ID");

        final Column brandName = new Column();
        brandName.setModel("BRAND.BRAND_NAME");
        // Pick list keyed on BRAND_ID in brandDataSet, showing BRAND_NAME; updateColumnVisibility
        // inspects the destination columns of such pick lists.
        brandName.setPickList(new PickListDescriptor(brandDataSet, new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" }, new String[] { "BRAND_ID" }, "BRAND_NAME", true));

        final Column yearVal = new Column();
        yearVal.setModel("PROD_CLS.YEAR_VAL");

        final Column season = new Column();
        season.setModel("PROD_CLS.SEASON");
        season.setVisible(0);

        final Column seasonDesc = new Column();
        // The pick list matches the row's SEASON against CODE in seasonDataSet and shows
        // DESCRIPTION.
        seasonDesc.setCalcType(3);
        seasonDesc.setPickList(new PickListDescriptor(seasonDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SEASON" }, "DESCRIPTION", true));
        seasonDesc.setModel("SYS_CODE_DESC.SEASON_DESC");

        final Column prodCatId = new Column();
        prodCatId.setVisible(0);
        prodCatId.setModel("PROD_CAT.PROD_CAT_ID");

        final Column prodCatName = new Column();
        prodCatName.setVisible(0);
        prodCatName.setModel("PROD_CAT.PROD_CAT_NAME");
        // Category names are resolved from prodCatDataSet through the row's PROD_CAT_ID.
        prodCatName.setPickList(new PickListDescriptor(prodCatDataSet, new String[] { "PROD_CAT_ID" }, new String[] { "PROD_CAT_NAME" }, new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));

        final Column colorId = new Column();
        colorId.setVisible(0);
        colorId.setModel("COLOR.COLOR_ID");

        final Column colorCode = new Column();
        // Color code and color name both resolve from colorDataSet through the row's COLOR_ID.
        colorCode.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        colorCode.setVisible(0);
        colorCode.setModel("COLOR.COLOR_CODE");

        final Column colorName = new Column();
        colorName.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        colorName.setModel("COLOR.COLOR_NAME");

        final Column specGrpId = new Column();
        specGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
        specGrpId.setVisible(0);

        final Column specId = new Column();
        specId.setVisible(0);
        specId.setModel("SPEC.SPEC_ID");

        final Column specCode = new Column();
        specCode.setModel("SPEC.SPEC_CODE");
        // Spec code, number and name all resolve from specDataSet through the row's SPEC_ID.
        specCode.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        specCode.setVisible(0);

        final Column specNum = new Column();
        specNum.setModel("SPEC.SPEC_NUM");
        specNum.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        specNum.setVisible(0);

        final Column specName = new Column();
        specName.setVisible(0);
        specName.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        specName.setModel("SPEC.SPEC_NAME");

        final Column edition = new Column();
        edition.setModel("PRODUCT.EDITION");
        edition.setVisible(0);

        final Column editionDesc = new Column();
        editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
        // Edition descriptions resolve from the EDITION code set through the row's EDITION value.
        editionDesc.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
        editionDesc.setVisible(0);

        final Column stkType = new Column();
        stkType.setModel("LOC_STK_PG.STK_TYPE");
        stkType.setVisible(0);

        final Column stkTypeDesc = new Column();
        // The filter panel's adjuster removes code OH from the pick list of its own STK_TYPE$DESC
        // column, not from this one.
        stkTypeDesc.setPickList(new PickListDescriptor(stkTypeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "STK_TYPE" }, "DESCRIPTION", true));
        stkTypeDesc.setCalcType(3);
        stkTypeDesc.setModel("SYS_CODE_DESC.STK_TYPE_DESC");

        final Column qty = new Column();
        qty.setModel("LOC_STK_PG.QTY");

        // Same model as qty but renamed TTL_QTY and given a sum aggregate over QTY, so it holds
        // the total of every row; totalQtyField shows it in the footer.
        final Column ttlQty = new Column();
        ttlQty.setModel("LOC_STK_PG.QTY");
        ttlQty.setVisible(0);
        ttlQty.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
        ttlQty.setCalcType(2);
        ttlQty.setColumnName("TTL_QTY");

        columns.addAll(Arrays.asList(new Column[] { unitCode, unitName, vendeeCode, warehId, warehNum, warehName, locId, locNum, locName, prodClsId, prodClsCode, prodId, prodCode,
                prodName, brandId, brandName, prodCatId, prodCatName, yearVal, season, seasonDesc, colorId, colorCode, colorName, specId, specCode, specNum, specGrpId, specName,
                edition, editionDesc, stkType, stkTypeDesc, qty, ttlQty }));

        // Columns are set before open(); rows arrive later through the value returned by
        // listEntity.
        dataSet.setColumns(columns.toArray(new Column[0]));
        dataSet.open();

        // Sized in row heights: a 20-pixel row gives a preferred size of 800 by 340.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 40, listTable.getRowHeight() * 17));

        setTitle(DataModel.getDefault().getCaption("LOC_STK_PG"));

        // Columns 0 and 3 are 5-pixel margins and row 1 a 5-pixel gap; the grouping controls sit
        // in row 0, the scope checkboxes in row 2 and bottomPanel in row 3.
        final GridBagLayout GridBagLayout_1 = new GridBagLayout();
        GridBagLayout_1.columnWidths = new int[] { 5, 0, 0, 5 };
        GridBagLayout_1.rowHeights = new int[] { 0, 5, 0, 5 };

        filterModePanel.setLayout(GridBagLayout_1);

        groupByLabel = new JLabel();
        filterModePanel.add(groupByLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        groupByLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("GROUP_BY"), DataModel.getDefault().getCaption("PRODUCT")));

        productFilterCombo = new JComboBox();
        // A prototype of eight characters fixes the combo width regardless of how long the
        // descriptions are.
        productFilterCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        // The listener is attached before prepared fills the combo, so selecting the default entry
        // there can already trigger updateColumnVisibility.
        productFilterCombo.addItemListener(new ProductFilterComboItemListener());
        filterModePanel.add(productFilterCombo, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        warehouseOptionPanel = new JPanel();
        final GridBagLayout GridBagLayout_2 = new GridBagLayout();
        warehouseOptionPanel.setLayout(GridBagLayout_2);
        filterModePanel.add(warehouseOptionPanel, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        companyCheck = new JCheckBox();
        companyCheck.setSelected(true);
        // companyCheck reuses the fiscal warehouse listener; all four scope boxes end in
        // updateUnitTypeVariables.
        companyCheck.addActionListener(new FiscalWarehouseCheckActionListener());
        warehouseOptionPanel.add(companyCheck, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        companyCheck.setText(DataModel.getDefault().getCaption("COMPANY"));

        lowerUnitCheck = new JCheckBox();
        lowerUnitCheck.addActionListener(new LowerUnitCheckActionListener());
        warehouseOptionPanel.add(lowerUnitCheck, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        lowerUnitCheck.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));

        monitoredWarehouseCheck = new JCheckBox();
        monitoredWarehouseCheck.addActionListener(new WarehouseMoniteredCheckActionListener());
        warehouseOptionPanel.add(monitoredWarehouseCheck, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        monitoredWarehouseCheck.setText(DataModel.getDefault().getCaption("MTRD_WAREH"));

        fiscalWarehouseCheck = new JCheckBox();
        fiscalWarehouseCheck.addActionListener(new FiscalWarehouseCheckActionListener());
        fiscalWarehouseCheck.setText(DataModel.getDefault().getCaption("FISCAL_WAREHOUSE"));
        warehouseOptionPanel.add(fiscalWarehouseCheck, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // Editing buttons are hidden, matching the cleared insert, modify and delete flags.
        newButton.setVisible(false);
        deleteButton.setVisible(false);
        saveButton.setVisible(false);

        cancelButton.setVisible(false);
        // Hides the toolbar component that sits right after refreshButton.
        mainToolBar.getComponent(mainToolBar.getComponentIndex(refreshButton) + 1).setVisible(false);

        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());

        filterModePanel.add(bottomPanel, new GridBagConstraints(1, 3, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // Configured in prepared once the spec values and extension columns are known.
        spreadDataSet = new TdDataSet();

        spreadOutCheck = new JCheckBox();

        spreadOutCheck.addActionListener(new DetailSpreadedCheckActionListener());
        spreadOutCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        spreadOutCheck.setSelected(false);
        // Stays disabled until updateColumnVisibility sees the PRODUCT grouping.
        spreadOutCheck.setEnabled(false);

        mainToolBar.add(spreadOutCheck);

        summaryCheck = new JCheckBox();
        summaryCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("SUMMARY")));
        summaryCheck.setSelected(false);
        summaryCheck.addActionListener(new SummaryCheckActionListener());
        mainToolBar.add(summaryCheck);

        // Hidden at start; only SummaryCheckActionListener makes it visible.
        listFooterPanel.setVisible(false);

        final GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.rowHeights = new int[] { 0, 5 };
        // The last 500-pixel column leaves space to the right of the label and the total field.
        gridBagLayout.columnWidths = new int[] { 5, 0, 0, 500 };

        listFooterPanel.setLayout(gridBagLayout);
        listFooterPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("SUMMARY")),
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        sumLabel = new JLabel();
        sumLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("LOC_STK_PG.QTY")));
        listFooterPanel.add(sumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        totalQtyField = new JdbTextField();
        totalQtyField.setEditable(false);
        totalQtyField.setColumns(12);
        // Bound to dataSet rather than to the spread view, so the total always comes from
        // dataSet's aggregate.
        totalQtyField.setDataSet(dataSet);
        totalQtyField.setColumnName("TTL_QTY");
        listFooterPanel.add(totalQtyField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * View access depends on the LOCATION_STOCK_PENDING_VIEW privilege, checked with
     * Global.UNKNOWN_ID; the editing flags are forced off whatever the result.
     */
    @Override
    protected void checkPrivileges() throws Exception {
        VariantHolder oPrivLvl = new VariantHolder();

        canView = SysUserPaHelper.validate(null, "LOCATION_STOCK_PENDING_VIEW", Global.UNKNOWN_ID, oPrivLvl);

        canInsert = false;
        canModify = false;
        canDelete = false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.jalratro.workbench.framebase.SingleDataSetFrame#prepareData()
     */
    @Override
    protected Object prepareData() throws Exception {
        // Gathers lookup data in a single array that prepared reads by position, so the order here
        // must stay in step with the indexes used there.
        entityClass = Stock.class;

        // Positions: 0 color, 1 spec, 2 grouping codes, 3 document types, 4 stock types, 5 spec
        // values, 6 spec captions, 7 default spec number, 8 edition, 9 brand, 10 season, 11
        // product category.
        Object[] data = new Object[] { ColorHelper.getRecordSet(), SpecHelper.getRecordSet(), SysCodeHelper.getRecordSet("PROD_GRP_BY"), SysCodeHelper.getRecordSet("DOC_TYPE"),
                SysCodeHelper.getRecordSet("STK_TYPE"), SpecHelper.getSpecValues(), SpecHelper.getSpecCaptions(), SpecHelper.getDefaultSpecNumber(),
                SysCodeHelper.getRecordSet("EDITION"), BrandHelper.getRecordSet(), SysCodeHelper.getRecordSet("SEASON"), ProductCategoryHelper.getRecordSet() };
        queryPropertyFields = SysParameterHelper.getValue("STOCK_QUERY_PROPERTY_FIELDS");
        return data;
    }

    /**
     * Loads the lookups, builds the grouping combo, parses the extension parameter, sets up the
     * spread view and the filter panel; the steps run in this order so extension columns exist
     * before the spread keys are built.
     */
    @Override
    protected void prepared(Object data) throws Exception {
        Object[] oData = (Object[]) data;

        DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) oData[0]);
        DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) oData[1]);
        DataSetHelper.loadFromRecordSet(docTypeDataSet, (RecordSet) oData[3]);
        DataSetHelper.loadFromRecordSet(stkTypeDataSet, (RecordSet) oData[4]);
        DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) oData[8]);
        DataSetHelper.loadFromRecordSet(seasonDataSet, (RecordSet) oData[10]);
        DataSetHelper.loadFromRecordSet(prodCatDataSet, (RecordSet) oData[11]);

        // Index 0 is the empty entry added below, so a PRODUCT code at record i lands at combo
        // index i + 1; with codes PROD_CLS then PRODUCT it becomes 2. Without a PRODUCT code the
        // empty entry stays selected.
        int prodGrpByIdx = 0;

        Vector prodGrpBys = new Vector();

        // The empty entry has code "", which selects the all-hidden branch of
        // updateColumnVisibility and is sent as the grouping by listEntity.
        prodGrpBys.add(new CodeValue("", ""));

        for (int i = 0; i < ((RecordSet) oData[2]).recordCount(); i++) {
            if (((RecordSet) oData[2]).getRecord(i).getField("CODE").getString().equals("PRODUCT"))
                prodGrpByIdx = i + 1;

            prodGrpBys.add(new CodeValue(((RecordSet) oData[2]).getRecord(i).getField("CODE").getString(), ((RecordSet) oData[2]).getRecord(i).getField("DESCRIPTION").getString()));
        }

        productFilterCombo.setModel(new DefaultComboBoxModel(prodGrpBys));
        // If this index differs from the current selection the combo fires item events, so
        // updateColumnVisibility runs here, before the extension columns and spread keys below are
        // set up.
        productFilterCombo.setSelectedIndex(prodGrpByIdx);
        DataSetHelper.loadFromRecordSet(brandDataSet, (RecordSet) oData[9]);
        // Parsing "A=1;PROD_CLS=PRODUCT.X+PROD_CAT_ID@5" gives prodClsExtension
        // "PRODUCT.X+PROD_CAT_ID@5"; keys match case-insensitively, pairs without '=' are skipped,
        // and a later PROD_CLS pair overrides an earlier one.
        if (queryPropertyFields != null && queryPropertyFields.length() > 0) {
            String[] combs = queryPropertyFields.split(";");

            for (String comb : combs) {
                String[] c = comb.split("=");

                if (c.length >= 2 && c[0].equalsIgnoreCase("PROD_CLS"))
                    prodClsExtension = c[1];
            }
        }
        // Base product-class columns that travel with PROD_CLS_CODE in the spread key.
        columnNames.append("PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;YEAR_VAL;SEASON;" + "SEASON_DESC");
        if (prodClsExtension != null && prodClsExtension.length() > 0) {
            // Runs before the spread keys are set, so anything it appends to columnNames ends up
            // in the PROD_CLS_CODE key.
            DocProductClassColumnsExtender.extend(prodClsExtension, dataSet, columnNames, "PROD_CAT_NAME");
        }
        // Table headers are grouped through SPEC_GRP_ID using the spec header settings.
        listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // The keys cover every non-value column of dataSet; the PROD_CLS_CODE entry takes the
        // whole columnNames string, and the spec entry names SPEC_GRP_ID, the same column used for
        // header grouping above.
        spreadDataSet.setKeyColumns(new String[] {
                "WAREH_NUM=UNIT_CODE;UNIT_NAME;WAREH_ID;WAREH_NAME",
                "LOC_NUM=LOC_NAME",
                "PROD_CLS_CODE:*=" + columnNames.toString(),
                "COLOR_CODE=COLOR_ID;COLOR_NAME",
                "EDITION=EDITION_DESC",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "STK_TYPE=STK_TYPE_DESC" });
        // QTY is the only value column and the only one enabled.
        spreadDataSet.setValueColumns(new String[] { "QTY=#S" });
        spreadDataSet.setEnabledValueColumns(new String[] { "QTY" });
        // SPEC_NUM is the expanded key; its values and captions come from positions 5 and 6 of the
        // prepared data and its default from position 7.
        spreadDataSet.setExpandedKeyValues((ArrayList) oData[5]);
        spreadDataSet.setExpandedKeyCaptions((HashMap) oData[6]);
        spreadDataSet.setExpandedKeyName("SPEC_NUM");
        spreadDataSet.setDefaultExpandedKeyValue((Variant) oData[7]);

        // adjustFilter below applies this to the data set held by the filter panel.
        dataSetFilterPanel.adjuster = new DataSetFilterPanel.Adjuster() {
            public void adjust(DataSet ds) {
                Column stkTypeColumn = ds.hasColumn("STK_TYPE$DESC");
                if (stkTypeColumn != null) {
                    DataSet pickListDS = stkTypeColumn.getPickList().getPickListDataSet();
                    // 去掉库存类型 "OH"
                    for (int i = pickListDS.rowCount() - 1; i >= 0; i--) {
                        pickListDS.goToRow(i);
                        if (pickListDS.getString("CODE").equals("OH"))
                            pickListDS.deleteRow();
                    }
                }
            }
        };
        dataSetFilterPanel.adjustFilter();
        // Vendee and warehouse pickers in the filter are checked against the same privilege as
        // viewing.
        dataSetFilterPanel.getVariables().put("PRIV_VENDEE", "LOCATION_STOCK_PENDING_VIEW");
        dataSetFilterPanel.getVariables().put("PRIV_WAREH", "LOCATION_STOCK_PENDING_VIEW");

        // Aligns the filter variables with the starting checkbox states: with only companyCheck
        // selected that is schema NORMAL, MODE O and UNIT_TYPE WH.
        updateUnitTypeVariables();
    }

    /**
     * Builds the scope mask and grouping map from the widgets and calls the remote
     * StockPending.listLocation; the base frame receives the returned record set.
     */
    @Override
    protected Object listEntity(Object queryArgument) throws Exception {
        // With no scope box ticked, companyCheck is forced on so the mask is never 0.
        if (!companyCheck.isSelected() && !lowerUnitCheck.isSelected() && !monitoredWarehouseCheck.isSelected() && !fiscalWarehouseCheck.isSelected()) {
            companyCheck.setSelected(true);
        }

        // 仓库单位范围位标志
        int warehUnitScope = 0;

        if (companyCheck.isSelected())
            warehUnitScope |= 1;
        if (lowerUnitCheck.isSelected())
            warehUnitScope |= 2;
        if (monitoredWarehouseCheck.isSelected())
            warehUnitScope |= 4;
        if (fiscalWarehouseCheck.isSelected()) {
            warehUnitScope |= 8;
        }

        // The code of the empty entry is "".
        String prodGrpBy = (((CodeValue) productFilterCombo.getSelectedItem()).code).toString();

        HashMap extendProdGrpByMap = new HashMap();

        extendProdGrpByMap.put("PRODUCT", prodGrpBy);

        VariantHolder pRecordSet = new VariantHolder();

        // Pre-filled with an empty TransientRecordSet; whatever the remote call leaves in value is
        // returned.
        pRecordSet.value = new TransientRecordSet();
        
        VariantHolder pMessage = new VariantHolder();

        // A new proxy stub is made per query; a false result becomes a RemoteException carrying
        // the server's message.
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(StockPending.class).listLocation(warehUnitScope, extendProdGrpByMap, queryArgument,
                pRecordSet, pMessage)) {
            throw new RemoteException((String) pMessage.value);
        }
        return pRecordSet.value;
    }

    /**
     * Detaches the table and the spread view and empties dataSet first, since rows loaded under
     * the old grouping do not fit the new one; setModified(false) keeps the emptied set from
     * counting as an edit.
     */
    private void updateColumnVisibility() {
        listTable.setDataSet(null);
        spreadDataSet.setDataSet(null);
        dataSet.empty();
        setModified(false);

        String prodGrpBy = ((CodeValue) productFilterCombo.getSelectedItem()).code.toString();

        // Per-product grouping: every descriptive column gets flag 1.
        if (prodGrpBy.equals("PRODUCT")) {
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
        } else if (prodGrpBy.equals("PROD_CLS")) {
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
        } else if (prodGrpBy.startsWith("PROD_CAT")) {
            dataSet.getColumn("PROD_CAT_NAME").setVisible(1);

            dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
            dataSet.getColumn("PROD_CODE").setVisible(0);
            dataSet.getColumn("PROD_NAME").setVisible(0);
            dataSet.getColumn("COLOR_CODE").setVisible(0);
            dataSet.getColumn("COLOR_NAME").setVisible(0);
            dataSet.getColumn("SPEC_NAME").setVisible(0);
            dataSet.getColumn("BRAND_NAME").setVisible(0);
            dataSet.getColumn("EDITION_DESC").setVisible(0);
            dataSet.getColumn("YEAR_VAL").setVisible(0);
            dataSet.getColumn("SEASON_DESC").setVisible(0);
        } else if (prodGrpBy.equals("PROD_COLOR")) {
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
        } else if (prodGrpBy.equals("PROD_SPEC")) {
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
        } else if (prodGrpBy.equals("BRAND")) {
            dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
            dataSet.getColumn("PROD_NAME").setVisible(0);

            dataSet.getColumn("SPEC_NAME").setVisible(0);

            dataSet.getColumn("EDITION_DESC").setVisible(0);
            dataSet.getColumn("PROD_CODE").setVisible(0);
            dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
            dataSet.getColumn("COLOR_CODE").setVisible(0);
            dataSet.getColumn("COLOR_NAME").setVisible(0);
            dataSet.getColumn("BRAND_NAME").setVisible(0);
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
        // 如果有自定义扩展字段则按汇总方式设置其可见性
        if (prodClsExtension != null && prodClsExtension.length() > 0) {
            // With "PRODUCT.X+COLOR.Y" the PROD_CLS grouping gives X 0 and Y 1, PRODUCT gives both
            // 1, and BRAND or a category grouping gives both 0.
            String[] extendFields = prodClsExtension.split("\\+");
            for (String fieldStr : extendFields) {
                boolean visible;
                if (prodGrpBy.equals("PRODUCT"))
                    visible = true;
                else {
                    if (prodGrpBy.equals("PROD_CLS") || prodGrpBy.equals("PROD_SPEC") || prodGrpBy.equals("PROD_COLOR")) {
                        if (fieldStr.startsWith("PRODUCT."))
                            visible = false;
                        else
                            visible = true;
                    } else
                        visible = false;
                }
                // The column looked up in dataSet is the part after the first dot, or the whole
                // spec when there is none.
                int index = fieldStr.indexOf(".");
                String fieldName = index < 0 ? fieldStr : fieldStr.substring(index + 1);

                // 如果按照产品分类ID扩展(解析截掉字符串)
                if (fieldStr.startsWith("PROD_CAT_ID@")) {
                    // "PROD_CAT_ID@12{...}" and "PROD_CAT_ID@12" both give id 12 and column
                    // PROD_CAT_ID_12; a non-numeric id makes parseInt throw.
                    int endIndex = -1;
                    if (fieldStr.contains("{") && fieldStr.contains("}")) {
                        endIndex = fieldStr.indexOf("{");
                    } else
                        endIndex = fieldStr.length();

                    int prodCatId = Integer.parseInt(fieldStr.substring(fieldStr.indexOf("@") + 1, endIndex));
                    fieldStr = "PROD_CAT_ID_" + prodCatId;
                    // 如果按该产品分类汇总则显示
                    if (!visible && prodGrpBy.equals("PROD_CAT@" + prodCatId))
                        visible = true;
                    fieldName = "PROD_CAT_ID_" + prodCatId;
                }
                // A spec whose column is not in dataSet changes nothing.
                Column column = dataSet.hasColumn(fieldName);
                if (column != null) {
                    // 若有以该字段为唯一目标列的选择列表列，则改为控制该列
                    for (int i = 0; i < dataSet.getColumnCount(); i++) {
                        // The comparison uses fieldStr, which keeps any table prefix except in the
                        // category form; if several columns match, the last one found is the one
                        // changed.
                        Column c = dataSet.getColumn(i);
                        if (c.getPickList() != null && c.getPickList().getDestinationColumns().length == 1 && c.getPickList().getDestinationColumns()[0].equals(fieldStr))
                            column = c;
                    }
                    column.setVisible(visible ? 1 : 0);
                }
            }
        }
        // Sort items are rebuilt so they reflect the current columns.
        sortItems.clear();
        SortItemsHelper.load(sortItems, dataSet, omitSortItems);
        sortListPanel.setItems(sortItems);

        // Spread mode is offered only for the per-product grouping.
        if (prodGrpBy.equals("PRODUCT")) {
            spreadOutCheck.setEnabled(true);
        } else
            spreadOutCheck.setEnabled(false);
        // Reattaches the table, which was detached at the start of this method.
        setSpreadMode(spreadOutCheck.isEnabled() && spreadOutCheck.isSelected());
        // 刷新
        final DataSet dsource = listTable.getDataSet();
        // Moves to the current row of whichever data set is now attached, which refreshes the
        // table.
        int currentrow = dsource.getRow();
        listTable.getDataSet().goToRow(currentrow);
    }

    /**
     * Points the table, and the inherited tdDataSet field, either at spreadDataSet bound to
     * dataSet or back at dataSet with tdDataSet null.
     */
    private void setSpreadMode(boolean spread) {
        if (spread) {
            spreadDataSet.setDataSet(dataSet);
            tdDataSet = spreadDataSet;
            listTable.setDataSet(spreadDataSet);
        } else {
            tdDataSet = null;
            listTable.setDataSet(dataSet);
        }
        // 刷新
        final DataSet dsource = listTable.getDataSet();
        int currentrow = dsource.getRow();
        listTable.getDataSet().goToRow(currentrow);
        // Updates the status display for the newly attached data set.
        showStatus();
    }

    /**
     * Update unit type variables according to the warehouse unit scope
     * combination value.
     */
    private void updateUnitTypeVariables() {
        // Company plus fiscal warehouse gives "WH;SW"; with the lower unit box also ticked,
        // VISIBLE_UNIT_TYPE becomes "VE;WH;SW", SELECTABLE_UNIT_TYPE "WH;SW" and UNIT_TYPE null.
        String unitTypes = "";

        if (companyCheck.isSelected()) {
            if (unitTypes.length() > 0)
                unitTypes += ';';
            unitTypes += "WH";
        }
        if (monitoredWarehouseCheck.isSelected()) {
            if (unitTypes.length() > 0)
                unitTypes += ';';
            unitTypes += "MW";
        }
        // 查询控制条件中可以选择"免税仓"
        if (this.fiscalWarehouseCheck.isSelected()) {
            if (unitTypes.length() > 0)
                unitTypes += ";";
            unitTypes += "SW";
        }

        // With no type selected the filter still gets "WH".
        if (unitTypes.length() == 0)
            unitTypes = "WH";

        // Lower-unit mode fixes no unit type and only limits which types are shown and selectable.
        if (lowerUnitCheck.isSelected()) {
            dataSetFilterPanel.setSchema("LOWER");

            dataSetFilterPanel.getVariables().put("UNIT_TYPE", null);
            dataSetFilterPanel.getVariables().put("MODE", "L");
            dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE" + ";" + unitTypes);
            dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", unitTypes);
        } else {
            // Normal mode fixes UNIT_TYPE to the collected types and clears the lower-unit limits.
            dataSetFilterPanel.setSchema("NORMAL");

            dataSetFilterPanel.getVariables().put("MODE", "O");
            dataSetFilterPanel.getVariables().put("UNIT_TYPE", unitTypes);
            dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", null);
            dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", null);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.jalratro.workbench.framebase.SingleDataSetFrame#prepareConditions()
     */
    @Override
    protected void prepareConditions() {
        // Associate product code condition item with ProductSelectDialog.
        ConditionItemsHelper.bindPicker(conditionItems, new String[] { "PROD_CODE" }, new ConditionValuePickable() {
            // Handles PROD_CODE only: several selected products become a String[] of codes and one
            // becomes a plain String; cancelling the dialog leaves pValue unchanged and returns
            // false.
            public boolean pick(ConditionItem conditionItem, VariantHolder<Object> pValue) {
                Object value = null;

                if (conditionItem.name.equals("PROD_CODE")) {
                    RecordSet selected = null;

                    if ((selected = ProductSelectDialog.select(LocationStockPendingFrame.this, null, true, false)) != null) {
                        if (selected.recordCount() > 1) {
                            value = new String[selected.recordCount()];
                            for (int i = 0; i < selected.recordCount(); i++) {
                                ((String[]) value)[i] = selected.getRecord(i).getField("PROD_CODE").getString();
                            }
                        } else
                            value = selected.getRecord(0).getField("PROD_CODE").getString();
                    }
                }
                if (value != null)
                    pValue.value = value;
                return value != null;
            }
        });

        // Sort items are loaded from dataSet's columns, skipping omitSortItems.
        sortItems.clear();
        SortItemsHelper.load(sortItems, dataSet, omitSortItems);
        sortListPanel.setItems(sortItems);
    }

    // ActionListeners
    private class DetailSpreadedCheckActionListener implements ActionListener {
        /**
         * Recomputed from both states, so a selected but disabled box still leaves spread mode
         * off.
         */
        public void actionPerformed(final ActionEvent e) {
            setSpreadMode(spreadOutCheck.isEnabled() && spreadOutCheck.isSelected());
        }
    }

    /**
     * Shared by companyCheck and fiscalWarehouseCheck.
     */
    private class FiscalWarehouseCheckActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            updateUnitTypeVariables();
        }
    }

    private class LowerUnitCheckActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            updateUnitTypeVariables();
        }
    }

    private class ProductFilterComboItemListener implements ItemListener {
        /**
         * Swing fires item events for both the deselected and the selected entry, so one change
         * runs updateColumnVisibility twice, each time reading the final selection.
         */
        public void itemStateChanged(ItemEvent e) {
            updateColumnVisibility();
        }
    }

    private class SummaryCheckActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Flips the footer holding TTL_QTY, independent of the box's own selected state.
            listFooterPanel.setVisible(!listFooterPanel.isVisible());
        }
    }

    /**
     * Monitored warehouse changes also only rewrite the filter variables.
     */
    private class WarehouseMoniteredCheckActionListener implements java.awt.event.ActionListener {
        public void actionPerformed(ActionEvent e) {
            updateUnitTypeVariables();
        }
    }
}
