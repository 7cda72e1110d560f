/*
 * Serves source-type configuration records, each a SRC_TYPE row joined to its RTC_TYPE row. Its
 * four entry points share one SELECT and the current TxUnit connection. getStructure, get and list
 * append a WHERE clause or criteria to that SELECT and load the rows into a RecordSet the caller
 * holds. flush checks the user's add, modify and delete rights for the kinds of change present,
 * saves the deltas to SRC_TYPE, audits each deletion and requests a rollback on any failure.
 */
package com.jalratro.crosslink.sales.config.waiter;

import com.jalratro.crosslink.sales.config.homeintf.SrcTypeHome;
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

import java.sql.ResultSet;
import java.text.MessageFormat;

public class SrcTypeWaiter implements SrcTypeHome {
  /**
   * Shared SELECT of the source-type columns plus the intermediary, enablement and site flags of
   * its RTC type; callers append their WHERE clause right after the closing parenthesis.
   */
  private static final String srcTypeQuery =
      "SELECT A.SRC_TYPE, A.DESCRIPTION, A.RTC_TYPE, A.SR_BRDG_MODE, "
          + "A.SR_BRDG_MODE_ALT, B.IS_SR_ITMD, B.IS_SR_ITMD_ALT, B.IS_PR_ITMD, "
          + "B.IS_PR_ITMD_ALT, A.AF_REQD, A.AF_REQD_ALT, A.ACTIVE, B.PSC_REQD, "
          + "B.DELIV_WAREH_REQD, B.PRC_AUTO_GEN, B.PRC_AUTO_CHK, B.RCV_WAREH_REQD, "
          + "B.SRC_AUTO_GEN, B.SRC_AUTO_CHK, B.TRAN_UNIT_REQD, B.DR_DIFF_JGD, "
          + "B.DR_DIFF_JGD_ALT, B.PRC_SITE, B.PRC_SITE_ALT, B.FIXED_UNIT_PRICE, "
          + "B.SPL_ENABLED, "
          + " B.SPL_ENABLED_ALT, B.EXBL_RATE, B.IS_CMS, B.IS_CMS_ALT, B.RTNA_INVD, "
          + "B.RTNA_INVD_ALT, B.ACC_ENABLED, B.ACC_ENABLED_ALT, B.RTN_ACC_SITE, "
          + "B.RTN_ACC_SITE_ALT, B.ACC_RATE, B.BXI_ENABLED, B.BXI_ENABLED_ALT, "
          + "B.MULTI_IMPL, B.MULTI_IMPL_ALT, B.PROD_CAT_ID "
          + " FROM (SRC_TYPE A INNER JOIN RTC_TYPE B ON (A.RTC_TYPE = B.RTC_TYPE))";

  public boolean getStructure(
      VariantHolder<Object> result,
      VariantHolder<String> error)
      throws RemoteException {

    try {
      // Creates an empty record set when the caller passes none, so the structure can be handed
      // back in result.
      if (result.value == null) result.value = new TransientRecordSet();

      RecordSet srcTypeRecordSet = (RecordSet) result.value;

      NamedStatement ps = new NamedStatement(TxUnit.getConnection());

      // The condition 1 = 2 never matches, so the load yields only the column layout of the query
      // with no rows.
      ps.prepare(srcTypeQuery + "WHERE 1 = 2");

      RecordSetHelper.loadFromResultSet(ps.executeQuery(), srcTypeRecordSet);

      ps.close();

      return true;
    } catch (Exception e) {
      // Failures are reported through error and a false return rather than thrown.
      ExceptionFormat.format(e, error);

      return false;
    }
  }

