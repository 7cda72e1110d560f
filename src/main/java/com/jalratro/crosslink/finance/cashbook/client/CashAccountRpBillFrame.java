/*
 * A Swing master/detail form for a bill record, keyed by unit and bill number, with two line
 * grids: receipt items and payment items. The inherited frame drives the flow. prepareData fetches
 * code lists as an array, prepared loads them into local lookup datasets by index, and
 * showRowStatus and canModifyRow gate editing and workflow actions from the PROGRESS, SUSPENDED
 * and CANCELLED columns. The nine workflow menu actions all go through runBillAction. It calls the
 * matching CashAccountRpBill method by reflection on a background worker, then reloads the
 * returned data into each affected master row.
 */
package com.jalratro.crosslink.finance.cashbook.client;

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
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.cashbook.intf.CashAccountRpBill;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.finance.document.client.CashAccountSelectDialog;
import com.jalratro.crosslink.finance.document.intf.CashAccount;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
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
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * Fills in the hooks of MasterDetailFrame: data preparation, privilege checks, action enabling,
 * filter defaults and row validation. It uses inherited state such as masterDataSet, listTable,
 * detailPane, worker and the detail maps; those are created by the base class, not here.
 */
public class CashAccountRpBillFrame extends MasterDetailFrame {
	private JPanel basicInfoPanel;

	private JdbTextArea remarksTextArea;
	private JScrollPane remarksScrollPane;
	private JPanel remarksPanel;
	/**
	 * Lookup of the BOOLEAN system codes, loaded from rss[0] in prepared. It is shared by three
	 * pick lists (EFFECTIVE, SUSPENDED and CANCELLED descriptions), so reloading it changes all
	 * three displays.
	 */
	private StorageDataSet effectiveCodeSet;
	private JPanel footerEastPanel;

	/**
	 * Lookup of HRP_PROG codes (rss[1]) that turns the hidden PROGRESS code into PROGRESS_DESC for
	 * the footer label and the list.
	 */
	private StorageDataSet progressCodeSet;
	private JLabel totalRcvValLabel;
	private JdbTextField totalRcvValField;
	private JLabel totalPayValLabel;
	private JdbTextField totalPayValField;
	private JLabel haNumLabel;
	private JPanel haNumPanel;
	private JdbTextField haNumField;
	private JdbButton haNumFindButton;
	private JLabel hrpNumLabel;
	private JdbTextField hrpNumField;
	private JLabel docDateLabel;
	private JdbTextField docDateField;
	private JLabel fsclDateLabel;
	private JdbDatePicker fsclDatePicker;
	private JLabel postTimeLabel;
	private JdbTextField postTimeField;

	private JPanel basicInfoFillerPanel;
	private JLabel opTimeLabel;
	private JdbTextField opTimeField;
	private JLabel chkTimeLabel;
	private JdbTextField chkTimeField;
	/**
	 * Account record last chosen in the find dialog. The HA_NUM change listener reuses it to skip
	 * a server lookup when the number matches, and sets it back to null after copying its fields.
	 */
	private Record haRecord;
	private JdbLabel chkrNameLabel;
	private JdbLabel oprNumLabel;
	private JPanel operatorPanel;
	private JPanel progressPanel;
	private JdbLabel progressDescLabel;
	private JLabel cancelledLabel;
	private JMenuItem abolishMenuItem;
	private JMenuItem uncheckMenuItem;
	private JMenuItem checkMenuItem;
	private JMenuItem redoMenuItem;
	private JMenuItem confirmMenuItem;
	private JPanel detailSummaryPanel;
	private JLabel oprLabel;
	private JdbLabel oprNameLabel;
	private JLabel chkrLabel;
	private JMenuItem postMenuItem;
	private JdbLabel acckNameLabel;
	private JLabel acckLabel;
	private JdbLabel acckNumLabel;
	/**
	 * Code lookups for the line grids: receipt items come from rss[3] and payment items from
	 * rss[2]. Note the reversed order in the prepareData array.
	 */
	private StorageDataSet rcvItemCodeSet;
	private StorageDataSet payItemCodeSet;
	/**
	 * Detail datasets for receipt and payment lines. linkDetailDataSets registers them with the
	 * base frame, and each carries its own MAX_LINE_NUM and value-sum columns.
	 */
	private StorageDataSet rcvDataSet;
	private StorageDataSet payDataSet;
	private JPanel rcvPanel;
	private JToolBar rcvToolBar;
	private JButton rcvNewButton;
	private JButton rcvDeleteButton;
	private JButton rcvClearButton;
	private TableScrollPane rcvTableScrollPane;
	private JdbTable rcvTable;
	private JPanel footerFillerPanel;
	private JdbLabel totalRcvSumLabel;
	private JLabel footerTotalRcvLabel;
	private JdbLabel totalPaySumLabel;
	private JLabel footerTotalPayLabel;
	private JPanel rcvSouthPanel;
	private JPanel rcvSummaryPanel;
	private JLabel rcvTotalLabel;
	private JdbLabel rcvTotalValueLabel;
	private JPanel rcvCountPanel;
	private JLabel rcvLineCountLabel;
	private JLabel rcvRowCountLabel;
	private JPanel payPanel;
	private JToolBar payToolBar;
	private JButton payNewButton;
	private JButton payDeleteButton;
	private JButton payClearButton;
	private TableScrollPane payTableScrollPane;
	private JdbTable payTable;
	private JPanel paySouthPanel;
	private JPanel paySummaryPanel;
	private JLabel payTotalLabel;
	private JdbLabel payTotalValueLabel;
	private JPanel payCountPanel;
	private JLabel payLineCountLabel;
	private JLabel payRowCountLabel;
	private JMenuItem unpostMenuItem;
	private JMenuItem suspendMenuItem;
	private JMenuItem resumeMenuItem;
	/**
	 * Currency list (rss[4]) used by the CURR_NAME pick list to show a name for the CURR_ID copied
	 * from the chosen account.
	 */
	private StorageDataSet currencyDataSet;
	private JLabel currNameLabel;
	private JdbTextField currNameField;
	private StorageDataSet cfCodeSet;
	private JLabel cfCodeLabel;
	private JdbComboBox cfCodeComboBox;
	/**
	 * Day span for the default document-date filter. It stays -1 when the system parameter is
	 * missing or not numeric, and initializeFilter then leaves the filter untouched.
	 */
	private int defaultDays = -1;

	/**
	 * Exactly one instance of each workflow action exists; runBillAction tells them apart by
	 * instanceof, and showStatus/showRowStatus enable or disable these same instances, which drive
	 * the menu items built in initComponents.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private CheckAction checkAction = new CheckAction();
	private UncheckAction uncheckAction = new UncheckAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();
	private PostAction postAction = new PostAction();
	private UnpostAction unpostAction = new UnpostAction();

	/**
	 * Builds the form, sizes it, then packs it. A failure inside initComponents is printed and
	 * swallowed, so the frame can still open with only part of its components built.
	 */
	public CashAccountRpBillFrame() {
		setBounds(0, 0, 700, 500);

		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();

		// Every master row inserted from now on gets the owner unit id, code and name from the
		// consumer environment through MasterDataSetEditListener.inserted.
		masterDataSet.addEditListener(new MasterDataSetEditListener());
	}

	/**
	 * Registers both line grids with the base frame's maps, all keyed by the dataset itself. This
	 * lets the base code find the new, delete and clear actions and the row-count label for
	 * whichever detail set it is handling. Receipts are added before payments.
	 */
	@Override
	protected void linkDetailDataSets() {
		detailDataSets.add(rcvDataSet);
		detailNewActions.put(rcvDataSet, rcvNewAction);
		detailDeleteActions.put(rcvDataSet, rcvDeleteAction);
		detailClearActions.put(rcvDataSet, rcvClearAction);
		detailRowCountLabels.put(rcvDataSet, rcvRowCountLabel);
		detailDataSets.add(payDataSet);
		detailNewActions.put(payDataSet, payNewAction);
		detailDeleteActions.put(payDataSet, payDeleteAction);
		detailClearActions.put(payDataSet, payClearAction);
		detailRowCountLabels.put(payDataSet, payRowCountLabel);
	}

