/*
 * Provides a master-detail Swing window for card maintenance bills. The list and form edit rows of
 * a master dataset whose columns map to CTB fields and to looked-up shop, card, operator and code
 * values. The extra-operation menu holds four actions: confirm, redo, abolish and execute. Each
 * one calls the matching remote CardMaintainBill method for the current row or for every selected
 * row, then reloads the records the server returns. showRowStatus decides which actions are
 * enabled from PROGRESS, CANCELLED and the user's privileges. The shop and card column listeners
 * check typed numbers against the server, and they share the cached shopRecord and cardRecord with
 * the picker dialogs that fill those columns.
 */
package com.jalratro.crosslink.customer.card.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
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
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.card.intf.CardMaintainBill;
import com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper;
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
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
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
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * A bill is identified by the key pair UNIT_ID and CTB_NUM, set in prepareData. Its edit and
 * delete rules depend on the row's PROGRESS code and CANCELLED flag, so the same codes appear in
 * canModifyRow, canDeleteRow and showRowStatus.
 */
public class CardMaintainBillFrame extends MasterDetailFrame {

    private JdbTextArea remarksArea;

    private JScrollPane remarksScrollPane;

    private JPanel remarksPanel;

    /**
     * Holds the BOOLEAN code list. Two pick lists read descriptions from it: EFFECTIVE_DESC and
     * CANCELLED_DESC.
     */
    private StorageDataSet effectiveDataSet;

    private JPanel eastFooterPanel;

    /**
     * Holds the CTB_PROG codes. The PROGRESS_DESC pick list resolves its text here, and that text
     * is shown in the footer by progressLabel.
     */
    private StorageDataSet progressDataSet;

    /**
     * Holds the CMT_TYPE codes. The cmtTypeComboBox chooses its entries from this dataset through
     * the CMT_TYPE_DESC pick list.
     */
    private StorageDataSet cmtTypeDataSet;

    /**
     * Holds the customer service scope rows. The UNIT_HIER_NAME pick list matches them by
     * UNIT_HIER_ID, the value the card number listener writes.
     */
    private StorageDataSet unitHierDataSet;

    private JLabel cardNumLabel;

    private JdbTextField cardNumField;

    private JLabel shopNumLabel;

    private JPanel shopNumPanel;

    private JdbTextField shopNumField;

    private JdbButton shopNumButton;

    private JLabel shopNameLabel;

    private JdbTextField shopNameField;

    private JLabel docNumLabel;

    private JdbTextField docNumField;

    private JLabel docDateLabel;

    private JdbTextField docDateField;

    private JLabel newCardNumLabel;

    private JdbTextField newCardNumField;

    private JLabel execTimeLabel;

    private JdbTextField execTimeField;

    private JdbTextField opTimeField;

    private JLabel opTimeLabel;

    private JdbLabel oprNumLabel;

    private JPanel detailFooterPanel;

    private JPanel progressPanel;

    private JdbLabel progressLabel;

    private JLabel cancelledLabel;

    private JMenuItem abolishMenuItem;

    private JMenuItem redoMenuItem;

    private JMenuItem confirmMenuItem;

    private JPanel summaryPanel;

    private JLabel oprLabel;

    private JdbLabel oprNameLabel;

    private JMenuItem runMenuItem;

    private JdbLabel extrNameLabel;

    private JLabel extrLabel;

    private JPanel cardNumPanel;

    private JdbButton cardNumButton;

    private JLabel cmtTypeLabel;

    private JdbComboBox cmtTypeComboBox;

    private JLabel remarksLabel;

    private JLabel unitHierLabel;

    private JdbTextField unitHierField;

    /**
     * Passes a unit record from the shop picker in customEdit to the shop change listener. That
     * listener reads it only when its UNIT_NUM equals the new value, and then always resets it to
     * null.
     */
    private Record shopRecord;

    /**
     * Passes a card record from the card picker to the card change listener in the same way as
     * shopRecord. It is reset to null after each non-empty card number is handled.
     */
    private Record cardRecord;

    /**
     * Is built in prepareData from the CARD_NUMBER_TO_DA_TYPE_FORMULA parameter and stays null
     * until then. validateMaster uses it to map a card number to a type code.
     */
    private PatternedCodeTable cardTypeTable = null;

    /**
     * Stays at -1 unless prepareData reads a numeric DEFAULT_DAYS_IN_DOC_FILTER. initializeFilter
     * sets no default dates unless the value is above zero.
     */
    private int daysInDocFilter = -1;

    /**
     * Is loaded once when the class initialises, from the bundle named after this package plus
     * ".Res". A missing bundle therefore stops the class from loading at all, not just one message
     * lookup.
     */
    private static ResourceBundle resourceBundle = ResourceBundle
            .getBundle(CardMaintainBillFrame.class.getPackage().getName() + "." + "Res");

    /**
     * The four action objects are created by field initialisers, which run before the constructor
     * body. This means initComponents can bind menu items to them and showRowStatus can toggle
     * them.
     */
    private ConfirmAction confirmAction = new ConfirmAction();

    private RedoAction redoAction = new RedoAction();

    private AbolishAction abolishAction = new AbolishAction();

    private ExecAction execAction = new ExecAction();

    /**
     * Collapses the form's split pane so only its top part shows, builds the columns and widgets,
     * and then sizes the window. The insert listener is registered last, after the columns it
     * writes to exist.
     */
    public CardMaintainBillFrame() {
        this.setBounds(0, 0, 700, 500);
        formPane.setBottomComponent(new JPanel()); // Hide the bottom component.
        formPane.getBottomComponent().setVisible(false);
        formPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        formPane.setDividerSize(0);
        formPane.setDividerLocation(1.0); // Hide the divider.
        // Any exception from initComponents is printed and swallowed. The frame is still packed
        // and shown with whatever parts were built before the failure.
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // pack sets the window to its preferred size, which replaces the 700 by 500 size given by
        // setBounds above.
        this.pack();
        masterDataSet.addEditListener(new MasterDataSetEditListener());

    }

