/*
 * Shows rows in a modal dialog and returns the ones the user picks. pick() builds the dialog and
 * blocks in setVisible(true) until the dialog closes, then returns result. The table model reads
 * from shown, a filtered view of rows that refilter() rebuilds on every edit of the find field.
 * accept() copies the selected shown rows into result before disposing, so Cancel or closing the
 * window leaves result null.
 */
package com.jalratro.workbench.config.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

/**
 * The selection dialog behind the workbench's select dialogs: a table of rows, narrowed as the user
 * types (any shown column containing the text), with OK and Cancel. Returns the chosen rows in a
 * RecordSet of the rows' format, or null when cancelled or nothing was chosen.
 */
public class PickDialog extends JDialog {
    /**
     * The full list; it is never changed here, only filtered into shown.
     */
    private final RecordSet rows;
    private final String[] columns;
    /**
     * The rows the table displays, in the order of rows; table row i is shown.get(i).
     */
    private final ArrayList<Record> shown = new ArrayList<Record>();
    private final JTable table = new JTable();
    private final JTextField filter = new JTextField(20);
    /**
     * Stays null unless accept() finds a selection.
     */
    private RecordSet result;

    private PickDialog(Component parent, String title, RecordSet rows, String[] columns, boolean multiple) {
        // The owner is parent itself when parent is a Window, otherwise parent's window ancestor,
        // or no owner when parent is null.
        super(parent instanceof Window ? (Window) parent
            : parent == null ? null : SwingUtilities.getWindowAncestor(parent), title, ModalityType.APPLICATION_MODAL);
        this.rows = rows;
        this.columns = columns;
        table.setModel(new AbstractTableModel() {
            public int getRowCount() {
                return shown.size();
            }

            public int getColumnCount() {
                return PickDialog.this.columns.length;
            }

            public String getColumnName(int column) {
                // The column headers are the data model's captions for the field names.
                return DataModel.getDefault().getCaption(PickDialog.this.columns[column]);
            }

            public Object getValueAt(int row, int column) {
                return shown.get(row).getField(PickDialog.this.columns[column]).getString();
            }
        });
        table.setSelectionMode(multiple ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
            : ListSelectionModel.SINGLE_SELECTION);
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double-click accepts the selection that its first click made.
                if (e.getClickCount() == 2) {
                    accept();
                }
            }
        });
        // Any change to the document, whether typing, deleting or pasting, refilters the list.
        filter.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                refilter();
            }

            public void removeUpdate(DocumentEvent e) {
                refilter();
            }

            public void changedUpdate(DocumentEvent e) {
                refilter();
            }
        });
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel(DataModel.getDefault().getLabel("FIND")));
        top.add(filter);
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton(DataModel.getDefault().getCaption("OK"));
        ok.addActionListener(e -> accept());
        JButton cancel = new JButton(DataModel.getDefault().getCaption("CANCEL"));
        cancel.addActionListener(e -> dispose());
        bottom.add(ok);
        bottom.add(cancel);
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);
        // Pressing Enter in the dialog presses OK.
        getRootPane().setDefaultButton(ok);
        // The find field is still empty here, so this shows every row.
        refilter();
        setSize(560, 420);
        setLocationRelativeTo(parent);
    }

    private void refilter() {
        // Matching ignores case because both sides are upper-cased; for example, " ab " trims to
        // "AB" and matches a field "xAb1", which becomes "XAB1". An empty filter keeps every row.
        String text = filter.getText().trim().toUpperCase();
        shown.clear();
        for (int i = 0; i < rows.recordCount(); i++) {
            Record record = rows.getRecord(i);
            // A row is added once, at its first matching column; with no columns, no row is added.
            for (String column : columns) {
                if (record.getField(column).getString().toUpperCase().contains(text)) {
                    shown.add(record);
                    break;
                }
            }
        }
        ((AbstractTableModel) table.getModel()).fireTableDataChanged();
    }

    private void accept() {
        // These indexes point into shown: no row sorter is set, so the table's row numbers are the
        // same as shown's.
        int[] selected = table.getSelectedRows();
        if (selected.length > 0) {
            // The result takes the format of the source rows, so its records have the same fields.
            result = new RecordSet(rows.getFormat());
            result.setTrace(false);
            for (int index : selected) {
                // Appends a clone of each picked record rather than the record itself.
                result.append((Record) shown.get(index).clone());
            }
        }
        dispose();
    }

    /** Shows rows (columns = the field names shown) and returns the chosen ones, or null. */
    public static RecordSet pick(Component parent, String title, RecordSet rows, String[] columns,
            boolean multiple) {
        PickDialog dialog = new PickDialog(parent, title, rows, columns, multiple);
        // The dialog is modal, so this returns only after accept(), Cancel or closing the window
        // has disposed it.
        dialog.setVisible(true);
        return dialog.result;
    }
}
