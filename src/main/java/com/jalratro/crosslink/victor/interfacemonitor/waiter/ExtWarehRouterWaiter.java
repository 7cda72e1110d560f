/*
 * Serves the EXT_WAREH_ROUTER table, whose rows pair an external system id with a warehouse. All
 * methods share one query that left-joins unit and personnel names onto each row. The reads
 * (getStructure, get, list) load rows into a RecordSet by adding a condition to SQL_SELECT. The
 * writes (add, modify, remove, flush) first check a user right through SysUserPaHome, then stamp
 * the operator and time on new record images and hand the DeltaRecordSet to ResolveHelper. Every
 * method uses the connection from TxUnit, and every failed write calls TxUnit.setRollback so the
 * surrounding transaction is marked for rollback.
 */
package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtWarehRouterHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class ExtWarehRouterWaiter
    implements ExtWarehRouterHome {
  /**
   * Left outer joins keep every router row even when its warehouse unit or operator has no
   * matching row, and those code and name columns are then null. The string ends in a space, so
   * callers can append a WHERE clause directly.
   */
  private static final String SQL_SELECT =
      "SELECT A.WAREH_ID,  B.UNIT_CODE AS WAREH_CODE, B.UNIT_NAME AS WAREH_NAME,  A.EXT_SYS_ID, A.OP_TIME, A.OPR_ID,  D.PRSNL_CODE AS OPR_CODE, D.FULL_NAME AS OPR_NAME, A.REMARKS   " +
      " FROM (((EXT_WAREH_ROUTER A " +
      "   LEFT OUTER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) " +
      "   LEFT OUTER JOIN WAREH C ON (B.UNIT_ID = C.WAREH_ID))  " +
      "   LEFT OUTER JOIN SYS_PRSNL D ON (A.OPR_ID = D.PRSNL_ID)) ";

  public ExtWarehRouterWaiter() {
  }

  /**
   * Runs the shared query with a condition that is always false, so no rows come back and only the
   * column layout is loaded into the record set. A TransientRecordSet is created when the caller
   * passed none. Errors are reported through errMsg with a false return rather than thrown.
   */
  public boolean getStructure(VariantHolder<Object> data,
                              VariantHolder<String> errMsg) {
    try {
      if (data.value == null) {
        data.value = new TransientRecordSet();
      }
      RecordSet ds = (RecordSet) data.value;
      Connection db = TxUnit.getConnection();
      NamedStatement st = new NamedStatement(db);
      st.prepare(SQL_SELECT + " WHERE 1 = 2");
      RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
      st.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      return false;
    }
  }

  /**
   * Looks up one row by a two-element key array: element 0 is the external system id as a String
   * and element 1 is the warehouse id as a BigDecimal, and any other shape fails with a cast
   * error. With a record set in data.value the row is loaded into it; with none, the method only
   * tests whether the row exists. A miss returns false and sets errMsg to the unknown-object
   * sentence naming the warehouse id, while exceptions are rethrown as RemoteException instead of
   * returning false.
   */
  public boolean get(Object key, VariantHolder<Object> data,
                     VariantHolder<String> errMsg) throws RemoteException {
    try {
      RecordSet ds = (RecordSet) data.value;
      String extSysId = (String) ( (Object[]) key)[0];
      BigDecimal warehId = (BigDecimal) ( (Object[]) key)[1];

      Connection db = TxUnit.getConnection();
      NamedStatement st = new NamedStatement(db);
      // No space is needed before WHERE because SQL_SELECT already ends with one.
      st.prepare(SQL_SELECT +
                 "WHERE A.EXT_SYS_ID = :EXT_SYS_ID AND A.WAREH_ID = :WAREH_ID ");
      st.setString("EXT_SYS_ID", extSysId);
      st.setBigDecimal("WAREH_ID", warehId);
      boolean found;
      ResultSet rs = st.executeQuery();
      if (ds != null) {
        RecordSetHelper.loadFromResultSet(rs, ds);
        found = ds.recordCount() > 0;
      }
      else {
        found = rs.next();
      }
      rs.close();
      st.close();
      if (!found) {
        errMsg.value = MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_UNKNOWN_OBJECT"),
                                            DataModel.getDefault().getCaption(
                                                "EXT_WAREH_ROUTER"), warehId);
      }
      return found;
    }
    catch (Exception ex) {
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

  /**
   * Requires the view right, then lets ProvideHelper build the query from the caller's filter;
   * rows come back ordered by system id, warehouse id and operation time.
   */
  public boolean list(Object filter, VariantHolder<Object> list,
                      VariantHolder<String> errMsg) {
    try {
      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      if (!sysUserPa.validate(null, "EXT_WAREH_ROUTER_VIEW", null, errMsg)) {
        throw new Exception(errMsg.value);
      }
      // Maps the field names a filter may use to the qualified columns of SQL_SELECT, so a filter
      // on WAREH_CODE is handed over as B.UNIT_CODE.
      HashMap<String, String> fieldMap = new HashMap<String, String> ();
      fieldMap.put("EXT_SYS_ID", "A.EXT_SYS_ID");
      fieldMap.put("WAREH_ID", "A.WAREH_ID");
      fieldMap.put("WAREH_CODE", "B.UNIT_CODE");
      fieldMap.put("WAREH_NAME", "B.UNIT_NAME");
      fieldMap.put("OP_TIME", "A.OP_TIME");
      fieldMap.put("OPR_ID", "A.OPR_ID");
      fieldMap.put("OPR_CODE", "D.PRSNL_CODE");
      fieldMap.put("OPR_NAME", "D.FULL_NAME");

      fieldMap.put("REMARKS", "A.REMARKS");
      RecordSet ds = (RecordSet) list.value;
      Connection db = TxUnit.getConnection();
      NamedStatement st = new NamedStatement(db);
      String orderBy = "A.EXT_SYS_ID, A.WAREH_ID, A.OP_TIME ";
      ProvideHelper.composeSql(st, SQL_SELECT,
                               "", "", "", orderBy, filter, fieldMap);
      RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
      st.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      return false;
    }
  }

  /**
   * Inserts the single record at index 0 of the delta after checking the add right. The key passed
   * in is returned unchanged as the new key.
   */
  public boolean add(Object key, Object data, VariantHolder<Object> newKey,
                     VariantHolder<Object> dataBackfill,
                     VariantHolder<String> errMsg) throws RemoteException {
    try {
      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      if (!sysUserPa.validate(null, "EXT_WAREH_ROUTER_ADD", Global.UNKNOWN_ID,
                              errMsg)) {
        throw new Exception(errMsg.value);
      }
      newKey.value = key;
      SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
      Date now = sysInformation.now();
      DeltaRecordSet delta = (DeltaRecordSet) data;
      // An operator given by the caller is kept; only a null OPR_ID is filled from the session's
      // USER_ID topic. OP_TIME, by contrast, is always overwritten with the server time from
      // SysInformationHome.
      if (delta.getNewRecord(0).getField("OPR_ID").isNull()) {
        delta.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
            WaiterFactory.getSession().getContext().getTopic(
                "USER_ID"));
      }
      delta.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
      ResolveHelper resolver = new ResolveHelper();
      resolver.db = TxUnit.getConnection();
      resolver.table = "EXT_WAREH_ROUTER";
      resolver.option = 1;
      resolver.save(delta);
      
      // Backfill is produced only when the caller passed a holder whose value is non-null. It
      // copies the delta as saved, including the stamped operator and time.
      if (dataBackfill != null && dataBackfill.value != null) {
        DeltaRecordSet backfillDelta = new DeltaRecordSet();
        RecordSetHelper.saveToDeltaRecordSet(delta, backfillDelta);
        dataBackfill.value = backfillDelta;
      }

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Updates the record at index 0 of the delta. newKey defaults to key before the try block, so a
   * caller that leaves it null keeps the old key.
   */
  public boolean modify(Object key, Object data, VariantHolder<Object> newKey,
                        VariantHolder<Object> dataBackfill,
                        VariantHolder<String> errMsg) throws RemoteException {

    if (newKey.value == null) {
      newKey.value = key;
    }
    try {
      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      if (!sysUserPa.validate(null, "EXT_WAREH_ROUTER_MODIFY",
                              Global.UNKNOWN_ID, errMsg)) {
        throw new Exception(errMsg.value);
      }
      SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
      Date now = sysInformation.now();
      DeltaRecordSet delta = (DeltaRecordSet) data;
      if (delta.getNewRecord(0).getField("OPR_ID").isNull()) {
        delta.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
            WaiterFactory.getSession().getContext().getTopic(
                "USER_ID"));
      }
      delta.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

      ResolveHelper resolver = new ResolveHelper();
      resolver.db = TxUnit.getConnection();
      resolver.table = "EXT_WAREH_ROUTER";
      resolver.option = 1;
      // The key change is registered with the resolver before save, and only when the keys differ.
      // A null key makes equals throw, which ends in a false return and a rollback.
      if (!key.equals(newKey.value)) {
        resolver.changeKey(key, newKey.value);
      }
      resolver.save(delta);

      if (dataBackfill != null && dataBackfill.value != null) {
        DeltaRecordSet backfillDelta = new DeltaRecordSet();
        RecordSetHelper.saveToDeltaRecordSet(delta, backfillDelta);
        dataBackfill.value = backfillDelta;
      }

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Deletes by key after checking the delete right; no operator or time is stamped.
   */
  public boolean remove(Object key, VariantHolder<String> errMsg) throws
      RemoteException {
    try {
      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      if (!sysUserPa.validate(null, "EXT_WAREH_ROUTER_DELETE",
                              Global.UNKNOWN_ID, errMsg)) {
        throw new Exception(errMsg.value);
      }
      ResolveHelper resolver = new ResolveHelper();
      resolver.db = TxUnit.getConnection();
      resolver.table = "EXT_WAREH_ROUTER";
      resolver.removeByKey(key);
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Saves a mixed delta in one resolver call. Each right is checked at most once, and only when a
   * record with the matching state appears. States 1 and 2 check the add and modify rights and get
   * the operator and time stamped; state 3 checks the delete right; other states pass through
   * unchecked. For states 1, 1, 3 the add right is checked once, delete once, and modify never.
   */
  public boolean flush(Object data, VariantHolder<Object> dataBackfill,
                       VariantHolder<String> errMsg) {
    try {
      DeltaRecordSet delta = (DeltaRecordSet) data;
      SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      boolean canAdd = false;
      boolean canModify = false;
      boolean canDelete = false;
      SysInformationHome sysInformation = WaiterFactory.getWaiter(SysInformationHome.class);
      // One timestamp is taken before the loop, so every record stamped in this flush gets the
      // same OP_TIME.
      Date now = sysInformation.now();

      for (int i = 0; i < delta.recordCount(); ++i) {
        if (delta.getState(i) == 1) {
          if (!canAdd) {
            if (!sysUserPa.validate(null, "EXT_WAREH_ROUTER_ADD",
                                    Global.UNKNOWN_ID, errMsg)) {
              throw new Exception(errMsg.value);
            }
            canAdd = true;
          }
          if (delta.getNewRecord(i).getField("OPR_ID").isNull()) {
            delta.getNewRecord(i).getField("OPR_ID").setNumber( (BigDecimal)
                WaiterFactory.getSession().getContext().getTopic(
                    "USER_ID"));
          }
          delta.getNewRecord(i).getField("OP_TIME").setTimestamp(now);
        }
        else if (delta.getState(i) == 2) {
          if (!canModify) {
            if (!sysUserPa.validate(null, "EXT_WAREH_ROUTER_MODIFY",
                                    Global.UNKNOWN_ID, errMsg)) {
              throw new Exception(errMsg.value);
            }
            canModify = true;
          }
          if (delta.getNewRecord(i).getField("OPR_ID").isNull()) {
            delta.getNewRecord(i).getField("OPR_ID").setNumber( (BigDecimal)
                WaiterFactory.getSession().getContext().getTopic(
                    "USER_ID"));
          }
          delta.getNewRecord(i).getField("OP_TIME").setTimestamp(now);
        }
        else if (delta.getState(i) == 3) {
          if (!canDelete) {
            if (!sysUserPa.validate(null, "EXT_WAREH_ROUTER_DELETE",
                                    Global.UNKNOWN_ID, errMsg)) {
              throw new Exception(errMsg.value);
            }
            canDelete = true;
          }
        }
      }

      // Save is called only after the loop, so a denied right throws before any record is handed
      // to the resolver.
      ResolveHelper resolver = new ResolveHelper();
      resolver.db = TxUnit.getConnection();
      resolver.table = "EXT_WAREH_ROUTER";
      resolver.option = 1;
      resolver.save(delta);

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }
}
