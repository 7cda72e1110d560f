/*
 * Lets the user choose which (DOC_TYPE, BIZ_TYPE) business-type pairs belong to one unit, by
 * moving rows between a selected list and a selectable list in a modal dialog, and then saves the
 * selected list to the server. execute finds an owner window and shows the dialog. Opening the
 * window runs loadData, which fetches the domain record, the DOC_TYPE codes and the user's
 * privileges on a VisibleWireWorker, then fires the refresh action to fill both lists. Any row
 * added to or deleted from the selected list puts the dialog into editing, which enables save and
 * cancel. Save sends the changes as a delta through UnitBusinessType.flush, and copy and paste
 * pass the selected rows through a consumer environment entry. Every remote job follows one
 * pattern on the shared worker: setWorker for the background work, setHook for the UI update, then
 * start, and each hook clears itself first.
 */
package com.jalratro.crosslink.config.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.config.intf.BusinessType;
import com.jalratro.crosslink.config.intf.UnitBusinessType;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

/**
 * One dialog instance edits the business types of one unit. The unit is identified by unitId once
 * the load has finished.
 */
public class UnitBusinessTypeDialog extends JDialog {
    /**
     * The actions are created as field initializers, so they exist before the constructor runs and
     * buildLayout can bind buttons to them. Each action constructor reads its caption from
     * DataModel.
     */
    private CloseAction closeAction = new CloseAction();
    private RefreshAction refreshAction = new RefreshAction();
    private SaveAction saveAction = new SaveAction();
    private CancelAction cancelAction = new CancelAction();
    CopyAction copyAction = new CopyAction();
    PasteAction pasteAction = new PasteAction();
    private MoveLeftAction moveLeftAction = new MoveLeftAction();
    private MoveAllLeftAction moveAllLeftAction = new MoveAllLeftAction();
    private MoveRightAction moveRightAction = new MoveRightAction();
    private MoveAllRightAction moveAllRightAction = new MoveAllRightAction();

    /**
     * The caller's key is stored as domainId. unitId stays null until the load hook reads it from
     * the domain record.
     */
    public UnitBusinessTypeDialog(Frame owner, BigDecimal unitId) {
        super(owner);
        this.domainId = unitId;
        initialize();
    }

    public UnitBusinessTypeDialog(Dialog owner, BigDecimal unitId) {
        super(owner);
        this.domainId = unitId;
        initialize();
    }

