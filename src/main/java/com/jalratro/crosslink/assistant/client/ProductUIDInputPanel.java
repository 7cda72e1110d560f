/*
 * Provides a toolbar input line where a product code is typed or scanned and submitted with Enter,
 * the submit button or a hot key. Submitting asks a remote product UID service to validate the
 * code. It can reject codes seen recently or already present in the validator's store. It then
 * turns the returned product records into a set carrying the code and a quantity of one and hands
 * that set to the listener. System parameters read at construction control beeping, repeat
 * checking, the duplicate response and the hot keys.
 */
package com.jalratro.crosslink.assistant.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.crosslink.product.uid.intf.ProductUIDFile;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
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

public class ProductUIDInputPanel extends JPanel {
	private JToolBar toolBar;

	private JPanel inputPanel;

	private JLabel uidLabel;

	private JTextField uidField;

	private JPanel centerPanel;

	private JButton resetButton;

	private JButton submitButton;

	/**
	 * Hot key action name to key stroke, filled in the constructor alongside the action map below.
	 */
	private HashMap<String, KeyStroke> hotKeyStrokes = new HashMap<String, KeyStroke>();

	private HashMap<String, Action> hotKeyActions = new HashMap<String, Action>();

	/**
	 * Built from the first validated result and reused for every later submit, so later results
	 * are loaded into that first layout.
	 */
	private RecordFormat recordFormat = null;

	private boolean beepEnabled = false;

	/**
	 * "I" makes a duplicate clear the field silently; any other value raises a duplicate error.
	 */
	private String duplicateResponse = null;

	private boolean bufferChecking = false;

	/**
	 * Ring of recently accepted codes, each map used as a set with null values; null unless buffer
	 * checking is on.
	 */
	private HashMap<String, Object>[] buffers = null;

	/**
	 * Slot that receives new codes; stays -1 when buffer checking is off.
	 */
	private int bufferIndex = -1;

	/**
	 * Passed unchanged to the remote validation call on each submit.
	 */
	private String restrictionName = null;

	private Object restrictionValue = null;

	private final int bufferCount = 2;

	private final int bufferCapacity = 1024;

	/**
	 * Optional; when null, validated input is built but not delivered and the field is not
	 * cleared.
	 */
	public ProductUIDInputListener listener = null;

	/**
	 * Optional; only consulted for codes the service reports as adopted.
	 */
	public ProductUIDValidator uidValidator = null;

	private static ResourceBundle messages = ResourceBundle
			.getBundle(ProductUIDInputPanel.class.getPackage().getName()
					+ ".Res");

	private ResetAction resetAction = new ResetAction();

	private SubmitAction submitAction = new SubmitAction();

