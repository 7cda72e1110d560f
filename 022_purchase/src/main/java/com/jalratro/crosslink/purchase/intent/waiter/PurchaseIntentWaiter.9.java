package com.jalratro.crosslink.purchase.intent.waiter;

import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.purchase.intent.homeintf.PurchaseIntentHome;
import com.jalratro.crosslink.sales.intent.homeintf.SalesIntentHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class PurchaseIntentWaiter implements PurchaseIntentHome {
  // 根据采购意向单生成销售意向单 --------------------------------------------------------------------------
  public boolean generateSli(Object pk /* Object[unitId, puiNum] */,
      Object intentData /* HashMap: VENDEE_ID, RCV_WAREH_ID, DELIV_WAREH_ID, TRAN_UNIT_ID,
                           VDR_WAREH_ID, PROGRESS */,
      VariantHolder<Object> resultHolder,
      VariantHolder<String> errorMsgHolder) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[])pk)[0];
      String puiNum = (String) ((Object[])pk)[1];
      HashMap sliData = (HashMap) intentData;

      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
      // This no-op update touches the PUI row only while it is not suspended. It locks the row for
      // the rest of the transaction and doubles as a check: zero rows means the intent is missing
      // or suspended.
      namedStatement.prepare("UPDATE PUI SET SUSPENDED = SUSPENDED WHERE " +
          "UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM AND SUSPENDED = :SUSPENDED");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("PUI_NUM", puiNum);
      namedStatement.setString("SUSPENDED", "F");
      if (namedStatement.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
            DataModel.getDefault().getCaption("PUI"), puiNum));
      }

      PurchaseIntentHome purchaseIntentHome = (PurchaseIntentHome) WaiterFactory.getWaiter(PurchaseIntentHome.class);
      VariantHolder intentDataHolder = new VariantHolder();
      intentDataHolder.value = new RecordSet[] {
                               new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
      if(!purchaseIntentHome.get(pk, intentDataHolder, errorMsgHolder)) {
        throw new Exception((String)errorMsgHolder.value);
      }

      RecordSet intentMaster = ((RecordSet[])intentDataHolder.value)[0];
      RecordSet intentList = ((RecordSet[])intentDataHolder.value)[1];
      RecordSet intentCount = ((RecordSet[])intentDataHolder.value)[2];

      String psiType = "FT";

      BigDecimal vendorId=intentMaster.getRecord(0).getField("VENDEE_ID").getNumber(); 
      String pui_psi_num=intentMaster.getRecord(0).getField("PSI_NUM").getString();
      String vendorPsiType=intentMaster.getRecord(0).getField("PSI_TYPE").getString();
      
      // 锁定并校验对应的 PSI 记录状态
      namedStatement.prepare("UPDATE PSI SET PROGRESS = PROGRESS WHERE " +
          "PSI_NUM = :PSI_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND " +
          "CANCELLED = :CANCELLED AND END_PSI_NUM IS NULL");
      namedStatement.setString("PROG_1", "RK");
      namedStatement.setString("PROG_2", "CK");
      namedStatement.setString("PSI_NUM", pui_psi_num);
      namedStatement.setString("CANCELLED", "F");
      if (namedStatement.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
            DataModel.getDefault().getCaption("PUI"), puiNum));
      }      
      
      namedStatement.prepare("SELECT B.SLI_TYPE FROM (PSI A LEFT OUTER JOIN SLI_TYPE B ON " +
          "(A.PSI_TYPE = B.PSI_TYPE)) LEFT OUTER JOIN SLI C ON " +
          "(A.PSI_NUM = C.PSI_NUM) WHERE A.PSI_NUM = :PSI_NUM ");
      namedStatement.setString("PSI_NUM", pui_psi_num);
      ResultSet rs = namedStatement.executeQuery();
      // The query filters on a PSI_NUM already locked above, so a row is expected. SLI_TYPE comes
      // back null when no SLI_TYPE row matches the PSI_TYPE.
      rs.next();
      String sliType = rs.getString("SLI_TYPE");
      rs.close();
      

      SalesIntentHome sliwaiter = (SalesIntentHome) WaiterFactory.getWaiter(SalesIntentHome.class);

      //先获取销售意向单的数据表计描述
      VariantHolder sliDataHolder = new VariantHolder();
      sliDataHolder.value = new RecordSet[] { new RecordSet(), new RecordSet(), new RecordSet() };
      DeltaRecordSet[] sliDeltaData = new DeltaRecordSet[] {
          new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
      if(!sliwaiter.getStructure(sliDataHolder, errorMsgHolder)) {
        throw new Exception((String)errorMsgHolder.value);
      }

      RecordSet sliMaster = ((RecordSet[])sliDataHolder.value)[0];
      RecordSet sliList = ((RecordSet[])sliDataHolder.value)[1];
      RecordSet sliCount = ((RecordSet[])sliDataHolder.value)[2];

      // 复制主表时的字段映射
      HashMap fromValsMatch = new HashMap();
      fromValsMatch.put("VENDER_ID", "VENDEE_ID");
      fromValsMatch.put("DELIV_WAREH_ID", null);
      fromValsMatch.put("VENDEE_ID", null);
      fromValsMatch.put("RCV_WAREH_ID",null);
      fromValsMatch.put("CANCELLED", null);
      fromValsMatch.put("SRC_DOC_TYPE", null);
      fromValsMatch.put("SRC_DOC_UNIT_ID", null);
      fromValsMatch.put("SRC_DOC_NUM", null);
      fromValsMatch.put("TRAN_UNIT_ID", null);
      fromValsMatch.put("ST_PSI_NUM",null);
      fromValsMatch.put("END_PSI_NUM", null);

      //填充主数据
      BigDecimal vendeeId = (BigDecimal)sliData.get("VENDEE_ID");
      Record sliMasterRecord = sliMaster.append();
      sliMasterRecord.copyFrom(intentMaster.getRecord(0), fromValsMatch);
      sliMasterRecord.getField("VENDEE_ID").setNumber(vendeeId);
      sliMasterRecord.getField("RCV_WAREH_ID").setNumber((BigDecimal)sliData.get("RCV_WAREH_ID"));
      sliMasterRecord.getField("DELIV_WAREH_ID").setNumber((BigDecimal)sliData.get("DELIV_WAREH_ID"));
      sliMasterRecord.getField("TRAN_UNIT_ID").setNumber((BigDecimal)sliData.get("TRAN_UNIT_ID"));
      sliMasterRecord.getField("SLI_TYPE").setString(sliType);
      sliMasterRecord.post();

      //获取销售报价和零售报价等相关信息
      // 先处理采购商品明细列表
      //需要根据设置的价格来源决定如何求取价格和税率
      SalesPriceHome salesPriceWaiter = (SalesPriceHome) WaiterFactory.getWaiter(SalesPriceHome.class);
      RetailPriceHome retailPriceWaiter = (RetailPriceHome) WaiterFactory.getWaiter(RetailPriceHome.class);
      PriceValue prodClsPrice = new PriceValue();

      //获取产品类别信息
      namedStatement.prepare("SELECT PROD_CLS_ID FROM PRODUCT WHERE PROD_ID = :PROD_ID");
      SysParameterHome sysParameterHome = (SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class);
      String priceSource = sysParameterHome.getValue("PSC_RETAIL_PRICE_SOURCE");
      boolean allowSalesPriceNotExists= BoolStr.getBoolean(
                                      sysParameterHome.getValue("SALES_PRICE_ABSENTABLE"));
      BigDecimal defaultTaxRate = null;
      boolean exists = false;
      try {
        // A missing or unparsable DEFAULT_TAX_RATE falls back to zero. It is used only for lines
        // whose sales price is absent and allowed to be absent.
        defaultTaxRate = new BigDecimal(sysParameterHome.getValue("DEFAULT_TAX_RATE"));
      } catch (Exception ex) {
        defaultTaxRate = BigDecimal.ZERO;
      }
      PriceValue retailPrice = null;
      BigDecimal clientUnitId = unitId;
      BigDecimal vendorWarehId;
      // Under price source "E", the retail price is looked up for the vendee at its VDE_WAREH_ID.
      // Otherwise it uses the current unit and VDR_WAREH_ID from intentData. A missing warehouse
      // means Global.GLOBAL_ID.
      if(priceSource.equals("E")) {
         clientUnitId = sliMasterRecord.getField("VENDEE_ID").getNumber();
         vendorWarehId = sliMasterRecord.getField("VDE_WAREH_ID").isNull() ?
                         Global.GLOBAL_ID :
                         sliMasterRecord.getField("VDE_WAREH_ID").getNumber();
      }
      else{
      	vendorWarehId = sliData.get("VDR_WAREH_ID")==null?Global.GLOBAL_ID:(BigDecimal)sliData.get("VDR_WAREH_ID");
      }      
      BigDecimal prodClsID=null;

      for (int k = 0; k < intentList.recordCount(); k++) {
 
        Record sliRecord = sliList.append();
        sliRecord.copyFrom(intentList.getRecord(k), null);

        if(sliRecord.getField("PROD_CLS_ID").isNull()){
          namedStatement.setBigDecimal("PROD_ID", sliRecord.getField("PROD_ID").getNumber());
          ResultSet rs1=namedStatement.executeQuery();
          rs1.next();
          prodClsID=rs1.getBigDecimal("PROD_CLS_ID");
          rs1.close();
        }
        else{
          prodClsID=sliRecord.getField("PROD_CLS_ID").getNumber();
        }
        // Prices are looked up again only when the product class changes from the previous line.
        // Lines of the same class that sit next to each other reuse prodClsPrice and retailPrice,
        // so the order of intentList decides how many lookups happen.
        if (prodClsPrice==null || !prodClsID.equals(prodClsPrice.prodClsId)) {
             VariantHolder salesPriceHolder = new VariantHolder();
             salesPriceHolder.value = new PriceValue();
             exists = salesPriceWaiter.get(vendorId, vendeeId, "FT", vendorPsiType,
                            prodClsID, salesPriceHolder, errorMsgHolder);
             if(!exists){
               // When SALES_PRICE_ABSENTABLE is true, a missing sales price yields a zero-priced
               // line with discount rate 1 and the default tax rate, instead of failing.
               if(!allowSalesPriceNotExists){
                 throw new Exception((String)errorMsgHolder.value);
               }
               else{
                
                  ((PriceValue)salesPriceHolder.value).prodClsId=prodClsID;
                  ((PriceValue)salesPriceHolder.value).unitPrice=BigDecimal.ZERO;
                  ((PriceValue)salesPriceHolder.value).discountRate=BigDecimal.ONE;
                  ((PriceValue)salesPriceHolder.value).finalPrice=BigDecimal.ZERO;
                  ((PriceValue)salesPriceHolder.value).taxRate=defaultTaxRate;
               }
             }
             prodClsPrice = (PriceValue) salesPriceHolder.value;

             //获取零售价和税率
             VariantHolder retailPriceHolder = new VariantHolder();
             retailPriceHolder.value = new PriceValue();
             exists = retailPriceWaiter.get(clientUnitId, vendorWarehId, "PB",
                                            prodClsID, retailPriceHolder, errorMsgHolder);

             if (exists) {
               retailPrice = (PriceValue)retailPriceHolder.value;
             }
             else {
               retailPrice = null;
             }
           }

        sliRecord.getField("UNIT_PRICE").setNumber((BigDecimal)prodClsPrice.unitPrice);
        sliRecord.getField("DISC_RATE").setNumber((BigDecimal)prodClsPrice.discountRate);
        sliRecord.getField("FNL_PRICE").setNumber((BigDecimal)prodClsPrice.finalPrice);
        sliRecord.getField("TAX_RATE").setNumber((BigDecimal)prodClsPrice.taxRate);
        // 参考售价
        if (retailPrice != null) {
          sliRecord.getField("MK_UNIT_PRICE").setNumber((BigDecimal)retailPrice.finalPrice);
        }
        else {
          sliRecord.getField("MK_UNIT_PRICE").setNumber(null);
        }

        BigDecimal qty = (BigDecimal)sliRecord.getField("QTY").getNumber();
        sliRecord.getField("VAL").setNumber(
            ((BigDecimal)prodClsPrice.finalPrice).multiply(qty));
        // TAX is taken out of a tax-inclusive VAL: VAL / (1 + rate) * rate, computed in double.
        // With VAL 113 and rate 0.13, the result is 113 / 1.13 * 0.13 = 13, carrying whatever
        // binary rounding the double arithmetic leaves.
        sliRecord.getField("TAX").setNumber(
            new BigDecimal(((BigDecimal)sliRecord.getField("VAL").getNumber()).doubleValue() /
                         (1.0 + ((BigDecimal)prodClsPrice.taxRate).doubleValue()) *
                         ((BigDecimal)prodClsPrice.taxRate).doubleValue()));
        // MK_UNIT_PRICE is set to null above when no retail price is found, so this multiply
        // assumes a retail price exists for every product class; a line without one fails here and
        // the whole generation rolls back.
        sliRecord.getField("MKV").setNumber(((BigDecimal)sliRecord.getField("MK_UNIT_PRICE").getNumber()).multiply(qty));
      }
      namedStatement.close();

      if (intentCount != null) {
        for (int k = 0; k < intentCount.recordCount(); k++) {
          sliCount.append().copyFrom(intentCount.getRecord(k), null);
        }
      }

      RecordSetHelper.saveToDeltaRecordSet(sliMaster, sliDeltaData[0]);
      RecordSetHelper.saveToDeltaRecordSet(sliList, sliDeltaData[1]);
      RecordSetHelper.saveToDeltaRecordSet(sliCount, sliDeltaData[2]);

      // The new SLI is added and confirmed first. Only then are the links written both ways: PUI's
      // PSI gets END_PSI_NUM, and the SLI is attached to the purchase PSI. Any failure throws and
      // rolls back the whole transaction.
      if (sliwaiter.add(null, sliDeltaData, resultHolder, null, errorMsgHolder) &&
          sliwaiter.confirm(resultHolder.value, null, errorMsgHolder)) {
        if (!purchaseIntentHome.attach(pk, ((DeltaRecordSet) sliDeltaData[0]).getNewRecord(0).getField("PSI_NUM").
                                     getString(), errorMsgHolder)) {
          throw new Exception((String)errorMsgHolder.value);
        }
        
        if (!sliwaiter.attach(resultHolder.value, pui_psi_num , errorMsgHolder)) {
          throw new Exception((String)errorMsgHolder.value);
        }
        // The new SLI is checked only when the caller's PROGRESS is CK. Any other value leaves it
        // confirmed, and a missing PROGRESS throws, which causes a rollback.
        if (sliData.get("PROGRESS").toString().equals("CK")) {
          if (!sliwaiter.check(resultHolder.value, null, errorMsgHolder)) {
            throw new Exception((String)errorMsgHolder.value);
          }
        }
      }
      else {
        throw new Exception((String)errorMsgHolder.value);
      }

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorMsgHolder);
      // Every failure path marks the shared transaction for rollback, so the locks and any partial
      // inserts are undone together.
      TxUnit.setRollback();
      return false;
    }
  }
  
  // -------------------------------------------------------------------------------------------------
  // 返回下游单据主控服务名
  public String getPeerType() throws RemoteException {
    return "SLI";
  }

  // 获取下游单据键
  public Object getPeerKey(Object pk /* Object[unitId, puiNum] */)
      throws RemoteException {
    try {
         BigDecimal unitId = (BigDecimal) ((Object[])pk)[0];
         String puiNum = (String) ((Object[])pk)[1];
         NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
         namedStatement.prepare("SELECT PSI_NUM FROM PUI WHERE " +
                                  "UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM");
         namedStatement.setBigDecimal("UNIT_ID", unitId);
         namedStatement.setString("PUI_NUM", puiNum);
         ResultSet result = namedStatement.executeQuery();
         result.next();
         String psiNum = result.getString("PSI_NUM");
         result.close();
         namedStatement.close();
         
         // 通过销售意向单服务按内部标识获取键
         SalesIntentHome salesIntentHome =
             (SalesIntentHome) WaiterFactory.getWaiter(SalesIntentHome.class);
       // Exceptions, including a PUI row that is absent, are swallowed here and reported as a null
       // key.
       return salesIntentHome.getKeyByInnerId(psiNum);
    }
    catch (Exception e) {
      return null;
    }
  }

  // 根据内部标识获取主键（返回null时表示未找到相应记录）
  public Object getKeyByInnerId(Object innerId /* String psiNum */)
      throws RemoteException {
    try {
      String psiNum = (String) innerId;
      Object[] psiKey = null;

      NamedStatement namedStatement = new NamedStatement(TxUnit.
          getConnection());
      namedStatement.prepare("SELECT UNIT_ID, PUI_NUM FROM PUI WHERE " +
                               "PSI_NUM = :PSI_NUM");
      namedStatement.setString("PSI_NUM", psiNum);
      ResultSet result = namedStatement.executeQuery();
      // More than one PUI for a PSI_NUM returns only the first row found; no row returns null.
      if (result.next()) {
        BigDecimal unitId = result.getBigDecimal("UNIT_ID");
        String puiNum = result.getString("PUI_NUM");
        psiKey = new Object[] {unitId, puiNum};                
      }
      result.close();

      namedStatement.close();
      return psiKey;
    }
    catch (Exception e) {
      return null;
    }
  }

  // 附加到下游单据
  public boolean attach(Object pk /* Object[unitId, puiNum] */,
                        Object downKey /* String psiNum */,
                        VariantHolder<String> errorMsgHolder) {
    try {
         BigDecimal unitId = (BigDecimal) ((Object[])pk)[0];
         String puiNum = (String) ((Object[])pk)[1];

         String psiNum = (String)downKey;
        
         NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
        namedStatement.prepare("SELECT A.PSI_NUM FROM PUI A INNER JOIN PSI B " +
                               " ON (A.PSI_NUM = B.PSI_NUM ) " +
                               " WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setString("PUI_NUM", puiNum);
        ResultSet rs = namedStatement.executeQuery();
        rs.next();
        String pui_psi_num = rs.getString("PSI_NUM");
        rs.close();
 
        // The link is recorded on the PUI's PSI, not on the PUI row. detach clears the same
        // column.
        namedStatement.prepare("UPDATE PSI SET END_PSI_NUM = :END_PSI_NUM WHERE " +
                                "PSI_NUM = :PSI_NUM" );
        namedStatement.setString("END_PSI_NUM", psiNum);
        namedStatement.setString("PSI_NUM", pui_psi_num);
        namedStatement.executeUpdate();

        namedStatement.close();

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorMsgHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  // 从下游单据分离
  public boolean detach(Object pk /* Object[unitId, puiNum] */,
                        VariantHolder<String> errorMsgHolder) {
    try {
         BigDecimal unitId = (BigDecimal) ((Object[])pk)[0];
         String puiNum = (String) ((Object[])pk)[1];

         NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
        namedStatement.prepare("SELECT A.PSI_NUM FROM PUI A INNER JOIN PSI B " +
                               " ON (A.PSI_NUM = B.PSI_NUM) " +
                               " WHERE A.UNIT_ID = :UNIT_ID AND A.PUI_NUM = :PUI_NUM");
        namedStatement.setBigDecimal("UNIT_ID",unitId);
        namedStatement.setString("PUI_NUM", puiNum);
        ResultSet rs = namedStatement.executeQuery();
        rs.next();
        String pui_psi_num = rs.getString("PSI_NUM");
        rs.close();

        namedStatement.prepare("UPDATE PSI SET END_PSI_NUM = NULL WHERE " +
                               "PSI_NUM = :PSI_NUM");
        namedStatement.setString("PSI_NUM", pui_psi_num);
        namedStatement.executeUpdate();

        namedStatement.close();
        
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorMsgHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  // 其它通知 ------------------------------------------------
  // 供货方审核成功通知
  // 若采购意向单设为自动审核，则自动审核；否则广播通知

  public boolean venderChecked(Object innerId /* String psiNum */,
                               VariantHolder<String> errorMsgHolder) {
    try {
      String psiNum = (String) innerId;
      boolean autoCheck = false;
      String progress = null;
      BigDecimal unitId = null;
      String puiNum = null;
      BigDecimal venderId = null;

      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
      namedStatement.prepare("SELECT B.UNIT_ID, B.PUI_NUM, A.VENDER_ID, A.PUI_AUTO_CHK, A.PROGRESS " +
          "FROM (PSI A INNER JOIN PUI B ON (A.PSI_NUM = B.PSI_NUM)) WHERE " +
          "A.PSI_NUM = :PSI_NUM");
      namedStatement.setString("PSI_NUM", psiNum);
      ResultSet result = namedStatement.executeQuery();
      result.next();
      autoCheck = BoolStr.getBoolean(result.getString("PUI_AUTO_CHK"));
      progress = result.getString("PROGRESS");
      unitId = result.getBigDecimal("UNIT_ID");
      puiNum = result.getString("PUI_NUM");
      venderId = result.getBigDecimal("VENDER_ID");
      result.close();
    
      Object[] pk = new Object[] {unitId, puiNum};
      
      // Only progress RK reacts. With auto-check set, the PUI is checked at once; without it, the
      // buyer unit is notified with a key string "UNIT_ID=…;PUI_NUM=…". Other progress values do
      // nothing.
      if (progress.equals("RK")) {
        if (autoCheck) {
          PurchaseIntentHome purchaseIntentHome = (PurchaseIntentHome) WaiterFactory.getWaiter(PurchaseIntentHome.class);
          if(!purchaseIntentHome.check(pk, null, errorMsgHolder)) throw new Exception((String)errorMsgHolder.value);
        }
        else{
              SysMessageHome sysMessageHome = (SysMessageHome)WaiterFactory.getWaiter(SysMessageHome.class);
              sysMessageHome.broadcast("PURCHASE_INTENT_VENDER_CHECKED", unitId, venderId, 
                        new Object[] {puiNum}, "UNIT_ID=" + unitId + ";" + "PUI_NUM=" + puiNum); 
        }
      } 

      namedStatement.close();
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorMsgHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  // 供货方取消审核通知
  public boolean venderUnchecked(Object innerId /* String psiNum */,
                                 VariantHolder<String> errorMsgHolder) {
    try {
      String psiNum = (String) innerId;
      String puiNum = null;
      String progress = null;
      BigDecimal unitId = null; 
      boolean autoCheck = false;

      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
      namedStatement.prepare("SELECT B.UNIT_ID, B.PUI_NUM, A.PUI_AUTO_CHK, A.PROGRESS " +
                             "FROM (PSI A INNER JOIN PUI B ON (A.PSI_NUM = B.PSI_NUM))" +
                             "WHERE A.PSI_NUM = :PSI_NUM");
      namedStatement.setString("PSI_NUM", psiNum);
      ResultSet result = namedStatement.executeQuery();
      result.next();
      autoCheck = BoolStr.getBoolean(result.getString("PUI_AUTO_CHK"));
      progress = result.getString("PROGRESS");
      unitId = result.getBigDecimal("UNIT_ID");
      puiNum = result.getString("PUI_NUM"); 
      result.close();
      
      Object[] pk = new Object[] {unitId, puiNum};       

      // Auto uncheck happens only for auto-check intents whose PSI progress is EK.
      if (autoCheck && progress.equals("EK")) {
        PurchaseIntentHome purchaseIntentHome = (PurchaseIntentHome)WaiterFactory.getWaiter(PurchaseIntentHome.class);
        if (!purchaseIntentHome.uncheck(pk, null, errorMsgHolder)) {
          throw new Exception((String)errorMsgHolder.value);
        }
      }
      
      namedStatement.close();
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorMsgHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  // 供货方关闭通知
  public boolean venderClosed(Object innerId /* String psiNum */, VariantHolder<String> errorMsgHolder) {    
    return true;
  }

  // 供货方重开通知
  public boolean venderReused(Object innerId /* String psiNum */, 
                                     VariantHolder<String> errorMsgHolder) {
    return true;
  }

  // 供货方废弃通知
  public boolean venderAbolished(Object innerId /* String psiNum */,
                                 VariantHolder<String> errorMsgHolder) {
    return true;
  }

  // 查询待办事宜
  public boolean enquireTodo(Object pk /* Object[userId, unitId] */,
                             String todoType,
                             BigDecimal[] venderIds,
                             VariantHolder<Integer> itemCountHolder,
                             VariantHolder<String> entitiesHolder,
                             VariantHolder<String> errorMsgHolder) {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[])pk)[1];

      NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
      ConditionTree conTree = new ConditionTree();
      // 条件树根节点为空节点(AND操作)，不需要再设条件，只需添加节点即可
      conTree.setRoot(new ConditionJointNode("AND"));
      // 生成相应todo标志类型的语句
      if (todoType.endsWith("TO_CONFIRM")) {
        // Field type 22 is used for the string flags and 1 for the numeric VENDER_ID; all leaves
        // hang under the AND root.
        ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS", 22, "=");
        leaf.setString("PG");
        conTree.addChildLast(conTree.getRoot(), leaf);        
      }
      else if (todoType.endsWith("TO_CHECK")) {
        // 待审核：进度为 CN 或 RK
        ConditionJointNode leaf = new ConditionJointNode("OR");
        conTree.addChildLast(conTree.getRoot(), leaf);
        ConditionLeafNode leafSubSub = new ConditionLeafNode("PROGRESS", 22, "=");
        leafSubSub.setString("CN");
        conTree.addChildLast(leaf, leafSubSub);
        leafSubSub = new ConditionLeafNode("PROGRESS", 22, "=");
        leafSubSub.setString("RK");
        conTree.addChildLast(leaf, leafSubSub);
      }
      else {
        ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS", 22, "ISN");
        conTree.addChildLast(conTree.getRoot(), leaf);
      }
      ConditionLeafNode leaf = new ConditionLeafNode("CANCELLED", 22, "=");
      leaf.setString("F");
      conTree.addChildLast(conTree.getRoot(), leaf);
      leaf = new ConditionLeafNode("SUSPENDED", 22, "=");
      leaf.setString("F");
      conTree.addChildLast(conTree.getRoot(), leaf);
      // An empty or null vendor list adds no vendor filter, so all vendors are counted.
      if (venderIds != null && venderIds.length > 0) {
        // 参数组建时的'或'操作
        ConditionJointNode leafSub = new ConditionJointNode("OR");
        conTree.addChildLast(conTree.getRoot(), leafSub);

        // 子结点全为叶节点
        for (int k = 0; k < venderIds.length; k++) {
          leaf = new ConditionLeafNode("VENDER_ID", 1, "=");
          leaf.setNumber(venderIds[k]);
          conTree.addChildLast(leafSub, leaf);
        }
      }

      HashMap param = new HashMap();
      param.put("filter", conTree);
      ProvideHelper.composeSql(namedStatement,
          "SELECT COUNT(*) AS CNT FROM PUI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM)",
          "A.UNIT_ID = :UNIT_ID", "", "", "", param, null);
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      ResultSet rs = namedStatement.executeQuery();
      if (rs.next()) {
        itemCountHolder.value = rs.getInt("CNT");
      }
      else {
        itemCountHolder.value = 0;
      }

      namedStatement.close();

      // The marshalled filter is returned so the caller can open the same list; errors return
      // false without a message.
      entitiesHolder.value = new String(conTree.marshal());

      return true;
    }
    catch (Exception ex) {
      return false;
    }
  }

}
