package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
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
import javax.swing.JToolBar;

public class InternalOrderFrame extends MasterDetailFrame {
  private ConfirmAction confirmAction = new ConfirmAction();

  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private ImportIbcAction importIbcAction = new ImportIbcAction();
  private CompleteReceiveAction completeReceiveAction = new
      CompleteReceiveAction();
  private RestartReceiveAction restartReceiveAction = new
      RestartReceiveAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  /**
   * These actions are created with the frame, so they already exist when initComponents wires them
   * to menu items and bxi toolbar buttons.
   */
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();

  /**
   * This method builds the three column models (master IBO rows, detail IBO_DTL rows, and the bxi
   * rows held in bxiDataSet3), opens them, then lays out the panels, tabs, toolbars and extra menu
   * items. The lookup datasets (code, progress, color, batch and similar) are created first
   * because the pick lists in the column definitions refer to them.
   */
  private void initComponents() throws Exception {
    // These lookup datasets are only created here. The pick lists read whatever rows they hold
    // when a lookup is resolved.
    codeDataSet = new StorageDataSet();
    progressDataSet = new StorageDataSet();
    drDiffJgdDataSet = new StorageDataSet();
    miscCodeDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    bxiDataSet2 = new StorageDataSet();
    satDataSet = new StorageDataSet();
    com.borland.dx.dataset.Column column0 = new com.borland.dx.dataset.Column();
    column0.setVisible(0);
    column0.setModel("IBO.UNIT_ID");
    com.borland.dx.dataset.Column column1 = new com.borland.dx.dataset.Column();
    column1.setVisible(0);
    column1.setModel("SYS_UNIT.UNIT_CODE");
    com.borland.dx.dataset.Column column2 = new com.borland.dx.dataset.Column();
    column2.setVisible(0);
    column2.setModel("SYS_UNIT.UNIT_NAME");
    com.borland.dx.dataset.Column column3 = new com.borland.dx.dataset.Column();
    column3.setModel("IBO.IBO_NUM");
    com.borland.dx.dataset.Column column4 = new com.borland.dx.dataset.Column();
    column4.setModel("IBO.DOC_DATE");
    com.borland.dx.dataset.Column column5 = new com.borland.dx.dataset.Column();
    // Changes and custom edits of IBC_NUM go to dedicated listeners. The same column is also
    // reachable through ibcNumField, a mouse listener and ibcFindButton below.
    column5.addColumnChangeListener(new MasterDataSetIbcNumColumnChangeListener());
    column5.addColumnCustomEditListener(new MasterDataSetIbcNumColumnCustomEditListener());
    column5.setModel("IBO.IBC_NUM");
    com.borland.dx.dataset.Column column6 = new com.borland.dx.dataset.Column();
    column6.setVisible(0);
    column6.setModel("IBO.DELIV_WAREH_ID");
    com.borland.dx.dataset.Column column7 = new com.borland.dx.dataset.Column();
    column7.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
    column7.addColumnCustomEditListener(new
                                        MasterDataSetDelivWarehNumColumnCustomEditListener());
    column7.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
    com.borland.dx.dataset.Column column8 = new com.borland.dx.dataset.Column();
    column8.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
    com.borland.dx.dataset.Column column9 = new com.borland.dx.dataset.Column();
    column9.setVisible(0);
    column9.setModel("IBO.RCV_WAREH_ID");
    com.borland.dx.dataset.Column column10 = new com.borland.dx.dataset.Column();
    column10.addColumnCustomEditListener(new
                                         MasterDataSetRcvWarehNumColumnCustomEditListener());
    column10.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
    column10.setModel("RCV_WAREH.RCV_WAREH_NUM");
    com.borland.dx.dataset.Column column11 = new com.borland.dx.dataset.Column();
    column11.setModel("RCV_WAREH.RCV_WAREH_NAME");
    com.borland.dx.dataset.Column column12 = new com.borland.dx.dataset.Column();
    column12.addColumnChangeListener(new
                                     MasterDataSetBxiEnabledColumnChangeListener());
    column12.setVisible(0);
    column12.setModel("IBC.BXI_ENABLED");
    com.borland.dx.dataset.Column column13 = new com.borland.dx.dataset.Column();
    // This lookup matches codeDataSet.CODE to this row's BXI_ENABLED and shows DESCRIPTION. The
    // final true argument is the pick list's integrity flag.
    column13.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"BXI_ENABLED"}, "DESCRIPTION", true));
    column13.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
    com.borland.dx.dataset.Column column14 = new com.borland.dx.dataset.Column();
    column14.setVisible(0);
    column14.setModel("IBC.DR_DIFF_JGD");
    com.borland.dx.dataset.Column column15 = new com.borland.dx.dataset.Column();
    // DR_DIFF_JGD descriptions come from their own dataset, drDiffJgdDataSet, not from
    // codeDataSet.
    column15.setPickList(new PickListDescriptor(drDiffJgdDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"DR_DIFF_JGD"}, "DESCRIPTION", true));
    column15.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");
    com.borland.dx.dataset.Column column16 = new com.borland.dx.dataset.Column();
    column16.setVisible(0);
    column16.setModel("IBC.MULTI_IMPL");
    com.borland.dx.dataset.Column column17 = new com.borland.dx.dataset.Column();
    column17.setVisible(0);
    column17.setModel("IBC.IS_SPOT");
    com.borland.dx.dataset.Column column18 = new com.borland.dx.dataset.Column();
    column18.setVisible(0);
    column18.setModel("IBC.SPL_ENABLED");
    com.borland.dx.dataset.Column column19 = new com.borland.dx.dataset.Column();
    column19.setVisible(0);
    column19.setModel("IBC.DELIV_MTHD");
    com.borland.dx.dataset.Column column20 = new com.borland.dx.dataset.Column();
    column20.setVisible(0);
    column20.setModel("IBC.PLAN_CTRL");
    com.borland.dx.dataset.Column column21 = new com.borland.dx.dataset.Column();
    column21.setVisible(0);
    column21.setModel("IBC.IMPL_BY_INS");
    com.borland.dx.dataset.Column column22 = new com.borland.dx.dataset.Column();
    // IMPL_BY_INS, EFFECTIVE, SUSPENDED and CANCELLED all resolve against the shared codeDataSet
    // through their own destination column.
    column22.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"IMPL_BY_INS"}, "DESCRIPTION", true));
    column22.setModel("SYS_CODE_DESC.IMPL_BY_INS_DESC");
    com.borland.dx.dataset.Column column23 = new com.borland.dx.dataset.Column();
    column23.setVisible(0);
    column23.setModel("IBO.IBO_KIND");
    com.borland.dx.dataset.Column column24 = new com.borland.dx.dataset.Column();
    // IBO_KIND descriptions are looked up in bxiDataSet2. iboKindCombo edits this description
    // column.
    column24.setPickList(new PickListDescriptor(bxiDataSet2, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"IBO_KIND"}, "DESCRIPTION", true));
    column24.setModel("SYS_CODE_DESC.IBO_KIND_DESC");
    com.borland.dx.dataset.Column column25 = new com.borland.dx.dataset.Column();
    column25.setModel("IBO.TTL_QTY");
    com.borland.dx.dataset.Column column26 = new com.borland.dx.dataset.Column();
    column26.setModel("IBO.TTL_BOX");
    com.borland.dx.dataset.Column column27 = new com.borland.dx.dataset.Column();
    column27.setModel("IBO.TTL_VAL");
    com.borland.dx.dataset.Column column28 = new com.borland.dx.dataset.Column();
    column28.setModel("IBO.TTL_TAX");
    com.borland.dx.dataset.Column column29 = new com.borland.dx.dataset.Column();
    column29.setModel("IBO.TTL_MKV");
    com.borland.dx.dataset.Column column30 = new com.borland.dx.dataset.Column();
    column30.setModel("IBO.TTL_DELIV_QTY");
    com.borland.dx.dataset.Column column31 = new com.borland.dx.dataset.Column();
    column31.setModel("IBO.TTL_DELIV_BOX");
    com.borland.dx.dataset.Column column32 = new com.borland.dx.dataset.Column();
    column32.setModel("IBO.TTL_DELIV_VAL");
    com.borland.dx.dataset.Column column33 = new com.borland.dx.dataset.Column();
    column33.setModel("IBO.TTL_DELIV_TAX");
    com.borland.dx.dataset.Column column34 = new com.borland.dx.dataset.Column();
    column34.setModel("IBO.TTL_DELIV_MKV");
    com.borland.dx.dataset.Column column35 = new com.borland.dx.dataset.Column();
    column35.setModel("IBO.TTL_RCV_QTY");
    com.borland.dx.dataset.Column column36 = new com.borland.dx.dataset.Column();
    column36.setModel("IBO.TTL_RCV_BOX");
    com.borland.dx.dataset.Column column37 = new com.borland.dx.dataset.Column();
    column37.setModel("IBO.TTL_RCV_VAL");
    com.borland.dx.dataset.Column column38 = new com.borland.dx.dataset.Column();
    column38.setModel("IBO.TTL_RCV_TAX");
    com.borland.dx.dataset.Column column39 = new com.borland.dx.dataset.Column();
    column39.setModel("IBO.TTL_RCV_MKV");
    com.borland.dx.dataset.Column column40 = new com.borland.dx.dataset.Column();
    column40.setVisible(0);
    column40.setModel("IBO.OPR_ID");
    com.borland.dx.dataset.Column column41 = new com.borland.dx.dataset.Column();
    column41.setModel("OPR.OPR_NUM");
    com.borland.dx.dataset.Column column42 = new com.borland.dx.dataset.Column();
    column42.setModel("OPR.OPR_NAME");
    com.borland.dx.dataset.Column column43 = new com.borland.dx.dataset.Column();
    column43.setModel("IBO.OP_TIME");
    com.borland.dx.dataset.Column column44 = new com.borland.dx.dataset.Column();
    column44.setVisible(0);
    column44.setModel("IBO.CHKR_ID");
    com.borland.dx.dataset.Column column45 = new com.borland.dx.dataset.Column();
    column45.setModel("CHKR.CHKR_NUM");
    com.borland.dx.dataset.Column column46 = new com.borland.dx.dataset.Column();
    column46.setModel("CHKR.CHKR_NAME");
    com.borland.dx.dataset.Column column47 = new com.borland.dx.dataset.Column();
    column47.setModel("IBO.CHK_TIME");
    com.borland.dx.dataset.Column column48 = new com.borland.dx.dataset.Column();
    column48.setVisible(0);
    column48.setModel("IBO.EFFECTIVE");
    com.borland.dx.dataset.Column column49 = new com.borland.dx.dataset.Column();
    column49.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EFFECTIVE"}, "DESCRIPTION", true));
    column49.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    com.borland.dx.dataset.Column column50 = new com.borland.dx.dataset.Column();
    column50.setVisible(0);
    column50.setModel("IBO.PROGRESS");
    com.borland.dx.dataset.Column column51 = new com.borland.dx.dataset.Column();
    // PROGRESS descriptions come from progressDataSet. countValueLabel in the footer shows the
    // result.
    column51.setPickList(new PickListDescriptor(progressDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PROGRESS"}, "DESCRIPTION", true));
    column51.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    com.borland.dx.dataset.Column column52 = new com.borland.dx.dataset.Column();
    column52.setVisible(0);
    column52.setModel("IBO.SUSPENDED");
    com.borland.dx.dataset.Column column53 = new com.borland.dx.dataset.Column();
    column53.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SUSPENDED"}, "DESCRIPTION", true));
    column53.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    com.borland.dx.dataset.Column column54 = new com.borland.dx.dataset.Column();
    column54.setVisible(0);
    column54.setModel("IBO.CANCELLED");
    com.borland.dx.dataset.Column column55 = new com.borland.dx.dataset.Column();
    column55.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CANCELLED"}, "DESCRIPTION", true));
    column55.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    com.borland.dx.dataset.Column column56 = new com.borland.dx.dataset.Column();
    column56.setModel("IBO.REMARKS");
    com.borland.dx.dataset.Column column57 = new com.borland.dx.dataset.Column();
    column57.setModel("IBO.TTL_QTY");
    column57.setColumnName("TTL_QTY_SUM");
    // This is an aggregate column with no grouping columns, so it sums TTL_QTY over every row of
    // the master dataset. footerQtySumLabel shows the total; for example, rows of 10, 20 and 5
    // show 35.
    column57.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
    column57.setCalcType(2);
    com.borland.dx.dataset.Column column58 = new com.borland.dx.dataset.Column();
    column58.setModel("IBO.TTL_VAL");
    column58.setColumnName("TTL_VAL_SUM");
    // This sums TTL_VAL over all master rows for footerValSumLabel.
    column58.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
    column58.setCalcType(2);
    // The array order, not the numbering, sets the column order of the master dataset: column14
    // and column15 (DR_DIFF_JGD and its description) sit after column22, not after column13.
    masterDataSet.setColumns(new com.borland.dx.dataset.Column[] {column0,
                             column1, column2, column3, column4, column5, column6,
                             column7, column8, column9, column10, column11, column12,
                             column13, column16, column17, column18, column19,
                             column20, column21, column22, column14, column15,
                             column23, column24, column25, column26, column27,
                             column28, column29, column30, column31, column32,
                             column33, column34, column35, column36, column37,
                             column38, column39, column40, column41, column42,
                             column43, column44, column45, column46, column47,
                             column48, column49, column50, column51, column52,
                             column53, column54, column55, column56, column57,
                             column58});
    // The dataset is opened only after setColumns, so every column, pick list and aggregate is
    // known when it opens. Controls below bind to these column names by string, such as "IBO_NUM"
    // and "TTL_QTY_SUM", so renaming a column breaks its binding.
    masterDataSet.open();

    colorDataSet = new StorageDataSet();
    batchDataSet = new StorageDataSet();
    com.borland.dx.dataset.Column column59 = new com.borland.dx.dataset.Column();
    column59.setVisible(0);
    column59.setModel("IBO_DTL.PROD_ID");
    com.borland.dx.dataset.Column column60 = new com.borland.dx.dataset.Column();
    // The product code is custom-editable and has its own edit and change listeners, so typing or
    // picking a code can fill the related product columns.
    column60.setCustomEditable(true);
    column60.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    column60.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    column60.setModel("PRODUCT.PROD_CODE");
    com.borland.dx.dataset.Column column61 = new com.borland.dx.dataset.Column();
    column61.setScale(0);
    column61.setVisible(0);
    column61.setModel("PROD_CLS.PROD_CLS_ID");
    com.borland.dx.dataset.Column column62 = new com.borland.dx.dataset.Column();
    column62.setCustomEditable(true);
    column62.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    column62.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    column62.setVisible(0);
    column62.setModel("PROD_CLS.PROD_CLS_CODE");
    com.borland.dx.dataset.Column column63 = new com.borland.dx.dataset.Column();
    column63.setEditable(false);
    column63.setModel("PROD_CLS.PROD_NAME");
    com.borland.dx.dataset.Column column64 = new com.borland.dx.dataset.Column();
    column64.setVisible(0);
    column64.setModel("PROD_CLS.SPEC_GRP_ID");
    com.borland.dx.dataset.Column column65 = new com.borland.dx.dataset.Column();
    column65.setVisible(0);
    column65.setModel("PROD_CLS.QTY_DIGIT");
    com.borland.dx.dataset.Column column66 = new com.borland.dx.dataset.Column();
    column66.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    column66.setVisible(0);
    column66.setModel("PRODUCT.COLOR_ID");
    com.borland.dx.dataset.Column column67 = new com.borland.dx.dataset.Column();
    column67.setCustomEditable(true);
    // Color codes are forced to upper case as they are entered.
    column67.setCharacterCase(CharacterCase.upperCase);
    column67.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    // Calc type 3 makes this column derived: its value comes through the pick list, which matches
    // colorDataSet.COLOR_ID to this row's COLOR_ID and returns COLOR_CODE.
    column67.setCalcType(3);
    column67.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"}, new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    column67.setVisible(0);
    column67.setModel("COLOR.COLOR_CODE");
    com.borland.dx.dataset.Column column68 = new com.borland.dx.dataset.Column();
    column68.setEditable(false);
    // COLOR_NAME is resolved from the same colorDataSet row as the code, keyed on COLOR_ID.
    column68.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"}, new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    column68.setModel("COLOR.COLOR_NAME");
    com.borland.dx.dataset.Column column69 = new com.borland.dx.dataset.Column();
    column69.setVisible(0);
    column69.setModel("PRODUCT.SPEC_ID");
    com.borland.dx.dataset.Column column70 = new com.borland.dx.dataset.Column();
    // SPEC_CODE, SPEC_NUM and SPEC_NAME are all looked up in batchDataSet by this row's SPEC_ID.
    column70.setPickList(new PickListDescriptor(batchDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"}, new String[] {"SPEC_ID"}, "SPEC_CODE", true));
    column70.setVisible(0);
    column70.setModel("SPEC.SPEC_CODE");
    com.borland.dx.dataset.Column column71 = new com.borland.dx.dataset.Column();
    column71.setPickList(new PickListDescriptor(batchDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    column71.setVisible(0);
    column71.setModel("SPEC.SPEC_NUM");
    com.borland.dx.dataset.Column column72 = new com.borland.dx.dataset.Column();
    column72.setEditable(false);
    column72.setPickList(new PickListDescriptor(batchDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {"SPEC_ID"}, "SPEC_NAME", true));
    column72.setModel("SPEC.SPEC_NAME");
    com.borland.dx.dataset.Column column73 = new com.borland.dx.dataset.Column();
    column73.setModel("PRODUCT.EDITION");
    column73.setVisible(0);
    com.borland.dx.dataset.Column column74 = new com.borland.dx.dataset.Column();
    column74.setModel("SYS_CODE_DESC.EDITION_DESC");
    column74.setEditable(false);
    column74.setPickList(new PickListDescriptor(editionDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EDITION"}, "DESCRIPTION", true));
    com.borland.dx.dataset.Column column75 = new com.borland.dx.dataset.Column();
    column75.setVisible(0);
    column75.setModel("IBO_DTL.LINE_NUM");
    com.borland.dx.dataset.Column column76 = new com.borland.dx.dataset.Column();
    column76.setModel("IBO_DTL.ROW_NUM");
    column76.setVisible(0);
    com.borland.dx.dataset.Column column77 = new com.borland.dx.dataset.Column();
    // The price, discount, final price and tax rate columns cannot be edited by the user, yet each
    // has a change listener. A value set by code still fires its listener.
    column77.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
    column77.setEditable(false);
    column77.setModel("IBO_DTL.UNIT_PRICE");
    com.borland.dx.dataset.Column column78 = new com.borland.dx.dataset.Column();
    column78.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
    column78.setEditable(false);
    column78.setModel("IBO_DTL.DISC_RATE");
    com.borland.dx.dataset.Column column79 = new com.borland.dx.dataset.Column();
    column79.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
    column79.setEditable(false);
    column79.setModel("IBO_DTL.FNL_PRICE");
    com.borland.dx.dataset.Column column80 = new com.borland.dx.dataset.Column();
    column80.addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());
    column80.setEditable(false);
    column80.setModel("IBO_DTL.TAX_RATE");
    com.borland.dx.dataset.Column column81 = new com.borland.dx.dataset.Column();
    column81.setEditable(false);
    column81.setModel("IBO_DTL.MK_UNIT_PRICE");
    com.borland.dx.dataset.Column column82 = new com.borland.dx.dataset.Column();
    // QTY is the editable amount on a detail row, and its listener reacts to each change.
    column82.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    column82.setModel("IBO_DTL.QTY");
    com.borland.dx.dataset.Column column83 = new com.borland.dx.dataset.Column();
    column83.setEditable(false);
    column83.setModel("IBO_DTL.VAL");
    com.borland.dx.dataset.Column column84 = new com.borland.dx.dataset.Column();
    column84.setEditable(false);
    column84.setModel("IBO_DTL.TAX");
    com.borland.dx.dataset.Column column85 = new com.borland.dx.dataset.Column();
    column85.setEditable(false);
    column85.setModel("IBO_DTL.MKV");
    com.borland.dx.dataset.Column column86 = new com.borland.dx.dataset.Column();
    column86.setEditable(false);
    column86.setModel("IBO_DTL.DELIV_QTY");
    com.borland.dx.dataset.Column column87 = new com.borland.dx.dataset.Column();
    column87.setEditable(false);
    column87.setModel("IBO_DTL.DELIV_VAL");
    com.borland.dx.dataset.Column column88 = new com.borland.dx.dataset.Column();
    column88.setEditable(false);
    column88.setModel("IBO_DTL.DELIV_TAX");
    com.borland.dx.dataset.Column column89 = new com.borland.dx.dataset.Column();
    column89.setEditable(false);
    column89.setModel("IBO_DTL.DELIV_MKV");
    com.borland.dx.dataset.Column column90 = new com.borland.dx.dataset.Column();
    column90.setEditable(false);
    column90.setModel("IBO_DTL.RCV_QTY");
    com.borland.dx.dataset.Column column91 = new com.borland.dx.dataset.Column();
    column91.setEditable(false);
    column91.setModel("IBO_DTL.RCV_VAL");
    com.borland.dx.dataset.Column column92 = new com.borland.dx.dataset.Column();
    column92.setEditable(false);
    column92.setModel("IBO_DTL.RCV_TAX");
    com.borland.dx.dataset.Column column93 = new com.borland.dx.dataset.Column();
    column93.setEditable(false);
    column93.setModel("IBO_DTL.RCV_MKV");
    com.borland.dx.dataset.Column column94 = new com.borland.dx.dataset.Column();
    column94.setModel("IBO_DTL.REMARKS");
    com.borland.dx.dataset.Column column95 = new com.borland.dx.dataset.Column();
    column95.setVisible(0);
    // The highest LINE_NUM across all detail rows. It is hidden and kept with scale 0 and
    // precision 6, so values up to 999999.
    column95.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    column95.setCalcType(2);
    column95.setScale(0);
    column95.setPrecision(6);
    column95.setDataType(10);
    column95.setColumnName("MAX_LINE_NUM");
    com.borland.dx.dataset.Column column96 = new com.borland.dx.dataset.Column();
    column96.setVisible(0);
    // The highest ROW_NUM across all detail rows, with the same hidden whole-number setup as
    // MAX_LINE_NUM.
    column96.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
    column96.setCalcType(2);
    column96.setScale(0);
    column96.setPrecision(6);
    column96.setDataType(10);
    column96.setColumnName("MAX_ROW_NUM");
    com.borland.dx.dataset.Column column97 = new com.borland.dx.dataset.Column();
    column97.setModel("IBO_DTL.QTY");
    column97.setColumnName("QTY_SUM");
    // The QTY, VAL, TAX and MKV sums over all detail rows feed qtySumLabel, valSumLabel,
    // taxSumLabel and colorValueLabel in the detail summary panel.
    column97.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    column97.setCalcType(2);
    com.borland.dx.dataset.Column column98 = new com.borland.dx.dataset.Column();
    column98.setModel("IBO_DTL.VAL");
    column98.setColumnName("VAL_SUM");
    column98.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
    column98.setCalcType(2);
    com.borland.dx.dataset.Column column99 = new com.borland.dx.dataset.Column();
    column99.setModel("IBO_DTL.TAX");
    column99.setColumnName("TAX_SUM");
    column99.setAgg(new AggDescriptor(null, "TAX", new SumAggOperator()));
    column99.setCalcType(2);
    com.borland.dx.dataset.Column column100 = new com.borland.dx.dataset.Column();
    column100.setModel("IBO_DTL.MKV");
    column100.setColumnName("MKV_SUM");
    column100.setAgg(new AggDescriptor(null, "MKV", new SumAggOperator()));
    column100.setCalcType(2);
    // The array order sets the detail column order; column64 (SPEC_GRP_ID) comes before column63
    // (PROD_NAME).
    detailDataSet.setColumns(new com.borland.dx.dataset.Column[] {column59,
                             column60, column61, column62, column64, column63,
                             column65, column66, column67, column68, column69,
                             column70, column71, column72, column73, column74,
                             column75, column76, column77, column78, column79,
                             column80, column81, column82, column83, column84,
                             column85, column86, column87, column88, column89,
                             column90, column91, column92, column93, column94,
                             column95, column96, column97, column98, column99,
                             column100});
    // The dataset is opened after its columns are set. The navigation listener is added
    // afterwards.
    detailDataSet.open();
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());

    bxiDataSet3 = new StorageDataSet();
    com.borland.dx.dataset.Column column101 = new com.borland.dx.dataset.Column();
    column101.setVisible(0);
    column101.setModel("IBO_DTL.PROD_ID");
    com.borland.dx.dataset.Column column102 = new com.borland.dx.dataset.Column();
    column102.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
    column102.setCustomEditable(true);
    column102.setModel("PRODUCT.PROD_CODE");
    com.borland.dx.dataset.Column column103 = new com.borland.dx.dataset.Column();
    column103.setVisible(0);
    column103.setModel("IBO_BXI.PROD_CLS_ID");
    com.borland.dx.dataset.Column column104 = new com.borland.dx.dataset.Column();
    column104.setCustomEditable(true);
    column104.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
    column104.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    column104.setModel("PROD_CLS.PROD_CLS_CODE");
    com.borland.dx.dataset.Column column105 = new com.borland.dx.dataset.Column();
    column105.setEditable(false);
    column105.setModel("PROD_CLS.PROD_NAME");
    com.borland.dx.dataset.Column column106 = new com.borland.dx.dataset.Column();
    column106.setVisible(0);
    column106.setModel("PROD_CLS.SPEC_GRP_ID");
    com.borland.dx.dataset.Column column107 = new com.borland.dx.dataset.Column();
    column107.setVisible(0);
    column107.setModel("PROD_CLS.QTY_DIGIT");
    com.borland.dx.dataset.Column column108 = new com.borland.dx.dataset.Column();
    column108.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    column108.setModel("IBO_BXI.COLOR_ID");
    column108.setVisible(0);
    com.borland.dx.dataset.Column column109 = new com.borland.dx.dataset.Column();
    column109.setCustomEditable(true);
    column109.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    column109.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"}, new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    column109.setModel("COLOR.COLOR_CODE");
    com.borland.dx.dataset.Column column110 = new com.borland.dx.dataset.Column();
    column110.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"}, new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    column110.setModel("COLOR.COLOR_NAME");
    column110.setEditable(false);
    com.borland.dx.dataset.Column column111 = new com.borland.dx.dataset.Column();
    column111.setModel("PRODUCT.EDITION");
    column111.setVisible(0);
    com.borland.dx.dataset.Column column112 = new com.borland.dx.dataset.Column();
    column112.setModel("SYS_CODE_DESC.EDITION_DESC");
    column112.setEditable(false);
    column112.setPickList(new PickListDescriptor(editionDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EDITION"}, "DESCRIPTION", true));
    com.borland.dx.dataset.Column column113 = new com.borland.dx.dataset.Column();
    column113.setVisible(0);
    column113.setModel("IBO_BXI.EGN_STR");
    com.borland.dx.dataset.Column column114 = new com.borland.dx.dataset.Column();
    column114.setVisible(0);
    column114.setModel("IBO_BXI.LINE_NUM");
    com.borland.dx.dataset.Column column115 = new com.borland.dx.dataset.Column();
    column115.setVisible(0);
    column115.setModel("IBO_BXI.SAT_ID");
    com.borland.dx.dataset.Column column116 = new com.borland.dx.dataset.Column();
    column116.setModel("SAT.SAT_NUM");
    com.borland.dx.dataset.Column column117 = new com.borland.dx.dataset.Column();
    column117.setModel("SAT.SAT_NAME");
    column117.setPickList(new PickListDescriptor(satDataSet, new String[] {"SAT_ID"}, new String[] {"SAT_NAME"}, new String[] {"SAT_ID"}, "SAT_NAME", true));
    // SAT_NAME is resolved from satDataSet by SAT_ID and cannot be edited.
    column117.setEditable(false);
    column117.setVisible(0);
    com.borland.dx.dataset.Column column118 = new com.borland.dx.dataset.Column();
    column118.setModel("SPEC.SPEC_ID");
    // The SPEC columns are renamed with a BLK_ prefix so they do not clash with the
    // PRODUCT.SPEC_ID and SPEC_NUM columns in the same dataset.
    column118.setColumnName("BLK_SPEC_ID");
    column118.setVisible(0);
    com.borland.dx.dataset.Column column119 = new com.borland.dx.dataset.Column();
    column119.setModel("SPEC.SPEC_NUM");
    column119.setColumnName("BLK_SPEC_NUM");
    column119.setCustomEditable(true);
    column119.addColumnCustomEditListener(new
                                          BxiDataSetBlkSpecNumColumnCustomEditListener());
    column119.setVisible(0);
    com.borland.dx.dataset.Column column120 = new com.borland.dx.dataset.Column();
    column120.setModel("SPEC.SPEC_NAME");
    column120.setColumnName("BLK_SPEC_NAME");
    column120.setEditable(false);
    // This pick list keys on BLK_SPEC_ID, not SPEC_ID, so the block spec name follows the block
    // spec, not the product spec.
    column120.setPickList(new PickListDescriptor(batchDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {"BLK_SPEC_ID"}, "SPEC_NAME", true));
    column120.setVisible(0);
    com.borland.dx.dataset.Column column121 = new com.borland.dx.dataset.Column();
    column121.setEditable(false);
    column121.setModel("BXI_UNIT.BXI_UNIT_CODE");
    com.borland.dx.dataset.Column column122 = new com.borland.dx.dataset.Column();
    column122.setEditable(false);
    column122.setModel("BXI_UNIT.BXI_UNIT_NAME");
    com.borland.dx.dataset.Column column123 = new com.borland.dx.dataset.Column();
    column123.setVisible(0);
    column123.setModel("IBO_BXI.UNIT_QTY");
    com.borland.dx.dataset.Column column124 = new com.borland.dx.dataset.Column();
    column124.setModel("IBO_BXI.BOX");
    com.borland.dx.dataset.Column column125 = new com.borland.dx.dataset.Column();
    column125.setModel("IBO_DTL.QTY");
    column125.setColumnName("BOX_QTY");
    column125.setEditable(false);
    // Calc type 1 marks BOX_QTY and BOX_VAL as calculated columns. Their values come from a calc
    // listener, not from stored data.
    column125.setCalcType(1);
    com.borland.dx.dataset.Column column126 = new com.borland.dx.dataset.Column();
    column126.setModel("IBO_DTL.VAL");
    column126.setColumnName("BOX_VAL");
    column126.setEditable(false);
    column126.setCalcType(1);
    com.borland.dx.dataset.Column column127 = new com.borland.dx.dataset.Column();
    column127.setVisible(0);
    column127.setModel("PRODUCT.SPEC_ID");
    com.borland.dx.dataset.Column column128 = new com.borland.dx.dataset.Column();
    column128.setPickList(new PickListDescriptor(batchDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    column128.setVisible(0);
    column128.setModel("SPEC.SPEC_NUM");
    com.borland.dx.dataset.Column column129 = new com.borland.dx.dataset.Column();
    // The quantity here is modelled on EGN_TBL_DTL.QTY, and its change listener reacts to edits.
    column129.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
    column129.setModel("EGN_TBL_DTL.QTY");
    com.borland.dx.dataset.Column column130 = new com.borland.dx.dataset.Column();
    column130.setEditable(false);
    column130.setModel("IBO_DTL.VAL");
    com.borland.dx.dataset.Column column131 = new com.borland.dx.dataset.Column();
    // Both UNIT_PRICE and DISC_RATE in this dataset report changes to a
    // BxiDataSetUnitPriceColumnChangeListener.
    column131.addColumnChangeListener(new
                                      BxiDataSetUnitPriceColumnChangeListener());
    column131.setEditable(false);
    column131.setModel("IBO_DTL.UNIT_PRICE");
    com.borland.dx.dataset.Column column132 = new com.borland.dx.dataset.Column();
    column132.addColumnChangeListener(new
                                      BxiDataSetUnitPriceColumnChangeListener());
    column132.setEditable(false);
    column132.setModel("IBO_DTL.DISC_RATE");
    com.borland.dx.dataset.Column column133 = new com.borland.dx.dataset.Column();
    column133.setEditable(false);
    column133.setModel("IBO_DTL.FNL_PRICE");
    com.borland.dx.dataset.Column column134 = new com.borland.dx.dataset.Column();
    column134.setEditable(false);
    column134.setModel("IBO_DTL.TAX");
    com.borland.dx.dataset.Column column135 = new com.borland.dx.dataset.Column();
    column135.setEditable(false);
    column135.setModel("IBO_DTL.MKV");
    com.borland.dx.dataset.Column column136 = new com.borland.dx.dataset.Column();
    column136.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
    column136.setEditable(false);
    column136.setModel("IBO_DTL.TAX_RATE");
    com.borland.dx.dataset.Column column137 = new com.borland.dx.dataset.Column();
    column137.setEditable(false);
    column137.setModel("IBO_DTL.MK_UNIT_PRICE");
    com.borland.dx.dataset.Column column138 = new com.borland.dx.dataset.Column();
    column138.setEditable(false);
    column138.setModel("IBO_BXI.DELIV_BOX");
    com.borland.dx.dataset.Column column139 = new com.borland.dx.dataset.Column();
    column139.setModel("IBO_DTL.DELIV_QTY");
    column139.setColumnName("DELIV_BOX_QTY");
    column139.setEditable(false);
    column139.setCalcType(1);
    com.borland.dx.dataset.Column column140 = new com.borland.dx.dataset.Column();
    column140.setModel("IBO_DTL.DELIV_VAL");
    column140.setColumnName("DELIV_BOX_VAL");
    column140.setEditable(false);
    column140.setCalcType(1);
    com.borland.dx.dataset.Column column141 = new com.borland.dx.dataset.Column();
    column141.setEditable(false);
    column141.setModel("IBO_BXI.RCV_BOX");
    com.borland.dx.dataset.Column column142 = new com.borland.dx.dataset.Column();
    column142.setModel("IBO_DTL.RCV_QTY");
    column142.setColumnName("RCV_BOX_QTY");
    column142.setEditable(false);
    column142.setCalcType(1);
    com.borland.dx.dataset.Column column143 = new com.borland.dx.dataset.Column();
    column143.setModel("IBO_DTL.RCV_VAL");
    column143.setColumnName("RCV_BOX_VAL");
    column143.setEditable(false);
    column143.setCalcType(1);
    com.borland.dx.dataset.Column column144 = new com.borland.dx.dataset.Column();
    column144.setModel("IBO_BXI.REMARKS");
    com.borland.dx.dataset.Column column145 = new com.borland.dx.dataset.Column();
    column145.setVisible(0);
    // The highest LINE_NUM among the bxi rows, hidden and whole-number like its detail
    // counterpart.
    column145.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    column145.setCalcType(2);
    column145.setScale(0);
    column145.setPrecision(6);
    column145.setDataType(10);
    column145.setColumnName("MAX_LINE_NUM");
    com.borland.dx.dataset.Column column146 = new com.borland.dx.dataset.Column();
    column146.setVisible(0);
    column146.setModel("IBO_BXI.BOX");
    column146.setColumnName("BOX_SUM");
    // Sums over all bxi rows. BOX_QTY_SUM and BOX_VAL_SUM add up the calculated BOX_QTY and
    // BOX_VAL columns.
    column146.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
    column146.setCalcType(2);
    com.borland.dx.dataset.Column column147 = new com.borland.dx.dataset.Column();
    column147.setVisible(0);
    column147.setModel("IBO_DTL.QTY");
    column147.setColumnName("BOX_QTY_SUM");
    column147.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
    column147.setCalcType(2);
    com.borland.dx.dataset.Column column148 = new com.borland.dx.dataset.Column();
    column148.setVisible(0);
    column148.setModel("IBO_DTL.VAL");
    column148.setColumnName("BOX_VAL_SUM");
    column148.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
    column148.setCalcType(2);
    // The array order, not the numbering, sets the column order of this dataset: the price, rate,
    // tax and value columns (131, 132, 133, 136, 134, 135, 137) come right after the edition
    // columns, ahead of line number and the remaining columns.
    bxiDataSet3.setColumns(new com.borland.dx.dataset.Column[] {column101,
                           column102, column103, column104, column105, column106,
                           column107, column108, column109, column110, column111,
                           column112, column131, column132, column133, column136,
                           column134, column135, column137, column114, column113,
                           column115, column116, column117, column123, column118,
                           column119, column120, column127, column128, column121,
                           column122, column129, column130, column124, column125,
                           column126, column138, column139, column140, column141,
                           column142, column143, column144, column145, column146,
                           column147, column148});
    // This dataset is opened before the title and the Swing controls are built, because bxiDataSet
    // wraps it further down.
    bxiDataSet3.open();
    this.setTitle(DataModel.getDefault().getCaption("IBO"));
    GridBagLayout gridBagLayout12 = new GridBagLayout();
    // In these layouts, the 5-wide and 5-high tracks are spacers, and the 0 tracks hold the labels
    // and fields. The grid x and y values in the constraints skip the spacer tracks: columns 1, 2,
    // 4, 5 and so on, and rows 1, 3, 5.
    gridBagLayout12.rowHeights = new int[] {5, 0, 5};
    gridBagLayout12.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0,
                                             0};
    detailSummaryExtendedPanel.setLayout(gridBagLayout12);
    formPane.setResizeWeight(0.0);
    GridBagLayout gridBagLayout11 = new GridBagLayout();
    gridBagLayout11.rowHeights = new int[] {0, 5, 0, 5, 0, 5};
    gridBagLayout11.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    masterPanel.setLayout(gridBagLayout11);
    // The list table asks for a square of ten rows. With a 16-pixel row height that is 160 by 160
    // pixels.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
        listTable.
        getRowHeight() * 10));
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    footerExtendedPanel.setLayout(gridBagLayout1);
    // The detail table asks for 28 rows wide and 13 rows high. With a 16-pixel row height that is
    // 448 by 208 pixels. The bxi table below uses the same size.
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() *
        28,
        detailTable.getRowHeight()
        * 13));
    iboNumLabel = new JLabel();
    iboNumLabel.setText(DataModel.getDefault().getLabel("IBO.IBO_NUM"));
    masterPanel.add(iboNumLabel,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    docNumberField = new JdbTextField();
    docNumberField.setDataSet(masterDataSet);
    docNumberField.setColumnName("IBO_NUM");
    docNumberField.setEditable(false);
    docNumberField.setColumns(8);
    masterPanel.add(docNumberField,
                    new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("IBO.DOC_DATE"));
    masterPanel.add(docDateLabel,
                    new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    docDateField = new JdbTextField();
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    docDateField.setColumns(8);
    masterPanel.add(docDateField,
                    new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    // This label is drawn in the active-caption color, like the warehouse number labels. IBC_NUM
    // itself is edited in the field and find button placed in actionPanel.
    hyperlinkLabel = new JLabel();
    hyperlinkLabel.setForeground(SystemColor.activeCaption);
    hyperlinkLabel.setText(DataModel.getDefault().getLabel("IBO.IBC_NUM"));
    masterPanel.add(hyperlinkLabel,
                    new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    actionPanel = new JPanel();
    actionPanel.setLayout(new BorderLayout());
    masterPanel.add(actionPanel,
                    new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    ibcNumField = new JdbTextField();
    ibcNumField.setDataSet(masterDataSet);
    ibcNumField.setColumnName("IBC_NUM");
    // The IBC number field has a mouse listener in addition to its find button.
    ibcNumField.addMouseListener(new IbcNumMouseListener());
    ibcNumField.setColumns(8);
    actionPanel.add(ibcNumField, BorderLayout.CENTER);
    // The find button is bound to the IBC_NUM column, so it acts on the same column as the field
    // beside it.
    ibcFindButton = new JdbButton();
    ibcFindButton.setDataSet(masterDataSet);
    ibcFindButton.setColumnName("IBC_NUM");
    // The icon is loaded by classpath path. If the resource is missing, getResource returns null
    // and building the ImageIcon fails.
    ibcFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
                                        getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    ibcFindButton.setMargin(new Insets(0, 0, 0, 0));
    actionPanel.add(ibcFindButton, BorderLayout.EAST);
    delivWarehNumLabel = new JLabel();
    delivWarehNumLabel.setText(DataModel.getDefault().getLabel(
        "DELIV_WAREH.DELIV_WAREH_NUM"));
    delivWarehNumLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(delivWarehNumLabel,
                    new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNumPanel = new JPanel();
    delivWarehNumPanel.setLayout(new BorderLayout());
    masterPanel.add(delivWarehNumPanel,
                    new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNumField = new JdbTextField();
    delivWarehNumField.setDataSet(masterDataSet);
    delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
    delivWarehNumPanel.add(delivWarehNumField);
    delivWarehFindButton = new JdbButton();
    delivWarehFindButton.setDataSet(masterDataSet);
    delivWarehFindButton.setColumnName("DELIV_WAREH_NUM");
    delivWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
        getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    delivWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    delivWarehNumPanel.add(delivWarehFindButton, BorderLayout.EAST);
    delivWarehNameLabel = new JLabel();
    delivWarehNameLabel.setText(DataModel.getDefault().getLabel(
        "DELIV_WAREH.DELIV_WAREH_NAME"));
    masterPanel.add(delivWarehNameLabel,
                    new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNameField = new JdbTextField();
    delivWarehNameField.setDataSet(masterDataSet);
    delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
    delivWarehNameField.setEditable(false);
    masterPanel.add(delivWarehNameField,
                    new GridBagConstraints(5, 2, 4, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    rcvWarehNumLabel = new JLabel();
    rcvWarehNumLabel.setText(DataModel.getDefault().getLabel(
        "RCV_WAREH.RCV_WAREH_NUM"));
    rcvWarehNumLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(rcvWarehNumLabel,
                    new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    rcvWarehNumPanel = new JPanel();
    rcvWarehNumPanel.setLayout(new BorderLayout());
    masterPanel.add(rcvWarehNumPanel,
                    new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    rcvWarehNumField = new JdbTextField();
    rcvWarehNumField.setDataSet(masterDataSet);
    rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
    rcvWarehNumPanel.add(rcvWarehNumField);
    rcvWarehFindButton = new JdbButton();
    rcvWarehFindButton.setDataSet(masterDataSet);
    rcvWarehFindButton.setColumnName("RCV_WAREH_NUM");
    rcvWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    rcvWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
                                             getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    rcvWarehNumPanel.add(rcvWarehFindButton, BorderLayout.EAST);
    // This label and field show RCV_WAREH_NAME from the master dataset.
    productNameLabel = new JLabel();
    productNameLabel.setText(DataModel.getDefault().getLabel(
        "RCV_WAREH.RCV_WAREH_NAME"));
    masterPanel.add(productNameLabel,
                    new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.WEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    productNameField = new JdbTextField();
    productNameField.setDataSet(masterDataSet);
    productNameField.setColumnName("RCV_WAREH_NAME");
    productNameField.setEditable(false);
    masterPanel.add(productNameField,
                    new GridBagConstraints(5, 4, 4, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.HORIZONTAL,
                                           new Insets(0, 0, 0, 0), 0, 0));
    qtySumCaptionLabel = new JLabel();
    detailSummaryExtendedPanel.add(qtySumCaptionLabel,
                                   new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    qtySumCaptionLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_QTY"));
    qtySumLabel = new JdbLabel();
    qtySumLabel.setDataSet(detailDataSet);
    qtySumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(qtySumLabel,
                                   new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    valSumCaptionLabel = new JLabel();
    detailSummaryExtendedPanel.add(valSumCaptionLabel,
                                   new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    valSumCaptionLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_VAL"));
    valSumLabel = new JdbLabel();
    valSumLabel.setDataSet(detailDataSet);
    valSumLabel.setColumnName("VAL_SUM");
    detailSummaryExtendedPanel.add(valSumLabel,
                                   new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    taxSumCaptionLabel = new JLabel();
    detailSummaryExtendedPanel.add(taxSumCaptionLabel,
                                   new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    taxSumCaptionLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_TAX"));
    taxSumLabel = new JdbLabel();
    taxSumLabel.setDataSet(detailDataSet);
    taxSumLabel.setColumnName("TAX_SUM");
    detailSummaryExtendedPanel.add(taxSumLabel,
                                   new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlMkvLabel = new JLabel();
    detailSummaryExtendedPanel.add(ttlMkvLabel,
                                   new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlMkvLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_MKV"));
    // This label shows MKV_SUM from the detail dataset.
    colorValueLabel = new JdbLabel();
    colorValueLabel.setDataSet(detailDataSet);
    colorValueLabel.setColumnName("MKV_SUM");
    detailSummaryExtendedPanel.add(colorValueLabel,
                                   new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    colorPanel = new JPanel();
    colorPanel.setLayout(new BorderLayout());
    // colorPanel spans three grid rows and takes all spare width (weight 1.0).
    detailSummaryExtendedPanel.add(colorPanel,
                                   new GridBagConstraints(12, 1, 1, 3, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    // Assistance info, assistance input and spread-out are item and action listeners on check
    // boxes. Their panels start hidden: pssInfoPanel and productInputPanel below.
    detailToolBar.addSeparator();
    assistInfoCheckBox = new JCheckBox();
    assistInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
    assistInfoCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INFO"));
    detailToolBar.add(assistInfoCheckBox);
    assistInputCheckBox = new JCheckBox();
    assistInputCheckBox.addItemListener(new
                                        DetailAssisInputCheckItemListener());
    assistInputCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INPUT"));
    detailToolBar.add(assistInputCheckBox);
    spreadCheckBox = new JCheckBox();
    spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
    detailToolBar.add(spreadCheckBox);
    footerStatusPanel = new JPanel();
    formFooterPanel.add(footerStatusPanel, java.awt.BorderLayout.WEST);
    // The footer shows the PROGRESS description, followed by fixed SUSPENDED and CANCELLED
    // captions in red.
    countValueLabel = new JdbLabel();
    countValueLabel.setDataSet(masterDataSet);
    countValueLabel.setColumnName("PROGRESS_DESC");
    footerStatusPanel.add(countValueLabel);
    suspendedLabel = new JLabel();
    suspendedLabel.setForeground(SystemColor.RED);
    suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
    footerStatusPanel.add(suspendedLabel);
    cancelledLabel = new JLabel();
    cancelledLabel.setForeground(SystemColor.RED);
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
    footerStatusPanel.add(cancelledLabel);
    detailPanel = new JPanel();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    gridBagLayout2.rowHeights = new int[] {5, 0, 5};
    gridBagLayout2.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
    detailPanel.setLayout(gridBagLayout2);
    formFooterPanel.add(detailPanel, java.awt.BorderLayout.EAST);
    countLabel = new JLabel();
    countLabel.setText(DataModel.getDefault().getLabel("OPR"));
    detailPanel.add(countLabel,
                    new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    detailPanel.add(oprNumLabel,
                    new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    // This label shows OPR_NAME next to OPR_NUM.
    amountValueLabel = new JdbLabel();
    amountValueLabel.setDataSet(masterDataSet);
    amountValueLabel.setColumnName("OPR_NAME");
    detailPanel.add(amountValueLabel,
                    new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    chkrLabel = new JLabel();
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
    detailPanel.add(chkrLabel,
                    new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    chkrNumLabel = new JdbLabel();
    chkrNumLabel.setDataSet(masterDataSet);
    chkrNumLabel.setColumnName("CHKR_NUM");
    detailPanel.add(chkrNumLabel,
                    new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel = new JdbLabel();
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");
    detailPanel.add(chkrNameLabel,
                    new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    detailFooterNorthPanel = new JPanel();
    detailFooterNorthPanel.setLayout(new BorderLayout());
    detailFooterPanel.add(detailFooterNorthPanel, BorderLayout.NORTH);
    // The assistance panels start hidden. The check boxes above are what reach them.
    pssInfoPanel = new PssInfoPanel();
    pssInfoPanel.setVisible(false);
    detailFooterNorthPanel.add(pssInfoPanel, java.awt.BorderLayout.NORTH);
    productInputPanel = new ProductInputPanel();
    productInputPanel.setVisible(false);
    detailFooterNorthPanel.add(productInputPanel, java.awt.BorderLayout.SOUTH);
    bxiPanel = new JPanel();
    bxiPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null,
                      bxiPanel, null);
    bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
        getCaption("TOOL_BAR_OF"), new Object[] {DataModel.getDefault().getCaption("BXI")}));
    bxiPanel.add(bxiToolBar, java.awt.BorderLayout.NORTH);
    // Each bxi toolbar button takes its icon and behaviour from its action. The text is then set
    // to empty, which leaves an icon-only button.
    bxiNewButton = new JButton();
    bxiNewButton.setAction(bxiNewAction);
    bxiNewButton.setText("");
    bxiToolBar.add(bxiNewButton);
    batchButton = new JButton();
    batchButton.setAction(bxiBatchAction);
    batchButton.setText("");
    bxiToolBar.add(batchButton);
    bxiDeleteButton = new JButton();
    bxiDeleteButton.setAction(bxiDeleteAction);
    bxiDeleteButton.setText("");
    bxiToolBar.add(bxiDeleteButton);
    // This button runs bxiClearAction.
    addButton = new JButton();
    addButton.setAction(bxiClearAction);
    addButton.setText("");
    bxiToolBar.add(addButton);
    bxiToolBar.addSeparator();
    bxiAssisCheckBox = new JCheckBox();
    bxiAssisCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
    bxiAssisCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INPUT"));
    bxiToolBar.add(bxiAssisCheckBox);
    bxiTableScrollPane = new TableScrollPane();
    bxiPanel.add(bxiTableScrollPane);
    // detailTdDataSet gets its listeners here, but this method never gives it an underlying
    // dataset.
    detailTdDataSet = new TdDataSet();
    detailTdDataSet.addNavigationListener(new
        DetailTdDataSetNavigationListener());
    detailTdDataSet.addKeysValidateListener(new
        DetailTdDataSetTdKeysValidateListener());
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");
    bxiDataSet = new TdDataSet();
    // These listeners are registered on the wrapper before it receives its underlying dataset.
    // Column changes, key validation, row loading and storing made through bxiTable all pass
    // through them.
    bxiDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    bxiDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    bxiDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    bxiDataSet.addStoreListener(new BxiTdDataSetStoreListener());
    // bxiDataSet is a TdDataSet over bxiDataSet3, and bxiTable is bound to this wrapper, not to
    // bxiDataSet3. bxiDataSet3 must have its columns set and be open (above) before it is attached
    // here.
    bxiDataSet.setDataSet(bxiDataSet3);
    bxiTableScrollPane.setViewportView(bxiTable);
    bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() *
        28,
        bxiTable.getRowHeight()
        * 13));
    bxiTable.setDataSet(bxiDataSet);
    bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    bxiPanel.add(bottomPanel, BorderLayout.SOUTH);
    buttonPanel = new JPanel();
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    gridBagLayout3.columnWidths = new int[] {
        5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    gridBagLayout3.rowHeights = new int[] {
        5, 0, 5};
    buttonPanel.setLayout(gridBagLayout3);
    bottomPanel.add(buttonPanel, java.awt.BorderLayout.WEST);
    bxiBoxCaptionLabel = new JLabel();
    bxiBoxCaptionLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_BOX"));
    buttonPanel.add(bxiBoxCaptionLabel,
                    new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    // These bxi summary labels have their dataset set but no column name here, and start showing
    // "0".
    boxSumLabel = new JdbLabel();
    boxSumLabel.setDataSet(bxiDataSet);
    boxSumLabel.setText("0");
    buttonPanel.add(boxSumLabel,
                    new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    bxiQtyCaptionLabel = new JLabel();
    bxiQtyCaptionLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_QTY"));
    buttonPanel.add(bxiQtyCaptionLabel,
                    new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    boxQtySumLabel = new JdbLabel();
    boxQtySumLabel.setDataSet(bxiDataSet);
    buttonPanel.add(boxQtySumLabel,
                    new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    boxQtySumLabel.setText("0");
    bxiValCaptionLabel = new JLabel();
    bxiValCaptionLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_VAL"));
    buttonPanel.add(bxiValCaptionLabel,
                    new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    boxValSumLabel = new JdbLabel();
    boxValSumLabel.setDataSet(bxiDataSet);
    buttonPanel.add(boxValSumLabel,
                    new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
                                           GridBagConstraints.CENTER,
                                           GridBagConstraints.NONE,
                                           new Insets(0, 0, 0, 0), 0, 0));
    boxValSumLabel.setText("0");
    bxiLineCountPanel = new JPanel();
    GridBagLayout gridBagLayout13 = new GridBagLayout();
    gridBagLayout13.columnWidths = new int[] {0, 7};
    bxiLineCountPanel.setLayout(gridBagLayout13);
    bottomPanel.add(bxiLineCountPanel, java.awt.BorderLayout.EAST);
    lineCountLabel = new JLabel();
    lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    bxiLineCountPanel.add(lineCountLabel,
                          new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.CENTER,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    // The line count starts at "0"; nothing in this method updates it.
    lineCountValue = new JLabel();
    lineCountValue.setText("0");
    bxiLineCountPanel.add(lineCountValue,
                          new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.CENTER,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    bxiNorthPanel = new JPanel();
    bxiNorthPanel.setLayout(new BorderLayout());
    bottomPanel.add(bxiNorthPanel, BorderLayout.NORTH);
    productBxiInputPanel = new ProductBxiInputPanel();
    productBxiInputPanel.setVisible(false);
    bxiNorthPanel.add(productBxiInputPanel, BorderLayout.SOUTH);
    basicInfoPanel = new JPanel();
    GridBagLayout gridBagLayout4 = new GridBagLayout();
    gridBagLayout4.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    // The final 0 row pairs with basicFillPanel at row 15, whose vertical weight of 1.0 pushes the
    // fields to the top.
    gridBagLayout4.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
                                           5, 0, 5, 0, 5, 0, 0};
    basicInfoPanel.setLayout(gridBagLayout4);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
                      basicInfoPanel, null);
    quantityLabel = new JLabel();
    quantityLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_QTY"));
    basicInfoPanel.add(quantityLabel,
                       new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    quantityField = new JdbTextField();
    quantityField.setEditable(false);
    quantityField.setDataSet(masterDataSet);
    quantityField.setColumnName("TTL_QTY");
    quantityField.setColumns(8);
    basicInfoPanel.add(quantityField,
                       new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    amountLabel = new JLabel();
    amountLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_VAL"));
    basicInfoPanel.add(amountLabel,
                       new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    amountField = new JdbTextField();
    amountField.setEditable(false);
    amountField.setDataSet(masterDataSet);
    amountField.setColumnName("TTL_VAL");
    amountField.setColumns(8);
    basicInfoPanel.add(amountField,
                       new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlTaxLabel = new JLabel();
    ttlTaxLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_TAX"));
    basicInfoPanel.add(ttlTaxLabel,
                       new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    totalTaxField = new JdbTextField();
    totalTaxField.setEditable(false);
    totalTaxField.setDataSet(masterDataSet);
    totalTaxField.setColumnName("TTL_TAX");
    totalTaxField.setColumns(8);
    basicInfoPanel.add(totalTaxField,
                       new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    totalMkvLabel = new JLabel();
    totalMkvLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_MKV"));
    basicInfoPanel.add(totalMkvLabel,
                       new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    totalMkvField = new JdbTextField();
    totalMkvField.setEditable(false);
    totalMkvField.setDataSet(masterDataSet);
    totalMkvField.setColumnName("TTL_MKV");
    basicInfoPanel.add(totalMkvField,
                       new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    descriptionLabel = new JLabel();
    descriptionLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_BOX"));
    basicInfoPanel.add(descriptionLabel,
                       new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    // descriptionField shows TTL_BOX. The noteField, orderNoField, currencyField,
    // exchangeRateField, salesmanField, customerField and remarkField below likewise show the
    // delivered and received total columns their setColumnName names.
    descriptionField = new JdbTextField();
    descriptionField.setEditable(false);
    descriptionField.setDataSet(masterDataSet);
    descriptionField.setColumnName("TTL_BOX");
    basicInfoPanel.add(descriptionField,
                       new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    orderNoLabel = new JLabel();
    basicInfoPanel.add(orderNoLabel,
                       new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    orderNoLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_DELIV_QTY"));
    orderNoField = new JdbTextField();
    orderNoField.setEditable(false);
    orderNoField.setDataSet(masterDataSet);
    orderNoField.setColumnName("TTL_DELIV_QTY");
    basicInfoPanel.add(orderNoField,
                       new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    noteLabel = new JLabel();
    basicInfoPanel.add(noteLabel,
                       new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    noteLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_DELIV_VAL"));
    noteField = new JdbTextField();
    noteField.setEditable(false);
    noteField.setDataSet(masterDataSet);
    noteField.setColumnName("TTL_DELIV_VAL");
    basicInfoPanel.add(noteField,
                       new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    exchangeRateLabel = new JLabel();
    basicInfoPanel.add(exchangeRateLabel,
                       new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    exchangeRateLabel.setText(DataModel.getDefault().getLabel(
        "IBO.TTL_DELIV_TAX"));
    exchangeRateField = new JdbTextField();
    exchangeRateField.setEditable(false);
    exchangeRateField.setDataSet(masterDataSet);
    exchangeRateField.setColumnName("TTL_DELIV_TAX");
    basicInfoPanel.add(exchangeRateField,
                       new GridBagConstraints(8, 5, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    currencyLabel = new JLabel();
    basicInfoPanel.add(currencyLabel,
                       new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    currencyLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_DELIV_MKV"));
    currencyField = new JdbTextField();
    currencyField.setEditable(false);
    currencyField.setDataSet(masterDataSet);
    currencyField.setColumnName("TTL_DELIV_MKV");
    basicInfoPanel.add(currencyField,
                       new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    totalDelivBoxLabel = new JLabel();
    totalDelivBoxLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_DELIV_BOX"));
    basicInfoPanel.add(totalDelivBoxLabel,
                       new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    totalDelivBoxField = new JdbTextField();
    totalDelivBoxField.setEditable(false);
    totalDelivBoxField.setDataSet(masterDataSet);
    totalDelivBoxField.setColumnName("TTL_DELIV_BOX");
    basicInfoPanel.add(totalDelivBoxField,
                       new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    salesmanLabel = new JLabel();
    basicInfoPanel.add(salesmanLabel,
                       new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    salesmanLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_RCV_QTY"));
    salesmanField = new JdbTextField();
    salesmanField.setEditable(false);
    salesmanField.setDataSet(masterDataSet);
    salesmanField.setColumnName("TTL_RCV_QTY");
    basicInfoPanel.add(salesmanField,
                       new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    customerLabel = new JLabel();
    basicInfoPanel.add(customerLabel,
                       new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    customerLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_RCV_VAL"));
    customerField = new JdbTextField();
    customerField.setEditable(false);
    customerField.setDataSet(masterDataSet);
    customerField.setColumnName("TTL_RCV_VAL");
    basicInfoPanel.add(customerField,
                       new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlRcvTaxLabel = new JLabel();
    basicInfoPanel.add(ttlRcvTaxLabel,
                       new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlRcvTaxLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_RCV_TAX"));
    // totalDelivTaxField shows TTL_RCV_TAX.
    totalDelivTaxField = new JdbTextField();
    totalDelivTaxField.setEditable(false);
    totalDelivTaxField.setDataSet(masterDataSet);
    totalDelivTaxField.setColumnName("TTL_RCV_TAX");
    basicInfoPanel.add(totalDelivTaxField,
                       new GridBagConstraints(8, 9, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    totalRcvMkvLabel = new JLabel();
    basicInfoPanel.add(totalRcvMkvLabel,
                       new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    totalRcvMkvLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_RCV_MKV"));
    totalRcvMkvField = new JdbTextField();
    totalRcvMkvField.setEditable(false);
    totalRcvMkvField.setDataSet(masterDataSet);
    totalRcvMkvField.setColumnName("TTL_RCV_MKV");
    basicInfoPanel.add(totalRcvMkvField,
                       new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    totalRcvBoxLabel = new JLabel();
    totalRcvBoxLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_RCV_BOX"));
    basicInfoPanel.add(totalRcvBoxLabel,
                       new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    remarkField = new JdbTextField();
    remarkField.setEditable(false);
    remarkField.setDataSet(masterDataSet);
    remarkField.setColumnName("TTL_RCV_BOX");
    basicInfoPanel.add(remarkField,
                       new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("IBO.OP_TIME"));
    basicInfoPanel.add(opTimeLabel,
                       new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    opTimeField = new JdbTextField();
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    basicInfoPanel.add(opTimeField,
                       new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("IBO.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel,
                       new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    chkTimeField = new JdbTextField();
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setColumnName("CHK_TIME");
    chkTimeField.setEditable(false);
    basicInfoPanel.add(chkTimeField,
                       new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    basicFillPanel = new JPanel();
    basicFillPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(basicFillPanel,
                       new GridBagConstraints(1, 15, 8, 1, 0.0, 1.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.BOTH,
                                              new Insets(0, 0, 0, 0), 0, 0));
    controlInfoPanel = new JPanel();
    GridBagLayout gridBagLayout5 = new GridBagLayout();
    gridBagLayout5.rowHeights = new int[] {5, 0, 5};
    gridBagLayout5.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    controlInfoPanel.setLayout(gridBagLayout5);
    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null,
                      controlInfoPanel, null);
    bxiEnabledLabel = new JLabel();
    bxiEnabledLabel.setText(DataModel.getDefault().getLabel("IBC.BXI_ENABLED"));
    controlInfoPanel.add(bxiEnabledLabel,
                         new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.WEST,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
    bxiEnabledField = new JdbTextField();
    bxiEnabledField.setEditable(false);
    bxiEnabledField.setDataSet(masterDataSet);
    bxiEnabledField.setColumnName("BXI_ENABLED_DESC");
    controlInfoPanel.add(bxiEnabledField,
                         new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
    drDiffJgdLabel = new JLabel();
    drDiffJgdLabel.setText(DataModel.getDefault().getLabel(
        "IBC.DR_DIFF_JGD"));
    controlInfoPanel.add(drDiffJgdLabel,
                         new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.WEST,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
    drDiffJgdField = new JdbTextField();
    drDiffJgdField.setEditable(false);
    drDiffJgdField.setDataSet(masterDataSet);
    drDiffJgdField.setColumnName("DR_DIFF_JGD_DESC");
    controlInfoPanel.add(drDiffJgdField,
                         new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
    iboKindLabel = new JLabel();
    iboKindLabel.setText(DataModel.getDefault().getLabel("IBO.IBO_KIND"));
    controlInfoPanel.add(iboKindLabel,
                         new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                                GridBagConstraints.WEST,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
    // The combo edits IBO_KIND_DESC. Through the pick list on that column, IBO_KIND is set from
    // bxiDataSet2. An empty prototype value keeps the combo's width from depending on its items.
    iboKindCombo = new JdbComboBox();
    iboKindCombo.setColumnName("IBO_KIND_DESC");
    iboKindCombo.setDataSet(masterDataSet);
    iboKindCombo.setPrototypeDisplayValue("");
    controlInfoPanel.add(iboKindCombo,
                         new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(0, 0, 0, 0), 0, 0));
    // iboKindPanel takes all vertical weight in the control tab, so the fields stay at the top.
    iboKindPanel = new JPanel();
    iboKindPanel.setLayout(new BorderLayout());
    controlInfoPanel.add(iboKindPanel,
                         new GridBagConstraints(7, 2, 1, 1, 0.0, 1.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE,
                                                new Insets(0, 0, 0, 0), 0, 0));
    headerPanel = new JPanel();
    headerPanel.setLayout(new BorderLayout());
    // The remarks tab edits the master REMARKS column directly.
    detailPane.addTab(DataModel.getDefault().getCaption("IBO.REMARKS"), null,
                      headerPanel, null);
    memoScrollPane = new JScrollPane();
    headerPanel.add(memoScrollPane, BorderLayout.CENTER);
    memoArea = new JdbTextArea();
    memoArea.setDataSet(masterDataSet);
    memoArea.setColumnName("REMARKS");
    memoScrollPane.setViewportView(memoArea);
    footerQtyLabel = new JLabel();
    footerQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(footerQtyLabel,
                            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    footerQtySumLabel = new JdbLabel();
    footerQtySumLabel.setText("0");
    footerQtySumLabel.setDataSet(masterDataSet);
    footerQtySumLabel.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(footerQtySumLabel,
                            new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    footerValLabel = new JLabel();
    footerValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    footerExtendedPanel.add(footerValLabel,
                            new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                                   GridBagConstraints.CENTER,
                                                   GridBagConstraints.NONE,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    footerValSumLabel = new JdbLabel();
    footerValSumLabel.setText("0");
    footerValSumLabel.setDataSet(masterDataSet);
    footerValSumLabel.setColumnName("TTL_VAL_SUM");
    footerExtendedPanel.add(footerValSumLabel,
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
    // setAction replaces the text set on the line before with the action's name, so the captions
    // set here before setAction may not remain. Where the text is set after setAction, as for
    // resume and abolish, the caption wins.
    abolishMenuItem2 = new JMenuItem();
    abolishMenuItem2.setText(DataModel.getDefault().getCaption("CONFIRM"));
    abolishMenuItem2.setAction(confirmAction);
    extOpMenu.add(abolishMenuItem2);
    redoMenuItem = new JMenuItem();
    redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    redoMenuItem.setAction(redoAction);
    extOpMenu.add(redoMenuItem);
    extOpMenu.addSeparator();
    checkMenuItem2 = new JMenuItem();
    checkMenuItem2.setText(DataModel.getDefault().getCaption("CHECK"));
    checkMenuItem2.setAction(checkAction);
    extOpMenu.add(checkMenuItem2);
    menuItem = new JMenuItem();
    menuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    menuItem.setAction(uncheckAction);
    extOpMenu.add(menuItem);
    extOpMenu.addSeparator();
    checkMenuItem = new JMenuItem();
    checkMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    checkMenuItem.setAction(suspendAction);
    extOpMenu.add(checkMenuItem);
    redoMenuItem2 = new JMenuItem();
    redoMenuItem2.setAction(resumeAction);
    redoMenuItem2.setText(DataModel.getDefault().getCaption("RESUME"));
    extOpMenu.add(redoMenuItem2);
    extOpMenu.addSeparator();
    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);
    extOpMenu.addSeparator();
    // The import caption is built by MessageFormat, substituting the IBC caption into the
    // IMPORT_OBJECT pattern.
    importIbcMenuItem = new JMenuItem();
    importIbcMenuItem.setAction(importIbcAction);
    importIbcMenuItem.setText(MessageFormat.format(DataModel.getDefault().
        getCaption("IMPORT_OBJECT"), new Object[] {DataModel.getDefault().getCaption("IBC")}));
    extOpMenu.add(importIbcMenuItem);
    extOpMenu.addSeparator();
    // These two menu items take their text only from their actions.
    bxiMenuItem = new JMenuItem();
    bxiMenuItem.setAction(completeReceiveAction);
    extOpMenu.add(bxiMenuItem);
    importMenuItem = new JMenuItem();
    importMenuItem.setAction(restartReceiveAction);
    extOpMenu.add(importMenuItem);

  }

  private JdbComboBox iboKindCombo;
  private JLabel iboKindLabel;
  private JdbTextField descriptionField;
  private JdbTextField quantityField;
  private JdbTextField totalMkvField;
  private JdbTextField totalTaxField;
  private JdbTextField amountField;
  private JdbTextField remarkField;
  private JdbTextField totalDelivBoxField;
  private JLabel totalRcvBoxLabel;
  private JLabel totalDelivBoxLabel;
  private JLabel descriptionLabel;
  private JLabel quantityLabel;
  private JLabel totalMkvLabel;
  private JLabel ttlTaxLabel;
  private JLabel amountLabel;
  private JPanel basicFillPanel;
  private JdbTextField totalRcvMkvField;
  private JLabel totalRcvMkvLabel;
  private JdbTextField totalDelivTaxField;
  private JLabel ttlRcvTaxLabel;
  private JdbTextField customerField;
  private JLabel customerLabel;
  private JdbTextField salesmanField;
  private JLabel salesmanLabel;
  private JdbTextField currencyField;
  private JLabel currencyLabel;
  private JdbTextField exchangeRateField;
  private JLabel exchangeRateLabel;
  private JdbTextField noteField;
  private JLabel noteLabel;
  private JdbTextField orderNoField;
  private JLabel orderNoLabel;
  private JLabel bxiQtyCaptionLabel;
  private JdbLabel boxQtySumLabel;
  private JLabel bxiValCaptionLabel;
  private JdbLabel boxValSumLabel;
  private JdbTextField drDiffJgdField;
  private JLabel drDiffJgdLabel;
  private JdbButton delivWarehFindButton;
  private JdbTextField delivWarehNumField;
  private JdbTextField delivWarehNameField;
  private JLabel delivWarehNameLabel;
  private JPanel delivWarehNumPanel;
  private JLabel delivWarehNumLabel;
  private JMenuItem abolishMenuItem;
  private JMenuItem redoMenuItem2;
  private JMenuItem checkMenuItem;
  private JMenuItem menuItem;
  private JMenuItem checkMenuItem2;
  private JMenuItem redoMenuItem;
  private JMenuItem abolishMenuItem2;
  private JdbTextArea memoArea;
  private JScrollPane memoScrollPane;
  private JPanel footerFillerPanel;
  private JdbLabel footerValSumLabel;
  private JLabel footerValLabel;
  private JdbLabel footerQtySumLabel;
  private JLabel footerQtyLabel;
  private JdbTextField chkTimeField;
  private JLabel chkTimeLabel;
  private JdbTextField opTimeField;
  private JLabel opTimeLabel;
  private JPanel headerPanel;
  private JPanel basicInfoPanel;
  private JLabel lineCountValue;
  private JLabel lineCountLabel;
  private JdbLabel boxSumLabel;
  private JLabel bxiBoxCaptionLabel;
  private JPanel bxiLineCountPanel;
  private JPanel buttonPanel;
  private JdbTable bxiTable;
  private JButton addButton;
  private JButton bxiDeleteButton;
  private JButton bxiNewButton;
  private JButton batchButton;
  private JPanel bottomPanel;
  private JToolBar bxiToolBar;
  private com.borland.dbswing.TableScrollPane bxiTableScrollPane;
  private JPanel bxiPanel;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JPanel detailFooterNorthPanel;
  private JPanel bxiNorthPanel;
  private JLabel chkrLabel;
  private JLabel countLabel;
  private JdbLabel chkrNameLabel;
  private JdbLabel chkrNumLabel;
  private JdbLabel amountValueLabel;
  private JdbLabel oprNumLabel;
  private JLabel cancelledLabel;
  private JLabel suspendedLabel;
  private JMenuItem bxiMenuItem;
  private JMenuItem importMenuItem;
  private JdbLabel countValueLabel;
  private JPanel detailPanel;
  private JPanel footerStatusPanel;
  private JCheckBox spreadCheckBox;
  private JCheckBox assistInputCheckBox;
  private JCheckBox assistInfoCheckBox;
  private JCheckBox bxiAssisCheckBox;
  private JdbTextField bxiEnabledField;
  private JLabel bxiEnabledLabel;
  private JdbTextField productNameField;
  private JLabel productNameLabel;
  private JdbButton rcvWarehFindButton;
  private JdbTextField rcvWarehNumField;
  private JPanel rcvWarehNumPanel;
  private JdbButton ibcFindButton;
  private JdbTextField ibcNumField;
  private JPanel actionPanel;
  private JLabel hyperlinkLabel;
  private JdbTextField docDateField;
  private JLabel docDateLabel;
  private JdbTextField docNumberField;
  private JLabel rcvWarehNumLabel;
  private JLabel iboNumLabel;
  private JPanel colorPanel;
  private JdbLabel colorValueLabel;
  private JLabel ttlMkvLabel;
  private JdbLabel taxSumLabel;
  private JLabel taxSumCaptionLabel;
  private JdbLabel valSumLabel;
  private JLabel valSumCaptionLabel;
  private JdbLabel qtySumLabel;
  private JLabel qtySumCaptionLabel;
  private JMenuItem importIbcMenuItem;
  private JPanel iboKindPanel;
  private JPanel controlInfoPanel;
  private StorageDataSet bxiDataSet3;
  private TdDataSet detailTdDataSet;
  private TdDataSet bxiDataSet;
  private StorageDataSet batchDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet progressDataSet;
  private StorageDataSet codeDataSet;
  private StorageDataSet bxiDataSet2;
  private StorageDataSet satDataSet;
  private StorageDataSet drDiffJgdDataSet;
  private StorageDataSet miscCodeDataSet;
  private StorageDataSet editionDataSet;
}