    /**
     * buildLayout must run first, because pack, the help registration and attachDesktop all use
     * the components it creates. A layout failure is only printed, and construction continues.
     */
    private void initialize() {
        try {
            buildLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.pack();
        HelpManager.getDefault().registerHelpKey(this.getRootPane(),
                this.getClass().getName());
        // Hands the worker the title, the empty bottom panel, the toolbar and the main panel. All
        // of these exist only after buildLayout.
        this.worker.attachDesktop(this.getTitle(), 3,
                this.bottomPanel, new Component[] { this.toolBar,
                        this.mainPanel });
    }

    /**
     * The key must be a BigDecimal, or the cast throws ClassCastException. Because the dialog is
     * modal, setVisible blocks until the dialog is disposed.
     */
    public static void execute(Component context, Object key) {
        UnitBusinessTypeDialog dialog = null;
        BigDecimal unitId = (BigDecimal)key;
        Component comp;
        // Walks up the parent chain to the nearest JFrame or JDialog. For example, a button inside
        // a panel inside a JFrame stops at the frame, and a component with no such ancestor ends
        // at null.
        for (comp = context; comp != null
                && !(comp instanceof JFrame)
                && !(comp instanceof JDialog); comp = comp.getParent())
            ;
        if (comp != null)
            if (comp instanceof JFrame) {
                dialog = new UnitBusinessTypeDialog((JFrame)comp, unitId);
            } else if (comp instanceof JDialog) {
                dialog = new UnitBusinessTypeDialog((JDialog)comp, unitId);
            }
        // Without an enclosing frame or dialog there is no owner, so nothing is shown.
        if (dialog == null)
            return;
        dialog.setLocationRelativeTo(context);
        dialog.setVisible(true);
    }

    /**
     * One worker is shared by every action. Each action replaces the worker's job and hook before
     * calling start, so only the most recently set job and hook are used.
     */
    private VisibleWireWorker worker = new VisibleWireWorker();

    /**
     * Runs at most once, from windowOpened. The background job returns {domain record, DOC_TYPE
     * codes}. The hook then fills the header fields and the code lookup, and triggers the refresh
     * that loads both lists.
     */
    private void loadData() {
        if (!this.needsLoad) {
            return;
        }
        this.worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                RecordSet[] reses = new RecordSet[2];
               // The fetch uses domainId, the key that was passed in. unitId is not known until
               // the hook runs.
               BigDecimal unitId = domainId;
                VariantHolder emessageh = new VariantHolder();
                VariantHolder valueh = new VariantHolder();
                valueh.value = new TransientRecordSet();
                SysDomain domainStub = new RMIProxy(
                        Consumer.getDefaultConsumer()
                                .getSession()).newStub(SysDomain.class);
                // get reports failure by returning false and putting the server message in
                // emessageh. That message becomes the RemoteException text.
                if (!domainStub
                        .get(unitId, valueh,
                                emessageh))
                    throw new RemoteException(
                            (String) emessageh.value);
                reses[0] = (RecordSet) valueh.value;

               // These codes feed docTypeSet, which the pick-list columns use to show a
               // description for each DOC_TYPE.
               reses[1] = SysCodeHelper.getRecordSet("DOC_TYPE");

                // Privileges are read on the worker thread, so canView and canModify are set
                // before the hook checks them.
                loadPrivileges();
                return reses;
            }
        });

        this.worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                // The hook is cleared before the refresh below sets its own.
                worker.setHook(null);

                // Without the view privilege, the pending job is interrupted and the dialog is
                // disposed.
                if (!canView) {
                    worker.interrupt();
                    dispose();
                }

                RecordSet unitInfo = ((RecordSet[]) result)[0];

                // unitId comes from the UNIT_ID field of the first domain record, not from
                // domainId. Refresh and save both use it, and refresh returns early while it is
                // still null.
                unitId = unitInfo.getRecord(0).getField("UNIT_ID").getNumber();

                unitCodeField.setText(unitInfo.getRecord(0).getField("DOMAIN_CODE").getString());
                unitNameField.setText(unitInfo.getRecord(0).getField("DOMAIN_NAME").getString());

                // docTypeSet is loaded before the refresh, so the rows loaded next can resolve
                // their DOC_TYPE descriptions.
                DataSetHelper.loadFromRecordSet(docTypeSet,
                        ((RecordSet[]) result)[1]);

                // Keeps loadData from loading again.
                needsLoad = false;

                // Calls the refresh action directly with a synthetic event, which starts the
                // second worker job from inside this hook.
                refreshAction.actionPerformed(new ActionEvent(refreshAction,
                        0, (String) refreshAction
                                .getValue(Action.ACTION_COMMAND_KEY)));
            }
        });
        this.worker.start();
    }

    /**
     * Returns the rows currently linked to unitId. The TransientRecordSet put in valueh receives
     * the result. A false return becomes a RemoteException carrying the server message.
     */
    private Object fetchUnitBusinessTypes() throws RemoteException {
        VariantHolder emessageh = new VariantHolder();
        VariantHolder valueh = new VariantHolder();
        valueh.value = new TransientRecordSet();

        if (!new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(UnitBusinessType.class).list(unitId,
                valueh, emessageh))
            throw new RemoteException((String)emessageh.value);

        return (RecordSet) valueh.value;
    }

    /**
     * Returns every business type from the server. The selectable list is built from this and then
     * filtered against the selected list.
     */
    private Object fetchBusinessTypes(RecordSet privileges)
            throws RemoteException {
        VariantHolder emessageh = new VariantHolder();
        VariantHolder valueh = new VariantHolder();
        valueh.value = new TransientRecordSet();

        if (!new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(BusinessType.class).list(valueh,
                emessageh))
            throw new RemoteException((String)emessageh.value);

        return (RecordSet) valueh.value;
    }

    /**
     * Removes from ds1 every row whose DOC_TYPE and BIZ_TYPE match a row of ds2, and copies the
     * DESCRIPTION of each matched ds1 row into that ds2 row. For example, if ds1 holds (A,X),
     * (A,Y) and (B,X) and ds2 holds (A,Y), then ds1 is left with (A,X) and (B,X), and ds2's (A,Y)
     * row takes its description from ds1.
     */
    private void removeListedRows(StorageDataSet ds1, StorageDataSet ds2) {
        // Pending edits on ds1 are cancelled and the set is reset before any rows are matched.
        ds1.cancel();
        ds1.reset();
        DataRow row = null;
        // If either key column is missing, the method returns without removing anything.
        if (ds1.hasColumn("DOC_TYPE") == null
                || ds1.hasColumn("BIZ_TYPE") == null)
            return;
        // This DataRow covers only the two key columns, so locate matches on those two columns
        // alone.
        row = new DataRow(ds1, new String[] { "DOC_TYPE", "BIZ_TYPE" });
        ds2.first();
        String f1, f2;
        // Visits each ds2 row once by cursor, starting from first. The loop bound is ds2's row
        // count.
        for (int i = 0; i < ds2.getRowCount(); i++) {
            if (ds2.hasColumn("DOC_TYPE") != null
                    && ds2.hasColumn("BIZ_TYPE") != null) {
                f1 = ds2.getString("DOC_TYPE");
                f2 = ds2.getString("BIZ_TYPE");
                row.setString("DOC_TYPE", f1);
                row.setString("BIZ_TYPE", f2);
            }

            // Locate.FIRST searches from the start of ds1, and on a match it leaves ds1 positioned
            // on that row for the copy and the delete.
            if (ds1.locate(row, Locate.FIRST)) {
                ds2.setString("DESCRIPTION", ds1.getString("DESCRIPTION"));
                ds1.deleteRow();
            }
            ds2.next();
        }
        // Posts ds1 so the deletions are committed to the set.
        ds1.post();
    }

    /**
     * Used by the < and << actions. Copies the current ds1 row into a new ds2 row, moves ds2 to
     * the last row so the cursor is on it, and deletes the source row. If ds1 is empty, the method
     * only posts both sets.
     */
    private void moveOneRow2(DataSet ds1, DataSet ds2) {
        DataRow row1 = new DataRow(ds1);
        DataRow row2 = new DataRow(ds2);
        if (ds1.getRowCount() > 0) {
            ds1.getDataRow(row1);
            row1.copyTo(row2);
            ds2.addRow(row2);
            ds2.last();
            ds1.deleteRow();
        }
        ds1.post();
        ds2.post();
    }

    /**
     * n is read before the loop because each call removes one row from ds1. The loop therefore
     * runs exactly as many times as ds1 had rows at the start, and does nothing when n is 0.
     */
    private void moveAllRows2(DataSet ds1, DataSet ds2) {
        int n = ds1.getRowCount();
        if (n > 0) {
            ds1.first();
            for (int i = 0; i < n; i++) {
                moveOneRow2(ds1, ds2);
                ds1.next();
            }
        }
    }

    /**
     * Used by the > and >> actions, with the same copy, append and delete steps as moveOneRow2.
     */
    private void moveOneRow(DataSet ds1, DataSet ds2) {
        DataRow row1 = new DataRow(ds1);
        DataRow row2 = new DataRow(ds2);
        if (ds1.getRowCount() > 0) {
            ds1.getDataRow(row1);
            row1.copyTo(row2);
            ds2.addRow(row2);
            ds2.last();
            ds1.deleteRow();
        }
        ds1.post();
        ds2.post();
    }

    /**
     * Like moveAllRows2, the loop is bounded by ds1's starting row count, since ds1 shrinks with
     * every move.
     */
    private void moveAllRows(DataSet ds1, DataSet ds2) {
        int n = ds1.getRowCount();
        if (n > 0) {
            ds1.first();
            for (int i = 0; i < n; i++) {
                moveOneRow(ds1, ds2);
                ds1.next();
            }
        }
    }

    /**
     * Lookup source for the pick-list columns. It maps each CODE to its DESCRIPTION and is loaded
     * from the DOC_TYPE system codes.
     */
    private StorageDataSet docTypeSet;

    /**
     * Business types not currently linked to the unit, shown in the right-hand table. Its changes
     * only refresh the controls and are never saved.
     */
    private StorageDataSet selectableSet;

    /**
     * Pairs linked to the unit, shown in the left-hand table. Adding or deleting a row here marks
     * the dialog as editing, and save sends its changes to the server.
     */
    private StorageDataSet selectedSet;

    private JPanel bottomPanel;

    private JLabel selectableCountLabel;

    private JLabel selectableLineCountLabel;

    private JPanel selectableSouthPanel;

    private JdbTable selectableTable;

    private TableScrollPane selectableScrollPane;

    private JButton moveAllRightButton;

    private JButton moveRightButton;

    private JButton moveAllLeftButton;

    private JButton moveLeftButton;

    private JLabel selectedCountLabel;

    private JLabel selectedLineCountLabel;

    private JPanel selectedSouthPanel;

    private JdbTable selectedTable;

    private TableScrollPane selectedScrollPane;

    private JPanel selectablePanel;

    private JPanel buttonPanel;

    private JPanel selectedPanel;

    private JPanel listsPanel;

    private JLabel unitNameLabel;

    private JPanel infoPanel;

    private JPanel mainPanel;

    private JButton copyButton;

    private JButton pasteButton;

    private JButton cancelButton;

    private JButton saveButton;

    private JButton refreshButton;

    private JButton closeButton;

    private JToolBar toolBar;

    /**
     * Unit key read from the loaded domain record. It is null until loadData's hook runs, and
     * refresh, save and fetchUnitBusinessTypes depend on it.
     */
    private BigDecimal unitId;

    /**
     * Becomes true on any add or delete in selectedSet. It returns to false only when a save
     * succeeds or cancel is pressed.
     */
    private boolean editing = false;

    /**
     * Always set together with editing, and set to the same value.
     */
    private boolean dirty = false;

    private boolean isEditing() {
        return editing;
    }

    /**
     * Every change of state refreshes the enabled state of the buttons and the row counts.
     */
    private void setEditing(boolean editing) {
        this.editing = editing;
        updateControls();
    }

    private JTextField unitNameField;

    private JLabel unitCodeLabel;

    private JTextField unitCodeField;

    /**
     * Key given by the caller. It is used only to fetch the domain record.
     */
    private BigDecimal domainId = null;

    /**
     * True until the first load hook, which keeps loadData from running twice.
     */
    private boolean needsLoad = true;

    /**
     * Both privilege flags start false, so the move, save and cancel controls stay disabled until
     * loadPrivileges has run.
     */
    private boolean canView;

    private boolean canModify;

    /**
     * Runs two privilege checks with Global.UNKNOWN_ID. Both checks share one message holder, so
     * the second check overwrites any message from the first.
     */
    private void loadPrivileges() throws Exception {
        VariantHolder emessageh = new VariantHolder();

        canView = SysUserPaHelper.validate(null,
                "UNIT_BUSINESS_TYPE_VIEW", Global.UNKNOWN_ID, emessageh);
        canModify = SysUserPaHelper.validate(
                null, "UNIT_BUSINESS_TYPE_MODIFY",
                Global.UNKNOWN_ID, emessageh);
    }

    /**
     * Refresh is allowed only when there are no unsaved changes. Save and cancel also require the
     * modify privilege.
     */
    private void updateControls() {
        refreshAction.setEnabled(!isEditing());
        saveAction.setEnabled(isEditing() && canModify);
        cancelAction.setEnabled(isEditing() && canModify);
        // The left buttons move rows from the selectable list into the selected list, so they need
        // selectable rows, an open set and the modify privilege.
        if (selectableSet.getRowCount() == 0 || !selectableSet.isOpen()
                || !canModify) {
            moveLeftButton.setEnabled(false);
            moveAllLeftButton.setEnabled(false);

        } else {
            moveLeftButton.setEnabled(true);
            moveAllLeftButton.setEnabled(true);
        }

        // The right buttons move rows out of the selected list, so they depend on the selected set
        // in the same way.
        if (selectedSet.getRowCount() == 0 || !selectedSet.isOpen()
                || !canModify) {
            moveRightButton.setEnabled(false);
            moveAllRightButton.setEnabled(false);
        } else {
            moveRightButton.setEnabled(true);
            moveAllRightButton.setEnabled(true);
        }

        updateCounts();
    }

    /**
     * Shows the current row count of each list under its table.
     */
    private void updateCounts() {
        selectedCountLabel.setText(Integer.toString(selectedSet.getRowCount()));
        selectableCountLabel.setText(Integer.toString(selectableSet.getRowCount()));
    }

    /**
     * With unsaved changes, the user is asked whether to save before closing. Yes saves and closes
     * only if the save succeeds, No discards the changes and closes, and Cancel keeps the dialog
     * open. With no unsaved changes, the dialog closes at once.
     */
    private void confirmAndClose() {
        if (this.isEditing()) {
            switch (JOptionPane.showConfirmDialog(this, DataModel.getDefault()
                    .getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"), this
                    .getTitle(), JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE)) {
                case JOptionPane.YES_OPTION:
                    // The cleaner removes itself the first time it is called. It disposes the
                    // dialog only if editing has been cleared, which only the save hook does. If
                    // the save fails, the dialog stays open with its changes.
                    this.worker.setCleaner(new WireWorker.Cleaner() {
                        public void clean() {
                            worker.setCleaner(null);

                            if (!editing) {
                                dispose();
                            }
                        }
                    });

                    // Starts the save job directly, so the cleaner set above applies to that job.
                    this.saveAction.actionPerformed(new ActionEvent(
                            this.saveAction, 0,
                            (String) this.saveAction
                                    .getValue(Action.ACTION_COMMAND_KEY)));
                    break;
                // Interrupts any running job before disposing, which drops the unsaved changes.
                case JOptionPane.NO_OPTION:
                    this.worker.interrupt();
                    this.dispose();
                    break;
                case JOptionPane.CANCEL_OPTION:
                    break;
                default: // prompt dismissed: keep the dialog open like cancel
                    break;
            }
        } else {
            // Nothing is pending, so any running job is interrupted and the dialog is closed
            // directly.
            this.worker.interrupt();
            this.dispose();
        }
    }

    /**
     * Because the default close operation is DO_NOTHING_ON_CLOSE, closing the window from its
     * frame goes through confirmAndClose just like the close action.
     */
    private class ThisDialogListener extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            confirmAndClose();
        }

        @Override
        public void windowOpened(WindowEvent e) {
            // The first remote calls start only once the dialog is on screen.
            loadData();
        }
    }

    /**
     * Builds the two data sets and the component tree. The data sets must exist before the tables
     * bind to them, and the panels must exist before initialize calls attachDesktop.
     */
    private void buildLayout() throws Exception {
        // Modal, so execute's setVisible call blocks until the dialog is disposed.
        this.setModal(true);

        // Created first because the pick-list columns of both sets refer to it.
        docTypeSet = new StorageDataSet();

        selectedSet = new StorageDataSet();
        selectedSet.addEditListener(new SelPrivDataSetEditListener());
        Column dataSetIdColumn5 = new Column();
        // The raw DOC_TYPE code column is hidden. The table shows the looked-up description in the
        // next column instead.
        dataSetIdColumn5.setVisible(0);
        dataSetIdColumn5.setModel("UNIT_BIZ_TYPE.DOC_TYPE");
        Column codeDescColumn5 = new Column();
        // Looks up the docTypeSet row whose CODE equals this row's DOC_TYPE and displays that
        // row's DESCRIPTION.
        codeDescColumn5.setPickList(new PickListDescriptor(docTypeSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
        codeDescColumn5.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
        Column dataSetIdColumn6 = new Column();
        dataSetIdColumn6.setModel("UNIT_BIZ_TYPE.BIZ_TYPE");
        Column privDescColumn = new Column();
        privDescColumn.setModel("BIZ_TYPE.DESCRIPTION");
        // Both sets get the same four columns in the same order, so moveOneRow can copy rows
        // between them with DataRow.copyTo.
        selectedSet.setColumns(new Column[] { dataSetIdColumn5,
                codeDescColumn5, dataSetIdColumn6, privDescColumn });

        // Its edit listener only refreshes the controls. Unlike the selected set, changes here
        // never mark the dialog as editing.
        selectableSet = new StorageDataSet();
        selectableSet
                .addEditListener(new UnselPrivDataSetEditListener());
        Column dataSetIdColumn7 = new Column();
        dataSetIdColumn7.setVisible(0);
        dataSetIdColumn7.setModel("UNIT_BIZ_TYPE.DOC_TYPE");
        Column codeDescColumn7 = new Column();
        codeDescColumn7.setPickList(new PickListDescriptor(docTypeSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
        codeDescColumn7.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
        Column dataSetIdColumn8 = new Column();
        dataSetIdColumn8.setModel("UNIT_BIZ_TYPE.BIZ_TYPE");
        Column privDescColumn1 = new Column();
        privDescColumn1.setModel("BIZ_TYPE.DESCRIPTION");
        selectableSet.setColumns(new Column[] { dataSetIdColumn7,
                codeDescColumn7, dataSetIdColumn8, privDescColumn1 });

        this.setTitle(DataModel.getDefault().getCaption(
                "UNIT_BIZ_TYPE"));
        this.setResizable(true);
        // Closing is routed through ThisDialogListener, so unsaved changes can be confirmed first.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new ThisDialogListener());

        toolBar = new JToolBar(DataModel.getDefault().getCaption(
                "TOOL_BAR"));
        this.getContentPane().add(toolBar, BorderLayout.NORTH);
        // Each toolbar button clears the text it takes from its action, so it shows only the icon.
        // The caption remains as the tooltip through SHORT_DESCRIPTION.
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        closeButton.setText("");
        toolBar.add(closeButton);
        toolBar.addSeparator();
        refreshButton = new JButton();
        refreshButton.setAction(refreshAction);
        refreshButton.setText("");
        toolBar.add(refreshButton);
        toolBar.addSeparator();
        saveButton = new JButton();
        saveButton.setAction(saveAction);
        saveButton.setText("");
        toolBar.add(saveButton);
        cancelButton = new JButton();
        cancelButton.setAction(cancelAction);
        cancelButton.setText("");
        toolBar.add(cancelButton);
        toolBar.addSeparator();
        copyButton = new JButton();
        copyButton.setAction(copyAction);
        copyButton.setText("");

        toolBar.add(copyButton);
        pasteButton = new JButton();
        pasteButton.setAction(pasteAction);
        pasteButton.setText("");

        toolBar.add(pasteButton);
        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout(0, 0));
        this.getContentPane().add(mainPanel, BorderLayout.CENTER);
        infoPanel = new JPanel();
        infoPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        // Columns 0, 3 and 6 are 5-pixel spacers. The code label and field sit in columns 1 and 2,
        // and the name label and field in columns 4 and 5.
        GridBagLayout gridBagManager = new GridBagLayout();
        gridBagManager.rowHeights = new int[] { 0, 5 };
        gridBagManager.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        infoPanel.setLayout(gridBagManager);
        mainPanel.add(infoPanel, BorderLayout.NORTH);
        unitCodeLabel = new JLabel();
        unitCodeLabel.setText(DataModel.getDefault().
                           getLabel(
                                 "SYS_DOMAIN.DOMAIN_CODE"));
        infoPanel.add(
           unitCodeLabel,
           new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                  GridBagConstraints.CENTER,
                                  GridBagConstraints.NONE,
                                  new Insets(0, 0, 0, 0), 0, 0));
        unitCodeField = new JTextField();
        unitCodeField.setColumns(10);
        unitCodeField.setEditable(false);
        infoPanel.add(
           unitCodeField,
           new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                  GridBagConstraints.CENTER,
                                  GridBagConstraints.NONE,
                                  new Insets(0, 0, 0, 0), 0, 0));
        unitNameLabel = new JLabel();
        unitNameLabel.setText(DataModel.getDefault().
                           getLabel(
                                 "SYS_DOMAIN.DOMAIN_NAME"));
        infoPanel.add(
           unitNameLabel,
           new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                  GridBagConstraints.CENTER,
                                  GridBagConstraints.NONE,
                                  new Insets(0, 0, 0, 0), 0, 0));

        unitNameField = new JTextField();
        unitNameField.setEditable(false);
        unitNameField.setColumns(10);
        // Only the name field has horizontal weight, so it takes all the extra width when the
        // dialog is resized.
        infoPanel.add(
           unitNameField,
           new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                  GridBagConstraints.CENTER,
                                  GridBagConstraints.HORIZONTAL,
                                  new Insets(0, 0, 0, 0), 0, 0));
        listsPanel = new JPanel();
        GridBagLayout gridBagLayout = new GridBagLayout();
        listsPanel.setLayout(gridBagLayout);
        mainPanel.add(listsPanel, BorderLayout.CENTER);
        selectedPanel = new JPanel();
        selectedPanel.setBorder(new TitledBorder(null, DataModel
                .getDefault().getCaption("SELECTED_LIST"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        selectedPanel.setLayout(new BorderLayout(0, 0));
        // The selected list is in column 0 and the move buttons in column 1. The selectable list
        // is in column 2, and the two lists share the extra width equally.
        listsPanel.add(
                selectedPanel,
                new GridBagConstraints(0, 0, 1, 1, 0.5, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
        selectedScrollPane = new TableScrollPane();
        selectedPanel.add(selectedScrollPane, BorderLayout.CENTER);
        selectedTable = new JdbTable();
        selectedTable.setName("selTypeTable");
        selectedTable.setEditable(false);
        selectedTable.setDataSet(selectedSet);
        // The preferred size is based on the table's row height. For example, a row height of 16
        // gives a 128 by 192 scroll pane.
        selectedScrollPane.setPreferredSize(new Dimension(selectedTable.getRowHeight() * 8,
                selectedTable.getRowHeight() * 12));

        selectedScrollPane.setViewportView(selectedTable);
        selectedSouthPanel = new JPanel();
        selectedSouthPanel.setLayout(new BorderLayout(0, 0));
        selectedPanel.add(selectedSouthPanel, BorderLayout.SOUTH);
        selectedCountPanel = new JPanel();
        GridBagLayout gridBagLayout1 = new GridBagLayout();
        gridBagLayout1.rowHeights = new int[] { 5, 0, 5 };
        gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5 };
        selectedCountPanel.setLayout(gridBagLayout1);
        selectedSouthPanel.add(selectedCountPanel, BorderLayout.EAST);
        selectedLineCountLabel = new JLabel();
        selectedLineCountLabel.setText(DataModel.getDefault().
                    getLabel("LINE_COUNT"));
        selectedCountPanel.add(
           selectedLineCountLabel,
           new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                  GridBagConstraints.CENTER,
                                  GridBagConstraints.NONE,
                                  new Insets(0, 0, 0, 0), 0, 0));
        selectedCountLabel = new JLabel();
        selectedCountLabel.setText("0");
        selectedCountPanel.add(
           selectedCountLabel,
           new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                  GridBagConstraints.CENTER,
                                  GridBagConstraints.NONE,
                                  new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel = new JPanel();
        GridBagLayout gridBagLayout2 = new GridBagLayout();
        gridBagLayout2.columnWidths = new int[] { 5, 0, 5 };
        // The zero-height rows hold the four buttons, and the 5-pixel rows between them are gaps.
        gridBagLayout2.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0 };
        buttonPanel.setLayout(gridBagLayout2);
        listsPanel.add(
                buttonPanel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
        moveLeftButton = new JButton();
        moveLeftButton.setAction(moveLeftAction);
        buttonPanel.add(
                moveLeftButton,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        moveAllLeftButton = new JButton();
        moveAllLeftButton.setAction(moveAllLeftAction);
        buttonPanel.add(
                moveAllLeftButton,
                new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        moveRightButton = new JButton();
        moveRightButton.setAction(moveRightAction);
        buttonPanel.add(
                moveRightButton,
                new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        moveAllRightButton = new JButton();
        moveAllRightButton.setAction(moveAllRightAction);
        buttonPanel.add(
                moveAllRightButton,
                new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        selectablePanel = new JPanel();
        selectablePanel.setBorder(new TitledBorder(null, DataModel
                .getDefault().getCaption("SELECTABLE_LIST"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        selectablePanel.setLayout(new BorderLayout(0, 0));
        // This panel has a vertical weight of 0, but the row's weight of 1 comes from the selected
        // panel. With fill BOTH, this panel still stretches to the full row height.
        listsPanel.add(
                selectablePanel,
                new GridBagConstraints(2, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
        selectableScrollPane = new TableScrollPane();
        selectablePanel.add(selectableScrollPane);
        selectableTable = new JdbTable();
        selectableTable.setEditable(false);
        selectableTable.setName("unselectTable");
        selectableScrollPane.setPreferredSize(new Dimension(selectableTable.getRowHeight() * 8, selectableTable
                .getRowHeight() * 12));
        selectableTable.setDataSet(selectableSet);
        selectableScrollPane.setViewportView(selectableTable);
        selectableSouthPanel = new JPanel();
        selectableSouthPanel.setLayout(new BorderLayout(0, 0));
        selectablePanel.add(selectableSouthPanel, BorderLayout.SOUTH);
        selectableCountPanel = new JPanel();
        GridBagLayout gridBagLayout3 = new GridBagLayout();
        gridBagLayout3.rowHeights = new int[] { 5, 0, 5 };
        gridBagLayout3.columnWidths = new int[] { 5, 0, 0, 5 };
        selectableCountPanel.setLayout(gridBagLayout3);
        selectableSouthPanel.add(selectableCountPanel, BorderLayout.EAST);
        selectableLineCountLabel = new JLabel();
        selectableLineCountLabel.setText(DataModel.getDefault()
                        .getLabel("LINE_COUNT"));
        selectableCountPanel.add(
           selectableLineCountLabel,
           new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                  GridBagConstraints.CENTER,
                                  GridBagConstraints.NONE,
                                  new Insets(0, 0, 0, 0), 0, 0));

        selectableCountLabel = new JLabel();
        selectableCountLabel.setText("0");
        selectableCountPanel.add(
           selectableCountLabel,
           new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                  GridBagConstraints.CENTER,
                                  GridBagConstraints.NONE,
                                  new Insets(0, 0, 0, 0), 0, 0));
        // Left empty here. It is handed to the worker in initialize.
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout(0, 0));
        this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    }

    /**
     * Same behaviour as closing the window: confirmAndClose decides whether to prompt.
     */
    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);

            // The icon is loaded only outside design time.
            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(
                        UnitBusinessTypeDialog.class
                                .getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/close.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            confirmAndClose();
        }
    }

    private class RefreshAction extends AbstractAction {
        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(
                        UnitBusinessTypeDialog.class
                                .getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/refresh.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("REFRESH"));
        }

        /**
         * Loads the linked rows and all business types on the worker. The hook then rebuilds both
         * lists so that the selectable list excludes every pair already selected.
         */
        public void actionPerformed(ActionEvent e) {
            if (unitId == null)
                return; // 如果单位不存在
            worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    TransientRecordSet[] reses = new TransientRecordSet[2];
                    reses[0] = (TransientRecordSet) fetchUnitBusinessTypes();
                    // The linked rows are fetched first and passed along. The selectable result is
                    // the full business-type list.
                    reses[1] = (TransientRecordSet) fetchBusinessTypes(reses[0]);

                    return reses;
                }
            });

            worker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    worker.setHook(null);
                    RecordSet selectedRs, selectableRs;

                    if (((RecordSet[]) result)[0] != null) {
                        selectedRs = ((RecordSet[]) result)[0];
                        selectedSet.empty();
                        DataSetHelper.loadFromRecordSet(selectedSet, selectedRs,
                                false, null);
                        // Status is reset after loading, so the freshly loaded rows start as the
                        // baseline against which later changes are measured.
                        DataSetHelper.resetStatus(selectedSet);
                        selectedSet.first();
                    }

                    // This filtering step uses the selectedSet rows reloaded just above, and it
                    // also copies business-type descriptions into them.
                    if (((RecordSet[]) result)[1] != null) {
                        selectableRs = ((RecordSet[]) result)[1];
                        selectableSet.empty();
                        DataSetHelper.loadFromRecordSet(selectableSet,
                                selectableRs, false, null);
                        removeListedRows(selectableSet, selectedSet);
                        selectedSet.first();
                        selectableSet.first();
                    }

                    needsLoad = false;
                    // Enables the controls and shows the new row counts for both lists.
                    updateControls();
                }
            });
            worker.start();
        }
    }

    private class SaveAction extends AbstractAction {
        SaveAction() {
            super(DataModel.getDefault().getCaption("SAVE"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(
                        UnitBusinessTypeDialog.class
                                .getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/save.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("SAVE"));
        }

        /**
         * Only selectedSet is saved. Its changes are packed into a DeltaRecordSet and sent with
         * unitId through UnitBusinessType.flush, and a false return becomes a RemoteException with
         * the server's message.
         */
        public void actionPerformed(ActionEvent e) {
            worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    VariantHolder valueh = new VariantHolder();
                    VariantHolder emessageh = new VariantHolder();
                    DeltaRecordSet resolver = new DeltaRecordSet();
                    DataSetHelper.saveToDeltaRecordSet(selectedSet, resolver, false,
                            false);
                    if (!new RMIProxy(Consumer
                            .getDefaultConsumer().getSession())
                            .newStub(UnitBusinessType.class).flush(unitId,
                            resolver, valueh, emessageh))
                        throw new RemoteException((String)emessageh.value);

                    return (DeltaRecordSet) valueh.value;
                }
            });
            worker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    worker.setHook(null);

                    // mergeChanges accepts the pending changes locally once the server has taken
                    // them, so the next save does not send them again.
                    selectedSet.mergeChanges(false);

                    dirty = false;
                    // dirty has just been set to false, so this leaves editing mode and refreshes
                    // the controls.
                    setEditing(dirty);
                }
            });
            worker.start();
        }
    }

    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(
                        UnitBusinessTypeDialog.class
                                .getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/cancel.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("CANCEL"));
        }

        /**
         * Cancels and resets the selected set, then filters the selectable set against it again so
         * the two lists do not overlap.
         */
        public void actionPerformed(ActionEvent e) {
            selectedSet.cancel();
            selectedSet.reset();
            DataSetHelper.resetStatus(selectedSet);
            removeListedRows(selectableSet, selectedSet);

            // Leaving editing comes after all the row work, so the final state is not editing.
            dirty = false;
            setEditing(dirty);

        }
    }

    private class CopyAction extends AbstractAction {
        CopyAction() {
            super(DataModel.getDefault().getCaption("COPY"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(
                        UnitBusinessTypeDialog.class
                                .getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/copy.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("COPY"));
        }

        /**
         * Takes a snapshot of every row in the selected list and registers it in the consumer's
         * environment under UNIT_BUSINESS_TYPE, replacing any earlier snapshot. PasteAction reads
         * the same key.
         */
        public void actionPerformed(ActionEvent e) {
            worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    RecordSet rs = new RecordSet();
                    DataSetHelper.saveToRecordSet(selectedSet, rs, true, null);
                    rs.post();
                    Consumer.getDefaultConsumer().registerEnv(
                            "UNIT_BUSINESS_TYPE", rs);
                    return null;
                }
            });
            worker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    worker.setHook(null);
                }
            });

            worker.start();
        }
    }

    private class PasteAction extends AbstractAction {
        PasteAction() {
            super(DataModel.getDefault().getCaption("PASTE"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(
                        UnitBusinessTypeDialog.class
                                .getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/paste.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("PASTE"));
        }

        /**
         * Requires the modify privilege. The pasted pairs are merged into the selected list
         * without duplicating pairs that were already there.
         */
        public void actionPerformed(ActionEvent e) {
            if (!canModify) {
                return;
            }

            worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    RecordSet rs = (RecordSet) Consumer.getDefaultConsumer()
                            .getEnv("UNIT_BUSINESS_TYPE");
                    // Nothing has been copied yet, so the hook returns without changing anything.
                    if (rs == null) {
                        return null;
                    }
                    return (Object) rs;
                }
            });
            worker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    worker.setHook(null);

                    if (result == null) {
                        return;
                    }

                    RecordSet rs = (RecordSet) result;
                    int recordCount = rs.recordCount();
                    // A snapshot of the selected list taken before any pasted rows are added. Each
                    // pasted pair is checked against this snapshot.
                    RecordSet selBizTypeRs = new RecordSet();
                    DataSetHelper.saveToRecordSet(selectedSet, selBizTypeRs,
                            true, null);
                    selBizTypeRs.post();

                    String docType, bizType;
                    for (int i = 0; i < recordCount; i++) {
                        docType = rs.getRecord(i).getField("DOC_TYPE")
                                .getString();
                        bizType = rs.getRecord(i).getField("BIZ_TYPE")
                                .getString();

                        // locate returns a negative index when the pair is not in the snapshot.
                        // For example, with (A,X) already selected and (A,X) and (B,Y) pasted,
                        // only (B,Y) is added.
                        if (selBizTypeRs.locate(0, new String[] { "DOC_TYPE",
                                "BIZ_TYPE" }, new Object[] { docType, bizType }, 0) < 0) {
                            // Adding to selectedSet fires its edit listener, which puts the dialog
                            // into editing.
                            DataRow dataRow = new DataRow(selectedSet);
                            dataRow.setString("DOC_TYPE", docType);
                            dataRow.setString("BIZ_TYPE", bizType);
                            selectedSet.addRow(dataRow);

                            // Removes the pasted pair from the selectable list, if it is there, so
                            // the two lists stay disjoint.
                            DataRow row = new DataRow(selectableSet, new String[] {
                                            "DOC_TYPE", "BIZ_TYPE" });
                            row.setString("DOC_TYPE", docType);
                            row.setString("BIZ_TYPE", bizType);
                            if (selectableSet.locate(row, Locate.FIRST)) {
                                selectableSet.deleteRow();
                            }

                            selectedSet.post();
                            selectableSet.post();
                        }
                    }
                }
            });
            worker.start();
        }
    }

    /**
     * Moves the current selected row back to the selectable list, which removes it from the unit's
     * business types.
     */
    private class MoveRightAction extends AbstractAction {

        MoveRightAction() {
            super(">", null);
        }

        public void actionPerformed(ActionEvent e) {
            // The action acts only when the event comes from its own button.
            if (e.getSource().equals(moveRightButton)) {
                moveOneRow(selectedSet, selectableSet);
            }
        }

    }

    /**
     * Moves every selected row back to the selectable list.
     */
    private class MoveAllRightAction extends AbstractAction {

        MoveAllRightAction() {
            super(">>", null);
        }

        public void actionPerformed(ActionEvent e) {
            if (e.getSource().equals(moveAllRightButton)) {
                moveAllRows(selectedSet, selectableSet);
            }
        }

    }

    /**
     * Moves the current selectable row into the selected list, which adds it to the unit's
     * business types.
     */
    private class MoveLeftAction extends AbstractAction {

        MoveLeftAction() {
            super("<", null);
        }

        public void actionPerformed(ActionEvent e) {
            if (e.getSource().equals(moveLeftButton)) {
                moveOneRow2(selectableSet, selectedSet);
            }
        }

    }

    /**
     * Moves every selectable row into the selected list.
     */
    private class MoveAllLeftAction extends AbstractAction {

        MoveAllLeftAction() {
            super("<<", null);
        }

        public void actionPerformed(ActionEvent e) {
            if (e.getSource().equals(moveAllLeftButton)) {
                moveAllRows2(selectableSet, selectedSet);
            }
        }

    }

    /**
     * Rows added to or deleted from the selectable list only change the counts and which move
     * buttons are enabled.
     */
    private class UnselPrivDataSetEditListener extends EditAdapter {

        public void deleted(DataSet dataSet) {
            updateControls();
        }

        public void added(DataSet dataSet) {
            updateControls();
        }
    }

    /**
     * Any row added to or deleted from the selected list is an unsaved change. setEditing(true)
     * enables save and cancel and disables refresh.
     */
    private class SelPrivDataSetEditListener extends EditAdapter {

        public void deleted(DataSet dataSet) {
            dirty = true;
            setEditing(true);
        }

        public void added(DataSet dataSet) {
            dirty = true;
            setEditing(true);
        }

    }

    /**
     * Holds the line-count caption and the number under the selected table. selectableCountPanel
     * does the same for the selectable table.
     */
    private JPanel selectedCountPanel;

    private JPanel selectableCountPanel;

}
