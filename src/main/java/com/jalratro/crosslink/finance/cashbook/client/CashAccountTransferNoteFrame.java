/*
 * Edits notes that move a value from one unit's cash account to another unit's cash account, and
 * moves those notes through a status workflow. Column listeners set up in buildComponents turn
 * typed or picked unit codes and account numbers into ids, names and a currency, using one-shot
 * record caches that the pickers fill. showRowStatus enables nine actions from PROGRESS,
 * SUSPENDED, CANCELLED and privilege checks. runAction calls the matching remote method through
 * the shared worker and reloads the returned rows in its hook. prepareData and prepared load code
 * lists in a fixed order, and validateMaster holds the rules for the master row.
 */
package com.jalratro.crosslink.finance.cashbook.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.finance.cashbook.intf.CashAccountTransferNote;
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
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The frame overrides protected methods of MasterDetailFrame and keeps its own state in the fields
 * below: data bound to the master dataset, lookup tables for pick lists, one-shot picker caches
 * and the two currency ids. It uses several inherited members without declaring them here, such as
 * masterDataSet, listTable, worker, masterLoading, extOpMenu, keyColumns and entityClass.
 */
public class CashAccountTransferNoteFrame extends MasterDetailFrame {
    /**
     * Each action is created once per frame. The menu items take it through setAction,
     * showRowStatus toggles its enabled state, and runAction chooses the remote method from its
     * class. The menu items and the workflow logic therefore always act on the same objects.
     */
    private AbolishAction abolishAction = new AbolishAction();
    private CheckAction checkAction = new CheckAction();
    private ConfirmAction confirmAction = new ConfirmAction();
    private PostAction postAction = new PostAction();
    private RedoAction redoAction = new RedoAction();
    private ResumeAction resumeAction = new ResumeAction();
    private SuspendAction suspendAction = new SuspendAction();
    private UncheckAction uncheckAction = new UncheckAction();
    private UnpostAction unpostAction = new UnpostAction();
    private javax.swing.JMenuItem abolishMenuItem;
    private javax.swing.JPanel spacerPanel;
    private javax.swing.JPanel basicInfoPanel;
    private javax.swing.JLabel cancelLabel;
    private javax.swing.JMenuItem checkMenuItem;
    private com.borland.dbswing.JdbLabel checkerNameLabel;
    private javax.swing.JLabel checkerLabel;
    private com.borland.dbswing.JdbTextField checkTimeField;
    private javax.swing.JLabel checkTimeLabel;
    private javax.swing.JMenuItem confirmMenuItem;
    private com.borland.dbswing.JdbTextField cpdDocNumField;
    private javax.swing.JLabel cpdDocNumLabel;
    private com.borland.dbswing.JdbTextField cpdDocTypeField;
    private javax.swing.JLabel cpdDocTypeLabel;
    private com.borland.dbswing.JdbTextField cpdDocUnitCodeField;
    private javax.swing.JLabel cpdDocUnitCodeLabel;
    private com.borland.dbswing.JdbTextField cpdDocUnitNameField;
    private javax.swing.JLabel cpdDocUnitNameLabel;
    private com.borland.dbswing.JdbTextField currNameField;
    private javax.swing.JLabel currNameLabel;
    private com.borland.dbswing.JdbTextField docDateField;
    private javax.swing.JLabel docDateLabel;
    private javax.swing.JPanel footerSpacerPanel;
    private javax.swing.JPanel statusPanel;
    private javax.swing.JPanel approvalPanel;
    /**
     * Hands a picked from-account over to its change listener. customEdit stores the dialog's
     * first record, validate reuses it only if its HA_NUM equals the new value, and validate then
     * sets it back to null. It holds a record only between those two calls.
     */
    private Record fromHaRecord;
    /**
     * Hands a picked from-unit over to the from-unit change listener. It is reused only when its
     * UNIT_CODE equals the value being validated, and it is cleared once the listener has written
     * the unit columns.
     */
    private Record fromUnitRecord;
    private com.borland.dbswing.JdbDatePicker fiscalDatePicker;
    private javax.swing.JLabel fiscalDateLabel;
    private com.borland.dbswing.JdbButton fromUnitFindButton;
    private com.borland.dbswing.JdbTextField fromUnitCodeField;
    private javax.swing.JLabel fromUnitCodeLabel;
    private javax.swing.JPanel fromUnitPanel;
    private com.borland.dbswing.JdbButton fromHaFindButton;
    private com.borland.dbswing.JdbTextField fromHaNumField;
    private javax.swing.JLabel fromHaNumLabel;
    private javax.swing.JPanel fromHaPanel;
    private com.borland.dbswing.JdbButton toUnitFindButton;
    private com.borland.dbswing.JdbTextField toUnitCodeField;
    private javax.swing.JLabel toUnitCodeLabel;
    private javax.swing.JPanel toUnitPanel;
    private com.borland.dbswing.JdbButton toHaFindButton;
    private com.borland.dbswing.JdbTextField toHaNumField;
    private javax.swing.JLabel toHaNumLabel;
    private javax.swing.JPanel toHaPanel;
    private com.borland.dbswing.JdbTextField valField;
    private javax.swing.JLabel valLabel;
    private com.borland.dbswing.JdbTextField htnNumField;
    private javax.swing.JLabel htnNumLabel;
    private com.borland.dbswing.JdbLabel oprNameLabel;
    private com.borland.dbswing.JdbLabel oprNumLabel;
    private javax.swing.JLabel oprLabel;
    private com.borland.dbswing.JdbTextField opTimeField;
    private javax.swing.JLabel opTimeLabel;
    private com.borland.dbswing.JdbLabel acckNameLabel;
    private javax.swing.JLabel acckLabel;
    private com.borland.dbswing.JdbTextField postTimeField;
    private javax.swing.JLabel postTimeLabel;
    private com.borland.dbswing.JdbLabel progressDescLabel;
    private com.borland.dbswing.JdbTextArea remarksArea;
    private javax.swing.JScrollPane remarksScrollPane;
    private javax.swing.JPanel remarksPanel;
    private javax.swing.JMenuItem postMenuItem;
    private javax.swing.JMenuItem redoMenuItem;
    private javax.swing.JMenuItem unpostMenuItem;
    private javax.swing.JMenuItem resumeMenuItem;
    private javax.swing.JMenuItem suspendMenuItem;
    private javax.swing.JMenuItem uncheckMenuItem;
    /**
     * To-side counterpart of fromHaRecord. MasterDataSetToHaNumColumnCustomEditListener sets it,
     * and MasterDataSetToHaNumColumnChangeListener reads and clears it, keyed by HA_NUM.
     */
    private Record toHaRecord;
    /**
     * To-side counterpart of fromUnitRecord. The to-unit picker sets it, and the to-unit change
     * listener reuses and clears it, keyed by UNIT_CODE.
     */
    private Record toUnitRecord;
    /**
     * These lookup datasets feed the pick lists on the description and currency columns. They are
     * created empty in buildComponents and filled in prepared from the record sets that
     * prepareData returns.
     */
    private StorageDataSet progressDataSet;
    private StorageDataSet booleanDataSet;
    private StorageDataSet currencyDataSet;
    /**
     * Currency ids of the two accounts. The account change listeners set them while the user
     * edits, and validateMaster sets them again from fresh lookups just before comparing them. The
     * comparison therefore never depends on values left over from editing.
     */
    private BigDecimal fromCurrId;
    private BigDecimal toCurrId;
    /**
     * Code lists for the from and to CF pick lists. prepareData loads both from the same CF_CODE
     * code table, but each list has its own dataset.
     */
    private StorageDataSet fromCfCodeDataSet;
    private javax.swing.JLabel fromCfCodeLabel;
    private com.borland.dbswing.JdbComboBox fromCfCodeCombo;
    private StorageDataSet toCfCodeDataSet;
    private javax.swing.JLabel toCfCodeLabel;
    private com.borland.dbswing.JdbComboBox toCfCodeCombo;
    /**
     * Number of days covered by the default DOC_DATE filter. prepareData overwrites it from a
     * system parameter when that parameter parses as an integer. initializeFilter acts only on a
     * value above zero, so the initial -1 means no default range.
     */
    private int docFilterDays = -1;

