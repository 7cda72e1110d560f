/*
 * Modal dialog that collects a return reason, the return kind derived from it, a replacement mark,
 * a description and remarks, and hands them back as a map. The static input method parents the
 * dialog on the nearest Dialog or Frame, shows it and blocks until it closes. When the window
 * opens, a wire worker fetches three system-code lookups and loads them into the pick-list data
 * sets behind the combos. Confirm validates the one-row edit buffer and fills the result map,
 * while cancel or closing the window sets the map to null.
 */
package com.jalratro.crosslink.retail.order.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

public class CdoLoseDialog extends JDialog {
    /**
     * Both actions are created during field initialisation, before initialize runs, so
     * buildComponents can attach them to the buttons and initialize can bind keystrokes to them.
     */
    private CdoLoseDialog.ConfirmAction confirmAction = new CdoLoseDialog.ConfirmAction();
    private CdoLoseDialog.CancelAction cancelAction = new CdoLoseDialog.CancelAction();
    private JPanel inputPanel;
    private JPanel padPanel;
    private JPanel buttonPanel;
    private JPanel leftButtonPanel;
    private JdbLabel rtnKindLabel;
    private JdbComboBox rtnKindCombo;
    private JdbLabel rtnRsnLabel;
    private JdbComboBox rtnRsnCombo;
    private JLabel rtnDescLabel;
    private JdbTextField rtnDescField;
    private JLabel rplMarkLabel;
    private JdbComboBox rplMarkCombo;
    private JLabel remarksLabel;
    private JdbTextArea remarksArea;
    private JScrollPane remarksScroll;
    private JButton cancelButton;
    private JButton confirmButton;
    /**
     * One-row edit buffer bound to every input control. Hidden code columns hold the stored
     * values, and the *_DESC columns show their descriptions through pick lists.
     */
    private StorageDataSet dataSet;
    /**
     * Pick-list sources, which stay empty until loadLookups fills them after the window opens.
     */
    private StorageDataSet rtnKindSet;
    private StorageDataSet rtnRsnSet;
    private StorageDataSet rplMarkSet;
    /**
     * Runs fetchLookups and then loadLookups; confirm does nothing while this worker is busy.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    /**
     * Starts as an empty map and becomes null on cancel or close; input returns it, so a null
     * result tells the caller nothing was confirmed.
     */
    private HashMap<String, Object> result = new HashMap<String, Object>();

    /**
     * Shows the dialog and returns the confirmed values keyed RTN_KIND, RTN_RSN, RTN_DESC, REMARKS
     * and RPL_MARK, or null.
     */
    public static HashMap<String, Object> input(Component owner, HashMap<String, Object> parameters) {
        CdoLoseDialog dialog = null;
        // A Dialog or Frame owner is used directly; any other component is resolved to its nearest
        // ancestor of either kind.
        if (owner instanceof Dialog) {
            dialog = new CdoLoseDialog((Dialog)owner);
        } else if (owner instanceof Frame) {
            dialog = new CdoLoseDialog((Frame)owner);
        } else {
            // owner must be non-null here, because the walk starts from owner.getParent().
            for (Container ancestor = owner.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
                if (ancestor instanceof Dialog) {
                    dialog = new CdoLoseDialog((Dialog)ancestor);
                    break;
                }

                if (ancestor instanceof Frame) {
                    dialog = new CdoLoseDialog((Frame)ancestor);
                    break;
                }
            }

            // With no Dialog or Frame ancestor, the dialog is created without an owner.
            if (dialog == null) {
                dialog = new CdoLoseDialog();
            }
        }

        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        // The dialog is modal (set in buildComponents), so this call blocks until an action or a
        // window close disposes it.
        dialog.setVisible(true);
        // Cancel sets result to null, so a null return means the user cancelled; closing the
        // window also sets result to null.
        if (dialog.result != null) {
            // Fields are copied again after the dialog closes.
            dialog.result.put("RTN_KIND", dialog.dataSet.getString("RTN_KIND"));
            dialog.result.put("RTN_RSN", dialog.dataSet.getString("RTN_RSN"));
            dialog.result.put("RTN_DESC", dialog.dataSet.getString("RTN_DESC"));
            dialog.result.put("REMARKS", dialog.dataSet.getString("REMARKS"));
            dialog.result.put("RPL_MARK", dialog.dataSet.getString("RPL_MARK"));
        }

        return dialog.result;
    }

