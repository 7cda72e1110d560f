/*
 * Reads and writes EX_CUST_DEF rows on the connection that TxUnit supplies. The three readers
 * (getStructure, get and list) share one SELECT and copy its result into a RecordSet that the
 * caller holds in a VariantHolder. flush first checks the caller's right to add, modify or delete
 * for each changed row in a DeltaRecordSet, and only then saves the delta. No method reports
 * failure by throwing from inside its try block: it returns false and ExceptionFormat writes the
 * message into reason. On failure flush also marks the transaction unit for rollback.
 */
package com.jalratro.crosslink.customer.config.waiter;

import com.jalratro.crosslink.customer.config.intf.ExternalCustomerDefinition;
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
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class ExternalCustomerDefinitionWaiter implements
        ExternalCustomerDefinition {
    /**
     * Column list shared by every query. getStructure and get append their WHERE clause straight
     * after it, so the string has to end after the table name.
     */
    String baseSql = "SELECT EX_CUST_TYPE, EX_CUST_FAM, CUST_GRD FROM EX_CUST_DEF ";

    public boolean getStructure(VariantHolder<Object> exCustDefRs,
            VariantHolder<String> reason) throws RemoteException {
        try {
            // When the caller passes an empty holder, a new record set is made, and the caller
            // reads the result back from exCustDefRs.value.
            if (exCustDefRs.value == null)
                exCustDefRs.value = new TransientRecordSet();
            RecordSet rs = (RecordSet) exCustDefRs.value;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // The condition "1 = 2" matches no rows, so the load copies only the column layout.
            // The caller gets an empty set shaped like the table.
            ns.prepare(baseSql + " WHERE 1 = 2");
            ResultSet irs = ns.executeQuery();
            RecordSetHelper.loadFromResultSet(irs, rs);
            ns.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, reason);
        }
        return false;
    }

    public boolean get(Object oExCustDefId, VariantHolder<Object> exCustDefRs,
            VariantHolder<String> reason)
            throws RemoteException {
        try {
            String exCustDefId = (String) oExCustDefId;
            boolean exists = false;
            // exCustDefRs may be null. The method then only tests whether the key exists and
            // returns no rows.
            if (exCustDefRs != null) {
                if (exCustDefRs.value == null)
                    exCustDefRs.value = new TransientRecordSet();
            }
            RecordSet exCustDefRecordSet = exCustDefRs != null ? (RecordSet) exCustDefRs.value
                    : null;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare(baseSql + " WHERE EX_CUST_TYPE = :EX_CUST_TYPE");
            ns.setString("EX_CUST_TYPE", exCustDefId);
            ResultSet exCustDefResultSet = ns.executeQuery();
            if (exCustDefRecordSet != null) {
                RecordSetHelper.loadFromResultSet(exCustDefResultSet,
                        exCustDefRecordSet);
                exists = exCustDefRecordSet.recordCount() > 0;
            } else {
                // With no target record set, the key exists exactly when there is a first row. The
                // result set is closed here because nothing else reads it.
                exists = exCustDefResultSet.next();
                exCustDefResultSet.close();
            }
            ns.close();
            // A missing key throws nothing. The reason gets the localized unknown-object sentence,
            // built from the EX_CUST_TYPE caption and the requested id, and false is returned.
            if (!exists)
                reason.value = MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_UNKNOWN_OBJECT"),
                        DataModel.getDefault().getCaption("EX_CUST_DEF.EX_CUST_TYPE"),
                        exCustDefId);
            return exists;
        } catch (Exception e) {
            ExceptionFormat.format(e, reason);
        }
        return false;
    }

    public boolean list(Object criteria, VariantHolder<Object> exCustDefCdsRs,
            VariantHolder<String> reason)
            throws RemoteException {
        try {
            // Unlike get, no record set is created here, so the caller must already have put a
            // RecordSet in the holder.
            RecordSet exCustDefRs = (RecordSet) exCustDefCdsRs.value;
            // Each selected column maps to itself. composeSql receives this map together with the
            // criteria and the EX_CUST_DEF.EX_CUST_TYPE column.
            Map<String, String> columnMap = new HashMap<String, String>();
            columnMap.put("EX_CUST_TYPE", "EX_CUST_TYPE");
            columnMap.put("EX_CUST_FAM", "EX_CUST_FAM");
            columnMap.put("CUST_GRD", "CUST_GRD");
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ProvideHelper
                    .composeSql(ns, baseSql, "", "", "",
                            "EX_CUST_DEF.EX_CUST_TYPE",
                            criteria, columnMap);
            ResultSet orsRs = ns.executeQuery();
            RecordSetHelper.loadFromResultSet(orsRs, exCustDefRs);
            ns.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, reason);
        }
        return false;
    }

    public boolean flush(Object exCustDefCds,
            VariantHolder<Object> rsmPkgHolder, VariantHolder<String> reason)
            throws RemoteException {
        // The cast sits outside the try block. An argument that is not a DeltaRecordSet therefore
        // throws ClassCastException out of the method instead of being reported through reason.
        DeltaRecordSet drs = (DeltaRecordSet) exCustDefCds;
        try {
            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            boolean insCk = false;
            boolean editCk = false;
            // Every changed row is checked against the permission that matches its change state
            // before anything is written. A failed check throws with the reason text from
            // validate, so no row is saved.
            for (int i = 0; i < drs.recordCount(); i++) {
                // 1 = inserted
                if (drs.getState(i) == 1) {
                    if (!insCk
                            && !sysUserPaHome.validate(null,
                                    "EXTERNAL_CUSTOMER_DEFINITION_ADD",
                                    Global.UNKNOWN_ID, reason)) {
                        throw new Exception(reason.value);
                    }
                }
                // 2 = modified
                if (drs.getState(i) == 2) {
                    if (!editCk
                            && !sysUserPaHome.validate(null,
                                    "EXTERNAL_CUSTOMER_DEFINITION_MODIFY",
                                    Global.UNKNOWN_ID, reason)) {
                        throw new Exception(reason.value);
                    }
                }
                // 3 = deleted
                if (drs.getState(i) == 3) {
                    if (!editCk
                            && !sysUserPaHome.validate(null,
                                    "EXTERNAL_CUSTOMER_DEFINITION_DELETE",
                                    Global.UNKNOWN_ID, reason)) {
                        throw new Exception(reason.value);
                    }
                }
            }

            // Reached only after every row has passed its check. The delta is written to
            // EX_CUST_DEF on the same transaction connection.
            ResolveHelper resolveHelper = new ResolveHelper();
            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "EX_CUST_DEF";
            resolveHelper.option = 1;
            resolveHelper.save(drs);

            rsmPkgHolder = null;

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, reason);
            // Any failure here, including a refused permission, marks the enclosing transaction
            // unit for rollback.
            TxUnit.setRollback();
        }
        return false;
    }
}
