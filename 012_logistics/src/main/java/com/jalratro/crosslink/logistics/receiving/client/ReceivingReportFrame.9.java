package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.awt.Component;
import java.math.BigDecimal;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;

/**
 * Master-detail frame for receiving reports whose tab, button and action availability follows the
 * current master row's box flags, progress, suspension and the user's warehouse permissions.
 */
public class ReceivingReportFrame extends MasterDetailFrame {

    private JdbButton grnNumButton;
    private JdbTextField grnNumField;
    private ProductInputPanel damagedProductInputPanel;
    private ProductBxiInputPanel bxiProcProductInputPanel;
    private JLabel infoLabel2;
    private JComboBox bxiComboBox;
    private JTextField bxiDamageTypeField;
    private JTextField bxiDamageReasonField;
    private JPanel bxiPanel;
    private JdbTable boxTable;
    private JComboBox acceptedComboBox;
    private JTextField damageTypeField;
    private JTextField damageReasonField;
    private JPanel boxPanel3;
    private JPanel boxPanel2;
    private JPanel boxSpreadPanel;
    private JButton actionButton;
    private JButton boxButton;
    private JButton acceptRecordButton;    
    private JCheckBox uidEnabledCheckBox;
    private boolean acptBoxOverrideAllowed = false;

    private boolean boxCheckEnabled;
    private boolean acceptEnabled;
    private Vector<Component> enabledComponents;

    private TableColumn dmgTypeColumn = null;
    private int dmgTypeIndex = -1;
    private TableColumn dmgReasonColumn = null;
    private int dmgReasonIndex = -1;

    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();   