	public ProductUIDInputPanel() {
		setBounds(0, 0, 500, 50);
		try {
			buildUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Forces entered text to upper case, before any parameter is read.
		uidField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		bufferChecking = false;
		// System parameters are skipped in a GUI designer, leaving beeping off, buffer checking
		// off and no hot keys.
		if (!Beans.isDesignTime()) {
			beepEnabled = BoolStr.getBoolean(SysParameterHelper
					.getValue("INPUT_BEEP_ENABLED"));
			bufferChecking = BoolStr.getBoolean(SysParameterHelper
					.getValue("PRODUCT_INPUT_UID_BUFFER_CHECKING"));
			duplicateResponse = SysParameterHelper
					.getValue("PRODUCT_UID_DUPLICATED_RESPONSE")
					.toUpperCase();

			// Parsed as semicolon-separated name=key pairs: "SB=F10;;X=" maps SB to F10 and skips
			// the empty entry and the one with nothing after '='.
			String hotKeys = SysParameterHelper
					.getValue("PRODUCT_INPUT_HOT_KEYS");
			HashMap<String, String> hotKeyMapping = new HashMap<String, String>();
			if (hotKeys != null)
				for (String hotKey : hotKeys.split(";")) {
					if (hotKey.length() == 0 || hotKey.indexOf('=') < 0
							|| hotKey.indexOf('=') == hotKey.length() - 1)
						continue;
					hotKeyMapping.put(hotKey.substring(0, hotKey.indexOf('=')),
							hotKey.substring(hotKey.indexOf('=') + 1));
				}

			String[] hotKeyActionNames = { "SB" };
			String[] hotKeyActionDefaultHotKeys = { "F9" };
			Action[] hotKeyActions = { submitAction };
			for (int i = 0; i < hotKeyActionNames.length; ++i) {
				String hotKeyActionName = hotKeyActionNames[i];
				String hotKey = hotKeyMapping.get(hotKeyActionName);
				KeyStroke hotKeyStroke = KeyStrokeHelper
						.buildKeyStroke(hotKey);
				// A configured key that does not give a stroke leaves the action unbound; when
				// none is configured, the default F9 is used.
				if (hotKeyStroke == null) {
					if (hotKey != null)
						continue;
					hotKey = hotKeyActionDefaultHotKeys[i];
					if (hotKey == null)
						continue;
					hotKeyStroke = KeyStrokeHelper.buildKeyStroke(hotKey);
				}
				this.hotKeyStrokes.put(hotKeyActionName, hotKeyStroke);
				this.hotKeyActions.put(hotKeyActionName, hotKeyActions[i]);
			}
			// Bound on the toolbar for the focused-descendant condition, so the keys work while
			// focus is in the input field.
			InputMap toolBarInputMap = toolBar
					.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			ActionMap toolBarActionMap = toolBar.getActionMap();
			for (String hotKeyActionName : this.hotKeyActions.keySet()) {
				toolBarInputMap.put(this.hotKeyStrokes.get(hotKeyActionName),
						hotKeyActionName);
				toolBarActionMap.put(hotKeyActionName, this.hotKeyActions
						.get(hotKeyActionName));
			}
		}
		// The reset button is only useful with buffer checking, since it exists to clear the
		// remembered codes.
		if (bufferChecking) {
			buffers = new HashMap[bufferCount];
			bufferIndex = 0;
			resetButton.setVisible(true);
		} else
			resetButton.setVisible(false);
	}

	/**
	 * Must be set before submitting, because each submit reads these values at call time.
	 */
	public void setExternalRestriction(String restrictionName,
			Object restrictionValue) {
		this.restrictionName = restrictionName;
		this.restrictionValue = restrictionValue;
	}

	private void buildUi() throws Exception {
		setLayout(new BorderLayout());
		addAncestorListener(new ThisAncestorListener());

		toolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
				.getCaption("INPUTTER_OF"), DataModel.getDefault().getCaption(
				"PROD_UID_FILE.PROD_UID")));
		toolBar.addAncestorListener(new MainToolBarAncestorListener());
		add(toolBar);