    /**
     * Sends one bill action to the server and then reloads the affected rows. With several rows
     * selected, the keys are collected up front and each key is sent in turn. With one row,
     * buildKey is called inside work() for the current row. The worker's hook receives work()'s
     * return value: an Object[] of RecordSets for a batch, or a single RecordSet otherwise.
     */
    private void executeBillAction(final Action action) {
        final int[] selectedRows = this.listTable.getSelectedRows();
        // This internal id of the current row is used to put the cursor back after both the key
        // walk and the reload walk.
        final long internalRow = masterDataSet.getInternalRow();
        // Per-row internal ids are captured only for a multi-row selection; a null array means a
        // single-row call, and both work() and hook() branch on this same null test.
        final long[] internalRows = selectedRows.length > 1 ? new long[selectedRows.length]
                : null;
        final Object[] keys = internalRows != null ? new Object[internalRows.length] : null;

        // Batch path: events are suspended and masterLoading is raised while the cursor walks the
        // selected rows, so row-change handlers do not fire for each intermediate row.
        if (internalRows != null) {
            boolean oldMasterLoading = masterLoading;
            masterLoading = true;
            masterDataSet.enableDataSetEvents(false);
            try {
                for (int index = 0; index < internalRows.length; index++) {
                    // The internal row id is recorded here so the hook can return to the same
                    // rows after reloading.
                    masterDataSet.goToRow(selectedRows[index]);
                    internalRows[index] = masterDataSet.getInternalRow();
                    keys[index] = buildKey();
                }
            } finally {
                // Runs in a finally block, so the cursor, the masterLoading flag and the dataset
                // events are restored even if goToRow or buildKey throws part way through.
                masterDataSet.goToInternalRow(internalRow);
                masterLoading = oldMasterLoading;
                masterDataSet.enableDataSetEvents(true);
            }
        }

        // The worker body creates a fresh remote stub for each run, on the default consumer's
        // session, and invokes the method chosen from the action's class.
        worker.setWorker(new WireWorker.Worker() {

            public Object work() throws Throwable {
                // The method name is picked by the action's class and must match a
                // CardMaintainBill method taking (Object, VariantHolder, VariantHolder); an
                // unknown action leaves an empty name and getMethod fails.
                String methodName = "";
                if (action instanceof ConfirmAction)
                    methodName = "confirm";
                else if (action instanceof RedoAction)
                    methodName = "redo";
                else if (action instanceof AbolishAction)
                    methodName = "abolish";
                else if (action instanceof ExecAction)
                    methodName = "execute";
                Method method = CardMaintainBill.class.getMethod(methodName,
                        new Class[] { Object.class, VariantHolder.class,
                                VariantHolder.class });
                CardMaintainBill bill = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(CardMaintainBill.class);
                // One message holder serves every call in a batch. The text thrown after a failing
                // call is whatever that call left in the holder.
                VariantHolder messageHolder = new VariantHolder();
                VariantHolder resultHolder = new VariantHolder();

                if (internalRows != null) {
                    Object[] result = new Object[internalRows.length];
                    for (int index = 0; index < internalRows.length; index++) {
                        // Each row gets a new TransientRecordSet in the holder, so the result
                        // array stores a separate record set per row, not the same object refilled
                        // each time.
                        resultHolder.value = new TransientRecordSet();
                        // The first row whose call returns false stops the whole batch with
                        // the server message; rows already processed are not rolled back here,
                        // and the hook does not run for a failed batch.
                        if (!((Boolean) method.invoke(bill, new Object[] {
                                keys[index], resultHolder, messageHolder }))
                                .booleanValue()) {
                            throw new RemoteException(
                                    (String) messageHolder.value);
                        }

                        result[index] = resultHolder.value;
                    }

                    return result;
                } else {
                    // The single-row path works like one batch step, but it returns the record set
                    // itself rather than an array. The hook below casts it directly to RecordSet.
                    resultHolder.value = new TransientRecordSet();

                    if (!((Boolean) method.invoke(bill, new Object[] {
                            buildKey(), resultHolder, messageHolder }))
                            .booleanValue()) {
                        throw new RemoteException((String) messageHolder.value);
                    }

                    return resultHolder.value;
                }
            }
        });

        // The hook writes the server's records back into the master dataset and then refreshes the
        // status. It sees only results from a run where every call returned true.
        worker.setHook(new WireWorker.Hook() {

            public void hook(Object result) {
                // The hook is cleared first so a later worker run started from elsewhere does not
                // reuse this reload logic.
                CardMaintainBillFrame.this.worker.setHook(null);

                if (internalRows != null) {
                    boolean oldMasterLoading = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);
                    try {
                        for (int index = 0; index < internalRows.length; index++) {
                            // Rows are found again by internal id, not by view index, because
                            // loading entities can reorder or resort the list.
                            masterDataSet.goToInternalRow(internalRows[index]);
                            // result is the Object[] built in work(), with one RecordSet per
                            // selected row in the same order as internalRows.
                            loadEntity((RecordSet) ((Object[]) result)[index]);
                        }
                    } finally {
                        // Restores the original cursor row, the masterLoading flag and the dataset
                        // events even if loadEntity throws for one of the rows.
                        masterDataSet.goToInternalRow(internalRow);
                        masterLoading = oldMasterLoading;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else
                    loadEntity((RecordSet) result);

                // showStatus runs after the reload, so the action states reflect the new PROGRESS
                // and CANCELLED values the server returned.
                showStatus();
            }
        });

        // Nothing after this call in the method depends on the server result; all reloading
        // happens in the hook.
        worker.start();
    }

    /**
     * No detail datasets are linked here. The constructor also hides the bottom component of the
     * form pane.
     */
    protected void linkDetailDataSets() {
    }

    /**
     * Sets the entity class and key columns, reads two system parameters, and fetches the four
     * code record sets. It returns them as an array, which is the object prepared receives.
     */
    protected Object prepareData() throws Exception {
        entityClass = CardMaintainBill.class;
        keyColumns = new String[] { "UNIT_ID", "CTB_NUM" };

        try {
            // A missing or non-numeric parameter is ignored and leaves daysInDocFilter at -1,
            // which turns off the default date range in initializeFilter.
            daysInDocFilter = new Integer(SysParameterHelper
                    .getValue("DEFAULT_DAYS_IN_DOC_FILTER"))
                    .intValue();
        } catch (Exception e) {
        }

        // Index order is fixed: prepared() loads element 0 to effective, 1 to progress, 2 to
        // cmtType and 3 to unitHier.
        RecordSet[] recordSets = new RecordSet[4];
        // The BOOLEAN codes loaded here feed both the effective and the cancelled description pick
        // lists.
        recordSets[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        recordSets[1] = SysCodeHelper.getRecordSet("CTB_PROG");
        recordSets[2] = SysCodeHelper.getRecordSet("CMT_TYPE");
        recordSets[3] = CustomerServiceScopeHelper.getRecordSet();

        // cardTypeTable is rebuilt on every prepareData call from the current value of the
        // CARD_NUMBER_TO_DA_TYPE_FORMULA parameter.
        cardTypeTable = new PatternedCodeTable(
                SysParameterHelper
                        .getValue("CARD_NUMBER_TO_DA_TYPE_FORMULA"));
        // The document number field is editable only if the DOC_NUMBER_EDITABLE pattern table
        // yields true for the "CTB" key.
        this.masterComponents
                .put(
                        docNumField,
                        BoolStr
                                .getBoolean(new PatternedCodeTable(
                                        SysParameterHelper
                                                .getValue("DOC_NUMBER_EDITABLE"))
                                        .get(new String[] { "CTB" }, null)));
        return recordSets;
    }

    /**
     * Fills each code dataset from its record set so the pick list description columns can resolve
     * their text. cancelledLabel is hidden here and shown later by showRowStatus only for a
     * cancelled row.
     */
    protected void prepared(Object result) {
        RecordSet[] recordSets = (RecordSet[]) result;

        DataSetHelper.loadFromRecordSet(effectiveDataSet, recordSets[0]);
        DataSetHelper.loadFromRecordSet(progressDataSet, recordSets[1]);
        DataSetHelper.loadFromRecordSet(cmtTypeDataSet, recordSets[2]);
        DataSetHelper.loadFromRecordSet(unitHierDataSet, recordSets[3]);
        this.cancelledLabel.setVisible(false);
    }

    /**
     * Attaches value pickers to three filter conditions: OPR_NUM, EXTR_NUM and SHOP_NUM. The
     * person dialog is opened with "US" and the unit dialog with "SH". Both are limited to the
     * session's OWNER_ID, and both handle a result holding more than one record.
     */
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems, new String[] {
                "OPR_NUM", "EXTR_NUM", "SHOP_NUM" }, new ConditionValuePickable() {

            public boolean pick(ConditionItem item, VariantHolder<Object> valueHolder) {
                Object value = null;

                if (item.name.equals("OPR_NUM") || item.name.equals("EXTR_NUM")) {
                    RecordSet recordSet;
                    if ((recordSet = SysOwnerPersonnelSelectDialog
                            .select(
                                    CardMaintainBillFrame.this,
                                    (BigDecimal) Consumer.getDefaultConsumer()
                                            .getEnv("OWNER_ID"),
                                    "US", null, true,
                                    true)) != null) {
                        // A multi-selection is passed as a String array of numbers; a single
                        // choice is passed as a plain String.
                        if (recordSet.recordCount() > 1) {
                            // For example, three chosen people give a String array of length three
                            // holding their PRSNL_NUM values in record order. One chosen person
                            // gives a single String.
                            value = new String[recordSet.recordCount()];
                            for (int index = 0; index < recordSet.recordCount(); index++)
                                ((String[]) value)[index] = recordSet
                                        .getRecord(index).getField("PRSNL_NUM")
                                        .getString();
                        } else
                            value = recordSet.getRecord(0).getField(
                                    "PRSNL_NUM").getString();
                    }
                } else if (item.name.equals("SHOP_NUM")) {
                    RecordSet recordSet;
                    if ((recordSet = SysOwnerUnitSelectDialog
                            .select(
                                    CardMaintainBillFrame.this,
                                    (BigDecimal) Consumer.getDefaultConsumer()
                                            .getEnv("OWNER_ID"),
                                    "SH", null, true,
                                    true)) != null) {
                        // Shop conditions use UNIT_NUM in the same single-or-array shape as the
                        // personnel branch above.
                        if (recordSet.recordCount() > 1) {
                            value = new String[recordSet.recordCount()];
                            for (int index = 0; index < recordSet.recordCount(); index++)
                                ((String[]) value)[index] = recordSet
                                        .getRecord(index).getField("UNIT_NUM")
                                        .getString();
                        } else
                            value = recordSet.getRecord(0).getField("UNIT_NUM")
                                    .getString();
                    }
                }

                if (value != null)
                    valueHolder.value = value;

                // Returning false leaves the condition value untouched when the dialog is
                // cancelled.
                return value != null;
            }
        });
    }

