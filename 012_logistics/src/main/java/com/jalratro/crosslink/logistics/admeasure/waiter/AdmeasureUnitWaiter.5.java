package com.jalratro.crosslink.logistics.admeasure.waiter;

import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.crosslink.logistics.admeasure.homeintf.AdmeasureUnitHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesOrderHome;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class AdmeasureUnitWaiter implements AdmeasureUnitHome {

  /**
   * 查询本单位未作废的流转单据
   * @param filter Object
   * @param result VariantHolder
   * @param error VariantHolder
   * @throws RemoteException
   * @return boolean
   */
  public boolean listJob(Object filter, VariantHolder<Object> result,
                         VariantHolder<String> error) throws RemoteException {
    try {
    
      RecordSet r = (RecordSet) result.value;
      java.util.Map map = new java.util.HashMap();

      // Maps the result column names a filter may use to the qualified columns of the outer query,
      // so filter conditions resolve against the aliased joins.
      map.put("DOC_TYPE", "A.DOC_TYPE");
      map.put("DOC_NUM", "A.DOC_NUM");
      map.put("BXI_ENABLED", "A.BXI_ENABLED");
      map.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
      map.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");
      map.put("RCV_UNIT_NUM", "B.UNIT_NUM");
      map.put("RCV_UNIT_NAME", "C.UNIT_NAME");
      map.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
      map.put("RCV_WAREH_NUM", "D.UNIT_NUM");
      map.put("RCV_WAREH_NAME", "E.UNIT_NAME");
      map.put("JOB_DOC_TYPE", "A.JOB_DOC_TYPE");
      map.put("JOB_DOC_NUM", "A.JOB_DOC_NUM");
      map.put("REMARKS", "A.REMARKS");
      map.put("PROGRESS", "A.PROGRESS");
      map.put("DOC_DATE", "A.DOC_DATE");
      map.put("IS_SPOT", "A.IS_SPOT");

      NamedStatement ns;
      ns = new NamedStatement(TxUnit.getConnection());

      // The owner unit comes from the session context, not from the filter, so a caller cannot
      // list another unit's documents.
      BigDecimal unitId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");

      // The inner UNION ALL merges sales order flows (SLO/SLC) and internal order flows (IBO/IBC)
      // into one shape, so the outer joins and the column map apply to both kinds alike.
      ProvideHelper.composeSql(ns,

                               //合并查询销售订单和内部订单的流转单据
                               new StringBuilder(
          "SELECT A.DOC_TYPE, A.DOC_NUM, A.DOC_DATE, A.TTL_QTY, A.TTL_VAL, A.RCV_UNIT_ID, A.RCV_FSCL_UNIT_ID," ).
          append(
              " B.UNIT_NUM AS RCV_UNIT_NUM, C.UNIT_NAME AS RCV_UNIT_NAME, A.RCV_WAREH_ID, D.UNIT_NUM AS RCV_WAREH_NUM, E.UNIT_NAME AS RCV_WAREH_NAME, A.JOB_DOC_TYPE, A.JOB_DOC_NUM, A.PROGRESS, A.REMARKS" ).
          append(" FROM $@ACCESS@((((($(").append(
              "SELECT 'SLO' AS JOB_DOC_TYPE, 'SLC' AS DOC_TYPE, D.SLC_NUM AS DOC_NUM, A.UNIT_ID, A.SLO_NUM AS JOB_DOC_NUM, B.DOC_DATE, C.IS_SPOT, C.BXI_ENABLED," ).
          append(
              " B.DELIV_WAREH_ID, C.VENDEE_ID AS RCV_UNIT_ID, C.TTL_QTY, C.TTL_VAL, B.RCV_WAREH_ID, C.VDE_FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID, B.OPR_ID, B.PROGRESS, B.CANCELLED, B.REMARKS" ).
          append(
              " FROM $@ACCESS@((($SLO A INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)$@ACCESS@)$").
          append(
              " LEFT OUTER JOIN SLC D ON (D.PSC_NUM = B.PSC_NUM )$@ACCESS@)$ LEFT OUTER JOIN PSC C ON (B.PSC_NUM = C.PSC_NUM)$@ACCESS@)$" ).
          append(" UNION ALL ").
          append(
              "SELECT 'IBO' AS JOB_DOC_TYPE, 'IBC' AS DOC_TYPE, A.IBC_NUM AS DOC_NUM," ).
          append(
              " A.UNIT_ID, A.IBO_NUM AS JOB_DOC_NUM, A.DOC_DATE, B." ).
          append(
              "IS_SPOT, B.BXI_ENABLED, A.DELIV_WAREH_ID, A.UNIT_ID AS RCV_UNIT_ID," ).
          append(
              " A.TTL_QTY, A.TTL_VAL, A.RCV_WAREH_ID, B.RCV_FSCL_UNIT_ID, A.OPR_ID, A.PROGRESS, A.CANCELLED, A.REMARKS" ).
          append(
              " FROM IBO A INNER JOIN IBC B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)").
          append(") A LEFT OUTER JOIN SYS_UNIT_OWNER B ON (A.RCV_UNIT_ID = B.UNIT_ID").
          append(" AND A.UNIT_ID = B.OWNER_ID)$@ACCESS@)$ ").
          append(
              "LEFT OUTER JOIN SYS_UNIT C ON (A.RCV_UNIT_ID = C.UNIT_ID)$@ACCESS@)$ ").
          append(
              "LEFT OUTER JOIN WAREH F ON (A.RCV_WAREH_ID = F.WAREH_ID)$@ACCESS@)$ ").
          append(
              "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (F.WAREH_ID = D.UNIT_ID AND F.OWNER_ID = D.OWNER_ID)$@ACCESS@)$ ").
          append(
              "LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_WAREH_ID = E.UNIT_ID)$@ACCESS@)$ ").
          toString(),
          "A.UNIT_ID = :UNIT_ID AND A.CANCELLED = :CANCELLED",
          "", "", "DOC_TYPE, DOC_NUM", filter, map);

      // Only documents of the session's owner unit that are not cancelled ('F') are listed; the
      // filter from the caller is added on top of this condition.
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setString("CANCELLED", "F");
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), r);

      ns.close();

      return true;

    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
    }
    return false;
  }



  /**
   * 针对单据计量
   * @param param Object
   * @param result VariantHolder
   * @param error VariantHolder
   * @throws RemoteException
   * @return boolean
   */
  public boolean flushJob(Object param, VariantHolder<Object> result,
                          VariantHolder<String> error) throws RemoteException {
    boolean result_value = false;
    SysUserPaHome sysUserPaHome = null;
    boolean isSysUserPass = false;
    try {

      RecordSet dataRs = (RecordSet) param;

      //取得Home接口
      sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(
          SysUserPaHome.class);

      // The caller needs either the document or the product admeasure right; only when both checks
      // fail is the error text from the last check raised.
      if (!sysUserPaHome.validate(null, "DOCUMENT_ADMEASURE",
                                  Global.UNKNOWN_ID, error)
          && !sysUserPaHome.validate(null, "PRODUCT_ADMEASURE",
              Global.UNKNOWN_ID, error)) {
        throw new Exception(error.value);
      }

      // Record whether a passkey was already held before granting one, so the finally block does
      // not take away a passkey the caller owns.
      isSysUserPass = sysUserPaHome.hasPasskey();
      sysUserPaHome.grantPasskey();

      // Each row is handled in turn; a row whose JOB_DOC_TYPE is neither SLO nor IBO is skipped
      // without error.
      for (int i = 0; i < dataRs.recordCount(); i++) {

        //单条流转数据
        Record unitRc = dataRs.getRecord(i);

        BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().
            getContext().getTopic("OWNER_ID");
        //取流转单据类型
        String jobDocType = unitRc.getField("JOB_DOC_TYPE").getString();
        //取流转单据单号
        String jobDocNum = unitRc.getField("JOB_DOC_NUM").getString();

        // Orders are looked up by owner unit and flow document number; the same key is passed to
        // modify so the same order is saved back.
        Object uKey[] = new Object[] {
            ownerId,
            jobDocNum};
        VariantHolder rsHolder = new VariantHolder();
        // The get call fills the holder with the order's record sets; only index 0, the header, is
        // changed, so the detail deltas below stay empty.
        RecordSet rs[] = new RecordSet[3];
        rs[0] = new RecordSet();
        rsHolder.value=  rs;

        if (jobDocType.equals("SLO")) {
          //SalesOrderHome 查询销售出库备货单 修改销售出库备货单
          SalesOrderHome orderHome = (SalesOrderHome) WaiterFactory.getWaiter(
              SalesOrderHome.class);

          if (!orderHome.get(uKey, rsHolder, error)) {
            throw new Exception(error.value);
          }

          rs = (RecordSet[]) rsHolder.value;
          Map iMap = new HashMap();

          iMap.put("TTL_QTY", null);
          iMap.put("TTL_VAL", null);
          iMap.put("TTL_BOX", null);
          iMap.put("TTL_TAX", null);
          iMap.put("TTL_MKV", null);
          iMap.put("DOC_DATE", null);

          //给销售出库备货单主类赋值
          rs[0].getRecord(0).copyFrom(unitRc, iMap);


          DeltaRecordSet deltaRs = new DeltaRecordSet();
          // The delta holds only the changed header fields; the two empty deltas keep the detail
          // sets unchanged on modify.
          RecordSetHelper.saveToDeltaRecordSet(rs[0], deltaRs);
          DeltaRecordSet delta[] = new DeltaRecordSet[] {
              deltaRs,
              new DeltaRecordSet(),
              new DeltaRecordSet()};
          VariantHolder<Object> keyHolder = new VariantHolder<Object>();
          VariantHolder param_bHolder = new VariantHolder();
          keyHolder.value = uKey;

          //重新保存销售出库备货单
          if (!orderHome.modify(uKey, delta, keyHolder, param_bHolder, error)) {
            throw new Exception(error.value);
          }
        }
        else if (jobDocType.equals("IBO")) { //IBC内部采购入库备货单（调入）
          //InternalOrderHome 查询内部销售出库备货单 修改内部销售出库备货单
          InternalOrderHome orderHome = (InternalOrderHome) WaiterFactory.
              getWaiter(InternalOrderHome.class);

          if (!orderHome.get(uKey, rsHolder, error)) {
            throw new Exception(error.value);
          }

          rs = (RecordSet[]) rsHolder.value;
          Map iMap = new HashMap();

          iMap.put("TTL_QTY", null);
          iMap.put("TTL_VAL", null);
          iMap.put("TTL_BOX", null);
          iMap.put("TTL_TAX", null);
          iMap.put("TTL_MKV", null);
          iMap.put("DOC_DATE", null);

          // The IBO branch copies every field of the flow row (null map), so the totals and date
          // listed in iMap just above are also overwritten here, unlike the SLO branch.
          rs[0].getRecord(0).copyFrom(unitRc, null);

          DeltaRecordSet deltaRs = new DeltaRecordSet();
          RecordSetHelper.saveToDeltaRecordSet(rs[0], deltaRs);
          DeltaRecordSet delta[] = new DeltaRecordSet[] {
              deltaRs,
              new DeltaRecordSet(),
              new DeltaRecordSet()};
          VariantHolder<Object> keyHolder = new VariantHolder<Object>();
          keyHolder.value = uKey;

          if (!orderHome.modify(uKey, delta, keyHolder, new VariantHolder(), error)) {
            throw new Exception(error.value);
          }
        }
      }

      result_value = true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      // Any failure marks the whole transaction for rollback, so orders already modified earlier
      // in the loop are undone together with the failing one.
      TxUnit.setRollback();
    }
    finally {
      // Revoke only a passkey this method granted; if the caller already held one on entry, it
      // stays in place for the caller.
      if (!isSysUserPass) {
        sysUserPaHome.revokePasskey();
      }

    }
    return result_value;
  }

  /**
   * 根据入参筛选商品库存信息
   * @param unitId BigDecimal
   * @param docNum Object[][]
   * @param prodId Object
   * @param result VariantHolder
   * @param error VariantHolder
   * @return boolean
   */
  public boolean listJobStock(BigDecimal unitId,
			Object[][] docNum, Object prodId, VariantHolder<Object> result,
			VariantHolder<String> error) {
    // A non-empty document list selects stock by document; a null or empty list falls back to
    // grouping by product class with an unknown class id.
    if(docNum!=null&&docNum.length!=0){
    	return listJobStock(unitId, docNum, null, prodId, result, error);
    }
    // 默认按商品分类
    return listJobStockByProductClass(unitId, Global.UNKNOWN_ID, null, prodId,result, error);   
  }

}
