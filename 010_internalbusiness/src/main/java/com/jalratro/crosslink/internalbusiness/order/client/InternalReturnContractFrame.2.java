package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dx.dataset.DataSet;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.partner.document.intf.PsAgreement;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.Global;
import java.math.BigDecimal;

/**
 * Internal return contract frame. Looks up and caches the applicable price for
 * a return line and writes the price figures back onto that line.
 */
public class InternalReturnContractFrame extends MasterDetailFrame {
  private JdbButton actionButton;
  private String priceType = ""; //$NON-NLS-1$
  // [0] delivering fiscal unit, [1] receiving fiscal unit, [2] vender, [3] vendee
  private BigDecimal[] amounts = new BigDecimal[4];
  private boolean allowMissingPrice = false;
  private BigDecimal defaultTaxRate;
  private BigDecimal cachedDelivWarehId = null;
  private BigDecimal cachedRcvWarehId = null;
  private BigDecimal cachedProdClsId = null;
  private PriceValue priceValue = null;
  private PriceValue marketPriceValue = null;
  private Record currentRecord = null;
  private Record lastRecord = null;

  private void applyPrice(DataSet ds) throws Exception {
    BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID"); //$NON-NLS-1$
    // A missing warehouse counts as the global one, and a missing fiscal unit counts as the
    // master's own unit; the two fiscal units are compared below to decide whether the return
    // crosses fiscal units.
    BigDecimal delivWarehId = masterDataSet.isNull("DELIV_WAREH_ID") ? Global.GLOBAL_ID : masterDataSet.getBigDecimal("DELIV_WAREH_ID"); //$NON-NLS-1$ //$NON-NLS-2$
    BigDecimal delivFscalUnitId = masterDataSet.isNull("DELIV_FSCL_UNIT_ID") ? unitId : masterDataSet.getBigDecimal("DELIV_FSCL_UNIT_ID"); //$NON-NLS-1$ //$NON-NLS-2$
    BigDecimal rcvWarehId = masterDataSet.isNull("RCV_WAREH_ID") ? Global.GLOBAL_ID : masterDataSet.getBigDecimal("RCV_WAREH_ID"); //$NON-NLS-1$ //$NON-NLS-2$
    BigDecimal rcvFscalUnitId = masterDataSet.isNull("RCV_FSCL_UNIT_ID") ? unitId : masterDataSet.getBigDecimal("RCV_FSCL_UNIT_ID"); //$NON-NLS-1$ //$NON-NLS-2$
    BigDecimal prodClsId = ds.getBigDecimal("PROD_CLS_ID"); //$NON-NLS-1$

    VariantHolder messageHolder = new VariantHolder();

    // Only look the price up again when the warehouses or the product class changed.
    if (!delivWarehId.equals(cachedDelivWarehId) ||
        !rcvWarehId.equals(cachedRcvWarehId) ||
        !prodClsId.equals(cachedProdClsId) || this.priceValue == null) {

      VariantHolder priceHolder = new VariantHolder();
      priceHolder.value = new PriceValue();

      // Cleared here so that only the retail fallback branch can set it before the separate
      // market-price lookup below.
      marketPriceValue = null;

      // When the delivering and receiving fiscal units differ, the price is a sales price between
      // the agreed vender and vendee, and the tax rate from the lookup is kept; otherwise the
      // price type picks the source and the tax rate is forced to zero.
      if (!delivFscalUnitId.equals(rcvFscalUnitId)) {
        // The agreement parties in amounts[2] and amounts[3] are reused while the same fiscal-unit
        // pair is asked for again, so the agreement is fetched only when the pair changes.
        if (amounts[0] == null ||
            amounts[0].compareTo(delivFscalUnitId) != 0 ||
            amounts[1] == null ||
            amounts[1].compareTo(rcvFscalUnitId) != 0) {
          amounts[0] = delivFscalUnitId;
          amounts[1] = rcvFscalUnitId;

          VariantHolder vh = new VariantHolder();
          vh.value = new TransientRecordSet();
          PsAgreement ps = (PsAgreement) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PsAgreement.class);
          // If listByPair returns false, amounts[2] and amounts[3] keep whatever they held before,
          // which is null on the first lookup.
          if (ps.listByPair(delivFscalUnitId, rcvFscalUnitId, vh, messageHolder)) {
            if (((RecordSet) vh.value).recordCount() > 0) {
              Record r = ((RecordSet) vh.value).getRecord(0);
              amounts[2] = r.getField("VENDER_ID").getNumber(); //$NON-NLS-1$
              amounts[3] = r.getField("VENDEE_ID").getNumber(); //$NON-NLS-1$
            }
            else {
              // With no agreement on record, the fiscal units themselves act as vender and vendee.
              amounts[2] = delivFscalUnitId;
              amounts[3] = rcvFscalUnitId;
            }
          }
        }

        SalesPrice salesPrice = (SalesPrice) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesPrice.class);

        if (salesPrice.get(amounts[2], amounts[3], "SP", null, prodClsId, priceHolder, messageHolder)) { //$NON-NLS-1$
          this.priceValue = (PriceValue) priceHolder.value;
        }
        else if (!allowMissingPrice) {
          throw new Exception((String) messageHolder.value);
        }
        else {
          ((PriceValue) priceHolder.value).prodClsId = prodClsId;
          ((PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
          ((PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
          ((PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
          ((PriceValue) priceHolder.value).taxRate = defaultTaxRate;

          this.priceValue = (PriceValue) priceHolder.value;
        }
      }
      else {
        if (priceType.trim().equals("PP")) { //$NON-NLS-1$
          PurchasePrice purchasePrice = (PurchasePrice) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchasePrice.class);

          if (purchasePrice.get(unitId, Global.GLOBAL_ID, "SP", null, prodClsId, priceHolder, messageHolder)) { //$NON-NLS-1$
            this.priceValue = (PriceValue) priceHolder.value;
          }
          else if (!allowMissingPrice) {
            throw new Exception((String) messageHolder.value);
          }
          else {
            ((PriceValue) priceHolder.value).prodClsId = prodClsId;
            ((PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
            ((PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
            ((PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
            ((PriceValue) priceHolder.value).taxRate = defaultTaxRate;

            this.priceValue = (PriceValue) priceHolder.value;
          }
        }
        else if (priceType.trim().equals("SP")) { //$NON-NLS-1$
          SalesPrice salesPrice = (SalesPrice) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesPrice.class);

          if (salesPrice.get(unitId, Global.GLOBAL_ID, "SP", null, prodClsId, priceHolder, messageHolder)) { //$NON-NLS-1$
            this.priceValue = (PriceValue) priceHolder.value;
          }
          else if (!allowMissingPrice) {
            throw new Exception((String) messageHolder.value);
          }
          else {
            ((PriceValue) priceHolder.value).prodClsId = prodClsId;
            ((PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
            ((PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
            ((PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
            ((PriceValue) priceHolder.value).taxRate = defaultTaxRate;

            this.priceValue = (PriceValue) priceHolder.value;
          }
        }
        else if (priceType.trim().equals("UC")) { //$NON-NLS-1$
          StockCost stockCost = (StockCost) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(StockCost.class);
          VariantHolder vh = new VariantHolder();

          if (stockCost.getByUnit(unitId, Global.GLOBAL_ID, prodClsId, vh, messageHolder)) {
            // The stock cost lookup gives a single figure, so unit price and final price are the
            // same and no discount applies.
            this.priceValue = new PriceValue();
            this.priceValue.unitPrice = (BigDecimal) vh.value;
            this.priceValue.discountRate = BigDecimal.ONE;
            this.priceValue.finalPrice = (BigDecimal) vh.value;
          }
          else if (!allowMissingPrice) {
            throw new Exception((String) messageHolder.value);
          }
          else {
            ((PriceValue) priceHolder.value).prodClsId = prodClsId;
            ((PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
            ((PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
            ((PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
            ((PriceValue) priceHolder.value).taxRate = defaultTaxRate;

            this.priceValue = (PriceValue) priceHolder.value;
          }
        }
        else if (priceType.trim().equals("TP")) { //$NON-NLS-1$
          Record productRecord = null;
          try {
            // The product record comes from currentRecord, then lastRecord, and only when both are
            // null is it fetched by PROD_CLS_CODE; the list price then serves as both unit and
            // final price.
            if ((productRecord = currentRecord != null ? currentRecord : lastRecord) == null) {
              VariantHolder vh = new VariantHolder();
              TransientRecordSet[] sets = new TransientRecordSet[2];
              sets[0] = new TransientRecordSet();
              vh.value = sets;

              if (ProductClassHelper.get(ds.getString("PROD_CLS_CODE"), true,
                                       this, vh, messageHolder)) {
                // Only the first record set of the fetched pair is read, and its first record is
                // taken.
                productRecord = ((RecordSet[])vh.value)[0].getRecord(0);
              }
              else {
                throw new Exception((String) messageHolder.value);
              }
            }

            this.priceValue = new PriceValue();
            this.priceValue.unitPrice = productRecord.getField("LST_PRICE").
                getNumber();
            this.priceValue.discountRate = BigDecimal.ONE;
            this.priceValue.finalPrice = productRecord.getField("LST_PRICE").
                getNumber();
          } finally {
            // The local reference is cleared even when the fetch throws.
            productRecord = null;
          }
        }
        else {
          RetailPrice retailPrice = (RetailPrice) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailPrice.class);

          if (retailPrice.get(unitId, delivWarehId, "PB", prodClsId, priceHolder, messageHolder)) { //$NON-NLS-1$
            this.priceValue = (PriceValue) priceHolder.value;
          }
          else if (!allowMissingPrice) {
            throw new Exception((String) messageHolder.value);
          }
          else {
            ((PriceValue) priceHolder.value).prodClsId = prodClsId;
            ((PriceValue) priceHolder.value).unitPrice = BigDecimal.ZERO;
            ((PriceValue) priceHolder.value).discountRate = BigDecimal.ONE;
            ((PriceValue) priceHolder.value).finalPrice = BigDecimal.ZERO;
            ((PriceValue) priceHolder.value).taxRate = defaultTaxRate;

            this.priceValue = (PriceValue) priceHolder.value;
          }

          marketPriceValue = this.priceValue;
        }

        // This runs on every branch where the fiscal units match, so the tax rate set by the
        // allowMissingPrice fallback is overwritten with zero here.
        this.priceValue.taxRate = BigDecimal.ZERO;
      }

      // For every branch except the retail fallback, the market price is looked up separately; if
      // that lookup fails, marketPriceValue stays null and MK_UNIT_PRICE is left untouched.
      if (marketPriceValue == null) {
        RetailPrice retailPrice = (RetailPrice) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailPrice.class);

        // priceHolder is reused here, so when the main price came from it, marketPriceValue may
        // end up referring to the same PriceValue object as priceValue.
        if (retailPrice.get(unitId, delivWarehId, "PB", prodClsId, priceHolder, messageHolder)) { //$NON-NLS-1$
          marketPriceValue = (PriceValue) priceHolder.value;
        }
      }
    }

    // The cache keys are updated only after a successful lookup; if the lookup throws, the old
    // keys remain, and the null check on priceValue decides whether the next call fetches again.
    cachedDelivWarehId = delivWarehId;
    cachedRcvWarehId = rcvWarehId;
    cachedProdClsId = prodClsId;

    // All four price fields are always written, so a cached price is copied onto each new line
    // without another server call.
    ds.setBigDecimal("UNIT_PRICE", this.priceValue.unitPrice); //$NON-NLS-1$
    ds.setBigDecimal("DISC_RATE", this.priceValue.discountRate); //$NON-NLS-1$
    ds.setBigDecimal("FNL_PRICE", this.priceValue.finalPrice); //$NON-NLS-1$
    ds.setBigDecimal("TAX_RATE", this.priceValue.taxRate); //$NON-NLS-1$

    if (marketPriceValue != null) {
      ds.setBigDecimal("MK_UNIT_PRICE", marketPriceValue.finalPrice); //$NON-NLS-1$
    }
  }

}
