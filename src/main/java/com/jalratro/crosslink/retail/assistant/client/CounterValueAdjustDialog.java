/*
 * Shows a modal dialog for changing one decimal value and, optionally, picking a reason code. The
 * static adjust method finds an owner window, applies limits and a title from inputMap, blocks
 * while the dialog is visible, and then returns whether a real change was confirmed, writing it
 * into resultMap. When the window opens, a worker loads the reason codes. Its hook fills the pick
 * list and clicks reset, which seeds the fields from the original value. Hot keys come from a
 * system parameter and are bound to the content pane each time the window becomes active. Two
 * column listeners share the updating flag, so editing the rate recomputes the new value and
 * editing the new value recomputes the rate.
 */
package com.jalratro.crosslink.retail.assistant.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.client.FloatingKeypad;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Modal value-adjust dialog. Callers use the static adjust method rather than building one
 * directly.
 */
public class CounterValueAdjustDialog extends JDialog {
	private JLabel oldValueLabel;
	private JdbTextField oldValueField;
	private JButton cancelButton;
	private JButton confirmButton;
	private JPanel inputPanel;
	private JdbTextField newValueField;
	private StorageDataSet valueDataSet;
	private StorageDataSet reasonDataSet;
	private JPanel buttonPanel;
	private JPanel fillerPanel;
	private JLabel newValueLabel;
	private JPanel spacerPanel;
	private JButton resetButton;
	private JLabel reasonLabel;
	private JPanel hintPanel;
	private JPanel hintFillerPanel;
	private JLabel hintDescriptionLabel;
	private JLabel hintKeysLabel;
	private JdbComboBox reasonComboBox;
	private JLabel discRateLabel;
	private JdbTextField discRateField;
	private JCheckBox hintCheckBox;
	private JPanel sidePanel;
	private KeypadPanel keypadPanel;
	/**
	 * The actions are created in field initializers, which run before any constructor body, so
	 * they already exist when buildLayout assigns them to buttons.
	 */
	private ResetAction resetAction = new ResetAction();
	private HomeAction homeAction = new HomeAction();
	private HintSwitchAction hintSwitchAction = new HintSwitchAction();
	private ConfirmAction confirmAction = new ConfirmAction();
	private CancelAction cancelAction = new CancelAction();
	/**
	 * Read by adjust after the modal setVisible returns. It is true only when ConfirmAction found
	 * a changed value or reason.
	 */
	private boolean confirmed = false;
	/**
	 * Set by adjust from resultMap's VAL; ResetAction copies it into both OLD_VAL and NEW_VAL.
	 * Must be non-null because adjust calls signum on it.
	 */
	private BigDecimal originalValue = null;
	/**
	 * Inclusive bounds checked by ConfirmAction; null means unbounded, though adjust may clamp
	 * them to zero.
	 */
	private BigDecimal minValue = null;
	private BigDecimal maxValue = null;
	private String originalReason = null;
	/**
	 * Guard shared by ResetAction and both column listeners, so that a value they set themselves
	 * does not trigger another recomputation.
	 */
	private boolean updating = false;
	/**
	 * Supplied by the caller; read for the original value and reason, and overwritten only on a
	 * confirmed change.
	 */
	private HashMap<String, Object> resultMap = null;
	/**
	 * Every action except cancel returns early while this worker is busy, which keeps input out
	 * while reasons load.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();
	/**
	 * Set by loadReasons from a system parameter; decides whether a blank reason row is offered
	 * and whether confirm insists on a reason.
	 */
	private boolean reasonRequired = false;
	private String hotKeys;
	/**
	 * Both maps are keyed by the same short code (HM, CF, ES, CL, ^T), which is how the input map
	 * entries reach the action map entries.
	 */
	private HashMap<String, KeyStroke> keyStrokes = new HashMap<String, KeyStroke>();
	private HashMap<String, Action> actions = new HashMap<String, Action>();
	private boolean keypadEnabled = false;
	private String keypadFormula;
	private boolean floatingKeypadWasEnabled = false;
	
	/**
	 * Used by adjust when no owning Dialog or Frame can be found.
	 */
	public CounterValueAdjustDialog() {
		super();
		initialize();
	}
	
