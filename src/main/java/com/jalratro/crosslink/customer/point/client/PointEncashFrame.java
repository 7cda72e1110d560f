/*
 * Runs the point-encash desk: the cashier finds a customer by card or customer number, enters gift
 * products into a detail table, and posts the bill. All remote work goes through one shared
 * VisibleWireWorker: shop settings on first open, customer search, encash and reprint. Each caller
 * sets a worker that makes the remote calls and a hook that applies the result to the data sets.
 * The master, detail and UID data sets together hold the bill in progress. resetForm empties all
 * three between bills, and updateActionStates re-enables actions from their row counts. Hot keys
 * come from a parameter and are bound only while the frame is active.
 */
package com.jalratro.crosslink.customer.point.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.CardReadDialog;
import com.jalratro.crosslink.assistant.client.DocNumberInputDialog;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.customer.card.client.CardSelectDialog;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.customer.document.intf.Gift;
import com.jalratro.crosslink.customer.point.intf.PointEncashBill;
import com.jalratro.crosslink.product.config.client.BrandFrame;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.uid.intf.ProductUIDFile;
import com.jalratro.crosslink.retail.document.client.MallCounterSelectDialog;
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
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.client.AreaInputDialog;
import com.jalratro.workbench.client.FieldInputDialog;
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
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.intf.SysInformation;
import com.jalratro.workbench.security.client.SysOtaApplySelectDialog;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.client.SysUserValidateDialog;
import com.jalratro.workbench.security.intf.SysOtaApply;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.DateMatcher;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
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
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Serves the one shop bound to this machine's cash register, which loadShopSettings finds. The
 * inner action and listener classes share its fields through PointEncashFrame.this. Some fields,
 * such as customerRecord, cardRecord and lastBillNum, are written inside worker code and read
 * later by event handlers on the event thread.
 */
@SuppressWarnings("serial")
public class PointEncashFrame extends FunctionFrame {
	/**
	 * The actions are field initialisers, so they exist before the constructor calls
	 * initComponents and buildHotKeys, which hand them to buttons, menu items and the hot-key
	 * table. An action shared by a toolbar button, a menu item and a key binding is enabled or
	 * disabled in all of them at once. updateActionStates controls the desk this way.
	 */
	private CloseAction closeAction = new CloseAction();
	private ReadCardAction readCardAction = new ReadCardAction();
	private SearchAction searchAction = new SearchAction();
	private EncashAction encashAction = new EncashAction();
	private ReprintAction reprintAction = new ReprintAction();
	private ReprintLastAction reprintLastAction = new ReprintLastAction();
	private HomeAction homeAction = new HomeAction();
	private ResetAction resetAction = new ResetAction();
	private DetailDeleteAction detailDeleteAction = new DetailDeleteAction();
	private DetailClearAction detailClearAction = new DetailClearAction();
	private HelpAction helpAction = new HelpAction();
	private RemarkAction remarkAction = new RemarkAction();
	private DetailRemarkAction detailRemarkAction = new DetailRemarkAction();
	private PrintSwitchAction printSwitchAction = new PrintSwitchAction();
	private HintSwitchAction hintSwitchAction = new HintSwitchAction();
	private FunctionAction functionAction = new FunctionAction();
	private OtaApplyAction otaApplyAction = new OtaApplyAction();
	private OtaSelectAction otaSelectAction = new OtaSelectAction();
	private JLabel fiscalDateWarnLabel;
	private JTextField fiscalDateField;
	private JLabel fiscalDateLabel;
	private JPanel inputLeftPanel;
	private JLabel cardNumLabel;
	private JButton encashButton;
	private JButton reprintButton;
	private JButton reprintLastButton;
	private JPanel toolBarPanel;
	private JCheckBox printCheckBox;
	private JButton searchButton;
	private JButton closeButton;
	private JButton functionButton;
	private JToolBar mainToolBar;
	/**
	 * Holds the bill header. resetForm leaves one fresh row in it, search fills the customer and
	 * card fields, and encash posts it and sends it as the first delta set. custNumField,
	 * custNameField, pntAvlField, remarksField, brandComboBox and brandFindButton are all bound to
	 * it.
	 */
	private StorageDataSet masterDataSet;
	/**
	 * Holds the per-brand point balances of the customer found by the last search, loaded from
	 * slot 3 of the customer lookup under brand control. No columns are defined for it here, so
	 * code that reads it checks isOpen first. The BRAND_ID change listener reads PNT_AVL from it.
	 */
	private StorageDataSet brandDataSet;
	/**
	 * Card status codes, loaded in showInitialData from the CARD_STATUS system codes.
	 */
	private StorageDataSet cardStatusDataSet;
	/**
	 * Customer service scope rows for this owner and shop, one per unit hierarchy. The hierarchy
	 * combo box lists their UNIT_HIER_ID and UNIT_HIER_NAME. resetForm and the combo listener copy
	 * UNIT_HIER_ID and ROOT_UNIT_ID from the matching row into the master row.
	 */
	private StorageDataSet unitHierDataSet;
	private JTextField cardNumSearchField;
	private JPanel cardNumSearchPanel;
	private JButton cardNumSearchButton;
	private JPanel customerPanel;
	private JPanel mainPanel;
	private JLabel custNumLabel;
	private JdbTextField custNumField;
	private JLabel custNameLabel;
	private JdbTextField custNameField;
	private JPanel searchPanel;
	private JPanel searchSpacerPanel;
	private JLabel custNumSearchLabel;
	private JPanel custNumSearchPanel;
	private JTextField custNumSearchField;
	private JButton custNumSearchButton;
	private JLabel unitHierLabel;
	private JComboBox unitHierComboBox;
	private JPanel shopPanel;
	private JLabel shopNumLabel;
	private JTextField shopNumField;
	private JLabel shopNameLabel;
	private JTextField shopNameField;
	private JLabel brandLabel;
	private JdbButton brandFindButton;
	private JPanel brandPanel;
	private JdbComboBox brandComboBox;
	private JPanel detailPanel;
	private JToolBar detailToolBar;
	private JButton detailDeleteButton;
	private JButton detailClearButton;
	private TableScrollPane detailScrollPane;
	private JdbTable detailTable;
	/**
	 * The gift lines of the bill. Its edit listener validates and numbers each posted row, and its
	 * data change listener refreshes the action states. Changes to QTY or UNIT_PNT recompute PNT
	 * through calcPnt.
	 */
	private StorageDataSet detailDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet colorDataSet;
	/**
	 * Brand list used as the pick list behind the master BRAND_NAME column, so a BRAND_ID on the
	 * master row shows its name in the brand combo box.
	 */
	private StorageDataSet brandCodeDataSet;
	/**
	 * One row per product UID on the bill, holding the UID, the product and a quantity. It is sent
	 * to the server as the third delta set. Rows are added only by the product key handler and
	 * removed by DetailDeleteAction and DetailClearAction.
	 */
	private StorageDataSet uidDataSet;
	private JPanel inputPanel;
	private JPanel productInputPanel;
	private JButton productFindButton;
	private JTextField productCodeField;
	private JLabel productLabel;
	private JPanel counterPanel;
	private JdbButton counterFindButton;
	private JdbTextField counterNumField;
	private JLabel counterLabel;
	/**
	 * A one-row input buffer behind the counter field in the input panel. It is kept apart from
	 * the master and detail sets, so choosing a counter for the next lines does not edit the bill
	 * itself.
	 */
	private StorageDataSet counterInputDataSet;
	private JdbTextField counterNameField;
	private JCheckBox lockedCheckBox;
	private JCheckBox hintCheckBox;
	private JPanel promptPanel;
	private JLabel hotKeyLabel;
	private JLabel hotKeyDescLabel;
	private JPanel promptSpacerPanel;
	private JPanel remarksPanel;
	private JdbTextField remarksField;
	private JLabel pntAvlLabel;
	private JdbTextField pntAvlField;
	private JPanel eastPanel;
	private KeypadPanel keypadPanel;
	private JPopupMenu functionPopupMenu;
	private JMenuItem encashMenuItem;
	private JMenuItem reprintMenuItem;
	private JMenuItem reprintLastMenuItem;
	private JMenuItem readCardMenuItem;
	private JMenuItem otaApplyMenuItem;
	private JMenuItem otaSelectMenuItem;
	private JMenu editMenu;
	private JMenuItem homeMenuItem;
	private JMenuItem detailRemarkMenuItem;
	private JMenuItem remarkMenuItem;
	private JMenuItem resetMenuItem;
	private JMenuItem detailDeleteMenuItem;
	private JMenuItem detailClearMenuItem;
	/**
	 * The session OWNER_ID, captured when shop settings load. Several other calls read OWNER_ID
	 * from the session directly instead.
	 */
	private BigDecimal ownerId;
	/**
	 * The shop of this machine's cash register. It keys the shop lookup, the bill reload and the
	 * gift validation. It is also the value a counter's PARN_SHOP_ID must equal for the counter to
	 * be accepted.
	 */
	private BigDecimal shopId;
	private String shopNum;
	private String shopName;
	private String shopType;
	/**
	 * The shop's BRAND_ID. It is read only when brandFromShop is true, and resetForm and search
	 * copy it into the master row.
	 */
	private String brandId = null;
	/**
	 * Set from CUSTOMER_BRAND_CONTROL. When true, the balance shown is per brand, a brand is
	 * required before encash, and the customer lookup also asks for brand balances.
	 */
	private boolean brandControl = false;
	/**
	 * True only with brand control on and brand source "SH", or with an empty source and
	 * shop-brand binding on. The brand then comes from the shop, and the brand combo box stays
	 * disabled.
	 */
	private boolean brandFromShop = false;
	/**
	 * The date-scope formula given to DateMatcher when a gift formula uses the DATE_TYPE key.
	 */
	private String dateScopeFormula;
	/**
	 * When this equals DOC_DATE, ignoring case, gift date checks use the server's today; any other
	 * value makes them use selectedFiscalDate.
	 */
	private String txDateSource;
	/**
	 * Guards internalFrameOpened so shop settings load once. It turns false only in the success
	 * hook of that load.
	 */
	private boolean firstOpen = true;
	/**
	 * Card record from the last card search, written inside the search worker.
	 */
	private Record cardRecord = null;
	/**
	 * The single worker for every remote operation. Each operation replaces its worker and hook
	 * before calling start. The help, remark, reprint and authorisation actions therefore check
	 * isIdle first, so they do not replace a job that is still running.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	/**
	 * The product found by lookupProduct for the code just typed. The key handler clears it before
	 * each lookup and treats null afterwards as "ignore this input".
	 */
	private Record productRecord = null;
	/**
	 * The UID to record for the product just looked up, or null when the product does not use
	 * UIDs. The key handler adds a UID row only when it is set.
	 */
	private String productUid;
	/**
	 * The upper-cased PRODUCT_UID_DUPLICATED_RESPONSE. "I" silently drops a UID already on the
	 * bill; any other value makes lookupProduct report the repeat.
	 */
	private String uidDuplicatedResponse;
	/**
	 * Gift settings for the product just looked up. Its PNT_NEEDED becomes the new line's UNIT_PNT
	 * and PNT.
	 */
	private Record giftRecord = null;
	/**
	 * The customer from the last successful search. lookupProduct evaluates the gift activity
	 * formula against this record's fields.
	 */
	private Record customerRecord = null;
	/**
	 * Counter record shared by the three counter dialogs and the three counter change listeners. A
	 * dialog stores its choice here so the following validate can skip the remote lookup. The
	 * detail and master listeners clear it after use, while the input listener leaves it for new
	 * lines.
	 */
	private Record counterShopRecord = null;
	/**
	 * Default for the print check box, applied once in showInitialData.
	 */
	private boolean defaultPrint = true;
	/**
	 * Report action built from the report-action parameter. When it is null, printBill falls back
	 * to the jrxml file.
	 */
	private ActionListener reportAction = null;
	/**
	 * Number of the bill most recently posted from this frame. It enables ReprintLastAction and is
	 * written into PEB_NUM after encash.
	 */
	private String lastBillNum = null;
	/**
	 * The shop fiscal date as stored on the shop record; the working date may not be earlier than
	 * this.
	 */
	private Date fiscalDate;
	/**
	 * The working fiscal date that encash writes to FSCL_DATE. It starts equal to fiscalDate, and
	 * showInitialData may move it to today.
	 */
	private Date selectedFiscalDate;
	/**
	 * The server date with the time of day removed.
	 */
	private Date today;
	/**
	 * Milliseconds by which the client clock runs ahead of the server; negative when the client is
	 * behind.
	 */
	private long timeOffset = 0L;
	/**
	 * The COUNTER_FISCAL_DATE_DIFFERENT_ALLOWED setting. "B" closes the frame on a date mismatch.
	 * A true value keeps the shop fiscal date once the user accepts, and a false value moves the
	 * working date to today.
	 */
	private String fiscalDateDiffAllowed;
	/**
	 * The shop's UID_ADOPTED flag. Together with uidEnabled, it turns on the UID path in product
	 * lookup, in the quantity commands and in line deletion.
	 */
	private boolean uidAdopted = false;
	/**
	 * Filled from uidDataSet's columns in showInitialData, so records built with it match that set
	 * field for field.
	 */
	private RecordFormat uidRecordFormat = new RecordFormat("@");
	/**
	 * The total points above which a bill needs approval; null means approval is never asked.
	 */
	private BigDecimal approveLowerLimit = null;
	/**
	 * Read in showInitialData. validateDetailRow checks it only for ML shops, where it refuses a
	 * line without COUNTER_ID.
	 */
	private boolean counterRequired = false;
	/**
	 * Read in showInitialData; checkRequiredFields uses it to demand a card number before encash.
	 */
	private boolean cardRequired = false;
	/**
	 * Default for the hint check box. It is ignored when the built-in keypad is shown.
	 */
	private boolean defaultHint;
	/**
	 * Appended to the typed code only in gift lookups that do not go through the UID service. It
	 * is either empty or a tab followed by "CT".
	 */
	private String productSuffix = "";
	/**
	 * The card number the card reader returned. A search for this exact number skips the ID-string
	 * conversion.
	 */
	private String lastCardNum;
	/**
	 * The card password from the last card read; encash writes it to CARD_PSWD.
	 */
	private String cardPswd;
	/**
	 * Like uidRecordFormat, but built from detailDataSet. The product key handler builds each new
	 * line as a record of this format.
	 */
	private RecordFormat detailRecordFormat = new RecordFormat("@");
	/**
	 * Taken from the DOC_UID_ENABLED table for document type PEB.
	 */
	private boolean uidEnabled = true;
	/**
	 * The raw COUNTER_HOT_KEYS value, a ';' list of KEY=STROKE entries.
	 */
	private String hotKeys;
	/**
	 * Map hot-key names to strokes, and names to actions; both are filled in buildHotKeys. A key
	 * appears in them only if it got a stroke, so bindKeyMaps binds just those keys.
	 */
	private HashMap<String, KeyStroke> keyStrokeMap = new HashMap();
	private HashMap<String, Action> actionMap = new HashMap();
	/**
	 * The raw POINT_ENCASH_DESK_HIDDEN_AREA value.
	 */
	private String hiddenArea;
	/**
	 * True only when both the keypad switch and a non-empty keypad formula are set, as settled in
	 * the constructor.
	 */
	private boolean keypadEnabled = false;
	private String keypadFormula;
	/**
	 * Whether the user holds the POINT_ENCASH right. Without it, the load hook closes the frame
	 * right after loading.
	 */
	private boolean encashAllowed = false;
	/**
	 * Whether the user holds POINT_ENCASH_BILL_APPROVE. With it, a bill over the limit is approved
	 * in the user's own name, with no second sign-in.
	 */
	private boolean approveAllowed = false;
	/**
	 * The floating keypad setting, saved on activation and restored on deactivation.
	 */
	private boolean floatingKeypadEnabled = false;
	/**
	 * Messages come from the Res bundle in this class's package.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(PointEncashFrame.class.getPackage().getName() + ".Res");

	/**
	 * Loads a saved bill for this shop by number, prints it and clears the form again. It is used
	 * by both reprint actions.
	 */
	private void loadBill(final String billNum) {
		// The worker fetches the bill off the event thread. Printing waits for the hook below,
		// which receives the fetched record sets.
		this.wireWorker.setWorker(new WireWorker.Worker() {
			@Override
			public Object work() throws Throwable {
				// A stub is made for each call from the current session.
				PointEncashBill bill = (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
						.newStub(PointEncashBill.class);
				VariantHolder errorHolder = new VariantHolder();
				VariantHolder dataHolder = new VariantHolder();
				// Three empty record sets, in the order master, detail and UID, for the server to
				// fill. The hook reads them back by the same indexes.
				dataHolder.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
						new TransientRecordSet() };
				// The bill is keyed by this frame's shop and the bill number, so only bills of
				// this shop can be loaded. On failure, the server's message becomes the exception
				// text.
				if (!bill.get(new Object[] { PointEncashFrame.this.shopId, billNum }, dataHolder, errorHolder)) {
					throw new Exception((String) errorHolder.value);
				}
				return dataHolder.value;
			}
		});
		this.wireWorker.setHook(new WireWorker.Hook() {
			@Override
			public void hook(Object result) {
				// The hook removes itself first, so it does not stay attached to the shared worker
				// after this run.
				PointEncashFrame.this.wireWorker.setHook(null);
				if (result != null) {
					// The form is cleared first so the loaded bill replaces any rows being
					// entered; it is cleared again after printing so the next sale starts empty.
					PointEncashFrame.this.resetForm();
					// resetForm writes the hierarchy and owner into a fresh master row. Cancelling
					// here drops that unposted edit before the saved header is loaded.
					PointEncashFrame.this.masterDataSet.cancel();
					DataSetHelper.loadFromRecordSet(PointEncashFrame.this.masterDataSet, ((RecordSet[]) result)[0]);
					DataSetHelper.loadFromRecordSet(PointEncashFrame.this.detailDataSet, ((RecordSet[]) result)[1]);
					DataSetHelper.loadFromRecordSet(PointEncashFrame.this.uidDataSet, ((RecordSet[]) result)[2]);
					// printBill reads the master and detail sets as they are now, so it must run
					// between loading and the second reset.
					PointEncashFrame.this.printBill();
					PointEncashFrame.this.resetForm();
				}
				// This runs whether or not a bill came back, so the actions match whatever the
				// sets now hold.
				PointEncashFrame.this.updateActionStates();
			}
		});
		this.wireWorker.start();
	}

