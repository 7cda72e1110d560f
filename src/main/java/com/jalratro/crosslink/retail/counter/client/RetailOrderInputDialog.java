/*
 * Implements a modal order-entry dialog that edits one row of a local data set (orderDataSet) and
 * hands it back as a Record. The static input method builds the dialog under the nearest window
 * owner, chooses keypad or button mode and blocks until the dialog is closed. Construction runs
 * initColumns to define the columns, listeners and layout, then builds the hot keys and the
 * keypad. When the window opens, a background worker loads pick lists and parameters, and
 * applyLookupResult fills the pick lists, loads the initial record and starts a customer fetch if
 * one is needed. Column validators derive ids from typed numbers, sharing cached records with the
 * picker dialogs, and posting the row runs validateRow before ConfirmAction copies it into the
 * result.
 */
package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.document.client.RetailCircleFrame;
import com.jalratro.crosslink.retail.document.client.RetailCircleHelper;
import com.jalratro.crosslink.retail.document.intf.RetailCircle;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.client.FloatingKeypad;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysOwnerUnit;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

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
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

/**
 * The dialog keeps one order row in orderDataSet. The only ways out are ConfirmAction and
 * CancelAction, which set result and dispose, or closing the window.
 */
public class RetailOrderInputDialog extends JDialog {
	// Resources
	private static ResourceBundle bundle = ResourceBundle
			.getBundle(RetailOrderInputDialog.class.getPackage().getName() + ".Res");
	/**
	 * The actions are field initialisers, so they exist before the constructor body calls init,
	 * and buildHotKeys can read their SHORT_DESCRIPTION values.
	 */
	private SearchAction searchAction = new SearchAction();
	private ConfirmAction confirmAction = new ConfirmAction();
	private CancelAction cancelAction = new CancelAction();
	private HomeAction homeAction = new HomeAction();
	private HintSwitchAction hintSwitchAction = new HintSwitchAction();

	// Components
	private JPanel keyPanel;
	/**
	 * Each label and field pair below is created and bound to an orderDataSet column in
	 * initColumns. Labels for required or configured mandatory columns are shown in the
	 * activeCaption colour.
	 */
	private JdbLabel rccLabel;
	private JdbComboBox rccComboBox;
	private JdbDatePicker reqdDatePicker;
	private JLabel reqdDateLabel;
	private JdbDatePicker expdDatePicker;
	private JLabel expdDateLabel;
	private JdbComboBox allocInvdComboBox;
	private JLabel allocInvdLabel;
	private JdbComboBox delivWayComboBox;
	private JLabel delivWayLabel;
	private JLabel rtnWayLabel;
	private JdbComboBox rtnWayComboBox;
	private JLabel stlWayLabel;
	private JdbComboBox stlWayComboBox;
	private JLabel fchShopNumLabel;
	private JPanel fchShopPanel;
	private JdbTextField fchShopNumField;
	private JdbButton fchShopButton;
	private JLabel fchShopNameLabel;
	private JdbTextField fchShopNameField;
	private JdbLabel civReqdLabel;
	private JdbComboBox civReqdComboBox;
	private JLabel civTitleLabel;
	private JdbTextField civTitleField;
	private JLabel civCntLabel;
	private JdbTextField civCntField;
	private JLabel fwdrNumLabel;
	private JPanel fwdrPanel;
	private JdbTextField fwdrNumField;
	private JdbButton fwdrButton;
	private JLabel fwdrNameLabel;
	private JdbTextField fwdrNameField;
	private JLabel freePstgLabel;
	private JdbComboBox freePstgComboBox;
	private JLabel freightLabel;
	private JdbTextField freightField;
	private JdbLabel custNumLabel;
	private JdbTextField custNumField;
	private JdbLabel custNameLabel;
	private JdbTextField custNameField;
	private JLabel cardNumLabel;
	private JdbTextField cardNumField;
	private JdbLabel custPstdLabel;
	private JdbTextField custPstdField;
	private JdbLabel custPvnLabel;
	private JdbTextField custPvnField;
	private JdbLabel custCtyLabel;
	private JdbTextField custCtyField;
	private JdbLabel custDistLabel;
	private JdbTextField custDistField;
	private JdbLabel custAddrLabel;
	private JPanel custAddrPanel;
	private JdbTextField custAddrField;
	private JdbButton custAddrButton;
	private JdbLabel custComLabel;
	private JdbTextField custComField;
	private JdbLabel custTelNumLabel;
	private JdbTextField custTelNumField;
	private JdbLabel custMblNumLabel;
	private JdbTextField custMblNumField;
	private JLabel slrMsgLabel;
	private JdbTextArea slrMsgArea;
	private JScrollPane slrMsgScrollPane;
	private JLabel byrMsgLabel;
	private JdbTextArea byrMsgArea;
	private JScrollPane byrMsgScrollPane;
	private JLabel remarksLabel;
	private JdbTextArea remarksArea;
	private JScrollPane remarksScrollPane;
	private JPanel spacerPanel;
	private JPanel southPanel;
	private JButton cancelButton;
	private JButton confirmButton;
	private JPanel buttonPanel;
	private JPanel inputPanel;
	/**
	 * Set to null by CancelAction, or to the posted row by ConfirmAction. The static input method
	 * returns it once the modal setVisible call comes back.
	 */
	private Record result;
	private JPanel eastPanel;
	private JPanel hintPanel;
	private JLabel hotKeyLabel;
	private JLabel hintLabel;
	private JPanel keypadSpacer;
	private KeypadPanel keypadPanel;

	// DataSets
	private StorageDataSet orderDataSet;
	/**
	 * The lookup data sets start empty and act as pick-list sources for the combo boxes.
	 * applyLookupResult fills them after the window-open worker finishes.
	 */
	private StorageDataSet rtnWayDataSet;
	private StorageDataSet delivWayDataSet;
	private StorageDataSet stlWayDataSet;
	private StorageDataSet rccDataSet;
	/**
	 * One data set serves three pick lists: ALLOC_INVD, CIV_REQD and FREE_PSTG all choose a CODE
	 * from the "BOOLEAN" system codes loaded into it.
	 */
	private StorageDataSet codeDataSet;
	/**
	 * Filled from the "EX_SYS_ID" codes, with an extra empty-CODE row added in applyLookupResult.
	 */
	private StorageDataSet exSysIdDataSet;

	/**
	 * Hand-off slot between the forwarder picker and the forwarder validator. The picker sets it,
	 * and the validator reuses it when its UNIT_NUM matches, then sets it to null.
	 */
	private Record fwdrRecord = null;
	/**
	 * Hand-off slot for the fetch shop, written by the shop picker and by validateRow's
	 * default-shop step. The FCH_SHOP_NUM validator reads it and clears it.
	 */
	private Record fchShopRecord = null;
	/**
	 * When true, the phone, mobile and forwarder validators and the row edit listener return
	 * without checking anything.
	 */
	private boolean suspendValidation = false;

	/**
	 * Opens the modal dialog, which blocks until it is closed, and returns the order record. It
	 * returns null when cancelled or when no row was posted. The owner is the parent itself if it
	 * is a dialog or frame, otherwise its nearest such ancestor.
	 */
	public static Record input(Component parent,
			HashMap<String, Object> parameterMap, Record record) {
		RetailOrderInputDialog dlg;

		dlg = new RetailOrderInputDialog();
		// A Dialog or Frame parent is used directly as owner, so the modal dialog stays in front
		// of that window.
		if (parent instanceof Dialog) {
			dlg = new RetailOrderInputDialog((Dialog) parent);
		} else if (parent instanceof Frame) {
			dlg = new RetailOrderInputDialog((Frame) parent);
		} else {
			// For any other component, the loop climbs the parent chain and stops at the first
			// Dialog or Frame, or at null when there is none.
			Container c;

			// Find the nearest dialog or frame ancestor
			for (c = parent.getParent(); c != null && !(c instanceof Dialog)
					&& !(c instanceof Frame); c = c.getParent()) {
			}

			if (c != null) {
				if (c instanceof Dialog) {
					dlg = new RetailOrderInputDialog((Dialog) c);
				} else {
					dlg = new RetailOrderInputDialog((Frame) c);
				}
			} else {
				// With no window ancestor, the dialog is created without an owner.
				dlg = new RetailOrderInputDialog();
			}
		}

		// These three values must be in place before setVisible, because the window-open worker
		// (fetchLookupData and applyLookupResult) reads them. The constructors cannot use them,
		// since init has already run.
		dlg.initialRecord = record;
		// "SHOP_ID" is cast to BigDecimal and filters the retail circles. "CUST" is either null or
		// an Object[] holding the customer id and the owner id.
		dlg.shopId = (BigDecimal) parameterMap.get("SHOP_ID");
		dlg.custKey = parameterMap.get("CUST");

		// Keypad mode is used only when a keypad formula is configured. In keypad mode, the
		// buttons and hints are hidden.
		dlg.keypadMode = dlg.keypadFormula.length() > 0;

		// keypadFormula was read in init, so the mode can be decided here before packing.
		if (dlg.keypadMode) {
			dlg.buttonPanel.setVisible(false);
			dlg.hintPanel.setVisible(false);
			dlg.hintSwitchAction.setEnabled(false);
			dlg.keypadPanel.setVisible(true);
		} else {
			dlg.keypadMode = false;
			dlg.buttonPanel.setVisible(true);
			dlg.hintSwitchAction.setEnabled(true);
			// Outside keypad mode, the hint panel follows the hint checkbox, which initColumns
			// leaves selected.
			dlg.hintPanel.setVisible(dlg.hintCheckBox.isSelected());
			dlg.keypadPanel.setVisible(false);
		}

		// Packing after the panel visibility changes sizes the dialog to the panels actually
		// shown.
		dlg.pack();
		dlg.setLocationRelativeTo(parent);
		// setModal(true) in initColumns makes this call block until dispose or hide, so the line
		// after it reads the final result.
		dlg.setVisible(true);

		return dlg.result;
	}

	/**
	 * The checkbox is bound to hintSwitchAction and decides whether the hint panel is visible.
	 */
	private JCheckBox hintCheckBox;
	private BigDecimal shopId;
	private Object custKey;
	private String hotKeySpec;
	/**
	 * keyStrokes and actions share the same code keys ("HM", "CF", "ES", "^T").
	 * registerKeyBindings joins them by using each code as both the input-map value and the
	 * action-map key.
	 */
	private HashMap<String, KeyStroke> keyStrokes = new HashMap<String, KeyStroke>();
	private HashMap<String, Action> actions = new HashMap<String, Action>();
	/**
	 * True when a keypad formula is configured. The keypad panel then replaces the buttons and the
	 * hint panel.
	 */
	private boolean keypadMode = false;
	private String keypadFormula;
	/**
	 * One worker is shared by the window-open lookup load and SearchAction. Each use installs its
	 * own Worker and Hook before calling start.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();
	/**
	 * Stores the global floating-keypad state seen on activation, so windowDeactivated can put it
	 * back.
	 */
	private boolean floatingKeypadEnabled = false;
	private JPanel hotKeyFlowPanel;
	/**
	 * The record passed to input. When it is null, applyLookupResult sets defaults for a new
	 * order; otherwise its values are loaded into the row.
	 */
	private Record initialRecord;
	/**
	 * mandatoryFields, telRule and mobileRule are assigned on the worker thread in
	 * fetchLookupData. Until then, no mandatory columns are checked and no phone patterns are
	 * applied.
	 */
	private String mandatoryFields;
	private String telRule = "";
	private String mobileRule = "";

