package com.jalratro.crosslink.purchase.order.waiter;
import com.jalratro.crosslink.finance.currentaccounting.homeintf.CurrentAccountBookerHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.purchase.document.homeintf.PurchaseAgreementHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.purchase.order.intf.PurchaseReturnContract;
import com.jalratro.crosslink.purchase.returnable.homeintf.PurchaseRtqQuotaHome;
import com.jalratro.crosslink.purchase.returnable.homeintf.PurchaseRtvQuotaHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class PurchaseReturnContractWaiter implements PurchaseReturnContractHome {
  private static final ResourceBundle resourceBundle = ResourceBundle
      .getBundle(PurchaseReturnContractWaiter.class.getPackage().getName() + ".Res");

  // Handles the delivery of a purchase return contract: resolves delivery
  // lines, updates quotas, stock, demands, boxes and accounts, and closes the
  // contract when all deliveries are done.
  public boolean deliver(Object key, Object values,
      VariantHolder<String> error) {
    try {
      boolean accEnabled;
      boolean bXIEnabled;
      String rtcNum;
      boolean allDelivered;
      boolean closed;
      boolean multiImpl;
      boolean prItmd;
      boolean splEnabled;
      boolean cMS;
      boolean rtnaInvd;
      String sSP;
      boolean srcGen;
      boolean srItmd;
      BigDecimal fnlVal;
      BigDecimal oldDelivVal;
      BigDecimal tranUnitId;
      BigDecimal vDRFSCALUnitID;
      BigDecimal vDRID;
      BigDecimal vDEWarehID;
      BigDecimal vDEID;
      BigDecimal vDEFSCALUnitID;
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
      String prcNum = (String) ((Object[]) key)[1];
      NamedStatement statement = new NamedStatement(TxUnit.getConnection());
      // Locks the document row; fails if it is suspended
      statement
          .prepare(
              "UPDATE PRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("PRC_NUM", prcNum);
      statement.setString("SUSPENDED", "F");
      if (statement.executeUpdate() == 0)
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_DELIVER"),
                DataModel.getDefault().getCaption("PRC"), prcNum));
      statement
          .prepare(
              "SELECT A.RTC_NUM, B.VENDEE_ID, B.VENDER_ID, B.VDE_WAREH_ID, B.MULTI_IMPL, B.SPL_ENABLED, B.IS_CMS, B.VDR_FSCL_UNIT_ID, B.VDE_FSCL_UNIT_ID, B.RTC_TYPE, B.PSC_NUM, B.BXI_ENABLED, B.SRC_GEN, B.RTNA_INVD, B.ACC_ENABLED, B.TRAN_UNIT_ID, B.ACC_VAL, B.RTN_ACC_SITE, B.TTL_VAL, $IIF$(B.TTL_DELIV_VAL IS NULL, 0, TTL_DELIV_VAL) AS OLD_DELIV_VAL, B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM, B.EXEC_RTC_NUM FROM (PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM AND A.SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", unitId);
      statement.setString("PRC_NUM", prcNum);
      statement.setString("SUSPENDED", "F");
      ResultSet r = statement.executeQuery();
      // A second check, since the row must still exist and be unsuspended when it is joined to its
      // RTC.
      if (!r.next())
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_DELIVER"),
                DataModel.getDefault().getCaption("PRC"), prcNum));
      rtcNum = r.getString("RTC_NUM");
      String rTCType = r.getString("RTC_TYPE");
      String pSCNum = r.getString("PSC_NUM");
      bXIEnabled = BoolStr.getBoolean(r.getString("BXI_ENABLED"));
      srcGen = BoolStr.getBoolean(r.getString("SRC_GEN"));
      multiImpl = BoolStr.getBoolean(r.getString("MULTI_IMPL"));
      vDEWarehID = r.getBigDecimal("VDE_WAREH_ID");
      vDRID = r.getBigDecimal("VENDER_ID");
      vDEID = r.getBigDecimal("VENDEE_ID");
      vDRFSCALUnitID = r.getBigDecimal("VDR_FSCL_UNIT_ID");
      vDEFSCALUnitID = r.getBigDecimal("VDE_FSCL_UNIT_ID");
      tranUnitId = r.getBigDecimal("TRAN_UNIT_ID");
      // Captured before the detail fill-in below overwrites TTL_DELIV_VAL, so later steps can
      // compute what this delivery added.
      oldDelivVal = r.getBigDecimal("OLD_DELIV_VAL");
      accEnabled = BoolStr.getBoolean(r.getString("ACC_ENABLED"));
      fnlVal = r.getBigDecimal("ACC_VAL");
      String rTNAccSite = r.getString("RTN_ACC_SITE");
      BigDecimal rTNBAL = r.getBigDecimal("TTL_VAL");
      rtnaInvd = BoolStr.getBoolean(r.getString("RTNA_INVD"));
      splEnabled = BoolStr.getBoolean(r.getString("SPL_ENABLED"));
      cMS = BoolStr.getBoolean(r.getString("IS_CMS"));
      sSP = cMS ? "CM" : "SP";
      srItmd = BoolStr.getBoolean(r.getString("IS_SR_ITMD"));
      prItmd = BoolStr.getBoolean(r.getString("IS_PR_ITMD"));
      String iTMDRTCNum = r.getString("ITMD_RTC_NUM");
      String eXECRTCNum = r.getString("EXEC_RTC_NUM");
      r.close();
      // Multi-implementation contracts, and those with an executing contract, stay in CK and only
      // drop one delivery task. Single-delivery contracts must move from DG to DD. No row updated
      // means the contract is cancelled or in an unexpected state.
      statement
          .prepare(
              "UPDATE RTC SET PROGRESS = :NEW_PROGRESS, TASKS_IN_DELIV = TASKS_IN_DELIV - 1 WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED  ");
      statement.setString("RTC_NUM", rtcNum);
      if (multiImpl || eXECRTCNum != null) {
        statement.setString("NEW_PROGRESS", "CK");
        statement.setString("PROGRESS", "CK");
      } else {
        statement.setString("NEW_PROGRESS", "DD");
        statement.setString("PROGRESS", "DG");
      }
      statement.setString("CANCELLED", "F");
      if (statement.executeUpdate() == 0)
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_DELIVER"),
                DataModel.getDefault().getCaption("PRC"), prcNum));
      RecordSet dtls = ((RecordSet[]) values)[0];
      RecordSet bxis = ((RecordSet[]) values)[1];
      RecordSet boxs = ((RecordSet[]) values)[2];
      ResolveHelper resolveHelper = new ResolveHelper();
      HashMap<String, String> map = new HashMap<String, String>();
      resolveHelper.db = TxUnit.getConnection();
      resolveHelper.table = "RTC_DTL";
      HashMap<String, String> foreignKeyValues = new HashMap<String, String>();
      foreignKeyValues.put("RTC_NUM", rtcNum);
      resolveHelper.foreignKeyValues = foreignKeyValues;
      HashMap<String, Object> initValues = new HashMap<String, Object>();
      class DetailAdapter extends ResolveAdapter {
        PurchasePriceHome purchasePriceHome;
        BigDecimal prodClsId = null;
        VariantHolder<String> errorHolder;
        NamedStatement statement = new NamedStatement(TxUnit.getConnection());
        ResultSet resultSet;
        PriceValue priceValue;

        public DetailAdapter() throws Exception {
          purchasePriceHome = (PurchasePriceHome) WaiterFactory
              .getWaiter(PurchasePriceHome.class);
          errorHolder = new VariantHolder<String>();
          statement
              .prepare("SELECT PROD_CLS_ID FROM PRODUCT WHERE PROD_ID = :PROD_ID");
          priceValue = new PriceValue();
        }

        @Override
        public boolean beforeInsert(Record detail) throws DataException {
          try {
            // Lines that are not on the contract may be inserted only when the contract allows
            // supplementary lines.
            if (!splEnabled)
              throw new IllogicException(MessageFormat.format(resourceBundle
                  .getString("MSG_DOC_IS_NOT_SPL_ENABLED"), DataModel
                  .getDefault().getCaption("PRC"), prcNum));
            VariantHolder<Object> priceValueHolder = new VariantHolder<Object>();
            priceValueHolder.value = new PriceValue();
            statement.setBigDecimal("PROD_ID", detail.getField("PROD_ID")
                .getNumber());
            resultSet = statement.executeQuery();
            resultSet.next();
            prodClsId = resultSet.getBigDecimal("PROD_CLS_ID");
            resultSet.close();
            // Prices are looked up again only when the product class changes
            if (priceValue == null || !prodClsId.equals(priceValue.prodClsId)) {
              if (!purchasePriceHome.get(vDEID, vDRID, sSP, rTCType, prodClsId,
                  priceValueHolder, errorHolder))
                throw new Exception(errorHolder.value);
              priceValue = (PriceValue) priceValueHolder.value;
            }
            initValues.put("UNIT_PRICE", priceValue.unitPrice);
            initValues.put("DISC_RATE", priceValue.discountRate);
            initValues.put("FNL_PRICE", priceValue.finalPrice);
            initValues.put("VAL", BigDecimal.ZERO);
            initValues.put("QTY", BigDecimal.ZERO);
            initValues.put("TAX_RATE", priceValue.taxRate);
            initValues.put("TAX", BigDecimal.ZERO);
            // Returning false leaves the insert to the helper, now seeded with the prices looked
            // up here and zero quantities.
            return false;
          } catch (Exception ex) {
            throw new DataException(ex.getMessage());
          }
        }
      }

      resolveHelper.listener = new DetailAdapter();
      resolveHelper.initValues = initValues;
      resolveHelper.map = map;
      // Incoming QTY/VAL/TAX/MKV are written into the DELIV_* columns of RTC_DTL, and the totals
      // are then summed onto RTC.
      map.put("DELIV_QTY", "QTY");
      map.put("DELIV_VAL", "VAL");
      map.put("DELIV_TAX", "TAX");
      map.put("DELIV_MKV", "MKV");
      resolveHelper.fillIn(dtls, new String[] { "QTY", "VAL", "TAX", "MKV" },
          null);
      // The map is shared with the helper, so it is cleared before the next fill-in reuses it.
      map.clear();
      resolveHelper.aggregate(new ResolveHelper.Aggregate[] {
          new ResolveHelper.Aggregate(0, "DELIV_QTY", "TTL_DELIV_QTY"),
          new ResolveHelper.Aggregate(0, "DELIV_VAL", "TTL_DELIV_VAL"),
          new ResolveHelper.Aggregate(0, "DELIV_TAX", "TTL_DELIV_TAX"),
          new ResolveHelper.Aggregate(0, "DELIV_MKV", "TTL_DELIV_MKV") },
          "RTC");
      if (bXIEnabled) {
        resolveHelper.table = "RTC_BXI";
        map.put("DELIV_BOX", "QTY");
        resolveHelper.fillIn(bxis, new String[] { "QTY" }, null);
        map.clear();
        resolveHelper.aggregate(new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
            0, "DELIV_BOX", "TTL_DELIV_BOX") }, "RTC");
      }
      // This finds lines whose over-delivery beyond QTY exceeds the allowed rate EXBL_RATE. Only
      // products present in this delivery are reported.
      statement
          .prepare("SELECT C.PROD_ID, C.PROD_CODE FROM ((RTC A INNER JOIN RTC_DTL B ON (A.RTC_NUM = B.RTC_NUM))INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID))WHERE A.RTC_NUM = :RTC_NUM AND B.QTY <> 0 AND (B.DELIV_QTY - B.QTY > B.QTY * A.EXBL_RATE) ");
      statement.setString("RTC_NUM", rtcNum);
      ResultSet resultSet = statement.executeQuery();
      ArrayList<String> prodCode = new ArrayList<String>();
      while (resultSet.next()) {
        String pc = resultSet.getString("PROD_CODE");
        int i = dtls.locate(0, "PROD_ID", resultSet.getBigDecimal("PROD_ID"),
            0);
        if (i >= 0)
          prodCode.add(pc);
      }
      resultSet.close();
      if (prodCode != null && prodCode.size() > 0) {
        StringBuffer strBuff = new StringBuffer(
            resourceBundle.getString("MSG_DELIV_QTY_EXCEEDS_LIMIT"));
        String[] prodCodes = prodCode.toArray(new String[] {});
        Arrays.sort(prodCodes);
        // Codes are sorted and ten are written per line, each line after the first
        // separator-prefixed.
        for (int i = 0; i < prodCodes.length; i++) {
          if (i % 10 == 0)
            strBuff.append(System.getProperty("line.separator"));
          if (i % 10 != 0)
            strBuff.append(", ");
          strBuff.append(prodCodes[i]);
        }
        throw new IllogicException(MessageFormat.format(strBuff.toString(),
            DataModel.getDefault().getCaption("PRC"), prcNum));
      }
      PurchaseContractHome purchaseContractHome = (PurchaseContractHome) WaiterFactory
          .getWaiter(PurchaseContractHome.class);
      if (pSCNum != null
          && !purchaseContractHome.returnDeliver(pSCNum, values, error))
        throw new Exception(error.value);
      // Return quotas apply only to non-intermediate contracts that have return authorisation
      // invoicing.
      if (!srItmd && !prItmd && rtnaInvd) {
        PurchaseAgreementHome purchaseAgreementHome = (PurchaseAgreementHome) WaiterFactory
            .getWaiter(PurchaseAgreementHome.class);
        VariantHolder<Object> agrmValues = new VariantHolder<Object>();
        RecordSet[] agrmSets = new RecordSet[4];
        agrmSets[0] = new RecordSet();
        agrmValues.value = agrmSets;
        if (!purchaseAgreementHome.getByVendee(vDRID, agrmValues, error))
          throw new Exception(error.value);
        RecordSet[] recordSets = (RecordSet[]) agrmValues.value;
        // The first agreement record for the vender decides the control: Q by quantity per product
        // class, V by value.
        String rTNCtrl = recordSets[0].getRecord(0).getField("RTN_CTRL").getString();
        if (rTNCtrl.equals("Q")) {
          PurchaseRtqQuotaHome purchaseRtqQuotaHome = (PurchaseRtqQuotaHome) WaiterFactory
              .getWaiter(PurchaseRtqQuotaHome.class);
          RecordSet rtqQuotaConsumptions = new RecordSet();
          rtqQuotaConsumptions = RecordSetHelper.aggregateRecordSet(dtls,
              new String[] { "PROD_CLS_ID" }, new String[] { "QTY" });
          // For multi-implementation contracts the frozen quota is reduced by the delivered
          // amounts, since freeze receives negated quantities. Otherwise the whole freeze for this
          // document is released.
          if (multiImpl) {
            RecordSet rtqQuotaConsumptions_fz = (RecordSet) rtqQuotaConsumptions
                .clone();
            for (int i = 0; i < rtqQuotaConsumptions_fz.recordCount(); i++)
              rtqQuotaConsumptions_fz.getRecord(i)
                  .getField("QTY")
                  .setNumber(
                      rtqQuotaConsumptions_fz.getRecord(i).getField("QTY")
                          .getNumber().negate());
            if (!purchaseRtqQuotaHome.freeze(vDRID, "PRC", unitId, prcNum,
                rtqQuotaConsumptions_fz, error))
              throw new Exception(error.value);
          } else if (!purchaseRtqQuotaHome.defreeze(vDRID, "PRC", unitId,
              prcNum, error))
            throw new Exception(error.value);
          if (!purchaseRtqQuotaHome.consume(vDRID, rtqQuotaConsumptions, error))
            throw new Exception(error.value);
        } else if (rTNCtrl.equals("V")) {
          PurchaseRtvQuotaHome purchaseRtvQuotaHome = (PurchaseRtvQuotaHome) WaiterFactory
              .getWaiter(PurchaseRtvQuotaHome.class);
          statement
              .prepare("SELECT TTL_DELIV_VAL FROM RTC WHERE RTC_NUM = :RTC_NUM");
          statement.setString("RTC_NUM", rtcNum);
          statement.executeQuery();
          r = statement.executeQuery();
          r.next();
          // Derived from the change in the contract's TTL_DELIV_VAL since this delivery started,
          // rounded to 2 places half-up (mode 4). Example: old 100.00, new 130.456 gives 30.46.
          BigDecimal rtvQuotaConsumptions = new BigDecimal(r.getBigDecimal("TTL_DELIV_VAL").doubleValue() - oldDelivVal.doubleValue()).setScale(2, 4);
          r.close();
          if (multiImpl) {
            if (!purchaseRtvQuotaHome.freeze(vDRID, "PRC", unitId, prcNum, rtvQuotaConsumptions.negate(), error))
              throw new Exception(error.value);
          } else if (!purchaseRtvQuotaHome.defreeze(vDRID, "PRC", unitId, prcNum, error))
            throw new Exception(error.value);
          if (!purchaseRtvQuotaHome.consume(vDRID, rtvQuotaConsumptions, error))
            throw new Exception(error.value);
        }
      }
      AssortedStockHome assortedStockHome = (AssortedStockHome) WaiterFactory
          .getWaiter(AssortedStockHome.class);
      StockHome stockHome = (StockHome) WaiterFactory
          .getWaiter(StockHome.class);
      SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
          .getWaiter(SysParameterHome.class);
      String dOCSTOCKTYPEHOLDING = null;
      String s = sysParameterHome.getValue("DOC_STOCK_TYPE_HOLDING");
      if (s.length() > 0) {
        PatternedCodeTable patternedCodeTable = new PatternedCodeTable(s);
        dOCSTOCKTYPEHOLDING = patternedCodeTable
            .get(new String[] { "PRC" }, null);
      }
      // Any configured holding type other than CM falls back to BK.
      if (dOCSTOCKTYPEHOLDING == null || !dOCSTOCKTYPEHOLDING.equals("CM"))
        dOCSTOCKTYPEHOLDING = "BK";
      if (!srItmd && !prItmd) {
        if (multiImpl) {
          // Pending stock follows the contract's box-item mode. The vendee's own id is used when
          // no warehouse is set.
          if (bXIEnabled) {
            if (!assortedStockHome.registerPending(
                (vDEWarehID == null) ? vDEID : vDEWarehID,
                dOCSTOCKTYPEHOLDING, "PRC", unitId, prcNum, bxis, true, error))
              throw new Exception(error.value);
          } else if (!stockHome.registerPending(
              (vDEWarehID == null) ? vDEID : vDEWarehID, dOCSTOCKTYPEHOLDING,
              "PRC", unitId, prcNum, dtls, true, error))
            throw new Exception(error.value);
        } else if (bXIEnabled) {
          if (!assortedStockHome.deregisterPending(
              (vDEWarehID == null) ? vDEID : vDEWarehID, "BK;CM", "PRC",
              unitId, prcNum, error))
            throw new Exception(error.value);
        } else if (!stockHome.deregisterPending(
            (vDEWarehID == null) ? vDEID : vDEWarehID, "BK;CM", "PRC",
            unitId, prcNum, error))
          throw new Exception(error.value);
        // Only a fully delivered contract registers the residual demand, meaning delivered minus
        // contracted, with zero differences excluded.
        if (!multiImpl) {
          RecordSet demands = new RecordSet();
          if (bXIEnabled) {
            statement.prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) - BOX AS QTY FROM RTC_BXI WHERE RTC_NUM = :RTC_NUM AND ($IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) - BOX) <> 0");
            statement.setString("RTC_NUM", rtcNum);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), demands);
            DemandBxiHome demandBxiHome = (DemandBxiHome) WaiterFactory
                .getWaiter(DemandBxiHome.class);
            if (!demandBxiHome.register(unitId, "PRC", prcNum, demands, error))
              throw new Exception(error.value);
          } else {
            statement.prepare("SELECT A.PROD_ID, $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - A.QTY AS QTY FROM RTC_DTL A WHERE A.RTC_NUM = :RTC_NUM AND ($IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - A.QTY) <> 0");
            statement.setString("RTC_NUM", rtcNum);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), demands);
            DemandHome demandHome = (DemandHome) WaiterFactory
                .getWaiter(DemandHome.class);
            if (!demandHome.register(unitId, "PRC", prcNum, demands, error))
              throw new Exception(error.value);
          }
        }
        BoxHome boxHome = (BoxHome) WaiterFactory.getWaiter(BoxHome.class);
        if (multiImpl) {
          // A record with BOX equal to one is unattached from this document, and any other value
          // reattaches it.
          for (int i = 0; i < boxs.recordCount(); i++)
            if (boxs.getRecord(i).getField("BOX").getNumber()
                .compareTo(BigDecimal.ONE) == 0) {
              if (!boxHome.unattach(
                  boxs.getRecord(i).getField("BOX_CODE").getString(), "PRC",
                  unitId, prcNum, null, "CM", error))
                throw new Exception(error.value);
            } else if (!boxHome.reattach(
                boxs.getRecord(i).getField("BOX_CODE").getString(), "PRC", unitId,
                prcNum, null, "CM", error))
              throw new Exception(error.value);
        } else if (!boxHome.unattachByDoc("PRC", unitId, prcNum, null, "CM", error))
          throw new Exception(error.value);
      }
      // Money is booked by the intermediate contract when the controller is I, and by the
      // executing one when it is E. Contracts with no intermediate always book.
      if (((srItmd || prItmd) && sysParameterHome.getValue(
          "INTERMEDIATE_PS_MONEY_CONTROLLER").equals("I"))
          || (!srItmd && !prItmd && iTMDRTCNum != null && sysParameterHome.getValue(
              "INTERMEDIATE_PS_MONEY_CONTROLLER").equals("E"))
          || (!srItmd && !prItmd && iTMDRTCNum == null)) {
        String tRANSITPSMONEYCONTROLMODE = sysParameterHome.getValue("TRANSIT_PS_MONEY_CONTROL_MODE");
        BigDecimal scalUnitId = 
        				tranUnitId == null || !tRANSITPSMONEYCONTROLMODE.equals("T") ? vDRFSCALUnitID : tranUnitId;
        // Accounts are touched only between different fiscal units, when accounting happens at the
        // CK site and there is a non-zero value.
        if (scalUnitId != null && vDEFSCALUnitID != null
            && scalUnitId.compareTo(vDEFSCALUnitID) != 0 && accEnabled
            && rTNAccSite.equals("CK") && fnlVal != null
            && fnlVal.compareTo(BigDecimal.ZERO) != 0) {
          CurrentAccountBookerHome currentAccountBookerHome = (CurrentAccountBookerHome) WaiterFactory
              .getWaiter(CurrentAccountBookerHome.class);
          BigDecimal caId = findCurrentAccountId(vDEFSCALUnitID,
              scalUnitId);
          if (caId != null) {
            Date date = ((SysInformationHome) WaiterFactory
                .getWaiter(SysInformationHome.class)).date();
            String summary = "DV";
            String note = null;
            if (multiImpl) {
              BigDecimal fnl = BigDecimal.ZERO;
              statement
                  .prepare("SELECT TTL_DELIV_VAL  FROM RTC WHERE RTC_NUM = :RTC_NUM");
              statement.setString("RTC_NUM", rtcNum);
              statement.executeQuery();
              resultSet = statement.executeQuery();
              resultSet.next();
              BigDecimal newDelivVal = resultSet.getBigDecimal("TTL_DELIV_VAL");
              resultSet.close();
              if (newDelivVal == null) {
                newDelivVal = BigDecimal.ZERO;
              }
              // A zero TTL_VAL would make the division throw, so fnl stays zero and nothing is
              // accredited in that case.
              if (rTNBAL.compareTo(BigDecimal.ZERO) !=0) {
                // Worked number: old delivered value 500, new 800, ACC_VAL 1000, TTL_VAL 2000
                // gives (500 - 800) * 1000 / 2000 = -150.00, rounded to 2 places half-up. The sign
                // follows old minus new, so more delivery books a negative amount.
                fnl = oldDelivVal.subtract(newDelivVal).multiply(fnlVal)
                    .divide(rTNBAL, 2, 4);
              }
              if (fnl.compareTo(BigDecimal.ZERO) != 0
                  && !currentAccountBookerHome.accredit(vDEFSCALUnitID, caId,
                      date, "PRC", unitId, prcNum, summary, note, fnl,
                      BigDecimal.ZERO, "", error))
                throw new Exception(error.value);
            } else if (!currentAccountBookerHome.revoke(vDEFSCALUnitID,
                Global.GLOBAL_ID, date, "PRC", unitId, prcNum, summary, note,
                "", error))
              throw new Exception(error.value);
          }
        }
      }
      if (srcGen) {
        SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
            .getWaiter(SysUserPaHome.class);
        // The passkey and OWNER_ID are switched to act as the vender while the sales side is
        // updated. The finally block restores both, and it revokes the passkey only if the user
        // did not already hold it.
        boolean hasPasskey = sysUserPaHome.hasPasskey();
        try {
          sysUserPaHome.grantPasskey();
          WaiterFactory
              .getSession()
              .getContext()
              .registerTopic("OWNER_ID", vDRID);
          SalesReturnContractHome salesReturnContractHome = (SalesReturnContractHome) WaiterFactory
              .getWaiter(SalesReturnContractHome.class);
          if (!salesReturnContractHome
              .vendeeDelivered(rtcNum, values, error))
            throw new Exception(error.value);
        } finally {
          if (!hasPasskey)
            sysUserPaHome.revokePasskey();
          WaiterFactory
              .getSession()
              .getContext()
              .registerTopic("OWNER_ID", unitId);
        }
      } else {
        // Without a source-generated sales side, receipt mirrors delivery directly.
        statement
            .prepare("UPDATE RTC_DTL SET RCV_QTY = DELIV_QTY,RCV_VAL = DELIV_VAL,RCV_TAX = DELIV_TAX,RCV_MKV = DELIV_MKV WHERE RTC_NUM = :RTC_NUM");
        statement.setString("RTC_NUM", rtcNum);
        statement.executeUpdate();
        statement
            .prepare("UPDATE RTC_BXI SET RCV_BOX = DELIV_BOX WHERE RTC_NUM = :RTC_NUM");
        statement.setString("RTC_NUM", rtcNum);
        statement.executeUpdate();
        statement
            .prepare("UPDATE RTC SET TTL_RCV_QTY = TTL_DELIV_QTY,TTL_RCV_VAL = TTL_DELIV_VAL,TTL_RCV_TAX = TTL_DELIV_TAX,TTL_RCV_MKV = TTL_DELIV_MKV,TTL_RCV_BOX = TTL_DELIV_BOX WHERE RTC_NUM = :RTC_NUM");
        statement.setString("RTC_NUM", rtcNum);
        statement.executeUpdate();
      }
      allDelivered=true;
      // The contract counts as fully delivered when no line has quantity still outstanding. A null
      // DELIV_QTY counts as zero.
      statement
          .prepare("SELECT COUNT(1) AS CNT FROM RTC_DTL WHERE RTC_NUM = :RTC_NUM AND QTY > $IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY)");
      statement.setString("RTC_NUM", rtcNum);
      resultSet = statement.executeQuery();
      if(resultSet.next()) {
        allDelivered=resultSet.getInt("CNT")==0;
      }
      resultSet.close();
      closed=false;
      if (BoolStr.getBoolean(sysParameterHome.getValue("RTC_AUTO_CLOSE_WHEN_EXPECTATION_REACHED")) 
    		  	&& !srcGen && multiImpl) {
        statement.prepare("SELECT TASKS_IN_DELIV, TASKS_IN_RCV FROM RTC WHERE RTC_NUM = :RTC_NUM");
        statement.setString("RTC_NUM", rtcNum);
        resultSet = statement.executeQuery();
        resultSet.next();
        BigDecimal tiq=resultSet.getBigDecimal("TASKS_IN_DELIV");
        BigDecimal tir=resultSet.getBigDecimal("TASKS_IN_RCV");
        resultSet.close();
        // Auto-close needs no open delivery or receipt tasks and nothing left undelivered.
        if (tiq.intValue()==0 && tir.intValue()==0 && allDelivered) {
          VariantHolder<Object> trs=new VariantHolder<Object>();
          TransientRecordSet[] closeSets = new TransientRecordSet[4];
          closeSets[0]=new TransientRecordSet();
          trs.value=closeSets;
          PurchaseReturnContract purchaseReturnContract = (PurchaseReturnContract) WaiterFactory
              .getWaiter(PurchaseReturnContract.class);
          if (!purchaseReturnContract.close(key, trs, error))
            throw new Exception(error.value);
          closed=true;
        }
      }
      // A contract that remains open keeps a delivery task only while quantity is still
      // outstanding.
      if (!srItmd && !prItmd && multiImpl && !closed) {
        if(allDelivered) {
          this.deregisterDeliveryTask(key);
        }else {
          this.registerDeliveryTask(key, false);
        }
      }
      // The linked intermediate contract's PRC is delivered with the same values under its own
      // owner. OWNER_ID is then restored to the value captured at entry.
      if(!srItmd && !prItmd && iTMDRTCNum!=null) {
        statement
        .prepare("SELECT UNIT_ID, PRC_NUM FROM PRC WHERE RTC_NUM = :RTC_NUM");
        statement.setString("RTC_NUM", iTMDRTCNum);
        resultSet = statement.executeQuery();
        resultSet.next();
        
        BigDecimal uid=resultSet.getBigDecimal("UNIT_ID");
        String pn=resultSet.getString("PRC_NUM");
        resultSet.close();
        PurchaseReturnContractHome purchaseReturnContractHome = (PurchaseReturnContractHome) WaiterFactory
            .getWaiter(PurchaseReturnContractHome.class);
        Object[] prckey=new Object[] {
            uid, pn  
        };
        try {
          WaiterFactory
          .getSession()
          .getContext()
          .registerTopic("OWNER_ID", uid);
          if(!purchaseReturnContractHome.deliver(prckey, values, error))
            throw new Exception(error.value);
        } finally {
          WaiterFactory
          .getSession()
          .getContext()
          .registerTopic("OWNER_ID", ownerId);
        }
      }
      
      SysMessageHome sysMessageHome = (SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class);
      sysMessageHome.broadcast("PURCHASE_RETURN_CONTRACT_DELIVERED", unitId, vDRID, new Object[]{prcNum}, "UNIT_ID=" + unitId + ";PRC_NUM=" + prcNum);
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      // Every failure marks the transaction for rollback, so partial updates made above are undone
      // and the error text is returned through error.
      TxUnit.setRollback();
      return false;
    }
  }
}
