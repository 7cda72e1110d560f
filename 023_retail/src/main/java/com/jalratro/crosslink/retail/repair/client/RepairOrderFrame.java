package com.jalratro.crosslink.retail.repair.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.repair.intf.RepairOrder;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class RepairOrderFrame extends MasterDetailFrame {

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			// The caption is resolved through the default DataModel when the action object is
			// created, so it reflects the locale active when the frame is constructed.
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent event) {
			// Abolishing needs an explicit confirmation from the user.
			if (JOptionPane.showConfirmDialog(RepairOrderFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
					DataModel.getDefault().getCaption("RPO")), RepairOrderFrame.this.getTitle(), 0, 3) != 0) {
				// Any result other than 0 from the dialog cancels the abolish, so performAction
				// runs only after the user explicitly accepts the prompt.
				return;
			}
			// The action passed here is this frame's own abolishAction field, not this inner
			// instance by reference. The confirmation above therefore belongs only to the menu or
			// button path that calls actionPerformed.
			RepairOrderFrame.this.performAction(RepairOrderFrame.this.abolishAction);
		}
	}

	private class AdmitAction extends AbstractAction {
		AdmitAction() {
			super(DataModel.getDefault().getCaption("ADMIT"), null);
		}

		public void actionPerformed(ActionEvent event) {
			// Admitting is a step action on the "ADMIT" step with the reverse flag false.
			// UnadmitAction uses the same step name with true, so the two stay paired only while
			// both keep the same step string.
			RepairOrderFrame.this.performStepAction(RepairOrderFrame.this.admitAction, null, "ADMIT", false);
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent event) {
			RepairOrderFrame.this.performAction(RepairOrderFrame.this.confirmAction);
		}
	}

	private class DeregisterAction extends AbstractAction {
		DeregisterAction() {
			// Reversal captions are built by formatting the "REVERSE_ACTION" caption pattern with
			// the forward caption, so the reverse menu text follows any change to the forward
			// caption.
			super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
					DataModel.getDefault().getCaption("REGISTER")), null);
		}

		public void actionPerformed(ActionEvent event) {
			RepairOrderFrame.this.performAction(RepairOrderFrame.this.deregisterAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent event) {
			RepairOrderFrame.this.performAction(RepairOrderFrame.this.redoAction);
		}
	}

	private class RegisterAction extends AbstractAction {
		RegisterAction() {
			super(DataModel.getDefault().getCaption("REGISTER"), null);
		}

		public void actionPerformed(ActionEvent event) {
			RepairOrderFrame.this.performAction(RepairOrderFrame.this.registerAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent event) {
			RepairOrderFrame.this.performAction(RepairOrderFrame.this.resumeAction);
		}
	}

	private class SettleAction extends AbstractAction {
		SettleAction() {
			super(DataModel.getDefault().getCaption("FINALIZE"), null);
		}

		public void actionPerformed(ActionEvent event) {
			RepairOrderFrame.this.performAction(RepairOrderFrame.this.settleAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent event) {
			RepairOrderFrame.this.performAction(RepairOrderFrame.this.suspendAction);
		}
	}

	private class UnadmitAction extends AbstractAction {
		UnadmitAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
					DataModel.getDefault().getCaption("ADMIT")), null);
		}

		public void actionPerformed(ActionEvent event) {
			// This reverses the "ADMIT" step. The step name must match the one AdmitAction passes,
			// and the trailing true marks the reversal.
			RepairOrderFrame.this.performStepAction(RepairOrderFrame.this.unadmitAction, null, "ADMIT", true);
		}
	}

	private class UnjudgeAction extends AbstractAction {
		UnjudgeAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
					DataModel.getDefault().getCaption("JUDGE")), null);
		}

		public void actionPerformed(ActionEvent event) {
			// Unlike the other step reversals, which pass null, unjudging hands performStepAction
			// an empty map. Anything expecting a non-null map for "JUDGE" relies on this.
			HashMap map = new HashMap<>();
			// This reverses the "JUDGE" step, with the same step name as the forward judge step
			// and the reverse flag set.
			RepairOrderFrame.this.performStepAction(RepairOrderFrame.this.unjudgeAction, map, "JUDGE", true);
		}
	}

	private class UnsettleAction extends AbstractAction {
		UnsettleAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
					DataModel.getDefault().getCaption("FINALIZE")), null);
		}

		public void actionPerformed(ActionEvent event) {
			RepairOrderFrame.this.performAction(RepairOrderFrame.this.unsettleAction);
		}
	}

	private class UnsuggestAction extends AbstractAction {
		UnsuggestAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
					DataModel.getDefault().getCaption("SUGGEST")), null);
		}

		public void actionPerformed(ActionEvent event) {
			// This reverses the "SUGGEST" step with no extra parameters. The step string must stay
			// identical to the one used for the forward suggest step.
			RepairOrderFrame.this.performStepAction(RepairOrderFrame.this.unsuggestAction, null, "SUGGEST", true);
		}
	}

	/**
	 * Every action is created once, as a field initializer, before the constructor body runs. The
	 * inner actionPerformed methods read these same fields, so replacing a field later changes
	 * what the menu items perform.
	 */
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
	private JPanel oprInfoPanel;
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
	private JLabel rpoNumLabel;
	private JdbTextField rpoNumField;
	private JdbTextField externalNumField;
	private JLabel rpoDateLabel;
	private JdbTextField rpoDateField;
	private JLabel storeNumLabel;
	private JdbTextField storeNumField;
	private JLabel storeNameLabel;
	private JdbTextField storeNameField;
	private JLabel customerNumLabel;
	private JdbTextField customerNumField;
	private JLabel customerHintLabel;
	private JLabel customerNameLabel;
	private JdbTextField customerNameField;
	private JLabel phoneLabel;
	private JdbTextField phoneField;
	private JLabel cardNumLabel;
	private JdbTextField cardNumField;
	private JLabel productNumLabel;
	private JdbTextField productNumField;
	private JLabel productNameLabel;
	private JdbTextField productNameField;
	private JdbComboBox submitModeComboBox;
	private JLabel purchaseDateLabel;
	private JdbTextField purchaseDateField;
	private JLabel salesDocLabel;
	private JdbTextField salesDocField;
	private JLabel troubleLabel;
	private JPanel troublePanel;
	private JdbTextField troubleNumField;
	private JLabel troubleNameLabel;
	private JdbTextField troubleNameField;
	private JLabel regWarehouseLabel;
	private JdbTextField regWarehouseField;
	private JLabel rtnWarehouseLabel;
	private JdbTextField rtnWarehouseField;
	private JLabel stlWarehouseLabel;
	private JdbButton stlWarehouseButton;
	private JdbTextField stlWarehouseField;
	private JPanel progressPanel;
	private JLabel progressLabel;
	private JPanel progressInfoPanel;
	private JdbLabel progressValueLabel;
	private JLabel progressCaptionLabel;
	private JLabel progressTimeLabel;
	private JPanel vipPanel;
	private JdbTextField vipField;
	private JLabel vipLabel;
	private JdbButton vipButton;
	private JPanel linePanel;
	private TableScrollPane lineScrollPane;
	private JdbTable lineTable;
	private JPanel lineFooterPanel;
	private JPanel lineSummaryPanel;
	private JLabel lineTotalLabel;
	private JdbLabel lineTotalValueLabel;
	private JPanel lineCountPanel;
	private JLabel lineCountCaptionLabel;
	private JLabel lineRowCountLabel;
	private JPanel settlementPanel;
	private TableScrollPane settlementScrollPane;
	private JdbTable settlementTable;
	private JPanel settlementFooterPanel;
	private JPanel settlementSummaryPanel;
	private JLabel settlementTotalLabel;
	private JdbLabel settlementTotalValueLabel;
	private JPanel settlementCountPanel;
	private JLabel settlementCountCaptionLabel;
	private JLabel settlementRowCountLabel;
	private JPanel processPanel;
	private JPanel suggestPanel;
	private JPanel judgePanel;
	private JPanel repairPanel;
	private JPanel repairerPanel;
	private JLabel suggestionLabel;
	private JLabel suggestTimeLabel;
	private JdbTextField suggestionField;
	private JdbTextField suggestTimeField;
	private JLabel suggestorLabel;
	private JdbTextField suggestorField;
	private JLabel troubleKindLabel;
	private JdbComboBox troubleKindComboBox;
	private JLabel judgeTimeLabel;
	private JdbTextField judgeTimeField;
	private JLabel judgeNoteLabel;
	private JLabel judgeResultLabel;
	private JdbComboBox judgeResultComboBox;
	private JLabel judgerLabel;
	private JdbTextField judgerField;
	private JLabel repairerLabel;
	private JdbComboBox repairerComboBox;
	private JLabel repairMethodLabel;
	private JdbComboBox repairMethodComboBox;
	private JLabel repairTimeLabel;
	private JdbTextField repairTimeField;
	private JLabel repairOperatorLabel;
	private JdbTextField repairOperatorField;
	private JPanel feePanel;
	private JLabel repairFeeLabel;
	private JdbTextField repairFeeField;
	private JLabel materialFeeLabel;
	private JdbTextField materialFeeField;
	private JLabel deliveryFeeLabel;
	private JdbTextField deliveryFeeField;
	private JLabel totalFeeLabel;
	private JdbTextField totalFeeField;
	private JLabel feeCurrencyLabel;
	private JLabel paidAmountLabel;
	private JdbTextField paidAmountField;
	private JLabel discountLabel;
	private JdbTextField discountField;
	private JLabel taxLabel;
	private JdbTextField taxField;
	private JLabel netAmountLabel;
	private JdbTextField netAmountField;
	private JLabel customerPayLabel;
	private JdbTextField customerPayField;
	private JLabel companyPayLabel;
	private JdbTextField companyPayField;
	private JLabel supplierPayLabel;
	private JdbTextField supplierPayField;
	private JPanel deliveryPanel;
	private JLabel deliveryAddressLabel;
	private JdbTextField deliveryAddressField;
	private JLabel receiverLabel;
	private JdbTextField receiverField;
	private JLabel receiverPhoneLabel;
	private JdbTextField receiverPhoneField;
	private JLabel postCodeLabel;
	private JdbTextField postCodeField;
	private JLabel expressNumLabel;
	private JdbTextField expressNumField;
	private JLabel returnModeLabel;
	private JdbComboBox returnModeComboBox;
	private JLabel repairRequirementLabel;
	private JdbComboBox repairRequirementComboBox;
	private TableScrollPane operationScrollPane;
	private JdbTable operationTable;
	private JdbTextField reasonField;
	private JdbDatePicker dueDatePicker;
	private JPanel salesmanPanel;
	private JdbButton salesmanButton;
	private JLabel salesmanLabel;
	private JdbTextField salesmanField;
	private JMenuItem unadmitMenuItem;
	private JMenuItem unsuggestMenuItem;
	private JMenuItem unjudgeMenuItem;
	private JMenuItem unagreeMenuItem;
	private JMenuItem unrepairMenuItem;
	private JMenuItem unrecheckMenuItem;
	private JMenuItem unreclaimMenuItem;
	private JMenuItem unreissueMenuItem;
	private JMenuItem unreplaceMenuItem;
	private JMenuItem unreturnMenuItem;
	private JMenuItem untransferInMenuItem;
	private JMenuItem untransferOutMenuItem;
	private JMenuItem postMenuItem;
	private JMenuItem unpostMenuItem;
	private JMenuItem firstSettleMenuItem;
	private JMenuItem unfirstSettleMenuItem;
	private JMenuItem finalSettleMenuItem;
	private JPanel dataMaintainPanel;
	private JdbButton dataMaintainButton;
	private JMenuItem unfinalSettleMenuItem;
	private JPanel troubleDescPanel;
	private JScrollPane troubleDescScrollPane;
	private JdbTextArea troubleDescArea;
	private JPanel judgeDescPanel;
	private JScrollPane judgeDescScrollPane;
	private JdbTextArea judgeDescArea;
	private JPanel repairDescPanel;
	private JScrollPane repairDescScrollPane;
	private JdbTextArea repairDescArea;
	private JLabel receiveTimeLabel;
	private JdbTextField receiveTimeField;
	private JLabel returnTimeLabel;
	private JdbTextField returnTimeField;
	private JPanel receivePanel;
	private JdbButton receiveButton;
	private JPanel returnPanel;
	private JdbButton returnButton;
	private JdbTextField srcDocNumField;
	private JLabel srcDocNumLabel;
	private JdbTextField srcDocTypeField;
	private JLabel srcDocTypeLabel;
	private JdbTextField extDocNumField;
	private JLabel extDocNumLabel;
	private JPanel attrPanel;
	private JLabel attr1Label;
	private JdbComboBox attr1ComboBox;
	private JLabel attr2Label;
	private JdbComboBox attr2ComboBox;
	private JPanel rtiPanel;
	private JLabel rtiNumLabel;
	private JdbTextField rtiNumField;
	private JPanel rtoPanel;
	private JdbButton rtoButton;
	private JLabel rtoNumLabel;
	private JdbTextField rtoNumField;
	private JLabel rtiProgressLabel;
	private JdbTextField rtiProgressField;
	private JLabel rtoProgressLabel;
	private JdbTextField rtoProgressField;
	private JLabel rtiOperatorLabel;
	private JdbTextField rtiOperatorField;
	private JLabel rtoOperatorLabel;
	private JdbTextField rtoOperatorField;
	private StorageDataSet booleanDataSet;
	private StorageDataSet progressDataSet;
	private StorageDataSet submitModeDataSet;
	private StorageDataSet returnModeDataSet;
	private StorageDataSet troubleKindDataSet;
	private StorageDataSet operationDataSet;
	private StorageDataSet repairKindDataSet;
	private StorageDataSet lineDataSet;
	private StorageDataSet settlementDataSet;
	private StorageDataSet judgeResultDataSet;
	private StorageDataSet repairerDataSet;
	private StorageDataSet operationFlowDataSet;
	private StorageDataSet repairMethodDataSet;
	private StorageDataSet repairRequirementDataSet;
	private StorageDataSet responsiblePartyDataSet;
	private StorageDataSet rtiOperationDataSet;
	private StorageDataSet rtiProgressDataSet;
	private StorageDataSet rtoOperationDataSet;
	private StorageDataSet rtoProgressDataSet;
	private StorageDataSet paymentModeDataSet;
	private StorageDataSet currencyDataSet;
	private StorageDataSet unitHierarchyDataSet;
	private StorageDataSet docTypeDataSet;
	private StorageDataSet attribute1DataSet;
	private StorageDataSet attribute2DataSet;
	/**
	 * This is false until a product code update is in progress. It starts false so the first
	 * product edit is not treated as a nested update.
	 */
	private boolean productCodeUpdating = false;
	private Record productRecord = null;
	private Record cardRecord = null;
	private Record troubleTypeRecord = null;
	private Record customerRecord;
	private Record regWarehRecord;
	private Record rtWarehRecord;
	private Record stlWarehRecord;
	private String attrSpec;
	private String settleSpec;
	private String defaultRegWarehNum;
	/**
	 * Four step flags for first settlement. The array length is fixed at 4, so code indexing it
	 * must stay within 0 to 3.
	 */
	private boolean[] firstSettleFlags = new boolean[4];
	/**
	 * Four step flags for final settlement, with the same fixed length of 4 as firstSettleFlags.
	 */
	private boolean[] finalSettleFlags = new boolean[4];
	/**
	 * -1 stands for "no day range configured" and stays in place whenever the
	 * DEFAULT_DAYS_IN_DOC_FILTER parameter cannot be parsed.
	 */
	private int dateRangeDays = -1;
	public Record rlbRecord;
	private RecordSet rlbDetailSet = null;
	/**
	 * The owner id is read from the default consumer's environment once per frame instance. It is
	 * cast to BigDecimal, so a value of another type in "OWNER_ID" fails here, at construction.
	 */
	private BigDecimal ownerId = (BigDecimal)Consumer
			.getDefaultConsumer().getEnv("OWNER_ID");

	public RepairOrderFrame() {
		// The initial bounds are set before the screen is built. The later pack() then resizes the
		// frame to the preferred size of the built components.
		setBounds(0, 0, 730, 660);
		try {
			// A failure while building the screen is only printed. Construction continues, so the
			// frame can open with a partially built layout.
			buildScreen();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		// The first detail tab is selected before packing, so the initial layout is computed with
		// that tab showing.
		detailPane.setSelectedIndex(0);

		pack();
		// The edit listener is attached only after the screen is built and packed, so setup work
		// on masterDataSet does not reach it.
		masterDataSet.addEditListener(new MasterDataSetEditListener());
		// The RTI and RTO number labels are made hyperlink-style. This requires both labels to
		// exist, which means buildScreen must have created them.
		UIHelper.enableHyperlink(rtiNumLabel, true);
		UIHelper.enableHyperlink(rtoNumLabel, true);
	}

	@Override
	protected void linkDetailDataSets() {
		// The frame's generic detail dataset is dropped and replaced by three datasets: lines,
		// settlements and the operation flow. Only lines and settlements get row-count labels, so
		// operationFlowDataSet has no counter in the UI.
		detailDataSets.remove(detailDataSet);
		detailDataSets.add(lineDataSet);
		detailRowCountLabels.put(lineDataSet, lineRowCountLabel);

		detailDataSets.add(settlementDataSet);
		detailRowCountLabels.put(settlementDataSet, settlementRowCountLabel);

		// operationFlowDataSet is linked as a detail but gets no key columns in prepareData.
		detailDataSets.add(operationFlowDataSet);
	}

	protected Object prepareData() throws Exception {
		// The entity class and master key are set here, before the reference record sets are
		// fetched. Each master row is identified by RPO_NUM alone.
		entityClass = RepairOrder.class;
		keyColumns = new String[] { "RPO_NUM" };

		// Both line and settlement rows are keyed by LINE_NUM within an order. Line numbers only
		// need to be unique inside each of these datasets.
		detailKeyColumns.put(lineDataSet, new String[] { "LINE_NUM" });
		detailKeyColumns.put(settlementDataSet, new String[] { "LINE_NUM" });

		// This returns 22 reference record sets: 19 code lists, plus payment modes, currencies and
		// the joined unit hierarchy. Each is fetched when prepareData runs, so one failing lookup
		// throws out of prepareData.
		Object[] references = {
				SysCodeHelper.getRecordSet("BOOLEAN"),
				SysCodeHelper.getRecordSet("RPO_PROG"),
				SysCodeHelper.getRecordSet("RPO_SMT_MODE"),
				SysCodeHelper.getRecordSet("RPO_RTN_MODE"),
				SysCodeHelper.getRecordSet("RPO_TRBL_KIND"),
				SysCodeHelper.getRecordSet("RPO_OP"),
				SysCodeHelper.getRecordSet("RPO_REP_KIND"),
				SysCodeHelper.getRecordSet("RPO_JDG_RSLT"),
				SysCodeHelper.getRecordSet("RPO_REPR"),
				SysCodeHelper.getRecordSet("RPO_REP_MTHD"),
				SysCodeHelper.getRecordSet("RPO_REP_REQM"),
				SysCodeHelper.getRecordSet("RPO_RSP_PTY"),
				SysCodeHelper.getRecordSet("RTI_OP"),
				SysCodeHelper.getRecordSet("RTI_PROG"),
				SysCodeHelper.getRecordSet("RTO_OP"),
				SysCodeHelper.getRecordSet("RTO_PROG"),
				PaymentModeHelper.getRecordSet(),
				CurrencyHelper.getRecordSet(),
				SysUnitHierarchyHelper.getJoinedRecordSet(),
				SysCodeHelper.getRecordSet("DOC_TYPE"),
				SysCodeHelper.getRecordSet("RPO_ATTR_1"),
				SysCodeHelper.getRecordSet("RPO_ATTR_2") };

		// Whether the order number field is editable comes from the DOC_NUMBER_EDITABLE pattern
		// table, looked up with the key "RPO" and a null fallback. The string result is converted
		// to a boolean by BoolStr.
		masterComponents.put(rpoNumField, BoolStr
				.getBoolean(new PatternedCodeTable(SysParameterHelper
						.getValue("DOC_NUMBER_EDITABLE")).get(
						new String[] { "RPO" }, null)));
		// The attribute and post-stepping specifications are read once per prepareData call and
		// kept as raw strings.
		attrSpec = SysParameterHelper.getValue("REPAIR_ORDER_ATTRIBUTES");
		settleSpec = SysParameterHelper.getValue("REPAIR_POST_STEPPING_MODE");

		// The user's default registration warehouse number is stored as given, including null or
		// an empty value.
		defaultRegWarehNum = SysParameterHelper
				.getValue("USER_DEFAULT_WAREHOUSE_NUMBER");

		// A missing or malformed parameter keeps the default of -1.
		try {
			// new Integer throws for null or non-numeric text. The empty catch then keeps
			// dateRangeDays at -1, and a value such as "30" gives 30.
			dateRangeDays = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		} catch (Exception exception) {
		}

		// The reference array is the result of prepareData. Its entries follow the order of the
		// code names listed above.
		return references;
	}
}
