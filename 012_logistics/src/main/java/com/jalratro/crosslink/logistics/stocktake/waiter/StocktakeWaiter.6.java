package com.jalratro.crosslink.logistics.stocktake.waiter;

import com.jalratro.crosslink.logistics.stocktake.homeintf.StocktakeHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;

// Stocktake status operations (suspend, resume and abolish): each updates a stocktake's state,
// validates the warehouse permission, writes an audit record and then optionally reloads the
// stocktake through the get method.
public class StocktakeWaiter implements StocktakeHome {

  public boolean suspend(Object args, VariantHolder<Object> resultHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[])args)[0];
      String sttNum = (String) ((Object[])args)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // The guarded update doubles as the state check: it changes a row only when the stocktake is
      // neither suspended nor cancelled, so zero rows means it is missing or in the wrong state,
      // and the caller gets one message for all of these.
      stmt.prepare("UPDATE STT SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("STT_NUM", sttNum);
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_SUSPENDED", "T");
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
            DataModel.getDefault().getCaption("STT"), sttNum));
      }

      // The warehouse is read after the update, so the permission check runs with the row already
      // changed; a failed check leans on the rollback in the catch block to undo it.
      stmt.prepare("SELECT WAREH_ID FROM STT WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("STT_NUM", sttNum);
      ResultSet rs = stmt.executeQuery();
      // The result of next() is not checked; the update above proved the row exists in this
      // transaction.
      rs.next();
      BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
      rs.close();

      // A false result leaves the reason in errorHolder, which is rethrown so the shared catch
      // block formats it and marks the rollback.
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
          validate(null, "STOCKTAKE_SUSPEND", warehId, errorHolder))
        throw new Exception((String) errorHolder.value);

      Object[] auditArgs = new java.lang.Object[] {
                          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                      sttNum};
      ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).
          audit(unitId, "STOCKTAKE_SUSPEND", auditArgs);

      // With no result holder the caller wants only success; otherwise the stocktake is reloaded
      // through the home interface so the returned data shows the new state.
      return resultHolder == null ? true :
          ( (StocktakeHome) WaiterFactory.getWaiter(StocktakeHome.class)).
          get(args, resultHolder, errorHolder);
    }
    catch (Exception ex) {
      // Every failure, including a bad args array or cast, ends here: the transaction is marked
      // for rollback and false is returned instead of throwing.
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean resume(Object args, VariantHolder<Object> resultHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[])args)[0];
      String sttNum = (String) ((Object[])args)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // Mirrors suspend: only a suspended, uncancelled stocktake can be resumed, and zero updated
      // rows raises the resume message.
      stmt.prepare("UPDATE STT SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("STT_NUM", sttNum);
      stmt.setString("SUSPENDED", "T");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_SUSPENDED", "F");
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
            DataModel.getDefault().getCaption("STT"), sttNum));
      }

      stmt.prepare("SELECT WAREH_ID FROM STT WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("STT_NUM", sttNum);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
      rs.close();

      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
          validate(null, "STOCKTAKE_RESUME", warehId, errorHolder))
        throw new Exception((String) errorHolder.value);

      Object[] auditArgs = new java.lang.Object[] {
                          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                      sttNum};
      ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).
          audit(unitId, "STOCKTAKE_RESUME", auditArgs);

      return resultHolder == null ? true :
          ( (StocktakeHome) WaiterFactory.getWaiter(StocktakeHome.class)).
          get(args, resultHolder, errorHolder);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Abolishing marks the stocktake cancelled; it is allowed only while it is not suspended and its
   * progress is one of the three codes bound below.
   */
  public boolean abolish(Object args, VariantHolder<Object> resultHolder,
      VariantHolder<String> errorHolder) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ((Object[])args)[0];
      String sttNum = (String) ((Object[])args)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // Progress codes outside the IN list, as well as suspended or already cancelled stocktakes,
      // update nothing and fall into the cannot-be-abolished error.
      stmt.prepare("UPDATE STT SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("STT_NUM", sttNum);
      stmt.setString("PROG_1", "PG");
      stmt.setString("PROG_2", "CN");
      stmt.setString("PROG_3", "CK");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_CANCELLED", "T");
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
            DataModel.getDefault().getCaption("STT"), sttNum));
      }

      stmt.prepare("SELECT WAREH_ID FROM STT WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("STT_NUM", sttNum);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
      rs.close();

      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
          validate(null, "STOCKTAKE_ABOLISH", warehId, errorHolder))
        throw new Exception((String) errorHolder.value);

      Object[] auditArgs = new java.lang.Object[] {
                          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                      sttNum};
      ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).
          audit(unitId, "STOCKTAKE_ABOLISH", auditArgs);

      // Extra processing registered under this method's qualified name runs after the audit with
      // the same args; anything it throws rolls back the cancellation too.
      WedgeManager.run(StocktakeWaiter.class.getName() + ".abolish", args);

      // The reload happens only after the registered processing, so the returned stocktake
      // reflects its changes.
      return resultHolder == null ? true :
          ( (StocktakeHome) WaiterFactory.getWaiter(StocktakeHome.class)).
          get(args, resultHolder, errorHolder);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

}
