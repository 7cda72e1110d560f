/*
 * Shows a modal dialog that asks for a method code, picked from a combo box, and free-text
 * remarks, then hands both back to the caller through a map. The static process method finds an
 * owner window, points resultValues at the caller's map and waits in setVisible until the dialog
 * closes. When the window first opens, ThisWindowListener runs fetchMethodRecords through the wire
 * worker and passes its result to applyMethodRecords, which fills methodDataSet and the combo.
 * ConfirmAction writes the choice into the shared map and sets confirmed; cancelling leaves both
 * empty and false.
 */
package com.jalratro.crosslink.logistics.monitor.client;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

public class DdfEventProcessDialog extends JDialog {
    private ConfirmAction confirmAction = new ConfirmAction();
    private CancelAction cancelAction = new CancelAction();
    /**
     * Runs the code-list load when the window opens; its hook receives whatever fetchMethodRecords
     * returned.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    private JPanel spacerPanel;
    private JPanel contentPanel;
    private JPanel infoPanel;
    private JPanel remarksPanel;
    private JPanel buttonPanel;
    private JLabel methodLabel;
    private JComboBox methodCombo;
    private JTextArea remarksArea;
    private JScrollPane remarksScrollPane;
    private JButton confirmButton;
    private JButton cancelButton;
    /**
     * Output map: process replaces this initial map with the caller's own, so what ConfirmAction
     * writes lands directly in the caller's map.
     */
    private HashMap<String, Object> resultValues = new HashMap<String, Object>();
    /**
     * Set to true only by ConfirmAction; process returns it after the modal dialog closes, so
     * cancelling or closing the window yields false.
     */
    boolean confirmed = false;
    /**
     * Receives a copy of the fetched code records in applyMethodRecords; created in
     * buildComponents so it exists before the load runs.
     */
    private StorageDataSet methodDataSet;

    @SuppressWarnings("unchecked")
    private Object fetchMethodRecords() throws Exception {
        RecordSet result = new RecordSet();
        result = SysCodeHelper.getRecordSet("DDF_STL_MTHD");

        return result;
    }

    /**
     * Copies the RecordSet into methodDataSet and rebuilds the combo model with one CodeValue per
     * record, in record order, pairing CODE with DESCRIPTION; ConfirmAction later reads the code
     * back from the selected entry. For records A/Alpha and B/Beta the combo holds exactly those
     * two entries and no blank one, and a DefaultComboBoxModel built from a non-empty Vector
     * starts with its first entry selected. An empty record set gives an empty combo with no
     * selection.
     */
    private void applyMethodRecords(Object result) throws Exception {
        DataSetHelper.loadFromRecordSet(methodDataSet, (RecordSet) result);

        Vector<CodeValue> vector = new Vector<CodeValue>();
        int methodNumber = 0;

        for (int i = 0; i < ((RecordSet) result).recordCount(); i++) {
            vector.add(
                    new CodeValue(((RecordSet) result).getRecord(i)
                            .getField("CODE").getString(), ((RecordSet) result)
                            .getRecord(i).getField("DESCRIPTION").getString()));
        }
        methodCombo.setModel(new DefaultComboBoxModel<CodeValue>(vector));

        methodCombo.setSelectedItem(methodNumber);
    }

    public DdfEventProcessDialog() {
        this.createDialog();
    }

    public DdfEventProcessDialog(Dialog root) {
        super(root);
        this.createDialog();
    }

    public DdfEventProcessDialog(Frame root) {
        super(root);
        this.createDialog();
    }

    /**
     * Shows the dialog modally and returns true only if the user confirmed. On true the given map
     * holds DDF_STL_MTHD, the chosen code as a String, and REMARKS, the text area contents;
     * otherwise the map is left empty. The owner is the component itself when it is a Dialog or
     * Frame, else its nearest such ancestor, else none.
     */
    public static boolean process(Component parentComponent,
            HashMap<String, Object> values) {
        DdfEventProcessDialog dialog;

        if (parentComponent instanceof Dialog) {
            dialog = new DdfEventProcessDialog((Dialog) parentComponent);
        } else if (parentComponent instanceof Frame) {
            dialog = new DdfEventProcessDialog((Frame) parentComponent);
        } else {
            // Walks up the container chain and stops at the first Dialog or Frame, or at null when
            // the component is not inside one.
            Container parent = parentComponent.getParent();

            while ((parent != null)
                    && !((parent instanceof Dialog) || (parent instanceof Frame))) {
                parent = parent.getParent();
            }

            if (parent != null) {
                if (parent instanceof Dialog) {
                    dialog = new DdfEventProcessDialog((Dialog) parent);
                } else {
                    dialog = new DdfEventProcessDialog((Frame) parent);
                }
            } else {
                dialog = new DdfEventProcessDialog();
            }
        }

        dialog.setLocationRelativeTo(parentComponent);

        dialog.resultValues = values;
        // Cleared before showing, so keys from an earlier call with the same map cannot survive a
        // cancel.
        dialog.resultValues.clear();
        // Blocks here because buildComponents made the dialog modal; execution resumes once either
        // action disposes the dialog or the window is closed.
        dialog.setVisible(true);

        return dialog.confirmed;
    }

