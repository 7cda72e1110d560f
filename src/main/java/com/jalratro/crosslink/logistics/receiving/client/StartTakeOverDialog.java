/*
 * A modal Swing dialog that collects the options for starting a take-over: whether to generate an
 * RCR and a box, whether to accept all by default, which box progress code to use, and whether to
 * open each generated object. The static show method picks an owner window from the caller's
 * component and fills the progress combo from the BXN_PROG system codes. It then enables and
 * preselects the two generate checks from the options map and applies stored defaults from the
 * UI_START_TAKE_OVER system parameter. The change listeners on those checks rerun
 * updateControlStates, so the dependent controls follow them. Because the dialog is modal, show
 * blocks until Confirm writes the choices into the caller's map or Cancel leaves it untouched,
 * then returns the confirmed flag.
 */
package com.jalratro.crosslink.logistics.receiving.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.types.BoolStr;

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
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class StartTakeOverDialog extends JDialog {
	
	private JCheckBox generateBoxCheck;
	private JButton cancelButton;
	private JButton confirmButton;
	
	private JCheckBox generateRcrCheck;
	private JCheckBox acceptAllCheck;
	private JCheckBox openRcrAfterGenCheck;
	private JCheckBox openBoxAfterGenCheck;
	private JPanel fillerPanel;
	private JPanel optionPanel;
	private JPanel buttonPanel;
	private JPanel progressPanel;
	private JLabel progressLabel;
	private JComboBox progressCombo;

	/**
	 * Only ConfirmAction sets this to true, so closing the window any other way makes show return
	 * false.
	 */
	private boolean confirmed = false;

	/**
	 * show replaces this with the caller's map before the dialog becomes visible, so ConfirmAction
	 * writes straight into the caller's map.
	 */
	private HashMap<String, Object> resultMap = new HashMap<String, Object>();
	
	/**
	 * Cleared only by the stored default RCR_TAKE_ALL_ALT; while false, acceptAllCheck stays
	 * disabled, though its selected state can still be set from RCR_TAKE_ALL and is still reported
	 * on confirm.
	 */
	boolean acceptAllAllowed = true;

	private ConfirmAction confirmAction = new ConfirmAction();

	private CancelAction cancelAction = new CancelAction();

	/**
	 * Constructor
	 */
	public StartTakeOverDialog() {
		this.initialize();
	}

	/**
	 * Constructor
	 * 
	 * @param owner
	 *            Parent dialog
	 */
	public StartTakeOverDialog(Dialog owner) {
		super(owner);
		this.initialize();
	}

	/**
	 * Constructor
	 * 
	 * @param owner
	 *            Parent frame
	 */
	public StartTakeOverDialog(Frame owner) {
		super(owner);
		this.initialize();
	}

	/**
	 * Initialize the dialog
	 */
	private void initialize() {
		// The pack call below replaces this size with the layout's preferred size; the location
		// stays at the origin until show positions the dialog.
		this.setBounds(0, 0, 350, 200);

		// A layout failure is only printed, so the dialog is still packed and returned, possibly
		// without some of its controls.
		try {
			this.buildLayout();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		this.pack();

		HelpManager.getDefault().registerHelpKey(this.getRootPane(),
				this.getClass().getName());
	}

	/**
	 * Initialize GUI component layout
	 * 
	 * @throws Exception
	 *             If an unexpected error occurs
	 */
	private void buildLayout() throws Exception {
		// Modal, so setVisible in show does not return until one of the actions disposes the
		// dialog.
		this.setModal(true);
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"OPTION_OF"), DataModel.getDefault()
				.getCaption("TAKE_OVER")));
		
		optionPanel = new JPanel();
		getContentPane().add(optionPanel);
		// Columns and rows alternate 5-pixel gaps with content. Controls sit in columns 1, 3 and
		// 5, the RCR options fill row 1 and the box options fill row 3, and the filler in row 5
		// has weighty 1.0, so it takes up any spare height.
		GridBagLayout GridBagLayout1 = new GridBagLayout();
		GridBagLayout1.columnWidths = new int[] { 5, 0, 5, 0, 5, 0, 5 };
		GridBagLayout1.rowHeights = new int[] { 5, 0, 5, 0, 5 };
		optionPanel.setLayout(GridBagLayout1);
		TitledBorder TitledBorder1 = new TitledBorder(null, null, TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null);
		TitledBorder1.setTitle(DataModel.getDefault().getCaption("OPTION"));
		optionPanel.setBorder(TitledBorder1);
		generateRcrCheck = new JCheckBox();
		
		// The listener reruns updateControlStates, so the accept-all and open-after checks enable
		// and disable along with this check.
		generateRcrCheck.addChangeListener(new GenerateRcrCheckChangeListener());
		
		generateRcrCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption(
				"GENERATE_OBJECT"), DataModel.getDefault()
				.getCaption("RCR")));
		optionPanel.add(generateRcrCheck, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		acceptAllCheck = new JCheckBox();
		acceptAllCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption(
				"DEFAULT_ACTION_ALL"), DataModel.getDefault()
				.getCaption("ACCEPT")));
		optionPanel.add(acceptAllCheck, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		openRcrAfterGenCheck = new JCheckBox();
		openRcrAfterGenCheck.setText(DataModel.getDefault().getCaption(
				"DISPLAY_AFTER_GENERATED"));
		optionPanel.add(openRcrAfterGenCheck, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		generateBoxCheck = new JCheckBox();
		generateBoxCheck.addChangeListener(new GenerateBoxCheckChangeListener());
		generateBoxCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption(
				"GENERATE_OBJECT"), DataModel.getDefault()
				.getCaption("BOX")));
		optionPanel.add(generateBoxCheck, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// The progress label and combo share one grid cell in column 3 of the box row, level with
		// acceptAllCheck on the RCR row.
		progressPanel = new JPanel();
		optionPanel.add(progressPanel, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		BorderLayout BorderLayout1 = new BorderLayout();
		BorderLayout1.setVgap(0);
		BorderLayout1.setHgap(0);
		progressPanel.setLayout(BorderLayout1);
		progressLabel = new JLabel();
		progressLabel.setText(DataModel.getDefault().getLabel("BOX.PROGRESS"));
		progressPanel.add(progressLabel, BorderLayout.WEST);
		progressCombo = new JComboBox();
		progressPanel.add(progressCombo, BorderLayout.CENTER);
		progressCombo.setEditable(false);
		// A prototype of eight 'A' characters fixes the combo's preferred width, whatever the
		// length of the code descriptions.
		progressCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		openBoxAfterGenCheck = new JCheckBox();
		openBoxAfterGenCheck.setText(DataModel.getDefault().getCaption(
				"DISPLAY_AFTER_GENERATED"));
		optionPanel.add(openBoxAfterGenCheck, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		fillerPanel = new JPanel();
		fillerPanel.setLayout(new BorderLayout());
		optionPanel.add(fillerPanel, new GridBagConstraints(1, 5, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		buttonPanel = new JPanel();
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		FlowLayout FlowLayout1 = new FlowLayout();
		FlowLayout1.setAlignment(FlowLayout.RIGHT);
		buttonPanel.setLayout(FlowLayout1);
		confirmButton = new JButton();
		confirmButton.setAction(confirmAction);
		buttonPanel.add(confirmButton);
		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		buttonPanel.add(cancelButton);		
	}

	/**
	 * Show the dialog
	 * 
	 * @param parent
	 *            Parent component
	 * @return True if confirmed false if not
	 */
	public static boolean show(Component parent, HashMap<String, Object> options,
			HashMap<String, Object> resultMap) {
		StartTakeOverDialog dialog = null;

		// A Dialog or Frame parent becomes the owner directly; otherwise the loop climbs to the
		// nearest Dialog or Frame ancestor, and with none the dialog has no owner. In that branch
		// parent must not be null, since getParent is called on it.
		if (parent instanceof Dialog) {
			dialog = new StartTakeOverDialog((Dialog) parent);
		} else if (parent instanceof Frame) {
			dialog = new StartTakeOverDialog((Frame) parent);
		} else {
			Container parentComponent;

			parentComponent = parent.getParent();

			while (parentComponent != null) {
				if (parentComponent instanceof Dialog) {
					break;
				} else if (parentComponent instanceof Frame) {
					break;
				}

				parentComponent = parentComponent.getParent();
			}

			if (parentComponent != null) {
				if (parentComponent instanceof Dialog) {
					dialog = new StartTakeOverDialog((Dialog) parentComponent);
				} else {
					dialog = new StartTakeOverDialog((Frame) parentComponent);
				}
			} else {
				dialog = new StartTakeOverDialog();
			}
		}

		dialog.setLocationRelativeTo(parent);
		
		Vector<CodeValue> v = new Vector<CodeValue>();
		// Items keep the record order of the BXN_PROG codes but leave out the code PK, so PK can
		// never be chosen or returned as BOX_PROGRESS; the combo model starts with the first
		// remaining code selected.
		RecordSet progCodes = SysCodeHelper.getRecordSet("BXN_PROG");
		for (int i = 0; i < progCodes.recordCount(); i++) {
			if (!progCodes.getRecord(i).getField("CODE").getString().equals("PK")) {
				v.add(new CodeValue(progCodes.getRecord(i).getField("CODE").getString(),
						progCodes.getRecord(i).getField("DESCRIPTION").getString()));
			}
		}
				
		dialog.progressCombo.setModel(new DefaultComboBoxModel(v));
		
		// options must hold non-null values for both keys, because toString is called on each.
		boolean canGenerateBox = BoolStr.getBoolean(options.get("CAN_GENERATE_BOX").toString());
		boolean canGenerateRcr = BoolStr.getBoolean(options.get("CAN_GENERATE_RCR").toString());
		// A check that is not allowed starts disabled and cleared; an allowed one starts selected
		// until a stored default says otherwise.
		dialog.generateRcrCheck.setEnabled(canGenerateRcr);
		dialog.generateRcrCheck.setSelected(canGenerateRcr);
		dialog.generateBoxCheck.setEnabled(canGenerateBox);
		dialog.generateBoxCheck.setSelected(canGenerateBox);

		// Stored defaults: "KEY=VALUE" pairs separated by ';'
		String value = SysParameterHelper.getValue("UI_START_TAKE_OVER");
		// Keys are matched exactly and untrimmed, unknown keys are ignored and a later duplicate
		// overrides an earlier one. For "BOX_PROG=AB;RCR_GEN=", the second pair splits to a single
		// element and is skipped, leaving RCR_GEN at its permission default.
		if (value != null && value.trim().length() > 0) {
			String[] options2 = value.split(";");
			for (String o : options2) {
				String[] s = o.split("=");
				if (s.length < 2 || s[1].trim().length() == 0)
					continue;
				if (s[0].equals("RCR_GEN")) {
					// Each stored default is ANDed with its permission, so a default can never
					// select a control for an object the options disallow.
					dialog.generateRcrCheck.setSelected(canGenerateRcr && BoolStr.getBoolean(s[1]));
				} else if (s[0].equals("RCR_TAKE_ALL")) {
					dialog.acceptAllCheck.setSelected(canGenerateRcr && BoolStr.getBoolean(s[1]));
				} else if (s[0].equals("RCR_TAKE_ALL_ALT")) {
					// Unlike the other keys, this one is applied whatever the permissions say.
					dialog.acceptAllAllowed = BoolStr.getBoolean(s[1]);
				} else if (s[0].equals("RCR_OPEN_AFT_GEN")) {
					dialog.openRcrAfterGenCheck.setSelected(canGenerateRcr && BoolStr.getBoolean(s[1]));
				} else if (s[0].equals("BOX_GEN")) {
					dialog.generateBoxCheck.setSelected(canGenerateBox && BoolStr.getBoolean(s[1]));
				} else if (s[0].equals("BOX_PROG")) {
					// The value must equal a code exactly; with no match the combo keeps its first
					// item.
					if (canGenerateBox) {
						for (int i = 0; i < v.size(); i++) {
							if (v.get(i).code.toString().equals(s[1]))
								dialog.progressCombo.setSelectedIndex(i);
						}
					}
				} else if (s[0].equals("BOX_OPEN_AFT_GEN")) {
					dialog.openBoxAfterGenCheck.setSelected(canGenerateBox && BoolStr.getBoolean(s[1]));
				}
			}
		}

		// setSelected fires no change event when the state does not change, and acceptAllAllowed
		// has no listener, so this call sets the initial enabled states explicitly.
		dialog.updateControlStates();
		
		// Assigned before setVisible, which blocks until the dialog is disposed.
		dialog.resultMap = resultMap;
		dialog.setVisible(true);

		return dialog.confirmed;
	}

	private void updateControlStates() {
		// Each dependent control is enabled only while its generate check is selected, and
		// accept-all also needs acceptAllAllowed.
		acceptAllCheck.setEnabled(acceptAllAllowed && generateRcrCheck.isSelected());
		openRcrAfterGenCheck.setEnabled(generateRcrCheck.isSelected());
		progressLabel.setEnabled(generateBoxCheck.isSelected());
		progressCombo.setEnabled(generateBoxCheck.isSelected());
		openBoxAfterGenCheck.setEnabled(generateBoxCheck.isSelected());
	}
	
	private class CancelAction extends AbstractAction {
		/**
		 * Constructor
		 */
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"),
					null);
		}

		/**
		 * Implement action
		 * 
		 * @param actionEvent
		 *            Action event
		 */
		public void actionPerformed(ActionEvent actionEvent) {
			// Leaves the result map untouched, so the caller sees no values from this dialog.
			confirmed = false;
			dispose();
		}
	}

	private class ConfirmAction extends AbstractAction {
		/**
		 * Constructor
		 */
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"),
					null);
		}
		
		public void actionPerformed(ActionEvent actionEvent) {
			// GENERATE_BOX and the three RCR keys are always written, so the RCR values may come
			// from disabled checks. BOX_PROGRESS and BOX_OPEN_AFT_GEN are written only when box
			// generation is selected, so the caller must treat them as possibly absent.
			resultMap.put("GENERATE_BOX", BoolStr.getString(generateBoxCheck.isSelected()));
			if (generateBoxCheck.isSelected()) {
				resultMap.put("BOX_PROGRESS", ((CodeValue) progressCombo.getSelectedItem()).code.toString());
				resultMap.put("BOX_OPEN_AFT_GEN", BoolStr.getString(openBoxAfterGenCheck.isSelected()));
			}
			resultMap.put("GENERATE_RCR", BoolStr.getString(generateRcrCheck.isSelected()));
			resultMap.put("RCR_DEFAULT_ACCEPT_ALL", BoolStr.getString(acceptAllCheck.isSelected()));
			resultMap.put("RCR_OPEN_AFT_GEN", BoolStr.getString(openRcrAfterGenCheck.isSelected()));
			
			// Set before dispose, so the modal show call reads true once setVisible returns.
			confirmed = true;
			dispose();
		}
	}

	private class GenerateBoxCheckChangeListener implements ChangeListener { 
		public void stateChanged(ChangeEvent e) {
			// Reacts to any change of the box check model.
			updateControlStates();
		}
	}
	
	private class GenerateRcrCheckChangeListener implements ChangeListener { 
		public void stateChanged(ChangeEvent e) {
			// Reacts to any change of the RCR check model, including the setSelected calls made in
			// show.
			updateControlStates();
		}
	}
}
