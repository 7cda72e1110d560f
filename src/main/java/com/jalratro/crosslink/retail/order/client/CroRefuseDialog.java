/*
 * Shows a modal dialog that collects a refusal kind, reason and free-text description, and returns
 * them to the caller as a map. The static input method picks an owner window, optionally prefills
 * the single-row refuseData dataset, and blocks until the dialog closes. The reason combo writes a
 * code into RFS_RSN, and a column listener derives RFS_KIND from that code's first letter. The
 * shared result field decides the outcome: it stays a map when Confirm is used, and cancel or
 * window closing set it to null.
 */
package com.jalratro.crosslink.retail.order.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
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
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

/**
 * 拒单选项对话框
 *
 */
public class CroRefuseDialog extends JDialog {
    /**
     * Cancel button action; it shares the dialog's result field with ConfirmAction and
     * WindowListener.
     */
    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
            this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CANCEL"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Setting result to null is how input tells a cancel apart from a confirm after the
            // modal dialog returns.
            result = null;
            dispose();
        }
    }

    /**
     * Confirm button action, also bound to Enter on the confirm button in init.
     */
    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
            this.putValue(AbstractAction.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CONFIRM"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Confirm is ignored while the wire worker is busy, so the dialog cannot close in the
            // middle of its work.
            if (!wireWorker.isIdle()) {
                return;
            }

            // Posting first commits any pending edit in the bound fields, so the getString calls
            // below read what the user typed.
            refuseData.post();

            // If nothing was ever entered or prefilled, a blank row is inserted so the reads below
            // have a current row.
            if (refuseData.isEmpty()) {
                refuseData.insertRow(false);
            }

            // These same three keys are written again by input after the dialog closes, so both
            // writes leave the same values.
            result.put("RFS_KIND", refuseData.getString("RFS_KIND"));
            result.put("RFS_RSN", refuseData.getString("RFS_RSN"));
            result.put("RFS_DESC", refuseData.getString("RFS_DESC"));

            if (result != null) {
                dispose();
            }
        }
    }

    /**
     * 根据拒单原因代码的前缀设置拒单类型
     */
    private class DataSetRfsRsnColumnChangeListener extends ColumnChangeAdapter {

        /**
         * Runs whenever RFS_RSN changes, whether it is picked in the combo or prefilled. For
         * example "P01" sets RFS_KIND to "P", "O7" sets it to "O", and "X1", empty or null leave
         * RFS_KIND assigned null.
         */
        @Override
        public void changed(DataSet dataset, Column column, Variant variant) {
            String rfs_rsn = variant.getString();

            if (rfs_rsn != null && rfs_rsn.length() > 0) {
                if (rfs_rsn.startsWith("P")) {
                    dataset.setString("RFS_KIND", "P");
                } else if (rfs_rsn.startsWith("O")) {
                    dataset.setString("RFS_KIND", "O");
                } else {
                    dataset.setAssignedNull("RFS_KIND");
                }
            } else {
                dataset.setAssignedNull("RFS_KIND");
            }
        }
    }

    /**
     * Handles closing the dialog from the window frame; only windowClosing has an effect.
     */
    private class WindowListener extends WindowAdapter {
        @Override
        public void windowOpened(WindowEvent e) {
        }

        @Override
        public void windowClosing(WindowEvent e) {
            // Closing the window counts as a cancel, so input returns null.
            result = null;
        }

    }

    private ConfirmAction confirmAction = new ConfirmAction();
    private CancelAction cancelAction = new CancelAction();

    private JButton cancelButton;
    private JButton confirmButton;

    private JPanel inputPanel;

    /**
     * Holds the single edit row that every input field is bound to; input and the actions read the
     * three code columns from it.
     */
    private StorageDataSet refuseData;

    private JPanel buttonPanel;
    private JPanel borderPanel;
    private JPanel gluePanel;
    private JdbLabel kindLabel;
    private JdbTextField kindField;
    private JdbLabel reasonLabel;
    private JdbComboBox reasonBox;
    private JLabel descLabel;
    private JdbTextField descField;

    /**
     * Lookup data for the kind and reason pick lists, loaded from system codes in init.
     */
    private StorageDataSet kindSet;
    private StorageDataSet reasonSet;

    /**
     * Starts non-null so that a confirmed dialog returns a map; a cancel replaces it with null.
     */
    private HashMap<String, Object> result = new HashMap<String, Object>();
    /**
     * Prefill values handed to input; applyInputValues reads them, and they are never read after
     * that.
     */
    private HashMap<String, Object> inputValues = new HashMap<String, Object>();

    /**
     * Only its idle state is checked, by ConfirmAction.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    /**
     * Dialog texts come from a bundle named after this package plus ".Res".
     */
    private static ResourceBundle bundle = ResourceBundle
            .getBundle(CroRefuseDialog.class.getPackage().getName() + ".Res");

    /**
     * Shared by all three constructors. Components must exist before the code sets are loaded,
     * because loading fills kindSet and reasonSet, which createComponents creates.
     */
    private void init() {
        try {
            // An exception here is only printed, so init continues with whatever was built.
            this.createComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        DataSetHelper.loadFromRecordSet(kindSet, SysCodeHelper.getRecordSet("CDO_RFS_KIND"));
        DataSetHelper.loadFromRecordSet(reasonSet, SysCodeHelper.getRecordSet("CDO_RFS_RSN"));

        this.pack();

        HelpManager.getDefault().registerHelpKey(this.getRootPane(),
                this.getClass().getName());

        this.addWindowListener(new WindowListener());

        // Each button fires its own action on Enter only while it has the focus, so Enter on
        // Cancel cancels rather than confirms.
        this.confirmButton.registerKeyboardAction(this.confirmAction,
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_FOCUSED);

        this.cancelButton.registerKeyboardAction(this.cancelAction,
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_FOCUSED);
    }

    public CroRefuseDialog() {
        super();
        this.init();
    }

    public CroRefuseDialog(Dialog dialog) {
        super(dialog);
        this.init();
    }

    public CroRefuseDialog(Frame frame) {
        super(frame);
        this.init();
    }

    /**
     * Builds refuseData with its five columns, then the input panel and the button panel. The
     * columns must be set and opened before the fields bind to them.
     */
    private void createComponents() throws Exception {
        this.refuseData = new StorageDataSet();

        this.kindSet = new StorageDataSet();
        this.reasonSet = new StorageDataSet();

        Column column1 = new Column();

        // The code columns RFS_KIND and RFS_RSN are hidden; the user sees and edits their
        // description columns instead.
        column1.setVisible(0);
        column1.setModel("CRO.RFS_KIND");

        Column column2 = new Column();

        // The pick list matches kindSet's CODE against RFS_KIND and shows its DESCRIPTION.
        // kindField is read-only, so the kind only changes through the reason listener.
        column2.setPickList(new PickListDescriptor(this.kindSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "RFS_KIND" }, "DESCRIPTION", true));
        column2.setModel("SYS_CODE_DESC.RFS_KIND_DESC");

        Column column3 = new Column();

        // The listener is attached to the RFS_RSN code column, not to its description column, so
        // it fires whenever the code itself changes.
        column3.addColumnChangeListener(new DataSetRfsRsnColumnChangeListener());
        column3.setVisible(0);
        column3.setModel("CRO.RFS_RSN");

        Column column4 = new Column();

        // Choosing a description in reasonBox copies the matching reasonSet CODE into RFS_RSN,
        // which in turn triggers the kind listener.
        column4.setPickList(new PickListDescriptor(this.reasonSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "RFS_RSN" }, "DESCRIPTION", true));
        column4.setModel("SYS_CODE_DESC.RFS_RSN_DESC");

        Column column5 = new Column();

        column5.setModel("CRO.RFS_DESC");

        this.refuseData.setColumns(new Column[] { column1, column2, column3,
                column4, column5 });
        this.refuseData.open();

        this.setTitle(bundle.getString("REFUSE_OPTIONS"));

        this.setModal(true);

        this.inputPanel = new JPanel();

        GridBagLayout gridBagLayout1 = new GridBagLayout();

        // Rows 1 and 3 and columns 0, 3 and 6 are fixed 5-pixel gaps; labels go in columns 1 and 4
        // and fields in columns 2 and 5.
        gridBagLayout1.rowHeights = new int[] { 0, 5, 0, 5 };
        gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        this.inputPanel.setLayout(gridBagLayout1);
        this.getContentPane().add(this.inputPanel, BorderLayout.CENTER);
        this.inputPanel.setBorder(new TitledBorder(null, DataModel
                .getDefault().getCaption("INPUT"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));

        this.kindLabel = new JdbLabel();

        this.kindLabel.setText(DataModel.getDefault().getLabel("CDO.RFS_KIND"));
        this.inputPanel.add(this.kindLabel, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        this.kindField = new JdbTextField();

        this.kindField.setDataSet(this.refuseData);
        this.kindField.setColumnName("RFS_KIND_DESC");
        this.kindField.setEditable(false);
        this.kindField.setColumns(8);

        this.inputPanel.add(this.kindField, new GridBagConstraints(2, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

        this.reasonLabel = new JdbLabel();

        this.reasonLabel.setText(DataModel.getDefault().getLabel("CDO.RFS_RSN"));
        this.inputPanel.add(this.reasonLabel, new GridBagConstraints(4, 0, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        this.reasonBox = new JdbComboBox();
        this.reasonBox.setDataSet(this.refuseData);
        this.reasonBox.setColumnName("RFS_RSN_DESC");

        this.inputPanel.add(this.reasonBox, new GridBagConstraints(5, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

        this.descLabel = new JLabel();
        this.descLabel.setText(DataModel.getDefault().getLabel("CDO.RFS_DESC"));

        this.inputPanel.add(this.descLabel, new GridBagConstraints(1, 2, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        this.descField = new JdbTextField();

        this.descField.setDataSet(this.refuseData);
        this.descField.setColumnName("RFS_DESC");

        // The description field spans four cells, columns 2 to 5, so it runs under both the kind
        // and reason fields.
        this.inputPanel.add(this.descField, new GridBagConstraints(2, 2, 4, 1,
                1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.borderPanel = new JPanel();
        this.borderPanel.setLayout(new BorderLayout());

        // This empty panel has weighty 1.0, so it soaks up any extra height and keeps the fields
        // pinned to the top.
        this.inputPanel.add(this.borderPanel, new GridBagConstraints(1, 3, 1,
                1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        this.buttonPanel = new JPanel();

        GridBagLayout gridBagLayout2 = new GridBagLayout();

        // Gap rows and columns surround the buttons: confirm sits in column 1 and cancel in column
        // 3.
        gridBagLayout2.rowHeights = new int[] { 5, 0, 5 };
        gridBagLayout2.columnWidths = new int[] { 5, 0, 5, 0, 5 };
        this.buttonPanel.setLayout(gridBagLayout2);
        this.getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);

        this.gluePanel = new JPanel();
        // The glue panel alone has weightx 1.0, which pushes both buttons to the right edge.
        this.buttonPanel.add(this.gluePanel, new GridBagConstraints(0, 1, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        this.confirmButton = new JButton();
        this.buttonPanel.add(this.confirmButton, new GridBagConstraints(1, 1,
                1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.confirmButton.setAction(this.confirmAction);

        this.cancelButton = new JButton();
        this.buttonPanel.add(this.cancelButton, new GridBagConstraints(3, 1, 1,
                1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.cancelButton.setAction(this.cancelAction);

    }

    /**
     * Returns null when the user cancels or closes the window. Otherwise it returns a map with
     * RFS_KIND, RFS_RSN and RFS_DESC, each holding the row's string value. The component must not
     * be null, because the fallback branch calls getParent on it.
     */
    public static HashMap<String, Object> input(Component component,
            HashMap<String, Object> values) {
        CroRefuseDialog inputDialog = null;

        if (component instanceof Dialog) {
            inputDialog = new CroRefuseDialog((Dialog) component);
        } else if (component instanceof Frame) {
            inputDialog = new CroRefuseDialog((Frame) component);
        } else {
            // Walks up the container chain to the nearest Dialog or Frame to use as the owner. If
            // there is none, the dialog is created without an owner.
            Container parent = component.getParent();

            while (parent != null
                    && (!(parent instanceof Dialog) && !(parent instanceof Frame))) {
                parent = parent.getParent();
            }

            if (parent != null) {
                if (parent instanceof Dialog) {
                    inputDialog = new CroRefuseDialog((Dialog) parent);
                } else {
                    inputDialog = new CroRefuseDialog((Frame) parent);
                }
            } else {
                inputDialog = new CroRefuseDialog();
            }
        }

        // The values passed in prefill the fields.
        inputDialog.inputValues = values;
        if (values != null) {
            inputDialog.applyInputValues();
        }
        // Packs again after the prefill, because the prefilled text can change the preferred
        // sizes.
        inputDialog.pack();
        inputDialog.setLocationRelativeTo(component);
        // The dialog is modal, so this call blocks until an action or the window close disposes
        // it.
        inputDialog.setVisible(true);

        if (inputDialog.result != null) {
            inputDialog.result.put("RFS_KIND",
                    inputDialog.refuseData.getString("RFS_KIND"));
            inputDialog.result.put("RFS_RSN",
                    inputDialog.refuseData.getString("RFS_RSN"));
            inputDialog.result.put("RFS_DESC",
                    inputDialog.refuseData.getString("RFS_DESC"));
        }

        return inputDialog.result;
    }

    /**
     * Copies each non-null value whose key names a refuseData column, as a string. For example
     * {"RFS_RSN":"P01","X":1} sets RFS_RSN and, through the listener, RFS_KIND "P", while "X" is
     * skipped.
     */
    private void applyInputValues() {
        // A row must exist before any setString call, so one is inserted when the dataset is still
        // empty.
        if (refuseData.isEmpty()) {
            refuseData.insertRow(false);
        }
        for (String key : inputValues.keySet()) {
            Object v = inputValues.get(key);
            if (v != null && refuseData.hasColumn(key) != null) {
                refuseData.setString(key, v.toString());
            }
        }
    }

}
