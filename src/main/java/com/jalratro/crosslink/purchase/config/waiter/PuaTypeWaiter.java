/*
 * Reads and saves PUA_TYPE rows joined with their matching PSX_TYPE row, running each query on the
 * connection of the current transaction unit and loading the results into record sets. The
 * structure, lookup and list methods all start from the same base SELECT, so their column layouts
 * match. Saving checks each kind of change with the user-permission service, writes the delta to
 * PUA_TYPE and then audits deletions. Except for the lookup, failures are reported by returning
 * false with the message in the error holder; the lookup throws instead.
 */
package com.jalratro.crosslink.purchase.config.waiter;

import com.jalratro.crosslink.purchase.config.homeintf.PuaTypeHome;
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

import java.sql.ResultSet;
import java.text.MessageFormat;

public class PuaTypeWaiter implements PuaTypeHome {
    /**
     * Ends in a space so callers can append a WHERE clause directly. Because of the inner join, a
     * PUA_TYPE row with no matching PSX_TYPE is never returned.
     */
    private static final String BASE_SELECT =
        "SELECT A.PUA_TYPE, A.DESCRIPTION, A.PSX_TYPE, A.ACTIVE, B.VDR_REQD, "
        + "B.RCV_WAREH_REQD, B.PUA_AUTO_GEN, B.PUA_AUTO_CHK, B.VDE_REQD, "
        + "B.DELIV_WAREH_REQD, B.SLA_AUTO_GEN, B.SLA_AUTO_CHK, B.RQD_CTRL, "
        + "B.RQD_CTRL_ALT, B.BXI_ENABLED, B.BXI_ENABLED_ALT, B.PSC_TYPE, B.PROD_CAT_ID "
        + "FROM PUA_TYPE A INNER JOIN PSX_TYPE B ON (A.PSX_TYPE =B.PSX_TYPE) ";

    public boolean getStructure(VariantHolder<Object> data,
                                VariantHolder<String> error) throws RemoteException {
        try {
            // Creates a record set only when the caller passes none; a record set that is already
            // there is filled in place.
            if (data.value == null) data.value = new TransientRecordSet();
            RecordSet data_ = (RecordSet)data.value;
            NamedStatement stmt =
                new NamedStatement(com.jalratro.econnect.plant.TxUnit.
                                   getConnection());
            // The condition 1 = 2 matches no row, so only the column layout is loaded, giving an
            // empty record set with the full structure.
            stmt.prepare(BASE_SELECT + "WHERE 1 = 2");
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                                              data_);
            stmt.close();

            return true;
        }
        catch (Exception ex) {
            com.jalratro.econnect.util.ExceptionFormat.format(ex, error);
        }

