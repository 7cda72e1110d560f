/*
 * Swing master-detail frame for deliverer consignment bills. A master dataset holds the bills, the
 * inherited detail dataset holds consignment bill lines and a third dataset holds box lines, and
 * the bill's DCS_SRC chooses which line tab is usable. Column validators resolve typed warehouse,
 * unit, forwarder and bill numbers by server lookups, reusing a record that a picker cached just
 * before. showRowStatus enables workflow actions from progress, flags and per-unit privileges, and
 * executeAction sends each action to the server by method name for one or more selected bills,
 * then reloads them. Box lines can also come from a scanner panel or from a data-collector import
 * thread.
 */
package com.jalratro.crosslink.logistics.transport.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbDateTimePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.transport.intf.ConsignmentBill;
import com.jalratro.crosslink.logistics.transport.intf.DelivererConsignmentBill;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.FormattedData;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Builds on the base frame's masterDataSet, detailDataSet, detailTable, listTable, worker,
 * filterTree and masterLoading, and overrides its hooks. prepared expects exactly the four code
 * record sets, in the order prepareData returns them. The five cached Record fields are one-slot
 * handoffs: a custom-edit picker stores the chosen record, and the validate call that follows uses
 * it only when its number matches the entered value, then sets it back to null.
 */
public class DelivererConsignmentBillFrame extends MasterDetailFrame {
    /**
     * Labels and data-bound editors of the master panel, its tabs and footer. Each Jdb component
     * reads and writes the masterDataSet column named by its setColumnName call in initComponents,
     * so renaming a column means changing those calls too.
     */
    private JLabel dcsNumLabel;

    private JdbTextField dcsNumField;

    private JLabel docDateLabel;

    private JdbDatePicker docDatePicker;

    private JLabel fsclDateLabel;

    private JdbDatePicker fsclDatePicker;

    private JdbTextField warehNumField;

    private JLabel warehNumLabel;

    private JPanel warehPanel;

    private JdbButton warehFindButton;

    private JLabel warehNameLabel;

    private JdbTextField warehNameField;

    private JdbTextField delivUnitCodeField;

    private JLabel delivUnitCodeLabel;

    private JPanel delivUnitPanel;

    private JdbButton delivUnitFindButton;

    private JdbTextField delivUnitNameField;

    private JLabel delivUnitNameLabel;

    private JPanel basicInfoPanel;

    private JLabel fsclUnitCodeLabel;

    private JdbTextField fsclUnitCodeField;

    private JLabel fsclUnitNameLabel;

    private JdbTextField fsclUnitNameField;

    private JLabel delivWarehCodeLabel;

    private JdbTextField delivWarehCodeField;

    private JLabel delivWarehNameLabel;

    private JdbTextField delivWarehNameField;

    private JdbTextField fwdrNumField;

    private JPanel fwdrPanel;

    private JLabel fwdrNumLabel;

    private JLabel fwdrNameLabel;

    private JdbTextField fwdrNameField;

    private JLabel fwdrCsbNumLabel;

    private JdbTextField fwdrCsbNumField;

    private JLabel delivMthdLabel;

    private JdbComboBox delivMthdCombo;

    private JdbTextField weightField;

    private JLabel weightLabel;

    private JdbTextField packQtyField;

    private JLabel packQtyLabel;

    private JdbTextField volumeField;

    private JLabel volumeLabel;

    private JdbTextField freightField;

    private JPanel footerFillerPanel;

    /**
     * Bound to the TTL_PACK_QTY_SUM aggregate column, which sums PACK_QTY over the master rows;
     * its text starts as 0 in initComponents.
     */
    private JdbLabel ttlPackQtySumLabelValue;

    private JLabel ttlPackQtySumLabel;

    private JdbLabel ttlWeightSumLabelValue;

    private JLabel ttlWeightSumLabel;

    private JLabel freightLabel;

    private JLabel rcvTimeLabel;

    private JdbDateTimePicker rcvTimePicker;

    private JPanel basicSpacerPanel;

    private JPanel otherInfoFillerPanel;

    private JPanel otherInfoPanel;

    private JdbButton fwdrFindButton;

    /**
     * Entries of the inherited extOpMenu. Each is driven by its action, so its enabled state
     * follows what showRowStatus and showStatus set on the action, not anything set on the item.
     */
    private JMenuItem confirmMenuItem;

    private JMenuItem redoMenuItem;

    private JMenuItem checkMenuItem;

    private JMenuItem uncheckMenuItem;

    private JMenuItem suspendMenuItem;

    private JMenuItem resumeMenuItem;

    private JMenuItem abolishMenuItem;

    private JLabel delivFsclUnitCodeLabel;

    private JdbTextField delivFsclUnitCodeField;

    private JLabel delivFsclUnitNameLabel;

    private JdbTextField delivFsclUnitNameField;

    private JdbTextField effectiveField;

    private JLabel effectiveLabel;

    private JdbTextField execTimeField;

    private JLabel execTimeLabel;

    private JdbTextField opTimeField;

    private JLabel opTimeLabel;

    private JdbTextField chkTimeField;

    private JLabel chkTimeLabel;

    private JPanel remarksPanel;

    private JdbTextArea remarksArea;

    private JScrollPane remarksScrollPane;

    private JdbLabel oprNumLabel;

    private JLabel chkrLabel;

    private JdbLabel chkrNameLabel;

    private JLabel extrLabel;

    private JdbLabel extrNumLabel;

    private JdbLabel extrNameLabel;

    private JdbLabel oprNameLabel;

    private JLabel oprLabel;

    private JPanel footerRightPanel;

    private JPanel footerLeftPanel;

    /**
     * Shows PROGRESS_DESC, the description that the dcsProgCodes pick list gives for the current
     * bill's PROGRESS code.
     */
    private JdbLabel progressDescLabel;

    /**
     * Red footer markers. prepared hides them, and showRowStatus shows each one while the current
     * bill's CANCELLED or SUSPENDED flag reads true.
     */
    private JLabel cancelLabel;

    private JLabel suspendLabel;

    private JMenuItem reverseReceiveMenuItem;

    private JMenuItem receivedMenuItem;

    private JLabel dcsSrcLabel;

    private JdbComboBox dcsSrcCombo;

    private JPanel boxPanel;

    private JToolBar boxToolBar;

    private JButton newBoxButton;

    private JButton deleteBoxButton;

    private JButton clearBoxButton;

    private JButton importBoxButton;

    private JCheckBox assistInputCheckBox;

    private JPanel boxInputHolderPanel;

    /**
     * Scanner-style box entry panel. The constructor sets its listener, which turns each received
     * batch of codes into box rows, and prepared sets whether it freezes on a wrong entry.
     */
    private BoxInputPanel boxInputPanel;

    private JPanel boxSouthPanel;

    private JPanel boxSouthInnerPanel;

    private JPanel boxCountPanel;

    private JLabel lineCountLabel;

    /**
     * Box row count display. It starts at 0 and is registered under boxDataSet in
     * detailRowCountLabels by linkDetailDataSets.
     */
    private JLabel lineCountValueLabel;

    private TableScrollPane boxTableScrollPane;

    /**
     * Grid over boxDataSet. Its editable state decides whether scanned input is accepted, and a
     * double click on a single row opens the box document.
     */
    private JdbTable boxTable;

    /**
     * Code tables loaded in prepared from the BOOLEAN, DCS_PROG, DELIV_MTHD and DCS_SRC system
     * codes. They are the sources of the description pick lists defined in initComponents, each
     * mapping a CODE to a DESCRIPTION.
     */
    private StorageDataSet dcsProgCodes;

    /**
     * Shared by three pick lists, EFFECTIVE, SUSPENDED and CANCELLED, so all three show the same
     * yes/no wording.
     */
    private StorageDataSet booleanCodes;

    private StorageDataSet delivMthdCodes;

    private StorageDataSet dcsSrcCodes;

    /**
     * Box lines of the current bill, keyed by BOX_CODE alone. BOX holds the quantity that an
     * import adds to; only BOX_CODE is visible in the grid.
     */
    private StorageDataSet boxDataSet;

    /**
     * Length in days of the default document date range. prepareData overwrites it from a
     * parameter; any value of 0 or below makes initializeFilter leave the date range alone.
     */
    private int defaultDaysInDocFilter = -1;

    /**
     * Warehouse unit record passed from the warehouse picker to the next WAREH_NUM validation.
     * validate uses it when its UNIT_NUM equals the entry, otherwise replaces it by a server
     * lookup, and clears it once the warehouse is written.
     */
    private Record warehUnitRecord = null;

    /**
     * Same one-slot handoff for the master's deliverer unit, matched on UNIT_NUM.
     */
    private Record delivUnitRecord = null;

    /**
     * Same handoff for the forwarder, matched on UNIT_NUM, with unit type FW.
     */
    private Record fwdrUnitRecord = null;

    /**
     * Handoff for the deliverer unit of a detail line; unlike the master one it is matched on
     * UNIT_CODE.
     */
    private Record delivUnitDetailRecord = null;

    /**
     * Consignment bill record passed from the CSB picker to CSB_NUM validation, matched on CSB_NUM
     * and cleared after a successful check.
     */
    private Record csbRecord = null;

    /**
     * Data collector device name, the DOC_DTL entry of DATA_COLLECTOR_DEVICE. While it is null or
     * empty, showDetailStatus keeps the import action disabled.
     */
    private String dataCollectorDevice = null;

    /**
     * Base name of the import format resource. The import appends .format before loading it, so a
     * value of boxes loads boxes.format.
     */
    private String dataCollectorFormatFile = null;

    /**
     * Whether the box input panel freezes on a wrong entry; read in prepareData and passed to the
     * panel in prepared.
     */
    private boolean boxInputLockedAtWrong;

    /**
     * Data privilege mode from TRANSPORT_DATA_PRIVILEGE_FIELD. The code compares it with
     * WAREHOUSE, CPD_UNIT and CPD_UNIT AND WAREHOUSE; the last value turns on both the warehouse
     * and the deliverer unit rules. It stays empty until prepareData runs.
     */
    private String transportPrivilegeField = "";

    /**
     * Package-level Res bundle for the two messages not taken from DataModel: the data collector
     * loading text and the warehouse mismatch message.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(DelivererConsignmentBillFrame.class.getPackage().getName() + ".Res");

    /**
     * Builds the components, then installs the detail editability rule and the scanner listener.
     * Both refer to tables, datasets and panels created in initComponents, so they must come after
     * it.
     */
    public DelivererConsignmentBillFrame() {

        // The bounds fix the location at the origin. pack afterwards resets the size to the
        // layout's preferred size, which the row-height based preferred sizes in initComponents
        // drive.
        this.setBounds(0, 0, 800, 600);
        try {
            this.initComponents();
        } catch (Exception e) {
            // A failure while building components is only printed. Construction goes on with
            // whatever was built up to that point.
            e.printStackTrace();
        }
        this.pack();

        // The deliverer unit code in the detail grid may only be edited while the master bill has
        // no deliverer unit; once one is set, every detail row uses it.
        this.detailTable.addEditableChecker(new JdbTable.EditableChecker() {
            public boolean isEditable(int row, String colname) {
                boolean isNull = masterDataSet.isNull("DELIV_UNIT_CODE");
                if (colname.equals("DELIV_UNIT_CODE"))
                    return isNull;
                else
                    return true;
            }

        });

        // Assigned after initComponents created boxInputPanel. The received records must each
        // carry a BOX_CODE field.
        boxInputPanel.listener = new BoxInputListener() {
            public void input(RecordSet records) {
                // Scanned boxes are ignored while the box grid is read-only, for example when the
                // bill cannot be modified.
                if (!boxTable.isEditable())
                    return;

                // Any pending edit is posted first so that inserting new rows does not lose or
                // clash with the row being edited.
                boxDataSet.post();

                // Each received code becomes a new box row; nothing is checked for duplicates
                // here, so the same code may be added twice.
                for (int i = 0; i < records.recordCount(); i++) {
                    Record record = records.getRecord(i);
                    // Only BOX_CODE is set on these rows; BOX and the hidden product columns stay
                    // empty.
                    String code = record.getField("BOX_CODE").getString();
                    boxDataSet.insertRow(false);
                    boxDataSet.setString("BOX_CODE", code);
                }
            }
        };
    }