    /**
     * An exception from buildComponents is printed and not rethrown. Construction then continues
     * with pack and with enabling the hyperlink on the CPD number label.
     */
    public CashAccountTransferNoteFrame() {
        // These bounds are only a starting size, because pack() then resizes the frame to fit its
        // components.
        setBounds(0, 0, 730, 660);

        try {
            buildComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        pack();
        UIHelper.enableHyperlink(this.cpdDocNumLabel, true);
    }

    /**
     * One picker object is bound to the three personnel conditions, so the same dialog opens for
     * operator, checker and ACCK filters. The condition name is checked again inside pick, so a
     * name outside these three yields no value.
     */
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems,
                                        new String[] { "OPR_NUM", "CHKR_NUM",
                                        "ACCK_NUM" },
                                        new ConditionValuePickable() {
            // Produces a value for the condition and reports whether it did. The result is true
            // exactly when value is non-null after the dialog, and only then is the holder
            // overwritten.
            public boolean pick(ConditionItem conditionItem,
                                VariantHolder valueHolder) {
                RecordSet userRecords;
                Object value = null;

                // The same personnel picker serves the operator, checker and ACCK conditions, each
                // matched by personnel number.
                if (conditionItem.name.equals("OPR_NUM") ||
                        conditionItem.name.equals("CHKR_NUM") ||
                        conditionItem.name.equals("ACCK_NUM")) {
                    // The dialog is limited by the OWNER_ID taken from the session environment,
                    // and the remaining arguments are passed as they stand. A null result is
                    // handled as a cancelled pick.
                    userRecords = SysOwnerPersonnelSelectDialog.select(CashAccountTransferNoteFrame.this,
                            (BigDecimal) Consumer.getDefaultConsumer()
                            .getEnv("OWNER_ID"),
                            "US",
                            null,
                            true, true);

                    if (userRecords != null) {
                        // When more than one person is picked, the condition value becomes an
                        // array of personnel numbers. When one person is picked, it is a single
                        // string. A cancelled dialog leaves the holder unchanged and returns
                        // false.
                        if (userRecords.recordCount() > 1) {
                            // The array length equals the record count, and slot i takes PRSNL_NUM
                            // from record i, so the order of the picks is kept. Example: picking
                            // three people yields a String[3] holding their three personnel
                            // numbers.
                            value = new String[userRecords.recordCount()];

                            for (int i = 0; i < userRecords.recordCount(); i ++) {
                                ((String[]) value)[i] =
                                        userRecords
                                        .getRecord(i).getField("PRSNL_NUM")
                                        .getString();
                            }
                        } else {
                            // A single pick is stored as a plain String, not as a one-element
                            // array. Code that reads the condition value must therefore handle
                            // both shapes.
                            value = userRecords.getRecord(0).getField("PRSNL_NUM")
                                     .getString();
                        }
                    }
                }

                // value stays null when the dialog is cancelled or the condition name is not one
                // of the three handled. In either case the holder keeps whatever value it already
                // had.
                if (value != null) {
                    valueHolder.value = value;
                }

                if (value != null) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Sets the four inherited capability flags, one privilege name each. The same moduleIdHolder
     * is passed to all four calls, and its contents are not read afterwards in this method. Any
     * exception from SysUserPaHelper.validate propagates to the caller.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder moduleIdHolder = new VariantHolder();

        // All four privileges are checked with an unknown id, so they apply to the whole function
        // rather than to a particular unit.
        canView = SysUserPaHelper.validate(null,
                                           "CASH_ACCOUNT_TRANSFER_NOTE_VIEW",
                                           Global.UNKNOWN_ID,
                                           moduleIdHolder);
        canInsert = SysUserPaHelper.validate(null,
                                             "CASH_ACCOUNT_TRANSFER_NOTE_ADD",
                                             Global.UNKNOWN_ID,
                                             moduleIdHolder);
        canModify = SysUserPaHelper.validate(null,
                                             "CASH_ACCOUNT_TRANSFER_NOTE_MODIFY",
                                             Global.UNKNOWN_ID,
                                             moduleIdHolder);
        canDelete = SysUserPaHelper.validate(null,
                                             "CASH_ACCOUNT_TRANSFER_NOTE_DELETE",
                                             Global.UNKNOWN_ID,
                                             moduleIdHolder);
    }
    
    /**
     * No detail dataset is created in this frame. The tabs built in buildComponents bind only to
     * masterDataSet columns, so there is nothing to link.
     */
    protected void linkDetailDataSets() {
        // Do nothing.
    }

    /**
     * Runs the base status update first and then, for an empty list with no new row, overrides
     * every workflow action to disabled. runAction's hook also calls this after results are
     * reloaded, so the action states follow the returned data.
     */
    protected void showStatus() {
        super.showStatus();

        // When the list holds no rows and no new row is being entered, every workflow action is
        // turned off, because there is no current row to read its progress from.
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
     * Computes the nine enabled flags for the current row, or for the whole selection, and applies
     * them to the action objects. Example for one row in CK that is neither suspended nor
     * cancelled, with every privilege granted: uncheck, post, suspend and abolish are enabled,
     * while confirm, redo, check, resume and unpost are disabled.
     */
    protected void showRowStatus() {
        // The progress codes used in this method are PG, CN, CK and PS. Confirm needs PG. Redo and
        // check need CN. Uncheck and post need CK. Unpost needs PS. Abolish is allowed in PG, CN
        // or CK. Suspend is allowed in any state except PS. Every action except resume also needs
        // the row to be neither suspended nor cancelled, and resume needs the row to be suspended.
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet
                .getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet
                .getString("CANCELLED"));
        cancelLabel.setVisible(cancelled);

        boolean confirmEnabled = false;
        boolean redoEnabled = false;
        boolean checkEnabled = false;
        boolean uncheckEnabled = false;
        boolean suspendEnabled = false;
        boolean resumeEnabled = false;
        boolean abolishEnabled = false;
        boolean postEnabled = false;
        boolean unpostEnabled = false;

        // One holder is reused for every privilege call in this method, and its contents are never
        // read here.
        VariantHolder moduleIdHolder = new VariantHolder();

        // While the current row has unsaved edits, every workflow action stays disabled, because
        // all flags keep their initial false value.
        if (!isModified()) {
            // The multi-row branch is taken only when more than one list row is selected. With one
            // row or none selected, the else branch uses the current dataset row as it stands.
            if (listTable.getSelectedRowCount() > 1) {
                // During the loop, masterLoading is set and dataset events are turned off. This
                // keeps moving the cursor across the selected rows from triggering row-change
                // handling, including this method, again.
                boolean oldMasterLoading = masterLoading;
                masterLoading = true;
                masterDataSet.enableDataSetEvents(false);

                // The cursor is saved by position here, whereas runAction saves an internal row
                // id. The loop only moves the cursor and changes no data, and the finally block
                // returns to this position.
                int oldRow = masterDataSet.getRow();

                try {
                    // These are list positions, and they are passed to goToRow directly. The code
                    // thus treats a list position and a dataset row position as the same index.
                    int[] rows = listTable.getSelectedRows();

                    // Example: two selected rows, one in PG and one in CN, both neither suspended
                    // nor cancelled, with all privileges granted. Confirm turns false at the CN
                    // row, and redo and check turn false at the PG row. Suspend and abolish stay
                    // true, while resume, uncheck, post and unpost end false.
                    confirmEnabled = true;
                    redoEnabled = true;
                    checkEnabled = true;
                    uncheckEnabled = true;
                    suspendEnabled = true;
                    resumeEnabled = true;
                    abolishEnabled = true;
                    // Post and unpost start as false here. Because each later step only AND-s with
                    // the previous value, both stay disabled for any multi-row selection.
                    postEnabled = false;
                    unpostEnabled = false;

                    // For a multi-row selection, every flag starts as true and is AND-ed across
                    // all rows. An action ends up enabled only if every selected row allows it.
                    for (int row : rows) {
                        // Because events are off, this move does not start row-change handling.
                        // Each pass reads PROGRESS, SUSPENDED and CANCELLED again from the row it
                        // lands on.
                        masterDataSet.goToRow(row);

                        progress = masterDataSet.getString("PROGRESS");
                        suspended = BoolStr.getBoolean(masterDataSet
                                .getString("SUSPENDED"));
                        cancelled = BoolStr.getBoolean(masterDataSet
                                .getString("CANCELLED"));

                        // The && chain short-circuits. Once a flag is false, the state tests and
                        // the privilege call for that flag are skipped for every later row, so
                        // each privilege is checked at most once per selected row and often fewer
                        // times.
                        confirmEnabled = confirmEnabled &&
                                progress.equals("PG") &&
                                !suspended &&
                                !cancelled &&
                                SysUserPaHelper.validate(null,
                                "CASH_ACCOUNT_TRANSFER_NOTE_CONFIRM",
                                Global.UNKNOWN_ID, moduleIdHolder);
                        redoEnabled = redoEnabled && progress.equals("CN") &&
                                !suspended &&
                                !cancelled &&
                                SysUserPaHelper.validate(null,
                                "CASH_ACCOUNT_TRANSFER_NOTE_REDO",
                                Global.UNKNOWN_ID, moduleIdHolder);
                        checkEnabled = checkEnabled && progress.equals("CN") &&
                                !suspended &&
                                !cancelled &&
                                SysUserPaHelper.validate(null,
                                "CASH_ACCOUNT_TRANSFER_NOTE_CHECK",
                                Global.UNKNOWN_ID, moduleIdHolder);
                        uncheckEnabled = uncheckEnabled &&
                                progress.equals("CK") && !suspended &&
                                !cancelled &&
                                SysUserPaHelper.validate(null,
                                "CASH_ACCOUNT_TRANSFER_NOTE_UNCHECK",
                                Global.UNKNOWN_ID, moduleIdHolder);
                        // Suspend is not tied to PG, CN or CK. It only excludes PS, so a selection
                        // that mixes those three states can still be suspended together.
                        suspendEnabled = suspendEnabled && !suspended &&
                                !cancelled &&
                                !progress.equals("PS") &&
                                SysUserPaHelper.validate(null,
                                "CASH_ACCOUNT_TRANSFER_NOTE_SUSPEND",
                                Global.UNKNOWN_ID, moduleIdHolder);
                        // Resume does not look at PROGRESS. It needs only a suspended row that is
                        // not cancelled, in whatever workflow state.
                        resumeEnabled = resumeEnabled && suspended &&
                                !cancelled &&
                                SysUserPaHelper.validate(null,
                                "CASH_ACCOUNT_TRANSFER_NOTE_RESUME",
                                Global.UNKNOWN_ID, moduleIdHolder);
                        // Abolish tests CANCELLED and PROGRESS but not SUSPENDED. A suspended note
                        // in PG, CN or CK can therefore still pass this test.
                        abolishEnabled = abolishEnabled &&
                                !cancelled &&
                                (progress.equals("PG") ||
                                progress.equals("CN") ||
                                progress.equals("CK")) &&
                                SysUserPaHelper.validate(null,
                                "CASH_ACCOUNT_TRANSFER_NOTE_ABOLISH",
                                Global.UNKNOWN_ID, moduleIdHolder);
                        // Because postEnabled entered the loop as false, this AND keeps it false,
                        // and the privilege call for POST is never reached in the multi-row case.
                        postEnabled = postEnabled && progress.equals("CK") &&
                                !suspended &&
                                !cancelled &&
                                SysUserPaHelper.validate(null,
                                "CASH_ACCOUNT_TRANSFER_NOTE_POST",
                                Global.UNKNOWN_ID, moduleIdHolder);
                        // Same as post: unpostEnabled starts false for a multi-row selection, so
                        // this expression short-circuits at its first operand on every row.
                        unpostEnabled = unpostEnabled &&
                                progress.equals("PS") &&
                                !suspended &&
                                !cancelled &&
                                SysUserPaHelper.validate(null,
                                "CASH_ACCOUNT_TRANSFER_NOTE_UNPOST",
                                Global.UNKNOWN_ID, moduleIdHolder);
                    }
                } finally {
                    // The finally block returns to the row that was current before the loop and
                    // restores events and the loading flag, even if a privilege check throws.
                    masterDataSet.goToRow(oldRow);
                    // Events are turned back on only after the cursor is back on the saved row.
                    // The restore itself therefore does not fire row-change handling.
                    masterDataSet.enableDataSetEvents(true);
                    masterLoading = oldMasterLoading;
                }
            } else {
                // The single-row path applies the same state and privilege rules once, to the row
                // under the cursor, without moving it. Unlike the multi-row path, post and unpost
                // can be enabled here.
                confirmEnabled = progress.equals("PG") &&
                        !suspended && !cancelled &&
                        SysUserPaHelper.validate(null,
                        "CASH_ACCOUNT_TRANSFER_NOTE_CONFIRM", Global.UNKNOWN_ID,
                        moduleIdHolder);
                redoEnabled = progress.equals("CN") && !suspended && !cancelled &&
                        SysUserPaHelper.validate(null,
                        "CASH_ACCOUNT_TRANSFER_NOTE_REDO", Global.UNKNOWN_ID,
                        moduleIdHolder);
                checkEnabled = progress.equals("CN") && !suspended && !cancelled &&
                        SysUserPaHelper.validate(null,
                        "CASH_ACCOUNT_TRANSFER_NOTE_CHECK", Global.UNKNOWN_ID,
                        moduleIdHolder);
                uncheckEnabled = progress.equals("CK") && !suspended && !cancelled &&
                        SysUserPaHelper.validate(null,
                        "CASH_ACCOUNT_TRANSFER_NOTE_UNCHECK", Global.UNKNOWN_ID,
                        moduleIdHolder);
                // Example: a PS row that is neither suspended nor cancelled gets suspend false and
                // unpost true, provided the UNPOST privilege passes.
                suspendEnabled = !suspended && !cancelled && !progress.equals("PS") &&
                        SysUserPaHelper.validate(null,
                        "CASH_ACCOUNT_TRANSFER_NOTE_SUSPEND", Global.UNKNOWN_ID,
                        moduleIdHolder);
                resumeEnabled = suspended && !cancelled &&
                        SysUserPaHelper.validate(null,
                        "CASH_ACCOUNT_TRANSFER_NOTE_RESUME", Global.UNKNOWN_ID,
                        moduleIdHolder);
                // Example: a cancelled note gets abolish false in every state, and a PS note gets
                // it false even when it is not cancelled.
                abolishEnabled = !cancelled &&
                        (progress.equals("PG") || progress.equals("CN") ||
                        progress.equals("CK")) &&
                        SysUserPaHelper.validate(null,
                        "CASH_ACCOUNT_TRANSFER_NOTE_ABOLISH", Global.UNKNOWN_ID,
                        moduleIdHolder);
                postEnabled = progress.equals("CK") && !suspended && !cancelled &&
                        SysUserPaHelper.validate(null,
                        "CASH_ACCOUNT_TRANSFER_NOTE_POST", Global.UNKNOWN_ID,
                        moduleIdHolder);
                unpostEnabled = progress.equals("PS") && !suspended && !cancelled &&
                        SysUserPaHelper.validate(null,
                        "CASH_ACCOUNT_TRANSFER_NOTE_UNPOST", Global.UNKNOWN_ID,
                        moduleIdHolder);
            }
        }

        // Each action is set to the opposite state first and then to the computed one.
        // AbstractAction fires a property change only when the enabled value actually changes, so
        // this pair makes every bound menu item receive an event even when the state stays the
        // same.
        confirmAction.setEnabled(!confirmEnabled);
        confirmAction.setEnabled(confirmEnabled);
        redoAction.setEnabled(!redoEnabled);
        redoAction.setEnabled(redoEnabled);
        checkAction.setEnabled(!checkEnabled);
        checkAction.setEnabled(checkEnabled);
        uncheckAction.setEnabled(!uncheckEnabled);
        uncheckAction.setEnabled(uncheckEnabled);
        suspendAction.setEnabled(!suspendEnabled);
        suspendAction.setEnabled(suspendEnabled);
        resumeAction.setEnabled(!resumeEnabled);
        resumeAction.setEnabled(resumeEnabled);
        abolishAction.setEnabled(!abolishEnabled);
        abolishAction.setEnabled(abolishEnabled);
        postAction.setEnabled(!postEnabled);
        postAction.setEnabled(postEnabled);
        unpostAction.setEnabled(!unpostEnabled);
        unpostAction.setEnabled(unpostEnabled);
    }

    /**
     * Each bound is written only if the filter dataset has that column, because hasColumn returns
     * null for a missing column. A filter without DOC_DATE range columns is left untouched.
     */
    protected void initializeFilter(DataSet filterDataSet) {
        // The default of -1 is kept when the parameter is missing or cannot be parsed. Any value
        // of zero or less leaves the date filter unset.
        if (docFilterDays > 0) {
            // One Calendar serves both bounds. The to-date is written before add moves the
            // calendar back for the from-date, so swapping the two blocks would put the earlier
            // date into both bounds.
            Calendar today = Calendar.getInstance();
            String toFieldName = "DOC_DATE#TO_DATE";

            if (filterDataSet.hasColumn(toFieldName) != null) {
                filterDataSet.setDate(toFieldName,
                                      new java.sql.Date(today
                        .getTimeInMillis()));
            }

            String fromFieldName = "DOC_DATE#FROM_DATE";

            if (filterDataSet.hasColumn(fromFieldName) != null) {
                // The from-date is moved back by (days - 1), so the filter range includes today.
                // For example, 7 days gives today minus 6 up to today, which is seven calendar
                // dates.
                today.add(Calendar.DATE, -(docFilterDays - 1));
                filterDataSet.setDate(fromFieldName,
                                      new java.sql.Date(today
                        .getTimeInMillis()));
            }
        }
    }

    /**
     * Only notes in PG that are neither suspended nor cancelled can be edited.
     */
    protected boolean canModifyRow() {
        // Unlike showRowStatus, this reads only the current row's status columns. It does not look
        // at isModified or at privileges.
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet
                .getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet
                .getString("CANCELLED"));

        if (progress.equals("PG") && !suspended && !cancelled) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletion is also allowed in CN, not only in PG, provided the note is neither suspended nor
     * cancelled.
     */
    protected boolean canDeleteRow() {
        // Example: a CN note that is neither suspended nor cancelled can be deleted. A CK note, or
        // a suspended CN note, cannot.
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet
                .getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet
                .getString("CANCELLED"));

        if ((progress.equals("PG") || progress.equals("CN")) &&
                !suspended && !cancelled) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Defines every master column and opens the dataset, then builds the master panel, the
     * basic-information and remarks tabs, the workflow menu and the footer. Fields, pick lists and
     * listeners refer to columns by the text after the dot in each model string, for example
     * FROM_HA_ID for HTN.FROM_HA_ID.
     */
    private void buildComponents() throws Exception {
        // The local variable points at the inherited master dataset, so every setDataSet call
        // below binds to the frame's own dataset.
        StorageDataSet masterDataSet = this.masterDataSet;
        // The five lookup datasets are created empty here so that the pick-list descriptors below
        // can refer to them. Their rows arrive only later, in prepared.
        booleanDataSet = new StorageDataSet();
        currencyDataSet = new StorageDataSet();
        progressDataSet = new StorageDataSet();
        fromCfCodeDataSet = new StorageDataSet();
        toCfCodeDataSet = new StorageDataSet();

        Column column;

        // Hidden id columns sit next to the visible code and name columns. The change listeners
        // write the ids from the resolved records, and the layout shows only the codes and names.
        column = new com.borland.dx.dataset.Column();
        column.setVisible(0);
        column.setModel("HTN.UNIT_ID");

        Column unitIdColumn = column;
        column = new com.borland.dx.dataset.Column();
        column.setVisible(0);
        column.setModel("SYS_UNIT.UNIT_CODE");

        Column unitCodeColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setVisible(0);
        column.setModel("SYS_UNIT.UNIT_NAME");

        Column unitNameColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setModel("HTN.HTN_NUM");
        column.setHeaderForeground(SystemColor.activeCaption);

        // HTN_NUM is one of the two key columns set in prepareData, and the form shows it as
        // read-only.
        Column htnNumColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setModel("HTN.DOC_DATE");
        column.setHeaderForeground(SystemColor.activeCaption);

        Column docDateColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setModel("HTN.FSCL_DATE");

        Column fiscalDateColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setVisible(0);
        column.setModel("HTN.FROM_CF_CODE");

        Column fromCfCodeColumn = column;

        column = new com.borland.dx.dataset.Column();
        // The description column is a pick list over fromCfCodeDataSet that writes the chosen CODE
        // into FROM_CF_CODE. The combo box is bound to the description column, not to the code
        // column.
        column.setPickList(new PickListDescriptor(fromCfCodeDataSet,
                                                  new String[] { "CODE" },
                                                  new String[] { "DESCRIPTION" },
                                                  new String[] { "FROM_CF_CODE" },
                                                  "DESCRIPTION", true));
        column.setModel("SYS_CODE_DESC.FROM_CF_CODE_DESC");

        Column fromCfCodeDescColumn = column;

        // FROM_UNIT_ID is the unit id that the from-account lookup is keyed by. It is set at
        // insert time, by the from-unit change listener, and nowhere else in this class.
        column = new com.borland.dx.dataset.Column();
        column.setVisible(0);
        column.setModel("HTN.FROM_UNIT_ID");

        Column fromUnitIdColumn = column;

        column = new com.borland.dx.dataset.Column();
        // Custom edit opens the unit picker. The change listener then validates the value and
        // fills the id and the name, whether the code was picked or typed.
        column.addColumnCustomEditListener(new MasterDataSetFromUnitCodeColumnCustomEditListener());
        column.addColumnChangeListener(new MasterDataSetFromUnitCodeColumnChangeListener());
        column.setCustomEditable(true);
        column.setModel("FROM_UNIT.FROM_UNIT_CODE");
        column.setHeaderForeground(SystemColor.activeCaption);

        Column fromUnitCodeColumn = column;

        // The from-unit name is not editable. It is written by the insert defaults and by the
        // from-unit change listener.
        column = new com.borland.dx.dataset.Column();
        column.setEditable(false);
        column.setModel("FROM_UNIT.FROM_UNIT_NAME");

        Column fromUnitNameColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setVisible(0);
        column.setModel("HTN.FROM_HA_ID");

        Column fromHaIdColumn = column;

        // The account column gets both a picker and a validator. The validator resolves the number
        // within FROM_UNIT_ID and requires a from-unit code when that id is zero.
        column = new com.borland.dx.dataset.Column();
        column.addColumnCustomEditListener(new MasterDataSetFromHaNumColumnCustomEditListener());
        column.addColumnChangeListener(new MasterDataSetFromHaNumColumnChangeListener());
        column.setModel("FROM_HA.FROM_HA_NUM");
        column.setHeaderForeground(SystemColor.activeCaption);

        Column fromHaNumColumn = column;

        // TO_CF_CODE is hidden, and the visible TO_CF_CODE_DESC column below writes it through its
        // pick list, mirroring the from side.
        column = new com.borland.dx.dataset.Column();
        column.setVisible(0);
        column.setModel("HTN.TO_CF_CODE");

        Column toCfCodeColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setPickList(new PickListDescriptor(toCfCodeDataSet,
                                                  new String[] { "CODE" },
                                                  new String[] { "DESCRIPTION" },
                                                  new String[] { "TO_CF_CODE" },
                                                  "DESCRIPTION", true));
        column.setModel("SYS_CODE_DESC.TO_CF_CODE_DESC");

        Column toCfCodeDescColumn = column;

        // TO_UNIT_ID keys the to-account lookup, just as FROM_UNIT_ID keys the from side.
        column = new com.borland.dx.dataset.Column();
        column.setVisible(0);
        column.setModel("HTN.TO_UNIT_ID");

        Column toUnitIdColumn = column;

        // The to-unit code column mirrors the from side: custom edit opens the owner's unit
        // picker, and the change listener resolves the code into id and name.
        column = new com.borland.dx.dataset.Column();
        column.addColumnCustomEditListener(new MasterDataSetToUnitCodeColumnCustomEditListener());
        column.addColumnChangeListener(new MasterDataSetToUnitCodeColumnChangeListener());
        column.setCustomEditable(true);
        column.setHeaderForeground(SystemColor.activeCaption);
        column.setModel("TO_UNIT.TO_UNIT_CODE");

        Column toUnitCodeColumn = column;

        // The to-unit name is filled by the insert defaults and the to-unit change listener, and
        // the user cannot edit it.
        column = new com.borland.dx.dataset.Column();
        column.setEditable(false);
        column.setModel("TO_UNIT.TO_UNIT_NAME");

        Column toUnitNameColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setVisible(0);
        column.setModel("HTN.TO_HA_ID");

        Column toHaIdColumn = column;

        // The to-account number is resolved relative to TO_UNIT_ID. The listener also writes the
        // to-account's currency into CURR_ID.
        column = new com.borland.dx.dataset.Column();
        column.addColumnCustomEditListener(new MasterDataSetToHaNumColumnCustomEditListener());
        column.addColumnChangeListener(new MasterDataSetToHaNumColumnChangeListener());
        column.setModel("TO_HA.TO_HA_NUM");
        column.setHeaderForeground(SystemColor.activeCaption);

        Column toHaNumColumn = column;

        // CURR_ID is written by both account listeners, so it holds the currency of whichever
        // account was resolved last. The from and to listeners also set it to null when their
        // number is cleared.
        column = new com.borland.dx.dataset.Column();
        column.setModel("HTN.CURR_ID");
        column.setVisible(0);

        Column currIdColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setModel("CURR_TYPE.CURR_NAME");
        column.setHeaderForeground(SystemColor.activeCaption);
        // Picking a currency name writes its CURR_ID into the note. The currency is also
        // overwritten whenever an account is resolved.
        column.setPickList(new PickListDescriptor(currencyDataSet,
                                                  new String[] { "CURR_ID" },
                                                  new String[] { "CURR_NAME" },
                                                  new String[] { "CURR_ID" },
                                                  "CURR_NAME", true));

        Column currNameColumn = column;

        column = new com.borland.dx.dataset.Column();
        // VAL is the amount of the note. validateMaster rejects it when it is empty or equal to
        // zero.
        column.setModel("HTN.VAL");
        column.setHeaderForeground(SystemColor.activeCaption);

        Column valColumn = column;

        // The operator, checker and ACCK id, number, name and time columns are only displayed. No
        // code in this class writes them, so they show whatever the loaded rows contain.
        column = new com.borland.dx.dataset.Column();
        column.setVisible(0);
        column.setModel("HTN.OPR_ID");

        Column oprIdColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setModel("OPR.OPR_NUM");

        Column oprNumColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setModel("OPR.OPR_NAME");

        Column oprNameColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setModel("HTN.OP_TIME");

        Column opTimeColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setVisible(0);
        column.setModel("HTN.CHKR_ID");

        Column checkerIdColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setModel("CHKR.CHKR_NUM");

        Column checkerNumColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setModel("CHKR.CHKR_NAME");

        Column checkerNameColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setModel("HTN.CHK_TIME");

        Column checkTimeColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setVisible(0);
        column.setModel("HTN.ACCK_ID");

        Column acckIdColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setModel("ACCK.ACCK_NUM");

        Column acckNumColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setModel("ACCK.ACCK_NAME");

        Column acckNameColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setModel("HTN.POST_TIME");

        Column postTimeColumn = column;

        // EFFECTIVE is hidden and decoded through the boolean code list, like SUSPENDED and
        // CANCELLED below. No form field is bound to it in this frame.
        column = new com.borland.dx.dataset.Column();
        column.setVisible(0);
        column.setModel("HTN.EFFECTIVE");

        Column effectiveColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setPickList(new PickListDescriptor(booleanDataSet,
                                                  new String[] { "CODE" },
                                                  new String[] { "DESCRIPTION" },
                                                  new String[] { "EFFECTIVE" },
                                                  "DESCRIPTION", true));
        column.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

        Column effectiveDescColumn = column;

        // PROGRESS holds the workflow code tested by showRowStatus, canModifyRow and canDeleteRow.
        // Its description column below is what the footer label shows.
        column = new com.borland.dx.dataset.Column();
        column.setVisible(0);
        column.setModel("HTN.PROGRESS");

        Column progressColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setPickList(new PickListDescriptor(progressDataSet,
                                                  new String[] { "CODE" },
                                                  new String[] { "DESCRIPTION" },
                                                  new String[] { "PROGRESS" },
                                                  "DESCRIPTION", true));
        column.setModel("SYS_CODE_DESC.PROGRESS_DESC");

        Column progressDescColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setVisible(0);
        // SUSPENDED and CANCELLED are read through BoolStr.getBoolean wherever the workflow rules
        // are evaluated. Their description columns decode them through booleanDataSet.
        column.setModel("HTN.SUSPENDED");

        Column suspendedColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setPickList(new PickListDescriptor(booleanDataSet,
                                                  new String[] { "CODE" },
                                                  new String[] { "DESCRIPTION" },
                                                  new String[] { "SUSPENDED" },
                                                  "DESCRIPTION", true));
        column.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

        Column suspendedDescColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setVisible(0);
        column.setModel("HTN.CANCELLED");

        Column cancelledColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setPickList(new PickListDescriptor(booleanDataSet,
                                                  new String[] { "CODE" },
                                                  new String[] { "DESCRIPTION" },
                                                  new String[] { "CANCELLED" },
                                                  "DESCRIPTION", true));
        column.setModel("SYS_CODE_DESC.CANCELLED_DESC");

        Column cancelledDescColumn = column;

        column = new com.borland.dx.dataset.Column();
        // The CPD document columns are bound only to read-only fields in the basic-information
        // tab, and no code in this class writes them.
        column.setModel("HTN.CPD_DOC_TYPE");

        Column cpdDocTypeColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setVisible(0);
        column.setModel("HTN.CPD_DOC_UNIT_ID");

        Column cpdDocUnitIdColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setModel("CPD_DOC_UNIT.CPD_DOC_UNIT_CODE");

        Column cpdDocUnitCodeColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setModel("CPD_DOC_UNIT.CPD_DOC_UNIT_NAME");

        Column cpdDocUnitNameColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setModel("HTN.CPD_DOC_NUM");

        Column cpdDocNumColumn = column;

        column = new com.borland.dx.dataset.Column();
        column.setModel("HTN.REMARKS");

        Column remarksColumn = column;
        // The order of columns in this array sets the column order of the list table.
        masterDataSet.setColumns(new com.borland.dx.dataset.Column[] {
                                 unitIdColumn, unitCodeColumn,
                                 unitNameColumn, htnNumColumn,
                                 docDateColumn, fiscalDateColumn,
                                 fromCfCodeColumn,
                                 fromCfCodeDescColumn, fromUnitIdColumn,
                                 fromUnitCodeColumn, fromUnitNameColumn,
                                 fromHaIdColumn, fromHaNumColumn,
                                 toCfCodeColumn,
                                 toCfCodeDescColumn, toUnitIdColumn,
                                 toUnitCodeColumn, toUnitNameColumn,
                                 toHaIdColumn, toHaNumColumn,
                                 currIdColumn, currNameColumn,
                                 valColumn, oprIdColumn,
                                 oprNumColumn, oprNameColumn,
                                 opTimeColumn, checkerIdColumn,
                                 checkerNumColumn, checkerNameColumn,
                                 checkTimeColumn, acckIdColumn,
                                 acckNumColumn, acckNameColumn,
                                 postTimeColumn, effectiveColumn,
                                 effectiveDescColumn, progressColumn,
                                 progressDescColumn,
                                 suspendedColumn,
                                 suspendedDescColumn,
                                 cancelledColumn,
                                 cancelledDescColumn,
                                 cpdDocTypeColumn,
                                 cpdDocUnitIdColumn,
                                 cpdDocUnitCodeColumn,
                                 cpdDocUnitNameColumn,
                                 cpdDocNumColumn, remarksColumn });
        // The dataset is opened right after its columns are set. The edit listener is added and
        // the fields are bound to it only after that.
        masterDataSet.open();
        // The edit listener fills the owner-unit defaults into every newly inserted row.
        masterDataSet.addEditListener(new MasterDataSetEditListener());
        setTitle(DataModel.getDefault().getCaption("HTN"));
        formPane.setResizeWeight(0);
        GridBagLayout masterLayout = new GridBagLayout();
        // In the master grid, label and field pairs sit at columns 1-2, 4-5 and 7-8, with 5-pixel
        // gap columns at 0, 3, 6 and 9. Rows 0 and 2 hold content, and rows 1 and 3 are 5-pixel
        // gaps.
        masterLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        masterLayout.rowHeights = new int[] { 0, 5, 0, 5 };
        masterPanel.setLayout(masterLayout);
        // The preferred size of the list pane comes from the table row height, ten rows wide and
        // fifteen rows high. Example: with a 16-pixel row height, the pane asks for 160 by 240
        // pixels.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() *
                10,
                listTable.getRowHeight() * 15));
        GridBagLayout footerExtendedLayout = new GridBagLayout();
        footerExtendedLayout.columnWidths = new int[] { 5, 0, 0, 5 };
        // The extended footer grid gets only its column widths here. Its one component is the
        // spacer added at the end of this method.
        footerExtendedPanel.setLayout(footerExtendedLayout);
        htnNumLabel = new javax.swing.JLabel();
        htnNumLabel.setText(DataModel.getDefault().
                            getLabel("HTN.HTN_NUM"));
        masterPanel.add(htnNumLabel,
                        new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        htnNumField = new com.borland.dbswing.JdbTextField();
        htnNumField.setDataSet(masterDataSet);
        htnNumField.setColumnName("HTN_NUM");
        // The note number cannot be typed in the form, and no code in this class sets it.
        htnNumField.setEditable(false);
        htnNumField.setColumns(8);
        masterPanel.add(htnNumField,
                        new java.awt.GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        docDateLabel = new javax.swing.JLabel();
        docDateLabel.setText(DataModel.getDefault().
                             getLabel("HTN.DOC_DATE"));
        masterPanel.add(docDateLabel,
                        new java.awt.GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        docDateField = new com.borland.dbswing.JdbTextField();
        docDateField.setDataSet(masterDataSet);
        docDateField.setColumnName("DOC_DATE");
        // The document date is read-only in the form. Of the three dates in this row, only the
        // fiscal date has an editing control.
        docDateField.setEditable(false);
        docDateField.setColumns(8);
        masterPanel.add(docDateField,
                        new java.awt.GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        fiscalDateLabel = new javax.swing.JLabel();
        fiscalDateLabel.setText(DataModel.getDefault().
                                getLabel("HTN.FSCL_DATE"));
        masterPanel.add(fiscalDateLabel,
                        new java.awt.GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        // The picker's text editor is cast to JTextField only to give it the same eight-column
        // width as the neighbouring fields.
        fiscalDatePicker = new com.borland.dbswing.JdbDatePicker();
        ((javax.swing.JTextField) fiscalDatePicker.getTextEditor()).setColumns(8);
        fiscalDatePicker.setDataSet(masterDataSet);
        fiscalDatePicker.setColumnName("FSCL_DATE");
        masterPanel.add(fiscalDatePicker,
                        new java.awt.GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        currNameLabel = new javax.swing.JLabel();
        currNameLabel.setText(DataModel.getDefault().getLabel(
                              "CURR_TYPE.CURR_NAME"));
        currNameLabel.setForeground(SystemColor.activeCaption);
        masterPanel.add(currNameLabel,
                        new java.awt.GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        currNameField = new com.borland.dbswing.JdbTextField();
        currNameField.setDataSet(masterDataSet);
        currNameField.setColumnName("CURR_NAME");
        // The currency name field is read-only. In this form, CURR_ID therefore changes only
        // through the account listeners, even though the column also carries a currency pick list.
        currNameField.setEditable(false);
        masterPanel.add(currNameField,
                        new java.awt.GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        valLabel = new javax.swing.JLabel();
        valLabel.setForeground(SystemColor.activeCaption);
        valLabel.setText(DataModel.getDefault().getLabel(
                "HTN.VAL"));
        masterPanel.add(valLabel,
                        new java.awt.GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        valField = new com.borland.dbswing.JdbTextField();
        valField.setDataSet(masterDataSet);
        valField.setColumnName("VAL");
        // VAL is the editable amount on the master panel. Its label uses the same activeCaption
        // colour as the other fields that validateMaster requires.
        valField.setColumns(8);
        masterPanel.add(valField,
                        new java.awt.GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        // The default detail panel is replaced with two tabs: basic information and remarks.
        detailPane.remove(detailPanel);
        // In the basic-information grid, content sits on rows 1, 3, 5, 7 and 9 with 5-pixel gap
        // rows between them. Row 10 holds the spacer panel with weighty 1.0, which pushes all
        // content to the top of the tab.
        basicInfoPanel = new javax.swing.JPanel();
        GridBagLayout basicInfoLayout = new GridBagLayout();
        basicInfoLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
        basicInfoLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        basicInfoPanel.setLayout(basicInfoLayout);
        detailPane.addTab(DataModel.getDefault()
                          .getCaption("BASIC_INFO"), null,
                          basicInfoPanel, null);
        fromUnitCodeLabel = new javax.swing.JLabel();
        fromUnitCodeLabel.setText(DataModel.getDefault().getLabel(
                "FROM_UNIT.FROM_UNIT_CODE"));
        fromUnitCodeLabel.setForeground(SystemColor.activeCaption);
        basicInfoPanel.add(fromUnitCodeLabel,
                           new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        // The code field and its find button share a BorderLayout panel. The field is added
        // without a constraint, so it goes to the center and takes the free width, while the
        // button keeps its own size at the east edge.
        fromUnitPanel = new javax.swing.JPanel();
        fromUnitPanel.setLayout(new java.awt.BorderLayout());
        basicInfoPanel.add(fromUnitPanel,
                           new java.awt.GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        fromUnitCodeField = new com.borland.dbswing.JdbTextField();
        fromUnitCodeField.setDataSet(masterDataSet);
        fromUnitCodeField.setColumnName("FROM_UNIT_CODE");
        fromUnitCodeField.setEditable(true);
        fromUnitCodeField.setColumns(10);
        fromUnitPanel.add(fromUnitCodeField);
        fromUnitFindButton = new com.borland.dbswing.JdbButton();
        // The button is bound to the same FROM_UNIT_CODE column as the field next to it. The zero
        // margin keeps it no larger than its icon.
        fromUnitFindButton.setDataSet(masterDataSet);
        fromUnitFindButton.setColumnName("FROM_UNIT_CODE");
        fromUnitFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        fromUnitFindButton.setIcon(new javax.swing.ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        fromUnitPanel.add(fromUnitFindButton,
                          java.awt.BorderLayout.EAST);
        fromHaNumLabel = new javax.swing.JLabel();
        fromHaNumLabel.setForeground(SystemColor.activeCaption);
        fromHaNumLabel.setText(DataModel.getDefault().
                               getLabel("FROM_HA.FROM_HA_NUM"));
        basicInfoPanel.add(fromHaNumLabel,
                           new java.awt.GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        fromHaPanel = new javax.swing.JPanel();
        fromHaPanel.setLayout(new java.awt.BorderLayout());
        basicInfoPanel.add(fromHaPanel,
                           new java.awt.GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        fromHaNumField = new com.borland.dbswing.JdbTextField();
        fromHaNumField.setDataSet(masterDataSet);
        fromHaNumField.setColumnName("FROM_HA_NUM");
        fromHaNumField.setEditable(true);
        fromHaNumField.setColumns(10);
        fromHaPanel.add(fromHaNumField);
        // Same field-and-button pair as for the unit, here bound to FROM_HA_NUM.
        fromHaFindButton = new com.borland.dbswing.JdbButton();
        fromHaFindButton.setDataSet(masterDataSet);
        fromHaFindButton.setColumnName("FROM_HA_NUM");
        fromHaFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        fromHaFindButton.setIcon(new javax.swing.ImageIcon(getClass()
                .getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        fromHaPanel.add(fromHaFindButton, java.awt.BorderLayout.EAST);
        fromCfCodeLabel = new javax.swing.JLabel();
        fromCfCodeLabel.setText(DataModel.getDefault().
                                getLabel("HTN.FROM_CF_CODE"));
        basicInfoPanel.add(fromCfCodeLabel,
                           new java.awt.GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        // The combo is bound to the description column. Choosing an entry writes its CODE into the
        // hidden FROM_CF_CODE through the pick list defined on FROM_CF_CODE_DESC.
        fromCfCodeCombo = new com.borland.dbswing.JdbComboBox();
        fromCfCodeCombo.setDataSet(masterDataSet);
        fromCfCodeCombo.setColumnName("FROM_CF_CODE_DESC");
        fromCfCodeCombo.setPrototypeDisplayValue(StringUtilities.
                stringOfChar('A', 8));
        basicInfoPanel.add(fromCfCodeCombo,
                           new java.awt.GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        toUnitCodeLabel = new javax.swing.JLabel();
        toUnitCodeLabel.setForeground(SystemColor.activeCaption);
        toUnitCodeLabel.setText(DataModel.getDefault().getLabel(
                "TO_UNIT.TO_UNIT_CODE"));
        basicInfoPanel.add(toUnitCodeLabel,
                           new java.awt.GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        toUnitPanel = new javax.swing.JPanel();
        toUnitPanel.setLayout(new java.awt.BorderLayout());
        basicInfoPanel.add(toUnitPanel,
                           new java.awt.GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        // The to-unit code field is editable like the from side. A typed code goes through the
        // to-unit change listener when the column value changes.
        toUnitCodeField = new com.borland.dbswing.JdbTextField();
        toUnitCodeField.setDataSet(masterDataSet);
        toUnitCodeField.setColumnName("TO_UNIT_CODE");
        toUnitCodeField.setEditable(true);
        toUnitCodeField.setColumns(10);
        toUnitPanel.add(toUnitCodeField);
        toUnitFindButton = new com.borland.dbswing.JdbButton();
        toUnitFindButton.setDataSet(masterDataSet);
        toUnitFindButton.setColumnName("TO_UNIT_CODE");
        toUnitFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        toUnitFindButton.setIcon(new javax.swing.ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        toUnitPanel.add(toUnitFindButton, java.awt.BorderLayout.EAST);
        toHaNumLabel = new javax.swing.JLabel();
        toHaNumLabel.setForeground(SystemColor.activeCaption);
        toHaNumLabel.setText(DataModel.getDefault().getLabel(
                "TO_HA.TO_HA_NUM"));
        basicInfoPanel.add(toHaNumLabel,
                           new java.awt.GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        toHaPanel = new javax.swing.JPanel();
        toHaPanel.setLayout(new java.awt.BorderLayout());
        basicInfoPanel.add(toHaPanel,
                           new java.awt.GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        toHaNumField = new com.borland.dbswing.JdbTextField();
        toHaNumField.setDataSet(masterDataSet);
        toHaNumField.setColumnName("TO_HA_NUM");
        toHaNumField.setEditable(true);
        toHaNumField.setColumns(10);
        toHaPanel.add(toHaNumField);
        toHaFindButton = new com.borland.dbswing.JdbButton();
        toHaFindButton.setDataSet(masterDataSet);
        toHaFindButton.setColumnName("TO_HA_NUM");
        toHaFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        toHaFindButton.setIcon(new javax.swing.ImageIcon(getClass()
                .getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        toHaPanel.add(toHaFindButton, java.awt.BorderLayout.EAST);
        toCfCodeLabel = new javax.swing.JLabel();
        toCfCodeLabel.setText(DataModel.getDefault().
                              getLabel("HTN.TO_CF_CODE"));
        basicInfoPanel.add(toCfCodeLabel,
                           new java.awt.GridBagConstraints(7, 3, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        // Mirror of the from combo. It is bound to TO_CF_CODE_DESC, whose pick list writes
        // TO_CF_CODE.
        toCfCodeCombo = new com.borland.dbswing.JdbComboBox();
        toCfCodeCombo.setDataSet(masterDataSet);
        toCfCodeCombo.setColumnName("TO_CF_CODE_DESC");
        toCfCodeCombo.setPrototypeDisplayValue(StringUtilities.
                stringOfChar('A', 8));
        basicInfoPanel.add(toCfCodeCombo,
                           new java.awt.GridBagConstraints(8, 3, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        cpdDocUnitCodeLabel = new javax.swing.JLabel();
        cpdDocUnitCodeLabel.setText(DataModel.getDefault().
                                    getLabel("CPD_DOC_UNIT.CPD_DOC_UNIT_CODE"));
        basicInfoPanel.add(cpdDocUnitCodeLabel,
                           new java.awt.GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        cpdDocUnitCodeField = new com.borland.dbswing.JdbTextField();
        // The CPD fields below are all read-only and only display the loaded values.
        cpdDocUnitCodeField.setEditable(false);
        cpdDocUnitCodeField.setDataSet(masterDataSet);
        cpdDocUnitCodeField.setColumns(16);
        cpdDocUnitCodeField.setColumnName("CPD_DOC_UNIT_CODE");
        basicInfoPanel.add(cpdDocUnitCodeField,
                           new java.awt.GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        cpdDocUnitNameLabel = new javax.swing.JLabel();
        cpdDocUnitNameLabel.setText(DataModel.getDefault().
                                    getLabel("CPD_DOC_UNIT.CPD_DOC_UNIT_NAME"));
        basicInfoPanel.add(cpdDocUnitNameLabel,
                           new java.awt.GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        cpdDocUnitNameField = new com.borland.dbswing.JdbTextField();
        cpdDocUnitNameField.setEditable(false);
        cpdDocUnitNameField.setColumns(16);
        cpdDocUnitNameField.setDataSet(masterDataSet);
        cpdDocUnitNameField.setColumnName("CPD_DOC_UNIT_NAME");
        // The CPD unit name spans four grid columns, 5 through 8, taking the place of the third
        // label and field pair in this row.
        basicInfoPanel.add(cpdDocUnitNameField,
                           new java.awt.GridBagConstraints(5, 5, 4, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        cpdDocTypeLabel = new javax.swing.JLabel();
        cpdDocTypeLabel.setText(DataModel.getDefault().
                                getLabel("HTN.CPD_DOC_TYPE"));
        basicInfoPanel.add(cpdDocTypeLabel,
                           new java.awt.GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        cpdDocTypeField = new com.borland.dbswing.JdbTextField();
        cpdDocTypeField.setEditable(false);
        cpdDocTypeField.setDataSet(masterDataSet);
        cpdDocTypeField.setColumnName("CPD_DOC_TYPE");
        basicInfoPanel.add(cpdDocTypeField,
                           new java.awt.GridBagConstraints(2, 7, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        cpdDocNumLabel = new javax.swing.JLabel();
        cpdDocNumLabel.setText(DataModel.getDefault().
                               getLabel("HTN.CPD_DOC_NUM"));
        // This label fills horizontally, unlike the other labels, and it is the label that the
        // constructor passes to UIHelper.enableHyperlink.
        basicInfoPanel.add(cpdDocNumLabel,
                           new java.awt.GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        cpdDocNumField = new com.borland.dbswing.JdbTextField();
        cpdDocNumField.setEditable(false);
        cpdDocNumField.setDataSet(masterDataSet);
        cpdDocNumField.setColumnName("CPD_DOC_NUM");
        basicInfoPanel.add(cpdDocNumField,
                           new java.awt.GridBagConstraints(5, 7, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        opTimeLabel = new javax.swing.JLabel();
        opTimeLabel.setText(DataModel.getDefault().
                            getLabel("HTN.OP_TIME"));
        basicInfoPanel.add(opTimeLabel,
                           new java.awt.GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        // Row 9 shows the operation, check and post times, all read-only.
        opTimeField = new com.borland.dbswing.JdbTextField();
        opTimeField.setDataSet(masterDataSet);
        opTimeField.setColumnName("OP_TIME");
        opTimeField.setEditable(false);
        opTimeField.setColumns(8);
        basicInfoPanel.add(opTimeField,
                           new java.awt.GridBagConstraints(2, 9, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        checkTimeLabel = new javax.swing.JLabel();
        checkTimeLabel.setText(DataModel.getDefault().
                               getLabel("HTN.CHK_TIME"));
        basicInfoPanel.add(checkTimeLabel,
                           new java.awt.GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        checkTimeField = new com.borland.dbswing.JdbTextField();
        checkTimeField.setDataSet(masterDataSet);
        checkTimeField.setEditable(false);
        checkTimeField.setColumnName("CHK_TIME");
        checkTimeField.setColumns(8);
        basicInfoPanel.add(checkTimeField,
                           new java.awt.GridBagConstraints(5, 9, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        postTimeLabel = new javax.swing.JLabel();
        postTimeLabel.setText(DataModel.getDefault().
                              getLabel("HTN.POST_TIME"));
        basicInfoPanel.add(postTimeLabel,
                           new java.awt.GridBagConstraints(7, 9, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        postTimeField = new com.borland.dbswing.JdbTextField();
        postTimeField.setDataSet(masterDataSet);
        postTimeField.setEditable(false);
        postTimeField.setColumnName("POST_TIME");
        postTimeField.setColumns(8);
        basicInfoPanel.add(postTimeField,
                           new java.awt.GridBagConstraints(8, 9, 1, 1, 1.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        spacerPanel = new javax.swing.JPanel();
        basicInfoPanel.add(spacerPanel,
                           new java.awt.GridBagConstraints(0, 10, 10, 1, 0.0,
                1.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.BOTH,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        // The remarks tab holds only the text area inside a scroll pane. It is added at the center
        // of a BorderLayout, so it fills the tab.
        remarksPanel = new javax.swing.JPanel();
        remarksPanel.setLayout(new java.awt.BorderLayout());
        detailPane.addTab(DataModel.getDefault()
                          .getCaption("HTN.REMARKS"), null,
                          remarksPanel, null);
        remarksScrollPane = new javax.swing.JScrollPane();
        remarksPanel.add(remarksScrollPane);
        remarksArea = new com.borland.dbswing.JdbTextArea();
        remarksArea.setDataSet(masterDataSet);
        remarksArea.setColumnName("REMARKS");
        remarksScrollPane.setViewportView(remarksArea);
        // For confirm, redo, check, uncheck and abolish, setText runs before setAction, so the
        // text is then replaced by the action's NAME. Both come from the same caption key, so the
        // displayed text is the same either way.
        confirmMenuItem = new javax.swing.JMenuItem();
        confirmMenuItem.setText(DataModel.getDefault()
                                .getCaption("CONFIRM"));
        confirmMenuItem.setAction(confirmAction);
        extOpMenu.add(confirmMenuItem);
        redoMenuItem = new javax.swing.JMenuItem();
        redoMenuItem.setText(DataModel.getDefault().
                             getCaption("REDO"));
        redoMenuItem.setAction(redoAction);
        extOpMenu.add(redoMenuItem);
        // Separators split the menu into the groups confirm and redo, check and uncheck, suspend
        // and resume, post and unpost.
        extOpMenu.addSeparator();
        checkMenuItem = new javax.swing.JMenuItem();
        checkMenuItem.setText(DataModel.getDefault()
                              .getCaption("CHECK"));
        checkMenuItem.setAction(checkAction);
        extOpMenu.add(checkMenuItem);
        uncheckMenuItem = new javax.swing.JMenuItem();
        uncheckMenuItem.setText(DataModel.getDefault().
                                getCaption("UNCHECK"));
        uncheckMenuItem.setAction(uncheckAction);
        extOpMenu.add(uncheckMenuItem);
        extOpMenu.addSeparator();
        suspendMenuItem = new javax.swing.JMenuItem();
        suspendMenuItem.setText(DataModel.getDefault()
                                .getCaption("SUSPEND"));
        suspendMenuItem.setAction(suspendAction);
        extOpMenu.add(suspendMenuItem);
        resumeMenuItem = new javax.swing.JMenuItem();
        // Here setAction runs before setText, so the explicit caption set afterwards stays on the
        // item.
        resumeMenuItem.setAction(resumeAction);
        resumeMenuItem.setText(DataModel.getDefault().
                               getCaption("RESUME"));
        extOpMenu.add(resumeMenuItem);
        extOpMenu.addSeparator();
        postMenuItem = new javax.swing.JMenuItem();
        postMenuItem.setAction(postAction);
        postMenuItem.setText(DataModel.getDefault()
                             .getCaption("POST_ACCOUNT"));
        extOpMenu.add(postMenuItem);
        unpostMenuItem = new javax.swing.JMenuItem();
        // The unpost item's text is set after setAction, so this formatted caption is what the
        // item shows.
        unpostMenuItem.setAction(unpostAction);
        // The unpost caption is built by inserting the post caption into the REVERSE_ACTION
        // pattern, the same way as in UnpostAction.
        unpostMenuItem.setText(MessageFormat.format(DataModel
                .getDefault().getCaption("REVERSE_ACTION"),
                                                    new Object[] { DataModel.
                               getDefault()
                               .getCaption("POST_ACCOUNT") }));
        extOpMenu.add(unpostMenuItem);
        extOpMenu.addSeparator();
        suspendMenuItem = new javax.swing.JMenuItem();
        suspendMenuItem.setText(DataModel.getDefault()
                                .getCaption("SUSPEND"));
        suspendMenuItem.setAction(suspendAction);
        extOpMenu.add(suspendMenuItem);
        resumeMenuItem = new javax.swing.JMenuItem();
        resumeMenuItem.setAction(resumeAction);
        resumeMenuItem.setText(DataModel.getDefault().
                               getCaption("RESUME"));
        extOpMenu.add(resumeMenuItem);
        extOpMenu.addSeparator();
        // Abolish comes last in the menu, after its own separator. Its action asks the user to
        // confirm before calling runAction.
        abolishMenuItem = new javax.swing.JMenuItem();
        abolishMenuItem.setAction(abolishAction);
        abolishMenuItem.setText(DataModel.getDefault()
                                .getCaption("ABOLISH"));
        extOpMenu.add(abolishMenuItem);
        // The footer shows the progress description and the cancel marker on the left, and the
        // operator, checker and ACCK numbers and names on the right.
        formFooterPanel.setLayout(new java.awt.BorderLayout());
        statusPanel = new javax.swing.JPanel();
        formFooterPanel.add(statusPanel, java.awt.BorderLayout.WEST);
        progressDescLabel = new com.borland.dbswing.JdbLabel();
        statusPanel.add(progressDescLabel);
        progressDescLabel.setDataSet(masterDataSet);
        progressDescLabel.setColumnName("PROGRESS_DESC");
        // The cancel marker's visibility is set to false in prepared and to the row's CANCELLED
        // value in showRowStatus.
        cancelLabel = new javax.swing.JLabel();
        cancelLabel.setForeground(SystemColor.RED);
        statusPanel.add(cancelLabel);
        cancelLabel.setText(DataModel.getDefault().
                            getCaption("CANCEL"));
        approvalPanel = new javax.swing.JPanel();
        GridBagLayout approvalLayout = new GridBagLayout();
        approvalLayout.rowHeights = new int[] { 5, 0, 5 };
        // Each person group takes three grid columns: a caption at 1, 6 and 11, a number at 2, 7
        // and 12, and a name at 4, 9 and 14. The 5-pixel entries at 0, 3, 5, 8, 10, 13 and 15 are
        // the gaps.
        approvalLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
        approvalPanel.setLayout(approvalLayout);
        formFooterPanel.add(approvalPanel,
                            java.awt.BorderLayout.EAST);
        oprLabel = new javax.swing.JLabel();
        approvalPanel.add(oprLabel,
                          new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
        oprNumLabel = new com.borland.dbswing.JdbLabel();
        oprNumLabel.setDataSet(masterDataSet);
        oprNumLabel.setColumnName("OPR_NUM");
        approvalPanel.add(oprNumLabel,
                          new java.awt.GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel = new com.borland.dbswing.JdbLabel();
        approvalPanel.add(oprNameLabel,
                          new java.awt.GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");
        checkerLabel = new javax.swing.JLabel();
        approvalPanel.add(checkerLabel,
                          new java.awt.GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        checkerLabel.setText(DataModel.getDefault().
                             getLabel("CHKR"));
        // The checker number label is kept as a local variable, because nothing else refers to it
        // after binding. The ACCK number label below is handled the same way.
        com.borland.dbswing.JdbLabel checkerNumLabel = new com.borland.dbswing.JdbLabel();
        checkerNumLabel.setDataSet(masterDataSet);
        checkerNumLabel.setColumnName("CHKR_NUM");
        approvalPanel.add(checkerNumLabel,
                          new java.awt.GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        checkerNameLabel = new com.borland.dbswing.JdbLabel();
        approvalPanel.add(checkerNameLabel,
                          new java.awt.GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        checkerNameLabel.setDataSet(masterDataSet);
        checkerNameLabel.setColumnName("CHKR_NAME");
        acckLabel = new javax.swing.JLabel();
        approvalPanel.add(acckLabel,
                          new java.awt.GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        acckLabel.setText(DataModel.getDefault().getLabel("ACCK"));
        com.borland.dbswing.JdbLabel acckNumLabel = new com.borland.dbswing.JdbLabel();
        acckNumLabel.setDataSet(masterDataSet);
        acckNumLabel.setColumnName("ACCK_NUM");
        approvalPanel.add(acckNumLabel,
                          new java.awt.GridBagConstraints(12, 1, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        acckNameLabel = new com.borland.dbswing.JdbLabel();
        approvalPanel.add(acckNameLabel,
                          new java.awt.GridBagConstraints(14, 1, 1, 1, 0.0, 0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));
        acckNameLabel.setDataSet(masterDataSet);
        acckNameLabel.setColumnName("ACCK_NAME");
        // The spacer sits in column 3 of the extended footer with weightx 1.0, so it takes any
        // extra width there.
        footerSpacerPanel = new javax.swing.JPanel();
        footerExtendedPanel.add(footerSpacerPanel,
                                new java.awt.GridBagConstraints(3, 0, 1, 1, 1.0,
                0.0,
                java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.NONE,
                new java.awt.Insets(0, 0, 0, 0), 0, 0));

    }

    /**
     * Like the other action classes, it takes its name from the caption table and has no icon. The
     * work is passed to runAction, which maps this class to the remote abolish method.
     */
    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Abolish is the only action that asks for confirmation. Any answer other than the
            // first option cancels it.
            if (JOptionPane.showConfirmDialog(CashAccountTransferNoteFrame.this,
                                              MessageFormat.format(DataModel
                    .getDefault()
                    .getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                                                                   new Object[] { DataModel
                    .getDefault()
                    .getCaption("HTN") }),
                                              getTitle(),
                                              0,
                                              3) !=
                    0) {
                return;
            }

            // The frame's abolishAction field is passed. It refers to this same object, because it
            // is the only AbolishAction created.
            runAction(abolishAction);
        }
    }

    /**
     * runAction maps this class to the remote check method. showRowStatus enables it for CN rows
     * that are neither suspended nor cancelled.
     */
    private class CheckAction extends AbstractAction {
        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(checkAction);
        }
    }

    /**
     * runAction maps this class to the remote confirm method. showRowStatus enables it only for PG
     * rows that are neither suspended nor cancelled.
     */
    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(confirmAction);
        }
    }

    /**
     * Only inserted is overridden, and the other edit events keep the empty defaults of
     * EditAdapter.
     */
    private class MasterDataSetEditListener extends EditAdapter {
        /**
         * A new note defaults the owning unit, the from-unit and the to-unit to the current owner
         * taken from the session environment. A same-unit transfer then needs only two different
         * accounts.
         */
        public void inserted(DataSet dataSet) {
            // The session values are cast directly. OWNER_ID must be a BigDecimal, and OWNER_CODE
            // and OWNER_NAME must be Strings, or a ClassCastException is thrown on insert.
            dataSet.setBigDecimal("UNIT_ID",
                                  (BigDecimal) Consumer.getDefaultConsumer()
                                  .getEnv("OWNER_ID"));
            dataSet.setString("UNIT_CODE",
                              (String) Consumer.getDefaultConsumer()
                              .getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME",
                              (String) Consumer.getDefaultConsumer()
                              .getEnv("OWNER_NAME"));

            // Both party units start as the owner unit, so only the two account numbers are needed
            // for a transfer inside the owner's own unit.
            dataSet.setBigDecimal("FROM_UNIT_ID",
                                  (BigDecimal) Consumer.getDefaultConsumer()
                                  .getEnv("OWNER_ID"));
            dataSet.setString("FROM_UNIT_CODE",
                              (String) Consumer.getDefaultConsumer()
                              .getEnv("OWNER_CODE"));
            dataSet.setString("FROM_UNIT_NAME",
                              (String) Consumer.getDefaultConsumer()
                              .getEnv("OWNER_NAME"));

            dataSet.setBigDecimal("TO_UNIT_ID",
                                  (BigDecimal) Consumer.getDefaultConsumer()
                                  .getEnv("OWNER_ID"));
            dataSet.setString("TO_UNIT_CODE",
                              (String) Consumer.getDefaultConsumer()
                              .getEnv("OWNER_CODE"));
            dataSet.setString("TO_UNIT_NAME",
                              (String) Consumer.getDefaultConsumer()
                              .getEnv("OWNER_NAME"));
        }
    }

    /**
     * Validates each new FROM_HA_NUM value, typed or returned by the picker. It turns the number
     * into the account id and currency, or rejects the change by throwing.
     */
    private class MasterDataSetFromHaNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // Clearing the account number also clears the account id and the note currency.
            // fromCurrId itself is left as it was.
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("FROM_HA_ID");
                dataSet.setAssignedNull("FROM_HA_NUM");
                dataSet.setAssignedNull("CURR_ID");
            } else {
                // The lookup is skipped when the number matches the record that the picker dialog
                // has just chosen. In that case the cached record is used without a second remote
                // call.
                if ((fromHaRecord == null) ||
                        !fromHaRecord.getField("HA_NUM").getString()
                                        .equals(newValue.getString())) {
                    // The lookup key below uses this id as it stands. When the id is zero but a
                    // from-unit code is present, zero is sent to the server.
                    BigDecimal unitId = dataSet.getBigDecimal("FROM_UNIT_ID");

                    // A zero unit id is accepted only if a unit code is present. A zero id
                    // together with an empty code raises the required-field error on the unit
                    // code, not on the account number.
                    if ((unitId.toString().length() <= 0) ||
                            (unitId.compareTo(BigDecimal.ZERO) == 0)) {
                        if (dataSet.getString("FROM_UNIT_CODE").length() == 0) {
                            throw new ColumnRequiredException(dataSet
                                    .getColumn("FROM_UNIT_CODE"));
                        }
                    }

                    // A new RMI stub is built from the current session for every lookup. Nothing
                    // is kept between edits except the picker cache.
                    CashAccount cashAccount = new RMIProxy(Consumer
                            .getDefaultConsumer()
                            .getSession())
                            .newStub(CashAccount.class);
                    // The result holder is seeded with an empty TransientRecordSet before the
                    // call, and afterwards it is read back as a RecordSet.
                    VariantHolder returnDatasHolder = new VariantHolder();
                    returnDatasHolder.value = new TransientRecordSet();
                    VariantHolder errorHolder = new VariantHolder();
                    // Accounts are looked up by the pair of from-unit id and typed account number.
                    // The same number can therefore point to different accounts under different
                    // units.
                    Object[] keyValues = new Object[] { unitId, newValue.getString() };

                    try {
                        if (!cashAccount.get(keyValues, returnDatasHolder, errorHolder)) {
                            throw new Exception((String) errorHolder.value);
                        }

                        // Only the first returned record is used, and it becomes the record the
                        // code below reads.
                        fromHaRecord = ((RecordSet) returnDatasHolder.value)
                                .getRecord(0);
                    } catch (Exception e) {
                        // Any lookup failure, including an error message from the server, is
                        // reported as a data-aware error with code 1004 attached to this column,
                        // so the edit is rejected.
                        throw new DataAwareException(1004,
                                                     e.getMessage(), column);
                    }
                }

                // The currency of the resolved account is kept in fromCurrId for the currency
                // check in validateMaster, and it is also written to the note's CURR_ID.
                fromCurrId = fromHaRecord.getField("CURR_ID").getNumber();
                // FROM_HA_NUM is written back from the record, so the stored number is the one the
                // server returned rather than the raw text.
                dataSet.setBigDecimal("FROM_HA_ID",
                                      fromHaRecord.getField("HA_ID").getNumber());
                dataSet.setString("FROM_HA_NUM",
                                  fromHaRecord.getField("HA_NUM").getString());
                dataSet.setBigDecimal("CURR_ID",
                                      fromCurrId);
                // The cache is cleared after use, so the next edit that does not come from the
                // picker always looks the account up again.
                fromHaRecord = null;
            }
        }
    }

    private class MasterDataSetFromHaNumColumnCustomEditListener
            implements ColumnCustomEditListener {
        /**
         * The account dialog is given the note's current FROM_UNIT_ID. A null return is how this
         * listener reports that the dialog was cancelled.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet returnDatas;

            if ((returnDatas = CashAccountSelectDialog.select(CashAccountTransferNoteFrame.this,
                    dataSet.getBigDecimal("FROM_UNIT_ID"),
                    null,
                    false, true)) != null) {
                // The chosen record is cached so the change listener that runs next can use it
                // without a remote lookup. The dialog returns at least one record, and only the
                // first one is used.
                fromHaRecord = returnDatas.getRecord(0);

                Variant value = new Variant(Variant.STRING);
                value.setString(fromHaRecord.getField("HA_NUM").getString());

                return value;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetFromUnitCodeColumnChangeListener
            extends ColumnChangeAdapter {
        /**
         * regnum holds the owner's code from the session environment. It is both the shortcut
         * value and the replacement for an empty entry.
         */
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            String regnum = (String) Consumer.getDefaultConsumer()
                              .getEnv("OWNER_CODE");

            // An empty code or the owner's own code resolves to the owner unit from the session
            // environment without a lookup. An empty entry therefore means the owner unit.
            if ((newValue.getString().length() == 0) ||
                newValue.getString().equals(regnum)) {
                // Example: an empty entry becomes the owner code, and FROM_UNIT_ID and
                // FROM_UNIT_NAME are taken from OWNER_ID and OWNER_NAME. No remote lookup is made.
                newValue.setString(regnum);
                dataSet.setBigDecimal("FROM_UNIT_ID",
                                      (BigDecimal) Consumer.getDefaultConsumer()
                                      .getEnv("OWNER_ID"));
                dataSet.setString("FROM_UNIT_NAME",
                                  (String) Consumer.getDefaultConsumer()
                                  .getEnv("OWNER_NAME"));
            } else {
                // The cached record from the picker is reused only when its unit code equals the
                // entered text. Otherwise the unit is fetched within the owner's PT units.
                if ((fromUnitRecord == null) ||
                        !fromUnitRecord.getField("UNIT_CODE").getString()
                                        .equals(newValue.getString())) {
                    try {
                        VariantHolder recordSets = new VariantHolder();
                        recordSets.value = new TransientRecordSet();

                        VariantHolder errorMessage = new VariantHolder();

                        // The unit is looked up within the owner's units of kind PT. On failure
                        // the helper's error text is rethrown and then wrapped below.
                        if (!SysUnitHelper
                                .get((BigDecimal) Consumer.getDefaultConsumer()
                                     .getEnv("OWNER_ID"),
                                     newValue.toString(), "PT", true,
                                     CashAccountTransferNoteFrame.this,
                                     recordSets, errorMessage)) {
                            throw new Exception((String) errorMessage.value);
                        }

                        fromUnitRecord = ((RecordSet) recordSets.value).getRecord(0);

                        // The entered text is replaced with the record's UNIT_NUM. Right
                        // afterwards, FROM_UNIT_CODE is set from UNIT_CODE.
                        newValue.setString(fromUnitRecord.getField("UNIT_NUM")
                                               .getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                                                     e.getMessage(), column);
                    }
                }

                // After a picker hit, newValue keeps the picked UNIT_CODE. After a lookup,
                // newValue is UNIT_NUM. In both cases FROM_UNIT_CODE is then written from the
                // record's UNIT_CODE.
                dataSet.setBigDecimal("FROM_UNIT_ID",
                                      fromUnitRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("FROM_UNIT_CODE",
                                  fromUnitRecord.getField("UNIT_CODE").getString());
                dataSet.setString("FROM_UNIT_NAME",
                                  fromUnitRecord.getField("UNIT_NAME").getString());
                // The cache is cleared so that a later typed code does not reuse a stale picker
                // result.
                fromUnitRecord = null;
            }
        }
    }

    /**
     * Opens the owner's unit dialog limited to kind PT and returns the first chosen unit's code as
     * the new column value.
     */
    private class MasterDataSetFromUnitCodeColumnCustomEditListener
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet records;

            if ((records = SysOwnerUnitSelectDialog.select(CashAccountTransferNoteFrame.this,
                    (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                    "PT",
                    null, false, true)) != null) {
                Variant value = new Variant(Variant.STRING);
                // The chosen unit is cached for the change listener, which compares its UNIT_CODE
                // with the value returned here.
                fromUnitRecord = records.getRecord(0);
                value.setString(fromUnitRecord.getField("UNIT_CODE")
                                .getString());

                return value;
            } else {
                return null;
            }
        }
    }

    /**
     * Validates each new TO_HA_NUM value the same way the from side does, but keyed by TO_UNIT_ID
     * and writing toCurrId.
     */
    private class MasterDataSetToHaNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // Clearing the to-account number also clears the to-account id and the note currency.
            // toCurrId itself is left as it was.
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("TO_HA_ID");
                dataSet.setAssignedNull("TO_HA_NUM");
                dataSet.setAssignedNull("CURR_ID");
            } else {
                // The picker result is reused when the numbers match. Otherwise the account is
                // looked up by to-unit id and number.
                if ((toHaRecord == null) ||
                        !toHaRecord.getField("HA_NUM").getString()
                                        .equals(newValue.getString())) {
                    // The to-account lookup is keyed by TO_UNIT_ID, so choosing the to-unit first
                    // decides which account a number refers to.
                    BigDecimal unitId = dataSet.getBigDecimal("TO_UNIT_ID");

                    // A zero unit id is allowed only if a unit code is present. A zero id with an
                    // empty code is reported as a required to-unit code.
                    if ((unitId.toString().length() <= 0) ||
                            (unitId.compareTo(BigDecimal.ZERO) == 0)) {
                        if (dataSet.getString("TO_UNIT_CODE").length() == 0) {
                            throw new ColumnRequiredException(dataSet
                                    .getColumn("TO_UNIT_CODE"));
                        }
                    }

                    // A new stub is built for each to-account lookup, with the same holder pattern
                    // as the from side.
                    CashAccount cashAccount = new RMIProxy(Consumer
                            .getDefaultConsumer()
                            .getSession())
                            .newStub(CashAccount.class);
                    VariantHolder returnDatasHolder = new VariantHolder();
                    returnDatasHolder.value = new TransientRecordSet();
                    VariantHolder errorHolder = new VariantHolder();
                    Object[] keyValues = new Object[] { unitId, newValue.getString() };

                    try {
                        if (!cashAccount.get(keyValues, returnDatasHolder, errorHolder)) {
                            throw new Exception((String) errorHolder.value);
                        }

                        // Only the first record returned for the key is used.
                        toHaRecord = ((RecordSet) returnDatasHolder.value)
                                .getRecord(0);
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                                                     e.getMessage(), column);
                    }
                }

                // toCurrId is the currency of the to-account. validateMaster requires it to equal
                // fromCurrId. Writing it to CURR_ID replaces the value set from the from-account.
                toCurrId = toHaRecord.getField("CURR_ID").getNumber();
                // Id and number are written from the resolved record, so the row holds the
                // server's account number.
                dataSet.setBigDecimal("TO_HA_ID",
                                      toHaRecord.getField("HA_ID").getNumber());
                dataSet.setString("TO_HA_NUM",
                                  toHaRecord.getField("HA_NUM").getString());
                dataSet.setBigDecimal("CURR_ID",
                                      toCurrId);
                // The cache is cleared so that the next typed number triggers a fresh lookup.
                toHaRecord = null;
            }
        }
    }

    private class MasterDataSetToHaNumColumnCustomEditListener
            implements ColumnCustomEditListener {
        /**
         * The to-account dialog is given the note's current TO_UNIT_ID. Accounts of the chosen
         * to-unit are picked here, independent of the from side.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet returnDatas;

            if ((returnDatas = CashAccountSelectDialog.select(CashAccountTransferNoteFrame.this,
                    dataSet.getBigDecimal("TO_UNIT_ID"),
                    null,
                    false, true)) != null) {
                // The chosen account is cached for the change listener, which then skips the
                // remote lookup for this number.
                toHaRecord = returnDatas.getRecord(0);

                Variant value = new Variant(Variant.STRING);
                value.setString(toHaRecord.getField("HA_NUM").getString());

                return value;
            } else {
                return null;
            }
        }
    }

    /**
     * Validates each new TO_UNIT_CODE value and resolves it into TO_UNIT_ID and TO_UNIT_NAME, with
     * the same owner shortcut as the from side.
     */
    private class MasterDataSetToUnitCodeColumnChangeListener
            extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            String regnum = (String) Consumer.getDefaultConsumer()
                              .getEnv("OWNER_CODE");

            // As on the from side, an empty code or the owner's code maps to the owner unit from
            // the environment.
            if ((newValue.getString().length() == 0) ||
                newValue.getString().equals(regnum)) {
                // Example: an empty to-unit code becomes the owner code, with id and name taken
                // from the session environment.
                newValue.setString(regnum);
                dataSet.setBigDecimal("TO_UNIT_ID",
                                      (BigDecimal) Consumer.getDefaultConsumer()
                                      .getEnv("OWNER_ID"));
                dataSet.setString("TO_UNIT_NAME",
                                  (String) Consumer.getDefaultConsumer()
                                  .getEnv("OWNER_NAME"));
            } else {
                // The cached picker record is used only when its code equals the new value.
                // Otherwise the owner's PT units are searched.
                if ((toUnitRecord == null) ||
                        !toUnitRecord.getField("UNIT_CODE").getString()
                                        .equals(newValue.getString())) {
                    try {
                        VariantHolder recordSets = new VariantHolder();
                        recordSets.value = new TransientRecordSet();

                        VariantHolder errorMessage = new VariantHolder();

                        // The helper's error text is rethrown on failure and wrapped below as a
                        // DataAwareException on this column.
                        if (!SysUnitHelper
                                .get((BigDecimal) Consumer.getDefaultConsumer()
                                     .getEnv("OWNER_ID"),
                                     newValue.toString(), "PT", true,
                                     CashAccountTransferNoteFrame.this,
                                     recordSets, errorMessage)) {
                            throw new Exception((String) errorMessage.value);
                        }

                        toUnitRecord = ((RecordSet) recordSets.value).getRecord(0);

                        // The text is replaced with UNIT_NUM, and TO_UNIT_CODE is then set from
                        // UNIT_CODE.
                        newValue.setString(toUnitRecord.getField("UNIT_NUM")
                                               .getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                                                     e.getMessage(), column);
                    }
                }

                // When the cached picker record was used, newValue stays the picked UNIT_CODE.
                // After a lookup it is UNIT_NUM, while TO_UNIT_CODE is always taken from
                // UNIT_CODE.
                dataSet.setBigDecimal("TO_UNIT_ID",
                                      toUnitRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("TO_UNIT_CODE",
                                  toUnitRecord.getField("UNIT_CODE").getString());
                dataSet.setString("TO_UNIT_NAME",
                                  toUnitRecord.getField("UNIT_NAME").getString());
                // The cache is cleared after use so that the next edit resolves the unit again.
                toUnitRecord = null;
            }
        }
    }

    private class MasterDataSetToUnitCodeColumnCustomEditListener
            implements ColumnCustomEditListener {
        /**
         * Opens the owner's PT unit dialog and returns the first chosen unit's code, caching the
         * record for the change listener.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet records;

            if ((records = SysOwnerUnitSelectDialog.select(CashAccountTransferNoteFrame.this,
                    (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                    "PT",
                    null, false, true)) != null) {
                Variant value = new Variant(Variant.STRING);
                // The chosen unit is cached for the to-unit change listener.
                toUnitRecord = records.getRecord(0);
                value.setString(toUnitRecord.getField("UNIT_CODE").getString());

                return value;
            } else {
                return null;
            }
        }
    }

    /**
     * runAction maps this class to the remote post method. showRowStatus enables it only for a
     * single CK row.
     */
    private class PostAction extends AbstractAction {
        PostAction() {
            super(DataModel.getDefault().getCaption("POST_ACCOUNT"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(postAction);
        }
    }

    /**
     * runAction maps this class to the remote redo method. It is enabled for CN rows that are
     * neither suspended nor cancelled.
     */
    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(redoAction);
        }
    }

    /**
     * runAction maps this class to the remote resume method. It is enabled only for suspended rows
     * that are not cancelled.
     */
    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(resumeAction);
        }
    }

    /**
     * runAction maps this class to the remote suspend method. It is enabled for rows that are not
     * PS, not suspended and not cancelled.
     */
    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(suspendAction);
        }
    }

    /**
     * runAction maps this class to the remote uncheck method. It is enabled for CK rows that are
     * neither suspended nor cancelled.
     */
    private class UncheckAction extends AbstractAction {
        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(uncheckAction);
        }
    }

    /**
     * runAction maps this class to the remote unpost method. It is enabled only for a single PS
     * row.
     */
    private class UnpostAction extends AbstractAction {
        UnpostAction() {
            // The caption is the REVERSE_ACTION pattern filled with the POST_ACCOUNT caption, so
            // it always matches the post action's wording.
            super(MessageFormat.format(DataModel.getDefault()
                                       .getCaption("REVERSE_ACTION"),
                                       new Object[] { DataModel.getDefault().
                    getCaption("POST_ACCOUNT") }), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(unpostAction);
        }
    }

    // Calls the remote operation named after the action for each selected note.
    private void runAction(final Action action) {
        // The selected positions are read on the event thread before the worker starts.
        final int[] rows = listTable.getSelectedRows();
        // The current row is remembered by its internal row id, not by its position. Both the
        // worker and the hook move the cursor through the selection, and the internal id is used
        // to return to this row afterwards.
        final long internalRow = masterDataSet.getInternalRow();
        // The rowKeys array is allocated only for a multi-row selection. Being null is what tells
        // the worker and the hook to take the single-row path, which uses the current row.
        final long[] rowKeys = (rows.length > 1) ? new long[rows.length] : null;

        // work returns an Object[] of result sets for a multi-row selection and a single result
        // otherwise. The hook below casts its argument to match these two shapes, so the two must
        // change together.
        worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    // An action that matches none of the branches leaves the name empty. In that
                    // case getMethod fails, and the worker reports that failure instead of calling
                    // any remote method.
                    String actionName = "";

                    // Example: a PostAction yields post, so CashAccountTransferNote must declare
                    // post(Object, VariantHolder, VariantHolder) returning a Boolean.
                    if (action instanceof ConfirmAction) {
                        actionName = "confirm";
                    } else if (action instanceof RedoAction) {
                        actionName = "redo";
                    } else if (action instanceof CheckAction) {
                        actionName = "check";
                    } else if (action instanceof UncheckAction) {
                        actionName = "uncheck";
                    } else if (action instanceof PostAction) {
                        actionName = "post";
                    } else if (action instanceof UnpostAction) {
                        actionName = "unpost";
                    } else if (action instanceof SuspendAction) {
                        actionName = "suspend";
                    } else if (action instanceof ResumeAction) {
                        actionName = "resume";
                    } else if (action instanceof AbolishAction) {
                        actionName = "abolish";
                    }

                    // getMethod also throws NoSuchMethodException when the method exists but its
                    // parameter types differ from the three listed.
                    java.lang.reflect.Method actionMethod = CashAccountTransferNote.class
                            .getMethod(actionName,
                                       new Class[] { Object.class,
                                                     VariantHolder.class,
                                                     VariantHolder.class });
                    // The same two holders serve every call. dataHolder.value is replaced with a
                    // new TransientRecordSet before each call, so each slot of dataHolders keeps
                    // its own result object.
                    VariantHolder errorHolder = new VariantHolder();
                    VariantHolder dataHolder = new VariantHolder();
                    // The stub is built from the current session once per run and shared by all
                    // calls in a batch.
                    CashAccountTransferNote service = new RMIProxy(Consumer
                            .getDefaultConsumer().getSession())
                            .newStub(CashAccountTransferNote.class);

                    // Cursor moves in the batch run with events off and masterLoading set, as in
                    // the multi-row loop of showRowStatus.
                    if (rowKeys != null) {
                        boolean oldMasterLoading = masterLoading;
                        masterLoading = true;
                        masterDataSet.enableDataSetEvents(false);

                        // Each slot holds the result for the row at the same index. The hook casts
                        // the returned value back to Object[] and indexes it with the same i, so
                        // the two loops must visit the rows in the same order.
                        Object[] dataHolders = new Object[rowKeys.length];

                        try {
                            for (int i = 0; i < rowKeys.length; i++) {
                                // The rows array holds the positions captured before the worker
                                // was set, so the batch follows the selection as it was at the
                                // time of the click.
                                masterDataSet.goToRow(rows[i]);
                                // The internal id of each visited row is stored while the worker
                                // walks the selection. The hook later uses these ids to find the
                                // same rows again, because positions in the list can change once
                                // results are loaded.
                                rowKeys[i] = masterDataSet.getInternalRow();

                                dataHolder.value = new TransientRecordSet();

                                // The remote method is looked up by name, so it must exist on
                                // CashAccountTransferNote with the signature (Object,
                                // VariantHolder, VariantHolder) and must return a Boolean. A false
                                // result ends the whole batch at the failing row. Results already
                                // received for earlier rows are then never returned to the hook.
                                if (!((Boolean) actionMethod.invoke(service,
                                        new Object[] { buildKey(), dataHolder,
                                              errorHolder })).booleanValue()) {
                                    // The RemoteException carries the server's text from
                                    // errorHolder, and the finally block below still restores the
                                    // cursor and events.
                                    throw new RemoteException((String) errorHolder
                                            .value);
                                }

                                dataHolders[i] = dataHolder.value;
                            }

                            // The array is returned only when every selected row succeeded. After
                            // any failure, the hook's reload never receives it.
                            return dataHolders;
                        } finally {
                            // The finally block restores the original row, the loading flag and
                            // dataset events even when a remote call fails partway through the
                            // batch.
                            masterDataSet.goToInternalRow(internalRow);
                            masterLoading = oldMasterLoading;
                            masterDataSet.enableDataSetEvents(true);
                        }
                    } else {
                        // Without a multi-row selection, buildKey is called without moving the
                        // cursor, so the action applies to the row current at that moment.
                        dataHolder.value = new TransientRecordSet();

                        if (!((Boolean) actionMethod.invoke(service,
                                new Object[] { buildKey(), dataHolder,
                                      errorHolder })).booleanValue()) {
                            throw new RemoteException((String) errorHolder
                                    .value);
                        }

                        return dataHolder.value;
                    }
                }
            });
        worker.setHook(new WireWorker.Hook() {
                public void hook(Object data) {
                    // The hook clears itself before doing any work. This keeps a later use of the
                    // shared worker from running this reload with stale row keys.
                    worker.setHook(null);

                    if (rowKeys != null) {
                        boolean oldMasterLoading = masterLoading;
                        masterLoading = true;
                        masterDataSet.enableDataSetEvents(false);

                        try {
                            for (int i = 0; i < rowKeys.length; i++) {
                                // Rows are found by the internal ids stored during work, which
                                // stay valid even if list positions change.
                                masterDataSet.goToInternalRow(rowKeys[i]);
                                // The result at index i is loaded into the row whose internal id
                                // was stored at the same index in the worker.
                                loadEntity((RecordSet) ((Object[]) data)[i]);
                            }
                        } finally {
                            // The cursor returns to the row that was current when runAction was
                            // called, located by its internal id.
                            masterDataSet.goToInternalRow(internalRow);
                            masterLoading = oldMasterLoading;
                            masterDataSet.enableDataSetEvents(true);
                        }
                    } else {
                        // The single result is loaded into whatever row is current when the hook
                        // runs.
                        loadEntity((RecordSet) data);
                    }

                    // showStatus runs after the reload so the enabled state of the actions follows
                    // the progress values the server returned.
                    showStatus();
                }
            });
        // start is called only after both the worker and the hook are set, so the hook is in place
        // before any work is done.
        worker.start();
    }

    protected void prepared(Object data) throws Exception {
        // The argument is the RecordSet[] built by prepareData and is cast back to that type here.
        RecordSet[] dataSets = (RecordSet[]) data;

        // The indexes here must match the order in which prepareData fills its array.
        DataSetHelper.loadFromRecordSet(booleanDataSet, dataSets[0]);
        DataSetHelper.loadFromRecordSet(progressDataSet, dataSets[1]);
        DataSetHelper.loadFromRecordSet(currencyDataSet, dataSets[2]);
        DataSetHelper.loadFromRecordSet(fromCfCodeDataSet, dataSets[3]);
        DataSetHelper.loadFromRecordSet(toCfCodeDataSet, dataSets[4]);
        // The cancel marker starts hidden. showRowStatus shows it only for rows whose CANCELLED
        // flag is true.
        cancelLabel.setVisible(false);
    }

    protected Object prepareData() throws Exception {
        // entityClass and keyColumns are set each time prepareData runs. runAction relies on
        // buildKey, whose key columns are set here.
        entityClass = CashAccountTransferNote.class;
        // Notes are identified by the pair of owner unit id and note number. buildKey in runAction
        // relies on these key columns.
        keyColumns = new String[] { "UNIT_ID", "HTN_NUM" };

        try {
            // A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER parameter is ignored on purpose,
            // and docFilterDays then stays at -1.
            docFilterDays = new Integer(SysParameterHelper.getValue(
                                                "DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
        } catch (Exception e) {
            ;
        }

        // The order of these five record sets is a contract with prepared(). Index 0 holds boolean
        // codes, 1 holds progress codes, 2 holds currencies, and 3 and 4 hold the from and to CF
        // codes. Both CF lists are loaded from the same code table.
        RecordSet[] dataSets = new RecordSet[5];
        // Every record set is fetched in this method. prepared only copies them into the local
        // datasets.
        dataSets[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        dataSets[1] = SysCodeHelper.getRecordSet("HTN_PROG");
        dataSets[2] = CurrencyHelper.getRecordSet();
        dataSets[3] = SysCodeHelper.getRecordSet("CF_CODE");
        dataSets[4] = SysCodeHelper.getRecordSet("CF_CODE");

        return dataSets;
    }

    /**
     * Throws at the first rule that fails, in this order: the four required party fields, distinct
     * accounts, equal currency, then a nonzero value. The later checks never run on a note that
     * has an empty party field.
     */
    protected void validateMaster(ReadWriteRow newMaster, ReadRow oldMaster)
            throws Exception {
        // All four party fields must be filled before the checks on equal accounts and on
        // currency.
        if (newMaster.getString("FROM_UNIT_CODE").length() == 0) {
            // A ColumnRequiredException names the missing column. The from-unit code is checked
            // before the from-account, and the to side after both.
            throw new ColumnRequiredException(newMaster.getColumn(
                    "FROM_UNIT_CODE"));
        }

        if (newMaster.getString("FROM_HA_NUM").length() == 0) {
            throw new ColumnRequiredException(newMaster.getColumn(
                    "FROM_HA_NUM"));
        }

        if (newMaster.getString("TO_UNIT_CODE").length() == 0) {
            throw new ColumnRequiredException(newMaster.getColumn(
                    "TO_UNIT_CODE"));
        }

        if (newMaster.getString("TO_HA_NUM").length() == 0) {
            throw new ColumnRequiredException(newMaster.getColumn(
                    "TO_HA_NUM"));
        }

        // A transfer whose from and to side have the same unit code and the same account number is
        // rejected. The to-account is cleared first, so the user has to choose it again.
        if (newMaster.getString("FROM_UNIT_CODE")
                    .equals(newMaster.getString("TO_UNIT_CODE")) &&
                newMaster.getString("FROM_HA_NUM")
                         .equals(newMaster.getString("TO_HA_NUM"))) {
            // Example: unit A1 with account 001 on both sides is rejected. A1/001 to B2/001 passes
            // this check, because the unit codes differ.
            newMaster.setAssignedNull("TO_HA_NUM");
            newMaster.setAssignedNull("TO_HA_ID");
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                    .getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
                                                     DataModel.getDefault()
                    .getCaption("FROM_HA.FROM_HA_NUM"),
                                                     DataModel.getDefault()
                    .getCaption("TO_HA.TO_HA_NUM")));
        }

        // Both accounts must use the same currency. fromCurrId and toCurrId are resolved here from
        // the from and to accounts currently held by the note.
        fromCurrId = getAccountCurrId(newMaster.getBigDecimal("FROM_UNIT_ID"),
                                      newMaster.getString("FROM_HA_NUM"));
        // Two remote lookups run on every validation, one per side, whatever the listeners
        // resolved earlier.
        toCurrId = getAccountCurrId(newMaster.getBigDecimal("TO_UNIT_ID"),
                                    newMaster.getString("TO_HA_NUM"));

        // BigDecimal.equals also compares scale, so this test is stricter than the compareTo test
        // used for VAL below.
        if (!fromCurrId.equals(toCurrId)) {
            // The message uses the caption of HTN.CURR_ID, so the user sees the currency named as
            // the mismatched value.
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                    .getSentence("MSG_UNMATCH_VALUES"),
                                                     DataModel.getDefault()
                    .getCaption("HTN.CURR_ID")));
        }

        // A value of zero is treated the same as a missing value. A value such as 0.00 also counts
        // as zero, because compareTo ignores scale.
        if ((newMaster.getBigDecimal("VAL").toString().length() <= 0) ||
            (newMaster.getBigDecimal("VAL").compareTo(BigDecimal.ZERO) == 0)) {
            throw new ColumnRequiredException(newMaster.getColumn("VAL"));
        }
    }

    // Looks up the cash account by unit id and account number and returns its currency id.
    private BigDecimal getAccountCurrId(BigDecimal unitId, String haNum)
            throws Exception {
        // The same stub-and-holder pattern as the account listeners, but a failure propagates as a
        // plain Exception carrying the server's text instead of a DataAwareException.
        CashAccount cashAccount = new RMIProxy(Consumer
                .getDefaultConsumer()
                .getSession())
                .newStub(CashAccount.class);
        VariantHolder returnDatasHolder = new VariantHolder();
        returnDatasHolder.value = new TransientRecordSet();
        VariantHolder errorHolder = new VariantHolder();

        if (!cashAccount.get(new Object[] { unitId, haNum }, returnDatasHolder, errorHolder)) {
            throw new Exception((String) errorHolder.value);
        }

        // Only the first record's CURR_ID is read. It is the value compared between the two sides
        // in validateMaster.
        return ((RecordSet) returnDatasHolder.value).getRecord(0)
                .getField("CURR_ID").getNumber();
    }
}
