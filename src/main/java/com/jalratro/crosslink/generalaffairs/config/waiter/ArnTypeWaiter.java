/*
 * Reads and writes ARN_TYPE rows for remote callers, using the connection of the current TxUnit
 * for every statement. get tells whether one key exists and can load its row; getStructure returns
 * an empty record set with the BASE_SQL columns; list loads rows selected through ProvideHelper;
 * flush applies a DeltaRecordSet. flush validates each needed right once before ResolveHelper
 * saves anything, then writes one audit entry per deleted row. Errors come back as false with
 * message set and the transaction marked for rollback.
 */
package com.jalratro.crosslink.generalaffairs.config.waiter;

import com.jalratro.crosslink.generalaffairs.config.homeintf.ArnTypeHome;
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
import com.jalratro.workbench.types.Global;

import java.sql.ResultSet;
import java.text.MessageFormat;

/** ARN_TYPE */
public class ArnTypeWaiter implements ArnTypeHome {
    /**
     * Every query starts from this column list, so adding a column here changes the records
     * returned by get, getStructure and list alike.
     */
    private static final String BASE_SQL = "SELECT ARN_TYPE, DESCRIPTION, RCV_WAREH_REQD, BXI_ENABLED, BXI_ENABLED_ALT, ACTIVE FROM ARN_TYPE ";

    public ArnTypeWaiter() {
    }

    public boolean get(Object key, VariantHolder<Object> data,
                       VariantHolder<String> message) throws
            RemoteException {
        try {
            // The key must be a String ARN_TYPE code; any other type fails the cast and is
            // rethrown as RemoteException.
            String arnType = (String) key;

            if ((data != null) && (data.value == null)) {
                data.value = new TransientRecordSet();
            }

            // With a null holder rds stays null, and the lookup below only tests existence without
            // loading rows.
            RecordSet rds = (data != null) ? (RecordSet) data.value : null;
            NamedStatement db = new NamedStatement(TxUnit.getConnection());

            db.prepare(BASE_SQL + "WHERE ARN_TYPE = :ARN_TYPE");
            db.setString("ARN_TYPE", arnType);

            ResultSet rs = db.executeQuery();
            boolean exists = false;

            if (rds != null) {
                RecordSetHelper.loadFromResultSet(rs, rds);
                // Existence is judged by the loaded row count, so a single match gives true.
                exists = rds.recordCount() > 0;
            } else {
                exists = rs.next();
                rs.close();
            }

            db.close();

            if (!exists) {
                // Example: a key Z9 that is not found sets message to MSG_UNKNOWN_OBJECT with the
                // ARN_TYPE caption and Z9, and false is returned; message itself must not be null.
                message.value = MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_UNKNOWN_OBJECT"),
                        new Object[] {
                        DataModel.getDefault().getCaption("ARN_TYPE"),
                        arnType});
            }

            return exists;
        } catch (Exception ex) {
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    public boolean getStructure(VariantHolder<Object> data,
                                VariantHolder<String> message) throws
            RemoteException {
        try {
            // Callers may pass an empty holder; the new TransientRecordSet is handed back through
            // data.value.
            if (data.value == null) {
                data.value = new TransientRecordSet();
            }

            RecordSet rds = (RecordSet) data.value;
            NamedStatement db = new NamedStatement(TxUnit.getConnection());

            // Condition matches no row; only the column structure is loaded
            db.prepare(BASE_SQL + "WHERE 1 = 2");
            RecordSetHelper.loadFromResultSet(db.executeQuery(), rds);
            db.close();

            return true;
        } catch (Exception ex) {
            // Errors are reported through message and a false result instead of an exception.
            ExceptionFormat.format(ex, message);

            return false;
        }
    }

    public boolean list(Object key, VariantHolder<Object> data,
                        VariantHolder<String> message) throws
            RemoteException {
        try {
            // data.value must already hold a RecordSet here, because list creates none.
            RecordSet rds = (RecordSet) data.value;
            NamedStatement db = new NamedStatement(TxUnit.getConnection());

            // composeSql builds the statement on db from BASE_SQL, the ARN_TYPE column and the
            // key.
            ProvideHelper.composeSql(db, BASE_SQL, "", "", "",
                                     "ARN_TYPE", key, null);

            ResultSet rs = db.executeQuery();

            RecordSetHelper.loadFromResultSet(rs, rds);
            db.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);

            return false;
        }
    }

    public boolean flush(Object data, VariantHolder<Object> handle,
                         VariantHolder<String> message) throws RemoteException {
        try {
            boolean isAuthorizedToInsert = false;
            boolean isAuthorizedToModify = false;
            boolean isAuthorizedToDelete = false;
            DeltaRecordSet drs = (DeltaRecordSet) data;
            SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);

            // Record states: 1 = new, 2 = modified, 3 = deleted
            for (int itr = 0; itr < drs.recordCount(); itr++) {
                // The three flags limit each right to one validation per call, however many rows
                // share that state.
                if (((drs.getState(itr) == 1) &&
                        !isAuthorizedToInsert)) {
                    if (!userPa.validate(null, "ARN_TYPE_ADD",
                                         Global.UNKNOWN_ID, message)) {
                        // Throwing here skips the save, so no row is written when any needed right
                        // is refused.
                        throw new Exception(message.value);
                    }

                    isAuthorizedToInsert = true;
                }

                if (((drs.getState(itr) == 2) &&
                        !isAuthorizedToModify)) {
                    if (!userPa.validate(null, "ARN_TYPE_MODIFY",
                                         Global.UNKNOWN_ID, message)) {
                        throw new Exception(message.value);
                    }

                    isAuthorizedToModify = true;
                }

                if (((drs.getState(itr) == 3) &&
                        !isAuthorizedToDelete)) {
                    if (!userPa.validate(null, "ARN_TYPE_DELETE",
                                         Global.UNKNOWN_ID, message)) {
                        throw new Exception(message.value);
                    }

                    isAuthorizedToDelete = true;
                }

                // With all three rights confirmed, no later row can require a check, so the loop
                // ends early.
                if (isAuthorizedToInsert && isAuthorizedToModify &&
                        isAuthorizedToDelete) {
                    break;
                }
            }

            ResolveHelper rh = new ResolveHelper();

            rh.db = TxUnit.getConnection();
            rh.table = "ARN_TYPE";
            rh.option = 1;
            // Rows are written only after the whole permission scan has completed.
            rh.save(drs);

            SysAuditHome adt = WaiterFactory.getWaiter(SysAuditHome.class);

            // Runs after the save and logs one ARN_TYPE_DELETE entry holding the key of each
            // deleted row.
            for (int itr = 0; itr < drs.recordCount(); itr++) {
                if (drs.getState(itr) == 3) {
                    adt.audit(null, "ARN_TYPE_DELETE",
                              new Object[] {
                              drs.getNewRecord(itr).getField("ARN_TYPE")
                              .
                              getString()});
                }
            }

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            // Set for any failure, including one raised while auditing after a successful save.
            TxUnit.setRollback();

            return false;
        }
    }
}
