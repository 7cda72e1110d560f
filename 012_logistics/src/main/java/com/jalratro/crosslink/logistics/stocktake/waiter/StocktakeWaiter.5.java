package com.jalratro.crosslink.logistics.stocktake.waiter;

import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.logistics.stocktake.homeintf.StocktakeHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Server side of the stocktake document (STT) life cycle: redo (CN back to PG), precheck, check
 * (CN to CK) and uncheck (CK back to CN). Each mutating method marks the transaction for rollback
 * on any failure and reports the error through errMsg instead of throwing.
 */
public class StocktakeWaiter
  implements StocktakeHome {
  private final static ResourceBundle messages = ResourceBundle.getBundle(
      StocktakeWaiter.class.getPackage().getName() + ".Res");

  public boolean redo(Object req, VariantHolder<Object> result, VariantHolder<String> errMsg) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) req)[0];
      String sttNum = (String) ( (Object[]) req)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // The PROGRESS, SUSPENDED and CANCELLED conditions make this update its own state check:
      // only a live document in CN is reopened, and a zero row count means it was in another
      // state, suspended, cancelled or absent. Clearing SNPT_TIME drops the earlier snapshot time
      // so counting can start again.
      stmt.prepare(
          "UPDATE STT SET PROGRESS = :NEW_PROGRESS," +
          "SNPT_TIME = NULL " +
          " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
          );
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("STT_NUM", sttNum);
      stmt.setString("PROGRESS", "CN");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "PG");
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.
                                                 getDefault().getSentence(
            "MSG_DOC_CAN_NOT_BE_REDONE"),
                                                 DataModel.getDefault().
                                                 getCaption("STT"), sttNum));
      }

      // The warehouse is read after the update because the permission check below is per
      // warehouse; a failed check still rolls the update back through the catch block.
      stmt.prepare("SELECT WAREH_ID FROM STT WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM"
                   );
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("STT_NUM", sttNum);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
      rs.close();

      if (!( (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
          validate(null, "STOCKTAKE_REDO", warehId, errMsg)) {
        throw new Exception( (String) errMsg.value);
      }
      
      //检查是否已有STL
      stmt.prepare("SELECT STL_NUM FROM STL WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("STT_NUM",sttNum);
      ResultSet stlRst=stmt.executeQuery();
      if(stlRst.next()) {
    	  throw new Exception(MessageFormat.format(messages.getString("MSG_STT_HAVE_STL"), sttNum));
      }
      stlRst.close();

      // Redo throws away all counted detail (STT_STK, STT_AST, STT_BST) for this document; these
      // deletes may remove zero rows without error.
      stmt.prepare("DELETE FROM STT_STK WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("STT_NUM", sttNum);
      stmt.executeUpdate();

      stmt.prepare("DELETE FROM STT_AST WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("STT_NUM", sttNum);
      stmt.executeUpdate();

      stmt.prepare("DELETE FROM STT_BST WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("STT_NUM", sttNum);
      stmt.executeUpdate();


      // Extension hook, run only after all of the redo's own changes have succeeded.
      WedgeManager.run(StocktakeWaiter.class.getName() + ".redo", req);

      // With no result holder the caller only wants success; otherwise the reloaded document is
      // returned through get, looked up via WaiterFactory rather than called on this instance.
      return result == null ? true : ( (StocktakeHome) WaiterFactory.
                                      getWaiter(StocktakeHome.class)).
          get(req, result, errMsg);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Read-only check that the document can be checked; it never sets rollback. When result.value
   * holds a HashMap, it is filled with the number of mismatching lines per detail table under the
   * keys DTL, BXI and BOX.
   */
  public boolean precheck(Object req, VariantHolder<Object> result,
                          VariantHolder<String> errMsg) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) req)[0];
      String sttNum = (String) ( (Object[]) req)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare(
          "SELECT COUNT(*) AS CNT FROM STT WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
          );
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("STT_NUM", sttNum);
      stmt.setString("PROGRESS", "CN");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");

      ResultSet rs = stmt.executeQuery();
      // An empty result set is treated like a count of zero.
      boolean proper = rs.next() ? rs.getInt("CNT") > 0 : false;
      rs.close();

      if (!proper) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_OBJECT_IS_NOT_VALID"),
                                                 DataModel.getDefault().
                                                 getCaption("STT"), sttNum));
      }
      // When this system parameter is on, checking needs at least one STL in CN for a
      // non-cancelled stocktake; the WHERE on B fields makes the outer join behave as an inner
      // join.
      String needBeChecked= ((SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class)).getValue("STOCKTAKE_NO_LIST_FORBIDDEN");
      if(BoolStr.getBoolean(needBeChecked)){
    	  stmt.prepare("SELECT COUNT(*) AS CNT FROM (STL A LEFT OUTER JOIN STT B ON (A.UNIT_ID =B.UNIT_ID AND A.STT_NUM = B.STT_NUM)) WHERE B.UNIT_ID = :UNIT_ID AND B.STT_NUM = :STT_NUM AND B.CANCELLED = :CANCELLED AND A.PROGRESS = :PROGRESS ");
          stmt.setBigDecimal("UNIT_ID", unitId);
          stmt.setString("STT_NUM", sttNum);
          stmt.setString("CANCELLED", "F");
          stmt.setString("PROGRESS", "CN");
          ResultSet listRs=stmt.executeQuery();
          boolean checked= listRs.next()?listRs.getInt("CNT")>0:false;
          listRs.close();
          if(!checked){
        	  throw new Exception(MessageFormat.format(messages.getString("MSG_STOCKTAKE_LIST_NOT_FOUND"), sttNum));
          }
      }
      if (result != null && result.value != null) {
        ResultSet rs1;
        int dtlCnt = 0, bxiCnt = 0, boxCnt = 0;

        // A null expected or actual quantity counts as 0, so a line with expected 5 and actual
        // null is counted as a mismatch, but null against 0 is not.
        stmt.prepare(
            "SELECT COUNT(*) AS CNT FROM STT_STK A WHERE " +
            "$IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY) " +
            " <> $IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY) AND A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM "
            );
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("STT_NUM", sttNum);
        rs1 = stmt.executeQuery();
        if (rs1.next()) {
          dtlCnt = rs1.getInt("CNT");
        }
        rs1.close();

        // No space separates the closing parenthesis from AND here; the statement relies on the
        // SQL parser accepting ")AND".
        stmt.prepare("SELECT COUNT(*) AS CNT FROM STT_AST A WHERE " +
                     "$IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX) " +
                     " <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)" +
                     "AND A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM "
            );
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("STT_NUM", sttNum);
        rs1 = stmt.executeQuery();
        if (rs1.next()) {
          bxiCnt = rs1.getInt("CNT");
        }
        rs1.close();
        stmt.prepare(
            "SELECT COUNT(*) AS CNT FROM STT_BST A WHERE " +
            "$IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX) " +
            " <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) AND A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM "
            );
        stmt.setBigDecimal("UNIT_ID", unitId);
        stmt.setString("STT_NUM", sttNum);
        rs1 = stmt.executeQuery();
        if (rs1.next()) {
          boxCnt = rs1.getInt("CNT");
        }
        rs1.close();

        // The caller owns the map; existing DTL, BXI and BOX entries are overwritten with the
        // boxed int counts.
        HashMap cntMap = (HashMap) result.value;
        cntMap.put("DTL", dtlCnt);
        cntMap.put("BXI", bxiCnt);
        cntMap.put("BOX", boxCnt);
      }

      stmt.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      return false;
    }
  }

  public boolean check(Object req, VariantHolder<Object> result, VariantHolder<String> errMsg) throws
      RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) req)[0];
      String sttNum = (String) ( (Object[]) req)[1];

      // The time is taken from the system information service rather than the local clock, so
      // CHK_TIME follows server time.
      Date now = ( (SysInformationHome) WaiterFactory.getWaiter(
          SysInformationHome.class)).now();

      // Precheck runs with a null result, so only validity and the STL rule are tested, not the
      // mismatch counts.
      if (!( (StocktakeHome) WaiterFactory.getWaiter(StocktakeHome.class)).
          precheck(req, null, errMsg)) {
        throw new Exception( (String) errMsg.value);
      }

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // As in redo, the state conditions in the WHERE clause guard against a concurrent change
      // between precheck and this update; zero rows means the check is refused.
      stmt.prepare(
          "UPDATE STT SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
          );
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("STT_NUM", sttNum);
      stmt.setString("PROGRESS", "CN");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "CK");
      stmt.setString("NEW_EFFECTIVE", "T");
      stmt.setBigDecimal("CHKR_ID",
                         (BigDecimal) WaiterFactory.getSession().getContext().
                         getTopic("USER_ID"));
      stmt.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));

      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                                                 DataModel.getDefault().
                                                 getCaption("STT"), sttNum));
      }

      // FSCL_DATE feeds the account book precheck below, which must accept the fiscal date of this
      // document's unit before the check can stand.
      stmt.prepare(
          "SELECT FSCL_DATE, WAREH_ID FROM STT WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM"
          );
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("STT_NUM", sttNum);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      java.sql.Date fsclDate = rs.getDate("FSCL_DATE");
      BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
      rs.close();

      if (!( (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
          validate(null, "STOCKTAKE_CHECK", warehId, errMsg)) {
        throw new Exception( (String) errMsg.value);
      }

      if (!( (AccountBookHome) WaiterFactory.getWaiter(AccountBookHome.class)).
          precheck(unitId, fsclDate, new VariantHolder(), errMsg)) {
        throw new Exception( (String) errMsg.value);
      }

      // Any STL still in PG for this stocktake blocks the check. This runs after the update, so a
      // refusal depends on the rollback in the catch block.
      stmt.prepare("SELECT STL_NUM FROM STL WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND PROGRESS = :PROGRESS");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("STT_NUM", sttNum);
      stmt.setString("PROGRESS", "PG");
      ResultSet rs1 = stmt.executeQuery();
      if (rs1.next()) {
        throw new Exception(MessageFormat.format(messages.getString(
            "MSG_STT_HAVE_STL_NOT_FINISHED"), sttNum));
      }
      rs1.close();

      ( (SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class)).
          broadcast("STOCKTAKE_CHECKED",
                    unitId, warehId,
                    new Object[] {
                    sttNum},
                    "UNIT_ID=" + unitId + ";STT_NUM=" + sttNum);

      // The audit arguments are the session owner code and the document number, in that order.
      Object[] arguments = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          sttNum};
      ( (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(
          unitId, "STOCKTAKE_CHECK", arguments);

      // Broadcast, audit and hook all run inside the same transaction, so a later failure still
      // rolls back the status change.
      WedgeManager.run(StocktakeWaiter.class.getName() + ".check", req);

      return result == null ? true : ( (StocktakeHome) WaiterFactory.
                                      getWaiter(StocktakeHome.class)).
          get(req, result, errMsg);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses check: only a CK document that is neither suspended nor cancelled goes back to CN,
   * with checker and check time cleared. EFFECTIVE, which check set to T, is left unchanged.
   */
  public boolean uncheck(Object req, VariantHolder<Object> result,
                         VariantHolder<String> errMsg) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal) ( (Object[]) req)[0];
      String sttNum = (String) ( (Object[]) req)[1];

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare(
          "UPDATE STT SET PROGRESS = :NEW_PROGRESS, CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
          );
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("STT_NUM", sttNum);
      stmt.setString("PROGRESS", "CK");
      stmt.setString("SUSPENDED", "F");
      stmt.setString("CANCELLED", "F");
      stmt.setString("NEW_PROGRESS", "CN");
      if (stmt.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                                                 DataModel.getDefault().
                                                 getCaption("STT"), sttNum));
      }

      // Permission is checked against the document's warehouse after the update, relying on
      // rollback if it is denied.
      stmt.prepare(
          "SELECT WAREH_ID FROM STT WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM"
          );
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setString("STT_NUM", sttNum);
      ResultSet rs = stmt.executeQuery();
      rs.next();
      BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
      rs.close();

      if (!( (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
          validate(null, "STOCKTAKE_UNCHECK", warehId, errMsg)) {
        throw new Exception( (String) errMsg.value);
      }

      Object[] arguments = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          sttNum};
      ( (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(
          unitId, "STOCKTAKE_UNCHECK", arguments);

      WedgeManager.run(StocktakeWaiter.class.getName() + ".uncheck", req);

      return result == null ? true : ( (StocktakeHome) WaiterFactory.
                                      getWaiter(StocktakeHome.class)).
          get(req, result, errMsg);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }
}
