package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.config.homeintf.UnitBusinessTypeHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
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

public class PurchaseReturnContractWaiter implements PurchaseReturnContractHome {

  /**
   * Closes the purchase return contract given as {UNIT_ID, PRC_NUM}. Any exception is written to
   * exceptionMessage, the transaction is marked for rollback and false is returned, so the status
   * updates already made are undone together.
   */
  public boolean close(Object input, VariantHolder<Object> output,
                       VariantHolder<String> exceptionMessage) throws
      RemoteException {
    try {
      BigDecimal UNIT_ID = (BigDecimal) ( (Object[]) input)[0];
      String PRC_NUM = (String) ( (Object[]) input)[1];

      SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(
          SysUserPaHome.class);
      NamedStatement ps = new NamedStatement(TxUnit.getConnection());

      // Lock the document row and make sure it is not suspended.
      ps.prepare(
          "UPDATE PRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED");
      ps.setBigDecimal("UNIT_ID", UNIT_ID);
      ps.setString("PRC_NUM", PRC_NUM);
      ps.setString("SUSPENDED", "F");
      // Zero rows means the document is missing or suspended; both are reported as "cannot be
      // closed".
      if (ps.executeUpdate() == 0) {
        throw new IllogicException(
            MessageFormat.format(DataModel.getDefault().
                                 getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
                                 DataModel.getDefault().getCaption("PRC"),
                                 PRC_NUM));
      }

      ps.prepare(
          "SELECT B.RTC_NUM, B.VDE_WAREH_ID, B.SRC_GEN, B.VENDER_ID, B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM" +
          " FROM (PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
      ps.setBigDecimal("UNIT_ID", UNIT_ID);
      ps.setString("PRC_NUM", PRC_NUM);
      ResultSet rs = ps.executeQuery();
      // The join assumes the PRC row exists, which the locking update above has just proved, so
      // next() is not checked.
      rs.next();
      String RTC_NUM = rs.getString("RTC_NUM");
      BigDecimal VENDER_ID = rs.getBigDecimal("VENDER_ID");
      boolean SRC_GEN = BoolStr.getBoolean(rs.getString("SRC_GEN"));
      BigDecimal VDE_WAREH_ID = rs.getBigDecimal("VDE_WAREH_ID");
      boolean IS_SR_ITMD = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean IS_PR_ITMD = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      String ITMD_RTC_NUM = rs.getString("ITMD_RTC_NUM");
      rs.close();

      // The parameter value selects which data privilege is checked below; a null value would
      // throw here and roll back the transaction.
      String PURCHASE_DATA_PRIVILEGE_FIELD = ( (SysParameterHome) WaiterFactory.
          getWaiter(SysParameterHome.class)).getValue(
          "PURCHASE_DATA_PRIVILEGE_FIELD");

      if (PURCHASE_DATA_PRIVILEGE_FIELD.equals("VENDER")) {
        if (! (sysUserPaHome.validate(null,
                                      "PURCHASE_RETURN_CONTRACT_CLOSE",
                                      VENDER_ID, exceptionMessage))) {
          throw new Exception(exceptionMessage.value);
        }
      }
      else if (PURCHASE_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE")) {
        if (! (sysUserPaHome.validate(null,
                                      "PURCHASE_RETURN_CONTRACT_CLOSE",
                                      VDE_WAREH_ID, exceptionMessage))) {
          throw new Exception(exceptionMessage.value);
        }
      }
      else if (PURCHASE_DATA_PRIVILEGE_FIELD.equals(
          "VENDER AND WAREHOUSE"))
      {
        // Both the vendor and the warehouse must validate; the && stops at the first failure, so
        // exceptionMessage holds that check's message.
        if (! (sysUserPaHome.validate(null,
                                      "PURCHASE_RETURN_CONTRACT_CLOSE",
                                      VENDER_ID, exceptionMessage) &&
               sysUserPaHome.validate(null,
                                      "PURCHASE_RETURN_CONTRACT_CLOSE",
                                      VDE_WAREH_ID, exceptionMessage))) {
          throw new Exception(exceptionMessage.value);
        }
      }
      else {
        // With any other setting the user passes if either the vendor or the warehouse validates;
        // validate writes into exceptionMessage, so a failure there leaves the message from the
        // warehouse check.
        if (!sysUserPaHome.validate(null,
                                    "PURCHASE_RETURN_CONTRACT_CLOSE",
                                    VENDER_ID, exceptionMessage) &&
            !sysUserPaHome.validate(null,
                                    "PURCHASE_RETURN_CONTRACT_CLOSE",
                                    VDE_WAREH_ID, exceptionMessage)) {
          throw new Exception(exceptionMessage.value);
        }
      }

      // A contract that is neither a sales nor a purchase intermediary but points at an
      // intermediary contract may only change state once that intermediary is closed (CL).
      if (!IS_SR_ITMD && !IS_PR_ITMD && ITMD_RTC_NUM != null) {
        ps.prepare("SELECT PROGRESS FROM RTC WHERE RTC_NUM = :RTC_NUM");
        ps.setString("RTC_NUM", ITMD_RTC_NUM);
        rs = ps.executeQuery();
        rs.next();
        if (!rs.getString("PROGRESS").equals("CL")) {
          rs.close();
          throw new IllogicException(MessageFormat.format(DataModel.
              getDefault().
              getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
              DataModel.getDefault().getCaption("PRC"),
              PRC_NUM));

        }
      }

      // The close only succeeds from progress CK on a multi-implementation, uncancelled contract
      // with no open delivery or receiving tasks; a zero row count covers every one of these
      // failures and is reported as one message.
      ps.prepare(
          "UPDATE RTC SET PROGRESS = :NEW_PROGRESS WHERE RTC_NUM = :RTC_NUM AND TASKS_IN_DELIV = 0 AND TASKS_IN_RCV = 0 AND PROGRESS = :PROGRESS  AND MULTI_IMPL = :MULTI_IMPL AND CANCELLED = :CANCELLED");
      ps.setString("RTC_NUM", RTC_NUM);
      ps.setString("MULTI_IMPL", "T");
      ps.setString("PROGRESS", "CK");
      ps.setString("CANCELLED", "F");
      ps.setString("NEW_PROGRESS", "CL");
      if (ps.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.
            getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
            DataModel.getDefault().getCaption(
            "PRC"), PRC_NUM));
      }

      // Only non-intermediary contracts settle their return contract quantities here.
      if (!IS_SR_ITMD && !IS_PR_ITMD)
      {
        if (!completeReturnContract(input, exceptionMessage))
        {
          throw new Exception(exceptionMessage.value);
        }
      }

      // For a contract generated from the other side, the matching sales return is updated under
      // the vendor as owner with a passkey granted for the call; the finally block restores the
      // owner to UNIT_ID and revokes the passkey only if this call granted it, so a passkey the
      // caller already held survives.
      if (SRC_GEN) {
        boolean hasPasskey = sysUserPaHome.hasPasskey();
        try {
          sysUserPaHome.grantPasskey();
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
              VENDER_ID);
          if (!( (SalesReturnContractHome) WaiterFactory.getWaiter(
              SalesReturnContractHome.class)).vendeeClosed(RTC_NUM, exceptionMessage)) {
            throw new Exception(exceptionMessage.value);
          }
        }
        finally {
          if (!hasPasskey) {
            sysUserPaHome.revokePasskey();
          }
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
              UNIT_ID);
        }
      }

      ( (SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class)).
          broadcast("PURCHASE_RETURN_CONTRACT_DELIVERED",
                    UNIT_ID, VENDER_ID, new Object[] {PRC_NUM},
                    "UNIT_ID=" + UNIT_ID + ";PRC_NUM=" + PRC_NUM);

      Object params[] = {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          PRC_NUM};
      ( (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(
          null, "PURCHASE_RETURN_CONTRACT_CLOSE", params);

      // When output is null the caller wants only success; otherwise the refreshed document is
      // read back through the home interface so the result reflects the closed state.
      return (output == null) ? true :
          ( (PurchaseReturnContractHome) WaiterFactory.getWaiter(
           PurchaseReturnContractHome.class)).get(input, output, exceptionMessage);
    }
    catch (Exception e) {
      // All failures, including privilege and state checks, end here; setRollback undoes the PRC
      // lock, the RTC progress change and any partner update in one step.
      ExceptionFormat.format(e, exceptionMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reopens a closed purchase return contract, the reverse of close: progress goes from CL back to
   * CK and the operator and time are stamped. Errors are handled as in close.
   */
  public boolean reuse(Object input, VariantHolder<Object> output,
                       VariantHolder<String> exceptionMessage) throws
      RemoteException {
    try {
      BigDecimal UNIT_ID = (BigDecimal) ( (Object[]) input)[0];
      String PRC_NUM = (String) ( (Object[]) input)[1];

      SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(
          SysUserPaHome.class);
      NamedStatement ps = new NamedStatement(TxUnit.getConnection());

      // Lock the document row and make sure it is not suspended.
      ps.prepare(
          "UPDATE PRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND PRC_NUM = :PRC_NUM AND SUSPENDED = :SUSPENDED");
      ps.setBigDecimal("UNIT_ID", UNIT_ID);
      ps.setString("PRC_NUM", PRC_NUM);
      ps.setString("SUSPENDED", "F");
      if (ps.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
            DataModel.getDefault().getCaption("PRC"),
            PRC_NUM));
      }

      ps.prepare(
          "SELECT B.RTC_NUM, B.VDE_WAREH_ID, B.SRC_GEN, B.VENDER_ID, B.IS_SR_ITMD, B.IS_PR_ITMD, B.ITMD_RTC_NUM" +
          " FROM (PRC A INNER JOIN RTC B ON (A.RTC_NUM = B.RTC_NUM))" +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.PRC_NUM = :PRC_NUM");
      ps.setBigDecimal("UNIT_ID", UNIT_ID);
      ps.setString("PRC_NUM", PRC_NUM);
      ResultSet rs = ps.executeQuery();
      rs.next();
      String RTC_NUM = rs.getString("RTC_NUM");
      BigDecimal VENDER_ID = rs.getBigDecimal("VENDER_ID");
      boolean SRC_GEN = BoolStr.getBoolean(rs.getString("SRC_GEN"));
      BigDecimal VDE_WAREH_ID = rs.getBigDecimal("VDE_WAREH_ID");
      boolean IS_SR_ITMD = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean IS_PR_ITMD = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      String ITMD_RTC_NUM = rs.getString("ITMD_RTC_NUM");
      rs.close();

      String PURCHASE_DATA_PRIVILEGE_FIELD = ( (SysParameterHome) WaiterFactory.
          getWaiter(SysParameterHome.class)).getValue(
          "PURCHASE_DATA_PRIVILEGE_FIELD");

      if (PURCHASE_DATA_PRIVILEGE_FIELD.equals("VENDER")) {
        if (! (sysUserPaHome.validate(null,
                                      "PURCHASE_RETURN_CONTRACT_REUSE",
                                      VENDER_ID, exceptionMessage))) {
          throw new Exception(exceptionMessage.value);
        }
      }
      else if (PURCHASE_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE")) {
        if (! (sysUserPaHome.validate(null,
                                      "PURCHASE_RETURN_CONTRACT_REUSE",
                                      VDE_WAREH_ID, exceptionMessage))) {
          throw new Exception(exceptionMessage.value);
        }
      }
      else if (PURCHASE_DATA_PRIVILEGE_FIELD.equals(
          "VENDER AND WAREHOUSE")) {
        if (! (sysUserPaHome.validate(null,
                                      "PURCHASE_RETURN_CONTRACT_REUSE",
                                      VENDER_ID, exceptionMessage) && sysUserPaHome
               .validate(null,
                         "PURCHASE_RETURN_CONTRACT_REUSE",
                         VDE_WAREH_ID, exceptionMessage))) {
          throw new Exception(exceptionMessage.value);
        }
      }
      else {
        if (!sysUserPaHome.validate(null,
                                    "PURCHASE_RETURN_CONTRACT_REUSE",
                                    VENDER_ID, exceptionMessage) &&
            !sysUserPaHome.validate(null,
                                    "PURCHASE_RETURN_CONTRACT_REUSE",
                                    VDE_WAREH_ID, exceptionMessage)) {
          throw new Exception(exceptionMessage.value);
        }
      }

      // The intermediary contract must still be closed for this one to be reopened, mirroring the
      // rule in close.
      if (!IS_SR_ITMD && !IS_PR_ITMD && ITMD_RTC_NUM != null) {
        ps.prepare("SELECT PROGRESS FROM RTC WHERE RTC_NUM = :RTC_NUM");
        ps.setString("RTC_NUM", ITMD_RTC_NUM);
        rs = ps.executeQuery();
        rs.next();
        if (!rs.getString("PROGRESS").equals("CL")) {
          rs.close();
          throw new IllogicException(MessageFormat.format(DataModel.
              getDefault().
              getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
              DataModel.getDefault().getCaption("PRC"),
              PRC_NUM));

        }
      }

      // The time comes from the system information service rather than the local clock so that
      // OP_TIME is consistent across callers.
      Date now = ( (SysInformationHome) WaiterFactory.getWaiter(
          SysInformationHome.class)).now();

      // Only an uncancelled contract in CL can be reused; unlike close, delivery and receiving
      // task counts and MULTI_IMPL are not checked.
      ps.prepare(
          "UPDATE RTC SET PROGRESS = :NEW_PROGRESS, OPR_ID = :OPR_ID, OP_TIME = :OP_TIME WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
      ps.setString("RTC_NUM", RTC_NUM);
      ps.setString("PROGRESS", "CL");
      ps.setString("CANCELLED", "F");
      ps.setString("NEW_PROGRESS", "CK");
      ps.setBigDecimal("OPR_ID",
                       (BigDecimal) WaiterFactory.getSession().getContext().
                       getTopic("USER_ID"));
      ps.setTimestamp("OP_TIME", new Timestamp(now.getTime()));
      if (ps.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.
            getDefault().
            getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
            DataModel.getDefault().getCaption(
            "PRC"), PRC_NUM));
      }

      // Reuse reverses completeReturnContract from close by settling the contract again.
      if (!IS_SR_ITMD && !IS_PR_ITMD)
      {
        if (!settleReturnContract(input, exceptionMessage))
        {
          throw new Exception(exceptionMessage.value);
        }
      }

      if (SRC_GEN) {
        boolean hasPasskey = sysUserPaHome.hasPasskey();
        try {
          sysUserPaHome.grantPasskey();
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
              VENDER_ID);
          if (!( (SalesReturnContractHome) WaiterFactory.getWaiter(
              SalesReturnContractHome.class)).vendeeReused(RTC_NUM, exceptionMessage)) {
            throw new Exception(exceptionMessage.value);
          }
        }
        finally {
          if (!hasPasskey) {
            sysUserPaHome.revokePasskey();
          }
          WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
              UNIT_ID);
        }
      }

      Object params[] = {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          PRC_NUM};
      ( (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(
          null, "PURCHASE_RETURN_CONTRACT_REUSE", params);

      return (output == null) ? true :
          ( (PurchaseReturnContractHome) WaiterFactory.getWaiter(
           PurchaseReturnContractHome.class)).get(input, output, exceptionMessage);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, exceptionMessage);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Creates the PRC header for the RTC number given as input. The flag update runs first so that a
   * second call for the same contract finds PRC_GEN already T and fails instead of inserting a
   * duplicate row.
   */
  public boolean confirmCandidate(Object input, VariantHolder<Object> output,
                                  VariantHolder<String> exceptionMessage) throws
      RemoteException {
    try {
      NamedStatement ps = new NamedStatement(TxUnit.getConnection());

      String RTC_NUM = (String) input;
      // Generation is allowed only for a contract in progress CN that the vendee has been invited
      // on (VDE_INVD = T) and that has no PRC yet.
      ps.prepare(
          "UPDATE RTC SET PRC_GEN = :NEW_PRC_GEN WHERE RTC_NUM = :RTC_NUM AND PROGRESS = :PROGRESS AND VDE_INVD = :VDE_INVD AND PRC_GEN = :PRC_GEN");
      ps.setString("NEW_PRC_GEN", "T");
      ps.setString("RTC_NUM", RTC_NUM);
      ps.setString("PROGRESS", "CN");
      ps.setString("VDE_INVD", "T");
      ps.setString("PRC_GEN", "F");
      if (ps.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                               getSentence("MSG_DOC_GENERATING_FAILED"),
                               DataModel.getDefault().getCaption("RTC"),
                               RTC_NUM,
                               DataModel.getDefault().getCaption("PRC")));
      }

      // The left join keeps the contract even when its RTC type has no PRC type row; PRC_TYPE,
      // PR_BRDG_MODE and AC_REQD are then null and get defaults in the insert below.
      ps.prepare(
          "SELECT A.VENDEE_ID, A.VDE_WAREH_ID, A.VENDER_ID, B.PRC_TYPE, B.PR_BRDG_MODE, B.AC_REQD" +
          " FROM (RTC A LEFT OUTER JOIN PRC_TYPE B ON (A.RTC_TYPE = B.RTC_TYPE)) WHERE RTC_NUM = :RTC_NUM");
      ps.setString("RTC_NUM", RTC_NUM);
      ResultSet rs = ps.executeQuery();
      rs.next();
      BigDecimal VENDEE_ID = rs.getBigDecimal("VENDEE_ID");
      BigDecimal VDE_WAREH_ID = rs.getBigDecimal("VDE_WAREH_ID");
      BigDecimal VENDER_ID = rs.getBigDecimal("VENDER_ID");
      String PRC_TYPE = rs.getString("PRC_TYPE");
      String PR_BRDG_MODE = rs.getString("PR_BRDG_MODE");
      String AC_REQD = rs.getString("AC_REQD");
      rs.close();
      // Without a vendee there is no unit to own the new document.
      if (VENDEE_ID == null) {
        throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                               getSentence("MSG_DOC_GENERATING_FAILED"),
                               DataModel.getDefault().getCaption("RTC"),
                               RTC_NUM,
                               DataModel.getDefault().getCaption("PRC")));
      }

      // Check the user's data privilege
      SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.
          getWaiter(SysParameterHome.class);
      String PURCHASE_DATA_PRIVILEGE_FIELD = sysParameterHome.getValue(
          "PURCHASE_DATA_PRIVILEGE_FIELD");

      SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(
          SysUserPaHome.class);

      if (PURCHASE_DATA_PRIVILEGE_FIELD.equals("VENDER")) {
        if (! (sysUserPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_ADD",
                                      VENDER_ID, exceptionMessage))) {
          throw new Exception(exceptionMessage.value);
        }
      }
      else if (PURCHASE_DATA_PRIVILEGE_FIELD.equals("WAREHOUSE")) {
        if (! (sysUserPaHome.validate(null,
                                      "PURCHASE_RETURN_CONTRACT_ADD",
                                      VDE_WAREH_ID, exceptionMessage))) {
          throw new Exception(exceptionMessage.value);
        }
      }
      else if (PURCHASE_DATA_PRIVILEGE_FIELD.equals(
          "VENDER AND WAREHOUSE"))
      {
        if (! (sysUserPaHome.validate(null,
                                      "PURCHASE_RETURN_CONTRACT_ADD",
                                      VENDER_ID, exceptionMessage) &&
               sysUserPaHome.validate(null,
                                      "PURCHASE_RETURN_CONTRACT_ADD",
                                      VDE_WAREH_ID, exceptionMessage))) {
          throw new Exception(exceptionMessage.value);
        }
      }
      else {
        if (!sysUserPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_ADD",
                                    VENDER_ID, exceptionMessage) &&
            !sysUserPaHome.validate(null, "PURCHASE_RETURN_CONTRACT_ADD",
                                    VDE_WAREH_ID, exceptionMessage)) {
          throw new Exception(exceptionMessage.value);
        }
      }

      // The vendee unit must be permitted to use this PRC type; a null PRC_TYPE is passed through
      // as is.
      if (! ( (UnitBusinessTypeHome) WaiterFactory.getWaiter(
          UnitBusinessTypeHome.class)).validate(VENDEE_ID, "PRC", PRC_TYPE, exceptionMessage)) {
        throw new Exception(exceptionMessage.value);
      }

      SysRefNumberHome sysRefNumberHome = (SysRefNumberHome) WaiterFactory.
          getWaiter(SysRefNumberHome.class);
      String PRC_NUM;
      // With uniquely numbered documents the PRC reuses the RTC number; otherwise the next number
      // is taken from the vendee's PRC_NUM sequence.
      if (BoolStr.getBoolean(sysParameterHome.getValue(
                             "PS_DOCUMENT_UNIQUED_NUMBERED"))) {
        PRC_NUM = RTC_NUM;
      }
      else {
        PRC_NUM = (String) sysRefNumberHome.fetch("PRC_NUM", VENDEE_ID, 1);
      }
      // The output is set before the insert; if the insert fails, the rollback still applies, but
      // output already holds {VENDEE_ID, PRC_NUM}.
      output.value = new Object[] {
          VENDEE_ID, PRC_NUM};

      ps.prepare(
          "INSERT INTO PRC (UNIT_ID, PRC_NUM, RTC_NUM, PRC_TYPE, PR_BRDG_MODE, SUSPENDED, AC_REQD, AC_BND, SR_FWDD)" +
          " VALUES (:UNIT_ID, :SRC_NUM, :RTC_NUM, :PRC_TYPE, :PR_BRDG_MODE, :SUSPENDED, :AC_REQD, :AC_BND, :SR_FWDD)");
      ps.setBigDecimal("UNIT_ID", VENDEE_ID);
      ps.setString("SRC_NUM", PRC_NUM);
      ps.setString("RTC_NUM", RTC_NUM);
      ps.setString("PRC_TYPE", PRC_TYPE);
      // A missing bridge mode defaults to D.
      if (PR_BRDG_MODE == null) {
        ps.setString("PR_BRDG_MODE", "D");
      }
      else {
        ps.setString("PR_BRDG_MODE", PR_BRDG_MODE);
      }
      ps.setString("SUSPENDED", "F");
      // Without a PRC type the AC_REQD flag is forced to F, because the joined value is null in
      // that case.
      if (PRC_TYPE == null) {
        ps.setString("AC_REQD", "F");
      }
      else {
        ps.setString("AC_REQD", AC_REQD);
      }
      ps.setString("AC_BND", "F");
      ps.setString("SR_FWDD", "F");
      ps.executeUpdate();

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, exceptionMessage);
      TxUnit.setRollback();
      return false;
    }
  }

}
