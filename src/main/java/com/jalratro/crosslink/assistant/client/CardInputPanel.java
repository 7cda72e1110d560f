/*
 * A Swing panel for entering card numbers, either one at a time or as a from/to range with
 * exclusion patterns, which are turned into a record set and handed to a listener. All controls
 * sit inside a floatable toolbar: hot keys read from system parameters are bound on that toolbar,
 * and the open and cancel actions float it out or dock it back. Submitting fetches the record
 * structure from a remote card service, appends one posted record per accepted number and calls
 * the input listener. Any failure is routed to the exception listener or shown in a dialog, and
 * the single-card field can then be locked until the user ticks the continue box.
 */
package com.jalratro.crosslink.assistant.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.CodeInRangeGenerator;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

@SuppressWarnings("serial")
public class CardInputPanel extends JPanel {
	/**
	 * Error texts for the range checks come from the Res bundle in this class's own package.
	 */
	private static ResourceBundle messages = ResourceBundle.getBundle(CardInputPanel.class.getPackage().getName() + ".Res");

	private JToolBar toolBar;
	private JPanel mainPanel;
	private JPanel singleCardPanel;
	private JLabel cardNumLabel;
	private JTextField cardNumField;
	private JCheckBox multiLineCheckBox;
	private JPanel rangePanel;
	private JLabel fromLabel;
	private JTextField fromField;
	private JCheckBox singleLineCheckBox;
	private JLabel toLabel;
	private JTextField toField;
	private JLabel excludeLabel;
	private JTextField excludeField;
	private JPanel buttonPanel;
	private JCheckBox continueCheckBox;
	private JButton submitButton;

	/**
	 * Receives each submitted record set, or null when an empty single entry is allowed; when
	 * null, submission still runs but its result is dropped.
	 */
	public CardInputListener listener;
	/**
	 * When set, it receives every submit failure and takes the place of the error dialog and the
	 * freeze behaviour.
	 */
	public InputExceptionListener exceptionListener;

	/**
	 * Both maps are keyed by the hot key codes OP, SB and ES; each code that has a keystroke in
	 * the first map has its action in the second.
	 */
	private HashMap<String, KeyStroke> keyStrokes = new HashMap<String, KeyStroke>();
	private HashMap<String, Action> keyActions = new HashMap<String, Action>();

	/**
	 * When true, submitting an empty single card number reports null to the listener instead of
	 * returning focus to the field.
	 */
	private boolean emptyAcceptable = false;

	/**
	 * When true and no exception listener is set, a failed single-card submit disables the field
	 * and the submit action until the continue box is ticked.
	 */
	private boolean freezeAtWrong = false;
	private boolean beepEnabled = false;
	/**
	 * When true, each card number is looked up through the remote card service before it is added,
	 * and a failed lookup aborts the submit.
	 */
	private boolean existsCheck;

	public boolean isExistsCheck() {
		return existsCheck;
	}

	public void setExistsCheck(boolean existsCheck) {
		this.existsCheck = existsCheck;
	}

	/**
	 * Gets focus after a successful submit; when null, focus goes back to the active input field.
	 */
	private JComponent nextComponent = null;

	private OpenAction openAction = new OpenAction();
	private CancelAction cancelAction = new CancelAction();
	private ContinueAction continueAction = new ContinueAction();
	private SubmitAction submitAction = new SubmitAction();

	public CardInputPanel() {
		super();
		// Gives the panel a starting size before it is put in a container.
		setBounds(0, 0, 800, 300);
		try {
			buildLayout();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// All four fields get upper-case documents, so the range, prefix and exclusion comparisons
		// in SubmitAction work on text of one case.
		cardNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		fromField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		toField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		excludeField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));

		// System parameters are read only at run time, so a GUI builder can create the panel
		// without a configured backend.
		if (!Beans.isDesignTime()) {
			beepEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("INPUT_BEEP_ENABLED"));

