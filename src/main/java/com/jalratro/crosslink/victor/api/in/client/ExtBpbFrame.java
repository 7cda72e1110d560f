/*
 * Provides a master-detail screen for ExtBpb records: a master dataset of header columns, a detail
 * dataset of per-customer lines, and six lookup datasets that feed pick lists and a unit-hierarchy
 * selector on the tool bar. The constructor builds every column and widget, binding data-aware
 * controls to the master dataset by column name. prepareData fetches the lookup record sets and
 * returns them as one array, and prepared reads that array by fixed index to fill the lookup
 * datasets and the selector. The selector's choice decides whether listEntity uses the inherited
 * listing or a remote listLower call. showStatus locks the selector while a master row is being
 * edited.
 */
package com.jalratro.crosslink.victor.api.in.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcType;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.victor.api.in.intf.ExtBpb;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Date;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Builds on inherited members such as masterDataSet, detailDataSet, masterPanel, detailPane,
 * formFooterPanel and mainToolBar, which initialize uses directly and so must already exist when
 * the constructor runs.
 */
public class ExtBpbFrame extends MasterDetailFrame {
    /**
     * Holds CodeValue items; the first item has a null code, meaning no hierarchy is chosen, and
     * listEntity branches on that code.
     */
    private JComboBox unitHierControlCombo;
    private JLabel unitHierControlLabel;
    private JdbLabel oprNumLabel;
    private JdbTextField docDateField;
    private JLabel docDateLabel;
    private JdbTextField bpbNumField;
    private JLabel bpbNumLabel;
    private JLabel fsclDateLabel;
    private JdbDatePicker fsclDateField;
    private JPanel basicPanel;
    private JPanel remarksPanel;
    private JScrollPane remarksPane;
    private JdbTextArea remarksArea = new JdbTextArea();
    private JdbTextField fsclUnitCodeField;
    private JLabel fsclUnitCodeLabel;
    private JdbTextField fsclUnitNameField;
    private JLabel fsclUnitNameLabel;
    private JdbTextField opTimeField;
    private JLabel opTimeLabel;
    private JLabel brandNameLabel;
    private JdbButton brandNameButton;
    private JPanel brandPanel;
    private JdbComboBox brandNameCombo;
    private JdbLabel oprNameLabel;
    private JLabel oprPromptLabel;
    private JPanel basicPaddingPanel;
    private JPanel formFooterRightPanel;
    /**
     * booleanDataSet is created in initialize and filled in prepared from lookupSets[0].
     */
    private StorageDataSet booleanDataSet;
    private StorageDataSet progressDataSet;
    private StorageDataSet unitHierDataSet;
    private JLabel unitHierNameLabel;
    private JdbComboBox unitHierNameCombo;
    private JLabel pajRsnLabel;
    private JdbComboBox pajRsnCombo;
    /**
     * Backs the BRAND_NAME pick list; it stays empty until prepared loads lookupSets[3].
     */
    private StorageDataSet brandDataSet;
    private StorageDataSet pajRsnDataSet;
    /**
     * Backs the EXT_SYS_ID_DESC pick list; it stays empty until prepared loads lookupSets[5].
     */
    private StorageDataSet extSysIdDataSet;
    /**
     * Default day span for the document-date filter; it stays null when reading or parsing
     * DEFAULT_DAYS_IN_DOC_FILTER throws, and then initializeFilter leaves the date bounds
     * untouched.
     */
    private Integer docDays;
    private JLabel extSysIdLabel;
    private JdbComboBox extSysIdCombo;

