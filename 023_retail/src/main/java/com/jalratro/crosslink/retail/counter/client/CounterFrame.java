package com.jalratro.crosslink.retail.counter.client;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.device.AsynchronousInputDevice;
import com.jalratro.workbench.device.CashDrawer;
import com.jalratro.workbench.device.CustomerDisplay;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.util.RoundUnit;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class CounterFrame extends FunctionFrame {

    /**
     * Closes by firing an internal frame event rather than disposing directly, so the close goes
     * through the frame's own event handling.
     */
    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), (Icon) null);
            this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            // The event id is passed as it stands; this action adds no closing logic of its own.
            CounterFrame.this.fireInternalFrameEvent(25550);
        }
    }

    /**
     * Shows the function popup menu below the action button.
     */
    private class FunctionAction extends AbstractAction {
        FunctionAction() {
            super(DataModel.getDefault().getCaption("FUNCTION"), (Icon) null);
            this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/functions.png")));
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("FUNCTION"));
        }

        /**
         * Passing the button's height as the y offset places the popup just below the action
         * button, not over it.
         */
        public void actionPerformed(ActionEvent e) {
            CounterFrame.this.functionMenu2.show(actionButton, 0, actionButton.getHeight());
        }
    }

    private class HelpAction extends AbstractAction {
        HelpAction() {
            super(DataModel.getDefault().getCaption("HELP"), (Icon) null);
            this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/help.png")));
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("HELP"));
        }

        public void actionPerformed(ActionEvent e) {
            // Uses the runtime class name, so a subclass of this frame gets its own help topic
            // rather than this one.
            HelpManager.getDefault().showTopic(CounterFrame.this.getClass().getName());
        }
    }

    /**
     * Reprints the bill whose number is held in billNum, reloading it before the print inlets run.
     */
    private class ReprintLastAction extends AbstractAction {
        ReprintLastAction() {
            super(DataModel.getDefault().getCaption("REPRINT_LAST"), (Icon) null);
            this.putValue(SHORT_DESCRIPTION, CounterFrame.resourceBundle.getString("ACT_B_REPRINT_LAST"));
        }

        public void actionPerformed(ActionEvent e) {
            // Ignores the key or click while background work is running, so a reprint cannot start
            // against a half-loaded or changing bill.
            if (!CounterFrame.this.wireWorker.isIdle()) {
                return;
            }
            // The bill must be loaded before the inlets run, because they work on whatever bill is
            // current.
            CounterFrame.this.loadBill(CounterFrame.this.billNum);
            CounterFrame.this.runInlets("reprintLast");
        }
    }

    private class OpenCashDrawerAction extends AbstractAction {
        OpenCashDrawerAction() {
            super(CounterFrame.resourceBundle.getString("ACT_OPEN_CASH_DRAWER"), (Icon) null);
            this.putValue(SHORT_DESCRIPTION, CounterFrame.resourceBundle.getString("ACT_B_OPEN_CASH_DRAWER"));
        }

        /**
         * Does nothing at all when no cash drawer is configured; the user gets no message in that
         * case.
         */
        public void actionPerformed(ActionEvent e) {
            if (CounterFrame.this.cashDrawer != null) {
                // A failed open shows an error dialog (message type 0) and skips the inlets, so
                // "openCashDrawer" inlets run only after a successful open.
                if (!CounterFrame.this.cashDrawer.open()) {
                    JOptionPane.showMessageDialog(CounterFrame.this, CounterFrame.resourceBundle.getString("MSG_OPEN_CASH_DRAWER_FAILED"), CounterFrame.this.getTitle(), 0);
                } else {
                    CounterFrame.this.runInlets("openCashDrawer");
                }
            }
        }
    }

    private class HomeAction extends AbstractAction {
        HomeAction() {
            super(DataModel.getDefault().getCaption("HOME"), (Icon) null);
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("HOME"));
        }

        public void actionPerformed(ActionEvent e) {
            // Same idle guard as the other actions; moving focus during background work could let
            // input reach a field that is about to be reset.
            if (!CounterFrame.this.wireWorker.isIdle()) {
                return;
            }
            CounterFrame.this.focusFirstEnabled();
        }
    }

    /**
     * Resets the counter, asking first when a reset confirmation is configured.
     */
    private class ResetAction extends AbstractAction {
        ResetAction() {
            super(DataModel.getDefault().getCaption("RESET"), (Icon) null);
            this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/crosslink/retail/counter/client/resources/buttons/reset.png")));
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RESET"));
        }

        public void actionPerformed(ActionEvent e) {
            // Reset is refused while background work runs, so a half-finished operation cannot be
            // cleared under it.
            if (!CounterFrame.this.wireWorker.isIdle()) {
                return;
            }
            // When confirmReset is false the order resets with no prompt. Otherwise the dialog is
            // yes/no (option type 0) with a question icon (message type 3), and only a result of
            // 0, the yes answer, goes on to reset.
            if (!CounterFrame.this.confirmReset || JOptionPane.showConfirmDialog(CounterFrame.this, CounterFrame.resourceBundle.getString("MSG_RESET_PROMPT"), CounterFrame.this.getTitle(), 0, 3) == 0) {
                // The order is cleared before the "reset" inlets run, so inlets see the empty
                // order.
                CounterFrame.this.resetOrder();

                CounterFrame.this.runInlets("reset");
            }
        }
    }

    private class HintSwitchAction extends AbstractAction {
        HintSwitchAction() {
            super(DataModel.getDefault().getCaption("PROMPT"), (Icon) null);
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PROMPT"));
        }

        /**
         * Reads the check box after Swing has already toggled it, so the panel's visibility always
         * matches the box's new state.
         */
        public void actionPerformed(ActionEvent e) {

            CounterFrame.this.hintPanel.setVisible(CounterFrame.this.hintCheckBox.isSelected());

            // Inlets run after the visibility change and can rely on the panel already being shown
            // or hidden.
            CounterFrame.this.runInlets("hintSwitch");
        }
    }

    /**
     * Action instances are created in declaration order while the frame is being built. Their
     * constructors read captions, the resource bundle and icon resources, so all of these must be
     * available before the frame can be constructed.
     */
    private CloseAction closeAction = new CloseAction();

    private FunctionAction functionAction = new FunctionAction();

    private HelpAction helpAction = new HelpAction();

    private SettleAction settleAction = new SettleAction();

    private PrepayAction prepayAction = new PrepayAction();

    private SuspendAction suspendAction = new SuspendAction();

    private ResumeAction resumeAction = new ResumeAction();

    private DiscardAction discardAction = new DiscardAction();

    private ReverseAction reverseAction = new ReverseAction();

    private ReprintAction reprintAction = new ReprintAction();

    private ReprintLastAction reprintLastAction = new ReprintLastAction();

    private OpenCashDrawerAction openCashDrawerAction = new OpenCashDrawerAction();

    private ReadCustomerAction readCustomerAction = new ReadCustomerAction();

    private ClearCustomerAction clearCustomerAction = new ClearCustomerAction();

    private HomeAction homeAction = new HomeAction();

    private DetailPriceAction detailPriceAction = new DetailPriceAction();

    private TotalValueAction totalValueAction = new TotalValueAction();

    private DetailValueAdjustAction detailValueAdjustAction = new DetailValueAdjustAction();

    private DetailSellerChangeAction detailSellerChangeAction = new DetailSellerChangeAction();

    private TotalValueAdjustAction totalValueAdjustAction = new TotalValueAdjustAction();

    private RemarkAction remarkAction = new RemarkAction();

    private DetailRemarkAction detailRemarkAction = new DetailRemarkAction();

    private ResetAction resetAction = new ResetAction();

    private DeleteDetailAction deleteDetailAction = new DeleteDetailAction();

    private ClearDetailAction clearDetailAction = new ClearDetailAction();

    private SellingAction sellingAction = new SellingAction();

    private ReturningAction returningAction = new ReturningAction();

    private BookingAction bookingAction = new BookingAction();

    private DeliveringAction deliveringAction = new DeliveringAction();

    private UnbookingAction unbookingAction = new UnbookingAction();

    private PrintSwitchAction printSwitchAction = new PrintSwitchAction();

    private VipSwitchAction vipSwitchAction = new VipSwitchAction();

    private PolicySwitchAction policySwitchAction = new PolicySwitchAction();

    private GiftingSwitchAction giftingSwitchAction = new GiftingSwitchAction();

    private HintSwitchAction hintSwitchAction = new HintSwitchAction();

    private PromotionPolicyAction promotionPolicyAction = new PromotionPolicyAction();

    private ActivatePolicyAction activatePolicyAction = new ActivatePolicyAction();

    private OtaApplyAction otaApplyAction = new OtaApplyAction();

    private OtaSelectAction otaSelectAction = new OtaSelectAction();

    private CustomerCsLogAction customerCsLogAction = new CustomerCsLogAction();

    private CustomerOrderAction customerOrderAction = new CustomerOrderAction();

    private BusinessStatusAction businessStatusAction = new BusinessStatusAction();

    private StorageDataSet discountSet;

    private StorageDataSet paymentSet;

    private StorageDataSet bksModeDataSet;

    private StorageDataSet cashierSet;

    private StorageDataSet colorDataSet;

    private StorageDataSet payDataSet;

    private StorageDataSet billHeaderSet;

    private StorageDataSet uidDataSet;

    private StorageDataSet detailSet;

    private StorageDataSet detailDataSet;

    private StorageDataSet masterDataSet;

    private StorageDataSet payModeDataSet;

    private StorageDataSet currencyDataSet;

    private StorageDataSet editionDataSet;

    private StorageDataSet brandDataSet;

    private StorageDataSet rlbTppDataSet;

    private StorageDataSet attributeDataSet;

    private StorageDataSet attr1DataSet;

    private StorageDataSet attr2DataSet;

    private StorageDataSet detailAttr1DataSet;

    private StorageDataSet bookingSet;

    private JLabel markDateDiffLabel;

    private JPanel mainPanel;

    private JPanel statusPanel;

    private JdbTextField customerCodeField;

    private JLabel counterLabel;

    private JPanel bkRlbNumPanel;

    private JPanel leftPanel;

    private JPanel refNonePanel;

    private JPanel cardContainer;

    private JRadioButtonMenuItem sellingModeItem;

    private JRadioButtonMenuItem deliveringRadioMenuItem;

    private JRadioButton cashRadio;

    private JRadioButton deliveryRadio;

    private JRadioButtonMenuItem bookingMenuItem;

    private JRadioButton bookingRadio;

    private JMenu functionMenu;

    private JMenuItem editHomeMenuItem;

    private JdbTextField bkRlbNumField;

    private JLabel barcodeLabel;

    private JCheckBox hintCheckBox;

    private JPanel promptFillerPanel;

    private JLabel hintLabel;

    private JButton customerButton;

    private JButton cancelButton;

    private JButton clearButton2;

    private JPanel hintPanel;

    private KeypadPanel keypadPanel;

    private JdbTextField quantityField;

    private JLabel quantityLabel;

    private JLabel amountLabel;

    private JCheckBox optionCheckBox1;

    private JCheckBox locLockedCheckBox;

    private JCheckBox counterCheck;

    private JdbTextField priceField;

    private JPanel remarkPanel;

    private ButtonGroup modeGroup = new ButtonGroup();

    private JRadioButtonMenuItem returnMenuItem;

    private JRadioButtonMenuItem sellingMenuItem;

    private JCheckBoxMenuItem giftingCheckBoxMenuItem;

    private JCheckBoxMenuItem policyCheckBoxMenuItem;

    private JCheckBoxMenuItem giftMenuItem;

    private JMenu businessMenu;

    private JMenu statusMenu;

    private JMenu editMenu;

    private JMenuItem clearDetailMenuItem;

    private JMenuItem menuItem;

    private JMenuItem resetMenuItem;

    private JMenuItem anchorMenuItem;

    private JMenuItem activatePolicyMenuItem;

    private JMenuItem otaApplyMenuItem;

    private JMenuItem discardMenuItem;

    private JMenuItem csLogMenuItem;

    private JMenuItem cancelMenuItem;

    private JMenuItem detailRemarkMenuItem;

    private JMenuItem readCustomerMenuItem;

    private JMenuItem clearCustomerMenuItem;

    private JMenuItem detailPriceMenuItem;

    private JMenuItem totalValueMenuItem;

    private JMenuItem remarkMenuItem;

    private JMenuItem deleteDetailMenuItem;

    private JMenuItem sellingMenuItem2;

    private JMenuItem returningMenuItem;

    private JMenuItem bookingMenuItem2;

    private JMenuItem deliveringMenuItem;

    private JMenuItem unbookingMenuItem;

    private JMenuItem activatePolicyMenuItem2;

    private JMenuItem promotionPolicyMenuItem;

    private JMenuItem customerLogMenuItem;

    private JMenuItem customerOrderMenuItem;

    private JMenuItem businessStatusMenuItem;

    private JPanel buttonRow;

    private JPanel sellerPanel;

    private JPanel counterPanel;

    private JPanel bksModePanel2;

    private JLabel totalLabel;

    private JPopupMenu functionMenu2;

    private ButtonGroup printGroup = new ButtonGroup();

    private JPanel bksModePanel;

    private JPanel formPanel;

    private JPanel lowerPanel;

    private JButton clearButton;

    private JTextField inputField2;

    private JLabel remarkLabel;

    private JdbButton searchButton;

    private JdbTextField sellerField;

    private JLabel sellerLabel;

    private JdbButton itemLookupButton;

    private JdbTextField discountTextField;

    private JLabel discountTextLabel;

    private JdbButton cardButton;

    private JdbTextField counterField;

    private JLabel cardLabel;

    private JdbTextField changeField;

    private JdbTextField discountField;

    private JLabel discountLabel;

    private JdbTextField taxField;

    private JLabel taxLabel;

    private JdbTextField shippingField;

    private JLabel shippingLabel;

    private JdbTextField couponField;

    private JLabel couponLabel;

    private JdbTextField pointField;

    private JLabel pointLabel;

    private JdbTextField tipField;

    private JLabel tipLabel;

    private JTextField inputField;

    private JLabel inputLabel;

    private JTextField custNumField;

    private JLabel custNumLabel;

    private JTextField cardNoField;

    private JLabel cardNoLabel;

    private JCheckBox autoPrintCheckBox;

    private JCheckBox applyCheckBox;

    private JCheckBox printCheckBox;

    private JRadioButton returnRadio;

    private JRadioButton returnRadio2;

    private JPanel inputPanel;

    private JPanel bottomPanel;

    private JPanel scrollHolder;

    private JLabel infoLabel2;

    private JPanel payPanel;

    private JPanel searchPanel;

    private JPanel custPanel;

    private JPanel bizPanel;

    private JdbTable detailTable;

    private TableScrollPane detailScroll;

    private JButton addButton;

    private JButton printButton;

    private JToolBar detailToolBar;

    private JPanel detailPanel;

    private JTextField dateField;

    private JLabel noteLabel;

    private JTextField codeField;

    private JTextField nameField;

    private JLabel nameLabel;

    private JPanel memoPanel;

    private JButton actionButton;

    private JButton deleteButton;

    private JButton closeButton2;

    private JButton closeButton;

    private JPanel gridPanel;

    private JToolBar mainToolBar;

    private JPanel logPanel;

    private JTextArea descriptionArea;

    private JScrollPane logScroll;

    private JPanel bodyPanel;

    private JMenuItem customerMenuItem;

    private JCheckBox customerCheckBox;

    private StorageDataSet counterSet;

    private JdbTextField dateField2;

    private JdbTextField orderNoField;

    private StorageDataSet promotionDataSet;

    private StorageDataSet promotionDataSet2;

    private StorageDataSet groupSet;

    private JLabel accountLabel;

    private JdbTextField accountField;

    private JPanel accountPanel;

    private JPanel attrPanel;

    private JPanel northPanel;

    private JPanel westPanel;

    private JPanel eastPanel;

    private JPanel billAttrPanel;

    private JLabel billAttrLabel1;

    private JdbComboBox billAttrCombo1;

    private JPanel billAttrPanel2;

    private JLabel billAttrLabel2;

    private JdbComboBox billAttrCombo2;

    private JPanel channelRow;

    private JLabel channelLabel;

    private JComboBox attr1Combo;

    private JPanel southArea;

    private JLabel detailAttrLabel2;

    private JComboBox attr2Combo;

    private JLabel levelLabel;

    private JComboBox statusCombo;

    /**
     * Its isIdle check is the guard the actions use to ignore input while a background task is
     * running.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    /**
     * Starts true and marks that the frame has not yet been opened.
     */
    private boolean firstOpen = true;

    private BigDecimal shopId;

    private String shopNum;

    private String shopName;

    private String billNum;

    /**
     * The BigDecimal fields here start as null, meaning "not yet set", so code that reads them
     * must handle null as well as zero.
     */
    private BigDecimal defaultMinDiscRate = null;

    private BigDecimal changeAmount = null;

    private BigDecimal defaultSellerDiscRate = null;

    private BigDecimal cardAmount = null;

    private BigDecimal adjustBase = null;

    private Date orderDate;

    private Date fiscalDate;

    private Date createDate;

    /**
     * Starts in "SS" mode. This initial value must match one of the modes the rest of the frame
     * expects.
     */
    private String counterMode = "SS";

    private boolean uidAdopted = true;

    private boolean locAdopted = true;

    private boolean holdFlag = false;

    private boolean depositAccepted = false;

    private boolean sellerEnabled = true;

    private boolean allowEdit = true;

    private String cashierCode;

    private boolean filterByOperator = false;

    private boolean editable = true;

    private boolean allowAnySlNum = true;

    private boolean docUidEnabled = true;

    private boolean otaFlag = false;

    private boolean counterRequired = true;

    private boolean dirtyFlag = false;

    private boolean billLocked = true;

    private boolean allowMissingPrice = false;

    private boolean ready = true;

    private boolean giftFlag = false;

    private boolean mergeEnabled = false;

    private String currentKey;

    private RoundUnit amountRound = null;

    private String cardType;

    private RoundUnit roundUnit = null;

    private boolean cashFlag = true;

    private boolean autoLoadFlag = true;

    /**
     * Starts in "U" edit mode.
     */
    private String editMode = "U";

    private String counterState;

    private String[] extraKeyFields = null;

    private PatternedCodeTable codeTable = null;

    private String ticketNo;

    private String[] cardTypes = null;

    private PatternedCodeTable priceCodeTable = null;

    private String channelType;

    private String brandLevel = "";

    private boolean brandEnabled = false;

    private String brandLevel2 = "";

    private String pointEncashFormula;

    private String customerBspDateScopeFormula;

    private String activityCode;

    private PatternedCodeTable codeTable2 = null;

    private String dateColumnName;

    private boolean allowFlag;

    private String barcodeText;

    private String brandMode = "";

    private String customerGradesExternal;

    private String giftCode;

    /**
     * Keyed by name. With HashMap a second entry under the same name replaces the first, so each
     * name keeps only one key stroke or action.
     */
    private HashMap<String, KeyStroke> keyMap = new HashMap<String, KeyStroke>();

    private HashMap<String, Action> actionMap = new HashMap<String, Action>();

    private String layoutSpec;

    private String currentMode;

    private String hiddenAreas;

    private boolean keypadEnabled = false;

    private String keypadFormula;

    private String inputDeviceList;

    /**
     * Devices are kept in a list, so the order in which they are added is the order in which they
     * are kept.
     */
    private ArrayList<AsynchronousInputDevice> inputDevices = new ArrayList<AsynchronousInputDevice>();

    private String customerFields;

    private boolean deviceReadyFlag = false;

    private String refundPayModes;

    private String counterCode;

    private String exPayModes;

    private String discountPayModeIds;

    private boolean defaultPrintSwitch = true;

    private ActionListener clickListener = null;

    private boolean billReverseAutoPrint = true;

    private String billReverseExplanation;

    private boolean defaultGifting = true;

    private boolean allLocked = true;

    private boolean defaultHintSwitch = true;

    private boolean retailBillGeneratedPrompt = false;

    private boolean confirmReset = false;

    private boolean closingFlag = false;

    private String couponNo;

    private boolean defaultPreserve = false;

    private boolean defaultPsCb = false;

    private boolean stockCheckFlag = false;

    private String fiscalCheckMode;

    private String editAction;

    private BigDecimal adjustLimits[] = null;

    private BigDecimal lineValues[] = null;

    private boolean multiSelect = false;

    private String reasonText = "";

    private String billAttributes = "";

    private String detailAttributes = "";

    private boolean cmaRequired = false;

    private boolean attrRequired = false;

    private String errorText = "";

    private boolean counterAccess = false;

    private boolean approveAccess = false;

    private boolean autoFocusFlag = true;

    private boolean priceAdjusted = false;

    private Record currentProduct;

    private String currentProdUid;

    private PriceValue priceValue;

    private Record shopRecord;

    private RecordSet counterRecordSet;

    private Record counterRecord;

    private Record locationRecord;

    private Record sellerRecord;

    private RecordSet detailSet2;

    private RecordSet lineSet;

    private RecordSet mallSellerRecordSet;

    private RecordSet attrRecords;

    /**
     * A new frame starts with bill type "SL" until a mode change sets another.
     */
    private String billType = "SL";

    private BigDecimal advancePayVal;

    private String locPrefix;

    private String emplNumPrefix;

    private boolean priceEditable = false;

    private RecordSet deliverableItems = null;

    /**
     * Each format is a separate instance, so changing one never affects the others.
     */
    private RecordFormat billFormat = new RecordFormat("@");

    private RecordFormat recordFormat = new RecordFormat("@");

    private RecordFormat sellerFormat = new RecordFormat("@");

    private RecordFormat emplFormat = new RecordFormat("@");

    private String excludedCodes[] = null;

    private RecordSet brandRecords = null;

    private String brandGradeMap = null;

    private RecordSet appliedPromotionRecordSet = null;

    private RecordSet policyRecordSet = null;

    /**
     * Maps a code to a two-dimensional array. With HashMap a second entry for the same code
     * replaces the first.
     */
    private HashMap<String, Object[][]> activatedCodes = new HashMap<String, Object[][]>();

    private RecordSet cancelSet = null;

    private RecordSet payModeRecords;

    /**
     * Starts at 0, meaning no time adjustment until one is set.
     */
    private long timeOffset = 0L;

    private Vector<Component> focusOrder;

    private boolean cardReadMode = true;

    private ArrayList<Component> componentList = new ArrayList<Component>();

    private Pattern barcodePattern;

    private ArrayList<Pattern> patternList = null;

    private ArrayList<String> codeList = null;

    private boolean absentPriceAllowed = false;

    private CashDrawer cashDrawer = null;

    private CustomerDisplay customerDisplay = null;

    private String displayText;

    private String displayLine;

    private boolean printerOkFlag = false;

    private boolean keypadWasEnabled = false;

    private ArrayList<String> keyList = new ArrayList<String>();

    private HashMap<String, String> menuCaptions = new HashMap<String, String>();

    private HashMap<String, Boolean> extraVisible = new HashMap<String, Boolean>();

    /**
     * Inlets are looked up by name, such as the "reset" or "reprintLast" names passed to runInlets
     * by the actions above. A name registered twice keeps only its latest inlet.
     */
    private HashMap<String, CounterInlet> inletMap = new HashMap<String, CounterInlet>();

    private HashMap<String, Action> actionIndex = new HashMap<String, Action>();

    private HashMap<String, CounterInlet[]> inletGroups = new HashMap<String, CounterInlet[]>();

    private String extendedColumnsKey;

    private String exchangeCode;

    private String rateCode;

    private ArrayList<String> bksModeList = new ArrayList<String>();

    private Record currentOrder = null;

    /**
     * Loaded once, when the class is initialised, from the bundle named after this package plus
     * ".Res". If that bundle is missing, ResourceBundle.getBundle throws, and the class fails to
     * load before any frame can be built.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(CounterFrame.class.getPackage().getName() + ".Res");
}
