package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.purchase.order.homeintf.PurchaseReturnContractHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesReturnContractHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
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

public class SalesReturnContractWaiter implements SalesReturnContractHome {

  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(
      SalesReturnContractWaiter.class.getPackage().getName() + ".Res");

  /**
   * Callback from the purchase side when the vendee reuses its contract. The input is the RTC
   * number. The source return is re-settled only for a non-intermediate contract; an intermediate
   * contract is left alone.
   */
  public boolean vendeeReused(Object input,
    VariantHolder<String> error) {
    try {
      String num = (String) input;
      NamedStatement statement =
        new NamedStatement(TxUnit.getConnection());

      statement.prepare("SELECT A.UNIT_ID, A.SRC_NUM, " +
        "B.IS_SR_ITMD, B.IS_PR_ITMD " +
        "FROM SRC A INNER JOIN RTC B ON " +
        "(A.RTC_NUM = B.RTC_NUM) " +
        "WHERE A.RTC_NUM = :RTC_NUM");

      statement.setString("RTC_NUM", num);

      ResultSet rs = statement.executeQuery();

      // Assumes an SRC row exists for this RTC number; with no row, the getters throw and the call
      // fails with a rollback.
      rs.next();
      BigDecimal unitid = rs.getBigDecimal("UNIT_ID");
      String srcnum = rs.getString("SRC_NUM");
      boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      rs.close();

      Object input2[] = new Object[2];
      input2[0] = unitid;
      input2[1] = srcnum;

      if (!isSrItmd && !isPrItmd) {
        if (!this.settleSourceReturn(input2, error)) {
          throw new Exception((String) error.value);
        }
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Callback from the purchase side for a vendee close; mirrors vendeeReused but settles the sales
   * return.
   */
  public boolean vendeeClosed(Object input,
    VariantHolder<String> error) {
    try {
      String num = (String) input;
      NamedStatement statement =
        new NamedStatement(TxUnit.getConnection());

      statement.prepare("SELECT A.UNIT_ID, A.SRC_NUM, " +
        "B.IS_SR_ITMD, B.IS_PR_ITMD " +
        "FROM SRC A INNER JOIN RTC B ON " +
        "(A.RTC_NUM = B.RTC_NUM) " +
        "WHERE A.RTC_NUM = :RTC_NUM");

      statement.setString("RTC_NUM", num);

      ResultSet rs = statement.executeQuery();

      rs.next();
      BigDecimal unitid = rs.getBigDecimal("UNIT_ID");
      String srcnum = rs.getString("SRC_NUM");
      boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      rs.close();

      Object input2[] = new Object[2];
      input2[0] = unitid;
      input2[1] = srcnum;

      if (!isSrItmd && !isPrItmd) {
        if (!this.settleSalesReturn(input2, error)) {
          throw new Exception((String) error.value);
        }
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Callback from the purchase side for a vendee abolish; a non-intermediate contract is abolished
   * through its source.
   */
  public boolean vendeeAbolished(Object input,
    VariantHolder<String> error) {
    try {
      String num = (String) input;
      NamedStatement statement =
        new NamedStatement(TxUnit.getConnection());

      statement.prepare("SELECT A.UNIT_ID, A.SRC_NUM, " +
        "B.IS_SR_ITMD, B.IS_PR_ITMD " +
        "FROM SRC A INNER JOIN RTC B ON " +
        "(A.RTC_NUM = B.RTC_NUM) " +
        "WHERE A.RTC_NUM = :RTC_NUM");

      statement.setString("RTC_NUM", num);

      ResultSet rs = statement.executeQuery();

      rs.next();
      BigDecimal unitid = rs.getBigDecimal("UNIT_ID");
      String srcnum = rs.getString("SRC_NUM");
      boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      rs.close();

      Object input2[] = new Object[2];
      input2[0] = unitid;
      input2[1] = srcnum;

      if (!isSrItmd && !isPrItmd) {
        if (!this.abolishBySource(input2, error)) {
          throw new Exception((String) error.value);
        }
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Closes a sales return contract given {unitId, srcNum}. Order: lock, privilege check,
   * intermediate check, progress change, settlement, purchase-side close, message, audit. Any
   * failure formats error, marks the transaction for rollback and returns false. With output1
   * null, the reloaded document is skipped.
   */
  public boolean close(Object input,
                       VariantHolder<Object> output1,
                       VariantHolder<String> error) throws RemoteException {
    try {
      BigDecimal unitid = (BigDecimal) ( (Object[]) input)[0];
      String srcnum = (String) ( (Object[]) input)[1];
      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());

      // No-op update: locks the row and checks that it is not suspended.
      statement.prepare(
          "UPDATE SRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND " +
          "SRC_NUM = :SRC_NUM AND " +
          "SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", unitid);
      statement.setString("SRC_NUM", srcnum);
      statement.setString("SUSPENDED", "F");

      // Zero rows means the document does not exist or is suspended; either way closing is
      // refused.
      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
            DataModel.getDefault().getCaption("SRC"),
            srcnum));
      }

      // Reads the contract state only after the row is locked, so the checks below cannot race a
      // concurrent close or reuse.
      statement.prepare("SELECT A.RTC_NUM, B.VDR_WAREH_ID, " +
                        "B.PRC_GEN, B.VENDEE_ID, B.IS_SR_ITMD, B.IS_PR_ITMD, " +
                        "B.ITMD_RTC_NUM " +
                        "FROM (SRC A INNER JOIN RTC B ON " +
                        "(A.RTC_NUM = B.RTC_NUM)) " +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.SRC_NUM = :SRC_NUM");

      statement.setBigDecimal("UNIT_ID", unitid);
      statement.setString("SRC_NUM", srcnum);

      ResultSet rs = statement.executeQuery();

      // Assumes the join returns a row; the locking update above already proved that the SRC row
      // exists.
      rs.next();
      String rtcnum = rs.getString("RTC_NUM");
      BigDecimal vendeeid = rs.getBigDecimal("VENDEE_ID");
      boolean prcgen = BoolStr.getBoolean(rs.getString("PRC_GEN"));
      BigDecimal warehousid = rs.getBigDecimal("VDR_WAREH_ID");
      boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      String itmdRtcNum = rs.getString("ITMD_RTC_NUM");
      rs.close();

      SysParameterHome sph =
          (SysParameterHome) WaiterFactory.
          getWaiter(SysParameterHome.class);

      SysUserPaHome supah = (SysUserPaHome) WaiterFactory.
          getWaiter(SysUserPaHome.class);

      // The privilege field setting decides which id, or which combination of ids, the user must
      // hold the close privilege for.
      String fieldName = sph.getValue("SALES_DATA_PRIVILEGE_FIELD");

      if (fieldName.equals("VENDEE")) {
        if (!supah.validate(
            null,
            "SALES_RETURN_CONTRACT_CLOSE",
            vendeeid,
            error)) {
          throw new Exception( (String) error.value);
        }
      }
      else if (fieldName.equals("WAREHOUSE")) {
        if (!supah.validate(
            null,
            "SALES_RETURN_CONTRACT_CLOSE",
            warehousid,
            error)) {
          throw new Exception( (String) error.value);
        }
      }
      else if (fieldName.equals("VENDEE AND WAREHOUSE")) {
        if (!supah.validate(
            null,
            "SALES_RETURN_CONTRACT_CLOSE",
            vendeeid,
            error) ||
            !supah.validate(
                null,
                "SALES_RETURN_CONTRACT_CLOSE",
                warehousid,
                error)) {
          throw new Exception( (String) error.value);
        }
      }
      else {
        if (!supah.validate(
            null,
            "SALES_RETURN_CONTRACT_CLOSE",
            vendeeid,
            error) &&
            !supah.validate(
            null,
            "SALES_RETURN_CONTRACT_CLOSE",
            warehousid,
            error)) {
          throw new Exception( (String) error.value);
        }
      }

      // A non-intermediate contract that points at an intermediate contract can close only after
      // that intermediate contract is already closed ("CL").
      if (!isSrItmd && !isPrItmd && itmdRtcNum != null) {
        statement.prepare(
            "SELECT PROGRESS FROM RTC WHERE RTC_NUM = :RTC_NUM");

        statement.setString("RTC_NUM", itmdRtcNum);

        ResultSet rtcResult = statement.executeQuery();

        rtcResult.next();

        if (!rtcResult.getString("PROGRESS").equals("CL")) {
          rtcResult.close();

          throw new IllogicException(
              MessageFormat.format(
                  DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
                  DataModel.getDefault().getCaption("SRC"), srcnum));
        }
      }

      // The close succeeds only for a checked ("CK"), multi-implementation, uncancelled contract
      // with no deliveries or receipts in progress; zero updated rows means one of these
      // conditions failed.
      statement.prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS WHERE " +
                        "RTC_NUM = :RTC_NUM AND " +
                        "TASKS_IN_DELIV = 0 AND " +
                        "TASKS_IN_RCV = 0 AND " +
                        "PROGRESS = :PROGRESS  AND " +
                        "MULTI_IMPL = :MULTI_IMPL AND " +
                        "CANCELLED = :CANCELLED");

      statement.setString("RTC_NUM", rtcnum);
      statement.setString("MULTI_IMPL", "T");
      statement.setString("PROGRESS", "CK");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_PROGRESS", "CL");

      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CLOSED"),
            DataModel.getDefault().getCaption("SRC"),
            srcnum));
      }

      if (!this.settleSalesReturn(input, error)) {
        throw new Exception( (String) error.value);
      }

      // When the contract generated the matching purchase return contract (PRC_GEN), that side is
      // closed in the same transaction; a failure there rolls back this close as well.
      if (prcgen) {
        boolean bHasPasskey = supah.hasPasskey();

        try {
          // A passkey is granted so the purchase-side call can act on the vendee's documents,
          // which the current user may have no privilege for.
          supah.grantPasskey();

          // The purchase-side close runs as the vendee unit, so the session owner is switched to
          // the vendee id for the duration of that call.
          WaiterFactory.getSession().
              getContext().registerTopic("OWNER_ID", vendeeid);

          PurchaseReturnContractHome prch =
              (PurchaseReturnContractHome) WaiterFactory.getWaiter(
              PurchaseReturnContractHome.class);

          if (!prch.venderClosed(rtcnum, error)) {
            throw new Exception( (String) error.value);
          }
        }
        finally {
          // The passkey is revoked only if this method granted it; a caller that already held one
          // keeps it after this call returns.
          if (!bHasPasskey) {
            supah.revokePasskey();
          }

          WaiterFactory.getSession().
              getContext().registerTopic("OWNER_ID", unitid);
        }
      }

      SysMessageHome smh = (SysMessageHome) WaiterFactory.getWaiter(
          SysMessageHome.class);

      smh.broadcast("SALES_RETURN_CONTRACT_CLOSED",
                    unitid,
                    vendeeid,
                    new Object[] {srcnum},
                    "UNIT_ID=" + unitid + ";SRC_NUM=" + srcnum);

      Object auditParam[] = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          srcnum};
      SysAuditHome sah =
          (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);

      sah.audit(null, "SALES_RETURN_CONTRACT_CLOSE", auditParam);

      if (output1 == null) {
        return true;
      }

      SalesReturnContractHome srch = (SalesReturnContractHome)
          WaiterFactory.getWaiter(SalesReturnContractHome.class);

      return srch.get(input, output1, error);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reverses a close, moving progress from "CL" back to "CK" and stamping the operator and time.
   * It follows the same lock, privilege and intermediate checks as close, then re-settles the
   * source return and reopens the purchase side.
   */
  public boolean reuse(Object input,
                       VariantHolder<Object> output1,
                       VariantHolder<String> error) throws RemoteException {
    try {
      BigDecimal unitid = (BigDecimal) ( (Object[]) input)[0];
      String srcnum = (String) ( (Object[]) input)[1];
      SysInformationHome sih = (SysInformationHome) WaiterFactory.
          getWaiter(SysInformationHome.class);
      // The timestamp comes from the system information service rather than the local clock, so
      // OP_TIME is the same for all clients.
      Date now = sih.now();
      NamedStatement statement =
          new NamedStatement(TxUnit.getConnection());

      // A no-op update that locks the row and rejects a suspended or missing document before
      // anything else is read.
      statement.prepare(
          "UPDATE SRC SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND " +
          "SRC_NUM = :SRC_NUM AND " +
          "SUSPENDED = :SUSPENDED");
      statement.setBigDecimal("UNIT_ID", unitid);
      statement.setString("SRC_NUM", srcnum);
      statement.setString("SUSPENDED", "F");

      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
            DataModel.getDefault().getCaption("SRC"),
            srcnum));
      }

      statement.prepare("SELECT A.RTC_NUM, B.PRC_GEN, B.VDR_WAREH_ID, " +
                        "B.VENDEE_ID, B.IS_SR_ITMD, B.IS_PR_ITMD, " +
                        "B.ITMD_RTC_NUM " +
                        "FROM (SRC A INNER JOIN RTC B ON " +
                        "(A.RTC_NUM = B.RTC_NUM)) " +
                        "WHERE A.UNIT_ID = :UNIT_ID AND " +
                        "A.SRC_NUM = :SRC_NUM");
      statement.setBigDecimal("UNIT_ID", unitid);
      statement.setString("SRC_NUM", srcnum);

      ResultSet rs =  statement.executeQuery();

      rs.next();
      String rtcnum = rs.getString("RTC_NUM");
      BigDecimal vendeeid = rs.getBigDecimal("VENDEE_ID");
      boolean prcgen = BoolStr.getBoolean(rs.getString("PRC_GEN"));
      BigDecimal warehousid = rs.getBigDecimal("VDR_WAREH_ID");
      boolean isSrItmd = BoolStr.getBoolean(rs.getString("IS_SR_ITMD"));
      boolean isPrItmd = BoolStr.getBoolean(rs.getString("IS_PR_ITMD"));
      String itmdRtcNum = rs.getString("ITMD_RTC_NUM");
      rs.close();

      SysParameterHome sph =
          (SysParameterHome) WaiterFactory.
          getWaiter(SysParameterHome.class);

      SysUserPaHome supah = (SysUserPaHome) WaiterFactory.
          getWaiter(SysUserPaHome.class);

      String fieldName = sph.getValue("SALES_DATA_PRIVILEGE_FIELD");

      if (fieldName.equals("VENDEE")) {
        if (!supah.validate(
            null,
            "SALES_RETURN_CONTRACT_REUSE",
            vendeeid,
            error)) {
          throw new Exception( (String) error.value);
        }
      }
      else if (fieldName.equals("WAREHOUSE")) {
        if (!supah.validate(
            null,
            "SALES_RETURN_CONTRACT_REUSE",
            warehousid,
            error)) {
          throw new Exception( (String) error.value);
        }
      }
      else if (fieldName.equals("VENDEE AND WAREHOUSE")) {
        if (!supah.validate(
            null,
            "SALES_RETURN_CONTRACT_REUSE",
            vendeeid,
            error) ||
            !supah.validate(
                null,
                "SALES_RETURN_CONTRACT_REUSE",
                warehousid,
                error)) {
          throw new Exception( (String) error.value);
        }
      }
      else {
        if (!supah.validate(
            null,
            "SALES_RETURN_CONTRACT_REUSE",
            vendeeid,
            error) &&
            !supah.validate(
            null,
            "SALES_RETURN_CONTRACT_REUSE",
            warehousid,
            error)) {
          throw new Exception( (String) error.value);
        }
      }

      if (!isSrItmd && !isPrItmd && itmdRtcNum != null) {
        statement.prepare(
            "SELECT PROGRESS FROM RTC WHERE RTC_NUM = :RTC_NUM");

        statement.setString("RTC_NUM", itmdRtcNum);

        ResultSet rtcResult = statement.executeQuery();

        rtcResult.next();

        if (!rtcResult.getString("PROGRESS").equals("CL")) {
          rtcResult.close();

          throw new IllogicException(
              MessageFormat.format(
                  DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
                  DataModel.getDefault().getCaption("SRC"), srcnum));
        }
      }

      // Unlike close, reuse does not require MULTI_IMPL or zero tasks in delivery or receipt; it
      // needs only a closed, uncancelled contract.
      statement.prepare("UPDATE RTC SET PROGRESS = :NEW_PROGRESS, " +
                        "OPR_ID = :OPR_ID, " +
                        "OP_TIME = :OP_TIME WHERE " +
                        "RTC_NUM = :RTC_NUM AND " +
                        "PROGRESS = :PROGRESS AND " +
                        "CANCELLED = :CANCELLED");

      statement.setString("RTC_NUM", rtcnum);
      statement.setString("PROGRESS", "CL");
      statement.setString("CANCELLED", "F");
      statement.setString("NEW_PROGRESS", "CK");
      statement.setBigDecimal("OPR_ID", (BigDecimal)
        WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      statement.setTimestamp("OP_TIME", new Timestamp(now.getTime()));

      if (statement.executeUpdate() == 0) {
        throw new IllogicException(MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REUSED"),
            DataModel.getDefault().getCaption("SRC"),
            srcnum));
      }

      // Settlement runs after the progress change so it sees the contract as checked again.
      if (!this.settleSourceReturn(input, error)) {
        throw new Exception( (String) error.value);
      }

      if (prcgen) {
        boolean bHasPasskey = supah.hasPasskey();

        try {
          supah.grantPasskey();

          WaiterFactory.getSession().
              getContext().registerTopic("OWNER_ID", vendeeid);

          PurchaseReturnContractHome prch =
              (PurchaseReturnContractHome) WaiterFactory.getWaiter(
              PurchaseReturnContractHome.class);

          if (!prch.venderReused(rtcnum, error)) {
            throw new Exception( (String) error.value);
          }
        }
        finally {
          if (!bHasPasskey) {
            supah.revokePasskey();
          }

          WaiterFactory.getSession().
              getContext().registerTopic("OWNER_ID", unitid);
        }
      }

      // Unlike close, reuse broadcasts no message; only the audit entry is written.
      Object auditParam[] = new Object[] {
          WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
          srcnum};
      SysAuditHome sah =
          (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);

      sah.audit(null, "SALES_RETURN_CONTRACT_REUSE", auditParam);

      if (output1 == null) {
        return true;
      }

      SalesReturnContractHome srch = (SalesReturnContractHome)
          WaiterFactory.getWaiter(SalesReturnContractHome.class);

      return srch.get(input, output1, error);
    }
    catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Counts the contracts waiting on an action, matched by the action's name suffix, for the unit
   * at input[1], not input[0]. It also returns the marshalled filter so the caller can list the
   * same rows. Any exception yields false, with count left unset and no rollback.
   */
  public boolean enquireTodo(Object input,
                             String action,
                             BigDecimal conditionValues[],
                             VariantHolder<Integer> count,
                             VariantHolder<String> conditionFilter,
                             VariantHolder<String> year) {

    try {
      BigDecimal unitid = (BigDecimal) ( (Object[]) input)[1];
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ConditionTree tree = new ConditionTree();
      tree.setRoot(new ConditionJointNode("AND"));

      if (action.endsWith("TO_CONFIRM")) {
        ConditionLeafNode cn = new ConditionLeafNode("PROGRESS",
            22, "=");
        cn.setString("PG");
        tree.addChildLast(tree.getRoot(), cn);
      }
      else if (action.endsWith("TO_CHECK")) {
        ConditionJointNode orJoint = new ConditionJointNode("OR");
        tree.addChildLast(tree.getRoot(), orJoint);

        ConditionLeafNode cnCN = new ConditionLeafNode("PROGRESS",
            22, "=");
        cnCN.setString("CN");
        tree.addChildLast(orJoint, cnCN);

        ConditionLeafNode cnEK = new ConditionLeafNode("PROGRESS",
            22, "=");
        cnEK.setString("EK");
        tree.addChildLast(orJoint, cnEK);
       }
      else if (action.endsWith("TO_CLOSE")) {
        ConditionLeafNode progressCK = new ConditionLeafNode("PROGRESS",
            22, "=");
        progressCK.setString("CK");
        tree.addChildLast(tree.getRoot(), progressCK);

        ConditionLeafNode multiImpl = new ConditionLeafNode("MULTI_IMPL",
            22, "=");
        multiImpl.setString("T");
        tree.addChildLast(tree.getRoot(), multiImpl);
      }
      else {
        ConditionLeafNode cn = new ConditionLeafNode("PROGRESS",
            22, "ISN");
        tree.addChildLast(tree.getRoot(), cn);
      }

      ConditionLeafNode cnCancelled = new ConditionLeafNode("CANCELLED",
          22, "=");
      cnCancelled.setString("F");
      tree.addChildLast(tree.getRoot(), cnCancelled);

      ConditionLeafNode cnSuspended = new ConditionLeafNode("SUSPENDED",
          22, "=");
      cnSuspended.setString("F");
      tree.addChildLast(tree.getRoot(), cnSuspended);

      // Optional vendee restriction; a null or empty array means every vendee is counted.
      if (conditionValues != null && conditionValues.length > 0) {
        ConditionJointNode orJoint = new ConditionJointNode("OR");
        tree.addChildLast(tree.getRoot(), orJoint);

        for (int i = 0; i < conditionValues.length; i++) {
          ConditionLeafNode cn = new ConditionLeafNode("VENDEE_ID",
              1, "=");
          cn.setNumber(conditionValues[i]);
          tree.addChildLast(orJoint, cn);
        }
      }

      HashMap filter = new HashMap();
      filter.put("filter", tree);

      String countSql =
          "SELECT COUNT(*) AS CNT FROM SRC A " +
          "INNER JOIN RTC B ON " +
          "(A.RTC_NUM = B.RTC_NUM)";

      ProvideHelper.composeSql(ns,
                               countSql,
                               "A.UNIT_ID = :UNIT_ID",
                               "",
                               "",
                               "",
                               filter,
                               null);

      ns.setBigDecimal("UNIT_ID", unitid);

      ResultSet rs = ns.executeQuery();

      if (rs.next()) {
        count.value = rs.getInt("CNT");
      }
      else {
        count.value = 0;
      }

      ns.close();
      // The filter is marshalled after the query so the caller receives exactly the tree that
      // produced the count.
      conditionFilter.value = new String(tree.marshal());

      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

}