	/**
	 * Sets the entity class and key columns, reads the default filter span, and fetches the six
	 * code record sets. The returned array goes to prepared, which relies on its exact order.
	 */
	@Override
	protected Object prepareData() throws Exception {
		entityClass = CashAccountRpBill.class;
		// A master row is identified by UNIT_ID plus HRP_NUM. Receipt lines are keyed by
		// CS_RCV_ITEM and payment lines by CS_PAY_ITEM, so each item code is meant to appear at
		// most once per bill.
		keyColumns = new String[] { "UNIT_ID", "HRP_NUM" };
		detailKeyColumns.put(rcvDataSet, new String[] { "CS_RCV_ITEM" });
		detailKeyColumns.put(payDataSet, new String[] { "CS_PAY_ITEM" });
		// new Integer throws NumberFormatException on a missing or non-numeric value. The empty
		// catch then keeps the previous value of defaultDays, which is -1 on first use.
		try {
			defaultDays = new Integer(SysParameterHelper
			        .getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception nfe) {
		}
		try {
			defaultDays = new Integer(SysParameterHelper
			        .getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception nfe) {
		}
		// Index order is the contract with prepared: 0 BOOLEAN, 1 HRP_PROG, 2 CS_PAY_ITEM, 3
		// CS_RCV_ITEM, 4 currencies, 5 CF_CODE. Inserting or reordering an entry here requires the
		// same change there.
		RecordSet[] rss = new RecordSet[] { SysCodeHelper.getRecordSet("BOOLEAN"),
		        SysCodeHelper.getRecordSet("HRP_PROG"), SysCodeHelper.getRecordSet("CS_PAY_ITEM"),
		        SysCodeHelper.getRecordSet("CS_RCV_ITEM"), CurrencyHelper.getRecordSet(),
		        SysCodeHelper.getRecordSet("CF_CODE") };
		// Gives the base frame a boolean for the bill-number field, taken from the
		// DOC_NUMBER_EDITABLE parameter's pattern table entry for "HRP". The field itself is
		// created non-editable in initComponents.
		masterComponents.put(hrpNumField, BoolStr
		        .getBoolean(new PatternedCodeTable(SysParameterHelper
		                .getValue("DOC_NUMBER_EDITABLE"))
		                .get(new String[] { "HRP" }, null)));
		return rss;
	}

	@Override
	protected void prepared(Object data) {
		// Loads each record set into the lookup dataset matching its index in the prepareData
		// array. The pick lists bound to those datasets can only show descriptions after this
		// runs.
		RecordSet[] rss = (RecordSet[]) data;
		DataSetHelper.loadFromRecordSet(effectiveCodeSet, rss[0]);
		DataSetHelper.loadFromRecordSet(progressCodeSet, rss[1]);
		DataSetHelper.loadFromRecordSet(payItemCodeSet, rss[2]);
		DataSetHelper.loadFromRecordSet(rcvItemCodeSet, rss[3]);
		DataSetHelper.loadFromRecordSet(currencyDataSet, rss[4]);
		DataSetHelper.loadFromRecordSet(cfCodeSet, rss[5]);
		// The cancelled marker starts hidden; showRowStatus later shows it when the current row's
		// CANCELLED flag is true.
		cancelledLabel.setVisible(false);
	}

	/**
	 * The OPR_NUM, CHKR_NUM and ACCK_NUM filter conditions all open the same personnel selection
	 * dialog for the owner unit taken from the consumer environment.
	 */
	@Override
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
		        "OPR_NUM", "CHKR_NUM", "ACCK_NUM" },
		        new ConditionValuePickable() {
					public boolean pick(ConditionItem conditionItem,
					        VariantHolder<Object> valueHolder) {
						Object value = null;
						if (conditionItem.name.equals("OPR_NUM")
						        || conditionItem.name.equals("CHKR_NUM")
						        || conditionItem.name.equals("ACCK_NUM")) {
							RecordSet rs = SysOwnerPersonnelSelectDialog
							        .select(
							                CashAccountRpBillFrame.this,
							                (BigDecimal) Consumer
							                        .getDefaultConsumer()
							                        .getEnv("OWNER_ID"), "US",
							                null, true, true);
							if (rs != null) {
								// Several picked people become a String[] of PRSNL_NUM values, for
								// example three rows give an array of length 3; a single pick
								// becomes one String. A cancelled dialog (null) leaves value null.
								if (rs.recordCount() > 1) {
									value = new String[rs.recordCount()];
									for (int i = 0; i < rs.recordCount(); i++)
										((String[]) value)[i] = rs.getRecord(i)
										        .getField("PRSNL_NUM")
										        .getString();
								}
								else
									value = rs.getRecord(0).getField(
									        "PRSNL_NUM").getString();
							}
						}
						// The holder is written and true returned only when something was picked,
						// so cancelling leaves the condition's previous value in place.
						if (value != null)
							valueHolder.value = value;
						if (value != null)
							return true;
						else
							return false;
					}
				});
	}

	/**
	 * Sets the four base-frame permission flags from separate privilege codes. One message holder
	 * is reused for every check, and its contents are not read here.
	 */
	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder errorMessageHolder = new VariantHolder();
		canView = SysUserPaHelper.validate(null,
		        "CASH_ACCOUNT_RP_BILL_VIEW", Global.UNKNOWN_ID,
		        errorMessageHolder);
		canInsert = SysUserPaHelper.validate(null,
		        "CASH_ACCOUNT_RP_BILL_ADD", Global.UNKNOWN_ID,
		        errorMessageHolder);
		canModify = SysUserPaHelper.validate(null,
		        "CASH_ACCOUNT_RP_BILL_MODIFY", Global.UNKNOWN_ID,
		        errorMessageHolder);
		canDelete = SysUserPaHelper.validate(null,
		        "CASH_ACCOUNT_RP_BILL_DELETE", Global.UNKNOWN_ID,
		        errorMessageHolder);
	}

	/**
	 * After the base class updates its own state, all nine workflow actions are disabled when
	 * there is no current row and no new row being edited, so none can run against an empty
	 * dataset.
	 */
	@Override
	protected void showStatus() {
		super.showStatus();

		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			abolishAction.setEnabled(false);
			postAction.setEnabled(false);
			unpostAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
		}
	}

	/**
	 * Decides which workflow actions to enable from the row's PROGRESS code and SUSPENDED and
	 * CANCELLED flags, plus a privilege per action. Confirm needs PG; redo and check need CN;
	 * uncheck and post need CK; unpost needs PS. All of these also require the row to be neither
	 * suspended nor cancelled.
	 */
	@Override
	protected void showRowStatus() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
		        .getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
		        .getString("CANCELLED"));

		cancelledLabel.setVisible(cancelled);
		boolean confirm = false;
		boolean redo = false;
		boolean check = false;
		boolean uncheck = false;
		boolean suspend = false;
		boolean resume = false;
		boolean abolish = false;
		boolean post = false;
		boolean unpost = false;
		VariantHolder errorMessageHolder = new VariantHolder();
		// While the form holds unsaved edits, every flag stays false, so all workflow actions are
		// disabled until the edits are saved or cancelled.
		if (isModified())
			;
		else if (listTable.getSelectedRowCount() > 1) {
			// For a multi-row selection, the cursor visits each selected row. Dataset events are
			// switched off and masterLoading is set so these moves do not trigger the frame's
			// row-change handling. The finally block restores the row, the events and the flag
			// even if a check throws.
			boolean oldMasterLoading = masterLoading;
			masterLoading = true;
			masterDataSet.enableDataSetEvents(false);
			int oldRow = masterDataSet.getRow();
			try {
				int[] rows = listTable.getSelectedRows();
				// Each flag starts true and is ANDed with every row's result, so an action stays
				// enabled only if it is allowed for all selected rows. For example, a PG row plus
				// a CN row leaves confirm false (the CN row fails) and check false (the PG row
				// fails).
				confirm = true;
				redo = true;
				check = true;
				uncheck = true;
				suspend = true;
				resume = true;
				abolish = true;
				post = false;
				unpost = false;

				for (int row : rows) {
					masterDataSet.goToRow(row);

					progress = masterDataSet.getString("PROGRESS");
					suspended = BoolStr.getBoolean(masterDataSet
					        .getString("SUSPENDED"));
					cancelled = BoolStr.getBoolean(masterDataSet
					        .getString("CANCELLED"));

					confirm = confirm
					        && progress.equals("PG")
					        && !suspended
					        && !cancelled
					        && SysUserPaHelper.validate(null,
					                "CASH_ACCOUNT_RP_BILL_CONFIRM",
					                Global.UNKNOWN_ID, errorMessageHolder);
					redo = redo
					        && progress.equals("CN")
					        && !suspended
					        && !cancelled
					        && SysUserPaHelper.validate(null,
					                "CASH_ACCOUNT_RP_BILL_REDO",
					                Global.UNKNOWN_ID, errorMessageHolder);
					check = check
					        && progress.equals("CN")
					        && !suspended
					        && !cancelled
					        && SysUserPaHelper.validate(null,
					                "CASH_ACCOUNT_RP_BILL_CHECK",
					                Global.UNKNOWN_ID, errorMessageHolder);
					uncheck = uncheck
					        && progress.equals("CK")
					        && !suspended
					        && !cancelled
					        && SysUserPaHelper.validate(null,
					                "CASH_ACCOUNT_RP_BILL_UNCHECK",
					                Global.UNKNOWN_ID, errorMessageHolder);
					// Suspend does not depend on a specific progress code: any row that is not
					// already suspended, not cancelled and not at PS qualifies.
					suspend = suspend
					        && !suspended
					        && !cancelled
					        && !progress.equals("PS")
					        && SysUserPaHelper.validate(null,
					                "CASH_ACCOUNT_RP_BILL_SUSPEND",
					                Global.UNKNOWN_ID, errorMessageHolder);
					// Resume requires the row to be suspended and not cancelled, with no condition
					// on progress.
					resume = resume
					        && suspended
					        && !cancelled
					        && SysUserPaHelper.validate(null,
					                "CASH_ACCOUNT_RP_BILL_RESUME",
					                Global.UNKNOWN_ID, errorMessageHolder);
					// Abolish is allowed at PG, CN or CK, whether or not the row is suspended, but
					// never once cancelled or at PS.
					abolish = abolish
					        && !cancelled
					        && (progress.equals("PG") || progress.equals("CN") || progress
					                .equals("CK"))
					        && SysUserPaHelper.validate(null,
					                "CASH_ACCOUNT_RP_BILL_ABOLISH",
					                Global.UNKNOWN_ID, errorMessageHolder);
					post = post
					        && progress.equals("CK")
					        && !suspended
					        && !cancelled
					        && SysUserPaHelper.validate(null,
					                "CASH_ACCOUNT_RP_BILL_POST",
					                Global.UNKNOWN_ID, errorMessageHolder);
					unpost = unpost
					        && progress.equals("PS")
					        && !suspended
					        && !cancelled
					        && SysUserPaHelper.validate(null,
					                "CASH_ACCOUNT_RP_BILL_UNPOST",
					                Global.UNKNOWN_ID, errorMessageHolder);
				}
			}
			finally {
				masterDataSet.goToRow(oldRow);
				masterDataSet.enableDataSetEvents(true);
				masterLoading = oldMasterLoading;
			}
		}
		else {
			// Single-row case: the same rules as the loop above, evaluated once against the
			// current master row without moving the cursor.
			confirm = progress.equals("PG")
			        && !suspended
			        && !cancelled
			        && SysUserPaHelper.validate(null,
			                "CASH_ACCOUNT_RP_BILL_CONFIRM", Global.UNKNOWN_ID,
			                errorMessageHolder);
			redo = progress.equals("CN")
			        && !suspended
			        && !cancelled
			        && SysUserPaHelper.validate(null,
			                "CASH_ACCOUNT_RP_BILL_REDO", Global.UNKNOWN_ID,
			                errorMessageHolder);
			check = progress.equals("CN")
			        && !suspended
			        && !cancelled
			        && SysUserPaHelper.validate(null,
			                "CASH_ACCOUNT_RP_BILL_CHECK", Global.UNKNOWN_ID,
			                errorMessageHolder);
			uncheck = progress.equals("CK")
			        && !suspended
			        && !cancelled
			        && SysUserPaHelper.validate(null,
			                "CASH_ACCOUNT_RP_BILL_UNCHECK", Global.UNKNOWN_ID,
			                errorMessageHolder);
			suspend = !suspended
			        && !cancelled
			        && !progress.equals("PS")
			        && SysUserPaHelper.validate(null,
			                "CASH_ACCOUNT_RP_BILL_SUSPEND", Global.UNKNOWN_ID,
			                errorMessageHolder);
			resume = suspended
			        && !cancelled
			        && SysUserPaHelper.validate(null,
			                "CASH_ACCOUNT_RP_BILL_RESUME", Global.UNKNOWN_ID,
			                errorMessageHolder);
			abolish = !cancelled
			        && (progress.equals("PG") || progress.equals("CN") || progress
			                .equals("CK"))
			        && SysUserPaHelper.validate(null,
			                "CASH_ACCOUNT_RP_BILL_ABOLISH", Global.UNKNOWN_ID,
			                errorMessageHolder);
			post = progress.equals("CK")
			        && !suspended
			        && !cancelled
			        && SysUserPaHelper.validate(null,
			                "CASH_ACCOUNT_RP_BILL_POST", Global.UNKNOWN_ID,
			                errorMessageHolder);
			unpost = progress.equals("PS")
			        && !suspended
			        && !cancelled
			        && SysUserPaHelper.validate(null,
			                "CASH_ACCOUNT_RP_BILL_UNPOST", Global.UNKNOWN_ID,
			                errorMessageHolder);
		}

		confirmAction.setEnabled(!confirm);
		confirmAction.setEnabled(confirm);
		redoAction.setEnabled(!redo);
		redoAction.setEnabled(redo);
		checkAction.setEnabled(!check);
		checkAction.setEnabled(check);
		uncheckAction.setEnabled(!uncheck);
		uncheckAction.setEnabled(uncheck);
		suspendAction.setEnabled(!suspend);
		suspendAction.setEnabled(suspend);
		resumeAction.setEnabled(!resume);
		resumeAction.setEnabled(resume);

		abolishAction.setEnabled(!abolish);
		abolishAction.setEnabled(abolish);

		postAction.setEnabled(!post);
		postAction.setEnabled(post);
		unpostAction.setEnabled(!unpost);
		unpostAction.setEnabled(unpost);
	}

	/**
	 * Presets the document-date range to the last defaultDays days, counting today. Example: with
	 * 7 and today the 10th, TO_DATE is the 10th and FROM_DATE is the 10th minus 6, the 4th.
	 * TO_DATE is set first because the calendar is then moved back in place. Each column is set
	 * only if the filter has it.
	 */
	@Override
	protected void initializeFilter(DataSet filter) {
		if (defaultDays > 0) {
			Calendar cal = Calendar.getInstance();
			String filterCol;
			filterCol = "DOC_DATE#TO_DATE";
			if (filter.hasColumn(filterCol) != null)
				filter.setDate(filterCol,
				        new Date(cal.getTimeInMillis()));
			filterCol = "DOC_DATE#FROM_DATE";
			if (filter.hasColumn(filterCol) != null) {
				cal.add(Calendar.DAY_OF_MONTH, -(defaultDays - 1));
				filter.setDate(filterCol,
				        new Date(cal.getTimeInMillis()));
			}
		}
	}

	/**
	 * Master edits are allowed only for a row at PG that is neither suspended nor cancelled.
	 */
	@Override
	protected boolean canModifyRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
		        .getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
		        .getString("CANCELLED"));
		if (progress.equals("PG") && !suspended && !cancelled)
			return true;
		else
			return false;
	}

	/**
	 * Deletion is a little wider than editing: PG or CN, still excluding suspended or cancelled
	 * rows.
	 */
	@Override
	protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
		        .getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
		        .getString("CANCELLED"));
		if ((progress.equals("PG") || progress.equals("CN")) && !suspended
		        && !cancelled)
			return true;
		else
			return false;
	}

	/**
	 * The bill must have an account number. The exception carries the HA_NUM column and
	 * haNumField, so the base frame can tie the error to that field.
	 */
	@Override
	protected void validateMaster(ReadWriteRow row, ReadRow original)
	        throws Exception {
		if (row.getString("HA_NUM").length() == 0)
			throw new ColumnRequiredException(row.getColumn("HA_NUM"),
			        haNumField);
	}

	/**
	 * Checks that a line has an item code and a value, then assigns its line number. Receipt and
	 * payment lines follow the same steps on their own columns and panels.
	 */
	@Override
	protected void validateDetail(DataSet detailDataSet, ReadWriteRow row,
	        ReadRow original) throws Exception {
		if (detailDataSet == rcvDataSet) {
			if (row.getString("CS_RCV_ITEM").length() == 0) {

				// Brings the receipts tab to the front before throwing, so the table named in the
				// exception is visible when the error is shown.
				if (detailPane.getSelectedComponent() != rcvPanel)
					detailPane.setSelectedComponent(rcvPanel);

				throw new ColumnRequiredException(row.getColumn("CS_RCV_ITEM"),
				        rcvTable);
			}
			if (row.isNull("RCV_VAL")) {

				if (detailPane.getSelectedComponent() != rcvPanel)
					detailPane.setSelectedComponent(rcvPanel);

				throw new ColumnRequiredException(row.getColumn("RCV_VAL"),
				        rcvTable);
			}

			if ((row.isNull("LINE_NUM") || detailDataSet.isEditingNewRow())) {
				row.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal(
				        "MAX_LINE_NUM").add(BigDecimal.ONE));
			}
		}
		else if (detailDataSet == payDataSet) {
			if (row.getString("CS_PAY_ITEM").length() == 0) {

				// Same tab switch as for receipts, so the payment table is visible when its error
				// is reported.
				if (detailPane.getSelectedComponent() != payPanel)
					detailPane.setSelectedComponent(payPanel);

				throw new ColumnRequiredException(row.getColumn("CS_PAY_ITEM"),
				        payTable);
			}
			if (row.isNull("PAY_VAL")) {

				if (detailPane.getSelectedComponent() != payPanel)
					detailPane.setSelectedComponent(payPanel);

				throw new ColumnRequiredException(row.getColumn("PAY_VAL"),
				        payTable);
			}

			// Payment lines are numbered the same way, from payDataSet's own MAX_LINE_NUM.
			if ((row.isNull("LINE_NUM") || detailDataSet.isEditingNewRow())) {
				row.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal(
				        "MAX_LINE_NUM").add(BigDecimal.ONE));
			}
		}
	}

	/**
	 * Runs one workflow step on the server for the current row or for every selected row, using
	 * the shared background worker. Results are loaded back into the matching master rows in the
	 * hook.
	 */
	private void runBillAction(final Action action) {
		// Selection and current internal row are captured on the calling thread before the worker
		// starts. Internal row handles stay tied to the same record when the cursor moves, unlike
		// table positions.
		final int[] rows = listTable.getSelectedRows();
		final long oldMasterRow = masterDataSet.getInternalRow();
		// masterRows is non-null only for a multi-row selection. It is both the branch flag and
		// the store that work() fills with internal row handles for the hook to revisit.
		final long[] masterRows = rows.length > 1 ? new long[rows.length]
		        : null;

		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				// Maps the action instance to a CashAccountRpBill method name. Each name must
				// exist with parameters (Object, VariantHolder, VariantHolder) and a Boolean
				// result, or getMethod throws NoSuchMethodException and the task fails.
				String methodName = "";
				if (action instanceof ConfirmAction)
					methodName = "confirm";
				else if (action instanceof RedoAction)
					methodName = "redo";
				else if (action instanceof CheckAction)
					methodName = "check";
				else if (action instanceof UncheckAction)
					methodName = "uncheck";
				else if (action instanceof SuspendAction)
					methodName = "suspend";
				else if (action instanceof ResumeAction)
					methodName = "resume";
				else if (action instanceof AbolishAction)
					methodName = "abolish";
				else if (action instanceof PostAction)
					methodName = "post";
				else if (action instanceof UnpostAction)
					methodName = "unpost";

				Method method = CashAccountRpBill.class.getMethod(methodName,
				        Object.class, VariantHolder.class, VariantHolder.class);

				VariantHolder entityHolder = new VariantHolder();
				VariantHolder errorMessageHolder = new VariantHolder();

				// A fresh remote stub over the current consumer session is made for each run.
				CashAccountRpBill entity = new RMIProxy(
				        Consumer.getDefaultConsumer().getSession())
				        .newStub(CashAccountRpBill.class);

				if (masterRows != null) {
					boolean oldMasterLoading = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					Object[] result = new Object[masterRows.length];
					try {
						// Rows are processed in selection order, and buildKey reads the key of
						// whichever row is current after goToRow. The first false result throws a
						// RemoteException with the server's message, which stops the remaining
						// rows; rows already processed stay processed on the server.
						for (int i = 0; i < masterRows.length; i++) {
							masterDataSet.goToRow(rows[i]);
							masterRows[i] = masterDataSet.getInternalRow();
							// Each call gets a new three-slot array with an empty
							// TransientRecordSet first. Whatever the server leaves in the holder
							// is stored per row and later handed to loadEntity.
							entityHolder.value = new RecordSet[] { new TransientRecordSet(), null, null };
							if (!(Boolean) method.invoke(entity, new Object[] {
							        buildKey(), entityHolder, errorMessageHolder }))
								throw new RemoteException(
								        (String) errorMessageHolder.value);
							else
								result[i] = entityHolder.value;
						}
						return result;
					}
					finally {
						// Puts the cursor back on the row that was current before the action, and
						// turns events back on.
						masterDataSet.goToInternalRow(oldMasterRow);
						masterLoading = oldMasterLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				}
				else {
					entityHolder.value = new RecordSet[] { new TransientRecordSet(), null, null };
					if (!(Boolean) method.invoke(entity, new Object[] {
					        buildKey(), entityHolder, errorMessageHolder }))
						throw new RemoteException(
						        (String) errorMessageHolder.value);
				}
				return entityHolder.value;
			}
		});

		worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				// The hook removes itself first, so the shared worker does not repeat this reload
				// after a later task.
				worker.setHook(null);

				if (masterRows != null) {
					boolean oldMasterLoading = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					try {
						// Revisits each processed row through the internal handles recorded in
						// work() and loads its result array. result[i] lines up with masterRows[i]
						// because both were filled with the same index.
						for (int i = 0; i < masterRows.length; i++) {
							masterDataSet.goToInternalRow(masterRows[i]);
							loadEntity(((RecordSet[]) ((Object[]) result)[i]));
						}
					}
					finally {
						masterDataSet.goToInternalRow(oldMasterRow);
						masterLoading = oldMasterLoading;
						masterDataSet.enableDataSetEvents(true);
					}
				}
				else
					loadEntity((RecordSet[]) result);

				// Refreshes the overall status so action enabling reflects the new progress
				// values.
				showStatus();
			}
		});

		worker.start();
	}

	/**
	 * Fills the owner-unit columns of each newly inserted master row from the consumer
	 * environment, so new bills belong to the logged-in owner unit.
	 */
	private class MasterDataSetEditListener extends EditAdapter {
		@Override
		public void inserted(DataSet dataSet) {
			dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
			        .getDefaultConsumer().getEnv("OWNER_ID"));
			dataSet.setString("UNIT_CODE", (String) Consumer
			        .getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer
			        .getDefaultConsumer().getEnv("OWNER_NAME"));
		}
	}

	/**
	 * Handles the HA_NUM find button. It opens the account dialog for the row's UNIT_ID and caches
	 * the chosen record in haRecord. It returns its HA_NUM as the new column value, or null when
	 * the dialog is cancelled.
	 */
	private class MasterDataSetHaNumColumnCustomEditListener implements
	        ColumnCustomEditListener {
		public Variant customEdit(DataSet changedDataSet, Column changedColumn) {
			RecordSet rs = null;
			if ((rs = CashAccountSelectDialog.select(CashAccountRpBillFrame.this,
			        masterDataSet.getBigDecimal("UNIT_ID"), null, false, true)) != null) {
				haRecord = rs.getRecord(0);
				Variant areaNum = new Variant(Variant.STRING);
				areaNum.setString(haRecord.getField("HA_NUM").getString());
				return areaNum;
			}
			else
				return null;
		}
	}

	/**
	 * Runs when HA_NUM is changed. It resolves the number to an account and copies the account's
	 * id, number and currency into the row; an empty value clears all three.
	 */
	private class MasterDataSetHaNumColumnChangeListener extends
	        ColumnChangeAdapter {
		@Override
		public void validate(DataSet changedDataSet, Column changedColumn,
		        Variant newValue) {
			// An empty entry is turned into a null value and clears HA_ID, HA_NUM and CURR_ID
			// together, so no stale account id or currency stays behind.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				changedDataSet.setAssignedNull("HA_ID");
				changedDataSet.setAssignedNull("HA_NUM");
				changedDataSet.setAssignedNull("CURR_ID");
			}
			else {
				// The server is asked only when nothing is cached or the cached number differs
				// from the entry, for example when a number is typed rather than picked. The
				// lookup key is {null, number}.
				if (haRecord == null
				        || !haRecord.getField("HA_NUM")
				                .getString().equals(newValue.getString())) {
					CashAccount account = new RMIProxy(
					        Consumer.getDefaultConsumer().getSession())
					        .newStub(CashAccount.class);
					VariantHolder recordSetHolder = new VariantHolder();
					recordSetHolder.value = new TransientRecordSet();
					VariantHolder errorMessageHolder = new VariantHolder();
					try {
						if (!account.get(
						        new Object[] { null, newValue.getString() },
						        recordSetHolder, errorMessageHolder))
							throw new Exception(
							        (String) errorMessageHolder.value);
						else
							haRecord = ((RecordSet) recordSetHolder.value)
							        .getRecord(0);
					}
					catch (Exception e) {
						// Any lookup failure, including a false result with the server's message,
						// becomes a DataAwareException tied to the HA_NUM column and haNumField.
						// The thrown exception rejects the change.
						throw new DataAwareException(
						        1004, e
						                .getMessage(), changedColumn, haNumField);
					}
				}

				// Uses the number from the account record rather than the typed text, so the
				// stored HA_NUM matches the server's record.
				changedDataSet.setBigDecimal("HA_ID", haRecord
				        .getField("HA_ID").getNumber());
				changedDataSet.setString("HA_NUM", haRecord
				        .getField("HA_NUM").getString());
				changedDataSet.setBigDecimal("CURR_ID", haRecord
				        .getField("CURR_ID").getNumber());

				// Clears the cache after use, so the next change to HA_NUM resolves the account
				// again.
				if (haRecord != null)
					haRecord = null;
			}
		}
	}

	/**
	 * Builds the master columns, both detail datasets and their summary columns, then the form
	 * layout, tabs, toolbars, menu items and footer labels. It uses the inherited panels and menus
	 * from the base frame.
	 */
	private void initComponents() throws Exception {
		StorageDataSet ds = masterDataSet;

		// Lookup datasets are created empty here and filled later in prepared; the pick lists
		// below only reference them.
		effectiveCodeSet = new StorageDataSet();
		progressCodeSet = new StorageDataSet();
		rcvItemCodeSet = new StorageDataSet();
		payItemCodeSet = new StorageDataSet();
		currencyDataSet = new StorageDataSet();
		cfCodeSet = new StorageDataSet();

		// Each column takes its definition from the data model through a "TABLE.COLUMN" name;
		// hidden id and code columns sit next to visible description columns.
		Column unitIdColumn = new Column();
		unitIdColumn.setVisible(0);
		unitIdColumn.setModel("HRP.UNIT_ID");

		Column unitCodeColumn = new Column();
		unitCodeColumn.setVisible(0);
		unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

		Column unitNameColumn = new Column();
		unitNameColumn.setVisible(0);
		unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

		Column hrpNumColumn = new Column();
		hrpNumColumn.setModel("HRP.HRP_NUM");

		Column docDateColumn = new Column();
		docDateColumn.setModel("HRP.DOC_DATE");

		Column fsclDateColumn = new Column();
		fsclDateColumn.setModel("HRP.FSCL_DATE");

		Column cfCodeColumn = new Column();
		cfCodeColumn.setVisible(0);
		cfCodeColumn.setModel("HRP.CF_CODE");

		// CF_CODE_DESC shows the DESCRIPTION of the cfCodeSet row whose CODE equals CF_CODE, and
		// choosing a description writes that CODE back into CF_CODE.
		Column cfCodeDescColumn = new Column();
		cfCodeDescColumn.setPickList(new PickListDescriptor(cfCodeSet,
		        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
		        new String[] { "CF_CODE" }, "DESCRIPTION", true));
		cfCodeDescColumn.setModel("SYS_CODE_DESC.CF_CODE_DESC");

		Column haIdColumn = new Column();
		haIdColumn.setVisible(0);
		haIdColumn.setModel("HRP.HA_ID");

		Column haNumColumn = new Column();
		// Both listeners act on HA_NUM: the custom-edit listener supplies a value from the dialog,
		// and the change listener validates it and fills HA_ID and CURR_ID.
		haNumColumn.addColumnCustomEditListener(new MasterDataSetHaNumColumnCustomEditListener());
		haNumColumn.addColumnChangeListener(new MasterDataSetHaNumColumnChangeListener());
		haNumColumn.setModel("HA.HA_NUM");

		Column currIdColumn = new Column();
		currIdColumn.setModel("HRP.CURR_ID");
		currIdColumn.setVisible(0);

		Column currNameColumn = new Column();
		currNameColumn.setModel("CURR_TYPE.CURR_NAME");
		// CURR_NAME is looked up by CURR_ID in currencyDataSet, so it changes whenever the account
		// lookup copies a new CURR_ID.
		currNameColumn.setPickList(new PickListDescriptor(currencyDataSet,
		        new String[] { "CURR_ID" }, new String[] { "CURR_NAME" },
		        new String[] { "CURR_ID" }, "CURR_NAME", true));

		Column ttlRcvValColumn = new Column();
		ttlRcvValColumn.setModel("HRP.TTL_RCV_VAL");

		Column ttlPayValColumn = new Column();
		ttlPayValColumn.setModel("HRP.TTL_PAY_VAL");

		Column oprIdColumn = new Column();
		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("HRP.OPR_ID");

		Column oprNumColumn = new Column();
		oprNumColumn.setModel("OPR.OPR_NUM");

		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");

		Column opTimeColumn = new Column();
		opTimeColumn.setModel("HRP.OP_TIME");

		Column chkrIdColumn = new Column();
		chkrIdColumn.setVisible(0);
		chkrIdColumn.setModel("HRP.CHKR_ID");

		Column chkrNumColumn = new Column();
		chkrNumColumn.setModel("CHKR.CHKR_NUM");

		Column chkrNameColumn = new Column();
		chkrNameColumn.setModel("CHKR.CHKR_NAME");

		Column chkTimeColumn = new Column();
		chkTimeColumn.setModel("HRP.CHK_TIME");

		Column acckIdColumn = new Column();
		acckIdColumn.setVisible(0);
		acckIdColumn.setModel("HRP.ACCK_ID");

		Column acckNumColumn = new Column();
		acckNumColumn.setModel("ACCK.ACCK_NUM");

		Column acckNameColumn = new Column();
		acckNameColumn.setModel("ACCK.ACCK_NAME");

		Column postTimeColumn = new Column();
		postTimeColumn.setModel("HRP.POST_TIME");

		Column effectiveColumn = new Column();
		effectiveColumn.setVisible(0);
		effectiveColumn.setModel("HRP.EFFECTIVE");

		Column effectiveDescColumn = new Column();
		effectiveDescColumn.setPickList(new PickListDescriptor(effectiveCodeSet,
		        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
		        new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
		effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

		Column progressColumn = new Column();
		progressColumn.setVisible(0);
		progressColumn.setModel("HRP.PROGRESS");

		Column progressDescColumn = new Column();
		progressDescColumn.setPickList(new PickListDescriptor(progressCodeSet,
		        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
		        new String[] { "PROGRESS" }, "DESCRIPTION", true));
		progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

		Column suspendedColumn = new Column();
		suspendedColumn.setVisible(0);
		suspendedColumn.setModel("HRP.SUSPENDED");

		Column suspendedDescColumn = new Column();
		// SUSPENDED and CANCELLED descriptions reuse the BOOLEAN code set also used for EFFECTIVE.
		suspendedDescColumn.setPickList(new PickListDescriptor(effectiveCodeSet,
		        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
		        new String[] { "SUSPENDED" }, "DESCRIPTION", true));
		suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

		Column cancelledColumn = new Column();
		cancelledColumn.setVisible(0);
		cancelledColumn.setModel("HRP.CANCELLED");

		Column cancelledDescColumn = new Column();
		cancelledDescColumn.setPickList(new PickListDescriptor(effectiveCodeSet,
		        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
		        new String[] { "CANCELLED" }, "DESCRIPTION", true));
		cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

		Column remarksColumn = new Column();
		remarksColumn.setModel("HRP.REMARKS");

		// Footer totals (aggregated columns)
		Column ttlRcvValSumColumn = new Column();
		// TTL_RCV_VAL_SUM adds up TTL_RCV_VAL over the master rows with no grouping column; the
		// footer label shows it. TTL_PAY_VAL_SUM below does the same for payments.
		ttlRcvValSumColumn.setModel("HRP.TTL_RCV_VAL");
		ttlRcvValSumColumn.setColumnName("TTL_RCV_VAL_SUM");
		ttlRcvValSumColumn.setAgg(new AggDescriptor(null, "TTL_RCV_VAL",
		        new SumAggOperator()));
		ttlRcvValSumColumn.setCalcType(2);

		Column ttlPayValSumColumn = new Column();
		ttlPayValSumColumn.setModel("HRP.TTL_PAY_VAL");
		ttlPayValSumColumn.setColumnName("TTL_PAY_VAL_SUM");
		ttlPayValSumColumn.setAgg(new AggDescriptor(null, "TTL_PAY_VAL",
		        new SumAggOperator()));
		ttlPayValSumColumn.setCalcType(2);

		// The master dataset must have all of its columns, including the pick-list and summary
		// columns, before it is opened.
		ds.setColumns(new Column[] { unitIdColumn, unitCodeColumn, unitNameColumn, hrpNumColumn,
		        docDateColumn, fsclDateColumn, cfCodeColumn, cfCodeDescColumn, haIdColumn,
		        haNumColumn, currIdColumn, currNameColumn, ttlRcvValColumn, ttlPayValColumn,
		        oprIdColumn, oprNumColumn, oprNameColumn, opTimeColumn, chkrIdColumn,
		        chkrNumColumn, chkrNameColumn, chkTimeColumn, acckIdColumn, acckNumColumn,
		        acckNameColumn, postTimeColumn, effectiveColumn, effectiveDescColumn,
		        progressColumn, progressDescColumn, suspendedColumn, suspendedDescColumn,
		        cancelledColumn, cancelledDescColumn, remarksColumn, ttlRcvValSumColumn,
		        ttlPayValSumColumn });

		ds.open();

		GridBagLayout gbl_footerExtendedPanel = new GridBagLayout();
		gbl_footerExtendedPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		footerExtendedPanel.setLayout(gbl_footerExtendedPanel);
		// Receipt line dataset: hidden item code, item description pick list, hidden line number,
		// value, remarks, and two summary columns.
		rcvDataSet = new StorageDataSet();
		Column rcvItemColumn = new Column();
		rcvItemColumn.setModel("HRP_RCV.CS_RCV_ITEM");
		rcvItemColumn.setVisible(0);
		Column rcvItemDescColumn = new Column();
		rcvItemDescColumn.setHeaderForeground(SystemColor.activeCaption);
		// The header colour matches the one used for the required HA_NUM label; item and value are
		// the two columns validateDetail requires.
		rcvItemDescColumn.setModel("SYS_CODE_DESC.CS_RCV_ITEM_DESC");
		rcvItemDescColumn.setPickList(new PickListDescriptor(rcvItemCodeSet, new String[] { "CODE" },
		        new String[] { "DESCRIPTION" }, new String[] { "CS_RCV_ITEM" }, "DESCRIPTION", true));
		Column rcvLineNumColumn = new Column();
		rcvLineNumColumn.setModel("HRP_RCV.LINE_NUM");
		rcvLineNumColumn.setVisible(0);
		Column rcvValColumn = new Column();
		rcvValColumn.setHeaderForeground(SystemColor.activeCaption);
		rcvValColumn.setModel("HRP_RCV.RCV_VAL");
		Column rcvRemarksColumn = new Column();
		rcvRemarksColumn.setModel("HRP_RCV.REMARKS");
		// highest line number, used to number new lines
		Column rcvMaxLineNumColumn = new Column();
		rcvMaxLineNumColumn.setVisible(0);
		// Takes the maximum of LINE_NUM over all rows of the set (no grouping), as a whole number
		// of up to six digits.
		rcvMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		rcvMaxLineNumColumn.setCalcType(2);
		rcvMaxLineNumColumn.setWidth(6);
		rcvMaxLineNumColumn.setScale(0);
		rcvMaxLineNumColumn.setPrecision(6);
		rcvMaxLineNumColumn.setDataType(10);
		rcvMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
		Column rcvValSumColumn = new Column();
		rcvValSumColumn.setModel("HRP_RCV.RCV_VAL");
		rcvValSumColumn.setColumnName("RCV_VAL_SUM");
		// RCV_VAL_SUM is the running total of line values shown under the receipts table.
		rcvValSumColumn.setAgg(new AggDescriptor(null, "RCV_VAL", new SumAggOperator()));
		rcvValSumColumn.setCalcType(2);
		rcvDataSet.setColumns(new Column[] { rcvItemColumn, rcvItemDescColumn, rcvLineNumColumn,
		        rcvValColumn, rcvRemarksColumn, rcvMaxLineNumColumn, rcvValSumColumn });
		rcvDataSet.open();
		// Payment line dataset, built the same way as the receipt set with HRP_PAY columns and
		// PAY_VAL_SUM.
		payDataSet = new StorageDataSet();
		Column payItemColumn = new Column();
		payItemColumn.setModel("HRP_PAY.CS_PAY_ITEM");
		payItemColumn.setVisible(0);
		Column payItemDescColumn = new Column();
		payItemDescColumn.setHeaderForeground(SystemColor.activeCaption);
		payItemDescColumn.setModel("SYS_CODE_DESC.CS_PAY_ITEM_DESC");
		payItemDescColumn.setPickList(new PickListDescriptor(payItemCodeSet, new String[] { "CODE" },
		        new String[] { "DESCRIPTION" }, new String[] { "CS_PAY_ITEM" }, "DESCRIPTION", true));
		Column payLineNumColumn = new Column();
		payLineNumColumn.setModel("HRP_PAY.LINE_NUM");
		payLineNumColumn.setVisible(0);
		Column payValColumn = new Column();
		payValColumn.setHeaderForeground(SystemColor.activeCaption);
		payValColumn.setModel("HRP_PAY.PAY_VAL");
		Column payRemarksColumn = new Column();
		payRemarksColumn.setModel("HRP_PAY.REMARKS");
		// highest line number, used to number new lines
		Column payMaxLineNumColumn = new Column();
		payMaxLineNumColumn.setVisible(0);
		payMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		payMaxLineNumColumn.setCalcType(2);
		payMaxLineNumColumn.setWidth(6);
		payMaxLineNumColumn.setScale(0);
		payMaxLineNumColumn.setPrecision(6);
		payMaxLineNumColumn.setDataType(10);
		payMaxLineNumColumn.setColumnName("MAX_LINE_NUM");
		Column payValSumColumn = new Column();
		payValSumColumn.setModel("HRP_PAY.PAY_VAL");
		payValSumColumn.setColumnName("PAY_VAL_SUM");
		payValSumColumn.setAgg(new AggDescriptor(null, "PAY_VAL", new SumAggOperator()));
		payValSumColumn.setCalcType(2);
		payDataSet.setColumns(new Column[] { payItemColumn, payItemDescColumn, payLineNumColumn,
		        payValColumn, payRemarksColumn, payMaxLineNumColumn, payValSumColumn });
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5 };
		masterPanel.setLayout(gridBagLayout);
		// formPane
		formPane.setResizeWeight(0.0);
		this.setTitle(DataModel.getDefault().getCaption("HRP"));
		// The record list is sized to roughly ten rows square, measured in table row heights.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable
		        .getRowHeight() * 10));
		// The base frame's single detail panel is taken out so the tabs added below take its
		// place.
		detailPane.remove(detailPanel);
		hrpNumLabel = new JLabel();
		hrpNumLabel.setText(DataModel.getDefault().getLabel("HRP.HRP_NUM"));
		masterPanel.add(hrpNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		hrpNumField = new JdbTextField();
		hrpNumField.setDataSet(masterDataSet);
		// The bill number is shown read-only; the masterComponents entry set in prepareData is
		// given to the base frame for this field.
		hrpNumField.setEditable(false);
		hrpNumField.setColumnName("HRP_NUM");
		hrpNumField.setColumns(10);
		masterPanel.add(hrpNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
		        0));
		docDateLabel = new JLabel();
		masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		docDateLabel.setText(DataModel.getDefault().getLabel("HRP.DOC_DATE"));
		docDateField = new JdbTextField();
		docDateField.setEditable(false);
		docDateField.setColumns(10);
		masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
		        0));
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		fsclDateLabel = new JLabel();
		masterPanel.add(fsclDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		fsclDateLabel.setText(DataModel.getDefault().getLabel("HRP.FSCL_DATE"));
		fsclDatePicker = new JdbDatePicker();
		((JTextField) fsclDatePicker.getTextEditor()).setColumns(8);
		masterPanel.add(fsclDatePicker, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
		        0));
		fsclDatePicker.setDataSet(masterDataSet);
		fsclDatePicker.setColumnName("FSCL_DATE");
		haNumLabel = new JLabel();
		haNumLabel.setText(DataModel.getDefault().getLabel("HA.HA_NUM"));
		// The highlight colour marks HA_NUM as a required field, matching the check in
		// validateMaster.
		haNumLabel.setForeground(SystemColor.activeCaption);
		masterPanel.add(haNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		haNumPanel = new JPanel();
		haNumPanel.setLayout(new BorderLayout());
		masterPanel.add(haNumPanel, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
		        0));
		haNumField = new JdbTextField();
		haNumField.setDataSet(masterDataSet);
		haNumField.setColumnName("HA_NUM");
		haNumPanel.add(haNumField);
		// The find button is bound to the same HA_NUM column as the text field beside it.
		haNumFindButton = new JdbButton();
		haNumFindButton.setDataSet(masterDataSet);
		haNumFindButton.setColumnName("HA_NUM");
		haNumFindButton.setMargin(new Insets(0, 0, 0, 0));
		haNumFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
		        "com/jalratro/workbench/resources/buttons/find.png")));
		haNumPanel.add(haNumFindButton, BorderLayout.EAST);
		currNameLabel = new JLabel();
		currNameLabel.setText(DataModel.getDefault().getLabel("CURR_TYPE.CURR_NAME"));
		masterPanel.add(currNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		currNameField = new JdbTextField();
		currNameField.setDataSet(masterDataSet);
		currNameField.setColumnName("CURR_NAME");
		currNameField.setEditable(false);
		masterPanel.add(currNameField, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
		        0));
		cfCodeLabel = new JLabel();
		cfCodeLabel.setText(DataModel.getDefault().getLabel("HRP.CF_CODE"));
		masterPanel.add(cfCodeLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		cfCodeComboBox = new JdbComboBox();
		cfCodeComboBox.setDataSet(masterDataSet);
		cfCodeComboBox.setColumnName("CF_CODE_DESC");
		// A prototype of eight characters fixes the combo box's preferred width, whatever the
		// loaded descriptions are.
		cfCodeComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		masterPanel.add(cfCodeComboBox, new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
		        0));
		basicInfoPanel = new JPanel();
		GridBagLayout gbl_basicInfoPanel = new GridBagLayout();
		gbl_basicInfoPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		gbl_basicInfoPanel.rowHeights = new int[] { 5, 0, 5, 0, 5 };
		basicInfoPanel.setLayout(gbl_basicInfoPanel);
		// Tab order is basic info, receipts, payments, then remarks.
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel,
		        null);
		totalRcvValLabel = new JLabel();
		totalRcvValLabel.setText(DataModel.getDefault().getLabel("HRP.TTL_RCV_VAL"));
		basicInfoPanel.add(totalRcvValLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		totalRcvValField = new JdbTextField();
		totalRcvValField.setEditable(false);
		totalRcvValField.setDataSet(masterDataSet);
		totalRcvValField.setColumnName("TTL_RCV_VAL");
		basicInfoPanel.add(totalRcvValField, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
		        0));
		totalPayValLabel = new JLabel();
		totalPayValLabel.setText(DataModel.getDefault().getLabel("HRP.TTL_PAY_VAL"));
		basicInfoPanel.add(totalPayValLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		totalPayValField = new JdbTextField();
		totalPayValField.setEditable(false);
		totalPayValField.setDataSet(masterDataSet);
		totalPayValField.setColumnName("TTL_PAY_VAL");
		basicInfoPanel.add(totalPayValField, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
		        0));
		opTimeLabel = new JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel("HRP.OP_TIME"));
		basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		opTimeField = new JdbTextField();
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setColumnName("OP_TIME");
		opTimeField.setEditable(false);
		opTimeField.setColumns(10);
		basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
		        0));
		chkTimeLabel = new JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel("HRP.CHK_TIME"));
		basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkTimeField = new JdbTextField();
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setColumns(10);
		chkTimeField.setEditable(false);
		chkTimeField.setColumnName("CHK_TIME");
		basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
		        0));
		postTimeLabel = new JLabel();
		postTimeLabel.setText(DataModel.getDefault().getLabel("HRP.POST_TIME"));
		basicInfoPanel.add(postTimeLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0,
		        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		postTimeField = new JdbTextField();
		postTimeField.setDataSet(masterDataSet);
		postTimeField.setColumns(10);
		postTimeField.setEditable(false);
		postTimeField.setColumnName("POST_TIME");
		basicInfoPanel.add(postTimeField, new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
		        0));
		basicInfoFillerPanel = new JPanel();
		// The filler spans all ten grid columns and takes the extra space, keeping the fields at
		// the top.
		basicInfoPanel.add(basicInfoFillerPanel, new GridBagConstraints(0, 4, 10, 1, 1.0, 1.0,
		        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0,
		        0));
		// rcvPanel
		rcvPanel = new JPanel();
		rcvPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("INCOME"), null, rcvPanel, null);
		rcvToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption(
		        "TOOL_BAR_OF"), DataModel.getDefault().getCaption("INCOME")));
		rcvPanel.add(rcvToolBar, BorderLayout.NORTH);
		rcvNewButton = new JButton();
		// Clearing the text after setAction leaves an icon-only button; its tooltip comes from the
		// action's SHORT_DESCRIPTION.
		rcvNewButton.setAction(rcvNewAction);
		rcvNewButton.setText("");
		rcvToolBar.add(rcvNewButton);
		rcvDeleteButton = new JButton();
		rcvDeleteButton.setAction(rcvDeleteAction);
		rcvDeleteButton.setText("");
		rcvToolBar.add(rcvDeleteButton);
		rcvClearButton = new JButton();
		rcvClearButton.setAction(rcvClearAction);
		rcvClearButton.setText("");
		rcvToolBar.add(rcvClearButton);
		rcvTableScrollPane = new TableScrollPane();
		rcvPanel.add(rcvTableScrollPane);
		rcvTable = new JdbTable();
		rcvTable.setName("hrpRcvTable");
		rcvTableScrollPane.setViewportView(rcvTable);
		// Preferred size is about 20 by 13 row heights, so it scales with the table font.
		rcvTableScrollPane.setPreferredSize(new Dimension(rcvTable.getRowHeight() * 20, rcvTable
		        .getRowHeight() * 13));
		rcvTable.setDataSet(rcvDataSet);
		rcvSouthPanel = new JPanel();
		rcvSouthPanel.setLayout(new BorderLayout());
		rcvPanel.add(rcvSouthPanel, BorderLayout.SOUTH);
		rcvSummaryPanel = new JPanel();
		GridBagLayout gbl_rcvSummaryPanel = new GridBagLayout();
		gbl_rcvSummaryPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		gbl_rcvSummaryPanel.rowHeights = new int[] { 5, 0, 5 };
		rcvSummaryPanel.setLayout(gbl_rcvSummaryPanel);
		rcvSouthPanel.add(rcvSummaryPanel, BorderLayout.WEST);
		rcvTotalLabel = new JLabel();
		rcvSummaryPanel.add(rcvTotalLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		rcvTotalLabel.setText(DataModel.getDefault().getLabel("SRP.TTL_RCV_VAL"));
		rcvTotalValueLabel = new JdbLabel();
		rcvTotalValueLabel.setDataSet(rcvDataSet);
		rcvTotalValueLabel.setColumnName("RCV_VAL_SUM");
		rcvSummaryPanel.add(rcvTotalValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// "0" is shown until the label's dataset binding supplies RCV_VAL_SUM.
		rcvTotalValueLabel.setText("0");
		rcvCountPanel = new JPanel();
		GridBagLayout gbl_rcvCountPanel = new GridBagLayout();
		gbl_rcvCountPanel.columnWidths = new int[] { 5, 0, 0, 5 };
		gbl_rcvCountPanel.rowHeights = new int[] { 5, 0, 5 };
		rcvCountPanel.setLayout(gbl_rcvCountPanel);
		rcvSouthPanel.add(rcvCountPanel, BorderLayout.EAST);
		rcvLineCountLabel = new JLabel();
		rcvLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		rcvCountPanel.add(rcvLineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		rcvRowCountLabel = new JLabel();
		rcvRowCountLabel.setText("0");
		rcvCountPanel.add(rcvRowCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// payPanel
		payPanel = new JPanel();
		payPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("OUTGO"), null, payPanel, null);
		payToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption(
		        "TOOL_BAR_OF"), DataModel.getDefault().getCaption("OUTGO")));
		payPanel.add(payToolBar, BorderLayout.NORTH);
		payNewButton = new JButton();
		payNewButton.setAction(payNewAction);
		payNewButton.setText("");
		payToolBar.add(payNewButton);
		payDeleteButton = new JButton();
		payDeleteButton.setAction(payDeleteAction);
		payDeleteButton.setText("");
		payToolBar.add(payDeleteButton);
		payClearButton = new JButton();
		payClearButton.setAction(payClearAction);
		payClearButton.setText("");
		payToolBar.add(payClearButton);
		payTableScrollPane = new TableScrollPane();
		payPanel.add(payTableScrollPane);
		payTable = new JdbTable();
		payTable.setName("hrpPayTable");
		payTableScrollPane.setViewportView(payTable);
		payTableScrollPane.setPreferredSize(new Dimension(payTable.getRowHeight() * 20, payTable
		        .getRowHeight() * 13));
		payTable.setDataSet(payDataSet);
		paySouthPanel = new JPanel();
		paySouthPanel.setLayout(new BorderLayout());
		payPanel.add(paySouthPanel, BorderLayout.SOUTH);
		paySummaryPanel = new JPanel();
		GridBagLayout gbl_paySummaryPanel = new GridBagLayout();
		gbl_paySummaryPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		gbl_paySummaryPanel.rowHeights = new int[] { 5, 0, 5 };
		paySummaryPanel.setLayout(gbl_paySummaryPanel);
		paySouthPanel.add(paySummaryPanel, BorderLayout.WEST);
		payTotalLabel = new JLabel();
		paySummaryPanel.add(payTotalLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		payTotalLabel.setText(DataModel.getDefault().getLabel("SRP.TTL_PAY_VAL"));
		payTotalValueLabel = new JdbLabel();
		payTotalValueLabel.setDataSet(payDataSet);
		payTotalValueLabel.setColumnName("PAY_VAL_SUM");
		paySummaryPanel.add(payTotalValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// "0" is shown until the label's dataset binding supplies PAY_VAL_SUM.
		payTotalValueLabel.setText("0");
		payCountPanel = new JPanel();
		GridBagLayout gbl_payCountPanel = new GridBagLayout();
		gbl_payCountPanel.columnWidths = new int[] { 5, 0, 0, 5 };
		gbl_payCountPanel.rowHeights = new int[] { 5, 0, 5 };
		payCountPanel.setLayout(gbl_payCountPanel);
		paySouthPanel.add(payCountPanel, BorderLayout.EAST);
		payLineCountLabel = new JLabel();
		payLineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		payCountPanel.add(payLineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		payRowCountLabel = new JLabel();
		payRowCountLabel.setText("0");
		payCountPanel.add(payRowCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		remarksPanel = new JPanel();
		remarksPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("HRP.REMARKS"), null, remarksPanel, null);
		remarksScrollPane = new JScrollPane();
		remarksPanel.add(remarksScrollPane);
		remarksTextArea = new JdbTextArea();
		remarksTextArea.setDataSet(masterDataSet);
		remarksTextArea.setColumnName("REMARKS");
		remarksScrollPane.setViewportView(remarksTextArea);
		footerEastPanel = new JPanel();
		GridBagLayout gridBagLayout_1 = new GridBagLayout();
		gridBagLayout_1.columnWidths = new int[] { 5, 0, 0, 0, 5, 0, 0, 5 };
		gridBagLayout_1.rowHeights = new int[] { 5, 0, 5 };
		footerEastPanel.setLayout(gridBagLayout_1);
		formFooterPanel.add(footerEastPanel, BorderLayout.EAST);
		confirmMenuItem = new JMenuItem();
		confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		// setAction replaces the item's text with the action's name, so the text set just before
		// is overridden here.
		confirmMenuItem.setAction(this.confirmAction);
		extOpMenu.add(confirmMenuItem);
		redoMenuItem = new JMenuItem();
		redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		redoMenuItem.setAction(this.redoAction);
		extOpMenu.add(redoMenuItem);
		extOpMenu.addSeparator();
		checkMenuItem = new JMenuItem();
		checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
		checkMenuItem.setAction(this.checkAction);
		extOpMenu.add(checkMenuItem);
		uncheckMenuItem = new JMenuItem();
		uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
		uncheckMenuItem.setAction(this.uncheckAction);
		extOpMenu.add(uncheckMenuItem);
		extOpMenu.addSeparator();
		postMenuItem = new JMenuItem();
		postMenuItem.setAction(this.postAction);
		// The text is set after setAction, so this item shows POST_ACCOUNT instead of the action's
		// "RUN" label.
		postMenuItem.setText(DataModel.getDefault().getCaption("POST_ACCOUNT"));
		extOpMenu.add(postMenuItem);
		unpostMenuItem = new JMenuItem();
		unpostMenuItem.setAction(this.unpostAction);
		// Also set after setAction, with the same reverse-of-posting caption the action builds.
		unpostMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption(
		        "REVERSE_ACTION"), DataModel.getDefault().getCaption("POST_ACCOUNT")));
		extOpMenu.add(unpostMenuItem);
		extOpMenu.addSeparator();
		suspendMenuItem = new JMenuItem();
		suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
		suspendMenuItem.setAction(this.suspendAction);
		extOpMenu.add(suspendMenuItem);
		resumeMenuItem = new JMenuItem();
		resumeMenuItem.setAction(this.resumeAction);
		resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
		extOpMenu.add(resumeMenuItem);
		extOpMenu.addSeparator();
		abolishMenuItem = new JMenuItem();
		abolishMenuItem.setAction(this.abolishAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		extOpMenu.add(abolishMenuItem);
		progressPanel = new JPanel();
		formFooterPanel.add(progressPanel, BorderLayout.WEST);
		progressDescLabel = new JdbLabel();
		progressPanel.add(progressDescLabel);
		progressDescLabel.setDataSet(masterDataSet);
		progressDescLabel.setColumnName("PROGRESS_DESC");
		// Shown in red beside the progress description; showRowStatus toggles it from the
		// CANCELLED flag.
		cancelledLabel = new JLabel();
		cancelledLabel.setForeground(SystemColor.RED);
		progressPanel.add(cancelledLabel);
		cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
		operatorPanel = new JPanel();
		GridBagLayout gridBagLayout_2 = new GridBagLayout();
		gridBagLayout_2.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
		gridBagLayout_2.rowHeights = new int[] { 5, 0, 5 };
		operatorPanel.setLayout(gridBagLayout_2);
		formFooterPanel.add(operatorPanel, BorderLayout.EAST);
		oprLabel = new JLabel();
		operatorPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");
		operatorPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel = new JdbLabel();
		operatorPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");
		chkrLabel = new JLabel();
		operatorPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
		JdbLabel chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");
		operatorPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel = new JdbLabel();
		operatorPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel.setDataSet(masterDataSet);
		chkrNameLabel.setColumnName("CHKR_NAME");
		acckLabel = new JLabel();
		operatorPanel.add(acckLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		acckLabel.setText(DataModel.getDefault().getLabel("ACCK"));
		acckNumLabel = new JdbLabel();
		acckNumLabel.setDataSet(masterDataSet);
		acckNumLabel.setColumnName("ACCK_NUM");
		operatorPanel.add(acckNumLabel, new GridBagConstraints(12, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		acckNameLabel = new JdbLabel();
		operatorPanel.add(acckNameLabel, new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		acckNameLabel.setDataSet(masterDataSet);
		acckNameLabel.setColumnName("ACCK_NAME");
		detailSummaryPanel = new JPanel();
		detailSummaryExtendedPanel.add(detailSummaryPanel, new GridBagConstraints(6, 1, 1, 1, 1.0,
		        0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0,
		        0));
		// Footer totals sum the receipt and payment totals across the master rows through the
		// TTL_*_SUM columns.
		footerTotalRcvLabel = new JLabel();
		footerTotalRcvLabel.setText(DataModel.getDefault().getLabel("HRP.TTL_RCV_VAL"));
		footerExtendedPanel.add(footerTotalRcvLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		totalRcvSumLabel = new JdbLabel();
		totalRcvSumLabel.setText("0");
		totalRcvSumLabel.setDataSet(masterDataSet);
		totalRcvSumLabel.setColumnName("TTL_RCV_VAL_SUM");
		footerExtendedPanel.add(totalRcvSumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		footerTotalPayLabel = new JLabel();
		footerTotalPayLabel.setText(DataModel.getDefault().getLabel("HRP.TTL_PAY_VAL"));
		footerExtendedPanel.add(footerTotalPayLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		totalPaySumLabel = new JdbLabel();
		totalPaySumLabel.setText("0");
		totalPaySumLabel.setDataSet(masterDataSet);
		totalPaySumLabel.setColumnName("TTL_PAY_VAL_SUM");
		footerExtendedPanel.add(totalPaySumLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		footerFillerPanel = new JPanel();
		footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
		        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Workflow action for posting; its own name is the generic "RUN" label, so the menu item sets
	 * its own caption.
	 */
	private class PostAction extends AbstractAction {
		PostAction() {
			super(DataModel.getDefault().getLabel("RUN"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Passes the frame's single instance so runBillAction's instanceof check picks "post".
			runBillAction(CashAccountRpBillFrame.this.postAction);
		}
	}

	private class UnpostAction extends AbstractAction {
		UnpostAction() {
			super(MessageFormat.format(DataModel.getDefault()
			        .getCaption("REVERSE_ACTION"), DataModel.getDefault()
			        .getCaption("POST_ACCOUNT")), null);
		}

		public void actionPerformed(ActionEvent e) {
			runBillAction(CashAccountRpBillFrame.this.unpostAction);
		}
	}

	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runBillAction(CashAccountRpBillFrame.this.confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runBillAction(CashAccountRpBillFrame.this.redoAction);
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runBillAction(CashAccountRpBillFrame.this.checkAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runBillAction(CashAccountRpBillFrame.this.uncheckAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runBillAction(CashAccountRpBillFrame.this.suspendAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runBillAction(CashAccountRpBillFrame.this.resumeAction);
		}
	}

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// yes/no question; anything but "yes" cancels
			if (JOptionPane.showConfirmDialog(CashAccountRpBillFrame.this,
			        MessageFormat.format(DataModel.getDefault().getSentence(
			                "MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault()
			                .getCaption("HRP")), CashAccountRpBillFrame.this
			                .getTitle(), 0,
			        3) != 0)
				return;
			// Reached only when the user confirms the prompt above.
			runBillAction(CashAccountRpBillFrame.this.abolishAction);
		}
	}

	/**
	 * Field initializers run before the constructor body, so this action and the other detail
	 * actions exist by the time initComponents attaches them to buttons.
	 */
	private HrpRcvNewAction rcvNewAction = new HrpRcvNewAction();

	private class HrpRcvNewAction extends AbstractAction {
		HrpRcvNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			// The icon is loaded only outside a GUI designer, where the class-loader resource may
			// be unavailable.
			if (!Beans.isDesignTime())
				putValue(
				        Action.SMALL_ICON,
				        new ImageIcon(
				                getClass()
				                        .getClassLoader()
				                        .getResource(
				                                "com/jalratro/workbench/resources/buttons/addDetail.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
			        .getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			try {
				// insertRow(false) adds the new line after the current row.
				rcvDataSet.insertRow(false);
			}
			catch (DataSetException ex) {
				// An insert failure goes to any registered dataset exception listeners, with
				// rcvTable as the component; with no listeners it is rethrown.
				if (DataSetException.getExceptionListeners() != null)
					DataSetException
					        .getExceptionListeners()
					        .dispatch(
					                new ExceptionEvent(rcvDataSet,
					                        rcvTable, ex));
				else
					throw ex;
			}
		}
	}

	private HrpRcvDeleteAction rcvDeleteAction = new HrpRcvDeleteAction();

	private class HrpRcvDeleteAction extends AbstractAction {
		HrpRcvDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime())
				putValue(
				        Action.SMALL_ICON,
				        new ImageIcon(
				                getClass()
				                        .getClassLoader()
				                        .getResource(
				                                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
			        .getCaption("DELETE_LINE"));
		}

		/**
		 * Deletes every selected line when several are selected. Handles are collected first
		 * because each delete shifts later positions: with rows 2 and 4 selected, deleting 2 would
		 * move the old row 4 to position 3.
		 */
		public void actionPerformed(ActionEvent e) {
			if (rcvTable.getSelectedRowCount() > 1) {
				int[] rows = rcvTable.getSelectedRows();
				long[] rowHandles = new long[rows.length];
				for (int i = 0; i < rows.length; i++) {
					rcvDataSet.goToRow(rows[i]);
					rowHandles[i] = rcvDataSet.getInternalRow();
				}
				for (long rowHandle : rowHandles) {
					rcvDataSet.goToInternalRow(rowHandle);
					rcvDataSet.deleteRow();
				}
			}
			else
				rcvDataSet.deleteRow();
		}
	}

	private HrpRcvClearAction rcvClearAction = new HrpRcvClearAction();

	private class HrpRcvClearAction extends AbstractAction {
		HrpRcvClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime())
				putValue(
				        Action.SMALL_ICON,
				        new ImageIcon(
				                getClass()
				                        .getClassLoader()
				                        .getResource(
				                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
			        .getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// Removes every receipt line of the current bill in one call.
			rcvDataSet.deleteAllRows();
		}
	}

	private HrpPayNewAction payNewAction = new HrpPayNewAction();

	private class HrpPayNewAction extends AbstractAction {
		HrpPayNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			if (!Beans.isDesignTime())
				putValue(
				        Action.SMALL_ICON,
				        new ImageIcon(
				                getClass()
				                        .getClassLoader()
				                        .getResource(
				                                "com/jalratro/workbench/resources/buttons/addDetail.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
			        .getCaption("NEW_LINE"));
		}

		/**
		 * Same insert behaviour as the receipt action, on the payment grid.
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				payDataSet.insertRow(false);
			}
			catch (DataSetException ex) {
				// Payment insert failures go to the same listeners, with payTable as the
				// component.
				if (DataSetException.getExceptionListeners() != null)
					DataSetException
					        .getExceptionListeners()
					        .dispatch(
					                new ExceptionEvent(payDataSet,
					                        payTable, ex));
				else
					throw ex;
			}
		}
	}

	private HrpPayDeleteAction payDeleteAction = new HrpPayDeleteAction();

	private class HrpPayDeleteAction extends AbstractAction {
		HrpPayDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime())
				putValue(
				        Action.SMALL_ICON,
				        new ImageIcon(
				                getClass()
				                        .getClassLoader()
				                        .getResource(
				                                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
			        .getCaption("DELETE_LINE"));
		}

		/**
		 * Same two-pass delete as for receipts: internal handles first, then deletes, so shifting
		 * positions cannot hit the wrong line.
		 */
		public void actionPerformed(ActionEvent e) {
			if (payTable.getSelectedRowCount() > 1) {
				int[] rows = payTable.getSelectedRows();
				long[] rowHandles = new long[rows.length];
				for (int i = 0; i < rows.length; i++) {
					payDataSet.goToRow(rows[i]);
					rowHandles[i] = payDataSet.getInternalRow();
				}
				for (long rowHandle : rowHandles) {
					payDataSet.goToInternalRow(rowHandle);
					payDataSet.deleteRow();
				}
			}
			else
				payDataSet.deleteRow();
		}
	}

	private HrpPayClearAction payClearAction = new HrpPayClearAction();

	private class HrpPayClearAction extends AbstractAction {
		HrpPayClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime())
				putValue(
				        Action.SMALL_ICON,
				        new ImageIcon(
				                getClass()
				                        .getClassLoader()
				                        .getResource(
				                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
			        .getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			// Removes every payment line of the current bill.
			payDataSet.deleteAllRows();
		}
	}
}
