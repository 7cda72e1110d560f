/*
 * Shows a modal dialog where the user picks a code from the system code list "RDF_STL_MTHD" and
 * types remarks, then hands the choice back to the caller. The static process method finds an
 * owner window, builds the dialog, clears the caller's map and then blocks in setVisible until the
 * dialog is disposed. When the window opens, a wire worker fetches the code records, and its hook
 * fills the combo box with them. Confirm writes the chosen code and the remarks into the caller's
 * map and sets the flag that process returns; cancel only disposes.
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

public class RdfEventProcessDialog extends JDialog {

    private ConfirmAction confirmAction = new ConfirmAction();

    private CancelAction cancelAction = new CancelAction();

    private JPanel fillerPanel;

    private JPanel mainPanel;

    private JPanel infoPanel;

    private JPanel remarksPanel;

    private JPanel buttonPanel;

    private JLabel methodLabel;

    private JComboBox methodComboBox;

    private JTextArea remarksArea;

    private JScrollPane remarksScroll;

    private JButton confirmButton;

    private JButton cancelButton;

    /**
     * process replaces this with the caller's own map, so entries written on confirm are still
     * visible to the caller after the dialog closes.
     */
    private HashMap<String, Object> result = new HashMap<String, Object>();

    /**
     * Only ConfirmAction sets this, so cancelling or closing the window leaves it false.
     */
    boolean confirmed = false;

    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    private StorageDataSet dataSet;

    /**
     * Runs as the wire worker's job. The record set it returns is passed unchanged to the hook,
     * which passes it on to applyMethodRecords.
     */
    private Object fetchMethodRecords() throws Exception {
        RecordSet records = new RecordSet();
        records = SysCodeHelper.getRecordSet("RDF_STL_MTHD");
        return records;
    }

    /**
     * Builds one CodeValue from the CODE and DESCRIPTION fields of each record, in record order,
     * and installs them as the combo box model. An empty record set leaves the combo empty, so
     * confirm then does nothing. Any exception propagates to the hook, which shows it in an error
     * message box.
     */
    private void applyMethodRecords(Object object) throws Exception {
        DataSetHelper.loadFromRecordSet(dataSet, (RecordSet) object);

        Vector vector = new Vector();
        int i;

        i = 0;
        for (int index = 0; index < ((RecordSet) object).recordCount(); index++) {
            vector.add(new CodeValue(((RecordSet) object).getRecord(index).getField("CODE").getString(),
                   ((RecordSet) object).getRecord(index).getField("DESCRIPTION").getString()));
        }
        methodComboBox.setModel(new DefaultComboBoxModel(vector));
        methodComboBox.setSelectedItem(i);
    }


    public RdfEventProcessDialog() {
        createDialog();
    }


    public RdfEventProcessDialog(Dialog dialog) {
        super(dialog);
        createDialog();
    }


    public RdfEventProcessDialog(Frame frame) {
        super(frame);
        createDialog();
    }


    /**
     * Precondition: parent and result must not be null, because the fallback branch calls
     * parent.getParent() and result is cleared. A Dialog or Frame parent becomes the owner
     * directly. Any other component is walked up through its parents to the nearest Dialog or
     * Frame, and if none is found the dialog has no owner.
     */
    public static boolean process(Component parent, HashMap<String, Object> result) {
        RdfEventProcessDialog dialog;

        if (parent instanceof Dialog) {
            dialog = new RdfEventProcessDialog((Dialog) parent);
        }
        else if (parent instanceof Frame) {
            dialog = new RdfEventProcessDialog((Frame) parent);
        }
        else {
            Container ancestor = parent.getParent();

            while (ancestor != null && !((ancestor instanceof Dialog) || (ancestor instanceof Frame))) {
                ancestor = ancestor.getParent();
            }

            if (ancestor != null) {
                if (ancestor instanceof Dialog) {
                    dialog = new RdfEventProcessDialog((Dialog) ancestor);
                }
                else {
                    dialog = new RdfEventProcessDialog((Frame) ancestor);
                }
            }
            else {
                dialog = new RdfEventProcessDialog();
            }
        }

        // The dialog is modal, so setVisible blocks until an action disposes the dialog. The
        // caller's map is installed and cleared first, so a cancelled run returns false with an
        // empty map.
        dialog.setLocationRelativeTo(parent);
        dialog.result = result;
        dialog.result.clear();
        dialog.setVisible(true);

        return dialog.confirmed;
    }


    /**
     * Layout errors are only printed, so the dialog still opens with whatever components were
     * built. pack then resizes the dialog to its components' preferred sizes, replacing the 600 by
     * 400 bounds.
     */
    public void createDialog() {
        setBounds(0, 0, 600, 400);

        try {
            buildLayout();
        }

        catch (Exception exception) {
            exception.printStackTrace();
        }

        pack();
        HelpManager.getDefault().registerHelpKey(getRootPane(), this.getClass().getName());
        addWindowListener(new ThisWindowListener());
    }


    /**
     * Creates dataSet and methodComboBox, which applyMethodRecords writes into once the window has
     * opened.
     */
    private void buildLayout() throws Exception {
        dataSet = new StorageDataSet();

        setModal(true);
        // The caption of "RCV_DIFF_EVT" fills the {0} placeholder of the "PROCESSOR_OF" caption
        // pattern.
        setTitle(MessageFormat.format(DataModel.getDefault().getCaption("PROCESSOR_OF"), new Object[] {
                 DataModel.getDefault().getCaption("RCV_DIFF_EVT")}));

        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        infoPanel = new JPanel();
        infoPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INFO"),
                                             TitledBorder.DEFAULT_JUSTIFICATION,
                                             TitledBorder.DEFAULT_POSITION, null, null));
        GridBagLayout layout = new GridBagLayout();

        // Column 0 is a 5 pixel left margin and column 3 is at least 7 pixels wide. Row 1 adds a 5
        // pixel gap below the single row of components.
        layout.columnWidths = new int[] {5, 0, 0, 7};
        layout.rowHeights = new int[] {0, 5, 0};
        infoPanel.setLayout(layout);
        mainPanel.add(infoPanel, BorderLayout.NORTH);

        methodLabel = new JLabel();
        methodLabel.setText(DataModel.getDefault().getLabel("RCV_DIFF_EVT.RDF_STL_MTHD"));
        infoPanel.add(methodLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        methodComboBox = new JComboBox();
        // A weight of 0.0 keeps the combo at its preferred width, while the filler in column 3,
        // weighted 1.0, takes all the extra horizontal space.
        infoPanel.add(methodComboBox, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        fillerPanel = new JPanel();
        fillerPanel.setLayout(new BorderLayout());
        infoPanel.add(fillerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());
        remarksPanel.setBorder(new TitledBorder(null,
                                                DataModel.getDefault().getCaption("RCV_DIFF_EVT.REMARKS"),
                                                TitledBorder.DEFAULT_JUSTIFICATION,
                                                TitledBorder.DEFAULT_POSITION, null, null));
        mainPanel.add(remarksPanel, BorderLayout.CENTER);

        remarksScroll = new JScrollPane();
        remarksPanel.add(remarksScroll, BorderLayout.CENTER);

        remarksArea = new JTextArea();
        // Ten rows by fifty columns fixes the text area's preferred size, which pack uses when
        // sizing the whole dialog.
        remarksArea.setRows(10);
        remarksArea.setColumns(50);
        remarksScroll.setViewportView(remarksArea);

        buttonPanel = new JPanel();
        FlowLayout flowLayout = new FlowLayout();

        flowLayout.setAlignment(FlowLayout.RIGHT);
        buttonPanel.setLayout(flowLayout);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        confirmButton = new JButton();
        confirmButton.setText(DataModel.getDefault().getCaption("CONFIRM"));
        // setAction copies the action's name onto the button, replacing the text set just above
        // with the same CONFIRM caption.
        confirmButton.setAction(confirmAction);
        buttonPanel.add(confirmButton);

        cancelButton = new JButton();
        cancelButton.setText(DataModel.getDefault().getCaption("CANCEL"));
        cancelButton.setAction(cancelAction);
        buttonPanel.add(cancelButton);
    }


    private class ThisWindowListener extends WindowAdapter {

        @Override
        public void windowOpened(WindowEvent event) {
            // Both the hook and the worker are set before start. start runs fetchMethodRecords and
            // hands its result to the hook.
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    try {
                        applyMethodRecords(result);
                    }
                    catch (Exception exception) {
                        JOptionPane.showMessageDialog(RdfEventProcessDialog.this,
                                                      ExceptionFormat.format(exception),
                                                      getTitle(), JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    return fetchMethodRecords();
                }
            });
            wireWorker.start();
        }
    }


    private class ConfirmAction extends AbstractAction {

        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent event) {
            // With nothing selected, the click is ignored and the dialog stays open.
            if (methodComboBox.getSelectedItem() == null) {
                return;
            }
            // Only the code of the chosen CodeValue is stored, as a string, under the same key as
            // the code list. The remarks are stored exactly as typed and may be empty.
            result.put("RDF_STL_MTHD", ((CodeValue)methodComboBox.getSelectedItem()).code.toString());
            result.put("REMARKS", remarksArea.getText());

            confirmed = true;

            dispose();
        }
    }


    private class CancelAction extends AbstractAction {

        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        /**
         * The dialog is disposed without touching result or confirmed, so process returns false
         * and the map it cleared stays empty.
         */
        public void actionPerformed(ActionEvent event) {
            dispose();
        }
    }

}
