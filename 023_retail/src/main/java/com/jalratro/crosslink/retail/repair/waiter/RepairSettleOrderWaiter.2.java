package com.jalratro.crosslink.retail.repair.waiter;

import com.jalratro.crosslink.retail.repair.homeintf.RepairSettleOrderHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

// Workflow actions that change a repair settlement order's progress, such as modify,
// remove, confirm, redo, check, uncheck and suspend, together with their status checks.
public class RepairSettleOrderWaiter
    implements RepairSettleOrderHome {

    /**
     * Messages come from the "Res" bundle in this class's package, so that bundle must be present
     * at runtime or class loading fails.
     */
    private static final ResourceBundle resources = ResourceBundle.
                                                    getBundle(RepairSettleOrderWaiter.
        class.getPackage().getName() + ".Res");

    public boolean modify(Object input,
                          Object keyOfInput,
                          VariantHolder<Object> keyOfOutput,
                          VariantHolder<Object> output,
                          VariantHolder<String> param) throws RemoteException {
        ResolveHelper rh = null;
        NamedStatement st = null;
        try {
            // keyOfInput holds two delta sets: index 0 is the order header and index 1 its detail
            // lines.
            DeltaRecordSet rpsDocDr = ( (DeltaRecordSet[]) keyOfInput)[0];
            DeltaRecordSet rpsDtlDr = ( (DeltaRecordSet[]) keyOfInput)[1];

            // The header must hold exactly one record, in state 2. Any other input is rejected
            // before the database is touched.
            if (rpsDocDr.recordCount() != 1
                || rpsDocDr.getState(0) != 2) {
                throw new IllegalArgumentException();
            }

            rh = new ResolveHelper();

            rh.db = TxUnit.getConnection();

            // A null keyOfOutput means the key is unchanged, so input serves as the key from here
            // on.
            if (keyOfOutput.value == null) {
                keyOfOutput.value = input;
            } else {
                BigDecimal unitId = (BigDecimal) ( (Object[]) keyOfOutput.value)[0];
                String rpsNum = (String) ( (Object[]) keyOfOutput.value)[1];

                // The key was changed: move the order and its details to the new key first.
                if (((BigDecimal) ( (Object[]) input)[0]).compareTo(unitId) != 0 ||
                    ! ( (String) ( (Object[]) input)[1]).equals(rpsNum)) {
                    rh.table = "RPS";
                    rh.childTables = new String[] {
                        "RPS_DTL"
                    };
                    // changeKey moves the header and its RPS_DTL rows from input to the key in
                    // keyOfOutput.
                    rh.changeKey(input, keyOfOutput.value);
                    // The child tables are cleared so the later saves apply to one table at a
                    // time.
                    rh.childTables = null;
                }
            }

            BigDecimal unitId = (BigDecimal) ( (Object[]) keyOfOutput.value)[0];
            String rpsNum = (String) ( (Object[]) keyOfOutput.value)[1];

            // The key used from here on must belong to the session's owner unit. This runs after
            // any key change, so it is the new key that is tested.
            if (!WaiterFactory.getSession().getContext().getTopic(
                "OWNER_ID").equals(unitId)) {
                throw new IllegalArgumentException();
            }

            if (! ( (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
                validate(null, "REPAIR_SETTLE_ORDER_MODIFY", Global.UNKNOWN_ID, param)) {
                throw new Exception(
                    (String) param.
                    value);
            }

            st = new NamedStatement(TxUnit.getConnection());
            // This no-op update changes nothing but locks the row and tells whether the order is
            // still in progress "PG", unsuspended and uncancelled. A row count other than 1 means
            // the order is missing or in the wrong state.
            st.prepare(
                "UPDATE RPS SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("RPS_NUM", rpsNum);
            st.setString("PROGRESS", "PG");
            st.setString("SUSPENDED", "F");
            st.setString("CANCELLED", "F");

            if (st.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.
                                           format(DataModel.getDefault().
                    getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                                                  DataModel.getDefault().
                                                  getCaption("RPS"), rpsNum));
            }

            Date now = ( (SysInformationHome)
                        WaiterFactory.getWaiter(
                SysInformationHome.class)).
                now();

            // A blank document date defaults to the current system time. A date the client
            // supplied is kept.
            if (rpsDocDr.getNewRecord(0).getField("DOC_DATE").isNull()) {
                rpsDocDr.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }

            // Operator fields always come from the session, overwriting whatever the client sent.
            rpsDocDr.getNewRecord(0).getField("OPR_ID").setNumber( (
                BigDecimal)
                WaiterFactory.getSession().getContext().
                getTopic("USER_ID"));
            rpsDocDr.getNewRecord(0).getField("OPR_NUM").setString( (
                String)
                WaiterFactory.getSession().getContext().
                getTopic("USER_NUMBER"));
            rpsDocDr.getNewRecord(0).getField("OPR_NAME").setString( (
                String)
                WaiterFactory.getSession().getContext().
                getTopic("USER_NAME"));
            rpsDocDr.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

            rh.table = "RPS";

            HashMap<String, Object> foreignKeyValues = new HashMap<String, Object> ();

            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("RPS_NUM", rpsNum);

            // foreignKeyValues pins UNIT_ID and RPS_NUM on saved rows to the resolved key, so
            // records cannot be saved under another order.
            rh.option = 1;
            rh.foreignKeyValues = foreignKeyValues;
            // Checker, executor and workflow flags are left out of the save, so only the workflow
            // actions can change them.
            rh.omitFields = new String[] { "CHKR_ID", "CHK_TIME", "EXTR_ID",
                "EXEC_TIME", "PROGRESS", "EFFECTIVE", "SUSPENDED",
                "CANCELLED"};
            rh.save(rpsDocDr);

            // Detail rows are saved only when there are changes. The same map is refilled with the
            // same key for them.
            if (rpsDtlDr.recordCount() > 0) {
                rh.table = "RPS_DTL";
                foreignKeyValues.clear();
                foreignKeyValues.put("UNIT_ID", unitId);
                foreignKeyValues.put("RPS_NUM", rpsNum);
                rh.save(rpsDtlDr);
            }

            // The output mirrors the input layout, header first and details second, both taken
            // from the saved delta sets.
            DeltaRecordSet[] resultValue = new DeltaRecordSet[2];

            resultValue[0] = new DeltaRecordSet();
            resultValue[1] = new DeltaRecordSet();
            RecordSetHelper.saveToDeltaRecordSet(rpsDocDr, resultValue[0]);
            RecordSetHelper.saveToDeltaRecordSet(rpsDtlDr, resultValue[1]);
            output.value = resultValue;

            return true;

        } catch (Exception e) {
            // param carries the error text back to the caller in place of the exception.
            ExceptionFormat.format(e, param);

            // Marking rollback discards the guard locks and any updates already made in this call.
            TxUnit.setRollback();

            return false;
        }

    }

    public boolean remove(Object keyOfInput,
                          VariantHolder<String> param) throws RemoteException {
        NamedStatement st = null;
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) keyOfInput)[0];
            String rpsNum = (String) ( (Object[]) keyOfInput)[1];

            if (!WaiterFactory.getSession().getContext().getTopic(
                "OWNER_ID").equals(unitId)) {
                throw new IllegalArgumentException();
            }

            st = new NamedStatement(TxUnit.getConnection());
            // This is the same no-op locking update, but deletion is allowed from either "PG" or
            // "CN".
            st.prepare(
                "UPDATE RPS SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS IN(:PROGRESS1, :PROGRESS2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("RPS_NUM", rpsNum);
            st.setString("PROGRESS1", "PG");
            st.setString("PROGRESS2", "CN");
            st.setString("SUSPENDED", "F");
            st.setString("CANCELLED", "F");

            // A row count other than exactly 1 blocks deletion, including when the order is
            // suspended or cancelled.
            if (st.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.
                                           format(DataModel.getDefault().
                    getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                                                  DataModel.getDefault().
                                                  getCaption("RPS"), rpsNum));
            }

            if (! ( (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
                validate(null, "REPAIR_SETTLE_ORDER_DELETE", Global.UNKNOWN_ID, param)) {
                throw new Exception(
                    (String) param.
                    value);
            }

            ResolveHelper rh = new ResolveHelper();

            rh.db = TxUnit.getConnection();

            rh.table = "RPS";
            // The order is removed by its key alone, with no child tables set on the helper.
            rh.removeByKey(keyOfInput);

            // Audit entries carry the owner code and the order number.
            Object[] auditParam = new Object[] {
                WaiterFactory.getSession().getContext().getTopic(
                        "OWNER_CODE"),
                rpsNum};

            SysAuditHome auditHome = (SysAuditHome) WaiterFactory.
                                     getWaiter(SysAuditHome.class);

            // The audit is written inside the same transaction, so a later failure rolls it back
            // as well.
            auditHome.audit(null, "REPAIR_SETTLE_ORDER_DELETE",
                            auditParam);

            return true;

        } catch (Exception e) {
            ExceptionFormat.format(e, param);

            TxUnit.setRollback();

            return false;
        }

    }

    public boolean confirm(Object keyOfInput,
                           VariantHolder<Object> keyOfOutput,
                           VariantHolder<String> param) throws RemoteException {
        NamedStatement st = null;
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) keyOfInput)[0];
            String rpsNum = (String) ( (Object[]) keyOfInput)[1];

            if (!WaiterFactory.getSession().getContext().getTopic(
                "OWNER_ID").equals(unitId)) {
                throw new IllegalArgumentException();
            }

            st = new NamedStatement(TxUnit.getConnection());
            // This no-op update locks the row and proves it is in "PG" before the permission
            // check. If the row is missing, the caller gets the state message rather than a
            // permission error.
            st.prepare(
                "UPDATE RPS SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("RPS_NUM", rpsNum);
            st.setString("PROGRESS", "PG");
            st.setString("SUSPENDED", "F");
            st.setString("CANCELLED", "F");

            if (st.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.
                                           format(DataModel.getDefault().
                    getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                                                  DataModel.getDefault().
                                                  getCaption("RPS"), rpsNum));
            }

            if (! ( (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
                validate(null, "REPAIR_SETTLE_ORDER_CONFIRM", Global.UNKNOWN_ID, param)) {
                throw new Exception(
                    (String) param.
                    value);
            }

            // The transition repeats the full WHERE clause, so it only moves an order that is
            // still "PG" to "CN". A zero count here is also reported as not confirmable.
            st.prepare(
                "UPDATE RPS SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("RPS_NUM", rpsNum);
            st.setString("PROGRESS", "PG");
            st.setString("SUSPENDED", "F");
            st.setString("CANCELLED", "F");
            st.setString("NEW_PROGRESS", "CN");

            if (st.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.
                                           format(DataModel.getDefault().
                    getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                                                  DataModel.getDefault().
                                                  getCaption("RPS"), rpsNum));
            }

            // This runs after the progress has become "CN". If it throws, the catch block rolls
            // the transition back.
            checkConfirmable(keyOfInput, param);
            // The hook name is built from the class name plus a suffix, so hooks must be
            // registered under exactly this string.
            WedgeManager.run(RepairSettleOrderWaiter.class.getName() +
                             ".comfirm", keyOfInput);

            SysMessageHome messageHome = (SysMessageHome) WaiterFactory.
                                         getWaiter(SysMessageHome.class);

            // The broadcast's last argument is a key string of the form
            // "UNIT_ID=<unit>;RPS_NUM=<number>", for example "UNIT_ID=12;RPS_NUM=R001".
            messageHome.broadcast("REPAIR_SETTLE_ORDER_CONFIRMED", unitId,
                                  null, new Object[] {rpsNum},
                                  "UNIT_ID=" + unitId + ";RPS_NUM=" +
                                  rpsNum);

            // A null keyOfOutput means the caller wants no reload. Otherwise the saved order is
            // read back through the home's get, and its result becomes the return value.
            return (keyOfOutput == null) ? true :
                ( (RepairSettleOrderHome) WaiterFactory.getWaiter(
                RepairSettleOrderHome.class)).get(
                    keyOfInput, keyOfOutput, param);

        } catch (Exception e) {
            ExceptionFormat.format(e, param);

            TxUnit.setRollback();

            return false;
        }

    }

    public boolean redo(Object keyOfInput,
                        VariantHolder<Object> keyOfOutput,
                        VariantHolder<String> param) throws RemoteException {
        NamedStatement st = null;
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) keyOfInput)[0];
            String rpsNum = (String) ( (Object[]) keyOfInput)[1];

            if (!WaiterFactory.getSession().getContext().getTopic(
                "OWNER_ID").equals(unitId)) {
                throw new IllegalArgumentException();
            }

            st = new NamedStatement(TxUnit.getConnection());
            // The redo guard requires progress "CN", the state that confirm produces.
            st.prepare(
                "UPDATE RPS SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("RPS_NUM", rpsNum);
            st.setString("PROGRESS", "CN");
            st.setString("SUSPENDED", "F");
            st.setString("CANCELLED", "F");

            if (st.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.
                                           format(DataModel.getDefault().
                    getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                                                  DataModel.getDefault().
                                                  getCaption("RPS"), rpsNum));
            }

            if (! ( (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
                validate(null, "REPAIR_SETTLE_ORDER_REDO", Global.UNKNOWN_ID, param)) {
                throw new Exception(
                    (String) param.
                    value);
            }

            // This moves the order from "CN" back to "PG" so it can be modified again. The WHERE
            // clause repeats the state conditions so a concurrent change is not overwritten.
            st.prepare(
                "UPDATE RPS SET PROGRESS = :NEW_PROGRESS WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("RPS_NUM", rpsNum);
            st.setString("PROGRESS", "CN");
            st.setString("SUSPENDED", "F");
            st.setString("CANCELLED", "F");
            st.setString("NEW_PROGRESS", "PG");

            if (st.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.
                                           format(DataModel.getDefault().
                    getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                                                  DataModel.getDefault().
                                                  getCaption("RPS"), rpsNum));
            }

            return (keyOfOutput == null) ? true :
                ( (RepairSettleOrderHome) WaiterFactory.getWaiter(
                RepairSettleOrderHome.class)).get(
                    keyOfInput, keyOfOutput, param);

        } catch (Exception e) {
            ExceptionFormat.format(e, param);

            TxUnit.setRollback();

            return false;
        }

    }

    public boolean check(Object keyOfInput,
                         VariantHolder<Object> keyOfOutput,
                         VariantHolder<String> param) throws RemoteException {
        NamedStatement st = null;
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) keyOfInput)[0];
            String rpsNum = (String) ( (Object[]) keyOfInput)[1];

            if (!WaiterFactory.getSession().getContext().getTopic(
                "OWNER_ID").equals(unitId)) {
                throw new IllegalArgumentException();
            }

            // The check time is read once, before the updates, so CHK_TIME holds this value.
            Date newCheckTime = ( (SysInformationHome) WaiterFactory.getWaiter(
                SysInformationHome.class)).now();

            st = new NamedStatement(TxUnit.getConnection());
            st.prepare(
                "UPDATE RPS SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("RPS_NUM", rpsNum);
            st.setString("PROGRESS", "CN");
            st.setString("SUSPENDED", "F");
            st.setString("CANCELLED", "F");

            if (st.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.
                                           format(DataModel.getDefault().
                    getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                                                  DataModel.getDefault().
                                                  getCaption("RPS"), rpsNum));
            }

            if (! ( (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
                validate(null, "REPAIR_SETTLE_ORDER_CHECK", Global.UNKNOWN_ID, param)) {
                throw new Exception(
                    (String) param.
                    value);
            }

            // Checking moves "CN" to "CK", sets EFFECTIVE to 'T' and records the session user and
            // time as checker. The guard update above has already locked the row and confirmed
            // that state.
            st.prepare(
                "UPDATE RPS SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("RPS_NUM", rpsNum);
            st.setString("NEW_PROGRESS", "CK");
            st.setString("NEW_EFFECTIVE", "T");
            st.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession().
                             getContext().getTopic("USER_ID"));
            st.setTimestamp("CHK_TIME", new Timestamp(newCheckTime.getTime()));
            st.setString("PROGRESS", "CN");
            st.setString("SUSPENDED", "F");
            st.setString("CANCELLED", "F");
            st.executeUpdate();

            // Hooks and the broadcast run only after the row has been updated, so they see the
            // order as checked.
            WedgeManager.run(RepairSettleOrderWaiter.class.getName() +
                             ".check", keyOfInput);

            SysMessageHome messageHome = (SysMessageHome) WaiterFactory.
                                         getWaiter(SysMessageHome.class);

            messageHome.broadcast("REPAIR_SETTLE_ORDER_CHECKED", unitId,
                                  null, new Object[] {rpsNum},
                                  "UNIT_ID=" + unitId + ";RPS_NUM=" +
                                  rpsNum);

            Object[] auditParam = new Object[] {
                WaiterFactory.getSession().getContext().getTopic(
                        "OWNER_CODE"),
                rpsNum};

            SysAuditHome auditHome = (SysAuditHome) WaiterFactory.
                                     getWaiter(SysAuditHome.class);

            auditHome.audit(null, "REPAIR_SETTLE_ORDER_CHECK",
                            auditParam);

            return (keyOfOutput == null) ? true :
                ( (RepairSettleOrderHome) WaiterFactory.getWaiter(
                RepairSettleOrderHome.class)).get(
                    keyOfInput, keyOfOutput, param);

        } catch (Exception e) {
            ExceptionFormat.format(e, param);

            TxUnit.setRollback();

            return false;
        }

    }

    public boolean uncheck(Object keyOfInput,
                           VariantHolder<Object> keyOfOutput,
                           VariantHolder<String> param) throws RemoteException {
        NamedStatement st = null;
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) keyOfInput)[0];
            String rpsNum = (String) ( (Object[]) keyOfInput)[1];

            if (!WaiterFactory.getSession().getContext().getTopic(
                "OWNER_ID").equals(unitId)) {
                throw new IllegalArgumentException();
            }

            st = new NamedStatement(TxUnit.getConnection());
            // Unchecking is only allowed from "CK".
            st.prepare(
                "UPDATE RPS SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("RPS_NUM", rpsNum);
            st.setString("PROGRESS", "CK");
            st.setString("SUSPENDED", "F");
            st.setString("CANCELLED", "F");

            if (st.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.
                                           format(DataModel.getDefault().
                    getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                                                  DataModel.getDefault().
                                                  getCaption("RPS"), rpsNum));
            }

            if (! ( (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
                validate(null, "REPAIR_SETTLE_ORDER_UNCHECK", Global.UNKNOWN_ID, param)) {
                throw new Exception(
                    (String) param.
                    value);
            }

            // Unchecking restores "CN", clears EFFECTIVE to 'F' and nulls the checker fields that
            // check set.
            st.prepare(
                "UPDATE RPS SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            st.setString("NEW_PROGRESS", "CN");
            st.setString("NEW_EFFECTIVE", "F");
            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("RPS_NUM", rpsNum);
            st.setString("PROGRESS", "CK");
            st.setString("SUSPENDED", "F");
            st.setString("CANCELLED", "F");
            st.executeUpdate();

            Object[] auditParam = new Object[] {
                WaiterFactory.getSession().getContext().getTopic(
                        "OWNER_CODE"),
                rpsNum};

            SysAuditHome auditHome = (SysAuditHome) WaiterFactory.
                                     getWaiter(SysAuditHome.class);

            auditHome.audit(null, "REPAIR_SETTLE_ORDER_UNCHECK",
                            auditParam);

            return (keyOfOutput == null) ? true :
                ( (RepairSettleOrderHome) WaiterFactory.getWaiter(
                RepairSettleOrderHome.class)).get(
                    keyOfInput, keyOfOutput, param);

        } catch (Exception e) {
            ExceptionFormat.format(e, param);

            TxUnit.setRollback();

            return false;
        }

    }

    public boolean suspend(Object keyOfInput,
                           VariantHolder<Object> keyOfOutput,
                           VariantHolder<String> param) throws RemoteException {
        NamedStatement st = null;
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) keyOfInput)[0];
            String rpsNum = (String) ( (Object[]) keyOfInput)[1];

            if (!WaiterFactory.getSession().getContext().getTopic(
                "OWNER_ID").equals(unitId)) {
                throw new IllegalArgumentException();
            }

            st = new NamedStatement(TxUnit.getConnection());
            // Here the guard and the change are one statement. Any unsuspended, uncancelled order
            // is suspended whatever its progress, and a zero count means it was already suspended,
            // cancelled or missing.
            st.prepare(
                "UPDATE RPS SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND RPS_NUM = :RPS_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            st.setBigDecimal("UNIT_ID", unitId);
            st.setString("RPS_NUM", rpsNum);
            st.setString("NEW_SUSPENDED", "T");
            st.setString("SUSPENDED", "F");
            st.setString("CANCELLED", "F");

            if (st.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.
                                           format(DataModel.getDefault().
                    getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                                                  DataModel.getDefault().
                                                  getCaption("RPS"), rpsNum));
            }

            // Because the suspend flag is already written when this check runs, a refused
            // permission relies on the rollback in the catch block to undo it.
            if (! ( (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
                validate(null, "REPAIR_SETTLE_ORDER_SUSPEND", Global.UNKNOWN_ID, param)) {
                throw new Exception(
                    (String) param.
                    value);
            }

            Object[] auditParam = new Object[] {
                WaiterFactory.getSession().getContext().getTopic(
                        "OWNER_CODE"),
                rpsNum};

            SysAuditHome auditHome = (SysAuditHome) WaiterFactory.
                                     getWaiter(SysAuditHome.class);

            auditHome.audit(null, "REPAIR_SETTLE_ORDER_SUSPEND",
                            auditParam);

            return (keyOfOutput == null) ? true :
                ( (RepairSettleOrderHome) WaiterFactory.getWaiter(
                RepairSettleOrderHome.class)).get(
                    keyOfInput, keyOfOutput, param);

        } catch (Exception e) {
            ExceptionFormat.format(e, param);

            TxUnit.setRollback();

            return false;
        }

    }

}
