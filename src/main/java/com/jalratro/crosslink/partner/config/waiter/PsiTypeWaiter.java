/*
 * Serves the PSI_TYPE table in the same pattern, under the PscTypeHome interface. Reads build on
 * BASE_SQL, which joins PROD_CAT for the category name. flush checks ADD, MODIFY and DELETE rights
 * once each before saving. The save also names PUI_TYPE and SLI_TYPE as child tables to
 * ResolveHelper, and each deletion is audited with its key inside an Object array. Every method
 * declares RemoteException, but only get throws it; the others report through errorHolder and
 * return false.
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

import java.sql.ResultSet;
import java.text.MessageFormat;

public class PsiTypeWaiter implements PscTypeHome {
  public boolean getStructure(VariantHolder<Object> dataHolder,
                              VariantHolder<String> errorHolder) throws RemoteException {
    try {
      if (dataHolder.value == null) dataHolder.value = new TransientRecordSet();
      RecordSet rs = (RecordSet) dataHolder.value;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // The condition 1 = 2 is never true, so only the column layout is loaded and the record set
      // stays empty.
      stmt.prepare(
          BASE_SQL + "WHERE 1 = 2"
      );
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      stmt.close();
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      return false;
    }
  }

  public boolean get(Object key, VariantHolder<Object> dataHolder,
                     VariantHolder<String> errorHolder) throws RemoteException {

    try {
      // The cast happens inside the try, so a non-String key comes out as a RemoteException.
      String psi_type = (String) key;
      if (dataHolder != null && dataHolder.value == null)
        dataHolder.value = new TransientRecordSet();
      // With no holder, rs is null and the query only tests whether the key exists.
      RecordSet rs = dataHolder != null ? (RecordSet) dataHolder.value : null;

      boolean found;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare(
        BASE_SQL + "WHERE PSI_TYPE = :PSI_TYPE"
        );
      stmt.setString("PSI_TYPE", psi_type);
      ResultSet rsGet = stmt.executeQuery();
      if (rs != null) {
        RecordSetHelper.loadFromResultSet(rsGet, rs);
        found = rs.recordCount() > 0;
      } else {
        // The first row alone proves existence; the result set is then closed, because nothing
        // else reads it.
        found = rsGet.next();
        rsGet.close();
      }

      stmt.close();
      // A missing key is reported through errorHolder with a false return, not as an exception.
      if (!found)
        errorHolder.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
            DataModel.getDefault().getCaption("PSI_TYPE"),
            psi_type
        );
      return found;
    } catch (Exception ex) {
      throw new RemoteException(ExceptionFormat.format(ex));
    }

  }

  public boolean list(Object key, VariantHolder<Object> dataHolder,
                      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      // No record set is created here; the caller must already have placed one in dataHolder.
      RecordSet rs = (RecordSet) dataHolder.value;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // The statement is prepared from BASE_SQL, with PSI_TYPE as the key column and key as its
      // value.
      ProvideHelper.composeSql(stmt,
          BASE_SQL,
          "",
          "",
          "",
          "PSI_TYPE",
          key,
          null);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      stmt.close();
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      return false;
    }
  }

  public boolean flush(Object key, VariantHolder<Object> dataHolder,
                       VariantHolder<String> errorHolder) throws RemoteException {
    try {
      boolean checkedADD = false;
      boolean checkedMODIFY = false;
      boolean checkedDELETE = false;
      // key is the batch of changes; its states drive both the permission checks and the audit.
      DeltaRecordSet drs = (DeltaRecordSet) key;
      SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
          SysUserPaHome.class);
      // Record states: 1 = added, 2 = modified, 3 = deleted
      for (int i = 0; i < drs.recordCount(); ++i) {
        // Example: for states 2, 2, 3, MODIFY is checked once at i = 0 and DELETE at i = 2, while
        // ADD is never checked because no record was added.
        if (drs.getState(i) == 1 && !checkedADD) {
          // A refusal leaves its reason in errorHolder, and the exception carries it to the catch
          // block before anything is saved.
          if (!sysUserPaHome.validate(null,"PSI_TYPE_ADD",Global.UNKNOWN_ID,errorHolder))
            throw new Exception(errorHolder.value);
          checkedADD = true;
        }

        if (drs.getState(i) == 2 && !checkedMODIFY) {
          if (!sysUserPaHome.validate(null,"PSI_TYPE_MODIFY",Global.UNKNOWN_ID,errorHolder))
            throw new Exception(errorHolder.value);
          checkedMODIFY = true;
        }

        if (drs.getState(i) == 3 && !checkedDELETE) {
          if (!sysUserPaHome.validate(null,"PSI_TYPE_DELETE",Global.UNKNOWN_ID,errorHolder))
            throw new Exception(errorHolder.value);
          checkedDELETE = true;
        }

        if (checkedADD && checkedMODIFY && checkedDELETE) break;
      }


      ResolveHelper r = new ResolveHelper();
      r.db = TxUnit.getConnection();
      r.table = "PSI_TYPE";
      // The child tables are passed to ResolveHelper together with the PSI_TYPE save.
      r.childTables = new String[] {"PUI_TYPE" , "SLI_TYPE"};
      r.option = 1;
      r.save((DeltaRecordSet) key);
      // After the save, the holder is cleared, so the caller must reload to see the stored rows.
      dataHolder.value = null;

      SysAuditHome sysAuditHome =  WaiterFactory.getWaiter(SysAuditHome.class);

      // Only deletions are audited, and only after the save has succeeded.
      for (int i = 0; i < ((DeltaRecordSet)key).recordCount(); ++i){
        if (((DeltaRecordSet)key).getState(i) == 3){
          sysAuditHome.audit(null,"PSI_TYPE_DELETE",
                             new Object[]{
                             ((DeltaRecordSet)key).getNewRecord(i).getField("PSI_TYPE").getString()
                             });
        }
      }
      return true;
    } catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      // Marking the transaction for rollback discards the save if an audit call or any other later
      // step throws.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * No WHERE clause and a trailing space, so each caller appends its own condition. The left outer
   * join keeps types without a category, and for those PROD_CAT_NAME is null.
   */
  private static final String BASE_SQL =
        "SELECT A.PSI_TYPE, A.DESCRIPTION, A.RCV_WAREH_REQD, A.PUI_AUTO_GEN, "
      + "A.PUI_AUTO_CHK, A.DELIV_WAREH_REQD, A.SLI_AUTO_GEN, A.SLI_AUTO_CHK, "
      + "A.TRAN_UNIT_REQD, A.TF_REQD, A.RQD_CTRL, A.RQD_CTRL_ALT, "
      + "A.BXI_ENABLED, A.BXI_ENABLED_ALT, A.PSC_TYPE, A.PROD_CAT_ID, "
      + "B.PROD_CAT_NAME "
      + "FROM (PSI_TYPE A LEFT OUTER JOIN PROD_CAT B "
      + "ON (A.PROD_CAT_ID = B.PROD_CAT_ID)) ";
}
