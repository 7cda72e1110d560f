package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.text.MessageFormat;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class GoodsReceiptNoteFrame extends MasterDetailFrame {
    private JdbLabel detailQtySumLabel;
    private JLabel detailTtlQtyLabel;
    private JdbTextField ttlQtyField;
    private JdbTextField ttlMkvField;
    private JdbTextField totalCostField;
    private JLabel ttlCostLabel;
    private JLabel ttlMkvLabel;
    private JdbTextField ttlTaxField;
    private JdbTextField totalRewardField;
    private JdbTextField totalPriceField;
    private JdbTextField ttlPackField;
    private JdbTextField ttlBoxField;
    private JdbTextField ttlExpdBoxField;
    private JdbTextField ttlExpdQtyField;
    private JLabel ttlTaxLabel;
    private JLabel ttlRwdLabel;
    private JLabel ttlValLabel;
    private JLabel ttlPackLabel;
    private JLabel ttlBoxLabel;
    private JLabel ttlQtyLabel;
    private JLabel ttlExpdBoxLabel;
    private JLabel ttlExpdQtyLabel;
    private JdbLabel boxSumLabel;
    private JLabel bxiTtlBoxLabel;
    private JLabel bxiTtlQtyLabel;
    private JdbLabel boxQtySumLabel;
    private JLabel bxiTtlValLabel;
    private JdbLabel boxValSumLabel;
    private JLabel bxiTtlExpdQtyLabel;
    private JdbLabel bxiTtlExpdQtyValue;
    private JLabel bxiTtlExpdBoxLabel;
    private JdbLabel bxiTtlExpdBoxValue;
    private TdDataSet bxiTdDataSet;
    private JdbTextArea remarksArea;
    private JPanel receiveSpacerPanel;
    private JdbTextField tkovrNameField;
    private JdbTextField tkovFinTimeField;
    private JdbTextField rcvrNameField;
    private JdbTextField storerNameField;
    private JdbTextField rcvTimeField;
    private JdbTextField tkovrNumField;
    private JdbTextField tkovStTimeField;
    private JdbTextField rcvrNumField;
    private JdbTextField storerNumField;
    private JdbTextField strFinTimeField;
    private JdbTextField strStTimeField;
    private JLabel strFinTimeLabel;
    private JLabel strStTimeLabel;
    private JLabel storerNameLabel;
    private JLabel storerNumLabel;
    private JLabel rcvTimeLabel;
    private JLabel rcvrNameLabel;
    private JLabel rcvrNumLabel;
    private JLabel tkovFinTimeLabel;
    private JLabel tkovrNameLabel;
    private JLabel delivFsclUnitNameLabel;
    private JdbTextField delivFsclUnitNameField;
    private JdbTextField delivFsclUnitCodeField;
    private JdbTextField delivWarehNameField;
    private JdbButton delivWarehCodeButton;
    private JdbTextField delivWarehCodeField;
    private JButton detailActionButton;
    private JLabel tkovStTimeLabel;
    private JLabel tkovrNumLabel;
    private JLabel delivFsclUnitCodeLabel;
    private JLabel delivWarehNameLabel;
    private JPanel delivWarehPanel;
    private JLabel delivWarehCodeLabel;
    private JLabel delivUnitNameLabel;
    private JdbTextField delivUnitNameField;
    private JdbButton delivUnitCodeButton;
    private JdbTextField delivUnitCodeField;
    private JPanel delivUnitPanel;
    private JLabel delivUnitCodeLabel;
    private JPanel basicSpacerPanel;
    private JPanel remarksPanel;
    private JPanel deliveryPanel;
    private JdbTextField fsclUnitNameField;
    private JLabel fsclUnitNameLabel;
    private JdbTextField fsclUnitCodeField;
    private JdbComboBox fsclDateAptdCombo;
    private JLabel fsclDateAptdLabel;
    private JLabel fsclUnitCodeLabel;
    private JdbTextField cntrNumField;
    private JdbTextField ldgStbNumField;
    private JLabel ldgStbNumLabel;
    private JLabel cntrNumLabel;
    private JdbTextField srcDocNumField;
    private JdbButton srcDocNoButton;
    private JPanel srcDocNumPanel;
    private JLabel srcDocNumLabel;
    private JdbTextField fsclRcvModeDescField;
    private JdbComboBox instStlCombo;
    private JLabel instStlLabel;
    private JdbComboBox srcDocTypeCombo;
    private JLabel srcDocTypeLabel;
    private JLabel fsclRcvModeLabel;
    private JdbDatePicker fiscalDatePicker;
    private JLabel fsclDateLabel;
    private JButton boxSecondButton;
    private JPanel basicInfoPanel;
    private JdbTable boxTable;
    private TableScrollPane boxTableScroll;
    private JLabel boxCountLabel;
    private JLabel boxLineCountLabel;
    private JLabel brdgModeLabel;
    private JdbTextField brdgModeDescField;
    private JLabel costGrpNameLabel;
    private JdbTextField costGrpNameField;
    private JdbTextField tranUnitNameField;
    private JLabel tranUnitNameLabel;
    private JdbButton tranUnitNumButton;
    private JPanel tranUnitPanel;
    private JLabel tranUnitNumLabel;
    private JdbTextField tranUnitNumField;
    private JdbLabel detailValSumLabel;
    private JLabel detailTtlValLabel;
    private JPanel boxSummaryPanel;
    private JPanel boxFillerPanel;
    private JPanel boxFooterPanel;
    private JButton boxThirdButton;
    private JButton boxFirstButton;
    private JToolBar boxToolBar;
    private JPanel boxPanel;
    private JLabel bxiCountLabel;
    private JLabel bxiLineCountLabel;
    private JPanel bxiLinePanel;
    private JPanel bxiSummaryPanel;
    private JPanel bottomPanel;
    private JdbTable bxiTable;
    private TableScrollPane bxiTableScroll;
    private JButton bxiFourthButton;
    private JButton bxiThirdButton;
    private JButton bxiFirstButton;
    private JButton bxiSecondButton;
    private JToolBar bxiToolBar;
    private JPanel bxiPanel;
    private JCheckBox spreadCheckBox;
    private JCheckBox detailAssisInputCheck;
    private JdbComboBox boxSchdCombo;
    private JLabel boxSchdLabel;
    private JdbComboBox paReqdCombo;
    private JdbComboBox acptReqdCombo;
    private JdbComboBox boxReqdCombo;
    private JdbComboBox bxiEnabledCombo;
    private JdbTextField locAdoptedDescField;
    private JLabel paReqdLabel;
    private JLabel acptReqdLabel;
    private JLabel boxReqdLabel;
    private JLabel bxiEnabledLabel;
    private JLabel locAdoptedLabel;
    private JdbButton warehNumButton;
    private JdbTextField warehNumField;
    private JPanel warehPanel;
    private JLabel warehNameLabel;
    private JdbTextField warehNameField;
    private JdbComboBox rcvModeCombo;
    private JdbTextField docDateField;
    private JdbTextField docNumberField;
    private JLabel warehNumLabel;
    private JLabel rcvModeLabel;
    private JLabel docDateLabel;

    /**
     * Builds every data set, column and widget of the goods receipt note frame. The order matters:
     * columns must be attached to their data sets, and those sets opened, before any widget binds
     * to them by column name.
     */
    private void initComponents() throws Exception {
        // Initialize references.
        StorageDataSet masterDataSet = this.masterDataSet;
        StorageDataSet detailDataSet = this.detailDataSet;
        // Initialize data sets.
        rcvModeDataSet = new StorageDataSet();
        srcDocTypeDataSet = new StorageDataSet();
        booleanDataSet = new StorageDataSet();
        progressDataSet = new StorageDataSet();
        colorDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();
        receivingModeDataSet = new StorageDataSet();
        costDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();
        satDataSet = new StorageDataSet();
        brdgModeDataSet = new StorageDataSet();
        costGrpDataSet = new StorageDataSet();
        // Configure the master data set.
        Column masterDataSetColumn1 = new Column();
        // A setVisible value of 0 hides the column from tables while it still carries data. Id
        // columns are kept this way so rows can be joined and saved without showing raw keys.
        masterDataSetColumn1.setVisible(0);
        masterDataSetColumn1.setModel("GRN.UNIT_ID");

        Column masterDataSetColumn2 = new Column();
        masterDataSetColumn2.setModel("SYS_UNIT.UNIT_CODE");
        masterDataSetColumn2.setVisible(0);

        Column masterDataSetColumn3 = new Column();
        masterDataSetColumn3.setVisible(0);
        masterDataSetColumn3.setModel("SYS_UNIT.UNIT_NAME");

        Column masterDataSetColumn4 = new Column();
        masterDataSetColumn4.setModel("STB.STB_NUM");

        Column masterDataSetColumn5 = new Column();
        masterDataSetColumn5.setModel("STB.DOC_DATE");

        Column masterDataSetColumn6 = new Column();
        masterDataSetColumn6.setModel("STB.FSCL_DATE");

        Column masterDataSetColumn7 = new Column();
        masterDataSetColumn7.setVisible(0);
        masterDataSetColumn7.setModel("STB.WAREH_ID");

        Column masterDataSetColumn8 = new Column();
        masterDataSetColumn8.setCustomEditable(true);
        // Custom edit lets the column open a chooser when edited. The change listener then reacts
        // once a warehouse number is set.
        masterDataSetColumn8.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
        masterDataSetColumn8.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
        masterDataSetColumn8.setModel("WAREH.WAREH_NUM");

        Column masterDataSetColumn9 = new Column();
        masterDataSetColumn9.setModel("WAREH.WAREH_NAME");

        Column masterDataSetColumn10 = new Column();
        masterDataSetColumn10.setModel("WAREH.UID_ADOPTED");
        masterDataSetColumn10.setVisible(0);

        Column masterDataSetColumn11 = new Column();
        masterDataSetColumn11.setModel("SYS_CODE_DESC.UID_ADOPTED_DESC");
        // The code/description pattern used across this class: the lookup set is matched on CODE
        // against this record's hidden UID_ADOPTED column, and DESCRIPTION is shown. The hidden
        // code column must keep the exact name given here, or the description stays empty.
        masterDataSetColumn11.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"UID_ADOPTED"}, "DESCRIPTION",
                true));

        Column masterDataSetColumn12 = new Column();
        masterDataSetColumn12.setVisible(0);
        masterDataSetColumn12.setModel("STB.FSCL_UNIT_ID");

        Column masterDataSetColumn13 = new Column();
        masterDataSetColumn13.setModel("FSCL_UNIT.FSCL_UNIT_CODE");

        Column masterDataSetColumn14 = new Column();
        masterDataSetColumn14.setModel("FSCL_UNIT.FSCL_UNIT_NAME");

        Column masterDataSetColumn15 = new Column();
        masterDataSetColumn15.setVisible(0);
        masterDataSetColumn15.setModel("STB.LGC_WAREH_ID");

        Column masterDataSetColumn16 = new Column();
        masterDataSetColumn16.setModel("LGC_WAREH.LGC_WAREH_NUM");
        // Unlike the other chooser columns, this one is not marked custom-editable here. Its
        // custom edit listener is registered all the same.
        masterDataSetColumn16.addColumnCustomEditListener(new MasterDataSetLgcWarehNumColumnCustomEditListener());
        masterDataSetColumn16.addColumnChangeListener(new MasterDataSetLgcWarehNumColumnChangeListener());

        Column masterDataSetColumn17 = new Column();
        masterDataSetColumn17.setModel("LGC_WAREH.LGC_WAREH_NAME");

        Column masterDataSetColumn18 = new Column();
        masterDataSetColumn18.setVisible(0);
        masterDataSetColumn18.setModel("STB.DR_TYPE");

        Column masterDataSetColumn19 = new Column();
        // Registered on the hidden code column rather than on the description column, so it fires
        // whichever way SRC_DOC_TYPE gets its value: the pick list or code.
        masterDataSetColumn19.addColumnChangeListener(new MasterDataSetSrcDocTypeColumnChangeListener());
        masterDataSetColumn19.setVisible(0);
        masterDataSetColumn19.setModel("STB.SRC_DOC_TYPE");

        Column masterDataSetColumn20 = new Column();
        // Writes into SRC_DOC_TYPE, which this column list defines as masterDataSetColumn19.
        masterDataSetColumn20.setPickList(new PickListDescriptor(srcDocTypeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"SRC_DOC_TYPE"}, "DESCRIPTION",
                true));
        masterDataSetColumn20.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");

        Column masterDataSetColumn21 = new Column();
        masterDataSetColumn21.setVisible(0);
        masterDataSetColumn21.setModel("STB.SRC_DOC_UNIT_ID");

        Column masterDataSetColumn22 = new Column();
        masterDataSetColumn22.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE");
        masterDataSetColumn22.setVisible(0);

        Column masterDataSetColumn23 = new Column();
        masterDataSetColumn23.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");
        masterDataSetColumn23.setVisible(0);

        Column masterDataSetColumn24 = new Column();
        masterDataSetColumn24.addColumnChangeListener(new MasterDataSetSrcDocNumColumnChangeListener());
        masterDataSetColumn24.addColumnCustomEditListener(new MasterDataSetSrcDocNumColumnCustomEditListener());
        masterDataSetColumn24.setModel("STB.SRC_DOC_NUM");

        Column masterDataSetColumn25 = new Column();
        masterDataSetColumn25.setModel("STB.CNTR_NUM");

        Column masterDataSetColumn26 = new Column();
        masterDataSetColumn26.setModel("STB.LDG_STB_NUM");

        Column masterDataSetColumn27 = new Column();
        // Registered on the raw flag, so a change made through the FSCL_DATE_APTD_DESC combo also
        // reaches the listener.
        masterDataSetColumn27.addColumnChangeListener(new MasterDataSetFsclDateAptdColumnChangeListener());
        masterDataSetColumn27.setVisible(0);
        masterDataSetColumn27.setModel("STB.FSCL_DATE_APTD");

        Column masterDataSetColumn28 = new Column();
        masterDataSetColumn28.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"FSCL_DATE_APTD"}, "DESCRIPTION",
                true));
        masterDataSetColumn28.setModel("SYS_CODE_DESC.FSCL_DATE_APTD_DESC");

        Column masterDataSetColumn29 = new Column();
        masterDataSetColumn29.setVisible(0);
        masterDataSetColumn29.setModel("WAREH.AST_ADOPTED");

        Column masterDataSetColumn30 = new Column();
        masterDataSetColumn30.setVisible(0);
        masterDataSetColumn30.setModel("WAREH.BST_ADOPTED");

        Column masterDataSetColumn31 = new Column();
        masterDataSetColumn31.setVisible(0);
        masterDataSetColumn31.setModel("STB.LOC_ADOPTED");

        Column masterDataSetColumn32 = new Column();
        masterDataSetColumn32.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"LOC_ADOPTED"}, "DESCRIPTION",
                true));
        masterDataSetColumn32.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");

        Column masterDataSetColumn33 = new Column();
        masterDataSetColumn33.setModel("STB.BRDG_MODE");
        masterDataSetColumn33.setVisible(0);

        Column masterDataSetColumn34 = new Column();
        masterDataSetColumn34.setPickList(new PickListDescriptor(brdgModeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"BRDG_MODE"}, "DESCRIPTION",
                true));
        masterDataSetColumn34.setModel("SYS_CODE_DESC.BRDG_MODE_DESC");

        Column masterDataSetColumn35 = new Column();
        masterDataSetColumn35.setVisible(0);
        masterDataSetColumn35.setModel("STB.LOC_ID");

        Column masterDataSetColumn36 = new Column();
        masterDataSetColumn36.setModel("WAREH_LOC.LOC_NUM");
        // The location number gets both a chooser and a change listener, matching the warehouse
        // number setup above.
        masterDataSetColumn36.addColumnChangeListener(new MasterDataSetLocNumColumnChangeListener());
        masterDataSetColumn36.addColumnCustomEditListener(new MasterDataSetLocNumColumnCustomEditListener());

        Column masterDataSetColumn37 = new Column();
        // Changing BXI_ENABLED is observed here. The bxi tab and its data set are built further
        // down in this method.
        masterDataSetColumn37.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
        masterDataSetColumn37.setVisible(0);
        masterDataSetColumn37.setModel("STB.BXI_ENABLED");

        Column masterDataSetColumn38 = new Column();
        masterDataSetColumn38.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"BXI_ENABLED"}, "DESCRIPTION",
                true));
        masterDataSetColumn38.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

        Column masterDataSetColumn39 = new Column();
        // Changes to BOX_REQD are observed the same way as BXI_ENABLED.
        masterDataSetColumn39.addColumnChangeListener(new MasterDataSetBoxReqdColumnChangeListener());
        masterDataSetColumn39.setVisible(0);
        masterDataSetColumn39.setModel("STB.BOX_REQD");

        Column masterDataSetColumn40 = new Column();
        masterDataSetColumn40.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"BOX_REQD"}, "DESCRIPTION",
                true));
        masterDataSetColumn40.setModel("SYS_CODE_DESC.BOX_REQD_DESC");

        Column masterDataSetColumn41 = new Column();
        masterDataSetColumn41.setModel("STB.INST_STL");
        masterDataSetColumn41.setVisible(0);

        Column masterDataSetColumn42 = new Column();
        masterDataSetColumn42.setModel("SYS_CODE_DESC.INST_STL_DESC");
        masterDataSetColumn42.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"INST_STL"}, "DESCRIPTION",
                true));

        Column masterDataSetColumn43 = new Column();
        masterDataSetColumn43.setModel("STB.TTL_EXPD_QTY");

        Column masterDataSetColumn44 = new Column();
        masterDataSetColumn44.setModel("STB.TTL_QTY");

        Column masterDataSetColumn45 = new Column();
        masterDataSetColumn45.setModel("STB.TTL_EXPD_BOX");

        Column masterDataSetColumn46 = new Column();
        masterDataSetColumn46.setModel("STB.TTL_BOX");

        Column masterDataSetColumn47 = new Column();
        masterDataSetColumn47.setModel("STB.TTL_PACK");

        Column masterDataSetColumn48 = new Column();
        masterDataSetColumn48.setModel("STB.TTL_VAL");

        Column masterDataSetColumn49 = new Column();
        masterDataSetColumn49.setModel("STB.TTL_RWD");

        Column masterDataSetColumn50 = new Column();
        masterDataSetColumn50.setModel("STB.TTL_TAX");

        Column masterDataSetColumn51 = new Column();
        masterDataSetColumn51.setModel("STB.TTL_MKV");

        Column masterDataSetColumn52 = new Column();
        masterDataSetColumn52.setModel("STB.TTL_COST");

        Column masterDataSetColumn53 = new Column();
        masterDataSetColumn53.setVisible(0);
        masterDataSetColumn53.setModel("STB.COST_CHG");

        Column masterDataSetColumn54 = new Column();
        masterDataSetColumn54.setVisible(0);
        masterDataSetColumn54.setModel("STB.POST_CTRL");

        Column masterDataSetColumn55 = new Column();
        masterDataSetColumn55.setVisible(0);
        masterDataSetColumn55.setModel("STB.OPR_ID");

        Column masterDataSetColumn56 = new Column();
        masterDataSetColumn56.setModel("OPR.OPR_NUM");

        Column masterDataSetColumn57 = new Column();
        masterDataSetColumn57.setModel("OPR.OPR_NAME");

        Column masterDataSetColumn58 = new Column();
        masterDataSetColumn58.setModel("STB.OP_TIME");

        Column masterDataSetColumn59 = new Column();
        masterDataSetColumn59.setVisible(0);
        masterDataSetColumn59.setModel("STB.EFFECTIVE");

        Column masterDataSetColumn60 = new Column();
        masterDataSetColumn60.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"EFFECTIVE"}, "DESCRIPTION",
                true));
        masterDataSetColumn60.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

        Column masterDataSetColumn61 = new Column();
        masterDataSetColumn61.setVisible(0);
        masterDataSetColumn61.setModel("STB.SUSPENDED");

        Column masterDataSetColumn62 = new Column();
        masterDataSetColumn62.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"SUSPENDED"}, "DESCRIPTION",
                true));
        masterDataSetColumn62.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

        Column masterDataSetColumn63 = new Column();
        masterDataSetColumn63.setVisible(0);
        masterDataSetColumn63.setModel("STB.CANCELLED");

        Column masterDataSetColumn64 = new Column();
        masterDataSetColumn64.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"CANCELLED"}, "DESCRIPTION",
                true));
        masterDataSetColumn64.setModel("SYS_CODE_DESC.CANCELLED_DESC");

        Column masterDataSetColumn65 = new Column();
        masterDataSetColumn65.setModel("STB.REMARKS");

        Column masterDataSetColumn66 = new Column();
        masterDataSetColumn66.setModel("GRN.GRN_NUM");

        Column masterDataSetColumn67 = new Column();
        // RCV_MODE and FSCL_RCV_MODE both resolve their descriptions against rcvModeDataSet, so
        // the two columns share one code table. Only RCV_MODE has a change listener.
        masterDataSetColumn67.addColumnChangeListener(new MasterDataSetRcvModeColumnChangeListener());
        masterDataSetColumn67.setVisible(0);
        masterDataSetColumn67.setModel("GRN.RCV_MODE");

        Column masterDataSetColumn68 = new Column();
        masterDataSetColumn68.setPickList(new PickListDescriptor(rcvModeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"RCV_MODE"}, "DESCRIPTION",
                true));
        masterDataSetColumn68.setModel("SYS_CODE_DESC.RCV_MODE_DESC");

        Column masterDataSetColumn69 = new Column();
        masterDataSetColumn69.setVisible(0);
        masterDataSetColumn69.setModel("GRN.FSCL_RCV_MODE");

        Column masterDataSetColumn70 = new Column();
        masterDataSetColumn70.setPickList(new PickListDescriptor(rcvModeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"FSCL_RCV_MODE"}, "DESCRIPTION",
                true));
        masterDataSetColumn70.setModel("SYS_CODE_DESC.FSCL_RCV_MODE_DESC");

        Column masterDataSetColumn71 = new Column();
        masterDataSetColumn71.setModel("CAB.COST_GRP_ID");
        masterDataSetColumn71.setVisible(0);

        Column masterDataSetColumn72 = new Column();
        masterDataSetColumn72.setModel("COST_GRP.COST_GRP_NAME");
        // Unlike the CODE/DESCRIPTION lookups, this one matches on COST_GRP_ID in costGrpDataSet
        // and shows COST_GRP_NAME.
        masterDataSetColumn72.setPickList(
            new PickListDescriptor(costGrpDataSet, new String[] {
            "COST_GRP_ID"}, new String[] {"COST_GRP_NAME"},
            new String[] {"COST_GRP_ID"}, "COST_GRP_NAME", true));

        Column masterDataSetColumn73 = new Column();
        masterDataSetColumn73.setModel("STB.TRAN_UNIT_ID");
        masterDataSetColumn73.setVisible(0);

        Column masterDataSetColumn74 = new Column();
        masterDataSetColumn74.setModel("TRAN_UNIT.TRAN_UNIT_NUM");

        Column masterDataSetColumn75 = new Column();
        masterDataSetColumn75.setModel("TRAN_UNIT.TRAN_UNIT_NAME");

        Column masterDataSetColumn76 = new Column();
        masterDataSetColumn76.setVisible(0);
        masterDataSetColumn76.setModel("GRN.DELIV_UNIT_ID");

        Column masterDataSetColumn77 = new Column();
        // Delivery unit, delivery warehouse, ship-to unit and ship-to warehouse are the only
        // master columns marked custom-editable. Each of them pairs a chooser with a change
        // listener.
        masterDataSetColumn77.setCustomEditable(true);
        masterDataSetColumn77.addColumnCustomEditListener(new MasterDataSetDelivUnitCodeColumnCustomEditListener());
        masterDataSetColumn77.addColumnChangeListener(new MasterDataSetDelivUnitCodeColumnChangeListener());
        masterDataSetColumn77.setModel("DELIV_UNIT.DELIV_UNIT_CODE");

        Column masterDataSetColumn78 = new Column();
        masterDataSetColumn78.setModel("DELIV_UNIT.DELIV_UNIT_NAME");

        Column masterDataSetColumn79 = new Column();
        masterDataSetColumn79.setVisible(0);
        masterDataSetColumn79.setModel("GRN.DELIV_WAREH_ID");

        Column masterDataSetColumn80 = new Column();
        // The delivery warehouse number stays hidden. Users pick by DELIV_WAREH_CODE instead.
        masterDataSetColumn80.setVisible(0);
        masterDataSetColumn80.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

        Column masterDataSetColumn81 = new Column();
        masterDataSetColumn81.setCustomEditable(true);
        masterDataSetColumn81.addColumnCustomEditListener(new MasterDataSetDelivWarehCodeColumnCustomEditListener());
        masterDataSetColumn81.addColumnChangeListener(new MasterDataSetDelivWarehCodeColumnChangeListener());
        masterDataSetColumn81.setModel("DELIV_WAREH.DELIV_WAREH_CODE");

        Column masterDataSetColumn82 = new Column();
        masterDataSetColumn82.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

        Column masterDataSetColumn83 = new Column();
        masterDataSetColumn83.setVisible(0);
        masterDataSetColumn83.setModel("GRN.DELIV_FSCL_UNIT_ID");

        Column masterDataSetColumn84 = new Column();
        masterDataSetColumn84.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_CODE");

        Column masterDataSetColumn85 = new Column();
        masterDataSetColumn85.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_NAME");

        Column masterDataSetColumn86 = new Column();
        masterDataSetColumn86.setVisible(0);
        masterDataSetColumn86.setModel("GRN.ST_UNIT_ID");

        Column masterDataSetColumn87 = new Column();
        masterDataSetColumn87.setCustomEditable(true);
        masterDataSetColumn87.addColumnChangeListener(new MasterDataSetStUnitCodeColumnChangeListener());
        masterDataSetColumn87.addColumnCustomEditListener(new MasterDataSetStUnitCodeColumnCustomEditListener());
        masterDataSetColumn87.setModel("ST_UNIT.ST_UNIT_CODE");

        Column masterDataSetColumn88 = new Column();
        masterDataSetColumn88.setModel("ST_UNIT.ST_UNIT_NAME");

        Column masterDataSetColumn89 = new Column();
        masterDataSetColumn89.setVisible(0);
        masterDataSetColumn89.setModel("GRN.ST_WAREH_ID");

        Column masterDataSetColumn90 = new Column();
        masterDataSetColumn90.setCustomEditable(true);
        masterDataSetColumn90.addColumnCustomEditListener(new MasterDataSetStWarehNumColumnCustomEditListener());
        masterDataSetColumn90.addColumnChangeListener(new MasterDataSetStWarehNumColumnChangeListener());
        masterDataSetColumn90.setModel("ST_WAREH.ST_WAREH_NUM");

        Column masterDataSetColumn91 = new Column();
        masterDataSetColumn91.setModel("ST_WAREH.ST_WAREH_NAME");

        Column masterDataSetColumn92 = new Column();
        masterDataSetColumn92.setVisible(0);
        masterDataSetColumn92.setModel("GRN.ACPT_REQD");

        Column masterDataSetColumn93 = new Column();
        masterDataSetColumn93.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"ACPT_REQD"}, "DESCRIPTION",
                true));
        masterDataSetColumn93.setModel("SYS_CODE_DESC.ACPT_REQD_DESC");

        Column masterDataSetColumn94 = new Column();
        masterDataSetColumn94.setVisible(0);
        masterDataSetColumn94.setModel("GRN.PA_REQD");

        Column masterDataSetColumn95 = new Column();
        masterDataSetColumn95.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"PA_REQD"}, "DESCRIPTION",
                true));
        masterDataSetColumn95.setModel("SYS_CODE_DESC.PA_REQD_DESC");

        Column masterDataSetColumn96 = new Column();
        masterDataSetColumn96.addColumnChangeListener(new MasterDataSetBoxSchdColumnChangeListener());
        masterDataSetColumn96.setVisible(0);
        masterDataSetColumn96.setModel("STB.BOX_SCHD");

        Column masterDataSetColumn97 = new Column();
        masterDataSetColumn97.setPickList(new PickListDescriptor(booleanDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"BOX_SCHD"}, "DESCRIPTION",
                true));
        masterDataSetColumn97.setModel("SYS_CODE_DESC.BOX_SCHD_DESC");

        Column masterDataSetColumn98 = new Column();
        masterDataSetColumn98.setVisible(0);
        masterDataSetColumn98.setModel("GRN.TKOVR_ID");

        Column masterDataSetColumn99 = new Column();
        masterDataSetColumn99.setModel("TKOVR.TKOVR_NUM");

        Column masterDataSetColumn100 = new Column();
        masterDataSetColumn100.setModel("TKOVR.TKOVR_NAME");

        Column masterDataSetColumn101 = new Column();
        masterDataSetColumn101.setModel("GRN.TKOV_ST_TIME");

        Column masterDataSetColumn102 = new Column();
        masterDataSetColumn102.setModel("GRN.TKOV_FIN_TIME");

        Column masterDataSetColumn103 = new Column();
        masterDataSetColumn103.setVisible(0);
        masterDataSetColumn103.setModel("GRN.RCVR_ID");

        Column masterDataSetColumn104 = new Column();
        masterDataSetColumn104.setModel("RCVR.RCVR_NUM");

        Column masterDataSetColumn105 = new Column();
        masterDataSetColumn105.setModel("RCVR.RCVR_NAME");

        Column masterDataSetColumn106 = new Column();
        masterDataSetColumn106.setModel("GRN.RCV_TIME");

        Column masterDataSetColumn107 = new Column();
        masterDataSetColumn107.setVisible(0);
        masterDataSetColumn107.setModel("GRN.STORER_ID");

        Column masterDataSetColumn108 = new Column();
        masterDataSetColumn108.setModel("STORER.STORER_NUM");

        Column masterDataSetColumn109 = new Column();
        masterDataSetColumn109.setModel("STORER.STORER_NAME");

        Column masterDataSetColumn110 = new Column();
        masterDataSetColumn110.setModel("GRN.STR_ST_TIME");

        Column masterDataSetColumn111 = new Column();
        masterDataSetColumn111.setModel("GRN.STR_FIN_TIME");

        Column masterDataSetColumn112 = new Column();
        masterDataSetColumn112.setVisible(0);
        masterDataSetColumn112.setModel("GRN.PROGRESS");

        Column masterDataSetColumn113 = new Column();
        masterDataSetColumn113.setPickList(new PickListDescriptor(progressDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"PROGRESS"}, "DESCRIPTION",
                true));
        masterDataSetColumn113.setModel("SYS_CODE_DESC.PROGRESS_DESC");

        // A second column built on the STB.TTL_QTY model, renamed TTL_QTY_SUM so it does not clash
        // with masterDataSetColumn44. With calc type 2 it holds the sum of TTL_QTY over all master
        // rows. For example, notes of 10 and 15 give 25.
        Column masterDataSetColumn114 = new Column();
        masterDataSetColumn114.setModel("STB.TTL_QTY");
        // footerTtlQtySumLabel binds to this name. Renaming it here breaks the footer.
        masterDataSetColumn114.setColumnName("TTL_QTY_SUM");
        masterDataSetColumn114.setAgg(new AggDescriptor(null, "TTL_QTY",
                new SumAggOperator()));
        masterDataSetColumn114.setCalcType(2);

        // Same setup for value: sums TTL_VAL across the listed notes and feeds
        // footerTtlValSumLabel through the name TTL_VAL_SUM.
        Column masterDataSetColumn115 = new Column();
        masterDataSetColumn115.setModel("STB.TTL_VAL");
        masterDataSetColumn115.setColumnName("TTL_VAL_SUM");
        masterDataSetColumn115.setAgg(new AggDescriptor(null, "TTL_VAL",
                new SumAggOperator()));
        masterDataSetColumn115.setCalcType(2);

        // Add the columns to masterDataSet.
        masterDataSet.setColumns(new Column[] {
                masterDataSetColumn1, masterDataSetColumn2,
                masterDataSetColumn3, masterDataSetColumn4,
                masterDataSetColumn5, masterDataSetColumn6,
                masterDataSetColumn7, masterDataSetColumn8,
                masterDataSetColumn9, masterDataSetColumn10,
                masterDataSetColumn11, masterDataSetColumn12,
                masterDataSetColumn13, masterDataSetColumn14,
                masterDataSetColumn18, masterDataSetColumn15,
                masterDataSetColumn16, masterDataSetColumn17,
                masterDataSetColumn19, masterDataSetColumn20,
                masterDataSetColumn21, masterDataSetColumn22,
                masterDataSetColumn23, masterDataSetColumn24,
                masterDataSetColumn25, masterDataSetColumn26,
                masterDataSetColumn27, masterDataSetColumn28,
                masterDataSetColumn31, masterDataSetColumn29,
                masterDataSetColumn30, masterDataSetColumn32,
                masterDataSetColumn33, masterDataSetColumn34,
                masterDataSetColumn35, masterDataSetColumn36,
                masterDataSetColumn37, masterDataSetColumn38,
                masterDataSetColumn39, masterDataSetColumn40,
                masterDataSetColumn41, masterDataSetColumn42,
                masterDataSetColumn43, masterDataSetColumn44,
                masterDataSetColumn45, masterDataSetColumn46,
                masterDataSetColumn47, masterDataSetColumn48,
                masterDataSetColumn49, masterDataSetColumn50,
                masterDataSetColumn51, masterDataSetColumn52,
                masterDataSetColumn53, masterDataSetColumn54,
                masterDataSetColumn55, masterDataSetColumn56,
                masterDataSetColumn57, masterDataSetColumn58,
                masterDataSetColumn59, masterDataSetColumn60,
                masterDataSetColumn61, masterDataSetColumn62,
                masterDataSetColumn63, masterDataSetColumn64,
                masterDataSetColumn65, masterDataSetColumn66,
                masterDataSetColumn67, masterDataSetColumn68,
                masterDataSetColumn69, masterDataSetColumn70,
                masterDataSetColumn71, masterDataSetColumn72,
                masterDataSetColumn73, masterDataSetColumn74,
                masterDataSetColumn75, masterDataSetColumn76,
                masterDataSetColumn77, masterDataSetColumn78,
                masterDataSetColumn79, masterDataSetColumn80,
                masterDataSetColumn81, masterDataSetColumn82,
                masterDataSetColumn83, masterDataSetColumn84,
                masterDataSetColumn85, masterDataSetColumn86,
                masterDataSetColumn87, masterDataSetColumn88,
                masterDataSetColumn89, masterDataSetColumn90,
                masterDataSetColumn91, masterDataSetColumn92,
                masterDataSetColumn93, masterDataSetColumn94,
                masterDataSetColumn95, masterDataSetColumn96,
                masterDataSetColumn97, masterDataSetColumn98,
                masterDataSetColumn99, masterDataSetColumn100,
                masterDataSetColumn101, masterDataSetColumn102,
                masterDataSetColumn103, masterDataSetColumn104,
                masterDataSetColumn105, masterDataSetColumn106,
                masterDataSetColumn107, masterDataSetColumn108,
                masterDataSetColumn109, masterDataSetColumn110,
                masterDataSetColumn111, masterDataSetColumn112,
                masterDataSetColumn113, masterDataSetColumn114,
                masterDataSetColumn115});

        // Configure the detail data set.
        Column detailDataSetColumn1 = new Column();
        detailDataSetColumn1.setVisible(0);
        detailDataSetColumn1.setModel("STB_DTL.PROD_ID");

        // The product code is the entry point of a detail line. Editing it opens a chooser, and
        // the change listener reacts to the new code.
        Column detailDataSetColumn2 = new Column();
        detailDataSetColumn2.setCustomEditable(true);
        detailDataSetColumn2.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
        detailDataSetColumn2.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
        detailDataSetColumn2.setModel("PRODUCT.PROD_CODE");

        Column detailDataSetColumn3 = new Column();
        detailDataSetColumn3.setVisible(0);
        detailDataSetColumn3.setModel("PROD_CLS.PROD_CLS_ID");

        Column detailDataSetColumn4 = new Column();
        detailDataSetColumn4.setCustomEditable(true);
        // The class code is custom-editable and listened to but hidden. It can still be set
        // through code or through other columns.
        detailDataSetColumn4.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
        detailDataSetColumn4.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
        detailDataSetColumn4.setVisible(0);
        detailDataSetColumn4.setModel("PROD_CLS.PROD_CLS_CODE");

        Column detailDataSetColumn5 = new Column();
        detailDataSetColumn5.setEditable(false);
        detailDataSetColumn5.setModel("PROD_CLS.PROD_NAME");

        Column detailDataSetColumn6 = new Column();
        detailDataSetColumn6.setModel("PROD_CLS.UID_ADOPTED");
        detailDataSetColumn6.setEditable(false);
        detailDataSetColumn6.setVisible(0);

        Column detailDataSetColumn7 = new Column();
        detailDataSetColumn7.setVisible(0);
        detailDataSetColumn7.setModel("PROD_CLS.SPEC_GRP_ID");

        Column detailDataSetColumn8 = new Column();
        detailDataSetColumn8.setVisible(0);
        detailDataSetColumn8.setModel("PROD_CLS.QTY_DIGIT");

        Column detailDataSetColumn9 = new Column();
        // The hidden color id has the change listener. The visible COLOR_NAME is looked up from
        // colorDataSet by COLOR_ID.
        detailDataSetColumn9.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
        detailDataSetColumn9.setVisible(0);
        detailDataSetColumn9.setModel("PRODUCT.COLOR_ID");

        Column detailDataSetColumn10 = new Column();
        detailDataSetColumn10.setCustomEditable(true);
        detailDataSetColumn10.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
        detailDataSetColumn10.setVisible(0);
        detailDataSetColumn10.setPickList(new PickListDescriptor(colorDataSet,
                new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
                new String[] {"COLOR_ID"}, "COLOR_CODE",
                true));
        detailDataSetColumn10.setModel("COLOR.COLOR_CODE");

        Column detailDataSetColumn11 = new Column();
        detailDataSetColumn11.setPickList(new PickListDescriptor(colorDataSet,
                new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
                new String[] {"COLOR_ID"}, "COLOR_NAME",
                true));
        detailDataSetColumn11.setModel("COLOR.COLOR_NAME");
        detailDataSetColumn11.setEditable(false);

        // SPEC_CODE, SPEC_NUM and SPEC_NAME all look up specDataSet by SPEC_ID. Only SPEC_NAME is
        // shown.
        Column detailDataSetColumn12 = new Column();
        detailDataSetColumn12.setVisible(0);
        detailDataSetColumn12.setModel("PRODUCT.SPEC_ID");

        Column detailDataSetColumn13 = new Column();
        detailDataSetColumn13.setPickList(new PickListDescriptor(specDataSet,
                new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"},
                new String[] {"SPEC_ID"}, "SPEC_CODE",
                true));
        detailDataSetColumn13.setVisible(0);
        detailDataSetColumn13.setModel("SPEC.SPEC_CODE");

        Column detailDataSetColumn14 = new Column();
        detailDataSetColumn14.setPickList(new PickListDescriptor(specDataSet,
                new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
                new String[] {"SPEC_ID"}, "SPEC_NUM",
                true));
        detailDataSetColumn14.setVisible(0);
        detailDataSetColumn14.setModel("SPEC.SPEC_NUM");

        Column detailDataSetColumn15 = new Column();
        detailDataSetColumn15.setPickList(new PickListDescriptor(specDataSet,
                new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
                new String[] {"SPEC_ID"}, "SPEC_NAME",
                true));
        detailDataSetColumn15.setModel("SPEC.SPEC_NAME");
        detailDataSetColumn15.setEditable(false);

        Column detailDataSetColumn16 = new Column();
        detailDataSetColumn16.setModel("PRODUCT.EDITION");
        detailDataSetColumn16.setVisible(0);

        Column detailDataSetColumn17 = new Column();
        detailDataSetColumn17.setModel("SYS_CODE_DESC.EDITION_DESC");
        detailDataSetColumn17.setEditable(false);
        detailDataSetColumn17.setPickList(new PickListDescriptor(editionDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"EDITION"}, "DESCRIPTION",
                true));

        Column detailDataSetColumn18 = new Column();
        detailDataSetColumn18.setVisible(0);
        detailDataSetColumn18.setModel("PRODUCT.INNER_BC");

        Column detailDataSetColumn19 = new Column();
        detailDataSetColumn19.setVisible(0);
        detailDataSetColumn19.setModel("PRODUCT.INTL_BC");

        Column detailDataSetColumn20 = new Column();
        detailDataSetColumn20.setVisible(0);
        detailDataSetColumn20.setModel("STB_DTL.LINE_NUM");

        Column detailDataSetColumn21 = new Column();
        detailDataSetColumn21.setVisible(0);
        detailDataSetColumn21.setModel("STB_DTL.ROW_NUM");

        Column detailDataSetColumn22 = new Column();
        // Unit price, discount rate, final price and tax rate each carry a change listener. Value,
        // tax and the other amount columns below are read-only for the user.
        detailDataSetColumn22.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
        detailDataSetColumn22.setModel("STB_DTL.UNIT_PRICE");

        Column detailDataSetColumn23 = new Column();
        detailDataSetColumn23.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
        detailDataSetColumn23.setModel("STB_DTL.DISC_RATE");

        Column detailDataSetColumn24 = new Column();
        detailDataSetColumn24.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
        detailDataSetColumn24.setModel("STB_DTL.FNL_PRICE");

        Column detailDataSetColumn25 = new Column();
        detailDataSetColumn25.addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());
        detailDataSetColumn25.setModel("STB_DTL.TAX_RATE");

        Column detailDataSetColumn26 = new Column();
        // Read-only for the user. EXPD_QTY_SUM below totals it for the summary line.
        detailDataSetColumn26.setEditable(false);
        detailDataSetColumn26.setModel("STB_DTL.EXPD_QTY");

        Column detailDataSetColumn27 = new Column();
        detailDataSetColumn27.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
        detailDataSetColumn27.setModel("STB_DTL.QTY");

        Column detailDataSetColumn28 = new Column();
        detailDataSetColumn28.addColumnChangeListener(new DetailDataSetValColumnChangeListener());
        detailDataSetColumn28.setEditable(false);
        detailDataSetColumn28.setModel("STB_DTL.VAL");

        Column detailDataSetColumn29 = new Column();
        detailDataSetColumn29.setEditable(false);
        detailDataSetColumn29.setModel("STB_DTL.RWD");

        Column detailDataSetColumn30 = new Column();
        detailDataSetColumn30.addColumnChangeListener(new DetailDataSetTaxColumnChangeListener());
        detailDataSetColumn30.setEditable(false);
        detailDataSetColumn30.setModel("STB_DTL.TAX");

        Column detailDataSetColumn31 = new Column();
        detailDataSetColumn31.setEditable(false);
        detailDataSetColumn31.addColumnChangeListener(new DetailDataSetMkUnitPriceColumnChangeListener());
        detailDataSetColumn31.setModel("STB_DTL.MK_UNIT_PRICE");

        Column detailDataSetColumn32 = new Column();
        detailDataSetColumn32.setEditable(false);
        detailDataSetColumn32.setModel("STB_DTL.MKV");

        Column detailDataSetColumn33 = new Column();
        detailDataSetColumn33.setEditable(false);
        detailDataSetColumn33.addColumnChangeListener(new DetailDataSetAppPriceColumnChangeListener());
        detailDataSetColumn33.setModel("STB_DTL.APP_PRICE");

        Column detailDataSetColumn34 = new Column();
        detailDataSetColumn34.setEditable(false);
        detailDataSetColumn34.addColumnChangeListener(new DetailDataSetUnitCostColumnChangeListener());
        detailDataSetColumn34.setModel("STB_DTL.UNIT_COST");

        Column detailDataSetColumn35 = new Column();
        detailDataSetColumn35.setEditable(false);
        detailDataSetColumn35.setModel("STB_DTL.COST");

        Column detailDataSetColumn36 = new Column();
        detailDataSetColumn36.setModel("STB_DTL.REMARKS");

        // Calc type 2 with a MaxAggOperator keeps the highest LINE_NUM among the detail rows. For
        // lines 1, 2 and 5 it holds 5.
        Column detailDataSetColumn37 = new Column();
        detailDataSetColumn37.setVisible(0);
        detailDataSetColumn37.setAgg(new AggDescriptor(null, "LINE_NUM",
                new MaxAggOperator()));
        detailDataSetColumn37.setCalcType(2);
        detailDataSetColumn37.setModel("STB_DTL.LINE_NUM");
        detailDataSetColumn37.setColumnName("MAX_LINE_NUM");

        // The same max aggregate for ROW_NUM, kept apart from the LINE_NUM one.
        Column detailDataSetColumn38 = new Column();
        detailDataSetColumn38.setVisible(0);
        detailDataSetColumn38.setAgg(new AggDescriptor(null, "ROW_NUM",
                new MaxAggOperator()));
        detailDataSetColumn38.setCalcType(2);
        detailDataSetColumn38.setModel("STB_DTL.ROW_NUM");
        detailDataSetColumn38.setColumnName("MAX_ROW_NUM");

        // Sum of QTY over the detail rows, shown by detailQtySumLabel under the name QTY_SUM.
        // Lines of 3 and 4 show 7.
        Column detailDataSetColumn39 = new Column();
        detailDataSetColumn39.setModel("STB_DTL.QTY");
        detailDataSetColumn39.setColumnName("QTY_SUM");
        detailDataSetColumn39.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
        detailDataSetColumn39.setCalcType(2);

        // Sum of EXPD_QTY, shown by detailExpdQtySumLabel.
        Column detailDataSetColumn40 = new Column();
        detailDataSetColumn40.setEditable(false);
        detailDataSetColumn40.setModel("STB_DTL.EXPD_QTY");
        detailDataSetColumn40.setColumnName("EXPD_QTY_SUM");
        detailDataSetColumn40.setAgg(new AggDescriptor(null, "EXPD_QTY",
                new SumAggOperator()));
        detailDataSetColumn40.setCalcType(2);

        // Sum of VAL, shown by detailValSumLabel.
        Column detailDataSetColumn41 = new Column();
        detailDataSetColumn41.setModel("STB_DTL.VAL");
        detailDataSetColumn41.setColumnName("VAL_SUM");
        detailDataSetColumn41.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
        detailDataSetColumn41.setCalcType(2);

        // Add the columns to detailDataSet.
        detailDataSet.setColumns(new Column[] {
                detailDataSetColumn1, detailDataSetColumn2,
                detailDataSetColumn3, detailDataSetColumn4,
                detailDataSetColumn5, detailDataSetColumn6,
                detailDataSetColumn7, detailDataSetColumn8,
                detailDataSetColumn9, detailDataSetColumn10,
                detailDataSetColumn11, detailDataSetColumn12,
                detailDataSetColumn13, detailDataSetColumn14,
                detailDataSetColumn15, detailDataSetColumn16,
                detailDataSetColumn17, detailDataSetColumn18,
                detailDataSetColumn19, detailDataSetColumn20,
                detailDataSetColumn21, detailDataSetColumn22,
                detailDataSetColumn23, detailDataSetColumn24,
                detailDataSetColumn25, detailDataSetColumn26,
                detailDataSetColumn27, detailDataSetColumn28,
                detailDataSetColumn29, detailDataSetColumn30,
                detailDataSetColumn31, detailDataSetColumn32,
                detailDataSetColumn33, detailDataSetColumn34,
                detailDataSetColumn35, detailDataSetColumn36,
                detailDataSetColumn37, detailDataSetColumn38,
                detailDataSetColumn39, detailDataSetColumn40,
                detailDataSetColumn41});

        // Configure the event listeners for detailDataSet.
        detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());

        // Initialize data sets.
        bxiDataSet = new StorageDataSet();
        // Configure the bxi data set.
        Column bxiDataSetColumn1 = new Column();
        bxiDataSetColumn1.setVisible(0);
        bxiDataSetColumn1.setModel("STB_DTL.PROD_ID");

        Column bxiDataSetColumn2 = new Column();
        // The change listener is added, and the column is marked custom-editable, but no custom
        // edit listener is registered here, unlike the product code in the detail set.
        bxiDataSetColumn2.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
        bxiDataSetColumn2.setCustomEditable(true);
        bxiDataSetColumn2.setModel("PRODUCT.PROD_CODE");

        Column bxiDataSetColumn3 = new Column();
        bxiDataSetColumn3.setVisible(0);
        bxiDataSetColumn3.setModel("STB_BXI.PROD_CLS_ID");

        Column bxiDataSetColumn4 = new Column();
        bxiDataSetColumn4.setCustomEditable(true);
        bxiDataSetColumn4.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
        bxiDataSetColumn4.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
        bxiDataSetColumn4.setModel("PROD_CLS.PROD_CLS_CODE");

        Column bxiDataSetColumn5 = new Column();
        bxiDataSetColumn5.setEditable(false);
        bxiDataSetColumn5.setModel("PROD_CLS.PROD_NAME");

        Column bxiDataSetColumn6 = new Column();
        bxiDataSetColumn6.setModel("PROD_CLS.UID_ADOPTED");
        bxiDataSetColumn6.setEditable(false);
        bxiDataSetColumn6.setVisible(0);

        Column bxiDataSetColumn7 = new Column();
        bxiDataSetColumn7.setVisible(0);
        bxiDataSetColumn7.setModel("PROD_CLS.SPEC_GRP_ID");

        Column bxiDataSetColumn8 = new Column();
        bxiDataSetColumn8.setVisible(0);
        bxiDataSetColumn8.setModel("PROD_CLS.QTY_DIGIT");

        Column bxiDataSetColumn9 = new Column();
        bxiDataSetColumn9.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
        bxiDataSetColumn9.setModel("STB_BXI.COLOR_ID");
        bxiDataSetColumn9.setVisible(0);

        Column bxiDataSetColumn10 = new Column();
        bxiDataSetColumn10.setCustomEditable(true);
        bxiDataSetColumn10.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
        bxiDataSetColumn10.setVisible(0);
        bxiDataSetColumn10.setPickList(new PickListDescriptor(colorDataSet,
            new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
            new String[] {"COLOR_ID"}, "COLOR_CODE", true));
        bxiDataSetColumn10.setModel("COLOR.COLOR_CODE");

        Column bxiDataSetColumn11 = new Column();
        bxiDataSetColumn11.setPickList(new PickListDescriptor(colorDataSet,
            new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
            new String[] {"COLOR_ID"}, "COLOR_NAME", true));
        bxiDataSetColumn11.setModel("COLOR.COLOR_NAME");
        bxiDataSetColumn11.setEditable(false);

        Column bxiDataSetColumn12 = new Column();
        bxiDataSetColumn12.setModel("PRODUCT.EDITION");
        bxiDataSetColumn12.setVisible(0);

        Column bxiDataSetColumn13 = new Column();
        bxiDataSetColumn13.setModel("SYS_CODE_DESC.EDITION_DESC");
        bxiDataSetColumn13.setEditable(false);
        bxiDataSetColumn13.setPickList(new PickListDescriptor(editionDataSet,
            new String[] {"CODE"}, new String[] {"DESCRIPTION"},
            new String[] {"EDITION"}, "DESCRIPTION", true));

        Column bxiDataSetColumn14 = new Column();
        bxiDataSetColumn14.setVisible(0);
        bxiDataSetColumn14.setModel("STB_BXI.EGN_STR");

        Column bxiDataSetColumn15 = new Column();
        bxiDataSetColumn15.setVisible(0);
        bxiDataSetColumn15.setModel("STB_BXI.SAT_ID");

        Column bxiDataSetColumn16 = new Column();
        bxiDataSetColumn16.setModel("SAT.SAT_NUM");

        Column bxiDataSetColumn17 = new Column();
        bxiDataSetColumn17.setModel("SAT.SAT_NAME");
        bxiDataSetColumn17.setPickList(
            new PickListDescriptor(satDataSet, new String[] {"SAT_ID"}, new String[] {"SAT_NAME"},
            new String[] {"SAT_ID"}, "SAT_NAME", true));
        bxiDataSetColumn17.setEditable(false);
        bxiDataSetColumn17.setVisible(0);

        Column bxiDataSetColumn18 = new Column();
        bxiDataSetColumn18.setModel("SPEC.SPEC_ID");
        // Renamed BLK_SPEC_ID so it does not collide with the SPEC_ID-based columns 37 and 38 of
        // the same set. BLK_SPEC_NAME below looks up through this name.
        bxiDataSetColumn18.setColumnName("BLK_SPEC_ID");
        bxiDataSetColumn18.setVisible(0);

        Column bxiDataSetColumn19 = new Column();
        bxiDataSetColumn19.setModel("SPEC.SPEC_NUM");
        bxiDataSetColumn19.setColumnName("BLK_SPEC_NUM");
        bxiDataSetColumn19.setCustomEditable(true);
        bxiDataSetColumn19.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
        bxiDataSetColumn19.setVisible(0);

        Column bxiDataSetColumn20 = new Column();
        bxiDataSetColumn20.setModel("SPEC.SPEC_NAME");
        bxiDataSetColumn20.setColumnName("BLK_SPEC_NAME");
        bxiDataSetColumn20.setEditable(false);
        // The pick list writes to BLK_SPEC_ID, the renamed column. It must stay in step with the
        // setColumnName above.
        bxiDataSetColumn20.setPickList(
            new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
                                   new String[] {"BLK_SPEC_ID"}, "SPEC_NAME", true));
        bxiDataSetColumn20.setVisible(0);

        Column bxiDataSetColumn21 = new Column();
        bxiDataSetColumn21.setEditable(false);
        bxiDataSetColumn21.setModel("BXI_UNIT.BXI_UNIT_CODE");

        Column bxiDataSetColumn22 = new Column();
        bxiDataSetColumn22.setEditable(false);
        bxiDataSetColumn22.setModel("BXI_UNIT.BXI_UNIT_NAME");

        Column bxiDataSetColumn23 = new Column();
        bxiDataSetColumn23.setModel("STB_BXI.UNIT_QTY");
        bxiDataSetColumn23.setVisible(0);

        Column bxiDataSetColumn24 = new Column();
        bxiDataSetColumn24.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
        bxiDataSetColumn24.setModel("STB_DTL.UNIT_PRICE");

        Column bxiDataSetColumn25 = new Column();
        bxiDataSetColumn25.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
        bxiDataSetColumn25.setModel("STB_DTL.DISC_RATE");

        Column bxiDataSetColumn26 = new Column();
        bxiDataSetColumn26.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());
        bxiDataSetColumn26.setModel("STB_DTL.FNL_PRICE");

        Column bxiDataSetColumn27 = new Column();
        bxiDataSetColumn27.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
        bxiDataSetColumn27.setModel("STB_DTL.TAX_RATE");

        Column bxiDataSetColumn28 = new Column();
        bxiDataSetColumn28.setEditable(false);
        bxiDataSetColumn28.setModel("STB_DTL.TAX");

        Column bxiDataSetColumn29 = new Column();
        bxiDataSetColumn29.setVisible(0);
        bxiDataSetColumn29.addColumnChangeListener(new BxiDataSetMkUnitPriceColumnChangeListener());
        bxiDataSetColumn29.setModel("STB_DTL.MK_UNIT_PRICE");

        Column bxiDataSetColumn30 = new Column();
        bxiDataSetColumn30.setVisible(0);
        bxiDataSetColumn30.setModel("STB_DTL.APP_PRICE");

        Column bxiDataSetColumn31 = new Column();
        bxiDataSetColumn31.setVisible(0);
        bxiDataSetColumn31.setModel("STB_DTL.UNIT_COST");

        Column bxiDataSetColumn32 = new Column();
        bxiDataSetColumn32.setEditable(false);
        bxiDataSetColumn32.setModel("STB_BXI.EXPD_BOX");

        // EXPD_BOX_QTY is a per-row calculated column (calc type 1) built on the STB_DTL.EXPD_QTY
        // model. Its value is filled by calculation, not by storage.
        Column bxiDataSetColumn33 = new Column();
        bxiDataSetColumn33.setModel("STB_DTL.EXPD_QTY");
        bxiDataSetColumn33.setColumnName("EXPD_BOX_QTY");
        bxiDataSetColumn33.setEditable(false);
        bxiDataSetColumn33.setCalcType(1);

        Column bxiDataSetColumn34 = new Column();
        bxiDataSetColumn34.setModel("STB_BXI.BOX");

        Column bxiDataSetColumn35 = new Column();
        // BOX_QTY is calculated per row.
        bxiDataSetColumn35.setModel("STB_DTL.QTY");
        bxiDataSetColumn35.setColumnName("BOX_QTY");
        bxiDataSetColumn35.setEditable(false);
        bxiDataSetColumn35.setCalcType(1);

        Column bxiDataSetColumn36 = new Column();
        // BOX_VAL is calculated per row.
        bxiDataSetColumn36.setModel("STB_DTL.VAL");
        bxiDataSetColumn36.setColumnName("BOX_VAL");
        bxiDataSetColumn36.setEditable(false);
        bxiDataSetColumn36.setCalcType(1);

        Column bxiDataSetColumn37 = new Column();
        bxiDataSetColumn37.setVisible(0);
        bxiDataSetColumn37.setModel("PRODUCT.SPEC_ID");

        Column bxiDataSetColumn38 = new Column();
        bxiDataSetColumn38.setPickList(
            new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
                                   new String[] {"SPEC_ID"}, "SPEC_NUM", true));
        bxiDataSetColumn38.setVisible(0);
        bxiDataSetColumn38.setModel("SPEC.SPEC_NUM");

        Column bxiDataSetColumn39 = new Column();
        bxiDataSetColumn39.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
        // The quantity entered on a bxi row sits on the EGN_TBL_DTL.QTY model, and its listener
        // reacts to edits.
        bxiDataSetColumn39.setModel("EGN_TBL_DTL.QTY");

        Column bxiDataSetColumn40 = new Column();
        bxiDataSetColumn40.setEditable(false);
        bxiDataSetColumn40.setModel("STB_DTL.VAL");

        Column bxiDataSetColumn41 = new Column();
        bxiDataSetColumn41.setEditable(false);
        bxiDataSetColumn41.setVisible(0);
        bxiDataSetColumn41.setModel("STB_DTL.MKV");

        Column bxiDataSetColumn42 = new Column();
        bxiDataSetColumn42.setEditable(false);
        bxiDataSetColumn42.setVisible(0);
        bxiDataSetColumn42.setModel("STB_DTL.COST");

        Column bxiDataSetColumn43 = new Column();
        bxiDataSetColumn43.setModel("STB_BXI.REMARKS");

        // LINE_NUM has no model, so its type is set by hand: data type 10, precision 10, scale 0,
        // which makes it a whole number of up to 10 digits. MAX_LINE_NUM aggregates over it by
        // this name.
        Column bxiDataSetColumn44 = new Column();
        bxiDataSetColumn44.setVisible(0);
        bxiDataSetColumn44.setScale(0);
        bxiDataSetColumn44.setPrecision(10);
        bxiDataSetColumn44.setDataType(10);
        bxiDataSetColumn44.setColumnName("LINE_NUM");

        Column bxiDataSetColumn45 = new Column();
        bxiDataSetColumn45.setVisible(0);
        bxiDataSetColumn45.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        bxiDataSetColumn45.setCalcType(2);
        bxiDataSetColumn45.setModel("STB_BXI.LINE_NUM");
        bxiDataSetColumn45.setColumnName("MAX_LINE_NUM");

        // The sum aggregates below total the per-row columns by their renamed names. For example,
        // two rows of EXPD_BOX 2 and 3 give EXPD_BOX_SUM 5.
        Column bxiDataSetColumn46 = new Column();
        bxiDataSetColumn46.setVisible(0);
        bxiDataSetColumn46.setModel("STB_BXI.EXPD_BOX");
        bxiDataSetColumn46.setColumnName("EXPD_BOX_SUM");
        bxiDataSetColumn46.setAgg(new AggDescriptor(null, "EXPD_BOX", new SumAggOperator()));
        bxiDataSetColumn46.setCalcType(2);

        // Sums the calculated EXPD_BOX_QTY column, not a stored one.
        Column bxiDataSetColumn47 = new Column();
        bxiDataSetColumn47.setVisible(0);
        bxiDataSetColumn47.setModel("STB_DTL.EXPD_QTY");
        bxiDataSetColumn47.setColumnName("EXPD_BOX_QTY_SUM");
        bxiDataSetColumn47.setAgg(new AggDescriptor(null, "EXPD_BOX_QTY", new SumAggOperator()));
        bxiDataSetColumn47.setCalcType(2);

        Column bxiDataSetColumn48 = new Column();
        bxiDataSetColumn48.setVisible(0);
        bxiDataSetColumn48.setModel("STB_BXI.BOX");
        bxiDataSetColumn48.setColumnName("BOX_SUM");
        bxiDataSetColumn48.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
        bxiDataSetColumn48.setCalcType(2);

        // Sums the calculated BOX_QTY. Two boxes holding 12 and 8 give 20.
        Column bxiDataSetColumn49 = new Column();
        bxiDataSetColumn49.setVisible(0);
        bxiDataSetColumn49.setModel("STB_DTL.QTY");
        bxiDataSetColumn49.setColumnName("BOX_QTY_SUM");
        bxiDataSetColumn49.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
        bxiDataSetColumn49.setCalcType(2);

        // Sums the calculated BOX_VAL column.
        Column bxiDataSetColumn50 = new Column();
        bxiDataSetColumn50.setVisible(0);
        bxiDataSetColumn50.setModel("STB_DTL.VAL");
        bxiDataSetColumn50.setColumnName("BOX_VAL_SUM");
        bxiDataSetColumn50.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
        bxiDataSetColumn50.setCalcType(2);

        // The order in this array differs from the numbering, which sets the column position in
        // the bxi table. Columns 24 to 31, 41 and 42 are placed before the box-unit and SAT
        // columns.
        bxiDataSet.setColumns(new Column[] {
                bxiDataSetColumn1, bxiDataSetColumn2,
                bxiDataSetColumn3, bxiDataSetColumn4,
                bxiDataSetColumn5, bxiDataSetColumn6, bxiDataSetColumn7,
                bxiDataSetColumn8, bxiDataSetColumn9, bxiDataSetColumn10,
                bxiDataSetColumn11, bxiDataSetColumn12, bxiDataSetColumn13,
                bxiDataSetColumn24,
                bxiDataSetColumn25, bxiDataSetColumn26, bxiDataSetColumn27,
                bxiDataSetColumn28, bxiDataSetColumn29, bxiDataSetColumn41,
                bxiDataSetColumn30, bxiDataSetColumn31, bxiDataSetColumn42,
                bxiDataSetColumn14, bxiDataSetColumn15, bxiDataSetColumn16,
                bxiDataSetColumn17,
                bxiDataSetColumn23, bxiDataSetColumn18, bxiDataSetColumn19,
                bxiDataSetColumn20, bxiDataSetColumn37, bxiDataSetColumn38,
                bxiDataSetColumn21,
                bxiDataSetColumn22, bxiDataSetColumn39, bxiDataSetColumn40,
                bxiDataSetColumn32, bxiDataSetColumn33, bxiDataSetColumn34,
                bxiDataSetColumn35, bxiDataSetColumn36,
                bxiDataSetColumn43,
                bxiDataSetColumn44, bxiDataSetColumn45, bxiDataSetColumn48,
                bxiDataSetColumn49, bxiDataSetColumn50, bxiDataSetColumn46,
                bxiDataSetColumn47
        });

        // Open data sets.
        bxiDataSet.open();
        // Initialize data sets.
        boxDataSet = new StorageDataSet();
        // Configure the event listeners for boxDataSet.
        boxDataSet.addEditListener(new BoxDataSetEditListener());

        // Configure the box data set.
        Column boxDataSetColumn1 = new Column();
        boxDataSetColumn1.addColumnChangeListener(new BoxDataSetBoxCodeColumnChangeListener());
        boxDataSetColumn1.setModel("STB_BOX.BOX_CODE");

        Column boxDataSetColumn2 = new Column();
        boxDataSetColumn2.setVisible(0);
        boxDataSetColumn2.setModel("STB_BOX.LINE_NUM");

        Column boxDataSetColumn3 = new Column();
        boxDataSetColumn3.setModel("STB_BOX.BOX");

        // Declared as column 11 but listed third, right after LINE_NUM, in the array below.
        Column boxDataSetColumn11 = new Column();
        boxDataSetColumn11.setModel("STB_BOX.EXPD_BOX");

        Column boxDataSetColumn4 = new Column();
        boxDataSetColumn4.setVisible(0);
        boxDataSetColumn4.setModel("BOX.BXI_ENABLED");

        Column boxDataSetColumn5 = new Column();
        boxDataSetColumn5.setVisible(0);
        boxDataSetColumn5.setModel("BOX.PROD_CLS_ID");

        Column boxDataSetColumn6 = new Column();
        boxDataSetColumn6.setModel("BOX.COLOR_ID");
        boxDataSetColumn6.setVisible(0);

        Column boxDataSetColumn7 = new Column();
        boxDataSetColumn7.setModel("PRODUCT.EDITION");
        boxDataSetColumn7.setVisible(0);

        Column boxDataSetColumn8 = new Column();
        boxDataSetColumn8.setVisible(0);
        boxDataSetColumn8.setModel("BOX.EGN_STR");

        Column boxDataSetColumn9 = new Column();
        boxDataSetColumn9.setVisible(0);
        boxDataSetColumn9.setModel("BOX.SAT_ID");

        // Highest box LINE_NUM, the same pattern as in the detail and bxi sets.
        Column boxDataSetColumn10 = new Column();
        boxDataSetColumn10.setVisible(0);
        boxDataSetColumn10.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        boxDataSetColumn10.setCalcType(2);
        boxDataSetColumn10.setModel("STB_BOX.LINE_NUM");
        boxDataSetColumn10.setColumnName("MAX_LINE_NUM");

        boxDataSet.setColumns(new Column[] {
                              boxDataSetColumn1, boxDataSetColumn2,
                              boxDataSetColumn11, boxDataSetColumn3,
                              boxDataSetColumn4, boxDataSetColumn5,
                              boxDataSetColumn6, boxDataSetColumn7,
                              boxDataSetColumn8, boxDataSetColumn9,
                              boxDataSetColumn10});

        boxDataSet.open();

        // Insert and update are disabled, so rows in this set can only be removed by users through
        // the uid actions. Its edit listener still observes those removals.
        uidDataSet = new StorageDataSet();
        uidDataSet.addEditListener(new UidDataSetEditListener());
        uidDataSet.setEnableInsert(false);
        uidDataSet.setEnableUpdate(false);
        Column uidDataSetColumn1 = new Column();
        uidDataSetColumn1.setModel("STB_UID.PROD_UID");

        Column uidDataSetColumn2 = new Column();
        uidDataSetColumn2.setModel("STB_UID.PROD_ID");
        uidDataSetColumn2.setVisible(0);

        Column uidDataSetColumn3 = new Column();
        uidDataSetColumn3.setModel("STB_UID.QTY");

        uidDataSet.setColumns(new Column[] {
                              uidDataSetColumn1, uidDataSetColumn2,
                              uidDataSetColumn3});
        uidDataSet.open();

        detailSummaryExtendedPanel.setLayout(new GridBagLayout());
        ((GridBagLayout) detailSummaryExtendedPanel.getLayout()).rowHeights = new int[] {5,5,5};
        ((GridBagLayout) detailSummaryExtendedPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0};
        masterPanel.setLayout(new GridBagLayout());
        ((GridBagLayout) masterPanel.getLayout()).rowHeights = new int[] {0,5,0,5};
        ((GridBagLayout) masterPanel.getLayout()).columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        this.setTitle(DataModel.getDefault().getCaption("GRN"));
        // The pane size scales with the table row height. A row height of 16 gives 160 by 160 for
        // the list and 400 by 208 for the detail.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 10));
        detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 25, detailTable.getRowHeight() * 13));

        // Create and layout the children.
        grnNumLabel = new JLabel();
        grnNumLabel.setText(DataModel.getDefault().getLabel("GRN.GRN_NUM"));
        masterPanel.add(grnNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        docNumberField = new JdbTextField();
        docNumberField.setColumns(8);
        // Bound to STB_NUM, not GRN_NUM, even though the label beside it is captioned from
        // GRN.GRN_NUM.
        docNumberField.setDataSet(masterDataSet);
        docNumberField.setColumnName("STB_NUM");
        docNumberField.setEditable(false);
        masterPanel.add(docNumberField, new GridBagConstraints(2, 0, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        docDateLabel = new JLabel();
        docDateLabel.setText(DataModel.getDefault().getLabel("STB.DOC_DATE"));
        masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        docDateField = new JdbTextField();
        docDateField.setEditable(false);
        docDateField.setColumns(8);
        docDateField.setDataSet(masterDataSet);
        docDateField.setColumnName("DOC_DATE");
        masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        rcvModeLabel = new JLabel();
        rcvModeLabel.setText(DataModel.getDefault().getLabel("GRN.RCV_MODE"));
        // The activeCaption foreground sets this label apart from the plain labels. The same color
        // is used on the other labels given it in this method.
        rcvModeLabel.setForeground(SystemColor.activeCaption);
        masterPanel.add(rcvModeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        rcvModeCombo = new JdbComboBox();
        rcvModeCombo.setDataSet(masterDataSet);
        rcvModeCombo.setColumnName("RCV_MODE_DESC");
        masterPanel.add(rcvModeCombo, new GridBagConstraints(8, 0, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        warehNumLabel = new JLabel();
        warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
        warehNumLabel.setForeground(SystemColor.activeCaption);
        masterPanel.add(warehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        warehPanel = new JPanel();
        warehPanel.setLayout(new BorderLayout());
        masterPanel.add(warehPanel, new GridBagConstraints(2, 2, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        warehNumField = new JdbTextField();
        warehNumField.setDataSet(masterDataSet);
        warehNumField.setColumnName("WAREH_NUM");
        warehPanel.add(warehNumField);

        warehNumButton = new JdbButton();
        warehNumButton.setDataSet(masterDataSet);
        warehNumButton.setColumnName("WAREH_NUM");
        warehNumButton.setMargin(new Insets(0, 0, 0, 0));
        // The icon is loaded from the classpath. getResource returns null if the image is missing,
        // and ImageIcon then throws when it is built.
        warehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        warehPanel.add(warehNumButton, BorderLayout.EAST);

        warehNameLabel = new JLabel();
        warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
        masterPanel.add(warehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        warehNameField = new JdbTextField();
        warehNameField.setEditable(false);
        warehNameField.setDataSet(masterDataSet);
        warehNameField.setColumnName("WAREH_NAME");
        // Spans grid columns 5 to 8 so the name fills the rest of the row.
        masterPanel.add(warehNameField, new GridBagConstraints(5, 2, 4, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // The order of extOpMenu follows the document workflow: confirm, suspend, abolish, accept,
        // receive, store, then reports and scans. Separators split the groups.
        confirmMenuItem = new JMenuItem();
        confirmMenuItem.setAction(this.confirmAction);
        extOpMenu.add(confirmMenuItem);

        redoMenuItem = new JMenuItem();
        redoMenuItem.setAction(this.redoAction);
        extOpMenu.add(redoMenuItem);

        extOpMenu.addSeparator();

        suspendMenuItem = new JMenuItem();
        suspendMenuItem.setAction(this.suspendAction);
        extOpMenu.add(suspendMenuItem);

        resumeMenuItem = new JMenuItem();
        resumeMenuItem.setAction(this.resumeAction);
        extOpMenu.add(resumeMenuItem);

        extOpMenu.addSeparator();

        abolishMenuItem = new JMenuItem();
        abolishMenuItem.setAction(this.abolishAction);
        extOpMenu.add(abolishMenuItem);

        extOpMenu.addSeparator();

        startAcceptMenuItem = new JMenuItem();
        startAcceptMenuItem.setAction(this.startAcceptAction);
        extOpMenu.add(startAcceptMenuItem);

        stopAcceptMenuItem = new JMenuItem();
        stopAcceptMenuItem.setAction(this.stopAcceptAction);
        extOpMenu.add(stopAcceptMenuItem);

        acceptMenuItem = new JMenuItem();
        acceptMenuItem.setAction(this.acceptAction);
        extOpMenu.add(acceptMenuItem);

        reverseAcceptMenuItem = new JMenuItem();
        reverseAcceptMenuItem.setAction(this.reverseAcceptAction);
        extOpMenu.add(reverseAcceptMenuItem);

        extOpMenu.addSeparator();

        receiveMenuItem = new JMenuItem();
        receiveMenuItem.setAction(this.receiveAction);
        extOpMenu.add(receiveMenuItem);

        reverseReceiveMenuItem = new JMenuItem();
        reverseReceiveMenuItem.setAction(this.reverseReceiveAction);
        extOpMenu.add(reverseReceiveMenuItem);

        extOpMenu.addSeparator();

        startStoreMenuItem = new JMenuItem();
        startStoreMenuItem.setAction(this.startStoreAction);
        extOpMenu.add(startStoreMenuItem);

        stopStoreMenuItem = new JMenuItem();
        stopStoreMenuItem.setAction(this.stopStoreAction);
        extOpMenu.add(stopStoreMenuItem);

        storeMenuItem = new JMenuItem();
        storeMenuItem.setAction(this.storeAction);
        extOpMenu.add(storeMenuItem);

        reverseStoreMenuItem = new JMenuItem();
        reverseStoreMenuItem.setAction(this.reverseStoreAction);
        extOpMenu.add(reverseStoreMenuItem);

        extOpMenu.addSeparator();

        receivingReportListMenuItem = new JMenuItem();
        receivingReportListMenuItem.setAction(this.receivingReportListAction);
        extOpMenu.add(receivingReportListMenuItem);

        putAwayNoteListMenuItem = new JMenuItem();
        putAwayNoteListMenuItem.setAction(this.putAwayNoteListAction);
        extOpMenu.add(putAwayNoteListMenuItem);

        boxListMenuItem = new JMenuItem();
        boxListMenuItem.setAction(this.boxListAction);
        extOpMenu.add(boxListMenuItem);

        extOpMenu.addSeparator();

        deliverScanMenuItem = new JMenuItem();
        deliverScanMenuItem.setAction(this.deliverScanAction);
        extOpMenu.add(deliverScanMenuItem);

        receiveRcrMenuItem = new JMenuItem();
        receiveRcrMenuItem.setAction(this.receiveRcrAction);
        extOpMenu.add(receiveRcrMenuItem);

        oprPanel = new JPanel();
        oprPanel.setLayout(new GridBagLayout());
        formFooterPanel.add(oprPanel, BorderLayout.EAST);

        oprLabel = new JLabel();
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
        oprPanel.add(oprLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));

        oprNumLabel = new JdbLabel();
        oprNumLabel.setDataSet(masterDataSet);
        oprNumLabel.setColumnName("OPR_NUM");
        oprPanel.add(oprNumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));

        oprNameLabel = new JdbLabel();
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");
        oprPanel.add(oprNameLabel, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));

        footerWestPanel = new JPanel();
        formFooterPanel.add(footerWestPanel, BorderLayout.WEST);

        progressDescLabel = new JdbLabel();
        progressDescLabel.setDataSet(masterDataSet);
        progressDescLabel.setColumnName("PROGRESS_DESC");
        footerWestPanel.add(progressDescLabel);

        suspendedLabel = new JLabel();
        suspendedLabel.setForeground(SystemColor.RED);
        suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
        footerWestPanel.add(suspendedLabel);

        cancelledLabel = new JLabel();
        cancelledLabel.setForeground(SystemColor.RED);
        cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
        footerWestPanel.add(cancelledLabel);

        detailToolBar.addSeparator();

        detailActionButton = new JButton();
        detailActionButton.setAction(this.detailImportAction);
        // Clearing the text leaves only the action's icon on the toolbar button. The action still
        // supplies the tooltip and the enabled state.
        detailActionButton.setText("");
        detailToolBar.add(detailActionButton);

        detailToolBar.addSeparator();

        detailAssisInfoCheckBox = new JCheckBox();
        // Toggles for the extra info and input panels. Both panels start hidden below.
        detailAssisInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
        detailAssisInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
        detailToolBar.add(detailAssisInfoCheckBox);

        detailAssisInputCheck = new JCheckBox();
        detailAssisInputCheck.addItemListener(new DetailAssisInputCheckItemListener());
        detailAssisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        detailToolBar.add(detailAssisInputCheck);

        spreadCheckBox = new JCheckBox();
        spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        // Uses an ActionListener, unlike the two item listeners above. It fires on a user click,
        // not on a setSelected call made from code.
        spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
        detailToolBar.add(spreadCheckBox);

        detailTtlExpdQtyLabel = new JLabel();
        detailTtlExpdQtyLabel.setText(DataModel.getDefault().getLabel("STB.TTL_EXPD_QTY"));
        detailSummaryExtendedPanel.add(detailTtlExpdQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        detailExpdQtySumLabel = new JdbLabel();
        detailExpdQtySumLabel.setDataSet(detailDataSet);
        detailExpdQtySumLabel.setColumnName("EXPD_QTY_SUM");
        detailSummaryExtendedPanel.add(detailExpdQtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        detailTtlQtyLabel = new JLabel();
        detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("STB.TTL_QTY"));
        detailSummaryExtendedPanel.add(detailTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        detailQtySumLabel = new JdbLabel();
        detailQtySumLabel.setDataSet(detailDataSet);
        detailQtySumLabel.setColumnName("QTY_SUM");
        detailSummaryExtendedPanel.add(detailQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        detailTtlValLabel = new JLabel();
        detailTtlValLabel.setText(DataModel.getDefault().getLabel("STB.TTL_VAL"));
        detailSummaryExtendedPanel.add(detailTtlValLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        detailValSumLabel = new JdbLabel();
        detailValSumLabel.setDataSet(detailDataSet);
        detailValSumLabel.setColumnName("VAL_SUM");
        detailSummaryExtendedPanel.add(detailValSumLabel, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        detailSummarySpacerPanel = new JPanel();
        // The only component with a weight of 1, so it takes the spare width and keeps the sums
        // left-aligned.
        detailSummaryExtendedPanel.add(detailSummarySpacerPanel, new GridBagConstraints(10, 1, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        detailFooterInnerPanel = new JPanel();
        detailFooterInnerPanel.setLayout(new BorderLayout());
        detailFooterPanel.add(detailFooterInnerPanel, BorderLayout.NORTH);

        pssInfoPanel = new PssInfoPanel();
        detailFooterInnerPanel.add(pssInfoPanel, BorderLayout.NORTH);
        // Added to the layout first and hidden after, so showing it later needs only
        // setVisible(true), with no re-layout code.
        pssInfoPanel.setVisible(false);

        productInputPanel = new ProductInputPanel();
        detailFooterInnerPanel.add(productInputPanel, BorderLayout.SOUTH);
        productInputPanel.setVisible(false);

        bxiPanel = new JPanel();
        bxiPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().
                          getCaption("BXI_INFO"), null, bxiPanel, null);

        // The toolbar title is the TOOL_BAR_OF caption with the BXI caption filled in through
        // MessageFormat.
        bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
                                      getCaption("TOOL_BAR_OF"),
                                      DataModel.getDefault().getCaption("BXI"))
                                  );
        bxiPanel.add(bxiToolBar, BorderLayout.NORTH);

        bxiFirstButton = new JButton();
        bxiFirstButton.setAction(this.bxiNewAction);
        bxiFirstButton.setText("");
        bxiToolBar.add(bxiFirstButton);

        bxiSecondButton = new JButton();
        bxiSecondButton.setAction(this.bxiBatchAction);
        bxiSecondButton.setText("");
        bxiToolBar.add(bxiSecondButton);

        bxiThirdButton = new JButton();
        bxiThirdButton.setAction(this.bxiDeleteAction);
        bxiThirdButton.setText("");
        bxiToolBar.add(bxiThirdButton);

        bxiFourthButton = new JButton();
        bxiFourthButton.setAction(this.bxiClearAction);
        bxiFourthButton.setText("");
        bxiToolBar.add(bxiFourthButton);

        bxiToolBar.addSeparator();

        bxiImportButton = new JButton();
        bxiImportButton.setAction(this.bxiImportAction);
        bxiImportButton.setText("");
        bxiToolBar.add(bxiImportButton);

        bxiToolBar.addSeparator();

        bxiAssisInputCheckBox = new JCheckBox();
        bxiAssisInputCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
        bxiAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        bxiToolBar.add(bxiAssisInputCheckBox);

        bxiTableScroll = new TableScrollPane();
        bxiPanel.add(bxiTableScroll);

        bxiTable = new JdbTable();
        bxiTable.setName("bxiTable");

        // Its keys-validate and navigation listeners are registered here. It is not bound to a
        // data set in this method.
        detailTdDataSet = new TdDataSet();
        detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
        detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());

        // The bxi table shows its rows through this data set.
        bxiTdDataSet = new TdDataSet();
        bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
        bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
        bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
        bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());

        bxiTdDataSet.setDataSet(bxiDataSet);
        bxiTable = new JdbTable();
        bxiTable.setName("bxiTable");
        bxiTable.setDataSet(bxiDataSet);

        bxiTableScroll.setViewportView(bxiTable);
        bxiTableScroll.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 25,
             bxiTable.getRowHeight() * 13));
        // The final binding is to the wrapper, so the user edits through bxiTdDataSet rather than
        // bxiDataSet directly.
        bxiTable.setDataSet(bxiTdDataSet);

        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        bxiPanel.add(bottomPanel, BorderLayout.SOUTH);

        bxiSummaryPanel = new JPanel();
        bxiSummaryPanel.setLayout(new GridBagLayout());
        ((GridBagLayout) bxiSummaryPanel.getLayout()).rowHeights = new int[] {5,0,5};
        ((GridBagLayout) bxiSummaryPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        bottomPanel.add(bxiSummaryPanel, BorderLayout.WEST);

        bxiTtlExpdBoxLabel = new JLabel();
        bxiTtlExpdBoxLabel.setText(DataModel.getDefault().getLabel("STB.TTL_EXPD_BOX"));
        bxiSummaryPanel.add(bxiTtlExpdBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        bxiTtlExpdBoxValue = new JdbLabel();
        bxiTtlExpdBoxValue.setDataSet(bxiTdDataSet);
        bxiSummaryPanel.add(bxiTtlExpdBoxValue, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // Shows 0 until the value is set from elsewhere. No column name is given for this label
        // here.
        bxiTtlExpdBoxValue.setText("0");

        bxiTtlExpdQtyLabel = new JLabel();
        bxiTtlExpdQtyLabel.setText(DataModel.getDefault().getLabel("STB.TTL_EXPD_QTY"));
        bxiSummaryPanel.add(bxiTtlExpdQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        bxiTtlExpdQtyValue = new JdbLabel();
        bxiTtlExpdQtyValue.setDataSet(bxiTdDataSet);
        bxiSummaryPanel.add(bxiTtlExpdQtyValue, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiTtlExpdQtyValue.setText("0");

        bxiTtlBoxLabel = new JLabel();
        bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("STB.TTL_BOX"));
        bxiSummaryPanel.add(bxiTtlBoxLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        boxSumLabel = new JdbLabel();
        boxSumLabel.setDataSet(bxiTdDataSet);
        boxSumLabel.setText("0");
        bxiSummaryPanel.add(boxSumLabel, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        bxiTtlQtyLabel = new JLabel();
        bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("STB.TTL_QTY"));
        bxiSummaryPanel.add(bxiTtlQtyLabel, new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        boxQtySumLabel = new JdbLabel();
        boxQtySumLabel.setDataSet(bxiTdDataSet);
        bxiSummaryPanel.add(boxQtySumLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        boxQtySumLabel.setText("0");

        bxiTtlValLabel = new JLabel();
        bxiTtlValLabel.setText(DataModel.getDefault().getLabel("STB.TTL_VAL"));
        bxiSummaryPanel.add(bxiTtlValLabel, new GridBagConstraints(13, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        boxValSumLabel = new JdbLabel();
        boxValSumLabel.setDataSet(bxiTdDataSet);
        bxiSummaryPanel.add(boxValSumLabel, new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        boxValSumLabel.setText("0");

        bxiLinePanel = new JPanel();
        bxiLinePanel.setLayout(new GridBagLayout());
        bottomPanel.add(bxiLinePanel, BorderLayout.EAST);

        bxiLineCountLabel = new JLabel();
        bxiLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        bxiLinePanel.add(bxiLineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        bxiCountLabel = new JLabel();
        // Starts at 0 before any bxi rows exist.
        bxiCountLabel.setText("0");
        bxiLinePanel.add(bxiCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        boxPanel = new JPanel();
        boxPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().
                          getCaption("BOX_INFO"), null, boxPanel, null);

        boxToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
                                      getCaption("TOOL_BAR_OF"),
                                      DataModel.getDefault().getCaption("BOX"))
                                  );
        // PAGE_START and PAGE_END equal NORTH and SOUTH for left-to-right layouts.
        boxPanel.add(boxToolBar, BorderLayout.PAGE_START);
        boxFirstButton = new JButton();
        boxFirstButton.setAction(this.boxNewAction);
        boxFirstButton.setText("");
        boxToolBar.add(boxFirstButton);

        boxSecondButton = new JButton();
        boxSecondButton.setAction(this.boxDeleteAction);
        boxSecondButton.setText("");
        boxToolBar.add(boxSecondButton);

        boxThirdButton = new JButton();
        boxThirdButton.setAction(this.boxClearAction);
        boxThirdButton.setText("");
        boxToolBar.add(boxThirdButton);

        boxToolBar.addSeparator();

        boxImportButton = new JButton();
        boxImportButton.setAction(this.boxImportAction);
        boxImportButton.setText("");
        boxToolBar.add(boxImportButton);

        boxToolBar.addSeparator();

        boxAssisInputCheckBox = new JCheckBox();
        boxAssisInputCheckBox.addItemListener(new BoxAssisInputCheckItemListener());
        boxAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        boxToolBar.add(boxAssisInputCheckBox);

        boxFooterPanel = new JPanel();
        boxFooterPanel.setLayout(new BorderLayout());
        boxPanel.add(boxFooterPanel, BorderLayout.PAGE_END);

        boxFillerPanel = new JPanel();
        boxFooterPanel.add(boxFillerPanel);

        boxSummaryPanel = new JPanel();
        boxFooterPanel.add(boxSummaryPanel, BorderLayout.EAST);

        boxLineCountLabel = new JLabel();
        boxLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        boxSummaryPanel.add(boxLineCountLabel);

        boxCountLabel = new JLabel();
        // Starts at 0 before any box rows are loaded.
        boxCountLabel.setText("0");
        boxSummaryPanel.add(boxCountLabel);

        boxTableScroll = new TableScrollPane();
        boxPanel.add(boxTableScroll, BorderLayout.CENTER);

        boxTable = new JdbTable();
        boxTable.setName("boxTable");
        boxTable.setDataSet(boxDataSet);
        // The box table reacts to mouse events through its own listener, in addition to the
        // toolbar actions.
        boxTable.addMouseListener(new BoxTableMouseListener());
        boxTableScroll.setViewportView(boxTable);
        boxTableScroll.setPreferredSize(new Dimension(boxTable.getRowHeight()
                                                      * 25,
                                                      boxTable.getRowHeight() *
                                                      13));

        bxiInputWrapPanel = new JPanel();
        bxiInputWrapPanel.setLayout(new BorderLayout());
        // The bxi input panel sits above the summary row in bottomPanel and starts hidden.
        bottomPanel.add(bxiInputWrapPanel, BorderLayout.NORTH);

        productBxiInputPanel = new ProductBxiInputPanel();
        bxiInputWrapPanel.add(productBxiInputPanel, BorderLayout.SOUTH);
        productBxiInputPanel.setVisible(false);

        boxInputWrapPanel = new JPanel();
        boxInputWrapPanel.setLayout(new BorderLayout());
        // The box input panel sits above the box summary and starts hidden.
        boxFooterPanel.add(boxInputWrapPanel, BorderLayout.NORTH);

        boxInputPanel = new BoxInputPanel();
        boxInputWrapPanel.add(boxInputPanel, BorderLayout.SOUTH);
        boxInputPanel.setVisible(false);

        uidPanel = new JPanel();
        uidPanel.setLayout(new BorderLayout());
        // The tab title is the INFO_OF caption with the UID caption filled in.
        detailPane.addTab(MessageFormat.format(DataModel.getDefault().
                                               getCaption("INFO_OF"),
                                               DataModel.getDefault().
                                               getCaption("UID")), null,
                          uidPanel, null);

        uidToolBar = new JToolBar();
        uidPanel.add(uidToolBar, BorderLayout.NORTH);

        uidDeleteButton = new JButton();
        uidDeleteButton.setAction(this.uidDeleteAction);
        uidDeleteButton.setText("");
        uidToolBar.add(uidDeleteButton);

        uidClearButton = new JButton();
        uidClearButton.setAction(this.uidClearAction);
        uidClearButton.setText("");
        uidToolBar.add(uidClearButton);

        uidTableScroll = new TableScrollPane();
        uidPanel.add(uidTableScroll, BorderLayout.CENTER);

        uidTable = new JdbTable();
        uidTable.setName("uidTable");
        uidTable.setDataSet(uidDataSet);
        uidTableScroll.setViewportView(uidTable);
        uidTableScroll.setPreferredSize(new Dimension(uidTable.getRowHeight() *
                25,
                uidTable.getRowHeight() * 13));

        uidFooterPanel = new JPanel();
        uidFooterPanel.setLayout(new BorderLayout());
        uidPanel.add(uidFooterPanel, BorderLayout.PAGE_END);

        uidCountPanel = new JPanel();
        uidCountPanel.setLayout(new GridBagLayout());
        ((GridBagLayout) uidCountPanel.getLayout()).rowHeights = new int[] {5,0,5};
        ((GridBagLayout) uidCountPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5};
        uidFooterPanel.add(uidCountPanel, BorderLayout.EAST);

        rowCountLabel = new JLabel();
        rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        uidCountPanel.add(rowCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        uidCountLabel = new JLabel();
        // Starts at 0 before any uid rows exist.
        uidCountLabel.setText("0");
        uidCountPanel.add(uidCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        basicInfoPanel = new JPanel();
        basicInfoPanel.setLayout(new GridBagLayout());
        ((GridBagLayout) basicInfoPanel.getLayout()).rowHeights = new int[] {5,0,5,0,5,0,5,0,5,0,5,0,5,0,5};
        ((GridBagLayout) basicInfoPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};

        detailPane.addTab(DataModel.getDefault().
                          getCaption("BASIC_INFO"), null, basicInfoPanel, null);

        fsclDateAptdLabel = new JLabel();
        fsclDateAptdLabel.setForeground(SystemColor.activeCaption);
        fsclDateAptdLabel.setText(DataModel.getDefault().
                                  getLabel("STB.FSCL_DATE_APTD"));
        basicInfoPanel.add(fsclDateAptdLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        fsclDateAptdCombo = new JdbComboBox();
        fsclDateAptdCombo.setDataSet(masterDataSet);
        // An empty prototype keeps the combo's preferred width from growing with its items. The
        // HORIZONTAL fill then sizes it to the column.
        fsclDateAptdCombo.setPrototypeDisplayValue("");
        fsclDateAptdCombo.setColumnName("FSCL_DATE_APTD_DESC");
        basicInfoPanel.add(fsclDateAptdCombo, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        fsclDateLabel = new JLabel();
        fsclDateLabel.setText(DataModel.getDefault().getLabel("STB.FSCL_DATE"));
        basicInfoPanel.add(fsclDateLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        fiscalDatePicker = new JdbDatePicker();
        fiscalDatePicker.setDataSet(masterDataSet);
        fiscalDatePicker.setColumnName("FSCL_DATE");
        basicInfoPanel.add(fiscalDatePicker, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        effectiveLabel = new JLabel();
        effectiveLabel.setText(DataModel.getDefault().getLabel("STB.EFFECTIVE"));
        basicInfoPanel.add(effectiveLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        effectiveDescField = new JdbTextField();
        effectiveDescField.setEditable(false);
        effectiveDescField.setColumns(10);
        effectiveDescField.setDataSet(masterDataSet);
        effectiveDescField.setColumnName("EFFECTIVE_DESC");
        basicInfoPanel.add(effectiveDescField, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        lgcWarehNumLabel = new JLabel();
        lgcWarehNumLabel.setText(DataModel.getDefault().getLabel("LGC_WAREH.LGC_WAREH_NUM"));
        basicInfoPanel.add(lgcWarehNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        lgcWarehNumPanel = new JPanel();
        basicInfoPanel.add(lgcWarehNumPanel, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        lgcWarehNumPanel.setLayout(new BorderLayout());

        lgcWarehNumField = new JdbTextField();
        lgcWarehNumField.setColumnName("LGC_WAREH_NUM");
        lgcWarehNumField.setDataSet(masterDataSet);
        lgcWarehNumPanel.add(lgcWarehNumField, BorderLayout.CENTER);

        lgcWarehNumButton = new JdbButton();
        lgcWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
        lgcWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        lgcWarehNumButton.setColumnName("LGC_WAREH_NUM");
        lgcWarehNumButton.setDataSet(masterDataSet);
        lgcWarehNumPanel.add(lgcWarehNumButton, BorderLayout.EAST);

        lgcWarehNameLabel = new JLabel();
        lgcWarehNameLabel.setText(DataModel.getDefault().getLabel("LGC_WAREH.LGC_WAREH_NAME"));
        basicInfoPanel.add(lgcWarehNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        lgcWarehNameField = new JdbTextField();
        lgcWarehNameField.setEditable(false);
        lgcWarehNameField.setColumnName("LGC_WAREH_NAME");
        lgcWarehNameField.setDataSet(masterDataSet);
        basicInfoPanel.add(lgcWarehNameField, new GridBagConstraints(5, 3, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocTypeLabel = new JLabel();
        srcDocTypeLabel.setText(DataModel.getDefault().getLabel("STB.SRC_DOC_TYPE"));
        basicInfoPanel.add(srcDocTypeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        srcDocTypeCombo = new JdbComboBox();
        // Eight 'A' characters fix the preferred width, whatever the description lengths.
        srcDocTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        srcDocTypeCombo.setEditable(false);
        srcDocTypeCombo.setDataSet(masterDataSet);
        srcDocTypeCombo.setColumnName("SRC_DOC_TYPE_DESC");
        basicInfoPanel.add(srcDocTypeCombo, new GridBagConstraints(2, 5, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocNumLabel = new JLabel();
        srcDocNumLabel.setText(DataModel.getDefault().getLabel("STB.SRC_DOC_NUM"));
        basicInfoPanel.add(srcDocNumLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocNumPanel = new JPanel();
        srcDocNumPanel.setLayout(new BorderLayout());
        basicInfoPanel.add(srcDocNumPanel, new GridBagConstraints(5, 5, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        srcDocNumField = new JdbTextField();
        srcDocNumField.setDataSet(masterDataSet);
        srcDocNumField.setColumnName("SRC_DOC_NUM");
        // The source document number also reacts to mouse events, besides its chooser button.
        srcDocNumField.addMouseListener(new SrcDocNumMouseListener());
        srcDocNumPanel.add(srcDocNumField);

        srcDocNoButton = new JdbButton();
        srcDocNoButton.setDataSet(masterDataSet);
        srcDocNoButton.setColumnName("SRC_DOC_NUM");
        srcDocNoButton.setMargin(new Insets(0, 0, 0, 0));
        srcDocNoButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        srcDocNumPanel.add(srcDocNoButton, BorderLayout.EAST);

        cntrNumLabel = new JLabel();
        cntrNumLabel.setText(DataModel.getDefault().getLabel("STB.CNTR_NUM"));
        basicInfoPanel.add(cntrNumLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        cntrNumField = new JdbTextField();
        cntrNumField.setColumns(10);
        cntrNumField.setEditable(false);
        cntrNumField.setDataSet(masterDataSet);
        cntrNumField.setColumnName("CNTR_NUM");
        basicInfoPanel.add(cntrNumField, new GridBagConstraints(8, 5, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ldgStbNumLabel = new JLabel();
        ldgStbNumLabel.setText(DataModel.getDefault().getLabel("STB.LDG_STB_NUM"));
        basicInfoPanel.add(ldgStbNumLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ldgStbNumField = new JdbTextField();
        ldgStbNumField.setColumns(10);
        ldgStbNumField.setEditable(false);
        ldgStbNumField.setDataSet(masterDataSet);
        ldgStbNumField.setColumnName("LDG_STB_NUM");
        basicInfoPanel.add(ldgStbNumField, new GridBagConstraints(2, 7, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlExpdQtyLabel = new JLabel();
        ttlExpdQtyLabel.setText(DataModel.getDefault().getLabel("STB.TTL_EXPD_QTY"));
        basicInfoPanel.add(ttlExpdQtyLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlExpdQtyField = new JdbTextField();
        ttlExpdQtyField.setColumns(10);
        ttlExpdQtyField.setEditable(false);
        ttlExpdQtyField.setDataSet(masterDataSet);
        ttlExpdQtyField.setColumnName("TTL_EXPD_QTY");
        basicInfoPanel.add(ttlExpdQtyField, new GridBagConstraints(5, 7, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlExpdBoxLabel = new JLabel();
        ttlExpdBoxLabel.setText(DataModel.getDefault().getLabel("STB.TTL_EXPD_BOX"));
        basicInfoPanel.add(ttlExpdBoxLabel, new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlExpdBoxField = new JdbTextField();
        ttlExpdBoxField.setEditable(false);
        ttlExpdBoxField.setColumns(10);
        ttlExpdBoxField.setDataSet(masterDataSet);
        ttlExpdBoxField.setColumnName("TTL_EXPD_BOX");
        basicInfoPanel.add(ttlExpdBoxField, new GridBagConstraints(8, 7, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlQtyLabel = new JLabel();
        ttlQtyLabel.setText(DataModel.getDefault().getLabel("STB.TTL_QTY"));
        basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlQtyField = new JdbTextField();
        ttlQtyField.setEditable(false);
        ttlQtyField.setDataSet(masterDataSet);
        ttlQtyField.setColumnName("TTL_QTY");
        basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlBoxLabel = new JLabel();
        ttlBoxLabel.setText(DataModel.getDefault().getLabel("STB.TTL_BOX"));
        basicInfoPanel.add(ttlBoxLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlBoxField = new JdbTextField();
        ttlBoxField.setEditable(false);
        ttlBoxField.setDataSet(masterDataSet);
        ttlBoxField.setColumnName("TTL_BOX");
        basicInfoPanel.add(ttlBoxField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlValLabel = new JLabel();
        ttlValLabel.setText(DataModel.getDefault().getLabel("STB.TTL_VAL"));
        basicInfoPanel.add(ttlValLabel, new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        totalPriceField = new JdbTextField();
        totalPriceField.setEditable(false);
        totalPriceField.setDataSet(masterDataSet);
        totalPriceField.setColumnName("TTL_VAL");
        basicInfoPanel.add(totalPriceField, new GridBagConstraints(8, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlRwdLabel = new JLabel();
        ttlRwdLabel.setText(DataModel.getDefault().getLabel("STB.TTL_RWD"));
        basicInfoPanel.add(ttlRwdLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        totalRewardField = new JdbTextField();
        totalRewardField.setEditable(false);
        totalRewardField.setDataSet(masterDataSet);
        totalRewardField.setColumnName("TTL_RWD");
        basicInfoPanel.add(totalRewardField, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlPackLabel = new JLabel();
        ttlPackLabel.setText(DataModel.getDefault().getLabel("STB.TTL_PACK"));
        basicInfoPanel.add(ttlPackLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlPackField = new JdbTextField();
        ttlPackField.setEditable(false);
        ttlPackField.setDataSet(masterDataSet);
        ttlPackField.setColumnName("TTL_PACK");
        basicInfoPanel.add(ttlPackField, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlTaxLabel = new JLabel();
        ttlTaxLabel.setText(DataModel.getDefault().getLabel("STB.TTL_TAX"));
        basicInfoPanel.add(ttlTaxLabel, new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlTaxField = new JdbTextField();
        ttlTaxField.setEditable(false);
        ttlTaxField.setDataSet(masterDataSet);
        ttlTaxField.setColumnName("TTL_TAX");
        basicInfoPanel.add(ttlTaxField, new GridBagConstraints(8, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlMkvLabel = new JLabel();
        ttlMkvLabel.setText(DataModel.getDefault().getLabel("STB.TTL_MKV"));
        basicInfoPanel.add(ttlMkvLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        ttlMkvField = new JdbTextField();
        ttlMkvField.setEditable(false);
        ttlMkvField.setDataSet(masterDataSet);
        ttlMkvField.setColumnName("TTL_MKV");
        basicInfoPanel.add(ttlMkvField, new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ttlCostLabel = new JLabel();
        ttlCostLabel.setText(DataModel.getDefault().getLabel("STB.TTL_COST"));
        basicInfoPanel.add(ttlCostLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        totalCostField = new JdbTextField();
        totalCostField.setEditable(false);
        totalCostField.setDataSet(masterDataSet);
        totalCostField.setColumnName("TTL_COST");
        basicInfoPanel.add(totalCostField, new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        basicSpacerPanel = new JPanel();
        basicSpacerPanel.setLayout(new BorderLayout());
        // The vertical weight of 1 pushes the filled rows to the top of the tab.
        basicInfoPanel.add(basicSpacerPanel, new GridBagConstraints(1, 14, 1, 1, 0.0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        deliveryPanel = new JPanel();
        deliveryPanel.setLayout(new GridBagLayout());
        ((GridBagLayout) deliveryPanel.getLayout()).rowHeights = new int[] {5,0,5,0,5,0,5,0,5,0,5,0,5,0,5,0,5,0};
        ((GridBagLayout) deliveryPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        detailPane.addTab(DataModel.getDefault().getCaption("RECEIVE"), null,
                          deliveryPanel, null);

        stUnitCodeLabel = new JLabel();
        stUnitCodeLabel.setText(DataModel.getDefault().getLabel("ST_UNIT.ST_UNIT_CODE"));
        deliveryPanel.add(stUnitCodeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        stUnitCodePanel = new JPanel();
        stUnitCodePanel.setLayout(new BorderLayout());
        deliveryPanel.add(stUnitCodePanel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        stUnitCodeField = new JdbTextField();
        stUnitCodeField.setDataSet(masterDataSet);
        stUnitCodeField.setColumnName("ST_UNIT_CODE");
        stUnitCodePanel.add(stUnitCodeField);

        stUnitCodeButton = new JdbButton();
        stUnitCodeButton.setDataSet(masterDataSet);
        stUnitCodeButton.setColumnName("ST_UNIT_CODE");
        stUnitCodeButton.setMargin(new Insets(0, 0, 0, 0));
        stUnitCodeButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        stUnitCodePanel.add(stUnitCodeButton, BorderLayout.EAST);

        stUnitNameLabel = new JLabel();
        stUnitNameLabel.setText(DataModel.getDefault().getLabel("ST_UNIT.ST_UNIT_NAME"));
        deliveryPanel.add(stUnitNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        stUnitNameField = new JdbTextField();
        stUnitNameField.setDataSet(masterDataSet);
        stUnitNameField.setColumnName("ST_UNIT_NAME");
        stUnitNameField.setEditable(false);
        deliveryPanel.add(stUnitNameField, new GridBagConstraints(5, 1, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        stWarehNumLabel = new JLabel();
        stWarehNumLabel.setText(DataModel.getDefault().getLabel("ST_WAREH.ST_WAREH_NUM"));
        deliveryPanel.add(stWarehNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        stWarehNumPanel = new JPanel();
        stWarehNumPanel.setLayout(new BorderLayout());
        deliveryPanel.add(stWarehNumPanel, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        stWarehNumField = new JdbTextField();
        stWarehNumField.setDataSet(masterDataSet);
        stWarehNumField.setColumnName("ST_WAREH_NUM");
        stWarehNumPanel.add(stWarehNumField);

        stWarehNumButton = new JdbButton();
        stWarehNumButton.setDataSet(masterDataSet);
        stWarehNumButton.setColumnName("ST_WAREH_NUM");
        stWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
        stWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        stWarehNumPanel.add(stWarehNumButton, BorderLayout.EAST);

        stWarehNameLabel = new JLabel();
        stWarehNameLabel.setText(DataModel.getDefault().getLabel("ST_WAREH.ST_WAREH_NAME"));
        deliveryPanel.add(stWarehNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        stWarehNameField = new JdbTextField();
        stWarehNameField.setDataSet(masterDataSet);
        stWarehNameField.setColumnName("ST_WAREH_NAME");
        stWarehNameField.setEditable(false);
        deliveryPanel.add(stWarehNameField, new GridBagConstraints(5, 3, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        delivUnitCodeLabel = new JLabel();
        delivUnitCodeLabel.setText(DataModel.getDefault().getLabel("DELIV_UNIT.DELIV_UNIT_CODE"));
        deliveryPanel.add(delivUnitCodeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivUnitPanel = new JPanel();
        delivUnitPanel.setLayout(new BorderLayout());
        deliveryPanel.add(delivUnitPanel, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        delivUnitCodeField = new JdbTextField();
        delivUnitCodeField.setDataSet(masterDataSet);
        delivUnitCodeField.setColumnName("DELIV_UNIT_CODE");
        delivUnitPanel.add(delivUnitCodeField);

        delivUnitCodeButton = new JdbButton();
        delivUnitCodeButton.setDataSet(masterDataSet);
        delivUnitCodeButton.setColumnName("DELIV_UNIT_CODE");
        delivUnitCodeButton.setMargin(new Insets(0, 0, 0, 0));
        delivUnitPanel.add(delivUnitCodeButton, BorderLayout.EAST);
        delivUnitCodeButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));

        delivUnitNameLabel = new JLabel();
        delivUnitNameLabel.setText(DataModel.getDefault().getLabel("DELIV_UNIT.DELIV_UNIT_NAME"));
        deliveryPanel.add(delivUnitNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivUnitNameField = new JdbTextField();
        delivUnitNameField.setEditable(false);
        delivUnitNameField.setDataSet(masterDataSet);
        delivUnitNameField.setColumnName("DELIV_UNIT_NAME");
        deliveryPanel.add(delivUnitNameField, new GridBagConstraints(5, 5, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehCodeLabel = new JLabel();
        delivWarehCodeLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_CODE"));
        deliveryPanel.add(delivWarehCodeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehPanel = new JPanel();
        delivWarehPanel.setLayout(new BorderLayout());
        deliveryPanel.add(delivWarehPanel, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehCodeField = new JdbTextField();
        delivWarehCodeField.setDataSet(masterDataSet);
        delivWarehCodeField.setColumnName("DELIV_WAREH_CODE");

        delivWarehPanel.add(delivWarehCodeField);

        delivWarehCodeButton = new JdbButton();
        delivWarehCodeButton.setDataSet(masterDataSet);
        delivWarehCodeButton.setColumnName("DELIV_WAREH_CODE");
        delivWarehCodeButton.setMargin(new Insets(0, 0, 0, 0));
        delivWarehCodeButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));

        delivWarehPanel.add(delivWarehCodeButton, BorderLayout.EAST);

        delivWarehNameLabel = new JLabel();
        delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
        deliveryPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivWarehNameField = new JdbTextField();
        delivWarehNameField.setEditable(false);
        delivWarehNameField.setDataSet(masterDataSet);
        delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
        deliveryPanel.add(delivWarehNameField, new GridBagConstraints(5, 7, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        instStlLabel = new JLabel();
        instStlLabel.setForeground(SystemColor.activeCaption);
        instStlLabel.setText(DataModel.getDefault().getLabel("STB.INST_STL"));
        deliveryPanel.add(instStlLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        instStlCombo = new JdbComboBox();
        instStlCombo.setPrototypeDisplayValue("");
        instStlCombo.setDataSet(masterDataSet);
        instStlCombo.setColumnName("INST_STL_DESC");
        deliveryPanel.add(instStlCombo, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tkovrNumLabel = new JLabel();
        tkovrNumLabel.setText(DataModel.getDefault().getLabel("TKOVR.TKOVR_NUM"));
        deliveryPanel.add(tkovrNumLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        tkovrNumField = new JdbTextField();
        tkovrNumField.setEditable(false);
        tkovrNumField.setDataSet(masterDataSet);
        tkovrNumField.setColumnName("TKOVR_NUM");
        deliveryPanel.add(tkovrNumField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tkovrNameLabel = new JLabel();
        tkovrNameLabel.setText(DataModel.getDefault().getLabel("TKOVR.TKOVR_NAME"));
        deliveryPanel.add(tkovrNameLabel, new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        tkovrNameField = new JdbTextField();
        tkovrNameField.setEditable(false);
        tkovrNameField.setDataSet(masterDataSet);
        tkovrNameField.setColumnName("TKOVR_NAME");
        deliveryPanel.add(tkovrNameField, new GridBagConstraints(8, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tkovStTimeLabel = new JLabel();
        tkovStTimeLabel.setText(DataModel.getDefault().getLabel("GRN.TKOV_ST_TIME"));
        deliveryPanel.add(tkovStTimeLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        tkovStTimeField = new JdbTextField();
        tkovStTimeField.setEditable(false);
        tkovStTimeField.setDataSet(masterDataSet);
        tkovStTimeField.setColumnName("TKOV_ST_TIME");
        deliveryPanel.add(tkovStTimeField, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tkovFinTimeLabel = new JLabel();
        tkovFinTimeLabel.setText(DataModel.getDefault().getLabel("GRN.TKOV_FIN_TIME"));
        deliveryPanel.add(tkovFinTimeLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        tkovFinTimeField = new JdbTextField();
        tkovFinTimeField.setEditable(false);
        tkovFinTimeField.setDataSet(masterDataSet);
        tkovFinTimeField.setColumnName("TKOV_FIN_TIME");
        deliveryPanel.add(tkovFinTimeField, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        rcvrNumLabel = new JLabel();
        rcvrNumLabel.setText(DataModel.getDefault().getLabel("RCVR.RCVR_NUM"));
        deliveryPanel.add(rcvrNumLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        rcvrNumField = new JdbTextField();
        rcvrNumField.setColumns(10);
        rcvrNumField.setEditable(false);
        rcvrNumField.setDataSet(masterDataSet);
        rcvrNumField.setColumnName("RCVR_NUM");
        deliveryPanel.add(rcvrNumField, new GridBagConstraints(2, 13, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        rcvrNameLabel = new JLabel();
        rcvrNameLabel.setText(DataModel.getDefault().getLabel("RCVR.RCVR_NAME"));
        deliveryPanel.add(rcvrNameLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        rcvrNameField = new JdbTextField();
        rcvrNameField.setColumns(10);
        rcvrNameField.setEditable(false);
        rcvrNameField.setDataSet(masterDataSet);
        rcvrNameField.setColumnName("RCVR_NAME");
        deliveryPanel.add(rcvrNameField, new GridBagConstraints(5, 13, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        rcvTimeLabel = new JLabel();
        rcvTimeLabel.setText(DataModel.getDefault().getLabel("GRN.RCV_TIME"));
        deliveryPanel.add(rcvTimeLabel, new GridBagConstraints(7, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        rcvTimeField = new JdbTextField();
        rcvTimeField.setColumns(10);
        rcvTimeField.setEditable(false);
        rcvTimeField.setDataSet(masterDataSet);
        rcvTimeField.setColumnName("RCV_TIME");
        deliveryPanel.add(rcvTimeField, new GridBagConstraints(8, 13, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        storerNumLabel = new JLabel();
        storerNumLabel.setText(DataModel.getDefault().getLabel("STORER.STORER_NUM"));
        deliveryPanel.add(storerNumLabel, new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        storerNumField = new JdbTextField();
        storerNumField.setEditable(false);
        storerNumField.setDataSet(masterDataSet);
        storerNumField.setColumnName("STORER_NUM");
        deliveryPanel.add(storerNumField, new GridBagConstraints(2, 15, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        storerNameLabel = new JLabel();
        storerNameLabel.setText(DataModel.getDefault().getLabel("STORER.STORER_NAME"));
        deliveryPanel.add(storerNameLabel, new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        storerNameField = new JdbTextField();
        storerNameField.setEditable(false);
        storerNameField.setDataSet(masterDataSet);
        storerNameField.setColumnName("STORER_NAME");
        deliveryPanel.add(storerNameField, new GridBagConstraints(5, 15, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        strStTimeLabel = new JLabel();
        strStTimeLabel.setText(DataModel.getDefault().getLabel("GRN.STR_ST_TIME"));
        deliveryPanel.add(strStTimeLabel, new GridBagConstraints(7, 15, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        strStTimeField = new JdbTextField();
        strStTimeField.setEditable(false);
        strStTimeField.setDataSet(masterDataSet);
        strStTimeField.setColumnName("STR_ST_TIME");

        deliveryPanel.add(strStTimeField, new GridBagConstraints(8, 15, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        strFinTimeLabel = new JLabel();
        strFinTimeLabel.setText(DataModel.getDefault().getLabel("GRN.STR_FIN_TIME"));
        deliveryPanel.add(strFinTimeLabel, new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        strFinTimeField = new JdbTextField();
        strFinTimeField.setEditable(false);
        strFinTimeField.setDataSet(masterDataSet);
        strFinTimeField.setColumnName("STR_FIN_TIME");
        deliveryPanel.add(strFinTimeField, new GridBagConstraints(2, 17, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        receiveSpacerPanel = new JPanel();
        receiveSpacerPanel.setLayout(new BorderLayout());
        // Spans 7 columns and 2 rows with full weight, taking all leftover space so the fields
        // stay top-left.
        deliveryPanel.add(receiveSpacerPanel, new GridBagConstraints(3, 17, 7, 2, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        controlInfoPanel = new JPanel();
        controlInfoPanel.setLayout(new GridBagLayout());
        ((GridBagLayout) controlInfoPanel.getLayout()).rowHeights = new int[] {5,0,5,0,5,0,5};
        ((GridBagLayout) controlInfoPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        detailPane.addTab(DataModel.getDefault().
                          getCaption("CONTROL_INFO"), null, controlInfoPanel, null);

        bxiEnabledLabel = new JLabel();
        bxiEnabledLabel.setText(DataModel.getDefault().getLabel("STB.BXI_ENABLED"));
        bxiEnabledLabel.setForeground(SystemColor.activeCaption);
        controlInfoPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        bxiEnabledCombo = new JdbComboBox();
        bxiEnabledCombo.setDataSet(masterDataSet);
        bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
        bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        controlInfoPanel.add(bxiEnabledCombo, new GridBagConstraints(2, 1, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        boxReqdLabel = new JLabel();
        boxReqdLabel.setText(DataModel.getDefault().getLabel("STB.BOX_REQD"));
        boxReqdLabel.setForeground(SystemColor.activeCaption);
        controlInfoPanel.add(boxReqdLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        boxReqdCombo = new JdbComboBox();
        boxReqdCombo.setDataSet(masterDataSet);
        boxReqdCombo.setColumnName("BOX_REQD_DESC");
        boxReqdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        controlInfoPanel.add(boxReqdCombo, new GridBagConstraints(5, 1, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        acptReqdLabel = new JLabel();
        acptReqdLabel.setText(DataModel.getDefault().getLabel("GRN.ACPT_REQD"));
        acptReqdLabel.setForeground(SystemColor.activeCaption);
        controlInfoPanel.add(acptReqdLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        acptReqdCombo = new JdbComboBox();
        acptReqdCombo.setDataSet(masterDataSet);
        acptReqdCombo.setColumnName("ACPT_REQD_DESC");
        acptReqdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        controlInfoPanel.add(acptReqdCombo, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        paReqdLabel = new JLabel();
        paReqdLabel.setText(DataModel.getDefault().getLabel("GRN.PA_REQD"));
        paReqdLabel.setForeground(SystemColor.activeCaption);
        controlInfoPanel.add(paReqdLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        paReqdCombo = new JdbComboBox();
        paReqdCombo.setDataSet(masterDataSet);
        paReqdCombo.setColumnName("PA_REQD_DESC");
        paReqdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        controlInfoPanel.add(paReqdCombo, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        boxSchdLabel = new JLabel();
        boxSchdLabel.setText(DataModel.getDefault().getLabel("STB.BOX_SCHD"));
        boxSchdLabel.setForeground(SystemColor.activeCaption);
        controlInfoPanel.add(boxSchdLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        boxSchdCombo = new JdbComboBox();
        boxSchdCombo.setDataSet(masterDataSet);
        boxSchdCombo.setColumnName("BOX_SCHD_DESC");
        boxSchdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        controlInfoPanel.add(boxSchdCombo, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        locAdoptedLabel = new JLabel();
        locAdoptedLabel.setText(DataModel.getDefault().getLabel("STB.LOC_ADOPTED"));
        controlInfoPanel.add(locAdoptedLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        locAdoptedDescField = new JdbTextField();
        locAdoptedDescField.setEditable(false);
        locAdoptedDescField.setDataSet(masterDataSet);
        locAdoptedDescField.setColumnName("LOC_ADOPTED_DESC");
        controlInfoPanel.add(locAdoptedDescField, new GridBagConstraints(8, 3, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        locNumLabel = new JLabel();
        locNumLabel.setText(DataModel.getDefault().getLabel("WAREH_LOC.LOC_NUM"));
        controlInfoPanel.add(locNumLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        locNumPanel = new JPanel();
        controlInfoPanel.add(locNumPanel, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // The spacer lays out the same way as the other spacer panels.
        locNumPanel.setLayout(new BorderLayout(0, 0));

        locNumField = new JdbTextField();
        locNumField.setDataSet(masterDataSet);
        locNumField.setColumnName("LOC_NUM");
        locNumPanel.add(locNumField, BorderLayout.CENTER);

        locNumButton = new JdbButton();
        locNumButton.setDataSet(masterDataSet);
        locNumButton.setColumnName("LOC_NUM");
        locNumButton.setMargin(new Insets(0, 0, 0, 0));
        locNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        locNumPanel.add(locNumButton, BorderLayout.EAST);

        brdgModeLabel = new JLabel();
        brdgModeLabel.setText(DataModel.getDefault().getLabel("STB.BRDG_MODE"));
        brdgModeLabel.setForeground(SystemColor.activeCaption);
        controlInfoPanel.add(brdgModeLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        brdgModeDescField = new JdbTextField();
        brdgModeDescField.setDataSet(masterDataSet);
        brdgModeDescField.setColumnName("BRDG_MODE_DESC");
        brdgModeDescField.setEditable(false);
        controlInfoPanel.add(brdgModeDescField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        locSpacerPanel = new JPanel();
        locSpacerPanel.setLayout(new BorderLayout());
        // The filler sits at row 6, column 8, with both weights 1, taking the leftover space.
        controlInfoPanel.add(locSpacerPanel, new GridBagConstraints(8, 6, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        otherInfoPanel = new JPanel();
        otherInfoPanel.setLayout(new GridBagLayout());
        ((GridBagLayout) otherInfoPanel.getLayout()).rowHeights = new int[] {5,0,5,0,5,0,5};
        ((GridBagLayout) otherInfoPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null,
                          otherInfoPanel, null);

        fsclUnitCodeLabel = new JLabel();
        fsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_CODE"));
        otherInfoPanel.add(fsclUnitCodeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        fsclUnitCodeField = new JdbTextField();
        fsclUnitCodeField.setEditable(false);
        fsclUnitCodeField.setDataSet(masterDataSet);
        fsclUnitCodeField.setColumnName("FSCL_UNIT_CODE");
        otherInfoPanel.add(fsclUnitCodeField, new GridBagConstraints(2, 1, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        fsclUnitNameLabel = new JLabel();
        fsclUnitNameLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_NAME"));
        otherInfoPanel.add(fsclUnitNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        fsclUnitNameField = new JdbTextField();
        fsclUnitNameField.setEditable(false);
        fsclUnitNameField.setDataSet(masterDataSet);
        fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");
        otherInfoPanel.add(fsclUnitNameField, new GridBagConstraints(5, 1, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        delivFsclUnitCodeLabel = new JLabel();
        delivFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_CODE"));
        otherInfoPanel.add(delivFsclUnitCodeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivFsclUnitCodeField = new JdbTextField();
        delivFsclUnitCodeField.setEditable(false);
        delivFsclUnitCodeField.setDataSet(masterDataSet);
        delivFsclUnitCodeField.setColumnName("DELIV_FSCL_UNIT_CODE");
        otherInfoPanel.add(delivFsclUnitCodeField, new GridBagConstraints(2, 3, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        delivFsclUnitNameLabel = new JLabel();
        delivFsclUnitNameLabel.setText(DataModel.getDefault().getLabel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_NAME"));
        otherInfoPanel.add(delivFsclUnitNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        delivFsclUnitNameField = new JdbTextField();
        delivFsclUnitNameField.setEditable(false);
        delivFsclUnitNameField.setDataSet(masterDataSet);
        delivFsclUnitNameField.setColumnName("DELIV_FSCL_UNIT_NAME");
        otherInfoPanel.add(delivFsclUnitNameField, new GridBagConstraints(5, 3, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        fsclRcvModeLabel = new JLabel();
        fsclRcvModeLabel.setText(DataModel.getDefault().getLabel("GRN.FSCL_RCV_MODE"));
        otherInfoPanel.add(fsclRcvModeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        fsclRcvModeDescField = new JdbTextField();
        fsclRcvModeDescField.setEditable(false);
        fsclRcvModeDescField.setDataSet(masterDataSet);
        fsclRcvModeDescField.setColumnName("FSCL_RCV_MODE_DESC");
        otherInfoPanel.add(fsclRcvModeDescField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        costGrpNameLabel = new JLabel();
        costGrpNameLabel.setText(DataModel.getDefault().getLabel("COST_GRP.COST_GRP_NAME"));
        otherInfoPanel.add(costGrpNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        costGrpNameField = new JdbTextField();
        costGrpNameField.setDataSet(masterDataSet);
        costGrpNameField.setColumnName("COST_GRP_NAME");
        costGrpNameField.setEditable(false);
        otherInfoPanel.add(costGrpNameField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tranUnitNumLabel = new JLabel();
        tranUnitNumLabel.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NUM"));
        otherInfoPanel.add(tranUnitNumLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        tranUnitPanel = new JPanel();
        tranUnitPanel.setLayout(new BorderLayout());
        otherInfoPanel.add(tranUnitPanel, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        tranUnitNumField = new JdbTextField();
        tranUnitPanel.add(tranUnitNumField);
        tranUnitNumField.setDataSet(masterDataSet);
        tranUnitNumField.setColumnName("TRAN_UNIT_NUM");
        // The transport unit is display-only here. The field is not editable, and its chooser
        // button is disabled below.
        tranUnitNumField.setEditable(false);
        tranUnitNumButton = new JdbButton();
        tranUnitNumButton.setMargin(new Insets(0, 0, 0, 0));
        tranUnitNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        tranUnitNumButton.setDataSet(masterDataSet);
        tranUnitNumButton.setColumnName("TRAN_UNIT_NUM");
        tranUnitNumButton.setEnabled(false);
        tranUnitPanel.add(tranUnitNumButton, BorderLayout.EAST);

        tranUnitNameLabel = new JLabel();
        tranUnitNameLabel.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NAME"));
        otherInfoPanel.add(tranUnitNameLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        tranUnitNameField = new JdbTextField();
        tranUnitNameField.setDataSet(masterDataSet);
        tranUnitNameField.setColumnName("TRAN_UNIT_NAME");
        tranUnitNameField.setEditable(false);
        otherInfoPanel.add(tranUnitNameField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        otherSpacerPanel = new JPanel();
        otherSpacerPanel.setLayout(new BorderLayout());
        // Takes the space below row 7 so the rows above keep their height.
        otherInfoPanel.add(otherSpacerPanel, new GridBagConstraints(1, 9, 4, 2, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("STB.REMARKS"), null, remarksPanel, null);

        remarksArea = new JdbTextArea();
        remarksArea.setDataSet(masterDataSet);
        remarksArea.setColumnName("REMARKS");
        remarksPanel.add(remarksArea, BorderLayout.CENTER);

        footerExtendedPanel.setLayout(new GridBagLayout());
        ((GridBagLayout) footerExtendedPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};

        footerTtlQtyLabel = new JLabel();
        footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
        footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        footerTtlQtySumLabel = new JdbLabel();
        footerTtlQtySumLabel.setText("0");
        footerTtlQtySumLabel.setDataSet(masterDataSet);
        // Bound by name to the TTL_QTY_SUM aggregate defined on the master set.
        footerTtlQtySumLabel.setColumnName("TTL_QTY_SUM");
        footerExtendedPanel.add(footerTtlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        footerTtlValLabel = new JLabel();
        footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
        footerExtendedPanel.add(footerTtlValLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        footerTtlValSumLabel = new JdbLabel();
        footerTtlValSumLabel.setText("0");
        footerTtlValSumLabel.setDataSet(masterDataSet);
        footerTtlValSumLabel.setColumnName("TTL_VAL_SUM");
        footerExtendedPanel.add(footerTtlValSumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        footerSpacerPanel = new JPanel();
        // Weight 1 on the last column keeps both totals packed to the left.
        footerExtendedPanel.add(footerSpacerPanel, new GridBagConstraints(6, 0, 1, 1, 1, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

}
