package com.jalratro.crosslink.sales.fair.waiter;

import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.purchase.config.homeintf.PuiTypeHome;
import com.jalratro.crosslink.purchase.intent.homeintf.PurchaseIntentHome;
import com.jalratro.crosslink.sales.fair.homeintf.SalesFairHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class SalesFairWaiter implements SalesFairHome {

  final private static String pgpQuery = "SELECT A.TFR_NUM, A.PGP_NUM, A.PGP_NAME, A.PGP_TYPE FROM "
      + "(TFR_PGP A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)) ";
  final private static String waveQuery = "SELECT A.TFR_NUM, A.WAVE_NUM, A.WAVE_PGP_NUM, A.SW_NUM, A.FROM_DATE, "
      + "A.TO_DATE FROM (TFR_WAVE A INNER JOIN TFR B ON (A.TFR_NUM = B.TFR_NUM)) ";

  /**
   * Builds one purchase intent from the effective, non-box (BXI_ENABLED = 'F') documents of the
   * fair given by tfrNum: a header, then one priced detail line per product summed over those
   * documents. It returns false with the message in mostUsefulErrorHolder instead of throwing.
   */
  private boolean generatePurchaseIntents(final BigDecimal venderId,
                                          final BigDecimal unitId,
                                          final BigDecimal rcvWarehId,
                                          final BigDecimal taxRate,
                                          final boolean dumpPrice,
                                          final String tfrNum,
                                          final VariantHolder<String> mostUsefulErrorHolder) {
    try {
      // OWNER_ID comes from the session context and is used only as the owner key for the purchase
      // price lookup.
      final BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

      final VariantHolder<Object> structures = new VariantHolder<Object>();
      // Holds three record sets: header, detail and box. This method fills only the first two.
      structures.value = new TransientRecordSet[] {new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
      if (!((PurchaseIntentHome) WaiterFactory.getWaiter(PurchaseIntentHome.class)).getStructure(structures, mostUsefulErrorHolder)) {
        throw new Exception((String) mostUsefulErrorHolder.value);
      }
      final RecordSet psiHdrds = ((RecordSet[]) structures.value)[0];
      final RecordSet psiDtlds = ((RecordSet[]) structures.value)[1];

      final NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      statement.prepare("SELECT A.PSI_NUM FROM (SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))" +
          "WHERE A.UNIT_ID = :UNIT_ID AND B.VENDER_ID = :VENDER_ID AND B.TFR_NUM = :TFR_NUM AND " +
          "B.EFFECTIVE = :EFFECTIVE AND B.BXI_ENABLED = :BXI_ENABLED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setBigDecimal("VENDER_ID", unitId);
      statement.setString("TFR_NUM", tfrNum);
      statement.setString("EFFECTIVE", "T");
      statement.setString("BXI_ENABLED", "F");
      final RecordSet psiNumRs = new RecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), psiNumRs);

      // Starts with an empty literal so the IN list is never empty. For example, rows A1 and A2
      // give "'','A1','A2'" once the trailing comma is cut.
      String psiNumStr = "'',";
      final int psiNumRsSize = psiNumRs.recordCount();
      for (int i = 0; i < psiNumRsSize; i += 1) {
        psiNumStr += "'" + psiNumRs.getRecord(i).getField("PSI_NUM").getString() + "',";
      }
      // The list always holds at least "''," here, so this block always drops the one trailing
      // comma.
      if (psiNumStr.trim().length() > 0) {
        if (psiNumStr.contains(",")) {
          psiNumStr = psiNumStr.substring(0, psiNumStr.length() - 1);
        }
      }

      // With no matching documents, nothing is built and the method still returns true.
      if (psiNumRs.recordCount() > 0) {
        statement.prepare("SELECT A.PUI_TYPE FROM (PUI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)) WHERE "
            + "A.PSI_NUM IN (" + psiNumStr + ") AND B.VENDER_ID = :VENDER_ID");
        statement.setBigDecimal("VENDER_ID", unitId);
        final ResultSet rs = statement.executeQuery();
        String puiType = "";
        // Only the first row's PUI_TYPE is taken; any further rows are ignored.
        if (rs.next()) {
          puiType = rs.getString("PUI_TYPE");
        }
        rs.close();

        // 从进货类型表中获取上次定义的进货类型，如果未定义，则取进货类型表中第一条记录的进货类型字段
        final PuiTypeHome puiTypeHome = (PuiTypeHome) WaiterFactory.getWaiter(PuiTypeHome.class);
        final VariantHolder<Object> variantHolder = new VariantHolder<Object>();
        variantHolder.value = new TransientRecordSet();
        // A null column value from getString would fail at trim here, not fall back.
        if (puiType.trim().length() == 0) {
          if (!puiTypeHome.list(null, variantHolder, mostUsefulErrorHolder)) {
            throw new Exception((String) mostUsefulErrorHolder.value);
          }
          final RecordSet puiTypeRs = (RecordSet) variantHolder.value;
          // An empty purchase type table stops generation, because there is no type to copy the
          // flags from.
          if (puiTypeRs.recordCount() == 0) {
            throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_TABLE_CAN_NOT_BE_EMPTY"), DataModel.getDefault()
                .getCaption("PUI_TYPE")));
          }
          puiType = puiTypeRs.getRecord(0).getField("PUI_TYPE").getString();
        }
        // 获取进货类型定义
        variantHolder.value = new TransientRecordSet();
        if (!puiTypeHome.get(puiType, variantHolder, mostUsefulErrorHolder)) {
          throw new Exception((String) mostUsefulErrorHolder.value);
        }
        // Assumes get returned at least one record for the chosen type.
        final Record puiTypeRd = ((RecordSet) variantHolder.value).getRecord(0);

        // 准备进货意向表头
        final Record psiHdrd = psiHdrds.append();
        psiHdrd.getField("PUI_TYPE").setString(puiType);
        psiHdrd.getField("PSI_TYPE").setString(puiTypeRd.getField("PSI_TYPE").getString());
        psiHdrd.getField("RCV_WAREH_ID").setNumber(rcvWarehId);
        psiHdrd.getField("VENDER_ID").setNumber(venderId);
        psiHdrd.getField("PUI_AUTO_GEN").setString(puiTypeRd.getField("PUI_AUTO_GEN").getString());
        psiHdrd.getField("PUI_AUTO_CHK").setString(puiTypeRd.getField("PUI_AUTO_CHK").getString());
        psiHdrd.getField("SLI_AUTO_GEN").setString(puiTypeRd.getField("SLI_AUTO_GEN").getString());
        psiHdrd.getField("SLI_AUTO_CHK").setString(puiTypeRd.getField("SLI_AUTO_CHK").getString());
        psiHdrd.getField("TFR_NUM").setString(tfrNum);
        psiHdrd.getField("RQD_CTRL").setString(puiTypeRd.getField("RQD_CTRL").getString());
        psiHdrd.getField("SRC_DOC_UNIT_ID").setNumber(unitId);
        psiHdrd.getField("SRC_DOC_TYPE").setString("SLI");
        // "*" stands in the source number because the intent merges several SLI documents.
        psiHdrd.getField("SRC_DOC_NUM").setString("*");
        psiHdrd.getField("BXI_ENABLED").setString("F");
        psiHdrd.post();

        // 查询销售组成员在指定交易汇及其中的销售数据
        statement.prepare("SELECT B.PROD_ID, D.PROD_CLS_ID, SUM(B.QTY) AS QTY FROM "
            + "(((SLI A INNER JOIN PSI_DTL B ON (A.PSI_NUM = B.PSI_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) "
            + "WHERE A.UNIT_ID = :UNIT_ID AND A.PSI_NUM IN (" + psiNumStr + ") " + "GROUP BY B.PROD_ID, D.PROD_CLS_ID ");
        statement.setBigDecimal("UNIT_ID", unitId);
        final RecordSet sliRs = new RecordSet();
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), sliRs);

        // 收集定价所需的变量
        PriceValue pv = null;
        PriceValue markPv = null;
        PriceValue lstClsPv = null;
        final PurchasePriceHome ppHome = (PurchasePriceHome) WaiterFactory.getWaiter(PurchasePriceHome.class);
        final ProductClassHome pcHome = (ProductClassHome) WaiterFactory.getWaiter(ProductClassHome.class);
        final RetailPriceHome rpHome = (RetailPriceHome) WaiterFactory.getWaiter(RetailPriceHome.class);
        final VariantHolder<Object> pvVariantHolder = new VariantHolder<Object>();
        pvVariantHolder.value = new PriceValue();
        final VariantHolder<Object> rpvVariantHolder = new VariantHolder<Object>();
        rpvVariantHolder.value = new PriceValue();
        final VariantHolder<Object> lCPvVariantHolder = new VariantHolder<Object>();
        // The product class lookup writes its records into this array, and slot 0 is read as the
        // class record below.
        final RecordSet[] pvs = new RecordSet[2];
        pvs[0] = new RecordSet();
        lCPvVariantHolder.value = pvs;
        final SysParameterHome sysParamHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
        // The parameter is compared with equals, so a null value fails on the first row. Any value
        // other than "TP" uses purchase prices.
        final String sliPriceSource = sysParamHome.getValue("PSI_PRICE_SOURCE");

        final int sliRsSize = sliRs.recordCount();
        for (int i = 0; i < sliRsSize; i += 1) {
          final BigDecimal prodClsId = sliRs.getRecord(i).getField("PROD_CLS_ID").getNumber();
          // "TP" prices each line at the class list price, with discount rate 1 and tax rate 0, so
          // its TAX comes out 0.
          if (sliPriceSource.equals("TP")) {
            if (!pcHome.get(prodClsId, lCPvVariantHolder, mostUsefulErrorHolder)) {
              throw new Exception((String) mostUsefulErrorHolder.value);
            }
            final Record lstClsPd = ((RecordSet[]) lCPvVariantHolder.value)[0].getRecord(0);
            lstClsPv = new PriceValue();
            lstClsPv.unitPrice = lstClsPd.getField("LST_PRICE").getNumber();
            lstClsPv.discountRate = BigDecimal.ONE;
            lstClsPv.finalPrice = lstClsPd.getField("LST_PRICE").getNumber();
            lstClsPv.taxRate = BigDecimal.ZERO;
          } else {
            // The "FT" purchase price is looked up by owner, vendor and product class, not by
            // product.
            if (!ppHome.get(ownerId, venderId, "FT", null, prodClsId, pvVariantHolder, mostUsefulErrorHolder)) {
              // With dumpPrice, a missing price does not stop the run. The line gets price 0, rate
              // 1 and the caller's taxRate, so VAL and TAX are 0.
              if (dumpPrice) {
                ((PriceValue) pvVariantHolder.value).prodClsId = prodClsId;
                ((PriceValue) pvVariantHolder.value).unitPrice = BigDecimal.ZERO;
                ((PriceValue) pvVariantHolder.value).discountRate = BigDecimal.ONE;
                ((PriceValue) pvVariantHolder.value).finalPrice = BigDecimal.ZERO;
                ((PriceValue) pvVariantHolder.value).taxRate = taxRate;
              } else {
                throw new Exception((String) mostUsefulErrorHolder.value);
              }
            }
            // The same PriceValue holder is reused on every pass, so pv always refers to the
            // latest lookup.
            pv = (PriceValue) pvVariantHolder.value;
          }
          // A null warehouse falls back to Global.GLOBAL_ID. A missing "PB" retail price only
          // leaves the mark fields empty; it is not an error.
          if (rpHome.get(ownerId, rcvWarehId == null ? Global.GLOBAL_ID : rcvWarehId, "PB", prodClsId, rpvVariantHolder,
              mostUsefulErrorHolder)) {
            markPv = (PriceValue) rpvVariantHolder.value;
          } else {
            markPv = null;
          }
          final Record psiDtld = psiDtlds.append();
          psiDtld.getField("PROD_ID").setNumber(sliRs.getRecord(i).getField("PROD_ID").getNumber());
          psiDtld.getField("UNIT_PRICE").setNumber(sliPriceSource.equals("TP") ? lstClsPv.unitPrice : pv.unitPrice);
          psiDtld.getField("DISC_RATE").setNumber(sliPriceSource.equals("TP") ? lstClsPv.discountRate : pv.discountRate);
          psiDtld.getField("FNL_PRICE").setNumber(sliPriceSource.equals("TP") ? lstClsPv.finalPrice : pv.finalPrice);
          psiDtld.getField("TAX_RATE").setNumber(sliPriceSource.equals("TP") ? lstClsPv.taxRate : pv.taxRate);
          psiDtld.getField("QTY").setNumber(sliRs.getRecord(i).getField("QTY").getNumber());
          psiDtld.getField("VAL").setNumber(
              (sliPriceSource.equals("TP") ? sliRs.getRecord(i).getField("QTY").getNumber().multiply(lstClsPv.finalPrice) : sliRs
                  .getRecord(i).getField("QTY").getNumber().multiply(pv.finalPrice)));
          // Tax is taken out of a tax-inclusive value: qty * price * rate / (1 + rate), to 2
          // places. For example, qty 10, price 11.30 and rate 0.13 give VAL 113.00 and TAX 13.00.
          psiDtld.getField("TAX").setNumber(
              (sliPriceSource.equals("TP") ? sliRs.getRecord(i).getField("QTY").getNumber().multiply(lstClsPv.finalPrice)
                  .multiply(lstClsPv.taxRate).divide(lstClsPv.taxRate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP) : sliRs.getRecord(i)
                  .getField("QTY").getNumber().multiply(pv.finalPrice).multiply(pv.taxRate)
                  .divide(pv.taxRate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP)));
          if (markPv != null) {
            psiDtld.getField("MK_UNIT_PRICE").setNumber(markPv.finalPrice);
            // The mark value is the retail final price times the quantity, rounded half-up to 2
            // places.
            psiDtld.getField("MKV").setNumber(
                markPv.finalPrice.multiply(sliRs.getRecord(i).getField("QTY").getNumber()).setScale(2, BigDecimal.ROUND_HALF_UP));
          }
          psiDtld.post();
        }


        // Header and details are handed over together only after every line has been priced, so a
        // failure on any line creates no intent.
        if (!confirmFairTransaction(venderId, unitId, structures, mostUsefulErrorHolder)) {
          throw new Exception((String) mostUsefulErrorHolder.value);
        }
      }

      statement.close();

      return true;
    } catch (final Exception e) {
      ExceptionFormat.format(e, mostUsefulErrorHolder);

      return false;
    }
  }

  /**
   * The box variant takes the effective documents with BXI_ENABLED = 'T'. It copies their summed
   * box rows into the box record set and builds the detail lines from those rows before
   * confirming.
   */
  private boolean generateBoxPurchaseIntents(final BigDecimal venderId,
                                             final BigDecimal unitId,
                                             final BigDecimal rcvWarehId,
                                             final BigDecimal taxRate,
                                             final boolean dumpPrice,
                                             final String tfrNum,
                                             final VariantHolder<String> mostUsefulErrorHolder) {
    try {
      final VariantHolder<Object> structures = new VariantHolder<Object>();
      structures.value = new TransientRecordSet[] {new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()};
      if (!((PurchaseIntentHome) WaiterFactory.getWaiter(PurchaseIntentHome.class)).getStructure(structures, mostUsefulErrorHolder)) {
        throw new Exception((String) mostUsefulErrorHolder.value);
      }
      final RecordSet psiHdrds = ((RecordSet[]) structures.value)[0];
      final RecordSet psiDtlds = ((RecordSet[]) structures.value)[1];
      // Slot 2 receives the box rows. The header and details use slots 0 and 1, as in the non-box
      // variant.
      final RecordSet psiBxids = ((RecordSet[]) structures.value)[2];

      final NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      statement.prepare("SELECT A.PSI_NUM FROM (SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))" +
          "WHERE A.UNIT_ID = :UNIT_ID AND B.VENDER_ID = :VENDER_ID AND B.TFR_NUM = :TFR_NUM AND " +
          "B.EFFECTIVE = :EFFECTIVE AND B.BXI_ENABLED = :BXI_ENABLED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setBigDecimal("VENDER_ID", unitId);
      statement.setString("TFR_NUM", tfrNum);
      statement.setString("EFFECTIVE", "T");
      statement.setString("BXI_ENABLED", "T");
      final RecordSet psiNumRs = new RecordSet();
      RecordSetHelper.loadFromResultSet(statement.executeQuery(), psiNumRs);

      String psiNumStr = "'',";
      final int psiNumRsSize = psiNumRs.recordCount();
      for (int i = 0; i < psiNumRsSize; i += 1) {
        psiNumStr += "'" + psiNumRs.getRecord(i).getField("PSI_NUM").getString() + "',";
      }
      if (psiNumStr.trim().length() > 0) {
        if (psiNumStr.contains(",")) {
          psiNumStr = psiNumStr.substring(0, psiNumStr.length() - 1);
        }
      }

      if (psiNumRs.recordCount() > 0) {
        statement.prepare("SELECT A.PUI_TYPE FROM (PUI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)) WHERE "
            + "A.PSI_NUM IN (" + psiNumStr + ") AND B.VENDER_ID = :VENDER_ID");
        statement.setBigDecimal("VENDER_ID", unitId);
        final ResultSet rs = statement.executeQuery();
        String puiType = "";
        if (rs.next()) {
          puiType = rs.getString("PUI_TYPE");
        }
        rs.close();

        // 从进货类型表中获取上次定义的进货类型，如果未定义，则取进货类型表中第一条记录的进货类型字段
        final PuiTypeHome puiTypeHome = (PuiTypeHome) WaiterFactory.getWaiter(PuiTypeHome.class);
        final VariantHolder<Object> variantHolder = new VariantHolder<Object>();
        variantHolder.value = new TransientRecordSet();
        if (puiType.trim().length() == 0) {
          if (!puiTypeHome.list(null, variantHolder, mostUsefulErrorHolder)) {
            throw new Exception((String) mostUsefulErrorHolder.value);
          }
          final RecordSet puiTypeRs = (RecordSet) variantHolder.value;
          if (puiTypeRs.recordCount() == 0) {
            throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_TABLE_CAN_NOT_BE_EMPTY"), DataModel.getDefault()
                .getCaption("PUI_TYPE")));
          }
          puiType = puiTypeRs.getRecord(0).getField("PUI_TYPE").getString();
        }
        // 获取进货类型定义
        variantHolder.value = new TransientRecordSet();
        if (!puiTypeHome.get(puiType, variantHolder, mostUsefulErrorHolder)) {
          throw new Exception((String) mostUsefulErrorHolder.value);
        }
        final Record puiTypeRd = ((RecordSet) variantHolder.value).getRecord(0);

        // 准备进货意向表头
        final Record psiHdrd = psiHdrds.append();
        psiHdrd.getField("PUI_TYPE").setString(puiType);
        psiHdrd.getField("PSI_TYPE").setString(puiTypeRd.getField("PSI_TYPE").getString());
        psiHdrd.getField("RCV_WAREH_ID").setNumber(rcvWarehId);
        psiHdrd.getField("VENDER_ID").setNumber(venderId);
        psiHdrd.getField("PUI_AUTO_GEN").setString(puiTypeRd.getField("PUI_AUTO_GEN").getString());
        psiHdrd.getField("PUI_AUTO_CHK").setString(puiTypeRd.getField("PUI_AUTO_CHK").getString());
        psiHdrd.getField("SLI_AUTO_GEN").setString(puiTypeRd.getField("SLI_AUTO_GEN").getString());
        psiHdrd.getField("SLI_AUTO_CHK").setString(puiTypeRd.getField("SLI_AUTO_CHK").getString());
        psiHdrd.getField("TFR_NUM").setString(tfrNum);
        psiHdrd.getField("RQD_CTRL").setString(puiTypeRd.getField("RQD_CTRL").getString());
        psiHdrd.getField("SRC_DOC_UNIT_ID").setNumber(unitId);
        psiHdrd.getField("SRC_DOC_TYPE").setString("SLI");
        psiHdrd.getField("SRC_DOC_NUM").setString("*");
        // The header is marked as box-enabled so it matches the source documents selected above.
        psiHdrd.getField("BXI_ENABLED").setString("T");
        psiHdrd.post();

        // 查询销售组成员在指定交易汇及其中的装箱数据
        statement
            .prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, SUM(A.BOX) AS BOX FROM "
                + "(PSI_BXI A INNER JOIN SLI B ON (A.PSI_NUM = B.PSI_NUM)) WHERE B.UNIT_ID = :UNIT_ID AND " + "A.PSI_NUM IN (" + psiNumStr
                + ") " + "GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID , A.UNIT_QTY");
        statement.setBigDecimal("UNIT_ID", unitId);
        final RecordSet sliBxiRs = new RecordSet();
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), sliBxiRs);

        final int sliBxiRsSize = sliBxiRs.recordCount();
        for (int i = 0; i < sliBxiRsSize; i += 1) {
          final Record psiBxid = psiBxids.append();
          psiBxid.getField("PROD_CLS_ID").setNumber(sliBxiRs.getRecord(i).getField("PROD_CLS_ID").getNumber());
          psiBxid.getField("COLOR_ID").setNumber(sliBxiRs.getRecord(i).getField("COLOR_ID").getNumber());
          psiBxid.getField("EDITION").setString(sliBxiRs.getRecord(i).getField("EDITION").getString());
          psiBxid.getField("EGN_STR").setString(sliBxiRs.getRecord(i).getField("EGN_STR").getString());
          psiBxid.getField("SAT_ID").setNumber(sliBxiRs.getRecord(i).getField("SAT_ID").getNumber());
          psiBxid.getField("UNIT_QTY").setNumber(sliBxiRs.getRecord(i).getField("UNIT_QTY").getNumber());
          psiBxid.getField("BOX").setNumber(sliBxiRs.getRecord(i).getField("BOX").getNumber());
          psiBxid.post();
        }

        // Detail lines are priced from the grouped box rows, so the box rows must be loaded first.
        if (!fillPricedProductLines(sliBxiRs, psiDtlds, venderId, rcvWarehId, taxRate, dumpPrice, mostUsefulErrorHolder)) {
          throw new Exception((String) mostUsefulErrorHolder.value);
        }

        if (!confirmFairTransaction(venderId, unitId, structures, mostUsefulErrorHolder)) {
          throw new Exception((String) mostUsefulErrorHolder.value);
        }
      }

      statement.close();

      return true;
    } catch (final Exception e) {
      // Here a failure also marks the transaction for rollback, so rows written by the called
      // homes are undone.
      TxUnit.setRollback();
      ExceptionFormat.format(e, mostUsefulErrorHolder);

      return false;
    }
  }

}