		{
			inputPanel = new JPanel();
			inputPanel.setBorder(new TitledBorder(null, MessageFormat.format(
					DataModel.getDefault().getCaption("INPUTTER_OF"),
					DataModel.getDefault().getCaption("PROD_UID_FILE.PROD_UID")),
					TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, null, null));
			toolBar.add(inputPanel);

			GridBagLayout inputPanelLayout = new GridBagLayout();
			inputPanelLayout.rowWeights = new double[] { 1 };
			// Only the spacer panel's column stretches in practice, because the text field's
			// constraints carry zero x-weight.
			inputPanelLayout.columnWeights = new double[] { 0, 1, 1, 0, 0 };

			inputPanel.setLayout(inputPanelLayout);
			{
				uidLabel = new JLabel();
				uidLabel.setText(DataModel.getDefault().getLabel(
						"PROD_UID_FILE.PROD_UID"));
				inputPanel.add(uidLabel, new GridBagConstraints(0, 0, 1, 1, 0,
						0, GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 5), 0, 0));
			}
			{
				uidField = new JTextField();
				uidField.setColumns(10);
				uidField.addKeyListener(new ProdUIDFieldKeyListener());
				inputPanel.add(uidField, new GridBagConstraints(1, 0, 1, 1, 0,
						0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5),
						0, 0));
			}
			{
				centerPanel = new JPanel();
				centerPanel.setLayout(new BorderLayout());
				inputPanel.add(centerPanel, new GridBagConstraints(2, 0, 1, 1,
						1, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
			}
			{
				this.resetButton = new JButton();
				this.resetButton.setVisible(false);
				this.resetButton.setAction(this.resetAction);
				inputPanel.add(this.resetButton, new GridBagConstraints(3, 0,
						1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
			}
			{
				this.submitButton = new JButton();
				this.submitButton.setAction(this.submitAction);
				inputPanel.add(this.submitButton, new GridBagConstraints(4, 0,
						1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));
			}
		}
	}

	/**
	 * When the toolbar is docked back into this panel or leaves it, the window is revalidated on a
	 * later event cycle so its layout follows the new size.
	 */
	private class MainToolBarAncestorListener implements AncestorListener {
		public void ancestorAdded(AncestorEvent event) {
			if (toolBar.getParent() == ProductUIDInputPanel.this)
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Container topLevelAncestor = ProductUIDInputPanel.this
								.getTopLevelAncestor();
						if (topLevelAncestor != null)
							topLevelAncestor.validate();
					}
				});
		}

		public void ancestorMoved(AncestorEvent event) {
		}

		public void ancestorRemoved(AncestorEvent event) {
			if (toolBar.getParent() == ProductUIDInputPanel.this)
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Container topLevelAncestor = ProductUIDInputPanel.this
								.getTopLevelAncestor();
						if (topLevelAncestor != null)
							topLevelAncestor.validate();
					}
				});
		}
	}

	/**
	 * Enter goes through the button, so it runs exactly the same path as a click.
	 */
	private class ProdUIDFieldKeyListener extends KeyAdapter {
		@Override
		public void keyPressed(KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.VK_ENTER)
				submitButton.doClick();
		}
	}

	private class ResetAction extends AbstractAction {
		ResetAction() {
			super(DataModel.getDefault().getCaption(
					"RESET"), null);
		}

		public void actionPerformed(ActionEvent event) {
			// Without this guard the loop would fail when buffer checking is off, since buffers is
			// then null.
			if (!resetButton.isVisible())
				return;
			uidField.setText("");
			for (int i = 0; i < buffers.length; ++i)
				buffers[i] = null;
		}
	}

	private class SubmitAction extends AbstractAction {
		SubmitAction() {
			super(
					DataModel.getDefault()
							.getCaption("SUBMIT"), null);
		}

		/**
		 * Order matters: validate remotely, apply the adopted rule, check the buffers, check the
		 * validator, build the records, deliver, then remember the code. Any exception ends in the
		 * error dialog.
		 */
		public void actionPerformed(ActionEvent event) {
			uidField.setText(uidField.getText().trim());
			String uid = uidField.getText();
			try {
				if (uid.length() == 0) {
					uidField.requestFocusInWindow();
					return;
				}
				// Each submit counts as a single unit.
				BigDecimal quantity = BigDecimal.ONE;

				VariantHolder product = new VariantHolder();
				product.value = new TransientRecordSet();
				VariantHolder adopted = new VariantHolder();
				VariantHolder errorMessage = new VariantHolder();
				RecordSet inputData = null;

				ProductUIDFile file = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(ProductUIDFile.class);
				// The product holder only counts as a result when the call returns true; otherwise
				// errorMessage supplies the error text.
				if (file.validateEr(restrictionName, restrictionValue, uid,
						product, adopted, errorMessage))
					inputData = (RecordSet) product.value;

				if (inputData != null) {
					String prodCode = uid;
					// For a code not reported as adopted, a product whose UID_ADOPTED flag is set
					// is rejected. Otherwise that product's PROD_CODE replaces the typed text as
					// the recorded code.
					if (!(Boolean) adopted.value)
						if (BoolStr.getBoolean(inputData.getRecord(0).getField(
								"UID_ADOPTED").getString()))
							throw new Exception(messages
									.getString("MSG_PRODUCT_UID_IS_REQUIRED"));
						else
							prodCode = inputData.getRecord(0).getField(
									"PROD_CODE").getString();

					if (bufferChecking) {
						boolean duplicated = false;
						// Scans every slot once, starting at the current one; with two slots and
						// bufferIndex 1 it checks slot 1, then slot 0.
						for (int i = bufferIndex, j = 0; !duplicated
								&& j < buffers.length; i = (i + 1)
								% buffers.length, ++j)
							if (buffers[i] != null && buffers[i].containsKey(uid))
								duplicated = true;
						if (duplicated) {
							if (duplicateResponse.equals("I")) {
								uidField.setText("");
								return;
							}
							throw new Exception(MessageFormat.format(messages
									.getString("MSG_PRODUCT_UID_DUPLICATED"),
									uid));
						}
						// When the current slot holds 1024 codes, the next slot is replaced by an
						// empty map, dropping its oldest codes. At least 1024 and at most 2048
						// recent codes are remembered.
						if (buffers[bufferIndex] == null)
							buffers[bufferIndex] = new HashMap<String, Object>();
						else if (buffers[bufferIndex].size() >= bufferCapacity) {
							bufferIndex = (bufferIndex + 1) % buffers.length;
							buffers[bufferIndex] = new HashMap<String, Object>();
						}
					}

					// The code was not yet added to the buffer, so a duplicate found here leaves
					// the buffer unchanged.
					if (((Boolean) adopted.value)
							&& (uidValidator != null)
							&& uidValidator.locate(prodCode)) {
						if (duplicateResponse.equals("I")) {
							uidField.setText("");
							return;
						}
						throw new Exception(MessageFormat.format(messages
								.getString("MSG_PRODUCT_UID_DUPLICATED"),
								prodCode));
					}

					if (recordFormat == null) {
						recordFormat = (RecordFormat) inputData.getFormat()
								.clone();
						recordFormat
								.appendField(new RecordFieldFormat(
										"PROD_UID_FILE.PROD_UID"));
						RecordFieldFormat qtyFormat = new RecordFieldFormat(
								"COL_MDL.DEC_QTY");
						qtyFormat.setName("QTY");
						recordFormat.appendField(qtyFormat);
					}
					RecordSet prodUidInputData = new RecordSet(recordFormat);
					RecordSetHelper.loadFromRecordSet(prodUidInputData,
							inputData);
					// Every returned record gets the same code and quantity.
					for (int i = 0; i < prodUidInputData.recordCount(); ++i) {
						prodUidInputData.getRecord(i).getField("PROD_UID")
								.setString(prodCode);
						prodUidInputData.getRecord(i).getField("QTY")
								.setNumber(quantity);
					}

					if (listener != null) {
						listener.input(prodUidInputData);
						uidField.setText("");
					}

					// Remembered only after the listener accepted it, so a failed delivery can be
					// retried without a duplicate error.
					if (bufferChecking && bufferIndex >= 0
							&& buffers[bufferIndex] != null)
						buffers[bufferIndex].put(uid, null);
					uidField.requestFocusInWindow();
					if (beepEnabled)
						Toolkit.getDefaultToolkit().beep();
				} else
					throw new Exception((String) errorMessage.value);
			} catch (Exception e) {
				// Selecting the text lets the next scan overwrite the rejected code.
				uidField.requestFocusInWindow();
				uidField.selectAll();
				// 0: error message type
				JOptionPane
						.showMessageDialog(
								ProductUIDInputPanel.this.getTopLevelAncestor(),
								e.getMessage(), toolBar.getName(),
								0);
				return;
			}
		}
	}

	/**
	 * When this panel is removed while the toolbar floats in its own window, that window is
	 * disposed so it does not linger on its own.
	 */
	private class ThisAncestorListener implements AncestorListener {
		public void ancestorAdded(AncestorEvent event) {
		}

		public void ancestorMoved(AncestorEvent event) {
		}

		public void ancestorRemoved(AncestorEvent event) {
			if (toolBar.getParent() != ProductUIDInputPanel.this) {
				Container topLevelAncestor = toolBar.getTopLevelAncestor();
				if (topLevelAncestor instanceof Window)
					((Window) topLevelAncestor).dispose();
			}
		}
	}
}
