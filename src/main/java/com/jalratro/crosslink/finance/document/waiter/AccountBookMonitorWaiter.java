/*
 * Reads and writes AB_MTR rows that pair an owner UNIT_ID with an MTR_UNIT_ID, adding that unit's
 * number and name from SYS_UNIT_OWNER and SYS_UNIT. Every read builds on the shared baseQuery:
 * getStructure runs it with a never-true filter to get columns only, get finds one row by both
 * IDs, and list applies caller criteria limited to the session's OWNER_ID. flush checks the user's
 * add, modify and delete rights for the kinds of change present, then saves the delta with UNIT_ID
 * set from the session owner. All database work uses the current TxUnit connection.
 */
package com.jalratro.crosslink.finance.document.waiter;

import com.jalratro.crosslink.finance.document.homeintf.AccountBookMonitorHome;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class AccountBookMonitorWaiter implements AccountBookMonitorHome {

  /**
   * Left outer joins keep an AB_MTR row even when no name or no number under this owner exists;
   * those columns then come back null. Callers append a WHERE clause, which is why the string ends
   * in a space.
   */
  private static final String baseQuery = "SELECT A.MTR_UNIT_ID, "
      + "C.UNIT_NUM AS MTR_UNIT_NUM, " + "B.UNIT_NAME AS MTR_UNIT_NAME "
      + "FROM ((AB_MTR A LEFT OUTER JOIN " + "SYS_UNIT"
      + " B ON (A.MTR_UNIT_ID = B.UNIT_ID))"
      + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.MTR_UNIT_ID = C.UNIT_ID AND A.UNIT_ID = C.OWNER_ID)) ";

  public boolean getStructure(VariantHolder<Object> result,
      VariantHolder<String> message) {
    try {

      if (null == result.value) {
        result.value = new TransientRecordSet();
      }

      // Loads into the first record set of the array held in result.value.
      RecordSet t1 = ((RecordSet[]) result.value)[0];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // WHERE 1 = 2 matches no rows, so the result set carries only the column layout of
      // baseQuery.
      ns.prepare(AccountBookMonitorWaiter.baseQuery + " WHERE 1 = 2");
      ResultSet rs = ns.executeQuery();

      if (null != t1) {
        RecordSetHelper.loadFromResultSet(rs, t1);
      }

      ns.close();
      return true;
    } catch (Exception e) {
      // Errors are written into message instead of thrown, and the method returns false.
      com.jalratro.econnect.util.ExceptionFormat.format(e, message);
    }
    return false;
  }

  public boolean get(Object criteria, VariantHolder<Object> result,
      VariantHolder<String> message) throws RemoteException {
    try {

      // criteria must be an Object array holding UNIT_ID then MTR_UNIT_ID, both BigDecimal.
      BigDecimal unitID = (BigDecimal) ((Object[]) criteria)[0];
      BigDecimal mtrUnitID = (BigDecimal) ((Object[]) criteria)[1];

      // A null result is allowed; the call then only tests whether the row exists.
      if (result != null && result.value == null) {
        result.value = new TransientRecordSet();
      }

      RecordSet t1 = (RecordSet) (result != null ? result.value : null);

      Connection db = TxUnit.getConnection();
      NamedStatement q = new NamedStatement(db);
      q.prepare(AccountBookMonitorWaiter.baseQuery + " WHERE "
          + "A.UNIT_ID = :UNIT_ID AND " + "A.MTR_UNIT_ID = :MTR_UNIT_ID ");
      q.setBigDecimal("UNIT_ID", unitID);
      q.setBigDecimal("MTR_UNIT_ID", mtrUnitID);

      boolean b;

      ResultSet rs = q.executeQuery();

      // With a record set, success means at least one row was loaded; without one, only whether a
      // first row exists, and the result set is closed here.
      if (null != t1) {
        RecordSetHelper.loadFromResultSet(rs, t1);
        b = t1.recordCount() > 0;
      } else {
        b = rs.next();
        rs.close();
      }

      q.close();

      // For criteria 12 and 34 with no match, message becomes MSG_UNKNOWN_OBJECT filled with the
      // AB_MTR caption and "12:34".
      if (!b) {
        message.value = MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption(
            "AB_MTR"), unitID + ":" + mtrUnitID);
      }

      return b;
    } catch (Exception e) {
      // Unlike the other methods, get rethrows failures as RemoteException.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  public boolean list(Object criteria, VariantHolder<Object> result,
      VariantHolder<String> message) {
    try {
      // Any exception from this check lands in the catch below, so list returns false with the
      // text in message.
      AttributeJudger.checkEnabled("FINANCE.SUPERVISING");
      
      RecordSet t1 = (RecordSet) result.value;

      // Maps output column names to the qualified expressions of baseQuery for composeSql to use
      // with the criteria.
      HashMap columnMap = new HashMap();
      columnMap.put("MTR_UNIT_ID", "A.MTR_UNIT_ID");
      columnMap.put("MTR_UNIT_NUM", "C.UNIT_NUM");
      columnMap.put("MTR_UNIT_NAME", "B.UNIT_NAME");

      SysUserPaHome sysUserPaHome = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      // On refusal the message set by validate is thrown and then formatted back into message by
      // the catch.
      if (!sysUserPaHome.validate(null, "ACCOUNT_BOOK_MONITOR_VIEW",
          Global.UNKNOWN_ID, message)) {
        throw new Exception(message.value);
      }

      Connection db = TxUnit.getConnection();
      NamedStatement q = new NamedStatement(db);
      // A.UNIT_ID = :OWNER_ID is always part of the filter, so only the session owner's rows are
      // listed.
      ProvideHelper
          .composeSql(q, baseQuery, "A.UNIT_ID = :OWNER_ID", "", "", "",
              criteria, columnMap);

      q.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID"));
      ResultSet rs = q.executeQuery();

      RecordSetHelper.loadFromResultSet(rs, t1);
      q.close();

      return true;
    } catch (Exception e) {
      com.jalratro.econnect.util.ExceptionFormat.format(e, message);
    }
    return false;
  }

  public boolean flush(Object delta, VariantHolder<Object> result,
      VariantHolder<String> message) {
    try {
      // Each flag records a right already granted, so each validate call runs at most once per
      // flush however many rows share that state.
      boolean addPrivilege = false;
      boolean modifyPrivilege = false;
      boolean deletionPrivilege = false;
      DeltaRecordSet dt = (DeltaRecordSet) delta;

      SysUserPaHome sysUserPa = WaiterFactory
          .getWaiter(SysUserPaHome.class);

      // Record states: 1 = added, 2 = modified, 3 = deleted
      for (int i = 0; i < dt.recordCount(); i++) {
        if (dt.getState(i) == 1 && !addPrivilege) {
          if (!sysUserPa.validate(null, "ACCOUNT_BOOK_MONITOR_ADD",
              Global.UNKNOWN_ID, message)) {
            throw new Exception(message.value);
          }

          addPrivilege = true;
        }
        if (dt.getState(i) == 2 && !modifyPrivilege) {
          if (!sysUserPa.validate(null, "ACCOUNT_BOOK_MONITOR_MODIFY",
              Global.UNKNOWN_ID, message)) {
            throw new Exception(message.value);
          }

          modifyPrivilege = true;
        }
        if (dt.getState(i) == 3
            && !deletionPrivilege) {
          if (!sysUserPa.validate(null, "ACCOUNT_BOOK_MONITOR_DELETE",
              Global.UNKNOWN_ID, message)) {
            throw new Exception(message.value);
          }

          deletionPrivilege = true;
        }

        // Stops scanning once all three rights are granted; rows with any other state trigger no
        // check.
        if (addPrivilege && modifyPrivilege && deletionPrivilege) {
          break;
        }
      }

      ResolveHelper resolver = new ResolveHelper();
      resolver.db = TxUnit.getConnection();
      resolver.table = "AB_MTR";
      resolver.option = 1;

      // UNIT_ID comes from the session OWNER_ID, the same value list filters on, so saved rows
      // belong to the current owner.
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("UNIT_ID", (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID"));

      resolver.foreignKeyValues = foreignKeyValues;

      resolver.save((DeltaRecordSet) delta);

      // On success result.value is cleared rather than returning data.
      result.value = null;

      return true;
    } catch (Exception e) {
      com.jalratro.econnect.util.ExceptionFormat.format(e, message);
    }

    // Reached only after an exception, so the current TxUnit is marked for rollback before
    // returning false.
    com.jalratro.econnect.plant.TxUnit.setRollback();

    return false;
  }
}