    /**
     * setBounds gives an initial size, but pack then resizes the dialog to its components'
     * preferred sizes. A failure while building is only printed, so the dialog can still open with
     * whatever was built. The window listener added last starts the code-list load on first
     * opening.
     */
    public void createDialog() {
        this.setBounds(0, 0, 600, 400);

        try {
            this.buildComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.pack();
        HelpManager.getDefault().registerHelpKey(this.getRootPane(),
                this.getClass().getName());
        this.addWindowListener(new ThisWindowListener());
    }

    private void buildComponents() throws Exception {
        this.methodDataSet = new StorageDataSet();

        this.setModal(true);
        this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
                "PROCESSOR_OF"), DataModel.getDefault().getCaption(
                "DELIV_DIFF_EVT")));

        this.contentPanel = new JPanel();
        this.contentPanel.setLayout(new BorderLayout());
        this.getContentPane().add(this.contentPanel, BorderLayout.CENTER);

        this.infoPanel = new JPanel();
        this.infoPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));

        GridBagLayout layout = new GridBagLayout();
        // Columns 0 and 3 are minimum margins of 5 and 7 pixels. The label and combo sit in
        // columns 1 and 2, and the spacer in column 3 has weightx 1, so spare width goes to the
        // right and the pair stays left-aligned.
        layout.columnWidths = new int[] { 5, 0, 0, 7 };
        layout.rowHeights = new int[] { 0, 5, 0 };

        this.infoPanel.setLayout(layout);
        this.contentPanel.add(this.infoPanel, BorderLayout.NORTH);

        this.methodLabel = new JLabel();
        this.methodLabel.setText(DataModel.getDefault().getLabel(
                "DELIV_DIFF_EVT.DDF_STL_MTHD"));
        this.infoPanel.add(this.methodLabel, new GridBagConstraints(1, 0, 1, 1,
                0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        this.methodCombo = new JComboBox();
        this.infoPanel.add(this.methodCombo, new GridBagConstraints(2, 0, 1, 1,
                0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        this.spacerPanel = new JPanel();
        this.spacerPanel.setLayout(new BorderLayout());
        this.infoPanel.add(this.spacerPanel, new GridBagConstraints(3, 0, 1, 1,
                1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        this.remarksPanel = new JPanel();
        this.remarksPanel.setLayout(new BorderLayout());
        this.remarksPanel.setBorder(new TitledBorder(null, DataModel
                .getDefault().getCaption("DELIV_DIFF_EVT.REMARKS"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        this.contentPanel.add(this.remarksPanel, BorderLayout.CENTER);

        this.remarksScrollPane = new JScrollPane();
        this.remarksPanel.add(this.remarksScrollPane, BorderLayout.CENTER);

        this.remarksArea = new JTextArea();
        // These row and column counts set the preferred size that pack uses for the remarks area.
        this.remarksArea.setRows(10);
        this.remarksArea.setColumns(50);
        this.remarksScrollPane.setViewportView(this.remarksArea);

        this.buttonPanel = new JPanel();

        FlowLayout flowLayout2 = new FlowLayout();

        flowLayout2.setAlignment(FlowLayout.RIGHT);
        this.buttonPanel.setLayout(flowLayout2);
        this.contentPanel.add(this.buttonPanel, BorderLayout.SOUTH);

        this.confirmButton = new JButton();
        this.confirmButton.setText(DataModel.getDefault().getCaption("CONFIRM"));
        // setAction replaces the text set above with the action's name, which is the same caption,
        // and routes clicks to the action.
        this.confirmButton.setAction(this.confirmAction);
        this.buttonPanel.add(this.confirmButton);

        this.cancelButton = new JButton();
        this.cancelButton.setText(DataModel.getDefault().getCaption("CANCEL"));
        this.cancelButton.setAction(this.cancelAction);
        this.buttonPanel.add(this.cancelButton);
    }

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Without a selected entry the click is ignored and the dialog stays open; the
            // selection is cast to CodeValue, which is what applyMethodRecords puts in the model.
            Object selected = DdfEventProcessDialog.this.methodCombo.getSelectedItem();
            if (selected == null) {
                return;
            }
            DdfEventProcessDialog.this.resultValues.put("DDF_STL_MTHD",
                    ((CodeValue) selected).code
                    .toString());
            DdfEventProcessDialog.this.resultValues.put("REMARKS",
                    DdfEventProcessDialog.this.remarksArea.getText());
            // The flag is set before dispose, so it is already true when setVisible returns in
            // process.
            DdfEventProcessDialog.this.confirmed = true;
            DdfEventProcessDialog.this.dispose();
        }
    }

    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Disposes without touching confirmed or the map, so process returns false with an
            // empty map.
            DdfEventProcessDialog.this.dispose();
        }
    }

    private class ThisWindowListener extends WindowAdapter {
        /**
         * windowOpened fires the first time the dialog is shown, so the list loads once per
         * dialog. The hook is installed before the worker and before start, so the result has a
         * consumer when it arrives. A failure while filling the combo is reported in an error box
         * titled like the dialog.
         */
        public void windowOpened(WindowEvent e) {
            DdfEventProcessDialog.this.wireWorker
                    .setHook(new WireWorker.Hook() {
                        public void hook(Object result) {
                            try {
                                applyMethodRecords(result);
                            } catch (Exception ex) {
                                JOptionPane.showMessageDialog(
                                        DdfEventProcessDialog.this,
                                        ExceptionFormat.format(ex),
                                        DdfEventProcessDialog.this.getTitle(),
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });
            DdfEventProcessDialog.this.wireWorker
                    .setWorker(new WireWorker.Worker() {
                        public Object work() throws Throwable {
                            return fetchMethodRecords();
                        }
                    });
            DdfEventProcessDialog.this.wireWorker.start();
        }
    }
}
