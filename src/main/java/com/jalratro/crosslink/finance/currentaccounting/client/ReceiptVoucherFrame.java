/*
 * Provides the Swing editing frame for receipt vouchers: master rows carry the voucher header
 * (receipt type, payment method, cash account number, total, workflow flags) and detail rows carry
 * one receipt line per current account. prepareData gathers code tables, receipt types, the home
 * currency and the monitored-book list, and prepared unpacks that array into local pick-list
 * datasets and the toolbar combo. showRowStatus enables the nine workflow actions from the
 * PROGRESS, SUSPENDED and CANCELLED columns plus privileges. runAction calls the matching remote
 * method on a worker and reloads the affected rows in a hook. Column listeners turn typed or
 * dialog-picked account numbers into IDs, sharing the cashAccountRow and currentAccountRow caches
 * with the custom-edit dialogs.
 */
package com.jalratro.crosslink.finance.currentaccounting.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.finance.currentaccounting.intf.ReceiptVoucher;
import com.jalratro.crosslink.finance.document.client.CashAccountSelectDialog;
import com.jalratro.crosslink.finance.document.client.CurrentAccountSelectDialog;
import com.jalratro.crosslink.finance.document.client.MonitoredAccountBookFrame;
import com.jalratro.crosslink.finance.document.intf.CashAccount;
import com.jalratro.crosslink.finance.document.intf.CurrentAccount;
import com.jalratro.crosslink.finance.document.intf.MonitoredAccountBook;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AttributeChecker;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;

public class ReceiptVoucherFrame extends MasterDetailFrame {
	/**
	 * One instance per workflow operation; menu items bind to these instances, showRowStatus
	 * toggles their enabled state, and runAction maps each one's class to a remote method name.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private PostAction postAction = new PostAction();

	private UnpostAction unpostAction = new UnpostAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();

	/**
	 * One-shot cache between MasterDataSetRcvHaNumColumnCustomEditListener and
	 * MasterDataSetRcvHaNumColumnChangeListener: a dialog pick stores the record here so
	 * validation can skip the remote lookup, and a successful validation sets it back to null.
	 */
	private Record cashAccountRow = null;

	/**
	 * Same one-shot cache pattern as cashAccountRow, but for the detail CA_UNIT_NUM column: filled
	 * by the current-account dialog or by the remote lookup, read when the detail columns are
	 * written, then cleared.
	 */
	private Record currentAccountRow = null;

	private JdbTextField rcvNumField;

	private javax.swing.JLabel rcvNumLabel;

	private JdbTextField docDateField;

	private javax.swing.JLabel docDateLabel;

	private JdbComboBox payMthdCombo;

	private javax.swing.JLabel payMthdLabel;

	private JdbLabel rcvValSumLabel;

	private javax.swing.JLabel summaryTtlRcvValLabel;

	private javax.swing.JPanel basicInfoPanel;

	private JdbDatePicker fsclDatePicker;

	private javax.swing.JLabel fsclDateLabel;

	private JdbTextField rcvHaNumField;

	private JdbButton rcvHaFindButton;

	private javax.swing.JLabel rcvHaNumLabel;

	private javax.swing.JPanel rcvHaPanel;

	private javax.swing.JLabel ttlRcvValLabel;

	private JdbTextField ttlRcvValField;

	private JdbTextField cpdDocUnitNameField;

	private javax.swing.JLabel cpdDocUnitNameLabel;

	private JdbTextField cpdDocUnitCodeField;

	private javax.swing.JLabel cpdDocUnitCodeLabel;

	private JdbTextField cpdDocTypeField;

	private JdbTextField cpdDocNumField;

	private javax.swing.JLabel cpdDocNumLabel;

	private javax.swing.JLabel cpdDocTypeLabel;

	private JdbTextField opTimeField;

	private javax.swing.JLabel opTimeLabel;

	private JdbTextField chkTimeField;

	private javax.swing.JLabel chkTimeLabel;

	private JdbTextField postTimeField;

	private javax.swing.JLabel postTimeLabel;

	private javax.swing.JPanel spacerPanel;

	private JdbTextArea remarksArea;

	private javax.swing.JScrollPane remarksScrollPane;

	private javax.swing.JPanel footerSpacerPanel;

	private JdbLabel ttlRcvValSumLabel;

	private javax.swing.JLabel footerTtlRcvValLabel;

	private javax.swing.JPanel remarksPanel;

	private javax.swing.JLabel cancelledLabel;

	private javax.swing.JLabel suspendedLabel;

	private javax.swing.JMenuItem abolishMenuItem;

	private javax.swing.JMenuItem resumeMenuItem;

	private javax.swing.JMenuItem suspendMenuItem;

	private javax.swing.JMenuItem uncheckMenuItem;

	private javax.swing.JMenuItem checkMenuItem;

	private javax.swing.JMenuItem redoMenuItem;

	private javax.swing.JMenuItem confirmMenuItem;

	private javax.swing.JMenuItem postMenuItem;

	private javax.swing.JPanel approvalPanel;

	private javax.swing.JPanel progressPanel;

	private JdbLabel progressDescLabel;

	private javax.swing.JLabel chkrCaptionLabel;

	private JdbLabel oprNameLabel;

	private javax.swing.JLabel oprCaptionLabel;

	private JdbLabel chkrNameLabel;

	private JdbLabel oprNumLabel;

	private javax.swing.JLabel acckCaptionLabel;

	private JdbLabel acckNameLabel;

	private JdbComboBox cfCodeCombo;

	private javax.swing.JLabel rcvTypeLabel;

	private javax.swing.JPanel summaryPanel;

	private com.borland.dx.dataset.StorageDataSet progressCodeDataSet;

	private com.borland.dx.dataset.StorageDataSet boolCodeDataSet;

	private com.borland.dx.dataset.StorageDataSet rcvTypeDataSet;

	private com.borland.dx.dataset.StorageDataSet payMthdDataSet;

	private javax.swing.JMenuItem unpostMenuItem;

	private com.borland.dx.dataset.StorageDataSet cfCodeDataSet;

	private javax.swing.JLabel cfCodeLabel;

	private JdbComboBox rcvTypeCombo;

	private javax.swing.JLabel monitoredAbLabel;

	private javax.swing.JComboBox monitoredAbCombo;

	private javax.swing.JButton monitoredAbButton;

	/**
	 * Number of days preset into the document-date filter; the initial -1 (kept when the system
	 * parameter cannot be read) makes initializeFilter leave the filter dates alone, because it
	 * acts only on values above zero.
	 */
	private int defaultFilterDays = -1;

	/**
	 * Holds the per-receipt-type rules read from rcvTypeDataSet: the default payment method and
	 * cfCode, whether each may be changed, and whether a receipt cash account number is required.
	 * showRowStatus and validateMaster read it, and the RCV_TYPE column listener reloads it.
	 */
	class RcvTypeControl {
		String rcvType;

		String payMthd;

		boolean payMthdAlt;

		String cfCode;

		boolean cfCodeAlt;

		boolean haRequired;

		/**
		 * Starts from the reset defaults so the flags are usable before any type has been loaded.
		 */
		RcvTypeControl() {
			reset();
		}

		/**
		 * Defaults used when no type row matches: payment method changeable, cfCode empty and
		 * fixed, no cash account required. rcvType and payMthd are not touched here.
		 */
		void reset() {
			this.payMthdAlt = true;
			this.cfCode = null;
			this.cfCodeAlt = false;
			this.haRequired = false;
		}

		/**
		 * Because reset leaves payMthd alone, a type that matches no row keeps the payMthd from
		 * the previous load, while rcvType becomes the new, unmatched value.
		 */
		void load(String rcvType, DataSet rcvTypeDataSet) {
			this.rcvType = rcvType;

			reset();

			// A one-column DataRow serves as the search key; only RCV_TYPE is compared when
			// locating.
			DataRow rcvTypeRow = new DataRow(rcvTypeDataSet, new String[] { "RCV_TYPE" });
			rcvTypeRow.setString("RCV_TYPE", rcvType);

			// On a match locate moves the cursor of rcvTypeDataSet to that row, so the getString
			// calls below read the matched type's columns.
			if (rcvTypeDataSet.locate(rcvTypeRow, 32)) {
				this.payMthd = rcvTypeDataSet.getString("PAY_MTHD");
				// The yes/no columns are stored as strings and turned into booleans with BoolStr.
				this.payMthdAlt = BoolStr.getBoolean(rcvTypeDataSet.getString("PAY_MTHD_ALT"));
				this.cfCode = rcvTypeDataSet.getString("CF_CODE");
				this.cfCodeAlt = BoolStr.getBoolean(rcvTypeDataSet.getString("CF_CODE_ALT"));
				this.haRequired = BoolStr.getBoolean(rcvTypeDataSet.getString("RCV_HA_REQD"));
			}
		}
	}

	/**
	 * Shared by showRowStatus, the RCV_TYPE column listener and validateMaster, so it reflects
	 * whichever type was loaded last.
	 */
	private RcvTypeControl rcvTypeControl = new RcvTypeControl();

	/**
	 * Loaded in prepareData and compared with the cash account's CURR_ID during RCV_HA_NUM
	 * validation; while it is null every non-empty account number is rejected.
	 */
	private BigDecimal homeCurrencyId = null;

	/**
	 * Feature switch read once in the constructor; when false the monitored-book toolbar items are
	 * hidden and prepareData skips the remote book list.
	 */
	private boolean supervisingEnabled = true;

	/**
	 * Messages for this package, read from the Res bundle next to this class; used for the
	 * home-currency error text.
	 */
	private static java.util.ResourceBundle bundle = java.util.ResourceBundle
			.getBundle(ReceiptVoucherFrame.class.getPackage().getName() + ".Res"); //$NON-NLS-1$

