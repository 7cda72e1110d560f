package com.jalratro.crosslink.manufacture.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

public class ManufactureReworkOrderFrame extends MasterDetailFrame {
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  private JdbLabel chkrNameLabel;
  private JdbLabel oprNumLabel;
  private JdbTextField chkTimeField;
  private JLabel chkTimeLabel;
  private JdbTextField opTimeField;
  private JLabel opTimeLabel;
  private JdbTextField ttlBoxField;
  private JdbTextField ttlValField;
  private JdbTextField ttlQtyField;
  private JLabel ttlBoxLabel;
  private JLabel ttlValLabel;
  private JLabel ttlQtyLabel;
  private JdbTextField ttlDelivBoxField;
  private JdbTextField ttlDelivValField;
  private JdbTextField ttlDelivQtyField;
  private JLabel ttlDelivBoxLabel;
  private JLabel ttlDelivValLabel;
  private JLabel ttlDelivQtyLabel;
  private JPanel basicInfoPanel;
  private JPanel operatorPanel;
  private JPanel statusPanel;
  private JdbLabel progressLabel;
  private JLabel cancelledLabel;
  private JLabel suspendedLabel;
  private JMenuItem abolishMenuItem;
  private JMenuItem resumeMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem uncheckMenuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem confirmMenuItem;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JPanel detailAssistancePanel;
  private JPanel bxiAssistancePanel;
  private JdbTextArea remarksTextArea;
  private JScrollPane remarksScrollPane;
  private JPanel remarksPanel;
  private JCheckBox detailSpreadedCheckBox;
  private JCheckBox detailAssisInputCheckBox;
  private JCheckBox detailAssisInfoCheckBox;
  private JCheckBox bxiAssisInputCheckBox;
  private JLabel bxiLineCountLabel;
  private JLabel bxiLineCountCaptionLabel;
  private JPanel bxiLineCountPanel;
  private JPanel bxiSummaryPanel;
  private JPanel bxiFooterPanel;
  private JdbTable bxiTable;
  private TableScrollPane bxiTablePane;
  private JButton bxiClearButton;
  private JButton bxiDeleteButton;
  private JButton bxiNewButton;
  private JToolBar bxiToolBar;
  private JPanel bxiPanel;
  private JLabel chkrCaptionLabel;
  private JdbLabel oprNameLabel;
  private JLabel oprCaptionLabel;
  private JdbLabel valSumLabel;
  private JdbLabel bxiTtlDelivBoxLabel;
  private JLabel bxiTtlDelivBoxCaptionLabel;
  private JLabel valSumCaptionLabel;
  private JdbLabel bxiBoxSumLabel;
  private JLabel bxiBoxSumCaptionLabel;
  private JdbLabel qtySumLabel;
  private JLabel qtySumCaptionLabel;
  private JdbComboBox bxiEnabledComboBox;
  private JLabel bxiEnabledLabel;
  private JdbTextField delivWarehNameField;
  private JLabel delivWarehNameLabel;
  private JdbButton delivWarehNumButton;
  private JdbTextField delivWarehNumField;
  private JPanel delivWarehNumPanel;
  private JLabel delivWarehNumLabel;
  private JdbComboBox mroTypeComboBox;
  private JLabel mroTypeLabel;
  private JdbTextField docDateField;
  private JLabel docDateLabel;
  private JdbTextField mroNumField;
  private JLabel mroNumLabel;
  private JPanel mfoNumPanel;
  private JdbTextField mfoNumField;
  private JLabel mfoNumLabel;
  private JdbButton mfoNumButton;
  private JdbDatePicker reqdDatePicker;
  private JLabel reqdDateLabel;
  private JPanel footerFillerPanel;
  private JdbLabel ttlValSumLabel;
  private JLabel ttlValSumCaptionLabel;
  private JdbLabel ttlQtySumLabel;
  private JLabel ttlQtySumCaptionLabel;
  private StorageDataSet bxiDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet progressDataSet;
  private StorageDataSet booleanDataSet;
  private StorageDataSet mroTypeDataSet;
  private TdDataSet bxiTdDataSet;
  private TdDataSet detailTdDataSet;
  private JPanel basicInfoFillerPanel;
  private JPanel detailSummaryFillerPanel;
  private StorageDataSet editionDataSet;
  private StorageDataSet satDataSet;
  private JLabel wsNumLabel;
  private JPanel wsNumPanel;
  private JdbTextField wsNumField;
  private JdbButton wsNumButton;
  private JLabel wsNameLabel;
  private JdbTextField wsNameField;
  private JLabel dmdUnitNumLabel;
  private JPanel dmdUnitNumPanel;
  private JdbTextField dmdUnitNumField;
  private JdbButton dmdUnitNumButton;
  private JLabel dmdUnitNameLabel;
  private JLabel dmdWarehNumLabel;
  private JdbTextField dmdUnitNameField;
  private JPanel dmdWarehNumPanel;
  private JdbTextField dmdWarehNumField;
  private JdbButton dmdWarehNumButton;
  private JLabel dmdWarehNameLabel;
  private JdbTextField dmdWarehNameField;
  private JLabel exMroNumLabel;
  private JdbTextField exMroNumField;
  private JLabel bxiQtySumCaptionLabel;
  private JdbLabel bxiQtySumLabel;
  private JLabel bxiValSumCaptionLabel;
  private JdbLabel bxiValSumLabel;
  private JPanel controlInfoFillerPanel;
  private JPanel controlInfoPanel;

