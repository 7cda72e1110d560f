package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.device.CustomerDisplay;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.CardLayout;
import java.awt.Component;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;

public class CounterFrame extends FunctionFrame {
  // Function Action
  private SettleAction settleAction = new SettleAction();
  private PrepayAction prepayAction = new PrepayAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private DiscardAction discardAction = new DiscardAction();
  private ReverseAction reverseAction = new ReverseAction();
  private ReprintAction reprintAction = new ReprintAction();
  private ReprintLastAction reprintLastAction = new ReprintLastAction();
  private ReadCustomerAction readCustomerAction = new ReadCustomerAction();
  private ClearCustomerAction clearCustomerAction = new ClearCustomerAction();
  private DetailPriceAction detailPriceAction = new DetailPriceAction();
  private TotalValueAction totalValueAction = new TotalValueAction();
  private DetailValueAdjustAction detailValueAdjustAction = new DetailValueAdjustAction();
  private DetailSellerChangeAction detailSellerChangeAction = new DetailSellerChangeAction();
  private TotalValueAdjustAction totalValueAdjustAction = new TotalValueAdjustAction();
  private DetailRemarkAction detailRemarkAction = new DetailRemarkAction();
  private DeleteDetailAction deleteDetailAction = new DeleteDetailAction();
  private ClearDetailAction clearDetailAction = new ClearDetailAction();
  private SellingAction sellingAction = new SellingAction();
  private ReturningAction returningAction = new ReturningAction();
  private BookingAction bookingAction = new BookingAction();
  private DeliveringAction deliveringAction = new DeliveringAction();
  private UnbookingAction unbookingAction = new UnbookingAction();
  private VipSwitchAction vipSwitchAction = new VipSwitchAction();
  private PolicySwitchAction policySwitchAction = new PolicySwitchAction();
  private GiftingSwitchAction giftingSwitchAction = new GiftingSwitchAction();
  private OtaSelectAction otaSelectAction = new OtaSelectAction();
  private CustomerOrderAction customerOrderAction = new CustomerOrderAction();
  // Data Model
  private StorageDataSet payDataSet;
  private StorageDataSet billHeaderSet;
  private StorageDataSet uidDataSet;
  private StorageDataSet detailSet;
  private StorageDataSet detailDataSet;
  private StorageDataSet masterDataSet;
  private StorageDataSet rlbTppDataSet;
  private StorageDataSet attributeDataSet;
  private JPanel mainPanel;
  private JPanel bkRlbNumPanel;
  private JPanel leftPanel;
  private JPanel refNonePanel;
  private JPanel cardContainer;
  private JRadioButton cashRadio;
  private JRadioButton deliveryRadio;
  private JRadioButton bookingRadio;
  private JCheckBox optionCheckBox1;
  private JCheckBox locLockedCheckBox;
  private JCheckBox counterCheck;
  private JRadioButtonMenuItem sellingMenuItem;
  private JMenuItem anchorMenuItem;
  private JPanel bksModePanel2;
  private JPanel bksModePanel;
  private JTextField inputField2;
  private JdbButton searchButton;
  private JdbTextField sellerField;
  private JdbButton itemLookupButton;
  private JdbTextField discountTextField;
  private JdbButton cardButton;
  private JdbTextField counterField;
  private JTextField inputField;
  private JCheckBox autoPrintCheckBox;
  private JCheckBox applyCheckBox;
  private JRadioButton returnRadio;
  private JRadioButton returnRadio2;
  private JButton actionButton;
  private JPanel bodyPanel;
  private JMenuItem customerMenuItem;
  private JCheckBox customerCheckBox;
  private StorageDataSet counterSet;
  private StorageDataSet promotionDataSet;
  private StorageDataSet promotionDataSet2;
  private JdbComboBox billAttrCombo1;
  private JdbComboBox billAttrCombo2;
  private JComboBox attr1Combo;
  private JComboBox attr2Combo;
  private JComboBox statusCombo;

  private BigDecimal shopId;

  private String shopNum;

