/*
 * Reads and writes rows of the EXT_INTF_ERR_LOG table: its column layout, a single row by log
 * number, filtered lists, and saved changes. Reads prepare a NamedStatement on the TxUnit
 * connection and load results into a RecordSet through RecordSetHelper. Writes first check a
 * permission through the SysUserPaHome waiter, fill LOG_NUM from SysRefNumberHome and the
 * registration date and time from SysInformationHome, then pass the DeltaRecordSet to
 * ResolveHelper. Failures come back as false with the message in errMsg, and the writing methods
 * also mark the transaction for rollback; get instead throws RemoteException.
 */
package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtIntfErrLogHome;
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
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public
class ExtIntfErrLogWaiter
    implements ExtIntfErrLogHome {

  /**
   * Every query reuses this column list and appends its own WHERE clause, or lets ProvideHelper
   * compose one, so the text ends with a space and uses the alias A.
   */
  private static final String SQL_SELECT =
      "SELECT A.LOG_NUM, A.INTF_CODE, A.LOG, A.REG_TIME, A.REG_DATE "
      + "FROM EXT_INTF_ERR_LOG A ";

  public
  ExtIntfErrLogWaiter() {
    super();
  }

  public boolean getStructure(VariantHolder<Object> data,
                              VariantHolder<String> errMsg) {
    try {
      // Callers may pass an empty holder; a new TransientRecordSet gives the layout somewhere to
      // land, and the caller receives it through data.value.
      if (data.value == null) {
        data.value = new TransientRecordSet();
      }

      RecordSet ds = (RecordSet) data.value;
      Connection db = TxUnit.
          getConnection();
      NamedStatement st = new NamedStatement(db);
      // The condition 1 = 2 matches no row, so the result carries only column metadata and ds ends
      // up with the table's columns and zero records.
      st.prepare(SQL_SELECT + " WHERE 1 =2 ");

      RecordSetHelper.
          loadFromResultSet(st.executeQuery(), ds);
      st.close();

      return true;
    }
    catch (Exception e) {
      // Nothing is thrown here: the formatted message goes into errMsg, and the caller must check
      // the false result.
      ExceptionFormat.
          format(e, errMsg);

      return false;
    }
  }

  public boolean get(Object key, VariantHolder<Object> data,
                     VariantHolder<String> errMsg) throws RemoteException {
    try {
      // The key must be a String log number; any other type fails the cast and surfaces as a
      // RemoteException.
      String logNum = (String) key;

      if (data != null && data.value == null) {
        data.value = new TransientRecordSet();
      }

      RecordSet ds = (data != null) ? (RecordSet) data.value : null;
      Connection db = TxUnit.
          getConnection();
      NamedStatement st = new NamedStatement(db);
      st.prepare(SQL_SELECT + " WHERE A.LOG_NUM = :LOG_NUM ");
      st.setString("LOG_NUM", logNum);

      ResultSet rs = st.executeQuery();
      boolean found;

      // A null data holder turns get into an existence check: rows are loaded only when there is a
      // record set to receive them.
      if (ds != null) {
        RecordSetHelper.
            loadFromResultSet(rs, ds);
        found = ds.recordCount() > 0;
      }
      else {
        // Only the first row is probed, and the ResultSet is closed here because nothing else
        // reads it.
        found = rs.next();
        rs.close();
      }

      st.close();

      // A missing row is not an error: errMsg gets the MSG_UNKNOWN_OBJECT sentence filled with the
      // table caption and the log number, and false is returned.
      if (!found) {
        errMsg.
            value = MessageFormat.format(DataModel.
                                         getDefault().
                                         getSentence("MSG_UNKNOWN_OBJECT"),
                                         DataModel.
                                         getDefault().
                                         getCaption("EXT_INTF_ERR_LOG"),
                                         logNum);
      }

      return found;
    }
    catch (Exception e) {
      throw new
          RemoteException(ExceptionFormat.
                          format(e));
    }
  }

  public boolean list(Object filter, VariantHolder<Object> list,
                      VariantHolder<String> errMsg) {
    try {
      SysUserPaHome sysUserPa = WaiterFactory.
          getWaiter(SysUserPaHome.class);

      // Listing needs EXT_INTF_ERR_LOG_VIEW; a refusal is rethrown so it passes through the shared
      // catch, which formats it into errMsg.
      if (!sysUserPa.validate(null,
                              "EXT_INTF_ERR_LOG_VIEW",
                              Global.UNKNOWN_ID, errMsg)) {
        throw new
            Exception(errMsg.value);
      }

      // list.value must already hold a RecordSet, because unlike getStructure no new one is
      // created here.
      RecordSet ds = (RecordSet) list.value;

      // The map turns filter field names into aliased columns, so ProvideHelper can build
      // conditions from filter; rows are ordered by INTF_CODE, then LOG_NUM.
      HashMap<String, String> fieldMap = new HashMap<String, String> ();
      fieldMap.put("LOG_NUM", "A.LOG_NUM");
      fieldMap.put("INTF_CODE", "A.INTF_CODE");
      fieldMap.put("LOG", "A.LOG");
      fieldMap.put("REG_TIME", "A.REG_TIME");
      fieldMap.put("REG_DATE", "A.REG_DATE");

      NamedStatement st = new NamedStatement(
          TxUnit.
          getConnection());
      ProvideHelper.
          composeSql(st, SQL_SELECT, "", "", "", "INTF_CODE, LOG_NUM", filter,
                     fieldMap);
      RecordSetHelper.
          loadFromResultSet(st.executeQuery(), ds);
      st.close();

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.
          format(e, errMsg);

      return false;
    }
  }

  public boolean flush(Object data, VariantHolder<Object> dataBackfill,
                       VariantHolder<String> errMsg) {
    try {
      DeltaRecordSet delta = (DeltaRecordSet) data;
      SysUserPaHome sysUserPa = WaiterFactory.
          getWaiter(SysUserPaHome.class);

      boolean canAdd = false;
      boolean canModify = false;
      boolean canDelete = false;

      // Each kind of change is validated once, at its first occurrence.
      for (int i = 0; i < delta.recordCount(); i++) {
        if (delta.
            getState(i) == 1) {
          // The flag means "already validated", so this check runs at most once per flush; every
          // added record is numbered and stamped. For example, three state-1 records trigger a
          // single ADD check.
          if (!canAdd) {
            if (!sysUserPa.validate(null,
                                    "EXT_INTF_ERR_LOG_ADD", Global.UNKNOWN_ID,
                                    errMsg)) {
              throw new
                  Exception(errMsg.value);
            }

            canAdd = true;
          }

          // A log number supplied by the caller is kept; only a null one is fetched from the
          // generator, one number per record.
          if (delta.getNewRecord(i).getField("LOG_NUM").isNull()) {
            SysRefNumberHome generator = WaiterFactory.
                getWaiter(SysRefNumberHome.class);
            String logNum = (String) generator.fetch("LOG_NUM", null,
                1);
            delta.getNewRecord(i).getField("LOG_NUM").setString(logNum);
          }

          SysInformationHome sysInformation = WaiterFactory.
              getWaiter(SysInformationHome.class);
          // REG_DATE keeps any value already given, while REG_TIME is always overwritten with the
          // same moment.
          Date now = sysInformation.now();
          if (delta.getNewRecord(i).getField("REG_DATE").isNull()) {
            delta.getNewRecord(i).getField("REG_DATE").setDate(now);
          }
          delta.getNewRecord(i).getField("REG_TIME").setTimestamp(now);
        }
        else if (delta.
                 getState(i) == 2) {
          // Modified records need EXT_INTF_ERR_LOG_MODIFY, checked only once per flush as in the
          // add branch.
          if (!canModify) {
            if (!sysUserPa.validate(null,
                                    "EXT_INTF_ERR_LOG_MODIFY", Global.UNKNOWN_ID,
                                    errMsg)) {
              throw new
                  Exception(errMsg.value);
            }

            SysInformationHome sysInformation = WaiterFactory.
                getWaiter(SysInformationHome.class);
            Date now = sysInformation.now();
            if (delta.getNewRecord(0).getField("REG_DATE").isNull()) {
              delta.getNewRecord(0).getField("REG_DATE").setDate(now);
            }
            delta.getNewRecord(0).getField("REG_TIME").setTimestamp(now);

            canModify = true;
          }
        }
        else if (delta.
                 getState(i) == 3) {
          // Deleted records need only the DELETE permission; none of their fields are changed
          // before saving.
          if (!canDelete) {
            if (!sysUserPa.validate(null,
                                    "EXT_INTF_ERR_LOG_DELETE", Global.UNKNOWN_ID,
                                    errMsg)) {
              throw new
                  Exception(errMsg.value);
            }

            canDelete = true;
          }
        }
      }

      // Every permission check and stamp finishes before the resolver runs, so one refusal stops
      // the batch before any row is saved.
      ResolveHelper resolver = new ResolveHelper();

      resolver.
          db = TxUnit.
          getConnection();
      resolver.table = "EXT_INTF_ERR_LOG";
      resolver.
          option = 1;
      resolver.
          save(delta);

      return true;
    }
    catch (Exception e) {
      // Marks the current transaction for rollback as well as filling errMsg, so a failed flush
      // does not leave its partial work to be committed.
      ExceptionFormat.
          format(e, errMsg);
      TxUnit.
          setRollback();

      return false;
    }
  }

  public boolean add(Object key, Object data, VariantHolder<Object> newKey,
                     VariantHolder<Object> dataBackfill,
                     VariantHolder<String> errMsg) throws RemoteException {
    try {
      DeltaRecordSet delta = (DeltaRecordSet) data;
      SysUserPaHome sysUserPa = WaiterFactory.
          getWaiter(SysUserPaHome.class);

      if (!sysUserPa.validate(null,
                              "EXT_INTF_ERR_LOG_ADD", Global.UNKNOWN_ID, errMsg)) {
        throw new
            Exception(errMsg.value);
      }

      String logNum = (String) key;

      // A null, empty or whitespace-only key means no number was chosen, so a fresh one is
      // fetched; any other key is used exactly as given, untrimmed.
      if (logNum == null || logNum.trim().length() == 0) {
        SysRefNumberHome generator = WaiterFactory.
            getWaiter(SysRefNumberHome.class);
        logNum = (( String) (generator.fetch("LOG_NUM", null,
                                             1)));
      }
      else {
        logNum = (String) key;
      }

      // newKey tells the caller which number was actually stored, including a generated one.
      newKey.value = logNum;
      
      delta.getNewRecord(0).getField("LOG_NUM").setString(logNum);

      SysInformationHome sysInformation = WaiterFactory.
          getWaiter(SysInformationHome.class);
      Date now = sysInformation.now();
      // Unlike flush and modify, add always overwrites REG_DATE as well as REG_TIME.
      delta.getNewRecord(0).getField("REG_DATE").setDate(now);
      delta.getNewRecord(0).getField("REG_TIME").setTimestamp(now);

      ResolveHelper resolver = new ResolveHelper();

      resolver.
          db = TxUnit.
          getConnection();
      resolver.table = "EXT_INTF_ERR_LOG";
      resolver.
          option = 1;
      resolver.
          save(delta);

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.
          format(e, errMsg);
      TxUnit.
          setRollback();

      return false;
    }
  }

  public boolean modify(Object key, Object data, VariantHolder<Object> newKey,
                        VariantHolder<Object> dataBackfill,
                        VariantHolder<String> errMsg) throws RemoteException {
    try {
      DeltaRecordSet delta = (DeltaRecordSet) data;
      SysUserPaHome sysUserPa = WaiterFactory.
          getWaiter(SysUserPaHome.class);

      if (!sysUserPa.validate(null,
                              "EXT_INTF_ERR_LOG_MODIFY", Global.UNKNOWN_ID,
                              errMsg)) {
        throw new
            Exception(errMsg.value);
      }

      SysInformationHome sysInformation = WaiterFactory.
          getWaiter(SysInformationHome.class);
      Date now = sysInformation.now();
      // REG_DATE is filled only when empty, so the original registration date survives an edit,
      // while REG_TIME is refreshed on every modify.
      if (delta.getNewRecord(0).getField("REG_DATE").isNull()) {
        delta.getNewRecord(0).getField("REG_DATE").setDate(now);
      }
      delta.getNewRecord(0).getField("REG_TIME").setTimestamp(now);

      ResolveHelper resolver = new ResolveHelper();

      resolver.
          db = TxUnit.
          getConnection();
      resolver.table = "EXT_INTF_ERR_LOG";
      resolver.
          option = 1;
      // A null key throws here and ends in the catch as a false result. When the new key differs
      // from the old one, the resolver receives both through changeKey before saving.
      if (!key.equals(newKey.value)) {
        resolver.
            changeKey(key, newKey.value);
      }
      resolver.
          save(delta);

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.
          format(e, errMsg);
      TxUnit.
          setRollback();

      return false;
    }
  }

  // Removing log entries is not supported.
  public boolean remove(Object key, VariantHolder<String> errMsg) throws
      RemoteException {
    return false;
  }


  public boolean addAsyn(Object key, Object data, VariantHolder<Object> newKey,
                         VariantHolder<Object> dataBackfill,
                         VariantHolder<String> errMsg) throws RemoteException {
    try {
      // The call goes through WaiterFactory instead of this.add, so it reaches whatever
      // ExtIntfErrLogHome implementation the factory supplies; dataBackfill is passed on as null.
      ExtIntfErrLogHome scalerIntfErrLogHome = WaiterFactory.
          getWaiter(ExtIntfErrLogHome.class);
      // A false result from add is turned into an exception, so the catch reformats errMsg and
      // marks the rollback again.
      if (!scalerIntfErrLogHome.add(key, data, newKey, null, errMsg)) {
        throw new
            Exception(errMsg.value);
      }

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.
          format(ex, errMsg);
      TxUnit.
          setRollback();

      return false;
    }
  }

  public boolean modifyAsyn(Object key, Object data,
                            VariantHolder<Object> newKey,
                            VariantHolder<Object> dataBackfill,
                            VariantHolder<String> errMsg) throws RemoteException {
    try {
      // Mirrors addAsyn, routing through the factory to modify and passing null for dataBackfill.
      ExtIntfErrLogHome scalerIntfErrLogHome = WaiterFactory.
          getWaiter(ExtIntfErrLogHome.class);
      if (!scalerIntfErrLogHome.modify(key, data, newKey, null, errMsg)) {
        throw new
            Exception(errMsg.value);
      }

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.
          format(ex, errMsg);
      TxUnit.
          setRollback();

      return false;
    }
  }
}
