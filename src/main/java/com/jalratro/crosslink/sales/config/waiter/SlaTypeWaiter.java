/*
 * Serves the SLA_TYPE table joined with its PSX_TYPE row, so each type is read together with the
 * PSX_TYPE settings. getStructure, get and list all build on baseSql, and list maps the caller's
 * plain field names to alias-qualified columns for composeSql. flush checks a permission for each
 * delta record before saving the SLA_TYPE table through ResolveHelper. get reports an unknown type
 * by returning false with a message in error rather than throwing.
 */
package com.jalratro.crosslink.sales.config.waiter;

import com.jalratro.crosslink.sales.config.homeintf.SlaTypeHome;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SlaTypeWaiter implements SlaTypeHome {

  public SlaTypeWaiter() {
  }

  /**
   * The inner join drops any SLA_TYPE row whose PSX_TYPE has no match in PSX_TYPE, so such a type
   * is neither listed nor found by get. Every query appends its WHERE after this text with a
   * leading space.
   */
  String baseSql = "SELECT A.SLA_TYPE, A.DESCRIPTION, A.PSX_TYPE, A.ACTIVE, "
                      + "B.VDE_REQD, B.RCV_WAREH_REQD, "
                      + "B.PUA_AUTO_GEN, B.PUA_AUTO_CHK, B.VDR_REQD, B.DELIV_WAREH_REQD, "
                      + "B.SLA_AUTO_GEN, B.SLA_AUTO_CHK, B.RQD_CTRL, B.RQD_CTRL_ALT, "
                      + "B.BXI_ENABLED, B.BXI_ENABLED_ALT, B.PSC_TYPE, B.PROD_CAT_ID "
                      + "FROM SLA_TYPE A INNER JOIN PSX_TYPE B ON (A.PSX_TYPE =B.PSX_TYPE)";

  public boolean getStructure(VariantHolder<Object> records,
                              VariantHolder<String> error)
      throws RemoteException {
    try {
      if (records.value == null) { // Create an empty record set to receive the structure
        records.value = new TransientRecordSet();
      }

      RecordSet rs = (RecordSet) records.value;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // 1 = 2 matches no row, so only the column layout reaches rs.
      ns.prepare(baseSql + " WHERE 1 = 2");
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
      ns.close();

      return true; // Successful
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);

      return false; // Failed
    }
  } // getStructure()

  /**
   * Criteria is an Object array whose index 0 holds the SLA_TYPE string. A null records holder
   * makes this an existence probe. A missing row returns false with the MSG_UNKNOWN_OBJECT message
   * in error, so callers must check the result.
   */
  public boolean get(Object criteria, VariantHolder<Object> records,
                     VariantHolder<String> error)
      throws RemoteException {
    try {
      String slaType = (String)((Object[]) criteria)[0];

      if (records != null && records.value == null) { // Create an empty record set to receive the rows
        records.value = new TransientRecordSet();
      }

      RecordSet rs = (records == null) ? null : ( (RecordSet) records.value);
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      boolean ok;

      ns.prepare(baseSql + " WHERE SLA_TYPE = :SLA_TYPE");
      ns.setString("SLA_TYPE", slaType);

      ResultSet rst = ns.executeQuery();

      if (rs == null) { // Probe for row existence
        ok = rst.next();
      }
      else { // Load row(s) into record set
        RecordSetHelper.loadFromResultSet(rst, rs);
        ok = rs.recordCount() > 0;
      }

      // The result set is closed after both branches, so the probe and the load path each release
      // it before the statement.
      rst.close();
      ns.close();

      if (!ok) { // Object unknown
        // The caption key SLA_TYPE.SLA_TYPE is combined with the requested value; no exception
        // follows, so the method returns false with both the result set and statement already
        // closed.
        error.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
            DataModel.getDefault().getCaption("SLA_TYPE.SLA_TYPE"), slaType);

      }

      return ok;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);

      return false; // Failed
    }
  } // get()

  public boolean list(Object criteria, VariantHolder<Object> records,
                      VariantHolder<String> error)
      throws RemoteException {
    try {
      RecordSet rs = (RecordSet) records.value;
      // Both tables appear under the aliases A and B, so this map translates each field name a
      // caller's criteria may use into its qualified column; PROD_CAT_ID, though selected, has no
      // entry.
      HashMap map = new HashMap();
      map.put("SLA_TYPE", "A.SLA_TYPE");
      map.put("DESCRIPTION", "A.DESCRIPTION");
      map.put("PSX_TYPE", "A.PSX_TYPE");
      map.put("ACTIVE", "A.ACTIVE");
      map.put("VDE_REQD", "B.VDE_REQD");
      map.put("VDR_REQD", "B.VDR_REQD");
      map.put("RCV_WAREH_REQD", "B.RCV_WAREH_REQD");
      map.put("PUA_AUTO_GEN", "B.PUA_AUTO_GEN");
      map.put("PUA_AUTO_CHK", "B.PUA_AUTO_CHK");
      map.put("DELIV_WAREH_REQD", "B.DELIV_WAREH_REQD");
      map.put("SLA_AUTO_GEN", "B.SLA_AUTO_GEN");
      map.put("SLA_AUTO_CHK", "B.SLA_AUTO_CHK");
      map.put("RQD_CTRL", "B.RQD_CTRL");
      map.put("RQD_CTRL_ALT", "B.RQD_CTRL_ALT");
      map.put("BXI_ENABLED", "B.BXI_ENABLED");
      map.put("BXI_ENABLED_ALT", "B.BXI_ENABLED_ALT");
      map.put("PSC_TYPE", "B.PSC_TYPE");
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // A.SLA_TYPE is passed in qualified form for the same reason, and composeSql also supplies
      // the SQL that executeQuery runs.
      ProvideHelper.composeSql(ns, baseSql, "", "", "", "A.SLA_TYPE", criteria, map);

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
      ns.close();

      return true; // Successful
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);

      return false; // Failed
    }
  } // list()

  public boolean flush(Object deltas, VariantHolder<Object> records,
                       VariantHolder<String> error)
      throws RemoteException {
    // The cast sits outside try, so a deltas argument that is not a DeltaRecordSet escapes as
    // ClassCastException instead of returning false.
    DeltaRecordSet drs = (DeltaRecordSet) deltas;

    try {

      SysUserPaHome sysUserPa = WaiterFactory.
                                getWaiter(SysUserPaHome.class);

      // No flags limit the checks here, so validate runs once per record: three added records give
      // three SLA_TYPE_ADD checks. The first refusal throws before save, so nothing is written.
      for (int i = 0; i < drs.recordCount(); ++i) { // Check SLA_TYPE permissions per record state
        if (drs.getState(i) == 1)
          if ( !sysUserPa.validate(null, "SLA_TYPE_ADD", Global.UNKNOWN_ID,
                                   error)) {
            // The text in error after the failed validate becomes the exception message, which the
            // catch formats back into error.
            throw (new Exception(error.value));
          }

        if (drs.getState(i) == 2)
          if ( !sysUserPa.validate(null, "SLA_TYPE_MODIFY", Global.UNKNOWN_ID,
                                   error)) {
            throw (new Exception(error.value));
          }

        if (drs.getState(i) == 3)
          if ( !sysUserPa.validate(null, "SLA_TYPE_DELETE", Global.UNKNOWN_ID,
                                   error)) {
            throw (new Exception(error.value));
          }
      }

      ResolveHelper rh = new ResolveHelper();

      rh.db = TxUnit.getConnection();
      rh.table = "SLA_TYPE";
      rh.option = 1;
      // save receives drs, the same cast object the permission loop inspected.
      rh.save(drs);

      return true; // Successful
    }
    catch (Exception e) {

      // The transaction is marked for rollback so that no part of the delta is kept; records is
      // left as it was after a save.
      ExceptionFormat.format(e, error);

      TxUnit.setRollback();

      return false; // Failed

    }

  } // flush()
}