	public CounterValueAdjustDialog(Dialog owner) {
		super(owner);
		initialize();
	}
	
	public CounterValueAdjustDialog(Frame owner) {
		super(owner);
		initialize();
	}
	
	/**
	 * The order matters: buildLayout must create the labels and keypad panel before buildHotKeys
	 * writes hint text and the keypad is built.
	 */
	private void initialize() {
		try {
			buildLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// May be null, in which case buildHotKeys falls back to its defaults.
		hotKeys = SysParameterHelper.getValue("COUNTER_VALUE_ADJUST_HOT_KEYS");
		buildHotKeys();
		installKeyBindings();
		keypadFormula = SysParameterHelper
				.getValue("COUNTER_VALUE_ADJUST_KEYPAD_FORMULA");
		// The keypad is always built but stays hidden; adjust decides whether to show it.
		keypadPanel.build(keypadFormula);
		keypadPanel.setVisible(false);
		pack();
		HelpManager.getDefault().registerHelpKey(getRootPane(),
				getClass().getName());
		addWindowListener(new WindowListener());
		// Pressing Enter on a focused button runs that button's action, separately from the
		// window-wide hot keys.
		confirmButton.registerKeyboardAction(confirmAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_ENTER, 0),
				JComponent.WHEN_FOCUSED);
		resetButton.registerKeyboardAction(resetAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_ENTER, 0),
				JComponent.WHEN_FOCUSED);
		cancelButton.registerKeyboardAction(cancelAction, KeyStroke
				.getKeyStroke(KeyEvent.VK_ENTER, 0),
				JComponent.WHEN_FOCUSED);
	}
	
	/**
	 * @throws Exception
	 */
	private void buildLayout() throws Exception {
		// The reason data set must exist before c6's pick list descriptor refers to it.
		reasonDataSet = new StorageDataSet();
		valueDataSet = new StorageDataSet();
		
		// c1 and c3 share one model and are renamed so both can sit in the same data set.
		Column c1 = new Column();
		c1.setModel("RLB_DTL.VAL");
		c1.setColumnName("OLD_VAL");
		
		Column c2 = new Column();
		c2.setModel("RLB_DTL.DISC_RATE");
		c2.addColumnChangeListener(new DataSetDiscRateColumnChangeListener());
		
		Column c3 = new Column();
		c3.setModel("RLB_DTL.VAL");
		c3.setColumnName("NEW_VAL");
		c3.addColumnChangeListener(new DataSetNewValColumnChangeListener());
		
		Column c5 = new Column();
		c5.setModel("RLB_DTL.MPR_RSN");
		
		Column c6 = new Column();
		c6.setModel("SYS_CODE_DESC.MPR_RSN_DESC");
		// Choosing a description copies the matching CODE from reasonDataSet into MPR_RSN, while
		// this column displays DESCRIPTION.
		c6.setPickList(new PickListDescriptor(reasonDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "MPR_RSN" }, "DESCRIPTION", true));
		valueDataSet
				.setColumns(new Column[] { c1, c2, c3, c5, c6 });
		// Opened before the text fields and combo box are bound to it.
		valueDataSet.open();
		
		setTitle(MessageFormat
				.format(DataModel.getDefault().getCaption("ADJUSTMENT_OF"),
						DataModel.getDefault().getCaption("VALUE")));
		setModal(true);
		
		inputPanel = new JPanel();
		GridBagLayout layout = new GridBagLayout();
		// Columns 0 and 3 and every odd row are 5-pixel gutters, so the fields sit in rows 0, 2, 4
		// and 6 of column 2.
		layout.columnWidths = new int[] { 5, 0, 0, 5 };
		layout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5 };
		inputPanel.setLayout(layout);
		getContentPane().add(inputPanel, BorderLayout.CENTER);
		inputPanel
				.setBorder(new TitledBorder(null, DataModel.getDefault()
						.getCaption("INPUT"), TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));
		
		oldValueLabel = new JLabel();
		oldValueLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("OLD_VALUE"), DataModel.getDefault().getCaption(
				"VALUE")));
		inputPanel.add(oldValueLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		
		oldValueField = new JdbTextField();
		oldValueField.setColumns(30);
		oldValueField.setDataSet(valueDataSet);
		oldValueField.setEditable(false);
		oldValueField.setColumnName("OLD_VAL");
		inputPanel.add(oldValueField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		discRateLabel = new JLabel();
		discRateLabel.setText(DataModel.getDefault().getLabel(
				"RLB_DTL.DISC_RATE"));
		inputPanel.add(discRateLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		
		discRateField = new JdbTextField();
		discRateField.setColumnName("DISC_RATE");
		discRateField.setDataSet(valueDataSet);
		inputPanel.add(discRateField, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		newValueLabel = new JLabel();
		newValueLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("NEW_VALUE"), DataModel.getDefault().getCaption(
				"VALUE")));
		inputPanel.add(newValueLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		
		newValueField = new JdbTextField();
		newValueField.setDataSet(valueDataSet);
		newValueField.setColumnName("NEW_VAL");
		inputPanel.add(newValueField, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		
		reasonLabel = new JLabel();
		reasonLabel.setText(DataModel.getDefault().getLabel("RLB_DTL.MPR_RSN"));
		inputPanel.add(reasonLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		
		reasonComboBox = new JdbComboBox();
		reasonComboBox.setDataSet(valueDataSet);
		reasonComboBox.setColumnName("MPR_RSN_DESC");
		inputPanel.add(reasonComboBox, new GridBagConstraints(2, 6, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		reasonComboBox.addKeyListener(new EnterEventKeyyAdapter());
		
		fillerPanel = new JPanel();
		fillerPanel.setLayout(new BorderLayout());
		// The filler takes all the extra height (weighty 1.0), which keeps the field rows packed
		// at the top.
		inputPanel.add(fillerPanel, new GridBagConstraints(1, 7, 3, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		
		buttonPanel = new JPanel();
		GridBagLayout layoutButtonPanel = new GridBagLayout();
		layoutButtonPanel.rowHeights = new int[] { 5, 0, 5 };
		layoutButtonPanel
				.columnWidths = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		buttonPanel.setLayout(layoutButtonPanel);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		
		spacerPanel = new JPanel();
		buttonPanel.add(spacerPanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		
		hintCheckBox = new JCheckBox();
		// Starts selected, so the hint panel is shown unless keypad mode hides it.
		hintCheckBox.setSelected(true);
		hintCheckBox.setAction(hintSwitchAction);
		buttonPanel.add(hintCheckBox, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		
		confirmButton = new JButton();
		buttonPanel.add(confirmButton, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		confirmButton.setAction(confirmAction);
		
		cancelButton = new JButton();
		buttonPanel.add(cancelButton, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		cancelButton.setAction(cancelAction);
		
		resetButton = new JButton();
		buttonPanel.add(resetButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		resetButton.setAction(resetAction);
		
		sidePanel = new JPanel();
		getContentPane().add(sidePanel, BorderLayout.EAST);
		sidePanel.setLayout(new BorderLayout(0, 0));
		
		hintPanel = new JPanel();
		sidePanel.add(hintPanel, BorderLayout.WEST);
		GridBagLayout layout2 = new GridBagLayout();
		// The hint panel has a column of key names and a column of descriptions. buildHotKeys
		// fills both with matching BR-separated lines, so they line up row by row.
		layout2.columnWidths = new int[] { 5, 5, 5, 5 };
		hintPanel.setLayout(layout2);
		hintPanel
				.setBorder(new TitledBorder(null, DataModel.getDefault()
						.getCaption("PROMPT"), TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));
		
		hintKeysLabel = new JLabel();
		hintPanel.add(hintKeysLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		
		hintDescriptionLabel = new JLabel();
		hintPanel.add(hintDescriptionLabel, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		
		hintFillerPanel = new JPanel();
		hintPanel.add(hintFillerPanel, new GridBagConstraints(1, 1, 2, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		
		keypadPanel = new KeypadPanel();
		keypadPanel
				.setBorder(new TitledBorder(null, DataModel.getDefault()
						.getCaption("KEYPAD"), TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));
		sidePanel.add(keypadPanel, BorderLayout.CENTER);
	}
	
	/**
	 * hotKeys has the form CODE=KEY;CODE=KEY. A token without '=' or ending in '=' is skipped, and
	 * a repeated code keeps its last value. For example, "CF=F10;ES=" binds confirm to F10 and
	 * leaves ES unconfigured.
	 */
	private void buildHotKeys() {
		HashMap<String, String> map = new HashMap<String, String>();
		if (hotKeys != null) {
			String[] tokens = hotKeys.split(";");
			for (String t:tokens) {
				if ((t.length() != 0) && (t.indexOf('=') >= 0)
						&& (t.indexOf('=') != (t.length() - 1))) {
					map.put(t.substring(0, t.indexOf('=')), t.substring(t
							.indexOf('=') + 1));
				}
			}
		}
		
		// HM-Home; CF-Confirm; ES-Escape; CL-Clear; ^T-Switch Hint
		String[] keys = { "HM", "CF", "ES", "CL", "^T" };
		String[] defaults = { "F7", "F9", "ESC", "F11", null };
		Action[] action = { homeAction, confirmAction, cancelAction,
				resetAction, hintSwitchAction };
		StringBuffer keysBuf = new StringBuffer();
		StringBuffer descBuf = new StringBuffer();
		keysBuf.append("<HTML>");
		descBuf.append("<HTML>");
		String k, desc;
		KeyStroke ks;
		// For each code, a configured key that fails to parse drops that action's hot key
		// entirely. Only an unconfigured code falls back to its default. ^T has no default, so the
		// hint switch gets a key only when configured.
		for (int i = 0; i < keys.length; i++) {
			k = keys[i];
			desc = map.get(k);
			ks = KeyStrokeHelper.buildKeyStroke(desc);
			if (ks == null) {
				if (desc != null) {
					continue;
				}
				
				desc = defaults[i];
				if (desc == null) {
					continue;
				}
				
				ks = KeyStrokeHelper.buildKeyStroke(desc);
			}
			
			// Each bound action adds one line to both HTML labels, so the keys and descriptions
			// stay aligned.
			keysBuf.append(desc + DataModel.getDefault().promptSymbol + "<BR>");
			descBuf.append(action[i].getValue("ShortDescription") + "<BR>");
			keyStrokes.put(k, ks);
			actions.put(k, action[i]);
		}
		keysBuf.append("</HTML>");
		descBuf.append("</HTML>");
		hintDescriptionLabel.setText(descBuf.toString());
		hintKeysLabel.setText(keysBuf.toString());
	}
	
	/**
	 * WHEN_IN_FOCUSED_WINDOW makes the hot keys fire whichever field has focus. This runs at
	 * construction and again on every activation.
	 */
	private void installKeyBindings() {
		InputMap inputMap = ((JComponent) getContentPane())
				.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		for (String k:keyStrokes.keySet()) {
			inputMap.put(keyStrokes.get(k), k);
		}
		
		ActionMap actionMap = ((JComponent) getContentPane()).getActionMap();
		for (String k:actions.keySet()) {
			actionMap.put(k, actions.get(k));
		}
	}
	
	private void clearKeyBindings() {
		((JComponent) getContentPane()).getInputMap().clear();
	}
	
	/**
	 * @throws Exception
	 */
	private Object loadReasons() throws Exception {
		reasonRequired = BoolStr.getBoolean(SysParameterHelper
				.getValue("RLB_MANDATORY_MANUAL_PRICING_REASON"));
		RecordSet[] results = new RecordSet[1];
		results[0] = SysCodeHelper.getRecordSet("MPR_RSN");
		return results;
	}
	
	private void onReasonsLoaded(Object result) {
		RecordSet rs = ((RecordSet[]) result)[0];
		DataSetHelper.loadFromRecordSet(reasonDataSet, rs);
		// When no reason is required, a row with a null CODE is added, so the user can pick no
		// reason.
		if (!reasonRequired) {
			reasonDataSet.insertRow(true);
			reasonDataSet.setAssignedNull("CODE");
			reasonDataSet.post();
		}
		// Reset is deferred so it runs after this hook returns; ResetAction itself does nothing
		// while the worker is busy.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				resetButton.doClick();
			}
		});
	}
	
	/**
	 * 显示对话框
	 */
	public static boolean adjust(Component cmpt, HashMap<String, Object> inputMap, HashMap<String, Object> resultMap) {
		// Walks up the parent chain to the nearest Dialog or Frame, so the modal dialog is owned
		// by the window that holds cmpt.
		CounterValueAdjustDialog d;
		if (cmpt instanceof Dialog) {
			d = new CounterValueAdjustDialog((Dialog) cmpt);
		} else if (cmpt instanceof Frame) {
			d = new CounterValueAdjustDialog((Frame) cmpt);
		} else {
			Container owner = cmpt.getParent();
			while ((owner != null)
					&& (!(owner instanceof Dialog) && !(owner instanceof Frame)) ) {
				owner = owner.getParent();
			}
			if (owner != null) {
				if (owner instanceof Dialog) {
					d = new CounterValueAdjustDialog((Dialog) owner);
				} else {
					d = new CounterValueAdjustDialog((Frame) owner);
				}
			} else {
				d = new CounterValueAdjustDialog();
			}
		}
		
		// An empty or missing TITLE keeps the title built in buildLayout.
		String title = (String) inputMap.get("TITLE");
		if ((title != null) && (title.length() > 0)) {
			d.setTitle(title);
		}
		
		// Inputs are TITLE, MAX_VAL, MIN_VAL and KEYPAD_ENABLED from inputMap, plus VAL and
		// MPR_RSN from resultMap, which also receives the output.
		d.maxValue = (BigDecimal) inputMap.get("MAX_VAL");
		d.minValue = (BigDecimal) inputMap.get("MIN_VAL");
		d.resultMap = resultMap;
		d.originalValue = (BigDecimal) resultMap.get("VAL");
		d.originalReason = (String) resultMap.get("MPR_RSN");
		// A value may not cross zero. For example, VAL 12.50 with MIN_VAL -5 gives a minimum of 0.
		// VAL 0 with no bounds clamps both minimum and maximum to 0, so only 0 is accepted.
		if (d.originalValue.signum() >= 0) {
			if ((d.minValue == null) || (d.minValue.compareTo(BigDecimal.ZERO) < 0)) {
				d.minValue = BigDecimal.ZERO;
			}
		}
		if (d.originalValue.signum() <= 0) {
			if ((d.maxValue == null) || (d.maxValue.compareTo(BigDecimal.ZERO) > 0)) {
				d.maxValue = BigDecimal.ZERO;
			}
		}
		if (inputMap != null) {
			Boolean keypadEnabled = (Boolean) inputMap.get("KEYPAD_ENABLED");
			d.keypadEnabled = (keypadEnabled != null) ? keypadEnabled
					.booleanValue() : false;
		}
		// Keypad mode needs both the caller's flag and a non-empty formula. It hides the buttons
		// and hints and disables the hint switch; otherwise keypadEnabled is forced false.
		if (d.keypadEnabled && (d.keypadFormula != null) && (d.keypadFormula.length() > 0)) {
			d.buttonPanel.setVisible(false);
			d.hintPanel.setVisible(false);
			d.hintSwitchAction.setEnabled(false);
			UIHelper.enableComponentHotKeys(d.reasonComboBox);
			d.keypadPanel.setVisible(true);
		} else {
			d.keypadEnabled = false;
			d.buttonPanel.setVisible(true);
			d.hintSwitchAction.setEnabled(true);
			d.hintPanel.setVisible(d.hintCheckBox.isSelected());
			d.keypadPanel.setVisible(false);
		}
		d.pack();
		d.setLocationRelativeTo(cmpt);
		// Being modal, this blocks until an action disposes the dialog; confirmed is then final.
		d.setVisible(true);
		
		return d.confirmed;
	}
	
	/** 重置 */
	private class ResetAction extends AbstractAction {
		ResetAction() {
			super(DataModel.getDefault().getCaption("RESET"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("RESET"));
		}
		
		/**
		 * Seeds the rate as 1 and both values as the original. The updating flag keeps the column
		 * listeners from recomputing while these are set.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}
			
			updating = true;
			try {
				valueDataSet.setBigDecimal("OLD_VAL", originalValue);
				valueDataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
				valueDataSet.setBigDecimal("NEW_VAL", originalValue);
				valueDataSet.setString("MPR_RSN", originalReason);
			} finally {
				updating = false;
			}
			
			// Selecting all lets the first typed digit replace the whole value.
			newValueField.requestFocusInWindow();
			newValueField.selectAll();
		}
	}

	/** 指到第一个数值栏 */
	private class HomeAction extends AbstractAction {
		HomeAction() {
			super(DataModel.getDefault().getCaption("HOME"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"HOME"));
		}
		
		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}
			
			newValueField.requestFocusInWindow();
			newValueField.selectAll();
		}
	}

	/** 提示开关 */
	private class HintSwitchAction extends AbstractAction {
		HintSwitchAction() {
			super(DataModel.getDefault().getCaption("PROMPT"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"PROMPT"));
		}
		
		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}
			
			// pack resizes the dialog to fit after the hint panel is shown or hidden.
			hintPanel.setVisible(hintCheckBox.isSelected());
			pack();
		}
	}

	/** 取消 */
	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CANCEL"));
		}
		
		public void actionPerformed(ActionEvent e) {
			// There is no idle check, so cancel works while reasons are still loading; resultMap
			// is left untouched.
			confirmed = false;
			dispose();
		}
	}

	/** 确认 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CONFIRM"));
		}
		
		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}
			
			// Posting commits pending edits from the bound fields, so the checks below read what
			// was typed.
			valueDataSet.post();
			
			// The bounds are inclusive. With a maximum of 100, a value of 100 passes and 100.01 is
			// rejected. The message shows the bound as a double.
			if ((maxValue != null)
					&& (maxValue.compareTo(valueDataSet
							.getBigDecimal("NEW_VAL")) < 0)) {
				JOptionPane
						.showMessageDialog(
								CounterValueAdjustDialog.this,
								MessageFormat
										.format(
												DataModel
														.getDefault()
														.getSentence(
																"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
												MessageFormat
														.format(
																DataModel
																		.getDefault()
																		.getCaption(
																				"NEW_VALUE"),
																DataModel
																		.getDefault()
																		.getCaption(
																				"VALUE")),
												Double
														.valueOf(maxValue
																.doubleValue())), getTitle(),
								JOptionPane.ERROR_MESSAGE);
				newValueField.requestFocusInWindow();
				return;
			}
			
			if ((minValue != null)
					&& (minValue.compareTo(valueDataSet
							.getBigDecimal("NEW_VAL")) > 0)) {
				JOptionPane
						.showMessageDialog(
								CounterValueAdjustDialog.this,
								MessageFormat
										.format(
												DataModel
														.getDefault()
														.getSentence(
																"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
												MessageFormat
														.format(
																DataModel
																		.getDefault()
																		.getCaption(
																				"NEW_VALUE"),
																DataModel
																		.getDefault()
																		.getCaption(
																				"VALUE")),
												Double
														.valueOf(minValue
																.doubleValue())), getTitle(),
								JOptionPane.ERROR_MESSAGE);
				newValueField.requestFocusInWindow();
				return;
			}
			
			// The reason check runs only after both bounds pass, and focus goes to the combo box.
			if (reasonRequired
					&& valueDataSet.isNull("MPR_RSN")) {
				JOptionPane
						.showMessageDialog(
								CounterValueAdjustDialog.this,
								MessageFormat
										.format(
												DataModel
														.getDefault()
														.getSentence(
																"MSG_FIELD_IS_REQUIRED"),
												DataModel
														.getDefault()
														.getCaption(
																"RLB_DTL.MPR_RSN")), getTitle(),
								JOptionPane.ERROR_MESSAGE);
				reasonComboBox.requestFocusInWindow();
				return;
			}
			
			// The value counts as unchanged when compareTo finds it equal (so 5.0 equals 5.00) and
			// the reason is unchanged. That means both reasons are null, or both are non-null and
			// equal strings. Original reason "A" now "B" fails the last test and counts as a
			// change.
			if ((valueDataSet.getBigDecimal("OLD_VAL").compareTo(
					valueDataSet.getBigDecimal("NEW_VAL")) == 0)
					&& ((originalReason != null) || valueDataSet
							.isNull("MPR_RSN"))
					&& ((originalReason == null) || !valueDataSet
							.isNull("MPR_RSN"))
					&& (valueDataSet.isNull("MPR_RSN") || valueDataSet
							.getString("MPR_RSN")
							.equals(originalReason))) {
				// An unchanged confirm returns false from adjust and leaves resultMap as the
				// caller passed it.
				confirmed = false;
			} else {
				// resultMap is cleared first, so a reason set back to null leaves no MPR_RSN key
				// at all.
				resultMap.clear();
				resultMap.put("VAL", valueDataSet.getBigDecimal("NEW_VAL"));
				if (!valueDataSet.isNull("MPR_RSN")) {
					resultMap.put("MPR_RSN", valueDataSet
							.getString("MPR_RSN"));
				}
				confirmed = true;
			}
			
			dispose();
		}
	}
	
	/** 更新 */
	private class DataSetDiscRateColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * NEW_VAL = OLD_VAL × rate, rounded half-up to 2 places. For example, 19.99 × 0.85 =
		 * 16.9915 gives 16.99. The guard stops the new-value listener from deriving the rate again
		 * from that rounded result.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {
			if (updating) {
				return;
			}
			
			updating = true;
			try {
				dataSet.setBigDecimal("NEW_VAL", dataSet
						.getBigDecimal("OLD_VAL").multiply(
								value.getAsBigDecimal()).setScale(2,
								BigDecimal.ROUND_HALF_UP));
			} finally {
				updating = false;
			}
		}
	}
	
	/** 更新 */
	private class DataSetNewValColumnChangeListener extends ColumnChangeAdapter {

		/**
		 * Rate = new value ÷ OLD_VAL, rounded half-up to the DISC_RATE column's scale; for
		 * example, 15.00 ÷ 20.00 gives 0.75 at that scale. A zero old value sets the rate to 1
		 * instead, avoiding division by zero.
		 */
		public void changed(DataSet dataSet, Column column, Variant value) {
			if (updating) {
				return;
			}
			
			updating = true;
			try {
				if (dataSet.getBigDecimal("OLD_VAL").compareTo(BigDecimal.ZERO) == 0) {
					dataSet.setBigDecimal("DISC_RATE", BigDecimal.ONE);
				} else {
					dataSet.setBigDecimal("DISC_RATE", value
							.getAsBigDecimal().divide(
									dataSet.getBigDecimal("OLD_VAL"),
									dataSet.getColumn("DISC_RATE")
											.getScale(),
									BigDecimal.ROUND_HALF_UP));
				}
			} finally {
				updating = false;
			}
		}
	}
	
	/**回车时将焦点转移到确定按钮
	 */
	private class EnterEventKeyyAdapter extends KeyAdapter {
		
		/**
		 * A typed newline moves focus to confirm.
		 */
		public void keyTyped(KeyEvent e) {
			if (e.getKeyChar() == '\n') {
				confirmButton.requestFocusInWindow();
			}
		}
		
		public void keyPressed(KeyEvent e) {
			// On Enter, focus goes to reset when no reason is selected, and otherwise to confirm.
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				if (reasonComboBox.getSelectedItem() == null) {
					resetButton.requestFocusInWindow();
				} else {
					confirmButton.requestFocusInWindow();
				}
			}
		}
	}
	
	/** 窗口事件处理 */
	private class WindowListener extends WindowAdapter {
		/**
		 * Remembers the global floating keypad state and turns it off while this dialog's own
		 * keypad is visible. Bindings are reinstalled on every activation.
		 */
		public void windowActivated(WindowEvent e) {
			floatingKeypadWasEnabled = FloatingKeypad.isEnabled();
			FloatingKeypad.setEnabled(floatingKeypadWasEnabled
					&& !keypadPanel.isVisible());
			installKeyBindings();
		}
		
		/**
		 * Restores the floating keypad state saved at activation.
		 */
		public void windowDeactivated(WindowEvent e) {
			FloatingKeypad.setEnabled(floatingKeypadWasEnabled);
			clearKeyBindings();
		}
		
		public void windowClosed(WindowEvent e) {
			clearKeyBindings();
		}

		/**
		 * Starting the reason load here means it begins once the window is first shown; the hook
		 * then fills the pick list and triggers reset.
		 */
		public void windowOpened(WindowEvent e) {
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					return loadReasons();
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					onReasonsLoaded(result);
				}
			});
			worker.start();
		}
	}

}