    /**
     * Gives seven filter items a pick button. Each opens a unit or personnel dialog scoped to the
     * logged-in owner from the OWNER_ID environment value, and stores the chosen number or code as
     * the filter value.
     */
    @Override
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(
                this.conditionItems,
                new String[] { "DELIV_WAREH_NUM", "DELIV_UNIT_NUM",
                        "FSCL_UNIT_CODE", "FWDR_NUM", "EXTR_NUM", "OPR_NUM",
                        "CHKR_NUM" }, new ConditionValuePickable() {
                    public boolean pick(ConditionItem item,
                            VariantHolder<Object> valueHolder) {
                        RecordSet rs = null;
                        Object result = null;

                        // Warehouse, deliverer unit and forwarder filters share one unit dialog,
                        // told apart by the unit type passed: WH, PT or FW.
                        if (item.name.equals("DELIV_WAREH_NUM")
                                || item.name.equals("DELIV_UNIT_NUM")
                                || item.name.equals("FWDR_NUM")) {
                            rs = SysOwnerUnitSelectDialog.select(
                                    DelivererConsignmentBillFrame.this,
                                    (BigDecimal) Consumer.getDefaultConsumer()
                                            .getEnv("OWNER_ID"),
                                    item.name.equals("DELIV_WAREH_NUM") ? "WH"
                                            : item.name
                                                    .equals("DELIV_UNIT_NUM") ? "PT"
                                                    : "FW",
                                    null, true, true);
                            if (rs != null) {
                                // With more than one choice the filter value is an array of
                                // numbers; with exactly one it is a single string. A cancelled
                                // dialog leaves result null.
                                if (rs.recordCount() > 1) {
                                    result = new String[rs.recordCount()];
                                    for (int i = 0; i < rs.recordCount(); i++) {
                                        ((String[]) result)[i] = rs.getRecord(i)
                                                .getField("UNIT_NUM")
                                                .getString();
                                    }
                                } else
                                    result = rs.getRecord(0).getField(
                                            "UNIT_NUM").getString();
                            }
                        } else if (item.name.equals("FSCL_UNIT_CODE")) {
                            // The fiscal unit filter passes null in place of a unit type and reads
                            // UNIT_CODE instead of UNIT_NUM, because the filter compares codes.
                            rs = SysOwnerUnitSelectDialog.select(
                                    DelivererConsignmentBillFrame.this,
                                    (BigDecimal) Consumer.getDefaultConsumer()
                                            .getEnv("OWNER_ID"), null, true,
                                    true);
                            if (rs != null) {
                                if (rs.recordCount() > 1) {
                                    result = new String[rs.recordCount()];
                                    for (int i = 0; i < rs.recordCount(); i++) {
                                        ((String[]) result)[i] = rs.getRecord(i)
                                                .getField("UNIT_CODE")
                                                .getString();
                                    }
                                } else
                                    result = rs.getRecord(0).getField(
                                            "UNIT_CODE").getString();
                            }
                        } else if (item.name.equals("OPR_NUM")
                                || item.name.equals("CHKR_NUM")
                                || item.name.equals("EXTR_NUM")) {
                            // Operator, checker and EXTR filters pick personnel of type US and
                            // store PRSNL_NUM.
                            rs = SysOwnerPersonnelSelectDialog.select(
                                    DelivererConsignmentBillFrame.this,
                                    (BigDecimal) Consumer.getDefaultConsumer()
                                            .getEnv("OWNER_ID"),
                                    "US", null, true, true);
                            if (rs != null) {
                                if (rs.recordCount() > 1) {
                                    result = new String[rs.recordCount()];
                                    for (int i = 0; i < rs.recordCount(); i++) {
                                        ((String[]) result)[i] = rs.getRecord(i)
                                                .getField("PRSNL_NUM")
                                                .getString();
                                    }
                                } else
                                    result = rs.getRecord(0).getField(
                                            "PRSNL_NUM").getString();
                            }
                        }

                        // A null result leaves the filter value as it was and reports that nothing
                        // was picked.
                        if (result != null)
                            valueHolder.value = result;

                        // The boolean return tells the filter panel whether the value changed; a
                        // cancelled dialog returns false.
                        if (result != null)
                            return true;
                        else
                            return false;
                    }
                });
    }

    /**
     * Runs one workflow action on the server for the current bill, or for every selected list row,
     * then loads the returned bills back into their master rows. The Action passed in only selects
     * the server method name. The worker's work callable makes the calls, and the hook, given
     * work's result, reloads the data and refreshes the status.
     */
    private void executeAction(Action action) {

        // Copied to a final local so the anonymous worker can read it.
        final Action fAction = action;

        // Read before the worker starts, so later selection changes do not alter which bills are
        // processed.
        final int[] selectedRows = this.listTable.getSelectedRows();
        // The internal row of the current bill is captured so the cursor can be restored after the
        // worker and the hook step through the other selected rows.
        final long originRow = masterDataSet.getInternalRow();

        // Filled by work and read by the hook; sharing this array is how the two closures agree on
        // which master row each result belongs to.
        final long[] rowKeys;

        // rowKeys is only allocated when more than one list row is selected; a null array tells
        // the worker and the hook to handle just the current row.
        if (selectedRows.length > 1)
            rowKeys = new long[selectedRows.length];
        else
            rowKeys = null;

        // The worker and hook are set on the shared worker field before start, replacing any
        // earlier ones.
        this.worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                // The server method is looked up by the name of the action
                String methodName = "";
                if (fAction instanceof ConfirmAction)
                    methodName = "confirm";
                else if (fAction instanceof RedoAction)
                    methodName = "redo";
                else if (fAction instanceof CheckAction)
                    methodName = "check";
                else if (fAction instanceof UncheckAction)
                    methodName = "uncheck";
                else if (fAction instanceof ReceiveAction)
                    methodName = "receive";
                else if (fAction instanceof ReverseReceiveAction)
                    methodName = "reverseReceive";
                else if (fAction instanceof SuspendAction)
                    methodName = "suspend";
                else if (fAction instanceof ResumeAction)
                    methodName = "resume";
                else if (fAction instanceof AbolishAction)
                    methodName = "abolish";

                // Every workflow method on DelivererConsignmentBill is looked up with the same
                // signature: the bill key, an in-out holder for result record sets and a holder
                // that receives the error text.
                Method method = DelivererConsignmentBill.class.getMethod(
                        methodName, new Class[] { Object.class,
                                VariantHolder.class, VariantHolder.class });

                // argv3 receives the server's message when a call returns false, and that text
                // becomes the RemoteException message.
                VariantHolder argv3 = new VariantHolder();
                VariantHolder argv2 = new VariantHolder();

                // A new remote stub is made for each run from the current session.
                DelivererConsignmentBill bizContract = new RMIProxy(Consumer
                        .getDefaultConsumer().getSession())
                        .newStub(DelivererConsignmentBill.class);

                if (rowKeys != null) {
                    // masterLoading is raised and dataset events are switched off so that moving
                    // between selected rows does not trigger row-change handling while the batch
                    // runs.
                    boolean lastLoading = masterLoading;
                    masterLoading = true;

                    masterDataSet.enableDataSetEvents(false);

                    // One slot per selected bill, filled in selection order.
                    Object[] resultArray = new Object[rowKeys.length];

                    try {
                        // Rows are processed in selection order and the first refusal from the
                        // server aborts the batch by throwing; bills already processed stay
                        // processed on the server, but the hook is not reached, so their reloaded
                        // data is not shown.
                        for (int i = 0; i < rowKeys.length; i++) {
                            // buildKey reads the current master row, so the cursor must sit on
                            // each selected bill before its call.
                            masterDataSet.goToRow(selectedRows[i]);
                            // The internal row key is stored because visible row positions can
                            // shift once reloaded rows are posted; the hook finds each bill again
                            // by this key.
                            rowKeys[i] = masterDataSet.getInternalRow();
                            // The first slot of the result array receives the reloaded bill from
                            // the server; the other two slots are left null for the server to
                            // fill.
                            argv2.value = new RecordSet[] { new TransientRecordSet(), null, null };
                            // argv2 is reused across iterations, so a new three-slot array is put
                            // into it before each call and its value is stored right after.
                            if (!(((Boolean) method.invoke(bizContract,
                                    new Object[] { buildKey(), argv2, argv3 }))
                                    .booleanValue())) {
                                throw new RemoteException(
                                        (String) argv3.value);
                            }
                            // Results are stored in the same order as rowKeys so the hook can pair
                            // each result with the bill it belongs to.
                            resultArray[i] = argv2.value;
                        }

                        return resultArray;
                    } finally {
                        // The finally block always restores the original row, the loading flag and
                        // the dataset events, even when a server call throws.
                        masterDataSet.goToInternalRow(originRow);
                        masterLoading = lastLoading;
                        masterDataSet.enableDataSetEvents(true);
                    }

                } else {
                    // Single bill: buildKey reads the current master row, and the three-slot array
                    // is returned as is for the hook.
                    argv2.value = new RecordSet[] { new TransientRecordSet(), null, null };
                    if (!(((Boolean) method.invoke(bizContract,
                            new Object[] { buildKey(), argv2, argv3 }))
                            .booleanValue())) {
                        throw new RemoteException((String) argv3.value);
                    }
                    return argv2.value;
                }
            }

        });

        // The hook gets what work returned: an array of per-bill RecordSet arrays in batch mode,
        // or a single RecordSet array otherwise.
        this.worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                // The hook clears itself first so a later use of the shared worker does not reload
                // with this closure by mistake.
                worker.setHook(null);

                // rowKeys was filled during work, so the same keys find each bill again. Events
                // stay off while loading for the same reason as in work.
                if (rowKeys != null) {
                    boolean lastLoading = masterLoading;
                    masterLoading = true;

                    masterDataSet.enableDataSetEvents(false);

                    try {
                        for (int i = 0; i < rowKeys.length; i++) {
                            // Example: selected list rows 2 and 5 give keys k2 and k5. Result
                            // index 0 is loaded into the row with k2 and index 1 into the row with
                            // k5, even if their visible positions changed.
                            masterDataSet.goToInternalRow(rowKeys[i]);
                            // Each stored result is loaded into the row it came from, found by its
                            // internal key rather than by its list position.
                            loadEntity(((RecordSet[]) ((Object[]) result)[i]));
                        }
                    } finally {
                        masterDataSet.goToInternalRow(originRow);
                        masterLoading = lastLoading;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    loadEntity(((RecordSet[]) result));
                }

                // Status is refreshed after loading because the progress and flags of the bills
                // have changed, which changes which actions may run.
                showStatus();
            }

        });

        // Starting comes last; the worker and the hook must both be set before it.
        this.worker.start();
    }

    /**
     * Creates the code tables, defines and opens the columns of the master, detail and box
     * datasets, then builds the master panel, the four detail tabs, the footer and the extOpMenu
     * entries. It declares Exception because dataset and layout calls may throw; the constructor
     * catches it.
     */
    private void initComponents() throws java.lang.Exception {
        // Empty here. prepared fills them, so the pick lists built below offer no choices until
        // then.
        this.booleanCodes = new StorageDataSet();

        this.delivMthdCodes = new StorageDataSet();

        this.dcsProgCodes = new StorageDataSet();

        this.dcsSrcCodes = new StorageDataSet();

        // Hidden id columns sit next to the visible code and name columns; the validators below
        // keep each id and its code and name in step.
        Column DcsUnitId = new Column();
        // The frame refers to each column by the part of its model after the dot, as with DCS_NUM
        // for DCS.DCS_NUM. UNIT_ID, UNIT_CODE and UNIT_NAME hold the owning unit that the master
        // edit listener sets on insert.
        DcsUnitId.setModel("DCS.UNIT_ID");
        DcsUnitId.setVisible(0);
        Column DcsUnitCode = new Column();
        DcsUnitCode.setModel("SYS_UNIT.UNIT_CODE");
        DcsUnitCode.setVisible(0);
        Column DcsUnitName = new Column();
        DcsUnitName.setModel("SYS_UNIT.UNIT_NAME");
        DcsUnitName.setVisible(0);
        Column DcsNum = new Column();
        DcsNum.setModel("DCS.DCS_NUM");
        Column DocDate = new Column();
        DocDate.setModel("DCS.DOC_DATE");
        Column FsclDate = new Column();
        FsclDate.setModel("DCS.FSCL_DATE");
        Column WarehId = new Column();
        WarehId.setVisible(0);
        WarehId.setModel("DCS.WAREH_ID");
        Column WarehNum = new Column();
        WarehNum.setModel("WAREH.WAREH_NUM");
        // The warehouse number gets a change listener that validates it and a custom-edit listener
        // that opens the picker. validate writes WAREH_ID, WAREH_NAME and the three fiscal unit
        // columns.
        WarehNum
                .addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
        WarehNum
                .addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
        Column WarehName = new Column();
        WarehName.setModel("WAREH.WAREH_NAME");
        Column FsclUnitId = new Column();
        FsclUnitId.setModel("DCS.FSCL_UNIT_ID");
        FsclUnitId.setVisible(0);
        Column FsclUnitCode = new Column();
        FsclUnitCode.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
        Column FsclUnitName = new Column();
        FsclUnitName.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
        Column DcsSrc = new Column();
        DcsSrc.setModel("DCS.DCS_SRC");
        DcsSrc.setVisible(0);
        // DCS_SRC has only a change listener. It is set through the DCS_SRC_DESC pick list, and a
        // change to a different source while one is set empties both line datasets.
        DcsSrc
                .addColumnChangeListener(new MasterDataSetDcsSrcColumnChangeListener());
        Column DcsSrcDesc = new Column();
        DcsSrcDesc.setModel("SYS_CODE_DESC.DCS_SRC_DESC");
        // The description columns are pick lists over the code tables, so choosing a description
        // writes the matching code into the hidden code column.
        DcsSrcDesc.setPickList(new PickListDescriptor(this.dcsSrcCodes,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "DCS_SRC" }, "DESCRIPTION", true));
        Column DelivUnitId = new Column();
        DelivUnitId.setModel("DCS.DELIV_UNIT_ID");
        DelivUnitId.setVisible(0);
        Column DelivUnitCode = new Column();
        DelivUnitCode.setModel("DELIV_UNIT.DELIV_UNIT_CODE");
        // The master deliverer unit code validates to DELIV_UNIT_ID and DELIV_UNIT_NAME, and any
        // change empties the consignment bill lines.
        DelivUnitCode
                .addColumnChangeListener(new MasterDataSetDelivUnitNumColumnChangeListener());
        DelivUnitCode
                .addColumnCustomEditListener(new MasterDataSetDelivUnitNumColumnCustomEditListener());
        Column DelivUnitName = new Column();
        DelivUnitName.setModel("DELIV_UNIT.DELIV_UNIT_NAME");
        Column DelivFsclUnitId = new Column();
        DelivFsclUnitId.setModel("DCS.DELIV_FSCL_UNIT_ID");
        DelivFsclUnitId.setVisible(0);
        Column DelivFsclUnitCode = new Column();
        DelivFsclUnitCode.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_CODE");
        Column DelivFsclUnitName = new Column();
        DelivFsclUnitName.setModel("DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_NAME");
        Column DelivWarehId = new Column();
        DelivWarehId.setModel("DCS.DELIV_WAREH_ID");
        DelivWarehId.setVisible(0);
        Column DelivWarehNum = new Column();
        DelivWarehNum.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
        Column DelivWarehName = new Column();
        DelivWarehName.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
        Column FwdrId = new Column();
        FwdrId.setModel("DCS.FWDR_ID");
        FwdrId.setVisible(0);
        Column FwdrNum = new Column();
        FwdrNum.setModel("FORWARDER.FWDR_NUM");
        // The forwarder number resolves FWDR_ID and FWDR_NAME through the same validate and picker
        // pattern with unit type FW.
        FwdrNum
                .addColumnChangeListener(new MasterDataSetFwdrNumColumnChangeListener());
        FwdrNum
                .addColumnCustomEditListener(new MasterDataSetFwdrNumColumnCustomEditListener());
        Column FwdrName = new Column();
        FwdrName.setModel("FORWARDER.FWDR_NAME");
        Column FwdrCsbNum = new Column();
        FwdrCsbNum.setModel("DCS.FWDR_CSB_NUM");
        Column DelivMthd = new Column();
        DelivMthd.setModel("DCS.DELIV_MTHD");
        DelivMthd.setVisible(0);
        Column DelivMthdDesc = new Column();
        DelivMthdDesc.setModel("SYS_CODE_DESC.DELIV_MTHD_DESC");
        DelivMthdDesc.setPickList(new PickListDescriptor(this.delivMthdCodes,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "DELIV_MTHD" }, "DESCRIPTION", true));
        Column UnitFrt = new Column();
        UnitFrt.setModel("DCS.UNIT_FRT");
        Column Weight = new Column();
        Weight.setModel("DCS.WEIGHT");
        Column PackQty = new Column();
        PackQty.setModel("DCS.PACK_QTY");
        Column Volume = new Column();
        Volume.setModel("DCS.VOLUME");
        Column Freight = new Column();
        Freight.setModel("DCS.FREIGHT");
        Column RcvTime = new Column();
        RcvTime.setModel("DCS.RCV_TIME");
        Column OprId = new Column();
        OprId.setModel("DCS.OPR_ID");
        OprId.setVisible(0);
        Column OprNum = new Column();
        OprNum.setModel("OPR.OPR_NUM");
        Column OprName = new Column();
        OprName.setModel("OPR.OPR_NAME");
        Column OpTime = new Column();
        OpTime.setModel("DCS.OP_TIME");
        Column ChkrId = new Column();
        ChkrId.setModel("DCS.CHKR_ID");
        ChkrId.setVisible(0);
        Column ChkrNum = new Column();
        ChkrNum.setModel("CHKR.CHKR_NUM");
        Column ChkrName = new Column();
        ChkrName.setModel("CHKR.CHKR_NAME");
        Column ChkTime = new Column();
        ChkTime.setModel("DCS.CHK_TIME");
        Column ExtrId = new Column();
        ExtrId.setModel("DCS.EXTR_ID");
        ExtrId.setVisible(0);
        Column ExtrNum = new Column();
        ExtrNum.setModel("EXTR.EXTR_NUM");
        Column ExtrName = new Column();
        ExtrName.setModel("EXTR.EXTR_NAME");
        Column ExecTime = new Column();
        ExecTime.setModel("DCS.EXEC_TIME");
        Column Effective = new Column();
        Effective.setModel("DCS.EFFECTIVE");
        Effective.setVisible(0);
        Column EffectiveDesc = new Column();
        EffectiveDesc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
        EffectiveDesc.setPickList(new PickListDescriptor(this.booleanCodes,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
        // Progress, suspended and cancelled codes are hidden. Their description columns feed the
        // footer label, while canModifyRow, canDeleteRow and showRowStatus read the codes
        // directly.
        Column Progress = new Column();
        Progress.setModel("DCS.PROGRESS");
        Progress.setVisible(0);
        Column ProgressDesc = new Column();
        ProgressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        ProgressDesc.setPickList(new PickListDescriptor(this.dcsProgCodes,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PROGRESS" }, "DESCRIPTION", true));
        Column Suspended = new Column();
        Suspended.setModel("DCS.SUSPENDED");
        Suspended.setVisible(0);
        Column SuspendedDesc = new Column();
        SuspendedDesc.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
        SuspendedDesc.setPickList(new PickListDescriptor(this.booleanCodes,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "SUSPENDED" }, "DESCRIPTION", true));
        Column Cancelled = new Column();
        Cancelled.setModel("DCS.CANCELLED");
        Cancelled.setVisible(0);
        Column CancelledDesc = new Column();
        CancelledDesc.setModel("SYS_CODE_DESC.CANCELLED_DESC");
        CancelledDesc.setPickList(new PickListDescriptor(this.booleanCodes,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "CANCELLED" }, "DESCRIPTION", true));
        Column Remarks = new Column();
        Remarks.setModel("DCS.REMARKS");
        // The totals reuse the PACK_QTY and WEIGHT models under new names; calc type 2 with a sum
        // aggregate makes them sums over all master rows, shown in the footer.
        Column TtlPackQtySum = new Column();
        TtlPackQtySum.setModel("DCS.PACK_QTY");
        TtlPackQtySum.setColumnName("TTL_PACK_QTY_SUM");
        TtlPackQtySum.setAgg(new AggDescriptor(null, "PACK_QTY",
                new SumAggOperator()));
        TtlPackQtySum.setCalcType(2);
        Column TtlWeightSum = new Column();
        TtlWeightSum.setModel("DCS.WEIGHT");
        TtlWeightSum.setColumnName("TTL_WEIGHT_SUM");
        TtlWeightSum.setAgg(new AggDescriptor(null, "WEIGHT",
                new SumAggOperator()));
        TtlWeightSum.setCalcType(2);
        // All master columns must be set before open; the order of this array is the order of the
        // master dataset's columns.
        this.masterDataSet.setColumns(new Column[] {
                DcsUnitId,
                DcsUnitCode,
                DcsUnitName,
                DcsNum,
                DocDate,
                FsclDate,
                WarehId,
                WarehNum,
                WarehName,
                FsclUnitId,
                FsclUnitCode,
                FsclUnitName,
                DcsSrc,
                DcsSrcDesc,
                DelivUnitId,
                DelivUnitCode,
                DelivUnitName,
                DelivFsclUnitId,
                DelivFsclUnitCode,
                DelivFsclUnitName,
                DelivWarehId,
                DelivWarehNum,
                DelivWarehName,
                FwdrId,
                FwdrNum,
                FwdrName,
                FwdrCsbNum,
                DelivMthd,
                DelivMthdDesc,
                UnitFrt,
                Weight,
                PackQty,
                Volume,
                Freight,
                RcvTime,
                OprId,
                OprNum,
                OprName,
                OpTime,
                ChkrId,
                ChkrNum,
                ChkrName,
                ChkTime,
                ExtrId,
                ExtrNum,
                ExtrName,
                ExecTime,
                Effective,
                EffectiveDesc,
                Progress,
                ProgressDesc,
                Suspended,
                SuspendedDesc,
                Cancelled,
                CancelledDesc,
                Remarks,
                TtlPackQtySum, TtlWeightSum });
        // The master listeners are added only after the dataset is opened, so the setup itself
        // raises no insert events.
        this.masterDataSet.open();
        // The edit listener fills the owner unit and DCS_SRC on each inserted bill.
        this.masterDataSet
                .addEditListener(new MasterDataSetEditListener());

        // Detail line columns. The deliverer unit id and consignment bill number form the line key
        // that prepareData registers.
        Column CsbDelivUnitId = new Column();
        CsbDelivUnitId.setModel("DCS_CSB.DELIV_UNIT_ID");
        CsbDelivUnitId.setVisible(0);
        Column CsbDelivUnitCode = new Column();
        CsbDelivUnitCode.setModel("DELIV_UNIT.DELIV_UNIT_CODE");
        // Custom-editable columns open a picker through their custom-edit listener instead of free
        // typing alone.
        CsbDelivUnitCode.setCustomEditable(true);
        // Changing the line's unit code resolves DELIV_UNIT_ID and DELIV_UNIT_NAME through
        // SysUnitHelper; the custom editor opens the PT unit picker.
        CsbDelivUnitCode
                .addColumnChangeListener(new DetailDataSetDelivUnitNumColumnChangeListener());
        CsbDelivUnitCode
                .addColumnCustomEditListener(new DetailDataSetDelivUnitNumColumnCustomEditListener());
        Column CsbDelivUnitName = new Column();
        CsbDelivUnitName.setModel("DELIV_UNIT.DELIV_UNIT_NAME");
        // The unit name only comes from the unit lookup, so the grid does not let it be typed.
        CsbDelivUnitName.setEditable(false);
        // CSB_NUM is looked up with the line's DELIV_UNIT_ID, so the unit is needed on the line
        // first. Its custom editor lists only bills at progress CS.
        Column CsbNum = new Column();
        CsbNum.setModel("DCS_CSB.CSB_NUM");
        CsbNum.setCustomEditable(true);
        CsbNum
                .addColumnChangeListener(new DetailDataSetCsbNumColumnChangeListener());
        CsbNum
                .addColumnCustomEditListener(new DetailDataSetCsbNumColumnCustomEditListener());
        // The detail dataset is opened before its edit listener is added, in the same order as the
        // master.
        this.detailDataSet.setColumns(new Column[] { CsbDelivUnitId,
                CsbDelivUnitCode, CsbDelivUnitName, CsbNum });
        this.detailDataSet.open();
        this.detailDataSet
                .addEditListener(new DetailDataSetEditListener());
        // Double-clicking a line opens its consignment bill.
        this.detailTable.addMouseListener(new CsbNumMouseListener());

        // The box dataset is created here rather than by the base frame; linkDetailDataSets then
        // registers it as a detail dataset.
        this.boxDataSet = new StorageDataSet();
        Column BoxCode = new Column();
        BoxCode.setModel("VWC_BOX.BOX_CODE");
        Column Box = new Column();
        Box.setVisible(0);
        Box.setModel("STB_BOX.BOX");
        Column BxiEnabled = new Column();
        BxiEnabled.setVisible(0);
        BxiEnabled.setModel("BOX.BXI_ENABLED");
        Column BoxProdClsId = new Column();
        BoxProdClsId.setVisible(0);
        BoxProdClsId.setModel("BOX.PROD_CLS_ID");
        Column BoxColorId = new Column();
        BoxColorId.setModel("BOX.COLOR_ID");
        BoxColorId.setVisible(0);
        Column BoxEdition = new Column();
        BoxEdition.setModel("PRODUCT.EDITION");
        BoxEdition.setVisible(0);
        Column BoxEgnStr = new Column();
        BoxEgnStr.setVisible(0);
        BoxEgnStr.setModel("BOX.EGN_STR");
        Column BoxSatId = new Column();
        BoxSatId.setVisible(0);
        BoxSatId.setModel("BOX.SAT_ID");
        this.boxDataSet.setColumns(new Column[] { BoxCode, Box, BxiEnabled,
                BoxProdClsId, BoxColorId, BoxEdition, BoxEgnStr, BoxSatId });
        this.boxDataSet.open();

        // The frame title is the data model's caption for DCS.
        setTitle(DataModel.getDefault().getCaption("DCS"));
        formFooterPanel.setLayout(new BorderLayout());
        // A resize weight of 0 gives any extra height to the lower part of the split, so the list
        // keeps its preferred size.
        formPane.setResizeWeight(0);
        {
            // Minimum 5-pixel cells. Fields sit in columns 1, 2, 4, 5, 7 and 8 and rows 0, 2 and
            // 4, so the other columns and rows act as gaps.
            GridBagLayout l = new GridBagLayout();
            l.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
            l.rowHeights = new int[] { 5, 5, 5, 5, 5, 5 };
            masterPanel.setLayout(l);
        }
        // Preferred size measured in row heights, 12 wide and 10 tall; with a 16-pixel row that is
        // 192 by 160 pixels.
        listTablePane.setPreferredSize(new Dimension(
                listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));
        {
            GridBagLayout l = new GridBagLayout();
            // Totals sit in columns 1, 2, 4 and 5, and the filler sits in column 6; columns 0 and
            // 3 are 5-pixel gaps.
            l.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
            footerExtendedPanel.setLayout(l);
        }
        // The detail grid prefers 32 by 13 row heights, for example 512 by 208 pixels at 16 pixels
        // a row.
        detailTablePane.setPreferredSize(new Dimension(
                detailTable.getRowHeight() * 32, detailTable.getRowHeight() * 13));
        this.dcsNumLabel = new JLabel();
        this.dcsNumLabel.setText(DataModel.getDefault().getLabel("DCS.DCS_NUM"));
        this.masterPanel.add(this.dcsNumLabel, new GridBagConstraints(1, 0, 1,
                1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.dcsNumField = new JdbTextField();
        this.dcsNumField.setDataSet(this.masterDataSet);
        // Read-only here. prepareData puts the DOC_NUMBER_EDITABLE result for this field into
        // masterComponents.
        this.dcsNumField.setEditable(false);
        this.dcsNumField.setColumnName("DCS_NUM");
        this.dcsNumField.setColumns(10);
        this.masterPanel.add(this.dcsNumField, new GridBagConstraints(2, 0, 1,
                1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.docDateLabel = new JLabel();
        this.docDateLabel.setText(DataModel.getDefault().getLabel("DCS.DOC_DATE"));
        this.masterPanel.add(this.docDateLabel, new GridBagConstraints(4, 0, 1,
                1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.docDatePicker = new JdbDatePicker();
        this.docDatePicker.setDataSet(this.masterDataSet);
        this.docDatePicker.setColumnName("DOC_DATE");
        this.docDatePicker.setEditable(false);
        this.masterPanel.add(this.docDatePicker, new GridBagConstraints(5, 0, 1,
                1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.fsclDateLabel = new JLabel();
        this.fsclDateLabel.setText(DataModel.getDefault().getLabel("DCS.FSCL_DATE"));
        this.masterPanel.add(this.fsclDateLabel, new GridBagConstraints(7, 0, 1,
                1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // Document and fiscal dates are shown here but cannot be edited.
        this.fsclDatePicker = new JdbDatePicker();
        this.fsclDatePicker.setEditable(false);
        this.fsclDatePicker.setDataSet(this.masterDataSet);
        this.fsclDatePicker.setColumnName("FSCL_DATE");
        this.masterPanel.add(this.fsclDatePicker, new GridBagConstraints(8, 0,
                1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.warehNumLabel = new JLabel();
        this.warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
        this.masterPanel.add(this.warehNumLabel, new GridBagConstraints(1, 2, 1,
                1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 0), 0, 0));
        // The warehouse number field and its find button share one panel, with the button to the
        // east, and both are bound to WAREH_NUM.
        this.warehPanel = new JPanel();
        this.warehPanel.setLayout(new BorderLayout());
        this.masterPanel.add(this.warehPanel, new GridBagConstraints(2, 2, 1, 1,
                0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.warehNumField = new JdbTextField();
        this.warehNumField.setDataSet(this.masterDataSet);
        this.warehNumField.setColumnName("WAREH_NUM");
        this.warehPanel.add(this.warehNumField);
        this.warehFindButton = new JdbButton();
        this.warehFindButton.setDataSet(this.masterDataSet);
        this.warehFindButton.setColumnName("WAREH_NUM");
        this.warehFindButton.setMargin(new Insets(0, 0, 0, 0));
        this.warehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        this.warehPanel.add(this.warehFindButton, BorderLayout.EAST);
        this.warehNameLabel = new JLabel();
        this.warehNameLabel.setText(DataModel.getDefault().getLabel(
                "WAREH.WAREH_NAME"));
        this.masterPanel.add(this.warehNameLabel, new GridBagConstraints(4, 2,
                1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // Read-only, because the WAREH_NUM validator writes the name; it spans grid columns 5 to
        // 8.
        this.warehNameField = new JdbTextField();
        this.warehNameField.setDataSet(this.masterDataSet);
        this.warehNameField.setColumnName("WAREH_NAME");
        this.warehNameField.setEditable(false);
        this.masterPanel.add(this.warehNameField, new GridBagConstraints(5, 2,
                4, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.dcsSrcLabel = new JLabel();
        // The source label uses the active caption colour, which sets it apart from the other
        // master labels.
        this.dcsSrcLabel.setForeground(SystemColor.activeCaption);
        this.dcsSrcLabel.setText(DataModel.getDefault().getLabel("DCS.DCS_SRC"));
        this.masterPanel.add(this.dcsSrcLabel, new GridBagConstraints(1, 4, 1,
                1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // The combo does not take free text. Choosing a description writes the DCS_SRC code and
        // runs its validator, which may empty the line datasets.
        this.dcsSrcCombo = new JdbComboBox();
        this.dcsSrcCombo.setDataSet(this.masterDataSet);
        this.dcsSrcCombo.setEditable(false);
        this.dcsSrcCombo.setColumnName("DCS_SRC_DESC");
        this.masterPanel.add(this.dcsSrcCombo, new GridBagConstraints(2, 4, 1,
                1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.delivUnitCodeLabel = new JLabel();
        this.delivUnitCodeLabel.setText(DataModel.getDefault().getLabel(
                "DELIV_UNIT.DELIV_UNIT_CODE"));
        this.masterPanel.add(this.delivUnitCodeLabel, new GridBagConstraints(4,
                4, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        // Deliverer unit code with its find button, laid out like the warehouse field.
        this.delivUnitPanel = new JPanel();
        this.delivUnitPanel.setLayout(new BorderLayout());
        this.masterPanel.add(this.delivUnitPanel, new GridBagConstraints(5, 4,
                1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.delivUnitCodeField = new JdbTextField();
        this.delivUnitCodeField.setDataSet(this.masterDataSet);
        this.delivUnitCodeField.setColumnName("DELIV_UNIT_CODE");
        this.delivUnitPanel.add(this.delivUnitCodeField);
        this.delivUnitFindButton = new JdbButton();
        this.delivUnitFindButton.setDataSet(this.masterDataSet);
        this.delivUnitFindButton.setColumnName("DELIV_UNIT_CODE");
        this.delivUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
        this.delivUnitFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        this.delivUnitPanel.add(this.delivUnitFindButton, BorderLayout.EAST);
        this.delivUnitNameLabel = new JLabel();
        this.delivUnitNameLabel.setText(DataModel.getDefault().getLabel(
                "DELIV_UNIT.DELIV_UNIT_NAME"));
        this.masterPanel.add(this.delivUnitNameLabel, new GridBagConstraints(7,
                4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.delivUnitNameField = new JdbTextField();
        this.delivUnitNameField.setDataSet(this.masterDataSet);
        this.delivUnitNameField.setColumnName("DELIV_UNIT_NAME");
        this.delivUnitNameField.setEditable(false);
        this.masterPanel.add(this.delivUnitNameField,
                new GridBagConstraints(8, 4, 1, 1, 0, 0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                        0, 0));
        // Box tab. showRowStatus enables it only while DCS_SRC is BOX.
        this.boxPanel = new JPanel();
        this.boxPanel.setLayout(new BorderLayout());
        this.detailPane.addTab(DataModel.getDefault().getCaption("BOX_INFO"),
                null, this.boxPanel, null);
        // The toolbar name formats TOOL_BAR_OF with the BOX caption.
        this.boxToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
                .getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BOX")));
        this.boxPanel.add(this.boxToolBar, BorderLayout.PAGE_START);
        this.newBoxButton = new JButton();
        this.newBoxButton.setAction(this.boxNewAction);
        // The button text is cleared after setting the action so only the action icon shows in the
        // toolbar.
        this.newBoxButton.setText("");
        this.boxToolBar.add(this.newBoxButton);
        this.deleteBoxButton = new JButton();
        this.deleteBoxButton.setAction(this.boxDeleteAction);
        this.deleteBoxButton.setText("");
        this.boxToolBar.add(this.deleteBoxButton);
        this.clearBoxButton = new JButton();
        this.clearBoxButton.setAction(this.boxClearAction);
        this.clearBoxButton.setText("");
        this.boxToolBar.add(this.clearBoxButton);
        this.boxToolBar.addSeparator();
        this.importBoxButton = new JButton();
        // showDetailStatus enables the import action only when box rows can be added and both a
        // collector device and a format file are configured.
        this.importBoxButton.setAction(this.boxImportFromDcAction);
        this.importBoxButton.setText("");
        this.boxToolBar.add(this.importBoxButton);
        this.boxToolBar.addSeparator();
        // Ticking or unticking shows or hides the scanner panel through its item listener.
        this.assistInputCheckBox = new JCheckBox();
        this.assistInputCheckBox
                .addItemListener(new BoxAssisInputCheckItemListener());
        this.assistInputCheckBox.setText(DataModel.getDefault().getCaption(
                "ASSISTANCE_INPUT"));
        this.boxToolBar.add(this.assistInputCheckBox);
        // South area of the box tab, with the scanner panel above and the row count on the east.
        this.boxSouthPanel = new JPanel();
        this.boxSouthPanel.setLayout(new BorderLayout());
        this.boxPanel.add(this.boxSouthPanel, BorderLayout.PAGE_END);
        this.boxSouthInnerPanel = new JPanel();
        this.boxSouthPanel.add(this.boxSouthInnerPanel);
        this.boxCountPanel = new JPanel();
        this.boxSouthPanel.add(this.boxCountPanel, BorderLayout.EAST);
        this.lineCountLabel = new JLabel();
        this.lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        this.boxCountPanel.add(this.lineCountLabel);
        this.lineCountValueLabel = new JLabel();
        this.lineCountValueLabel.setText("0");
        this.boxCountPanel.add(this.lineCountValueLabel);
        this.boxTableScrollPane = new TableScrollPane();
        this.boxPanel.add(this.boxTableScrollPane, BorderLayout.CENTER);
        this.boxTable = new JdbTable();
        this.boxTable.setName("boxTable");
        this.boxTable.setDataSet(this.boxDataSet);
        // The mouse listener opens the box document on a double click.
        this.boxTable.addMouseListener(new BoxTableMouseListener());
        this.boxTableScrollPane.setViewportView(this.boxTable);
        this.boxTableScrollPane.setPreferredSize(new Dimension(
                boxTable.getRowHeight() * 32, boxTable.getRowHeight() * 13));
        this.boxInputHolderPanel = new JPanel();
        this.boxInputHolderPanel.setLayout(new BorderLayout());
        this.boxSouthPanel.add(this.boxInputHolderPanel, BorderLayout.NORTH);
        this.boxInputPanel = new BoxInputPanel();
        this.boxInputHolderPanel.add(this.boxInputPanel, BorderLayout.SOUTH);
        // The assisted input panel starts hidden; the tick box beside it shows or hides it.
        this.boxInputPanel.setVisible(false);
        // Basic info tab. Components sit on odd rows in columns 1, 2, 4, 5, 7 and 8 of a grid with
        // 5-pixel gaps.
        this.basicInfoPanel = new JPanel();
        {
            GridBagLayout l = new GridBagLayout();
            l.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
            l.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
            this.basicInfoPanel.setLayout(l);
        }
        this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
                this.basicInfoPanel, null);
        this.delivWarehCodeLabel = new JLabel();
        this.delivWarehCodeLabel.setText(DataModel.getDefault().getLabel(
                "DELIV_WAREH.DELIV_WAREH_CODE"));
        this.basicInfoPanel.add(this.delivWarehCodeLabel,
                new GridBagConstraints(1, 1, 1, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.delivWarehCodeField = new JdbTextField();
        this.delivWarehCodeField.setEditable(false);
        this.delivWarehCodeField.setDataSet(this.masterDataSet);
        this.delivWarehCodeField.setColumnName("DELIV_WAREH_CODE");
        this.basicInfoPanel.add(this.delivWarehCodeField, new GridBagConstraints(
                2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.delivWarehNameLabel = new JLabel();
        this.delivWarehNameLabel.setText(DataModel.getDefault().getLabel(
                "DELIV_WAREH.DELIV_WAREH_NAME"));
        this.basicInfoPanel.add(this.delivWarehNameLabel,
                new GridBagConstraints(4, 1, 1, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.delivWarehNameField = new JdbTextField();
        this.delivWarehNameField.setEditable(false);
        this.delivWarehNameField.setDataSet(this.masterDataSet);
        this.delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
        this.basicInfoPanel.add(this.delivWarehNameField, new GridBagConstraints(
                5, 1, 4, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.fwdrNumLabel = new JLabel();
        this.fwdrNumLabel
                .setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NUM"));
        this.basicInfoPanel.add(this.fwdrNumLabel, new GridBagConstraints(1, 3,
                1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.fwdrPanel = new JPanel();
        this.fwdrPanel.setLayout(new BorderLayout());
        this.basicInfoPanel.add(this.fwdrPanel, new GridBagConstraints(2, 3, 1,
                1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Forwarder number and its find button share fwdrPanel and are bound to FWDR_NUM.
        this.fwdrNumField = new JdbTextField();
        this.fwdrNumField.setDataSet(this.masterDataSet);
        this.fwdrNumField.setColumnName("FWDR_NUM");
        this.fwdrPanel.add(this.fwdrNumField);
        this.fwdrFindButton = new JdbButton();
        this.fwdrFindButton.setDataSet(this.masterDataSet);
        this.fwdrFindButton.setColumnName("FWDR_NUM");
        this.fwdrFindButton.setMargin(new Insets(0, 0, 0, 0));
        this.fwdrFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        this.fwdrPanel.add(this.fwdrFindButton, BorderLayout.EAST);
        this.fwdrNameLabel = new JLabel();
        this.fwdrNameLabel
                .setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NAME"));
        this.basicInfoPanel.add(this.fwdrNameLabel, new GridBagConstraints(4, 3,
                1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.fwdrNameField = new JdbTextField();
        this.fwdrNameField.setEditable(false);
        this.fwdrNameField.setDataSet(this.masterDataSet);
        this.fwdrNameField.setColumnName("FWDR_NAME");
        this.basicInfoPanel.add(this.fwdrNameField, new GridBagConstraints(5, 3,
                4, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.fwdrCsbNumLabel = new JLabel();
        this.fwdrCsbNumLabel.setText(DataModel.getDefault().getLabel(
                "DCS.FWDR_CSB_NUM"));
        this.basicInfoPanel.add(this.fwdrCsbNumLabel, new GridBagConstraints(1,
                5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.fwdrCsbNumField = new JdbTextField();
        this.fwdrCsbNumField.setDataSet(this.masterDataSet);
        this.fwdrCsbNumField.setColumnName("FWDR_CSB_NUM");
        this.basicInfoPanel.add(this.fwdrCsbNumField, new GridBagConstraints(2,
                5, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.delivMthdLabel = new JLabel();
        this.delivMthdLabel.setText(DataModel.getDefault().getLabel("DCS.DELIV_MTHD"));
        this.basicInfoPanel.add(this.delivMthdLabel, new GridBagConstraints(4,
                5, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // The delivery method is chosen by description, and the pick list writes DELIV_MTHD.
        this.delivMthdCombo = new JdbComboBox();
        this.delivMthdCombo.setDataSet(this.masterDataSet);
        this.delivMthdCombo.setColumnName("DELIV_MTHD_DESC");
        this.basicInfoPanel.add(this.delivMthdCombo, new GridBagConstraints(5,
                5, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.weightLabel = new JLabel();
        this.weightLabel.setText(DataModel.getDefault().getLabel("DCS.WEIGHT"));
        this.basicInfoPanel.add(this.weightLabel, new GridBagConstraints(7, 5,
                1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.weightField = new JdbTextField();
        this.weightField.setDataSet(this.masterDataSet);
        this.weightField.setColumnName("WEIGHT");
        this.basicInfoPanel.add(this.weightField, new GridBagConstraints(8, 5,
                1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.packQtyLabel = new JLabel();
        this.packQtyLabel.setText(DataModel.getDefault().getLabel("DCS.PACK_QTY"));
        this.basicInfoPanel.add(this.packQtyLabel, new GridBagConstraints(1, 7,
                1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.packQtyField = new JdbTextField();
        this.packQtyField.setDataSet(this.masterDataSet);
        this.packQtyField.setColumnName("PACK_QTY");
        this.basicInfoPanel.add(this.packQtyField, new GridBagConstraints(2, 7,
                1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.volumeLabel = new JLabel();
        this.volumeLabel.setText(DataModel.getDefault().getLabel("DCS.VOLUME"));
        this.basicInfoPanel.add(this.volumeLabel, new GridBagConstraints(4, 7,
                1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.volumeField = new JdbTextField();
        this.volumeField.setColumns(10);
        this.volumeField.setDataSet(this.masterDataSet);
        this.volumeField.setColumnName("VOLUME");
        this.basicInfoPanel.add(this.volumeField, new GridBagConstraints(5, 7,
                1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.freightLabel = new JLabel();
        this.freightLabel.setText(DataModel.getDefault().getLabel("DCS.FREIGHT"));
        this.basicInfoPanel.add(this.freightLabel, new GridBagConstraints(7, 7,
                1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.freightField = new JdbTextField();
        this.freightField.setDataSet(this.masterDataSet);
        this.freightField.setColumns(10);
        this.freightField.setColumnName("FREIGHT");
        this.basicInfoPanel.add(this.freightField, new GridBagConstraints(8, 7,
                1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.rcvTimeLabel = new JLabel();
        this.rcvTimeLabel.setText(DataModel.getDefault().getLabel("DCS.RCV_TIME"));
        this.basicInfoPanel.add(this.rcvTimeLabel, new GridBagConstraints(1, 9,
                1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The picker's text editor is cast to JTextField to give it a width of 10 columns.
        this.rcvTimePicker = new JdbDateTimePicker();
        ((JTextField) this.rcvTimePicker.getTextEditor()).setColumns(10);
        this.rcvTimePicker.setDataSet(this.masterDataSet);
        this.rcvTimePicker.setColumnName("RCV_TIME");
        this.basicInfoPanel.add(this.rcvTimePicker, new GridBagConstraints(2, 9,
                1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // A vertical weight of 1 lets this empty panel take all spare height, which keeps the
        // fields at the top.
        this.basicSpacerPanel = new JPanel();
        this.basicInfoPanel.add(this.basicSpacerPanel,
                new GridBagConstraints(1, 10, 1, 1, 0, 1,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0,
                        0));
        // Other info tab with the read-only fiscal units, timestamps and effective flag.
        this.otherInfoPanel = new JPanel();
        {
            GridBagLayout l = new GridBagLayout();
            l.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5 };
            l.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
            this.otherInfoPanel.setLayout(l);
        }
        this.detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null,
                this.otherInfoPanel, null);
        this.fsclUnitCodeLabel = new JLabel();
        this.fsclUnitCodeLabel.setText(DataModel.getDefault().getLabel(
                "FSCL_UNIT.FSCL_UNIT_CODE"));
        this.otherInfoPanel.add(this.fsclUnitCodeLabel,
                new GridBagConstraints(1, 1, 1, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.fsclUnitCodeField = new JdbTextField();
        this.fsclUnitCodeField.setEditable(false);
        this.fsclUnitCodeField.setDataSet(this.masterDataSet);
        this.fsclUnitCodeField.setColumnName("FSCL_UNIT_CODE");
        this.otherInfoPanel.add(this.fsclUnitCodeField, new GridBagConstraints(2,
                1, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.fsclUnitNameLabel = new JLabel();
        this.fsclUnitNameLabel.setText(DataModel.getDefault().getLabel(
                "FSCL_UNIT.FSCL_UNIT_NAME"));
        this.otherInfoPanel.add(this.fsclUnitNameLabel, new GridBagConstraints(4,
                1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.fsclUnitNameField = new JdbTextField();
        this.fsclUnitNameField.setEditable(false);
        this.fsclUnitNameField.setDataSet(this.masterDataSet);
        this.fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");
        this.otherInfoPanel.add(this.fsclUnitNameField, new GridBagConstraints(5,
                1, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.delivFsclUnitCodeLabel = new JLabel();
        this.delivFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel(
                "DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_CODE"));
        this.otherInfoPanel.add(this.delivFsclUnitCodeLabel,
                new GridBagConstraints(1, 3, 1, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.delivFsclUnitCodeField = new JdbTextField();
        this.delivFsclUnitCodeField.setEditable(false);
        this.delivFsclUnitCodeField.setDataSet(this.masterDataSet);
        this.delivFsclUnitCodeField.setColumnName("DELIV_FSCL_UNIT_CODE");
        this.otherInfoPanel.add(this.delivFsclUnitCodeField,
                new GridBagConstraints(2, 3, 1, 1, 1, 0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                        0, 0));
        this.delivFsclUnitNameLabel = new JLabel();
        this.delivFsclUnitNameLabel.setText(DataModel.getDefault().getLabel(
                "DELIV_FSCL_UNIT.DELIV_FSCL_UNIT_NAME"));
        this.otherInfoPanel.add(this.delivFsclUnitNameLabel,
                new GridBagConstraints(4, 3, 1, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.delivFsclUnitNameField = new JdbTextField();
        this.delivFsclUnitNameField.setEditable(false);
        this.delivFsclUnitNameField.setDataSet(this.masterDataSet);
        this.delivFsclUnitNameField.setColumnName("DELIV_FSCL_UNIT_NAME");
        this.otherInfoPanel.add(this.delivFsclUnitNameField,
                new GridBagConstraints(5, 3, 1, 1, 1, 0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                        0, 0));
        this.opTimeLabel = new JLabel();
        this.opTimeLabel.setText(DataModel.getDefault().getLabel("DCS.OP_TIME"));
        this.otherInfoPanel.add(this.opTimeLabel, new GridBagConstraints(1, 5, 1,
                1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.opTimeField = new JdbTextField();
        this.opTimeField.setColumns(12);
        this.opTimeField.setEditable(false);
        this.opTimeField.setDataSet(this.masterDataSet);
        this.opTimeField.setColumnName("OP_TIME");
        this.otherInfoPanel.add(this.opTimeField, new GridBagConstraints(2, 5, 1,
                1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.chkTimeLabel = new JLabel();
        this.chkTimeLabel.setText(DataModel.getDefault().getLabel("DCS.CHK_TIME"));
        this.otherInfoPanel.add(this.chkTimeLabel, new GridBagConstraints(4, 5,
                1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.chkTimeField = new JdbTextField();
        this.chkTimeField.setColumns(12);
        this.chkTimeField.setEditable(false);
        this.chkTimeField.setDataSet(this.masterDataSet);
        this.chkTimeField.setColumnName("CHK_TIME");
        this.otherInfoPanel.add(this.chkTimeField, new GridBagConstraints(5, 5,
                1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.execTimeLabel = new JLabel();
        this.execTimeLabel.setText(DataModel.getDefault().getLabel("DCS.EXEC_TIME"));
        this.otherInfoPanel.add(this.execTimeLabel, new GridBagConstraints(1, 7,
                1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.execTimeField = new JdbTextField();
        this.execTimeField.setColumns(12);
        this.execTimeField.setEditable(false);
        this.execTimeField.setDataSet(this.masterDataSet);
        this.execTimeField.setColumnName("EXEC_TIME");
        this.otherInfoPanel.add(this.execTimeField, new GridBagConstraints(2, 7,
                1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.effectiveLabel = new JLabel();
        this.effectiveLabel.setText(DataModel.getDefault().getLabel("DCS.EFFECTIVE"));
        this.otherInfoPanel.add(this.effectiveLabel, new GridBagConstraints(4,
                7, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Shows EFFECTIVE_DESC, not the hidden EFFECTIVE code.
        this.effectiveField = new JdbTextField();
        this.effectiveField.setColumns(12);
        this.effectiveField.setEditable(false);
        this.effectiveField.setDataSet(this.masterDataSet);
        this.effectiveField.setColumnName("EFFECTIVE_DESC");
        this.otherInfoPanel.add(this.effectiveField, new GridBagConstraints(5, 7,
                1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // This filler spans four columns and two rows and takes the spare space in both
        // directions.
        this.otherInfoFillerPanel = new JPanel();
        this.otherInfoFillerPanel.setLayout(new BorderLayout());
        this.otherInfoPanel.add(this.otherInfoFillerPanel,
                new GridBagConstraints(1, 8, 4, 2, 1, 1,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.remarksPanel = new JPanel();
        this.remarksPanel.setLayout(new BorderLayout());
        // The remarks tab uses the DCS.REMARKS caption and holds a scrollable text area.
        this.detailPane.addTab(DataModel.getDefault().getCaption("DCS.REMARKS"), null,
                this.remarksPanel, null);
        this.remarksScrollPane = new JScrollPane();
        this.remarksPanel.add(this.remarksScrollPane);
        this.remarksArea = new JdbTextArea();
        this.remarksArea.setDataSet(this.masterDataSet);
        this.remarksArea.setColumnName("REMARKS");
        this.remarksScrollPane.setViewportView(this.remarksArea);
        // Left footer with the progress description, then the suspend and cancel markers.
        this.footerLeftPanel = new JPanel();
        this.formFooterPanel.add(this.footerLeftPanel, BorderLayout.WEST);
        this.progressDescLabel = new JdbLabel();
        this.footerLeftPanel.add(this.progressDescLabel);
        this.progressDescLabel.setDataSet(this.masterDataSet);
        this.progressDescLabel.setColumnName("PROGRESS_DESC");
        this.suspendLabel = new JLabel();
        this.suspendLabel.setForeground(SystemColor.RED);
        this.footerLeftPanel.add(this.suspendLabel);
        this.suspendLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
        this.cancelLabel = new JLabel();
        this.cancelLabel.setForeground(SystemColor.RED);
        this.footerLeftPanel.add(this.cancelLabel);
        this.cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
        // Right footer grid of 19 five-pixel columns. The operator, checker and EXTR captions,
        // numbers and names use columns 1 to 14, with gap columns between.
        this.footerRightPanel = new JPanel();
        {
            GridBagLayout l = new GridBagLayout();
            l.rowHeights = new int[] { 5, 5, 5 };
            l.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
                    5, 5, 5, 5, 5, 5 };
            this.footerRightPanel.setLayout(l);
        }
        this.formFooterPanel.add(this.footerRightPanel, BorderLayout.EAST);
        this.oprLabel = new JLabel();
        this.footerRightPanel.add(this.oprLabel, new GridBagConstraints(1, 1, 1,
                1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
        this.oprNumLabel = new JdbLabel();
        this.oprNumLabel.setDataSet(this.masterDataSet);
        this.oprNumLabel.setColumnName("OPR_NUM");
        this.footerRightPanel.add(this.oprNumLabel, new GridBagConstraints(2, 1,
                1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.oprNameLabel = new JdbLabel();
        this.footerRightPanel.add(this.oprNameLabel, new GridBagConstraints(4, 1,
                1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.oprNameLabel.setDataSet(this.masterDataSet);
        this.oprNameLabel.setColumnName("OPR_NAME");
        this.chkrLabel = new JLabel();
        this.footerRightPanel.add(this.chkrLabel, new GridBagConstraints(6, 1, 1,
                1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
        // The checker number label is a local, unlike the other footer labels, since nothing else
        // in the frame refers to it.
        JdbLabel chkrNumLabel = new JdbLabel();
        chkrNumLabel.setDataSet(this.masterDataSet);
        chkrNumLabel.setColumnName("CHKR_NUM");
        this.footerRightPanel.add(chkrNumLabel, new GridBagConstraints(7, 1, 1,
                1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.chkrNameLabel = new JdbLabel();
        this.footerRightPanel.add(this.chkrNameLabel, new GridBagConstraints(9,
                1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.chkrNameLabel.setDataSet(this.masterDataSet);
        this.chkrNameLabel.setColumnName("CHKR_NAME");
        this.extrLabel = new JLabel();
        this.footerRightPanel.add(this.extrLabel, new GridBagConstraints(11, 1,
                1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.extrLabel.setText(DataModel.getDefault().getLabel("EXTR"));
        this.extrNumLabel = new JdbLabel();
        this.extrNumLabel.setDataSet(this.masterDataSet);
        this.extrNumLabel.setColumnName("EXTR_NUM");
        this.footerRightPanel.add(this.extrNumLabel, new GridBagConstraints(12,
                1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.extrNameLabel = new JdbLabel();
        this.footerRightPanel.add(this.extrNameLabel, new GridBagConstraints(14,
                1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.extrNameLabel.setDataSet(this.masterDataSet);
        this.extrNameLabel.setColumnName("EXTR_NAME");
        this.ttlPackQtySumLabel = new JLabel();
        // Each total caption formats TOTAL_VALUE with the column's label.
        this.ttlPackQtySumLabel.setText(MessageFormat.format(DataModel.getDefault()
                .getCaption("TOTAL_VALUE"),
                DataModel.getDefault().getLabel("DCS.PACK_QTY")));
        this.footerExtendedPanel.add(this.ttlPackQtySumLabel,
                new GridBagConstraints(1, 0, 1, 1, 0, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.ttlPackQtySumLabelValue = new JdbLabel();
        this.ttlPackQtySumLabelValue.setText("0");
        this.ttlPackQtySumLabelValue.setDataSet(this.masterDataSet);
        this.ttlPackQtySumLabelValue.setColumnName("TTL_PACK_QTY_SUM");
        this.footerExtendedPanel.add(this.ttlPackQtySumLabelValue,
                new GridBagConstraints(2, 0, 1, 1, 0, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.ttlWeightSumLabel = new JLabel();
        this.ttlWeightSumLabel.setText(MessageFormat.format(DataModel.getDefault()
                .getCaption("TOTAL_VALUE"),
                DataModel.getDefault().getLabel("DCS.WEIGHT")));
        this.footerExtendedPanel.add(this.ttlWeightSumLabel,
                new GridBagConstraints(4, 0, 1, 1, 0, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.ttlWeightSumLabelValue = new JdbLabel();
        this.ttlWeightSumLabelValue.setText("0");
        this.ttlWeightSumLabelValue.setDataSet(this.masterDataSet);
        this.ttlWeightSumLabelValue.setColumnName("TTL_WEIGHT_SUM");
        this.footerExtendedPanel.add(this.ttlWeightSumLabelValue,
                new GridBagConstraints(5, 0, 1, 1, 0, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        // A horizontal weight of 1 lets this filler take the spare width, which keeps the totals
        // on the left.
        this.footerFillerPanel = new JPanel();
        this.footerExtendedPanel.add(this.footerFillerPanel,
                new GridBagConstraints(6, 0, 1, 1, 1, 0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // Workflow entries go into extOpMenu in separated groups: confirm and redo, check and
        // uncheck, receive and reverse receive, suspend and resume, then abolish.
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
        this.uncheckMenuItem.setText(DataModel.getDefault()
                .getCaption("UNCHECK"));
        this.uncheckMenuItem.setAction(this.uncheckAction);
        this.extOpMenu.add(this.uncheckMenuItem);
        this.extOpMenu.addSeparator();
        this.receivedMenuItem = new JMenuItem();
        this.receivedMenuItem.setText(DataModel.getDefault()
                .getCaption("RECEIVED"));
        this.receivedMenuItem.setAction(this.receiveAction);
        this.extOpMenu.add(this.receivedMenuItem);
        this.reverseReceiveMenuItem = new JMenuItem();
        // The second argument is null so that the message pattern's optional second placeholder
        // stays empty.
        this.reverseReceiveMenuItem.setText(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
                        new Object[] { DataModel.getDefault().getCaption("RECEIVED"), null }));
        this.reverseReceiveMenuItem.setAction(this.reverseReceiveAction);
        this.extOpMenu.add(this.reverseReceiveMenuItem);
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
        this.abolishMenuItem = new JMenuItem();
        this.abolishMenuItem.setAction(this.abolishAction);
        this.abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
        this.extOpMenu.add(this.abolishMenuItem);
    }


    /**
     * Calls super first, then adds boxDataSet to the same detail lists and maps the base frame
     * keeps for the bill lines: its new, delete and clear actions and its row-count label.
     */
    @Override
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();
        // The box grid is added as an extra detail dataset so the base frame loads, saves and
        // counts it as it does the bill lines.
        this.detailDataSets.add(this.boxDataSet);
        this.detailNewActions.put(this.boxDataSet, this.boxNewAction);
        this.detailDeleteActions.put(this.boxDataSet, this.boxDeleteAction);
        this.detailClearActions.put(this.boxDataSet, this.boxClearAction);
        this.detailRowCountLabels.put(this.boxDataSet, this.lineCountValueLabel);
    }

    /**
     * Sets the entity class and key columns, reads frame parameters into fields and fetches the
     * four code record sets. The returned array is what prepared unpacks by index.
     */
    @Override
    protected Object prepareData() throws Exception {

        entityClass = DelivererConsignmentBill.class;
        // A bill is keyed by owner unit and bill number; detail lines by deliverer unit and
        // consignment bill number; box lines by box code alone.
        keyColumns = new String[] { "UNIT_ID", "DCS_NUM" };
        detailKeyColumns.put(this.detailDataSet, new String[] {
                "DELIV_UNIT_ID", "CSB_NUM" });
        detailKeyColumns.put(this.boxDataSet, new String[] { "BOX_CODE" });

        // A missing or non-numeric parameter leaves the default at -1, which turns off the default
        // date range in the filter.
        try {
            // Example: a parameter of 7 gives 7. Text that is not a number throws, the exception
            // is swallowed, and the value stays -1.
            this.defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
        } catch (Exception e) {}

        // Order matters: prepared loads index 0 into booleanCodes, 1 into dcsProgCodes, 2 into
        // delivMthdCodes and 3 into dcsSrcCodes.
        RecordSet booleanCodes = SysCodeHelper.getRecordSet("BOOLEAN");
        RecordSet dcsProgCodes = SysCodeHelper.getRecordSet("DCS_PROG");
        RecordSet delivMthdCodes = SysCodeHelper
                .getRecordSet("DELIV_MTHD");
        RecordSet dcsSrcCodes = SysCodeHelper.getRecordSet("DCS_SRC");

        // Whether the bill number may be typed is read from the document-number parameter under
        // the CSB key.
        this.masterComponents.put(this.dcsNumField,
                BoolStr.getBoolean(new PatternedCodeTable(
                        SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(
                        new String[] { "CSB" }, null)));

        // Device name stored under the DOC_DTL key.
        this.dataCollectorDevice = new PatternedCodeTable(
                SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).get(
                new String[] { "DOC_DTL" }, null);

        // Format file base name stored under the DOC_BOX key.
        this.dataCollectorFormatFile = new PatternedCodeTable(
                SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE"))
                .get(new String[] { "DOC_BOX" }, null);

        // The DCS entry of BOX_INPUT_LOCKED_AT_WRONG_FORMULA, read as a boolean string.
        this.boxInputLockedAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("BOX_INPUT_LOCKED_AT_WRONG_FORMULA"))
                .get(new String[] { "DCS" }, null));

        transportPrivilegeField = SysParameterHelper.getValue("TRANSPORT_DATA_PRIVILEGE_FIELD");
        // An empty privilege field setting is treated as WAREHOUSE.
        if (transportPrivilegeField.length() == 0)
            transportPrivilegeField = "WAREHOUSE";

        return new RecordSet[] { booleanCodes, dcsProgCodes, delivMthdCodes,
                dcsSrcCodes };
    }

    /**
     * Loads the code tables so the pick lists and the progress label can show descriptions, sets
     * the filter privilege variables, hides the status markers until a row is shown, and renames
     * the inherited lines tab.
     */
    @Override
    protected void prepared(Object result) {
        RecordSet[] codes = (RecordSet[]) result;
        DataSetHelper.loadFromRecordSet(this.booleanCodes, codes[0]);
        DataSetHelper.loadFromRecordSet(this.dcsProgCodes, codes[1]);
        DataSetHelper.loadFromRecordSet(this.delivMthdCodes, codes[2]);
        DataSetHelper.loadFromRecordSet(this.dcsSrcCodes, codes[3]);

        // Under warehouse-based data privilege the filter panel restricts warehouse and deliverer
        // unit choices to those the view privilege allows.
        if (transportPrivilegeField.equals("WAREHOUSE")
                || transportPrivilegeField
                        .equals("CPD_UNIT AND WAREHOUSE")) {
            this.dataSetFilterPanel.getVariables().put("PRIV_WAREH", "DELIVERER_CONSIGNMENT_BILL_VIEW");
            this.dataSetFilterPanel.getVariables().put("PRIV_DELIV_UNIT", "DELIVERER_CONSIGNMENT_BILL_VIEW");
        }


        this.suspendLabel.setVisible(false);
        this.cancelLabel.setVisible(false);
        // The base detail panel's tab is given the CSB caption.
        this.detailPane.setTitleAt(this.detailPane.indexOfComponent(
                this.detailPanel), DataModel.getDefault().getCaption("CSB"));

        // Whether the box input panel freezes on a wrong entry follows the
        // BOX_INPUT_LOCKED_AT_WRONG_FORMULA setting for DCS.
        this.boxInputPanel.setFreezeAtWrong(this.boxInputLockedAtWrong);
    }

    /**
     * Sets the frame-wide view, insert, modify and delete flags. All four calls share errorHolder,
     * and its message is not read.
     */
    @Override
    protected void checkPrivileges() throws Exception {
        VariantHolder errorHolder = new VariantHolder();

        // Frame-level privileges are checked against an unknown unit; per-unit checks happen later
        // in showRowStatus.
        this.canView = SysUserPaHelper.validate(null,
                "DELIVERER_CONSIGNMENT_BILL_VIEW", Global.UNKNOWN_ID,
                errorHolder);
        this.canInsert = SysUserPaHelper.validate(null,
                "DELIVERER_CONSIGNMENT_BILL_ADD", Global.UNKNOWN_ID,
                errorHolder);
        this.canModify = SysUserPaHelper.validate(null,
                "DELIVERER_CONSIGNMENT_BILL_MODIFY", Global.UNKNOWN_ID,
                errorHolder);
        this.canDelete = SysUserPaHelper.validate(null,
                "DELIVERER_CONSIGNMENT_BILL_DELETE", Global.UNKNOWN_ID,
                errorHolder);
    }

    /**
     * Example: progress CN with neither flag set gives false; PG with both flags false gives true.
     */
    @Override
    protected boolean canModifyRow() {
        String progress = this.masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));

        // A bill may be edited only while its progress is PG and it is neither suspended nor
        // cancelled.
        return !(!progress.equals("PG") || suspended || cancelled);
    }

    /**
     * Example: CN while not suspended or cancelled gives true; RD gives false whatever the flags.
     */
    @Override
    protected boolean canDeleteRow() {
        String progress = this.masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));

        // Deletion also allows progress CN, unlike editing, but still not for suspended or
        // cancelled bills.
        if (!progress.equals("PG")
                && !progress.equals("CN"))
            return false;

        if (suspended || cancelled)
            return false;

        return true;
    }

    /**
     * Enables the nine workflow actions for the current bill, or for all selected bills, shows the
     * suspend and cancel markers, and enables the line tab that matches DCS_SRC. Each rule joins a
     * progress state, the flags and a privilege checked for the bill's deliverer unit: PG allows
     * confirm, CN allows redo and check, CK allows uncheck and receive, and RD allows reverse
     * receive.
     */
    @Override
    protected void showRowStatus() {
        // These values belong to the current row. They serve the markers and the single-bill
        // branch; the batch branch reads them again for each row.
        String progress = this.masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));

        this.suspendLabel.setVisible(suspended);
        this.cancelLabel.setVisible(cancelled);

        boolean confirmEnable = false;
        boolean redoEnable = false;
        boolean checkEnable = false;
        boolean uncheckEnable = false;
        boolean receiveEnable = false;
        boolean unreceiveEnable = false;
        boolean suspendEnable = false;
        boolean resumeEnable = false;
        boolean abolishEnable = false;

        VariantHolder errorHolder = new VariantHolder();
        // Privileges are checked for the bill's deliverer unit, so a bill without one passes a
        // null id.
        BigDecimal unitId = this.masterDataSet.getBigDecimal("DELIV_UNIT_ID");

        // All operations stay disabled while the current bill has unsaved changes.
        if (!isModified()) {
            // Batch mode: the cursor visits every selected row, so masterLoading is raised and
            // dataset events are turned off to avoid row-change handling on each move.
            if (this.listTable.getSelectedRowCount() > 1) {

                boolean lastLoading = this.masterLoading;
                this.masterLoading = true;

                this.masterDataSet.enableDataSetEvents(false);

                // The current row position is saved because the loop moves the cursor over every
                // selected row; the finally block moves it back.
                int row = this.masterDataSet.getRow();
                try {
                    int[] rows = this.listTable.getSelectedRows();

                    // An operation is enabled only if every selected bill allows it
                    confirmEnable = true;
                    redoEnable = true;
                    checkEnable = true;
                    uncheckEnable = true;
                    receiveEnable = true;
                    unreceiveEnable = true;
                    suspendEnable = true;
                    resumeEnable = true;
                    abolishEnable = true;

                    // Example: one row at PG and one at CN, neither suspended nor cancelled.
                    // Confirm fails at the CN row and redo at the PG row, so both end false, while
                    // abolish stays true if both privileges pass. Once a flag is false, && skips
                    // its later privilege calls.
                    for (int r : rows) {
                        this.masterDataSet.goToRow(r);

                        unitId = this.masterDataSet.getBigDecimal("DELIV_UNIT_ID");
                        progress = this.masterDataSet.getString("PROGRESS");
                        suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
                        cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));

                        // The batch check uses the same privilege names as the single-bill
                        // branch, so an operation is allowed on several bills exactly when it is
                        // allowed on each of them.
                        confirmEnable = confirmEnable
                                && progress
                                        .equals("PG")
                                && !suspended
                                && !cancelled
                                && SysUserPaHelper.validate(
                                        null,
                                        "DELIVERER_CONSIGNMENT_BILL_CONFIRM",
                                        unitId, errorHolder);
                        redoEnable = redoEnable
                                && progress
                                        .equals("CN")
                                && !suspended
                                && !cancelled
                                && SysUserPaHelper.validate(
                                        null,
                                        "DELIVERER_CONSIGNMENT_BILL_REDO",
                                        unitId, errorHolder);
                        checkEnable = checkEnable
                                && progress
                                        .equals("CN")
                                && !suspended
                                && !cancelled
                                && SysUserPaHelper.validate(
                                        null,
                                        "DELIVERER_CONSIGNMENT_BILL_CHECK",
                                        unitId, errorHolder);
                        uncheckEnable = uncheckEnable
                                && progress
                                        .equals("CK")
                                && !suspended
                                && !cancelled
                                && SysUserPaHelper.validate(
                                        null,
                                        "DELIVERER_CONSIGNMENT_BILL_UNCHECK",
                                        unitId, errorHolder);
                        receiveEnable = receiveEnable
                                && progress
                                        .equals("CK")
                                && !suspended
                                && !cancelled
                                && SysUserPaHelper.validate(
                                        null,
                                        "DELIVERER_CONSIGNMENT_BILL_RECEIVE",
                                        unitId, errorHolder);
                        unreceiveEnable = unreceiveEnable
                                && progress
                                        .equals("RD")
                                && !suspended
                                && !cancelled
                                && SysUserPaHelper.validate(
                                        null,
                                        "DELIVERER_CONSIGNMENT_BILL_UNRECEIVE",
                                        unitId, errorHolder);
                        // A bill may be suspended at any progress other than RD, as long as it is
                        // neither already suspended nor cancelled.
                        suspendEnable = suspendEnable
                                && !suspended
                                && !cancelled
                                && !progress
                                        .equals("RD")
                                && SysUserPaHelper.validate(
                                        null,
                                        "DELIVERER_CONSIGNMENT_BILL_SUSPEND",
                                        unitId, errorHolder);
                        resumeEnable = resumeEnable
                                && suspended
                                && !cancelled
                                && SysUserPaHelper.validate(
                                        null,
                                        "DELIVERER_CONSIGNMENT_BILL_RESUME",
                                        unitId, errorHolder);
                        // Abolishing is allowed only before receipt, that is at progress PG, CN or
                        // CK, and never on a cancelled bill; a suspended bill may still be
                        // abolished.
                        abolishEnable = abolishEnable
                                && !cancelled
                                && (progress
                                        .equals("PG")
                                        || progress
                                                .equals("CN") || progress
                                        .equals("CK"))
                                && SysUserPaHelper.validate(
                                        null,
                                        "DELIVERER_CONSIGNMENT_BILL_ABOLISH",
                                        unitId, errorHolder);
                    }
                } finally {
                    // Restores by the visible row position taken before the loop; nothing is
                    // inserted or deleted in between, so that position still points at the same
                    // bill.
                    this.masterDataSet.goToRow(row);
                    this.masterDataSet.enableDataSetEvents(true);
                    this.masterLoading = lastLoading;
                }

            } else {
                // Single bill: the same rules as the batch branch, applied once to the current
                // row.
                confirmEnable = progress
                        .equals("PG")
                        && !suspended
                        && !cancelled
                        && SysUserPaHelper.validate(
                                null,
                                "DELIVERER_CONSIGNMENT_BILL_CONFIRM", unitId,
                                errorHolder);
                redoEnable = progress
                        .equals("CN")
                        && !suspended
                        && !cancelled
                        && SysUserPaHelper.validate(
                                null,
                                "DELIVERER_CONSIGNMENT_BILL_REDO", unitId,
                                errorHolder);
                checkEnable = progress
                        .equals("CN")
                        && !suspended
                        && !cancelled
                        && SysUserPaHelper.validate(
                                null,
                                "DELIVERER_CONSIGNMENT_BILL_CHECK", unitId,
                                errorHolder);
                uncheckEnable = progress
                        .equals("CK")
                        && !suspended
                        && !cancelled
                        && SysUserPaHelper.validate(
                                null,
                                "DELIVERER_CONSIGNMENT_BILL_UNCHECK", unitId,
                                errorHolder);
                receiveEnable = progress
                        .equals("CK")
                        && !suspended
                        && !cancelled
                        && SysUserPaHelper.validate(
                                null,
                                "DELIVERER_CONSIGNMENT_BILL_RECEIVE",
                                unitId, errorHolder);
                unreceiveEnable = progress
                        .equals("RD")
                        && !suspended
                        && !cancelled
                        && SysUserPaHelper.validate(
                                null,
                                "DELIVERER_CONSIGNMENT_BILL_UNRECEIVE",
                                unitId, errorHolder);
                suspendEnable = !suspended
                        && !cancelled
                        && !progress
                                .equals("RD")
                        && SysUserPaHelper.validate(
                                null,
                                "DELIVERER_CONSIGNMENT_BILL_SUSPEND", unitId,
                                errorHolder);
                resumeEnable = suspended
                        && !cancelled
                        && SysUserPaHelper.validate(
                                null,
                                "DELIVERER_CONSIGNMENT_BILL_RESUME", unitId,
                                errorHolder);
                abolishEnable = !cancelled
                        && (progress
                                .equals("PG")
                                || progress
                                        .equals("CN") || progress
                                .equals("CK"))
                        && SysUserPaHelper.validate(
                                null,
                                "DELIVERER_CONSIGNMENT_BILL_ABOLISH", unitId,
                                errorHolder);
            }
        }

        // Each action is toggled before being set so that listeners are always notified
        this.confirmAction.setEnabled(!confirmEnable);
        this.confirmAction.setEnabled(confirmEnable);
        this.redoAction.setEnabled(!redoEnable);
        this.redoAction.setEnabled(redoEnable);
        this.checkAction.setEnabled(!checkEnable);
        this.checkAction.setEnabled(checkEnable);
        this.uncheckAction.setEnabled(!uncheckEnable);
        this.uncheckAction.setEnabled(uncheckEnable);
        this.receiveAction.setEnabled(!receiveEnable);
        this.receiveAction.setEnabled(receiveEnable);
        this.reverseReceiveAction.setEnabled(!unreceiveEnable);
        this.reverseReceiveAction.setEnabled(unreceiveEnable);
        this.suspendAction.setEnabled(!suspendEnable);
        this.suspendAction.setEnabled(suspendEnable);
        this.resumeAction.setEnabled(!resumeEnable);
        this.resumeAction.setEnabled(resumeEnable);
        this.abolishAction.setEnabled(!abolishEnable);
        this.abolishAction.setEnabled(abolishEnable);

        // The bill's source decides which detail tab is usable: box lines for BOX, consignment
        // bill lines for CSB.
        String dcsSrc = this.masterDataSet.getString("DCS_SRC");

        // Each tab index is looked up from its panel, so the order of the tabs does not matter.
        this.detailPane.setEnabledAt(this.detailPane
                .indexOfComponent(this.boxPanel), dcsSrc
                .equals("BOX"));
        this.detailPane.setEnabledAt(this.detailPane
                .indexOfComponent(this.detailPanel), dcsSrc
                .equals("CSB"));

        // If the selected tab has just become disabled, the other source tab is selected so the
        // user is not left on a disabled tab.
        if (!dcsSrc.equals("BOX")
                && this.detailPane.getSelectedComponent() == this.boxPanel)
            this.detailPane.setSelectedComponent(this.detailPanel);
        else if (!dcsSrc.equals("CSB")
                && this.detailPane.getSelectedComponent() == this.detailPanel)
            this.detailPane.setSelectedComponent(this.boxPanel);
    }

    /**
     * Runs the base status first, so boxNewAction is already updated when the import state is
     * derived from it.
     */
    @Override
    protected void showDetailStatus() {
        super.showDetailStatus();

        // Import needs box rows to be addable and both a collector device and a format file
        // configured; an empty or null setting turns it off.
        boolean importEnabled = this.boxNewAction.isEnabled()
                && this.dataCollectorDevice != null
                && this.dataCollectorDevice.length() > 0
                && this.dataCollectorFormatFile != null
                && this.dataCollectorFormatFile.length() > 0;
        // Setting the opposite value first forces a property change, so the import button
        // refreshes even when the computed state equals the previous one.
        this.boxImportFromDcAction.setEnabled(!importEnabled);
        this.boxImportFromDcAction.setEnabled(importEnabled);
    }

    /**
     * Adds to the base status. With an empty master every workflow action is switched off after
     * super, so these settings are the last ones made.
     */
    @Override
    protected void showStatus() {
        super.showStatus();

        // With no bills loaded every operation is disabled, since showRowStatus would have no row
        // to judge.
        if (this.masterDataSet.isEmpty()) {
            this.confirmAction.setEnabled(false);
            this.redoAction.setEnabled(false);
            this.checkAction.setEnabled(false);
            this.uncheckAction.setEnabled(false);
            this.receiveAction.setEnabled(false);
            this.reverseReceiveAction.setEnabled(false);
            this.suspendAction.setEnabled(false);
            this.resumeAction.setEnabled(false);
            this.abolishAction.setEnabled(false);
        }
    }

    /**
     * Presets the DOC_DATE range of a new filter from defaultDaysInDocFilter. Filter columns use
     * the name#TO_DATE and name#FROM_DATE form.
     */
    @Override
    protected void initializeFilter(DataSet filter) {
        // The range ends today and starts days-1 days earlier, so both ends count. For example a
        // setting of 7 on the 10th gives the 4th to the 10th.
        if (this.defaultDaysInDocFilter > 0) {
            Calendar calendar = Calendar.getInstance();
            String dateToKey = "DOC_DATE#TO_DATE";
            // Each end is set only if the filter has that column, so filters without a date range
            // are left alone.
            if (filter.hasColumn(dateToKey) != null)
                filter.setDate(dateToKey, new Date(calendar.getTimeInMillis()));

            String dateFromKey = "DOC_DATE#FROM_DATE";
            if (filter.hasColumn(dateFromKey) != null) {
                // TO_DATE was set before the calendar moves back, so it keeps today's date.
                calendar.add(Calendar.DATE, -(this.defaultDaysInDocFilter - 1));
                filter.setDate(dateFromKey, new Date(calendar
                        .getTimeInMillis()));
            }
        }
    }


    /**
     * The only workflow action that asks for confirmation before calling executeAction; answering
     * No or closing the prompt does nothing.
     */
    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        public void actionPerformed(ActionEvent e) {
            if (JOptionPane.showConfirmDialog(
                    DelivererConsignmentBillFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence(
                            "MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault().getCaption(
                            "DCS")),
                    DelivererConsignmentBillFrame.this.getTitle(),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                // executeAction chooses the server method abolish from this action's class.
                executeAction(abolishAction);
            }
        }
    }

    /**
     * Keeps the scanner panel's visibility equal to the tick box state on every change.
     */
    private class BoxAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            boxInputPanel
                    .setVisible(assistInputCheckBox.isSelected());
        }
    }

    /**
     * Removes every box line of the current bill. It is registered in detailClearActions so the
     * base frame can handle its status.
     */
    private class BoxClearAction extends AbstractAction {
        BoxClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            // At design time no icon resource is loaded, so builders can create the action without
            // the image.
            if (!Beans.isDesignTime())
                this.putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            boxDataSet.deleteAllRows();
        }
    }

    /**
     * Deletes the selected box lines; with one or no row selected, the current row is deleted.
     */
    private class BoxDeleteAction extends AbstractAction {
        BoxDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime())
                this.putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            // With several rows selected, the internal keys are collected first and rows are
            // deleted afterwards, because each deletion shifts the visible row positions.
            if (boxTable.getSelectedRowCount() > 1) {
                // Example: rows 1 and 3 are selected. Deleting row 1 first would move the old row
                // 3 to position 2, so the internal keys are taken before any deletion.
                int[] rows = boxTable.getSelectedRows();
                long[] rowKeys = new long[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    boxDataSet.goToRow(rows[i]);
                    rowKeys[i] = boxDataSet.getInternalRow();
                }
                for (long row : rowKeys) {
                    boxDataSet.goToInternalRow(row);
                    boxDataSet.deleteRow();
                }
            } else
                boxDataSet.deleteRow();
        }
    }

    /**
     * Imports box codes and quantities from a data collector. The device uploads a file, a format
     * resource parses it, and each record is merged into boxDataSet by BOX_CODE, while a
     * processing dialog shows progress and takes the user's answers on errors.
     */
    private class BoxImportFromDcAction extends AbstractAction {

        BoxImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);
            if (!Beans.isDesignTime())
                this.putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/import.png")));
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
        }

        public void actionPerformed(ActionEvent e) {
            // A pending box edit is posted first so imported rows do not merge into a half-entered
            // row.
            if (boxDataSet.isEditing())
                boxDataSet.post();

            // Dialog state: 0 waiting, 2 retry, 3 ignore, 4 cancelled
            final ObjectHolder holder = new ObjectHolder();
            holder.object = 0;
            // The dialog and the worker thread share holder: the dialog writes the user's answer
            // into it and the thread waits on it.
            final ProcessingDialog dialog = new ProcessingDialog();

            // The import runs on a worker thread, and each dataset change is handed to the Swing
            // thread with invokeAndWait, since the dataset is bound to the table.
            Thread thread = new Thread(new Runnable() {

                public void run() {
                    String errorMessage = null;

                    try {
                        // The upload returns the path of the file to parse.
                        String fileName = DataCollectorFactory
                                .getDevice(dataCollectorDevice).uploadFile();

                        InputStream formatInputStream = ResourceLocater
                                .loadStream(dataCollectorFormatFile
                                        + ".format");
                        FormattedData formattedData = new FormattedData(
                                formatInputStream);
                        formatInputStream.close();

                        FileInputStream is = new FileInputStream(fileName);
                        formattedData.load(is);
                        is.close();

                        RecordSet records = formattedData.getData();

                        // A one-column lookup row reused for every record, so locate compares only
                        // BOX_CODE.
                        final DataRow lookupRow = new DataRow(boxDataSet, "BOX_CODE");

                        for (int i = 0; i < records.recordCount(); i++) {

                            // Any state other than 0 means the dialog was answered with cancel, so
                            // the loop stops before reading the next record.
                            if (((Integer) holder.object).intValue() != 0)
                                break;

                            // Per-record success flag. The Swing-thread block sets it to false on
                            // failure, which tells the worker to wait for an answer.
                            final ObjectHolder booleanObjectHolder = new ObjectHolder();
                            booleanObjectHolder.object = true;
                            final Record record = records.getRecord(i);
                            // invokeAndWait blocks until the record is applied, so records are
                            // merged one at a time in file order.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    try {
                                        String boxCode = record.getField(
                                                "BOX_CODE")
                                                .getString();
                                        BigDecimal qty = record.getField("BOX")
                                                .getNumber();

                                        lookupRow.setString("BOX_CODE", boxCode);

                                        // An existing row with the same box code gets the quantity
                                        // added to it; otherwise a new row is posted. For example
                                        // 3 imported onto an existing 5 gives 8.
                                        if (boxDataSet.locate(lookupRow, Locate.FIRST)) {
                                            boxDataSet.editRow();
                                            boxDataSet
                                                    .setBigDecimal("BOX",
                                                            boxDataSet
                                                                    .getBigDecimal("BOX")
                                                                    .add(qty));
                                        } else {
                                            boxDataSet.insertRow(false);
                                            boxDataSet.setString("BOX_CODE",
                                                    boxCode);
                                            boxDataSet.setBigDecimal("BOX", qty);
                                            boxDataSet.post();
                                        }
                                    } catch (Exception e) {
                                        // On failure the half-made edit is cancelled and the
                                        // dialog asks the user whether to retry, ignore or cancel.
                                        boxDataSet.cancel();
                                        // The dialog is asked to show the message, and the worker
                                        // then waits below for the user's answer.
                                        dialog.request(e.getMessage());
                                        booleanObjectHolder.object = false;
                                    }
                                }

                            });

                            // On success the loop moves on without touching the holder.
                            if (((Boolean) booleanObjectHolder.object)
                                    .booleanValue())
                                continue;

                            synchronized (holder) {
                                // The worker waits on the holder until the dialog stores a
                                // non-zero answer and notifies it.
                                while (((Integer) holder.object).intValue() == 0) {
                                    try {
                                        // wait releases the holder's lock so the dialog side can
                                        // store the answer. An interrupt ends the waiting with the
                                        // answer still 0, which the checks below treat as cancel.
                                        holder.wait();
                                    } catch (InterruptedException e) {
                                        break;
                                    }
                                }
                            }

                            // Retry steps the index back so the same record is tried again; ignore
                            // moves on; any other answer is stored as cancelled and ends the loop.
                            if (((Integer) holder.object).intValue() == 2) {
                                holder.object = 0;
                                // Example: record 4 fails and the user picks retry; i becomes 3,
                                // and the loop's i++ brings it back to 4.
                                i--;
                            } else if (((Integer) holder.object).intValue() == 3)
                                holder.object = 0;
                            else {
                                holder.object = 4;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // An interrupted import is treated as a plain stop and no error is shown.
                        if (!(e instanceof InterruptedException))
                            errorMessage = ExceptionFormat.format(e);
                    }

                    // The dialog is closed on the Swing thread whether the import ended normally,
                    // by cancel or with an error; a failure of this step is ignored.
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                dialog.close();
                                // Going back to the current row refreshes the bound table after
                                // the import changed the rows.
                                boxDataSet.goToRow(boxDataSet.getRow());
                            }
                        });
                    } catch (Exception e) {
                    }

                    // The error dialog is queued with invokeLater, after the processing dialog has
                    // been closed.
                    if (errorMessage != null) {
                        final String fErrorMessage = errorMessage;
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                JOptionPane.showMessageDialog(
                                        DelivererConsignmentBillFrame.this,
                                        fErrorMessage, DelivererConsignmentBillFrame.this.getTitle(),
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }

            });

            // The thread is handed to the dialog together with the holder and the loading message;
            // this method never calls start on the thread itself.
            dialog.start(DelivererConsignmentBillFrame.this, holder,
                    resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
                    thread);
        }
    }

    /**
     * Adds an empty box line. It is registered in detailNewActions, and its enabled state also
     * decides whether import is allowed.
     */
    private class BoxNewAction extends AbstractAction {
        BoxNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime())
                this.putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/addDetail.png")));
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));

        }

        public void actionPerformed(ActionEvent e) {
            try {
                boxDataSet.insertRow(false);
            } catch (DataSetException ex) {
                // A dataset error goes to the registered exception listeners with the grid as the
                // component; with none registered it is rethrown.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(boxDataSet, boxTable, ex));
                } else
                    throw ex;
            }

        }
    }

    /**
     * Opens the box document for a double-clicked single row.
     */
    private class BoxTableMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() < 2)
                return;

            // Double-clicking opens the box document, but only when exactly one row is selected
            // and it has a code.
            if (boxTable.getSelectedRowCount() != 1)
                return;

            // In single-task mode the box document is opened from this frame, otherwise from the
            // work area.
            if (!boxDataSet.isNull("BOX_CODE"))
                DocHelper.showByKey(
                        Workbench.singleTask ? DelivererConsignmentBillFrame.this : Workbench.workArea,
                        "BOX", boxDataSet.getString("BOX_CODE"));
        }
    }

    /**
     * Runs the check step through executeAction, with no confirmation prompt.
     */
    private class CheckAction extends AbstractAction {
        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            executeAction(checkAction);
        }
    }

    /**
     * Runs the confirm step through executeAction, with no confirmation prompt.
     */
    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            executeAction(confirmAction);
        }
    }

    /**
     * Action captioned CONSIGN whose handler passes consignAction to executeAction.
     */
    private class ConsignAction extends AbstractAction {
        ConsignAction() {
            super(DataModel.getDefault().getCaption("CONSIGN"), null);
        }

        public void actionPerformed(ActionEvent e) {
            executeAction(consignAction);
        }
    }

    /**
     * Opens the consignment bill of the current line on a double click, keyed by the line's
     * deliverer unit and number.
     */
    private class CsbNumMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() < 2)
                return;

            // Nothing opens unless there is a line with a non-blank consignment bill number and
            // the line has a deliverer unit.
            if (detailDataSet.getRowCount() <= 0
                    || detailDataSet.getString("CSB_NUM").trim().length() <= 0
                    || detailDataSet.getBigDecimal("DELIV_UNIT_ID") == null)
                return;

            // The key pair, unit id then bill number, matches the CSB_NUM lookup made in
            // validation.
            DocHelper.showByKey(
                    DelivererConsignmentBillFrame.this,
                    "CSB",
                    new Object[] {
                            detailDataSet.getBigDecimal("DELIV_UNIT_ID"),
                            detailDataSet.getString("CSB_NUM") });
        }
    }

    /**
     * Checks a typed or picked consignment bill number against the server, the bill's warehouse
     * and progress CS. Any failure becomes a DataAwareException tied to the column and the detail
     * grid.
     */
    private class DetailDataSetCsbNumColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column,
                Variant newValue) throws Exception {
            // An empty entry is stored as null and not looked up.
            if (newValue.getString().length() == 0) {
                newValue.setNull(Variant.ASSIGNED_NULL);
                return;
            }

            // The server is asked only when no record was cached, or the cached record has another
            // number; a pick from the custom editor already leaves the matching record here.
            if (csbRecord == null
                    || !csbRecord.getField("CSB_NUM").getString().equals(
                            newValue.getString())) {
                ConsignmentBill csb = new RMIProxy(Consumer
                        .getDefaultConsumer().getSession())
                        .newStub(ConsignmentBill.class);

                VariantHolder argv2 = new VariantHolder();

                final RecordSet recordSet = new RecordSet();
                // The server fills the first slot of this array with the matching bill, and
                // validate then reads its first record.
                argv2.value = new RecordSet[] { recordSet, null, null };

                VariantHolder argv3 = new VariantHolder();

                try {
                    // The lookup uses the line's own deliverer unit, which is null if none has
                    // been chosen yet.
                    BigDecimal unitId = dataSet.getBigDecimal("DELIV_UNIT_ID");

                    if (!csb.get(new Object[] { unitId, newValue.getString() },
                            argv2, argv3))
                        throw new Exception((String) argv3.value);

                    csbRecord = ((RecordSet[]) argv2.value)[0].getRecord(0);
                } catch (Exception e) {
                    throw new DataAwareException(
                            1004, e
                                    .getMessage(), column, detailTable);
                }
            }

            try {
                // Example: the bill's WAREH_ID is 10 and the consignment bill's RCV_WAREH_ID is
                // 12, so the number is refused; with no warehouse on the bill this check is
                // skipped.
                BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");

                // The consignment bill must be bound for the same warehouse as this bill when a
                // warehouse is set, and its progress must be CS.
                if (warehId != null
                        && csbRecord.getField("RCV_WAREH_ID").getNumber()
                                .compareTo(warehId) != 0)
                    throw new Exception(MessageFormat.format(resourceBundle.getString(
                            "MSG_CSB_RCV_WAREH_NOT_EQUAL_WITH_CURRENT_WAREH"),
                            newValue.getString()));

                if (!csbRecord.getField("PROGRESS").getString().equals(
                        "CS"))
                    throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                                    "MSG_DOC_IS_NOT_VALID"),
                                    DataModel.getDefault().getCaption("CSB"), newValue.toString()));
            } catch (Exception e) {
                throw new DataAwareException(
                        1004, e
                                .getMessage(), column, detailTable);
            }

            // The cached record is cleared after every successful check so a later edit always
            // looks the number up again.
            csbRecord = null;
        }
    }

    /**
     * Opens the consignment bill picker, filtered by deliverer unit, progress and receiving
     * warehouse, and caches the first chosen record for the validate call that follows.
     */
    private class DetailDataSetCsbNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            // filterTree is inherited and shared, so it is cleared and given a new AND root before
            // each use.
            filterTree.clear();
            filterTree.setRoot(new ConditionJointNode(
                    "AND"));

            BigDecimal unitId = detailDataSet.getBigDecimal("DELIV_UNIT_ID");
            // The picker is limited to the line's deliverer unit unless the unit is empty or the
            // global id.
            if (unitId != null && unitId.compareTo(Global.GLOBAL_ID) != 0) {
                ConditionLeafNode condition = new ConditionLeafNode("UNIT_ID",
                        1,
                        "=");
                condition.setNumber(unitId);
                filterTree.addChildLast(filterTree.getRoot(), condition);
            }

            ConditionLeafNode condition = new ConditionLeafNode(
                    "PROGRESS",
                    22,
                    "IN");
            // Only consignment bills at progress CS are offered, the same rule the validator
            // enforces.
            condition.setStringList(new String[] { "CS" });
            filterTree.addChildLast(filterTree.getRoot(), condition);

            BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");
            // As with the unit, an empty or global warehouse adds no warehouse condition.
            if (warehId != null && warehId.compareTo(Global.GLOBAL_ID) != 0) {
                ConditionLeafNode condition2 = new ConditionLeafNode(
                        "RCV_WAREH_ID", 1,
                        "=");
                condition2.setNumber(warehId);
                filterTree.addChildLast(filterTree.getRoot(), condition2);
            }

            RecordSet rs = null;
            if ((rs = DocHelper.select(DelivererConsignmentBillFrame.this,
                    "CSB", filterTree, false, false)) != null) {
                Variant newValue = new Variant(Variant.STRING);
                // The chosen record is cached so the following validate call does not fetch it
                // again.
                csbRecord = rs.getRecord(0);
                newValue.setString(csbRecord.getField("CSB_NUM").getString());
                return newValue;
            }
            return null;
        }
    }

    /**
     * Resolves a line's deliverer unit code to its id and name within the master's owner unit,
     * using unit type PT.
     */
    private class DetailDataSetDelivUnitNumColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column,
                Variant newValue) throws Exception {
            if (newValue.getString().length() == 0) {
                newValue.setNull(Variant.ASSIGNED_NULL);

                // Clearing the code also clears the id and name, so no stale unit stays on the
                // line.
                dataSet.setAssignedNull("DELIV_UNIT_ID");
                dataSet.setAssignedNull("DELIV_UNIT_NAME");
                return;
            }

            VariantHolder argv2 = new VariantHolder();

            final TransientRecordSet recordSet = new TransientRecordSet();
            argv2.value = recordSet;

            VariantHolder argv3 = new VariantHolder();

            // A cached record with the same code, left by the picker, spares the server lookup.
            if (delivUnitDetailRecord == null
                    || !delivUnitDetailRecord.getField("UNIT_CODE").getString()
                            .equals(newValue.getString())) {

                try {
                    // The owner unit comes from the master bill, not from the line.
                    if (!SysUnitHelper
                            .get(masterDataSet.getBigDecimal("UNIT_ID"),
                                    newValue.toString(), "PT",
                                    true, DelivererConsignmentBillFrame.this, argv2, argv3))
                        throw new Exception((String) argv3.value);

                    delivUnitDetailRecord = ((RecordSet) argv2.value)
                            .getRecord(0);
                    // The entry is replaced with the code as the server spells it, so the stored
                    // value always matches the unit record.
                    newValue.setString(delivUnitDetailRecord.getField(
                            "UNIT_CODE").getString());
                } catch (Exception e) {
                    throw new DataAwareException(
                            1004, e
                                    .getMessage(), column, null);
                }
            }

            // Written whether the record came from the cache or from the server; the cache is
            // emptied right after.
            dataSet.setBigDecimal("DELIV_UNIT_ID",
                    delivUnitDetailRecord.getField("UNIT_ID").getNumber());
            dataSet.setString("DELIV_UNIT_NAME", delivUnitDetailRecord.getField(
                    "UNIT_NAME").getString());

            delivUnitDetailRecord = null;
        }
    }

    /**
     * Opens the PT unit picker for a line. The privilege passed is ADD while the line is a new row
     * and MODIFY otherwise.
     */
    private class DetailDataSetDelivUnitNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;
            if ((rs = SysOwnerUnitSelectDialog.select(
                    DelivererConsignmentBillFrame.this,
                    masterDataSet.getBigDecimal("UNIT_ID"),
                    "PT", null, false, true, dataSet
                            .isEditingNewRow() ? "DELIVERER_CONSIGNMENT_BILL_ADD"
                            : "DELIVERER_CONSIGNMENT_BILL_MODIFY")) != null) {
                delivUnitDetailRecord = rs.getRecord(0);
                Variant newValue = new Variant(Variant.STRING);
                newValue.setString(delivUnitDetailRecord.getField("UNIT_CODE")
                        .getString());
                return newValue;
            }
            return null;
        }
    }

    /**
     * Copies the master's deliverer unit id, code and name into each new line.
     */
    private class DetailDataSetEditListener extends EditAdapter {
        @Override
        public void inserted(DataSet dataSet) {
            // New lines take the master's deliverer unit only when the master has one; otherwise
            // the line's unit is left for the user to choose.
            if (masterDataSet.isNull("DELIV_UNIT_CODE")
                    || masterDataSet.getString("DELIV_UNIT_CODE").length() <= 0)
                return;

            dataSet.setBigDecimal("DELIV_UNIT_ID", masterDataSet
                    .getBigDecimal("DELIV_UNIT_ID"));
            dataSet.setString("DELIV_UNIT_CODE", masterDataSet
                    .getString("DELIV_UNIT_CODE"));
            dataSet.setString("DELIV_UNIT_NAME", masterDataSet
                    .getString("DELIV_UNIT_NAME"));
        }
    }

    /**
     * Guards DCS_SRC changes. validate empties the line datasets when a set source is replaced,
     * and changed refreshes the row status so the matching tab is enabled.
     */
    private class MasterDataSetDcsSrcColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column,
                Variant changedValue) throws Exception {
            // Changing the source from a non-empty value throws away all lines of both kinds,
            // since lines of the old source do not apply to the new one.
            if (dataSet.getString("DCS_SRC").length() > 0
                    && !dataSet.getString("DCS_SRC").equals(
                            changedValue.getString())) {
                // Example: CSB to BOX deletes both kinds of line; an empty source to CSB, or CSB
                // to CSB, deletes nothing.
                detailDataSet.deleteAllRows();
                boxDataSet.deleteAllRows();
            }
        }

        /**
         * Runs after the new code is stored, so showRowStatus reads the new source when it enables
         * the tabs.
         */
        public void changed(DataSet dataSet, Column column,
                Variant changedValue) {
            showRowStatus();
        }

    }

    /**
     * Resolves the master's deliverer unit number and keeps the consignment bill lines in step
     * with it.
     */
    private class MasterDataSetDelivUnitNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant value) {
            // A new deliverer unit discards all consignment bill lines, which were chosen for the
            // previous unit.
            detailDataSet.deleteAllRows();
            // Refreshes the line actions after the rows were removed.
            showDetailStatus();
        }

        @Override
        public void validate(DataSet dataSet, Column column,
                Variant newValue) throws Exception {
            if (newValue.getString().length() == 0) {
                newValue.setNull(Variant.ASSIGNED_NULL);

                dataSet.setAssignedNull("DELIV_UNIT_ID");
                dataSet.setAssignedNull("DELIV_UNIT_NAME");
                return;
            }

            VariantHolder argv2 = new VariantHolder();

            final TransientRecordSet recordSet = new TransientRecordSet();
            argv2.value = recordSet;

            VariantHolder argv3 = new VariantHolder();

            // A record cached by the picker with the same number skips the server lookup; validate
            // always clears the cache at the end.
            if (delivUnitRecord == null
                    || !delivUnitRecord.getField("UNIT_NUM").getString().equals(
                            newValue.getString())) {

                try {
                    // The lookup is scoped to the bill's owner unit with unit type PT, and the
                    // entered text is replaced by the server's UNIT_NUM.
                    if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                            newValue.toString(), "PT", true,
                            DelivererConsignmentBillFrame.this, argv2, argv3))
                        throw new Exception((String) argv3.value);

                    delivUnitRecord = ((RecordSet) argv2.value).getRecord(0);
                    newValue.setString(delivUnitRecord.getField("UNIT_NUM")
                            .getString());
                } catch (Exception e) {
                    throw new DataAwareException(
                            1004, e
                                    .getMessage(), column, delivUnitCodeField);
                }
            }

            dataSet.setBigDecimal("DELIV_UNIT_ID", delivUnitRecord.getField(
                    "UNIT_ID").getNumber());
            dataSet.setString("DELIV_UNIT_NAME", delivUnitRecord.getField(
                    "UNIT_NAME").getString());

            delivUnitRecord = null;
        }

    }

    /**
     * Opens the PT unit picker for the master; the privilege passed depends on the data privilege
     * mode and on whether the bill is new.
     */
    private class MasterDataSetDelivUnitNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;

            boolean viewOnly = false;

            // Under CPD_UNIT-based data privilege the picker checks the view privilege instead of
            // add or modify.
            if (transportPrivilegeField.equals("CPD_UNIT")
                    || transportPrivilegeField
                            .equals("CPD_UNIT AND WAREHOUSE"))
                viewOnly = true;

            // Example: mode CPD_UNIT passes DELIVERER_CONSIGNMENT_BILL_VIEW; mode WAREHOUSE on a
            // new bill passes DELIVERER_CONSIGNMENT_BILL_ADD.
            if ((rs = SysOwnerUnitSelectDialog.select(
                    DelivererConsignmentBillFrame.this,
                    dataSet.getBigDecimal("UNIT_ID"), "PT",
                    null,
                    false,
                    true,
                    viewOnly ? "DELIVERER_CONSIGNMENT_BILL_VIEW" : (dataSet
                            .isEditingNewRow() ? "DELIVERER_CONSIGNMENT_BILL_ADD"
                            : "DELIVERER_CONSIGNMENT_BILL_MODIFY"))) != null) {
                delivUnitRecord = rs.getRecord(0);
                Variant newValue = new Variant(Variant.STRING);
                newValue.setString(delivUnitRecord.getField("UNIT_NUM")
                        .getString());
                return newValue;
            }
            return null;
        }
    }

    /**
     * Runs for each new bill, after the dataset inserts the row.
     */
    private class MasterDataSetEditListener extends EditAdapter {

        public void inserted(DataSet dataSet) {
            // New bills belong to the logged-in owner unit and start with source CSB.
            dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
                    .getDefaultConsumer().getEnv("OWNER_ID"));
            dataSet.setString("UNIT_CODE", (String) Consumer
                    .getDefaultConsumer().getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME", (String) Consumer
                    .getDefaultConsumer().getEnv("OWNER_NAME"));
            dataSet.setString("DCS_SRC", "CSB");
        }
    }

    /**
     * Resolves the forwarder number to FWDR_ID and FWDR_NAME; an empty entry clears all three
     * columns.
     */
    private class MasterDataSetFwdrNumColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
        public void validate(DataSet dataSet, Column column,
                Variant newValue) throws Exception {
            if (newValue.getString().length() == 0) {
                newValue.setNull(Variant.ASSIGNED_NULL);

                dataSet.setAssignedNull("FWDR_ID");
                dataSet.setAssignedNull("FWDR_NAME");
                return;
            }

            VariantHolder argv2 = new VariantHolder();

            final TransientRecordSet recordSet = new TransientRecordSet();
            argv2.value = recordSet;

            VariantHolder argv3 = new VariantHolder();

            // The forwarder is checked the same way as the other units, with unit type FW.
            if (fwdrUnitRecord == null
                    || !fwdrUnitRecord.getField("UNIT_NUM").getString().equals(
                            newValue.getString())) {

                try {
                    if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                            newValue.toString(), "FW", true,
                            DelivererConsignmentBillFrame.this, argv2, argv3))
                        throw new Exception((String) argv3.value);

                    fwdrUnitRecord = ((RecordSet) argv2.value).getRecord(0);
                    newValue.setString(fwdrUnitRecord.getField("UNIT_NUM")
                            .getString());
                } catch (Exception e) {
                    throw new DataAwareException(
                            1004, e
                                    .getMessage(), column, fwdrNumField);
                }
            }

            dataSet.setBigDecimal("FWDR_ID", fwdrUnitRecord.getField("UNIT_ID")
                    .getNumber());
            dataSet.setString("FWDR_NAME", fwdrUnitRecord.getField("UNIT_NAME")
                    .getString());

            fwdrUnitRecord = null;
        }
    }

    /**
     * Opens the FW unit picker without a privilege name and caches the pick for validate.
     */
    private class MasterDataSetFwdrNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;
            if ((rs = SysOwnerUnitSelectDialog.select(
                    DelivererConsignmentBillFrame.this,
                    dataSet.getBigDecimal("UNIT_ID"), "FW",
                    null, false, true)) != null) {
                fwdrUnitRecord = rs.getRecord(0);
                Variant newValue = new Variant(Variant.STRING);
                newValue.setString(fwdrUnitRecord.getField("UNIT_NUM")
                        .getString());
                return newValue;
            }
            return null;
        }
    }

    /**
     * Resolves the warehouse number, then derives the fiscal unit from the warehouse record; a
     * change empties the consignment bill lines.
     */
    private class MasterDataSetWarehNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant value) {
            // A new warehouse discards the consignment bill lines, since each must be bound for
            // this bill's warehouse.
            detailDataSet.deleteAllRows();
            showDetailStatus();
        }

        @Override
        public void validate(DataSet dataSet, Column column,
                Variant newValue) throws Exception {
            if (newValue.getString().length() == 0) {
                newValue.setNull(Variant.ASSIGNED_NULL);

                dataSet.setAssignedNull("WAREH_ID");
                dataSet.setAssignedNull("WAREH_NAME");
                return;
            }

            VariantHolder argv2 = new VariantHolder();

            RecordSet recordSet = new TransientRecordSet();
            argv2.value = recordSet;

            VariantHolder argv3 = new VariantHolder();

            if (warehUnitRecord == null
                    || !warehUnitRecord.getField("UNIT_NUM").getString().equals(
                            newValue.getString())) {

                try {
                    if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                            newValue.toString(), "WH", true,
                            DelivererConsignmentBillFrame.this, argv2, argv3))
                        throw new Exception((String) argv3.value);

                    warehUnitRecord = ((RecordSet) argv2.value).getRecord(0);
                    newValue.setString(warehUnitRecord.getField("UNIT_NUM")
                            .getString());
                } catch (Exception e) {
                    throw new DataAwareException(
                            1004, e
                                    .getMessage(), column, warehNumField);
                }
            }

            // Second server call: the warehouse entity, fetched by the unit id of the resolved
            // warehouse.
            Warehouse warehouse = new RMIProxy(Consumer
                    .getDefaultConsumer().getSession())
                    .newStub(Warehouse.class);

            try {
                // The fiscal unit comes from the warehouse record; when the warehouse has none,
                // the bill's own owner unit is used.
                if (!warehouse.get(warehUnitRecord.getField("UNIT_ID")
                        .getNumber(), argv2, argv3))
                    throw new Exception((String) argv3.value);

                // argv2 was reused for this call, so the record set read here is the warehouse,
                // not the unit lookup result.
                recordSet = (RecordSet) argv2.value;

                if (recordSet.getRecord(0).getField("FSCL_UNIT_ID").isNull()) {
                    dataSet.setBigDecimal("FSCL_UNIT_ID", dataSet
                            .getBigDecimal("UNIT_ID"));
                    dataSet
                            .setString("FSCL_UNIT_CODE", dataSet
                                    .getString("UNIT_CODE"));
                    dataSet
                            .setString("FSCL_UNIT_NAME", dataSet
                                    .getString("UNIT_NAME"));
                } else {
                    dataSet.setBigDecimal("FSCL_UNIT_ID", recordSet.getRecord(
                            0).getField("FSCL_UNIT_ID").getNumber());
                    dataSet.setString("FSCL_UNIT_CODE", recordSet.getRecord(0)
                            .getField("FSCL_UNIT_CODE").getString());
                    dataSet.setString("FSCL_UNIT_NAME", recordSet.getRecord(0)
                            .getField("FSCL_UNIT_NAME").getString());
                }
            } catch (Exception e) {
                // Errors in this step point at the fiscal unit field rather than the warehouse
                // field.
                throw new DataAwareException(
                        1004, e
                                .getMessage(), column, fsclUnitCodeField);
            }

            // The warehouse id and name are written only after the fiscal unit succeeds, so a
            // failed lookup leaves the old warehouse in place.
            dataSet.setBigDecimal("WAREH_ID", warehUnitRecord.getField(
                    "UNIT_ID").getNumber());
            dataSet.setString("WAREH_NAME", warehUnitRecord.getField(
                    "UNIT_NAME").getString());

            warehUnitRecord = null;
        }
    }

    /**
     * Opens the WH unit picker. The privilege argument is VIEW in the warehouse-based modes and
     * null otherwise, and the pick is cached for validate.
     */
    private class MasterDataSetWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;

            boolean viewOnly = false;

            // Under warehouse-based data privilege the picker lists only warehouses the view
            // privilege allows; otherwise no privilege limit is passed.
            if (transportPrivilegeField.equals("WAREHOUSE")
                    || transportPrivilegeField
                            .equals("CPD_UNIT AND WAREHOUSE"))
                viewOnly = true;

            if ((rs = SysOwnerUnitSelectDialog.select(
                    DelivererConsignmentBillFrame.this,
                    dataSet.getBigDecimal("UNIT_ID"), "WH",
                    null, false, true, viewOnly ? "DELIVERER_CONSIGNMENT_BILL_VIEW" : null))
                    != null) {
                warehUnitRecord = rs.getRecord(0);
                Variant newValue = new Variant(Variant.STRING);
                newValue.setString(warehUnitRecord.getField("UNIT_NUM")
                        .getString());
                return newValue;
            }
            return null;
        }
    }

    /**
     * Runs the receive step through executeAction, with no confirmation prompt.
     */
    private class ReceiveAction extends AbstractAction {
        ReceiveAction() {
            super(DataModel.getDefault().getCaption("RECEIVED"), null);
        }

        public void actionPerformed(ActionEvent e) {
            executeAction(receiveAction);
        }
    }

    /**
     * Runs the redo step through executeAction, with no confirmation prompt.
     */
    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            executeAction(redoAction);
        }
    }

    /**
     * Runs the resume step through executeAction, with no confirmation prompt.
     */
    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            executeAction(resumeAction);
        }
    }

    /**
     * Its name formats REVERSE_ACTION with the RECEIVED caption; the step runs through
     * executeAction.
     */
    private class ReverseReceiveAction extends AbstractAction {
        ReverseReceiveAction() {
            super(
                    MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
                            DataModel.getDefault().getCaption("RECEIVED")), null);
        }

        public void actionPerformed(ActionEvent e) {
            executeAction(reverseReceiveAction);
        }
    }

    /**
     * Runs the suspend step through executeAction, with no confirmation prompt.
     */
    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            executeAction(suspendAction);
        }
    }

    /**
     * Runs the uncheck step through executeAction, with no confirmation prompt.
     */
    private class UncheckAction extends AbstractAction {
        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            executeAction(uncheckAction);
        }
    }

    /**
     * Its name formats REVERSE_ACTION with the CONSIGN caption, and its handler passes
     * unconsignAction to executeAction.
     */
    private class UnconsignAction extends AbstractAction {
        UnconsignAction() {
            super(
                    MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
                            DataModel.getDefault().getCaption("CONSIGN")), null);
        }

        public void actionPerformed(ActionEvent e) {
            executeAction(unconsignAction);
        }
    }

    /**
     * Field initialisers run before the constructor body, so initComponents and the status methods
     * can use these actions even though they are declared last. executeAction tells them apart by
     * class.
     */
    private ConfirmAction confirmAction = new ConfirmAction();

    private RedoAction redoAction = new RedoAction();

    private CheckAction checkAction = new CheckAction();

    private UncheckAction uncheckAction = new UncheckAction();

    private ConsignAction consignAction = new ConsignAction();

    private UnconsignAction unconsignAction = new UnconsignAction();

    private SuspendAction suspendAction = new SuspendAction();

    private ResumeAction resumeAction = new ResumeAction();

    private AbolishAction abolishAction = new AbolishAction();

    private ReceiveAction receiveAction = new ReceiveAction();

    private ReverseReceiveAction reverseReceiveAction = new ReverseReceiveAction();

    /**
     * Box line actions, which linkDetailDataSets also registers with the base frame.
     */
    private BoxNewAction boxNewAction = new BoxNewAction();

    private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();

    private BoxClearAction boxClearAction = new BoxClearAction();

    private BoxImportFromDcAction boxImportFromDcAction = new BoxImportFromDcAction();
}