	/** Creates new form ReceiptVoucherFrame */
	public ReceiptVoucherFrame() {
		// The attribute is read before the components are built because the visibility code right
		// after initComponents depends on it.
		this.supervisingEnabled = AttributeChecker
				.isEnabled("FINANCE.SUPERVISING"); //$NON-NLS-1$

		setBounds(0, 0, 730, 660);

		/* Initialize components */
		try {
			// Any failure while building components is only printed, so the frame is still
			// created, possibly with some components missing.
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(!supervisingEnabled) {
			/* Hide "Monitored Accounting Book" component */
			mainToolBar.getComponent(mainToolBar.getComponentIndex(monitoredAbLabel) - 1).setVisible(false);
			this.monitoredAbLabel.setVisible(false);
			this.monitoredAbCombo.setVisible(false);
			this.monitoredAbButton.setVisible(false);
		}
		
		// pack sizes the frame to its preferred layout size, replacing the setBounds size above.
		pack();
		
		// The counterpart document number label is shown as a link.
		UIHelper.enableHyperlink(cpdDocNumLabel, true);
	}

	/** Methods */
	/* Start of methods */
	protected Object prepareData() throws Exception {
		// The remote interface class this frame edits; it is also used by runAction for reflective
		// calls.
		this.entityClass = ReceiptVoucher.class;

		// Master rows are identified by unit plus receipt number, so the same number can exist
		// under different units.
		this.keyColumns = new String[] { "UNIT_ID", "RCV_NUM" }; //$NON-NLS-1$ //$NON-NLS-2$

		// Detail rows are keyed by CA_ID within a voucher, which ties each line to one current
		// account.
		this.detailKeyColumns.put(this.detailDataSet, new String[] { "CA_ID" }); //$NON-NLS-1$

		// new Integer throws for a missing or non-numeric value; the catch then keeps -1, which
		// disables the filter preset.
		try {
			this.defaultFilterDays = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER")); //$NON-NLS-1$
		} catch (Exception e) {
			// keep the current value when the parameter is missing or invalid
		}

		// Slots 0 to 4 hold code tables and receipt types; slot 5 holds the monitored books and
		// stays null when supervising is off, and prepared reads it only under the same flag.
		Object[] result = new Object[6];
		result[0] = SysCodeHelper.getRecordSet("BOOLEAN"); //$NON-NLS-1$
		result[1] = SysCodeHelper.getRecordSet("RCV_PROG"); //$NON-NLS-1$
		result[2] = SysCodeHelper.getRecordSet("PAY_MTHD"); //$NON-NLS-1$
		// Receipt types are the business types configured for the RCV document type; these become
		// rcvTypeDataSet, the source for RcvTypeControl.
		result[3] = BusinessTypeHelper.getByUserDocType(null, "RCV"); //$NON-NLS-1$
		result[4] = SysCodeHelper.getRecordSet("CF_CODE"); //$NON-NLS-1$
		// Fetched here, off the form setup path, so cash account validation can compare currencies
		// without another remote call.
		this.homeCurrencyId = CurrencyHelper.getHomeCurrencyId();

		if (this.supervisingEnabled) {
			VariantHolder iObjectHolder = new VariantHolder();
			VariantHolder iExceptionHolder = new VariantHolder();

			// The holder is given an empty TransientRecordSet that the remote list call fills; a
			// false return means failure, and the message in the exception holder is rethrown.
			iObjectHolder.value = new TransientRecordSet();
			if (!(new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(MonitoredAccountBook.class)).list(null,
					iObjectHolder, iExceptionHolder)) {
				throw new RemoteException((String) iExceptionHolder.value);
			}
			result[5] = (RecordSet) (iObjectHolder.value);
		}

		// Registers rcvNumField with a flag taken from the DOC_NUMBER_EDITABLE pattern table
		// looked up for the key "RCV" and converted with BoolStr.
		this.masterComponents.put(this.rcvNumField, BoolStr
				.getBoolean(new PatternedCodeTable(SysParameterHelper
						.getValue("DOC_NUMBER_EDITABLE")).get( //$NON-NLS-1$
								new String[] { "RCV" }, null))); //$NON-NLS-1$

		return result;
	}

	/**
	 * Unpacks the array in the slot order prepareData uses; note payment methods are slot 2 even
	 * though they are loaded last.
	 */
	protected void prepared(Object iResult) {
		Object[] result = (Object[]) iResult;

		DataSetHelper.loadFromRecordSet(this.boolCodeDataSet,
				(RecordSet) result[0]);
		DataSetHelper.loadFromRecordSet(this.progressCodeDataSet,
				(RecordSet) result[1]);
		DataSetHelper.loadFromRecordSet(this.rcvTypeDataSet,
				(RecordSet) result[3]);
		DataSetHelper.loadFromRecordSet(this.cfCodeDataSet,
				(RecordSet) result[4]);
		DataSetHelper.loadFromRecordSet(this.payMthdDataSet,
				(RecordSet) result[2]);

		// The first combo entry has a null code and empty text; listEntity, the item listener and
		// the insert listener treat a null code as "use the user's own unit" rather than a
		// monitored book.
		Vector<CodeValue> items = new Vector<>();
		items.add(new CodeValue(null, "")); //$NON-NLS-1$

		if(this.supervisingEnabled) {
			// Each monitored book becomes an entry whose code is its UNIT_ID and whose text joins
			// code and name, e.g. UNIT_CODE "A01" and UNIT_NAME "North" give "A01 North".
			for (int i = 0; i < ((RecordSet) (result[5])).recordCount(); i++) {
				items.add(new CodeValue(((RecordSet) (result[5]))
						.getRecord(i).getField("UNIT_ID").getNumber(), //$NON-NLS-1$
						((RecordSet) (result[5]))
						.getRecord(i).getField("UNIT_CODE") //$NON-NLS-1$
						.getString()
						+ " " + ((RecordSet) (result[5])).getRecord(i).getField("UNIT_NAME").getString() //$NON-NLS-1$ //$NON-NLS-2$
						));
			}
		}

		// Replacing the model and selecting index 0 starts the frame on the user's own unit.
		this.monitoredAbCombo.setModel(new DefaultComboBoxModel(items));
		this.monitoredAbCombo.setSelectedIndex(0);

		// Both status labels start hidden; showRowStatus shows them per row.
		this.suspendedLabel.setVisible(false);
		this.cancelledLabel.setVisible(false);
	}

	/**
	 * Attaches a personnel picker to the operator, checker and ACCK number conditions, so these
	 * filter values are chosen from a dialog instead of typed.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(this.conditionItems,
				new String[] { "OPR_NUM", "CHKR_NUM", "ACCK_NUM" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				new ConditionValuePickable() {
					public boolean pick(ConditionItem iConditionItem,
							VariantHolder iConditionValueHolder) {
						Object value = null;
						RecordSet record;
						// bindPicker already limits the picker to these three names, so this check
						// only guards against other items reaching it.
						if (iConditionItem.name.equals("OPR_NUM") //$NON-NLS-1$
								|| iConditionItem.name.equals("CHKR_NUM") //$NON-NLS-1$
								|| iConditionItem.name.equals("ACCK_NUM")) { //$NON-NLS-1$
							// The dialog lists personnel for the unit of the current master row
							// and allows multiple selection.
							record = SysOwnerPersonnelSelectDialog.select(
									ReceiptVoucherFrame.this, masterDataSet
											.getBigDecimal("UNIT_ID"), "US", //$NON-NLS-1$ //$NON-NLS-2$
									null, true, true);
							if (record != null) {
								// Several picks give a String array of PRSNL_NUM values, e.g.
								// three selected people give an array of length 3; one pick gives
								// a plain String.
								if (record.recordCount() > 1) {
									value = new String[record.recordCount()];
									for (int i = 0; i < record.recordCount(); i++) {
										((String[]) value)[i] = record
												.getRecord(i).getField(
														"PRSNL_NUM") //$NON-NLS-1$
												.getString();
									}
								} else {
									value = record.getRecord(0).getField(
											"PRSNL_NUM").getString(); //$NON-NLS-1$
								}
							}
						}

						// On cancel the holder keeps its previous value and false tells the caller
						// nothing was picked.
						if (value != null) {
							iConditionValueHolder.value = value;
						}

						return (value != null);
					}
				});
	}

	/**
	 * Each privilege is checked against Global.UNKNOWN_ID, i.e. not for a particular voucher;
	 * failures are written into the shared exception holder rather than thrown.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder iExceptionHolder = new VariantHolder();

		this.canView = SysUserPaHelper
				.validate(null, "RECEIPT_VOUCHER_VIEW", //$NON-NLS-1$
						Global.UNKNOWN_ID, iExceptionHolder);
		this.canInsert = SysUserPaHelper
				.validate(null, "RECEIPT_VOUCHER_ADD", //$NON-NLS-1$
						Global.UNKNOWN_ID, iExceptionHolder);
		this.canModify = SysUserPaHelper
				.validate(null, "RECEIPT_VOUCHER_MODIFY", //$NON-NLS-1$
						Global.UNKNOWN_ID, iExceptionHolder);
		this.canDelete = SysUserPaHelper
				.validate(null, "RECEIPT_VOUCHER_DELETE", //$NON-NLS-1$
						Global.UNKNOWN_ID, iExceptionHolder);
	}

	/**
	 * After the base status update, all workflow actions are turned off when the list is empty and
	 * no new row is being entered, since there is no row for them to act on.
	 */
	protected void showStatus() {
		super.showStatus();

		if (!this.masterDataSet.isEditingNewRow()
				&& this.masterDataSet.isEmpty()) {
			this.confirmAction.setEnabled(false);
			this.redoAction.setEnabled(false);
			this.checkAction.setEnabled(false);
			this.uncheckAction.setEnabled(false);
			this.postAction.setEnabled(false);
			this.unpostAction.setEnabled(false);
			this.suspendAction.setEnabled(false);
			this.resumeAction.setEnabled(false);
			this.abolishAction.setEnabled(false);
		}
		
		// The book selector is locked while a row is being edited or changes are unsaved, because
		// switching it rebinds the list table and changes which remote list call listEntity makes.
		this.monitoredAbCombo.setEnabled(!this.masterDataSet.isEditing()
				&& !this.isModified());
		this.monitoredAbButton.setEnabled(!this.masterDataSet.isEditing()
				&& !this.isModified());
	}

	/**
	 * A voucher can be edited only in progress PG and while neither suspended nor cancelled.
	 */
	protected boolean canModifyRow() {
		boolean result = false;

		String progress = this.masterDataSet.getString("PROGRESS"); //$NON-NLS-1$
		boolean suspended = BoolStr.getBoolean(this.masterDataSet
				.getString("SUSPENDED")); //$NON-NLS-1$
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet
				.getString("CANCELLED")); //$NON-NLS-1$

		if (progress.equals("PG") && !suspended && !cancelled) { //$NON-NLS-1$
			result = true;
		}

		return result;
	}

	/**
	 * Deletion is allowed in PG or CN, again only when neither suspended nor cancelled.
	 */
	protected boolean canDeleteRow() {
		boolean result = false;

		String progress = this.masterDataSet.getString("PROGRESS"); //$NON-NLS-1$
		boolean suspended = BoolStr.getBoolean(this.masterDataSet
				.getString("SUSPENDED")); //$NON-NLS-1$
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet
				.getString("CANCELLED")); //$NON-NLS-1$

		if ((progress.equals("PG") || progress.equals("CN")) && !suspended && !cancelled) { //$NON-NLS-1$ //$NON-NLS-2$
			result = true;
		}

