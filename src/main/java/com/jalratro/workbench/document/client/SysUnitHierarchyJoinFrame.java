/*
 * Shows the units recruited under the logged-in owner in the hierarchy picked in the combo box,
 * and recruits or dismisses units through SysUnitHierarchy. members holds the records behind the
 * table rows in the same order, so a selected row maps straight to its record. Remote changes run
 * on the single WireWorker, which refreshes the table after the work and shows failures in a
 * message dialog.
 */
package com.jalratro.workbench.document.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.FunctionFrame;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.math.BigDecimal;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The units under the logged-in owner in the unit hierarchies the owner belongs to: chosen units of
 * the owner join a hierarchy directly under the owner (recruit), and a member without members of its
 * own leaves it (dismiss).
 */
public class SysUnitHierarchyJoinFrame extends FunctionFrame {
    private static final String[] COLUMNS = {"UNIT_NUM", "UNIT_CODE", "UNIT_NAME", "HIERARCHY"};

    /**
     * Read once when the frame is built; every load and change uses this owner.
     */
    private final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    private final JComboBox<String> hierarchies = new JComboBox<String>();
    private final DefaultTableModel model = new DefaultTableModel(0, COLUMNS.length) {
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTable table = new JTable(model);
    /**
     * Replaced by each refresh. Row i of the table is record i here, and dismiss relies on that.
     */
    private RecordSet members;
    private final WireWorker worker = new WireWorker();

    public SysUnitHierarchyJoinFrame() {
        String[] captions = new String[COLUMNS.length];
        for (int i = 0; i < COLUMNS.length; i++) {
            captions[i] = DataModel.getDefault().getCaption(COLUMNS[i]);
        }
        model.setColumnIdentifiers(captions);
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(hierarchies);
        JButton recruit = new JButton(DataModel.getDefault().getCaption("ADD"));
        recruit.addActionListener(e -> recruit());
        JButton dismiss = new JButton(DataModel.getDefault().getCaption("DELETE"));
        dismiss.addActionListener(e -> dismiss());
        top.add(recruit);
        top.add(dismiss);
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        setTitle(DataModel.getDefault().getCaption("SYS_UNIT_HIER"));
        RecordSet joined = SysUnitHierarchyHelper.getJoinedRecordSet(ownerId);
        // The combo lists hierarchy ids. Its listener is added only after filling, so filling
        // cannot trigger a load; the explicit refresh below loads the selected hierarchy.
        for (int i = 0; i < joined.recordCount(); i++) {
            hierarchies.addItem(joined.getRecord(i).getField("UNIT_HIER_ID").getString());
        }
        hierarchies.addActionListener(e -> refresh());
        setSize(640, 420);
        refresh();
    }

    private String hierarchy() {
        return (String) hierarchies.getSelectedItem();
    }

    private void refresh() {
        model.setRowCount(0);
        // With no hierarchy the table stays empty and members keeps its previous value.
        if (hierarchy() == null) {
            return;
        }
        members = Remote.rows((records, message) -> Remote.stub(SysUnitHierarchy.class).listRecruited(hierarchy(),
            ownerId, records, message));
        for (int i = 0; i < members.recordCount(); i++) {
            Object[] row = new Object[COLUMNS.length];
            for (int c = 0; c < COLUMNS.length; c++) {
                row[c] = members.getRecord(i).getField(COLUMNS[c]).getString();
            }
            model.addRow(row);
        }
    }

    private void run(WireWorker.Worker work) {
        worker.setWorker(work);
        worker.setHook(result -> refresh());
        worker.setCorrector(error -> JOptionPane.showMessageDialog(this, error.getMessage(), getTitle(),
            JOptionPane.ERROR_MESSAGE));
        worker.start();
    }

    private void recruit() {
        // Without a hierarchy nothing is chosen. Otherwise any valid units of the owner may be
        // picked, several at once.
        RecordSet chosen = hierarchy() == null ? null
            : SysOwnerUnitSelectDialog.select(this, ownerId, null, null, true, true);
        if (chosen == null) {
            return;
        }
        // The id is captured before the work starts, so changing the combo during the run does not
        // redirect it.
        String unitHierId = hierarchy();
        run(() -> {
            // The first failing unit throws and stops the loop; calls already sent for earlier
            // units are not undone here.
            for (int i = 0; i < chosen.recordCount(); i++) {
                call(unitHierId, chosen.getRecord(i), true);
            }
            return null;
        });
    }

    private void dismiss() {
        int index = table.getSelectedRow();
        if (index < 0) {
            return;
        }
        // The record is taken before running, because the refresh that the worker triggers
        // replaces members.
        Record member = members.getRecord(index);
        String unitHierId = hierarchy();
        run(() -> {
            call(unitHierId, member, false);
            return null;
        });
    }

    private void call(String unitHierId, Record unit, boolean recruiting) throws Exception {
        VariantHolder<String> message = new VariantHolder<String>();
        SysUnitHierarchy stub = Remote.stub(SysUnitHierarchy.class);
        BigDecimal unitId = unit.getField("UNIT_ID").getNumber();
        // recruit also sends ownerId, while dismiss sends only the unit. A false answer becomes an
        // Exception carrying the message, which the worker's error dialog shows.
        if (!(recruiting ? stub.recruit(unitHierId, unitId, ownerId, message) : stub.dismiss(unitHierId, unitId, message))) {
            throw new Exception(message.value);
        }
    }
}
