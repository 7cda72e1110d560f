/*
 * Maintains barcode resources in BC_RES, one row per type and prefix with a brand and a last
 * number. getStructure returns the empty column layout, and get looks up one row by its two-part
 * key. list returns rows matching a caller's condition after a view privilege check, and flush
 * saves a delta of changes after checking add, modify and delete privileges. Each method uses the
 * current transaction's connection from TxUnit; only get throws, while the others report failure
 * through the message holder and return false.
 */
package com.jalratro.crosslink.product.barcode.waiter;

import com.jalratro.crosslink.product.barcode.homeintf.BarcodeResourceHome;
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
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class BarcodeResourceWaiter implements BarcodeResourceHome {
    /**
     * Every read starts from this query and appends its own WHERE clause.
     */
    private static final String RESOURCE_SELECT_SQL =
        "SELECT BC_TYPE, BC_PREF, BRAND_ID, LAST_NUM FROM BC_RES ";

    public boolean getStructure(VariantHolder<Object> object, VariantHolder<String> message) {
        try {
            if (object.value == null) {
                object.value = new TransientRecordSet();
            }
            RecordSet recordSet = (RecordSet) object.value;
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // No row matches 1 = 2, so only the column layout is loaded into the record set.
            statement.prepare(RESOURCE_SELECT_SQL + " WHERE 1 = 2");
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
            // The key is an Object array holding type, then prefix; any further elements are
            // ignored.
            String BC_TYPE = (String) ( (Object[]) key)[0];
            String BC_PREF = (String) ( (Object[]) key)[1];
            if (object != null && object.value == null) {
                object.value = new TransientRecordSet();
            }
            // With a null holder the lookup only tests whether the row exists.
            RecordSet recordSet = object == null ? null : (RecordSet) object.
                value;
            Connection connection = TxUnit.getConnection();
            NamedStatement statement = new NamedStatement(connection);
            statement.prepare(RESOURCE_SELECT_SQL +
                              " WHERE BC_TYPE = :BC_TYPE AND BC_PREF = :BC_PREF ");
            statement.setString("BC_TYPE", BC_TYPE);
            statement.setString("BC_PREF", BC_PREF);
            ResultSet resultSet = statement.executeQuery();
            boolean result;
            if (recordSet != null) {
                RecordSetHelper.loadFromResultSet(resultSet, recordSet);
                result = recordSet.recordCount() > 0;
            } else {
                // Without a record set, a first returned row proves existence, and the result set
                // is closed here because nothing else reads it.
                result = resultSet.next();
                resultSet.close();
            }
            statement.close();
            if (!result) {
                // A miss fills message with the caption of BC_RES and the key as type:prefix, for
                // example EAN:690, and the method returns false.
                message.value = MessageFormat.format(DataModel.getDefault().
                    getSentence("MSG_UNKNOWN_OBJECT"),
                                                     DataModel.getDefault().
                                                     getCaption("BC_RES"),
                                                     new StringBuilder().
                                                     append(BC_TYPE).append(":").
                                                     append(BC_PREF).
                                                     toString());
            }
            return result;
        } catch (Exception e) {
            // Any failure, including a malformed key, becomes a RemoteException with the formatted
            // text.
            throw new RemoteException(com.jalratro.econnect.util.
                                      ExceptionFormat.format(e));
        }
    }

    public boolean list(Object condition, VariantHolder<Object> recordSets,
                        VariantHolder<String> message) {
        try {
            RecordSet recordSet = (RecordSet) recordSets.value;
            // A missing view privilege leaves its reason in message, which is rethrown so the
            // method returns false with it.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "BARCODE_RESOURCE_VIEW", Global.UNKNOWN_ID,
                         message)) {
                throw new Exception(message.value);
            }
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // The condition is added to the base query with no extra column list.
            ProvideHelper.composeSql(statement, RESOURCE_SELECT_SQL, "", "", "",
                                     "", condition, null);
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
            // Each flag marks a privilege not yet checked, so each privilege is checked at most
            // once however many records share that state.
            boolean BARCODE_RESOURCE_ADDEmptyFlag = true;
            boolean BARCODE_RESOURCE_MODIFYEmptyFlag = true;
            boolean BARCODE_RESOURCE_DELETEEmptyFlag = true;
            DeltaRecordSet deltaRecordSet = (DeltaRecordSet) Flush;
            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            // check each privilege once, only for the kinds of change present
            for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
                // State 1 needs the add privilege, 2 needs modify and 3 needs delete; a delta of
                // five deletes checks the delete privilege once.
                if (deltaRecordSet.getState(i) == 1 &&
                    BARCODE_RESOURCE_ADDEmptyFlag) {
                    if (!sysUserPaHome.validate(null, "BARCODE_RESOURCE_ADD",
                                                Global.UNKNOWN_ID, message)) {
                        throw new Exception(message.value);
                    }
                    BARCODE_RESOURCE_ADDEmptyFlag = false;
                }
                if (deltaRecordSet.getState(i) == 2 &&
                    BARCODE_RESOURCE_MODIFYEmptyFlag) {
                    if (!sysUserPaHome.validate(null,
                                                "BARCODE_RESOURCE_MODIFY",
                                                Global.UNKNOWN_ID, message)) {
                        throw new Exception(message.value);
                    }
                    BARCODE_RESOURCE_MODIFYEmptyFlag = false;
                }
                if (deltaRecordSet.getState(i) == 3 &&
                    BARCODE_RESOURCE_DELETEEmptyFlag) {
                    if (!sysUserPaHome.validate(null,
                                                "BARCODE_RESOURCE_DELETE",
                                                Global.UNKNOWN_ID, message)) {
                        throw new Exception(message.value);
                    }
                    BARCODE_RESOURCE_DELETEEmptyFlag = false;
                }
                // Scanning stops once all three privileges have been confirmed, since no later
                // record can need another check.
                if (!BARCODE_RESOURCE_ADDEmptyFlag &&
                    !BARCODE_RESOURCE_MODIFYEmptyFlag &&
                    !BARCODE_RESOURCE_DELETEEmptyFlag) {
                    break;
                }
            }
            ResolveHelper resolve = new ResolveHelper();
            resolve.db = TxUnit.getConnection();
            resolve.table = "BC_RES";
            resolve.option = 1;
            // The whole delta is saved in one call; an exception skips the audit and reaches the
            // catch.
            resolve.save( (DeltaRecordSet) Flush);
            // The holder is cleared once the save has gone through.
            object.value = null;
            SysAuditHome sysAuditHome = WaiterFactory.getWaiter(SysAuditHome.class);
            // audit deleted records
            for (int i = 0; i < deltaRecordSet.recordCount(); i++) {
                // Only deletes are audited, after the save has succeeded, using the key read from
                // getOldRecord.
                if (deltaRecordSet.getState(i) == 3) {
                    sysAuditHome.audit(null, "BARCODE_RESOURCE_DELETE",
                                       new Object[] {
                                       deltaRecordSet.getOldRecord(i).getField(
                                           "BC_TYPE").getString(),
                                       deltaRecordSet.getOldRecord(i).getField(
                                           "BC_PREF").getString()});
                }
            }
            return true;
        } catch (Exception e) {
            com.jalratro.econnect.util.ExceptionFormat.format(e, message);
            // Marks the shared transaction for rollback before failure is reported through
            // message.
            TxUnit.setRollback();
            return false;
        }
    }

}