    public CdoLoseDialog() {
        this.initialize();
    }

    public CdoLoseDialog(Dialog owner) {
        super(owner);
        this.initialize();
    }

    public CdoLoseDialog(Frame owner) {
        super(owner);
        this.initialize();
    }

    /**
     * Builds the UI and sizes it, registers help under the class name, and wires the window
     * listener and the Enter keystrokes on both buttons.
     */
    private void initialize() {
        try {
            this.buildComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.pack();
        HelpManager.getDefault().registerHelpKey(this.getRootPane(), this.getClass().getName());
        // This listener starts the lookup fetch when the window opens and treats window closing as
        // cancel.
        this.addWindowListener(new CdoLoseDialog.WindowListener());
        // Key code 10 is Enter in KeyEvent. With condition 0 (WHEN_FOCUSED), each button fires its
        // own action only while it has focus, so Enter on the cancel button cancels rather than
        // confirms.
        this.confirmButton.registerKeyboardAction(this.confirmAction, KeyStroke.getKeyStroke(10, 0), 0);
        this.cancelButton.registerKeyboardAction(this.cancelAction, KeyStroke.getKeyStroke(10, 0), 0);
    }

    /**
     * Defines the buffer's columns and pick lists, then lays out labels and controls. The combos
     * bind to the description columns, never to the code columns.
     */
    private void buildComponents() throws Exception {
        this.dataSet = new StorageDataSet();
        this.rtnKindSet = new StorageDataSet();
        this.rtnRsnSet = new StorageDataSet();
        this.rplMarkSet = new StorageDataSet();
        // Code columns are hidden. The dialog reads and writes each column by the name after the
        // dot in its model string.
        Column rtnKindCol = new Column();
        rtnKindCol.setVisible(0);
        rtnKindCol.setModel("CRO.RTN_KIND");
        Column rtnKindDescCol = new Column();
        // The pick list maps a chosen DESCRIPTION in rtnKindSet to its CODE and writes that into
        // RTN_KIND. The trailing true turns on the descriptor's integrity enforcement against the
        // list.
        PickListDescriptor rtnKindPickList = new PickListDescriptor(this.rtnKindSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"RTN_KIND"}, "DESCRIPTION", true);
        rtnKindDescCol.setPickList(rtnKindPickList);
        rtnKindDescCol.setModel("SYS_CODE_DESC" + "." + "RTN_KIND_DESC");
        // Read-only, because RTN_KIND is derived from the chosen reason by the listener on
        // RTN_RSN.
        rtnKindDescCol.setEditable(false);
        Column rtnRsnCol = new Column();
        // The listener is attached to the code column, so picking a reason through the description
        // combo also updates RTN_KIND.
        CdoLoseDialog.MasterDataSetRtnRsnColumnChangeListener rtnRsnChangeListener = new CdoLoseDialog.MasterDataSetRtnRsnColumnChangeListener();
        rtnRsnCol.addColumnChangeListener(rtnRsnChangeListener);
        rtnRsnCol.setVisible(0);
        rtnRsnCol.setModel("CRO.RTN_RSN");
        Column rtnRsnDescCol = new Column();
        PickListDescriptor rtnRsnPickList = new PickListDescriptor(this.rtnRsnSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"RTN_RSN"}, "DESCRIPTION", true);
        rtnRsnDescCol.setPickList(rtnRsnPickList);
        rtnRsnDescCol.setModel("SYS_CODE_DESC" + "." + "RTN_RSN_DESC");
        Column rplMarkCol = new Column();
        rplMarkCol.setModel("CRO_DTL.RPL_MARK");
        rplMarkCol.setVisible(0);
        Column rplMarkDescCol = new Column();
        rplMarkDescCol.setModel("SYS_CODE_DESC" + "." + "RPL_MARK_DESC");
        // Sourced from the BOOLEAN system codes; confirm stores F when nothing is chosen.
        PickListDescriptor rplMarkPickList = new PickListDescriptor(this.rplMarkSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"RPL_MARK"}, "DESCRIPTION", true);
        rplMarkDescCol.setPickList(rplMarkPickList);
        Column remarksCol = new Column();
        remarksCol.setModel("CRO.REMARKS");
        Column rtnDescCol = new Column();
        rtnDescCol.setModel("CRO.RTN_DESC");
        this.dataSet.setColumns(new Column[]{rtnKindCol, rtnKindDescCol, rtnRsnCol, rtnRsnDescCol, remarksCol, rtnDescCol, rplMarkCol, rplMarkDescCol});
        // The set opens with no rows; confirm inserts one if editing has not created one.
        this.dataSet.open();
        // The OPTION_OF caption is used as a MessageFormat pattern, with the LOSE caption as its
        // first argument.
        this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("OPTION_OF"), new Object[]{DataModel.getDefault().getCaption("LOSE")}));
        this.setModal(true);
        this.inputPanel = new JPanel();
        GridBagLayout gbl_inputPanel = new GridBagLayout();
        // Rows 0, 2 and 4 hold controls, with 5-pixel gaps between them. Row 5 holds the pad
        // panel, whose weighty of 1 takes any spare height, so the fields stay at the top.
        gbl_inputPanel.rowHeights = new int[]{0, 5, 0, 5, 0, 5};
        // Columns 0, 3 and 6 are 5-pixel gaps. Labels sit in columns 1 and 4, and fields in
        // columns 2 and 5.
        gbl_inputPanel.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
        this.inputPanel.setLayout(gbl_inputPanel);
        this.getContentPane().add(this.inputPanel, "Center");
        this.inputPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INPUT"), 0, 0, null, null));
        this.rtnKindLabel = new JdbLabel();
        this.rtnKindLabel.setText(DataModel.getDefault().getLabel("CRO" + "." + "RTN_KIND"));
        // Anchor 17 is WEST and fill 0 is NONE, so labels hug the left of their cells. Fields use
        // anchor 10 (CENTER), fill 2 (HORIZONTAL) and weightx 1, so they share the extra width.
        this.inputPanel.add(this.rtnKindLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.rtnKindCombo = new JdbComboBox();
        this.rtnKindCombo.setDataSet(this.dataSet);
        this.rtnKindCombo.setColumnName("RTN_KIND_DESC");
        // A ten-character prototype fixes the combo's preferred width, because no descriptions are
        // loaded yet when the dialog is packed.
        this.rtnKindCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
        this.inputPanel.add(this.rtnKindCombo, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        this.rtnRsnLabel = new JdbLabel();
        this.rtnRsnLabel.setText(DataModel.getDefault().getLabel("CRO" + "." + "RTN_RSN"));
        this.inputPanel.add(this.rtnRsnLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.rtnRsnCombo = new JdbComboBox();
        this.rtnRsnCombo.setDataSet(this.dataSet);
        this.rtnRsnCombo.setColumnName("RTN_RSN_DESC");
        this.rtnRsnCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
        this.inputPanel.add(this.rtnRsnCombo, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        this.rplMarkLabel = new JLabel();
        this.rplMarkLabel.setText(DataModel.getDefault().getLabel("CRO_DTL.RPL_MARK"));
        this.inputPanel.add(this.rplMarkLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.rplMarkCombo = new JdbComboBox();
        this.rplMarkCombo.setDataSet(this.dataSet);
        this.rplMarkCombo.setColumnName("RPL_MARK_DESC");
        this.inputPanel.add(this.rplMarkCombo, new GridBagConstraints(5, 2, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        this.rtnDescLabel = new JLabel();
        this.rtnDescLabel.setText(DataModel.getDefault().getLabel("CRO.RTN_DESC"));
        this.inputPanel.add(this.rtnDescLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.rtnDescField = new JdbTextField();
        this.rtnDescField.setDataSet(this.dataSet);
        this.rtnDescField.setColumnName("RTN_DESC");
        this.inputPanel.add(this.rtnDescField, new GridBagConstraints(2, 2, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        this.remarksLabel = new JLabel();
        this.remarksLabel.setText(DataModel.getDefault().getLabel("CRO" + "." + "REMARKS"));
        this.inputPanel.add(this.remarksLabel, new GridBagConstraints(1, 4, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.remarksScroll = new JScrollPane();
        this.remarksArea = new JdbTextArea();
        this.remarksArea.setDataSet(this.dataSet);
        this.remarksArea.setColumnName("REMARKS");
        this.remarksScroll.setViewportView(this.remarksArea);
        // Spans columns 2 to 5, which puts the remarks under both field columns.
        this.inputPanel.add(this.remarksScroll, new GridBagConstraints(2, 4, 4, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        this.padPanel = new JPanel();
        BorderLayout borderLayout1 = new BorderLayout();
        this.padPanel.setLayout(borderLayout1);
        // Fill 1 (BOTH) with weighty 1 lets this empty panel absorb the vertical slack.
        this.inputPanel.add(this.padPanel, new GridBagConstraints(1, 5, 1, 1, 0.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        this.buttonPanel = new JPanel();
        GridBagLayout gbl_buttonPanel = new GridBagLayout();
        gbl_buttonPanel.rowHeights = new int[]{5, 0, 5};
        // Columns 0, 2 and 4 separate the buttons; only column 0 stretches.
        gbl_buttonPanel.columnWidths = new int[]{5, 0, 5, 0, 5};
        this.buttonPanel.setLayout(gbl_buttonPanel);
        this.getContentPane().add(this.buttonPanel, "South");
        this.leftButtonPanel = new JPanel();
        // This empty filler has weightx 1 and takes the spare width, which pushes both buttons to
        // the right edge.
        this.buttonPanel.add(this.leftButtonPanel, new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.confirmButton = new JButton();
        this.buttonPanel.add(this.confirmButton, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.confirmButton.setAction(this.confirmAction);
        this.cancelButton = new JButton();
        this.buttonPanel.add(this.cancelButton, new GridBagConstraints(3, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.cancelButton.setAction(this.cancelAction);
    }

    /**
     * Hook step: value is the array from fetchLookups, indexed kind, reason, boolean. Each entry
     * is copied into its pick-list data set.
     */
    private void loadLookups(Object value) {
        RecordSet[] recordSets = (RecordSet[])value;
        // Filtering works on the clone returned here, not on recordSets[1] itself.
        RecordSet rtnRsnRecordSet = (RecordSet)recordSets[1].clone();

        // Only return reasons whose code starts with "L" or "O" are offered
        for(int i = rtnRsnRecordSet.recordCount() - 1; i >= 0; --i) {
            // Walking from the last index down stops delete(i) from shifting records that are not
            // yet checked. For example, codes A1, L2 and O3 are checked from O3 back to A1, and
            // only A1 is deleted.
            String c = rtnRsnRecordSet.getRecord(i).getField("CODE").getString().substring(0, 1);
            if (!c.equals("L") && !c.equals("O")) {
                rtnRsnRecordSet.delete(i);
            }
        }

        // The indexes here must match the order in which fetchLookups fills the array.
        DataSetHelper.loadFromRecordSet(this.rtnKindSet, recordSets[0]);
        DataSetHelper.loadFromRecordSet(this.rtnRsnSet, rtnRsnRecordSet);
        DataSetHelper.loadFromRecordSet(this.rplMarkSet, recordSets[2]);
    }

    /**
     * Work step of the wire worker. It fetches the three system-code sets in the order loadLookups
     * expects, and any exception is thrown out of work().
     */
    private Object fetchLookups() throws Exception {
        RecordSet[] result = new RecordSet[3];
        result[0] = SysCodeHelper.getRecordSet("CRO_RTN_KIND");
        result[1] = SysCodeHelper.getRecordSet("CRO_RTN_RSN");
        result[2] = SysCodeHelper.getRecordSet("BOOLEAN");
        return result;
    }

    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
            this.putValue("ShortDescription", DataModel.getDefault().getCaption("CANCEL"));
        }

        public void actionPerformed(ActionEvent e) {
            // Setting result to null before dispose is what makes input return null.
            CdoLoseDialog.this.result = null;
            CdoLoseDialog.this.dispose();
        }
    }

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
            this.putValue("ShortDescription", DataModel.getDefault().getCaption("CONFIRM"));
        }

        public void actionPerformed(ActionEvent e) {
            // While the worker is still busy, for example while the lookups are still loading, a
            // confirm press is ignored.
            if (CdoLoseDialog.this.wireWorker.isIdle()) {
                // post commits any pending edit from the bound controls, so the reads below see
                // it.
                CdoLoseDialog.this.dataSet.post();
                // If nothing was edited, the set has no row. Inserting a blank row gives the null
                // checks and reads below a row to work on.
                if (CdoLoseDialog.this.dataSet.isEmpty()) {
                    CdoLoseDialog.this.dataSet.insertRow(false);
                }

                // The return reason is required. A missing reason throws ColumnRequiredException
                // with the column and the reason combo, and dispose is never reached, so the
                // dialog stays open.
                if (CdoLoseDialog.this.dataSet.isNull("RTN_RSN")) {
                    throw new ColumnRequiredException(CdoLoseDialog.this.dataSet.getColumn("RTN_RSN"), CdoLoseDialog.this.rtnRsnCombo);
                } else {
                    // The replacement mark defaults to F when none was picked.
                    if (CdoLoseDialog.this.dataSet.isNull("RPL_MARK")) {
                        CdoLoseDialog.this.dataSet.setString("RPL_MARK", "F");
                    }

                    // RTN_KIND is always the first character of RTN_RSN at this point, because the
                    // column listener sets it.
                    CdoLoseDialog.this.result.put("RTN_KIND", CdoLoseDialog.this.dataSet.getString("RTN_KIND"));
                    CdoLoseDialog.this.result.put("RTN_RSN", CdoLoseDialog.this.dataSet.getString("RTN_RSN"));
                    CdoLoseDialog.this.result.put("RTN_DESC", CdoLoseDialog.this.dataSet.getString("RTN_DESC"));
                    CdoLoseDialog.this.result.put("REMARKS", CdoLoseDialog.this.dataSet.getString("REMARKS"));
                    CdoLoseDialog.this.result.put("RPL_MARK", CdoLoseDialog.this.dataSet.getString("RPL_MARK"));
                    if (CdoLoseDialog.this.result != null) {
                        CdoLoseDialog.this.dispose();
                    }

                }
            }
        }
    }

    private class WindowListener extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            CdoLoseDialog.this.result = null;
            CdoLoseDialog.this.dispose();
        }

        @Override
        public void windowOpened(WindowEvent e) {
            // The worker and hook are set before start: fetchLookups runs as work(), and its array
            // reaches loadLookups through the hook.
            CdoLoseDialog.this.wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    return CdoLoseDialog.this.fetchLookups();
                }
            });
            CdoLoseDialog.this.wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object value) {
                    CdoLoseDialog.this.loadLookups(value);
                }
            });
            // The fetch starts only after the window has opened, so the dialog is already showing
            // while the lookups load.
            CdoLoseDialog.this.wireWorker.start();
        }
    }

    /**
     * Keeps RTN_KIND in step with RTN_RSN whenever the reason column changes.
     */
    private class MasterDataSetRtnRsnColumnChangeListener extends ColumnChangeAdapter {
        // The return kind is the first character of the return reason code
        public void changed(DataSet dataSet, Column column, Variant value) {
            // A cleared reason also clears the kind, so no stale kind is left behind.
            if (value.isNull()) {
                dataSet.setAssignedNull("RTN_KIND");
            } else {
                // For example, reason code O12 gives kind O.
                dataSet.setString("RTN_KIND", value.getString().substring(0, 1));
            }

        }
    }
}
