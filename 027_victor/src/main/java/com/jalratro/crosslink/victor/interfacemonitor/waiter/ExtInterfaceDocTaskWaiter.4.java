package com.jalratro.crosslink.victor.interfacemonitor.waiter;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceDict;
import com.jalratro.crosslink.victor.interfacemonitor.types.ExtInterfaceResult;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Waiter for external interface document tasks: asynchronous task operations
 * and the list and reset queries.
 */
public class ExtInterfaceDocTaskWaiter implements ExtInterfaceDocTaskHome {
  public boolean generateAsyn(Object taskKey, VariantHolder<String> errMsg) throws RemoteException {
    try {
      // The call goes back through WaiterFactory instead of this, so generate runs in the unit of
      // work that factory sets up for a waiter; calling this.generate directly would bypass that.
      ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = (ExtInterfaceDocTaskHome) WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class);
      // A false result is turned into an exception carrying the message the callee put in errMsg,
      // so every failure takes the single catch path below.
      if (!scalerInterfaceDocTaskHome.generate(taskKey, errMsg)) {
        throw new Exception(errMsg.value);
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
      // Any failure, including one from generate itself, marks the current transaction for
      // rollback so no partial changes are committed.
      com.jalratro.econnect.plant.TxUnit.setRollback();
      return false;
    }
  }

  public boolean registerAsyn(Object taskKey, HashMap<String, Object> options, VariantHolder<String> errMsg) {
    try {
      // Same pattern as generateAsyn: register is reached through a waiter from WaiterFactory, and
      // a false result becomes an exception that rolls the transaction back.
      ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = (ExtInterfaceDocTaskHome) WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class);
      if (!scalerInterfaceDocTaskHome.register(taskKey, options, errMsg)) {
        throw new Exception(errMsg.value);
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
      com.jalratro.econnect.plant.TxUnit.setRollback();
      return false;
    }
  }

  public boolean deregisterAsyn(Object taskKey, VariantHolder<String> errMsg) {
    try {
      // Same pattern as generateAsyn, applied to deregister.
      ExtInterfaceDocTaskHome scalerInterfaceDocTaskHome = (ExtInterfaceDocTaskHome) WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class);
      if (!scalerInterfaceDocTaskHome.deregister(taskKey, errMsg)) {
        throw new Exception(errMsg.value);
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
      com.jalratro.econnect.plant.TxUnit.setRollback();
      return false;
    }
  }

  public boolean listError(VariantHolder<Object> data, VariantHolder<String> errMsg) throws RemoteException {
    try {
      RecordSet ds = (RecordSet) data.value;
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      // Only failed tasks that have run fewer than 50 times are listed; a task at 50 or more
      // attempts drops out of this list while keeping its FAIL status.
      st.prepare(
        "SELECT * " +
      "FROM EXT_INTF_DOC_TASK A  " +
      "WHERE A.HANDLED_STATUS = :HANDLED_STATUS " +
    "AND A.IMPL_TIMES <50  " +
  "ORDER BY A.JOIN_TIME, A.TASK_DOC_NUM ");
      st.setString("HANDLED_STATUS", ExtInterfaceResult.FAIL);
      // Rows are loaded into the RecordSet the caller passes in data.value, so data.value must
      // already hold a RecordSet; a null or other type fails the cast and the method returns
      // false.
      RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
      // The statement is closed only on the success path; if the query or load throws, close is
      // skipped.
      st.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
      // Read-only query, so a failure only formats errMsg and does not mark the transaction for
      // rollback, unlike the write operations.
      return false;
    }
  }

