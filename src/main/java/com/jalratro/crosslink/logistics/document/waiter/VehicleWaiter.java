/*
 * Serves vehicle records to clients: it reports their column layout, fetches one vehicle by key,
 * lists the current owner's vehicles, saves client changes, and flips the IDLE flag to lock or
 * unlock a vehicle. Every read builds on one shared SELECT, and every method takes its connection
 * from TxUnit. The session's OWNER_ID topic confines both listing and saving to one unit. Failures
 * are formatted into messageHolder with a false return, except get, which throws RemoteException;
 * flush, lock and unlock also mark the transaction for rollback.
 */
package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.VehicleHome;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.sql.Connection;
import java.text.MessageFormat;

public class VehicleWaiter implements VehicleHome {

  /**
   * The inner join to SYS_UNIT hides any vehicle whose unit row is missing. The outer joins keep
   * vehicles with no keeper, and in that case KEEPER_CODE, KEEPER_NAME and KEEPER_NUM come back
   * null. KEEPER_NUM is matched on both keeper and vehicle unit, so it is the keeper's number
   * within that unit.
   */
  private final static String baseSelectSql = "SELECT A.UNIT_ID, D.UNIT_CODE, D.UNIT_NAME, A.VEH_NUM, A.MODEL, A.VEH_TYPE, A.SEATS, A.LOAD_CAP, A.MF_DATE, A.PU_DATE, A.KEEPER_ID, A.IDLE, A.USABLE, A.REMARKS, B.PRSNL_CODE AS KEEPER_CODE, B.FULL_NAME AS KEEPER_NAME, C.PRSNL_NUM AS KEEPER_NUM FROM (((VEHICLE A INNER JOIN SYS_UNIT D ON (A.UNIT_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL B ON (A.KEEPER_ID = B.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.KEEPER_ID = C.PRSNL_ID AND A.UNIT_ID = C.OWNER_ID)) ";

