/*
 * A modal dialog where a counter user picks a seller, by typing a number or by choosing from a
 * selection dialog, and the choice is handed back to the caller. The static change method creates
 * the dialog under the nearest Dialog or Frame and applies the scope ids and options. It then
 * shows the dialog, which blocks until the dialog is disposed, and copies selectedRecord,
 * selectedRecords and the All check box state into the caller's holders. The seller number
 * column's listeners fill selectedRecord, either from the selection dialog or from a remote seller
 * list lookup, and write the id and name columns. Hot keys come from a system parameter and are
 * bound each time the window is activated. In keypad mode an on-screen keypad replaces the button
 * and prompt panels.
 */
package com.jalratro.crosslink.retail.assistant.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.retail.document.client.ShopEmployeeSelectDialog;
import com.jalratro.crosslink.retail.document.intf.ShopSeller;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.client.FloatingKeypad;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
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
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

public class CounterSellerChangeDialog extends JDialog {
	/**
	 * Field initializers run after the JDialog super constructor but before the constructor body
	 * calls init(), so these actions already exist when buildLayout and buildHotKeys attach them.
	 */
	private HomeAction homeAction = new HomeAction();
	private HintSwitchAction hintSwitchAction = new HintSwitchAction();
	private ConfirmAction confirmAction = new ConfirmAction();
	private CancelAction cancelAction = new CancelAction();
	
	/**
	 * Order matters: buildHotKeys writes into the prompt labels, and keypadPanel.build needs the
	 * panel, so both must run after buildLayout creates the components. An exception from
	 * buildLayout is only printed, and init carries on.
	 */
	private void init() {
		try {
			buildLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A null spec leaves only the default keys in buildHotKeys.
		hotKeySpec = SysParameterHelper.getValue("COUNTER_SELLER_CHANGE_HOT_KEYS");
		this.buildHotKeys();
		this.registerHotKeys();

		// The keypad is always built here but hidden; change() decides whether it is shown.
		keypadFormula = SysParameterHelper.getValue("COUNTER_SELLER_CHANGE_KEYPAD_FORMULA");
		keypadPanel.build(keypadFormula);
		keypadPanel.setVisible(false);

		pack();
		HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());
		// The listener swaps the floating keypad state and the hot key bindings as the window
		// gains and loses activation.
		this.addWindowListener(new WindowListener());
		
		// ownerCode is tried as a prefix when a typed seller number has no exact match in
		// validate.
		ownerCode = (String)(Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));

		// Enter pressed on a focused Confirm or Cancel button fires that button's action.
		confirmButton.registerKeyboardAction(confirmAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
		cancelButton.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
	}
	
	/**
	 * Each constructor passes its owner to JDialog and then runs init; change() chooses the
	 * constructor from the parent component.
	 */
	public CounterSellerChangeDialog() {
		super();
		
		init();
	}

	public CounterSellerChangeDialog(Dialog owner) {
		super(owner);
		
		init();
	}

	public CounterSellerChangeDialog(Frame owner) {
		super(owner);
		
		init();
	}

	private JPanel inputPanel;
	private JLabel sellerNumLabel;
	private JPanel sellerNumPanel;
	private JdbTextField sellerNumField;
	private JdbButton findButton;
	private JLabel sellerNameLabel;
	private JdbTextField sellerNameField;
	private JCheckBox allOfCheckBox;
	private JPanel spacerPanel;
	private JPanel buttonPanel;
	private JButton cancelButton;

	private JButton confirmButton;

	private JPanel buttonSpacerPanel;
	private JPanel promptPanel;

	private JPanel promptSpacerPanel;
	private JLabel hotKeyDescLabel;

	private JLabel hotKeyLabel;
	private JCheckBox hintCheckBox;

	private JPanel eastPanel;

	private KeypadPanel keypadPanel;
	