	/**
	 * All three constructors call init right after super, so they differ only in the window owner.
	 */
	public RetailOrderInputDialog() {
		super();
		init();
	}

	public RetailOrderInputDialog(Dialog owner) {
		super(owner);
		init();
	}

	public RetailOrderInputDialog(Frame owner) {
		super(owner);
		init();
	}

	/**
	 * The hot-key parameter is ";"-separated "CODE=KEY" pairs, for example "CF=F10;ES=ESC".
	 * Entries without "=", or with nothing after it, are skipped.
	 */
	private void buildHotKeys() {
		// A code that appears twice keeps its last value, because later put calls overwrite
		// earlier ones.
		HashMap<String, String> hotKeys = new HashMap<String, String>();

		if (hotKeySpec != null) {
			// Trace: "CF=F10;HM=;=X" gives CF->F10. "HM=" is skipped because "=" is its last
			// character. "=X" is stored under the empty code, which none of the four codes below
			// looks up.
			for (String spec : hotKeySpec.split(";")) {
				if (spec.length() != 0 && spec.indexOf('=') >= 0
						&& spec.indexOf('=') != spec.length() - 1) {
					int pos = spec.indexOf('=');

					hotKeys.put(spec.substring(0, pos), spec.substring(pos + 1));
				}
			}
		}

		// The three arrays are matched by index: code, fallback key, action. Reordering one
		// without the others binds keys to the wrong actions.
		String[] codes = { "HM", "CF", "ES", "^T" };
		String[] fallbackKeys = { "F7", "F9", "ESC", null };
		Action[] actionList = { homeAction, confirmAction, cancelAction,
				hintSwitchAction };
		StringBuffer sb0 = new StringBuffer("<HTML>");
		StringBuffer sb1 = new StringBuffer("<HTML>");

		// With no parameter at all, HM gets F7, CF gets F9 and ES gets ESC, and "^T" is skipped.
		// The hint labels then show three lines.
		for (int k = 0; k < codes.length; k++) {
			String code = codes[k];
			String key = hotKeys.get(code);
			KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(key);

			// If a configured key cannot be parsed, that action gets no hot key at all, and the
			// fallback is used only when nothing was configured. "^T" has no fallback key.
			if (keyStroke == null) {
				if (key != null) {
					continue;
				} else {
					key = fallbackKeys[k];

					if (key == null) {
						continue;
					} else {
						keyStroke = KeyStrokeHelper.buildKeyStroke(key);
					}
				}
			}

			// Only codes that reach this point get a binding, a line in each hint label and an
			// entry in actions.
			keyStrokes.put(code, keyStroke);
			// The two labels are built line for line in parallel, so each key shown lines up with
			// its action description.
			sb0.append(key + DataModel.getDefault().promptSymbol + "<BR>");
			// The shown key is the raw configured text, for example "F10", followed by the prompt
			// symbol, with the action's short description on the matching line of hintLabel.
			sb1.append(actionList[k].getValue(Action.SHORT_DESCRIPTION)
					+ "<BR>");
			actions.put(code, actionList[k]);
		}

		sb0.append("</HTML>");
		sb1.append("</HTML>");
		// hotKeyLabel and hintLabel sit in columns 1 and 2 of hintPanel, so their HTML lines
		// appear side by side.
		hotKeyLabel.setText(sb0.toString());
		hintLabel.setText(sb1.toString());
	}

	private void init() {
		// initColumns creates every component and data set used below. An exception from it is
		// printed to the console, and init carries on.
		try {
			initColumns();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Hot keys are built after initColumns because buildHotKeys writes into hotKeyLabel and
		// hintLabel, which are created there.
		hotKeySpec = SysParameterHelper
				.getValue("RETAIL_ORDER_INPUT_HOT_KEYS");
		buildHotKeys();
		// registerKeyBindings depends on the keyStrokes and actions maps that buildHotKeys has
		// just filled.
		registerKeyBindings();

		// The formula builds the keypad layout and also decides keypad mode later: input treats
		// any non-empty formula as keypad mode.
		keypadFormula = SysParameterHelper
				.getValue("RETAIL_ORDER_INPUT_KEYPAD_FORMULA");
		// The keypad stays hidden here. The static input method shows it only in keypad mode.
		keypadPanel.build(keypadFormula);
		keypadPanel.setVisible(false);
		// This pack gives an initial size. input packs again after the panels are toggled, and
		// applyLookupResult packs once the lists are loaded.
		pack();

		// Maps each data set to a map of its bound components and their enabled flags. Only
		// orderDataSet is registered, so components bound to the lookup data sets are not
		// collected.
		HashMap<DataSet, HashMap<DataSetAware, Boolean>> supportMap = new HashMap<DataSet, HashMap<DataSetAware, Boolean>>();

		// Maps each data-aware component bound to orderDataSet into awareComponents, which
		// validateRow later uses to find a focus target.
		supportMap.put(orderDataSet, awareComponents);

		// Walks the content pane and records each component bound to a data set in supportMap.
		// awareComponents therefore gets the fields bound to orderDataSet.
		DataSetHelper.listDataAwareComponents(getContentPane(), supportMap);
		// The customer number and card number are upper-cased as they are typed.
		custNumField.setDocument(new DBPlainDocument(
				CharacterCase.upperCase, -1));
		// The card number field gets the same upper-casing document as the customer number field.
		cardNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase,
				-1));

		// Help
		HelpManager.getDefault().registerHelpKey(getRootPane(),
				getClass().getName());

