package com.jalratro.crosslink.logistics.delivering.client;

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
import com.jalratro.workbench.panelbase.PropertyListPanel;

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
import javax.swing.JTextField;
import javax.swing.JToolBar;

public class GoodsDeliveryNoteFrame extends MasterDetailFrame
{
  private JCheckBox boxAssisCheckBox;

  private JdbComboBox instStlCombo;
  private JLabel instStlLabel;
  private JdbTextField costField;
  private JdbTextField retailPriceField;
  private JdbTextField ttlTaxField;
  private JdbTextField ttlRwdField;
  private JLabel ttlCostLabel;
  private JLabel ttlMkvLabel;
  private JLabel ttlTaxLabel;
  private JLabel ttlRwdLabel;
  private JPanel footerFillerPanel;
  private JdbLabel footerTtlValValue;
  private JLabel footerTtlValLabel;
  private JdbLabel footerTtlQtyValue;
  private JdbLabel detailValSumLabel;
  private JLabel detailTtlValLabel;
  private JLabel footerTtlQtyLabel;
  private JdbTextField fnlPriceField;
  private JLabel ttlValLabel;
  private JdbTextField ttlPackField;
  private JLabel ttlPackLabel;
  private JdbTextField ttlBoxField;
  private JLabel ttlBoxLabel;
  private JdbTextField ttlQtyField;
  private JLabel ttlQtyLabel;
  private JdbTextField ttlExpdBoxField;
  private JLabel ttlExpdBoxLabel;
  private JdbTextField ttlExpdQtyField;
  private JLabel ttlExpdQtyLabel;
  private JdbLabel bxiTtlBoxValue;
  private JLabel bxiTtlBoxLabel;
  private JLabel bxiTtlQtyLabel;
  private JdbLabel boxQtySumLabel;
  private JLabel boxValLabel;
  private JdbLabel boxValSumLabel;
  private JLabel bxiTtlExpdQtyLabel;
  private JdbLabel bxiTtlExpdQtyValue;
  private JLabel bxiTtlExpdBoxLabel;
  private JdbLabel bxiTtlExpdBoxValue;
  private JLabel ttlWgtLabel;
  private JdbTextField ttlWgtField;
  private JdbTextField ftchFinTimeField;
  private JLabel ftchFinTimeLabel;
  private JdbTextField ftchStTimeField;
  private JLabel ftchStTimeLabel;
  private JdbTextField ftchNameField;
  private JLabel ftchNameLabel;
  private JdbTextField ftchNumField;
  private JLabel ftchNumLabel;
  private JdbLabel detailExpdQtySumLabel;
  private JLabel detailTtlExpdQtyLabel;
  private JdbTextField endUnitNameField;
  private JLabel endUnitNameLabel;
  private JdbButton endUnitCodeButton;
  private JdbTextField endUnitCodeField;
  private JPanel endUnitPanel;
  private JLabel endUnitCodeLabel;
  private JdbTextField endWarehNameField;
  private JLabel endWarehNameLabel;
  private JdbButton endWarehNumButton;
  private JdbTextField endWarehNumField;
  private JPanel endWarehPanel;
  private JLabel endWarehNumLabel;
  private JMenuItem extOpMenuItem1;
  private JMenuItem extOpMenuItem2;
  private JMenuItem extOpMenuItem3;
  private JMenuItem extOpMenuItem4;
  private JMenuItem extOpMenuItem5;
  private JMenuItem extOpMenuItem6;
  private JMenuItem extOpMenuItem7;
  private JMenuItem extOpMenuItem8;
  private JMenuItem extOpMenuItem9;
  private JMenuItem extOpMenuItem10;
  private JMenuItem extOpMenuItem11;
  private JMenuItem extOpMenuItem12;
  private JMenuItem extOpMenuItem13;
  private JMenuItem extOpMenuItem14;
  private JCheckBox detailSpreadCheckBox;
  private JCheckBox businessOptionBox1;
  private JCheckBox businessOptionBox2;
  private JCheckBox detailAssisInfoCheckBox;
  private JdbTextArea remarkArea;
  private JdbButton rcvWarehCodeButton;
  private JdbButton rcvUnitCodeButton;
  private JdbComboBox delivMthdCombo;
  private JdbTextField rcvWarehCodeField;
  private JPanel rcvWarehPanel;
  private JdbTextField rcvUnitCodeField;
  private JPanel rcvUnitPanel;
  private JPanel basicSpacerPanel;
  private JLabel delivRsnLabel;
  private JdbComboBox delivRsnCombo;
  private JLabel cnsnTimeLabel;
  private JLabel cngnrNameLabel;
  private JLabel cngnrNumLabel;
  private JdbTextField cnsnTimeField;
  private JdbTextField cngnrNameField;
  private JdbTextField cngnrNumField;
  private JdbTextField delivTimeField;
  private JdbTextField dlvrNameField;
  private JdbTextField dlvrNumField;
  private JLabel delivTimeLabel;
  private JLabel dlvrNameLabel;
  private JLabel statusLabel;
  private JdbComboBox rckReqdCombo;
  private JdbComboBox pickReqdCombo;
  private JLabel rckReqdLabel;
  private JdbComboBox boxSchdCombo;
  private JLabel boxSchdLabel;
  private JLabel pickReqdLabel;
  private JLabel csbNumLabel;
  private JLabel cnsnReqdLabel;
  private JdbTextField csbDocNumField;
  private JdbTextField vwcDocNumField;
  private JdbComboBox cnsnReqdCombo;
  private JdbComboBox vehReqdCombo;
  private JLabel statusLabel2;
  private JLabel vehReqdLabel;
  private JPanel deliverFillerPanel;
  private JdbTextField delivAddrField;
  private JPanel delivAddrPanel;
  private JdbButton delivAddrButton;
  private JdbTextField consigneeField;
  private JdbTextField rcvFsclUnitNameField;
  private JdbTextField rcvFsclUnitCodeField;
  private JdbTextField boxCodeField;
  private JdbTextField rcvUnitNameField;
  private JLabel delivPvnLabel;
  private JdbTextField delivPvnField;
  private JLabel delivCtyLabel;
  private JdbTextField contactField;
  private JLabel infoLabel;
  private JdbTextField delivDistField;
  private JLabel rcvrNameLabel;
  private JdbTextField rcvrNameField;
  private JLabel rcvrTelNumLabel;
  private JdbTextField rcvrTelNumField;
  private JLabel delivAddrLabel;
  private JLabel delivPstdLabel;
  private JLabel delivMthdLabel;
  private JLabel rcvFsclUnitNameLabel;
  private JLabel rcvFsclUnitCodeLabel;
  private JLabel rcvWarehNameLabel;
  private JLabel rcvWarehCodeLabel;
  private JLabel rcvUnitNameLabel;
  private JLabel rcvUnitCodeLabel;
  private JPanel deliverTabPanel;
  private JdbTextField cntrNumField;
  private JLabel cntrNumLabel;
  private JdbTextField ldgStbNumField;
  private JLabel ldgStbNumLabel;
  private JdbTextField fsclDelivModeField;
  private JLabel fsclDelivModeLabel;
  private JdbComboBox fsclDateAptdCombo;
  private JLabel fsclDateAptdLabel;
  private JdbTextField fsclUnitNameField;
  private JdbTextField fsclUnitCodeField;
  private JLabel fsclUnitNameLabel;
  private JPanel footerLeftPanel;

