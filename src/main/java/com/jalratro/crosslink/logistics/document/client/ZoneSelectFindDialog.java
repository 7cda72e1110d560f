/*
 * Shows a modal dialog that asks which zone attribute to search by and for what value. find()
 * clears the previous result and shows the dialog, which blocks because buildComponents makes it
 * modal. The Search action stores a two-element array of a column key and the trimmed text, then
 * disposes the dialog; Cancel only disposes it, so find returns null. The three radio buttons
 * share one ButtonGroup, and each one's change listener moves focus to its own text field when it
 * becomes selected while the dialog is visible.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.clientutil.HelpManager;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ZoneSelectFindDialog extends JDialog {
    
    /**
     * Components are built before pack() so that pack sizes the dialog to their preferred sizes,
     * replacing the 300x200 bounds; centering on the parent comes last so that it uses the packed
     * size.
     */
    public ZoneSelectFindDialog(Dialog parent) {
        super(parent);
        
        this.setBounds(0, 0, 300, 200);
        
        this.buildComponents();
        
        this.pack();
        
        HelpManager.getDefault().registerHelpKey(this.getRootPane(), this
                .getClass().getName());
        
        // Selecting the zone-number option here happens while the dialog is visible, so its change
        // listener also moves focus into the zone-number field.
        this.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                zoneNumRadio.setSelected(true);
            }
        });
        
        this.setLocationRelativeTo(parent);
    }
    
    /**
     * Blocks until the dialog is disposed. With the name option chosen and "  A1 " typed, it
     * returns {"ZONE_NAME", "A1"}; after Cancel or closing the window it returns null.
     */
    public String[] find() {
        this.result = null;
        
        this.setVisible(true);
        
        return this.result;
    }
    
    private void buildComponents() {
        // The WAREH_ZONE caption is the MessageFormat pattern, and the SEARCH_CONDITIONS caption
        // fills its placeholder.
        this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
                "WAREH_ZONE"), DataModel.getDefault().getCaption(
                "SEARCH_CONDITIONS")));
        
        // Modality is what makes setVisible(true) in find() wait for the user.
        this.setModal(true);
        
        this.conditionPanel = new JPanel();
        conditionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("SEARCH_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        GridBagLayout gbl_conditionPanel = new GridBagLayout();
        // Rows 0, 2 and 4 hold the options, rows 1 and 3 are 5-pixel gaps, and row 5 holds the
        // stretching spacer; columns 0 and 3 are 5-pixel margins around radio column 1 and field
        // column 2.
        gbl_conditionPanel.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
        gbl_conditionPanel.columnWidths = new int[] { 5, 0, 0, 5 };
        this.conditionPanel.setLayout(gbl_conditionPanel);
        this.getContentPane().add(this.conditionPanel, BorderLayout.CENTER);
        
        this.zoneNumRadio = new JRadioButton();
        zoneNumRadio.addChangeListener(new ByZoneNumButtonChangeListener());
        this.radioGroup.add(this.zoneNumRadio);
        // BY_OBJECT is a pattern whose placeholder is filled by the column caption; the other two
        // options are labelled the same way.
        this.zoneNumRadio.setText(MessageFormat.format(DataModel.getDefault()
                .getCaption("BY_OBJECT"), DataModel.getDefault().getCaption(
                "WAREH_ZONE.ZONE_NUM")));
        this.conditionPanel.add(this.zoneNumRadio, new GridBagConstraints(1, 0,
                1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        
        this.zoneNumField = new JTextField();
        // Twenty columns set the preferred width of the field column, which pack() uses.
        this.zoneNumField.setColumns(20);
        // Only this field has weightx 1.0, so column 2 takes any extra width, and the other
        // fields, which fill horizontally, widen with it.
        this.conditionPanel.add(this.zoneNumField, new GridBagConstraints(2, 0,
                1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        
        this.zoneNameRadio = new JRadioButton();
        zoneNameRadio.addChangeListener(new ByZoneNameButtonChangeListener());
        this.radioGroup.add(this.zoneNameRadio);
        this.zoneNameRadio.setText(MessageFormat.format(DataModel.getDefault()
                .getCaption("BY_OBJECT"), DataModel.getDefault().getCaption(
                "WAREH_ZONE.ZONE_NAME")));
        this.conditionPanel.add(this.zoneNameRadio,
                new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        
        this.zoneNameField = new JTextField();
        this.conditionPanel.add(this.zoneNameField, new GridBagConstraints(2, 2,
                1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        
        this.floorRadio = new JRadioButton();
        floorRadio.addChangeListener(new ByFloorButtonChangeListener());
        this.radioGroup.add(this.floorRadio);
        this.floorRadio.setText(MessageFormat.format(DataModel.getDefault()
                .getCaption("BY_OBJECT"), DataModel.getDefault().getCaption(
                "WAREH_ZONE.FLOOR")));
        this.conditionPanel.add(this.floorRadio, new GridBagConstraints(1, 4, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        
        this.floorField = new JTextField();
        this.conditionPanel.add(this.floorField, new GridBagConstraints(2, 4, 1,
                1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        
        this.buttonPanel = new JPanel();
        FlowLayout flowLayout = new FlowLayout();
        flowLayout.setAlignment(FlowLayout.RIGHT);
        this.buttonPanel.setLayout(flowLayout);
        this.getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);
        
        this.findButton = new JButton();
        // The action supplies both the button's caption and its click handler.
        this.findButton.setAction(this.findAction);
        this.buttonPanel.add(this.findButton);
        
        this.cancelButton = new JButton();
        this.cancelButton.setAction(this.cancelAction);
        this.buttonPanel.add(this.cancelButton);
        
        // The replacement document converts text typed into the zone-number field to upper case.
        this.zoneNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
        
        this.spacerPanel = new JPanel();
        // The spacer spans both columns with weights of 1.0 and fills both ways, so it absorbs
        // spare height and keeps the option rows at the top.
        this.conditionPanel.add(this.spacerPanel, new GridBagConstraints(1, 5, 2,
                1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }
    
    /**
     * Tests the options in layout order, and result stays null if none is selected. The dialog is
     * always disposed, which lets find() return.
     */
    private class FindAction extends AbstractAction {
        FindAction() {
            super(DataModel.getDefault().getCaption("SEARCH"), null);
        }
        
        public void actionPerformed(ActionEvent e) {
            if (zoneNumRadio.isSelected()) {
                result = new String[] { "ZONE_NUM",
                        zoneNumField.getText().trim() };
            } else if (zoneNameRadio.isSelected()) {
                result = new String[] { "ZONE_NAME",
                        zoneNameField.getText().trim() };
            } else if (floorRadio.isSelected()) {
                result = new String[] { "FLOOR", floorField.getText().trim() };
            }
            
            ZoneSelectFindDialog.this.dispose();
        }
    }
    
    /**
     * Leaves result untouched, so find() returns the null it set before showing the dialog.
     */
    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }
        
        public void actionPerformed(ActionEvent e) {
            dispose();
        }
    }
    
    /**
     * Change events also fire on rollover and press. The selection check limits focus moves to the
     * selected option, and the visibility check skips them before the dialog is shown.
     */
    private class ByZoneNumButtonChangeListener implements ChangeListener {
        
        public void stateChanged(ChangeEvent e) {
            if (ZoneSelectFindDialog.this.isVisible()
                    && zoneNumRadio.isSelected()) {
                zoneNumField.requestFocusInWindow();
            }
        }
    }
    
    /**
     * Moves focus to the name field under the same visibility and selection checks.
     */
    private class ByZoneNameButtonChangeListener implements ChangeListener {
        
        public void stateChanged(ChangeEvent e) {
            if (ZoneSelectFindDialog.this.isVisible()
                    && zoneNameRadio.isSelected()) {
                zoneNameField.requestFocusInWindow();
            }
        }
    }
    
    /**
     * Moves focus to the floor field under the same visibility and selection checks.
     */
    private class ByFloorButtonChangeListener implements ChangeListener {
        
        public void stateChanged(ChangeEvent e) {
            if (ZoneSelectFindDialog.this.isVisible()
                    && floorRadio.isSelected()) {
                floorField.requestFocusInWindow();
            }
        }
    }
    
    /**
     * Field initializers run before the constructor body, so both actions and the button group
     * exist when buildComponents uses them.
     */
    private FindAction findAction = new FindAction();
    private CancelAction cancelAction = new CancelAction();
    private JPanel buttonPanel;
    private JPanel conditionPanel;
    private JPanel spacerPanel;
    private ButtonGroup radioGroup = new ButtonGroup();
    private JButton findButton;
    private JButton cancelButton;
    private JTextField zoneNameField;
    private JRadioButton zoneNameRadio;
    private JTextField floorField;
    private JRadioButton floorRadio;
    private JTextField zoneNumField;
    private JRadioButton zoneNumRadio;
    
    /**
     * Only the Search action sets this, and find() clears it before each showing.
     */
    private String[] result = null;
}