		return result;
	}

	/**
	 * Refreshes the per-row UI: status labels, type-dependent combos and the enabled state of all
	 * nine workflow actions.
	 */
	protected void showRowStatus() {
		String progress = this.masterDataSet.getString("PROGRESS"); //$NON-NLS-1$
		boolean suspended = BoolStr.getBoolean(this.masterDataSet
				.getString("SUSPENDED")); //$NON-NLS-1$
		boolean cancelled = BoolStr.getBoolean(this.masterDataSet
				.getString("CANCELLED")); //$NON-NLS-1$

		this.suspendedLabel.setVisible(suspended);
		this.cancelledLabel.setVisible(cancelled);

		// Reloading the type rules for the current row keeps the combos and validateMaster
		// consistent when the cursor moves to a voucher of another type.
		this.rcvTypeControl.load(this.masterDataSet.getString("RCV_TYPE"), //$NON-NLS-1$
				this.rcvTypeDataSet);

		// A combo is editable only when the dataset allows updates and the row's receipt type
		// marks the value as changeable.
		this.payMthdCombo.setEnabled(this.masterDataSet.isEnableUpdate()
				&& this.rcvTypeControl.payMthdAlt);
		this.cfCodeCombo.setEnabled(this.masterDataSet.isEnableUpdate()
				&& this.rcvTypeControl.cfCodeAlt);
		// The label takes the highlight color when the type requires a receipt cash account,
		// matching the check in validateMaster; a null foreground lets the label fall back to its
		// inherited color.
		this.rcvHaNumLabel
				.setForeground(this.rcvTypeControl.haRequired ? SystemColor.activeCaption
						: null);

		// Every action stays disabled when there are unsaved modifications, because the block
		// below runs only when isModified is false.
		boolean confirmActionEnabled = false;
		boolean redoActionEnabled = false;
		boolean checkActionEnabled = false;
		boolean uncheckActionEnabled = false;
		boolean postActionEnabled = false;
		boolean unpostActionEnabled = false;
		boolean suspendActionEnabled = false;
		boolean resumeActionEnabled = false;
		boolean abolishActionEnabled = false;

		VariantHolder iExceptionHolder = new VariantHolder();

		if (!isModified()) {
			// With several rows selected an action is enabled only if it is allowed for every
			// selected row.
			if (this.listTable.getSelectedRowCount() > 1) {
				// Loading mode and dataset events are switched off while the cursor walks the
				// selection, so the row moves do not fire row-change handling; both are restored
				// in the finally block.
				boolean isLoading = this.masterLoading;

				this.masterLoading = true;
				this.masterDataSet.enableDataSetEvents(false);

				// The current row is saved so the cursor returns to the row the user was on.
				int mSaveRow = this.masterDataSet.getRow();

				try {
					int[] rows = this.listTable.getSelectedRows();

					// Each flag starts true and is ANDed with each row's condition; e.g. one PG
					// row and one CN row leave confirm false (the CN row fails) and redo false
					// (the PG row fails).
					confirmActionEnabled = true;
					redoActionEnabled = true;
					checkActionEnabled = true;
					uncheckActionEnabled = true;
					postActionEnabled = true;
					unpostActionEnabled = true;
					suspendActionEnabled = true;
					resumeActionEnabled = true;
					abolishActionEnabled = true;

					for (int r : rows) {
						this.masterDataSet.goToRow(r);

						// The privilege check uses Global.UNKNOWN_ID, so it gives the same answer
						// on every row; only the state checks vary.
						BigDecimal objId = Global.UNKNOWN_ID;
						progress = this.masterDataSet.getString("PROGRESS"); //$NON-NLS-1$
						suspended = BoolStr.getBoolean(this.masterDataSet
								.getString("SUSPENDED")); //$NON-NLS-1$
						cancelled = BoolStr.getBoolean(this.masterDataSet
								.getString("CANCELLED")); //$NON-NLS-1$

						// Confirm needs PG, check and redo need CN, uncheck and post need CK, and
						// unpost needs PS; each also requires not suspended, not cancelled and the
						// matching privilege.
						confirmActionEnabled = confirmActionEnabled
								&& progress.equals("PG") //$NON-NLS-1$
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"RECEIPT_VOUCHER_CONFIRM", objId, //$NON-NLS-1$
										iExceptionHolder);
						redoActionEnabled = redoActionEnabled
								&& progress.equals("CN") //$NON-NLS-1$
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"RECEIPT_VOUCHER_REDO", objId, //$NON-NLS-1$
										iExceptionHolder);
						checkActionEnabled = checkActionEnabled
								&& progress.equals("CN") //$NON-NLS-1$
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"RECEIPT_VOUCHER_CHECK", objId, //$NON-NLS-1$
										iExceptionHolder);
						uncheckActionEnabled = uncheckActionEnabled
								&& progress.equals("CK") //$NON-NLS-1$
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"RECEIPT_VOUCHER_UNCHECK", objId, //$NON-NLS-1$
										iExceptionHolder);
						postActionEnabled = postActionEnabled
								&& progress.equals("CK") //$NON-NLS-1$
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"RECEIPT_VOUCHER_POST", objId, //$NON-NLS-1$
										iExceptionHolder);
						unpostActionEnabled = unpostActionEnabled
								&& progress.equals("PS") //$NON-NLS-1$
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"RECEIPT_VOUCHER_UNPOST", objId, //$NON-NLS-1$
										iExceptionHolder);
						// Suspend is allowed in any progress except PS.
						suspendActionEnabled = suspendActionEnabled
								&& !progress.equals("PS") //$NON-NLS-1$
								&& !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"RECEIPT_VOUCHER_SUSPEND", objId, //$NON-NLS-1$
										iExceptionHolder);
						// Resume needs a suspended row that is not cancelled; progress does not
						// matter.
						resumeActionEnabled = resumeActionEnabled
								&& suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"RECEIPT_VOUCHER_RESUME", objId, //$NON-NLS-1$
										iExceptionHolder);
						// Abolish ignores the suspended flag and allows PG, CN or CK, so a
						// suspended voucher can still be abolished before posting.
						abolishActionEnabled = abolishActionEnabled
								&& !cancelled
								&& (progress.equals("PG")
										|| progress.equals("CN") || progress
											.equals("CK")) //$NON-NLS-1$ //$NON-NLS-2$
								&& SysUserPaHelper.validate(null,
										"RECEIPT_VOUCHER_ABOLISH", objId, //$NON-NLS-1$
										iExceptionHolder);
					}
				} finally {
					// Restoring the saved row before re-enabling events means listeners see only
					// the original position.
					this.masterDataSet.goToRow(mSaveRow);

					this.masterDataSet.enableDataSetEvents(true);
					this.masterLoading = isLoading;
				}
			} else {
				// With one row selected the progress and flags read at the top of the method are
				// reused, with the same rules as the multi-row loop.
				BigDecimal objId = Global.UNKNOWN_ID;

				confirmActionEnabled = progress.equals("PG") //$NON-NLS-1$
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"RECEIPT_VOUCHER_CONFIRM", objId, //$NON-NLS-1$
								iExceptionHolder);
				redoActionEnabled = progress.equals("CN") //$NON-NLS-1$
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"RECEIPT_VOUCHER_REDO", objId, //$NON-NLS-1$
								iExceptionHolder);
				checkActionEnabled = progress.equals("CN") //$NON-NLS-1$
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"RECEIPT_VOUCHER_CHECK", objId, //$NON-NLS-1$
								iExceptionHolder);
				uncheckActionEnabled = progress.equals("CK") //$NON-NLS-1$
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"RECEIPT_VOUCHER_UNCHECK", objId, //$NON-NLS-1$
								iExceptionHolder);
				postActionEnabled = progress.equals("CK") //$NON-NLS-1$
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"RECEIPT_VOUCHER_POST", objId, //$NON-NLS-1$
								iExceptionHolder);
				unpostActionEnabled = progress.equals("PS") //$NON-NLS-1$
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"RECEIPT_VOUCHER_UNPOST", objId, //$NON-NLS-1$
								iExceptionHolder);
				suspendActionEnabled = !progress.equals("PS") //$NON-NLS-1$
						&& !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"RECEIPT_VOUCHER_SUSPEND", objId, //$NON-NLS-1$
								iExceptionHolder);
				resumeActionEnabled = suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"RECEIPT_VOUCHER_RESUME", objId, //$NON-NLS-1$
								iExceptionHolder);
				abolishActionEnabled = !cancelled
						&& (progress.equals("PG") || progress.equals("CN") || progress //$NON-NLS-1$ //$NON-NLS-2$
								.equals("CK")) //$NON-NLS-1$
						&& SysUserPaHelper.validate(null,
								"RECEIPT_VOUCHER_ABOLISH", objId, //$NON-NLS-1$
								iExceptionHolder);
			}
		}

		// AbstractAction fires a property change only when the value differs, so setting the
		// opposite value first makes the final setEnabled always reach the bound menu items.
		this.confirmAction.setEnabled(!confirmActionEnabled);
		this.confirmAction.setEnabled(confirmActionEnabled);
		this.redoAction.setEnabled(!redoActionEnabled);
		this.redoAction.setEnabled(redoActionEnabled);
		this.checkAction.setEnabled(!checkActionEnabled);
		this.checkAction.setEnabled(checkActionEnabled);
		this.uncheckAction.setEnabled(!uncheckActionEnabled);
		this.uncheckAction.setEnabled(uncheckActionEnabled);
		this.postAction.setEnabled(!postActionEnabled);
		this.postAction.setEnabled(postActionEnabled);
		this.unpostAction.setEnabled(!unpostActionEnabled);
		this.unpostAction.setEnabled(unpostActionEnabled);
		this.suspendAction.setEnabled(!suspendActionEnabled);
		this.suspendAction.setEnabled(suspendActionEnabled);
		this.resumeAction.setEnabled(!resumeActionEnabled);
		this.resumeAction.setEnabled(resumeActionEnabled);
		this.abolishAction.setEnabled(!abolishActionEnabled);
		this.abolishAction.setEnabled(abolishActionEnabled);
	}

	/**
	 * Presets the document-date range to the last defaultFilterDays days, today included; a column
	 * missing from the filter is skipped.
	 */
	protected void initializeFilter(DataSet iFilter) {
		if (this.defaultFilterDays > 0) {
			Calendar calendar = Calendar.getInstance();

			// TO_DATE is set before the calendar is moved back, so it stays today.
			String key = "DOC_DATE#TO_DATE"; //$NON-NLS-1$
			if (iFilter.hasColumn(key) != null) {
				iFilter.setDate(key,
						new Date(calendar.getTimeInMillis()));
			}

			key = "DOC_DATE#FROM_DATE"; //$NON-NLS-1$
			if (iFilter.hasColumn(key) != null) {
				// Subtracting days minus one keeps the range inclusive, e.g. 7 days on the 10th
				// gives a range from the 4th to the 10th.
				calendar.add(Calendar.DATE, -(this.defaultFilterDays - 1));
				iFilter.setDate(key,
						new Date(calendar.getTimeInMillis()));
			}
		}
	}

	/**
	 * Lists vouchers through the remote ReceiptVoucher stub, choosing the monitored-book list when
	 * the toolbar combo holds a book with a non-null UNIT_ID and the ordinary list otherwise.
	 */
	protected Object listEntity(Object iCondition) throws Exception {
		ReceiptVoucher remoteObject = (new RMIProxy(
				Consumer.getDefaultConsumer().getSession())
				.newStub(ReceiptVoucher.class));

		VariantHolder iObjectHolder = new VariantHolder();

		iObjectHolder.value = new TransientRecordSet();

		VariantHolder iExceptionHolder = new VariantHolder();

		// A selected entry with a null code is the "own unit" entry, which falls through to the
		// ordinary list.
		if(this.monitoredAbCombo.getSelectedItem() != null && (BigDecimal)(((CodeValue)(this.monitoredAbCombo.getSelectedItem())).code) != null) {
			if (!remoteObject.listMonitored((BigDecimal)(((CodeValue)(this.monitoredAbCombo.getSelectedItem())).code), iCondition, iObjectHolder, iExceptionHolder)) {
				// A false return from either remote call becomes an Exception carrying the message
				// placed in the exception holder.
				throw new Exception((String) iExceptionHolder.value);
			}
		}
		else {
			if (!remoteObject.list(iCondition, iObjectHolder, iExceptionHolder)) {
				throw new Exception((String) iExceptionHolder.value);
			}
		}

		// The holder was given an empty TransientRecordSet above; the remote call fills it and it
		// is returned as the list result.
		return iObjectHolder.value;
	}

	/**
	 * Before printing, the current voucher, identified by unit and receipt number, is registered
	 * for document printing; a failure stops the report with a RuntimeException.
	 */
	protected void prepareReport() {
		VariantHolder oExceptionHolder = new VariantHolder();
		if (!DocPrintHelper.register("RCV", //$NON-NLS-1$
				this.masterDataSet.getBigDecimal("UNIT_ID"), //$NON-NLS-1$
				this.masterDataSet.getString("RCV_NUM"), //$NON-NLS-1$
				oExceptionHolder)) {
			throw new RuntimeException((String) oExceptionHolder.value);
		}
	}

	/**
	 * The report file's detailIndex property is one-based, so "1" selects detailDataSets.get(0); a
	 * missing or non-numeric property makes parseInt throw.
	 */
	protected Object buildReportDataSource(String iReportFileName) {
		return this.detailDataSets.get(
				Integer.parseInt(ReportBuilder.getProperty("RCV", //$NON-NLS-1$
						iReportFileName, "detailIndex")) - 1); //$NON-NLS-1$
	}

	/**
	 * Payment method is always required; the receipt cash account number is required only when the
	 * last loaded receipt type sets haRequired. Each error names the column and the component to
	 * focus.
	 */
	protected void validateMaster(ReadWriteRow iMasterRow, ReadRow iOldMasterRow)
			throws Exception {
		if (iMasterRow.getString("PAY_MTHD").length() == 0) { //$NON-NLS-1$
			throw new ColumnRequiredException(iMasterRow.getColumn("PAY_MTHD"), //$NON-NLS-1$
					this.payMthdCombo);
		} else if (this.rcvTypeControl.haRequired
				&& iMasterRow.getString("RCV_HA_NUM").length() == 0) { //$NON-NLS-1$
			throw new ColumnRequiredException(
					iMasterRow.getColumn("RCV_HA_NUM"), this.rcvHaNumField); //$NON-NLS-1$
		}
	}

	/**
	 * Checks the current account and receipt value of a detail line, then assigns a line number to
	 * new or unnumbered lines.
	 */
	protected void validateDetail(DataSet iDetailDataSet,
			ReadWriteRow iDetailRow, ReadRow iOldDetailRow) throws Exception {
		if (iDetailRow.getString("CA_UNIT_NUM").length() == 0) { //$NON-NLS-1$
			// The detail tab is brought to the front before the error is thrown so the focused
			// table is visible to the user.
			if (this.detailPane.getSelectedComponent() != this.detailPanel) {
				this.detailPane.setSelectedComponent(this.detailPanel);
			}

			throw new ColumnRequiredException(iDetailRow
					.getColumn("CA_UNIT_NUM"), this.detailTable); //$NON-NLS-1$
		} else if (iDetailRow.isNull("RCV_VAL")) { //$NON-NLS-1$
			if (this.detailPane.getSelectedComponent() != this.detailPanel) {
				this.detailPane.setSelectedComponent(this.detailPanel);
			}

			throw new ColumnRequiredException(
					iDetailRow.getColumn("RCV_VAL"), this.detailTable); //$NON-NLS-1$
		}

		if (iDetailRow.isNull("LINE_NUM") || iDetailDataSet.isEditingNewRow()) { //$NON-NLS-1$
			iDetailRow.setBigDecimal("LINE_NUM", iDetailDataSet.getBigDecimal( //$NON-NLS-1$
					"MAX_LINE_NUM").add(BigDecimal.ONE)); //$NON-NLS-1$
		}
	}

	/* End of methods */

	/** Actions */
	/* Start of actions */
	private class ConfirmAction extends AbstractAction {
		/**
		 * Caption comes from the data model; the action carries no icon.
		 */
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent iEvent) {
			// The shared confirmAction field is passed rather than this, so runAction identifies
			// the operation by the instance's class.
			runAction(confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent iEvent) {
			runAction(redoAction);
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent iEvent) {
			runAction(checkAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent iEvent) {
			runAction(uncheckAction);
		}
	}

	private class PostAction extends AbstractAction {
		PostAction() {
			super(DataModel.getDefault().getCaption("POST_ACCOUNT"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent iEvent) {
			runAction(postAction);
		}
	}

	private class UnpostAction extends AbstractAction {
		UnpostAction() {
			// The unpost caption is the REVERSE_ACTION pattern filled with the POST_ACCOUNT
			// caption; the menu item text in initComponents is built the same way.
			super(java.text.MessageFormat.format(DataModel.getDefault()
					.getCaption("REVERSE_ACTION"), DataModel.getDefault() //$NON-NLS-1$
					.getCaption("POST_ACCOUNT")), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent iEvent) {
			runAction(unpostAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent iEvent) {
			runAction(suspendAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent iEvent) {
			runAction(resumeAction);
		}
	}

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null); //$NON-NLS-1$
		}

		public void actionPerformed(ActionEvent iEvent) {
			// Abolishing needs an explicit Yes; any other answer, including closing the dialog,
			// returns without calling the server.
			if (JOptionPane.showConfirmDialog(
					ReceiptVoucherFrame.this,
					java.text.MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault() //$NON-NLS-1$
							.getCaption("RCV")), //$NON-NLS-1$
					ReceiptVoucherFrame.this.getTitle(),
					javax.swing.JOptionPane.YES_NO_OPTION,
					javax.swing.JOptionPane.QUESTION_MESSAGE) != javax.swing.JOptionPane.YES_OPTION) {
				return;
			}

			runAction(abolishAction);
		}
	}

	/**
	 * Runs one workflow operation on the selected vouchers in a background worker, then reloads
	 * each affected row from the returned data in the hook.
	 */
	@SuppressWarnings("rawtypes")
	private void runAction(final Action iAction) {
		// Selection and cursor position are captured before the worker starts so both the work and
		// the hook use the same rows.
		int[] rows = this.listTable.getSelectedRows();
		long masterRow = this.masterDataSet.getInternalRow();
		// internalRows exists only for multi-row selections; a null value sends both the worker
		// and the hook down the single-row path.
		final long[] internalRows = (rows.length > 1) ? new long[rows.length]
				: null;

		this.worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				String operation = ""; //$NON-NLS-1$

				// The action's class selects the remote method name; the nine names match the nine
				// action classes.
				if (iAction instanceof ConfirmAction) {
					operation = "confirm"; //$NON-NLS-1$
				} else if (iAction instanceof RedoAction) {
					operation = "redo"; //$NON-NLS-1$
				} else if (iAction instanceof CheckAction) {
					operation = "check"; //$NON-NLS-1$
				} else if (iAction instanceof UncheckAction) {
					operation = "uncheck"; //$NON-NLS-1$
				} else if (iAction instanceof PostAction) {
					operation = "post"; //$NON-NLS-1$
				} else if (iAction instanceof UnpostAction) {
					operation = "unpost"; //$NON-NLS-1$
				} else if (iAction instanceof SuspendAction) {
					operation = "suspend"; //$NON-NLS-1$
				} else if (iAction instanceof ResumeAction) {
					operation = "resume"; //$NON-NLS-1$
				} else if (iAction instanceof AbolishAction) {
					operation = "abolish"; //$NON-NLS-1$
				}

				// Every operation has the same remote signature (key, result holder, exception
				// holder), so one reflective call handles them all.
				Method method = ReceiptVoucher.class.getMethod(operation,
						new Class[] { Object.class, VariantHolder.class,
								VariantHolder.class });

				VariantHolder iExceptionHolder = new VariantHolder();
				VariantHolder iObjectHolder = new VariantHolder();
				ReceiptVoucher remoteObject = (new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(ReceiptVoucher.class));

				if (internalRows != null) {
					boolean isLoading = masterLoading;

					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					Object[] result = new Object[internalRows.length];

					try {
						for (int i = 0; i < internalRows.length; i++) {
							// After moving to each selected row its internal row id is kept, so
							// the hook can find the same row again when loading the result.
							masterDataSet.goToRow(rows[i]);
							internalRows[i] = masterDataSet.getInternalRow();

							// The result holder starts as a two-element array, an empty
							// TransientRecordSet and null, which the remote method fills.
							iObjectHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null };

							// buildKey is evaluated after goToRow, so each call receives the key
							// of the row just moved to; a false return throws out of the loop and
							// the finally block still restores the cursor and events.
							if (!((Boolean) (method.invoke(remoteObject,
									new Object[] { buildKey(),
											iObjectHolder, iExceptionHolder })))
									.booleanValue()) {
								throw new RemoteException(
										(String) iExceptionHolder.value);
							}

							// Each row's filled holder value is stored at the same index as its
							// internal row id, which the hook relies on.
							result[i] = iObjectHolder.value;
						}
					} finally {
						masterDataSet.goToInternalRow(masterRow);

						masterLoading = isLoading;
						masterDataSet.enableDataSetEvents(true);
					}

					return result;
				} else {
					// For a single row the key comes from the current cursor row and the filled
					// holder value is returned directly.
					iObjectHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null };

					if (((Boolean) (method. invoke(remoteObject, new Object[] {
							buildKey(), iObjectHolder, iExceptionHolder })))
							.booleanValue()) {
						return iObjectHolder.value;
					} else {
						throw new RemoteException((String) iExceptionHolder.value);
					}
				}
			}
		});
		// The hook runs with the worker's result; it removes itself first so later worker runs do
		// not reload rows again.
		this.worker.setHook(new WireWorker.Hook() {
			public void hook(Object iResult) {
				worker.setHook(null);

				if (internalRows != null) {
					boolean isLoading = masterLoading;

					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					try {
						for (int i = 0; i < internalRows.length; i++) {
							// Rows are located by their saved internal ids and each gets the
							// result stored at the same index.
							masterDataSet.goToInternalRow(internalRows[i]);
							loadEntity((RecordSet[]) (((Object[]) iResult)[i]));
						}
					} finally {
						// The cursor returns to the row that was current when the action was
						// started.
						masterDataSet.goToInternalRow(masterRow);

						masterLoading = isLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					loadEntity((RecordSet[]) iResult);
				}

				// Refreshes the frame status after the reload.
				showStatus();
			}
		});
		this.worker.start();
	}

	/**
	 * Reacts to a newly selected monitored book; deselection events are ignored so each change is
	 * handled once.
	 */
	private class MtrdAbComboItemListener implements java.awt.event.ItemListener {
		public void itemStateChanged(java.awt.event.ItemEvent evt) {
			if(evt.getStateChange() != java.awt.event.ItemEvent.SELECTED) {
				return;
			}

			// The list table is detached before the column visibility changes and attached again
			// afterwards so it rebuilds its columns with the new settings.
			listTable.setDataSet(null);

			// The UNIT_CODE and UNIT_NAME columns get one visibility setting for the "own unit"
			// entry and another for a chosen book.
			if(monitoredAbCombo.getSelectedItem() == null || (((CodeValue)(monitoredAbCombo.getSelectedItem())).code == null)) {
				masterDataSet.getColumn("UNIT_CODE").setVisible(0);
				masterDataSet.getColumn("UNIT_NAME").setVisible(0);
			}
			else {
				masterDataSet.getColumn("UNIT_CODE").setVisible(1);
				masterDataSet.getColumn("UNIT_NAME").setVisible(1);
			}

			listTable.setDataSet(masterDataSet);

			showStatus();
		}
	}

	/**
	 * Lets the user pick a book from the monitored-book frame and selects the matching combo
	 * entry.
	 */
	private class MtrdAbButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			RecordSet record = (new MonitoredAccountBookFrame()).select(ReceiptVoucherFrame.this, null, false);

			if(record != null) {
				BigDecimal unitId = record.getRecord(0).getField("UNIT_ID").getNumber();
				int itemIndex = 0;

				for(int i = 0; i < monitoredAbCombo.getItemCount(); i++) {
					// compareTo is used instead of equals so values differing only in scale match,
					// e.g. 5 and 5.0; if no entry matches, index 0 (own unit) is selected.
					if(((CodeValue)(monitoredAbCombo.getItemAt(i))).code != null && ((BigDecimal)(((CodeValue)(monitoredAbCombo.getItemAt(i))).code)).compareTo(unitId) == 0) {
						itemIndex = i;
						break;
					}
				}

				monitoredAbCombo.setSelectedIndex(itemIndex);
			}
			else {
				// Cancelling the dialog also returns the combo to the own-unit entry.
				monitoredAbCombo.setSelectedIndex(0);
			}
		}
	}

	private class MasterDataSetEditListener extends EditAdapter {
		/**
		 * New vouchers get their unit from the selected monitored book, or else from the OWNER_ID,
		 * OWNER_CODE and OWNER_NAME session values; UNIT_NAME is written only in the second case.
		 */
		public void inserted(final DataSet set) {
			if(monitoredAbCombo.getSelectedItem() != null && (((CodeValue)(monitoredAbCombo.getSelectedItem())).code != null)) {
				set.setBigDecimal("UNIT_ID", (BigDecimal)(((CodeValue)(monitoredAbCombo.getSelectedItem())).code));
				set.setString("UNIT_CODE", (String)(((CodeValue)(monitoredAbCombo.getSelectedItem())).value));
			}
			else {
				set.setBigDecimal("UNIT_ID", (BigDecimal) (Consumer
						.getDefaultConsumer().getEnv("OWNER_ID"))); //$NON-NLS-1$
				set.setString("UNIT_CODE", (String) (Consumer //$NON-NLS-1$
						.getDefaultConsumer().getEnv("OWNER_CODE"))); //$NON-NLS-1$
				set.setString("UNIT_NAME", (String) (Consumer //$NON-NLS-1$
						.getDefaultConsumer().getEnv("OWNER_NAME"))); //$NON-NLS-1$
			}

			// When exactly one receipt type exists it is filled in automatically; invokeLater
			// defers this until the insert handling finishes, and setting RCV_TYPE then triggers
			// the RCV_TYPE column listener, which fills payment method and cfCode.
			if (rcvTypeDataSet.rowCount() == 1) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						set.setString("RCV_TYPE", rcvTypeDataSet.getString("RCV_TYPE")); //$NON-NLS-1$ //$NON-NLS-2$
					}
				});
			}
		}
	}

	private class MasterDataSetRcvTypeColumnChangeListener extends ColumnChangeAdapter {

		/**
		 * Copies the new type's default payment method and cfCode into the row and refreshes the
		 * combos and required-label color through showRowStatus.
		 */
		public void changed(DataSet set, Column column, final Variant newValue) {
			rcvTypeControl.load(newValue.getString(), rcvTypeDataSet);
			set.setString("RCV_TYPE", rcvTypeControl.rcvType); //$NON-NLS-1$
			set.setString("PAY_MTHD", rcvTypeControl.payMthd); //$NON-NLS-1$
			set.setString("CF_CODE", rcvTypeControl.cfCode); //$NON-NLS-1$
			showRowStatus();
		}
	}

	private class MasterDataSetRcvHaNumColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * Turns the typed receipt cash account number into RCV_HA_ID and the stored number, or
		 * clears both when the input is empty.
		 */
		public void validate(DataSet iDataSet, Column iColumn, Variant iVariant) {
			if (iVariant.getString().length() == 0) {
				// The empty input itself becomes null, and both the ID and number columns are
				// marked as assigned null.
				iVariant.setNull(1);

				iDataSet.setAssignedNull("RCV_HA_ID"); //$NON-NLS-1$
				iDataSet.setAssignedNull("RCV_HA_NUM"); //$NON-NLS-1$
			} else {
				// A record cached by the dialog is reused only when its HA_NUM equals the typed
				// text; otherwise the account is fetched remotely by unit and number.
				if (cashAccountRow == null
						|| !cashAccountRow.getField("HA_NUM").getString().equals( //$NON-NLS-1$
								iVariant.getString())) {
					CashAccount remoteObject = (new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(CashAccount.class));

					VariantHolder iObjectHolder = new VariantHolder();

					iObjectHolder.value = new TransientRecordSet();

					VariantHolder iExceptionHolder = new VariantHolder();

					try {
						BigDecimal unitId = iDataSet.getBigDecimal( 
								"UNIT_ID"); //$NON-NLS-1$
						String ha_num = iVariant.getString();

						if (!remoteObject.get(new Object[] { unitId, ha_num },
								iObjectHolder, iExceptionHolder)) {
							throw new Exception((String) iExceptionHolder.value);
						}

						cashAccountRow = ((RecordSet) (iObjectHolder.value))
								.getRecord(0);
					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), iColumn, rcvHaNumField);
					}
				}

				BigDecimal currId = cashAccountRow.getField("CURR_ID") //$NON-NLS-1$
						.getNumber();

				// Only home-currency accounts are accepted; compareTo ignores scale differences in
				// the IDs. On rejection cashAccountRow is left set, so retyping the same number
				// reuses it without another lookup.
				if (homeCurrencyId == null
						|| currId.compareTo(homeCurrencyId) != 0) {
					throw new DataAwareException(
							1004,
							bundle
									.getString("MSG_HA_MUST_BE_OF_HOME_CURRENCY"), //$NON-NLS-1$
							iColumn, rcvHaNumField);
				}

				iDataSet.setBigDecimal("RCV_HA_ID", cashAccountRow //$NON-NLS-1$
						.getField("HA_ID").getNumber()); //$NON-NLS-1$
				iDataSet.setString("RCV_HA_NUM", cashAccountRow //$NON-NLS-1$
						.getField("HA_NUM").getString()); //$NON-NLS-1$

				// Clearing the cache makes the next typed value go through a fresh lookup.
				cashAccountRow = null;
			}
		}
	}

	private class MasterDataSetRcvHaNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * Opens the cash account dialog for the row's unit; the chosen record is cached and its
		 * number returned as the new value, which the change listener then matches against the
		 * cache. Cancelling returns null.
		 */
		public Variant customEdit(DataSet iDataSet, Column iColumn) {
			RecordSet rs;

			if ((rs = CashAccountSelectDialog.select(ReceiptVoucherFrame.this,
					masterDataSet.getBigDecimal("UNIT_ID"), null, //$NON-NLS-1$
					false, true)) != null) {
				cashAccountRow = rs.getRecord(0);

				Variant v = new Variant(Variant.STRING);

				v.setString(cashAccountRow.getField("HA_NUM").getString()); //$NON-NLS-1$

				return v;
			}

			return null;
		}
	}

	private class DetailDataSetCaUnitNumColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * Resolves a typed unit number on a detail line to its current account and fills CA_ID,
		 * CA_UNIT_ID, CA_UNIT_NUM and CA_UNIT_NAME, or clears all four when the input is empty.
		 */
		public void validate(DataSet iDataSet, Column iColumn, Variant iVariant) {
			if (iVariant.getString().length() == 0) {
				iVariant.setNull(1);

				iDataSet.setAssignedNull("CA_ID"); //$NON-NLS-1$
				iDataSet.setAssignedNull("CA_UNIT_ID"); //$NON-NLS-1$
				iDataSet.setAssignedNull("CA_UNIT_NUM"); //$NON-NLS-1$
				iDataSet.setAssignedNull("CA_UNIT_NAME"); //$NON-NLS-1$
			} else {
				// The remote lookups run only when no dialog pick is cached for exactly this unit
				// number.
				if (currentAccountRow == null
						|| !currentAccountRow.getField("CA_UNIT_NUM") //$NON-NLS-1$
								.getString().equals(iVariant.getString())) {
					VariantHolder iObjectHolder = new VariantHolder();

					iObjectHolder.value = new TransientRecordSet();

					VariantHolder iExceptionHolder = new VariantHolder();

					try {
						BigDecimal owner = masterDataSet
								.getBigDecimal("UNIT_ID"); //$NON-NLS-1$
						String unitNum = iVariant.toString();
						BigDecimal unitId = null;

						// The unit is looked up by the typed number under the master row's unit;
						// the frame is passed as the parent for any UI this helper shows.
						if (!SysUnitHelper.get(owner, unitNum, unitId, true,
								ReceiptVoucherFrame.this,
								iObjectHolder, iExceptionHolder)) {
							throw new Exception((String) iExceptionHolder.value);
						}

						RecordSet rs = (RecordSet) (iObjectHolder.value);

						// The typed text is replaced by the UNIT_NUM returned by the lookup.
						iVariant.setString(rs.getRecord(0).getField("UNIT_NUM") //$NON-NLS-1$
								.getString());

						// A result without a UNIT_ID fails with a RuntimeException, which the
						// catch below turns into a data-aware error on the column.
						if (rs.recordCount() > 0
								&& !rs.getRecord(0).getField("UNIT_ID") //$NON-NLS-1$
										.isNull()) {
							unitId = rs.getRecord(0).getField("UNIT_ID") //$NON-NLS-1$
									.getNumber();
						} else {
							throw new RuntimeException();
						}

						// Both holders are reset so the second remote call does not see values
						// left by the unit lookup.
						iObjectHolder.value = new TransientRecordSet();

						iExceptionHolder.value = ""; //$NON-NLS-1$

						// The current account is then fetched for the owner and the resolved unit;
						// its first record becomes the cached row.
						if (!(new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(CurrentAccount.class)).getByUnit(
								owner, unitId, null, iObjectHolder,
								iExceptionHolder)) {
							throw new Exception((String) iExceptionHolder.value);
						}

						currentAccountRow = ((RecordSet) (iObjectHolder.value))
								.getRecord(0);

					} catch (Exception e) {
						throw new DataAwareException(
								1004,
								e.getMessage(), iColumn, detailTable);
					}
				}

				// The detail columns are written from the cached row, whether it came from the
				// dialog or from the lookups.
				iDataSet.setBigDecimal("CA_ID", currentAccountRow //$NON-NLS-1$
						.getField("CA_ID").getNumber()); //$NON-NLS-1$

				iDataSet.setBigDecimal("CA_UNIT_ID", currentAccountRow //$NON-NLS-1$
						.getField("CA_UNIT_ID").getNumber()); //$NON-NLS-1$
				iDataSet.setString("CA_UNIT_NUM", currentAccountRow //$NON-NLS-1$
						.getField("CA_UNIT_NUM").getString()); //$NON-NLS-1$
				iDataSet.setString("CA_UNIT_NAME", currentAccountRow //$NON-NLS-1$
						.getField("CA_UNIT_NAME").getString()); //$NON-NLS-1$

				currentAccountRow = null;
			}
		}
	}

	private class DetailDataSetCaUnitNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		/**
		 * Opens the current-account dialog for the master row's unit, passing boundTree; the
		 * chosen record is cached and its CA_UNIT_NUM returned so the change listener finds a
		 * match and skips the lookups.
		 */
		public Variant customEdit(DataSet iDataSet, Column iColumn) {
			RecordSet rs;

			if ((rs = CurrentAccountSelectDialog.select(
					ReceiptVoucherFrame.this, masterDataSet
							.getBigDecimal("UNIT_ID"), //$NON-NLS-1$
					boundTree, false, true)) != null) {
				currentAccountRow = rs.getRecord(0);

				Variant v = new Variant(Variant.STRING);

				v.setString(currentAccountRow.getField("CA_UNIT_NUM") //$NON-NLS-1$
						.getString());
 
				return v;
			}

			return null;
		}
	}
	/* End of actions */

	/** Visual components */
	/* Start of visual components */
	private void initComponents() throws Exception {// GEN-BEGIN:initComponents
		// The pick-list datasets are created before the columns that refer to them; prepared fills
		// them later.
		boolCodeDataSet = new StorageDataSet();
		rcvTypeDataSet = new StorageDataSet();
		progressCodeDataSet = new StorageDataSet();
		payMthdDataSet = new StorageDataSet();
		cfCodeDataSet = new StorageDataSet();
		// Each column's model names a source table and field; the visibility setting is applied to
		// key and code columns whose descriptions are shown instead.
		com.borland.dx.dataset.Column masterCol0 = new com.borland.dx.dataset.Column();
		masterCol0.setVisible(0);
		masterCol0.setModel("RCV.UNIT_ID");
		com.borland.dx.dataset.Column masterCol1 = new com.borland.dx.dataset.Column();
		masterCol1.setVisible(0);
		masterCol1.setModel("SYS_UNIT.UNIT_CODE");
		com.borland.dx.dataset.Column masterCol2 = new com.borland.dx.dataset.Column();
		masterCol2.setVisible(0);
		masterCol2.setModel("SYS_UNIT.UNIT_NAME");
		com.borland.dx.dataset.Column masterCol3 = new com.borland.dx.dataset.Column();
		masterCol3.setModel("RCV.RCV_NUM");
		com.borland.dx.dataset.Column masterCol4 = new com.borland.dx.dataset.Column();
		masterCol4.setModel("RCV.DOC_DATE");
		com.borland.dx.dataset.Column masterCol5 = new com.borland.dx.dataset.Column();
		masterCol5.setModel("RCV.FSCL_DATE");
		com.borland.dx.dataset.Column masterCol6 = new com.borland.dx.dataset.Column();
		// Changing RCV_TYPE drives the type rules through
		// MasterDataSetRcvTypeColumnChangeListener.
		masterCol6.addColumnChangeListener(new MasterDataSetRcvTypeColumnChangeListener());
		masterCol6.setVisible(0);
		masterCol6.setModel("RCV.RCV_TYPE");
		com.borland.dx.dataset.Column masterCol7 = new com.borland.dx.dataset.Column();
		// Choosing a description in the RCV_TYPE_DESC column copies the matching RCV_TYPE from
		// rcvTypeDataSet into the row, which in turn fires the RCV_TYPE listener.
		masterCol7.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				rcvTypeDataSet, new String[] { "RCV_TYPE" }, new String[] {
						"DESCRIPTION" }, new String[] { "RCV_TYPE" },
				"DESCRIPTION", true));
		masterCol7.setModel("RCV_TYPE.RCV_TYPE_DESC");
		com.borland.dx.dataset.Column masterCol8 = new com.borland.dx.dataset.Column();
		masterCol8.setVisible(0);
		masterCol8.setModel("RCV.PAY_MTHD");
		com.borland.dx.dataset.Column masterCol9 = new com.borland.dx.dataset.Column();
		// Payment method descriptions are picked from payMthdDataSet, with the chosen CODE written
		// to PAY_MTHD.
		masterCol9.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				payMthdDataSet, new String[] { "CODE" }, new String[] {
						"DESCRIPTION" }, new String[] { "PAY_MTHD" },
				"DESCRIPTION", true));
		masterCol9.setModel("SYS_CODE_DESC.PAY_MTHD_DESC");
		com.borland.dx.dataset.Column masterCol10 = new com.borland.dx.dataset.Column();
		masterCol10.setVisible(0);
		masterCol10.setModel("RCV.CF_CODE");
		com.borland.dx.dataset.Column masterCol11 = new com.borland.dx.dataset.Column();
		// cfCode descriptions are picked from cfCodeDataSet, with the chosen CODE written to
		// CF_CODE.
		masterCol11.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				cfCodeDataSet, new String[] { "CODE" }, new String[] {
						"DESCRIPTION" }, new String[] { "CF_CODE" },
				"DESCRIPTION", true));
		masterCol11.setModel("SYS_CODE_DESC.CF_CODE_DESC");
		com.borland.dx.dataset.Column masterCol12 = new com.borland.dx.dataset.Column();
		masterCol12.setVisible(0);
		masterCol12.setModel("RCV.RCV_HA_ID");
		com.borland.dx.dataset.Column masterCol13 = new com.borland.dx.dataset.Column();
		// The receipt cash account number has both a dialog editor and a validating change
		// listener, and they share cashAccountRow.
		masterCol13
				.addColumnCustomEditListener(new MasterDataSetRcvHaNumColumnCustomEditListener());
		masterCol13
				.addColumnChangeListener(new MasterDataSetRcvHaNumColumnChangeListener());
		masterCol13.setModel("RCV_HA.RCV_HA_NUM");
		com.borland.dx.dataset.Column masterCol14 = new com.borland.dx.dataset.Column();
		masterCol14.setModel("RCV.TTL_RCV_VAL");
		com.borland.dx.dataset.Column masterCol15 = new com.borland.dx.dataset.Column();
		masterCol15.setVisible(0);
		masterCol15.setModel("RCV.OPR_ID");
		com.borland.dx.dataset.Column masterCol16 = new com.borland.dx.dataset.Column();
		masterCol16.setModel("OPR.OPR_NUM");
		com.borland.dx.dataset.Column masterCol17 = new com.borland.dx.dataset.Column();
		masterCol17.setModel("OPR.OPR_NAME");
		com.borland.dx.dataset.Column masterCol18 = new com.borland.dx.dataset.Column();
		masterCol18.setModel("RCV.OP_TIME");
		com.borland.dx.dataset.Column masterCol19 = new com.borland.dx.dataset.Column();
		masterCol19.setVisible(0);
		masterCol19.setModel("RCV.CHKR_ID");
		com.borland.dx.dataset.Column masterCol20 = new com.borland.dx.dataset.Column();
		masterCol20.setModel("CHKR.CHKR_NUM");
		com.borland.dx.dataset.Column masterCol21 = new com.borland.dx.dataset.Column();
		masterCol21.setModel("CHKR.CHKR_NAME");
		com.borland.dx.dataset.Column masterCol22 = new com.borland.dx.dataset.Column();
		masterCol22.setModel("RCV.CHK_TIME");
		com.borland.dx.dataset.Column masterCol23 = new com.borland.dx.dataset.Column();
		masterCol23.setVisible(0);
		masterCol23.setModel("RCV.ACCK_ID");
		com.borland.dx.dataset.Column masterCol24 = new com.borland.dx.dataset.Column();
		masterCol24.setModel("ACCK.ACCK_NUM");
		com.borland.dx.dataset.Column masterCol25 = new com.borland.dx.dataset.Column();
		masterCol25.setModel("ACCK.ACCK_NAME");
		com.borland.dx.dataset.Column masterCol26 = new com.borland.dx.dataset.Column();
		masterCol26.setModel("RCV.POST_TIME");
		com.borland.dx.dataset.Column masterCol27 = new com.borland.dx.dataset.Column();
		masterCol27.setVisible(0);
		masterCol27.setModel("RCV.EFFECTIVE");
		com.borland.dx.dataset.Column masterCol28 = new com.borland.dx.dataset.Column();
		// EFFECTIVE, PROGRESS, SUSPENDED and CANCELLED each get a description column resolved from
		// the matching code table.
		masterCol28.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				boolCodeDataSet, new String[] { "CODE" }, new String[] {
						"DESCRIPTION" }, new String[] { "EFFECTIVE" },
				"DESCRIPTION", true));
		masterCol28.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		com.borland.dx.dataset.Column masterCol29 = new com.borland.dx.dataset.Column();
		masterCol29.setVisible(0);
		masterCol29.setModel("RCV.PROGRESS");
		com.borland.dx.dataset.Column masterCol30 = new com.borland.dx.dataset.Column();
		masterCol30.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				progressCodeDataSet, new String[] { "CODE" }, new String[] {
						"DESCRIPTION" }, new String[] { "PROGRESS" },
				"DESCRIPTION", true));
		masterCol30.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		com.borland.dx.dataset.Column masterCol31 = new com.borland.dx.dataset.Column();
		masterCol31.setVisible(0);
		masterCol31.setModel("RCV.SUSPENDED");
		com.borland.dx.dataset.Column masterCol32 = new com.borland.dx.dataset.Column();
		masterCol32.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				boolCodeDataSet, new String[] { "CODE" }, new String[] {
						"DESCRIPTION" }, new String[] { "SUSPENDED" },
				"DESCRIPTION", true));
		masterCol32.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		com.borland.dx.dataset.Column masterCol33 = new com.borland.dx.dataset.Column();
		masterCol33.setVisible(0);
		masterCol33.setModel("RCV.CANCELLED");
		com.borland.dx.dataset.Column masterCol34 = new com.borland.dx.dataset.Column();
		masterCol34.setPickList(new com.borland.dx.dataset.PickListDescriptor(
				boolCodeDataSet, new String[] { "CODE" }, new String[] {
						"DESCRIPTION" }, new String[] { "CANCELLED" },
				"DESCRIPTION", true));
		masterCol34.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		com.borland.dx.dataset.Column masterCol35 = new com.borland.dx.dataset.Column();
		masterCol35.setModel("RCV.CPD_DOC_TYPE");
		com.borland.dx.dataset.Column masterCol36 = new com.borland.dx.dataset.Column();
		masterCol36.setVisible(0);
		masterCol36.setModel("RCV.CPD_DOC_UNIT_ID");
		com.borland.dx.dataset.Column masterCol37 = new com.borland.dx.dataset.Column();
		masterCol37.setModel("CPD_DOC_UNIT.CPD_DOC_UNIT_CODE");
		com.borland.dx.dataset.Column masterCol38 = new com.borland.dx.dataset.Column();
		masterCol38.setModel("CPD_DOC_UNIT.CPD_DOC_UNIT_NAME");
		com.borland.dx.dataset.Column masterCol39 = new com.borland.dx.dataset.Column();
		masterCol39.setModel("RCV.CPD_DOC_NUM");
		com.borland.dx.dataset.Column masterCol40 = new com.borland.dx.dataset.Column();
		masterCol40.setModel("RCV.REMARKS");
		// TTL_RCV_VAL_SUM sums TTL_RCV_VAL over the master rows and feeds the footer label.
		com.borland.dx.dataset.Column masterCol41 = new com.borland.dx.dataset.Column();
		masterCol41.setModel("RCV.TTL_RCV_VAL");
		masterCol41.setColumnName("TTL_RCV_VAL_SUM");
		masterCol41.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
				"TTL_RCV_VAL", new com.borland.dx.dataset.SumAggOperator()));
		masterCol41.setCalcType(2);
		masterDataSet.setColumns(new com.borland.dx.dataset.Column[] {
				masterCol0, masterCol1, masterCol2, masterCol3, masterCol4,
				masterCol5, masterCol6, masterCol7, masterCol8, masterCol9,
				masterCol10, masterCol11, masterCol12, masterCol13, masterCol14,
				masterCol15, masterCol16, masterCol17, masterCol18, masterCol19,
				masterCol20, masterCol21, masterCol22, masterCol23, masterCol24,
				masterCol25, masterCol26, masterCol27, masterCol28, masterCol29,
				masterCol30, masterCol31, masterCol32, masterCol33, masterCol34,
				masterCol35, masterCol36, masterCol37, masterCol38, masterCol39,
				masterCol40, masterCol41 });
		// The dataset is opened after its columns are set so the column list is in place first;
		// the edit listener is added afterwards.
		masterDataSet.open();
		masterDataSet
				.addEditListener(new MasterDataSetEditListener());
		com.borland.dx.dataset.Column detailCol0 = new com.borland.dx.dataset.Column();
		detailCol0.setVisible(0);
		detailCol0.setModel("RCV_DTL.CA_ID");
		com.borland.dx.dataset.Column detailCol1 = new com.borland.dx.dataset.Column();
		detailCol1.setVisible(0);
		detailCol1.setModel("CA.CA_UNIT_ID");
		com.borland.dx.dataset.Column detailCol2 = new com.borland.dx.dataset.Column();
		// The detail unit number is custom-editable through the current-account dialog and
		// validated by the change listener; both share currentAccountRow.
		detailCol2
				.addColumnCustomEditListener(new DetailDataSetCaUnitNumColumnCustomEditListener());
		detailCol2
				.addColumnChangeListener(new DetailDataSetCaUnitNumColumnChangeListener());
		detailCol2.setCustomEditable(true);
		detailCol2.setModel("CA_UNIT.CA_UNIT_NUM");
		com.borland.dx.dataset.Column detailCol3 = new com.borland.dx.dataset.Column();
		// The unit name is read-only because the CA_UNIT_NUM listener fills it.
		detailCol3.setEditable(false);
		detailCol3.setModel("CA_UNIT.CA_UNIT_NAME");
		com.borland.dx.dataset.Column detailCol4 = new com.borland.dx.dataset.Column();
		detailCol4.setVisible(0);
		detailCol4.setModel("RCV_DTL.LINE_NUM");
		com.borland.dx.dataset.Column detailCol5 = new com.borland.dx.dataset.Column();
		detailCol5.setModel("RCV_DTL.REMIT_DATE");
		com.borland.dx.dataset.Column detailCol6 = new com.borland.dx.dataset.Column();
		detailCol6.setEditable(true);
		detailCol6.setModel("RCV_DTL.RCV_VAL");
		com.borland.dx.dataset.Column detailCol7 = new com.borland.dx.dataset.Column();
		detailCol7.setEditable(true);
		detailCol7.setModel("RCV_DTL.ACC_RATE");
		com.borland.dx.dataset.Column detailCol8 = new com.borland.dx.dataset.Column();
		detailCol8.setModel("RCV_DTL.REMARKS");
		// MAX_LINE_NUM is a hidden maximum over LINE_NUM that validateDetail uses to number new
		// lines.
		com.borland.dx.dataset.Column detailCol9 = new com.borland.dx.dataset.Column();
		detailCol9.setVisible(0);
		detailCol9.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
				"LINE_NUM", new com.borland.dx.dataset.MaxAggOperator()));
		detailCol9.setCalcType(2);
		detailCol9.setWidth(6);
		detailCol9.setScale(0);
		detailCol9.setPrecision(6);
		detailCol9.setDataType(10);
		detailCol9.setColumnName("MAX_LINE_NUM");
		// RCV_VAL_SUM sums the detail receipt values for rcvValSumLabel.
		com.borland.dx.dataset.Column detailCol10 = new com.borland.dx.dataset.Column();
		detailCol10.setModel("RCV_DTL.RCV_VAL");
		detailCol10.setColumnName("RCV_VAL_SUM");
		detailCol10.setAgg(new com.borland.dx.dataset.AggDescriptor(null,
				"RCV_VAL", new com.borland.dx.dataset.SumAggOperator()));
		detailCol10.setCalcType(2);
		detailDataSet.setColumns(new com.borland.dx.dataset.Column[] {
				detailCol0, detailCol1, detailCol2, detailCol3, detailCol4,
				detailCol5, detailCol6, detailCol7, detailCol8, detailCol9,
				detailCol10 });
		detailDataSet.open();
		this.setTitle(DataModel.getDefault().getCaption("RCV")); //$NON-NLS-1$
		masterPanel.setFocusCycleRoot(true);
		java.awt.GridBagLayout detailSummaryExtendedPanelLayout = new java.awt.GridBagLayout();
		// The grid layouts alternate 5-pixel gap rows and columns with content ones; e.g. in
		// masterPanel columns 0, 3, 6 and 9 are gaps, labels sit in 1, 4 and 7 and fields in 2, 5
		// and 8.
		detailSummaryExtendedPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		detailSummaryExtendedPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0,
				5, 0, 0, 5 };
		detailSummaryExtendedPanel.setLayout(detailSummaryExtendedPanelLayout);
		formFooterPanel.setLayout(new java.awt.BorderLayout());
		formPane.setResizeWeight(0.0);
		java.awt.GridBagLayout masterPanelLayout = new java.awt.GridBagLayout();
		masterPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		masterPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0,
				0, 5 };
		masterPanel.setLayout(masterPanelLayout);
		// Preferred sizes are given in row heights so they scale with the table font: 10 by 10 for
		// the list, 25 by 13 for the detail table.
		listTablePane.setPreferredSize(new java.awt.Dimension(listTable
				.getRowHeight() * 10, listTable.getRowHeight() * 10));
		java.awt.GridBagLayout footerExtendedPanelLayout = new java.awt.GridBagLayout();
		footerExtendedPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		footerExtendedPanel.setLayout(footerExtendedPanelLayout);
		detailTablePane.setPreferredSize(new java.awt.Dimension(detailTable
				.getRowHeight() * 25, detailTable.getRowHeight() * 13));
		rcvNumLabel = new javax.swing.JLabel();
		rcvNumLabel.setText(DataModel.getDefault().getLabel("RCV.RCV_NUM")); //$NON-NLS-1$
		masterPanel.add(rcvNumLabel, new java.awt.GridBagConstraints(1, 0, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		rcvNumField = new JdbTextField();
		rcvNumField.setDataSet(masterDataSet);
		rcvNumField.setColumnName("RCV_NUM");
		rcvNumField.setEditable(false);
		rcvNumField.setColumns(8);
		masterPanel.add(rcvNumField, new java.awt.GridBagConstraints(2, 0, 1, 1,
				1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,
						0, 0, 0), 0, 0));
		docDateLabel = new javax.swing.JLabel();
		docDateLabel.setText(DataModel.getDefault().getLabel("RCV.DOC_DATE")); //$NON-NLS-1$
		masterPanel.add(docDateLabel, new java.awt.GridBagConstraints(4, 0, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		docDateField = new JdbTextField();
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		docDateField.setEditable(false);
		docDateField.setColumns(10);
		masterPanel.add(docDateField, new java.awt.GridBagConstraints(5, 0, 1,
				1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,
						0, 0, 0), 0, 0));
		fsclDateLabel = new javax.swing.JLabel();
		fsclDateLabel.setText(DataModel.getDefault().getLabel("RCV.FSCL_DATE")); //$NON-NLS-1$
		masterPanel.add(fsclDateLabel, new java.awt.GridBagConstraints(7, 0, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		fsclDatePicker = new JdbDatePicker();
		((javax.swing.JTextField) fsclDatePicker.getTextEditor()).setColumns(8);
		fsclDatePicker.setDataSet(masterDataSet);
		fsclDatePicker.setColumnName("FSCL_DATE");
		masterPanel.add(fsclDatePicker, new java.awt.GridBagConstraints(8, 0,
				1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,
						0, 0, 0), 0, 0));
		rcvTypeLabel = new javax.swing.JLabel();
		// Highlighted like payMthdLabel, in the same color showRowStatus gives rcvHaNumLabel when
		// a cash account is required.
		rcvTypeLabel.setForeground(java.awt.SystemColor.activeCaption);
		rcvTypeLabel.setText(DataModel.getDefault().getLabel("RCV.RCV_TYPE")); //$NON-NLS-1$
		masterPanel.add(rcvTypeLabel, new java.awt.GridBagConstraints(1, 2, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		rcvTypeCombo = new JdbComboBox();
		rcvTypeCombo.setDataSet(masterDataSet);
		rcvTypeCombo.setColumnName("RCV_TYPE_DESC");
		rcvTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 10));
		masterPanel.add(rcvTypeCombo, new java.awt.GridBagConstraints(2, 2, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,
						0, 0, 0), 0, 0));
		payMthdLabel = new javax.swing.JLabel();
		payMthdLabel.setForeground(java.awt.SystemColor.activeCaption);
		payMthdLabel.setText(DataModel.getDefault().getLabel("RCV.PAY_MTHD")); //$NON-NLS-1$
		masterPanel.add(payMthdLabel, new java.awt.GridBagConstraints(4, 2, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		payMthdCombo = new JdbComboBox();
		payMthdCombo.setDataSet(masterDataSet);
		payMthdCombo.setColumnName("PAY_MTHD_DESC");
		payMthdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				8));
		masterPanel.add(payMthdCombo, new java.awt.GridBagConstraints(5, 2, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,
						0, 0, 0), 0, 0));
		rcvHaNumLabel = new javax.swing.JLabel();
		rcvHaNumLabel.setText(DataModel.getDefault().getLabel(
				"RCV_HA.RCV_HA_NUM")); //$NON-NLS-1$
		masterPanel.add(rcvHaNumLabel, new java.awt.GridBagConstraints(7, 2, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		// The cash account field and its find button share one grid cell, with the button at the
		// east edge.
		rcvHaPanel = new javax.swing.JPanel();
		rcvHaPanel.setLayout(new java.awt.BorderLayout());
		masterPanel.add(rcvHaPanel, new java.awt.GridBagConstraints(8, 2, 1, 1,
				0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,
						0, 0, 0), 0, 0));
		rcvHaNumField = new JdbTextField();
		rcvHaNumField.setDataSet(masterDataSet);
		rcvHaNumField.setColumnName("RCV_HA_NUM");
		rcvHaNumField.setEditable(true);
		rcvHaNumField.setColumns(15);
		rcvHaPanel.add(rcvHaNumField);
		// The find button is bound to the same RCV_HA_NUM column as the text field.
		rcvHaFindButton = new JdbButton();
		rcvHaFindButton.setDataSet(masterDataSet);
		rcvHaFindButton.setColumnName("RCV_HA_NUM");
		rcvHaFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		rcvHaFindButton.setIcon(new javax.swing.ImageIcon(getClass()
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		rcvHaPanel.add(rcvHaFindButton, java.awt.BorderLayout.EAST);
		cfCodeLabel = new javax.swing.JLabel();
		cfCodeLabel.setText(DataModel.getDefault().getLabel("RCV.CF_CODE")); //$NON-NLS-1$
		masterPanel.add(cfCodeLabel, new java.awt.GridBagConstraints(1, 4, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		cfCodeCombo = new JdbComboBox();
		cfCodeCombo.setDataSet(masterDataSet);
		cfCodeCombo.setColumnName("CF_CODE_DESC");
		cfCodeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				8));
		masterPanel.add(cfCodeCombo, new java.awt.GridBagConstraints(2, 4, 1, 1,
				1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,
						0, 0, 0), 0, 0));
		summaryTtlRcvValLabel = new javax.swing.JLabel();
		detailSummaryExtendedPanel.add(summaryTtlRcvValLabel,
				new java.awt.GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		summaryTtlRcvValLabel.setText(DataModel.getDefault().getLabel(
				"RCV.TTL_RCV_VAL")); //$NON-NLS-1$
		rcvValSumLabel = new JdbLabel();
		rcvValSumLabel.setDataSet(detailDataSet);
		rcvValSumLabel.setColumnName("RCV_VAL_SUM");
		detailSummaryExtendedPanel.add(rcvValSumLabel,
				new java.awt.GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		basicInfoPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout basicInfoPanelLayout = new java.awt.GridBagLayout();
		basicInfoPanelLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5,
				0, 5 };
		basicInfoPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0,
				0, 5 };
		basicInfoPanel.setLayout(basicInfoPanelLayout);
		// The basic-info tab shows the total, the counterpart document fields and the operation,
		// check and post times.
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, //$NON-NLS-1$
				basicInfoPanel, null);
		ttlRcvValLabel = new javax.swing.JLabel();
		ttlRcvValLabel.setText(DataModel.getDefault().getLabel(
				"RCV.TTL_RCV_VAL")); //$NON-NLS-1$
		basicInfoPanel.add(ttlRcvValLabel, new java.awt.GridBagConstraints(1,
				1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		ttlRcvValField = new JdbTextField();
		ttlRcvValField.setDataSet(masterDataSet);
		ttlRcvValField.setColumnName("TTL_RCV_VAL");
		ttlRcvValField.setEditable(false);
		ttlRcvValField.setColumns(8);
		basicInfoPanel.add(ttlRcvValField, new java.awt.GridBagConstraints(2,
				1, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,
						0, 0, 0), 0, 0));
		cpdDocUnitCodeLabel = new javax.swing.JLabel();
		cpdDocUnitCodeLabel.setText(DataModel.getDefault().getLabel(
				"CPD_DOC_UNIT.CPD_DOC_UNIT_CODE")); //$NON-NLS-1$
		basicInfoPanel.add(cpdDocUnitCodeLabel,
				new java.awt.GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		cpdDocUnitCodeField = new JdbTextField();
		cpdDocUnitCodeField.setEditable(false);
		cpdDocUnitCodeField.setDataSet(masterDataSet);
		cpdDocUnitCodeField.setColumnName("CPD_DOC_UNIT_CODE");
		basicInfoPanel.add(cpdDocUnitCodeField,
				new java.awt.GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		cpdDocUnitNameLabel = new javax.swing.JLabel();
		cpdDocUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"CPD_DOC_UNIT.CPD_DOC_UNIT_NAME")); //$NON-NLS-1$
		basicInfoPanel.add(cpdDocUnitNameLabel,
				new java.awt.GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		cpdDocUnitNameField = new JdbTextField();
		cpdDocUnitNameField.setEditable(false);
		cpdDocUnitNameField.setDataSet(masterDataSet);
		cpdDocUnitNameField.setColumnName("CPD_DOC_UNIT_NAME");
		// The counterpart unit name spans four grid columns, 5 through 8.
		basicInfoPanel.add(cpdDocUnitNameField,
				new java.awt.GridBagConstraints(5, 3, 4, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		cpdDocTypeLabel = new javax.swing.JLabel();
		cpdDocTypeLabel.setText(DataModel.getDefault().getLabel(
				"RCV.CPD_DOC_TYPE")); //$NON-NLS-1$
		basicInfoPanel.add(cpdDocTypeLabel, new java.awt.GridBagConstraints(1,
				5, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		cpdDocTypeField = new JdbTextField();
		cpdDocTypeField.setEditable(false);
		cpdDocTypeField.setDataSet(masterDataSet);
		cpdDocTypeField.setColumnName("CPD_DOC_TYPE");
		basicInfoPanel.add(cpdDocTypeField, new java.awt.GridBagConstraints(2,
				5, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,
						0, 0, 0), 0, 0));
		cpdDocNumLabel = new javax.swing.JLabel();
		cpdDocNumLabel
				.setText(DataModel.getDefault().getLabel("RCV.CPD_DOC_NUM")); //$NON-NLS-1$
		// This label is the one made a hyperlink in the constructor.
		basicInfoPanel.add(cpdDocNumLabel, new java.awt.GridBagConstraints(4,
				5, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		cpdDocNumField = new JdbTextField();
		cpdDocNumField.setEditable(false);
		cpdDocNumField.setDataSet(masterDataSet);
		cpdDocNumField.setColumnName("CPD_DOC_NUM");
		basicInfoPanel.add(cpdDocNumField, new java.awt.GridBagConstraints(5, 5,
				1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,
						0, 0, 0), 0, 0));
		opTimeLabel = new javax.swing.JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel("RCV.OP_TIME")); //$NON-NLS-1$
		basicInfoPanel.add(opTimeLabel, new java.awt.GridBagConstraints(1, 7,
				1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		opTimeField = new JdbTextField();
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setColumnName("OP_TIME");
		opTimeField.setEditable(false);
		opTimeField.setColumns(10);
		basicInfoPanel.add(opTimeField, new java.awt.GridBagConstraints(2, 7,
				1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,
						0, 0, 0), 0, 0));
		chkTimeLabel = new javax.swing.JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel("RCV.CHK_TIME")); //$NON-NLS-1$
		basicInfoPanel.add(chkTimeLabel, new java.awt.GridBagConstraints(4, 7,
				1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		chkTimeField = new JdbTextField();
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setEditable(false);
		chkTimeField.setColumnName("CHK_TIME");
		chkTimeField.setColumns(10);
		basicInfoPanel.add(chkTimeField, new java.awt.GridBagConstraints(5, 7,
				1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,
						0, 0, 0), 0, 0));
		postTimeLabel = new javax.swing.JLabel();
		postTimeLabel
				.setText(DataModel.getDefault().getLabel("RCV.POST_TIME")); //$NON-NLS-1$
		basicInfoPanel.add(postTimeLabel, new java.awt.GridBagConstraints(7, 7,
				1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		postTimeField = new JdbTextField();
		postTimeField.setDataSet(masterDataSet);
		postTimeField.setEditable(false);
		postTimeField.setColumnName("POST_TIME");
		postTimeField.setColumns(10);
		basicInfoPanel.add(postTimeField, new java.awt.GridBagConstraints(8, 7,
				1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0,
						0, 0, 0), 0, 0));
		// The spacer spans all ten columns and takes the extra vertical space, keeping the fields
		// at the top of the tab.
		spacerPanel = new javax.swing.JPanel();
		basicInfoPanel.add(spacerPanel, new java.awt.GridBagConstraints(0, 8,
				10, 1, 0.0, 1.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0,
						0, 0), 0, 0));
		remarksPanel = new javax.swing.JPanel();
		remarksPanel.setLayout(new java.awt.BorderLayout());
		// The remarks tab holds a scrollable text area bound to REMARKS.
		detailPane.addTab(DataModel.getDefault().getCaption("RCV.REMARKS"), //$NON-NLS-1$
				null, remarksPanel, null);
		remarksScrollPane = new javax.swing.JScrollPane();
		remarksPanel.add(remarksScrollPane);
		remarksArea = new JdbTextArea();
		remarksArea.setDataSet(masterDataSet);
		remarksArea.setColumnName("REMARKS");
		remarksScrollPane.setViewportView(remarksArea);
		// The constructor hides this separator by taking the toolbar component just before
		// monitoredAbLabel, so the label must stay right after it.
		mainToolBar.addSeparator();

		monitoredAbLabel = new javax.swing.JLabel();
		monitoredAbLabel.setText(DataModel.getDefault().getLabel("MTRD_AB")); //$NON-NLS-1$
		mainToolBar.add(monitoredAbLabel);

		// The combo's items are set in prepared; selecting one goes through
		// MtrdAbComboItemListener.
		monitoredAbCombo = new javax.swing.JComboBox();
		monitoredAbCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		monitoredAbCombo
				.addItemListener(new MtrdAbComboItemListener());
		mainToolBar.add(monitoredAbCombo);

		monitoredAbButton = new javax.swing.JButton();
		monitoredAbButton
				.addActionListener(new MtrdAbButtonActionListener());
		monitoredAbButton
				.setIcon(new javax.swing.ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
		mainToolBar.add(monitoredAbButton);

		// setAction copies the action's caption into the item, replacing text set before it; items
		// whose text is set after setAction keep that text, which here matches the action caption.
		confirmMenuItem = new javax.swing.JMenuItem();
		confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM")); //$NON-NLS-1$
		confirmMenuItem.setAction(confirmAction);
		extOpMenu.add(confirmMenuItem);
		redoMenuItem = new javax.swing.JMenuItem();
		redoMenuItem.setText(DataModel.getDefault().getCaption("REDO")); //$NON-NLS-1$
		redoMenuItem.setAction(redoAction);
		extOpMenu.add(redoMenuItem);
		// Separators group the operations in pairs, with abolish on its own.
		extOpMenu.addSeparator();
		checkMenuItem = new javax.swing.JMenuItem();
		checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK")); //$NON-NLS-1$
		checkMenuItem.setAction(checkAction);
		extOpMenu.add(checkMenuItem);
		uncheckMenuItem = new javax.swing.JMenuItem();
		uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK")); //$NON-NLS-1$
		uncheckMenuItem.setAction(uncheckAction);
		extOpMenu.add(uncheckMenuItem);
		extOpMenu.addSeparator();
		postMenuItem = new javax.swing.JMenuItem();
		postMenuItem.setText(DataModel.getDefault()
				.getCaption("POST_ACCOUNT")); //$NON-NLS-1$
		postMenuItem.setAction(postAction);
		extOpMenu.add(postMenuItem);
		unpostMenuItem = new javax.swing.JMenuItem();
		unpostMenuItem
				.setAction(unpostAction);
		unpostMenuItem.setText(java.text.MessageFormat.format(DataModel
				.getDefault().getCaption("REVERSE_ACTION"), DataModel
				.getDefault().getCaption("POST_ACCOUNT"))); //$NON-NLS-1$//$NON-NLS-2$
		extOpMenu.add(unpostMenuItem);
		extOpMenu.addSeparator();
		suspendMenuItem = new javax.swing.JMenuItem();
		suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND")); //$NON-NLS-1$
		suspendMenuItem.setAction(suspendAction);
		extOpMenu.add(suspendMenuItem);
		resumeMenuItem = new javax.swing.JMenuItem();
		resumeMenuItem
				.setAction(resumeAction);
		resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME")); //$NON-NLS-1$
		extOpMenu.add(resumeMenuItem);
		extOpMenu.addSeparator();
		abolishMenuItem = new javax.swing.JMenuItem();
		abolishMenuItem
				.setAction(abolishAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH")); //$NON-NLS-1$
		extOpMenu.add(abolishMenuItem);
		// The footer shows the progress description with the red suspended and cancelled markers
		// that showRowStatus toggles.
		progressPanel = new javax.swing.JPanel();
		formFooterPanel.add(progressPanel, java.awt.BorderLayout.WEST);
		progressDescLabel = new JdbLabel();
		progressPanel.add(progressDescLabel);
		progressDescLabel.setDataSet(masterDataSet);
		progressDescLabel.setColumnName("PROGRESS_DESC");
		suspendedLabel = new javax.swing.JLabel();
		suspendedLabel.setForeground(java.awt.Color.red);
		progressPanel.add(suspendedLabel);
		suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND")); //$NON-NLS-1$
		cancelledLabel = new javax.swing.JLabel();
		cancelledLabel.setForeground(java.awt.Color.red);
		progressPanel.add(cancelledLabel);
		cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL")); //$NON-NLS-1$
		// The approval panel shows number and name for the operator, the checker and the ACCK
		// person, separated by gap columns.
		approvalPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout approvalPanelLayout = new java.awt.GridBagLayout();
		approvalPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		approvalPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0,
				5, 0, 5, 0, 0, 5, 0, 5 };
		approvalPanel.setLayout(approvalPanelLayout);
		formFooterPanel.add(approvalPanel, java.awt.BorderLayout.EAST);
		oprCaptionLabel = new javax.swing.JLabel();
		approvalPanel.add(oprCaptionLabel, new java.awt.GridBagConstraints(1, 1,
				1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		oprCaptionLabel.setText(DataModel.getDefault().getLabel("OPR")); //$NON-NLS-1$
		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");
		approvalPanel.add(oprNumLabel, new java.awt.GridBagConstraints(2, 1, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		oprNameLabel = new JdbLabel();
		approvalPanel.add(oprNameLabel, new java.awt.GridBagConstraints(4, 1, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");
		chkrCaptionLabel = new javax.swing.JLabel();
		approvalPanel.add(chkrCaptionLabel,
				new java.awt.GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		chkrCaptionLabel.setText(DataModel.getDefault().getLabel("CHKR")); //$NON-NLS-1$
		JdbLabel chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");
		approvalPanel.add(chkrNumLabel, new java.awt.GridBagConstraints(7, 1, 1,
				1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		chkrNameLabel = new JdbLabel();
		approvalPanel.add(chkrNameLabel, new java.awt.GridBagConstraints(9, 1,
				1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		chkrNameLabel.setDataSet(masterDataSet);
		chkrNameLabel.setColumnName("CHKR_NAME");
		acckCaptionLabel = new javax.swing.JLabel();
		approvalPanel
				.add(acckCaptionLabel, new java.awt.GridBagConstraints(11, 1, 1,
						1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		acckCaptionLabel.setText(DataModel.getDefault().getLabel("ACCK")); //$NON-NLS-1$
		JdbLabel acckNumLabel = new JdbLabel();
		acckNumLabel.setDataSet(masterDataSet);
		acckNumLabel.setColumnName("ACCK_NUM");
		approvalPanel.add(acckNumLabel, new java.awt.GridBagConstraints(12, 1,
				1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		acckNameLabel = new JdbLabel();
		approvalPanel.add(acckNameLabel, new java.awt.GridBagConstraints(14, 1,
				1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
				java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0,
						0), 0, 0));
		acckNameLabel.setDataSet(masterDataSet);
		acckNameLabel.setColumnName("ACCK_NAME");
		// The summary panel's horizontal weight takes the spare width so the total stays at the
		// left of the summary row.
		summaryPanel = new javax.swing.JPanel();
		detailSummaryExtendedPanel.add(summaryPanel,
				new java.awt.GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		footerTtlRcvValLabel = new javax.swing.JLabel();
		footerTtlRcvValLabel.setText(DataModel.getDefault().getLabel(
				"RCV.TTL_RCV_VAL")); //$NON-NLS-1$
		footerExtendedPanel.add(footerTtlRcvValLabel,
				new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE, new java.awt.Insets(
								0, 0, 0, 0), 0, 0));
		ttlRcvValSumLabel = new JdbLabel();
		// The label shows "0" until it is bound to TTL_RCV_VAL_SUM.
		ttlRcvValSumLabel.setText("0");
		ttlRcvValSumLabel.setDataSet(masterDataSet);
		ttlRcvValSumLabel.setColumnName("TTL_RCV_VAL_SUM");
		footerExtendedPanel.add(ttlRcvValSumLabel,
				new java.awt.GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE, new java.awt.Insets(
								0, 0, 0, 0), 0, 0));
		// The footer spacer takes the spare width so the total label stays at the left.
		footerSpacerPanel = new javax.swing.JPanel();
		footerExtendedPanel.add(footerSpacerPanel,
				new java.awt.GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
	}// GEN-END:initComponents

	/* End of visual components */
}
