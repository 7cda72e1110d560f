/*
 * Edits accounting vouchers in a master-detail window: the master data set holds voucher headers,
 * detailDataSet holds debit and credit lines, and vchItemDataSet holds each line's account items,
 * filtered to the current line. A fourth data set, mergeDataSet, backs a flattened list tab with
 * one row per line and item pair. fillMergeLines and collapseMergeLines copy between the two
 * views, driven by the detailChanged and mergeChanged flags that the data-change listeners raise
 * unless syncing is set. The workflow actions call a remote Voucher method in the background
 * worker and reload the returned entity. showRowStatus enables each action from PROGRESS,
 * SUSPENDED and CANCELLED and the user's privileges. The constructor builds columns and widgets in
 * jbInit; prepareData fetches code tables, the account book type and the default filter days, and
 * prepared loads the code tables into the pick-list data sets.
 */
package com.jalratro.crosslink.finance.generalledger.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.finance.config.client.AccountFrame;
import com.jalratro.crosslink.finance.config.intf.Account;
import com.jalratro.crosslink.finance.config.intf.AccountUsage;
import com.jalratro.crosslink.finance.document.client.AccountItemFrame;
import com.jalratro.crosslink.finance.document.intf.AccountBookReadme;
import com.jalratro.crosslink.finance.document.intf.AccountItem;
import com.jalratro.crosslink.finance.generalledger.intf.Voucher;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Builds on MasterDetailFrame and uses its inherited masterDataSet, detailDataSet, listTable,
 * detailPane, worker and action maps, filling in its hooks for privileges, filter conditions,
 * validation, saving, status and reports.
 */
public class VoucherFrame extends MasterDetailFrame {
	/**
	 * Messages specific to this frame, such as MAKE_BALANCE, MSG_REVERSE_DONE and the account
	 * validation errors, come from the Res bundle in this package rather than from DataModel.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle(VoucherFrame.class.getPackage().getName() + ".Res");
	/**
	 * The frame keeps one instance of each workflow action; runVoucherAction works out the remote
	 * method from the class of the instance it is given.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private CheckAction checkAction = new CheckAction();
	private UncheckAction uncheckAction = new UncheckAction();
	private PostAction postAction = new PostAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();
	private ReverseAction reverseAction = new ReverseAction();
	private MakeBalanceAction makeBalanceAction = new MakeBalanceAction();

	/**
	 * These three actions act only on the merged list; linkDetailDataSets registers them as
	 * mergeDataSet's new, delete and clear actions.
	 */
	private MergeNewAction mergeNewAction = new MergeNewAction();
	private MergeDeleteAction mergeDeleteAction = new MergeDeleteAction();
	private MergeClearAction mergeClearAction = new MergeClearAction();

	private JdbTextField docNumField;
	private JLabel docNumLabel;
	private JdbTextField docDateField;
	private JLabel docDateLabel;
	private JdbComboBox vchKindCombo;
	private JLabel vchKindLabel;
	private JdbLabel dbValSumField;
	private JLabel dbValTotalLabel;
	private JPanel basicInfoPanel;
	private JdbDatePicker fsclDatePicker;
	private JLabel fsclDateLabel;
	private JdbTextField dtlCntField;
	private JLabel dtlCntLabel;
	private JLabel ttlDbValLabel;
	private JdbTextField ttlDbValField;
	private JLabel ttlCrValLabel;
	private JdbTextField ttlCrValField;
	private JLabel opTimeLabel;
	private JdbTextField opTimeField;
	private JLabel chkTimeLabel;
	private JdbTextField chkTimeField;
	private JLabel postTimeLabel;
	private JdbTextField postTimeField;
	private JPanel remarksPanel;
	private JdbTextArea remarksArea;
	private JScrollPane remarksScroll;
	private JPanel basicFillerPanel;
	private JLabel suspendedLabel;
	private JLabel cancelledLabel;
	private JMenuItem abolishMenuItem;
	private JMenuItem resumeMenuItem;
	private JMenuItem suspendMenuItem;
	private JMenuItem uncheckMenuItem;
	private JMenuItem checkMenuItem;
	private JMenuItem redoMenuItem;
	private JMenuItem reverseMenuItem;
	private JMenuItem confirmMenuItem;
	private JMenuItem postMenuItem;
	private JButton makeBalanceButton;
	private JPanel opFooterPanel;
	private JPanel statusPanel;
	private JdbLabel progressLabel;
	private JLabel oprLabel;
	private JdbLabel oprNumLabel;
	private JdbLabel oprNameLabel;
	private JLabel chkrLabel;
	private JdbLabel chkrNameLabel;
	private JLabel acckLabel;
	private JdbLabel acckNameLabel;
	private JPanel summaryFillerPanel;
	private JLabel vchSnLabel;
	private JdbTextField vchSnField;
	private JLabel attachmentsLabel;
	private JdbTextField attachmentsField;
	private JLabel crValTotalLabel;
	private JdbLabel crValSumLabel;
	private JPanel mergePanel;
	private TableScrollPane mergeScroll;
	private JdbTable mergeTable;
	private JToolBar mergeToolBar;
	private JButton mergeNewButton;
	private JButton mergeDeleteButton;
	private JButton mergeClearButton;
	private JPanel mergeSouthPanel;
	private JLabel lineCountLabel;
	private JLabel lineCountValueLabel;
	private JPanel mergeCenterPanel;
	private JPanel lineCountPanel;

	// Data Sets
	private StorageDataSet acTypeCodes;
	/**
	 * The code tables are empty until prepared loads them, and they feed the pick lists that turn
	 * stored codes into their DESCRIPTION columns.
	 */
	private StorageDataSet booleanCodes;
	private StorageDataSet progressCodes;
	private StorageDataSet vchKindCodes;

	/**
	 * Holds the account items of every detail line of the loaded voucher, linked to lines by
	 * LINE_NUM; VchDataSetRowFilterListener shows only the current line's items.
	 */
	private StorageDataSet vchItemDataSet;

	/**
	 * One row per line and item pair, built from detailDataSet and vchItemDataSet by
	 * fillMergeLines and folded back by collapseMergeLines.
	 */
	private StorageDataSet mergeDataSet;

	/**
	 * True only while fillMergeLines or collapseMergeLines is copying rows; the three data-change
	 * listeners and the account-number validator return at once while it is set.
	 */
	boolean syncing = false;
	/**
	 * mergeChanged is raised by edits to the merged list, and detailChanged by edits to lines or
	 * items; loading, cancelling, saving and a finished sync clear them.
	 */
	boolean mergeChanged = false;
	boolean detailChanged = false;
	/**
	 * Set by the account picker and read by the AC_NUM validator that runs next, which clears it
	 * after use so a typed number is always looked up again.
	 */
	private Record matchedAccountRecord = null;
	/**
	 * Same hand-off as matchedAccountRecord, between the item picker and the AC_ITEM_NUM
	 * validator.
	 */
	private Record matchedAcItemRecord = null;

	/**
	 * Account book type read in prepareData; the AC_NUM validator passes it to Account.get so
	 * numbers resolve within that book.
	 */
	private String abType;

	/**
	 * Stays -1 unless prepareData parses DEFAULT_DAYS_IN_DOC_FILTER, and initializeFilter sets
	 * dates only when it is above zero.
	 */
	private int defaultDocDays = -1;
	private JPanel itemPanel;
	private TableScrollPane itemScroll;
	private JdbTable vchItemTable;

	/**
	 * A failure in jbInit is printed and the frame is still built, so a later null widget or
	 * column can come from here.
	 */
	public VoucherFrame() {
		super();
		setBounds(0, 0, 730, 660);
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// pack resizes the window to its components' preferred sizes, so the 730 by 660 bounds
		// above act only as a starting point while the 0, 0 location stays.
		pack();
	}

	/**
	 * Each privilege is checked against Global.UNKNOWN_ID rather than a particular voucher, so
	 * these flags apply to every voucher shown in the frame.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder voucherIdHolder = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "VOUCHER_VIEW", Global.UNKNOWN_ID, voucherIdHolder);
		canInsert = SysUserPaHelper.validate(null, "VOUCHER_ADD", Global.UNKNOWN_ID, voucherIdHolder);
		canModify = SysUserPaHelper.validate(null, "VOUCHER_MODIFY", Global.UNKNOWN_ID, voucherIdHolder);
		canDelete = SysUserPaHelper.validate(null, "VOUCHER_DELETE", Global.UNKNOWN_ID, voucherIdHolder);
	}

	/**
	 * Registration order fixes the positions buildReportDataSource indexes into: whatever super
	 * registers comes first, then vchItemDataSet, then mergeDataSet.
	 */
	@Override
	protected void linkDetailDataSets() {
		super.linkDetailDataSets();

		detailDataSets.add(vchItemDataSet);
		detailDataSets.add(mergeDataSet);

		detailNewActions.put(mergeDataSet, mergeNewAction);
		detailDeleteActions.put(mergeDataSet, mergeDeleteAction);
		detailClearActions.put(mergeDataSet, mergeClearAction);

		// The base frame keeps this label showing the merged list's row count.
		detailRowCountLabels.put(mergeDataSet, lineCountValueLabel);
	}

