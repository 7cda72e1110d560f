package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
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
 * Maintenance form for one IBC document: a master record, its IBC_DTL lines, and a box-level
 * (IBC_BXI) breakdown, each with its own tab, toolbar and state-transition menu items.
 */
public class InternalContractFrame extends MasterDetailFrame {
  private JdbComboBox planCtrlComboBox;
  private JLabel planCtrlLabel;
  private JdbTextField puCtrlField;
  private JLabel puCtrlLabel;
  private JPanel otherInfoPanel;
  private JdbButton prodCatIdFindButton;
  private JdbTextField prodCatIdField;
  private JdbTextField prodCatNameField;
  private JLabel pscOrdTypeLabel;
  private JdbComboBox pscOrdTypeComboBox;
  private JPanel prodCatIdPanel;
  private JLabel prodCatNameLabel;
  private JLabel prodCatIdLabel;
  private JdbTextField ttlRcvBoxField;
  private JdbTextField ttlDelivBoxField;
  private JdbTextField ttlBoxField;
  private JdbTextField ttlMkvField;
  private JdbTextField ttlTaxField;
  private JdbTextField ttlValField;
  private JdbTextField ttlQtyField;
  private JLabel ttlRcvBoxLabel;
  private JLabel ttlDelivBoxLabel;
  private JLabel ttlBoxLabel;
  private JLabel ttlMkvLabel;
  private JLabel ttlTaxLabel;
  private JLabel ttlValLabel;
  private JLabel ttlQtyLabel;
  private JPanel baseBottomPanel;
  private JdbTextField ttlRcvMkvField;
  private JLabel ttlRcvMkvLabel;
  private JdbTextField ttlRcvTaxField;
  private JLabel ttlRcvTaxLabel;
  private JdbTextField ttlRcvValField;
  private JLabel ttlRcvValLabel;
  private JdbTextField ttlRcvQtyField;
  private JLabel ttlRcvQtyLabel;
  private JdbTextField ttlDelivMkvField;
  private JLabel ttlDelivMkvLabel;
  private JdbTextField ttlDelivTaxField;
  private JLabel ttlDelivTaxLabel;
  private JdbTextField ttlDelivValField;
  private JLabel ttlDelivValLabel;
  private JdbTextField ttlDelivQtyField;
  private JLabel ttlDelivQtyLabel;
  private JLabel bxiTtlQtyLabel;
  private JdbLabel bxiQtySumLabel;
  private JLabel bxiTtlValLabel;
  private JdbLabel bxiValSumLabel;
  private JPanel otherInfoBottomPanel;
  private JdbTextField rcvFsclUnitNameField;
  private JdbTextField rcvFsclUnitCodeField;
  private JdbTextField delivFsclUnitNameField;
  private JdbTextField delivFsclUnitCodeField;
  private JdbTextField srcDocNumField;
  private JPanel srcDocNumPanel;
  private JdbButton srcDocNumFindButton;
  private JdbComboBox srcDocTypeComboBox;
  private JdbTextField tfrNumField;
  private JPanel tfrNumPanel;
  private JdbButton tfrNumFindButton;
  private JLabel tfrNumLabel;
  private JLabel rcvFsclUnitNameLabel;
  private JLabel rcvFsclUnitCodeLabel;
  private JLabel delivFsclUnitNameLabel;
  private JLabel delivFsclUnitCodeLabel;
  private JLabel srcDocNumLabel;
  private JLabel srcDocTypeLabel;
  private JLabel isSpotLabel;
  private JdbComboBox isSpotCombo;
  private JdbComboBox implByInsComboBox;
  private JdbComboBox multiImplComboBox;
  private JdbComboBox drDiffJgdComboBox;
  private JLabel implByInsLabel;
  private JLabel multiImplLabel;
  private JLabel drDiffJgdLabel;
  private JdbButton delWarehFindButton;
  private JdbTextField delWarehNumField;
  private JdbTextField delWarehNameField;
  private JLabel delWarehNameLabel;
  private JPanel delWarehPanel;
  private JLabel delWarehNumLabel;
  private JButton detailImportFromDcButton;
  private JMenuItem abolishMenuItem;
  private JMenuItem completeReceiveMenuItem;
  private JMenuItem restartReceiveMenuItem;
  private JMenuItem resumeMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem uncheckMenuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem confirmMenuItem;
  private JMenuItem closeMenuItem;
  private JMenuItem reuseMenuItem;
  private JMenuItem joinPurchaseMenuItem;
  private JMenuItem quitPurchaseMenuItem;
  private JMenuItem finishPurchaseMenuItem;
  private JMenuItem restartPurchaseMenuItem;
  private JMenuItem adjustMenuItem;
  private JMenuItem adjustHistoryMenuItem;
  private JdbTextArea remarksJdbTextArea;
  private JScrollPane remarksScrollPane;
  private JdbTextField chkTimeField;
  private JLabel chkTimeLabel;
  private JdbTextField opTimeField;
  private JLabel opTimeLabel;
  private JPanel remarkPanel;
  private JPanel basePanel;
  private JLabel lineCountLabel;
  private JLabel lineCountCaptionLabel;
  private JdbLabel bxiBoxSumLabel;
  private JLabel bxiTtlBoxLabel;
  private JPanel bxiFooterEastPanel;
  private JPanel bxiFooterWestPanel;
  private JdbTable bxiTable;
  private JButton bxiClearButton;
  private JButton bxiDeleteButton;
  private JButton bxiNewButton;
  private JButton bxiBatchButton;
  private JPanel bxiFooterPanel;
  private JToolBar bxiToolBar;
  private TableScrollPane bxiTablePane;
  private JPanel bxiDetailPanel;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JPanel detailInputHolderPanel;
  private JPanel bxiInputHolderPanel;
  private JLabel chkrLabel;
  private JLabel oprLabel;
  private JdbLabel chkrNameValue;
  private JdbLabel chkrNumValue;
  private JdbLabel oprNameValue;
  private JdbLabel oprNumValue;
  private JLabel cancelledLabel;
  private JLabel suspendedLabel;
  private JdbLabel progressLabel;
  private JPanel formFooterRightPanel;
  private JPanel formFooterLeftPanel;
  private JPanel detailSummaryRightPanel;
  private JdbLabel detailMkvSumValue;
  private JLabel detailTtlMkvLabel;
  private JdbLabel detailTaxSumValue;
  private JLabel detailTtlTaxLabel;
  private JdbLabel detailValSumValue;
  private JLabel detailTtlValLabel;
  private JdbLabel detailQtySumValue;
  private JLabel detailTtlQtyLabel;
  private JCheckBox spreadCheckBox;
  private JCheckBox productInputCheckBox;
  private JCheckBox assistInfoCheckBox;
  private JCheckBox bxiAssisInputCheckBox;
  private JdbComboBox bxiEnabledComboBox;
  private JLabel bxiEnabledLabel;
  private JdbDatePicker requiredDateField;
  private JLabel requiredDateLabel;
  private JdbComboBox rqdCtrlComboBox;
  private JdbTextField rcvWarehNameField;
  private JLabel rcvWarehNameLabel;
  private JdbButton rcvWarehFindButton;
  private JdbTextField rcvWarehNumField;
  private JPanel rcvWarehPanel;
  private JdbComboBox ibcTypeComboBox;
  private JLabel ibcTypeLabel;

  /**
   * Builds every column, data set and widget of the form. Datasets must be given their columns and
   * opened before any control is bound to them, so the three setColumns/open blocks come first and
   * the layout code after.
   */
  private void jbInit() throws Exception {
      // Lookup data sets behind the pick lists. They are created empty here and must exist before
      // any PickListDescriptor below refers to them.
      ibcTypeDataSet = new StorageDataSet();
      tempDataSet = new StorageDataSet();
      progressDataSet = new StorageDataSet();
      rqdCtrlDataSet = new StorageDataSet();
      drDiffJgdDataSet = new StorageDataSet();
      delivMthdDataSet = new StorageDataSet();
      srcDocTypeDataSet = new StorageDataSet();
      colorDataSet = new StorageDataSet();
      specDataSet = new StorageDataSet();
      editionDataSet = new StorageDataSet();
      satDataSet = new StorageDataSet();
      prodCatDataSet = new StorageDataSet();
      ordTypeDataSet = new StorageDataSet();
      puCtrlDataSet = new StorageDataSet();
      ibcAttr1DataSet = new StorageDataSet();
      ibcAttr2DataSet = new StorageDataSet();
      // Each master column takes its type, caption and constraints from the DataModel entry named
      // in setModel, so the column name seen by bound controls is the part after the dot (for
      // example "IBC_NUM").
      Column column1 = new Column();
      column1.setVisible(0);
      column1.setModel("IBC.UNIT_ID");
      Column column2 = new Column();
      column2.setVisible(0);
      column2.setModel("SYS_UNIT.UNIT_CODE");
      Column column3 = new Column();
      column3.setVisible(0);
      column3.setModel("SYS_UNIT.UNIT_NAME");
      Column column4 = new Column();
      column4.setModel("IBC.IBC_NUM");
      Column column5 = new Column();
      column5.setModel("IBC.DOC_DATE");
      Column column6 = new Column();
      // Changing the type code fires this listener, so any dependent field reacts whether the
      // change came from the combo box or from code.
      column6.addColumnChangeListener(new MasterDataSetIbcTypeColumnChangeListener());
      column6.setVisible(0);
      column6.setModel("IBC.IBC_TYPE");

      Column column7 = new Column();
      // The stored IBC_TYPE code is shown as its DESCRIPTION text. Controls bind to IBC_TYPE_DESC,
      // and a choice there writes the matching code back into IBC_TYPE.
      column7.setPickList(new PickListDescriptor(ibcTypeDataSet, new String[] {"IBC_TYPE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"IBC_TYPE"},
                                                      "DESCRIPTION", true));
      column7.setModel("IBC_TYPE.IBC_TYPE_DESC");
      Column column8 = new Column();
      column8.setVisible(0);
      column8.setModel("IBC.DELIV_FSCL_UNIT_ID");
      Column column9 = new Column();
      column9.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_CODE");
      Column column10 = new Column();
      column10.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_NAME");
      Column column11 = new Column();
      column11.setVisible(0);
      column11.setModel("IBC.DELIV_WAREH_ID");
      Column column12 = new Column();

      // The warehouse number has both a change listener and a custom-edit listener. The find
      // button bound to DELIV_WAREH_NUM opens the custom editor, and typing a number fires the
      // change listener.
      column12.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
      column12.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());

      column12.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
      Column column13 = new Column();
      column13.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
      Column column14 = new Column();
      column14.setVisible(0);
      column14.setModel("IBC.RCV_FSCL_UNIT_ID");
      Column column15 = new Column();
      column15.setModel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_CODE");
      Column column16 = new Column();
      column16.setModel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_NAME");
      Column column17 = new Column();
      column17.setVisible(0);
      column17.setModel("IBC.RCV_WAREH_ID");
      Column column18 = new Column();

      // Same pairing as the delivering warehouse: the find button and typed input both end up in
      // listeners on RCV_WAREH_NUM.
      column18.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
      column18.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());

