/*
 * Shows a modal dialog for choosing what a fetch should generate (PKN, BOX, CKR) and the
 * sub-options for each, then hands the choices back to the caller. The static show method picks an
 * owner window from the given component and fills both combos from system code record sets. It
 * enables and preselects each generate checkbox from the caller's flags, then applies defaults
 * from the UI_START_FETCH parameter and opens the dialog, blocking until it closes. Change
 * listeners on the three generate checkboxes keep the dependent controls' enabled states in step.
 * On confirm, the selections are written into the caller's map as BoolStr strings and codes, and
 * show returns whether confirm was pressed.
 */
package com.jalratro.crosslink.logistics.delivering.client;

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
import java.awt.FlowLayout;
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

public class StartFetchDialog extends JDialog {

	private JPanel fillerPanel;
	private JCheckBox generateBoxCheckBox;
	private JCheckBox generateCkrCheckBox;
	private JCheckBox ckrTakeAllCheckBox;
	private JCheckBox splitByZoneCheckBox;
	private JCheckBox pknOpenAfterGenCheckBox;
	private JCheckBox ckrOpenAfterGenCheckBox;
	private JCheckBox boxOpenAfterGenCheckBox;
	private JButton cancelButton;
	private JButton confirmButton;
	private JCheckBox generatePknCheckBox;
	private JCheckBox pknTakeAllCheckBox;
	private JLabel boxProgressLabel;
	private JComboBox boxProgressCombo;
	private JPanel boxPanel;
	private JPanel optionPanel;
	private JPanel buttonPanel;
	private JPanel productGroupPanel;
	private JLabel productGroupLabel;
	private JComboBox productGroupCombo;

	/**
	 * Starts as an empty map, but show replaces it with the caller's map before the dialog is
	 * shown, so ConfirmAction's puts land in the caller's own object.
	 */
	private HashMap<String, Object> resultMap = new HashMap<String, Object>();

	/**
	 * Set true only by ConfirmAction; closing through cancel or the window frame leaves it false,
	 * which is what show returns.
	 */
	boolean confirmed = false;
	/**
	 * Taken from LOC_ADOPTED in show; it gates both the preset selection and the enabling of the
	 * split-by-zone checkbox.
	 */
	boolean locationAdopted = false;
	/**
	 * These default to true; a false value from UI_START_FETCH keeps the matching take-all
	 * checkbox disabled even while its generate checkbox is ticked.
	 */
	boolean pknTakeAllAltFlag = true;
	boolean ckrTakeAllAltFlag = true;

	/** Constructs a new StartFetchDialog without a parent. */
	public StartFetchDialog() {
		initialize();
	}

	/** Constructs a new StartFetchDialog with specified parent Dialog. */
	public StartFetchDialog(java.awt.Dialog dialog) {
		super(dialog);
		initialize();
	}

	/** Constructs a new StartFetchDialog with specified parent Frame. */
	public StartFetchDialog(java.awt.Frame frame) {
		super(frame);
		initialize();
	}

