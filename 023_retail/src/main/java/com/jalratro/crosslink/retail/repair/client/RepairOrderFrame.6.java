package com.jalratro.crosslink.retail.repair.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.text.MessageFormat;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class RepairOrderFrame extends MasterDetailFrame {
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private RegisterAction registerAction = new RegisterAction();
  private DeregisterAction deregisterAction = new DeregisterAction();
  private SettleAction settleAction = new SettleAction();
  private UnsettleAction unsettleAction = new UnsettleAction();

  private AdmitAction admitAction = new AdmitAction();
  private UnadmitAction unadmitAction = new UnadmitAction();
  private SuggestAction suggestAction = new SuggestAction();
  private UnsuggestAction unsuggestAction = new UnsuggestAction();
  private JudgeAction judgeAction = new JudgeAction();
  private UnjudgeAction unjudgeAction = new UnjudgeAction();
  private AgreeAction agreeAction = new AgreeAction();
  private UnagreeAction unagreeAction = new UnagreeAction();
  private RepairAction repairAction = new RepairAction();
  private UnrepairAction unrepairAction = new UnrepairAction();
  private RecheckAction recheckAction = new RecheckAction();
  private UnrecheckAction unrecheckAction = new UnrecheckAction();
  private ReclaimAction reclaimAction = new ReclaimAction();
  private UnreclaimAction unreclaimAction = new UnreclaimAction();
  private ReissueAction reissueAction = new ReissueAction();
  private UnreissueAction unreissueAction = new UnreissueAction();
  private ReplaceAction replaceAction = new ReplaceAction();
  private UnreplaceAction unreplaceAction = new UnreplaceAction();
  private ReturnAction returnAction = new ReturnAction();
  private UnreturnAction unreturnAction = new UnreturnAction();
  private TransferInAction transferInAction = new TransferInAction();
  private UntransferInAction untransferInAction = new UntransferInAction();
  private TransferOutAction transferOutAction = new TransferOutAction();
  private UntransferOutAction untransferOutAction = new UntransferOutAction();
  private DataMatntaindAction dataMaintainAction = new DataMatntaindAction();
  private PostAction postAction = new PostAction();
  private UnpostAction unpostAction = new UnpostAction();
  private FirstSettleAction firstSettleAction = new FirstSettleAction();
  private UnfirstSettleAction unfirstSettleAction = new UnfirstSettleAction();
  private FinalSettleAction finalSettleAction = new FinalSettleAction();
  private UnfinalSettleAction unfinalSettleAction = new UnfinalSettleAction();

  private JPanel extendedSummaryPanel;
  private JdbLabel oprNumLabel;
  private JPanel oprPanel;
  private JPanel basicInfoPanel;
  private JdbLabel oprNameLabel;
  private JLabel oprLabel;
  private JPanel remarksPanel;
  private JdbTextArea remarksArea;
  private JScrollPane remarksScrollPane;
  private JMenuItem abolishMenuItem;
  private JMenuItem resumeMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem reverseRegisterMenuItem;
  private JMenuItem registerMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem confirmMenuItem;
  private JMenu actionMenu;
  private JMenuItem finalizeMenuItem;
  private JMenuItem reverseFinalizeMenuItem;
  private JMenuItem admitMenuItem;
  private JMenuItem suggestMenuItem;
  private JMenuItem judgeMenuItem;
  private JMenuItem agreeMenuItem;
  private JMenuItem repairMenuItem;
  private JMenuItem reissueMenuItem;
  private JMenuItem transferOutMenuItem;
  private JMenuItem editMenuItem;
  private JMenuItem recheckMenuItem;
  private JMenuItem reclaimMenuItem;
  private JMenuItem transferInMenuItem;
  private JMenuItem replaceMenuItem;
  private JMenuItem returnMenuItem;
  private JLabel statusLabel;
  private JdbTextField rpoNumField;
  private JdbTextField docDateField;
  private JLabel docDateLabel;
  private JdbTextField cardNumField;
  private JLabel cardNumLabel;
  private JdbTextField custTelNumField;
  private JLabel custTelNumLabel;
  private JdbTextField delivPstdField;
  private JLabel delivPstdLabel;
  private JdbTextField delivAddrField;
  private JLabel delivAddrLabel;
  private JLabel repProdValLabel;
  private JdbTextField repProdValField;
  private JLabel rplProdValLabel;
  private JdbTextField rplProdValField;
  private JLabel delivPvnLabel;
  private JdbTextField delivPvnField;
  private JLabel delivCtyLabel;
  private JdbTextField delivCtyField;
  private JLabel delivDistLabel;
  private JdbTextField delivDistField;
  private JdbComboBox trblKindCombo;
  private JLabel trblKindLabel;
  private JdbTextField trblTypeField;
  private JLabel trblTypeLabel;
  private JdbTextField prodNameField;
  private JLabel prodNameLabel;
  private JPanel trblTypePanel;
  private JdbTextField estFeeField;
  private JLabel estFeeLabel;
  private JdbTextField detailField;
  private JLabel paidInAdvLabel;
  private JdbTextField custNameField;
  private JLabel custNameLabel;
  private JdbTextField custNumField;
  private JLabel custNumLabel;
  private JdbButton prodCodeButton;
  private JdbTextField prodCodeField;
  private JPanel prodCodePanel;
  private JLabel prodCodeLabel;
  private JPanel footerLeftPanel;
  private JdbLabel progressDescLabel;
  private JLabel cancelHintLabel;
  private JLabel suspendHintLabel;
  private JPanel detailFillerPanel;
  private JdbTextField trblNameField;
  private JLabel trblNameLabel;
  private JdbButton trblTypeButton;
  private JPanel advancePayPanel;
  private TableScrollPane advancePayScrollPane;
  private JdbTable advancePayTable;
  private JPanel advancePaySouthPanel;
  private JPanel advancePayWestPanel;

  // Builds the data sets, the form with its tabs, and the operation menus.
  private void buildScreen() throws Exception {
  	// The lookup data sets are created before any column is built because the pick lists below
  	// hold references to them; they are never given columns here.
  	this.dataSet2 = new com.borland.dx.dataset.StorageDataSet();
  	this.dataSet3 = new com.borland.dx.dataset.StorageDataSet();
  	this.dataSet4 = new com.borland.dx.dataset.StorageDataSet();
  	this.dataSet5 = new com.borland.dx.dataset.StorageDataSet();
  	this.dataSet6 = new com.borland.dx.dataset.StorageDataSet();
  	this.dataSet0 = new com.borland.dx.dataset.StorageDataSet();
  	this.dataSet1 = new com.borland.dx.dataset.StorageDataSet();
  	this.payModeDataSet = new com.borland.dx.dataset.StorageDataSet();
  	this.currTypeDataSet = new com.borland.dx.dataset.StorageDataSet();
  	this.dataSet7 = new com.borland.dx.dataset.StorageDataSet();
  	this.dataSet8 = new com.borland.dx.dataset.StorageDataSet();
  	this.dataSet = new com.borland.dx.dataset.StorageDataSet();
  	this.dataSet11 = new com.borland.dx.dataset.StorageDataSet();
  	this.dataSet12 = new com.borland.dx.dataset.StorageDataSet();
  	this.dataSet13 = new com.borland.dx.dataset.StorageDataSet();
  	this.dataSet14 = new com.borland.dx.dataset.StorageDataSet();
  	this.dataSet15 = new com.borland.dx.dataset.StorageDataSet();
  	this.dataSet9 = new com.borland.dx.dataset.StorageDataSet();
  	this.unitHierDataSet = new com.borland.dx.dataset.StorageDataSet();
  	this.dataSet19 = new com.borland.dx.dataset.StorageDataSet();
  	this.dataSet20 = new com.borland.dx.dataset.StorageDataSet();
  	this.dataSet21 = new com.borland.dx.dataset.StorageDataSet();
  	this.registerPaymentDataSet = new com.borland.dx.dataset.StorageDataSet();
  	// The columns from here to the open() call below describe the advance payment grid;
  	// settlementDataSet below repeats the same shape on RPO_SPY, so a change to one list usually
  	// belongs in both.
  	com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
  	column.setModel("RPO_PPY.LINE_NUM"); // NOI18N
  	column.setEditable(false);
  	com.borland.dx.dataset.Column column1 = new com.borland.dx.dataset.Column();
  	column1.setModel("RPO_PPY.PAY_MODE_ID"); // NOI18N
  	// The raw id column is hidden while the name column below it is shown; choosing a name through
  	// the pick list writes the matching PAY_MODE_ID back into this column.
  	column1.setVisible(0);
  	com.borland.dx.dataset.Column column2 = new com.borland.dx.dataset.Column();
  	column2.setModel("PAY_MODE.PAY_MODE_NAME"); // NOI18N
  	// The pick list looks up payModeDataSet by PAY_MODE_ID, shows PAY_MODE_NAME, and copies the
  	// chosen PAY_MODE_ID into this data set's PAY_MODE_ID.
  	column2.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.payModeDataSet, new String [] {"PAY_MODE_ID"}, new String [] {"PAY_MODE_NAME"}, new String [] {"PAY_MODE_ID"}, "PAY_MODE_NAME", true)); // NOI18N
  	com.borland.dx.dataset.Column column3 = new com.borland.dx.dataset.Column();
  	column3.setModel("RPO_PPY.CURR_ID"); // NOI18N
  	column3.setVisible(0);
  	com.borland.dx.dataset.Column column4 = new com.borland.dx.dataset.Column();
  	column4.setModel("CURR_TYPE.CURR_NAME"); // NOI18N
  	// Same pattern as the payment mode: the chosen CURR_ID from currTypeDataSet is copied into the
  	// hidden CURR_ID column.
  	column4.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.currTypeDataSet, new String [] {"CURR_ID"}, new String [] {"CURR_NAME"}, new String [] {"CURR_ID"}, "CURR_NAME", true)); // NOI18N
  	com.borland.dx.dataset.Column column5 = new com.borland.dx.dataset.Column();
  	column5.setModel("RPO_PPY.CARD_NUM"); // NOI18N
  	com.borland.dx.dataset.Column column6 = new com.borland.dx.dataset.Column();
  	// The card password column is kept in the data set but hidden from the grid.
  	column6.setVisible(0);
  	column6.setModel("CARD.CARD_PSWD"); // NOI18N
  	com.borland.dx.dataset.Column column7 = new com.borland.dx.dataset.Column();
  	column7.setModel("RPO_PPY.ORG_PAY_VAL"); // NOI18N
  	com.borland.dx.dataset.Column column8 = new com.borland.dx.dataset.Column();
  	column8.setModel("RPO_PPY.EXCH_RATE"); // NOI18N
  	com.borland.dx.dataset.Column column9 = new com.borland.dx.dataset.Column();
  	column9.setModel("RPO_PPY.PAY_VAL"); // NOI18N
  	com.borland.dx.dataset.Column column10 = new com.borland.dx.dataset.Column();
  	column10.setModel("RPO_PPY.TH_RATE"); // NOI18N
  	// The rate column is shown but cannot be edited here.
  	column10.setEditable(false);
  	com.borland.dx.dataset.Column column11 = new com.borland.dx.dataset.Column();
  	column11.setModel("RPO_PPY.REF_NUM"); // NOI18N
  	com.borland.dx.dataset.Column column12 = new com.borland.dx.dataset.Column();
  	column12.setModel("RPO_PPY.SWF_NUM"); // NOI18N
  	com.borland.dx.dataset.Column column13 = new com.borland.dx.dataset.Column();
  	column13.setModel("RPO_PPY.CARD_VALD"); // NOI18N
  	column13.setVisible(0);
  	com.borland.dx.dataset.Column column14 = new com.borland.dx.dataset.Column();
  	column14.setModel("SYS_CODE_DESC.CARD_VALD_DESC"); // NOI18N
  	// dataSet0 is a shared code table keyed by CODE; the chosen CODE lands in CARD_VALD. The same
  	// table also feeds IS_CMS, URGENT, EFFECTIVE, CANCELLED, SUSPENDED, IS_REV and the settled
  	// flags.
  	column14.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"CARD_VALD"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column15 = new com.borland.dx.dataset.Column();
  	column15.setVisible(0);
  	// Hidden aggregate column holding the largest LINE_NUM over all rows, so a new line can be
  	// numbered from it; with lines 1, 2 and 5 it reads 5.
  	column15.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "LINE_NUM", new com.borland.dx.dataset.MaxAggOperator())); // NOI18N
  	column15.setCalcType(2);
  	column15.setWidth(6);
  	column15.setScale(0);
  	column15.setPrecision(6);
  	column15.setDataType(10);
  	// Named explicitly because it has no model to take a name from.
  	column15.setColumnName("MAX_LINE_NUM");
  	com.borland.dx.dataset.Column column16 = new com.borland.dx.dataset.Column();
  	column16.setModel("RPO_PPY.PAY_VAL"); // NOI18N
  	column16.setVisible(0);
  	// Hidden running total of PAY_VAL over all rows; rows paying 30 and 70 give 100.
  	column16.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "PAY_VAL", new com.borland.dx.dataset.SumAggOperator())); // NOI18N
  	column16.setCalcType(2);
  	column16.setColumnName("PAY_VAL_SUM");
  	// The array order is the column order of the grid bound to this data set.
  	this.registerPaymentDataSet.setColumns(new com.borland.dx.dataset.Column[] {column, column1, column2, column3, column4, column5, column6, column7, column8, column9, column10, column11, column12, column13, column14, column15, column16});
  	// The data set is opened only after its columns are set, so the aggregates and pick lists are
  	// in place before any row arrives.
  	this.registerPaymentDataSet.open();
  	this.settlementDataSet = new com.borland.dx.dataset.StorageDataSet();
  	// Mirror of the advance payment columns on RPO_SPY, shown in the final payment tab; keep the
  	// two lists in step.
  	com.borland.dx.dataset.Column column17 = new com.borland.dx.dataset.Column();
  	column17.setModel("RPO_SPY.LINE_NUM"); // NOI18N
  	column17.setEditable(false);
  	com.borland.dx.dataset.Column column18 = new com.borland.dx.dataset.Column();
  	column18.setModel("RPO_SPY.PAY_MODE_ID"); // NOI18N
  	column18.setVisible(0);
  	com.borland.dx.dataset.Column column19 = new com.borland.dx.dataset.Column();
  	column19.setModel("PAY_MODE.PAY_MODE_NAME"); // NOI18N
  	column19.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.payModeDataSet, new String [] {"PAY_MODE_ID"}, new String [] {"PAY_MODE_NAME"}, new String [] {"PAY_MODE_ID"}, "PAY_MODE_NAME", true)); // NOI18N
  	com.borland.dx.dataset.Column column20 = new com.borland.dx.dataset.Column();
  	column20.setModel("RPO_SPY.CURR_ID"); // NOI18N
  	column20.setVisible(0);
  	com.borland.dx.dataset.Column column21 = new com.borland.dx.dataset.Column();
  	column21.setModel("CURR_TYPE.CURR_NAME"); // NOI18N
  	column21.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.currTypeDataSet, new String [] {"CURR_ID"}, new String [] {"CURR_NAME"}, new String [] {"CURR_ID"}, "CURR_NAME", true)); // NOI18N
  	com.borland.dx.dataset.Column column22 = new com.borland.dx.dataset.Column();
  	column22.setModel("RPO_SPY.CARD_NUM"); // NOI18N
  	com.borland.dx.dataset.Column column23 = new com.borland.dx.dataset.Column();
  	column23.setVisible(0);
  	column23.setModel("CARD.CARD_PSWD"); // NOI18N
  	com.borland.dx.dataset.Column column24 = new com.borland.dx.dataset.Column();
  	column24.setModel("RPO_SPY.ORG_PAY_VAL"); // NOI18N
  	com.borland.dx.dataset.Column column25 = new com.borland.dx.dataset.Column();
  	column25.setModel("RPO_SPY.EXCH_RATE"); // NOI18N
  	com.borland.dx.dataset.Column column26 = new com.borland.dx.dataset.Column();
  	column26.setModel("RPO_SPY.PAY_VAL"); // NOI18N
  	com.borland.dx.dataset.Column column27 = new com.borland.dx.dataset.Column();
  	column27.setModel("RPO_SPY.TH_RATE"); // NOI18N
  	column27.setEditable(false);
  	com.borland.dx.dataset.Column column28 = new com.borland.dx.dataset.Column();
  	column28.setModel("RPO_SPY.REF_NUM"); // NOI18N
  	com.borland.dx.dataset.Column column29 = new com.borland.dx.dataset.Column();
  	column29.setModel("RPO_SPY.SWF_NUM"); // NOI18N
  	com.borland.dx.dataset.Column column30 = new com.borland.dx.dataset.Column();
  	column30.setModel("RPO_SPY.CARD_VALD"); // NOI18N
  	column30.setVisible(0);
  	com.borland.dx.dataset.Column column31 = new com.borland.dx.dataset.Column();
  	column31.setModel("SYS_CODE_DESC.CARD_VALD_DESC"); // NOI18N
  	column31.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"CARD_VALD"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column32 = new com.borland.dx.dataset.Column();
  	column32.setVisible(0);
  	// Largest LINE_NUM of the final payment rows, as in the advance payment set.
  	column32.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "LINE_NUM", new com.borland.dx.dataset.MaxAggOperator())); // NOI18N
  	column32.setCalcType(2);
  	column32.setWidth(6);
  	column32.setScale(0);
  	column32.setPrecision(6);
  	column32.setDataType(10);
  	column32.setColumnName("MAX_LINE_NUM");
  	com.borland.dx.dataset.Column column33 = new com.borland.dx.dataset.Column();
  	column33.setModel("RPO_SPY.PAY_VAL"); // NOI18N
  	column33.setVisible(0);
  	// Total of PAY_VAL over the final payment rows.
  	column33.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "PAY_VAL", new com.borland.dx.dataset.SumAggOperator())); // NOI18N
  	column33.setCalcType(2);
  	column33.setColumnName("PAY_VAL_SUM");
  	this.settlementDataSet.setColumns(new com.borland.dx.dataset.Column[] {column17, column18, column19, column20, column21, column22, column23, column24, column25, column26, column27, column28, column29, column30, column31, column32, column33});
  	// Opened only after its columns are set, as for the advance payment set.
  	this.settlementDataSet.open();
  	// The master record columns start here: own RPO columns plus joined names from units,
  	// products, customers, warehouses and operators.
  	com.borland.dx.dataset.Column column34 = new com.borland.dx.dataset.Column();
  	column34.setModel("RPO.RPO_NUM"); // NOI18N
  	com.borland.dx.dataset.Column column35 = new com.borland.dx.dataset.Column();
  	column35.setModel("RPO.UNIT_ID"); // NOI18N
  	column35.setVisible(0);
  	com.borland.dx.dataset.Column column36 = new com.borland.dx.dataset.Column();
  	column36.setModel("SYS_UNIT.UNIT_CODE"); // NOI18N
  	com.borland.dx.dataset.Column column37 = new com.borland.dx.dataset.Column();
  	column37.setModel("SYS_UNIT.UNIT_NAME"); // NOI18N
  	com.borland.dx.dataset.Column column38 = new com.borland.dx.dataset.Column();
  	column38.setModel("RPO.DOC_DATE"); // NOI18N
  	com.borland.dx.dataset.Column column39 = new com.borland.dx.dataset.Column();
  	column39.setModel("RPO.UNIT_HIER_ID"); // NOI18N
  	column39.setVisible(0);
  	com.borland.dx.dataset.Column column40 = new com.borland.dx.dataset.Column();
  	column40.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME"); // NOI18N
  	column40.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.unitHierDataSet, new String [] {"UNIT_HIER_ID"}, new String [] {"UNIT_HIER_NAME"}, new String [] {"UNIT_HIER_ID"}, "UNIT_HIER_NAME", true)); // NOI18N
  	com.borland.dx.dataset.Column column41 = new com.borland.dx.dataset.Column();
  	column41.setModel("RPO.REP_KIND"); // NOI18N
  	column41.setVisible(0);
  	// A change of REP_KIND is watched by a listener, so picking a repair kind in the combo can
  	// trigger further updates.
  	column41.addColumnChangeListener( new MasterDataSetRepKindColumnChangeListener());
  	com.borland.dx.dataset.Column column42 = new com.borland.dx.dataset.Column();
  	column42.setModel("SYS_CODE_DESC.RPO_REP_KIND_DESC"); // NOI18N
  	// dataSet6 supplies repair kind descriptions; the same table is reused for STL_REP_KIND below.
  	column42.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet6, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"REP_KIND"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column43 = new com.borland.dx.dataset.Column();
  	column43.setModel("RPO.RLB_NUM"); // NOI18N
  	// The RLB number has both a custom edit hook, used by its find button, and a change listener.
  	column43.addColumnCustomEditListener( new MasterDataSetRlbNumColumnCustomEditListener());
  	column43.addColumnChangeListener( new MasterDataSetRlbNumColumnChangeListener());
  	com.borland.dx.dataset.Column column44 = new com.borland.dx.dataset.Column();
  	column44.setModel("RPO.STL_RLB_NUM"); // NOI18N
  	com.borland.dx.dataset.Column column45 = new com.borland.dx.dataset.Column();
  	column45.setModel("RPO.IS_CMS"); // NOI18N
  	column45.setVisible(0);
  	com.borland.dx.dataset.Column column46 = new com.borland.dx.dataset.Column();
  	column46.setModel("SYS_CODE_DESC.IS_CMS_DESC"); // NOI18N
  	column46.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"IS_CMS"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column47 = new com.borland.dx.dataset.Column();
  	column47.setModel("RPO.REP_TRK_NUM"); // NOI18N
  	com.borland.dx.dataset.Column column48 = new com.borland.dx.dataset.Column();
  	column48.setModel("RPO.REP_PROD_ID"); // NOI18N
  	column48.setVisible(0);
  	com.borland.dx.dataset.Column column49 = new com.borland.dx.dataset.Column();
  	column49.setModel("RPO.REQD_DATE"); // NOI18N
  	com.borland.dx.dataset.Column column50 = new com.borland.dx.dataset.Column();
  	column50.setModel("PRODUCT.PROD_CODE"); // NOI18N
  	// Custom editable so the find button next to the product code field can open a lookup; the
  	// change listener reacts to a typed code.
  	column50.setCustomEditable(true);
  	column50.addColumnChangeListener( new MasterDataSetProdCodeColumnChangeListener());
  	column50.addColumnCustomEditListener( new MasterDataSetProdCodeColumnCustomEditListener());
  	com.borland.dx.dataset.Column column51 = new com.borland.dx.dataset.Column();
  	column51.setModel("PRODUCT.PROD_NAME"); // NOI18N
  	com.borland.dx.dataset.Column column52 = new com.borland.dx.dataset.Column();
  	column52.setModel("RPO.REP_PROD_UID"); // NOI18N
  	com.borland.dx.dataset.Column column53 = new com.borland.dx.dataset.Column();
  	column53.setModel("RPO.REP_PROD_VAL"); // NOI18N
  	com.borland.dx.dataset.Column column54 = new com.borland.dx.dataset.Column();
  	column54.setModel("RPO.REP_REQM"); // NOI18N
  	column54.setVisible(0);
  	com.borland.dx.dataset.Column column55 = new com.borland.dx.dataset.Column();
  	column55.setModel("SYS_CODE_DESC.RPO_REP_REQM_DESC"); // NOI18N
  	column55.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"REP_REQM"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column56 = new com.borland.dx.dataset.Column();
  	column56.setModel("RPO.APLCT_DESC"); // NOI18N
  	com.borland.dx.dataset.Column column57 = new com.borland.dx.dataset.Column();
  	column57.setModel("RPO.URGENT"); // NOI18N
  	column57.setVisible(0);
  	com.borland.dx.dataset.Column column58 = new com.borland.dx.dataset.Column();
  	column58.setModel("SYS_CODE_DESC.URGENT_DESC"); // NOI18N
  	column58.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"URGENT"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column59 = new com.borland.dx.dataset.Column();
  	column59.setModel("RPO.TRBL_KIND"); // NOI18N
  	column59.setVisible(0);
  	com.borland.dx.dataset.Column column60 = new com.borland.dx.dataset.Column();
  	column60.setModel("SYS_CODE_DESC.RPO_TRBL_KIND_DESC"); // NOI18N
  	column60.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet4, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"TRBL_KIND"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column61 = new com.borland.dx.dataset.Column();
  	column61.setModel("RPO.TRBL_TYPE"); // NOI18N
  	column61.addColumnCustomEditListener(new MasterDataSetTrblTypeColumnCustomEditListener());
  	column61.addColumnChangeListener(new MasterDataSetTrblTypeColumnChangeListener());
  	com.borland.dx.dataset.Column column62 = new com.borland.dx.dataset.Column();
  	column62.setModel("TRBL_TYPE.TRBL_NAME"); // NOI18N
  	com.borland.dx.dataset.Column column63 = new com.borland.dx.dataset.Column();
  	column63.setModel("RPO.TRBL_DESC"); // NOI18N
  	com.borland.dx.dataset.Column column64 = new com.borland.dx.dataset.Column();
  	column64.setModel("RPO.JDG_RSLT"); // NOI18N
  	column64.setVisible(0);
  	com.borland.dx.dataset.Column column65 = new com.borland.dx.dataset.Column();
  	column65.setModel("SYS_CODE_DESC.RPO_JDG_RSLT_DESC"); // NOI18N
  	column65.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet7, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"JDG_RSLT"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column66 = new com.borland.dx.dataset.Column();
  	column66.setModel("RPO.STL_REP_KIND"); // NOI18N
  	column66.setVisible(0);
  	com.borland.dx.dataset.Column column67 = new com.borland.dx.dataset.Column();
  	column67.setModel("SYS_CODE_DESC.RPO_STL_REP_KIND_DESC"); // NOI18N
  	column67.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet6, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"STL_REP_KIND"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column68 = new com.borland.dx.dataset.Column();
  	column68.setModel("RPO.RSP_PTY"); // NOI18N
  	column68.setVisible(0);
  	com.borland.dx.dataset.Column column69 = new com.borland.dx.dataset.Column();
  	column69.setModel("SYS_CODE_DESC.RPO_RSP_PTY_DESC"); // NOI18N
  	column69.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet11, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"RSP_PTY"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column70 = new com.borland.dx.dataset.Column();
  	column70.setModel("RPO.REPAIRER"); // NOI18N
  	column70.setVisible(0);
  	com.borland.dx.dataset.Column column71 = new com.borland.dx.dataset.Column();
  	column71.setModel("SYS_CODE_DESC.RPO_REPR_DESC"); // NOI18N
  	column71.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet8, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"REPAIRER"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column72 = new com.borland.dx.dataset.Column();
  	column72.setModel("RPO.REP_MTHD"); // NOI18N
  	com.borland.dx.dataset.Column column73 = new com.borland.dx.dataset.Column();
  	column73.setModel("SYS_CODE_DESC.RPO_REP_MTHD_DESC"); // NOI18N
  	column73.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet9, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"REP_MTHD"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column74 = new com.borland.dx.dataset.Column();
  	column74.setModel("RPO.REP_DESC"); // NOI18N
  	com.borland.dx.dataset.Column column75 = new com.borland.dx.dataset.Column();
  	column75.setModel("RPO.RPL_PROD_ID"); // NOI18N
  	column75.setVisible(0);
  	com.borland.dx.dataset.Column column76 = new com.borland.dx.dataset.Column();
  	column76.setModel("RPL_PROD.RPL_PROD_CODE"); // NOI18N
  	// The replacement product code is marked custom editable, but no listener is attached here,
  	// and its text field is read only.
  	column76.setCustomEditable(true);
  	com.borland.dx.dataset.Column column77 = new com.borland.dx.dataset.Column();
  	column77.setModel("RPL_PROD.RPL_PROD_NAME"); // NOI18N
  	com.borland.dx.dataset.Column column78 = new com.borland.dx.dataset.Column();
  	column78.setModel("RPO.RPL_PROD_UID"); // NOI18N
  	com.borland.dx.dataset.Column column79 = new com.borland.dx.dataset.Column();
  	column79.setModel("RPO.RPL_PROD_VAL"); // NOI18N
  	com.borland.dx.dataset.Column column80 = new com.borland.dx.dataset.Column();
  	column80.setModel("RPO.EST_FEE"); // NOI18N
  	com.borland.dx.dataset.Column column81 = new com.borland.dx.dataset.Column();
  	column81.setModel("RPO.PAID_IN_ADV"); // NOI18N
  	com.borland.dx.dataset.Column column82 = new com.borland.dx.dataset.Column();
  	column82.setModel("RPO.PP_TH_VAL"); // NOI18N
  	com.borland.dx.dataset.Column column83 = new com.borland.dx.dataset.Column();
  	column83.setModel("RPO.REP_FEE"); // NOI18N
  	com.borland.dx.dataset.Column column84 = new com.borland.dx.dataset.Column();
  	column84.setModel("RPO.VAL_DIFF"); // NOI18N
  	com.borland.dx.dataset.Column column85 = new com.borland.dx.dataset.Column();
  	column85.setModel("RPO.STL_VAL"); // NOI18N
  	com.borland.dx.dataset.Column column86 = new com.borland.dx.dataset.Column();
  	column86.setModel("RPO.SP_TH_VAL"); // NOI18N
  	com.borland.dx.dataset.Column column87 = new com.borland.dx.dataset.Column();
  	column87.setModel("RPO.SMT_MODE"); // NOI18N
  	column87.setVisible(0);
  	com.borland.dx.dataset.Column column88 = new com.borland.dx.dataset.Column();
  	column88.setModel("SYS_CODE_DESC.RPO_SMT_MODE_DESC"); // NOI18N
  	column88.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet2, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"SMT_MODE"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column89 = new com.borland.dx.dataset.Column();
  	column89.setModel("RPO.SMT_TRK_NUM"); // NOI18N
  	com.borland.dx.dataset.Column column90 = new com.borland.dx.dataset.Column();
  	column90.setModel("RPO.RTN_MODE"); // NOI18N
  	column90.setVisible(0);
  	com.borland.dx.dataset.Column column91 = new com.borland.dx.dataset.Column();
  	column91.setModel("SYS_CODE_DESC.RPO_RTN_MODE_DESC"); // NOI18N
  	column91.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet3, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"RTN_MODE"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column92 = new com.borland.dx.dataset.Column();
  	column92.setModel("RPO.RTN_TRK_NUM"); // NOI18N
  	com.borland.dx.dataset.Column column93 = new com.borland.dx.dataset.Column();
  	column93.setModel("RPO.CUST_ID"); // NOI18N
  	column93.setVisible(0);
  	com.borland.dx.dataset.Column column94 = new com.borland.dx.dataset.Column();
  	column94.setModel("CUST.CUST_NUM"); // NOI18N
  	column94.setCustomEditable(true);
  	// Customer numbers are forced to upper case as they are typed, before the change listener sees
  	// them.
  	column94.setCharacterCase(com.borland.dx.dataset.CharacterCase.upperCase);
  	column94.addColumnCustomEditListener( new MasterDataSetCustNumColumnCustomEditListener());
  	column94.addColumnChangeListener( new MasterDataSetCustNumColumnChangeListener());
  	com.borland.dx.dataset.Column column95 = new com.borland.dx.dataset.Column();
  	column95.setModel("CUST.CUST_NAME"); // NOI18N
  	com.borland.dx.dataset.Column column96 = new com.borland.dx.dataset.Column();
  	column96.setModel("RPO.CUST_OWNER_ID"); // NOI18N
  	column96.setVisible(0);
  	com.borland.dx.dataset.Column column97 = new com.borland.dx.dataset.Column();
  	column97.setModel("RPO.CARD_NUM"); // NOI18N
  	column97.addColumnCustomEditListener(new MasterDataSetCardNumColumnCustomEditListener());
  	column97.addColumnChangeListener( new MasterDataSetCardNumColumnChangeListener());
  	com.borland.dx.dataset.Column column98 = new com.borland.dx.dataset.Column();
  	column98.setModel("RPO.CUST_TEL_NUM"); // NOI18N
  	com.borland.dx.dataset.Column column99 = new com.borland.dx.dataset.Column();
  	column99.setModel("RPO.DELIV_PSTD"); // NOI18N
  	com.borland.dx.dataset.Column column100 = new com.borland.dx.dataset.Column();
  	column100.setModel("RPO.DELIV_PVN"); // NOI18N
  	com.borland.dx.dataset.Column column101 = new com.borland.dx.dataset.Column();
  	column101.setModel("RPO.DELIV_CTY"); // NOI18N
  	com.borland.dx.dataset.Column column102 = new com.borland.dx.dataset.Column();
  	column102.setModel("RPO.DELIV_DIST"); // NOI18N
  	com.borland.dx.dataset.Column column103 = new com.borland.dx.dataset.Column();
  	column103.setModel("RPO.DELIV_ADDR"); // NOI18N
  	com.borland.dx.dataset.Column column104 = new com.borland.dx.dataset.Column();
  	column104.setModel("RPO.REG_WAREH_ID"); // NOI18N
  	column104.setVisible(0);
  	com.borland.dx.dataset.Column column105 = new com.borland.dx.dataset.Column();
  	column105.setModel("REG_WAREH.REG_WAREH_NUM"); // NOI18N
  	// Each warehouse number column gets a custom edit hook for its find button and a change
  	// listener for typed values; the matching name columns are display only.
  	column105.addColumnCustomEditListener(new MasterDataSetRegWarehNumColumnCustomEditListener());
  	column105.addColumnChangeListener(new MasterDataSetRegWarehNumColumnChangeListener());
  	com.borland.dx.dataset.Column column106 = new com.borland.dx.dataset.Column();
  	column106.setModel("REG_WAREH.REG_WAREH_NAME"); // NOI18N
  	com.borland.dx.dataset.Column column107 = new com.borland.dx.dataset.Column();
  	column107.setModel("RPO.RT_WAREH_ID"); // NOI18N
  	column107.setVisible(0);
  	com.borland.dx.dataset.Column column108 = new com.borland.dx.dataset.Column();
  	column108.setModel("RT_WAREH.RT_WAREH_NUM"); // NOI18N
  	column108.addColumnCustomEditListener( new MasterDataSetRtWarehNumColumnCustomEditListener());
  	column108.addColumnChangeListener( new MasterDataSetRtWarehNumColumnChangeListener());
  	com.borland.dx.dataset.Column column109 = new com.borland.dx.dataset.Column();
  	column109.setModel("RT_WAREH.RT_WAREH_NAME"); // NOI18N
  	com.borland.dx.dataset.Column column110 = new com.borland.dx.dataset.Column();
  	column110.setModel("RPO.JDG_WAREH_ID"); // NOI18N
  	column110.setVisible(0);
  	com.borland.dx.dataset.Column column111 = new com.borland.dx.dataset.Column();
  	column111.setModel("RPO.REP_WAREH_ID"); // NOI18N
  	column111.setVisible(0);
  	com.borland.dx.dataset.Column column112 = new com.borland.dx.dataset.Column();
  	column112.setModel("RPO.RCL_WAREH_ID"); // NOI18N
  	column112.setVisible(0);
  	com.borland.dx.dataset.Column column113 = new com.borland.dx.dataset.Column();
  	column113.setModel("RPO.RIS_WAREH_ID"); // NOI18N
  	column113.setVisible(0);
  	com.borland.dx.dataset.Column column114 = new com.borland.dx.dataset.Column();
  	column114.setModel("RPO.STL_WAREH_ID"); // NOI18N
  	column114.setVisible(0);
  	com.borland.dx.dataset.Column column115 = new com.borland.dx.dataset.Column();
  	column115.setModel("STL_WAREH.STL_WAREH_NUM"); // NOI18N
  	column115.addColumnCustomEditListener(new MasterDataSetStlWarehNumColumnCustomEditListener());
  	column115.addColumnChangeListener(new MasterDataSetStlWarehNumColumnChangeListener());
  	com.borland.dx.dataset.Column column116 = new com.borland.dx.dataset.Column();
  	column116.setModel("STL_WAREH.STL_WAREH_NAME"); // NOI18N
  	com.borland.dx.dataset.Column column117 = new com.borland.dx.dataset.Column();
  	column117.setModel("RPO.REG_FSCL_DATE"); // NOI18N
  	com.borland.dx.dataset.Column column118 = new com.borland.dx.dataset.Column();
  	column118.setModel("RPO.STL_FSCL_DATE"); // NOI18N
  	com.borland.dx.dataset.Column column119 = new com.borland.dx.dataset.Column();
  	column119.setModel("RPO.REG_FSCL_UNIT_ID"); // NOI18N
  	column119.setVisible(0);
  	com.borland.dx.dataset.Column column120 = new com.borland.dx.dataset.Column();
  	column120.setModel("REG_FSCL_UNIT.REG_FSCL_UNIT_CODE"); // NOI18N
  	com.borland.dx.dataset.Column column121 = new com.borland.dx.dataset.Column();
  	column121.setModel("REG_FSCL_UNIT.REG_FSCL_UNIT_NAME"); // NOI18N
  	com.borland.dx.dataset.Column column122 = new com.borland.dx.dataset.Column();
  	column122.setModel("RPO.STL_FSCL_UNIT_ID"); // NOI18N
  	column122.setVisible(0);
  	com.borland.dx.dataset.Column column123 = new com.borland.dx.dataset.Column();
  	column123.setModel("STL_FSCL_UNIT.STL_FSCL_UNIT_CODE"); // NOI18N
  	com.borland.dx.dataset.Column column124 = new com.borland.dx.dataset.Column();
  	column124.setModel("STL_FSCL_UNIT.STL_FSCL_UNIT_NAME"); // NOI18N
  	com.borland.dx.dataset.Column column125 = new com.borland.dx.dataset.Column();
  	column125.setModel("RPO.REP_FSCL_UNIT_ID"); // NOI18N
  	column125.setVisible(0);
  	com.borland.dx.dataset.Column column126 = new com.borland.dx.dataset.Column();
  	column126.setModel("REP_FSCL_UNIT.REP_FSCL_UNIT_CODE"); // NOI18N
  	com.borland.dx.dataset.Column column127 = new com.borland.dx.dataset.Column();
  	column127.setModel("REP_FSCL_UNIT.REP_FSCL_UNIT_NAME"); // NOI18N
  	com.borland.dx.dataset.Column column128 = new com.borland.dx.dataset.Column();
  	column128.setModel("RPO.LAST_STEP_NUM"); // NOI18N
  	com.borland.dx.dataset.Column column129 = new com.borland.dx.dataset.Column();
  	column129.setModel("RPO.OPR_ID"); // NOI18N
  	column129.setVisible(0);
  	com.borland.dx.dataset.Column column130 = new com.borland.dx.dataset.Column();
  	column130.setModel("OPR.OPR_NUM"); // NOI18N
  	com.borland.dx.dataset.Column column131 = new com.borland.dx.dataset.Column();
  	column131.setModel("OPR.OPR_NAME"); // NOI18N
  	com.borland.dx.dataset.Column column132 = new com.borland.dx.dataset.Column();
  	column132.setModel("RPO.STLR_ID"); // NOI18N
  	column132.setVisible(0);
  	com.borland.dx.dataset.Column column133 = new com.borland.dx.dataset.Column();
  	column133.setModel("RPO.OP_TIME"); // NOI18N
  	com.borland.dx.dataset.Column column134 = new com.borland.dx.dataset.Column();
  	column134.setModel("STLR.STLR_NUM"); // NOI18N
  	com.borland.dx.dataset.Column column135 = new com.borland.dx.dataset.Column();
  	column135.setModel("STLR.STLR_NAME"); // NOI18N
  	com.borland.dx.dataset.Column column136 = new com.borland.dx.dataset.Column();
  	column136.setModel("RPO.STL_TIME"); // NOI18N
  	com.borland.dx.dataset.Column column137 = new com.borland.dx.dataset.Column();
  	column137.setModel("RPO.EFFECTIVE"); // NOI18N
  	column137.setVisible(0);
  	com.borland.dx.dataset.Column column138 = new com.borland.dx.dataset.Column();
  	column138.setModel("SYS_CODE_DESC.EFFECTIVE_DESC"); // NOI18N
  	column138.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"EFFECTIVE"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column139 = new com.borland.dx.dataset.Column();
  	column139.setModel("RPO.PROGRESS"); // NOI18N
  	column139.setVisible(0);
  	com.borland.dx.dataset.Column column140 = new com.borland.dx.dataset.Column();
  	column140.setModel("SYS_CODE_DESC.PROGRESS_DESC"); // NOI18N
  	column140.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet1, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"PROGRESS"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column141 = new com.borland.dx.dataset.Column();
  	column141.setModel("RPO.CANCELLED"); // NOI18N
  	column141.setVisible(0);
  	com.borland.dx.dataset.Column column142 = new com.borland.dx.dataset.Column();
  	column142.setModel("SYS_CODE_DESC.CANCELLED_DESC"); // NOI18N
  	column142.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"CANCELLED"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column143 = new com.borland.dx.dataset.Column();
  	column143.setModel("RPO.SUSPENDED"); // NOI18N
  	column143.setVisible(0);
  	com.borland.dx.dataset.Column column144 = new com.borland.dx.dataset.Column();
  	column144.setModel("SYS_CODE_DESC.SUSPENDED_DESC"); // NOI18N
  	column144.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"SUSPENDED"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column145 = new com.borland.dx.dataset.Column();
  	column145.setModel("RPO.DS_STLD"); // NOI18N
  	column145.setVisible(0);
  	com.borland.dx.dataset.Column column146 = new com.borland.dx.dataset.Column();
  	column146.setModel("SYS_CODE_DESC.DS_STLD_DESC"); // NOI18N
  	column146.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"DS_STLD"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column147 = new com.borland.dx.dataset.Column();
  	column147.setModel("RPO.RT_STLD"); // NOI18N
  	column147.setVisible(0);
  	com.borland.dx.dataset.Column column148 = new com.borland.dx.dataset.Column();
  	column148.setModel("SYS_CODE_DESC.RT_STLD_DESC"); // NOI18N
  	column148.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"RT_STLD"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column149 = new com.borland.dx.dataset.Column();
  	column149.setModel("RPO.FEE_STLD"); // NOI18N
  	column149.setVisible(0);
  	com.borland.dx.dataset.Column column150 = new com.borland.dx.dataset.Column();
  	column150.setModel("SYS_CODE_DESC.FEE_STLD_DESC"); // NOI18N
  	column150.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"FEE_STLD"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column151 = new com.borland.dx.dataset.Column();
  	column151.setModel("RPO.MON_STLD"); // NOI18N
  	column151.setVisible(0);
  	com.borland.dx.dataset.Column column152 = new com.borland.dx.dataset.Column();
  	column152.setModel("SYS_CODE_DESC.MON_STLD_DESC"); // NOI18N
  	column152.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"MON_STLD"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column153 = new com.borland.dx.dataset.Column();
  	column153.setModel("RPO.REMARKS"); // NOI18N
  	com.borland.dx.dataset.Column column154 = new com.borland.dx.dataset.Column();
  	column154.setModel("RPO_OP.OP_UNIT_ID"); // NOI18N
  	column154.setVisible(0);
  	com.borland.dx.dataset.Column column155 = new com.borland.dx.dataset.Column();
  	column155.setModel("RPO_OP.OP_WAREH_ID"); // NOI18N
  	column155.setVisible(0);
  	com.borland.dx.dataset.Column column156 = new com.borland.dx.dataset.Column();
  	column156.setModel("RPO_OP.CPD_UNIT_ID"); // NOI18N
  	column156.setVisible(0);
  	com.borland.dx.dataset.Column column157 = new com.borland.dx.dataset.Column();
  	column157.setModel("RPO_OP.CPD_WAREH_ID"); // NOI18N
  	column157.setVisible(0);
  	com.borland.dx.dataset.Column column158 = new com.borland.dx.dataset.Column();
  	column158.setModel("RPO_OP.RPO_OP"); // NOI18N
  	column158.setVisible(0);
  	com.borland.dx.dataset.Column column159 = new com.borland.dx.dataset.Column();
  	column159.setModel("RPO_OP.IS_REV"); // NOI18N
  	column159.setVisible(0);
  	com.borland.dx.dataset.Column column160 = new com.borland.dx.dataset.Column();
  	column160.setModel("RPO_OP.REMARKS"); // NOI18N
  	// Renamed because RPO.REMARKS above already takes the REMARKS name in this data set; without
  	// it the two columns would clash.
  	column160.setColumnName("OP_REMARKS");
  	com.borland.dx.dataset.Column column161 = new com.borland.dx.dataset.Column();
  	column161.setVisible(0);
  	column161.setModel("RPO.RPO_ATTR_1"); // NOI18N
  	com.borland.dx.dataset.Column column162 = new com.borland.dx.dataset.Column();
  	column162.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet20, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"RPO_ATTR_1"}, "DESCRIPTION", true)); // NOI18N
  	column162.setModel("SYS_CODE_DESC.RPO_ATTR_1_DESC"); // NOI18N
  	com.borland.dx.dataset.Column column163 = new com.borland.dx.dataset.Column();
  	column163.setVisible(0);
  	column163.setModel("RPO.RPO_ATTR_2"); // NOI18N
  	com.borland.dx.dataset.Column column164 = new com.borland.dx.dataset.Column();
  	column164.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet21, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"RPO_ATTR_2"}, "DESCRIPTION", true)); // NOI18N
  	column164.setModel("SYS_CODE_DESC.RPO_ATTR_2_DESC"); // NOI18N
  	// The array order, not the declaration order, decides the column order: REP_PROD_UID and
  	// REP_PROD_VAL come before PROD_CODE, and REQD_DATE comes after the repair requirement
  	// columns.
  	this.masterDataSet.setColumns(new com.borland.dx.dataset.Column[] {column34, column35, column36, column37, column38, column39, column40, column41, column42, column43, column44, column45, column46, column47, column48, column52, column53, column50, column51, column54, column55, column49, column56, column57, column58, column59, column60, column61, column62, column63, column64, column65, column66, column67, column68, column69, column70, column71, column72, column73, column74, column75, column76, column77, column78, column79, column80, column81, column82, column83, column84, column85, column86, column87, column88, column89, column90, column91, column92, column93, column94, column95, column96, column97, column98, column99, column100, column101, column102, column103, column104, column105, column106, column107, column108, column109, column110, column111, column112, column113, column114, column115, column116, column117, column118, column119, column120, column121, column122, column123, column124, column125, column126, column127, column128, column129, column130, column131, column132, column133, column134, column135, column136, column137, column138, column139, column140, column141, column142, column143, column144, column145, column146, column147, column148, column149, column150, column151, column152, column153, column154, column155, column156, column157, column158, column159, column160, column161, column162, column163, column164});
  	// Opened only after every column is set; the combo boxes and fields below bind to these column
  	// names.
  	this.masterDataSet.open();
  	// Operation history rows, one per step, shown in the read only flow table.
  	this.operationFlowDataSet = new com.borland.dx.dataset.StorageDataSet();
  	com.borland.dx.dataset.Column column165 = new com.borland.dx.dataset.Column();
  	column165.setModel("RPO_OP.RPO_NUM"); // NOI18N
  	column165.setVisible(0);
  	com.borland.dx.dataset.Column column166 = new com.borland.dx.dataset.Column();
  	column166.setModel("RPO_OP.STEP_NUM"); // NOI18N
  	com.borland.dx.dataset.Column column167 = new com.borland.dx.dataset.Column();
  	column167.setModel("RPO_OP.OP_UNIT_ID"); // NOI18N
  	column167.setVisible(0);
  	com.borland.dx.dataset.Column column168 = new com.borland.dx.dataset.Column();
  	column168.setModel("OP_UNIT.OP_UNIT_NUM"); // NOI18N
  	com.borland.dx.dataset.Column column169 = new com.borland.dx.dataset.Column();
  	column169.setModel("OP_UNIT.OP_UNIT_NAME"); // NOI18N
  	com.borland.dx.dataset.Column column170 = new com.borland.dx.dataset.Column();
  	column170.setModel("RPO_OP.OP_WAREH_ID"); // NOI18N
  	column170.setVisible(0);
  	com.borland.dx.dataset.Column column171 = new com.borland.dx.dataset.Column();
  	column171.setModel("OP_WAREH.OP_WAREH_NUM"); // NOI18N
  	com.borland.dx.dataset.Column column172 = new com.borland.dx.dataset.Column();
  	column172.setModel("OP_WAREH.OP_WAREH_NAME"); // NOI18N
  	com.borland.dx.dataset.Column column173 = new com.borland.dx.dataset.Column();
  	column173.setModel("RPO_OP.RPO_OP"); // NOI18N
  	column173.setVisible(0);
  	com.borland.dx.dataset.Column column174 = new com.borland.dx.dataset.Column();
  	column174.setModel("SYS_CODE_DESC.RPO_OP_DESC"); // NOI18N
  	// dataSet5 turns each operation code into its description.
  	column174.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet5, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"RPO_OP"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column175 = new com.borland.dx.dataset.Column();
  	column175.setModel("RPO_OP.IS_REV"); // NOI18N
  	column175.setVisible(0);
  	com.borland.dx.dataset.Column column176 = new com.borland.dx.dataset.Column();
  	column176.setModel("SYS_CODE_DESC.IS_REV_DESC"); // NOI18N
  	column176.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet0, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"IS_REV"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column177 = new com.borland.dx.dataset.Column();
  	column177.setModel("RPO_OP.CPD_UNIT_ID"); // NOI18N
  	column177.setVisible(0);
  	com.borland.dx.dataset.Column column178 = new com.borland.dx.dataset.Column();
  	column178.setModel("CPD_UNIT.CPD_UNIT_NUM"); // NOI18N
  	com.borland.dx.dataset.Column column179 = new com.borland.dx.dataset.Column();
  	column179.setModel("CPD_UNIT.CPD_UNIT_NAME"); // NOI18N
  	com.borland.dx.dataset.Column column180 = new com.borland.dx.dataset.Column();
  	column180.setModel("RPO_OP.CPD_WAREH_ID"); // NOI18N
  	column180.setVisible(0);
  	com.borland.dx.dataset.Column column181 = new com.borland.dx.dataset.Column();
  	column181.setModel("CPD_WAREH.CPD_WAREH_NUM"); // NOI18N
  	com.borland.dx.dataset.Column column182 = new com.borland.dx.dataset.Column();
  	column182.setModel("CPD_WAREH.CPD_WAREH_NAME"); // NOI18N
  	com.borland.dx.dataset.Column column183 = new com.borland.dx.dataset.Column();
  	column183.setModel("RPO_OP.PROD_ID"); // NOI18N
  	column183.setVisible(0);
  	com.borland.dx.dataset.Column column184 = new com.borland.dx.dataset.Column();
  	column184.setModel("PRODUCT.PROD_CODE"); // NOI18N
  	com.borland.dx.dataset.Column column185 = new com.borland.dx.dataset.Column();
  	column185.setModel("PRODUCT.PROD_NAME"); // NOI18N
  	com.borland.dx.dataset.Column column186 = new com.borland.dx.dataset.Column();
  	column186.setModel("RPO_OP.REL_DOC_TYPE"); // NOI18N
  	column186.setVisible(0);
  	com.borland.dx.dataset.Column column187 = new com.borland.dx.dataset.Column();
  	column187.setModel("SYS_CODE_DESC.REL_DOC_TYPE_DESC"); // NOI18N
  	// dataSet19 supplies the related document type descriptions.
  	column187.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet19, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"REL_DOC_TYPE"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column188 = new com.borland.dx.dataset.Column();
  	column188.setModel("RPO_OP.REL_DOC_UNIT_ID"); // NOI18N
  	column188.setVisible(0);
  	com.borland.dx.dataset.Column column189 = new com.borland.dx.dataset.Column();
  	column189.setModel("REL_DOC_UNIT.REL_DOC_UNIT_CODE"); // NOI18N
  	com.borland.dx.dataset.Column column190 = new com.borland.dx.dataset.Column();
  	column190.setModel("REL_DOC_UNIT.REL_DOC_UNIT_NAME"); // NOI18N
  	com.borland.dx.dataset.Column column191 = new com.borland.dx.dataset.Column();
  	column191.setModel("RPO_OP.REL_DOC_NUM"); // NOI18N
  	com.borland.dx.dataset.Column column192 = new com.borland.dx.dataset.Column();
  	column192.setModel("RPO_OP.TRBL_KIND"); // NOI18N
  	column192.setVisible(0);
  	com.borland.dx.dataset.Column column193 = new com.borland.dx.dataset.Column();
  	column193.setModel("SYS_CODE_DESC.RPO_TRBL_KIND_DESC"); // NOI18N
  	column193.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet4, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"TRBL_KIND"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column194 = new com.borland.dx.dataset.Column();
  	column194.setModel("RPO_OP.TRBL_TYPE"); // NOI18N
  	com.borland.dx.dataset.Column column195 = new com.borland.dx.dataset.Column();
  	column195.setModel("TRBL_TYPE.TRBL_NAME"); // NOI18N
  	com.borland.dx.dataset.Column column196 = new com.borland.dx.dataset.Column();
  	column196.setModel("RPO_OP.JDG_RSLT"); // NOI18N
  	column196.setVisible(0);
  	com.borland.dx.dataset.Column column197 = new com.borland.dx.dataset.Column();
  	column197.setModel("SYS_CODE_DESC.RPO_JDG_RSLT_DESC"); // NOI18N
  	column197.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet7, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"JDG_RSLT"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column198 = new com.borland.dx.dataset.Column();
  	column198.setModel("RPO.STL_REP_KIND"); // NOI18N
  	column198.setVisible(0);
  	com.borland.dx.dataset.Column column199 = new com.borland.dx.dataset.Column();
  	column199.setModel("SYS_CODE_DESC.RPO_STL_REP_KIND_DESC"); // NOI18N
  	column199.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet6, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"STL_REP_KIND"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column200 = new com.borland.dx.dataset.Column();
  	column200.setModel("RPO_OP.RSP_PTY"); // NOI18N
  	column200.setVisible(0);
  	com.borland.dx.dataset.Column column201 = new com.borland.dx.dataset.Column();
  	column201.setModel("SYS_CODE_DESC.RPO_RSP_PTY_DESC"); // NOI18N
  	column201.setPickList(new com.borland.dx.dataset.PickListDescriptor(this.dataSet11, new String [] {"CODE"}, new String [] {"DESCRIPTION"}, new String [] {"RSP_PTY"}, "DESCRIPTION", true)); // NOI18N
  	com.borland.dx.dataset.Column column202 = new com.borland.dx.dataset.Column();
  	column202.setModel("RPO_OP.OPR_ID"); // NOI18N
  	column202.setVisible(0);
  	com.borland.dx.dataset.Column column203 = new com.borland.dx.dataset.Column();
  	column203.setModel("OPR.OPR_NUM"); // NOI18N
  	com.borland.dx.dataset.Column column204 = new com.borland.dx.dataset.Column();
  	column204.setModel("OPR.OPR_NAME"); // NOI18N
  	com.borland.dx.dataset.Column column205 = new com.borland.dx.dataset.Column();
  	column205.setModel("RPO_OP.OP_TIME"); // NOI18N
  	com.borland.dx.dataset.Column column206 = new com.borland.dx.dataset.Column();
  	column206.setModel("RPO_OP.REMARKS"); // NOI18N
  	// The array order is the column order of the flow table.
  	this.operationFlowDataSet.setColumns(new com.borland.dx.dataset.Column[] {column165, column166, column167, column168, column169, column170, column171, column172, column173, column174, column175, column176, column177, column178, column179, column180, column181, column182, column183, column184, column185, column186, column187, column188, column189, column190, column191, column192, column193, column194, column195, column196, column197, column198, column199, column200, column201, column202, column203, column204, column205, column206});
  	this.operationFlowDataSet.open();
  	setTitle(DataModel.getDefault().getCaption("RPO"));
  	this.inletPanel.setLayout(new java.awt.BorderLayout());
  	// The caption comes from formatting the LIST_OF pattern with the FLOW caption.
  	this.inletPanel.setBorder(new javax.swing.border.TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("LIST_OF"), DataModel.getDefault().getCaption("FLOW")), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
  	// The form sits on top and the flow list below in a vertical split.
  	this.contentPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
  	this.contentPane.setTopComponent(formPanel);
  	this.contentPane.setBottomComponent(inletPanel);
  	java.awt.GridBagLayout layout = new java.awt.GridBagLayout();
  	// Rows and columns of width 5 are spacers; content goes into the zero sized slots between
  	// them, so column 8 is the slot used by extendedSummaryPanel.
  	layout.rowHeights = new int [] {5, 0, 5};
  	layout.columnWidths = new int [] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
  	this.detailSummaryExtendedPanel.setLayout(layout);
  	this.formFooterPanel.setLayout(new java.awt.BorderLayout());
  	// A resize weight of zero gives all extra space to the second part of the form pane.
  	this.formPane.setResizeWeight(0.0D);
  	java.awt.GridBagLayout layout1 = new java.awt.GridBagLayout();
  	// All columns are 5 wide as a minimum; the fields with weightx 1 take the remaining width.
  	// Labels sit in columns 1, 4 and 7 and fields in 2, 5 and 8, with 3 and 6 as gaps.
  	layout1.columnWidths = new int [] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
  	// Rows 0 and 2 hold the header fields, row 1 is a 5 pixel gap.
  	layout1.rowHeights = new int [] {0, 5, 0, 5};
  	this.masterPanel.setLayout(layout1);
  	// Pane sizes scale with the row height, so a table of 20 pixel rows asks for 240 by 300.
  	this.listTablePane.setPreferredSize(new java.awt.Dimension(this.listTable.getRowHeight() * 12, this.listTable.getRowHeight() * 15));
  	this.detailTablePane.setPreferredSize(new java.awt.Dimension(this.detailTable.getRowHeight() * 25, this.detailTable.getRowHeight() * 13));
  	// The plain detail panel is taken out so the tabs added below replace it.
  	this.detailPane.remove(detailPanel);
  	statusLabel = new javax.swing.JLabel();
  	statusLabel.setText(DataModel.getDefault().getLabel("RPO.RPO_NUM"));
    masterPanel.add(statusLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rpoNumField = new com.borland.dbswing.JdbTextField();
    rpoNumField.setDataSet(masterDataSet);
    rpoNumField.setEditable(false);
    rpoNumField.setColumnName("RPO_NUM"); // NOI18N
    rpoNumField.setColumns(12);
    masterPanel.add(rpoNumField, new java.awt.GridBagConstraints(2, 0, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));

    docDateLabel = new javax.swing.JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("RPO.DOC_DATE"));
    masterPanel.add(docDateLabel, new java.awt.GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    docDateField = new com.borland.dbswing.JdbTextField();
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE"); // NOI18N
    docDateField.setEditable(false);
    docDateField.setColumns(12);
    masterPanel.add(docDateField, new java.awt.GridBagConstraints(5, 0, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));

    repKindLabel = new javax.swing.JLabel();
    masterPanel.add(repKindLabel, new java.awt.GridBagConstraints(7, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    repKindLabel.setText(DataModel.getDefault().getLabel("RPO.REP_KIND"));
    repKindLabel.setForeground(java.awt.SystemColor.activeCaption);
    repairTypeComboBox = new com.borland.dbswing.JdbComboBox();
    // The prototype of eight 'A' characters fixes the preferred width of the combo instead of
    // measuring its items.
    repairTypeComboBox
        .setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    masterPanel.add(repairTypeComboBox, new java.awt.GridBagConstraints(8, 0, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    repairTypeComboBox.setDataSet(masterDataSet);
    repairTypeComboBox.setColumnName("RPO_REP_KIND_DESC");
    unitHierLabel = new javax.swing.JLabel();
    masterPanel.add(unitHierLabel, new java.awt.GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
    repairKindComboBox = new com.borland.dbswing.JdbComboBox();
    masterPanel.add(repairKindComboBox, new java.awt.GridBagConstraints(2, 2, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    repairKindComboBox.setDataSet(masterDataSet);
    repairKindComboBox.setColumnName("UNIT_HIER_NAME");
    regWarehNumLabel = new javax.swing.JLabel();
    regWarehNumLabel.setText(DataModel.getDefault().getLabel("REG_WAREH.REG_WAREH_NUM"));
    regWarehNumLabel.setForeground(java.awt.SystemColor.activeCaption);
    masterPanel.add(regWarehNumLabel, new java.awt.GridBagConstraints(4, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    regWarehPanel = new javax.swing.JPanel();
    masterPanel.add(regWarehPanel, new java.awt.GridBagConstraints(5, 2, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    regWarehPanel.setLayout(new java.awt.BorderLayout());
    regWarehField = new com.borland.dbswing.JdbTextField();
    regWarehField.setDataSet(masterDataSet);
    regWarehField.setColumnName("REG_WAREH_NUM");
    regWarehPanel.add(regWarehField, java.awt.BorderLayout.CENTER);
    regWarehFindButton = new com.borland.dbswing.JdbButton();
    regWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    regWarehFindButton.setIcon(new ImageIcon(
        getClass()
            .getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
    regWarehFindButton.setColumnName("REG_WAREH_NUM");
    regWarehFindButton.setDataSet(masterDataSet);
    regWarehPanel.add(regWarehFindButton, java.awt.BorderLayout.EAST);
    regWarehNameLabel = new javax.swing.JLabel();
    regWarehNameLabel.setText(DataModel.getDefault().getLabel("REG_WAREH.REG_WAREH_NAME"));
    masterPanel.add(regWarehNameLabel, new java.awt.GridBagConstraints(7, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    // Read only name fields are filled from the joined warehouse columns when a number is picked.
    regWarehNameField = new com.borland.dbswing.JdbTextField();
    regWarehNameField.setColumns(12);
    regWarehNameField.setDataSet(masterDataSet);
    regWarehNameField.setColumnName("REG_WAREH_NAME");
    regWarehNameField.setEditable(false);
    masterPanel.add(regWarehNameField, new java.awt.GridBagConstraints(8, 2, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.basicInfoPanel = new javax.swing.JPanel();
    java.awt.GridBagLayout layout2 = new java.awt.GridBagLayout();
    // Rows 1 to 17 alternate with 5 pixel gaps; the odd rows hold labels and fields.
    layout2.rowHeights = new int [] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    layout2.columnWidths = new int [] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    this.basicInfoPanel.setLayout(layout2);
    // Tabs appear in the order they are added: basic info, extended properties, customer, process,
    // settlement info, advance payment, final payment, the three description areas, operation flow
    // and remarks.
    this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, this.basicInfoPanel, null);
    detailLabel = new javax.swing.JLabel();
    detailLabel.setText(DataModel.getDefault().getLabel("RT_WAREH.RT_WAREH_NUM"));
    basicInfoPanel.add(detailLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rtWarehPanel = new javax.swing.JPanel();
    basicInfoPanel.add(rtWarehPanel, new java.awt.GridBagConstraints(2, 1, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rtWarehPanel.setLayout(new java.awt.BorderLayout());
    rtWarehField = new com.borland.dbswing.JdbTextField();
    rtWarehField.setDataSet(masterDataSet);
    rtWarehField.setColumnName("RT_WAREH_NUM");
    rtWarehField.setColumns(10);
    rtWarehPanel.add(rtWarehField, java.awt.BorderLayout.CENTER);
    actionButton = new com.borland.dbswing.JdbButton();
    actionButton.setMargin(new Insets(0, 0, 0, 0));
    actionButton.setIcon(new ImageIcon(
        getClass()
            .getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
    actionButton.setColumnName("RT_WAREH_NUM");
    actionButton.setDataSet(masterDataSet);
    rtWarehPanel.add(actionButton, java.awt.BorderLayout.EAST);
    noteLabel = new javax.swing.JLabel();
    noteLabel.setText(DataModel.getDefault().getLabel("RT_WAREH.RT_WAREH_NAME"));
    basicInfoPanel.add(noteLabel, new java.awt.GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rtWarehNameField = new com.borland.dbswing.JdbTextField();
    rtWarehNameField.setColumns(12);
    rtWarehNameField.setDataSet(masterDataSet);
    rtWarehNameField.setColumnName("RT_WAREH_NAME");
    rtWarehNameField.setEditable(false);
    basicInfoPanel.add(rtWarehNameField, new java.awt.GridBagConstraints(5, 1, 4, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    stlWarehLabel = new javax.swing.JLabel();
    stlWarehLabel.setText(DataModel.getDefault().getLabel("STL_WAREH.STL_WAREH_NUM"));
    basicInfoPanel.add(stlWarehLabel, new java.awt.GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    stlWarehPanel = new javax.swing.JPanel();
    basicInfoPanel.add(stlWarehPanel, new java.awt.GridBagConstraints(2, 3, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    stlWarehPanel.setLayout(new java.awt.BorderLayout());
    stlWarehField = new com.borland.dbswing.JdbTextField();
    stlWarehField.setDataSet(masterDataSet);
    stlWarehField.setColumnName("STL_WAREH_NUM");
    stlWarehField.setColumns(10);
    stlWarehPanel.add(stlWarehField, java.awt.BorderLayout.CENTER);
    stlWarehFindButton = new com.borland.dbswing.JdbButton();
    stlWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    stlWarehFindButton.setIcon(new ImageIcon(
        getClass()
            .getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
    stlWarehFindButton.setColumnName("STL_WAREH_NUM");
    stlWarehFindButton.setDataSet(masterDataSet);
    stlWarehPanel.add(stlWarehFindButton, java.awt.BorderLayout.EAST);
    stlWarehNameLabel = new javax.swing.JLabel();
    stlWarehNameLabel.setText(DataModel.getDefault().getLabel("STL_WAREH.STL_WAREH_NAME"));
    basicInfoPanel.add(stlWarehNameLabel, new java.awt.GridBagConstraints(4, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    stlWarehNameField = new com.borland.dbswing.JdbTextField();
    stlWarehNameField.setColumns(12);
    stlWarehNameField.setEditable(false);
    stlWarehNameField.setDataSet(masterDataSet);
    stlWarehNameField.setColumnName("STL_WAREH_NAME");
    basicInfoPanel.add(stlWarehNameField, new java.awt.GridBagConstraints(5, 3, 4, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rlbNumLabel = new javax.swing.JLabel();
    rlbNumLabel.setText(DataModel.getDefault().getLabel("RPO.RLB_NUM"));
    basicInfoPanel.add(rlbNumLabel, new java.awt.GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rlbNumPanel = new javax.swing.JPanel();
    basicInfoPanel.add(rlbNumPanel, new java.awt.GridBagConstraints(2, 5, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rlbNumPanel.setLayout(new java.awt.BorderLayout());
    rlbNumField = new com.borland.dbswing.JdbTextField();
    rlbNumField.setDataSet(masterDataSet);
    rlbNumField.setColumnName("RLB_NUM");
    rlbNumField.setColumns(8);
    // A mouse listener on the field handles clicks on the RLB number.
    rlbNumField.addMouseListener(new RlbNumFieldMouseListener());
    rlbNumPanel.add(rlbNumField, java.awt.BorderLayout.CENTER);
    rlbNumFindButton = new com.borland.dbswing.JdbButton();
    rlbNumFindButton.setMargin(new Insets(0, 0, 0, 0));
    rlbNumFindButton.setIcon(new ImageIcon(
        getClass()
            .getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
    rlbNumFindButton.setColumnName("RLB_NUM");
    rlbNumFindButton.setDataSet(masterDataSet);
    rlbNumPanel.add(rlbNumFindButton, java.awt.BorderLayout.EAST);
    isCmsLabel = new javax.swing.JLabel();
    isCmsLabel.setText(DataModel.getDefault().getLabel("RPO.IS_CMS"));
    // The right inset of 10 keeps this label clear of its combo.
    basicInfoPanel.add(isCmsLabel, new java.awt.GridBagConstraints(4, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 10), 0, 0));
    typeComboBox = new com.borland.dbswing.JdbComboBox();
    typeComboBox.setDataSet(masterDataSet);
    typeComboBox.setColumnName("IS_CMS_DESC");
    // An empty prototype lets the combo width come from the layout rather than from its items.
    typeComboBox.setPrototypeDisplayValue("");
    basicInfoPanel.add(typeComboBox, new java.awt.GridBagConstraints(5, 5, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    repTrkNumLabel = new javax.swing.JLabel();
    repTrkNumLabel.setText(DataModel.getDefault().getLabel("RPO.REP_TRK_NUM"));
    basicInfoPanel.add(repTrkNumLabel, new java.awt.GridBagConstraints(7, 5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    repTrkNumField = new com.borland.dbswing.JdbTextField();
    repTrkNumField.setDataSet(masterDataSet);
    repTrkNumField.setColumnName("REP_TRK_NUM");
    repTrkNumField.setColumns(12);
    basicInfoPanel.add(repTrkNumField, new java.awt.GridBagConstraints(8, 5, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    prodCodeLabel = new javax.swing.JLabel();
    prodCodeLabel.setText(DataModel.getDefault().getLabel("PRODUCT.PROD_CODE"));
    prodCodeLabel.setForeground(java.awt.SystemColor.activeCaption);
    basicInfoPanel.add(prodCodeLabel, new java.awt.GridBagConstraints(1, 7, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    prodCodePanel = new javax.swing.JPanel();
    prodCodePanel.setLayout(new java.awt.BorderLayout());
    basicInfoPanel.add(prodCodePanel, new java.awt.GridBagConstraints(2, 7, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    prodCodeField = new com.borland.dbswing.JdbTextField();
    prodCodeField.setDataSet(masterDataSet);
    prodCodeField.setColumnName("PROD_CODE");
    prodCodePanel.add(prodCodeField);
    prodCodeButton = new com.borland.dbswing.JdbButton();
    prodCodeButton.setDataSet(masterDataSet);
    prodCodeButton.setColumnName("PROD_CODE");
    prodCodeButton.setMargin(new Insets(0, 0, 0, 0));
    prodCodeButton.setIcon(new ImageIcon(
        getClass()
            .getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
    prodCodePanel.add(prodCodeButton, java.awt.BorderLayout.EAST);
    prodNameLabel = new javax.swing.JLabel();
    prodNameLabel.setText(DataModel.getDefault().getLabel("PRODUCT.PROD_NAME"));
    basicInfoPanel.add(prodNameLabel, new java.awt.GridBagConstraints(4, 7, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    prodNameField = new com.borland.dbswing.JdbTextField();
    prodNameField.setDataSet(masterDataSet);
    prodNameField.setColumnName("PROD_NAME");
    prodNameField.setEditable(false);
    basicInfoPanel.add(prodNameField, new java.awt.GridBagConstraints(5, 7, 4, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    repProdUidLabel = new javax.swing.JLabel();
    repProdUidLabel.setText(DataModel.getDefault().getLabel("RPO.REP_PROD_UID"));
    basicInfoPanel.add(repProdUidLabel, new java.awt.GridBagConstraints(1, 9, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    repProdUidField = new com.borland.dbswing.JdbTextField();
    repProdUidField.setDataSet(masterDataSet);
    repProdUidField.setColumnName("REP_PROD_UID");
    repProdUidField.setColumns(12);
    basicInfoPanel.add(repProdUidField, new java.awt.GridBagConstraints(2, 9, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    repReqmLabel = new javax.swing.JLabel();
    repReqmLabel.setText(DataModel.getDefault().getLabel("RPO.REP_REQM"));
    repReqmLabel.setForeground(java.awt.SystemColor.activeCaption);
    basicInfoPanel.add(repReqmLabel, new java.awt.GridBagConstraints(4, 9, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    repReqmCombo = new com.borland.dbswing.JdbComboBox();
    repReqmCombo.setDataSet(masterDataSet);
    repReqmCombo.setColumnName("RPO_REP_REQM_DESC");
    repReqmCombo.setPrototypeDisplayValue("");
    basicInfoPanel.add(repReqmCombo, new java.awt.GridBagConstraints(5, 9, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    reqdDateLabel = new javax.swing.JLabel();
    reqdDateLabel.setText(DataModel.getDefault().getLabel("RPO.REQD_DATE"));
    basicInfoPanel.add(reqdDateLabel, new java.awt.GridBagConstraints(7, 9, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    reqdDatePicker = new com.borland.dbswing.JdbDatePicker();
    reqdDatePicker.setColumnName("REQD_DATE");
    reqdDatePicker.setDataSet(masterDataSet);
    basicInfoPanel.add(reqdDatePicker, new java.awt.GridBagConstraints(8, 9, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    stlRlbNumLabel = new javax.swing.JLabel();
    stlRlbNumLabel.setText(DataModel.getDefault().getLabel("RPO.STL_RLB_NUM"));
    basicInfoPanel.add(stlRlbNumLabel, new java.awt.GridBagConstraints(1, 11, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    stlRlbNumField = new com.borland.dbswing.JdbTextField();
    stlRlbNumField.setDataSet(masterDataSet);
    stlRlbNumField.setColumnName("STL_RLB_NUM");
    stlRlbNumField.setColumns(8);
    stlRlbNumField.setEditable(false);
    // The settlement RLB number cannot be typed, only clicked through its mouse listener.
    stlRlbNumField.addMouseListener(new StlRlbNumFieldMouseListener());
    basicInfoPanel.add(stlRlbNumField, new java.awt.GridBagConstraints(2, 11, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    urgentLabel = new javax.swing.JLabel();
    urgentLabel.setText(DataModel.getDefault().getLabel("RPO.URGENT"));
    basicInfoPanel.add(urgentLabel, new java.awt.GridBagConstraints(4, 11, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    urgentCombo = new com.borland.dbswing.JdbComboBox();
    urgentCombo.setDataSet(masterDataSet);
    urgentCombo.setColumnName("URGENT_DESC");
    urgentCombo.setPrototypeDisplayValue("");
    basicInfoPanel.add(urgentCombo, new java.awt.GridBagConstraints(5, 11, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    trblKindLabel = new javax.swing.JLabel();
    basicInfoPanel.add(trblKindLabel, new java.awt.GridBagConstraints(7, 11, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    trblKindLabel.setText(DataModel.getDefault().getLabel("RPO.TRBL_KIND"));
    trblKindLabel.setForeground(java.awt.SystemColor.activeCaption);
    trblKindCombo = new com.borland.dbswing.JdbComboBox();
    basicInfoPanel.add(trblKindCombo, new java.awt.GridBagConstraints(8, 11, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    trblKindCombo.setDataSet(masterDataSet);
    trblKindCombo.setColumnName("RPO_TRBL_KIND_DESC");
    trblTypeLabel = new javax.swing.JLabel();
    trblTypeLabel.setText(DataModel.getDefault().getLabel("RPO.TRBL_TYPE"));
    basicInfoPanel.add(trblTypeLabel, new java.awt.GridBagConstraints(1, 13, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    trblTypePanel = new javax.swing.JPanel();
    trblTypePanel.setLayout(new java.awt.BorderLayout());
    basicInfoPanel.add(trblTypePanel, new java.awt.GridBagConstraints(2, 13, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    trblTypeField = new com.borland.dbswing.JdbTextField();
    trblTypeField.setColumns(10);
    trblTypeField.setDataSet(masterDataSet);
    trblTypeField.setColumnName("TRBL_TYPE");
    trblTypePanel.add(trblTypeField);
    trblTypeButton = new com.borland.dbswing.JdbButton();
    trblTypeButton.setDataSet(masterDataSet);
    trblTypeButton.setColumnName("TRBL_TYPE");
    trblTypeButton.setMargin(new Insets(0, 0, 0, 0));
    trblTypeButton.setIcon(new ImageIcon(
        getClass()
            .getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
    trblTypePanel.add(trblTypeButton, java.awt.BorderLayout.EAST);
    trblNameLabel = new javax.swing.JLabel();
    trblNameLabel.setText(DataModel.getDefault().getLabel("TRBL_TYPE.TRBL_NAME"));
    basicInfoPanel.add(trblNameLabel, new java.awt.GridBagConstraints(4, 13, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    trblNameField = new com.borland.dbswing.JdbTextField();
    trblNameField.setColumns(12);
    trblNameField.setEditable(false);
    trblNameField.setDataSet(masterDataSet);
    trblNameField.setColumnName("TRBL_NAME");
    basicInfoPanel.add(trblNameField, new java.awt.GridBagConstraints(5, 13, 4, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    estFeeLabel = new javax.swing.JLabel();
    estFeeLabel.setText(DataModel.getDefault().getLabel("RPO.EST_FEE"));
    basicInfoPanel.add(estFeeLabel, new java.awt.GridBagConstraints(1, 15, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    estFeeField = new com.borland.dbswing.JdbTextField();
    estFeeField.setDataSet(masterDataSet);
    estFeeField.setColumnName("EST_FEE");
    estFeeField.setEditable(true);
    basicInfoPanel.add(estFeeField, new java.awt.GridBagConstraints(2, 15, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    paidInAdvLabel = new javax.swing.JLabel();
    paidInAdvLabel.setText(DataModel.getDefault().getLabel("RPO.PAID_IN_ADV"));
    basicInfoPanel.add(paidInAdvLabel, new java.awt.GridBagConstraints(4, 15, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.detailField = new com.borland.dbswing.JdbTextField();
    detailField.setDataSet(this.masterDataSet);
    detailField.setColumnName("PAID_IN_ADV");
    detailField.setColumns(12);
    detailField.setEditable(true);
    basicInfoPanel.add(detailField, new java.awt.GridBagConstraints(5, 15, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    smtModeLabel = new javax.swing.JLabel();
    smtModeLabel.setText(DataModel.getDefault().getLabel("RPO.SMT_MODE"));
    basicInfoPanel.add(smtModeLabel, new java.awt.GridBagConstraints(7, 15, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    smtModeCombo = new com.borland.dbswing.JdbComboBox();
    smtModeCombo.setDataSet(masterDataSet);
    smtModeCombo.setColumnName("RPO_SMT_MODE_DESC");
    smtModeCombo.setPrototypeDisplayValue("");
    basicInfoPanel.add(smtModeCombo, new java.awt.GridBagConstraints(8, 15, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    smtTrkNumLabel = new javax.swing.JLabel();
    smtTrkNumLabel.setText(DataModel.getDefault().getLabel("RPO.SMT_TRK_NUM"));
    basicInfoPanel.add(smtTrkNumLabel, new java.awt.GridBagConstraints(1, 17, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    smtTrkNumField = new com.borland.dbswing.JdbTextField();
    smtTrkNumField.setDataSet(masterDataSet);
    smtTrkNumField.setColumnName("SMT_TRK_NUM");
    smtTrkNumField.setEditable(true);
    basicInfoPanel.add(smtTrkNumField, new java.awt.GridBagConstraints(2, 17, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.detailFillerPanel = new javax.swing.JPanel();
    // The filler spans the eight content columns and takes all vertical weight, pushing the rows
    // above to the top of the tab.
    basicInfoPanel.add(detailFillerPanel, new java.awt.GridBagConstraints(1, 18, 8, 1, 0, 1, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));

    this.attributePanel = new javax.swing.JPanel();
    java.awt.GridBagLayout layout3 = new java.awt.GridBagLayout();
    layout3.rowHeights = new int [] {5, 0, 0, 5};
    layout3.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5};
    attributePanel.setLayout(layout3);
    detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("PROPERTY_OF"), DataModel.getDefault().getCaption("EXTEND")), null, this.attributePanel, null);
    attr1Label = new javax.swing.JLabel();
    // The extended attribute label and combo start hidden; something else must make them visible
    // before they show.
    attr1Label.setVisible(false);
    attr1Label.setText(DataModel.getDefault().getLabel("RPO.RPO_ATTR_1"));
    this.attributePanel.add(attr1Label, new java.awt.GridBagConstraints( 1, 1, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0,0,0,0), 0, 0));
    attr1ComboBox = new com.borland.dbswing.JdbComboBox();
    attr1ComboBox.setVisible(false);
    attr1ComboBox.setDataSet( this.masterDataSet );
    attr1ComboBox.setColumnName("RPO_ATTR_1_DESC");
    this.attributePanel.add(attr1ComboBox, new java.awt.GridBagConstraints( 2,1, 1, 1,1, 0,java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    attr2Label = new javax.swing.JLabel();
    attr2Label.setVisible(false);
    attr2Label.setText(DataModel.getDefault().getLabel("RPO.RPO_ATTR_2"));
    this.attributePanel.add(attr2Label, new java.awt.GridBagConstraints(4, 1, 1, 1,0, 0,java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    attr2ComboBox = new com.borland.dbswing.JdbComboBox();
    attr2ComboBox.setVisible(false);
    attr2ComboBox.setDataSet( this.masterDataSet );
    attr2ComboBox.setColumnName("RPO_ATTR_2_DESC");

    this.attributePanel.add(attr2ComboBox, new java.awt.GridBagConstraints( 5, 1, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    attributeFillerPanel = new javax.swing.JPanel();
    // Takes the spare height so the attribute row stays at the top.
    attributePanel.add(attributeFillerPanel, new java.awt.GridBagConstraints(1, 2, 1, 1, 0, 1,  java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));

    this.settlementPanel = new javax.swing.JPanel();
    java.awt.GridBagLayout gridBagLayout1 = new java.awt.GridBagLayout();

    // Weight 1 on columns 2, 5 and 8 lets the field columns share the extra width while labels and
    // gaps stay fixed.
    gridBagLayout1.columnWeights = new double[] {  0.0, 0.0, 1.0, 0.0,0.0, 1.0, 0.0, 0.0, 1.0, 0.0};
    gridBagLayout1.rowHeights = new int [] {5, 0, 5, 0, 5, 0, 5};
    gridBagLayout1.columnWidths = new int [] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    this.settlementPanel.setLayout( gridBagLayout1 );
    this.detailPane.addTab(DataModel.getDefault().getCaption(
        "CUST"), null, this.settlementPanel,null);
    cardNumLabel = new javax.swing.JLabel();
    cardNumLabel.setText(DataModel.getDefault().getLabel("RPO.CARD_NUM"));
    settlementPanel.add(cardNumLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    cardNumField = new com.borland.dbswing.JdbTextField();
    cardNumField.setColumns(12);
    cardNumField.setDataSet(masterDataSet);
    cardNumField.setColumnName("CARD_NUM");
    cardNumField.setEditable(true);
    settlementPanel.add(cardNumField, new java.awt.GridBagConstraints(2, 1, 1, 1,1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    custNumLabel = new javax.swing.JLabel();
    custNumLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
    settlementPanel.add(custNumLabel, new java.awt.GridBagConstraints(4, 1, 1,  1, 0, 0,   GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    custNumPanel = new javax.swing.JPanel();
    custNumPanel.setLayout(new java.awt.BorderLayout());
    settlementPanel.add(custNumPanel, new java.awt.GridBagConstraints(5, 1,1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    custNumField = new com.borland.dbswing.JdbTextField();
    custNumField.setColumns(12);
    custNumField.setDataSet(masterDataSet);
    custNumField.setColumnName("CUST_NUM");
    custNumPanel.add(custNumField);
    custNumFindButton = new com.borland.dbswing.JdbButton();
    custNumFindButton.setDataSet(masterDataSet);
    custNumFindButton.setColumnName("CUST_NUM");
    custNumFindButton.setMargin(new Insets(0, 0, 0, 0));
    custNumFindButton.setIcon(new ImageIcon(
            getClass()
                .getClassLoader()
                .getResource(
                    "com/jalratro/workbench/resources/buttons/find.png")));
     // AFTER_LINE_ENDS places the find button after the text in the current orientation, the right
     // side for left to right text.
     custNumPanel.add( custNumFindButton, java.awt.BorderLayout.AFTER_LINE_ENDS );
    custNameLabel = new javax.swing.JLabel();
    custNameLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NAME"));
    settlementPanel.add(custNameLabel, new java.awt.GridBagConstraints(7, 1, 1,  1, 0, 0,   GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    custNameField = new com.borland.dbswing.JdbTextField();
    custNameField.setColumns(10);
    custNameField.setDataSet(masterDataSet);
    custNameField.setColumnName("CUST_NAME");
    custNameField.setEditable(true);
    settlementPanel.add(custNameField, new java.awt.GridBagConstraints(8, 1, 1, 1,1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    custTelNumLabel = new javax.swing.JLabel();
    custTelNumLabel.setText(DataModel.getDefault().getLabel("RPO.CUST_TEL_NUM"));
    settlementPanel.add(custTelNumLabel, new java.awt.GridBagConstraints(1, 3, 1,  1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    custTelNumField = new com.borland.dbswing.JdbTextField();
    custTelNumField.setDataSet(masterDataSet);
    custTelNumField.setColumnName("CUST_TEL_NUM");
    custTelNumField.setEditable(true);
    settlementPanel.add(custTelNumField, new java.awt.GridBagConstraints(2, 3, 1, 1,1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    delivPstdLabel = new javax.swing.JLabel();
    delivPstdLabel.setText(DataModel.getDefault().getLabel("RPO.DELIV_PSTD"));
    settlementPanel.add(delivPstdLabel, new java.awt.GridBagConstraints(4, 3, 1,  1, 0, 0,   GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    delivPstdField = new com.borland.dbswing.JdbTextField();
    delivPstdField.setDataSet(masterDataSet);
    delivPstdField.setColumnName("DELIV_PSTD");
    delivPstdField.setEditable(true);
    settlementPanel.add(delivPstdField, new java.awt.GridBagConstraints(5, 3, 1,  1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    delivPvnLabel = new javax.swing.JLabel();
    delivPvnLabel.setText(DataModel.getDefault().getLabel("RPO.DELIV_PVN"));
    settlementPanel.add(delivPvnLabel, new java.awt.GridBagConstraints(1, 5, 1,  1, 0, 0,   GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    delivPvnField = new com.borland.dbswing.JdbTextField();
    delivPvnField.setEditable(true);
    delivPvnField.setDataSet(masterDataSet);
    delivPvnField.setColumnName("DELIV_PVN");
    settlementPanel.add(delivPvnField, new java.awt.GridBagConstraints(2, 5, 1, 1, 0, 0,  java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    delivCtyLabel = new javax.swing.JLabel();
    delivCtyLabel.setText(DataModel.getDefault().getLabel("RPO.DELIV_CTY"));
    settlementPanel.add(delivCtyLabel, new java.awt.GridBagConstraints(4, 5, 1,  1, 0, 0,   GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    delivCtyField = new com.borland.dbswing.JdbTextField();
    delivCtyField.setEditable(true);
    delivCtyField.setDataSet(masterDataSet);
    delivCtyField.setColumnName("DELIV_CTY");
    settlementPanel.add(delivCtyField, new java.awt.GridBagConstraints(5, 5, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    delivDistLabel = new javax.swing.JLabel();
    delivDistLabel.setText(DataModel.getDefault().getLabel("RPO.DELIV_DIST"));
    settlementPanel.add(delivDistLabel, new java.awt.GridBagConstraints(7, 5, 1,  1, 0, 0,   GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    delivDistField = new com.borland.dbswing.JdbTextField();
    delivDistField.setEditable(true);
    delivDistField.setDataSet(masterDataSet);
    delivDistField.setColumnName("DELIV_DIST");
    settlementPanel.add(delivDistField, new java.awt.GridBagConstraints(8, 5,1, 1, 0, 0,  java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    delivAddrLabel = new javax.swing.JLabel();
    delivAddrLabel.setText(DataModel.getDefault().getLabel("RPO.DELIV_ADDR"));
    settlementPanel.add(delivAddrLabel, new java.awt.GridBagConstraints(1, 7, 1,  1, 0, 0,   GridBagConstraints.WEST, GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    delivAddrField = new com.borland.dbswing.JdbTextField();
    delivAddrField.setDataSet(masterDataSet);
    delivAddrField.setColumnName("DELIV_ADDR");
    delivAddrField.setEditable(true);
    // The address spans seven columns, from the first field column to the last, and fills both
    // ways.
    settlementPanel.add(delivAddrField, new java.awt.GridBagConstraints(2, 7,7, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    delivFillerPanel = new javax.swing.JPanel();
    // The filler takes the spare height so the customer fields stay at the top.
    settlementPanel.add(delivFillerPanel, new java.awt.GridBagConstraints(1, 8, 8, 1, 0, 1,java.awt.GridBagConstraints.CENTER, GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));

    processPanel = new javax.swing.JPanel();
    java.awt.GridBagLayout layout5 = new java.awt.GridBagLayout();
    layout5.rowHeights = new int [] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    layout5.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    processPanel.setLayout(layout5);
    detailPane.addTab(DataModel.getDefault().getCaption("PROCESS"), null, processPanel, null);
     judgeResultLabel = new javax.swing.JLabel();
    judgeResultLabel.setText(DataModel.getDefault().getLabel("RPO.JDG_RSLT"));
    processPanel.add(judgeResultLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    judgeResultDescField = new com.borland.dbswing.JdbTextField();
    judgeResultDescField.setDataSet(masterDataSet);
    judgeResultDescField.setColumns(12);
    judgeResultDescField.setEditable(false);
    judgeResultDescField.setColumnName("RPO_JDG_RSLT_DESC");
    processPanel.add(judgeResultDescField, new java.awt.GridBagConstraints(2, 1, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    stlRepKindLabel = new javax.swing.JLabel();
    stlRepKindLabel.setText(DataModel.getDefault().getLabel("RPO.STL_REP_KIND"));
    processPanel.add(stlRepKindLabel, new java.awt.GridBagConstraints(4, 1, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    stlRepKindDescField = new com.borland.dbswing.JdbTextField();
    stlRepKindDescField.setDataSet(masterDataSet);
    stlRepKindDescField.setColumnName("RPO_STL_REP_KIND_DESC");
    stlRepKindDescField.setColumns(12);
    stlRepKindDescField.setEditable(false);
    processPanel.add(stlRepKindDescField, new java.awt.GridBagConstraints(5, 1, 1, 1, 1, 0,  java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rspPtyLabel = new javax.swing.JLabel();
    rspPtyLabel.setText(DataModel.getDefault().getLabel("RPO.RSP_PTY"));
    processPanel.add(rspPtyLabel, new java.awt.GridBagConstraints(7, 1, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rspPtyDescField = new com.borland.dbswing.JdbTextField();
    rspPtyDescField.setDataSet(masterDataSet);
    rspPtyDescField.setColumnName("RPO_RSP_PTY_DESC");
    rspPtyDescField.setColumns(12);
    rspPtyDescField.setEditable(false);
    processPanel.add(rspPtyDescField, new java.awt.GridBagConstraints(8, 1, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    repairerLabel = new javax.swing.JLabel();
    repairerLabel.setText(DataModel.getDefault().getLabel("RPO.REPAIRER"));
    processPanel.add(repairerLabel, new java.awt.GridBagConstraints(1, 3, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    repairerDescField = new com.borland.dbswing.JdbTextField();
    repairerDescField.setDataSet(masterDataSet);
    repairerDescField.setColumnName("RPO_REPR_DESC");
    repairerDescField.setColumns(12);
    repairerDescField.setEditable(false);
    processPanel.add(repairerDescField, new java.awt.GridBagConstraints(2, 3, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    repMthdLabel = new javax.swing.JLabel();
    repMthdLabel.setText(DataModel.getDefault().getLabel("RPO.REP_MTHD"));
    processPanel.add(repMthdLabel, new java.awt.GridBagConstraints(4, 3, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    repMthdDescField = new com.borland.dbswing.JdbTextField();
    repMthdDescField.setDataSet(masterDataSet);
    repMthdDescField.setColumnName("RPO_REP_MTHD_DESC");
    repMthdDescField.setEditable(false);
    processPanel.add(repMthdDescField, new java.awt.GridBagConstraints(5, 3, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    repProdValLabel = new javax.swing.JLabel();
    repProdValLabel.setText(DataModel.getDefault().getLabel("RPO.REP_PROD_VAL"));
    processPanel.add(repProdValLabel, new java.awt.GridBagConstraints(7, 3, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    repProdValField = new com.borland.dbswing.JdbTextField();
    repProdValField.setDataSet(masterDataSet);
    repProdValField.setColumnName("REP_PROD_VAL");
    repProdValField.setEditable(false);
    processPanel.add(repProdValField, new java.awt.GridBagConstraints(8, 3, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rplProdCodeLabel = new javax.swing.JLabel();
    rplProdCodeLabel.setText(DataModel.getDefault().getLabel("RPL_PROD.RPL_PROD_CODE"));
    processPanel.add(rplProdCodeLabel, new java.awt.GridBagConstraints(1, 5, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rplProdCodeField = new com.borland.dbswing.JdbTextField();
    rplProdCodeField.setDataSet(masterDataSet);
    rplProdCodeField.setColumnName("RPL_PROD_CODE");
    rplProdCodeField.setEditable(false);
    processPanel.add(rplProdCodeField, new java.awt.GridBagConstraints(2, 5, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rplProdNameLabel = new javax.swing.JLabel();
    rplProdNameLabel.setText(DataModel.getDefault().getLabel("RPL_PROD.RPL_PROD_NAME"));
    processPanel.add(rplProdNameLabel, new java.awt.GridBagConstraints(4, 5, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rplProdNameField = new com.borland.dbswing.JdbTextField();
    rplProdNameField.setDataSet(masterDataSet);
    rplProdNameField.setColumnName("RPL_PROD_NAME");
    rplProdNameField.setEditable(false);
    processPanel.add(rplProdNameField, new java.awt.GridBagConstraints(5, 5, 4, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rplProdUidLabel = new javax.swing.JLabel();
    rplProdUidLabel.setText(DataModel.getDefault().getLabel("RPO.RPL_PROD_UID"));
    processPanel.add(rplProdUidLabel, new java.awt.GridBagConstraints(1, 7, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rplProdUidField = new com.borland.dbswing.JdbTextField();
    rplProdUidField.setDataSet(masterDataSet);
    rplProdUidField.setColumnName("RPL_PROD_UID");
    rplProdUidField.setEditable(false);
    processPanel.add(rplProdUidField, new java.awt.GridBagConstraints(2, 7, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rplProdValLabel = new javax.swing.JLabel();
    rplProdValLabel.setText(DataModel.getDefault().getLabel("RPO.RPL_PROD_VAL"));
    processPanel.add(rplProdValLabel, new java.awt.GridBagConstraints(4, 7, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rplProdValField = new com.borland.dbswing.JdbTextField();
    rplProdValField.setDataSet(masterDataSet);
    rplProdValField.setColumnName("RPL_PROD_VAL");
    rplProdValField.setEditable(false);
    processPanel.add(rplProdValField, new java.awt.GridBagConstraints(5, 7, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    repFeeLabel = new javax.swing.JLabel();
    repFeeLabel.setText(DataModel.getDefault().getLabel("RPO.REP_FEE"));
    processPanel.add(repFeeLabel, new java.awt.GridBagConstraints(7, 7, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    repFeeField = new com.borland.dbswing.JdbTextField();
    repFeeField.setDataSet(masterDataSet);
    repFeeField.setColumnName("REP_FEE");
    repFeeField.setEditable(false);
    processPanel.add(repFeeField, new java.awt.GridBagConstraints(8, 7, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    valDiffLabel = new javax.swing.JLabel();
    valDiffLabel.setText(DataModel.getDefault().getLabel("RPO.VAL_DIFF"));
    processPanel.add(valDiffLabel, new java.awt.GridBagConstraints(1, 9, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    valDiffField = new com.borland.dbswing.JdbTextField();
    valDiffField.setDataSet(masterDataSet);
    valDiffField.setColumnName("VAL_DIFF");
    valDiffField.setEditable(false);
    processPanel.add(valDiffField, new java.awt.GridBagConstraints(2, 9, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    stlValLabel = new javax.swing.JLabel();
    stlValLabel.setText(DataModel.getDefault().getLabel("RPO.STL_VAL"));
    processPanel.add(stlValLabel, new java.awt.GridBagConstraints(4, 9, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    stlValField = new com.borland.dbswing.JdbTextField();
    stlValField.setDataSet(masterDataSet);
    stlValField.setColumnName("STL_VAL");
    stlValField.setEditable(false);
    processPanel.add(stlValField, new java.awt.GridBagConstraints(5, 9, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rtnModeLabel = new javax.swing.JLabel();
    rtnModeLabel.setText(DataModel.getDefault().getLabel("RPO.RTN_MODE"));
    processPanel.add(rtnModeLabel, new java.awt.GridBagConstraints(1, 11, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rtnModeField = new com.borland.dbswing.JdbTextField();
    rtnModeField.setDataSet(masterDataSet);
    rtnModeField.setColumnName("RPO_RTN_MODE_DESC");
    rtnModeField.setEditable(false);
    processPanel.add(rtnModeField, new java.awt.GridBagConstraints(2, 11, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rtnTrkNumLabel = new javax.swing.JLabel();
    rtnTrkNumLabel.setText(DataModel.getDefault().getLabel("RPO.RTN_TRK_NUM"));
    processPanel.add(rtnTrkNumLabel, new java.awt.GridBagConstraints(4, 11, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rtnTrkNumField = new com.borland.dbswing.JdbTextField();
    rtnTrkNumField.setDataSet(masterDataSet);
    rtnTrkNumField.setColumnName("RTN_TRK_NUM");
    rtnTrkNumField.setEditable(false);
    processPanel.add(rtnTrkNumField, new java.awt.GridBagConstraints(5, 11, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rtnFillerPanel = new javax.swing.JPanel();
    // Filler under the return row, taking the spare height.
    processPanel.add(rtnFillerPanel, new java.awt.GridBagConstraints(1, 12, 8, 1, 0, 1, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    //Settlement
    this.settlementInfoPanel = new javax.swing.JPanel();
    java.awt.GridBagLayout layout6 = new java.awt.GridBagLayout();
    layout6.rowHeights = new int [] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    layout6.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    settlementInfoPanel.setLayout(layout6);
    // The tab caption joins the formatted INFO_OF pattern with the INFO caption.
    detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("SETTLEMENT"))+DataModel.getDefault().getCaption("INFO"), null, settlementInfoPanel, null);
    regFsclDateLabel = new javax.swing.JLabel();
    regFsclDateLabel.setText(DataModel.getDefault().getLabel("RPO.REG_FSCL_DATE"));
    settlementInfoPanel.add(regFsclDateLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    regFsclDateField = new com.borland.dbswing.JdbTextField();
    regFsclDateField.setColumns(12);
    regFsclDateField.setDataSet(masterDataSet);
    regFsclDateField.setColumnName("REG_FSCL_DATE");
    regFsclDateField.setEditable(false);
    settlementInfoPanel.add(regFsclDateField, new java.awt.GridBagConstraints(2, 1, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    stlFsclDateLabel = new javax.swing.JLabel();
    stlFsclDateLabel.setText(DataModel.getDefault().getLabel("RPO.STL_FSCL_DATE"));
    settlementInfoPanel.add(stlFsclDateLabel, new java.awt.GridBagConstraints(4, 1, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    stlFsclDateField = new com.borland.dbswing.JdbTextField();
    stlFsclDateField.setDataSet(masterDataSet);
    stlFsclDateField.setColumnName("STL_FSCL_DATE");
    stlFsclDateField.setEditable(false);
    stlFsclDateField.setColumns(12);
    settlementInfoPanel.add(stlFsclDateField, new java.awt.GridBagConstraints(5, 1, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    regFsclUnitCodeLabel = new javax.swing.JLabel();
    regFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("REG_FSCL_UNIT.REG_FSCL_UNIT_CODE"));
    settlementInfoPanel.add(regFsclUnitCodeLabel, new java.awt.GridBagConstraints(1, 3, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    regFsclUnitCodeField = new com.borland.dbswing.JdbTextField();
    regFsclUnitCodeField.setDataSet(masterDataSet);
    regFsclUnitCodeField.setColumnName("REG_FSCL_UNIT_CODE");
    regFsclUnitCodeField.setEditable(false);
    regFsclUnitCodeField.setColumns(12);
    settlementInfoPanel.add(regFsclUnitCodeField, new java.awt.GridBagConstraints(2, 3, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    regFsclUnitNameLabel = new javax.swing.JLabel();
    regFsclUnitNameLabel.setText(DataModel.getDefault().getLabel("REG_FSCL_UNIT.REG_FSCL_UNIT_NAME"));
    settlementInfoPanel.add(regFsclUnitNameLabel, new java.awt.GridBagConstraints(4, 3, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    regFsclUnitNameField = new com.borland.dbswing.JdbTextField();
    regFsclUnitNameField.setDataSet(masterDataSet);
    regFsclUnitNameField.setColumnName("REG_FSCL_UNIT_NAME");
    regFsclUnitNameField.setEditable(false);
    settlementInfoPanel.add(regFsclUnitNameField, new java.awt.GridBagConstraints(5, 3, 4, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    stlFsclUnitCodeLabel = new javax.swing.JLabel();
    stlFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("STL_FSCL_UNIT.STL_FSCL_UNIT_CODE"));
    settlementInfoPanel.add(stlFsclUnitCodeLabel, new java.awt.GridBagConstraints(1, 5, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    stlFsclUnitCodeField = new com.borland.dbswing.JdbTextField();
    stlFsclUnitCodeField.setDataSet(masterDataSet);
    stlFsclUnitCodeField.setColumnName("STL_FSCL_UNIT_CODE");
    stlFsclUnitCodeField.setEditable(false);
    settlementInfoPanel.add(stlFsclUnitCodeField, new java.awt.GridBagConstraints(2, 5, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    stlFsclUnitNameLabel = new javax.swing.JLabel();
    stlFsclUnitNameLabel.setText(DataModel.getDefault().getLabel("STL_FSCL_UNIT.STL_FSCL_UNIT_NAME"));
    settlementInfoPanel.add(stlFsclUnitNameLabel, new java.awt.GridBagConstraints(4, 5, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    stlFsclUnitNameField = new com.borland.dbswing.JdbTextField();
    stlFsclUnitNameField.setDataSet(masterDataSet);
    stlFsclUnitNameField.setColumnName("STL_FSCL_UNIT_NAME");
    stlFsclUnitNameField.setEditable(false);
    settlementInfoPanel.add(stlFsclUnitNameField, new java.awt.GridBagConstraints(5, 5, 4, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    repFsclUnitCodeLabel = new javax.swing.JLabel();
    repFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("REP_FSCL_UNIT.REP_FSCL_UNIT_CODE"));
    settlementInfoPanel.add(repFsclUnitCodeLabel, new java.awt.GridBagConstraints(1, 7, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    repFsclUnitCodeField = new com.borland.dbswing.JdbTextField();
    repFsclUnitCodeField.setDataSet(masterDataSet);
    repFsclUnitCodeField.setColumnName("REP_FSCL_UNIT_CODE");
    repFsclUnitCodeField.setEditable(false);
    settlementInfoPanel.add(repFsclUnitCodeField, new java.awt.GridBagConstraints(2, 7, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    repFsclUnitNameLabel = new javax.swing.JLabel();
    repFsclUnitNameLabel.setText(DataModel.getDefault().getLabel("REP_FSCL_UNIT.REP_FSCL_UNIT_NAME"));
    settlementInfoPanel.add(repFsclUnitNameLabel, new java.awt.GridBagConstraints(4, 7, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    repFsclUnitNameField = new com.borland.dbswing.JdbTextField();
    repFsclUnitNameField.setDataSet(masterDataSet);
    repFsclUnitNameField.setColumnName("REP_FSCL_UNIT_NAME");
    repFsclUnitNameField.setEditable(false);
    settlementInfoPanel.add(repFsclUnitNameField, new java.awt.GridBagConstraints(5, 7, 4, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    dsStldLabel = new javax.swing.JLabel();
    dsStldLabel.setText(DataModel.getDefault().getLabel("RPO.DS_STLD"));
    settlementInfoPanel.add(dsStldLabel, new java.awt.GridBagConstraints(1, 9, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    dsStldDescField = new com.borland.dbswing.JdbTextField();
    dsStldDescField.setDataSet(masterDataSet);
    dsStldDescField.setColumnName("DS_STLD_DESC");
    dsStldDescField.setEditable(false);
    dsStldDescField.setColumns(12);
    settlementInfoPanel.add(dsStldDescField, new java.awt.GridBagConstraints(2, 9, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rtStldLabel = new javax.swing.JLabel();
    rtStldLabel.setText(DataModel.getDefault().getLabel("RPO.RT_STLD"));
    settlementInfoPanel.add(rtStldLabel, new java.awt.GridBagConstraints(4, 9, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    rtStldDescField = new com.borland.dbswing.JdbTextField();
    rtStldDescField.setDataSet(masterDataSet);
    rtStldDescField.setColumnName("RT_STLD_DESC");
    rtStldDescField.setEditable(false);
    rtStldDescField.setColumns(12);
    settlementInfoPanel.add(rtStldDescField, new java.awt.GridBagConstraints(5, 9, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    feeStldLabel = new javax.swing.JLabel();
    feeStldLabel.setText(DataModel.getDefault().getLabel("RPO.FEE_STLD"));
    settlementInfoPanel.add(feeStldLabel, new java.awt.GridBagConstraints(7, 9, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    feeStldDescField = new com.borland.dbswing.JdbTextField();
    feeStldDescField.setDataSet(masterDataSet);
    feeStldDescField.setColumnName("FEE_STLD_DESC");
    feeStldDescField.setEditable(false);
    feeStldDescField.setColumns(12);
    settlementInfoPanel.add(feeStldDescField, new java.awt.GridBagConstraints(8, 9, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    monStldLabel = new javax.swing.JLabel();
    monStldLabel.setText(DataModel.getDefault().getLabel("RPO.MON_STLD"));
    settlementInfoPanel.add(monStldLabel, new java.awt.GridBagConstraints(1, 11, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    monStldDescField = new com.borland.dbswing.JdbTextField();
    monStldDescField.setDataSet(masterDataSet);
    monStldDescField.setColumnName("MON_STLD_DESC");
    monStldDescField.setEditable(false);
    monStldDescField.setColumns(12);
    settlementInfoPanel.add(monStldDescField, new java.awt.GridBagConstraints(2, 11, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    settlementFillerPanel = new javax.swing.JPanel();
    // Filler under the settled flags, taking the spare height.
    settlementInfoPanel.add(settlementFillerPanel, new java.awt.GridBagConstraints(1, 12, 8, 1, 0, 1, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));


    this.advancePayPanel = new javax.swing.JPanel();
    this.advancePayPanel.setLayout( new java.awt.BorderLayout() );
    this.detailPane.addTab(MessageFormat.format(
        DataModel.getDefault().getCaption("INFO_OF"),DataModel.getDefault().getCaption("RPO_PPY")), null,
        this.advancePayPanel, null);
    this.advancePayScrollPane=new TableScrollPane();
    this.advancePayPanel.add(advancePayScrollPane);
    this.advancePayTable=new JdbTable();
    this.advancePayTable.setName("advancePayTable");
    this.advancePayTable.setDataSet(this.registerPaymentDataSet);
    this.advancePayScrollPane.setViewportView(advancePayTable);

    // Sized from row height like the other tables: 25 rows wide, 13 rows high.
    this.advancePayScrollPane.setPreferredSize(new java.awt.Dimension(this.advancePayTable.getRowHeight() * 25, this.advancePayTable.getRowHeight() * 13));
    this.advancePaySouthPanel=new javax.swing.JPanel();
    this.advancePaySouthPanel.setLayout( new java.awt.BorderLayout() );
    this.advancePayPanel.add(this.advancePaySouthPanel,java.awt.BorderLayout.SOUTH);
    advancePayWestPanel=new javax.swing.JPanel();
    java.awt.GridBagLayout layout65=new java.awt.GridBagLayout();
    layout65.rowHeights = new int[] { 5, 0, 5};
    layout65.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5};
    advancePayWestPanel.setLayout( layout65);
    this.advancePaySouthPanel.add(advancePayWestPanel,java.awt.BorderLayout.WEST);
    advancePayTotalLabel=new javax.swing.JLabel();
    advancePayWestPanel.add(advancePayTotalLabel,   new java.awt.GridBagConstraints(1, 1, 1, 1, 0, 0,  java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0,0,0,0), 0, 0));
    advancePayTotalLabel.setText(DataModel.getDefault().getLabel(
        "RLB.TTL_PAY_VAL"));
    paidInAdvValueLabel = new com.borland.dbswing.JdbLabel();
    paidInAdvValueLabel.setDataSet(masterDataSet);
    paidInAdvValueLabel.setColumnName("PAID_IN_ADV");
    advancePayWestPanel.add(paidInAdvValueLabel, new java.awt.GridBagConstraints(2, 1, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER,java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    // Shows 0 until the bound PAID_IN_ADV value replaces it.
    paidInAdvValueLabel.setText("0");
    advancePayEastPanel=new javax.swing.JPanel();
    java.awt.GridBagLayout layout67 = new java.awt.GridBagLayout();
    layout67.rowHeights = new int[] { 5, 0, 5};
    layout67.columnWidths = new int[] { 5, 0, 0,5};
    advancePayEastPanel.setLayout( layout67);
    this.advancePaySouthPanel.add(advancePayEastPanel,java.awt.BorderLayout.EAST);
    advancePayRowCountLabel=new javax.swing.JLabel();
    advancePayRowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    advancePayEastPanel.add(advancePayRowCountLabel,   new java.awt.GridBagConstraints(1, 1, 1, 1, 0, 0,  java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0,0,0,0), 0, 0));
    advancePayRowCountValueLabel=new javax.swing.JLabel();
    // A plain label, not bound to data; it keeps 0 until other code sets the row count.
    advancePayRowCountValueLabel.setText("0");
    advancePayEastPanel.add(advancePayRowCountValueLabel,   new java.awt.GridBagConstraints(2, 1, 1, 1, 0, 0,  java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0,0,0,0), 0, 0));
    //附加付款信息窗口
    this.finalPayPanel = new javax.swing.JPanel();
    this.finalPayPanel.setLayout( new java.awt.BorderLayout() );
    this.detailPane.addTab(MessageFormat.format(
        DataModel.getDefault().getCaption("INFO_OF"),DataModel.getDefault().getCaption("RPO_SPY")), null,
        this.finalPayPanel, null);
    this.finalPayScrollPane = new TableScrollPane();
    this.finalPayPanel.add(finalPayScrollPane);
    this.finalPayTable = new JdbTable();
    this.finalPayTable.setName("finalPayTable");
    this.finalPayTable.setDataSet(this.settlementDataSet);
    this.finalPayScrollPane.setViewportView(finalPayTable);
    this.finalPayScrollPane.setPreferredSize(new java.awt.Dimension(this.finalPayTable.getRowHeight() * 25, this.finalPayTable.getRowHeight() * 13));
    //附加付款信息窗口下放的最下面的汇总信息
    this.finalPaySouthPanel = new javax.swing.JPanel();
    this.finalPaySouthPanel.setLayout( new java.awt.BorderLayout() );
    this.finalPayPanel.add(this.finalPaySouthPanel,java.awt.BorderLayout.SOUTH);
    finalPayWestPanel = new javax.swing.JPanel();
    java.awt.GridBagLayout finalPayLayout5 = new java.awt.GridBagLayout();
    finalPayLayout5.rowHeights = new int[] { 5, 0, 5};
    finalPayLayout5.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5};
    finalPayWestPanel.setLayout( finalPayLayout5);
    this.finalPaySouthPanel.add(finalPayWestPanel,java.awt.BorderLayout.WEST);
    finalPayTotalLabel = new javax.swing.JLabel();
    finalPayWestPanel.add(finalPayTotalLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0, 0,  java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0,0,0,0), 0, 0));
    finalPayTotalLabel.setText(DataModel.getDefault().getLabel("RLB.TTL_PAY_VAL"));
    finalStlValLabel = new com.borland.dbswing.JdbLabel();
    finalStlValLabel.setDataSet(masterDataSet);
    finalStlValLabel.setColumnName("STL_VAL");
    finalPayWestPanel.add(finalStlValLabel, new java.awt.GridBagConstraints(2, 1, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER,java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    // Shows 0 until the bound STL_VAL value replaces it.
    finalStlValLabel.setText("0");
    finalPayEastPanel = new javax.swing.JPanel();
    java.awt.GridBagLayout finalRowCountlayout67 = new java.awt.GridBagLayout();
    finalRowCountlayout67.rowHeights = new int[] { 5, 0, 5};
    finalRowCountlayout67.columnWidths = new int[] { 5, 0, 0,5};
    finalPayEastPanel.setLayout( finalRowCountlayout67);
    finalPaySouthPanel.add(finalPayEastPanel,java.awt.BorderLayout.EAST);
    finalPayRowCountLabel = new javax.swing.JLabel();
    finalPayRowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    finalPayEastPanel.add(finalPayRowCountLabel,new java.awt.GridBagConstraints(1, 1, 1, 1, 0, 0,  java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0,0,0,0), 0, 0));
    finalPayRowCountValueLabel = new javax.swing.JLabel();
    // Unbound, like the advance payment row count; it starts at 0.
    finalPayRowCountValueLabel.setText("0");
    finalPayEastPanel.add(finalPayRowCountValueLabel,new java.awt.GridBagConstraints(2, 1, 1, 1, 0, 0,  java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new java.awt.Insets(0,0,0,0), 0, 0));
    // 申请事由
    this.aplctPanel = new javax.swing.JPanel();
    this.aplctPanel.setLayout( new java.awt.BorderLayout() );
    this.detailPane.addTab(DataModel.getDefault().getCaption("RPO.APLCT_DESC"),
			   null, this.aplctPanel, null);
    this.aplctScrollPane = new javax.swing.JScrollPane();
    this.aplctPanel.add(aplctScrollPane);
    this.aplctDescArea = new com.borland.dbswing.JdbTextArea();
    this.aplctDescArea.setDataSet(this.masterDataSet);
    this.aplctDescArea.setColumnName("APLCT_DESC");

		this.aplctScrollPane.setViewportView(aplctDescArea);

		// 故障描述
		this.trblDescPanel = new javax.swing.JPanel();
		this.trblDescPanel.setLayout(new java.awt.BorderLayout());
		this.detailPane.addTab(DataModel.getDefault().getCaption("RPO.TRBL_DESC"),
				null, this.trblDescPanel, null);
		this.trblDescScrollPane = new javax.swing.JScrollPane();
		this.trblDescPanel.add(trblDescScrollPane);
		this.trblDescArea = new com.borland.dbswing.JdbTextArea();
		this.trblDescArea.setDataSet(this.masterDataSet);
		this.trblDescArea.setColumnName("TRBL_DESC");

		this.trblDescScrollPane.setViewportView(trblDescArea);

		// 修理描述
		this.repDescPanel = new javax.swing.JPanel();
		this.repDescPanel.setLayout(new java.awt.BorderLayout());
		this.detailPane.addTab(DataModel.getDefault().getCaption("RPO.REP_DESC"),
				null, this.repDescPanel, null);
		this.repDescScrollPane = new javax.swing.JScrollPane();
		this.repDescPanel.add(repDescScrollPane);
		this.repDescArea = new com.borland.dbswing.JdbTextArea();
		this.repDescArea.setDataSet(this.masterDataSet);
		this.repDescArea.setColumnName("REP_DESC");
		// The repair description is shown but cannot be edited in this tab.
		this.repDescArea.setEditable(false);
		this.repDescScrollPane.setViewportView(repDescArea);

		this.operationFlowPanel = new javax.swing.JPanel();
		this.operationFlowPanel.setLayout(new java.awt.BorderLayout());
		this.detailPane.addTab(DataModel.getDefault().getCaption("RPO_OP"), null,
				this.operationFlowPanel, null);
		this.operationFlowScrollPane = new com.borland.dbswing.TableScrollPane();
		this.operationFlowPanel.add(operationFlowScrollPane);
		this.operationFlowTable = new com.borland.dbswing.JdbTable();
		this.operationFlowTable.setName("operationFlowTable");
    // The flow table is read only; its mouse listener handles clicks on a step.
    this.operationFlowTable.setEditable(false);
    this.operationFlowTable.setDataSet(this.operationFlowDataSet);
    this.operationFlowTable.addMouseListener(new OperationFlowTableMouseListener());
    this.operationFlowScrollPane.setViewportView(operationFlowTable);

    // The height is taken from the final payment table's row height rather than this table's.
    this.operationFlowScrollPane.setPreferredSize(new java.awt.Dimension( operationFlowTable.getRowHeight() * 25, finalPayTable.getRowHeight() * 13));

    this.remarksPanel = new javax.swing.JPanel();
    this.remarksPanel.setLayout(new java.awt.BorderLayout());
    this.detailPane.addTab(DataModel.getDefault().getCaption("RPO.REMARKS"), null,  this.remarksPanel, null);
    this.remarksScrollPane = new javax.swing.JScrollPane();
    this.remarksPanel.add(remarksScrollPane);
    this.remarksArea = new com.borland.dbswing.JdbTextArea();
    this.remarksArea.setDataSet(this.masterDataSet);
    this.remarksArea.setColumnName("REMARKS");
    this.remarksScrollPane.setViewportView(remarksArea);

    this.confirmMenuItem = new JMenuItem(); // NOI18N
    this.confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    // setAction follows setText here, so the action's own name, if it has one, replaces the
    // caption set above.
    this.confirmMenuItem.setAction(this.confirmAction);
    this.extOpMenu.add(confirmMenuItem);
    this.redoMenuItem = new JMenuItem();
    this.redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    this.redoMenuItem.setAction(this.redoAction);
    this.extOpMenu.add(redoMenuItem);
    this.extOpMenu.addSeparator();
    this.suspendMenuItem = new JMenuItem();
    this.suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    this.suspendMenuItem.setAction(this.suspendAction);
    this.extOpMenu.add(suspendMenuItem);
    this.resumeMenuItem = new JMenuItem();
    // Here the action is set first and the text after, so the caption from the data model is the
    // one shown.
    this.resumeMenuItem.setAction(this.resumeAction);
    this.resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    this.extOpMenu.add(resumeMenuItem);
    this.extOpMenu.addSeparator();
    this.abolishMenuItem = new JMenuItem();
    this.abolishMenuItem.setAction(this.abolishAction);
    this.abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    this.extOpMenu.add(this.abolishMenuItem);
    this.extOpMenu.addSeparator();
    this.registerMenuItem = new JMenuItem();
    this.registerMenuItem.setText(DataModel.getDefault().getCaption("REGISTER"));
    this.registerMenuItem.setAction(this.registerAction);
    this.extOpMenu.add(registerMenuItem);
    this.reverseRegisterMenuItem = new JMenuItem();
    this.reverseRegisterMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("REGISTER")));
    this.reverseRegisterMenuItem.setAction(this.deregisterAction);
    this.extOpMenu.add(reverseRegisterMenuItem);
    this.extOpMenu.addSeparator();
    this.finalizeMenuItem = new JMenuItem();
    this.finalizeMenuItem.setText(DataModel.getDefault().getCaption("FINALIZE"));
    this.finalizeMenuItem.setAction(this.settleAction);
    this.extOpMenu.add(finalizeMenuItem);
    this.reverseFinalizeMenuItem = new JMenuItem();
    this.reverseFinalizeMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("FINALIZE")));
    this.reverseFinalizeMenuItem.setAction(this.unsettleAction);
    this.extOpMenu.add(reverseFinalizeMenuItem);
    this.extOpMenu.addSeparator();
    // Every paired operation and its reverse goes into this submenu, separated pair by pair.
    this.actionMenu = new JMenu(DataModel.getDefault().getCaption("RPO_OP")); // NOI18N
    this.extOpMenu.add(actionMenu);
    this.admitMenuItem = new JMenuItem();
    this.admitMenuItem.setText(DataModel.getDefault().getCaption("ADMIT"));
    this.admitMenuItem.setAction(this.admitAction);
    this.reverseAdmitMenuItem = new JMenuItem();
    this.reverseAdmitMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("ADMIT")));
    this.reverseAdmitMenuItem.setAction(this.unadmitAction);
    this.actionMenu.add(admitMenuItem);
    this.actionMenu.add(reverseAdmitMenuItem);
    this.actionMenu.addSeparator();
    this.suggestMenuItem = new JMenuItem();
    this.suggestMenuItem.setText(DataModel.getDefault().getCaption("SUGGEST"));
    this.suggestMenuItem.setAction(this.suggestAction);
    this.reverseSuggestMenuItem = new JMenuItem();
    this.reverseSuggestMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("SUGGEST")));
    this.reverseSuggestMenuItem.setAction(this.unsuggestAction);
    // The reverse suggest item is built and added but hidden.
    this.reverseSuggestMenuItem.setVisible(false);
    this.actionMenu.add(suggestMenuItem);
    this.actionMenu.add(reverseSuggestMenuItem);
    this.actionMenu.addSeparator();
    this.judgeMenuItem = new JMenuItem();
    this.judgeMenuItem.setText(DataModel.getDefault().getCaption("JUDGE"));
    this.judgeMenuItem.setAction(this.judgeAction);
    this.reverseJudgeMenuItem = new JMenuItem();
    this.reverseJudgeMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("JUDGE")));
    this.reverseJudgeMenuItem.setAction(this.unjudgeAction);
    this.actionMenu.add(judgeMenuItem);
    this.actionMenu.add(reverseJudgeMenuItem);
    this.actionMenu.addSeparator();
    this.agreeMenuItem = new JMenuItem();
    this.agreeMenuItem.setText(DataModel.getDefault().getCaption("AGREE"));
    this.agreeMenuItem.setAction(this.agreeAction);
    this.reverseAgreeMenuItem = new JMenuItem();
    this.reverseAgreeMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("AGREE")));
    this.reverseAgreeMenuItem.setAction(this.unagreeAction);
    this.actionMenu.add(agreeMenuItem);
    this.actionMenu.add(reverseAgreeMenuItem);
    this.actionMenu.addSeparator();
    this.repairMenuItem = new JMenuItem();
    this.repairMenuItem.setText(DataModel.getDefault().getCaption("REPAIR"));
    this.repairMenuItem.setAction(this.repairAction);
    this.reverseRepairMenuItem = new JMenuItem();
    this.reverseRepairMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("REPAIR")));
    this.reverseRepairMenuItem.setAction(this.unrepairAction);
    this.actionMenu.add(repairMenuItem);
    this.actionMenu.add(reverseRepairMenuItem);
    this.actionMenu.addSeparator();
    this.recheckMenuItem = new JMenuItem();
    this.recheckMenuItem.setText(DataModel.getDefault().getCaption("RECHECK"));
    this.recheckMenuItem.setAction(this.recheckAction);
    this.reverseRecheckMenuItem = new JMenuItem();
    this.reverseRecheckMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("RECHECK")));
    this.reverseRecheckMenuItem.setAction(this.unrecheckAction);
    this.actionMenu.add(recheckMenuItem);
    this.actionMenu.add(reverseRecheckMenuItem);
    this.actionMenu.addSeparator();
    this.reclaimMenuItem = new JMenuItem();
    this.reclaimMenuItem.setText(DataModel.getDefault().getCaption("RECLAIM"));
    this.reclaimMenuItem.setAction(this.reclaimAction);
    this.reverseReclaimMenuItem = new JMenuItem();
    this.reverseReclaimMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("RECLAIM")));
    this.reverseReclaimMenuItem.setAction(this.unreclaimAction);
    this.actionMenu.add(reclaimMenuItem);
    this.actionMenu.add(reverseReclaimMenuItem);
    this.actionMenu.addSeparator();
    this.reissueMenuItem = new JMenuItem();
    this.reissueMenuItem.setText(DataModel.getDefault().getCaption("REISSUE"));
    this.reissueMenuItem.setAction(this.reissueAction);
    this.reverseReissueMenuItem = new JMenuItem();
    this.reverseReissueMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("REISSUE")));
    this.reverseReissueMenuItem.setAction(this.unreissueAction);
    this.actionMenu.add(reissueMenuItem);
    this.actionMenu.add(reverseReissueMenuItem);
    this.actionMenu.addSeparator();
    this.replaceMenuItem = new JMenuItem();
    this.replaceMenuItem.setText(DataModel.getDefault().getCaption("REPLACE"));
    this.replaceMenuItem.setAction(this.replaceAction);
    this.reverseReplaceMenuItem = new JMenuItem();
    this.reverseReplaceMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("REPLACE")));
    this.reverseReplaceMenuItem.setAction(this.unreplaceAction);
    this.actionMenu.add(replaceMenuItem);
    this.actionMenu.add(reverseReplaceMenuItem);
    this.actionMenu.addSeparator();
    this.returnMenuItem = new JMenuItem();
    this.returnMenuItem.setText(DataModel.getDefault().getCaption("RETURN"));
    this.returnMenuItem.setAction(this.returnAction);
    this.reverseReturnMenuItem = new JMenuItem();
    this.reverseReturnMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("RETURN")));
    this.reverseReturnMenuItem.setAction(this.unreturnAction);
    this.actionMenu.add(returnMenuItem);
    this.actionMenu.add(reverseReturnMenuItem);
    this.actionMenu.addSeparator();
    this.transferInMenuItem = new JMenuItem();
    this.transferInMenuItem.setText(DataModel.getDefault().getCaption("TRANSFER_IN"));
    this.transferInMenuItem.setAction(this.transferInAction);
    this.reverseTransferInMenuItem = new JMenuItem();
    this.reverseTransferInMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("TRANSFER_IN")));
    this.reverseTransferInMenuItem.setAction(this.untransferInAction);
    this.actionMenu.add(transferInMenuItem);
    this.actionMenu.add(reverseTransferInMenuItem);
    this.actionMenu.addSeparator();
    this.transferOutMenuItem = new JMenuItem();
    this.transferOutMenuItem.setText(DataModel.getDefault().getCaption("TRANSFER_OUT"));
    this.transferOutMenuItem.setAction(this.transferOutAction);
    this.reverseTransferOutMenuItem = new JMenuItem();
    this.reverseTransferOutMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("TRANSFER_OUT")));
    this.reverseTransferOutMenuItem.setAction(this.untransferOutAction);
    this.actionMenu.add(transferOutMenuItem);
    this.actionMenu.add(reverseTransferOutMenuItem);
    this.actionMenu.addSeparator();
    this.editMenuItem = new JMenuItem();
    this.editMenuItem.setText(DataModel.getDefault().getCaption("EDIT"));
    // The edit item runs the data maintenance action and has no reverse.
    this.editMenuItem.setAction(this.dataMaintainAction);
    this.actionMenu.add(editMenuItem);
    this.actionMenu.addSeparator();
    this.postMenuItem = new JMenuItem();
    this.postMenuItem.setText(DataModel.getDefault().getCaption("POST_ACCOUNT"));
    this.postMenuItem.setAction(this.postAction);
    this.lsMenuItem = new JMenuItem();
    this.lsMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("POST_ACCOUNT")));
    this.lsMenuItem.setAction(this.unpostAction);
    this.actionMenu.add(postMenuItem);
    this.actionMenu.add(lsMenuItem);
    // The first settle pair follows the post pair with no separator between them.
    this.firstMenuItem = new JMenuItem();
    this.firstMenuItem.setText(DataModel.getDefault().getCaption("FIRST_SETTLE"));
    this.firstMenuItem.setAction(this.firstSettleAction);
    this.secondMenuItem = new JMenuItem();
    this.secondMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("FIRST_SETTLE")));
    this.secondMenuItem.setAction(this.unfirstSettleAction);
    this.actionMenu.add(firstMenuItem);
    this.actionMenu.add(secondMenuItem);
    this.actionMenu.addSeparator();
    this.thirdMenuItem = new JMenuItem();
    this.thirdMenuItem.setText(DataModel.getDefault().getCaption("FINAL_SETTLE"));
    this.thirdMenuItem.setAction(this.finalSettleAction);
    this.fourthMenuItem = new JMenuItem();
    this.fourthMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption("FINAL_SETTLE")));
    this.fourthMenuItem.setAction(this.unfinalSettleAction);
    this.actionMenu.add(thirdMenuItem);
    this.actionMenu.add(fourthMenuItem);

    this.footerLeftPanel = new javax.swing.JPanel();
    this.formFooterPanel.add(this.footerLeftPanel, java.awt.BorderLayout.WEST);
    this.progressDescLabel = new com.borland.dbswing.JdbLabel();
    this.footerLeftPanel.add(this.progressDescLabel);
    this.progressDescLabel.setDataSet(this.masterDataSet);
    this.progressDescLabel.setColumnName("PROGRESS_DESC");
    this.suspendHintLabel = new javax.swing.JLabel();
    // The suspend and cancel hints are red so they stand out beside the progress text.
    this.suspendHintLabel.setForeground(java.awt.SystemColor.RED);
    this.footerLeftPanel.add(this.suspendHintLabel);
    this.suspendHintLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
    this.cancelHintLabel = new javax.swing.JLabel();
    this.cancelHintLabel.setForeground(java.awt.SystemColor.RED);
    this.footerLeftPanel.add(this.cancelHintLabel);
    this.cancelHintLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

    this.oprPanel = new javax.swing.JPanel();
    java.awt.GridBagLayout layout11 = new java.awt.GridBagLayout();
    layout11.rowHeights = new int[] { 5, 0, 5 };
    // Gap columns of 5 separate the operator caption, number and name; the content slots are 1, 2
    // and 4.
    layout11.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
    this.oprPanel.setLayout(layout11);
    this.formFooterPanel.add(oprPanel, java.awt.BorderLayout.EAST);
    this.oprLabel = new javax.swing.JLabel();
    this.oprPanel.add(this.oprLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0,
                               0, java.awt.GridBagConstraints.CENTER,
                               java.awt.GridBagConstraints.NONE,
                               new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    this.oprNumLabel = new com.borland.dbswing.JdbLabel();
    this.oprNumLabel.setDataSet(masterDataSet);
    this.oprNumLabel.setColumnName("OPR_NUM");
    this.oprPanel.add(this.oprNumLabel, new java.awt.GridBagConstraints(2, 1, 1, 1, 0,
                               0, java.awt.GridBagConstraints.CENTER,
                               java.awt.GridBagConstraints.NONE,
                               new java.awt.Insets(0, 0, 0, 0), 0, 0));
    this.oprNameLabel = new com.borland.dbswing.JdbLabel();
    this.oprPanel.add(this.oprNameLabel, new java.awt.GridBagConstraints(4, 1, 1, 1, 0, 0,
                          java.awt.GridBagConstraints.CENTER,
                          java.awt.GridBagConstraints.NONE,
                          new java.awt.Insets(0, 0, 0, 0), 0, 0));
   this.oprNameLabel.setDataSet(masterDataSet);
   this.oprNameLabel.setColumnName("OPR_NAME");

    this.extendedSummaryPanel = new javax.swing.JPanel();
    // The extended summary panel fills slot 8 of the summary grid, after the gap columns set
    // above.
    this.detailSummaryExtendedPanel.add(extendedSummaryPanel, new java.awt.GridBagConstraints(8,
            1, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE,
            new java.awt.Insets(0, 0, 0, 0), 0, 0));

  }

}
