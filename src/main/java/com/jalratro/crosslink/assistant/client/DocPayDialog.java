/*
 * Shows a modal dialog that collects one or more payment lines against a settlement amount and
 * writes them into a StorageDataSet the caller supplies. The static settle methods build the
 * dialog, choose gathering or refund mode from the sign of the amount, clamp the amount and block
 * in setVisible. When the window opens, a worker runs loadSettings and hands its record sets to
 * loadPayData, which fills the combos and normalizes any lines already present. Each entered
 * amount goes through addPaymentEntry, which validates card-based modes over RMI, merges or
 * inserts lines and calls recalcTotals to check for overpayment and work out change in
 * summaryDataSet. Confirm appends the change line and restores refund signs, and settle then
 * returns the settled flag.
 */
package com.jalratro.crosslink.assistant.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.customer.document.intf.DepositAccount;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.client.FloatingKeypad;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.CustomerDisplay;
import com.jalratro.workbench.device.CustomerDisplayFactory;
import com.jalratro.workbench.device.MisPos;
import com.jalratro.workbench.device.MisPosFactory;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.ElementList;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * This class represents the input screen for a payment record set.
 */
public class DocPayDialog extends JDialog {

	/**
	 * Default constructor.
	 */
	public DocPayDialog() {
		// Creates an ownerless dialog; settle falls back to this when the invoker has no Dialog or
		// Frame ancestor.
		initialize();
	}

	/**
	 * Convenience constructor based on the owner dialog.
	 * @param owner the owner dialog
	 */
	public DocPayDialog(Dialog owner) {
		super(owner);
		initialize();
	}
	
	/**
	 * Convenience constructor based on the owner frame.
	 * @param owner the owner frame
	 */
	public DocPayDialog(Frame owner) {
		super(owner);
		initialize();
	}
	
	/**
	 * Loads the settings for the Counter Payment Dialog.
	 * @return a record set array with four elements: the payment mode record
	 * set, the currency type record set, the customer service scope record set
	 * and the deposit service scope record set.
	 * @throws Exception if there is an error
	 */
	private Object loadSettings() throws Exception {
		// Runs as the worker task started in windowOpened, and its array becomes loadPayData's
		// argument, so the index order is a contract: 0 pay modes, 1 currencies, 2 customer
		// service scope, 3 deposit service scope. Besides the array, it fills the configuration
		// fields that the rest of the dialog reads.
		RecordSet[] recordSets = new RecordSet[4];
		
		recordSets[0] = PaymentModeHelper.getRecordSet();
		recordSets[1] = CurrencyHelper.getRecordSet();
		// settleBaseValue is assigned by settle before the dialog is shown, so it is set by the
		// time this runs; the shorter settle overloads leave it null.
		recordSets[2] = CustomerServiceScopeHelper.getRecordSet(null, settleBaseValue,
				CustomerServiceScopeHelper.BUSINESS_CUSTOMER);
		recordSets[3] = CustomerServiceScopeHelper.getRecordSet(null, settleBaseValue,
				CustomerServiceScopeHelper.BUSINESS_DEPOSIT);
		
		homeCurrencyCode = SysParameterHelper.getValue("HOME_CURRENCY_CODE");
		pointCurrencyCode = SysParameterHelper.getValue("POINT_CURRENCY_CODE");
		egcPayModeCode = SysParameterHelper.getValue("EGC_PAY_MODE_CODE");
		pointPayModeCode = SysParameterHelper.getValue("POINT_PAY_MODE_CODE");

		// DEPOSIT_PAY_MODE_CODE holds "code=typeA+typeB;code2" entries, and each listed code
		// counts as a deposit pay mode. A code without "=" maps to null, which addPaymentEntry
		// treats as no restriction on deposit account type. For example, "D1=A+B;D2" gives
		// {D1:"A+B", D2:null}. Blank codes are skipped.
		for (String modePair : SysParameterHelper.getValue("DEPOSIT_PAY_MODE_CODE").split(";")) {
			String[] modeValues = modePair.split("=");
			String modeCode = modeValues[0].trim();
			if (modeCode.length() != 0)
				depositPayModes.put(modeCode, (modeValues.length >= 2) ? modeValues[1].trim() : null);
		}

		// Entries have the form "code=mode", and the mode is upper-cased. Entries without a value
		// are dropped. updateFieldStates only checks for the value "SP", which makes the card
		// number editable and the amount read-only.
		for (String modePair : SysParameterHelper.getValue("DEPOSIT_PAYMENT_INPUT_MODE").split(";")) {
			String[] modeValues = modePair.split("=");
			String modeCode = modeValues[0].trim();
			if (modeCode.length() == 0 || modeValues.length < 2) continue;
			depositInputModes.put(modeCode, modeValues[1].trim().toUpperCase());
		}
		
		defaultPayModeCode = SysParameterHelper.getValue("DEFAULT_PAY_MODE_CODE");
		
		// When true, point payments may be split by brand as "total@brand=amount;..." and lines
		// are keyed by brand in SWF_NUM.
		brandControl = BoolStr.getBoolean(SysParameterHelper.getValue("CUSTOMER_BRAND_CONTROL"));
		
		// A missing or non-numeric parameter leaves pointExchangeRate null, and loadPayData then
		// takes the point currency's EXCH_RATE instead.
		try {
			pointExchangeRate = new BigDecimal(SysParameterHelper
					.getValue("POINT_EXCHANGE_RATE"));
		} catch (Exception e) {
		}
		
		pointEncashFormula = SysParameterHelper.getValue("POINT_ENCASH_FORMULA");
		
		// A non-blank PNT_ENC_FML option overrides the system encash formula; a blank or null
		// option keeps the system value.
		if (options != null && options.containsKey("PNT_ENC_FML")) {
			Object ptefo = options.get("PNT_ENC_FML");
			
			if (ptefo != null) {
				String expr = ptefo.toString().trim();
				
				if (expr.length() > 0)
					pointEncashFormula = expr;
			}
		}
		
		// The trailing ';' means every code, including the last, ends with the delimiter, so
		// callers test membership with indexOf(code + ';'); for example, "CC;BANK" becomes
		// "CC;BANK;".
		externalPayModeCodes = SysParameterHelper.getValue("EXTERNAL_PAY_MODE_CODES") + ';';

		negativePointAllowed = BoolStr.getBoolean(SysParameterHelper
				.getValue("NEGATIVE_POINT_ALLOWED"));
		
		cardNumRequiredForExternal = BoolStr.getBoolean(SysParameterHelper
				.getValue("CARD_NUMBER_REQUIRED_WHEN_EXTERNAL_PAYING"));
		
		// Each entry of the form "payModeCode=deviceName" creates a device through MisPosFactory,
		// keyed by pay mode code. Having a key in misPosDevices is what marks a pay mode as
		// device-backed everywhere else. Every entry must contain '=' for pair[1] to exist.
		misPosFormula = SysParameterHelper.getValue("MIS_POS_PAY_MODE_FORMULA");
		
		if (!misPosFormula.trim().equals("")) {
			String[] mfPairs = misPosFormula.split(";");
			
			misPosDevices.clear();
			
			for (int i = 0; i < mfPairs.length; i++) {
				String[] pair = mfPairs[i].split("=");
				MisPos mispos = MisPosFactory.getDevice(pair[1]);
				
				misPosDevices.put(pair[0], mispos);
			}
		}
		
		// Looked up by pay mode code in PayValFieldKeyAdapter; a true result tells the card reader
		// dialog that manual card number input is forbidden.
		manualInputForbiddenTable = new PatternedCodeTable(SysParameterHelper
				.getValue("DEPOSIT_CARD_NUMBER_MANUAL_INPUT_FORBIDDEN"));

		return recordSets;
	}
	
	/**
	 * Loads the payment data to the Counter Payment Dialog.
	 * @param data the payment data loaded from the <code>loadSettings</code>
	 * method
	 */
	private void loadPayData(Object data) {
		// Runs in the worker hook with the array from loadSettings. The EX_PAY_MODES option is
		// read as ';'-separated "code=typeA+typeB" entries. For deposit pay mode codes these
		// entries add excluded deposit account types, and the same list is also tested against
		// every pay mode code further down.
		ElementList exPayMutexList = null;
		
		if (options != null) {
			String mxPMTDStr = (String)options.get("EX_PAY_MODES");
			
			if ((mxPMTDStr != null) && (mxPMTDStr.length() > 0)) {
				exPayMutexList = new ElementList(';', mxPMTDStr);
				
				for (String elemStr : exPayMutexList.elements()) {
					String[] elemValues = elemStr.split("=");
					
					if (elemValues.length < 2 || !depositPayModes
							.containsKey(elemValues[0]))
						continue;
					
					// Appends to any earlier exclusions for the same code, using ';' as separator.
					// For example, "D1=A+B" followed by "D1=C" gives excludedDaTypes D1 = "A;B;C".
					String daTypesStr = excludedDaTypes.get(elemValues[0]);
					
					if (daTypesStr == null || daTypesStr.length() == 0)
						daTypesStr = "";
					else
						daTypesStr += ';';
					
					excludedDaTypes.put(elemValues[0], daTypesStr + elemValues[1]
					        .replace('+', ';'));
				}
			}
		}
		
		// The deletions and alias renames below act on this clone, not on element 0 of the array.
		RecordSet payModeRecordSet = (RecordSet)((RecordSet[])data)[0].clone();
		
		if (options != null) {
			// Walks backwards so that delete(i) does not shift rows not yet visited. An acceptance
			// option removes its mode only when it is present and Boolean false; an absent or null
			// option keeps the mode.
			for (int i = payModeRecordSet.recordCount() - 1; i >= 0; i--) {
				String pmtdCode = payModeRecordSet.getRecord(i).getField("PAY_MODE_CODE")
						.getString();
				
				if ((pmtdCode.equals(pointPayModeCode)
						&& options.get("PNT_ACPT") != null
							&& !(Boolean)options.get("PNT_ACPT"))
						|| (depositPayModes.containsKey(pmtdCode)
								&& options.get("DEP_ACPT") != null
									&& !(Boolean)options.get("DEP_ACPT"))
						|| (pmtdCode.equals(egcPayModeCode)
								&& options.get("EGC_ACPT") != null
									&& !(Boolean)options.get("EGC_ACPT"))
						|| (exPayMutexList != null && exPayMutexList
								.exist(pmtdCode)))
					payModeRecordSet.delete(i);
			}
		}
		
		// The caller's payModeSet acts as a whitelist: a mode whose id is not in it is removed,
		// and a non-empty PAY_MODE_ALIAS there replaces the displayed name.
		if (payModeSet != null) {
			for (int i = payModeRecordSet.recordCount() - 1; i >= 0; i--) {
				int index = payModeSet.locate(0, "PAY_MODE_ID", payModeRecordSet
						.getRecord(i).getField("PAY_MODE_ID").getNumber(), 0);
				
				if (index < 0)
					payModeRecordSet.delete(i);
				else {
					String modeAlias = payModeSet.getRecord(index)
							.getField("PAY_MODE_ALIAS").getString();
					
					if (modeAlias.length() > 0) 
						payModeRecordSet.getRecord(i).getField("PAY_MODE_NAME")
								.setString(modeAlias);
				}
			}
		}
		
		// payModeDataSet is the lookup that recalcTotals uses for the EX_PMTD, GIVE_CHG and FIXED
		// flags, and it is the pick-list source for the summary's pay mode name.
		DataSetHelper.loadFromRecordSet(payModeDataSet, payModeRecordSet);
		DataSetHelper.loadFromRecordSet(currencyDataSet, ((RecordSet[])data)[1]);
		
		Vector<CodeValue> paymentModes = new Vector<CodeValue>();
		
		payModeCodesById.clear();
		defaultPayModeIndex = -1;
		
		// Each combo item is CodeValue(id, name), and payModeCodesById maps the id back to the
		// code for every mode check. The default index is the last row whose code matches
		// DEFAULT_PAY_MODE_CODE, ignoring case. Otherwise it is 0 when any modes remain, or -1
		// when none do.
		for (int i = 0; i < payModeRecordSet.recordCount(); i++) {
			paymentModes.add(new CodeValue(payModeRecordSet.getRecord(i).getField(
					"PAY_MODE_ID").getNumber(), payModeRecordSet.getRecord(i).getField(
							"PAY_MODE_NAME").getString()));
			payModeCodesById.put(payModeRecordSet.getRecord(i).getField("PAY_MODE_ID")
					.getNumber(), payModeRecordSet.getRecord(i).getField(
							"PAY_MODE_CODE").getString());
			if (defaultPayModeCode.equalsIgnoreCase(payModeRecordSet.getRecord(i)
					.getField("PAY_MODE_CODE").getString()))
				defaultPayModeIndex = i;
		}
		
		if (defaultPayModeIndex < 0 && payModeRecordSet.recordCount() > 0)
			defaultPayModeIndex = 0;
		
		payModeCombo.setModel(new DefaultComboBoxModel<CodeValue>(paymentModes));
		
		RecordSet currencyRecordSet = ((RecordSet[])data)[1];
		
		currencyNames.clear();
		
		// Fills the name and exchange-rate maps by currency id and finds the home and point
		// currency ids by code. Because of the else-if, a point code equal to the home code sets
		// only homeCurrencyId, and the fallback below then copies it to pointCurrencyId.
		for (int i = 0; i < currencyRecordSet.recordCount(); i++) {
			BigDecimal currencyId = currencyRecordSet.getRecord(i).getField("CURR_ID")
					.getNumber();
			String currencyCode = currencyRecordSet.getRecord(i).getField("CURR_CODE")
					.getString();
			
			currencyNames.put(currencyId, currencyRecordSet.getRecord(i).getField(
					"CURR_NAME").getString());
			exchangeRates.put(currencyId, currencyRecordSet.getRecord(i).getField(
					"EXCH_RATE").getNumber());

			if (currencyCode.equals(homeCurrencyCode))
				homeCurrencyId = currencyId;
			else if (currencyCode.equals(pointCurrencyCode)) {
				pointCurrencyId = currencyId;
				
				if (pointExchangeRate == null)
					pointExchangeRate = currencyRecordSet.getRecord(i).getField(
							"EXCH_RATE").getNumber();
			}
		}
		
		if (pointCurrencyId == null)
			pointCurrencyId = homeCurrencyId;
		
		custUnitHierSet = ((RecordSet[])data)[2];
		daUnitHierSet = ((RecordSet[])data)[3];
		
		// While this flag is set, recalcTotals returns at once, so setting TTL_EXPD_VAL does not
		// run a check through the column listener before the lines are normalized.
		suppressRecalc = true;
		
		try {
			// The dialog works with non-negative amounts only; refund signs are put back by
			// ConfirmAction and CancelAction.
			summaryDataSet.setBigDecimal("TTL_EXPD_VAL", settleValue.abs());

			BigDecimal payVal = BigDecimal.ZERO;
				
			if (!payLines.isEmpty()) {
				payLines.first();
				
				for (int i = 0; i < payLines.rowCount(); i++) {
					if (payLines.getBigDecimal("ORG_PAY_VAL").signum() * settleValue
							.signum() < 0) {
						payLines.deleteRow();
						// the cursor already stands on the following row
						i--;
					} else {
						if (settleValue.compareTo(BigDecimal.ZERO) < 0) {
							payLines.setBigDecimal("ORG_PAY_VAL", payLines
									.getBigDecimal("ORG_PAY_VAL").negate());
							payLines.setBigDecimal("PAY_VAL", payLines
									.getBigDecimal("PAY_VAL").negate());
						}
						
						payLines.next();
					}
				}
				
				// Sums PAY_VAL after normalization. recalcTotals then runs with suppression lifted
				// to compute the change fields, and the sum is written to TTL_PAY_VAL afterwards.
				for (payLines.first();
						payLines.inBounds(); payLines.next())
					payVal = payVal.add(payLines.getBigDecimal("PAY_VAL"));
				
				suppressRecalc = false;
				recalcTotals();
			} else
				summaryDataSet.setBigDecimal("CHG_VAL", BigDecimal.ZERO);
			
			summaryDataSet.setBigDecimal("TTL_PAY_VAL", payVal);
		} finally {
			suppressRecalc = false;
		}
		
		// Pre-fills the remaining amount due. For example, expected 100 with 30 already paid shows
		// "70"; a fully paid or overpaid amount leaves the field blank.
		BigDecimal payVal = summaryDataSet.getBigDecimal("TTL_EXPD_VAL")
				.subtract(summaryDataSet.getBigDecimal("TTL_PAY_VAL"));
		
		if (payVal.compareTo(BigDecimal.ZERO) <= 0)
			payValField.setText("");
		else
			payValField.setText(payVal.abs().toString());
		
		// The customer display is optional; a device that fails to open is reported, and the
		// dialog carries on without it.
		try {
			String cdName = SysParameterHelper
					.getValue("COUNTER_CUSTOMER_DISPLAY_DEVICE").trim();
			
			if (cdName.length() > 0)
				customerDisplay = CustomerDisplayFactory.getDevice(cdName);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(),
					getTitle(), JOptionPane.ERROR_MESSAGE);
		}
		
		refreshCustomerDisplay(false);
		
		// Deferred to the event queue. If the combo already shows the default mode it is first
		// deselected, so that selecting it again produces a SELECTED item event and
		// PayModeComboListener fills the currency combo. homeAction then focuses the first field
		// that needs input.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				if (payModeCombo.getSelectedIndex() == defaultPayModeIndex)
					payModeCombo.setSelectedIndex(-1);
				if (defaultPayModeIndex < payModeCombo.getItemCount())
					payModeCombo.setSelectedIndex(defaultPayModeIndex);
				
