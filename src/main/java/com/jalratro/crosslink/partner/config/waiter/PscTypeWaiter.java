/*
 * Serves the PSC_TYPE configuration table by reading its rows and saving batches of changes to it.
 * The read methods all build on BASE_SQL, which adds the product category name through a left
 * outer join on PROD_CAT, and run on the connection held by TxUnit. getStructure returns only the
 * column layout, get loads or just checks one row by key, and list loads a filtered set. flush
 * checks the caller's rights for each kind of change first, then saves through ResolveHelper, then
 * audits deletions. Failures go into errorHolder with a false result, except in get, which throws
 * RemoteException.
 */
package com.jalratro.crosslink.partner.config.waiter;

import com.jalratro.crosslink.partner.config.homeintf.PscTypeHome;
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

public class PscTypeWaiter implements PscTypeHome {
  public boolean getStructure(VariantHolder<Object> dataHolder,
                              VariantHolder<String> errorHolder) {
    try {
      // A record set is created when the caller passes none, so the caller can read it back from
      // the holder.
      if (dataHolder.value == null)
        dataHolder.value = new TransientRecordSet();
      RecordSet rs = (RecordSet) dataHolder.value;

      Connection db = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(db);
      // The condition 1 = 2 is never true, so the query returns no rows but still carries the
      // columns of BASE_SQL, giving an empty record set with the full layout.
      stmt.prepare(
          BASE_SQL + "WHERE 1 = 2"
      );
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      stmt.close();

      return true;
    }
    catch (Exception ex) {
      // ExceptionFormat writes the message into errorHolder, so the caller gets false plus a
      // readable reason instead of an exception.
      ExceptionFormat.format(ex, errorHolder);

      return false;
    }
  }

  public boolean get(Object key, VariantHolder<Object> dataHolder,
                     VariantHolder<String> errorHolder) throws RemoteException {
    try {
      // A null dataHolder selects the existence-only path further down, where the row is tested
      // but never loaded.
      if (dataHolder != null && dataHolder.value == null)
        dataHolder.value = new TransientRecordSet();
      RecordSet rs = dataHolder != null ? (RecordSet) dataHolder.value : null;

      Connection db = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(db);
      stmt.prepare(
          BASE_SQL + " WHERE PSC_TYPE = :PSC_TYPE"
          );
      // key must be a String; any other type fails the cast and comes out as a RemoteException.
      stmt.setString("PSC_TYPE", (String) key);
      ResultSet rsGet = stmt.executeQuery();
      boolean found;
      if (rs != null) {
        RecordSetHelper.loadFromResultSet(rsGet, rs);
        found = rs.recordCount() > 0;
      }
      else {
        // Only the first row is read: one row is enough to prove that the key exists.
        found = rsGet.next();
        rsGet.close();
      }
      stmt.close();
      // A missing key is not an error here: the message fills in the caption and the key, and the
      // method returns false.
      if (!found)
        errorHolder.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
            DataModel.getDefault().getCaption("PSC_TYPE"),
            key
            );

      return found;
    }
    catch (Exception ex) {
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

  public boolean list(Object key, VariantHolder<Object> dataHolder,
                      VariantHolder<String> errorHolder) {
    try {
      // Unlike getStructure, no record set is created here, so the caller must supply one in
      // dataHolder.
      RecordSet rs = (RecordSet) dataHolder.value;

      Connection db = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(db);
      // ProvideHelper prepares the statement on stmt from BASE_SQL, with PSC_TYPE as the key
      // column and key as its value.
      ProvideHelper.composeSql(stmt,
          BASE_SQL,
          "",
          "",
          "",
          "PSC_TYPE",
          key,
          null
          );
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      stmt.close();

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);

      return false;
    }
  }