    /**
     * Each of the four base privileges is checked against the session user with Global.UNKNOWN_ID.
     * The shared message holder is filled but never read, so a denied privilege shows no text
     * here.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder messageHolder = new VariantHolder();
        this.canView = SysUserPaHelper.validate(null,
                "CARD_MAINTAIN_BILL_VIEW", Global.UNKNOWN_ID,
                messageHolder);
        this.canInsert = SysUserPaHelper.validate(null,
                "CARD_MAINTAIN_BILL_ADD", Global.UNKNOWN_ID,
                messageHolder);
        this.canModify = SysUserPaHelper.validate(null,
                "CARD_MAINTAIN_BILL_MODIFY", Global.UNKNOWN_ID,
                messageHolder);
        this.canDelete = SysUserPaHelper.validate(null,
                "CARD_MAINTAIN_BILL_DELETE", Global.UNKNOWN_ID,
                messageHolder);
    }

    /**
     * Runs the base status refresh first. It then turns all four bill actions off when the list is
     * empty and no new row is being entered.
     */
    protected void showStatus() {
        super.showStatus();
        // Actions are switched off only when the set is empty and no new row is being edited;
        // otherwise showRowStatus decides.
        if (this.masterDataSet.isEditingNewRow()
                || !this.masterDataSet.isEmpty())
            ;
        else {
            this.confirmAction.setEnabled(false);
            this.redoAction.setEnabled(false);
            this.abolishAction.setEnabled(false);
            this.execAction.setEnabled(false);
        }
    }

    /**
     * Reads PROGRESS, CANCELLED and CMT_TYPE from the current row. It uses them to show the
     * cancelled mark, set up the new card number field, and enable the bill actions. The rules
     * are: confirm needs PG, redo needs CN, abolish needs PG or CN, and execute needs CN. Each
     * rule also requires the row to be not cancelled and the user to hold the matching privilege.
     * For example, an uncancelled PG row with all privileges enables only confirm and abolish.
     */
    protected void showRowStatus() {
        String progress = this.masterDataSet.getString("PROGRESS");
        boolean cancelled = BoolStr.getBoolean(this.masterDataSet
                .getString("CANCELLED"));
        this.cancelledLabel.setVisible(cancelled);

        String cmtType = this.masterDataSet.getString("CMT_TYPE");

        // The new card number is highlighted and editable only for the "CH" maintenance type, and
        // only while the row may be updated.
        this.newCardNumLabel
                .setForeground(cmtType.equals("CH") ? SystemColor.activeCaption
                        : null);
        this.newCardNumField
                .setEditable(this.masterDataSet.isEnableUpdate()
                        && cmtType.equals("CH"));

        // All four flags start false, so unsaved edits leave every action disabled.
        boolean canConfirm = false;
        boolean canRedo = false;
        boolean canAbolish = false;
        boolean canExec = false;

        // While there are unsaved edits, every bill action stays disabled.
        if (!this.isModified()) {
            VariantHolder messageHolder = new VariantHolder();

            // In multi-selection the cursor is moved across rows with events off, and the finally
            // block puts the cursor back on the original row.
            if (this.listTable.getSelectedRowCount() > 1) {
                boolean oldMasterLoading = masterLoading;

                masterLoading = true;
                this.masterDataSet.enableDataSetEvents(false);

                // The position is saved as a view row index, not as an internal id, and goToRow
                // restores it in the finally block.
                int row = this.masterDataSet.getRow();

                try {
                    int[] selectedRows = this.listTable.getSelectedRows();

                    // The flags start true and each selected row ANDs its own result into them.
                    // For example, selecting one PG row and one CN row leaves only abolish
                    // enabled, because confirm needs PG on every row and redo and execute need CN
                    // on every row.
                    canConfirm = true;
                    canRedo = true;
                    canAbolish = true;
                    canExec = true;

                    // An action stays enabled only if every selected row allows it.
                    for (int selectedRow : selectedRows) {
                        this.masterDataSet.goToRow(selectedRow);

                        progress = this.masterDataSet.getString("PROGRESS");
                        cancelled = BoolStr.getBoolean(this.masterDataSet
                                .getString("CANCELLED"));

                        // Because && short-circuits, validate is called only while the flag is
                        // still true and the row's progress and cancelled checks pass. A flag that
                        // turns false makes no further server checks.
                        canConfirm = canConfirm
                                && progress.equals("PG")
                                && !cancelled
                                && SysUserPaHelper
                                        .validate(
                                                null,
                                                "CARD_MAINTAIN_BILL_CONFIRM",
                                                Global.UNKNOWN_ID, messageHolder);
                        canRedo = canRedo
                                && progress.equals("CN")
                                && !cancelled
                                && SysUserPaHelper.validate(null,
                                        "CARD_MAINTAIN_BILL_REDO",
                                        Global.UNKNOWN_ID, messageHolder);
                        canAbolish = canAbolish
                                && !cancelled
                                && (progress.equals("PG") || progress
                                        .equals("CN"))
                                && SysUserPaHelper.validate(null,
                                        "CARD_MAINTAIN_BILL_ABOLISH",
                                        Global.UNKNOWN_ID, messageHolder);
                        canExec = canExec
                                && progress.equals("CN")
                                && !cancelled
                                && SysUserPaHelper
                                        .validate(
                                                null,
                                                "CARD_MAINTAIN_BILL_EXECUTE",
                                                Global.UNKNOWN_ID, messageHolder);
                    }
                } finally {
                    this.masterDataSet.goToRow(row);
                    this.masterDataSet.enableDataSetEvents(true);
                    masterLoading = oldMasterLoading;
                }
            } else {
                // With a single selection, the values read at the top of the method are used
                // directly, with no cursor movement.
                canConfirm = progress.equals("PG")
                        && !cancelled
                        && SysUserPaHelper.validate(null,
                                "CARD_MAINTAIN_BILL_CONFIRM",
                                Global.UNKNOWN_ID, messageHolder);
                canRedo = progress.equals("CN")
                        && !cancelled
                        && SysUserPaHelper.validate(null,
                                "CARD_MAINTAIN_BILL_REDO",
                                Global.UNKNOWN_ID, messageHolder);
                canAbolish = !cancelled
                        && (progress.equals("PG") || progress
                                .equals("CN"))
                        && SysUserPaHelper.validate(null,
                                "CARD_MAINTAIN_BILL_ABOLISH",
                                Global.UNKNOWN_ID, messageHolder);
                canExec = progress.equals("CN")
                        && !cancelled
                        && SysUserPaHelper.validate(null,
                                "CARD_MAINTAIN_BILL_EXECUTE",
                                Global.UNKNOWN_ID, messageHolder);
            }
        }

        // Each action is set to the opposite value first so the following call always changes the
        // state and fires a property change, forcing bound menu items to refresh even when the
        // value would otherwise be unchanged.
        this.confirmAction.setEnabled(!canConfirm);
        this.confirmAction.setEnabled(canConfirm);
        this.redoAction.setEnabled(!canRedo);
        this.redoAction.setEnabled(canRedo);
        this.abolishAction.setEnabled(!canAbolish);
        this.abolishAction.setEnabled(canAbolish);
        this.execAction.setEnabled(!canExec);
        this.execAction.setEnabled(canExec);
    }

