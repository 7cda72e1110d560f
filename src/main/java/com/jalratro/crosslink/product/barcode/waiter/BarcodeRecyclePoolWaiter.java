/*
 * Keeps a pool of recycled barcodes in BC_RCY_POOL, keyed by type, prefix and barcode.
 * getStructure, get, list and flush are the generic record access. They use the current
 * transaction's connection from TxUnit and report failure through the message holder, except get,
 * which throws RemoteException. reclaim puts EAN barcodes whose prefix is registered in BC_RES
 * into the pool. reuse hands out the lowest-sorted barcodes for a type and prefix and removes
 * them, so a reused barcode stays out of the pool until it is reclaimed.
 */
package com.jalratro.crosslink.product.barcode.waiter;

import com.jalratro.crosslink.product.barcode.homeintf.BarcodeRecyclePoolHome;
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
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;

public class BarcodeRecyclePoolWaiter implements BarcodeRecyclePoolHome {
    /**
     * Every read shares this base query and appends its own WHERE clause, which is why it ends
     * with a space.
     */
    private static final String RECYCLE_POOL_SELECT_SQL =
        "SELECT BC_TYPE, BC_PREF, BARCODE FROM BC_RCY_POOL ";

    public boolean getStructure(VariantHolder<Object> object, VariantHolder<String> message) {
        try {
            if (object.value == null) {
                object.value = new TransientRecordSet();
            }
            RecordSet recordSet = (RecordSet) object.value;
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // The condition 1 = 2 matches no row, so the load fills the record set with the column
            // layout only and no data.
            statement.prepare(RECYCLE_POOL_SELECT_SQL + " WHERE 1 = 2");
            ResultSet resultSet = statement.executeQuery();
            if (recordSet != null) {
                RecordSetHelper.loadFromResultSet(resultSet, recordSet);
            }
            statement.close();
            return true;
        } catch (Exception e) {
            com.jalratro.econnect.util.ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean get(Object key, VariantHolder<Object> object, VariantHolder<String> message)
        throws RemoteException {
        try {
            // The key is an Object array ordered type, prefix, barcode; a shorter array or a
            // non-string element fails here and surfaces as a RemoteException.
            String BC_TYPE = (String) ( (Object[]) key)[0];
            String BC_PREF = (String) ( (Object[]) key)[1];
            String BARCODE = (String) ( (Object[]) key)[2];
            if (object != null && object.value == null) {
                object.value = new TransientRecordSet();
            }
            // A null holder means the caller only wants to know whether the row exists, so no
            // record set is made.
            RecordSet recordSet = object == null ? null : (RecordSet) object.
                value;
            Connection connection = TxUnit.getConnection();
            NamedStatement statement = new NamedStatement(connection);
            statement.prepare(RECYCLE_POOL_SELECT_SQL +
                              " WHERE BC_TYPE = :BC_TYPE AND BC_PREF = :BC_PREF AND BARCODE = :BARCODE");
            statement.setString("BC_TYPE", BC_TYPE);
            statement.setString("BC_PREF", BC_PREF);
            statement.setString("BARCODE", BARCODE);
            ResultSet resultSet = statement.executeQuery();
            boolean result;
            if (recordSet != null) {
                RecordSetHelper.loadFromResultSet(resultSet, recordSet);
                result = recordSet.recordCount() > 0;
            } else {
                // Without a record set, existence is decided by whether a first row comes back,
                // and the result set is closed here because nothing else reads it.
                result = resultSet.next();
                resultSet.close();
            }
            statement.close();
            if (!result) {
                // On a miss the message names the table caption and the key joined with colons,
                // for example EAN:690:6901234567890, and the method returns false rather than
                // throwing.
                message.value = MessageFormat.format(DataModel.getDefault().
                    getSentence("MSG_UNKNOWN_OBJECT"),
                                                     DataModel.getDefault().
                                                     getCaption("BC_RCY_POOL"),
                                                     new StringBuilder().
                                                     append(BC_TYPE).append(":").
                                                     append(BC_PREF).append(":").
                                                     append(BARCODE).
                                                     toString());
            }
            return result;
        } catch (Exception e) {
            // Unlike the other access methods, failures here are raised as a RemoteException
            // carrying the formatted text instead of returning false.
            throw new RemoteException(com.jalratro.econnect.util.
                                      ExceptionFormat.format(e));
        }
    }

    public boolean list(Object condition, VariantHolder<Object> recordSets,
                        VariantHolder<String> message) {
        try {
            RecordSet recordSet = (RecordSet) recordSets.value;
            // The view privilege is checked before any query; a refusal leaves its reason in
            // message, which is rethrown so the catch returns false with that text.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "BARCODE_RECYCLE_POOL_VIEW", Global.UNKNOWN_ID,
                         message)) {
                throw new Exception(message.value);
            }
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // composeSql adds the caller's condition to the base query; this call passes the three
            // key columns as a column list, where the resource waiter passes an empty string.
            ProvideHelper.composeSql(statement, RECYCLE_POOL_SELECT_SQL, "", "",
                                     "", "BC_TYPE, BC_PREF, BARCODE", condition,
                                     null);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                              recordSet);
            statement.close();
            return true;
        } catch (Exception e) {
            com.jalratro.econnect.util.ExceptionFormat.format(e, message);
            return false;
        }
    }

    public boolean flush(Object Flush, VariantHolder<Object> object,
                         VariantHolder<String> message) {
        try {
            // Each flag stays true until its privilege has been checked, so a delta with many
            // inserts costs only one add check.
            boolean BARCODE_RECYCLE_POOL_ADDEmptyFlag = true;
            boolean BARCODE_RECYCLE_POOL_MODIFYEmptyFlag = true;
            boolean BARCODE_RECYCLE_POOL_DELETEEmptyFlag = true;
            DeltaRecordSet deltaRecordSet = (DeltaRecordSet) Flush;
            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            // check each privilege once, only for the kinds of change present
            for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
                // States 1, 2 and 3 map to the add, modify and delete privileges; a record in any
                // other state triggers no check.
                if (deltaRecordSet.getState(i) == 1 &&
                    BARCODE_RECYCLE_POOL_ADDEmptyFlag) {
                    if (!sysUserPaHome.validate(null, "BARCODE_RECYCLE_POOL_ADD",
                                                Global.UNKNOWN_ID, message)) {
                        throw new Exception(message.value);
                    }
                    BARCODE_RECYCLE_POOL_ADDEmptyFlag = false;
                }
                if (deltaRecordSet.getState(i) == 2 &&
                    BARCODE_RECYCLE_POOL_MODIFYEmptyFlag) {
                    if (!sysUserPaHome.validate(null,
                                                "BARCODE_RECYCLE_POOL_MODIFY",
                                                Global.UNKNOWN_ID, message)) {
                        throw new Exception(message.value);
                    }
                    BARCODE_RECYCLE_POOL_MODIFYEmptyFlag = false;
                }
                if (deltaRecordSet.getState(i) == 3 &&
                    BARCODE_RECYCLE_POOL_DELETEEmptyFlag) {
                    if (!sysUserPaHome.validate(null,
                                                "BARCODE_RECYCLE_POOL_DELETE",
                                                Global.UNKNOWN_ID, message)) {
                        throw new Exception(message.value);
                    }
                    BARCODE_RECYCLE_POOL_DELETEEmptyFlag = false;
                }
                // Once all three privileges are confirmed, no later record can need another check,
                // so the scan stops; a delta whose first three records are an add, a modify and a
                // delete stops after the third.
                if (!BARCODE_RECYCLE_POOL_ADDEmptyFlag &&
                    !BARCODE_RECYCLE_POOL_MODIFYEmptyFlag &&
                    !BARCODE_RECYCLE_POOL_DELETEEmptyFlag) {
                    break;
                }
            }
            ResolveHelper resolve = new ResolveHelper();
            resolve.db = TxUnit.getConnection();
            resolve.table = "BC_RCY_POOL";
            resolve.option = 1;
            // All changes are written in one save; an exception here skips the audit and lands in
            // the catch.
            resolve.save( (DeltaRecordSet) Flush);
            object.value = null;
            SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
            // audit deleted records
            for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
                // Only deletions are audited, and only after the save has succeeded, with the
                // three key fields read from the record's new side.
                if (deltaRecordSet.getState(i) == 3) {
                    sysAuditHome.audit(null, "BARCODE_RECYCLE_POOL_DELETE",
                                       new Object[] {
                                       deltaRecordSet.getNewRecord(i).getField(
                                           "BC_TYPE").getString(),
                                       deltaRecordSet.getNewRecord(i).getField(
                                           "BC_PREF").getString(),
                                       deltaRecordSet.getNewRecord(i).getField(
                                           "BARCODE").getString()});
                }
            }
            return true;
        } catch (Exception e) {
            com.jalratro.econnect.util.ExceptionFormat.format(e, message);
            // Failure marks the shared transaction for rollback before false is returned with the
            // formatted message.
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Returns how many of the given barcodes match a registered EAN prefix; each matching barcode
     * ends up in the pool, whether it was already there or is inserted now.
     */
    public int reclaim(String[] barcodes) throws Exception {
        if (barcodes == null || barcodes.length == 0) {
            return 0;
        }
        int result = 0;
        NamedStatement statementEAN = new NamedStatement(TxUnit.getConnection());
        NamedStatement statementReclaim = new NamedStatement(TxUnit.getConnection());
        RecordSet recordSetEANBCRES = null;
        // Loads every prefix registered for type EAN; with none, nothing can match, so 0 is
        // returned before any write.
        statementEAN.prepare("SELECT BC_TYPE, BC_PREF FROM BC_RES WHERE BC_TYPE = :BC_TYPE");
        statementEAN.setString("BC_TYPE", "EAN");
        recordSetEANBCRES = new RecordSet();
        RecordSetHelper.loadFromResultSet(statementEAN.executeQuery(),
                                          recordSetEANBCRES);
        statementEAN.close();
        if (recordSetEANBCRES.recordCount() == 0) {
            return 0;
        }
        statementEAN.prepare(
            "INSERT INTO BC_RCY_POOL (BC_TYPE, BC_PREF, BARCODE) VALUES (:BC_TYPE, :BC_PREF, :BARCODE)");
        statementEAN.setString("BC_TYPE", "EAN");
        // no-op update, used to test whether the barcode is already in the pool
        statementReclaim.prepare(
            "UPDATE BC_RCY_POOL SET BARCODE = BARCODE WHERE BC_TYPE = :BC_TYPE AND BC_PREF = :BC_PREF AND BARCODE = :BARCODE");
        statementReclaim.setString("BC_TYPE", "EAN");
        for (int i = 0; i < barcodes.length; i++) {
            String barcode = barcodes[i];
            // Only non-null barcodes of exactly 13 characters are considered; any other barcode is
            // skipped and not counted.
            if (barcode != null && barcode.length() == 13) {
                for (int j = 0; j < recordSetEANBCRES.recordCount(); j++) {
                    String BC_PREF = recordSetEANBCRES.getRecord(j).getField(
                        "BC_PREF").getString();
                    // The first prefix in query order that starts the barcode wins, and the break
                    // skips the rest; if both 69 and 690 are registered, whichever comes first is
                    // used.
                    if (barcode.startsWith(BC_PREF)) {
                        statementReclaim.setString("BC_PREF", BC_PREF);
                        statementReclaim.setString("BARCODE", barcode);
                        // An update count of zero is taken to mean the row is absent, and only
                        // then is it inserted; a barcode repeated in the input is counted each
                        // time.
                        if (statementReclaim.executeUpdate() == 0) {
                            statementEAN.setString("BC_PREF", BC_PREF);
                            statementEAN.setString("BARCODE", barcode);
                            statementEAN.executeUpdate();
                        }
                        result++;
                        break;
                    }
                }
            }
        }
        statementEAN.close();
        statementReclaim.close();
        return result;
    }

    /**
     * Takes up to limit barcodes for the given type and prefix, lowest first, deletes them and
     * returns them; returns null rather than an empty array when none are found.
     */
    public String[] reuse(String barcodePrefix, String brandID, int limit) throws
        Exception {
        NamedStatement statement = new NamedStatement(TxUnit.getConnection());
        // The leading TOP directive carries the limit to the statement, and the loop below also
        // stops at limit rows.
        statement.prepare(
            new StringBuilder().append("{TOP=").append(limit).append(
                "} SELECT BARCODE FROM BC_RCY_POOL ").append("WHERE BC_TYPE = :BC_TYPE AND BC_PREF = :BC_PREF ORDER BY BARCODE").
            toString());
        statement.setString("BC_TYPE", barcodePrefix);
        statement.setString("BC_PREF", brandID);
        ArrayList list = new ArrayList();
        ResultSet resultSet = statement.executeQuery();
        // Collects rows until limit is reached or the results run out; with a limit of 0 nothing
        // is read and null is returned.
        for (int i = 0; i < limit && resultSet.next(); list.add(
            resultSet.getString("BARCODE")), i++);
        resultSet.close();
        // The taken barcodes are deleted one by one by full key in the same transaction; with
        // limit 3 and five pooled barcodes, the three lowest are returned and two remain.
        if (list.size() > 0) {
            statement.prepare(
                "DELETE FROM BC_RCY_POOL WHERE BC_TYPE = :BC_TYPE AND BC_PREF = :BC_PREF AND BARCODE = :BARCODE");
            statement.setString("BC_TYPE", barcodePrefix);
            statement.setString("BC_PREF", brandID);
            for (int i = 0; i < list.size(); i++) {
                statement.setString("BARCODE", (String) list.get(i));
                statement.executeUpdate();
            }
        }
        statement.close();
        return list.size() == 0 ? null : (String[]) list.toArray(new String[0]);
    }

}
