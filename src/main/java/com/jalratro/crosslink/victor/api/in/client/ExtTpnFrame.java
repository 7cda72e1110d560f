/*
 * Builds a Swing master-detail form over TPN records, extended with EXT_TPN attribute columns and
 * an external-system id. The form has three data sets: a master header set, a product-line detail
 * set, and a retailer/shop scope set that is registered as a second detail. The constructor runs
 * initialize, which declares every column, opens the data sets and lays out the master panel, the
 * detail tabs and an operator footer. In the column setup, each code column is paired with a
 * description column whose pick list copies a lookup value back into it. prepareData fixes the
 * record keys and returns eight lookup record sets, which prepared casts back and loads by the
 * same index order into the pick-list data sets. checkPrivileges always turns insert and modify
 * off, and initializeFilter presets a document-date window from a system parameter.
 */
package com.jalratro.crosslink.victor.api.in.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.victor.api.in.intf.ExtTpn;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.sql.Date;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Subclass of MasterDetailFrame that supplies the concrete columns, widgets, keys, lookups and
 * privileges. It fills inherited members such as masterDataSet, detailDataSet, masterPanel,
 * detailPane, formFooterPanel, the can* flags and the key maps rather than declaring its own.
 */
public class ExtTpnFrame extends MasterDetailFrame {
    private JdbLabel oprNumLabel;
    private JdbTextField docDateField;
    private JLabel docDateLabel;
    private JdbTextField tpnNumField;
    private JLabel tpnNumLabel;
    private JPanel basicPanel;
    private JPanel remarksPanel;
    private JScrollPane remarksPane;
    private JdbTextArea remarksArea = new JdbTextArea();
    private JdbTextField attr1Field;
    private JLabel opTimeLabel;
    private JdbLabel oprNameLabel;
    private JLabel oprPromptLabel;
    private JPanel basicPaddingPanel;
    private JPanel formFooterRightPanel;
    /**
     * Lookup rows for the BOOLEAN code table, with CODE and DESCRIPTION columns. It is shared by
     * three pick lists (RSV_UNIT, HAND_ON and SPEC_OFR), so reloading it changes all three at
     * once.
     */
    private StorageDataSet booleanDataSet;
    /**
     * Filled from the TPN_PROG code table in prepared; no column built in initialize takes a pick
     * list from it.
     */
    private StorageDataSet progressDataSet;
    /**
     * Hierarchy rows from SysUnitHierarchyHelper, plus one blank row that prepared inserts at the
     * top; its UNIT_HIER_ID is copied into the master UNIT_HIER_ID column.
     */
    private StorageDataSet unitHierDataSet;
    private StorageDataSet extSysIdDataSet;
    /**
     * Days in the default document-date filter. It stays null when the parameter is absent or not
     * an integer, and null or a value of zero or less makes initializeFilter leave the date bounds
     * untouched.
     */
    private Integer docDays;
    private JLabel extSysIdLabel;
    private JdbComboBox extSysIdCombo;
    /**
     * Holds the retailer and shop rows of the scope tab. It is built and opened in initialize,
     * then added to the base class's detail list by linkDetailDataSets, with RETAILER_NUM plus
     * SHOP_CODE as its row key.
     */
    private StorageDataSet scpDataSet;
    private StorageDataSet tpTypeDataSet;
    private StorageDataSet prcScpDataSet;
    private StorageDataSet reasonDataSet;
    private StorageDataSet editionDataSet;
    private JPanel scpPanel;
    private JLabel prcScpLabel;
    private JdbComboBox prcScpCombo;
    private JLabel tpTypeLabel;
    private JdbComboBox tpTypeCombo;
    private JLabel effDateLabel;
    private JdbDatePicker effDateField;
    private JLabel expdDateLabel;
    private JdbDatePicker expdDateField;
    private JLabel rsvUnitLabel;
    private JdbComboBox rsvUnitCombo;
    private JLabel unitHierlabel;
    private JdbComboBox unitHierCombo;
    private JLabel handOnLabel;
    private JdbComboBox handOnCombo;
    private JLabel prcRsnLabel;
    private JdbComboBox prcRsnCombo;
    private JdbTextField opTimeField;
    private JLabel attr1Label;
    private JdbTextField attr8Field;
    private JLabel attr2Label;
    private JdbTextField attr2Field;
    private JLabel attr3Label;
    private JdbTextField attr3Field;
    private JLabel attr4Label;
    private JdbTextField attr4Field;
    private JLabel attr5Label;
    private JdbTextField attr5Field;
    private JLabel attr6Label;
    private JdbTextField attr6Field;
    private JLabel attr7Label;
    private JdbTextField attr7Field;

    private JLabel attr8Label;
    private JPanel miscBottomPaddingPanel;

    /**
     * Builds the whole form eagerly; lookup data and privileges are handled later in the
     * overridden hooks, not here.
     */
    public ExtTpnFrame() {
        super();
        // Initial bounds before layout; pack below replaces this size with the preferred size of
        // the laid-out components.
        setBounds(0, 0, 730, 660);
        try {
            // Any failure while building columns or widgets is only printed. The frame is still
            // returned, possibly with a partly built layout and data sets that were never opened.
            initialize();
        } catch (Exception e) {

            e.printStackTrace();
        }
        // Sizes the frame to fit the panels and the preferred table-pane sizes set in initialize.
        this.pack();
    }