    /**
     * Sets a default document date range on the filter when daysInDocFilter is positive. Each date
     * column is written only if the filter dataset defines it, so a filter without date columns is
     * left alone.
     */
    protected void initializeFilter(DataSet filterDataSet) {
        // The default range ends today and covers daysInDocFilter days including today; with 7,
        // FROM_DATE is today minus 6 days.
        if (this.daysInDocFilter > 0) {
            // The Date values are built from the calendar's current millisecond time, so they keep
            // the time of day as well as the date.
            Calendar calendar = Calendar.getInstance();
            String column = "DOC_DATE#TO_DATE";

            if (filterDataSet.hasColumn(column) != null)
                filterDataSet
                        .setDate(column,
                                new Date(calendar.getTimeInMillis()));

            column = "DOC_DATE#FROM_DATE";
            if (filterDataSet.hasColumn(column) != null) {
                // The calendar is moved only after TO_DATE has been set, so the end date keeps
                // today's value.
                calendar.add(Calendar.DAY_OF_MONTH, -(this.daysInDocFilter - 1));
                filterDataSet
                        .setDate(column,
                                new Date(calendar.getTimeInMillis()));
            }
        }
    }

    /**
     * Only rows still in "PG" that are not cancelled may be edited.
     */
    protected boolean canModifyRow() {
        String progress = this.masterDataSet.getString("PROGRESS");
        boolean cancelled = BoolStr.getBoolean(this.masterDataSet
                .getString("CANCELLED"));

        return progress.equals("PG")
                && !cancelled;
    }

    /**
     * The row is deletable only when PROGRESS is PG or CN and the row is not cancelled. For
     * example, an uncancelled PG row can be deleted, while a cancelled CN row or a row with any
     * other progress code cannot.
     */
    protected boolean canDeleteRow() {
        String progress = this.masterDataSet.getString("PROGRESS");
        boolean canceled = BoolStr.getBoolean(this.masterDataSet
                .getString("CANCELLED"));

        // Deletion is allowed in "PG" or "CN" when the row is not cancelled.
        return !(!progress.equals("PG") && !progress
                .equals("CN"))
                && !canceled;
    }

    /**
     * Registers the current row for printing by its UNIT_ID and CTB_NUM under the "CTB" document
     * type, before any report is built.
     */
    protected void prepareReport() {
        VariantHolder message = new VariantHolder();

        // Printing is refused with the server message if the document cannot be registered for
        // output.
        if (!DocPrintHelper.register("CTB", this.masterDataSet
                .getBigDecimal("UNIT_ID"), this.masterDataSet
                .getString("CTB_NUM"), message)) {
            throw new RuntimeException((String) message.value);
        }
    }

    /**
     * Builds no data source here and returns null for every template name.
     */
    protected Object buildReportDataSource(String printTemplate) {
        return null;
    }

    /**
     * Checks the required fields in this order: SHOP_NUM, CARD_NUM, CMT_TYPE. The first empty one
     * raises ColumnRequiredException, tied to its column and its input widget. The card type match
     * is checked only after all three are present.
     */
    protected void validateMaster(ReadWriteRow masterDataSetRow,
            ReadRow originalMasterDataSetRow) throws Exception {
        if (masterDataSetRow.getString("SHOP_NUM").length() == 0)
            throw new ColumnRequiredException(masterDataSetRow
                    .getColumn("SHOP_NUM"), this.shopNumField);

        if (masterDataSetRow.getString("CARD_NUM").length() == 0)
            throw new ColumnRequiredException(masterDataSetRow
                    .getColumn("CARD_NUM"), this.cardNumField);

        if (masterDataSetRow.getString("CMT_TYPE").length() == 0)
            throw new ColumnRequiredException(masterDataSetRow
                    .getColumn("CMT_TYPE"), this.cmtTypeComboBox);

        // For a "CH" change both card numbers must map to the same type code in the card number
        // table; a missing code counts as an empty string, so two unmapped numbers still match.
        if (masterDataSet.getString("CMT_TYPE") != null
                && masterDataSet.getString("CMT_TYPE").equals("CH")) {
            // For example, if the table maps CARD_NUM to "A" and NEW_CARD_NUM to "B", the save
            // fails. If it maps both to "A", the check passes.
            String originalTypeCode = cardTypeTable.get(
                    new String[] { masterDataSet.getString("CARD_NUM") }, null);
            String newTypeCode = cardTypeTable.get(
                    new String[] { masterDataSet.getString("NEW_CARD_NUM") },
                    null);

            if (!(originalTypeCode == null ? "" : originalTypeCode)
                    .equals(newTypeCode == null ? "" : newTypeCode)) {
                // The message text comes from this package's resource bundle, not from the server.
                throw new Exception(resourceBundle
                        .getString("MSG_UNMATCHED_NEW_CARD_DA_TYPE"));
            }
        }
    }

