/*
 * Manages a user's allowed document-type and business-type pairs within an owner unit. list reads
 * the user's USER_BIZ_TYPE rows and copies descriptions in from the business-type service. flush
 * saves a delta of those rows after a permission check. listValidated returns the pairs the user
 * may pick, and validate checks one pair. Keys are Object arrays holding the user ID then the
 * owner ID as BigDecimal; listValidated and validate fall back to the session's USER_ID and
 * OWNER_ID when the key is null. Every public method reports failure by returning false with the
 * message in errorX.
 */
package com.jalratro.crosslink.config.waiter;

import com.jalratro.crosslink.config.homeintf.BusinessTypeHome;
import com.jalratro.crosslink.config.homeintf.UnitBusinessTypeHome;
import com.jalratro.crosslink.config.homeintf.UserBusinessTypeHome;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysPersonnelHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class UserBusinessTypeWaiter implements UserBusinessTypeHome {
  /**
   * The inner joins keep only rows whose user exists in SYS_PRSNL and has a SYS_PRSNL_OWNER row
   * for the same owner, which also supplies PRSNL_NUM as USER_NUM.
   */
  private static final String listQuery = "SELECT " +
      /**/"A.USER_ID, " +
      /**/"C.PRSNL_NUM AS USER_NUM, " +
      /**/"A.OWNER_ID, " +
      /**/"A.DOC_TYPE, " +
      /**/"A.BIZ_TYPE " +
      "FROM ((USER_BIZ_TYPE A INNER JOIN SYS_PRSNL B ON (A.USER_ID = B.PRSNL_ID)) " +
      "INNER JOIN SYS_PRSNL_OWNER C ON (A.USER_ID = C.PRSNL_ID AND A.OWNER_ID = C.OWNER_ID))";

  /**
   * The bundle is named after this class's package plus ".Res" and is loaded when the class
   * initialises, so a missing bundle fails class loading rather than a single call.
   */
  private static final java.util.ResourceBundle resources = java.util.ResourceBundle.
      getBundle(UserBusinessTypeWaiter.class.getPackage().getName() + ".Res");

  /**
   * @param keyX Object
   * @param resultX VariantHolder
   * @param errorX VariantHolder
   * @return boolean
   */
  public boolean list(Object keyX, VariantHolder<Object> resultX, VariantHolder<String> errorX) {
    try {
      NamedStatement db = new NamedStatement(TxUnit.getConnection());
      RecordSet rs = (RecordSet) resultX.value;
      // keyX must be an Object array whose element 0 is the user ID and element 1 the owner ID,
      // both BigDecimal; any other shape ends in the catch block and a false return.
      BigDecimal userID = (BigDecimal) ( (Object[]) keyX)[0];
      BigDecimal ownerID = (BigDecimal) ( (Object[]) keyX)[1];

      // Maps result field names to the SQL expressions the helper should use for them; DESCRIPTION
      // maps to itself because listQuery has no such column and it is filled in later from the
      // business types.
      HashMap map = new HashMap();
      map.put("USER_ID", "A.USER_ID");
      map.put("USER_NUM", "C.PRSNL_NUM");
      map.put("OWNER_ID", "A.OWNER_ID");
      map.put("DOC_TYPE", "A.DOC_TYPE");
      map.put("BIZ_TYPE", "A.BIZ_TYPE");
      map.put("DESCRIPTION", "DESCRIPTION");

      // rs is reset with this field format before the query rows are appended to it.
      RecordFormat rf = new RecordFormat("@");
      rf.appendField(new RecordFieldFormat("SYS_UNIT.UNIT_ID"));
      rf.appendField(new RecordFieldFormat("SYS_UNIT.UNIT_CODE"));
      rf.appendField(new RecordFieldFormat("SYS_UNIT.UNIT_NAME"));
      rf.appendField(new RecordFieldFormat("BIZ_TYPE.DOC_TYPE"));
      rf.appendField(new RecordFieldFormat("BIZ_TYPE.BIZ_TYPE"));
      rf.appendField(new RecordFieldFormat("BIZ_TYPE.DESCRIPTION"));
      rs.clear(rf);

      // The user and owner filter uses named parameters that are bound just below, so the
      // statement must be composed before setBigDecimal is called.
      ProvideHelper.composeSql(db,
                               listQuery,
                               "A.USER_ID = :USER_ID AND A.OWNER_ID = :OWNER_ID",
                               "",
                               "",
                               "A.DOC_TYPE",
                               null,
                               map);
      db.setBigDecimal("USER_ID", userID);
      db.setBigDecimal("OWNER_ID", ownerID);
      RecordSetHelper.appendFromResultSet(db.executeQuery(), rs);
      // The statement is closed before the business-type waiter is called, so only one of this
      // method's statements is open at a time.
      db.close();
      // 业务类型
      BusinessTypeHome businessTypeHome = com.jalratro.econnect.
          plant.WaiterFactory.getWaiter(BusinessTypeHome.class);
      VariantHolder vh = new VariantHolder();
      vh.value = new RecordSet();
      // A failed lookup aborts the whole list with the callee's message, which the catch block
      // formats back into errorX.
      if (!businessTypeHome.list(vh, errorX)) {
        throw new Exception(errorX.value);
      }
      // BusinessType
      RecordSet businessTypes = (RecordSet) vh.value;
      if (businessTypes.recordCount() > 0) {
        // Each row looks up its DOC_TYPE and BIZ_TYPE pair in the full business-type list; a
        // negative locate result means no match, and that row's DESCRIPTION is left as read.
        for (int i = 0; i < rs.recordCount(); i++) {
          Record r = rs.getRecord(i);
          int row = businessTypes.locate(0,
                                         new String[] {"DOC_TYPE", "BIZ_TYPE"},
                                         new String[] {r.getField("DOC_TYPE").getString(),
                                         r.getField("BIZ_TYPE").getString()}, 0);
          if (row >= 0) {
            rs.getRecord(i).getField("DESCRIPTION").setString(businessTypes.getRecord(row).getField("DESCRIPTION").getString());
          }
        }
        // Both branches succeed; an empty business-type list just leaves every DESCRIPTION
        // unchanged.
        return true;
      }
      else {
        return true;
      }
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorX);
      return false;
    }

  }

  /**
   * @param keyX Object
   * @param deltaX Object
   * @param resultX VariantHolder
   * @param errorX VariantHolder
   * @return boolean
   */
  public boolean flush(Object keyX, Object deltaX, VariantHolder<Object> resultX, VariantHolder<String> errorX) {
    try {
      SysUserPaHome surnPermission = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      // The USER_BUSINESS_TYPE_MODIFY permission is checked before anything is written; a refusal
      // becomes an exception, so the save is skipped and the transaction is marked for rollback.
      if (!surnPermission.validate(null, "USER_BUSINESS_TYPE_MODIFY", Global.UNKNOWN_ID, errorX)) {
        throw new Exception(errorX.value);
      }

      BigDecimal userID = (BigDecimal) ( (Object[]) keyX)[0];
      BigDecimal ownerID = (BigDecimal) ( (Object[]) keyX)[1];

      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.listener = new UserBusinessTypeAdapter(ownerID);
      rh.table = "USER_BIZ_TYPE";
      rh.option = 1;

      // USER_ID and OWNER_ID come from the key rather than the delta, giving every saved row the
      // user and owner being edited.
      HashMap map = new HashMap();
      map.put("USER_ID", userID);
      map.put("OWNER_ID", ownerID);
      rh.foreignKeyValues = map;

      rh.save( (DeltaRecordSet) deltaX);

      // The applied delta is copied into a new DeltaRecordSet and handed back only when the caller
      // supplied a result holder.
      DeltaRecordSet drs = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet( (DeltaRecordSet) deltaX, drs);
      if (resultX != null) {
        resultX.value = drs;
      }
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorX);
      // Any failure, including the permission check, marks the shared transaction for rollback so
      // partial writes are not committed.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * @param keyX Object
   * @param docType String
   * @param resultX VariantHolder
   * @param errorX VariantHolder
   * @return boolean
   */
  public boolean listValidated(Object keyX, String docType, VariantHolder<Object> resultX, VariantHolder<String>
                               errorX) {
    try {
      // A null key means the current session user in the current owner, taken from the session
      // context topics.
      if (keyX == null) {
        Object USER_ID = WaiterFactory.getSession().getContext().getTopic("USER_ID");
        Object OWNER_ID = WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        keyX = new Object[] {USER_ID, OWNER_ID};
      }
      RecordSet rs = (RecordSet) resultX.value;
      BigDecimal ownerID = (BigDecimal) ( (Object[]) keyX)[1];

      SysParameterHome sysParameterHome = WaiterFactory.getWaiter(
          SysParameterHome.class);
      boolean unitControl = BoolStr.getBoolean(sysParameterHome.getValue(
          "UNIT_BUSINESS_CONTROL_ENABLED"));
      boolean userControl = BoolStr.getBoolean(sysParameterHome.getValue(
          "USER_BUSINESS_CONTROL_ENABLED"));
      // 若根据责任单元和用户控制单据类型，同时满足责任单元的和用户权限的，可用
      if (unitControl && userControl) {
        // UnitBusinessType
        UnitBusinessTypeHome unitHome = WaiterFactory.getWaiter(
            UnitBusinessTypeHome.class);
        VariantHolder vhUnitTypes = new VariantHolder();
        vhUnitTypes.value = new RecordSet();
        if (!unitHome.list(ownerID, vhUnitTypes, errorX)) {
          throw new Exception(errorX.value);
        }
        // UserBusinessType
        UserBusinessTypeHome userHome = WaiterFactory.
            getWaiter(UserBusinessTypeHome.class);
        VariantHolder vhUserTypes = new VariantHolder();
        vhUserTypes.value = new RecordSet();
        if (!userHome.list(keyX, vhUserTypes, errorX)) {
          throw new Exception(errorX.value);
        }

        // The condition 1 = 2 is never true, so this query returns no rows and only gives rs its
        // DOC_TYPE and BIZ_TYPE columns before matches are appended.
        NamedStatement g_db = new NamedStatement(TxUnit.getConnection());
        g_db.prepare(
            "SELECT DOC_TYPE, BIZ_TYPE FROM USER_BIZ_TYPE WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(g_db.executeQuery(), rs);
        g_db.close();

        RecordSet unitTypes = (RecordSet) vhUnitTypes.value;
        RecordSet userTypes = (RecordSet) vhUserTypes.value;
        Object docType0 = null, bizType0 = null;
        // This walks the unit's pairs and keeps those also in the user's list, so output follows
        // the unit order; e.g. unit pairs (A,1),(A,2) and user pairs (A,2),(B,1) give just (A,2).
        for (int i = 0, j; i < unitTypes.recordCount(); i++) {
          Record r = unitTypes.getRecord(i);
          j = userTypes.locate(0,
                               new String[] {"DOC_TYPE", "BIZ_TYPE"},
                               new Object[] {r.getField("DOC_TYPE").getString(),
                               r.getField("BIZ_TYPE").getString()},
                               0);

          if (j >= 0) {
            Record rn = rs.append();
            rn.getField("DOC_TYPE").setString(r.getField("DOC_TYPE").getString());
            rn.getField("BIZ_TYPE").setString(r.getField("BIZ_TYPE").getString());
          }
        }
        return true;
      }
      else if (userControl && !unitControl) {
        // 只要根据用户控制单据类型，则用户单据权限表记录可用
        UserBusinessTypeHome userHome = WaiterFactory.
            getWaiter(UserBusinessTypeHome.class);
        // With only user control, the user's own rows are written straight into the caller's
        // holder, and the docType argument is not used.
        if (!userHome.list(keyX, resultX, errorX)) {
          throw new Exception(errorX.value);
        }
      }
      else if (!userControl && unitControl) {
        // 只要根据责任单元控制单据类型，则责任单元单据权限表记录可用
        UnitBusinessTypeHome unitHome = WaiterFactory.
            getWaiter(UnitBusinessTypeHome.class);
        // With only unit control, the owner unit's rows fill the caller's holder directly, again
        // ignoring docType.
        if (!unitHome.list(ownerID, resultX, errorX)) {
          throw new Exception(errorX.value);
        }
      }
      else if (!userControl && !unitControl) {
        BusinessTypeHome businessTypeHome = WaiterFactory.
            getWaiter(BusinessTypeHome.class);
        // With neither control, every business type of the requested docType is allowed.
        if (!businessTypeHome.listByDocType(docType, resultX, errorX)) {
          throw new Exception(errorX.value);
        }
      }
      // The single-control and no-control branches all reach this return once their callee has
      // succeeded.
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorX);
      return false;
    }
  }

  /**
   * @param keyX Object
   * @param docType String
   * @param bizType String
   * @param errorX VariantHolder
   * @return boolean
   */
  public boolean validate(Object keyX, String docType, String bizType,
                          VariantHolder<String> errorX) {
    try {
      if (keyX == null) {
        Object USER_ID = WaiterFactory.getSession().getContext().getTopic("USER_ID");
        Object OWNER_ID = WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        keyX = new Object[] {USER_ID, OWNER_ID};
      }
      BigDecimal userID = (BigDecimal) ( (Object[]) keyX)[0];
      BigDecimal ownerID = (BigDecimal) ( (Object[]) keyX)[1];
      NamedStatement query = new NamedStatement(TxUnit.getConnection());
      SysParameterHome sysParameterHome = WaiterFactory.
          getWaiter(SysParameterHome.class);
      boolean unitControl = BoolStr.getBoolean(sysParameterHome.getValue(
          "UNIT_BUSINESS_CONTROL_ENABLED"));
      boolean userControl = BoolStr.getBoolean(sysParameterHome.getValue(
          "USER_BUSINESS_CONTROL_ENABLED"));

      // Starts true so that with both controls off any pair is accepted without a query.
      boolean isFound = true;
      if (unitControl) {
        query.prepare(
            "SELECT 1 FROM UNIT_BIZ_TYPE " +
            "WHERE UNIT_ID = :UNIT_ID AND DOC_TYPE = :DOC_TYPE AND BIZ_TYPE = :BIZ_TYPE");
        query.setBigDecimal("UNIT_ID", ownerID);
        query.setString("DOC_TYPE", docType);
        query.setString("BIZ_TYPE", bizType);
        ResultSet rs = query.executeQuery();
        isFound = rs.next();
        rs.close();
        query.close();
        // The message names the unit by its code and the document type, and the user check below
        // is skipped because isFound is now false.
        if (!isFound) {
          errorX.value = MessageFormat.format(resources.getString(
              "MSG_INVALID_UNIT_BUSINESS_TYPE"),
                                              WaiterFactory.
              getWaiter(SysUnitHome.class).getCode(ownerID),
              docType);
        }
      }

      // The user check runs only when the unit check passed or was not needed, so errorX holds at
      // most one message.
      if (isFound && userControl) {
        query.prepare(
            "SELECT 1 FROM USER_BIZ_TYPE " +
            "WHERE USER_ID = :USER_ID AND OWNER_ID = :OWNER_ID AND DOC_TYPE = :DOC_TYPE AND BIZ_TYPE = :BIZ_TYPE");
        query.setBigDecimal("USER_ID", userID);
        query.setBigDecimal("OWNER_ID", ownerID);
        query.setString("DOC_TYPE", docType);
        query.setString("BIZ_TYPE", bizType);
        ResultSet rs = query.executeQuery();
        isFound = rs.next();
        rs.close();
        if (!isFound) {
          errorX.value = MessageFormat.format(resources.getString(
              "MSG_INVALID_USER_BUSINESS_TYPE"),
                                              WaiterFactory.
              getWaiter(SysPersonnelHome.class).getCode(userID),
              docType);
        }
      }
      query.close();
      // The result is true only if every enabled check found a matching row.
      return isFound;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorX);
      return false;
    }
  }

  /**
   * Resolve callbacks for flush that check each updated or deleted row's original DOC_TYPE and
   * BIZ_TYPE pair against the owner unit's allowed pairs.
   */
  private class UserBusinessTypeAdapter
      extends ResolveAdapter {
    private BigDecimal ownerID = null;

    public UserBusinessTypeAdapter(BigDecimal ownerID) throws
        Exception {
      this.ownerID = ownerID;
    }

    /**
     * The old record is checked, not the new one, so a pair the unit no longer allows cannot be
     * edited. A failed check is rethrown as a DataException carrying the unit waiter's message,
     * and false is returned when the check passes.
     */
    public boolean beforeUpdate(Record oldRecord, Record newRecord) throws
        DataException {
      try {
        UnitBusinessTypeHome unitHome = WaiterFactory.getWaiter(UnitBusinessTypeHome.class);
        VariantHolder result = new VariantHolder();
        String docType = oldRecord.getField("DOC_TYPE").getString();
        String bizType = oldRecord.getField("BIZ_TYPE").getString();
        if (!unitHome.validate(ownerID, docType, bizType, result)) {
          throw new Exception( (String) result.value);
        }
        return false;
      }
      catch (Exception ex) {
        throw new DataException(ex.getMessage());
      }
    }

    /**
     * Same unit check as beforeUpdate, applied to the record being deleted. Any failure is
     * rethrown as a DataException with the message.
     */
    public boolean beforeDelete(Record oldRecord) {
      try {
        UnitBusinessTypeHome unitHome = WaiterFactory.getWaiter(UnitBusinessTypeHome.class);
        VariantHolder result = new VariantHolder();
        String docType = oldRecord.getField("DOC_TYPE").getString();
        String bizType = oldRecord.getField("BIZ_TYPE").getString();
        if (!unitHome.validate(ownerID, docType, bizType, result)) {
          throw new Exception( (String) result.value);
        }
        return false;
      }
      catch (Exception ex) {
        throw new DataException(ex.getMessage());
      }
    }
  }
}
