package com.jalratro.crosslink.sales.order.client;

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
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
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
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * Master-detail editing form for one contract. Besides the inherited master and detail sets it has
 * a box-item set (bxiDataSet) and an appendix-fee set (slcAfDataSet), each with its own tab,
 * toolbar and summary footer.
 */
public class SalesContractFrame extends MasterDetailFrame {
    private JdbTextField psaCtlrDescField;

    private JLabel psaCtlrLabel;

    private JdbLabel mkvSumLabel;

    private JLabel totalPriceLabel;

    private JdbLabel discRateLabel;

    private JLabel ttlTaxSummaryLabel;

    private JdbTextField ttlRcvBoxField;

    private JLabel ttlRcvBoxLabel;

    private JdbTextField ttlDelivBoxField;

    private JLabel ttlDelivBoxLabel;

    private JdbTextField mkvField;

    private JLabel ttlRcvMkvLabel;

    private JdbTextField taxField;

    private JLabel infoLabel;

    private JdbTextField contractNoField;

    private JLabel ttlRcvValLabel;

    private JdbTextField ttlRcvQtyField;

    private JLabel ttlRcvQtyLabel;

    private JdbTextField ttlDelivMkvField;

    private JLabel ttlDelivMkvLabel;

    private JdbTextField mkUnitPriceField;

    private JLabel ttlDelivTaxLabel;

    private JdbTextField taxRateField;

    private JdbTextField ttlDelivQtyField;

    private JLabel ttlDelivQtyLabel;

    private JLabel ttlDelivValLabel;

    private JdbTextField fnlPriceField;

    private JdbTextField discRateField;

    private JdbTextField nameField;

    private JdbTextField ttlBoxField;

    private JLabel ttlBoxLabel;

    private JdbTextField ttlQtyField;

    private JLabel ttlQtyLabel;

    private JLabel ttlMkvLabel;

    private JLabel ttlTaxLabel;

    private JLabel ttlExpdRwdLabel;

    private JdbTextField ttlExpdRwdField;

    private JLabel ttlDelivRwdLabel;

    private JdbTextField ttlDelivRwdField;

    private JLabel ttlRcvRwdLabel;

    private JdbTextField ttlRcvRwdField;

    private JPanel basicInfoSpacerPanel;

    private JLabel ttlValLabel;

    private JdbTextField afBndTimeField;

    private JLabel afBndTimeLabel;

    private JdbTextField afBndDescField;

    private JLabel afBndLabel;

    private JPanel delivAddrPanel;

    private JdbButton delivAddrFindButton;

    private JdbTextField custNameField;

    private JLabel delivAddrLabel;

    private JdbTextField contractNoField2;

    private JLabel delivPstdLabel;

    private JdbComboBox delivMthdCombo;

    private JLabel delivMthdLabel;

    private JLabel delivPvnLabel;

    private JdbTextField delivPvnField;

    private JLabel delivCtyLabel;

    private JdbTextField delivCtyField;

    private JLabel delivDistLabel;

    private JdbTextField custRefField;

    private JLabel rcvrNameLabel;

    private JdbTextField rcvrNameField;

    private JLabel rcvrTelNumLabel;

    private JdbTextField rcvrTelNumField;

    private JdbDatePicker expdDatePicker;

    private JLabel expdDateLabel;

    private JdbTextField prodCatNameField;

    private JLabel prodCatNameLabel;

    private JLabel ordTypeLabel;

    private JdbComboBox ordTypeCombo;

    private JdbButton prodCatFindButton;

    private JdbTextField prodCatIdField;

    private JPanel prodCatPanel;

    private JLabel prodCatIdLabel;

    private JdbTextField amountField;

    private JLabel puFwddLabel;

    private JdbTextField srcDocNumField2;

    private JPanel srcDocNumPanel;

    private JdbButton srcDocNumFindButton;

    private JLabel srcDocNumLabel;

    private JdbTextField tfrNumField;

    private JPanel tfrNumPanel;

    private JdbButton tfrNumButton;

    private JLabel slcLinkLabel;

    private JdbComboBox srcDocTypeCombo;

    private JLabel srcDocTypeLabel;

    private JdbTextField guaMonField;

    private JLabel guaMonLabel;

    private JdbTextField depositField;

    private JLabel depositLabel;

    private JdbComboBox splEnabledCombo;

    private JLabel splEnabledLabel;

    private JdbComboBox payTermCombo;

    private JLabel mfzEnabledLabel;

    private JdbComboBox mfzEnabledCombo;

    private JLabel gmEnabledLabel;

    private JdbComboBox gmEnabledCombo;

    private JdbTextField exblRateField;

    private JLabel exblRateLabel;

    private JdbComboBox mfzCombo;

    private JLabel psMfzSiteLabel;

    private JLabel puStlMthdLabel;

    private JLabel isSpotLabel;

    private JdbComboBox isSpotCombo;

    private JdbComboBox implByInsCombo;

    private JLabel implByInsLabel;

    private JdbComboBox multiImplCombo;

    private JLabel multiImplLabel;

    private JdbComboBox isCmsCombo;

    private JLabel isCmsLabel;

    private JdbComboBox drDiffJgdCombo;

    private JLabel drDiffJgdLabel;

    private JdbComboBox prcSiteCombo;

    private JLabel prcSiteLabel;

    private JdbComboBox afReqdCombo;

    private JLabel afReqdLabel;

    private JdbTextField vdrFscalUnitNameField;

    private JLabel vdrFscalUnitNameLabel;

    private JdbTextField vdrFscalUnitCodeField;

    private JLabel vdrFscalUnitCodeLabel;

    private JdbTextField vdeFscalUnitNameField;

    private JLabel vdeFscalUnitNameLabel;

    private JdbTextField vdeFscalUnitCodeField;

    private JLabel vdeFscalUnitCodeLabel;

    private JPanel attrPanel;

    private JLabel appendixLineCountValueLabel;

    private JLabel appendixLineCountLabel;

    private JPanel appendixSummaryPanel;

    private JPanel appendixFooterWestPanel;

    private JPanel appendixFooterPanel;

    private JdbTable clsTable;

    private TableScrollPane appendixTableScrollPane;

    private JButton appendixToolButton3;

    private JButton appendixToolButton2;

    private JButton appendixToolButton1;

    private JToolBar appendixToolBar;

    private JPanel afPanel;

    private JdbTextField slcAutoChkDescField;

    private JLabel slcAutoChkLabel;

    private JdbTextField slcAutoGenDescField;

    private JLabel slcAutoGenLabel;

    private JdbLabel boxSumLabel;

    private JLabel bxiTtlBoxLabel;

    private JLabel bxiLineCountValueLabel;

    private JLabel bxiLineCountLabel;

    private JPanel bxiSummaryRightPanel;

    private JPanel bxiSummaryLeftPanel;

    private JPanel bxiFooterPanel;

    private JdbTable bxiTable;

    private TableScrollPane bxiTableScrollPane;

    private JButton bxiToolButton4;

    private JButton bxiToolButton3;

    private JButton bxiToolButton1;

    private JButton bxiToolButton2;

    private JToolBar bxiToolBar;

    private JPanel bxiPanel;

    private JdbDatePicker reqdDatePicker;

    private JLabel reqdDateLabel;

    private JdbComboBox bxiEnabledCombo;

