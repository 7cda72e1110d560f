/*
 * Modal dialog that asks for one current-account search condition: unit code, unit name or input
 * code, each a radio button with its own text field. find shows the dialog, blocks until Find,
 * Cancel or a window close ends it, and returns a two-element array of a condition key and the
 * trimmed text, or null when Find was not pressed. Selecting a radio button moves focus to its
 * field, and on opening the unit code condition is selected.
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

public class CurrentAccountFindDialog extends JDialog {
	private ButtonGroup unitGroup = new ButtonGroup();

	private JPanel spacerPanel;

	private JTextField inputCodeField;

	private JTextField unitNameField;

	private JRadioButton inputCodeButton;

	private JRadioButton unitNameButton;

	private JTextField unitCodeField;

	private JRadioButton unitCodeButton;

	private JButton cancelButton;

	private JButton findButton;

	private JPanel buttonPanel;

	private JPanel conditionPanel;

	/**
	 * Null until Find runs; then the condition key at index 0 and the trimmed field text at index
	 * 1.
	 */
	private String[] result = null;

	public CurrentAccountFindDialog(Dialog dialog) {
		super(dialog);
		this.setBounds(0, 0, 300, 200);
		this.initComponents();
		this.pack();
		HelpManager.getDefault()
				.registerHelpKey(this.getRootPane(), this.getClass().getName());
		this.addWindowListener(new WindowAdapter() {

			@Override
			public void windowOpened(WindowEvent e) {
				// Selecting here, once the dialog is visible, lets the unit code listener's
				// isVisible check pass, so focus lands in the unit code field on open.
				CurrentAccountFindDialog.this.unitCodeButton.setSelected(true);
			}

		});
		this.setLocationRelativeTo(dialog);
	}

	private void initComponents() {
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"SEARCH_CONDITIONS_OF"), DataModel.getDefault().getCaption("CA")));
		this.setModal(true);
		this.conditionPanel = new JPanel();
		this.conditionPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("SEARCH_CONDITIONS"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout conditionPanelLayout = new GridBagLayout();
		// Criterion rows sit at grid rows 0, 2 and 4 with 5-pixel minimum gaps in rows 1 and 3,
		// and row 5 holds the spacer; columns 0 and 3 are 5-pixel margins around the buttons in
		// column 1 and the fields in column 2.
		conditionPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		conditionPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		this.conditionPanel.setLayout(conditionPanelLayout);
		this.getContentPane().add(this.conditionPanel, BorderLayout.CENTER);
		this.unitCodeButton = new JRadioButton();
		this.unitCodeButton
				.addChangeListener(new ByUnitCodeButtonChangeListener());
		this.unitGroup.add(this.unitCodeButton);
		this.unitCodeButton.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("BY_OBJECT"), DataModel.getDefault().getCaption(
				"SYS_UNIT_OWNER.UNIT_NUM")));
		this.conditionPanel.add(this.unitCodeButton, new GridBagConstraints(1,
				0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.unitCodeField = new JTextField();
		this.unitCodeField.setColumns(20);
		// Only this field has horizontal weight 1.0, so extra width goes to column 2, which the
		// other two fields also fill horizontally.
		this.conditionPanel.add(this.unitCodeField, new GridBagConstraints(2,
				0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.unitNameButton = new JRadioButton();
		this.unitNameButton
				.addChangeListener(new ByUnitNameButtonChangeListener());
		this.unitGroup.add(this.unitNameButton);
		this.unitNameButton.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("BY_OBJECT"), DataModel.getDefault().getCaption("SYS_UNIT.UNIT_NAME")));
		this.conditionPanel.add(this.unitNameButton, new GridBagConstraints(1,
				2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.unitNameField = new JTextField();
		this.conditionPanel.add(this.unitNameField, new GridBagConstraints(2,
				2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.inputCodeButton = new JRadioButton();
		this.inputCodeButton
				.addChangeListener(new ByInputCodeButtonChangeListener());
		this.unitGroup.add(this.inputCodeButton);
		this.inputCodeButton.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("BY_OBJECT"), DataModel.getDefault().getCaption("SYS_UNIT.INPUT_CODE")));
		this.conditionPanel.add(this.inputCodeButton, new GridBagConstraints(1,
				4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.inputCodeField = new JTextField();
		this.conditionPanel.add(this.inputCodeField, new GridBagConstraints(2,
				4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.spacerPanel = new JPanel();
		// One field-height tall with weight 1.0 both ways, the spacer takes up spare vertical
		// space so the three rows stay at the top.
		this.spacerPanel.setPreferredSize(new Dimension(0,
				this.unitCodeField.getPreferredSize().height));
		this.conditionPanel.add(this.spacerPanel, new GridBagConstraints(1, 5,
				2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		// buttonPanel
		this.buttonPanel = new JPanel();
		FlowLayout buttonPanelLayout = new FlowLayout();
		buttonPanelLayout.setAlignment(FlowLayout.RIGHT);
		this.buttonPanel.setLayout(buttonPanelLayout);
		this.getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);
		this.findButton = new JButton();
		this.findButton.setAction(this.findAction);
		this.buttonPanel.add(this.findButton);
		this.cancelButton = new JButton();
		this.cancelButton.setAction(this.cancelAction);
		this.buttonPanel.add(this.cancelButton);
		// Replacing the document makes the unit code field upper-case what is typed, so " ab12 "
		// is held as " AB12 ".
		this.unitCodeField.setDocument(new DBPlainDocument(
				CharacterCase.upperCase, -1));
	}

	/**
	 * Instance field initializers run before the constructor body, so both actions already exist
	 * when initComponents attaches them to the buttons.
	 */
	private FindAction findAction = new FindAction();

	private CancelAction cancelAction = new CancelAction();

	private class ByInputCodeButtonChangeListener implements ChangeListener {

		public void stateChanged(ChangeEvent e) {
			// A button's ChangeListener also fires on rollover and press, and during setup before
			// the dialog is shown; requiring visibility and selection limits focus moves to a real
			// selection while displayed.
			if (CurrentAccountFindDialog.this.isVisible()
					&& CurrentAccountFindDialog.this.inputCodeButton
							.isSelected()) {
				CurrentAccountFindDialog.this.inputCodeField
						.requestFocusInWindow();
			}
		}

	}

	private class ByUnitNameButtonChangeListener implements ChangeListener {

		public void stateChanged(ChangeEvent e) {
			if (CurrentAccountFindDialog.this.isVisible()
					&& CurrentAccountFindDialog.this.unitNameButton
							.isSelected()) {
				CurrentAccountFindDialog.this.unitNameField
						.requestFocusInWindow();
			}
		}

	}

	private class ByUnitCodeButtonChangeListener implements ChangeListener {

		public void stateChanged(ChangeEvent e) {
			if (CurrentAccountFindDialog.this.isVisible()
					&& CurrentAccountFindDialog.this.unitCodeButton
							.isSelected()) {
				CurrentAccountFindDialog.this.unitCodeField
						.requestFocusInWindow();
			}
		}

	}

	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		/**
		 * Disposing without setting result lets find return null.
		 */
		public void actionPerformed(ActionEvent e) {
			CurrentAccountFindDialog.this.dispose();
		}
	}

	private class FindAction extends AbstractAction {
		FindAction() {
			super(DataModel.getDefault().getCaption("SEARCH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// The checks go in row order, and the button group lets at most one be selected; if
			// none is, result stays null. Example: unit code selected with " ab12 " typed gives
			// {"CA_UNIT_NUM", "AB12"}.
			if (CurrentAccountFindDialog.this.unitCodeButton.isSelected()) {
				CurrentAccountFindDialog.this.result = new String[] {
						"CA_UNIT_NUM",
						CurrentAccountFindDialog.this.unitCodeField.getText()
								.trim() };
			} else if (CurrentAccountFindDialog.this.unitNameButton
					.isSelected()) {
				CurrentAccountFindDialog.this.result = new String[] {
						"CA_UNIT_NAME",
						CurrentAccountFindDialog.this.unitNameField.getText()
								.trim() };
			} else if (CurrentAccountFindDialog.this.inputCodeButton.isSelected()) {
				CurrentAccountFindDialog.this.result = new String[] {
						"CA_INPUT_CODE",
						CurrentAccountFindDialog.this.inputCodeField.getText()
								.trim() };
			}
			// Disposing ends the modal wait in find, which then reads result.
			CurrentAccountFindDialog.this.dispose();
		}

	}

	/**
	 * Result is reset first so an earlier search does not leak into this call; setVisible(true)
	 * blocks because the dialog is modal, and a title-bar close only hides it, leaving null.
	 */
	public String[] find() {
		this.result = null;
		this.setVisible(true);
		return this.result;
	}

}