    /**
     * Creates the four code datasets and defines the master columns by model name. It opens the
     * master dataset, then builds the grid-bag form, the footer panels and the extra-operation
     * menu items bound to the four actions.
     */
    private void initComponents() throws Exception {
        this.effectiveDataSet = new StorageDataSet();
        this.progressDataSet = new StorageDataSet();
        this.cmtTypeDataSet = new StorageDataSet();
        this.unitHierDataSet = new StorageDataSet();

        Column unitIdColumn;

        unitIdColumn = new Column();
        unitIdColumn.setVisible(0);
        unitIdColumn.setModel("CTB.UNIT_ID");

        Column unitCodeColumn;

        unitCodeColumn = new Column();
        unitCodeColumn.setVisible(0);
        unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

        Column unitNameColumn;

        unitNameColumn = new Column();
        unitNameColumn.setVisible(0);
        unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

        Column ctbNumColumn;

        ctbNumColumn = new Column();
        ctbNumColumn.setModel("CTB.CTB_NUM");

        Column docDateColumn;

        docDateColumn = new Column();
        docDateColumn.setModel("CTB.DOC_DATE");

        Column shopIdColumn;

        shopIdColumn = new Column();
        shopIdColumn.setVisible(0);
        shopIdColumn.setModel("CTB.SHOP_ID");

        Column shopNumColumn;

        shopNumColumn = new Column();
        // The shop number column has two listeners. The custom edit listener opens the unit picker
        // and returns the chosen number. The change listener resolves the number on the server and
        // fills SHOP_ID and SHOP_NAME.
        shopNumColumn
                .addColumnCustomEditListener(new MasterDataSetShopNumColumnCustomEditListener());
        shopNumColumn
                .addColumnChangeListener(new MasterDataSetShopNumColumnChangeListener());
        shopNumColumn.setModel("SHOP.SHOP_NUM");

        Column shopNameColumn;

        shopNameColumn = new Column();
        shopNameColumn.setModel("SHOP.SHOP_NAME");

        Column cardNumColumn;

        cardNumColumn = new Column();
        // The card number column header uses the same activeCaption colour as the labels of the
        // three fields validateMaster requires.
        cardNumColumn.setHeaderForeground(SystemColor.activeCaption);
        cardNumColumn
                .addColumnCustomEditListener(new MasterDataSetCardNumColumnCustomEditListener());
        cardNumColumn
                .addColumnChangeListener(new MasterDataSetCardNumColumnChangeListener());
        cardNumColumn.setModel("CTB.CARD_NUM");

        Column newCardNumColumn;

        newCardNumColumn = new Column();
        newCardNumColumn.setModel("CTB.NEW_CARD_NUM");

        Column unitHierIdColumn;

        unitHierIdColumn = new Column();
        unitHierIdColumn.setVisible(0);
        unitHierIdColumn.setModel("CUST.UNIT_HIER_ID");

        Column unitHierNameColumn;

        unitHierNameColumn = new Column();
        // The pick list finds UNIT_HIER_NAME in unitHierDataSet by matching its UNIT_HIER_ID to
        // this row's UNIT_HIER_ID. That id is written by the card number change listener.
        unitHierNameColumn.setPickList(new PickListDescriptor(
                unitHierDataSet, new String[] { "UNIT_HIER_ID" },
                new String[] { "UNIT_HIER_NAME" },
                new String[] { "UNIT_HIER_ID" }, "UNIT_HIER_NAME", true));
        unitHierNameColumn.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");

        Column cmtTypeColumn;

        cmtTypeColumn = new Column();
        cmtTypeColumn.setVisible(0);
        // After CMT_TYPE changes, the listener clears NEW_CARD_NUM for any type other than "CH"
        // and calls showRowStatus again.
        cmtTypeColumn
                .addColumnChangeListener(new MasterDataSetCmtTypeColumnChangeListener());

        cmtTypeColumn.setModel("CTB.CMT_TYPE");

        Column cmtTypeDescColumn;

        cmtTypeDescColumn = new Column();
        // The combo box is bound to this description column. Its CODE values match the row's
        // CMT_TYPE, which is the column the change listener above watches.
        cmtTypeDescColumn.setPickList(new PickListDescriptor(
                cmtTypeDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "CMT_TYPE" },
                "DESCRIPTION", true));
        cmtTypeDescColumn.setModel("SYS_CODE_DESC.CMT_TYPE_DESC");

        Column oprIdColumn;

        oprIdColumn = new Column();
        oprIdColumn.setVisible(0);
        oprIdColumn.setModel("CTB.OPR_ID");

        Column oprNumColumn;

        oprNumColumn = new Column();
        oprNumColumn.setModel("OPR.OPR_NUM");

        Column oprNameColumn;

        oprNameColumn = new Column();
        oprNameColumn.setModel("OPR.OPR_NAME");

        Column opTimeColumn;

        opTimeColumn = new Column();
        opTimeColumn.setModel("CTB.OP_TIME");

        Column extrIdColumn;

        extrIdColumn = new Column();
        extrIdColumn.setVisible(0);
        extrIdColumn.setModel("CTB.EXTR_ID");

        Column extrNumColumn;

        extrNumColumn = new Column();
        extrNumColumn.setModel("EXTR.EXTR_NUM");

        Column extrNameColumn;

        extrNameColumn = new Column();
        extrNameColumn.setModel("EXTR.EXTR_NAME");

        Column execTimeColumn;

        execTimeColumn = new Column();
        execTimeColumn.setModel("CTB.EXEC_TIME");

        Column effectiveColumn;

        effectiveColumn = new Column();
        effectiveColumn.setVisible(0);
        effectiveColumn.setModel("CTB.EFFECTIVE");

        Column effectiveDescColumn;