	/**
	 * Drops any unposted master edit, empties all three data sets and opens a fresh master row set
	 * to the selected unit hierarchy and its owner. Without a hierarchy the owner falls back to
	 * the session OWNER_ID.
	 */
	private void resetForm() {
		// Cancel comes before empty, so a master edit in progress is dropped rather than kept.
		this.masterDataSet.cancel();
		this.masterDataSet.empty();
		this.masterDataSet.reset();
		this.detailDataSet.empty();
		this.detailDataSet.reset();
		this.uidDataSet.empty();
		this.uidDataSet.reset();
		// Both search fields are cleared and focus returns to the card field, ready for the next
		// customer.
		this.cardNumSearchField.setText("");
		this.custNumSearchField.setText("");
		this.cardNumSearchField.requestFocusInWindow();
		// The combo box is empty until showInitialData sets its model, so the selection can be
		// null here.
		CodeValue selectedHier = (CodeValue) this.unitHierComboBox.getSelectedItem();
		String code = selectedHier == null ? null : (String) selectedHier.code;
		if (code != null && code.toString().length() > 0) {
			DataRow row = new DataRow(this.unitHierDataSet, "UNIT_HIER_ID");
			row.setString("UNIT_HIER_ID", code);
			// Option 32 is passed to locate, and the result is not checked; if no row matches, the
			// values are read from whatever row unitHierDataSet is on.
			this.unitHierDataSet.locate(row, Locate.FIRST);
			// UNIT_HIER_ID is copied from the hierarchy row, and ROOT_UNIT_ID becomes
			// CUST_OWNER_ID, the owner under which search looks the customer up.
			this.masterDataSet.setString("UNIT_HIER_ID", this.unitHierDataSet.getString("UNIT_HIER_ID"));
			this.masterDataSet.setBigDecimal("CUST_OWNER_ID", this.unitHierDataSet.getBigDecimal("ROOT_UNIT_ID"));
		} else {
			this.masterDataSet.setAssignedNull("UNIT_HIER_ID");
			this.masterDataSet.setBigDecimal("CUST_OWNER_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
		}
		// With the brand taken from the shop, every fresh bill starts with the shop's brand.
		if (this.brandFromShop) {
			this.masterDataSet.setString("BRAND_ID", this.brandId);
		}
		// Called last, so encash and the line actions are disabled for the emptied sets.
		this.updateActionStates();
	}

	/**
	 * Keeps PNT equal to UNIT_PNT times QTY on the current row of the column's data set; the QTY
	 * and UNIT_PNT change listeners pass their own column. If either factor is null, PNT becomes
	 * assigned null rather than zero. For example, UNIT_PNT 50 and QTY 3 give PNT 150.
	 */
	private void calcPnt(Column column) {
		DataSet dataSet = column.getDataSet();
		if (!dataSet.isNull("UNIT_PNT") && !dataSet.isNull("QTY")) {
			// PNT is UNIT_PNT times QTY, worked out in double and not BigDecimal, so the result
			// can carry binary rounding. For example, 0.1 points times 3 gives
			// 0.30000000000000004.
			dataSet.setBigDecimal("PNT",
					new BigDecimal(dataSet.getBigDecimal("UNIT_PNT").doubleValue()
							* dataSet.getBigDecimal("QTY").doubleValue()));
		} else {
			dataSet.setAssignedNull("PNT");
		}
	}

	/**
	 * Builds the widgets and applies the parameter-driven layout. Shop data is not loaded here; it
	 * is loaded through the worker on the first internalFrameOpened.
	 */
	public PointEncashFrame() {
		// pack below replaces this size, so only the 0,0 position of these bounds remains.
		setBounds(0, 0, 800, 600);
		try {
			this.initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Key strokes must be built and bound before pack, because buildHotKeys also fills the
		// prompt labels whose size pack measures.
		this.hotKeys = SysParameterHelper.getValue("COUNTER_HOT_KEYS");
		this.buildHotKeys();
		// Keys are bound now, and again on every activation.
		this.bindKeyMaps();
		this.hiddenArea = SysParameterHelper.getValue("POINT_ENCASH_DESK_HIDDEN_AREA");
		// POINT_ENCASH_DESK_HIDDEN_AREA is a ';' list of area names; only MAIN_TBL and DTL_TLB are
		// recognised, and other names are ignored. A null value would throw here.
		String[] areas = this.hiddenArea.split(";");
		int count = areas.length;

		// For example, "main_tbl;DTL_TLB" hides both toolbars, because each name is compared
		// ignoring case.
		for (int i = 0; i < count; ++i) {
			String area = areas[i];
			if (area.equalsIgnoreCase("MAIN_TBL")) {
				this.mainToolBar.setVisible(false);
			} else if (area.equalsIgnoreCase("DTL_TLB")) {
				this.detailToolBar.setVisible(false);
			}
		}

		// The keypad parameters are read after initComponents, because the keypad panel and the
		// hint widgets this step hides must already exist.
		this.keypadEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("POINT_ENCASH_DESK_KEYPAD_ENABLED"));
		this.keypadFormula = SysParameterHelper.getValue("POINT_ENCASH_DESK_KEYPAD_FORMULA");
		// A keypad needs both the switch and a formula; it replaces the hot-key prompt panel, so
		// the hint switch is disabled. Without a formula the keypad is turned off even if the
		// switch is set.
		if (this.keypadEnabled && this.keypadFormula.length() > 0) {
			this.hintSwitchAction.setEnabled(false);
			this.hintCheckBox.setSelected(false);
			this.hintCheckBox.setVisible(false);
			this.promptPanel.setVisible(false);
			UIHelper.enableComponentHotKeys(this.unitHierComboBox);
			UIHelper.enableComponentHotKeys(this.brandComboBox);
			// The formula decides the keypad's layout and keys; KeypadPanel interprets it.
			this.keypadPanel.build(this.keypadFormula);
		} else {
			// With keypadEnabled cleared, later code treats the keypad as absent. This includes
			// the KEYPAD_ENABLED flag sent to the card dialog and the hint default in
			// showInitialData.
			this.keypadEnabled = false;
			this.keypadPanel.setVisible(false);
		}

		// pack runs after the prompt labels and the keypad are final, so the preferred size
		// accounts for them.
		this.pack();
		// Encash stays off until updateActionStates sees a master row and at least one line.
		this.encashAction.setEnabled(false);
		UIHelper.enableHyperlink(this.custNumLabel, true);
	}

	/**
	 * Builds the hot-key table. A configured stroke wins over the default, and a configured name
	 * that does not parse drops the key entirely, with no fallback. Keys whose default is null
	 * (OA, OE) are bound only when configured.
	 */
	private void buildHotKeys() {
		// Configured entries have the form KEY=STROKE, separated by ';'
		HashMap configuredStrokes = new HashMap();
		// Without COUNTER_HOT_KEYS, every key uses its default stroke.
		if (this.hotKeys != null) {
			String[] entries = this.hotKeys.split(";");
			int count = entries.length;

			for (int i = 0; i < count; ++i) {
				String entry = entries[i];
				// The character code 61 is '='. An entry is kept only if it holds '=' that is not
				// the last character. For example, "ST=F5" maps ST to F5, while "ST=" and "ST" are
				// skipped.
				if (entry.length() != 0 && entry.indexOf(61) >= 0 && entry.indexOf(61) != entry.length() - 1) {
					int separator = entry.indexOf(61);
					// For "ST=F5" the key is "ST" and the stroke name "F5". A later entry for the
					// same key replaces an earlier one in the map.
					configuredStrokes.put(entry.substring(0, separator), entry.substring(separator + 1));
				}
			}
		}

		// keys, defaultStrokes and actions are parallel arrays: index i of each must describe the
		// same hot key.
		String[] keys = new String[]{"OP", "HL", "ST", "RC", "OA", "OE", "RP", "HM", "RM", "LM", "CL", "DL", "^P", "^T"};
		String[] defaultStrokes = new String[]{"ALT+F1", "F1", "F2", "F3", null, null, "F4", "F7", "F9", "F10", "F11", "F12", "SHF+F3", "SHF+F7"};
		Action[] actions = new Action[]{
				this.functionAction,
				this.helpAction,
				this.encashAction,
				this.readCardAction,
				this.otaApplyAction,
				this.otaSelectAction,
				this.reprintAction,
				this.homeAction,
				this.remarkAction,
				this.detailRemarkAction,
				this.resetAction,
				this.detailDeleteAction,
				this.printSwitchAction,
				this.hintSwitchAction};
		// The two labels are built as parallel HTML lists, one line per bound key, so each stroke
		// sits beside its description in the prompt panel.
		StringBuffer strokeText = new StringBuffer("<HTML>");
		StringBuffer descriptionText = new StringBuffer("<HTML>");

		for (int i = 0; i < keys.length; ++i) {
			String key = keys[i];
			// For a key with no configured entry, strokeName is null, and the branch below falls
			// back to the default stroke.
			String strokeName = (String) configuredStrokes.get(key);
			KeyStroke stroke = KeyStrokeHelper.buildKeyStroke(strokeName);
			// For example, with COUNTER_HOT_KEYS set to "ST=F6;HL=XYZ", ST binds F6. HL is dropped
			// if XYZ does not parse. RC takes its default F3. OA, whose default is null, is not
			// bound.
			if (stroke == null) {
				if (strokeName != null) {
					continue;
				}

				strokeName = defaultStrokes[i];
				if (strokeName == null) {
					continue;
				}

				// The default name is parsed without a further null check.
				stroke = KeyStrokeHelper.buildKeyStroke(strokeName);
			}

			// The key name doubles as the action-map key. When bindKeyMaps registers them, this
			// name ties the stroke in keyStrokeMap to its action in actionMap.
			this.keyStrokeMap.put(key, stroke);
			// The data model's promptSymbol follows each stroke name in the prompt.
			strokeText.append(strokeName + DataModel.getDefault().promptSymbol + "<BR>");
			// Each action's ShortDescription is its line in the description column.
			descriptionText.append(actions[i].getValue("ShortDescription") + "<BR>");
			this.actionMap.put(key, actions[i]);
		}

		strokeText.append("</HTML>");
		descriptionText.append("</HTML>");
		this.hotKeyLabel.setText(strokeText.toString());
		this.hotKeyDescLabel.setText(descriptionText.toString());
		// The table's own bindings are cleared so its default keys do not take over the hot keys
		// bound in bindKeyMaps.
		this.detailTable.getInputMap().clear();
	}

	/**
	 * Registers every hot key on the content pane and on the detail table, mapping the stroke to
	 * the key name in both. It also puts each key's action under that name in the content pane's
	 * action map. It runs in the constructor and on each activation. unbindKeyMaps clears only the
	 * input maps, so adding the actions again here just replaces the same entries.
	 */
	private void bindKeyMaps() {
		// Condition 2 is WHEN_IN_FOCUSED_WINDOW for the content pane. The table uses condition 1,
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so hot keys work while it has focus.
		InputMap frameInputMap = ((JComponent) this.getContentPane()).getInputMap(2);
		InputMap tableInputMap = this.detailTable.getInputMap(1);

		for (String key : this.keyStrokeMap.keySet()) {
			frameInputMap.put(this.keyStrokeMap.get(key), key);
			tableInputMap.put(this.keyStrokeMap.get(key), key);
		}

		ActionMap frameActionMap = ((JComponent) this.getContentPane()).getActionMap();

		for (String key : this.actionMap.keySet()) {
			frameActionMap.put(key, this.actionMap.get(key));
		}

	}

	/**
	 * Called when the frame is deactivated or closed, so its hot keys do not fire inside other
	 * frames of the desktop.
	 */
	private void unbindKeyMaps() {
		((JComponent) this.getContentPane()).getInputMap(2).clear();
		// Only the input maps are cleared. The action map keeps its entries, and keyStrokeMap
		// still holds everything bindKeyMaps needs to restore the bindings.
		this.detailTable.getInputMap(1).clear();
	}

	/**
	 * Runs off the event thread and gathers the shop and parameter state. It returns the record
	 * sets that showInitialData loads, in this order: card status, color, spec, service scope and
	 * brand.
	 */
	private Object loadShopSettings() throws Exception {
		SysInformation sysInformation = (new RMIProxy(Consumer.getDefaultConsumer()
				.getSession())).newStub(SysInformation.class);
		// For example, a client clock 90 seconds ahead of the server gives timeOffset 90000. The
		// reprint and authorisation filters then take 90 seconds off the local time to get the
		// server's time.
		Date serverNow = sysInformation.now();
		// timeOffset is the client clock minus the server clock. Later code subtracts it from the
		// local time to get the server time for its date filters.
		this.timeOffset = (new Date()).getTime() - serverNow.getTime();
		SimpleDateFormat format = new SimpleDateFormat(Pattern.DATE);
		// Formatting and parsing again strips the time of day, so today compares equal to a
		// date-only fiscal date.
		this.today = format.parse(format.format(serverNow));
		this.ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
		// The cash register is looked up by machine, by owner and, when
		// CASHIER_SHOP_EMPLOYEE_BINDING is true, by user. Its first row supplies SHOP_ID. A failed
		// lookup throws with the server's message and stops the load.
		CashRegister register = (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
				.newStub(CashRegister.class);
		VariantHolder dataHolder = new VariantHolder();
		VariantHolder errorHolder = new VariantHolder();
		dataHolder.value = new TransientRecordSet();
		if (!register.get(
				new Object[] {
						(String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
						(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
						BoolStr.getBoolean(SysParameterHelper.getValue("CASHIER_SHOP_EMPLOYEE_BINDING"))
								? Consumer.getDefaultConsumer().getEnv("USER_ID") : null },
				dataHolder, errorHolder)) {
			throw new Exception((String) errorHolder.value);
		} else {
			this.shopId = ((RecordSet) dataHolder.value).getRecord(0).getField("SHOP_ID").getNumber();
			this.brandControl = BoolStr.getBoolean(SysParameterHelper.getValue("CUSTOMER_BRAND_CONTROL"));
			String brandSource = SysParameterHelper.getValue("CUSTOMER_BRAND_SOURCE");
			if (brandSource.length() == 0
					&& BoolStr.getBoolean(SysParameterHelper.getValue("SHOP_BRAND_CUSTOMER_BINDING"))) {
				// An empty brand source with shop-brand binding turned on counts as source "SH".
				brandSource = "SH";
			}

			// For example, brand control on with source "sh" gives brandFromShop true, since the
			// test ignores case. Brand control off gives false whatever the source.
			this.brandFromShop = this.brandControl && brandSource.equalsIgnoreCase("SH");
			this.dateScopeFormula = SysParameterHelper.getValue("CUSTOMER_BSP_DATE_SCOPE_FORMULA");
			this.txDateSource = SysParameterHelper.getValue("TPP_TX_DATE_SOURCE");
			Shop shop = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Shop.class);
			// Only slot 0 gets a record set; the other three slots stay null.
			RecordSet[] shopSets = new RecordSet[4];
			shopSets[0] = new TransientRecordSet();
			dataHolder.value = shopSets;
			if (!shop.get(new Object[] { this.shopId, this.ownerId }, dataHolder, errorHolder)) {
				throw new Exception((String) errorHolder.value);
			} else {
				Record shopRecord = ((RecordSet[]) dataHolder.value)[0].getRecord(0);
				this.shopNum = shopRecord.getField("SHOP_NUM").getString();
				this.shopName = shopRecord.getField("SHOP_NAME").getString();
				// selectedFiscalDate starts from FSCL_DATE and may change in showInitialData.
				this.fiscalDate = shopRecord.getField("FSCL_DATE").getDate();
				this.selectedFiscalDate = this.fiscalDate;
				this.shopType = shopRecord.getField("SHOP_TYPE").getString();
				// UID_ADOPTED is read as a boolean string from the shop record.
				this.uidAdopted = BoolStr.getBoolean(shopRecord.getField("UID_ADOPTED").getString());
				if (this.brandFromShop) {
					this.brandId = shopRecord.getField("BRAND_ID").getString();
				}

				// These sets are fetched here, off the event thread. showInitialData, on the event
				// thread, only loads them into data sets.
				RecordSet[] initialSets = new RecordSet[] {
						SysCodeHelper.getRecordSet("CARD_STATUS"),
						ColorHelper.getRecordSet(),
						SpecHelper.getRecordSet(),
						CustomerServiceScopeHelper.getRecordSet(this.ownerId, this.shopId,
								CustomerServiceScopeHelper.BUSINESS_CUSTOMER),
						BrandHelper.getRecordSet() };
				// The DOC_UID_ENABLED table is looked up under the text key "PEB", with no number
				// keys.
				this.uidEnabled = BoolStr.getBoolean((new PatternedCodeTable(
						SysParameterHelper.getValue("DOC_UID_ENABLED"))).get(new String[] { "PEB" }, null));
				// Upper-cased, so the test against "I" in lookupProduct ignores case.
				this.uidDuplicatedResponse = SysParameterHelper.getValue("PRODUCT_UID_DUPLICATED_RESPONSE").toUpperCase();
				String approveLimit = SysParameterHelper.getValue("POINT_ENCASH_APPROVE_LOWER_LIMIT");
				// A blank or unparsable limit leaves approveLowerLimit null, which turns approval
				// off.
				if (approveLimit != null && approveLimit.trim().length() > 0) {
					try {
						this.approveLowerLimit = new BigDecimal(approveLimit);
					} catch (Exception e) {
						this.approveLowerLimit = null;
					}
				}

				this.defaultPrint = BoolStr.getBoolean(SysParameterHelper.getValue("POINT_ENCASH_DESK_DEFAULT_PRINT_SWITCH"));
				this.defaultHint = BoolStr.getBoolean(SysParameterHelper.getValue("POINT_ENCASH_DESK_DEFAULT_HINT_SWITCH"));
				// For example, "R1:PEB" splits into two parts and builds a report action, while
				// "R1" or "R1:a:b" leave reportAction null.
				String[] reportSettings = SysParameterHelper.getValue(
						"POINT_ENCASH_DESK_POINT_ENCASH_BILL_REPORT_ACTION").split(":");
				// The report setting must be exactly "name:argument"; any other form falls back to
				// printing the jrxml in printBill.
				if (reportSettings.length == 2) {
					// The builder runs each time the report prints, not now, so it reads whatever
					// bill the master and detail sets hold at print time. printBill is called only
					// after a bill has been backfilled or loaded into them.
					this.reportAction = Report.buildReportAction(null, reportSettings[0],
							new String[] { reportSettings[1] }, new Report.Builder() {
								public void build(String name, VariantHolder<HashMap<String, Object>> parameterHolder, VariantHolder<Object> dataHolder) {
									VariantHolder messageHolder = new VariantHolder();
									// The print is registered with the server before the report is
									// built, and a refused registration stops the print.
									if (!DocPrintHelper.register("PEB", PointEncashFrame.this.masterDataSet.getBigDecimal("SHOP_ID"), PointEncashFrame.this.masterDataSet.getString("PEB_NUM"), messageHolder)) {
										throw new RuntimeException((String) messageHolder.value);
									} else {
										parameterHolder.value = Report.buildParametersFromRow(PointEncashFrame.this.masterDataSet, null);
										dataHolder.value = PointEncashFrame.this.detailDataSet;
									}
								}
							}, null);
				}

				this.fiscalDateDiffAllowed = SysParameterHelper.getValue("COUNTER_FISCAL_DATE_DIFFERENT_ALLOWED");
				// When product search includes the CT= rule, "\tCT" is appended to the typed code
				// in gift lookups.
				if (SysParameterHelper.getValue("PRODUCT_NUMBER_SEARCHING_SEQUENCE").toUpperCase().indexOf("CT=") >= 0) {
					this.productSuffix = "\tCT";
				} else {
					this.productSuffix = "";
				}

				// Both rights are checked once, while loading. The load hook closes the frame when
				// encashAllowed is false, and approveAllowed decides whether encash asks a second
				// user to sign in.
				this.encashAllowed = SysUserPaHelper.validate(null, "POINT_ENCASH", Global.UNKNOWN_ID, errorHolder);
				// errorHolder is reused; a failed check here only yields false and does not stop
				// the load.
				this.approveAllowed = SysUserPaHelper.validate(null, "POINT_ENCASH_BILL_APPROVE", Global.UNKNOWN_ID, errorHolder);
				return initialSets;
			}
		}
	}

	/**
	 * Fills the lookup sets and combo boxes, then checks the shop fiscal date against the server's
	 * today. The frame closes if the user declines the date, or if the "B" setting forbids any
	 * difference.
	 */
	private void showInitialData(Object result) {
		// Runs in the load hook on the event thread; result is the array returned by
		// loadShopSettings.
		DataSetHelper.loadFromRecordSet(this.cardStatusDataSet, ((RecordSet[]) result)[0]);
		DataSetHelper.loadFromRecordSet(this.colorDataSet, ((RecordSet[]) result)[1]);
		DataSetHelper.loadFromRecordSet(this.specDataSet, ((RecordSet[]) result)[2]);
		DataSetHelper.loadFromRecordSet(this.unitHierDataSet, ((RecordSet[]) result)[3]);
		Vector unitHiers = new Vector();

		// Each service-scope row becomes a CodeValue whose code is UNIT_HIER_ID and whose shown
		// text is UNIT_HIER_NAME. resetForm and the item listener read the code back to find the
		// row again.
		for (int i = 0; i < ((RecordSet[]) result)[3].recordCount(); ++i) {
			unitHiers.add(new CodeValue(((RecordSet[]) result)[3].getRecord(i).getField("UNIT_HIER_ID").getString(),
					((RecordSet[]) result)[3].getRecord(i).getField("UNIT_HIER_NAME").getString()));
		}

		this.unitHierComboBox.setModel(new DefaultComboBoxModel(unitHiers));
		DataSetHelper.loadFromRecordSet(this.brandCodeDataSet, ((RecordSet[]) result)[4]);
		// The record formats are copied from the data-set columns here, after the columns exist.
		// Detail and UID records built later therefore have the same fields as the sets they are
		// loaded into.
		DataSetHelper.saveMetaToRecordFormat(this.detailDataSet, this.detailRecordFormat);
		DataSetHelper.saveMetaToRecordFormat(this.uidDataSet, this.uidRecordFormat);
		this.shopNumField.setText(this.shopNum);
		this.shopNameField.setText(this.shopName);
		// The brand can be picked by hand only under brand control, and only when the brand does
		// not come from the shop.
		if (this.brandControl && !this.brandFromShop) {
			this.brandLabel.setForeground(SystemColor.activeCaption);
			this.brandComboBox.setEnabled(true);
			this.brandFindButton.setEnabled(true);
		} else {
			this.brandComboBox.setEnabled(false);
			this.brandFindButton.setEnabled(false);
		}

		this.counterRequired = BoolStr.getBoolean(SysParameterHelper.getValue("POINT_ENCASH_COUNTER_REQUIRED"));
		// For shop type ML, the counter columns appear in the table and the counter panel stays
		// visible; for any other type both are hidden.
		if (this.shopType.equals("ML")) {
			this.detailDataSet.getColumn("COUNTER_NUM").setVisible(1);
			this.detailDataSet.getColumn("COUNTER_NAME").setVisible(1);
		} else {
			this.detailDataSet.getColumn("COUNTER_NUM").setVisible(0);
			this.detailDataSet.getColumn("COUNTER_NAME").setVisible(0);
			this.counterPanel.setVisible(false);
		}

		this.cardRequired = BoolStr.getBoolean(SysParameterHelper.getValue("POINT_ENCASH_CARD_REQUIRED"));
		// cardNumSearchField and custNumField get documents with the character case and precision
		// of the master CARD_NUM and CUST_NUM columns. Text is therefore cased and limited like
		// the stored values.
		this.cardNumSearchField.setDocument(new DBPlainDocument(this.masterDataSet.getColumn("CARD_NUM").getCharacterCase(),
				this.masterDataSet.getColumn("CARD_NUM").getPrecision()));
		this.custNumField.setDocument(new DBPlainDocument(this.masterDataSet.getColumn("CUST_NUM").getCharacterCase(),
				this.masterDataSet.getColumn("CUST_NUM").getPrecision()));
		// A "B" setting closes the frame whenever the dates differ. With another setting the user
		// may go on, and a false setting moves the working date to today.
		if (!this.selectedFiscalDate.equals(this.today)) {
			if (this.fiscalDateDiffAllowed != null && this.fiscalDateDiffAllowed.equalsIgnoreCase("B")) {
				JOptionPane.showMessageDialog(this, resourceBundle.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"),
						this.getTitle(), 0);
				this.dispose();
				return;
			}

			SimpleDateFormat format = new SimpleDateFormat(Pattern.DATE);
			String fiscalDateText = format.format(this.selectedFiscalDate);
			String todayText = format.format(this.today);
			// Only answer 0 continues, with the date warning mark shown; any other answer disposes
			// the frame.
			switch (JOptionPane.showConfirmDialog(this, MessageFormat.format(resourceBundle.getString("MSG_DIFFERENT_FISCAL_DATE_PROMPT"), fiscalDateText, todayText), this.getTitle(),
					0, 3)) {
			case 0:
				this.fiscalDateWarnLabel.setVisible(true);
				if (!BoolStr.getBoolean(this.fiscalDateDiffAllowed)) {
					this.selectedFiscalDate = this.today;
				}
				break;
			default:
				this.dispose();
				return;
			}
		}

		// A working date before the shop fiscal date is never allowed.
		if (this.selectedFiscalDate.compareTo(this.fiscalDate) < 0) {
			JOptionPane.showMessageDialog(this, resourceBundle.getString("MSG_FISCAL_DATE_EXCEEDS_LIMIT"),
					this.getTitle(), 0);
			this.dispose();
		} else {
			// The working date is shown read-only in the shop panel.
			this.fiscalDateField.setText((new SimpleDateFormat(Pattern.DATE)).format(this.selectedFiscalDate));
			// resetForm runs before the hierarchy is selected, so the fresh master row exists to
			// receive UNIT_HIER_ID from the item listener.
			this.resetForm();
			if (unitHiers.size() > 0) {
				// The selection is cleared and then set to index 0 so that an item event fires
				// even when index 0 was already selected, which sets the hierarchy on the master
				// row.
				this.unitHierComboBox.setSelectedIndex(-1);
				this.unitHierComboBox.setSelectedIndex(0);
			}

			// Both check boxes start selected; doClick switches them off when the defaults say so,
			// running their actions as a user click would.
			if (!this.defaultPrint && this.printCheckBox.isSelected()) {
				this.printCheckBox.doClick();
			}

			// The hint switch is left alone in keypad mode, where the constructor already hid it.
			if (!this.defaultHint && !this.keypadEnabled && this.hintCheckBox.isSelected()) {
				this.hintCheckBox.doClick();
			}

			this.cardNumSearchField.requestFocusInWindow();
		}
	}

	/**
	 * Sets the enabled state of encash, the line actions, the counter input and reprint-last from
	 * the current data. It makes no remote calls. It is called after loads, searches, resets and
	 * line changes, including from the detail data-change and edit listeners.
	 */
	private void updateActionStates() {
		// Encash needs a master row and at least one line; for example, a customer found with no
		// gift lines leaves it disabled.
		boolean canEncash = this.masterDataSet.getRowCount() > 0 && this.detailDataSet.getRowCount() > 0;
		this.encashAction.setEnabled(canEncash);
		if (this.detailDataSet.getRowCount() > 0) {
			// Inside this branch the row count is already positive, so the condition is always
			// true.
			this.detailDeleteAction.setEnabled(this.detailDataSet.getRowCount() > 0
					|| this.detailDataSet.isEditingNewRow());
			// Clear-lines is enabled exactly when delete-line is.
			this.detailClearAction.setEnabled(this.detailDeleteAction.isEnabled());
			this.detailRemarkAction.setEnabled(true);
		} else {
			this.detailDeleteAction.setEnabled(false);
			this.detailClearAction.setEnabled(false);
			this.detailRemarkAction.setEnabled(false);
		}

		// While the counter is locked it cannot be edited or searched.
		this.counterNumField.setEditable(!this.lockedCheckBox.isSelected());
		this.counterFindButton.setEnabled(!this.lockedCheckBox.isSelected());
		this.reprintLastAction.setEnabled(this.lastBillNum != null);
	}

	/**
	 * Stops the encash if the card number is required and empty, or if brand control is on with no
	 * brand. Focus moves to the missing field.
	 */
	private void checkRequiredFields() throws Exception {
		// The checks run in order and stop at the first failure, so one missing field is reported
		// at a time.
		if (this.cardRequired && this.masterDataSet.getString("CARD_NUM").length() == 0) {
			this.cardNumSearchField.requestFocusInWindow();
			throw new ColumnRequiredException(this.masterDataSet.getColumn("CARD_NUM"), this.cardNumSearchField);
		} else if (this.brandControl && this.masterDataSet.isNull("BRAND_ID")) {
			this.brandComboBox.requestFocusInWindow();
			// The exception names BRAND_NAME, the column the combo box shows, while the test is on
			// BRAND_ID.
			throw new ColumnRequiredException(this.masterDataSet.getColumn("BRAND_NAME"), this.brandComboBox);
		}
	}

	/**
	 * Rejects a detail row that lacks a counter (mall shops with counter required), a product
	 * code, a quantity or a unit point value. It then numbers new rows one above the current
	 * maxima.
	 */
	private void validateDetailRow(ReadWriteRow row, ReadRow originalRow) throws Exception {
		// The detail edit listener passes the data set itself as row, so these checks read the
		// values of the row being posted. A counter is demanded only in ML shops with
		// POINT_ENCASH_COUNTER_REQUIRED on, and checking stops at the first missing field.
		if (this.shopType.equals("ML") && this.counterRequired && row.isNull("COUNTER_ID")) {
			throw new ColumnRequiredException(row.getColumn("COUNTER_NUM"), this.detailTable);
		} else if (row.getString("PROD_CODE").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("PROD_CODE"), this.detailTable);
		} else if (row.isNull("QTY")) {
			throw new ColumnRequiredException(row.getColumn("QTY"), this.detailTable);
		} else if (row.isNull("UNIT_PNT")) {
			throw new ColumnRequiredException(row.getColumn("UNIT_PNT"), this.detailTable);
		} else {
			// MAX_LINE_NUM and MAX_ROW_NUM are aggregate columns over all rows. For example, rows
			// with line numbers 1 and 3 give the next row 4.
			if (row.isNull("LINE_NUM") || this.detailDataSet.isEditingNewRow()) {
				row.setBigDecimal("LINE_NUM", this.detailDataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
			}

			if (row.isNull("ROW_NUM")) {
				// Unlike LINE_NUM, ROW_NUM is kept once set, even on a new row.
				row.setBigDecimal("ROW_NUM", this.detailDataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
			}

		}
	}

	/**
	 * Prints through the configured report action when one exists, and otherwise through the jrxml
	 * file from the parameter or the built-in default. Errors in the fallback path are only
	 * printed to the stack trace.
	 */
	private void printBill() {
		if (this.reportAction != null) {
			// The report action is invoked directly, with no event. Its builder registers the
			// print and then reads the master and detail sets.
			this.reportAction.actionPerformed(null);
		} else {
			try {
				HashMap parameters = new HashMap();
				parameters = Report.buildParametersFromRow(this.masterDataSet, null);
				// An empty format-file parameter selects the built-in layout below.
				String formatFile = SysParameterHelper.getValue("POINT_ENCASH_DESK_POINT_ENCASH_BILL_FORMAT_FILE");
				if (formatFile.length() == 0) {
					formatFile = "com/jalratro/crosslink/customer/point/client/reports/PointEncashBill.jrxml";
				}

				(new Report(formatFile, parameters, this.detailDataSet)).print(false);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Resolves the typed code to a gift product and sets productRecord, productUid and giftRecord.
	 * Every failure is rethrown as a RuntimeException with only the message. A duplicate UID with
	 * response "I" leaves productRecord null, and the caller then ignores the input.
	 */
	private void lookupProduct() {
		String code = this.productCodeField.getText().trim();
		if (code.length() == 0) {
			this.productCodeField.requestFocusInWindow();
			throw new RuntimeException(MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
					new Object[] { DataModel.getDefault().getCaption("PRODUCT") }));
		} else {
			VariantHolder dataHolder = new VariantHolder();
			dataHolder.value = new TransientRecordSet();
			VariantHolder errorHolder = new VariantHolder();

			try {
				boolean found;
				// The UID service is used when UIDs are in play. In that path a code that is not
				// found leaves productRecord unset and skips the gift check.
				if (this.uidAdopted || this.uidEnabled || this.productRecord != null) {
					ProductUIDFile uidFile = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(ProductUIDFile.class);
					VariantHolder isUidHolder = new VariantHolder();
					// validate fills dataHolder with the product, and isUidHolder with whether the
					// code was a UID rather than a product code. A false result leaves found false
					// and productRecord untouched.
					found = uidFile.validate(code, dataHolder, isUidHolder, errorHolder);
					if (found) {
						this.productRecord = ((RecordSet) dataHolder.value).getRecord(0);
						boolean productUidAdopted = BoolStr.getBoolean(this.productRecord.getField("UID_ADOPTED").getString());
						// A product that needs UIDs must be entered by its UID; its plain product
						// code is refused.
						if (!(Boolean) isUidHolder.value && productUidAdopted) {
							throw new Exception(resourceBundle.getString("MSG_PRODUCT_UID_IS_REQUIRED"));
						}

						// For a product without UIDs, productUid becomes null, so the key handler
						// adds no UID row for it.
						if (productUidAdopted) {
							if ((Boolean) isUidHolder.value) {
								// For example, scanning the same UID twice with response "I"
								// returns with productRecord null. The key handler then clears the
								// field and adds nothing.
								DataRow uidRow = new DataRow(this.uidDataSet, "PROD_UID");
								uidRow.setString("PROD_UID", code);
								// Each UID may appear once on the bill; response "I" silently
								// ignores a repeat, and any other response reports it.
								if (this.uidDataSet.locate(uidRow, Locate.FIRST)) {
									if (this.uidDuplicatedResponse.equals("I")) {
										this.productRecord = null;
										return;
									}

									throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_PRODUCT_UID_DUPLICATED"), code));
								}

								this.productUid = code;
							} else {
								this.productUid = this.productRecord.getField("PROD_CODE").getString();
							}
						} else {
							this.productUid = null;
						}
					}
				} else {
					// Without UIDs, the code is resolved as an active gift product through
					// ProductHelper, and only this path appends the search suffix.
					dataHolder.value = new TransientRecordSet();
					HashMap conditions = new HashMap();
					conditions.put("ACTIVE", "T");
					found = ProductHelper.getByNumberEr("GIFT", conditions, code + this.productSuffix, true,
							this, dataHolder, errorHolder);
					if (!found) {
						throw new Exception((String) errorHolder.value);
					}

					// The first matching product is used.
					this.productRecord = ((RecordSet) dataHolder.value).getRecord(0);
				}

				if (found) {
					// The gift is checked by product class, owner and shop. Its returned record
					// supplies ACTIVE, ACT_FML and GIFT_CODE here, and PNT_NEEDED in the key
					// handler.
					Gift gift = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Gift.class);
					dataHolder.value = new TransientRecordSet();
					// The gift must be valid for this owner and shop.
					if (!gift.validate(this.productRecord.getField("PROD_CLS_ID").getNumber(),
							(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), this.shopId, dataHolder, errorHolder)) {
						throw new Exception((String) errorHolder.value);
					}

					this.giftRecord = ((RecordSet) dataHolder.value).getRecord(0);
					if (!BoolStr.getBoolean(this.giftRecord.getField("ACTIVE").getString())) {
						throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_GIFT_MUST_BE_ACTIVE"), this.giftRecord.getField("GIFT_CODE").getString()));
					}

					// The activity formula has the form <textKeys@numberKeys>codeTable
					String formula = this.giftRecord.getField("ACT_FML") != null ? this.giftRecord.getField("ACT_FML").getString() : "";
					// textKeys and numberKeys stay null when the formula is missing or malformed,
					// when no customer was found, or when no named key matches a customer field.
					// With both null, the range check below is skipped.
					String[] textKeys = null;
					String[] numberKeys = null;
					String keyPart = "";
					String tablePart = "";
					int closeIndex;
					// For example, "<LEVEL:DATE_TYPE@AGE>table" gives the keys
					// "LEVEL:DATE_TYPE@AGE" and the table "table". Without a leading '<' and a
					// closing '>', no range check is made.
					if (formula.startsWith("<") && (closeIndex = formula.indexOf(">")) > 0) {
						keyPart = formula.substring(1, closeIndex);
						tablePart = formula.substring(closeIndex + 1);
					}

					// Keys are filtered against the customer found by the last search. Number keys
					// must be numeric fields (format type 1), and DATE_TYPE is always accepted as
					// a text key.
					if (this.customerRecord != null && keyPart.length() > 0 && tablePart.length() > 0) {
						ArrayList keys = new ArrayList();
						// For example, "LEVEL:DATE_TYPE@AGE" gives the text part "LEVEL:DATE_TYPE"
						// and the number part "AGE". A part with no '@' is all text keys, and
						// "@AGE" gives number keys only.
						int atIndex = keyPart.indexOf('@');
						String textKeyPart = atIndex >= 0 ? keyPart.substring(0, atIndex) : keyPart;
						String[] names;
						int nameCount;
						String name;
						if (textKeyPart.length() > 0) {
							keys.clear();
							nameCount = (names = textKeyPart.split(":")).length;

							for (int i = 0; i < nameCount; ++i) {
								name = names[i];
								// Names missing from the customer record are dropped without
								// notice; if none remain, textKeys stays null.
								if (name.equals("DATE_TYPE") || this.customerRecord.getField(name) != null) {
									keys.add(name);
								}
							}

							if (keys.size() > 0) {
								textKeys = (String[]) keys.toArray(new String[0]);
							}
						}

						String numberKeyPart = atIndex >= 0 ? keyPart.substring(atIndex + 1) : "";
						if (numberKeyPart.length() > 0) {
							keys.clear();
							nameCount = (names = numberKeyPart.split(":")).length;

							for (int i = 0; i < nameCount; ++i) {
								name = names[i];
								if (this.customerRecord.getField(name) != null && this.customerRecord.getField(name).getFormat().getType() == 1) {
									keys.add(name);
								}
							}

							if (keys.size() > 0) {
								numberKeys = (String[]) keys.toArray(new String[0]);
							}
						}
					}

					// The table lookup needs at least one surviving key and a non-empty table
					// part.
					if ((textKeys != null || numberKeys != null) && tablePart.length() > 0) {
						String[] textValues = null;
						if (textKeys != null) {
							textValues = new String[textKeys.length];

							for (int i = 0; i < textKeys.length; ++i) {
								String value;
								// DATE_TYPE is "BIRTHDAY" when the transaction date falls within
								// the date-scope formula of the customer's nearest BIRTHDAY, DAY_1
								// or DAY_2; otherwise it is "DAILY".
								if (textKeys[i].equals("DATE_TYPE")) {
									DateMatcher matcher = new DateMatcher(this.dateScopeFormula);
									// The transaction date is the server's today when the source
									// is DOC_DATE, and the chosen fiscal date otherwise.
									Date txDate = this.txDateSource.equalsIgnoreCase("DOC_DATE") ? this.today : this.selectedFiscalDate;
									HashMap dates = new HashMap();
									if (!this.customerRecord.getField("BIRTHDAY").isNull()) {
										dates.put("BIRTHDAY", DateMatcher.getNearestAnnualDate(this.customerRecord.getField("BIRTHDAY").getDate(), txDate));
									}

									if (!this.customerRecord.getField("DAY_1").isNull()) {
										dates.put("DAY_1", DateMatcher.getNearestAnnualDate(this.customerRecord.getField("DAY_1").getDate(), txDate));
									}

									if (!this.customerRecord.getField("DAY_2").isNull()) {
										dates.put("DAY_2", DateMatcher.getNearestAnnualDate(this.customerRecord.getField("DAY_2").getDate(), txDate));
									}

									if (matcher.match(dates, txDate)) {
										value = "BIRTHDAY";
									} else {
										value = "DAILY";
									}
								} else {
									// A null field value stays null in textValues.
									Object fieldValue = this.customerRecord.getField(textKeys[i]).getAsObject();
									value = fieldValue == null ? null : fieldValue.toString();
								}

								textValues[i] = value;
							}
						}

						// Take the formula from the earlier example and a customer with LEVEL "G"
						// and AGE 30, with the transaction date outside the date scope. The table
						// is then looked up with text values ("G", "DAILY") and number values
						// (30).
						BigDecimal[] numberValues = null;
						if (numberKeys != null) {
							numberValues = new BigDecimal[numberKeys.length];

							for (int i = 0; i < numberKeys.length; ++i) {
								numberValues[i] = this.customerRecord.getField(numberKeys[i]).getNumber();
							}
						}

						// No matching row in the code table means the gift is out of range for
						// this customer.
						if ((new PatternedCodeTable(tablePart)).get(textValues, numberValues) == null) {
							throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_GIFT_IS_OUT_OF_RANGE"), this.giftRecord.getField("GIFT_CODE").getString()));
						}
					}
				}

			} catch (Exception e) {
				// Only the message survives; the caller receives a RuntimeException without the
				// original type or cause.
				throw new RuntimeException(e.getMessage());
			}
		}
	}

	/**
	 * Builds the data sets before the widgets. The order of the setColumns arrays defines the
	 * field order that saveMetaToRecordFormat later copies into the detail and UID record formats.
	 */
	private void initComponents() throws Exception {
		// The lookup sets are created before the columns that use them, because the BRAND_NAME
		// pick list takes brandCodeDataSet as it is built.
		this.cardStatusDataSet = new StorageDataSet();
		this.unitHierDataSet = new StorageDataSet();
		this.brandCodeDataSet = new StorageDataSet();
		this.masterDataSet = new StorageDataSet();
		this.brandDataSet = new StorageDataSet();
		this.uidDataSet = new StorageDataSet();
		Column unitIdColumn = new Column();
		unitIdColumn.setVisible(0);
		unitIdColumn.setModel("PEB.UNIT_ID");
		Column unitCodeColumn = new Column();
		unitCodeColumn.setVisible(0);
		unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
		Column unitNameColumn = new Column();
		unitNameColumn.setVisible(0);
		unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
		Column shopIdColumn = new Column();
		shopIdColumn.setVisible(0);
		shopIdColumn.setModel("SHOP.SHOP_ID");
		Column shopNumColumn = new Column();
		shopNumColumn.setModel("SHOP.SHOP_NUM");
		Column shopNameColumn = new Column();
		shopNameColumn.setModel("SHOP.SHOP_NAME");
		Column shopTypeColumn = new Column();
		shopTypeColumn.setModel("PEB.SHOP_TYPE");
		shopTypeColumn.setVisible(0);
		Column pebNumColumn = new Column();
		pebNumColumn.setModel("PEB.PEB_NUM");
		Column docDateColumn = new Column();
		docDateColumn.setModel("PEB.DOC_DATE");
		Column fsclDateColumn = new Column();
		fsclDateColumn.setModel("PEB.FSCL_DATE");
		Column unitHierIdColumn = new Column();
		unitHierIdColumn.setModel("CUST.UNIT_HIER_ID");
		Column brandIdColumn = new Column();
		// BRAND_ID gets two listeners: a custom editor that opens the brand frame, and a change
		// listener that refreshes the per-brand balance. brandFindButton is bound to this column.
		brandIdColumn.addColumnCustomEditListener(new PointEncashFrame.MasterDataSetBrandIdColumnCustomEditListener());
		brandIdColumn.addColumnChangeListener(new PointEncashFrame.MasterDataSetBrandIdColumnChangeListener());
		brandIdColumn.setModel("PEB.BRAND_ID");
		Column custIdColumn = new Column();
		custIdColumn.setVisible(0);
		custIdColumn.setModel("PEB.CUST_ID");
		Column custNumColumn = new Column();
		custNumColumn.setModel("CUST.CUST_NUM");
		Column custNameColumn = new Column();
		custNameColumn.setModel("CUST.CUST_NAME");
		Column brandNameColumn = new Column();
		// The pick list looks up BRAND_NAME in brandCodeDataSet by BRAND_ID. This is how the combo
		// box, bound to BRAND_NAME, shows and chooses brands.
		brandNameColumn.setPickList(new PickListDescriptor(this.brandCodeDataSet, new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" }, new String[] { "BRAND_ID" }, "BRAND_NAME", true));
		brandNameColumn.setModel("BRAND.BRAND_NAME");
		Column pntAvlColumn = new Column();
		pntAvlColumn.setModel("CUST.PNT_AVL");
		Column custValdColumn = new Column();
		custValdColumn.setModel("PEB.CUST_VALD");
		Column custOwnerIdColumn = new Column();
		custOwnerIdColumn.setModel("PEB.CUST_OWNER_ID");
		Column cardNumColumn = new Column();
		cardNumColumn.setModel("PEB.CARD_NUM");
		Column cardPswdColumn = new Column();
		cardPswdColumn.setModel("CARD.CARD_PSWD");
		Column counterIdColumn = new Column();
		counterIdColumn.setModel("PEB.COUNTER_ID");
		counterIdColumn.setVisible(0);
		Column counterNumColumn = new Column();
		counterNumColumn.setModel("COUNTER.COUNTER_NUM");
		// The master counter column is edited through the counter dialog, and its change listener
		// resolves COUNTER_ID and COUNTER_NAME.
		counterNumColumn.setCustomEditable(true);
		counterNumColumn.addColumnCustomEditListener(new PointEncashFrame.MasterDataSetCounterNumColumnCustomEditListener());
		counterNumColumn.addColumnChangeListener(new PointEncashFrame.MasterDataSetCounterNumColumnChangeListener());
		Column counterNameColumn = new Column();
		counterNameColumn.setModel("COUNTER.COUNTER_NAME");
		counterNameColumn.setEditable(false);
		Column ttlQtyColumn = new Column();
		ttlQtyColumn.setModel("PEB.TTL_QTY");
		Column ttlPntColumn = new Column();
		ttlPntColumn.setModel("PEB.TTL_PNT");
		Column otaIdColumn = new Column();
		otaIdColumn.setModel("PEB.OTA_ID");
		otaIdColumn.setVisible(0);
		Column oprIdColumn = new Column();
		oprIdColumn.setVisible(0);
		oprIdColumn.setModel("PEB.OPR_ID");
		Column oprNumColumn = new Column();
		oprNumColumn.setModel("OPR.OPR_NUM");
		Column oprNameColumn = new Column();
		oprNameColumn.setModel("OPR.OPR_NAME");
		Column opTimeColumn = new Column();
		opTimeColumn.setModel("PEB.OP_TIME");
		Column apvReqdColumn = new Column();
		apvReqdColumn.setModel("PEB.APV_REQD");
		Column apvrIdColumn = new Column();
		apvrIdColumn.setModel("PEB.APVR_ID");
		Column apvrNumColumn = new Column();
		apvrNumColumn.setModel("APVR.APVR_NUM");
		Column apvrNameColumn = new Column();
		apvrNameColumn.setModel("APVR.APVR_NAME");
		Column apvrPswdColumn = new Column();
		apvrPswdColumn.setVisible(0);
		apvrPswdColumn.setModel("SYS_USER.USER_PSWD");
		// The column model is SYS_USER.USER_PSWD, but the column is renamed APVR_PSWD, which is
		// the name the encash code writes to.
		apvrPswdColumn.setColumnName("APVR_PSWD");
		Column extrIdColumn = new Column();
		extrIdColumn.setVisible(0);
		extrIdColumn.setModel("PEB.EXTR_ID");
		Column extrNumColumn = new Column();
		extrNumColumn.setModel("EXTR.EXTR_NUM");
		Column extrNameColumn = new Column();
		extrNameColumn.setModel("EXTR.EXTR_NAME");
		Column execTimeColumn = new Column();
		execTimeColumn.setModel("PEB.EXEC_TIME");
		Column effectiveColumn = new Column();
		effectiveColumn.setVisible(0);
		effectiveColumn.setModel("PEB.EFFECTIVE");
		Column progressColumn = new Column();
		progressColumn.setVisible(0);
		progressColumn.setModel("PEB.PROGRESS");
		Column cancelledColumn = new Column();
		cancelledColumn.setVisible(0);
		cancelledColumn.setModel("PEB.CANCELLED");
		Column reversedColumn = new Column();
		reversedColumn.setVisible(0);
		reversedColumn.setModel("PEB.REVERSED");
		Column isRevColumn = new Column();
		isRevColumn.setVisible(0);
		isRevColumn.setModel("PEB.IS_REV");
		Column orgPebNumColumn = new Column();
		orgPebNumColumn.setModel("PEB.ORG_PEB_NUM");
		Column remarksColumn = new Column();
		remarksColumn.setModel("PEB.REMARKS");
		Column refNumColumn = new Column();
		refNumColumn.setModel("PEB.REF_NUM");
		// The order of this array is the column order of masterDataSet. Encash sends this set as
		// the first delta set, and the reprint load fills it from the first record set the server
		// returns.
		this.masterDataSet.setColumns(new Column[] { unitIdColumn,
				unitCodeColumn,
				unitNameColumn,
				shopIdColumn,
				shopNumColumn,
				shopNameColumn,
				shopTypeColumn,
				pebNumColumn,
				docDateColumn,
				fsclDateColumn,
				unitHierIdColumn,
				custIdColumn,
				custNumColumn,
				custNameColumn,
				brandIdColumn,
				brandNameColumn,
				pntAvlColumn,
				custValdColumn,
				custOwnerIdColumn,
				cardNumColumn,
				cardPswdColumn,
				counterIdColumn,
				counterNumColumn,
				counterNameColumn,
				ttlQtyColumn,
				ttlPntColumn,
				otaIdColumn,
				oprIdColumn,
				oprNumColumn,
				oprNameColumn,
				opTimeColumn,
				apvReqdColumn,
				apvrIdColumn,
				apvrNumColumn,
				apvrNameColumn,
				apvrPswdColumn,
				extrIdColumn,
				extrNumColumn,
				extrNameColumn,
				execTimeColumn,
				effectiveColumn,
				progressColumn,
				cancelledColumn,
				reversedColumn,
				isRevColumn,
				orgPebNumColumn,
				remarksColumn,
				refNumColumn });
		this.masterDataSet.open();
		// The color and spec sets are created just before the detail columns whose pick lists
		// refer to them.
		this.colorDataSet = new StorageDataSet();
		this.specDataSet = new StorageDataSet();
		this.detailDataSet = new StorageDataSet();
		this.detailDataSet.addEditListener(new PointEncashFrame.DetailDataSetEditListener());
		this.detailDataSet.addDataChangeListener(new PointEncashFrame.DetailDataSetDataChangeListener());
		Column detailCounterIdColumn = new Column();
		detailCounterIdColumn.setModel("PEB_DTL.COUNTER_ID");
		detailCounterIdColumn.setVisible(0);
		Column detailCounterNumColumn = new Column();
		detailCounterNumColumn.setModel("COUNTER.COUNTER_NUM");
		// As on the master, a line's counter is chosen in a dialog or typed, and its change
		// listener checks it against this shop.
		detailCounterNumColumn.setCustomEditable(true);
		detailCounterNumColumn.addColumnCustomEditListener(new PointEncashFrame.DetailDataSetCounterNumColumnCustomEditListener());
		detailCounterNumColumn.addColumnChangeListener(new PointEncashFrame.DetailDataSetCounterNumColumnChangeListener());
		Column detailCounterNameColumn = new Column();
		detailCounterNameColumn.setModel("COUNTER.COUNTER_NAME");
		detailCounterNameColumn.setEditable(false);
		Column prodIdColumn = new Column();
		prodIdColumn.setVisible(0);
		prodIdColumn.setModel("PEB_DTL.PROD_ID");
		Column prodCodeColumn = new Column();
		prodCodeColumn.setCustomEditable(true);
		prodCodeColumn.setModel("PRODUCT.PROD_CODE");
		Column prodClsIdColumn = new Column();
		prodClsIdColumn.setVisible(0);
		prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
		Column prodClsCodeColumn = new Column();
		prodClsCodeColumn.setCustomEditable(true);
		prodClsCodeColumn.setVisible(0);
		prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		Column prodNameColumn = new Column();
		prodNameColumn.setEditable(false);
		prodNameColumn.setModel("PROD_CLS.PROD_NAME");
		Column uidAdoptedColumn = new Column();
		uidAdoptedColumn.setModel("PROD_CLS.UID_ADOPTED");
		uidAdoptedColumn.setVisible(0);
		Column specGrpIdColumn = new Column();
		specGrpIdColumn.setVisible(0);
		specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
		Column qtyDigitColumn = new Column();
		qtyDigitColumn.setVisible(0);
		qtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
		Column colorIdColumn = new Column();
		colorIdColumn.setVisible(0);
		colorIdColumn.setModel("COLOR.COLOR_ID");
		Column colorCodeColumn = new Column();
		colorCodeColumn.setCustomEditable(true);
		// The color and spec code and name columns all resolve through pick lists keyed by
		// COLOR_ID and SPEC_ID. A line therefore needs only the ids set, as the product key
		// handler does.
		colorCodeColumn.setPickList(new PickListDescriptor(this.colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		colorCodeColumn.setVisible(0);
		colorCodeColumn.setModel("COLOR.COLOR_CODE");
		Column colorNameColumn = new Column();
		colorNameColumn.setEditable(false);
		colorNameColumn.setPickList(new PickListDescriptor(this.colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		colorNameColumn.setModel("COLOR.COLOR_NAME");
		Column specIdColumn = new Column();
		specIdColumn.setVisible(0);
		specIdColumn.setModel("PROD_CLS.SPEC_ID");
		Column specCodeColumn = new Column();
		specCodeColumn.setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		specCodeColumn.setVisible(0);
		specCodeColumn.setModel("SPEC.SPEC_CODE");
		Column specNumColumn = new Column();
		specNumColumn.setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		specNumColumn.setVisible(0);
		specNumColumn.setModel("SPEC.SPEC_NUM");
		Column specNameColumn = new Column();
		specNameColumn.setEditable(false);
		specNameColumn.setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		specNameColumn.setModel("SPEC.SPEC_NAME");
		Column unitPntColumn = new Column();
		// Changes to UNIT_PNT and to QTY both recompute PNT.
		unitPntColumn.addColumnChangeListener(new PointEncashFrame.DetailDataSetUnitPntColumnChangeListener());
		unitPntColumn.setModel("PEB_DTL.UNIT_PNT");
		// UNIT_PNT and PNT are read-only in the table: UNIT_PNT comes from the gift, and calcPnt
		// sets PNT.
		unitPntColumn.setEditable(false);
		Column qtyColumn = new Column();
		qtyColumn.addColumnChangeListener(new PointEncashFrame.DetailDataSetQtyColumnChangeListener());
		qtyColumn.setModel("PEB_DTL.QTY");
		Column pntColumn = new Column();
		pntColumn.setEditable(false);
		pntColumn.setModel("PEB_DTL.PNT");
		Column detailRemarksColumn = new Column();
		detailRemarksColumn.setModel("PEB_DTL.REMARKS");
		Column lineNumColumn = new Column();
		lineNumColumn.setVisible(0);
		lineNumColumn.setModel("PEB_DTL.LINE_NUM");
		Column rowNumColumn = new Column();
		rowNumColumn.setVisible(0);
		rowNumColumn.setModel("PEB_DTL.ROW_NUM");
		Column maxLineNumColumn = new Column();
		maxLineNumColumn.setVisible(0);
		maxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		// Calc type 2 with the MAX aggregate keeps MAX_LINE_NUM equal to the highest LINE_NUM
		// across all detail rows.
		maxLineNumColumn.setCalcType(2);
		maxLineNumColumn.setScale(0);
		maxLineNumColumn.setPrecision(6);
		maxLineNumColumn.setDataType(Variant.BIGDECIMAL);
		maxLineNumColumn.setColumnName("MAX_LINE_NUM");
		Column maxRowNumColumn = new Column();
		maxRowNumColumn.setVisible(0);
		maxRowNumColumn.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
		maxRowNumColumn.setCalcType(2);
		maxRowNumColumn.setScale(0);
		maxRowNumColumn.setPrecision(6);
		maxRowNumColumn.setDataType(Variant.BIGDECIMAL);
		maxRowNumColumn.setColumnName("MAX_ROW_NUM");
		// This order becomes detailRecordFormat in showInitialData. It is the layout of the
		// records the product key handler builds and loads into new rows.
		this.detailDataSet.setColumns(new Column[] { detailCounterIdColumn, detailCounterNumColumn, detailCounterNameColumn,
				prodIdColumn, prodCodeColumn, prodClsIdColumn, prodClsCodeColumn, prodNameColumn, uidAdoptedColumn,
				specGrpIdColumn, qtyDigitColumn, colorIdColumn, colorCodeColumn, colorNameColumn, specIdColumn, specCodeColumn, specNumColumn, specNameColumn, unitPntColumn,
				qtyColumn, pntColumn, detailRemarksColumn, lineNumColumn, rowNumColumn, maxLineNumColumn, maxRowNumColumn });
		this.detailDataSet.open();
		Column uidProdUidColumn = new Column();
		uidProdUidColumn.setModel("PEB_UID.PROD_UID");
		Column uidProdIdColumn = new Column();
		uidProdIdColumn.setModel("PEB_UID.PROD_ID");
		uidProdIdColumn.setVisible(0);
		Column uidQtyColumn = new Column();
		uidQtyColumn.setModel("PEB_UID.QTY");
		// The UID set holds the UID, the product and a quantity; its column layout becomes
		// uidRecordFormat.
		this.uidDataSet.setColumns(new Column[] { uidProdUidColumn, uidProdIdColumn, uidQtyColumn });
		this.uidDataSet.open();
		this.counterInputDataSet = new StorageDataSet();
		Column inputCounterIdColumn = new Column();
		inputCounterIdColumn.setModel("PEB_DTL.COUNTER_ID");
		Column inputCounterNumColumn = new Column();
		inputCounterNumColumn.setModel("COUNTER.COUNTER_NUM");
		inputCounterNumColumn.addColumnCustomEditListener(new PointEncashFrame.InputDataSetCounterNumColumnCustomEditListener());
		inputCounterNumColumn.addColumnChangeListener(new PointEncashFrame.InputDataSetCounterNumColumnChangeListener());
		Column inputCounterNameColumn = new Column();
		inputCounterNameColumn.setModel("COUNTER.COUNTER_NAME");
		this.counterInputDataSet.setColumns(new Column[] { inputCounterIdColumn,
				inputCounterNumColumn,
				inputCounterNameColumn });
		this.counterInputDataSet.open();
		this.getContentPane().setLayout(new BorderLayout());
		// Close operation 0 is DO_NOTHING, so closing goes through internalFrameClosing, which
		// stops the worker and then disposes the frame.
		this.setDefaultCloseOperation(0);
		// internalFrameOpened starts the shop load. The closing, closed, activated and deactivated
		// handlers manage shutdown, the key bindings and the floating keypad.
		this.addInternalFrameListener(new PointEncashFrame.ThisInternalFrameListener());
		this.setResizable(true);
		this.setMaximizable(true);
		this.setIconifiable(true);
		this.setClosable(true);
		// The title is the ENCASH_OF caption formatted with the caption of PEB_DTL.PNT.
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("ENCASH_OF"), DataModel.getDefault().getCaption("PEB_DTL.PNT")));
		this.mainToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
		this.getContentPane().add(this.mainToolBar, "North");
		this.closeButton = new JButton();
		this.closeButton.setAction(this.closeAction);
		// The text is cleared after setAction, so the toolbar buttons show only the action icons.
		this.closeButton.setText("");
		this.mainToolBar.add(this.closeButton);
		this.mainToolBar.addSeparator();
		this.searchButton = new JButton();
		this.searchButton.setAction(this.searchAction);
		this.searchButton.setText("");
		this.mainToolBar.add(this.searchButton);
		this.mainToolBar.addSeparator();
		this.encashButton = new JButton();
		this.encashButton.setAction(this.encashAction);
		this.encashButton.setText("");
		this.mainToolBar.add(this.encashButton);
		this.mainToolBar.addSeparator();
		this.reprintButton = new JButton();
		this.reprintButton.setAction(this.reprintAction);
		this.reprintButton.setText("");
		this.mainToolBar.add(this.reprintButton);
		this.reprintLastButton = new JButton();
		this.reprintLastButton.setAction(this.reprintLastAction);
		this.reprintLastButton.setText("");
		// The action, not reprintLastButton, is added to the toolbar, so the button built above is
		// never shown.
		this.mainToolBar.add(this.reprintLastAction);
		this.mainToolBar.addSeparator();
		this.functionButton = new JButton();
		this.functionButton.setAction(this.functionAction);
		this.functionButton.setText("");
		this.mainToolBar.add(this.functionButton);
		this.functionPopupMenu = new JPopupMenu();
		attachPopupMenu(this.functionButton, this.functionPopupMenu);
		this.encashMenuItem = new JMenuItem();
		this.encashMenuItem.setAction(this.encashAction);
		this.functionPopupMenu.add(this.encashMenuItem);
		this.functionPopupMenu.addSeparator();
		this.reprintMenuItem = new JMenuItem();
		this.reprintMenuItem.setAction(this.reprintAction);
		this.functionPopupMenu.add(this.reprintMenuItem);
		this.reprintLastMenuItem = new JMenuItem();
		this.reprintLastMenuItem.setAction(this.reprintLastAction);
		this.functionPopupMenu.add(this.reprintLastMenuItem);
		this.functionPopupMenu.addSeparator();
		this.readCardMenuItem = new JMenuItem();
		this.readCardMenuItem.setAction(this.readCardAction);
		this.functionPopupMenu.add(this.readCardMenuItem);
		this.functionPopupMenu.addSeparator();
		this.otaApplyMenuItem = new JMenuItem();
		this.otaApplyMenuItem.setAction(this.otaApplyAction);
		this.functionPopupMenu.add(this.otaApplyMenuItem);
		this.otaSelectMenuItem = new JMenuItem();
		this.otaSelectMenuItem.setAction(this.otaSelectAction);
		this.functionPopupMenu.add(this.otaSelectMenuItem);
		this.functionPopupMenu.addSeparator();
		// The edit submenu groups the actions that change the bill being entered.
		this.editMenu = new JMenu();
		this.editMenu.setText(DataModel.getDefault().getCaption("EDIT"));
		this.functionPopupMenu.add(this.editMenu);
		this.homeMenuItem = new JMenuItem();
		this.homeMenuItem.setAction(this.homeAction);
		this.editMenu.add(this.homeMenuItem);
		this.detailRemarkMenuItem = new JMenuItem();
		this.detailRemarkMenuItem.setAction(this.detailRemarkAction);
		this.editMenu.add(this.detailRemarkMenuItem);
		this.remarkMenuItem = new JMenuItem();
		this.remarkMenuItem.setAction(this.remarkAction);
		this.editMenu.add(this.remarkMenuItem);
		this.editMenu.addSeparator();
		this.resetMenuItem = new JMenuItem();
		this.resetMenuItem.setAction(this.resetAction);
		this.editMenu.add(this.resetMenuItem);
		this.detailDeleteMenuItem = new JMenuItem();
		this.detailDeleteMenuItem.setAction(this.detailDeleteAction);
		this.editMenu.add(this.detailDeleteMenuItem);
		this.detailClearMenuItem = new JMenuItem();
		this.detailClearMenuItem.setAction(this.detailClearAction);
		this.editMenu.add(this.detailClearMenuItem);
		this.toolBarPanel = new JPanel();
		this.mainToolBar.add(this.toolBarPanel);
		this.printCheckBox = new JCheckBox(DataModel.getDefault().getCaption("PRINT"));
		// The print box has no action, so a click only toggles it. PrintSwitchAction toggles it
		// for the hot key, and encash reads it before printing.
		this.printCheckBox.setSelected(true);
		this.mainToolBar.add(this.printCheckBox);
		this.hintCheckBox = new JCheckBox(DataModel.getDefault().getCaption("PROMPT"));
		this.hintCheckBox.setSelected(true);
		// Clicking the hint box runs hintSwitchAction, which shows or hides the prompt panel.
		this.hintCheckBox.setAction(this.hintSwitchAction);
		this.mainToolBar.add(this.hintCheckBox);
		this.mainPanel = new JPanel();
		this.getContentPane().add(this.mainPanel, "Center");
		GridBagLayout mainLayout = new GridBagLayout();
		this.mainPanel.setLayout(mainLayout);
		this.shopPanel = new JPanel();
		GridBagLayout shopLayout = new GridBagLayout();
		// Shop columns 0, 3, 6, 9 and 11 are fixed 5-pixel gaps, and row 1 is a 5-pixel bottom
		// margin. The labels and fields sit in columns 1, 2, 4, 5, 7, 8 and 10.
		int[] shopRowHeights = new int[2];
		shopRowHeights[1] = 5;
		shopLayout.rowHeights = shopRowHeights;
		int[] shopColumnWidths = new int[12];
		shopColumnWidths[0] = 5;
		shopColumnWidths[3] = 5;
		shopColumnWidths[6] = 5;
		shopColumnWidths[9] = 5;
		shopColumnWidths[11] = 5;
		shopLayout.columnWidths = shopColumnWidths;
		this.shopPanel.setLayout(shopLayout);
		this.shopPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("SHOP")), 0, 0, null, null));
		// In these constraints, anchor 10 is CENTER and 17 is WEST; fill 2 is HORIZONTAL, 1 is
		// BOTH and 0 is NONE. Each titled panel spans both main grid columns.
		this.mainPanel.add(this.shopPanel,
				new GridBagConstraints(0, 0, 2, 1, 1.0D, 0.0D, 10, 2,
						new Insets(0, 0, 0, 0), 0, 0));
		this.shopNumLabel = new JLabel();
		this.shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
		this.shopPanel.add(this.shopNumLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17,
						0, new Insets(0, 0, 0, 0), 0, 0));
		this.shopNumField = new JTextField();
		this.shopNumField.setEditable(false);
		this.shopNumField.setColumns(10);
		this.shopPanel.add(this.shopNumField,
				new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, 10,
						2, new Insets(0, 0, 0, 0), 0, 0));
		this.shopNameLabel = new JLabel();
		this.shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
		this.shopPanel.add(this.shopNameLabel,
				new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17,
						0, new Insets(0, 0, 0, 0), 0, 0));
		this.shopNameField = new JdbTextField();
		this.shopNameField.setEditable(false);
		this.shopNameField.setColumns(10);
		this.shopPanel.add(this.shopNameField,
				new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10,
						2, new Insets(0, 0, 0, 0), 0, 0));
		this.fiscalDateLabel = new JLabel();
		this.fiscalDateLabel.setText(DataModel.getDefault().getLabel("PEB.FSCL_DATE"));
		this.shopPanel.add(this.fiscalDateLabel,
				new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, 10,
						0, new Insets(0, 0, 0, 0), 0, 0));
		this.fiscalDateField = new JTextField();
		this.fiscalDateField.setEditable(false);
		this.fiscalDateField.setColumns(10);
		this.shopPanel.add(this.fiscalDateField,
				new GridBagConstraints(8, 0, 1, 1, 0.0D, 0.0D, 10,
						0, new Insets(0, 0, 0, 0), 0, 0));
		this.fiscalDateWarnLabel = new JLabel();
		this.fiscalDateWarnLabel.setForeground(Color.RED);
		this.fiscalDateWarnLabel.setVisible(false);
		this.fiscalDateWarnLabel.setText(resourceBundle.getString("MARK_DATE_DIFF"));
		this.shopPanel.add(this.fiscalDateWarnLabel,
				new GridBagConstraints(10, 0, 1, 1, 0.0D, 0.0D, 10,
						0, new Insets(0, 0, 0, 0), 0, 0));
		this.searchPanel = new JPanel();
		GridBagLayout searchLayout = new GridBagLayout();
		int[] searchRowHeights = new int[2];
		searchRowHeights[1] = 5;
		searchLayout.rowHeights = searchRowHeights;
		int[] searchColumnWidths = new int[10];
		searchColumnWidths[0] = 5;
		searchColumnWidths[3] = 5;
		searchColumnWidths[6] = 5;
		searchColumnWidths[9] = 5;
		searchLayout.columnWidths = searchColumnWidths;
		this.searchPanel.setLayout(searchLayout);
		this.searchPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SEARCH_CONDITIONS"), 0, 0, null, null));
		this.mainPanel.add(this.searchPanel,
				new GridBagConstraints(0, 1, 2, 1, 1.0D, 0.0D, 10,
						2, new Insets(0, 0, 0, 0), 0, 0));
		this.unitHierLabel = new JLabel();
		this.unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
		this.searchPanel.add(this.unitHierLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 10,
						0, new Insets(0, 0, 0, 0), 0, 0));
		this.unitHierComboBox = new JComboBox();
		this.unitHierComboBox.addItemListener(new PointEncashFrame.UnitHierNameSearchComboItemListener());
		// A ten-letter prototype fixes the combo width, instead of letting the longest hierarchy
		// name set it.
		this.unitHierComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		this.searchPanel.add(this.unitHierComboBox,
				new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, 10,
						2, new Insets(0, 0, 0, 0), 0, 0));
		this.cardNumLabel = new JLabel();
		this.cardNumLabel.setForeground(SystemColor.activeCaption);
		this.searchPanel.add(this.cardNumLabel,
				new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17,
						0, new Insets(0, 0, 0, 0), 0, 0));
		this.cardNumLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_NUM"));
		this.cardNumSearchPanel = new JPanel();
		this.cardNumSearchPanel.setLayout(new BorderLayout());
		this.searchPanel.add(this.cardNumSearchPanel,
				new GridBagConstraints(5, 0, 1, 1, 0.0D, 0.0D, 10,
						2, new Insets(0, 0, 0, 0), 0, 0));
		this.cardNumSearchField = new JTextField();
		// Enter in the card field runs the search, or opens the card reader when the field is
		// empty.
		this.cardNumSearchField.addKeyListener(new PointEncashFrame.CardNumSearchKeyAdapter());
		this.cardNumSearchField.setColumns(10);
		this.cardNumSearchPanel.add(this.cardNumSearchField, "Center");
		this.cardNumSearchButton = new JButton();
		this.cardNumSearchButton.addActionListener(new PointEncashFrame.CardNumButtonActionListener());
		this.cardNumSearchButton.setMargin(new Insets(0, 0, 0, 0));
		this.cardNumSearchButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.cardNumSearchPanel.add(this.cardNumSearchButton, "East");
		this.custNumSearchLabel = new JLabel();
		this.custNumSearchLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
		this.searchPanel.add(this.custNumSearchLabel,
				new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, 17,
						0, new Insets(0, 0, 0, 0), 0, 0));
		this.custNumSearchPanel = new JPanel();
		this.custNumSearchPanel.setLayout(new BorderLayout());
		this.searchPanel.add(this.custNumSearchPanel,
				new GridBagConstraints(8, 0, 1, 1, 0.0D, 0.0D, 10,
						2, new Insets(0, 0, 0, 0), 0, 0));
		this.custNumSearchField = new JTextField();
		this.custNumSearchField.addKeyListener(new PointEncashFrame.CustNumSearchFieldKeyListener());
		this.custNumSearchField.setColumns(10);
		this.custNumSearchPanel.add(this.custNumSearchField);
		this.custNumSearchButton = new JButton();
		this.custNumSearchButton.addActionListener(new PointEncashFrame.CustNumSearchButtonActionListener());
		this.custNumSearchButton.setMargin(new Insets(0, 0, 0, 0));
		this.custNumSearchButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		// "After" is BorderLayout's after-line-ends position, the right side in a left-to-right
		// layout.
		this.custNumSearchPanel.add(this.custNumSearchButton, "After");
		this.searchSpacerPanel = new JPanel();
		this.searchPanel.add(this.searchSpacerPanel,
				new GridBagConstraints(9, 0, 1, 1, 1.0D, 0.0D, 10,
						2, new Insets(0, 0, 0, 0), 0, 0));
		this.customerPanel = new JPanel();
		GridBagLayout customerLayout = new GridBagLayout();
		int[] customerRowHeights = new int[2];
		customerRowHeights[1] = 5;
		customerLayout.rowHeights = customerRowHeights;
		int[] customerColumnWidths = new int[13];
		customerColumnWidths[0] = 5;
		customerColumnWidths[3] = 5;
		customerColumnWidths[6] = 5;
		customerColumnWidths[9] = 5;
		customerColumnWidths[12] = 5;
		customerLayout.columnWidths = customerColumnWidths;
		this.customerPanel.setLayout(customerLayout);
		this.customerPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("CUST")), 0, 0, null, null));
		this.mainPanel.add(this.customerPanel,
				new GridBagConstraints(0, 2, 2, 1, 1.0D, 0.0D, 10,
						2, new Insets(0, 0, 0, 0), 0, 0));
		this.custNumLabel = new JLabel();
		this.custNumLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
		this.customerPanel.add(this.custNumLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17,
						0, new Insets(0, 0, 0, 0), 0, 0));
		this.custNumField = new JdbTextField();
		// A double-click opens the customer's record. The field itself is read-only and bound to
		// CUST_NUM.
		this.custNumField.addMouseListener(new PointEncashFrame.CustNumMouseListener());
		this.custNumField.setEditable(false);
		this.custNumField.setDataSet(this.masterDataSet);
		this.custNumField.setColumnName("CUST_NUM");
		this.custNumField.setColumns(10);
		this.customerPanel.add(this.custNumField,
				new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10,
						2, new Insets(0, 0, 0, 0), 0, 0));
		this.custNameLabel = new JLabel();
		this.custNameLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NAME"));
		this.customerPanel.add(this.custNameLabel,
				new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 17,
						0, new Insets(0, 0, 0, 0), 0, 0));
		this.custNameField = new JdbTextField();
		this.custNameField.setEditable(false);
		this.custNameField.setDataSet(this.masterDataSet);
		this.custNameField.setColumnName("CUST_NAME");
		this.custNameField.setColumns(10);
		this.customerPanel.add(this.custNameField,
				new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10,
						2, new Insets(0, 0, 0, 0), 0, 0));
		this.brandLabel = new JLabel();
		this.brandLabel.setText(DataModel.getDefault().getLabel("BRAND"));
		this.customerPanel.add(this.brandLabel,
				new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, 17,
						0, new Insets(0, 0, 0, 0), 0, 0));
		this.brandPanel = new JPanel();
		this.brandPanel.setLayout(new BorderLayout());
		this.brandComboBox = new JdbComboBox();
		this.brandComboBox.setDataSet(this.masterDataSet);
		this.brandComboBox.setColumnName("BRAND_NAME");
		this.brandComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		this.brandPanel.add(this.brandComboBox);
		this.brandFindButton = new JdbButton();
		this.brandFindButton.setDataSet(this.masterDataSet);
		this.brandFindButton.setColumnName("BRAND_ID");
		this.brandFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.brandFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.brandPanel.add(this.brandFindButton, "East");
		this.customerPanel.add(this.brandPanel,
				new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, 10,
						2, new Insets(0, 0, 0, 0), 0, 0));
		this.pntAvlLabel = new JLabel();
		this.pntAvlLabel.setText(DataModel.getDefault().getLabel("CUST.PNT_AVL"));
		this.customerPanel.add(this.pntAvlLabel,
				new GridBagConstraints(10, 0, 1, 1, 0.0D, 0.0D, 17,
						0, new Insets(0, 0, 0, 0), 0, 0));
		this.pntAvlField = new JdbTextField();
		this.pntAvlField.setEditable(false);
		this.pntAvlField.setDataSet(this.masterDataSet);
		this.pntAvlField.setColumns(10);
		this.pntAvlField.setColumnName("PNT_AVL");
		this.customerPanel.add(this.pntAvlField,
				new GridBagConstraints(11, 0, 1, 1, 1.0D, 0.0D, 10,
						2, new Insets(0, 0, 0, 0), 0, 0));
		this.detailPanel = new JPanel();
		this.detailPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("DETAIL")), 0, 0, null, null));
		this.detailPanel.setLayout(new BorderLayout());
		this.mainPanel.add(this.detailPanel,
				new GridBagConstraints(0, 3, 2, 1, 1.0D, 1.0D, 10,
						1, new Insets(0, 0, 0, 0), 0, 0));
		this.remarksPanel = new JPanel();
		this.remarksPanel.setName("remarksPanel");
		GridBagLayout remarksLayout = new GridBagLayout();
		int[] remarksColumnWidths = new int[3];
		remarksColumnWidths[0] = 5;
		remarksColumnWidths[2] = 5;
		remarksLayout.columnWidths = remarksColumnWidths;
		int[] remarksRowHeights = new int[2];
		remarksRowHeights[1] = 5;
		remarksLayout.rowHeights = remarksRowHeights;
		this.remarksPanel.setLayout(remarksLayout);
		this.remarksPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("PEB.REMARKS"), 0, 0, null, null));
		this.mainPanel.add(this.remarksPanel,
				new GridBagConstraints(0, 4, 2, 1, 1.0D, 0.0D, 10,
						2, new Insets(0, 0, 0, 0), 0, 0));
		this.remarksField = new JdbTextField();
		this.remarksField.setBorder(new EmptyBorder(0, 0, 0, 0));
		// Read-only. The remarks are edited through RemarkAction's dialog, which also shows or
		// hides this panel.
		this.remarksField.setEditable(false);
		this.remarksField.setColumnName("REMARKS");
		this.remarksField.setDataSet(this.masterDataSet);
		this.remarksPanel.add(this.remarksField,
				new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, 10,
						2, new Insets(0, 0, 0, 0), 0, 0));
		this.detailToolBar = new JToolBar(MessageFormat.format(DataModel
				.getDefault().getCaption("TOOL_BAR_OF"), DataModel
				.getDefault().getCaption("DETAIL")));
		this.detailPanel.add(this.detailToolBar, "North");
		this.detailDeleteButton = new JButton();
		this.detailDeleteButton.setAction(this.detailDeleteAction);
		this.detailDeleteButton.setText("");
		this.detailToolBar.add(this.detailDeleteButton);
		this.detailClearButton = new JButton();
		this.detailClearButton.setAction(this.detailClearAction);
		this.detailClearButton.setText("");
		this.detailToolBar.add(this.detailClearButton);
		this.detailScrollPane = new TableScrollPane();
		this.detailPanel.add(this.detailScrollPane);
		this.detailTable = new JdbTable();
		this.detailTable.setName("detailTable");
		this.detailTable.setDataSet(this.detailDataSet);
		this.detailScrollPane.setViewportView(this.detailTable);
		// The table is read-only. Lines change only through the product field, the quantity
		// commands, the remark dialog and the delete actions.
		this.detailTable.setEditable(false);
		// The preferred size is 25 row heights wide by 10 row heights tall.
		this.detailScrollPane.setPreferredSize(new Dimension(this.detailTable.getRowHeight() * 25, this.detailTable.getRowHeight() * 10));
		// Outside design tools, the remarks panel starts hidden and appears once remarks are
		// entered.
		if (!Beans.isDesignTime()) {
			this.remarksPanel.setVisible(false);
		}

		this.inputLeftPanel = new JPanel();
		this.inputLeftPanel.setLayout(new BorderLayout());
		// inputLeftPanel is the panel handed to the worker in attachDesktop.
		this.mainPanel.add(this.inputLeftPanel,
				new GridBagConstraints(0, 5, 1, 1, 0.0D, 0.0D, 10,
						2, new Insets(0, 0, 0, 0), 0, 0));
		this.inputPanel = new JPanel();
		this.mainPanel.add(this.inputPanel,
				new GridBagConstraints(1, 5, 2, 1, 1.0D, 0.0D, 10,
						2, new Insets(0, 0, 0, 0), 0, 0));
		GridBagLayout inputLayout = new GridBagLayout();
		int[] inputColumnWidths = new int[3];
		inputColumnWidths[2] = 5;
		inputLayout.columnWidths = inputColumnWidths;
		int[] inputRowHeights = new int[2];
		inputRowHeights[1] = 5;
		inputLayout.rowHeights = inputRowHeights;
		this.inputPanel.setLayout(inputLayout);
		this.inputPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INPUT"), 0, 0, null, null));
		this.counterPanel = new JPanel();
		GridBagLayout counterLayout = new GridBagLayout();
		int[] counterColumnWidths = new int[7];
		counterColumnWidths[0] = 5;
		counterColumnWidths[4] = 5;
		counterLayout.columnWidths = counterColumnWidths;
		this.counterPanel.setLayout(counterLayout);
		this.inputPanel.add(this.counterPanel,
				new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 10,
						2, new Insets(0, 0, 0, 0), 0, 0));
		this.counterLabel = new JLabel();
		this.counterPanel.add(this.counterLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17,
						0, new Insets(0, 0, 0, 0), 0, 0));
		this.counterLabel.setText(DataModel.getDefault().getLabel("COUNTER"));
		this.counterNumField = new JdbTextField();
		this.counterNumField.addFocusListener(new PointEncashFrame.CounterNumInputFieldFocusListener());
		// Enter is left to the key adapter, which moves focus to the product field instead of to
		// the next component.
		this.counterNumField.setNextFocusOnEnter(false);
		this.counterNumField.setDataSet(this.counterInputDataSet);
		this.counterNumField.setColumnName("COUNTER_NUM");
		this.counterNumField.addKeyListener(new PointEncashFrame.CounterNumInputFieldKeyAdapter());
		this.counterPanel.add(this.counterNumField,
				new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10,
						2, new Insets(0, 0, 0, 0), 0, 0));
		this.counterNumField.setColumns(4);
		// Counter numbers are upper-cased as typed.
		this.counterNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		this.counterFindButton = new JdbButton();
		this.counterFindButton.setDataSet(this.counterInputDataSet);
		this.counterFindButton.setColumnName("COUNTER_NUM");
		this.counterPanel.add(this.counterFindButton,
				new GridBagConstraints(3, 0, 1, 1, 0.0D, 0.0D, 10,
						0, new Insets(0, 0, 0, 0), 0, 0));
		this.counterFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.counterFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.counterNameField = new JdbTextField();
		this.counterNameField.setEditable(false);
		this.counterNameField.setDataSet(this.counterInputDataSet);
		this.counterNameField.setColumnName("COUNTER_NAME");
		this.counterPanel.add(this.counterNameField,
				new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 10,
						2, new Insets(0, 0, 0, 0), 0, 0));
		this.counterNameField.setColumns(8);
		// Checking this box makes updateActionStates disable the counter field and its find
		// button.
		this.lockedCheckBox = new JCheckBox();
		this.counterPanel.add(this.lockedCheckBox,
				new GridBagConstraints(6, 0, 1, 1, 0.0D, 0.0D, 10,
						0, new Insets(0, 0, 0, 0), 0, 0));
		this.lockedCheckBox.setText(DataModel.getDefault().getCaption("LOCKED"));
		this.productInputPanel = new JPanel();
		GridBagLayout productInputLayout = new GridBagLayout();
		int[] productInputColumnWidths = new int[4];
		productInputColumnWidths[0] = 5;
		productInputLayout.columnWidths = productInputColumnWidths;
		this.productInputPanel.setLayout(productInputLayout);
		this.inputPanel.add(this.productInputPanel,
				new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, 10,
						2, new Insets(0, 0, 0, 0), 0, 0));
		this.productLabel = new JLabel();
		this.productInputPanel.add(this.productLabel,
				new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 17,
						0, new Insets(0, 0, 0, 0), 0, 0));
		this.productLabel.setText(DataModel.getDefault().getLabel("PRODUCT"));
		this.productCodeField = new JTextField();
		this.productCodeField.addFocusListener(new PointEncashFrame.ProdCodeInputFieldFocusListener());
		this.productCodeField.addKeyListener(new PointEncashFrame.ProdCodeInputFieldKeyAdapter());
		this.productInputPanel.add(this.productCodeField,
				new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 10,
						2, new Insets(0, 0, 0, 0), 0, 0));
		this.productCodeField.setColumns(15);
		// Product codes are upper-cased as typed.
		this.productCodeField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));
		this.productFindButton = new JButton();
		this.productFindButton.addActionListener(new PointEncashFrame.ProdCodeInputButtonActionListener());
		this.productInputPanel.add(this.productFindButton,
				new GridBagConstraints(3, 0, 1, 1, 0.0D, 0.0D, 10,
						0, new Insets(0, 0, 0, 0), 0, 0));
		this.productFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.productFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		this.eastPanel = new JPanel();
		this.getContentPane().add(this.eastPanel, "East");
		this.eastPanel.setLayout(new BorderLayout(0, 0));
		this.promptPanel = new JPanel();
		// The prompt panel sits on the west of the east panel and the keypad in its centre. The
		// constructor hides one of the two.
		this.eastPanel.add(this.promptPanel, "West");
		GridBagLayout promptLayout = new GridBagLayout();
		int[] promptColumnWidths = new int[4];
		promptColumnWidths[0] = 5;
		promptColumnWidths[3] = 5;
		promptLayout.columnWidths = promptColumnWidths;
		int[] promptRowHeights = new int[2];
		promptRowHeights[1] = 5;
		promptLayout.rowHeights = promptRowHeights;
		this.promptPanel.setLayout(promptLayout);
		this.promptPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("PROMPT"), 0, 0, null, null));
		this.hotKeyLabel = new JLabel();
		this.hotKeyLabel.setText(resourceBundle.getString("LBL_HOT_KEY"));
		this.promptPanel.add(this.hotKeyLabel,
				new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, 13,
						2, new Insets(0, 0, 0, 0), 0, 0));
		this.hotKeyDescLabel = new JLabel();
		this.hotKeyDescLabel.setText(resourceBundle.getString("LBL_HOT_KEY_DESC"));
		this.promptPanel.add(this.hotKeyDescLabel,
				new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 17,
						2, new Insets(0, 0, 0, 0), 0, 0));
		this.promptSpacerPanel = new JPanel();
		this.promptPanel.add(this.promptSpacerPanel,
				new GridBagConstraints(1, 1, 2, 1, 0.0D, 1.0D, 10,
						0, new Insets(0, 0, 0, 0), 0, 0));
		this.keypadPanel = new KeypadPanel();
		this.keypadPanel.setBorder(new TitledBorder(null, DataModel
				.getDefault().getCaption("KEYPAD"), 0, 0, null, null));
		this.eastPanel.add(this.keypadPanel, "Center");
	}

	/**
	 * Does nothing, so the function button opens its menu only through FunctionAction, which shows
	 * the popup below the button.
	 */
	private static void attachPopupMenu(Component component, JPopupMenu menu) {
	}

	/**
	 * Closes through doDefaultCloseAction, so the frame goes through the same closing path as its
	 * own close box.
	 */
	@SuppressWarnings("serial")
	private class CloseAction extends AbstractAction {
		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/close.png")));
			}

			this.putValue("ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			PointEncashFrame.this.doDefaultCloseAction();
		}
	}

	/**
	 * Enter in the counter field sends focus to the product field. The counter itself is resolved
	 * by the input set's column listener.
	 */
	@SuppressWarnings("serial")
	private class CounterNumInputFieldKeyAdapter extends KeyAdapter {
		@Override
		public void keyTyped(KeyEvent event) {
			if (event.getKeyChar() == '\n') {
				PointEncashFrame.this.productCodeField.requestFocusInWindow();
			}

		}
	}

	/**
	 * Selecting all the text on focus lets the next counter number replace the old one.
	 */
	@SuppressWarnings("serial")
	private class CounterNumInputFieldFocusListener extends FocusAdapter {
		@Override
		public void focusGained(FocusEvent event) {
			PointEncashFrame.this.counterNumField.selectAll();
		}
	}

	/**
	 * Reads a card through the card dialog. On success it fills the card field, records the card
	 * number and password, and runs the search.
	 */
	@SuppressWarnings("serial")
	private class ReadCardAction extends AbstractAction {
		public ReadCardAction() {
			super(PointEncashFrame.resourceBundle.getString("ACT_READ_CARD"), null);
			this.putValue("ShortDescription", PointEncashFrame.resourceBundle.getString("ACT_B_READ_CARD"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// The read dialog result supplies the card number and password. lastCardNum tells the
			// search to skip converting the ID string for this number.
			Record record = null;
			HashMap parameters = new HashMap();
			String cardNum = PointEncashFrame.this.cardNumSearchField.getText().trim();
			if (cardNum.length() > 0) {
				parameters.put("CARD_NUM", cardNum);
			}

			// The dialog is told whether the desk shows its own keypad.
			parameters.put("KEYPAD_ENABLED", PointEncashFrame.this.keypadEnabled);
			if ((record = CardReadDialog.read(PointEncashFrame.this, parameters, true, true, true, false)) != null) {
				PointEncashFrame.this.cardNumSearchField.setText(record.getField("CARD_NUM").getString());
				PointEncashFrame.this.lastCardNum = record.getField("CARD_NUM").getString();
				PointEncashFrame.this.cardPswd = record.getField("CARD_PSWD").getString();
				// The search runs directly with a null event, as Enter in the card field does.
				PointEncashFrame.this.searchAction.actionPerformed(null);
			}

		}
	}

	/**
	 * Looks up the card and the customer off the event thread; the hook then copies the customer
	 * into the master row.
	 */
	@SuppressWarnings("serial")
	private class SearchAction extends AbstractAction {
		SearchAction() {
			super(DataModel.getDefault().getCaption("SEARCH"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/find.png")));
			}

			this.putValue("ShortDescription", DataModel.getDefault().getCaption("SEARCH"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			String cardNum = PointEncashFrame.this.cardNumSearchField.getText().trim();
			String custNum = PointEncashFrame.this.custNumSearchField.getText().trim();
			// At least one of the card number and customer number is needed; the message names
			// only the card number.
			if (cardNum.length() == 0 && custNum.length() == 0) {
				JOptionPane.showMessageDialog(
						PointEncashFrame.this,
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
								new Object[] { DataModel.getDefault().getCaption("CARD.CARD_NUM") }),
						PointEncashFrame.this.getTitle(), 0);
			} else {
				PointEncashFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
					@Override
					public Object work() throws Throwable {
						// The worker reads the text fields again when it runs.
						String cardNum = PointEncashFrame.this.cardNumSearchField.getText().trim();
						String custNum = PointEncashFrame.this.custNumSearchField.getText().trim();
						// The previous customer's balances are emptied before the lookup, so a
						// failed search leaves no old brand rows behind.
						if (PointEncashFrame.this.brandDataSet.isOpen()) {
							PointEncashFrame.this.brandDataSet.empty();
						}

						String foundCardNum = null;
						if (cardNum.length() > 0) {
							Card card = new RMIProxy(Consumer.getDefaultConsumer().getSession())
									.newStub(Card.class);
							VariantHolder keyHolder = new VariantHolder();
							VariantHolder errorHolder = new VariantHolder();
							// A typed card ID string is converted to the card key unless it is the
							// number just read from the card.
							if (PointEncashFrame.this.lastCardNum == null
									|| !PointEncashFrame.this.lastCardNum.equals(cardNum)) {
								if (!card.getKeyFromIdString(cardNum, keyHolder, errorHolder)) {
									throw new Exception((String) errorHolder.value);
								}

								// After conversion, cardNum holds the card key, which checkUsable
								// and the later messages use.
								cardNum = (String) keyHolder.value;
							}

							VariantHolder cardHolder = new VariantHolder();
							cardHolder.value = new TransientRecordSet();
							// checkUsable both validates the card and returns its record.
							if (!card.checkUsable(cardNum, cardHolder, errorHolder)) {
								throw new Exception((String) errorHolder.value);
							}

							PointEncashFrame.this.cardRecord = ((RecordSet) cardHolder.value).getRecord(0);
							String cardUnitHierId = PointEncashFrame.this.cardRecord.getField("UNIT_HIER_ID").getString();
							// The card must belong to the selected hierarchy, or to the customer
							// owner when no hierarchy is chosen.
							if (PointEncashFrame.this.masterDataSet.getString("UNIT_HIER_ID").length() > 0) {
								if (!cardUnitHierId.equals(PointEncashFrame.this.masterDataSet.getString("UNIT_HIER_ID"))) {
									throw new Exception(MessageFormat.format(
											PointEncashFrame.resourceBundle.getString("MSG_CARD_DOES_NOT_BELONG_TO_CURRENT_HIERARCHY"),
											cardNum));
								}
							} else if (!PointEncashFrame.this.masterDataSet.getBigDecimal("CUST_OWNER_ID")
									.equals(PointEncashFrame.this.cardRecord.getField("OWNER_ID").getNumber())) {
								throw new Exception(MessageFormat.format(
										PointEncashFrame.resourceBundle.getString("MSG_CARD_DOES_NOT_BELONG_TO_CURRENT_UNIT"),
										cardNum));
							}

							// A card with no customer attached is refused.
							if (PointEncashFrame.this.cardRecord.getField("CUST_ID").isNull()) {
								throw new Exception(PointEncashFrame.resourceBundle
										.getString("MSG_ANONYMOUS_CARD_IS_NOT_ALLOWED_IN_POINT_BUSINESS"));
							}

							foundCardNum = PointEncashFrame.this.cardRecord.getField("CARD_NUM").getString();
							// When a card is found, its customer number overrides any typed
							// customer number.
							custNum = PointEncashFrame.this.cardRecord.getField("CUST_NUM").getString();
						}

						// The customer is looked up under the current CUST_OWNER_ID, which
						// resetForm set from the hierarchy or from the session owner.
						Customer customer = new RMIProxy(Consumer.getDefaultConsumer().getSession())
								.newStub(Customer.class);
						VariantHolder customerHolder = new VariantHolder();
						// Slot 3 requests the customer's brand balances only under brand control;
						// the other slots stay null.
						TransientRecordSet[] customerSets = new TransientRecordSet[] {
								new TransientRecordSet(),
								null,
								null,
								PointEncashFrame.this.brandControl ? new TransientRecordSet() : null,
								null };
						customerHolder.value = customerSets;
						VariantHolder errorHolder = new VariantHolder();
						if (!customer.get(new Object[] { custNum,
								PointEncashFrame.this.masterDataSet.getBigDecimal("CUST_OWNER_ID") }, customerHolder,
								errorHolder)) {
							throw new Exception((String) errorHolder.value);
						} else {
							PointEncashFrame.this.customerRecord = ((RecordSet[]) customerHolder.value)[0].getRecord(0);
							RecordSet brandSet = ((RecordSet[]) customerHolder.value)[3];
							if (!PointEncashFrame.this.customerRecord.getField("CUST_STATUS").getString().equals("A")) {
								throw new Exception(MessageFormat.format(
										PointEncashFrame.resourceBundle.getString("MSG_CUSTOMER_MUST_BE_ACTIVE"),
										custNum));
							} else {
								// The result holds the card number, which is null when only a
								// customer number was searched. It also holds the brand balances,
								// which are null without brand control.
								return new Object[] { foundCardNum, brandSet };
							}
						}
					}
				});
				PointEncashFrame.this.wireWorker.setHook(new WireWorker.Hook() {
					@Override
					public void hook(Object result) {
						PointEncashFrame.this.wireWorker.setHook(null);
						if (result != null) {
							String foundCardNum = (String) ((Object[]) result)[0];
							RecordSet brandSet = (RecordSet) ((Object[]) result)[1];
							if (brandSet != null) {
								DataSetHelper.loadFromRecordSet(PointEncashFrame.this.brandDataSet, brandSet);
							}

							// UNIT_ID is the session owner and SHOP_ID is this shop. CUST_OWNER_ID
							// is then replaced by the customer's own owner.
							PointEncashFrame.this.masterDataSet.setBigDecimal("UNIT_ID",
									(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
							PointEncashFrame.this.masterDataSet.setBigDecimal("SHOP_ID", PointEncashFrame.this.shopId);
							PointEncashFrame.this.masterDataSet.setString("CARD_NUM", foundCardNum);
							PointEncashFrame.this.masterDataSet.setBigDecimal("CUST_OWNER_ID",
									PointEncashFrame.this.customerRecord.getField("OWNER_ID").getNumber());
							PointEncashFrame.this.masterDataSet.setBigDecimal("CUST_ID",
									PointEncashFrame.this.customerRecord.getField("CUST_ID").getNumber());
							PointEncashFrame.this.masterDataSet.setString("CUST_NUM",
									PointEncashFrame.this.customerRecord.getField("CUST_NUM").getString());
							PointEncashFrame.this.masterDataSet.setString("CUST_NAME",
									PointEncashFrame.this.customerRecord.getField("CUST_NAME").getString());
							// Without brand control the balance comes from the customer. With it,
							// the balance is cleared and BRAND_ID is set again so its change
							// listener looks up that brand's balance.
							if (!PointEncashFrame.this.brandControl) {
								PointEncashFrame.this.masterDataSet.setBigDecimal("PNT_AVL",
										PointEncashFrame.this.customerRecord.getField("PNT_AVL").getNumber());
							} else {
								PointEncashFrame.this.masterDataSet.setAssignedNull("PNT_AVL");
								// Under brand control, the brand comes from the shop when
								// brandFromShop is set; otherwise it is the one already on the
								// master row.
								String brand = PointEncashFrame.this.brandFromShop ? PointEncashFrame.this.brandId
										: PointEncashFrame.this.masterDataSet.getString("BRAND_ID");
								// BRAND_ID is set to null before being set again so the change
								// listener fires even when the brand is unchanged.
								PointEncashFrame.this.masterDataSet.setAssignedNull("BRAND_ID");
								if (brand.length() > 0) {
									PointEncashFrame.this.masterDataSet.setString("BRAND_ID", brand);
								}
							}

							PointEncashFrame.this.updateActionStates();
							// Focus moves to the counter field when the counter panel is shown,
							// and otherwise straight to the product field.
							if (PointEncashFrame.this.counterPanel.isVisible()) {
								PointEncashFrame.this.counterNumField.requestFocusInWindow();
							} else {
								PointEncashFrame.this.productCodeField.requestFocusInWindow();
							}
						}

					}
				});
				PointEncashFrame.this.wireWorker.start();
			}

		}
	}

	/**
	 * Opens the brand frame so a brand can be picked by hand. A cancelled choice returns null,
	 * which leaves BRAND_ID as it was.
	 */
	@SuppressWarnings("serial")
	private class MasterDataSetBrandIdColumnCustomEditListener implements ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selected = null;
			if ((selected = (new BrandFrame()).select(PointEncashFrame.this, null, false)) != null) {
				Variant variant = new Variant(Variant.STRING);
				variant.setString(selected.getRecord(0).getField("BRAND_ID").getString());
				return variant;
			} else {
				return null;
			}
		}
	}

	@SuppressWarnings("serial")
	private class MasterDataSetBrandIdColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Under brand control, shows the customer's balance for the selected brand, or zero when
		 * the customer has none for it.
		 */
		public void changed(DataSet dataSet, Column column, Variant variant) {
			// Without brand control, or before any brand balances are loaded, the balance is left
			// as search set it.
			if (PointEncashFrame.this.brandControl && PointEncashFrame.this.brandDataSet.isOpen()) {
				DataRow row = new DataRow(PointEncashFrame.this.brandDataSet, "BRAND_ID");
				row.setString("BRAND_ID", dataSet.getString("BRAND_ID"));
				if (PointEncashFrame.this.brandDataSet.locate(row, Locate.FIRST)) {
					PointEncashFrame.this.masterDataSet.setBigDecimal("PNT_AVL",
							PointEncashFrame.this.brandDataSet.getBigDecimal("PNT_AVL"));
				} else {
					PointEncashFrame.this.masterDataSet.setBigDecimal("PNT_AVL", BigDecimal.ZERO);
				}
			}

		}
	}

	/**
	 * Home moves focus back to the card search field without clearing anything.
	 */
	@SuppressWarnings("serial")
	private class HomeAction extends AbstractAction {
		HomeAction() {
			super(DataModel.getDefault().getCaption("HOME"), null);
			this.putValue("ShortDescription", DataModel.getDefault().getCaption("HOME"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			PointEncashFrame.this.cardNumSearchField.requestFocusInWindow();
		}
	}

	@SuppressWarnings("serial")
	private class HelpAction extends AbstractAction {
		HelpAction() {
			super(DataModel.getDefault().getCaption("HELP"), null);
			this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader()
					.getResource("com/jalratro/workbench/resources/buttons/help.png")));
			this.putValue("ShortDescription", DataModel.getDefault().getCaption("HELP"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// Help opens only while no remote job is running.
			if (PointEncashFrame.this.wireWorker.isIdle()) {
				HelpManager.getDefault().showTopic(PointEncashFrame.this.getClass().getName());
			}
		}
	}

	@SuppressWarnings("serial")
	private class FunctionAction extends AbstractAction {
		FunctionAction() {
			super(DataModel.getDefault().getCaption("FUNCTION"), null);
			this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader()
					.getResource("com/jalratro/workbench/resources/buttons/functions.png")));
			this.putValue("ShortDescription", DataModel.getDefault().getCaption("FUNCTION"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// The popup opens just below the function button.
			PointEncashFrame.this.functionPopupMenu.show(PointEncashFrame.this.functionButton, 0, PointEncashFrame.this.functionButton.getHeight());
		}
	}

	@SuppressWarnings("serial")
	private class CustNumMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent event) {
			// Needs a double-click, a master row and a customer on that row. The view is opened
			// with key "CU" and the customer id and owner.
			if (event.getClickCount() >= 2
					&& PointEncashFrame.this.masterDataSet.getRowCount() > 0
					&& !PointEncashFrame.this.masterDataSet.isNull("CUST_ID")) {
				SysPersonnelHelper.showByKey(
						PointEncashFrame.this,
						"CU",
						new Object[] {
								PointEncashFrame.this.masterDataSet.getBigDecimal("CUST_ID"),
								PointEncashFrame.this.masterDataSet.getBigDecimal("CUST_OWNER_ID") });
			}

		}
	}

	/**
	 * Posts the bill. It checks required fields, fills the header, and asks for approval when the
	 * total exceeds the limit. It then sends the master, detail and UID deltas through the worker;
	 * the hook prints and resets.
	 */
	@SuppressWarnings("serial")
	private class EncashAction extends AbstractAction {
		EncashAction() {
			super(DataModel.getDefault().getCaption("ENCASH"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader()
						.getResource("com/jalratro/crosslink/customer/point/client/resources/buttons/encash.png")));
			}

			this.putValue("ShortDescription", DataModel.getDefault().getCaption("ENCASH"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				PointEncashFrame.this.checkRequiredFields();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(PointEncashFrame.this, e.getMessage(),
						PointEncashFrame.this.getTitle(), 0);
				return;
			}

			// The working fiscal date, not the shop's stored one, goes on the bill.
			PointEncashFrame.this.masterDataSet.setDate("FSCL_DATE",
					new java.sql.Date(PointEncashFrame.this.selectedFiscalDate.getTime()));
			// CARD_PSWD is the password from the last card read.
			PointEncashFrame.this.masterDataSet.setString("CARD_PSWD", PointEncashFrame.this.cardPswd);
			// PROGRESS is set to "EX" on every encash.
			PointEncashFrame.this.masterDataSet.setString("PROGRESS", "EX");
			// COUNTER_ID is set to its own value, which leaves the value unchanged.
			PointEncashFrame.this.masterDataSet.setBigDecimal("COUNTER_ID",
					PointEncashFrame.this.masterDataSet.getBigDecimal("COUNTER_ID"));
			PointEncashFrame.this.masterDataSet.setString("SHOP_TYPE", PointEncashFrame.this.shopType);
			// Posting the detail set first commits a line still being edited, so that line is
			// validated and counted in the total.
			PointEncashFrame.this.detailDataSet.post();
			// For example, lines with PNT 30 and 45 give a total of 75, and with a limit of 50 the
			// bill needs approval. A total of exactly 50 does not, because the test is strictly
			// greater.
			BigDecimal totalPnt = BigDecimal.ZERO;
			DataSetView view = PointEncashFrame.this.detailDataSet.cloneDataSetView();

			// A cloned view is used so totalling does not move the cursor of the detail set. A row
			// with a null PNT would throw here.
			for (int i = 0; i < view.rowCount(); ++i) {
				view.goToRow(i);
				totalPnt = totalPnt.add(view.getBigDecimal("PNT"));
			}

			boolean approveRequired = false;
			if (PointEncashFrame.this.approveLowerLimit != null
					&& totalPnt.compareTo(PointEncashFrame.this.approveLowerLimit) > 0) {
				approveRequired = true;
			}

			PointEncashFrame.this.masterDataSet.setString("APV_REQD", BoolStr.getString(approveRequired));
			// An approver already on the master row, for example one set through OtaSelectAction,
			// skips the sign-in below.
			if (approveRequired && PointEncashFrame.this.masterDataSet.isNull("APVR_ID")) {
				Record approver = null;
				// A user without the approve right must have another user sign in, and that user
				// must hold the approve right; cancelling the dialog stops the encash.
				if (!PointEncashFrame.this.approveAllowed) {
					approver = SysUserValidateDialog.validate(PointEncashFrame.this);
					if (approver == null) {
						return;
					}

					VariantHolder errorHolder = new VariantHolder();
					if (!SysUserPaHelper.validate(
							new BigDecimal[] {
									approver.getField("USER_ID").getNumber(),
									(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID") },
							"POINT_ENCASH_BILL_APPROVE",
							Global.UNKNOWN_ID, errorHolder)) {
						throw new RuntimeException((String) errorHolder.value);
					}
				}

				// A user with the approve right approves the bill with their own session id, user
				// number and password.
				if (PointEncashFrame.this.approveAllowed) {
					PointEncashFrame.this.masterDataSet.setBigDecimal("APVR_ID",
							(BigDecimal) Consumer.getDefaultConsumer().getEnv("USER_ID"));
					PointEncashFrame.this.masterDataSet.setString("APVR_NUM",
							(String) Consumer.getDefaultConsumer().getEnv("USER_NUMBER"));
					PointEncashFrame.this.masterDataSet.setString("APVR_PSWD",
							(String) Consumer.getDefaultConsumer().getEnv("USER_PASSWORD"));
				} else {
					// Otherwise, the id, number and password of the user who signed in are stored.
					PointEncashFrame.this.masterDataSet.setBigDecimal("APVR_ID",
							approver.getField("USER_ID").getNumber());
					PointEncashFrame.this.masterDataSet.setString("APVR_NUM",
							approver.getField("USER_NUM").getString());
					PointEncashFrame.this.masterDataSet.setString("APVR_PSWD",
							approver.getField("USER_PSWD").getString());
				}
			}

			// The header is posted before the worker reads it, so all three sets are posted when
			// they are turned into deltas.
			PointEncashFrame.this.masterDataSet.post();
			PointEncashFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					PointEncashBill bill = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(PointEncashBill.class);
					VariantHolder errorHolder = new VariantHolder();
					// The delta set order is master, detail, UID; the hook reads the returned
					// deltas in the same order.
					DeltaRecordSet[] deltaSets = new DeltaRecordSet[] { new DeltaRecordSet(),
							new DeltaRecordSet(),
							new DeltaRecordSet() };
					DataSetHelper.saveToDeltaRecordSet(PointEncashFrame.this.masterDataSet, deltaSets[0], false, false);
					DataSetHelper.saveToDeltaRecordSet(PointEncashFrame.this.detailDataSet, deltaSets[1], false, false);
					DataSetHelper.saveToDeltaRecordSet(PointEncashFrame.this.uidDataSet, deltaSets[2], false, false);
					VariantHolder resultHolder = new VariantHolder();
					VariantHolder keyHolder = new VariantHolder();
					// On failure, the server's message becomes the exception text.
					if (!bill.add(null, deltaSets, keyHolder, resultHolder, errorHolder)) {
						throw new Exception((String) errorHolder.value);
					} else {
						// Slot 1 of the returned key holds the new bill number, which is kept for
						// reprint-last.
						PointEncashFrame.this.lastBillNum = (String) ((Object[]) keyHolder.value)[1];
						return resultHolder.value;
					}
				}
			});
			PointEncashFrame.this.wireWorker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(Object result) {
					JOptionPane.showMessageDialog(PointEncashFrame.this,
							DataModel.getDefault().getSentence("MSG_DONE"),
							PointEncashFrame.this.getTitle(), 1);
					// The card field is cleared for the next customer.
					PointEncashFrame.this.cardNumSearchField.setText("");
					// A new master row is inserted and the hierarchy is reselected before
					// backfilling, in that order, because backfill writes the server's values into
					// it.
					PointEncashFrame.this.masterDataSet.insertRow(false);
					if (PointEncashFrame.this.unitHierComboBox.getModel().getSize() > 0) {
						PointEncashFrame.this.unitHierComboBox.setSelectedIndex(-1);
						PointEncashFrame.this.unitHierComboBox.setSelectedIndex(0);
					}

					DeltaRecordSet masterDelta = ((DeltaRecordSet[]) result)[0];
					DeltaRecordSet detailDelta = ((DeltaRecordSet[]) result)[1];
					DeltaRecordSet uidDelta = ((DeltaRecordSet[]) result)[2];
					// Backfill writes the values the server returned into the rows that were sent.
					DataSetHelper.backfillFromDeltaRecordSet(PointEncashFrame.this.masterDataSet, masterDelta);
					DataSetHelper.backfillFromDeltaRecordSet(PointEncashFrame.this.detailDataSet, detailDelta);
					DataSetHelper.backfillFromDeltaRecordSet(PointEncashFrame.this.uidDataSet, uidDelta);
					PointEncashFrame.this.masterDataSet.setString("PEB_NUM", PointEncashFrame.this.lastBillNum);
					// mergeChanges marks the backfilled rows as unchanged, so the data sets match
					// the saved bill before it is printed.
					PointEncashFrame.this.masterDataSet.mergeChanges(true);
					PointEncashFrame.this.detailDataSet.mergeChanges(true);
					PointEncashFrame.this.uidDataSet.mergeChanges(true);
					// The bill is printed only when the print box is checked; the form is cleared
					// either way.
					if (PointEncashFrame.this.printCheckBox.isSelected()) {
						PointEncashFrame.this.printBill();
					}

					// resetForm empties all three sets after printing, so the next customer starts
					// with an empty bill.
					PointEncashFrame.this.resetForm();
				}
			});
			PointEncashFrame.this.wireWorker.start();
		}
	}

	@SuppressWarnings("serial")
	private class PrintSwitchAction extends AbstractAction {
		PrintSwitchAction() {
			super(DataModel.getDefault().getCaption("PRINT"), null);
			this.putValue("ShortDescription", DataModel.getDefault().getCaption("PRINT"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// The switch is toggled here only for hot keys; a click on the check box has already
			// toggled it.
			if (event.getSource() != PointEncashFrame.this.printCheckBox) {
				PointEncashFrame.this.printCheckBox.setSelected(!PointEncashFrame.this.printCheckBox.isSelected());
			}

		}
	}

	/**
	 * Shows or hides the hot-key prompt panel. When invoked by a hot key, it first toggles the
	 * hint box.
	 */
	@SuppressWarnings("serial")
	private class HintSwitchAction extends AbstractAction {
		public HintSwitchAction() {
			super(DataModel.getDefault().getCaption("PROMPT"), null);
			this.putValue("ShortDescription", DataModel.getDefault().getCaption("PROMPT"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (event.getSource() != PointEncashFrame.this.hintCheckBox) {
				PointEncashFrame.this.hintCheckBox.setSelected(!PointEncashFrame.this.hintCheckBox.isSelected());
			}

			PointEncashFrame.this.promptPanel.setVisible(PointEncashFrame.this.hintCheckBox.isSelected());
		}
	}

	@SuppressWarnings("serial")
	private class ResetAction extends AbstractAction {
		ResetAction() {
			super(DataModel.getDefault().getCaption("RESET"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/reset.png")));
			}

			this.putValue("ShortDescription", DataModel.getDefault().getCaption("RESET"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			PointEncashFrame.this.resetForm();
		}
	}

	/**
	 * Reloads and reprints the bill last posted from this frame. It is enabled only once
	 * lastBillNum is set.
	 */
	@SuppressWarnings("serial")
	private class ReprintLastAction extends AbstractAction {
		ReprintLastAction() {
			super(DataModel.getDefault().getCaption("REPRINT_LAST"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/reprintLast.png")));
			}

			this.putValue("ShortDescription", DataModel.getDefault().getCaption("REPRINT_LAST"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (PointEncashFrame.this.wireWorker.isIdle()) {
				PointEncashFrame.this.loadBill(PointEncashFrame.this.lastBillNum);
			}

		}
	}

	@SuppressWarnings("serial")
	private class ReprintAction extends AbstractAction {
		ReprintAction() {
			super(DataModel.getDefault().getCaption("REPRINT"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/reprint.png")));
			}

			this.putValue("ShortDescription", DataModel.getDefault().getCaption("REPRINT"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (PointEncashFrame.this.wireWorker.isIdle()) {
				// Builds an AND filter on shop, document date and EFFECTIVE "T" for the
				// bill-number dialog, then loads and prints the chosen bill through loadBill.
				ConditionTree tree = new ConditionTree();
				tree.setRoot(new ConditionJointNode("AND"));
				ConditionLeafNode shopNode = new ConditionLeafNode("SHOP_ID", 1, "=");
				shopNode.setNumber(PointEncashFrame.this.shopId);
				tree.addChildLast(tree.getRoot(), shopNode);
				ConditionLeafNode dateNode = new ConditionLeafNode("DOC_DATE", 11, "=");
				// Lists only today's effective bills of this shop, using the server's date.
				dateNode.setDate(new Date((new Date()).getTime() - PointEncashFrame.this.timeOffset));
				tree.addChildLast(tree.getRoot(), dateNode);
				ConditionLeafNode effectiveNode = new ConditionLeafNode("EFFECTIVE", 22, "=");
				effectiveNode.setString("T");
				tree.addChildLast(tree.getRoot(), effectiveNode);
				String billNum = DocNumberInputDialog.input(PointEncashFrame.this, "PEB", "PEB_NUM", tree);
				// An empty result means the dialog was cancelled.
				if (billNum.length() > 0) {
					PointEncashFrame.this.loadBill(billNum);
				}

			}
		}
	}

	/**
	 * The QTY and UNIT_PNT listeners both delegate to calcPnt.
	 */
	@SuppressWarnings("serial")
	private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant variant) {
			PointEncashFrame.this.calcPnt(column);
		}
	}

	@SuppressWarnings("serial")
	private class DetailDataSetUnitPntColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant variant) {
			PointEncashFrame.this.calcPnt(column);
		}
	}

	/**
	 * Resolves a typed or chosen line counter number to COUNTER_ID and COUNTER_NAME, and checks
	 * that the counter's parent shop is this shop.
	 */
	@SuppressWarnings("serial")
	private class DetailDataSetCounterNumColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant variant) {
			// An empty counter number clears the counter. A number the user types is looked up,
			// unless it matches the last record chosen in the dialog.
			if (variant.getString().length() == 0) {
				variant.setNull(1);
				dataSet.setAssignedNull("COUNTER_ID");
				dataSet.setAssignedNull("COUNTER_NAME");
			} else {
				if (PointEncashFrame.this.counterShopRecord == null
						|| !PointEncashFrame.this.counterShopRecord.getField("SHOP_NUM").getString().equals(variant.getString())) {
					// The counter is looked up as a shop, by its number and the session owner. Its
					// PARN_SHOP_ID names the shop it belongs to.
					Shop shop = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Shop.class);
					BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
					VariantHolder dataHolder = new VariantHolder();
					RecordSet[] shopSets = new RecordSet[4];
					shopSets[0] = new TransientRecordSet();
					dataHolder.value = shopSets;
					VariantHolder errorHolder = new VariantHolder();

					try {
						if (!shop.get(new Object[] { variant.getString(), ownerId }, dataHolder, errorHolder)) {
							throw new Exception((String) errorHolder.value);
						}

						PointEncashFrame.this.counterShopRecord = ((RecordSet[]) dataHolder.value)[0].getRecord(0);
					} catch (Exception e) {
						// A failed lookup is rethrown as a DataAwareException bound to this
						// column, so the typed number is refused.
						throw new DataAwareException(1004, e.getMessage(), column);
					}
				}

				// A counter belonging to another shop is rejected by blanking the fields rather
				// than by an exception.
				if (PointEncashFrame.this.counterShopRecord.getField("PARN_SHOP_ID").getNumber()
						.compareTo(PointEncashFrame.this.shopId) != 0) {
					// For example, with shopId 100, a counter whose PARN_SHOP_ID is 100 is
					// accepted, and one whose PARN_SHOP_ID is 200 is blanked out after the
					// message.
					JOptionPane.showMessageDialog(PointEncashFrame.this, PointEncashFrame.resourceBundle.getString("MSG_COUNTER_IS_NOT_BELONG_TO_SHOP"),
							PointEncashFrame.this.getTitle(), 1);
					dataSet.setBigDecimal("COUNTER_ID", null);
					dataSet.setString("COUNTER_NUM", "");
					dataSet.setString("COUNTER_NAME", "");
				} else {
					dataSet.setBigDecimal("COUNTER_ID", PointEncashFrame.this.counterShopRecord.getField("SHOP_ID").getNumber());
					dataSet.setString("COUNTER_NAME", PointEncashFrame.this.counterShopRecord.getField("SHOP_NAME").getString());
				}

				// The cached record is dropped after every use, so the next edit looks the counter
				// up again.
				PointEncashFrame.this.counterShopRecord = null;
			}

		}
	}

	/**
	 * Opens the counter dialog for a line, limited to this shop. The chosen record is kept so the
	 * following validate skips the remote lookup.
	 */
	@SuppressWarnings("serial")
	private class DetailDataSetCounterNumColumnCustomEditListener implements ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selected = null;
			if ((selected = MallCounterSelectDialog.select(PointEncashFrame.this, PointEncashFrame.this.shopId, null, false, true)) != null) {
				PointEncashFrame.this.counterShopRecord = selected.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(PointEncashFrame.this.counterShopRecord.getField("SHOP_NUM").getString());
				return variant;
			} else {
				return null;
			}
		}
	}

	/**
	 * Fills in the customer number only; the search runs when Enter is pressed in the field or the
	 * search action is used.
	 */
	@SuppressWarnings("serial")
	private class CustNumSearchButtonActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			RecordSet selected = null;
			if ((selected = CustomerSelectDialog.select(PointEncashFrame.this, null, false, false)) != null) {
				PointEncashFrame.this.custNumSearchField.setText(selected.getRecord(0).getField("CUST_NUM").getString());
			}

		}
	}

	@SuppressWarnings("serial")
	private class CustNumSearchFieldKeyListener extends KeyAdapter {
		@Override
		public void keyTyped(KeyEvent event) {
			// Enter in an empty customer field does nothing.
			if (event.getKeyChar() == '\n' && PointEncashFrame.this.custNumSearchField.getText().length() > 0) {
				PointEncashFrame.this.searchAction.actionPerformed(null);
			}

		}
	}

	@SuppressWarnings("serial")
	private class DetailClearAction extends AbstractAction {
		DetailClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}

			this.putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// Removes every line and every UID row; the data change listener then refreshes the
			// action states.
			PointEncashFrame.this.detailDataSet.deleteAllRows();
			PointEncashFrame.this.uidDataSet.deleteAllRows();
		}
	}

	@SuppressWarnings("serial")
	private class DetailRemarkAction extends AbstractAction {
		public DetailRemarkAction() {
			super(PointEncashFrame.resourceBundle.getString("ACT_DETAIL_REMARK"));
			this.putValue("ShortDescription", PointEncashFrame.resourceBundle.getString("ACT_B_DETAIL_REMARK"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (PointEncashFrame.this.wireWorker.isIdle()) {
				String remarks = null;
				// The dialog edits the current line's remarks; a null result means it was
				// cancelled.
				if ((remarks = FieldInputDialog.input(PointEncashFrame.this, "PEB_DTL.REMARKS", PointEncashFrame.this.detailDataSet
						.getString("REMARKS"), CharacterCase.normal, PointEncashFrame.this.detailDataSet.getColumn("REMARKS").getPrecision(), null)) != null) {
					PointEncashFrame.this.detailDataSet.setString("REMARKS", remarks);
				}

			}
		}
	}

	@SuppressWarnings("serial")
	private class RemarkAction extends AbstractAction {
		public RemarkAction() {
			super(PointEncashFrame.resourceBundle.getString("ACT_REMARK"));
			this.putValue("ShortDescription", PointEncashFrame.resourceBundle.getString("ACT_B_REMARK"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (PointEncashFrame.this.wireWorker.isIdle()) {
				String remarks;
				if ((remarks = AreaInputDialog.input(PointEncashFrame.this, "PEB.REMARKS",
						PointEncashFrame.this.masterDataSet.getString("REMARKS"),
						PointEncashFrame.this.masterDataSet.getColumn("REMARKS").getPrecision())) != null) {
					PointEncashFrame.this.masterDataSet.setString("REMARKS", remarks);
					// The panel is shown only when there are remarks, so clearing them hides it
					// again.
					PointEncashFrame.this.remarksPanel.setVisible(remarks.length() > 0);
				}
			}
		}
	}

	@SuppressWarnings("serial")
	private class DetailDataSetDataChangeListener extends DataChangeAdapter {
		public void dataChanged(DataChangeEvent event) {
			// Event ID 3 is skipped. All other data changes refresh the action states.
			if (event.getID() != 3) {
				PointEncashFrame.this.updateActionStates();
			}
		}
	}

	/**
	 * Validates rows on add and update, refreshes the actions on modify, applies the counter
	 * default on insert, and shows the counter panel again on delete.
	 */
	@SuppressWarnings("serial")
	private class DetailDataSetEditListener extends EditAdapter {
		public void adding(DataSet dataSet, ReadWriteRow row) throws Exception {
			PointEncashFrame.this.validateDetailRow(dataSet, row);
		}

		public void updating(DataSet dataSet, ReadWriteRow row, ReadRow originalRow) throws Exception {
			PointEncashFrame.this.validateDetailRow(dataSet, row);
		}

		public void modifying(DataSet dataSet) {
			PointEncashFrame.this.updateActionStates();
		}

		public void inserted(DataSet dataSet) {
			if (PointEncashFrame.this.shopType != null && PointEncashFrame.this.shopType.equals("ML")) {
				if (!PointEncashFrame.this.masterDataSet.isNull("COUNTER_NUM")
						&& PointEncashFrame.this.masterDataSet.getString("COUNTER_NUM").trim().length() > 0) {
					// In an ML shop, a new line takes the counter set on the master row, and the
					// counter column is locked. Without such a counter the column is editable.
					// setEditable acts on the whole column, so the lock covers every line, not
					// only the new one.
					dataSet.setString("COUNTER_NUM", PointEncashFrame.this.masterDataSet.getString("COUNTER_NUM"));
					dataSet.getColumn("COUNTER_NUM").setEditable(false);
				} else {
					dataSet.getColumn("COUNTER_NUM").setEditable(true);
				}
			}

		}

		public void deleted(DataSet dataSet) {
			// The counter panel is shown again for mall shops once the last row is gone.
			if (PointEncashFrame.this.detailDataSet.rowCount() == 0 && PointEncashFrame.this.shopType != null
					&& PointEncashFrame.this.shopType.equals("ML")) {
				PointEncashFrame.this.counterPanel.setVisible(true);
			}

		}
	}

	@SuppressWarnings("serial")
	private class DetailDeleteAction extends AbstractAction {
		DetailDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}

			this.putValue("ShortDescription", PointEncashFrame.resourceBundle.getString("ACT_B_DELETE_LINE"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// Before deleting a UID line, the UIDs of the same product whose quantity sign matches
			// the line are collected. After the row is deleted, each one is removed, or its
			// quantity is reduced when only part of it belonged to the line.
			RecordSet removedUids = null;
			if (PointEncashFrame.this.uidAdopted || PointEncashFrame.this.uidEnabled) {
				RecordSet uidSet = new RecordSet(PointEncashFrame.this.uidRecordFormat);
				// lineQty is read before the row is deleted; its sign decides which UID rows
				// belong to the line.
				BigDecimal lineQty = PointEncashFrame.this.detailDataSet.getBigDecimal("QTY");
				if (BoolStr.getBoolean(PointEncashFrame.this.detailDataSet.getString("UID_ADOPTED"))) {
					BigDecimal uidQty = BigDecimal.ZERO;
					uidSet.clear();
					PointEncashFrame.this.uidDataSet.first();
					// One DataRow buffer is reused to copy each matching UID row into the record
					// set.
					DataRow uidRow = new DataRow(PointEncashFrame.this.uidDataSet);

					while (PointEncashFrame.this.uidDataSet.inBounds()) {
						// For example, deleting a line of product 5 with QTY 2 collects every UID
						// row of product 5 that has a positive quantity, and adds their quantities
						// into uidQty.
						if (PointEncashFrame.this.uidDataSet.getBigDecimal("PROD_ID")
								.compareTo(PointEncashFrame.this.detailDataSet.getBigDecimal("PROD_ID")) == 0
								&& lineQty.signum() == PointEncashFrame.this.uidDataSet.getBigDecimal("QTY").signum()) {
							Record record = uidSet.append();
							PointEncashFrame.this.uidDataSet.getDataRow(uidRow);
							DataSetHelper.saveRowToRecord(uidRow, record);
							record.post();
							uidQty = uidQty.add(PointEncashFrame.this.uidDataSet.getBigDecimal("QTY"));
						}

						PointEncashFrame.this.uidDataSet.next();
					}

					removedUids = uidSet;
				}
			}

			// deleteRow removes the current detail row, the one the table cursor is on.
			PointEncashFrame.this.detailDataSet.deleteRow();
			if (removedUids != null) {
				DataRow locateRow = new DataRow(PointEncashFrame.this.uidDataSet, "PROD_UID");

				for (int i = 0; i < removedUids.recordCount(); ++i) {
					locateRow.setString("PROD_UID", removedUids.getRecord(i).getField("PROD_UID").getString());
					if (PointEncashFrame.this.uidDataSet.locate(locateRow, Locate.FIRST)) {
						if (PointEncashFrame.this.uidDataSet.getBigDecimal("QTY")
								.compareTo(removedUids.getRecord(i).getField("QTY").getNumber()) == 0) {
							PointEncashFrame.this.uidDataSet.deleteRow();
						} else {
							PointEncashFrame.this.uidDataSet.setBigDecimal("QTY", PointEncashFrame.this.uidDataSet.getBigDecimal("QTY").subtract(removedUids.getRecord(i).getField("QTY").getNumber()));
							PointEncashFrame.this.uidDataSet.post();
						}
					}
				}
			}

			PointEncashFrame.this.updateActionStates();
		}
	}

	/**
	 * The same dialog as for a line counter, used for the master COUNTER_NUM column.
	 */
	@SuppressWarnings("serial")
	private class MasterDataSetCounterNumColumnCustomEditListener implements ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet selected = null;
			if ((selected = MallCounterSelectDialog.select(PointEncashFrame.this, PointEncashFrame.this.shopId, null, false, true)) != null) {
				PointEncashFrame.this.counterShopRecord = selected.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(PointEncashFrame.this.counterShopRecord.getField("SHOP_NUM").getString());
				return variant;
			} else {
				return null;
			}
		}
	}

	/**
	 * Applies the same rules as the line counter listener to the master row. The master
	 * COUNTER_NUM is what the detail insert listener copies into new ML lines.
	 */
	@SuppressWarnings("serial")
	private class MasterDataSetCounterNumColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant variant) {
			if (variant.getString().length() == 0) {
				variant.setNull(1);
				dataSet.setAssignedNull("COUNTER_ID");
				dataSet.setAssignedNull("COUNTER_NAME");
			} else {
				if (PointEncashFrame.this.counterShopRecord == null
						|| !PointEncashFrame.this.counterShopRecord.getField("SHOP_NUM").getString().equals(variant.getString())) {
					Shop shop = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Shop.class);
					BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
					VariantHolder dataHolder = new VariantHolder();
					RecordSet[] shopSets = new RecordSet[4];
					shopSets[0] = new TransientRecordSet();
					dataHolder.value = shopSets;
					VariantHolder errorHolder = new VariantHolder();

					try {
						if (!shop.get(new Object[] { variant.getString(), ownerId }, dataHolder, errorHolder)) {
							throw new Exception((String) errorHolder.value);
						}

						PointEncashFrame.this.counterShopRecord = ((RecordSet[]) dataHolder.value)[0].getRecord(0);
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(), column);
					}
				}

				if (PointEncashFrame.this.counterShopRecord.getField("PARN_SHOP_ID").getNumber()
						.compareTo(PointEncashFrame.this.shopId) != 0) {
					JOptionPane.showMessageDialog(PointEncashFrame.this, PointEncashFrame.resourceBundle.getString("MSG_COUNTER_IS_NOT_BELONG_TO_SHOP"),
							PointEncashFrame.this.getTitle(), 1);
					dataSet.setBigDecimal("COUNTER_ID", null);
					dataSet.setString("COUNTER_NUM", "");
					dataSet.setString("COUNTER_NAME", "");
				} else {
					dataSet.setBigDecimal("COUNTER_ID", PointEncashFrame.this.counterShopRecord.getField("SHOP_ID").getNumber());
					dataSet.setString("COUNTER_NAME", PointEncashFrame.this.counterShopRecord.getField("SHOP_NAME").getString());
				}

				PointEncashFrame.this.counterShopRecord = null;
			}

		}
	}

	@SuppressWarnings("serial")
	private class InputDataSetCounterNumColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant variant) throws Exception {
			if (variant.getString().length() == 0) {
				variant.setNull(1);
				dataSet.setAssignedNull("COUNTER_ID");
				dataSet.setAssignedNull("COUNTER_NAME");
				// Unlike the detail and master listeners, this keeps counterShopRecord after
				// validation, so new detail lines take their counter from it.
				PointEncashFrame.this.counterShopRecord = null;
			} else {
				// A counter just chosen in the dialog is reused; any other number is looked up
				// again.
				if (PointEncashFrame.this.counterShopRecord == null
						|| !PointEncashFrame.this.counterShopRecord.getField("SHOP_NUM").getString().equals(variant.getString())) {
					Shop shop = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Shop.class);
					BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
					VariantHolder dataHolder = new VariantHolder();
					RecordSet[] shopSets = new RecordSet[4];
					shopSets[0] = new TransientRecordSet();
					dataHolder.value = shopSets;
					VariantHolder errorHolder = new VariantHolder();

					try {
						if (!shop.get(new Object[] { variant.getString(), ownerId }, dataHolder, errorHolder)) {
							throw new Exception((String) errorHolder.value);
						}

						PointEncashFrame.this.counterShopRecord = ((RecordSet[]) dataHolder.value)[0].getRecord(0);
					} catch (Exception e) {
						throw new DataAwareException(1004, e.getMessage(), column);
					}
				}

				if (PointEncashFrame.this.counterShopRecord.getField("PARN_SHOP_ID").getNumber()
						.compareTo(PointEncashFrame.this.shopId) != 0) {
					JOptionPane.showMessageDialog(PointEncashFrame.this, PointEncashFrame.resourceBundle.getString("MSG_COUNTER_IS_NOT_BELONG_TO_SHOP"),
							PointEncashFrame.this.getTitle(), 1);
					dataSet.setBigDecimal("COUNTER_ID", null);
					dataSet.setString("COUNTER_NUM", "");
					dataSet.setString("COUNTER_NAME", "");
				} else {
					// The accepted counter stays in counterShopRecord. The product key handler
					// copies its id, number and name into each new ML line.
					dataSet.setBigDecimal("COUNTER_ID", PointEncashFrame.this.counterShopRecord.getField("SHOP_ID").getNumber());
					dataSet.setString("COUNTER_NAME", PointEncashFrame.this.counterShopRecord.getField("SHOP_NAME").getString());
				}

			}
		}
	}

	@SuppressWarnings("serial")
	private class InputDataSetCounterNumColumnCustomEditListener implements ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet dataSet, Column column) {
			ConditionTree tree = new ConditionTree();
			ConditionLeafNode statusNode = new ConditionLeafNode("SHOP_STATUS", 22, "=");
			statusNode.setString("A");
			// Only counters with status "A" are offered in this dialog.
			tree.setRoot(statusNode);
			RecordSet selected = null;
			if ((selected = MallCounterSelectDialog.select(PointEncashFrame.this, PointEncashFrame.this.shopId, tree, false, true)) != null) {
				PointEncashFrame.this.counterShopRecord = selected.getRecord(0);
				Variant variant = new Variant(Variant.STRING);
				variant.setString(PointEncashFrame.this.counterShopRecord.getField("SHOP_NUM").getString());
				return variant;
			} else {
				return null;
			}
		}
	}

	/**
	 * Opens the gift product search, limited to the product classes that are valid gifts for this
	 * owner and shop.
	 */
	@SuppressWarnings("serial")
	private class ProdCodeInputButtonActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			Gift gift = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Gift.class);
			VariantHolder errorHolder = new VariantHolder();
			VariantHolder giftHolder = new VariantHolder();
			giftHolder.value = new TransientRecordSet();
			ConditionTree tree;

			try {
				if (!gift.listValid((BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
						PointEncashFrame.this.shopId, giftHolder, errorHolder)) {
					throw new RuntimeException((String) errorHolder.value);
				}

				RecordSet gifts = (RecordSet) giftHolder.value;
				tree = new ConditionTree();
				tree.setRoot(new ConditionJointNode("AND"));
				ConditionLeafNode leafNode;
				// The selection dialog is limited to valid gift classes. With none, the condition
				// PROD_CLS_ID != PROD_CLS_ID matches no rows.
				if (gifts.recordCount() > 0) {
					ConditionJointNode orNode = new ConditionJointNode("OR");
					tree.addChildFirst(tree.getRoot(), orNode);

					for (int i = 0; i < gifts.recordCount(); ++i) {
						leafNode = new ConditionLeafNode("PROD_CLS_ID", 1, "=");
						leafNode.setNumber(gifts.getRecord(i).getField("GIFT_ID").getNumber());
						// For example, with valid gifts 7 and 9 the tree becomes
						// AND(OR(PROD_CLS_ID = 9, PROD_CLS_ID = 7)). addChildFirst puts each new
						// leaf before the earlier ones.
						tree.addChildFirst(orNode, leafNode);
					}
				} else {
					leafNode = new ConditionLeafNode("PROD_CLS_ID", 101, "!=");
					leafNode.setExpression("PROD_CLS_ID");
					tree.addChildLast(tree.getRoot(), leafNode);
				}
			} catch (RemoteException e) {
				throw new RuntimeException(e.getMessage());
			}

			// Only active products are offered.
			HashMap fixedConditions = new HashMap();
			fixedConditions.put("ACTIVE", "T");
			HashMap inputConditions = null;
			String text = PointEncashFrame.this.productCodeField.getText();
			// A trailing '/' makes the text before it an input-code filter. For example, "AB/"
			// searches with INPUT_CODE "AB".
			if (text.length() > 0 && text.charAt(text.length() - 1) == '/') {
				inputConditions = new HashMap();
				inputConditions.put("INPUT_CODE", text.substring(0, text.length() - 1));
			}

			RecordSet selected = null;
			if ((selected = ProductSelectDialog.selectEr(PointEncashFrame.this, "GIFT", fixedConditions, tree, inputConditions, false, false)) != null) {
				// The chosen code is placed in the product field, and pressing Enter then adds it
				// as a line.
				PointEncashFrame.this.productCodeField.requestFocusInWindow();
				PointEncashFrame.this.productCodeField.setText(selected.getRecord(0).getField("PROD_CODE").getString());
			}

		}
	}

	/**
	 * Copies the chosen hierarchy and its root unit into the master row, in the same way resetForm
	 * does.
	 */
	@SuppressWarnings("serial")
	private class UnitHierNameSearchComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			// A cleared selection, as from setSelectedIndex(-1), is ignored.
			if (PointEncashFrame.this.unitHierComboBox.getSelectedItem() == null) {
				return;
			}

			// The code is read from the combo box rather than from the event, so every event of a
			// change sees the new selection.
			String code = (String) ((CodeValue) PointEncashFrame.this.unitHierComboBox.getSelectedItem()).code;

			try {
				if (code == null || code.toString().length() <= 0) {
					PointEncashFrame.this.masterDataSet.setAssignedNull("UNIT_HIER_ID");
					PointEncashFrame.this.masterDataSet.setBigDecimal("CUST_OWNER_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
				} else {
					DataRow row = new DataRow(PointEncashFrame.this.unitHierDataSet, "UNIT_HIER_ID");
					row.setString("UNIT_HIER_ID", code);
					PointEncashFrame.this.unitHierDataSet.locate(row, Locate.FIRST);
					PointEncashFrame.this.masterDataSet.setString("UNIT_HIER_ID", PointEncashFrame.this.unitHierDataSet.getString("UNIT_HIER_ID"));
					PointEncashFrame.this.masterDataSet.setBigDecimal("CUST_OWNER_ID", PointEncashFrame.this.unitHierDataSet.getBigDecimal("ROOT_UNIT_ID"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@SuppressWarnings("serial")
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		@Override
		public void internalFrameOpened(InternalFrameEvent event) {
			if (!PointEncashFrame.this.firstOpen) {
				return;
			}

			// The detail rows are sorted by PROD_CODE once, on the first open only, because later
			// openings return early on firstOpen.
			PointEncashFrame.this.detailDataSet.setSort(new SortDescriptor("UIDX$", new String[] { "PROD_CODE" }, new boolean[1], Locale.getDefault().toString(), 3));
			PointEncashFrame.this.wireWorker.attachDesktop(PointEncashFrame.this.getTitle(), 3, PointEncashFrame.this.inputLeftPanel,
					new Component[] { PointEncashFrame.this.mainToolBar,
							PointEncashFrame.this.mainPanel });
			PointEncashFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					// The shop settings load runs on the worker thread; the hook receives its
					// record sets.
					return PointEncashFrame.this.loadShopSettings();
				}
			});
			PointEncashFrame.this.wireWorker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(Object result) {
					// The hook, corrector and resumer are cleared before the later workers run, so
					// a failed search or encash does not close the frame.
					PointEncashFrame.this.wireWorker.setHook(null);
					PointEncashFrame.this.wireWorker.setCorrector(null);
					PointEncashFrame.this.wireWorker.setResumer(null);
					// firstOpen turns false only here, after a successful load.
					PointEncashFrame.this.firstOpen = false;
					PointEncashFrame.this.showInitialData(result);
					PointEncashFrame.this.updateActionStates();
					if (!PointEncashFrame.this.encashAllowed) {
						// The frame is closed through event 25550 when the user lacks the
						// POINT_ENCASH right; the corrector and resumer fire the same event when
						// loading fails or is abandoned.
						PointEncashFrame.this.fireInternalFrameEvent(25550);
					}

				}
			});
			PointEncashFrame.this.wireWorker.setCorrector(new WireWorker.Corrector() {
				@Override
				public void correct(Throwable e) {
					PointEncashFrame.this.fireInternalFrameEvent(25550);
				}
			});
			PointEncashFrame.this.wireWorker.setResumer(new WireWorker.Resumer() {
				@Override
				public void resume() {
					PointEncashFrame.this.fireInternalFrameEvent(25550);
				}
			});
			PointEncashFrame.this.wireWorker.start();
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent event) {
			// The running job is interrupted before the frame is disposed.
			PointEncashFrame.this.wireWorker.interrupt();
			PointEncashFrame.this.dispose();
		}

		@Override
		public void internalFrameClosed(InternalFrameEvent event) {
			// The toolbar array is always empty, so only the key maps are unbound here.
			JToolBar[] toolBars;
			int count = (toolBars = new JToolBar[0]).length;

			for (int i = 0; i < count; ++i) {
				JToolBar toolBar = toolBars[i];
				Container ancestor = toolBar.getTopLevelAncestor();
				if (ancestor instanceof Window) {
					((Window) ancestor).dispose();
				}
			}

			PointEncashFrame.this.unbindKeyMaps();
		}

		@Override
		public void internalFrameActivated(InternalFrameEvent event) {
			PointEncashFrame.this.floatingKeypadEnabled = FloatingKeypad.isEnabled();
			// The floating keypad is hidden while the built-in keypad is visible. The original
			// setting is restored when the frame is deactivated.
			FloatingKeypad.setEnabled(PointEncashFrame.this.floatingKeypadEnabled && !PointEncashFrame.this.keypadPanel.isVisible());
			// Hot keys are bound only while this frame is active.
			PointEncashFrame.this.bindKeyMaps();
		}

		@Override
		public void internalFrameDeactivated(InternalFrameEvent event) {
			FloatingKeypad.setEnabled(PointEncashFrame.this.floatingKeypadEnabled);
			PointEncashFrame.this.unbindKeyMaps();
		}
	}

	/**
	 * Handles Enter in the product field, which serves as the main input line of the desk.
	 */
	@SuppressWarnings("serial")
	private class ProdCodeInputFieldKeyAdapter extends KeyAdapter {
		@Override
		public void keyTyped(KeyEvent event) {
			if (event.getKeyChar() == '\n') {
				String input = PointEncashFrame.this.productCodeField.getText().trim();
				// Enter on an empty field with lines present triggers encash. "+n", "-n" and "=n"
				// change the current line's quantity. Text ending in '/' opens the product search.
				// Other text adds a product, or adds one to a matching line.
				if (input.length() != 0 || PointEncashFrame.this.detailDataSet.getRowCount() != 0) {
					if (input.length() == 0 && PointEncashFrame.this.detailDataSet.getRowCount() > 0) {
						// doClick goes through the encash button, so nothing happens while encash
						// is disabled.
						PointEncashFrame.this.encashButton.doClick();
						return;
					} else if (input.startsWith("+") || input.startsWith("-") || input.startsWith("=")) {
						// "+n", "-n" and "=n" adjust or set the quantity of the current line
						BigDecimal newQty = BigDecimal.ZERO;
						BigDecimal amount;
						try {
							// For example, on a line with QTY 3, "+2" gives 5, "-1" gives 2 and
							// "=4" gives 4, while "+x" is ignored.
							amount = new BigDecimal(input.substring(1));
							// The sign is dropped, so "-5" and "--5" both subtract 5. Unparsable
							// text or zero does nothing.
							if (amount.compareTo(BigDecimal.ZERO) < 0) {
								amount = amount.negate();
							}
						} catch (Exception e) {
							return;
						}

						if (PointEncashFrame.this.detailDataSet.rowCount() == 0 || amount.compareTo(BigDecimal.ZERO) == 0) {
							return;
						}

						// Quantities of UID lines are not changed this way, because their quantity
						// follows the scanned UIDs.
						if ((PointEncashFrame.this.uidAdopted || PointEncashFrame.this.uidEnabled)
								&& BoolStr.getBoolean(PointEncashFrame.this.detailDataSet.getString("UID_ADOPTED"))) {
							return;
						}

						if (input.startsWith("=")) {
							newQty = amount;
						} else if (input.startsWith("-")) {
							newQty = PointEncashFrame.this.detailDataSet.getBigDecimal("QTY").subtract(amount);
						} else {
							newQty = PointEncashFrame.this.detailDataSet.getBigDecimal("QTY").add(amount);
						}

						// Setting QTY fires the QTY listener, which recomputes the line's PNT.
						PointEncashFrame.this.detailDataSet.setBigDecimal("QTY", newQty);
					} else {
						if (PointEncashFrame.this.productCodeField.getText().charAt(PointEncashFrame.this.productCodeField.getText().length() - 1) == '/') {
							PointEncashFrame.this.productFindButton.doClick();
							return;
						}

						PointEncashFrame.this.productRecord = null;
						PointEncashFrame.this.lookupProduct();
						// A null productRecord here comes from an ignored duplicate UID or from a
						// code the UID service did not find. Either way the input is cleared and
						// nothing is added.
						if (PointEncashFrame.this.productRecord == null) {
							PointEncashFrame.this.productCodeField.setText("");
							return;
						}

						Record detailRecord = new Record(PointEncashFrame.this.detailRecordFormat);
						detailRecord.getField("PROD_ID").setNumber(PointEncashFrame.this.productRecord.getField("PROD_ID").getNumber());
						detailRecord.getField("PROD_CODE").setString(PointEncashFrame.this.productRecord.getField("PROD_CODE").getString());
						detailRecord.getField("PROD_NAME").setString(PointEncashFrame.this.productRecord.getField("PROD_NAME").getString());
						detailRecord.getField("UID_ADOPTED").setString(PointEncashFrame.this.productRecord.getField("UID_ADOPTED").getString());
						detailRecord.getField("QTY_DIGIT").setNumber(PointEncashFrame.this.productRecord.getField("QTY_DIGIT").getNumber());
						detailRecord.getField("COLOR_ID").setNumber(PointEncashFrame.this.productRecord.getField("COLOR_ID").getNumber());
						detailRecord.getField("SPEC_GRP_ID").setString(PointEncashFrame.this.productRecord.getField("SPEC_GRP_ID").getString());
						detailRecord.getField("SPEC_ID").setNumber(PointEncashFrame.this.productRecord.getField("SPEC_ID").getNumber());
						// A new line starts at quantity 1, with PNT equal to the gift's
						// PNT_NEEDED.
						detailRecord.getField("UNIT_PNT").setNumber(PointEncashFrame.this.giftRecord.getField("PNT_NEEDED").getNumber());
						detailRecord.getField("PNT").setNumber(PointEncashFrame.this.giftRecord.getField("PNT_NEEDED").getNumber());
						detailRecord.getField("QTY").setNumber(BigDecimal.ONE);
						// Line and row numbers follow the same max-plus-one rule that
						// validateDetailRow uses.
						if (detailRecord.getField("LINE_NUM").isNull()) {
							detailRecord.getField("LINE_NUM").setNumber(
									PointEncashFrame.this.detailDataSet.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
						}

						if (detailRecord.getField("ROW_NUM").isNull()) {
							detailRecord.getField("ROW_NUM").setNumber(
									PointEncashFrame.this.detailDataSet.getBigDecimal("MAX_ROW_NUM").add(new BigDecimal(1)));
						}

						// In ML shops, the line takes the counter held in counterShopRecord.
						if (PointEncashFrame.this.shopType.equals("ML") && PointEncashFrame.this.counterShopRecord != null) {
							detailRecord.getField("COUNTER_ID").setNumber(PointEncashFrame.this.counterShopRecord.getField("SHOP_ID").getNumber());
							detailRecord.getField("COUNTER_NUM").setString(PointEncashFrame.this.counterShopRecord.getField("SHOP_NUM").getString());
							detailRecord.getField("COUNTER_NAME").setString(PointEncashFrame.this.counterShopRecord.getField("SHOP_NAME").getString());
						}

						DataRow locateRow = null;
						if (PointEncashFrame.this.shopType.equals("ML")) {
							// In a mall shop, lines merge only when both counter and product
							// match; elsewhere, product alone decides.
							locateRow = new DataRow(PointEncashFrame.this.detailDataSet, new String[] { "COUNTER_ID", "PROD_ID" });
							// For example, in an ML shop, lines for gift 8 at counters 11 and 12
							// stay separate. Scanning gift 8 again at counter 11 raises only that
							// line's QTY, by one.
							locateRow.setBigDecimal("COUNTER_ID", detailRecord.getField("COUNTER_ID").getNumber());
						} else {
							locateRow = new DataRow(PointEncashFrame.this.detailDataSet, new String[] { "PROD_ID" });
						}

						locateRow.setBigDecimal("PROD_ID", detailRecord.getField("PROD_ID").getNumber());
						PointEncashFrame.this.detailDataSet.first();
						if (PointEncashFrame.this.detailDataSet.locate(locateRow, Locate.FIRST)) {
							PointEncashFrame.this.detailDataSet.setBigDecimal("QTY",
									PointEncashFrame.this.detailDataSet.getBigDecimal("QTY").add(detailRecord.getField("QTY").getNumber()));
						} else {
							// insertRow(false) inserts after the current row, so moving to the
							// last row first appends the new line at the end.
							PointEncashFrame.this.detailDataSet.last();
							PointEncashFrame.this.detailDataSet.insertRow(false);
							DataSetHelper.loadRowFromRecord(PointEncashFrame.this.detailDataSet, detailRecord, true);
						}

						if ((PointEncashFrame.this.uidAdopted || PointEncashFrame.this.uidEnabled) && PointEncashFrame.this.productUid != null) {
							// A one-record set is built and merged, record by record, into
							// uidDataSet.
							RecordSet uidSet = new RecordSet(PointEncashFrame.this.uidRecordFormat);
							Record uidRecord = uidSet.append();
							uidRecord.getField("PROD_UID").setString(PointEncashFrame.this.productUid);
							uidRecord.getField("PROD_ID").setNumber(PointEncashFrame.this.productRecord.getField("PROD_ID").getNumber());
							uidRecord.getField("QTY").setNumber(BigDecimal.ONE);
							uidRecord.post();
							DataRow uidRow = new DataRow(PointEncashFrame.this.uidDataSet, "PROD_UID");

							for (int i = 0; i < uidSet.recordCount(); ++i) {
								Record record = uidSet.getRecord(i);
								uidRow.setString("PROD_UID", record.getField("PROD_UID").getString());
								if (PointEncashFrame.this.uidDataSet.locate(uidRow, Locate.FIRST)) {
									// The existing UID quantity is increased by the PROD_ID number
									// of the new record, not by its QTY field; the row is deleted
									// when the sum reaches zero and posted otherwise.
									PointEncashFrame.this.uidDataSet.setBigDecimal("QTY", PointEncashFrame.this.uidDataSet.getBigDecimal("QTY").add(record.getField("PROD_ID").getNumber()));
									if (PointEncashFrame.this.uidDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) == 0) {
										PointEncashFrame.this.uidDataSet.deleteRow();
									} else {
										PointEncashFrame.this.uidDataSet.post();
									}
								} else {
									// A UID not yet on the bill gets its own row with QTY 1.
									PointEncashFrame.this.uidDataSet.insertRow(false);
									PointEncashFrame.this.uidDataSet.setString("PROD_UID", record.getField("PROD_UID").getString());
									PointEncashFrame.this.uidDataSet.setBigDecimal("PROD_ID", record.getField("PROD_ID").getNumber());
									PointEncashFrame.this.uidDataSet.setBigDecimal("QTY", record.getField("QTY").getNumber());
									PointEncashFrame.this.uidDataSet.post();
								}
							}
						}
					}

					// After any change, the actions are refreshed and the field is cleared and
					// refocused for the next input.
					PointEncashFrame.this.updateActionStates();
					PointEncashFrame.this.productCodeField.setText("");
					PointEncashFrame.this.productCodeField.requestFocusInWindow();
				}
			}
		}
	}

	@SuppressWarnings("serial")
	private class ProdCodeInputFieldFocusListener extends FocusAdapter {
		@Override
		public void focusGained(FocusEvent event) {
			// Selecting all the text on focus lets the next code replace the old one.
			PointEncashFrame.this.productCodeField.selectAll();
		}
	}

	@SuppressWarnings("serial")
	private class OtaApplyAction extends AbstractAction {
		OtaApplyAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("APPLY_FOR_OBJECT"),
					new Object[] { DataModel.getDefault().getCaption("SYS_OTA") }), null);
			this.putValue("ShortDescription", DataModel.getDefault().getCaption("APPLY_FOR"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (PointEncashFrame.this.wireWorker.isIdle()) {
				// Launches the authorisation application function in apply mode with type "DPB",
				// the same type that OtaSelectAction filters on.
				Workbench.launchFunction("com.jalratro.workbench.security.client.SysOtaFrame", "apply", "DPB");
			}

		}
	}

	@SuppressWarnings("serial")
	private class CardNumButtonActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			RecordSet selected = null;
			// Fills in the card number only; the search runs on Enter or through the search
			// action.
			if ((selected = CardSelectDialog.select(PointEncashFrame.this, null, false, false)) != null) {
				PointEncashFrame.this.cardNumSearchField.setText(selected.getRecord(0).getField("CARD_NUM").getString());
			}

		}
	}

	@SuppressWarnings("serial")
	private class CardNumSearchKeyAdapter extends KeyAdapter {
		@Override
		public void keyTyped(KeyEvent event) {
			if (event.getKeyChar() == '\n') {
				// For example, Enter with "123" in the field runs the search. Enter on an empty
				// field opens the card reader, which runs the search itself when it returns a
				// card.
				if (PointEncashFrame.this.cardNumSearchField.getText().length() > 0) {
					PointEncashFrame.this.searchAction.actionPerformed(null);
				} else {
					PointEncashFrame.this.readCardAction.actionPerformed(null);
				}
			}

		}
	}

	@SuppressWarnings("serial")
	private class OtaSelectAction extends AbstractAction {
		OtaSelectAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("SELECT_OBJECT"),
					new Object[] { DataModel.getDefault().getCaption("SYS_OTA") }), null);
			this.putValue("ShortDescription", DataModel.getDefault().getCaption("AUTHORIZE"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			if (PointEncashFrame.this.wireWorker.isIdle()) {
				ConditionTree tree = new ConditionTree();
				tree.setRoot(new ConditionJointNode("AND"));
				ConditionLeafNode statusNode = new ConditionLeafNode("OTA_STATUS", 22, "=");
				statusNode.setString("CK");
				tree.addChildLast(tree.getRoot(), statusNode);
				ConditionLeafNode typeNode = new ConditionLeafNode("OTA_TYPE", 22, "=");
				typeNode.setString("DPB");
				tree.addChildLast(tree.getRoot(), typeNode);
				ConditionLeafNode expireNode = new ConditionLeafNode("EXPD_TIME", 13, ">");
				// Only authorisations of type DPB with status "CK" that have not yet expired by
				// the server's clock are offered.
				expireNode.setTimestamp(new Date((new Date()).getTime() - PointEncashFrame.this.timeOffset));
				tree.addChildLast(tree.getRoot(), expireNode);
				// A chosen authorisation is first checked against the RETAIL_BILL_APPROVE right;
				// its id and approver are then stored on the master row.
				RecordSet selected = SysOtaApplySelectDialog.select(PointEncashFrame.this, null, tree, false, true);
				if (selected != null) {
					Record record = selected.getRecord(0);
					try {
						SysOtaApply apply = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysOtaApply.class);
						VariantHolder errorHolder = new VariantHolder();
						if (!apply.validate(record.getField("OTA_ID").getNumber(), "RETAIL_BILL_APPROVE", Global.UNKNOWN_ID, errorHolder)) {
							throw new Exception((String) errorHolder.value);
						}
					} catch (Exception e) {
						JOptionPane.showMessageDialog(PointEncashFrame.this, e.getMessage(), PointEncashFrame.this.getTitle(), 0);
						return;
					}

					// With APVR_ID set here, encash skips its own approval sign-in even when the
					// total exceeds the limit.
					PointEncashFrame.this.masterDataSet.setBigDecimal("OTA_ID", selected.getRecord(0).getField("OTA_ID").getNumber());
					PointEncashFrame.this.masterDataSet.setBigDecimal("APVR_ID", selected.getRecord(0).getField("APVR_ID").getNumber());
					PointEncashFrame.this.masterDataSet.setString("APVR_NUM", selected.getRecord(0).getField("APVR_NUM").getString());
					PointEncashFrame.this.masterDataSet.setString("APVR_NAME", selected.getRecord(0).getField("APVR_NAME").getString());
				}

			}
		}
	}
}
