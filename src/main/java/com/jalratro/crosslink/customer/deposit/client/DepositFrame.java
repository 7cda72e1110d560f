/*
 * Runs a deposit desk as an internal frame. The cashier reads or types a card number, the server
 * checks the card, the cashier enters a deposit value, and the bill is then paid, saved, printed
 * and replaced by a blank one. The frame keeps one bill row in dpbDataSet and its payment lines in
 * dpbPayDataSet, and column listeners keep PAY_VAL, the deposit and DA types and the field states
 * in step with that row. Every server call goes through the single shared worker: a Worker makes
 * the remote call off the UI thread, and a Hook installed by the same caller applies the result.
 * On first open, loadInitialData must finish and applyInitialData must run before any other
 * action, because together they set the shop, the fiscal date, the lookup data and the first blank
 * bill.
 */
package com.jalratro.crosslink.customer.deposit.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.CardReadDialog;
import com.jalratro.crosslink.assistant.client.DocNumberInputDialog;
import com.jalratro.crosslink.assistant.client.DocPayDialog;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.customer.card.client.CardSelectDialog;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.deposit.intf.DepositBill;
import com.jalratro.crosslink.customer.document.client.CmaSimpleSelectDialog;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.customer.document.intf.CustomerMarketingActivity;
import com.jalratro.crosslink.customer.document.intf.DepositAccount;
import com.jalratro.crosslink.finance.config.client.CurrencyHelper;
import com.jalratro.crosslink.product.config.client.BrandFrame;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.client.AreaInputDialog;
import com.jalratro.workbench.client.FloatingKeypad;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.Pattern;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.device.AsynchronousInputDevice;
import com.jalratro.workbench.device.AsynchronousInputDeviceFactory;
import com.jalratro.workbench.device.CashDrawer;
import com.jalratro.workbench.device.CashDrawerFactory;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.intf.SysInformation;
import com.jalratro.workbench.security.client.SysOtaApplySelectDialog;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.client.SysUserValidateDialog;
import com.jalratro.workbench.security.intf.SysOtaApply;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class DepositFrame extends FunctionFrame {
	/**
	 * The actions are fields so that one instance backs the toolbar button, the function menu item
	 * and the hot key of the same command. Enabling or disabling an action such as depositAction,
	 * as updateFieldStates does, therefore changes the button, the menu item and the key binding
	 * together.
	 */
	private CloseAction closeAction = new CloseAction();
	private SearchAction searchAction = new SearchAction();
	private DepositAction depositAction = new DepositAction();
	private ReprintAction reprintAction = new ReprintAction();
	private ReprintLastAction reprintLastAction = new ReprintLastAction();
	private FunctionAction functionAction = new FunctionAction();
	private OtaApplyAction otaApplyAction = new OtaApplyAction();
	private OtaSelectAction otaSelectAction = new OtaSelectAction();

	private JLabel dateDiffLabel;
	private JTextField fiscalDateField;
	private JLabel fiscalDateLabel;
	private JComboBox searchUnitHierCombo;
	private JPanel bottomLeftPanel;
	private JLabel cardNumLabel;
	private JButton depositButton;
	private JButton searchButton;
	private JButton closeButton;
	private JButton functionButton;
	private JToolBar toolBar;
	/**
	 * Holds the single bill being edited. initNewBill inserts its only row. Its description and
	 * name columns are looked up by pick lists from the code data sets below, so those sets must
	 * be loaded before any descriptions show.
	 */
	private StorageDataSet dpbDataSet;
	private StorageDataSet cardStatusDataSet;
	private StorageDataSet brandDataSet;
	private StorageDataSet yesNoDataSet;
	private StorageDataSet progressDataSet;
	/**
	 * Payment lines of the current bill. DocPayDialog.settle fills it, it is sent to the server as
	 * the second delta beside the bill, and the printed report uses it as its data rows.
	 */
	private StorageDataSet dpbPayDataSet;
	private StorageDataSet currencyDataSet;
	private StorageDataSet daTypeDataSet;
	private StorageDataSet depTypeDataSet;
	private StorageDataSet dpbTypeDataSet;
	private StorageDataSet payModeDataSet;
	/**
	 * Scratch data set for customer lookup. The customer hierarchy combo writes UNIT_HIER_ID into
	 * it, and the customer number change listener reads that id to find the root unit to search
	 * under.
	 */
	private StorageDataSet unitHierFilterDataSet;
	private JTextField cardNumField;
	private JPanel cardNumPanel;
	private JButton findCardButton;
	private JPanel custInfoPanel;
	private JPanel centerPanel;
	private JLabel custNumLabel;
	private JdbTextField custNumField;
	private JLabel custNameLabel;
	private JdbTextField custNameField;
	private JPanel searchPanel;
	private JPanel searchFillerPanel;
	private JPanel shopInfoPanel;
	private JLabel shopNumLabel;
	private JTextField shopNumField;
	private JLabel shopNameLabel;
	private JTextField shopNameField;
	private StorageDataSet unitHierDataSet;
	private StorageDataSet custUnitHierDataSet;
	private JPanel searchWrapperPanel;
	private JPanel mainPanel;
	private JPanel dpbInfoPanel;
	private JLabel egcValLabel;
	private JdbTextField egcValField;
	private JLabel cardPswdLabel;
	private JPasswordField cardPswdField;
	private JLabel reinputPswdLabel;
	private JPasswordField reinputPswdField;
	private JPanel pswdSpacerPanel;
	private JLabel pntPsLabel;
	private JdbTextField pntPsField;
	private JLabel openDaLabel;
	private JdbTextField openDaField;
	private JLabel daSnLabel;
	private JdbTextField daSnField;
	private JLabel openCardLabel;
	private JdbTextField openCardField;
	private JLabel depValLabel;
	private JdbTextField depValField;
	private JPanel depValPanel;
	private JLabel unitHierLabel;
	private JLabel brandLabel;
	private JPanel brandPanel;
	private JdbComboBox brandCombo;
	private JdbButton brandButton;
	private JButton reprintButton;
	private JButton reprintLastButton;
	private JPanel toolBarSpacerPanel;
	private JCheckBox printCheck;
	private JPanel hintSpacerPanel;
	private JCheckBox hintCheck;
	private JPanel custPanel;
	private JdbButton custButton;
	private JLabel daTypeLabel;
	private JdbComboBox daTypeCombo;
	private JdbComboBox depTypeCombo;
	private JLabel depTypeLabel;
	private JLabel dpbTypeLabel;
	private JdbComboBox dpbTypeCombo;
	private JLabel daExpdDateLabel;
	private JdbDatePicker daExpdDatePicker;
	private JLabel egcExpdDateLabel;
	private JdbDatePicker egcExpdDatePicker;
	private JdbTextField custCardNumField;
	private JLabel custCardNumLabel;
	private JLabel custUnitHierLabel;
	private JComboBox custUnitHierCombo;
	private JPanel hintPanel;
	private JLabel hotKeyLabel;
	private JLabel hotKeyDescLabel;
	private KeypadPanel keypadPanel;
	private JPanel eastPanel;
	private JPanel remarksPanel;
	private JScrollPane remarksScroll;
	private JdbTextArea remarksArea;
	private JPopupMenu functionMenu;
	private JMenuItem depositMenuItem;
	private JMenuItem reprintMenuItem;
	private JMenuItem reprintLastMenuItem;
	private JMenuItem readCardMenuItem;
	private JMenuItem otaApplyMenuItem;
	private JMenuItem otaSelectMenuItem;
	private JMenu editMenu;
	private JMenuItem homeMenuItem;
	private JMenuItem remarkMenuItem;
	private JMenuItem resetMenuItem;

	private BigDecimal ownerId;
	private BigDecimal shopId;
	private String shopNum;
	private String shopName;
	private String brandId = null;
	/**
	 * fiscalDate is the shop's fiscal date as loaded. docFiscalDate starts equal to it and may be
	 * switched to today in applyInitialData. Only docFiscalDate is written to the bill's
	 * FSCL_DATE, while fiscalDate stays the lower bound it may not fall below.
	 */
	private Date fiscalDate;
	private Date docFiscalDate;
	private Date today;
	/**
	 * Milliseconds to subtract from the local clock to get server time. The reprint date filter,
	 * the application expiry filter and the marketing activity time windows all use it.
	 */
	private long clockOffset = 0;
	/**
	 * Pay modes allowed for this shop. It stays null unless SHOP_PAY_MODE_CONTROL is on, and it is
	 * passed to the payment dialog either way.
	 */
	private RecordSet shopPayModeRecords;
	private boolean firstOpen = true;
	/**
	 * The card last returned by the search worker, or null when an unknown card is accepted under
	 * auto registration. updateFieldStates reads it to decide whether the customer may still be
	 * chosen for a new account.
	 */
	private Record cardRecord = null;
	/**
	 * One worker serves every background job of the frame. Each caller sets the work and a hook
	 * and then starts it. Most menu and hot-key actions return early unless it is idle.
	 */
	private VisibleWireWorker worker = new VisibleWireWorker();
	/**
	 * Deposits strictly above this value need approval. With a limit of 1000, a deposit of 1000.00
	 * needs none and 1000.01 needs one. Null means no deposit needs approval.
	 */
	private BigDecimal approveLowerLimit = null;
	private String fiscalDateDiffAllowed;
	private boolean cardAutoRegister;
	private String pntEncFormula;
	private String discountFormula;
	private boolean shopPayModeControl = false;
	private boolean customerBrandControl = false;
	private boolean brandFromShop = false;
	private boolean defaultPrintSwitch = true;
	private boolean manualCardNumForbidden;
	private RecordSet marketingActivities = null;
	private String hotKeys;
	private boolean keypadEnabled = false;
	private String keypadFormula;
	private CashDrawer cashDrawer = null;
	private boolean defaultHintSwitch = true;
	private boolean manualEgcAllowed = true;
	private boolean manualPointAllowed = true;
	private ActionListener billReportAction = null;
	/**
	 * Bill number returned by the last successful save in this frame. It enables the reprint-last
	 * action, which reloads and prints that bill.
	 */
	private String lastDpbNum = null;
	private String passwordKeyboard;
	private AsynchronousInputDevice passwordDevice = null;
	/**
	 * Hand-off between the customer picker and the CUST_NUM change listener. The picker stores the
	 * chosen customer here, the listener reuses it when the number matches, and the listener then
	 * sets it back to null.
	 */
	private Record customerRecord;
	private boolean marketingActivityEnabled = false;
	/**
	 * Built from CARD_NUMBER_TO_DA_TYPE_FORMULA. After each card search it is looked up with the
	 * card number, which may give a DA type for a newly opened account.
	 */
	private PatternedCodeTable cardDaTypeTable = null;
	private boolean syncingDpbType = false;
	/**
	 * Whether the workbench's floating keypad was on when this frame was activated, so that
	 * deactivation can put it back.
	 */
	private boolean floatingKeypadWas = false;
	private boolean canOperate = false;
	private boolean canApprove = false;
	/**
	 * Customer scope setting. Any value other than F (case and surrounding spaces ignored) makes
	 * the customer picker build a hierarchy condition.
	 */
	private String custScope = "S";

	/**
	 * Frame messages and labels, read from the Res bundle in this class's package.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle(DepositFrame.class
			.getPackage().getName()
			+ ".Res");

	/**
	 * Presets of the bill's current DPB type. updateFieldStates reloads it from the row, and the
	 * DPB type listener loads it ahead of the row while the type is changing.
	 */
	private DpbTypeControl dpbTypeControl = new DpbTypeControl();

	/**
	 * Resets both data sets and starts one blank bill with the shop, unit, first DPB type,
	 * selected hierarchy and, when brand comes from the shop, the shop brand.
	 */
	private void initNewBill() {
		// cancel drops any pending insert or edit first, so that empty and reset start from a data
		// set with no open row. The payment set is emptied and reset the same way.
		dpbDataSet.cancel();
		dpbDataSet.empty();
		dpbDataSet.reset();
		dpbPayDataSet.empty();
		dpbPayDataSet.reset();
		// The row inserted here is the only row the frame works on until the next reset. Every
		// setter below fills this row.
		dpbDataSet.insertRow(false);
		dpbDataSet
				.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
						.getDefaultConsumer().getEnv("OWNER_ID"));
		dpbDataSet.setBigDecimal("SHOP_ID", shopId);
		dpbDataSet.setString("SHOP_NUM", shopNum);
		dpbDataSet.setString("SHOP_NAME", shopName);
		// With no DPB types configured, the type stays empty and the type controls keep their
		// permissive defaults.
		if (dpbTypeDataSet.rowCount() > 0) {
			dpbDataSet.setString("DPB_TYPE", dpbTypeDataSet
					.getString("DPB_TYPE"));
		}
		// Keeps the hierarchy chosen in the search combo on each new bill. Before applyInitialData
		// gives the combo a model nothing is selected, and UNIT_HIER_ID stays empty.
		if (searchUnitHierCombo.getSelectedItem() != null) {
			setUnitHierId((String) ((CodeValue) searchUnitHierCombo
							.getSelectedItem()).code);
		}
		if (brandFromShop) {
			dpbDataSet.setString("BRAND_ID", brandId);
		}
		// With CARD_NUM empty, updateFieldStates turns off the deposit action and hides the
		// password fields. A new bill therefore cannot be paid before a card has been searched.
		updateFieldStates();
		cardNumField.requestFocusInWindow();
	}

	/**
	 * Asks the server whether a customer takes part in one marketing activity whose customer limit
	 * is I. DepositAction calls it once for each such activity while it filters, so each call is
	 * one server round trip on the UI thread.
	 */
	private boolean validateCustomerActivity(BigDecimal custId,
			BigDecimal custOwnerId, BigDecimal retailerId, String cmaNum) {
		CustomerMarketingActivity marketingActivity = new RMIProxy(
				Consumer.getDefaultConsumer().getSession())
				.newStub(CustomerMarketingActivity.class);
		VariantHolder pojo = new VariantHolder();
		VariantHolder log = new VariantHolder();

		try {
			if (!marketingActivity.validateCustomer(custId, custOwnerId,
					retailerId, cmaNum, pojo, log)) {
				// Both failure paths end as a RuntimeException carrying the server log text. It
				// propagates out of the activity filter in DepositAction.
				throw new Exception((String) log.value);
			}
			// Returns the server's yes/no for whether the customer takes part in the activity.
			return (Boolean) pojo.value;
		} catch (Exception e) {
			throw new RuntimeException((String) log.value);
		}
	}

	/**
	 * Fetches a saved bill of this shop by number on the worker. In the hook it loads the bill
	 * into both data sets only long enough to print it. ReprintAction and ReprintLastAction both
	 * use it.
	 */
	private void loadBill(final String dpbNum) {
		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				DepositBill depositBill = new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(DepositBill.class);
				VariantHolder pojo = new VariantHolder();
				VariantHolder log = new VariantHolder();
				// Slot 0 receives the bill header and slot 1 its payment lines. This matches how
				// the hook loads them into dpbDataSet and dpbPayDataSet.
				pojo.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet() };

				if (!depositBill.get(
						new Object[] { shopId,
								dpbNum }, // shop id; dpb number
						pojo, // output
						log // output
				)
						) {
					throw new Exception((String) log.value);
				}

				return pojo.value;
			}
		});

		worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				// The hook unregisters itself first, so a later worker run that installs no hook
				// does not print this bill again.
				worker.setHook(null);

				if (result != null) {
					initNewBill();
					// initNewBill inserts a blank row, which is cancelled here so the loaded bill
					// replaces it instead of sitting beside it.
					dpbDataSet.cancel();
					DataSetHelper.loadFromRecordSet(dpbDataSet,
							((RecordSet[]) result)[0]);
					DataSetHelper.loadFromRecordSet(dpbPayDataSet,
							((RecordSet[]) result)[1]);
					// The loaded bill is printed and then replaced by a fresh blank bill, so
					// reprinting never leaves an old bill open for editing.
					printBill();
					initNewBill();
				}

				updateFieldStates();
			}
		});

		worker.start();
	}

	/**
	 * Builds the components and reads only display settings here. Server data is loaded when the
	 * frame first opens, by ThisInternalFrameListener.
	 */
	public DepositFrame() {
		super();
		setBounds(0, 0, 800, 600);
		try {
			// A failure while building components is printed and the constructor carries on, so
			// the frame is still created.
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Read before buildHotKeys, which parses it, and before bindHotKeys, which installs what
		// buildHotKeys collected.
		hotKeys = SysParameterHelper.getValue("DEPOSIT_DESK_HOT_KEYS");
		buildHotKeys();
		bindHotKeys();
		hiddenArea = SysParameterHelper
				.getValue("DEPOSIT_DESK_HIDDEN_AREA");
		// Hidden areas are ";" separated names. Only MAIN_TBL, which hides the toolbar, is
		// recognised here.
		String[] as = hiddenArea.split(";");
		for (String area : as) {
			if (area.equalsIgnoreCase("MAIN_TBL")) {
				toolBar.setVisible(false);
			}
		}
		
		// Example: with the keypad enabled but an empty formula, the else branch runs, so the
		// keypad panel is hidden and keypadEnabled becomes false.
		keypadEnabled = BoolStr
		                .getBoolean(SysParameterHelper
		                            .getValue("DEPOSIT_DESK_KEYPAD_ENABLED"));
		keypadFormula = SysParameterHelper
		                 .getValue("DEPOSIT_DESK_KEYPAD_FORMULA");
		// The keypad is used only when enabled and a layout formula is given. It then replaces the
		// hint panel, and combos get hot-key support.
		if (keypadEnabled && keypadFormula.length() > 0) {
			hintSwitchAction.setEnabled(false);
			hintCheck.setSelected(false);
			hintCheck.setVisible(false);
			hintPanel.setVisible(false);
			UIHelper.enableComponentHotKeys(searchUnitHierCombo);
			UIHelper.enableComponentHotKeys(custUnitHierCombo);
			UIHelper.enableComponentHotKeys(brandCombo);
	        UIHelper.enableComponentHotKeys(daTypeCombo);
	        UIHelper.enableComponentHotKeys(depTypeCombo);
	        UIHelper.enableComponentHotKeys(dpbTypeCombo);
			keypadPanel.build(keypadFormula);
		} else {
			// Forced to false so that later checks of keypadEnabled treat the keypad as absent.
			// These are the card reader parameter, the hint switch handling in applyInitialData
			// and the payment dialog parameter.
			keypadEnabled = false;
			keypadPanel.setVisible(false);
		}
		
		// pack sizes the frame to its components' preferred sizes, replacing the 800 by 600 bounds
		// set above.
		pack();
	}

	/**
	 * Parses DEPOSIT_DESK_HOT_KEYS into the keyStrokes and actions maps and writes the hint
	 * panel's two HTML labels. Each action that ends up with a key gets one line in each label.
	 */
	private void buildHotKeys() {
		// Configured keys by id. A repeated id keeps the last entry: "ST=F3;RP=;ST=F5" gives
		// ST=F5, and RP is skipped.
		HashMap<String, String> keys = new HashMap<String, String>();
		if (hotKeys != null) {
			for (String pair : hotKeys.split(";")) {
				// Entries are "ID=KEY" separated by ";". Empty entries, entries without "=" and
				// entries ending with "=" are skipped.
				if ((pair.length() == 0) || (pair.indexOf('=') < 0)
						|| (pair.indexOf('=') == pair.length() - 1)) {
					continue;
				}

				int pos = pair.indexOf('=');
				// Splits at the first "=": "^P=SHF+F3" gives id "^P" and key "SHF+F3".
				keys.put(pair.substring(0, pos), pair.substring(pos + 1));
			}
		}

		// ids, defKeys and acts are parallel arrays and must stay the same length and order. A
		// null default means no hot key unless one is configured.
		String[] ids = new String[] { "OP", "HL", "ST", "RP", "RC", "OA",
				"OE", "HM", "RM", "CL", "^P", "^T", "^CD" };
		// Defaults by position: OP gets ALT+F1, ST gets F2, RP gets F4 and CL gets F11. OA and OE
		// have no default key.
		String[] defKeys = new String[] { "ALT+F1", "F1", "F2", "F4", "F6",
				null, null, "F7", "F9", "F11", "SHF+F3", "SHF+F7", "SHF+F8" };
		Action[] acts = new Action[] { functionAction, helpAction,
				depositAction, reprintAction, readCardAction, otaApplyAction,
				otaSelectAction, homeAction, remarkAction, resetAction,
				printSwitchAction, hintSwitchAction, openCashDrawerAction };
		StringBuffer buf = new StringBuffer("<HTML>");
		StringBuffer buf2 = new StringBuffer("<HTML>");

		for (int i = 0; i < ids.length; i++) {
			String id = ids[i];
			String key = keys.get(id);
			KeyStroke ks = KeyStrokeHelper.buildKeyStroke(key);

			// A configured key that does not parse disables that action's hot key. The default is
			// used only when nothing was configured for the id.
			if (ks == null) {
				if (key != null) {
					continue;
				}

				key = defKeys[i];

				if (key == null) {
					continue;
				}

				ks = KeyStrokeHelper.buildKeyStroke(key);
			}

			// Both maps are keyed by the same id. bindHotKeys uses that id to join each key stroke
			// to its action.
			keyStrokes.put(id, ks);
			// Keys and descriptions are appended in the same order, so the two labels line up line
			// by line in the hint panel.
			buf.append(key + DataModel.getDefault().promptSymbol + "<BR>");
			buf2.append(acts[i].getValue(Action.SHORT_DESCRIPTION)+"<BR>");
			actions.put(id, acts[i]);
		}

		buf.append("</HTML>");
		buf2.append("</HTML>");
		hotKeyLabel.setText(buf.toString());
		hotKeyDescLabel.setText(buf2.toString());
	}

	/**
	 * Bindings go on the content pane's focused-window map, so they work from any field of this
	 * frame. They are rebound on every activation.
	 */
	private void bindHotKeys() {
		InputMap inputMap = ((JComponent) this.getContentPane())
				.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Each key stroke maps to its id, and the action map below maps that id to the action.
		for (String id : keyStrokes.keySet()) {
			inputMap.put(keyStrokes.get(id), id);
		}

		ActionMap actionMap = ((JComponent) this.getContentPane()).getActionMap();

		for (String id : actions.keySet()) {
			actionMap.put(id, actions.get(id));
		}
	}

	/**
	 * Clears the focused-window map that bindHotKeys fills.
	 */
	private void clearHotKeys() {
		((JComponent) this.getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).clear();
	}

	/**
	 * Runs on the worker thread. It gets server time, the cash register and shop of this machine,
	 * the system settings and the code tables, and sets many fields directly. It returns the
	 * twelve record sets that applyInitialData loads by index. Any exception thrown here reaches
	 * the corrector, which closes the frame.
	 */
	private Object loadInitialData() throws Exception {
		Date now = new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(SysInformation.class).now();

		// Local clock minus server clock, in milliseconds. Later "now" values subtract it to get
		// server time: with a local time of 10:00:05 and a server time of 10:00:00, the offset is
		// 5000 and 10:00:05 − 5000 gives server time.
		clockOffset = (new Date().getTime()) - now.getTime();
		SimpleDateFormat df = new SimpleDateFormat(Pattern.DATE);
		// Formatting and reparsing with the date pattern removes the time of day, so today can be
		// compared with equals against date-only fiscal dates.
		today = df.parse(df.format(now));
		ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

		CashRegister cashRegister = new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(CashRegister.class);
		VariantHolder pojo = new VariantHolder();
		VariantHolder log = new VariantHolder();
		pojo.value = new TransientRecordSet();

		// The third argument is the user id only when cashiers are bound to shop employees;
		// otherwise it is null, and the register is found by machine and unit alone.
		if (!cashRegister
				.get(
						new Object[] {
								(String) Consumer.getDefaultConsumer().getEnv(
										"MACHINE_ID"),
								(BigDecimal) Consumer.getDefaultConsumer()
										.getEnv("OWNER_ID"),
								BoolStr
										.getBoolean(SysParameterHelper
												.getValue("CASHIER_SHOP_EMPLOYEE_BINDING")) ? Consumer
										.getDefaultConsumer().getEnv("USER_ID")
										: null }, // machine id; unit id; user
				// id
				pojo, // output
				log // output
		)
				) {
			throw new Exception((String) log.value);
		}

		// The register's first record gives SHOP_ID. Every later shop-scoped server call and every
		// new bill row uses this shop.
		shopId = ((RecordSet) pojo.value).getRecord(0).getField("SHOP_ID")
				.getNumber();
		shopPayModeControl = BoolStr.getBoolean(SysParameterHelper
				.getValue("SHOP_PAY_MODE_CONTROL"));
		customerBrandControl = BoolStr
				.getBoolean(SysParameterHelper
						.getValue("CUSTOMER_BRAND_CONTROL"));
		String cbsource = SysParameterHelper
				.getValue("CUSTOMER_BRAND_SOURCE");
		// An empty brand source falls back to the shop-brand binding switch. brandFromShop is then
		// true only if brand control is on and the source is "SH" (case ignored).
		if (cbsource.length() == 0) {
			if (BoolStr.getBoolean(SysParameterHelper
					.getValue("SHOP_BRAND_CUSTOMER_BINDING"))) {
				cbsource = "SH";
			}
		}
		// Examples: control on with source "sh" gives true; control on with source "XX" gives
		// false; control off gives false whatever the source is.
		brandFromShop = customerBrandControl
				&& cbsource.equalsIgnoreCase("SH");
		Shop shop = new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(Shop.class);
		// The slot layout matters to Shop.get. Slot 0 returns the shop row and slot 5 returns pay
		// modes, but only when shop pay mode control is on; null slots are not requested.
		pojo.value = new RecordSet[] {
				new TransientRecordSet(),
				null,
				null,
				null,
				null,
				shopPayModeControl ? (RecordSet) new TransientRecordSet()
						: null };

		if (!shop.get(new Object[] { shopId, ownerId }, pojo, log)) {
			throw new Exception((String) log.value);
		}

		Record shopRec = ((RecordSet[]) pojo.value)[0].getRecord(0);

		shopNum = shopRec.getField("SHOP_NUM").getString();
		shopName = shopRec.getField("SHOP_NAME").getString();
		fiscalDate = shopRec.getField("FSCL_DATE").getDate();
		docFiscalDate = fiscalDate;
		if (brandFromShop) {
			brandId = shopRec.getField("BRAND_ID").getString();
		}
		if (shopPayModeControl) {
			shopPayModeRecords = ((RecordSet[]) pojo.value)[5];
		}

		// A blank shop formula leaves pntEncFormula unchanged, which is null on the first load.
		// The value is passed to the payment dialog as PNT_ENC_FML.
		String pntEncFml = shopRec.getField("PNT_ENC_FML").getString().trim();

		if (pntEncFml.length() > 0) {
			this.pntEncFormula = pntEncFml;
		}
		// The order of this array is the contract with applyInitialData, which reads it by index.
		// Slot 9 stays null unless marketing activities are enabled. Add new sets at the end or
		// update both places together.
		pojo.value = new RecordSet[] {

				SysCodeHelper.getRecordSet("CARD_STATUS"),
				CustomerServiceScopeHelper.getRecordSet(ownerId, shopId,
						CustomerServiceScopeHelper.BUSINESS_DEPOSIT),
				BrandHelper.getRecordSet(),
				SysCodeHelper.getRecordSet("BOOLEAN"),
				PaymentModeHelper.getRecordSet(),
				CurrencyHelper.getRecordSet(),
				SysCodeHelper.getRecordSet("DA_TYPE"),
				SysCodeHelper.getRecordSet("DEP_TYPE"),
				BusinessTypeHelper.getByUserDocType(null, "DPB"),
				null,
				CustomerServiceScopeHelper.getRecordSet(null,
						CustomerServiceScopeHelper.BUSINESS_CUSTOMER),
				SysCodeHelper.getRecordSet("DPB_PROG")
		};

		// A blank or absent limit leaves approveLowerLimit null, so no deposit needs approval. A
		// non-numeric value throws here and stops the frame from loading.
		String approveLowerLimitStr = SysParameterHelper
				.getValue("DEPOSIT_APPROVE_LOWER_LIMIT");

		if ((approveLowerLimitStr != null)
				&& (approveLowerLimitStr.trim().length() > 0)) {
			// A setting of "500" makes any deposit above 500, such as 500.01, need approval.
			approveLowerLimit = new BigDecimal(approveLowerLimitStr);
		}

		discountFormula = SysParameterHelper
				.getValue("DEPOSIT_DISCOUNT_FORMULA");
		// An empty formula means a discount factor of 1, so PAY_VAL equals DEP_VAL.
		if (discountFormula.length() == 0) {
			discountFormula = "1";
		}

		defaultPrintSwitch = BoolStr
				.getBoolean(SysParameterHelper
						.getValue("DEPOSIT_DESK_DEFAULT_PRINT_SWITCH"));
		printCheck.setSelected(defaultPrintSwitch);

		String billReportWithCaption = SysParameterHelper
				.getValue("DEPOSIT_DESK_DEPOSIT_BILL_REPORT_ACTION");
		// Expected form is "action:caption". Any other number of parts leaves billReportAction
		// null, and printBill falls back to the jrxml report.
		String[] billReportWithCaptions = billReportWithCaption.split(":");

		// "X:Y" splits into two parts and builds a report action named X with caption Y. A bare
		// "X", or a caption that itself contains a colon, gives another part count, and no action
		// is built.
		if (billReportWithCaptions.length == 2) {
			billReportAction = Report.buildReportAction(null,
					billReportWithCaptions[0],
					new String[] { billReportWithCaptions[1] },
					new Report.Builder() {
						// Called by the report action when it prints. It reads the current bill
						// row and payment lines, so printing must happen before initNewBill clears
						// them, as loadBill and the deposit hook both arrange.
						public void build(String caption,
								VariantHolder<HashMap<String, Object>> parameters,
								VariantHolder<Object> data) {
							VariantHolder pojo = new VariantHolder();

							// The bill must be registered as printed with DocPrintHelper before
							// the report runs. A refusal aborts printing with the server's
							// message.
							if (!DocPrintHelper.register("DPB", dpbDataSet
									.getBigDecimal("SHOP_ID"), dpbDataSet
									.getString("DPB_NUM"), pojo)) {
								throw new RuntimeException((String) pojo.value);
							}

							// Report parameters come from the current bill row, and the payment
							// lines become the report's data rows.
							parameters.value = Report.buildParametersFromRow(
									dpbDataSet, null);
							data.value = dpbPayDataSet;
						}
					}, null);
		}

		fiscalDateDiffAllowed = SysParameterHelper
				.getValue("COUNTER_FISCAL_DATE_DIFFERENT_ALLOWED");
		cardAutoRegister = BoolStr
				.getBoolean(SysParameterHelper
						.getValue("CARD_AUTO_REGISTER"));

		String manualCardNumForbiddenStr = SysParameterHelper
				.getValue("DEPOSIT_CARD_NUMBER_MANUAL_INPUT_FORBIDDEN");

		// The setting is a patterned code table evaluated with no keys. Its default entry decides
		// whether the card number may be typed by hand.
		manualCardNumForbidden = BoolStr
				.getBoolean((new PatternedCodeTable(
						manualCardNumForbiddenStr)).get(null, null));

		defaultHintSwitch = BoolStr
				.getBoolean(SysParameterHelper
						.getValue("DEPOSIT_DESK_DEFAULT_HINT_SWITCH"));

		String cashDrawerDevice = SysParameterHelper
				.getValue("COUNTER_CASH_DRAWER_DEVICE");

		// A blank device name leaves cashDrawer null, and both places that open the drawer then do
		// nothing.
		if (!cashDrawerDevice.trim().equals("")) {
			cashDrawer = CashDrawerFactory.getDevice(cashDrawerDevice);
		}

		manualEgcAllowed = BoolStr.getBoolean(SysParameterHelper
				.getValue("DEPOSIT_MANUAL_EGC_VALUE_ALLOWED"));
		manualPointAllowed = BoolStr.getBoolean(SysParameterHelper
				.getValue("DEPOSIT_MANUAL_POINT_PRESENT_ALLOWED"));
		marketingActivityEnabled = BoolStr
				.getBoolean(SysParameterHelper
						.getValue("DEPOSIT_BILL_MARKETING_ACTIVITY_ENABLED"));

		// Activities are listed once per frame for the shop and the shop's own fiscal date,
		// because docFiscalDate has not yet been switched to today at this point in loading.
		if (marketingActivityEnabled) {
			CustomerMarketingActivity activity = new RMIProxy(
					Consumer.getDefaultConsumer().getSession())
					.newStub(CustomerMarketingActivity.class);
			VariantHolder tempPojo = new VariantHolder();
			tempPojo.value = new TransientRecordSet();

			if (!activity.listValidActivity(shopId, docFiscalDate, // retailer
																	// id; fiscal date
					tempPojo, log // output
			)
					) {
				throw new Exception((String) log.value);
			}

			((RecordSet[]) pojo.value)[9] = (RecordSet) tempPojo.value;
		}

		String cardDaTypeFormula = SysParameterHelper
				.getValue("CARD_NUMBER_TO_DA_TYPE_FORMULA");

		cardDaTypeTable = new PatternedCodeTable(cardDaTypeFormula);

		custScope = SysParameterHelper
				.getValue("DEPOSIT_ACCOUNT_CUSTOMER_SCOPE");

		// Both permission checks run once at load. canOperate false closes the frame right after
		// loading, and canApprove decides whether an approver dialog is needed.
		canOperate = SysUserPaHelper
				.validate(null, "DEPOSIT", Global.UNKNOWN_ID, log);

		canApprove = SysUserPaHelper.validate(null, "DEPOSIT_BILL_APPROVE",
				Global.UNKNOWN_ID, log);

		// applyInitialData reads the array's slots by index.
		return pojo.value;
	}

	/**
	 * Runs on the UI thread in the load hook. It fills the lookup data sets and combos, settles
	 * the document fiscal date, sets up the password device and starts the first bill. Several
	 * checks dispose the frame and return early, before any bill row exists.
	 */
	private void applyInitialData(Object data) {
		RecordSet[] recordSets = (RecordSet[]) data;

		// Indices follow the array built at the end of loadInitialData.
		DataSetHelper.loadFromRecordSet(cardStatusDataSet, recordSets[0]);
		DataSetHelper.loadFromRecordSet(unitHierDataSet, recordSets[1]);
		DataSetHelper.loadFromRecordSet(brandDataSet, recordSets[2]);
		DataSetHelper.loadFromRecordSet(yesNoDataSet, recordSets[3]);
		DataSetHelper.loadFromRecordSet(payModeDataSet, recordSets[4]);
		DataSetHelper.loadFromRecordSet(currencyDataSet, recordSets[5]);
		DataSetHelper.loadFromRecordSet(daTypeDataSet, recordSets[6]);
		DataSetHelper.loadFromRecordSet(depTypeDataSet, recordSets[7]);
		DataSetHelper.loadFromRecordSet(dpbTypeDataSet, recordSets[8]);
		// Null when marketing activities are disabled.
		marketingActivities = recordSets[9];
		DataSetHelper.loadFromRecordSet(custUnitHierDataSet, recordSets[10]);
		DataSetHelper.loadFromRecordSet(progressDataSet, recordSets[11]);

		Vector<CodeValue> hiers = new Vector<CodeValue>();

		// The search combo lists the hierarchies in the deposit service scope. Each item's code is
		// the UNIT_HIER_ID that setUnitHierId later writes to the bill.
		for (int i = 0; i < recordSets[1].recordCount(); i++) {
			hiers
					.add(new CodeValue(recordSets[1].getRecord(i).getField(
							"UNIT_HIER_ID").getString(), recordSets[1]
							.getRecord(i).getField("UNIT_HIER_NAME")
							.getString()));
		}

		searchUnitHierCombo.setModel(new DefaultComboBoxModel<CodeValue>(hiers));
		shopNumField.setText(shopNum);
		shopNameField.setText(shopName);

		Vector<CodeValue> custUnitHiers = new Vector<CodeValue>();

		for (int i = 0; i < recordSets[10].recordCount(); i++) {
			custUnitHiers.add(new CodeValue(recordSets[10].getRecord(i)
					.getField("UNIT_HIER_ID").getString(), recordSets[10]
					.getRecord(i).getField("UNIT_HIER_NAME").getString()));
		}

		custUnitHierCombo.setModel(new DefaultComboBoxModel<CodeValue>(
				custUnitHiers));

		// The brand label takes the same colour as the other required labels, since
		// validateDeposit requires a brand whenever this combo is enabled.
		if (customerBrandControl && (!brandFromShop)) {
			brandLabel.setForeground(SystemColor.activeCaption);
			brandCombo.setEnabled(true);
			brandButton.setEnabled(true);
		} else {
			brandCombo.setEnabled(false);
			brandButton.setEnabled(false);
		}

		// The card field is not bound to the data set, but it takes the CARD_NUM column's case and
		// length limits.
		cardNumField.setDocument(new DBPlainDocument(dpbDataSet.getColumn(
				"CARD_NUM").getCharacterCase(), dpbDataSet.getColumn(
				"CARD_NUM").getPrecision()));

		// Config "B" forbids any mismatch between the shop's fiscal date and the server's today.
		// Any other value asks the user. A yes keeps the shop date only when the config reads as
		// true; otherwise the bill date becomes today.
		if (!docFiscalDate.equals(today)) {
			if ((fiscalDateDiffAllowed != null)
					&& fiscalDateDiffAllowed.equalsIgnoreCase("B")) {
				JOptionPane.showMessageDialog(DepositFrame.this, bundle
						.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"),
						getTitle(), JOptionPane.ERROR_MESSAGE);
				dispose();
				// Returning here skips the combo selection and initNewBill, so the disposed frame
				// never holds a bill row.
				return;
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat(Pattern.DATE);
				String msgFormat = bundle
						.getString("MSG_DIFFERENT_FISCAL_DATE_PROMPT");
				String dateFormatOfFsclDate = sdf.format(docFiscalDate);
				String dateFormatOfCurr = sdf.format(today);
				String msg = MessageFormat.format(msgFormat,
						dateFormatOfFsclDate, dateFormatOfCurr);

				// The prompt shows both dates in the date pattern. Any answer other than yes,
				// including closing the dialog, disposes the frame.
				switch (JOptionPane.showConfirmDialog(DepositFrame.this, msg,
						getTitle(), JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE)) {
				case JOptionPane.YES_OPTION:
					dateDiffLabel.setVisible(true);
					// The red date-difference marker stays visible in both cases, because the shop
					// fiscal date still differs from today.
					if (!BoolStr.getBoolean(fiscalDateDiffAllowed)) {
						docFiscalDate = today;
					}
					break;
				default:
					dispose();
					return;
				}
			}
		}

		// Runs after any confirmed switch to today. The document date may still never fall before
		// the shop's fiscal date, or the frame closes.
		if (docFiscalDate.compareTo(fiscalDate) < 0) {
			JOptionPane.showMessageDialog(DepositFrame.this, bundle
					.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"), getTitle(),
					JOptionPane.ERROR_MESSAGE);
			dispose();
			return;
		}

		// The field shows docFiscalDate, the date later written to FSCL_DATE on each deposit.
		fiscalDateField.setText((new SimpleDateFormat(Pattern.DATE))
				.format(docFiscalDate));

		// Selecting -1 then 0 forces an item event even when item 0 was already selected, so the
		// listener copies the first hierarchy into the data set.
		if (hiers.size() > 0) {
			searchUnitHierCombo.setSelectedIndex(-1);
			searchUnitHierCombo.setSelectedIndex(0);
		}

		if (custUnitHiers.size() > 0) {
			custUnitHierCombo.setSelectedIndex(-1);
			custUnitHierCombo.setSelectedIndex(0);
		}

		passwordKeyboard = SysParameterHelper
				.getValue("PASSWORD_KEYBOARD");

		// Password input from the device goes only to the password field that has focus. A device
		// that fails to open is ignored, and typing still works.
		if (passwordKeyboard.length() > 0) {
			try {
				passwordDevice = AsynchronousInputDeviceFactory
						.getDevice(passwordKeyboard.trim());
				passwordDevice
						.addInputListener(new AsynchronousInputDevice.InputListener() {
							public void input(String password) {
								if (cardPswdField.hasFocus()) {
									cardPswdField.setText(password);
								} else if (reinputPswdField.hasFocus()) {
									reinputPswdField.setText(password);
								}
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// With manual entry forbidden, the card field is read-only and the picker button is off.
		// The DEL key handler can still clear the field, and Enter opens the card reader.
		if (manualCardNumForbidden) {
			cardNumField.setEditable(false);
			findCardButton.setEnabled(false);
		}

		// Only turns hints off when the keypad is unused, since the keypad already hides the hint
		// panel.
		if (!defaultHintSwitch && !keypadEnabled && hintCheck.isSelected()) {
			// doClick sends the action event with hintCheck as its source, so HintSwitchAction
			// keeps the toggled state and hides the hint panel.
			hintCheck.doClick();
		}

		// initNewBill runs after the combos are selected, so the first bill picks up the selected
		// search hierarchy.
		initNewBill();

		// Sets the type again after initNewBill so the DPB type listener runs with all combo
		// models loaded.
		if (dpbTypeDataSet.rowCount() > 0) {
			dpbDataSet.setString("DPB_TYPE", dpbTypeDataSet
					.getString("DPB_TYPE"));
		}

		cardNumField.requestFocusInWindow();
	}

	/**
	 * Derives enabled, editable and visible states from the bill row, cardRecord and the loaded
	 * settings. It is called after each change that can affect them: a new bill, a card search, a
	 * customer change, a DPB type change, a reload and a card read.
	 */
	private void updateFieldStates() {
		// Without a card number the deposit action is off and password fields are hidden. Password
		// fields are shown only when a new card is being opened.
		if (dpbDataSet.getString("CARD_NUM").length() == 0) {
			depositAction.setEnabled(false);
			cardPswdLabel.setVisible(false);
			cardPswdField.setVisible(false);
			reinputPswdLabel.setVisible(false);
			reinputPswdField.setVisible(false);
			pswdSpacerPanel.setVisible(false);
		} else {
			depositAction.setEnabled(true);
			boolean openCard = BoolStr.getBoolean(dpbDataSet
					.getString("OPEN_CARD"));

			cardPswdLabel.setVisible(openCard);
			cardPswdField.setVisible(openCard);
			reinputPswdLabel.setVisible(openCard);
			reinputPswdField.setVisible(openCard);
			pswdSpacerPanel.setVisible(openCard);
		}

		// During a DPB type change the control was already loaded with the new type, while the row
		// still holds the old one. Reloading here would undo it.
		if (!syncingDpbType) {
			dpbTypeControl.load(dpbDataSet.getString("DPB_TYPE"),
					dpbTypeDataSet);
		}

		// The DA type combo is usable only while a new deposit account is being opened and the DPB
		// type allows its preset DA type to be changed.
		daTypeCombo.setEnabled(BoolStr.getBoolean(dpbDataSet
				.getString("OPEN_DA"))
				&& dpbTypeControl.daTypeAlt);
		// The DA expiry date is editable whenever a new account is opened, whatever the DPB type
		// allows.
		daExpdDatePicker
				.setEditable(BoolStr.getBoolean(dpbDataSet
						.getString("OPEN_DA")));

		// The customer may be chosen only for a new deposit account on a card with no customer, or
		// with the global placeholder customer.
		boolean editable = BoolStr.getBoolean(dpbDataSet.getString("OPEN_DA"))
				&& ((cardRecord == null)
						|| cardRecord.getField("CUST_ID").isNull() || cardRecord
						.getField("CUST_ID").getNumber().compareTo(
								Global.GLOBAL_ID) == 0);

		custNumField.setEditable(editable);
		custButton.setEnabled(editable);
		// Reprint-last is available only after a save in this frame has set lastDpbNum.
		reprintLastAction.setEnabled(lastDpbNum != null);
		// EGC value and expiry follow only DEPOSIT_MANUAL_EGC_VALUE_ALLOWED, not the card or
		// account state.
		egcValField.setEditable(manualEgcAllowed);
		egcExpdDatePicker.setEditable(manualEgcAllowed);

		// Present points may only be entered by hand when allowed and a customer is set.
		if (manualPointAllowed && dpbDataSet.getString("CUST_NUM").length() != 0) {
			pntPsField.setEditable(true);
		} else {
			pntPsField.setEditable(false);
		}
	}

	/**
	 * Checks run in order, and the first failure throws. DepositAction shows its message and
	 * stops. Defaulting PAY_VAL is the only change it makes to the row.
	 */
	private void validateDeposit() throws Exception {
		if (dpbDataSet.isNull("DEP_VAL")) {
			depValField.requestFocusInWindow();
			// Focus moves to the field before the exception is thrown, so after the message the
			// cashier is already on the missing value.
			throw new ColumnRequiredException(dpbDataSet.getColumn("DEP_VAL"),
					depValField);
		}

		// A missing pay value defaults to the deposit value before payment.
		if (dpbDataSet.isNull("PAY_VAL")) {
			dpbDataSet.setBigDecimal("PAY_VAL", dpbDataSet
					.getBigDecimal("DEP_VAL"));
		}

		// Brand is required only when the brand combo is enabled, that is brand control is on and
		// the brand is not taken from the shop.
		if (brandCombo.isEnabled() && dpbDataSet.isNull("BRAND_ID")) {
			brandCombo.requestFocusInWindow();
			throw new ColumnRequiredException(dpbDataSet
					.getColumn("BRAND_NAME"), brandCombo);
		}
	}

	/**
	 * Prints the bill held in the data sets, through the configured report action when one was
	 * built and otherwise through a jrxml report. Callers print before they start a new bill.
	 */
	private void printBill() {
		if (billReportAction != null) {
			// The report action's builder registers the print with DocPrintHelper before it builds
			// the report.
			billReportAction.actionPerformed(null);
		} else {
			try {
				String jrxmlFile = SysParameterHelper
						.getValue("DEPOSIT_DESK_DEPOSIT_BILL_FORMAT_FILE");

				// An empty DEPOSIT_DESK_DEPOSIT_BILL_FORMAT_FILE falls back to the bundled
				// DepositBill.jrxml resource.
				if (jrxmlFile.length() == 0) {
					jrxmlFile = "com/jalratro/crosslink/customer/deposit/client/reports/DepositBill.jrxml";
				}
				@SuppressWarnings("unchecked")
				HashMap<String, Object> reportParameters = new HashMap<String, Object>();
				reportParameters = Report.buildParametersFromRow(dpbDataSet,
						null);
				(new Report(jrxmlFile, reportParameters, dpbPayDataSet))
						.print(false);
			} catch (Exception e) {
				// A print failure is only written to the error stream. On the deposit path the
				// bill has already been saved by then.
				e.printStackTrace();
			}
		}
	}

	/**
	 * PAY_VAL = DEP_VAL × discount, rounded half-up to 2 places. The discount comes from the
	 * formula keyed by DA type and deposit value. For DEP_VAL 100.00 and formula result 0.95,
	 * PAY_VAL is 95.00.
	 */
	private void calcPayValue(DataSet ds, BigDecimal depVal) {
		// The formula is keyed by the DA type as text and the deposit value as a number, so the
		// discount can vary with both account type and amount.
		String strDisCnt = (new PatternedCodeTable(discountFormula)).get(
				new String[] { ds.getString("DA_TYPE") },
				new BigDecimal[] { depVal });
		BigDecimal discount = BigDecimal.ONE;

		// A formula result that is not a number leaves the discount at 1. A negative result is
		// raised to 0, so PAY_VAL is never negative for a positive deposit.
		try {
			discount = new BigDecimal(strDisCnt);
		} catch (Exception ex) {
		}
		// Example: a result of "abc" keeps the discount at 1, so PAY_VAL equals DEP_VAL. A result
		// of "-0.1" becomes 0, so PAY_VAL is 0.00.
		if (discount.compareTo(BigDecimal.ZERO) < 0) {
			discount = BigDecimal.ZERO;
		}
		// Half-up rounding: 10.05 × 0.5 = 5.025 becomes 5.03, and 33.33 × 0.95 = 31.6635 becomes
		// 31.66.
		ds.setBigDecimal("PAY_VAL", ds.getBigDecimal("DEP_VAL").multiply(
				discount).setScale(2, BigDecimal.ROUND_HALF_UP));
	}

	@SuppressWarnings("unchecked")
	private void initComponents() throws Exception {
		// These are created first because the pick list descriptors below refer to them.
		unitHierDataSet = new StorageDataSet();
		custUnitHierDataSet = new StorageDataSet();
		cardStatusDataSet = new StorageDataSet();
		brandDataSet = new StorageDataSet();
		yesNoDataSet = new StorageDataSet();
		progressDataSet = new StorageDataSet();
		payModeDataSet = new StorageDataSet();
		currencyDataSet = new StorageDataSet();
		daTypeDataSet = new StorageDataSet();
		depTypeDataSet = new StorageDataSet();
		dpbTypeDataSet = new StorageDataSet();
		dpbDataSet = new StorageDataSet();
		// holds the unit hierarchy selected for customer lookup
		unitHierFilterDataSet = new StorageDataSet();

		Column custUnitHierIdColumnPatternedAfterUnitHierIdColumn = new Column();
		custUnitHierIdColumnPatternedAfterUnitHierIdColumn
				.setModel("SYS_UNIT_HIER.UNIT_HIER_ID");
		custUnitHierIdColumnPatternedAfterUnitHierIdColumn
				.setVisible(0);

		Column unitHierNameColumnPatternedAfterUnitHierNameColumn = new Column();
		// The name column looks up UNIT_HIER_NAME in custUnitHierDataSet by UNIT_HIER_ID.
		unitHierNameColumnPatternedAfterUnitHierNameColumn
				.setPickList(new PickListDescriptor(custUnitHierDataSet,
						new String[] { "UNIT_HIER_ID" },
						new String[] { "UNIT_HIER_NAME" },
						new String[] { "UNIT_HIER_ID" }, "UNIT_HIER_NAME",
						true));
		unitHierNameColumnPatternedAfterUnitHierNameColumn
				.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
		unitHierFilterDataSet
				.setColumns(new Column[] {
						custUnitHierIdColumnPatternedAfterUnitHierIdColumn,
						unitHierNameColumnPatternedAfterUnitHierNameColumn });
		// Opened now so the customer hierarchy combo listener can write into it.
		unitHierFilterDataSet.open();

		Column idColumn = new Column();

		idColumn.setVisible(0);
		idColumn.setModel("DPB.UNIT_ID");

		Column unitCodeColumn = new Column();

		unitCodeColumn.setVisible(0);
		unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

		Column unitNameColumn = new Column();

		unitNameColumn.setVisible(0);
		unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

		Column numberColumn = new Column();

		numberColumn.setModel("DPB.DPB_NUM");

		Column docDateColumn = new Column();

		docDateColumn.setModel("DPB.DOC_DATE");

		Column fsclDateColumn = new Column();

		fsclDateColumn.setModel("DPB.FSCL_DATE");

		Column dpbTypeColumn = new Column();
		// The listener's validate loads the type's presets and sets DEP_TYPE and DA_TYPE before
		// the new type is stored. Its changed refreshes the field states.
		dpbTypeColumn
				.addColumnChangeListener(new MasterDataSetDpbTypeColumnChangeListener());
		dpbTypeColumn.setVisible(0);
		dpbTypeColumn.setModel("DPB.DPB_TYPE");

		Column dpbTypeDescColumn = new Column();

		// Choosing a description in dpbTypeCombo writes the matching DPB_TYPE back into the row,
		// which fires the DPB_TYPE column listener.
		dpbTypeDescColumn.setPickList(new PickListDescriptor(dpbTypeDataSet,
				new String[] { "DPB_TYPE" }, new String[] { "DESCRIPTION" },
				new String[] { "DPB_TYPE" }, "DESCRIPTION", true));
		dpbTypeDescColumn.setModel("DPB_TYPE.DPB_TYPE_DESC");

		Column unitHierIdColumn = new Column();

		unitHierIdColumn.setModel("DPB.UNIT_HIER_ID");
		unitHierIdColumn.setVisible(0);

		Column unitHierNameColumn = new Column();

		unitHierNameColumn
				.setPickList(new PickListDescriptor(unitHierDataSet,
						new String[] { "UNIT_HIER_ID" },
						new String[] { "UNIT_HIER_NAME" },
						new String[] { "UNIT_HIER_ID" }, "UNIT_HIER_NAME",
						true));
		unitHierNameColumn.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");

		Column brandIdColumn = new Column();

		brandIdColumn.setModel("DPB.BRAND_ID");
		// The brand button opens a brand chooser through this listener. The chosen BRAND_ID then
		// fills BRAND_NAME through the pick list below.
		brandIdColumn
				.addColumnCustomEditListener(new MasterDataSetBrandIdColumnCustomEditListener());
		brandIdColumn.setVisible(0);

		Column brandNameColumn = new Column();

		// Brand name is a looked-up column filled from brandDataSet by BRAND_ID.
		brandNameColumn.setCalcType(3);
		brandNameColumn.setPickList(new PickListDescriptor(brandDataSet,
				new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" },
				new String[] { "BRAND_ID" }, "BRAND_NAME", true));
		brandNameColumn.setModel("BRAND.BRAND_NAME");

		Column shopIdColumn = new Column();

		shopIdColumn.setVisible(0);
		shopIdColumn.setModel("DPB.SHOP_ID");

		Column shopNumColumn = new Column();

		shopNumColumn.setModel("SHOP.SHOP_NUM");

		Column shopNameColumn = new Column();

		shopNameColumn.setModel("SHOP.SHOP_NAME");

		Column daIdColumn = new Column();

		daIdColumn.setVisible(0);
		daIdColumn.setModel("DPB.DA_ID");

		Column daSnColumn = new Column();

		daSnColumn.setModel("DA.DA_SN");

		Column cardNumColumn = new Column();

		cardNumColumn.setModel("DPB.CARD_NUM");

		Column custIdColumn = new Column();

		custIdColumn.setModel("CUST.CUST_ID");

		Column custOwnerIdColumn = new Column();

		custOwnerIdColumn
				.setVisible(0);
		custOwnerIdColumn.setModel("DPB.CUST_OWNER_ID");

		Column custNumColumn = new Column();
		// The customer button runs the custom edit listener. Any new number, typed or picked,
		// passes through the change listener's validate, which fills the other customer fields.
		custNumColumn
				.addColumnCustomEditListener(new MasterDataSetCustNumColumnCustomEditListener());
		custNumColumn
				.addColumnChangeListener(new MasterDataSetCustNumColumnChangeListener());
		custNumColumn.setModel("CUST.CUST_NUM");

		Column custNameColumn = new Column();

		custNameColumn.setModel("CUST.CUST_NAME");

		Column custGrdColumn = new Column();

		custGrdColumn.setVisible(0);
		custGrdColumn.setModel("CUST.CUST_GRD");

		Column depTypeColumn = new Column();

		depTypeColumn.setVisible(0);
		depTypeColumn.setModel("DPB.DEP_TYPE");

		Column depTypeDescColumn = new Column();

		// Deposit type and DA type descriptions come from the DEP_TYPE and DA_TYPE code tables,
		// matched by CODE.
		depTypeDescColumn.setPickList(new PickListDescriptor(depTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DEP_TYPE" }, "DESCRIPTION", true));
		depTypeDescColumn.setModel("SYS_CODE_DESC.DEP_TYPE_DESC");

		Column daTypeColumn = new Column();
		daTypeColumn.setVisible(0);
		daTypeColumn.setModel("DPB.DA_TYPE");
		// A DA type change recomputes PAY_VAL, because the discount formula is keyed by DA type.
		daTypeColumn
				.addColumnChangeListener(new MasterDataSetDaTypeColumnChangeListener());

		Column daTypeDescColumn = new Column();

		daTypeDescColumn.setPickList(new PickListDescriptor(daTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DA_TYPE" }, "DESCRIPTION", true));
		daTypeDescColumn.setModel("SYS_CODE_DESC.DA_TYPE_DESC");

		Column daExpdDateColumn = new Column();

		daExpdDateColumn.setModel("BDB.DA_EXPD_DATE");

		Column egcExpdDateColumn = new Column();

		egcExpdDateColumn.setModel("BDB.EGC_EXPD_DATE");

		Column daOwnerIdColumn = new Column();

		daOwnerIdColumn.setVisible(0);
		daOwnerIdColumn.setModel("DA.OWNER_ID");

		Column openCardColumn = new Column();
		openCardColumn.setVisible(0);
		openCardColumn.setModel("DPB.OPEN_CARD");

		Column openCardDescColumn = new Column();
		// All the yes/no description columns look up the BOOLEAN code table, each from its own
		// flag column.
		openCardDescColumn.setPickList(new PickListDescriptor(yesNoDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "OPEN_CARD" }, "DESCRIPTION", true));
		openCardDescColumn.setModel("SYS_CODE_DESC.OPEN_CARD_DESC");

		Column openDaColumn = new Column();
		openDaColumn.setVisible(0);
		openDaColumn.setModel("DPB.OPEN_DA");

		Column openDaDescColumn = new Column();
		openDaDescColumn.setPickList(new PickListDescriptor(yesNoDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "OPEN_DA" }, "DESCRIPTION", true));
		openDaDescColumn.setModel("SYS_CODE_DESC.OPEN_DA_DESC");

		Column cardPswdColumn = new Column();
		cardPswdColumn.setModel("CARD.CARD_PSWD");

		Column depValColumn = new Column();
		// A deposit value change recomputes PAY_VAL through calcPayValue.
		depValColumn
				.addColumnChangeListener(new MasterDataSetDepValColumnChangeListener());
		depValColumn.setModel("DPB.DEP_VAL");

		Column egcValColumn = new Column();
		egcValColumn.setModel("DPB.EGC_VAL");

		Column payValColumn = new Column();
		payValColumn.setModel("DPB.PAY_VAL");

		Column pntPsColumn = new Column();
		pntPsColumn.setModel("DPB.PNT_PS");

		Column otaIdColumn = new Column();
		otaIdColumn.setModel("DPB.OTA_ID");
		otaIdColumn.setVisible(0);

		Column oprIdColumn = new Column();
		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("DPB.OPR_ID");

		Column oprNumColumn = new Column();
		oprNumColumn.setModel("OPR.OPR_NUM");

		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");

		Column opTimeColumn = new Column();
		opTimeColumn.setModel("DPB.OP_TIME");

		Column apvReqdColumn = new Column();
		apvReqdColumn.setModel("RLB.APV_REQD");

		Column apvReqdDescColumn = new Column();
		apvReqdDescColumn.setPickList(new PickListDescriptor(yesNoDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "APV_REQD" }, "DESCRIPTION", true));
		apvReqdDescColumn.setModel("SYS_CODE_DESC.APV_REQD_DESC");

		Column apvrIdColumn = new Column();
		apvrIdColumn.setModel("RLB.APVR_ID");

		Column apvrNumColumn = new Column();
		apvrNumColumn.setModel("APVR.APVR_NUM");

		Column apvrNameColumn = new Column();
		apvrNameColumn.setModel("APVR.APVR_NAME");

		// Modelled on the user password column but renamed APVR_PSWD. The deposit action stores
		// the approver's password in it before the bill is sent.
		Column apvrPswdColumn = new Column();
		apvrPswdColumn.setVisible(0);
		apvrPswdColumn.setModel("SYS_USER.USER_PSWD");
		apvrPswdColumn.setColumnName("APVR_PSWD");

		Column extrIdColumn = new Column();
		extrIdColumn.setVisible(0);
		extrIdColumn.setModel("DPB.EXTR_ID");

		Column extrNumColumn = new Column();
		extrNumColumn.setModel("EXTR.EXTR_NUM");

		Column extrNameColumn = new Column();
		extrNameColumn.setModel("EXTR.EXTR_NAME");

		Column execTimeColumn = new Column();
		execTimeColumn.setModel("DPB.EXEC_TIME");

		Column effectiveColumn = new Column();
		effectiveColumn.setVisible(0);
		effectiveColumn.setModel("DPB.EFFECTIVE");

		Column effectiveDescColumn = new Column();
		effectiveDescColumn.setPickList(new PickListDescriptor(yesNoDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
		effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

		Column progressColumn = new Column();
		progressColumn.setVisible(0);
		progressColumn.setModel("DPB.PROGRESS");

		Column progressDescColumn = new Column();
		progressDescColumn.setPickList(new PickListDescriptor(progressDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PROGRESS" }, "DESCRIPTION", true));
		progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

		Column cancelledColumn = new Column();
		cancelledColumn.setVisible(0);
		cancelledColumn.setModel("DPB.CANCELLED");

		Column cancelledDescColumn = new Column();
		cancelledDescColumn.setPickList(new PickListDescriptor(yesNoDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "CANCELLED" }, "DESCRIPTION", true));
		cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

		Column reversedColumn = new Column();
		reversedColumn.setVisible(0);
		reversedColumn.setModel("DPB.REVERSED");

		Column reversedDescColumn = new Column();
		reversedDescColumn.setPickList(new PickListDescriptor(yesNoDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "REVERSED" }, "DESCRIPTION", true));
		reversedDescColumn.setModel("SYS_CODE_DESC.REVERSED_DESC");

		Column isRevColumn = new Column();
		isRevColumn.setVisible(0);
		isRevColumn.setModel("DPB.IS_REV");

		Column isRevDescColumn = new Column();
		isRevDescColumn.setPickList(new PickListDescriptor(yesNoDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "IS_REV" }, "DESCRIPTION", true));
		isRevDescColumn.setModel("SYS_CODE_DESC.IS_REV_DESC");

		Column orgNumColumn = new Column();
		orgNumColumn.setModel("DPB.ORG_DPB_NUM");

		Column cmaUnitIdColumn = new Column();
		cmaUnitIdColumn.setVisible(0);
		cmaUnitIdColumn.setModel("DPB.CMA_UNIT_ID");

		Column cmaNumColumn = new Column();
		cmaNumColumn.setCustomEditable(true);
		cmaNumColumn.setModel("DPB.CMA_NUM");

		Column remarksColumn = new Column();

		remarksColumn.setModel("DPB.REMARKS");

		// The class refers to columns by name everywhere, so renaming one here means changing
		// every setter, getter and listener that uses that name.
		dpbDataSet.setColumns(new Column[] { idColumn, unitCodeColumn,
				unitNameColumn, numberColumn, docDateColumn, fsclDateColumn,
				dpbTypeColumn, dpbTypeDescColumn, unitHierIdColumn,
				unitHierNameColumn, brandIdColumn, brandNameColumn,
				shopIdColumn, shopNumColumn, shopNameColumn, daIdColumn,
				daSnColumn, cardNumColumn, custIdColumn, custOwnerIdColumn,
				custNumColumn, custNameColumn, custGrdColumn, depTypeColumn,
				depTypeDescColumn, daTypeColumn, daTypeDescColumn,
				daExpdDateColumn, egcExpdDateColumn, daOwnerIdColumn,
				openCardColumn, openCardDescColumn, openDaColumn,
				openDaDescColumn, cardPswdColumn, depValColumn, egcValColumn,
				payValColumn, pntPsColumn, otaIdColumn, oprIdColumn,
				oprNumColumn, oprNameColumn, opTimeColumn, apvReqdColumn,
				apvReqdDescColumn, apvrIdColumn, apvrNumColumn,
				apvrNameColumn, apvrPswdColumn, extrIdColumn, extrNumColumn,
				extrNameColumn, execTimeColumn, effectiveColumn,
				effectiveDescColumn, progressColumn, progressDescColumn,
				cancelledColumn, cancelledDescColumn, reversedColumn,
				reversedDescColumn, isRevColumn, isRevDescColumn, orgNumColumn,
				cmaUnitIdColumn, cmaNumColumn, remarksColumn });
		dpbDataSet.open();
		dpbPayDataSet = new StorageDataSet();

		Column lineNumColumn = new Column();

		lineNumColumn.setModel("DPB_PAY.LINE_NUM");
		lineNumColumn.setVisible(0);

		Column oppyModeIdColumn = new Column();

		oppyModeIdColumn.setModel("DPB_PAY.PAY_MODE_ID");
		oppyModeIdColumn.setVisible(0);

		Column oppyModeCodeColumn = new Column();

		oppyModeCodeColumn.setModel("PAY_MODE.PAY_MODE_CODE");
		oppyModeCodeColumn.setVisible(0);
		oppyModeCodeColumn.setPickList(new PickListDescriptor(payModeDataSet,
				new String[] { "PAY_MODE_ID" }, new String[] { "PAY_MODE_CODE" },
				new String[] { "PAY_MODE_ID" }, "PAY_MODE_CODE", true));

		Column oppyModeNameColumn = new Column();

		oppyModeNameColumn.setModel("PAY_MODE.PAY_MODE_NAME");
		oppyModeNameColumn.setPickList(new PickListDescriptor(payModeDataSet,
				new String[] { "PAY_MODE_ID" }, new String[] { "PAY_MODE_NAME" },
				new String[] { "PAY_MODE_ID" }, "PAY_MODE_NAME", true));
		oppyModeNameColumn.setCaption(DataModel.getDefault().getCaption(
				"PAY_MODE"));

		Column exPmtdColumn = new Column();

		exPmtdColumn.setModel("PAY_MODE.EX_PMTD");
		exPmtdColumn.setVisible(0);
		exPmtdColumn.setPickList(new PickListDescriptor(payModeDataSet,
				new String[] { "PAY_MODE_ID" }, new String[] { "EX_PMTD" },
				new String[] { "PAY_MODE_ID" }, "EX_PMTD", true));

		Column giveChgColumn = new Column();

		giveChgColumn.setModel("PAY_MODE.GIVE_CHG");
		giveChgColumn.setVisible(0);
		giveChgColumn.setPickList(new PickListDescriptor(payModeDataSet,
				new String[] { "PAY_MODE_ID" }, new String[] { "GIVE_CHG" },
				new String[] { "PAY_MODE_ID" }, "GIVE_CHG", true));

		Column currIdColumn = new Column();

		currIdColumn.setModel("DPB_PAY.CURR_ID");
		currIdColumn.setVisible(0);

		Column currNameColumn = new Column();

		currNameColumn.setModel("CURR_TYPE.CURR_NAME");
		currNameColumn
				.setPickList(new PickListDescriptor(currencyDataSet,
						new String[] { "CURR_ID" }, new String[] { "CURR_NAME" },
						new String[] { "CURR_ID" }, "CURR_NAME", true));
		currNameColumn.setCaption(DataModel.getDefault().getCaption("CURR_TYPE"));

		Column carNumColumn = new Column();

		carNumColumn.setModel("DPB_PAY.CARD_NUM");

		Column cardPsClumn = new Column();

		cardPsClumn.setVisible(0);
		cardPsClumn.setModel("CARD.CARD_PSWD");

		Column orgPayValColumn = new Column();

		orgPayValColumn.setModel("DPB_PAY.ORG_PAY_VAL");

		Column exchRateColumn = new Column();

		exchRateColumn.setModel("DPB_PAY.EXCH_RATE");

		Column payPayValColumn = new Column();

		payPayValColumn.setModel("DPB_PAY.PAY_VAL");

		Column refCumColumn = new Column();

		refCumColumn.setModel("DPB_PAY.REF_NUM");
		refCumColumn.setVisible(0);

		Column swfNumColumn = new Column();

		swfNumColumn.setModel("DPB_PAY.SWF_NUM");
		swfNumColumn.setVisible(0);

		Column carValColumn = new Column();

		carValColumn.setModel("DPB_PAY.CARD_VALD");
		carValColumn.setVisible(0);

		Column maxLineNumColumn = new Column();

		maxLineNumColumn.setVisible(0);
		// MAX_LINE_NUM aggregates the largest LINE_NUM over the payment lines.
		maxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM",
				new MaxAggOperator()));
		maxLineNumColumn.setCalcType(2);
		maxLineNumColumn.setModel("DPB_PAY.LINE_NUM");
		// Renamed because its model is the same LINE_NUM column as the plain line number above.
		maxLineNumColumn.setColumnName("MAX_LINE_NUM");
		dpbPayDataSet.setColumns(new Column[] { lineNumColumn,
				oppyModeIdColumn, oppyModeCodeColumn, oppyModeNameColumn,
				exPmtdColumn, giveChgColumn, currIdColumn, currNameColumn,
				carNumColumn, cardPsClumn, orgPayValColumn, exchRateColumn,
				payPayValColumn, refCumColumn, swfNumColumn, carValColumn,
				maxLineNumColumn });
		dpbPayDataSet.open();
		getContentPane().setLayout(new BorderLayout());
		// Closing is left to internalFrameClosing, which interrupts the worker before disposing
		// the frame.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		addInternalFrameListener(new ThisInternalFrameListener());
		setResizable(true);
		setMaximizable(true);
		setIconifiable(true);
		setClosable(true);
		setTitle(DataModel.getDefault().getCaption("DEPOSIT"));
		toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		getContentPane().add(toolBar, BorderLayout.NORTH);
		closeButton = new JButton();
		closeButton.setAction(closeAction);
		closeButton.setText("");
		toolBar.add(closeButton);
		toolBar.addSeparator();
		searchButton = new JButton();
		searchButton.setAction(searchAction);
		searchButton.setText("");
		toolBar.add(searchButton);
		toolBar.addSeparator();
		depositButton = new JButton();
		depositButton.setAction(depositAction);
		depositButton.setText("");
		toolBar.add(depositButton);
		toolBar.addSeparator();
		reprintButton = new JButton();
		reprintButton.setAction(reprintAction);
		reprintButton.setText("");
		toolBar.add(reprintButton);
		reprintLastButton = new JButton();
		reprintLastButton.setAction(reprintLastAction);
		reprintLastButton.setText("");
		toolBar.add(reprintLastAction);
		toolBar.addSeparator();
		functionButton = new JButton();
		functionButton.setAction(functionAction);
		functionButton.setText("");
		toolBar.add(functionButton);

		// FunctionAction shows this popup under the function button. Its items share the toolbar's
		// action objects.
		functionMenu = new JPopupMenu();
		attachPopup(functionButton, functionMenu);

		depositMenuItem = new JMenuItem();
		depositMenuItem.setAction(depositAction);
		functionMenu.add(depositMenuItem);
		functionMenu.addSeparator();
		reprintMenuItem = new JMenuItem();
		reprintMenuItem.setAction(reprintAction);
		functionMenu.add(reprintMenuItem);
		reprintLastMenuItem = new JMenuItem();
		reprintLastMenuItem.setAction(reprintLastAction);
		functionMenu.add(reprintLastMenuItem);
		functionMenu.addSeparator();
		readCardMenuItem = new JMenuItem();
		readCardMenuItem.setAction(readCardAction);
		functionMenu.add(readCardMenuItem);
		functionMenu.addSeparator();
		otaApplyMenuItem = new JMenuItem();
		otaApplyMenuItem.setAction(otaApplyAction);
		functionMenu.add(otaApplyMenuItem);
		otaSelectMenuItem = new JMenuItem();
		otaSelectMenuItem.setAction(otaSelectAction);
		functionMenu.add(otaSelectMenuItem);
		functionMenu.addSeparator();
		editMenu = new JMenu();
		editMenu.setText(DataModel.getDefault().getCaption("EDIT"));
		functionMenu.add(editMenu);
		homeMenuItem = new JMenuItem();
		homeMenuItem.setAction(homeAction);
		editMenu.add(homeMenuItem);
		remarkMenuItem = new JMenuItem();
		remarkMenuItem.setAction(remarkAction);
		editMenu.add(remarkMenuItem);
		editMenu.addSeparator();
		resetMenuItem = new JMenuItem();
		resetMenuItem.setAction(resetAction);
		editMenu.add(resetMenuItem);
		toolBar.addSeparator();
		dpbTypeLabel = new JLabel();
		dpbTypeLabel.setText(DataModel.getDefault().getLabel(
				"DPB.DPB_TYPE"));
		toolBar.add(dpbTypeLabel);
		// The DPB type combo sits in the toolbar, bound to the description column. Its choices
		// come from dpbTypeDataSet.
		dpbTypeCombo = new JdbComboBox();
		dpbTypeCombo.setDataSet(dpbDataSet);
		dpbTypeCombo.setColumnName("DPB_TYPE_DESC");
		dpbTypeCombo.setPrototypeDisplayValue(StringUtilities
				.stringOfChar('A', 4));
		toolBar.add(dpbTypeCombo);
		toolBarSpacerPanel = new JPanel();
		toolBar.add(toolBarSpacerPanel);
		printCheck = new JCheckBox(DataModel.getDefault()
				.getCaption("PRINT"));
		// setAction replaces the checkbox text with the action's name. The deposit hook reads the
		// selected state, set from the default in loadInitialData, to decide whether to print.
		printCheck.setAction(printSwitchAction);
		toolBar.add(printCheck);
		hintCheck = new JCheckBox();
		hintCheck.setSelected(true);
		hintCheck.setAction(hintSwitchAction);
		toolBar.add(hintCheck);
		centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		getContentPane().add(centerPanel, BorderLayout.CENTER);
		shopInfoPanel = new JPanel();

		GridBagLayout layout_31 = new GridBagLayout();

		layout_31.rowHeights = new int[] { 0, 5 };
		layout_31.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 5 };
		shopInfoPanel.setLayout(layout_31);
		shopInfoPanel
				.setBorder(new TitledBorder(null, MessageFormat.format(DataModel
						.getDefault().getCaption("INFO_OF"), DataModel
						.getDefault().getCaption("SHOP")),
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_JUSTIFICATION, null, null));
		centerPanel.add(shopInfoPanel, BorderLayout.NORTH);
		shopNumLabel = new JLabel();
		shopNumLabel.setText(DataModel.getDefault().getLabel(
				"SHOP.SHOP_NUM"));
		shopInfoPanel.add(shopNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		shopNumField = new JTextField();
		shopNumField.setEditable(false);
		shopNumField.setColumns(10);
		shopInfoPanel.add(shopNumField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
		shopNameLabel = new JLabel();
		shopNameLabel.setText(DataModel.getDefault().getLabel(
				"SHOP.SHOP_NAME"));
		shopInfoPanel.add(shopNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		shopNameField = new JTextField();
		shopNameField.setEditable(false);
		shopNameField.setColumns(10);
		shopInfoPanel.add(shopNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
		fiscalDateLabel = new JLabel();
		fiscalDateLabel.setText(DataModel.getDefault().getLabel(
				"DPB.FSCL_DATE"));
		shopInfoPanel.add(fiscalDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));
		fiscalDateField = new JTextField();
		fiscalDateField.setEditable(false);
		fiscalDateField.setColumns(10);
		shopInfoPanel.add(fiscalDateField, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));
		// Hidden until the cashier accepts a shop fiscal date that differs from today.
		dateDiffLabel = new JLabel();
		dateDiffLabel.setForeground(Color.RED);
		dateDiffLabel.setVisible(false);
		dateDiffLabel.setText(bundle.getString("MARK_DATE_DIFF"));
		shopInfoPanel.add(dateDiffLabel, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));
		searchWrapperPanel = new JPanel();
		searchWrapperPanel.setLayout(new BorderLayout());
		mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		centerPanel.add(mainPanel, BorderLayout.CENTER);
		mainPanel.add(searchWrapperPanel, BorderLayout.NORTH);
		searchPanel = new JPanel();

		GridBagLayout layout_21 = new GridBagLayout();

		layout_21.rowHeights = new int[] { 0, 5 };
		layout_21.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		searchPanel.setLayout(layout_21);
		searchPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("SEARCH_CONDITIONS"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_JUSTIFICATION, null, null));
		searchWrapperPanel.add(searchPanel, BorderLayout.NORTH);
		unitHierLabel = new JLabel();
		searchPanel.add(unitHierLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));
		unitHierLabel.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT_HIER"));
		// applyInitialData replaces its model; until then the combo is empty.
		searchUnitHierCombo = new JComboBox<Object>();
		searchUnitHierCombo
				.addItemListener(new UnitHierNameSearchComboItemListener());
		searchUnitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
		searchPanel.add(searchUnitHierCombo, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0,
						0, 0), 0, 0));
		cardNumLabel = new JLabel();
		cardNumLabel.setForeground(SystemColor.activeCaption);
		searchPanel.add(cardNumLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));
		cardNumLabel.setText(DataModel.getDefault().getLabel(
				"CARD.CARD_NUM"));
		cardNumPanel = new JPanel();
		cardNumPanel.setLayout(new BorderLayout());
		searchPanel.add(cardNumPanel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
		cardNumField = new JTextField();
		cardNumField.addKeyListener(new CardNumSearchFieldKeyAdapter());
		cardNumField.setColumns(10);
		cardNumPanel.add(cardNumField, BorderLayout.CENTER);
		findCardButton = new JButton();
		findCardButton.addActionListener(new CardNumButtonActionListener());
		findCardButton.setMargin(new Insets(0, 0, 0, 0));
		findCardButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		cardNumPanel.add(findCardButton, BorderLayout.EAST);
		searchFillerPanel = new JPanel();
		searchPanel.add(searchFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
		custInfoPanel = new JPanel();

		GridBagLayout layout_11 = new GridBagLayout();

		layout_11.rowHeights = new int[] { 0, 5, 0, 5 };
		layout_11.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		custInfoPanel.setLayout(layout_11);
		custInfoPanel
				.setBorder(new TitledBorder(null, MessageFormat.format(DataModel
						.getDefault().getCaption("INFO_OF"), DataModel
						.getDefault().getCaption("CUST")),
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_JUSTIFICATION, null, null));
		searchWrapperPanel.add(custInfoPanel, BorderLayout.SOUTH);
		custCardNumLabel = new JLabel();
		custCardNumLabel.setText(DataModel.getDefault().getLabel(
				"CARD.CARD_NUM"));
		custInfoPanel.add(custCardNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));
		// The search panel's card field is not bound to the data set. This read-only field shows
		// the CARD_NUM actually stored in the bill.
		custCardNumField = new JdbTextField();
		custCardNumField.setEditable(false);
		custCardNumField.setColumns(10);
		custCardNumField.setDataSet(dpbDataSet);
		custCardNumField.setColumnName("CARD_NUM");
		custInfoPanel.add(custCardNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
		custUnitHierCombo = new JComboBox<Object>();
		custUnitHierCombo
				.addItemListener(new CustUnitHierNameComboItemListener());
		brandLabel = new JLabel();
		custInfoPanel.add(brandLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));
		brandLabel.setText(DataModel.getDefault().getLabel(
				"BRAND"));
		custUnitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 12));
		custInfoPanel.add(custUnitHierCombo, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
		custPanel = new JPanel();
		custPanel.setLayout(new BorderLayout());
		custInfoPanel.add(custPanel, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
		// The field and the button are both bound to CUST_NUM. Typing goes through the change
		// listener, and the button goes through the custom edit listener.
		custNumField = new JdbTextField();
		custNumField.setColumnName("CUST_NUM");
		custNumField.setDataSet(dpbDataSet);
		custNumField.setColumns(10);
		custPanel.add(custNumField);
		custButton = new JdbButton();
		custButton.setColumnName("CUST_NUM");
		custButton.setDataSet(dpbDataSet);
		custButton.setMargin(new Insets(0, 0, 0, 0));
		custButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		custPanel.add(custButton, BorderLayout.AFTER_LINE_ENDS);
		custNameField = new JdbTextField();
		custNameField.setDataSet(dpbDataSet);
		custNameField.setEditable(false);
		custNameField.setColumnName("CUST_NAME");
		custNameField.setColumns(10);
		custInfoPanel.add(custNameField, new GridBagConstraints(8, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
		brandPanel = new JPanel();
		custInfoPanel.add(brandPanel, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
		brandPanel.setLayout(new BorderLayout());
		// The brand combo edits the looked-up BRAND_NAME column, which sets BRAND_ID through its
		// pick list.
		brandCombo = new JdbComboBox();
		brandCombo.addKeyListener(new BrandNameComboKeyListener());
		brandPanel.add(brandCombo);
		brandCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		brandCombo.setDataSet(dpbDataSet);
		brandCombo.setColumnName("BRAND_NAME");
		brandButton = new JdbButton();
		brandButton.setDataSet(dpbDataSet);
		brandButton.setColumnName("BRAND_ID");
		brandButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/find.png")));
		brandButton.setMargin(new Insets(0, 0, 0, 0));
		brandPanel.add(brandButton, BorderLayout.EAST);
		custUnitHierLabel = new JLabel();
		custUnitHierLabel.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT_HIER"));
		custInfoPanel.add(custUnitHierLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));
		custNumLabel = new JLabel();
		custNumLabel.setText(DataModel.getDefault().getLabel(
				"CUST.CUST_NUM"));
		custInfoPanel.add(custNumLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));
		custNameLabel = new JLabel();
		custNameLabel.setText(DataModel.getDefault().getLabel(
				"CUST.CUST_NAME"));
		custInfoPanel.add(custNameLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));
		dpbInfoPanel = new JPanel();
		mainPanel.add(dpbInfoPanel, BorderLayout.CENTER);
		dpbInfoPanel
				.setBorder(new TitledBorder(null, MessageFormat.format(DataModel
						.getDefault().getCaption("INFO_OF"), DataModel
						.getDefault().getCaption("DPB")),
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_JUSTIFICATION, null, null));

		GridBagLayout layout = new GridBagLayout();

		layout.rowHeights = new int[] { 5, 0, 5, 0, 0, 0, 5, 0, 0, 5 };
		layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		dpbInfoPanel.setLayout(layout);
		openCardLabel = new JLabel();
		openCardLabel.setText(DataModel.getDefault().getLabel(
				"DPB.OPEN_CARD"));
		dpbInfoPanel.add(openCardLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));
		openCardField = new JdbTextField();
		openCardField.setEditable(false);
		openCardField.setDataSet(dpbDataSet);
		openCardField.setColumnName("OPEN_CARD_DESC");
		dpbInfoPanel.add(openCardField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
		openDaLabel = new JLabel();
		openDaLabel.setText(DataModel.getDefault().getLabel(
				"DPB.OPEN_DA"));
		dpbInfoPanel.add(openDaLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));
		openDaField = new JdbTextField();
		openDaField.setEditable(false);
		openDaField.setDataSet(dpbDataSet);
		openDaField.setColumnName("OPEN_DA_DESC");
		dpbInfoPanel.add(openDaField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
		depTypeLabel = new JLabel();
		dpbInfoPanel.add(depTypeLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));
		depTypeLabel.setText(DataModel.getDefault().getLabel(
				"DPB.DEP_TYPE"));
		depTypeCombo = new JdbComboBox();
		dpbInfoPanel.add(depTypeCombo, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
		depTypeCombo.setDataSet(dpbDataSet);
		depTypeCombo.setColumnName("DEP_TYPE_DESC");
		depTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		daExpdDateLabel = new JLabel();
		daExpdDateLabel.setText(DataModel.getDefault().getLabel(
				"BDB.DA_EXPD_DATE"));
		dpbInfoPanel.add(daExpdDateLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));
		daExpdDatePicker = new JdbDatePicker();
		daExpdDatePicker.setDataSet(dpbDataSet);
		daExpdDatePicker.setColumnName("DA_EXPD_DATE");
		dpbInfoPanel.add(daExpdDatePicker, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
		cardPswdLabel = new JLabel();
		cardPswdLabel.setText(DataModel.getDefault().getLabel(
				"CARD.CARD_PSWD"));
		dpbInfoPanel.add(cardPswdLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));
		// The password fields are not bound to the data set. DepositAction copies their text into
		// CARD_PSWD only when both entries match.
		cardPswdField = new JPasswordField();
		cardPswdField.setColumns(10);
		cardPswdField.setEchoChar('*');
		// The focus listeners open the password device when a password field gains focus and close
		// it when focus is lost. Device input therefore arrives only while a password field is
		// focused.
		cardPswdField.addFocusListener(new CardPswdFieldFocusListener());
		dpbInfoPanel.add(cardPswdField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
		reinputPswdLabel = new JLabel();
		reinputPswdLabel.setText(MessageFormat.format(DataModel
				.getDefault().getCaption("REINPUT_OF"), DataModel
				.getDefault().getLabel("CARD.CARD_PSWD")));
		dpbInfoPanel.add(reinputPswdLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));
		reinputPswdField = new JPasswordField();
		reinputPswdField.setColumns(10);
		reinputPswdField
				.addFocusListener(new CardPswd2FieldFocusListener());
		reinputPswdField.setEchoChar('*');
		dpbInfoPanel.add(reinputPswdField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
		pswdSpacerPanel = new JPanel();
		dpbInfoPanel.add(pswdSpacerPanel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, -5));
		daTypeLabel = new JLabel();
		daTypeLabel.setText(DataModel.getDefault().getLabel(
				"DPB.DA_TYPE"));
		dpbInfoPanel.add(daTypeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));
		daTypeCombo = new JdbComboBox();
		daTypeCombo.setColumnName("DA_TYPE_DESC");
		daTypeCombo.setDataSet(dpbDataSet);
		daTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		dpbInfoPanel.add(daTypeCombo, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
		daSnLabel = new JLabel();
		daSnLabel.setText(DataModel.getDefault().getLabel(
				"DA.DA_SN"));
		dpbInfoPanel.add(daSnLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));
		daSnField = new JdbTextField();
		daSnField.setDataSet(dpbDataSet);
		daSnField.setColumnName("DA_SN");
		daSnField.setEditable(false);
		dpbInfoPanel.add(daSnField, new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
		egcExpdDatePicker = new JdbDatePicker();
		egcExpdDatePicker.setDataSet(dpbDataSet);
		egcExpdDatePicker.setColumnName("EGC_EXPD_DATE");
		dpbInfoPanel.add(egcExpdDatePicker, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
		egcValLabel = new JLabel();
		egcValLabel.setText(DataModel.getDefault().getLabel(
				"DPB.EGC_VAL"));
		dpbInfoPanel.add(egcValLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));
		egcValField = new JdbTextField();
		egcValField.setColumns(10);
		egcValField.setDataSet(dpbDataSet);
		egcValField.setColumnName("EGC_VAL");
		dpbInfoPanel.add(egcValField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
		egcExpdDateLabel = new JLabel();
		egcExpdDateLabel.setText(DataModel.getDefault().getLabel(
				"BDB.EGC_EXPD_DATE"));
		dpbInfoPanel.add(egcExpdDateLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));
		pntPsLabel = new JLabel();
		pntPsLabel.setText(DataModel.getDefault().getLabel(
				"DPB.PNT_PS"));
		dpbInfoPanel.add(pntPsLabel, new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));
		pntPsField = new JdbTextField();
		pntPsField.setDataSet(dpbDataSet);
		pntPsField.setColumnName("PNT_PS");
		dpbInfoPanel.add(pntPsField, new GridBagConstraints(8, 7, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
		remarksPanel = new JPanel();
		remarksPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("REMARKS"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_JUSTIFICATION, null, null));
		remarksPanel.setLayout(new BorderLayout());
		remarksScroll = new JScrollPane();
		remarksPanel.add(remarksScroll);
		remarksArea = new JdbTextArea();
		remarksArea.setRows(2);
		remarksArea.setDataSet(dpbDataSet);
		remarksArea.setColumnName("REMARKS");
		remarksScroll.setViewportView(remarksArea);
		dpbInfoPanel.add(remarksPanel, new GridBagConstraints(1, // gridx
                8, // gridy
                10, // gridwidth
                1, // gridheight
                1.0, // weightx
                1.0, // weighty
                GridBagConstraints.CENTER, // anchor
                GridBagConstraints.BOTH, // fill
                new Insets(0, 0, 0, 0), // insets
                0, // ipadx
                0)); // ipady
		depValPanel = new JPanel();

		GridBagLayout layout_1 = new GridBagLayout();

		layout_1.rowHeights = new int[] { 5, 0, 5 };
		layout_1.columnWidths = new int[] { 5, 0, 0, 5 };
		depValPanel.setLayout(layout_1);
		mainPanel.add(depValPanel, BorderLayout.SOUTH);
		bottomLeftPanel = new JPanel();
		depValPanel.add(bottomLeftPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		bottomLeftPanel.setLayout(new BorderLayout());
		depValLabel = new JLabel();
		depValPanel.add(depValLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));
		depValLabel.setText(DataModel.getDefault().getLabel(
				"DPB.DEP_VAL"));
		depValLabel.setForeground(SystemColor.activeCaption);
		depValField = new JdbTextField();
		depValPanel.add(depValField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
		// Enter must stay in this field so that its key listener can click the deposit button
		// instead of moving focus.
		depValField.setNextFocusOnEnter(false);
		depValField.addKeyListener(new DepValFieldKeyListener());
		depValField.setDataSet(dpbDataSet);
		depValField.setColumnName("DEP_VAL");
		Font font = depValField.getFont();

		// The deposit value is shown in bold at three times the default font size.
		depValField.setFont(new Font(font.getName(), Font.BOLD, font.getSize() * 3));
		eastPanel = new JPanel();
		getContentPane().add(eastPanel, BorderLayout.EAST);
		eastPanel.setLayout(new BorderLayout(0, 0));
		hintPanel = new JPanel();
		eastPanel.add(hintPanel, BorderLayout.WEST);

		GridBagLayout layout_41 = new GridBagLayout();

		layout_41.rowHeights = new int[] { 0, 5 };
		layout_41.columnWidths = new int[] { 5, 0, 0, 5 };
		hintPanel.setLayout(layout_41);
		hintPanel
				.setBorder(new TitledBorder(null, DataModel.getDefault()
						.getCaption("PROMPT"),
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_JUSTIFICATION, null, null));
		hotKeyLabel = new JLabel();
		hotKeyLabel.setText(bundle.getString("LBL_HOT_KEY"));
		hintPanel.add(hotKeyLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0,
						0, 0, 0), 0, 0));
		hotKeyDescLabel = new JLabel();
		hotKeyDescLabel.setText(bundle.getString("LBL_HOT_KEY_DESC"));
		hintPanel.add(hotKeyDescLabel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		hintSpacerPanel = new JPanel();
		hintPanel.add(hintSpacerPanel, new GridBagConstraints(1, 1, 2, 1, 0.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
						0), 0, 0));
		keypadPanel = new KeypadPanel();
		keypadPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("KEYPAD"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_JUSTIFICATION, null, null));

		eastPanel.add(keypadPanel, BorderLayout.CENTER);
	}

	private static void attachPopup(Component comp, final JPopupMenu menu) {
	}

	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		/**
		 * Goes through the internal frame's default close handling, which ends in
		 * internalFrameClosing.
		 */
		public void actionPerformed(ActionEvent e) {
			doDefaultCloseAction();
		}
	}

	private class SearchAction extends AbstractAction {
		SearchAction() {
			super(DataModel.getDefault().getCaption("SEARCH"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/find.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("SEARCH"));
		}

		/**
		 * Requires a typed card number, then looks the card up and checks it on the worker. The
		 * hook writes the card, customer and account fields into the bill row. When the worker
		 * throws, the row is not changed.
		 */
		public void actionPerformed(ActionEvent e) {
			if (cardNumField.getText().trim().length() == 0) {
				JOptionPane.showMessageDialog(DepositFrame.this, MessageFormat
						.format(DataModel.getDefault().getSentence(
								"MSG_FIELD_IS_REQUIRED"), DataModel
								.getDefault().getCaption("CARD.CARD_NUM")),
						getTitle(), JOptionPane.ERROR_MESSAGE);
				return;
			}

			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					String cardNum = cardNumField.getText().trim();
					Card card = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(Card.class);
					VariantHolder pojo = new VariantHolder();
					pojo.value = new TransientRecordSet();
					VariantHolder log = new VariantHolder();

					// A card the server does not know is not an error when cards may be registered
					// automatically. The worker then returns null, and the hook treats that as a
					// blank card that needs a new card and a new deposit account.
					if (!card.get(cardNum, pojo, log)) {
						// unknown cards may be registered on the fly
						if (cardAutoRegister) {
							// Clearing cardRecord makes updateFieldStates treat the new card as
							// having no customer, so the customer stays choosable for the new
							// account.
							cardRecord = null;
							return null;
						}

						throw new Exception((String) log.value);
					}

					BigDecimal unitId = (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID");
					cardRecord = ((RecordSet) pojo.value).getRecord(0);
					String cardStatus = cardRecord.getField("CARD_STATUS")
							.getString();

					// Status "B" cards may only be used by the unit that holds them. Their deposit
					// account is not checked here, because the hook always opens a new one for
					// this status.
					if (cardStatus.equals("B")) {
						if (!cardRecord.getField("HOLD_UNIT_ID").getNumber()
								.equals(unitId)) {
							throw new Exception(MessageFormat.format(bundle
									.getString("MSG_CARD_DOES_NOT_BELONG_TO_CURRENT_UNIT"),
									cardNum));
						}
					} else {
						// Any status other than "A" or "B" rejects the card before the form
						// changes.
						if (!cardStatus.equals("A")) {
							throw new Exception(MessageFormat.format(bundle
									.getString("MSG_INVALID_CARD_STATUS"),
									cardNum));
						}

						// For an active card that already has a deposit account, the account must
						// match the selected unit hierarchy. If no hierarchy is selected, the
						// account's owner must be the current unit instead.
						if (!cardRecord.getField("DA_ID").isNull()) {
							String daUnitHierId = cardRecord.getField(
									"DA_UNIT_HIER_ID").getString();

							// Example: selected hierarchy H1 with account hierarchy H2 rejects the
							// card. With the private entry selected, UNIT_HIER_ID is empty, and
							// the account owner must equal the current unit instead.
							if (dpbDataSet.getString("UNIT_HIER_ID").length() > 0) {
								if (!daUnitHierId.equals(dpbDataSet
										.getString("UNIT_HIER_ID"))) {
									throw new Exception(MessageFormat.format(bundle
											.getString("MSG_CARD_DOES_NOT_BELONG_TO_CURRENT_HIERARCHY"),
											cardNum));
								}
							} else if (unitId.compareTo(cardRecord.getField(
									"DA_OWNER_ID").getNumber()) != 0) {
								throw new Exception(MessageFormat.format(bundle
										.getString("MSG_CARD_DOES_NOT_BELONG_TO_CURRENT_UNIT"),
										cardNum));
							}
						}
					}

					return cardRecord;
				}
			});

			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					worker.setHook(null);
					// result is the card record from the worker, or null for an unknown card under
					// auto registration.
					Record record = (Record) result;

					// If no record came back, the typed text is kept as the card number so the
					// bill can register the new card.
					dpbDataSet.setString("CARD_NUM", record != null ? record
							.getField("CARD_NUM").getString() : cardNumField
							.getText());

					// The card's customer is copied only when the card has one. Otherwise the
					// customer fields are cleared, so a previous card's customer does not stay on
					// the bill.
					if (record != null && !record.getField("CUST_ID").isNull()) {
						dpbDataSet.setBigDecimal("OWNER_ID", record.getField(
								"OWNER_ID").getNumber());
						dpbDataSet.setBigDecimal("CUST_ID", record.getField(
								"CUST_ID").getNumber());
						dpbDataSet.setString("CUST_NUM", record.getField(
								"CUST_NUM").getString());
						dpbDataSet.setString("CUST_NAME", record.getField(
								"CUST_NAME").getString());
					} else {
						dpbDataSet.setAssignedNull("OWNER_ID");
						dpbDataSet.setAssignedNull("CUST_ID");
						dpbDataSet.setAssignedNull("CUST_NUM");
						dpbDataSet.setAssignedNull("CUST_NAME");
					}

					// A null record (an auto-registered card) is handled like status "B": open a
					// card and a deposit account, with the DA type taken from the current DPB
					// type.
					if ((record == null ? "B" : record.getField("CARD_STATUS")
							.getString()).equals("B")) {
						// For status B or an unknown card, the bill opens a card and a new account
						// and drops any account id. It takes the DA type preset, and whether the
						// type may be changed, from the current DPB type.
						dpbDataSet.setString("OPEN_CARD", "T");
						dpbDataSet.setString("OPEN_DA", "T");
						dpbDataSet.setAssignedNull("DA_ID");
						dpbDataSet.setAssignedNull("DA_SN");
						dpbDataSet.setString("DA_TYPE", dpbTypeControl.daType);
						daTypeCombo.setEnabled(dpbTypeControl.daTypeAlt);
					} else {
						dpbDataSet.setString("OPEN_CARD", "F");
						dpbDataSet.setString("OPEN_CARD", "F");

						// An existing deposit account fixes the DA type. The combo stays disabled
						// whatever the DPB type allows, so the bill cannot change the type of an
						// account that already exists.
						if (!record.getField("DA_ID").isNull()) {
							dpbDataSet.setString("OPEN_DA", "F");
							dpbDataSet.setBigDecimal("DA_ID", record.getField(
									"DA_ID").getNumber());
							dpbDataSet.setBigDecimal("DA_SN", record.getField(
									"DA_SN").getNumber());

							VariantHolder pojo = new VariantHolder();
							pojo.value = new TransientRecordSet();
							VariantHolder log = new VariantHolder();
							DepositAccount account = new RMIProxy(
									Consumer.getDefaultConsumer().getSession())
									.newStub(DepositAccount.class);

							// This lookup runs in the hook on the UI thread, not in the worker. A
							// failure is rethrown as a data-aware error tied to the card number
							// field.
							try {
								// A found account fixes DA_TYPE from the server, and an account
								// that cannot be read leaves DA_TYPE null. The combo is disabled
								// in both cases.
								if (account.get(record.getField("DA_ID")
										.getNumber(), pojo, log)) {
									String daType = ((RecordSet) pojo.value)
											.getRecord(0).getField("DA_TYPE")
											.getString();
									dpbDataSet.setString("DA_TYPE", daType);
									daTypeCombo.setEnabled(false);
								} else {
									dpbDataSet.setAssignedNull("DA_TYPE");
									daTypeCombo.setEnabled(false);
								}
							} catch (Exception ex) {
								throw new DataAwareException(1004, ex
										.getMessage(), dpbDataSet
										.getColumn("CARD_NUM"),
										custCardNumField);
							}
						} else {
							// An active card without an account opens a new account the same way
							// as a status B card, but no new card.
							dpbDataSet.setString("OPEN_DA", "T");
							dpbDataSet.setAssignedNull("DA_ID");
							dpbDataSet.setAssignedNull("DA_SN");
							dpbDataSet.setString("DA_TYPE", dpbTypeControl.daType);
							daTypeCombo.setEnabled(dpbTypeControl.daTypeAlt);
						}
					}

					// DA type derived from the card number, if any
					String daTypeOfCard = cardDaTypeTable.get(
							new String[] { dpbDataSet.getString("CARD_NUM") },
							null);

					// The card-number formula only overrides the DA type when a new deposit
					// account is being opened. The post commits it so the DA type change listener
					// recomputes PAY_VAL.
					if (daTypeOfCard != null && daTypeOfCard.length() > 0
							&& BoolStr.getBoolean(dpbDataSet.getString("OPEN_DA"))) {
						dpbDataSet.setString("DA_TYPE", daTypeOfCard);
						dpbDataSet.post();
					}

					// updateFieldStates now sees the new OPEN_CARD value and cardRecord. It shows
					// the password fields for a new card and decides whether the customer may be
					// chosen.
					updateFieldStates();
					// Focus moves later on the event queue so that it lands after the hook's own
					// field updates. Brand comes first when it must be chosen, otherwise the
					// deposit value.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (brandCombo.isEnabled()) {
								brandCombo.requestFocusInWindow();
							} else {
								depValField.requestFocusInWindow();
							}
						}
					});
				}
			});
			worker.start();
		}
	}

	/**
	 * Ties loading, hot keys, the floating keypad and disposal to the frame's lifecycle events.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameOpened(InternalFrameEvent e) {
			// Initial data is loaded only on the first open. Failure, cancel, or lack of DEPOSIT
			// rights closes the frame.
			if (!firstOpen) {
				return;
			}

			worker.attachDesktop(DepositFrame.this.getTitle(),
					3, bottomLeftPanel, new Component[] {
							toolBar, centerPanel });
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					return loadInitialData();
				}
			});
			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					// Hooks are cleared before work continues, so later worker runs do not repeat
					// the load handling.
					worker.setHook(null); // release
					// The corrector and resumer are cleared as well. Left in place, a later failed
					// card search or deposit would close the frame.
					worker.setCorrector(null);
					worker.setResumer(null);
					firstOpen = false;
					applyInitialData(result);
					updateFieldStates();

					if (!canOperate) {
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				}
			});
			worker.setCorrector(new WireWorker.Corrector() {
				public void correct(Throwable ex) {
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			worker.setResumer(new WireWorker.Resumer() {
				public void resume() {
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			worker.start();
		}

		public void internalFrameClosing(InternalFrameEvent e) {
			// Interrupting first stops any running job before the frame goes away.
			worker.interrupt(); // kill the worker
			DepositFrame.this.dispose();
		}

		public void internalFrameActivated(InternalFrameEvent e) {
			// The floating keypad is suppressed while the built-in keypad shows, and its prior
			// state is restored on deactivation.
			floatingKeypadWas = FloatingKeypad.isEnabled();
			FloatingKeypad.setEnabled(floatingKeypadWas && !keypadPanel.isVisible());
			bindHotKeys();
		}

		public void internalFrameDeactivated(InternalFrameEvent e) {
			FloatingKeypad.setEnabled(floatingKeypadWas);
			// Removed on deactivation so that keys such as F2 do not fire this frame's actions
			// while another frame is active.
			clearHotKeys();
		}

		public void internalFrameClosed(InternalFrameEvent e) {
			Container con = toolBar.getTopLevelAncestor();
			if (con instanceof Window) {
				((Window) con).dispose();
			}

			clearHotKeys();
		}
	}

	private class MasterDataSetCustNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Runs when the customer button is pressed. It opens the customer picker and keeps the
		 * chosen record in customerRecord, so the change listener can use it without a second
		 * server lookup.
		 */
		public com.borland.dx.dataset.Variant customEdit(DataSet masterDataSet,
				Column masterColumnAboutToBeEdited) {
			Customer customer = null;

			if ((custScope == null)
					|| !custScope.trim().toUpperCase().equals("F")) {
				ConditionTree tree = new ConditionTree();
				tree.setRoot(new ConditionJointNode("AND"));

				ConditionLeafNode node = null;

				// The customer search is limited to the bill's unit hierarchy, or to customers
				// with no hierarchy when none is set. A scope of "F" skips the limit.
				if (masterDataSet.isNull("UNIT_HIER_ID")) {
					node = new ConditionLeafNode("UNIT_HIER_ID", // field name
							22, // field type
							"ISN" // operator code
					);
				} else {
					node = new ConditionLeafNode("UNIT_HIER_ID", // field name
							22, // field type
							"=" // operator code
					);
					node.setString(masterDataSet.getString("UNIT_HIER_ID"));
				}

				tree.addChildLast(tree.getRoot(), node);
			}

			RecordSet customers = null;

			if ((customers = CustomerSelectDialog.select(
					DepositFrame.this,
					null,
					false,
					false
			)
					) != null) {
				customerRecord = customers.getRecord(0);
				Variant val = new Variant(Variant.STRING);

				val.setString(customerRecord.getField("CUST_NUM").getString());

				// The returned number becomes the new CUST_NUM value. Returning null leaves the
				// column as it was.
				return val;
			} else {
				return null;
			}
		}
	}

	private class MasterDataSetCustNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Runs before the new CUST_NUM is stored. A DataAwareException thrown here rejects the
		 * value and points at custNumField.
		 */
		public void validate(DataSet masterDataSet,
				Column masterColumnAboutToBeChanged, Variant newValue) {
			// Clearing the number clears the customer id, owner, name and grade with it.
			if (newValue.getString().length() == 0) {
				newValue.setNull(1);
				masterDataSet.setAssignedNull("CUST_ID");
				masterDataSet.setAssignedNull("CUST_OWNER_ID");
				masterDataSet.setAssignedNull("CUST_NAME");
				masterDataSet.setAssignedNull("CUST_GRD");
			} else {
				// A record already found by the picker for the same number is reused. Otherwise
				// the customer is looked up under the root unit of the hierarchy chosen in the
				// customer combo, or the current unit if that hierarchy is not found.
				if ((customerRecord == null)
						|| !customerRecord.getField("CUST_NUM").getString()
								.equals(newValue.getString())) {
					BigDecimal unitId = (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID");
					// Example: if the combo chose hierarchy H1 and custUnitHierDataSet holds H1
					// with ROOT_UNIT_ID 10, the customer is looked up in unit 10. If H1 is not
					// found, the lookup uses the current unit.
					String hierId = unitHierFilterDataSet
							.getString("UNIT_HIER_ID");
					DataRow row = new DataRow(custUnitHierDataSet,
							"UNIT_HIER_ID");

					row.setString("UNIT_HIER_ID", hierId);
					if (custUnitHierDataSet
							.locate(
									row, // key row
									32 // options
							)
							) {
						unitId = custUnitHierDataSet
								.getBigDecimal("ROOT_UNIT_ID");
					}

					Customer customer = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(Customer.class);
					VariantHolder pojo = new VariantHolder();
					VariantHolder log = new VariantHolder();
					// Only slot 0, the customer row, is requested; the null slots are left out.
					pojo.value = new RecordSet[] { new TransientRecordSet(),
							null, null, null };

					try {
						if (!customer.get(new Object[] { newValue.getString(),
								unitId }, pojo, log)) {
							throw new Exception((String) log.value);
						}

						customerRecord = ((RecordSet[]) pojo.value)[0]
								.getRecord(0);
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e.getMessage(),
								masterColumnAboutToBeChanged, custNumField);
					}
				}

				masterDataSet.setBigDecimal("CUST_ID",
						customerRecord.getField("CUST_ID").getNumber());
				masterDataSet.setBigDecimal("CUST_OWNER_ID",
						customerRecord.getField("OWNER_ID").getNumber());
				masterDataSet.setString("CUST_NAME", customerRecord.getField(
						"CUST_NAME").getString());
				masterDataSet.setString("CUST_GRD", customerRecord.getField(
						"CUST_GRD").getString());
				// The cached record is single-use, so a later manual edit triggers a new lookup.
				customerRecord = null;
			}
		}

		/**
		 * CUST_NUM decides whether present points may be typed, so the field states are refreshed
		 * after each change.
		 */
		public void changed(DataSet masterDataSet,
				Column masterColumnAboutToBeChanged, Variant savedValue) {
			updateFieldStates();
		}
	}

	private class MasterDataSetBrandIdColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Opens the brand chooser and returns the first chosen brand's BRAND_ID as the new value.
		 * Returning null leaves the brand unchanged.
		 */
		public com.borland.dx.dataset.Variant customEdit(DataSet masterDataSet,
				Column masterColumnAboutToBeEdited) {
			RecordSet set = null;

			if ((set = new BrandFrame().select(DepositFrame.this, null, false)) != null) {
				Variant val = new Variant(Variant.STRING);
				val.setString(set.getRecord(0).getField("BRAND_ID").getString());
				return val;
			} else {
				return null;
			}
		}
	}

	private class UnitHierNameSearchComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (searchUnitHierCombo.getSelectedItem() == null) {
				return;
			}

			// This fires for both the deselect and the select event. Both read the current
			// selection, so the row ends with the newly selected hierarchy.
			setUnitHierId((String) ((CodeValue) searchUnitHierCombo.getSelectedItem()).code);
		}
	}

	// The private entry (no hierarchy, code "") is kept as null, as the accounts of the owner
	// itself are listed (UNIT_HIER_ID IS NULL).
	private void setUnitHierId(String unitHierId) {
		if (unitHierId == null || unitHierId.length() == 0) {
			dpbDataSet.setAssignedNull("UNIT_HIER_ID");
		} else {
			dpbDataSet.setString("UNIT_HIER_ID", unitHierId);
		}
	}

	private class HintSwitchAction extends AbstractAction {
		HintSwitchAction() {
			super(DataModel.getDefault().getCaption("PROMPT"), null);
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("PROMPT"));
		}

		public void actionPerformed(ActionEvent e) {
			// A click on the checkbox has already toggled it. A hot key toggles it here instead.
			if (e.getSource() == hintCheck) {
				hintCheck.setSelected(hintCheck.isSelected());
			} else {
				hintCheck.setSelected(!hintCheck.isSelected());
			}

			hintPanel.setVisible(hintCheck.isSelected());
		}
	}

	private class PrintSwitchAction extends AbstractAction {
		PrintSwitchAction() {
			super(DataModel.getDefault().getCaption("PRINT"), null);
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("PRINT"));
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == printCheck) {
				printCheck.setSelected(printCheck.isSelected());
			} else {
				printCheck.setSelected(!printCheck.isSelected());
			}
		}
	}

	private class CustUnitHierNameComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (custUnitHierCombo.getSelectedItem() == null) {
				return;
			}

			// Stores the code as it is, including an empty code, for the customer number listener
			// to look up.
			unitHierFilterDataSet
					.setString(
							"UNIT_HIER_ID",
							(String) ((CodeValue) custUnitHierCombo.getSelectedItem()).code);
		}
	}

	private class CardNumSearchFieldKeyAdapter extends KeyAdapter {
		/**
		 * Enter starts the search. On an empty field it first opens the card reader with the same
		 * parameters as ReadCardAction plus the keypad flag. DEL (127) empties the field only when
		 * it is read-only, which is the only way to clear it then.
		 */
		public void keyTyped(KeyEvent e) {
			if (e.getKeyChar() == '\n') // enter
			{
				// Enter on an empty card field opens the card reader. Any resulting number then
				// starts the search.
				if (cardNumField.getText().length() == 0) {
					Record card = null;
					HashMap<String, Object> parameters = new HashMap<String, Object>();

					if (manualCardNumForbidden) {
						parameters.put("MANUAL_INPUT_FORBIDDEN", true);
					}

					parameters.put("KEYPAD_ENABLED", keypadEnabled);
					if ((card = CardReadDialog.read(
							DepositFrame.this,
							parameters,
							false,
							!cardAutoRegister,
							true,
							true
					)
							) != null) {
						cardNumField.setText(card.getField("CARD_NUM")
								.getString());
					}
				}

				if (cardNumField.getText().length() > 0) {
					// searchAction does not read its event, so null is passed.
					searchAction.actionPerformed(null);
				}
			} else if ((e.getKeyChar() == 127) && !cardNumField.isEditable()) {
				// DEL
				cardNumField.setText("");
			}
		}
	}

	private class CardNumButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			RecordSet selectedCards = null;

			// A picked card only fills the text field; the search still runs on Enter.
			if ((selectedCards = CardSelectDialog.select(
					DepositFrame.this,
					null,
					false,
					false
			)
					) != null) {
				cardNumField.setText(selectedCards.getRecord(0).getField(
						"CARD_NUM").getString());
			}
		}
	}

	private class DepositAction extends AbstractAction {
		DepositAction() {
			super(DataModel.getDefault().getCaption("DEPOSIT"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/crosslink/customer/deposit/client/resources/buttons/deposit.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DEPOSIT"));
		}

		/**
		 * Runs a deposit in this order: value checks, approval, posting, new-card password,
		 * payment parameters, marketing activity, payment dialog, then a background save. Each
		 * early return leaves the bill row in place, so the cashier can correct it and try again.
		 */
		public void actionPerformed(ActionEvent e) {
			// A zero deposit does nothing and shows no message.
			if (dpbDataSet.getBigDecimal("DEP_VAL").compareTo(BigDecimal.ZERO) == 0) { // 0.00
				return;
			}

			try {
				validateDeposit();
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(DepositFrame.this, ex.getMessage(),
						DepositFrame.this.getTitle(),
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			BigDecimal depVal = dpbDataSet.getBigDecimal("DEP_VAL");
			boolean apvReqd = false;

			//
			// Approval required?
			//
			if (approveLowerLimit != null) {
				// Example: a limit of 1000 and a deposit of 1000.00 compare equal, so no approval
				// is needed; 1000.01 needs one.
				if (depVal.compareTo(approveLowerLimit) > 0) {
					apvReqd = true;
				}
			}

			// APV_REQD is rewritten on every attempt, so lowering the deposit to the limit or
			// below clears an earlier requirement.
			dpbDataSet.setString("APV_REQD", // APV_REQD
					BoolStr.getString(apvReqd) // approval required?
					);

			// An approver already set, for example by selecting an OTA application, skips the
			// dialog.
			if (apvReqd && dpbDataSet.isNull("APVR_ID")) {
				Record approver = null;

				// A user without approve rights must present another user's credentials, and that
				// user must hold DEPOSIT_BILL_APPROVE in the current unit. Cancelling the dialog
				// abandons the deposit.
				if (!canApprove) {
					approver = SysUserValidateDialog.validate(DepositFrame.this);
					if (approver == null)
					{
						return;
					}

					VariantHolder pojo = new VariantHolder();

					if (!SysUserPaHelper
							.validate(new BigDecimal[] {
									approver.getField("USER_ID").getNumber(),
									(BigDecimal) Consumer.getDefaultConsumer()
											.getEnv("OWNER_ID") },
									"DEPOSIT_BILL_APPROVE",
									Global.UNKNOWN_ID, pojo)) {
						throw new RuntimeException((String) pojo.value);
					}
				}

				// A user who can approve is recorded as their own approver, with the current
				// session's number and password.
				if (canApprove) {
					dpbDataSet.setBigDecimal("APVR_ID", (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("USER_ID"));
					dpbDataSet.setString("APVR_NUM", (String) Consumer
							.getDefaultConsumer().getEnv("USER_NUMBER"));
					dpbDataSet.setString("APVR_PSWD", (String) Consumer
							.getDefaultConsumer().getEnv("USER_PASSWORD"));
				} else {
					dpbDataSet.setBigDecimal("APVR_ID", approver
							.getField("USER_ID").getNumber());
					dpbDataSet.setString("APVR_NUM", approver.getField(
							"USER_NUM").getString());
					dpbDataSet.setString("APVR_PSWD", approver.getField(
							"USER_PSWD").getString());
				}
			}
			// Posting here commits the approver before the later steps. If the cashier then
			// cancels, a retry finds APVR_ID set and does not ask again.
			dpbDataSet.post();

			// A new card password is only taken when the fields are shown (an open-card bill) and
			// something was entered. Both entries must match after trimming.
			if (cardPswdField.isVisible()
					&& (new String(cardPswdField.getPassword()).trim().length() > 0)) {
				String newPswd = new String(cardPswdField.getPassword()).trim();
				String newPswd2 = new String(reinputPswdField.getPassword())
						.trim();

				if (!newPswd2.equals(newPswd)) {
					JOptionPane
							.showMessageDialog(
									DepositFrame.this, // parent
									bundle.getString("MSG_PLEASE_INPUT_NEW_PASSWORD_AGAIN"), // msg
									getTitle(), // title
									JOptionPane.ERROR_MESSAGE // message type
							);
					reinputPswdField.selectAll();
					reinputPswdField.requestFocusInWindow();
					return;
				}

				// Example: "1234" and " 1234" match after trimming, and "1234" is stored.
				dpbDataSet.setString("CARD_PSWD", newPswd);
			}

			// Extra parameters for the payment dialog. The card number and brand travel with them,
			// and PNT_ENC_FML is null when no shop formula was loaded.
			HashMap<String, Object> extraParams = new HashMap<String, Object>();
			extraParams.put("PNT_ENC_FML", pntEncFormula);
			String custCardNum = dpbDataSet.getString("CARD_NUM");
			extraParams.put("CUST_CARD_NUM", custCardNum);
			// Points are accepted in payment only for a real customer. A missing customer, or the
			// global placeholder customer, turns them off.
			extraParams.put("PNT_ACPT", (dpbDataSet.isNull("CUST_ID")
					|| dpbDataSet.getBigDecimal("CUST_ID").compareTo(Global.GLOBAL_ID) == 0) ? false : true);
			extraParams.put("DEP_ACPT", true);
			extraParams.put("EGC_ACPT", false);
			// BRAND_LIST is added only when the bill has a brand.
			String brandList = dpbDataSet.getString("BRAND_ID");
			if (brandList.length() > 0) {
				extraParams.put("BRAND_LIST", brandList);
			}
			extraParams.put("KEYPAD_ENABLED", keypadEnabled);

			// Earlier activity choices are always cleared, so a retried deposit picks again from
			// current conditions.
			if (marketingActivityEnabled) {
				dpbDataSet.setAssignedNull("CMA_UNIT_ID");
				dpbDataSet.setAssignedNull("CMA_NUM");

				if ((marketingActivities != null)
						&& !dpbDataSet.isNull("CUST_ID")) {
					RecordSet validActivities = new RecordSet(
							marketingActivities.getFormat());
					validActivities.setTrace(false);
					// Time windows are compared as HHmmss strings in server time, so only the time
					// of day counts. Example: FROM_TIME 090000 and TO_TIME 180000 match at 120000
					// but not at 190000. A null bound is open.
					Date nowTime = new Date(((new Date()).getTime() - clockOffset));
					SimpleDateFormat hourMinuteFormat = new SimpleDateFormat(
							"HHmmss");

					for (int i = 0; i < marketingActivities.recordCount(); i++) {
						Record r = marketingActivities.getRecord(i);

						// Customer limit "A" matches everyone, "G" matches one customer grade, and
						// "I" asks the server per customer. The "I" check throws a
						// RuntimeException on failure, which ends the deposit.
						if ((r.getField("FROM_TIME").isNull() || (hourMinuteFormat
								.format(r.getField("FROM_TIME").getTime())
								.compareTo(hourMinuteFormat.format(nowTime)) <= 0))
								&& (r.getField("TO_TIME").isNull() || (hourMinuteFormat
										.format(r.getField("TO_TIME").getTime())
										.compareTo(hourMinuteFormat.format(nowTime)) >= 0))
								&& (r.getField("CUST_LMT").getString()
										.equals("A")
										|| (r.getField("CUST_LMT").getString()
												.equals("G")
												&& dpbDataSet
														.getString("CUST_GRD")
														.equals(r.getField(
																"CUST_GRD")
																.getString())) || (r
												.getField("CUST_LMT")
												.getString().equals("I") && validateCustomerActivity(
												dpbDataSet
														.getBigDecimal("CUST_ID"),
												dpbDataSet
														.getBigDecimal("CUST_OWNER_ID"), // customer
												// unit
												// id
												r.getField("RETAILER_ID")
														.getNumber(), // retailer
												// id
												r.getField("CMA_NUM")
														.getString() // act.
										// number
										)))) {
							validActivities.append((Record) r.clone());
						}
					}

					// One matching activity is applied silently. Several open a picker, and
					// cancelling it abandons the deposit. None leaves the activity empty.
					if (validActivities.recordCount() == 1)
					{
						// With exactly one match, its retailer id and activity number go straight
						// to the bill without a dialog.
						dpbDataSet.setBigDecimal("CMA_UNIT_ID",
								validActivities.getRecord(0).getField(
										"RETAILER_ID").getNumber());
						dpbDataSet.setString("CMA_NUM", validActivities
								.getRecord(0).getField("CMA_NUM").getString());
					} else if (validActivities.recordCount() > 1) {
						Object selectedActivity = CmaSimpleSelectDialog.select(
								DepositFrame.this, validActivities);
						if (selectedActivity == null) {
							return;
						}

						// The picker returns an array holding the retailer id, then the activity
						// number.
						dpbDataSet.setBigDecimal("CMA_UNIT_ID",
								(BigDecimal) ((Object[]) selectedActivity)[0]);
						dpbDataSet.setString("CMA_NUM",
								(String) ((Object[]) selectedActivity)[1]);
					}
				}
			}

			// Pay value is passed as the amount due in all three amount slots. The dialog fills
			// dpbPayDataSet with the payment lines, and false means the user cancelled.
			if (!DocPayDialog.settle(DepositFrame.this,
					shopId, // the shop id
					dpbDataSet.getBigDecimal("PAY_VAL"),
					dpbDataSet.getBigDecimal("PAY_VAL"),
					dpbDataSet.getBigDecimal("PAY_VAL"),
					extraParams,
					shopPayModeRecords,
					dpbPayDataSet)) // the result data set
			{
				return;
			}

			// The fiscal date and the "EX" progress are set only after payment, so a cancelled
			// payment leaves them as they were.
			dpbDataSet.setDate("FSCL_DATE", // FSCL_DATE
					new java.sql.Date(docFiscalDate.getTime()));
			dpbDataSet.setString("PROGRESS", // PROGRESS
					"EX");
			// Both data sets are posted so the save reads committed rows.
			dpbDataSet.post();
			dpbPayDataSet.post();

			// Saves the bill on the worker thread. The hook then shows the result, prints and
			// starts the next bill.
			worker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					DepositBill depositBill = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(DepositBill.class);
					VariantHolder log = new VariantHolder();
					DeltaRecordSet[] delta = new DeltaRecordSet[] {
							new DeltaRecordSet(), new DeltaRecordSet() };

					// The whole bill and its payment lines are sent as deltas in one add call, in
					// that order. The server returns the assigned keys in idHolder, with the bill
					// number at index 1.
					DataSetHelper.saveToDeltaRecordSet(dpbDataSet, delta[0],
							false, false
					);

					DataSetHelper.saveToDeltaRecordSet(dpbPayDataSet, delta[1],
							false, false
					);

					VariantHolder pojo = new VariantHolder();
					VariantHolder idHolder = new VariantHolder();
					if (!depositBill.add(null,
							delta, // input record set
							idHolder, // output
							pojo, // output
							log // output
					)
							) {
						throw new Exception((String) log.value);
					}

					// lastDpbNum is set on the worker thread and read in the hook, which writes it
					// into DPB_NUM.
					lastDpbNum = (String) ((Object[]) idHolder.value)[1];
					return pojo.value;
				}
			});

			worker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					JOptionPane
							.showMessageDialog(
									DepositFrame.this, // parent
									DataModel.getDefault().getSentence(
											"MSG_DONE"), // msg
									getTitle(), // title
									JOptionPane.INFORMATION_MESSAGE // message
									// type
							);
					cardNumField.setText(""); // clear the card number field
					// The save result holds the returned deltas for the bill and for the payment
					// lines, in the order they were sent.
					DeltaRecordSet rd = ((DeltaRecordSet[]) result)[0];
					DeltaRecordSet rdp = ((DeltaRecordSet[]) result)[1];

					// Server-generated values are written back into the local rows before the
					// merge, so a printout right after shows the saved bill.
					DataSetHelper.backfillFromDeltaRecordSet(dpbDataSet, rd);
					DataSetHelper.backfillFromDeltaRecordSet(dpbPayDataSet, rdp);
					dpbDataSet.setString("DPB_NUM", lastDpbNum);
					// mergeChanges is called after the backfill and the bill number are written,
					// so both are part of the merged row.
					dpbDataSet.mergeChanges(true);

					// The drawer opens only after a successful save. A failure is reported, but
					// the bill stays saved.
					if ((cashDrawer != null) && (!cashDrawer.open())) {
						JOptionPane.showMessageDialog(DepositFrame.this, bundle
								.getString("MSG_OPEN_CASH_DRAWER_FAILED"),
								getTitle(), JOptionPane.ERROR_MESSAGE);
					}

					// printing
					if (printCheck.isSelected()) {
						printBill();
					}

					// clearing
					cardNumField.requestFocusInWindow();
					// The form is reset for the next card only after printing, because printBill
					// reads the current rows.
					initNewBill();
				}
			});
			worker.start();
		}
	}

	private class ReprintAction extends AbstractAction {
		ReprintAction() {
			super(DataModel.getDefault().getCaption("REPRINT"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/reprint.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("REPRINT"));
		}

		/**
		 * Asks for a bill number of this shop, limited to effective bills dated today, and
		 * reprints that bill through loadBill. Nothing happens while the worker is busy.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}

			ConditionTree tree = new ConditionTree();

			tree.setRoot(new ConditionJointNode("AND"));

			// The conditions are joined by AND: this shop, today's server date and EFFECTIVE equal
			// to T.
			ConditionLeafNode node2 = new ConditionLeafNode("SHOP_ID",
					1, "=");

			node2.setNumber(shopId);
			tree.addChildLast(tree.getRoot(), node2);

			ConditionLeafNode node = new ConditionLeafNode("DOC_DATE",
					11, "=");

			// Reprint choices are limited to effective bills of this shop dated today in server
			// time.
			node.setDate(new Date((new Date()).getTime() - clockOffset));
			tree.addChildLast(tree.getRoot(), node);

			ConditionLeafNode node3 = new ConditionLeafNode("EFFECTIVE",
					22, "=");

			node3.setString("T");
			tree.addChildLast(tree.getRoot(), node3);

			String dpbNum = "";

			// An empty result skips the reload.
			if ((dpbNum = DocNumberInputDialog.input(DepositFrame.this, // parent
																						// component
					"DPB", // document type
					"DPB_NUM", // field name
					tree // condition
			)
			)
					.length() > 0) {
				loadBill(dpbNum);
			}
		}
	}

	private class ReprintLastAction extends AbstractAction {
		ReprintLastAction() {
			super(DataModel.getDefault().getCaption("REPRINT_LAST"),
					null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/reprintLast.png")));
			}

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("REPRINT_LAST"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}

			// The menu item is enabled only after a deposit has set lastDpbNum.
			loadBill(lastDpbNum);
		}
	}

	private class FunctionAction extends AbstractAction {
		FunctionAction() {
			super(DataModel.getDefault().getCaption("FUNCTION"),
					null);
			putValue(Action.SMALL_ICON, new ImageIcon(getClass()
					.getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons/functions.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("FUNCTION"));
		}

		/**
		 * Shows the function popup right below the function button.
		 */
		public void actionPerformed(ActionEvent e) {
			functionMenu.show(functionButton, 0, functionButton.getHeight());
		}
	}

	private class OtaApplyAction extends AbstractAction {
		OtaApplyAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("APPLY_FOR_OBJECT"),
					DataModel.getDefault().getCaption("SYS_OTA")),
					null); // icon
			putValue(
					Action.SHORT_DESCRIPTION, // String constant for tool tips
					DataModel.getDefault().getCaption("APPLY_FOR")); // tip
		}

		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}

			// Opens the application frame in apply mode for type PEB. OtaSelectAction later offers
			// checked applications of that type.
			Workbench.launchFunction("com.jalratro.workbench.security.client.SysOtaFrame",
					"apply",
					"PEB"
			);
		}
	}

	private class OtaSelectAction extends AbstractAction {
		OtaSelectAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("SELECT_OBJECT"),
					DataModel.getDefault().getCaption("SYS_OTA")),
					null); // icon
			putValue(
					Action.SHORT_DESCRIPTION, // String constant for tool tips
					DataModel.getDefault().getCaption("AUTHORIZE")); // tip
		}

		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}

			ConditionTree tree = new ConditionTree();
			tree.setRoot(new ConditionJointNode("AND"));
			ConditionLeafNode node = new ConditionLeafNode("OTA_STATUS",
					22, "=");

			node.setString("CK");
			tree.addChildLast(tree.getRoot(), node);

			ConditionLeafNode node2 = new ConditionLeafNode("OTA_TYPE",
					22, "=");

			node2.setString("PEB");
			tree.addChildLast(tree.getRoot(), node2);

			// Only checked applications of type PEB that are still unexpired at server time are
			// offered.
			ConditionLeafNode node3 = new ConditionLeafNode("EXPD_TIME",
					13, ">");

			node3.setTimestamp(new Date((new Date()).getTime() - clockOffset));
			tree.addChildLast(tree.getRoot(), node3);

			RecordSet applys = null;

			// The picker offers only applications that match the tree. Null means the picker was
			// cancelled, and the bill stays unchanged.
			if ((applys = SysOtaApplySelectDialog.select(
					DepositFrame.this,
					null,
					tree,
					false,
					true
			)
			) != null) {
				Record applyRecord = applys.getRecord(0);

				try {
					SysOtaApply apply = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(SysOtaApply.class);
					VariantHolder pojo = new VariantHolder();
					// The chosen application must grant RETAIL_BILL_APPROVE. Its approver then
					// becomes the bill's approver, which skips the approval dialog on deposit.
					if (!apply.validate(applyRecord.getField("OTA_ID").getNumber(),
							"RETAIL_BILL_APPROVE", Global.UNKNOWN_ID, pojo)) {
						throw new Exception((String) pojo.value);
					}
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(DepositFrame.this, ex
							.getMessage(), DepositFrame.this.getTitle(),
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				// Sets the application and its approver on the bill. With APVR_ID set,
				// DepositAction skips the approver dialog.
				dpbDataSet.setBigDecimal("OTA_ID", applys
						.getRecord(0).getField("OTA_ID").getNumber());
				dpbDataSet.setBigDecimal("APVR_ID", applys
						.getRecord(0).getField("APVR_ID").getNumber());
				dpbDataSet.setString("APVR_NUM", applys
						.getRecord(0).getField("APVR_NUM").getString());
				dpbDataSet.setString("APVR_NAME", applys
						.getRecord(0).getField("APVR_NAME").getString());
			}
		}
	}

	//
	// Hotkeys
	//
	private String hiddenArea;
	/**
	 * Actions reachable only by hot key or menu are fields too, so buildHotKeys can list them in
	 * its arrays.
	 */
	private HelpAction helpAction = new HelpAction();
	private ReadCardAction readCardAction = new ReadCardAction();
	private HomeAction homeAction = new HomeAction();
	private RemarkAction remarkAction = new RemarkAction();
	private ResetAction resetAction = new ResetAction();
	private PrintSwitchAction printSwitchAction = new PrintSwitchAction();
	private HintSwitchAction hintSwitchAction = new HintSwitchAction();
	private OpenCashDrawerAction openCashDrawerAction = new OpenCashDrawerAction();
	/**
	 * Filled by buildHotKeys and read by bindHotKeys on every activation.
	 */
	private HashMap<String, KeyStroke> keyStrokes = new HashMap<String, KeyStroke>();
	private HashMap<String, Action> actions = new HashMap<String, Action>();

	private class HelpAction extends AbstractAction {
		HelpAction() {
			super(DataModel.getDefault().getCaption("HELP"), null);
			putValue(Action.SMALL_ICON, new ImageIcon(getClass()
					.getClassLoader().getResource(
							"com/jalratro/workbench/resources/buttons/help.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("HELP"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}

			HelpManager.getDefault().showTopic(
					DepositFrame.this.getClass().getName());
		}
	}

	private class ReadCardAction extends AbstractAction {
		ReadCardAction() {
			super(bundle.getString("ACT_READ_CARD"), null);
			putValue(Action.SMALL_ICON, new ImageIcon(getClass()
					.getClassLoader().getResource(
							"com/jalratro/crosslink/retail/counter/client/resources/buttons/readCustomer.png")));
			putValue(Action.SHORT_DESCRIPTION, bundle
					.getString("ACT_B_READ_CARD"));
		}

		/**
		 * Reads a card through the reader dialog and only fills the card field; the search still
		 * needs Enter.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}

			Record card = null;
			HashMap<String, Object> parameters = new HashMap<String, Object>();

			if (manualCardNumForbidden) {
				parameters.put("MANUAL_INPUT_FORBIDDEN", true);
			}

			if ((card = CardReadDialog.read(
					DepositFrame.this,
					parameters,
					false,
					!cardAutoRegister,
					true,
					true
			)
					) != null) {
				cardNumField.setText(card.getField("CARD_NUM").getString());
			}
			updateFieldStates();
		}
	}

	private class HomeAction extends AbstractAction {
		HomeAction() {
			super(DataModel.getDefault().getCaption("HOME"), null);
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("HOME"));
		}

		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}

			cardNumField.requestFocusInWindow();
		}
	}

	private class RemarkAction extends AbstractAction {
		RemarkAction() {
			super(bundle.getString("ACT_REMARK"), null);
			putValue(Action.SHORT_DESCRIPTION, bundle
					.getString("ACT_B_REMARK"));
		}

		/**
		 * Edits REMARKS in a larger dialog limited to the column's precision. A null result, from
		 * cancel, keeps the old text.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}

			String inputString = "";

			if ((inputString =
				AreaInputDialog.input(
						DepositFrame.this, // owner window
						"DPB.REMARKS", // field caption
						dpbDataSet.getString("REMARKS"), // initial value
						dpbDataSet.getColumn("REMARKS").getPrecision() // max
						// len
				)
				) != null) {
				dpbDataSet.setString("REMARKS", inputString);
			}
		}
	}

	private class ResetAction extends AbstractAction {
		ResetAction() {
			super(DataModel.getDefault().getCaption("RESET"), null);
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("RESET"));
		}

		/**
		 * Empties both sets and starts a new blank bill row.
		 */
		public void actionPerformed(ActionEvent e) {
			dpbDataSet.empty();
			dpbPayDataSet.empty();
			initNewBill();
			cardNumField.requestFocusInWindow();
		}
	}

	private class OpenCashDrawerAction extends AbstractAction {
		OpenCashDrawerAction() {
			super(bundle.getString("ACT_OPEN_CASH_DRAWER"), null);
			putValue(Action.SHORT_DESCRIPTION, bundle
					.getString("ACT_B_OPEN_CASH_DRAWER"));
		}

		/**
		 * Opens the drawer outside a deposit. With no device configured, nothing happens.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!worker.isIdle()) {
				return;
			}

			if ((cashDrawer != null) && (!cashDrawer.open())) {
				JOptionPane.showMessageDialog(DepositFrame.this, bundle
						.getString("MSG_OPEN_CASH_DRAWER_FAILED"),
						getTitle(), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private class MasterDataSetDepValColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet masterDataSet,
				Column masterColumnAboutToBeChanged, Variant savedValue) {
			// The new deposit value is passed explicitly, because the row may not hold it yet
			// while change listeners run.
			calcPayValue(masterDataSet, savedValue.getBigDecimal());
		}
	}

	private class MasterDataSetDaTypeColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet masterDataSet,
				Column masterColumnAboutToBeChanged, Variant savedValue) {
			// Recomputes with the stored deposit value. Example: DEP_VAL 100 and a new DA type
			// whose formula gives 0.9 make PAY_VAL 90.00.
			calcPayValue(masterDataSet, masterDataSet.getBigDecimal("DEP_VAL"));
		}
	}
	
	private class BrandNameComboKeyListener extends KeyAdapter {
		public void keyTyped(KeyEvent e) {
			// Enter in the brand combo moves on to the deposit value once a brand is selected.
			if ((e.getKeyChar() == '\n')
					&& (brandCombo.getSelectedIndex() >= 0)) {
				depValField.requestFocusInWindow();
			}
		}
	}
	
	private class DepValFieldKeyListener extends KeyAdapter {
		public void keyTyped(KeyEvent e) {
			if (e.getKeyChar() == '\n') {
				// Enter with no deposit value is ignored. Otherwise it acts as the deposit button.
				if (depValField.getText().length() == 0) {
					return;
				}

				depositButton.doClick();
			}
		}
	}

	private class CardPswd2FieldFocusListener extends FocusAdapter {
		public void focusGained(FocusEvent e) {
			// Same handling as the first password field. The device listener fills whichever of
			// the two fields has focus.
			if (passwordDevice != null) {
				try {
					passwordDevice.open();
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
		}

		public void focusLost(FocusEvent e) {
			if (passwordDevice != null) {
				try {
					passwordDevice.close();
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
		}
	}

	private class CardPswdFieldFocusListener extends FocusAdapter {
		public void focusGained(FocusEvent e) {
			if (passwordDevice != null) {
				try {
					passwordDevice.open();
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
		}

		public void focusLost(FocusEvent e) {
			if (passwordDevice != null) {
				try {
					passwordDevice.close();
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
		}
	}

	/**
	 * Cache of one DPB type's presets: a DA type and a deposit type, and whether each may be
	 * changed on the bill.
	 */
	class DpbTypeControl {
		String dpbType; // DPB type

		// DA type
		String daType;
		boolean daTypeAlt;

		// Dep. type
		String depType;
		boolean depTypeAlt;

		DpbTypeControl() {
			reset();
		}

		/**
		 * Defaults when no type is found: no preset types, and both combos changeable.
		 */
		void reset() {
			dpbType = null;
			daType = null;
			daTypeAlt = true;
			depType = null;
			depTypeAlt = true;
		}

		/**
		 * Unknown or empty types keep the reset defaults: no preset types and both combos
		 * editable.
		 */
		void load(String dpbType, DataSet dpbTypeDataSet) {
			this.dpbType = dpbType;
			reset();

			// Key row with the DPB_TYPE column, used to find the type's row in dpbTypeDataSet.
			DataRow row = new DataRow(dpbTypeDataSet, new String[] { "DPB_TYPE" });

			row.setString("DPB_TYPE", dpbType);
			// Option 32 is passed as the locate mode. A match moves the type data set's cursor to
			// that row.
			if (dpbTypeDataSet.locate(row, Locate.FIRST)) {
				daType = dpbTypeDataSet.getString("DA_TYPE");
				daTypeAlt = BoolStr.getBoolean(dpbTypeDataSet.getString("DA_TYPE_ALT"));
				depType = dpbTypeDataSet.getString("DEP_TYPE");
				depTypeAlt = BoolStr.getBoolean(dpbTypeDataSet.getString("DEP_TYPE_ALT"));
			}
		}
	}

	private class MasterDataSetDpbTypeColumnChangeListener extends
	ColumnChangeAdapter {
		public void changed(DataSet masterDataSet,
				Column masterColumnAboutToBeChanged, Variant savedValue) {
			// Runs after the new type is stored and refreshes the field states. The control
			// already holds the new type.
			updateFieldStates();
		}
		
		/**
		 * Changing the DPB type sets the deposit type and, unless an existing account is being
		 * used, the DA type. The flag stops updateFieldStates from reloading the control with the
		 * old type while these sets fire listeners.
		 */
		public void validate(DataSet masterDataSet,
				Column masterColumnAboutToBeChanged, Variant newValue) {
			// Loads the new type first, because the row still holds the old one while validate
			// runs.
			dpbTypeControl.load(newValue.getString(), dpbTypeDataSet);
			syncingDpbType = true;
			
			try {
				// DEP type
				masterDataSet.setString("DEP_TYPE", dpbTypeControl.depType);
				depTypeCombo.setEnabled(dpbTypeControl.depTypeAlt);
				// DA type
				if (masterDataSet.isNull("OPEN_DA")
						|| BoolStr.getBoolean(masterDataSet.getString("OPEN_DA"))) {
					masterDataSet.setString("DA_TYPE", dpbTypeControl.daType);
				}
			} finally {
				syncingDpbType = false;
			}
		}
	}

}