  private String shopName;

  private String billNum;

  private String counterMode = "SS";

  private boolean locAdopted = true;

  private boolean allowEdit = true;

  private boolean editable = true;

  private boolean allowAnySlNum = true;

  private boolean mergeEnabled = false;

  private String currentKey;

  private String counterState;

  private String accountLabel;

  private boolean defaultGifting = true;

  private boolean allLocked = true;

  private BigDecimal[] lineValues = null;

  private boolean priceAdjusted = false;

  private Record shopRecord;

  private String billType = "SL";

  private RecordFormat recordFormat = new RecordFormat("@");

  private RecordSet appliedPromotionRecordSet = null;

  private HashMap<String, Object[][]> activatedCodes = new HashMap<String, Object[][]>();

  private Vector<Component> focusOrder;

  private ArrayList<Component> componentList = new ArrayList<Component>();

  private CustomerDisplay customerDisplay = null;

  private String displayText;

  private String displayLine;

  private ArrayList<String> keyList = new ArrayList<String>();

  private HashMap<String, CounterInlet> inletMap = new HashMap<String, CounterInlet>();

  private HashMap<String, Action> actionIndex = new HashMap<String, Action>();

  private ArrayList<String> bksModeList = new ArrayList<String>();

  private Record currentOrder = null;