			// The parameter is a semicolon-separated list of CODE=KEY pairs; for example
			// "OP=F3;SB=F10" maps OP to F3 and SB to F10. Entries with no '=' or with '=' as the
			// last character are skipped.
			String hotKeysDef = SysParameterHelper.getValue("CARD_INPUT_HOT_KEYS");
			HashMap<String, String> hotKeyMap = new HashMap<String, String>();
			if (hotKeysDef != null) {
				for (String hotKeyDef : hotKeysDef.split(";")) {
					if (hotKeyDef.length() != 0 && hotKeyDef.indexOf('=') >= 0 && hotKeyDef.indexOf('=') != hotKeyDef.length() - 1) {
						int n = hotKeyDef.indexOf('=');
						hotKeyMap.put(hotKeyDef.substring(0, n), hotKeyDef.substring(n + 1));
					}
				}
			}

			String[] hotKeys = { "OP", "SB", "ES" };
			String[] defaultHotKeyDefs = { "F2", "F9", "ESC" };
			Action[] actions = { openAction, submitAction, cancelAction };
			// A configured definition that builds no keystroke disables that hot key entirely
			// rather than falling back. The default (F2 to open, F9 to submit, ESC to cancel) is
			// used only when no definition is configured and no keystroke results.
			for (int i = 0; i < hotKeys.length; i++) {
				String hotKey = hotKeys[i];
				String hotKeyDef = hotKeyMap.get(hotKey);
				KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(hotKeyDef);
				if (keyStroke == null) {
					if (hotKeyDef != null) {
						continue;
					}
					String defaultHotKeyDef = defaultHotKeyDefs[i];
					if (defaultHotKeyDef == null) {
						continue;
					}
					keyStroke = KeyStrokeHelper.buildKeyStroke(defaultHotKeyDef);
				}
				keyStrokes.put(hotKey, keyStroke);
				keyActions.put(hotKey, actions[i]);
			}