    /**
     * Builds every data set and component in one pass. Data sets are filled in first because the
     * components below bind to their column names, so a column renamed here must also be renamed
     * in every setColumnName call that uses it.
     */
    private void buildComponents() throws Exception {
        // The lookup sets are created empty here and the pick lists below hold references to them.
        // They must exist before any PickListDescriptor is built, or the descriptor would point at
        // a null set.
        deliveryDataSet = new StorageDataSet();
        vendeeDataSet = new StorageDataSet();
        colorDataSet = new StorageDataSet();
        rqdCtrlDataSet = new StorageDataSet();
        docTypeDataSet = new StorageDataSet();
        slcTypeDataSet = new StorageDataSet();
        productClassDataSet = new StorageDataSet();
        rcvDataSet = new StorageDataSet();
        tranUnitDataSet = new StorageDataSet();
        endUnitDataSet = new StorageDataSet();
        stockDataSet = new StorageDataSet();
        rsDataSet = new StorageDataSet();
        stUnitDataSet = new StorageDataSet();
        warehouseDataSet = new StorageDataSet();
        rcvBoxDataSet = new StorageDataSet();
        prodCatDataSet = new StorageDataSet();
        boxDataSet = new StorageDataSet();
        satDataSet = new StorageDataSet();
        rpDataSet = new StorageDataSet();
        attr1DataSet = new StorageDataSet();
        attr2DataSet = new StorageDataSet();
        pucAttr1UnitDataSet = new StorageDataSet();
        pucAttr2UnitDataSet = new StorageDataSet();
        slcAttr1DataSet = new StorageDataSet();
        slcAttr2DataSet = new StorageDataSet();
        // --- Begin of master data set ---
        StorageDataSet masterDataSet = this.masterDataSet;
        // Each hidden id or code column is paired with a visible description or number column. The
        // pick list on the visible column looks the description up by the hidden value.
        Column column = new Column();
        column.setVisible(0);
        column.setModel("SLC.UNIT_ID");
        Column column1 = new Column();
        column1.setVisible(0);
        column1.setModel("SYS_UNIT.UNIT_CODE");
        Column column2 = new Column();
        column2.setVisible(0);
        column2.setModel("SYS_UNIT.UNIT_NAME");
        Column column3 = new Column();
        column3.setModel("SLC.SLC_NUM");
        Column column4 = new Column();
        column4.setModel("PSC.DOC_DATE");
        Column column5 = new Column();
        // The type column carries a change listener, so changing the type can update dependent
        // fields on the same row.
        column5.addColumnChangeListener(new MasterDataSetSlcTypeColumnChangeListener());
        column5.setVisible(0);
        column5.setModel("SLC.SLC_TYPE");
        Column column6 = new Column();
        // This pick list maps SLC_TYPE to DESCRIPTION through slcTypeDataSet. Other code columns
        // below reuse shared lookup sets that are keyed by CODE.
        column6.setPickList(new PickListDescriptor(slcTypeDataSet, new String[] { "SLC_TYPE" },
                new String[] { "DESCRIPTION" }, new String[] { "SLC_TYPE" }, "DESCRIPTION", true));
        column6.setModel("SLC_TYPE.SLC_TYPE_DESC");
        Column column7 = new Column();
        column7.setVisible(0);
        column7.setModel("PSC.PSC_TYPE");
        Column column8 = new Column();
        column8.setModel("PSC.PSC_NUM");
        Column column9 = new Column();
        column9.setVisible(0);
        column9.setModel("SLC.SL_BRDG_MODE");
        Column column10 = new Column();
        // The lookup set is named rcvBoxDataSet, but it supplies the bridge-mode descriptions
        // here. Most lookup set names in this method do not say which codes they hold, so check
        // the pick list before reusing a set.
        column10.setPickList(new PickListDescriptor(rcvBoxDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SL_BRDG_MODE" }, "DESCRIPTION", true));
        column10.setModel("SYS_CODE_DESC.SL_BRDG_MODE_DESC");
        Column column11 = new Column();
        column11.setVisible(0);
        column11.setModel("PSC.IS_SL_ITMD");
        Column column12 = new Column();
        // productClassDataSet serves as the lookup for most of the flag columns in this method
        // (IS_SL_ITMD, IS_PU_ITMD, VDE_INVD, EFFECTIVE and others). Whatever codes it is loaded
        // with apply to all of them at once.
        column12.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "IS_SL_ITMD" }, "DESCRIPTION", true));
        column12.setModel("SYS_CODE_DESC.IS_SL_ITMD_DESC");
        Column column13 = new Column();
        column13.setVisible(0);
        column13.setModel("PSC.IS_PU_ITMD");
        Column column14 = new Column();
        column14.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "IS_PU_ITMD" }, "DESCRIPTION", true));
        column14.setModel("SYS_CODE_DESC.IS_PU_ITMD_DESC");
        Column column15 = new Column();
        column15.setVisible(0);
        column15.setModel("PSC.VENDER_ID");
        Column column16 = new Column();
        column16.setVisible(0);
        column16.setModel("PSC.VENDEE_ID");
        Column column17 = new Column();
        column17.setVisible(0);
        column17.setModel("VENDEE.VENDEE_CODE");
        Column column18 = new Column();
        // Custom-editable columns open a lookup through their custom-edit listener. The matching
        // change listener then fills the hidden id and the name column when the number changes.
        column18.setCustomEditable(true);
        column18.setModel("VENDEE.VENDEE_NUM");
        column18.addColumnCustomEditListener(new MasterDataSetVendeeNumColumnCustomEditListener());
        column18.addColumnChangeListener(new MasterDataSetVendeeNumColumnChangeListener());
        Column column19 = new Column();
        column19.setModel("VENDEE.VENDEE_NAME");
        Column column20 = new Column();
        column20.setVisible(0);
        column20.setModel("VENDEE.PSA_CTLR");
        Column column21 = new Column();
        column21.setModel("SYS_CODE_DESC.PSA_CTLR_DESC");
        // The descriptor here is set after the model, while the other columns set it before. Order
        // does not matter as long as both run before setColumns.
        column21.setPickList(new PickListDescriptor(rcvDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PSA_CTLR" }, "DESCRIPTION", true));
        Column column22 = new Column();
        column22.setVisible(0);
        column22.setModel("PSC.VDE_FSCL_UNIT_ID");
        Column column23 = new Column();
        column23.setModel("VDE_FSCL_UNIT.VDE_FSCL_UNIT_CODE");
        Column column24 = new Column();
        column24.setModel("VDE_FSCL_UNIT.VDE_FSCL_UNIT_NAME");
        Column column25 = new Column();
        column25.setVisible(0);
        column25.setModel("PSC.VDE_INVD");
        Column column26 = new Column();
        column26.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "VDE_INVD" }, "DESCRIPTION", true));
        column26.setModel("SYS_CODE_DESC.VDE_INVD_DESC");
        Column column27 = new Column();
        column27.setVisible(0);
        column27.setModel("PSC.VDE_WAREH_ID");
        Column column28 = new Column();
        column28.addColumnChangeListener(new MasterDataSetVdeWarehNumColumnChangeListener());
        column28.addColumnCustomEditListener(new MasterDataSetVdeWarehNumColumnCustomEditListener());
        column28.setCustomEditable(true);
        column28.setModel("VDE_WAREH.VDE_WAREH_NUM");
        Column column29 = new Column();
        column29.setModel("VDE_WAREH.VDE_WAREH_NAME");
        Column column30 = new Column();
        column30.setVisible(0);
        column30.setModel("PSC.END_UNIT_ID");
        Column column31 = new Column();
        column31.setCustomEditable(true);
        column31.addColumnCustomEditListener(new MasterDataSetEndUnitNumColumnCustomEditListener());
        column31.addColumnChangeListener(new MasterDataSetEndUnitNumColumnChangeListener());
        column31.setModel("END_UNIT.END_UNIT_NUM");
        Column column32 = new Column();
        column32.setModel("END_UNIT.END_UNIT_NAME");
        Column column33 = new Column();
        column33.setVisible(0);
        column33.setModel("PSC.END_WAREH_ID");
        Column column34 = new Column();
        column34.setCustomEditable(true);
        column34.addColumnCustomEditListener(new MasterDataSetEndWarehNumColumnCustomEditListener());
        column34.addColumnChangeListener(new MasterDataSetEndWarehNumColumnChangeListener());
        column34.setModel("END_WAREH.END_WAREH_NUM");
        Column column35 = new Column();
        column35.setModel("END_WAREH.END_WAREH_NAME");
        Column column36 = new Column();
        column36.setVisible(0);
        column36.setModel("PSC.PUC_AUTO_GEN");
        Column column37 = new Column();
        column37.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PUC_AUTO_GEN" }, "DESCRIPTION", true));
        // Calc type 3 is set on only a few description columns (this one, RQD_CTRL_DESC and
        // PROD_CAT_NAME). Keep it if the column is moved.
        column37.setCalcType(3);
        column37.setModel("SYS_CODE_DESC.PUC_AUTO_GEN_DESC");
        Column column38 = new Column();
        column38.setVisible(0);
        column38.setModel("PSC.PUC_AUTO_CHK");
        Column column39 = new Column();
        column39.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PUC_AUTO_CHK" }, "DESCRIPTION", true));
        column39.setModel("SYS_CODE_DESC.PUC_AUTO_CHK_DESC");
        Column column40 = new Column();
        column40.setVisible(0);
        column40.setModel("PSC.SLC_GEN");
        Column column41 = new Column();
        column41.setVisible(0);
        column41.setModel("PSC.PUC_GEN");
        Column column42 = new Column();
        column42.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PUC_GEN" }, "DESCRIPTION", true));
        column42.setModel("SYS_CODE_DESC.PUC_GEN_DESC");
        Column column43 = new Column();
        column43.setVisible(0);
        column43.setModel("PSC.VDR_FSCL_UNIT_ID");
        Column column44 = new Column();
        // This code column is custom-editable but no listener is attached, so editing it has no
        // lookup behind it.
        column44.setCustomEditable(true);
        column44.setModel("VDR_FSCL_UNIT.VDR_FSCL_UNIT_CODE");
        Column column45 = new Column();
        column45.setModel("VDR_FSCL_UNIT.VDR_FSCL_UNIT_NAME");
        Column column46 = new Column();
        column46.setVisible(0);
        column46.setModel("PSC.VDR_WAREH_ID");
        Column column47 = new Column();
        column47.addColumnChangeListener(new MasterDataSetVdrWarehNumColumnChangeListener());
        column47.addColumnCustomEditListener(new MasterDataSetVdrWarehNumColumnCustomEditListener());
        column47.setCustomEditable(true);
        column47.setModel("VDR_WAREH.VDR_WAREH_NUM");
        Column column48 = new Column();
        column48.setModel("VDR_WAREH.VDR_WAREH_NAME");
        Column column49 = new Column();
        column49.setVisible(0);
        column49.setModel("PSC.ST_UNIT_ID");
        Column column50 = new Column();
        column50.setCustomEditable(true);
        column50.addColumnCustomEditListener(new MasterDataSetStUnitNumColumnCustomEditListener());
        column50.addColumnChangeListener(new MasterDataSetStUnitNumColumnChangeListener());
        column50.setModel("ST_UNIT.ST_UNIT_NUM");
        Column column51 = new Column();
        column51.setModel("ST_UNIT.ST_UNIT_NAME");
        Column column52 = new Column();
        column52.setVisible(0);
        column52.setModel("PSC.ST_WAREH_ID");
        Column column53 = new Column();
        column53.setCustomEditable(true);
        column53.addColumnCustomEditListener(new MasterDataSetStWarehNumColumnCustomEditListener());
        column53.addColumnChangeListener(new MasterDataSetStWarehNumColumnChangeListener());
        column53.setModel("ST_WAREH.ST_WAREH_NUM");
        Column column54 = new Column();
        column54.setModel("ST_WAREH.ST_WAREH_NAME");
        Column column55 = new Column();
        column55.setVisible(0);
        column55.setModel("PSC.SLC_AUTO_GEN");
        Column column56 = new Column();
        column56.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SLC_AUTO_GEN" }, "DESCRIPTION", true));
        column56.setModel("SYS_CODE_DESC.SLC_AUTO_GEN_DESC");
        Column column57 = new Column();
        column57.setVisible(0);
        column57.setModel("PSC.SLC_AUTO_CHK");
        Column column58 = new Column();
        column58.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SLC_AUTO_CHK" }, "DESCRIPTION", true));
        column58.setModel("SYS_CODE_DESC.SLC_AUTO_CHK_DESC");
        Column column59 = new Column();
        column59.setVisible(0);
        column59.setModel("PSC.DR_DIFF_JGD");
        Column column60 = new Column();
        column60.setPickList(new PickListDescriptor(tranUnitDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "DR_DIFF_JGD" }, "DESCRIPTION", true));
        column60.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");
        Column column61 = new Column();
        column61.setVisible(0);
        column61.setModel("PSC.PLAN_CTRL");
        Column column62 = new Column();
        column62.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PLAN_CTRL" }, "DESCRIPTION", true));
        column62.setModel("SYS_CODE_DESC.PLAN_CTRL_DESC");
        Column column63 = new Column();
        // TFR_NUM is the only column here taken from the TFR table. Its listeners resolve the
        // transfer when the number is entered.
        column63.setModel("TFR.TFR_NUM");
        column63.addColumnCustomEditListener(new MasterDataSetTfrNumColumnCustomEditListener());
        column63.addColumnChangeListener(new MasterDataSetTfrNumColumnChangeListener());
        Column column64 = new Column();
        column64.setVisible(0);
        column64.setModel("PSC.PRC_SITE");
        Column column65 = new Column();
        column65.setPickList(new PickListDescriptor(deliveryDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PRC_SITE" }, "DESCRIPTION", true));
        column65.setModel("SYS_CODE_DESC.PRC_SITE_DESC");
        Column column66 = new Column();
        column66.setVisible(0);
        column66.setModel("PSC.IS_CMS");
        Column column67 = new Column();
        column67.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "IS_CMS" }, "DESCRIPTION", true));
        column67.setModel("SYS_CODE_DESC.IS_CMS_DESC");
        Column column68 = new Column();
        column68.setVisible(0);
        column68.setModel("PSC.MULTI_IMPL");
        Column column69 = new Column();
        column69.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "MULTI_IMPL" }, "DESCRIPTION", true));
        column69.setModel("SYS_CODE_DESC.MULTI_IMPL_DESC");
        Column column70 = new Column();
        column70.addColumnChangeListener(new MasterDataSetImplByInsColumnChangeListener());
        column70.setVisible(0);
        column70.setModel("PSC.IMPL_BY_INS");
        Column column71 = new Column();
        column71.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "IMPL_BY_INS" }, "DESCRIPTION", true));
        column71.setModel("SYS_CODE_DESC.IMPL_BY_INS_DESC");
        Column column72 = new Column();
        column72.addColumnChangeListener(new MasterDataSetIsSpotColumnChangeListener());
        column72.setVisible(0);
        column72.setModel("PSC.IS_SPOT");
        Column column73 = new Column();
        column73.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "IS_SPOT" }, "DESCRIPTION", true));
        column73.setModel("SYS_CODE_DESC.IS_SPOT_DESC");
        Column column74 = new Column();
        column74.addColumnChangeListener(new MasterDataSetRqdCtrlColumnChangeListener());
        column74.setVisible(0);
        column74.setModel("PSC.RQD_CTRL");
        Column column75 = new Column();
        column75.setModel("SYS_CODE_DESC.RQD_CTRL_DESC");
        column75.setCalcType(3);
        column75.setPickList(new PickListDescriptor(rqdCtrlDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "RQD_CTRL" }, "DESCRIPTION", true));
        Column column76 = new Column();
        // Data type 13 is forced on REQD_DATE so it matches the date picker bound to it on the
        // control tab.
        column76.setDataType(13);
        column76.setModel("PSC.REQD_DATE");
        Column column77 = new Column();
        column77.setVisible(0);
        column77.setModel("PSC.PS_STL_MTHD");
        Column column78 = new Column();
        column78.setModel("SYS_CODE_DESC.PS_STL_MTHD_DESC");
        column78.setPickList(new PickListDescriptor(colorDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PS_STL_MTHD" }, "DESCRIPTION", true));
        Column column79 = new Column();
        column79.setVisible(0);
        column79.setModel("PSC.SPL_ENABLED");
        Column column80 = new Column();
        column80.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SPL_ENABLED" }, "DESCRIPTION", true));
        column80.setModel("SYS_CODE_DESC.SPL_ENABLED_DESC");
        Column column81 = new Column();
        column81.addColumnChangeListener(new MasterDataSetMfzEnabledColumnChangeListener());
        column81.setVisible(0);
        column81.setModel("PSC.MFZ_ENABLED");
        Column column82 = new Column();
        column82.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "MFZ_ENABLED" }, "DESCRIPTION", true));
        column82.setModel("SYS_CODE_DESC.MFZ_ENABLED_DESC");
        Column column83 = new Column();
        column83.addColumnChangeListener(new MasterDataSetGmEnabledColumnChangeListener());
        column83.setVisible(0);
        column83.setModel("PSC.GM_ENABLED");
        Column column84 = new Column();
        column84.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "GM_ENABLED" }, "DESCRIPTION", true));
        column84.setModel("SYS_CODE_DESC.GM_ENABLED_DESC");
        Column column85 = new Column();
        column85.setModel("PSC.DEPOSIT");
        Column column86 = new Column();
        column86.setModel("PSC.EXBL_RATE");
        Column column87 = new Column();
        column87.addColumnChangeListener(new MasterDataSetPsMfzSiteColumnChangeListener());
        column87.setModel("PSC.PS_MFZ_SITE");
        column87.setVisible(0);
        Column column88 = new Column();
        column88.setPickList(new PickListDescriptor(stockDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PS_MFZ_SITE" }, "DESCRIPTION", true));
        column88.setModel("SYS_CODE_DESC.PS_MFZ_SITE_DESC");
        Column column89 = new Column();
        column89.setModel("PSC.GUA_MON");
        Column column90 = new Column();
        column90.setModel("PSC.SRC_DOC_TYPE");
        // Changing the source document type fires a listener that can affect how SRC_DOC_NUM is
        // looked up.
        column90.addColumnChangeListener(new MasterDataSetSrcDocTypeColumnListener());
        column90.setVisible(0);
        Column column91 = new Column();
        column91.setPickList(new PickListDescriptor(docTypeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" }, "DESCRIPTION", true));
        column91.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
        Column column92 = new Column();
        column92.setVisible(0);
        column92.setModel("PSC.SRC_DOC_UNIT_ID");
        Column column93 = new Column();
        column93.setModel("PSC.SRC_DOC_NUM");
        column93.addColumnCustomEditListener(new MasterDataSetSrcDocNumColumnCustomEditListener());
        column93.addColumnChangeListener(new MasterDataSetSrcDocNumColumnChangeListener());
        Column column94 = new Column();
        // Listener class names end in "Lister" here. They are used exactly as declared.
        column94.addColumnCustomEditListener(new MasterDataSetProdCatIdColumnCustomEditLister());
        column94.addColumnChangeListener(new MasterDataSetProdCatIdColumnChangeLister());
        column94.setModel("PSC.PROD_CAT_ID");
        Column column95 = new Column();
        column95.setCalcType(3);
        // The product category pick list is keyed by PROD_CAT_ID, not by CODE like the
        // code-description columns.
        column95.setPickList(new PickListDescriptor(prodCatDataSet, new String[] { "PROD_CAT_ID" },
                new String[] { "PROD_CAT_NAME" }, new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
        column95.setModel("PROD_CAT.PROD_CAT_NAME");
        Column column96 = new Column();
        column96.setModel("PSC.ORD_TYPE");
        column96.setVisible(0);
        Column column97 = new Column();
        column97.setModel("SYS_CODE_DESC.ORD_TYPE_DESC");
        column97.setPickList(new PickListDescriptor(boxDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "ORD_TYPE" }, "DESCRIPTION", true));
        Column column98 = new Column();
        column98.setModel("PSC.EXPD_DATE");
        Column column99 = new Column();
        column99.setVisible(0);
        column99.setModel("PSC.DELIV_MTHD");
        Column column100 = new Column();
        column100.setPickList(new PickListDescriptor(vendeeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "DELIV_MTHD" }, "DESCRIPTION", true));
        column100.setModel("SYS_CODE_DESC.DELIV_MTHD_DESC");
        Column column101 = new Column();
        column101.setModel("PSC.DELIV_PSTD");
        Column column102 = new Column();
        column102.setModel("PSC.DELIV_PVN");
        Column column103 = new Column();
        column103.setModel("PSC.DELIV_CTY");
        Column column104 = new Column();
        column104.setModel("PSC.DELIV_DIST");
        Column column105 = new Column();
        column105.setModel("PSC.DELIV_ADDR");
        column105.addColumnCustomEditListener(new MasterDataSetDelivAddrColumnCustomEditListener());
        Column column106 = new Column();
        column106.setModel("PSC.RCVR_NAME");
        Column column107 = new Column();
        column107.setModel("PSC.RCVR_TEL_NUM");
        Column column108 = new Column();
        column108.setModel("PSC.TRAN_UNIT_ID");
        column108.setVisible(0);
        Column column109 = new Column();
        column109.addColumnChangeListener(new MasterDataSetTranUnitNumColumnChangeListener());
        column109.addColumnCustomEditListener(new MasterDataSetTranUnitNumColumnCustomEditListener());
        column109.setCustomEditable(true);
        column109.setModel("TRAN_UNIT.TRAN_UNIT_NUM");
        Column column110 = new Column();
        column110.setModel("TRAN_UNIT.TRAN_UNIT_NAME");
        Column column111 = new Column();
        column111.setModel("PSC.TTL_QTY");
        Column column112 = new Column();
        column112.setModel("PSC.TTL_BOX");
        Column column113 = new Column();
        column113.setModel("PSC.TTL_VAL");
        Column column114 = new Column();
        column114.setModel("PSC.TTL_TAX");
        Column column115 = new Column();
        column115.setModel("PSC.TTL_MKV");
        Column column116 = new Column();
        column116.setModel("PSC.TASKS_IN_DELIV");
        Column column117 = new Column();
        column117.setModel("PSC.TASKS_IN_RCV");
        Column column118 = new Column();
        column118.setModel("PSC.TTL_DELIV_QTY");
        Column column119 = new Column();
        column119.setModel("PSC.TTL_DELIV_BOX");
        Column column120 = new Column();
        column120.setModel("PSC.TTL_DELIV_VAL");
        Column column121 = new Column();
        column121.setModel("PSC.TTL_DELIV_TAX");
        Column column122 = new Column();
        column122.setModel("PSC.TTL_DELIV_MKV");
        Column column123 = new Column();
        column123.setModel("PSC.TTL_RCV_QTY");
        Column column124 = new Column();
        column124.setModel("PSC.TTL_RCV_BOX");
        Column column125 = new Column();
        column125.setModel("PSC.TTL_RCV_VAL");
        Column column126 = new Column();
        column126.setModel("PSC.TTL_RCV_TAX");
        Column column127 = new Column();
        column127.setModel("PSC.TTL_RCV_MKV");
        Column column128 = new Column();
        column128.setModel("PSC.TTL_RS_QTY");
        Column column129 = new Column();
        column129.setModel("PSC.TTL_RS_BOX");
        Column column130 = new Column();
        column130.setModel("PSC.TTL_RS_VAL");
        Column column131 = new Column();
        column131.setModel("PSC.TTL_RS_TAX");
        Column column132 = new Column();
        column132.setModel("PSC.TTL_RS_MKV");
        Column column133 = new Column();
        column133.setModel("PSC.TTL_RP_QTY");
        Column column134 = new Column();
        column134.setModel("PSC.TTL_RP_BOX");
        Column column135 = new Column();
        column135.setModel("PSC.TTL_RP_VAL");
        Column column136 = new Column();
        column136.setModel("PSC.TTL_RP_TAX");
        Column column137 = new Column();
        column137.setModel("PSC.TTL_RP_MKV");
        Column column138 = new Column();
        column138.setModel("PSC.TTL_EXPD_RWD");
        Column column139 = new Column();
        column139.setModel("PSC.TTL_DELIV_RWD");
        Column column140 = new Column();
        column140.setModel("PSC.TTL_RCV_RWD");
        Column column141 = new Column();
        column141.setVisible(0);
        // The operator id is forced to data type 10, the same type given to the MAX_LINE_NUM and
        // MAX_ROW_NUM aggregates.
        column141.setDataType(10);
        column141.setModel("PSC.OPR_ID");
        Column column142 = new Column();
        column142.setModel("OPR.OPR_CODE");
        Column column143 = new Column();
        column143.setModel("OPR.OPR_NAME");
        Column column144 = new Column();
        column144.setModel("PSC.OP_TIME");
        Column column145 = new Column();
        column145.setVisible(0);
        column145.setModel("SLC.CHKR_ID");
        Column column146 = new Column();
        column146.setModel("CHKR.CHKR_NUM");
        Column column147 = new Column();
        column147.setModel("CHKR.CHKR_NAME");
        Column column148 = new Column();
        column148.setModel("SLC.CHK_TIME");
        Column column149 = new Column();
        column149.setVisible(0);
        column149.setModel("PSC.EFFECTIVE");
        Column column150 = new Column();
        column150.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
        column150.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
        Column column151 = new Column();
        column151.setVisible(0);
        column151.setModel("PSC.PROGRESS");
        Column column152 = new Column();
        column152.setPickList(new PickListDescriptor(endUnitDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" }, "DESCRIPTION", true));
        column152.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        Column column153 = new Column();
        column153.setVisible(0);
        column153.setModel("SLC.SUSPENDED");
        Column column154 = new Column();
        column154.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" }, "DESCRIPTION", true));
        column154.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
        Column column155 = new Column();
        column155.setVisible(0);
        column155.setModel("PSC.CANCELLED");
        Column column156 = new Column();
        column156.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" }, "DESCRIPTION", true));
        column156.setModel("SYS_CODE_DESC.CANCELLED_DESC");
        Column column157 = new Column();
        column157.setVisible(0);
        column157.setModel("PSC.RENEWED");
        Column column158 = new Column();
        column158.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "RENEWED" }, "DESCRIPTION", true));
        column158.setModel("SYS_CODE_DESC.RENEWED_DESC");
        Column column159 = new Column();
        // The four linked contract numbers are read-only. They are filled by the workflow, not
        // typed in.
        column159.setEditable(false);
        column159.setModel("PSC.EXEC_PSC_NUM");
        Column column160 = new Column();
        column160.setEditable(false);
        column160.setModel("PSC.ITMD_PSC_NUM");
        Column column161 = new Column();
        column161.setEditable(false);
        column161.setModel("PSC.ST_PSC_NUM");
        Column column162 = new Column();
        column162.setEditable(false);
        column162.setModel("PSC.END_PSC_NUM");
        Column column163 = new Column();
        column163.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
        column163.setVisible(0);
        column163.setModel("PSC.BXI_ENABLED");
        Column column164 = new Column();
        column164.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "BXI_ENABLED" }, "DESCRIPTION", true));
        column164.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
        Column column165 = new Column();
        column165.setVisible(0);
        column165.setModel("SLC.AF_REQD");
        Column column166 = new Column();
        column166.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "AF_REQD" }, "DESCRIPTION", true));
        column166.setModel("SYS_CODE_DESC.AF_REQD_DESC");
        Column column167 = new Column();
        column167.setVisible(0);
        column167.setModel("SLC.AF_BND");
        Column column168 = new Column();
        column168.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "AF_BND" }, "DESCRIPTION", true));
        column168.setModel("SYS_CODE_DESC.AF_BND_DESC");
        Column column169 = new Column();
        column169.setVisible(0);
        column169.setModel("SLC.AF_BNDR_ID");
        Column column170 = new Column();
        column170.setModel("AF_BNDR.AF_BNDR_NUM");
        Column column171 = new Column();
        column171.setModel("AF_BNDR.AF_BNDR_NAME");
        Column column172 = new Column();
        // A width of 18 leaves room for a full timestamp in AF_BND_TIME.
        column172.setWidth(18);
        column172.setModel("SLC.AF_BND_TIME");
        Column column173 = new Column();
        column173.setVisible(0);
        column173.setModel("SLC.PU_CTRL");
        Column column174 = new Column();
        column174.setPickList(new PickListDescriptor(satDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PU_CTRL" }, "DESCRIPTION", true));
        column174.setModel("SYS_CODE_DESC.PU_CTRL_DESC");
        Column column175 = new Column();
        column175.setVisible(0);
        column175.setModel("SLC.PU_FWDD");
        Column column176 = new Column();
        column176.setPickList(new PickListDescriptor(productClassDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PU_FWDD" }, "DESCRIPTION", true));
        column176.setModel("SYS_CODE_DESC.PU_FWDD_DESC");
        Column column177 = new Column();
        column177.setModel("PSC.REMARKS");
        Column column178 = new Column();
        column178.setModel("PSC.BASE_PSC_NUM");
        Column column179 = new Column();
        column179.setModel("SLC.BASE_SLC_NUM");
        Column column180 = new Column();
        // This aggregate reuses the PSC.TTL_QTY model but is renamed TTL_QTY_SUM so it does not
        // clash with the real TTL_QTY column. The null group means it sums over the whole master
        // set, for example rows with 3 and 5 give 8.
        column180.setModel("PSC.TTL_QTY");
        column180.setColumnName("TTL_QTY_SUM");
        column180.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
        // Calc type 2 marks the column as aggregated, so it is computed and never stored.
        column180.setCalcType(2);
        Column column181 = new Column();
        column181.setModel("PSC.TTL_VAL");
        column181.setColumnName("TTL_VAL_SUM");
        column181.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
        column181.setCalcType(2);
        // This array fixes the column order in the set. Every declared column must appear here
        // once, or it will not exist in masterDataSet; column8 (PSC_NUM) and the remarks columns
        // are deliberately near the end.
        masterDataSet.setColumns(new Column[] { column, column1, column2, column3, column4, column5, column6, column7,
                column15, column16, column17, column18, column19, column20, column21, column27, column28, column29,
                column46, column47, column48, column49, column50, column51, column52, column53, column54, column30,
                column31, column32, column33, column34, column35, column108, column109, column110, column22, column23,
                column24, column43, column44, column45, column25, column26, column55, column56, column40, column57,
                column58, column36, column11, column12, column9, column10, column37, column41, column42, column38,
                column39, column13, column14, column64, column65, column66, column67, column59, column60, column61,
                column62, column63, column68, column69, column70, column71, column72, column73, column74, column75,
                column76, column77, column78, column79, column80, column85, column82, column81, column84, column83,
                column89, column90, column86, column87, column88, column91, column92, column93, column94, column95,
                column96, column97, column98, column99, column100, column101, column102, column103, column104,
                column105, column106, column107, column163, column164, column111, column112, column113, column114,
                column115, column116, column117, column118, column119, column120, column121, column122, column123,
                column124, column126, column125, column127, column128, column129, column130, column131, column132,
                column133, column134, column135, column136, column137, column138, column139, column140, column141,
                column142, column143, column144, column145, column146, column147, column148, column149, column150,
                column151, column152, column153, column154, column155, column156, column157, column158, column165,
                column166, column167, column168, column169, column170, column171, column172, column173, column174,
                column175, column176, column159, column160, column161, column162, column8, column178, column179,
                column177, column180, column181 });
        // The set is opened only after all columns are assigned. Adding columns after open would
        // need the set restructured.
        masterDataSet.open();
        // --- End of master data set ---

        // --- Begin of detail data set ---
        Column column182 = new Column();
        column182.setVisible(0);
        column182.setModel("PSC_DTL.PROD_ID");
        Column column183 = new Column();
        // Changing the product code triggers a lookup that resolves PROD_ID, class, colour and
        // spec for the line.
        column183.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
        column183.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
        column183.setCustomEditable(true);
        column183.setModel("PRODUCT.PROD_CODE");
        Column column184 = new Column();
        column184.setVisible(0);
        column184.setModel("PROD_CLS.PROD_CLS_ID");
        Column column185 = new Column();
        column185.setCustomEditable(true);
        column185.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
        column185.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
        column185.setVisible(0);
        column185.setModel("PROD_CLS.PROD_CLS_CODE");
        Column column186 = new Column();
        column186.setEditable(false);
        column186.setModel("PROD_CLS.PROD_NAME");
        Column column187 = new Column();
        column187.setVisible(0);
        column187.setModel("PROD_CLS.SPEC_GRP_ID");
        Column column188 = new Column();
        column188.setVisible(0);
        column188.setModel("PROD_CLS.QTY_DIGIT");
        Column column189 = new Column();
        column189.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
        column189.setVisible(0);
        column189.setModel("PRODUCT.COLOR_ID");
        Column column190 = new Column();
        column190.setCustomEditable(true);
        column190.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
        column190.setVisible(0);
        // The colour pick lists read from stUnitDataSet, keyed by COLOR_ID. That set must be
        // loaded with colours, whatever its name suggests.
        column190.setPickList(new PickListDescriptor(stUnitDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        column190.setModel("COLOR.COLOR_CODE");
        Column column191 = new Column();
        column191.setEditable(false);
        column191.setPickList(new PickListDescriptor(stUnitDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        column191.setModel("COLOR.COLOR_NAME");
        Column column192 = new Column();
        column192.setScale(0);
        column192.setVisible(0);
        column192.setModel("PRODUCT.SPEC_ID");
        Column column193 = new Column();
        // The spec pick lists read from warehouseDataSet, keyed by SPEC_ID.
        column193.setPickList(new PickListDescriptor(warehouseDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        column193.setVisible(0);
        column193.setModel("SPEC.SPEC_CODE");
        Column column194 = new Column();
        column194.setPickList(new PickListDescriptor(warehouseDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        column194.setWidth(6);
        column194.setVisible(0);
        column194.setModel("SPEC.SPEC_NUM");
        Column column195 = new Column();
        column195.setEditable(false);
        column195.setPickList(new PickListDescriptor(warehouseDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        column195.setModel("SPEC.SPEC_NAME");
        Column column196 = new Column();
        column196.setModel("PRODUCT.EDITION");
        column196.setCustomEditable(true);
        column196.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
        column196.setVisible(0);
        Column column197 = new Column();
        column197.setModel("SYS_CODE_DESC.EDITION_DESC");
        column197.setEditable(false);
        column197.setPickList(new PickListDescriptor(rsDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
        Column column198 = new Column();
        column198.setVisible(0);
        column198.setModel("PSC_DTL.LINE_NUM");
        Column column199 = new Column();
        column199.setModel("PSC_DTL.ROW_NUM");
        column199.setVisible(0);
        Column column200 = new Column();
        column200.setModel("PSC_DTL.REQD_DATE");
        Column column201 = new Column();
        column201.setModel("PSC_DTL.RTNA_RATE");
        Column column202 = new Column();
        // Each price field has its own change listener. Editing unit price, discount rate, final
        // price, tax rate, market price or quantity recomputes the dependent line values. VAL, TAX
        // and MKV are read-only because they are only ever derived.
        column202.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
        column202.setModel("PSC_DTL.UNIT_PRICE");
        Column column203 = new Column();
        column203.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
        column203.setModel("PSC_DTL.DISC_RATE");
        Column column204 = new Column();
        column204.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
        column204.setModel("PSC_DTL.FNL_PRICE");
        Column column205 = new Column();
        column205.addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());
        column205.setModel("PSC_DTL.TAX_RATE");
        Column column206 = new Column();
        column206.addColumnChangeListener(new DetailDataSetMkUnitPriceColumnChangeListener());
        column206.setModel("PSC_DTL.MK_UNIT_PRICE");
        Column column207 = new Column();
        column207.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
        column207.setModel("PSC_DTL.QTY");
        Column column208 = new Column();
        column208.setEditable(false);
        column208.setModel("PSC_DTL.VAL");
        Column column209 = new Column();
        column209.setEditable(false);
        column209.addColumnChangeListener(new DetailDataSetTaxColumnChangeListener());
        column209.setModel("PSC_DTL.TAX");
        Column column210 = new Column();
        column210.setEditable(false);
        column210.setModel("PSC_DTL.MKV");
        Column column211 = new Column();
        column211.setEditable(false);
        column211.setModel("PSC_DTL.DELIV_QTY");
        Column column212 = new Column();
        column212.setEditable(false);
        column212.setModel("PSC_DTL.DELIV_VAL");
        Column column213 = new Column();
        column213.setEditable(false);
        column213.setModel("PSC_DTL.DELIV_TAX");
        Column column214 = new Column();
        column214.setEditable(false);
        column214.setModel("PSC_DTL.DELIV_MKV");
        Column column215 = new Column();
        column215.setEditable(false);
        column215.setModel("PSC_DTL.RCV_QTY");
        Column column216 = new Column();
        column216.setEditable(false);
        column216.setModel("PSC_DTL.RCV_VAL");
        Column column217 = new Column();
        column217.setEditable(false);
        column217.setModel("PSC_DTL.RCV_TAX");
        Column column218 = new Column();
        column218.setEditable(false);
        column218.setModel("PSC_DTL.RCV_MKV");
        Column column219 = new Column();
        column219.setEditable(false);
        column219.setModel("PSC_DTL.RS_QTY");
        Column column220 = new Column();
        column220.setEditable(false);
        column220.setModel("PSC_DTL.RS_VAL");
        Column column221 = new Column();
        column221.setEditable(false);
        column221.setModel("PSC_DTL.RS_TAX");
        Column column222 = new Column();
        column222.setEditable(false);
        column222.setModel("PSC_DTL.RS_MKV");
        Column column223 = new Column();
        column223.setEditable(false);
        column223.setModel("PSC_DTL.RP_QTY");
        Column column224 = new Column();
        column224.setEditable(false);
        column224.setModel("PSC_DTL.RP_VAL");
        Column column225 = new Column();
        column225.setEditable(false);
        column225.setModel("PSC_DTL.RP_TAX");
        Column column226 = new Column();
        column226.setEditable(false);
        column226.setModel("PSC_DTL.RP_MKV");
        Column column227 = new Column();
        column227.setModel("PSC_DTL.REMARKS");
        Column column228 = new Column();
        column228.setVisible(0);
        // MAX_LINE_NUM is the maximum of LINE_NUM over all detail rows, for example 1, 2 and 7
        // give 7. A new line can be numbered max + 1, which stays unique even after gaps from
        // deletion. It is limited to 6 digits with scale 0.
        column228.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        column228.setCalcType(2);
        column228.setScale(0);
        column228.setPrecision(6);
        column228.setDataType(10);
        column228.setColumnName("MAX_LINE_NUM");
        Column column229 = new Column();
        column229.setVisible(0);
        // MAX_ROW_NUM does the same for ROW_NUM, tracked separately from the line number.
        column229.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
        column229.setCalcType(2);
        column229.setScale(0);
        column229.setPrecision(6);
        column229.setDataType(10);
        column229.setColumnName("MAX_ROW_NUM");
        Column column230 = new Column();
        // The VAL, QTY, TAX and MKV sums over the detail rows feed the labels in the detail
        // summary footer.
        column230.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
        column230.setCalcType(2);
        column230.setModel("PSC_DTL.VAL");
        column230.setColumnName("VAL_SUM");
        Column column231 = new Column();
        column231.setModel("PSC_DTL.QTY");
        column231.setColumnName("QTY_SUM");
        column231.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
        column231.setCalcType(2);
        Column column232 = new Column();
        column232.setModel("PSC_DTL.TAX");
        column232.setColumnName("TAX_SUM");
        column232.setAgg(new AggDescriptor(null, "TAX", new SumAggOperator()));
        column232.setCalcType(2);
        Column column233 = new Column();
        column233.setModel("PSC_DTL.MKV");
        column233.setColumnName("MKV_SUM");
        column233.setAgg(new AggDescriptor(null, "MKV", new SumAggOperator()));
        column233.setCalcType(2);
        // The order of this array sets the column order of the detail grid. The DELIV, RCV, RS and
        // RP groups list MKV before TAX, so those grid columns appear in that order.
        detailDataSet.setColumns(new Column[] { column182, column183, column184, column185, column186, column187,
                column188, column189, column190, column191, column192, column193, column194, column195, column196,
                column197, column198, column199, column200, column201, column202, column203, column204, column205,
                column206, column207, column208, column209, column210, column211, column212, column214, column213,
                column215, column216, column218, column217, column219, column220, column222, column221, column223,
                column224, column226, column225, column227, column228, column229, column230, column231, column232,
                column233 });
        detailDataSet.open();

        // The navigation listener is added after open, so it does not fire for the initial
        // positioning.
        detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
        // --- End of detail data set ---

        // --- Begin of bxi data set ---
        bxiDataSet = new StorageDataSet();
        Column column234 = new Column();
        column234.setVisible(0);
        column234.setModel("PSC_DTL.PROD_ID");
        Column column235 = new Column();
        column235.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
        column235.setCustomEditable(true);
        column235.setModel("PRODUCT.PROD_CODE");
        Column column236 = new Column();
        column236.setVisible(0);
        column236.setModel("PSC_BXI.PROD_CLS_ID");
        Column column237 = new Column();
        column237.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
        column237.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
        column237.setCustomEditable(true);
        column237.setModel("PROD_CLS.PROD_CLS_CODE");
        Column column238 = new Column();
        column238.setEditable(false);
        column238.setModel("PROD_CLS.PROD_NAME");
        Column column239 = new Column();
        column239.setVisible(0);
        column239.setModel("PROD_CLS.SPEC_GRP_ID");
        Column column240 = new Column();
        column240.setVisible(0);
        column240.setModel("PROD_CLS.QTY_DIGIT");
        Column column241 = new Column();
        column241.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
        column241.setModel("PSC_BXI.COLOR_ID");
        column241.setVisible(0);
        Column column242 = new Column();
        column242.setCustomEditable(true);
        column242.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
        column242.setVisible(0);
        column242.setPickList(new PickListDescriptor(stUnitDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        column242.setModel("COLOR.COLOR_CODE");
        Column column243 = new Column();
        column243.setPickList(new PickListDescriptor(stUnitDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        column243.setModel("COLOR.COLOR_NAME");
        column243.setEditable(false);
        Column column244 = new Column();
        column244.setModel("PROD_CLS.EDITION");
        column244.setCustomEditable(true);
        column244.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
        column244.setVisible(0);
        Column column245 = new Column();
        column245.setModel("SYS_CODE_DESC.EDITION_DESC");
        column245.setEditable(false);
        column245.setPickList(new PickListDescriptor(rsDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
        Column column246 = new Column();
        column246.setVisible(0);
        column246.setModel("PSC_BXI.EGN_STR");
        Column column247 = new Column();
        column247.setVisible(0);
        column247.setModel("PSC_BXI.LINE_NUM");
        Column column248 = new Column();
        column248.setModel("PSC_BXI.REQD_DATE");
        Column column249 = new Column();
        // Several box-item columns borrow PSC_DTL models, so they get the same captions and
        // formats as the matching detail columns.
        column249.setModel("PSC_DTL.RTNA_RATE");
        Column column250 = new Column();
        column250.addColumnChangeListener(new BxiDataSetMkUnitPriceColumnChangeListener());
        column250.setModel("PSC_DTL.MK_UNIT_PRICE");
        Column column251 = new Column();
        column251.setVisible(0);
        column251.setModel("PSC_BXI.SAT_ID");
        Column column252 = new Column();
        column252.setModel("SAT.SAT_NUM");
        Column column253 = new Column();
        column253.setModel("SAT.SAT_NAME");
        column253.setPickList(new PickListDescriptor(rpDataSet, new String[] { "SAT_ID" },
                new String[] { "SAT_NAME" }, new String[] { "SAT_ID" }, "SAT_NAME", true));
        // The SAT name pick list reads from rpDataSet, keyed by SAT_ID.
        column253.setEditable(false);
        column253.setVisible(0);
        Column column254 = new Column();
        column254.setModel("SPEC.SPEC_ID");
        // The spec columns are renamed with a BLK_ prefix so they do not collide with the
        // PRODUCT.SPEC_ID and SPEC_NUM columns further on in the same set.
        column254.setColumnName("BLK_SPEC_ID");
        column254.setVisible(0);
        Column column255 = new Column();
        column255.setModel("SPEC.SPEC_NUM");
        column255.setColumnName("BLK_SPEC_NUM");
        column255.setCustomEditable(true);
        column255.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
        column255.setVisible(0);
        Column column256 = new Column();
        column256.setModel("SPEC.SPEC_NAME");
        column256.setColumnName("BLK_SPEC_NAME");
        column256.setEditable(false);
        column256.setPickList(new PickListDescriptor(warehouseDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_NAME" }, new String[] { "BLK_SPEC_ID" }, "SPEC_NAME", true));
        column256.setVisible(0);
        Column column257 = new Column();
        column257.setEditable(false);
        column257.setModel("BXI_UNIT.BXI_UNIT_CODE");
        Column column258 = new Column();
        column258.setEditable(false);
        column258.setModel("BXI_UNIT.BXI_UNIT_NAME");
        Column column259 = new Column();
        column259.setVisible(0);
        column259.setModel("PSC_BXI.UNIT_QTY");
        Column column260 = new Column();
        column260.setModel("PSC_BXI.BOX");
        Column column261 = new Column();
        column261.setModel("PSC_DTL.QTY");
        column261.setColumnName("BOX_QTY");
        column261.setEditable(false);
        // Calc type 1 marks the column as calculated per row, which is why BOX_QTY, BOX_VAL and
        // the other *_BOX_* columns are read-only.
        column261.setCalcType(1);
        Column column262 = new Column();
        column262.setModel("PSC_DTL.VAL");
        column262.setColumnName("BOX_VAL");
        column262.setEditable(false);
        column262.setCalcType(1);
        Column column263 = new Column();
        column263.setVisible(0);
        column263.setModel("PRODUCT.SPEC_ID");
        Column column264 = new Column();
        column264.setPickList(new PickListDescriptor(warehouseDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        column264.setVisible(0);
        column264.setModel("SPEC.SPEC_NUM");
        Column column265 = new Column();
        column265.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
        // The quantity here is modelled on EGN_TBL_DTL.QTY rather than PSC_DTL.QTY. Its listener
        // recomputes the row.
        column265.setModel("EGN_TBL_DTL.QTY");
        Column column266 = new Column();
        column266.setEditable(false);
        column266.setModel("PSC_DTL.VAL");
        Column column267 = new Column();
        column267.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
        column267.setModel("PSC_DTL.UNIT_PRICE");
        Column column268 = new Column();
        column268.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
        column268.setModel("PSC_DTL.DISC_RATE");
        Column column269 = new Column();
        column269.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());
        column269.setModel("PSC_DTL.FNL_PRICE");
        Column column270 = new Column();
        column270.setEditable(false);
        column270.setModel("PSC_DTL.TAX");
        column270.setVisible(0);
        Column column271 = new Column();
        column271.setEditable(false);
        column271.setVisible(0);
        column271.setModel("PSC_DTL.MKV");
        Column column272 = new Column();
        column272.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
        column272.setModel("PSC_DTL.TAX_RATE");
        Column column273 = new Column();
        column273.setEditable(false);
        column273.setModel("PSC_BXI.DELIV_BOX");
        Column column274 = new Column();
        column274.setModel("PSC_DTL.DELIV_QTY");
        column274.setColumnName("DELIV_BOX_QTY");
        column274.setEditable(false);
        column274.setCalcType(1);
        Column column275 = new Column();
        column275.setModel("PSC_DTL.DELIV_VAL");
        column275.setColumnName("DELIV_BOX_VAL");
        column275.setEditable(false);
        column275.setCalcType(1);
        Column column276 = new Column();
        column276.setEditable(false);
        column276.setModel("PSC_BXI.RCV_BOX");
        Column column277 = new Column();
        column277.setModel("PSC_DTL.RCV_QTY");
        column277.setColumnName("RCV_BOX_QTY");
        column277.setEditable(false);
        column277.setCalcType(1);
        Column column278 = new Column();
        column278.setModel("PSC_DTL.RCV_VAL");
        column278.setColumnName("RCV_BOX_VAL");
        column278.setEditable(false);
        column278.setCalcType(1);
        Column column279 = new Column();
        column279.setEditable(false);
        column279.setModel("PSC_BXI.RS_BOX");
        Column column280 = new Column();
        column280.setModel("PSC_DTL.RS_QTY");
        column280.setColumnName("RS_BOX_QTY");
        column280.setEditable(false);
        column280.setCalcType(1);
        Column column281 = new Column();
        column281.setModel("PSC_DTL.RS_VAL");
        column281.setColumnName("RS_BOX_VAL");
        column281.setEditable(false);
        column281.setCalcType(1);
        Column column282 = new Column();
        column282.setEditable(false);
        column282.setModel("PSC_BXI.RP_BOX");
        Column column283 = new Column();
        column283.setModel("PSC_DTL.RP_QTY");
        column283.setColumnName("RP_BOX_QTY");
        column283.setEditable(false);
        column283.setCalcType(1);
        Column column284 = new Column();
        column284.setModel("PSC_DTL.RP_VAL");
        column284.setColumnName("RP_BOX_VAL");
        column284.setEditable(false);
        column284.setCalcType(1);
        Column column285 = new Column();
        column285.setModel("PSC_BXI.REMARKS");
        Column column286 = new Column();
        column286.setVisible(0);
        // MAX_LINE_NUM gives the next box-item line number as max + 1. It is defined the same way
        // as in the detail set.
        column286.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        column286.setCalcType(2);
        column286.setScale(0);
        column286.setPrecision(6);
        column286.setDataType(10);
        column286.setColumnName("MAX_LINE_NUM");
        Column column287 = new Column();
        column287.setVisible(0);
        column287.setModel("PSC_BXI.BOX");
        column287.setColumnName("BOX_SUM");
        // BOX_SUM, BOX_QTY_SUM and BOX_VAL_SUM total the box-item set. BOX_QTY_SUM and BOX_VAL_SUM
        // add up the calculated BOX_QTY and BOX_VAL columns, so they depend on those being
        // computed first.
        column287.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
        column287.setCalcType(2);
        Column column288 = new Column();
        column288.setVisible(0);
        column288.setModel("PSC_DTL.QTY");
        column288.setColumnName("BOX_QTY_SUM");
        column288.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
        column288.setCalcType(2);
        Column column289 = new Column();
        column289.setVisible(0);
        column289.setModel("PSC_DTL.VAL");
        column289.setColumnName("BOX_VAL_SUM");
        column289.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
        column289.setCalcType(2);
        // Like the other arrays, this one fixes the column order in the box-item grid.
        bxiDataSet.setColumns(new Column[] { column234, column235, column236, column237, column238, column239,
                column240, column241, column242, column243, column244, column245, column246, column247, column248,
                column249, column254, column255, column256, column257, column258, column259, column267, column268,
                column269, column272, column250, column251, column252, column253, column263, column264, column265,
                column266, column270, column271, column260, column261, column262, column273, column274, column275,
                column276, column277, column278, column279, column280, column281, column282, column283, column284,
                column285, column286, column287, column288, column289 });
        bxiDataSet.open();
        // --- End of bxi data set ---

        // --- Begin of slcAf data set ---
        slcAfDataSet = new StorageDataSet();
        Column column290 = new Column();
        column290.setVisible(0);
        column290.setModel("SLC_AF.PROD_CLS_ID");
        Column column291 = new Column();
        column291.addColumnCustomEditListener(new SlcAfDataSetProdClsCodeColumnCustomEditListener());
        column291.addColumnChangeListener(new SlcAfDataSetProdClsCodeColumnChangeListener());
        column291.setCustomEditable(true);
        column291.setModel("PROD_CLS.PROD_CLS_CODE");
        Column column292 = new Column();
        column292.setEditable(false);
        column292.setModel("PROD_CLS.PROD_NAME");
        Column column293 = new Column();
        column293.setModel("SLC_AF.APP_FEE");
        // The appendix-fee set holds only the product class and its fee, one row per class
        // entered.
        slcAfDataSet.setColumns(new Column[] { column290, column291, column292, column293 });
        slcAfDataSet.open();
        // --- End of slcAf data set ---

        // --- Begin of panels ---
        setTitle(DataModel.getDefault().getCaption("SLC")); // Set form's title

        {
            GridBagLayout gridBagLayout;

            // Preferred sizes are given in row heights so they scale with the font. For example, a
            // 20-pixel row makes the list pane 240 by 200.
            listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,
                    listTable.getRowHeight() * 10));
            detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32,
                    detailTable.getRowHeight() * 13));

            gridBagLayout = new GridBagLayout();
            // The 5-pixel entries are gutter rows and columns; the 0-sized entries take the size
            // of their components. Content is placed at odd indexes (1, 4, 7 and so on) with the
            // gutters in between.
            gridBagLayout.rowHeights = new int[] { 5, 0, 5 };
            gridBagLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
            detailSummaryExtendedPanel.setLayout(gridBagLayout);

            formFooterPanel.setLayout(new BorderLayout());

            // A resize weight of 0 gives all extra height to the lower pane when the split is
            // resized.
            formPane.setResizeWeight(0D);

            { // masterPanel
                gridBagLayout = new GridBagLayout();
                gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
                gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
                masterPanel.setLayout(gridBagLayout);

                { // slcNumLabel
                    slcNumLabel = new JLabel();
                    slcNumLabel.setText(DataModel.getDefault().getLabel("SLC.SLC_NUM"));
                    masterPanel.add(slcNumLabel, new GridBagConstraints(1, 0, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // docNumberField
                    docNumberField = new JdbTextField();
                    docNumberField.setDataSet(masterDataSet);
                    docNumberField.setEditable(false);
                    docNumberField.setColumnName("SLC_NUM");
                    docNumberField.setColumns(8);
                    masterPanel.add(docNumberField, new GridBagConstraints(2, 0, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // docDateLabel
                    docDateLabel = new JLabel();
                    docDateLabel.setText(DataModel.getDefault().getLabel("PSC.DOC_DATE"));
                    masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // docDateField
                    docDateField = new JdbTextField();
                    docDateField.setDataSet(masterDataSet);
                    docDateField.setColumnName("DOC_DATE");
                    docDateField.setEditable(false);
                    docDateField.setColumns(8);
                    masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // slcTypeLabel
                    slcTypeLabel = new JLabel();
                    // Labels coloured with activeCaption mark the fields that appear to be
                    // required.
                    slcTypeLabel.setForeground(SystemColor.activeCaption);
                    slcTypeLabel.setText(DataModel.getDefault().getLabel("SLC.SLC_TYPE"));
                    masterPanel.add(slcTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // slcTypeCombo
                    slcTypeCombo = new JdbComboBox();
                    slcTypeCombo.setDataSet(masterDataSet);
                    slcTypeCombo.setColumnName("SLC_TYPE_DESC");
                    // The eight-character prototype fixes the combo's width, so it does not resize
                    // with the current description.
                    slcTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
                    masterPanel.add(slcTypeCombo, new GridBagConstraints(8, 0, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // vendeeNumLabel
                    vendeeNumLabel = new JLabel();
                    vendeeNumLabel.setForeground(SystemColor.activeCaption);
                    vendeeNumLabel.setText(DataModel.getDefault().getLabel("VENDEE.VENDEE_NUM"));
                    masterPanel.add(vendeeNumLabel, new GridBagConstraints(1, 2, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // vendeeNumPanel
                    vendeeNumPanel = new JPanel();
                    vendeeNumPanel.setLayout(new BorderLayout());
                    masterPanel.add(vendeeNumPanel, new GridBagConstraints(2, 2, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    { // vendeeNumField
                        vendeeNumField = new JdbTextField();
                        vendeeNumField.setDataSet(masterDataSet);
                        vendeeNumField.setColumnName("VENDEE_NUM");
                        vendeeNumPanel.add(vendeeNumField, BorderLayout.CENTER);
                    }
                    { // genButton
                        genButton = new JdbButton();
                        genButton.setDataSet(masterDataSet);
                        genButton.setColumnName("VENDEE_NUM");
                        genButton.setMargin(new Insets(0, 0, 0, 0));
                        genButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/find.png")));
                        vendeeNumPanel.add(genButton, BorderLayout.EAST);
                    }
                }
                { // vendeeNameLabel
                    vendeeNameLabel = new JLabel();
                    vendeeNameLabel.setText(DataModel.getDefault().getLabel("VENDEE.VENDEE_NAME"));
                    masterPanel.add(vendeeNameLabel, new GridBagConstraints(4, 2, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // pucAttr1Field
                    pucAttr1Field = new JdbTextField();
                    pucAttr1Field.setEditable(false);
                    pucAttr1Field.setDataSet(masterDataSet);
                    // The field is named pucAttr1Field but shows VENDEE_NAME. Bindings in this
                    // method go by setColumnName, not by field name.
                    pucAttr1Field.setColumnName("VENDEE_NAME");
                    masterPanel.add(pucAttr1Field, new GridBagConstraints(5, 2, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // pucAttr1Label
                    pucAttr1Label = new JLabel();
                    // The PUC and SLC attribute labels and combos start hidden and have no data
                    // binding here.
                    pucAttr1Label.setVisible(false);
                    pucAttr1Label.setText(DataModel.getDefault().getLabel("PSC.PUC_ATTR_1"));
                    masterPanel.add(pucAttr1Label, new GridBagConstraints(7, 2, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // pucAttr1Combo
                    pucAttr1Combo = new JdbComboBox();
                    pucAttr1Combo.setVisible(false);
                    masterPanel.add(pucAttr1Combo, new GridBagConstraints(8, 2, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // urgentLabel
                    urgentLabel = new JLabel();
                    // The label is named urgentLabel but carries the VDR_WAREH_NUM caption.
                    urgentLabel.setText(DataModel.getDefault().getLabel("VDR_WAREH.VDR_WAREH_NUM"));
                    masterPanel.add(urgentLabel, new GridBagConstraints(1, 4, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // vdrWarehNumPanel
                    vdrWarehNumPanel = new JPanel();
                    vdrWarehNumPanel.setLayout(new BorderLayout());
                    masterPanel.add(vdrWarehNumPanel, new GridBagConstraints(2, 4, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    { // vdrWarehNumField
                        vdrWarehNumField = new JdbTextField();
                        vdrWarehNumField.setDataSet(masterDataSet);
                        vdrWarehNumField.setColumnName("VDR_WAREH_NUM");
                        vdrWarehNumPanel.add(vdrWarehNumField);
                    }
                    { // vdrWarehFindButton
                        vdrWarehFindButton = new JdbButton();
                        vdrWarehFindButton.setDataSet(masterDataSet);
                        vdrWarehFindButton.setColumnName("VDR_WAREH_NUM");
                        vdrWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
                        vdrWarehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/find.png")));
                        vdrWarehNumPanel.add(vdrWarehFindButton, BorderLayout.EAST);
                    }
                }
                { // vdrWarehNameLabel
                    vdrWarehNameLabel = new JLabel();
                    vdrWarehNameLabel.setText(DataModel.getDefault().getLabel("VDR_WAREH.VDR_WAREH_NAME"));
                    masterPanel.add(vdrWarehNameLabel, new GridBagConstraints(4, 4, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // slcAttr1Field
                    slcAttr1Field = new JdbTextField();
                    slcAttr1Field.setDataSet(masterDataSet);
                    slcAttr1Field.setColumnName("VDR_WAREH_NAME");
                    slcAttr1Field.setEditable(false);
                    masterPanel.add(slcAttr1Field, new GridBagConstraints(5, 4, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // slcAttr1Label
                    slcAttr1Label = new JLabel();
                    slcAttr1Label.setVisible(false);
                    slcAttr1Label.setText(DataModel.getDefault().getLabel("PSC.SLC_ATTR_1"));
                    masterPanel.add(slcAttr1Label, new GridBagConstraints(7, 4, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // slcAttr1Combo
                    slcAttr1Combo = new JdbComboBox();
                    slcAttr1Combo.setVisible(false);
                    masterPanel.add(slcAttr1Combo, new GridBagConstraints(8, 4, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
            }

            { // ttlQtyLabel2
                ttlQtyLabel2 = new JLabel();
                ttlQtyLabel2.setText(DataModel.getDefault().getLabel("PSC.TTL_QTY"));
                detailSummaryExtendedPanel.add(ttlQtyLabel2, new GridBagConstraints(1, 1, 1, 1, 0D, 0D,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }
            { // qtySumLabel
                qtySumLabel = new JdbLabel();
                qtySumLabel.setDataSet(detailDataSet);
                qtySumLabel.setColumnName("QTY_SUM");
                detailSummaryExtendedPanel.add(qtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0D, 0D,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }
            { // ttlValSumLabel
                ttlValSumLabel = new JLabel();
                ttlValSumLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_VAL"));
                detailSummaryExtendedPanel.add(ttlValSumLabel, new GridBagConstraints(4, 1, 1, 1, 0D, 0D,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }
            { // contractNumLabel
                contractNumLabel = new JdbLabel();
                contractNumLabel.setDataSet(detailDataSet);
                // The JdbLabel named contractNumLabel shows the detail VAL_SUM aggregate.
                contractNumLabel.setColumnName("VAL_SUM");
                detailSummaryExtendedPanel.add(contractNumLabel, new GridBagConstraints(5, 1, 1, 1, 0D, 0D,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }

            { // ttlTaxSummaryLabel
                ttlTaxSummaryLabel = new JLabel();
                ttlTaxSummaryLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_TAX"));
                detailSummaryExtendedPanel.add(ttlTaxSummaryLabel, new GridBagConstraints(7, 1, 1, 1, 0D, 0D,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }
            { // discRateLabel
                discRateLabel = new JdbLabel();
                discRateLabel.setDataSet(detailDataSet);
                // The JdbLabel named discRateLabel shows the detail TAX_SUM aggregate.
                discRateLabel.setColumnName("TAX_SUM");
                detailSummaryExtendedPanel.add(discRateLabel, new GridBagConstraints(8, 1, 1, 1, 0D, 0D,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }

            { // totalPriceLabel
                totalPriceLabel = new JLabel();
                totalPriceLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_MKV"));
                detailSummaryExtendedPanel.add(totalPriceLabel, new GridBagConstraints(10, 1, 1, 1, 0D, 0D,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }
            { // mkvSumLabel
                mkvSumLabel = new JdbLabel();
                mkvSumLabel.setDataSet(detailDataSet);
                mkvSumLabel.setColumnName("MKV_SUM");
                detailSummaryExtendedPanel.add(mkvSumLabel, new GridBagConstraints(11, 1, 1, 1, 0D, 0D,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }

            { // detailSummarySpacerPanel
                detailSummarySpacerPanel = new JPanel();
                // The spacer at column 13 with weight 1 pushes the summary labels to the left.
                detailSummaryExtendedPanel.add(detailSummarySpacerPanel, new GridBagConstraints(13, 1, 1, 1, 1D, 0D,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            }

            {
                detailToolBar.addSeparator();
            }

            { // detailImportButton
                detailImportButton = new JButton();
                detailImportButton.setAction(detailImportFromDcAction);
                // Clearing the text after setAction leaves an icon-only toolbar button, because
                // setAction copies the action's name into the text.
                detailImportButton.setText("");
                detailToolBar.add(detailImportButton);
            }

            {
                detailToolBar.addSeparator();
            }

            { // firstActionButton
                firstActionButton = new JButton();
                firstActionButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/adjust.png")));
                firstActionButton.setToolTipText(DataModel.getDefault().getCaption("PREVIEW"));
                firstActionButton.addActionListener(new DetailAdjustPreviewActionListener());
                detailToolBar.add(firstActionButton);
            }

            {
                detailToolBar.addSeparator();
            }

            { // pssInfoCheckBox
                pssInfoCheckBox = new JCheckBox();
                pssInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
                pssInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
                detailToolBar.add(pssInfoCheckBox);
            }
            { // productInputCheckBox
                productInputCheckBox = new JCheckBox();
                productInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
                productInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
                detailToolBar.add(productInputCheckBox);
            }
            { // autoRefreshCheckBox
                autoRefreshCheckBox = new JCheckBox();
                autoRefreshCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
                autoRefreshCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
                detailToolBar.add(autoRefreshCheckBox);
            }

            { // bxiPanel
                bxiPanel = new JPanel();
                bxiPanel.setLayout(new BorderLayout());
                // Tabs appear in the order they are added: box items, appendix fee, basic info,
                // return, control info, other info, remarks.
                detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiPanel, null);

                { // bxiToolBar
                    bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                            DataModel.getDefault().getCaption("BXI")));
                    bxiPanel.add(bxiToolBar, BorderLayout.NORTH);
                    { // bxiToolButton1
                        bxiToolButton1 = new JButton();
                        bxiToolButton1.setAction(bxiNewAction);
                        bxiToolButton1.setText("");
                        bxiToolBar.add(bxiToolButton1);
                    }
                    { // bxiToolButton2
                        bxiToolButton2 = new JButton();
                        bxiToolButton2.setAction(bxiBatchAction);
                        bxiToolButton2.setText("");
                        bxiToolBar.add(bxiToolButton2);
                    }
                    { // bxiToolButton3
                        bxiToolButton3 = new JButton();
                        bxiToolButton3.setAction(bxiDeleteAction);
                        bxiToolButton3.setText("");
                        bxiToolBar.add(bxiToolButton3);
                    }
                    { // bxiToolButton4
                        bxiToolButton4 = new JButton();
                        bxiToolButton4.setAction(bxiClearAction);
                        bxiToolButton4.setText("");
                        bxiToolBar.add(bxiToolButton4);
                    }
                    {
                        bxiToolBar.addSeparator();
                    }

                    { // printAllButton
                        printAllButton = new JButton();
                        printAllButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/adjust.png")));
                        printAllButton.setToolTipText(DataModel.getDefault().getCaption("PREVIEW"));
                        printAllButton.addActionListener(new BxiAdjustPreviewActionListener());
                        bxiToolBar.add(printAllButton);
                    }

                    {
                        bxiToolBar.addSeparator();
                    }

                    { // bxiInputCheckBox
                        bxiInputCheckBox = new JCheckBox();
                        bxiInputCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
                        bxiInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
                        bxiToolBar.add(bxiInputCheckBox);
                    }
                }
                { // bxiTableScrollPane
                    bxiTableScrollPane = new TableScrollPane();
                    bxiPanel.add(bxiTableScrollPane);
                    { // bxiTable
                        // productDataSet and bxiTdDataSet are created here, inside the box-item
                        // block, because the table and labels below bind to bxiTdDataSet.
                        productDataSet = new TdDataSet();
                        productDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
                        productDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());

                        bxiTable = new JdbTable();
                        bxiTable.setName("bxiTable");

                        bxiTdDataSet = new TdDataSet();
                        bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
                        bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
                        bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
                        bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
                        // bxiTdDataSet wraps bxiDataSet. It is given its listeners before the wrap
                        // and only then handed to the table.
                        bxiTdDataSet.setDataSet(bxiDataSet);

                        bxiTableScrollPane.setViewportView(bxiTable);
                        bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32,
                                bxiTable.getRowHeight() * 13));
                        bxiTable.setDataSet(bxiTdDataSet);
                    }
                }
                { // bxiFooterPanel
                    bxiFooterPanel = new JPanel();
                    bxiFooterPanel.setLayout(new BorderLayout());
                    bxiPanel.add(bxiFooterPanel, BorderLayout.SOUTH);
                    { // bxiSummaryLeftPanel
                        bxiSummaryLeftPanel = new JPanel();
                        gridBagLayout = new GridBagLayout();
                        gridBagLayout.rowHeights = new int[] { 5, 0, 5 };
                        gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
                        bxiSummaryLeftPanel.setLayout(gridBagLayout);
                        bxiFooterPanel.add(bxiSummaryLeftPanel, BorderLayout.WEST);
                        { // bxiTtlBoxLabel
                            bxiTtlBoxLabel = new JLabel();
                            bxiSummaryLeftPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0D, 0D,
                                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                            bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_BOX"));
                        }
                        { // boxSumLabel
                            boxSumLabel = new JdbLabel();
                            // boxSumLabel and the two labels after it are given a data set but no
                            // column name, so they show only what the code sets on them.
                            boxSumLabel.setDataSet(bxiTdDataSet);
                            bxiSummaryLeftPanel.add(boxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0D, 0D,
                                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                            // The summary labels start at "0" so they show a value before any data
                            // arrives.
                            boxSumLabel.setText("0");
                        }
                        { // bxiTtlQtyLabel
                            bxiTtlQtyLabel = new JLabel();
                            bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_QTY"));
                            bxiSummaryLeftPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0D, 0D,
                                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                        }
                        { // boxQtySumLabel
                            boxQtySumLabel = new JdbLabel();
                            boxQtySumLabel.setDataSet(bxiTdDataSet);
                            bxiSummaryLeftPanel.add(boxQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0D, 0D,
                                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                            boxQtySumLabel.setText("0");
                        }
                        { // bxiTtlValLabel
                            bxiTtlValLabel = new JLabel();
                            bxiTtlValLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_VAL"));
                            bxiSummaryLeftPanel.add(bxiTtlValLabel, new GridBagConstraints(7, 1, 1, 1, 0D, 0D,
                                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                        }
                        { // boxValSumLabel
                            boxValSumLabel = new JdbLabel();
                            boxValSumLabel.setDataSet(bxiTdDataSet);
                            bxiSummaryLeftPanel.add(boxValSumLabel, new GridBagConstraints(8, 1, 1, 1, 0D, 0D,
                                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                            boxValSumLabel.setText("0");
                        }
                    }
                    { // bxiSummaryRightPanel
                        bxiSummaryRightPanel = new JPanel();
                        gridBagLayout = new GridBagLayout();
                        gridBagLayout.rowHeights = new int[] { 5, 0, 5 };
                        gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };
                        bxiSummaryRightPanel.setLayout(gridBagLayout);
                        bxiFooterPanel.add(bxiSummaryRightPanel, BorderLayout.EAST);
                        { // bxiLineCountLabel
                            bxiLineCountLabel = new JLabel();
                            bxiLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
                            bxiSummaryRightPanel.add(bxiLineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0D, 0D,
                                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                        }
                        { // bxiLineCountValueLabel
                            bxiLineCountValueLabel = new JLabel();
                            // The line count starts at "0" and has no binding, so other code must
                            // update it.
                            bxiLineCountValueLabel.setText("0");
                            bxiSummaryRightPanel.add(bxiLineCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0D,
                                    0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
                                    0));
                        }
                    }
                }
            }

            { // afPanel
                afPanel = new JPanel();
                afPanel.setLayout(new BorderLayout());
                detailPane.addTab(DataModel.getDefault().getCaption("APPENDIX_FEE"), null, afPanel, null);

                { // appendixToolBar
                    appendixToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
                            .getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("SLC_AF")));
                    afPanel.add(appendixToolBar, BorderLayout.NORTH);
                    { // appendixToolButton1
                        appendixToolButton1 = new JButton();
                        appendixToolButton1.setAction(slcAfNewAction);
                        appendixToolButton1.setText("");
                        appendixToolBar.add(appendixToolButton1);
                    }
                    { // appendixToolButton2
                        appendixToolButton2 = new JButton();
                        appendixToolButton2.setAction(slcAfDeleteAction);
                        appendixToolButton2.setText("");
                        appendixToolBar.add(appendixToolButton2);
                    }
                    { // appendixToolButton3
                        appendixToolButton3 = new JButton();
                        appendixToolButton3.setAction(slcAfClearAction);
                        appendixToolButton3.setText("");
                        appendixToolBar.add(appendixToolButton3);
                    }
                }
                { // appendixTableScrollPane
                    appendixTableScrollPane = new TableScrollPane();
                    afPanel.add(appendixTableScrollPane);
                    { // clsTable
                        clsTable = new JdbTable();
                        // The component name "slcAfTable" is used to tell this table apart, for
                        // example when saving or restoring its layout; it does not match the field
                        // name.
                        clsTable.setName("slcAfTable");
                        clsTable.setDataSet(slcAfDataSet);
                        appendixTableScrollPane.setViewportView(clsTable);
                        appendixTableScrollPane.setPreferredSize(new Dimension(clsTable.getRowHeight() * 32, clsTable
                                .getRowHeight() * 13));
                    }
                }
                { // appendixFooterPanel
                    appendixFooterPanel = new JPanel();
                    appendixFooterPanel.setLayout(new BorderLayout());
                    afPanel.add(appendixFooterPanel, BorderLayout.SOUTH);
                    appendixFooterWestPanel = new JPanel();
                    appendixFooterPanel.add(appendixFooterWestPanel, BorderLayout.WEST);
                    { // appendixSummaryPanel
                        appendixSummaryPanel = new JPanel();
                        gridBagLayout = new GridBagLayout();
                        gridBagLayout.rowHeights = new int[] { 5, 0, 5 };
                        gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };
                        appendixSummaryPanel.setLayout(gridBagLayout);
                        appendixFooterPanel.add(appendixSummaryPanel, BorderLayout.EAST);
                        { // appendixLineCountLabel
                            appendixLineCountLabel = new JLabel();
                            appendixLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
                            appendixSummaryPanel.add(appendixLineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0D, 0D,
                                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                        }
                        { // appendixLineCountValueLabel
                            appendixLineCountValueLabel = new JLabel();
                            appendixLineCountValueLabel.setText("0");
                            appendixSummaryPanel.add(appendixLineCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0D,
                                    0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
                                    0));
                        }
                    }
                }
            }

            { // attrPanel
                attrPanel = new JPanel();
                gridBagLayout = new GridBagLayout();
                // Twenty-four 5-pixel rows give a gutter between each pair of content rows (1, 3,
                // 5 ... 23). Content is placed only on odd rows.
                gridBagLayout.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                        5, 5, 5 };
                gridBagLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                attrPanel.setLayout(gridBagLayout);
                detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, attrPanel, null);

                { // hotLabel
                    hotLabel = new JLabel();
                    // The label is named hotLabel but carries the VDE_WAREH_NUM caption.
                    hotLabel.setText(DataModel.getDefault().getLabel("VDE_WAREH.VDE_WAREH_NUM"));
                    attrPanel.add(hotLabel, new GridBagConstraints(1, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // vdeWarehNumPanel
                    vdeWarehNumPanel = new JPanel();
                    vdeWarehNumPanel.setLayout(new BorderLayout());
                    attrPanel.add(vdeWarehNumPanel, new GridBagConstraints(2, 1, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    { // vdeWarehNumField
                        vdeWarehNumField = new JdbTextField();
                        vdeWarehNumField.setColumns(8);
                        vdeWarehNumField.setDataSet(masterDataSet);
                        vdeWarehNumField.setColumnName("VDE_WAREH_NUM");
                        vdeWarehNumPanel.add(vdeWarehNumField);
                    }
                    { // vdeWarehFindButton
                        vdeWarehFindButton = new JdbButton();
                        vdeWarehFindButton.setDataSet(masterDataSet);
                        vdeWarehFindButton.setColumnName("VDE_WAREH_NUM");
                        vdeWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
                        vdeWarehFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/find.png")));
                        vdeWarehNumPanel.add(vdeWarehFindButton, BorderLayout.EAST);
                    }
                }
                { // vdeWarehNameLabel
                    vdeWarehNameLabel = new JLabel();
                    vdeWarehNameLabel.setText(DataModel.getDefault().getLabel("VDE_WAREH.VDE_WAREH_NAME"));
                    attrPanel.add(vdeWarehNameLabel, new GridBagConstraints(4, 1, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // vdeWarehNameField
                    vdeWarehNameField = new JdbTextField();
                    vdeWarehNameField.setDataSet(masterDataSet);
                    vdeWarehNameField.setColumnName("VDE_WAREH_NAME");
                    vdeWarehNameField.setEditable(false);
                    attrPanel.add(vdeWarehNameField, new GridBagConstraints(5, 1, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // pucAttr2Label
                    pucAttr2Label = new JLabel();
                    pucAttr2Label.setVisible(false);
                    pucAttr2Label.setText(DataModel.getDefault().getLabel("PSC.PUC_ATTR_2"));
                    attrPanel.add(pucAttr2Label, new GridBagConstraints(7, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // pucAttr2Combo
                    pucAttr2Combo = new JdbComboBox();
                    pucAttr2Combo.setVisible(false);
                    attrPanel.add(pucAttr2Combo, new GridBagConstraints(8, 1, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // stUnitIdLabel
                    stUnitIdLabel = new JLabel();
                    stUnitIdLabel.setText(DataModel.getDefault().getLabel("ST_UNIT.ST_UNIT_NUM"));
                    attrPanel.add(stUnitIdLabel, new GridBagConstraints(1, 3, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // stUnitPanel
                    stUnitPanel = new JPanel();
                    stUnitPanel.setLayout(new BorderLayout());
                    attrPanel.add(stUnitPanel, new GridBagConstraints(2, 3, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    { // stUnitNumField
                        stUnitNumField = new JdbTextField();
                        stUnitNumField.setColumns(8);
                        stUnitNumField.setDataSet(masterDataSet);
                        stUnitNumField.setColumnName("ST_UNIT_NUM");
                        stUnitPanel.add(stUnitNumField);
                    }
                    { // stUnitBtn1
                        stUnitBtn1 = new JdbButton();
                        stUnitBtn1.setDataSet(masterDataSet);
                        stUnitBtn1.setColumnName("ST_UNIT_NUM");
                        stUnitBtn1.setMargin(new Insets(0, 0, 0, 0));
                        stUnitBtn1.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/find.png")));
                        stUnitPanel.add(stUnitBtn1, BorderLayout.EAST);
                    }
                }
                { // stUnitNameLabel
                    stUnitNameLabel = new JLabel();
                    stUnitNameLabel.setText(DataModel.getDefault().getLabel("ST_UNIT.ST_UNIT_NAME"));
                    attrPanel.add(stUnitNameLabel, new GridBagConstraints(4, 3, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // stUnitNameField
                    stUnitNameField = new JdbTextField();
                    stUnitNameField.setDataSet(masterDataSet);
                    stUnitNameField.setColumnName("ST_UNIT_NAME");
                    stUnitNameField.setEditable(false);
                    // The name fields span 4 columns so they fill the rest of the row.
                    attrPanel.add(stUnitNameField, new GridBagConstraints(5, 3, 4, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // hintLabel
                    hintLabel = new JLabel();
                    hintLabel.setText(DataModel.getDefault().getLabel("ST_WAREH.ST_WAREH_NUM"));
                    attrPanel.add(hintLabel, new GridBagConstraints(1, 5, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // stWarehNumPanel
                    stWarehNumPanel = new JPanel();
                    stWarehNumPanel.setLayout(new BorderLayout());
                    attrPanel.add(stWarehNumPanel, new GridBagConstraints(2, 5, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    { // stUnitField2
                        stUnitField2 = new JdbTextField();
                        stUnitField2.setDataSet(masterDataSet);
                        stUnitField2.setColumnName("ST_WAREH_NUM");
                        stWarehNumPanel.add(stUnitField2);
                    }
                    { // stUnitBtn2
                        stUnitBtn2 = new JdbButton();
                        stUnitBtn2.setDataSet(masterDataSet);
                        stUnitBtn2.setColumnName("ST_WAREH_NUM");
                        stUnitBtn2.setMargin(new Insets(0, 0, 0, 0));
                        stUnitBtn2.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/find.png")));
                        stWarehNumPanel.add(stUnitBtn2, BorderLayout.EAST);
                    }
                }
                { // stWarehNameLabel
                    stWarehNameLabel = new JLabel();
                    stWarehNameLabel.setText(DataModel.getDefault().getLabel("ST_WAREH.ST_WAREH_NAME"));
                    attrPanel.add(stWarehNameLabel, new GridBagConstraints(4, 5, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // stWarehNameField
                    stWarehNameField = new JdbTextField();
                    stWarehNameField.setDataSet(masterDataSet);
                    stWarehNameField.setColumnName("ST_WAREH_NAME");
                    stWarehNameField.setEditable(false);
                    attrPanel.add(stWarehNameField, new GridBagConstraints(5, 5, 4, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // endUnitNumLabel
                    endUnitNumLabel = new JLabel();
                    endUnitNumLabel.setText(DataModel.getDefault().getLabel("END_UNIT.END_UNIT_NUM"));
                    attrPanel.add(endUnitNumLabel, new GridBagConstraints(1, 7, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // endUnitPanel
                    endUnitPanel = new JPanel();
                    endUnitPanel.setLayout(new BorderLayout());
                    attrPanel.add(endUnitPanel, new GridBagConstraints(2, 7, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    { // endUnitField1
                        endUnitField1 = new JdbTextField();
                        endUnitField1.setDataSet(masterDataSet);
                        endUnitField1.setColumnName("END_UNIT_NUM");
                        endUnitPanel.add(endUnitField1);
                    }
                    { // endUnitBtn1
                        endUnitBtn1 = new JdbButton();
                        endUnitBtn1.setDataSet(masterDataSet);
                        endUnitBtn1.setColumnName("END_UNIT_NUM");
                        endUnitBtn1.setMargin(new Insets(0, 0, 0, 0));
                        endUnitBtn1.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/find.png")));
                        endUnitPanel.add(endUnitBtn1, BorderLayout.EAST);
                    }
                }
                { // endUnitNameLabel
                    endUnitNameLabel = new JLabel();
                    endUnitNameLabel.setText(DataModel.getDefault().getLabel("END_UNIT.END_UNIT_NAME"));
                    attrPanel.add(endUnitNameLabel, new GridBagConstraints(4, 7, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // endUnitNameField
                    endUnitNameField = new JdbTextField();
                    endUnitNameField.setDataSet(masterDataSet);
                    endUnitNameField.setColumnName("END_UNIT_NAME");
                    endUnitNameField.setEditable(false);
                    attrPanel.add(endUnitNameField, new GridBagConstraints(5, 7, 4, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // endWarehIdLabel
                    endWarehIdLabel = new JLabel();
                    endWarehIdLabel.setText(DataModel.getDefault().getLabel("END_WAREH.END_WAREH_NUM"));
                    attrPanel.add(endWarehIdLabel, new GridBagConstraints(1, 9, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // endWarehNumPanel
                    endWarehNumPanel = new JPanel();
                    endWarehNumPanel.setLayout(new BorderLayout());
                    attrPanel.add(endWarehNumPanel, new GridBagConstraints(2, 9, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    { // endUnitField2
                        endUnitField2 = new JdbTextField();
                        endUnitField2.setDataSet(masterDataSet);
                        endUnitField2.setColumnName("END_WAREH_NUM");
                        endWarehNumPanel.add(endUnitField2);
                    }
                    { // endUnitBtn2
                        endUnitBtn2 = new JdbButton();
                        endUnitBtn2.setDataSet(masterDataSet);
                        endUnitBtn2.setColumnName("END_WAREH_NUM");
                        endUnitBtn2.setMargin(new Insets(0, 0, 0, 0));
                        endUnitBtn2.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/find.png")));
                        endWarehNumPanel.add(endUnitBtn2, BorderLayout.EAST);
                    }
                }
                { // endWarehNameLabel
                    endWarehNameLabel = new JLabel();
                    endWarehNameLabel.setText(DataModel.getDefault().getLabel("END_WAREH.END_WAREH_NAME"));
                    attrPanel.add(endWarehNameLabel, new GridBagConstraints(4, 9, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // endWarehNameField
                    endWarehNameField = new JdbTextField();
                    endWarehNameField.setDataSet(masterDataSet);
                    endWarehNameField.setColumnName("END_WAREH_NAME");
                    endWarehNameField.setEditable(false);
                    attrPanel.add(endWarehNameField, new GridBagConstraints(5, 9, 4, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // tranUnitIdLabel
                    tranUnitIdLabel = new JLabel();
                    tranUnitIdLabel.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NUM"));
                    attrPanel.add(tranUnitIdLabel, new GridBagConstraints(1, 11, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // basePanel
                    basePanel = new JPanel();
                    basePanel.setLayout(new BorderLayout());
                    // basePanel has weight 0, unlike the other number panels, so it does not grow
                    // with the window.
                    attrPanel.add(basePanel, new GridBagConstraints(2, 11, 1, 1, 0D, 0D, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    { // tranUnitNumField
                        tranUnitNumField = new JdbTextField();
                        basePanel.add(tranUnitNumField);
                        tranUnitNumField.setDataSet(masterDataSet);
                        tranUnitNumField.setColumnName("TRAN_UNIT_NUM");
                    }
                    { // tranUnitBtn
                        tranUnitBtn = new JdbButton();
                        tranUnitBtn.setMargin(new Insets(0, 0, 0, 0));
                        tranUnitBtn.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/find.png")));
                        tranUnitBtn.setDataSet(masterDataSet);
                        tranUnitBtn.setColumnName("TRAN_UNIT_NUM");
                        basePanel.add(tranUnitBtn, BorderLayout.EAST);
                    }
                }
                { // tranUnitNameLabel
                    tranUnitNameLabel = new JLabel();
                    tranUnitNameLabel.setText(DataModel.getDefault().getLabel("TRAN_UNIT.TRAN_UNIT_NAME"));
                    attrPanel.add(tranUnitNameLabel, new GridBagConstraints(4, 11, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // tranUnitNameField
                    tranUnitNameField = new JdbTextField();
                    tranUnitNameField.setEditable(false);
                    tranUnitNameField.setDataSet(masterDataSet);
                    tranUnitNameField.setColumnName("TRAN_UNIT_NAME");
                    attrPanel.add(tranUnitNameField, new GridBagConstraints(5, 11, 4, 1, 0D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlQtyLabel
                    ttlQtyLabel = new JLabel();
                    ttlQtyLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_QTY"));
                    attrPanel.add(ttlQtyLabel, new GridBagConstraints(1, 13, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlQtyField
                    ttlQtyField = new JdbTextField();
                    ttlQtyField.setColumns(8);
                    ttlQtyField.setEditable(false);
                    ttlQtyField.setDataSet(masterDataSet);
                    ttlQtyField.setColumnName("TTL_QTY");
                    attrPanel.add(ttlQtyField, new GridBagConstraints(2, 13, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlBoxLabel
                    ttlBoxLabel = new JLabel();
                    ttlBoxLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_BOX"));
                    attrPanel.add(ttlBoxLabel, new GridBagConstraints(4, 13, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlBoxField
                    ttlBoxField = new JdbTextField();
                    ttlBoxField.setColumns(8);
                    ttlBoxField.setEditable(false);
                    ttlBoxField.setDataSet(masterDataSet);
                    ttlBoxField.setColumnName("TTL_BOX");
                    attrPanel.add(ttlBoxField, new GridBagConstraints(5, 13, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlValLabel
                    ttlValLabel = new JLabel();
                    ttlValLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_VAL"));
                    attrPanel.add(ttlValLabel, new GridBagConstraints(7, 13, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // nameField
                    nameField = new JdbTextField();
                    nameField.setColumns(8);
                    nameField.setEditable(false);
                    nameField.setDataSet(masterDataSet);
                    // Several attribute fields are bound to total columns their names do not
                    // suggest: nameField shows TTL_VAL, discRateField TTL_TAX, fnlPriceField
                    // TTL_MKV, taxRateField TTL_DELIV_VAL, mkUnitPriceField TTL_DELIV_TAX,
                    // contractNoField TTL_RCV_VAL, taxField TTL_RCV_TAX and mkvField TTL_RCV_MKV.
                    nameField.setColumnName("TTL_VAL");
                    attrPanel.add(nameField, new GridBagConstraints(8, 13, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // ttlTaxLabel
                    ttlTaxLabel = new JLabel();
                    ttlTaxLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_TAX"));
                    attrPanel.add(ttlTaxLabel, new GridBagConstraints(1, 15, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // discRateField
                    discRateField = new JdbTextField();
                    discRateField.setEditable(false);
                    discRateField.setDataSet(masterDataSet);
                    discRateField.setColumnName("TTL_TAX");
                    attrPanel.add(discRateField, new GridBagConstraints(2, 15, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlMkvLabel
                    ttlMkvLabel = new JLabel();
                    ttlMkvLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_MKV"));
                    attrPanel.add(ttlMkvLabel, new GridBagConstraints(4, 15, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // fnlPriceField
                    fnlPriceField = new JdbTextField();
                    fnlPriceField.setEditable(false);
                    fnlPriceField.setDataSet(masterDataSet);
                    fnlPriceField.setColumnName("TTL_MKV");
                    attrPanel.add(fnlPriceField, new GridBagConstraints(5, 15, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlExpdRwdLabel
                    ttlExpdRwdLabel = new JLabel();
                    ttlExpdRwdLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_EXPD_RWD"));
                    attrPanel.add(ttlExpdRwdLabel, new GridBagConstraints(7, 15, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlExpdRwdField
                    ttlExpdRwdField = new JdbTextField();
                    ttlExpdRwdField.setEditable(false);
                    ttlExpdRwdField.setDataSet(masterDataSet);
                    ttlExpdRwdField.setColumnName("TTL_EXPD_RWD");
                    attrPanel.add(ttlExpdRwdField, new GridBagConstraints(8, 15, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlDelivQtyLabel
                    ttlDelivQtyLabel = new JLabel();
                    ttlDelivQtyLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_DELIV_QTY"));
                    attrPanel.add(ttlDelivQtyLabel, new GridBagConstraints(1, 17, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlDelivQtyField
                    ttlDelivQtyField = new JdbTextField();
                    ttlDelivQtyField.setEditable(false);
                    ttlDelivQtyField.setDataSet(masterDataSet);
                    ttlDelivQtyField.setColumnName("TTL_DELIV_QTY");
                    attrPanel.add(ttlDelivQtyField, new GridBagConstraints(2, 17, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlDelivBoxLabel
                    ttlDelivBoxLabel = new JLabel();
                    ttlDelivBoxLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_DELIV_BOX"));
                    attrPanel.add(ttlDelivBoxLabel, new GridBagConstraints(4, 17, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlDelivBoxField
                    ttlDelivBoxField = new JdbTextField();
                    ttlDelivBoxField.setEditable(false);
                    ttlDelivBoxField.setDataSet(masterDataSet);
                    ttlDelivBoxField.setColumnName("TTL_DELIV_BOX");
                    attrPanel.add(ttlDelivBoxField, new GridBagConstraints(5, 17, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlDelivValLabel
                    ttlDelivValLabel = new JLabel();
                    ttlDelivValLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_DELIV_VAL"));
                    attrPanel.add(ttlDelivValLabel, new GridBagConstraints(7, 17, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // taxRateField
                    taxRateField = new JdbTextField();
                    taxRateField.setEditable(false);
                    taxRateField.setDataSet(masterDataSet);
                    taxRateField.setColumnName("TTL_DELIV_VAL");
                    attrPanel.add(taxRateField, new GridBagConstraints(8, 17, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlDelivTaxLabel
                    ttlDelivTaxLabel = new JLabel();
                    ttlDelivTaxLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_DELIV_TAX"));
                    attrPanel.add(ttlDelivTaxLabel, new GridBagConstraints(1, 19, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // mkUnitPriceField
                    mkUnitPriceField = new JdbTextField();
                    mkUnitPriceField.setEditable(false);
                    mkUnitPriceField.setDataSet(masterDataSet);
                    mkUnitPriceField.setColumnName("TTL_DELIV_TAX");
                    attrPanel.add(mkUnitPriceField, new GridBagConstraints(2, 19, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlDelivMkvLabel
                    ttlDelivMkvLabel = new JLabel();
                    ttlDelivMkvLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_DELIV_MKV"));
                    attrPanel.add(ttlDelivMkvLabel, new GridBagConstraints(4, 19, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlDelivMkvField
                    ttlDelivMkvField = new JdbTextField();
                    ttlDelivMkvField.setEditable(false);
                    ttlDelivMkvField.setDataSet(masterDataSet);
                    ttlDelivMkvField.setColumnName("TTL_DELIV_MKV");
                    attrPanel.add(ttlDelivMkvField, new GridBagConstraints(5, 19, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlDelivRwdLabel
                    ttlDelivRwdLabel = new JLabel();
                    ttlDelivRwdLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_DELIV_RWD"));
                    attrPanel.add(ttlDelivRwdLabel, new GridBagConstraints(7, 19, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlDelivRwdField
                    ttlDelivRwdField = new JdbTextField();
                    ttlDelivRwdField.setEditable(false);
                    ttlDelivRwdField.setDataSet(masterDataSet);
                    ttlDelivRwdField.setColumnName("TTL_DELIV_RWD");
                    attrPanel.add(ttlDelivRwdField, new GridBagConstraints(8, 19, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // ttlRcvQtyLabel
                    ttlRcvQtyLabel = new JLabel();
                    ttlRcvQtyLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RCV_QTY"));
                    attrPanel.add(ttlRcvQtyLabel, new GridBagConstraints(1, 21, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRcvQtyField
                    ttlRcvQtyField = new JdbTextField();
                    ttlRcvQtyField.setEditable(false);
                    ttlRcvQtyField.setDataSet(masterDataSet);
                    ttlRcvQtyField.setColumnName("TTL_RCV_QTY");
                    attrPanel.add(ttlRcvQtyField, new GridBagConstraints(2, 21, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRcvBoxLabel
                    ttlRcvBoxLabel = new JLabel();
                    ttlRcvBoxLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RCV_BOX"));
                    attrPanel.add(ttlRcvBoxLabel, new GridBagConstraints(4, 21, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRcvBoxField
                    ttlRcvBoxField = new JdbTextField();
                    ttlRcvBoxField.setEditable(false);
                    ttlRcvBoxField.setDataSet(masterDataSet);
                    ttlRcvBoxField.setColumnName("TTL_RCV_BOX");
                    attrPanel.add(ttlRcvBoxField, new GridBagConstraints(5, 21, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRcvValLabel
                    ttlRcvValLabel = new JLabel();
                    ttlRcvValLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RCV_VAL"));
                    attrPanel.add(ttlRcvValLabel, new GridBagConstraints(7, 21, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // contractNoField
                    contractNoField = new JdbTextField();
                    contractNoField.setEditable(false);
                    contractNoField.setDataSet(masterDataSet);
                    contractNoField.setColumnName("TTL_RCV_VAL");
                    attrPanel.add(contractNoField, new GridBagConstraints(8, 21, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // infoLabel
                    infoLabel = new JLabel();
                    infoLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RCV_TAX"));
                    attrPanel.add(infoLabel, new GridBagConstraints(1, 23, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // taxField
                    taxField = new JdbTextField();
                    taxField.setEditable(false);
                    taxField.setDataSet(masterDataSet);
                    taxField.setColumnName("TTL_RCV_TAX");
                    attrPanel.add(taxField, new GridBagConstraints(2, 23, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRcvMkvLabel
                    ttlRcvMkvLabel = new JLabel();
                    ttlRcvMkvLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RCV_MKV"));
                    attrPanel.add(ttlRcvMkvLabel, new GridBagConstraints(4, 23, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // mkvField
                    mkvField = new JdbTextField();
                    mkvField.setEditable(false);
                    mkvField.setDataSet(masterDataSet);
                    mkvField.setColumnName("TTL_RCV_MKV");
                    attrPanel.add(mkvField, new GridBagConstraints(5, 23, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRcvRwdLabel
                    ttlRcvRwdLabel = new JLabel();
                    ttlRcvRwdLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RCV_RWD"));
                    attrPanel.add(ttlRcvRwdLabel, new GridBagConstraints(7, 23, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRcvRwdField
                    ttlRcvRwdField = new JdbTextField();
                    ttlRcvRwdField.setEditable(false);
                    ttlRcvRwdField.setDataSet(masterDataSet);
                    ttlRcvRwdField.setColumnName("TTL_RCV_RWD");
                    attrPanel.add(ttlRcvRwdField, new GridBagConstraints(8, 23, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // basicInfoSpacerPanel
                    basicInfoSpacerPanel = new JPanel();
                    // The spacer on row 24 with weight y of 1 absorbs extra height, so the fields
                    // stay at the top.
                    attrPanel.add(basicInfoSpacerPanel, new GridBagConstraints(1, 24, 10, 1, 0D, 1D,
                            GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                }
            }

            { // returnPanel
                returnPanel = new JPanel();
                gridBagLayout = new GridBagLayout();
                gridBagLayout.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                        5, 5, 5 };
                gridBagLayout.columnWidths = new int[] { 5, 5, 0, 5, 5, 0, 5, 5, 0, 5 };
                returnPanel.setLayout(gridBagLayout);
                detailPane.addTab(DataModel.getDefault().getCaption("RETURN"), null, returnPanel, null);

                { // ttlRsQtyLabel
                    ttlRsQtyLabel = new JLabel();
                    ttlRsQtyLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RS_QTY"));
                    returnPanel.add(ttlRsQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRsQtyField
                    ttlRsQtyField = new JdbTextField();
                    ttlRsQtyField.setEditable(false);
                    ttlRsQtyField.setDataSet(masterDataSet);
                    ttlRsQtyField.setColumnName("TTL_RS_QTY");
                    returnPanel.add(ttlRsQtyField, new GridBagConstraints(2, 1, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRsBoxLabel
                    ttlRsBoxLabel = new JLabel();
                    ttlRsBoxLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RS_BOX"));
                    returnPanel.add(ttlRsBoxLabel, new GridBagConstraints(4, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRsBoxField
                    ttlRsBoxField = new JdbTextField();
                    ttlRsBoxField.setEditable(false);
                    ttlRsBoxField.setDataSet(masterDataSet);
                    ttlRsBoxField.setColumnName("TTL_RS_BOX");
                    returnPanel.add(ttlRsBoxField, new GridBagConstraints(5, 1, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRsValLabel
                    ttlRsValLabel = new JLabel();
                    ttlRsValLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RS_VAL"));
                    returnPanel.add(ttlRsValLabel, new GridBagConstraints(7, 1, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRsValField
                    ttlRsValField = new JdbTextField();
                    ttlRsValField.setEditable(false);
                    ttlRsValField.setDataSet(masterDataSet);
                    ttlRsValField.setColumnName("TTL_RS_VAL");
                    returnPanel.add(ttlRsValField, new GridBagConstraints(8, 1, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRsTaxLabel
                    ttlRsTaxLabel = new JLabel();
                    ttlRsTaxLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RS_TAX"));
                    returnPanel.add(ttlRsTaxLabel, new GridBagConstraints(1, 3, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRsTaxField
                    ttlRsTaxField = new JdbTextField();
                    ttlRsTaxField.setEditable(false);
                    ttlRsTaxField.setDataSet(masterDataSet);
                    ttlRsTaxField.setColumnName("TTL_RS_TAX");
                    returnPanel.add(ttlRsTaxField, new GridBagConstraints(2, 3, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRsMkvLabel
                    ttlRsMkvLabel = new JLabel();
                    ttlRsMkvLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RS_MKV"));
                    returnPanel.add(ttlRsMkvLabel, new GridBagConstraints(4, 3, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRsMkvField
                    ttlRsMkvField = new JdbTextField();
                    ttlRsMkvField.setEditable(false);
                    ttlRsMkvField.setDataSet(masterDataSet);
                    ttlRsMkvField.setColumnName("TTL_RS_MKV");
                    returnPanel.add(ttlRsMkvField, new GridBagConstraints(5, 3, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRpQtyLabel
                    ttlRpQtyLabel = new JLabel();
                    ttlRpQtyLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RP_QTY"));
                    returnPanel.add(ttlRpQtyLabel, new GridBagConstraints(1, 5, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRpQtyField
                    ttlRpQtyField = new JdbTextField();
                    ttlRpQtyField.setEditable(false);
                    ttlRpQtyField.setDataSet(masterDataSet);
                    ttlRpQtyField.setColumnName("TTL_RP_QTY");
                    returnPanel.add(ttlRpQtyField, new GridBagConstraints(2, 5, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRpBoxLabel
                    ttlRpBoxLabel = new JLabel();
                    ttlRpBoxLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RP_BOX"));
                    returnPanel.add(ttlRpBoxLabel, new GridBagConstraints(4, 5, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRpBoxField
                    ttlRpBoxField = new JdbTextField();
                    ttlRpBoxField.setEditable(false);
                    ttlRpBoxField.setDataSet(masterDataSet);
                    ttlRpBoxField.setColumnName("TTL_RP_BOX");
                    returnPanel.add(ttlRpBoxField, new GridBagConstraints(5, 5, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRpValLabel
                    ttlRpValLabel = new JLabel();
                    ttlRpValLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RP_VAL"));
                    returnPanel.add(ttlRpValLabel, new GridBagConstraints(7, 5, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRpValField
                    ttlRpValField = new JdbTextField();
                    ttlRpValField.setEditable(false);
                    ttlRpValField.setDataSet(masterDataSet);
                    ttlRpValField.setColumnName("TTL_RP_VAL");
                    returnPanel.add(ttlRpValField, new GridBagConstraints(8, 5, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRpTaxLabel
                    ttlRpTaxLabel = new JLabel();
                    ttlRpTaxLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RP_TAX"));
                    returnPanel.add(ttlRpTaxLabel, new GridBagConstraints(1, 7, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRpTaxField
                    ttlRpTaxField = new JdbTextField();
                    ttlRpTaxField.setEditable(false);
                    ttlRpTaxField.setDataSet(masterDataSet);
                    ttlRpTaxField.setColumnName("TTL_RP_TAX");
                    returnPanel.add(ttlRpTaxField, new GridBagConstraints(2, 7, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRpMkvLabel
                    ttlRpMkvLabel = new JLabel();
                    ttlRpMkvLabel.setText(DataModel.getDefault().getLabel("PSC.TTL_RP_MKV"));
                    returnPanel.add(ttlRpMkvLabel, new GridBagConstraints(4, 7, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlRpMkvField
                    ttlRpMkvField = new JdbTextField();
                    ttlRpMkvField.setEditable(false);
                    ttlRpMkvField.setDataSet(masterDataSet);
                    ttlRpMkvField.setColumnName("TTL_RP_MKV");
                    returnPanel.add(ttlRpMkvField, new GridBagConstraints(5, 7, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // returnSpacerPanel
                    returnSpacerPanel = new JPanel();
                    // Unlike the other tab spacers, this one is placed on row 8 and has weight x
                    // of 1.
                    returnPanel.add(returnSpacerPanel, new GridBagConstraints(1, 8, 10, 1, 1D, 1D,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                }
            }

            { // slBrdgModePanel
                slBrdgModePanel = new JPanel();
                gridBagLayout = new GridBagLayout();
                gridBagLayout.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                gridBagLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                slBrdgModePanel.setLayout(gridBagLayout);
                detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, slBrdgModePanel, null);

                { // afReqdLabel
                    afReqdLabel = new JLabel();
                    afReqdLabel.setForeground(SystemColor.activeCaption);
                    afReqdLabel.setText(DataModel.getDefault().getLabel("SLC.AF_REQD"));
                    slBrdgModePanel.add(afReqdLabel, new GridBagConstraints(1, 1, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // afReqdCombo
                    afReqdCombo = new JdbComboBox();
                    afReqdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
                    afReqdCombo.setDataSet(masterDataSet);
                    afReqdCombo.setColumnName("AF_REQD_DESC");
                    slBrdgModePanel.add(afReqdCombo, new GridBagConstraints(2, 1, 1, 1, 0.5D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // prcSiteLabel
                    prcSiteLabel = new JLabel();
                    prcSiteLabel.setForeground(SystemColor.activeCaption);
                    prcSiteLabel.setText(DataModel.getDefault().getLabel("PSC.PRC_SITE"));
                    slBrdgModePanel.add(prcSiteLabel, new GridBagConstraints(4, 1, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // prcSiteCombo
                    prcSiteCombo = new JdbComboBox();
                    prcSiteCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
                    prcSiteCombo.setDataSet(masterDataSet);
                    prcSiteCombo.setColumnName("PRC_SITE_DESC");
                    slBrdgModePanel.add(prcSiteCombo, new GridBagConstraints(5, 1, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // isCmsLabel
                    isCmsLabel = new JLabel();
                    isCmsLabel.setForeground(SystemColor.activeCaption);
                    isCmsLabel.setText(DataModel.getDefault().getLabel("PSC.IS_CMS"));
                    slBrdgModePanel.add(isCmsLabel, new GridBagConstraints(7, 1, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // isCmsCombo
                    isCmsCombo = new JdbComboBox();
                    isCmsCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
                    isCmsCombo.setDataSet(masterDataSet);
                    isCmsCombo.setColumnName("IS_CMS_DESC");
                    slBrdgModePanel.add(isCmsCombo, new GridBagConstraints(8, 1, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // drDiffJgdLabel
                    drDiffJgdLabel = new JLabel();
                    drDiffJgdLabel.setText(DataModel.getDefault().getLabel("PSC.DR_DIFF_JGD"));
                    drDiffJgdLabel.setForeground(SystemColor.activeCaption);
                    slBrdgModePanel.add(drDiffJgdLabel, new GridBagConstraints(1, 3, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // drDiffJgdCombo
                    drDiffJgdCombo = new JdbComboBox();
                    drDiffJgdCombo.setDataSet(masterDataSet);
                    drDiffJgdCombo.setColumnName("DR_DIFF_JGD_DESC");
                    // An empty prototype lets these combos take their width from the layout rather
                    // than their content.
                    drDiffJgdCombo.setPrototypeDisplayValue("");
                    slBrdgModePanel.add(drDiffJgdCombo, new GridBagConstraints(2, 3, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // multiImplLabel
                    multiImplLabel = new JLabel();
                    multiImplLabel.setText(DataModel.getDefault().getLabel("PSC.MULTI_IMPL"));
                    multiImplLabel.setForeground(SystemColor.activeCaption);
                    slBrdgModePanel.add(multiImplLabel, new GridBagConstraints(4, 3, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // multiImplCombo
                    multiImplCombo = new JdbComboBox();
                    multiImplCombo.setDataSet(masterDataSet);
                    multiImplCombo.setColumnName("MULTI_IMPL_DESC");
                    multiImplCombo.setPrototypeDisplayValue("");
                    slBrdgModePanel.add(multiImplCombo, new GridBagConstraints(5, 3, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // implByInsLabel
                    implByInsLabel = new JLabel();
                    implByInsLabel.setText(DataModel.getDefault().getLabel("PSC.IMPL_BY_INS"));
                    implByInsLabel.setForeground(SystemColor.activeCaption);
                    slBrdgModePanel.add(implByInsLabel, new GridBagConstraints(7, 3, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // implByInsCombo
                    implByInsCombo = new JdbComboBox();
                    implByInsCombo.setDataSet(masterDataSet);
                    implByInsCombo.setColumnName("IMPL_BY_INS_DESC");
                    implByInsCombo.setPrototypeDisplayValue("");
                    slBrdgModePanel.add(implByInsCombo, new GridBagConstraints(8, 3, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // slBrdgModeLabel
                    slBrdgModeLabel = new JLabel();
                    slBrdgModeLabel.setText(DataModel.getDefault().getLabel("SLC.SL_BRDG_MODE"));
                    slBrdgModeLabel.setForeground(SystemColor.activeCaption);
                    slBrdgModePanel.add(slBrdgModeLabel, new GridBagConstraints(1, 5, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ccCombo
                    // ccCombo shows SL_BRDG_MODE_DESC and ownerCombo shows IS_SL_ITMD_DESC.
                    ccCombo = new JdbComboBox();
                    ccCombo.setDataSet(masterDataSet);
                    ccCombo.setColumnName("SL_BRDG_MODE_DESC");
                    ccCombo.setPrototypeDisplayValue("");
                    slBrdgModePanel.add(ccCombo, new GridBagConstraints(2, 5, 1, 1, 1D, 0D, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // isSlItmdLabel
                    isSlItmdLabel = new JLabel();
                    isSlItmdLabel.setText(DataModel.getDefault().getLabel("PSC.IS_SL_ITMD"));
                    isSlItmdLabel.setForeground(SystemColor.activeCaption);
                    slBrdgModePanel.add(isSlItmdLabel, new GridBagConstraints(4, 5, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ownerCombo
                    ownerCombo = new JdbComboBox();
                    ownerCombo.setDataSet(masterDataSet);
                    ownerCombo.setColumnName("IS_SL_ITMD_DESC");
                    ownerCombo.setPrototypeDisplayValue("");
                    slBrdgModePanel.add(ownerCombo, new GridBagConstraints(5, 5, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // isSpotLabel
                    isSpotLabel = new JLabel();
                    isSpotLabel.setText(DataModel.getDefault().getLabel("PSC.IS_SPOT"));
                    isSpotLabel.setForeground(SystemColor.activeCaption);
                    slBrdgModePanel.add(isSpotLabel, new GridBagConstraints(7, 5, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // isSpotCombo
                    isSpotCombo = new JdbComboBox();
                    isSpotCombo.setPrototypeDisplayValue("");
                    isSpotCombo.setDataSet(masterDataSet);
                    isSpotCombo.setColumnName("IS_SPOT_DESC");
                    slBrdgModePanel.add(isSpotCombo, new GridBagConstraints(8, 5, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // puStlMthdLabel
                    puStlMthdLabel = new JLabel();
                    puStlMthdLabel.setText(DataModel.getDefault().getLabel("PSC.PS_STL_MTHD"));
                    puStlMthdLabel.setForeground(SystemColor.activeCaption);
                    slBrdgModePanel.add(puStlMthdLabel, new GridBagConstraints(1, 7, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // payTermCombo
                    // payTermCombo shows PS_STL_MTHD_DESC.
                    payTermCombo = new JdbComboBox();
                    payTermCombo.setPrototypeDisplayValue("");
                    payTermCombo.setDataSet(masterDataSet);
                    payTermCombo.setColumnName("PS_STL_MTHD_DESC");
                    slBrdgModePanel.add(payTermCombo, new GridBagConstraints(2, 7, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // splEnabledLabel
                    splEnabledLabel = new JLabel();
                    splEnabledLabel.setForeground(SystemColor.activeCaption);
                    splEnabledLabel.setText(DataModel.getDefault().getLabel("PSC.SPL_ENABLED"));
                    slBrdgModePanel.add(splEnabledLabel, new GridBagConstraints(4, 7, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // splEnabledCombo
                    splEnabledCombo = new JdbComboBox();
                    splEnabledCombo.setPrototypeDisplayValue("");
                    splEnabledCombo.setDataSet(masterDataSet);
                    splEnabledCombo.setColumnName("SPL_ENABLED_DESC");
                    slBrdgModePanel.add(splEnabledCombo, new GridBagConstraints(5, 7, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // rqdCtrlLabel
                    rqdCtrlLabel = new JLabel();
                    rqdCtrlLabel.setForeground(SystemColor.activeCaption);
                    rqdCtrlLabel.setText(DataModel.getDefault().getLabel("PSC.RQD_CTRL"));
                    slBrdgModePanel.add(rqdCtrlLabel, new GridBagConstraints(1, 9, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // rqdCtrlCombo
                    rqdCtrlCombo = new JdbComboBox();
                    rqdCtrlCombo.setDataSet(masterDataSet);
                    rqdCtrlCombo.setColumnName("RQD_CTRL_DESC");
                    rqdCtrlCombo.setPrototypeDisplayValue("");
                    slBrdgModePanel.add(rqdCtrlCombo, new GridBagConstraints(2, 9, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // reqdDateLabel
                    reqdDateLabel = new JLabel();
                    reqdDateLabel.setText(DataModel.getDefault().getLabel("PSC.REQD_DATE"));
                    slBrdgModePanel.add(reqdDateLabel, new GridBagConstraints(4, 9, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // reqdDatePicker
                    reqdDatePicker = new JdbDatePicker();
                    reqdDatePicker.setDataSet(masterDataSet);
                    reqdDatePicker.setColumnName("REQD_DATE");
                    ((JTextField) reqdDatePicker.getTextEditor()).setColumns(8);
                    slBrdgModePanel.add(reqdDatePicker, new GridBagConstraints(5, 9, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // exblRateLabel
                    exblRateLabel = new JLabel();
                    exblRateLabel.setText(DataModel.getDefault().getLabel("PSC.EXBL_RATE"));
                    slBrdgModePanel.add(exblRateLabel, new GridBagConstraints(7, 7, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // exblRateField
                    exblRateField = new JdbTextField();
                    exblRateField.setColumns(8);
                    exblRateField.setDataSet(masterDataSet);
                    exblRateField.setColumnName("EXBL_RATE");
                    slBrdgModePanel.add(exblRateField, new GridBagConstraints(8, 7, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // gmEnabledLabel
                    gmEnabledLabel = new JLabel();
                    gmEnabledLabel.setForeground(SystemColor.activeCaption);
                    gmEnabledLabel.setText(DataModel.getDefault().getLabel("PSC.GM_ENABLED"));
                    slBrdgModePanel.add(gmEnabledLabel, new GridBagConstraints(1, 11, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // gmEnabledCombo
                    gmEnabledCombo = new JdbComboBox();
                    gmEnabledCombo.setPrototypeDisplayValue("");
                    gmEnabledCombo.setDataSet(masterDataSet);
                    gmEnabledCombo.setColumnName("GM_ENABLED_DESC");
                    slBrdgModePanel.add(gmEnabledCombo, new GridBagConstraints(2, 11, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // guaMonLabel
                    guaMonLabel = new JLabel();
                    guaMonLabel.setText(DataModel.getDefault().getLabel("PSC.GUA_MON"));
                    slBrdgModePanel.add(guaMonLabel, new GridBagConstraints(4, 11, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // guaMonField
                    guaMonField = new JdbTextField();
                    guaMonField.setColumns(8);
                    guaMonField.setDataSet(masterDataSet);
                    guaMonField.setEditable(false);
                    guaMonField.setColumnName("GUA_MON");
                    slBrdgModePanel.add(guaMonField, new GridBagConstraints(5, 11, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // mfzEnabledLabel
                    mfzEnabledLabel = new JLabel();
                    mfzEnabledLabel.setForeground(SystemColor.activeCaption);
                    mfzEnabledLabel.setText(DataModel.getDefault().getLabel("PSC.MFZ_ENABLED"));
                    slBrdgModePanel.add(mfzEnabledLabel, new GridBagConstraints(1, 13, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // mfzEnabledCombo
                    mfzEnabledCombo = new JdbComboBox();
                    mfzEnabledCombo.setPrototypeDisplayValue("");
                    mfzEnabledCombo.setDataSet(masterDataSet);
                    mfzEnabledCombo.setColumnName("MFZ_ENABLED_DESC");
                    slBrdgModePanel.add(mfzEnabledCombo, new GridBagConstraints(2, 13, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // psMfzSiteLabel
                    psMfzSiteLabel = new JLabel();
                    psMfzSiteLabel.setText(DataModel.getDefault().getLabel("PSC.PS_MFZ_SITE"));
                    slBrdgModePanel.add(psMfzSiteLabel, new GridBagConstraints(4, 13, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // mfzCombo
                    mfzCombo = new JdbComboBox();
                    mfzCombo.setPrototypeDisplayValue("");
                    mfzCombo.setDataSet(masterDataSet);
                    mfzCombo.setColumnName("PS_MFZ_SITE_DESC");
                    slBrdgModePanel.add(mfzCombo, new GridBagConstraints(5, 13, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // depositLabel
                    depositLabel = new JLabel();
                    depositLabel.setText(DataModel.getDefault().getLabel("PSC.DEPOSIT"));
                    slBrdgModePanel.add(depositLabel, new GridBagConstraints(7, 9, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // depositField
                    depositField = new JdbTextField();
                    depositField.setColumns(8);
                    depositField.setDataSet(masterDataSet);
                    depositField.setEditable(false);
                    depositField.setColumnName("DEPOSIT");
                    slBrdgModePanel.add(depositField, new GridBagConstraints(8, 9, 1, 1, 0D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // bxiEnabledLabel
                    bxiEnabledLabel = new JLabel();
                    bxiEnabledLabel.setForeground(SystemColor.activeCaption);
                    bxiEnabledLabel.setText(DataModel.getDefault().getLabel("PSC.BXI_ENABLED"));
                    slBrdgModePanel.add(bxiEnabledLabel, new GridBagConstraints(7, 11, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // bxiEnabledCombo
                    bxiEnabledCombo = new JdbComboBox();
                    bxiEnabledCombo.setPrototypeDisplayValue("");
                    bxiEnabledCombo.setDataSet(masterDataSet);
                    bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
                    slBrdgModePanel.add(bxiEnabledCombo, new GridBagConstraints(8, 11, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // psaCtlrLabel
                    psaCtlrLabel = new JLabel();
                    psaCtlrLabel.setText(DataModel.getDefault().getLabel("VENDEE.PSA_CTLR"));
                    slBrdgModePanel.add(psaCtlrLabel, new GridBagConstraints(7, 13, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // psaCtlrDescField
                    psaCtlrDescField = new JdbTextField();
                    psaCtlrDescField.setColumns(8);
                    psaCtlrDescField.setDataSet(masterDataSet);
                    psaCtlrDescField.setEditable(false);
                    psaCtlrDescField.setColumnName("PSA_CTLR_DESC");
                    slBrdgModePanel.add(psaCtlrDescField, new GridBagConstraints(8, 13, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // pscNumLabel
                    pscNumLabel = new JLabel();
                    pscNumLabel.setText(DataModel.getDefault().getLabel("PSC.PSC_NUM"));
                    slBrdgModePanel.add(pscNumLabel, new GridBagConstraints(1, 15, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // srcDocNumField
                    srcDocNumField = new JdbTextField();
                    srcDocNumField.setColumns(8);
                    srcDocNumField.setDataSet(masterDataSet);
                    srcDocNumField.setEditable(false);
                    // srcDocNumField shows PSC_NUM. The source document number itself is
                    // srcDocNumField2 on the other-info tab.
                    srcDocNumField.setColumnName("PSC_NUM");
                    slBrdgModePanel.add(srcDocNumField, new GridBagConstraints(2, 15, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // vdeInvdLabel
                    vdeInvdLabel = new JLabel();
                    vdeInvdLabel.setText(DataModel.getDefault().getLabel("PSC.VDE_INVD"));
                    slBrdgModePanel.add(vdeInvdLabel, new GridBagConstraints(4, 15, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // vdeInvdField
                    vdeInvdField = new JdbTextField();
                    vdeInvdField.setColumns(8);
                    vdeInvdField.setEditable(false);
                    vdeInvdField.setDataSet(masterDataSet);
                    vdeInvdField.setColumnName("VDE_INVD_DESC");
                    slBrdgModePanel.add(vdeInvdField, new GridBagConstraints(5, 15, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // pucAutoGenLabel
                    pucAutoGenLabel = new JLabel();
                    pucAutoGenLabel.setText(DataModel.getDefault().getLabel("PSC.PUC_AUTO_GEN"));
                    slBrdgModePanel.add(pucAutoGenLabel, new GridBagConstraints(7, 15, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // pucAutoGenField
                    pucAutoGenField = new JdbTextField();
                    pucAutoGenField.setColumns(8);
                    pucAutoGenField.setDataSet(masterDataSet);
                    pucAutoGenField.setColumnName("PUC_AUTO_GEN_DESC");
                    pucAutoGenField.setEditable(false);
                    slBrdgModePanel.add(pucAutoGenField, new GridBagConstraints(8, 15, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // pucAutoChkLabel
                    pucAutoChkLabel = new JLabel();
                    pucAutoChkLabel.setText(DataModel.getDefault().getLabel("PSC.PUC_AUTO_CHK"));
                    slBrdgModePanel.add(pucAutoChkLabel, new GridBagConstraints(1, 17, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // pucAutoChkField
                    pucAutoChkField = new JdbTextField();
                    pucAutoChkField.setColumns(8);
                    pucAutoChkField.setDataSet(masterDataSet);
                    pucAutoChkField.setColumnName("PUC_AUTO_CHK_DESC");
                    pucAutoChkField.setEditable(false);
                    slBrdgModePanel.add(pucAutoChkField, new GridBagConstraints(2, 17, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // slcAutoGenLabel
                    slcAutoGenLabel = new JLabel();
                    slcAutoGenLabel.setText(DataModel.getDefault().getLabel("PSC.SLC_AUTO_GEN"));
                    slBrdgModePanel.add(slcAutoGenLabel, new GridBagConstraints(4, 17, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // slcAutoGenDescField
                    slcAutoGenDescField = new JdbTextField();
                    slcAutoGenDescField.setEditable(false);
                    slcAutoGenDescField.setDataSet(masterDataSet);
                    slcAutoGenDescField.setColumnName("SLC_AUTO_GEN_DESC");
                    slBrdgModePanel.add(slcAutoGenDescField, new GridBagConstraints(5, 17, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // slcAutoChkLabel
                    slcAutoChkLabel = new JLabel();
                    slcAutoChkLabel.setText(DataModel.getDefault().getLabel("PSC.SLC_AUTO_CHK"));
                    slBrdgModePanel.add(slcAutoChkLabel, new GridBagConstraints(7, 17, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // slcAutoChkDescField
                    slcAutoChkDescField = new JdbTextField();
                    slcAutoChkDescField.setEditable(false);
                    slcAutoChkDescField.setDataSet(masterDataSet);
                    slcAutoChkDescField.setColumnName("SLC_AUTO_CHK_DESC");
                    slBrdgModePanel.add(slcAutoChkDescField, new GridBagConstraints(8, 17, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // planCtrlLabel
                    planCtrlLabel = new JLabel();
                    planCtrlLabel.setForeground(SystemColor.activeCaption);
                    planCtrlLabel.setText(DataModel.getDefault().getLabel("PSC.PLAN_CTRL"));
                    slBrdgModePanel.add(planCtrlLabel, new GridBagConstraints(1, 19, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // planCtrlCombo
                    planCtrlCombo = new JdbComboBox();
                    planCtrlCombo.setPrototypeDisplayValue("");
                    planCtrlCombo.setDataSet(masterDataSet);
                    planCtrlCombo.setColumnName("PLAN_CTRL_DESC");
                    slBrdgModePanel.add(planCtrlCombo, new GridBagConstraints(2, 19, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // puCtrlLabel
                    puCtrlLabel = new JLabel();
                    puCtrlLabel.setText(DataModel.getDefault().getLabel("SLC.PU_CTRL"));
                    slBrdgModePanel.add(puCtrlLabel, new GridBagConstraints(4, 19, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // puCtrlField
                    puCtrlField = new JdbTextField();
                    puCtrlField.setEditable(false);
                    puCtrlField.setDataSet(masterDataSet);
                    puCtrlField.setColumnName("PU_CTRL_DESC");
                    slBrdgModePanel.add(puCtrlField, new GridBagConstraints(5, 19, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // slcAttr2Label
                    slcAttr2Label = new JLabel();
                    slcAttr2Label.setVisible(false);
                    slcAttr2Label.setText(DataModel.getDefault().getLabel("PSC.SLC_ATTR_2"));
                    slBrdgModePanel.add(slcAttr2Label, new GridBagConstraints(7, 19, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // slcAttr2Combo
                    slcAttr2Combo = new JdbComboBox();
                    slcAttr2Combo.setVisible(false);
                    slBrdgModePanel.add(slcAttr2Combo, new GridBagConstraints(8, 19, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ctrlSpacerPanel
                    ctrlSpacerPanel = new JPanel();
                    slBrdgModePanel.add(ctrlSpacerPanel, new GridBagConstraints(1, 20, 8, 1, 0D, 1D,
                            GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                }
            }

            { // priceCtrlPanel
                priceCtrlPanel = new JPanel();
                gridBagLayout = new GridBagLayout();
                // The column weights are 1 only on the field columns (2, 5, 8), so labels keep
                // their width and the fields share the extra space.
                gridBagLayout.columnWeights = new double[] { 0, 0, 1, 0, 0, 1, 0, 0, 1, 0 };
                gridBagLayout.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                        5, 5, 5, 5, 5, 5 };
                gridBagLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
                priceCtrlPanel.setLayout(gridBagLayout);
                detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null, priceCtrlPanel, null);

                { // srcDocTypeLabel
                    srcDocTypeLabel = new JLabel();
                    srcDocTypeLabel.setText(DataModel.getDefault().getLabel("PSC.SRC_DOC_TYPE"));
                    priceCtrlPanel.add(srcDocTypeLabel, new GridBagConstraints(1, 1, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // srcDocTypeCombo
                    srcDocTypeCombo = new JdbComboBox();
                    srcDocTypeCombo.setPrototypeDisplayValue("");
                    srcDocTypeCombo.setDataSet(masterDataSet);
                    srcDocTypeCombo.setColumnName("SRC_DOC_TYPE_DESC");
                    priceCtrlPanel.add(srcDocTypeCombo, new GridBagConstraints(2, 1, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // srcDocNumLabel
                    srcDocNumLabel = new JLabel();
                    srcDocNumLabel.setText(DataModel.getDefault().getLabel("PSC.SRC_DOC_NUM"));
                    priceCtrlPanel.add(srcDocNumLabel, new GridBagConstraints(4, 1, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // srcDocNumPanel
                    srcDocNumPanel = new JPanel();
                    srcDocNumPanel.setLayout(new BorderLayout());
                    { // srcDocNumField2
                        srcDocNumField2 = new JdbTextField();
                        srcDocNumField2.setDataSet(masterDataSet);
                        srcDocNumField2.setColumnName("SRC_DOC_NUM");
                        // Mouse listeners on the source, transfer and base number fields
                        // presumably open the linked document; they are attached here alongside
                        // the find buttons.
                        srcDocNumField2.addMouseListener(new SrcDocNumFieldMouseListener());
                        srcDocNumPanel.add(srcDocNumField2);
                    }
                    { // srcDocNumFindButton
                        srcDocNumFindButton = new JdbButton();
                        srcDocNumFindButton.setDataSet(masterDataSet);
                        srcDocNumFindButton.setColumnName("SRC_DOC_NUM");
                        srcDocNumFindButton.setMargin(new Insets(0, 0, 0, 0));
                        srcDocNumFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/find.png")));
                        srcDocNumPanel.add(srcDocNumFindButton, BorderLayout.EAST);
                    }
                    priceCtrlPanel.add(srcDocNumPanel, new GridBagConstraints(5, 1, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // slcLinkLabel
                    slcLinkLabel = new JLabel();
                    slcLinkLabel.setText(DataModel.getDefault().getLabel("PSC.TFR_NUM"));
                    priceCtrlPanel.add(slcLinkLabel, new GridBagConstraints(7, 1, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // tfrNumPanel
                    tfrNumPanel = new JPanel();
                    tfrNumPanel.setLayout(new BorderLayout());
                    { // tfrNumField
                        tfrNumField = new JdbTextField();
                        tfrNumField.setDataSet(masterDataSet);
                        tfrNumField.setColumnName("TFR_NUM");
                        tfrNumField.addMouseListener(new TfrNumFieldMouseListener());
                        tfrNumPanel.add(tfrNumField);
                    }
                    { // tfrNumButton
                        tfrNumButton = new JdbButton();
                        tfrNumButton.setDataSet(masterDataSet);
                        tfrNumButton.setColumnName("TFR_NUM");
                        tfrNumButton.setMargin(new Insets(0, 0, 0, 0));
                        tfrNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/find.png")));
                        tfrNumPanel.add(tfrNumButton, BorderLayout.EAST);
                    }
                    priceCtrlPanel.add(tfrNumPanel, new GridBagConstraints(8, 1, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // execPscNumLabel
                    execPscNumLabel = new JLabel();
                    execPscNumLabel.setText(DataModel.getDefault().getLabel("PSC.EXEC_PSC_NUM"));
                    priceCtrlPanel.add(execPscNumLabel, new GridBagConstraints(1, 3, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // execPscNumField
                    execPscNumField = new JdbTextField();
                    execPscNumField.setColumns(8);
                    execPscNumField.setDataSet(masterDataSet);
                    execPscNumField.setColumnName("EXEC_PSC_NUM");
                    priceCtrlPanel.add(execPscNumField, new GridBagConstraints(2, 3, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // itmdPscNumLabel
                    itmdPscNumLabel = new JLabel();
                    itmdPscNumLabel.setText(DataModel.getDefault().getLabel("PSC.ITMD_PSC_NUM"));
                    priceCtrlPanel.add(itmdPscNumLabel, new GridBagConstraints(4, 3, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // itmdPscNumField
                    itmdPscNumField = new JdbTextField();
                    itmdPscNumField.setColumns(8);
                    itmdPscNumField.setDataSet(masterDataSet);
                    itmdPscNumField.setColumnName("ITMD_PSC_NUM");
                    priceCtrlPanel.add(itmdPscNumField, new GridBagConstraints(5, 3, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // stPscNumLabel
                    stPscNumLabel = new JLabel();
                    stPscNumLabel.setText(DataModel.getDefault().getLabel("PSC.ST_PSC_NUM"));
                    priceCtrlPanel.add(stPscNumLabel, new GridBagConstraints(1, 5, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // stPscNumField
                    stPscNumField = new JdbTextField();
                    stPscNumField.setColumns(8);
                    stPscNumField.setDataSet(masterDataSet);
                    stPscNumField.setColumnName("ST_PSC_NUM");
                    priceCtrlPanel.add(stPscNumField, new GridBagConstraints(2, 5, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // endPscNumLabel
                    endPscNumLabel = new JLabel();
                    endPscNumLabel.setText(DataModel.getDefault().getLabel("PSC.END_PSC_NUM"));
                    priceCtrlPanel.add(endPscNumLabel, new GridBagConstraints(4, 5, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // endPscNumField
                    endPscNumField = new JdbTextField();
                    endPscNumField.setColumns(8);
                    endPscNumField.setDataSet(masterDataSet);
                    endPscNumField.setColumnName("END_PSC_NUM");
                    priceCtrlPanel.add(endPscNumField, new GridBagConstraints(5, 5, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // prodCatIdLabel
                    prodCatIdLabel = new JLabel();
                    prodCatIdLabel.setText(DataModel.getDefault().getLabel("PSC.PROD_CAT_ID"));
                    priceCtrlPanel.add(prodCatIdLabel, new GridBagConstraints(1, 7, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // prodCatPanel
                    prodCatPanel = new JPanel();
                    prodCatPanel.setLayout(new BorderLayout());
                    priceCtrlPanel.add(prodCatPanel, new GridBagConstraints(2, 7, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    { // prodCatIdField
                        prodCatIdField = new JdbTextField();
                        prodCatIdField.setDataSet(masterDataSet);
                        prodCatIdField.setColumnName("PROD_CAT_ID");
                        prodCatPanel.add(prodCatIdField, BorderLayout.CENTER);
                    }
                    { // prodCatFindButton
                        prodCatFindButton = new JdbButton();
                        prodCatFindButton.setMargin(new Insets(0, 0, 0, 0));
                        prodCatFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/find.png")));
                        prodCatFindButton.setDataSet(masterDataSet);
                        prodCatFindButton.setColumnName("PROD_CAT_ID");
                        prodCatPanel.add(prodCatFindButton, BorderLayout.EAST);
                    }
                }

                { // prodCatNameLabel
                    prodCatNameLabel = new JLabel();
                    prodCatNameLabel.setText(DataModel.getDefault().getLabel("PROD_CAT.PROD_CAT_NAME"));
                    priceCtrlPanel.add(prodCatNameLabel, new GridBagConstraints(4, 7, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // prodCatNameField
                    prodCatNameField = new JdbTextField();
                    prodCatNameField.setEditable(false);
                    prodCatNameField.setDataSet(masterDataSet);
                    prodCatNameField.setColumnName("PROD_CAT_NAME");
                    priceCtrlPanel.add(prodCatNameField, new GridBagConstraints(5, 7, 1, 1, 0D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // ordTypeLabel
                    ordTypeLabel = new JLabel();
                    ordTypeLabel.setText(DataModel.getDefault().getLabel("PSC.ORD_TYPE"));
                    priceCtrlPanel.add(ordTypeLabel, new GridBagConstraints(7, 7, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // ordTypeCombo
                    ordTypeCombo = new JdbComboBox();
                    ordTypeCombo.setDataSet(masterDataSet);
                    ordTypeCombo.setColumnName("ORD_TYPE_DESC");
                    priceCtrlPanel.add(ordTypeCombo, new GridBagConstraints(8, 7, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // expdDateLabel
                    expdDateLabel = new JLabel();
                    expdDateLabel.setText(DataModel.getDefault().getLabel("PSC.EXPD_DATE"));
                    priceCtrlPanel.add(expdDateLabel, new GridBagConstraints(1, 9, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // expdDatePicker
                    expdDatePicker = new JdbDatePicker();
                    expdDatePicker.setDataSet(masterDataSet);
                    ((JTextField) expdDatePicker.getTextEditor()).setColumns(8);
                    expdDatePicker.setColumnName("EXPD_DATE");
                    priceCtrlPanel.add(expdDatePicker, new GridBagConstraints(2, 9, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // delivMthdLabel
                    delivMthdLabel = new JLabel();
                    delivMthdLabel.setText(DataModel.getDefault().getLabel("PSC.DELIV_MTHD"));
                    priceCtrlPanel.add(delivMthdLabel, new GridBagConstraints(4, 9, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // delivMthdCombo
                    delivMthdCombo = new JdbComboBox();
                    delivMthdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
                    delivMthdCombo.setDataSet(masterDataSet);
                    delivMthdCombo.setColumnName("DELIV_MTHD_DESC");
                    priceCtrlPanel.add(delivMthdCombo, new GridBagConstraints(5, 9, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // delivPstdLabel
                    delivPstdLabel = new JLabel();
                    delivPstdLabel.setText(DataModel.getDefault().getLabel("PSC.DELIV_PSTD"));
                    priceCtrlPanel.add(delivPstdLabel, new GridBagConstraints(7, 9, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // contractNoField2
                    contractNoField2 = new JdbTextField();
                    contractNoField2.setColumns(8);
                    contractNoField2.setDataSet(masterDataSet);
                    // contractNoField2 shows DELIV_PSTD and custRefField shows DELIV_DIST.
                    contractNoField2.setColumnName("DELIV_PSTD");
                    priceCtrlPanel.add(contractNoField2, new GridBagConstraints(8, 9, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // delivPvnLabel
                    delivPvnLabel = new JLabel();
                    delivPvnLabel.setText(DataModel.getDefault().getLabel("PSC.DELIV_PVN"));
                    priceCtrlPanel.add(delivPvnLabel, new GridBagConstraints(1, 11, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // delivPvnField
                    delivPvnField = new JdbTextField();
                    delivPvnField.setColumns(8);
                    delivPvnField.setDataSet(masterDataSet);
                    delivPvnField.setColumnName("DELIV_PVN");
                    priceCtrlPanel.add(delivPvnField, new GridBagConstraints(2, 11, 1, 1, 0D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // delivCtyLabel
                    delivCtyLabel = new JLabel();
                    delivCtyLabel.setText(DataModel.getDefault().getLabel("PSC.DELIV_CTY"));
                    priceCtrlPanel.add(delivCtyLabel, new GridBagConstraints(4, 11, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // delivCtyField
                    delivCtyField = new JdbTextField();
                    delivCtyField.setColumns(8);
                    delivCtyField.setDataSet(masterDataSet);
                    delivCtyField.setColumnName("DELIV_CTY");
                    priceCtrlPanel.add(delivCtyField, new GridBagConstraints(5, 11, 1, 1, 0D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // delivDistLabel
                    delivDistLabel = new JLabel();
                    delivDistLabel.setText(DataModel.getDefault().getLabel("PSC.DELIV_DIST"));
                    priceCtrlPanel.add(delivDistLabel, new GridBagConstraints(7, 11, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // custRefField
                    custRefField = new JdbTextField();
                    custRefField.setColumns(8);
                    custRefField.setDataSet(masterDataSet);
                    custRefField.setColumnName("DELIV_DIST");
                    priceCtrlPanel.add(custRefField, new GridBagConstraints(8, 11, 1, 1, 0D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // delivAddrLabel
                    delivAddrLabel = new JLabel();
                    delivAddrLabel.setText(DataModel.getDefault().getLabel("PSC.DELIV_ADDR"));
                    priceCtrlPanel.add(delivAddrLabel, new GridBagConstraints(1, 13, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // delivAddrPanel
                    delivAddrPanel = new JPanel();
                    delivAddrPanel.setLayout(new BorderLayout());
                    // The delivery address panel spans 7 columns so it runs across the whole row.
                    priceCtrlPanel.add(delivAddrPanel, new GridBagConstraints(2, 13, 7, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    { // custNameField
                        custNameField = new JdbTextField();
                        custNameField.setDataSet(masterDataSet);
                        // custNameField shows DELIV_ADDR. Its find button uses the DELIV_ADDR
                        // custom-edit listener.
                        custNameField.setColumnName("DELIV_ADDR");
                        delivAddrPanel.add(custNameField, BorderLayout.CENTER);
                    }
                    { // delivAddrFindButton
                        delivAddrFindButton = new JdbButton();
                        delivAddrFindButton.setMargin(new Insets(0, 0, 0, 0));
                        delivAddrFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/find.png")));
                        delivAddrFindButton.setColumnName("DELIV_ADDR");
                        delivAddrFindButton.setDataSet(masterDataSet);
                        delivAddrPanel.add(delivAddrFindButton, BorderLayout.EAST);
                    }
                }

                { // rcvrNameLabel
                    rcvrNameLabel = new JLabel();
                    rcvrNameLabel.setText(DataModel.getDefault().getLabel("PSC.RCVR_NAME"));
                    priceCtrlPanel.add(rcvrNameLabel, new GridBagConstraints(1, 15, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // rcvrNameField
                    rcvrNameField = new JdbTextField();
                    rcvrNameField.setColumns(8);
                    rcvrNameField.setDataSet(masterDataSet);
                    rcvrNameField.setColumnName("RCVR_NAME");
                    priceCtrlPanel.add(rcvrNameField, new GridBagConstraints(2, 15, 1, 1, 0D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // rcvrTelNumLabel
                    rcvrTelNumLabel = new JLabel();
                    rcvrTelNumLabel.setText(DataModel.getDefault().getLabel("PSC.RCVR_TEL_NUM"));
                    priceCtrlPanel.add(rcvrTelNumLabel, new GridBagConstraints(4, 15, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // rcvrTelNumField
                    rcvrTelNumField = new JdbTextField();
                    rcvrTelNumField.setColumns(8);
                    rcvrTelNumField.setDataSet(masterDataSet);
                    rcvrTelNumField.setColumnName("RCVR_TEL_NUM");
                    priceCtrlPanel.add(rcvrTelNumField, new GridBagConstraints(5, 15, 1, 1, 0D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // vdrFscalUnitCodeLabel
                    vdrFscalUnitCodeLabel = new JLabel();
                    vdrFscalUnitCodeLabel.setText(DataModel.getDefault().getLabel("VDR_FSCL_UNIT.VDR_FSCL_UNIT_CODE"));
                    priceCtrlPanel.add(vdrFscalUnitCodeLabel, new GridBagConstraints(1, 17, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // vdrFscalUnitCodeField
                    vdrFscalUnitCodeField = new JdbTextField();
                    vdrFscalUnitCodeField.setEditable(false);
                    vdrFscalUnitCodeField.setDataSet(masterDataSet);
                    vdrFscalUnitCodeField.setColumnName("VDR_FSCL_UNIT_CODE");
                    priceCtrlPanel.add(vdrFscalUnitCodeField, new GridBagConstraints(2, 17, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // vdrFscalUnitNameLabel
                    vdrFscalUnitNameLabel = new JLabel();
                    vdrFscalUnitNameLabel.setText(DataModel.getDefault().getLabel("VDR_FSCL_UNIT.VDR_FSCL_UNIT_NAME"));
                    priceCtrlPanel.add(vdrFscalUnitNameLabel, new GridBagConstraints(4, 17, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // vdrFscalUnitNameField
                    vdrFscalUnitNameField = new JdbTextField();
                    vdrFscalUnitNameField.setEditable(false);
                    vdrFscalUnitNameField.setDataSet(masterDataSet);
                    vdrFscalUnitNameField.setColumnName("VDR_FSCL_UNIT_NAME");
                    priceCtrlPanel.add(vdrFscalUnitNameField, new GridBagConstraints(5, 17, 4, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // vdeFscalUnitCodeLabel
                    vdeFscalUnitCodeLabel = new JLabel();
                    vdeFscalUnitCodeLabel.setText(DataModel.getDefault().getLabel("VDE_FSCL_UNIT.VDE_FSCL_UNIT_CODE"));
                    priceCtrlPanel.add(vdeFscalUnitCodeLabel, new GridBagConstraints(1, 19, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // vdeFscalUnitCodeField
                    vdeFscalUnitCodeField = new JdbTextField();
                    vdeFscalUnitCodeField.setEditable(false);
                    vdeFscalUnitCodeField.setDataSet(masterDataSet);
                    vdeFscalUnitCodeField.setColumnName("VDE_FSCL_UNIT_CODE");
                    priceCtrlPanel.add(vdeFscalUnitCodeField, new GridBagConstraints(2, 19, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // vdeFscalUnitNameLabel
                    vdeFscalUnitNameLabel = new JLabel();
                    vdeFscalUnitNameLabel.setText(DataModel.getDefault().getLabel("VDE_FSCL_UNIT.VDE_FSCL_UNIT_NAME"));
                    priceCtrlPanel.add(vdeFscalUnitNameLabel, new GridBagConstraints(4, 19, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // vdeFscalUnitNameField
                    vdeFscalUnitNameField = new JdbTextField();
                    vdeFscalUnitNameField.setEditable(false);
                    vdeFscalUnitNameField.setDataSet(masterDataSet);
                    vdeFscalUnitNameField.setColumnName("VDE_FSCL_UNIT_NAME");
                    priceCtrlPanel.add(vdeFscalUnitNameField, new GridBagConstraints(5, 19, 4, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // puGenLabel
                    puGenLabel = new JLabel();
                    puGenLabel.setText(DataModel.getDefault().getLabel("PSC.PUC_GEN"));
                    priceCtrlPanel.add(puGenLabel, new GridBagConstraints(1, 21, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // pucGenField
                    pucGenField = new JdbTextField();
                    pucGenField.setColumns(8);
                    pucGenField.setEditable(false);
                    pucGenField.setDataSet(masterDataSet);
                    pucGenField.setColumnName("PUC_GEN_DESC");
                    priceCtrlPanel.add(pucGenField, new GridBagConstraints(2, 21, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // afBndLabel
                    afBndLabel = new JLabel();
                    afBndLabel.setText(DataModel.getDefault().getLabel("SLC.AF_BND"));
                    priceCtrlPanel.add(afBndLabel, new GridBagConstraints(4, 21, 1, 1, 0D, 0D, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // afBndDescField
                    afBndDescField = new JdbTextField();
                    afBndDescField.setColumns(8);
                    afBndDescField.setEditable(false);
                    afBndDescField.setDataSet(masterDataSet);
                    afBndDescField.setColumnName("AF_BND_DESC");
                    priceCtrlPanel.add(afBndDescField, new GridBagConstraints(5, 21, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // puFwddLabel
                    puFwddLabel = new JLabel();
                    puFwddLabel.setText(DataModel.getDefault().getLabel("SLC.PU_FWDD"));
                    priceCtrlPanel.add(puFwddLabel, new GridBagConstraints(7, 21, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // amountField
                    // amountField shows PU_FWDD_DESC.
                    amountField = new JdbTextField();
                    amountField.setEditable(false);
                    amountField.setDataSet(masterDataSet);
                    amountField.setColumnName("PU_FWDD_DESC");
                    priceCtrlPanel.add(amountField, new GridBagConstraints(8, 21, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // afBndTimeLabel
                    afBndTimeLabel = new JLabel();
                    afBndTimeLabel.setText(DataModel.getDefault().getLabel("SLC.AF_BND_TIME"));
                    priceCtrlPanel.add(afBndTimeLabel, new GridBagConstraints(1, 23, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // afBndTimeField
                    afBndTimeField = new JdbTextField();
                    afBndTimeField.setEditable(false);
                    afBndTimeField.setDataSet(masterDataSet);
                    afBndTimeField.setColumnName("AF_BND_TIME");
                    priceCtrlPanel.add(afBndTimeField, new GridBagConstraints(2, 23, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }

                { // opTimeLabel
                    opTimeLabel = new JLabel();
                    opTimeLabel.setText(DataModel.getDefault().getLabel("PSC.OP_TIME"));
                    priceCtrlPanel.add(opTimeLabel, new GridBagConstraints(4, 23, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // opTimeField
                    opTimeField = new JdbTextField();
                    opTimeField.setDataSet(masterDataSet);
                    opTimeField.setColumnName("OP_TIME");
                    opTimeField.setEditable(false);
                    priceCtrlPanel.add(opTimeField, new GridBagConstraints(5, 23, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // chkTimeLabel
                    chkTimeLabel = new JLabel();
                    chkTimeLabel.setText(DataModel.getDefault().getLabel("SLC.CHK_TIME"));
                    priceCtrlPanel.add(chkTimeLabel, new GridBagConstraints(7, 23, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // chkTimeField
                    chkTimeField = new JdbTextField();
                    chkTimeField.setDataSet(masterDataSet);
                    chkTimeField.setEditable(false);
                    chkTimeField.setColumnName("CHK_TIME");
                    priceCtrlPanel.add(chkTimeField, new GridBagConstraints(8, 23, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // baseSlcNumLabel
                    baseSlcNumLabel = new JLabel();
                    baseSlcNumLabel.setText(DataModel.getDefault().getLabel("SLC.BASE_SLC_NUM"));
                    priceCtrlPanel.add(baseSlcNumLabel, new GridBagConstraints(1, 25, 1, 1, 0D, 0D,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // codeField
                    // codeField shows BASE_SLC_NUM and is read-only. Its mouse listener is how the
                    // base contract is reached.
                    codeField = new JdbTextField();
                    codeField.setColumns(8);
                    codeField.setDataSet(masterDataSet);
                    codeField.setEditable(false);
                    codeField.setColumnName("BASE_SLC_NUM");
                    codeField.addMouseListener(new BaseSlcNumFieldMouseListener());
                    priceCtrlPanel.add(codeField, new GridBagConstraints(2, 25, 1, 1, 0D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ctrlFooterPanel
                    ctrlFooterPanel = new JPanel();
                    priceCtrlPanel.add(ctrlFooterPanel, new GridBagConstraints(1, 26, 8, 1, 1D, 1D,
                            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                }
            }

            { // remarksPanel
                remarksPanel = new JPanel();
                remarksPanel.setLayout(new BorderLayout());
                detailPane.addTab(DataModel.getDefault().getCaption("PSC.REMARKS"), null, remarksPanel, null);
                { // remarksScrollPane
                    remarksScrollPane = new JScrollPane();
                    remarksPanel.add(remarksScrollPane);
                    { // remarkArea
                        remarkArea = new JdbTextArea();
                        remarkArea.setDataSet(masterDataSet);
                        remarkArea.setColumnName("REMARKS");
                        remarksScrollPane.setViewportView(remarkArea);
                    }
                }
            }
            {
                detailFooterInnerPanel = new JPanel();
                detailFooterInnerPanel.setLayout(new BorderLayout());
                detailFooterPanel.add(detailFooterInnerPanel, BorderLayout.NORTH);
                {
                    pssInfoPanel = new PssInfoPanel();
                    // The assist panels start hidden. The check-box item listeners show or hide
                    // them.
                    pssInfoPanel.setVisible(false);
                    detailFooterInnerPanel.add(pssInfoPanel, BorderLayout.NORTH);
                }
                {
                    productInputPanel = new ProductInputPanel();
                    detailFooterInnerPanel.add(productInputPanel, BorderLayout.SOUTH);
                    productInputPanel.setVisible(false);
                }
            }

            {
                productBxiWrapPanel = new JPanel();
                productBxiWrapPanel.setLayout(new BorderLayout());
                // The box-item input panel goes in the box-item footer, above its summary.
                bxiFooterPanel.add(productBxiWrapPanel, BorderLayout.NORTH);
                {
                    productBxiInputPanel = new ProductBxiInputPanel();
                    productBxiWrapPanel.add(productBxiInputPanel, BorderLayout.SOUTH);
                    productBxiInputPanel.setVisible(false);
                }
            }
            {
                mainToolBarControlPaddingPanel.setLayout(new BorderLayout());
                { // caAssisInfoCheckBox
                    caAssisInfoCheckBox = new JCheckBox();
                    caAssisInfoCheckBox.addItemListener(new CaAssisInfoCheckItemListener());
                    caAssisInfoCheckBox.setText(DataModel.getDefault().getCaption("CA"));
                    mainToolBarControlPaddingPanel.add(caAssisInfoCheckBox, BorderLayout.EAST);
                }
                // A weight x of 1 with EAST anchoring pins the CA check box to the right-hand end
                // of the main toolbar.
                mainToolBarControlPanel.add(mainToolBarControlPaddingPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }
            {
                // confirmMenuItem
                confirmMenuItem = new JMenuItem();
                confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
                // The text is set before setAction, so the action's name replaces it. Menu items
                // that set their text after setAction keep the caption given here.
                confirmMenuItem.setAction(confirmAction);
                extOpMenu.add(confirmMenuItem);
            }
            {
                // redoMenuItem
                redoMenuItem = new JMenuItem();
                redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
                redoMenuItem.setAction(redoAction);
                extOpMenu.add(redoMenuItem);
            }
            {
                extOpMenu.addSeparator();
            }
            {
                checkMenuItem = new JMenuItem();
                checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
                checkMenuItem.setAction(checkAction);
                extOpMenu.add(checkMenuItem);
            }
            {
                uncheckMenuItem = new JMenuItem();
                uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
                uncheckMenuItem.setAction(uncheckAction);
                extOpMenu.add(uncheckMenuItem);
            }
            {
                extOpMenu.addSeparator();
            }
            {
                closeMenuItem = new JMenuItem();
                closeMenuItem.setText(DataModel.getDefault().getCaption("CLOSE"));
                closeMenuItem.setAction(closeAction);
                extOpMenu.add(closeMenuItem);
            }
            {
                reuseMenuItem = new JMenuItem();
                reuseMenuItem.setAction(reuseAction);
                reuseMenuItem.setText(DataModel.getDefault().getCaption("REUSE"));
                extOpMenu.add(reuseMenuItem);
            }
            {
                extOpMenu.addSeparator();
            }
            {
                suspendMenuItem = new JMenuItem();
                suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
                suspendMenuItem.setAction(suspendAction);
                extOpMenu.add(suspendMenuItem);
            }
            {
                resumeMenuItem = new JMenuItem();
                resumeMenuItem.setAction(resumeAction);
                resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
                extOpMenu.add(resumeMenuItem);
            }

            {
                extOpMenu.addSeparator();
            }
            {
                abolishMenuItem = new JMenuItem();
                abolishMenuItem.setAction(abolishAction);
                abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
                extOpMenu.add(abolishMenuItem);
            }
            {
                extOpMenu.addSeparator();
            }
            {
                importMenuItem = new JMenuItem();
                importMenuItem.setAction(srcDocGenerateAction);
                importMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("IMPORT_OBJECT"),
                        DataModel.getDefault().getCaption("SOURCE_DOCUMENT")));
                extOpMenu.add(importMenuItem);
            }
            {
                extOpMenu.addSeparator();
            }
            {
                adjustMenuItem = new JMenuItem();
                adjustMenuItem.setAction(adjustAction);
                adjustMenuItem.setText(DataModel.getDefault().getCaption("ADJUST"));
                extOpMenu.add(adjustMenuItem);
            }
            {
                historyMenuItem = new JMenuItem();
                historyMenuItem.setAction(adjustHistoryAction);
                historyMenuItem.setText(DataModel.getDefault().getCaption("HISTORY"));
                extOpMenu.add(historyMenuItem);
            }
            {
                extOpMenu.addSeparator();
            }

            {
                addMenuItem = new JMenuItem();
                addMenuItem.setAction(joinPurchaseAction);
                addMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("JOIN_TO"), DataModel
                        .getDefault().getCaption("PURCHASE")));
                extOpMenu.add(addMenuItem);
            }
            {
                editMenuItem = new JMenuItem();
                editMenuItem.setAction(quitPurchaseAction);
                editMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("BREAK_AWAY_FROM"),
                        DataModel.getDefault().getCaption("PURCHASE")));
                extOpMenu.add(editMenuItem);
            }
            {
                deleteMenuItem = new JMenuItem();
                deleteMenuItem.setAction(finishPurchaseAction);
                deleteMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"),
                        DataModel.getDefault().getCaption("PURCHASE")));
                extOpMenu.add(deleteMenuItem);
            }
            {
                extOpMenuItem = new JMenuItem();
                extOpMenuItem.setAction(restartPurchaseAction);
                extOpMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("RESTART_ACTION"),
                        DataModel.getDefault().getCaption("PURCHASE")));
                extOpMenu.add(extOpMenuItem);
            }

            {
                extOpMenu.addSeparator();
            }
            {
                turnToPurchaseMenuItem = new JMenuItem();
                turnToPurchaseMenuItem.setAction(turnToPurchaseAction);
                turnToPurchaseMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("TRANSFER_TO"),
                        DataModel.getDefault().getCaption("PURCHASE")));
                extOpMenu.add(turnToPurchaseMenuItem);
            }

            {
                progressPanel = new JPanel();
                formFooterPanel.add(progressPanel, BorderLayout.WEST);
            }
            {
                caInfoPanel = new CaInfoPanel();
                caInfoPanel.setVisible(false);
                formFooterPanel.add(caInfoPanel, BorderLayout.NORTH);
            }

            { // progressDescLabel
                progressDescLabel = new JdbLabel();
                progressPanel.add(progressDescLabel);
                progressDescLabel.setDataSet(masterDataSet);
                progressDescLabel.setColumnName("PROGRESS_DESC");
            }
            {
                suspendedLabel = new JLabel();
                // The suspended, cancelled and renewed labels are always added. Showing or hiding
                // them by record state is left to other code.
                suspendedLabel.setForeground(SystemColor.RED);
                suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
                progressPanel.add(suspendedLabel);
            }
            {
                cancelledLabel = new JLabel();
                cancelledLabel.setForeground(SystemColor.RED);
                cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
                progressPanel.add(cancelledLabel);
            }
            {
                renewedLabel = new JLabel();
                renewedLabel.setForeground(SystemColor.RED);
                progressPanel.add(renewedLabel);
                renewedLabel.setText(DataModel.getDefault().getCaption("PSC.RENEWED"));
            }
            { // footerInfoPanel
                footerInfoPanel = new JPanel();
                gridBagLayout = new GridBagLayout();
                gridBagLayout.rowHeights = new int[] { 5, 0, 5 };
                gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
                footerInfoPanel.setLayout(gridBagLayout);
                formFooterPanel.add(footerInfoPanel, BorderLayout.EAST);
                { // oprLabel
                    oprLabel = new JLabel();
                    footerInfoPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
                }

                { // oprCodeLabel
                    oprCodeLabel = new JdbLabel();
                    oprCodeLabel.setDataSet(masterDataSet);
                    oprCodeLabel.setColumnName("OPR_CODE");
                    footerInfoPanel.add(oprCodeLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // oprNameLabel
                    oprNameLabel = new JdbLabel();
                    footerInfoPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                    oprNameLabel.setDataSet(masterDataSet);
                    oprNameLabel.setColumnName("OPR_NAME");
                }
                { // chkrLabel
                    chkrLabel = new JLabel();
                    footerInfoPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
                }

                { // chkrNumLabel
                    // The checker-number and binder-number labels are kept in locals because
                    // nothing else needs to reach them after binding.
                    JdbLabel chkrNumLabel = new JdbLabel();
                    chkrNumLabel.setDataSet(masterDataSet);
                    chkrNumLabel.setColumnName("CHKR_NUM");
                    footerInfoPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // chkrNameLabel
                    chkrNameLabel = new JdbLabel();
                    footerInfoPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                    chkrNameLabel.setDataSet(masterDataSet);
                    chkrNameLabel.setColumnName("CHKR_NAME");
                }
                { // afBndrLabel
                    afBndrLabel = new JLabel();
                    footerInfoPanel.add(afBndrLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                    afBndrLabel.setText(DataModel.getDefault().getLabel("AF_BNDR"));
                }

                { // afBndrNumLabel
                    JdbLabel afBndrNumLabel = new JdbLabel();
                    afBndrNumLabel.setDataSet(masterDataSet);
                    afBndrNumLabel.setColumnName("AF_BNDR_NUM");
                    footerInfoPanel.add(afBndrNumLabel, new GridBagConstraints(12, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // afBndrNameLabel
                    afBndrNameLabel = new JdbLabel();
                    footerInfoPanel.add(afBndrNameLabel, new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                    afBndrNameLabel.setDataSet(masterDataSet);
                    afBndrNameLabel.setColumnName("AF_BNDR_NAME");
                }
            }

            { // footerExtendedPanel
                gridBagLayout = new GridBagLayout();
                gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
                footerExtendedPanel.setLayout(gridBagLayout);
                { // ttlQtyFooterLabel
                    ttlQtyFooterLabel = new JLabel();
                    ttlQtyFooterLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
                    footerExtendedPanel.add(ttlQtyFooterLabel, new GridBagConstraints(1, 0, 1, 1, 0D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlQtySumLabel
                    ttlQtySumLabel = new JdbLabel();
                    ttlQtySumLabel.setText("0");
                    ttlQtySumLabel.setDataSet(masterDataSet);
                    // These footer labels bind to the whole-set aggregates TTL_QTY_SUM and
                    // TTL_VAL_SUM, not to the current row.
                    ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
                    footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlValFooterLabel
                    ttlValFooterLabel = new JLabel();
                    ttlValFooterLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
                    footerExtendedPanel.add(ttlValFooterLabel, new GridBagConstraints(4, 0, 1, 1, 0D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // ttlValLabel2
                    ttlValLabel2 = new JdbLabel();
                    ttlValLabel2.setText("0");
                    ttlValLabel2.setDataSet(masterDataSet);
                    ttlValLabel2.setColumnName("TTL_VAL_SUM");
                    footerExtendedPanel.add(ttlValLabel2, new GridBagConstraints(5, 0, 1, 1, 0D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
                { // footerSpacerPanel
                    footerSpacerPanel = new JPanel();
                    footerExtendedPanel.add(footerSpacerPanel, new GridBagConstraints(6, 0, 1, 1, 1D, 0D,
                            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
            }
        }
        // --- End of panels ---
    }
}
