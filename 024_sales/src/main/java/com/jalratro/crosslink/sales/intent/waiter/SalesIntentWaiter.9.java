package com.jalratro.crosslink.sales.intent.waiter;

import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.purchase.intent.homeintf.PurchaseIntentHome;
import com.jalratro.crosslink.sales.intent.homeintf.SalesIntentHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SalesIntentWaiter implements SalesIntentHome {
  private static final ResourceBundle bundle = ResourceBundle
      .getBundle(SalesIntentWaiter.class
          .getPackage()
          .getName()
          + ".Res");

  public boolean confirmCandidate(Object key, VariantHolder<Object> result,
      VariantHolder<String> achu) throws RemoteException {
    try {
      String psiNum = (String) key;
      NamedStatement ns = new NamedStatement(
          TxUnit.getConnection());

      // The conditional update flips SLI_GEN from F to T, but only for a confirmed (CN),
      // vendor-invoiced PSI. Zero updated rows means the PSI is not eligible or was already
      // generated, so the step refuses to produce a second SLI.
      ns
          .prepare("UPDATE PSI "
              + "SET SLI_GEN = :NEW_SLI_GEN "
              + "WHERE PSI_NUM = :PSI_NUM AND PROGRESS = :PROGRESS "
              + "AND VDR_INVD = :VDR_INVD AND SLI_GEN = :SLI_GEN");
      ns.setString("NEW_SLI_GEN", "T");
      ns.setString("PSI_NUM", psiNum);
      ns.setString("PROGRESS", "CN");
      ns.setString("VDR_INVD", "T");
      ns.setString("SLI_GEN", "F");
      if (ns.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(bundle
            .getString("MSG_SLI_GENERATING_FAILED"), new Object[] {psiNum}));

      ns
          .prepare("SELECT A.VENDER_ID, A.VENDEE_ID, "
              + "A.DELIV_WAREH_ID, B.SLI_TYPE "
              + "FROM PSI A LEFT OUTER JOIN SLI_TYPE B ON (A.PSI_TYPE = B.PSI_TYPE) "
              + "WHERE PSI_NUM = :PSI_NUM");
      ns.setString("PSI_NUM", psiNum);
      ResultSet rs = ns.executeQuery();
      rs.next();
      BigDecimal unitId = rs.getBigDecimal("VENDER_ID");
      BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
      BigDecimal warehId = rs.getBigDecimal("DELIV_WAREH_ID");
      String sliType = rs.getString("SLI_TYPE");
      rs.close();
      // A null VENDEE_ID or a PSI_TYPE with no SLI_TYPE mapping cannot produce an SLI.
      if (vendeeId == null || sliType == null)
        throw new IllogicException(MessageFormat.format(bundle
            .getString("MSG_SLI_GENERATING_FAILED"), new Object[] {psiNum}));

      SysParameterHome paraHome = (SysParameterHome) WaiterFactory
          .getWaiter(SysParameterHome.class);
      String privilege = paraHome.getValue("SALES_DATA_PRIVILEGE_FIELD");
      // 用户权限验证
      SysUserPaHome pa = (SysUserPaHome) WaiterFactory
          .getWaiter(SysUserPaHome.class);
      // SALES_DATA_PRIVILEGE_FIELD chooses which ids the user must hold the SALES_INTENT_ADD right
      // on. Any unrecognised value falls through to the "either one" rule.
      if (privilege.equals("VENDEE")) { // 用户对VENDEE_ID须具有权限
        if (!pa.validate(null, "SALES_INTENT_ADD", vendeeId, achu))
          throw new Exception((String) achu.value);
      } else if (privilege.equals("WAREHOUSE")) { // 用户对WAREHOUSE_ID须具有权限
        if (!pa.validate(null, "SALES_INTENT_ADD", warehId, achu))
          throw new Exception((String) achu.value);
      } else if (privilege.equals("VENDEE AND WAREHOUSE")) { // 用户对VENDEE_ID和WAREHOUSE_ID都须具有权限
        if (!pa.validate(null, "SALES_INTENT_ADD", vendeeId, achu)
            || !pa.validate(null, "SALES_INTENT_ADD", warehId, achu))
          throw new Exception((String) achu.value);
      } else { // 用户对VENDEE_ID和WAREHOUSE_ID只要其一具有权限即可
        if (!pa.validate(null, "SALES_INTENT_ADD", vendeeId, achu)
            && !pa.validate(null, "SALES_INTENT_ADD", warehId, achu))
          throw new Exception((String) achu.value);
      }

      // 创建送货单需要编号，编号需要从Reference中续号
      SysRefNumberHome refHome = (SysRefNumberHome) WaiterFactory
          .getWaiter(SysRefNumberHome.class);
      String sliNum = "";
      // When PS_DOCUMENT_UNIQUED_NUMBERED is set, the SLI reuses the PSI number. Otherwise a fresh
      // number is drawn from the SLI_NUM sequence of the vender unit.
      if (BoolStr.getBoolean(paraHome.getValue("PS_DOCUMENT_UNIQUED_NUMBERED")))
        sliNum = psiNum;
      else
        sliNum = (String) refHome.fetch("SLI_NUM", unitId, 1);
      // The key (unit id, SLI number) is handed back before the insert. On failure, the caller
      // must rely on the false return value rather than on result.
      result.value = new Object[] {unitId, sliNum};

      ns
          .prepare("INSERT INTO SLI (UNIT_ID, SLI_NUM, PSI_NUM, "
              + "SLI_TYPE, SUSPENDED) "
              + "VALUES (:UNIT_ID, :SLI_NUM, :PSI_NUM, :SLI_TYPE, :SUSPENDED)");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("SLI_NUM", sliNum);
      ns.setString("PSI_NUM", psiNum);
      ns.setString("SLI_TYPE", sliType);
      ns.setString("SUSPENDED", "F");
      ns.executeUpdate();

      ns.close();
      return true;
    } catch (Exception ex) {
      // Every failure formats its message into achu and marks the transaction for rollback, so the
      // earlier SLI_GEN update is undone as well.
      ExceptionFormat.format(ex, achu);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * This builds a purchase intent from the sales intent identified by key (unit id, SLI number).
   * additive must be a map supplying VENDER_ID, DELIV_WAREH_ID, RCV_WAREH_ID, TRAN_UNIT_ID and
   * PROGRESS.
   */
  public boolean generatePui(Object key, Object additive, VariantHolder<Object> result,
      VariantHolder<String> achu) throws RemoteException {
    try {
      Object[] keyPair = (Object[]) key;
      BigDecimal unitId = (BigDecimal) keyPair[0];
      String sliNum = (String) keyPair[1];
      HashMap map = (HashMap) additive;

      NamedStatement ns = new NamedStatement(
          TxUnit.getConnection());

      // This self-assignment changes nothing. It only proves that the SLI exists and is not
      // suspended; zero updated rows aborts with "not valid".
      ns.prepare("UPDATE SLI "
          + "SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID "
          + "AND SLI_NUM = :SLI_NUM AND SUSPENDED = :SUSPENDED");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("SLI_NUM", sliNum);
      ns.setString("SUSPENDED", "F");
      if (ns.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_OBJECT_IS_NOT_VALID"), new Object[] {
            DataModel.getDefault().getCaption("SLI"), sliNum}));

      SysParameterHome paraHome = (SysParameterHome) WaiterFactory
          .getWaiter(SysParameterHome.class);
      SalesIntentHome home = (SalesIntentHome) WaiterFactory
          .getWaiter(SalesIntentHome.class);
      VariantHolder holder = new VariantHolder();
      holder.value = new RecordSet[] {new RecordSet(), // PSI
          new RecordSet(), // SLI
          new RecordSet(), // Ext
          new RecordSet()
      };
      if (!home.get(key, holder, achu))
        throw new Exception((String) achu.value);
      RecordSet rsPsi = ((RecordSet[]) holder.value)[0];
      RecordSet rsSli = ((RecordSet[]) holder.value)[1];
      RecordSet rsExt = ((RecordSet[]) holder.value)[2];

      // 暂时指定PSI_TYPE为FT
      String psiType = "FT";
      BigDecimal venderId = rsPsi.getRecord(0).getField("VENDER_ID").getNumber();
      String salesNum = rsPsi.getRecord(0).getField("PSI_NUM").getString();
      String salesPsiType = rsPsi.getRecord(0).getField("PSI_TYPE").getString();

      // generate purchase order

      ns.prepare("UPDATE PSI "
          + "SET PROGRESS = PROGRESS WHERE PSI_NUM = :PSI_NUM AND PROGRESS IN "
          + "(:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED AND ST_PSI_NUM IS NULL");
      ns.setString("PROG_1", "RK");
      ns.setString("PROG_2", "CK");
      ns.setString("PSI_NUM", salesNum);
      ns.setString("CANCELLED", "F");
      if (ns.executeUpdate() == 0)
        throw new IllogicException(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_OBJECT_IS_NOT_VALID"), new Object[] {
            DataModel.getDefault().getCaption("SLI"), sliNum}));

      ns
          .prepare("SELECT B.PUI_TYPE FROM (PSI A LEFT OUTER JOIN PUI_TYPE B ON "
              + "(A.PSI_TYPE = B.PSI_TYPE)) LEFT OUTER JOIN PUI C ON (A.PSI_NUM = C.PSI_NUM) "
              + "WHERE A.PSI_NUM = :PSI_NUM ");
      ns.setString("PSI_NUM", salesNum);
      ResultSet rs = ns.executeQuery();
      rs.next();
      String puiType = rs.getString("PUI_TYPE");
      rs.close();

      PurchaseIntentHome psiHome = (PurchaseIntentHome) WaiterFactory
          .getWaiter(PurchaseIntentHome.class);
      VariantHolder psiHolder = new VariantHolder();
      psiHolder.value = new RecordSet[] {new RecordSet(), new RecordSet(),
          new RecordSet()};
      DeltaRecordSet[] drsPsi = new DeltaRecordSet[] {new DeltaRecordSet(),
          new DeltaRecordSet(), new DeltaRecordSet()};
      if (!psiHome.getStructure(psiHolder, achu))
        throw new Exception((String) achu.value);
      RecordSet rsPsiDrs = ((RecordSet[]) psiHolder.value)[0];
      RecordSet rsSliDrs = ((RecordSet[]) psiHolder.value)[1];
      RecordSet rsExtDrs = ((RecordSet[]) psiHolder.value)[2];

      // Copy mapping for the header. The new vendee is taken from the source VENDER_ID, and the
      // entries mapped to null are filled in below or left out.
      HashMap hm = new HashMap();
      hm.put("VENDEE_ID", "VENDER_ID");
      hm.put("RCV_WAREH_ID", null);
      hm.put("VENDER_ID", null);
      hm.put("DELIV_WAREH_ID", null);
      hm.put("CANCELLED", null);
      hm.put("SRC_DOC_TYPE", null);
      hm.put("SRC_DOC_UNIT_ID", null);
      hm.put("SRC_DOC_NUM", null);
      hm.put("TRAN_UNIT_ID", null);
      hm.put("ST_PSI_NUM", null);
      hm.put("END_PSI_NUM", null);

      // In the new purchase order, the map's VENDER_ID becomes the vender. The purchase price
      // lookup further down also receives this value as its vendee argument.
      BigDecimal vendeeId = (BigDecimal) map.get("VENDER_ID");
      Record r = rsPsiDrs.append();
      r.copyFrom(rsPsi.getRecord(0), hm);
      r.getField("VENDER_ID").setNumber(vendeeId);
      r.getField("DELIV_WAREH_ID").setNumber(
          (BigDecimal) map.get("DELIV_WAREH_ID"));
      r.getField("RCV_WAREH_ID").setNumber(
          (BigDecimal) map.get("RCV_WAREH_ID"));
      r.getField("TRAN_UNIT_ID").setNumber(
          (BigDecimal) map.get("TRAN_UNIT_ID"));

      r.getField("PUI_TYPE").setString(puiType);
      r.post();

      PurchasePriceHome purHome = (PurchasePriceHome) WaiterFactory
          .getWaiter(PurchasePriceHome.class);
      RetailPriceHome marHome = (RetailPriceHome) WaiterFactory
          .getWaiter(RetailPriceHome.class);
      BigDecimal prodClsId = null;
      PriceValue pv = new PriceValue();
      String salesSource = paraHome.getValue("PSC_RETAIL_PRICE_SOURCE");
      boolean priceAbsentable = BoolStr.getBoolean(paraHome
          .getValue("PURCHASE_PRICE_ABSENTABLE"));
      String promoterId = null;
      BigDecimal taxRate;
      // DEFAULT_TAX_RATE falls back to zero when the parameter cannot be parsed as a number.
      try {
        taxRate = new BigDecimal(paraHome.getValue("DEFAULT_TAX_RATE"));
      } catch (Exception ex) {
        taxRate = BigDecimal.ZERO;
      }
      PriceValue pvMarket = null;
      BigDecimal venderId2 = null;
      BigDecimal warehId2 = null;
      // The source of the market price depends on PSC_RETAIL_PRICE_SOURCE. "R" prices against the
      // new order's vender and delivery warehouse. Any other value prices against this unit and
      // the receiving warehouse. An empty warehouse is replaced by Global.GLOBAL_ID.
      if (salesSource.equals("R")) { // 参照终端零售价
        venderId2 = r.getField("VENDER_ID").getNumber();
        warehId2 = r.getField("DELIV_WAREH_ID").isNull() ? Global.GLOBAL_ID : r
            .getField("DELIV_WAREH_ID").getNumber();
      } else { // 参照经销商发货价
        venderId2 = unitId;
        warehId2 = r.getField("RCV_WAREH_ID").isNull() ? Global.GLOBAL_ID : r
            .getField("RCV_WAREH_ID").getNumber();
      }

      ns.prepare("SELECT PROD_CLS_ID FROM PRODUCT WHERE PROD_ID = :PROD_ID");
      for (int i = 0; i < rsSli.recordCount(); i++) {
        Record rSli = rsSliDrs.append();
        rSli.copyFrom(rsSli.getRecord(i), null);
        if (rSli.getField("PROD_CLS_ID").isNull()) {
          ns.setBigDecimal("PROD_ID", rSli.getField("PROD_ID").getNumber());
          ResultSet rs3 = ns.executeQuery();
          rs3.next();
          prodClsId = rs3.getBigDecimal("PROD_CLS_ID");
          rs3.close();
        } else
          prodClsId = rSli.getField("PROD_CLS_ID").getNumber();
        // The purchase and retail prices are looked up again only when the product class differs
        // from the previous line's. Lines that share a class with the line before reuse pv and
        // pvMarket, so runs of one class cost a single lookup.
        if (pv == null || !prodClsId.equals(pv.prodClsId)) {
          VariantHolder holder2 = new VariantHolder();
          holder2.value = new PriceValue();
          if (!purHome.get(venderId, vendeeId, psiType, salesPsiType, prodClsId,
              holder2, achu)) {
            // When PURCHASE_PRICE_ABSENTABLE is set, a missing purchase price becomes a zero price
            // with a discount rate of 1 and the default tax rate. Otherwise the whole generation
            // fails.
            if (priceAbsentable) {
              ((PriceValue) holder2.value).prodClsId = prodClsId;
              ((PriceValue) holder2.value).unitPrice = BigDecimal.ZERO;
              ((PriceValue) holder2.value).discountRate = BigDecimal.ONE;
              ((PriceValue) holder2.value).finalPrice = BigDecimal.ZERO;
              ((PriceValue) holder2.value).taxRate = taxRate;
            } else
              throw new Exception((String) achu.value);
          }
          pv = (PriceValue) holder2.value;

          VariantHolder holder3 = new VariantHolder();
          holder3.value = new PriceValue();
          if (marHome.get(venderId2, warehId2, "PB", prodClsId, holder3, achu))
            pvMarket = (PriceValue) holder3.value;
          else
            pvMarket = null;
        }
        rSli.getField("UNIT_PRICE").setNumber(pv.unitPrice);
        rSli.getField("DISC_RATE").setNumber(pv.discountRate);
        rSli.getField("FNL_PRICE").setNumber(pv.finalPrice);
        rSli.getField("TAX_RATE").setNumber(pv.taxRate);

        if (pvMarket != null)
          rSli.getField("MK_UNIT_PRICE").setNumber(pvMarket.finalPrice);
        else
          rSli.getField("MK_UNIT_PRICE").setNumber(null);

        // 重新计算“价格”和“含税成本”
        BigDecimal qty = rSli.getField("QTY").getNumber();
        // VAL is the final price times quantity, so a final price of 10 and a QTY of 3 gives a VAL
        // of 30.
        rSli.getField("VAL").setNumber(pv.finalPrice.multiply(qty));
        // The tax is taken out of a tax-inclusive VAL: VAL / (1 + rate) * rate. For example, VAL
        // 113 at rate 0.13 gives 100 * 0.13 = 13. The step runs through double, so the result
        // carries binary rounding digits.
        rSli
            .getField("TAX")
            .setNumber(
                new BigDecimal(rSli.getField("VAL").getNumber().doubleValue()
                    / (1 + pv.taxRate.doubleValue()) * pv.taxRate.doubleValue()));
        // MKV is MK_UNIT_PRICE times QTY. MK_UNIT_PRICE was set to null just above whenever no
        // retail price was found for the class.
        rSli.getField("MKV").setNumber(
            rSli.getField("MK_UNIT_PRICE").getNumber().multiply(qty));
      }
      ns.close();

      if (rsExt != null) {
        for (int i = 0; i < rsExt.recordCount(); i++) {
          Record rExt = rsExtDrs.append();
          rExt.copyFrom(rsExt.getRecord(i), null);
        }
      }

      RecordSetHelper.saveToDeltaRecordSet(rsPsiDrs, drsPsi[0]);
      RecordSetHelper.saveToDeltaRecordSet(rsSliDrs, drsPsi[1]);
      RecordSetHelper.saveToDeltaRecordSet(rsExtDrs, drsPsi[2]);

      // The purchase intent is added and confirmed in one step. result.value then holds its key,
      // which the attach and check calls below use.
      if (!psiHome.add(null, drsPsi, result, null, achu)
          || !psiHome.confirm(result.value, null, achu))
        throw new Exception((String) achu.value);

      // 建立PSI和SLI互相对应关系
      if (!home.attach(key, drsPsi[0].getNewRecord(0).getField("PSI_NUM")
          .getString(), achu)
          || !psiHome.attach(result.value, salesNum, achu))
        throw new Exception((String) achu.value);

      // When the requested PROGRESS is CK, the new purchase intent is also checked. A missing
      // PROGRESS entry makes this throw, and the whole generation rolls back.
      if ((map.get("PROGRESS").toString()).equals("CK")) {
        if (!psiHome.check(result.value, null, achu))
          throw new Exception((String) achu.value);
      }
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, achu);
      TxUnit.setRollback();
      return false;
    }
  }

  public String getPeerType() throws RemoteException {
    return "PUI"; // 返回对应单据业务对象名称
  }

  /**
   * The peer key is resolved through the SLI's PSI number. Any failure, including a missing row,
   * yields null instead of an error.
   */
  public Object getPeerKey(Object key) throws RemoteException {
    try {
      Object[] pk = (Object[]) key;
      BigDecimal unitId = (BigDecimal) pk[0];
      String sliNum = (String) pk[1];
      String psiNum = null;
      NamedStatement ns = new NamedStatement(
          TxUnit.getConnection());
      ns
          .prepare("SELECT PSI_NUM FROM SLI WHERE UNIT_ID = :UNIT_ID AND SLI_NUM = :SLI_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("SLI_NUM", sliNum);
      ResultSet rs = ns.executeQuery();
      rs.next();
      psiNum = rs.getString("PSI_NUM");
      rs.close();
      ns.close();
      return ((SalesIntentHome) WaiterFactory.getWaiter(SalesIntentHome.class))
          .getKeyByInnerId(psiNum);
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * This returns the key (unit id, SLI number) of the first SLI found for the PSI number, or null
   * when there is none.
   */
  public Object getKeyByInnerId(Object innerId) throws RemoteException {
    try {
      String psiNum = (String) innerId;
      Object[] pk = null;

      NamedStatement ns = new NamedStatement(
          TxUnit.getConnection());
      ns
          .prepare("SELECT UNIT_ID, SLI_NUM FROM SLI WHERE PSI_NUM = :PSI_NUM");
      ns.setString("PSI_NUM", psiNum);
      ResultSet rs = ns.executeQuery();
      if (rs.next()) {
        BigDecimal unitId = rs.getBigDecimal("UNIT_ID");
        String sliNum = rs.getString("SLI_NUM");
        pk = new Object[] {unitId, sliNum};
      }
      rs.close();
      ns.close();
      return pk;
    } catch (Exception ex) {
      return null;
    }
  }

  public boolean vendeeAbolished(Object key, VariantHolder<String> achu) {
    return true;
  }

  /**
   * This stores additive as ST_PSI_NUM on the PSI behind the given SLI key.
   */
  public boolean attach(Object key, Object additive, VariantHolder<String> achu) {
    try {
      Object[] kp = (Object[]) key;
      BigDecimal unitId = (BigDecimal) kp[0];
      String sliNum = (String) kp[1];
      String peerKey = (String) additive;

      NamedStatement ns = new NamedStatement(
          TxUnit.getConnection());
      ns
          .prepare("SELECT PSI_NUM FROM SLI WHERE UNIT_ID = :UNIT_ID AND SLI_NUM = :SLI_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("SLI_NUM", sliNum);

      ResultSet rs = ns.executeQuery();
      rs.next();
      String psiNum = rs.getString("PSI_NUM");
      rs.close();

      ns
          .prepare("UPDATE PSI SET ST_PSI_NUM = :ST_PSI_NUM WHERE PSI_NUM = :PSI_NUM");
      ns.setString("ST_PSI_NUM", peerKey);
      ns.setString("PSI_NUM", psiNum);
      ns.executeUpdate();

      ns.close();
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, achu);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * This clears ST_PSI_NUM on the PSI behind the SLI. The inner join requires that PSI row to
   * exist.
   */
  public boolean detach(Object key, VariantHolder<String> achu) {
    try {
      Object[] kp = (Object[]) key;
      BigDecimal unitId = (BigDecimal) kp[0];
      String sliNum = (String) kp[1];

      NamedStatement ns = new NamedStatement(
          TxUnit.getConnection());
      ns
          .prepare("SELECT A.PSI_NUM FROM SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)"
              + " WHERE A.UNIT_ID = :UNIT_ID AND A.SLI_NUM = :SLI_NUM");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("SLI_NUM", sliNum);

      ResultSet rs = ns.executeQuery();
      rs.next();
      String psiNum = rs.getString("PSI_NUM");
      rs.close();

      ns.prepare("UPDATE PSI SET ST_PSI_NUM = NULL WHERE PSI_NUM = :PSI_NUM");
      ns.setString("PSI_NUM", psiNum);
      ns.executeUpdate();

      ns.close();
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, achu);
      TxUnit.setRollback();
      return false;
    }
  }

}