			// Binding on the toolbar with the ancestor-of-focused condition makes the keys work
			// while focus is anywhere inside it, including after it floats into its own window.
			InputMap inputMap = toolBar.getInputMap(JToolBar.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			ActionMap actionMap = toolBar.getActionMap();
			for (String hotKey : keyActions.keySet()) {
				inputMap.put(keyStrokes.get(hotKey), hotKey);
				actionMap.put(hotKey, keyActions.get(hotKey));
			}
		}
	}

	/**
	 * The toolbar name becomes the floating window title and the error dialog title; the titled
	 * border shows the same text when docked.
	 */
	public void setTitle(String title) {
		toolBar.setName(title);
		if (mainPanel.getBorder() instanceof TitledBorder) {
			((TitledBorder) mainPanel.getBorder()).setTitle(title);
		}
	}

	public boolean isFreezeAtWrong() {
		return freezeAtWrong;
	}

	public void setFreezeAtWrong(boolean freezeAtWrong) {
		this.freezeAtWrong = freezeAtWrong;
	}

	/**
	 * The toolbar is floating whenever it has been moved out of this panel into its floating
	 * window.
	 */
	public boolean isFloating() {
		if (toolBar == null || toolBar.getParent() == this) {
			return false;
		}
		return true;
	}

	public void setFloating(boolean floating) {
		// The XOR makes the call do nothing when the requested state already holds.
		if (isFloating() ^ floating) {
			if (floating) {
				try {
					// Floating is triggered by simulating a mouse drag: press on the toolbar, move
					// 10 pixels up and left (clamped at the screen origin), release, then put the
					// pointer back where it was.
					Robot robot = new Robot();
					Point mousePoint = MouseInfo.getPointerInfo().getLocation();
					Point toolBarPoint = toolBar.getLocationOnScreen();
					robot.mouseMove(toolBarPoint.x, toolBarPoint.y); // 必须指向要拖动的部件的某个位置才能启动拖动操作
					robot.mousePress(InputEvent.BUTTON1_MASK);
					robot.mouseMove(Math.max(toolBarPoint.x - 10, 0), Math.max(toolBarPoint.y - 10, 0));
					robot.mouseRelease(InputEvent.BUTTON1_MASK);
					robot.mouseMove(mousePoint.x, mousePoint.y);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				if (toolBar.getParent() != this) {
					// Sending a window-closing event to the floating window lets the standard
					// toolbar UI dock the bar back into this panel.
					Container toolBarTopLevelAncestor = toolBar.getTopLevelAncestor();
					if (toolBarTopLevelAncestor != null && toolBarTopLevelAncestor instanceof Window) {
						((Window) toolBarTopLevelAncestor).dispatchEvent(new WindowEvent(((Window) toolBarTopLevelAncestor), WindowEvent.WINDOW_CLOSING));
					}
					// Focus is requested later on the event thread so it runs after the toolbar
					// has been redocked, picking the field of whichever mode is shown.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (singleCardPanel.isVisible()) {
								cardNumField.requestFocusInWindow();
							} else if (rangePanel.isVisible()) {
								fromField.requestFocusInWindow();
							}
						}
					});
				}
			}
		}
	}

	@Override
	public boolean isVisible() {
		if (toolBar != null) {
			if (isFloating()) {
				return ((Window) toolBar.getTopLevelAncestor()).isVisible();
			}
			return toolBar.isVisible();
		}
		return super.isVisible();
	}

	@Override
	public void setVisible(boolean visible) {
		if (toolBar != null) {
			if (isFloating()) {
				((Window) toolBar.getTopLevelAncestor()).setVisible(visible);
			} else {
				toolBar.setVisible(visible);
			}
		} else {
			super.setVisible(visible);
		}
	}

	public void setEmptyAcceptable(boolean emptyAcceptable) {
		this.emptyAcceptable = emptyAcceptable;
	}

	public void setMultiLineSwitchVisible(boolean visible) {
		multiLineCheckBox.setVisible(visible);
	}

	public boolean isMultiLine() {
		return multiLineCheckBox.isSelected();
	}

	public void setMultiLine(boolean multiLine) {
		multiLineCheckBox.setVisible(multiLine);
	}

	@Override
	public void requestFocus() {
		(singleCardPanel.isVisible() ? cardNumField : fromField).requestFocus();
	}

	@Override
	public boolean requestFocus(boolean temporary) {
		return (singleCardPanel.isVisible() ? cardNumField : fromField).requestFocus(temporary);
	}

	@Override
	public boolean requestFocusInWindow() {
		return (singleCardPanel.isVisible() ? cardNumField : fromField).requestFocusInWindow();
	}

	public void setNextComponent(JComponent nextComponent) {
		this.nextComponent = nextComponent;
	}

	private void buildLayout() throws Exception {

		setLayout(new BorderLayout());
		addAncestorListener(new ThisAncestorListener());

		// The toolbar title and the border title are built from the same captions, so both read
		// the same until setTitle changes them.
		toolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"), DataModel.getDefault().getCaption("CARD")));
		toolBar.addAncestorListener(new MainToolBarAncestorListener());
		add(toolBar, BorderLayout.CENTER);

		GridBagLayout mainPanelGridBagLayout = new GridBagLayout();
		// The main panel holds the single-card panel in column 0, the range panel in column 1 and
		// the submit button in column 2; only one of the first two is visible at a time.
		mainPanelGridBagLayout.columnWidths = new int[] { 0, 0, 0, 5 };
		mainPanel = new JPanel();
		mainPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"), DataModel.getDefault().getCaption("CARD")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		mainPanel.setLayout(mainPanelGridBagLayout);
		
		toolBar.add(mainPanel);

		singleCardPanel = new JPanel();
		GridBagLayout singleCardPanelGridBagLayout = new GridBagLayout();
		// The 5-pixel entries in columns and rows give the margins around the label, field and
		// checkboxes.
		singleCardPanelGridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 5 };
		singleCardPanelGridBagLayout.rowHeights = new int[] { 5, 0, 5 };
		singleCardPanel.setLayout(singleCardPanelGridBagLayout);
		mainPanel.add(singleCardPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		cardNumLabel = new JLabel();
		cardNumLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_NUM"));
		singleCardPanel.add(cardNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		cardNumField = new JTextField();
		cardNumField.setColumns(15);
		cardNumField.addKeyListener(new CardNumKeyListener());
		singleCardPanel.add(cardNumField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		multiLineCheckBox = new JCheckBox();
		multiLineCheckBox.addItemListener(new MultiLineModeCheckBoxItemListener());
		multiLineCheckBox.setText(DataModel.getDefault().getCaption("MULTI_LINE"));
		singleCardPanel.add(multiLineCheckBox, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// The continue box stays hidden until a failed submit freezes single-card input; ticking
		// it runs ContinueAction.
		continueCheckBox = new JCheckBox();
		continueCheckBox.setAction(continueAction);
		continueCheckBox.setVisible(false);
		singleCardPanel.add(continueCheckBox, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		rangePanel = new JPanel();
		GridBagLayout rangePanelGridBagLayout = new GridBagLayout();
		rangePanelGridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5 };
		rangePanelGridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0 };
		rangePanel.setLayout(rangePanelGridBagLayout);
		mainPanel.add(rangePanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		// Single-card mode is the starting mode; the mode checkboxes swap which panel is shown.
		rangePanel.setVisible(false);

		fromLabel = new JLabel();
		fromLabel.setText(MessageFormat.format(DataModel.getDefault().getCaption("FROM_VALUE"), DataModel.getDefault().getLabel("CARD.CARD_NUM")));
		rangePanel.add(fromLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		fromField = new JTextField();
		fromField.setColumns(15);
		rangePanel.add(fromField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		singleLineCheckBox = new JCheckBox();
		singleLineCheckBox.addItemListener(new SingleLineModeCheckBoxItemListener());
		singleLineCheckBox.setText(DataModel.getDefault().getCaption("SINGLE_LINE"));
		rangePanel.add(singleLineCheckBox, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		toLabel = new JLabel();
		toLabel.setText(MessageFormat.format(DataModel.getDefault().getCaption("TO_VALUE"), DataModel.getDefault().getLabel("CARD.CARD_NUM")));
		rangePanel.add(toLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		toField = new JTextField();
		rangePanel.add(toField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		excludeLabel = new JLabel();
		excludeLabel.setText(DataModel.getDefault().getCaption("EXCLUDE") + DataModel.getDefault().getLabel("CARD.CARD_NUM"));
		rangePanel.add(excludeLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		excludeField = new JTextField();
		rangePanel.add(excludeField, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		buttonPanel = new JPanel();
		buttonPanel.setLayout(new BorderLayout());
		mainPanel.add(buttonPanel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		submitButton = new JButton();
		submitButton.setAction(submitAction);
		submitButton.setText(DataModel.getDefault().getCaption("SUBMIT"));
		mainPanel.add(submitButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	}

	private class OpenAction extends AbstractAction {
		private OpenAction() {
			super(DataModel.getDefault().getCaption("OPEN"), null);
		}

		public void actionPerformed(ActionEvent ev) {
			setFloating(true);
		}
	}

	private class CancelAction extends AbstractAction {
		private CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		public void actionPerformed(ActionEvent ev) {
			setFloating(false);
		}
	}

	private class ContinueAction extends AbstractAction {
		private ContinueAction() {
			super(DataModel.getDefault().getCaption("CONTINUE"), null);
		}

		public void actionPerformed(ActionEvent ev) {
			// Runs only while the box is shown in single mode, so a stray action event cannot
			// re-enable input outside the frozen state.
			if (continueCheckBox.isVisible() && singleCardPanel.isVisible()) {
				cardNumField.setEnabled(true);
				submitAction.setEnabled(true);
				continueCheckBox.setVisible(false);

				cardNumField.requestFocusInWindow();
			}
		}
	}

	private class SubmitAction extends AbstractAction {
		public SubmitAction() {
			super(DataModel.getDefault().getCaption("SUBMIT"), null);
		}

		public void actionPerformed(ActionEvent ev) {
			// A new remote stub and new holders are made on every submit, so each submit fills its
			// own record set from a fresh structure.
			Card card = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Card.class);
			VariantHolder structureHolder = new VariantHolder();
			VariantHolder recordsHolder = new VariantHolder();
			recordsHolder.value = new TransientRecordSet();
			structureHolder.value = new TransientRecordSet();
			VariantHolder errorHolder = new VariantHolder();
			try {
				// The structure record set fetched here is the one records are appended to and
				// passed to the listener.
				if (!card.getStructure(structureHolder, errorHolder)) {
					throw new Exception((String) errorHolder.value);
				}
				if (singleCardPanel.isVisible()) {
					String cardNum = cardNumField.getText().trim();
					// An empty entry never reaches the service or the beep; it either reports null
					// or just refocuses the field.
					if (cardNum.length() == 0) {
						if (emptyAcceptable) {
							if (listener != null) {
								listener.input(null);
							}
						} else {
							cardNumField.requestFocusInWindow();
						}
						return;
					}

					if (isExistsCheck()) {
						// The lookup result in recordsHolder is not used; only success or the
						// error text matters here.
						if (!card.get(cardNum, recordsHolder, errorHolder)) {
							throw new Exception((String) errorHolder.value);
						}
					}

					RecordSet recordSet = (RecordSet) structureHolder.value;
					Record record = recordSet.append();
					record.getField("CARD_NUM").setString(cardNum);
					record.post();

					if (listener != null) {
						listener.input(recordSet);
					}

					// The field is cleared only after the listener returns, so a listener that
					// throws leaves the text in place for the error path.
					cardNumField.setText("");
					if (nextComponent != null) {
						nextComponent.requestFocusInWindow();
					} else {
						cardNumField.requestFocusInWindow();
					}
				} else if (rangePanel.isVisible()) {
					String fromValue = fromField.getText().trim();
					String toValue = toField.getText().trim();
					String exclude = excludeField.getText().trim();

					// Equal lengths and a strictly smaller from value are required; for example
					// "0005" to "0005" is rejected because compareTo returns 0. Comparison is by
					// characters, which orders equal-length digit strings numerically.
					if (fromValue.length() != toValue.length()) {
						throw new Exception(messages.getString("MSG_CARD_LENGTH_MUST_BE_THE_SAME"));
					} else if (fromValue.compareTo(toValue) >= 0) {
						throw new Exception(messages.getString("MSG_FROM_CARD_NUM_MUST_BE_NO_MORE_THAN_TO_CARD_NUM"));
					}

					// Find the last non-digit position in each value; the prefixes up to it must match
					int n1 = -1;
					int n2 = -1;
					for (int i = fromValue.length() - 1; i >= 0; i--) {
						if (n1 < 0 && !Character.isDigit(fromValue.charAt(i))) {
							n1 = i;
						}
						if (n2 < 0 && !Character.isDigit(toValue.charAt(i))) {
							n2 = i;
						}
						if (n1 >= 0 && n2 >= 0) {
							break;
						}
					}
					// The check runs only if either value has a non-digit. For "AB0010" to
					// "AB0099" both positions are 1 and the prefixes "AB" match; for "1A5" to
					// "125" the positions are 1 and -1, so the range is rejected.
					if (n1 >= 0 || n2 >= 0) {
						if (n1 != n2 || !fromValue.substring(0, n1 + 1).equals(toValue.substring(0, n2 + 1))) {
							throw new Exception(messages.getString("MSG_CARD_PREFIX_MUST_BE_THE_SAME"));
						}
					}

					CodeInRangeGenerator codeInRangeGenerator = new CodeInRangeGenerator(fromValue, toValue);

					RecordSet recordSet = (RecordSet) structureHolder.value;
					String cardNum = null;
					// The generator yields the codes one at a time until it returns null. A lookup
					// failure on any code aborts the whole range before the listener is called.
					while ((cardNum = codeInRangeGenerator.fetch()) != null) {
						if (isExistsCheck()) {
							if (!card.get(cardNum, recordsHolder, errorHolder)) {
								throw new Exception((String) errorHolder.value);
							}
						}

						// Exclusion patterns: "%xyz" matches suffix, "xyz%" matches prefix, otherwise exact match
						boolean matches = false;
						// For example, "%9;AB0050" skips every number ending in 9 and the exact
						// number AB0050. An empty exclude field splits into one empty string,
						// which matches no non-empty card number.
						for (String e : exclude.split(";")) {
							if (e.contains("%")) {
								if (e.startsWith("%") && cardNum.endsWith(e.substring(1, e.length()))) {
									matches = true;
									break;
								}
								if (e.endsWith("%") && cardNum.startsWith(e.substring(0, e.length() - 1))) {
									matches = true;
									break;
								}
							} else if (cardNum.equals(e)) {
								matches = true;
								break;
							}
						}
						if (!matches) {
							Record record = recordSet.append();
							record.getField("CARD_NUM").setString(cardNum);
							record.post();
						}
					}

					if (listener != null) {
						listener.input(recordSet);
					}

					// All three range fields are cleared together after a successful submit so the
					// next range starts blank.
					fromField.setText("");
					toField.setText("");
					excludeField.setText("");
					if (nextComponent != null) {
						nextComponent.requestFocusInWindow();
					} else {
						fromField.requestFocusInWindow();
					}
				}

				// The beep marks a completed submit in either mode; failures and empty single
				// entries never reach it.
				if (beepEnabled) {
					Toolkit.getDefaultToolkit().beep();
				}
			} catch (Exception e) {
				if (exceptionListener == null) {
					JOptionPane.showMessageDialog(getTopLevelAncestor(), e.getMessage(), toolBar.getName(), JOptionPane.ERROR_MESSAGE);

					// Freezing applies only in single mode: the field and submit action are
					// disabled and the continue box is shown unticked with focus, so the next tick
					// fires ContinueAction.
					if (freezeAtWrong && singleCardPanel.isVisible()) {
						cardNumField.setEnabled(false);
						submitAction.setEnabled(false);
						continueCheckBox.setSelected(false);
						continueCheckBox.setVisible(true);
						continueCheckBox.requestFocusInWindow();
					}
				} else {
					exceptionListener.onException(e);
				}
			}
		}
	}

	/**
	 * Whenever either event fires while the toolbar sits inside this panel, the top-level
	 * container is revalidated later on the event thread so its layout reflects the toolbar's
	 * size.
	 */
	private class MainToolBarAncestorListener implements AncestorListener {
		public void ancestorAdded(AncestorEvent ev) {
			if (toolBar.getParent() == CardInputPanel.this) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Container topLevelAncestor = getTopLevelAncestor();
						if (topLevelAncestor != null) {
							topLevelAncestor.validate();
						}
					}
				});
			}
		}

		public void ancestorMoved(AncestorEvent ev) {
		}

		public void ancestorRemoved(AncestorEvent ev) {
			if (toolBar.getParent() == CardInputPanel.this) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Container topLevelAncestor = getTopLevelAncestor();
						if (topLevelAncestor != null) {
							topLevelAncestor.validate();
						}
					}
				});
			}
		}
	}

	/**
	 * Only the single card field submits on Enter; clicking the button runs SubmitAction the same
	 * way a mouse click would.
	 */
	private class CardNumKeyListener extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent ev) {
			if (ev.getKeyCode() == KeyEvent.VK_ENTER) {
				submitButton.doClick();
			}
		}
	}

	/**
	 * The box works as a one-shot switch to range mode: it is unticked right after, and the item
	 * event that untick fires applies the same visibility again.
	 */
	private class MultiLineModeCheckBoxItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent ev) {
			singleCardPanel.setVisible(false);
			rangePanel.setVisible(true);

			if (multiLineCheckBox.isSelected()) {
				multiLineCheckBox.setSelected(false);
			}
		}
	}

	/**
	 * The counterpart switch back to single-card mode, unticked the same way after it acts.
	 */
	private class SingleLineModeCheckBoxItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent ev) {
			singleCardPanel.setVisible(true);
			rangePanel.setVisible(false);

			if (singleLineCheckBox.isSelected()) {
				singleLineCheckBox.setSelected(false);
			}
		}
	}

	/**
	 * When this panel leaves its window while the toolbar is floating, the floating window is
	 * disposed so it does not stay on screen detached from the panel.
	 */
	private class ThisAncestorListener implements AncestorListener {
		public void ancestorAdded(AncestorEvent ev) {
		}

		public void ancestorMoved(AncestorEvent ev) {
		}

		public void ancestorRemoved(AncestorEvent ev) {
			if (toolBar.getParent() != CardInputPanel.this) {
				Container toolBarTopLevelAncestor = toolBar.getTopLevelAncestor();
				if (toolBarTopLevelAncestor instanceof Window) {
					((Window) toolBarTopLevelAncestor).dispose();
				}
			}
		}
	}
}
