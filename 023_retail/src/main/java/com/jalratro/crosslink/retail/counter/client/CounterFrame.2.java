package com.jalratro.crosslink.retail.counter.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.uid.intf.ProductUIDFile;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class CounterFrame extends FunctionFrame {

  private static ResourceBundle resourceBundle =
    ResourceBundle.getBundle(CounterFrame.class.getPackage().getName() + ".Res");

  private StorageDataSet payDataSet;
  private StorageDataSet billHeaderSet;

  private StorageDataSet uidDataSet;

  private StorageDataSet detailSet;
  private StorageDataSet detailDataSet;
  private StorageDataSet masterDataSet;
  private StorageDataSet rlbTppDataSet;
  private StorageDataSet attributeDataSet;
  private JRadioButton cashRadio;
  private JRadioButton deliveryRadio;
  private JRadioButton bookingRadio;
  private JMenuItem menuItem;
  private JMenuItem cancelMenuItem;
  private JPanel bksModePanel2;
  private JdbTextField sellerField;
  private JdbTextField discountTextField;
  private JLabel infoLabel;
  private JdbTextField counterField;
  private JRadioButton returnRadio2;
  private JButton actionButton;
  private StorageDataSet counterSet;
  private JComboBox statusCombo;
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private BigDecimal shopId;
  private String counterMode = "SS";
  private boolean uidAdopted = true;
  private boolean locAdopted = true;
  private boolean sellerEnabled = true;
  private boolean docUidEnabled = true;
  private boolean otaFlag = false;
  private boolean allowMissingPrice = false;
  private boolean ready = true;

  private String counterState;

  private PatternedCodeTable codeTable = null;

  private String currentMode;
  private boolean allLocked = true;
  private String editAction;

  private BigDecimal[] adjustLimits = null;

  private String errorText = "";
  private Record currentProduct;
  private String currentProdUid;
  private PriceValue priceValue;
  private boolean absentPriceAllowed = false;
  private ArrayList<String> keyList = new ArrayList<String>();

  // Spreads the difference between the target amount and the current pay total over the detail lines.
  private void applyDiscount(BigDecimal totalAmt, String reason, BigDecimal percentLimit) {
    RecordSet backup = new RecordSet();

    // Snapshot of every detail row, taken before any line is touched, so the catch block can
    // restore each one by LINE_NUM.
    DataSetHelper.saveToRecordSet(detailDataSet, backup, true, null);

    BigDecimal remainderVal;
    BigDecimal totalAdjVal;
    BigDecimal discRate;
    BigDecimal origVal;

    try {
      // Amount still to spread, for example 90 target minus 100 paid gives -10. totalAdjVal keeps
      // the whole figure for TTL_ADJ_VAL, and remainderVal shrinks as lines take their share.
      totalAdjVal = remainderVal = totalAmt.subtract(
        masterDataSet.getBigDecimal("TTL_PAY_VAL"));
      BigDecimal totalVal = masterDataSet.getBigDecimal("TTL_VAL");
      // Scale factor for every line's rate. With TTL_VAL 100 and an adjustment of -10, it is 90 /
      // 100 = 0.9, so a rate of 0.8 becomes 0.72.
      double percent = (totalVal.add(totalAdjVal).doubleValue()) /
        totalVal.doubleValue();
      detailDataSet.first();
      while (detailDataSet.inBounds()) {
        discRate = new BigDecimal(detailDataSet.getBigDecimal("DISC_RATE").
                                  doubleValue() *
                                  percent);
        // A rate below percentLimit is raised to the limit. The part a line then cannot absorb
        // stays in remainderVal for the second pass.
        if (percentLimit != null &&
            discRate.doubleValue() < percentLimit.doubleValue()) {
          discRate = new BigDecimal(percentLimit.doubleValue());
        }
        origVal = detailDataSet.getBigDecimal("VAL");
        // Lines whose rate is unchanged, such as those already at the limit, keep their VAL and
        // take nothing from the remainder.
        if (discRate.doubleValue() !=
            detailDataSet.getBigDecimal("DISC_RATE").doubleValue()) {
          detailDataSet.setBigDecimal("DISC_RATE", discRate);
          detailDataSet.setBigDecimal("FNL_PRICE",
                                      detailDataSet.getBigDecimal("UNIT_PRICE").
                                      multiply(detailDataSet.getBigDecimal(
                                        "DISC_RATE")));
          // calculateLineValues works from FNL_PRICE, so the price must be set first.
          calculateLineValues();

          // FNL_PRICE is derived again from the rounded VAL so that price times quantity matches
          // the line value. A zero quantity is skipped to avoid dividing by zero.
          if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) !=
              0) {
            detailDataSet.setBigDecimal("FNL_PRICE",
                                        detailDataSet.getBigDecimal("VAL").
                                        divide(detailDataSet.getBigDecimal(
              "QTY"),
              detailDataSet.getColumn("FNL_PRICE").getScale(),
              BigDecimal.ROUND_HALF_UP));
          }
          // Only the change in this line's value counts against what is left to spread.
          remainderVal = remainderVal.subtract(detailDataSet.getBigDecimal(
              "VAL")
                                               .subtract(origVal));
        }

        // Every line is marked as manually priced, including lines whose rate did not change.
        detailDataSet.setString("RT_MODE", "MP");
        if (reason != null) {
          detailDataSet.setString("MPR_RSN", reason);
        }
        detailDataSet.next();
      }

      // Second pass, run from the last line backwards. It absorbs what rounding and the rate limit
      // left over.
      if (remainderVal.compareTo(BigDecimal.ZERO) != 0) {
        detailDataSet.last();

        while (detailDataSet.inBounds()) {
          BigDecimal lineVal = detailDataSet.getBigDecimal("VAL");
          // Zero-value lines are skipped, since no rate can be derived from them.
          if (lineVal.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal adjVal = BigDecimal.ZERO;
            boolean percentExceeded = false;

            // The whole remainder goes to this line only if the line keeps its sign. Otherwise the
            // line is brought to zero and the rest moves on to earlier lines.
            if (lineVal.add(remainderVal).signum() == lineVal.signum()) {
              adjVal = remainderVal;
            }
            else {
              adjVal = lineVal.negate();
            }

            //Adjust discount rate
            discRate = new BigDecimal(
                lineVal.add(adjVal).doubleValue() /
                (detailDataSet.getBigDecimal("UNIT_PRICE").doubleValue() *
                 detailDataSet.getBigDecimal("QTY").doubleValue()));

            // If the limit is hit, the line is priced at the limit, and adjVal becomes the change
            // it actually took rather than the change that was wanted.
            if (percentLimit != null &&
                discRate.doubleValue() < percentLimit.doubleValue()) {
              percentExceeded = true;
              discRate = new BigDecimal(percentLimit.doubleValue());
              detailDataSet.setBigDecimal("DISC_RATE", discRate);
              detailDataSet.setBigDecimal("FNL_PRICE",
                                          detailDataSet.getBigDecimal(
                  "UNIT_PRICE").
                                          multiply(discRate));
              calculateLineValues();
              adjVal = detailDataSet.getBigDecimal("VAL").subtract(lineVal);
            }

            if (!percentExceeded) {
              detailDataSet.setBigDecimal("DISC_RATE", discRate);
              // VAL is set before and again after calculateLineValues, so the exact target value
              // wins over whatever recalculation gives.
              detailDataSet.setBigDecimal("VAL", lineVal.add(adjVal));
              detailDataSet.setBigDecimal("FNL_PRICE",
                                          lineVal.add(adjVal).
                                          divide(detailDataSet.getBigDecimal(
                  "QTY"),
                  detailDataSet.getColumn("FNL_PRICE").getScale(),
                  BigDecimal.ROUND_HALF_UP));
              calculateLineValues();
              detailDataSet.setBigDecimal("VAL", lineVal.add(adjVal));

              if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) !=
                  0) {
                detailDataSet.setBigDecimal("FNL_PRICE",
                                            lineVal.add(adjVal).
                                            divide(detailDataSet.getBigDecimal(
                    "QTY"),
                    detailDataSet.getColumn("FNL_PRICE").getScale(),
                    BigDecimal.ROUND_HALF_UP));
              }
              detailDataSet.post();
            }

            // Stop as soon as the whole adjustment has been placed.
            remainderVal = remainderVal.subtract(adjVal);
            if (remainderVal.compareTo(BigDecimal.ZERO) == 0) {
              break;
            }
          }
          detailDataSet.prior();
        }

        // Every line was tried and some of the amount is still unplaced, which means the rate
        // limit blocked it. The backup is then restored in the catch block.
        if (remainderVal.compareTo(BigDecimal.ZERO) != 0) {
          throw new Exception(resourceBundle.getString("MSG_VALUE_AJUSTED_EXCEEDS_LIMIT"));
        }
      }

      // Header totals are only written once all lines have been adjusted successfully.
      masterDataSet.setBigDecimal("TTL_ADJ_VAL", totalAdjVal);
      recalcTotals();
      detailDataSet.first();
      refreshActionStates();
    }
    catch (Exception exception) {
      DataRow dataRow = new DataRow(detailDataSet, "LINE_NUM");
      for (int i = 0; i < backup.recordCount(); i++) {
        dataRow.setBigDecimal("LINE_NUM",backup.getRecord(i).getField("LINE_NUM").getNumber());
        // Rows are matched by LINE_NUM, so a row added after the backup is left as it is.
        if (detailDataSet.locate(dataRow, 32)) {
          DataSetHelper.loadRowFromRecord(detailDataSet, backup.getRecord(i),
                                          true);
        }
      }
      detailDataSet.first();
      throw new RuntimeException(exception.getMessage());
    }
  }

  /**
   * Sets currentProduct, and through the UID path currentProdUid. It leaves currentProduct null
   * without an error when the UID is already listed in uidDataSet and editAction is "I".
   */
  private void loadProductByUid(String uid) {
    try {
      VariantHolder recordSetHolder = new VariantHolder();
      recordSetHolder.value = new TransientRecordSet();
      VariantHolder msgHolder = new VariantHolder();
      if (!uidAdopted && !docUidEnabled) {
        // errorText is appended to the number before the lookup.
        if (ProductHelper.getByNumber(uid + errorText, false, null,
                                      recordSetHolder, msgHolder)) {
          this.currentProduct = ( (RecordSet) recordSetHolder.value).getRecord(
              0);
        }
        else {
          throw new Exception( (String) msgHolder.value);
        }
      }
      else {
        ProductUIDFile productUIDFile =
            (ProductUIDFile) new RMIProxy(Consumer.getDefaultConsumer().
                                          getSession()).newStub(ProductUIDFile.class);
        VariantHolder existUIDHolder = new VariantHolder();
        if (productUIDFile.validate(uid, recordSetHolder, existUIDHolder,
                                    msgHolder)) {
          currentProduct = ( (RecordSet) recordSetHolder.value).getRecord(0);
          boolean adopted = BoolStr.getBoolean(currentProduct.getField("UID_ADOPTED").getString());
          // When the entered code is not a real UID but the product needs one, it is rejected for
          // return, delivery, or booking with status "ST".
          if (!( (Boolean) existUIDHolder.value).booleanValue() &&
              (returnRadio2.isSelected() ||
               deliveryRadio.isSelected() ||
               (bookingRadio.isSelected() && bksModePanel2.isVisible() &&
               ( (String) ( (CodeValue) statusCombo.getSelectedItem()).code).
               equals("ST"))) &&
              adopted) {
            throw new Exception(resourceBundle.getString("MSG_PRODUCT_UID_IS_REQUIRED"));
          }

          // For products without UID tracking, no UID is recorded.
          if (!adopted) {
            this.currentProdUid = null;
          }
          else if (!( (Boolean) existUIDHolder.value).booleanValue()) {
            // When no UID record exists, the product code stands in as the UID.
            this.currentProdUid = currentProduct.getField("PROD_CODE").getString();
          }
          else {
            DataRow dataRow = new DataRow(this.uidDataSet, "PROD_UID");
            dataRow.setString("PROD_UID", uid);
            // The same UID may appear only once among the lines in uidDataSet.
            if (!this.uidDataSet.locate(dataRow, 32)) {
              this.currentProdUid = uid;
            }
            else {
              if (!this.editAction.equals("I")) {
                throw new Exception(MessageFormat.format(resourceBundle.
                    getString("MSG_PRODUCT_UID_DUPLICATED"), uid));
              }
              else {
                this.currentProduct = null;
                return;
              }
            }
          }
        }
        else {
          throw new Exception( (String) msgHolder.value);
        }
      }
    }
    catch (Exception exception) {
      throw new RuntimeException(exception.getMessage());
    }
  }

  private void fetchPrice(BigDecimal prodId, String exceptDistr) {
    try {
      VariantHolder priceHolder = new VariantHolder();
      VariantHolder msgHolder = new VariantHolder();
      priceHolder.value = new PriceValue();
      RetailPrice retailPrice = (RetailPrice) new RMIProxy(Consumer.
          getDefaultConsumer().getSession()).newStub(RetailPrice.class);
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
          "OWNER_ID");
      // The price mode depends on whether a customer is on the bill: "PB" without one, "MB" with
      // one.
      String applyMode = masterDataSet.isNull("CUST_ID") ? "PB" : "MB";

      // The excepted distributor is passed by suffixing it to the mode as "@" plus its value.
      if ( (uidAdopted || docUidEnabled) && otaFlag && exceptDistr != null) {
        applyMode += "@" + exceptDistr;
      }
      // In "ML" mode the owner and counter come from the chosen counter row. Otherwise they come
      // from the session owner and shopId.
      if (retailPrice.get(counterMode.equals("ML") ? counterSet.getBigDecimal(
          "OWNER_ID") : ownerId,
                          counterMode.equals("ML") ?
                          counterSet.getBigDecimal("COUNTER_ID") : shopId,
                          applyMode, prodId, priceHolder, msgHolder)) {
        priceValue = (PriceValue) priceHolder.value;
      }
      else {
        // If the lookup fails and absentPriceAllowed is set, a zero price with rate 1 is used
        // instead of raising an error.
        if (absentPriceAllowed) {
          priceValue = new PriceValue();
          priceValue.finalPrice = BigDecimal.ZERO;
          priceValue.unitPrice = BigDecimal.ZERO;
          priceValue.discountRate = BigDecimal.ONE;
          priceValue.specialOffer = false;
        }
        else {
          throw new Exception( (String) msgHolder.value);
        }
      }
    }
    catch (Exception exception) {
      throw new RuntimeException(exception.getMessage());
    }
  }

  private void validateRequired() {
    // Each check focuses the first empty required field and throws, so only one message is shown
    // at a time.
    if (counterMode.equals("ML") &&
        this.counterField.getText().trim().length() == 0) {
      this.counterField.requestFocusInWindow();
      throw new RuntimeException(MessageFormat.format(DataModel.getDefault().
          getSentence("MSG_FIELD_IS_REQUIRED"),
          DataModel.getDefault().getCaption("COUNTER")));
    }
    // The location field is required unless the sale is cash. For bookings it is required only
    // when the status "ST" is showing.
    if (this.locAdopted &&
        (!this.bookingRadio.isSelected() ||
         (this.bookingRadio.isSelected() && this.statusCombo.isShowing() &&
          this.statusCombo.getSelectedItem() != null &&
          ( (CodeValue) this.statusCombo.getSelectedItem()).code.equals("ST"))) &&
        (!this.cashRadio.isSelected() &&
         this.discountTextField.getText().trim().length() == 0)) {
      this.discountTextField.requestFocusInWindow();
      throw new RuntimeException(MessageFormat.format(DataModel.getDefault().
          getSentence("MSG_FIELD_IS_REQUIRED"),
          DataModel.getDefault().getCaption("WAREH_LOC")));
    }

    if (this.sellerEnabled &&
        this.sellerField.getText().trim().length() == 0) {
      this.sellerField.requestFocusInWindow();
      throw new RuntimeException(MessageFormat.format(DataModel.getDefault().
          getSentence("MSG_FIELD_IS_REQUIRED"),
          DataModel.getDefault().getCaption("SELLER")));
    }
  }

  private void loadBill(final String billId) {
    wireWorker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        RetailBill retailBill = (RetailBill) new RMIProxy(Consumer.
            getDefaultConsumer().getSession()).newStub(RetailBill.class);
        VariantHolder msgHolder = new VariantHolder();
        VariantHolder dataTablesHoler = new VariantHolder();
        // Seven record sets are expected, in a fixed order: master, detail, pay, UID, detail set,
        // attribute and the rlbTpp set. The loads in the hook rely on this order.
        dataTablesHoler.value = new RecordSet[] {new TransientRecordSet(), new
            TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet()};
        if (retailBill.get(new Object[] {shopId, billId}, dataTablesHoler,
                           msgHolder)) {
          // A bill that is not EFFECTIVE yields null, so the hook loads and prints nothing.
          if (!BoolStr.getBoolean(((RecordSet[]) dataTablesHoler.value)[0].
                                  getRecord(0).getField("EFFECTIVE").
                                  getString())) {
            return null;
          }
        }
        else {
          throw new Exception( (String) msgHolder.value);
        }
        return dataTablesHoler.value;
      }
    });
    wireWorker.setHook(new WireWorker.Hook() {
      public void hook(Object work) {
        // The hook removes itself so that later work on the shared wireWorker does not reprint a
        // bill.
        wireWorker.setHook(null);
        RecordSet[] dataTables = null;
        if (work != null) {
          // resetOrder runs before loading so the previous order is cleared. It runs again after
          // printing so the frame is left empty.
          resetOrder();
          masterDataSet.cancel();
          dataTables = (RecordSet[]) work;
          DataSetHelper.loadFromRecordSet(masterDataSet, dataTables[0]);
          DataSetHelper.loadFromRecordSet(detailDataSet, dataTables[1]);
          DataSetHelper.loadFromRecordSet(payDataSet, dataTables[2]);
          DataSetHelper.loadFromRecordSet(uidDataSet, dataTables[3]);
          DataSetHelper.loadFromRecordSet(detailSet, dataTables[4]);
          DataSetHelper.loadFromRecordSet(attributeDataSet, dataTables[5]);
          DataSetHelper.loadFromRecordSet(rlbTppDataSet, dataTables[6]);
          detailDataSet.first();
          BigDecimal lineVal;
          // Derived line fields are rebuilt while the stored VAL is kept, so the printout shows
          // the saved line value.
          while (detailDataSet.inBounds()) {
            lineVal = detailDataSet.getBigDecimal("VAL");
            calculateLineValues();
            detailDataSet.setBigDecimal("VAL", lineVal);
            detailDataSet.post();
            detailDataSet.next();
          }
          printBill();
          resetOrder();
        }
        refreshActionStates();
      }
    });
    wireWorker.start();
  }

}
