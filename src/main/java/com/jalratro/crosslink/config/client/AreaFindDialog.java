/*
 * Shows a modal dialog that collects one search condition for area records, either an area code or
 * a description, and hands it back to the caller as a column name and value pair. The caller
 * invokes find(), which clears the shared searchCondition field and then blocks in setVisible
 * until one of the two actions disposes the dialog. The find action fills that field before
 * disposing, so find() can return it once the window closes. The radio buttons only steer keyboard
 * focus, through change listeners that act once the window is showing. All captions are read from
 * the shared data model while the components are built.
 */
package com.jalratro.crosslink.config.client;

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

/**
 * pop area find dialog to input query condition find area records.
 * 
 */
public class AreaFindDialog extends JDialog {

	/**
	 * Blocks until the modal dialog closes. Returns {column, value}, or null on cancel or when
	 * both fields are blank.
	 */
	public String[] find() {
		// Cleared before each showing, so a cancel after an earlier successful search returns null
		// rather than the previous pair.
		searchCondition = null;
		// Because the dialog is modal, this call returns only after dispose() from either action,
		// or after the user closes the window.
		setVisible(true);
		return searchCondition;
	}

	public AreaFindDialog(Dialog parentDialog) {
		super(parentDialog);
		// These bounds are overridden by pack() below, which sizes the dialog to the preferred
		// sizes of its components.
		setBounds(0, 0, 300, 200);
		initComponents();
		pack();
		HelpManager.getDefault().registerHelpKey(getRootPane(),
				getClass().getName());

		// The default choice is set on open, so its change listener sees the dialog visible and
		// moves focus to the code field.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				byAreaCodeButton.setSelected(true);
			}
		});

		// Placed after pack() so the centering uses the final packed size.
		setLocationRelativeTo(parentDialog);
	}

	private FindAction findAction = new FindAction();
	private CancelAction cancelAction = new CancelAction();

	private JPanel conditionPanel;
	private ButtonGroup buttonGroup = new ButtonGroup();
	private JRadioButton byAreaCodeButton;
	private JTextField areaCodeField;
	private JRadioButton byDescriptionButton;
	private JTextField descriptionField;
	private JPanel spacerPanel;

	private JPanel buttonPanel;
	private JButton cancelButton;
	private JButton findButton;

	private void initComponents() {
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"SEARCH_CONDITIONS_OF"), DataModel.getDefault().getCaption(
				"AREA")));
		setModal(true);

		conditionPanel = new JPanel();
		conditionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("SEARCH_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout conditionPanelLayout = new GridBagLayout();
		// Rows 0 and 2 hold the code and description lines, and row 1 is a gap with a minimum
		// height of 5 pixels. Row 3 holds the spacer. Columns 0 and 3 are 5-pixel margins around
		// the buttons in column 1 and the fields in column 2.
		conditionPanelLayout.rowHeights = new int[] { 0, 5, 0, 5 };
		conditionPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		conditionPanel.setLayout(conditionPanelLayout);
		getContentPane().add(conditionPanel, BorderLayout.CENTER);

		byAreaCodeButton = new JRadioButton();
		byAreaCodeButton.addChangeListener(new ByAreaCodeButtonChangeListener());
		byAreaCodeButton.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("BY_OBJECT"), DataModel.getDefault().getCaption(
				"AREA_DTL.AREA_CODE")));
		// Putting both buttons in this group makes them mutually exclusive, so selecting one
		// deselects the other and fires both change listeners.
		buttonGroup.add(byAreaCodeButton);
		conditionPanel.add(byAreaCodeButton, new GridBagConstraints(1, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		areaCodeField = new JTextField();
		areaCodeField.setColumns(20);
		// Input is upper-cased as typed, so searches compare against upper-case values.
		areaCodeField.setDocument(new DBPlainDocument(CharacterCase.upperCase,
				-1));
		conditionPanel.add(areaCodeField, new GridBagConstraints(2, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		byDescriptionButton = new JRadioButton();
		byDescriptionButton
				.addChangeListener(new ByDescriptionButtonChangeListener());
		byDescriptionButton.setText(MessageFormat.format(DataModel
				.getDefault().getCaption("BY_OBJECT"), DataModel.getDefault()
				.getCaption("AREA"),
				DataModel.getDefault().getCaption("AREA_DTL.DESCRIPTION")));
		buttonGroup.add(byDescriptionButton);
		conditionPanel.add(byDescriptionButton, new GridBagConstraints(1, 2, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		descriptionField = new JTextField();
		descriptionField.setColumns(20);
		descriptionField
				.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		conditionPanel.add(descriptionField, new GridBagConstraints(2, 2, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// Fills the remaining height so the rows keep their places when the dialog grows.
		spacerPanel = new JPanel();
		// Gives the spacer the height of one text field; because it has a vertical weight of 1.0,
		// it absorbs any extra height.
		spacerPanel.setPreferredSize(new Dimension(0, descriptionField
				.getPreferredSize().height));
		conditionPanel.add(spacerPanel, new GridBagConstraints(1, 3, 2, 1, 1.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		buttonPanel = new JPanel();
		FlowLayout buttonPanelLayout = new FlowLayout();
		buttonPanelLayout.setAlignment(FlowLayout.RIGHT);
		buttonPanel.setLayout(buttonPanelLayout);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		findButton = new JButton();
		findButton.setAction(findAction);
		buttonPanel.add(findButton);

		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		buttonPanel.add(cancelButton);
	}

	/**
	 * Written only by FindAction, and only when one of the two fields holds non-blank text after
	 * trimming.
	 */
	private String[] searchCondition = null;

	/**
	 * Builds the result from the trimmed field text. For example, an area code typed as " ab " is
	 * upper-cased as typed and returns {"AREA_CODE", "AB"}.
	 */
	private class FindAction extends AbstractAction {

		FindAction() {
			super(DataModel.getDefault().getCaption("SEARCH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// The code field wins when both fields hold text; the selected radio button does not
			// affect which condition is used.
			if (areaCodeField.getText().trim().length() > 0) {
				searchCondition = new String[] { "AREA_CODE",
						areaCodeField.getText().trim() };
			} else if (descriptionField.getText().trim().length() > 0) {
				searchCondition = new String[] { "DESCRIPTION",
						descriptionField.getText().trim() };
			}
			// When both fields are blank, neither branch runs and find() returns the null it set.
			// Disposing the window releases the modal setVisible call.
			dispose();
		}

	}

	private class CancelAction extends AbstractAction {

		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Leaves searchCondition untouched, so find() returns the null it stored before
			// showing the dialog.
			dispose();
		}

	}

	private class ByAreaCodeButtonChangeListener implements ChangeListener {

		public void stateChanged(ChangeEvent e) {
			// The visibility check stops focus requests while the dialog is still being built.
			if (isVisible() && byAreaCodeButton.isSelected()) {
				areaCodeField.requestFocusInWindow();
			}
		}

	}

	/**
	 * Works like the area code listener but moves focus to the description field, again only while
	 * the dialog is visible.
	 */
	private class ByDescriptionButtonChangeListener implements ChangeListener {

		public void stateChanged(ChangeEvent e) {
			if (isVisible() && byDescriptionButton.isSelected()) {
				descriptionField.requestFocusInWindow();
			}
		}

	}

}
