package com.jalratro.crosslink.retail.order.waiter;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome;
import com.jalratro.crosslink.retail.order.homeintf.CustomerOrderHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class CustomerDeliveryOrderWaiter
    implements com.jalratro.crosslink.retail.order.homeintf.CustomerDeliveryOrderHome {

   @Override
  public boolean modify(Object key, Object resolving,
                        VariantHolder<Object> keyUpdate,
                        VariantHolder<Object> resolvingUpdate,
                        VariantHolder<String> errorHolder) {
    try {
      DeltaRecordSet headerDrs = ((DeltaRecordSet[]) resolving)[0];
      DeltaRecordSet detailDrs = ((DeltaRecordSet[]) resolving)[1];
      // The third set, CDO_UID, is optional. Callers may pass only the header and detail sets.
      DeltaRecordSet uidDrs = ((DeltaRecordSet[]) resolving).length >= 3
      ? ((DeltaRecordSet[]) resolving)[2] : null;

      //1、参数检查

      if (headerDrs.recordCount() != 1 ||
          headerDrs.getState(0) != 2) {
        throw new IllegalArgumentException();
      }

      //2、权限检查*************************************************************
      SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(
          SysUserPaHome.class);
      if (!sysUserPa.validate(null,
                              "CUSTOMER_DELIVERY_ORDER_MODIFY",
                              headerDrs.getNewRecord(0).getField(
          "DELIV_WAREH_ID").getNumber(),
                              errorHolder)) {
        throw new Exception( (String) errorHolder.value);
      }
      //4、关联客户订单是否需要重新测量**********************************************

      //4.1 得到原单单号、现单单号
      String old_cuo_num = headerDrs.getOldRecord(0).getField("CUO_NUM").
          getString();
      String the_cuo_num = headerDrs.getNewRecord(0).getField("CUO_NUM").
          getString();

      //5、修改业务单据固有检查*********************************************************************
      //获取CDO_NUM值，并加锁
      ResolveHelper helper = new ResolveHelper();

      helper.db = TxUnit.getConnection();

      //处理主键修改情况
      if (keyUpdate.value == null) {
        keyUpdate.value = key;
      }
      else {
        String the_cdo_num = (String) keyUpdate.value;

        //改变了
        if (! ( (String) key).equals(the_cdo_num)) {
          helper.table = "CDO";
          helper.childTables = new String[] {
              "CDO_DTL", "CDO_UID"};
          helper.changeKey(key, keyUpdate.value);
          helper.childTables = null;
        }
      }

      // From here on the_cdo_num is the current key, whether it was renamed or kept. The lock, the
      // header foreign key and the reply all rely on it.
      String the_cdo_num = (String) keyUpdate.value;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // The no-op UPDATE takes a row lock on the CDO and checks its state in one statement: it
      // matches only while the order is in progress ("PG") and neither suspended nor cancelled. A
      // count other than 1 means the order is missing, already confirmed, suspended or cancelled,
      // so the modify is refused.
      ns.prepare(
          "UPDATE CDO SET PROGRESS = PROGRESS WHERE CDO_NUM = :CDO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");
      ns.setString("CDO_NUM", the_cdo_num);
      ns.setString("PROGRESS", "PG");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");

      if (ns.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
            DataModel.getDefault().getCaption("CDO"),
            the_cdo_num));
      }//for lock CDO, then can read CDO_NUM to fill other table!!!

      //8、获取时间*************************************************************

      SysInformationHome sysInfo = (SysInformationHome) WaiterFactory.
          getWaiter(SysInformationHome.class);

      Date now = sysInfo.now();

      //9、单据头赋值***********************************************************

      if (headerDrs.getNewRecord(0).getField("DOC_DATE").isNull()) {
        headerDrs.getNewRecord(0).getField("DOC_DATE").setDate(now);
      }

      // The operator fields and the status are always overwritten from the session. Whatever the
      // client sent for OPR_* or PROGRESS/SUSPENDED is ignored, and the order stays in "PG".
      headerDrs.getNewRecord(0).getField("OPR_ID").setNumber(
          (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
          "USER_ID"));
      headerDrs.getNewRecord(0).getField("OPR_NUM").setString(
          (String) WaiterFactory.getSession().getContext().getTopic(
          "USER_NUMBER"));
      headerDrs.getNewRecord(0).getField("OPR_NAME").setString(
          (String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      headerDrs.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
      headerDrs.getNewRecord(0).getField("PROGRESS").setString(
          "PG");
      headerDrs.getNewRecord(0).getField("SUSPENDED").setString("F");

      //10、更新单据头*********************************************************

      helper.table = "CDO";
      helper.option = 1;
      // The header save gets the CDO_NUM foreign key value. This way a renamed key is written into
      // the saved row, not the key the client sent.
      HashMap foreignKey = new HashMap();
      foreignKey.put("CDO_NUM", the_cdo_num);
      helper.foreignKeyValues = foreignKey;
      helper.save(headerDrs);

      //11、更新CDO_DTL表、全局表CDO_UID ********************************************************

      //11.1 存储明细表CDO_DTL记录
      if (detailDrs.recordCount() > 0) {
        helper.table = "CDO_DTL";
        //设置监听器
        helper.listener = new AdjustAdapter("CDO_DTL", the_cuo_num);
        helper.save(detailDrs);

        //计算总数量、总金额
        Object[] values = helper.aggregate(new ResolveHelper.Aggregate[] {
                                           new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY"),
                                           new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL")}, "CDO");
        // The header was checked above to hold exactly one record. The totals written here are the
        // QTY and VAL sums of CDO_DTL for this CDO, as returned by aggregate. They land in the
        // header record that goes back to the caller after the save, not in the saved row.
        if (headerDrs.recordCount() == 1) {
          headerDrs.getNewRecord(0).getField("TTL_QTY").setNumber( (BigDecimal)
              values[0]);
          headerDrs.getNewRecord(0).getField("TTL_VAL").setNumber( (BigDecimal)
              values[1]);
        }
      }
      // This is reset even when no details were saved, so a listener left from one table never
      // applies to the next table's save.
      helper.listener = null;

      if (uidDrs != null && uidDrs.recordCount() > 0) {
        helper.table = "CDO_UID";
        helper.save(uidDrs);
      }

      //12、重新测量关联客户订单******************************************************************

      if (!old_cuo_num.equals(the_cuo_num)) {
        CustomerOrderHome cuo = (CustomerOrderHome) WaiterFactory.getWaiter(
            CustomerOrderHome.class);

        ns.prepare("SELECT PROGRESS FROM CUO WHERE CUO_NUM = :CUO_NUM");

        if (old_cuo_num.length() > 0) {
          ns.setString("CUO_NUM", old_cuo_num);

          ResultSet rs = ns.executeQuery();
          rs.next();
          String progress = rs.getString("PROGRESS");
          rs.close();

          if (progress.equals("SB")) {
            if (!cuo.startAdmeasure(old_cuo_num, errorHolder)) {
              throw new Exception( (String) errorHolder.value);
            }
          }
        }

        if (the_cuo_num.length() > 0) {
          ns.setString("CUO_NUM", the_cuo_num);
          ResultSet rs = ns.executeQuery();
          rs.next();
          String progress = rs.getString("PROGRESS");
          rs.close();

          if (progress.equals("SB")) {
            if (!cuo.startAdmeasure(the_cuo_num, errorHolder)) {
              throw new Exception( (String) errorHolder.value);
            }
          }
        }
      }

      //13、返回处理结果_______________________________________________________

      DeltaRecordSet[] modifiedDrs = new DeltaRecordSet[] {
          new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};

      RecordSetHelper.saveToDeltaRecordSet(headerDrs, modifiedDrs[0]);
      RecordSetHelper.saveToDeltaRecordSet(detailDrs, modifiedDrs[1]);

      if (uidDrs != null) {
        RecordSetHelper.saveToDeltaRecordSet(uidDrs, modifiedDrs[2]);
      }

      resolvingUpdate.value = modifiedDrs;

      ns.close();

      return true;
    }
    catch (Exception ex) {
      // Every failure is reported through errorHolder and marks the transaction for rollback.
      // Nothing is re-thrown, so callers must check the boolean.
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }


  @Override
  public boolean remove(Object key, VariantHolder<String> errorHolder) {
    try {
      //1、参数接收、变量定义****************************************************
      String the_cdo_num = (String) key;//单据号

      //2、安全性检查***********************************************************

      //2.1 权限检查
      SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(
          SysUserPaHome.class);

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // The remove rule is looser than the modify rule: both "PG" and "CN" orders may be deleted,
      // as long as they are not suspended or cancelled. The no-op SET still locks the row before
      // the later reads.
      ns.prepare(
          "UPDATE CDO SET PROGRESS = PROGRESS WHERE CDO_NUM = :CDO_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");
      ns.setString("CDO_NUM", the_cdo_num);
      ns.setString("PROG_1", "PG");
      ns.setString("PROG_2", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");

      if (ns.executeUpdate() != 1) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
            DataModel.getDefault().getCaption("CDO"),
            the_cdo_num));
      }
      //2.2 读取送货仓库编号
      ns.prepare("SELECT A.DELIV_WAREH_ID FROM CDO A WHERE A.CDO_NUM = :CDO_NUM");
      ns.setString("CDO_NUM", the_cdo_num);

      ResultSet rs = ns.executeQuery();
      rs.next();
      BigDecimal deliv_wareh_id = rs.getBigDecimal("DELIV_WAREH_ID");
      rs.close();

      if (!sysUserPa.validate(null,
                              "CUSTOMER_DELIVERY_ORDER_DELETE",
                              deliv_wareh_id,
                              errorHolder)) {
        throw new Exception( (String) errorHolder.value);
      }

      //4、删除固有检查*********************************************************

      ns.prepare("SELECT CUO_NUM FROM CDO WHERE CDO_NUM = :CDO_NUM");
      ns.setString("CDO_NUM", the_cdo_num);

      ResultSet rs1 = ns.executeQuery();
      String cuo_num = "";
      if (rs1.next()) {
        cuo_num = rs1.getString("CUO_NUM");
      }
      rs1.close();

      //6、删除单据***************************************************************

      //删除单据头及明细
      ResolveHelper helper = new ResolveHelper();

      helper.db = TxUnit.getConnection();
      helper.table = "CDO";
      helper.childTables = new String[] {
          "CDO_DTL", "CDO_UID"};
      helper.removeByKey(key);

      //7、处理关联客户订单**************************************************************
      CustomerOrderHome cuo = (CustomerOrderHome) WaiterFactory.getWaiter(
          CustomerOrderHome.class);

      // Removing the delivery order stops measurement of its customer order. If that fails, the
      // whole removal is rolled back through the catch block.
      if (cuo_num.length() > 0 && !cuo.stopAdmeasure(cuo_num, errorHolder)) {
        throw new Exception( (String) errorHolder.value);
      }

      //11、日志*****************************************************************
      Object[] Param = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          the_cdo_num};

      SysAuditHome sysAudit = (SysAuditHome) WaiterFactory.getWaiter(
          SysAuditHome.class);

      sysAudit.audit(null, "CUSTOMER_DELIVERY_ORDER_DELETE", Param);

      ns.close();

      return true;

    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);

      //发生异常，手工回滚事务
      TxUnit.setRollback();

      return false;
    }
  }


  @Override
  public boolean confirm(Object key, VariantHolder<Object> valueHolder,
                         VariantHolder<String> errorHolder) {
    try {
      //1、参数接收、变量定义****************************************************
      String the_cdo_num = (String) key;//单据号

      //2、安全性检查***********************************************************

      //2.1 权限检查
      SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(
          SysUserPaHome.class);

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // The state move PG to CN is made with a single conditional UPDATE, so two confirms racing
      // on one order cannot both succeed. The second one matches zero rows and fails.
      ns.prepare(
          "UPDATE CDO SET PROGRESS = :NEW_PROGRESS WHERE CDO_NUM = :CDO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");
      ns.setString("CDO_NUM", the_cdo_num);
      ns.setString("PROGRESS", "PG");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "CN");

      // Here a zero count is what fails. The key identifies at most one row, so this acts the same
      // as the != 1 test used elsewhere.
      if (ns.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
            DataModel.getDefault().getCaption("CDO"),
            the_cdo_num));
      }

      SysParameterHome sysParam = (SysParameterHome) WaiterFactory.getWaiter(
          SysParameterHome.class);

      String productGlobalEdition = sysParam.getValue("PRODUCT_GLOBAL_EDITION");

      // When a product global edition is set, any detail line whose product has that edition
      // blocks the confirm. An empty parameter skips this check.
      if(productGlobalEdition.length() > 0){
        ns.prepare("SELECT COUNT(*) AS CNT FROM CDO_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE A.CDO_NUM = :CDO_NUM AND B.EDITION = :EDITION");
        ns.setString("CDO_NUM", the_cdo_num);
        ns.setString("EDITION", productGlobalEdition);
        ResultSet rs = ns.executeQuery();
        if(rs.next() && rs.getInt("CNT") > 0){
          throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
                                                   DataModel.getDefault().getCaption("CDO"),
                                                   the_cdo_num));
        }
      }  

      //检查是否为零的明细行进行处理_____________________________________________

      PatternedCodeTable pcT = new PatternedCodeTable(sysParam.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"));

      boolean CLEAR_ZERO_DETAIL = BoolStr.getBoolean(pcT.get(new String[]{
          "CDO"}, null));

      //检查是否明细行为空的问题_________________________________________________
      PatternedCodeTable pcTE = new PatternedCodeTable(sysParam.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));

      boolean EMPTY_DETAIL_CHECK = BoolStr.getBoolean(pcTE.get(new String[]{
          "CDO"}, null));

      // The zero-quantity lines are deleted first, then the empty check runs. With both switches
      // on, an order made only of zero lines is cleaned and then refused as empty.
      if(CLEAR_ZERO_DETAIL){
        ns.prepare("DELETE FROM CDO_DTL WHERE CDO_NUM = :CDO_NUM AND QTY = 0");
        ns.setString("CDO_NUM", the_cdo_num);
        ns.executeUpdate();
      }

      if(EMPTY_DETAIL_CHECK){
        ns.prepare("SELECT COUNT(*) AS CNT FROM CDO_DTL WHERE CDO_NUM = :CDO_NUM");
        ns.setString("CDO_NUM", the_cdo_num);
        ResultSet rs = ns.executeQuery();
        if(!rs.next() || rs.getInt("CNT") == 0){
          errorHolder.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                                                   DataModel.getDefault().getCaption("CDO"),
                                                   the_cdo_num);
          throw new Exception( (String) errorHolder.value);
        }
        rs.close();
      }

      //3、权限检查*************************************************************

      //3.0 得到单据头行数据
      ns.prepare(
          "SELECT A.DELIV_WAREH_ID, A.PNT_PS, B.CUST_ID, B.CUST_OWNER_ID, B.CARD_NUM, B.SHOP_ID, A.TTL_VAL, $IIF$(C.REG_UNIT_ID IS NULL, C.OWNER_ID, C.REG_UNIT_ID) AS CUST_REG_UNIT_ID FROM (CDO A LEFT OUTER JOIN CUO B ON (A.CUO_NUM = B.CUO_NUM)) LEFT OUTER JOIN CUST C ON (B.CUST_ID = C.CUST_ID AND B.CUST_OWNER_ID = C.OWNER_ID) WHERE A.CDO_NUM = :CDO_NUM");
      ns.setString("CDO_NUM", the_cdo_num);
      ResultSet rs1 = ns.executeQuery();
      rs1.next();
      BigDecimal deliv_wareh_id = rs1.getBigDecimal("DELIV_WAREH_ID");
      rs1.close();

      if (!sysUserPa.validate(null,
                              "CUSTOMER_DELIVERY_ORDER_CONFIRM",
                              deliv_wareh_id,
                              errorHolder)) {
        throw new Exception( (String) errorHolder.value);
      }

      //仓库
      WarehouseHome warehHome = (WarehouseHome) WaiterFactory.getWaiter(
          WarehouseHome.class);
      VariantHolder warehHolder = new VariantHolder();
      warehHolder.value = new TransientRecordSet();
      if (!warehHome.get(deliv_wareh_id, warehHolder, errorHolder)) {
        throw new Exception( (String) errorHolder.value);
      }
      RecordSet warehRs = (RecordSet) warehHolder.value;
      //更新送货财务单位

      ns.prepare(
          "UPDATE CDO SET DELIV_FSCL_UNIT_ID = :DELIV_FSCL_UNIT_ID WHERE CDO_NUM = :CDO_NUM");
      ns.setString("CDO_NUM", the_cdo_num);
      ns.setBigDecimal("DELIV_FSCL_UNIT_ID", warehRs.getRecord(0).getField("FSCL_UNIT_ID").getNumber());
      ns.executeUpdate();

      ns.close();

      // Registered extensions run after all built-in changes and before the broadcast. An
      // exception there rolls the whole confirm back.
      WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName() + ".confirm", key);

      //广播消息*****************************************************************
      SysMessageHome sysMsg = (SysMessageHome) WaiterFactory.getWaiter(
          SysMessageHome.class);

      sysMsg.broadcast("CUSTOMER_DELIVERY_ORDER_CONFIRMED",
                       (BigDecimal) WaiterFactory.getSession().getContext().
                       getTopic("OWNER_ID"),
                       deliv_wareh_id,
                       new Object[] {
                       the_cdo_num},
                       "CDO_NUM=" + the_cdo_num);

      // A null valueHolder means the caller does not want the refreshed order. Otherwise the
      // result of the re-read becomes the return value.
      return valueHolder == null ? true :
          ((CustomerDeliveryOrderHome) WaiterFactory.getWaiter(CustomerDeliveryOrderHome.class)).
          get(key, valueHolder, errorHolder);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);

      //发生异常，手工回滚事务
      TxUnit.setRollback();

      return false;
    }
  }


  @Override
  public boolean redo(Object key, VariantHolder<Object> valueHolder,
                      VariantHolder<String> errorHolder) {
    try {
      //1、参数接收、变量定义****************************************************
      String the_cdo_num = (String) key;//单据号

      //2、安全性检查***********************************************************

      //2.1 权限检查
      SysUserPaHome sysUserPa = (SysUserPaHome) WaiterFactory.getWaiter(
          SysUserPaHome.class);

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // This is the reverse of confirm, CN back to PG, guarded the same way. Only a confirmed
      // order that is not suspended or cancelled can be redone.
      ns.prepare(
          "UPDATE CDO SET PROGRESS = :NEW_PROGRESS WHERE CDO_NUM = :CDO_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED ");
      ns.setString("CDO_NUM", the_cdo_num);
      ns.setString("PROGRESS", "CN");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "PG");

      if (ns.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
            DataModel.getDefault().getCaption("CDO"),
            the_cdo_num));
      }

      //2.2 读取送货仓库编号
      ns.prepare("SELECT A.DELIV_WAREH_ID FROM CDO A WHERE A.CDO_NUM = :CDO_NUM");
      ns.setString("CDO_NUM", the_cdo_num);

      ResultSet rs = ns.executeQuery();
      rs.next();
      BigDecimal deliv_wareh_id = rs.getBigDecimal("DELIV_WAREH_ID");
      rs.close();

      if (!sysUserPa.validate(null,
                              "CUSTOMER_DELIVERY_ORDER_REDO",
                              deliv_wareh_id,
                              errorHolder)) {
        throw new Exception( (String) errorHolder.value);
      }

      //修改后的检查*************************************************************
      WedgeManager.run(CustomerDeliveryOrderWaiter.class.getName() + ".redo", key);

      return valueHolder == null ? true :
          ((CustomerDeliveryOrderHome) WaiterFactory.getWaiter(CustomerDeliveryOrderHome.class)).
          get(key, valueHolder, errorHolder);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);

      //发生异常，手工回滚事务
      TxUnit.setRollback();

      return false;
    }
  }
}
