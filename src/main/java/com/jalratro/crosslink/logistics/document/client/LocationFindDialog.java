/*
 * Modal dialog where the user picks one of four search criteria (location number, location name,
 * zone number or zone name) with radio buttons and types a value beside it. find() clears the
 * shared result field, shows the dialog and blocks until it is disposed. The Find action fills
 * result with a two-element array of a criterion key and the trimmed text, while Cancel or closing
 * the window leaves it null. Change listeners move keyboard focus to the text field beside
 * whichever radio button becomes selected. A window listener selects the location-number option
 * each time the window opens.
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

public class LocationFindDialog extends JDialog {

	/**
	 * 与上级框架交互的结果
	 */
	private String[] result = null;

	/**
	 * 构造方法
	 * 
	 * @param owner 上级对话框
	 */
	public LocationFindDialog(Dialog owner) {

		super(owner);
		// pack() below replaces this size with the preferred size of the controls, so the numbers
		// here only apply until then.
		setBounds(0, 0, 300, 200);
		buildControls();
		pack();
		// The help key is the class name, so renaming or moving the class changes which help entry
		// is linked.
		HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());
		addWindowListener(new WindowAdapter() {

			/*
			 * (non-Javadoc)
			 * 
			 * @see java.awt.event.WindowAdapter#windowOpened(java.awt.event.
			 * WindowEvent)
			 */
			@Override
			public void windowOpened(WindowEvent e) {

				// Runs when the dialog appears, so isVisible() is already true and the
				// location-number change listener moves focus into locNumField; it also resets the
				// choice to location number on every opening.
				locNumButton.setSelected(true);
			}
		});
		// Called after pack() so centering on the owner uses the final dialog size.
		setLocationRelativeTo(owner);
	}

	/**
	 * “搜索”动作
	 */
	private class FindAction extends AbstractAction {

		/**
		 * 构造方法
		 */
		FindAction() {

			super(DataModel.getDefault().getCaption("SEARCH"), null);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.
		 * ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {

			// The button group allows at most one selection, so at most one branch runs; if none
			// is selected, result keeps the null that find() set.
			if (locNumButton.isSelected()) {

				// Example: text " AB12 " gives {"LOC_NUM", "AB12"}; an empty field gives an empty
				// string, not null.
				result = new String[] {
						"LOC_NUM",
						locNumField.getText().trim() };
			} else if (locNameButton.isSelected()) {

				result = new String[] {
						"LOC_NAME",
						locNameField.getText().trim() };
			} else if (zoneNumButton.isSelected()) {

				result = new String[] {
						"ZONE_NUM",
						zoneNumField.getText().trim() };
			} else if (zoneNameButton.isSelected()) {

				result = new String[] {
						"ZONE_NAME",
						zoneNameField.getText().trim() };
			}
			// Disposing ends the modal setVisible call inside find(), which then returns result.
			dispose();
		}
	}

	/**
	 * “取消”动作
	 */
	private class CancelAction extends AbstractAction {

		/**
		 * 构造方法
		 */
		CancelAction() {

			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.
		 * ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {

			// Leaves result as find() set it, null, which the caller reads as cancelled.
			dispose();
		}
	}
	/**
	 * Field initializers run before the constructor body, so both actions and the button group
	 * exist when buildControls binds them to buttons.
	 */
	private FindAction findAction = new FindAction();
	private CancelAction cancelAction = new CancelAction();

	/**
	 * 搜索方式
	 */
	private ButtonGroup buttonGroup = new ButtonGroup();

	/**
	 * 构造界面控件
	 * 
	 */
	private void buildControls() {

		setTitle(MessageFormat.format(
				DataModel.getDefault().getCaption("WAREH_LOC"),
				DataModel.getDefault().getCaption("SEARCH_CONDITIONS")));
		// Modality is what makes setVisible(true) in find() block until the dialog is disposed.
		setModal( true);
		criteriaPanel = new JPanel();
		criteriaPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("SEARCH_CONDITIONS"), 0, 0, null, null));
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Odd rows are fixed 5-pixel spacers, so the four criteria sit on rows 0, 2, 4 and 6.
		gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5 };
		// Columns 0 and 3 are 5-pixel margins; radio buttons go in column 1 and text fields in
		// column 2.
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		criteriaPanel.setLayout(gridBagLayout);
		getContentPane().add(criteriaPanel, BorderLayout.CENTER);
		locNumButton = new JRadioButton();
		locNumButton.addChangeListener(new ByLocNumButtonChangeListener());
		// Adding every option to one group makes the four selections mutually exclusive, which
		// FindAction relies on.
		buttonGroup.add(locNumButton);
		locNumButton.setText(MessageFormat.format(
				DataModel.getDefault().getCaption("BY_OBJECT"),
				DataModel.getDefault().getCaption("WAREH_LOC.LOC_NUM")));
		criteriaPanel.add(
				locNumButton,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		locNumField = new JTextField();
		locNumField.setColumns(20);
		// Weight 1.0 lets column 2 take extra width; a GridBag column uses the largest weight of
		// its cells, so the name fields with 0.0 stretch too.
		criteriaPanel.add(locNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		locNameButton = new JRadioButton();
		locNameButton.addChangeListener(new ByLocNameButtonChangeListener());
		buttonGroup.add(locNameButton);
		locNameButton.setText(MessageFormat.format(
				DataModel.getDefault().getCaption("BY_OBJECT"),
				DataModel.getDefault().getCaption("WAREH_LOC.LOC_NAME")));
		criteriaPanel.add(
				locNameButton,
				new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		locNameField = new JTextField();
		criteriaPanel.add(locNameField, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		zoneNumButton = new JRadioButton();
		zoneNumButton.addChangeListener(new ByZoneNumButtonChangeListener());
		buttonGroup.add(zoneNumButton);
		zoneNumButton.setText(MessageFormat.format(
				DataModel.getDefault().getCaption("BY_OBJECT"),
				DataModel.getDefault().getCaption("WAREH_ZONE.ZONE_NUM")));
		criteriaPanel.add(
				zoneNumButton,
				new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		zoneNumField = new JTextField();
		zoneNumField.setColumns(20);
		criteriaPanel.add(zoneNumField, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		zoneNameButton = new JRadioButton();
		zoneNameButton.addChangeListener(new ByZoneNameButtonChangeListener());
		buttonGroup.add(zoneNameButton);
		zoneNameButton.setText(MessageFormat.format(
				DataModel.getDefault().getCaption("BY_OBJECT"),
				DataModel.getDefault().getCaption("WAREH_ZONE.ZONE_NAME")));
		criteriaPanel.add(
				zoneNameButton,
				new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		zoneNameField = new JTextField();
		criteriaPanel.add(zoneNameField, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		buttonPanel = new JPanel();
		FlowLayout flowLayout = new FlowLayout();
		flowLayout.setAlignment(FlowLayout.RIGHT);
		buttonPanel.setLayout(flowLayout);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		findButton = new JButton();
		findButton.setAction(findAction);
		buttonPanel.add(findButton);
		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		buttonPanel.add(cancelButton);

		// The number fields get documents that convert typed text to upper case; the name fields
		// keep the case as typed.
		locNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		zoneNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
	}

	/**
	 * 执行查找
	 * 
	 * @return 查找内容
	 */
	public String[] find() {

		// Clearing first keeps a result from an earlier search from being returned after a later
		// cancel.
		result = null;
		// Blocks here until FindAction or CancelAction disposes the dialog.
		setVisible(true);
		return result;
	}
	private JPanel criteriaPanel;
	private JRadioButton locNumButton;
	private JTextField locNumField;
	private JRadioButton locNameButton;
	private JTextField locNameField;
	private JRadioButton zoneNumButton;
	private JTextField zoneNumField;
	private JRadioButton zoneNameButton;
	private JTextField zoneNameField;
	private JPanel buttonPanel;
	private JButton findButton;
	private JButton cancelButton;

	/**
	 * “按照库位号查询”更改监听器
	 */
	private class ByLocNumButtonChangeListener implements ChangeListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent
		 * )
		 */
		public void stateChanged(ChangeEvent e) {

			// ChangeListener also fires for rollover and press changes, so isSelected() filters
			// them; isVisible() skips focus requests while the dialog is not showing.
			if (isVisible() && locNumButton.isSelected()) {

				locNumField.requestFocusInWindow();
			}
		}
	}

	/**
	 * “按照库位名称查询”更改监听器
	 */
	private class ByLocNameButtonChangeListener implements ChangeListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent
		 * )
		 */
		public void stateChanged(ChangeEvent e) {

			// Same guard as the location-number listener, moving focus to the location-name field.
			if (isVisible() && locNameButton.isSelected()) {

				locNameField.requestFocusInWindow();
			}
		}
	}

	/**
	 * “按照货区号查询”更改监听器
	 */
	private class ByZoneNumButtonChangeListener implements ChangeListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent
		 * )
		 */
		public void stateChanged(ChangeEvent e) {

			// Same guard, moving focus to the zone-number field.
			if (isVisible() && zoneNumButton.isSelected()) {

				zoneNumField.requestFocusInWindow();
			}
		}
	}

	/**
	 * “按照货区名称查询”更改监听器
	 */
	private class ByZoneNameButtonChangeListener implements ChangeListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent
		 * )
		 */
		public void stateChanged(ChangeEvent e) {

			// Same guard, moving focus to the zone-name field.
			if (isVisible() && zoneNameButton.isSelected()) {

				zoneNameField.requestFocusInWindow();
			}
		}
	}
}
