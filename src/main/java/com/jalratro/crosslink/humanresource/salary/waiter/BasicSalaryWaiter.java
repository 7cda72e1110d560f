/*
 * Reads and writes basic salary rows in BAS_SAL, joined to the salary item, personnel owner,
 * personnel and employee tables to add numbers and names. getStructure, get and list all run a
 * query on the connection TxUnit supplies and load the rows into the caller's RecordSet through
 * RecordSetHelper. list and flush first check the user's rights through SysUserPaHome and scope
 * every row to the session's OWNER_ID. flush saves a DeltaRecordSet through ResolveHelper, then
 * audits deletions. Each method reports failure by returning false with the text in errorMessage,
 * and never throws.
 */
package com.jalratro.crosslink.humanresource.salary.waiter;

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
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class BasicSalaryWaiter implements
    com.jalratro.crosslink.humanresource.salary.homeintf.BasicSalaryHome {
  /**
   * The left joins keep every BAS_SAL row even when no matching item, owner, person or employee
   * row exists; the columns from those tables are then null.
   */
  private static final String BASE_QUERY = "SELECT A.EMPL_ID, C.PRSNL_NUM AS EMPL_NUM, D.FULL_NAME AS EMPL_NAME, A.SAL_ITEM_ID, B.SAL_ITEM_NUM, B.SAL_ITEM_NAME, A.SAL_ITEM_SAL FROM ((((BAS_SAL A LEFT JOIN SAL_ITEM B ON(A.UNIT_ID = B.UNIT_ID AND A.SAL_ITEM_ID = B.SAL_ITEM_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.EMPL_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL D ON (A.EMPL_ID = D.PRSNL_ID)) LEFT OUTER JOIN EMPLOYEE E ON (A.EMPL_ID = E.EMPL_ID AND A.UNIT_ID = E.OWNER_ID)) ";

  /**
   * Loads only the column layout. A TransientRecordSet is created when result.value is null, so
   * callers may pass an empty holder, but result itself must be non-null.
   */
  public boolean getStructure(VariantHolder<Object> result,
                              VariantHolder<String> errorMessage) throws
      RemoteException {

    try {
      if (result.value == null) {
        result.value = new TransientRecordSet();
      }
      RecordSet _bas_sal = (RecordSet) result.value;
      Connection _conn;
      NamedStatement _stmt;

      _conn = TxUnit.getConnection();
      _stmt = new NamedStatement(_conn);
      // "1 = 2" returns no rows, only the column structure
      String _sql = "SELECT A.EMPL_ID, C.PRSNL_NUM AS EMPL_NUM, D.FULL_NAME AS EMPL_NAME, A.SAL_ITEM_ID, B.SAL_ITEM_NUM, B.SAL_ITEM_NAME, A.SAL_ITEM_SAL FROM ((((BAS_SAL A LEFT JOIN SAL_ITEM B ON(A.UNIT_ID = B.UNIT_ID AND A.SAL_ITEM_ID = B.SAL_ITEM_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.EMPL_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL D ON (A.EMPL_ID = D.PRSNL_ID)) LEFT OUTER JOIN EMPLOYEE E ON (A.EMPL_ID = E.EMPL_ID AND A.UNIT_ID = E.OWNER_ID)) WHERE 1 = 2";
      _stmt.prepare(_sql);
      ResultSet _rslt = _stmt.executeQuery();
      RecordSetHelper.loadFromResultSet(_rslt, _bas_sal);
      _stmt.close();

      return true;
    }
    catch (Exception _e) {
      ExceptionFormat.format(_e, errorMessage);
      return false;
    }
  }

  /**
   * context must be an Object[] of unit id, employee id and an item key. The key's type picks the
   * filter: a BigDecimal filters by SAL_ITEM_ID, a String by SAL_ITEM_NUM, and any other value
   * adds no item filter.
   */
  public boolean get(Object context,
                     VariantHolder<Object> result,
                     VariantHolder<String> errorMessage) throws RemoteException {
    try {
      BigDecimal _unit_id = (BigDecimal) ( (Object[]) context) [0];
      BigDecimal _empl_id = (BigDecimal) ( (Object[]) context) [1];
      Object _sal_item_id = ( (Object[]) context) [2];
      // When result is null, rows go into a throwaway set, so the call only reports whether a
      // match exists.
      if (result != null && result.value == null) {
        result.value = new TransientRecordSet();
      }
      RecordSet _bas_sal = result != null ? (RecordSet) result.value :
          new TransientRecordSet();
      Connection _conn;
      NamedStatement _stmt;

      _conn = TxUnit.getConnection();
      _stmt = new NamedStatement(_conn);
      String _sql = "SELECT A.EMPL_ID, C.PRSNL_NUM AS EMPL_NUM, D.FULL_NAME AS EMPL_NAME, A.SAL_ITEM_ID, B.SAL_ITEM_NUM, B.SAL_ITEM_NAME, A.SAL_ITEM_SAL FROM ((((BAS_SAL A LEFT JOIN SAL_ITEM B ON(A.UNIT_ID = B.UNIT_ID AND A.SAL_ITEM_ID = B.SAL_ITEM_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.EMPL_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL D ON (A.EMPL_ID = D.PRSNL_ID)) LEFT OUTER JOIN EMPLOYEE E ON (A.EMPL_ID = E.EMPL_ID AND A.UNIT_ID = E.OWNER_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.EMPL_ID = :EMPL_ID ";
      // For example, context {1, 42, "B01"} appends the SAL_ITEM_NUM clause, and only the "B01"
      // string is bound below.
      if (_sal_item_id instanceof BigDecimal) {
        _sql += "AND A.SAL_ITEM_ID = :SAL_ITEM_ID ";
      }
      else if (_sal_item_id instanceof String) {
        _sql += "AND SAL_ITEM_NUM = :SAL_ITEM_NUM";
      }

      _stmt.prepare(_sql);
      _stmt.setBigDecimal("UNIT_ID", _unit_id);
      _stmt.setBigDecimal("EMPL_ID", _empl_id);

      // The binding must mirror the clause appended above, because each named parameter exists
      // only when its clause was added.
      if (_sal_item_id instanceof BigDecimal) {
        _stmt.setBigDecimal("SAL_ITEM_ID", (BigDecimal) _sal_item_id);
      }
      else if (_sal_item_id instanceof String) {
        _stmt.setString("SAL_ITEM_NUM", (String) _sal_item_id);
      }
      ResultSet _rslt = _stmt.executeQuery();
      RecordSetHelper.loadFromResultSet(_rslt, _bas_sal);
      _stmt.close();

      // No match is not an exception: errorMessage gets the MSG_UNKNOWN_OBJECT sentence, formatted
      // with the BAS_SAL caption and the key, and the method returns false.
      if (_bas_sal.recordCount() == 0) {
        errorMessage.value = MessageFormat.format(DataModel.getDefault().
                                                  getSentence(
            "MSG_UNKNOWN_OBJECT"),
            new Object[] {
            DataModel.getDefault().getCaption("BAS_SAL"), _sal_item_id.toString()});
        return false;
      }
      return true;
    }
    catch (Exception _e) {
      ExceptionFormat.format(_e, errorMessage);
      return false;
    }
  }

  /**
   * result.value must already hold a RecordSet, since no set is created here. context carries the
   * caller's criteria, which composeSql merges with the fixed WHERE clause.
   */
  public boolean list(Object context,
                      VariantHolder<Object> result,
                      VariantHolder<String> errorMessage) throws RemoteException {
    try {
      RecordSet _bas_sal = (RecordSet) result.value;
      Connection _conn;
      NamedStatement _stmt;

      // Maps each output column to its table-qualified expression for composeSql, because an alias
      // such as EMPL_NAME can't be used in a WHERE clause.
      HashMap _fieldExpression = new HashMap();
      _fieldExpression.put("EMPL_ID", "A.EMPL_ID");
      _fieldExpression.put("EMPL_NUM", "C.PRSNL_NUM");
      _fieldExpression.put("EMPL_NAME", "D.FULL_NAME");
      _fieldExpression.put("SAL_ITEM_ID", "A.SAL_ITEM_ID");
      _fieldExpression.put("SAL_ITEM_NUM", "B.SAL_ITEM_NUM");
      _fieldExpression.put("SAL_ITEM_NAME", "B.SAL_ITEM_NAME");
      _fieldExpression.put("SAL_ITEM_SAL", "A.SAL_ITEM_SAL");
      SysUserPaHome _home = WaiterFactory.getWaiter(
          com.jalratro.workbench.security.homeintf.SysUserPaHome.class);
      // A denied right becomes an exception carrying the validator's message, so it leaves through
      // the common catch path.
      if (!_home.validate(null, "BASIC_SALARY_VIEW", Global.UNKNOWN_ID,
                          errorMessage)) {
        throw new Exception(errorMessage.value);
      }

      _conn = TxUnit.getConnection();
      _stmt = new NamedStatement(_conn);

      String _baseQuery = "SELECT A.EMPL_ID, C.PRSNL_NUM AS EMPL_NUM, D.FULL_NAME AS EMPL_NAME, A.SAL_ITEM_ID, B.SAL_ITEM_NUM, B.SAL_ITEM_NAME, A.SAL_ITEM_SAL FROM ((((BAS_SAL A LEFT JOIN SAL_ITEM B ON(A.UNIT_ID = B.UNIT_ID AND A.SAL_ITEM_ID = B.SAL_ITEM_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.EMPL_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL D ON (A.EMPL_ID = D.PRSNL_ID)) LEFT OUTER JOIN EMPLOYEE E ON (A.EMPL_ID = E.EMPL_ID AND A.UNIT_ID = E.OWNER_ID)) ";
      // Filtering on E.EMPL_STATUS in WHERE also drops rows with no EMPLOYEE match, since a null
      // status never equals "A".
      String _whereClause = "A.UNIT_ID = :UNIT_ID AND E.EMPL_STATUS = :EMPL_STATUS";
      ProvideHelper.composeSql(_stmt, _baseQuery, _whereClause, "", "",
                               "A.EMPL_ID, A.SAL_ITEM_ID", context,
                               _fieldExpression);

      // The unit comes from the session, not from context, so a caller can only list its own
      // owner's rows.
      _stmt.setBigDecimal("UNIT_ID",
                          (BigDecimal) WaiterFactory.getSession().getContext().
                          getTopic("OWNER_ID"));
      _stmt.setString("EMPL_STATUS", "A");
      ResultSet _rslt = _stmt.executeQuery();
      RecordSetHelper.loadFromResultSet(_rslt, _bas_sal);
      _stmt.close();
    }
    catch (Exception _e) {
      ExceptionFormat.format(_e, errorMessage);
      return false;
    }
    return true;
  }

  /**
   * context must be a DeltaRecordSet of edits. Rights are checked before anything is written, and
   * the changes are saved only when every needed right passes.
   */
  public boolean flush(Object context,
                       VariantHolder<Object> result,
                       VariantHolder<String> errorMessage) throws RemoteException {
    try {
      DeltaRecordSet _bas_sal = (DeltaRecordSet) context;
      int _state, _row;
      // These flags make each right validated at most once per call. For example, 50 modified rows
      // trigger a single BASIC_SALARY_MODIFY check.
      boolean insertAccess = false;
      boolean updateAccess = false;
      boolean deleteAccess = false;
      SysUserPaHome _home = WaiterFactory.getWaiter(
          com.jalratro.workbench.security.homeintf.SysUserPaHome.class);
      // states: 1 = inserted, 2 = modified, 3 = deleted
      for (_row = 0; _row < _bas_sal.recordCount(); ++_row) {
        _state = _bas_sal.getState(_row);

        if (_state == 1) {
          if (!insertAccess) {
            insertAccess = true;
            if (!_home.validate(null, "BASIC_SALARY_ADD", Global.UNKNOWN_ID,
                                errorMessage)) {
              throw new Exception(errorMessage.value);
            }
          }
        }
        else if (_state == 2) {
          if (!updateAccess) {
            updateAccess = true;
            if (!_home.validate(null, "BASIC_SALARY_MODIFY", Global.UNKNOWN_ID,
                                errorMessage)) {
              throw new Exception(errorMessage.value);
            }
          }
        }
        else if (_state == 3) {
          if (!deleteAccess) {
            deleteAccess = true;
            if (!_home.validate(null, "BASIC_SALARY_DELETE", Global.UNKNOWN_ID,
                                errorMessage)) {
              throw new Exception(errorMessage.value);
            }
          }
        }
        // The scan stops early once all three rights have been checked, because the remaining rows
        // can't add a new check.
        if (insertAccess && updateAccess && deleteAccess) {
          break;
        }
      }

      ResolveHelper _bas_sal_rh = new ResolveHelper();
      _bas_sal_rh.db = TxUnit.getConnection();
      _bas_sal_rh.table = "BAS_SAL";
      _bas_sal_rh.option = 1;
      HashMap _bas_sal_fkv = new HashMap();
      // UNIT_ID is taken from the session's OWNER_ID and handed to ResolveHelper, rather than read
      // from the submitted rows.
      _bas_sal_fkv.put("UNIT_ID",
                       (BigDecimal) WaiterFactory.getSession().getContext().
                       getTopic("OWNER_ID"));
      _bas_sal_rh.foreignKeyValues = _bas_sal_fkv;
      _bas_sal_rh.save( (DeltaRecordSet) context);
      // On success the result holder is cleared, so callers get nothing back beyond the true
      // return.
      result.value = null;
      SysAuditHome _auditHome = WaiterFactory.getWaiter(
          com.jalratro.workbench.monitor.homeintf.SysAuditHome.class);
      // Runs after the save so that only deletions that were stored get audited. Each audit entry
      // carries the owner code and the row's EMPL_NUM and SAL_ITEM_NUM, read through getNewRecord.
      for (_row = 0; _row < _bas_sal.recordCount(); ++_row) {
        _state = _bas_sal.getState(_row);

        if (_state == 3) {
          _auditHome.audit(null,
                           "BASIC_SALARY_DELETE",
                           new Object[] {
                           WaiterFactory.getSession().getContext().getTopic(
              "OWNER_CODE"),
                           _bas_sal.getNewRecord(_row).getField("EMPL_NUM").
                           getString(),
                           _bas_sal.getNewRecord(_row).getField("SAL_ITEM_NUM").
                           getString()
          });
        }
      }
      return true;
    }
    catch (Exception _e) {
      ExceptionFormat.format(_e, errorMessage);
      // flush is the only writing method here, and it marks the transaction unit for rollback so
      // that a failed save or audit is not committed.
      TxUnit.setRollback();
      return false;
    }

  }
}