  private void initComponents() throws Exception {
    // The lookup data sets are created first because the pick-list columns below take them as
    // arguments; each one is passed by reference and is still empty here, so descriptions resolve
    // only once something fills them.
    partDataSet = new StorageDataSet();
    delivModeDataSet = new StorageDataSet();
    lineDataSet = new StorageDataSet();
    sysCodeDataSet = new StorageDataSet();
    codeDataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    deliveryModeDataSet = new StorageDataSet();
    priceDataSet = new StorageDataSet();
    splitDataSet = new StorageDataSet();
    boxDataSet2 = new StorageDataSet();
    boxPriceDataSet = new StorageDataSet();
    extraDataSet = new StorageDataSet();

    // A column with setVisible(0) is kept in the data set but hidden from bound tables. The ID
    // columns stay in the row so their code and name partners can be resolved and saved.
    Column gDNStbId = new Column();
    gDNStbId.setVisible(0);
    gDNStbId.setModel("GDN.UNIT_ID");
    Column sysUnitUnitCode = new Column();
    sysUnitUnitCode.setModel("SYS_UNIT.UNIT_CODE");
    sysUnitUnitCode.setVisible(0);
    Column sysUnitUnitName = new Column();
    sysUnitUnitName.setVisible(0);
    sysUnitUnitName.setModel("SYS_UNIT.UNIT_NAME");
    Column sTBStbNum1 = new Column();
    sTBStbNum1.setModel("STB.STB_NUM");
    Column sTBDocDate1 = new Column();
    sTBDocDate1.setModel("STB.DOC_DATE");
    Column sTBFsclDate1 = new Column();
    sTBFsclDate1.setModel("STB.FSCL_DATE");
    Column wAREHWarehId1 = new Column();
    wAREHWarehId1.setVisible(0);
    wAREHWarehId1.setModel("STB.WAREH_ID");
    Column wAREHWarehNum1 = new Column();
    // Custom-editable with a custom-edit listener: the listener supplies the lookup, which the
    // find button on the same column opens. The change listener reacts once a warehouse number has
    // been chosen.
    wAREHWarehNum1.setCustomEditable(true);
    wAREHWarehNum1.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
    wAREHWarehNum1.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
    wAREHWarehNum1.setModel("WAREH.WAREH_NUM");
    Column wAREHWarehName = new Column();
    wAREHWarehName.setModel("WAREH.WAREH_NAME");
    Column wAREHUidAdopted = new Column();
    wAREHUidAdopted.setModel("WAREH.UID_ADOPTED");
    wAREHUidAdopted.setVisible(0);
    Column sYSCODEDESCUidAdoptedDesc = new Column();
    sYSCODEDESCUidAdoptedDesc.setModel("SYS_CODE_DESC.UID_ADOPTED_DESC");
    // Shows the description of the hidden UID_ADOPTED code. It is looked up where CODE in
    // sysCodeDataSet equals this row's UID_ADOPTED, and DESCRIPTION is copied into this column.
    sYSCODEDESCUidAdoptedDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"UID_ADOPTED"},
        "DESCRIPTION",
        true));

    Column sTBFsclUnitId = new Column();
    sTBFsclUnitId.setVisible(0);
    sTBFsclUnitId.setModel("STB.FSCL_UNIT_ID");
    Column fSCLUNITFsclUnitCode = new Column();
    fSCLUNITFsclUnitCode.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
    Column fSCLUNITFsclUnitName = new Column();
    fSCLUNITFsclUnitName.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
    Column sTBLgcWarehId = new Column();
    sTBLgcWarehId.setVisible(0);
    sTBLgcWarehId.setModel("STB.LGC_WAREH_ID");
    Column lGCWAREHLgcWarehNum1 = new Column();
    lGCWAREHLgcWarehNum1.setModel("LGC_WAREH.LGC_WAREH_NUM");
    lGCWAREHLgcWarehNum1.addColumnCustomEditListener(new MasterDataSetLgcWarehNumColumnCustomEditListener());
    lGCWAREHLgcWarehNum1.addColumnChangeListener(new MasterDataSetLgcWarehNumColumnChangeListener());
    Column lGCWAREHLgcWarehName = new Column();
    lGCWAREHLgcWarehName.setModel("LGC_WAREH.LGC_WAREH_NAME");
    Column sTBDrType1 = new Column();
    sTBDrType1.setVisible(0);
    sTBDrType1.setModel("STB.DR_TYPE");
    Column sTBSrcDocType1 = new Column();
    // The listener is added before setModel. The order of these two calls differs between columns
    // in this method.
    sTBSrcDocType1.addColumnChangeListener(new MasterDataSetSrcDocTypeColumnChangeListener());
    sTBSrcDocType1.setVisible(0);
    sTBSrcDocType1.setModel("STB.SRC_DOC_TYPE");
    Column sYSCODEDESCSrcDocTypeDesc1 = new Column();
    // The source-document type descriptions come from lineDataSet, not sysCodeDataSet. Each pick
    // list names its own lookup set, so filling the wrong set leaves these descriptions blank.
    sYSCODEDESCSrcDocTypeDesc1.setPickList(new PickListDescriptor(lineDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"SRC_DOC_TYPE"},
        "DESCRIPTION",
        true));
    sYSCODEDESCSrcDocTypeDesc1.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");

    Column sTBSrcDocUnitId1 = new Column();
    sTBSrcDocUnitId1.setVisible(0);
    sTBSrcDocUnitId1.setModel("STB.SRC_DOC_UNIT_ID");
    Column sRCDOCUNITSrcDocUnitCode1 = new Column();
    sRCDOCUNITSrcDocUnitCode1.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE");
    sRCDOCUNITSrcDocUnitCode1.setVisible(0);
    Column sRCDOCUNITSrcDocUnitName1 = new Column();
    sRCDOCUNITSrcDocUnitName1.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");
    sRCDOCUNITSrcDocUnitName1.setVisible(0);
    Column sTBSrcDocNum1 = new Column();
    sTBSrcDocNum1.addColumnCustomEditListener(new MasterDataSetSrcDocNumColumnCustomEditListener());
    sTBSrcDocNum1.addColumnChangeListener(new MasterDataSetSrcDocNumColumnChangeListener());
    sTBSrcDocNum1.setModel("STB.SRC_DOC_NUM");
    Column sTBCntrNum1 = new Column();
    sTBCntrNum1.setModel("STB.CNTR_NUM");
    Column sTBLdgStbNum1 = new Column();
    sTBLdgStbNum1.setModel("STB.LDG_STB_NUM");
    Column wAREHAstAdopted = new Column();
    wAREHAstAdopted.setVisible(0);
    wAREHAstAdopted.setModel("WAREH.AST_ADOPTED");
    Column wAREHBstAdopted1 = new Column();
    wAREHBstAdopted1.setVisible(0);
    wAREHBstAdopted1.setModel("WAREH.BST_ADOPTED");
    Column sTBLocAdopted = new Column();
    sTBLocAdopted.setVisible(0);
    sTBLocAdopted.setModel("STB.LOC_ADOPTED");
    Column sYSCODEDESCLocAdoptedDesc = new Column();
    sYSCODEDESCLocAdoptedDesc.setPickList(new PickListDescriptor(
        sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"LOC_ADOPTED"},
        "DESCRIPTION",
        true));
    sYSCODEDESCLocAdoptedDesc.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");

    Column sTBBrdgMode = new Column();
    sTBBrdgMode.setModel("STB.BRDG_MODE");
    sTBBrdgMode.setVisible(0);
    Column sYSCODEDESCBrdgModeDesc = new Column();
    // The bridge-mode descriptions are read from boxDataSet2.
    sYSCODEDESCBrdgModeDesc.setPickList(new PickListDescriptor(boxDataSet2,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"BRDG_MODE"},
        "DESCRIPTION",
        true));
    sYSCODEDESCBrdgModeDesc.setModel("SYS_CODE_DESC.BRDG_MODE_DESC");

    Column sTBLocId = new Column();
    sTBLocId.setVisible(0);
    sTBLocId.setModel("STB.LOC_ID");
    Column wAREHLOCLocNum = new Column();
    wAREHLOCLocNum.setModel("WAREH_LOC.LOC_NUM");
    wAREHLOCLocNum.addColumnCustomEditListener(new MasterDataSetLocNumColumnCustomEditListener());
    wAREHLOCLocNum.addColumnChangeListener(new MasterDataSetLocNumColumnChangeListener());

    Column sTBBxiEnabled1 = new Column();
    sTBBxiEnabled1.setVisible(0);
    // The change listener on the hidden BXI_ENABLED code fires when the combo changes it through
    // the BXI_ENABLED_DESC pick list.
    sTBBxiEnabled1.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());

    sTBBxiEnabled1.setModel("STB.BXI_ENABLED");
    Column sYSCODEDESCBxiEnabledDesc1 = new Column();
    sYSCODEDESCBxiEnabledDesc1.setPickList(new PickListDescriptor(
        sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"BXI_ENABLED"},
        "DESCRIPTION",
        true));
    sYSCODEDESCBxiEnabledDesc1.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

    Column sTBBoxReqd1 = new Column();
    sTBBoxReqd1.addColumnChangeListener(new MasterDataSetBoxReqdColumnChangeListener());
    sTBBoxReqd1.setVisible(0);

    sTBBoxReqd1.setModel("STB.BOX_REQD");
    Column sYSCODEDESCBoxReqdDesc = new Column();
    sYSCODEDESCBoxReqdDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"BOX_REQD"},
        "DESCRIPTION",
        true));
    sYSCODEDESCBoxReqdDesc.setModel("SYS_CODE_DESC.BOX_REQD_DESC");

    Column sTBTtlExpdQty = new Column();
    sTBTtlExpdQty.setModel("STB.TTL_EXPD_QTY");
    Column sTBTtlQty1 = new Column();
    sTBTtlQty1.setModel("STB.TTL_QTY");
    Column sTBTtlExpdBox = new Column();
    sTBTtlExpdBox.setModel("STB.TTL_EXPD_BOX");
    Column sTBTtlBox = new Column();
    sTBTtlBox.setModel("STB.TTL_BOX");
    Column sTBTtlPack = new Column();
    sTBTtlPack.setModel("STB.TTL_PACK");
    Column sTBTtlVal1 = new Column();
    sTBTtlVal1.setModel("STB.TTL_VAL");
    Column sTBTtlRwd1 = new Column();
    sTBTtlRwd1.setModel("STB.TTL_RWD");
    Column sTBTtlTax = new Column();
    sTBTtlTax.setModel("STB.TTL_TAX");
    Column sTBTtlMkv = new Column();
    sTBTtlMkv.setModel("STB.TTL_MKV");
    Column sTBTtlCost1 = new Column();
    sTBTtlCost1.setModel("STB.TTL_COST");
    Column sTBCostChg1 = new Column();
    sTBCostChg1.setVisible(0);
    sTBCostChg1.setModel("STB.COST_CHG");
    Column sTBTtlWgt1 = new Column();
    sTBTtlWgt1.setModel("STB.TTL_WGT");
    Column sTBPostCtrl1 = new Column();
    sTBPostCtrl1.setVisible(0);
    sTBPostCtrl1.setModel("STB.POST_CTRL");
    Column sTBOprId = new Column();
    sTBOprId.setVisible(0);
    sTBOprId.setModel("STB.OPR_ID");
    Column OPRLinkOprNum = new Column();
    OPRLinkOprNum.setModel("OPR.OPR_NUM");
    Column OPRLinkOprName = new Column();
    OPRLinkOprName.setModel("OPR.OPR_NAME");
    Column sTBOpTime1 = new Column();
    sTBOpTime1.setModel("STB.OP_TIME");
    Column sTBEffective1 = new Column();
    sTBEffective1.setVisible(0);
    sTBEffective1.setModel("STB.EFFECTIVE");
    Column sYSCODEDESCEffectiveDesc1 = new Column();
    sYSCODEDESCEffectiveDesc1.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"EFFECTIVE"},
        "DESCRIPTION",
        true));
    sYSCODEDESCEffectiveDesc1.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

    Column sTBSuspended1 = new Column();
    sTBSuspended1.setVisible(0);
    sTBSuspended1.setModel("STB.SUSPENDED");
    Column sYSCODEDESCSuspendedDesc = new Column();
    sYSCODEDESCSuspendedDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"SUSPENDED"},
        "DESCRIPTION",
        true));
    sYSCODEDESCSuspendedDesc.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

    Column sTBCancelled1 = new Column();
    sTBCancelled1.setVisible(0);
    sTBCancelled1.setModel("STB.CANCELLED");
    Column sYSCODEDESCCancelledDesc = new Column();
    sYSCODEDESCCancelledDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"CANCELLED"},
        "DESCRIPTION",
        true));
    sYSCODEDESCCancelledDesc.setModel("SYS_CODE_DESC.CANCELLED_DESC");

    Column sTBRemarks1 = new Column();
    sTBRemarks1.setModel("STB.REMARKS");
    Column gDNGdnNum = new Column();
    gDNGdnNum.setModel("GDN.GDN_NUM");
    Column gDNDelivMode = new Column();
    gDNDelivMode.addColumnChangeListener(new MasterDataSetDelivModeColumnChangeListener());
    gDNDelivMode.setVisible(0);
    gDNDelivMode.setModel("GDN.DELIV_MODE");
    Column sYSCODEDESCDelivModeDesc = new Column();
    // DELIV_MODE and FSCL_DELIV_MODE share delivModeDataSet, so both descriptions come from the
    // same code list.
    sYSCODEDESCDelivModeDesc.setPickList(new PickListDescriptor(
        delivModeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"DELIV_MODE"},
        "DESCRIPTION",
        true));
    sYSCODEDESCDelivModeDesc.setModel("SYS_CODE_DESC.DELIV_MODE_DESC");

    Column gDNFsclDelivMode = new Column();
    gDNFsclDelivMode.setVisible(0);
    gDNFsclDelivMode.setModel("GDN.FSCL_DELIV_MODE");
    Column sYSCODEDESCFsclDelivModeDesc = new Column();
    sYSCODEDESCFsclDelivModeDesc.setPickList(new PickListDescriptor(
        delivModeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"FSCL_DELIV_MODE"},
        "DESCRIPTION",
        true));
    sYSCODEDESCFsclDelivModeDesc.setModel("SYS_CODE_DESC.FSCL_DELIV_MODE_DESC");

    Column gDNDelivRsn = new Column();
    gDNDelivRsn.setVisible(0);
    gDNDelivRsn.setModel("GDN.DELIV_RSN");
    Column sYSCODEDESCDelivRsnDesc = new Column();
    sYSCODEDESCDelivRsnDesc.setPickList(new PickListDescriptor(extraDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"DELIV_RSN"},
        "DESCRIPTION",
        true));
    sYSCODEDESCDelivRsnDesc.setModel("SYS_CODE_DESC.DELIV_RSN_DESC");

    Column cABCostGrpId = new Column();
    cABCostGrpId.setModel("CAB.COST_GRP_ID");
    cABCostGrpId.setVisible(0);

    Column cOSTGRPCostGrpName = new Column();
    cOSTGRPCostGrpName.setModel("COST_GRP.COST_GRP_NAME");
    // The cost group is keyed by COST_GRP_ID, not CODE. The name is looked up in boxPriceDataSet
    // and written back to COST_GRP_ID.
    cOSTGRPCostGrpName.setPickList(new PickListDescriptor(boxPriceDataSet,
        new String[] {"COST_GRP_ID"},
        new String[] {"COST_GRP_NAME"},
        new String[] {"COST_GRP_ID"},
        "COST_GRP_NAME",
        true));

    Column sTBTranUnitId = new Column();
    sTBTranUnitId.setModel("STB.TRAN_UNIT_ID");
    sTBTranUnitId.setVisible(0);
    Column tRANUNITTransUnitNum = new Column();
    tRANUNITTransUnitNum.setModel("TRAN_UNIT.TRAN_UNIT_NUM");
    Column tRANUNITTranUnitName = new Column();
    tRANUNITTranUnitName.setModel("TRAN_UNIT.TRAN_UNIT_NAME");
    Column rCVUNITRcvUnitId = new Column();
    rCVUNITRcvUnitId.setVisible(0);
    rCVUNITRcvUnitId.setModel("GDN.RCV_UNIT_ID");
    Column rCVUNITRcvUnitCode = new Column();
    rCVUNITRcvUnitCode.setCustomEditable(true);
    rCVUNITRcvUnitCode.addColumnCustomEditListener(new MasterDataSetRcvUnitCodeColumnCustomEditListener());
    rCVUNITRcvUnitCode.addColumnChangeListener(new MasterDataSetRcvUnitCodeColumnChangeListener());

    rCVUNITRcvUnitCode.setModel("RCV_UNIT.RCV_UNIT_CODE");
    Column rCVUNITRcvUnitName = new Column();
    rCVUNITRcvUnitName.setModel("RCV_UNIT.RCV_UNIT_NAME");
    Column rCVWAREHRcvWarehId = new Column();
    rCVWAREHRcvWarehId.setVisible(0);
    rCVWAREHRcvWarehId.setModel("GDN.RCV_WAREH_ID");
    Column rCVWAREHRcvWarehNum = new Column();
    rCVWAREHRcvWarehNum.setVisible(0);
    rCVWAREHRcvWarehNum.setModel("RCV_WAREH.RCV_WAREH_NUM");
    Column rCVWAREHRcvWarehCode = new Column();
    rCVWAREHRcvWarehCode.setCustomEditable(true);
    rCVWAREHRcvWarehCode.addColumnCustomEditListener(new MasterDataSetRcvWarehCodeColumnCustomEditListener());
    rCVWAREHRcvWarehCode.addColumnChangeListener(new MasterDataSetRcvWarehCodeColumnChangeListener());

    rCVWAREHRcvWarehCode.setModel("RCV_WAREH.RCV_WAREH_CODE");
    Column rCVWAREHRcvWarehName = new Column();
    rCVWAREHRcvWarehName.setModel("RCV_WAREH.RCV_WAREH_NAME");
    Column rCVFSCLUNITRcvFsclUnitId = new Column();
    rCVFSCLUNITRcvFsclUnitId.setVisible(0);
    rCVFSCLUNITRcvFsclUnitId.setModel("GDN.RCV_FSCL_UNIT_ID");
    Column rCVFSCLUNITRcvFsclUnitCode = new Column();
    rCVFSCLUNITRcvFsclUnitCode.setModel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_CODE");
    Column rCVFSCLUNITRcvFsclUnitName = new Column();
    rCVFSCLUNITRcvFsclUnitName.setModel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_NAME");
    Column eNDUNITEndUnitId = new Column();
    eNDUNITEndUnitId.setVisible(0);
    eNDUNITEndUnitId.setModel("GDN.END_UNIT_ID");
    Column eNDUNITEndUnitCode = new Column();
    eNDUNITEndUnitCode.setCustomEditable(true);
    eNDUNITEndUnitCode.addColumnCustomEditListener(new MasterDataSetEndUnitCodeColumnCustomEditListener());
    eNDUNITEndUnitCode.addColumnChangeListener(new MasterDataSetEndUnitCodeColumnChangeListener());

    eNDUNITEndUnitCode.setModel("END_UNIT.END_UNIT_CODE");
    Column eNDUNITEndUnitName = new Column();
    eNDUNITEndUnitName.setModel("END_UNIT.END_UNIT_NAME");
    Column eNDWAREHEndWarehId = new Column();
    eNDWAREHEndWarehId.setVisible(0);
    eNDWAREHEndWarehId.setModel("GDN.END_WAREH_ID");
    Column eNDWAREHEndWarehNum = new Column();
    eNDWAREHEndWarehNum.setCustomEditable(true);
    eNDWAREHEndWarehNum.addColumnCustomEditListener(new
        MasterDataSetEndWarehNumColumnCustomEditListener());
    eNDWAREHEndWarehNum.addColumnChangeListener(new
        MasterDataSetEndWarehNumColumnChangeListener());

    eNDWAREHEndWarehNum.setModel("END_WAREH.END_WAREH_NUM");
    Column eNDWAREHEndWarehName = new Column();
    eNDWAREHEndWarehName.setModel("END_WAREH.END_WAREH_NAME");
    Column gDNDelivMthd = new Column();
    gDNDelivMthd.setVisible(0);
    gDNDelivMthd.setModel("GDN.DELIV_MTHD");
    Column sYSCODEDESCDelivMthdDesc = new Column();
    // The delivery-method descriptions are read from partDataSet.
    sYSCODEDESCDelivMthdDesc.setPickList(new PickListDescriptor(partDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"DELIV_MTHD"},
        "DESCRIPTION",
        true));
    sYSCODEDESCDelivMthdDesc.setModel("SYS_CODE_DESC.DELIV_MTHD_DESC");

    Column sTBFsclDateAptd = new Column();
    sTBFsclDateAptd.addColumnChangeListener(new MasterDataSetFsclDateAptdColumnChangeListener());

    sTBFsclDateAptd.setVisible(0);
    sTBFsclDateAptd.setModel("STB.FSCL_DATE_APTD");
    Column sYSCODEDESCFsclDateAptdDesc = new Column();
    sYSCODEDESCFsclDateAptdDesc.setPickList(new PickListDescriptor(
        sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"FSCL_DATE_APTD"},
        "DESCRIPTION",
        true));
    sYSCODEDESCFsclDateAptdDesc.setModel("SYS_CODE_DESC.FSCL_DATE_APTD_DESC");

    Column gDNDelivPstd = new Column();
    gDNDelivPstd.setModel("GDN.DELIV_PSTD");
    Column gDNDelivPvn = new Column();
    gDNDelivPvn.setModel("GDN.DELIV_PVN");
    Column gDNDelivCty = new Column();
    gDNDelivCty.setModel("GDN.DELIV_CTY");
    Column gDNDelivDist = new Column();
    gDNDelivDist.setModel("GDN.DELIV_DIST");
    Column gDNDelivAddr = new Column();
    gDNDelivAddr.setModel("GDN.DELIV_ADDR");
    gDNDelivAddr.addColumnCustomEditListener(new
        MasterDataSetDelivAddrColumnCustomEditListener());
    Column gDNRcvrName = new Column();
    gDNRcvrName.setModel("GDN.RCVR_NAME");
    Column gDNRcvrTelNum = new Column();
    gDNRcvrTelNum.setModel("GDN.RCVR_TEL_NUM");
    Column gDNPickReqd = new Column();
    gDNPickReqd.setVisible(0);
    gDNPickReqd.setModel("GDN.PICK_REQD");
    Column sYSCODEDESCPickReqdDesc = new Column();
    sYSCODEDESCPickReqdDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"PICK_REQD"},
        "DESCRIPTION",
        true));
    sYSCODEDESCPickReqdDesc.setModel("SYS_CODE_DESC.PICK_REQD_DESC");

    Column gDNRckReqd = new Column();
    gDNRckReqd.setVisible(0);
    gDNRckReqd.setModel("GDN.RCK_REQD");
    Column sYSCODEDESCRckReqdDesc = new Column();
    sYSCODEDESCRckReqdDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"RCK_REQD"},
        "DESCRIPTION",
        true));
    sYSCODEDESCRckReqdDesc.setModel("SYS_CODE_DESC.RCK_REQD_DESC");

    Column sTBBoxSchd = new Column();
    sTBBoxSchd.addColumnChangeListener(new MasterDataSetBoxSchdColumnChangeListener());

    sTBBoxSchd.setVisible(0);
    sTBBoxSchd.setModel("STB.BOX_SCHD");
    Column sYSCODEDESCBoxSchdDesc = new Column();
    sYSCODEDESCBoxSchdDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"BOX_SCHD"},
        "DESCRIPTION",
        true));
    sYSCODEDESCBoxSchdDesc.setModel("SYS_CODE_DESC.BOX_SCHD_DESC");

    Column sTBInstStl = new Column();
    sTBInstStl.setModel("STB.INST_STL");
    sTBInstStl.setVisible(0);
    Column sYSCODEDESCInstStlDesc = new Column();
    sYSCODEDESCInstStlDesc.setModel("SYS_CODE_DESC.INST_STL_DESC");
    sYSCODEDESCInstStlDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"INST_STL"},
        "DESCRIPTION",
        true));

    Column gDNVehReqd = new Column();
    gDNVehReqd.setVisible(0);
    gDNVehReqd.setModel("GDN.VEH_REQD");
    Column sYSCODEDESCVehReqdDesc = new Column();
    sYSCODEDESCVehReqdDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"VEH_REQD"},
        "DESCRIPTION",
        true));
    sYSCODEDESCVehReqdDesc.setModel("SYS_CODE_DESC.VEH_REQD_DESC");

    Column gDNVwcNum = new Column();
    gDNVwcNum.setModel("GDN.VWC_NUM");
    Column gDNCnsnReqd = new Column();
    gDNCnsnReqd.setVisible(0);
    gDNCnsnReqd.setModel("GDN.CNSN_REQD");
    Column sYSCODEDESCCnsnReqdDesc = new Column();
    sYSCODEDESCCnsnReqdDesc.setPickList(new PickListDescriptor(sysCodeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"CNSN_REQD"},
        "DESCRIPTION",
        true));
    sYSCODEDESCCnsnReqdDesc.setModel("SYS_CODE_DESC.CNSN_REQD_DESC");

    Column gDNCsbNum = new Column();
    gDNCsbNum.setModel("GDN.CSB_NUM");
    Column gDNFtchrId = new Column();
    gDNFtchrId.setVisible(0);
    gDNFtchrId.setModel("GDN.FTCHR_ID");
    Column fTCHRFtchrNum = new Column();
    fTCHRFtchrNum.setModel("FTCHR.FTCHR_NUM");
    Column fTCHRFtchrName = new Column();
    fTCHRFtchrName.setModel("FTCHR.FTCHR_NAME");
    Column gDNFtchStTime = new Column();
    gDNFtchStTime.setModel("GDN.FTCH_ST_TIME");
    Column gDNFtchFinTime = new Column();
    gDNFtchFinTime.setModel("GDN.FTCH_FIN_TIME");
    Column gDNDlvrId = new Column();
    gDNDlvrId.setVisible(0);
    gDNDlvrId.setModel("GDN.DLVR_ID");
    Column dLVRDlvrNum = new Column();
    dLVRDlvrNum.setModel("DLVR.DLVR_NUM");
    Column dLVRDlvrName = new Column();
    dLVRDlvrName.setModel("DLVR.DLVR_NAME");
    Column gDNDelivTime = new Column();
    gDNDelivTime.setModel("GDN.DELIV_TIME");
    Column gDNCngnrId = new Column();
    gDNCngnrId.setVisible(0);
    gDNCngnrId.setModel("GDN.CNGNR_ID");
    Column cNGNRCngnrNum = new Column();
    cNGNRCngnrNum.setModel("CNGNR.CNGNR_NUM");
    Column cNGNRCngnrName = new Column();
    cNGNRCngnrName.setModel("CNGNR.CNGNR_NAME");
    Column gDNCnsnTime = new Column();
    gDNCnsnTime.setModel("GDN.CNSN_TIME");
    Column gDNProgress = new Column();
    gDNProgress.setVisible(0);
    gDNProgress.setModel("GDN.PROGRESS");
    Column sYSCODEDESCProgressDesc = new Column();
    // The progress descriptions are read from codeDataSet.
    sYSCODEDESCProgressDesc.setPickList(new PickListDescriptor(codeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"PROGRESS"},
        "DESCRIPTION",
        true));
    sYSCODEDESCProgressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");

    // Aggregated totals over all loaded master rows
    Column TTL_QTY_SUM = new Column();
    // Modeled on STB.TTL_QTY but renamed to TTL_QTY_SUM so it can sit beside the stored TTL_QTY
    // column. setCalcType(2) with a null grouping in the AggDescriptor sums TTL_QTY over every
    // row. For example, master rows of 10, 5 and 0 give 15.
    TTL_QTY_SUM.setModel("STB.TTL_QTY");
    TTL_QTY_SUM.setColumnName("TTL_QTY_SUM");
    TTL_QTY_SUM.setAgg(new AggDescriptor(null,
        "TTL_QTY",
        new SumAggOperator()));
    TTL_QTY_SUM.setCalcType(2);

    // Same pattern as TTL_QTY_SUM, for TTL_VAL. The footer labels bind to these two columns by
    // name.
    Column TTL_VAL_SUM = new Column();
    TTL_VAL_SUM.setModel("STB.TTL_VAL");
    TTL_VAL_SUM.setColumnName("TTL_VAL_SUM");
    TTL_VAL_SUM.setAgg(new AggDescriptor(null,
                                         "TTL_VAL",
                                         new SumAggOperator()));
    TTL_VAL_SUM.setCalcType(2);
    Column isRev = new Column();
    isRev.setVisible(0);
    isRev.setModel("STB.REVERSED");
    Column stbTypeRev = new Column();
    stbTypeRev.setVisible(0);
    stbTypeRev.setModel("STB.IS_REV");

    // The order of this array becomes the default column order of the bound tables. Every column
    // named later by a widget must be present here.
    masterDataSet.setColumns(new Column[] {
                             gDNStbId,
                             sysUnitUnitCode,
                             sysUnitUnitName,
                             sTBStbNum1,
                             sTBDocDate1,
                             sTBFsclDate1,
                             wAREHWarehId1,
                             wAREHWarehNum1,
                             wAREHWarehName,
                             wAREHUidAdopted,
                             sYSCODEDESCUidAdoptedDesc,
                             sTBFsclUnitId,
                             fSCLUNITFsclUnitCode,
                             fSCLUNITFsclUnitName,
                             sTBLgcWarehId,
                             lGCWAREHLgcWarehNum1,
                             lGCWAREHLgcWarehName,
                             sTBDrType1,
                             sTBSrcDocType1,
                             sYSCODEDESCSrcDocTypeDesc1,
                             sTBSrcDocUnitId1,
                             sRCDOCUNITSrcDocUnitCode1,
                             sRCDOCUNITSrcDocUnitName1,
                             sTBSrcDocNum1,
                             sTBCntrNum1,
                             sTBLdgStbNum1,
                             wAREHBstAdopted1,
                             wAREHAstAdopted,
                             sTBLocAdopted,
                             sYSCODEDESCLocAdoptedDesc,
                             sTBBrdgMode,
                             sYSCODEDESCBrdgModeDesc,
                             sTBLocId,
                             wAREHLOCLocNum,
                             sTBBxiEnabled1,
                             sYSCODEDESCBxiEnabledDesc1,
                             sTBBoxReqd1,
                             sYSCODEDESCBoxReqdDesc,
                             sTBTtlExpdQty,
                             sTBTtlQty1,
                             sTBTtlExpdBox,
                             sTBTtlBox,
                             sTBTtlPack,
                             sTBTtlVal1,
                             sTBTtlRwd1,
                             sTBTtlTax,
                             sTBTtlMkv,
                             sTBTtlCost1,
                             sTBCostChg1,
                             sTBTtlWgt1,
                             sTBPostCtrl1,
                             sTBOprId,
                             OPRLinkOprNum,
                             OPRLinkOprName,
                             sTBOpTime1,
                             sTBEffective1,
                             sYSCODEDESCEffectiveDesc1,
                             sTBSuspended1,
                             sYSCODEDESCSuspendedDesc,
                             sTBCancelled1,
                             sYSCODEDESCCancelledDesc,
                             sTBRemarks1,
                             gDNGdnNum,
                             gDNDelivMode,
                             sYSCODEDESCDelivModeDesc,
                             gDNFsclDelivMode,
                             sYSCODEDESCFsclDelivModeDesc,
                             gDNDelivRsn,
                             sYSCODEDESCDelivRsnDesc,
                             cABCostGrpId,
                             cOSTGRPCostGrpName,
                             sTBTranUnitId,
                             tRANUNITTransUnitNum,
                             tRANUNITTranUnitName,
                             rCVUNITRcvUnitId,
                             rCVUNITRcvUnitCode,
                             rCVUNITRcvUnitName,
                             rCVWAREHRcvWarehId,
                             rCVWAREHRcvWarehNum,
                             rCVWAREHRcvWarehCode,
                             rCVWAREHRcvWarehName,
                             rCVFSCLUNITRcvFsclUnitId,
                             rCVFSCLUNITRcvFsclUnitCode,
                             rCVFSCLUNITRcvFsclUnitName,
                             eNDUNITEndUnitId,
                             eNDUNITEndUnitCode,
                             eNDUNITEndUnitName,
                             eNDWAREHEndWarehId,
                             eNDWAREHEndWarehNum,
                             eNDWAREHEndWarehName,
                             gDNDelivMthd,
                             sYSCODEDESCDelivMthdDesc,
                             sTBFsclDateAptd,
                             sYSCODEDESCFsclDateAptdDesc,
                             gDNDelivPstd,
                             gDNDelivPvn,
                             gDNDelivCty,
                             gDNDelivDist,
                             gDNDelivAddr,
                             gDNRcvrName,
                             gDNRcvrTelNum,
                             gDNPickReqd,
                             sYSCODEDESCPickReqdDesc,
                             gDNRckReqd,
                             sYSCODEDESCRckReqdDesc,
                             sTBBoxSchd,
                             sYSCODEDESCBoxSchdDesc,
                             sTBInstStl,
                             sYSCODEDESCInstStlDesc,
                             gDNVehReqd,
                             sYSCODEDESCVehReqdDesc,
                             gDNVwcNum,
                             gDNCnsnReqd,
                             sYSCODEDESCCnsnReqdDesc,
                             gDNCsbNum,
                             gDNFtchrId,
                             fTCHRFtchrNum,
                             fTCHRFtchrName,
                             gDNFtchStTime,
                             gDNFtchFinTime,
                             gDNDlvrId,
                             dLVRDlvrNum,
                             dLVRDlvrName,
                             gDNDelivTime,
                             gDNCngnrId,
                             cNGNRCngnrNum,
                             cNGNRCngnrName,
                             gDNCnsnTime,
                             gDNProgress,
                             sYSCODEDESCProgressDesc,
                             TTL_QTY_SUM,
                             TTL_VAL_SUM,
                             isRev,
    stbTypeRev});


    Column sTBDtlProdId1 = new Column();
    sTBDtlProdId1.setVisible(0);
    sTBDtlProdId1.setModel("STB_DTL.PROD_ID");
    Column pRODUCTProdCode1 = new Column();
    // The product code is edited through its custom-edit listener. Its change listener runs when a
    // new code is set on a detail row.
    pRODUCTProdCode1.setCustomEditable(true);
    pRODUCTProdCode1.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    pRODUCTProdCode1.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());

    pRODUCTProdCode1.setModel("PRODUCT.PROD_CODE");
    Column pRODCLSProdClsId1 = new Column();
    pRODCLSProdClsId1.setVisible(0);
    pRODCLSProdClsId1.setModel("PROD_CLS.PROD_CLS_ID");
    Column pRODCLSProdClsCode1 = new Column();
    pRODCLSProdClsCode1.setCustomEditable(true);
    pRODCLSProdClsCode1.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    pRODCLSProdClsCode1.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());

    pRODCLSProdClsCode1.setVisible(0);
    pRODCLSProdClsCode1.setModel("PROD_CLS.PROD_CLS_CODE");
    Column pRODCLSProdName1 = new Column();
    pRODCLSProdName1.setEditable(false);
    pRODCLSProdName1.setModel("PROD_CLS.PROD_NAME");
    Column pRODCLSUidAdopted = new Column();
    pRODCLSUidAdopted.setModel("PROD_CLS.UID_ADOPTED");
    pRODCLSUidAdopted.setEditable(false);
    pRODCLSUidAdopted.setVisible(0);
    Column pRODCLSSpecGrpId = new Column();
    pRODCLSSpecGrpId.setVisible(0);
    pRODCLSSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
    Column pRODCLSQtyDigit = new Column();
    pRODCLSQtyDigit.setVisible(0);
    pRODCLSQtyDigit.setModel("PROD_CLS.QTY_DIGIT");
    Column cOLORColorId = new Column();
    cOLORColorId.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());

    cOLORColorId.setVisible(0);
    cOLORColorId.setModel("PRODUCT.COLOR_ID");
    Column cOLORColorCode = new Column();
    cOLORColorCode.setCustomEditable(true);
    cOLORColorCode.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());

    cOLORColorCode.setVisible(0);
    // The color code and the color name both look up colorDataSet by COLOR_ID and write back to
    // COLOR_ID. Picking either one changes the same key.
    cOLORColorCode.setPickList(new PickListDescriptor(colorDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"},
        "COLOR_CODE",
        true));
    cOLORColorCode.setModel("COLOR.COLOR_CODE");

    Column cOLORColorName = new Column();
    cOLORColorName.setPickList(new PickListDescriptor(colorDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"},
        "COLOR_NAME",
        true));

    cOLORColorName.setModel("COLOR.COLOR_NAME");
    // The color name is editable only through the pick list.
    cOLORColorName.setEditable(false);
    Column pRODUCTEdition = new Column();
    pRODUCTEdition.setModel("PRODUCT.EDITION");
    pRODUCTEdition.setCustomEditable(true);
    pRODUCTEdition.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
    pRODUCTEdition.setVisible(0);

    Column sYSCODEDESCEditionDesc = new Column();
    sYSCODEDESCEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
    sYSCODEDESCEditionDesc.setEditable(false);
    // The edition descriptions come from priceDataSet, not sysCodeDataSet.
    sYSCODEDESCEditionDesc.setPickList(new PickListDescriptor(priceDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"EDITION"},
        "DESCRIPTION",
        true));
    Column pRODUCTSpecId = new Column();
    pRODUCTSpecId.setVisible(0);
    pRODUCTSpecId.setModel("PRODUCT.SPEC_ID");
    Column sPECSpecCode = new Column();
    // SPEC_CODE, SPEC_NUM and SPEC_NAME all resolve from specDataSet through the same SPEC_ID key.
    sPECSpecCode.setPickList(new PickListDescriptor(specDataSet,
                                                    new String[] {"SPEC_ID"},
                                                    new String[] {
                                                    "SPEC_CODE"},
                                                    new String[] {"SPEC_ID"},
                                                    "SPEC_CODE",
                                                    true));

    sPECSpecCode.setVisible(0);
    sPECSpecCode.setModel("SPEC.SPEC_CODE");
    Column sPECSpecNum = new Column();
    sPECSpecNum.setPickList(new PickListDescriptor(specDataSet,
                                                   new String[] {"SPEC_ID"},
                                                   new String[] {"SPEC_NUM"},
                                                   new String[] {"SPEC_ID"},
                                                   "SPEC_NUM",
                                                   true));

    sPECSpecNum.setVisible(0);
    sPECSpecNum.setModel("SPEC.SPEC_NUM");
    Column sPECSpecName = new Column();
    sPECSpecName.setEditable(false);
    sPECSpecName.setPickList(new PickListDescriptor(specDataSet,
                                                    new String[] {"SPEC_ID"},
                                                    new String[] {
    "SPEC_NAME"},
                                                    new String[] {"SPEC_ID"},
                                                    "SPEC_NAME",
                                                    true));

    sPECSpecName.setModel("SPEC.SPEC_NAME");
    Column pRODUCTInnerBc = new Column();
    pRODUCTInnerBc.setVisible(0);
    pRODUCTInnerBc.setModel("PRODUCT.INNER_BC");
    Column pRODUCTIntlBc = new Column();
    pRODUCTIntlBc.setVisible(0);
    pRODUCTIntlBc.setModel("PRODUCT.INTL_BC");
    Column sTBDtlLineNum1 = new Column();
    sTBDtlLineNum1.setVisible(0);
    sTBDtlLineNum1.setModel("STB_DTL.LINE_NUM");
    Column sTBDtlRowNum1 = new Column();
    sTBDtlRowNum1.setVisible(0);
    sTBDtlRowNum1.setModel("STB_DTL.ROW_NUM");
    Column sTBDtlUnitPrice1 = new Column();
    // Unit price, discount rate, final price, tax rate and quantity each have their own change
    // listener. Editing one of them triggers that listener, and the derived value, tax and related
    // columns are not edited directly (setEditable(false)).
    sTBDtlUnitPrice1.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());

    sTBDtlUnitPrice1.setModel("STB_DTL.UNIT_PRICE");
    Column sTBDtlDiscRate1 = new Column();
    sTBDtlDiscRate1.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());

    sTBDtlDiscRate1.setModel("STB_DTL.DISC_RATE");
    Column sTBDtlFnlPrice1 = new Column();
    sTBDtlFnlPrice1.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());

    sTBDtlFnlPrice1.setModel("STB_DTL.FNL_PRICE");
    Column sTBDtlTaxRate1 = new Column();
    sTBDtlTaxRate1.addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());

    sTBDtlTaxRate1.setModel("STB_DTL.TAX_RATE");
    Column sTBDtlExpdQty1 = new Column();
    sTBDtlExpdQty1.setEditable(false);
    sTBDtlExpdQty1.setModel("STB_DTL.EXPD_QTY");
    Column sTBDtlQty2 = new Column();
    sTBDtlQty2.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    sTBDtlQty2.setModel("STB_DTL.QTY");
    Column sTBDtlVal1 = new Column();
    sTBDtlVal1.addColumnChangeListener(new DetailDataSetValColumnChangeListener());
    sTBDtlVal1.setEditable(false);

    sTBDtlVal1.setModel("STB_DTL.VAL");
    Column sTBDtlRwd1 = new Column();
    sTBDtlRwd1.setEditable(false);
    sTBDtlRwd1.setModel("STB_DTL.RWD");
    Column sTBDtlTax1 = new Column();
    sTBDtlTax1.addColumnChangeListener(new DetailDataSetTaxColumnChangeListener());

    sTBDtlTax1.setEditable(false);
    sTBDtlTax1.setModel("STB_DTL.TAX");
    Column sTBDtlMkUnitPrice = new Column();
    sTBDtlMkUnitPrice.addColumnChangeListener(new DetailDataSetMkUnitPriceColumnChangeListener());

    sTBDtlMkUnitPrice.setEditable(false);
    sTBDtlMkUnitPrice.setModel("STB_DTL.MK_UNIT_PRICE");
    Column sTBDtlMkv = new Column();
    sTBDtlMkv.setEditable(false);
    sTBDtlMkv.setModel("STB_DTL.MKV");
    Column sTBDtlAppPrice = new Column();
    sTBDtlAppPrice.setEditable(false);
    sTBDtlAppPrice.setModel("STB_DTL.APP_PRICE");
    Column sTBDtlUnitCost1 = new Column();
    sTBDtlUnitCost1.setEditable(false);
    sTBDtlUnitCost1.setModel("STB_DTL.UNIT_COST");
    Column sTBDtlCost1 = new Column();
    sTBDtlCost1.setEditable(false);
    sTBDtlCost1.setModel("STB_DTL.COST");
    Column sTBDtlRemarks = new Column();
    sTBDtlRemarks.setModel("STB_DTL.REMARKS");
    Column MAX_LINE_NUM = new Column();
    MAX_LINE_NUM.setVisible(0);
    // MAX_LINE_NUM is the highest LINE_NUM over all detail rows. For rows numbered 1, 2 and 5 it
    // gives 5, whatever the row order and whether there are gaps.
    MAX_LINE_NUM.setAgg(new AggDescriptor(null,
                                          "LINE_NUM",
                                          new MaxAggOperator()));
    MAX_LINE_NUM.setCalcType(2);
    MAX_LINE_NUM.setModel("STB_DTL.LINE_NUM");
    MAX_LINE_NUM.setColumnName("MAX_LINE_NUM");
    Column MAX_ROW_NUM = new Column();
    MAX_ROW_NUM.setVisible(0);
    // MAX_ROW_NUM is the same maximum, taken over ROW_NUM.
    MAX_ROW_NUM.setAgg(new AggDescriptor(null,
                                         "ROW_NUM",
                                         new MaxAggOperator()));
    MAX_ROW_NUM.setCalcType(2);
    MAX_ROW_NUM.setModel("STB_DTL.ROW_NUM");
    MAX_ROW_NUM.setColumnName("MAX_ROW_NUM");
    Column EXPD_QTY_SUM = new Column();
    EXPD_QTY_SUM.setEditable(false);
    EXPD_QTY_SUM.setModel("STB_DTL.EXPD_QTY");
    EXPD_QTY_SUM.setColumnName("EXPD_QTY_SUM");
    // EXPD_QTY_SUM is renamed so it does not clash with the stored EXPD_QTY. It is summed over all
    // detail rows and feeds detailExpdQtySumLabel.
    EXPD_QTY_SUM.setAgg(new AggDescriptor(null,
                                          "EXPD_QTY",
                                          new SumAggOperator()));
    EXPD_QTY_SUM.setCalcType(2);
    Column QTY_SUM = new Column();
    QTY_SUM.setModel("STB_DTL.QTY");
    QTY_SUM.setColumnName("QTY_SUM");
    // QTY_SUM and VAL_SUM use the same whole-set sum. The detail summary labels bind to them by
    // column name.
    QTY_SUM.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    QTY_SUM.setCalcType(2);
    Column VAL_SUM = new Column();
    VAL_SUM.setModel("STB_DTL.VAL");
    VAL_SUM.setColumnName("VAL_SUM");
    VAL_SUM.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
    VAL_SUM.setCalcType(2);

    detailDataSet.setColumns(new Column[] {
                             sTBDtlProdId1,
                             pRODUCTProdCode1,
                             pRODCLSProdClsId1,
                             pRODCLSProdClsCode1,
                             pRODCLSProdName1,
                             pRODCLSUidAdopted,
                             pRODCLSSpecGrpId,
                             pRODCLSQtyDigit,
                             cOLORColorId,
                             cOLORColorCode,
                             cOLORColorName,
                             pRODUCTEdition,
                             sYSCODEDESCEditionDesc,
                             pRODUCTSpecId,
                             sPECSpecCode,
                             sPECSpecNum,
                             sPECSpecName,
                             pRODUCTInnerBc,
                             pRODUCTIntlBc,
                             sTBDtlLineNum1,
                             sTBDtlRowNum1,
                             sTBDtlUnitPrice1,
                             sTBDtlDiscRate1,
                             sTBDtlFnlPrice1,
                             sTBDtlTaxRate1,
                             sTBDtlExpdQty1,
                             sTBDtlQty2,
                             sTBDtlVal1,
                             sTBDtlRwd1,
                             sTBDtlTax1,
                             sTBDtlMkUnitPrice,
                             sTBDtlMkv,
                             sTBDtlAppPrice,
                             sTBDtlUnitCost1,
                             sTBDtlCost1,
                             sTBDtlRemarks,
                             MAX_LINE_NUM,
                             MAX_ROW_NUM,
                             EXPD_QTY_SUM,
                             QTY_SUM,
                             VAL_SUM});
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());

    // The BXI detail rows live in their own StorageDataSet, which bxiDataSet wraps further down.
    bxiDetailDataSet = new StorageDataSet();

    Column BxiDataSetProdId = new Column();
    BxiDataSetProdId.setVisible(0);
    BxiDataSetProdId.setModel("STB_DTL.PROD_ID");
    Column BxiDataSetProdCode = new Column();
    BxiDataSetProdCode.addColumnChangeListener(new
        BxiDataSetProdCodeColumnChangeListener());
    BxiDataSetProdCode.setCustomEditable(true);
    BxiDataSetProdCode.setModel("PRODUCT.PROD_CODE");
    Column BxiDataSetProdClsId = new Column();
    BxiDataSetProdClsId.setVisible(0);
    BxiDataSetProdClsId.setModel("STB_BXI.PROD_CLS_ID");
    Column BxiDataSetProdClsCode = new Column();
    BxiDataSetProdClsCode.setCustomEditable(true);
    BxiDataSetProdClsCode.addColumnCustomEditListener(new
        BxiDataSetProdClsCodeColumnCustomEditListener());
    BxiDataSetProdClsCode.addColumnChangeListener(new
        BxiDataSetProdClsCodeColumnChangeListener());
    BxiDataSetProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
    Column BxiDataSetProdName = new Column();
    BxiDataSetProdName.setEditable(false);
    BxiDataSetProdName.setModel("PROD_CLS.PROD_NAME");
    Column BxiDataSetUidAdopted = new Column();
    BxiDataSetUidAdopted.setModel("PROD_CLS.UID_ADOPTED");
    BxiDataSetUidAdopted.setEditable(false);
    BxiDataSetUidAdopted.setVisible(0);
    Column BxiDataSetSpecGrpId = new Column();
    BxiDataSetSpecGrpId.setVisible(0);
    BxiDataSetSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
    Column BxiDataSetQtyDigit = new Column();
    BxiDataSetQtyDigit.setVisible(0);
    BxiDataSetQtyDigit.setModel("PROD_CLS.QTY_DIGIT");
    Column BxiDataSetColorId = new Column();
    BxiDataSetColorId.addColumnChangeListener(new
        BxiDataSetColorIdColumnChangeListener());
    BxiDataSetColorId.setModel("STB_BXI.COLOR_ID");
    BxiDataSetColorId.setVisible(0);
    Column BxiDataSetColorCode = new Column();
    BxiDataSetColorCode.setCustomEditable(true);
    BxiDataSetColorCode.addColumnCustomEditListener(new
        BxiDataSetColorCodeColumnCustomEditListener());
    BxiDataSetColorCode.setVisible(0);

    BxiDataSetColorCode.setPickList(new PickListDescriptor(colorDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"},
        "COLOR_CODE",
        true));
    BxiDataSetColorCode.setModel("COLOR.COLOR_CODE");

    Column BxiDataSetColorName = new Column();
    BxiDataSetColorName.setPickList(new PickListDescriptor(colorDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"},
        "COLOR_NAME",
        true));

    BxiDataSetColorName.setModel("COLOR.COLOR_NAME");
    BxiDataSetColorName.setEditable(false);
    Column BxiDataSetEdition = new Column();
    BxiDataSetEdition.setModel("PRODUCT.EDITION");
    BxiDataSetEdition.setCustomEditable(true);
    BxiDataSetEdition.addColumnCustomEditListener(new
        BxiDataSetEditionColumnCustomEditListener());
    BxiDataSetEdition.setVisible(0);
    Column BxiDataSetEditionDesc = new Column();
    BxiDataSetEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
    BxiDataSetEditionDesc.setEditable(false);
    BxiDataSetEditionDesc.setPickList(new PickListDescriptor(priceDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"EDITION"},
        "DESCRIPTION",
        true));
    Column BxiDataSetEgnStr = new Column();
    BxiDataSetEgnStr.setVisible(0);
    BxiDataSetEgnStr.setModel("STB_BXI.EGN_STR");
    Column BxiDataSetSatId = new Column();
    BxiDataSetSatId.setVisible(0);
    BxiDataSetSatId.setModel("STB_BXI.SAT_ID");
    Column BxiDataSetSatNum = new Column();
    BxiDataSetSatNum.setModel("SAT.SAT_NUM");
    Column BxiDataSetSatName = new Column();
    BxiDataSetSatName.setModel("SAT.SAT_NAME");
    BxiDataSetSatName.setPickList(new PickListDescriptor(splitDataSet,
        new String[] {"SAT_ID"},
        new String[] {"SAT_NAME"},
        new String[] {"SAT_ID"},
        "SAT_NAME",
        true));
    BxiDataSetSatName.setEditable(false);
    BxiDataSetSatName.setVisible(0);
    Column BxiDataSetBlkSpecId = new Column();
    BxiDataSetBlkSpecId.setModel("SPEC.SPEC_ID");
    // The column name is changed from SPEC_ID to BLK_SPEC_ID. This set also carries
    // PRODUCT.SPEC_ID, and two columns with the same name would collide. The BLK_SPEC_NAME pick
    // list is keyed on BLK_SPEC_ID for the same reason.
    BxiDataSetBlkSpecId.setColumnName("BLK_SPEC_ID");
    BxiDataSetBlkSpecId.setVisible(0);
    Column BxiDataSetBlkSpecNum = new Column();
    BxiDataSetBlkSpecNum.setModel("SPEC.SPEC_NUM");
    BxiDataSetBlkSpecNum.setColumnName("BLK_SPEC_NUM");
    BxiDataSetBlkSpecNum.setCustomEditable(true);
    BxiDataSetBlkSpecNum.addColumnCustomEditListener(new
        BxiDataSetBlkSpecNumColumnCustomEditListener());
    BxiDataSetBlkSpecNum.setVisible(0);
    Column BxiDataSetBlkSpecName = new Column();
    BxiDataSetBlkSpecName.setModel("SPEC.SPEC_NAME");
    BxiDataSetBlkSpecName.setColumnName("BLK_SPEC_NAME");
    BxiDataSetBlkSpecName.setEditable(false);
    BxiDataSetBlkSpecName.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_NAME"},
        new String[] {"BLK_SPEC_ID"},
        "SPEC_NAME",
        true));
    BxiDataSetBlkSpecName.setVisible(0);
    Column BxiDataSetBxiUnitCode = new Column();
    BxiDataSetBxiUnitCode.setEditable(false);
    BxiDataSetBxiUnitCode.setModel("BXI_UNIT.BXI_UNIT_CODE");
    Column BxiDataSetBxiUnitName = new Column();
    BxiDataSetBxiUnitName.setEditable(false);
    BxiDataSetBxiUnitName.setModel("BXI_UNIT.BXI_UNIT_NAME");
    Column BxiDataSetUnitQty = new Column();
    BxiDataSetUnitQty.setModel("STB_BXI.UNIT_QTY");
    BxiDataSetUnitQty.setVisible(0);
    Column BxiDataSetUnitPrice = new Column();
    BxiDataSetUnitPrice.addColumnChangeListener(new
                                                BxiDataSetUnitPriceColumnChangeListener());

    BxiDataSetUnitPrice.setModel("STB_DTL.UNIT_PRICE");
    Column BxiDataSetDiscRate = new Column();
    BxiDataSetDiscRate.addColumnChangeListener(new
                                               BxiDataSetDiscRateColumnChangeListener());

    BxiDataSetDiscRate.setModel("STB_DTL.DISC_RATE");
    Column BxiDataSetFnlPrice = new Column();
    BxiDataSetFnlPrice.addColumnChangeListener(new
                                               BxiDataSetFnlPriceColumnChangeListener());

    BxiDataSetFnlPrice.setModel("STB_DTL.FNL_PRICE");
    Column BxiDataSetTaxRate = new Column();
    BxiDataSetTaxRate.addColumnChangeListener(new
                                              BxiDataSetTaxRateColumnChangeListener());

    BxiDataSetTaxRate.setModel("STB_DTL.TAX_RATE");
    Column BxiDataSetMkUnitPrice = new Column();
    BxiDataSetMkUnitPrice.setVisible(0);
    BxiDataSetMkUnitPrice.addColumnChangeListener(new
                                                  BxiDataSetMkUnitPriceColumnChangeListener());

    BxiDataSetMkUnitPrice.setModel("STB_DTL.MK_UNIT_PRICE");
    Column BxiDataSetTax = new Column();
    BxiDataSetTax.setEditable(false);
    BxiDataSetTax.setModel("STB_DTL.TAX");
    Column BxiDataSetMkv = new Column();
    BxiDataSetMkv.setEditable(false);
    BxiDataSetMkv.setVisible(0);
    BxiDataSetMkv.setModel("STB_DTL.MKV");
    Column BxiDataSetCost = new Column();
    BxiDataSetCost.setEditable(false);
    BxiDataSetCost.setVisible(0);
    BxiDataSetCost.setModel("STB_DTL.COST");
    Column BxiDataSetAppPrice = new Column();
    BxiDataSetAppPrice.setVisible(0);
    BxiDataSetAppPrice.setModel("STB_DTL.APP_PRICE");
    Column BxiDataSetUnitCost = new Column();
    BxiDataSetUnitCost.setVisible(0);
    BxiDataSetUnitCost.setModel("STB_DTL.UNIT_COST");
    Column BxiDataSetExpdBox = new Column();
    BxiDataSetExpdBox.setEditable(false);
    BxiDataSetExpdBox.setModel("STB_BXI.EXPD_BOX");
    Column BxiDataSetExpdBoxQty = new Column();
    BxiDataSetExpdBoxQty.setModel("STB_DTL.EXPD_QTY");
    // Modeled on STB_DTL.EXPD_QTY but renamed EXPD_BOX_QTY. setCalcType(1) makes it a calculated
    // column rather than a stored one, which is why it is not editable.
    BxiDataSetExpdBoxQty.setColumnName("EXPD_BOX_QTY");
    BxiDataSetExpdBoxQty.setEditable(false);
    BxiDataSetExpdBoxQty.setCalcType(1);
    Column BxiDataSetBox = new Column();
    BxiDataSetBox.setModel("STB_BXI.BOX");
    Column BxiDataSetBoxQty = new Column();
    BxiDataSetBoxQty.setModel("STB_DTL.QTY");
    // BOX_QTY and BOX_VAL are calculated columns of the same kind as EXPD_BOX_QTY. The sums below
    // add up these calculated values.
    BxiDataSetBoxQty.setColumnName("BOX_QTY");
    BxiDataSetBoxQty.setEditable(false);
    BxiDataSetBoxQty.setCalcType(1);
    Column BxiDataSetBoxVal = new Column();
    BxiDataSetBoxVal.setModel("STB_DTL.VAL");
    BxiDataSetBoxVal.setColumnName("BOX_VAL");
    BxiDataSetBoxVal.setEditable(false);
    BxiDataSetBoxVal.setCalcType(1);
    Column BxiDataSetPSpecId = new Column();
    BxiDataSetPSpecId.setVisible(0);
    BxiDataSetPSpecId.setModel("PRODUCT.SPEC_ID");
    Column BxiDataSetPSpecNum = new Column();
    BxiDataSetPSpecNum.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_NUM"},
        new String[] {"SPEC_ID"},
        "SPEC_NUM",
        true));
    BxiDataSetPSpecNum.setVisible(0);
    BxiDataSetPSpecNum.setModel("SPEC.SPEC_NUM");

    Column BxiDataSetQty = new Column();
    BxiDataSetQty.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());

    BxiDataSetQty.setModel("EGN_TBL_DTL.QTY");
    Column BxiDataSetVal = new Column();
    BxiDataSetVal.setEditable(false);
    BxiDataSetVal.setModel("STB_DTL.VAL");
    Column BxiDataSetRemarks = new Column();
    BxiDataSetRemarks.setModel("STB_BXI.REMARKS");
    Column BxiDataSetLineNum = new Column();
    BxiDataSetLineNum.setVisible(0);
    BxiDataSetLineNum.setModel("STB_BXI.LINE_NUM");
    Column BxiDataSetMaxLineNum = new Column();
    BxiDataSetMaxLineNum.setVisible(0);
    // The highest BXI LINE_NUM across all rows. It is named MAX_LINE_NUM like the detail
    // aggregate, but it belongs to a different data set.
    BxiDataSetMaxLineNum.setAgg(new AggDescriptor(null,
                                                  "LINE_NUM",
                                                  new MaxAggOperator()));
    BxiDataSetMaxLineNum.setCalcType(2);
    BxiDataSetMaxLineNum.setModel("STB_BXI.LINE_NUM");
    BxiDataSetMaxLineNum.setColumnName("MAX_LINE_NUM");

    Column BxiDataSetExpdBoxSum = new Column();
    BxiDataSetExpdBoxSum.setVisible(0);
    BxiDataSetExpdBoxSum.setModel("STB_BXI.EXPD_BOX");
    BxiDataSetExpdBoxSum.setColumnName("EXPD_BOX_SUM");
    BxiDataSetExpdBoxSum.setAgg(new AggDescriptor(null,
                                                  "EXPD_BOX",
                                                  new SumAggOperator()));
    BxiDataSetExpdBoxSum.setCalcType(2);

    Column BxiDataSetExpdBoxQtySum = new Column();
    BxiDataSetExpdBoxQtySum.setVisible(0);
    BxiDataSetExpdBoxQtySum.setModel("STB_DTL.EXPD_QTY");
    BxiDataSetExpdBoxQtySum.setColumnName("EXPD_BOX_QTY_SUM");
    // This sum aggregates the calculated EXPD_BOX_QTY column, so it depends on that column being
    // defined in this set.
    BxiDataSetExpdBoxQtySum.setAgg(new AggDescriptor(null,
        "EXPD_BOX_QTY",
        new SumAggOperator()));
    BxiDataSetExpdBoxQtySum.setCalcType(2);

    Column BxiDataSetBoxSum = new Column();
    BxiDataSetBoxSum.setVisible(0);
    BxiDataSetBoxSum.setModel("STB_BXI.BOX");
    BxiDataSetBoxSum.setColumnName("BOX_SUM");
    BxiDataSetBoxSum.setAgg(new AggDescriptor(null,
                                              "BOX",
                                              new SumAggOperator()));
    BxiDataSetBoxSum.setCalcType(2);

    Column BxiDataSetBoxQtySum = new Column();
    BxiDataSetBoxQtySum.setVisible(0);
    BxiDataSetBoxQtySum.setModel("STB_DTL.QTY");
    BxiDataSetBoxQtySum.setColumnName("BOX_QTY_SUM");
    BxiDataSetBoxQtySum.setAgg(new AggDescriptor(null,
                                                 "BOX_QTY",
                                                 new SumAggOperator()));
    BxiDataSetBoxQtySum.setCalcType(2);

    Column BxiDataSetBoxValSum = new Column();
    BxiDataSetBoxValSum.setVisible(0);
    BxiDataSetBoxValSum.setModel("STB_DTL.VAL");
    BxiDataSetBoxValSum.setColumnName("BOX_VAL_SUM");
    BxiDataSetBoxValSum.setAgg(new AggDescriptor(null,
                                                 "BOX_VAL",
                                                 new SumAggOperator()));
    BxiDataSetBoxValSum.setCalcType(2);

    bxiDetailDataSet.setColumns(new Column[] {
                                BxiDataSetProdId,
                                BxiDataSetProdCode,
                                BxiDataSetProdClsId,
                                BxiDataSetProdClsCode,
                                BxiDataSetProdName,
                                BxiDataSetUidAdopted,
                                BxiDataSetSpecGrpId,
                                BxiDataSetQtyDigit,
                                BxiDataSetColorId,
                                BxiDataSetColorCode,
                                BxiDataSetColorName,
                                BxiDataSetEdition,
                                BxiDataSetEditionDesc,
                                BxiDataSetUnitPrice,
                                BxiDataSetDiscRate,
                                BxiDataSetFnlPrice,
                                BxiDataSetTaxRate,
                                BxiDataSetTax,
                                BxiDataSetMkUnitPrice,
                                BxiDataSetAppPrice,
                                BxiDataSetUnitCost,
                                BxiDataSetCost,
                                BxiDataSetMkv,
                                BxiDataSetEgnStr,
                                BxiDataSetSatId,
                                BxiDataSetSatNum,
                                BxiDataSetSatName,
                                BxiDataSetUnitQty,
                                BxiDataSetBlkSpecId,
                                BxiDataSetBlkSpecNum,
                                BxiDataSetBlkSpecName,
                                BxiDataSetPSpecId,
                                BxiDataSetPSpecNum,
                                BxiDataSetBxiUnitCode,
                                BxiDataSetBxiUnitName,
                                BxiDataSetQty,
                                BxiDataSetVal,
                                BxiDataSetExpdBox,
                                BxiDataSetExpdBoxQty,
                                BxiDataSetBox,
                                BxiDataSetBoxQty,
                                BxiDataSetBoxVal,
                                BxiDataSetRemarks,
                                BxiDataSetLineNum,
                                BxiDataSetMaxLineNum,
                                BxiDataSetBoxSum,
                                BxiDataSetBoxQtySum,
                                BxiDataSetBoxValSum,
                                BxiDataSetExpdBoxSum,
                                BxiDataSetExpdBoxQtySum});

    // The set is opened after its columns are fixed and before bxiDataSet is wrapped around it at
    // setDataSet.
    bxiDetailDataSet.open();


    boxDataSet = new StorageDataSet();
    // The edit listener is added before the columns are defined, so it already applies to the
    // first edit once the set is open.
    boxDataSet.addEditListener(new BoxDataSetEditListener());
    Column BoxDataSetBoxCode = new Column();
    BoxDataSetBoxCode.addColumnChangeListener(new
                                              BoxDataSetBoxCodeColumnChangeListener());

    BoxDataSetBoxCode.setModel("STB_BOX.BOX_CODE");
    Column BoxDataSetLineNum = new Column();
    BoxDataSetLineNum.setVisible(0);
    BoxDataSetLineNum.setModel("STB_BOX.LINE_NUM");
    Column BoxDataSetBox = new Column();
    BoxDataSetBox.setModel("STB_BOX.BOX");
    Column BoxDataSetExpdBox = new Column();
    BoxDataSetExpdBox.setModel("STB_BOX.EXPD_BOX");
    Column BOXBxiEnabled = new Column();
    BOXBxiEnabled.setVisible(0);
    BOXBxiEnabled.setModel("BOX.BXI_ENABLED");
    Column BOXProdClsId = new Column();
    BOXProdClsId.setVisible(0);
    BOXProdClsId.setModel("BOX.PROD_CLS_ID");
    Column BOXColorId = new Column();
    BOXColorId.setModel("BOX.COLOR_ID");
    BOXColorId.setVisible(0);
    Column BoxDataSetEdition = new Column();
    BoxDataSetEdition.setModel("PRODUCT.EDITION");
    BoxDataSetEdition.setVisible(0);

    Column BOXEgnStr = new Column();
    BOXEgnStr.setVisible(0);
    BOXEgnStr.setModel("BOX.EGN_STR");
    Column BoxDataSetSatId = new Column();
    BoxDataSetSatId.setVisible(0);
    BoxDataSetSatId.setModel("BOX.SAT_ID");

    Column BoxDataSetMaxLineNum = new Column();
    BoxDataSetMaxLineNum.setVisible(0);
    // The highest box LINE_NUM across all rows of boxDataSet.
    BoxDataSetMaxLineNum.setAgg(new AggDescriptor(null,
                                                  "LINE_NUM",
                                                  new MaxAggOperator()));
    BoxDataSetMaxLineNum.setCalcType(2);
    BoxDataSetMaxLineNum.setModel("STB_BOX.LINE_NUM");
    BoxDataSetMaxLineNum.setColumnName("MAX_LINE_NUM");
    boxDataSet.setColumns(new Column[] {
                          BoxDataSetBoxCode,
                          BoxDataSetLineNum,
                          BoxDataSetExpdBox,
                          BoxDataSetBox,
                          BOXBxiEnabled,
                          BOXProdClsId,
                          BOXColorId,
                          BoxDataSetEdition,
                          BOXEgnStr,
                          BoxDataSetSatId,
                          BoxDataSetMaxLineNum});

    boxDataSet.open();
    uidDataSet = new StorageDataSet();

    uidDataSet.addEditListener(new UidDataSetEditListener());
    // Rows cannot be inserted into or updated in the UID set from the grid. The UID toolbar only
    // offers delete and clear.
    uidDataSet.setEnableInsert(false);
    uidDataSet.setEnableUpdate(false);
    Column UidDataSetProdUid = new Column();
    UidDataSetProdUid.setModel("STB_UID.PROD_UID");
    Column UidDataSetProdId = new Column();
    UidDataSetProdId.setModel("STB_UID.PROD_ID");
    UidDataSetProdId.setVisible(0);
    Column UidDataSetQty = new Column();
    UidDataSetQty.setModel("STB_UID.QTY");

    uidDataSet.setColumns(new Column[] {
                          UidDataSetProdUid,
                          UidDataSetProdId,
                          UidDataSetQty});
    uidDataSet.open();

    attrDataSet = new StorageDataSet();

    // The load listener on the document attribute set reacts when rows are loaded into it.
    attrDataSet.addLoadListener(new DocAttrDataSetLoadListener());

    Column attrDataSetAttrType = new Column();
    attrDataSetAttrType.setModel("DOC_ATTR.ATTR_TYPE");

    Column attrDataSetAttrVal = new Column();
    attrDataSetAttrVal.setModel("DOC_ATTR.ATTR_VAL");

    attrDataSet.setColumns(new Column[] {
                           attrDataSetAttrType,
                           attrDataSetAttrVal});

    attrDataSet.open();

    setTitle(DataModel.getDefault().getCaption("GDN"));
    GridBagLayout gridBagLayout10 = new GridBagLayout();

    // In every GridBagLayout here, the 5-pixel entries are gap tracks and the 0 entries are the
    // content tracks. Components are placed at the odd indexes 1, 3, 5 and so on.
    gridBagLayout10.rowHeights = new int[] {5, 0, 5};
    gridBagLayout10.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0};
    detailSummaryExtendedPanel.setLayout(gridBagLayout10);
    GridBagLayout gridBagLayout1 = new GridBagLayout();

    gridBagLayout1.rowHeights = new int[] {0, 5, 0, 5};
    gridBagLayout1.columnWidths = new int[] {5, 0, 5, 5, 5, 5, 5, 5, 5, 5};
    masterPanel.setLayout(gridBagLayout1);
    // Sizes are given as multiples of the row height so the panes scale with the table font. The
    // list shows 15 rows and is 12 row-heights wide.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,
                                                 listTable.getRowHeight() * 15));
    GridBagLayout gridBagLayout2 = new GridBagLayout();

    gridBagLayout2.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    footerExtendedPanel.setLayout(gridBagLayout2);
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() *
                                                   32,
                                                   detailTable.getRowHeight() *
                                                   13));

    // The menu order follows the order of these add calls, with separators grouping related
    // actions.
    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem);
    redoMenuItem = new JMenuItem();
    redoMenuItem.setAction(redoAction);
    extOpMenu.add(redoMenuItem);
    extOpMenu.addSeparator();
    extOpMenuItem12 = new JMenuItem();
    extOpMenuItem12.setAction(suspendAction);
    extOpMenu.add(extOpMenuItem12);
    extOpMenuItem11 = new JMenuItem();
    extOpMenuItem11.setAction(resumeAction);
    extOpMenu.add(extOpMenuItem11);
    extOpMenu.addSeparator();
    extOpMenuItem7 = new JMenuItem();
    extOpMenuItem7.setAction(abolishAction);
    extOpMenu.add(extOpMenuItem7);
    extOpMenu.addSeparator();
    extOpMenuItem1 = new JMenuItem();
    extOpMenuItem1.setAction(startFetchAction);
    extOpMenu.add(extOpMenuItem1);
    extOpMenuItem2 = new JMenuItem();
    extOpMenuItem2.setAction(stopFetchAction);
    extOpMenu.add(extOpMenuItem2);
    extOpMenuItem3 = new JMenuItem();
    extOpMenuItem3.setAction(fetchAction);
    extOpMenu.add(extOpMenuItem3);
    extOpMenuItem4 = new JMenuItem();
    extOpMenuItem4.setAction(reverseFetchAction);
    extOpMenu.add(extOpMenuItem4);
    extOpMenu.addSeparator();
    extOpMenuItem5 = new JMenuItem();
    extOpMenuItem5.setAction(deliverAction);
    extOpMenu.add(extOpMenuItem5);
    extOpMenuItem6 = new JMenuItem();
    extOpMenuItem6.setAction(reverseDeliverAction);
    extOpMenu.add(extOpMenuItem6);
    extOpMenu.addSeparator();
    extOpMenuItem8 = new JMenuItem();
    extOpMenuItem8.setAction(checkingReportListAction);
    extOpMenu.add(extOpMenuItem8);
    extOpMenuItem9 = new JMenuItem();
    extOpMenuItem9.setAction(pickListAction);
    extOpMenu.add(extOpMenuItem9);
    extOpMenuItem10 = new JMenuItem();
    extOpMenuItem10.setAction(boxListAction);
    extOpMenu.add(extOpMenuItem10);
    extOpMenu.addSeparator();
    extOpMenuItem13 = new JMenuItem();
    extOpMenuItem13.setAction(deliverScanAction);
    extOpMenu.add(extOpMenuItem13);
    extOpMenuItem14 = new JMenuItem();
    extOpMenuItem14.setAction(deliverCkrAction);
    extOpMenu.add(extOpMenuItem14);

    gdnNumLabel = new JLabel();
    gdnNumLabel.setText(DataModel.getDefault().getLabel("GDN.GDN_NUM"));
    masterPanel.add(gdnNumLabel,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    docNumberField = new JdbTextField();
    docNumberField.setEditable(false);
    docNumberField.setColumns(8);
    docNumberField.setDataSet(masterDataSet);
    docNumberField.setColumnName("STB_NUM");
    masterPanel.add(docNumberField,
                    new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("STB.DOC_DATE"));
    masterPanel.add(docDateLabel,
                    new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    docDateField = new JdbTextField();
    docDateField.setColumns(8);
    docDateField.setEditable(false);
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    masterPanel.add(docDateField,
                    new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    productInfoPanel = new JPanel();
    productInfoPanel.setLayout(new BorderLayout());
    detailFooterPanel.add(productInfoPanel, BorderLayout.NORTH);
    pssInfoPanel = new PssInfoPanel();
    productInfoPanel.add(pssInfoPanel, BorderLayout.NORTH);
    pssInfoPanel.setVisible(false);
    productInputPanel = new ProductInputPanel();
    productInfoPanel.add(productInputPanel, BorderLayout.SOUTH);
    productInputPanel.setVisible(false);
    detailTtlExpdQtyLabel = new JLabel();
    detailTtlExpdQtyLabel.setText(DataModel.getDefault().getLabel(
        "STB.TTL_EXPD_QTY"));
    detailSummaryExtendedPanel.add(detailTtlExpdQtyLabel,
                                   new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    detailExpdQtySumLabel = new JdbLabel();
    detailExpdQtySumLabel.setDataSet(detailDataSet);
    detailExpdQtySumLabel.setColumnName("EXPD_QTY_SUM");
    detailSummaryExtendedPanel.add(detailExpdQtySumLabel,
                                   new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    detailTtlQtyLabel = new JLabel();
    detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("STB.TTL_QTY"));
    detailSummaryExtendedPanel.add(detailTtlQtyLabel,
                                   new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    detailQtySumLabel = new JdbLabel();
    detailQtySumLabel.setDataSet(detailDataSet);
    detailQtySumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(detailQtySumLabel,
                                   new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    detailTtlValLabel = new JLabel();
    detailTtlValLabel.setText(DataModel.getDefault().getLabel("STB.TTL_VAL"));
    detailSummaryExtendedPanel.add(detailTtlValLabel,
                                   new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    detailValSumLabel = new JdbLabel();
    detailValSumLabel.setDataSet(detailDataSet);
    detailValSumLabel.setColumnName("VAL_SUM");
    detailSummaryExtendedPanel.add(detailValSumLabel,
                                   new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    detailSummaryFillerPanel = new JPanel();
    detailSummaryExtendedPanel.add(detailSummaryFillerPanel,
                                   new GridBagConstraints(9, 1, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0),
                                       0,
                                       0));

    bxiPanel = new JPanel();
    bxiPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null,
                      bxiPanel, null);
    bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
        getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().getCaption("BXI")));
    bxiPanel.add(bxiToolBar, BorderLayout.NORTH);
    bxiNewButton = new JButton();
    bxiNewButton.setAction(bxiNewAction);
    // The text is cleared after setAction so the toolbar button shows only the action's icon.
    // setAction would otherwise copy in the action's name.
    bxiNewButton.setText("");
    bxiToolBar.add(bxiNewButton);
    bxiBatchButton = new JButton();
    bxiBatchButton.setAction(bxiBatchAction);
    bxiBatchButton.setText("");
    bxiToolBar.add(bxiBatchButton);
    bxiDeleteButton = new JButton();
    bxiDeleteButton.setAction(bxiDeleteAction);
    bxiDeleteButton.setText("");
    bxiToolBar.add(bxiDeleteButton);
    bxiClearButton = new JButton();
    bxiClearButton.setAction(bxiClearAction);
    bxiClearButton.setText("");
    bxiToolBar.add(bxiClearButton);
    bxiToolBar.addSeparator();
    bxiImportButton = new JButton();
    bxiImportButton.setAction(bxiImportAction);
    bxiImportButton.setText("");
    bxiToolBar.add(bxiImportButton);
    bxiToolBar.addSeparator();
    businessOptionBox2 = new JCheckBox();
    businessOptionBox2.addItemListener(new BxiAssisInputCheckItemListener());
    businessOptionBox2.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INPUT"));
    bxiToolBar.add(businessOptionBox2);
    bxiTablePane = new TableScrollPane();
    bxiPanel.add(bxiTablePane, BorderLayout.CENTER);
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");
    // The TdDataSet wrappers are created here and given listeners. bxiDataSet is then bound to
    // bxiDetailDataSet, which must already be open.
    detailTdDataSet = new TdDataSet();
    detailTdDataSet.addNavigationListener(new
                                          DetailTdDataSetNavigationListener());
    detailTdDataSet.addKeysValidateListener(new
                                            DetailTdDataSetTdKeysValidateListener());

    bxiDataSet = new TdDataSet();
    bxiDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    bxiDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    bxiDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    bxiDataSet.addStoreListener(new BxiTdDataSetStoreListener());

    bxiDataSet.setDataSet(bxiDetailDataSet);
    bxiTablePane.setViewportView(bxiTable);
    bxiTablePane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32,
                                                bxiTable.getRowHeight() * 13));

    bxiTable.setDataSet(bxiDataSet);
    bxiFooterPanel = new JPanel();
    bxiFooterPanel.setLayout(new BorderLayout());
    bxiPanel.add(bxiFooterPanel, BorderLayout.SOUTH);
    bxiTotalPanel = new JPanel();
    GridBagLayout gridBagLayout15 = new GridBagLayout();
    gridBagLayout15.rowHeights = new int[] {5, 0, 5};
    gridBagLayout15.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0,
        0, 5, 0, 0, 5};
    bxiTotalPanel.setLayout(gridBagLayout15);
    bxiFooterPanel.add(bxiTotalPanel, BorderLayout.WEST);
    bxiTtlExpdBoxLabel = new JLabel();
    bxiTtlExpdBoxLabel.setText(DataModel.getDefault().getLabel(
        "STB.TTL_EXPD_BOX"));
    bxiTotalPanel.add(bxiTtlExpdBoxLabel,
                      new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlExpdBoxValue = new JdbLabel();
    bxiTtlExpdBoxValue.setDataSet(bxiDataSet);
    bxiTotalPanel.add(bxiTtlExpdBoxValue,
                      new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
    // The label starts at 0. It is bound to bxiDataSet with no column name here, so it shows this
    // text until something else sets it.
    bxiTtlExpdBoxValue.setText("0");
    bxiTtlExpdQtyLabel = new JLabel();
    bxiTtlExpdQtyLabel.setText(DataModel.getDefault().getLabel(
        "STB.TTL_EXPD_QTY"));
    bxiTotalPanel.add(bxiTtlExpdQtyLabel,
                      new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlExpdQtyValue = new JdbLabel();
    bxiTtlExpdQtyValue.setDataSet(bxiDataSet);
    bxiTotalPanel.add(bxiTtlExpdQtyValue,
                      new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlExpdQtyValue.setText("0");
    bxiTtlBoxLabel = new JLabel();
    bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("STB.TTL_BOX"));
    bxiTotalPanel.add(bxiTtlBoxLabel,
                      new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlBoxValue = new JdbLabel();
    bxiTtlBoxValue.setDataSet(bxiDataSet);
    bxiTtlBoxValue.setText("0");
    bxiTotalPanel.add(bxiTtlBoxValue,
                      new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlQtyLabel = new JLabel();
    bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("STB.TTL_QTY"));
    bxiTotalPanel.add(bxiTtlQtyLabel,
                      new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
    boxQtySumLabel = new JdbLabel();
    boxQtySumLabel.setDataSet(bxiDataSet);
    bxiTotalPanel.add(boxQtySumLabel,
                      new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
    boxQtySumLabel.setText("0");
    boxValLabel = new JLabel();
    boxValLabel.setText(DataModel.getDefault().getLabel("STB.TTL_VAL"));
    bxiTotalPanel.add(boxValLabel,
                      new GridBagConstraints(13, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
    boxValSumLabel = new JdbLabel();
    boxValSumLabel.setDataSet(bxiDataSet);
    bxiTotalPanel.add(boxValSumLabel,
                      new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
    boxValSumLabel.setText("0");
    bxiSummaryPanel = new JPanel();
    bxiSummaryPanel.setLayout(new GridBagLayout());
    bxiFooterPanel.add(bxiSummaryPanel, BorderLayout.EAST);
    bxiLineCountLabel = new JLabel();
    bxiLineCountLabel.setText(DataModel.getDefault().getLabel(
        "LINE_COUNT"));
    bxiSummaryPanel.add(bxiLineCountLabel,
                        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    bxiRowCountLabel = new JLabel();
    bxiRowCountLabel.setText("0");
    bxiSummaryPanel.add(bxiRowCountLabel,
                        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));

    boxPanel = new JPanel();
    boxPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BOX_INFO"), null,
                      boxPanel, null);
    boxToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
        DataModel.getDefault().getCaption("BOX")));
    boxPanel.add(boxToolBar, BorderLayout.PAGE_START);
    boxNewButton = new JButton();
    boxNewButton.setAction(boxNewAction);
    boxNewButton.setText("");
    boxToolBar.add(boxNewButton);
    boxDeleteButton = new JButton();
    boxDeleteButton.setAction(boxDeleteAction);
    boxDeleteButton.setText("");
    boxToolBar.add(boxDeleteButton);
    boxClearButton = new JButton();
    boxClearButton.setAction(boxClearAction);
    boxClearButton.setText("");
    boxToolBar.add(boxClearButton);
    boxToolBar.addSeparator();
    boxImportButton = new JButton();
    boxImportButton.setAction(boxImportAction);
    boxImportButton.setText("");
    boxToolBar.add(boxImportButton);
    boxToolBar.addSeparator();
    boxAssisCheckBox = new JCheckBox();
    boxAssisCheckBox.addItemListener(new BoxAssisInputCheckItemListener());
    boxAssisCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INPUT"));
    boxToolBar.add(boxAssisCheckBox);

    boxSidePanel = new JPanel();
    boxSidePanel.setLayout(new BorderLayout());
    boxPanel.add(boxSidePanel, BorderLayout.PAGE_END);
    boxInputWrapPanel = new JPanel();
    boxSidePanel.add(boxInputWrapPanel);

    boxCountPanel = new JPanel();
    boxSidePanel.add(boxCountPanel, BorderLayout.EAST);
    boxLineCountLabel = new JLabel();
    boxLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    boxCountPanel.add(boxLineCountLabel);
    boxRowCountLabel = new JLabel();
    boxRowCountLabel.setText("0");
    boxCountPanel.add(boxRowCountLabel);
    boxTablePane = new TableScrollPane();
    boxPanel.add(boxTablePane, BorderLayout.CENTER);
    boxTable = new JdbTable();
    boxTable.setName("boxTable");
    boxTable.setDataSet(boxDataSet);
    boxTable.addMouseListener(new BoxTableMouseListener());

    boxTablePane.setViewportView(boxTable);
    boxTablePane.setPreferredSize(new Dimension(boxTable.getRowHeight() * 32,
                                                boxTable.getRowHeight() * 13));
    bxiInputWrapPanel = new JPanel();
    bxiInputWrapPanel.setLayout(new BorderLayout());
    bxiFooterPanel.add(bxiInputWrapPanel, BorderLayout.NORTH);
    productBxiInputPanel = new ProductBxiInputPanel();
    bxiInputWrapPanel.add(productBxiInputPanel, BorderLayout.SOUTH);
    productBxiInputPanel.setVisible(false);

    boxInputSlotPanel = new JPanel();
    boxInputSlotPanel.setLayout(new BorderLayout());
    boxSidePanel.add(boxInputSlotPanel, BorderLayout.NORTH);
    boxInputPanel = new BoxInputPanel();

    boxInputSlotPanel.add(boxInputPanel, BorderLayout.SOUTH);
    boxInputPanel.setVisible(false);

    uidPanel = new JPanel();
    uidPanel.setLayout(new BorderLayout());
    detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),DataModel.getDefault().getCaption("UID")), null,
                          uidPanel, null);
    uidToolBar = new JToolBar();
    uidPanel.add(uidToolBar, BorderLayout.NORTH);
    uidDeleteButton = new JButton();
    uidDeleteButton.setAction(uidDeleteAction);
    uidDeleteButton.setText("");
    uidToolBar.add(uidDeleteButton);
    uidClearButton = new JButton();
    uidClearButton.setAction(uidClearAction);
    uidClearButton.setText("");
    uidToolBar.add(uidClearButton);
    uidTablePane = new TableScrollPane();
    uidPanel.add(uidTablePane, BorderLayout.CENTER);
    uidTable = new JdbTable();
    uidTable.setName("uidTable");
    uidTable.setDataSet(uidDataSet);
    uidTablePane.setViewportView(uidTable);
    uidTablePane.setPreferredSize(new Dimension(uidTable.getRowHeight() * 32,
                                                uidTable.getRowHeight() *
                                                13));
    uidFooterPanel = new JPanel();
    uidFooterPanel.setLayout(new BorderLayout());
    uidPanel.add(uidFooterPanel, BorderLayout.PAGE_END);
    uidCountPanel = new JPanel();
    GridBagLayout gridBagLayout24 = new GridBagLayout();
    gridBagLayout24.rowHeights = new int[] {5, 0, 5};
    gridBagLayout24.columnWidths = new int[] {5, 0, 0, 5};
    uidCountPanel.setLayout(gridBagLayout24);
    uidFooterPanel.add(uidCountPanel, BorderLayout.EAST);
    rowCountLabel = new JLabel();
    rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    uidCountPanel.add(rowCountLabel,
                      new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));
    uidRowCountLabel = new JLabel();
    uidRowCountLabel.setText("0");
    uidCountPanel.add(uidRowCountLabel,
                      new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.NONE,
                                             new Insets(0, 0, 0, 0), 0, 0));

    basicInfoPanel = new JPanel();
    GridBagLayout gridBagLayout23 = new GridBagLayout();
    gridBagLayout23.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    gridBagLayout23.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    basicInfoPanel.setLayout(gridBagLayout23);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
                      basicInfoPanel, null);
    fsclDateAptdLabel = new JLabel();
    fsclDateAptdLabel.setForeground(SystemColor.activeCaption);
    fsclDateAptdLabel.setText(DataModel.getDefault().getLabel(
        "STB.FSCL_DATE_APTD"));
    basicInfoPanel.add(fsclDateAptdLabel,
                       new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    fsclDateAptdCombo = new JdbComboBox();
    // An empty prototype value lets the combo size from its layout cell rather than from its
    // items.
    fsclDateAptdCombo.setPrototypeDisplayValue("");
    fsclDateAptdCombo.setDataSet(masterDataSet);
    fsclDateAptdCombo.setColumnName("FSCL_DATE_APTD_DESC");
    basicInfoPanel.add(fsclDateAptdCombo,
                       new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    fsclDateLabel = new JLabel();
    fsclDateLabel.setText(DataModel.getDefault().getLabel("STB.FSCL_DATE"));
    basicInfoPanel.add(fsclDateLabel,
                       new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    fiscalDatePicker = new JdbDatePicker();
    ( (JTextField) fiscalDatePicker.getTextEditor()).setColumns(8);
    fiscalDatePicker.setDataSet(masterDataSet);
    fiscalDatePicker.setColumnName("FSCL_DATE");
    basicInfoPanel.add(fiscalDatePicker,
                       new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    effectiveLabel = new JLabel();
    effectiveLabel.setText(DataModel.getDefault().getLabel("STB.EFFECTIVE"));
    basicInfoPanel.add(effectiveLabel,
                       new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    effectiveDescField = new JdbTextField();
    effectiveDescField.setEditable(false);
    effectiveDescField.setColumns(8);
    effectiveDescField.setDataSet(masterDataSet);
    effectiveDescField.setColumnName("EFFECTIVE_DESC");
    basicInfoPanel.add(effectiveDescField,
                       new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    lgcWarehNumLabel = new JLabel();
    lgcWarehNumLabel.setText(DataModel.getDefault().getLabel(
        "LGC_WAREH.LGC_WAREH_NUM"));
    basicInfoPanel.add(lgcWarehNumLabel,
                       new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    lgcWarehPanel = new JPanel();
    basicInfoPanel.add(lgcWarehPanel,
                       new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    lgcWarehPanel.setLayout(new BorderLayout());
    lgcWarehNumField = new JdbTextField();
    lgcWarehNumField.setColumnName("LGC_WAREH_NUM");
    lgcWarehNumField.setDataSet(masterDataSet);
    lgcWarehPanel.add(lgcWarehNumField, BorderLayout.CENTER);
    remarksButton = new JdbButton();
    remarksButton.setMargin(new Insets(0, 0, 0, 0));
    remarksButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    remarksButton.setColumnName("LGC_WAREH_NUM");
    remarksButton.setDataSet(masterDataSet);
    lgcWarehPanel.add(remarksButton, BorderLayout.EAST);


    lgcWarehNameLabel = new JLabel();
    lgcWarehNameLabel.setText(DataModel.getDefault().getLabel(
        "LGC_WAREH.LGC_WAREH_NAME"));
    basicInfoPanel.add(lgcWarehNameLabel,
                       new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    lgcWarehNameField = new JdbTextField();
    lgcWarehNameField.setEditable(false);
    lgcWarehNameField.setColumnName("LGC_WAREH_NAME");
    lgcWarehNameField.setDataSet(masterDataSet);
    basicInfoPanel.add(lgcWarehNameField,
                       new GridBagConstraints(5, 3, 4, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    srcDocTypeLabel = new JLabel();
    srcDocTypeLabel.setText(DataModel.getDefault().getLabel("STB.SRC_DOC_TYPE"));
    basicInfoPanel.add(srcDocTypeLabel,
                       new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    srcDocTypeComboBox = new JdbComboBox();
    // The prototype of eight 'A' characters fixes the combo width at about eight characters,
    // whatever the descriptions contain.
    srcDocTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar(
        'A',
        8));
    srcDocTypeComboBox.setEditable(false);
    srcDocTypeComboBox.setDataSet(masterDataSet);
    srcDocTypeComboBox.setColumnName("SRC_DOC_TYPE_DESC");
    basicInfoPanel.add(srcDocTypeComboBox,
                       new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    warehouseLinkLabel = new JLabel();
    warehouseLinkLabel.setText(DataModel.getDefault().getLabel(
        "STB.SRC_DOC_NUM"));
    basicInfoPanel.add(warehouseLinkLabel,
                       new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

    srcDocNumPanel = new JPanel();
    srcDocNumPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(srcDocNumPanel,
                       new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    srcDocNumField = new JdbTextField();
    srcDocNumField.setColumns(8);
    srcDocNumField.setDataSet(masterDataSet);
    srcDocNumField.setColumnName("SRC_DOC_NUM");
    srcDocNumPanel.add(srcDocNumField);
    // The same GdnDocNumMouseListener class is also added to the VWC and CSB number fields.
    srcDocNumField.addMouseListener(new GdnDocNumMouseListener());


    deliveryRefButton = new JdbButton();
    deliveryRefButton.setDataSet(masterDataSet);
    deliveryRefButton.setColumnName("SRC_DOC_NUM");

    deliveryRefButton.setMargin(new Insets(0, 0, 0, 0));
    deliveryRefButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));

    srcDocNumPanel.add(deliveryRefButton, BorderLayout.EAST);


    cntrNumLabel = new JLabel();
    cntrNumLabel.setText(DataModel.getDefault().getLabel("STB.CNTR_NUM"));
    basicInfoPanel.add(cntrNumLabel,
                       new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    cntrNumField = new JdbTextField();
    cntrNumField.setColumns(8);
    cntrNumField.setEditable(false);
    cntrNumField.setDataSet(masterDataSet);
    cntrNumField.setColumnName("CNTR_NUM");
    basicInfoPanel.add(cntrNumField,
                       new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    ldgStbNumLabel = new JLabel();
    ldgStbNumLabel.setText(DataModel.getDefault().getLabel("STB.LDG_STB_NUM"));
    basicInfoPanel.add(ldgStbNumLabel,
                       new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ldgStbNumField = new JdbTextField();
    ldgStbNumField.setColumns(8);
    ldgStbNumField.setEditable(false);
    ldgStbNumField.setDataSet(masterDataSet);
    ldgStbNumField.setColumnName("LDG_STB_NUM");
    basicInfoPanel.add(ldgStbNumField,
                       new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    ttlExpdQtyLabel = new JLabel();
    ttlExpdQtyLabel.setText(DataModel.getDefault().getLabel("STB.TTL_EXPD_QTY"));
    basicInfoPanel.add(ttlExpdQtyLabel,
                       new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlExpdQtyField = new JdbTextField();
    ttlExpdQtyField.setColumns(8);
    ttlExpdQtyField.setEditable(false);
    ttlExpdQtyField.setDataSet(masterDataSet);
    ttlExpdQtyField.setColumnName("TTL_EXPD_QTY");
    basicInfoPanel.add(ttlExpdQtyField,
                       new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    ttlExpdBoxLabel = new JLabel();
    ttlExpdBoxLabel.setText(DataModel.getDefault().getLabel("STB.TTL_EXPD_BOX"));
    basicInfoPanel.add(ttlExpdBoxLabel,
                       new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlExpdBoxField = new JdbTextField();
    ttlExpdBoxField.setEditable(false);
    ttlExpdBoxField.setColumns(8);
    ttlExpdBoxField.setDataSet(masterDataSet);
    ttlExpdBoxField.setColumnName("TTL_EXPD_BOX");
    basicInfoPanel.add(ttlExpdBoxField,
                       new GridBagConstraints(8, 7, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    ttlQtyLabel = new JLabel();
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("STB.TTL_QTY"));
    basicInfoPanel.add(ttlQtyLabel,
                       new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlQtyField = new JdbTextField();
    ttlQtyField.setColumns(8);
    ttlQtyField.setEditable(false);
    ttlQtyField.setDataSet(masterDataSet);
    ttlQtyField.setColumnName("TTL_QTY");
    basicInfoPanel.add(ttlQtyField,
                       new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    ttlBoxLabel = new JLabel();
    ttlBoxLabel.setText(DataModel.getDefault().getLabel("STB.TTL_BOX"));
    basicInfoPanel.add(ttlBoxLabel,
                       new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlBoxField = new JdbTextField();
    ttlBoxField.setColumns(8);
    ttlBoxField.setEditable(false);
    ttlBoxField.setDataSet(masterDataSet);
    ttlBoxField.setColumnName("TTL_BOX");
    basicInfoPanel.add(ttlBoxField,
                       new GridBagConstraints(5, 9, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlValLabel = new JLabel();
    ttlValLabel.setText(DataModel.getDefault().getLabel("STB.TTL_VAL"));
    basicInfoPanel.add(ttlValLabel,
                       new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    fnlPriceField = new JdbTextField();
    fnlPriceField.setColumns(8);
    fnlPriceField.setEditable(false);
    fnlPriceField.setDataSet(masterDataSet);
    fnlPriceField.setColumnName("TTL_VAL");
    basicInfoPanel.add(fnlPriceField,
                       new GridBagConstraints(8, 9, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    ttlPackLabel = new JLabel();
    ttlPackLabel.setText(DataModel.getDefault().getLabel("STB.TTL_PACK"));
    basicInfoPanel.add(ttlPackLabel,
                       new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlPackField = new JdbTextField();
    ttlPackField.setColumns(8);
    ttlPackField.setEditable(false);
    ttlPackField.setDataSet(masterDataSet);
    ttlPackField.setColumnName("TTL_PACK");
    basicInfoPanel.add(ttlPackField,
                       new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlTaxLabel = new JLabel();
    ttlTaxLabel.setText(DataModel.getDefault().getLabel("STB.TTL_TAX"));
    basicInfoPanel.add(ttlTaxLabel,
                       new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlTaxField = new JdbTextField();
    ttlTaxField.setColumns(8);
    ttlTaxField.setEditable(false);
    ttlTaxField.setDataSet(masterDataSet);
    ttlTaxField.setColumnName("TTL_TAX");
    basicInfoPanel.add(ttlTaxField,
                       new GridBagConstraints(5, 11, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlMkvLabel = new JLabel();
    ttlMkvLabel.setText(DataModel.getDefault().getLabel("STB.TTL_MKV"));
    basicInfoPanel.add(ttlMkvLabel,
                       new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    retailPriceField = new JdbTextField();
    retailPriceField.setColumns(8);
    retailPriceField.setEditable(false);
    retailPriceField.setDataSet(masterDataSet);
    retailPriceField.setColumnName("TTL_MKV");
    basicInfoPanel.add(retailPriceField,
                       new GridBagConstraints(8, 11, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    ttlCostLabel = new JLabel();
    ttlCostLabel.setText(DataModel.getDefault().getLabel("STB.TTL_COST"));
    basicInfoPanel.add(ttlCostLabel,
                       new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    costField = new JdbTextField();
    costField.setColumns(8);
    costField.setEditable(false);
    costField.setDataSet(masterDataSet);
    costField.setColumnName("TTL_COST");
    basicInfoPanel.add(costField,
                       new GridBagConstraints(2, 13, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    ttlWgtLabel = new JLabel();
    ttlWgtLabel.setText(DataModel.getDefault().getLabel("STB.TTL_WGT"));
    basicInfoPanel.add(ttlWgtLabel,
                       new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlWgtField = new JdbTextField();
    ttlWgtField.setColumns(8);
    ttlWgtField.setEditable(false);
    ttlWgtField.setDataSet(masterDataSet);
    ttlWgtField.setColumnName("TTL_WGT");
    basicInfoPanel.add(ttlWgtField,
                       new GridBagConstraints(5, 13, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlRwdLabel = new JLabel();
    ttlRwdLabel.setText(DataModel.getDefault().getLabel("STB.TTL_RWD"));
    basicInfoPanel.add(ttlRwdLabel,
                       new GridBagConstraints(7, 13, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlRwdField = new JdbTextField();
    ttlRwdField.setColumns(8);
    ttlRwdField.setEditable(false);
    ttlRwdField.setDataSet(masterDataSet);
    ttlRwdField.setColumnName("TTL_RWD");
    basicInfoPanel.add(ttlRwdField,
                       new GridBagConstraints(8, 13, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));


    delivRsnLabel = new JLabel();
    delivRsnLabel.setText(DataModel.getDefault().getLabel("GDN.DELIV_RSN"));
    basicInfoPanel.add(delivRsnLabel,
                       new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    delivRsnCombo = new JdbComboBox();
    delivRsnCombo.setDataSet(masterDataSet);
    delivRsnCombo.setColumnName("DELIV_RSN_DESC");
    basicInfoPanel.add(delivRsnCombo,
                       new GridBagConstraints(2, 15, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

    basicSpacerPanel = new JPanel();
    // The spacer spans 8 columns and has weight 1.0 in both directions, which pushes the fields to
    // the top of the tab.
    basicInfoPanel.add(basicSpacerPanel,
                       new GridBagConstraints(1, 16, 8, 1, 1.0, 1.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.BOTH,
                                              new Insets(0, 0, 0, 0), 0, 0));

    deliverTabPanel = new JPanel();
    GridBagLayout gridBagLayout38 = new GridBagLayout();
    // Columns 2, 5 and 8 carry weight 1.0, so the three value columns share any extra width and
    // the labels keep their natural size.
    gridBagLayout38.columnWeights = new double[] {0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 0.0};
    gridBagLayout38.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    gridBagLayout38.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    deliverTabPanel.setLayout(gridBagLayout38);
    detailPane.addTab(DataModel.getDefault().getCaption("DELIVER"), null,
                      deliverTabPanel, null);
    endUnitCodeLabel = new JLabel();
    endUnitCodeLabel.setText(DataModel.getDefault().getLabel(
        "END_UNIT.END_UNIT_CODE"));
    deliverTabPanel.add(endUnitCodeLabel,
                        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    endUnitPanel = new JPanel();
    endUnitPanel.setLayout(new BorderLayout());
    deliverTabPanel.add(endUnitPanel,
                        new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    endUnitCodeField = new JdbTextField();
    endUnitCodeField.setDataSet(masterDataSet);
    endUnitCodeField.setColumnName("END_UNIT_CODE");
    endUnitPanel.add(endUnitCodeField);
    endUnitCodeButton = new JdbButton();
    endUnitCodeButton.setDataSet(masterDataSet);
    endUnitCodeButton.setColumnName("END_UNIT_CODE");
    endUnitCodeButton.setMargin(new Insets(0, 0, 0, 0));
    endUnitCodeButton.setIcon(new ImageIcon(getClass().getClassLoader().
                                            getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    endUnitPanel.add(endUnitCodeButton, BorderLayout.EAST);
    endUnitNameLabel = new JLabel();
    endUnitNameLabel.setText(DataModel.getDefault().getLabel(
        "END_UNIT.END_UNIT_NAME"));
    deliverTabPanel.add(endUnitNameLabel,
                        new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    endUnitNameField = new JdbTextField();
    endUnitNameField.setDataSet(masterDataSet);
    endUnitNameField.setColumnName("END_UNIT_NAME");
    endUnitNameField.setEditable(false);
    deliverTabPanel.add(endUnitNameField,
                        new GridBagConstraints(5, 1, 4, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    endWarehNumLabel = new JLabel();
    endWarehNumLabel.setText(DataModel.getDefault().getLabel(
        "END_WAREH.END_WAREH_NUM"));
    deliverTabPanel.add(endWarehNumLabel,
                        new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    endWarehPanel = new JPanel();
    endWarehPanel.setLayout(new BorderLayout());
    deliverTabPanel.add(endWarehPanel,
                        new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    endWarehNumField = new JdbTextField();
    endWarehNumField.setDataSet(masterDataSet);
    endWarehNumField.setColumnName("END_WAREH_NUM");
    endWarehPanel.add(endWarehNumField);
    endWarehNumButton = new JdbButton();
    endWarehNumButton.setDataSet(masterDataSet);
    endWarehNumButton.setColumnName("END_WAREH_NUM");
    endWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
    endWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().
                                            getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    endWarehPanel.add(endWarehNumButton, BorderLayout.EAST);

    endWarehNameLabel = new JLabel();
    endWarehNameLabel.setText(DataModel.getDefault().getLabel(
        "END_WAREH.END_WAREH_NAME"));
    deliverTabPanel.add(endWarehNameLabel,
                        new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    endWarehNameField = new JdbTextField();
    endWarehNameField.setDataSet(masterDataSet);
    endWarehNameField.setColumnName("END_WAREH_NAME");
    endWarehNameField.setEditable(false);
    deliverTabPanel.add(endWarehNameField,
                        new GridBagConstraints(5, 3, 4, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    rcvUnitCodeLabel = new JLabel();
    rcvUnitCodeLabel.setText(DataModel.getDefault().getLabel(
        "RCV_UNIT.RCV_UNIT_CODE"));
    deliverTabPanel.add(rcvUnitCodeLabel,
                        new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    rcvUnitPanel = new JPanel();
    rcvUnitPanel.setLayout(new BorderLayout());
    deliverTabPanel.add(rcvUnitPanel,
                        new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    rcvUnitCodeField = new JdbTextField();
    rcvUnitCodeField.setDataSet(masterDataSet);
    rcvUnitCodeField.setColumnName("RCV_UNIT_CODE");
    rcvUnitPanel.add(rcvUnitCodeField);
    rcvUnitCodeButton = new JdbButton();
    rcvUnitCodeButton.setDataSet(masterDataSet);
    rcvUnitCodeButton.setColumnName("RCV_UNIT_CODE");
    rcvUnitCodeButton.setMargin(new Insets(0, 0, 0, 0));
    rcvUnitCodeButton.setIcon(new ImageIcon(getClass().getClassLoader().
                                            getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    rcvUnitPanel.add(rcvUnitCodeButton, BorderLayout.EAST);
    rcvUnitNameLabel = new JLabel();
    rcvUnitNameLabel.setText(DataModel.getDefault().getLabel(
        "RCV_UNIT.RCV_UNIT_NAME"));
    deliverTabPanel.add(rcvUnitNameLabel,
                        new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    rcvUnitNameField = new JdbTextField();
    rcvUnitNameField.setEditable(false);
    rcvUnitNameField.setDataSet(masterDataSet);
    rcvUnitNameField.setColumnName("RCV_UNIT_NAME");
    deliverTabPanel.add(rcvUnitNameField,
                        new GridBagConstraints(5, 5, 4, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    rcvWarehCodeLabel = new JLabel();
    rcvWarehCodeLabel.setText(DataModel.getDefault().getLabel(
        "RCV_WAREH.RCV_WAREH_CODE"));
    deliverTabPanel.add(rcvWarehCodeLabel,
                        new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    rcvWarehPanel = new JPanel();
    rcvWarehPanel.setLayout(new BorderLayout());
    deliverTabPanel.add(rcvWarehPanel,
                        new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    rcvWarehCodeField = new JdbTextField();
    rcvWarehCodeField.setDataSet(masterDataSet);
    rcvWarehCodeField.setColumnName("RCV_WAREH_CODE");
    rcvWarehPanel.add(rcvWarehCodeField);
    rcvWarehCodeButton = new JdbButton();
    rcvWarehCodeButton.setDataSet(masterDataSet);
    rcvWarehCodeButton.setColumnName("RCV_WAREH_CODE");
    rcvWarehCodeButton.setMargin(new Insets(0, 0, 0, 0));
    rcvWarehCodeButton.setIcon(new ImageIcon(getClass().getClassLoader().
                                             getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    rcvWarehPanel.add(rcvWarehCodeButton, BorderLayout.EAST);

    rcvWarehNameLabel = new JLabel();
    rcvWarehNameLabel.setText(DataModel.getDefault().getLabel(
        "RCV_WAREH.RCV_WAREH_NAME"));
    deliverTabPanel.add(rcvWarehNameLabel,
                        new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    boxCodeField = new JdbTextField();
    boxCodeField.setEditable(false);
    boxCodeField.setDataSet(masterDataSet);
    boxCodeField.setColumnName("RCV_WAREH_NAME");
    deliverTabPanel.add(boxCodeField,
                        new GridBagConstraints(5, 7, 4, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    instStlLabel = new JLabel();
    instStlLabel.setForeground(SystemColor.activeCaption);
    instStlLabel.setText(DataModel.getDefault().getLabel("STB.INST_STL"));
    deliverTabPanel.add(instStlLabel,
                        new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    instStlCombo = new JdbComboBox();
    instStlCombo.setDataSet(masterDataSet);
    instStlCombo.setColumnName("INST_STL_DESC");
    instStlCombo.setPrototypeDisplayValue("");
    deliverTabPanel.add(instStlCombo,
                        new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    delivMthdLabel = new JLabel();
    delivMthdLabel.setText(DataModel.getDefault().getLabel("GDN.DELIV_MTHD"));
    deliverTabPanel.add(delivMthdLabel,
                        new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    delivMthdCombo = new JdbComboBox();
    delivMthdCombo.setDataSet(masterDataSet);
    delivMthdCombo.setColumnName("DELIV_MTHD_DESC");
    delivMthdCombo.setPrototypeDisplayValue("");
    deliverTabPanel.add(delivMthdCombo,
                        new GridBagConstraints(5, 9, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    delivPstdLabel = new JLabel();
    delivPstdLabel.setText(DataModel.getDefault().getLabel("GDN.DELIV_PSTD"));
    deliverTabPanel.add(delivPstdLabel,
                        new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    consigneeField = new JdbTextField();
    consigneeField.setDataSet(masterDataSet);
    consigneeField.setColumnName("DELIV_PSTD");
    deliverTabPanel.add(consigneeField,
                        new GridBagConstraints(8, 9, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    delivPvnLabel = new JLabel();
    delivPvnLabel.setText(DataModel.getDefault().getLabel("GDN.DELIV_PVN"));
    deliverTabPanel.add(delivPvnLabel,
                        new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    delivPvnField = new JdbTextField();
    delivPvnField.setDataSet(masterDataSet);
    delivPvnField.setColumnName("DELIV_PVN");
    deliverTabPanel.add(delivPvnField,
                        new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    delivCtyLabel = new JLabel();
    delivCtyLabel.setText(DataModel.getDefault().getLabel("GDN.DELIV_CTY"));
    deliverTabPanel.add(delivCtyLabel,
                        new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    contactField = new JdbTextField();
    contactField.setDataSet(masterDataSet);
    contactField.setColumnName("DELIV_CTY");
    deliverTabPanel.add(contactField,
                        new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    infoLabel = new JLabel();
    infoLabel.setText(DataModel.getDefault().getLabel("GDN.DELIV_DIST"));
    deliverTabPanel.add(infoLabel,
                        new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    delivDistField = new JdbTextField();
    delivDistField.setDataSet(masterDataSet);
    delivDistField.setColumnName("DELIV_DIST");
    deliverTabPanel.add(delivDistField,
                        new GridBagConstraints(8, 11, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    delivAddrLabel = new JLabel();
    delivAddrLabel.setText(DataModel.getDefault().getLabel("GDN.DELIV_ADDR"));
    deliverTabPanel.add(delivAddrLabel,
                        new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    delivAddrPanel = new JPanel();
    delivAddrPanel.setLayout(new BorderLayout());
    deliverTabPanel.add(delivAddrPanel,
                        new GridBagConstraints(2, 13, 7, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    delivAddrField = new JdbTextField();
    delivAddrField.setDataSet(masterDataSet);
    delivAddrField.setColumnName("DELIV_ADDR");
    delivAddrPanel.add(delivAddrField, BorderLayout.CENTER);
    delivAddrButton = new JdbButton();
    delivAddrButton.setMargin(new Insets(0, 0, 0, 0));
    delivAddrButton.setIcon(new ImageIcon(getClass().getClassLoader().
                                          getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    delivAddrButton.setColumnName("DELIV_ADDR");
    delivAddrButton.setDataSet(masterDataSet);
    delivAddrPanel.add(delivAddrButton, BorderLayout.EAST);
    rcvrNameLabel = new JLabel();
    rcvrNameLabel.setText(DataModel.getDefault().getLabel("GDN.RCVR_NAME"));
    deliverTabPanel.add(rcvrNameLabel,
                        new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    rcvrNameField = new JdbTextField();
    rcvrNameField.setDataSet(masterDataSet);
    rcvrNameField.setColumnName("RCVR_NAME");
    deliverTabPanel.add(rcvrNameField,
                        new GridBagConstraints(2, 15, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    rcvrTelNumLabel = new JLabel();
    rcvrTelNumLabel.setText(DataModel.getDefault().getLabel("GDN.RCVR_TEL_NUM"));
    deliverTabPanel.add(rcvrTelNumLabel,
                        new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));

    rcvrTelNumField = new JdbTextField();
    rcvrTelNumField.setDataSet(masterDataSet);
    rcvrTelNumField.setColumnName("RCVR_TEL_NUM");
    deliverTabPanel.add(rcvrTelNumField,
                        new GridBagConstraints(5, 15, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));


    vehReqdLabel = new JLabel();
    vehReqdLabel.setText(DataModel.getDefault().getLabel("GDN.VEH_REQD"));
    deliverTabPanel.add(vehReqdLabel,
                        new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    vehReqdCombo = new JdbComboBox();
    vehReqdCombo.setDataSet(masterDataSet);
    vehReqdCombo.setColumnName("VEH_REQD_DESC");
    vehReqdCombo.setPrototypeDisplayValue("");
    deliverTabPanel.add(vehReqdCombo,
                        new GridBagConstraints(2, 17, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    statusLabel2 = new JLabel();
    statusLabel2.setText(DataModel.getDefault().getLabel("GDN.VWC_NUM"));
    deliverTabPanel.add(statusLabel2,
                        new GridBagConstraints(4, 17, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    vwcDocNumField = new JdbTextField();

    vwcDocNumField.addMouseListener(new GdnDocNumMouseListener());

    vwcDocNumField.setEditable(false);
    vwcDocNumField.setDataSet(masterDataSet);
    vwcDocNumField.setColumnName("VWC_NUM");
    deliverTabPanel.add(vwcDocNumField,
                        new GridBagConstraints(5, 17, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    cnsnReqdLabel = new JLabel();
    cnsnReqdLabel.setText(DataModel.getDefault().getLabel("GDN.CNSN_REQD"));
    deliverTabPanel.add(cnsnReqdLabel,
                        new GridBagConstraints(1, 19, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    cnsnReqdCombo = new JdbComboBox();
    cnsnReqdCombo.setDataSet(masterDataSet);
    cnsnReqdCombo.setColumnName("CNSN_REQD_DESC");
    cnsnReqdCombo.setPrototypeDisplayValue("");
    deliverTabPanel.add(cnsnReqdCombo,
                        new GridBagConstraints(2, 19, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    csbNumLabel = new JLabel();
    csbNumLabel.setText(DataModel.getDefault().getLabel("GDN.CSB_NUM"));
    deliverTabPanel.add(csbNumLabel,
                        new GridBagConstraints(4, 19, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    csbDocNumField = new JdbTextField();
    csbDocNumField.setEditable(false);
    csbDocNumField.setDataSet(masterDataSet);
    csbDocNumField.setColumnName("CSB_NUM");
    csbDocNumField.addMouseListener(new GdnDocNumMouseListener());
    deliverTabPanel.add(csbDocNumField,
                        new GridBagConstraints(5, 19, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    cngnrNumLabel = new JLabel();
    cngnrNumLabel.setText(DataModel.getDefault().getLabel("CNGNR.CNGNR_NUM"));
    deliverTabPanel.add(cngnrNumLabel,
                        new GridBagConstraints(1, 21, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    cngnrNumField = new JdbTextField();
    cngnrNumField.setEditable(false);
    cngnrNumField.setDataSet(masterDataSet);
    cngnrNumField.setColumnName("CNGNR_NUM");
    deliverTabPanel.add(cngnrNumField,
                        new GridBagConstraints(2, 21, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    cngnrNameLabel = new JLabel();
    cngnrNameLabel.setText(DataModel.getDefault().getLabel("CNGNR.CNGNR_NAME"));
    deliverTabPanel.add(cngnrNameLabel,
                        new GridBagConstraints(4, 21, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    cngnrNameField = new JdbTextField();
    cngnrNameField.setEditable(false);
    cngnrNameField.setDataSet(masterDataSet);
    cngnrNameField.setColumnName("CNGNR_NAME");
    deliverTabPanel.add(cngnrNameField,
                        new GridBagConstraints(5, 21, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    cnsnTimeLabel = new JLabel();
    cnsnTimeLabel.setText(DataModel.getDefault().getLabel("GDN.CNSN_TIME"));
    deliverTabPanel.add(cnsnTimeLabel,
                        new GridBagConstraints(7, 21, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    cnsnTimeField = new JdbTextField();
    cnsnTimeField.setEditable(false);
    cnsnTimeField.setDataSet(masterDataSet);
    cnsnTimeField.setColumnName("CNSN_TIME");
    deliverTabPanel.add(cnsnTimeField,
                        new GridBagConstraints(8, 21, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    ftchNumLabel = new JLabel();
    ftchNumLabel.setText(DataModel.getDefault().getLabel("FTCHR.FTCHR_NUM"));
    deliverTabPanel.add(ftchNumLabel,
                        new GridBagConstraints(1, 23, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    ftchNumField = new JdbTextField();
    ftchNumField.setEditable(false);
    ftchNumField.setDataSet(masterDataSet);
    ftchNumField.setColumnName("FTCHR_NUM");
    deliverTabPanel.add(ftchNumField,
                        new GridBagConstraints(2, 23, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    ftchNameLabel = new JLabel();
    ftchNameLabel.setText(DataModel.getDefault().getLabel("FTCHR.FTCHR_NAME"));
    deliverTabPanel.add(ftchNameLabel,
                        new GridBagConstraints(4, 23, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    ftchNameField = new JdbTextField();
    ftchNameField.setEditable(false);
    ftchNameField.setDataSet(masterDataSet);
    ftchNameField.setColumnName("FTCHR_NAME");
    deliverTabPanel.add(ftchNameField,
                        new GridBagConstraints(5, 23, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    ftchStTimeLabel = new JLabel();
    ftchStTimeLabel.setText(DataModel.getDefault().getLabel("GDN.FTCH_ST_TIME"));
    deliverTabPanel.add(ftchStTimeLabel,
                        new GridBagConstraints(1, 25, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    ftchStTimeField = new JdbTextField();
    ftchStTimeField.setEditable(false);
    ftchStTimeField.setDataSet(masterDataSet);
    ftchStTimeField.setColumnName("FTCH_ST_TIME");
    deliverTabPanel.add(ftchStTimeField,
                        new GridBagConstraints(2, 25, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    ftchFinTimeLabel = new JLabel();
    ftchFinTimeLabel.setText(DataModel.getDefault().getLabel(
        "GDN.FTCH_FIN_TIME"));
    deliverTabPanel.add(ftchFinTimeLabel,
                        new GridBagConstraints(4, 25, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    ftchFinTimeField = new JdbTextField();
    ftchFinTimeField.setEditable(false);
    ftchFinTimeField.setDataSet(masterDataSet);
    ftchFinTimeField.setColumnName("FTCH_FIN_TIME");
    deliverTabPanel.add(ftchFinTimeField,
                        new GridBagConstraints(5, 25, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    statusLabel = new JLabel();
    statusLabel.setText(DataModel.getDefault().getLabel("DLVR.DLVR_NUM"));
    deliverTabPanel.add(statusLabel,
                        new GridBagConstraints(1, 27, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    dlvrNumField = new JdbTextField();
    dlvrNumField.setEditable(false);
    dlvrNumField.setDataSet(masterDataSet);
    dlvrNumField.setColumnName("DLVR_NUM");
    deliverTabPanel.add(dlvrNumField,
                        new GridBagConstraints(2, 27, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    dlvrNameLabel = new JLabel();
    dlvrNameLabel.setText(DataModel.getDefault().getLabel("DLVR.DLVR_NAME"));
    deliverTabPanel.add(dlvrNameLabel,
                        new GridBagConstraints(4, 27, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    dlvrNameField = new JdbTextField();
    dlvrNameField.setEditable(false);
    dlvrNameField.setDataSet(masterDataSet);
    dlvrNameField.setColumnName("DLVR_NAME");
    deliverTabPanel.add(dlvrNameField,
                        new GridBagConstraints(5, 27, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

    delivTimeLabel = new JLabel();
    delivTimeLabel.setText(DataModel.getDefault().getLabel("GDN.DELIV_TIME"));
    deliverTabPanel.add(delivTimeLabel,
                        new GridBagConstraints(7, 27, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    delivTimeField = new JdbTextField();
    delivTimeField.setEditable(false);
    delivTimeField.setDataSet(masterDataSet);
    delivTimeField.setColumnName("DELIV_TIME");
    deliverTabPanel.add(delivTimeField,
                        new GridBagConstraints(8, 27, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));
    deliverFillerPanel = new JPanel();
    deliverTabPanel.add(deliverFillerPanel,
                        new GridBagConstraints(1, 28, 1, 1, 0.0, 1.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.BOTH,
                                               new Insets(0, 0, 0, 0), 0, 0));
    locPanel = new JPanel();
    GridBagLayout gridBagLayout31 = new GridBagLayout();
    gridBagLayout31.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5};
    gridBagLayout31.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    locPanel.setLayout(gridBagLayout31);
    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null,
                      locPanel, null);
    bxiEnabledLabel = new JLabel();
    bxiEnabledLabel.setText(DataModel.getDefault().getLabel("STB.BXI_ENABLED"));
    bxiEnabledLabel.setForeground(SystemColor.activeCaption);
    locPanel.add(bxiEnabledLabel,
                 new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    bxiEnabledCombo = new JdbComboBox();
    bxiEnabledCombo.setDataSet(masterDataSet);
    bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
    bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
        8));
    locPanel.add(bxiEnabledCombo,
                 new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));
    boxReqdLabel = new JLabel();
    boxReqdLabel.setText(DataModel.getDefault().getLabel("STB.BOX_REQD"));
    boxReqdLabel.setForeground(SystemColor.activeCaption);
    locPanel.add(boxReqdLabel,
                 new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    boxReqdCombo = new JdbComboBox();
    boxReqdCombo.setDataSet(masterDataSet);
    boxReqdCombo.setColumnName("BOX_REQD_DESC");
    boxReqdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    locPanel.add(boxReqdCombo,
                 new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

    pickReqdLabel = new JLabel();
    pickReqdLabel.setText(DataModel.getDefault().getLabel("GDN.PICK_REQD"));
    pickReqdLabel.setForeground(SystemColor.activeCaption);
    locPanel.add(pickReqdLabel,
                 new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    pickReqdCombo = new JdbComboBox();
    pickReqdCombo.setDataSet(masterDataSet);
    pickReqdCombo.setColumnName("PICK_REQD_DESC");
    pickReqdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    locPanel.add(pickReqdCombo,
                 new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

    rckReqdLabel = new JLabel();
    rckReqdLabel.setText(DataModel.getDefault().getLabel("GDN.RCK_REQD"));
    rckReqdLabel.setForeground(SystemColor.activeCaption);
    locPanel.add(rckReqdLabel,
                 new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    rckReqdCombo = new JdbComboBox();
    rckReqdCombo.setDataSet(masterDataSet);
    rckReqdCombo.setColumnName("RCK_REQD_DESC");
    rckReqdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    locPanel.add(rckReqdCombo,
                 new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

    boxSchdLabel = new JLabel();
    boxSchdLabel.setText(DataModel.getDefault().getLabel("STB.BOX_SCHD"));
    boxSchdLabel.setForeground(SystemColor.activeCaption);
    locPanel.add(boxSchdLabel,
                 new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    boxSchdCombo = new JdbComboBox();
    boxSchdCombo.setDataSet(masterDataSet);
    boxSchdCombo.setColumnName("BOX_SCHD_DESC");
    boxSchdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    locPanel.add(boxSchdCombo,
                 new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

    locAdoptedLabel = new JLabel();
    locAdoptedLabel.setText(DataModel.getDefault().getLabel("STB.LOC_ADOPTED"));
    locPanel.add(locAdoptedLabel,
                 new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    locAdoptedDescField = new JdbTextField();
    locAdoptedDescField.setEditable(false);
    locAdoptedDescField.setDataSet(masterDataSet);
    locAdoptedDescField.setColumnName("LOC_ADOPTED_DESC");
    locPanel.add(locAdoptedDescField,
                 new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));


    locationLabel = new JLabel();
    locationLabel.setText(DataModel.getDefault().getLabel("WAREH_LOC.LOC_NUM"));
    locPanel.add(locationLabel,
                 new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    // Holds the location field with its lookup button docked on the right
    locNumPanel = new JPanel();
    locPanel.add(locNumPanel,
                 new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.BOTH,
                                        new Insets(0, 0, 0, 0), 0, 0));
    locNumPanel.setLayout(new BorderLayout(0, 0));
    locField = new JdbTextField();
    locField.setDataSet(masterDataSet);
    locField.setColumnName("LOC_NUM");
    locNumPanel.add(locField, BorderLayout.CENTER);
    locationButton = new JdbButton();
    locationButton.setDataSet(masterDataSet);
    locationButton.setColumnName("LOC_NUM");
    locationButton.setMargin(new Insets(0, 0, 0, 0));
    locationButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    locNumPanel.add(locationButton, BorderLayout.EAST);

    brdgModeLabel = new JLabel();
    brdgModeLabel.setText(DataModel.getDefault().getLabel("STB.BRDG_MODE"));
    locPanel.add(brdgModeLabel,
                 new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));
    brdgModeDescField = new JdbTextField();
    brdgModeDescField.setDataSet(masterDataSet);
    brdgModeDescField.setColumnName("BRDG_MODE_DESC");
    brdgModeDescField.setEditable(false);
    locPanel.add(brdgModeDescField,
                 new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(0, 0, 0, 0), 0, 0));

    locSpacerPanel = new JPanel();
    locSpacerPanel.setLayout(new BorderLayout());
    locPanel.add(locSpacerPanel,
                 new GridBagConstraints(8, 6, 1, 1, 1.0, 1.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.BOTH,
                                        new Insets(0, 0, 0, 0), 0, 0));


    otherInfoPanel = new JPanel();
    GridBagLayout gridBagLayout35 = new GridBagLayout();
    gridBagLayout35.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5};
    gridBagLayout35.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    otherInfoPanel.setLayout(gridBagLayout35);
    detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null,
                      otherInfoPanel, null);

    fsclUnitCodeLabel = new JLabel();
    fsclUnitCodeLabel.setText(DataModel.getDefault().getLabel(
        "FSCL_UNIT.FSCL_UNIT_CODE"));
    otherInfoPanel.add(fsclUnitCodeLabel,
                       new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    fsclUnitCodeField = new JdbTextField();
    fsclUnitCodeField.setEditable(false);
    fsclUnitCodeField.setDataSet(masterDataSet);
    fsclUnitCodeField.setColumnName("FSCL_UNIT_CODE");
    otherInfoPanel.add(fsclUnitCodeField,
                       new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));


    fsclUnitNameLabel = new JLabel();
    fsclUnitNameLabel.setText(DataModel.getDefault().getLabel(
        "FSCL_UNIT.FSCL_UNIT_NAME"));
    otherInfoPanel.add(fsclUnitNameLabel,
                       new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    fsclUnitNameField = new JdbTextField();
    fsclUnitNameField.setEditable(false);
    fsclUnitNameField.setDataSet(masterDataSet);
    fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");
    otherInfoPanel.add(fsclUnitNameField,
                       new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));



    rcvFsclUnitCodeLabel = new JLabel();
    rcvFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel(
        "RCV_FSCL_UNIT.RCV_FSCL_UNIT_CODE"));
    otherInfoPanel.add(rcvFsclUnitCodeLabel,
                       new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    rcvFsclUnitCodeField = new JdbTextField();
    rcvFsclUnitCodeField.setEditable(false);
    rcvFsclUnitCodeField.setDataSet(masterDataSet);
    rcvFsclUnitCodeField.setColumnName("RCV_FSCL_UNIT_CODE");
    otherInfoPanel.add(rcvFsclUnitCodeField,
                       new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));


    rcvFsclUnitNameLabel = new JLabel();
    rcvFsclUnitNameLabel.setText(DataModel.getDefault().getLabel(
        "RCV_FSCL_UNIT.RCV_FSCL_UNIT_NAME"));
    otherInfoPanel.add(rcvFsclUnitNameLabel,
                       new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    rcvFsclUnitNameField = new JdbTextField();
    rcvFsclUnitNameField.setEditable(false);
    rcvFsclUnitNameField.setDataSet(masterDataSet);
    rcvFsclUnitNameField.setColumnName("RCV_FSCL_UNIT_NAME");
    otherInfoPanel.add(rcvFsclUnitNameField,
                       new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));



    fsclDelivModeLabel = new JLabel();
    fsclDelivModeLabel.setText(DataModel.getDefault().getLabel(
        "GDN.FSCL_DELIV_MODE"));
    otherInfoPanel.add(fsclDelivModeLabel,
                       new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    fsclDelivModeField = new JdbTextField();
    fsclDelivModeField.setEditable(false);
    fsclDelivModeField.setDataSet(masterDataSet);
    fsclDelivModeField.setColumnName("FSCL_DELIV_MODE_DESC");
    otherInfoPanel.add(fsclDelivModeField,
                       new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    costGrpNameLabel = new JLabel();
    costGrpNameLabel.setText(DataModel.getDefault().getLabel(
        "COST_GRP.COST_GRP_NAME"));
    otherInfoPanel.add(costGrpNameLabel,
                       new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    costGrpNameField = new JdbTextField();
    costGrpNameField.setDataSet(masterDataSet);
    costGrpNameField.setColumnName("COST_GRP_NAME");
    costGrpNameField.setEditable(false);
    otherInfoPanel.add(costGrpNameField,
                       new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    tranUnitNumLabel = new JLabel();
    tranUnitNumLabel.setText(DataModel.getDefault().getLabel(
        "TRAN_UNIT.TRAN_UNIT_NUM"));
    otherInfoPanel.add(tranUnitNumLabel,
                       new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    tranUnitPanel = new JPanel();
    tranUnitPanel.setLayout(new BorderLayout());
    otherInfoPanel.add(tranUnitPanel,
                       new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    tranUnitNumField = new JdbTextField();
    tranUnitPanel.add(tranUnitNumField);
    tranUnitNumField.setDataSet(masterDataSet);
    tranUnitNumField.setColumnName("TRAN_UNIT_NUM");
    tranUnitNumField.setEditable(false);
    tranUnitButton = new JdbButton();
    tranUnitButton.setMargin(new Insets(0, 0, 0, 0));
    tranUnitButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    tranUnitButton.setDataSet(masterDataSet);
    tranUnitButton.setColumnName("TRAN_UNIT_NUM");

    // The transport-unit lookup button starts out disabled.
    tranUnitButton.setEnabled(false);

    tranUnitPanel.add(tranUnitButton, BorderLayout.EAST);
    tranUnitNameLabel = new JLabel();
    tranUnitNameLabel.setText(DataModel.getDefault().getLabel(
        "TRAN_UNIT.TRAN_UNIT_NAME"));
    otherInfoPanel.add(tranUnitNameLabel,
                       new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    tranUnitNameField = new JdbTextField();
    tranUnitNameField.setDataSet(masterDataSet);
    tranUnitNameField.setColumnName("TRAN_UNIT_NAME");
    tranUnitNameField.setEditable(false);
    otherInfoPanel.add(tranUnitNameField,
                       new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    otherFillerPanel = new JPanel();
    otherFillerPanel.setLayout(new BorderLayout());
    otherInfoPanel.add(otherFillerPanel,
                       new GridBagConstraints(1, 9, 4, 2, 1.0, 1.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.BOTH,
                                              new Insets(0, 0, 0, 0), 0, 0));


    propertyPanel = new JPanel();
    detailPane.addTab(DataModel.getDefault().getCaption("PROPERTY"), null,
                            propertyPanel, null);
    GridBagLayout gridBagLayout29 = new GridBagLayout();
    gridBagLayout29.rowHeights = new int[] {5, 0, 5};
    gridBagLayout29.columnWidths = new int[] {5, 0, 5};
    propertyPanel.setLayout(gridBagLayout29);
    propertyListPanel = new PropertyListPanel();
    propertyPanel.add(propertyListPanel,
                      new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.BOTH,
                                             new Insets(0, 0, 0, 0), 0, 0));
    propertyFillerPanel = new JPanel();
    propertyPanel.add(propertyFillerPanel,
                      new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.BOTH,
                                             new Insets(0, 0, 0, 0), 0, 0));

    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("STB.REMARKS"), null,
                      remarksPanel, null);
    remarkArea = new JdbTextArea();
        // Binds the text area to the master REMARKS column so the remarks tab edits the current
        // master row.
        remarkArea.setDataSet(masterDataSet);
        remarkArea.setColumnName("REMARKS");
    remarksPanel.add(remarkArea, BorderLayout.CENTER);

    oprPanel = new JPanel();
    oprPanel.setLayout(new GridBagLayout());
    formFooterPanel.add(oprPanel, BorderLayout.EAST);
    oprLabel = new JLabel();
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    oprPanel.add(oprLabel,
                 new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.NONE,
                                        new Insets(5, 5, 5, 0), 0, 0));
    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    oprPanel.add(oprNumLabel,
                 new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.NONE,
                                        new Insets(5, 5, 5, 0), 0, 0));
    oprNameLabel = new JdbLabel();
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");
    oprPanel.add(oprNameLabel,
                 new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.NONE,
                                        new Insets(5, 5, 5, 0), 0, 0));

    footerLeftPanel = new JPanel();
    formFooterPanel.add(footerLeftPanel, BorderLayout.WEST);
    progressDescLabel = new JdbLabel();
    progressDescLabel.setDataSet(masterDataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");
    footerLeftPanel.add(progressDescLabel);
    suspendedLabel = new JLabel();
    suspendedLabel.setForeground(SystemColor.RED);
    suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
    footerLeftPanel.add(suspendedLabel);
    cancelledLabel = new JLabel();
    cancelledLabel.setForeground(SystemColor.RED);
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
    footerLeftPanel.add(cancelledLabel);
    deliveryModeLabel = new JLabel();
    deliveryModeLabel.setText(DataModel.getDefault().getLabel("GDN.DELIV_MODE"));
    deliveryModeLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(deliveryModeLabel,
                    new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    delivModeCombo = new JdbComboBox();
    delivModeCombo.setDataSet(masterDataSet);
    delivModeCombo.setColumnName("DELIV_MODE_DESC");
    masterPanel.add(delivModeCombo,
                    new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    warehNumLabel = new JLabel();
    warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
    warehNumLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(warehNumLabel,
                    new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    warehNumPanel = new JPanel();
    warehNumPanel.setLayout(new BorderLayout());
    masterPanel.add(warehNumPanel,
                    new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    warehNumField = new JdbTextField();
    warehNumField.setDataSet(masterDataSet);
    warehNumField.setColumnName("WAREH_NUM");
    warehNumPanel.add(warehNumField);
    warehNumButton = new JdbButton();
    warehNumButton.setDataSet(masterDataSet);
    warehNumButton.setColumnName("WAREH_NUM");
    warehNumButton.setMargin(new Insets(0, 0, 0, 0));
    warehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    warehNumPanel.add(warehNumButton, BorderLayout.EAST);

    warehNameLabel = new JLabel();
    warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
    masterPanel.add(warehNameLabel,
                    new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    warehNameField = new JdbTextField();
    warehNameField.setEditable(false);
    warehNameField.setDataSet(masterDataSet);
    warehNameField.setColumnName("WAREH_NAME");
    masterPanel.add(warehNameField,
                    new GridBagConstraints(5, 2, 4, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));

    detailToolBar.addSeparator();
    detailImportButton = new JButton();
    detailImportButton.setAction(detailImportAction);
    detailImportButton.setText("");
    detailToolBar.add(detailImportButton);
    detailToolBar.addSeparator();
    detailAssisInfoCheckBox = new JCheckBox();
    detailAssisInfoCheckBox.addItemListener(new
        DetailAssisInfoCheckItemListener());
    detailAssisInfoCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INFO"));
    detailToolBar.add(detailAssisInfoCheckBox);
    businessOptionBox1 = new JCheckBox();
    businessOptionBox1.addItemListener(new DetailAssisInputCheckItemListener());
    businessOptionBox1.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INPUT"));
    detailToolBar.add(businessOptionBox1);

    detailSpreadCheckBox = new JCheckBox();
    detailSpreadCheckBox.setText(DataModel.getDefault().
                                 getCaption("SPREAD_OUT"));
    // Spread-out uses an ActionListener, while the assistance checkboxes use ItemListeners. Only a
    // user click fires this one; a programmatic setSelected does not.
    detailSpreadCheckBox.addActionListener(new
        DetailSpreadedCheckActionListener());
    detailToolBar.add(detailSpreadCheckBox);


    footerTtlQtyLabel = new JLabel();
    footerTtlQtyLabel.setText(DataModel.getDefault().getLabel(
        "TTL_QTY"));
    footerExtendedPanel.add(footerTtlQtyLabel,
                                   new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    footerTtlQtyValue = new JdbLabel();
    footerTtlQtyValue.setText("0");
    footerTtlQtyValue.setDataSet(masterDataSet);
    // Shows the whole-set TTL_QTY_SUM from the master set. The "0" text is set first and shows
    // until the binding supplies a value.
    footerTtlQtyValue.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(footerTtlQtyValue,
                            new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    footerTtlValLabel = new JLabel();
    footerTtlValLabel.setText(DataModel.getDefault().getLabel(
        "TTL_VAL"));
    footerExtendedPanel.add(footerTtlValLabel,
                            new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    footerTtlValValue = new JdbLabel();
    footerTtlValValue.setText("0");
    footerTtlValValue.setDataSet(masterDataSet);
    footerTtlValValue.setColumnName("TTL_VAL_SUM");
    footerExtendedPanel.add(footerTtlValValue,
                            new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    footerFillerPanel = new JPanel();
    footerExtendedPanel.add(footerFillerPanel,
                            new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
  }
}
