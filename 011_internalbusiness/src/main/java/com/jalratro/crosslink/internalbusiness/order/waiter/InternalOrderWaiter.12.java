package com.jalratro.crosslink.internalbusiness.order.waiter;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.monitor.homeintf.TdfEventHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.waiterutil.DocumentCalculator;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class InternalOrderWaiter implements InternalOrderHome {

    /**
     * Undoes a receipt on an internal order and its contract, re-registers pending stock for
     * transfer orders and writes the receive quantities from data back to the lines. On any
     * failure errMesg is filled, the transaction is marked for rollback and false is returned.
     */
    public boolean reverseReceive(Object key, Object data, VariantHolder<String> errMesg) {

        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String iboNum = (String) ((Object[]) key)[1];
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // This no-op update both locks the order row and checks it is not suspended; zero rows
            // means a missing or suspended order, which cannot be reversed.
            stmt.prepare("UPDATE IBO SET SUSPENDED = SUSPENDED "
                         + "WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM "
                         + "AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("IBO_NUM", iboNum);
            stmt.setString("SUSPENDED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_REVERSE_RECEIVE"),
                        DataModel.getDefault().getCaption("IBO"), iboNum));
            }
            stmt.prepare("SELECT A.IBC_NUM, A.IBO_KIND, A.BXI_ENABLED, " +
                         "A.RCV_WAREH_ID, A.PROGRESS FROM (IBO A INNER JOIN IBC B " +
                         "ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
                         " WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("IBO_NUM", iboNum);
            ResultSet rs = stmt.executeQuery();
            // The row is assumed to exist because the update above just matched it, so next() is
            // not checked.
            rs.next();
            boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            String ibcNum = rs.getString("IBC_NUM");
            BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
            String iboKind = rs.getString("IBO_KIND");
            String progress = rs.getString("PROGRESS");
            // With no receiving warehouse the unit itself stands in, so later stock and box calls
            // always get a non-null warehouse.
            if (rcvWarehId == null) {
                rcvWarehId = unitId;
            }
            rs.close();

            SysParameterHome sysHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
            boolean isSdmr = BoolStr.getBoolean(sysHome.getValue("INTERNAL_ORDER_SDMR_ENABLED"));

            // Only received orders (RD) can be reversed, or DD orders when the
            // INTERNAL_ORDER_SDMR_ENABLED parameter is on.
            if (!progress.equals("RD") && !(isSdmr && progress.equals("DD"))) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_RECEIVE"),
                                                                DataModel.getDefault().getCaption("IBO"), iboNum));
            }
            // Progress is set to RG before the contract is reversed, so the contract sees the
            // order already back in receiving.
            stmt.prepare(
                    "UPDATE IBO SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND IBO_NUM = :IBO_NUM ");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("IBO_NUM", iboNum);
            stmt.setString("NEW_PROGRESS", "RG");
            stmt.executeUpdate();
            //合同 取消验收
            InternalContractHome ibcHome = (InternalContractHome) WaiterFactory.getWaiter(
                    InternalContractHome.class);
            Object[] ibcParam = new Object[] {unitId, ibcNum};
            if (!ibcHome.reverseReceive(ibcParam, data, errMesg)) {
                throw new Exception( (String)errMesg.value);
            }
            //已收货时 取消计量
            RecordSet ibo_dtl = new RecordSet();
            RecordSet dstData = new RecordSet();
            // For an RD order, only lines whose ordered quantity differs from the received
            // quantity are sent to re-measurement; a null received quantity counts as 0, so
            // ordered 10 and received 7 sends 3.
            if (progress.equals("RD")) {
                ibo_dtl = new RecordSet();
                stmt.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, (A.QTY - $IIF$(A.RCV_QTY IS " +
                             "NULL, 0, A.RCV_QTY)) AS QTY FROM ((IBO_DTL A INNER JOIN " +
                             "PRODUCT B ON (A.PROD_ID = B.PROD_ID))INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                             "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM AND (A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) <> 0");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("IBO_NUM", iboNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), ibo_dtl);

                stmt.prepare(
                        "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, " +
                        "A.EGN_STR, A.SAT_ID, A.UNIT_QTY, (A.BOX - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX)) AS QTY " + "FROM IBO_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) " +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM AND (A.BOX - $IIF$(A.RCV_BOX IS NULL, 0, A.RCV_BOX)) <> 0");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("IBO_NUM", iboNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), dstData);
                // Box rows in dstData go along, but measurement is posted only when at least one
                // detail line differs.
                if (ibo_dtl.recordCount() > 0) {
                    if (!ibcHome.postAdmeasure(ibcParam, new RecordSet[] {ibo_dtl, dstData}, false, false, true, errMesg)) {
                        throw new Exception( (String) errMesg.value);
                    }
                }
            }
            // Transfer orders (kind T) put the delivered goods back as pending stock at the
            // receiving warehouse, by box assortment when boxes are enabled, otherwise by product
            // line.
            if (iboKind.equals("T")) {
                if (bxiEnabled) {
                    stmt.prepare(
                            "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, " +
                            "A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.DELIV_BOX AS QTY " +
                            "FROM IBO_BXI A INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) " +
                            "WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM");
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("IBO_NUM", iboNum);
                    // dstData may still hold the RD-branch rows here, since the result set is
                    // loaded into the same record set.
                    RecordSetHelper.loadFromResultSet(stmt.executeQuery(), dstData);
                    AssortedStockHome astHome = (AssortedStockHome)WaiterFactory.getWaiter(AssortedStockHome.class);
                    if (!astHome.registerPending(rcvWarehId,
                                                 "IT",
                                                 "IBO",
                                                 unitId, iboNum, dstData,false, errMesg)) {
                        throw new Exception( (String) errMesg.value);
                    }
                } else {
                    ibo_dtl = new RecordSet();
                    stmt.prepare(
                            "SELECT A.PROD_ID, C.STK_ADOPTED, A.DELIV_QTY AS QTY " +
                            "FROM ((IBO_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = " +
                            "B.PROD_ID)) INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = " +
                            "C.PROD_CLS_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.IBO_NUM = :IBO_NUM ");
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("IBO_NUM", iboNum);
                    RecordSetHelper.loadFromResultSet(stmt.executeQuery(), ibo_dtl);
                    StockHome stockHome = (StockHome)WaiterFactory.getWaiter(StockHome.class);
                    if (!stockHome.registerPending(rcvWarehId,
                                                   "IT",
                                                   "IBO",
                                                   unitId, iboNum, ibo_dtl,false, errMesg)) {
                        throw new Exception( (String) errMesg.value);
                    }
                }
            }

            // data must be a RecordSet array of at least three: received lines, received boxes and
            // pallet summary, in that order.
            RecordSet ibo_dtl_rece = ((RecordSet[]) data)[0]; //收货明细
            RecordSet ibo_bxi_rece = ((RecordSet[]) data)[1]; //箱明细
            RecordSet box = ((RecordSet[]) data)[2]; //托盘汇总
            //托盘关联
            BoxHome boxHome = (BoxHome) WaiterFactory.
                              getWaiter(BoxHome.class);
            int i;
            // Always true after the fallback above, so every pallet in the summary is attached to
            // the order.
            if (rcvWarehId != null) {
                for (i = 0; i < box.recordCount(); i++) {
                    String box_code = box.getRecord(i).getField("BOX_CODE").
                                      getString();
                    if (!boxHome.attach(box_code, "IBO",
                                        unitId, iboNum, rcvWarehId,
                                        "IT", false, errMesg)) {
                        throw new Exception( (String) errMesg.value);
                    }
                }
            }
            //回写收货数量并汇总
            ResolveHelper resolver = new ResolveHelper();
            HashMap fieldMap = new HashMap();
            resolver.db = TxUnit.getConnection();
            resolver.table = "IBO_DTL";
            HashMap keyValues = new HashMap();
            keyValues.put("UNIT_ID", unitId);
            keyValues.put("IBO_NUM", iboNum);
            resolver.foreignKeyValues = keyValues;
            resolver.map = fieldMap;
            fieldMap.put("RCV_QTY", "QTY");
            fieldMap.put("RCV_VAL", "VAL");
            fieldMap.put("RCV_TAX", "TAX");
            fieldMap.put("RCV_MKV", "MKV");
            resolver.fillIn(ibo_dtl_rece, new String[] {"QTY", "VAL", "TAX", "MKV"}, null);
            fieldMap.clear();
            ResolveHelper.Aggregate[] aggregates = new ResolveHelper.Aggregate[4];
            aggregates[0] = new ResolveHelper.Aggregate(0, "RCV_QTY", "TTL_RCV_QTY");
            aggregates[1] = new ResolveHelper.Aggregate(0, "RCV_VAL", "TTL_RCV_VAL");
            aggregates[2] = new ResolveHelper.Aggregate(0, "RCV_TAX", "TTL_RCV_TAX");
            aggregates[3] = new ResolveHelper.Aggregate(0, "RCV_MKV", "TTL_RCV_MKV");
            resolver.aggregate(aggregates, "IBO");
            // The received weight total is recomputed from RCV_QTY after the line quantities are
            // rewritten.
            DocumentCalculator.weigh(TxUnit.getConnection(), "IBO",
                                     "IBO_DTL",
                                     new String[] {"UNIT_ID",
                                     "IBO_NUM"},
                                     new Object[] {unitId, iboNum},
                                     "TTL_RCV_WGT", "RCV_QTY");
            // Box receive counts are written and totalled only for box-enabled orders;
            // ibo_bxi_rece is otherwise unused.
            if (bxiEnabled) {
                resolver.table = "IBO_BXI";
                fieldMap.put("RCV_BOX", "QTY");
                resolver.fillIn(ibo_bxi_rece, new String[] {"QTY"}, null);
                fieldMap.clear();
                ResolveHelper.Aggregate[] boxAggregates = new ResolveHelper.Aggregate[1];
                boxAggregates[0] = new ResolveHelper.Aggregate(0, "RCV_BOX", "TTL_RCV_BOX");
                resolver.aggregate(boxAggregates, "IBO");
            }

            // The transfer event is removed only when a received transfer order is reversed.
            if (iboKind.equals("T") && progress.equals("RD")) {
                TdfEventHome tdfHome = (TdfEventHome)WaiterFactory.getWaiter(TdfEventHome.class);
                Object[] param = new Object[] {unitId,"IBO",
                                 iboNum, unitId,"IBO",iboNum};
               if (!tdfHome.deregister(param, errMesg)) {
                    throw new Exception( (String) errMesg.value);
                }
           }
           //状态不是待接收时 ，出库调拨单取消接收后 删除待计量信息
           if (iboKind.equals("T")) {
               // Here progress can only be DD (the check above lets nothing else through), so
               // pending measurement on the contract is stopped and the receiving task is removed.
               if (!progress.equals("RD")) {
                   if (!ibcHome.stopAdmeasure(new Object[] {unitId,ibcNum}, true, errMesg)) {
                       throw new Exception((String)errMesg.value);
                   }
                   deregisterReceivingTask(key);
               }
           }
            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMesg);
            TxUnit.setRollback();
            return false;
        }
    }

  public boolean enquireTodo(Object param, String todoType, BigDecimal[] warehIds, VariantHolder<Integer> count, VariantHolder<String> filter, VariantHolder<String> errMesg) {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[])param) [1];
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      ConditionTree ct = new ConditionTree();
      ct.setRoot(new ConditionJointNode("AND"));
      // Types ending in TO_CONFIRM match progress PG, types ending in TO_CHECK match CN; any other
      // type matches orders whose progress is empty.
      if (todoType.endsWith("TO_CONFIRM")) {
        ConditionLeafNode cln = new ConditionLeafNode("PROGRESS", 22, "=");
        cln.setString("PG");
        ct.addChildLast(ct.getRoot(), cln);

      }
      else if (todoType.endsWith("TO_CHECK")) {
        ConditionLeafNode cln = new ConditionLeafNode("PROGRESS", 22, "=");
        cln.setString("CN");
        ct.addChildLast(ct.getRoot(), cln);

      }
      else {
        ConditionLeafNode cln = new ConditionLeafNode("PROGRESS",
            22, "ISN");
        ct.addChildLast(ct.getRoot(), cln);
      }
      ConditionLeafNode cln = new ConditionLeafNode("CANCELLED",
          22, "=");
      cln.setString("F");
      ct.addChildLast(ct.getRoot(), cln);
      cln = new ConditionLeafNode("SUSPENDED",
                                         22,
                                         "=");
      cln.setString("F");
      ct.addChildLast(ct.getRoot(), cln);

      // The warehouse ids are ORed together under the AND root; with a null or empty array there
      // is no warehouse limit.
      if( warehIds != null && warehIds.length > 0 ){
        ConditionJointNode orNode = new ConditionJointNode("OR");
        ct.addChildLast(ct.getRoot(), orNode);
        for(int i=0; i<warehIds.length; i++){
          ConditionLeafNode clnWarehId = new ConditionLeafNode("RCV_WAREH_ID",
                  1, "=");
          clnWarehId.setNumber(warehIds[i]);
          ct.addChildLast(orNode, clnWarehId);
        }
      }

      SysParameterHome psHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
      Integer days = 3; //默认为3天
      try {
          PatternedCodeTable pct = new PatternedCodeTable( psHome.getValue("TODO_TRACE_DAYS"));
          days = new Integer(pct.get(new String[] { "IBO" }, null));
      } catch (Exception e) {
          //ingnore it!
          //因为参数没有，或者配置的不正确，使用默认值
        }
      Date now = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();
      Calendar cal = Calendar.getInstance();
      cal.setTime(now);
      // With days 3 and now on the 10th, only orders dated after the 7th are counted.
      cal.add(Calendar.DATE, -days);
      Date startDate = cal.getTime();
      ConditionLeafNode clnDate = new ConditionLeafNode("DOC_DATE",11, ">");
      clnDate.setDate(startDate);
      ct.addChildLast(ct.getRoot(), clnDate);

      HashMap params  = new HashMap(  );
      params.put( "filter",  ct );
      ProvideHelper.composeSql( stmt, "SELECT COUNT(*) AS CNT FROM IBO", "UNIT_ID = :UNIT_ID", "",
                                "", "", params, null );
      stmt.setBigDecimal( "UNIT_ID", unitId );
      ResultSet rs = stmt.executeQuery();
      if (rs.next()) {
        count.value = rs.getInt("CNT");
      }
      else {
        count.value = 0;
      }
      stmt.close();
      // The marshalled condition tree is returned so a caller can list the same orders; it holds
      // no UNIT_ID clause, which is added to the SQL separately.
      filter.value = new String(ct.marshal());
      return true;
    }
    catch (Exception ex) {

      return false;
    }
  }
}