    /**
     * Declares columns and opens the master, detail and scope data sets first, then builds the
     * widgets bound to them. Widgets bind to a data set by column name, so the columns must exist
     * before setColumnName is called. The pick-list data sets are created empty here and filled
     * later in prepared.
     */
    private void initialize() throws Exception {
        booleanDataSet = new StorageDataSet();
        unitHierDataSet = new StorageDataSet();
        progressDataSet = new StorageDataSet();
        extSysIdDataSet = new StorageDataSet();

        // The PickListDescriptor objects below capture whichever instances these fields hold at
        // that moment. Any further reassignment of a lookup field must therefore happen before the
        // columns are built, or the pick list keeps reading the old, empty data set.
        booleanDataSet = new StorageDataSet();
        tpTypeDataSet = new StorageDataSet();
        prcScpDataSet = new StorageDataSet();
        progressDataSet = new StorageDataSet();
        reasonDataSet = new StorageDataSet();
        unitHierDataSet = new StorageDataSet();
        editionDataSet = new  StorageDataSet();

        // Each column is tied to a data-model entry by "TABLE.COLUMN". Widgets and key lists later
        // refer to it by the part after the dot, for example "OPR.OPR_CODE" is bound as OPR_CODE
        // in the footer.
        Column masterDataSetUnitId = new Column();
        masterDataSetUnitId.setVisible(0);
        masterDataSetUnitId.setModel("TPN.UNIT_ID");

        Column masterDataSetUnitCode = new Column();
        masterDataSetUnitCode.setVisible(0);
        masterDataSetUnitCode.setModel("SYS_UNIT.UNIT_CODE");

        Column masterDataSetTpnNum = new Column();
        masterDataSetTpnNum.setModel("TPN.TPN_NUM");

        Column masterDataSetExtSysId = new Column();
        masterDataSetExtSysId.setVisible(0);
        masterDataSetExtSysId.setModel("EXT_BPB.EXT_SYS_ID");

        Column masterDataSetExtSysIdDesc = new Column();
        // When a DESCRIPTION is picked from extSysIdDataSet, the matching CODE of that lookup row
        // is written into EXT_SYS_ID. For example, choosing a row whose CODE is X and whose
        // DESCRIPTION is Y shows Y here and stores X in EXT_SYS_ID. The same pattern repeats for
        // each *_DESC column below.
        masterDataSetExtSysIdDesc.setPickList(new PickListDescriptor(extSysIdDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EXT_SYS_ID"}, "DESCRIPTION", true));
        masterDataSetExtSysIdDesc.setModel("SYS_CODE_DESC.EXT_SYS_ID_DESC");

        Column masterDataSetDocDate = new Column();
        masterDataSetDocDate.setModel("TPN.DOC_DATE");

        Column masterDataSetPrcScp = new Column();
        masterDataSetPrcScp.setVisible(0);
        masterDataSetPrcScp.setModel("TPN.PRC_SCP");

        Column masterDataSetPrcScpDesc = new Column();
        masterDataSetPrcScpDesc.setPickList(new PickListDescriptor(prcScpDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PRC_SCP"}, "DESCRIPTION", true));
        masterDataSetPrcScpDesc.setModel("SYS_CODE_DESC.PRC_SCP_DESC");

        Column masterDataSetTpType = new Column();
        masterDataSetTpType.setVisible(0);
        masterDataSetTpType.setModel("TPN.TP_TYPE");

        Column masterDataSetTpTypeDesc = new Column();
        masterDataSetTpTypeDesc.setPickList(new PickListDescriptor(tpTypeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"TP_TYPE"}, "DESCRIPTION", true));
        masterDataSetTpTypeDesc.setModel("SYS_CODE_DESC.TP_TYPE_DESC");

        Column masterDataSetRsvUnit = new Column();
        masterDataSetRsvUnit.setVisible(0);
        masterDataSetRsvUnit.setModel("TPN.RSV_UNIT");

        Column masterDataSetRsvUnitDesc = new Column();
        // Uses the shared booleanDataSet, as do HAND_ON_DESC and the detail SPEC_OFR_DESC.
        masterDataSetRsvUnitDesc.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"RSV_UNIT"}, "DESCRIPTION", true));
        masterDataSetRsvUnitDesc.setModel("SYS_CODE_DESC.RSV_UNIT_DESC");

        Column masterDataSetUnitHierId = new Column();
        masterDataSetUnitHierId.setVisible(0);
        masterDataSetUnitHierId.setModel("TPN.UNIT_HIER_ID");

        Column masterDataSetUnitHierName = new Column();
        // Unlike the code tables, this lookup matches on UNIT_HIER_ID and shows UNIT_HIER_NAME.
        // Picking the blank row added in prepared writes a null UNIT_HIER_ID.
        masterDataSetUnitHierName.setPickList(new PickListDescriptor(unitHierDataSet, new String[] {"UNIT_HIER_ID"}, new String[] {"UNIT_HIER_NAME"}, new String[] {"UNIT_HIER_ID"}, "UNIT_HIER_NAME", true));
        masterDataSetUnitHierName.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");

        Column masterDataSetHandOn = new Column();
        masterDataSetHandOn.setVisible(0);
        masterDataSetHandOn.setModel("TPN.HAND_ON");

        Column masterDataSetHandOnDesc = new Column();
        masterDataSetHandOnDesc.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"HAND_ON"}, "DESCRIPTION", true));
        masterDataSetHandOnDesc.setModel("SYS_CODE_DESC.HAND_ON_DESC");

        Column masterDataSetPrcRsn = new Column();
        masterDataSetPrcRsn.setVisible(0);
        masterDataSetPrcRsn.setModel("TPN.PRC_RSN");

        Column masterDataSetPrcRsnDesc = new Column();
        masterDataSetPrcRsnDesc.setPickList(new PickListDescriptor(reasonDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PRC_RSN"}, "DESCRIPTION", true));
        masterDataSetPrcRsnDesc.setModel("SYS_CODE_DESC.PRC_RSN_DESC");

        Column masterDataSetEffDate = new Column();
        masterDataSetEffDate.setModel("TPN.EFF_DATE");

        Column masterDataSetExpdDate = new Column();
        masterDataSetExpdDate.setModel("TPN.EXPD_DATE");

        // The operator id is kept with the record, and its code and name are shown in the footer
        // labels bound to OPR_CODE and OPR_NAME.
        Column masterDataSetOprId = new Column();
        masterDataSetOprId.setVisible(0);
        masterDataSetOprId.setModel("TPN.OPR_ID");

        Column masterDataSetOprNum = new Column();
        masterDataSetOprNum.setModel("OPR.OPR_CODE");

        Column masterDataSetOprName = new Column();
        masterDataSetOprName.setModel("OPR.OPR_NAME");

        Column masterDataSetOpTime = new Column();
        masterDataSetOpTime.setModel("TPN.OP_TIME");

        Column masterDataSetRemarks = new Column();
        masterDataSetRemarks.setModel("TPN.REMARKS");

        // The eight EXT_TPN attribute columns appear only in the BASIC tab, where every bound
        // field is set non-editable.
        Column masterDataSetAttr1 = new Column();
        masterDataSetAttr1.setModel("EXT_TPN.ATTR_1");

        Column masterDataSetAttr2 = new Column();
        masterDataSetAttr2.setModel("EXT_TPN.ATTR_2");

        Column masterDataSetAttr3 = new Column();
        masterDataSetAttr3.setModel("EXT_TPN.ATTR_3");

        Column masterDataSetAttr4 = new Column();
        masterDataSetAttr4.setModel("EXT_TPN.ATTR_4");

        Column masterDataSetAttr5 = new Column();
        masterDataSetAttr5.setModel("EXT_TPN.ATTR_5");

        Column masterDataSetAttr6 = new Column();
        masterDataSetAttr6.setModel("EXT_TPN.ATTR_6");

        Column masterDataSetAttr7 = new Column();
        masterDataSetAttr7.setModel("EXT_TPN.ATTR_7");

        Column masterDataSetAttr8 = new Column();
        masterDataSetAttr8.setModel("EXT_TPN.ATTR_8");


        // The array order fixes the column order of the master data set. The data set must be
        // opened only after setColumns, because every widget built below binds to these columns by
        // name.
        masterDataSet.setColumns(new Column[] {masterDataSetExtSysId, masterDataSetExtSysIdDesc, masterDataSetUnitId, masterDataSetUnitCode, masterDataSetTpnNum, masterDataSetDocDate, masterDataSetPrcScp, masterDataSetPrcScpDesc, masterDataSetTpType, masterDataSetTpTypeDesc, masterDataSetRsvUnit, masterDataSetRsvUnitDesc, masterDataSetUnitHierId, masterDataSetUnitHierName, masterDataSetHandOn, masterDataSetHandOnDesc, masterDataSetPrcRsn, masterDataSetPrcRsnDesc, masterDataSetEffDate, masterDataSetExpdDate, masterDataSetOprId, masterDataSetOprNum, masterDataSetOprName, masterDataSetOpTime, masterDataSetRemarks, masterDataSetAttr1, masterDataSetAttr2, masterDataSetAttr3, masterDataSetAttr4, masterDataSetAttr5, masterDataSetAttr6, masterDataSetAttr7, masterDataSetAttr8});
        masterDataSet.open();

        // Detail lines are keyed by PROD_CLS_CODE in prepareData. Product code, name, edition and
        // list price come from PROD_CLS, while prices, discount and special offer are stored on
        // TPN_DTL.
        Column detailDataSetTpnNum = new Column();
        detailDataSetTpnNum.setVisible(0);
        detailDataSetTpnNum.setModel("TPN_DTL.TPN_NUM");
        Column detailDataSetProdClsId = new Column();
        detailDataSetProdClsId.setVisible(0);
        detailDataSetProdClsId.setModel("TPN_DTL.PROD_CLS_ID");
        Column detailDataSetProdClsCode = new Column();
        detailDataSetProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
        Column detailDataSetProdClsName = new Column();
        detailDataSetProdClsName.setModel("PROD_CLS.PROD_NAME");
        Column detailDataSetEdition = new Column();
        detailDataSetEdition.setModel("PROD_CLS.EDITION");
        detailDataSetEdition.setVisible(0);
        // Read-only, and marked with setVisible(0) like EDITION; the edition text comes only
        // through its pick list over editionDataSet.
        Column detailDataSetEditionDesc = new Column();
        detailDataSetEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
        detailDataSetEditionDesc.setEditable(false);
        detailDataSetEditionDesc.setPickList(new PickListDescriptor(editionDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EDITION"}, "DESCRIPTION", true));
        detailDataSetEditionDesc.setVisible(0);
        Column detailDataSetLineNum = new Column();
        detailDataSetLineNum.setVisible(0);
        detailDataSetLineNum.setModel("TPN_DTL.LINE_NUM");
        // Comes from the product class and cannot be edited here, unlike UNIT_PRICE, DISC_RATE and
        // FNL_PRICE.
        Column detailDataSetLstPrice = new Column();
        detailDataSetLstPrice.setModel("PROD_CLS.LST_PRICE");
        detailDataSetLstPrice.setEditable(false);

        Column detailDataSetUnitPrice = new Column();
        detailDataSetUnitPrice.setModel("TPN_DTL.UNIT_PRICE");

        Column detailDataSetDiscRate = new Column();
        detailDataSetDiscRate.setModel("TPN_DTL.DISC_RATE");

        Column detailDataSetFnlPrice = new Column();
        detailDataSetFnlPrice.setModel("TPN_DTL.FNL_PRICE");

        Column detailDataSetSpecOfr = new Column();
        detailDataSetSpecOfr.setVisible(0);
        detailDataSetSpecOfr.setModel("TPN_DTL.SPEC_OFR");

        Column detailDataSetSpecOfrDesc = new Column();
        detailDataSetSpecOfrDesc.setPickList(new PickListDescriptor(booleanDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SPEC_OFR"}, "DESCRIPTION", true));
        detailDataSetSpecOfrDesc.setModel("SYS_CODE_DESC.SPEC_OFR_DESC");

        Column detailDataSetRemarks = new Column();
        detailDataSetRemarks.setModel("TPN_DTL.REMARKS");
        // The array order differs from the order of declaration: LINE_NUM is placed between
        // PROD_CLS_CODE and PROD_NAME.
        detailDataSet.setColumns(new Column[] {detailDataSetTpnNum, detailDataSetProdClsId,
            detailDataSetProdClsCode, detailDataSetLineNum, detailDataSetProdClsName,
            detailDataSetEdition, detailDataSetEditionDesc, detailDataSetLstPrice, detailDataSetUnitPrice, detailDataSetDiscRate, detailDataSetFnlPrice,
            detailDataSetSpecOfr, detailDataSetSpecOfrDesc, detailDataSetRemarks});
        detailDataSet.open();

        // Shop code is the only column given setCustomEditable(true); retailer and shop names are
        // read-only, and RETAILER_NUM with SHOP_CODE form the key used in prepareData.
        scpDataSet = new StorageDataSet();
        Column scpDataSetRetailerId = new Column();
        scpDataSetRetailerId.setVisible(0);
        scpDataSetRetailerId.setModel("TPN_SCP.RETAILER_ID");
        Column scpDataSetRetailerNum = new Column();
        scpDataSetRetailerNum.setModel("RETAILER.RETAILER_NUM");
        Column scpDataSetRetailerName = new Column();
        scpDataSetRetailerName.setEditable(false);
        scpDataSetRetailerName.setModel("RETAILER.RETAILER_NAME");
        Column scpDataSetShopId = new Column();
        scpDataSetShopId.setVisible(0);
        scpDataSetShopId.setModel("TPN_SCP.SHOP_ID");
        Column scpDataSetShopNum = new Column();
        scpDataSetShopNum.setCustomEditable(true);
        scpDataSetShopNum.setModel("SHOP.SHOP_CODE");
        Column scpDataSetShopName = new Column();
        scpDataSetShopName.setEditable(false);
        scpDataSetShopName.setModel("SHOP.SHOP_NAME");
        scpDataSet.setColumns(new Column[] {scpDataSetRetailerId, scpDataSetRetailerNum, scpDataSetRetailerName,
                scpDataSetShopId, scpDataSetShopNum, scpDataSetShopName});
        scpDataSet.open();



        // The title comes from the data model's caption for TPN rather than a literal string.
        this.setTitle(DataModel.getDefault().getCaption("TPN")); // $NON-NLS-1$
        formPane.setResizeWeight(0);

        // $$fold0003$$ Master form UI definition begins
        GridBagLayout masterPanelLayout = new GridBagLayout();
        // Components sit on the even rows, and the 5-pixel entries are gaps between them. The
        // extSysId row uses gridy 6, which lies past this array, so that row takes only the height
        // of its components.
        masterPanelLayout.rowHeights = new int[] {0, // first row
                5, // row gap 1
                0, // second row
                5, // row gap 2
                0, // third row
                5  // row gap 3
            };
        // Labels go in grid columns 1, 4 and 7 and their fields in 2, 5 and 8; columns 0, 3, 6 and
        // 9 are fixed 5-pixel margins and gaps.
        masterPanelLayout.columnWidths = new int[] {5, // left margin
                0, 0, 5, // column gap 1
                0, 0, 5, // column gap 2
                0, 0, 5  // right margin
            };
        masterPanel.setLayout( masterPanelLayout );

        // Preferred sizes are given in table row heights, so they scale with the font. The list
        // pane is 10 by 10 rows, and the detail pane is 25 rows wide by 13 rows tall.
        listTablePane.setPreferredSize( new Dimension( listTable.getRowHeight() * 10, listTable.getRowHeight() * 10 ) );
        detailTablePane.setPreferredSize( new Dimension( detailTable.getRowHeight() * 25, detailTable.getRowHeight() * 13) );

            // Added before the BASIC and remarks tabs, so the scope tab comes first of the three
            // tabs added here.
            scpPanel = new JPanel();
            scpPanel.setLayout(new BorderLayout());
         detailPane.addTab(DataModel.getDefault().getCaption("TPN_SCP"), null, scpPanel, null);

            tpnNumLabel = new JLabel();
            tpnNumLabel.setText(DataModel.getDefault().getLabel("TPN.TPN_NUM"));
            // Every label uses weightx 0 and anchor WEST, while fields use weightx 1.0 and fill
            // HORIZONTAL, so extra width goes only to the fields.
            masterPanel.add(tpnNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            tpnNumField = new JdbTextField();
            tpnNumField.setEditable(false);
            tpnNumField.setColumns(8);
            tpnNumField.setDataSet(masterDataSet);
            tpnNumField.setColumnName("TPN_NUM");
            masterPanel.add(tpnNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            docDateLabel = new JLabel();
            docDateLabel.setText(DataModel.getDefault().getLabel("TPN.DOC_DATE"));
            masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            docDateField = new JdbTextField();
            docDateField.setEditable(false);
            docDateField.setColumns(10);
            docDateField.setDataSet(masterDataSet);
            docDateField.setColumnName("DOC_DATE");
            masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            prcScpLabel = new JLabel();
            // Labels of the combo-backed fields PRC_SCP, TP_TYPE, RSV_UNIT, HAND_ON and EXT_SYS_ID
            // are drawn in the activeCaption color; the unit-hierarchy label keeps the default
            // color.
            prcScpLabel.setForeground(SystemColor.activeCaption);
            prcScpLabel.setText(DataModel.getDefault().getLabel("TPN.PRC_SCP"));
            masterPanel.add(prcScpLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            prcScpCombo = new JdbComboBox();
            prcScpCombo.setDataSet(masterDataSet);
            prcScpCombo.setColumnName("PRC_SCP_DESC");
            // The prototype value of eight 'A' characters sets the combo's preferred width instead
            // of its current entries. The boolean combos use four characters and the hierarchy and
            // external-system combos use ten.
            prcScpCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
            masterPanel.add(prcScpCombo, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            tpTypeLabel = new JLabel();
            tpTypeLabel.setForeground(SystemColor.activeCaption);
            tpTypeLabel.setText(DataModel.getDefault().getLabel("TPL.TP_TYPE"));
            masterPanel.add(tpTypeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            tpTypeCombo = new JdbComboBox();
            tpTypeCombo.setDataSet(masterDataSet);
            tpTypeCombo.setColumnName("TP_TYPE_DESC");
            tpTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
            masterPanel.add(tpTypeCombo, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            effDateLabel = new JLabel();
            effDateLabel.setText(DataModel.getDefault().getLabel("TPN.EFF_DATE"));
            masterPanel.add(effDateLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            effDateField = new JdbDatePicker();
            effDateField.setDataSet(masterDataSet);
            effDateField.setColumnName("EFF_DATE");
            masterPanel.add(effDateField, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            expdDateLabel = new JLabel();
            expdDateLabel.setText(DataModel.getDefault().getLabel("TPN.EXPD_DATE"));
            masterPanel.add(expdDateLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            expdDateField = new JdbDatePicker();
            expdDateField.setDataSet(masterDataSet);
            expdDateField.setColumnName("EXPD_DATE");
            masterPanel.add(expdDateField, new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            rsvUnitLabel = new JLabel();
            rsvUnitLabel.setForeground(SystemColor.activeCaption);
            rsvUnitLabel.setText(DataModel.getDefault().getLabel("TPN.RSV_UNIT"));
            masterPanel.add(rsvUnitLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            rsvUnitCombo = new JdbComboBox();
            rsvUnitCombo.setColumnName("RSV_UNIT_DESC");
            rsvUnitCombo.setDataSet(masterDataSet);
            rsvUnitCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',4));
            masterPanel.add(rsvUnitCombo, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            unitHierlabel = new JLabel();
            unitHierlabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
            masterPanel.add(unitHierlabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            unitHierCombo = new JdbComboBox();
            unitHierCombo.setDataSet(masterDataSet);
            unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',10));
            unitHierCombo.setColumnName("UNIT_HIER_NAME");
            masterPanel.add(unitHierCombo, new GridBagConstraints(5, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            handOnLabel = new JLabel();
            handOnLabel.setForeground(SystemColor.activeCaption);
            handOnLabel.setText(DataModel.getDefault().getLabel("TPN.HAND_ON"));
            masterPanel.add(handOnLabel, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            handOnCombo = new JdbComboBox();
            handOnCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',4));
            handOnCombo.setColumnName("HAND_ON_DESC");
            handOnCombo.setDataSet(masterDataSet);
            masterPanel.add(handOnCombo, new GridBagConstraints(8, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            extSysIdLabel = new JLabel();
            extSysIdLabel.setForeground(SystemColor.activeCaption);
            extSysIdLabel.setText(DataModel.getDefault().getLabel("EXT_TPN.EXT_SYS_ID"));
            masterPanel.add(extSysIdLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            extSysIdCombo = new JdbComboBox();
            extSysIdCombo.setDataSet(masterDataSet);
            extSysIdCombo.setColumnName("EXT_SYS_ID_DESC");
            extSysIdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',10));
            // Unlike the other master fields, weightx is 0 here, so this combo does not grow when
            // the panel widens.
            masterPanel.add(extSysIdCombo, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));



           // $$fold0003$$ Detail form UI definition begins
       basicPanel = new JPanel();
           // Unlike the master layout, this starts with a 5-pixel top margin, so content rows are
           // 1, 3, 5 and 7. The filler panel sits at row 8.
           GridBagLayout miscPanelLayout = new GridBagLayout();
       miscPanelLayout.rowHeights = new int[] {5, // top margin
               0, // first row
               5, // row gap 1
               0, // second row
               5, // row gap 2
               0, // third row
               5  // row gap 3
           };
       miscPanelLayout.columnWidths = new int[] {5, // left margin
               0, 0, 5, // column gap 1
               0, 0, 5, // column gap 2
               0, 0, 5  // right margin
           };
       basicPanel.setLayout( miscPanelLayout );
       // BASIC tab holding the pricing reason, operation time and the eight read-only attributes.
       detailPane.addTab(DataModel.getDefault().getCaption("BASIC"), null, basicPanel, null);


           prcRsnLabel = new JLabel();
           prcRsnLabel.setText(DataModel.getDefault().getLabel("TPN.PRC_RSN"));
           basicPanel.add(prcRsnLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

           prcRsnCombo = new JdbComboBox();
           prcRsnCombo.setDataSet(masterDataSet);
           prcRsnCombo.setColumnName("PRC_RSN_DESC");
           basicPanel.add(prcRsnCombo, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

           opTimeLabel = new JLabel();
           opTimeLabel.setText(DataModel.getDefault().getLabel("TPN.OP_TIME"));
           basicPanel.add(opTimeLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

           opTimeField = new JdbTextField();
           opTimeField.setDataSet(masterDataSet);
           opTimeField.setColumnName("OP_TIME");
           opTimeField.setEditable(false);
           opTimeField.setColumns(10);
           basicPanel.add(opTimeField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

           attr1Label = new JLabel();
           attr1Label.setText(DataModel.getDefault().getLabel("EXT_TPN.ATTR_1"));
           basicPanel.add(attr1Label, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

           attr1Field = new JdbTextField();
           attr1Field.setDataSet(masterDataSet);
           attr1Field.setColumnName("ATTR_1");
           // Attribute fields only display EXT_TPN values; nothing in this form edits them.
           attr1Field.setEditable(false);
           attr1Field.setColumns(10);
           basicPanel.add(attr1Field, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

           attr2Label = new JLabel();
           attr2Label.setText(DataModel.getDefault().getLabel("EXT_TPN.ATTR_2"));
           basicPanel.add(attr2Label, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

           attr2Field = new JdbTextField();
           attr2Field.setDataSet(masterDataSet);
           attr2Field.setColumnName("ATTR_2");
           attr2Field.setEditable(false);
           attr2Field.setColumns(10);
           basicPanel.add(attr2Field, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

           attr3Label = new JLabel();
           attr3Label.setText(DataModel.getDefault().getLabel("EXT_TPN.ATTR_3"));
           basicPanel.add(attr3Label, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

           attr3Field = new JdbTextField();
           attr3Field.setDataSet(masterDataSet);
           attr3Field.setColumnName("ATTR_3");
           attr3Field.setEditable(false);
           attr3Field.setColumns(10);
           basicPanel.add(attr3Field, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

           attr4Label = new JLabel();
           attr4Label.setText(DataModel.getDefault().getLabel("EXT_TPN.ATTR_4"));
           basicPanel.add(attr4Label, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

           attr4Field = new JdbTextField();
           attr4Field.setDataSet(masterDataSet);
           attr4Field.setColumnName("ATTR_4");
           attr4Field.setEditable(false);
           attr4Field.setColumns(10);
           basicPanel.add(attr4Field, new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

           attr5Label = new JLabel();
           attr5Label.setText(DataModel.getDefault().getLabel("EXT_TPN.ATTR_5"));
           basicPanel.add(attr5Label, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

           attr5Field = new JdbTextField();
           attr5Field.setDataSet(masterDataSet);
           attr5Field.setColumnName("ATTR_5");
           attr5Field.setEditable(false);
           attr5Field.setColumns(10);
           basicPanel.add(attr5Field, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

           attr6Label = new JLabel();
           attr6Label.setText(DataModel.getDefault().getLabel("EXT_TPN.ATTR_6"));
           basicPanel.add(attr6Label, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

           attr6Field = new JdbTextField();
           attr6Field.setDataSet(masterDataSet);
           attr6Field.setColumnName("ATTR_6");
           attr6Field.setEditable(false);
           attr6Field.setColumns(10);
           basicPanel.add(attr6Field, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

           attr7Label = new JLabel();
           attr7Label.setText(DataModel.getDefault().getLabel("EXT_TPN.ATTR_7"));
           basicPanel.add(attr7Label, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

           attr7Field = new JdbTextField();
           attr7Field.setDataSet(masterDataSet);
           attr7Field.setColumnName("ATTR_7");
           attr7Field.setEditable(false);
           attr7Field.setColumns(10);
           basicPanel.add(attr7Field, new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

           attr8Label = new JLabel();
           attr8Label.setText(DataModel.getDefault().getLabel("EXT_TPN.ATTR_8"));
           basicPanel.add(attr8Label, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

           attr8Field = new JdbTextField();
           attr8Field.setDataSet(masterDataSet);
           attr8Field.setColumnName("ATTR_8");
           attr8Field.setEditable(false);
           attr8Field.setColumns(10);
           basicPanel.add(attr8Field, new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

           basicPaddingPanel = new JPanel();
           // Spans all 10 grid columns with weight 1.0 both ways. It takes up the spare space, so
           // the field rows stay packed at the top-left instead of spreading through the tab.
           basicPanel.add(basicPaddingPanel, new GridBagConstraints(0, 8, 10, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

               remarksPanel = new JPanel();
               remarksPanel.setLayout(new BorderLayout());
               // The remarks tab's caption is read from the TPN.REMARKS entry of the data model.
               detailPane.addTab(DataModel.getDefault().getCaption("TPN.REMARKS"), null, remarksPanel, null);
               remarksPane = new JScrollPane();
               remarksPanel.add(remarksPane);

               // Bound to REMARKS of the master set. The scroll pane shows the text area, so long
               // remarks scroll instead of stretching the tab.
               remarksArea = new JdbTextArea();
               remarksArea.setColumnName("REMARKS");
               remarksArea.setDataSet(masterDataSet);
               remarksPane.setViewportView(remarksArea);


        // $$fold0008$$ formFooterPanel begins
        formFooterRightPanel         = new JPanel();
        // Prompt, operator code and operator name use grid columns 1, 2 and 4 of this footer grid,
        // with 5-pixel margins at both ends.
        GridBagLayout formFooterRightPanelLayout = new GridBagLayout();
        formFooterRightPanelLayout.rowHeights    = new int[] {5, // top margin
                                        0, // content
                                        5  // bottom margin
                                        };
        formFooterRightPanelLayout.columnWidths = new int[] {5, // left margin
                                           0,0,
                                           5,
                                           0,
                                           5,
                                           0,
                                           0,0,
                                           5,
                                           0,
                                           5 // right margin
                                           };
        formFooterRightPanel.setLayout( formFooterRightPanelLayout);
        // Placed on the east side of the inherited footer panel, so the operator block stays
        // right-aligned.
        formFooterPanel.add(formFooterRightPanel, BorderLayout.EAST);


        oprPromptLabel               = new JLabel();
        formFooterRightPanel.add(oprPromptLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprPromptLabel.setText(DataModel.getDefault().getLabel("OPR")); // $NON-NLS-1$

        oprNumLabel                  = new JdbLabel();
        oprNumLabel.setDataSet(masterDataSet);
        oprNumLabel.setColumnName("OPR_CODE");
        // Shows the operator code of the current master row, and changes as the row changes.
        formFooterRightPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0,             GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        oprNameLabel = new JdbLabel();
        formFooterRightPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");
        // Appends a separator to the inherited main toolbar after the base class's buttons.
        mainToolBar.addSeparator();

    }

    /**
     * Keeps the base class's detail list and appends scpDataSet, so the scope rows are treated as
     * a detail of the master together with detailDataSet.
     */
    @Override
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();
        this.detailDataSets.add(scpDataSet);
    }


    /**
     * Sets the entity class, the master key columns and a key per detail set, and reads the
     * filter-day parameter. It also gathers lookup record sets, and puts an entry in
     * masterComponents for tpnNumField. That entry's boolean comes from the DOC_NUMBER_EDITABLE
     * pattern table looked up with the key TPN.
     */
    @Override
    protected Object prepareData() throws Exception {
        this.entityClass = ExtTpn.class; // $NON-NLS-1$
        // A master record is identified by unit code, TPN number and external-system id together;
        // rows sharing only one or two of these are distinct.
        this.keyColumns = new String[] { "UNIT_CODE", "TPN_NUM","EXT_SYS_ID" }; // $NON-NLS-1$
        // $$fold0003$$ Detail data sets information
        this.detailKeyColumns.put(detailDataSet, new String[] { "PROD_CLS_CODE" }); // $NON-NLS-1$
        this.detailKeyColumns.put(scpDataSet,    new String[] { "RETAILER_NUM" , "SHOP_CODE"}); // $NON-NLS-1$

        // $$fold0011$$ Sets `docDays`
        try {
            // The parameter text is parsed as an integer. A missing or non-numeric value throws,
            // the empty catch swallows it, and docDays stays null.
            docDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")); // $NON-NLS-1$
        } catch (Exception ex) {}


        // $$fold0014$$ Sets lookupSets
        RecordSet[] lookupSets = new RecordSet[8];
        // The index order here must match prepared, which loads index 0 into booleanDataSet and
        // continues through index 7 into extSysIdDataSet; swapping two entries feeds the wrong
        // codes to a pick list.
        lookupSets[0] = SysCodeHelper.getRecordSet("BOOLEAN"); // $NON-NLS-1$
        lookupSets[1] = SysCodeHelper.getRecordSet("TPN_PROG"); // $NON-NLS-1$
        lookupSets[2] = SysCodeHelper.getRecordSet("PRC_SCP"); // $NON-NLS-1$
              // $$fold0017$$ 獲取定價原因描述
        lookupSets[3] = SysCodeHelper.getRecordSet("PRC_RSN"); // $NON-NLS-1$
        lookupSets[4] = SysCodeHelper.getRecordSet("TP_TYPE"); // $NON-NLS-1$
        // Unlike the other slots, this one comes from the unit-hierarchy helper's joined record
        // set, which supplies UNIT_HIER_ID and UNIT_HIER_NAME rather than CODE and DESCRIPTION.
        lookupSets[5] = SysUnitHierarchyHelper.getJoinedRecordSet();
        lookupSets[6] = SysCodeHelper.getRecordSet("EDITION"); // $NON-NLS-1$
        lookupSets[7] = SysCodeHelper.getRecordSet("EXT_SYS_ID"); // $NON-NLS-1$

        // $$fold0018$$ Other initialization
        this.masterComponents.put(tpnNumField, BoolStr.getBoolean(new PatternedCodeTable(
            SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] {"TPN"}, null)));

        // The array is handed back as an Object; prepared casts it back to RecordSet[].
        return lookupSets;
    }

    /**
     * Loads each lookup record set into its pick-list data set. It then adds a blank row to the
     * unit hierarchy list, so a user can leave a record without a hierarchy.
     */
    @Override
    protected void prepared(Object value) {
        RecordSet[] lookupSets = (RecordSet[]) value;
        // $$fold0002$$ Assign lookup data to respective data sets
        DataSetHelper.loadFromRecordSet(booleanDataSet, lookupSets[0]);
        DataSetHelper.loadFromRecordSet(progressDataSet, lookupSets[1]);
        DataSetHelper.loadFromRecordSet(prcScpDataSet, lookupSets[2]);
        DataSetHelper.loadFromRecordSet(reasonDataSet, lookupSets[3]);
        DataSetHelper.loadFromRecordSet(tpTypeDataSet, lookupSets[4]);
        DataSetHelper.loadFromRecordSet(unitHierDataSet, lookupSets[5]);
        DataSetHelper.loadFromRecordSet(editionDataSet, lookupSets[6]);
        DataSetHelper.loadFromRecordSet(extSysIdDataSet, lookupSets[7]);
        // Blank entry for "no unit hierarchy"
        this.unitHierDataSet.first();
        this.unitHierDataSet.insertRow(true);
        this.unitHierDataSet.setAssignedNull("UNIT_HIER_ID"); // $NON-NLS-1$
        this.unitHierDataSet.setString("UNIT_HIER_NAME", ""); // $NON-NLS-1$
        this.unitHierDataSet.post();
    }

    @Override
    protected void checkPrivileges() throws Exception {
        // A single holder is passed to all four checks, so any message left in it comes from the
        // last call that wrote one.
        VariantHolder<String> errMsg = new VariantHolder<String>();
        // Each privilege is checked with a null first argument and Global.UNKNOWN_ID, so the same
        // result applies to every record the frame shows.
        canView = SysUserPaHelper.validate(null, "RETAIL_PRICING_NOTE_VIEW", Global.UNKNOWN_ID, errMsg); // $NON-NLS-1$
        canInsert = SysUserPaHelper.validate(null, "RETAIL_PRICING_NOTE_ADD", Global.UNKNOWN_ID, errMsg); // $NON-NLS-1$
        canModify = SysUserPaHelper.validate(null, "RETAIL_PRICING_NOTE_MODIFY", Global.UNKNOWN_ID, errMsg); // $NON-NLS-1$
        canDelete = SysUserPaHelper.validate(null, "RETAIL_PRICING_NOTE_DELETE", Global.UNKNOWN_ID, errMsg); // $NON-NLS-1$

        // Insert and modify are never allowed here, whatever the privileges say
        canInsert = false;
        // This runs after validation, so only canView and canDelete keep the results of the helper
        // checks.
        canModify = false;
    }

    /**
     * Only defers to the base implementation; it adds nothing of its own.
     */
    @Override
        protected void showStatus() {
            super.showStatus();
        }

    /**
     * The empty body means the base class's row-status behaviour is not run for this frame.
     */
    @Override
    protected void showRowStatus() {
    }

    /**
     * Fills the filter's DOC_DATE bounds only when docDays is positive. With docDays = 7, TO_DATE
     * becomes the current date, and FROM_DATE is moved back 6 days. That gives a window of 7
     * calendar days including today; with docDays = 1 both bounds are today.
     */
    @Override
    protected void initializeFilter(DataSet filterDataSet) {
        // 設置默認起始時間
        if (docDays != null && docDays.intValue() > 0) {
            // One Calendar serves both bounds, so TO_DATE must be taken before the subtraction
            // below shifts it.
            Calendar cal = Calendar.getInstance();
            String colName = "DOC_DATE#TO_DATE";
            // hasColumn yields null when the filter has no such column. A filter without a bound
            // skips it, and a filter without TO_DATE still gets FROM_DATE.
            if (filterDataSet.hasColumn(colName) != null) {
                filterDataSet.setDate(colName,
                        new Date(cal.getTimeInMillis()));
            }
            colName = "DOC_DATE#FROM_DATE";
            if (filterDataSet.hasColumn(colName) != null) {
                // Subtracting docDays - 1 rather than docDays makes today count as the first day
                // of the window.
                cal.add(Calendar.DATE, -(docDays.intValue() - 1));
                filterDataSet.setDate(colName,
                        new Date(cal.getTimeInMillis()));
            }
        }
    }


}
