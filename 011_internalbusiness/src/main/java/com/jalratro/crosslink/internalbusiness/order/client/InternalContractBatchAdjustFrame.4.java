package com.jalratro.crosslink.internalbusiness.order.client;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.partner.document.intf.PsAgreement;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.intf.Product;
import com.jalratro.crosslink.product.document.intf.ProductClass;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Batch adjustment frame for internal contracts.
 */
public class InternalContractBatchAdjustFrame
    extends FunctionFrame {

  private JTabbedPane itemTabs;
  private JPanel mainPanel;
  private JPanel itemPanel;
  private JdbTable resultTable;
  private JCheckBox option2CheckBox;
  private JLabel statusLabel;
  private TdDataSet batchTdDataSet;
  private StorageDataSet resultDataSet;
  private TdDataSet boxDataSet2;
  private Record defaultRecord = null;
  private Record editingRecord = null;
  private String priceSource = null;
  private boolean ignoreMissingPrice = false;
  private BigDecimal defaultTaxRate;
  private boolean fixedUnitBinding = false;
  private boolean freeBxiOwnerBinding = false;
  private boolean freeProductBxiEnabled = true;
  private String assortedUnitUnbinding = null;
  private BigDecimal[] priceKeyUnits = new BigDecimal[4];
  private BigDecimal lastDelivWarehId = null;
  private BigDecimal lastRcvWarehId = null;
  private BigDecimal lastProdClsId = null;
  private PriceValue currentPrice = null;
  private PriceValue retailPrice = null;
  private HashMap<String,RecordSet[]> ibcCache = new HashMap();
  private BigDecimal ownerId = (BigDecimal)
      Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  /**
   * Checks a row before it is saved. When a required column is empty, the item tab is brought
   * forward so the cell named in ColumnRequiredException is visible. A missing tax rate on a
   * result row defaults to zero, but on a box row it is an error.
   */
  private void validateRow(DataSet dataSet, ReadWriteRow row,
			   ReadRow insertedRow) throws Exception {
    if (dataSet == resultDataSet) {
      // Product code is required only when option 2 is off.
      if (!option2CheckBox.isSelected() &&
          row.getString("PROD_CODE").length() == 0) {
        if (itemTabs.getSelectedComponent() != itemPanel) {
          itemTabs.setSelectedComponent(itemPanel);
        }
        throw new ColumnRequiredException(row.
                                          getColumn("PROD_CODE"),
                                          resultTable);
      }
      if (row.isNull("UNIT_PRICE")) {
        if (itemTabs.getSelectedComponent() != itemPanel) {
          itemTabs.setSelectedComponent(itemPanel);
        }
        throw new ColumnRequiredException(row.
                                          getColumn("UNIT_PRICE"),
                                          resultTable);
      }
      if (row.isNull("DISC_RATE")) {
        if (itemTabs.getSelectedComponent() != itemPanel) {
          itemTabs.setSelectedComponent(itemPanel);
        }
        throw new ColumnRequiredException(row.
                                          getColumn("DISC_RATE"),
                                          resultTable);
      }
      if (row.isNull("TAX_RATE")) {
        row.setBigDecimal("TAX_RATE", BigDecimal.ZERO);
      }
      if (row.isNull("QTY")) {
        if (itemTabs.getSelectedComponent() != itemPanel) {
          itemTabs.setSelectedComponent(itemPanel);
        }
        throw new ColumnRequiredException(row.
                                          getColumn("QTY"),
                                          resultTable);
      }
    }
    if (dataSet == boxDataSet2) {
      if (row.getString("PROD_CLS_CODE").length() == 0) {
        if (itemTabs.getSelectedComponent() != itemPanel) {
          itemTabs.setSelectedComponent(itemPanel);
        }
        throw new ColumnRequiredException(row.
                                          getColumn("PROD_CLS_CODE"),
                                          resultTable);
      }
      if (row.isNull("COLOR_ID")) {
        if (itemTabs.getSelectedComponent() != itemPanel) {
          itemTabs.setSelectedComponent(itemPanel);
        }
        throw new ColumnRequiredException(row.
                                          getColumn("COLOR_CODE"),
                                          resultTable);
      }
      if (row.isNull("UNIT_PRICE")) {
        if (itemTabs.getSelectedComponent() != itemPanel) {
          itemTabs.setSelectedComponent(itemPanel);
        }
        throw new ColumnRequiredException(row.
                                          getColumn("UNIT_PRICE"),
                                          resultTable);
      }
      if (row.isNull("DISC_RATE")) {
        if (itemTabs.getSelectedComponent() != itemPanel) {
          itemTabs.setSelectedComponent(itemPanel);
        }
        throw new ColumnRequiredException(row.
                                          getColumn("DISC_RATE"),
                                          resultTable);
      }
      if (row.isNull("BOX")) {
        if (itemTabs.getSelectedComponent() != itemPanel) {
          itemTabs.setSelectedComponent(itemPanel);
        }
        throw new ColumnRequiredException(row.
                                          getColumn("BOX"),
                                          resultTable);
      }
      if (row.isNull("TAX_RATE")) {
        if (itemTabs.getSelectedComponent() != itemPanel) {
          itemTabs.setSelectedComponent(itemPanel);
        }
        throw new ColumnRequiredException(row.
                                          getColumn("TAX_RATE"),
                                          resultTable);
      }
      // With free assortment disabled, every box row must name a fixed assortment.
      if (!freeProductBxiEnabled && row.isNull("SAT_ID")) {
        throw new ColumnRequiredException(row.
                                          getColumn("SAT_NUM"),
                                          resultTable);
      }
      // Free assortments build the eigen string from the row's spec quantities. Fixed assortments
      // reuse the stored string with its owner stripped. Either way an empty result is refused.
      String egnStr = row.getString("EGN_STR");
      String eigenStr = row.isNull("SAT_ID") ?
          SpecHelper.calculateEigenString(row,
                                          "SPEC_GRP_ID",
                                          "QTY") :
          SpecHelper.stripEigenStringOwner(egnStr);
      if (eigenStr.length() == 0) {
        if (itemTabs.getSelectedComponent() != itemPanel) {
          itemTabs.setSelectedComponent(itemPanel);
        }
        throw new ColumnRequiredException(row.
                                          getColumn("EGN_STR"),
                                          resultTable);
      }
      // UNIT_QTY takes the summed spec quantity, which the free-assortment check below reads.
      row.setBigDecimal("UNIT_QTY",
                        row.getBigDecimal("QTY$SUM"));
      BigDecimal eigenStrOwner = SpecHelper.getEigenStringOwner(egnStr);
      if (eigenStrOwner != null) {
        // An existing owner is kept when unbinding is unset or "N", or when it is "S" and the
        // owner is another owner. Otherwise the string is rebound like a new one.
        if (assortedUnitUnbinding == null ||
            assortedUnitUnbinding.equalsIgnoreCase("N") ||
            (assortedUnitUnbinding.equalsIgnoreCase("S") &&
             eigenStrOwner.compareTo(ownerId) != 0)) {
          // Retain the original owner.
          eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, eigenStrOwner);
        } else {
          // New eigen string owner.
          if (row.isNull("SAT_ID")) {
            // Free assortments are validated on their unit quantity, and bound to the current
            // owner only when freeBxiOwnerBinding is on. Fixed ones are bound only when
            // fixedUnitBinding is on.
            SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
            if (freeBxiOwnerBinding) {
              eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, ownerId);
            }
          } else {
            if (fixedUnitBinding) {
              eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, ownerId);
            }
          }
        }
      } else {
        // New eigen string owner.
        if (row.isNull("SAT_ID")) {
          SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
          if (freeBxiOwnerBinding) {
            eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, ownerId);
          }
        } else {
          if (fixedUnitBinding) {
            eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, ownerId);
          }
        }
      }
      // The rebuilt string replaces the stored one, so the owner part reflects the binding chosen
      // above.
      row.setString("EGN_STR", eigenStr);
    }
  }

  /**
   * Returns a copy of the cached product row for unitCodes that matches prodId, compared against
   * PROD_CLS_ID when pick is true and against PROD_ID otherwise. The first miss for a unitCodes
   * value loads the contract from the server and caches all four record sets: [0] header, [1]
   * product rows, [2] color rows.
   */
  private Record lookupProdRecord(String unitCodes, BigDecimal prodId,
                                  boolean pick) throws Exception {
    RecordSet[] rsa = (RecordSet[]) ibcCache.get(unitCodes);
    Record r = null;
    if (rsa != null) {
      RecordSet recSet9 = rsa[1];
      for (int i = 0; i < recSet9.recordCount(); i++) {
        if ( (pick ?
              recSet9.getRecord(i).getField("PROD_CLS_ID").getNumber() :
              recSet9.getRecord(i).getField("PROD_ID").getNumber()).
            compareTo(prodId) == 0) {
          // Cloned so that edits to the returned record never alter the cached row.
          r = (Record) recSet9.getRecord(i).clone();
          break;
        }
      }
    }
    else {
      InternalContract internalContract2 = (InternalContract) new RMIProxy(
          Consumer.
          getDefaultConsumer().
          getSession()).newStub(InternalContract.class);
      VariantHolder vh2 = new VariantHolder();
      vh2.value = new TransientRecordSet[] {
          new TransientRecordSet(), new TransientRecordSet(),
          new TransientRecordSet(), new TransientRecordSet()};
      VariantHolder vhError2 = new VariantHolder();
      if (internalContract2.get(new Object[] {
                                ownerId, unitCodes}, vh2, vhError2)) {
        // Only successful loads are cached. A failed load throws and is tried again on the next
        // call.
        ibcCache.put(unitCodes, (RecordSet[]) vh2.value);
      }
      else {
        throw new Exception( (String) vhError2.value);
      }
      RecordSet recSet9 = ( (RecordSet[]) vh2.value)[1];
      for (int i = 0; i < recSet9.recordCount(); i++) {
        if ( (pick ?
              recSet9.getRecord(i).getField("PROD_CLS_ID").getNumber() :
              recSet9.getRecord(i).getField("PROD_ID").getNumber()).
            compareTo(prodId) == 0) {
          r = (Record) recSet9.getRecord(i).clone();
          break;
        }
      }
    }
    // With no matching cached row, a new row is built in the product-row format from the server's
    // product or product class. It is priced from the header and starts with zero quantity and
    // value. This needs the cached header and product sets to hold at least one record each.
    if (r == null) {
      rsa = (RecordSet[]) ibcCache.get(unitCodes);
      Record r2 = rsa[0].getRecord(0);
      RecordFormat rf = (RecordFormat) rsa[1].getRecord(0).getFormat().clone();
      r = new Record(rf);
      VariantHolder vhError2 = new VariantHolder();
      vhError2.value = null;
      if (pick) {
        ProductClass productClass2 = (ProductClass) new RMIProxy(Consumer.
            getDefaultConsumer().
            getSession()).newStub(ProductClass.class);
        VariantHolder vh1 = new VariantHolder();
        VariantHolder vh2 = new VariantHolder();
        vh1.value = new TransientRecordSet[] {
            new TransientRecordSet(), new TransientRecordSet(), null, null};
        if (productClass2.get(prodId, vh1, vhError2)) {
          vh2 = vh1;
        }
        else {
          throw new Exception( (String) vhError2.value);
        }
        r.copyFrom( ( (RecordSet[]) vh2.value)[0].getRecord(0), null);
      }
      else {
        Product product2 = (Product) new RMIProxy(Consumer.getDefaultConsumer().
                                                  getSession()).
            newStub(Product.class);
        VariantHolder vh1 = new VariantHolder();
        VariantHolder vh2 = new VariantHolder();
        vh1.value = new TransientRecordSet();
        if (product2.get(prodId, vh1, vhError2)) {
          vh2 = vh1;
        }
        else {
          throw new Exception( (String) vhError2.value);
        }
        r.copyFrom( ( (RecordSet) vh2.value).getRecord(0), null);
      }
      applyPrice(r2, r);
      r.getField("QTY").setNumber(BigDecimal.ZERO);
      r.getField("VAL").setNumber(BigDecimal.ZERO);
    }
    return r;
  }

  /**
   * Returns a copy of the color row matching class, color and edition, or builds a zero-box row
   * priced from the header. A null colorId is matched as Global.UNKNOWN_ID. A null edition cannot
   * match.
   */
  private Record lookupColorRecord(String unitCodes, BigDecimal prodClsId,
                                   BigDecimal colorId, String edition) throws
      Exception {
    if (colorId == null) {
      colorId = Global.UNKNOWN_ID;
    }
    RecordSet[] ss = (RecordSet[]) ibcCache.get(unitCodes);
    Record r = null;
    if (ss != null) {
      RecordSet recSet9 = ss[2];
      for (int i = 0; i < recSet9.recordCount(); i++) {
        BigDecimal prodClsId2 = recSet9.getRecord(i).getField(
            "PROD_CLS_ID").getNumber();
        BigDecimal colorId2 = recSet9.getRecord(i).getField("COLOR_ID").
            getNumber();
        String edition2 = recSet9.getRecord(i).getField("EDITION").
            getString();
        if (prodClsId2.compareTo(prodClsId) == 0 &&
            colorId2.compareTo(colorId) == 0 &&
            edition2.equals(edition)) {
          r = (Record) recSet9.getRecord(i).clone();
          break;
        }
      }
    }
    else {
      InternalContract internalContract2 = (InternalContract) new RMIProxy(
          Consumer.
          getDefaultConsumer().
          getSession()).newStub(InternalContract.class);
      VariantHolder vh2 = new VariantHolder();
      vh2.value = new TransientRecordSet[] {
          new TransientRecordSet(), new TransientRecordSet(),
          new TransientRecordSet(), new TransientRecordSet()};
      VariantHolder vhError2 = new VariantHolder();
      if (internalContract2.get(new Object[] {
                                ownerId, unitCodes}, vh2, vhError2)) {
        ibcCache.put(unitCodes, (RecordSet[]) vh2.value);
      }
      else {
        throw new Exception( (String) vhError2.value);
      }
      RecordSet recSet9 = ( (RecordSet[]) vh2.value)[2];
      for (int i = 0; i < recSet9.recordCount(); i++) {
        BigDecimal prodClsId2 = recSet9.getRecord(i).getField(
            "PROD_CLS_ID").getNumber();
        BigDecimal colorId2 = recSet9.getRecord(i).getField("COLOR_ID").
            getNumber();
        String edition2 = recSet9.getRecord(i).getField("EDITION").
            getString();
        if (prodClsId2.compareTo(prodClsId) == 0 &&
            colorId2.compareTo(colorId) == 0 &&
            edition2.equals(edition)) {
          r = (Record) recSet9.getRecord(i).clone();
          break;
        }
      }
    }
    // The new row uses the format of the first cached color row, so the color set must not be
    // empty.
    if (r == null) {
      ss = (RecordSet[]) ibcCache.get(unitCodes);
      Record r2 = ss[0].getRecord(0);
      RecordFormat rf = (RecordFormat) ss[2].getRecord(0).getFormat().clone();
      r = new Record(rf);
      VariantHolder vhError2 = new VariantHolder();
      vhError2.value = null;
      ProductClass productClass2 = (ProductClass) new RMIProxy(Consumer.
          getDefaultConsumer().
          getSession()).newStub(ProductClass.class);
      VariantHolder vh1 = new VariantHolder();
      VariantHolder vh2 = new VariantHolder();
      vh1.value = new TransientRecordSet[] {new TransientRecordSet(), null};
      if (productClass2.get(prodClsId, vh1, vhError2)) {
        vh2 = vh1;
      }
      else {
        throw new Exception( (String) vhError2.value);
      }
      r.copyFrom( ( (RecordSet[]) vh2.value)[0].getRecord(0), null);
      applyPrice(r2, r);
      r.getField("BOX").setNumber(BigDecimal.ZERO);
    }
    return r;
  }

  /**
   * Copies price, discount, final price and tax from the pricing rules into r2, using the
   * warehouses and fiscal units of header r1. Missing warehouses mean Global.GLOBAL_ID. A missing
   * fiscal unit means the header's unit. Results are cached in instance fields across calls.
   */
  private void applyPrice(Record r1, Record r2) throws Exception {
    BigDecimal unitId = (BigDecimal) r1.getField("UNIT_ID").
        getNumber();
    BigDecimal delivWarehId = r1.getField("DELIV_WAREH_ID").
        isNull() ?
        Global.GLOBAL_ID :
        (BigDecimal) r1.getField("DELIV_WAREH_ID").getNumber();
    BigDecimal delivFsclUnitId = r1.getField(
        "DELIV_FSCL_UNIT_ID").isNull() ? unitId :
        (BigDecimal) r1.getField("DELIV_FSCL_UNIT_ID").
        getNumber();
    BigDecimal rcvWarehId = r1.getField("RCV_WAREH_ID").isNull() ?
        Global.GLOBAL_ID :
        (BigDecimal) r1.getField("RCV_WAREH_ID").getNumber();
    BigDecimal rcvFsclUnitId = r1.getField("RCV_FSCL_UNIT_ID").
        isNull() ? unitId :
        (BigDecimal) r1.getField("RCV_FSCL_UNIT_ID").getNumber();
    boolean spot = BoolStr.getBoolean(r1.getField("IS_SPOT")
                                      .getString());
    BigDecimal prodClsId = (BigDecimal) r2.getField("PROD_CLS_ID").
        getNumber();
    String prodClsCode = r2.getField("PROD_CLS_CODE").getString();
    VariantHolder vhError2 = new VariantHolder();
    // Prices are reused while the delivery warehouse, receiving warehouse and product class all
    // match the previous call, so a run of rows for one class costs one server lookup. Any change
    // in these keys, or no price yet, forces a fresh lookup.
    if (!delivWarehId.equals(lastDelivWarehId) ||
        !rcvWarehId.equals(lastRcvWarehId) ||
        !prodClsId.equals(lastProdClsId) || currentPrice == null) {
      VariantHolder vhResult2 = new VariantHolder();
      vhResult2.value = new PriceValue();
      // Cleared so that a retail price from an earlier key is never shown against a new key. Only
      // the retail-price branch or the lookup further down sets it again.
      retailPrice = null;
      // When the delivering and receiving fiscal units differ, the transfer is priced as a sale
      // between them. When they are the same unit, the configured price source is used instead.
      if (!delivFsclUnitId.equals(rcvFsclUnitId)) {
        // priceKeyUnits[0..1] hold the last fiscal-unit pair and [2..3] the vendor and vendee
        // resolved for it. The agreement is looked up again only when the pair changes.
        if (priceKeyUnits[0] == null ||
            priceKeyUnits[0].compareTo(delivFsclUnitId) != 0 ||
            priceKeyUnits[1] == null ||
            priceKeyUnits[1].compareTo(rcvFsclUnitId) != 0) {
          priceKeyUnits[0] = delivFsclUnitId;
          priceKeyUnits[1] = rcvFsclUnitId;
          VariantHolder vhResultSet2 = new VariantHolder();
          vhResultSet2.value = new TransientRecordSet();
          if (PsAgreement.class.cast(new RMIProxy(Consumer
                                                  .getDefaultConsumer()
                                                  .getSession()).
                                     newStub(PsAgreement.class)).
              listByPair(delivFsclUnitId,
                         rcvFsclUnitId, vhResultSet2, vhError2)) {
            // The first agreement for the pair supplies the vendor and vendee. With no agreement,
            // the two fiscal units price each other directly.
            if ( ( (RecordSet) vhResultSet2.value).recordCount() > 0) {
              Record r3 = ( (RecordSet) vhResultSet2.value).getRecord(0);
              priceKeyUnits[2] = (BigDecimal) r3.getField("VENDER_ID").
                  getNumber();
              priceKeyUnits[3] = (BigDecimal) r3.getField("VENDEE_ID").
                  getNumber();
            }
            else {
              priceKeyUnits[2] = delivFsclUnitId;
              priceKeyUnits[3] = rcvFsclUnitId;
            }
          }
        }
        // Spot and forward stock ask for different price kinds, "SP" and "FT".
        if (SalesPrice.class.cast(new RMIProxy(Consumer
                                               .getDefaultConsumer().
                                               getSession()).
                                  newStub(SalesPrice.class)).
            get(priceKeyUnits[2],
                priceKeyUnits[3], spot ? "SP" : "FT", null,
                prodClsId,
                vhResult2, vhError2)) {
          currentPrice = (PriceValue) vhResult2.value;
        }
        else {
          // With missing prices allowed, the row still gets a usable price: zero price, discount
          // rate 1 (no discount) and the default tax rate. Without that option, the server's error
          // message is raised.
          if (ignoreMissingPrice) {
            ( (PriceValue) vhResult2.value).prodClsId = prodClsId;
            ( (PriceValue) vhResult2.value).unitPrice = BigDecimal.ZERO;
            ( (PriceValue) vhResult2.value).discountRate = BigDecimal.ONE;
            ( (PriceValue) vhResult2.value).finalPrice = BigDecimal.ZERO;
            ( (PriceValue) vhResult2.value).taxRate = defaultTaxRate;
            currentPrice = (PriceValue) vhResult2.value;
          }
          else {
            throw new Exception( (String) vhError2.value);
          }
        }
      }
      else {
        // priceSource is trimmed before matching. Any value other than PP, SP, UC or TP falls
        // through to the retail price list.
        if (priceSource.trim().equals("PP")) {
          if (PurchasePrice.class.cast(new RMIProxy(Consumer
                                                    .getDefaultConsumer()
                                                    .
                                                    getSession()).
                                       newStub(PurchasePrice.class)).
              get(unitId, Global.GLOBAL_ID, spot ? "SP" : "FT",
                  null, prodClsId, vhResult2, vhError2)) {
            currentPrice = (PriceValue) vhResult2.value;
          }
          else {
            if (ignoreMissingPrice) {
              ( (PriceValue) vhResult2.value).prodClsId = prodClsId;
              ( (PriceValue) vhResult2.value).unitPrice = BigDecimal.ZERO;
              ( (PriceValue) vhResult2.value).discountRate = BigDecimal.ONE;
              ( (PriceValue) vhResult2.value).finalPrice = BigDecimal.ZERO;
              ( (PriceValue) vhResult2.value).taxRate = defaultTaxRate;
              currentPrice = (PriceValue) vhResult2.value;
            }
            else {
              throw new Exception( (String) vhError2.value);
            }
          }
        }
        else if (priceSource.trim().equals("SP")) {
          if (SalesPrice.class.cast(new RMIProxy(Consumer
                                                 .getDefaultConsumer().
                                                 getSession()).
                                    newStub(SalesPrice.class)).
              get(unitId, Global.GLOBAL_ID, spot ? "SP" : "FT",
                  null, prodClsId, vhResult2, vhError2)) {
            currentPrice = (PriceValue) vhResult2.value;
          }
          else {
            if (ignoreMissingPrice) {
              ( (PriceValue) vhResult2.value).prodClsId = prodClsId;
              ( (PriceValue) vhResult2.value).unitPrice = BigDecimal.ZERO;
              ( (PriceValue) vhResult2.value).discountRate = BigDecimal.ONE;
              ( (PriceValue) vhResult2.value).finalPrice = BigDecimal.ZERO;
              ( (PriceValue) vhResult2.value).taxRate = defaultTaxRate;
              currentPrice = (PriceValue) vhResult2.value;
            }
            else {
              throw new Exception( (String) vhError2.value);
            }
          }
        }
        else if (priceSource.trim().equals("UC")) {
          StockCost stockCost2 = (StockCost) new RMIProxy(Consumer.
              getDefaultConsumer().
              getSession()).
              newStub(StockCost.class);
          VariantHolder vhCost2 = new VariantHolder();
          // Unit cost has no discount, so the final price equals the cost.
          if (stockCost2.getByUnit(unitId, Global.GLOBAL_ID, prodClsId,
                                   vhCost2, vhError2)) {
            currentPrice = new PriceValue();
            currentPrice.unitPrice = (BigDecimal) vhCost2.value;
            currentPrice.discountRate = BigDecimal.ONE;
            currentPrice.finalPrice = (BigDecimal) vhCost2.value;
          }
          else {
            if (ignoreMissingPrice) {
              ( (PriceValue) vhResult2.value).prodClsId = prodClsId;
              ( (PriceValue) vhResult2.value).unitPrice = BigDecimal.ZERO;
              ( (PriceValue) vhResult2.value).discountRate = BigDecimal.ONE;
              ( (PriceValue) vhResult2.value).finalPrice = BigDecimal.ZERO;
              ( (PriceValue) vhResult2.value).taxRate = defaultTaxRate;
              currentPrice = (PriceValue) vhResult2.value;
            }
            else {
              throw new Exception( (String) vhError2.value);
            }
          }
        }
        else if (priceSource.trim().equals("TP")) {
          // The list price is read from the record being edited or from the default record. The
          // product class is fetched by code only when neither record is present.
          Record r1_1 = (editingRecord != null ?
                         editingRecord : defaultRecord);
          try {
            if (r1_1 == null) {
              VariantHolder vh2 = new VariantHolder();
              vh2.value = new TransientRecordSet[] {
                  new TransientRecordSet(), null};
              if (!ProductClassHelper.get(prodClsCode, true, this, vh2,
                                          vhError2)) {
                throw new Exception( (String) vhError2.value);
              }
              r1_1 = ( (RecordSet[]) vh2.value)[0].getRecord(0);
            }
            currentPrice = new PriceValue();
            currentPrice.unitPrice = r1_1.getField("LST_PRICE").
                getNumber();
            currentPrice.discountRate = BigDecimal.ONE;
            currentPrice.finalPrice = r1_1.getField("LST_PRICE").
                getNumber();
          }
          finally {
            // The local reference is dropped in every case, including when the lookup throws.
            r1_1 = null;
          }
        }
        else {
          // Here the retail price itself is the transfer price, so it is kept as retailPrice and
          // the extra retail lookup below is skipped.
          if (RetailPrice.class.cast(new RMIProxy(Consumer
                                                  .getDefaultConsumer()
                                                  .getSession()).
                                     newStub(RetailPrice.class)).
              get(unitId, rcvWarehId, "PB", prodClsId, vhResult2,
                  vhError2)) {
            currentPrice = (PriceValue) vhResult2.value;
            retailPrice = currentPrice;
          }
          else {
            if (ignoreMissingPrice) {
              ( (PriceValue) vhResult2.value).prodClsId = prodClsId;
              ( (PriceValue) vhResult2.value).unitPrice = BigDecimal.ZERO;
              ( (PriceValue) vhResult2.value).discountRate = BigDecimal.ONE;
              ( (PriceValue) vhResult2.value).finalPrice = BigDecimal.ZERO;
              ( (PriceValue) vhResult2.value).taxRate = defaultTaxRate;
              currentPrice = (PriceValue) vhResult2.value;
            }
            else {
              throw new Exception( (String) vhError2.value);
            }
          }
        }
        // Within a single fiscal unit the transfer carries no tax, whatever rate the price source
        // returned.
        currentPrice.taxRate = BigDecimal.ZERO;
      }
      // A failed retail lookup is not an error here. MK_UNIT_PRICE is then left as it was.
      if (retailPrice == null) {
        if (RetailPrice.class.cast(new RMIProxy(Consumer.getDefaultConsumer().
                                                getSession()).
                                   newStub(RetailPrice.class)).
            get(unitId, rcvWarehId, "PB", prodClsId, vhResult2,
                vhError2)) {
          retailPrice = (PriceValue) vhResult2.value;
        }
      }
    }
    // The last keys are recorded even when the cached price was reused.
    lastDelivWarehId = delivWarehId;
    lastRcvWarehId = rcvWarehId;
    lastProdClsId = prodClsId;
    r2.getField("UNIT_PRICE").setNumber(currentPrice.
        unitPrice);
    r2.getField("DISC_RATE").setNumber(currentPrice.
        discountRate);
    r2.getField("FNL_PRICE").setNumber(currentPrice.
        finalPrice);
    r2.getField("TAX_RATE").setNumber(currentPrice.
        taxRate);
    if (retailPrice != null) {
      r2.getField("MK_UNIT_PRICE").setNumber(retailPrice.
          finalPrice);
    }
  }
}
