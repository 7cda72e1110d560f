package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationOrderHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class SalesReturnContractWaiter implements SalesReturnContractHome {

  /**
   * p_obj is an Object[] of {UNIT_ID as BigDecimal, SRC_NUM as String}.
   */
  public boolean detach(Object p_obj, VariantHolder<String> p_errMsg) {
    try{
      Object[] keyObject = (Object[]) p_obj;
      BigDecimal unitId = (BigDecimal) keyObject[0];
      String srcNum = (String) keyObject[1];
      NamedStatement namedStatement = new NamedStatement(TxUnit.
          getConnection());

      namedStatement.prepare(
          "SELECT A.RTC_NUM, B.VDE_INVD, B.PROGRESS, B.SRC_DOC_TYPE FROM SRC A INNER JOIN RTC B ON " +
          "(A.RTC_NUM = B.RTC_NUM) " +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("SRC_NUM", srcNum);
      ResultSet rs = namedStatement.executeQuery();
      // The result of next() is not checked, so a key with no joined RTC row fails on the first
      // getString and the transaction is rolled back.
      rs.next();
      String rtcNum = rs.getString("RTC_NUM");
      Boolean isVendeeInvoiced = BoolStr.getBoolean(rs.getString("VDE_INVD")); //是否已开票
      String rtcProgress = rs.getString("PROGRESS");
      String srcDocType = rs.getString("SRC_DOC_TYPE");
      rs.close();

      // Clears the link to the executing contract on the RTC joined to this SRC.
      namedStatement.prepare("UPDATE RTC SET END_RTC_NUM = NULL" + //清空执行合同号
                             " WHERE RTC_NUM = :RTC_NUM");
      namedStatement.setString("RTC_NUM", rtcNum);
      namedStatement.executeUpdate();
      namedStatement.close();

      // PR_FWDD is reset to 'F' unless the source document type is PRC, and a null type also
      // resets it.
      if(srcDocType == null || !srcDocType.equals("PRC")){
        namedStatement.prepare("UPDATE SRC SET PR_FWDD = :PR_FWDD" +
                               " WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM");
        namedStatement.setBigDecimal("UNIT_ID", unitId);
        namedStatement.setString("SRC_NUM", srcNum);
        namedStatement.setString("PR_FWDD", "F");
        namedStatement.executeUpdate();
        namedStatement.close();
      }
      // A receiving task is registered again only when the contract is at CK and not yet invoiced.
      // rtcProgress must be non-null here, or this line throws and the whole detach rolls back.
      if(!isVendeeInvoiced.booleanValue() && rtcProgress.equals("CK")) {
        registerReceivingTask(p_obj, Boolean.valueOf(false));
      }
      return true;
    }catch (Exception ex) {
      ExceptionFormat.format(ex, p_errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * p_obj is the RTC_NUM string. It is joined to its SRC to build the {UNIT_ID, SRC_NUM} key used
   * for uncheck.
   */
  public boolean vendeeUnchecked(Object p_obj, VariantHolder<String> p_errMsg) {
    try{
      String rtcNum = (String) p_obj;
      NamedStatement namedStatement = new NamedStatement(TxUnit.
          getConnection());
      namedStatement.prepare("SELECT  B.UNIT_ID, B.SRC_NUM, A.VENDER_ID, A.SRC_AUTO_CHK, A.PROGRESS, A.MULTI_IMPL, A.SRC_DOC_TYPE, A.SRC_DOC_NUM, A.SRC_DOC_UNIT_ID, A.IS_SR_ITMD, A.IS_PR_ITMD "+
                             "FROM (RTC A INNER JOIN SRC B ON (A.RTC_NUM = B.RTC_NUM)) " +
                             "WHERE A.RTC_NUM = :RTC_NUM");

      namedStatement.setString("RTC_NUM", rtcNum);
      ResultSet resultSet = namedStatement.executeQuery();
      resultSet.next();
      boolean autoCheck = BoolStr.getBoolean(resultSet.getString("SRC_AUTO_CHK"));
      String progress = resultSet.getString("PROGRESS");
      BigDecimal vendeeId = resultSet.getBigDecimal("VENDER_ID");
      BigDecimal unitId = resultSet.getBigDecimal("UNIT_ID");
      String num = resultSet.getString("SRC_NUM");
      String srcDocType = resultSet.getString("SRC_DOC_TYPE");
      String srcDocNum = resultSet.getString("SRC_DOC_NUM");
      BigDecimal srcDocUnitId=resultSet.getBigDecimal("SRC_DOC_UNIT_ID");
      resultSet.close();

      if(srcDocType!=null && srcDocUnitId!=null){
        // Delivery is checked off on the regulation order only when that order belongs to the
        // vendee, its type is RGO and the contract is at RK.
        if(srcDocUnitId.compareTo(vendeeId)==0 && srcDocType.equals("RGO") && progress.equals("RK")){
          //调用RegulationOrderWaiter做出货核销
          RegulationOrderHome home=(RegulationOrderHome)WaiterFactory.getWaiter(RegulationOrderHome.class);
          Object[] o_key=new Object[]{srcDocUnitId,srcDocNum};
          if(!home.deliveryUnitChecked(o_key,p_errMsg)){
            // On failure the callee has already filled p_errMsg. Rethrowing it routes through the
            // common handler, which marks the rollback.
            throw new Exception((String)p_errMsg.value);
          }
        }
      }

      Object[] o_keyObj=new Object[]{unitId,num};
      // A contract that was auto-checked is unchecked again, but only at RK. The home is fetched
      // through WaiterFactory rather than this, presumably so the call goes through the factory's
      // wrapping.
      if(autoCheck && progress.equals("RK")) {
        SalesReturnContractHome home = (SalesReturnContractHome)WaiterFactory.getWaiter(SalesReturnContractHome.class);
        if (!home.uncheck(o_keyObj, null, p_errMsg)) {
          throw new Exception((String)p_errMsg.value);
        }
      }

      return true;
    }catch (Exception ex) {
      ExceptionFormat.format(ex, p_errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean startReceive(Object p_obj, VariantHolder<String> p_errMsg) {
    try{
      Object[] keyObject = (Object[]) p_obj;
      BigDecimal unitId = (BigDecimal) keyObject[0];
      String srcNum = (String) keyObject[1];
      NamedStatement namedStatement = new NamedStatement(TxUnit.
          getConnection());
      namedStatement.prepare(
          "UPDATE SRC SET SUSPENDED = SUSPENDED " +
          "WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND " +
          "SUSPENDED = :SUSPENDED");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("SRC_NUM", srcNum);
      namedStatement.setString("SUSPENDED", "F");
      // Guard: the no-op UPDATE matches a row only when the SRC exists under this unit and
      // SUSPENDED is 'F'. Zero affected rows means missing or suspended, and receiving is refused
      // before any RTC change.
      if(namedStatement.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_RECEIVE"),
                DataModel.getDefault().getCaption("SRC"), srcNum));
      }

      namedStatement.prepare(
          "SELECT A.RTC_NUM, B.VDE_INVD, B.MULTI_IMPL, B.IS_SR_ITMD, " +
          "B.IS_PR_ITMD, B.ITMD_RTC_NUM " +
          "FROM (SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) " +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("SRC_NUM", srcNum);
      ResultSet rs = namedStatement.executeQuery();
      rs.next();
      String rtcNum = rs.getString("RTC_NUM");
      boolean isVendeeInvoiced = BoolStr.getBoolean(rs.getString("VDE_INVD")); //是否已开票
      boolean multiImpl = BoolStr.getBoolean(rs.getString("MULTI_IMPL")); //是否多次履行
      boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD")); //是否退货合同内部合同
      boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD")); //是否采购合同内部合同
      String itmdRtcNum = rs.getString("ITMD_RTC_NUM"); //内部合同号
      rs.close();

      // Compare-and-set on PROGRESS: the row changes only if it is still in the expected state and
      // not cancelled. Zero rows means another transition won or the contract is cancelled. The
      // TASKS_IN_RCV counter moves only together with that state change.
      namedStatement.prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS, " +
                             "TASKS_IN_RCV = TASKS_IN_RCV + 1 " +
                             "WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED ");
      namedStatement.setString("RTC_NUM", rtcNum);
      // A multi-fulfilment contract stays at CK and only counts open receiving tasks. Otherwise CK
      // (or DD once the vendee is invoiced) moves to RG.
      if(multiImpl) {
        namedStatement.setString("NEW_PROGRESS", "CK");
        namedStatement.setString("PROGRESS", "CK");
      }
      else {
        namedStatement.setString("NEW_PROGRESS", "RG");
        if(isVendeeInvoiced) {
          namedStatement.setString("PROGRESS", "DD");
        }
        else {
          namedStatement.setString("PROGRESS", "CK");
        }
      }
      namedStatement.setString("CANCELLED","F");
      if (namedStatement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_RECEIVE"),
            DataModel.getDefault().getCaption("SRC"), srcNum));
      }

      //若是外部合同，则起动其内部合同的收货
      if(!isSrItmd && !isPrItmd && itmdRtcNum != null) {
        SalesReturnContractHome home = (SalesReturnContractHome) WaiterFactory.
           getWaiter(SalesReturnContractHome.class);
       Object key = home.getKeyByInnerId(itmdRtcNum);
       if(!home.startReceive(key, p_errMsg)) {
         throw new Exception((String)p_errMsg.value);
       }
      }

      // Only an outer single-fulfilment contract drops its pending receiving task here. A
      // multi-fulfilment contract keeps it for later receipts.
      if(!isSrItmd && !isPrItmd && !multiImpl) {
        deregisterReceivingTask(p_obj);
      }
      return true;
    }catch (Exception ex) {
      ExceptionFormat.format(ex, p_errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean stopReceive(Object p_obj, VariantHolder<String> p_errMsg) {
    try{
      Object[] keyObject = (Object[]) p_obj;
      BigDecimal unitId = (BigDecimal) keyObject[0];
      String srcNum = (String) keyObject[1];
      NamedStatement namedStatement = new NamedStatement(TxUnit.
          getConnection());
      namedStatement.prepare(
          "UPDATE SRC SET SUSPENDED = SUSPENDED " +
          "WHERE UNIT_ID = :UNIT_ID AND SRC_NUM = :SRC_NUM AND " +
          "SUSPENDED = :SUSPENDED");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("SRC_NUM", srcNum);
      namedStatement.setString("SUSPENDED", "F");
      if(namedStatement.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_RECEIVE"),
                DataModel.getDefault().getCaption("SRC"), srcNum));
      }

      namedStatement.prepare(
          "SELECT A.RTC_NUM, B.VDE_INVD, B.MULTI_IMPL, B.IS_SR_ITMD, " +
          "B.IS_PR_ITMD, B.ITMD_RTC_NUM, B.END_RTC_NUM " +
          "FROM (SRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM)) " +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");
      namedStatement.setBigDecimal("UNIT_ID", unitId);
      namedStatement.setString("SRC_NUM", srcNum);
      ResultSet rs = namedStatement.executeQuery();
      rs.next();
      String rtcNum = rs.getString("RTC_NUM");
      boolean isVendeeInvoiced = BoolStr.getBoolean(rs.getString("VDE_INVD")); //是否已开票
      boolean multiImpl = BoolStr.getBoolean(rs.getString("MULTI_IMPL")); //是否多次履行
      boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD")); //是否退货合同内部合同
      boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD")); //是否采购合同内部合同
      String itmdRtcNum = rs.getString("ITMD_RTC_NUM"); //内部合同号
      rs.close();

      // Mirror of startReceive: TASKS_IN_RCV is decremented and a single-fulfilment contract
      // returns from RG to DD if invoiced, else CK. Start and stop must stay symmetric or the
      // counter and PROGRESS drift apart.
      namedStatement.prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS, " +
                             "TASKS_IN_RCV = TASKS_IN_RCV - 1 " +
                             "WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED ");
      namedStatement.setString("RTC_NUM", rtcNum);
      if(multiImpl) {
        namedStatement.setString("NEW_PROGRESS", "CK");
        namedStatement.setString("PROGRESS", "CK");
      }
      else {
        namedStatement.setString("PROGRESS", "RG");
        if(isVendeeInvoiced) {
          namedStatement.setString("NEW_PROGRESS", "DD");
        }
        else {
          namedStatement.setString("NEW_PROGRESS", "CK");
        }
      }
      namedStatement.setString("CANCELLED", "F");
      if (namedStatement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_RECEIVE"),
            DataModel.getDefault().getCaption("SRC"), srcNum));
      }

      //若是外部合同，则停止其内部合同的收货
      if(!isSrItmd && !isPrItmd && itmdRtcNum != null) {
        SalesReturnContractHome home = (SalesReturnContractHome) WaiterFactory.
           getWaiter(SalesReturnContractHome.class);
       Object key = home.getKeyByInnerId(itmdRtcNum);
       if(!home.stopReceive(key, p_errMsg)) {
         throw new Exception((String)p_errMsg.value);
       }
      }

      // Unlike startReceive, the task is registered again even for multi-fulfilment contracts.
      if(!isSrItmd && !isPrItmd) {
        registerReceivingTask(p_obj, Boolean.valueOf(false));
      }

      return true;
    }catch (Exception ex) {
      ExceptionFormat.format(ex, p_errMsg);
      TxUnit.setRollback();
      return false;
    }
  }
}
