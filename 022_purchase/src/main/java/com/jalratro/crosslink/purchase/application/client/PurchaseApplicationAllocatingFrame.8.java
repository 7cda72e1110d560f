package com.jalratro.crosslink.purchase.application.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.purchase.application.intf.PurchaseApplicationResolveUnit;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class PurchaseApplicationAllocatingFrame extends FunctionFrame {
    private JdbTable groupTable;

    private JdbTable detailTable;

    private JdbTable resultTable;

    private JdbTable venderTable;

    private JdbTable allocTable;

    private JCheckBox allocateNewCheckBox;

    private JCheckBox autoCheckBox;

    private JCheckBox autoCloseCheckBox;

    private JCheckBox shieldCheck;

    private JCheckBox puaCheck;

    private JCheckBox prodCheckBox;

    private JComboBox destTypeCombo;

    private JComboBox progressCombo;

    private String countText = BigDecimal.ONE.toString();

    private String autoCloseParam = null;

    private JCheckBox mfrAsVenderCheck;

    private JCheckBox splitByMfrCheck;

    private JButton actionButton;

    private JPanel topPanel;

    private DataSetFilterPanel filterPanel;

    private DataSetFilterPanel resultFilterPanel;

    private TableScrollPane tableScrollPane;

    private StorageDataSet allocDataSet;

    private TdDataSet allocDataSet3;

    private StorageDataSet allocBxiDataSet;

    private TdDataSet allocBoxDataSet;

    private String[] docNumbers;

    private StorageDataSet destDataSet;

    private StorageDataSet allocationData;

    private RecordSet[] recordSets;

    private StorageDataSet allocDataSet2;

    private TdDataSet allocTdDataSet;

    private BigDecimal unitId;

    private boolean batchAllocating = false;

    private boolean suppressEvents = false;

    private boolean initialized = false;

    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    private HashMap<String, ArrayList<String>> columnsByTable;

    private DestinationNewAction destinationNewAction = new DestinationNewAction();

    private boolean allocating = false;

    private boolean changed = false;

    private class GenerateAction extends AbstractAction {
        public GenerateAction() {
            super(DataModel.getDefault().getCaption("GENERATE"), null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/generate.png")));
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("GENERATE"));
        }

        public void actionPerformed(ActionEvent event) {
            class Worker implements WireWorker.Worker {
                /**
                 * This runs on the wire worker and sends the chosen allocation rows and the
                 * destination cost rows to the server in a single generatePua call.
                 */
                public Object work() throws Throwable {
                    VariantHolder message = new VariantHolder();
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("PROGRESS", ((CodeValue) progressCombo.getSelectedItem()).code.toString());
                    params.put("CLOSED", autoCloseParam);
                    params.put("CLOSE_PSX", Boolean.valueOf(autoCloseCheckBox.isSelected()));
                    params.put("SPLITTED_BY_MFR", splitByMfrCheck.isSelected());
                    params.put("MFR_AS_VENDER", mfrAsVenderCheck.isSelected());
                    RecordSet allocatedRecordSet = new RecordSet();
                    // In batch mode the box-level data set is saved; otherwise the plain
                    // allocation set is saved, so the mode must not change while a generation is
                    // running.
                    DataSetHelper.saveToRecordSet(
                            batchAllocating ? allocTdDataSet : allocDataSet2,
                            allocatedRecordSet, true, null);
                    RecordSet costRecordSet = new RecordSet();
                    DataSetHelper.saveToRecordSet(destDataSet,
                            costRecordSet, true, null);
                    PurchaseApplicationResolveUnit unit = (PurchaseApplicationResolveUnit) (new RMIProxy(Consumer
                            .getDefaultConsumer().getSession()))
                            .newStub(PurchaseApplicationResolveUnit.class);
                    if (unit.generatePua(unitId, docNumbers, params,
                            costRecordSet, allocatedRecordSet, message)) {
                        return null;
                    } else {
                        // A false result is turned into a RemoteException carrying the server
                        // message, so the worker's failure handling shows it and the hook is not
                        // reached.
                        throw new RemoteException((String) message.value);
                    }
                }
            }

            wireWorker.setWorker(new Worker());

            class Hook implements WireWorker.Hook {
                public void hook(Object result) {
                    // The hook, corrector and resumer are cleared first because the same
                    // wireWorker is shared with other actions, and leftover callbacks would run
                    // again on their next start.
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    try {
                        // After a successful generation the count is reset to one and the action
                        // button is clicked to reload; the done message is shown even if that
                        // reload throws.
                        countText = BigDecimal.ONE.toString();
                        actionButton.doClick();
                    } finally {
                        JOptionPane.showMessageDialog(PurchaseApplicationAllocatingFrame.this,
                                DataModel.getDefault().getSentence("MSG_DONE"),
                                getTitle(), 1);
                    }
                }
            }

            wireWorker.setHook(new Hook());
            wireWorker.start();
        }
    }
    private class ResultDeleteAction extends AbstractAction {
        public ResultDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent event) {
            boolean destroy = false;
            // Outside the initialized state, editing is opened only for this action and closed
            // again in the finally block, even when a deletion throws.
            if (!initialized) {
                enableEditing();
                destroy = true;
            }
            try {
                long[] rows;
                // With more than one row selected, every selected view index is turned into a
                // stable internal row id by moving the cursor to it; otherwise only the current
                // row is deleted.
                if (resultTable.getSelectedRowCount() > 1) {
                    int[] selectedRows = resultTable.getSelectedRows();
                    rows = new long[selectedRows.length];
                    for(int i = 0; i < selectedRows.length; i++) {
                        resultTable.getDataSet().goToRow(selectedRows[i]);
                        rows[i] = resultTable.getDataSet().getInternalRow();
                    }
                } else {
                    rows = new long[] {resultTable.getDataSet().getInternalRow()};
                }
                // With allocating set, the allocation data sets are refiltered before the
                // deletions and again after allocating is cleared, so their filters see the
                // deletions as one batch rather than row by row.
                allocating = true;
                allocDataSet.refilter();
                allocDataSet3.refilter();
                for(long row: rows) {
                    resultTable.getDataSet().goToInternalRow(row);
                    // Each selected row is deleted by its internal row id, captured before any
                    // deletion, because deleting a row shifts the visible indexes of the rows
                    // after it.
                    resultTable.getDataSet().deleteRow();
                }
                allocating = false;
                allocDataSet.refilter();
                allocDataSet3.refilter();
            } finally {
                updateActionStates();
                if (destroy) {
                    disableEditing();
                }
            }
        }
    }
    private class ResultClearAction extends AbstractAction {
        public ResultClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent event) {
            // The clear action uses the same allocating bracket around the refilters as the
            // single-row delete, so it must stay in step with that action.
            allocating = true;
            allocDataSet.refilter();
            allocDataSet3.refilter();
            resultTable.getDataSet().deleteAllRows();
            allocating = false;
            allocDataSet.refilter();
            allocDataSet3.refilter();
            updateActionStates();
        }
    }

    private class GroupDataSetNavigationListener implements NavigationListener {
        public void navigated(NavigationEvent e) {
            // While suppressEvents is set, cursor moves in the group table are ignored, so
            // refiltering or deleting during a bulk change does not start a nested refilter.
            if (PurchaseApplicationAllocatingFrame.this.suppressEvents) {
                return;
            }
            // The first refilter runs with allocating set; a second refilter, with allocating
            // cleared, happens only when at least one grouping checkbox is ticked.
            PurchaseApplicationAllocatingFrame.this.allocating = true;
            PurchaseApplicationAllocatingFrame.this.detailTable.getDataSet().refilter();
            PurchaseApplicationAllocatingFrame.this.allocating = false;

            if (!PurchaseApplicationAllocatingFrame.this.puaCheck.isSelected()
                    && !PurchaseApplicationAllocatingFrame.this.allocateNewCheckBox
                    .isSelected()
                    && !PurchaseApplicationAllocatingFrame.this.prodCheckBox.isSelected()) {
                return;
            }

            PurchaseApplicationAllocatingFrame.this.detailTable.getDataSet().refilter();
            updateActionStates();
        }
    }

    private class GroupCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            if (PurchaseApplicationAllocatingFrame.this.suppressEvents) {
                return;
            }
            PurchaseApplicationAllocatingFrame.this.allocating = true;

            // In auto mode the detail rows are grouped by product class code; otherwise they are
            // grouped by product code.
            String prodDataIndex = (autoCheckBox.isSelected()) ? "PROD_CLS_CODE" //$NON-NLS-1$
                    : "PROD_CODE"; //$NON-NLS-1$

            // Visibility in the detail set is the reverse of the grouping set: a column that
            // becomes a grouping key is hidden from the details, and the group table shows it
            // instead.
            if (!PurchaseApplicationAllocatingFrame.this.batchAllocating) {
                allocDataSet.getColumn("PUA_NUM").setVisible(
                        PurchaseApplicationAllocatingFrame.this.puaCheck.isSelected() ? 0 : 1);
                allocDataSet.getColumn(prodDataIndex).setVisible(
                        PurchaseApplicationAllocatingFrame.this.prodCheckBox.isSelected() ? 0 : 1);
                allocDataSet.getColumn("JOB_DOC_NUM").setVisible(
                        PurchaseApplicationAllocatingFrame.this.allocateNewCheckBox.isSelected() ? 0 : 1);
            } else {
                allocBxiDataSet.getColumn("PUA_NUM").setVisible(
                        PurchaseApplicationAllocatingFrame.this.puaCheck.isSelected() ? 0 : 1);
                allocBxiDataSet.getColumn("PROD_CLS_ID").setVisible(
                        PurchaseApplicationAllocatingFrame.this.prodCheckBox.isSelected() ? 0 : 1);
                allocBxiDataSet.getColumn("JOB_DOC_NUM").setVisible(
                        PurchaseApplicationAllocatingFrame.this.allocateNewCheckBox.isSelected() ? 0 : 1);
            }

            allocationData.getColumn("PUA_NUM").setVisible(
                    PurchaseApplicationAllocatingFrame.this.puaCheck.isSelected() ? 1 : 0);
            allocationData.getColumn(prodDataIndex).setVisible(
                    PurchaseApplicationAllocatingFrame.this.prodCheckBox.isSelected() ? 1 : 0);
            allocationData.getColumn("JOB_DOC_NUM").setVisible(
                    PurchaseApplicationAllocatingFrame.this.allocateNewCheckBox.isSelected() ? 1 : 0);

            // The tables are detached and then reattached, so they rebuild their columns after the
            // visibility changes above.
            groupTable.setDataSet(null);
            groupTable.setDataSet(allocationData);

            if (autoCheckBox.isSelected()) {
                detailTable.setDataSet(null);
                if (PurchaseApplicationAllocatingFrame.this.batchAllocating) {
                    allocBoxDataSet.setDataSet(allocBxiDataSet);
                    detailTable.setDataSet(allocBoxDataSet);
                } else {
                    // Pending edits are posted before the auto-mode view is bound to allocDataSet,
                    // so the grouped view starts from committed rows.
                    allocDataSet.post();
                    allocDataSet3.setDataSet(allocDataSet);
                    detailTable.setDataSet(allocDataSet3);
                }
            } else {
                detailTable.setDataSet(null);
                detailTable.setDataSet(allocDataSet);
            }
            refreshSelection();

            PurchaseApplicationAllocatingFrame.this.allocating = false;
            detailTable.getDataSet().refilter();

            updateActionStates();
        }
    }

    private class MfrAsVenderCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            boolean destroy = false;
            if (!PurchaseApplicationAllocatingFrame.this.initialized) {
                enableEditing();
                destroy = true;
            }
            // Ticking this box blanks the vendor columns in every vendor row and copies the
            // manufacturer id, number and name into the vendor fields of every result row;
            // unticking it changes no data and only refreshes the vendor columns.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                venderTable.getDataSet().first();
                // The loop walks by row count from first() with next(), so it assumes that
                // clearing fields does not filter rows out of view partway through the loop.
                for (int row = 0; row < venderTable.getDataSet().rowCount(); row++) {
                    venderTable.getDataSet().setAssignedNull("VENDER_ID");  //$NON-NLS-1$
                    venderTable.getDataSet().setAssignedNull("VENDER_NUM"); //$NON-NLS-1$
                    venderTable.getDataSet().setAssignedNull("VENDER_NAME"); //$NON-NLS-1$
                    venderTable.getDataSet().next();
                }
                resultTable.getDataSet().first();
                for (int row = 0; row < resultTable.getDataSet().rowCount(); row++) {
                    resultTable.getDataSet().setBigDecimal("VENDER_ID",  //$NON-NLS-1$
                            resultTable.getDataSet().getBigDecimal("MFR_ID")); //$NON-NLS-1$
                    resultTable.getDataSet().setString("VENDER_NUM",  //$NON-NLS-1$
                            resultTable.getDataSet().getString("MFR_NUM")); //$NON-NLS-1$
                    resultTable.getDataSet().setString("VENDER_NAME",  //$NON-NLS-1$
                            resultTable.getDataSet().getString("MFR_NAME")); //$NON-NLS-1$
                    resultTable.getDataSet().next();
                }
            }

            refreshVenderColumns();
            if (destroy)
                disableEditing();
        }
    }

    private class ProcessingShieldCheckActionListener implements
            java.awt.event.ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (shieldCheck.isSelected()) {
                filterPanel.setVisible(true);
            } else {
                filterPanel.setVisible(false);
            }
        }
    }

    private class ResultBxiTdDataSetRowFilterListener implements RowFilterListener {
        public void filterRow(ReadRow row, RowFilterResponse response) {
            // A result row is shown only when it matches the criteria currently set in
            // resultFilterPanel.
            if (resultFilterPanel.match(row)) {
                response.add();
            } else {
                response.ignore();
            }
        }
    }

    private class ResultBxiDataSetEditListener extends EditAdapter {
        /**
         * Before a box result row is removed, its box quantity is taken back out of the matching
         * detail row and out of the cached record set, so both agree with the results that remain.
         */
        public void deleting(DataSet set) throws Exception {
            Boolean suppress = suppressEvents;
            // suppressEvents is saved and restored in finally, so a nested delete or a thrown
            // exception cannot leave events switched off for the rest of the frame.
            suppressEvents = true;
            try {
                BigDecimal qty = set.getBigDecimal("BOX"); //$NON-NLS-1$
                DataRow row = new DataRow(allocBoxDataSet, new String[]{
                                "UNIT_ID", "PUA_NUM", "JOB_DOC_NUM", "PROD_CLS_ID", "COLOR_ID",
                                "EDITION", "EGN_STR"});
                row.setBigDecimal("UNIT_ID", set.getBigDecimal("UNIT_ID"));
                row.setString("PUA_NUM", set.getString("PUA_NUM"));
                row.setString("JOB_DOC_NUM", set.getString("JOB_DOC_NUM"));
                row.setBigDecimal("PROD_CLS_ID", set
                        .getBigDecimal("PROD_CLS_ID"));
                row.setBigDecimal("COLOR_ID", set.getBigDecimal("COLOR_ID"));
                row.setString("EDITION", set.getString("EDITION"));
                row.setString("EGN_STR", set.getString("EGN_STR"));
                // The match uses unit, application, job document, product class, color, edition
                // and EGN_STR; when a matching row is found, its allocated box count is cleared.
                if (allocBoxDataSet.locate(row,
                        32)) {
                    allocBoxDataSet.setAssignedNull("ALLOC_BOX");
                }

                // This lookup leaves out JOB_DOC_NUM, so it finds the first record that matches on
                // the other six keys.
                int position = recordSets[1].locate(
                        0, new String[]{
                                "UNIT_ID", "PUA_NUM", "PROD_CLS_ID", "COLOR_ID",
                                "EDITION", "EGN_STR"}, new Object[]{
                                set.getBigDecimal("UNIT_ID"),
                                set.getString("PUA_NUM"),
                                set.getBigDecimal("PROD_CLS_ID"),
                                set.getBigDecimal("COLOR_ID"),
                                set.getString("EDITION"),
                                set.getString("EGN_STR")},
                        0);
                // A negative position means no record matched, and the cached total is left
                // unchanged.
                if (position >= 0) {
                    recordSets[1].getRecord(position)
                            .getField("ALLOC_BOX").setNumber(
                            recordSets[1].getRecord(position)
                                    .getField("ALLOC_BOX").getNumber()
                                    .subtract(qty));
                }
            } finally {
                suppressEvents = suppress;
            }
        }
    }

    private class ResultBxiTdDataSetDataChangeListener extends DataChangeAdapter {
        public void dataChanged(DataChangeEvent event) {
            if (PurchaseApplicationAllocatingFrame.this.suppressEvents) {
                return;
            }
            updateActionStates();
        }
    }
}
