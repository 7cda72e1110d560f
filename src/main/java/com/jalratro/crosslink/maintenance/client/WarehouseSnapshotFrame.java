/*
 * Shows warehouse snapshots in a resizable internal frame and lets the user reload, delete or
 * generate them through a remote WarehouseSnapshot stub. Every remote call goes through the one
 * shared wireWorker: an action installs a worker, a hook for the result, a corrector for a failure
 * and a resumer, then calls start. The callbacks of refresh, remove and generate, and the
 * first-open hook, clear all three when they run, so the next action begins with none installed.
 * On the first open a permission check runs as the worker, and its hook queues the first refresh.
 * Refresh fills dataSet, which the JdbTable shows, and generate reloads after success. Remove
 * deletes the current row locally once the server agrees, and after each reload or delete
 * refreshRemoveEnabled enables delete only while rows exist.
 */
package com.jalratro.crosslink.maintenance.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.maintenance.intf.WarehouseSnapshot;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class WarehouseSnapshotFrame extends FunctionFrame {
    /**
     * Exceptions from initialize are printed and swallowed, so the frame is still packed; pack
     * then sizes it to the preferred size of its content, which replaces the 450 by 350 size set
     * first and keeps the origin at 0,0.
     */
    public WarehouseSnapshotFrame() {
        setBounds(0, 0, 450, 350);
        try {
            initialize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.pack();
    }

    private JToolBar toolBar;
    /**
     * The refresh, remove and generate actions and the first-open check all use this one worker,
     * and each overwrites its worker and callbacks before calling start.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    private JButton closeButton;
    private JButton refreshButton;
    private JButton removeButton;
    private JButton generateButton;
    /**
     * bottomPanel stays empty here and is handed to attachDesktop on the first open.
     */
    private JPanel listPanel, bottomPanel;
    private TableScrollPane tableScrollPane;
    private JdbTable listTable;
    /**
     * Holds the snapshot list shown by listTable; refresh fills it, and remove reads and deletes
     * its current row.
     */
    private StorageDataSet dataSet;

    public void initialize() {
        setTitle(DataModel.getDefault().getCaption("WAREH_SNPT"));
        addInternalFrameListener(new ThisInternalFrameListener());
        setResizable(true);
        setMaximizable(true);
        setIconifiable(true);
        setClosable(true);

        toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(toolBar, BorderLayout.NORTH);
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
        removeButton = new JButton();
        removeButton.setAction(removeAction);
        removeButton.setText("");
        toolBar.add(removeButton);
        toolBar.addSeparator();
        generateButton = new JButton();
        generateButton.setAction(generateAction);
        generateButton.setText("");
        toolBar.add(generateButton);

        listPanel = new JPanel();
        listPanel.setLayout(new BorderLayout());
        listPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
            .getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
            TitledBorder.DEFAULT_POSITION, null, null));
        getContentPane().add(listPanel, BorderLayout.CENTER);
        dataSet = new StorageDataSet();
        // SNPT_TIME of the current row is the value remove sends to the server to name the
        // snapshot to delete.
        Column snptTime = new Column();
        snptTime.setModel("WAREH_SNPT.SNPT_TIME");
        Column oprId = new Column();
        oprId.setModel("WAREH_SNPT.OPR_ID");
        oprId.setVisible(0);
        Column oprName = new Column();
        oprName.setModel("OPR.OPR_NAME");
        Column opTime = new Column();
        opTime.setModel("WAREH_SNPT.OP_TIME");
        Column remarks = new Column();
        remarks.setModel("WAREH_SNPT.REMARKS");
        // The code changes the rows only through empty, loadFromRecordSet and deleteRow, not
        // through edits in the table.
        dataSet.setEditable(false);
        dataSet.setColumns(new Column[] {snptTime, oprId, oprName, opTime,
            remarks});
        // The data set is opened here, before the table binds to it; remove returns early if it is
        // not open.
        dataSet.open();
        tableScrollPane = new TableScrollPane();
        listPanel.add(tableScrollPane);
        listTable = new JdbTable();
        listTable.setName("listTable");
        tableScrollPane.setViewportView(listTable);
        // The scroll pane's preferred size scales with row height, so a row height of 16 gives 352
        // by 288 pixels, and pack uses that size.
        tableScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight()
            * 22, listTable.getRowHeight() * 18));
        listTable.setDataSet(dataSet);
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    }

    private class ThisInternalFrameListener extends InternalFrameAdapter {
        @Override
        public void internalFrameOpened(InternalFrameEvent e) {
            // firstOpen is cleared only by the check's hook, so after a failed check the setup
            // below would run again on a later open event.
            if (!firstOpen) {
                return;
            } else {
                // Passes bottomPanel and the tool bar and list panel to the worker together with
                // the frame title.
                wireWorker.attachDesktop(getTitle(), 3,
                    bottomPanel, new Component[] {toolBar, listPanel});
                wireWorker.setWorker(new WireWorker.Worker() {
                    @Override
                    public Object work() throws Throwable {
                        VariantHolder errMessage = new VariantHolder();
                        // The user must hold WAREHOUSE_SNAPSHOT_VIEW. Without it, the check fails,
                        // the corrector fires event 25550 and no first load follows.
                        if (!SysUserPaHelper.validate(null,
                            "WAREHOUSE_SNAPSHOT_VIEW", Global.UNKNOWN_ID,
                            errMessage)) {
                            throw new RuntimeException((String) errMessage.value);
                        }
                        return null;
                    }
                });
                wireWorker.setHook(new WireWorker.Hook() {
                    @Override
                    public void hook(Object result) {
                        // The callbacks are cleared before the refresh is queued, so the refresh
                        // starts with none of the first-open callbacks still installed.
                        wireWorker.setHook(null);
                        wireWorker.setCorrector(null);
                        wireWorker.setResumer(null);
                        firstOpen = false;
                        // invokeLater runs the refresh on the event thread after this hook has
                        // returned.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                refreshAction.actionPerformed(new ActionEvent(
                                    refreshAction, 0,
                                    (String) refreshAction.getValue("ActionCommandKey")));
                            }
                        });
                    }
                });
                wireWorker.setCorrector(new WireWorker.Corrector() {
                    @Override
                    public void correct(Throwable e) {
                        fireInternalFrameEvent(25550);
                    }
                });
                wireWorker.setResumer(new WireWorker.Resumer() {
                    @Override
                    public void resume() {
                        // The resumer fires the same frame event as the corrector.
                        fireInternalFrameEvent(25550);
                    }
                });

                wireWorker.start();
            }
        }

        @Override
        public void internalFrameClosed(InternalFrameEvent e) {
            // Disposes whatever Window holds the tool bar when this internal frame closes.
            Container wt = toolBar.getTopLevelAncestor();
            if (wt instanceof Window) {
                ((Window) wt).dispose();
            }
        }
    };
    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            if (!Beans.isDesignTime()) {
                putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/close.png")));
            }
            putValue("ShortDescription", DataModel.getDefault()
                .getCaption("CLOSE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // doDefaultCloseAction applies the frame's default close operation, which can lead to
            // internalFrameClosed above.
            doDefaultCloseAction();
        }
    };
    /**
     * The first-open hook and the generate hook both call this action directly to reload the list.
     */
    RefreshAction refreshAction = new RefreshAction();
    private class RefreshAction extends AbstractAction {
        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);
            if (!Beans.isDesignTime()) {
                putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/refresh.png")));
            }
            putValue("ShortDescription", DataModel.getDefault().getCaption(
                "REFRESH"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The rows are cleared before the remote call, so the table is empty while the list
            // loads and stays empty if the load fails.
            dataSet.empty();
            dataSet.reset();
            wireWorker.setWorker(new WireWorker.Worker() {
                @Override
                public Object work() throws Throwable {
                    WarehouseSnapshot proxy = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(WarehouseSnapshot.class);
                    // A null filter is the only condition passed, so the list call gets no filter
                    // value.
                    HashMap condition = new HashMap();
                    condition.put("filter", null);

                    VariantHolder records = new VariantHolder();
                    records.value = new TransientRecordSet();
                    VariantHolder errMessage = new VariantHolder();
                    // On a false return the server's message becomes the exception; otherwise the
                    // value left in records is the work result handed to the hook.
                    if (!proxy.list(condition, records, errMessage))
                        throw new RuntimeException((String) errMessage.value);
                    return records.value;
                }
            });
            wireWorker.setHook(new WireWorker.Hook() {
                @Override
                public void hook(Object result) {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    // The hook's result is the record set returned by work, copied into dataSet
                    // before the delete action is re-evaluated.
                    DataSetHelper.loadFromRecordSet(dataSet, (RecordSet) result);
                    refreshRemoveEnabled();
                }
            });
            wireWorker.setCorrector(new WireWorker.Corrector() {
                @Override
                public void correct(Throwable e) {
                    // On failure no rows are loaded, so refreshRemoveEnabled sees 0 rows and
                    // disables delete.
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    refreshRemoveEnabled();
                }
            });
            wireWorker.setResumer(new WireWorker.Resumer() {
                @Override
                public void resume() {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    refreshRemoveEnabled();
                }
            });
            wireWorker.start();
        }
    };
    protected class RemoveAction extends AbstractAction {
        public RemoveAction() {
            super(DataModel.getDefault().getCaption("DELETE"), null);
            if (!Beans.isDesignTime()) {
                putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/delete.png")));
            }
            putValue("ShortDescription", DataModel.getDefault().getCaption(
                "DELETE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The WAREHOUSE_SNAPSHOT_DELETE right is checked before any prompt; if it fails the
            // server's message is thrown and no worker starts.
            VariantHolder errMessage = new VariantHolder();
            if (!SysUserPaHelper.validate(null, "WAREHOUSE_SNAPSHOT_DELETE",
                Global.UNKNOWN_ID, errMessage)) {
                throw new RuntimeException((String) errMessage.value);
            }
            // Deletion goes ahead only when the dialog returns YES_OPTION.
            if (JOptionPane.showConfirmDialog(WarehouseSnapshotFrame.this,
                MessageFormat.format(DataModel.getDefault().getSentence(
                    "MSG_DELETE_OBJECT_PROMPT"), DataModel.getDefault()
                    .getCaption("SNAPSHOT")), getTitle(),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }
            // Example: with the data set open, 0 rows and no new row being edited, nothing is
            // sent; one stored row lets the call go ahead.
            if (!dataSet.isOpen() || (dataSet.isEmpty()&&!dataSet.isEditingNewRow())) {
                return;
            }

            wireWorker.setWorker(new WireWorker.Worker() {
                @Override
                public Object work() throws Throwable {
                    WarehouseSnapshot proxy = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(WarehouseSnapshot.class);
                    // The timestamp is read from whichever row is current when work runs, and it
                    // alone identifies the snapshot to remove.
                    Timestamp snpttime = dataSet
                        .getTimestamp("SNPT_TIME");
                    VariantHolder paramIn = new VariantHolder();
                    paramIn.value = snpttime;
                    VariantHolder errMessage = new VariantHolder();
                    if (!proxy.remove(snpttime, errMessage)) {
                        throw new RuntimeException((String) errMessage.value);
                    }
                    return null;
                }
            });
            wireWorker.setHook(new WireWorker.Hook() {
                @Override
                public void hook(Object result) {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    // Only after the server confirms is the current row deleted here, and
                    // mergeChanges(false) then folds the deletion into the data set before delete
                    // is re-evaluated.
                    dataSet.deleteRow();
                    dataSet.mergeChanges(false);
                    refreshRemoveEnabled();
                }
            });
            wireWorker.setCorrector(new WireWorker.Corrector() {
                @Override
                public void correct(Throwable e) {
                    // On failure the row stays in the table, and the callbacks are only cleared.
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                }
            });
            wireWorker.setResumer(new WireWorker.Resumer() {
                @Override
                public void resume() {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                }
            });
            wireWorker.start();
        }
    };
    private GenerateAction generateAction = new GenerateAction();
    private class GenerateAction extends AbstractAction {
        GenerateAction() {
            super(DataModel.getDefault().getCaption("GENERATE"), null);
            if (!Beans.isDesignTime()) {
                putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/pass.png")));
            }
            putValue("ShortDescription", DataModel.getDefault().getCaption(
                "GENERATE"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Follows the same order as delete: the WAREHOUSE_SNAPSHOT_ADD right is checked, then
            // the user must confirm with YES before any remote call.
            VariantHolder errMessage = new VariantHolder();
            if (!SysUserPaHelper.validate(null, "WAREHOUSE_SNAPSHOT_ADD",
                Global.UNKNOWN_ID, errMessage)) {
                throw new RuntimeException((String) errMessage.value);
            }
            if (JOptionPane.showConfirmDialog(WarehouseSnapshotFrame.this,
                MessageFormat.format(DataModel.getDefault().getSentence(
                    "MSG_GENERATE_OBJECT_PROMPT"), DataModel.getDefault()
                    .getCaption("SNAPSHOT")), getTitle(),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }

            wireWorker.setWorker(new WireWorker.Worker() {
                @Override
                public Object work() throws Throwable {
                    WarehouseSnapshot proxy = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(WarehouseSnapshot.class);
                    VariantHolder errMessage = new VariantHolder();
                    // The value placed in the first holder by generate is not read; only the
                    // boolean result and the error message are used.
                    if (!proxy.generate(new VariantHolder(), errMessage)) {
                        throw new RuntimeException((String) errMessage.value);
                    }
                    return null;
                }
            });
            wireWorker.setHook(new WireWorker.Hook() {
                @Override
                public void hook(Object result) {
                    // The refresh installs its own worker and callbacks on the shared wireWorker
                    // once the ones set for this generate call are cleared.
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    refreshAction.actionPerformed(new ActionEvent(
                        refreshAction, 0,
                        (String) refreshAction.getValue("ActionCommandKey")));
                    // The refresh has already emptied dataSet, so if this queued check runs before
                    // the reload's hook it sees 0 rows and disables delete until that hook calls
                    // refreshRemoveEnabled again.
                    refreshRemoveEnabled();
                }
            });
            wireWorker.setCorrector(new WireWorker.Corrector() {
                @Override
                public void correct(Throwable e) {
                    // A failed generate leaves the current list as it is and only clears the
                    // callbacks.
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                }
            });
            wireWorker.setResumer(new WireWorker.Resumer() {
                @Override
                public void resume() {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                }
            });
            wireWorker.start();
        }
    };
    /**
     * True until the first permission check succeeds; internalFrameOpened does nothing once it is
     * false.
     */
    boolean firstOpen = true;
    private CloseAction closeAction = new CloseAction();
    private RemoveAction removeAction = new RemoveAction();
    /**
     * Queued with invokeLater, so the row count is read on the event thread after the work that
     * called this method has finished.
     */
    private void refreshRemoveEnabled() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                boolean isEmpty = (dataSet.rowCount() <= 0);
                // The second setEnabled decides the final state: with 3 rows isEmpty is false and
                // delete ends enabled, and with 0 rows it ends disabled.
                removeAction.setEnabled(isEmpty);
                removeAction.setEnabled(!isEmpty);
            }
        });
    }
}