	private void buildLayout() throws Exception {
		// One editable row with SELLER_ID, SELLER_NUM and SELLER_NAME; the fields, the find button
		// and the listeners refer to these columns by name.
		dataSet = new StorageDataSet();
		
		Column column;

		column = new Column();
		column.setModel("RLB_DTL.SELLER_ID");
		Column sellerIdColumn = column;

		column = new Column();
		column.setModel("SELLER.SELLER_NUM");
		// customEdit supplies a value picked in the selection dialog, and the change listener
		// validates every new value, whether typed or picked.
		column.addColumnCustomEditListener(new DataSetSellerNumColumnCustomEditListener());
		column.addColumnChangeListener(new DataSetSellerNumColumnChangeListener());
		Column discRateColumn = column;

		column = new Column();
		column.setModel("SELLER.SELLER_NAME");
		Column sellerNameColumn = column;

		// The dataset must be open before the bound text fields and button are attached to it
		// below.
		dataSet.setColumns(new Column[] { sellerIdColumn, discRateColumn, sellerNameColumn });
		dataSet.open();
		
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption("CHANGE_FOR"), DataModel.getDefault().getCaption("SELLER")));
		
		// Being modal makes setVisible(true) in change() block until ConfirmAction or CancelAction
		// disposes the dialog.
		setModal(true);
		
		inputPanel = new JPanel();
		GridBagLayout layout;
		layout = new GridBagLayout();
		// The 5-pixel columns 0 and 3 frame the label column (1) and the field column (2). The
		// 5-pixel rows 1 and 3 separate the number (row 0), name (row 2) and check box (row 4).
		// The spacer in row 5 takes all extra height.
		layout.columnWidths = new int[] {5, 5, 5, 5};
		layout.rowHeights = new int[] {5, 5, 5, 5, 5, 5};
		inputPanel.setLayout(layout);
		getContentPane().add(inputPanel, BorderLayout.CENTER);
		inputPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INPUT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		sellerNumLabel = new JLabel();
		sellerNumLabel.setText(DataModel.getDefault().getLabel("SELLER.SELLER_NUM"));
		inputPanel.add(sellerNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		sellerNumPanel = new JPanel();
		inputPanel.add(sellerNumPanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		sellerNumPanel.setLayout(new BorderLayout(0, 0));
		sellerNumField = new JdbTextField();
		sellerNumPanel.add(sellerNumField);
		sellerNumField.addFocusListener(new SellerNumFieldFocusListener());
		sellerNumField.setColumns(30);
		sellerNumField.setDataSet(dataSet);
		sellerNumField.setColumnName("SELLER_NUM");
		findButton = new JdbButton();
		findButton.setDataSet(dataSet);
		findButton.setColumnName("SELLER_NUM");
		findButton.setMargin(new Insets(0, 0, 0, 0));
		findButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		sellerNumPanel.add(findButton, BorderLayout.EAST);
		sellerNameLabel = new JLabel();
		sellerNameLabel.setText(DataModel.getDefault().getLabel("SELLER.SELLER_NAME"));
		inputPanel.add(sellerNameLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		sellerNameField = new JdbTextField();
		// Read-only; the change listener writes SELLER_NAME from the chosen employee record.
		sellerNameField.setEditable(false);
		sellerNameField.addFocusListener(new DiscRateFieldFocusListener());
		sellerNameField.setDataSet(dataSet);
		sellerNameField.setColumnName("SELLER_NAME");
		inputPanel.add(sellerNameField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		allOfCheckBox = new JCheckBox();
		// The listener sends focus from the check box to Confirm when Enter is typed.
		allOfCheckBox.addKeyListener(new AllOfCheckKeyListener());
		allOfCheckBox.setText(DataModel.getDefault().getCaption("ALL"));
		allOfCheckBox.setSelected(false);
		inputPanel.add(allOfCheckBox, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		spacerPanel = new JPanel();
		spacerPanel.setLayout(new BorderLayout());
		inputPanel.add(spacerPanel, new GridBagConstraints(1, 5, 3, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		buttonPanel = new JPanel();
		GridBagLayout layout1;
		layout1 = new GridBagLayout();
		layout1.rowHeights = new int[] {5, 0, 5};
		// Column 0's weight of 1.0 pushes the hint box, Confirm and Cancel (columns 1, 3, 5) to
		// the right, with 5-pixel gaps in columns 2 and 4.
		layout1.columnWidths = new int[] {5, 0, 5, 0, 5, 0, 5};
		buttonPanel.setLayout(layout1);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		buttonSpacerPanel = new JPanel();
		buttonPanel.add(buttonSpacerPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		hintCheckBox = new JCheckBox();
		// The box starts selected, so the prompt panel is shown unless the user switches it off
		// through HintSwitchAction.
		hintCheckBox.setSelected(true);
		hintCheckBox.setAction(hintSwitchAction);
		buttonPanel.add(hintCheckBox, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		confirmButton = new JButton();
		buttonPanel.add(confirmButton, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		confirmButton.setAction(confirmAction);
		cancelButton = new JButton();
		buttonPanel.add(cancelButton, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		cancelButton.setAction(cancelAction);
		eastPanel = new JPanel();
		getContentPane().add(eastPanel, BorderLayout.EAST);
		eastPanel.setLayout(new BorderLayout(0, 0));
		promptPanel = new JPanel();
		eastPanel.add(promptPanel, BorderLayout.WEST);
		GridBagLayout layout2;
		layout2 = new GridBagLayout();
		layout2.columnWidths = new int[] {5, 5, 5, 5};
		promptPanel.setLayout(layout2);
		promptPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("PROMPT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		hotKeyLabel = new JLabel();
		promptPanel.add(hotKeyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		hotKeyDescLabel = new JLabel();
		promptPanel.add(hotKeyDescLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		promptSpacerPanel = new JPanel();
		promptPanel.add(promptSpacerPanel, new GridBagConstraints(1, 1, 2, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		keypadPanel = new KeypadPanel();
		keypadPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("KEYPAD"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		eastPanel.add(keypadPanel, BorderLayout.CENTER);
	}

	//{{ Hot Keys
	private HashMap<String, KeyStroke> hotKeyStrokes;
	private HashMap<String, Action> hotKeyActions;
	private String hotKeySpec;
	
	{
		hotKeyStrokes = new HashMap<String, KeyStroke>();
		hotKeyActions = new HashMap<String, Action>();
	}
	
	private void buildHotKeys() {
		// The spec has the form CODE=KEY;CODE=KEY. For example, "CF=F10;HM=" maps CF to F10 and
		// skips "HM=" because nothing follows '='. HM then falls back to its default F7.
		HashMap<String, String> specMap = new HashMap<String, String>();
												
		if (hotKeySpec != null) {
			for (String spec : hotKeySpec.split(";")) {
				if (spec.length() == 0)
					continue;

				// Entries without '=' or with '=' as the last character are ignored; a repeated
				// code keeps the value from the later entry.
				if (spec.indexOf('=') < 0 || spec.indexOf('=') == spec.length() - 1)
					continue;

				int i = spec.indexOf('=');

				specMap.put(spec.substring(0, i), spec.substring(i + 1));
			}
		}
		
		// These are parallel arrays of code, default key and action. ^T has no default, so the
		// hint switch gets a key only when the spec configures one.
		String[] setting = {"HM", "CF", "ES", "^T"};
		String[] def = {"F7", "F9", "ESC", null};
		Action[] action = {homeAction, confirmAction, cancelAction, hintSwitchAction};
		StringBuffer promptKey = new StringBuffer();
		StringBuffer promptDesc = new StringBuffer();

		promptKey.append("<HTML>");
		promptDesc.append("<HTML>");

		for (int i = 0; i < setting.length; i ++) {
			String s = setting[i];
			String spec = specMap.get(s);
			KeyStroke ks = KeyStrokeHelper.buildKeyStroke(spec);

			// A configured spec that yields no stroke drops that code entirely, with no binding
			// and no prompt line. The default from def is used only when the spec has no entry for
			// the code.
			if (ks == null) {
				if (spec != null)
					continue;
			
				spec = def[i];
				
				if (spec == null)
					continue;
				
				ks = KeyStrokeHelper.buildKeyStroke(spec);
			}

			// Each bound key adds one <BR> line to both labels, so each key text lines up with its
			// action's SHORT_DESCRIPTION in the adjacent column.
			promptKey.append(spec + DataModel.getDefault().promptSymbol + "<BR>");
			promptDesc.append(action[i].getValue(Action.SHORT_DESCRIPTION) + "<BR>");
			hotKeyStrokes.put(s, ks);
			hotKeyActions.put(s, action[i]);
		}
			
		promptKey.append("</HTML>");
		promptDesc.append("</HTML>");

		hotKeyDescLabel.setText(promptDesc.toString());		
		hotKeyLabel.setText(promptKey.toString());
	}

	private void registerHotKeys() {
		// The WHEN_IN_FOCUSED_WINDOW map makes the keys work whichever child of the dialog has
		// focus. windowActivated calls this again on every activation.
		InputMap inputMap = ((JComponent)getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

		for (String k : hotKeyStrokes.keySet()) {
			inputMap.put(hotKeyStrokes.get(k), k);
		}

		ActionMap actionMap = ((JComponent)getContentPane()).getActionMap();
		
		for (String k : hotKeyActions.keySet()) {
			actionMap.put(k, hotKeyActions.get(k));
		}
	}

	private void unregisterHotKeys() {
		((JComponent)getContentPane()).getInputMap().clear();
	}
	//}}}
	
	//{{ Key Listener
	private class AllOfCheckKeyListener extends KeyAdapter {
		@Override
		public void keyTyped(KeyEvent e) {
			// VK_ENTER has the same value as '\n', the key char that Enter produces in keyTyped.
			if (e.getKeyChar() == KeyEvent.VK_ENTER) {
				confirmButton.requestFocusInWindow();
			}
		}
	}
	//}}}
	
	//{{ Data Set Column Custom Edit Listener
	private class DataSetSellerNumColumnCustomEditListener implements ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			// The selection dialog is searched in altScopeId when it is set and in scopeId
			// otherwise, and it gets the dialog's keypad mode.
			HashMap<String, Object> options = new HashMap<String, Object>();
			RecordSet sellerSet;
			Variant value;
			
			options.put("KEYPAD_ENABLED", keypadEnabled);
			if ((sellerSet = ShopEmployeeSelectDialog.select(CounterSellerChangeDialog.this, options,  altScopeId == null ? scopeId : altScopeId, null, false, true)) != null) {
				// Only the first selected record is used. Keeping it lets validate skip the remote
				// lookup, because its EMPL_NUM equals the returned value.
				selectedRecord = sellerSet.getRecord(0);
				value = new Variant(Variant.STRING);
				value.setString(selectedRecord.getField("EMPL_NUM").getString());
				
				return value;
			} else {
				// No selection yields null rather than a value.
				return null;
			}
		}
	}
	//}}}
	
	//{{ Data Set Column Change Listener
	private class DataSetSellerNumColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			HashMap<String, Object> options;
			
			// Clearing the number clears the id, the name and both remembered selections.
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("SELLER_ID");
				dataSet.setAssignedNull("SELLER_NAME");
				selectedRecord = null;
				selectedRecords = null;
			} else {
				// The remote list is queried only when the value differs from the record already
				// chosen, for example after typing rather than picking.
				if (selectedRecord == null || !selectedRecord.getField("EMPL_NUM").getString().equals(newValue.getString())) {
					ShopSeller stub = (new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(ShopSeller.class));

					VariantHolder returnRecordSetHolder, messageHolder;
                    RecordSet recSet = null;
					
					returnRecordSetHolder = new VariantHolder();
					messageHolder = new VariantHolder();
					
					returnRecordSetHolder.value = new TransientRecordSet();
					
					int rowNo = -1;
					
		    		// Look up the typed number in up to two scopes: the alternate scope first,
		    		// skipped when altScopeId is null, then scopeId. The first pass that finds a
		    		// match ends the search, so rowNo and recSet keep that pass's result.
		    		for (int i = 0; i < 2; i ++) {
		    			if (i == 0 && altScopeId == null)
		    				continue;

						// A failed list call throws with the server message, and throwing from
						// validate rejects the new value.
						if (!stub.list((i == 0 ? altScopeId : scopeId) , null, returnRecordSetHolder, messageHolder))
							throw new Exception((String)(messageHolder.value));
						
						recSet = (RecordSet)(returnRecordSetHolder.value);
						// Matching runs in three tiers within each scope. The first tier is an
						// exact EMPL_NUM. The second is ownerCode plus the typed text: with
						// ownerCode "A" and typed "0012", "A0012" is tried and the value is
						// rewritten to it. The third is an SMPD_CODE match, which rewrites the
						// value to the stored code.
						rowNo = recSet.locate(0, "EMPL_NUM", newValue.getString(), 0);

						if (rowNo < 0) {
							rowNo = recSet.locate(0, "EMPL_NUM", ownerCode + newValue.getString(), 0);
							
							if (rowNo >= 0)
								newValue.setString(ownerCode + newValue.getString());
						}
							
						if (rowNo < 0) {
							rowNo = recSet.locate(0, "SMPD_CODE", newValue.getString(), 0);
							
							if (rowNo >= 0) {
								newValue.setString(recSet.getRecord(rowNo).getField("SMPD_CODE").getString());
							}
						}

						if (rowNo >= 0)
							break;
		    		}
					
		    		// No tier matched in any searched scope, so the edit is rejected with the
		    		// value as last rewritten.
		    		if (rowNo < 0) {
						throw new Exception(
								MessageFormat.format(
										DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), 
										DataModel.getDefault().getCaption("SHOP_EMP"), newValue.getString()
									)
							);
                    } else {
                    	selectedRecord = recSet.getRecord(rowNo);
                    }
				}
				
				// This is reset on each validation, so a member set survives only if the group
				// input below produces one.
				selectedRecords = null;
				
				// A record with an SG_ID and a MBR_CNT of zero needs its members entered through
				// CounterSgInputDialog. If that dialog is cancelled or returns no rows, all
				// columns are cleared and validate returns normally, leaving SELLER_NUM as
				// assigned null.
				if (!selectedRecord.getField("SG_ID").isNull() && selectedRecord.getField("MBR_CNT").getNumber().compareTo(BigDecimal.ZERO) == 0) {
					options = new HashMap<String, Object>();

					options.put("KEYPAD_ENABLED", keypadEnabled);

					RecordSet sgMbrSet = new RecordSet();
					
					if (CounterSgInputDialog.input(CounterSellerChangeDialog.this, scopeId, altScopeId, options, sgMbrSet) && sgMbrSet.recordCount() > 0) {
						selectedRecords = sgMbrSet;
					}
					
					if (selectedRecords == null) {
						newValue.setAssignedNull();
						dataSet.setAssignedNull("SELLER_ID");
						dataSet.setAssignedNull("SELLER_NUM");
						dataSet.setAssignedNull("SELLER_NAME");
						selectedRecord = null;
						selectedRecords = null;

						return;
					}
				}
				
				// SELLER_NUM itself takes newValue, possibly rewritten above; only the id and name
				// are copied from the record.
				dataSet.setBigDecimal("SELLER_ID", selectedRecord.getField("EMPL_ID").getNumber());
				dataSet.setString("SELLER_NAME", selectedRecord.getField("EMPL_NAME").getString());
			}
		}
	}
	//}}}
	
	private class WindowListener extends WindowAdapter {
		@Override
		public void windowActivated(WindowEvent e) {
			// The global floating keypad state is saved and suppressed while the embedded keypad
			// is visible, then restored on deactivation.
			floatingKeypadWasEnabled = FloatingKeypad.isEnabled();
			FloatingKeypad.setEnabled(floatingKeypadWasEnabled && !keypadPanel.isVisible());

			registerHotKeys();
		}

		@Override
		public void windowDeactivated(WindowEvent e) {
			FloatingKeypad.setEnabled(floatingKeypadWasEnabled);

			unregisterHotKeys();
		}

		@Override
		public void windowClosed(WindowEvent e) {
			unregisterHotKeys();
		}
	}

	private class SellerNumFieldFocusListener extends FocusAdapter {
		@Override
		public void focusGained(FocusEvent e) {
			sellerNumField.selectAll();
		}
	}
	
	private class DiscRateFieldFocusListener extends FocusAdapter {
		@Override
		public void focusGained(FocusEvent e) {
			sellerNameField.selectAll();
		}
	}
	
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CONFIRM"));			
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Confirm requires a resolved SELLER_ID; otherwise it shows an error and returns focus
			// to the number field.
			if (dataSet.isNull("SELLER_ID")) {
				JOptionPane.showMessageDialog(
						CounterSellerChangeDialog.this, 
						MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("SELLER.SELLER_NUM")), 
						CounterSellerChangeDialog.this.getTitle(), 
						JOptionPane.ERROR_MESSAGE
					);
				sellerNumField.requestFocusInWindow();
			} else {
				// Setting confirmed before dispose matters, because dispose releases the blocked
				// setVisible in change(), which then reads the flag.
				confirmed = true;
				
				dispose();
			}
		}		
	}

	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));			
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// change() still copies the current selection into the holders after a cancel, so the
			// caller tells cancel apart only by the return value.
			confirmed = false;
			dispose();
		}		
	}

	private class HomeAction extends AbstractAction {
		HomeAction() {
			super(DataModel.getDefault().getCaption("HOME"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("HOME"));			
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// While wireWorker is busy the key press is ignored.
			if (!wireWorker.isIdle())
				return;

			sellerNumField.requestFocusInWindow();
		}		
	}

	private class HintSwitchAction extends AbstractAction {
		HintSwitchAction() {
			super(DataModel.getDefault().getCaption("PROMPT"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PROMPT"));			
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!wireWorker.isIdle())
				return;

			// Repacking resizes the dialog to fit after the prompt panel is shown or hidden.
			promptPanel.setVisible(hintCheckBox.isSelected());		
			pack();
		}
	}
	
	private StorageDataSet dataSet;
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	
	/**
	 * change() sets scopeId and altScopeId before the dialog is shown. altScopeId, when not null,
	 * is searched before scopeId.
	 */
	private BigDecimal scopeId;
	
	private BigDecimal altScopeId;

	private String ownerCode;

	private boolean confirmed = false;
	
	private Record selectedRecord;

	private RecordSet selectedRecords;

	/**
	 * A copy goes to the selection and group input dialogs as KEYPAD_ENABLED; change() forces it
	 * back to false when no keypad formula is set.
	 */
	private boolean keypadEnabled = false;
	
	private String keypadFormula;

	private boolean floatingKeypadWasEnabled = false;
	
	public static boolean change(Component parent, BigDecimal scopeId, BigDecimal altScopeId, HashMap<String, Object> options, VariantHolder<Record> selectedRecordHolder, VariantHolder<RecordSet> selectedRecordsHolder, VariantHolder<Boolean> confirmedHolder) {
		CounterSellerChangeDialog dialog;
		
		if (parent instanceof Dialog) {
			dialog = new CounterSellerChangeDialog((Dialog)parent);
		} else if (parent instanceof Frame) {
			dialog = new CounterSellerChangeDialog((Frame)parent);
		} else {
			// For any other component the owner is the first Dialog or Frame up the parent chain.
			// For example, a panel inside a Frame gives that Frame, and a chain with neither gives
			// an ownerless dialog.
			Container p = parent.getParent();
			
			while (p != null && !(p instanceof Dialog) && !(p instanceof Frame)) {
				p = p.getParent();
			}

			if (p != null) {
				if (p instanceof Dialog) {
					dialog = new CounterSellerChangeDialog((Dialog)p);
				} else {
					dialog = new CounterSellerChangeDialog((Frame)p);
				}
			} else {
				dialog = new CounterSellerChangeDialog();
			}
		}
		
		dialog.scopeId = scopeId;
		dialog.altScopeId = altScopeId;

		// ALL_OF preselects the All box, ALL_OF_LOCKED disables it, and KEYPAD_ENABLED switches
		// keypad mode; any option left out keeps its default.
		if (options != null) {
			if (options.get("ALL_OF") != null)		
				dialog.allOfCheckBox.setSelected((Boolean)(options.get("ALL_OF")));
			
			if (options.get("ALL_OF_LOCKED") != null)		
				dialog.allOfCheckBox.setEnabled(!(Boolean)(options.get("ALL_OF_LOCKED")));

			Boolean b = (Boolean)(options.get("KEYPAD_ENABLED"));
			
			dialog.keypadEnabled = (b != null ? b : false);
		}

		// Keypad mode needs both the option and a non-empty formula. In that mode the keypad
		// replaces the buttons and prompt, and the hint switch is disabled so its hot key does
		// nothing.
		if (dialog.keypadEnabled && dialog.keypadFormula.length() > 0) {
			dialog.buttonPanel.setVisible(false);
			dialog.promptPanel.setVisible(false);
			dialog.hintSwitchAction.setEnabled(false);
			dialog.keypadPanel.setVisible(true);
		} else {
			dialog.keypadEnabled = false;
			dialog.buttonPanel.setVisible(true);
			dialog.hintSwitchAction.setEnabled(true);
    		dialog.promptPanel.setVisible(dialog.hintCheckBox.isSelected());		
			dialog.keypadPanel.setVisible(false);
		}
		
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		// This blocks until Confirm or Cancel disposes the dialog, so the reads below see the
		// final state.
		dialog.setVisible(true);
		
		selectedRecordHolder.value = dialog.selectedRecord;
		selectedRecordsHolder.value = dialog.selectedRecords;
		// confirmedHolder receives the All check box state; whether Confirm was pressed is the
		// return value.
		confirmedHolder.value = dialog.allOfCheckBox.isSelected();
		
		return dialog.confirmed;
	}
}