  public boolean reset(Object key, VariantHolder<String> errMsg) throws RemoteException {
    try {
      // key: INTF_DICT, PROCESS_ID, TASK_DOC_TYPE, TASK_DOC_UNIT_ID, TASK_DOC_NUM
      String intfDict = (String) ((Object[]) key)[0];
      String processId = (String) ((Object[]) key)[1];
      String taskDocType = (String) ((Object[]) key)[2];
      BigDecimal taskDocUnitId = (BigDecimal) ((Object[]) key)[3];
      String taskDocNum = (String) ((Object[]) key)[4];
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      // The extra HANDLED_STATUS condition makes this a compare-and-set: only a task still marked
      // FAIL moves to PEND, so resetting a task that is pending or already handled updates nothing
      // and still returns true.
      st.prepare(
        "UPDATE EXT_INTF_DOC_TASK  " +
      "SET HANDLED_STATUS = :NEW_HANDLED_STATUS  " +
    "WHERE INTF_DICT = :INTF_DICT " +
  "AND PROCESS_ID = :PROCESS_ID " +
"AND TASK_DOC_TYPE = :TASK_DOC_TYPE  " +
"AND TASK_DOC_UNIT_ID = :TASK_DOC_UNIT_ID " +
"AND TASK_DOC_NUM = :TASK_DOC_NUM " +
"AND HANDLED_STATUS = :OLD_HANDLED_STATUS ");
      st.setString("INTF_DICT", intfDict);
      st.setString("PROCESS_ID", processId);
      st.setString("TASK_DOC_TYPE", taskDocType);
      st.setBigDecimal("TASK_DOC_UNIT_ID", taskDocUnitId);
      st.setString("TASK_DOC_NUM", taskDocNum);
      st.setString("OLD_HANDLED_STATUS", ExtInterfaceResult.FAIL);
      st.setString("NEW_HANDLED_STATUS", ExtInterfaceResult.PEND);
      // The affected row count is not checked, so a key that matches no failed task is not
      // reported as an error.
      st.executeUpdate();
      st.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
      com.jalratro.econnect.plant.TxUnit.setRollback();
      return false;
    }
  }

