/*
 * Modal Swing dialog over an address RecordSet: show loads the rows through a Store, then blocks
 * until the dialog closes and returns the result that accept filled. The table model reads and
 * writes the RecordSet directly, so edits, adds and deletes change the rows in place, and accept
 * turns them into a delta for Store.save.
 */
package com.jalratro.workbench.document.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * The address list of a unit or personnel (rows ADDR_NUM, ADDRESS, DISTRICT, CITY, PROVINCE, POSTCODE,
 * LM_NAME, TEL_NUM, DFLT 'T' for the default one). In edit mode rows can be added, removed and (manual)
 * typed over, and OK saves them; in choose mode OK returns the selected row.
 */
class AddressDialog extends JDialog {
    /**
     * Column order of the table; the same names are the field keys on each record and the keys of
     * the returned map, and ADDR_NUM is not among them.
     */
    static final String[] COLUMNS = {"ADDRESS", "DISTRICT", "CITY", "PROVINCE", "POSTCODE", "LM_NAME", "TEL_NUM", "DFLT"};

    /**
     * Source and sink of the rows: load fills the holder with a RecordSet and save receives the
     * delta built from the edited rows, each answering false with a reason.
     */
    interface Store {
        boolean load(VariantHolder<Object> records, VariantHolder<String> message);

        boolean save(DeltaRecordSet changes, VariantHolder<String> message);
    }

    private final RecordSet rows;
    private final JTable table = new JTable();
    /**
     * Stays null unless accept finishes, which is how show tells OK from Cancel or a closed
     * window.
     */
    private HashMap<String, Object> result;

    private AddressDialog(Component parent, String title, RecordSet rows, boolean editable, boolean manual,
            Store store) {
        // A Window parent is used directly as owner, another component gives its ancestor window,
        // and null gives an ownerless dialog; APPLICATION_MODAL makes setVisible block in show.
        super(parent instanceof Window ? (Window) parent : parent == null ? null : SwingUtilities.getWindowAncestor(parent),
            title, ModalityType.APPLICATION_MODAL);
        this.rows = rows;
        table.setModel(new AbstractTableModel() {
            public int getRowCount() {
                return AddressDialog.this.rows.recordCount();
            }

            public int getColumnCount() {
                return COLUMNS.length;
            }

            public String getColumnName(int column) {
                return DataModel.getDefault().getCaption("SYS_UNIT_ADDR." + COLUMNS[column]);
            }

            public Object getValueAt(int row, int column) {
                return AddressDialog.this.rows.getRecord(row).getField(COLUMNS[column]).getString();
            }

            // Cells can be typed over only when the dialog is both editable and manual; otherwise
            // rows change only through the buttons.
            public boolean isCellEditable(int row, int column) {
                return editable && manual;
            }

            public void setValueAt(Object value, int row, int column) {
                AddressDialog.this.rows.getRecord(row).getField(COLUMNS[column]).setString((String) value);
            }
        });
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        if (editable) {
            JButton add = new JButton(DataModel.getDefault().getCaption("ADD"));
            add.addActionListener(e -> {
                Record record = rows.append();
                BigDecimal next = BigDecimal.ONE;
                // Example: existing ADDR_NUM values 1, 4 and 2 give 5; the loop stops before the
                // appended record, whose number is still unset, and an empty list yields 1.
                for (int i = 0; i < rows.recordCount() - 1; i++) {
                    next = next.max(rows.getRecord(i).getField("ADDR_NUM").getNumber().add(BigDecimal.ONE));
                }
                record.getField("ADDR_NUM").setNumber(next);
                record.getField("DFLT").setString(rows.recordCount() == 1 ? "T" : "F");
                ((AbstractTableModel) table.getModel()).fireTableDataChanged();
            });
            JButton delete = new JButton(DataModel.getDefault().getCaption("DELETE"));
            delete.addActionListener(e -> {
                if (table.getSelectedRow() >= 0) {
                    rows.delete(table.getSelectedRow());
                    ((AbstractTableModel) table.getModel()).fireTableDataChanged();
                }
            });
            buttons.add(add);
            buttons.add(delete);
        }
        JButton ok = new JButton(DataModel.getDefault().getCaption("OK"));
        // The constructor's editable flag decides the mode, so show called with editing true but
        // editable false takes the choose branch here and needs a selected row.
        ok.addActionListener(e -> accept(editable, store));
        JButton cancel = new JButton(DataModel.getDefault().getCaption("CANCEL"));
        cancel.addActionListener(e -> dispose());
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(760, 320);
        setLocationRelativeTo(parent);
    }

    private static HashMap<String, Object> values(Record record) {
        HashMap<String, Object> values = new HashMap<String, Object>();
        for (String column : COLUMNS) {
            values.put(column, record.getField(column).getString());
        }
        return values;
    }

    private void accept(boolean editing, Store store) {
        // Commits a cell still being typed into; without this the last edit would be missing from
        // rows and from the delta.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        if (editing) {
            VariantHolder<String> message = new VariantHolder<String>();
            DeltaRecordSet changes = new DeltaRecordSet();
            // With no store or an empty delta, save is skipped and the dialog still closes with a
            // result.
            RecordSetHelper.saveToDeltaRecordSet(rows, changes);
            if (store != null && changes.recordCount() > 0 && !store.save(changes, message)) {
                // A refused save keeps the dialog open with the rows as edited, so the user can
                // correct them and retry.
                JOptionPane.showMessageDialog(this, message.value, getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }
            Record main = null;
            // Picks the first row, replaced by the last row whose DFLT is T. Example: rows F, T, T
            // give the third; rows F, F give the first.
            for (int i = 0; i < rows.recordCount(); i++) {
                if (main == null || "T".equals(rows.getRecord(i).getField("DFLT").getString())) {
                    main = rows.getRecord(i);
                }
            }
            // An emptied list still counts as OK: the result is an empty map, not null.
            result = main == null ? new HashMap<String, Object>() : values(main);
        } else if (table.getSelectedRow() >= 0) {
            result = values(rows.getRecord(table.getSelectedRow()));
        } else {
            // Choose mode with no selection ignores OK and leaves the dialog open.
            return;
        }
        dispose();
    }

    /** Shows the addresses; gives the default (edit) or chosen address's values, or null when cancelled. */
    static HashMap show(Component parent, String title, boolean editing, boolean editable,
            boolean manual, Store store) {
        VariantHolder<Object> records = new VariantHolder<Object>(new RecordSet());
        VariantHolder<String> message = new VariantHolder<String>();
        // A failed load shows the message and returns null without building the dialog, the same
        // value a cancel gives.
        if (!store.load(records, message)) {
            JOptionPane.showMessageDialog(parent, message.value, title, JOptionPane.ERROR_MESSAGE);
            return null;
        }
        AddressDialog dialog = new AddressDialog(parent, title, (RecordSet) records.value, editing && editable, manual,
            editing ? store : null);
        dialog.setVisible(true);
        return dialog.result;
    }
}
