/*
 * Provides a location-number entry widget inside a floatable tool bar. Typed or picked numbers are
 * resolved against a warehouse through a remote Location service, and the resulting record set is
 * handed to a LocationInputListener. In display mode the number is looked up when the field loses
 * focus or is submitted, and the first record is kept for getLocationData. In input mode each
 * submit looks the number up, notifies the listener and clears the field for the next entry.
 * Errors go to the InputExceptionListener or are rethrown as RuntimeException, and every query
 * passes the current warehouse id.
 */
package com.jalratro.crosslink.assistant.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class LocationInputPanel extends JPanel {

	/**
	 * Passed to setMode; DISPLAY_MODE keeps the looked-up record and hides the submit button,
	 * while INPUT_MODE shows it and treats each submit as a one-off entry.
	 */
	public static int DISPLAY_MODE = 1;
	public static int INPUT_MODE = 2;

	private JPanel groupPanel;
	private JToolBar toolBar;
	private JButton submitButton;
	private JPanel fieldPanel;
	private JTextField locNumField;
	private JLabel locNumLabel;
	private JButton findButton;
	private JPanel spacerPanel;
	/**
	 * Receives a record set on each successful lookup, or null when the field is submitted or left
	 * empty.
	 */
	public LocationInputListener listener;
	/**
	 * When null, failures are rethrown as a RuntimeException carrying only the message.
	 */
	public InputExceptionListener exceptionListener;
	/**
	 * Both maps are keyed by the same action key ("SB" for submit) and filled together in the
	 * constructor.
	 */
	private HashMap<String, KeyStroke> hotKeyStrokes = new HashMap<String, KeyStroke>();
	private HashMap<String, Action> hotKeyActions = new HashMap<String, Action>();
	private int mode = DISPLAY_MODE;
	private BigDecimal warehouseId;
	private JComponent nextComponent = null;
	/**
	 * Clone of the first record from the last display-mode lookup or selection; reset to null by
	 * an empty lookup or a warehouse change, and never set by input-mode submits.
	 */
	private Record locationData = null;
	/**
	 * Only consulted by SubmitAction in input mode, where it decides whether an empty field
	 * notifies the listener with null.
	 */
	private boolean emptyAcceptable = false;
	private boolean beepEnabled = false;

	private SubmitAction submitAction = new SubmitAction();

	public LocationInputPanel() {
		super();

		this.initComponents();

		// Forces typed text to upper case as it is entered.
		this.locNumField.setDocument(new DBPlainDocument(
				CharacterCase.upperCase, -1));

		// Skipped inside a GUI builder, where system parameters and captions from the server are
		// not available.
		if (!Beans.isDesignTime()) {
			this.beepEnabled = BoolStr.getBoolean(SysParameterHelper
					.getValue("INPUT_BEEP_ENABLED"));

			// Expected as semicolon-separated "key=stroke" pairs; for example "SB=ctrl S" maps key
			// "SB" to "ctrl S". Entries without '=' or with nothing after it are ignored, and only
			// the first '=' splits the pair.
			String hotKeys = SysParameterHelper
					.getValue("LOCATION_INPUT_HOT_KEYS");
			HashMap<String, String> hotKeyMap = new HashMap<String, String>();
			if (hotKeys != null) {
				for (String hotKeySet : hotKeys.split(";")) {
					if (hotKeySet.length() != 0 && hotKeySet.indexOf('=') >= 0
							&& hotKeySet.indexOf('=') != hotKeySet.length() - 1) {
						hotKeyMap.put(hotKeySet.substring(0, hotKeySet
								.indexOf('=')), hotKeySet
								.substring(hotKeySet.indexOf('=') + 1));
					}
				}
			}

			String[] actionKeys = { "SB" };
			String[] defaultHotKeys = { "F9" };
			Action[] actions = { this.submitAction };

			for (int i = 0; i < actionKeys.length; i++) {
				String actionKey = actionKeys[i];
				String hotKey = hotKeyMap.get(actionKey);
				KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(hotKey);
				// If no stroke results, a configured but unusable value drops the binding
				// entirely, while an absent entry falls back to the default stroke for that
				// action.
				if (keyStroke == null) {
					if (hotKey != null) {
						continue;
					}
					hotKey = defaultHotKeys[i];
					if (hotKey == null) {
						continue;
					}
					keyStroke = KeyStrokeHelper.buildKeyStroke(hotKey);
				}
				this.hotKeyStrokes.put(actionKey, keyStroke);
				this.hotKeyActions.put(actionKey, actions[i]);
			}

			// Binding on the tool bar with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets the hot key
			// fire while the text field inside it has focus, including when the tool bar floats in
			// its own window.
			InputMap inputMap = this.toolBar
					.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			ActionMap actionMap = this.toolBar.getActionMap();
			for (String actionKey : this.hotKeyActions.keySet()) {
				inputMap.put(this.hotKeyStrokes.get(actionKey), actionKey);
				actionMap.put(actionKey, this.hotKeyActions.get(actionKey));
			}
		}
	}

	/**
	 * Resolves the field text into locationData and notifies the listener; an empty field yields
	 * listener.input(null). The listener sees the full record set before the first record is
	 * cached, so a listener exception leaves the previous locationData in place.
	 */
	private void lookupLocation() {
		String inputedData = this.locNumField.getText();
		if (this.locationData == null && inputedData.length() == 0
				&& this.locationData != null && this.locationData.getField(
						"LOC_NUM").getString().equals(inputedData)) {
			return;
		}

		try {
			if (inputedData.length() == 0) {
				if (this.listener != null) {
					this.listener.input(null);
				}
				this.locationData = null;
			} else {
				Location location = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(Location.class);

				VariantHolder dataHolder = new VariantHolder();
				dataHolder.value = new TransientRecordSet();
				VariantHolder errorHolder = new VariantHolder();

				// The stub fills dataHolder with the result and, on a false return, errorHolder
				// with a message that becomes the exception text.
				if (!location.get(this.warehouseId, inputedData, dataHolder,
						errorHolder)) {
					throw new Exception((String) errorHolder.value);
				}

				RecordSet rs = (RecordSet) dataHolder.value;

				if (this.listener != null) {
					this.listener.input(rs);
				}
				this.locationData = (Record) rs.getRecord(0).clone();

				if (this.beepEnabled) {
					Toolkit.getDefaultToolkit().beep();
				}
			}
		} catch (Exception e) {
			// On any failure focus returns to the field with the text selected, so the user can
			// retype straight away.
			this.locNumField.requestFocusInWindow();
			this.locNumField.selectAll();
			if (this.exceptionListener == null) {
				throw new RuntimeException(e.getMessage());
			} else {
				this.exceptionListener.onException(e);
			}
		}
	}

	public void setMode(int mode) {
		this.mode = mode;

		this.submitButton.setVisible(mode == INPUT_MODE);
		// The spacer sits in the grid column after the submit button and appears and disappears
		// with it.
		this.spacerPanel.setVisible(this.submitButton.isVisible());
	}

	public void setTitle(String title) {
		// JToolBar uses its name as the title of its floating window, so both that title and the
		// docked border title follow this value.
		this.toolBar.setName(title);
		if (this.groupPanel.getBorder() instanceof TitledBorder) {
			((TitledBorder) this.groupPanel.getBorder()).setTitle(title);
		}
	}

	/**
	 * Re-setting the same non-null id is a no-op that keeps the text and cached record. Any other
	 * change, including to or from null, clears both, because lookups run against the warehouse
	 * id.
	 */
	public void setWarehouseId(BigDecimal warehouseId) {
		if (this.warehouseId != null && warehouseId != null
				&& this.warehouseId.equals(warehouseId)) {
			return;
		}

		this.warehouseId = warehouseId;

		this.locationData = null;
		this.locNumField.setText("");
	}

	public void setNextComponent(JComponent nextComponent) {
		this.nextComponent = nextComponent;
	}

	public Record getLocationData() {
		return this.locationData;
	}

	/**
	 * Dragging a JToolBar out moves it into a separate floating window, so a parent other than
	 * this panel means it is floating.
	 */
	public boolean isFloating() {
		if (this.toolBar != null && this.toolBar.getParent() != this) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isVisible() {
		// toolBar is still null while the superclass constructor runs, before initComponents, so
		// the plain JPanel behaviour applies then.
		if (this.toolBar != null) {
			if (this.isFloating()) {
				// While floating, the panel counts as visible exactly when the floating window is.
				return ((Window) this.toolBar.getTopLevelAncestor())
						.isVisible();
			} else {
				return this.toolBar.isVisible();
			}
		} else {
			return super.isVisible();
		}
	}

	@Override
	public void setVisible(boolean aFlag) {
		if (this.toolBar != null) {
			if (this.isFloating()) {
				((Window) this.toolBar.getTopLevelAncestor()).setVisible(aFlag);
			} else {
				this.toolBar.setVisible(aFlag);
			}
		} else {
			super.setVisible(aFlag);
		}
	}

	public void setEmptyAcceptable(boolean emptyAcceptable) {
		this.emptyAcceptable = emptyAcceptable;
	}

	@Override
	public void requestFocus() {
		this.locNumField.requestFocus();
	}

	@Override
	public boolean requestFocus(boolean temporary) {
		return this.locNumField.requestFocus(temporary);
	}

	@Override
	public boolean requestFocusInWindow() {
		return this.locNumField.requestFocusInWindow();
	}

	private void initComponents() {
		this.setLayout(new BorderLayout());

		addAncestorListener(new ThisAncestorListener());

		this.toolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
				.getCaption("INPUTTER_OF"), DataModel.getDefault().getCaption(
				"WAREH_LOC")));
		this.toolBar.addAncestorListener(new MainToolBarAncestorListener());
		this.add(this.toolBar, BorderLayout.CENTER);

		this.groupPanel = new JPanel();
		this.toolBar.add(this.groupPanel);
		GridBagLayout groupLayout = new GridBagLayout();
		// Columns 0, 3 and 5 are 5-pixel gaps around label (col 1), field (col 2), submit button
		// (col 4) and spacer (col 5); row 1 is a 5-pixel bottom margin.
		groupLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5 };
		groupLayout.rowHeights = new int[] { 0, 5 };
		this.groupPanel.setLayout(groupLayout);
		// MessageFormat substitutes the WAREH_LOC caption as argument {0} of the INPUTTER_OF
		// caption, the same text used for the tool bar name.
		this.groupPanel.setBorder(new TitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("INPUTTER_OF"),
				DataModel.getDefault().getCaption("WAREH_LOC")),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));

		this.locNumLabel = new JLabel();
		this.locNumLabel.setText(DataModel.getDefault().getLabel(
				"WAREH_LOC.LOC_NUM"));
		this.groupPanel.add(this.locNumLabel, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.fieldPanel = new JPanel();
		this.fieldPanel.setLayout(new BorderLayout());
		// Weight 1.0 with HORIZONTAL fill gives all extra width to the field and its find button.
		this.groupPanel.add(this.fieldPanel, new GridBagConstraints(2, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.locNumField = new JTextField();
		this.locNumField.addFocusListener(new LocNumFieldFocusListener());
		this.locNumField.addKeyListener(new LocNumFieldKeyListener());

		this.locNumField.setColumns(6);
		this.fieldPanel.add(this.locNumField);

		this.findButton = new JButton();
		this.findButton.addActionListener(new LocNumButtonActionListener());
		this.findButton.setMargin(new Insets(0, 0, 0, 0));
		this.findButton.setIcon(new ImageIcon(LocationInputPanel.class
				.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		this.fieldPanel.add(this.findButton, BorderLayout.EAST);

		this.submitButton = new JButton();
		this.submitButton.setVisible(false);
		this.submitButton.setAction(this.submitAction);
		this.groupPanel.add(this.submitButton, new GridBagConstraints(4, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.spacerPanel = new JPanel();
		this.spacerPanel.setVisible(false);
		this.spacerPanel.setMinimumSize(new Dimension(5, 5));
		this.groupPanel.add(this.spacerPanel, new GridBagConstraints(5, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.spacerPanel.setLayout(new BorderLayout(0, 0));
	}

	/**
	 * Opens the location picker parented to the nearest Window or JInternalFrame, or the topmost
	 * container when neither is found. In display mode a pick notifies the listener and caches the
	 * first record. In every mode the chosen LOC_NUM is put into the field, and when the field
	 * later loses focus, display mode looks the number up again.
	 */
	private class LocNumButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			Component parent = LocationInputPanel.this;
			while (!(parent instanceof Window)
					&& !(parent instanceof JInternalFrame)
					&& parent.getParent() != null) {
				parent = parent.getParent();
			}

			RecordSet rs = null;
			if ((rs = LocationSelectDialog.select(parent,
					LocationInputPanel.this.warehouseId, null, false, false)) != null) {
				if (LocationInputPanel.this.mode == DISPLAY_MODE) {
					if (LocationInputPanel.this.listener != null) {
						try {
							LocationInputPanel.this.listener.input(rs);
						} catch (Exception ex) {
							if (LocationInputPanel.this.exceptionListener == null) {
								throw new RuntimeException(ex.getMessage());
							} else {
								LocationInputPanel.this.exceptionListener
										.onException(ex);
							}
						}
					}
					LocationInputPanel.this.locationData = (Record) rs
							.getRecord(0).clone();
				}

				LocationInputPanel.this.locNumField.setText(rs.getRecord(0)
						.getField("LOC_NUM").getString());
			}

			// The floating window is focused first, since requestFocusInWindow only succeeds in a
			// window that has focus.
			if (LocationInputPanel.this.isFloating()) {
				LocationInputPanel.this.toolBar.getTopLevelAncestor()
						.requestFocus();
			}
			LocationInputPanel.this.locNumField.requestFocusInWindow();
		}
	}

	private class LocNumFieldKeyListener extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent e) {
			// Enter is routed through the submit button, so SubmitAction runs in either mode, even
			// while the button is hidden in display mode.
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				LocationInputPanel.this.submitButton.doClick();
			}
		}
	}

	private class LocNumFieldFocusListener extends FocusAdapter {
		@Override
		public void focusLost(FocusEvent e) {
			String tempString = LocationInputPanel.this.locNumField.getText()
					.trim();
			LocationInputPanel.this.locNumField.setText(tempString);

			if (LocationInputPanel.this.mode == DISPLAY_MODE) {
				LocationInputPanel.this.lookupLocation();
			}
		}
	}

	/**
	 * When the docked tool bar is added to or removed from the hierarchy, as when it is redocked
	 * after floating, the top-level container is revalidated later so that its layout reflects the
	 * change.
	 */
	private class MainToolBarAncestorListener implements AncestorListener {
		public void ancestorAdded(AncestorEvent event) {
			if (LocationInputPanel.this.toolBar.getParent() == LocationInputPanel.this) {
				// Deferred so validation runs after the hierarchy change in progress has finished.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Container topLevel = LocationInputPanel.this
								.getTopLevelAncestor();
						if (topLevel != null) {
							topLevel.validate();
						}
					}
				});
			}
		}

		public void ancestorMoved(AncestorEvent event) {
		}

		public void ancestorRemoved(AncestorEvent event) {
			if (LocationInputPanel.this.toolBar.getParent() == LocationInputPanel.this) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Container topLevel = LocationInputPanel.this
								.getTopLevelAncestor();
						if (topLevel != null) {
							topLevel.validate();
						}
					}
				});
			}
		}
	}

	/**
	 * If the panel leaves its window while the tool bar floats, the floating window is disposed so
	 * it does not outlive its panel.
	 */
	private class ThisAncestorListener implements AncestorListener {
		public void ancestorAdded(AncestorEvent event) {
		}

		public void ancestorMoved(AncestorEvent event) {
		}

		public void ancestorRemoved(AncestorEvent event) {
			if (LocationInputPanel.this.toolBar.getParent() != LocationInputPanel.this) {
				Container topLevel = LocationInputPanel.this.toolBar
						.getTopLevelAncestor();
				if (topLevel instanceof Window) {
					((Window) topLevel).dispose();
				}
			}
		}
	}

	private class SubmitAction extends AbstractAction {
		SubmitAction() {
			super(DataModel.getDefault().getCaption("SUBMIT"), null);
		}

		/**
		 * The field is trimmed first so both modes act on the same text the user sees.
		 */
		public void actionPerformed(ActionEvent e) {
			LocationInputPanel.this.locNumField
					.setText(LocationInputPanel.this.locNumField.getText()
							.trim());
			String inputedData = LocationInputPanel.this.locNumField.getText();

			// Display mode only refreshes locationData and moves focus on; the server lookup and
			// listener call happen in lookupLocation.
			if (LocationInputPanel.this.mode == DISPLAY_MODE) {
				LocationInputPanel.this.lookupLocation();

				if (LocationInputPanel.this.nextComponent != null) {
					LocationInputPanel.this.nextComponent.requestFocusInWindow();
				}

				return;
			}

			try {
				// An empty entry in input mode either reports null to the listener or just returns
				// focus to the field, depending on emptyAcceptable.
				if (inputedData.length() == 0) {
					if (LocationInputPanel.this.emptyAcceptable) {
						if (LocationInputPanel.this.listener != null) {
							LocationInputPanel.this.listener.input(null);
						}
						return;
					} else {
						LocationInputPanel.this.locNumField
								.requestFocusInWindow();
					}

					return;
				}

				Location location = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(Location.class);

				VariantHolder dataHolder = new VariantHolder();
				dataHolder.value = new TransientRecordSet();
				VariantHolder errorHolder = new VariantHolder();

				if (!location.get(LocationInputPanel.this.warehouseId,
						inputedData, dataHolder, errorHolder)) {
					LocationInputPanel.this.locNumField.requestFocusInWindow();
					LocationInputPanel.this.locNumField.selectAll();

					throw new Exception((String) errorHolder.value);
				}

				RecordSet rs = (RecordSet) dataHolder.value;

				if (LocationInputPanel.this.listener != null) {
					LocationInputPanel.this.listener.input(rs);
				}

				// Cleared after the listener runs so the next location can be entered at once;
				// input mode caches nothing in locationData.
				LocationInputPanel.this.locNumField.setText("");

				if (LocationInputPanel.this.nextComponent != null) {
					LocationInputPanel.this.nextComponent.requestFocusInWindow();
				} else {
					LocationInputPanel.this.locNumField.requestFocusInWindow();
				}

				if (LocationInputPanel.this.beepEnabled) {
					Toolkit.getDefaultToolkit().beep();
				}
			} catch (Exception exp) {
				// The listener's own exceptions land here too, leaving the field text unchanged.
				if (LocationInputPanel.this.exceptionListener == null) {
					throw new RuntimeException(exp.getMessage());
				} else {
					LocationInputPanel.this.exceptionListener
							.onException(exp);
				}
			}
		}
	}

}
