/*
 * Collects one search condition for HA records and returns it as a two-element array holding a
 * field name and the trimmed text. Calling `find` clears the previous result, shows the modal
 * dialog and blocks until the dialog is disposed, then returns whatever `FindAction` stored.
 * Cancelling or closing the window leaves the result null. Three radio buttons in one group choose
 * the field. Each button's change listener moves focus to the matching text field once the dialog
 * is visible, and opening the window selects the first button, which places focus in the number
 * field.
 */
package com.jalratro.crosslink.finance.document.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.clientutil.HelpManager;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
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

public class CashAccountFindDialog
    extends JDialog {
    /**
     * Grouping the three radio buttons makes them exclusive, so `FindAction` sees at most one of
     * them selected.
     */
    private ButtonGroup buttonGroup = new ButtonGroup();
    /**
     * The actions are created as fields before the constructor body runs, so `initComponents` can
     * attach them to the buttons.
     */
    private FindAction findAction = new FindAction();
    private CancelAction cancelAction = new CancelAction();

    public CashAccountFindDialog(Dialog owner) {
        super(owner);

        // The `pack` call below replaces this size with the layout's preferred size, and
        // `setLocationRelativeTo` then replaces the position.
        setBounds(0, 0, 300, 200);
        initComponents();

        pack();

        // The help key is the class name, so help lookups for this dialog are keyed by its fully
        // qualified name.
        HelpManager.getDefault().registerHelpKey(getRootPane(),
            getClass().getName());

        // Selecting the first button only once the window has opened lets its change listener pass
        // the `isVisible` check, so focus lands in the number field.
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent evt) {
                byUnitCodeButton.setSelected(true);
            }
        });
        setLocationRelativeTo(owner);
    }

    /**
     * Resetting the result first keeps an earlier search from being returned after a cancel.
     */
    public String[] find() {
        result = null;
        // The dialog is modal, so this call does not return until `FindAction` or `CancelAction`
        // disposes it.
        setVisible(true);

        return result;
    }

    private void initComponents() {
        // The caption for SEARCH_CONDITIONS_OF is used as a `MessageFormat` pattern, and the HA
        // caption fills its placeholder.
        setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
            "SEARCH_CONDITIONS_OF"),
                                      DataModel.getDefault().getCaption(
                                          "HA")));
        // Being modal is what makes `setVisible` in `find` block until the dialog is disposed.
        setModal(true);

        conditionPanel = new JPanel();
        conditionPanel.setBorder(new TitledBorder(null,
                                                  DataModel.getDefault().
                                                  getCaption("SEARCH_CONDITIONS"),
                                                  TitledBorder.DEFAULT_JUSTIFICATION,
                                                  TitledBorder.DEFAULT_POSITION,
                                                  null, null));
        GridBagLayout conditionPanelGridBagLayout = new GridBagLayout();
        // Grid rows 0, 2 and 4 hold the conditions, and rows 1 and 3 are 5-pixel gaps. Row 5 holds
        // the spacer and has a minimum height of 5. Columns 0 and 3 are 5-pixel margins, column 1
        // holds the radio buttons and column 2 holds the text fields.
        conditionPanelGridBagLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5};
        conditionPanelGridBagLayout.columnWidths = new int[] {5, 0, 0, 5};
        conditionPanel.setLayout(conditionPanelGridBagLayout);
        getContentPane().add(conditionPanel, BorderLayout.CENTER);

        byUnitCodeButton = new JRadioButton();
        byUnitCodeButton.addChangeListener(new ByUnitCodeButtonChangeListener());
        buttonGroup.add(byUnitCodeButton);
        byUnitCodeButton.setText(MessageFormat.format(DataModel.getDefault().
            getCaption(
            "BY_OBJECT"),
            DataModel.getDefault().
            getCaption("HA.HA_NUM")));
        conditionPanel.add(byUnitCodeButton, new GridBagConstraints(1, 0, 1, 1,
            0.0, 0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

        unitCodeField = new JTextField();
        unitCodeField.setColumns(20);
        // Only this field has a horizontal weight of 1.0, which gives column 2 all the extra
        // width. The other two fields fill that width horizontally.
        conditionPanel.add(unitCodeField,
                           new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.
                                                  HORIZONTAL,
                                                  new Insets(0, 0, 0, 0),
                                                  0, 0));

        // Despite its name, this button selects the BANK field.
        byUnitNameButton = new JRadioButton();
        byUnitNameButton.addChangeListener(new ByUnitNameButtonChangeListener());
        buttonGroup.add(byUnitNameButton);
        byUnitNameButton.setText(MessageFormat.format(DataModel.getDefault().
            getCaption(
            "BY_OBJECT"),
            DataModel.getDefault().
            getCaption(
            "HA.BANK")));
        conditionPanel.add(byUnitNameButton, new GridBagConstraints(1, 2, 1, 1,
            0.0, 0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

        bankField = new JTextField();
        conditionPanel.add(bankField,
                           new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.
                                                  HORIZONTAL,
                                                  new Insets(0, 0, 0, 0),
                                                  0, 0));

        // Despite its name, this button selects the BANK_AC_NAME field.
        byInputCodeButton = new JRadioButton();
        byInputCodeButton.addChangeListener(new ByInputCodeButtonChangeListener());
        buttonGroup.add(byInputCodeButton);
        byInputCodeButton.setText(MessageFormat.format(DataModel.getDefault().
            getCaption(
            "BY_OBJECT"),
            DataModel.getDefault().
            getCaption(
            "HA.BANK_AC_NAME")));
        conditionPanel.add(byInputCodeButton, new GridBagConstraints(1, 4, 1, 1,
            0.0, 0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

        bankAcNameField = new JTextField();
        conditionPanel.add(bankAcNameField,
                           new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.
                                                  HORIZONTAL,
                                                  new Insets(0, 0, 0, 0),
                                                  0, 0));

        spacerPanel = new JPanel();
        // The spacer is one text field tall. Its weight of 1.0 in both directions takes up any
        // extra space, so the three condition rows stay at the top.
        spacerPanel.setPreferredSize(new Dimension(0,
            unitCodeField.getPreferredSize().height));
        conditionPanel.add(spacerPanel, new GridBagConstraints(1, 5, 2, 1, 1.0,
            1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));

        buttonPanel = new JPanel();
        FlowLayout buttonPanelFlowLayout = new FlowLayout();
        buttonPanelFlowLayout.setAlignment(FlowLayout.RIGHT);
        buttonPanel.setLayout(buttonPanelFlowLayout);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        findButton = new JButton();
        findButton.setAction(findAction);
        buttonPanel.add(findButton);

        cancelButton = new JButton();
        cancelButton.setAction(cancelAction);
        buttonPanel.add(cancelButton);

        // This document converts typed text in the number field to upper case before it is
        // searched.
        unitCodeField.setDocument(new DBPlainDocument(CharacterCase.upperCase,
            -1));
    }

    private JRadioButton byUnitCodeButton;
    private JRadioButton byUnitNameButton;
    private JRadioButton byInputCodeButton;
    private JTextField unitCodeField;
    private JTextField bankField;
    private JTextField bankAcNameField;

    /**
     * Stays null until `FindAction` runs with a button selected, so `find` returns null on cancel
     * or close.
     */
    private String[] result = null;

    private JPanel conditionPanel;
    private JPanel buttonPanel;
    private JButton cancelButton;
    private JButton findButton;
    private JPanel spacerPanel;

    private class FindAction
        extends AbstractAction {
        FindAction() {
            super(DataModel.getDefault().getCaption("SEARCH"), null);
        }

        /**
         * If no button were selected, no branch would match and the result would stay null. Either
         * way the dialog is disposed, which ends the modal wait in `find`.
         */
        public void actionPerformed(ActionEvent evt) {
            if (byUnitCodeButton.isSelected()) {
                result = new String[] {
                    "HA_NUM"
                    , unitCodeField.getText().trim()};
            }
            else if (byUnitNameButton.isSelected()) {
                result = new String[] {
                    "BANK"
                    , bankField.getText().trim()};
            }
            else if (byInputCodeButton.isSelected()) {
                result = new String[] {
                    "BANK_AC_NAME"
                    , bankAcNameField.getText().trim()};
            }
            dispose();
        }
    }

    private class CancelAction
        extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        public void actionPerformed(ActionEvent evt) {
            // Disposes without touching the result, so `find` returns null.
            dispose();
        }
    }

    private class ByUnitCodeButtonChangeListener
        implements ChangeListener {
        public void stateChanged(ChangeEvent evt) {
            // Change events also fire for hover and press, so focus only moves when the button is
            // actually selected. The `isVisible` check skips changes made while the dialog is
            // hidden.
            if (isVisible() &&
                byUnitCodeButton.isSelected()) {
                unitCodeField.requestFocusInWindow();
            }
        }
    }

    private class ByUnitNameButtonChangeListener
        implements ChangeListener {
        public void stateChanged(ChangeEvent evt) {
            if (isVisible() &&
                byUnitNameButton.isSelected()) {
                bankField.requestFocusInWindow();
            }
        }
    }
    private class ByInputCodeButtonChangeListener
        implements ChangeListener {
        public void stateChanged(ChangeEvent evt) {
            if (isVisible() &&
                byInputCodeButton.isSelected()) {
                bankAcNameField.requestFocusInWindow();
            }
        }
    }
}
