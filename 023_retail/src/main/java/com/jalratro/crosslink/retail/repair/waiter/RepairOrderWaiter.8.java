package com.jalratro.crosslink.retail.repair.waiter;

import com.jalratro.crosslink.retail.repair.homeintf.RepairOrderHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;

public class RepairOrderWaiter implements RepairOrderHome {


  /**
   * Reverses the registration of a repair order: checks the caller's permission, moves the order
   * from "RG" to "CN" and marks it ineffective, reverses any prepayments, and records a reversal
   * step. Any failure formats the error and marks the transaction for rollback, returning false.
   */
  public boolean deregister(Object key, VariantHolder<Object> value,
      VariantHolder<String> error) throws RemoteException {
    try {
      String rpoNum = (String) key;
      SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
          .getWaiter(SysUserPaHome.class);
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("OWNER_ID");
      if (!sysUserPaHome.validate(null, "REPAIR_ORDER_UNREGISTER",
          ownerId, error)) {
        throw new Exception((String) error.value);
      }
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns
          .prepare("UPDATE RPO SET PROGRESS = :NEW_PROGRESS , "
              + "EFFECTIVE = :NEW_EFFECTIVE "
              + "WHERE RPO_NUM = :RPO_NUM AND "
              + "PROGRESS = :PROGRESS AND "
              + "SUSPENDED = :SUSPENDED AND "
              + "CANCELLED = :CANCELLED");
      ns.setString("RPO_NUM", rpoNum);
      ns.setString("PROGRESS", "RG");
      ns.setString("SUSPENDED", "F");
      ns.setString("CANCELLED", "F");
      ns.setString("NEW_PROGRESS", "CN");
      ns.setString("NEW_EFFECTIVE", "F");
      // The WHERE clause makes this a guarded state change: zero rows means the order is missing
      // or no longer in registered, unsuspended, uncancelled state, so the whole undo is refused
      // before anything else changes.
      if (ns.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_REVERSE_ACTION"), DataModel
            .getDefault().getCaption("RPO"), rpoNum, DataModel.getDefault()
            .getCaption("REGISTER")));
      }

      ns
          .prepare("SELECT A.REP_PROD_ID, A.REP_KIND, A."
              + "REG_WAREH_ID, A.REG_FSCL_UNIT_ID, A."
              + "REG_FSCL_DATE, A.OPR_ID, A."
              + "REMARKS,A.LAST_STEP_NUM, B.OP_WAREH_ID"
              + ", B.RPO_OP, B.IS_REV"
              + " FROM RPO A LEFT OUTER JOIN RPO_OP B"
              + " ON (A.RPO_NUM = B.RPO_NUM AND A.LAST_STEP_NUM = B.STEP_NUM)"
              + "WHERE A.RPO_NUM=:RPO_NUM");
      ns.setString("RPO_NUM", rpoNum);
      ResultSet rs = ns.executeQuery();
      // The row exists because the guarded update above just matched this order number.
      rs.next();
      String repKind = rs.getString("REP_KIND");
      BigDecimal repProdId= rs.getBigDecimal("REP_PROD_ID");
      BigDecimal regWarehId = rs.getBigDecimal("REG_WAREH_ID");
      BigDecimal regFiscalUnitId = rs.getBigDecimal("REG_FSCL_UNIT_ID");
      java.sql.Date regFiscalDate = rs.getDate("REG_FSCL_DATE");
      BigDecimal oprId = rs.getBigDecimal("OPR_ID");
      String remarks = rs.getString("REMARKS");
      BigDecimal lastStepNum = rs.getBigDecimal("LAST_STEP_NUM");
      BigDecimal opWarehId = rs.getBigDecimal("OP_WAREH_ID");
      String rpoOp = rs.getString("RPO_OP");
      String isRev = rs.getString("IS_REV");
      rs.close();
      
      // The registering step must have happened at the order's registration warehouse, and a
      // non-reversed "TO" step blocks the undo; a null join value (no step row) fails here with an
      // exception, which rolls back.
      if (opWarehId.compareTo(regWarehId) != 0
          || (rpoOp.equals("TO") && !BoolStr
              .getBoolean(isRev))) {
        throw new Exception(MessageFormat.format((DataModel.getDefault()
            .getSentence("MSG_DOC_CAN_NOT_REVERSE_ACTION")), DataModel
            .getDefault().getCaption("RPO"), rpoNum, DataModel.getDefault()
            .getCaption("REGISTER")));
      }
      // Only kind "C" orders carry booked prepayments; they are booked back in reverse before
      // their RPO_PPY rows are deleted, so the order of these two steps matters.
      if(repKind.equals("C")){
        bookRepairOrderPayments(rpoNum, ownerId, regFiscalUnitId, regFiscalDate,
            null, oprId, remarks, "RPO_PPY", true);
      }
      ns.prepare("DELETE FROM RPO_PPY WHERE RPO_NUM =:RPO_NUM");
      ns.setString("RPO_NUM", rpoNum);
      ns.executeUpdate();
      
      SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory
          .getWaiter(SysInformationHome.class);
      Date now = sysInformationHome.now();
      // An order with no recorded steps starts from zero, so the reversal step becomes step 1;
      // with LAST_STEP_NUM 4 it becomes step 5.
      BigDecimal stepNum = lastStepNum == null ? BigDecimal.ZERO : lastStepNum ;
      ns.prepare("INSERT INTO RPO_OP (RPO_NUM, "
          + "STEP_NUM, OP_UNIT_ID, "
          + "OP_WAREH_ID, RPO_OP, IS_REV"
          + ", CPD_UNIT_ID, CPD_WAREH_ID, "
          + "PROD_ID, REL_DOC_TYPE, "
          + "REL_DOC_UNIT_ID, REL_DOC_NUM, "
          + "OPR_ID, OP_TIME, REMARKS"
          + " )" + "VALUES (:RPO_NUM," + ":STEP_NUM," + ":"
          + "OP_UNIT_ID," + ":OP_WAREH_ID," + ":"
          + "RPO_OP," + ":IS_REV," + ":"
          + "CPD_UNIT_ID," + ":CPD_WAREH_ID," + ":"
          + "PROD_ID," + ":REL_DOC_TYPE," + ":"
          + "REL_DOC_UNIT_ID," + ":REL_DOC_NUM," + ":"
          + "OPR_ID," + ":OP_TIME," + ":"
          + "REMARKS) ");
      ns.setString("RPO_NUM", rpoNum);
      ns.setBigDecimal("STEP_NUM", stepNum.add(BigDecimal.ONE));
      ns.setBigDecimal("OP_UNIT_ID", ownerId);
      ns.setBigDecimal("OP_WAREH_ID", regWarehId);
      // The undo is logged as an "RG" step flagged reversed rather than by deleting the original
      // step, keeping the step history.
      ns.setString("RPO_OP", "RG");
      ns.setString("IS_REV", "T");
      ns.setBigDecimal("CPD_UNIT_ID", null);
      ns.setBigDecimal("CPD_WAREH_ID", null);
      ns.setBigDecimal("PROD_ID", repProdId);
      ns.setString("REL_DOC_TYPE", null);
      ns.setBigDecimal("REL_DOC_UNIT_ID", null);
      ns.setString("REL_DOC_NUM", null);
      ns.setBigDecimal("OPR_ID", (BigDecimal) WaiterFactory.getSession()
          .getContext().getTopic("USER_ID"));
      ns.setTimestamp("OP_TIME", new Timestamp(now.getTime()));
      ns.setString("REMARKS",null);
      ns.executeUpdate();
      
      // LAST_STEP_NUM must match the step just inserted, otherwise the next operation's join above
      // would read an older step.
      ns
          .prepare("UPDATE RPO SET LAST_STEP_NUM =:LAST_STEP_NUM WHERE RPO_NUM = :RPO_NUM");
      ns.setString("RPO_NUM", rpoNum);
      ns.setBigDecimal("LAST_STEP_NUM", stepNum.add(BigDecimal.ONE));
      ns.executeUpdate();

      Object[] args = new Object[1];
      args[0] = rpoNum;
      SysAuditHome sysAuditHome = (SysAuditHome) WaiterFactory
          .getWaiter(SysAuditHome.class);
      sysAuditHome.audit(null, "REPAIR_ORDER_REGISTER", args);
      
      // When no holder is given the caller only wants success; otherwise the refreshed order is
      // loaded into it.
      return value == null ? true : ((RepairOrderHome) WaiterFactory
          .getWaiter(RepairOrderHome.class)).get(key, value, error);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Single-key wrapper over the batch overload; a false result there is turned into an exception
   * so the shared handler rolls back.
   */
  public boolean process(Object key, Object context,
      VariantHolder<Object> value, VariantHolder<String> error)
      throws RemoteException {
    try {
      if (!process(new String[] {(String) key}, context, error)) {
        throw new RemoteException((String) error.value);
      }
      return value == null ? true : ((RepairOrderHome) WaiterFactory
          .getWaiter(RepairOrderHome.class)).get(key, value, error);
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
      return false;
    }
  }
}