  public boolean flush(Object key, VariantHolder<Object> dataHolder,
                       VariantHolder<String> errorHolder) {
    try {
      // Each flag makes sure a permission is checked at most once per flush, however many records
      // share that state.
      boolean checkedADD = false;
      boolean checkedMODIFY = false;
      boolean checkedDELETE = false;
      // In flush, key carries the batch of changed records, not a row key.
      DeltaRecordSet drs = (DeltaRecordSet) key;
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);

      // Record states: 1 = added, 2 = modified, 3 = deleted
      for (int i = 0; i < drs.recordCount(); ++i) {
        // Example: for states 1, 1, 2, 1, 3, ADD is checked at i = 0, MODIFY at i = 2 and DELETE
        // at i = 4, and the loop then stops.
        if (drs.getState(i) == 1 && !checkedADD) {
          // On a refusal, errorHolder already holds the reason; rethrowing it sends control to the
          // catch block, so nothing is saved.
          if (sysUserPaHome.validate(null,"PSC_TYPE_ADD",
                                     Global.UNKNOWN_ID,errorHolder) == false)
            throw new Exception(errorHolder.value);
          checkedADD = true;
        }

        if (drs.getState(i) == 2 && !checkedMODIFY) {
          if (sysUserPaHome.validate(null,"PSC_TYPE_MODIFY",
                                     Global.UNKNOWN_ID,errorHolder) == false)
            throw new Exception(errorHolder.value);
          checkedMODIFY = true;
        }

        if (drs.getState(i) == 3 && !checkedDELETE) {
          if (sysUserPaHome.validate(null,"PSC_TYPE_DELETE",
                                     Global.UNKNOWN_ID,errorHolder) == false)
            throw new Exception(errorHolder.value);
          checkedDELETE = true;
        }

        if (checkedADD && checkedMODIFY && checkedDELETE) break;
      }

      // Saving starts only after every needed permission has passed.
      ResolveHelper r = new ResolveHelper();
      r.db = TxUnit.getConnection();
      r.table = "PSC_TYPE";
      r.option = 1;
      r.save((DeltaRecordSet) key);
      // The holder is emptied after the save, so the caller must reload through get or list to see
      // the stored state.
      dataHolder.value = null;

      SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
      // Deletions are audited only after the save has succeeded, one audit call for each deleted
      // record, naming its PSC_TYPE.
      for (int i = 0; i < ((DeltaRecordSet)key).recordCount(); ++i) {
        if (((DeltaRecordSet)key).getState(i) == 3) {
           sysAuditHome.audit(null,"PSC_TYPE_DELETE",((DeltaRecordSet)key).getNewRecord(i).getField("PSC_TYPE").getString());
        }
      }

      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      // The transaction is marked for rollback, so a save that has already run is not committed
      // when a later step fails.
      TxUnit.setRollback();

      return false;
    }
  }

  /**
   * The string ends with a space and has no WHERE clause, so callers append their own condition.
   * The outer join keeps types that have no matching category, and for those PROD_CAT_NAME is
   * null.
   */
  private static final String BASE_SQL =
      "SELECT A.PSC_TYPE, A.DESCRIPTION, A.RCV_WAREH_REQD, A.PUC_AUTO_GEN, "
    + "A.PUC_AUTO_CHK, A.IS_PU_ITMD, A.IS_PU_ITMD_ALT, "
    + "A.DELIV_WAREH_REQD, A.SLC_AUTO_GEN, A.SLC_AUTO_CHK, "
    + "A.IS_SL_ITMD, A.IS_SL_ITMD_ALT, A.TRAN_UNIT_REQD, "
    + "A.DR_DIFF_JGD, A.DR_DIFF_JGD_ALT, A.MULTI_IMPL, "
    + "A.MULTI_IMPL_ALT, A.IMPL_BY_INS, A.IMPL_BY_INS_ALT, "
    + "A.IS_SPOT, A.IS_SPOT_ALT, A.PRC_SITE, A.PRC_SITE_ALT, "
    + "A.FIXED_UNIT_PRICE, A.RQD_CTRL, A.RQD_CTRL_ALT, "
    + "A.SPL_ENABLED, A.SPL_ENABLED_ALT, A.EXBL_RATE, A.IS_CMS, "
    + "A.IS_CMS_ALT, A.PS_STL_MTHD, A.PS_STL_MTHD_ALT, "
    + "A.MFZ_ENABLED, A.MFZ_ENABLED_ALT, A.PS_MFZ_SITE, "
    + "A.PS_MFZ_SITE_ALT, A.DPST_RATE, A.GM_ENABLED, "
    + "A.GM_ENABLED_ALT, A.GM_RATE, A.PLAN_CTRL, "
    + "A.PLAN_CTRL_ALT, BXI_ENABLED, A.BXI_ENABLED_ALT, "
    + "A.PROD_CAT_ID, B.PROD_CAT_NAME "
    + "FROM (PSC_TYPE A LEFT OUTER JOIN PROD_CAT B "
    + "ON (A.PROD_CAT_ID = B.PROD_CAT_ID)) "
    + "";
}
