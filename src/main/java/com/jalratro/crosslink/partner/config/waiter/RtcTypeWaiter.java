/*
 * Reads and writes RTC_TYPE rows, with the category name joined from PROD_CAT, for remote callers
 * through record sets. The three read methods differ only in the WHERE clause appended to BASE_SQL
 * before the rows are loaded into the record set in dataHolder. flush first validates the add,
 * modify and delete rights that the change set needs, then saves through ResolveHelper and records
 * an audit entry per deleted key. get reports a missing key in messageHolder, while other failures
 * in get become a RemoteException.
 */
package com.jalratro.crosslink.partner.config.waiter;

import com.jalratro.crosslink.partner.config.homeintf.RtcTypeHome;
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
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class RtcTypeWaiter implements RtcTypeHome {

    /**
     * The query is shared by all reads and ends with a space so a WHERE clause can follow. The
     * outer join keeps types with no matching category, and their PROD_CAT_NAME is null.
     */
    private static final String BASE_SQL =
        "SELECT A.RTC_TYPE, A.DESCRIPTION, A.PSC_REQD, A.DELIV_WAREH_REQD, "
        + "A.PRC_AUTO_GEN, A.PRC_AUTO_CHK, A.IS_PR_ITMD, A.IS_PR_ITMD_ALT, "
        + "A.TRAN_UNIT_REQD, A.RCV_WAREH_REQD, A.SRC_AUTO_GEN, "
        + "A.SRC_AUTO_CHK, A.IS_SR_ITMD, A.IS_SR_ITMD_ALT, A.DR_DIFF_JGD, "
        + "A.DR_DIFF_JGD_ALT, A.MULTI_IMPL, A.MULTI_IMPL_ALT, A.PRC_SITE, "
        + "A.PRC_SITE_ALT, A.FIXED_UNIT_PRICE, A.SPL_ENABLED, "
        + "A.SPL_ENABLED_ALT, A.EXBL_RATE, A.IS_CMS, A.IS_CMS_ALT, "
        + "A.RTNA_INVD, A.RTNA_INVD_ALT, A.ACC_ENABLED, A.ACC_ENABLED_ALT, "
        + "A.RTN_ACC_SITE, A.RTN_ACC_SITE_ALT, A.ACC_RATE, A.BXI_ENABLED, "
        + "A.BXI_ENABLED_ALT, A.PROD_CAT_ID, B.PROD_CAT_NAME "
        + "FROM (RTC_TYPE A LEFT OUTER JOIN PROD_CAT B "
        + "ON (A.PROD_CAT_ID = B.PROD_CAT_ID)) ";

    public boolean getStructure(VariantHolder<Object> dataHolder,
        VariantHolder<String> messageHolder) {
        try {
            if (dataHolder.value == null) {
                dataHolder.value = new TransientRecordSet();
            }
            RecordSet result = (RecordSet) dataHolder.value;
            Connection con = TxUnit.getConnection();
            NamedStatement stmt = new NamedStatement(con);
            // 1 = 2 is never true, so the query returns no rows and only fills the record set with
            // the column definitions.
            stmt.prepare(BASE_SQL + "WHERE 1 = 2");
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), result);
            stmt.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);

            return false;
        }
    }

    /**
     * keyAndDefault is cast to String and bound as RTC_TYPE. A null dataHolder turns the call into
     * a pure existence check. Otherwise an empty holder gets a new record set that receives the
     * matching rows.
     */
    public boolean get(Object keyAndDefault, VariantHolder<Object> dataHolder,
        VariantHolder<String> messageHolder)
        throws RemoteException {
        try {
            if (dataHolder != null) {
                if (dataHolder.value == null) {
                    dataHolder.value = new TransientRecordSet();
                }
            }
            RecordSet result = dataHolder != null ? (RecordSet) dataHolder.value
                    : null;
            Connection con = TxUnit.getConnection();
            NamedStatement stmt = new NamedStatement(con);
            stmt.prepare(BASE_SQL + "WHERE RTC_TYPE = :RTC_TYPE");
            stmt.setString("RTC_TYPE", (String) keyAndDefault);

            ResultSet rs = stmt.executeQuery();
            boolean ret;

            if (result != null) {
                RecordSetHelper.loadFromResultSet(rs, result);
                ret = result.recordCount() > 0;
            } else {
                // Without a target record set, reading the first row decides existence. The result
                // set is closed here because no helper takes it over.
                ret = rs.next();
                rs.close();
            }
            stmt.close();

            if (!ret) {
                DataModel d = DataModel.getDefault();
                // A missing key is not an exception here: messageHolder gets the does-not-exist
                // sentence filled with the RTC_TYPE caption and the key, and false is returned.
                messageHolder.value = MessageFormat.format(d.getSentence(
                            "MSG_DOC_DOES_NOT_EXIST"),
                        d.getCaption("RTC_TYPE"), keyAndDefault);
            }

            return ret;
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * dataHolder.value is used as is, so the caller supplies the record set. ProvideHelper
     * composes the statement from BASE_SQL, the RTC_TYPE column and keys.
     */
    public boolean list(Object keys, VariantHolder<Object> dataHolder,
        VariantHolder<String> messageHolder) {
        try {
            RecordSet result = (RecordSet) dataHolder.value;
            Connection con = TxUnit.getConnection();
            NamedStatement stmt = new NamedStatement(con);

            ProvideHelper.composeSql(stmt, BASE_SQL, "", "", "",
                "RTC_TYPE", keys, null);

            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), result);

            stmt.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);

            return false;
        }
    }

    public boolean flush(Object delta, VariantHolder<Object> dataHolder,
        VariantHolder<String> messageHolder) {
        try {
            // Verify add, modify and delete permissions (states 1, 2 and 3)
            boolean addChecked = false;
            boolean modifyChecked = false;
            boolean deleteChecked = false;
            DeltaRecordSet drs = (DeltaRecordSet) delta;
            SysUserPaHome sysUser = WaiterFactory.getWaiter(
                    SysUserPaHome.class);

            // The scan validates each needed right once. With states 3, 1, 3, DELETE is checked at
            // index 0 and ADD at index 1, and index 2 needs no check. It ends early when all three
            // flags are set.
            for (int i = 0; i < drs.recordCount(); i++) {
                if ((drs.getState(i) == 1)
                        && !addChecked) {
                    if (!sysUser.validate(null, "RTC_TYPE_ADD",
                                Global.UNKNOWN_ID, messageHolder)) {
                        // Throwing on a denied right skips the save, and the catch block turns the
                        // message into the result and marks the rollback.
                        throw new Exception(messageHolder.value);
                    }
                    addChecked = true;
                }
                if ((drs.getState(i) == 2)
                        && !modifyChecked) {
                    if (!sysUser.validate(null, "RTC_TYPE_MODIFY",
                                Global.UNKNOWN_ID, messageHolder)) {
                        throw new Exception(messageHolder.value);
                    }
                    modifyChecked = true;
                }
                if ((drs.getState(i) == 3)
                        && !deleteChecked) {
                    if (!sysUser.validate(null, "RTC_TYPE_DELETE",
                                Global.UNKNOWN_ID, messageHolder)) {
                        throw new Exception(messageHolder.value);
                    }
                    deleteChecked = true;
                }
                if (addChecked && modifyChecked && deleteChecked) {
                    break;
                }
            }

            // Flush data
            ResolveHelper rh = new ResolveHelper();

            rh.db = TxUnit.getConnection();
            rh.table = "RTC_TYPE";
            rh.option = 1;

            // Unlike the PSX_TYPE save, no initial values are set on the helper before saving.
            rh.save((DeltaRecordSet) delta);
            // After saving, the holder is cleared, so callers reload through get or list if they
            // need the stored rows.
            dataHolder.value = null;

            // Audit deletions
            SysAuditHome sysAudit = WaiterFactory.getWaiter(
                    SysAuditHome.class);

            // Auditing follows the save, so deletions are logged only when the save went through.
            // Each state-3 record yields one RTC_TYPE_DELETE entry carrying its RTC_TYPE value.
            for (int i = 0; i < drs.recordCount(); i++) {
                if (drs.getState(i) == 3) {
                    sysAudit.audit(null, "RTC_TYPE_DELETE",
                        drs.getNewRecord(i).getField("RTC_TYPE")
                           .getString());
                }
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            // Marking the rollback undoes any rows already saved when a later audit call fails.
            TxUnit.setRollback();

            return false;
        }
    }
}