				homeAction.actionPerformed(null);
			}
			
		});
	}
	
	/**
	 * Generates the summary message map for the customer display.
	 * @return the summary message map
	 */
	private HashMap<String, Object> buildSummaryMap() {
		// Sends the expected and paid totals, the two keys the customer display receives for the
		// summary.
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		map.put("TTL_EXPD_VAL", summaryDataSet.getBigDecimal("TTL_EXPD_VAL"));
		map.put("TTL_PAY_VAL", summaryDataSet.getBigDecimal("TTL_PAY_VAL"));
		
		return map;
	}
	
	/**
	 * Generates the paymentline message map for the customer display.
	 * @return the paymentline message map
	 */
	private HashMap<String, Object> buildPaymentLineMap() {
		// Reads from the row at the payLines cursor, so callers get the line they last posted or
		// moved to. It returns null for an empty set and leaves out null columns.
		if (payLines.isEmpty()) return null;
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		for (String column : new String[]{
				"PAY_MODE_NAME", "CURR_NAME", "ORG_PAY_VAL", "EXCH_RATE", "PAY_VAL"
				}) {
			if (!payLines.isNull(column)) {
				Variant srcVal = new Variant();
				
				payLines.getVariant(column, srcVal);
				
				if (!srcVal.isNull())
					map.put(column, srcVal.getAsObject());
			}
		}
		
		return map;
	}
	
	/**
	 * Generates the payment change message map for the customer display.
	 * @return the payment change message map
	 */
	private HashMap<String, Object> buildChangeMap() {
		// PAY_MODE_NAME and CURR_NAME come through the pick lists set up in buildUi, based on the
		// ids that recalcTotals writes into summaryDataSet.
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		map.put("PAY_MODE_NAME", summaryDataSet.getString("PAY_MODE_NAME"));
		map.put("CURR_NAME", summaryDataSet.getString("CURR_NAME"));
		map.put("CHG_VAL", summaryDataSet.getBigDecimal("CHG_VAL"));
		
		return map;
	}
	
	/**
	 * Refreshes the information on the customer display.
	 * @param change <code>true</code> to display the change; <code>false</code>
	 * to display the payment
	 */
	private void refreshCustomerDisplay(boolean change) {
		// Without a configured display this does nothing. The summary is resent when the device
		// reports that it can refresh summaries, or when no lines exist yet. Display exceptions
		// are ignored, so a display fault does not interrupt payment entry.
		if (customerDisplay == null) return;
		
		try {
			if (customerDisplay.paymentSummaryRefreshable()
					|| payLines.isEmpty())
				customerDisplay.displayPaymentSummary(buildSummaryMap());
			if (change) {
				customerDisplay.displayPaymentChange(buildChangeMap());
			} else {
				customerDisplay.displayPaymentLine(payLines.isEmpty() ?
						null : buildPaymentLineMap());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Initializes the user interface.
	 */
	private void initialize() {
		// The action fields are created by their initializers before this body runs, so buildUi
		// and buildHotKeys can attach them. UI build errors are only printed. buildHotKeys needs
		// the hint labels that buildUi creates, and the keypad stays hidden until settle decides
		// whether to use it.
		try {
			buildUi();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		hotKeySpec = SysParameterHelper.getValue("DOC_PAY_HOT_KEYS");
		buildHotKeys();
		registerHotKeyMaps();
		
		keypadFormula = SysParameterHelper.getValue("DOC_PAY_KEYPAD_FORMULA");
		keypadPanel.build(keypadFormula);
		keypadPanel.setVisible(false);
		pack();

		HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());
		addWindowListener(new WindowListener());
		
		// Tab order runs from the expected total through the inputs to the buttons; the policy
		// skips fields that are read-only or disabled at the time.
		Vector<Component> focusComponents = new Vector<Component>(8);
		
		focusComponents.add(settledValField);
		focusComponents.add(payModeCombo);
		focusComponents.add(currTypeCombo);
		focusComponents.add(cardNumField);
		focusComponents.add(payValField);
		focusComponents.add(deleteButton);
		focusComponents.add(confirmButton);
		focusComponents.add(cancelButton);
		
		MyOwnFocusTraversalPolicy focusTraversalPolicy =
			new MyOwnFocusTraversalPolicy(focusComponents);
		
		// Enter on a focused button runs its action, since the hot key set does not bind Enter.
		confirmButton.registerKeyboardAction(confirmAction, KeyStroke.getKeyStroke(
				KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
		deleteButton.registerKeyboardAction(deleteAction, KeyStroke.getKeyStroke(
				KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
		cancelButton.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(
				KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);

		setFocusTraversalPolicy(focusTraversalPolicy);
		
		// The card number field upper-cases what is typed.
		cardNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
	}

	/**
	 * Builds the UI.
	 * @throws Exception if there is an error
	 */
	private void buildUi()
			throws Exception {
		// summaryDataSet is an in-memory row that holds the expected total, paid total and chosen
		// change line. Columns without an explicit name are used below by the part after the dot,
		// such as PAY_MODE_ID. The listener on TTL_EXPD_VAL validates edits to the expected total
		// and recalculates.
		payModeDataSet = new StorageDataSet();
		currencyDataSet = new StorageDataSet();
		summaryDataSet = new StorageDataSet();

		Column column0 = new Column();
		
		column0.setModel("COL_MDL.VAL");
		column0.setColumnName("TTL_EXPD_VAL");
		column0.addColumnChangeListener(new SummaryDataSetTtlExpdValColumnChangeListener());

		Column column1 = new Column();
		
		column1.setModel("COL_MDL.VAL");
		column1.setColumnName("TTL_PAY_VAL");
		
		Column column2 = new Column();

		column2.setModel("PAY_MODE.PAY_MODE_ID");
		column2.setVisible(0);

		Column column3 = new Column();

		column3.setModel("PAY_MODE.PAY_MODE_NAME");
		// The pick list resolves PAY_MODE_NAME from payModeDataSet through the PAY_MODE_ID that
		// recalcTotals sets.
		column3.setPickList(new PickListDescriptor(payModeDataSet, new String[] {
				"PAY_MODE_ID"
				}, new String[] {"PAY_MODE_NAME"}, new String[] {"PAY_MODE_ID"},
				"PAY_MODE_NAME", true));

		Column column4 = new Column();

		column4.setModel("CURR_TYPE.CURR_ID");
		column4.setVisible(0);

		Column column5 = new Column();

		column5.setModel("CURR_TYPE.CURR_NAME");
		column5.setVisible(0);
		column5.setPickList(new PickListDescriptor(currencyDataSet, new String[] {
				"CURR_ID"
				}, new String[] {"CURR_NAME"}, new String[] {"CURR_ID"},
				"CURR_NAME", true));

		Column column6 = new Column();
		
		column6.setModel("COL_MDL.VAL");
		column6.setColumnName("CHG_VAL");
		
		Column column7 = new Column();
		
		column7.setModel("CARD.CARD_NUM");
		
		Column column8 = new Column();

		column8.setModel("CURR_TYPE.EXCH_RATE");
		// The exchange rate also has a currency pick list, but recalcTotals writes EXCH_RATE
		// directly from the chosen change line.
		column8.setPickList(new PickListDescriptor(currencyDataSet, new String[] {
				"CURR_ID"
				}, new String[] {"EXCH_RATE"}, new String[] {"CURR_ID"},
				"EXCH_RATE", true));
		
		Column column9 = new Column();
		
		column9.setModel("RLB_PAY.REF_NUM");
		
		Column column10 = new Column();
		
		column10.setModel("RLB_PAY.CARD_VALD");
		
		summaryDataSet.setColumns(new Column[] {column0, column1, column2, column3,
				column4, column5, column6, column7, column8, column9, column10});
		summaryDataSet.open();

		// The dialog is modal, so settle blocks in setVisible until dispose. The close box does
		// nothing by itself; windowClosing sends it through the cancel button, which may refuse to
		// close.
		setModal(true);
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		detailPanel = new JPanel();
		detailPanel.setBorder(new TitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("DETAIL_OF"),
					DataModel.getDefault().getCaption("PAYMENT")),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		detailPanel.setLayout(new BorderLayout());
		mainPanel.add(detailPanel, BorderLayout.CENTER);

		tableScrollPane = new TableScrollPane();
		detailPanel.add(tableScrollPane, BorderLayout.CENTER);

		payTable = new JdbTable();

		payTable.setName("payTable");
		payTable.setEditable(false);
		// Sizes the table as 15 row heights wide and 5 row heights tall.
		tableScrollPane.setPreferredSize(new Dimension(payTable.getRowHeight() * 15,
				payTable.getRowHeight() * 5));
		tableScrollPane.setViewportView(payTable);

		inputPanel = new JPanel();

		GridBagLayout gridBagLayout1 = new GridBagLayout();

		// Columns and rows of width 5 are margins and gaps; components sit in columns 1 and 2 on
		// rows 0, 2, 4 and 6.
		gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5};
		gridBagLayout1.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5};
		inputPanel.setLayout(gridBagLayout1);
		inputPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("INPUT"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		mainPanel.add(inputPanel, BorderLayout.SOUTH);

		payModeLabel = new JLabel();

		payModeLabel.setText(DataModel.getDefault().getLabel("PAY_MODE"));
		inputPanel.add(payModeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 
						0, 0), 0, 0));

		payModeCombo = new JComboBox<CodeValue>();

		payModeCombo.addKeyListener(new PayModeComboKeyAdapter());
		payModeCombo.addItemListener(new PayModeComboListener());
		inputPanel.add(payModeCombo, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));

		currTypeLabel = new JLabel();

		currTypeLabel.setText(DataModel.getDefault().getLabel("CURR_TYPE"));
		inputPanel.add(currTypeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));

		currTypeCombo = new JComboBox<CodeValue>();

		currTypeCombo.addKeyListener(new CurrTypeComboKeyAdapter());
		// An empty prototype keeps the combo's preferred width independent of its items, so the
		// horizontal fill decides its width.
		currTypeCombo.setPrototypeDisplayValue("");
		inputPanel.add(currTypeCombo, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));

		cardNumLabel = new JLabel();

		cardNumLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_NUM"));
		inputPanel.add(cardNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));

		cardNumField = new JTextField();

		cardNumField.addKeyListener(new CardNumFieldKeyAdapter());
		inputPanel.add(cardNumField, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));

		payValLabel = new JLabel();

		payValLabel.setText(resourceBundle.getString("LBL_GTHR_VAL"));
		inputPanel.add(payValLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));

		payValField = new JTextField();

		payValField.addKeyListener(new PayValFieldKeyAdapter());
		payValField.addFocusListener(new PayValFocusListener());
		inputPanel.add(payValField, new GridBagConstraints(2, 6, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));

		JPanel eastPanel = new JPanel();

		eastPanel.setLayout(new BorderLayout());
		getContentPane().add(eastPanel, BorderLayout.EAST);

		summaryPanel = new JPanel();

		summaryPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("SUMMARY"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

		GridBagLayout gridBagLayout0 = new GridBagLayout();
		
		gridBagLayout0.columnWidths = new int[] {5, 0, 5};
		gridBagLayout0.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5,
				0, 5, 0, 5, 0, 5, 0, 5};
		summaryPanel.setLayout(gridBagLayout0);
		eastPanel.add(summaryPanel, BorderLayout.WEST);

		settledValLabel = new JLabel();

		settledValLabel.setText(resourceBundle.getString("LBL_STL_VAL"));
		summaryPanel.add(settledValLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));

		// Bound to TTL_EXPD_VAL, so an edit here goes through the column listener's validate. It
		// is editable unless settle pins the amount.
		settledValField = new JdbTextField();

		settledValField.setForeground(SystemColor.textHighlight);
		settledValField.setDataSet(summaryDataSet);
		settledValField.setColumnName("TTL_EXPD_VAL");
		settledValField.setColumns(8);

		Font currFont = settledValField.getFont();
		settledValField.setFont(new Font(currFont.getName(), Font.BOLD,
				currFont.getSize() * 3));

		summaryPanel.add(settledValField, new GridBagConstraints(1, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
						new Insets(0, 0, 0, 0), 0, 0));

		payValSummaryLabel = new JLabel();

		payValSummaryLabel.setText(DataModel.getDefault().getLabel("RLB_PAY.PAY_VAL"));
		
		summaryPanel.add(payValSummaryLabel, new GridBagConstraints(1, 4, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, 
						new Insets(0, 0, 0, 0), 0, 0));

		totalPayField = new JdbTextField();

		totalPayField.setEditable(false);
		totalPayField.setDataSet(summaryDataSet);
		totalPayField.setColumnName("TTL_PAY_VAL");
		summaryPanel.add(totalPayField, new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));

		changePayModeLabel = new JLabel();

		changePayModeLabel.setText(DataModel.getDefault().getLabel("CHG_PAY_MODE"));
		summaryPanel.add(changePayModeLabel, new GridBagConstraints(1, 8, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));

		changePayModeField = new JdbTextField();

		changePayModeField.setEditable(false);
		changePayModeField.setDataSet(summaryDataSet);
		changePayModeField.setColumnName("PAY_MODE_NAME");
		summaryPanel.add(changePayModeField, new GridBagConstraints(1, 10, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		changeCurrLabel = new JLabel();

		changeCurrLabel.setText(DataModel.getDefault().getLabel("CHG_CURR_TYPE"));
		summaryPanel.add(changeCurrLabel, new GridBagConstraints(1, 12, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));

		changeCurrField = new JdbTextField();

		changeCurrField.setEditable(false);
		changeCurrField.setDataSet(summaryDataSet);
		changeCurrField.setColumnName("CURR_NAME");
		summaryPanel.add(changeCurrField, new GridBagConstraints(1, 14, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		changeValLabel = new JLabel();

		changeValLabel.setText(DataModel.getDefault().getLabel("RLB_PAY.CHG_VAL"));
		summaryPanel.add(changeValLabel, new GridBagConstraints(1, 16, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));

		changeValField = new JdbTextField();

		changeValField.setEditable(false);
		changeValField.setDataSet(summaryDataSet);
		changeValField.setColumnName("CHG_VAL");
		changeValField.setForeground(SystemColor.textHighlight);
		changeValField.setFont(new Font(currFont.getName(), Font.BOLD,
				currFont.getSize() * 3));
		summaryPanel.add(changeValField, new GridBagConstraints(1, 18, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		summaryFillerPanel = new JPanel();

		// The filler takes all spare vertical space, which pushes the summary rows to the top.
		summaryPanel.add(summaryFillerPanel, new GridBagConstraints(1, 19, 2, 1,
				1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new
						Insets(0, 0, 0, 0), 0, 0));

		hintPanel = new JPanel();

		GridBagLayout gridBagLayout3 = new GridBagLayout();

		gridBagLayout3.rowHeights = new int[] {0, 5};
		gridBagLayout3.columnWidths = new int[] {5, 0, 0, 5};
		hintPanel.setLayout(gridBagLayout3);
		hintPanel.setBorder(new TitledBorder(null,
				DataModel.getDefault().getCaption("PROMPT"),
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		eastPanel.add(hintPanel, BorderLayout.CENTER);
		
		// Filled with HTML lists by buildHotKeys: key names here and action descriptions in the
		// next label, line for line.
		hintKeysLabel = new JLabel();
		GridBagConstraints gridBagConstraints111 = new GridBagConstraints();
		gridBagConstraints111.gridx = 1;
		gridBagConstraints111.gridy = 0;
		gridBagConstraints111.anchor = GridBagConstraints.WEST;
		gridBagConstraints111.insets = new Insets(0, 0, 0, 0);
		gridBagConstraints111.fill = GridBagConstraints.HORIZONTAL;
		hintPanel.add(hintKeysLabel, gridBagConstraints111);
		
		hintActionsLabel = new JLabel();
		GridBagConstraints gridBagConstraints112 = new GridBagConstraints();
		gridBagConstraints112.gridx = 2;
		gridBagConstraints112.gridy = 0;
		gridBagConstraints112.anchor = GridBagConstraints.WEST;
		gridBagConstraints112.insets = new Insets(0, 0, 0, 0);
		gridBagConstraints112.fill = GridBagConstraints.HORIZONTAL;
		hintPanel.add(hintActionsLabel, gridBagConstraints112);
		keypadFillerPanel = new JPanel();
		GridBagConstraints gridBagConstraints113 = new GridBagConstraints();
		gridBagConstraints113.gridx = 1;
		gridBagConstraints113.gridy = 1;
		gridBagConstraints113.weighty = 1.0;
		gridBagConstraints113.anchor = GridBagConstraints.CENTER;
		gridBagConstraints113.fill = GridBagConstraints.NONE;
		gridBagConstraints113.gridwidth = 2;
		hintPanel.add(keypadFillerPanel, gridBagConstraints113);
		
		// Shown only when settle enables keypad mode, which also hides the button and hint panels.
		keypadPanel = new KeypadPanel();
		keypadPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("KEYPAD"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		eastPanel.add(keypadPanel, BorderLayout.EAST);
		
		buttonPanel = new JPanel();

		GridBagLayout gridBagLayout2 = new GridBagLayout();

		gridBagLayout2.rowHeights = new int[] {5, 0, 5};
		gridBagLayout2.columnWidths = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5};
		buttonPanel.setLayout(gridBagLayout2);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		deleteButton = new JButton();

		deleteButton.setAction(deleteAction);
		buttonPanel.add(deleteButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));

		spacerPanel = new JPanel();

		spacerPanel.setLayout(new BorderLayout());
		buttonPanel.add(spacerPanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));

		// Toggles the hint panel through hintSwitchAction and starts checked.
		hintCheckBox = new JCheckBox();

		buttonPanel.add(hintCheckBox, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 
						0, 0), 15, 0));
		hintCheckBox.setSelected(true);
		hintCheckBox.setAction(hintSwitchAction);
		
		confirmButton = new JButton();

		confirmButton.setAction(confirmAction);
		buttonPanel.add(confirmButton, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 
						0, 0), 0, 0));

		cancelButton = new JButton();

		cancelButton.setAction(cancelAction);
		buttonPanel.add(cancelButton, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 
						0, 0), 0, 0));
	}
	
	/**
	 * Initializes all the hot keys.
	 */
	private void buildHotKeys() {
		// DOC_PAY_HOT_KEYS holds "ID=keys" entries separated by ';'. Entries without '=' or with
		// nothing after it are skipped. For example, "CF=F10" binds confirm to F10.
		HashMap<String, String> hmap = new HashMap<String, String>();
		
		if (hotKeySpec != null) {
			for (String keymap : hotKeySpec.split(";")) {
				if (keymap.length() == 0 || keymap.indexOf('=') < 0
						|| keymap.indexOf('=') == keymap.length() - 1)
					continue;
				
				int seppos = keymap.indexOf('=');
				
				hmap.put(keymap.substring(0, seppos), keymap.substring(seppos + 1));
			}
		}
		
		// The identifiers pair by index with default keys and actions: HM→F7 home, CF→F9 confirm,
		// ES→ESC cancel, CL→F11 reset, DL→F12 delete, ^T→none hint switch.
		String[] idfs = new String[] {"HM", "CF", "ES", "CL", "DL", "^T"};
		String[] defs = new String[] {"F7", "F9", "ESC", "F11", "F12", null};
		Action[] acts = new Action[]{homeAction, confirmAction, cancelAction,
				resetAction, deleteAction, hintSwitchAction};
		StringBuffer keybuf = new StringBuffer("<HTML>");
		StringBuffer actbuf = new StringBuffer("<HTML>");
		
		for (int i = 0; i < idfs.length; i++) {
			String idf = idfs[i];
			String keys = hmap.get(idf);
			KeyStroke stroke = KeyStrokeHelper.buildKeyStroke(keys);
			
			// A configured key text that KeyStrokeHelper cannot parse leaves the action unbound,
			// with no fallback. Without any configuration the default is used, and ^T stays
			// unbound unless configured.
			if (stroke == null) {
				if (keys != null)
					continue;
				
				keys = defs[i];
				if (keys == null) continue;
				
				stroke = KeyStrokeHelper.buildKeyStroke(keys);
			}
			
			hotKeyStrokes.put(idf, stroke);
			// Every bound action adds one line to each hint label, so the two labels stay aligned
			// row by row.
			keybuf.append(keys + DataModel.getDefault().promptSymbol + "<BR>");
			actbuf.append(acts[i].getValue(Action.SHORT_DESCRIPTION) + "<BR>");
			hotKeyActions.put(idf, acts[i]);
		}
		
		keybuf.append("</HTML>");
		actbuf.append("</HTML>");
		hintKeysLabel.setText(keybuf.toString());
		hintActionsLabel.setText(actbuf.toString());
	}
	
	/**
	 * Registers the controlling maps for all the hot keys.
	 */
	private void registerHotKeyMaps() {
		// WHEN_IN_FOCUSED_WINDOW lets hot keys fire whichever child has focus. The identifier
		// string links each input map entry to its action map entry. windowActivated registers
		// them again.
		InputMap iptm = ((JComponent)getContentPane()).getInputMap(
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		for (String idf : hotKeyStrokes.keySet())
			iptm.put(hotKeyStrokes.get(idf), idf);

		ActionMap acmp = ((JComponent)getContentPane()).getActionMap();
		
		for (String idf : hotKeyActions.keySet())
			acmp.put(idf, hotKeyActions.get(idf));
	}
	
	/**
	 * Clears the hot key maps.
	 */
	private void clearInputMap() {
		((JComponent)getContentPane()).getInputMap().clear();
	}
	
	/**
	 * A helper method to call the pay method of the mis-pos interface directly.
	 * @param internalRow the payline internal row id
	 * @return <code>true</code> if payment succeeded; <code>false</code>
	 * otherwise
	 */
	private boolean payWithMisPos(long internalRow) {
		// Moves by internal row id, which stays stable across inserts and deletes, and finds the
		// device from the line's PAY_MODE_CODE. posParams is a field reused by every device call,
		// so keys from earlier calls remain in it.
		payLines.goToInternalRow(internalRow);
		
		MisPos device = (MisPos)misPosDevices.get(payLines.getString("PAY_MODE_CODE"));
		
		if (device == null) return false;
		
		posParams.put("PAY_VAL", payLines.getBigDecimal("ORG_PAY_VAL"));
		posParams.put("PAY_MODE_CODE", payLines.getString("PAY_MODE_CODE"));
		posParams.put("CUST_ID", custId);
		posParams.put("CUST_OWNER_ID", custOwnerId);
		posParams.put("OP_ENTER", operatorCode);
		
		if (options != null && options.containsKey("DETAIL_DS"))
			posParams.put("DETAIL_DS", options.get("DETAIL_DS"));
		
		// The device fills the pre-created map with its results and puts an error message in
		// exceptionHolder; on failure that message is shown and the caller deletes the line.
		VariantHolder returnValueHolder = new VariantHolder();
		
		returnValueHolder.value = new HashMap<String, Object>();
		
		VariantHolder exceptionHolder = new VariantHolder();
		
		if (!device.pay(posParams, returnValueHolder, exceptionHolder)) {
			JOptionPane.showMessageDialog(this, exceptionHolder.value, getTitle(),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		@SuppressWarnings("unchecked")
		HashMap<Object, Object> returnValue = (HashMap<Object, Object>)
				returnValueHolder.value;
		// The card, reference and SWF numbers the device returns are stored on the line;
		// DeleteAction and cancelMisPosPayment later match and send them.
		String cardNum = (String)returnValue.get("CARD_NUM");
		String refNum = (String)returnValue.get("REF_NUM");
		String pedNum = (String)returnValue.get("SWF_NUM");
		
		payLines.setString("CARD_NUM", cardNum);
		payLines.setString("REF_NUM", refNum);
		payLines.setString("SWF_NUM", pedNum);
		payLines.post();

		// The device may report amounts to book under other pay modes. They come either as a list
		// "MODECODE=amount;..." or as a single DDT_PAY_MODE_ID or DDT_PAY_MODE_CODE with
		// DDT_PAY_VAL. A code that resolves overrides the id, and entries with unknown codes or
		// unparsable amounts are dropped.
		ArrayList<BigDecimal[]> list = new ArrayList<BigDecimal[]>();
		String ddtPayList = (String)returnValue.get("DDT_PAY_LIST");
		
		if (ddtPayList != null && ddtPayList.length() > 0) {
			RecordSet rs = PaymentModeHelper.getRecordSet();
			
			for (String pay : ddtPayList.split(";")) {
				String[] paycp = pay.split("=");
				
				if (paycp.length != 2) continue;
				
				BigDecimal payModeId = null;
				BigDecimal amount = null;
				int row = rs.locate(0, "PAY_MODE_CODE", paycp[0], 0);
				
				if (row >= 0)
					payModeId = rs.getRecord(row).getField("PAY_MODE_ID").getNumber();
				
				try {
					amount = new BigDecimal(paycp[1]);
				} catch (Exception e) {
				}
				
				if (payModeId != null && amount != null)
					list.add(new BigDecimal[] {payModeId, amount});
			}
		} else {
			BigDecimal ddtPayModeId = (BigDecimal)returnValue.get("DDT_PAY_MODE_ID");
			String ddtPayModeCode = (String)returnValue.get("DDT_PAY_MODE_CODE");
			
			if (ddtPayModeCode != null) {
				RecordSet rs = PaymentModeHelper.getRecordSet();
				int row = rs.locate(0, "PAY_MODE_CODE", ddtPayModeCode, 0);
				
				if (row >= 0)
					ddtPayModeId = rs.getRecord(row).getField("PAY_MODE_ID").getNumber();
			}
			
			BigDecimal ddtPayVal = (BigDecimal)returnValue.get("DDT_PAY_VAL");
			
			if (ddtPayModeId != null && ddtPayVal != null)
				list.add(new BigDecimal[] {ddtPayModeId, ddtPayVal});
		}

		BigDecimal orgPayVal;
		BigDecimal currId, exchRate;
		
		// Each entry is taken off the current row's ORG_PAY_VAL, PAY_VAL is recomputed at 2
		// decimals, and a new line with the same currency, rate and card numbers is inserted for
		// the amount. For example, a 100 line at rate 1 with "CPN=20" becomes 80/80.00 plus a CPN
		// line of 20/20.00.
		for (int i = 0; i < list.size(); i++) {
			BigDecimal ddtModeId = list.get(i)[0];
			BigDecimal ddtPayVal = list.get(i)[1];
			
			orgPayVal = payLines.getBigDecimal("ORG_PAY_VAL");
			currId = payLines.getBigDecimal("CURR_ID");
			exchRate = payLines.getBigDecimal("EXCH_RATE");
			
			payLines.setBigDecimal("ORG_PAY_VAL", orgPayVal.subtract(ddtPayVal));		
			payLines.setBigDecimal("PAY_VAL", payLines.getBigDecimal(
					"ORG_PAY_VAL").multiply(exchRate).setScale(2, RoundingMode.HALF_UP));
			payLines.post();
			
			payLines.insertRow(false);
			payLines.setBigDecimal("LINE_NUM", payLines.getBigDecimal("MAX_LINE_NUM")
					.add(BigDecimal.ONE));
			payLines.setBigDecimal("PAY_MODE_ID", ddtModeId);
			payLines.setBigDecimal("CURR_ID", currId);
			payLines.setBigDecimal("ORG_PAY_VAL", ddtPayVal);
			payLines.setBigDecimal("EXCH_RATE", exchRate);
			payLines.setBigDecimal("PAY_VAL", ddtPayVal.multiply(exchRate).setScale(2,
					RoundingMode.HALF_UP));
			payLines.setString("CARD_NUM", cardNum);
			payLines.setString("REF_NUM", refNum);
			payLines.setString("SWF_NUM", pedNum);
			payLines.setString("CARD_VALD", "F");
			payLines.post();
		}
		
		device.needPrintBill();
		
		return true;
	}
	
	/**
	 * A helper method to call the cancel method of the mis-pos interface
	 * directly.
	 * @param row the payline row id
	 * @return <code>true</code> if payment cancellation succeeded;
	 * <code>false</code> otherwise
	 */
	private boolean cancelMisPosPayment(int row) {
		// Takes a row position rather than an internal id, because DeleteAction passes the table's
		// current row. It sends back the card, reference and SWF numbers recorded by the payment
		// and returns false when no device is mapped or the device refuses.
		payLines.goToRow(row);
		
		MisPos device = (MisPos)misPosDevices.get(payLines.getString("PAY_MODE_CODE"));
		
		if (device == null) return false;
		
		posParams.put("PAY_VAL", payLines.getBigDecimal("ORG_PAY_VAL"));
		posParams.put("CARD_NUM", payLines.getString("CARD_NUM"));
		posParams.put("REF_NUM", payLines.getString("REF_NUM"));
		posParams.put("SWF_NUM", payLines.getString("SWF_NUM"));
		posParams.put("PAY_MODE_CODE", payLines.getString("PAY_MODE_CODE"));
		posParams.put("CUST_ID", custId);
		posParams.put("CUST_OWNER_ID", custOwnerId);
		posParams.put("OP_ENTER", operatorCode);
		
		if (options != null && options.containsKey("DETAIL_DS"))
			posParams.put("DETAIL_DS", options.get("DETAIL_DS"));

		VariantHolder returnValueHolder = new VariantHolder();
		
		returnValueHolder.value = new HashMap<String, Object>();
		
		VariantHolder exceptionHolder = new VariantHolder();
		
		if (!device.cancel(posParams, returnValueHolder, exceptionHolder)) {
			JOptionPane.showMessageDialog(this, exceptionHolder.value, getTitle(),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		device.needPrintBill();
		
		return true;
	}
	
	/**
	 * A helper method to call the refund method of the mis-pos interface
	 * directly.
	 * @param internalRow the payline internal row id
	 * @return <code>true</code> if refund succeeded; <code>false</code>
	 * otherwise
	 */
	private boolean refundWithMisPos(long internalRow) {
		// Works like payWithMisPos but calls the device's refund. It also passes the sale and back
		// document identifiers from options; keys absent from options are passed as null.
		payLines.goToInternalRow(internalRow);
		
		MisPos device = (MisPos)misPosDevices.get(payLines.getString("PAY_MODE_CODE"));
		
		if (device == null) return false;
		
		posParams.put("PAY_VAL", payLines.getBigDecimal("ORG_PAY_VAL"));
		posParams.put("PAY_MODE_CODE", payLines.getString("PAY_MODE_CODE"));
		posParams.put("CUST_ID", custId);
		posParams.put("CUST_OWNER_ID", custOwnerId);
		posParams.put("OP_ENTER", operatorCode);
		
		if (options != null) {
			posParams.put("SL_DOC_TYPE", options.get("SL_DOC_TYPE"));
			posParams.put("SL_DOC_UNIT_ID", options.get("SL_DOC_UNIT_ID"));
			posParams.put("SL_DOC_NUM", options.get("SL_DOC_NUM"));
			
			posParams.put("BK_DOC_TYPE", options.get("BK_DOC_TYPE"));
			posParams.put("BK_DOC_UNIT_ID", options.get("BK_DOC_UNIT_ID"));
			posParams.put("BK_DOC_NUM", options.get("BK_DOC_NUM"));
			
			if (options.containsKey("DETAIL_DS"))
				posParams.put("DETAIL_DS", options.get("DETAIL_DS"));
		}

		VariantHolder returnValueHolder = new VariantHolder();
		
		returnValueHolder.value = new HashMap<String, Object>();
		
		VariantHolder exceptionHolder = new VariantHolder();
		
		if (!device.refund(posParams, returnValueHolder, exceptionHolder)) {
			JOptionPane.showMessageDialog(this, exceptionHolder.value, getTitle(),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		@SuppressWarnings("unchecked")
		HashMap<Object, Object> returnValue = (HashMap<Object, Object>)
				returnValueHolder.value;
		String cardNum = (String)returnValue.get("CARD_NUM");
		String refNum = (String)returnValue.get("REF_NUM");
		String pedNum = (String)returnValue.get("SWF_NUM");
		
		payLines.setString("CARD_NUM", cardNum);
		payLines.setString("REF_NUM", refNum);
		payLines.setString("SWF_NUM", pedNum);
		
		ArrayList<BigDecimal[]> list = new ArrayList<BigDecimal[]>();
		String ddtPayList = (String)returnValue.get("DDT_PAY_LIST");
		
		if (ddtPayList != null && ddtPayList.length() > 0) {
			RecordSet rs = PaymentModeHelper.getRecordSet();
			
			for (String pay : ddtPayList.split(";")) {
				String[] paycp = pay.split("=");
				
				if (paycp.length != 2) continue;
				
				BigDecimal payModeId = null;
				BigDecimal amount = null;
				int row = rs.locate(0, "PAY_MODE_CODE", paycp[0], 0);
				
				if (row >= 0)
					payModeId = rs.getRecord(row).getField("PAY_MODE_ID").getNumber();
				
				try {
					amount = new BigDecimal(paycp[1]);
				} catch (Exception e) {
				}
				
				if (payModeId != null && amount != null)
					list.add(new BigDecimal[] {payModeId, amount});
			}
		} else {
			BigDecimal ddtPayModeId = (BigDecimal)returnValue.get("DDT_PAY_MODE_ID");
			String ddtPayModeCode = (String)returnValue.get("DDT_PAY_MODE_CODE");
			
			if (ddtPayModeCode != null) {
				RecordSet rs = PaymentModeHelper.getRecordSet();
				int row = rs.locate(0, "PAY_MODE_CODE", ddtPayModeCode, 0);
				
				if (row >= 0)
					ddtPayModeId = rs.getRecord(row).getField("PAY_MODE_ID").getNumber();
			}
			
			BigDecimal ddtPayVal = (BigDecimal)returnValue.get("DDT_PAY_VAL");
			
			if (ddtPayModeId != null && ddtPayVal != null)
				list.add(new BigDecimal[] {ddtPayModeId, ddtPayVal});
		}

		BigDecimal orgPayVal;
		BigDecimal currId, exchRate;
		
		for (int i = 0; i < list.size(); i++) {
			BigDecimal ddtModeId = list.get(i)[0];
			BigDecimal ddtPayVal = list.get(i)[1];
			
			orgPayVal = payLines.getBigDecimal("ORG_PAY_VAL");
			currId = payLines.getBigDecimal("CURR_ID");
			exchRate = payLines.getBigDecimal("EXCH_RATE");
			
			payLines.setBigDecimal("ORG_PAY_VAL", orgPayVal.subtract(ddtPayVal));		
			payLines.setBigDecimal("PAY_VAL", payLines.getBigDecimal(
					"ORG_PAY_VAL").multiply(exchRate).setScale(2, RoundingMode.HALF_UP));
			payLines.post();
			
			payLines.insertRow(false);
			payLines.setBigDecimal("LINE_NUM", payLines.getBigDecimal("MAX_LINE_NUM")
					.add(BigDecimal.ONE));
			payLines.setBigDecimal("PAY_MODE_ID", ddtModeId);
			payLines.setBigDecimal("CURR_ID", currId);
			payLines.setBigDecimal("ORG_PAY_VAL", ddtPayVal);
			payLines.setBigDecimal("EXCH_RATE", exchRate);
			payLines.setBigDecimal("PAY_VAL", ddtPayVal.multiply(exchRate).setScale(2,
					RoundingMode.HALF_UP));
			payLines.setString("CARD_NUM", cardNum);
			payLines.setString("REF_NUM", refNum);
			payLines.setString("SWF_NUM", pedNum);
			payLines.setString("CARD_VALD", "F");
			payLines.post();
		}
		
		device.needPrintBill();
		
		return true;
	}

	/**
	 * A helper method to update the enabled states of all fields based on the
	 * current payment mode.
	 */
	private void updateFieldStates() {
		// A pay mode must be selected, because the selected item is cast without a check. EGC and
		// deposit modes request the home currency and point mode requests the point currency, both
		// with the combo locked. Other modes unlock the currency combo only when it offers more
		// than one entry.
		BigDecimal modeId = (BigDecimal)((CodeValue)payModeCombo
				.getSelectedItem()).code;
		String pmtdCode = payModeCodesById.get(modeId);
		
		if (pmtdCode.equals(egcPayModeCode)
				|| depositPayModes.containsKey(pmtdCode)) {
			currTypeCombo.setSelectedItem(homeCurrencyId);
			currTypeCombo.setEnabled(false);
		} else if (pmtdCode.equals(pointPayModeCode)) {
			currTypeCombo.setSelectedItem(pointCurrencyId);
			currTypeCombo.setEnabled(false);
		} else {
			currTypeCombo.setEnabled(currTypeCombo.getModel().getSize() > 1);
		}
		
		// A deposit mode with input mode "SP" reads the card number and derives the amount: the
		// card field is editable and the amount field read-only. External modes also get an
		// editable card field when CARD_NUMBER_REQUIRED_WHEN_EXTERNAL_PAYING is on. Otherwise the
		// card number comes from the card reader dialog.
		boolean spFlag = depositPayModes.containsKey(pmtdCode) && depositInputModes
				.containsKey(pmtdCode) && depositInputModes.get(pmtdCode).equals("SP");
		
		cardNumField.setEditable((cardNumRequiredForExternal
				&& externalPayModeCodes.indexOf(pmtdCode + ';') >= 0)
				|| spFlag);
		payValField.setEditable(!spFlag);
		deleteAction.setEnabled(payLines.rowCount() > 0);
	}
	
	/**
	 * Shows the payment dialog with the supplied settlement value.
	 * @param invoker the invoker component
	 * @param settleValue the settlement value
	 * @param upperLimit the upper limit
	 * @param lowerLimit the lower limit
	 * @param payModeSet the payment mode set
	 * @param payLines the payment line set to store the gathering result
	 * @return <code>true</code> if the input is confirmed; <code>false</code> if
	 * the input is cancelled
	 */
	public static boolean settle(Component invoker, BigDecimal settleValue,
			BigDecimal upperLimit, BigDecimal lowerLimit, RecordSet payModeSet,
					StorageDataSet payLines) {
		// Same as the full overload with no options and no settlement base.
		return settle(invoker, settleValue, upperLimit, lowerLimit, null,
				payModeSet, payLines);
	}
	
	/**
	 * Shows the payment dialog with the supplied settlement value.
	 * @param invoker the invoker component
	 * @param settleValue the settlement value
	 * @param upperLimit the upper limit
	 * @param lowerLimit the lower limit
	 * @param options the options
	 * @param payModeSet the payment mode set
	 * @param payLines the payment line set to store the gathering result
	 * @return <code>true</code> if the input is confirmed; <code>false</code> if
	 * the input is cancelled
	 */
	public static boolean settle(Component invoker, BigDecimal settleValue,
			BigDecimal upperLimit, BigDecimal lowerLimit,
					HashMap<String, Object> options, RecordSet payModeSet,
							StorageDataSet payLines) {
		// Same as the full overload with a null settlement base, which loadSettings passes on to
		// the service scope lookup.
		return settle(invoker, null, settleValue, upperLimit, lowerLimit,
				options, payModeSet, payLines);
	}

	/**
	 * Shows the payment dialog with the supplied settlement value.
	 * @param invoker the invoker component
	 * @param settleBase the settlement base value
	 * @param settleValue the settlement value
	 * @param upperLimit the upper limit
	 * @param lowerLimit the lower limit
	 * @param options the options
	 * @param payModeSet the payment mode set
	 * @param payLines the payment line set to store the gathering result
	 * @return <code>true</code> if the input is confirmed; <code>false</code> if
	 * the input is cancelled
	 */
	public static boolean settle(Component invoker, BigDecimal settleBase,
			BigDecimal settleValue, BigDecimal upperLimit, BigDecimal lowerLimit,
					HashMap<String, Object> options, RecordSet payModeSet,
							StorageDataSet payLines) {
		// The owner is the invoker itself when it is a Dialog or Frame, otherwise its nearest such
		// ancestor, otherwise none. invoker must not be null.
		DocPayDialog dig;
		
		if (invoker instanceof Dialog)
			dig = new DocPayDialog((Dialog)invoker);
		else if (invoker instanceof Frame)
			dig = new DocPayDialog((Frame)invoker);
		else {
			Container parent = invoker.getParent();
			
			while (parent != null && !(parent instanceof Dialog) &&
					!(parent instanceof Frame))
				parent = parent.getParent();
			
			if (parent != null) {
				if (parent instanceof Dialog)
					dig = new DocPayDialog((Dialog)parent);
				else
					dig = new DocPayDialog((Frame)parent);
			} else
				dig = new DocPayDialog();
		}
		
		// These fields must be set before setVisible, because windowOpened starts the worker that
		// reads them.
		dig.settleBaseValue = settleBase;
		dig.options = options;
		dig.payModeSet = payModeSet;
		
		if (options != null) {
			// The options used here are KEYPAD_ENABLED and the customer, owner and operator
			// identifiers that are passed to device calls.
			Boolean keypadEnabled = (Boolean)options.get("KEYPAD_ENABLED");
			
			dig.keypadEnabled = (keypadEnabled != null) ? keypadEnabled : false;
			dig.custId = (BigDecimal)options.get("CUST_ID");
			dig.custOwnerId = (BigDecimal)options.get("CUST_OWNER_ID");
			dig.operatorCode = (String)options.get("OP_ENTER");
		}
		
		// Keypad mode needs both the option and a non-empty DOC_PAY_KEYPAD_FORMULA. Otherwise
		// keypadEnabled is forced false, so the card reader dialog is also told there is no
		// keypad.
		if (dig.keypadEnabled && dig.keypadFormula.length() > 0) {
			dig.buttonPanel.setVisible(false);
			dig.hintPanel.setVisible(false);
			dig.hintSwitchAction.setEnabled(false);
			
			UIHelper.enableComponentHotKeys(dig.payModeCombo);
			UIHelper.enableComponentHotKeys(dig.currTypeCombo);
			dig.keypadPanel.setVisible(true);
		} else {
			dig.keypadEnabled = false;
			dig.buttonPanel.setVisible(true);
			dig.hintSwitchAction.setEnabled(true);
			dig.hintPanel.setVisible(dig.hintCheckBox.isSelected());
			dig.keypadPanel.setVisible(false);
		}
		
		// The sign of the original amount chooses the mode, and zero counts as gathering. Refund
		// mode changes the title, the value label and the colours to red.
		if (settleValue.compareTo(BigDecimal.ZERO) >= 0) {
			dig.setTitle(DataModel.getDefault().getCaption("GATHERING"));
		} else {
			dig.refundMode = true;
			dig.setTitle(DataModel.getDefault().getCaption("REFUNDMENT"));
			dig.settledValLabel.setForeground(SystemColor.red);
			dig.settledValField.setForeground(SystemColor.red);
			dig.payValLabel.setText(resourceBundle.getString("LBL_RFND_VAL"));
			dig.payValLabel.setForeground(SystemColor.red);
			dig.payValField.setForeground(SystemColor.red);
			dig.changeValLabel.setForeground(SystemColor.red);
			dig.changeValField.setForeground(SystemColor.red);
		}
		
		// Clamps after the mode is chosen. For example, upper 500, lower 0 and a value of 600 give
		// 500. The limits are compared with their signs here, but by absolute value in the
		// TTL_EXPD_VAL validator.
		if (settleValue.compareTo(upperLimit) > 0)
			settleValue = upperLimit;
		
		if (settleValue.compareTo(lowerLimit) < 0)
			settleValue = lowerLimit;
		
		// When both limits equal the clamped value, the expected total is fixed and cannot be
		// edited.
		if (settleValue.compareTo(upperLimit) == 0
				&& upperLimit.compareTo(lowerLimit) == 0)
			dig.settledValField.setEditable(false);
		else
			dig.settledValField.setEditable(true);
		
		dig.payLines = payLines;
		dig.payTable.setDataSet(dig.payLines);
		dig.settleValue = settleValue;
		dig.upperLimit = upperLimit;
		dig.lowerLimit = lowerLimit;
		dig.pack();
		dig.setLocationRelativeTo(invoker);
		// Blocks until the dialog is disposed. Afterwards, lines with a zero PAY_VAL are removed
		// whether the dialog was confirmed or cancelled, and the cursor is left on the first row.
		dig.setVisible(true);

		for (dig.payLines.first(); dig.payLines.inBounds();) {
			if (dig.payLines.getBigDecimal("PAY_VAL").compareTo(
					BigDecimal.ZERO) == 0)
				dig.payLines.deleteRow();
			else
				dig.payLines.next();
		}

		dig.payLines.first();

		// Only ConfirmAction sets this flag to true.
		return dig.settled;
	}

	/**
	 * Recalculates the current total.
	 * @return <code>true</code> if the verification succeeds; <code>false</code>
	 * otherwise
	 */
	private boolean recalcTotals() {
		// Each line is classified through payModeDataSet flags. A mode without EX_PMTD is normal;
		// EX_PMTD without GIVE_CHG is exclusive; EX_PMTD with GIVE_CHG can give change. A mode not
		// found counts as normal and fixed, and FIXED defaults to not giving change when the
		// column is absent. It returns false after showing the overpay message.
		if (suppressRecalc) return true;
		
		BigDecimal settleVal = summaryDataSet.getBigDecimal("TTL_EXPD_VAL");
		int rowCount = payLines.rowCount();
		BigDecimal nrChgVal = BigDecimal.ZERO;
		BigDecimal exPMDVal = BigDecimal.ZERO;
		BigDecimal nrPMDVal = BigDecimal.ZERO;
		int chgChkCnt = 0;
		int exPMDCnt = 0;
		int nrPMDCnt = 0;
		boolean extraChgFnd = false;
		DataRow lk = new DataRow(payModeDataSet, "PAY_MODE_ID");

		for (payLines.first(); payLines.inBounds(); payLines.next()) {
			lk.setBigDecimal("PAY_MODE_ID", payLines
					.getBigDecimal("PAY_MODE_ID"));

			boolean isExPMD;
			boolean givesChg;
			boolean isFixed;

			if (payModeDataSet.locate(lk, Locate.FIRST)) {
				isExPMD = BoolStr.getBoolean(payModeDataSet
						.getString("EX_PMTD"));
				givesChg = BoolStr.getBoolean(payModeDataSet
						.getString("GIVE_CHG"));
				isFixed = payModeDataSet.hasColumn("FIXED") != null ? BoolStr
						.getBoolean(payModeDataSet.getString("FIXED"))
						: !givesChg;
			} else {
				isExPMD = false;
				givesChg = false;
				isFixed = true;
			}

			if (!isExPMD) {
				nrPMDVal = nrPMDVal.add(payLines.getBigDecimal("PAY_VAL"));
				++nrPMDCnt;
			} else if (!givesChg) {
				exPMDVal = exPMDVal.add(payLines.getBigDecimal("PAY_VAL"));
				++exPMDCnt;
			} else {
				nrChgVal = nrChgVal.add(payLines.getBigDecimal("PAY_VAL"));
				++chgChkCnt;
			}

			// extraChgFnd marks a line that neither gives change nor is fixed and comes before any
			// change-capable line; a later line that gives change clears the mark.
			if (givesChg && extraChgFnd) {
				extraChgFnd = false;
			} else if (!givesChg && !isFixed && chgChkCnt == 0) {
				extraChgFnd = true;
			}

			if (nrPMDVal.compareTo(settleVal) > 0 || (nrPMDVal.add(exPMDVal)
					.compareTo(settleVal) >= 0 && nrPMDCnt + exPMDCnt < rowCount)
					|| (nrPMDVal.add(exPMDVal).add(nrChgVal).compareTo(settleVal)
							>= 0 && nrPMDCnt + exPMDCnt + chgChkCnt < rowCount)
					|| (nrPMDVal.add(exPMDVal).add(nrChgVal).compareTo(settleVal)
							> 0 && extraChgFnd)) {
				JOptionPane.showMessageDialog(this, resourceBundle
						.getString("MSG_OVERPAY_IS_NOT_ALLOWED"), getTitle(),
							JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		// With no change line chosen, the ids stay null and the change stays zero.
		BigDecimal chgPMDId = null;
		BigDecimal chgCurrId = null;
		BigDecimal exchRate = null;
		BigDecimal chgVal = BigDecimal.ZERO;
		String cardNum = "";
		String refNum = "";
		String cardValid = "F";

		// When overpaid, the change-giving line with the largest PAY_VAL takes the change, and the
		// first one wins a tie. The excess is divided by its exchange rate to 2 decimals. For
		// example, expected 100 and a cash line of 120 at rate 1 give change 20.00 in that line's
		// mode and currency.
		if (nrPMDVal.add(exPMDVal).add(nrChgVal).compareTo(settleVal) > 0) {
			int row = -1;
			BigDecimal maxVal = null;
			
			payLines.first();
			
			for (int i = 0; i < payLines.rowCount(); i++) {
				lk.setBigDecimal("PAY_MODE_ID", payLines.getBigDecimal("PAY_MODE_ID"));

				boolean givesChg;
				
				if (payModeDataSet.locate(lk, Locate.FIRST))
					givesChg = BoolStr.getBoolean(payModeDataSet.getString("GIVE_CHG"));
				else
					givesChg = false;
				
				if (givesChg) {
					if (maxVal == null) {
						maxVal = payLines.getBigDecimal("PAY_VAL");
						row = payLines.getRow();
					} else if (payLines.getBigDecimal("PAY_VAL").compareTo(maxVal) > 0) {
						maxVal = payLines.getBigDecimal("PAY_VAL");
						row = payLines.getRow();
					}
				}
				
				payLines.next();
			}
			
			if (row >= 0) {
				payLines.goToRow(row);
				
				chgPMDId = payLines.getBigDecimal("PAY_MODE_ID");
				chgCurrId = payLines.getBigDecimal("CURR_ID");
				exchRate = payLines.getBigDecimal("EXCH_RATE");
				chgVal = nrPMDVal.add(exPMDVal).add(nrChgVal).subtract(settleVal)
						.divide(exchRate, 2, RoundingMode.HALF_UP);
				cardNum = payLines.getString("CARD_NUM");
				refNum = payLines.getString("REF_NUM");
				cardValid = payLines.getString("CARD_VALD");
			}
		} else if (nrChgVal.compareTo(BigDecimal.ZERO) > 0) {
			if (chgChkCnt <= 1) {
				int row = -1;
				
				payLines.first();
				
				for (int i = 0; i < payLines.rowCount(); i++) {
					lk.setBigDecimal("PAY_MODE_ID", payLines.getBigDecimal("PAY_MODE_ID"));
					
					boolean isExPMD;
					boolean givesChg;
					
					if (payModeDataSet.locate(lk, Locate.FIRST)) {
						isExPMD = BoolStr.getBoolean(payModeDataSet.getString("EX_PMTD"));
						givesChg = BoolStr.getBoolean(payModeDataSet.getString("GIVE_CHG"));
					} else {
						isExPMD = false;
						givesChg = false;
					}
					
					if (isExPMD && givesChg) {
						row = payLines.getRow();
						break;
					}
					
					payLines.next();
				}
				
				if (row >= 0) {
					payLines.goToRow(row);
					
					chgPMDId = payLines.getBigDecimal("PAY_MODE_ID");
					chgCurrId = payLines.getBigDecimal("CURR_ID");
					exchRate = payLines.getBigDecimal("EXCH_RATE");
					chgVal = nrPMDVal.add(exPMDVal).add(nrChgVal).subtract(settleVal).divide(
							exchRate, 2, RoundingMode.HALF_UP);
					cardNum = null;
					refNum = null;
					cardValid = "F";
				}
			} else {
				chgCurrId = homeCurrencyId;
				exchRate = BigDecimal.ONE;
				chgVal = nrPMDVal.add(exPMDVal).add(nrChgVal).subtract(settleVal)
						.divide(BigDecimal.ONE, 2, RoundingMode.HALF_UP);
				cardNum = null;
				refNum = null;
				cardValid = "F";
			}
		}
		
		summaryDataSet.setBigDecimal("TTL_PAY_VAL", nrPMDVal.add(exPMDVal).add(
				nrChgVal));
		summaryDataSet.setBigDecimal("PAY_MODE_ID", chgPMDId);
		summaryDataSet.setBigDecimal("CURR_ID", chgCurrId);
		summaryDataSet.setBigDecimal("EXCH_RATE", exchRate);
		// CHG_VAL holds the change when the paid total reaches the expected total, and otherwise
		// the negative shortfall. For example, expected 100 and paid 70 give -30. ConfirmAction
		// turns a non-zero value into a change line.
		summaryDataSet.setBigDecimal("CHG_VAL", summaryDataSet.getBigDecimal(
				"TTL_PAY_VAL").compareTo(summaryDataSet.getBigDecimal("TTL_EXPD_VAL"))
						>= 0 ? chgVal : summaryDataSet.getBigDecimal("TTL_PAY_VAL")
							.subtract(summaryDataSet.getBigDecimal("TTL_EXPD_VAL")));
		summaryDataSet.setString("CARD_NUM", cardNum);
		summaryDataSet.setString("REF_NUM", refNum);
		summaryDataSet.setString("CARD_VALD", cardValid);
		
		return true;
	}
	
	/**
	 * Adds a new payment entry to the record set.
	 */
	private void addPaymentEntry() {
		// The steps run in order: check the selections and card number, parse the amount, validate
		// card-based modes remotely, write the lines while recording undo data, call recalcTotals,
		// and finally call the device for device-backed modes. Each failure shows a message, moves
		// focus and returns, leaving payLines as it was.
		if (payModeCombo.getSelectedIndex() < 0) {
			JOptionPane.showMessageDialog(this, MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
					DataModel.getDefault().getCaption("PAY_MODE")),
					getTitle(), JOptionPane.ERROR_MESSAGE);
			payModeCombo.requestFocusInWindow();
			return;
		}
		
		BigDecimal modeId = (BigDecimal)((CodeValue)payModeCombo
				.getSelectedItem()).code;
		String pmtdCode = payModeCodesById.get(modeId);

		if (currTypeCombo.getSelectedIndex() < 0) {
			JOptionPane.showMessageDialog(this, MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
					DataModel.getDefault().getCaption("CURR_TYPE")),
					getTitle(), JOptionPane.ERROR_MESSAGE);
			currTypeCombo.requestFocusInWindow();
			return;
		}
		
		BigDecimal currId = (BigDecimal)((CodeValue)currTypeCombo
				.getSelectedItem()).code;
		String cardNum = cardNumField.getText().trim();
		
		// Card-based modes need a card number. External modes need one only when configured, and
		// this check matches whole codes with the ';' delimiter, as in updateFieldStates.
		if (cardNum.length() == 0 && (pmtdCode.equals(egcPayModeCode)
				|| pmtdCode.equals(pointPayModeCode)
				|| depositPayModes.containsKey(pmtdCode)
				|| (cardNumRequiredForExternal
						&& externalPayModeCodes.indexOf(pmtdCode + ';') >= 0))) {
			JOptionPane.showMessageDialog(this, MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
					DataModel.getDefault().getCaption("CARD.CARD_NUM")),
					getTitle(), JOptionPane.ERROR_MESSAGE);
			
			if (cardNumField.isEditable() && depositPayModes.containsKey(pmtdCode))
				cardNumField.requestFocusInWindow();
			else
				payValField.requestFocusInWindow();
			
			return;
		}
		
		BigDecimal payVal = BigDecimal.ZERO;
		String payValString = payValField.getText().trim();
		String brsps = "";		 // brand select string
		
		// EGC and brand-controlled point amounts may carry "@brand=value;..." after the total. For
		// example, "50@B1=30;B2=20" splits into "50" and "B1=30;B2=20". A brand-controlled point
		// payment must have the brand part.
		if (pmtdCode.equals(egcPayModeCode) || (pmtdCode.equals(pointPayModeCode)
				&& brandControl)) {
			int pos = payValString.indexOf('@');
			
			if (pos >= 0) {
				brsps = payValString.substring(pos + 1).trim();
				payValString = payValString.substring(0, pos).trim();
			}
			
			if (pmtdCode.equals(pointPayModeCode) && brsps.length() == 0) {
				JOptionPane.showMessageDialog(this, MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_FIELD_IS_INVALID"),
						DataModel.getDefault().getCaption("RLB_PAY.PAY_VAL")),
						getTitle(), JOptionPane.ERROR_MESSAGE);
				payValField.requestFocusInWindow();
				return;
			}
		}
		
		// The amount must be a non-negative number, and the brand parts must add up to it exactly
		// by compareTo, so 50 matches 50.00. A malformed brand entry throws and is reported as an
		// invalid value.
		if (payValString.length() != 0) {
			try {
				payVal = new BigDecimal(payValString);
				
				if (payVal.compareTo(BigDecimal.ZERO) < 0)
					throw new Exception();

				if (brsps.length() > 0) {
					BigDecimal sum = BigDecimal.ZERO;
					
					for (String brsp : brsps.split(";")) {
						String[] cv = brsp.split("=");
						
						sum = sum.add(new BigDecimal(cv[1]));
					}
					
					if (sum.compareTo(payVal) != 0)
						throw new Exception();
				}
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_FIELD_IS_INVALID"),
						DataModel.getDefault().getCaption("RLB_PAY.PAY_VAL")),
						getTitle(), JOptionPane.ERROR_MESSAGE);
				payValField.requestFocusInWindow();
				return;
			}
		}
		
		// A zero amount is rejected while the value field is editable; the read-only SP deposit
		// case gets its amount derived further down.
		if (payVal.compareTo(BigDecimal.ZERO) == 0 && !((pmtdCode.equals(egcPayModeCode)
				|| pmtdCode.equals(pointPayModeCode)
				|| depositPayModes.containsKey(pmtdCode)) && cardNum.length() == 0)
				&& payValField.isEditable()) {
			JOptionPane.showMessageDialog(this, MessageFormat.format(DataModel
					.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
					DataModel.getDefault().getCaption("RLB_PAY.PAY_VAL")),
					getTitle(), JOptionPane.ERROR_MESSAGE);
			payValField.requestFocusInWindow();
			return;
		}
		
		Record customer = null;
		RecordSet brandRs = null;
		
		// Card-based payments are booked in the point currency for points and in the home currency
		// otherwise, whatever the combo shows.
		if (pmtdCode.equals(egcPayModeCode) || pmtdCode
				.equals(pointPayModeCode) || depositPayModes.containsKey(
						pmtdCode)) {
			if (pmtdCode.equals(pointPayModeCode) && pointCurrencyId != null)
				currId = pointCurrencyId;
			else if (homeCurrencyId != null)
				currId = homeCurrencyId;
			
			Card card = null;
			
			try {
				card = new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(Card.class);
				
				VariantHolder returnValueHolder = new VariantHolder();
				VariantHolder exceptionHolder = new VariantHolder();
				
				// A typed card number is turned into a card key by the Card service; a number that
				// came from the card reader dialog, with the field read-only, is used as it is.
				if (cardNumField.isEditable()) {
					if (!card.getKeyFromIdString(cardNum, returnValueHolder,
							exceptionHolder))
						throw new Exception((String)exceptionHolder.value);
					
					cardNum = (String)returnValueHolder.value;
				}
				
				VariantHolder rcptHolder = new VariantHolder();
				
				rcptHolder.value = new TransientRecordSet();
				
				// checkUsable fills a record set with the card, and its first record supplies the
				// deposit account, customer and owner ids used below.
				if (!card.checkUsable(cardNum, rcptHolder, exceptionHolder))
					throw new Exception((String)exceptionHolder.value);
				
				RecordSet existCard = (RecordSet)rcptHolder.value;
				Record stubCard = existCard.getRecord(0);
				
				if (pmtdCode.equals(egcPayModeCode) || depositPayModes
						.containsKey(pmtdCode)) {
					if (stubCard.getField("DA_ID").isNull())
						throw new Exception(MessageFormat.format(resourceBundle
								.getString("MSG_CARD_DA_NOT_FOUND"), cardNum));
					
					BigDecimal daId = stubCard.getField("DA_ID").getNumber();
					VariantHolder daRcptHolder = new VariantHolder();

					daRcptHolder.value = new TransientRecordSet();
					
					if (!new RMIProxy(Consumer
							.getDefaultConsumer().getSession()).newStub(
									DepositAccount.class).get(daId, daRcptHolder,
											exceptionHolder))
						throw new Exception((String)exceptionHolder.value);

					RecordSet daSet = (RecordSet)daRcptHolder.value;
					Record daRecord = daSet.getRecord(0);
					String daUnitHierId = daRecord.getField(
							"UNIT_HIER_ID").getString();
					
					// && binds tighter than ||, so the test reads (no hierarchy and a different
					// OWNER_ID from the session) or (a hierarchy not in the deposit service
					// scope). Either case is out of service range.
					if (daUnitHierId.length() == 0 && daRecord.getField("OWNER_ID")
							.getNumber().compareTo((BigDecimal)Consumer
									.getDefaultConsumer().getEnv("OWNER_ID")) != 0
							|| (daUnitHierId.length() > 0 && daUnitHierSet
									.locate(0, "UNIT_HIER_ID", daUnitHierId, 0)
											< 0))
						throw new Exception(MessageFormat.format(resourceBundle
								.getString("MSG_CARD_DA_EXCEEDS_SERVICE_RANGE"),
									cardNum));
					
					// In gathering mode the amount may not exceed EGC_BAL; refunds skip this
					// balance check.
					if (pmtdCode.equals(egcPayModeCode)) {
						BigDecimal eb = daRecord.getField("EGC_BAL").getNumber();

						if (settleValue.compareTo(BigDecimal.ZERO) >= 0
								&& payVal.compareTo(eb) > 0)
							throw new Exception(MessageFormat.format(resourceBundle
									.getString("MSG_CARD_DA_EGC_BAL_IS_NOT_ENOUGH"),
										cardNum));
					} else {
						// A blank account type counts as "*". The type is rejected if it appears
						// in the exclusions from EX_PAY_MODES, or if an allow-list from
						// DEPOSIT_PAY_MODE_CODE exists and does not contain it, ignoring case. For
						// example, allow-list "A+B" rejects "c" and accepts "b".
						String daType = daRecord.getField("DA_TYPE").getString();

						if (daType.length() == 0)
							daType = "*";

						String edtStr = excludedDaTypes.get(pmtdCode);
						
						if (edtStr != null && edtStr.length() > 0) {
							boolean matched = false;
							
							for (String daf : edtStr.split(";")) {
								if (daf.trim().equalsIgnoreCase(daType)) {
									matched = true;
									break;
								}
							}
							
							if (matched)
								throw new Exception(MessageFormat.format(resourceBundle
										.getString("MSG_INVALID_CARD_DA_TYPE"), cardNum));
						}

						String idtStr = depositPayModes.get(pmtdCode);

						if (idtStr != null && idtStr.length() > 0) {
							boolean matched = false;

							for (String idf : idtStr.split("\\+")) {
								if (idf.trim().equalsIgnoreCase(daType)) {
									matched = true;
									break;
								}
							}

							if (!matched)
								throw new Exception(MessageFormat.format(resourceBundle
										.getString("MSG_INVALID_CARD_DA_TYPE"), cardNum));
						}

						// With a read-only amount the value is derived: the remaining amount due,
						// capped at the balance in gathering mode. For example, due 100 - 30 = 70
						// with balance 50 gives 50. An amount typed above the balance is rejected
						// in gathering mode.
						if (!payValField.isEditable())
							payVal = BigDecimal.ZERO;

						BigDecimal balance = daRecord.getField("BALANCE").getNumber();

						if (payVal.compareTo(BigDecimal.ZERO) == 0) {
							payVal = summaryDataSet.getBigDecimal("TTL_EXPD_VAL")
									.subtract(summaryDataSet.getBigDecimal("TTL_PAY_VAL"));

							if (settleValue.compareTo(BigDecimal.ZERO) >= 0
									&& balance.compareTo(payVal) < 0) {
								payVal = balance;
							}
						} else {
							if (settleValue.compareTo(BigDecimal.ZERO) >= 0
									&& payVal.compareTo(balance) > 0)
								throw new Exception(MessageFormat.format(resourceBundle
										.getString("MSG_CARD_DA_BALANCE_IS_NOT_ENOUGH"),
												cardNum));
						}
					}
				} else if (pmtdCode.equals(pointPayModeCode)) {
					// A point card must belong to a customer other than GLOBAL_ID.
					if (stubCard.getField("CUST_ID").isNull()
							|| stubCard.getField("CUST_ID").getNumber().compareTo(
									Global.GLOBAL_ID) == 0)
						throw new Exception(MessageFormat.format(resourceBundle
								.getString("MSG_CARD_CUST_NOT_FOUND"), cardNum));
					
					BigDecimal custId = stubCard.getField("CUST_ID").getNumber();
					BigDecimal ownerId = stubCard.getField("OWNER_ID").getNumber();
					// Customer.get fills this four-slot array; slot 0 receives the customer record
					// and slot 3 the per-brand records, which are the only slots read here.
					RecordSet[] sets = new RecordSet[4];
					
					sets[0] = new TransientRecordSet();
					sets[3] = new TransientRecordSet();
					rcptHolder.value = sets;
					
					if (!new RMIProxy(Consumer.getDefaultConsumer()
							.getSession()).newStub(Customer.class).get(
									new Object[] {custId, ownerId}, rcptHolder,
									exceptionHolder))
						throw new Exception((String)exceptionHolder.value);
					
					RecordSet cs = ((RecordSet[])rcptHolder.value)[0];
					
					customer = cs.getRecord(0);
					brandRs = ((RecordSet[])rcptHolder.value)[3];
					
					String unitHierId = customer.getField("UNIT_HIER_ID").getString();
					
					if (unitHierId.length() == 0 && customer.getField("OWNER_ID")
							.getNumber().compareTo((BigDecimal)Consumer
									.getDefaultConsumer().getEnv("OWNER_ID")) != 0
							|| (unitHierId.length() > 0 && custUnitHierSet
									.locate(0, "UNIT_HIER_ID", unitHierId, 0)
											< 0))
						throw new Exception(MessageFormat.format(resourceBundle
								.getString("MSG_CARD_CUST_EXCEEDS_SERVICE_RANGE"),
									cardNum));
					
					// Point sufficiency is checked only in gathering mode and only when negative
					// points are not allowed. With brand parts, each brand is checked against its
					// own PNT_AVL, and an unknown brand fails; otherwise the total is checked
					// against the customer's PNT_AVL.
					if (!negativePointAllowed
							&& settleValue.compareTo(BigDecimal.ZERO) >= 0) {
						boolean beyond = false;
						
						if (brandControl && brandRs != null && brsps.length() > 0) {
							String[] cvs = brsps.split(";");
							
							for (String cs0 : cvs) {
								String[] cs1 = cs0.split("=");
								int row = brandRs.locate(0, "BRAND_ID", cs1[0], 0);
								
								if (row < 0
										|| new BigDecimal(cs1[1]).compareTo(
												brandRs.getRecord(row).getField("PNT_AVL")
													.getNumber()) > 0) {
									beyond = true;
									break;
								}
							}
						} else
							beyond = payVal.compareTo(customer.getField(
									"PNT_AVL").getNumber()) > 0;
						
						if (beyond)
							throw new Exception(MessageFormat.format(resourceBundle
									.getString("MSG_CARD_CUST_PNT_AVL_IS_NOT_ENOUGH"),
										cardNum));
					}
				}
			} catch (Exception e) {
				// Any remote or validation failure in this block is shown, and focus returns to
				// the card field for an editable deposit mode, or else to the value field; nothing
				// has been written yet.
				JOptionPane.showMessageDialog(this, e.getMessage(),
						getTitle(), JOptionPane.ERROR_MESSAGE);
				
				if (cardNumField.isEditable() && depositPayModes.containsKey(
						pmtdCode))
					cardNumField.requestFocusInWindow();
				else
					payValField.requestFocusInWindow();

				return;
			}
		}

		// savedRecords maps each touched internal row to a snapshot taken before the change, or to
		// null for a row inserted now; the rollback below uses it. The record format is built once
		// from payLines' metadata.
		savedRecords.clear();
		
		if (recordFormat == null) {
			recordFormat = new RecordFormat("@");
			DataSetHelper.saveMetaToRecordFormat(payLines, recordFormat);
		}
		
		boolean failed = false;
		
		// A device-backed mode always gets a fresh line, and it is the only entry in savedRecords,
		// which the device call below relies on. PAY_VAL is not rounded here.
		if (misPosDevices.containsKey(pmtdCode)) {
			payLines.insertRow(false);
			payLines.setBigDecimal("LINE_NUM", payLines.getBigDecimal(
					"MAX_LINE_NUM").add(new BigDecimal(1)));
			payLines.setBigDecimal("PAY_MODE_ID", modeId);
			// The device is found by this code (payWithMisPos, refundWithMisPos, cancel).
			payLines.setString("PAY_MODE_CODE", pmtdCode);
			payLines.setBigDecimal("CURR_ID", currId);
			payLines.setBigDecimal("ORG_PAY_VAL", payVal);
			payLines.setBigDecimal("EXCH_RATE", exchangeRates.get(currId));
			payLines.setBigDecimal("PAY_VAL", payVal.multiply(payLines.
					getBigDecimal("EXCH_RATE")));
			payLines.setString("CARD_VALD", "F");
			payLines.post();
			
			savedRecords.put(payLines.getInternalRow(), null);
		} else if (pointPayModeCode.equals(pmtdCode)) {
			String dateType = null;
			
			if (options != null)
				dateType = (String)options.get("DATE_TYPE");
			
			// The card password comes from the card reader record when it has one, otherwise from
			// the CUST_CARD_PSWD option.
			String cardPswd = (cardRecord != null
					&& !cardRecord.getField("CARD_PSWD").isNull()) ?
							cardRecord.getField("CARD_PSWD").getString() :
								(options != null ? (String)options.get("CUST_CARD_PSWD") : null);
			DataRow lookupKey;
			
			// A new point amount merges into an existing line with the same mode, currency and
			// card. Under brand control the brand, kept in SWF_NUM, is part of the match.
			if (brandControl)
				lookupKey = new DataRow(payLines, new String[] {"PAY_MODE_ID",
						"CURR_ID", "CARD_NUM", "SWF_NUM"});
			else
				lookupKey = new DataRow(payLines, new String[] {"PAY_MODE_ID",
						"CURR_ID", "CARD_NUM"});
			
			lookupKey.setBigDecimal("PAY_MODE_ID", modeId);
			lookupKey.setBigDecimal("CURR_ID", currId);
			lookupKey.setString("CARD_NUM", cardNum);
			
			// BRAND_VALUES holds per-brand limits as "brand=limit;...". A non-negative limit caps
			// PAY_VAL from above, and a negative limit caps it from below.
			String brsps2 = options != null ? (String)options.get("BRAND_VALUES") : null;
			HashMap<String, BigDecimal> brsps3 = new HashMap<String, BigDecimal>();
			
			if (brandControl && brsps2 != null && brsps2.length() > 0) {
				for (String b2 : brsps2.split(";")) {
					String[] b3 = b2.split("=");
					
					if (b3.length >= 2)
						brsps3.put(b3[0], new BigDecimal(b3[1]));
				}
			}
			
			String[] brsps1 = (brandControl) ? brsps.split(";") : null;
			
			// Runs once per brand part under brand control and once otherwise. A merged line is
			// snapshotted before its amount is added, and an inserted line is recorded as new.
			for (int i = 0; i < ((brandControl) ? brsps1.length : 1); i++) {
				String brand = null;
				BigDecimal sum = payVal;
				
				if (brandControl) {
					String[] cv = brsps1[i].split("=");
					
					brand = cv[0];
					sum = new BigDecimal(cv[1]);
					lookupKey.setString("SWF_NUM", brand);
				}
				
				if (payLines.locate(lookupKey, Locate.FIRST)) {
					Record rcd = new Record(recordFormat);
					
					DataSetHelper.saveRowToRecord(payLines, rcd);
					savedRecords.put(payLines.getInternalRow(), rcd);
					
					payLines.setBigDecimal("ORG_PAY_VAL", payLines.getBigDecimal(
							"ORG_PAY_VAL").add(sum));
					payLines.post();
				} else {
					payLines.insertRow(false);
					payLines.setBigDecimal("LINE_NUM", payLines.getBigDecimal(
							"MAX_LINE_NUM").add(BigDecimal.ONE));
					payLines.setBigDecimal("PAY_MODE_ID", modeId);
					payLines.setBigDecimal("CURR_ID", currId);
					payLines.setBigDecimal("ORG_PAY_VAL", sum);
					payLines.setString("SWF_NUM", brand);
					payLines.setString("CARD_NUM", cardNum);
					payLines.setString("CARD_PSWD", cardPswd);
					payLines.setString("CARD_VALD", "F");
					payLines.post();
					
					savedRecords.put(payLines.getInternalRow(), null);
				}
				
				// The customer grade defaults to "#", then comes from the customer record, then
				// from the brand's record when brand control finds it.
				String custGrade = "#";
				
				if (customer != null)
					custGrade = customer.getField("CUST_GRD").getString();
				
				if (brandControl && brandRs != null) {
					int row = brandRs.locate(0, "BRAND_ID", brand, 0);
					
					if (row >= 0)
						custGrade = brandRs.getRecord(row).getField("CUST_GRD").getString();
				}
				
				PatternedCodeTable pect = null;
				
				if (pmtdCode.equals(pointPayModeCode) && pointEncashFormula.length()
						> 0) {
					pect = new PatternedCodeTable(pointEncashFormula);
				}
				
				BigDecimal pev = pointExchangeRate;
				BigDecimal padotr = null;
				BigDecimal ppdotr = null;
				
				// The formula result is either "base:money" or a single rate. For "base:money",
				// the count is floor(points / base): ORG_PAY_VAL becomes base × count, PAY_VAL
				// money × count, and the rate money / base at the EXCH_RATE scale. For example,
				// 250 points with "100:1" give a count of 2, ORG 200, PAY 2 and rate 0.01.
				if (pect != null) {
					String rs2 = pect.get(new String[] {custGrade, dateType, brand},
							new BigDecimal[] {payLines.getBigDecimal("ORG_PAY_VAL")});
					
					if (rs2 != null && rs2.trim().length() > 0) {
						String[] bv = rs2.split(":");
						
						if (bv.length == 2) {
							BigDecimal pbas = new BigDecimal(bv[0].trim());
							BigDecimal mops = new BigDecimal(bv[1].trim());
							BigDecimal pc = new BigDecimal(Math.floor(payLines.getBigDecimal(
									"ORG_PAY_VAL").divide(pbas, 2, BigDecimal.ROUND_HALF_UP)
										.doubleValue())).setScale(0, BigDecimal.ROUND_HALF_UP);
							
							ppdotr = pbas.multiply(pc);
							padotr = mops.multiply(pc);
							
							if (pbas.compareTo(BigDecimal.ZERO) != 0)
								pev = mops.divide(pbas, payLines.getColumn("EXCH_RATE")
										.getScale(), RoundingMode.HALF_UP);
						} else if (bv.length == 1)
							pev = new BigDecimal(bv[0].trim()).setScale(payLines
									.getColumn("EXCH_RATE").getScale(), RoundingMode.HALF_UP);
					}
				}
				
				// Without a formula result or configured rate, points convert one to one.
				if (pev == null)
					pev = BigDecimal.ONE;
				
				payLines.setBigDecimal("EXCH_RATE", pev);
				
				if (padotr != null && ppdotr != null) {
					payLines.setBigDecimal("ORG_PAY_VAL", ppdotr);
					payLines.setBigDecimal("PAY_VAL", padotr);
				} else
					payLines.setBigDecimal("PAY_VAL", payLines.getBigDecimal(
							"ORG_PAY_VAL").multiply(pev));
				
				if (brand != null) {
					BigDecimal bl = payLines.getBigDecimal("PAY_VAL");
					BigDecimal ml = brsps3.get(brand);
					
					// For example, a limit of 10 rejects a brand PAY_VAL of 12, and a limit of -10
					// rejects -12; the loop stops and the rollback below undoes the lines written
					// so far.
					if (ml != null && ((ml.compareTo(BigDecimal.ZERO) >= 0
							&& bl.compareTo(ml) > 0) || (ml.compareTo(BigDecimal.ZERO) < 0
									&& bl.compareTo(ml) < 0))) {
						JOptionPane.showMessageDialog(this, MessageFormat.format(
								resourceBundle.getString("MSG_CARD_CUST_BRAND_PNT_PAID_EXCEEDS_LIMIT"),
									cardNum, brand), getTitle(), JOptionPane.ERROR_MESSAGE);
						payValField.requestFocusInWindow();
						failed = true;
						break;
					}
				}
			}
		} else if (pmtdCode.equals(egcPayModeCode) && brsps.length() > 0) {
			BigDecimal exchRate = exchangeRates.get(currId);
			String cardPswd = (cardRecord != null
					&& !cardRecord.getField("CARD_PSWD").isNull()) ?
							cardRecord.getField("CARD_PSWD").getString() : null;
			DataRow lookupKey = new DataRow(payLines, new String[] {"PAY_MODE_ID",
					"CURR_ID", "CARD_NUM", "SWF_NUM"});
			
			lookupKey.setBigDecimal("PAY_MODE_ID", modeId);
			lookupKey.setBigDecimal("CURR_ID", currId);
			lookupKey.setString("CARD_NUM", cardNum);
			
			for (String brsp : brsps.split(";")) {
				String[] cv = brsp.split("=");
				
				lookupKey.setString("SWF_NUM", cv[0]);
				
				if (payLines.locate(lookupKey, Locate.FIRST)) {
					JOptionPane.showMessageDialog(this, MessageFormat.format(
							resourceBundle.getString("MSG_DUPLICATED_EGC_SN"),
								cv[0]), getTitle(), JOptionPane.ERROR_MESSAGE);
					failed = true;
					break;
				}
				
				payLines.insertRow(false);
				payLines.setBigDecimal("LINE_NUM", payLines.getBigDecimal(
						"MAX_LINE_NUM").add(BigDecimal.ONE));
				payLines.setBigDecimal("PAY_MODE_ID", modeId);
				payLines.setBigDecimal("CURR_ID", currId);
				payLines.setBigDecimal("ORG_PAY_VAL", new BigDecimal(cv[1]));
				payLines.setBigDecimal("EXCH_RATE", exchRate);
				payLines.setBigDecimal("PAY_VAL", new BigDecimal(cv[1]).multiply(
						exchRate));
				payLines.setString("CARD_NUM", cardNum);
				payLines.setString("SWF_NUM", cv[0]);
				payLines.setString("CARD_PSWD", cardPswd);
				payLines.setString("CARD_VALD", "F");
				payLines.post();
				
				savedRecords.put(payLines.getInternalRow(), null);
			}
		} else {
			// Any other mode merges into a line with the same mode, currency and card number, or
			// inserts one. PAY_VAL = ORG_PAY_VAL × EXCH_RATE. For example, 30 at rate 7 plus 20
			// gives ORG 50 and PAY 350.
			DataRow lookupKey = new DataRow(payLines, new String[] {"PAY_MODE_ID",
					"CURR_ID", "CARD_NUM"});
			
			lookupKey.setBigDecimal("PAY_MODE_ID", modeId);
			lookupKey.setBigDecimal("CURR_ID", currId);
			lookupKey.setString("CARD_NUM", cardNum);
			payLines.first();
			
			if (payLines.locate(lookupKey, Locate.FIRST)) {
				Record rcd = new Record(recordFormat);

				DataSetHelper.saveRowToRecord(payLines, rcd);
				savedRecords.put(payLines.getInternalRow(), rcd);

				payLines.setBigDecimal("ORG_PAY_VAL", payLines.getBigDecimal(
						"ORG_PAY_VAL").add(payVal));
				payLines.setBigDecimal("PAY_VAL", payLines.getBigDecimal(
						"ORG_PAY_VAL").multiply(payLines.getBigDecimal("EXCH_RATE")));
				payLines.post();
			} else {
				payLines.insertRow(false);
				payLines.setBigDecimal("LINE_NUM", payLines.getBigDecimal(
						"MAX_LINE_NUM").add(BigDecimal.ONE));
				payLines.setBigDecimal("PAY_MODE_ID", modeId);
				payLines.setBigDecimal("CURR_ID", currId);
				payLines.setBigDecimal("ORG_PAY_VAL", payVal);
				payLines.setBigDecimal("EXCH_RATE", exchangeRates.get(currId));
				payLines.setBigDecimal("PAY_VAL", payVal.multiply(payLines.
						getBigDecimal("EXCH_RATE")));
				payLines.setString("CARD_NUM", cardNum);
				
				if (cardRecord != null && !cardRecord.getField("CARD_PSWD").isNull())
					payLines.setString("CARD_PSWD", cardRecord.getField("CARD_PSWD")
							.getString());
				
				payLines.setString("CARD_VALD", "F");
				payLines.post();
		
				savedRecords.put(payLines.getInternalRow(), null);
			}
		}
		
		// Rolls back by restoring snapshots and deleting inserted rows, then recalculates so the
		// summary matches the restored lines.
		if (failed || !recalcTotals()) {
			for (Long row : savedRecords.keySet()) {
				payLines.goToInternalRow(row);
				
				Record rcd = savedRecords.get(row);
				
				if (rcd != null)
					DataSetHelper.loadRowFromRecord(payLines, rcd);
				else
					payLines.deleteRow();
			}
			
			recalcTotals();
			
			return;
		}
		
		// The device is called only after the totals pass, using the single inserted row. A
		// refused payment or refund deletes that line and recalculates.
		if (misPosDevices.containsKey(pmtdCode)) {
			long row = savedRecords.keySet().iterator().next();
			
			if ((!refundMode && !payWithMisPos(row))
					|| (refundMode && !refundWithMisPos(row))) {
				payLines.goToInternalRow(row);
				payLines.deleteRow();
				recalcTotals();
				return;
			}
		}
		
		// On success the inputs and cardRecord are cleared. Focus goes to the card field for an
		// editable deposit mode; when fully paid it goes to the value field, where Enter on a
		// blank field confirms; otherwise it goes back to the pay mode combo.
		refreshCustomerDisplay(false);
		
		cardNumField.setText("");
		cardRecord = null;
		payValField.setText("");
		
		if (cardNumField.isEditable() && depositPayModes.containsKey(pmtdCode))
			cardNumField.requestFocusInWindow();
		else if (summaryDataSet.getBigDecimal("TTL_PAY_VAL").compareTo(
				summaryDataSet.getBigDecimal("TTL_EXPD_VAL")) >= 0)
			payValField.requestFocusInWindow();
		else
			payModeCombo.requestFocusInWindow();
		
		updateFieldStates();
	}
	
	/**
	 * This adapter listens to the window events.
	 */
	private class WindowListener extends WindowAdapter {
		
		/**
		 * @see java.awt.event.WindowAdapter#windowActivated(WindowEvent)
		 */
		public void windowActivated(WindowEvent evt) {
			// The floating keypad is turned off while the dialog's own keypad is visible and
			// restored on deactivation. Hot keys are registered on activation and cleared on
			// deactivation and close.
			floatingKeypadWasEnabled = FloatingKeypad.isEnabled();
			FloatingKeypad.setEnabled(floatingKeypadWasEnabled && !keypadPanel.isVisible());
			registerHotKeyMaps();
		}
		
		/**
		 * @see java.awt.event.WindowAdapter#windowDeactivated(WindowEvent)
		 */
		public void windowDeactivated(WindowEvent evt) {
			FloatingKeypad.setEnabled(floatingKeypadWasEnabled);
			clearInputMap();
		}

		/**
		 * @see java.awt.event.WindowAdapter#windowClosed(WindowEvent)
		 */
		public void windowClosed(WindowEvent e) {
			clearInputMap();
			DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(new
					DataSet[] {summaryDataSet});
		}

		/**
		 * @see java.awt.event.WindowAdapter#windowClosing(WindowEvent)
		 */
		public void windowClosing(WindowEvent e) {
        	// Sends the close box through the cancel button, so the same refusal for device-backed
        	// lines applies.
        	cancelButton.doClick();
        }

		/**
		 * @see java.awt.event.WindowAdapter#windowOpened(WindowEvent)
		 */
		public void windowOpened(WindowEvent e) {
			// Registers summaryDataSet so its data errors, such as the expected total validator's,
			// are reported against this dialog; it is deregistered on close. The worker runs
			// loadSettings and passes the result to loadPayData, and actions that check isIdle
			// ignore input until then.
			DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(new
					DataSet[] {summaryDataSet}, DocPayDialog.this);

			wireWorker.setWorker(new WireWorker.Worker() {

				public Object work() throws Throwable {
					return loadSettings();
				}
				
			});
			
			wireWorker.setHook(new WireWorker.Hook() {

				public void hook(Object data) {
					loadPayData(data);
				}
				
			});

			wireWorker.start();
		}

	}
	
	/**
	 * This class implements the cancelAction listener.
	 */
	private class CancelAction extends AbstractAction {
		
		/**
		 * Constructor without parameter.
		 */
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CANCEL"));
		}

		/**
		 * @see AbstractAction#actionPerformed(ActionEvent)
		 */
		public void actionPerformed(ActionEvent ev) {
			// Cancelling is refused while any device-backed line exists; each must first be
			// cancelled with the device through delete.
			for (payLines.first(); payLines.inBounds();) {
				if (misPosDevices.containsKey(payLines.getString("PAY_MODE_CODE")))
				{
					JOptionPane.showMessageDialog(DocPayDialog.this, resourceBundle
							.getString("MSG_LINKED_PAYMENT_MUST_BE_CANCELLED_FIRST"),
					getTitle(), JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				payLines.next();
			}
			
			// In refund mode, puts back the negative signs that loadPayData removed, so the
			// caller's lines are as they were. settled stays false.
			if (settleValue.compareTo(BigDecimal.ZERO) < 0
					&& !payLines.isEmpty()) {
				for (payLines.first(); payLines.inBounds(); payLines.next()) {
					payLines.setBigDecimal("ORG_PAY_VAL", payLines.getBigDecimal(
							"ORG_PAY_VAL").negate());
					payLines.setBigDecimal("PAY_VAL", payLines.getBigDecimal(
							"PAY_VAL").negate());
				}
			}

			dispose();
		}
		
	}

	/**
	 * This class implements the confirmAction listener.
	 */
	private class ConfirmAction extends AbstractAction {
		
		/**
		 * Constructor without parameter.
		 */
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CONFIRM"));
		}

		/**
		 * @see AbstractAction#actionPerformed(ActionEvent)
		 */
		public void actionPerformed(ActionEvent ev) {
			// Clicks on the button count only when it has focus; hot keys and calls from the key
			// adapters come from other sources and go through.
			if (ev.getSource() == confirmButton && !confirmButton.hasFocus())
				return;

			if (!wireWorker.isIdle()) return;
			
			// Commits a pending edit of the expected total first. A validation error is sent to
			// the registered exception listeners and stops the confirm.
			if (summaryDataSet.isEditing()) {
				try {
					summaryDataSet.post();
				} catch (DataSetException dsEx) {
					if (DataSetException.getExceptionListeners() != null)
						DataSetException.getExceptionListeners().dispatch(
								new ExceptionEvent(summaryDataSet, null, dsEx));
					else
						throw dsEx;

					return;
				}
			}
			
			// With no lines yet and a value typed, a simulated Enter in the value field adds it
			// first. This is skipped for a card-based mode without a card number, where Enter
			// would open the card reader.
			if (payLines.rowCount() == 0 && payValField.getText().length() > 0) {
				String pmtdCode = "";
				
				if (payModeCombo.getSelectedIndex() >= 0) {
					BigDecimal modeId = (BigDecimal)((CodeValue)payModeCombo
							.getSelectedItem()).code;
					
					pmtdCode = payModeCodesById.get(modeId);
				}
				
				String cardNum = cardNumField.getText().trim();
				boolean bp = pmtdCode.equals(egcPayModeCode) ||
							pmtdCode.equals(pointPayModeCode) ||
							depositPayModes.containsKey(pmtdCode);
				
				if (!bp || cardNum.length() > 0) {
					KeyEvent keyEvent = new KeyEvent(payValField, KeyEvent.KEY_TYPED,
							System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n');
					
					payValField.dispatchEvent(keyEvent);
				}
			}
			
			if (!recalcTotals()) return;
			
			if (summaryDataSet.getBigDecimal("TTL_PAY_VAL").compareTo(summaryDataSet
					.getBigDecimal("TTL_EXPD_VAL")) < 0) {
				JOptionPane.showMessageDialog(DocPayDialog.this, resourceBundle.getString(
						"MSG_TTL_PAY_VAL_IS_NOT_ENOUGH"), getTitle(), JOptionPane.
								ERROR_MESSAGE);
				payModeCombo.requestFocusInWindow();
				return;
			}
			
			// Non-zero change becomes an extra line in the change mode and currency with a negated
			// amount. For example, change 20 at rate 1 adds a line of -20.
			if (summaryDataSet.getBigDecimal("CHG_VAL").compareTo(BigDecimal.ZERO)
					!= 0) {
				payLines.insertRow(false);
				payLines.setBigDecimal("LINE_NUM", payLines.getBigDecimal(
						"MAX_LINE_NUM").add(new BigDecimal(1)));
				payLines.setBigDecimal("PAY_MODE_ID", summaryDataSet.getBigDecimal(
						"PAY_MODE_ID"));
				payLines.setBigDecimal("CURR_ID", summaryDataSet.getBigDecimal(
						"CURR_ID"));
				payLines.setBigDecimal("ORG_PAY_VAL", summaryDataSet.getBigDecimal(
						"CHG_VAL").negate());
				payLines.setBigDecimal("EXCH_RATE", summaryDataSet.getBigDecimal(
						"EXCH_RATE"));
				payLines.setBigDecimal("PAY_VAL", payLines.getBigDecimal(
						"ORG_PAY_VAL").multiply(payLines.getBigDecimal("EXCH_RATE")));
				payLines.setString("CARD_NUM", summaryDataSet.getString("CARD_NUM"));
				payLines.setString("REF_NUM", summaryDataSet.getString("REF_NUM"));
				payLines.setString("CARD_VALD", summaryDataSet.getString("CARD_VALD"));
			}
			
			if (settleValue.compareTo(BigDecimal.ZERO) < 0) {
				for (payLines.first(); payLines.inBounds(); payLines.next()) {
					payLines.setBigDecimal("ORG_PAY_VAL", payLines.getBigDecimal(
							"ORG_PAY_VAL").negate());
					payLines.setBigDecimal("PAY_VAL", payLines.getBigDecimal(
							"PAY_VAL").negate());
				}
			}

			// Shows the change on the customer display; dispose then lets settle continue and
			// return true.
			refreshCustomerDisplay(true);
			
			settled = true;
			dispose();
		}
		
	}

	/**
	 * This class implements the resetAction listener.
	 */
	private class ResetAction extends AbstractAction {
		
		/**
		 * Constructor without parameter.
		 */
		ResetAction() {
			super(DataModel.getDefault().getCaption("RESET"), null);
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("RESET"));
		}

		/**
		 * @see AbstractAction#actionPerformed(ActionEvent)
		 */
		public void actionPerformed(ActionEvent ev) {
			// Refused while loading or when any line is device-backed, since those payments must
			// be cancelled one by one. getVariant reads by row index without moving the cursor.
			if (!wireWorker.isIdle()) return;
			
			boolean hasMisPos = false;
			Variant payModeCode = new Variant();
			
			for (int i = 0; i < payLines.getRowCount(); i++) {
				payLines.getVariant("PAY_MODE_CODE", i, payModeCode);
				
				if (misPosDevices.containsKey(payModeCode.getString())) {
					hasMisPos = true;
					break;
				}
			}
			
			if (hasMisPos) {
				JOptionPane.showMessageDialog(DocPayDialog.this, resourceBundle
						.getString("MSG_RESET_IS_NOT_ALLOWED_WHEN_MIS_POS_PAYMENT_FOUND"),
						DocPayDialog.this.getTitle(), JOptionPane.ERROR_MESSAGE);
				
				return;
			}
			
			// Clears every line and nulls the paid total, change and change ids before
			// recalculating.
			payLines.deleteAllRows();
			
			summaryDataSet.setAssignedNull("TTL_PAY_VAL");
			summaryDataSet.setAssignedNull("CHG_VAL");
			summaryDataSet.setAssignedNull("PAY_MODE_ID");
			summaryDataSet.setAssignedNull("CURR_ID");
			recalcTotals();
			refreshCustomerDisplay(false);
		}
		
	}

	/**
	 * This class implements the deleteAction listener.
	 */
	private class DeleteAction extends AbstractAction {
		
		/**
		 * Constructor without parameter.
		 */
		DeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DELETE"));
		}

		/**
		 * @see AbstractAction#actionPerformed(ActionEvent)
		 */
		public void actionPerformed(ActionEvent ev) {
			// Acts on the row at the payLines cursor, which is the table's selected line.
			if (!wireWorker.isIdle()) return;
			
			String pmtdCode = payLines.getString("PAY_MODE_CODE");
			
			// Device-backed lines cannot be cancelled in refund mode; in gathering mode the user
			// must agree and the device must accept the cancellation. Other lines with a reference
			// number are refused.
			if (misPosDevices.containsKey(pmtdCode)) {
				if (refundMode) {
					JOptionPane.showMessageDialog(DocPayDialog.this,
							DocPayDialog.resourceBundle.getString("MSG_MIS_POS_CANCEL_NOT_ALLOWED"),
									DocPayDialog.this.getTitle(), JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				if (JOptionPane.showConfirmDialog(DocPayDialog.this,
						resourceBundle.getString("MSG_MIS_POS_CANCEL_PROMPT"),
								DocPayDialog.this.getTitle(), JOptionPane.YES_NO_OPTION,
										JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION
										|| !cancelMisPosPayment(payLines.getRow()))
					return;
			} else if (payLines.getString("REF_NUM").length() > 0) {
				JOptionPane.showMessageDialog(DocPayDialog.this, resourceBundle
						.getString("MSG_LINKED_PAYMENT_MUST_BE_CANCELLED_FIRST"),
						DocPayDialog.this.getTitle(), JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			String cardNum = payLines.getString("CARD_NUM");
			String refNum = payLines.getString("REF_NUM");
			String swfNum = payLines.getString("SWF_NUM");
			
			payLines.deleteRow();
			
			// After a device line is removed, lines with the same card, reference and SWF numbers
			// are removed too, since payWithMisPos gives its deduction lines those values.
			if (misPosDevices.containsKey(pmtdCode)) {
				for (payLines.last(); payLines.inBounds();) {
					if (payLines.getString("CARD_NUM").equals(cardNum)
							&& payLines.getString("REF_NUM").equals(refNum)
							&& payLines.getString("SWF_NUM").equals(swfNum))
						payLines.deleteRow();
					
					else
						payLines.prior();
				}
			}

			recalcTotals();
			updateFieldStates();
			refreshCustomerDisplay(false);
		}
		
	}
	
	/**
	 * This class implements the hintSwitchAction listener.
	 */
	private class HintSwitchAction extends AbstractAction {
		
		/**
		 * Constructor without parameter.
		 */
		HintSwitchAction() {
			super(DataModel.getDefault().getCaption("PROMPT"), null);
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PROMPT"));
		}

		/**
		 * @see AbstractAction#actionPerformed(ActionEvent)
		 */
		public void actionPerformed(ActionEvent ev) {
			if (!wireWorker.isIdle()) return;
			
			// Shows or hides the hint panel to match the check box, then repacks to fit.
			hintPanel.setVisible(hintCheckBox.isSelected());
			pack();
		}
		
	}

	/**
	 * This class implements the homeAction listener.
	 */
	private class HomeAction extends AbstractAction {
		
		/**
		 * Constructor without parameter.
		 */
		HomeAction() {
			super(DataModel.getDefault().getCaption("HOME"), null);
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("HOME"));
			putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("HOME"));
		}

		/**
		 * @see AbstractAction#actionPerformed(ActionEvent)
		 */
		public void actionPerformed(ActionEvent ev) {
			// Focuses the first field that needs a choice: the pay mode combo if it has more than
			// one entry, then the currency combo, then an editable card field, otherwise the value
			// field.
			if (!wireWorker.isIdle()) return;
			
			if (payModeCombo.getModel().getSize() > 1)
				payModeCombo.requestFocusInWindow();
			else if (currTypeCombo.getModel().getSize() > 1)
				currTypeCombo.requestFocusInWindow();
			else if (cardNumField.isEditable())
				cardNumField.requestFocusInWindow();
			else
				payValField.requestFocusInWindow();
		}
		
	}

	/**
	 * This class implements a component focus traverse policy.
	 */
	private class MyOwnFocusTraversalPolicy extends FocusTraversalPolicy {

		/*
		 * Stores the components to traverse
		 */
		Vector<Component> components;
		
		/**
		 * Constructs the policy.
		 * @param components the components to traverse
		 */
		public MyOwnFocusTraversalPolicy(Vector<Component> components) {
			// Keeps its own copy of the order, so later changes to the caller's vector do not
			// affect it.
			this.components = new Vector<Component>(components.size());
			this.components.addAll(components);
		}

		/**
		 * @see java.awt.FocusTraversalPolicy#getComponentAfter(Container, Component)
		 */
		public Component getComponentAfter(Container focusCycleRoot, Component
				aComponent) {
			// Wraps around with the modulo. A component not in the list gives index -1 and so
			// moves to the first entry. Read-only text fields and disabled buttons or combos are
			// skipped by calling again from them.
			int idx = (components.indexOf(aComponent) + 1) % components.size();
			Component component = components.get(idx);
			
			if (component instanceof JTextField) {
				if (!((JTextField)component).isEditable())
					return getComponentAfter(focusCycleRoot, component);
				else
					return component;
			}

			if (component instanceof JButton) {
				if (!((JButton)component).isEnabled())
					return getComponentAfter(focusCycleRoot, component);
				else
					return component;
			}

			if (component instanceof JComboBox) {
				if (!((JComboBox<?>)component).isEnabled())
					return getComponentAfter(focusCycleRoot, component);
				else
					return component;
			}
			
			if (component instanceof JdbTextField) {
				if (!((JdbTextField)component).isEditable())
					return getComponentAfter(focusCycleRoot, component);
				else
					return component;
			}
			
			return component;
		}

		/**
		 * @see java.awt.FocusTraversalPolicy#getComponentBefore(Container, Component)
		 */
		public Component getComponentBefore(Container focusCycleRoot, Component
				aComponent) {
			// Wraps to the last entry, which also applies when the component is not in the list
			// (index -1 becomes -2).
			int idx = components.indexOf(aComponent) - 1;
			
			if (idx < 0) idx = components.size() - 1;
			
			Component component = components.get(idx);
			
			if (component instanceof JTextField) {
				if (!((JTextField)component).isEditable())
					return getComponentBefore(focusCycleRoot, component);
				else
					return component;
			}

			if (component instanceof JButton) {
				if (!((JButton)component).isEnabled())
					return getComponentBefore(focusCycleRoot, component);
				else
					return component;
			}

			if (component instanceof JComboBox) {
				if (!((JComboBox<?>)component).isEnabled())
					return getComponentAfter(focusCycleRoot, component);
				else
					return component;
			}

			if (component instanceof JdbTextField) {
				if (!((JdbTextField)component).isEditable())
					return getComponentBefore(focusCycleRoot, component);
				else
					return component;
			}
			
			return component;
		}

		/**
		 * @see java.awt.FocusTraversalPolicy#getDefaultComponent(Container)
		 */
		public Component getDefaultComponent(Container focusCycleRoot) {
			return components.get(0);
		}

		/**
		 * @see java.awt.FocusTraversalPolicy#getLastComponent(Container)
		 */
		public Component getLastComponent(Container focusCycleRoot) {
			return components.lastElement();
		}

		/**
		 * @see java.awt.FocusTraversalPolicy#getFirstComponent(Container)
		 */
		public Component getFirstComponent(Container focusCycleRoot) {
			return components.get(0);
		}
		
	}
	
	/**
	 * This class implements a keyboard listener for the payment mode Combobox.
	 */
	private class PayModeComboKeyAdapter extends KeyAdapter {

		/**
		 * @see KeyAdapter#keyTyped(KeyEvent)
		 */
		public void keyTyped(KeyEvent evt) {
			// Enter moves on to the currency combo if enabled, otherwise to an editable card
			// field, otherwise to the value field.
			if (evt.getKeyChar() == '\n') {
				if (currTypeCombo.isEnabled())
					currTypeCombo.requestFocusInWindow();
				else if (cardNumField.isEditable())
					cardNumField.requestFocusInWindow();
				else
					payValField.requestFocusInWindow();
			}
		}
		
	}
	
	/**
	 * This class implements an item state change listener to monitor the
	 * payment mode Combobox.
	 */
	private class PayModeComboListener implements ItemListener {

		/**
		 * @see ItemListener#itemStateChanged(ItemEvent)
		 */
		public void itemStateChanged(ItemEvent ev) {
			// Only SELECTED events rebuild the inputs; the matching DESELECTED event is ignored.
			if (ev.getStateChange() != ItemEvent.SELECTED) return;
			
			BigDecimal modeId = (BigDecimal)((CodeValue)payModeCombo
					.getSelectedItem()).code;
			String pmtdCode = payModeCodesById.get(modeId);
			// The currency choices come from the currencies allowed for this pay mode, named
			// through currencyNames.
			RecordSet currencySet = PaymentModeHelper.getCurrencyRecordSet(modeId);
			Vector<CodeValue> currencies = new Vector<CodeValue>();
			int homeCurrencyIndex = -1;
			int pointCurrencyIndex = -1;

			for (int i = 0; i < currencySet.recordCount(); i++) {
				BigDecimal currencyId = currencySet.getRecord(i).getField("CURR_ID")
						.getNumber();
				
				currencies.add(new CodeValue(currencyId, currencyNames.get(currencySet
						.getRecord(i).getField("CURR_ID").getNumber())));
				if (homeCurrencyId != null && homeCurrencyId.compareTo(currencyId) == 0)
					homeCurrencyIndex = i;
				else if (pointCurrencyId != null && pointCurrencyId.compareTo(
						currencyId) == 0)
					pointCurrencyIndex = i;
			}
			
			// EGC and deposit modes always offer the home currency, and point mode always offers
			// the point currency, adding them when the mode's list lacks them.
			if (homeCurrencyIndex < 0 && homeCurrencyId != null && (pmtdCode
					.equals(egcPayModeCode)
					|| depositPayModes.containsKey(pmtdCode))) {
				currencies.add(new CodeValue(homeCurrencyId, currencyNames.get(
						homeCurrencyId)));
				homeCurrencyIndex = currencies.size() - 1;
			}

			if (pointCurrencyIndex < 0 && pointCurrencyId != null && (pmtdCode
					.equals(pointPayModeCode))) {
				currencies.add(new CodeValue(pointCurrencyId, currencyNames.get(
						pointCurrencyId)));
				pointCurrencyIndex = currencies.size() - 1;
			}

			// Selects the point currency for point mode, else the home currency, else the first
			// entry when the list is not empty.
			int si = pmtdCode.equals(pointPayModeCode) && pointCurrencyIndex >= 0 ?
					pointCurrencyIndex : homeCurrencyIndex;
			
			if (currencies.size() > 0 && si < 0)
				si = 0;
			
			currTypeCombo.setModel(new DefaultComboBoxModel<CodeValue>(
					currencies));
			currTypeCombo.setSelectedIndex(si);
			
			// The public overloads without options pass null.
			String cardNum = options != null ? (String)options.get("CUST_CARD_NUM") : null;
			
			// Only point mode pre-fills the customer's card number; every mode change clears
			// cardRecord, and point mode also clears the amount.
			if (cardNum != null && cardNum.length() > 0 && pmtdCode
					.equals(pointPayModeCode))
				cardNumField.setText(cardNum);
			else
				cardNumField.setText("");
			
			cardRecord = null;

			if (pmtdCode.equals(pointPayModeCode))
				payValField.setText("");
			
			updateFieldStates();
		}
		
	}
	
	/**
	 * This class implements a keyboard listener for the card number field. 
	 */
	private class CardNumFieldKeyAdapter extends KeyAdapter {

		/**
		 * @see KeyAdapter#keyTyped(KeyEvent)
		 */
		public void keyTyped(KeyEvent evt) {
			if (evt.getKeyChar() == '\n') {
				// Enter on a blank card field with the total already paid confirms the dialog.
				if (cardNumField.getText().trim().length() == 0 &&
						summaryDataSet.getBigDecimal("TTL_PAY_VAL").compareTo(
								summaryDataSet.getBigDecimal("TTL_EXPD_VAL")) >= 0) {
					confirmAction.actionPerformed(new ActionEvent(confirmAction,
							0,
									(String)confirmAction.getValue(
											Action.ACTION_COMMAND_KEY)));
					return;
				}
				
				// Only an editable card field adds an entry, and it needs a non-blank number
				// first.
				if (cardNumField.isEditable()) {
					if (cardNumField.getText().trim().length() == 0) {
						JOptionPane.showMessageDialog(DocPayDialog.this,
								MessageFormat.format(DataModel.getDefault().getSentence(
										"MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().
												getCaption("CARD.CARD_NUM")), getTitle(),
														JOptionPane.ERROR_MESSAGE);
						cardNumField.requestFocusInWindow();
						return;
					}
					
					addPaymentEntry();
				}
			}
		}
		
	}
	
	/**
	 * This class implements a keyboard listener for the payment value field. 
	 */
	private class PayValFieldKeyAdapter extends KeyAdapter {

		/**
		 * @see KeyAdapter#keyTyped(KeyEvent)
		 */
		public void keyTyped(KeyEvent evt) {
			if (payValField.isEditable() && evt.getKeyChar() == '\n') {
				// Enter on a blank amount with the total already paid confirms the dialog.
				if (payValField.getText().trim().length() == 0 &&
						summaryDataSet.getBigDecimal("TTL_PAY_VAL").compareTo(
								summaryDataSet.getBigDecimal("TTL_EXPD_VAL")) >= 0) {
					confirmAction.actionPerformed(new ActionEvent(confirmAction,
							0,
									(String)confirmAction.getValue(
											Action.ACTION_COMMAND_KEY)));
					return;
				}
				
				String pmtdCode = "";
				
				if (payModeCombo.getSelectedIndex() >= 0) {
					BigDecimal modeId = (BigDecimal)((CodeValue)payModeCombo
							.getSelectedItem()).code;
					
					pmtdCode = payModeCodesById.get(modeId);
				}

				String cardNum = cardNumField.getText().trim();
				boolean bp = pmtdCode.equals(egcPayModeCode) ||
							pmtdCode.equals(pointPayModeCode) ||
							depositPayModes.containsKey(pmtdCode);
				
				// A blank amount is allowed only for a card-based mode without a card number,
				// because the card reader below fills it in.
				if (payValField.getText().trim().length() == 0 && (!bp || cardNum
						.length() != 0)) {
					JOptionPane.showMessageDialog(DocPayDialog.this,
							MessageFormat.format(DataModel.getDefault().getSentence(
									"MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().
											getCaption("RLB_PAY.PAY_VAL")), getTitle(),
													JOptionPane.ERROR_MESSAGE);
					payValField.requestFocusInWindow();
					return;
				}
				
				// For card-based modes without a card number, Enter opens the card reader,
				// pre-fills the amount and card number, and returns; the next Enter adds the
				// entry.
				if (bp && cardNum.length() == 0) {
					String custCardNum = null;
					BigDecimal custDaId = null;
					
					if (options != null) {
						custCardNum = (String)options.get("CUST_CARD_NUM");
						custDaId = (BigDecimal)options.get("CUST_DA_ID");
					}
					
					// For points, the reader returns "brand=points;..." which is summed into
					// "total@list". For example, "B1=30;B2=20" gives "50@B1=30;B2=20", which
					// addPaymentEntry splits at '@'. Without brands, the available points fill an
					// empty amount. Nothing is pre-filled when the settlement is zero.
					if (pmtdCode.equals(pointPayModeCode)) {
						HashMap<String, Object> initValues = new HashMap<String, Object>();
						
						if (custCardNum != null && custCardNum.length() > 0)
							initValues.put("CARD_NUM", custCardNum);
						if (brandControl) {
							initValues.put("BRAND_SELECTABLE", true);
							initValues.put("BRAND_LIST", options.get("BRAND_LIST"));
							initValues.put("BRAND_VALUES", options.get("BRAND_VALUES"));
						}
						initValues.put("CUST_UNIT_HIER_RS", custUnitHierSet);
						
						initValues.put("KEYPAD_ENABLED", keypadEnabled);
						initValues.put("TTL_VAL", settleValue);
						
						cardRecord = CardReadDialog.read(DocPayDialog.this, initValues,
								true, true, true, false);
						
						if (cardRecord == null) return;
						
						if (settleValue.compareTo(BigDecimal.ZERO) != 0) {
							String brsps = cardRecord.getField("BRAND_PNT_LIST").getString();
							
							if (brsps.length() != 0) {
								String[] brsp1 = brsps.split(";");
								BigDecimal sum = BigDecimal.ZERO;
								
								for (String brsp0 : brsp1) {
									String[] brsp2 = brsp0.split("=");
									
									sum = sum.add(new BigDecimal(brsp2[1]));
								}
								
								payValField.setText(sum.toString() + '@' + brsps);
							} else {
								if (payValField.getText().length() == 0)
									payValField.setText(cardRecord.getField("PNT_AVL")
											.getNumber().toString());
							}
						}
					} else if (pmtdCode.equals(egcPayModeCode) || depositPayModes
							.containsKey(pmtdCode)) {
						HashMap<String, Object> initValues = new HashMap<String, Object>();
						
						// The manual-input ban is looked up by pay mode code. Otherwise the
						// customer's card is preset, but only when both its number and its deposit
						// account id are given.
						if (BoolStr.getBoolean(manualInputForbiddenTable.get(
								new String[] {pmtdCode}, null)))
							initValues.put("MANUAL_INPUT_FORBIDDEN", true);
						else if (custCardNum != null && custCardNum.length() > 0 &&
								custDaId != null)
							initValues.put("CARD_NUM", custCardNum);
						if (pmtdCode.equals(egcPayModeCode))
							initValues.put("EGC_SELECTABLE", true);
						
						initValues.put("DA_UNIT_HIER_RS", daUnitHierSet);
						initValues.put("KEYPAD_ENABLED", keypadEnabled);
						
						cardRecord = CardReadDialog.read(DocPayDialog.this, initValues,
								true, true, false, true);
						
						if (cardRecord == null) return;
						
						// Amounts are pre-filled in gathering mode only. EGC serial lists are
						// summed like brand lists, and otherwise EGC_BAL is used.
						if (settleValue.compareTo(BigDecimal.ZERO) >= 0) {
							if (pmtdCode.equals(egcPayModeCode)) {
								if (settleValue.compareTo(BigDecimal.ZERO) >= 0) {
									String snlist = cardRecord.getField("EGC_SN_LIST").getString();
									
									if (snlist.length() != 0) {
										String[] snl1 = snlist.split(";");
										BigDecimal sum = BigDecimal.ZERO;
										
										for (String snl0 : snl1) {
											String[] snl2 = snl0.split("=");
											
											sum = sum.add(new BigDecimal(snl2[1]));
										}
										
										payValField.setText(sum.toString() + '@' + snlist);
									} else
										payValField.setText(cardRecord.getField("EGC_BAL")
												.getNumber().toString());
								}
							} else {
								// Usable balance is BALANCE - MIN_BAL. The remaining amount due is
								// capped at it, or the whole usable balance is offered when one
								// payment is left (MAX_PAY_CNT - PAY_CNT = 1). For example,
								// balance 80 and minimum 10 give 70: due 100 gives 70, and due 40
								// gives 40, or 70 on the last payment.
								BigDecimal rd_balance = cardRecord.getField("BALANCE")
										.getNumber().subtract(
												cardRecord.getField("MIN_BAL").getNumber());
								boolean lastPayment = cardRecord.getField("MAX_PAY_CNT")
										.getNumber().subtract(cardRecord.getField("PAY_CNT")
												.getNumber()).compareTo(BigDecimal.ONE) == 0;

								if (settleValue.compareTo(BigDecimal.ZERO) >= 0) {
									BigDecimal payVal0 = summaryDataSet.getBigDecimal(
											"TTL_EXPD_VAL").subtract(summaryDataSet.getBigDecimal(
													"TTL_PAY_VAL"));

									if (payVal0.compareTo(rd_balance) > 0 || lastPayment)
										payVal0 = rd_balance;

									payValField.setText(payVal0.toString());
								}
							}
						}
					}
					
					// Shows the read card number; with the field read-only, this text is where
					// addPaymentEntry gets the card number.
					String cardNum0 = cardRecord.getField("CARD_NUM").getString();
					
					cardNumField.setText(cardNum0);
				} else
					addPaymentEntry();
			}
		}
		
	}
	
	/**
	 * This class implements a focus listener for the payment value field. 
	 */
	private class PayValFocusListener extends FocusAdapter {

		/**
		 * @see FocusAdapter#focusGained(FocusEvent)
		 */
		public void focusGained(FocusEvent evt) {
			// Selects all text so that typing replaces a pre-filled amount.
			payValField.setSelectionStart(0);
			payValField.setSelectionEnd(payValField.getText().length() + 1);
		}
		
	}
	
	/**
	 * This class implements a keyboard listener for the currency type Combobox.
	 */
	private class CurrTypeComboKeyAdapter extends KeyAdapter {

		/**
		 * @see KeyAdapter#keyTyped(KeyEvent)
		 */
		public void keyTyped(KeyEvent evt) {
			// Enter moves to the card field when it is editable, otherwise to the value field.
			if (evt.getKeyChar() == '\n') {
				if (cardNumField.isEditable())
					cardNumField.requestFocusInWindow();
				else
					payValField.requestFocusInWindow();
			}
		}
		
	}
	
	/**
	 * This class validates changes of the expected total in the summary data
	 * set and recalculates the totals.
	 */
	private class SummaryDataSetTtlExpdValColumnChangeListener extends
			ColumnChangeAdapter {

		/**
		 * @see ColumnChangeAdapter#validate(DataSet, Column, Variant)
		 */
		public void validate(DataSet data, Column column, Variant value)
				throws Exception {
			// A null value resets to |settleValue|. Otherwise it must be non-negative and lie
			// between the smaller and larger absolute limits. For example, limits -500 and -100
			// allow 100 to 500, and 600 fails with DataAwareException 1004 pointing at
			// settledValField. Every accepted change recalculates the totals.
			if (!value.isNull()) {
				BigDecimal ttlVal = value.getBigDecimal();
				BigDecimal maxVal = upperLimit.abs();
				BigDecimal minVal = lowerLimit.abs();
				
				if (maxVal.compareTo(minVal) < 0) {
					maxVal = lowerLimit.abs();
					minVal = upperLimit.abs();
				}
				
				if (ttlVal.compareTo(BigDecimal.ZERO) < 0 ||
						ttlVal.compareTo(minVal) < 0 || ttlVal.compareTo(maxVal) > 0) {
					throw new DataAwareException(1004,
								resourceBundle.getString("MSG_TTL_EXPD_VAL_MUST_BE_VALID"),
									column, settledValField);
				}
				
				data.setBigDecimal("TTL_EXPD_VAL", ttlVal);
			} else
				data.setBigDecimal("TTL_EXPD_VAL", settleValue.abs());
			
			recalcTotals();
		}

	}
	
	private JButton cancelButton;

	private JButton confirmButton;

	private JButton deleteButton;

	private JCheckBox hintCheckBox;

	private JLabel cardNumLabel;

	private JTextField cardNumField;

	private JLabel changeCurrLabel;

	private JdbTextField changeCurrField;

	private JLabel changePayModeLabel;

	private JdbTextField changePayModeField;

	private JLabel changeValLabel;

	private JdbTextField changeValField;

	private JComboBox currTypeCombo;

	private JLabel currTypeLabel;

	private JComboBox<CodeValue> payModeCombo;

	private JLabel payModeLabel;

	private JLabel payValLabel;

	private JTextField payValField;

	private JPanel spacerPanel;

	private JLabel payValSummaryLabel;

	private JdbTextField totalPayField;

	private JPanel summaryFillerPanel;

	private JPanel detailPanel;

	private JdbTable payTable;

	private JLabel settledValLabel;

	private JdbTextField settledValField;
	
	private JPanel buttonPanel;

	private JPanel mainPanel;

	/**
	 * The caller's line set, which the dialog edits in place. ORG_PAY_VAL is in the line currency
	 * and PAY_VAL is ORG_PAY_VAL × EXCH_RATE; MAX_LINE_NUM gives the next LINE_NUM.
	 */
	private StorageDataSet payLines;

	/**
	 * A single in-memory row for the expected total, paid total and change line; the summary
	 * fields are bound to it.
	 */
	private StorageDataSet summaryDataSet;

	private StorageDataSet payModeDataSet;

	private StorageDataSet currencyDataSet;

	private JPanel summaryPanel;

	private JPanel inputPanel;

	private TableScrollPane tableScrollPane;
	
	private JPanel hintPanel;
	
	private JLabel hintKeysLabel;
	
	private JLabel hintActionsLabel;
	
	private JPanel keypadFillerPanel;
	
	private KeypadPanel keypadPanel;
	
	private BigDecimal settleBaseValue;

	/**
	 * The clamped signed amount; its sign chooses the refund handling in loadPayData, confirm,
	 * cancel and the balance checks.
	 */
	private BigDecimal settleValue;
	
	private BigDecimal upperLimit;

	private BigDecimal lowerLimit;

	/**
	 * Caller options such as acceptance flags, customer card details, brand limits, document
	 * identifiers and DETAIL_DS; null with the short settle overloads.
	 */
	private HashMap<String, Object> options = null;
	
	/**
	 * Service scopes from loadSettings: customers and deposit accounts must fall in these unit
	 * hierarchies.
	 */
	private RecordSet custUnitHierSet;
	private RecordSet daUnitHierSet;

	/**
	 * Caller whitelist of pay modes with optional aliases; null keeps every loaded mode.
	 */
	private RecordSet payModeSet;
	
	private String misPosFormula;
	
	private String homeCurrencyCode;
	private BigDecimal homeCurrencyId;
	private String pointCurrencyCode;
	private String egcPayModeCode;
	private String pointPayModeCode;
	/**
	 * Deposit pay mode code to its '+'-separated allowed account types, or null for any type.
	 */
	private HashMap<String, String> depositPayModes = new HashMap<String, String>();
	/**
	 * Deposit pay mode code to its upper-cased input mode; "SP" switches to card-driven amounts.
	 */
	private HashMap<String, String> depositInputModes = new HashMap<String, String>();
	private String defaultPayModeCode;
	/**
	 * Combo index of the default pay mode, or -1 when no mode is left.
	 */
	private int defaultPayModeIndex;
	private boolean brandControl;
	private BigDecimal pointCurrencyId;
	/**
	 * Points-to-money rate; null until configured or taken from the point currency.
	 */
	private BigDecimal pointExchangeRate = null;
	private String pointEncashFormula;
	/**
	 * External pay mode codes, each ending with ';' for indexOf membership tests.
	 */
	private String externalPayModeCodes;
	private boolean negativePointAllowed;
	private boolean cardNumRequiredForExternal;
	private PatternedCodeTable manualInputForbiddenTable;
	
	/**
	 * Deposit pay mode code to ';'-separated excluded account types taken from EX_PAY_MODES.
	 */
	private HashMap<String, String> excludedDaTypes = new HashMap<String, String>();
	
	private boolean settled = false;
	
	/**
	 * Runs loadSettings when the window opens; actions that check isIdle do nothing while it is
	 * busy.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	
	private HashMap<BigDecimal, String> currencyNames = new HashMap<BigDecimal, String>();

	private HashMap<BigDecimal, BigDecimal> exchangeRates = new HashMap<BigDecimal, BigDecimal>();

	/**
	 * Pay mode id to code; every mode test goes through the code.
	 */
	private HashMap<BigDecimal, String> payModeCodesById = new HashMap<BigDecimal, String>();
	
	private String hotKeySpec;

	/**
	 * Both maps are keyed by the hot key identifiers from buildHotKeys and joined in
	 * registerHotKeyMaps.
	 */
	private HashMap<String, KeyStroke> hotKeyStrokes = new HashMap<String, KeyStroke>();
	
	private HashMap<String, Action> hotKeyActions = new HashMap<String, Action>();
	
	private boolean keypadEnabled = false;
	
	private String keypadFormula;
	
	/**
	 * The record returned by the card reader, used for the card password and pre-filled amounts;
	 * it is cleared after each entry and each pay mode change.
	 */
	private Record cardRecord = null;
	
	private boolean refundMode = false;
	
	/**
	 * Pay mode code to device; holding a key is what makes a mode device-backed.
	 */
	private HashMap<String, Object> misPosDevices = new HashMap<String, Object>();
	/**
	 * Parameters sent to every device call; reused, so keys set by earlier calls stay in it.
	 */
	private HashMap<String, Object> posParams = new HashMap<String, Object>();
	
	private RecordFormat recordFormat = null;
	/**
	 * Undo data for the current entry: internal row to its earlier snapshot, or null for a newly
	 * inserted row.
	 */
	private HashMap<Long, Record> savedRecords = new HashMap<Long, Record>();
	
	/**
	 * The floating keypad state on activation, restored on deactivation.
	 */
	private boolean floatingKeypadWasEnabled = false;
	
	private CustomerDisplay customerDisplay = null;
	private BigDecimal custId = null;
	private BigDecimal custOwnerId = null;
	private String operatorCode = "";
	
	/**
	 * Makes recalcTotals return true without checking while loadPayData sets up the summary.
	 */
	private boolean suppressRecalc = false;
	
	private DeleteAction deleteAction = new DeleteAction();

	private ConfirmAction confirmAction = new ConfirmAction();

	private CancelAction cancelAction = new CancelAction();

	private HomeAction homeAction = new HomeAction();

	private ResetAction resetAction = new ResetAction();
	
	private HintSwitchAction hintSwitchAction = new HintSwitchAction();

	/**
	 * Shared message bundle named "Res" in this class's package.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
			DocPayDialog.class.getPackage().getName() + ".Res");

}