        return false;
    }

    public boolean get(Object keys, VariantHolder<Object> data,
                       VariantHolder<String> error) throws RemoteException {
        try {
            String ppuaType_ = (String)keys;

            // A null holder means the caller only wants an existence check; in that case no record
            // set is built and only the first row is read below.
            if (data != null && data.value == null) data.value =
                new TransientRecordSet();

            RecordSet data_ = (data != null) ? (RecordSet)data.value : null;
            NamedStatement stmt =
                new NamedStatement(com.jalratro.econnect.plant.TxUnit.
                                   getConnection());
            stmt.prepare(BASE_SELECT + "WHERE A.PUA_TYPE = :PUA_TYPE");
            stmt.setString("PUA_TYPE", ppuaType_);

            ResultSet rs_ = stmt.executeQuery();
            boolean found_ = false;

            if (data_ != null) {
                RecordSetHelper.loadFromResultSet(rs_, data_);
                found_ = (data_.recordCount() > 0);
            } else {
                found_ = rs_.next();
                rs_.close();
            }

            stmt.close();

            // A missing key is thrown rather than returned, so get never returns false. The
            // message is built from the MSG_UNKNOWN_OBJECT sentence, the PUA_TYPE caption and the
            // requested key.
            if (!found_)
                throw new Exception(MessageFormat.format(com.jalratro.econnect.
                    DataModel.getDefault().getSentence(
                        "MSG_UNKNOWN_OBJECT"),
                    com.jalratro.econnect.DataModel.getDefault().
                    getCaption(
                        "PUA_TYPE"), ppuaType_));

            return found_;
        }
        catch (Exception ex) {
            // Every failure, including an unknown key, reaches the caller as a RemoteException,
            // and the error holder is left untouched.
            throw new RemoteException(com.jalratro.econnect.util.
                                      ExceptionFormat.format(ex));
        }
    }

    public boolean list(Object filters, VariantHolder<Object> data,
                        VariantHolder<String> error) throws RemoteException {
        try {
            // Unlike getStructure, list does not create a record set, so data.value must already
            // hold one or the load fails into the error holder.
            RecordSet data_ = (RecordSet)data.value;
            NamedStatement stmt =
                new NamedStatement(com.jalratro.econnect.plant.TxUnit.
                                   getConnection());
            // Builds the final statement from BASE_SELECT and the caller's filters object before
            // running it.
            ProvideHelper.composeSql(stmt, BASE_SELECT,
            "",
            "",
            "",
            "PUA_TYPE",
            filters, null);
            
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                                              data_);
            stmt.close();

            return true;
        }
        catch (Exception ex) {
            com.jalratro.econnect.util.ExceptionFormat.format(ex, error);
        }

        return false;
    }

    public boolean flush(Object changes, VariantHolder<Object> data,
                         VariantHolder<String> error) throws RemoteException {
        try {
            // These flags make each permission check run at most once per flush. For example, ten
            // added rows and one deleted row lead to two validate calls.
            boolean addValidated = false;
            boolean modifyValidated = false;
            boolean deleteValidated = false;
            DeltaRecordSet deltaData = (DeltaRecordSet)changes;

            SysUserPaHome SYSUSERPA = 
                WaiterFactory.getWaiter(SysUserPaHome.class);

            // Record states: 1 = added, 2 = modified, 3 = deleted
            for (int i = 0; i < deltaData.recordCount(); ++i) {
                if (deltaData.getState(i) ==
                    1 && !addValidated) {
                    if (!SYSUSERPA.validate(null,
                                            "PUA_TYPE_ADD", Global.UNKNOWN_ID,
                                            error)) {
                        // A refused permission is thrown so that nothing is saved, and the catch
                        // block marks the transaction for rollback.
                        throw new Exception(error.value);
                    }
                    addValidated = true;
                }

                if (deltaData.getState(i) ==
                    2 &&
                    !modifyValidated) {
                    if (!SYSUSERPA.validate(null,
                                            "PUA_TYPE_MODIFY", Global.UNKNOWN_ID,
                                            error)) {
                        throw new Exception(error.value);
                    }
                    modifyValidated = true;
                }

                if (deltaData.getState(i) ==
                    3 &&
                    !deleteValidated) {
                    if (!SYSUSERPA.validate(null,
                                            "PUA_TYPE_DELETE", Global.UNKNOWN_ID,
                                            error)) {
                        throw new Exception(error.value);
                    }
                    deleteValidated = true;
                }

                // Once all three checks have passed, the remaining rows need not be scanned.
                if (addValidated && modifyValidated &&
                    deleteValidated)
                    break;
            }

            // The save runs only after every permission needed by the delta has been granted.
            ResolveHelper rh = new ResolveHelper();
            rh.db = com.jalratro.econnect.plant.TxUnit.getConnection();
            rh.table = "PUA_TYPE";
            rh.option = 1;
            rh.save(deltaData);
            // After a save the caller gets no record set back.
            data.value = null;

            SysAuditHome SYSAUDIT = 
                WaiterFactory.getWaiter(SysAuditHome.class);

            // Auditing follows the save, so only deletions that were saved are recorded. Each
            // entry uses the PUA_TYPE key taken from the record's new-record view.
            for (int i = 0; i < deltaData.recordCount(); ++i) {
                if (deltaData.getState(i) == 3) {
                    SYSAUDIT.audit(null,
                                   "PUA_TYPE_DELETE",
                                   deltaData.getNewRecord(i).getField(
                        "PUA_TYPE").
                                   getString());
                }
            }

            return true;
        }
        catch (Exception ex) {
            com.jalratro.econnect.util.ExceptionFormat.format(ex, error);
            // Marks the transaction unit for rollback, whether validation, the save or the audit
            // failed.
            com.jalratro.econnect.plant.TxUnit.setRollback();
        }

        return false;
    }
}