  public boolean get(
      Object key, /* String srcType */
      VariantHolder<Object> result,
      VariantHolder<String> error)
      throws RemoteException {

    try {
      String srcType = (String) key;

      // result may be null; then the source type is only checked for existence and no data is
      // loaded.
      if (result != null && result.value == null)
        result.value = new TransientRecordSet();

      RecordSet srcTypeRecordSet = (result != null) ? (RecordSet) result.value : null;

      NamedStatement ps = new NamedStatement(TxUnit.getConnection());

      ps.prepare(srcTypeQuery + "WHERE A.SRC_TYPE = :SRC_TYPE");

      ps.setString("SRC_TYPE", srcType);

      ResultSet rs = ps.executeQuery();

      boolean found;

      if (srcTypeRecordSet != null) {
        RecordSetHelper.loadFromResultSet(rs, srcTypeRecordSet);

        found = srcTypeRecordSet.recordCount() > 0;
      } else {
        found = rs.next();
        rs.close();
      }

      ps.close();

      // An unknown source type is thrown as a RemoteException carrying the formatted
      // MSG_UNKNOWN_OBJECT sentence, unlike the other methods, which return false; error is never
      // filled here, so a returned value is always true.
      if (!found)
        throw new Exception(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                    DataModel.getDefault().getCaption("SRC_TYPE"),
                    srcType));

      return found;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  public boolean list(
      Object criteria,
      VariantHolder<Object> result,
      VariantHolder<String> error)
      throws RemoteException {

    try {
      // Unlike getStructure and get, no record set is created here, so the caller must supply one
      // in result.value.
      RecordSet srcTypeRecordSet = (RecordSet)result.value;

      NamedStatement ps = new NamedStatement(TxUnit.getConnection());

      // ProvideHelper prepares ps from the shared query, the caller's criteria and the A.SRC_TYPE
      // column list.
      ProvideHelper.composeSql(ps, srcTypeQuery, "", "", "", "A.SRC_TYPE", criteria, null);

      RecordSetHelper.loadFromResultSet(ps.executeQuery(), srcTypeRecordSet);

      ps.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);

      return false;
    }
  }

  public boolean flush(
      Object deltas,
      VariantHolder<Object> result,
      VariantHolder<String> error)
      throws RemoteException {

    try {
      boolean add = false, modify = false, delete = false;
      DeltaRecordSet rs = (DeltaRecordSet) deltas;

      SysUserPaHome userpa =
          WaiterFactory.getWaiter(SysUserPaHome.class);

      // Check each kind of change (1 = add, 2 = modify, 3 = delete) once
      OUTER:
      for (int i = 0; i < rs.recordCount(); i++) {
        // Each right is validated at most once per flush: for states [2, 2, 3], MODIFY is checked
        // at index 0, skipped at 1, DELETE is checked at 2, and ADD is never checked.
        switch (rs.getState(i)) {
          case 1:
            if (!add) {
              // A refused right leaves its message in error and is rethrown, so the catch block
              // requests a rollback before anything is saved.
              if (!userpa.validate(null, "SRC_TYPE_ADD", Global.UNKNOWN_ID, error))
                throw new Exception(error.value);

              add = true;
            }

            break;

          case 2:

            if (!modify) {
              if (!userpa.validate(null, "SRC_TYPE_MODIFY", Global.UNKNOWN_ID, error))
                throw new Exception(error.value);

              modify = true;
            }

            break;

          case 3:

            if (!delete) {
              if (!userpa.validate(
                  null, "SRC_TYPE_DELETE", Global.UNKNOWN_ID, error))
                throw new Exception(error.value);

              delete = true;
            }

            break;
        }

        // Once all three rights have passed, no later record can need another check, so the scan
        // stops early.
        if (add && modify && delete)
          break OUTER;
      }

      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "SRC_TYPE";
      rh.option = 1;

      // The save runs only after every change kind present has passed its rights check.
      rh.save((DeltaRecordSet) deltas);

      result.value = null;

      SysAuditHome sa = WaiterFactory.getWaiter(SysAuditHome.class);

      // Auditing runs only after a successful save and records the SRC_TYPE of each deleted record
      // under SRC_TYPE_DELETE.
      for (int i = 0; i < rs.recordCount(); i++)
        if (rs.getState(i) == 3)
          sa.audit(
              null,
              "SRC_TYPE_DELETE",
              rs.getNewRecord(i).getField("SRC_TYPE").getString());

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);

      // Marks the current TxUnit transaction for rollback, which also covers a save that succeeded
      // before a later audit call failed.
      TxUnit.setRollback();

      return false;
    }
  }
}
