/*
 * Shows a modal form for editing a repair order's tracking number, urgency flag, customer details
 * and delivery address, and passes the result back through the caller's map. execute picks the
 * nearest window owner and copies the map's entries into the dialog's plain fields. It disables
 * the IS_CMS combo when REP_KIND is "C", then blocks in setVisible until the dialog is disposed.
 * When the window opens, a worker fetches one system code record set, and its hook loads that set
 * into the pick list and copies the plain fields into the bound data set. Confirm rewrites the
 * same map from the data set and sets the flag that execute returns.
 */
package com.jalratro.crosslink.retail.repair.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;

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
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RepairOrderMaintainDialog extends JDialog
{
    private CancelAction cancelAction;
    private ConfirmAction confirmAction;
    /**
     * Starts false and is set true only by ConfirmAction when at least one tested column holds a
     * value; Cancel and closing the window leave it false, and execute returns it.
     */
    private boolean confirmed;
    private VisibleWireWorker wireWorker;
    /**
     * The caller's map, used as input by execute and as output by ConfirmAction, which clears and
     * refills it; it stays null until execute assigns it.
     */
    private HashMap<String, Object> params;
    /**
     * Read only in execute, where the value "C" disables the IS_CMS combo; it is never written
     * back to params.
     */
    private String repKind;
    /**
     * This and the fields below carry the incoming values from execute to the lookup hook, which
     * copies them into dataSet; edits in the form do not update them.
     */
    private String isCms;
    private String repTrkNum;
    private String urgent;
    private BigDecimal custId;
    private BigDecimal custOwnerId;
    private String custName;
    private String custTelNum;
    private String delivPstd;
    private String delivPvn;
    private String delivCty;
    private String delivDist;
    private String delivAddr;
    private JPanel formPanel;
    private JPanel buttonPanel;
    private JButton confirmButton;
    private JButton cancelButton;
    private JLabel isCmsLabel;
    private JdbComboBox isCmsCombo;
    private JLabel repTrkNumLabel;
    private JdbTextField repTrkNumField;
    private JLabel urgentLabel;
    private JdbComboBox urgentCombo;
    private JLabel custNumLabel;
    private JdbTextField custNumField;
    private JLabel custNameLabel;
    private JdbTextField custNameField;
    private JLabel custTelNumLabel;
    private JdbTextField custTelNumField;
    private JLabel delivPstdLabel;
    private JdbTextField delivPstdField;
    private JLabel delivPvnLabel;
    private JdbTextField delivPvnField;
    private JLabel delivCtyLabel;
    private JdbTextField delivCtyField;
    private JLabel delivDistLabel;
    private JdbTextField delivDistField;
    private JLabel delivAddrLabel;
    private JdbTextField delivAddrField;
    /**
     * Editing buffer that every form control is bound to; ConfirmAction reads the result from it
     * after posting.
     */
    private StorageDataSet dataSet;
    /**
     * Code and description pairs from the "BOOLEAN" system code set, shared by the IS_CMS and
     * URGENT pick lists, so both combos offer the same choices.
     */
    private StorageDataSet pickListSet;
    
    /**
     * A failure while building the controls is printed and not rethrown, so the constructor still
     * returns a dialog and the window listener is still attached.
     */
    private void initialize() {
        try {
            this.buildComponents();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        this.addWindowListener(new WindowListener());
    }
    
    /**
     * The two actions must exist before initialize runs, because buildComponents hands them to the
     * buttons through setAction. The empty-string and null defaults are replaced by execute before
     * the dialog is shown. The Dialog and Frame constructors below do the same work with an owner.
     */
    public RepairOrderMaintainDialog() {
        this.cancelAction = new CancelAction();
        this.confirmAction = new ConfirmAction();
        this.confirmed = false;
        this.wireWorker = new VisibleWireWorker();
        this.params = null;
        this.repKind = "";
        this.isCms = "";
        this.repTrkNum = "";
        this.urgent = "";
        this.custId = null;
        this.custOwnerId = null;
        this.custName = "";
        this.custTelNum = "";
        this.delivPstd = "";
        this.delivPvn = "";
        this.delivCty = "";
        this.delivDist = "";
        this.delivAddr = "";
        this.initialize();
    }
    
    public RepairOrderMaintainDialog(final Dialog owner) {
        super(owner);
        this.cancelAction = new CancelAction();
        this.confirmAction = new ConfirmAction();
        this.confirmed = false;
        this.wireWorker = new VisibleWireWorker();
        this.params = null;
        this.repKind = "";
        this.isCms = "";
        this.repTrkNum = "";
        this.urgent = "";
        this.custId = null;
        this.custOwnerId = null;
        this.custName = "";
        this.custTelNum = "";
        this.delivPstd = "";
        this.delivPvn = "";
        this.delivCty = "";
        this.delivDist = "";
        this.delivAddr = "";
        this.initialize();
    }
    
    public RepairOrderMaintainDialog(final Frame owner) {
        super(owner);
        this.cancelAction = new CancelAction();
        this.confirmAction = new ConfirmAction();
        this.confirmed = false;
        this.wireWorker = new VisibleWireWorker();
        this.params = null;
        this.repKind = "";
        this.isCms = "";
        this.repTrkNum = "";
        this.urgent = "";
        this.custId = null;
        this.custOwnerId = null;
        this.custName = "";
        this.custTelNum = "";
        this.delivPstd = "";
        this.delivPvn = "";
        this.delivCty = "";
        this.delivDist = "";
        this.delivAddr = "";
        this.initialize();
    }
    
    /**
     * Defines the data set columns and opens the data set, then lays out the labels and bound
     * controls on a grid and adds the Confirm and Cancel buttons. Captions and labels come from
     * DataModel, keyed by the same TABLE.COLUMN names as the column models. Controls and setters
     * address each column by the part after the dot.
     */
    private void buildComponents() throws Exception {
        this.pickListSet = new StorageDataSet();
        this.dataSet = new StorageDataSet();
        // Holds the raw code and has no control of its own; the combo edits it through the
        // description column below.
        final Column isCmsColumn = new Column();
        isCmsColumn.setModel("RPO.IS_CMS");
        isCmsColumn.setVisible(0);
        final Column isCmsDescColumn = new Column();
        isCmsDescColumn.setModel("SYS_CODE_DESC.IS_CMS_DESC");
        // Choosing a DESCRIPTION in IS_CMS_DESC writes the matching CODE from pickListSet into
        // IS_CMS, and a code already in IS_CMS is shown as its description; URGENT_DESC below
        // works the same way for URGENT.
        isCmsDescColumn.setPickList(new PickListDescriptor(this.pickListSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "IS_CMS" }, "DESCRIPTION", true));
        final Column repTrkNumColumn = new Column();
        repTrkNumColumn.setModel("RPO.REP_TRK_NUM");
        final Column urgentColumn = new Column();
        urgentColumn.setModel("RPO.URGENT");
        final Column urgentDescColumn = new Column();
        urgentDescColumn.setModel("SYS_CODE_DESC.URGENT_DESC");
        urgentDescColumn.setPickList(new PickListDescriptor(this.pickListSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "URGENT" }, "DESCRIPTION", true));
        // CUST_ID and CUST_OWNER_ID have no control, so their values pass from params to the
        // result unchanged.
        final Column custIdColumn = new Column();
        custIdColumn.setModel("RPO.CUST_ID");
        custIdColumn.setVisible(0);
        final Column custOwnerIdColumn = new Column();
        custOwnerIdColumn.setModel("RPO.CUST_OWNER_ID");
        custOwnerIdColumn.setVisible(0);
        final Column custNumColumn = new Column();
        custNumColumn.setModel("CUST.CUST_NUM");
        custNumColumn.setCustomEditable(true);
        // Customer numbers typed into this column are upper-cased.
        custNumColumn.setCharacterCase(CharacterCase.upperCase);
        final Column custNameColumn = new Column();
        custNameColumn.setModel("CUST.CUST_NAME");
        final Column custTelNumColumn = new Column();
        custTelNumColumn.setModel("RPO.CUST_TEL_NUM");
        final Column delivPstdColumn = new Column();
        delivPstdColumn.setModel("RPO.DELIV_PSTD");
        final Column delivPvnColumn = new Column();
        delivPvnColumn.setModel("RPO.DELIV_PVN");
        final Column delivCtyColumn = new Column();
        delivCtyColumn.setModel("RPO.DELIV_CTY");
        final Column delivDistColumn = new Column();
        delivDistColumn.setModel("RPO.DELIV_DIST");
        final Column delivAddrColumn = new Column();
        delivAddrColumn.setModel("RPO.DELIV_ADDR");
        this.dataSet.setColumns(new Column[] { isCmsColumn, isCmsDescColumn, repTrkNumColumn, urgentColumn, urgentDescColumn, custIdColumn, custOwnerIdColumn, custNumColumn, custNameColumn, custTelNumColumn, delivPstdColumn, delivPvnColumn, delivCtyColumn, delivDistColumn, delivAddrColumn });
        this.dataSet.open();
        this.setTitle(DataModel.getDefault().getCaption("EDIT"));
        this.setModal(true);
        this.formPanel = new JPanel();
        final GridBagLayout gridBagLayout = new GridBagLayout();
        // Columns 2 and 5, which hold the fields, take all extra width; columns 0, 3 and 6 stay at
        // their 5-pixel minimum and act as margins and gutter around the label and field pairs.
        gridBagLayout.columnWeights = new double[] { 0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 0.0 };
        gridBagLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5 };
        // Every row is at least 5 pixels tall; controls sit only on odd rows 1 to 11, so the even
        // rows act as gaps between them.
        gridBagLayout.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
        this.formPanel.setLayout(gridBagLayout);
        // The content pane's default BorderLayout puts the form in the centre and the button panel
        // in the south.
        this.getContentPane().add(this.formPanel, "Center");
        (this.isCmsLabel = new JLabel()).setText(DataModel.getDefault().getLabel("RPO.IS_CMS"));
        // Anchor 17 (GridBagConstraints.WEST) left-aligns each label in column 1 or 4, while
        // fields use anchor 10 (CENTER) with fill 2 (HORIZONTAL).
        this.formPanel.add(this.isCmsLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.isCmsCombo = new JdbComboBox();
        this.isCmsCombo.setDataSet(this.dataSet);
        this.isCmsCombo.setColumnName("IS_CMS_DESC");
        // An empty prototype keeps the combo's preferred width from depending on its items, which
        // load only after pack has already sized the dialog; the column weight then stretches it.
        this.isCmsCombo.setPrototypeDisplayValue("");
        this.formPanel.add(this.isCmsCombo, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        (this.repTrkNumLabel = new JLabel()).setText(DataModel.getDefault().getLabel("RPO.REP_TRK_NUM"));
        this.formPanel.add(this.repTrkNumLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        (this.repTrkNumField = new JdbTextField()).setDataSet(this.dataSet);
        this.repTrkNumField.setColumnName("REP_TRK_NUM");
        this.repTrkNumField.setColumns(12);
        this.formPanel.add(this.repTrkNumField, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        (this.urgentLabel = new JLabel()).setText(DataModel.getDefault().getLabel("RPO.URGENT"));
        this.formPanel.add(this.urgentLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.urgentCombo = new JdbComboBox();
        this.urgentCombo.setDataSet(this.dataSet);
        this.urgentCombo.setColumnName("URGENT_DESC");
        this.urgentCombo.setPrototypeDisplayValue("");
        this.formPanel.add(this.urgentCombo, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        (this.custNumLabel = new JLabel()).setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
        this.formPanel.add(this.custNumLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        (this.custNumField = new JdbTextField()).setColumns(12);
        this.custNumField.setDataSet(this.dataSet);
        this.custNumField.setColumnName("CUST_NUM");
        this.formPanel.add(this.custNumField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        (this.custNameLabel = new JLabel()).setText(DataModel.getDefault().getLabel("CUST.CUST_NAME"));
        this.formPanel.add(this.custNameLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        (this.custNameField = new JdbTextField()).setColumns(12);
        this.custNameField.setDataSet(this.dataSet);
        this.custNameField.setColumnName("CUST_NAME");
        this.custNameField.setEditable(true);
        this.formPanel.add(this.custNameField, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        (this.custTelNumLabel = new JLabel()).setText(DataModel.getDefault().getLabel("RPO.CUST_TEL_NUM"));
        this.formPanel.add(this.custTelNumLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        (this.custTelNumField = new JdbTextField()).setDataSet(this.dataSet);
        this.custTelNumField.setColumnName("CUST_TEL_NUM");
        this.custTelNumField.setEditable(true);
        this.custTelNumField.setColumns(12);
        this.formPanel.add(this.custTelNumField, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        (this.delivPstdLabel = new JLabel()).setText(DataModel.getDefault().getLabel("RPO.DELIV_PSTD"));
        this.formPanel.add(this.delivPstdLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        (this.delivPstdField = new JdbTextField()).setDataSet(this.dataSet);
        this.delivPstdField.setColumnName("DELIV_PSTD");
        this.delivPstdField.setEditable(true);
        this.formPanel.add(this.delivPstdField, new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        (this.delivPvnLabel = new JLabel()).setText(DataModel.getDefault().getLabel("RPO.DELIV_PVN"));
        this.formPanel.add(this.delivPvnLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        (this.delivPvnField = new JdbTextField()).setEditable(true);
        this.delivPvnField.setDataSet(this.dataSet);
        this.delivPvnField.setColumnName("DELIV_PVN");
        this.formPanel.add(this.delivPvnField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        (this.delivCtyLabel = new JLabel()).setText(DataModel.getDefault().getLabel("RPO.DELIV_CTY"));
        this.formPanel.add(this.delivCtyLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        (this.delivCtyField = new JdbTextField()).setEditable(true);
        this.delivCtyField.setDataSet(this.dataSet);
        this.delivCtyField.setColumnName("DELIV_CTY");
        this.formPanel.add(this.delivCtyField, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        (this.delivDistLabel = new JLabel()).setText(DataModel.getDefault().getLabel("RPO.DELIV_DIST"));
        this.formPanel.add(this.delivDistLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        (this.delivDistField = new JdbTextField()).setEditable(true);
        this.delivDistField.setDataSet(this.dataSet);
        this.delivDistField.setColumnName("DELIV_DIST");
        this.formPanel.add(this.delivDistField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
        (this.delivAddrLabel = new JLabel()).setText(DataModel.getDefault().getLabel("RPO.DELIV_ADDR"));
        this.formPanel.add(this.delivAddrLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        (this.delivAddrField = new JdbTextField()).setDataSet(this.dataSet);
        this.delivAddrField.setColumnName("DELIV_ADDR");
        this.delivAddrField.setEditable(true);
        // Spans grid columns 2 to 5 and fills both ways, so the address field runs beneath both
        // field columns.
        this.formPanel.add(this.delivAddrField, new GridBagConstraints(2, 11, 4, 1, 1.0, 0.0, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
        this.getContentPane().add(this.buttonPanel = new JPanel(), "South");
        // Alignment 2 is FlowLayout.RIGHT, which places the buttons at the right edge with 5-pixel
        // gaps.
        this.buttonPanel.setLayout(new FlowLayout(2, 5, 5));
        this.confirmButton = new JButton();
        this.buttonPanel.add(this.confirmButton);
        this.confirmButton.setAction(this.confirmAction);
        this.cancelButton = new JButton();
        this.buttonPanel.add(this.cancelButton);
        this.cancelButton.setAction(this.cancelAction);
    }
    
    /**
     * Runs as the worker's job: it loads the "BOOLEAN" system code set and wraps it in a
     * one-element array, the shape that applyLookups casts back.
     */
    private Object fetchLookups() throws Exception {
        final RecordSet[] record = new RecordSet[1];
        record[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        return record;
    }
    
    /**
     * Runs as the worker's hook with the result of fetchLookups. The pick list is filled first, so
     * the codes set next have descriptions for the combos to show.
     */
    private void applyLookups(final Object result) {
        final RecordSet[] rs = (RecordSet[])result;
        DataSetHelper.loadFromRecordSet(this.pickListSet, rs[0]);
        this.dataSet.setString("IS_CMS", this.isCms);
        this.dataSet.setString("URGENT", this.urgent);
        this.dataSet.setString("REP_TRK_NUM", this.repTrkNum);
        this.dataSet.setBigDecimal("CUST_ID", this.custId);
        this.dataSet.setBigDecimal("CUST_OWNER_ID", this.custOwnerId);
        this.dataSet.setString("CUST_NAME", this.custName);
        this.dataSet.setString("CUST_TEL_NUM", this.custTelNum);
        this.dataSet.setString("DELIV_PSTD", this.delivPstd);
        this.dataSet.setString("DELIV_PVN", this.delivPvn);
        this.dataSet.setString("DELIV_CTY", this.delivCty);
        this.dataSet.setString("DELIV_DIST", this.delivDist);
        this.dataSet.setString("DELIV_ADDR", this.delivAddr);
    }
    
    /**
     * Both arguments must be non-null: component is dereferenced when it is neither a Dialog nor a
     * Frame, and params is read unconditionally. Values under the text keys must be String and the
     * two id keys BigDecimal, or the casts throw; an absent key leaves its field null. Returns
     * true only after a Confirm that found data, and params then holds the edited values.
     */
    public static boolean execute(final Component component, final HashMap<String, Object> params) {
        RepairOrderMaintainDialog dialog;
        if (component instanceof Dialog) {
            dialog = new RepairOrderMaintainDialog((Dialog)component);
        }
        else if (component instanceof Frame) {
            dialog = new RepairOrderMaintainDialog((Frame)component);
        }
        else {
            // Climbs the parent chain to the first Dialog or Frame. For a button inside a JFrame's
            // content pane, the walk passes the intermediate containers and stops at the JFrame.
            Container container = component.getParent();
            while (container != null) {
                if (container instanceof Dialog || container instanceof Frame) {
                    break;
                }
                container = container.getParent();
            }
            if (container != null) {
                if (container instanceof Dialog) {
                    dialog = new RepairOrderMaintainDialog((Dialog)container);
                }
                else {
                    dialog = new RepairOrderMaintainDialog((Frame)container);
                }
            }
            else {
                // With no window ancestor, the dialog is created without an owner.
                dialog = new RepairOrderMaintainDialog();
            }
        }
        // These assignments must come before setVisible, because windowOpened starts the hook that
        // copies them into dataSet.
        dialog.params = params;
        dialog.repKind = (String)params.get("REP_KIND");
        dialog.isCms = (String)params.get("IS_CMS");
        dialog.repTrkNum = (String)params.get("REP_TRK_NUM");
        dialog.urgent = (String)params.get("URGENT");
        dialog.custId = (BigDecimal)params.get("CUST_ID");
        dialog.custOwnerId = (BigDecimal)params.get("CUST_OWNER_ID");
        dialog.custName = (String)params.get("CUST_NAME");
        dialog.custTelNum = (String)params.get("CUST_TEL_NUM");
        dialog.delivPstd = (String)params.get("DELIV_PSTD");
        dialog.delivPvn = (String)params.get("DELIV_PVN");
        dialog.delivCty = (String)params.get("DELIV_CTY");
        dialog.delivDist = (String)params.get("DELIV_DIST");
        dialog.delivAddr = (String)params.get("DELIV_ADDR");
        // REP_KIND "C" only disables the combo; the incoming IS_CMS value is still loaded, and on
        // Confirm it is written back if non-null.
        if (dialog.repKind != null && dialog.repKind.equals("C")) {
            dialog.isCmsCombo.setEnabled(false);
        }
        // pack runs first so that setLocationRelativeTo positions a dialog that already has its
        // final size.
        dialog.pack();
        dialog.setLocationRelativeTo(component);
        // The dialog is modal, so this call returns only after Confirm or Cancel disposes it or
        // the user closes the window.
        dialog.setVisible(true);
        return dialog.confirmed;
    }
    
    /**
     * Starts the lookup load once the window is showing; because windowOpened fires on first
     * display, each dialog loads its lookups once.
     */
    private class WindowListener extends WindowAdapter
    {
        @Override
        public void windowOpened(final WindowEvent e) {
            // The job calls fetchLookups, and its result reaches applyLookups through the hook set
            // next.
            RepairOrderMaintainDialog.this.wireWorker.setWorker(new WireWorker.Worker() {
                @Override
                public Object work() throws Throwable {
                    return RepairOrderMaintainDialog.this.fetchLookups();
                }
            });
            RepairOrderMaintainDialog.this.wireWorker.setHook(new WireWorker.Hook() {
                @Override
                public void hook(final Object result) {
                    RepairOrderMaintainDialog.this.applyLookups(result);
                }
            });
            // ConfirmAction ignores clicks for as long as this worker is not idle.
            RepairOrderMaintainDialog.this.wireWorker.start();
        }
    }
    
    /**
     * Sets confirmed to false and disposes the dialog, which ends the modal wait in execute;
     * params is left untouched.
     */
    private class CancelAction extends AbstractAction
    {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
            this.putValue("ShortDescription", DataModel.getDefault().getCaption("CANCEL"));
        }
        
        @Override
        public void actionPerformed(final ActionEvent e) {
            RepairOrderMaintainDialog.this.confirmed = false;
            RepairOrderMaintainDialog.this.dispose();
        }
    }
    
    /**
     * Writes the edited values back into the caller's params and flags success, or flags failure
     * when the tested columns are all null.
     */
    private class ConfirmAction extends AbstractAction
    {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
            this.putValue("ShortDescription", DataModel.getDefault().getCaption("CONFIRM"));
        }
        
        @Override
        public void actionPerformed(final ActionEvent e) {
            // Ignoring Confirm while the worker is busy keeps the data set from being read before
            // applyLookups has filled it.
            if (!RepairOrderMaintainDialog.this.wireWorker.isIdle()) {
                return;
            }
            // Posts pending edits from the controls to the row before the null checks below read
            // it.
            RepairOrderMaintainDialog.this.dataSet.post();
            // Only these nine columns decide whether anything was entered; when all of them are
            // null nothing is written, and params keeps its incoming content.
            if (RepairOrderMaintainDialog.this.dataSet.isNull("IS_CMS") && RepairOrderMaintainDialog.this.dataSet.isNull("REP_TRK_NUM") && RepairOrderMaintainDialog.this.dataSet.isNull("URGENT") && RepairOrderMaintainDialog.this.dataSet.isNull("CUST_ID") && RepairOrderMaintainDialog.this.dataSet.isNull("CUST_OWNER_ID") && RepairOrderMaintainDialog.this.dataSet.isNull("CUST_NAME") && RepairOrderMaintainDialog.this.dataSet.isNull("CUST_TEL_NUM") && RepairOrderMaintainDialog.this.dataSet.isNull("DELIV_PSTD") && RepairOrderMaintainDialog.this.dataSet.isNull("DELIV_ADDR")) {
                RepairOrderMaintainDialog.this.confirmed = false;
            }
            else {
                // Clearing first means the map afterwards holds only the non-null columns below.
                // Input keys such as REP_KIND are dropped, and a field the user emptied is absent
                // rather than mapped to null.
                RepairOrderMaintainDialog.this.params.clear();
                if (!RepairOrderMaintainDialog.this.dataSet.isNull("IS_CMS")) {
                    RepairOrderMaintainDialog.this.params.put("IS_CMS", RepairOrderMaintainDialog.this.dataSet.getString("IS_CMS"));
                }
                if (!RepairOrderMaintainDialog.this.dataSet.isNull("REP_TRK_NUM")) {
                    RepairOrderMaintainDialog.this.params.put("REP_TRK_NUM", RepairOrderMaintainDialog.this.dataSet.getString("REP_TRK_NUM"));
                }
                if (!RepairOrderMaintainDialog.this.dataSet.isNull("URGENT")) {
                    RepairOrderMaintainDialog.this.params.put("URGENT", RepairOrderMaintainDialog.this.dataSet.getString("URGENT"));
                }
                if (!RepairOrderMaintainDialog.this.dataSet.isNull("CUST_ID")) {
                    RepairOrderMaintainDialog.this.params.put("CUST_ID", RepairOrderMaintainDialog.this.dataSet.getBigDecimal("CUST_ID"));
                }
                if (!RepairOrderMaintainDialog.this.dataSet.isNull("CUST_OWNER_ID")) {
                    RepairOrderMaintainDialog.this.params.put("CUST_OWNER_ID", RepairOrderMaintainDialog.this.dataSet.getBigDecimal("CUST_OWNER_ID"));
                }
                if (!RepairOrderMaintainDialog.this.dataSet.isNull("CUST_NAME")) {
                    RepairOrderMaintainDialog.this.params.put("CUST_NAME", RepairOrderMaintainDialog.this.dataSet.getString("CUST_NAME"));
                }
                if (!RepairOrderMaintainDialog.this.dataSet.isNull("CUST_TEL_NUM")) {
                    RepairOrderMaintainDialog.this.params.put("CUST_TEL_NUM", RepairOrderMaintainDialog.this.dataSet.getString("CUST_TEL_NUM"));
                }
                if (!RepairOrderMaintainDialog.this.dataSet.isNull("DELIV_PSTD")) {
                    RepairOrderMaintainDialog.this.params.put("DELIV_PSTD", RepairOrderMaintainDialog.this.dataSet.getString("DELIV_PSTD"));
                }
                if (!RepairOrderMaintainDialog.this.dataSet.isNull("DELIV_PVN")) {
                    RepairOrderMaintainDialog.this.params.put("DELIV_PVN", RepairOrderMaintainDialog.this.dataSet.getString("DELIV_PVN"));
                }
                if (!RepairOrderMaintainDialog.this.dataSet.isNull("DELIV_CTY")) {
                    RepairOrderMaintainDialog.this.params.put("DELIV_CTY", RepairOrderMaintainDialog.this.dataSet.getString("DELIV_CTY"));
                }
                if (!RepairOrderMaintainDialog.this.dataSet.isNull("DELIV_DIST")) {
                    RepairOrderMaintainDialog.this.params.put("DELIV_DIST", RepairOrderMaintainDialog.this.dataSet.getString("DELIV_DIST"));
                }
                if (!RepairOrderMaintainDialog.this.dataSet.isNull("DELIV_ADDR")) {
                    RepairOrderMaintainDialog.this.params.put("DELIV_ADDR", RepairOrderMaintainDialog.this.dataSet.getString("DELIV_ADDR"));
                }
                RepairOrderMaintainDialog.this.confirmed = true;
            }
            // Disposing on both paths ends the modal setVisible in execute, which then returns
            // confirmed.
            RepairOrderMaintainDialog.this.dispose();
        }
    }
}
