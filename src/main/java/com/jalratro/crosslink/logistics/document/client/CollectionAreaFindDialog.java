/*
 * Modal dialog that collects one search criterion for collection areas: area number, area name or
 * floor, chosen by radio buttons in one group. find clears the stored criteria and shows the
 * dialog, which blocks until it is disposed. Find stores the selected column name and the trimmed
 * text before disposing, while Cancel disposes without storing, so find then returns null. When
 * the window opens the area number option is selected, and each option's change listener moves
 * focus to its own text field while the dialog is visible.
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

public class CollectionAreaFindDialog extends JDialog {

	private FindAction findAction = new FindAction();
	private CancelAction cancelAction = new CancelAction();

	public CollectionAreaFindDialog(Dialog owner) {
		super(owner);
		this.setBounds(0, 0, 300, 200);
		this.initComponents();
		this.pack();
		// Registers context help under this class's full name.
		HelpManager.getDefault().registerHelpKey(this.getRootPane(), this.getClass().getName());
		this.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// Selecting here, while the dialog is visible, also lets the number option's
				// listener put focus into the number field.
				byAreaNumRadio.setSelected(true);
			}
		});
		this.setLocationRelativeTo(owner);
	}

	private JPanel fillerPanel;
	/**
	 * Keeps the three options mutually exclusive, so FindAction sees at most one selected.
	 */
	private ButtonGroup searchTypeGroup = new ButtonGroup();
	private JTextField areaNameField;
	private JRadioButton byAreaNameRadio;
	private JTextField floorField;
	private JRadioButton byFloorRadio;
	private JTextField areaNumField;
	private JRadioButton byAreaNumRadio;
	private JButton cancelButton;
	private JButton findButton;
	private JPanel buttonPanel;
	private JPanel conditionsPanel;
	/**
	 * Two elements, the column name and the trimmed search text; stays null unless Find is
	 * pressed.
	 */
	private String[] criteria = null;

	private void initComponents() {

		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("CLN_AREA"), DataModel
				.getDefault().getCaption("SEARCH_CONDITIONS")));

		// Modal, so setVisible in find blocks until FindAction or CancelAction disposes the
		// dialog.
		this.setModal(true);

		this.conditionsPanel = new JPanel();
		this.conditionsPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SEARCH_CONDITIONS"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

		GridBagLayout layout = new GridBagLayout();
		// Rows 0, 2 and 4 hold the options and rows 1, 3 and 5 are 5-pixel gaps; the filler in row
		// 5 has both weights at 1.0 and takes the spare space, keeping the options at the top.
		layout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		layout.columnWidths = new int[] { 5, 0, 0, 5 };
		this.conditionsPanel.setLayout(layout);

		this.getContentPane().add(this.conditionsPanel, BorderLayout.CENTER);

		this.byAreaNumRadio = new JRadioButton();
		this.byAreaNumRadio.addChangeListener(new ByClnAreaNumButtonChangeListener());
		this.searchTypeGroup.add(this.byAreaNumRadio);
		this.byAreaNumRadio.setText(
				MessageFormat.format(DataModel.getDefault().getCaption("BY_OBJECT"),
						DataModel.getDefault().getCaption("CLN_AREA.CLN_AREA_NUM")));
		this.conditionsPanel.add(this.byAreaNumRadio, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.areaNumField = new JTextField();
		this.areaNumField.setColumns(20);
		this.conditionsPanel.add(this.areaNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.byAreaNameRadio = new JRadioButton();
		this.byAreaNameRadio.addChangeListener(new ByClnAreaNameButtonChangeListener());
		this.searchTypeGroup.add(this.byAreaNameRadio);
		this.byAreaNameRadio.setText(MessageFormat.format(DataModel.getDefault().getCaption("BY_OBJECT"),
				DataModel.getDefault().getCaption("CLN_AREA.CLN_AREA_NAME")));
		this.conditionsPanel.add(this.byAreaNameRadio, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.areaNameField = new JTextField();
		this.conditionsPanel.add(this.areaNameField, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.byFloorRadio = new JRadioButton();
		this.byFloorRadio.addChangeListener(new ByFloorButtonChangeListener());
		this.searchTypeGroup.add(this.byFloorRadio);
		this.byFloorRadio.setText(MessageFormat.format(DataModel.getDefault().getCaption("BY_OBJECT"),
				DataModel.getDefault().getCaption("CLN_AREA.FLOOR")));
		this.conditionsPanel.add(this.byFloorRadio, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.floorField = new JTextField();

		this.conditionsPanel.add(this.floorField, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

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

		// The number field's document turns typed text to upper case.
		this.areaNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));

		this.fillerPanel = new JPanel();
		this.conditionsPanel.add(this.fillerPanel,
				new GridBagConstraints(1, 5, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));

	}

	/**
	 * Shows the dialog modally.
	 *
	 * @return the selected field name and the search text, or null if cancelled
	 */
	public String[] find() {
		// Reset first so a value from an earlier search is not returned after Cancel.
		this.criteria = null;
		this.setVisible(true);
		return this.criteria;
	}

	private class FindAction extends AbstractAction {
		FindAction() {
			super(DataModel.getDefault().getCaption("SEARCH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// The text is only trimmed, so an empty field yields an empty search value, not null.
			if (byAreaNumRadio.isSelected()) {
				criteria = new String[] { "CLN_AREA_NUM", areaNumField.getText().trim() };
			} else if (byAreaNameRadio.isSelected()) {
				criteria = new String[] { "CLN_AREA_NAME", areaNameField.getText().trim() };
			} else if (byFloorRadio.isSelected()) {
				criteria = new String[] { "FLOOR", floorField.getText().trim() };
			}
			// Disposing ends the modal display and returns control to find, which then reads
			// criteria.
			CollectionAreaFindDialog.this.dispose();
		}
	}

	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		public void actionPerformed(ActionEvent e) {
			CollectionAreaFindDialog.this.dispose();
		}
	}

	private class ByClnAreaNumButtonChangeListener implements ChangeListener {

		@Override
		public void stateChanged(ChangeEvent e) {
			// The visibility check keeps focus requests from firing while the dialog is being
			// built or is hidden.
			if (CollectionAreaFindDialog.this.isVisible() && CollectionAreaFindDialog.this.byAreaNumRadio.isSelected()) {
				CollectionAreaFindDialog.this.areaNumField.requestFocusInWindow();
			}
		}
	}

	private class ByClnAreaNameButtonChangeListener implements ChangeListener {

		@Override
		public void stateChanged(ChangeEvent e) {
			if (CollectionAreaFindDialog.this.isVisible()
					&& CollectionAreaFindDialog.this.byAreaNameRadio.isSelected()) {

				CollectionAreaFindDialog.this.areaNameField.requestFocusInWindow();
			}
		}
	}

	private class ByFloorButtonChangeListener implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent e) {
			if (CollectionAreaFindDialog.this.isVisible() && CollectionAreaFindDialog.this.byFloorRadio.isSelected()) {
				CollectionAreaFindDialog.this.floorField.requestFocusInWindow();
			}
		}
	}
}