  public boolean listGenerateTask(Object filter, VariantHolder<Object> list, VariantHolder<String> errMsg) throws RemoteException {
    try {
      HashMap<String, String> fieldMap = new HashMap<java.lang.String, java.lang.String>();
      fieldMap.put("INTF_DICT", "A.INTF_DICT");
      fieldMap.put("PROCESS_ID", "A.PROCESS_ID");
      fieldMap.put("TASK_DOC_TYPE", "A.TASK_DOC_TYPE");
      fieldMap.put("TASK_DOC_UNIT_ID", "A.TASK_DOC_UNIT_ID");
      fieldMap.put("TASK_DOC_UNIT_CODE", "B.UNIT_CODE");
      fieldMap.put("TASK_DOC_UNIT_NAME", "B.UNIT_NAME");
      fieldMap.put("TASK_DOC_NUM", "A.TASK_DOC_NUM");
      fieldMap.put("TASK_DOC_DATE", "A.TASK_DOC_DATE");
      fieldMap.put("DELIV_UNIT_ID", "A.DELIV_UNIT_ID");
      fieldMap.put("DELIV_UNIT_CODE", "C.UNIT_CODE");
      fieldMap.put("DELIV_UNIT_NAME", "C.UNIT_NAME");
      fieldMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
      fieldMap.put("DELIV_WAREH_CODE", "D.UNIT_CODE");
      fieldMap.put("DELIV_WAREH_NAME", "D.UNIT_NAME");
      fieldMap.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");
      fieldMap.put("RCV_UNIT_CODE", "E.UNIT_CODE");
      fieldMap.put("RCV_UNIT_NAME", "E.UNIT_NAME");
      fieldMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
      fieldMap.put("RCV_WAREH_CODE", "F.UNIT_CODE");
      fieldMap.put("RCV_WAREH_NAME", "F.UNIT_NAME");
      fieldMap.put("TASK_SRC_DOC_TYPE", "A.TASK_SRC_DOC_TYPE");
      fieldMap.put("TASK_SRC_DOC_UNIT_ID", "A.TASK_SRC_DOC_UNIT_ID");
      fieldMap.put("TASK_SRC_DOC_UNIT_CODE", "G.UNIT_CODE");
      fieldMap.put("TASK_SRC_DOC_UNIT_NAME", "G.UNIT_NAME");
      fieldMap.put("TASK_SRC_DOC_NUM", "A.TASK_SRC_DOC_NUM");
      fieldMap.put("TTL_QTY", "A.TTL_QTY");
      fieldMap.put("TTL_VAL", "A.TTL_VAL");
      fieldMap.put("IMPL_TIMES", "A.IMPL_TIMES");
      fieldMap.put("JOIN_TIME", "A.JOIN_TIME");
      fieldMap.put("HANDLED_STATUS", "A.HANDLED_STATUS");
      fieldMap.put("HANDLED_LOG", "A.HANDLED_LOG");
      fieldMap.put("HANDLED_TIME", "A.HANDLED_TIME");
      fieldMap.put("REL_DOC_TYPE", "A.REL_DOC_TYPE");
      fieldMap.put("REL_DOC_UNIT_ID", "A.REL_DOC_UNIT_ID");
      fieldMap.put("REL_DOC_UNIT_CODE", "H.UNIT_CODE");
      fieldMap.put("REL_DOC_UNIT_NAME", "H.UNIT_NAME");
      fieldMap.put("REL_DOC_NUM", "A.REL_DOC_NUM");
      fieldMap.put("REL_SRC_DOC_TYPE", "A.REL_SRC_DOC_TYPE");
      fieldMap.put("REL_SRC_DOC_UNIT_ID", "A.REL_SRC_DOC_UNIT_ID");
      fieldMap.put("REL_SRC_DOC_UNIT_CODE", "I.UNIT_CODE");
      fieldMap.put("REL_SRC_DOC_UNIT_NAME", "I.UNIT_NAME");
      fieldMap.put("REL_SRC_DOC_NUM", "A.REL_SRC_DOC_NUM");
      fieldMap.put("REMARKS", "A.REMARKS");
      RecordSet ds = (RecordSet) list.value;
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      StringBuffer where = new StringBuffer();
      where.append(" A.INTF_DICT IN (:INTF_DICT1, :INTF_DICT2) "
    + "AND A.HANDLED_STATUS = :HANDLED_STATUS "
    );
      // Tasks come out grouped by interface and process and in arrival order within them, with the
      // document key as tie-breaker.
      String orderBy = " A.INTF_DICT, A.PROCESS_ID, A.JOIN_TIME, A.TASK_DOC_TYPE, A.TASK_DOC_UNIT_ID, A.TASK_DOC_NUM " ;
      // Each SYS_UNIT join is a LEFT OUTER JOIN so a task whose unit id is null or has no SYS_UNIT
      // row is still returned, with null code and name.
      com.jalratro.econnect.db.ProvideHelper.composeSql(st, " SELECT "
    + "A.INTF_DICT, "
    + "A.PROCESS_ID, "
    + "A.TASK_DOC_TYPE, "
    + "A.TASK_DOC_UNIT_ID, B.UNIT_CODE AS TASK_DOC_UNIT_CODE, B.UNIT_NAME AS TASK_DOC_UNIT_NAME, "
    + "A.TASK_DOC_NUM, "
    + "A.TASK_DOC_DATE, "
    + "A.DELIV_UNIT_ID, C.UNIT_CODE AS DELIV_UNIT_CODE, C.UNIT_NAME AS DELIV_UNIT_NAME, "
    + "A.DELIV_WAREH_ID, D.UNIT_CODE AS DELIV_WAREH_CODE, D.UNIT_NAME AS DELIV_WAREH_NAME, "
    + "A.RCV_UNIT_ID, E.UNIT_CODE AS RCV_UNIT_CODE, E.UNIT_NAME AS RCV_UNIT_NAME, "
    + "A.RCV_WAREH_ID, F.UNIT_CODE AS RCV_WAREH_CODE, F.UNIT_NAME AS RCV_WAREH_NAME, "
    + "A.TASK_SRC_DOC_TYPE, "
    + "A.TASK_SRC_DOC_UNIT_ID, G.UNIT_CODE AS TASK_SRC_DOC_UNIT_CODE, G.UNIT_NAME AS TASK_SRC_DOC_UNIT_NAME, "
    + "A.TASK_SRC_DOC_NUM, "
    + "A.TTL_QTY, "
    + "A.TTL_VAL, "
    + "A.IMPL_TIMES, "
    + "A.JOIN_TIME, "
    + "A.HANDLED_STATUS, "
    + "A.HANDLED_LOG, "
    + "A.HANDLED_TIME, "
    + "A.REL_DOC_TYPE, "
    + "A.REL_DOC_UNIT_ID, H.UNIT_CODE AS REL_DOC_UNIT_CODE, H.UNIT_NAME AS REL_DOC_UNIT_NAME, "
    + "A.REL_DOC_NUM, "
    + "A.REL_SRC_DOC_TYPE, "
    + "A.REL_SRC_DOC_UNIT_ID, I.UNIT_CODE AS REL_SRC_DOC_UNIT_CODE, I.UNIT_NAME AS REL_SRC_DOC_UNIT_NAME, "
    + "A.REL_SRC_DOC_NUM, "
    + "A.REMARKS "
    + " FROM ((((((((EXT_INTF_DOC_TASK A "
    + " LEFT OUTER JOIN SYS_UNIT B ON (A.TASK_DOC_UNIT_ID = B.UNIT_ID )) "
    + " LEFT OUTER JOIN SYS_UNIT C ON (A.DELIV_UNIT_ID = C.UNIT_ID )) "
    + " LEFT OUTER JOIN SYS_UNIT D ON (A.DELIV_WAREH_ID = D.UNIT_ID )) "
    + " LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_UNIT_ID = E.UNIT_ID )) "
    + " LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_WAREH_ID = F.UNIT_ID )) "
    + " LEFT OUTER JOIN SYS_UNIT G ON (A.TASK_SRC_DOC_UNIT_ID = G.UNIT_ID )) "
    + " LEFT OUTER JOIN SYS_UNIT H ON (A.REL_DOC_UNIT_ID = H.UNIT_ID )) "
    + " LEFT OUTER JOIN SYS_UNIT I ON (A.REL_SRC_DOC_UNIT_ID = I.UNIT_ID )) "
    , where.toString(), "", "", orderBy, filter, fieldMap);
      // Generate tasks are those flowing into this system, SAP_DRP and CP_DRP, that are still
      // pending.
      st.setString("INTF_DICT1", ExtInterfaceDict.SAP_DRP);
      st.setString("INTF_DICT2", ExtInterfaceDict.CP_DRP);
      st.setString("HANDLED_STATUS", ExtInterfaceResult.PEND);
      RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
      st.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
      // Read-only like listError, so no rollback is requested on failure.
      return false;
    }
  }

