package com.jalratro.crosslink.retail.counter.client;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.document.intf.CustomerMarketingActivity;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.util.RoundUnit;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class CounterFrame
  extends FunctionFrame
{

  private String counterMode = "SS";
  private boolean uidAdopted = true;
  private boolean locAdopted = true;
  private boolean docUidEnabled = true;
  private boolean otaFlag = false;
  private String currentKey;
  private RoundUnit roundUnit = null;
  private PatternedCodeTable codeTable = null;
  private String currentMode;
  private ActionListener clickListener = null;
  private PriceValue priceValue;
  private Record shopRecord;
  private RecordSet counterRecordSet;
  private RecordSet detailSet2;
  private RecordFormat billFormat = new RecordFormat("@");
  private RecordFormat sellerFormat = new RecordFormat("@");
  private RecordFormat emplFormat = new RecordFormat("@");
  private long lastTime = 0L;
  private ArrayList<String> keyList = new ArrayList<String>();
  private ArrayList<String> bksModeList = new ArrayList<String>();
  private StorageDataSet payDataSet;
  private StorageDataSet detailDataSet;
  private StorageDataSet masterDataSet;
  private JPanel bksModePanel;
  private JLabel summaryLabel;
  private JLabel infoLabel;
  private JButton actionButton;
  private JPanel sellerPanel;
  private JRadioButton bookingRadio;
  private StorageDataSet counterSet;
  private JPanel counterPanel;
  private JMenuItem menuItem;
  private JTextField inputField2;

  private void calculateLineValues() {
    String brandId = detailDataSet.getString("BRAND_ID");
    BigDecimal qty = detailDataSet.getBigDecimal("QTY");
    BigDecimal unitPrice = detailDataSet.getBigDecimal("UNIT_PRICE");
    // FNL_PRICE and ORG_FNL_PRICE are per-unit prices; each value is price times QTY, e.g. 12.50 x
    // 3 = 37.50.
    BigDecimal finalVal = detailDataSet.getBigDecimal("FNL_PRICE").multiply(qty);
    BigDecimal lstVal = unitPrice.multiply(qty);
    BigDecimal orgVal = detailDataSet.getBigDecimal("ORG_FNL_PRICE").
        multiply(qty);
    BigDecimal vipVal;
    BigDecimal sglVal;
    BigDecimal whlVal;
    // When a tier rate equals the original rate, the tier value reuses ORG_VAL instead of
    // recomputing from UNIT_PRICE, so the tier stays tied to the fetched final price rather than
    // unit price times rate.
    if (detailDataSet.getBigDecimal("ORG_DISC_RATE").compareTo(detailDataSet.
        getBigDecimal("VIP_DISC_RATE")) == 0) {
      vipVal = orgVal;
    }
    else {
      vipVal = unitPrice.multiply(detailDataSet.getBigDecimal("VIP_DISC_RATE")).
          multiply(qty);
    }
    if (detailDataSet.getBigDecimal("ORG_DISC_RATE").compareTo(detailDataSet.
        getBigDecimal("SGL_DISC_RATE")) == 0) {
      sglVal = orgVal;
    }
    else {
      sglVal = unitPrice.multiply(detailDataSet.getBigDecimal("SGL_DISC_RATE")).
          multiply(qty);
    }
    if (detailDataSet.getBigDecimal("ORG_DISC_RATE").compareTo(detailDataSet.
        getBigDecimal("WHL_DISC_RATE")) == 0) {
      whlVal = orgVal;
    }
    else {
      whlVal = unitPrice.multiply(detailDataSet.getBigDecimal("WHL_DISC_RATE")).
          multiply(qty);
    }
    // Only VAL goes through the configured round unit; the other values get a fixed two-place
    // half-up scale below, so VAL may differ from them in scale and rounding.
    if (roundUnit != null) {
      finalVal = roundUnit.round(finalVal);
    }
    detailDataSet.setBigDecimal("LST_VAL", lstVal.setScale(2, BigDecimal.ROUND_HALF_UP));
    detailDataSet.setBigDecimal("ORG_VAL", orgVal.setScale(2, BigDecimal.ROUND_HALF_UP));
    detailDataSet.setBigDecimal("VIP_VAL", vipVal.setScale(2, BigDecimal.ROUND_HALF_UP));
    detailDataSet.setBigDecimal("SGL_VAL", sglVal.setScale(2, BigDecimal.ROUND_HALF_UP));
    detailDataSet.setBigDecimal("WHL_VAL", whlVal.setScale(2, BigDecimal.ROUND_HALF_UP));
    // VAL is stored as rounded (or unscaled when no round unit is set), not forced to two places.
    detailDataSet.setBigDecimal("VAL", finalVal);

    // MAIN_BRAND_ID is filled only once per line; an empty string is stored when the brand record
    // has no such field, so the lookup is not repeated on later recalculations.
    if (detailDataSet.isNull("MAIN_BRAND_ID") && brandId.length() > 0) {
      String mainBrandId = "";
      Record brandRecord = BrandHelper.getByBrandId(brandId);
      if (brandRecord.getField("MAIN_BRAND_ID") != null) {
        mainBrandId = brandRecord.getField("MAIN_BRAND_ID").getString();
      }
      detailDataSet.setString("MAIN_BRAND_ID", mainBrandId);
    }
    if (detailDataSet.isNull("SHOP_BRAND_ID")) {
      // Defaults to the shop's brand; in ML mode a line's own counter may override it.
      String shopBrandId = shopRecord.getField("BRAND_ID").getString();
      if (counterMode.equals("ML")) {
        BigDecimal counterId = detailDataSet.getBigDecimal("COUNTER_ID");
        Record shopRec = shopRecord;
        // In ML mode each line carries its own COUNTER_ID; when it differs from the shop record,
        // the counter list supplies the record, and an unknown counter keeps the shop record.
        if (shopRec == null ||
            shopRec.getField("SHOP_ID").getNumber().compareTo(counterId) != 0) {
          int idx = counterRecordSet.locate(0, "SHOP_ID", counterId, 0);
          if (idx >= 0){
            shopRec = counterRecordSet.getRecord(idx);
          }
        }
        // A counter with an empty BRAND_ID does not override the default shop brand.
        if (shopRec != null && shopRec.getField("BRAND_ID").getString().length() > 0) {
          shopBrandId = shopRec.getField("BRAND_ID").getString();
        }
      }
      detailDataSet.setString("SHOP_BRAND_ID", shopBrandId);
    }
    // Posts the row, so callers that set fields after this must post again.
    detailDataSet.post();
  }

  /**
   * Asks the server whether the customer is eligible for the marketing activity; both a refusal
   * and a transport failure surface as a RuntimeException carrying the server message, which may
   * be null on transport failure.
   */
  private boolean validateCustomer(BigDecimal custId, BigDecimal mktId,
                                   BigDecimal grpId, String code) {
    CustomerMarketingActivity activity = (CustomerMarketingActivity) new RMIProxy(Consumer.
        getDefaultConsumer().getSession()).newStub(CustomerMarketingActivity.
        class);

    VariantHolder result = new VariantHolder();
    VariantHolder message = new VariantHolder();

    try {
      if (!activity.validateCustomer(custId, mktId, grpId, code, result,
                                     message)) {
        throw new Exception( (String) message.value);
      }
      return (Boolean) result.value;
    }
    catch (Exception e) {
      throw new RuntimeException( (String) message.value);
    }
  }

  /**
   * Asks the server for the deposit that applies to this shop and pay mode; depositBase is not
   * passed on. A refusal is thrown with the server message.
   */
  private BigDecimal getEffectiveDeposit(String payMode, BigDecimal depositBase) throws
      Exception {
    RetailBill bill = (RetailBill) new RMIProxy(Consumer.
                                                getDefaultConsumer().
                                                getSession()).
        newStub(RetailBill.class);

    VariantHolder result = new VariantHolder();
    VariantHolder message = new VariantHolder();

    if (!bill.calculateEffectiveDeposit(new Object[] {shopId, payMode}, result, message)) {
      throw new Exception( (String) message.value);
    }
    return (BigDecimal) result.value;
  }

  private StorageDataSet promotionDataSet2;
  private BigDecimal shopId;
  private String billNum;

  /**
   * Prints the bill unless a click listener is installed, which then replaces the print. For
   * booking bills it then looks for the matching effective sale bill and loads it.
   */
  private void printBill() {
    try {
      if (clickListener == null) {
        // Works on a cloned view so rows can be dropped for the printout.
        DataSet set = payDataSet.cloneDataSetView();

        // A negative total marks a refund; payments with the opposite sign to the bill are treated
        // as change.
        Boolean isRefund = masterDataSet.getBigDecimal("TTL_VAL").compareTo(
            BigDecimal.ZERO) < 0;
        BigDecimal change = BigDecimal.ZERO;
        set.first();
        while (set.inBounds()) {
          // Deleting a row moves the cursor to the following row, so next() is called only when
          // nothing was deleted.
          if (!isRefund && set.getBigDecimal("PAY_VAL").compareTo(BigDecimal.ZERO) < 0 ||
              isRefund && set.getBigDecimal("PAY_VAL").compareTo(BigDecimal.ZERO) > 0) {
            // Change is the negated sum of opposite-sign payments, e.g. a payment of -20.00 on a
            // sale gives change 20.00.
            change = change.add(set.getBigDecimal("PAY_VAL").negate());
            set.deleteRow();
          }
          else {
            set.next();
          }
        }
        masterDataSet.setBigDecimal("CHANGE", change);

        java.util.Map<String,Object> parameters = new HashMap<String,Object> ();

        parameters = Report.buildParametersFromRow(masterDataSet, null); //加入主表
        parameters.put("PAY", Report.buildReportDataSet(payDataSet)); //加入明细表

        // The discount printed is the list-value total minus the bill total, e.g. 300.00 - 255.00
        // = 45.00.
        parameters.put("DISC_VAL", detailDataSet.getBigDecimal("LST_VAL_ADD_UP").subtract(masterDataSet.getBigDecimal("TTL_VAL")));

        String formatFile = SysParameterHelper.getValue(
            "COUNTER_RETAIL_BILL_FORMAT_FILE");
        // An empty system parameter falls back to the bundled report layout.
        if (formatFile.length() == 0) {
          formatFile =
          "com/jalratro/crosslink/retail/counter/client/reports/CustomerRetailBill.jrxml";
        }

        new Report(formatFile,
                   parameters,
                   detailDataSet).print(false);
      }
      else {
        clickListener.actionPerformed(null);
      }

      if (masterDataSet.getString("RLB_KIND").equals("B")) {
        // Only one booking mode, ST, with booking selected, counts as all-ST outright; with
        // several modes any line in ST mode is enough.
        boolean allSt = bookingRadio.isSelected() && bksModeList.contains("ST") && bksModeList.size() == 1;
        if (!allSt && bksModeList.size() > 1) {
          Variant variant = new Variant();
          for (int idx = 0; idx < detailDataSet.getRowCount(); idx++) {
            detailDataSet.getVariant("BKS_MODE", idx, variant);
            if (!variant.isNull() && variant.getString().equals("ST")) {
              allSt = true;
              break;
            }
          }
        }
        if (allSt) {
          // Filters for effective sale bills (kind S) booked against this bill number.
          ConditionTree tree = new ConditionTree();
          tree.setRoot(new ConditionJointNode("AND"));
          ConditionLeafNode cln = new ConditionLeafNode("RLB_KIND",
              22,
              "=");
          cln.setString("S");
          tree.addChildLast(tree.getRoot(), cln);
          cln = new ConditionLeafNode("BK_RLB_NUM", 22, "=");
          cln.setString(billNum);
          tree.addChildLast(tree.getRoot(), cln);
          cln = new ConditionLeafNode("EFFECTIVE", 22, "=");
          cln.setString("T");
          tree.addChildLast(tree.getRoot(), cln);

          HashMap map = new HashMap();
          map.put("filter", tree);
          VariantHolder result = new VariantHolder();
          VariantHolder reportBillSet = new VariantHolder();
          reportBillSet.value = new TransientRecordSet();
          if (!((RetailBill)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailBill.class)).list(map, reportBillSet, result)) {
            throw new RemoteException( (String) result.value);
          }
          final RecordSet lines = (RecordSet)reportBillSet.value;
          // Only the first matching sale bill is loaded; loading is deferred to the event thread
          // so the print finishes first.
          if (lines.recordCount() >= 1) {
            SwingUtilities.invokeLater(new Runnable(){
              public void run() {
                loadBill(lines.getRecord(0).getField("RLB_NUM").
                         getString());
              }
            });
          }
        }
      }
    }
    catch (Throwable t) {
      // Any failure, including a server refusal, is shown as an error dialog rather than thrown.
      JOptionPane.showMessageDialog(this, t.getMessage(), getTitle(),
                                    0);
    }
  }

  /**
   * Rebuilds the detail lines from a stored bill. Unless the line is in MP mode or otaFlag is set,
   * prices are fetched again from the server; reprice is not read.
   */
  private void reloadLines(RecordSet lines, RecordSet sellers,
                           boolean reprice) {
    promotionDataSet2.empty();
    refreshDescription();
    resetSummary();

    // UID and document UID handling are turned off while lines are replayed and restored in
    // finally, even when a price lookup throws.
    boolean prevUid = uidAdopted;
    boolean prevDocUid = docUidEnabled;
    uidAdopted = false;
    docUidEnabled = false;
    try {
      RetailPrice priceSvc = (RetailPrice)new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailPrice.class);
      VariantHolder code = new VariantHolder();
      VariantHolder message = new VariantHolder();
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

      for (int idx = 0; idx < lines.recordCount(); idx++) {
        Record rec = new Record(billFormat);
        rec.copyFrom(lines.getRecord(idx), null);

        // Every reloaded line is forced into the global group.
        rec.getField("GROUP_ID").setNumber(Global.GLOBAL_ID);

        if (counterPanel.isVisible() && !counterSet.getString("COUNTER_NUM").equals(rec.getField("COUNTER_NUM").getString())) {
          counterSet.setString("COUNTER_NUM", rec.getField("COUNTER_NUM").getString());
        }

        if (!rec.getField("RT_MODE").getString().equals("MP") && !otaFlag) {
          try {
            code.value = new PriceValue();
            // In ML mode price owner and shop come from the selected counter; a bill with no
            // customer is priced as PB, otherwise as MB.
            if (!priceSvc.get(counterMode.equals("ML") ? counterSet.getBigDecimal("OWNER_ID") : ownerId,
                              counterMode.equals("ML") ?counterSet.getBigDecimal("COUNTER_ID") : shopId,
                              masterDataSet.isNull("CUST_ID") ? "PB" : "MB",
                              rec.getField("PROD_CLS_ID").getNumber(),
                              code, message)) {
              throw new Exception((String) message.value);
            }
            priceValue = (PriceValue) code.value;
          }
          catch (Exception ex) {
            // A failed price lookup aborts the whole reload; lines applied so far stay.
            throw new RuntimeException(ex.getMessage());
          }
          rec.getField("ORG_UNIT_PRICE").setNumber(priceValue.unitPrice);
          rec.getField("ORG_DISC_RATE").setNumber(priceValue.discountRate);
          rec.getField("ORG_FNL_PRICE").setNumber(priceValue.finalPrice);
          rec.getField("SPEC_OFR").setString(BoolStr.getString(priceValue.specialOffer));

          rec.getField("UNIT_PRICE").setNumber(rec.getField("ORG_UNIT_PRICE").getNumber());
          rec.getField("DISC_RATE").setNumber(rec.getField("ORG_DISC_RATE").getNumber());
          rec.getField("FNL_PRICE").setNumber(rec.getField("ORG_FNL_PRICE").getNumber());
        }

        // Reloaded lines start with every tier rate equal to the current rate, so
        // calculateLineValues takes each tier value from ORG_VAL.
        rec.getField("VIP_DISC_RATE").setNumber(rec.getField("DISC_RATE").getNumber());
        rec.getField("SGL_DISC_RATE").setNumber(rec.getField("DISC_RATE").getNumber());
        rec.getField("WHL_DISC_RATE").setNumber(rec.getField("DISC_RATE").getNumber());

        BigDecimal lineNum = rec.getField("LINE_NUM").getNumber();

        RecordSet sell = null;
        // detailSet2 is rebuilt for each line but kept only for the last line, so after the loop
        // it holds the sellers of the last line alone, or null if that line had none.
        detailSet2 = null;
        if (sellers != null && sellers.locate(0, "LINE_NUM", lineNum, 0) >= 0) {
          sell = new RecordSet(sellerFormat);
          if (idx == lines.recordCount() - 1) {
            detailSet2 = new RecordSet(emplFormat);
          }
          // Sellers are matched to the line by LINE_NUM; a line with no match gets a null seller
          // set.
          for (int j = 0; j < sellers.recordCount(); j++) {
            if (sellers.getRecord(j).getField("LINE_NUM").getNumber().compareTo(
                lineNum) == 0) {
              Record sellRec = sell.append();
              sellRec.getField("LINE_NUM").setNumber(lineNum);
              sellRec.getField("SELLER_ID").setNumber(sellers.getRecord(j).
                  getField("SELLER_ID").getNumber());
              sellRec.getField("WEIGHT").setNumber(sellers.getRecord(j).
                                                   getField("WEIGHT").
                                                   getNumber());
              sellRec.post();
              if (detailSet2 != null) {
                sellRec = detailSet2.append();
                sellRec.getField("EMPL_ID").setNumber(sellers.getRecord(j).
                    getField("SELLER_ID").getNumber());
                sellRec.getField("WEIGHT").setNumber(sellers.getRecord(j).getField(
                    "WEIGHT").getNumber());
                sellRec.post();
              }
            }
          }
        }
        applyRecord(rec, null, sell, false);

        String mode = rec.getField("RT_MODE").getString();
        // MP lines keep their stored prices: the applied row is overwritten with the bill's
        // prices, and those become the original prices too.
        if (mode.equals("MP")) {
          detailDataSet.setBigDecimal("UNIT_PRICE", rec.getField("UNIT_PRICE").getNumber());
          detailDataSet.setBigDecimal("DISC_RATE", rec.getField("DISC_RATE").getNumber());
          detailDataSet.setBigDecimal("FNL_PRICE", rec.getField("FNL_PRICE").getNumber());

          detailDataSet.setBigDecimal("ORG_UNIT_PRICE", detailDataSet.getBigDecimal("UNIT_PRICE"));
          detailDataSet.setBigDecimal("ORG_DISC_RATE", detailDataSet.getBigDecimal("DISC_RATE"));
          detailDataSet.setBigDecimal("ORG_FNL_PRICE", detailDataSet.getBigDecimal("FNL_PRICE"));

          detailDataSet.setBigDecimal("VIP_DISC_RATE", detailDataSet.getBigDecimal("DISC_RATE"));
          detailDataSet.setBigDecimal("SGL_DISC_RATE", detailDataSet.getBigDecimal("DISC_RATE"));
          detailDataSet.setBigDecimal("WHL_DISC_RATE", detailDataSet.getBigDecimal("DISC_RATE"));

          detailDataSet.setString("RT_MODE", mode);
          calculateLineValues();
          // The stored VAL replaces the computed one, so recalculation or rounding cannot change
          // an MP line's amount; posted again because calculateLineValues already posted.
          detailDataSet.setBigDecimal("VAL", rec.getField("VAL").getNumber());
          detailDataSet.post();
        }
      }
    }
    finally {
      uidAdopted = prevUid;
      docUidEnabled = prevDocUid;
    }
    refreshActionStates();
    // Counter fields are refreshed from the current detail row only when lines were loaded.
    if (!detailDataSet.isEmpty()) {
      if (bksModePanel.isVisible()) {
        counterSet.setString("LOC_NUM", detailDataSet.getString("LOC_NUM"));
      }
      if (sellerPanel.isVisible()) {
        counterSet.setString("SELLER_NUM", detailDataSet.getString("SELLER_NUM"));
      }
      inputField2.requestFocusInWindow();
    }
  }

}