    @Override
    protected void showRowStatus() {
        boolean boxEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
        boolean boxScheduled = BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"));

        // If the box-item tab is about to be disabled while selected, the selection moves to the
        // main detail tab first so no disabled tab stays shown.
        if (!boxEnabled && detailPane.getSelectedComponent() == bxiPanel) {
            detailPane.setSelectedComponent(detailPanel);
        }
        if (boxEnabled) {
            detailPane.setEnabledAt(detailPane.indexOfComponent(boxSpreadPanel), acptBoxOverrideAllowed);
        }

        detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel), boxEnabled || boxScheduled);

        // Same rule for the third box tab when no box is scheduled.
        if (!boxScheduled && detailPane.getSelectedComponent() == boxPanel3) {
            detailPane.setSelectedComponent(detailPanel);
        }
        detailPane.setEnabledAt(detailPane.indexOfComponent(boxPanel3), boxScheduled);
        // This overrides the earlier setting made at line 71, so the spread tab ends up enabled
        // only with override allowed and either box flag set.
        detailPane.setEnabledAt(detailPane.indexOfComponent(boxSpreadPanel),
                                acptBoxOverrideAllowed && (boxEnabled || boxScheduled));

        // Action and accept-record buttons need box checking, box items enabled and no box
        // schedule; the box button needs accepting allowed and a schedule.
        actionButton.setEnabled(boxCheckEnabled && boxEnabled && !boxScheduled);
        acceptRecordButton.setEnabled(boxCheckEnabled && boxEnabled && !boxScheduled);        
        boxButton.setEnabled(acceptEnabled && boxScheduled);

        // With override allowed, the editable components are the box-item damage fields when box
        // items are enabled, otherwise the plain damage fields.
        if (acptBoxOverrideAllowed) {
            enabledComponents = new Vector<Component>(3);
            if (boxEnabled) {
                enabledComponents.add(bxiDamageTypeField);
                enabledComponents.add(bxiDamageReasonField);
                enabledComponents.add(bxiComboBox);
                enabledComponents.add(bxiProcProductInputPanel);
            } else {
                enabledComponents.add(damageTypeField);
                enabledComponents.add(damageReasonField);
                enabledComponents.add(acceptedComboBox);
                enabledComponents.add(damagedProductInputPanel);
            }
        }

        if (boxScheduled) {
            // Walking from the last column down keeps lower indexes valid while columns are
            // removed; each removed column and its view index are kept so it can be put back
            // later.
            for (int i = boxTable.getColumnModel().getColumnCount() - 1;
                 i >= 0;
                 i--) {
                TableColumn column = boxTable.getColumnModel().getColumn(i);

                if (column.getIdentifier().equals("DMG_TYPE_DESC")) {
                    dmgTypeColumn = column;
                    dmgTypeIndex = i;

                    boxTable.getColumnModel().removeColumn(column);
                } else if (column.getIdentifier().equals("DMG_RSN_DESC")) {
                    dmgReasonColumn = column;
                    dmgReasonIndex = i;

                    boxTable.getColumnModel().removeColumn(column);
                }
            }
        } else {
            // Add column in sequence.
            
            TableColumn[] columns = null;
            int[] indexes = null;

            // Columns are restored lowest index first, so moving one to its saved index does not
            // shift the column restored after it.
            if (dmgTypeColumn != null || dmgReasonColumn != null) {
                if (dmgTypeColumn != null && dmgReasonColumn != null) {
                    if (dmgTypeIndex < dmgReasonIndex) {
                        columns = new TableColumn[] {dmgTypeColumn, dmgReasonColumn};
                        indexes = new int[] {dmgTypeIndex, dmgReasonIndex};
                    } else {
                        columns = new TableColumn[] {dmgReasonColumn, dmgTypeColumn};
                        indexes = new int[] {dmgReasonIndex, dmgTypeIndex};
                    }
                } else if (dmgTypeColumn != null) {
                    columns = new TableColumn[] {dmgTypeColumn};
                    indexes = new int[] {dmgTypeIndex};
                } else {
                    columns = new TableColumn[] {dmgReasonColumn};
                    indexes = new int[] {dmgReasonIndex};
                }
            }

            if (columns != null) {
                for (int i = 0; i < columns.length; i++) {
                    TableColumn column = columns[i];
                    int index = indexes[i];

                    boolean flag = false;

                    // A column is added only when no column with the same identifier is present,
                    // so repeated calls while no box is scheduled never add duplicates.
                    for (int j = boxTable.getColumnModel().getColumnCount() - 1;
                         j >= 0;
                         j--) {
                        if (boxTable.getColumnModel().getColumn(j).getIdentifier().
                            equals(column.getIdentifier())) {
                            flag = true;

                            break;
                        }
                    }

                    if (!flag) {
                        boxTable.getColumnModel().addColumn(column);

                        // addColumn appends at the end; the column is moved back to its saved
                        // index only when that index is inside the current column count, otherwise
                        // it stays last.
                        if (index < boxTable.getColumnModel().getColumnCount()) {
                            boxTable.getColumnModel().moveColumn(boxTable.getColumnModel().
                                                                 getColumnCount() - 1,
                                                                 index);
                        }
                    }
                }
            }
        }

        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        infoLabel2.setVisible(suspended);

        BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");

        boolean confirmable = false, redoable = false, suspendable = false,
                resumable = false;

        // The GRN number can be edited and looked up only while the record is being modified.
        grnNumField.setEditable(isModified());
        grnNumButton.setEnabled(isModified());

        VariantHolder msg = new VariantHolder();

        // While modified, all four flags stay false, so every workflow action is disabled during
        // editing.
        if (!isModified()) {
            if (listTable.getSelectedRowCount() > 1) {
                // The selected rows are visited by moving the master cursor, so loading state is
                // raised and data set events are switched off to keep these moves from firing
                // row-change handling; the finally block restores the cursor, events and the
                // previous flag even if a check throws.
                boolean masterLoading = this.masterLoading;
                this.masterLoading = true;
                masterDataSet.enableDataSetEvents(false);

                int row = masterDataSet.getRow();

                try {
                    int[] rows = listTable.getSelectedRows();

                    // Each flag starts true and is AND-ed across every selected row, so an action
                    // is enabled only when it applies to all selected reports; one suspended row
                    // disables confirm, redo and suspend for the whole selection.
                    confirmable = true;
                    redoable = true;
                    suspendable = true;
                    resumable = true;

                    for (int crow : rows) {
                        masterDataSet.goToRow(crow);

                        BigDecimal cWarehId = masterDataSet.
                                              getBigDecimal("WAREH_ID");
                        String cProgress = masterDataSet.getString("PROGRESS");
                        boolean cSuspended = BoolStr.getBoolean(masterDataSet.
                                getString("SUSPENDED"));

                        // Progress "PG" allows confirm and "CN" allows redo; each permission is
                        // checked against that row's own warehouse, not the current row's.
                        confirmable = confirmable && cProgress.equals("PG") &&
                                      !cSuspended &&
                                      SysUserPaHelper.validate(null,
                                "RECEIVING_REPORT_CONFIRM", cWarehId, msg);
                        redoable = redoable && cProgress.equals("CN") &&
                                   !cSuspended &&
                                   SysUserPaHelper.validate(null,
                                "RECEIVING_REPORT_REDO", cWarehId, msg);
                        suspendable = suspendable && !cSuspended &&
                                      SysUserPaHelper.validate(null,
                                "RECEIVING_REPORT_SUSPEND", cWarehId, msg);
                        resumable = resumable && cSuspended &&
                                    SysUserPaHelper.validate(null,
                                "RECEIVING_REPORT_RESUME", cWarehId, msg);
                    }
                } finally {
                    masterDataSet.goToRow(row);
                    masterDataSet.enableDataSetEvents(true);
                    this.masterLoading = masterLoading;
                }
            } else {
                confirmable = progress.equals("PG") && !suspended &&
                              SysUserPaHelper.validate(null,
                        "RECEIVING_REPORT_CONFIRM", warehId, msg);
                redoable = progress.equals("CN") && !suspended &&
                           SysUserPaHelper.validate(null,
                        "RECEIVING_REPORT_REDO", warehId, msg);
                suspendable = !suspended &&
                              SysUserPaHelper.validate(null,
                        "RECEIVING_REPORT_SUSPEND", warehId, msg);
                resumable = suspended &&
                            SysUserPaHelper.validate(null,
                        "RECEIVING_REPORT_RESUME", warehId, msg);
            }
        }

        // The enabled state is set to the opposite value first and then to the wanted one, so the
        // final call always differs from the previous state and listeners see a change.
        confirmAction.setEnabled(!confirmable);

        confirmAction.setEnabled(confirmable);
        redoAction.setEnabled(!redoable);

        redoAction.setEnabled(redoable);
        suspendAction.setEnabled(!suspendable);

        suspendAction.setEnabled(suspendable);
        resumeAction.setEnabled(!resumable);

        resumeAction.setEnabled(resumable);
        
        // The UID option can change only on a new row or a report still in progress "PG".
        uidEnabledCheckBox.setEnabled(masterDataSet != null && (masterDataSet.isEditingNewRow() || masterDataSet.getString("PROGRESS").equals("PG")));
    }

    @Override
    protected void showStatus() {
        super.showStatus();

        // With no rows and no new row being edited, all workflow actions are switched off after
        // the base status update.
        if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
            confirmAction.setEnabled(false);
            redoAction.setEnabled(false);
            suspendAction.setEnabled(false);
            resumeAction.setEnabled(false);
        }
    }
}