  private void refreshActionStates() {
    boolean bRlbNumNull = masterDataSet.isNull("RLB_NUM");
    boolean bCustIdNull = masterDataSet.isNull("CUST_ID")
        && masterDataSet.isNull("CARD_NUM");
    final int nRowCount = detailDataSet.getRowCount();
    final boolean bRowCountGtZero = nRowCount > 0;

    // Each action is switched to the opposite state first and then to the target, so the final
    // call always changes the value and fires a property change, and every bound control resyncs
    // even when the state did not change. The same pairing is repeated for the actions below.
    settleAction.setEnabled(!bRowCountGtZero);
    settleAction.setEnabled(bRowCountGtZero);

    boolean bPrepay = returnRadio2.isSelected();
    if (bPrepay && BoolStr.getBoolean(displayText)) {
      bPrepay = promotionDataSet2 == null
          || promotionDataSet2.getRowCount() == 0;
    }
    if (bPrepay && BoolStr.getBoolean(displayLine)) {
      bPrepay = detailDataSet.getRowCount() == 0;
    }
    prepayAction.setEnabled(!bPrepay);
    prepayAction.setEnabled(bPrepay);

    boolean bSuspend = nRowCount > 0 && !cashRadio.isSelected();
    suspendAction.setEnabled(!bSuspend);
    suspendAction.setEnabled(bSuspend);

    boolean bResume = bRlbNumNull && nRowCount == 0;
    resumeAction.setEnabled(!bResume);
    resumeAction.setEnabled(bResume);

    boolean bDiscard = !bRlbNumNull && !cashRadio.isSelected();
    discardAction.setEnabled(!bDiscard);
    discardAction.setEnabled(bDiscard);

    boolean bReverse = (returnRadio2.isSelected()
        || returnRadio.isSelected() && !editable || bookingRadio.isSelected())
        && priceAdjusted && bRlbNumNull && bCustIdNull && nRowCount == 0;
    reverseAction.setEnabled(!bReverse);
    reverseAction.setEnabled(bReverse);

    boolean bReprint = (returnRadio2.isSelected()
        || returnRadio.isSelected() && !editable || bookingRadio.isSelected())
        && bRlbNumNull && bCustIdNull && nRowCount == 0;
    reprintAction.setEnabled(!bReprint);
    reprintAction.setEnabled(bReprint);

    reprintLastAction.setEnabled(billNum != null && billNum.length() > 0);

    boolean bReadCustomer = returnRadio2.isSelected()
        || returnRadio.isSelected()
            && masterDataSet.isNull("SL_RLB_NUM")
        || bookingRadio.isSelected();
    readCustomerAction.setEnabled(!bReadCustomer);
    readCustomerAction.setEnabled(bReadCustomer);

    boolean bClearCustomer = bReadCustomer && !bCustIdNull;
    clearCustomerAction.setEnabled(!bClearCustomer);
    clearCustomerAction.setEnabled(bClearCustomer);

    boolean bCustomerOrder = bookingRadio.isSelected()
        && bksModeList.contains("RG");
    customerOrderAction.setEnabled(!bCustomerOrder);
    customerOrderAction.setEnabled(bCustomerOrder);

    otaSelectAction.setEnabled(masterDataSet.isNull("OTA_ID")
        && !BoolStr.getBoolean(masterDataSet.getString("APV_REQD")));

    boolean bDetailPrice = nRowCount > 0
        && (returnRadio2.isSelected() || returnRadio.isSelected()
            || bookingRadio.isSelected());
    detailPriceAction.setEnabled(!bDetailPrice);
    detailPriceAction.setEnabled(bDetailPrice);

    if (nRowCount <= 0) {
      detailValueAdjustAction.setEnabled(false);
    }

    boolean bDetailSellerChange = nRowCount > 0
        && (returnRadio2.isSelected() || returnRadio.isSelected()
            || bookingRadio.isSelected());
    detailSellerChangeAction.setEnabled(!bDetailSellerChange);
    detailSellerChangeAction.setEnabled(bDetailSellerChange);

    boolean bDetailRemark = nRowCount > 0;
    detailRemarkAction.setEnabled(!bDetailRemark);
    detailRemarkAction.setEnabled(bDetailRemark);

    boolean bTotalValue = nRowCount > 0
        && (returnRadio2.isSelected() || returnRadio.isSelected()
            || bookingRadio.isSelected());
    totalValueAction.setEnabled(!bTotalValue);
    totalValueAction.setEnabled(bTotalValue);

    boolean bTotalValueAdjust = nRowCount > 0
        && lineValues != null
        && masterDataSet.getBigDecimal("TTL_ADJ_VAL").compareTo(
            BigDecimal.ZERO) == 0
        && (returnRadio2.isSelected()
            || returnRadio.isSelected() || bookingRadio.isSelected());
    totalValueAdjustAction.setEnabled(!bTotalValueAdjust);
    totalValueAdjustAction.setEnabled(bTotalValueAdjust);

    boolean bDeleteDetail = nRowCount > 0;
    deleteDetailAction.setEnabled(!bDeleteDetail);
    deleteDetailAction.setEnabled(bDeleteDetail);

    boolean bClearDetail = bDeleteDetail
        && (returnRadio2.isSelected() || returnRadio.isSelected()
            || bookingRadio.isSelected());
    clearDetailAction.setEnabled(!bClearDetail);
    clearDetailAction.setEnabled(bClearDetail);


    boolean bSelling = returnRadio2.isSelected();
    boolean bReturning = returnRadio.isSelected();
    boolean bBooking = bookingRadio.isSelected();
    boolean bDelivering = deliveryRadio.isSelected();
    boolean bUnbooking = cashRadio.isSelected();

    if (returnRadio2.isSelected()) {
      bReturning = nRowCount == 0 || allowAnySlNum && !editable;
      boolean bRowMinus = false;
      if (nRowCount > 0) {
        // The cursor is moved while the lines are scanned, so the current row is saved here and
        // restored afterwards. Without that, the detail view would jump to the last row scanned.
        int nCurRow = detailDataSet.getRow();
        detailDataSet.first();
        for (int i = 0; i < detailDataSet.rowCount(); i++) {
          // A line with a negative quantity blocks a switch to booking when more than one booking
          // mode is configured.
          if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) < 0) {
            bRowMinus = true;
            break;
          }
          detailDataSet.next();
        }
        detailDataSet.goToRow(nCurRow);
      }
      // With lines already entered, booking is offered only if no line is negative and at most one
      // booking mode exists. For example, with modes "BK" and "ST" and one line, booking stays
      // disabled.
      bBooking = allowEdit
          && (nRowCount == 0 || !bRowMinus && bksModeList.size() <= 1);
      bDelivering = allowEdit && nRowCount == 0 && bRlbNumNull && bCustIdNull;
      bUnbooking = allowEdit && nRowCount == 0 && bRlbNumNull && bCustIdNull;