  public boolean listSendTask(Object filter, VariantHolder<Object> list, VariantHolder<String> errMsg) throws RemoteException {
    try {
      HashMap<String, String> fieldMap = new HashMap<java.lang.String, java.lang.String>();
      fieldMap.put("INTF_DICT", "A.INTF_DICT");
      fieldMap.put("PROCESS_ID", "A.PROCESS_ID");
      fieldMap.put("TASK_DOC_TYPE", "A.TASK_DOC_TYPE");
      fieldMap.put("TASK_DOC_UNIT_ID", "A.TASK_DOC_UNIT_ID");
      fieldMap.put("TASK_DOC_UNIT_CODE", "B.UNIT_CODE");
      fieldMap.put("TASK_DOC_UNIT_NAME", "B.UNIT_NAME");
      fieldMap.put("TASK_DOC_NUM", "A.TASK_DOC_NUM");
      fieldMap.put("TASK_DOC_DATE", "A.TASK_DOC_DATE");
      fieldMap.put("DELIV_UNIT_ID", "A.DELIV_UNIT_ID");
      fieldMap.put("DELIV_UNIT_CODE", "C.UNIT_CODE");
      fieldMap.put("DELIV_UNIT_NAME", "C.UNIT_NAME");
      fieldMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
      fieldMap.put("DELIV_WAREH_CODE", "D.UNIT_CODE");
      fieldMap.put("DELIV_WAREH_NAME", "D.UNIT_NAME");
      fieldMap.put("RCV_UNIT_ID", "A.RCV_UNIT_ID");
      fieldMap.put("RCV_UNIT_CODE", "E.UNIT_CODE");
      fieldMap.put("RCV_UNIT_NAME", "E.UNIT_NAME");
      fieldMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
      fieldMap.put("RCV_WAREH_CODE", "F.UNIT_CODE");
      fieldMap.put("RCV_WAREH_NAME", "F.UNIT_NAME");
      fieldMap.put("TASK_SRC_DOC_TYPE", "A.TASK_SRC_DOC_TYPE");
      fieldMap.put("TASK_SRC_DOC_UNIT_ID", "A.TASK_SRC_DOC_UNIT_ID");
      fieldMap.put("TASK_SRC_DOC_UNIT_CODE", "G.UNIT_CODE");
      fieldMap.put("TASK_SRC_DOC_UNIT_NAME", "G.UNIT_NAME");
      fieldMap.put("TASK_SRC_DOC_NUM", "A.TASK_SRC_DOC_NUM");
      fieldMap.put("TTL_QTY", "A.TTL_QTY");
      fieldMap.put("TTL_VAL", "A.TTL_VAL");
      fieldMap.put("IMPL_TIMES", "A.IMPL_TIMES");
      fieldMap.put("JOIN_TIME", "A.JOIN_TIME");
      fieldMap.put("HANDLED_STATUS", "A.HANDLED_STATUS");
      fieldMap.put("HANDLED_LOG", "A.HANDLED_LOG");
      fieldMap.put("HANDLED_TIME", "A.HANDLED_TIME");
      fieldMap.put("REL_DOC_TYPE", "A.REL_DOC_TYPE");
      fieldMap.put("REL_DOC_UNIT_ID", "A.REL_DOC_UNIT_ID");
      fieldMap.put("REL_DOC_UNIT_CODE", "H.UNIT_CODE");
      fieldMap.put("REL_DOC_UNIT_NAME", "H.UNIT_NAME");
      fieldMap.put("REL_DOC_NUM", "A.REL_DOC_NUM");
      fieldMap.put("REL_SRC_DOC_TYPE", "A.REL_SRC_DOC_TYPE");
      fieldMap.put("REL_SRC_DOC_UNIT_ID", "A.REL_SRC_DOC_UNIT_ID");
      fieldMap.put("REL_SRC_DOC_UNIT_CODE", "I.UNIT_CODE");
      fieldMap.put("REL_SRC_DOC_UNIT_NAME", "I.UNIT_NAME");
      fieldMap.put("REL_SRC_DOC_NUM", "A.REL_SRC_DOC_NUM");
      fieldMap.put("REMARKS", "A.REMARKS");
      RecordSet ds = (RecordSet) list.value;
      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      StringBuffer where = new StringBuffer();
      where.append(" A.INTF_DICT IN (:INTF_DICT1, :INTF_DICT2) "
    + "AND A.HANDLED_STATUS = :HANDLED_STATUS "
    );
      String orderBy = " A.INTF_DICT, A.PROCESS_ID, A.JOIN_TIME, A.TASK_DOC_TYPE, A.TASK_DOC_UNIT_ID, A.TASK_DOC_NUM " ;
      com.jalratro.econnect.db.ProvideHelper.composeSql(st, " SELECT "
    + "A.INTF_DICT, "
    + "A.PROCESS_ID, "
    + "A.TASK_DOC_TYPE, "
    + "A.TASK_DOC_UNIT_ID, B.UNIT_CODE AS TASK_DOC_UNIT_CODE, B.UNIT_NAME AS TASK_DOC_UNIT_NAME, "
    + "A.TASK_DOC_NUM, "
    + "A.TASK_DOC_DATE, "
    + "A.DELIV_UNIT_ID, C.UNIT_CODE AS DELIV_UNIT_CODE, C.UNIT_NAME AS DELIV_UNIT_NAME, "
    + "A.DELIV_WAREH_ID, D.UNIT_CODE AS DELIV_WAREH_CODE, D.UNIT_NAME AS DELIV_WAREH_NAME, "
    + "A.RCV_UNIT_ID, E.UNIT_CODE AS RCV_UNIT_CODE, E.UNIT_NAME AS RCV_UNIT_NAME, "
    + "A.RCV_WAREH_ID, F.UNIT_CODE AS RCV_WAREH_CODE, F.UNIT_NAME AS RCV_WAREH_NAME, "
    + "A.TASK_SRC_DOC_TYPE, "
    + "A.TASK_SRC_DOC_UNIT_ID, G.UNIT_CODE AS TASK_SRC_DOC_UNIT_CODE, G.UNIT_NAME AS TASK_SRC_DOC_UNIT_NAME, "
    + "A.TASK_SRC_DOC_NUM, "
    + "A.TTL_QTY, "
    + "A.TTL_VAL, "
    + "A.IMPL_TIMES, "
    + "A.JOIN_TIME, "
    + "A.HANDLED_STATUS, "
    + "A.HANDLED_LOG, "
    + "A.HANDLED_TIME, "
    + "A.REL_DOC_TYPE, "
    + "A.REL_DOC_UNIT_ID, H.UNIT_CODE AS REL_DOC_UNIT_CODE, H.UNIT_NAME AS REL_DOC_UNIT_NAME, "
    + "A.REL_DOC_NUM, "
    + "A.REL_SRC_DOC_TYPE, "
    + "A.REL_SRC_DOC_UNIT_ID, I.UNIT_CODE AS REL_SRC_DOC_UNIT_CODE, I.UNIT_NAME AS REL_SRC_DOC_UNIT_NAME, "
    + "A.REL_SRC_DOC_NUM, "
    + "A.REMARKS "
    + " FROM ((((((((EXT_INTF_DOC_TASK A "
    + " LEFT OUTER JOIN SYS_UNIT B ON (A.TASK_DOC_UNIT_ID = B.UNIT_ID )) "
    + " LEFT OUTER JOIN SYS_UNIT C ON (A.DELIV_UNIT_ID = C.UNIT_ID )) "
    + " LEFT OUTER JOIN SYS_UNIT D ON (A.DELIV_WAREH_ID = D.UNIT_ID )) "
    + " LEFT OUTER JOIN SYS_UNIT E ON (A.RCV_UNIT_ID = E.UNIT_ID )) "
    + " LEFT OUTER JOIN SYS_UNIT F ON (A.RCV_WAREH_ID = F.UNIT_ID )) "
    + " LEFT OUTER JOIN SYS_UNIT G ON (A.TASK_SRC_DOC_UNIT_ID = G.UNIT_ID )) "
    + " LEFT OUTER JOIN SYS_UNIT H ON (A.REL_DOC_UNIT_ID = H.UNIT_ID )) "
    + " LEFT OUTER JOIN SYS_UNIT I ON (A.REL_SRC_DOC_UNIT_ID = I.UNIT_ID )) "
    , where.toString(), "", "", orderBy, filter, fieldMap);
      // Same query as listGenerateTask, but send tasks are those flowing out, DRP_SAP and DRP_CP,
      // that are still pending.
      st.setString("INTF_DICT1", ExtInterfaceDict.DRP_SAP);
      st.setString("INTF_DICT2", ExtInterfaceDict.DRP_CP);
      st.setString("HANDLED_STATUS", ExtInterfaceResult.PEND);
      RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
      st.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
      return false;
    }
  }
}