		// The worker is attached to the dialog's title and key panel, and the confirm button is
		// passed to it.
		worker.attachDesktop(getTitle(), 3, keyPanel,
				new Component[] { confirmButton });
		// Enter activates the focused confirm or cancel button, in addition to the default button
		// behaviour.
		confirmButton.registerKeyboardAction(confirmAction,
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				JComponent.WHEN_FOCUSED);
		// Each button gets its own WHEN_FOCUSED Enter binding, so Enter only fires the button that
		// currently has focus.
		cancelButton.registerKeyboardAction(cancelAction,
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				JComponent.WHEN_FOCUSED);
	}

	/**
	 * Called on deactivation and close. windowActivated registers the bindings again.
	 */
	private void clearInputMap() {
		((JComponent) getContentPane()).getInputMap().clear();
	}

	/**
	 * WHEN_IN_FOCUSED_WINDOW lets a hot key fire whichever field inside the dialog has focus.
	 * Putting the same code again replaces the old entry, so calling this on every activation does
	 * not pile up bindings.
	 */
	private void registerKeyBindings() {
		InputMap inputMap = ((JComponent) getContentPane())
				.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

		for (String code : keyStrokes.keySet()) {
			inputMap.put(keyStrokes.get(code), code);
		}

		// The action map is keyed by the same code strings that the input map stores as values.
		ActionMap actionMap = ((JComponent) getContentPane()).getActionMap();

		for (String code : actions.keySet()) {
			actionMap.put(code, actions.get(code));
		}
	}

	/**
	 * There are three paths. A given record is copied into the ten customer columns. A null record
	 * with both ids set triggers a synchronous fetch. A null record without ids, or a failed
	 * fetch, assigns null to all ten columns.
	 */
	private void fillCustomerFields(Record customer) {
		// With no record given but both customer ids present, the customer is fetched
		// synchronously. Any failure is ignored, which leads to the fields being cleared below.
		if (customer == null && !orderDataSet.isNull("CUST_ID")
				&& !orderDataSet.isNull("CUST_OWNER_ID")) {
			Customer cust = new RMIProxy(Consumer.getDefaultConsumer()
					.getSession()).newStub(Customer.class);
			VariantHolder resultHolder = new VariantHolder();
			VariantHolder errorHolder = new VariantHolder();
			// Slot 0 of the holder array receives the customer record set. The other three slots
			// stay null.
			resultHolder.value = new RecordSet[] { new RecordSet(), null, null,
					null };

			try {
				if (cust.get(new Object[] { orderDataSet.getBigDecimal("CUST_ID"),
						orderDataSet.getBigDecimal("CUST_OWNER_ID") }, resultHolder,
						errorHolder)) {
					// Only the first record of the returned set is used.
					customer = ((RecordSet[]) resultHolder.value)[0].getRecord(0);
				}
			} catch (Exception ex) {
			}
		}

		// Customer field names differ from the order column names, for example POSTCODE goes to
		// CUST_PSTD and OFFICE_NUM to CUST_TEL_NUM.
		if (customer != null) {
			orderDataSet.setString("CUST_NUM", customer.getField("CUST_NUM")
					.getString());
			orderDataSet.setString("CUST_NAME", customer.getField("CUST_NAME")
					.getString());
			orderDataSet.setString("CUST_PSTD", customer.getField("POSTCODE")
					.getString());
			orderDataSet.setString("CUST_PVN", customer.getField("PROVINCE")
					.getString());
			orderDataSet.setString("CUST_CTY", customer.getField("CITY")
					.getString());
			orderDataSet.setString("CUST_DIST", customer.getField("DISTRICT")
					.getString());
			orderDataSet.setString("CUST_ADDR", customer.getField("ADDRESS")
					.getString());
			orderDataSet.setString("CUST_COM", customer.getField("COMPANY")
					.getString());
			orderDataSet.setString("CUST_TEL_NUM", customer.getField(
					"OFFICE_NUM").getString());
			orderDataSet.setString("CUST_MBL_NUM", customer.getField(
					"MOBILE_NUM").getString());
		} else {
			// Called with null from applyLookupResult for a new order with no customer key. The
			// ids were just cleared there, so this branch runs and every customer text column
			// becomes an assigned null.
			orderDataSet.setAssignedNull("CUST_NUM");
			orderDataSet.setAssignedNull("CUST_PSTD");
			orderDataSet.setAssignedNull("CUST_NAME");
			orderDataSet.setAssignedNull("CUST_PVN");
			orderDataSet.setAssignedNull("CUST_CTY");
			orderDataSet.setAssignedNull("CUST_DIST");
			orderDataSet.setAssignedNull("CUST_ADDR");
			orderDataSet.setAssignedNull("CUST_COM");
			orderDataSet.setAssignedNull("CUST_TEL_NUM");
			orderDataSet.setAssignedNull("CUST_MBL_NUM");
		}
	}

	/**
	 * Attached to FREE_PSTG, it keeps the freight field in step with the rule validateRow enforces
	 * on post. Trace: a value other than "T" leaves FREIGHT as it is and makes the field editable
	 * when the data set allows updates.
	 */
	private class DataSetColumnFreePstgChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			// Free postage "T" clears the freight. The freight field stays editable only when the
			// data set allows updates and postage is not free.
			boolean b = !newValue.isNull()
					&& newValue.getString().equals("T");

			if (b) {
				dataSet.setAssignedNull("FREIGHT");
			}

			freightField.setEditable(dataSet.isEnableUpdate() && !b);
		}
	}

	private void initColumns() throws Exception {
		// The pick-list data sets are created empty here. applyLookupResult fills them once the
		// window-open worker finishes.
		rtnWayDataSet = new StorageDataSet();
		delivWayDataSet = new StorageDataSet();
		rccDataSet = new StorageDataSet();
		stlWayDataSet = new StorageDataSet();
		codeDataSet = new StorageDataSet();
		exSysIdDataSet = new StorageDataSet();
		orderDataSet = new StorageDataSet();

		// The window listener starts the background lookup load on open and manages the hot keys
		// and floating keypad on activation changes.
		addWindowListener(new WindowListener());

		// Each column gets a model key. Later code refers to the column by the part after the dot,
		// for example "CUO.RCC_ID" is read and written as RCC_ID.
		Column column1 = new Column();
		column1.setModel("CUO.UNIT_ID");

		Column column2 = new Column();
		column2.setModel("CUO.CUO_NUM");

		// RCC_ID has a custom edit listener that opens the retail circle picker. The visible
		// circle field, however, is RCC_NAME below.
		Column rccIdColumn = new Column();
		rccIdColumn.setModel("CUO.RCC_ID");
		rccIdColumn
				.addColumnCustomEditListener(new DataSetRccIdColumnCustomEditListener());
		rccIdColumn.setVisible(0);

		// Choosing a name in the combo copies the matching RCC_ID from rccDataSet into this row's
		// RCC_ID, while RCC_NAME is what the user sees.
		Column column5 = new Column();
		column5.setPickList(new PickListDescriptor(rccDataSet,
				new String[] { "RCC_ID" }, new String[] { "RCC_NAME" },
				new String[] { "RCC_ID" }, "RCC_NAME", true));
		column5.setModel("RCC.RCC_NAME");

		// CUST_ID together with CUST_OWNER_ID forms the customer key. applyLookupResult sets both
		// from custKey, and fillCustomerFields and the double-click view read them.
		Column column6 = new Column();
		column6.setModel("CUO.CUST_ID");
		column6.setVisible(0);

		Column column7 = new Column();
		column7.setModel("CUST.CUST_CODE");

		// CUST_NUM is not editable at the column level. fillCustomerFields fills it, and a double
		// click on its field opens the customer view.
		Column column8 = new Column();
		column8.setModel("CUST.CUST_NUM");
		column8.setEditable(false);

		Column column9 = new Column();
		column9.setModel("CUO.CUST_OWNER_ID");
		column9.setVisible(0);

		// CARD_NUM is also marked not editable at the column level, yet init still gives its field
		// an upper-casing document.
		Column column10 = new Column();
		column10.setModel("CUO.CARD_NUM");
		column10.setEditable(false);

		Column column11 = new Column();
		column11.setVisible(0);
		column11.setModel("CARD.CARD_PSWD");

		Column column12 = new Column();
		column12.setModel("CUO.REQD_DATE");

		Column column15 = new Column();
		column15.setModel("CUO.EXPD_DATE");

		// Each coded value is paired with a description column (here ALLOC_INVD and
		// ALLOC_INVD_DESC). The description's pick list writes the chosen CODE back into the code
		// column. DELIV_WAY, RTN_WAY, STL_WAY, CIV_REQD and FREE_PSTG follow the same pattern.
		Column column20 = new Column();
		column20.setModel("CUO.ALLOC_INVD");
		column20.setVisible(0);

		// ALLOC_INVD_DESC is set not editable at the column level, while the other description
		// columns are left editable.
		Column column21 = new Column();
		column21.setModel("SYS_CODE_DESC.ALLOC_INVD_DESC");
		column21.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "ALLOC_INVD" }, "DESCRIPTION", true));
		column21.setEditable(false);

		// The DELIV_WAY change listener turns the fetch-shop controls on or off and clears
		// FCH_SHOP_NUM for every value except "S".
		Column column23 = new Column();
		column23.setModel("CUO.DELIV_WAY");
		column23.addColumnChangeListener(new DataSetDelivWayColumnChangeListener());
		column23.setVisible(0);

		Column column24 = new Column();
		column24.setModel("SYS_CODE_DESC.DELIV_WAY_DESC");
		column24.setPickList(new PickListDescriptor(delivWayDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DELIV_WAY" }, "DESCRIPTION", true));

		Column column26 = new Column();
		column26.setModel("CUO.RTN_WAY");
		column26.setVisible(0);

		Column column27 = new Column();
		column27.setModel("SYS_CODE_DESC.RTN_WAY_DESC");
		column27.setPickList(new PickListDescriptor(rtnWayDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "RTN_WAY" }, "DESCRIPTION", true));

		// FCH_UNIT_ID and FCH_SHOP_ID are never typed in. The FCH_SHOP_NUM validator derives them
		// from the circle's shop row and the shop unit record.
		Column fchUnitIdColumn = new Column();
		fchUnitIdColumn.setVisible(0);
		fchUnitIdColumn.setModel("CUO.FCH_UNIT_ID");

		Column fchShopIdColumn = new Column();
		fchShopIdColumn.setVisible(0);
		fchShopIdColumn.setModel("CUO.FCH_SHOP_ID");

		// FCH_SHOP_NUM has both a picker and a validator. A picked value goes through validate,
		// which finds the picker's cached record and skips the unit lookup.
		Column column35 = new Column();
		column35.addColumnCustomEditListener(new DataSetFchShopNumColumnCustomEditListener());
		column35.addColumnChangeListener(new DataSetFchShopNumColumnChangeListener());
		column35.setModel("FCH_SHOP.FCH_SHOP_NUM");

		Column column36 = new Column();
		column36.setModel("FCH_SHOP.FCH_SHOP_NAME");

		// FWDR_ID and FWDR_NAME are derived by the FWDR_NUM validator, like the fetch shop
		// columns.
		Column fwdrIdColumn = new Column();
		fwdrIdColumn.setVisible(0);
		fwdrIdColumn.setModel("CUO.FWDR_ID");

		// The forwarder number has the same picker-plus-validator pair as the fetch shop, but
		// searches the session owner's "FW" units.
		Column fwdrNumColumn = new Column();
		fwdrNumColumn
				.addColumnCustomEditListener(new DataSetFwdrNumColumnCustomEditListener());
		fwdrNumColumn.addColumnChangeListener(new DataSetFwdrNumColumnChangeListener());
		fwdrNumColumn.setModel("FORWARDER.FWDR_NUM");

		Column fwdrNameColumn = new Column();
		fwdrNameColumn.setModel("FORWARDER.FWDR_NAME");

		// The postcode, province, city and district columns are also written by the address editor
		// through the mapping in the CUST_ADDR custom edit listener.
		Column column43 = new Column();
		column43.setModel("CUO.CUST_PSTD");

		Column column44 = new Column();
		column44.setModel("CUO.CUST_PVN");

		Column column45 = new Column();
		column45.setModel("CUO.CUST_CTY");

		Column column46 = new Column();
		column46.setModel("CUO.CUST_DIST");

		// setCustomEditable lets the address button open the address editor, which can rewrite all
		// five address columns at once.
		Column column47 = new Column();
		column47.addColumnCustomEditListener(new DataSetAddressColumnCustAddrEditListener());
		column47.setCustomEditable(true);
		column47.setModel("CUO.CUST_ADDR");

		Column column48 = new Column();
		column48.setModel("CUO.CUST_COM");

		Column column49 = new Column();
		column49.setModel("CUO.CUST_NAME");

		// Telephone and mobile numbers are checked against the configured patterns when a new
		// value is validated.
		Column column50 = new Column();
		column50.setModel("CUO.CUST_TEL_NUM");
		column50.addColumnChangeListener(new DataSetCustTelNumColumnChangeListener());

		Column column51 = new Column();
		column51.setModel("CUO.CUST_MBL_NUM");
		column51.addColumnChangeListener(new DataSetCustMblNumColumnChangeListener());

		// STL_WAY is the stored code, and STL_WAY_DESC below shows its description through the
		// stlWayDataSet pick list.
		Column column52 = new Column();
		column52.setModel("CUO.STL_WAY");
		column52.setVisible(0);

		Column column53 = new Column();
		column53.setModel("SYS_CODE_DESC.STL_WAY_DESC");
		column53.setPickList(new PickListDescriptor(stlWayDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "STL_WAY" }, "DESCRIPTION", true));

		// CIV_REQD has no change listener of its own. validateRow defaults it to "T" when it is
		// null.
		Column column56 = new Column();
		column56.setModel("CUO.CIV_REQD");
		column56.setVisible(0);

		Column column57 = new Column();
		column57.setModel("SYS_CODE_DESC.CIV_REQD_DESC");
		column57.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CIV_REQD" }, "DESCRIPTION", true));

		// CIV_TITLE and CIV_CNT are plain columns with no listeners. They are checked only when
		// named in the mandatory list.
		Column column59 = new Column();
		column59.setModel("CUO.CIV_TITLE");

		Column column60 = new Column();
		column60.setModel("CUO.CIV_CNT");

		// FREE_PSTG drives FREIGHT, both here through the change listener and again in
		// validateRow.
		Column column63 = new Column();
		column63.setModel("CUO.FREE_PSTG");
		column63.addColumnChangeListener(new DataSetColumnFreePstgChangeListener());
		column63.setVisible(0);

		Column column64 = new Column();
		column64.setModel("SYS_CODE_DESC.FREE_PSTG_DESC");
		column64.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "FREE_PSTG" }, "DESCRIPTION", true));

		// FREIGHT has no listener of its own. It is cleared for free postage and required
		// otherwise.
		Column column66 = new Column();
		column66.setModel("CUO.FREIGHT");

		Column column67 = new Column();
		column67.setModel("CUO.REMARKS");

		Column column68 = new Column();
		column68.setModel("CUO.SLR_MSG");

		Column column69 = new Column();
		column69.setModel("CUO.BYR_MSG");

		// The array sets the column order of orderDataSet. Every column name used by the listeners
		// and by validateRow must be defined here.
		orderDataSet.setColumns(new Column[] { column1, column2, rccIdColumn,
				column5, column6, column7, column8, column9, column10, column11,
				column12, column15, column20, column21, column23, column24,
				column26, column27, fchUnitIdColumn, fchShopIdColumn,
				column35, column36, fwdrIdColumn, fwdrNumColumn, fwdrNameColumn,
				column43, column44, column45, column46, column47, column48,
				column49, column50, column51, column52, column53, column56,
				column57, column59, column60, column63, column64, column66,
				column67, column68, column69 });
		// The data set is opened before the edit listener is added. The listener then checks rows
		// being added or updated.
		orderDataSet.open();
		// The edit listener calls validateRow before a row is added or updated, so a failing check
		// stops the post in ConfirmAction.
		orderDataSet.addEditListener(new DataSetEditListener());

		setTitle(bundle.getString("RETAIL_ORDER_INPUT"));
		// Modality is what makes setVisible in input wait for the user.
		setModal(true);
		// The input panel fills the centre of the content pane. The south panel holds the buttons
		// and the east panel holds the hints or keypad.
		inputPanel = new JPanel();
		inputPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("INPUT"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		// Columns 0, 3, 6, 9 and 12 are 5-pixel gutters, leaving four label-and-field pairs at
		// columns 1-2, 4-5, 7-8 and 10-11.
		GridBagLayout gridBagLayout2 = new GridBagLayout();
		gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5,
				0, 0, 5 };
		// Odd rows are 5-pixel gaps, so content sits on the even rows 0 to 22, and the spacer in
		// row 23 takes the spare height.
		gridBagLayout2.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5, 0, 5,
				0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0 };
		inputPanel.setLayout(gridBagLayout2);
		getContentPane().add(inputPanel, BorderLayout.CENTER);

		// The activeCaption colour marks a required entry. applyLookupResult uses the same colour
		// for configured mandatory columns.
		rccLabel = new JdbLabel();
		rccLabel.setForeground(SystemColor.activeCaption);
		rccLabel.setText(DataModel.getDefault().getLabel("RCC"));
		inputPanel.add(rccLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,
						0, 0, 0), 0, 0));
		rccComboBox = new JdbComboBox();
		// An empty prototype makes the combo size itself from "" rather than from items that
		// arrive later, so the layout does not jump when the lists load.
		rccComboBox.setPrototypeDisplayValue("");
		rccComboBox.setDataSet(orderDataSet);
		rccComboBox.setColumnName("RCC_NAME");
		inputPanel.add(rccComboBox, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 0, 0), 0, 0));
		// The date pickers write REQD_DATE and EXPD_DATE directly. Both can be made mandatory
		// through the configured field list.
		reqdDateLabel = new JLabel();
		reqdDateLabel.setText(DataModel.getDefault().getLabel(
				"CUO.REQD_DATE"));
		inputPanel.add(reqdDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		reqdDatePicker = new JdbDatePicker();
		reqdDatePicker.setDataSet(orderDataSet);
		reqdDatePicker.setColumnName("REQD_DATE");
		inputPanel.add(reqdDatePicker, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		expdDateLabel = new JLabel();
		expdDateLabel.setText(DataModel.getDefault().getLabel(
				"CUO.EXPD_DATE"));
		inputPanel.add(expdDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		expdDatePicker = new JdbDatePicker();
		expdDatePicker.setDataSet(orderDataSet);
		expdDatePicker.setColumnName("EXPD_DATE");
		inputPanel.add(expdDatePicker, new GridBagConstraints(8, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		allocInvdLabel = new JdbLabel();
		allocInvdLabel.setForeground(SystemColor.activeCaption);
		allocInvdLabel.setText(DataModel.getDefault().getLabel(
				"CUO.ALLOC_INVD"));
		inputPanel.add(allocInvdLabel, new GridBagConstraints(10, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		allocInvdComboBox = new JdbComboBox();
		allocInvdComboBox.setPrototypeDisplayValue("");
		allocInvdComboBox.setDataSet(orderDataSet);
		allocInvdComboBox.setColumnName("ALLOC_INVD_DESC");
		inputPanel.add(allocInvdComboBox, new GridBagConstraints(11, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		delivWayLabel = new JdbLabel();
		delivWayLabel.setText(DataModel.getDefault().getLabel(
				"CUO.DELIV_WAY"));
		inputPanel.add(delivWayLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		delivWayComboBox = new JdbComboBox();
		delivWayComboBox.setPrototypeDisplayValue("");
		delivWayComboBox.setDataSet(orderDataSet);
		delivWayComboBox.setColumnName("DELIV_WAY_DESC");
		inputPanel.add(delivWayComboBox, new GridBagConstraints(2, 2, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		rtnWayLabel = new JdbLabel();
		rtnWayLabel.setText(DataModel.getDefault().getLabel(
				"CUO.RTN_WAY"));
		inputPanel.add(rtnWayLabel, new GridBagConstraints(4, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		rtnWayComboBox = new JdbComboBox();
		rtnWayComboBox.setPrototypeDisplayValue("");
		rtnWayComboBox.setDataSet(orderDataSet);
		rtnWayComboBox.setColumnName("RTN_WAY_DESC");
		inputPanel.add(rtnWayComboBox, new GridBagConstraints(5, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		stlWayLabel = new JdbLabel();
		stlWayLabel.setText(DataModel.getDefault().getLabel(
				"CUO.STL_WAY"));
		inputPanel.add(stlWayLabel, new GridBagConstraints(1, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		stlWayComboBox = new JdbComboBox();
		stlWayComboBox.setPrototypeDisplayValue("");
		stlWayComboBox.setDataSet(orderDataSet);
		stlWayComboBox.setColumnName("STL_WAY_DESC");
		inputPanel.add(stlWayComboBox, new GridBagConstraints(2, 4, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// The fetch-shop label colour is also set by the DELIV_WAY listener, which can override a
		// mandatory highlight applied earlier.
		fchShopNumLabel = new JLabel();
		fchShopNumLabel.setText(DataModel.getDefault().getLabel(
				"FCH_SHOP.FCH_SHOP_NUM"));
		inputPanel.add(fchShopNumLabel, new GridBagConstraints(7, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// The fetch-shop panel holds the number field in the centre and the picker button on its
		// east edge.
		fchShopPanel = new JPanel();
		fchShopPanel.setLayout(new BorderLayout());
		inputPanel.add(fchShopPanel, new GridBagConstraints(8, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		fchShopNumField = new JdbTextField();
		fchShopNumField.setColumns(15);
		fchShopNumField.setDataSet(orderDataSet);
		fchShopNumField.setColumnName("FCH_SHOP_NUM");
		fchShopPanel.add(fchShopNumField);
		// The fetch-shop number field starts read-only and its button disabled. DELIV_WAY "S"
		// enables both.
		fchShopNumField.setEditable(false);
		fchShopButton = new JdbButton();
		fchShopButton.setMargin(new Insets(0, 0, 0, 0));
		fchShopButton.setColumnName("FCH_SHOP_NUM");
		fchShopButton.setDataSet(orderDataSet);
		fchShopButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		fchShopPanel.add(fchShopButton, BorderLayout.EAST);
		fchShopButton.setEnabled(false);
		fchShopNameLabel = new JLabel();
		fchShopNameLabel.setText(DataModel.getDefault().getLabel(
				"FCH_SHOP.FCH_SHOP_NAME"));
		inputPanel.add(fchShopNameLabel, new GridBagConstraints(10, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// The shop name is display-only and is filled by the FCH_SHOP_NUM validator.
		fchShopNameField = new JdbTextField();
		fchShopNameField.setColumns(15);
		fchShopNameField.setEditable(false);
		fchShopNameField.setDataSet(orderDataSet);
		fchShopNameField.setColumnName("FCH_SHOP_NAME");
		inputPanel.add(fchShopNameField, new GridBagConstraints(11, 2, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		civReqdLabel = new JdbLabel();
		civReqdLabel.setForeground(SystemColor.activeCaption);
		civReqdLabel.setText(DataModel.getDefault().getLabel(
				"CUO.CIV_REQD"));
		inputPanel.add(civReqdLabel, new GridBagConstraints(4, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		civReqdComboBox = new JdbComboBox();
		civReqdComboBox.setPrototypeDisplayValue("");
		civReqdComboBox.setDataSet(orderDataSet);
		civReqdComboBox.setColumnName("CIV_REQD_DESC");
		inputPanel.add(civReqdComboBox, new GridBagConstraints(5, 4, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		civTitleLabel = new JLabel();
		inputPanel.add(civTitleLabel, new GridBagConstraints(7, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		civTitleLabel.setText(DataModel.getDefault().getLabel(
				"CUO.CIV_TITLE"));
		civTitleField = new JdbTextField();
		civTitleField.setDataSet(orderDataSet);
		civTitleField.setColumnName("CIV_TITLE");
		// The invoice title spans four grid columns, 8 to 11.
		inputPanel.add(civTitleField, new GridBagConstraints(8, 4, 4, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		civCntLabel = new JLabel();
		inputPanel.add(civCntLabel, new GridBagConstraints(1, 6, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		civCntLabel.setText(DataModel.getDefault().getLabel(
				"CUO.CIV_CNT"));
		civCntField = new JdbTextField();
		civCntField.setDataSet(orderDataSet);
		civCntField.setColumnName("CIV_CNT");
		// The invoice count spans ten grid columns, 2 to 11, so it takes the whole row after its
		// label.
		inputPanel.add(civCntField, new GridBagConstraints(2, 6, 10, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		fwdrNumLabel = new JLabel();
		fwdrNumLabel.setText(DataModel.getDefault().getLabel(
				"FORWARDER.FWDR_NUM"));
		inputPanel.add(fwdrNumLabel, new GridBagConstraints(1, 8, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// The forwarder panel uses the same field-plus-button layout as the fetch shop, but it
		// starts editable.
		fwdrPanel = new JPanel();
		fwdrPanel.setLayout(new BorderLayout());
		inputPanel.add(fwdrPanel, new GridBagConstraints(2, 8, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		fwdrNumField = new JdbTextField();
		fwdrNumField.setColumns(15);
		fwdrNumField.setDataSet(orderDataSet);
		fwdrNumField.setColumnName("FWDR_NUM");
		fwdrPanel.add(fwdrNumField);
		fwdrButton = new JdbButton();
		fwdrButton.setMargin(new Insets(0, 0, 0, 0));
		fwdrButton.setColumnName("FWDR_NUM");
		fwdrButton.setDataSet(orderDataSet);
		fwdrButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		fwdrPanel.add(fwdrButton, BorderLayout.EAST);
		fwdrNameLabel = new JLabel();
		fwdrNameLabel.setText(DataModel.getDefault().getLabel(
				"FORWARDER.FWDR_NAME"));
		inputPanel.add(fwdrNameLabel, new GridBagConstraints(4, 8, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		fwdrNameField = new JdbTextField();
		fwdrNameField.setColumns(15);
		fwdrNameField.setEditable(false);
		fwdrNameField.setDataSet(orderDataSet);
		fwdrNameField.setColumnName("FWDR_NAME");
		inputPanel.add(fwdrNameField, new GridBagConstraints(5, 8, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		freePstgLabel = new JdbLabel();
		freePstgLabel.setForeground(SystemColor.activeCaption);
		freePstgLabel.setText(DataModel.getDefault().getLabel(
				"CUO.FREE_PSTG"));
		inputPanel.add(freePstgLabel, new GridBagConstraints(7, 8, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		freePstgComboBox = new JdbComboBox();
		freePstgComboBox.setPrototypeDisplayValue("");
		freePstgComboBox.setDataSet(orderDataSet);
		freePstgComboBox.setColumnName("FREE_PSTG_DESC");
		inputPanel.add(freePstgComboBox, new GridBagConstraints(8, 8, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		freightLabel = new JLabel();
		freightLabel.setText(DataModel.getDefault().getLabel(
				"CUO.FREIGHT"));
		inputPanel.add(freightLabel, new GridBagConstraints(10, 8, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		freightField = new JdbTextField();
		freightField.setDataSet(orderDataSet);
		freightField.setColumnName("FREIGHT");
		// Freight starts read-only. The FREE_PSTG listener makes it editable once postage is not
		// free.
		freightField.setEditable(false);
		inputPanel.add(freightField, new GridBagConstraints(11, 8, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		custNumLabel = new JdbLabel();
		custNumLabel.setText(DataModel.getDefault().getLabel(
				"CUST.CUST_NUM"));
		inputPanel.add(custNumLabel, new GridBagConstraints(1, 10, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		custNumField = new JdbTextField();
		// The mouse listener opens the customer detail view on a double click.
		custNumField.addMouseListener(new CustNumMouseListener());
		custNumField.setColumnName("CUST_NUM");
		custNumField.setDataSet(orderDataSet);
		inputPanel.add(custNumField, new GridBagConstraints(2, 10, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		custNameLabel = new JdbLabel();
		custNameLabel.setText(DataModel.getDefault().getLabel(
				"CUST.CUST_NAME"));
		inputPanel.add(custNameLabel, new GridBagConstraints(4, 10, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		custNameField = new JdbTextField();
		custNameField.setDataSet(orderDataSet);
		custNameField.setColumnName("CUST_NAME");
		inputPanel.add(custNameField, new GridBagConstraints(5, 10, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		cardNumLabel = new JLabel();
		inputPanel.add(cardNumLabel, new GridBagConstraints(7, 10, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		cardNumLabel.setText(DataModel.getDefault().getLabel(
				"CUO.CARD_NUM"));
		// The card number field is bound to CARD_NUM, which is not editable at the column level.
		cardNumField = new JdbTextField();
		cardNumField.setDataSet(orderDataSet);
		cardNumField.setColumnName("CARD_NUM");
		inputPanel.add(cardNumField, new GridBagConstraints(8, 10, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		custPstdLabel = new JdbLabel();
		custPstdLabel.setText(DataModel.getDefault().getLabel(
				"CUO.CUST_PSTD"));
		inputPanel.add(custPstdLabel, new GridBagConstraints(1, 12, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		custPstdField = new JdbTextField();
		custPstdField.setDataSet(orderDataSet);
		custPstdField.setColumnName("CUST_PSTD");
		inputPanel.add(custPstdField, new GridBagConstraints(2, 12, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		custPvnLabel = new JdbLabel();
		custPvnLabel.setText(DataModel.getDefault().getLabel(
				"CUO.CUST_PVN"));
		inputPanel.add(custPvnLabel, new GridBagConstraints(4, 12, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		custPvnField = new JdbTextField();
		custPvnField.setDataSet(orderDataSet);
		custPvnField.setColumnName("CUST_PVN");
		inputPanel.add(custPvnField, new GridBagConstraints(5, 12, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		custCtyLabel = new JdbLabel();
		custCtyLabel.setText(DataModel.getDefault().getLabel(
				"CUO.CUST_CTY"));
		inputPanel.add(custCtyLabel, new GridBagConstraints(7, 12, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		custCtyField = new JdbTextField();
		custCtyField.setDataSet(orderDataSet);
		custCtyField.setColumnName("CUST_CTY");
		inputPanel.add(custCtyField, new GridBagConstraints(8, 12, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		custDistLabel = new JdbLabel();
		custDistLabel.setText(DataModel.getDefault().getLabel(
				"CUO.CUST_DIST"));
		inputPanel.add(custDistLabel, new GridBagConstraints(10, 12, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		custDistField = new JdbTextField();
		custDistField.setDataSet(orderDataSet);
		custDistField.setColumnName("CUST_DIST");
		inputPanel.add(custDistField, new GridBagConstraints(11, 12, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		custAddrLabel = new JdbLabel();
		custAddrLabel.setText(DataModel.getDefault().getLabel(
				"CUO.CUST_ADDR"));
		inputPanel.add(custAddrLabel, new GridBagConstraints(1, 14, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// The address panel spans ten grid columns and holds the address field and its editor
		// button.
		custAddrPanel = new JPanel();
		custAddrPanel.setLayout(new BorderLayout());
		inputPanel.add(custAddrPanel, new GridBagConstraints(2, 14, 10, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		custAddrField = new JdbTextField();
		custAddrField.setDataSet(orderDataSet);
		custAddrField.setColumnName("CUST_ADDR");
		custAddrPanel.add(custAddrField);
		// The address button is bound to CUST_ADDR, the column that has the custom edit listener.
		custAddrButton = new JdbButton();
		custAddrButton.setDataSet(orderDataSet);
		custAddrButton.setColumnName("CUST_ADDR");
		custAddrButton.setMargin(new Insets(0, 0, 0, 0));
		custAddrButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		custAddrPanel.add(custAddrButton, BorderLayout.EAST);
		custComLabel = new JdbLabel();
		custComLabel.setText(DataModel.getDefault().getLabel(
				"CUO.CUST_COM"));
		inputPanel.add(custComLabel, new GridBagConstraints(1, 16, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		custComField = new JdbTextField();
		custComField.setDataSet(orderDataSet);
		custComField.setColumnName("CUST_COM");
		inputPanel.add(custComField, new GridBagConstraints(2, 16, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		custTelNumLabel = new JdbLabel();
		custTelNumLabel.setText(DataModel.getDefault().getLabel(
				"CUO.CUST_TEL_NUM"));
		inputPanel.add(custTelNumLabel, new GridBagConstraints(4, 16, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		custTelNumField = new JdbTextField();
		custTelNumField.setDataSet(orderDataSet);
		custTelNumField.setColumnName("CUST_TEL_NUM");
		inputPanel.add(custTelNumField, new GridBagConstraints(5, 16, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		custMblNumLabel = new JdbLabel();
		custMblNumLabel.setText(DataModel.getDefault().getLabel(
				"CUO.CUST_MBL_NUM"));
		inputPanel.add(custMblNumLabel, new GridBagConstraints(7, 16, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		custMblNumField = new JdbTextField();
		custMblNumField.setDataSet(orderDataSet);
		custMblNumField.setColumnName("CUST_MBL_NUM");
		inputPanel.add(custMblNumField, new GridBagConstraints(8, 16, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		slrMsgLabel = new JdbLabel();
		slrMsgLabel.setText(DataModel.getDefault().getLabel(
				"CUO.SLR_MSG"));
		inputPanel.add(slrMsgLabel, new GridBagConstraints(1, 18, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// Each multi-line message area sits in its own scroll pane, spanning grid columns 2 to 11.
		slrMsgArea = new JdbTextArea();
		slrMsgArea.setDataSet(orderDataSet);
		slrMsgArea.setColumnName("SLR_MSG");
		slrMsgScrollPane = new JScrollPane();
		slrMsgScrollPane.setViewportView(slrMsgArea);
		inputPanel.add(slrMsgScrollPane, new GridBagConstraints(2, 18, 10, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		byrMsgLabel = new JdbLabel();
		byrMsgLabel.setText(DataModel.getDefault().getLabel(
				"CUO.BYR_MSG"));
		inputPanel.add(byrMsgLabel, new GridBagConstraints(1, 20, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		byrMsgArea = new JdbTextArea();
		byrMsgArea.setDataSet(orderDataSet);
		byrMsgArea.setColumnName("BYR_MSG");
		byrMsgScrollPane = new JScrollPane();
		byrMsgScrollPane.setViewportView(byrMsgArea);
		inputPanel.add(byrMsgScrollPane, new GridBagConstraints(2, 20, 10, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		remarksLabel = new JdbLabel();
		remarksLabel.setText(DataModel.getDefault().getLabel(
				"CUO.REMARKS"));
		inputPanel.add(remarksLabel, new GridBagConstraints(1, 22, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		remarksArea = new JdbTextArea();
		remarksArea.setDataSet(orderDataSet);
		remarksArea.setColumnName("REMARKS");
		remarksScrollPane = new JScrollPane();
		remarksScrollPane.setViewportView(remarksArea);
		inputPanel.add(remarksScrollPane, new GridBagConstraints(2, 22, 10, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// The spacer in row 23 has weighty 1.0, so extra height goes below the fields and keeps
		// them at the top.
		spacerPanel = new JPanel();
		inputPanel.add(spacerPanel, new GridBagConstraints(1, 23, 1, 1, 0.0,
				1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		// The south panel has three parts: the hot-key flow panel in the centre, keyPanel on the
		// west (handed to the worker in init) and the buttons on the east.
		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		getContentPane().add(southPanel, BorderLayout.SOUTH);
		// The cast relies on a new JPanel having FlowLayout as its default layout.
		hotKeyFlowPanel = new JPanel();
		((FlowLayout) hotKeyFlowPanel.getLayout()).setAlignment(FlowLayout.LEFT);
		southPanel.add(hotKeyFlowPanel, BorderLayout.CENTER);
		keyPanel = new JPanel();
		southPanel.add(keyPanel, BorderLayout.WEST);
		keyPanel.setLayout(new BorderLayout());
		buttonPanel = new JPanel();
		FlowLayout flowLayout2 = new FlowLayout();
		flowLayout2.setAlignment(FlowLayout.RIGHT);
		buttonPanel.setLayout(flowLayout2);
		southPanel.add(buttonPanel, BorderLayout.EAST);
		// The checkbox starts selected, so input shows the hint panel by default outside keypad
		// mode.
		hintCheckBox = new JCheckBox();
		buttonPanel.add(hintCheckBox);
		hintCheckBox.setSelected(true);
		hintCheckBox.setAction(hintSwitchAction);
		buttonPanel.add(hintCheckBox);
		// Confirm and cancel share their Action objects with the hot keys, so a button and its key
		// run the same code.
		confirmButton = new JButton();
		confirmButton.setAction(confirmAction);
		buttonPanel.add(confirmButton);
		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		buttonPanel.add(cancelButton);

		// The east panel holds the hint panel on its west and the keypad in its centre. input
		// shows one or the other.
		eastPanel = new JPanel();
		getContentPane().add(eastPanel, BorderLayout.EAST);
		eastPanel.setLayout(new BorderLayout(0, 0));
		hintPanel = new JPanel();
		eastPanel.add(hintPanel, BorderLayout.WEST);
		// Columns 0 and 3 are gutters around the two hint labels. The row-1 spacer has weighty 1.0
		// and pushes the labels to the top.
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };
		gridBagLayout.rowHeights = new int[] { 0, 5 };
		hintPanel.setLayout(gridBagLayout);
		hintPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("PROMPT"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		hotKeyLabel = new JLabel();
		hintPanel.add(hotKeyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		hintLabel = new JLabel();
		hintPanel.add(hintLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		keypadSpacer = new JPanel();
		hintPanel.add(keypadSpacer, new GridBagConstraints(1, 1, 2, 1, 0.0,
				1.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// The keypad is built from the configured formula in init.
		keypadPanel = new KeypadPanel();
		keypadPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("KEYPAD"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		eastPanel.add(keypadPanel, BorderLayout.CENTER);
	}

	/**
	 * Attached to CUST_ADDR. The address button opens the shared address editor instead of plain
	 * text entry.
	 */
	private class DataSetAddressColumnCustAddrEditListener implements
			ColumnCustomEditListener {
		/**
		 * The postcode, province, city, district and address columns are edited together through
		 * the address editor using the mapping below. The returned value is the address column as
		 * rewritten by the editor. Cancelling returns null.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			// The mapping pairs each order column with an editor key as "COLUMN:KEY" entries
			// separated by ";". getAddress reads the five columns under those keys.
			String mapping = "CUST_PSTD:POSTCODE;CUST_PVN:PROVINCE;"
					+ "CUST_CTY:CITY;CUST_DIST:DISTRICT;CUST_ADDR:ADDRESS";
			HashMap<String, String> original = AddressEditor.getAddress(dataSet,
					mapping);
			// A null result means the editor was cancelled, and the columns are left as they were.
			HashMap<String, String> edited = AddressEditor.defaultEditor.edit(
					RetailOrderInputDialog.this, "CUO.CUST_ADDR", original);

			if (edited != null) {
				AddressEditor.setAddress(dataSet, mapping, edited);

				Variant newValue = new Variant();
				// The value is read back from the column after setAddress, so the returned variant
				// matches exactly what the editor wrote to CUST_ADDR.
				newValue.setString(dataSet.getString(column.getColumnName()));

				return newValue;
			}

			return null;
		}
	}

	/**
	 * Attached to CUST_MBL_NUM. validate runs before the new value is stored, so a thrown
	 * exception rejects the typed number.
	 */
	private class DataSetCustMblNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			// While suspendValidation is set, column and row checks are bypassed.
			if (suspendValidation) {
				return;
			}

			// Blank input, or no configured rule, skips the check. The rule must match the whole
			// value, not just part of it.
			if (newValue.getString().length() == 0 || mobileRule.length() == 0) {
				return;
			}

			// The pattern is compiled on each call from the rule loaded by fetchLookupData. Trace
			// with the rule "[0-9]{11}": "12345678901" passes and "12345" throws.
			Pattern pattern = Pattern.compile(mobileRule);

			if (!pattern.matcher(newValue.getString()).matches()) {
				throw new DataSetException(DataModel.getDefault().getSentence(
						"MSG_INVALID_MOBILE_NUMBER"));
			}
		}
	}

	/**
	 * Attached to CUST_TEL_NUM. It works like the mobile check but uses telRule and its own error
	 * message.
	 */
	private class DataSetCustTelNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (suspendValidation) {
				return;
			}

			// Blank input, or no configured rule, skips the check. The rule must match the whole
			// value, not just part of it.
			if (newValue.getString().length() == 0 || telRule.length() == 0) {
				return;
			}

			Pattern pattern = Pattern.compile(telRule);

			if (!pattern.matcher(newValue.getString()).matches()) {
				throw new DataSetException(DataModel.getDefault().getSentence(
						"MSG_INVALID_PHONE_NUMBER"));
			}
		}
	}

	/**
	 * Attached to DELIV_WAY. Trace: "S" highlights the label and enables the fetch-shop field and
	 * button; "D" or null clears FCH_SHOP_NUM and disables them.
	 */
	private class DataSetDelivWayColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Only delivery way "S" needs a fetch shop. For any other value the shop number is cleared
		 * and its field and button are disabled. The label is highlighted only while a shop is
		 * needed.
		 */
		public void changed(DataSet dataSet, Column column, Variant newValue) {
			boolean b = !newValue.isNull() && newValue.getString().equals("S");

			if (!b) {
				dataSet.setAssignedNull("FCH_SHOP_NUM");
			}

			fchShopNumLabel.setForeground(b ? SystemColor.activeCaption : null);
			fchShopNumField.setEditable(b);
			fchShopButton.setEnabled(b);
		}
	}

	/**
	 * adding fires when a new row is posted and updating when an existing row is posted. Both run
	 * the same row checks, so new and edited orders follow one set of rules.
	 */
	private class DataSetEditListener extends EditAdapter {
		public void adding(DataSet dataSet, ReadWriteRow row) throws Exception {
			if (suspendValidation) {
				return;
			}

			validateRow(dataSet);
		}

		public void updating(DataSet dataSet, ReadWriteRow row,
				ReadRow currentVals) throws Exception {
			if (suspendValidation) {
				return;
			}

			validateRow(dataSet);
		}
	}

	/**
	 * Attached to FCH_SHOP_NUM. It reads RCC_ID and UNIT_ID and writes FCH_UNIT_ID, FCH_SHOP_ID
	 * and FCH_SHOP_NAME. Trace: after a pick, the cached record matches, the unit lookup is
	 * skipped, the circle check passes, the three columns are set and the cache is cleared.
	 */
	private class DataSetFchShopNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue)
				throws Exception {
			// A retail circle must be chosen before a fetch shop can be checked, because the shop
			// is validated against that circle's shop list. Focus moves to the circle combo before
			// the required-column error is raised.
			if (dataSet.getString("RCC_ID").length() == 0) {
				rccComboBox.requestFocusInWindow();

				throw new ColumnRequiredException(dataSet.getColumn("RCC_ID"),
						rccComboBox);
			}

			// An empty number becomes a real null and clears the derived unit, shop and name
			// columns, so no stale shop ids are left behind.
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("FCH_UNIT_ID");
				dataSet.setAssignedNull("FCH_SHOP_ID");
				dataSet.setAssignedNull("FCH_SHOP_NAME");

				return;
			}

			try {
				VariantHolder errorHolder = new VariantHolder();

				// The cached shop record is reused only when it still matches the typed number; it
				// is set by the picker dialog so that a picked value is not looked up a second
				// time. Any other text triggers a server lookup restricted to unit kinds "SM;SS"
				// under the order's UNIT_ID.
				if (fchShopRecord == null
						|| !fchShopRecord.getField("UNIT_NUM").getString()
								.equals(newValue.getString())) {
					VariantHolder unitHolder = new VariantHolder();
					unitHolder.value = new TransientRecordSet();

					// The lookup searches the order's UNIT_ID for "SM;SS" units. On success, the
					// typed text is replaced by the record's UNIT_NUM, so the column stores the
					// number as the server returns it.
					if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
							newValue.toString(), "SM;SS", true,
							RetailOrderInputDialog.this, unitHolder, errorHolder)) {
						throw new Exception((String) errorHolder.value);
					}

					// Only the first returned unit is used.
					fchShopRecord = ((RecordSet) unitHolder.value).getRecord(0);
					newValue.setString(fchShopRecord.getField("UNIT_NUM")
							.getString());
				}

				// A new remote stub is made for each validation, and the circle is fetched again
				// every time.
				RetailCircle circle = new RMIProxy(
						Consumer.getDefaultConsumer().getSession()).newStub(RetailCircle.class);
				VariantHolder circleHolder = new VariantHolder();
				circleHolder.value = new TransientRecordSet[] { null,
						new TransientRecordSet(), null };

				// The shop must also belong to the selected retail circle. Slot 1 of the holder
				// array receives the circle's shop list, and the number is searched there with
				// locate option 32.
				if (!circle.get(dataSet.getString("RCC_ID"), circleHolder,
						errorHolder)) {
					throw new Exception((String) errorHolder.value);
				}

				// The circle's shop list is in slot 1 of the holder array, as prepared above.
				RecordSet shopSet = ((RecordSet[]) circleHolder.value)[1];
				int index = shopSet.locate(0, "SHOP_NUM", newValue.getString(),
						32);

				// When the shop is not in the circle, the cache is dropped and the previous
				// FCH_SHOP_NUM is put back into newValue before the error is thrown, so the column
				// does not keep the rejected text.
				if (index < 0) {
					fchShopRecord = null;
					newValue.setString(dataSet.getString("FCH_SHOP_NUM"));

					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_INVALID_OBJECT"),
							DataModel.getDefault().getCaption(
									"FCH_SHOP.FCH_SHOP_NUM"), newValue
									.getString()));
				}

				// The fetch unit id comes from the circle's shop row (OWNER_ID), while the shop id
				// and name come from the unit record.
				dataSet.setBigDecimal("FCH_UNIT_ID", shopSet.getRecord(index)
						.getField("OWNER_ID").getNumber());
				dataSet.setBigDecimal("FCH_SHOP_ID", fchShopRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("FCH_SHOP_NAME", fchShopRecord.getField(
						"UNIT_NAME").getString());
			} catch (Exception exception) {
				// Every failure in this block, whether from the lookup, the remote call or the
				// circle check, is rethrown as a DataAwareException tied to the shop number field,
				// so focus returns to that field.
				throw new DataAwareException(DataAwareException.INVALID_VALUE,
						exception.getMessage(), column, fchShopNumField);
			}

			// The cache is cleared after a successful validation, so the next edit does a fresh
			// lookup unless the picker sets it again.
			fchShopRecord = null;
		}
	}

	/**
	 * Attached to FCH_SHOP_NUM. The returned variant becomes the new column value and then runs
	 * through the validator above.
	 */
	private class DataSetFchShopNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// The fetch shop picker also needs a circle first, for the same reason as validation.
			if (dataSet.getString("RCC_ID").length() == 0) {
				rccComboBox.requestFocusInWindow();

				throw new ColumnRequiredException(dataSet.getColumn("RCC_ID"),
						rccComboBox);
			}

			// The picker records its choice in fchShopRecord so that the following validation can
			// skip a second lookup. The permission context depends on whether the row is new.
			RecordSet unitSet = SysOwnerUnitSelectDialog.select(
					RetailOrderInputDialog.this, dataSet
							.getBigDecimal("UNIT_ID"), "SM;SS", null, false,
					true, dataSet.isEditingNewRow() ? "CUSTOMER_ORDER_ADD"
							: "CUSTOMER_ORDER_MODIFY");

			if (unitSet != null) {
				// Only the first selected unit is taken from the picker.
				fchShopRecord = unitSet.getRecord(0);

				Variant newValue = new Variant(Variant.STRING);
				newValue
						.setString(fchShopRecord.getField("UNIT_NUM").getString());
				return newValue;
			}

			return null;
		}
	}

	/**
	 * Attached to FWDR_NUM. It keeps FWDR_ID and FWDR_NAME matched to the number, or clears all
	 * three on blank input.
	 */
	private class DataSetFwdrNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (suspendValidation) {
				return;
			}

			// Blank input clears the forwarder id and name together with the number, which keeps
			// the three columns consistent.
			if (newValue.getString().length() == 0) {
				newValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("FWDR_ID");
				dataSet.setAssignedNull("FWDR_NAME");
			} else {
				// This follows the same caching rule as the fetch shop: a record set by the picker
				// is reused only while its UNIT_NUM equals the typed value. Otherwise forwarders
				// ("FW") are looked up under the session's OWNER_ID.
				if ((fwdrRecord == null)
						|| !fwdrRecord.getField("UNIT_NUM").getString().equals(
								newValue.getString())) {
					VariantHolder unitHolder = new VariantHolder();

					unitHolder.value = new TransientRecordSet();

					VariantHolder errorHolder = new VariantHolder();

					try {
						// Forwarders are looked up under the session OWNER_ID, not under the
						// order's UNIT_ID as fetch shops are.
						if (!SysUnitHelper.get((BigDecimal) Consumer.getDefaultConsumer()
								.getEnv("OWNER_ID"), newValue.toString(),
								"FW", true, RetailOrderInputDialog.this,
								unitHolder, errorHolder)) {
							throw new Exception((String) errorHolder.value);
						}

						fwdrRecord = ((RecordSet) unitHolder.value).getRecord(0);
						newValue
								.setString(fwdrRecord.getField("UNIT_NUM").getString());
					} catch (Exception exception) {
						throw new DataAwareException(DataAwareException.INVALID_VALUE,
								exception.getMessage(), column, fwdrNumField);
					}
				}

				// At this point fwdrRecord holds either the picker's record or the one just
				// fetched, so the id and name always come from the record that matched the number.
				dataSet.setBigDecimal("FWDR_ID", fwdrRecord.getField("UNIT_ID")
						.getNumber());
				dataSet.setString("FWDR_NAME", fwdrRecord.getField("UNIT_NAME")
						.getString());
				// The cached forwarder record is consumed here so that a later edit does not reuse
				// a record from an earlier pick.
				fwdrRecord = null;
			}
		}
	}

	/**
	 * Attached to FWDR_NUM. The picker searches the same owner and "FW" kind as the validator, so
	 * a picked number passes the cached-record check.
	 */
	private class DataSetFwdrNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet unitSet = SysOwnerUnitSelectDialog.select(
					RetailOrderInputDialog.this, (BigDecimal) Consumer.getDefaultConsumer()
							.getEnv("OWNER_ID"), "FW", null, false,
					true, dataSet.isEditingNewRow() ? "CUSTOMER_ORDER_ADD"
							: "CUSTOMER_ORDER_MODIFY");

			if (unitSet != null) {
				// The chosen forwarder is cached for the validator, which then uses it without
				// another lookup.
				fwdrRecord = unitSet.getRecord(0);

				Variant newValue = new Variant(Variant.STRING);
				newValue
						.setString(fwdrRecord.getField("UNIT_NUM").getString());
				return newValue;
			}

			return null;
		}
	}

	/**
	 * Attached to RCC_ID. It opens a new retail circle frame for each edit and returns the chosen
	 * id as a string variant.
	 */
	private class DataSetRccIdColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RetailCircleFrame frame = new RetailCircleFrame();
			RecordSet rccSet = frame.select(RetailOrderInputDialog.this, null,
					false);

			// rccSet is null when the circle picker is cancelled.
			if (rccSet != null) {
				// The circle picker's first selected record supplies the new RCC_ID. Cancelling
				// returns null, which leaves the column as it was.
				Variant newValue = new Variant(Variant.STRING);
				newValue
						.setString(rccSet.getRecord(0).getField("RCC_ID").getString());
				return newValue;
			}

			return null;
		}
	}

	/**
	 * Handles the dialog's window events: the floating keypad and hot keys on activation changes,
	 * clean-up on close, and the lookup load on open.
	 */
	private class WindowListener extends WindowAdapter {
		public void windowActivated(WindowEvent e) {
			// The global floating keypad is turned off while this dialog shows its own keypad, and
			// restored on deactivation. Key bindings are registered again because deactivation
			// clears them.
			floatingKeypadEnabled = FloatingKeypad.isEnabled();
			// Trace: with the global keypad on and this dialog's keypad visible, the global one is
			// turned off. If the keypad panel is hidden, the global state is left unchanged.
			FloatingKeypad.setEnabled(floatingKeypadEnabled && !keypadPanel.isVisible());
			registerKeyBindings();
		}

		/**
		 * Fires after dispose from confirm or cancel, and removes the hot keys once the dialog is
		 * gone.
		 */
		public void windowClosed(WindowEvent e) {
			clearInputMap();
		}

		/**
		 * Clearing the input map on deactivation stops this dialog's hot keys from reacting while
		 * another window is active.
		 */
		public void windowDeactivated(WindowEvent e) {
			// Restores the global keypad state saved on activation, whether this window had
			// switched it off or not.
			FloatingKeypad.setEnabled(floatingKeypadEnabled);
			clearInputMap();
		}

		public void windowOpened(WindowEvent e) {
			// Lookup lists are loaded off the event thread when the window opens. The results are
			// applied in the hook.
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					return fetchLookupData();
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					applyLookupResult(result);
				}
			});
			worker.start();
		}
	}

	/**
	 * Runs on the worker thread. It returns the RecordSet array that applyLookupResult receives in
	 * the hook, and it also assigns the parameter fields read there.
	 */
	private Object fetchLookupData() throws Exception {
		// Slots are fixed by position, and applyLookupResult reads them by the same indexes: 0
		// circles, 3 boolean codes, 5 return way, 6 delivery way, 7 settlement way, 8 external
		// system ids. Slots 1, 2, 4 and 9 are filled but not read there.
		RecordSet[] results = new RecordSet[10];

		// Each helper call fetches one list in turn. An exception from any of them ends the whole
		// load.
		results[1] = ColorHelper.getRecordSet();
		results[2] = SpecHelper.getRecordSet();
		results[3] = SysCodeHelper.getRecordSet("BOOLEAN");
		results[4] = BrandHelper.getRecordSet();
		results[5] = SysCodeHelper.getRecordSet("CUO_RTN_WAY");
		results[6] = SysCodeHelper.getRecordSet("CUO_DELIV_WAY");
		results[7] = SysCodeHelper.getRecordSet("CUO_STL_WAY");
		results[8] = SysCodeHelper.getRecordSet("EX_SYS_ID");
		results[9] = PaymentModeHelper.getRecordSet();

		// Deletions in the loop below act on the cloned set returned by clone.
		RecordSet rccSet = (RecordSet) RetailCircleHelper.getJoinedRecordSet()
				.clone();
		RetailCircle circle = new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(RetailCircle.class);
		VariantHolder shopHolder = new VariantHolder();

		shopHolder.value = new TransientRecordSet();

		VariantHolder errorHolder = new VariantHolder();

		// shopId comes from the "SHOP_ID" parameter passed to input. A false return throws with
		// the server's error text.
		if (!circle.listByShop(shopId, shopHolder, errorHolder)) {
			throw new Exception((String) errorHolder.value);
		}

		RecordSet shopRecordSet = (RecordSet) shopHolder.value;

		// The list is walked backwards so that deleting a row does not shift the indexes still to
		// be visited. Only circles that the current shop belongs to are kept.
		for (int k = rccSet.recordCount() - 1; k >= 0; k--) {
			// Trace: circles A, B and C with a shop list holding A and C. k=2 finds C and keeps
			// it, k=1 misses B and deletes it, k=0 keeps A, leaving A and C.
			int locateIndex = shopRecordSet.locate(0, "RCC_ID", rccSet
					.getRecord(k).getField("RCC_ID").getString(),
					32);

			if (locateIndex < 0) {
				rccSet.delete(k);
			}
		}

		results[0] = rccSet;
		// These parameters are read on the worker thread. The phone validators skip matching while
		// telRule and mobileRule are still empty.
		mandatoryFields = SysParameterHelper.getValue("CUO_MANDATORY_FIELDS");
		// An empty rule string disables the matching validator, so until these values arrive the
		// phone fields accept any text.
		telRule = SysParameterHelper.getValue("TELEPHONE_NUMBER_MATCHING_RULE");
		mobileRule = SysParameterHelper.getValue("MOBILE_PHONE_NUMBER_MATCHING_RULE");
		
		// The parameter is parsed as a patterned code table, looked up with the key "CUO", and the
		// entry is turned into a boolean.
		PatternedCodeTable pct = new PatternedCodeTable(SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED"));
		addressManualDisabled = BoolStr.getBoolean(pct.get(new String[] { "CUO" },
				null));

		return results;
	}

	/**
	 * Runs in the worker's hook once fetchLookupData returns. The lists must be loaded before the
	 * combo is preselected and the row defaults are set, because the pick lists read those data
	 * sets.
	 */
	private void applyLookupResult(Object result) {
		RecordSet[] results = (RecordSet[]) result;

		// The slot numbers must match those written in fetchLookupData.
		DataSetHelper.loadFromRecordSet(rccDataSet, results[0]);
		DataSetHelper.loadFromRecordSet(codeDataSet, results[3]);
		DataSetHelper.loadFromRecordSet(rtnWayDataSet, results[5]);
		DataSetHelper.loadFromRecordSet(delivWayDataSet, results[6]);
		DataSetHelper.loadFromRecordSet(stlWayDataSet, results[7]);
		DataSetHelper.loadFromRecordSet(exSysIdDataSet, results[8]);
		// A row with an empty CODE is appended after loading, so the external system id list also
		// offers an empty choice.
		exSysIdDataSet.insertRow(false);
		exSysIdDataSet.setString("CODE", "");
		exSysIdDataSet.post();
		
		// When manual address editing is disabled for "CUO", the postcode, province, city,
		// district and address fields are made read-only, and awareComponents records them as
		// disabled.
		if (addressManualDisabled) {
			for (DataSetAware aware : new DataSetAware[] { custPstdField,
					custPvnField, custCtyField, custDistField, custAddrField }) {
				DataSetHelper.enableDataAwareComponent(aware, false);
				awareComponents.put(aware, false);
				DataSetHelper.enableDataAwareComponent(aware, false);
			}
		}

		if (mandatoryFields != null
				&& mandatoryFields.length() > 0) {
			// Maps column names in the mandatory list to their labels. For example,
			// "CUST_ID;FWDR_ID" colours custNumLabel and fwdrNumLabel.
			Object[][] fieldLabels = { { "CUST_ID", custNumLabel },
					{ "CARD_NUM", this.cardNumLabel },
					{ "EXPD_DATE", this.expdDateLabel },
					{ "REQD_DATE", this.reqdDateLabel },
					{ "DELIV_WAY", this.delivWayLabel },
					{ "RTN_WAY", this.rtnWayLabel },
					{ "FCH_SHOP_ID", this.fchShopNumLabel },
					{ "FWDR_ID", this.fwdrNumLabel },
					{ "CIV_CNT", this.civCntLabel },
					{ "STL_WAY", this.stlWayLabel },
					{ "CIV_TITLE", this.civTitleLabel },
					{ "CUST_PSTD", this.custPstdLabel },
					{ "CUST_PVN", this.custPvnLabel },
					{ "CUST_ADDR", this.custAddrLabel },
					{ "CUST_COM", this.custComLabel },
					{ "CUST_CTY", this.custCtyLabel },
					{ "CUST_DIST", this.custDistLabel },
					{ "CUST_NAME", this.custNameLabel },
					{ "CUST_TEL_NUM", this.custTelNumLabel },
					{ "CUST_MBL_NUM", this.custMblNumLabel } };
			// The map turns the pair table into name-to-label lookups for the loop below.
			HashMap<String, JLabel> fieldLabelMap = new HashMap<String, JLabel>();

			for (int k = 0; k < fieldLabels.length; k++) {
				fieldLabelMap.put(fieldLabels[k][0].toString(), (JLabel) fieldLabels[k][1]);
			}

			// Labels of the configured mandatory columns are shown in the caption colour. Names
			// with no entry in the label table are ignored.
			for (String field : mandatoryFields.split(";")) {
				if (field.length() == 0) {
					continue;
				}

				if (fieldLabelMap.containsKey(field)) {
					fieldLabelMap.get(field).setForeground(
							SystemColor.activeCaption);
				}
			}
		}

		// The first allowed circle is preselected when at least one exists.
		if (rccDataSet.rowCount() > 0) {
			// Selecting the first circle happens before the initial record is loaded, so values
			// from a supplied record are applied after this default.
			rccComboBox.setSelectedIndex(0);
		}

		// Pack again now that the combos have items and some labels have new colours.
		pack();

		// A new order defaults ALLOC_INVD to "T" and takes the session OWNER_ID as its unit. An
		// existing record is loaded as given.
		if (initialRecord == null) {
			orderDataSet.setString("ALLOC_INVD", "T");
			// The session OWNER_ID becomes the order's UNIT_ID. Fetch shop lookups and the
			// default-shop step in validateRow search under it.
			orderDataSet.setBigDecimal("UNIT_ID", (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
		} else {
			// An existing order's values come from the supplied record.
			DataSetHelper.loadRowFromRecord(orderDataSet, initialRecord);
		}

		// With no customer key, the customer ids are cleared. Customer text fields are blanked
		// only for a new order, so text already present in a supplied record is kept.
		if (custKey == null) {
			orderDataSet.setAssignedNull("CUST_ID");
			orderDataSet.setAssignedNull("CUST_OWNER_ID");

			if (initialRecord == null) {
				fillCustomerFields((Record) null);
			}
		} else {
			// custKey is expected to be an Object[] of two BigDecimals: the customer id first,
			// then the owner id.
			BigDecimal id0 = (BigDecimal) ((Object[]) custKey)[0];
			// Trace: loaded ids 5 and 1 with custKey {5, 1} start no fetch. custKey {6, 1}
			// replaces CUST_ID and starts the search.
			BigDecimal id1 = (BigDecimal) ((Object[]) custKey)[1];

			// A customer key that differs from the loaded ids replaces them and starts a
			// background customer fetch to refresh the customer fields.
			if (orderDataSet.isNull("CUST_ID")
					|| (orderDataSet.getBigDecimal("CUST_ID").compareTo(id0) != 0)
					|| (orderDataSet.getBigDecimal("CUST_OWNER_ID").compareTo(id1) != 0)) {
				orderDataSet.setBigDecimal("CUST_ID", id0);
				orderDataSet.setBigDecimal("CUST_OWNER_ID", id1);
				// The search is started by calling actionPerformed directly with a synthetic
				// event. It installs its own worker and hook on the shared worker and starts it.
				searchAction.actionPerformed(new ActionEvent(searchAction,
						0, (String) searchAction
								.getValue(Action.ACTION_COMMAND_KEY)));
			}
		}
	}

	/**
	 * Bound to the "^T" hot key and to the hint checkbox.
	 */
	private class HintSwitchAction extends AbstractAction {
		HintSwitchAction() {
			super(DataModel.getDefault().getCaption("PROMPT"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"PROMPT"));
		}

		/**
		 * Visibility is taken from the checkbox's current selection, and the pack that follows
		 * resizes the dialog for the hint panel.
		 */
		public void actionPerformed(ActionEvent e) {
			hintPanel.setVisible(hintCheckBox.isSelected());
			RetailOrderInputDialog.this.pack();
		}
	}

	/**
	 * Bound to "HM" (F7 by default). It returns focus to the circle combo at the top left of the
	 * form.
	 */
	private class HomeAction extends AbstractAction {
		HomeAction() {
			super(DataModel.getDefault().getCaption("HOME"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"HOME"));
		}

		public void actionPerformed(ActionEvent e) {
			rccComboBox.requestFocusInWindow();
		}
	}

	/**
	 * Fetches the customer named by custKey off the event thread. It is not in the hot-key table
	 * and is started from applyLookupResult.
	 */
	private class SearchAction extends AbstractAction {
		SearchAction() {
			super(DataModel.getDefault().getCaption("SEARCH"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"SEARCH"));
		}

		public void actionPerformed(ActionEvent e) {
			// Replacing the worker and hook here overrides what windowOpened installed on the same
			// worker.
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					VariantHolder errorHolder = new VariantHolder();
					VariantHolder resultHolder = new VariantHolder();

					try {
						Customer customer = new RMIProxy(Consumer.getDefaultConsumer()
								.getSession()).newStub(Customer.class);

						// Slot 0 of the three-slot holder receives the customer records.
						resultHolder.value = new RecordSet[] { new RecordSet(),
								null, null };

						// A failed lookup returns null, and the hook then leaves the fields
						// unchanged. A RemoteException is rethrown unchecked with its message.
						if (!customer.get(custKey, resultHolder, errorHolder)) {
							return null;
						}

						return ((RecordSet[]) resultHolder.value)[0]
								.getRecord(0);
					} catch (RemoteException re) {
						// Only the message of the RemoteException is kept in the unchecked
						// exception.
						throw new RuntimeException(re.getMessage());
					}
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// The hook removes itself, so a later worker run does not refill the customer
					// fields.
					worker.setHook(null);

					// A null result, from a failed lookup, leaves the customer fields as they are.
					if (result != null) {
						fillCustomerFields((Record) result);
						// Moving focus to the confirm button lets Enter confirm at once through
						// its WHEN_FOCUSED binding.
						confirmButton.requestFocusInWindow();
					}
				}
			});
			worker.start();
		}
	}

	/**
	 * Reached from the confirm button, from Enter while that button has focus, and from the "CF"
	 * hot key (F9 by default).
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CONFIRM"));
		}

		public void actionPerformed(ActionEvent e) {
			// Confirm is ignored while a background load is running, so a half-loaded order cannot
			// be returned.
			if (!worker.isIdle()) {
				return;
			}

			// Posting runs the edit listener's row validation. A thrown exception stops the
			// confirmation before dispose.
			orderDataSet.post();

			// With no row in the data set, confirming returns null just as cancelling does.
			if (orderDataSet.rowCount() == 0) {
				result = null;
			} else {
				// The record format is built from the data set's column metadata, so the returned
				// Record has one field per orderDataSet column.
				RecordFormat recordFormat = new RecordFormat("@");

				DataSetHelper.saveMetaToRecordFormat(orderDataSet, recordFormat);

				// The DataRow is built with orderDataSet's columns and is filled from the current
				// row before being saved into the Record.
				DataRow row = new DataRow(orderDataSet);

				result = new Record(recordFormat);
				orderDataSet.getDataRow(row);
				DataSetHelper.saveRowToRecord(row, result);
			}

			// dispose ends the modal wait in input, which then returns result.
			dispose();
		}
	}

	/**
	 * Reached from the cancel button, from Enter while that button has focus, and from the "ES"
	 * hot key (ESC by default).
	 */
	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CANCEL"));
		}

		/**
		 * Closing through the title bar bypasses this action. JDialog's default close operation
		 * only hides the window, so result keeps whatever value it had, which is null unless
		 * confirm ran.
		 */
		public void actionPerformed(ActionEvent e) {
			result = null;
			dispose();
		}
	}

	/**
	 * Attached to the customer number field.
	 */
	private class CustNumMouseListener extends MouseAdapter {
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2) {
				// The customer detail view opens on a double click only when an order row exists
				// and has a customer id.
				if (orderDataSet.getRowCount() <= 0) {
					return;
				}

				if (orderDataSet.isNull("CUST_ID")) {
					return;
				}

				// The customer key is passed in the same id-then-owner order that custKey uses.
				SysPersonnelHelper.showByKey(RetailOrderInputDialog.this, "CU",
						new Object[] { orderDataSet.getBigDecimal("CUST_ID"),
								orderDataSet.getBigDecimal("CUST_OWNER_ID") });
			}
		}
	}

	/**
	 * Row-level checks run before the single order row is added or updated: the circle is
	 * required, some flags get defaults, freight and fetch shop rules are applied, then the
	 * configured mandatory columns are checked.
	 */
	private void validateRow(ReadWriteRow row) throws Exception {
		// The row passed in is orderDataSet itself, because the edit listener is registered only
		// on that data set. An empty RCC_ID stops the post and points at the circle combo.
		if (row.getString("RCC_ID").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("RCC_ID"),
					rccComboBox);
		}

		// ALLOC_INVD, CIV_REQD and FREE_PSTG default to "T" when left blank. ALLOC_INVD is tested
		// for an empty string, while the other two are tested for null.
		if (row.getString("ALLOC_INVD").length() == 0) {
			// Trace: ALLOC_INVD "" becomes "T", and CIV_REQD null becomes "T". A CIV_REQD of "" is
			// not null and is left as it is.
			row.setString("ALLOC_INVD", "T");
		}

		if (row.isNull("CIV_REQD")) {
			row.setString("CIV_REQD", "T");
		}

		if (row.isNull("FREE_PSTG")) {
			row.setString("FREE_PSTG", "T");
		}

		// Free postage ("T") always forces FREIGHT to null. Otherwise a freight amount is
		// required.
		if (row.getString("FREE_PSTG").equals("T")) {
			// Trace: FREE_PSTG "F" with FREIGHT null throws a required-column error that points at
			// freightField. FREE_PSTG "T" clears any freight that was typed.
			row.setAssignedNull("FREIGHT");
		} else if (row.isNull("FREIGHT")) {
			throw new ColumnRequiredException(row.getColumn("FREIGHT"),
					freightField);
		}

		// With delivery way "S" and no fetch shop chosen, the order's own shop is used as the
		// default. Its record is cached as the picker does, so the shop number's validation takes
		// it without a second lookup.
		if (!row.isNull("DELIV_WAY") && row.getString("DELIV_WAY").equals("S")
				&& row.isNull("FCH_SHOP_NUM")) {
			// The order's own shop is looked up by UNIT_ID and shopId among "SM;SS" units. A false
			// return aborts the post with the server's message.
			VariantHolder unitHolder = new VariantHolder();
			VariantHolder errorHolder = new VariantHolder();

			unitHolder.value = new TransientRecordSet();
			if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
					SysOwnerUnit.class).get(row.getBigDecimal("UNIT_ID"), shopId,
					"SM;SS", unitHolder, errorHolder)) {
				throw new Exception((String) errorHolder.value);
			}

			// Only the first returned unit is used.
			fchShopRecord = ((RecordSet) unitHolder.value).getRecord(0);
			row.setString("FCH_SHOP_NUM", fchShopRecord.getField("UNIT_NUM").getString());
		}

		// The mandatory list is a ";"-separated list of column names, for example
		// "CUST_ID;FWDR_ID". Empty entries and names that are not columns of the order are
		// skipped. A string value that is only blank counts as missing.
		if (mandatoryFields != null
				&& mandatoryFields.length() > 0) {
			// Trace with "CUST_ID;;FWDR_ID": the empty middle entry is skipped, and CUST_ID and
			// FWDR_ID are each checked in turn, so the first missing one raises the error.
			for (String field : mandatoryFields.split(";")) {
				if (field.length() == 0) {
					continue;
				}

				// hasColumn returns null for a name that is not a column, and such names are
				// passed over.
				if (orderDataSet.hasColumn(field) == null) {
					continue;
				}

				// && binds tighter than ||, so a column counts as missing when it is null, or when
				// it is a string column whose trimmed text is empty. For example, CUST_NAME "  "
				// fails and CIV_CNT null fails.
				if (orderDataSet.isNull(field) || orderDataSet.getColumn(field).getDataType() == Variant.STRING
						&& orderDataSet.getString(field).trim().equals("")) {
					// When several components are bound to one column, the one chosen depends on
					// HashMap iteration order.
					DataSetAware block = null;

					// The first registered data-aware component bound to the missing column is
					// passed along, so the error can focus it. If none is found, null is passed.
					for (DataSetAware a : awareComponents.keySet()) {
						if (a instanceof ColumnAware
								&& ((ColumnAware) a).getColumnName() != null
								&& ((ColumnAware) a).getColumnName().equals(
										field) && a instanceof Component) {
							block = a;
							break;
						}
					}

					// The error names the column and the component to focus, which may be null.
					throw new ColumnRequiredException(row.getColumn(field),
							(Component) block);
				}
			}
		}
	}

	/**
	 * Although it is declared last, this field is initialised before the constructor body runs
	 * init. The Boolean values are the enabled states recorded by listDataAwareComponents and
	 * applyLookupResult.
	 */
	private HashMap<DataSetAware, Boolean> awareComponents = new HashMap<DataSetAware, Boolean>();
	/**
	 * Written on the worker thread in fetchLookupData and read in applyLookupResult. When true,
	 * the five address fields are disabled.
	 */
	private boolean addressManualDisabled = false;
}
