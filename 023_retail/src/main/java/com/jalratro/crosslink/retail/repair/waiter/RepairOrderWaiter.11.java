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
     * 还原结算，根据检测结果将工单进度退回，
     * 清除结算收款及结算信息，并记录一条反向结算的操作步骤
     */
    public boolean unsettle(Object key, VariantHolder<Object> result,
                            VariantHolder<String> error) throws RemoteException {
        String repairOrderNum;
        String repKind;
        BigDecimal repProdId;
        BigDecimal warehId;
        BigDecimal fiscalUnitId;
        Date stlFiscalDate;
        String judgeResult;
        BigDecimal operatorId;
        BigDecimal lastStepNum;
        String rpoOp;
        String isRev;
        try {
            repairOrderNum = (String) key;

            SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.
                                          getWaiter(SysUserPaHome.class);
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().
                                 getContext().getTopic("OWNER_ID");

            // On a failed check the validator has already filled error, and its text becomes the
            // exception message.
            if (sysUserPaHome.validate(null, "REPAIR_ORDER_UNSETTLE", ownerId,
                                       error)) {
                ;
            } else {
                throw new Exception( (String) error.value);
            }
            NamedStatement namedStatement = new NamedStatement(TxUnit.
                    getConnection());
            namedStatement.prepare(
                    "UPDATE RPO SET PROGRESS = :NEW_PROGRESS "
                    + "WHERE RPO_NUM = :RPO_NUM "
                    + "AND PROGRESS = :PROGRESS "
                    + "AND RT_STLD = :RT_STLD "
                    + "AND MON_STLD = :MON_STLD "
                    + "AND SUSPENDED = :SUSPENDED "
                    + "AND CANCELLED = :CANCELLED");
            namedStatement.setString("RPO_NUM", repairOrderNum);
            namedStatement.setString("PROGRESS", "ST");
            namedStatement.setString("RT_STLD", "F");
            namedStatement.setString("MON_STLD", "F");
            namedStatement.setString("SUSPENDED", "F");
            namedStatement.setString("CANCELLED", "F");
            namedStatement.setString("NEW_PROGRESS", "RP");
            // The guarded UPDATE is both the state check and a row lock: it succeeds only for an
            // order at progress ST that is not retail- or month-settled, suspended or cancelled,
            // and it parks the order at RP so a concurrent unsettle finds zero rows and fails
            // here.
            if (namedStatement.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_UNSETTLED"),
                        DataModel.getDefault().
                        getCaption("RPO"),
                        repairOrderNum));
            }
            namedStatement.prepare(
                    "SELECT A.REP_KIND, A.REP_PROD_ID, A.JDG_RSLT, "
                    + "A.STL_WAREH_ID, A.STL_FSCL_UNIT_ID, A.STL_FSCL_DATE, A.OPR_ID, A.LAST_STEP_NUM, "
                    + "B.RPO_OP, B.IS_REV "
                    + "FROM RPO A LEFT OUTER JOIN RPO_OP B ON (A.RPO_NUM = B.RPO_NUM AND A.LAST_STEP_NUM = B.STEP_NUM)"
                    + "WHERE A.RPO_NUM=:RPO_NUM");
            namedStatement.setString("RPO_NUM", repairOrderNum);
            ResultSet rs3 = namedStatement.executeQuery();
            // The guarded update above proved the order exists, so next() is expected to return
            // true here.
            rs3.next();
            repKind = rs3.getString("REP_KIND");
            repProdId = rs3.getBigDecimal("REP_PROD_ID");
            warehId = rs3.getBigDecimal("STL_WAREH_ID");
            fiscalUnitId = rs3.getBigDecimal("STL_FSCL_UNIT_ID");
            stlFiscalDate = rs3.getDate("STL_FSCL_DATE");
            judgeResult = rs3.getString("JDG_RSLT");
            operatorId = rs3.getBigDecimal("OPR_ID");
            lastStepNum = rs3.getBigDecimal("LAST_STEP_NUM");
            rpoOp = rs3.getString("RPO_OP");
            isRev = rs3.getString("IS_REV");

            rs3.close();
            // If the latest recorded step is a forward TO operation (not a reversal), unsettling
            // is refused. rpoOp comes from an outer join and is null when no step row matches
            // LAST_STEP_NUM, in which case this call throws a NullPointerException and the whole
            // unsettle rolls back.
            if (rpoOp.equals("TO") && (!(BoolStr.getBoolean(isRev)))) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_UNSETTLED"),
                        DataModel.getDefault().
                        getCaption("RPO"),
                        repairOrderNum));
            }

            namedStatement.prepare(
                    "UPDATE RPO SET PROGRESS = :NEW_PROGRESS " +
                    "WHERE RPO_NUM = :RPO_NUM");
            namedStatement.setString("RPO_NUM", repairOrderNum);

            // The new progress is derived from the judge result: P goes back to RP, R to RL, L to
            // RI, J to JD. Any other value, or null, leaves NEW_PROGRESS unbound for this
            // statement, so the outcome then depends on how NamedStatement treats an unset
            // parameter.
            if (judgeResult.equals("P")) {
                namedStatement.setString("NEW_PROGRESS", "RP");
            } else if (judgeResult.equals("R")) {
                namedStatement.setString("NEW_PROGRESS", "RL");
            } else if (judgeResult.equals("L")) {
                namedStatement.setString("NEW_PROGRESS", "RI");
            } else if (judgeResult.equals("J")) {
                namedStatement.setString("NEW_PROGRESS", "JD");
            }
            if (namedStatement.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_UNSETTLED"),
                        DataModel.getDefault().
                        getCaption("RPO"),
                        repairOrderNum));
            }
            // Only orders of kind C have settlement payments booked; the reversing call is passed
            // the settlement fiscal unit and date read above, so it must run before those columns
            // are nulled further down.
            if (repKind.equals("C")) {
                bookRepairOrderPayments(repairOrderNum, ownerId, fiscalUnitId,
                                        stlFiscalDate,
                                        null, operatorId, null, "RPO_SPY",
                                        true);
            }
            // Settlement payment rows are removed after the reversal is booked, because the
            // booking reads from RPO_SPY.
            namedStatement.prepare("DELETE FROM RPO_SPY WHERE RPO_NUM =:RPO_NUM");

            namedStatement.setString("RPO_NUM", repairOrderNum);
            namedStatement.executeUpdate();
            // Clears the return and settlement fields so the order looks unsettled; STL_WAREH_ID
            // was captured beforehand for use as the operation warehouse of the new step.
            namedStatement.prepare(
                    "UPDATE RPO SET RTN_MODE = NULL, RTN_TRK_NUM = NULL, "
                    +
                    "STL_WAREH_ID = NULL, STL_FSCL_UNIT_ID = NULL, STLR_ID = NULL, "
                    + "STL_TIME= NULL, STL_FSCL_DATE= NULL WHERE RPO_NUM = :RPO_NUM");
            namedStatement.setString("RPO_NUM", repairOrderNum);
            namedStatement.executeUpdate();

            SysInformationHome sysInformationHome =
                    (SysInformationHome) WaiterFactory.
                    getWaiter(
                            SysInformationHome.class);
            Date date = sysInformationHome.now();

            namedStatement.prepare(
                    "INSERT INTO RPO_OP (RPO_NUM, STEP_NUM, OP_UNIT_ID, OP_WAREH_ID, "
                    + "RPO_OP, IS_REV, CPD_UNIT_ID, CPD_WAREH_ID, PROD_ID, "
                    + "REL_DOC_TYPE, REL_DOC_UNIT_ID, REL_DOC_NUM, OPR_ID, OP_TIME, REMARKS )"
                    + "VALUES "
                    + "(:RPO_NUM,:STEP_NUM,:OP_UNIT_ID,:OP_WAREH_ID,:RPO_OP,:IS_REV,"
                    + ":CPD_UNIT_ID,:CPD_WAREH_ID,:PROD_ID,:REL_DOC_TYPE,:REL_DOC_UNIT_ID,"
                    + ":REL_DOC_NUM,:OPR_ID,:OP_TIME,:REMARKS) ");
            namedStatement.setString("RPO_NUM", repairOrderNum);
            // The reversal step is numbered one past the last step, e.g. LAST_STEP_NUM 7 gives
            // step 8; the same value is written back to RPO.LAST_STEP_NUM below so the two stay in
            // step.
            namedStatement.setBigDecimal("STEP_NUM", lastStepNum.add(BigDecimal.ONE));
            namedStatement.setBigDecimal("OP_UNIT_ID", ownerId);
            namedStatement.setBigDecimal("OP_WAREH_ID", warehId);
            // Recorded as the settlement operation ST with IS_REV T, marking it as the reverse of
            // a settlement rather than a new one.
            namedStatement.setString("RPO_OP", "ST");
            namedStatement.setString("IS_REV", "T");
            namedStatement.setBigDecimal("CPD_UNIT_ID", null);
            namedStatement.setBigDecimal("CPD_WAREH_ID", null);
            namedStatement.setBigDecimal("PROD_ID",
                    repProdId);
            namedStatement.setString("REL_DOC_TYPE", null);
            namedStatement.setBigDecimal("REL_DOC_UNIT_ID", null);
            namedStatement.setString("REL_DOC_NUM", null);
            namedStatement.setBigDecimal("OPR_ID",
                                         (BigDecimal) WaiterFactory.getSession().
                                         getContext().getTopic("USER_ID"));
            // The step time comes from the system information service, not the local clock.
            namedStatement.setTimestamp("OP_TIME", new Timestamp(date.getTime()));
            namedStatement.setString("REMARKS", null);
            namedStatement.executeUpdate();

            namedStatement.prepare(
                    "UPDATE RPO SET LAST_STEP_NUM =:LAST_STEP_NUM WHERE RPO_NUM = :RPO_NUM");
            namedStatement.setString("RPO_NUM", repairOrderNum);
            namedStatement.setBigDecimal("LAST_STEP_NUM",
                                         lastStepNum.add(BigDecimal.ONE));
            namedStatement.executeUpdate();

            Object[] sysAuditargs = {
                                    repairOrderNum};
            ( (SysAuditHome) WaiterFactory.getWaiter(
                    SysAuditHome.class)).audit(
                    null, "REPAIR_ORDER_UNSETTLE", sysAuditargs);
            // With no result holder the call just reports success; otherwise it reloads the order
            // through the home interface so the caller receives its updated state.
            return (result == null) ?
                    (true) :
                    ( (RepairOrderHome) WaiterFactory.getWaiter(
                            RepairOrderHome.class)).get(key, result, error);

        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }

    }

    /**
     * 根据单号手工作废
     */
    public boolean abolish(Object key, VariantHolder<Object> result,
                           VariantHolder<String> error) throws RemoteException {
        String repairOrderNum;
        try {
            repairOrderNum = (String) key;
            if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class))
                    .validate(null, "REPAIR_ORDER_ABOLISH",
                    (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"), error)) {
                throw new Exception((String) error.value);
            }
            NamedStatement namedStatement = new NamedStatement(TxUnit.
                    getConnection());
            namedStatement.prepare(
                    "UPDATE RPO SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE "
                    + "WHERE RPO_NUM = :RPO_NUM "
                    + "AND PROGRESS IN (:PROG_1, :PROG_2) "
                    + "AND SUSPENDED = :SUSPENDED "
                    + "AND CANCELLED = :CANCELLED");
            namedStatement.setString("RPO_NUM", repairOrderNum);
            namedStatement.setString("PROG_1", "PG");
            namedStatement.setString("PROG_2", "CN");
            namedStatement.setString("SUSPENDED", "F");
            namedStatement.setString("CANCELLED", "F");
            namedStatement.setString("NEW_CANCELLED", "T");
            namedStatement.setString("NEW_EFFECTIVE", "F");
            // Zero updated rows means the order is missing or in a state that forbids abolishing.
            if (namedStatement.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                        DataModel.getDefault().getCaption("RPO"),
                        repairOrderNum));
            }
            Object[] sysAuditargs = {
                                    repairOrderNum};
            ( (SysAuditHome) WaiterFactory.getWaiter(
                    SysAuditHome.class)).audit(
                    null, "REPAIR_ORDER_ABOLISH",
                    sysAuditargs);
            return (result == null) ?
                    (true) :
                    ( (RepairOrderHome) WaiterFactory.getWaiter(
                            RepairOrderHome.class)).get(key, result, error);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * 根据单号手工挂单
     */
    public boolean suspend(Object key, VariantHolder<Object> result,
                           VariantHolder<String> error) throws RemoteException {
        String repairOrderNum;
        try {
            repairOrderNum = (String) key;
            if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class))
                    .validate(null, "REPAIR_ORDER_SUSPEND",
                    (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"), error)) {
                throw new Exception((String) error.value);
            }
            NamedStatement namedStatement = new NamedStatement(TxUnit.
                    getConnection());
            namedStatement.prepare(
                    "UPDATE RPO SET SUSPENDED = :NEW_SUSPENDED "
                    + "WHERE RPO_NUM = :RPO_NUM "
                    + "AND PROGRESS NOT IN ( :PROG_1, :PROG_2) "
                    + "AND SUSPENDED = :SUSPENDED "
                    + "AND CANCELLED = :CANCELLED");
            namedStatement.setString("RPO_NUM", repairOrderNum);
            namedStatement.setString("PROG_1", "ST");
            namedStatement.setString("PROG_2", "RT");
            namedStatement.setString("SUSPENDED", "F");
            namedStatement.setString("CANCELLED", "F");
            namedStatement.setString("NEW_SUSPENDED", "T");
            // Zero updated rows means the order is missing, already suspended, cancelled, or at ST
            // or RT.
            if (namedStatement.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                        DataModel.getDefault().getCaption("RPO"),
                        repairOrderNum));
            }
            Object[] sysAuditargs = {
                                    repairOrderNum};
            ( (SysAuditHome) WaiterFactory.getWaiter(
                    SysAuditHome.class)).audit(
                    null, "REPAIR_ORDER_SUSPEND",
                    sysAuditargs);
            return (result == null) ?
                    (true) :
                    ( (RepairOrderHome) WaiterFactory.getWaiter(
                            RepairOrderHome.class)).get(key, result, error);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * 根据单号手工解除挂单
     */
    public boolean resume(Object key, VariantHolder<Object> result,
                          VariantHolder<String> error) throws RemoteException {
        String repairOrderNum;
        try {
            repairOrderNum = (String) key;
            if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class))
                    .validate(null, "REPAIR_ORDER_RESUME",
                    (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"), error)) {
                throw new Exception((String) error.value);
            }
            NamedStatement namedStatement = new NamedStatement(TxUnit.
                    getConnection());
            namedStatement.prepare(
                    "UPDATE RPO SET SUSPENDED = :NEW_SUSPENDED "
                    + "WHERE RPO_NUM = :RPO_NUM "
                    + "AND SUSPENDED = :SUSPENDED "
                    + "AND CANCELLED = :CANCELLED");
            namedStatement.setString("RPO_NUM", repairOrderNum);
            namedStatement.setString("SUSPENDED", "T");
            namedStatement.setString("CANCELLED", "F");
            namedStatement.setString("NEW_SUSPENDED", "F");
            // Zero updated rows means the order is missing, not suspended, or cancelled.
            if (namedStatement.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                        DataModel.getDefault().getCaption("RPO"),
                        repairOrderNum));
            }
            Object[] sysAuditargs = {
                                    repairOrderNum};
            ( (SysAuditHome) WaiterFactory.getWaiter(
                    SysAuditHome.class)).audit(
                    null, "REPAIR_ORDER_RESUME",
                    sysAuditargs);
            return (result == null) ?
                    (true) :
                    ( (RepairOrderHome) WaiterFactory.getWaiter(
                            RepairOrderHome.class)).get(key, result, error);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }
    }

}