    /**
     * Fills the caller's record set with columns only, creating a TransientRecordSet when the
     * holder is empty so the caller can read the layout afterwards.
     */
    public boolean getStructure(VariantHolder<Object> dataHolder,
                              VariantHolder<String> messageHolder) {
    try {
      if (dataHolder.value == null) {
        dataHolder.value = new TransientRecordSet();
      }
      RecordSet rs = (RecordSet) dataHolder.value;

      // Load record format
      Connection conn = TxUnit.getConnection();

      NamedStatement ns = new NamedStatement(conn);
      // The condition 1 = 2 never matches, so only result-set metadata reaches the record set.
      ns.prepare(baseSelectSql +
         "WHERE 1 = 2");
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
      ns.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);
      return false;
    }
  }

  /**
   * keyValues must be an Object[] holding the UNIT_ID as a BigDecimal at index 0 and the VEH_NUM
   * string at index 1. A null dataHolder turns this into a pure existence check.
   */
  public boolean get(Object keyValues, VariantHolder<Object> dataHolder,
                     VariantHolder<String> messageHolder)
      throws RemoteException {
    try {
      java.math.BigDecimal pUNIT_ID = (java.math.BigDecimal) ( (Object[])
          keyValues)[0];
      String pVEH_NUM = (String) ( (Object[]) keyValues)[1];
      if (dataHolder != null && dataHolder.value == null) {
        dataHolder.value = new TransientRecordSet();
      }
      RecordSet rs = ( (dataHolder != null) ? (RecordSet) dataHolder.value :
                      null);

      // Load record data
      Connection conn = TxUnit.getConnection();

      NamedStatement ns = new NamedStatement(conn);

      ns.prepare(baseSelectSql +
                 "WHERE A.UNIT_ID = :UNIT_ID AND A.VEH_NUM = :VEH_NUM");
      ns.setBigDecimal("UNIT_ID", pUNIT_ID);
      ns.setString("VEH_NUM", pVEH_NUM);
      java.sql.ResultSet rss = ns.executeQuery();
      boolean exists;
      // Without a record set, only the first row is probed; with one, the whole result is loaded
      // and its count decides.
      if (rs != null) {
        RecordSetHelper.loadFromResultSet(rss, rs);
        exists = rs.recordCount() > 0;
      } else {
        exists = rss.next();
        rss.close();
      }
      ns.close();
      // messageHolder is written only when nothing matched, so a successful call leaves any
      // earlier message untouched.
      if (!exists) {
        messageHolder.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
            DataModel.getDefault().getCaption("VEHICLE.VEH_NUM"), pVEH_NUM);
      }

      return exists;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * dataHolder.value must already hold a RecordSet, because unlike getStructure this method never
   * creates one.
   */
  public boolean list(Object criteria, VariantHolder<Object> dataHolder,
                      VariantHolder<String> messageHolder) {
    try {
      RecordSet rs = (RecordSet) dataHolder.value;

      // Load records
      Connection conn = TxUnit.getConnection();

      NamedStatement ns = new NamedStatement(conn);

      // Maps the field names clients use in criteria to the aliased join columns, so a filter on
      // KEEPER_NAME, for example, becomes a condition on B.FULL_NAME.
      java.util.HashMap map = new java.util.HashMap();
      map.put("UNIT_ID",  "A.UNIT_ID");
      map.put("UNIT_CODE",  "D.UNIT_CODE");
      map.put("UNIT_NAME",  "D.UNIT_NAME");
      map.put("VEH_NUM",  "A.VEH_NUM");
      map.put("MODEL",  "A.MODEL");
      map.put("VEH_TYPE",  "A.VEH_TYPE");
      map.put("SEATS",  "A.SEATS");
      map.put("LOAD_CAP",  "A.LOAD_CAP");
      map.put("MF_DATE",  "A.MF_DATE");
      map.put("PU_DATE",  "A.PU_DATE");
      map.put("KEEPER_ID",  "A.KEEPER_ID");
      map.put("IDLE",  "A.IDLE");
      map.put("USABLE",  "A.USABLE");
      map.put("REMARKS",  "A.REMARKS");
      map.put("KEEPER_CODE", "B.PRSNL_CODE");
      map.put("KEEPER_NAME", "B.FULL_NAME");
      map.put("KEEPER_NUM", "C.PRSNL_NUM");
      java.math.BigDecimal OWNER_ID = (java.math.BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      // The VEHICLE_VIEW permission is checked before any query runs. On failure its message is
      // rethrown and then formatted back into messageHolder by the catch block.
      if (!WaiterFactory.getWaiter(SysUserPaHome.class).
          validate(null, "VEHICLE_VIEW", Global.UNKNOWN_ID, messageHolder)) {
        throw new Exception(messageHolder.value);
      }
      // The fixed condition A.UNIT_ID = :UNIT_ID goes in with the criteria, so whatever the client
      // asks for, rows stay within one unit.
      ProvideHelper.composeSql(ns, baseSelectSql,  "A.UNIT_ID = :UNIT_ID","", "", "A.UNIT_ID,A.VEH_NUM", criteria, map);


      // The placeholder is bound only after composeSql has built the statement, using the
      // session's OWNER_ID.
      ns.setBigDecimal("UNIT_ID", OWNER_ID);
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
      ns.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);
      return false;
    }
  }

  /**
   * records must be a DeltaRecordSet. On success dataHolder receives a fresh delta copy of the
   * saved rows.
   */
  public boolean flush(Object records, VariantHolder<Object> dataHolder,
                       VariantHolder<String> messageHolder) {
    try {
      java.math.BigDecimal OWNER_ID = (java.math.BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      // Check permission
      boolean addCheck = false;
      boolean updateCheck = false;
      boolean deleteCheck = false;
      DeltaRecordSet drs = (DeltaRecordSet) records;
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      // Each permission is checked at most once per call. For example, five added rows and two
      // deleted rows trigger VEHICLE_ADD and VEHICLE_DELETE once each, and VEHICLE_MODIFY never.
      // The loop stops early once all three have passed.
      for (int i = 0; i < drs.recordCount(); i++) {

        // Record state 1: added
        if (drs.getState(i) == 1 && !addCheck) {
          if (!sysUserPaHome.validate(null, "VEHICLE_ADD", Global.UNKNOWN_ID,
                                      messageHolder)) {
            throw new Exception(messageHolder.value);
          }
          addCheck = true;
        }
        // Record state 2: modified
        if (drs.getState(i) == 2 && !updateCheck) {
          if (!sysUserPaHome.validate(null, "VEHICLE_MODIFY", Global.UNKNOWN_ID,
                                      messageHolder)) {
            throw new Exception(messageHolder.value);
          }
          updateCheck = true;
        }
        // Record state 3: deleted
        if (drs.getState(i) == 3 && !deleteCheck) {
          if (!sysUserPaHome.validate(null, "VEHICLE_DELETE", Global.UNKNOWN_ID,
                                      messageHolder)) {
            throw new Exception(messageHolder.value);
          }
          deleteCheck = true;
        }
        if (addCheck && updateCheck && deleteCheck) {
          break;
        }
      }
      // All permission checks finish before anything is written, so a refused permission leaves
      // the table untouched.
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "VEHICLE";
      rh.option = 1;
      java.util.HashMap hm = new java.util.HashMap();
      hm.put("UNIT_ID", OWNER_ID );
      // UNIT_ID is supplied from the session owner, not from the client's records.
      rh.foreignKeyValues = hm;
      rh.save(drs);
      DeltaRecordSet ndrs = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(drs, ndrs);
      dataHolder.value = ndrs;

      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(
          SysAuditHome.class);
      // Runs only after the save succeeded, and only deletions are audited, each recording the
      // session's OWNER_CODE and the vehicle's VEH_NUM.
      for (int i = 0; i < drs.recordCount(); i++) {
        if (drs.getState(i) == 3) {
          sysAuditHome.audit(null, "VEHICLE_DELETE",
                             new Object[] {
                             WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), drs.getNewRecord(i).getField("VEH_NUM").getString()
          });
        }
      }

      return true;

    } catch (Exception e) {
      ExceptionFormat.format(e, messageHolder);
      // Rollback is requested so a failure part-way through the save undoes the rows already
      // written in this transaction.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Works as a conditional update: IDLE changes from T to F only when the vehicle is both idle and
   * usable. A second lock on an already locked vehicle therefore matches no row and fails.
   */
  public boolean lock(Object criteria, VariantHolder<String> messageHolder) {
    try {
      java.math.BigDecimal UNIT_ID = (java.math.BigDecimal) ( (Object[])
          criteria)[0];
      String VEH_NUM = (String) ( (Object[]) criteria)[1];
      NamedStatement nst = new NamedStatement(TxUnit.getConnection());
      nst.prepare("UPDATE VEHICLE SET IDLE = :NEW_IDLE WHERE UNIT_ID = :UNIT_ID AND VEH_NUM = :VEH_NUM AND IDLE = :IDLE AND USABLE = :USABLE");
      nst.setBigDecimal("UNIT_ID", UNIT_ID);
      nst.setString("VEH_NUM", VEH_NUM);
      nst.setString("IDLE", "T");
      nst.setString("USABLE", "T");
      nst.setString("NEW_IDLE", "F");
      // Zero updated rows means the vehicle is missing, already locked (IDLE F), or unusable
      // (USABLE F). All three cases give the same message with the LOCKED caption.
      if (nst.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_ACTION"),
            DataModel.getDefault().getCaption("VEHICLE"),
            VEH_NUM, DataModel.getDefault().getCaption("LOCKED")));
      }
      nst.close();
      return true;
    } catch (Exception e) {
      TxUnit.setRollback();
      ExceptionFormat.format(e, messageHolder);
      return false;
    }
  }

  /**
   * Sets IDLE back to T with no IDLE or USABLE condition. Reversing therefore fails only when no
   * vehicle has the given UNIT_ID and VEH_NUM.
   */
  public boolean unlock(Object criteria, VariantHolder<String> messageHolder) {
    try {
      java.math.BigDecimal UNIT_ID = (java.math.BigDecimal) ( (Object[])
          criteria)[0];
      String VEH_NUM = (String) ( (Object[]) criteria)[1];
      NamedStatement nst = new NamedStatement(TxUnit.getConnection());
      nst.prepare("UPDATE VEHICLE SET IDLE = :IDLE WHERE UNIT_ID = :UNIT_ID AND VEH_NUM = :VEH_NUM ");
      nst.setString("IDLE", "T");
      nst.setBigDecimal("UNIT_ID", UNIT_ID);
      nst.setString("VEH_NUM", VEH_NUM);
      if (nst.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_REVERSE_ACTION"),
            DataModel.getDefault().getCaption("VEHICLE"),
            VEH_NUM, DataModel.getDefault().getCaption("LOCKED")));
      }
      nst.close();
      return true;
    } catch (Exception e) {
      // The rollback is requested before formatting, so the transaction is marked even if
      // formatting the message itself throws.
      TxUnit.setRollback();
      ExceptionFormat.format(e, messageHolder);
      return false;
    }
  }

}