      column18.setModel("RCV_WAREH.RCV_WAREH_NUM");
      Column column19 = new Column();
      column19.setModel("RCV_WAREH.RCV_WAREH_NAME");
      Column column20 = new Column();
      column20.setVisible(0);
      column20.setModel("IBC.DR_DIFF_JGD");
      Column column21 = new Column();
      column21.setPickList(new PickListDescriptor(drDiffJgdDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"DR_DIFF_JGD"},
                                                      "DESCRIPTION", true));
      column21.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");

      Column column22 = new Column();
      column22.setVisible(0);
      column22.setModel("IBC.MULTI_IMPL");
      Column column23 = new Column();
      // Several yes/no style codes share tempDataSet as their CODE/DESCRIPTION source, so it must
      // hold every code these columns can take.
      column23.setPickList(new PickListDescriptor(tempDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"MULTI_IMPL"},
                                                      "DESCRIPTION", true));
      column23.setModel("SYS_CODE_DESC.MULTI_IMPL_DESC");

      Column column24 = new Column();

      column24.addColumnChangeListener(new MasterDataSetImplByInsColumnChangeListener());

      column24.setVisible(0);
      column24.setModel("IBC.IMPL_BY_INS");

      Column column25 = new Column();
      column25.setPickList(new PickListDescriptor(tempDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"IMPL_BY_INS"},
                                                      "DESCRIPTION", true));
      column25.setModel("SYS_CODE_DESC.IMPL_BY_INS_DESC");

      Column column26 = new Column();

      column26.addColumnChangeListener(new MasterDataSetIsSpotColumnChangeListener());

      column26.setVisible(0);
      column26.setModel("IBC.IS_SPOT");
      Column column27 = new Column();
      column27.setVisible(0);
      column27.setModel("IBC.TASKS_IN_RCV");
      Column column28 = new Column();
      column28.setVisible(0);
      column28.setModel("IBC.TASKS_IN_DELIV");
      Column column29 = new Column();
      column29.setPickList(new PickListDescriptor(tempDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"IS_SPOT"},
                                                      "DESCRIPTION", true));
      column29.setModel("SYS_CODE_DESC.IS_SPOT_DESC");
      Column column30 = new Column();

      column30.addColumnChangeListener(new MasterDataSetRqdCtrlColumnChangeListener());

      column30.setVisible(0);
      column30.setModel("IBC.RQD_CTRL");
      Column column31 = new Column();
      column31.setPickList(new PickListDescriptor(rqdCtrlDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"RQD_CTRL"},
                                                      "DESCRIPTION", true));
      column31.setModel("SYS_CODE_DESC.RQD_CTRL_DESC");
      Column column32 = new Column();
      column32.setModel("IBC.REQD_DATE");
      Column column321 = new Column();
      column321.setVisible(0);
      column321.setModel("IBC.SPL_ENABLED");
      Column column322 = new Column();
      column322.setPickList(new PickListDescriptor(tempDataSet,new String[] {"CODE"},
          new String[] {"DESCRIPTION"},
          new String[] {"SPL_ENABLED"},"DESCRIPTION", true));
      column322.setModel("SYS_CODE_DESC.SPL_ENABLED_DESC");

      Column column34 = new Column();
      column34.setModel("IBC.EXBL_RATE");

      Column column42 = new Column();
      column42.setVisible(0);
      column42.setModel("IBC.PLAN_CTRL");

      Column column43 = new Column();
      column43.setPickList(new PickListDescriptor(tempDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"PLAN_CTRL"},
                                                      "DESCRIPTION", true));
      column43.setModel("SYS_CODE_DESC.PLAN_CTRL_DESC");

      Column column45 = new Column();
      column45.setModel("TFR.TFR_NUM");
      column45.addColumnCustomEditListener(new MasterDataSetTfrNumColumnCustomEditListener());
      column45.addColumnChangeListener(new MasterDataSetTfrNumColumnChangeListener());
      Column sourceDocTypeColumn = new Column();
      sourceDocTypeColumn.setVisible(0);
      sourceDocTypeColumn.setModel("IBC.SRC_DOC_TYPE");

      Column sourceDocTypeDescColumn = new Column();
      sourceDocTypeDescColumn.setPickList(new PickListDescriptor(srcDocTypeDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"SRC_DOC_TYPE"},
                                                      "DESCRIPTION", true));
      sourceDocTypeDescColumn.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
      // The listener is attached after the description column is built. Both columns go into the
      // same setColumns call, so the order of these two statements does not matter.
      sourceDocTypeColumn.addColumnChangeListener(new MasterDataSetSrcDocTypeColumnListener());

      Column column48 = new Column();
      column48.setVisible(0);
      column48.setModel("IBC.SRC_DOC_UNIT_ID");

      Column column49 = new Column();
      column49.setVisible(0);
      column49.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_CODE");
      Column column50 = new Column();
      column50.setVisible(0);
      column50.setModel("SRC_DOC_UNIT.SRC_DOC_UNIT_NAME");

      Column column51 = new Column();

      column51.setModel("IBC.SRC_DOC_NUM");

      column51.addColumnCustomEditListener(new MasterDataSetSrcDocNumColumnCustomEditListener());
      column51.addColumnChangeListener(new MasterDataSetSrcDocNumColumnChangeListener());
      Column column52 = new Column();
      // Marked custom-editable so the find button bound to PROD_CAT_ID opens the lookup editor
      // instead of plain text entry.
      column52.setCustomEditable(true);
      column52.addColumnCustomEditListener(new
                                           MasterDataSetProdCatIdColumnCustomEditListener());
      column52.addColumnChangeListener(new MasterDataSetProdCatIdColumnChangeListener());
      column52.setVisible(0);
      column52.setModel("IBC.PROD_CAT_ID");
      Column column53 = new Column();
      // Calc type 3 is a lookup: PROD_CAT_NAME is filled from prodCatDataSet by matching
      // PROD_CAT_ID and is not stored with the record.
      column53.setCalcType(3);
      column53.setPickList(new PickListDescriptor(prodCatDataSet, new String[] {"PROD_CAT_ID"},
                                                      new String[] {"PROD_CAT_NAME"},
                                                      new String[] {"PROD_CAT_ID"},
                                                      "PROD_CAT_NAME", true));
      column53.setModel("PROD_CAT.PROD_CAT_NAME");
      Column column54 = new Column();
      column54.setModel("PSC.ORD_TYPE");
      column54.setVisible(0);
      Column column55 = new Column();
      column55.setModel("SYS_CODE_DESC.ORD_TYPE_DESC");
      column55.setPickList(new PickListDescriptor(ordTypeDataSet,
                                                      new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"ORD_TYPE"}, "DESCRIPTION",
                                                      true));
      Column column56 = new Column();
      column56.setModel("IBC.EXPD_DATE");
      Column column57 = new Column();
      column57.setVisible(0);
      column57.setModel("IBC.DELIV_MTHD");
      Column column58 = new Column();
      column58.setPickList(new PickListDescriptor(delivMthdDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"DELIV_MTHD"},
                                                      "DESCRIPTION", true));
      column58.setModel("SYS_CODE_DESC.DELIV_MTHD_DESC");
      Column column59 = new Column();
      column59.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());

      column59.setVisible(0);
      column59.setModel("IBC.BXI_ENABLED");
       Column column60 = new Column();
       column60.setPickList(new PickListDescriptor(tempDataSet, new String[] {"CODE"},
                                                       new String[] {"DESCRIPTION"},
                                                       new String[] {"BXI_ENABLED"},
                                                       "DESCRIPTION", true));
       column60.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

      Column column61 = new Column();
      column61.setModel("IBC.TTL_QTY");
      Column column62 = new Column();
      column62.setModel("IBC.TTL_BOX");
      Column column63 = new Column();
      column63.setModel("IBC.TTL_VAL");
      Column column64 = new Column();
      column64.setModel("IBC.TTL_TAX");
      Column column65 = new Column();
      column65.setModel("IBC.TTL_MKV");
      Column column66 = new Column();
      column66.setModel("IBC.TTL_DELIV_QTY");
      Column column67 = new Column();
      column67.setModel("IBC.TTL_DELIV_BOX");
      Column column68 = new Column();
      column68.setModel("IBC.TTL_DELIV_VAL");
      Column column69 = new Column();
      column69.setModel("IBC.TTL_DELIV_TAX");
      Column column70 = new Column();
      column70.setModel("IBC.TTL_DELIV_MKV");
      Column column71 = new Column();
      column71.setModel("IBC.TTL_RCV_QTY");
      Column column72 = new Column();
      column72.setModel("IBC.TTL_RCV_BOX");
      Column column73 = new Column();
      column73.setModel("IBC.TTL_RCV_VAL");
      Column column74 = new Column();
      column74.setModel("IBC.TTL_RCV_TAX");
      Column column75 = new Column();
      column75.setModel("IBC.TTL_RCV_MKV");
      Column column77 = new Column();
      column77.setModel("IBC.TTL_RR_QTY");
      Column column78 = new Column();
      column78.setModel("IBC.TTL_RR_BOX");
      Column column79 = new Column();
      column79.setModel("IBC.TTL_RR_VAL");
      Column column80 = new Column();
      column80.setModel("IBC.TTL_RR_TAX");
      Column column81 = new Column();
      column81.setModel("IBC.TTL_RR_MKV");
      Column column82 = new Column();
      column82.setModel("IBC.TTL_RD_QTY");
      Column column83 = new Column();
      column83.setModel("IBC.TTL_RD_BOX");
      Column column84 = new Column();
      column84.setModel("IBC.TTL_RD_VAL");
      Column column85 = new Column();
      column85.setModel("IBC.TTL_RD_TAX");
      Column column86 = new Column();
      column86.setModel("IBC.TTL_RD_MKV");
      Column co = new Column();
      co.setVisible(0);
      co.setModel("IBC.OPR_ID");
      Column co1 = new Column();
      co1.setModel("OPR.OPR_NUM");
      Column co2 = new Column();
      co2.setModel("OPR.OPR_NAME");
      Column co3 = new Column();
      co3.setModel("IBC.OP_TIME");
      Column co4 = new Column();
      co4.setVisible(0);
      co4.setModel("IBC.CHKR_ID");
      Column co5 = new Column();
      co5.setModel("CHKR.CHKR_NUM");
      Column co6 = new Column();
      co6.setModel("CHKR.CHKR_NAME");
      Column co7 = new Column();
      co7.setModel("IBC.CHK_TIME");
      Column co18 = new Column();
      co18.setVisible(0);
      co18.setModel("IBC.EFFECTIVE");

      Column co19 = new Column();
      co19.setPickList(new PickListDescriptor(tempDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"EFFECTIVE"},
                                                      "DESCRIPTION", true));
      co19.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
      Column co20 = new Column();
      co20.setVisible(0);
      co20.setModel("IBC.PROGRESS");
      Column co21 = new Column();
      co21.setPickList(new PickListDescriptor(progressDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"PROGRESS"},
                                                      "DESCRIPTION", true));
      co21.setModel("SYS_CODE_DESC.PROGRESS_DESC");
      Column co22 = new Column();
      co22.setVisible(0);
      co22.setModel("IBC.SUSPENDED");
      Column co23 = new Column();
      co23.setPickList(new PickListDescriptor(tempDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"SUSPENDED"},
                                                      "DESCRIPTION", true));
      co23.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
      Column co24 = new Column();
      co24.setVisible(0);
      co24.setModel("IBC.CANCELLED");
      Column co25 = new Column();
      co25.setPickList(new PickListDescriptor(tempDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"CANCELLED"},
                                                      "DESCRIPTION", true));
      co25.setModel("SYS_CODE_DESC.CANCELLED_DESC");
      Column co26 = new Column();
      co26.setVisible(0);
      co26.setModel("IBC.PU_CTRL");
      Column co27 = new Column();
      co27.setPickList(new PickListDescriptor(puCtrlDataSet, new String[] {"CODE"},
                                                     new String[] {"DESCRIPTION"},
                                                     new String[] {"PU_CTRL"},
                                                     "DESCRIPTION", true));
     co27.setModel("SYS_CODE_DESC.PU_CTRL_DESC");

      Column co28 = new Column();
      co28.setVisible(0);
      co28.setModel("IBC.PU_FWDD");
      Column co281= new Column();
      co281.setVisible(0);
      co281.setPickList(new PickListDescriptor(tempDataSet, new String[] {"CODE"},
      new String[] {"DESCRIPTION"},
      new String[] {"PU_FWDD"},
      "DESCRIPTION", true));
      co281.setModel("SYS_CODE_DESC.PU_FWDD_DESC");

      Column co29 = new Column();
      co29.setVisible(0);
      co29.setModel("IBC.RENEWED");
      Column co30 = new Column();
      co30.setPickList(new PickListDescriptor(tempDataSet, new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {"RENEWED"},
                                                      "DESCRIPTION", true));
      co30.setModel("SYS_CODE_DESC.RENEWED_DESC");
      Column co33 = new Column();
      co33.setModel("IBC.REMARKS");
      Column column = new Column();
      // Aggregate column over the whole master set. It reuses the IBC.TTL_QTY model for formatting
      // but is renamed TTL_QTY_SUM so it does not clash with the real TTL_QTY column. The footer
      // label reads this name.
      column.setModel("IBC.TTL_QTY");
      column.setColumnName("TTL_QTY_SUM");
      // A null group means one sum over all loaded master rows. For example, rows with TTL_QTY 10
      // and 25 show 35.
      column.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
      // Calc type 2 is an aggregate, so the value is recomputed by the data set and never edited.
      column.setCalcType(2);
      Column column1111 = new Column();
      column1111.setModel("IBC.TTL_VAL");
      column1111.setColumnName("TTL_VAL_SUM");
      column1111.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
      column1111.setCalcType(2);

      Column column2111 = new Column();
      column2111.setModel("IBC.BASE_IBC_NUM");

      // The array sets the column order of masterDataSet. Any control bound by column name must
      // find its name in this list, or binding fails when the form is shown.
      masterDataSet.setColumns(new Column[] {column1, column2, column3, column4, column5, column6,
              column7, column8,column9,column10,column11,column12,column13,column14,
              column15, column16,column17,column18,column19,column20,column21,column22,
              column23,column24,column25,column26,column29,column27,column28,column30,
              column31,column32,column321,column322,column34,
              column42,
              column43, column45,sourceDocTypeColumn, sourceDocTypeDescColumn,
              column48, column49,column50, column51, column52, column53,
              column54,column55, column56,column57,column58, column59,column60,
              column61, column62, column63, column64, column65, column66, column67, column68, column69,
              column70, column71, column72, column73, column74,column75,column75,column77,column78,column79,
              column80,column81,column82,column83,column84,column85,column86,co,
              co1, co2, co3, co4, co5, co6, co7,  co18, co19, co20, co21, co22, co23, co24, co25, co26,
              co27, co28, co281,co29, co30,co33,column,column1111, column2111
      });
      // Opened here so the detail columns below can be added and later bound to a live data set.
      masterDataSet.open();

  // Detail (IBC_DTL) columns. The price chain UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE and QTY
  // each carry a change listener, while VAL, TAX and MKV are read-only and filled by those
  // listeners.
  Column column87 = new Column();
  column87.setVisible(0);
  column87.setModel("IBC_DTL.PROD_ID");
  Column column88 = new Column();
  column88.setCustomEditable(true);
  column88.addColumnCustomEditListener(new
      DetailDataSetProdCodeColumnCustomEditListener());
  column88.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
  column88.setModel("PRODUCT.PROD_CODE");
  Column column88_1 = new Column();
  // Scale 0 keeps the class id an integer whatever the model declares.
  column88_1.setScale(0);
  column88_1.setVisible(0);
  column88_1.setModel("PROD_CLS.PROD_CLS_ID");
  Column column89 = new Column();
  column89.setCustomEditable(true);
  column89.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
  column89.addColumnCustomEditListener(new
      DetailDataSetProdClsCodeColumnCustomEditListener());
  column89.setVisible(0);
  column89.setModel("PROD_CLS.PROD_CLS_CODE");

  Column column90 = new Column();
  column90.setEditable(false);
  column90.setModel("PROD_CLS.PROD_NAME");
  Column column90_1 = new Column();
  column90_1.setVisible(0);
  column90_1.setModel("PROD_CLS.SPEC_GRP_ID");
  Column column90_2 = new Column();
  column90_2.setVisible(0);
  column90_2.setModel("PROD_CLS.QTY_DIGIT");

  Column column91 = new Column();

  column91.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());

  column91.setVisible(0);
  column91.setModel("PRODUCT.COLOR_ID");

  Column column92 = new Column();
  column92.setCustomEditable(true);
  // Colour codes are forced to upper case on entry, so lookups against colorDataSet compare in
  // upper case.
  column92.setCharacterCase(CharacterCase.upperCase);
  column92.addColumnCustomEditListener(new
                                       DetailDataSetColorCodeColumnCustomEditListener());
  // Lookup from COLOR_ID to COLOR_CODE. The custom-edit listener handles typed codes and the pick
  // list only renders the code for an existing id.
  column92.setCalcType(3);
  column92.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"},
                                                  new String[] {"COLOR_CODE"},
                                                  new String[] {"COLOR_ID"},
                                                  "COLOR_CODE", true));
  column92.setVisible(0);
  column92.setModel("COLOR.COLOR_CODE");
  Column column93 = new Column();
  column93.setEditable(false);
  column93.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"},
                                                  new String[] {"COLOR_NAME"},
                                                  new String[] {"COLOR_ID"},
                                                  "COLOR_NAME", true));
  column93.setModel("COLOR.COLOR_NAME");
  Column column1231 = new Column();
  column1231.setVisible(0);
  column1231.setModel("PRODUCT.SPEC_ID");
  Column column95 = new Column();
  column95.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"},
                                                  new String[] {"SPEC_CODE"},
                                                  new String[] {"SPEC_ID"},
                                                  "SPEC_CODE", true));
  column95.setVisible(0);
  column95.setModel("SPEC.SPEC_CODE");
  Column column96 = new Column();
  column96.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"},
                                                  new String[] {"SPEC_NUM"},
                                                  new String[] {"SPEC_ID"},
                                                  "SPEC_NUM", true));
  column96.setVisible(0);
  column96.setModel("SPEC.SPEC_NUM");
  Column column97 = new Column();
  column97.setEditable(false);
  column97.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"},
                                                  new String[] {"SPEC_NAME"},
                                                  new String[] {"SPEC_ID"},
                                                  "SPEC_NAME", true));
  column97.setModel("SPEC.SPEC_NAME");
  Column column98 = new Column();
  column98.setModel("PRODUCT.EDITION");
  column98.setVisible(0);

  Column column99 = new Column();
  column99.setModel("SYS_CODE_DESC.EDITION_DESC");
  column99.setEditable(false);
  column99.setPickList(new PickListDescriptor(editionDataSet,new String[] {"CODE"},
     new String[] {"DESCRIPTION"},
     new String[] {"EDITION"},
     "DESCRIPTION", true));
  Column column100 = new Column();
  column100.setVisible(0);
  column100.setModel("IBC_DTL.LINE_NUM");
  Column column101 = new Column();

   column101.setModel("IBC_DTL.ROW_NUM");
 column101.setVisible(0);

  Column column102 = new Column();
  column102.setModel("IBC_DTL.REQD_DATE");
  Column column123 = new Column();

  column123.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
  column123.setModel("IBC_DTL.UNIT_PRICE");
  Column column1231_1 = new Column();
  column1231_1.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
  column1231_1.setModel("IBC_DTL.DISC_RATE");
  Column column1231_2 = new Column();
  column1231_2.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
  column1231_2.setModel("IBC_DTL.FNL_PRICE");
  Column taxRateColumn = new Column();
  taxRateColumn.addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());
  taxRateColumn.setModel("IBC_DTL.TAX_RATE");
  Column column1231_3 = new Column();
  column1231_3.setEditable(false);
  column1231_3.setModel("IBC_DTL.MK_UNIT_PRICE");

  Column qtyColumn = new Column();

  qtyColumn.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());

  qtyColumn.setModel("IBC_DTL.QTY");
  Column valColumn = new Column();
  valColumn.setEditable(false);
  valColumn.setModel("IBC_DTL.VAL");
  Column taxColumn1 = new Column();
  taxColumn1.setEditable(false);
  taxColumn1.setModel("IBC_DTL.TAX");
  // TAX is not editable by the user, yet it still has a change listener, so code that sets TAX
  // also triggers follow-on work.
  taxColumn1.addColumnChangeListener(new DetailDataSetTaxColumnChangeListener());
  Column column134 = new Column();
  column134.setEditable(false);
  column134.setModel("IBC_DTL.MKV");
  Column column1231_4 = new Column();
  column1231_4.setEditable(false);
  column1231_4.setModel("IBC_DTL.DELIV_QTY");

  Column column_1231_5 = new Column();
  column_1231_5.setEditable(false);
  column_1231_5.setModel("IBC_DTL.DELIV_VAL");

  Column column_1231_6 = new Column();
  column_1231_6.setEditable(false);
  column_1231_6.setModel("IBC_DTL.DELIV_TAX");

  Column column_1231_7 = new Column();
  column_1231_7.setEditable(false);
  column_1231_7.setModel("IBC_DTL.DELIV_MKV");

  Column column_1231_8 = new Column();
  column_1231_8.setEditable(false);
  column_1231_8.setModel("IBC_DTL.RCV_QTY");

  Column column_1231_9 = new Column();
  column_1231_9.setEditable(false);
  column_1231_9.setModel("IBC_DTL.RCV_VAL");

  Column column_1231_10 = new Column();
  column_1231_10.setEditable(false);
  column_1231_10.setModel("IBC_DTL.RCV_TAX");

  Column column_1231_11 = new Column();
  column_1231_11.setEditable(false);
  column_1231_11.setModel("IBC_DTL.RCV_MKV");

  Column column_1231_12 = new Column();
  column_1231_12.setEditable(false);
  column_1231_12.setModel("IBC_DTL.RR_QTY");
  Column column_1231_13 = new Column();
  column_1231_13.setEditable(false);
  column_1231_13.setModel("IBC_DTL.RR_VAL");
  Column column_1231_14 = new Column();
  column_1231_14.setEditable(false);
  column_1231_14.setModel("IBC_DTL.RR_TAX");

  Column column_1231_15 = new Column();
  column_1231_15.setEditable(false);
  column_1231_15.setModel("IBC_DTL.RR_MKV");

  Column column_1231_16 = new Column();
  column_1231_16.setEditable(false);
  column_1231_16.setModel("IBC_DTL.RD_QTY");

  Column column_1231_17 = new Column();
  column_1231_17.setEditable(false);
  column_1231_17.setModel("IBC_DTL.RD_VAL");

  Column column_1231_18 = new Column();
  column_1231_18.setEditable(false);
  column_1231_18.setModel("IBC_DTL.RD_TAX");

  Column column_1231_19 = new Column();
  column_1231_19.setEditable(false);
  column_1231_19.setModel("IBC_DTL.RD_MKV");

  Column remarksColumn = new Column();
  remarksColumn.setModel("IBC_DTL.REMARKS");
  Column column_maxLIneNum = new Column();

  column_maxLIneNum.setVisible(0);
  // Highest LINE_NUM among the detail rows. It is read when a new line needs the next number, for
  // example max 7 gives a new line number of 8. On an empty set the aggregate has no value.
  column_maxLIneNum.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
  column_maxLIneNum.setCalcType(2);
  column_maxLIneNum.setScale(0);
  column_maxLIneNum.setPrecision(6);
  // Type, precision and scale are set by hand because this column has no model to take them from.
  column_maxLIneNum.setDataType(10);
  column_maxLIneNum.setColumnName("MAX_LINE_NUM");
  Column column_maxRowNum = new Column();
  column_maxRowNum.setVisible(0);
  column_maxRowNum.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
  column_maxRowNum.setCalcType(2);
  column_maxRowNum.setScale(0);
  column_maxRowNum.setPrecision(6);
  column_maxRowNum.setDataType(10);
  column_maxRowNum.setColumnName("MAX_ROW_NUM");
  // Totals shown in the detail summary panel. The names QTY_SUM, VAL_SUM, TAX_SUM and MKV_SUM are
  // the ones the labels bind to below.
  Column column_sumOfQty = new Column();
  column_sumOfQty.setModel("IBC_DTL.QTY");
  column_sumOfQty.setColumnName("QTY_SUM");
  column_sumOfQty.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
  column_sumOfQty.setCalcType(2);
  Column column_sumOfVal = new Column();
  column_sumOfVal.setModel("IBC_DTL.VAL");
  column_sumOfVal.setColumnName("VAL_SUM");
  column_sumOfVal.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
  column_sumOfVal.setCalcType(2);
  Column column_sumOfTax = new Column();
  column_sumOfTax.setModel("IBC_DTL.TAX");
  column_sumOfTax.setColumnName("TAX_SUM");
  column_sumOfTax.setAgg(new AggDescriptor(null, "TAX", new SumAggOperator()));
  column_sumOfTax.setCalcType(2);
  Column column_sumOfMkv = new Column();
  column_sumOfMkv.setModel("IBC_DTL.MKV");
  column_sumOfMkv.setColumnName("MKV_SUM");
  column_sumOfMkv.setAgg(new AggDescriptor(null, "MKV", new SumAggOperator()));
  column_sumOfMkv.setCalcType(2);

  // The column set of detailDataSet. The aggregate columns go last so they refer to LINE_NUM,
  // ROW_NUM, QTY, VAL, TAX and MKV, which are defined earlier in the same array.
  detailDataSet.setColumns(new Column[] {column87, column88, column88_1, column89,
                           column90_1,column90, column90_2, column91, column92,column93,
                           column1231, column95, column96,column97, column98,column99,
                           column100, column101,  column102, column123,
                           column1231_1, column1231_2, taxRateColumn, column1231_3,qtyColumn,
                           valColumn, taxColumn1, column134, column1231_4,
                           column_1231_5, column_1231_6,column_1231_7,column_1231_8,
                           column_1231_9, column_1231_10,column_1231_11,column_1231_12,
                           column_1231_13, column_1231_15,column_1231_14,column_1231_16,
                           column_1231_17, column_1231_19,column_1231_18,remarksColumn,column_maxLIneNum,column_maxRowNum,
                           column_sumOfQty,column_sumOfVal, column_sumOfTax, column_sumOfMkv});

  detailDataSet.open();

  // Moving between detail rows fires this listener, which keeps the detail-dependent panels in
  // step with the current row.
  detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());

  // Box-level breakdown. Quantity and value columns reuse IBC_DTL models for formatting but get
  // distinct column names such as BOX_QTY and DELIV_BOX_QTY.
  bxiDataSet = new StorageDataSet();
  Column column113 = new Column();
  column113.setVisible(0);
  column113.setModel("IBC_DTL.PROD_ID");
  Column column114 = new Column();
  column114.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
  column114.setCustomEditable(true);
  column114.setModel("PRODUCT.PROD_CODE");
  Column column115 = new Column();
  column115.setVisible(0);
  column115.setModel("IBC_BXI.PROD_CLS_ID");
  Column column116 = new Column();
  column116.setCustomEditable(true);
  column116.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
  column116.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
  column116.setModel("PROD_CLS.PROD_CLS_CODE");

  Column column117 = new Column();
  column117.setEditable(false);
  column117.setModel("PROD_CLS.PROD_NAME");
  Column column117_1 = new Column();
  column117_1.setVisible(0);
  column117_1.setModel("PROD_CLS.SPEC_GRP_ID");
  Column column117_2 = new Column();
  column117_2.setVisible(0);
  column117_2.setModel("PROD_CLS.QTY_DIGIT");

  Column column118 = new Column();

  column118.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());

  column118.setModel("IBC_BXI.COLOR_ID");
  column118.setVisible(0);

  Column column119 = new Column();
  column119.setCustomEditable(true);
  column119.addColumnCustomEditListener(new
                                        BxiDataSetColorCodeColumnCustomEditListener());
  column119.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"},
                                                   new String[] {"COLOR_CODE"},
                                                   new String[] {"COLOR_ID"},
                                                   "COLOR_CODE", true));
  column119.setModel("COLOR.COLOR_CODE");

  Column column120 = new Column();

  column120.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"},
                                                   new String[] {"COLOR_NAME"},
                                                   new String[] {"COLOR_ID"},
                                                   "COLOR_NAME", true));
  column120.setModel("COLOR.COLOR_NAME");
  column120.setEditable(false);
  Column column120_1 = new Column();
  column120_1.setModel("PRODUCT.EDITION");
  column120_1.setVisible(0);

  Column column120_2 = new Column();
  column120_2.setModel("SYS_CODE_DESC.EDITION_DESC");
  column120_2.setEditable(false);
  column120_2.setPickList(new PickListDescriptor(editionDataSet,new String[] {"CODE"},
     new String[] {"DESCRIPTION"},
     new String[] {"EDITION"},
     "DESCRIPTION", true));
  Column column121 = new Column();
  column121.setVisible(0);
  column121.setModel("IBC_BXI.EGN_STR");
  Column column121_1 = new Column();
  column121_1.setVisible(0);
  column121_1.setModel("IBC_BXI.SAT_ID");

  Column column121_2 = new Column();
  column121_2.setModel("SAT.SAT_NUM");

  Column column121_3 = new Column();
  column121_3.setModel("SAT.SAT_NAME");
  column121_3.setPickList(new PickListDescriptor(satDataSet, new String[] {"SAT_ID"}, new String[] {"SAT_NAME"},
                                      new String[] {"SAT_ID"},"SAT_NAME", true));
  column121_3.setEditable(false);
  column121_3.setVisible(0);
  // The spec columns carry the BLK_ prefix so they can live next to the plain SPEC_ID and SPEC_NUM
  // columns in the same set without a name clash.
  Column column121x = new Column();
  column121x.setModel("SPEC.SPEC_ID");
  column121x.setColumnName("BLK_SPEC_ID");
  column121x.setVisible(0);
  Column column121y = new Column();
  column121y.setModel("SPEC.SPEC_NUM");
  column121y.setColumnName("BLK_SPEC_NUM");
  column121y.setCustomEditable(true);
  column121y.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
  column121y.setVisible(0);
  Column column121z = new Column();
  column121z.setModel("SPEC.SPEC_NAME");
  column121z.setColumnName("BLK_SPEC_NAME");
  column121z.setEditable(false);
  // The pick list matches specDataSet.SPEC_ID against this set's BLK_SPEC_ID, not SPEC_ID.
  column121z.setPickList(new PickListDescriptor(specDataSet ,
     new String[] {"SPEC_ID"},
     new String[] {"SPEC_NAME"},
     new String[] {"BLK_SPEC_ID"},
     "SPEC_NAME", true));
  column121z.setVisible(0);
  Column column121_4 = new Column();
  column121_4.setEditable(false);
  column121_4.setModel("BXI_UNIT.BXI_UNIT_CODE");
  Column column121_5 = new Column();
  column121_5.setEditable(false);
  column121_5.setModel("BXI_UNIT.BXI_UNIT_NAME");
  Column column122 = new Column();
  column122.setVisible(0);
  column122.setModel("IBC_BXI.UNIT_QTY");

  Column reqDateCol = new Column();
  reqDateCol.setModel("IBC_BXI.REQD_DATE");

  Column col2 = new Column();

  col2.setModel("IBC_BXI.BOX");

  Column boxQtyCol = new Column();
  boxQtyCol.setModel("IBC_DTL.QTY");
  boxQtyCol.setColumnName("BOX_QTY");
  boxQtyCol.setEditable(false);
  // Calc type 1 means a calculated column. Its value comes from the data set's calc handling, not
  // from the user.
  boxQtyCol.setCalcType(1);

  Column boxValCol = new Column();
  boxValCol.setModel("IBC_DTL.VAL");
  boxValCol.setColumnName("BOX_VAL");
  boxValCol.setEditable(false);
  boxValCol.setCalcType(1);

  Column bxiSpecIdColumn = new Column();
  bxiSpecIdColumn.setVisible(0);
  bxiSpecIdColumn.setModel("SPEC.SPEC_ID");
  Column bxiSpecNumColumn = new Column();
  bxiSpecNumColumn.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"},
                                                  new String[] {"SPEC_NUM"},
                                                  new String[] {"SPEC_ID"},
                                                  "SPEC_NUM", true));
  bxiSpecNumColumn.setVisible(0);
  bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");
  Column column123_1 = new Column();
  column123_1.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
  column123_1.setModel("EGN_TBL_DTL.QTY");
  Column column123_2 = new Column();
  column123_2.setEditable(false);
  column123_2.setModel("IBC_DTL.VAL");
  Column column124 = new Column();
  column124.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
  column124.setModel("IBC_DTL.UNIT_PRICE");
  Column column124_1 = new Column();

  column124_1.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
  column124_1.setModel("IBC_DTL.DISC_RATE");
  Column column124_2 = new Column();
  column124_2.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());

  column124_2.setModel("IBC_DTL.FNL_PRICE");
  Column column124_3 = new Column();
  column124_3.setEditable(false);

  column124_3.setModel("IBC_DTL.TAX");
  Column column124_4 = new Column();
  column124_4.setEditable(false);
  column124_4.setModel("IBC_DTL.MKV");
  Column column124_5 = new Column();

  column124_5.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
  column124_5.setModel("IBC_DTL.TAX_RATE");
  Column column124_6 = new Column();
  column124_6.setEditable(false);
  column124_6.setModel("IBC_DTL.MK_UNIT_PRICE");

  Column bxiDelivBoxColumn = new Column();
  bxiDelivBoxColumn.setEditable(false);
  bxiDelivBoxColumn.setModel("IBC_BXI.DELIV_BOX");

  Column deliveBoxQtyColumn = new Column();
  deliveBoxQtyColumn.setModel("IBC_DTL.DELIV_QTY");
  deliveBoxQtyColumn.setColumnName("DELIV_BOX_QTY");
  deliveBoxQtyColumn.setEditable(false);
  deliveBoxQtyColumn.setCalcType(1);

  Column delivBoxValColumn = new Column();
  delivBoxValColumn.setModel("IBC_DTL.DELIV_VAL");
  delivBoxValColumn.setColumnName("DELIV_BOX_VAL");
  delivBoxValColumn.setEditable(false);
  delivBoxValColumn.setCalcType(1);

  Column bxiRcBoxColumn = new Column();
  bxiRcBoxColumn.setEditable(false);
  bxiRcBoxColumn.setModel("IBC_BXI.RCV_BOX");

  Column RcvBoxQtyColumn = new Column();
  RcvBoxQtyColumn.setModel("IBC_DTL.RCV_QTY");
  RcvBoxQtyColumn.setColumnName("RCV_BOX_QTY");
  RcvBoxQtyColumn.setEditable(false);
  RcvBoxQtyColumn.setCalcType(1);

  Column rcvBoxValColumn = new Column();
  rcvBoxValColumn.setModel("IBC_DTL.RCV_VAL");
  rcvBoxValColumn.setColumnName("RCV_BOX_VAL");
  rcvBoxValColumn.setEditable(false);
  rcvBoxValColumn.setCalcType(1);

  Column rrBoxColumn = new Column();
  rrBoxColumn.setEditable(false);
  rrBoxColumn.setModel("IBC_BXI.RR_BOX");

  Column rrBoxQtyColumn = new Column();
  rrBoxQtyColumn.setModel("IBC_DTL.RR_QTY");
  rrBoxQtyColumn.setColumnName("RR_BOX_QTY");
  rrBoxQtyColumn.setEditable(false);
  rrBoxQtyColumn.setCalcType(1);

  Column rrBoxValColumn = new Column();
  rrBoxValColumn.setModel("IBC_DTL.RR_VAL");
  rrBoxValColumn.setColumnName("RR_BOX_VAL");
  rrBoxValColumn.setEditable(false);
  rrBoxValColumn.setCalcType(1);

  Column rdBoxColumn = new Column();
  rdBoxColumn.setEditable(false);
  rdBoxColumn.setModel("IBC_BXI.RD_BOX");

  Column rdBoxQtyColumn = new Column();
  rdBoxQtyColumn.setModel("IBC_DTL.RD_QTY");
  rdBoxQtyColumn.setColumnName("RD_BOX_QTY");
  rdBoxQtyColumn.setEditable(false);
  rdBoxQtyColumn.setCalcType(1);

  Column rdBoxValColumn = new Column();
  rdBoxValColumn.setModel("IBC_DTL.RD_VAL");
  rdBoxValColumn.setColumnName("RD_BOX_VAL");
  rdBoxValColumn.setEditable(false);
  rdBoxValColumn.setCalcType(1);

  Column BxiRemarksColumn = new Column();
  BxiRemarksColumn.setModel("IBC_BXI.REMARKS");

  Column col20 = new Column();
  col20.setModel("IBC_BXI.LINE_NUM");
  col20.setVisible(0);
  Column maxBxiLineNumCol = new Column();

  maxBxiLineNumCol.setVisible(0);
  // Same next-line-number aggregate as on the detail set, over IBC_BXI.LINE_NUM.
  maxBxiLineNumCol.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
  maxBxiLineNumCol.setCalcType(2);
  maxBxiLineNumCol.setScale(0);
  maxBxiLineNumCol.setPrecision(6);
  maxBxiLineNumCol.setDataType(10);
  maxBxiLineNumCol.setColumnName("MAX_LINE_NUM");

  // Sums BOX across all box rows into BOX_SUM. The calculated BOX_QTY and BOX_VAL are summed the
  // same way into BOX_QTY_SUM and BOX_VAL_SUM.
  Column bxiBox =new Column();
  bxiBox.setVisible(0);
  bxiBox.setModel("IBC_BXI.BOX");
  bxiBox.setColumnName("BOX_SUM");
  bxiBox.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
  bxiBox.setCalcType(2);

  Column bxiSumOfQty = new Column();
  bxiSumOfQty.setVisible(0);
  bxiSumOfQty.setModel("IBC_DTL.QTY");
  bxiSumOfQty.setColumnName("BOX_QTY_SUM");
  bxiSumOfQty.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
  bxiSumOfQty.setCalcType(2);

  Column bxiSumOfVal = new Column();
  bxiSumOfVal.setVisible(0);
  bxiSumOfVal.setModel("IBC_DTL.VAL");
  bxiSumOfVal.setColumnName("BOX_VAL_SUM");
  bxiSumOfVal.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
  bxiSumOfVal.setCalcType(2);

  // The column order of bxiDataSet. Aggregates come last so the columns they sum are already
  // defined.
  bxiDataSet.setColumns(new Column[] {column113, column114, column115,column116,column117,
                         column117_1, column117_2, column118,column119, column120,column120_1,
                         column120_2, column124, column124_1, column124_2, column124_3,
                         column124_4, column124_5, column124_6, reqDateCol,
                         col20, column121, column121_1,
                         column121_2, column121_3,
                         column122, column121x, column121y, column121z,bxiSpecIdColumn,
                         bxiSpecNumColumn, column121_4, column121_5,
                         column123_1, column123_2,
                         col2, boxQtyCol, boxValCol,bxiDelivBoxColumn,
                         deliveBoxQtyColumn, delivBoxValColumn, bxiRcBoxColumn,RcvBoxQtyColumn,
                         rcvBoxValColumn, rrBoxColumn,rrBoxQtyColumn,rrBoxValColumn,
                         rdBoxColumn, rdBoxQtyColumn,rdBoxValColumn,
                         BxiRemarksColumn, maxBxiLineNumCol, bxiBox, bxiSumOfQty, bxiSumOfVal});

  bxiDataSet.open();

  // Layout starts only after all three data sets are open.
  this.setTitle(DataModel.getDefault().getCaption("IBC"));
  GridBagLayout gridBagLayout9 = new GridBagLayout();
  // In the gridBagLayout arrays, the 5-pixel entries are spacer rows and columns. The widgets sit
  // at the zero-width indices, for example columns 1–2, 4–5 and 7–8.
  gridBagLayout9.rowHeights = new int[] {5, 0, 5};
  gridBagLayout9.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 0};

  detailSummaryExtendedPanel.setLayout(gridBagLayout9);
  formPane.setResizeWeight(0);
  GridBagLayout gridBagLayout5 = new GridBagLayout();
  gridBagLayout5.rowHeights = new int[] {0, 5, 0, 5, 0,5};
  gridBagLayout5.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};

  masterPanel.setLayout(gridBagLayout5);
  // Sizes are in row heights, so the panes scale with the table font. The list pane is 10 by 10
  // row heights.
  listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() *10,
                                               listTable.getRowHeight() * 10));

  GridBagLayout gridBagLayout4 = new GridBagLayout();
  gridBagLayout4.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};

  footerExtendedPanel.setLayout(gridBagLayout4);
  detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 28,
                                                 detailTable.getRowHeight() * 13));

  infoLabel = new JLabel();
  infoLabel.setText(DataModel.getDefault().getLabel("IBC.IBC_NUM"));
  masterPanel.add(infoLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                                        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  docNumberField = new JdbTextField();
  docNumberField.setDataSet(masterDataSet);
  docNumberField.setColumnName("IBC_NUM");
  docNumberField.setEditable(false);
  docNumberField.setColumns(8);
  masterPanel.add(docNumberField,
                  new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
                                         ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0,
      0, 0), 0, 0));
  docDateLabel = new JLabel();
  docDateLabel.setText(DataModel.getDefault().getLabel("IBC.DOC_DATE"));
  masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
                                        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  docDateField = new JdbTextField();
  docDateField.setDataSet(masterDataSet);
  docDateField.setColumnName("DOC_DATE");
  docDateField.setEditable(false);
  docDateField.setColumns(8);
  masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0
                                         ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0,
      0, 0), 0, 0));

  ibcTypeLabel = new JLabel();
  ibcTypeLabel.setForeground(SystemColor.activeCaption);
  ibcTypeLabel.setText(DataModel.getDefault().getLabel("IBC.IBC_TYPE"));
  masterPanel.add(ibcTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0
      , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  ibcTypeComboBox = new JdbComboBox();
  // An eight-character prototype fixes the combo width, so it does not resize with the longest
  // description.
  ibcTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
  ibcTypeComboBox.setDataSet(masterDataSet);
  ibcTypeComboBox.setColumnName("IBC_TYPE_DESC");
  masterPanel.add(ibcTypeComboBox,
                  new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  delWarehNumLabel = new JLabel();
  delWarehNumLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
  masterPanel.add(delWarehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
      , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  delWarehPanel = new JPanel();
  delWarehPanel.setLayout(new BorderLayout());
  masterPanel.add(delWarehPanel,
                  new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  delWarehNumField = new JdbTextField();
  delWarehNumField.setDataSet(masterDataSet);
  delWarehNumField.setColumnName("DELIV_WAREH_NUM");
  delWarehPanel.add(delWarehNumField);
  delWarehFindButton = new JdbButton();
  delWarehFindButton.setDataSet(masterDataSet);
  delWarehFindButton.setColumnName("DELIV_WAREH_NUM");
  // The icon path is resolved through the class loader. If the resource is absent, getResource
  // returns null.
  delWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/" + "resources/buttons/find.png")));
  delWarehFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
  delWarehPanel.add(delWarehFindButton, "East");

  delWarehNameLabel = new JLabel();
  delWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
  masterPanel.add(delWarehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0
      , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  delWarehNameField = new JdbTextField();
  delWarehNameField.setDataSet(masterDataSet);
  delWarehNameField.setColumnName("DELIV_WAREH_NAME");
  delWarehNameField.setEditable(false);
  masterPanel.add(delWarehNameField,
                  new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  rcvWarehNumLabel = new JLabel();
  rcvWarehNumLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NUM"));
  masterPanel.add(rcvWarehNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  rcvWarehPanel = new JPanel();
  rcvWarehPanel.setLayout(new BorderLayout());
  masterPanel.add(rcvWarehPanel,
                  new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  rcvWarehNumField = new JdbTextField();
  rcvWarehNumField.setDataSet(masterDataSet);
  rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
  rcvWarehPanel.add(rcvWarehNumField);
  rcvWarehFindButton = new JdbButton();
  rcvWarehFindButton.setDataSet(masterDataSet);
  rcvWarehFindButton.setColumnName("RCV_WAREH_NUM");
  rcvWarehFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
  rcvWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/" + "resources/buttons/find.png")));
  rcvWarehPanel.add(rcvWarehFindButton, "East");

  rcvWarehNameLabel = new JLabel();
  rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
  masterPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  rcvWarehNameField= new JdbTextField();
  rcvWarehNameField.setDataSet(masterDataSet);
  rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
  rcvWarehNameField.setEditable(false);
  masterPanel.add(rcvWarehNameField,
                  new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  // Caption and combo for IBC_ATTR_1 and IBC_ATTR_2 start hidden and have no column bound here, so
  // they stay empty until set up elsewhere.
  this.ibcAttr1Caption = new JLabel();
  this.ibcAttr1Caption.setVisible(false);
  this.ibcAttr1Caption.setText(DataModel.getDefault().getLabel("IBC.IBC_ATTR_1"));
  masterPanel.add(this.ibcAttr1Caption, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0
	      , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  this.ibcAttr1Combo = new JdbComboBox();
  this.ibcAttr1Combo.setVisible(false);
  masterPanel.add(this.ibcAttr1Combo,
                  new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  this.ibcAttr2Caption = new JLabel();
  this.ibcAttr2Caption.setVisible(false);
  this.ibcAttr2Caption.setText(DataModel.getDefault().getLabel("IBC.IBC_ATTR_2"));
  masterPanel.add(this.ibcAttr2Caption, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0
	      , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  this.ibcAttr2Combo = new JdbComboBox();
  this.ibcAttr2Combo.setVisible(false);
  masterPanel.add(this.ibcAttr2Combo,
                  new GridBagConstraints(8, 4, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  detailTtlQtyLabel = new JLabel();
  detailSummaryExtendedPanel.add(detailTtlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_QTY"));
  detailQtySumValue = new JdbLabel();
  detailQtySumValue.setDataSet(detailDataSet);
  detailQtySumValue.setColumnName("QTY_SUM");
  detailSummaryExtendedPanel.add(detailQtySumValue,
                  new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  detailTtlValLabel = new JLabel();
  detailSummaryExtendedPanel.add(detailTtlValLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  detailTtlValLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_VAL"));
  detailValSumValue = new JdbLabel();
  detailValSumValue.setDataSet(detailDataSet);
  detailValSumValue.setColumnName("VAL_SUM");
  detailSummaryExtendedPanel.add(detailValSumValue,
                  new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  detailTtlTaxLabel = new JLabel();
  detailSummaryExtendedPanel.add(detailTtlTaxLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  detailTtlTaxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_TAX"));
  detailTaxSumValue = new JdbLabel();
  detailTaxSumValue.setDataSet(detailDataSet);
  detailTaxSumValue.setColumnName("TAX_SUM");
  detailSummaryExtendedPanel.add(detailTaxSumValue,
                  new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  detailTtlMkvLabel = new JLabel();
  detailSummaryExtendedPanel.add(detailTtlMkvLabel, new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  detailTtlMkvLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_MKV"));
  detailMkvSumValue = new JdbLabel();
  detailMkvSumValue.setDataSet(detailDataSet);
  detailMkvSumValue.setColumnName("MKV_SUM");
  detailSummaryExtendedPanel.add(detailMkvSumValue,
                  new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  detailToolBar.addSeparator();

  detailImportFromDcButton = new JButton();
  detailImportFromDcButton.setAction(detailImportFromDcAction);
  // Clearing the text after setAction leaves icon-only buttons. setAction would otherwise copy the
  // action's name into the button.
  detailImportFromDcButton.setText("");
  detailToolBar.add(detailImportFromDcButton);

  detailToolBar.addSeparator();
  detailAdjustPreviewButton= new JButton();
  detailAdjustPreviewButton.setMargin(new java.awt.Insets(0, 0, 0, 0));

  detailAdjustPreviewButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/" + "resources/buttons/adjust.png")));
  detailAdjustPreviewButton.addActionListener(new DetailAdjustPreviewActionListener());
  detailToolBar.add(detailAdjustPreviewButton);

  detailToolBar.addSeparator();
  this.assistInfoCheckBox = new JCheckBox();
  assistInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());

  assistInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
  detailToolBar.add(assistInfoCheckBox);
  this.productInputCheckBox = new JCheckBox();
  productInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
  productInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
  detailToolBar.add(productInputCheckBox);

  spreadCheckBox = new JCheckBox();
  spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
  // An action listener rather than an item listener, so this runs only on user clicks, unlike the
  // item listeners on the other checkboxes.
  spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());

  detailToolBar.add(spreadCheckBox);
  detailSummaryRightPanel = new JPanel();
  detailSummaryRightPanel.setLayout(new BorderLayout());
  detailSummaryExtendedPanel.add(detailSummaryRightPanel, new GridBagConstraints(12, 1, 1, 3, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  formFooterLeftPanel = new JPanel();
  formFooterPanel.add(formFooterLeftPanel, BorderLayout.WEST);
  progressLabel = new JdbLabel();
  progressLabel.setDataSet(masterDataSet);
  progressLabel.setColumnName("PROGRESS_DESC");
  formFooterLeftPanel.add(progressLabel);
  suspendedLabel = new JLabel();
  suspendedLabel.setForeground(SystemColor.RED);
  suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
  formFooterLeftPanel.add(suspendedLabel);
  cancelledLabel = new JLabel();
  cancelledLabel.setForeground(SystemColor.RED);
  cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
  formFooterLeftPanel.add(cancelledLabel);
  formFooterRightPanel = new JPanel();
  GridBagLayout gridBagLayout11 = new GridBagLayout();
  gridBagLayout11.rowHeights = new int[] {5, 0, 5};
  gridBagLayout11.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};

  formFooterRightPanel.setLayout(gridBagLayout11);
  formFooterPanel.add(formFooterRightPanel, java.awt.BorderLayout.EAST);

  oprLabel = new JLabel();
  oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
  formFooterRightPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  oprNumValue = new JdbLabel();
  oprNumValue.setDataSet(masterDataSet);
  oprNumValue.setColumnName("OPR_NUM");

  formFooterRightPanel.add(oprNumValue, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  oprNameValue = new JdbLabel();
  oprNameValue.setDataSet(masterDataSet);
  oprNameValue.setColumnName("OPR_NAME");
  formFooterRightPanel.add(oprNameValue, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  chkrLabel = new JLabel();
  chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
  formFooterRightPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  chkrNumValue = new JdbLabel();
  chkrNumValue.setDataSet(masterDataSet);
  chkrNumValue.setColumnName("CHKR_NUM");
  formFooterRightPanel.add(chkrNumValue, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  chkrNameValue = new JdbLabel();
  chkrNameValue.setDataSet(masterDataSet);
  chkrNameValue.setColumnName("CHKR_NAME");
  formFooterRightPanel.add(chkrNameValue, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  detailInputHolderPanel = new JPanel();
  detailInputHolderPanel.setLayout(new BorderLayout());
  detailFooterPanel.add(detailInputHolderPanel, java.awt.BorderLayout.NORTH);
  // The helper panels start hidden, and the checkboxes above toggle them.
  this.pssInfoPanel = new PssInfoPanel();
  pssInfoPanel.setVisible(false);

  detailInputHolderPanel.add(pssInfoPanel, java.awt.BorderLayout.NORTH);
  productInputPanel = new ProductInputPanel();
  productInputPanel.setVisible(false);
  detailInputHolderPanel.add(productInputPanel, java.awt.BorderLayout.SOUTH);

  bxiDetailPanel = new JPanel();
  bxiDetailPanel.setLayout(new BorderLayout());
  detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiDetailPanel, null);

  bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
  bxiDetailPanel.add(bxiToolBar, BorderLayout.NORTH);

  bxiNewButton = new JButton();
  bxiNewButton.setAction(bxiNewAction);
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

  bxiAdjustPreviewButton = new JButton();
  bxiAdjustPreviewButton.setMargin(new java.awt.Insets(0,0,0,0));
  bxiAdjustPreviewButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/" + "resources/buttons/adjust.png")));
  bxiAdjustPreviewButton.addActionListener(new BxiAdjustPreviewActionListener());
  bxiToolBar.add(bxiAdjustPreviewButton);

  bxiToolBar.addSeparator();
  bxiAssisInputCheckBox = new JCheckBox();
  bxiAssisInputCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
  bxiAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
  bxiToolBar.add(bxiAssisInputCheckBox);

  bxiTablePane = new TableScrollPane();
  bxiDetailPanel.add(bxiTablePane);
  // Table-view wrappers over the detail and box data sets. Their listeners validate keys and map
  // between the flat view and the stored rows.
  detailTdDataSet = new TdDataSet();
  detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
  detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
  bxiTable = new JdbTable();
  bxiTable.setName("bxiTable");
  this.bxiTdDataSet = new TdDataSet();
  this.bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
  bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
  this.bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
  this.bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
  // The wrapper's listeners are attached before setDataSet, so they are in place when rows are
  // first loaded.
  bxiTdDataSet.setDataSet(bxiDataSet);
  bxiTablePane.setViewportView(bxiTable);
  bxiTablePane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 28,
                                                 bxiTable.getRowHeight() * 13));
  // The table shows the wrapper, not bxiDataSet directly, so edits pass through the load and store
  // listeners.
  bxiTable.setDataSet(bxiTdDataSet);

  this.bxiFooterPanel = new JPanel();
  bxiFooterPanel.setLayout(new BorderLayout());
  bxiDetailPanel.add(bxiFooterPanel, BorderLayout.SOUTH);
  bxiFooterWestPanel = new JPanel();
  GridBagLayout bxiFooterWestLayout = new GridBagLayout();
  bxiFooterWestLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
  bxiFooterWestLayout.rowHeights = new int[] {5, 0, 5};

  bxiFooterWestPanel.setLayout(bxiFooterWestLayout);
  bxiFooterPanel.add(bxiFooterWestPanel, BorderLayout.WEST);

  bxiTtlBoxLabel = new JLabel();
  bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_BOX"));
  bxiFooterWestPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  bxiBoxSumLabel = new JdbLabel();
  bxiBoxSumLabel.setDataSet(bxiTdDataSet);
  // Starts at "0" because no column name is bound. Code elsewhere has to set the text.
  bxiBoxSumLabel.setText("0");
  bxiFooterWestPanel.add(bxiBoxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  bxiTtlQtyLabel = new JLabel();
  bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_QTY"));
  bxiFooterWestPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  bxiQtySumLabel = new JdbLabel();
  bxiQtySumLabel.setDataSet(bxiTdDataSet);
  bxiFooterWestPanel.add(bxiQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  bxiQtySumLabel.setText("0");

  bxiTtlValLabel = new JLabel();
  bxiTtlValLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_VAL"));
  bxiFooterWestPanel.add(bxiTtlValLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  bxiValSumLabel = new JdbLabel();

  bxiValSumLabel.setDataSet(bxiTdDataSet);
  bxiFooterWestPanel.add(bxiValSumLabel, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  bxiValSumLabel.setText("0");

  bxiFooterEastPanel = new JPanel();
  bxiFooterEastPanel.setLayout(new GridBagLayout());
  ((GridBagLayout) bxiFooterEastPanel.getLayout()).
      columnWidths = new int[] {0, 7};
  bxiFooterPanel.add(bxiFooterEastPanel, BorderLayout.EAST);

  lineCountCaptionLabel = new JLabel();
  lineCountCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
  bxiFooterEastPanel.add(lineCountCaptionLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  lineCountLabel = new JLabel();
  lineCountLabel.setText("0");
  bxiFooterEastPanel.add(lineCountLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  bxiInputHolderPanel = new JPanel();
  bxiFooterPanel.add(bxiInputHolderPanel, BorderLayout.NORTH);
  bxiInputHolderPanel.setLayout(new BorderLayout());

  productBxiInputPanel = new ProductBxiInputPanel();
  productBxiInputPanel.setVisible(false);

  bxiInputHolderPanel.add(productBxiInputPanel, BorderLayout.SOUTH);

  basePanel = new JPanel();

  GridBagLayout gridBagLayout32 = new GridBagLayout();
  gridBagLayout32.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 0};
  gridBagLayout32.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};

  basePanel.setLayout(gridBagLayout32);
  detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basePanel, null);

  ttlQtyLabel = new JLabel();
  ttlQtyLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_QTY"));
  basePanel.add(ttlQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlQtyField = new JdbTextField();
  ttlQtyField.setEditable(false);
  ttlQtyField.setDataSet(masterDataSet);
  ttlQtyField.setColumnName("TTL_QTY");
  basePanel.add(ttlQtyField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  ttlValLabel = new JLabel();
  ttlValLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_VAL"));
  basePanel.add(ttlValLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlValField = new JdbTextField();
  ttlValField.setEditable(false);
  ttlValField.setDataSet(masterDataSet);
  ttlValField.setColumnName("TTL_VAL");
  basePanel.add(ttlValField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlTaxLabel = new JLabel();
  ttlTaxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_TAX"));
  basePanel.add(ttlTaxLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlTaxField = new JdbTextField();
  ttlTaxField.setEditable(false);
  ttlTaxField.setDataSet(masterDataSet);
  ttlTaxField.setColumnName("TTL_TAX");
  basePanel.add(ttlTaxField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlMkvLabel = new JLabel();
  ttlMkvLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_MKV"));
  basePanel.add(ttlMkvLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlMkvField = new JdbTextField();
  ttlMkvField.setEditable(false);
  ttlMkvField.setDataSet(masterDataSet);
  ttlMkvField.setColumnName("TTL_MKV");
  basePanel.add(ttlMkvField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  ttlBoxLabel = new JLabel();
  ttlBoxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_BOX"));
  basePanel.add(ttlBoxLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlBoxField = new JdbTextField();
  ttlBoxField.setEditable(false);
  ttlBoxField.setDataSet(masterDataSet);
  ttlBoxField.setColumnName("TTL_BOX");
  basePanel.add(ttlBoxField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlDelivQtyLabel = new JLabel();
  basePanel.add(ttlDelivQtyLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlDelivQtyLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_DELIV_QTY"));
  ttlDelivQtyField = new JdbTextField();
  ttlDelivQtyField.setEditable(false);
  ttlDelivQtyField.setDataSet(masterDataSet);
  ttlDelivQtyField.setColumnName("TTL_DELIV_QTY");
  basePanel.add(ttlDelivQtyField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  ttlDelivValLabel = new JLabel();
  basePanel.add(ttlDelivValLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlDelivValLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_DELIV_VAL"));
  ttlDelivValField = new JdbTextField();
  ttlDelivValField.setEditable(false);
  ttlDelivValField.setDataSet(masterDataSet);
  ttlDelivValField.setColumnName("TTL_DELIV_VAL");
  basePanel.add(ttlDelivValField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlDelivTaxLabel = new JLabel();
  basePanel.add(ttlDelivTaxLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlDelivTaxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_DELIV_TAX"));
  ttlDelivTaxField = new JdbTextField();
  ttlDelivTaxField.setEditable(false);
  ttlDelivTaxField.setDataSet(masterDataSet);
  ttlDelivTaxField.setColumnName("TTL_DELIV_TAX");
  basePanel.add(ttlDelivTaxField, new GridBagConstraints(8, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlDelivMkvLabel = new JLabel();
  basePanel.add(ttlDelivMkvLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlDelivMkvLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_DELIV_MKV"));
  ttlDelivMkvField = new JdbTextField();
  ttlDelivMkvField.setEditable(false);
  ttlDelivMkvField.setDataSet(masterDataSet);
  ttlDelivMkvField.setColumnName("TTL_DELIV_MKV");
  basePanel.add(ttlDelivMkvField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  ttlDelivBoxLabel = new JLabel();
  ttlDelivBoxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_DELIV_BOX"));
  basePanel.add(ttlDelivBoxLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlDelivBoxField = new JdbTextField();
  ttlDelivBoxField.setEditable(false);
  ttlDelivBoxField.setDataSet(masterDataSet);
  ttlDelivBoxField.setColumnName("TTL_DELIV_BOX");
  basePanel.add(ttlDelivBoxField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  ttlRcvQtyLabel = new JLabel();
  basePanel.add(ttlRcvQtyLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRcvQtyLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RCV_QTY"));
  ttlRcvQtyField = new JdbTextField();

  ttlRcvQtyField.setEditable(false);
  ttlRcvQtyField.setDataSet(masterDataSet);
  ttlRcvQtyField.setColumnName("TTL_RCV_QTY");
  basePanel.add(ttlRcvQtyField, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  ttlRcvValLabel = new JLabel();
  basePanel.add(ttlRcvValLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRcvValLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RCV_VAL"));
  ttlRcvValField = new JdbTextField();
  ttlRcvValField.setEditable(false);
  ttlRcvValField.setDataSet(masterDataSet);
  ttlRcvValField.setColumnName("TTL_RCV_VAL");
  basePanel.add(ttlRcvValField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlRcvTaxLabel = new JLabel();
  basePanel.add(ttlRcvTaxLabel, new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRcvTaxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RCV_TAX"));
  ttlRcvTaxField = new JdbTextField();
  ttlRcvTaxField.setEditable(false);
  ttlRcvTaxField.setDataSet(masterDataSet);
  ttlRcvTaxField.setColumnName("TTL_RCV_TAX");
  basePanel.add(ttlRcvTaxField, new GridBagConstraints(8, 9, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlRcvMkvLabel = new JLabel();
  basePanel.add(ttlRcvMkvLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRcvMkvLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RCV_MKV"));
  ttlRcvMkvField = new JdbTextField();
  ttlRcvMkvField.setEditable(false);
  ttlRcvMkvField.setDataSet(masterDataSet);
  ttlRcvMkvField.setColumnName("TTL_RCV_MKV");
  basePanel.add(ttlRcvMkvField, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  ttlRcvBoxLabel = new JLabel();
  ttlRcvBoxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RCV_BOX"));
  basePanel.add(ttlRcvBoxLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRcvBoxField = new JdbTextField();
  ttlRcvBoxField.setEditable(false);
  ttlRcvBoxField.setDataSet(masterDataSet);
  ttlRcvBoxField.setColumnName("TTL_RCV_BOX");
  basePanel.add(ttlRcvBoxField, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  opTimeLabel = new JLabel();
  opTimeLabel.setText(DataModel.getDefault().getLabel("IBC.OP_TIME"));
  basePanel.add(opTimeLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  opTimeField = new JdbTextField();
  opTimeField.setDataSet(this.masterDataSet);
  opTimeField.setColumnName("OP_TIME");
  opTimeField.setEditable(false);
  basePanel.add(opTimeField, new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  chkTimeLabel = new JLabel();
  chkTimeLabel.setText(DataModel.getDefault().getLabel("IBC.CHK_TIME"));
  basePanel.add(chkTimeLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  chkTimeField = new JdbTextField();
  chkTimeField.setDataSet(this.masterDataSet);

  chkTimeField.setColumnName("CHK_TIME");
  chkTimeField.setEditable(false);
  basePanel.add(chkTimeField, new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  baseBottomPanel = new JPanel();
  baseBottomPanel.setLayout(new BorderLayout());
  basePanel.add(baseBottomPanel, new GridBagConstraints(1, 14, 8, 1, 0.0, 1.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

  returnPanel = new JPanel();
  GridBagLayout gridBagLayout33 = new GridBagLayout();
  // Twenty-four spacer rows. Widgets occupy rows 1, 3, 5 and 7, and the filler panel takes row 8.
  gridBagLayout33.rowHeights = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
  gridBagLayout33.columnWidths = new int[] {5, 5, 0, 5, 5, 0, 5, 5, 0, 5};
  returnPanel.setLayout(gridBagLayout33);

  detailPane.addTab(DataModel.getDefault().getCaption("RETURN"), null, returnPanel, null);
  ttlRrQtyLabel = new JLabel();
  ttlRrQtyLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RR_QTY"));
  returnPanel.add(ttlRrQtyLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRrQtyField = new JdbTextField();
  ttlRrQtyField.setEditable(false);
  ttlRrQtyField.setDataSet(masterDataSet);
  ttlRrQtyField.setColumnName("TTL_RR_QTY");
  returnPanel.add(ttlRrQtyField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlRrBoxLabel = new JLabel();
  ttlRrBoxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RR_BOX"));
  returnPanel.add(ttlRrBoxLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRrBoxField = new JdbTextField();
  ttlRrBoxField.setEditable(false);
  ttlRrBoxField.setDataSet(masterDataSet);
  ttlRrBoxField.setColumnName("TTL_RR_BOX");
  returnPanel.add(ttlRrBoxField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlRrValLabel = new JLabel();
  ttlRrValLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RR_VAL"));
  returnPanel.add(ttlRrValLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRrValField = new JdbTextField();
  ttlRrValField.setEditable(false);
  ttlRrValField.setDataSet(masterDataSet);
  ttlRrValField.setColumnName("TTL_RR_VAL");
  returnPanel.add(ttlRrValField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlRrTaxLabel = new JLabel();
  ttlRrTaxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RR_TAX"));
  returnPanel.add(ttlRrTaxLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRrTaxField = new JdbTextField();
  ttlRrTaxField.setEditable(false);
  ttlRrTaxField.setDataSet(masterDataSet);
  ttlRrTaxField.setColumnName("TTL_RR_TAX");
  returnPanel.add(ttlRrTaxField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlRrMkvLabel = new JLabel();
  ttlRrMkvLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RR_MKV"));
  returnPanel.add(ttlRrMkvLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRrMkvField = new JdbTextField();
  ttlRrMkvField.setEditable(false);
  ttlRrMkvField.setDataSet(masterDataSet);
  ttlRrMkvField.setColumnName("TTL_RR_MKV");
  returnPanel.add(ttlRrMkvField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlRdQtyLabel = new JLabel();
  ttlRdQtyLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RD_QTY"));
  returnPanel.add(ttlRdQtyLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRdQtyField = new JdbTextField();
  ttlRdQtyField.setEditable(false);
  ttlRdQtyField.setDataSet(masterDataSet);
  ttlRdQtyField.setColumnName("TTL_RD_QTY");
  returnPanel.add(ttlRdQtyField, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlRdBoxLabel = new JLabel();
  ttlRdBoxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RD_BOX"));
  returnPanel.add(ttlRdBoxLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRdBoxField = new JdbTextField();
  ttlRdBoxField.setEditable(false);
  ttlRdBoxField.setDataSet(masterDataSet);
  ttlRdBoxField.setColumnName("TTL_RD_BOX");
  returnPanel.add(ttlRdBoxField, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  ttlRdValLabel = new JLabel();
  ttlRdValLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RD_VAL"));
  returnPanel.add(ttlRdValLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRdValField = new JdbTextField();
  ttlRdValField.setEditable(false);
  ttlRdValField.setDataSet(masterDataSet);
  ttlRdValField.setColumnName("TTL_RD_VAL");
  returnPanel.add(ttlRdValField, new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  ttlRdTaxLabel = new JLabel();
  ttlRdTaxLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RD_TAX"));
  returnPanel.add(ttlRdTaxLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRdTaxField = new JdbTextField();
  ttlRdTaxField.setEditable(false);
  ttlRdTaxField.setDataSet(masterDataSet);
  ttlRdTaxField.setColumnName("TTL_RD_TAX");
  returnPanel.add(ttlRdTaxField, new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  ttlRdMkvLabel = new JLabel();
  ttlRdMkvLabel.setText(DataModel.getDefault().getLabel("IBC.TTL_RD_MKV"));
  returnPanel.add(ttlRdMkvLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  ttlRdMkvField = new JdbTextField();
  ttlRdMkvField.setEditable(false);
  ttlRdMkvField.setDataSet(masterDataSet);
  ttlRdMkvField.setColumnName("TTL_RD_MKV");
  returnPanel.add(ttlRdMkvField, new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  this.returnSpacerPanel = new JPanel();
  // The filler spans the full width with weight 1.0, pushing the fields to the top left.
  returnPanel.add(this.returnSpacerPanel, new GridBagConstraints(1, 8, 10, 1, 1.0, 1.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

  controlPanel = new JPanel();
  GridBagLayout gridBagLayout31 = new GridBagLayout();
  gridBagLayout31.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 7, 7, 5};
  gridBagLayout31.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
  controlPanel.setLayout(gridBagLayout31);
  detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlPanel, null);

  bxiEnabledLabel = new JLabel();
  bxiEnabledLabel.setForeground(SystemColor.activeCaption);
  bxiEnabledLabel.setText(DataModel.getDefault().getLabel("IBC.BXI_ENABLED"));
  controlPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  bxiEnabledComboBox = new JdbComboBox();
  bxiEnabledComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
  bxiEnabledComboBox.setDataSet(masterDataSet);
  bxiEnabledComboBox.setColumnName("BXI_ENABLED_DESC");
  controlPanel.add(bxiEnabledComboBox,
                   new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
		   ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  rqdCtrlLabel = new JLabel();
  rqdCtrlLabel.setForeground(SystemColor.activeCaption);
  rqdCtrlLabel.setText(DataModel.getDefault().getLabel("IBC.RQD_CTRL"));
  controlPanel.add(rqdCtrlLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  rqdCtrlComboBox = new JdbComboBox();
  rqdCtrlComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
  rqdCtrlComboBox.setDataSet(masterDataSet);
  rqdCtrlComboBox.setColumnName("RQD_CTRL_DESC");
  controlPanel.add(rqdCtrlComboBox,
                   new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0
		   ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  requiredDateLabel = new JLabel();
  requiredDateLabel.setText(DataModel.getDefault().getLabel("IBC.REQD_DATE"));
  controlPanel.add(requiredDateLabel, new GridBagConstraints( 7, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  requiredDateField = new JdbDatePicker();
  requiredDateField.setDataSet(masterDataSet);
  requiredDateField.setColumnName("REQD_DATE");
  ((JTextField)requiredDateField.getTextEditor()).setColumns(4);
  controlPanel.add(requiredDateField,
                   new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0
		   ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  drDiffJgdLabel = new JLabel();
  drDiffJgdLabel.setForeground(SystemColor.activeCaption);
  drDiffJgdLabel.setText(DataModel.getDefault().getLabel("IBC.DR_DIFF_JGD"));
  controlPanel.add(drDiffJgdLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  drDiffJgdComboBox = new JdbComboBox();
  drDiffJgdComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
  drDiffJgdComboBox.setDataSet(masterDataSet);
  drDiffJgdComboBox.setColumnName("DR_DIFF_JGD_DESC");
  controlPanel.add(drDiffJgdComboBox,
                   new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0
		   ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  multiImplLabel = new JLabel();
  multiImplLabel.setForeground(SystemColor.activeCaption);
  multiImplLabel.setText(DataModel.getDefault().getLabel("IBC.MULTI_IMPL"));
  controlPanel.add(multiImplLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  multiImplComboBox = new JdbComboBox();
  multiImplComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
  multiImplComboBox.setDataSet(masterDataSet);
  multiImplComboBox.setColumnName("MULTI_IMPL_DESC");
  controlPanel.add(multiImplComboBox,
                   new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0
		   ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  implByInsLabel = new JLabel();
  implByInsLabel.setText(DataModel.getDefault().getLabel("IBC.IMPL_BY_INS"));
  implByInsLabel.setForeground(SystemColor.activeCaption);
  controlPanel.add(implByInsLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  implByInsComboBox = new JdbComboBox();

  implByInsComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',8));
  implByInsComboBox.setDataSet(masterDataSet);
  implByInsComboBox.setColumnName("IMPL_BY_INS_DESC");
  controlPanel.add(implByInsComboBox,
                   new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0
		   ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  isSpotLabel = new JLabel();
  isSpotLabel.setForeground(SystemColor.activeCaption);
  isSpotLabel.setText(DataModel.getDefault().getLabel("IBC.IS_SPOT"));
  controlPanel.add(isSpotLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  isSpotCombo = new JdbComboBox();
  isSpotCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
  isSpotCombo.setDataSet(masterDataSet);
  isSpotCombo.setColumnName("IS_SPOT_DESC");
  controlPanel.add(isSpotCombo,
                   new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0
		   ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  splEnabledLabel = new JLabel();
  splEnabledLabel.setForeground(SystemColor.activeCaption);
  splEnabledLabel.setText(DataModel.getDefault().getLabel("IBC.SPL_ENABLED"));
  controlPanel.add(splEnabledLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  splEnabledComboBox = new JdbComboBox();
  splEnabledComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
  splEnabledComboBox.setDataSet(masterDataSet);
  splEnabledComboBox.setColumnName("SPL_ENABLED_DESC");
  controlPanel.add(splEnabledComboBox, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  exchangeRateLabel = new JLabel();
  exchangeRateLabel.setText(DataModel.getDefault().getLabel("IBC.EXBL_RATE"));
  controlPanel.add(exchangeRateLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  exblRateField = new JdbTextField();
  exblRateField.setDataSet(masterDataSet);
  exblRateField.setColumnName("EXBL_RATE");
  controlPanel.add(exblRateField,
                   new GridBagConstraints(8, 5, 1, 1, 0.0, 0.0
		   ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  planCtrlLabel = new JLabel();
  planCtrlLabel.setForeground(SystemColor.activeCaption);
  planCtrlLabel.setText(DataModel.getDefault().getLabel("IBC.PLAN_CTRL"));
  controlPanel.add(planCtrlLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  planCtrlComboBox = new JdbComboBox();
  planCtrlComboBox.setColumnName("PLAN_CTRL_DESC");
  planCtrlComboBox.setDataSet(masterDataSet);
  controlPanel.add(planCtrlComboBox, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  puCtrlLabel = new JLabel();
  puCtrlLabel.setText(DataModel.getDefault().getLabel("IBC.PU_CTRL"));
  controlPanel.add(puCtrlLabel, new GridBagConstraints( 4, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  puCtrlField = new JdbTextField();
  puCtrlField.setEditable(false);
  puCtrlField.setDataSet(masterDataSet);
  puCtrlField.setColumnName("PU_CTRL_DESC");
  controlPanel.add(puCtrlField,
                   new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0
		   ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  controlBottomPanel = new JPanel();
  controlBottomPanel.setLayout(new BorderLayout());
  controlPanel.add(controlBottomPanel, new GridBagConstraints(1, 8, 8, 1, 1.0, 1.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

  otherInfoPanel = new JPanel();
  GridBagLayout gridBagLayout25 = new GridBagLayout();
  gridBagLayout25.rowHeights = new int[] {5,0,5,0,5,0,5,0,5,0,5};
  gridBagLayout25.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
  otherInfoPanel.setLayout(gridBagLayout25);
  detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null, otherInfoPanel, null);

  prodCatIdLabel = new JLabel();
  prodCatIdLabel.setText(DataModel.getDefault().getLabel("IBC.PROD_CAT_ID"));
  otherInfoPanel.add(prodCatIdLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  prodCatIdPanel = new JPanel();
  prodCatIdPanel.setLayout(new BorderLayout());
  otherInfoPanel.add(prodCatIdPanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  prodCatIdField = new JdbTextField();
  prodCatIdField.setDataSet(masterDataSet);
  prodCatIdField.setColumnName("PROD_CAT_ID");
  prodCatIdPanel.add(prodCatIdField);

  prodCatIdFindButton = new JdbButton();
  prodCatIdFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/" + "resources/buttons/find.png")));
  prodCatIdFindButton.setDataSet(masterDataSet);
  prodCatIdFindButton.setColumnName("PROD_CAT_ID");
  prodCatIdFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
  prodCatIdPanel.add(prodCatIdFindButton, "East");

  prodCatNameLabel = new JLabel();
  prodCatNameLabel.setText(DataModel.getDefault().getLabel("PROD_CAT.PROD_CAT_NAME"));
  otherInfoPanel.add(prodCatNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  prodCatNameField = new JdbTextField();
  prodCatNameField.setEditable(false);
  prodCatNameField.setDataSet(masterDataSet);
  prodCatNameField.setColumnName("PROD_CAT_NAME");
  otherInfoPanel.add(prodCatNameField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  pscOrdTypeLabel = new JLabel();
  pscOrdTypeLabel.setText(DataModel.getDefault().getLabel("PSC.ORD_TYPE"));
  otherInfoPanel.add(pscOrdTypeLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  pscOrdTypeComboBox = new JdbComboBox();
  pscOrdTypeComboBox.setDataSet(masterDataSet);
  pscOrdTypeComboBox.setColumnName("ORD_TYPE_DESC");
  otherInfoPanel.add(pscOrdTypeComboBox,
               new GridBagConstraints( 8, 1, 1, 1, 1.0, 0.0
		   ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  srcDocTypeLabel = new JLabel();

  srcDocTypeLabel.setText(DataModel.getDefault().getLabel("IBC.SRC_DOC_TYPE"));
  otherInfoPanel.add(srcDocTypeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  srcDocTypeComboBox = new JdbComboBox();
  srcDocTypeComboBox.setPrototypeDisplayValue("");
  srcDocTypeComboBox.setDataSet(masterDataSet);
  srcDocTypeComboBox.setColumnName("SRC_DOC_TYPE_DESC");
  otherInfoPanel.add(srcDocTypeComboBox,
               new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
		   ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  srcDocNumLabel = new JLabel();
  srcDocNumLabel.setText(DataModel.getDefault().getLabel("IBC.SRC_DOC_NUM"));
  otherInfoPanel.add(srcDocNumLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  srcDocNumPanel = new JPanel();
  srcDocNumPanel.setLayout(new BorderLayout());
  srcDocNumField = new JdbTextField();
  srcDocNumField.setColumns(8);
  srcDocNumField.setDataSet(masterDataSet);
  srcDocNumField.setColumnName("SRC_DOC_NUM");
  srcDocNumField.addMouseListener(new SrcDocNumMouseListener());
  srcDocNumPanel.add(srcDocNumField);

  srcDocNumFindButton = new JdbButton();
  srcDocNumFindButton.setDataSet(masterDataSet);
  srcDocNumFindButton.setColumnName("SRC_DOC_NUM");
  srcDocNumFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
  srcDocNumFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/" + "resources/buttons/find.png")));
  srcDocNumPanel.add(srcDocNumFindButton, java.awt.BorderLayout.EAST);

  otherInfoPanel.add(srcDocNumPanel, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  tfrNumLabel = new JLabel();
  tfrNumLabel.setText(DataModel.getDefault().getLabel("PSC.TFR_NUM"));
  otherInfoPanel.add(tfrNumLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  tfrNumPanel = new JPanel();
  tfrNumPanel.setLayout(new BorderLayout());
  tfrNumField = new JdbTextField();
  tfrNumField.setDataSet(masterDataSet);
  tfrNumField.setColumnName("TFR_NUM");
  tfrNumField.addMouseListener(new TfrNumFieldMouseListener());
  tfrNumPanel.add(tfrNumField);
  tfrNumFindButton = new JdbButton();
  tfrNumFindButton.setDataSet(masterDataSet);
  tfrNumFindButton.setColumnName("TFR_NUM");

  tfrNumFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
  tfrNumFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/" + "resources/buttons/find.png")));
  tfrNumPanel.add(tfrNumFindButton, java.awt.BorderLayout.EAST);

  otherInfoPanel.add(tfrNumPanel, new GridBagConstraints(8,3, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  delivFsclUnitCodeLabel = new JLabel();
  delivFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_CODE"));
  otherInfoPanel.add(delivFsclUnitCodeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  delivFsclUnitCodeField = new JdbTextField();
  delivFsclUnitCodeField.setEditable(false);
  delivFsclUnitCodeField.setDataSet(masterDataSet);
  delivFsclUnitCodeField.setColumnName("DELIV_FSCL_UNIT_CODE");
  otherInfoPanel.add(delivFsclUnitCodeField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  delivFsclUnitNameLabel = new JLabel();
  delivFsclUnitNameLabel.setText(DataModel.getDefault().getLabel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_NAME"));
  otherInfoPanel.add(delivFsclUnitNameLabel, new GridBagConstraints( 4, 5, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  delivFsclUnitNameField = new JdbTextField();
  delivFsclUnitNameField.setEditable(false);
  delivFsclUnitNameField.setDataSet(masterDataSet);
  delivFsclUnitNameField.setColumnName("DELIV_FSCL_UNIT_NAME");

  otherInfoPanel.add(delivFsclUnitNameField, new GridBagConstraints(5, 5, 4, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  rcvFsclUnitCodeLabel = new JLabel();
  rcvFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_CODE"));
  otherInfoPanel.add(rcvFsclUnitCodeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  rcvFsclUnitCodeField = new JdbTextField();
  rcvFsclUnitCodeField.setEditable(false);
  rcvFsclUnitCodeField.setDataSet(masterDataSet);
  rcvFsclUnitCodeField.setColumnName("RCV_FSCL_UNIT_CODE");
  otherInfoPanel.add(rcvFsclUnitCodeField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  rcvFsclUnitNameLabel = new JLabel();
  rcvFsclUnitNameLabel.setText(DataModel.getDefault().getLabel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_NAME"));
  otherInfoPanel.add(rcvFsclUnitNameLabel, new GridBagConstraints( 4, 7, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  rcvFsclUnitNameField = new JdbTextField();
  rcvFsclUnitNameField.setEditable(false);
  rcvFsclUnitNameField.setDataSet(masterDataSet);

  rcvFsclUnitNameField.setColumnName("RCV_FSCL_UNIT_NAME");
  otherInfoPanel.add(rcvFsclUnitNameField, new GridBagConstraints(5, 7, 4, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  baseIbcNumLabel = new JLabel();
  baseIbcNumLabel.setText(DataModel.getDefault().getLabel("IBC.BASE_IBC_NUM"));
  otherInfoPanel.add(baseIbcNumLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  baseIbcNumField = new JdbTextField();
  baseIbcNumField.setColumns(8);
  baseIbcNumField.setDataSet(masterDataSet);
  baseIbcNumField.setEditable(false);
  baseIbcNumField.setColumnName("BASE_IBC_NUM");
  baseIbcNumField.addMouseListener(new BaseIbcNumFieldMouseListener());
  otherInfoPanel.add(baseIbcNumField, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  otherInfoBottomPanel = new JPanel();
  otherInfoBottomPanel.setLayout(new BorderLayout());
  // A bottom filler with weighty 1.0 keeps the rows above packed at the top of the tab.
  otherInfoPanel.add(otherInfoBottomPanel, new GridBagConstraints( 1, 10, 8, 1, 0.0, 1.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

  remarkPanel = new JPanel();
  remarkPanel.setLayout(new BorderLayout());
  detailPane.addTab(DataModel.getDefault().getCaption("IBC.REMARKS"), null, remarkPanel, null);

  footerTtlQtyLabel = new JLabel();
  footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
  footerExtendedPanel.add(footerTtlQtyLabel,
                          new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  footerTtlQtyValue = new JdbLabel();
  footerTtlQtyValue.setText("0");
  footerTtlQtyValue.setDataSet(masterDataSet);
  // Binds to the master aggregate, so it shows the total over all loaded documents rather than the
  // current row.
  footerTtlQtyValue.setColumnName("TTL_QTY_SUM");
  footerExtendedPanel.add(footerTtlQtyValue,
                          new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  footerTtlValLabel = new JLabel();
  footerTtlValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
  footerExtendedPanel.add(footerTtlValLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  footerTtlValValue = new JdbLabel();
  footerTtlValValue.setText("0");
  footerTtlValValue.setDataSet(masterDataSet);
  footerTtlValValue.setColumnName("TTL_VAL_SUM");
  footerExtendedPanel.add(footerTtlValValue, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  footerSpacerPanel = new JPanel();
  footerExtendedPanel.add(footerSpacerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0
		  ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

  remarksScrollPane = new JScrollPane();
  remarkPanel.add(remarksScrollPane, BorderLayout.CENTER);
  remarksJdbTextArea = new JdbTextArea();
  remarksJdbTextArea.setDataSet(masterDataSet);
  remarksJdbTextArea.setColumnName("REMARKS");
  remarksScrollPane.setViewportView(remarksJdbTextArea);
  confirmMenuItem = new JMenuItem();
  confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
  confirmMenuItem.setAction(confirmAction);
  extOpMenu.add(confirmMenuItem);
  redoMenuItem = new JMenuItem();
  redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
  redoMenuItem.setAction(redoAction);
  extOpMenu.add(redoMenuItem);
  extOpMenu.addSeparator();
  checkMenuItem = new JMenuItem();
  checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
  checkMenuItem.setAction(checkAction);
  extOpMenu.add(checkMenuItem);

  uncheckMenuItem = new JMenuItem();
  uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
  uncheckMenuItem.setAction(uncheckAction);
  extOpMenu.add(uncheckMenuItem);

  extOpMenu.addSeparator();
  suspendMenuItem = new JMenuItem();
  suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
  suspendMenuItem.setAction(suspendAction);
  extOpMenu.add(suspendMenuItem);

  resumeMenuItem = new JMenuItem();

  resumeMenuItem.setAction(resumeAction);
  resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
  extOpMenu.add(resumeMenuItem);

  extOpMenu.addSeparator();
  closeMenuItem = new JMenuItem();
  closeMenuItem.setAction(closeAction);
  closeMenuItem.setText(DataModel.getDefault().getCaption("CLOSE"));
  extOpMenu.add(closeMenuItem);
  reuseMenuItem = new JMenuItem();
  reuseMenuItem.setAction(reuseAction);
  reuseMenuItem.setText(DataModel.getDefault().getCaption("REUSE"));
  extOpMenu.add(reuseMenuItem);

  extOpMenu.addSeparator();
  joinPurchaseMenuItem = new JMenuItem();
  joinPurchaseMenuItem.setAction(joinPurchaseAction);
  // The caption is two captions joined with no separator, "JOIN" followed by "PURCHASE".
  joinPurchaseMenuItem.setText(new StringBuilder(String.valueOf(DataModel.getDefault().getCaption("JOIN"))).append(DataModel.getDefault().getCaption("PURCHASE")).toString());
  extOpMenu.add(joinPurchaseMenuItem);

  quitPurchaseMenuItem = new JMenuItem();
  quitPurchaseMenuItem.setAction(quitPurchaseAction);
  quitPurchaseMenuItem.setText(new StringBuilder(String.valueOf(DataModel.getDefault().getCaption("BREAK_AWAY"))).append(DataModel.getDefault().getCaption("PURCHASE")).toString());
  extOpMenu.add(quitPurchaseMenuItem);

  finishPurchaseMenuItem = new JMenuItem();
  finishPurchaseMenuItem.setAction(finishPurchaseAction);
  // FINISH_ACTION is a MessageFormat pattern, and {0} is filled with the PURCHASE caption.
  finishPurchaseMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"), DataModel.getDefault().getCaption("PURCHASE")));
  extOpMenu.add(finishPurchaseMenuItem);

  restartPurchaseMenuItem = new JMenuItem();
  restartPurchaseMenuItem.setAction(restartPurchaseAction);
  restartPurchaseMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("RESTART_ACTION"), DataModel.getDefault().getCaption("PURCHASE")));
  extOpMenu.add(restartPurchaseMenuItem);

  extOpMenu.addSeparator();
  adjustMenuItem = new JMenuItem();
  adjustMenuItem.setAction(adjustAction);
  adjustMenuItem.setText(DataModel.getDefault().getCaption("ADJUST"));
  extOpMenu.add(adjustMenuItem);

  adjustHistoryMenuItem = new JMenuItem();
  adjustHistoryMenuItem.setAction(adjustHistoryAction);
  adjustHistoryMenuItem.setText(DataModel.getDefault().getCaption("HISTORY"));
  extOpMenu.add(adjustHistoryMenuItem);
  extOpMenu.addSeparator();
  abolishMenuItem = new JMenuItem();
  abolishMenuItem.setAction(abolishAction);
  abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
  extOpMenu.add(abolishMenuItem);

  extOpMenu.addSeparator();
  // These items have no setText, so their text comes entirely from the actions.
  completeReceiveMenuItem = new JMenuItem();
  completeReceiveMenuItem.setAction(completeReceiveAction);
  extOpMenu.add(completeReceiveMenuItem);
  restartReceiveMenuItem = new JMenuItem();
  restartReceiveMenuItem.setAction(restartReceiveAction);
  extOpMenu.add(restartReceiveMenuItem);

  this.extOpMenu.addSeparator();
  importSrcDocMenuItem = new JMenuItem();
  importSrcDocMenuItem.setAction(importSrcDocAction);
  extOpMenu.add(importSrcDocMenuItem);
}
}