      billType = "SL";
    } else if (returnRadio.isSelected()) {
      bSelling = nRowCount == 0 && !editable || allowAnySlNum;
      bBooking = allowEdit && nRowCount == 0 && !editable;
      bDelivering = allowEdit && nRowCount == 0 && bRlbNumNull && bCustIdNull
          && !editable;
      bUnbooking = allowEdit && nRowCount == 0 && bRlbNumNull && bCustIdNull
          && !editable;

      billType = "RT";
    } else if (bookingRadio.isSelected()) {
      Variant var = new Variant();
      // All lines count as booking lines when "BK" is the only mode. With several modes, each
      // line's BKS_MODE must be null, empty or "BK". A single line with another mode clears the
      // flag and stops the scan.
      boolean flagAllBooking = bksModeList.contains("BK")
          && bksModeList.size() == 1;
      // With several modes and no lines, the loop does not run and the flag stays true.
      if (!flagAllBooking && bksModeList.size() > 1) {
        flagAllBooking = true;
        for (int i = 0; i < detailDataSet.getRowCount(); i++) {
          detailDataSet.getVariant("BKS_MODE", i, var);
          if (!flagAllBooking || !var.isNull() && var.getString().length() != 0
              && !var.getString().equals("BK")) {
            flagAllBooking = false;
            break;
          }
          flagAllBooking = true;
        }
      }
      // Selling from a booking needs an empty bill, or location tracking off and every line in
      // plain booking mode.
      bSelling = nRowCount == 0 || !locAdopted && flagAllBooking;
      bReturning = nRowCount == 0 || allowAnySlNum && !editable;
      bDelivering = allowEdit && nRowCount == 0 && bRlbNumNull && bCustIdNull;
      bUnbooking = allowEdit && nRowCount == 0 && bRlbNumNull && bCustIdNull;

      billType = "BK";
    } else if (deliveryRadio.isSelected()) {
      bSelling = false;
      bReturning = false;
      bBooking = false;
      bUnbooking = false;

      billType = "DL";
    } else if (cashRadio.isSelected()) {
      bSelling = false;
      bReturning = false;
      bBooking = false;
      bDelivering = false;

      billType = "UB";
    }

    sellingAction.setEnabled(!bSelling);
    sellingAction.setEnabled(bSelling);
    returningAction.setEnabled(!bReturning);
    returningAction.setEnabled(bReturning);
    bookingAction.setEnabled(!bBooking);
    bookingAction.setEnabled(bBooking);
    deliveringAction.setEnabled(!bDelivering);
    deliveringAction.setEnabled(bDelivering);
    unbookingAction.setEnabled(!bUnbooking);
    unbookingAction.setEnabled(bUnbooking);

    bksModePanel2.setVisible(bookingRadio.isSelected() && bksModeList.size() > 1);

    // An editable return, or any bill that already refers to a sale number, shows the left panel.
    // Delivery and unbooking show the booking-number panel, and all other modes show the empty
    // panel.
    if (returnRadio.isSelected() && editable || !masterDataSet.isNull("SL_RLB_NUM")) {
      ((CardLayout) cardContainer.getLayout())
          .show(cardContainer, leftPanel.getName());
    } else {
      if (deliveryRadio.isSelected() || cashRadio.isSelected()) {
        ((CardLayout) (cardContainer.getLayout()))
            .show(cardContainer, bkRlbNumPanel.getName());
      } else {
        ((CardLayout) (cardContainer.getLayout()))
            .show(cardContainer, refNonePanel.getName());
      }
    }

    // While the modify check holds, the counter field is locked. Otherwise it can be edited unless
    // the visible lock box is ticked, and the card button follows the field's editability. The two
    // blocks below work the same way for location and seller.
    if (canModify()) {
      counterField.setEditable(false);
      cardButton.setEnabled(false);
    } else {
      counterField.setEditable(!counterCheck.isVisible()
          || !counterCheck.isSelected());
      cardButton.setEnabled(counterField.isEditable());
    }
    if (canCancel()) {
      discountTextField.setEditable(false);
      itemLookupButton.setEnabled(false);
    } else {
      discountTextField.setEditable(!locLockedCheckBox.isVisible()
          || !locLockedCheckBox.isSelected());
      itemLookupButton.setEnabled(discountTextField.isEditable());
    }
    if (canReturn()) {
      sellerField.setEditable(false);
      searchButton.setEnabled(false);
    } else {
      sellerField.setEditable(!optionCheckBox1.isVisible()
          || !optionCheckBox1.isSelected());
      searchButton.setEnabled(sellerField.isEditable());
    }
    // The mode panel is hidden for unbooking. For booking, it shows only when "ST" is among the
    // modes.
    bksModePanel
        .setVisible(locAdopted && !cashRadio.isSelected()
            && (!bookingRadio.isSelected() || bookingRadio.isSelected()
                && bksModeList.contains("ST")));
    if (bookingRadio.isSelected() || cashRadio.isSelected()) {
      detailDataSet.getColumn("LOC_NUM").setVisible(0);
    } else {
      detailDataSet.getColumn("LOC_NUM").setVisible(locAdopted ? 1 : 0);
    }

    if (!returnRadio2.isSelected() && !bookingRadio.isSelected()
        || masterDataSet.isNull("CUST_ID")) {
      vipSwitchAction.setEnabled(false);
    } else {
      // When displayLine is set and an advance payment is recorded, switching customers is
      // disabled and a ticked customer option is cleared, so the bill cannot keep a customer mode
      // that conflicts with the prepayment.
      boolean pln = BoolStr.getBoolean(displayLine)
          && masterDataSet.getBigDecimal("ADV_PAY_VAL").compareTo(
              new BigDecimal(0)) != 0;
      boolean b43 = !pln;
      if (pln && customerCheckBox.isSelected()) {
        customerMenuItem.setSelected(false);
        customerCheckBox.setSelected(false);
      }
      vipSwitchAction.setEnabled(b43);
    }

    if (!returnRadio2.isSelected() && !bookingRadio.isSelected()) {
      policySwitchAction.setEnabled(false);
      giftingSwitchAction.setEnabled(false);
    } else {
      boolean pln = BoolStr.getBoolean(displayText)
          && masterDataSet.getBigDecimal("ADV_PAY_VAL").compareTo(
              new BigDecimal(0)) != 0;
      // Policy switching needs an empty detail list and no advance payment under displayText.
      // Gifting follows the apply box, which may have just been cleared.
      boolean b43 = detailDataSet.isEmpty() && !pln;
      if (pln && applyCheckBox.isSelected()) {
        applyCheckBox.setSelected(false);
      }
      if (pln && autoPrintCheckBox.isSelected()) {
        autoPrintCheckBox.setEnabled(false);
      }
      policySwitchAction.setEnabled(b43);
      giftingSwitchAction.setEnabled(applyCheckBox.isSelected());
    }

    // Each plug-in action mirrors the enabled state of its inlet. Every key in keyList must have
    // entries in both maps, or a NullPointerException is thrown here.
    for (int i = 0; i < keyList.size(); i++) {
      String key = keyList.get(i);
      this.actionIndex.get(key).setEnabled(
          this.inletMap.get(key).isEnabled());
    }
  }

  private HashMap<String, Object> buildWelcomeParams() {
    HashMap<String, Object> map = new HashMap<String, Object>();
    map.put("SHOP_NUM", shopNum);
    map.put("SHOP_NAME", shopName);
    map.put("USER_NUM", Consumer.getDefaultConsumer()
        .getEnv("USER_NUMBER"));
    map.put("USER_NAME", Consumer.getDefaultConsumer()
        .getEnv("USER_NAME"));
    return map;
  }

  private HashMap<String, Object> buildOrderTotals() {
    HashMap<String, Object> map = new HashMap<String, Object>();
    map.put("TTL_QTY", masterDataSet.getBigDecimal("TTL_QTY"));
    map.put("TTL_VAL", masterDataSet.getBigDecimal("TTL_VAL"));
    if (!masterDataSet.isNull("CUST_NUM")) {
      map.put("CUST_NUM", masterDataSet.getString("CUST_NUM"));
      map.put("CUST_NAME", masterDataSet.getString("CUST_NAME"));
    }
    return map;
  }

  private HashMap<String, Object> buildOrderLine() {
    // An empty detail list yields null, which the customer display takes as "no current line".
    if (detailDataSet.isEmpty()) {
      return null;
    }
    HashMap<String, Object> map = new HashMap<String, Object>();
    String[] keyEntry = {
        "PROD_CODE", "PROD_NAME", "COLOR_CODE", "COLOR_NAME", "SPEC_CODE",
        "SPEC_NUM", "SPEC_NAME", "EDITION", "EDITION_DESC", "BRAND_NAME",
        "UNIT_PRICE", "DISC_RATE", "FNL_PRICE", "QTY", "VAL"
    };
    for (String column : keyEntry) {
      // Null columns are left out, so the map holds only the fields the line actually has.
      if (detailDataSet.isNull(column)) {
        continue;
      }
      Variant v = new Variant();
      detailDataSet.getVariant(column, v);
      if (!v.isNull()) {
        map.put(column, v.getAsObject());
      }
    }
    return map;
  }

  /**
   * Does nothing when no display is attached. Any failure of the display device is swallowed so it
   * cannot interrupt the sale.
   */
  private void refreshCustomerDisplay() {
    if (customerDisplay == null)
      return;
    try {
      // The summary is redrawn when the device allows it, and always when the bill is empty, so a
      // cleared bill never leaves old totals on the display.
      if (customerDisplay.orderSummaryRefreshable()
          || detailDataSet.isEmpty()) {
        customerDisplay.displayOrderSummary(buildOrderTotals());
      }
      customerDisplay.displayOrderLine(
          detailDataSet.isEmpty() ? null : buildOrderLine());
    } catch (Throwable t) {
    }
  }

  /**
   * Starts a new, empty bill. Counter, location and seller are kept only while their lock boxes
   * are ticked, otherwise they are cleared before the data sets are wiped.
   */
  private void resetOrder() {
    if (!counterCheck.isSelected() && !counterSet.isNull("COUNTER_ID")) {
      counterSet.setAssignedNull("COUNTER_ID");
      counterSet.setAssignedNull("COUNTER_NUM");
      counterSet.setAssignedNull("COUNTER_NAME");
    }
    if (!locLockedCheckBox.isSelected() && !counterSet.isNull("LOC_ID")) {
      counterSet.setAssignedNull("LOC_ID");
      counterSet.setAssignedNull("LOC_NUM");
    }
    if (!optionCheckBox1.isSelected() && !counterSet.isNull("SELLER_ID")) {
      counterSet.setAssignedNull("SELLER_ID");
      counterSet.setAssignedNull("SELLER_NUM");
      counterSet.setAssignedNull("SELLER_NAME");
    }

    // Every bill data set is emptied and reset before the new master row is inserted. Otherwise
    // rows from the previous bill would carry over into the next one.
    masterDataSet.empty();
    masterDataSet.reset();
    detailDataSet.empty();
    detailDataSet.reset();
    payDataSet.empty();
    payDataSet.reset();
    billHeaderSet.empty();
    billHeaderSet.reset();
    uidDataSet.empty();
    uidDataSet.reset();
    detailSet.empty();
    detailSet.reset();
    attributeDataSet.empty();
    attributeDataSet.reset();
    rlbTppDataSet.empty();
    rlbTppDataSet.reset();
    currentOrder = null;

    // Master fields are filled from the shop record, which must not be null here.
    masterDataSet.insertRow(false);
    masterDataSet.setString("UNIT_NAME", (String) (Consumer
        .getDefaultConsumer().getEnv("OWNER_NAME")));
    masterDataSet.setBigDecimal("SHOP_ID", shopId);
    masterDataSet.setString("SHOP_NUM", shopNum);
    masterDataSet.setString("SHOP_NAME", shopName);
    masterDataSet.setString("TEL_NUM", shopRecord.getField("TEL_NUM")
        .getString());
    masterDataSet.setString("ADDRESS", shopRecord.getField("ADDRESS")
        .getString());
    activatedCodes.clear();

    // Outside merge mode ("ML" with merging on and no counter lock), the loaded promotions are
    // only marked valid again. In merge mode, the list is rebuilt from the applied promotions and
    // sorted by kind, property, quantity and value.
    if (!counterMode.equals("ML") || !mergeEnabled
        || counterCheck.isSelected()) {
      promotionDataSet.first();
      while (promotionDataSet.inBounds()) {
        promotionDataSet.setString("VALID", "T");
        promotionDataSet.next();
      }
    } else {
      promotionDataSet.empty();
      loadTppRows(promotionDataSet, appliedPromotionRecordSet);
      promotionDataSet.setSort(new SortDescriptor(new String[] {
          "TPP_KIND", "TPP_PROP", "PU_QTY", "PU_VAL"
      }));
    }
    promotionDataSet2.empty();

    // Each new bill starts in selling mode. The radio and the menu item are only set when not
    // already selected, so no selection change fires without cause.
    if (!returnRadio2.isSelected()) {
      returnRadio2.setSelected(true);
    }
    if (!sellingMenuItem.isSelected()) {
      sellingMenuItem.setSelected(true);
    }
    applyCheckBox.setSelected(defaultGifting);
    autoPrintCheckBox.setSelected(allLocked);

    // The customer is loaded after the mode and the check boxes are reset, so it sees the bill's
    // default state.
    loadCustomer();

    if (billAttrCombo1.isShowing() && billAttrCombo1.getItemCount() > 0) {
      billAttrCombo1.setSelectedIndex(0);
    }
    if (billAttrCombo2.isShowing() && billAttrCombo2.getItemCount() > 0) {
      billAttrCombo2.setSelectedIndex(0);
    }
    if (attr1Combo.isShowing() && attr1Combo.getItemCount() > 0) {
      attr1Combo.setSelectedIndex(0);
    }
    if (attr2Combo.isShowing() && attr2Combo.getItemCount() > 0) {
      // This combo is set to no selection, while the others take their first item.
      attr2Combo.setSelectedIndex(-1);
    }
    if (statusCombo.isShowing() && statusCombo.getItemCount() > 0) {
      statusCombo.setSelectedIndex(0);
    }

    // The action states must be recomputed after the datasets and radios change, because they read
    // row counts and selections.
    refreshActionStates();

    bodyPanel.setVisible(false);

    focusFirstEnabled();

    // The welcome screen is shown last, and any display failure is ignored.
    if (customerDisplay != null) {
      try {
        customerDisplay.welcome(buildWelcomeParams());
      } catch (Throwable t) {
      }
    }
  }

  /**
   * Focus goes to the first showing, enabled component in focusOrder, skipping read-only text
   * fields. If none qualifies, it falls back to inputField2.
   */
  private void focusFirstEnabled() {
    // Focus is pulled to the window first, so the requestFocusInWindow calls below act inside this
    // window.
    this.getTopLevelAncestor().requestFocus();
    boolean bFocused = false;
    for (int i = 0; i < focusOrder.size(); i++) {
      Component other = focusOrder.get(i);
      if (other.isShowing() && other.isEnabled()) {
        if (other instanceof JTextField
            && !((JTextField) other).isEditable()) {
          continue;
        }
        bFocused = true;
        other.requestFocusInWindow();
        break;
      }
    }
    if (!bFocused) {
      inputField2.requestFocusInWindow();
    }
  }

}