        effectiveDescColumn = new Column();
        effectiveDescColumn.setPickList(new PickListDescriptor(this.effectiveDataSet,
                new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
        effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

        Column progressColumn;

        progressColumn = new Column();
        progressColumn.setVisible(0);
        progressColumn.setModel("CTB.PROGRESS");

        Column progressDescColumn;

        progressDescColumn = new Column();
        progressDescColumn.setPickList(new PickListDescriptor(
                this.progressDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" },
                "DESCRIPTION", true));
        progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

        Column cancelledColumn;

        cancelledColumn = new Column();
        cancelledColumn.setVisible(0);
        cancelledColumn.setModel("CTB.CANCELLED");

        Column cancelledDescColumn;

        cancelledDescColumn = new Column();
        // The cancelled description reuses the BOOLEAN code list held in effectiveDataSet, rather
        // than a separate code dataset.
        cancelledDescColumn.setPickList(new PickListDescriptor(this.effectiveDataSet,
                new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" },
                "DESCRIPTION", true));
        cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

        Column remarksColumn;

        remarksColumn = new Column();
        remarksColumn.setModel("CTB.REMARKS");

        // All columns are set before the dataset is opened. The array order here is the order of
        // the columns in the master dataset.
        this.masterDataSet.setColumns(new Column[] { unitIdColumn,
                unitCodeColumn, unitNameColumn, ctbNumColumn, docDateColumn,
                shopIdColumn, shopNumColumn, shopNameColumn, cardNumColumn,
                newCardNumColumn, unitHierIdColumn, unitHierNameColumn,
                cmtTypeColumn, cmtTypeDescColumn, oprIdColumn, oprNumColumn,
                oprNameColumn, opTimeColumn, extrIdColumn, extrNumColumn,
                extrNameColumn, execTimeColumn, effectiveColumn, effectiveDescColumn,
                progressColumn, progressDescColumn, cancelledColumn,
                cancelledDescColumn, remarksColumn });
        this.masterDataSet.open();

        GridBagLayout gridBagLayout;

        gridBagLayout = new GridBagLayout();
        // Odd rows and the edge columns act as fixed 5-pixel gaps between the field rows and
        // columns.
        gridBagLayout.rowHeights = new int[11];

        gridBagLayout.rowHeights[1] = 5;
        gridBagLayout.rowHeights[3] = 5;
        gridBagLayout.rowHeights[5] = 5;
        gridBagLayout.rowHeights[7] = 5;
        gridBagLayout.rowHeights[10] = 5;

        // Columns 0, 3, 6 and 9 are 5-pixel gaps. Labels sit in columns 1, 4 and 7, and their
        // fields sit in columns 2, 5 and 8. Fields go in rows 0, 2, 4, 6 and 8, and the remarks
        // area covers rows 8 and 9.
        gridBagLayout.columnWidths = new int[10];

        gridBagLayout.columnWidths[0] = 5;
        gridBagLayout.columnWidths[3] = 5;
        gridBagLayout.columnWidths[6] = 5;
        gridBagLayout.columnWidths[9] = 5;

        this.masterPanel.setLayout(gridBagLayout);

        setTitle(DataModel.getDefault().getCaption("CTB"));

        // The list pane's preferred size scales with the table's row height. For example, a row
        // height of 16 gives a preferred size of 192 by 208 pixels.
        this.listTablePane.setPreferredSize(new Dimension(
                this.listTable.getRowHeight() * 12, this.listTable
                        .getRowHeight() * 13));

        this.docNumLabel = new JLabel();
        this.docNumLabel.setText(DataModel.getDefault().getLabel(
                "CTB.CTB_NUM"));

        // In these AWT GridBagConstraints, anchor 17 is WEST and fill 0 is NONE. The field
        // constraints below use anchor 10 (CENTER), fill 2 (HORIZONTAL) and a weightx of 1.0 so
        // that fields absorb any extra width.
        this.masterPanel.add(this.docNumLabel, new GridBagConstraints(1, 0, 1,
                1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        this.docNumField = new JdbTextField();
        this.docNumField.setDataSet(this.masterDataSet);
        // The document number field starts read-only. The masterComponents entry added in
        // prepareData carries the DOC_NUMBER_EDITABLE flag for this field.
        this.docNumField.setEditable(false);
        this.docNumField.setColumnName("CTB_NUM");
        this.docNumField.setColumns(10);

        this.masterPanel.add(this.docNumField, new GridBagConstraints(2, 0, 1,
                1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        this.docDateLabel = new JLabel();
        this.masterPanel.add(this.docDateLabel, new GridBagConstraints(4, 0, 1,
                1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.docDateLabel.setText(DataModel.getDefault().getLabel(
                "CTB.DOC_DATE"));

        this.docDateField = new JdbTextField();
        this.docDateField.setEditable(false);
        this.docDateField.setColumns(10);
        this.masterPanel.add(this.docDateField, new GridBagConstraints(5, 0, 1,
                1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        this.docDateField.setDataSet(this.masterDataSet);
        this.docDateField.setColumnName("DOC_DATE");

        this.shopNumLabel = new JLabel();
        this.shopNumLabel.setText(DataModel.getDefault().getLabel(
                "SHOP.SHOP_NUM"));
        // The shop, card and maintenance type labels share activeCaption, matching the three
        // fields validateMaster treats as required.
        this.shopNumLabel.setForeground(SystemColor.activeCaption);
        this.masterPanel.add(this.shopNumLabel, new GridBagConstraints(1, 2, 1,
                1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        this.shopNumPanel = new JPanel();
        this.shopNumPanel.setLayout(new BorderLayout());
        this.masterPanel.add(this.shopNumPanel, new GridBagConstraints(2, 2, 1,
                1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        this.shopNumField = new JdbTextField();
        this.shopNumField.setDataSet(this.masterDataSet);
        this.shopNumField.setColumnName("SHOP_NUM");
        this.shopNumPanel.add(this.shopNumField);
        this.shopNumField.setColumns(10);

        this.shopNumButton = new JdbButton();
        this.shopNumButton.setDataSet(this.masterDataSet);
        this.shopNumButton.setColumnName("SHOP_NUM");
        this.shopNumButton.setMargin(new Insets(0, 0, 0, 0));
        this.shopNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));

        this.shopNumPanel.add(this.shopNumButton, BorderLayout.EAST);

        this.shopNameLabel = new JLabel();
        this.shopNameLabel.setText(DataModel.getDefault().getLabel(
                "SHOP.SHOP_NAME"));

        this.masterPanel.add(this.shopNameLabel, new GridBagConstraints(4, 2,
                1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        this.shopNameField = new JdbTextField();
        this.shopNameField.setDataSet(this.masterDataSet);
        this.shopNameField.setColumnName("SHOP_NAME");
        this.shopNameField.setEditable(false);

        // The shop name field spans four grid columns, from 5 through 8, so it reaches the right
        // edge of the form above the new card number column.
        this.masterPanel.add(this.shopNameField, new GridBagConstraints(5, 2,
                4, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        this.cardNumLabel = new JLabel();
        this.cardNumLabel.setForeground(SystemColor.activeCaption);
        this.cardNumLabel.setText(DataModel.getDefault().getLabel(
                "CARD.CARD_NUM"));

        this.masterPanel.add(this.cardNumLabel, new GridBagConstraints(1, 4, 1,
                1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        this.cardNumPanel = new JPanel();
        this.cardNumPanel.setLayout(new BorderLayout());

        this.masterPanel.add(this.cardNumPanel, new GridBagConstraints(2, 4, 1,
                1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        this.cardNumField = new JdbTextField();
        this.cardNumField.setDataSet(this.masterDataSet);
        this.cardNumField.setColumnName("CARD_NUM");
        this.cardNumPanel.add(this.cardNumField);

        this.cardNumButton = new JdbButton();
        this.cardNumButton.setDataSet(this.masterDataSet);
        this.cardNumButton.setColumnName("CARD_NUM");
        this.cardNumButton.setMargin(new Insets(0, 0, 0, 0));
        this.cardNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        this.cardNumPanel.add(this.cardNumButton, BorderLayout.EAST);

        this.cmtTypeLabel = new JLabel();
        this.cmtTypeLabel.setForeground(SystemColor.activeCaption);
        this.cmtTypeLabel.setText(DataModel.getDefault().getLabel(
                "CTB.CMT_TYPE"));

        this.masterPanel.add(this.cmtTypeLabel, new GridBagConstraints(4, 4, 1,
                1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        this.cmtTypeComboBox = new JdbComboBox();
        this.cmtTypeComboBox.setDataSet(this.masterDataSet);
        // The combo box edits the CMT_TYPE_DESC pick list column, not CMT_TYPE directly. The
        // hidden CMT_TYPE column holds the chosen code.
        this.cmtTypeComboBox.setColumnName("CMT_TYPE_DESC");
        this.masterPanel.add(this.cmtTypeComboBox, new GridBagConstraints(5, 4,
                1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        this.newCardNumLabel = new JLabel();
        this.masterPanel.add(this.newCardNumLabel, new GridBagConstraints(7, 4,
                1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.newCardNumLabel.setText(DataModel.getDefault().getLabel(
                "CTB.NEW_CARD_NUM"));

        // The new card number field's editability and its label colour are set in showRowStatus
        // from the CMT_TYPE value and the row's update permission.
        this.newCardNumField = new JdbTextField();
        this.masterPanel.add(this.newCardNumField, new GridBagConstraints(8, 4,
                1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        this.newCardNumField.setDataSet(this.masterDataSet);
        this.newCardNumField.setColumns(10);
        this.newCardNumField.setColumnName("NEW_CARD_NUM");

        this.unitHierLabel = new JLabel();
        this.unitHierLabel.setText(DataModel.getDefault().getLabel(
                "SYS_UNIT_HIER"));

        this.masterPanel.add(this.unitHierLabel, new GridBagConstraints(1, 6,
                1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        this.unitHierField = new JdbTextField();
        this.unitHierField.setEditable(false);
        this.unitHierField.setDataSet(this.masterDataSet);
        this.unitHierField.setColumnName("UNIT_HIER_NAME");
        this.masterPanel.add(this.unitHierField, new GridBagConstraints(2, 6,
                1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        this.opTimeLabel = new JLabel();
        this.opTimeLabel.setText(DataModel.getDefault().getLabel("CTB.OP_TIME"));

        this.masterPanel.add(this.opTimeLabel, new GridBagConstraints(4, 6, 1,
                1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        this.opTimeField = new JdbTextField();
        this.opTimeField.setColumns(10);
        this.opTimeField.setDataSet(this.masterDataSet);
        this.opTimeField.setColumnName("OP_TIME");
        this.opTimeField.setEditable(false);
        this.masterPanel.add(this.opTimeField, new GridBagConstraints(5, 6, 1,
                1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        this.execTimeLabel = new JLabel();
        this.execTimeLabel.setText(DataModel.getDefault().getLabel(
                "CTB.EXEC_TIME"));

        this.masterPanel.add(this.execTimeLabel, new GridBagConstraints(7, 6,
                1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        this.execTimeField = new JdbTextField();
        this.execTimeField.setDataSet(this.masterDataSet);
        this.execTimeField.setColumns(10);
        this.execTimeField.setEditable(false);
        this.execTimeField.setColumnName("EXEC_TIME");
        this.masterPanel.add(this.execTimeField, new GridBagConstraints(8, 6,
                1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

        this.remarksLabel = new JLabel();
        this.remarksLabel.setText(DataModel.getDefault().getLabel(
                "CTB.REMARKS"));

        this.masterPanel.add(this.remarksLabel, new GridBagConstraints(1, 8, 1,
                1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        this.remarksPanel = new JPanel();
        this.remarksPanel.setLayout(new BorderLayout());

        this.remarksScrollPane = new JScrollPane();
        this.remarksPanel.add(this.remarksScrollPane);

        this.remarksArea = new JdbTextArea();
        this.remarksArea.setRows(4);
        this.remarksArea.setDataSet(this.masterDataSet);
        this.remarksArea.setColumnName("REMARKS");
        this.remarksScrollPane.setViewportView(this.remarksArea);
        // The remarks panel spans columns 2 through 8 and rows 8 and 9. It has a weighty of 1.0
        // and fill 1 (BOTH), so it takes all extra vertical space in the form.
        this.masterPanel.add(this.remarksPanel, new GridBagConstraints(2, 8, 7,
                2, 1.0, 1.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));

        this.eastFooterPanel = new JPanel();

        GridBagLayout eastFooterLayout;

        eastFooterLayout = new GridBagLayout();
        // Rows 0 and 2 and columns 0, 4 and 7 are 5-pixel gaps in the east footer grid.
        eastFooterLayout.rowHeights = new int[3];

        eastFooterLayout.rowHeights[0] = 5;
        eastFooterLayout.rowHeights[2] = 5;

        eastFooterLayout.columnWidths = new int[8];

        eastFooterLayout.columnWidths[0] = 5;
        eastFooterLayout.columnWidths[4] = 5;
        eastFooterLayout.columnWidths[7] = 5;

        this.eastFooterPanel.setLayout(eastFooterLayout);
        // Both the east footer panel and detailFooterPanel are added at BorderLayout.EAST; the
        // layout shows only the last one added.
        this.formFooterPanel.add(this.eastFooterPanel, BorderLayout.EAST);

        // setAction on a Swing menu item copies the action's NAME into its text. For confirm and
        // redo, the text set here is therefore replaced by the action's name. For abolish and run,
        // setText comes after setAction, so the caption set there is the one that shows.
        this.confirmMenuItem = new JMenuItem();
        this.confirmMenuItem.setText(DataModel.getDefault().getCaption(
                "CONFIRM"));
        this.confirmMenuItem.setAction(this.confirmAction);
        this.extOpMenu.add(this.confirmMenuItem);

        this.redoMenuItem = new JMenuItem();
        this.redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
        this.redoMenuItem.setAction(this.redoAction);
        this.extOpMenu.add(this.redoMenuItem);

        this.extOpMenu.addSeparator();

        this.abolishMenuItem = new JMenuItem();
        this.abolishMenuItem.setAction(this.abolishAction);
        this.abolishMenuItem.setText(DataModel.getDefault().getCaption(
                "ABOLISH"));
        this.extOpMenu.add(this.abolishMenuItem);

        this.extOpMenu.addSeparator();

        this.runMenuItem = new JMenuItem();
        this.runMenuItem.setAction(this.execAction);
        this.runMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
        this.extOpMenu.add(this.runMenuItem);

        this.progressPanel = new JPanel();
        // The west footer shows the progress description of the current row and the cancelled mark
        // that showRowStatus toggles.
        this.formFooterPanel.add(this.progressPanel, BorderLayout.WEST);

        this.progressLabel = new JdbLabel();
        this.progressPanel.add(this.progressLabel);
        this.progressLabel.setDataSet(this.masterDataSet);
        this.progressLabel.setColumnName("PROGRESS_DESC");

        this.cancelledLabel = new JLabel();
        this.cancelledLabel.setForeground(SystemColor.RED);
        this.progressPanel.add(this.cancelledLabel);
        this.cancelledLabel
                .setText(DataModel.getDefault().getCaption("CANCEL"));

        this.detailFooterPanel = new JPanel();

        GridBagLayout detailFooterLayout;

        detailFooterLayout = new GridBagLayout();
        detailFooterLayout.rowHeights = new int[3];

        detailFooterLayout.rowHeights[0] = 5;
        detailFooterLayout.rowHeights[2] = 5;

        // Columns 0, 3, 5, 8 and 10 are 5-pixel gaps that separate the operator group (columns 1,
        // 2 and 4) from the executor group (columns 6, 7 and 9).
        detailFooterLayout.columnWidths = new int[11];

        detailFooterLayout.columnWidths[0] = 5;
        detailFooterLayout.columnWidths[3] = 5;
        detailFooterLayout.columnWidths[5] = 5;
        detailFooterLayout.columnWidths[8] = 5;
        detailFooterLayout.columnWidths[10] = 5;

        this.detailFooterPanel.setLayout(detailFooterLayout);
        this.formFooterPanel.add(this.detailFooterPanel, BorderLayout.EAST);

        this.oprLabel = new JLabel();
        this.detailFooterPanel.add(this.oprLabel, new GridBagConstraints(1, 1,
                1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.oprLabel.setText(DataModel.getDefault().getLabel(
                "OPR"));

        this.oprNumLabel = new JdbLabel();
        this.oprNumLabel.setDataSet(this.masterDataSet);
        this.oprNumLabel.setColumnName("OPR_NUM");
        this.detailFooterPanel.add(this.oprNumLabel, new GridBagConstraints(2,
                1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

        this.oprNameLabel = new JdbLabel();
        this.detailFooterPanel.add(this.oprNameLabel, new GridBagConstraints(4,
                1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.oprNameLabel.setDataSet(this.masterDataSet);
        this.oprNameLabel.setColumnName("OPR_NAME");

        this.extrLabel = new JLabel();
        this.detailFooterPanel.add(this.extrLabel, new GridBagConstraints(6, 1,
                1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.extrLabel.setText(DataModel.getDefault().getLabel(
                "EXTR"));

        JdbLabel extrNumLabel;

        extrNumLabel = new JdbLabel();
        extrNumLabel.setDataSet(this.masterDataSet);
        extrNumLabel.setColumnName("EXTR_NUM");
        this.detailFooterPanel.add(extrNumLabel, new GridBagConstraints(7, 1,
                1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));

        this.extrNameLabel = new JdbLabel();
        this.detailFooterPanel.add(this.extrNameLabel, new GridBagConstraints(
                9, 1, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.extrNameLabel.setDataSet(this.masterDataSet);
        this.extrNameLabel.setColumnName("EXTR_NAME");

        this.summaryPanel = new JPanel();
        // The summary panel is placed in the base class's detail summary area at cell (6, 1), with
        // weightx 1.0 and fill 1 (BOTH).
        this.detailSummaryExtendedPanel.add(this.summaryPanel,
                new GridBagConstraints(6, 1, 1, 1, 1.0, 0.0, 10, 1,
                        new Insets(0, 0, 0, 0), 0, 0));

    }

    /**
     * executeBillAction picks the server method with an instanceof test on the action's class. Any
     * new action class therefore needs its own branch there, or the method lookup fails.
     */
    private class AbolishAction extends AbstractAction {

        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        /**
         * The prompt is the MSG_ABOLISH_OBJECT_PROMPT sentence formatted with the CTB caption as
         * its first argument, and the frame title is used as the dialog title.
         */
        public void actionPerformed(ActionEvent event) {
            // Only abolish asks for confirmation; any answer other than the first option cancels.
            if (JOptionPane.showConfirmDialog(CardMaintainBillFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence(
                            "MSG_ABOLISH_OBJECT_PROMPT"), new Object[] { DataModel.getDefault()
                            .getCaption("CTB")}),
                    CardMaintainBillFrame.this.getTitle(),
                    0,
                    3) != 0)
                return;

            executeBillAction(this);
        }
    }

    private class ConfirmAction extends AbstractAction {

        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"),
                    null);
        }

        /**
         * Confirm and redo send the request without asking, unlike abolish.
         */
        public void actionPerformed(ActionEvent event) {
            executeBillAction(this);
        }
    }

    private class ExecAction extends AbstractAction {

        ExecAction() {
            // The name comes from getLabel("RUN"). The run menu item later sets its own text from
            // getCaption("RUN"), and that text is what the menu shows.
            super(DataModel.getDefault().getLabel("RUN"), null);
        }

        public void actionPerformed(ActionEvent event) {
            executeBillAction(this);
        }
    }

    private class RedoAction extends AbstractAction {

        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent event) {
            executeBillAction(this);
        }
    }

    /**
     * Registered on masterDataSet by the constructor, after initComponents has created the
     * UNIT_ID, UNIT_CODE and UNIT_NAME columns it writes.
     */
    private class MasterDataSetEditListener extends EditAdapter {

        /**
         * New bills always belong to the current owner unit taken from the session environment.
         */
        public void inserted(DataSet masterDataSet) {
            // The casts assume the session environment holds a BigDecimal for OWNER_ID and Strings
            // for OWNER_CODE and OWNER_NAME. Any other type raises ClassCastException when a row
            // is inserted.
            masterDataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
                    .getDefaultConsumer().getEnv("OWNER_ID"));
            masterDataSet.setString("UNIT_CODE", (String) Consumer
                    .getDefaultConsumer().getEnv("OWNER_CODE"));
            masterDataSet.setString("UNIT_NAME", (String) Consumer
                    .getDefaultConsumer().getEnv("OWNER_NAME"));
        }
    }

    /**
     * Works in validate, before the new value is stored. Throwing DataAwareException here rejects
     * the typed shop number and names shopNumField as the widget concerned.
     */
    private class MasterDataSetShopNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet masterDataSet, Column column,
                Variant variant) {
            // Clearing the shop number also clears the shop id and name, so no stale shop stays
            // linked.
            if (variant.getString().length() == 0) {
                variant.setNull(1);
                masterDataSet.setAssignedNull("SHOP_ID");
                masterDataSet.setAssignedNull("SHOP_NAME");
            } else {
                // A shopRecord already set by the picker dialog with the same number skips the
                // server lookup; otherwise the typed number is resolved on the server.
                if (shopRecord == null
                        || !shopRecord.getField("UNIT_NUM").getString().equals(
                                variant.getString())) {
                    VariantHolder resultHolder = new VariantHolder();

                    resultHolder.value = new TransientRecordSet();

                    VariantHolder messageHolder = new VariantHolder();
                    BigDecimal ownerId = (BigDecimal) Consumer
                            .getDefaultConsumer().getEnv("OWNER_ID");

                    try {
                        // The lookup is limited to the session's OWNER_ID and the "SH" unit type.
                        // When it returns false, its message becomes the text of the
                        // DataAwareException thrown below.
                        if (!SysUnitHelper.get(ownerId, variant.toString(),
                                "SH", true,
                                CardMaintainBillFrame.this, resultHolder,
                                messageHolder)) {
                            throw new Exception((String) messageHolder.value);
                        }

                        shopRecord = ((RecordSet) resultHolder.value)
                                .getRecord(0);
                        // The typed value is replaced by the number the server returned, so the
                        // stored shop number matches the unit record.
                        variant.setString(shopRecord.getField("UNIT_NUM")
                                .getString());
                    } catch (Exception ex) {
                        throw new DataAwareException(
                                1004, ex
                                        .getMessage(), column, shopNumField);
                    }
                }

                // Reaching this point means shopRecord holds the record for the value being
                // stored, either from the picker or from the lookup above.
                masterDataSet.setBigDecimal("SHOP_ID", shopRecord.getField(
                        "UNIT_ID").getNumber());
                masterDataSet.setString("SHOP_NAME", shopRecord.getField(
                        "UNIT_NAME").getString());
                // The cached record is used once and then dropped, so the next edit goes to the
                // server again unless the picker supplies one.
                shopRecord = null;
            }
        }
    }

    private class MasterDataSetShopNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        /**
         * Opens the unit picker for a single shop. When the dialog is cancelled, it returns null,
         * so no new value is supplied.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;

            if ((recordSet = SysOwnerUnitSelectDialog.select(
                    CardMaintainBillFrame.this, (BigDecimal) Consumer
                            .getDefaultConsumer().getEnv("OWNER_ID"),
                    "SH", null, false, true)) != null) {
                // The chosen record is kept so the change listener that runs next can use it
                // without another server call.
                shopRecord = recordSet.getRecord(0);

                Variant value = new Variant(Variant.STRING);

                value.setString(shopRecord.getField("UNIT_NUM").getString());

                return value;
            } else
                return null;
        }
    }

    /**
     * Resolves a card number to its card record and copies UNIT_HIER_ID, which drives the unit
     * hierarchy name shown in unitHierField. Unlike the shop listener, it keeps the typed number
     * as entered and does not replace it with the server's value.
     */
    private class MasterDataSetCardNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet masterDataSet, Column column,
                Variant variant) throws Exception {
            if (variant.getString().length() == 0) {
                variant.setNull(1);
                masterDataSet.setAssignedNull("UNIT_HIER_ID");
            } else {
                // A cardRecord left by the card picker with the same number is reused; any other
                // value is looked up through the Card service.
                if (cardRecord == null
                        || !cardRecord.getField("CARD_NUM").getString().equals(
                                variant.getString())) {
                    // A new Card stub is created for every lookup, on the default consumer's
                    // session.
                    Card card = new RMIProxy(Consumer
                            .getDefaultConsumer().getSession())
                            .newStub(Card.class);
                    VariantHolder recordHolder = new VariantHolder();

                    recordHolder.value = new TransientRecordSet();

                    VariantHolder messageHolder = new VariantHolder();

                    try {
                        // When get returns false, its message becomes the DataAwareException text
                        // tied to cardNumField, and the card number is rejected.
                        if (!card.get(variant.getString(), recordHolder,
                                messageHolder)) {
                            throw new Exception((String) messageHolder.value);
                        }

                        cardRecord = ((RecordSet) recordHolder.value)
                                .getRecord(0);
                    } catch (Exception ex) {
                        throw new DataAwareException(
                                1004, ex
                                        .getMessage(), column, cardNumField);
                    }
                }

                // Reaching this point means cardRecord belongs to the value being stored, so its
                // UNIT_HIER_ID matches the card number in the row.
                masterDataSet.setString("UNIT_HIER_ID", cardRecord.getField(
                        "UNIT_HIER_ID").getString());

                // Cleared after use for the same reason as shopRecord.
                cardRecord = null;
            }
        }
    }

    private class MasterDataSetCardNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        /**
         * Opens the card picker and takes the first record. Returning null when nothing is chosen
         * leaves the card number unchanged.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;

            if ((recordSet = CardSelectDialog.select(
                    CardMaintainBillFrame.this, null, false, false)) != null) {
                cardRecord = recordSet.getRecord(0);

                Variant value = new Variant(Variant.STRING);

                value.setString(cardRecord.getField("CARD_NUM").getString());

                return value;
            } else
                return null;
        }
    }

    /**
     * Registered on the hidden CMT_TYPE column in initComponents. It runs in changed, after the
     * new code is already in the row, so showRowStatus reads the new value.
     */
    private class MasterDataSetCmtTypeColumnChangeListener extends
            ColumnChangeAdapter {

        public void changed(DataSet masterDataSet, Column column,
                Variant variant) {
            // Any type other than "CH" clears the new card number so it cannot linger from an
            // earlier choice, then the editable state of the field is refreshed.
            if (!variant.toString().equals("CH"))
                CardMaintainBillFrame.this.masterDataSet.setAssignedNull("NEW_CARD_NUM");
            showRowStatus();
        }
    }

}