  /**
   * Shows or hides the box-item input panel to match the check box.
   */
  private class BxiAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productBxiInputPanel.setVisible(bxiAssisInputCheckBox.isSelected());
      // The warehouse scope is refreshed only when the panel becomes visible, so a hidden panel
      // never triggers that lookup.
      if (productBxiInputPanel.isVisible()) {
        refreshWarehouseScope();
      }
    }
  }

  /**
   * Routes key validation of the box-item grid to the same validator the detail grid uses, so both
   * grids apply one rule for identifying a product row.
   */
  private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
    public void validate(TdDataSet td, ReadWriteRow row) {
      // Delegates to whichever listener is registered on detailTdDataSet, so detailTdDataSet must
      // get its keys-validate listener before any bxi row is validated.
      detailTdDataSet.getKeysValidateListener().validate(td, row);
    }
  }

  // Creates the data set columns and lays out the frame's components.
  private void buildComponents() throws Exception {
    // These lookup data sets are created empty before any column refers to them, because the pick
    // lists below need the instances to exist when they are built.
    mroTypeDataSet = new StorageDataSet();
    booleanDataSet = new StorageDataSet();
    progressDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    satDataSet = new StorageDataSet();
    // Each ID column stays hidden and holds the key, and the visible code or name column next to
    // it is what the user edits or sees.
    Column allowAddNow = new Column();
    allowAddNow.setModel("MRO.UNIT_ID");
    allowAddNow.setVisible(0);
    Column setChkBox3 = new Column();
    setChkBox3.setModel("SYS_UNIT.UNIT_CODE");
    setChkBox3.setVisible(0);
    Column isCanAddInvoice = new Column();
    isCanAddInvoice.setModel("SYS_UNIT.UNIT_NAME");
    isCanAddInvoice.setVisible(0);
    Column stockListQueryDlgId = new Column();
    stockListQueryDlgId.setModel("MRO.MRO_NUM");
    Column setToggleButtonBackDataSetId = new Column();
    setToggleButtonBackDataSetId.setModel("MRO.DOC_DATE");
    Column radioButtonICCheck = new Column();
    radioButtonICCheck.setModel("MRO.MRO_TYPE");
    // A change to the order type is sent to a listener, so other fields that depend on the type
    // can be updated.
    radioButtonICCheck.addColumnChangeListener(new MasterDataSetMroTypeColumnChangeListener());
    radioButtonICCheck.setVisible(0);
    Column doubleConvert5 = new Column();
    doubleConvert5.setModel("MRO_TYPE.MRO_TYPE_DESC");
    // The pick list maps DESCRIPTION in mroTypeDataSet back to MRO_TYPE in this row. Choosing a
    // description in the combo box stores the matching type code.
    doubleConvert5.setPickList(new com.borland.dx.dataset.PickListDescriptor(mroTypeDataSet, new String[] { "MRO_TYPE"}, new String[] { "DESCRIPTION"}, new String[] { "MRO_TYPE"}, "DESCRIPTION", true));
    Column remark = new Column();
    remark.setModel("MRO.MFO_NUM");
    // The number is edited through a custom editor (the find button) as well as by typing. The
    // change listener then resolves the number to its related fields.
    remark.addColumnCustomEditListener(new MasterDataSetMfoNumColumnCustomEditListener());
    remark.addColumnChangeListener(new MasterDataSetMfoNumColumnChangeListener());
    Column remark2 = new Column();
    remark2.setModel("MRO.DELIV_WAREH_ID");
    remark2.setVisible(0);
    Column setCanAddCODCheckBox1 = new Column();
    setCanAddCODCheckBox1.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
    // Same custom-edit and change-listener pairing as the manufacture order number, here for the
    // delivery warehouse.
    setCanAddCODCheckBox1.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
    setCanAddCODCheckBox1.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
    Column radioButton4 = new Column();
    radioButton4.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
    Column toDoubleConver7 = new Column();
    toDoubleConver7.setModel("MRO.WS_ID");
    toDoubleConver7.setVisible(0);
    Column radioButton3 = new Column();
    radioButton3.setModel("WORKSHOP.WS_NUM");
    // Same lookup pattern for the workshop: the number is edited through a custom editor, and the
    // change listener fills in the hidden ID and the name.
    radioButton3.addColumnCustomEditListener(new MasterDataSetWsNumColumnCustomEditListener());
    radioButton3.addColumnChangeListener(new MasterDataSetWsNumColumnChangeListener());
    Column checkBox2 = new Column();
    checkBox2.setModel("WORKSHOP.WS_NAME");
    Column DoubleConverts2 = new Column();
    DoubleConverts2.setModel("MRO.DMD_UNIT_ID");
    DoubleConverts2.setVisible(0);
    Column DoubleConverts3 = new Column();
    DoubleConverts3.setModel("DMD_UNIT.DMD_UNIT_NUM");
    // Same lookup pattern for the demand unit.
    DoubleConverts3.addColumnCustomEditListener(new MasterDataSetDmdUnitNumColumnCustomEditListener());
    DoubleConverts3.addColumnChangeListener(new MasterDataSetDmdUnitNumColumnChangeListener());
    Column DoubleConverts6 = new Column();
    DoubleConverts6.setModel("DMD_UNIT.DMD_UNIT_NAME");
    Column checkBox3 = new Column();
    checkBox3.setModel("MRO.DMD_WAREH_ID");
    checkBox3.setVisible(0);
    Column setCardTextFieldEditable = new Column();
    setCardTextFieldEditable.setModel("DMD_WAREH.DMD_WAREH_NUM");
    // Same lookup pattern for the demand warehouse.
    setCardTextFieldEditable.addColumnCustomEditListener(new MasterDataSetDmdWarehNumColumnCustomEditListener());
    setCardTextFieldEditable.addColumnChangeListener(new MasterDataSetDmdWarehNumColumnChangeListener());
    Column checkBoxSet = new Column();
    checkBoxSet.setModel("DMD_WAREH.DMD_WAREH_NAME");
    Column field1 = new Column();
    field1.setModel("MRO.EX_MRO_NUM");
    Column stockInputDlgRow = new Column();
    stockInputDlgRow.setModel("MRO.REQD_DATE");
    Column radioButtonUnICCheck = new Column();
    radioButtonUnICCheck.setModel("MRO.BXI_ENABLED");
    // A change to the flag reaches a listener, so behaviour tied to box items can follow the new
    // value.
    radioButtonUnICCheck.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
    radioButtonUnICCheck.setVisible(0);
    Column TtlTotalPicesAmtCol = new Column();
    TtlTotalPicesAmtCol.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
    // The flag and the other boolean codes below all share booleanDataSet, so every yes/no
    // description comes from one table.
    TtlTotalPicesAmtCol.setPickList(new com.borland.dx.dataset.PickListDescriptor(booleanDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"}, new String[] { "BXI_ENABLED"}, "DESCRIPTION", true));
    Column stockInputDataSet11p = new Column();
    stockInputDataSet11p.setModel("MRO.TTL_QTY");
    Column stockInputDataSet31 = new Column();
    stockInputDataSet31.setModel("MRO.TTL_BOX");
    Column stockInputDataSetCNY = new Column();
    stockInputDataSetCNY.setModel("MRO.TTL_VAL");
    Column stockInputDataSet3 = new Column();
    stockInputDataSet3.setModel("MRO.TTL_DELIV_QTY");
    Column stockInputDataSet32 = new Column();
    stockInputDataSet32.setModel("MRO.TTL_DELIV_BOX");
    Column stockInputDataSetDsc = new Column();
    stockInputDataSetDsc.setModel("MRO.TTL_DELIV_VAL");
    Column stockInputDataSet33 = new Column();
    stockInputDataSet33.setModel("MRO.OPR_ID");
    stockInputDataSet33.setVisible(0);
    Column StockReqID = new Column();
    StockReqID.setModel("OPR.OPR_NUM");
    Column stockInputDataSetNum = new Column();
    stockInputDataSetNum.setModel("OPR.OPR_NAME");
    Column stockInputDataSetMacCode = new Column();
    stockInputDataSetMacCode.setModel("MRO.OP_TIME");
    Column stockInputDataSet35 = new Column();
    stockInputDataSet35.setModel("MRO.CHKR_ID");
    stockInputDataSet35.setVisible(0);
    Column radioButtonCODCheck = new Column();
    radioButtonCODCheck.setModel("CHKR.CHKR_NUM");
    Column stockInputDataSet36 = new Column();
    stockInputDataSet36.setModel("CHKR.CHKR_NAME");
    Column stockInputDataSetNameCN = new Column();
    stockInputDataSetNameCN.setModel("MRO.CHK_TIME");
    Column effective = new Column();
    effective.setModel("MRO.EFFECTIVE");
    effective.setVisible(0);
    Column stockInputDataSet38 = new Column();
    stockInputDataSet38.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    stockInputDataSet38.setPickList(new com.borland.dx.dataset.PickListDescriptor(booleanDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"}, new String[] { "EFFECTIVE"}, "DESCRIPTION", true));
    Column stockInputDataSet39 = new Column();
    stockInputDataSet39.setModel("MRO.PROGRESS");
    stockInputDataSet39.setVisible(0);
    Column stockInputDataSetRemark = new Column();
    stockInputDataSetRemark.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    // The progress description is looked up from progressDataSet by the PROGRESS code. The status
    // label in the footer shows this column.
    stockInputDataSetRemark.setPickList(new com.borland.dx.dataset.PickListDescriptor(progressDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"}, new String[] { "PROGRESS"}, "DESCRIPTION", true));
    Column suspendedComboBox = new Column();
    suspendedComboBox.setModel("MRO.SUSPENDED");
    suspendedComboBox.setVisible(0);
    Column stockInputDataSetCol311 = new Column();
    stockInputDataSetCol311.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    stockInputDataSetCol311.setPickList(new com.borland.dx.dataset.PickListDescriptor(booleanDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"}, new String[] { "SUSPENDED"}, "DESCRIPTION", true));
    Column CanceledComboBox = new Column();
    CanceledComboBox.setModel("MRO.CANCELLED");
    CanceledComboBox.setVisible(0);
    Column stockInputDataSetCol312 = new Column();
    stockInputDataSetCol312.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    stockInputDataSetCol312.setPickList(new com.borland.dx.dataset.PickListDescriptor(booleanDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"}, new String[] { "CANCELLED"}, "DESCRIPTION", true));
    Column stockListDataSet = new Column();
    stockListDataSet.setModel("MRO.REMARKS");
    // Aggregated column (calc type 2). It sums TTL_QTY over all master rows into TTL_QTY_SUM,
    // which the footer label shows.
    Column priceSumCol = new Column();
    priceSumCol.setModel("MRO.TTL_QTY");
    priceSumCol.setColumnName("TTL_QTY_SUM");
    priceSumCol.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "TTL_QTY", new com.borland.dx.dataset.SumAggOperator()));
    priceSumCol.setCalcType(2);
    // Aggregated column that sums TTL_VAL over the master list into TTL_VAL_SUM. It is shown
    // beside the quantity sum.
    Column stockListDataSet1 = new Column();
    stockListDataSet1.setModel("MRO.TTL_VAL");
    stockListDataSet1.setColumnName("TTL_VAL_SUM");
    stockListDataSet1.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "TTL_VAL", new com.borland.dx.dataset.SumAggOperator()));
    stockListDataSet1.setCalcType(2);
    masterDataSet.setColumns(new Column[] {
                             allowAddNow, setChkBox3, isCanAddInvoice,
                             stockListQueryDlgId,
                             setToggleButtonBackDataSetId,
                             radioButtonICCheck, doubleConvert5, remark,
                             remark2, setCanAddCODCheckBox1, radioButton4,
                             remark2, setCanAddCODCheckBox1,
                             radioButton4, toDoubleConver7, radioButton3,
                             checkBox2, DoubleConverts2, DoubleConverts3, DoubleConverts6,
                             checkBox3, setCardTextFieldEditable,
                             checkBoxSet, field1, stockInputDlgRow,
                             radioButtonUnICCheck, TtlTotalPicesAmtCol, stockInputDataSet11p,
                             stockInputDataSet31, stockInputDataSetCNY, stockInputDataSet3,
                             stockInputDataSet32, stockInputDataSetDsc, stockInputDataSet33,
                             StockReqID, stockInputDataSetNum, stockInputDataSetMacCode,
                             stockInputDataSet35, radioButtonCODCheck,
                             stockInputDataSet36, stockInputDataSetNameCN, effective, stockInputDataSet38,
                             stockInputDataSet39, stockInputDataSetRemark, suspendedComboBox,
                             stockInputDataSetCol311, CanceledComboBox,
                             stockInputDataSetCol312, stockListDataSet, priceSumCol, stockListDataSet1});
    // The master data set is opened before the detail columns are built, so controls bound later
    // find it ready.
    masterDataSet.open();
    // This local copy hides the field of the same name. All later bindings in this method use the
    // same instance through this name.
    StorageDataSet masterDataSet = this.masterDataSet;
    colorDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    Column SBBH = new Column();
    SBBH.setModel("MRO_DTL.PROD_ID");
    SBBH.setVisible(0);
    Column SystemLogCol3 = new Column();
    SystemLogCol3.setModel("PRODUCT.PROD_CODE");
    // Product code is custom-editable, so a lookup dialog can fill it in. The change listener then
    // fills in the class, colour and spec columns.
    SystemLogCol3.setCustomEditable(true);
    SystemLogCol3.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    SystemLogCol3.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    Column stockInputDataSetAction = new Column();
    stockInputDataSetAction.setModel("PROD_CLS.PROD_CLS_ID");
    stockInputDataSetAction.setVisible(0);
    Column systemLogDataSetCol2 = new Column();
    systemLogDataSetCol2.setModel("PROD_CLS.PROD_CLS_CODE");
    // The class code is hidden but remains custom-editable and listened to, so a class can still
    // be chosen when it is set in code.
    systemLogDataSetCol2.setCustomEditable(true);
    systemLogDataSetCol2.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    systemLogDataSetCol2.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    systemLogDataSetCol2.setVisible(0);
    Column stockInputDataSetReqBy = new Column();
    stockInputDataSetReqBy.setModel("PROD_CLS.PROD_NAME");
    // The product name is derived from the chosen class and is read-only in the grid.
    stockInputDataSetReqBy.setEditable(false);
    Column IrqQtyColumn = new Column();
    IrqQtyColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    IrqQtyColumn.setVisible(0);
    Column stockInputDataSet1 = new Column();
    stockInputDataSet1.setModel("PROD_CLS.QTY_DIGIT");
    stockInputDataSet1.setVisible(0);
    Column optr = new Column();
    optr.setModel("PRODUCT.COLOR_ID");
    // The colour ID change listener reacts to colour changes however they happen, whether picked
    // or loaded.
    optr.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    optr.setVisible(0);
    Column ssd = new Column();
    ssd.setModel("COLOR.COLOR_CODE");
    ssd.setCustomEditable(true);
    ssd.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    // The colour code and colour name both resolve through colorDataSet by COLOR_ID. That table
    // must hold the colours of the current product for them to show.
    ssd.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[] { "COLOR_ID"}, new String[] { "COLOR_CODE"}, new String[] { "COLOR_ID"}, "COLOR_CODE", true));
    ssd.setVisible(0);
    Column stockListBillDtlSumDicPanel = new Column();
    stockListBillDtlSumDicPanel.setModel("COLOR.COLOR_NAME");
    stockListBillDtlSumDicPanel.setEditable(false);
    stockListBillDtlSumDicPanel.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[] { "COLOR_ID"}, new String[] { "COLOR_NAME"}, new String[] { "COLOR_ID"}, "COLOR_NAME", true));
    Column stockListColumnDataSet = new Column();
    stockListColumnDataSet.setModel("PRODUCT.SPEC_ID");
    stockListColumnDataSet.setVisible(0);
    Column InputDataSetProdCode = new Column();
    InputDataSetProdCode.setModel("SPEC.SPEC_CODE");
    // The spec code, number and name all resolve through specDataSet by SPEC_ID, so they show only
    // what that table holds.
    InputDataSetProdCode.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID"}, new String[] { "SPEC_CODE"}, new String[] { "SPEC_ID"}, "SPEC_CODE", true));
    InputDataSetProdCode.setVisible(0);
    Column stockListDataSet3 = new Column();
    stockListDataSet3.setModel("SPEC.SPEC_NUM");
    stockListDataSet3.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID"}, new String[] { "SPEC_NUM"}, new String[] { "SPEC_ID"}, "SPEC_NUM", true));
    stockListDataSet3.setVisible(0);
    Column ssd2 = new Column();
    ssd2.setModel("SPEC.SPEC_NAME");
    ssd2.setEditable(false);
    ssd2.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID"}, new String[] { "SPEC_NAME"}, new String[] { "SPEC_ID"}, "SPEC_NAME", true));
    Column stockInputDataSet4 = new Column();
    stockInputDataSet4.setModel("PRODUCT.EDITION");
    stockInputDataSet4.setCustomEditable(true);
    // Edition is edited through a custom editor. EDITION_DESC shows its description through
    // editionDataSet.
    stockInputDataSet4.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
    stockInputDataSet4.setVisible(0);
    Column refreshBtn2 = new Column();
    refreshBtn2.setModel("SYS_CODE_DESC.EDITION_DESC");
    refreshBtn2.setEditable(false);
    refreshBtn2.setPickList(new com.borland.dx.dataset.PickListDescriptor(editionDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"}, new String[] { "EDITION"}, "DESCRIPTION", true));
    Column StockReqNum = new Column();
    StockReqNum.setModel("MRO_DTL.UNIT_PRICE");
    // Unit price and quantity each have change listeners. Either change can update the read-only
    // VAL column.
    StockReqNum.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
    Column StockTable0Column = new Column();
    StockTable0Column.setModel("MRO_DTL.QTY");
    StockTable0Column.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    Column StockTable01 = new Column();
    StockTable01.setModel("MRO_DTL.VAL");
    // Value and delivered quantity and value are read-only in the grid and are filled in by code,
    // not typed.
    StockTable01.setEditable(false);
    Column PheDtlSumDataSet = new Column();
    PheDtlSumDataSet.setModel("MRO_DTL.DELIV_QTY");
    PheDtlSumDataSet.setEditable(false);
    Column stockListBillPanel = new Column();
    stockListBillPanel.setModel("MRO_DTL.DELIV_VAL");
    stockListBillPanel.setEditable(false);
    Column systemLogCol6 = new Column();
    systemLogCol6.setModel("MRO_DTL.REMARKS");
    Column setCanAddInvoiceRadioButton = new Column();
    setCanAddInvoiceRadioButton.setModel("MRO_DTL.LINE_NUM");
    setCanAddInvoiceRadioButton.setVisible(0);
    Column modifyLogRow = new Column();
    modifyLogRow.setModel("MRO_DTL.ROW_NUM");
    modifyLogRow.setVisible(0);
    // This column has no model. It is an aggregate holding the largest LINE_NUM in the detail
    // rows, so a new row can be numbered one past it.
    Column LineNum = new Column();
    LineNum.setVisible(0);
    // The maximum aggregate gives 0 or null when there are no rows. Code that numbers new rows
    // must handle that first row.
    LineNum.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "LINE_NUM", new com.borland.dx.dataset.MaxAggOperator()));
    LineNum.setCalcType(2);
    LineNum.setWidth(6);
    LineNum.setScale(0);
    LineNum.setPrecision(6);
    LineNum.setDataType(10);
    LineNum.setColumnName("MAX_LINE_NUM");
    // Largest ROW_NUM across the detail rows, kept the same way as MAX_LINE_NUM. Width and
    // precision of 6 match it.
    Column MaxRowNum = new Column();
    MaxRowNum.setVisible(0);
    MaxRowNum.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ROW_NUM", new com.borland.dx.dataset.MaxAggOperator()));
    MaxRowNum.setCalcType(2);
    MaxRowNum.setWidth(6);
    MaxRowNum.setScale(0);
    MaxRowNum.setPrecision(6);
    MaxRowNum.setDataType(10);
    MaxRowNum.setColumnName("MAX_ROW_NUM");
    // QTY_SUM and VAL_SUM add up the detail rows, and the summary labels under the detail grid
    // show them.
    Column stockListToggleButton = new Column();
    stockListToggleButton.setModel("MRO_DTL.QTY");
    stockListToggleButton.setColumnName("QTY_SUM");
    stockListToggleButton.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "QTY", new com.borland.dx.dataset.SumAggOperator()));
    stockListToggleButton.setCalcType(2);
    Column stockListLabel = new Column();
    stockListLabel.setModel("MRO_DTL.VAL");
    stockListLabel.setColumnName("VAL_SUM");
    stockListLabel.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "VAL", new com.borland.dx.dataset.SumAggOperator()));
    stockListLabel.setCalcType(2);
    detailDataSet.setColumns(new Column[] {SBBH,
                             SystemLogCol3,
                             stockInputDataSetAction,
                             systemLogDataSetCol2,
                             stockInputDataSetReqBy,
                             IrqQtyColumn, stockInputDataSet1, optr, ssd,
                             stockListBillDtlSumDicPanel,
                             stockListColumnDataSet,
                             InputDataSetProdCode, stockListDataSet3, ssd2,
                             stockInputDataSet4, refreshBtn2,
                             StockReqNum,
                             StockTable0Column, StockTable01,
                             PheDtlSumDataSet, stockListBillPanel,
                             systemLogCol6,
                             setCanAddInvoiceRadioButton, modifyLogRow,
                             LineNum, MaxRowNum, stockListToggleButton,
                             stockListLabel});
    detailDataSet.open();
    // The navigation listener is added after open(), so opening the empty set does not fire it.
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
    bxiDataSet = new StorageDataSet();
    // The box-item set copies many detail columns, so product, colour and spec lookups act the
    // same way in both grids.
    Column clearButton = new Column();
    clearButton.setVisible(0);
    clearButton.setModel("MRO_DTL.PROD_ID");
    Column checkBoxOperationForm = new Column();
    // Only the change listener is attached to the product code here. Unlike the detail grid, it
    // has no custom-edit listener.
    checkBoxOperationForm.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
    checkBoxOperationForm.setCustomEditable(true);
    checkBoxOperationForm.setModel("PRODUCT.PROD_CODE");
    Column DetailSetCol5 = new Column();
    DetailSetCol5.setModel("MRO_BXI.PROD_CLS_ID");
    DetailSetCol5.setVisible(0);
    Column printButtonSysLogTabPane = new Column();
    printButtonSysLogTabPane.setModel("PROD_CLS.PROD_CLS_CODE");
    printButtonSysLogTabPane.setCustomEditable(true);
    printButtonSysLogTabPane.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    printButtonSysLogTabPane.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
    Column stockInputDataSetColor = new Column();
    stockInputDataSetColor.setModel("PROD_CLS.PROD_NAME");
    stockInputDataSetColor.setEditable(false);
    Column RequBXICode = new Column();
    RequBXICode.setModel("PROD_CLS.SPEC_GRP_ID");
    RequBXICode.setVisible(0);
    Column radioButtonCODCheck1 = new Column();
    radioButtonCODCheck1.setModel("PROD_CLS.QTY_DIGIT");
    radioButtonCODCheck1.setVisible(0);
    Column TdTotdEconvert = new Column();
    TdTotdEconvert.setModel("PRODUCT.COLOR_ID");
    TdTotdEconvert.setVisible(0);
    Column modifyLog4 = new Column();
    modifyLog4.setCustomEditable(true);
    modifyLog4.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    modifyLog4.setVisible(0);
    modifyLog4.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[] { "COLOR_ID"}, new String[] { "COLOR_CODE"}, new String[] { "COLOR_ID"}, "COLOR_CODE", true));
    modifyLog4.setModel("COLOR.COLOR_CODE");
    Column TtlTotalPicesECol = new Column();
    TtlTotalPicesECol.setModel("COLOR.COLOR_NAME");
    TtlTotalPicesECol.setEditable(false);
    TtlTotalPicesECol.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[] { "COLOR_ID"}, new String[] { "COLOR_NAME"}, new String[] { "COLOR_ID"}, "COLOR_NAME", true));
    Column jPanel5 = new Column();
    jPanel5.setModel("PROD_CLS.EDITION");
    jPanel5.setCustomEditable(true);
    jPanel5.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
    jPanel5.setVisible(0);
    Column modifyLog52 = new Column();
    modifyLog52.setModel("SYS_CODE_DESC.EDITION_DESC");
    modifyLog52.setEditable(false);
    modifyLog52.setPickList(new com.borland.dx.dataset.PickListDescriptor(editionDataSet, new String[] { "CODE"}, new String[] { "DESCRIPTION"}, new String[] { "EDITION"}, "DESCRIPTION", true));
    Column toDoubleConvert2 = new Column();
    toDoubleConvert2.setModel("MRO_DTL.UNIT_PRICE");
    Column modifyLog51 = new Column();
    modifyLog51.setModel("MRO_BXI.EGN_STR");
    modifyLog51.setVisible(0);
    Column systemLogCol62 = new Column();
    systemLogCol62.setModel("MRO_BXI.SAT_ID");
    systemLogCol62.setVisible(0);
    Column systemLogCol61 = new Column();
    systemLogCol61.setModel("SAT.SAT_NUM");
    // SAT_NUM is forced to upper case as it is typed, so lookups by number do not depend on case.
    systemLogCol61.setCharacterCase(CharacterCase.upperCase);
    Column systemLogCol6A = new Column();
    systemLogCol6A.setModel("SAT.SAT_NAME");
    systemLogCol6A.setPickList(new com.borland.dx.dataset.PickListDescriptor(satDataSet, new String[] { "SAT_ID"}, new String[] { "SAT_NAME"}, new String[] { "SAT_ID"}, "SAT_NAME", true));
    systemLogCol6A.setEditable(false);
    systemLogCol6A.setVisible(0);
    // These spec columns are renamed with a BLK_ prefix so they can sit next to the product's own
    // SPEC_ID and SPEC_NUM without a name clash.
    Column systemLogCol67 = new Column();
    systemLogCol67.setModel("SPEC.SPEC_ID");
    systemLogCol67.setColumnName("BLK_SPEC_ID");
    systemLogCol67.setVisible(0);
    Column modifyLog3 = new Column();
    modifyLog3.setModel("SPEC.SPEC_NUM");
    modifyLog3.setColumnName("BLK_SPEC_NUM");
    modifyLog3.setCustomEditable(true);
    modifyLog3.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
    modifyLog3.setVisible(0);
    Column systemLogCol63 = new Column();
    systemLogCol63.setModel("SPEC.SPEC_NAME");
    systemLogCol63.setColumnName("BLK_SPEC_NAME");
    systemLogCol63.setEditable(false);
    // The BLK spec name resolves from BLK_SPEC_ID, not SPEC_ID, so it follows the chosen block
    // spec rather than the product spec.
    systemLogCol63.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID"}, new String[] { "SPEC_NAME"}, new String[] { "BLK_SPEC_ID"}, "SPEC_NAME", true));
    systemLogCol63.setVisible(0);
    Column stockInputDataSetSpec = new Column();
    stockInputDataSetSpec.setModel("MRO_BXI.UNIT_QTY");
    stockInputDataSetSpec.setVisible(0);
    Column jCheckBox4 = new Column();
    jCheckBox4.setModel("MRO_BXI.BOX");
    // A change in box count goes to a listener. It can then recompute the per-box columns below.
    jCheckBox4.addColumnChangeListener(new BxiDataSetBoxColumnChangeListener());
    Column Dtl_QtyColumn = new Column();
    Dtl_QtyColumn.setModel("MRO_DTL.QTY");
    Dtl_QtyColumn.setColumnName("BOX_QTY");
    Dtl_QtyColumn.setEditable(false);
    // Calc type 1 makes BOX_QTY and BOX_VAL calculated per row, not stored. They are read-only.
    Dtl_QtyColumn.setCalcType(1);
    Column Dtl_ValColumn = new Column();
    Dtl_ValColumn.setModel("MRO_DTL.VAL");
    Dtl_ValColumn.setColumnName("BOX_VAL");
    Dtl_ValColumn.setEditable(false);
    Dtl_ValColumn.setCalcType(1);
    Column StockInputDtlOperTimeCol = new Column();
    StockInputDtlOperTimeCol.setModel("PRODUCT.SPEC_ID");
    StockInputDtlOperTimeCol.setVisible(0);
    Column stockInputDataSetOperator = new Column();
    stockInputDataSetOperator.setModel("SPEC.SPEC_NUM");
    stockInputDataSetOperator.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID"}, new String[] { "SPEC_NUM"}, new String[] { "SPEC_ID"}, "SPEC_NUM", true));
    stockInputDataSetOperator.setVisible(0);
    Column StockInputDataSetChecker = new Column();
    StockInputDataSetChecker.setModel("EGN_TBL_DTL.QTY");
    // The EGN_TBL_DTL.QTY column has its own change listener, so edits made in it can flow back
    // into box totals.
    StockInputDataSetChecker.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
    Column InDlgLockBTN = new Column();
    InDlgLockBTN.setModel("MRO_DTL.VAL");
    InDlgLockBTN.setEditable(false);
    Column InputDataSetModQty = new Column();
    InputDataSetModQty.setModel("MRO_BXI.DELIV_BOX");
    InputDataSetModQty.setEditable(false);
    Column StockReqNumColumn = new Column();
    StockReqNumColumn.setModel("MRO_DTL.DELIV_QTY");
    StockReqNumColumn.setColumnName("DELIV_BOX_QTY");
    StockReqNumColumn.setEditable(false);
    // Delivered box quantity and value are calculated per row, like BOX_QTY and BOX_VAL.
    StockReqNumColumn.setCalcType(1);
    Column StockInputDtl = new Column();
    StockInputDtl.setModel("MRO_DTL.DELIV_VAL");
    StockInputDtl.setColumnName("DELIV_BOX_VAL");
    StockInputDtl.setEditable(false);
    StockInputDtl.setCalcType(1);
    Column stockInputDataSetCol3 = new Column();
    stockInputDataSetCol3.setModel("MRO_BXI.REMARKS");
    Column LineNum1 = new Column();
    LineNum1.setModel("MRO_BXI.LINE_NUM");
    LineNum1.setVisible(0);
    // This is the highest LINE_NUM in the box-item rows. It is used the same way as the detail
    // MAX_LINE_NUM.
    Column MaxLineNum = new Column();
    MaxLineNum.setVisible(0);
    MaxLineNum.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "LINE_NUM", new com.borland.dx.dataset.MaxAggOperator()));
    MaxLineNum.setCalcType(2);
    MaxLineNum.setWidth(6);
    MaxLineNum.setScale(0);
    MaxLineNum.setPrecision(6);
    MaxLineNum.setDataType(10);
    MaxLineNum.setColumnName("MAX_LINE_NUM");

    // The box, quantity and value sums add up the box-item rows and are kept hidden from the grid.
    Column BoxSumCol = new Column();
    BoxSumCol.setVisible(0);
    BoxSumCol.setModel("MRO_BXI.BOX");
    BoxSumCol.setColumnName("BOX_SUM");
    BoxSumCol.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "BOX",
        new com.borland.dx.dataset.SumAggOperator()));
    BoxSumCol.setCalcType(2);

    Column BdQtyCol = new Column();
    BdQtyCol.setVisible(0);
    BdQtyCol.setModel("MRO_DTL.QTY");
    BdQtyCol.setColumnName("BOX_QTY_SUM");
    // It sums the calculated BOX_QTY column, so its value depends on the per-row calculation
    // above.
    BdQtyCol.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "BOX_QTY",
        new com.borland.dx.dataset.SumAggOperator()));
    BdQtyCol.setCalcType(2);

    Column BdValCol = new Column();
    BdValCol.setVisible(0);
    BdValCol.setModel("MRO_DTL.VAL");
    BdValCol.setColumnName("BOX_VAL_SUM");
    BdValCol.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "BOX_VAL",
        new com.borland.dx.dataset.SumAggOperator()));
    BdValCol.setCalcType(2);

    bxiDataSet.setColumns(new Column[] {clearButton, checkBoxOperationForm,
                          DetailSetCol5, printButtonSysLogTabPane,
                          stockInputDataSetColor,
                          RequBXICode, radioButtonCODCheck1, TdTotdEconvert,
                          modifyLog4, TtlTotalPicesECol,
                          jPanel5, modifyLog52,
                          toDoubleConvert2, modifyLog51, systemLogCol62,
                          systemLogCol61, systemLogCol6A, systemLogCol67,
                          modifyLog3, systemLogCol63,
                          StockInputDtlOperTimeCol, stockInputDataSetOperator,
                          stockInputDataSetSpec, StockInputDataSetChecker,
                          InDlgLockBTN, jCheckBox4, Dtl_QtyColumn,
                          Dtl_ValColumn, InputDataSetModQty,
                          StockReqNumColumn, StockInputDtl,
                          stockInputDataSetCol3, LineNum1,
                          MaxLineNum, BoxSumCol, BdQtyCol, BdValCol});
    // The box-item set is opened before bxiTdDataSet wraps it below.
    bxiDataSet.open();

    this.setTitle(DataModel.getDefault().getCaption("MRO"));
    GridBagLayout gridBagLayout22 = new GridBagLayout();
    // Spacer columns and rows are 5 pixels wide. Components go at indexes 1-2, 4-5, 7-8 and 10-11,
    // in caption-then-value pairs.
    gridBagLayout22.rowHeights = new int[] {5, 0, 5};
    gridBagLayout22.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    detailSummaryExtendedPanel.setLayout(gridBagLayout22);
    formFooterPanel.setLayout(new BorderLayout());
    formPane.setResizeWeight(0.0);
    GridBagLayout masterPanelLayout = new GridBagLayout();
    // The master panel uses three caption/field pairs per row, with 5-pixel gaps between them
    // (columns 0, 3, 6 and 9, and every odd row).
    masterPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    masterPanelLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5};
    masterPanel.setLayout(masterPanelLayout);
    // Preferred sizes scale with row height, so the tables keep their proportions at any font
    // size. For example, a 16-pixel row gives a 192x160 list.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,
        listTable.getRowHeight() * 10));
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() *
        32, detailTable.getRowHeight() * 13));

    mroNumLabel = new JLabel();
    mroNumLabel.setText(DataModel.getDefault().getLabel("MRO.MRO_NUM"));
    masterPanel.add(mroNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    mroNumField = new JdbTextField();
    mroNumField.setDataSet(masterDataSet);
    mroNumField.setEditable(false);
    mroNumField.setColumnName("MRO_NUM");
    mroNumField.setColumns(10);
    masterPanel.add(mroNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                                 GridBagConstraints.CENTER,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("MRO.DOC_DATE"));
    masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    docDateField = new JdbTextField();
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    docDateField.setColumns(10);
    masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                                 GridBagConstraints.CENTER,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    mroTypeLabel = new JLabel();
    mroTypeLabel.setForeground(SystemColor.activeCaption);
    mroTypeLabel.setText(DataModel.getDefault().getLabel("MRO.MRO_TYPE"));
    masterPanel.add(mroTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    mroTypeComboBox = new JdbComboBox();
    mroTypeComboBox.setDataSet(masterDataSet);
    mroTypeComboBox.setColumnName("MRO_TYPE_DESC");
    // The prototype value sizes the combo box to fit 8 characters, whatever the longest
    // description is.
    mroTypeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    masterPanel.add(mroTypeComboBox, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
                                                 GridBagConstraints.CENTER,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    mfoNumLabel = new JLabel();
    mfoNumLabel.setText(DataModel.getDefault().getLabel("MRO.MFO_NUM"));
    // The label spans one column. Its HORIZONTAL fill is the only thing that differs from the
    // other labels.
    masterPanel.add(mfoNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    mfoNumPanel = new JPanel();
    mfoNumPanel.setLayout(new BorderLayout());
    // The number field and find button share one cell, inside a BorderLayout panel with the button
    // on the east side.
    masterPanel.add(mfoNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.CENTER,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    mfoNumField = new JdbTextField();
    mfoNumField.setColumns(10);
    mfoNumField.setDataSet(masterDataSet);
    mfoNumField.setColumnName("MFO_NUM");
    mfoNumField.addMouseListener(new MfoNumFieldMouseListener());
    mfoNumPanel.add(mfoNumField);
    mfoNumButton = new JdbButton();
    mfoNumButton.setDataSet(masterDataSet);
    mfoNumButton.setColumnName("MFO_NUM");
    mfoNumButton.setMargin(new Insets(0, 0, 0, 0));
    // The button is bound to the same column as the field, so clicking it triggers that column's
    // custom-edit listener.
    mfoNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    mfoNumPanel.add(mfoNumButton, BorderLayout.EAST);
    reqdDateLabel = new JLabel();
    reqdDateLabel.setText(DataModel.getDefault().getLabel("MRO.REQD_DATE"));
    masterPanel.add(reqdDateLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    reqdDatePicker = new JdbDatePicker();
    reqdDatePicker.setDataSet(masterDataSet);
    reqdDatePicker.setColumnName("REQD_DATE");
    masterPanel.add(reqdDatePicker, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.CENTER,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNumLabel = new JLabel();
    delivWarehNumLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
    masterPanel.add(delivWarehNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNumPanel = new JPanel();
    delivWarehNumPanel.setLayout(new BorderLayout());
    masterPanel.add(delivWarehNumPanel, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
                                                 GridBagConstraints.CENTER,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNumField = new JdbTextField();
    delivWarehNumField.setColumns(8);
    delivWarehNumField.setDataSet(masterDataSet);
    delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
    delivWarehNumPanel.add(delivWarehNumField);
    delivWarehNumButton = new JdbButton();
    delivWarehNumButton.setDataSet(masterDataSet);
    delivWarehNumButton.setColumnName("DELIV_WAREH_NUM");
    delivWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
    delivWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    delivWarehNumPanel.add(delivWarehNumButton, BorderLayout.EAST);
    delivWarehNameLabel = new JLabel();
    delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
    masterPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNameField = new JdbTextField();
    delivWarehNameField.setDataSet(masterDataSet);
    delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
    delivWarehNameField.setEditable(false);
    // The name field spans four grid columns, from 5 to 8, so it lines up with the full width of
    // the row above.
    masterPanel.add(delivWarehNameField, new GridBagConstraints(5, 4, 4, 1, 1.0, 0.0,
                                                 GridBagConstraints.CENTER,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(0, 0, 0, 0), 0, 0));
    qtySumCaptionLabel = new JLabel();
    detailSummaryExtendedPanel.add(qtySumCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    qtySumCaptionLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_QTY"));
    qtySumLabel = new JdbLabel();
    qtySumLabel.setDataSet(detailDataSet);
    qtySumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(qtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.
            CENTER,
            GridBagConstraints.
            NONE,
            new Insets(0, 0, 0, 0), 0,
            0));
    valSumCaptionLabel = new JLabel();
    detailSummaryExtendedPanel.add(valSumCaptionLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    valSumCaptionLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_VAL"));
    valSumLabel = new JdbLabel();
    valSumLabel.setDataSet(detailDataSet);
    valSumLabel.setColumnName("VAL_SUM");
    detailSummaryExtendedPanel.add(valSumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    bxiPanel = new JPanel();
    bxiPanel.setLayout(new BorderLayout());
    // The box-item tab is added first, so it comes before the basic, control and remarks tabs in
    // the detail pane.
    detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"),
                      null, bxiPanel, null);
    // The toolbar title is a caption pattern filled with the box-item caption, formatted with
    // MessageFormat.
    bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption(
        "TOOL_BAR_OF"), new String[] {DataModel.getDefault().getCaption(
        "BXI")}));
    bxiPanel.add(bxiToolBar, BorderLayout.NORTH);
    bxiNewButton = new JButton();
    bxiNewButton.setAction(bxiNewAction);
    // The text is cleared after setAction, because setAction copies the action's name. Only the
    // icon is then shown.
    bxiNewButton.setText("");
    bxiToolBar.add(bxiNewButton);
    bxiDeleteButton = new JButton();
    bxiDeleteButton.setAction(bxiDeleteAction);
    bxiDeleteButton.setText("");
    bxiToolBar.add(bxiDeleteButton);
    bxiClearButton = new JButton();
    bxiClearButton.setAction(bxiClearAction);
    bxiClearButton.setText("");
    bxiToolBar.add(bxiClearButton);
    bxiToolBar.addSeparator();
    bxiAssisInputCheckBox = new JCheckBox();
    // The listener is added before the panel exists. It only runs when the user toggles the box,
    // and by then the panel has been built.
    bxiAssisInputCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
    bxiAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    bxiToolBar.add(bxiAssisInputCheckBox);
    bxiTablePane = new TableScrollPane();
    bxiPanel.add(bxiTablePane);
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");
    // detailTdDataSet is created here but, in the code shown, is not bound to a data set. The bxi
    // keys validator needs its listener at line 875.
    detailTdDataSet = new TdDataSet();
    detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
    detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
    bxiTdDataSet = new TdDataSet();
    bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    // The keys validator delegates to detailTdDataSet, so it is registered after that set's
    // validator exists.
    bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
    // The column, load and store listeners are added before setDataSet, so they are in place
    // before bxiDataSet feeds rows through.
    bxiTdDataSet.setDataSet(bxiDataSet);
    bxiTablePane.setViewportView(bxiTable);
    bxiTablePane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32,
                                        bxiTable.getRowHeight() * 13));
    // The table is bound to the wrapping TdDataSet, not straight to bxiDataSet, so the load and
    // store listeners see every row.
    bxiTable.setDataSet(bxiTdDataSet);
    bxiFooterPanel = new JPanel();
    bxiFooterPanel.setLayout(new BorderLayout());
    bxiPanel.add(bxiFooterPanel, BorderLayout.SOUTH);
    bxiSummaryPanel = new JPanel();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    gridBagLayout2.rowHeights = new int[] {5, 0, 5};
    gridBagLayout2.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    bxiSummaryPanel.setLayout(gridBagLayout2);
    bxiFooterPanel.add(bxiSummaryPanel, BorderLayout.WEST);
    bxiBoxSumCaptionLabel = new JLabel();
    bxiSummaryPanel.add(bxiBoxSumCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    bxiBoxSumCaptionLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_BOX"));
    bxiBoxSumLabel = new JdbLabel();
    bxiBoxSumLabel.setDataSet(bxiTdDataSet);
    bxiSummaryPanel.add(bxiBoxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    // The summary labels start at "0" and show that until a bound value replaces it.
    bxiBoxSumLabel.setText("0");
    bxiQtySumCaptionLabel = new JLabel();
    bxiQtySumCaptionLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_QTY"));
    bxiSummaryPanel.add(bxiQtySumCaptionLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    bxiQtySumLabel = new JdbLabel();
    bxiQtySumLabel.setDataSet(bxiTdDataSet);
    bxiSummaryPanel.add(bxiQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    bxiQtySumLabel.setText("0");
    bxiValSumCaptionLabel = new JLabel();
    bxiValSumCaptionLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_VAL"));
    bxiSummaryPanel.add(bxiValSumCaptionLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.NONE,
                                      new Insets(0, 0, 0, 0), 0, 0));
    bxiValSumLabel = new JdbLabel();
    bxiValSumLabel.setDataSet(bxiTdDataSet);
    bxiSummaryPanel.add(bxiValSumLabel, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    bxiValSumLabel.setText("0");
    bxiTtlDelivBoxCaptionLabel = new JLabel();
    bxiSummaryPanel.add(bxiTtlDelivBoxCaptionLabel, new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlDelivBoxCaptionLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_DELIV_BOX"));
    bxiTtlDelivBoxLabel = new JdbLabel();
    // The delivered box total comes from the master row, not from the box-item rows, unlike the
    // sums beside it.
    bxiTtlDelivBoxLabel.setDataSet(masterDataSet);
    bxiTtlDelivBoxLabel.setColumnName("TTL_DELIV_BOX");
    bxiSummaryPanel.add(bxiTtlDelivBoxLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlDelivBoxLabel.setText("0");
    bxiLineCountPanel = new JPanel();
    GridBagLayout lineCountPanelLayout = new GridBagLayout();
    lineCountPanelLayout.rowHeights = new int[] {5, 0, 5};
    lineCountPanelLayout.columnWidths = new int[] {5, 0, 0, 5};
    bxiLineCountPanel.setLayout(lineCountPanelLayout);
    bxiFooterPanel.add(bxiLineCountPanel, BorderLayout.EAST);
    bxiLineCountCaptionLabel = new JLabel();
    bxiLineCountCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    bxiLineCountPanel.add(bxiLineCountCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    bxiLineCountLabel = new JLabel();
    // The line count label is not bound to data. Code must set its text whenever the box-item rows
    // change.
    bxiLineCountLabel.setText("0");
    bxiLineCountPanel.add(bxiLineCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    bxiAssistancePanel = new JPanel();
    bxiAssistancePanel.setLayout(new BorderLayout());
    bxiFooterPanel.add(bxiAssistancePanel, BorderLayout.NORTH);
    productBxiInputPanel = new ProductBxiInputPanel();
    // Hidden until the box-item assistance check box is ticked.
    productBxiInputPanel.setVisible(false);
    bxiAssistancePanel.add(productBxiInputPanel, BorderLayout.SOUTH);

    detailToolBar.addSeparator();
    detailAssisInfoCheckBox = new JCheckBox();
    detailAssisInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
    detailAssisInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
    detailToolBar.add(detailAssisInfoCheckBox);
    detailAssisInputCheckBox = new JCheckBox();
    detailAssisInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
    detailAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    detailToolBar.add(detailAssisInputCheckBox);
    detailSpreadedCheckBox = new JCheckBox();
    // The spread-out check box uses an action listener, so only user clicks change it, not
    // setSelected calls.
    detailSpreadedCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
    detailSpreadedCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    detailToolBar.add(detailSpreadedCheckBox);
    basicInfoPanel = new JPanel();
    GridBagLayout basicInfoLayout = new GridBagLayout();
    // Rows alternate between 5-pixel gaps and content. Content sits on odd rows 1 to 11, and row
    // 12 holds the filler that takes up extra height.
    basicInfoLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5,
        0, 5, 0, 5};
    basicInfoLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    basicInfoPanel.setLayout(basicInfoLayout);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
                      basicInfoPanel, null);

    wsNumLabel = new JLabel();
    wsNumLabel.setText(DataModel.getDefault().getLabel("WORKSHOP.WS_NUM"));
    basicInfoPanel.add(wsNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                          GridBagConstraints.WEST,
                                          GridBagConstraints.NONE,
                                          new Insets(0, 0, 0, 0), 0, 0));

    wsNumPanel = new JPanel();
    wsNumPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(wsNumPanel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));

    wsNumField = new JdbTextField();
    wsNumField.setDataSet(masterDataSet);
    wsNumField.setColumnName("WS_NUM");
    wsNumPanel.add(wsNumField);

    wsNumButton = new JdbButton();
    wsNumButton.setDataSet(masterDataSet);
    wsNumButton.setColumnName("WS_NUM");
    wsNumButton.setMargin(new Insets(0, 0, 0, 0));
    wsNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    wsNumPanel.add(wsNumButton,BorderLayout.EAST);

    wsNameLabel = new JLabel();
    wsNameLabel.setText(DataModel.getDefault().getLabel("WORKSHOP.WS_NAME"));
    basicInfoPanel.add(wsNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

    wsNameField = new JdbTextField();
    wsNameField.setDataSet(masterDataSet);
    wsNameField.setColumnName("WS_NAME");
    wsNameField.setEditable(false);
    basicInfoPanel.add(wsNameField, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(0, 0, 0, 0), 0, 0));

    dmdUnitNumLabel = new JLabel();
    dmdUnitNumLabel.setText(DataModel.getDefault().getLabel("DMD_UNIT.DMD_UNIT_NUM"));
    basicInfoPanel.add(dmdUnitNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));

    dmdUnitNumPanel = new JPanel();
    dmdUnitNumPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(dmdUnitNumPanel, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));

    dmdUnitNumField = new JdbTextField();
    dmdUnitNumField.setDataSet(masterDataSet);
    dmdUnitNumField.setColumnName("DMD_UNIT_NUM");
    dmdUnitNumPanel.add(dmdUnitNumField);

    dmdUnitNumButton = new JdbButton();
    dmdUnitNumButton.setDataSet(masterDataSet);
    dmdUnitNumButton.setColumnName("DMD_UNIT_NUM");
    dmdUnitNumButton.setMargin(new Insets(0, 0, 0, 0));
    dmdUnitNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    dmdUnitNumPanel.add(dmdUnitNumButton, BorderLayout.EAST);

    dmdUnitNameLabel = new JLabel();
    dmdUnitNameLabel.setText(DataModel.getDefault().getLabel("DMD_UNIT.DMD_UNIT_NAME"));
    basicInfoPanel.add(dmdUnitNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

    dmdUnitNameField = new JdbTextField();
    dmdUnitNameField.setDataSet(masterDataSet);
    dmdUnitNameField.setColumnName("DMD_UNIT_NAME");
    dmdUnitNameField.setEditable(false);
    basicInfoPanel.add(dmdUnitNameField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(0, 0, 0, 0), 0, 0));

    dmdWarehNumLabel = new JLabel();
    dmdWarehNumLabel.setText(DataModel.getDefault().getLabel("DMD_WAREH.DMD_WAREH_NUM"));
    basicInfoPanel.add(dmdWarehNumLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

    dmdWarehNumPanel = new JPanel();
    dmdWarehNumPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(dmdWarehNumPanel, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));

    dmdWarehNumField = new JdbTextField();
    dmdWarehNumField.setDataSet(masterDataSet);
    dmdWarehNumField.setColumnName("DMD_WAREH_NUM");
    dmdWarehNumPanel.add(dmdWarehNumField);

    dmdWarehNumButton = new JdbButton();
    dmdWarehNumButton.setDataSet(masterDataSet);
    dmdWarehNumButton.setColumnName("DMD_WAREH_NUM");
    dmdWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
    dmdWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    dmdWarehNumPanel.add(dmdWarehNumButton, BorderLayout.EAST);

    dmdWarehNameLabel = new JLabel();
    dmdWarehNameLabel.setText(DataModel.getDefault().getLabel("DMD_WAREH.DMD_WAREH_NAME"));
    basicInfoPanel.add(dmdWarehNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

    dmdWarehNameField = new JdbTextField();
    dmdWarehNameField.setDataSet(masterDataSet);
    dmdWarehNameField.setColumnName("DMD_WAREH_NAME");
    dmdWarehNameField.setEditable(false);
    basicInfoPanel.add(dmdWarehNameField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(0, 0, 0, 0), 0, 0));

    exMroNumLabel = new JLabel();
    exMroNumLabel.setText(DataModel.getDefault().getLabel("MRO.EX_MRO_NUM"));
    basicInfoPanel.add(exMroNumLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

    exMroNumField = new JdbTextField();
    exMroNumField.setDataSet(masterDataSet);
    exMroNumField.setColumnName("EX_MRO_NUM");
    basicInfoPanel.add(exMroNumField, new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));

    ttlQtyLabel = new JLabel();
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_QTY"));
    basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

    ttlQtyField = new JdbTextField();
    ttlQtyField.setDataSet(masterDataSet);
    ttlQtyField.setColumnName("TTL_QTY");
    ttlQtyField.setEditable(false);
    ttlQtyField.setColumns(8);
    basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(0, 0, 0, 0), 0, 0));

    ttlValLabel = new JLabel();
    ttlValLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_VAL"));
    basicInfoPanel.add(ttlValLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.WEST,
                                      GridBagConstraints.NONE,
                                      new Insets(0, 0, 0, 0), 0, 0));

    ttlValField = new JdbTextField();
    ttlValField.setDataSet(masterDataSet);
    ttlValField.setColumnName("TTL_VAL");
    ttlValField.setEditable(false);
    ttlValField.setColumns(8);
    basicInfoPanel.add(ttlValField, new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(0, 0, 0, 0), 0, 0));

    ttlBoxLabel = new JLabel();
    ttlBoxLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_BOX"));
    basicInfoPanel.add(ttlBoxLabel, new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.WEST,
                                      GridBagConstraints.NONE,
                                      new Insets(0, 0, 0, 0), 0, 0));

    ttlBoxField = new JdbTextField();
    ttlBoxField.setDataSet(masterDataSet);
    ttlBoxField.setColumnName("TTL_BOX");
    ttlBoxField.setEditable(false);
    ttlBoxField.setColumns(8);
    basicInfoPanel.add(ttlBoxField, new GridBagConstraints(8, 7, 1, 1, 1.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(0, 0, 0, 0), 0, 0));

    ttlDelivQtyLabel = new JLabel();
    ttlDelivQtyLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_DELIV_QTY"));
    basicInfoPanel.add(ttlDelivQtyLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

    ttlDelivQtyField = new JdbTextField();
    ttlDelivQtyField.setDataSet(masterDataSet);
    ttlDelivQtyField.setColumnName("TTL_DELIV_QTY");
    ttlDelivQtyField.setEditable(false);
    ttlDelivQtyField.setColumns(8);
    basicInfoPanel.add(ttlDelivQtyField, new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(0, 0, 0, 0), 0, 0));

    ttlDelivValLabel = new JLabel();
    ttlDelivValLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_DELIV_VAL"));
    basicInfoPanel.add(ttlDelivValLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

    ttlDelivValField = new JdbTextField();
    ttlDelivValField.setDataSet(masterDataSet);
    ttlDelivValField.setColumnName("TTL_DELIV_VAL");
    ttlDelivValField.setEditable(false);
    ttlDelivValField.setColumns(8);
    basicInfoPanel.add(ttlDelivValField, new GridBagConstraints(5, 9, 1, 1, 1.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(0, 0, 0, 0), 0, 0));

    ttlDelivBoxLabel = new JLabel();
    ttlDelivBoxLabel.setText(DataModel.getDefault().getLabel("MRO.TTL_DELIV_BOX"));
    basicInfoPanel.add(ttlDelivBoxLabel, new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

    ttlDelivBoxField = new JdbTextField();
    ttlDelivBoxField.setDataSet(masterDataSet);
    ttlDelivBoxField.setColumnName("TTL_DELIV_BOX");
    ttlDelivBoxField.setEditable(false);
    ttlDelivBoxField.setColumns(8);
    basicInfoPanel.add(ttlDelivBoxField, new GridBagConstraints(8, 9, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));

    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("MRO.OP_TIME"));
    basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

    opTimeField = new JdbTextField();
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    opTimeField.setColumns(8);
    basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 0, 0, 0), 0, 0));

    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("MRO.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.WEST,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));

    chkTimeField = new JdbTextField();
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setEditable(false);
    chkTimeField.setColumns(8);
    chkTimeField.setColumnName("CHK_TIME");
    basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 11, 1, 1, 1.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(0, 0, 0, 0), 0, 0));

    basicInfoFillerPanel = new JPanel();
    // The filler spans all ten columns with a vertical weight of 1, which pushes the fields to the
    // top of the tab.
    basicInfoPanel.add(basicInfoFillerPanel, new GridBagConstraints(0, 12, 10, 1, 0.0, 1.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets(0, 0, 0, 0), 0,
                                               0));

    controlInfoPanel = new JPanel();
    GridBagLayout controlInfoLayout = new GridBagLayout();
    controlInfoLayout.rowHeights = new int[] {5, 0, 5};
    controlInfoLayout.columnWidths = new int[] {5, 0, 0, 5};
    controlInfoPanel.setLayout(controlInfoLayout);
    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"),
                      null, controlInfoPanel, null);

    bxiEnabledLabel = new JLabel();
    bxiEnabledLabel.setForeground(SystemColor.activeCaption);
    bxiEnabledLabel.setText(DataModel.getDefault().getLabel("MRO.BXI_ENABLED"));
    controlInfoPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.WEST,
                                      GridBagConstraints.NONE,
                                      new Insets(0, 0, 0, 0), 0, 0));

    bxiEnabledComboBox = new JdbComboBox();
    bxiEnabledComboBox.setDataSet(masterDataSet);
    bxiEnabledComboBox.setColumnName("BXI_ENABLED_DESC");
    bxiEnabledComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 6));
    controlInfoPanel.add(bxiEnabledComboBox, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                      GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL,
                                      new Insets(0, 0, 0, 0), 0, 0));

    controlInfoFillerPanel = new JPanel();
    controlInfoFillerPanel.setLayout(new BorderLayout());
    // The filler at (3,2) takes the extra space in both directions, which keeps the combo box in
    // the top-left corner.
    controlInfoPanel.add(controlInfoFillerPanel, new GridBagConstraints(3, 2, 1, 1, 1.0, 1.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.BOTH,
                                       new Insets(0, 0, 0, 0), 0, 0));

    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("MRO.REMARKS"), null, remarksPanel, null);
    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane);
    remarksTextArea = new JdbTextArea();
    remarksTextArea.setDataSet(masterDataSet);
    remarksTextArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksTextArea);

    detailAssistancePanel = new JPanel();
    detailAssistancePanel.setLayout(new BorderLayout());
    detailFooterPanel.add(detailAssistancePanel, BorderLayout.NORTH);
    pssInfoPanel = new PssInfoPanel();
    detailAssistancePanel.add(pssInfoPanel, BorderLayout.NORTH);
    // Both assistance panels start hidden. Their check boxes turn them on.
    pssInfoPanel.setVisible(false);
    productInputPanel = new ProductInputPanel();
    detailAssistancePanel.add(productInputPanel, BorderLayout.SOUTH);
    productInputPanel.setVisible(false);

    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    // setAction replaces the text set just before with the action's name. Resume and abolish set
    // the text after the action, so the caption wins there.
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
    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);

    statusPanel = new JPanel();
    // The status panel shows progress and always contains both the suspended and cancelled labels.
    // Other code has to hide the ones that do not apply.
    formFooterPanel.add(statusPanel, BorderLayout.WEST);
    progressLabel = new JdbLabel();
    statusPanel.add(progressLabel);
    progressLabel.setDataSet(masterDataSet);
    progressLabel.setColumnName("PROGRESS_DESC");
    suspendedLabel = new JLabel();
    suspendedLabel.setForeground(SystemColor.RED);
    statusPanel.add(suspendedLabel);
    suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
    cancelledLabel = new JLabel();
    cancelledLabel.setForeground(SystemColor.RED);
    statusPanel.add(cancelledLabel);
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

    operatorPanel = new JPanel();
    GridBagLayout operatorPanelLayout = new GridBagLayout();
    operatorPanelLayout.rowHeights = new int[] {5, 0, 5};
    // Gaps come before the number and before the name for both operator and checker. The checker
    // group starts at column 6.
    operatorPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
    operatorPanel.setLayout(operatorPanelLayout);
    formFooterPanel.add(operatorPanel, BorderLayout.EAST);
    oprCaptionLabel = new JLabel();
    operatorPanel.add(oprCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    oprCaptionLabel.setText(DataModel.getDefault().getLabel("OPR"));
    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    operatorPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel = new JdbLabel();
    operatorPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");

    chkrCaptionLabel = new JLabel();
    operatorPanel.add(chkrCaptionLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    chkrCaptionLabel.setText(DataModel.getDefault().getLabel("CHKR"));

    // The checker number label is only a local variable, so nothing else in the class can reach it
    // later.
    JdbLabel Label51 = new JdbLabel();
    Label51.setDataSet(masterDataSet);
    Label51.setColumnName("CHKR_NUM");
    operatorPanel.add(Label51, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.NONE,
                                                  new Insets(0, 0, 0, 0), 0,
                                                  0));

    chkrNameLabel = new JdbLabel();
    operatorPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.NONE,
                                       new Insets(0, 0, 0, 0), 0, 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");
    detailSummaryFillerPanel = new JPanel();
    // With a horizontal weight of 1, the filler in the last column pushes the summary labels to
    // the left.
    detailSummaryExtendedPanel.add(detailSummaryFillerPanel,
        new GridBagConstraints(12, 1, 1, 1, 1.0, 0.0,
                               GridBagConstraints.CENTER,
                               GridBagConstraints.NONE,
                               new Insets(0, 0, 0, 0), 0, 0));
    GridBagLayout footerExtendedLayout = new GridBagLayout();
    footerExtendedLayout.columnWidths = new int[] {
        5, 0, 0, 5, 0, 0, 5
    };
    footerExtendedPanel.setLayout(footerExtendedLayout);
    ttlQtySumCaptionLabel = new JLabel();
    ttlQtySumCaptionLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(ttlQtySumCaptionLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlQtySumLabel = new JdbLabel();
    // The text is set before binding. After setColumnName, the bound aggregate replaces it.
    ttlQtySumLabel.setText("0");
    ttlQtySumLabel.setDataSet(masterDataSet);
    ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlValSumCaptionLabel = new JLabel();
    ttlValSumCaptionLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    footerExtendedPanel.add(ttlValSumCaptionLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    ttlValSumLabel = new JdbLabel();
    ttlValSumLabel.setText("0");
    ttlValSumLabel.setDataSet(masterDataSet);
    ttlValSumLabel.setColumnName("TTL_VAL_SUM");
    footerExtendedPanel.add(ttlValSumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
    footerFillerPanel = new JPanel();
    footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));
  }

}
