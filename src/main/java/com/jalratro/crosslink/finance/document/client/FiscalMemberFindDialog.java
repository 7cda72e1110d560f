/*
 * A modal dialog that asks for one search criterion for a fiscal member: unit number, unit name or
 * input code, each chosen with a radio button and typed into the text field beside it. find()
 * clears the stored result and shows the dialog, and because the dialog is modal that call blocks
 * until FindAction or CancelAction disposes it. FindAction stores a two-element array holding a
 * column key and the trimmed text, which find() then returns. Change listeners move keyboard focus
 * into the field of whichever option becomes selected.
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

public class FiscalMemberFindDialog extends JDialog {
	private JRadioButton unitCodeButton;
	private JTextField unitCodeField;
	private ButtonGroup buttonGroup = new ButtonGroup();
	private JRadioButton unitNameButton;
	private JTextField unitNameField;
	private JRadioButton inputCodeButton;
	private JTextField inputCodeField;
	private JPanel spacerPanel;
	private JPanel conditionPanel;
	private JPanel buttonPanel;
	private JButton findButton;
	private JButton cancelButton;
	private FindAction findAction = new FindAction();
	private CancelAction cancelAction = new CancelAction();
	/**
	 * Holds {column key, trimmed value} once FindAction runs; stays null on cancel or window
	 * close.
	 */
	private String[] result = null;

	public FiscalMemberFindDialog(Dialog owner) {
		super(owner);
		// pack() below replaces this size with the layout's preferred size, and
		// setLocationRelativeTo then moves the dialog, so these numbers hold only until then.
		setBounds(0, 0, 300, 200);
		this.buildUI();
		this.pack();
		HelpManager.getDefault().registerHelpKey(this.getRootPane(),
				this.getClass().getName());
		
		// Selecting the first option once the window has opened, when isVisible() is true, lets
		// its change listener move focus into the unit code field; the listeners ignore selection
		// while the dialog is hidden.
		this.addWindowListener(new WindowAdapter(){
			@Override
			public void windowOpened(WindowEvent e) {
				unitCodeButton.setSelected(true);
			}
		});
		
		this.setLocationRelativeTo(owner);
	}

	private void buildUI() {
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"SEARCH_CONDITIONS_OF"), DataModel.getDefault().getCaption(
				"FISCAL_MEMBER")));

		// Modality is what makes setVisible(true) in find() block until dispose(), so find() can
		// read the result right after it.
		this.setModal(true);
		this.conditionPanel = new JPanel();
		this.conditionPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("SEARCH_CONDITIONS"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout gridBagLayout = new GridBagLayout();
		// These are minimum sizes: rows 1, 3 and 5 put 5-pixel gaps under the option rows 0, 2 and
		// 4, and columns 0 and 3 are 5-pixel margins around the button column 1 and the field
		// column 2.
		gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		this.conditionPanel.setLayout(gridBagLayout);
		this.getContentPane().add(this.conditionPanel, BorderLayout.CENTER);

		this.unitCodeButton = new JRadioButton();
		this.unitCodeButton
				.addChangeListener(new ByUnitCodeButtonChangeListener());
		this.buttonGroup.add(this.unitCodeButton);

		this.unitCodeButton.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("BY_OBJECT"), DataModel.getDefault().getCaption(
				"SYS_UNIT_OWNER.UNIT_NUM")));
		this.conditionPanel.add(this.unitCodeButton, new GridBagConstraints(1,
				0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.unitCodeField = new JTextField();
		// Twenty columns set the preferred width of the field column; the other two fields share
		// that column and fill it horizontally.
		this.unitCodeField.setColumns(20);
		this.conditionPanel.add(this.unitCodeField, new GridBagConstraints(2,
				0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.unitNameButton = new JRadioButton();
		this.unitNameButton
				.addChangeListener(new ByUnitNameButtonChangeListener());
		this.buttonGroup.add(this.unitNameButton);

		this.unitNameButton.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("BY_OBJECT"), DataModel.getDefault().getCaption(
				"SYS_UNIT.UNIT_NAME")));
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
		this.buttonGroup.add(this.inputCodeButton);

		this.inputCodeButton.setText(MessageFormat.format(DataModel
				.getDefault().getCaption("BY_OBJECT"), DataModel.getDefault()
				.getCaption("SYS_UNIT.INPUT_CODE")));
		this.conditionPanel.add(this.inputCodeButton, new GridBagConstraints(1,
				4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.inputCodeField = new JTextField();
		this.conditionPanel.add(this.inputCodeField, new GridBagConstraints(2,
				4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.spacerPanel = new JPanel();
		// The spacer is one text field high and takes all extra space (weights 1.0, fill BOTH), so
		// the option rows stay together at the top when the dialog grows.
		this.spacerPanel.setPreferredSize(new Dimension(0, this.unitCodeField
				.getPreferredSize().height));
		this.conditionPanel.add(this.spacerPanel, new GridBagConstraints(1, 5,
				2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		this.buttonPanel = new JPanel();
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setAlignment(FlowLayout.RIGHT);
		this.buttonPanel.setLayout(flowLayout);
		this.getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);

		this.findButton = new JButton();
		this.findButton.setAction(this.findAction);
		this.buttonPanel.add(this.findButton);

		this.cancelButton = new JButton();
		this.cancelButton.setAction(this.cancelAction);
		this.buttonPanel.add(this.cancelButton);

		// The upper-case document is set only on the unit code field; the name and input code
		// fields keep their default documents.
		this.unitCodeField.setDocument(new DBPlainDocument(
				CharacterCase.upperCase, -1));
	}

	/**
	 * Resetting first means a cancelled call never returns the array from an earlier search.
	 * Example: with the name option chosen and "  Sales " typed, this returns {"UNIT_NAME",
	 * "Sales"}; an empty field gives an empty string, not null.
	 */
	public String[] find() {
		this.result = null;
		this.setVisible(true);
		return this.result;
	}

	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Disposing without touching result makes find() return null.
			dispose();
		}
	}

	private class FindAction extends AbstractAction {
		FindAction() {
			super(DataModel.getDefault().getCaption("SEARCH"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Only one branch can match because the buttons share a ButtonGroup; if none is
			// selected, result stays null and the dialog still closes.
			if (unitCodeButton.isSelected()) {
				result = new String[] { "UNIT_NUM", unitCodeField.getText().trim() };
			} else if (unitNameButton.isSelected()) {
				result = new String[] { "UNIT_NAME", unitNameField.getText().trim() };
			} else if (inputCodeButton.isSelected()){
				result = new String[] { "INPUT_CODE", inputCodeField.getText().trim() };
			}
			dispose();
		}
	}

	private class ByUnitCodeButtonChangeListener implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent e) {
			// ChangeEvents also fire on rollover and press, so checking isSelected limits the
			// focus move to when this option is the chosen one.
			if (isVisible() && unitCodeButton.isSelected()) {
				unitCodeField.requestFocusInWindow();
			}
		}
	}

	private class ByUnitNameButtonChangeListener implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent e) {
			// Same rule as the unit code listener, applied to the name field.
			if (isVisible() && unitNameButton.isSelected()) {
				unitNameField.requestFocusInWindow();
			}
		}
	}
	
	private class ByInputCodeButtonChangeListener implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent e) {
			// Same rule again, for the input code field.
			if (isVisible() && inputCodeButton.isSelected()) {
				inputCodeField.requestFocusInWindow();
			}
		}
	}
}
