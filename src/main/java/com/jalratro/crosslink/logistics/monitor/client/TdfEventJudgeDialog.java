/*
 * Shows a modal dialog where the user picks a responsible unit from the system code list "DR_ROLE"
 * and enters remarks, then reports the choice to the caller. The static judge method chooses an
 * owner window, clears the caller's map, and blocks in setVisible until one of the two actions
 * disposes the dialog. When the window opens, a wire worker loads the role codes and its hook
 * fills the combo box. Only the confirm action writes into the map and sets the flag that judge
 * returns.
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

public class TdfEventJudgeDialog extends JDialog {
    
    private ConfirmAction confirmAction = new ConfirmAction();

    private CancelAction cancelAction = new CancelAction();
    
    private JPanel mainPanel;
    
    private JPanel remarksPanel;
    
    private JPanel buttonPanel;
    
    private JTextArea remarksArea;
    
    private JScrollPane remarksScroll;
    
    private JButton confirmButton;
    
    private JButton cancelButton;
       
    /**
     * judge swaps in the caller's map, so the values put here on confirm reach the caller
     * directly.
     */
    private HashMap<String, Object> result = new HashMap<String, Object>();

    /**
     * Read by judge after the modal dialog closes. Only ConfirmAction sets it to true.
     */
    boolean confirmed = false;
    
    private JPanel infoPanel;

    private JLabel unitLabel;

    private JPanel fillerPanel;
    
    /**
     * Runs fetchRoleRecords and delivers the result to the hook set in windowOpened.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    private StorageDataSet dataSet;
        
    private JComboBox unitComboBox;
 
    /**
     * Worker job: the returned record set becomes the argument of the hook and then of
     * applyRoleRecords.
     */
    private Object fetchRoleRecords() throws Exception {
        RecordSet records = new RecordSet();
        records = SysCodeHelper.getRecordSet("DR_ROLE");
        return records;
    }
    
    /**
     * Maps each record's CODE and DESCRIPTION fields to a CodeValue, keeping record order, and
     * uses that list as the combo model. With no records the combo is empty, and confirm then
     * returns without closing. A failure here, including a cast failure, reaches the hook's catch
     * block and is shown to the user.
     */
    private void applyRoleRecords(Object object) throws Exception {
        DataSetHelper.loadFromRecordSet(dataSet, (RecordSet) object);
    
        Vector vector = new Vector();
        int i;
        
        i = 0;
        for (int index = 0; index < ((RecordSet) object).recordCount(); index++) {
            vector.add(new CodeValue(((RecordSet) object).getRecord(index).getField("CODE").getString(),
                   ((RecordSet) object).getRecord(index).getField("DESCRIPTION").getString()));
        }
        unitComboBox.setModel(new DefaultComboBoxModel(vector));
        unitComboBox.setSelectedItem(i);
    }
 
    public TdfEventJudgeDialog() {
        createDialog(); 
    }

    public TdfEventJudgeDialog(Dialog dialog) {
        super(dialog);
        createDialog();        
    }

    public TdfEventJudgeDialog(Frame frame) {
        super(frame);
        createDialog();
    }
    
    /**
     * Precondition: result must not be null, since it is cleared, and parent must not be null when
     * it is neither a Dialog nor a Frame, since getParent() is called on it. For example, a button
     * inside a frame's panel yields that frame as owner. With no Dialog or Frame ancestor, an
     * ownerless dialog is created.
     */
    public static boolean judge(Component parent, HashMap<String, Object> result){
        TdfEventJudgeDialog dialog;
        
        if (parent instanceof Dialog) {
            dialog = new TdfEventJudgeDialog((Dialog) parent);
        }
        else if (parent instanceof Frame) {
            dialog = new TdfEventJudgeDialog((Frame) parent);
        }
        else {
            Container ancestor = parent.getParent();
            
            while (ancestor != null && !((ancestor instanceof Dialog) || (ancestor instanceof Frame))) {
                ancestor = ancestor.getParent();
            }
            
            if (ancestor != null) {
                if (ancestor instanceof Dialog) {
                    dialog = new TdfEventJudgeDialog((Dialog) ancestor);
                }
                else {
                    dialog = new TdfEventJudgeDialog((Frame) ancestor);
                }
            }
            else {
                dialog = new TdfEventJudgeDialog();
            }
        }
        
        // The map must be installed and cleared before setVisible, because a modal dialog does not
        // return from it until disposed. A cancel therefore leaves the caller with an empty map
        // and false.
        dialog.setLocationRelativeTo(parent);
        dialog.result = result;
        dialog.result.clear();        
        dialog.setVisible(true);

        return dialog.confirmed;
    }

    /**
     * An exception from buildLayout is printed and swallowed, so the dialog may open incomplete.
     * pack sizes the dialog from the components' preferred sizes, which overrides the 600 by 400
     * bounds set first.
     */
    public void createDialog(){
        setBounds(0,0,600,400);
        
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
     * Must complete before the window opens, because the hook fills unitComboBox and dataSet
     * created here.
     */
    private void buildLayout() throws Exception {
        dataSet = new StorageDataSet();
        
        setModal(true);        
        // The "TRAN_DIFF_EVT" caption is inserted as argument {0} of the "JUDGE_OF" caption
        // pattern.
        setTitle(MessageFormat.format(DataModel.getDefault().getCaption("JUDGE_OF"), 
                 new Object[] {DataModel.getDefault().getCaption("TRAN_DIFF_EVT")}));
    
        mainPanel = new JPanel(); 
        mainPanel.setLayout(new BorderLayout());
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        
        infoPanel = new JPanel();        
        infoPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INFO"),
                                             TitledBorder.DEFAULT_JUSTIFICATION, 
                                             TitledBorder.DEFAULT_POSITION, null, null));
        GridBagLayout layout = new GridBagLayout();
        
        // Column 0 gives a 5 pixel left margin and column 3 is at least 7 pixels wide. Row 1 is a
        // 5 pixel spacer under the only row of components.
        layout.columnWidths = new int[] {5, 0, 0, 7};
        layout.rowHeights = new int[] {0, 5, 0};
        infoPanel.setLayout(layout);
        mainPanel.add(infoPanel, BorderLayout.NORTH);  
        
        unitLabel = new JLabel();
        unitLabel.setText(DataModel.getDefault().getLabel("TRAN_DIFF_EVT.RSP_UNIT"));
        infoPanel.add(unitLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        unitComboBox = new JComboBox();
        // Both the combo and the filler in column 3 have weight 1.0, so they split extra width
        // equally and the combo grows with the dialog.
        infoPanel.add(unitComboBox, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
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
                                                DataModel.getDefault().getCaption("TRAN_DIFF_EVT.REMARKS"),
                                                TitledBorder.DEFAULT_JUSTIFICATION, 
                                                TitledBorder.DEFAULT_POSITION, null, null));
        mainPanel.add(remarksPanel, BorderLayout.CENTER);
        
        remarksScroll = new JScrollPane();
        remarksPanel.add(remarksScroll, BorderLayout.CENTER);
        
        remarksArea = new JTextArea();        
        // These row and column counts give the scroll pane its preferred size, which drives the
        // dialog size chosen by pack.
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
        // The action's name overwrites the text just set. Both come from the same CONFIRM caption,
        // so the label does not change.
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
            // Errors while applying the records open an error message box owned by this dialog and
            // titled with its title, and the combo is left as it was.
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    try {
                        applyRoleRecords(result);
                    }
                    catch (Exception exception) {
                        JOptionPane.showMessageDialog(TdfEventJudgeDialog.this,
                                                      ExceptionFormat.format(exception),
                                                      getTitle(), JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            // The worker and hook are registered before start, so the fetch result has a handler
            // as soon as the worker completes.
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    return fetchRoleRecords();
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
            // Confirming requires a selected unit. Otherwise the click is ignored and the dialog
            // remains open.
            if (unitComboBox.getSelectedItem() == null) {
                return;
            }
            // Stores only the selected CodeValue's code, converted to a string, under "RSP_UNIT",
            // plus the raw remarks text, which may be empty.
            result.put("RSP_UNIT", ((CodeValue)unitComboBox.getSelectedItem()).code.toString());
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
         * Disposing without setting confirmed makes judge return false, leaving the cleared map
         * empty.
         */
        public void actionPerformed(ActionEvent event) {
            dispose();
        }        
    }
}