	/**
	 * Adds the account number and account item number as extra filter conditions, using their
	 * data-model labels and formats, and gives the three personnel-number conditions a picker.
	 */
	protected void prepareConditions() {
		RecordFieldFormat format = new RecordFieldFormat("ACCOUNT.AC_NUM");
		ConditionItem item = new ConditionItem(format.getName(), format.getLabel(), format.getType(), format.getLength(), format.getDecimal(), format.getWidth(), format.getCharacterCase());
		conditionItems.add(item);

		RecordFieldFormat format1 = new RecordFieldFormat("AC_ITEM.AC_ITEM_NUM");
		ConditionItem item1 = new ConditionItem(format1.getName(), format1.getLabel(), format1.getType(), format1.getLength(), format1.getDecimal(), format1.getWidth(),
				format1.getCharacterCase());
		conditionItems.add(item1);

		// The personnel dialog is bound to operator, checker and accountant numbers, and the check
		// inside pick repeats the same three names.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] { "OPR_NUM", "CHKR_NUM", "ACCK_NUM" }, new ConditionValuePickable() {
			public boolean pick(ConditionItem item, VariantHolder<Object> value) {
				Object v = null;
				RecordSet rs = null;

				// The selection dialog lists personnel of the owner in the session's OWNER_ID
				// environment value.
				if ((item.name.equals("OPR_NUM") || item.name.equals("CHKR_NUM") || item.name.equals("ACCK_NUM"))
						&& ((rs = SysOwnerPersonnelSelectDialog.select(VoucherFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "US", null, true, true)) != null)) {
					// A multi-selection is passed as an array of personnel numbers, and a single
					// selection as one string. Cancelling the dialog leaves the condition value
					// unchanged and returns false.
					if (rs.recordCount() > 1) {
						String[] ss = new String[rs.recordCount()];
						for (int i = 0; i < rs.recordCount(); i++) {
							ss[i] = rs.getRecord(i).getField("PRSNL_NUM").getString();
						}
						v = ss;
					} else {
						v = rs.getRecord(0).getField("PRSNL_NUM").getString();
					}
				}

				if (v != null) {
					value.value = v;
				}

				// true tells the condition editor a value was picked; false keeps whatever value
				// the condition had.
				return v != null ? true : false;
			}
		});
	}

	protected Object prepareData() throws Exception {

		// Remote calls made by the base frame go through the Voucher entity type.
		entityClass = Voucher.class;

		// A voucher is identified by UNIT_ID together with VCH_NUM.
		keyColumns = new String[] { "UNIT_ID", "VCH_NUM" };

		// Detail lines must have distinct LINE_NUM values, while merged rows must differ in
		// LINE_NUM, AC_NUM and AC_ITEM_NUM together, so one line can appear once per item.
		detailUniqueColumns.put(detailDataSet, new String[] { "LINE_NUM" });

		detailUniqueColumns.put(mergeDataSet, new String[] { "LINE_NUM", "AC_NUM", "AC_ITEM_NUM" });

		// A missing or non-numeric parameter is ignored, leaving defaultDocDays at -1 and turning
		// off the default date range.
		try {
			defaultDocDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		} catch (Exception ex) {
		}

		// The four code tables are returned rather than loaded here, and prepared reads them back
		// by position in the order of the returned array.
		RecordSet booleanCodes = SysCodeHelper.getRecordSet("BOOLEAN");
		RecordSet progressCodes = SysCodeHelper.getRecordSet("VCH_PROG");
		RecordSet vchKindCodes = SysCodeHelper.getRecordSet("VCH_KIND");
		RecordSet acTypeCodes = SysCodeHelper.getRecordSet("AC_TYPE");

		// The account book entity is called through an RMI stub on the default consumer's session;
		// a false result carries its error text in eHolder.
		AccountBookReadme accountBookReadme = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(AccountBookReadme.class);

		VariantHolder vHolder = new VariantHolder();
		// Slot 0 receives the account book record set; the two null slots are passed as they are.
		vHolder.value = new RecordSet[] { new TransientRecordSet(), null, null };

		VariantHolder eHolder = new VariantHolder();

		// Only the account book type from the first record is kept; it is later used as the scope
		// for account-number lookups.
		if (!accountBookReadme.refresh(vHolder, eHolder)) {
			throw new Exception((String) eHolder.value);
		}

		RecordSet abRs = ((RecordSet[]) vHolder.value)[0];

		this.abType = abRs.getRecord(0).getField("AB_TYPE").getString();

		// Whether the document number can be edited comes from a system parameter keyed by the
		// document type VCH.
		masterComponents
				.put(
						docNumField,
						BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] { "VCH" }, null)));

		// prepared relies on this order: boolean, progress, voucher kind, then account type codes.
		return new Object[] { booleanCodes, progressCodes, vchKindCodes, acTypeCodes };
	}

	/**
	 * Copies each returned record set into its StorageDataSet so the pick lists set up in jbInit
	 * can show descriptions.
	 */
	protected void prepared(Object prepData) {
		Object[] prepDatas = (Object[]) prepData;

		DataSetHelper.loadFromRecordSet(booleanCodes, (RecordSet) prepDatas[0]);
		DataSetHelper.loadFromRecordSet(progressCodes, (RecordSet) prepDatas[1]);
		DataSetHelper.loadFromRecordSet(vchKindCodes, (RecordSet) prepDatas[2]);
		DataSetHelper.loadFromRecordSet(acTypeCodes, (RecordSet) prepDatas[3]);

		// Both flag labels start hidden; showRowStatus makes them visible for a suspended or
		// cancelled voucher.
		suspendedLabel.setVisible(false);
		cancelledLabel.setVisible(false);
	}

	/**
	 * Clearing the flags after super.loadEntity drops any marks raised while the base frame filled
	 * the data sets, so a freshly loaded voucher starts with both views in step.
	 */
	@Override
	protected void loadEntity(Object entity) {

		super.loadEntity(entity);

		mergeChanged = false;
		detailChanged = false;
	}

	/**
	 * All three detail data sets are posted first so that pending edits raise their change flags
	 * before deciding which direction to sync. If both sides changed, detail-to-merge runs first,
	 * so merged edits are applied last.
	 */
	protected boolean beforeSave() {

		mergeDataSet.post();
		detailDataSet.post();
		vchItemDataSet.post();

		// fillMergeLines clears detailChanged itself once the rebuild completes.
		if (detailChanged) {
			fillMergeLines();
		}

		// collapseMergeLines replaces every detail line and item with the content of the merged
		// list.
		if (mergeChanged) {
			collapseMergeLines();
		}

		// A failing sync throws rather than returning false, so true is the only result this
		// method gives.
		return true;
	}

	/**
	 * Cancelling throws away unsaved edits, so neither view is ahead of the other and no sync is
	 * due.
	 */
	protected void afterCancel() {

		detailChanged = false;
		mergeChanged = false;
	}

	/**
	 * beforeSave synced the views; the saved rows' status reset fires the data-change listeners,
	 * which would set the flags again and make the next save rebuild every line and item.
	 */
	protected void afterSave() {

		detailChanged = false;
		mergeChanged = false;
	}

	/**
	 * Pre-fills the document date range to cover the last defaultDocDays days, today included. For
	 * example, 7 days gives today minus 6 through today. A zero or negative value, or an
	 * unparsable parameter (which leaves -1), adds no date limits.
	 */
	@Override
	protected void initializeFilter(DataSet filter) {

		if (defaultDocDays > 0) {
			Calendar cal = Calendar.getInstance();

			// Each bound is written only when the filter data set has that column, so a filter
			// with just one of them gets just that one.
			String toKey = "DOC_DATE#TO_DATE";
			if (filter.hasColumn(toKey) != null) {
				filter.setDate(toKey, new Date(cal.getTimeInMillis()));
			}

			String fromKey = "DOC_DATE#FROM_DATE";
			if (filter.hasColumn(fromKey) != null) {
				// The calendar is moved back only after the upper bound is written, so the upper
				// bound stays at the current moment.
				cal.add(Calendar.DATE, -(defaultDocDays - 1));
				filter.setDate(fromKey, new Date(cal.getTimeInMillis()));
			}
		}

	}

	/**
	 * Deleting is allowed at PG or CN progress; editing, below, only at PG. Neither is allowed
	 * when the voucher is suspended or cancelled.
	 */
	protected boolean canDeleteRow() {
		// PG is the only progress that allows edits; CN additionally allows deletion.
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

		if ((progress.equals("PG") || progress.equals("CN")) && !suspended && !cancelled) {
			return true;
		}

		return false;
	}

	/**
	 * Only a voucher at PG progress that is neither suspended nor cancelled can be edited.
	 */
	protected boolean canModifyRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

		if (progress.equals("PG") && !suspended && !cancelled) {
			return true;
		}

		return false;
	}

	/**
	 * Computes which workflow actions are enabled. For a multi-row selection, an action is enabled
	 * only if every selected voucher allows it. Progress codes are used as they stand: PG, CN, CK
	 * and PS.
	 */
	protected void showRowStatus() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

		// The flag labels follow the current row on every status refresh, whatever the selection
		// size.
		suspendedLabel.setVisible(suspended);
		cancelledLabel.setVisible(cancelled);

		// Each flag starts false, so an action stays off unless the branch below turns it on.
		boolean confirmable = false;
		boolean redoable = false;
		boolean checkable = false;
		boolean uncheckable = false;
		boolean postable = false;
		boolean suspendable = false;
		boolean resumable = false;
		boolean abolishable = false;
		boolean reversable = false;

		// EFFECTIVE matters only to reverse.
		boolean effective = BoolStr.getBoolean(masterDataSet.getString("EFFECTIVE"));

		// One holder is reused for every privilege check; its content is not read here.
		VariantHolder voucherIdHolder = new VariantHolder();

		// Actions are only enabled while there are no unsaved changes
		if (!isModified()) {
			// Reverse is never offered for a multi-row selection; it is allowed only on a single
			// voucher that is effective.
			if (listTable.getSelectedRowCount() > 1) {
				// With masterLoading set and data-set events off, the row moves below do not run
				// the frame's row-change handling.
				boolean origLoading = masterLoading;

				masterLoading = true;
				masterDataSet.enableDataSetEvents(false);

				// The current row is restored in the finally block so that scanning the selection
				// does not move the user's position.
				int origRow = masterDataSet.getRow();

				try {
					int[] selRows = listTable.getSelectedRows();
					// For example, selecting one PG and one CN voucher leaves confirmable false
					// because of the CN row and redoable false because of the PG row, so neither
					// is offered.
					confirmable = true;
					redoable = true;
					checkable = true;
					uncheckable = true;
					postable = true;
					suspendable = true;
					resumable = true;
					abolishable = true;

					for (int r : selRows) {
						masterDataSet.goToRow(r);

						String rprogress = masterDataSet.getString("PROGRESS");
						boolean rsuspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
						boolean rcancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

						// The privilege checks use Global.UNKNOWN_ID and so give the same answer
						// on each row; only the progress and flag tests differ from row to row.
						confirmable = confirmable && SysUserPaHelper.validate(null, "VOUCHER_CONFIRM", Global.UNKNOWN_ID, voucherIdHolder) && rprogress.equals("PG") && !rsuspended
								&& !rcancelled;

						redoable = redoable && SysUserPaHelper.validate(null, "VOUCHER_REDO", Global.UNKNOWN_ID, voucherIdHolder) && rprogress.equals("CN") && !rsuspended && !rcancelled;

						checkable = checkable && SysUserPaHelper.validate(null, "VOUCHER_CHECK", Global.UNKNOWN_ID, voucherIdHolder) && rprogress.equals("CN") && !rsuspended
								&& !rcancelled;

						uncheckable = uncheckable && SysUserPaHelper.validate(null, "VOUCHER_UNCHECK", Global.UNKNOWN_ID, voucherIdHolder) && rprogress.equals("CK") && !rsuspended
								&& !rcancelled;

						// Posting needs progress CK, like uncheck, and neither flag set.
						postable = postable && SysUserPaHelper.validate(null, "VOUCHER_POST", Global.UNKNOWN_ID, voucherIdHolder) && rprogress.equals("CK") && !rcancelled
								&& !rsuspended;

						// Suspending is allowed at any progress except PS, as long as the voucher
						// is not already suspended or cancelled.
						suspendable = suspendable && SysUserPaHelper.validate(null, "VOUCHER_SUSPEND", Global.UNKNOWN_ID, voucherIdHolder) && !rsuspended && !rcancelled
								&& !rprogress.equals("PS");

						// Resuming looks only at the suspended and cancelled flags, not at
						// progress.
						resumable = resumable && SysUserPaHelper.validate(null, "VOUCHER_RESUME", Global.UNKNOWN_ID, voucherIdHolder) && rsuspended && !rcancelled;

						// Abolishing ignores the suspended flag; it needs progress PG, CN or CK
						// and a voucher that is not cancelled.
						abolishable = abolishable
								&& SysUserPaHelper.validate(null, "VOUCHER_ABOLISH", Global.UNKNOWN_ID, voucherIdHolder)
								&& !rcancelled
								&& (rprogress.equals("PG")
										|| rprogress.equals("CN") || rprogress.equals("CK"));

						reversable = false;
					}
				} finally {
					masterDataSet.goToRow(origRow);
					masterDataSet.enableDataSetEvents(true);
					masterLoading = origLoading;
				}
			} else {
				// Same rules as the loop, applied to the current row alone.
				confirmable = SysUserPaHelper.validate(null, "VOUCHER_CONFIRM", Global.UNKNOWN_ID, voucherIdHolder) && progress.equals("PG") && !suspended && !cancelled;

				redoable = SysUserPaHelper.validate(null, "VOUCHER_REDO", Global.UNKNOWN_ID, voucherIdHolder) && progress.equals("CN") && !suspended && !cancelled;

				checkable = SysUserPaHelper.validate(null, "VOUCHER_CHECK", Global.UNKNOWN_ID, voucherIdHolder) && progress.equals("CN") && !suspended && !cancelled;

				uncheckable = SysUserPaHelper.validate(null, "VOUCHER_UNCHECK", Global.UNKNOWN_ID, voucherIdHolder) && progress.equals("CK") && !suspended && !cancelled;

				postable = SysUserPaHelper.validate(null, "VOUCHER_POST", Global.UNKNOWN_ID, voucherIdHolder) && progress.equals("CK") && !cancelled && !suspended;

				suspendable = SysUserPaHelper.validate(null, "VOUCHER_SUSPEND", Global.UNKNOWN_ID, voucherIdHolder) && !suspended && !cancelled && !progress.equals("PS");

				resumable = SysUserPaHelper.validate(null, "VOUCHER_RESUME", Global.UNKNOWN_ID, voucherIdHolder) && suspended && !cancelled;

				// Reverse needs only the privilege and EFFECTIVE, with no test of progress or the
				// flags.
				reversable = SysUserPaHelper.validate(null, "VOUCHER_REVERSE", Global.UNKNOWN_ID, voucherIdHolder) && effective;

				abolishable = SysUserPaHelper.validate(null, "VOUCHER_ABOLISH", Global.UNKNOWN_ID, voucherIdHolder) && !cancelled
						&& (progress.equals("PG")
								|| progress.equals("CN") || progress.equals("CK"));
			}
		}

		// Toggling to the opposite value first forces a property-change event even when the state
		// is unchanged, so bound menu items and buttons always repaint with the final value set on
		// the next line.
		confirmAction.setEnabled(!confirmable);
		confirmAction.setEnabled(confirmable);

		redoAction.setEnabled(!redoable);
		redoAction.setEnabled(redoable);

		checkAction.setEnabled(!checkable);
		checkAction.setEnabled(checkable);

		uncheckAction.setEnabled(!uncheckable);
		uncheckAction.setEnabled(uncheckable);

		postAction.setEnabled(!postable);
		postAction.setEnabled(postable);

		suspendAction.setEnabled(!suspendable);
		suspendAction.setEnabled(suspendable);

		resumeAction.setEnabled(!resumable);
		resumeAction.setEnabled(resumable);

		reverseAction.setEnabled(!reversable);
		reverseAction.setEnabled(reversable);

		abolishAction.setEnabled(!abolishable);
		abolishAction.setEnabled(abolishable);
	}

	/**
	 * Make balance is offered exactly when deleting a detail line is, so it follows the same
	 * progress and flag rules.
	 */
	@Override
	protected void showDetailStatus() {
		super.showDetailStatus();

		makeBalanceAction.setEnabled(detailDeleteAction.isEnabled());
	}

	@Override
	protected void showStatus() {
		super.showStatus();

		// With no voucher loaded and none being entered, all workflow actions and make balance are
		// switched off whatever state they had.
		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			postAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			reverseAction.setEnabled(false);
			abolishAction.setEnabled(false);
			makeBalanceAction.setEnabled(false);
		}
	}

	/**
	 * Registers the printing of this voucher, by unit and number, before a report runs; a refused
	 * registration stops the report with the returned error text.
	 */
	protected void prepareReport() {
		VariantHolder errorHolder = new VariantHolder();
		if (!DocPrintHelper.register("VCH", masterDataSet.getBigDecimal("UNIT_ID"), masterDataSet.getString("VCH_NUM"), errorHolder)) {
			throw new RuntimeException((String) errorHolder.value);
		}
	}

	/**
	 * parseInt throws NumberFormatException when the detailIndex property is not a number.
	 */
	protected Object buildReportDataSource(String sysFormId) {
		// The report property detailIndex is 1-based; for example, 1 selects the first detail data
		// set in registration order.
		return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("VCH", sysFormId, "detailIndex")) - 1);
	}

	/**
	 * VCH_KIND is required, and an empty ATTACHMENTS value is stored as zero rather than null.
	 */
	protected void validateMaster(ReadWriteRow entity, ReadRow oldEntity) throws Exception {
		// Check VCH_KIND
		if (entity.getString("VCH_KIND").length() == 0) {
			// The exception carries the column and the combo box that edits it.
			throw new ColumnRequiredException(entity.getColumn("VCH_KIND"), vchKindCombo);
		}

		if (entity.isNull("ATTACHMENTS")) {
			entity.setBigDecimal("ATTACHMENTS", BigDecimal.ZERO);
		}
	}

	/**
	 * Runs once per detail data set: detail lines need an account number, complete item numbers
	 * and a CF_CODE when required; merged rows need an account number and, when they have a type,
	 * an item number.
	 */
	protected void validateDetail(DataSet detailDataSet, ReadWriteRow row, ReadRow oldRow) throws Exception {
		if (detailDataSet == this.detailDataSet) {
			// Check AC_NUM
			if (row.getString("AC_NUM").length() == 0) {
				// The detail tab is brought to front before throwing so the table named in the
				// exception is on screen.
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("AC_NUM"), detailTable);
			}

			// Check AC_ITEM_NUM
			this.vchItemDataSet.first();
			for (int i = 0; i < this.vchItemDataSet.rowCount(); i++) {
				if (vchItemDataSet.getString("AC_ITEM_NUM").trim().length() == 0) {
					throw new ColumnRequiredException(vchItemDataSet.getColumn("AC_ITEM_NUM"), vchItemTable);
				}
				vchItemDataSet.next();
			}

			// When the account flags CF_INVD as T, a CF_CODE is required.
			if (row.getString("CF_INVD").equals("T") && row.getString("CF_CODE").length() == 0) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("CF_CODE"), detailTable);
			}
		} else if (detailDataSet == this.mergeDataSet) {
			// A merged row is checked on its own; items are not consulted here.
			if (row.getString("AC_NUM").length() == 0) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(row.getColumn("AC_NUM"), mergeTable);
			}

			// Check AC_TYPE
			if (this.mergeDataSet.getString("AC_TYPE").trim().length() > 0 && this.mergeDataSet.getString("AC_ITEM_NUM").trim().length() == 0) {
				throw new ColumnRequiredException(this.mergeDataSet.getColumn("AC_ITEM_NUM"), mergeTable);
			}
		}
	}

	/**
	 * Rebuilds the merged list from the detail lines: one merged row per voucher item of each
	 * detail line, or one bare row when a line has no items. For example, a detail line with two
	 * items becomes two merged rows sharing LINE_NUM, DB_VAL and CR_VAL, each with its own AC_TYPE
	 * and AC_ITEM_NUM.
	 */
	private void fillMergeLines() {
		// While syncing is set, the change listeners do not mark either side dirty, and the
		// account-number validator skips its lookups for rows copied in here.
		syncing = true;

		try {
			// The merged list is rebuilt from scratch, so any rows in it are discarded first.
			this.mergeDataSet.deleteAllRows();

			// The current line is saved here and restored after the walk.
			int detailRow = detailDataSet.getRow();
			detailDataSet.first();
			while (detailDataSet.inBounds()) {
				// The first merged row for a detail line is inserted and posted before the items
				// are walked, so a line with no items still produces exactly one merged row.
				mergeDataSet.insertRow(false);
				// copyTo fills the same-named columns: LINE_NUM, account, amounts, CF columns and
				// remarks; the item columns stay null until an item is found.
				detailDataSet.copyTo(mergeDataSet);
				mergeDataSet.post();

				boolean newViewRow = true;

				// The item view is filtered to the current detail line, so walking it visits only
				// that line's items.
				vchItemDataSet.first();
				while (vchItemDataSet.inBounds()) {
					// The first item reuses the row already inserted for this detail line; each
					// further item gets a fresh copy of the detail columns.
					if (newViewRow) {
						newViewRow = false;
					} else {
						mergeDataSet.insertRow(false);
						detailDataSet.copyTo(mergeDataSet);
					}

					// Only the type and item number are taken from the item; the rest of the
					// merged row stays as copied from the line.
					mergeDataSet.setString("AC_TYPE", vchItemDataSet.getString("AC_TYPE"));
					mergeDataSet.setString("AC_ITEM_NUM", vchItemDataSet.getString("AC_ITEM_NUM"));
					mergeDataSet.post();

					vchItemDataSet.next();
				}

				// Moving to the next line fires DetailDataSetNavigationListener, which refilters
				// the items for that line before the inner loop runs.
				detailDataSet.next();
			}

			// The dirty flag is cleared only once the rebuild has finished, so a failure part way
			// leaves it set and the rebuild runs again later.
			detailChanged = false;

			// A saved position of -1 means there was no current line, so no move is made.
			if (detailRow >= 0) {
				detailDataSet.goToRow(detailRow);
			}
		} finally {
			syncing = false;
		}

		// The merged list is left on its first row after every rebuild.
		this.mergeDataSet.first();
	}

	/**
	 * Reverses fillMergeLines: detail lines are rebuilt by LINE_NUM, so merged rows that share a
	 * number fold back into a single detail line, and each merged row that has an item id becomes
	 * one voucher item.
	 */
	private void collapseMergeLines() {
		syncing = true;

		RowFilterListener listener = null;
		// The item filter shows only the current line's items. It is detached while items are
		// deleted and reinserted so that deleteAllRows sees every item, and it is reattached in
		// the finally block even if the rebuild fails.
		listener = this.vchItemDataSet.getRowFilterListener();
		try {
			// Every detail line is rebuilt from the merged list, so all existing lines are dropped
			// first.
			this.detailDataSet.deleteAllRows();
			if (listener != null) {
				this.vchItemDataSet.removeRowFilterListener(listener);
				this.vchItemDataSet.refilter();
			}

			this.vchItemDataSet.deleteAllRows();

			// Reused search key: only its LINE_NUM is changed for each merged row.
			DataRow key = new DataRow(detailDataSet, "LINE_NUM");

			int mergeRow = mergeDataSet.getRow();
			mergeDataSet.first();
			while (mergeDataSet.inBounds()) {
				key.setBigDecimal("LINE_NUM", mergeDataSet.getBigDecimal("LINE_NUM"));
				// If a detail line with this LINE_NUM already exists, the merged row is copied
				// over it; the last merged row with a given number wins for the shared detail
				// columns.
				if (!detailDataSet.locate(key, 32)) {
					detailDataSet.insertRow(false);
				}
				// copyTo writes the same-named columns; detail lines have no type or item columns,
				// so those stay with the item rows.
				mergeDataSet.copyTo(detailDataSet);
				detailDataSet.post();

				// Merged rows with no account item produce no voucher item row.
				if (!mergeDataSet.isNull("AC_ITEM_ID")) {
					vchItemDataSet.insertRow(false);
					// The new item gets the merged row's LINE_NUM, so it is linked to the line
					// just written.
					mergeDataSet.copyTo(vchItemDataSet);
					vchItemDataSet.post();
				}

				mergeDataSet.next();
			}

			// Like fillMergeLines, the flag is cleared only after every merged row has been
			// copied.
			mergeChanged = false;

			if (mergeRow >= 0) {
				mergeDataSet.goToRow(mergeRow);
			}
		} finally {
			syncing = false;

			if (listener != null) {
				// Adding the listener back can only fail if another listener was attached in the
				// meantime; in that case the filter stays off.
				try {
					this.vchItemDataSet.addRowFilterListener(listener);
				} catch (TooManyListenersException ex) {
				}

				this.vchItemDataSet.refilter();
			}
		}

		// The detail cursor ends on the first line, which also refilters the item table to that
		// line.
		detailDataSet.first();
	}

	/**
	 * Runs a workflow action on the server for the selected vouchers in the background, then
	 * reloads the returned entities into their original master rows. With one row selected, only
	 * the current master row is sent.
	 */
	private void runVoucherAction(final Action action) {
		// The selection and current row are read before the worker starts, since the table can
		// change while it runs.
		final int[] selRows = this.listTable.getSelectedRows();
		// The internal row id is used for the return trip because visible positions can shift.
		final long origRow = masterDataSet.getInternalRow();
		// Internal row ids are recorded during the work so the hook can find the same records even
		// if row positions change before it runs.
		final long[] rows = selRows.length > 1 ? new long[selRows.length] : null;

		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				// Call entity
				String methodName = "";
				// The remote method name is picked from the action's class. An action not listed
				// here leaves the name empty, and getMethod then fails.
				if (action instanceof VoucherFrame.ConfirmAction) {
					methodName = "confirm";
				} else if (action instanceof VoucherFrame.RedoAction) {
					methodName = "redo";
				} else if (action instanceof VoucherFrame.CheckAction) {
					methodName = "check";
				} else if (action instanceof VoucherFrame.UncheckAction) {
					methodName = "uncheck";
				} else if (action instanceof VoucherFrame.PostAction) {
					methodName = "post";
				} else if (action instanceof VoucherFrame.SuspendAction) {
					methodName = "suspend";
				} else if (action instanceof VoucherFrame.ResumeAction) {
					methodName = "resume";
				} else if (action instanceof VoucherFrame.AbolishAction) {
					methodName = "abolish";
				}

				// Every workflow method takes the key, an entity holder and an error holder and
				// returns a Boolean, so one reflective call serves them all.
				Method method = Voucher.class.getMethod(methodName, new Class[] { Object.class, VariantHolder.class, VariantHolder.class });

				VariantHolder holder = new VariantHolder();

				VariantHolder entityHolder = new VariantHolder();

				// One remote stub is made per run and reused for every selected voucher.
				Voucher entity = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Voucher.class);

				if (rows != null) {
					// Events are suppressed while moving across the selection, so stepping through
					// rows does not trigger the frame's row-change handling or status refresh.
					boolean origLoading = masterLoading;

					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					// us[i] receives the result for the voucher at rows[i], so the hook can pair
					// them by index.
					Object[] us = new Object[rows.length];
					try {
						for (int i = 0; i < rows.length; i++) {
							// buildKey is called after the move, so the key comes from the row
							// just visited.
							masterDataSet.goToRow(selRows[i]);
							rows[i] = masterDataSet.getInternalRow();

							// A fresh four-slot holder is used per voucher, so each result array
							// belongs to one voucher.
							entityHolder.value = new RecordSet[] { new TransientRecordSet(), null, null, null };
							// A false result stops the batch at the first failing voucher;
							// vouchers already processed on the server stay changed, but their
							// reloads are skipped because the hook does not run.
							if (!((Boolean) method.invoke(entity, new Object[] { buildKey(), entityHolder, holder })).booleanValue()) {
								throw new RemoteException((String) holder.value);
							}

							us[i] = entityHolder.value;
						}

						return us;
					} finally {
						// The cursor returns to where the user was, on success or failure.
						masterDataSet.goToInternalRow(origRow);
						masterLoading = origLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					entityHolder.value = new RecordSet[] { new TransientRecordSet(), null, null, null };
					if (!((Boolean) method.invoke(entity, new Object[] { buildKey(), entityHolder, holder })).booleanValue()) {
						throw new RemoteException((String) holder.value);
					}
					// A single voucher returns its record-set array directly, not wrapped in
					// Object[].
					return entityHolder.value;
				}
			}
		});

		worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				// The hook clears itself so that later worker jobs started from elsewhere do not
				// reuse it.
				worker.setHook(null);
				if (rows != null) {
					boolean origLoading = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					try {
						for (int i = 0; i < rows.length; i++) {
							// Each result is loaded back into the row it came from, found by
							// internal id.
							masterDataSet.goToInternalRow(rows[i]);
							loadEntity((RecordSet[]) ((Object[]) result)[i]);
						}
					} finally {
						masterDataSet.goToInternalRow(origRow);
						masterLoading = origLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					loadEntity((RecordSet[]) result);
				}
				// The reloaded progress and flags change which actions apply, so the status is
				// recomputed.
				showStatus();
			}
		});

		worker.start();
	}

	private void jbInit() throws Exception {
		// The code data sets must exist before the pick-list descriptors below refer to them.
		booleanCodes = new StorageDataSet();
		progressCodes = new StorageDataSet();
		vchKindCodes = new StorageDataSet();
		acTypeCodes = new StorageDataSet();

		// setVisible(0) hides the column from tables; setModel takes its name and type from the
		// data model's TABLE.COLUMN entry.
		Column unitIdColumn = new Column();
		unitIdColumn.setVisible(0);
		unitIdColumn.setModel("VCH.UNIT_ID");

		Column unitCodeColumn = new Column();
		unitCodeColumn.setVisible(0);
		unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

		Column unitNameColumn = new Column();
		unitNameColumn.setVisible(0);
		unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

		Column docNumberColumn = new Column();
		docNumberColumn.setModel("VCH.VCH_NUM");

		Column docDateColumn = new Column();
		docDateColumn.setModel("VCH.DOC_DATE");

		Column financeDateColumn = new Column();
		financeDateColumn.setModel("VCH.FSCL_DATE");

		Column vchKindColumn = new Column();
		vchKindColumn.setVisible(0);
		vchKindColumn.setModel("VCH.VCH_KIND");

		Column vchKindDescColumn = new Column();
		// The pick list looks up VCH_KIND in vchKindCodes by CODE and shows DESCRIPTION; choosing
		// a description writes its CODE back into VCH_KIND.
		vchKindDescColumn.setPickList(new PickListDescriptor(this.vchKindCodes, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "VCH_KIND" }, "DESCRIPTION", true));
		vchKindDescColumn.setModel("SYS_CODE_DESC.VCH_KIND_DESC");

		Column dtlCntColumn = new Column();
		dtlCntColumn.setVisible(0);
		dtlCntColumn.setModel("VCH.DTL_CNT");

		Column vchSnColumn = new Column();
		vchSnColumn.setModel("VCH.VCH_SN");

		Column acIdColumn = new Column();
		acIdColumn.setVisible(0);
		acIdColumn.setModel("VCH_DTL.AC_ID");
		Column acNumColumn = new Column();
		acNumColumn.setModel("ACCOUNT.AC_NUM");
		Column acNameColumn = new Column();
		acNameColumn.setModel("ACCOUNT.AC_NAME");

		Column acItemIdColumn = new Column();
		acItemIdColumn.setVisible(0);
		acItemIdColumn.setModel("VCH_ITEM.AC_ITEM_ID");
		Column acItemNumColumn = new Column();
		acItemNumColumn.setModel("AC_ITEM.AC_ITEM_NUM");
		Column acItemNameColumn = new Column();
		acItemNameColumn.setModel("AC_ITEM.AC_ITEM_NAME");

		Column ttlDbSumColumn = new Column();
		ttlDbSumColumn.setModel("VCH.TTL_DB_VAL");

		Column ttlCrSumColumn = new Column();
		ttlCrSumColumn.setModel("VCH.TTL_CR_VAL");

		Column attachmentsColumn = new Column();
		attachmentsColumn.setModel("VCH.ATTACHMENTS");

		Column oprIdColumn = new Column();
		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("VCH.OPR_ID");

		Column oprNumColumn = new Column();
		oprNumColumn.setModel("OPR.OPR_NUM");

		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");

		Column opTimeColumn = new Column();
		opTimeColumn.setModel("VCH.OP_TIME");

		Column chkrIdColumn = new Column();
		chkrIdColumn.setVisible(0);
		chkrIdColumn.setModel("VCH.CHKR_ID");
		Column chkrNumColumn = new Column();
		chkrNumColumn.setModel("CHKR.CHKR_NUM");
		Column chkrNameColumn = new Column();
		chkrNameColumn.setModel("CHKR.CHKR_NAME");

		Column chkTimeColumn = new Column();
		chkTimeColumn.setModel("VCH.CHK_TIME");

		Column acckIdColumn = new Column();
		acckIdColumn.setVisible(0);
		acckIdColumn.setModel("VCH.ACCK_ID");
		Column acckNumColumn = new Column();
		acckNumColumn.setModel("ACCK.ACCK_NUM");
		Column acckNameColumn = new Column();
		acckNameColumn.setModel("ACCK.ACCK_NAME");

		Column postTimeColumn = new Column();
		postTimeColumn.setModel("VCH.POST_TIME");

		Column effectiveColumn = new Column();
		effectiveColumn.setVisible(0);
		effectiveColumn.setModel("VCH.EFFECTIVE");

		Column effectiveDescColumn = new Column();
		// The EFFECTIVE, SUSPENDED and CANCELLED descriptions share the boolean code table;
		// PROGRESS uses its own.
		effectiveDescColumn.setPickList(new PickListDescriptor(this.booleanCodes, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
		effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

		Column progressColumn = new Column();
		progressColumn.setVisible(0);
		progressColumn.setModel("VCH.PROGRESS");

		Column progressDescColumn = new Column();
		progressDescColumn.setPickList(new PickListDescriptor(this.progressCodes, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" }, "DESCRIPTION", true));
		progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

		Column suspendedColumn = new Column();
		suspendedColumn.setVisible(0);
		suspendedColumn.setModel("VCH.SUSPENDED");

		Column suspendedDescColumn = new Column();
		suspendedDescColumn.setPickList(new PickListDescriptor(this.booleanCodes, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" }, "DESCRIPTION", true));
		suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

		Column cancelledColumn = new Column();
		cancelledColumn.setVisible(0);
		cancelledColumn.setModel("VCH.CANCELLED");

		Column cancelledDescColumn = new Column();
		cancelledDescColumn.setPickList(new PickListDescriptor(this.booleanCodes, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" }, "DESCRIPTION", true));
		cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

		Column remarksColumn = new Column();
		remarksColumn.setModel("VCH.REMARKS");

		this.masterDataSet.setColumns(new Column[] { unitIdColumn, unitCodeColumn, unitNameColumn, docNumberColumn, docDateColumn, financeDateColumn, vchKindColumn, vchKindDescColumn,
				dtlCntColumn, vchSnColumn, acIdColumn, acNumColumn, acNameColumn, acItemIdColumn, acItemNumColumn, acItemNameColumn, ttlDbSumColumn, ttlCrSumColumn, attachmentsColumn, oprIdColumn,
				oprNumColumn, oprNameColumn, opTimeColumn, chkrIdColumn, chkrNumColumn, chkrNameColumn, chkTimeColumn, acckIdColumn, acckNumColumn, acckNameColumn, postTimeColumn, effectiveColumn,
				effectiveDescColumn, progressColumn, progressDescColumn, suspendedColumn, suspendedDescColumn, cancelledColumn, cancelledDescColumn, remarksColumn });

		this.masterDataSet.open();

		Column lineNumColumn1 = new Column();
		lineNumColumn1.setModel("VCH_DTL.LINE_NUM");

		Column acIdColumn1 = new Column();
		acIdColumn1.setVisible(0);
		acIdColumn1.setModel("VCH_DTL.AC_ID");

		// Colored like the VCH_KIND label, marking a required field; its edit button opens the
		// account picker and its change listener validates the number.
		Column acNumColumn1 = new Column();
		acNumColumn1.setHeaderForeground(SystemColor.activeCaption);
		acNumColumn1.setCustomEditable(true);
		acNumColumn1.addColumnCustomEditListener(new DetailDataSetAcNumColumnCustomEditListener());
		acNumColumn1.addColumnChangeListener(new DetailDataSetAcNumColumnChangeListener());
		acNumColumn1.setModel("ACCOUNT.AC_NUM");

		Column acNameColumn1 = new Column();
		acNameColumn1.setEditable(false);
		acNameColumn1.setModel("ACCOUNT.AC_NAME");

		Column dbValColumn1 = new Column();
		dbValColumn1.setModel("VCH_DTL.DB_VAL");

		Column crValColumn1 = new Column();
		crValColumn1.setModel("VCH_DTL.CR_VAL");

		// Hidden; filled from the account by the AC_NUM validator and read by validateDetail to
		// decide if CF_CODE is required.
		Column cfInvdColumn1 = new Column();
		cfInvdColumn1.setModel("ACCOUNT.CF_INVD");
		cfInvdColumn1.setVisible(0);

		Column cfCodeColumn1 = new Column();
		cfCodeColumn1.setModel("VCH_DTL.CF_CODE");

		Column remarksColumn1 = new Column();
		remarksColumn1.setModel("VCH_DTL.REMARKS");

		// Hidden aggregate holding the largest LINE_NUM; maxLineNum reads it to number a new line.
		Column maxLineNumColumn = new Column();
		maxLineNumColumn.setVisible(0);
		maxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		maxLineNumColumn.setCalcType(2);
		maxLineNumColumn.setScale(0);
		maxLineNumColumn.setPrecision(6);
		maxLineNumColumn.setDataType(10);
		maxLineNumColumn.setColumnName("MAX_LINE_NUM");

		// Running totals over all lines, shown in the summary labels and read by make balance.
		Column dbNumSumColumn = new Column();
		dbNumSumColumn.setModel("VCH_DTL.DB_VAL");
		dbNumSumColumn.setColumnName("DB_VAL_SUM");
		dbNumSumColumn.setAgg(new AggDescriptor(null, "DB_VAL", new SumAggOperator()));
		dbNumSumColumn.setCalcType(2);

		Column crNumSumColumn = new Column();
		crNumSumColumn.setModel("VCH_DTL.CR_VAL");
		crNumSumColumn.setColumnName("CR_VAL_SUM");
		crNumSumColumn.setAgg(new AggDescriptor(null, "CR_VAL", new SumAggOperator()));
		crNumSumColumn.setCalcType(2);

		this.detailDataSet.setColumns(new Column[] { lineNumColumn1, acIdColumn1, acNumColumn1, acNameColumn1, dbValColumn1, crValColumn1, cfInvdColumn1, cfCodeColumn1, remarksColumn1, maxLineNumColumn,
				dbNumSumColumn, crNumSumColumn });

		this.detailDataSet.open();

		// Deleting a line cascades to its items, edits raise detailChanged, and each move
		// refilters the items.
		this.detailDataSet.addEditListener(new DetailDataSetEditListener());
		this.detailDataSet.addDataChangeListener(new DetailDataSetDataChangeListener());
		this.detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());

		// Unlike the master and detail data sets, which the base frame supplies, the item and
		// merged data sets are created here.
		this.vchItemDataSet = new StorageDataSet();
		this.vchItemDataSet.addDataChangeListener(new VchItemDataSetDataChangeListener());

		Column lineNumColumn2 = new Column();
		lineNumColumn2.setVisible(0);
		lineNumColumn2.setModel("VCH_ITEM.LINE_NUM");

		Column acTypeColumn = new Column();
		acTypeColumn.setVisible(0);
		acTypeColumn.setModel("AC_ITEM.AC_TYPE");
		// An AC_TYPE change clears the row's item number.
		acTypeColumn.addColumnChangeListener(new VchItemDataSetAcTypeColumnChangeListener());

		Column acTypeDescColumn = new Column();
		acTypeDescColumn.setPickList(new PickListDescriptor(this.acTypeCodes, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "AC_TYPE" }, "DESCRIPTION", true));
		acTypeDescColumn.setModel("SYS_CODE_DESC.AC_TYPE_DESC");
		// The type is read-only for items, since the AC_NUM validator sets it from the account's
		// usage.
		acTypeDescColumn.setEditable(false);

		Column acItemIdColumn2 = new Column();
		acItemIdColumn2.setVisible(0);
		acItemIdColumn2.setModel("VCH_ITEM.AC_ITEM_ID");

		Column acItemNumColumn2 = new Column();
		acItemNumColumn2.setHeaderForeground(SystemColor.activeCaption);
		acItemNumColumn2.setCustomEditable(true);
		acItemNumColumn2.addColumnCustomEditListener(new VchItemDataSetAcItemNumColumnCustomEditListener());
		acItemNumColumn2.addColumnChangeListener(new VchItemDataSetAcItemNumColumnChangeListener());
		acItemNumColumn2.setModel("AC_ITEM.AC_ITEM_NUM");

		Column acItemNameColumn2 = new Column();
		acItemNameColumn2.setEditable(false);
		acItemNameColumn2.setModel("AC_ITEM.AC_ITEM_NAME");

		this.vchItemDataSet.setColumns(new Column[] { lineNumColumn2, acTypeColumn, acTypeDescColumn, acItemIdColumn2, acItemNumColumn2, acItemNameColumn2 });
		this.vchItemDataSet.open();

		// Added after open; collapseMergeLines removes and reattaches this same listener.
		this.vchItemDataSet.addRowFilterListener(new VchDataSetRowFilterListener());

		this.mergeDataSet = new StorageDataSet();
		// The merged columns are clones of the line and item columns, so they share their models
		// and display settings.
		this.mergeDataSet.addDataChangeListener(new MergeDataSetDataChangeListener());

		// mergeDataSet gets no MAX_LINE_NUM or sum columns, so maxLineNum scans rows when it is
		// given this data set.
		Column lineNumColumn = lineNumColumn1.cloneColumn();
		Column mergeAcIdColumn = acIdColumn1.cloneColumn();
		Column mergeAcNumColumn = acNumColumn1.cloneColumn();
		Column mergeAcNameColumn = acNameColumn1.cloneColumn();
		Column mergeAcTypeColumn = acTypeColumn.cloneColumn();
		Column mergeAcTypeDescColumn = acTypeDescColumn.cloneColumn();
		// In the merged list the type is chosen per row, so its description column is made
		// editable.
		mergeAcTypeDescColumn.setEditable(true);
		Column mergeAcItemIdColumn = acItemIdColumn2.cloneColumn();
		Column mergeAcItemNumColumn = acItemNumColumn2.cloneColumn();
		Column mergeAcItemNameColumn = acItemNameColumn2.cloneColumn();
		Column mergeDbValColumn = dbValColumn1.cloneColumn();
		Column mergeCrValColumn = crValColumn1.cloneColumn();
		Column mergeCfInvdColumn = cfInvdColumn1.cloneColumn();
		Column mergeCfCodeColumn = cfCodeColumn1.cloneColumn();
		Column mergeRemarksColumn = remarksColumn1.cloneColumn();
		this.mergeDataSet.setColumns(new Column[] { lineNumColumn, mergeAcIdColumn, mergeAcNumColumn, mergeAcNameColumn, mergeAcTypeColumn, mergeAcTypeDescColumn, mergeAcItemIdColumn,
				mergeAcItemNumColumn, mergeAcItemNameColumn, mergeDbValColumn, mergeCrValColumn, mergeCfInvdColumn, mergeCfCodeColumn, mergeRemarksColumn });
		this.mergeDataSet.open();

		// Init. UI

		this.setTitle(DataModel.getDefault().getCaption("VCH"));

		// Column widths alternate 5-pixel gaps with label and field pairs, so fields sit at grid
		// columns 2, 5, 8 and 11.
		GridBagLayout gridBagLayout50 = new GridBagLayout();
		gridBagLayout50.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout50.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		this.detailSummaryExtendedPanel.setLayout(gridBagLayout50);
		this.formFooterPanel.setLayout(new BorderLayout());
		this.formPane.setResizeWeight(0.0D);
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		gridBagLayout1.rowHeights = new int[] { 0, 5, 0, 5 };
		this.masterPanel.setLayout(gridBagLayout1);

		// Preferred sizes are multiples of the row height so they follow the font size.
		this.listTablePane.setPreferredSize(new Dimension(10 * this.listTable.getRowHeight(), 10 * this.listTable.getRowHeight()));

		this.detailTablePane.setPreferredSize(new Dimension(18 * this.detailTable.getRowHeight(), 13 * this.detailTable.getRowHeight()));

		this.docNumLabel = new JLabel();
		this.docNumLabel.setText(DataModel.getDefault().getLabel("VCH.VCH_NUM"));
		this.masterPanel.add(this.docNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.docNumField = new JdbTextField();
		this.docNumField.setDataSet(this.masterDataSet);
		this.docNumField.setColumnName("VCH_NUM");
		// prepareData records this field in masterComponents together with the DOC_NUMBER_EDITABLE
		// setting for VCH.
		this.docNumField.setEditable(false);
		this.docNumField.setColumns(8);
		this.masterPanel.add(this.docNumField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.docDateLabel = new JLabel();
		this.docDateLabel.setText(DataModel.getDefault().getLabel("VCH.DOC_DATE"));
		this.masterPanel.add(this.docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.docDateField = new JdbTextField();
		this.docDateField.setDataSet(this.masterDataSet);
		this.docDateField.setColumnName("DOC_DATE");
		this.docDateField.setEditable(false);
		this.docDateField.setColumns(10);
		this.masterPanel.add(this.docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.fsclDateLabel = new JLabel();
		this.fsclDateLabel.setText(DataModel.getDefault().getLabel("VCH.FSCL_DATE"));
		this.masterPanel.add(this.fsclDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.fsclDatePicker = new JdbDatePicker();
		this.fsclDatePicker.setDataSet(this.masterDataSet);
		this.fsclDatePicker.setColumnName("FSCL_DATE");
		this.masterPanel.add(this.fsclDatePicker, new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.vchKindLabel = new JLabel();
		this.vchKindLabel.setForeground(SystemColor.activeCaption);
		this.vchKindLabel.setText(DataModel.getDefault().getLabel("VCH.VCH_KIND"));
		this.masterPanel.add(this.vchKindLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.vchKindCombo = new JdbComboBox();
		this.vchKindCombo.setDataSet(this.masterDataSet);
		// Bound to the description column; the pick list stores the matching code in VCH_KIND.
		this.vchKindCombo.setColumnName("VCH_KIND_DESC");
		this.vchKindCombo.setPrototypeDisplayValue("");
		this.masterPanel.add(this.vchKindCombo, new GridBagConstraints(2, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.vchSnLabel = new JLabel();
		this.vchSnLabel.setText(DataModel.getDefault().getLabel("VCH.VCH_SN"));
		this.masterPanel.add(this.vchSnLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.vchSnField = new JdbTextField();
		this.vchSnField.setDataSet(this.masterDataSet);
		this.vchSnField.setColumnName("VCH_SN");
		this.masterPanel.add(this.vchSnField, new GridBagConstraints(5, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.attachmentsLabel = new JLabel();
		this.attachmentsLabel.setText(DataModel.getDefault().getLabel("VCH.ATTACHMENTS"));
		this.masterPanel.add(this.attachmentsLabel, new GridBagConstraints(7, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.attachmentsField = new JdbTextField();
		this.attachmentsField.setDataSet(this.masterDataSet);
		this.attachmentsField.setColumnName("ATTACHMENTS");
		this.masterPanel.add(this.attachmentsField, new GridBagConstraints(8, 2, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.dbValTotalLabel = new JLabel();
		this.detailSummaryExtendedPanel.add(this.dbValTotalLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.dbValTotalLabel.setText(DataModel.getDefault().getLabel("VCH.TTL_DB_VAL"));
		this.dbValSumField = new JdbLabel();
		// These labels read the aggregate columns of detailDataSet, so they follow edits before
		// the voucher is saved.
		this.dbValSumField.setDataSet(this.detailDataSet);
		this.dbValSumField.setColumnName("DB_VAL_SUM");
		this.detailSummaryExtendedPanel.add(this.dbValSumField, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.crValTotalLabel = new JLabel();
		this.crValTotalLabel.setText(DataModel.getDefault().getLabel("VCH.TTL_CR_VAL"));
		this.detailSummaryExtendedPanel.add(this.crValTotalLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.crValSumLabel = new JdbLabel();
		this.crValSumLabel.setDataSet(this.detailDataSet);
		this.crValSumLabel.setColumnName("CR_VAL_SUM");
		this.detailSummaryExtendedPanel.add(this.crValSumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.mergePanel = new JPanel();
		this.mergePanel.setLayout(new BorderLayout());
		// The merged tab is placed right after the detail tab; switching between the two runs
		// ThisDetailPaneChangeListener.
		this.detailPane.insertTab(DataModel.getDefault().getCaption("LIST"), null, this.mergePanel, null, this.detailPane.indexOfComponent(this.detailPanel) + 1);

		this.mergeToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), new Object[] { DataModel.getDefault().getCaption("DETAIL") }));
		this.mergePanel.add(this.mergeToolBar, "North");

		this.mergeNewButton = new JButton();
		this.mergeNewButton.setAction(this.mergeNewAction);
		// Clearing the text after setAction leaves an icon-only button with the action's short
		// description as tooltip.
		this.mergeNewButton.setText("");
		this.mergeToolBar.add(this.mergeNewButton);

		this.mergeDeleteButton = new JButton();
		this.mergeDeleteButton.setAction(this.mergeDeleteAction);
		this.mergeDeleteButton.setText("");
		this.mergeToolBar.add(this.mergeDeleteButton);

		this.mergeClearButton = new JButton();
		this.mergeClearButton.setAction(this.mergeClearAction);
		this.mergeClearButton.setText("");
		this.mergeToolBar.add(this.mergeClearButton);

		this.mergeSouthPanel = new JPanel();
		this.mergeSouthPanel.setLayout(new BorderLayout());
		this.mergePanel.add(this.mergeSouthPanel, "South");

		this.lineCountPanel = new JPanel();
		GridBagLayout gridBagLayout51 = new GridBagLayout();
		// Zero-filled arrays: two columns and one row with no minimum sizes.
		gridBagLayout51.rowHeights = new int[1];
		gridBagLayout51.columnWidths = new int[2];
		this.lineCountPanel.setLayout(gridBagLayout51);
		this.mergeSouthPanel.add(this.lineCountPanel, "East");

		this.lineCountLabel = new JLabel();
		this.lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		this.lineCountPanel.add(this.lineCountLabel, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));

		this.lineCountValueLabel = new JLabel();
		this.lineCountValueLabel.setText("0");
		this.lineCountPanel.add(this.lineCountValueLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));

		this.mergeCenterPanel = new JPanel();
		this.mergeSouthPanel.add(this.mergeCenterPanel, "Center");

		this.mergeScroll = new TableScrollPane();
		this.mergePanel.add(this.mergeScroll);

		this.mergeTable = new JdbTable();
		this.mergeTable.setName("mergeTable");
		this.mergeTable.setDataSet(this.mergeDataSet);
		this.mergeScroll.setViewportView(this.mergeTable);
		this.mergeScroll.setPreferredSize(new Dimension(30 * this.mergeTable.getRowHeight(), 10 * this.mergeTable.getRowHeight()));

		this.itemPanel = new JPanel();
		this.itemPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("AC_ITEM"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		this.itemPanel.setLayout(new BorderLayout());
		// The item table sits to the right of the detail table inside detailPanel, showing the
		// current line's items.
		this.detailPanel.add(this.itemPanel, "East");

		this.itemScroll = new TableScrollPane();
		this.itemPanel.add(this.itemScroll);

		this.vchItemTable = new JdbTable();
		this.vchItemTable.setName("vchItemTable");
		this.vchItemTable.setDataSet(vchItemDataSet);
		this.itemScroll.setViewportView(this.vchItemTable);
		this.itemScroll.setPreferredSize(new Dimension(10 * this.vchItemTable.getRowHeight(), 5 * this.vchItemTable.getRowHeight()));

		this.basicInfoPanel = new JPanel();
		GridBagLayout gridBagLayout2 = new GridBagLayout();
		gridBagLayout2.rowHeights = new int[] { 5, 0, 5, 0, 5 };
		gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		this.basicInfoPanel.setLayout(gridBagLayout2);
		// The basic info and remarks tabs are appended after the detail and merged tabs.
		this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, this.basicInfoPanel, null);

		this.dtlCntLabel = new JLabel();
		this.dtlCntLabel.setText(DataModel.getDefault().getLabel("VCH.DTL_CNT"));
		this.basicInfoPanel.add(this.dtlCntLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.dtlCntField = new JdbTextField();
		this.dtlCntField.setEditable(false);
		this.dtlCntField.setDataSet(this.masterDataSet);
		this.dtlCntField.setColumnName("DTL_CNT");
		this.basicInfoPanel.add(this.dtlCntField, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.ttlDbValLabel = new JLabel();
		this.ttlDbValLabel.setText(DataModel.getDefault().getLabel("VCH.TTL_DB_VAL"));
		this.basicInfoPanel.add(this.ttlDbValLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlDbValField = new JdbTextField();
		this.ttlDbValField.setDataSet(this.masterDataSet);
		this.ttlDbValField.setColumnName("TTL_DB_VAL");
		this.ttlDbValField.setEditable(false);
		this.basicInfoPanel.add(this.ttlDbValField, new GridBagConstraints(5, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlCrValLabel = new JLabel();
		this.ttlCrValLabel.setText(DataModel.getDefault().getLabel("VCH.TTL_CR_VAL"));
		this.basicInfoPanel.add(this.ttlCrValLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlCrValField = new JdbTextField();
		this.ttlCrValField.setDataSet(this.masterDataSet);
		this.ttlCrValField.setColumnName("TTL_CR_VAL");
		this.ttlCrValField.setEditable(false);
		this.basicInfoPanel.add(this.ttlCrValField, new GridBagConstraints(8, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.opTimeLabel = new JLabel();
		this.opTimeLabel.setText(DataModel.getDefault().getLabel("VCH.OP_TIME"));
		this.basicInfoPanel.add(this.opTimeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.opTimeField = new JdbTextField();
		this.opTimeField.setDataSet(this.masterDataSet);
		this.opTimeField.setColumnName("OP_TIME");
		this.opTimeField.setEditable(false);
		this.opTimeField.setColumns(10);
		this.basicInfoPanel.add(this.opTimeField, new GridBagConstraints(2, 3, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.chkTimeLabel = new JLabel();
		this.chkTimeLabel.setText(DataModel.getDefault().getLabel("VCH.CHK_TIME"));
		this.basicInfoPanel.add(this.chkTimeLabel, new GridBagConstraints(4, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.chkTimeField = new JdbTextField();
		this.chkTimeField.setDataSet(this.masterDataSet);
		this.chkTimeField.setEditable(false);
		this.chkTimeField.setColumnName("CHK_TIME");
		this.chkTimeField.setColumns(10);
		this.basicInfoPanel.add(this.chkTimeField, new GridBagConstraints(5, 3, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.postTimeLabel = new JLabel();
		this.postTimeLabel.setText(DataModel.getDefault().getLabel("VCH.POST_TIME"));
		this.basicInfoPanel.add(this.postTimeLabel, new GridBagConstraints(7, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.postTimeField = new JdbTextField();
		this.postTimeField.setDataSet(this.masterDataSet);
		this.postTimeField.setEditable(false);
		this.postTimeField.setColumns(10);
		this.postTimeField.setColumnName("POST_TIME");
		this.basicInfoPanel.add(this.postTimeField, new GridBagConstraints(8, 3, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.basicFillerPanel = new JPanel();
		this.basicInfoPanel.add(this.basicFillerPanel, new GridBagConstraints(0, 4, 10, 1, 0.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		this.remarksPanel = new JPanel();
		this.remarksPanel.setLayout(new BorderLayout());
		this.detailPane.addTab(DataModel.getDefault().getCaption("VCH.REMARKS"), null, this.remarksPanel, null);

		this.remarksScroll = new JScrollPane();
		this.remarksPanel.add(this.remarksScroll);
		this.remarksArea = new JdbTextArea();
		this.remarksArea.setDataSet(this.masterDataSet);
		this.remarksArea.setColumnName("REMARKS");
		this.remarksScroll.setViewportView(this.remarksArea);

		this.detailToolBar.addSeparator();

		this.makeBalanceButton = new JButton();
		this.makeBalanceButton.setAction(this.makeBalanceAction);
		this.makeBalanceButton.setText("");
		// The make balance button sits after a separator in the inherited detail tool bar.
		this.detailToolBar.add(this.makeBalanceButton);

		// setAction replaces the menu text with the action's name, which comes from the same
		// caption.
		this.confirmMenuItem = new JMenuItem();
		this.confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		this.confirmMenuItem.setAction(this.confirmAction);
		this.extOpMenu.add(this.confirmMenuItem);
		this.redoMenuItem = new JMenuItem();
		this.redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		this.redoMenuItem.setAction(this.redoAction);
		this.extOpMenu.add(this.redoMenuItem);
		this.extOpMenu.addSeparator();
		this.checkMenuItem = new JMenuItem();
		this.checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
		this.checkMenuItem.setAction(this.checkAction);
		this.extOpMenu.add(this.checkMenuItem);
		this.uncheckMenuItem = new JMenuItem();
		this.uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
		this.uncheckMenuItem.setAction(this.uncheckAction);
		this.extOpMenu.add(this.uncheckMenuItem);
		this.extOpMenu.addSeparator();
		this.postMenuItem = new JMenuItem();
		this.postMenuItem.setText(DataModel.getDefault().getCaption("POST_ACCOUNT"));
		this.postMenuItem.setAction(this.postAction);
		this.extOpMenu.add(this.postMenuItem);
		this.extOpMenu.addSeparator();
		this.suspendMenuItem = new JMenuItem();
		this.suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
		this.suspendMenuItem.setAction(this.suspendAction);
		this.extOpMenu.add(this.suspendMenuItem);
		this.resumeMenuItem = new JMenuItem();
		this.resumeMenuItem.setAction(this.resumeAction);
		this.resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
		this.extOpMenu.add(this.resumeMenuItem);
		this.extOpMenu.addSeparator();
		this.reverseMenuItem = new JMenuItem();
		this.reverseMenuItem.setAction(this.reverseAction);
		this.reverseMenuItem.setText(DataModel.getDefault().getCaption("REVERSE"));
		this.extOpMenu.add(this.reverseMenuItem);
		this.extOpMenu.addSeparator();
		this.abolishMenuItem = new JMenuItem();
		this.abolishMenuItem.setAction(this.abolishAction);
		this.abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		this.extOpMenu.add(this.abolishMenuItem);

		this.statusPanel = new JPanel();
		// The footer shows the progress description and the two red flag labels on the left, and
		// operator, checker and accountant on the right.
		this.formFooterPanel.add(this.statusPanel, "West");

		this.progressLabel = new JdbLabel();
		this.statusPanel.add(this.progressLabel);
		this.progressLabel.setDataSet(this.masterDataSet);
		this.progressLabel.setColumnName("PROGRESS_DESC");

		this.suspendedLabel = new JLabel();
		this.suspendedLabel.setForeground(SystemColor.RED);
		this.statusPanel.add(this.suspendedLabel);
		this.suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

		this.cancelledLabel = new JLabel();
		this.cancelledLabel.setForeground(SystemColor.RED);
		this.statusPanel.add(this.cancelledLabel);
		this.cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

		this.opFooterPanel = new JPanel();
		GridBagLayout gridBagLayout3 = new GridBagLayout();
		gridBagLayout3.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout3.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
		this.opFooterPanel.setLayout(gridBagLayout3);
		this.formFooterPanel.add(this.opFooterPanel, "East");

		this.oprLabel = new JLabel();
		this.opFooterPanel.add(this.oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		this.oprNumLabel = new JdbLabel();
		this.oprNumLabel.setDataSet(this.masterDataSet);
		this.oprNumLabel.setColumnName("OPR_NUM");
		this.opFooterPanel.add(this.oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.oprNameLabel = new JdbLabel();
		this.opFooterPanel.add(this.oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.oprNameLabel.setDataSet(this.masterDataSet);
		this.oprNameLabel.setColumnName("OPR_NAME");

		this.chkrLabel = new JLabel();
		this.opFooterPanel.add(this.chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
		// The checker and accountant number labels are local, as nothing reads them later.
		JdbLabel chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(this.masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");
		this.opFooterPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.chkrNameLabel = new JdbLabel();
		this.opFooterPanel.add(this.chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.chkrNameLabel.setDataSet(this.masterDataSet);
		this.chkrNameLabel.setColumnName("CHKR_NAME");

		this.acckLabel = new JLabel();
		this.opFooterPanel.add(this.acckLabel, new GridBagConstraints(11, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.acckLabel.setText(DataModel.getDefault().getLabel("ACCK"));
		JdbLabel acckNumLabel = new JdbLabel();
		acckNumLabel.setDataSet(this.masterDataSet);
		acckNumLabel.setColumnName("ACCK_NUM");
		this.opFooterPanel.add(acckNumLabel, new GridBagConstraints(12, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.acckNameLabel = new JdbLabel();
		this.opFooterPanel.add(this.acckNameLabel, new GridBagConstraints(14, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.acckNameLabel.setDataSet(this.masterDataSet);
		this.acckNameLabel.setColumnName("ACCK_NAME");
		this.summaryFillerPanel = new JPanel();
		this.detailSummaryExtendedPanel.add(this.summaryFillerPanel, new GridBagConstraints(8, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// Added after every tab exists, so the tab insertions above do not run it.
		detailPane.addChangeListener(new ThisDetailPaneChangeListener());
	}

	/**
	 * Each workflow action hands its own instance to runVoucherAction, which maps its class to the
	 * remote method name.
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runVoucherAction(confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runVoucherAction(redoAction);
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runVoucherAction(checkAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runVoucherAction(uncheckAction);
		}
	}

	private class PostAction extends AbstractAction {
		PostAction() {
			super(DataModel.getDefault().getCaption("POST_ACCOUNT"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runVoucherAction(postAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runVoucherAction(suspendAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runVoucherAction(resumeAction);
		}
	}

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Abolishing runs only when the user answers Yes to the confirmation prompt.
			if (JOptionPane.showConfirmDialog(VoucherFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"), new Object[] { DataModel.getDefault().getCaption(
					"VCH") }), getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
				runVoucherAction(abolishAction);
			}
		}
	}

	/**
	 * Reverse uses its own remote signature with a record-mode holder, so it does not go through
	 * runVoucherAction and acts on the current voucher only.
	 */
	private class ReverseAction extends AbstractAction {
		ReverseAction() {
			super(DataModel.getDefault().getCaption("REVERSE"), null);
		}

		public void actionPerformed(ActionEvent e) {
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder errorHolder = new VariantHolder();
					VariantHolder recModes = new VariantHolder();
					VariantHolder entityHolder = new VariantHolder();

					// The result holder has four slots, the first a fresh record set, like the one
					// runVoucherAction passes.
					entityHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null, null, null };
					if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Voucher.class).reverse(buildKey(), entityHolder, recModes, errorHolder)) {
						throw new RemoteException((String) errorHolder.value);
					}

					return entityHolder.value;
				}
			});

			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					worker.setHook(null);
					loadEntity((RecordSet[]) result);
					showStatus();
					// The reversal is confirmed with a message only after the result has been
					// loaded and the status refreshed.
					JOptionPane.showMessageDialog(VoucherFrame.this, bundle.getString("MSG_REVERSE_DONE"), getTitle(), JOptionPane.INFORMATION_MESSAGE);
				}
			});

			worker.start();
		}
	}

	private class MakeBalanceAction extends AbstractAction {
		MakeBalanceAction() {
			super(bundle.getString("MAKE_BALANCE"), null);
			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/start.png")));
			putValue(Action.SHORT_DESCRIPTION, bundle.getString("MAKE_BALANCE"));
		}

		/**
		 * Adjusts the current detail line so that total debits equal total credits. For example,
		 * with totals of debit 100 and credit 70, and a current line of debit 0 and credit 10, the
		 * line's credit becomes 10 - 0 + 30 = 40. If the result comes out negative, it is moved to
		 * the other side. When the totals are already equal, both amounts on the line are set to
		 * zero.
		 */
		public void actionPerformed(ActionEvent e) {
			// The line is posted first so that the aggregate sums include the edits in progress.
			detailDataSet.post();
			// Both sums are the aggregate columns over all lines, the current line included.
			BigDecimal origDb = detailDataSet.getBigDecimal("DB_VAL_SUM");
			BigDecimal origCr = detailDataSet.getBigDecimal("CR_VAL_SUM");
			BigDecimal newDb = BigDecimal.ZERO;
			BigDecimal newCr = BigDecimal.ZERO;
			if (origDb.compareTo(origCr) > 0) {
				newCr = detailDataSet.getBigDecimal("CR_VAL").subtract(detailDataSet.getBigDecimal("DB_VAL")).add(origDb.subtract(origCr));
				// For example, totals of debit 100 and credit 70 with a line of debit 50 and
				// credit 0 give 0 - 50 + 30 = -20, so the line becomes debit 20, credit 0, and
				// both totals reach 70.
				if (newCr.compareTo(BigDecimal.ZERO) < 0) {
					newDb = newCr.negate();
					newCr = BigDecimal.ZERO;
				}
			} else if (origDb.compareTo(origCr) < 0) {
				// Mirror case: totals of debit 40 and credit 100 with a line of debit 0 and credit
				// 10 give 0 - 10 + 60 = 50, so both totals reach 90.
				newDb = detailDataSet.getBigDecimal("DB_VAL").subtract(detailDataSet.getBigDecimal("CR_VAL")).add(origCr.subtract(origDb));
				if (newDb.compareTo(BigDecimal.ZERO) < 0) {
					newCr = newDb.negate(); 
					newDb = BigDecimal.ZERO;
				}
			}

			// Both amounts are always written, so a line ends with a value on at most one side.
			detailDataSet.setBigDecimal("DB_VAL", newDb);
			detailDataSet.setBigDecimal("CR_VAL", newCr);
		}
	}

	private class MergeNewAction extends AbstractAction {
		public MergeNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}

		/**
		 * Insertion is ignored while a background job is running, so the data set is not changed
		 * under it.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}

			// Moving to the last row first makes the inserted row appear after every existing row.
			mergeDataSet.last();
			mergeDataSet.insertRow(false);
		}
	}

	private class MergeDeleteAction extends AbstractAction {
		public MergeDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}

			// Internal row ids are collected before any delete, because each delete shifts the
			// visible row indexes.
			if (mergeTable.getSelectedRowCount() > 1) {
				int[] rs = mergeTable.getSelectedRows();
				long[] irs = new long[rs.length];

				for (int i = 0; i < rs.length; i++) {
					mergeDataSet.goToRow(rs[i]);
					irs[i] = mergeDataSet.getInternalRow();
				}

				for (long ir : irs) {
					mergeDataSet.goToInternalRow(ir);
					mergeDataSet.deleteRow();
				}
			} else {
				// With zero or one rows selected, the current row is deleted.
				mergeDataSet.deleteRow();
			}

		}
	}

	private class MergeClearAction extends AbstractAction {
		public MergeClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}

			// Every merged row is removed at once, with no confirmation prompt.
			mergeDataSet.deleteAllRows();
		}
	}

	/**
	 * Switching tabs syncs the view that was left. If the sync throws, the previous tab is
	 * re-selected so the user stays on the view whose data is still authoritative.
	 */
	private class ThisDetailPaneChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			// Only a move into the merged tab or back into the detail tab syncs; moving to basic
			// info or remarks does not, so the flag stays set until one of those two tabs is
			// chosen or the voucher is saved.
			if (detailChanged && detailPane.getSelectedComponent() == mergePanel) {
				boolean completed = false;
				try {
					// Pending edits are posted first so that they are part of the copy.
					detailDataSet.post();
					vchItemDataSet.post();
					fillMergeLines();
					completed = true;
				} finally {
					if (!completed) {
						detailPane.setSelectedComponent(detailPanel);
					}
				}
			} else if (mergeChanged && detailPane.getSelectedComponent() == detailPanel) {
				boolean completed = false;
				try {
					mergeDataSet.post();
					collapseMergeLines();
					completed = true;
				} finally {
					if (!completed) {
						detailPane.setSelectedComponent(mergePanel);
					}
				}
			}

		}
	}

	/**
	 * Shows only the voucher items whose LINE_NUM matches the current detail line, and shows none
	 * when that line has no number yet. Numbers are compared as strings, so 1 and 1.0 would not
	 * match.
	 */
	private class VchDataSetRowFilterListener implements RowFilterListener {
		public void filterRow(ReadRow row, RowFilterResponse response) {
			// The test uses the current detail row, not a column of the item being filtered, which
			// is why each move needs a refilter.
			if (detailDataSet.isNull("LINE_NUM")) {
				response.ignore();
			} else {
				BigDecimal lineNum1 = detailDataSet.getBigDecimal("LINE_NUM");
				BigDecimal lineNum2 = row.getBigDecimal("LINE_NUM");

				if (lineNum1.toString().equals(lineNum2.toString())) {
					response.add();
				} else {
					response.ignore();
				}
			}
		}
	}

	/**
	 * The item filter depends on the current detail row, so it must be reapplied after every move.
	 */
	private class DetailDataSetNavigationListener implements NavigationListener {
		public void navigated(NavigationEvent e) {
			vchItemDataSet.refilter();
		}
	}

	/**
	 * Deleting a detail line also deletes its voucher items. Internal ids are collected from a
	 * cloned view first so the deletes do not disturb the scan.
	 */
	private class DetailDataSetEditListener extends EditAdapter {
		public void deleting(DataSet dataSet) throws Exception {
			BigDecimal lineNum = dataSet.getBigDecimal("LINE_NUM");

			DataSetView view = vchItemDataSet.cloneDataSetView();
			ArrayList<Long> deletedInternalRows = new ArrayList<Long>();

			for (int i = 0; i < view.rowCount(); i++) {
				view.goToRow(i);

				// Items without a LINE_NUM are skipped, and compareTo treats 1 and 1.0 as equal,
				// unlike the row filter.
				if (!view.isNull("LINE_NUM") && (lineNum.compareTo(view.getBigDecimal("LINE_NUM")) == 0)) {
					deletedInternalRows.add(view.getInternalRow());
				}
			}

			for (int i = 0; i < deletedInternalRows.size(); i++) {
				vchItemDataSet.goToInternalRow(deletedInternalRows.get(i));
				vchItemDataSet.deleteRow();
			}
		}

	}

	/**
	 * The picked account is cached so the validator that follows can reuse it without another
	 * server lookup.
	 */
	private class DetailDataSetAcNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// Cancelling the picker returns null, which leaves the cell unchanged.
			RecordSet accountRecordSet = new AccountFrame().select(VoucherFrame.this, null, false, false);

			if (accountRecordSet != null) {
				// Only the first picked record is used, even if several are returned.
				matchedAccountRecord = accountRecordSet.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(matchedAccountRecord.getField("AC_NUM").getString());
				return value;
			}

			return null;
		}
	}

	/**
	 * Validates a typed or picked account number, fills the row's account columns, numbers a new
	 * line and, for detail lines, brings the items in line with the account's usage.
	 */
	private class DetailDataSetAcNumColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Uses MAX_LINE_NUM where the data set has it, otherwise scans the existing line numbers.
		 */
		private BigDecimal maxLineNum(DataSet dataSet) {
			if (dataSet.hasColumn("MAX_LINE_NUM") != null) {
				return dataSet.getBigDecimal("MAX_LINE_NUM");
			}

			// Starting from zero, an empty data set gives 0, so the first line becomes 1.
			BigDecimal max = BigDecimal.ZERO;
			DataSetView view = dataSet.cloneDataSetView();
			try {
				for (int i = 0; i < view.rowCount(); i++) {
					view.goToRow(i);
					if (!view.isNull("LINE_NUM") && view.getBigDecimal("LINE_NUM").compareTo(max) > 0) {
						max = view.getBigDecimal("LINE_NUM");
					}
				}
			} finally {
				// The cloned view is closed even if the scan throws.
				view.close();
			}
			return max;
		}
		/**
		 * Resolves an account number to its account; only detail accounts (IS_DTL) are accepted.
		 * The cache is cleared after use, so a later edit always looks the number up again.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
			// Rows copied during a sync already carry their account columns, so no server lookup
			// is made.
			if (syncing) {
				return;
			}

			String acNum = value.getString();

			// A blank number clears the account id and name, so the row can no longer point to an
			// account.
			if (acNum.length() == 0) {
				dataSet.setAssignedNull("AC_ID");
				dataSet.setAssignedNull("AC_NAME");
			} else {
				// The cached record is reused only when its number equals the value, so a picked
				// account saves one server call.
				if (matchedAccountRecord == null || !matchedAccountRecord.getField("AC_NUM").getString().equals(acNum)) {
					Account entity = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Account.class);

					VariantHolder errorHolder = new VariantHolder();
					VariantHolder entityHolder = new VariantHolder();
					entityHolder.value = new TransientRecordSet();

					// The lookup is limited to the account book type read in prepareData; a failed
					// lookup rejects the value with the server's message.
					if (!entity.get(abType, acNum, entityHolder, errorHolder)) {
						throw new Exception((String) errorHolder.value);
					} else {
						matchedAccountRecord = ((RecordSet) entityHolder.value).getRecord(0);
						// A non-detail account is refused, and the cache is cleared so the record
						// is not reused by a later edit.
						if (!BoolStr.getBoolean(matchedAccountRecord.getField("IS_DTL").getString())) {
							matchedAccountRecord = null;
							throw new Exception(bundle.getString("MSG_DETAIL_ACCOUNT_IS_REQUIRED"));
						}
					}
				}

				// A new line is numbered one past the current maximum; for example, with
				// MAX_LINE_NUM at 3 the new line gets 4.
				if (dataSet.isNull("LINE_NUM")) {
					dataSet.setBigDecimal("LINE_NUM", maxLineNum(dataSet).add(BigDecimal.ONE));
				}

				// Account id, name and the CF_INVD flag are written to the row being validated,
				// which may be a merged row as well as a detail line.
				dataSet.setBigDecimal("AC_ID", matchedAccountRecord.getField("AC_ID").getNumber());
				dataSet.setString("AC_NAME", matchedAccountRecord.getField("AC_NAME").getString());
				dataSet.setString("CF_INVD", matchedAccountRecord.getField("CF_INVD").getString());

				matchedAccountRecord = null;

				// Fill vchItemDataSet with the account usage.
				if (dataSet == detailDataSet) {
					// Load the account usage.

					AccountUsage entity = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(AccountUsage.class);

					VariantHolder entityHolder = new VariantHolder();
					entityHolder.value = new TransientRecordSet();

					VariantHolder errorHolder = new VariantHolder();

					// The usage list gives the account types this account needs items for; a
					// failed call rejects the value.
					if (!entity.list(dataSet.getBigDecimal("AC_ID"), entityHolder, errorHolder)) {
						throw new Exception((String) errorHolder.value);
					}

					RecordSet rs = (RecordSet) entityHolder.value;

					// Remove item rows whose account type is no longer used
					DataSetView view = vchItemDataSet.cloneDataSetView();
					ArrayList<Long> deletedInternalRows = new ArrayList<Long>();

					for (int i = 0; i < view.rowCount(); i++) {
						view.goToRow(i);

						// Items whose account type the new account does not use are dropped, and
						// item rows are added for any types it uses that are missing. Existing
						// items of kept types stay unchanged.
						if (rs.locate(0, "AC_TYPE", view.getString("AC_TYPE"), 0) < 0) {
							deletedInternalRows.add(view.getInternalRow());
						}
					}

					for (int i = 0; i < deletedInternalRows.size(); i++) {
						vchItemDataSet.goToInternalRow(deletedInternalRows.get(i));
						vchItemDataSet.deleteRow();
					}

					// Add item rows for missing account types
					for (int i = 0; i < rs.recordCount(); i++) {
						// For example, if the old account used types A and B and the new one uses
						// B and C, item A is deleted, item B keeps its item number, and an empty
						// item C is added.
						String acType = rs.getRecord(i).getField("AC_TYPE").getString();
						DataRow itemRow = new DataRow(vchItemDataSet, new String[] { "AC_TYPE" });
						itemRow.setString("AC_TYPE", acType);
						// The search runs in the filtered item view, so it looks only among the
						// current line's items.
						if (!vchItemDataSet.locate(itemRow, 32)) {
							vchItemDataSet.insertRow(false);
							vchItemDataSet.setString("AC_TYPE", acType);
							// The new item takes the line's LINE_NUM, which was assigned above
							// when missing, so the filter shows it under this line.
							vchItemDataSet.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("LINE_NUM"));
							vchItemDataSet.setAssignedNull("AC_ITEM_ID");
						}
						vchItemDataSet.post();
					}
				}
			}
		}
	}

	/**
	 * Any change to the detail lines raises detailChanged, except during a sync.
	 */
	private class DetailDataSetDataChangeListener extends DataChangeAdapter {
		public void dataChanged(DataChangeEvent e) {
			if (syncing) {
				return;
			}

			detailChanged = true;
		}
	}

	/**
	 * Item edits count as detail changes, since items are shown with the lines and merged together
	 * with them.
	 */
	private class VchItemDataSetDataChangeListener extends DataChangeAdapter {
		public void dataChanged(DataChangeEvent e) {
			if (syncing) {
				return;
			}

			detailChanged = true;
		}
	}

	/**
	 * Changing the account type clears the item number, because an item must match its type.
	 */
	private class VchItemDataSetAcTypeColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Also runs when the AC_NUM validator sets the type on a new item, where the item number
		 * is already empty.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {
			dataSet.setAssignedNull("AC_ITEM_NUM");
		}
	}

	private class VchItemDataSetAcItemNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// The item picker is limited to the row's account type.
			ConditionTree conditionTree = new ConditionTree();

			// Root
			conditionTree.setRoot(new ConditionJointNode("AND"));

			// Condition: AC_TYPE = xx
			ConditionLeafNode leafNode1 = new ConditionLeafNode("AC_TYPE", RecordFieldFormat.STRING, "=");
			leafNode1.setString(dataSet.getString("AC_TYPE"));
			conditionTree.addChildLast(conditionTree.getRoot(), leafNode1);

			// The picker lists only items of the row's type; cancelling returns null and leaves
			// the cell unchanged.
			RecordSet accountItemRecordSet = new AccountItemFrame().select(VoucherFrame.this, conditionTree, false);

			if (accountItemRecordSet != null) {
				matchedAcItemRecord = accountItemRecordSet.getRecord(0);
				Variant v = new Variant(Variant.STRING);
				v.setString(matchedAcItemRecord.getField("AC_ITEM_NUM").getString());
				return v;
			}

			return null;
		}
	}

	private class VchItemDataSetAcItemNumColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Resolves an item number within the session's owner, fills the item id and name, and
		 * refuses an item whose type differs from the row's.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
			String acItemNum = value.getString();
			if (acItemNum.length() == 0) {
				dataSet.setAssignedNull("AC_ITEM_ID");
				dataSet.setAssignedNull("AC_ITEM_NAME");
			} else {
				// A picked item is reused from the cache when its number matches, otherwise the
				// number is looked up on the server.
				if (matchedAcItemRecord == null || !matchedAcItemRecord.getField("AC_ITEM_NUM").getString().equals(acItemNum)) {
					AccountItem entity = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(AccountItem.class);
					VariantHolder errorHolder = new VariantHolder();
					VariantHolder entityHolder = new VariantHolder();

					entityHolder.value = new TransientRecordSet();

					// Items are looked up by the OWNER_ID environment value together with the
					// number.
					BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

					if (!entity.get(new Object[] { ownerId, acItemNum }, entityHolder, errorHolder)) {
						throw new Exception((String) errorHolder.value);
					} else {
						matchedAcItemRecord = ((RecordSet) entityHolder.value).getRecord(0);
					}
				}

				// Whether typed by hand or picked, the item's account type must equal the row's
				// AC_TYPE.
				if (!dataSet.getString("AC_TYPE").equals(matchedAcItemRecord.getField("AC_TYPE").getString())) {
					throw new Exception(bundle.getString("MSG_AC_TYPE_IN_AC_ITEM_MUST_MATCH_REQUIREMENT"));
				}

				dataSet.setBigDecimal("AC_ITEM_ID", matchedAcItemRecord.getField("AC_ITEM_ID").getNumber());
				dataSet.setString("AC_ITEM_NAME", matchedAcItemRecord.getField("AC_ITEM_NAME").getString());

				// The cache is cleared after use, so the next edit looks the number up again.
				matchedAcItemRecord = null;
			}
		}
	}

	/**
	 * Edits to the merged list raise mergeChanged, except during a sync.
	 */
	private class MergeDataSetDataChangeListener extends DataChangeAdapter {
		public void dataChanged(DataChangeEvent e) {
			if (syncing) {
				return;
			}

			mergeChanged = true;
		}
	}
}