    /**
     * Re-runs showStatus whenever the tool bar hierarchy selection changes, so the selector's
     * enabled state is recomputed.
     */
    private class UnitHierControlComboItemListener
            implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            showStatus();
        }
    }

    /**
     * Sets a 730 by 660 starting size, then builds the widgets. An exception from initialize is
     * only printed, so a partly built frame is still packed. pack then sizes the frame to its
     * preferred layout size, replacing the width and height set here.
     */
    public ExtBpbFrame() {
        setBounds(0, 0, 730, 660);

        try {
            initialize();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        this.pack();
    }

    /**
     * Creates the lookup datasets first, because the pick-list columns below refer to them. It
     * then defines and opens the master and detail datasets before any control is bound to them by
     * column name.
     */
    private void initialize() throws Exception {
        booleanDataSet = new StorageDataSet();
        unitHierDataSet = new StorageDataSet();
        progressDataSet = new StorageDataSet();
        brandDataSet = new StorageDataSet();
        pajRsnDataSet = new StorageDataSet();
        extSysIdDataSet = new StorageDataSet();

        // Each setModel key is a table.column name; controls below bind by the part after the dot,
        // e.g. BPB_NUM for EXT_BPB.BPB_NUM.
        Column masterDataSetUnitId = new Column();
        masterDataSetUnitId.setVisible(0);
        masterDataSetUnitId.setModel("BPB.UNIT_ID");
        Column masterDataSetUnitCode = new Column();
        masterDataSetUnitCode.setVisible(0);
        masterDataSetUnitCode.setModel("SYS_UNIT.UNIT_CODE");
        Column masterDataSetUnitName = new Column();
        masterDataSetUnitName.setVisible(0);
        masterDataSetUnitName.setModel("SYS_UNIT.UNIT_NAME");
        Column masterDataSetBdbNum = new Column();
        masterDataSetBdbNum.setModel("EXT_BPB.BPB_NUM");
        Column masterDataSetExtSysId = new Column();
        masterDataSetExtSysId.setVisible(0);
        masterDataSetExtSysId.setModel("EXT_BPB.EXT_SYS_ID");
        Column masterDataSetExtSysIdDesc = new Column();
        // Pick list: choosing a DESCRIPTION row from extSysIdDataSet copies that row's CODE into
        // EXT_SYS_ID, and the trailing true turns on the descriptor's integrity enforcement.
        masterDataSetExtSysIdDesc.setPickList(new PickListDescriptor(extSysIdDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EXT_SYS_ID"}, "DESCRIPTION", true));
        masterDataSetExtSysIdDesc.setModel("SYS_CODE_DESC.EXT_SYS_ID_DESC");
        Column masterDataSetDocDate = new Column();
        masterDataSetDocDate.setModel("BPB.DOC_DATE");
        Column masterDataSetFsclDate = new Column();
        masterDataSetFsclDate.setModel("BPB.FSCL_DATE");
        Column masterDataSetFsclUnitId = new Column();
        masterDataSetFsclUnitId.setModel("BPB.FSCL_UNIT_ID");
        masterDataSetFsclUnitId.setVisible(0);
        Column masterDataSetFsclUnitCode = new Column();
        masterDataSetFsclUnitCode.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
        Column masterDataSetFsclUnitName = new Column();
        masterDataSetFsclUnitName.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
        Column masterDataSetUnitHierId = new Column();
        masterDataSetUnitHierId.setVisible(0);
        masterDataSetUnitHierId.setModel("CUST.UNIT_HIER_ID");
        Column masterDataSetBrandId = new Column();
        masterDataSetBrandId.setVisible(0);
        masterDataSetBrandId.setModel("BPB.BRAND_ID");
        Column masterDataSetBrandName = new Column();
        // Same pattern for brands: the chosen BRAND_NAME row writes its BRAND_ID into the master
        // BRAND_ID column.
        masterDataSetBrandName.setPickList(new PickListDescriptor(brandDataSet, new String[] {"BRAND_ID"}, new String[] {"BRAND_NAME"}, new String[] {"BRAND_ID"}, "BRAND_NAME", true));
        masterDataSetBrandName.setModel("BRAND.BRAND_NAME");
        Column masterDataSetPajRsn = new Column();
        masterDataSetPajRsn.setVisible(0);
        masterDataSetPajRsn.setModel("BPB.PAJ_RSN");
        Column masterDataSetPajRsnDesc = new Column();
        // The chosen reason DESCRIPTION writes its CODE into PAJ_RSN.
        masterDataSetPajRsnDesc.setPickList(new PickListDescriptor(pajRsnDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PAJ_RSN"}, "DESCRIPTION", true));
        masterDataSetPajRsnDesc.setModel("SYS_CODE_DESC.PAJ_RSN_DESC");
        Column masterDataSetUnitHierName = new Column();
        // The chosen UNIT_HIER_NAME writes its UNIT_HIER_ID into the master UNIT_HIER_ID column.
        masterDataSetUnitHierName.setPickList(new PickListDescriptor(unitHierDataSet, new String[] {"UNIT_HIER_ID"}, new String[] {"UNIT_HIER_NAME"}, new String[] {"UNIT_HIER_ID"}, "UNIT_HIER_NAME", true));
        masterDataSetUnitHierName.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
        Column masterDataSetOprId = new Column();
        masterDataSetOprId.setVisible(0);
        masterDataSetOprId.setModel("BPB.OPR_ID");
        Column masterDataSetOprNum = new Column();
        masterDataSetOprNum.setModel("OPR.OPR_CODE");
        Column masterDataSetOprName = new Column();
        masterDataSetOprName.setModel("OPR.OPR_NAME");
        Column masterDataSetOpTime = new Column();
        masterDataSetOpTime.setModel("BPB.OP_TIME");
        Column masterDataSetRemarks = new Column();
        masterDataSetRemarks.setModel("BPB.REMARKS");
        // These pick-list columns refer to lookup datasets that hold no rows yet; their choices
        // only appear after prepared loads them.
        masterDataSet.setColumns(new Column[] {masterDataSetUnitId, masterDataSetUnitCode, masterDataSetUnitName, masterDataSetBdbNum, masterDataSetExtSysId, masterDataSetExtSysIdDesc, masterDataSetDocDate, masterDataSetFsclDate,
                                 masterDataSetFsclUnitId, masterDataSetFsclUnitCode, masterDataSetFsclUnitName, masterDataSetUnitHierId, masterDataSetPajRsn, masterDataSetPajRsnDesc, masterDataSetUnitHierName, masterDataSetBrandId, masterDataSetBrandName,
                                 masterDataSetOprId, masterDataSetOprNum, masterDataSetOprName, masterDataSetOpTime, masterDataSetRemarks});
        masterDataSet.open();

        Column dataSetCustId = new Column();
        dataSetCustId.setVisible(0);
        dataSetCustId.setModel("BPB_DTL.CUST_ID");
        Column dataSetCustNum = new Column();
        dataSetCustNum.setModel("CUST.CUST_CODE");
        Column dataSetCustName = new Column();
        // CUST_NAME cannot be edited in the detail grid, while CUST_CODE can.
        dataSetCustName.setEditable(false);
        dataSetCustName.setModel("CUST.CUST_NAME");
        Column detailDataSetCardNum = new Column();
        detailDataSetCardNum.setModel("BPB_DTL.CARD_NUM");
        Column detailDataSetLineNum = new Column();
        detailDataSetLineNum.setVisible(0);
        detailDataSetLineNum.setModel("BPB_DTL.LINE_NUM");
        // Computed column: with no group columns, MAX_LINE_NUM holds the largest LINE_NUM across
        // the whole detail dataset, as a whole number of up to six digits. For lines numbered 1, 2
        // and 5 it reads 5.
        Column detailDataSetMaxLineNum = new Column();
        detailDataSetMaxLineNum.setVisible(0);
        detailDataSetMaxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        detailDataSetMaxLineNum.setCalcType(CalcType.AGGREGATE);
        detailDataSetMaxLineNum.setScale(0);
        detailDataSetMaxLineNum.setPrecision(6);
        detailDataSetMaxLineNum.setDataType(Variant.BIGDECIMAL);
        detailDataSetMaxLineNum.setColumnName("MAX_LINE_NUM");
        Column detailDataSetPntVal = new Column();
        detailDataSetPntVal.setModel("EXT_BPB_DTL.PNT_VAL");
        Column detailDataSetRemarks = new Column();
        detailDataSetRemarks.setModel("BPB_DTL.REMARKS");
        detailDataSet.setColumns(new Column[] {dataSetCustId, dataSetCustNum, dataSetCustName, detailDataSetCardNum, detailDataSetLineNum, detailDataSetMaxLineNum, detailDataSetPntVal, detailDataSetRemarks});
        detailDataSet.open();

        // Pane sizes scale with table row height. At a row height of 20, the list pane asks for
        // 200 by 260 pixels and the detail pane for 560 by 260.
        setTitle(DataModel.getDefault().getCaption("BPB"));
        this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight()*10, this.listTable.getRowHeight()*13));
        this.detailTablePane.setPreferredSize(new Dimension(this.detailTable.getRowHeight()*28, this.detailTable.getRowHeight()*13));
        // Master grid: rows 1 and 3 and columns 0, 3, 6 and 9 are fixed 5-pixel spacers. Controls
        // sit in rows 0, 2 and 4, in label/field column pairs 1-2, 4-5 and 7-8. Zero entries size
        // to their content.
        GridBagLayout masterPaneLayout = new GridBagLayout();
        int[] masterRowHeights = new int[4];
        masterRowHeights[1] = 5;
        masterRowHeights[3] = 5;
        masterPaneLayout.rowHeights = masterRowHeights;
        int[] masterColumnWidths = new int[10];
        masterColumnWidths[0] = 5;
        masterColumnWidths[3] = 5;
        masterColumnWidths[6] = 5;
        masterColumnWidths[9] = 5;
        masterPaneLayout.columnWidths = masterColumnWidths;
        this.masterPanel.setLayout(masterPaneLayout);
        bpbNumLabel = new JLabel();
        this.masterPanel.add(bpbNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bpbNumLabel.setText(DataModel.getDefault().getLabel("EXT_BPB.BPB_NUM"));
        bpbNumField = new JdbTextField();
        bpbNumField.setDataSet(masterDataSet);
        // Starts read-only; prepareData also registers this field in masterComponents with a flag
        // read from DOC_NUMBER_EDITABLE.
        bpbNumField.setEditable(false);
        bpbNumField.setColumns(8);
        bpbNumField.setColumnName("BPB_NUM");
        // Row-0 fields get weightx 1.0, so extra width is shared among the number, document date
        // and fiscal date fields.
        this.masterPanel.add(bpbNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        docDateLabel = new JLabel();
        this.masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        docDateLabel.setText(DataModel.getDefault().getLabel("BPB.DOC_DATE"));
        docDateField = new JdbTextField();
        docDateField.setEditable(false);
        docDateField.setColumns(8);
        this.masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        docDateField.setDataSet(masterDataSet);
        docDateField.setColumnName("DOC_DATE");
        fsclDateLabel = new JLabel();
        this.masterPanel.add(fsclDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        fsclDateLabel.setText(DataModel.getDefault().getLabel("BPB.FSCL_DATE"));
        fsclDateField = new JdbDatePicker();
        ((JTextField) fsclDateField.getTextEditor()).setColumns(8);
        this.masterPanel.add(fsclDateField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        fsclDateField.setDataSet(masterDataSet);
        fsclDateField.setColumnName("FSCL_DATE");

        unitHierNameLabel = new JLabel();
        unitHierNameLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
        this.masterPanel.add(unitHierNameLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        unitHierNameCombo = new JdbComboBox();
        unitHierNameCombo.setDataSet(masterDataSet);
        unitHierNameCombo.setColumnName("UNIT_HIER_NAME");
        unitHierNameCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
        this.masterPanel.add(unitHierNameCombo, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        brandNameLabel = new JLabel();
        brandNameLabel.setText(DataModel.getDefault().getLabel("BRAND"));
        this.masterPanel.add(brandNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // The brand combo and a find button share one grid cell through a BorderLayout panel. The
        // combo shows BRAND_NAME while the button is bound to BRAND_ID.
        brandPanel = new JPanel();
        brandPanel.setLayout(new BorderLayout());
        brandNameCombo = new JdbComboBox();
        brandNameCombo.setDataSet(masterDataSet);
        brandNameCombo.setColumnName("BRAND_NAME");
        brandNameCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
        brandPanel.add(brandNameCombo);
        brandNameButton = new JdbButton();
        brandNameButton.setDataSet(masterDataSet);
        brandNameButton.setColumnName("BRAND_ID");
        brandNameButton.setMargin(new Insets(0, 0, 0, 0));
        brandNameButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        brandPanel.add(brandNameButton, BorderLayout.EAST);

        this.masterPanel.add(brandPanel, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        pajRsnLabel = new JLabel();
        pajRsnLabel.setText(DataModel.getDefault().getLabel("BPB.PAJ_RSN"));
        this.masterPanel.add(pajRsnLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        pajRsnCombo = new JdbComboBox();
        pajRsnCombo.setDataSet(masterDataSet);
        pajRsnCombo.setColumnName("PAJ_RSN_DESC");
        pajRsnCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
        this.masterPanel.add(pajRsnCombo, new GridBagConstraints(8, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        extSysIdLabel = new JLabel();
        extSysIdLabel.setForeground(SystemColor.activeCaption);
        extSysIdLabel.setText(DataModel.getDefault().getLabel("EXT_BPB.EXT_SYS_ID"));
        this.masterPanel.add(extSysIdLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        extSysIdCombo = new JdbComboBox();
        extSysIdCombo.setDataSet(masterDataSet);
        extSysIdCombo.setColumnName("EXT_SYS_ID_DESC");
        extSysIdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
        this.masterPanel.add(extSysIdCombo, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));


        // Basic-info tab grid: rows 0, 2 and 4 and columns 0, 3, 6 and 9 are 5-pixel gaps, and
        // controls use rows 3 and 5.
        basicPanel = new JPanel();
        GridBagLayout miscPanelLayout = new GridBagLayout();
        int[] miscRowHeights = new int[5];
        miscRowHeights[0] = 5;
        miscRowHeights[2] = 5;
        miscRowHeights[4] = 5;
        miscPanelLayout.rowHeights = miscRowHeights;
        int[] miscColumnWidths = new int[10];
        miscColumnWidths[0] = 5;
        miscColumnWidths[3] = 5;
        miscColumnWidths[6] = 5;
        miscColumnWidths[9] = 5;
        miscPanelLayout.columnWidths = miscColumnWidths;
        basicPanel.setLayout(miscPanelLayout);
        detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicPanel, null);
        fsclUnitCodeLabel = new JLabel();
        fsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_CODE"));
        basicPanel.add(fsclUnitCodeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        fsclUnitCodeField = new JdbTextField();
        fsclUnitCodeField.setDataSet(masterDataSet);
        fsclUnitCodeField.setColumnName("FSCL_UNIT_CODE");
        fsclUnitCodeField.setEditable(false);
        basicPanel.add(fsclUnitCodeField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        fsclUnitNameLabel = new JLabel();
        fsclUnitNameLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_NAME"));
        basicPanel.add(fsclUnitNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        fsclUnitNameField = new JdbTextField();
        fsclUnitNameField.setDataSet(masterDataSet);
        fsclUnitNameField.setEditable(false);
        fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");
        // Spans six columns, from column 5 through 10, so the unit name gets the rest of the row.
        basicPanel.add(fsclUnitNameField, new GridBagConstraints(5, 3, 6, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        opTimeLabel = new JLabel();
        opTimeLabel.setText(DataModel.getDefault().getLabel("BPB.OP_TIME"));
        basicPanel.add(opTimeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        opTimeField = new JdbTextField();
        opTimeField.setDataSet(masterDataSet);
        opTimeField.setColumnName("OP_TIME");
        opTimeField.setEditable(false);
        opTimeField.setColumns(10);
        basicPanel.add(opTimeField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        basicPaddingPanel = new JPanel();
        // The padding panel in row 6 takes all spare space (weights 1.0 and BOTH fill), which
        // keeps the fields above it at the top of the tab.
        basicPanel.add(basicPaddingPanel, new GridBagConstraints(1, 6, 10, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("BPB.REMARKS"), null, remarksPanel, null);
        remarksPane = new JScrollPane();
        remarksPanel.add(remarksPane);
        // Replaces the text area created at field declaration; only this instance is bound to
        // REMARKS and shown in the scroll pane.
        remarksArea = new JdbTextArea();
        remarksArea.setDataSet(masterDataSet);
        remarksArea.setColumnName("REMARKS");
        remarksPane.setViewportView(remarksArea);

        // Footer grid: columns 0, 3, 5, 8 and 10 and rows 0 and 2 are 5-pixel gaps. The prompt,
        // operator code and operator name sit in row 1 at columns 1, 2 and 4. The panel is placed
        // at the east edge of the footer.
        formFooterRightPanel = new JPanel();
        GridBagLayout formFooterRightPanelLayout = new GridBagLayout();
        int[] footerRowHeights = new int[3];
        footerRowHeights[0] = 5;
        footerRowHeights[2] = 5;
        formFooterRightPanelLayout.rowHeights = footerRowHeights;
        int[] footerColumnWidths = new int[11];
        footerColumnWidths[0] = 5;
        footerColumnWidths[3] = 5;
        footerColumnWidths[5] = 5;
        footerColumnWidths[8] = 5;
        footerColumnWidths[10] = 5;
        formFooterRightPanelLayout.columnWidths = footerColumnWidths;
        formFooterRightPanel.setLayout(formFooterRightPanelLayout);
        formFooterPanel.add(formFooterRightPanel, BorderLayout.EAST);
        oprPromptLabel = new JLabel();
        formFooterRightPanel.add(oprPromptLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprPromptLabel.setText(DataModel.getDefault().getLabel("OPR"));
        oprNumLabel = new JdbLabel();
        oprNumLabel.setDataSet(masterDataSet);
        oprNumLabel.setColumnName("OPR_CODE");
        formFooterRightPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel = new JdbLabel();
        formFooterRightPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");

        // Unit hierarchy selector on the main tool bar.
        mainToolBar.addSeparator();
        unitHierControlLabel= new JLabel();
        unitHierControlLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
        mainToolBar.add(unitHierControlLabel);
        // The combo has no items until prepared sets its model, and the listener attached here is
        // what ties later selection changes to showStatus.
        unitHierControlCombo = new JComboBox<CodeValue>();
        unitHierControlCombo.addItemListener(new UnitHierControlComboItemListener());
        unitHierControlCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
        mainToolBar.add(unitHierControlCombo);
    }

    /**
     * Sets the entity class, the master key columns (UNIT_CODE, BPB_NUM, EXT_SYS_ID) and CUST_CODE
     * as the detail key, then reads parameters and fetches lookups. The returned array's order,
     * BOOLEAN, BPB_PROG, hierarchies, brands, PAJ_RSN and EXT_SYS_ID at indexes 0 to 5, must match
     * the indexes prepared reads.
     */
    protected Object prepareData() throws Exception {
        entityClass = ExtBpb.class;
        keyColumns = new String[] {"UNIT_CODE", "BPB_NUM", "EXT_SYS_ID"};
        detailKeyColumns.put(detailDataSet, new String[] {"CUST_CODE"});

        try {
            // Any failure here, such as a non-numeric parameter value, is swallowed and leaves
            // docDays null rather than stopping preparation.
            this.docDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        }
        catch (Exception e) {
            // ignore.
        }

        RecordSet[] lookupSets = new RecordSet[6];

        lookupSets[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        lookupSets[1] = SysCodeHelper.getRecordSet("BPB_PROG");
        // Index 2 holds hierarchy rows for business customers. prepared uses them both for the
        // UNIT_HIER_NAME pick list and for the tool bar selector.
        lookupSets[2] = CustomerServiceScopeHelper.getRecordSet(null, CustomerServiceScopeHelper.BUSINESS_CUSTOMER);
        lookupSets[3] = BrandHelper.getRecordSet();
        lookupSets[4] = SysCodeHelper.getRecordSet("PAJ_RSN");
        lookupSets[5] = SysCodeHelper.getRecordSet("EXT_SYS_ID");

        // Reads DOC_NUMBER_EDITABLE as a patterned code table, looks up the entry for BPB with
        // null as the fallback, and converts the result to a boolean stored against bpbNumField.
        masterComponents.put(bpbNumField, BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] {"BPB"}, null)));

        return lookupSets;
    }

    /**
     * Receives the array built by prepareData, loads each lookup dataset by its fixed index, then
     * rebuilds the tool bar hierarchy list from the same hierarchy rows.
     */
    protected void prepared(Object value) {
        RecordSet[] lookupSets = (RecordSet[])value;

        DataSetHelper.loadFromRecordSet(booleanDataSet, lookupSets[0]);
        DataSetHelper.loadFromRecordSet(progressDataSet, lookupSets[1]);
        DataSetHelper.loadFromRecordSet(unitHierDataSet, lookupSets[2]);
        DataSetHelper.loadFromRecordSet(brandDataSet, lookupSets[3]);
        DataSetHelper.loadFromRecordSet(pajRsnDataSet, lookupSets[4]);
        DataSetHelper.loadFromRecordSet(extSysIdDataSet, lookupSets[5]);

        // Load unit hierarchy list:
        Vector<CodeValue> unitHierCt = new Vector<CodeValue>();
        // The first entry has a null code and a blank label; while it is selected, listEntity
        // falls back to the inherited listing.
        unitHierCt.add(new CodeValue(null, ""));
        for (int i = 0; i < lookupSets[2].recordCount(); i++) {
            String unitHierId = lookupSets[2].getRecord(i).getField("UNIT_HIER_ID").getString();
            // Rows with an empty UNIT_HIER_ID are skipped, so the blank entry stays the only
            // no-hierarchy choice. With ids "", "H1" and "H2", the combo holds three items: blank,
            // H1 and H2.
            if (unitHierId.length() > 0) {
                unitHierCt.add(new CodeValue(unitHierId, lookupSets[2].getRecord(i).getField("UNIT_HIER_NAME").getString()));
            }
        }
        unitHierControlCombo.setModel(new DefaultComboBoxModel<CodeValue>(unitHierCt));
        // Selects the blank entry, so the default listing after loading is the inherited one.
        unitHierControlCombo.setSelectedIndex(0); // Default: Null, "".
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder<String> errMsg = new VariantHolder<String>();

        // Each flag comes from validating one permission name with a null first argument and
        // Global.UNKNOWN_ID; the same errMsg holder is passed to all four calls.
        canView = SysUserPaHelper.validate(null, "BATCH_POINT_ADJUSTMENT_BILL_VIEW", Global.UNKNOWN_ID, errMsg);
        canInsert = SysUserPaHelper.validate(null, "BATCH_POINT_ADJUSTMENT_BILL_ADD", Global.UNKNOWN_ID, errMsg);
        canModify = SysUserPaHelper.validate(null, "BATCH_POINT_ADJUSTMENT_BILL_MODIFY", Global.UNKNOWN_ID, errMsg);
        canDelete = SysUserPaHelper.validate(null, "BATCH_POINT_ADJUSTMENT_BILL_DELETE", Global.UNKNOWN_ID, errMsg);

        // Insert and modify are then forced off whatever validation returned, so only view and
        // delete follow the user's permissions.
        canInsert = false;
        canModify = false;
    }

    @Override
    protected void showStatus() {
        // Runs the inherited status update first, then disables the hierarchy selector while the
        // master dataset is in edit mode, so the listing source cannot be switched mid-edit.
        super.showStatus();
        unitHierControlCombo.setEnabled(! masterDataSet.isEditing());
    }

    protected void initializeFilter(DataSet filterDataSet) {
        // Acts only when docDays is positive, and fills only those date bounds the filter dataset
        // has. With docDays 7 and today the 10th, TO_DATE becomes the 10th and FROM_DATE the 4th,
        // a seven-day span that counts today.
        if (docDays != null && docDays.intValue() > 0) {
            Calendar calendar = Calendar.getInstance();

            String toDateField = "DOC_DATE#TO_DATE";

            // hasColumn returns null when the column is absent, so a filter without that bound is
            // simply skipped.
            if (filterDataSet.hasColumn(toDateField) != null) {
                filterDataSet.setDate(toDateField, new java.sql.Date(calendar.getTimeInMillis()));
            }

            String fromDateField = "DOC_DATE#FROM_DATE";

            if (filterDataSet.hasColumn(fromDateField) != null) {
                // Subtracting docDays minus 1 keeps today inside the span; docDays 1 gives the
                // same day for both bounds. The calendar keeps the current time of day, which goes
                // into the millisecond value of each java.sql.Date.
                calendar.add(Calendar.DAY_OF_MONTH, -(docDays.intValue() - 1));
                filterDataSet.setDate(fromDateField, new java.sql.Date(calendar.getTimeInMillis()));
            }
        }
    }

    // When a unit hierarchy is selected, lists the entities of its lower units instead.
    @Override
    protected Object listEntity(Object filter) throws Exception {
        // The selected item is cast to CodeValue and its code is read directly, so this relies on
        // prepared having set the model and a selection.
        if ( ((CodeValue) unitHierControlCombo.getSelectedItem()).code == null) {
            return super.listEntity(filter);
        } else {
            VariantHolder<Object> data = new VariantHolder<Object>();
            // The holder starts with an empty TransientRecordSet, which is what comes back if
            // listLower succeeds without replacing it.
            data.value = new TransientRecordSet();

            VariantHolder<String> errMsg = new VariantHolder<String>();

            // A fresh remote stub for ExtBpb is built on the default consumer's session on each
            // call.
            ExtBpb entityWaiter = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(ExtBpb.class);

            // Passes the selected hierarchy code with the caller's filter. A false return is
            // turned into an exception carrying the message that listLower put in errMsg.
            if (! entityWaiter.listLower((String) ((CodeValue) unitHierControlCombo.getSelectedItem()).code, filter, data, errMsg)) {
                throw new Exception(errMsg.value);
            }

            return data.value;
        }
    }

    /**
     * Overrides the inherited row-status hook with an empty body and no super call, so nothing is
     * updated per row here.
     */
    protected void showRowStatus() {
    }
}
