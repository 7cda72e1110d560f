package com.jalratro.crosslink.sales.intent.waiter;

import com.jalratro.crosslink.purchase.intent.homeintf.PurchaseIntentHome;
import com.jalratro.crosslink.sales.intent.homeintf.SalesIntentHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;

/**
 * Server-side waiter for sales intents (SLI rows tied to a PSI). check, uncheck and suspend each
 * run inside the current TxUnit transaction and report failure through messageHolder instead of
 * throwing.
 */
public class SalesIntentWaiter implements SalesIntentHome {

    // param: Object[]{BigDecimal UNIT_ID, String SLI_NUM}
    public boolean check(Object param,
        VariantHolder<Object> objectHolder, VariantHolder<String> messageHolder)
        throws RemoteException {

        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) param)[0];
            String sliNum = (String) ((Object[]) param)[1];
            Date now = ((SysInformationHome) WaiterFactory
                    .getWaiter(SysInformationHome.class)).now();

            NamedStatement statement = new NamedStatement(TxUnit
                    .getConnection());
            // This is a no-op update (SUSPENDED = SUSPENDED). It row-locks the SLI row and
            // confirms it exists and is not suspended. Zero affected rows means the document is
            // missing or suspended, and the check is refused.
            statement
                    .prepare("UPDATE SLI SET SUSPENDED = SUSPENDED "
                            + "WHERE UNIT_ID = :UNIT_ID AND SLI_NUM = :SLI_NUM AND SUSPENDED = :SUSPENDED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("SLI_NUM", sliNum);
            statement.setString("SUSPENDED", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel
                        .getDefault().getCaption("SLI"), sliNum));
            }

            // The inner join assumes the SLI row has a matching PSI row. rs.next() is not tested,
            // so reading a missing row throws, and the catch rolls back.
            statement
                    .prepare("SELECT A.PSI_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID, B.PUI_GEN, B.TFR_NUM, B.PROGRESS FROM SLI A "
                            + "INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM) "
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.SLI_NUM = :SLI_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("SLI_NUM", sliNum);
            ResultSet rs = statement.executeQuery();
            rs.next();
            String psiNum = rs.getString("PSI_NUM");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
            String tfrNum = rs.getString("TFR_NUM");
            boolean puiGen = BoolStr.getBoolean(rs.getString("PUI_GEN"));
            String progress = rs.getString("PROGRESS");
            rs.close();

            if (tfrNum != null) {
                statement
                        .prepare("SELECT VENDER_ID FROM TFR WHERE TFR_NUM = :TFR_NUM");
                statement.setString("TFR_NUM", tfrNum);
                ResultSet rs1 = statement.executeQuery();
                BigDecimal venderId = Global.UNKNOWN_ID;
                if (rs1.next()) {
                    venderId = rs1.getBigDecimal("VENDER_ID");
                }
                rs1.close();

                // The TFR_PTP check runs only when unitId compares greater than the transfer's
                // VENDER_ID. With no TFR row, venderId stays Global.UNKNOWN_ID.
                if (unitId.compareTo(venderId) > 0) {
                    statement
                            .prepare("SELECT COUNT(*) AS CNT FROM TFR_PTP "
                                    + "WHERE TFR_NUM = :TFR_NUM AND PTP_ID = :PTP_ID AND FINISHED = :FINISHED");
                    statement.setString("TFR_NUM", tfrNum);
                    statement.setBigDecimal("PTP_ID", unitId);
                    statement.setString("FINISHED", "F");
                    ResultSet rs2 = statement.executeQuery();
                    int cnt = 0;
                    // COUNT(*) yields one row. The loop keeps cnt at 0 if none comes back, which
                    // is then treated as invalid.
                    while (rs2.next()) {
                        cnt = rs2.getInt("CNT");
                    }
                    rs2.close();

                    // There is no open (FINISHED = 'F') participant entry for this unit on the
                    // transfer, so the unit is rejected as the vender.
                    if (cnt == 0) {
                        throw new Exception(MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_INVALID_OBJECT"), DataModel
                                        .getDefault().getCaption("PSI"
                                        + "." + "VENDER_ID"), unitId));
                    }
                }
            }

            // Records are gated by vendee, warehouse, both, or either, as chosen by this system
            // parameter. A null value makes equals throw, and check then fails with a rollback.
            String privilegeField =
                ((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class)).getValue("SALES_DATA_PRIVILEGE_FIELD");

            SysUserPaHome userPa =
                ((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class));

            if (privilegeField.equals("VENDEE")) {
                if (!userPa.validate(null, "SALES_INTENT_CHECK", vendeeId,
                        messageHolder)) {
                    throw new Exception((String) messageHolder.value);
                }
            }
            else if (privilegeField.equals("WAREHOUSE")) {
                if (!userPa.validate(null, "SALES_INTENT_CHECK", delivWarehId,
                        messageHolder)) {
                    throw new Exception((String) messageHolder.value);
                }
            }
            else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
                // Both privileges are needed here. Because of ||, the warehouse is not validated
                // once the vendee fails.
                if (!userPa.validate(null, "SALES_INTENT_CHECK", vendeeId,
                        messageHolder)
                        || !userPa.validate(null, "SALES_INTENT_CHECK",
                                delivWarehId, messageHolder)) {
                    throw new Exception((String) messageHolder.value);
                }
            }
            else {
                // An unrecognised or default setting needs either vendee or warehouse privilege.
                // Because of &&, the warehouse is tried only after the vendee fails, so
                // messageHolder holds the last failure.
                if (!userPa.validate(null, "SALES_INTENT_CHECK", vendeeId,
                        messageHolder)
                        && !userPa.validate(null, "SALES_INTENT_CHECK",
                                delivWarehId, messageHolder)) {
                    throw new Exception((String) messageHolder.value);
                }
            }

            // This is another no-op update. It locks the PSI row and requires PROGRESS to be CN or
            // EK and the row not cancelled. These are the states that check moves out of, so a
            // second check is refused here.
            statement
                    .prepare("UPDATE PSI SET PROGRESS = PROGRESS WHERE PSI_NUM = :PSI_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
            statement.setString("PSI_NUM", psiNum);
            statement.setString("PROG_1", "CN");
            statement.setString("PROG_2", "EK");
            statement.setString("CANCELLED", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel
                        .getDefault().getCaption("SLI"), sliNum));
            }

            String negativeProgress;
            String negativeEffective;
            // Progress CN with PUI_GEN set goes to RK with EFFECTIVE 'F'. Every other case,
            // including EK, goes to CK with EFFECTIVE 'T'. uncheck reverses this: CK with PUI_GEN
            // goes back to EK, otherwise CN.
            if (progress.equals("CN") && puiGen) {
                negativeProgress = "RK";
                negativeEffective = "F";
            } else {
                negativeProgress = "CK";
                negativeEffective = "T";
            }

            // CHKR_ID is the session's USER_ID and CHK_TIME is the server time read at the start
            // of check.
            statement
                    .prepare("UPDATE SLI SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND SLI_NUM = :SLI_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("SLI_NUM", sliNum);
            statement.setBigDecimal("CHKR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            statement.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
            statement.executeUpdate();

            statement
                    .prepare("UPDATE PSI SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE PSI_NUM = :PSI_NUM");
            statement.setString("PSI_NUM", psiNum);
            statement.setString("PROGRESS", negativeProgress);
            statement.setString("EFFECTIVE", negativeEffective);
            statement.executeUpdate();

            // Remember whether the session already held the passkey. The finally block then
            // revokes it only when this method granted it, so a caller's passkey stays in place.
            boolean hasPasskey = userPa.hasPasskey();
            try {
                userPa.grantPasskey();

                // Pass the check on to the purchase intent side when PUI_GEN is set
                if (puiGen) {
                    // With PUI_GEN set, the purchase side must also accept the check. A false
                    // result becomes an exception, so the catch rolls back every update made
                    // above.
                    if (!((PurchaseIntentHome) WaiterFactory
                            .getWaiter(PurchaseIntentHome.class)).venderChecked(
                            psiNum, messageHolder)) {
                        throw new IllogicException((String)messageHolder.value);
                    }
                }
            }
            finally {
                if (!hasPasskey) {
                    userPa.revokePasskey();
                }
            }

            ((SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class))
                    .broadcast("SALES_INTENT_CHECKED", unitId, vendeeId,
                            new Object[]{
                            sliNum}, new StringBuilder("UNIT_ID=").append(
                                    unitId).append(";SLI_NUM=").append(sliNum)
                                    .toString());
            SysAuditHome auditHome =
                (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);
            Object[] params =
                new Object[] {
                WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), sliNum};
            auditHome.audit(null, "SALES_INTENT_CHECK", params);

	    // Extension hooks registered under "<class>.check" receive the raw param. They run after
	    // every update, so a failure in them also rolls the whole check back.
	    WedgeManager.run(
                        new StringBuilder(SalesIntentWaiter.class.getName())
			    .append(".check").toString(), param);

            statement.close();

            // With no objectHolder, the method just reports success. Otherwise it reloads the
            // document through the waiter so the caller gets its post-check state.
            return (objectHolder == null) ? true : ((SalesIntentHome) WaiterFactory
                    .getWaiter(SalesIntentHome.class)).get(param, objectHolder,
                    messageHolder);
        }
        catch (Exception e) {
            // Any failure, including a privilege denial or a purchase-side refusal, is written
            // into messageHolder. The whole transaction is marked for rollback and false is
            // returned, never an exception.
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();

            return false;
        }
    }

    // param: Object[]{BigDecimal UNIT_ID, String SLI_NUM}
    public boolean uncheck(Object param,
        VariantHolder<Object> objectHolder, VariantHolder<String> messageHolder)
        throws RemoteException {

        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) param)[0];
            String sliNum = (String) ((Object[]) param)[1];

            NamedStatement statement = new NamedStatement(TxUnit
                    .getConnection());
            // This locks the SLI row and refuses to uncheck a suspended or missing document, the
            // same as check does.
            statement
                    .prepare("UPDATE SLI SET SUSPENDED = SUSPENDED "
                            + "WHERE UNIT_ID = :UNIT_ID AND SLI_NUM = :SLI_NUM AND SUSPENDED = :SUSPENDED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("SLI_NUM", sliNum);
            statement.setString("SUSPENDED", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel
                        .getDefault().getCaption("SLI"), sliNum));
            }

            statement
                    .prepare("SELECT A.PSI_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID, B.PUI_GEN, B.PROGRESS FROM SLI A "
                            + "INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM) "
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.SLI_NUM = :SLI_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("SLI_NUM", sliNum);
            ResultSet rs = statement.executeQuery();
            rs.next();
            String psiNum = rs.getString("PSI_NUM");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
            boolean puiGen = BoolStr.getBoolean(rs.getString("PUI_GEN"));
            String progress = rs.getString("PROGRESS");
            rs.close();

            String privilegeField =
                ((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class)).getValue("SALES_DATA_PRIVILEGE_FIELD");

            SysUserPaHome userPa =
                ((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class));

            if (privilegeField.equals("VENDEE")) {
                if (!userPa.validate(null, "SALES_INTENT_UNCHECK", vendeeId,
                        messageHolder)) {
                    throw new Exception((String) messageHolder.value);
                }
            }
            else if (privilegeField.equals("WAREHOUSE")) {
                if (!userPa.validate(null, "SALES_INTENT_UNCHECK",
                        delivWarehId, messageHolder)) {
                    throw new Exception((String) messageHolder.value);
                }
            }
            else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!userPa.validate(null, "SALES_INTENT_UNCHECK", vendeeId,
                        messageHolder)
                        || !userPa.validate(null, "SALES_INTENT_UNCHECK",
                                delivWarehId, messageHolder)) {
                    throw new Exception((String) messageHolder.value);
                }
            }
            else {
                if (!userPa.validate(null, "SALES_INTENT_UNCHECK", vendeeId,
                        messageHolder)
                        && !userPa.validate(null, "SALES_INTENT_UNCHECK",
                                delivWarehId, messageHolder)) {
                    throw new Exception((String) messageHolder.value);
                }
            }

            // Uncheck is allowed only from RK or CK, the two states check produces. The PSI must
            // also not be cancelled.
            statement
                    .prepare("UPDATE PSI SET PROGRESS = PROGRESS WHERE PSI_NUM = :PSI_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
            statement.setString("PSI_NUM", psiNum);
            statement.setString("PROG_1", "RK");
            statement.setString("PROG_2", "CK");
            statement.setString("CANCELLED", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel
                        .getDefault().getCaption("SLI"), sliNum));
            }

            String negativeProgress;
            // This reverses check: CK with PUI_GEN goes to EK, and anything else (RK, or CK
            // without PUI_GEN) goes to CN. EFFECTIVE is always reset to 'F'.
            if (progress.equals("CK") && puiGen) {
                negativeProgress = "EK";
            } else {
                negativeProgress = "CN";
            }

            statement
                    .prepare("UPDATE SLI SET CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND SLI_NUM = :SLI_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("SLI_NUM", sliNum);
            statement.executeUpdate();

            statement
                    .prepare("UPDATE PSI SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE PSI_NUM = :PSI_NUM");
            statement.setString("PSI_NUM", psiNum);
            statement.setString("PROGRESS", negativeProgress);
            statement.setString("EFFECTIVE", "F");
            statement.executeUpdate();

            // The passkey is handled the same way as in check, revoked only if this call granted
            // it.
            boolean hasPasskey = userPa.hasPasskey();
            try {
                userPa.grantPasskey();

                // Pass the uncheck on to the purchase intent side when PUI_GEN is set
                if (puiGen) {
                    if (!((PurchaseIntentHome) WaiterFactory
                            .getWaiter(PurchaseIntentHome.class)).venderUnchecked(
                            psiNum, messageHolder)) {
                        throw new IllogicException((String)messageHolder.value);
                    }
                }
            }
            finally {
                if (!hasPasskey) {
                    userPa.revokePasskey();
                }
            }

            // Unlike check, uncheck sends no SALES_INTENT broadcast message. It only audits.
            SysAuditHome auditHome =
                (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);
            Object[] params =
                new Object[] {
                WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), sliNum};
            auditHome.audit(null, "SALES_INTENT_UNCHECK", params);

	    WedgeManager.run(
		new StringBuilder(SalesIntentWaiter.class.getName())
		    .append(".uncheck").toString(), param);

            statement.close();

            return (objectHolder == null) ? true : ((SalesIntentHome) WaiterFactory
                    .getWaiter(SalesIntentHome.class)).get(param, objectHolder,
                    messageHolder);
        }
        catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();

            return false;
        }
    }

    // param: Object[]{BigDecimal UNIT_ID, String SLI_NUM}
    public boolean suspend(Object param,
        VariantHolder<Object> objectHolder, VariantHolder<String> messageHolder)
        throws RemoteException {

        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) param)[0];
            String sliNum = (String) ((Object[]) param)[1];

            NamedStatement statement = new NamedStatement(TxUnit
                    .getConnection());
            // Suspending flips SUSPENDED from 'F' to 'T' in one guarded update. Zero rows means
            // the document is missing or already suspended.
            statement
                    .prepare("UPDATE SLI SET SUSPENDED = :NEW_SUSPENDED "
                            + "WHERE UNIT_ID = :UNIT_ID AND SLI_NUM = :SLI_NUM AND SUSPENDED = :SUSPENDED");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("SLI_NUM", sliNum);
            statement.setString("SUSPENDED", "F");
            statement.setString("NEW_SUSPENDED", "T");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel
                        .getDefault().getCaption("SLI"), sliNum));
            }

            // No space is written between the closing parenthesis and WHERE in this SQL. rs.next()
            // is not tested, so a missing PSI makes the reads below throw.
            statement
                    .prepare("SELECT A.PSI_NUM, B.VENDEE_ID, B.DELIV_WAREH_ID "
                            + "FROM (SLI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))"
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.SLI_NUM = :SLI_NUM");
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("SLI_NUM", sliNum);
            ResultSet rs = statement.executeQuery();
            rs.next();
            String psiNum = rs.getString("PSI_NUM");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
            rs.close();

            String privilegeField =
                ((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class)).getValue("SALES_DATA_PRIVILEGE_FIELD");

            SysUserPaHome userPa =
                ((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class));

            if (privilegeField.equals("VENDEE")) {
                if (!userPa.validate(null, "SALES_INTENT_SUSPEND", vendeeId,
                        messageHolder)) {
                    throw new Exception((String) messageHolder.value);
                }
            }
            else if (privilegeField.equals("WAREHOUSE")) {
                if (!userPa.validate(null, "SALES_INTENT_SUSPEND",
                        delivWarehId, messageHolder)) {
                    throw new Exception((String) messageHolder.value);
                }
            }
            else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!userPa.validate(null, "SALES_INTENT_SUSPEND", vendeeId,
                        messageHolder)
                        || !userPa.validate(null, "SALES_INTENT_SUSPEND",
                                delivWarehId, messageHolder)) {
                    throw new Exception((String) messageHolder.value);
                }
            }
            else {
                if (!userPa.validate(null, "SALES_INTENT_SUSPEND", vendeeId,
                        messageHolder)
                        && !userPa.validate(null, "SALES_INTENT_SUSPEND",
                                delivWarehId, messageHolder)) {
                    throw new Exception((String) messageHolder.value);
                }
            }

            // A suspend is refused if the PSI is closed (CL) or cancelled. The statement updates
            // nothing, it only locks the row and checks it.
            statement
                    .prepare("UPDATE PSI SET PROGRESS = PROGRESS WHERE PSI_NUM = :PSI_NUM AND PROGRESS <> :PROGRESS AND CANCELLED = :CANCELLED");
            statement.setString("PSI_NUM", psiNum);
            statement.setString("PROGRESS", "CL");
            statement.setString("CANCELLED", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"), DataModel
                        .getDefault().getCaption("SLI"), sliNum));
            }

            SysAuditHome auditHome =
                (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);
            Object[] params =
                new Object[] {
                WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), sliNum};
            auditHome.audit(null, "SALES_INTENT_SUSPEND", params);

            statement.close();

            return (objectHolder == null) ? true : ((SalesIntentHome) WaiterFactory
                    .getWaiter(SalesIntentHome.class)).get(param, objectHolder,
                    messageHolder);
        }
        catch (Exception e) {
            // The catch here also sets rollback, which undoes the SUSPENDED = 'T' update made at
            // the start.
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();

            return false;
        }
    }

}
