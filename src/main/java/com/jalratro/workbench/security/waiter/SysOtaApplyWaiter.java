/*
 * Server side of one-time authorizations, moving each application through the statuses AP, CK and
 * CL. flush creates applications for the session user and lets a different session user check
 * them. validate lets the applicant borrow the approver's privileges while the application is
 * checked and unexpired. close then uses it up for one document. Every status change is an UPDATE
 * or DELETE whose WHERE names the required current status, so a row in any other status is not
 * touched.
 */
package com.jalratro.workbench.security.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.security.homeintf.SysOtaApplyHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.util.Date;

public class SysOtaApplyWaiter implements SysOtaApplyHome {
    /**
     * The joins are wrapped as subquery A so that filters and ordering added outside can name
     * APPL_NUM, APPL_NAME, APVR_NUM and APVR_NAME like plain columns. Outer joins keep
     * applications not yet checked, whose APVR_ID is empty.
     */
    private static final String LIST_SQL = "SELECT A.* FROM (SELECT T.*, P.PRSNL_NUM AS APPL_NUM, Q.FULL_NAME AS APPL_NAME,"
        + " R.PRSNL_NUM AS APVR_NUM, S.FULL_NAME AS APVR_NAME FROM (((SYS_OTA T LEFT OUTER JOIN SYS_PRSNL_OWNER P"
        + " ON (T.APPL_ID = P.PRSNL_ID AND T.OWNER_ID = P.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL Q ON (T.APPL_ID = Q.PRSNL_ID))"
        + " LEFT OUTER JOIN SYS_PRSNL_OWNER R ON (T.APVR_ID = R.PRSNL_ID AND T.OWNER_ID = R.OWNER_ID))"
        + " LEFT OUTER JOIN SYS_PRSNL S ON (T.APVR_ID = S.PRSNL_ID)) A";

    public boolean list(Object condition, VariantHolder<Object> object, VariantHolder<String> message) {
        try {
            // Only the session owner's applications are listed, highest OTA_ID first.
            Sql.list(Sql.target(object), LIST_SQL, "OWNER_ID = :OWNER_ID", "OTA_ID DESC", condition, "OWNER_ID",
                Sql.ownerId());
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean flush(Object changes, VariantHolder<Object> object, VariantHolder<String> message) {
        try {
            DeltaRecordSet delta = (DeltaRecordSet) changes;
            // One timestamp serves every row of this flush: APPL_TIME for new rows and CHK_TIME
            // for approvals.
            Date now = new Date();
            for (int i = 0; i < delta.recordCount(); i++) {
                Record record = delta.getNewRecord(i);
                // For new rows the client supplies only type, expiry and remarks. Id, status 'AP',
                // owner, applicant and time are set here.
                if (delta.getState(i) == 1) {
                    BigDecimal otaId = (BigDecimal) WaiterFactory.getWaiter(SysRefNumberHome.class)
                        .fetch("OTA_ID", Global.GLOBAL_ID, 1);
                    // The new id is written back into the record so that the delta returned to the
                    // client carries it.
                    record.getField("OTA_ID").setNumber(otaId);
                    Sql.update("INSERT INTO SYS_OTA (OTA_ID, OTA_TYPE, OTA_STATUS, OWNER_ID, APPL_ID, APPL_TIME, EXPD_TIME, REMARKS)"
                        + " VALUES (:OTA_ID, :OTA_TYPE, 'AP', :OWNER_ID, :APPL_ID, :APPL_TIME, :EXPD_TIME, :REMARKS)",
                        "OTA_ID", otaId, "OTA_TYPE", record.getField("OTA_TYPE").getString(), "OWNER_ID", Sql.ownerId(),
                        "APPL_ID", Sql.topic("USER_ID"), "APPL_TIME", now, "EXPD_TIME", record.getField("EXPD_TIME")
                        .getTimestamp(), "REMARKS", record.getField("REMARKS").getString());
                } else if (delta.getState(i) == 2) {
                    // approving: the session user becomes the approver of an application still open
                    if (Sql.update("UPDATE SYS_OTA SET OTA_STATUS = 'CK', APVR_ID = :APVR_ID, CHK_TIME = :CHK_TIME,"
                            + " EXPD_TIME = :EXPD_TIME WHERE OTA_ID = :OTA_ID AND OTA_STATUS = 'AP' AND APPL_ID <> :APPL_ID",
                            "APVR_ID", Sql.topic("USER_ID"), "CHK_TIME", now, "EXPD_TIME", record.getField("EXPD_TIME")
                            .getTimestamp(), "OTA_ID", record.getField("OTA_ID").getNumber(), "APPL_ID",
                            Sql.topic("USER_ID")) == 0) {
                        // No row was updated when the application is gone, no longer 'AP', or was
                        // applied for by the session user, so nobody can check their own
                        // application. Throwing rolls back the whole flush, including the rows
                        // before this one.
                        throw new IllogicException(DataModel.getDefault().getSentence("MSG_OTA_NOT_APPROVABLE"));
                    }
                } else if (delta.getState(i) == 3) {
                    // Only an application still in 'AP' is deleted; any other matches no row and
                    // is skipped without error.
                    Sql.update("DELETE FROM SYS_OTA WHERE OTA_ID = :OTA_ID AND OTA_STATUS = 'AP'", "OTA_ID",
                        record.getField("OTA_ID").getNumber());
                }
            }
            object.value = delta;
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean validate(BigDecimal otaId, String privId, BigDecimal unitId, VariantHolder<String> message) {
        try {
            // Only the session user's own application qualifies, only while it is 'CK', and only
            // while EXPD_TIME lies after the current time.
            RecordSet rows = Sql.load(null, "SELECT * FROM SYS_OTA WHERE OTA_ID = :OTA_ID AND OTA_STATUS = 'CK'"
                + " AND APPL_ID = :APPL_ID AND EXPD_TIME > :NOW", "OTA_ID", otaId, "APPL_ID", Sql.topic("USER_ID"),
                "NOW", new Date());
            if (rows.recordCount() == 0) {
                message.value = Sql.unknown("SYS_OTA", otaId);
                return false;
            }
            Record ota = rows.getRecord(0);
            // The privilege is checked for the approver (APVR_ID under the application's
            // OWNER_ID), not for the applicant. With a non-null user, Global.SA_ID is still exempt
            // but the passkey is not. The application stays 'CK' here, so validate can pass again
            // until close runs.
            return new SysUserPaWaiter().validate(new Object[] {ota.getField("APVR_ID").getNumber(),
                ota.getField("OWNER_ID").getNumber()}, privId, unitId, message);
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean close(BigDecimal otaId, String docType, String docKey, VariantHolder<String> message) {
        try {
            // Requiring 'CK' means a closed or unchecked application matches no row, so each
            // application serves one document. A miss returns false without rolling back.
            if (Sql.update("UPDATE SYS_OTA SET OTA_STATUS = 'CL', DOC_TYPE = :DOC_TYPE, DOC_KEY = :DOC_KEY"
                    + " WHERE OTA_ID = :OTA_ID AND OTA_STATUS = 'CK'", "DOC_TYPE", docType, "DOC_KEY", docKey,
                    "OTA_ID", otaId) == 0) {
                message.value = Sql.unknown("SYS_OTA", otaId);
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }
}