	/** Initializes this dialog. */
	private void initialize() {
		// pack() below resizes the dialog to its preferred size, so the 700x400 set here does not
		// last; show later moves the dialog with setLocationRelativeTo.
		setBounds(0, 0, 700, 400);
		// An exception from buildUi is printed and swallowed, so the dialog is still packed and
		// may be missing the controls that come after the failing step.
		try {
			buildUi();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		pack();

		// The help key is the class's fully qualified name, bound to this dialog's root pane.
		HelpManager.getDefault().registerHelpKey(this.getRootPane(),
				this.getClass().getName());
	}

	/**
	 * Creates the UI of this dialog.
	 */
	private void buildUi() throws Exception {
		// Being modal makes setVisible(true) in show block until an action calls dispose, which is
		// why show can read confirmed right afterwards.
		this.setModal(true);
		this.setTitle(MessageFormat.format(DataModel.getDefault()
				.getCaption("OPTION_OF"), DataModel.getDefault().getCaption(
				"FETCH")));
		
		optionPanel = new JPanel();
		getContentPane().add(optionPanel);
		final GridBagLayout optionPanelLayout = new GridBagLayout();
		// Even-index columns and rows are 5-pixel gaps; content sits at columns 1, 3, 5, 7, 9 and
		// rows 1 (PKN), 3 (BOX) and 5 (CKR).
		optionPanelLayout.columnWidths = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5,
				0, 5 };
		optionPanelLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5 };
		optionPanel.setLayout(optionPanelLayout);
		TitledBorder tb = new TitledBorder(null, null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null);
		tb.setTitle(DataModel.getDefault().getCaption("OPTION"));
		optionPanel.setBorder(tb);
		{
			// A change to this checkbox runs updateEnabledStates, which enables or disables the
			// rest of row 1.
			generatePknCheckBox = new JCheckBox();
			generatePknCheckBox.addChangeListener(new GeneratePknCheckChangeListener());
			generatePknCheckBox.setText(MessageFormat.format(DataModel.getDefault().getCaption(
					"GENERATE_OBJECT"), DataModel.getDefault().getCaption("PKN")));
			optionPanel.add(generatePknCheckBox, new GridBagConstraints(1, 1,
					1, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			pknTakeAllCheckBox = new JCheckBox();
			pknTakeAllCheckBox.setText(MessageFormat.format(DataModel.getDefault().getCaption(
					"DEFAULT_ACTION_ALL"),
					DataModel.getDefault().getCaption("PICK")));
			optionPanel.add(pknTakeAllCheckBox, new GridBagConstraints(3, 1, 1,
					1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			splitByZoneCheckBox = new JCheckBox();
			splitByZoneCheckBox.setText(MessageFormat.format(DataModel.getDefault().getCaption(
					"SPLITTED_BY"), DataModel.getDefault().getCaption("WAREH_ZONE")));
			optionPanel.add(splitByZoneCheckBox, new GridBagConstraints(5, 1,
					1, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			// The label and combo share one grid cell through a BorderLayout panel, and the
			// HORIZONTAL fill lets the combo stretch across the cell.
			productGroupPanel = new JPanel();
			productGroupPanel.setLayout(new BorderLayout());
			optionPanel.add(productGroupPanel, new GridBagConstraints(7, 1, 1,
					1, 1.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			{
				productGroupLabel = new JLabel();
				productGroupPanel.add(productGroupLabel, BorderLayout.WEST);
				productGroupLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
						"GROUP_BY"), DataModel.getDefault().getCaption("PRODUCT")));
			}
			{
				productGroupCombo = new JComboBox();
				// The eight-character prototype sizes the combo without regard to the length of
				// the descriptions loaded later.
				productGroupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
				productGroupPanel.add(productGroupCombo);
			}
		}
		{
			pknOpenAfterGenCheckBox = new JCheckBox();
			pknOpenAfterGenCheckBox.setText(DataModel.getDefault().getCaption("DISPLAY_AFTER_GENERATED"));
			optionPanel.add(pknOpenAfterGenCheckBox, new GridBagConstraints(9, 1, 1, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		{
			generateBoxCheckBox = new JCheckBox();
			generateBoxCheckBox.addChangeListener(new GenerateBoxCheckChangeListener());
			generateBoxCheckBox.setText(MessageFormat.format(DataModel.getDefault().getCaption("GENERATE_OBJECT"),
					DataModel.getDefault().getCaption("BOX")));
			optionPanel.add(generateBoxCheckBox, new GridBagConstraints(1, 3, 1, 1,
					0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		// Label and combo for box progress share grid cell (3,3) the same way as the product group
		// controls.
		boxPanel = new JPanel();
		boxPanel.setLayout(new BorderLayout());
		optionPanel.add(boxPanel, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
				0, 0, 0, 0), 0, 0));
		boxProgressLabel = new JLabel();
		boxProgressLabel.setText(DataModel.getDefault().getLabel("BOX.PROGRESS"));
		boxPanel.add(boxProgressLabel, BorderLayout.WEST);
		boxProgressCombo = new JComboBox();
		boxPanel.add(boxProgressCombo, BorderLayout.CENTER);
		boxProgressCombo.setEditable(false);
		boxProgressCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));

		// Created here so its listener is attached early, but it is placed in row 5 further down.
		generateCkrCheckBox = new JCheckBox();
		generateCkrCheckBox.addChangeListener(new GenerateCkrCheckChangeListener());
		
		boxOpenAfterGenCheckBox = new JCheckBox();
		boxOpenAfterGenCheckBox.setText(DataModel.getDefault().getCaption(
				"DISPLAY_AFTER_GENERATED"));
		optionPanel.add(boxOpenAfterGenCheckBox, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		generateCkrCheckBox.setText(MessageFormat.format(
				DataModel.getDefault().getCaption("GENERATE_OBJECT"),
				DataModel.getDefault().getCaption("CKR")));
		optionPanel.add(generateCkrCheckBox, new GridBagConstraints(1, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ckrTakeAllCheckBox = new JCheckBox();
		ckrTakeAllCheckBox.setText(MessageFormat.format(DataModel.getDefault().getCaption(
				"DEFAULT_ACTION_ALL"),
				DataModel.getDefault().getCaption("RECHECK")));
		optionPanel.add(ckrTakeAllCheckBox, new GridBagConstraints(3, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ckrOpenAfterGenCheckBox = new JCheckBox();
		ckrOpenAfterGenCheckBox.setText(DataModel.getDefault().getCaption(
				"DISPLAY_AFTER_GENERATED"));
		optionPanel.add(ckrOpenAfterGenCheckBox, new GridBagConstraints(5, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// Weighty 1.0 on this empty panel absorbs extra vertical space, so the option rows stay
		// packed at the top.
		fillerPanel = new JPanel();
		optionPanel.add(fillerPanel, new GridBagConstraints(1, 6, 1, 1, 0.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		buttonPanel = new JPanel();
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		FlowLayout buttonPanelLayout = new FlowLayout();
		buttonPanelLayout.setAlignment(FlowLayout.RIGHT);
		buttonPanel.setLayout(buttonPanelLayout);
		// The button text comes from each action's constructor caption; confirmAction and
		// cancelAction already exist here because field initializers run before the constructor
		// body.
		confirmButton = new JButton();
		confirmButton.setAction(confirmAction);
		buttonPanel.add(confirmButton);
		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		buttonPanel.add(cancelButton);
	}

	/**
	 * Builds, presets and shows the dialog, returning true only if it was confirmed. inputMap must
	 * hold LOC_ADOPTED, CAN_GENERATE_BOX, CAN_GENERATE_CKR and CAN_GENERATE_PKN, because a missing
	 * key throws NullPointerException at toString. A parent that is neither a Dialog nor a Frame
	 * must be non-null, since its getParent is called.
	 */
	public static boolean show(final Component parent,
			HashMap<String, Object> inputMap, HashMap<String, Object> resultMap) {

		StartFetchDialog dialog;

		if (parent instanceof java.awt.Dialog) {
			dialog = new StartFetchDialog((java.awt.Dialog) parent);
		} else if (parent instanceof java.awt.Frame) {
			dialog = new StartFetchDialog((java.awt.Frame) parent);
		} else {
			// Walks up the containment chain to the first Dialog or Frame, which becomes the
			// owner; with none found, the dialog has no owner.
			Container ancester = parent.getParent();
			while (ancester != null) {
				if (ancester instanceof java.awt.Dialog
						|| ancester instanceof java.awt.Frame) {

					break;
				}

				ancester = ancester.getParent();
			}

			if (ancester != null) {
				if (ancester instanceof java.awt.Dialog) {
					dialog = new StartFetchDialog((java.awt.Dialog) ancester);
				} else {
					dialog = new StartFetchDialog((java.awt.Frame) ancester);
				}
			} else {
				dialog = new StartFetchDialog();
			}
		}

		dialog.setLocationRelativeTo(parent);

		// A missing key or null value throws NullPointerException at toString before anything is
		// shown.
		dialog.locationAdopted = BoolStr.getBoolean(inputMap.get("LOC_ADOPTED").toString());
		boolean canGenerateBox = BoolStr.getBoolean(inputMap.get("CAN_GENERATE_BOX").toString());
		boolean canGenerateCkr = BoolStr.getBoolean(inputMap.get("CAN_GENERATE_CKR").toString());
		boolean canGeneratePkn = BoolStr.getBoolean(inputMap.get("CAN_GENERATE_PKN").toString());

		Vector<CodeValue> cvs = new Vector<CodeValue>();
		// Every BXN_PROG code except "PK" is offered, in record set order, and the first entry is
		// selected by default.
		RecordSet boxProgressSys = SysCodeHelper.getRecordSet("BXN_PROG");
		for (int i=0; i<boxProgressSys.recordCount(); i++){
			if(!boxProgressSys.getRecord(i).getField("CODE").getString().equals("PK")) {
				cvs.add(new CodeValue(boxProgressSys.getRecord(i).getField("CODE").getString(),boxProgressSys.getRecord(i).getField("DESCRIPTION").getString()));
			}
		}
		dialog.boxProgressCombo.setModel(new DefaultComboBoxModel<CodeValue>(cvs));

		Vector<CodeValue> pgcvs = new Vector<CodeValue>();
		// The blank first entry makes "no product grouping" the default, which ConfirmAction
		// reports as an empty code. Only the codes PROD_CAT, PROD_CLS and BRAND, and codes
		// starting with PROD_CAT@, are kept from PROD_GRP_BY.
		pgcvs.add(new CodeValue("",""));
		RecordSet prodGroupSys = SysCodeHelper.getRecordSet("PROD_GRP_BY");
		for (int i=0; i<prodGroupSys.recordCount(); i++){
			String pgcvsCode = prodGroupSys.getRecord(i).getField("CODE").getString();
			if (pgcvsCode.equals("PROD_CAT") || pgcvsCode.equals("PROD_CLS") || pgcvsCode.equals("BRAND") || pgcvsCode.startsWith("PROD_CAT@")) {
				pgcvs.add(new CodeValue(prodGroupSys.getRecord(i).getField("CODE").getString(), prodGroupSys.getRecord(i).getField("DESCRIPTION").getString()));
			}
		}
		dialog.productGroupCombo.setModel(new DefaultComboBoxModel<CodeValue>(pgcvs));

		// Each generate checkbox starts enabled and ticked exactly when its CAN_GENERATE flag is
		// true, so a disallowed object can be neither preselected nor ticked by the user.
		dialog.generatePknCheckBox.setEnabled(canGeneratePkn);
		dialog.generatePknCheckBox.setSelected(canGeneratePkn);
		
		dialog.generateCkrCheckBox.setEnabled(canGenerateCkr);
		dialog.generateCkrCheckBox.setSelected(canGenerateCkr);
		
		dialog.generateBoxCheckBox.setEnabled(canGenerateBox);
		dialog.generateBoxCheckBox.setSelected(canGenerateBox);

		// The value is read as semicolon-separated key=value pairs, for example
		// "PKN_TAKE_ALL=<bool>;BOX_PROG=<code>", applied left to right so a repeated key keeps its
		// last value. Unknown keys are ignored. Keys are compared untrimmed, and with "a=b=c" only
		// "b" is used as the value.
		String options = SysParameterHelper.getValue("UI_START_FETCH");
		if (options != null && options.trim().length() > 0) {
			for (String def : options.split(";")) {
				String[] kv = def.split("=");
				// skip entries without a value
				if (kv.length < 2 || kv[1].trim().length() == 0){
					continue;
				}				
				// Every checkbox preset is ANDed with its object's CAN_GENERATE flag, so the
				// parameter can only narrow what the input map allows.
				if (kv[0].equals("PKN_GEN")) {
					dialog.generatePknCheckBox.setSelected(canGeneratePkn && BoolStr.getBoolean(kv[1]));
				} else if (kv[0].equals("PKN_TAKE_ALL")) {
					dialog.pknTakeAllCheckBox.setSelected(canGeneratePkn && BoolStr.getBoolean(kv[1]));
				} else if (kv[0].equals("PKN_TAKE_ALL_ALT")) {
					// The alt flags are stored without regard to canGeneratePkn or canGenerateCkr
					// and take effect only through updateEnabledStates.
					dialog.pknTakeAllAltFlag = BoolStr.getBoolean(kv[1]);
				} else if (kv[0].equals("SPLIT_BY_ZONE")) {
					// Split by zone also needs locationAdopted: with LOC_ADOPTED false it stays
					// unticked whatever the parameter says.
					dialog.splitByZoneCheckBox.setSelected(canGeneratePkn && dialog.locationAdopted && BoolStr.getBoolean(kv[1]));
				} else if (kv[0].equals("PKN_PROD_GRP")) {
					// The combo is searched linearly by exact code, and the raw value including
					// any spaces is compared. With no match, or when PKN is disallowed, the blank
					// default stays selected.
					if(canGeneratePkn){
						for (int i = 0; i < pgcvs.size(); i++) {
							if (pgcvs.get(i).code.toString().equals(kv[1])) {
								dialog.productGroupCombo.setSelectedIndex(i);
								break;
							}
						}
					}
				} else if (kv[0].equals("PKN_OPEN_AFT_GEN")) {
					dialog.pknOpenAfterGenCheckBox.setSelected(canGeneratePkn && BoolStr.getBoolean(kv[1]));
				} else if (kv[0].equals("BOX_GEN")) {
					dialog.generateBoxCheckBox.setSelected(canGenerateBox && BoolStr.getBoolean(kv[1]));
				} else if (kv[0].equals("BOX_PROG")) {
					// Same search as the product group; with no match the first box progress entry
					// stays selected.
					if(canGenerateBox){
						for (int i = 0; i < cvs.size(); i++) {
							if (cvs.get(i).code.toString().equals(kv[1])) {
								dialog.boxProgressCombo.setSelectedIndex(i);
								break;
							}
						}
					}
				} else if (kv[0].equals("BOX_OPEN_AFT_GEN")) {
					dialog.boxOpenAfterGenCheckBox.setSelected(canGenerateBox && BoolStr.getBoolean(kv[1]));
				} else if (kv[0].equals("CKR_GEN")) {
					dialog.generateCkrCheckBox.setSelected(canGenerateCkr && BoolStr.getBoolean(kv[1]));
				} else if (kv[0].equals("CKR_TAKE_ALL")) {
					dialog.ckrTakeAllCheckBox.setSelected(canGenerateCkr && BoolStr.getBoolean(kv[1]));
				} else if (kv[0].equals("CKR_TAKE_ALL_ALT")) {
					dialog.ckrTakeAllAltFlag = BoolStr.getBoolean(kv[1]);
				} else if (kv[0].equals("CKR_OPEN_AFT_GEN")) {
					dialog.ckrOpenAfterGenCheckBox.setSelected(canGenerateCkr && BoolStr.getBoolean(kv[1]));
				} 
			}
		}
		
		// An explicit call is needed because the generate checkbox listeners fire only when a
		// state actually changes, and the alt flags and locationAdopted are plain fields that
		// trigger nothing.
		dialog.updateEnabledStates();

		// The map must be assigned before setVisible, because the modal call blocks and
		// ConfirmAction fills the map while it is open.
		dialog.resultMap = resultMap;
		dialog.setVisible(true);

		// Read after the modal call returns; confirmed is true only if ConfirmAction ran.
		return dialog.confirmed;
	}

	@SuppressWarnings("serial")
	private class CancelAction extends AbstractAction {
		/**
		 * The button caption comes from the CANCEL caption, with no icon.
		 */
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Clears the result flag; dispose then ends the blocking setVisible in show, and the
			// caller's map is left untouched.
			confirmed = false;

			dispose();
		}
	};

	@SuppressWarnings("serial")
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		/**
		 * Writes the user's choices into the caller's map, then closes the dialog as confirmed.
		 */
		public void actionPerformed(ActionEvent e) {
			
			// BOX_PROGRESS and BOX_OPEN_AFT_GEN are written only when box generation is ticked;
			// otherwise those keys keep whatever the caller's map already held.
			resultMap.put("GENERATE_BOX", BoolStr.getString(generateBoxCheckBox.isSelected()));
			if(generateBoxCheckBox.isSelected()) {
				resultMap.put("BOX_PROGRESS", ((CodeValue)boxProgressCombo.getSelectedItem()).code.toString());
				resultMap.put("BOX_OPEN_AFT_GEN", BoolStr.getString(boxOpenAfterGenCheckBox.isSelected()));
			}
			
			// The PKN and CKR keys are written whether or not their generate checkbox is ticked,
			// and disabled controls still report their current selection.
			resultMap.put("GENERATE_PKN", BoolStr.getString(generatePknCheckBox.isSelected()));
			resultMap.put("PKN_DEFAULT_PICK_ALL", BoolStr.getString(pknTakeAllCheckBox.isSelected()));
			resultMap.put("PKN_SPLITTED_BY_ZONE", BoolStr.getString(splitByZoneCheckBox.isSelected()));
			// Yields the selected grouping code, or an empty string when the blank first entry is
			// chosen.
			resultMap.put("PKN_PRODUCT_SPLITTED_BY", ((CodeValue)productGroupCombo.getSelectedItem()).code.toString());

			resultMap.put("GENERATE_CKR", BoolStr.getString(generateCkrCheckBox.isSelected()));
			resultMap.put("CKR_DEFAULT_RECHECK_ALL", BoolStr.getString(ckrTakeAllCheckBox.isSelected()));

			resultMap.put("CKR_OPEN_AFT_GEN", BoolStr.getString(ckrOpenAfterGenCheckBox.isSelected()));
			resultMap.put("PKN_OPEN_AFT_GEN", BoolStr.getString(pknOpenAfterGenCheckBox.isSelected()));

			// Set only after every put, so a true result always comes with a filled map.
			confirmed = true;

			dispose();
		}
	};

	/**
	 * Each dependent control follows its generate checkbox; take-all also needs its alt flag, and
	 * split by zone also needs locationAdopted. Disabling a control does not clear its selection.
	 * Example: with PKN ticked, pknTakeAllAltFlag false and locationAdopted true, take-all is
	 * disabled while split by zone is enabled.
	 */
	private void updateEnabledStates() {
		pknTakeAllCheckBox.setEnabled(pknTakeAllAltFlag && generatePknCheckBox.isSelected());
		splitByZoneCheckBox.setEnabled(generatePknCheckBox.isSelected() && locationAdopted);
		productGroupLabel.setEnabled(generatePknCheckBox.isSelected());
		productGroupCombo.setEnabled(generatePknCheckBox.isSelected());
		pknOpenAfterGenCheckBox.setEnabled(generatePknCheckBox.isSelected());

		boxProgressLabel.setEnabled(generateBoxCheckBox.isSelected());
		boxProgressCombo.setEnabled(generateBoxCheckBox.isSelected());
		boxOpenAfterGenCheckBox.setEnabled(generateBoxCheckBox.isSelected());

		ckrTakeAllCheckBox.setEnabled(ckrTakeAllAltFlag && generateCkrCheckBox.isSelected());
		ckrOpenAfterGenCheckBox.setEnabled(generateCkrCheckBox.isSelected());
	}

	/**
	 * ChangeListener also fires on rollover and press changes of the checkbox model, so
	 * updateEnabledStates runs often; it only sets enabled states and can be repeated without
	 * effect.
	 */
	private class GeneratePknCheckChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			updateEnabledStates();
		}
	}

	/**
	 * Keeps the box progress label, combo and open-after-generate checkbox enabled only while box
	 * generation is ticked.
	 */
	private class GenerateBoxCheckChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			updateEnabledStates();
		}
	}

	/**
	 * Keeps the CKR take-all and open-after-generate checkboxes in step with the CKR generate
	 * checkbox.
	 */
	private class GenerateCkrCheckChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			updateEnabledStates();
		}
	}

	/**
	 * Declared last but still initialized before the constructor body runs, so buildUi finds both
	 * actions ready.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();;

	private CancelAction cancelAction = new CancelAction();;
}
