/*
 * Serves CUST_GDC rows, each keyed by a from grade and a to grade, over one base SELECT:
 * getStructure loads the columns with no rows, get fetches or probes one pair, list loads rows
 * under caller conditions, and flush checks permissions, saves deltas, then audits deletions.
 * getStructure, list and flush report failure as false plus a sentenceId message, while get
 * rethrows as RemoteException; flush also marks the transaction for rollback.
 */
package com.jalratro.crosslink.customer.config.waiter;

import com.jalratro.crosslink.customer.config.homeintf.CustomerGradeControlHome;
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
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class CustomerGradeControlWaiter implements
    CustomerGradeControlHome {
  /**
   * Ends in a space because getStructure and get append their WHERE text without one; dropping it
   * would run CUST_GDC into WHERE.
   */
  private static final String customerGradeControlQuery =
      "SELECT FROM_CUST_GRD, TO_CUST_GRD, PNT_ACMD, SGL_VAL FROM CUST_GDC ";

  /**
   * @param structure VariantHolder
   * @param sentenceId VariantHolder
   * @return boolean
   */
  public boolean getStructure(VariantHolder<Object> structure,
                              VariantHolder<String> sentenceId) {
    try {
      if (structure.value == null)
        structure.value = new TransientRecordSet();
      RecordSet resset = (RecordSet) structure.value;
      Connection conn = TxUnit.getConnection();
      NamedStatement ds = new NamedStatement(conn);
      // The false condition returns no rows, leaving only the result's columns to load into
      // resset.
      ds.prepare(customerGradeControlQuery + "WHERE 1 = 2");
      RecordSetHelper.loadFromResultSet(ds.executeQuery(), resset);
      ds.close();
      return true;

    }
    catch (Exception e) {
      ExceptionFormat.format(e, sentenceId);
      return false;
    }

  }

  /**
   * @param apiSpec Object
   * @param serialized VariantHolder
   * @param sentenceId VariantHolder
   * @return boolean
   * @throws RemoteException
   */
  public boolean get(Object apiSpec, VariantHolder<Object> serialized,
                     VariantHolder<String> sentenceId) throws RemoteException {
    try {
      // apiSpec must be an Object array with the from grade at index 0 and the to grade at index
      // 1; both must match.
      String fromCustGrade = (String) ( (Object[]) apiSpec)[0];
      String toCustGrade = (String) ( (Object[]) apiSpec)[1];
      if (serialized != null && serialized.value == null)
        serialized.value = new TransientRecordSet();
      // A null holder means nothing is loaded and the call only tests whether the pair exists.
      RecordSet resset = serialized != null ? (RecordSet) serialized.value :
          null;
      Connection conn = TxUnit.getConnection();
      NamedStatement ds = new NamedStatement(conn);
      ds.prepare(customerGradeControlQuery +
                 "WHERE FROM_CUST_GRD = :FROM_CUST_GRD AND TO_CUST_GRD = :TO_CUST_GRD ");
      ds.setString("FROM_CUST_GRD", fromCustGrade);
      ds.setString("TO_CUST_GRD", toCustGrade);
      ResultSet rs = ds.executeQuery();
      boolean found = true;

      if (resset != null) {
        RecordSetHelper.loadFromResultSet(rs, resset);
        found = resset.recordCount() > 0;
      }
      else {
        found = rs.next();
        rs.close();
      }
      ds.close();
      if (!found) {
        // The missing key appears as from and to joined by a colon, so grades A and B show as A:B
        // after the CUST_GDC caption.
        sentenceId.value = MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_UNKNOWN_OBJECT"),
                                               DataModel.getDefault().
                                               getCaption("CUST_GDC"),
                                               fromCustGrade + ":" + toCustGrade);
        return false;
      }
      return true;

    }
    catch (Exception e) {
      // Unlike the other methods here, a failure is thrown to the caller and sentenceId is not
      // set.
      throw new RemoteException(ExceptionFormat.format(e));
    }

  }

  /**
   * @param extraConds Object
   * @param serialized VariantHolder
   * @param sentenceId VariantHolder
   * @return boolean
   */
  public boolean list(Object extraConds, VariantHolder<Object> serialized,
                      VariantHolder<String> sentenceId) {
    try {
      // The caller must supply the record set; list does not create one.
      RecordSet resset = (RecordSet) serialized.value;
      Connection conn = TxUnit.getConnection();
      NamedStatement ds = new NamedStatement(conn);
      // composeSql must prepare ds from the base query and extraConds, as no other prepare call
      // precedes executeQuery.
      ProvideHelper.composeSql(ds, customerGradeControlQuery, "", "", "", "FROM_CUST_GRD,TO_CUST_GRD",
                   extraConds, null);
      RecordSetHelper.loadFromResultSet(ds.executeQuery(), resset);
      ds.close();
      return true;

    }
    catch (Exception e) {
      ExceptionFormat.format(e, sentenceId);
      return false;
    }

  }

  /**
   * @param deltas Object
   * @param structure VariantHolder
   * @param sentenceId VariantHolder
   * @return boolean
   */
  public boolean flush(Object deltas, VariantHolder<Object> structure,
                       VariantHolder<String> sentenceId) {
    try {
      boolean valid_ins;
      boolean valid_upd;
      boolean valid_del;
      valid_ins = false;
      valid_upd = false;
      valid_del = false;
      // The cast is inside the try, so a wrong deltas type is reported through sentenceId and
      // rolled back.
      DeltaRecordSet drs = (DeltaRecordSet) deltas;
      SysUserPaHome sysPa = WaiterFactory.getWaiter(
          SysUserPaHome.class);

      // start validation (record states: 1 = inserted, 2 = modified, 3 = deleted)
      for (int i = 0; i < drs.recordCount(); i++) {
        // Each flag turns true after the first granted check for its state, so each of the three
        // permissions is asked at most once per flush; a refusal throws with validate's message.
        if (drs.getState(i) == 1 && !valid_ins) {
          if (!sysPa.validate(null, "CUSTOMER_GRADE_CONTROL_ADD", Global.UNKNOWN_ID, sentenceId)) {
            throw new Exception(sentenceId.value);
          } else {
            valid_ins = true;
          }
        }

        if (drs.getState(i) == 2 && !valid_upd) {
          if (!sysPa.validate(null, "CUSTOMER_GRADE_CONTROL_MODIFY", Global.UNKNOWN_ID, sentenceId)) {
            throw new Exception(sentenceId.value);
          } else {
            valid_upd = true;
          }
        }

        if (drs.getState(i) == 3 && !valid_del) {
          if (!sysPa.validate(null, "CUSTOMER_GRADE_CONTROL_DELETE", Global.UNKNOWN_ID, sentenceId)) {
            throw new Exception(sentenceId.value);
          } else {
            valid_del = true;
          }
        }

        // Stops early only when all three are granted; with 5 inserts then 2 deletes, ADD and
        // DELETE are each checked once, MODIFY never, so all 7 records are still scanned.
        if (valid_ins && valid_upd && valid_del) {
          break;
        }
      }
      // end of validation

      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "CUST_GDC";
      rh.option = 1;
      // Reached only after every needed permission passed; drs and deltas are the same object.
      rh.save( (DeltaRecordSet) deltas);

      // The caller's structure holder is emptied once the save has succeeded.
      structure.value = null;

      // start of audit
      SysAuditHome sysAudit = WaiterFactory.getWaiter(
          SysAuditHome.class);

      // Auditing follows the save; an audit failure still reaches the catch and flags rollback.
      for (int i = 0; i < drs.recordCount(); i++) {
        if (drs.getState(i) == 3) {
          // Each deleted record is audited with its FROM_CUST_GRD and TO_CUST_GRD values as
          // strings.
          sysAudit.audit(null, "CUSTOMER_GRADE_CONTROL_DELETE", new Object[] {
                         drs.getNewRecord(i).getField("FROM_CUST_GRD").
                         getString(),
                         drs.getNewRecord(i).getField("TO_CUST_GRD").getString()
          });
        }
      }
      // end of audit

      return true;

    }
    catch (Exception e) {
      ExceptionFormat.format(e, sentenceId);
      // Flags the TxUnit transaction for rollback on a failure in validation, save or audit.
      TxUnit.setRollback();
      return false;
    }
  }
}
