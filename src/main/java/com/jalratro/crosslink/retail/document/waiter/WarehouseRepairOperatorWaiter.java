/*
 * Maintains warehouse repair operator rows in WAREH_ROP, keyed by warehouse id and RPO_OP, and
 * reads them joined with the warehouse's unit name and its owner-scoped unit number. getStructure,
 * get and list read through WAREH_ROP_QUERY. list is also limited to the session owner and to
 * warehouses the user may view. listByWarehouseId reads the bare table. flush validates add,
 * modify and delete permissions for the row states present in a DeltaRecordSet, writes it with
 * ResolveHelper, returns a delta, and audits deletions.
 */
package com.jalratro.crosslink.retail.document.waiter;

import com.jalratro.crosslink.retail.document.homeintf.WarehouseRepairOperatorHome;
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
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class WarehouseRepairOperatorWaiter implements WarehouseRepairOperatorHome {
    /**
     * Messages come from a Res bundle in this class's package, and get needs its
     * MSG_UNKNOWN_WAREH_ROP key.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(
        WarehouseRepairOperatorWaiter.class.getPackage().getName() + ".Res");

    /**
     * WAREH_ROP is outer-joined to WAREH for the owner, to SYS_UNIT_OWNER for the number under
     * that owner, and to SYS_UNIT for the name. A row with no matching warehouse still appears,
     * with a null number and name. Callers append their own WHERE.
     */
    private static final String
        WAREH_ROP_QUERY = "SELECT A.WAREH_ID, B.UNIT_NUM AS WAREH_NUM, C.UNIT_NAME AS WAREH_NAME, A.RPO_OP FROM (((WAREH_ROP A LEFT OUTER JOIN WAREH D ON (A.WAREH_ID = D.WAREH_ID))"
        +
        "LEFT OUTER JOIN SYS_UNIT_OWNER B ON (D.WAREH_ID = B.UNIT_ID AND D.OWNER_ID = B.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT C ON (A.WAREH_ID = C.UNIT_ID)) ";

    public WarehouseRepairOperatorWaiter() {
    }

    /**
     * Interface Method: getStructure
     * Description:      get the structure of the WAREH_ROP table records in RecordSet object.
     *
     * @param structures The RecordSet object of structures of tables
     * @param msg        Error message
     * @return Success
     */
    public boolean getStructure(VariantHolder<Object> structures, VariantHolder<String> msg) {
        try {
            if (structures.value == null) {
                structures.value = new TransientRecordSet();
            }
            RecordSet result = (RecordSet) structures.value;

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // 1 = 2 matches nothing, so loading only gives the result its column layout.
            stmt.prepare(WAREH_ROP_QUERY + " WHERE 1 = 2");
            ResultSet recordSet = stmt.executeQuery();

            if (result != null) {
                RecordSetHelper.loadFromResultSet(recordSet, result);
            }

            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);
            return false;
        }
    }

    /**
     * Interface Method: get
     * Description:      get the result row from the WAREH_ROP table in RecordSet object.
     *
     * @param key    The key value of WarehouseRepairOperator get interface
     * @param info   The RecordSet object of structures of tables
     * @param msg    Error message
     * @return Success
     * @throws RemoteException
     */
    public boolean get(Object key, VariantHolder<Object> info, VariantHolder<String> msg) throws RemoteException {
        try {
            // key must be an Object[] holding the warehouse id and then RPO_OP, both BigDecimal.
            // Any other shape fails with a cast error that is rethrown as RemoteException.
            BigDecimal warehId = (BigDecimal) ( (Object[]) key)[0];
            BigDecimal rpoOp = (BigDecimal) ( (Object[]) key)[1];

            // With info null, the query only tests existence, and no RecordSet is created or
            // filled.
            if (info != null && info.value == null) {
                info.value = new TransientRecordSet();
            }
            RecordSet result = (RecordSet) (info != null ? info.value : null);

            Connection con = TxUnit.getConnection();

            NamedStatement stmt = new NamedStatement(con);
            stmt.prepare(WAREH_ROP_QUERY + " WHERE A.WAREH_ID = :WAREH_ID AND A.RPO_OP = :RPO_OP ");
            stmt.setBigDecimal("WAREH_ID", warehId);
            stmt.setBigDecimal("RPO_OP", rpoOp);
            ResultSet recordSet = stmt.executeQuery();

            boolean ret = false;
            if (result != null) {
                RecordSetHelper.loadFromResultSet(recordSet, result);
                ret = result.recordCount() > 0;
            } else {
                ret = recordSet.next();
                recordSet.close();
            }
            stmt.close();

            if (!ret) {
                // warehId and rpoOp are the two format arguments of the not-found message.
                msg.value = MessageFormat.format(RESOURCE_BUNDLE.getString("MSG_UNKNOWN_WAREH_ROP"),
                                                 warehId, rpoOp);
            }

            return ret;
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Interface Method: list
     * Description:      List the matched rows (records from the WAREH_ROP table) in RecordSet object.
     *
     * @param cnd       The query condition
     * @param info      The RecordSet object of structures of tables
     * @param msg       Error message
     * @return Success
     */
    public boolean list(Object cnd, VariantHolder<Object> info, VariantHolder<String> msg) {
        try {
            // Checked before any query. If it throws, the catch returns false with msg set.
            AttributeJudger.checkEnabled("RETAIL.REPAIR");
            // info.value must already be a RecordSet; list does not create one.
            RecordSet result = (RecordSet) info.value;

            HashMap fieldMap = new HashMap();
            fieldMap.put("WAREH_ID", "A.WAREH_ID");
            fieldMap.put("WAREH_NUM", "B.UNIT_NUM");
            fieldMap.put("WAREH_NAME", "C.UNIT_NAME");
            // Callers name the RPO_OP column WAREH_ROP in conditions; this entry maps that name to
            // A.RPO_OP.
            fieldMap.put("WAREH_ROP", "A.RPO_OP");

            Connection con = TxUnit.getConnection();
            NamedStatement stmt = new NamedStatement(con);

            StringBuffer sqlFrag = new StringBuffer();
            VariantHolder all = new VariantHolder();
            VariantHolder ids = new VariantHolder();

            SysUserPaHome dataUser = WaiterFactory.getWaiter(SysUserPaHome.class);
            // examine fills all with a Boolean, and ids with the BigDecimal warehouse ids the user
            // may view when all is false.
            if (dataUser.examine(null, "WAREHOUSE_REPAIR_OPERATOR_VIEW", all, ids, msg) == false) {
                throw new Exception(msg.value);
            }
            // With restricted access, ids {3, 7} produce (A.WAREH_ID IN (3,7)). A null or empty
            // array produces (1 = 0), so no rows are returned.
            if ( (Boolean) all.value == false) {
                BigDecimal[] id = (BigDecimal[]) ids.value;
                if (sqlFrag.length() > 0) {
                    sqlFrag.append(" AND ");
                }
                if (id == null || id.length == 0) {
                    sqlFrag.append("(1 = 0)");
                } else {
                    sqlFrag.append("(A.WAREH_ID IN (");
                    for (int i = 0; i < id.length; i++) {
                        if (i > 0) {
                            sqlFrag.append(",");
                        }
                        sqlFrag.append(id[i]);
                    }
                    sqlFrag.append("))");
                }
            }
            // Filtering on D makes the WAREH join behave as inner here: rows without a warehouse
            // have a null D.OWNER_ID and are dropped.
            String where = "D.OWNER_ID = :OWNER_ID";
            if (sqlFrag.length() > 0) {
                where += " AND " + sqlFrag.toString();
            }
            ProvideHelper.composeSql(stmt, WAREH_ROP_QUERY,
                                     where, "", "",
                                     "", cnd, fieldMap);
            // The owner comes from the OWNER_ID topic of the current session's context, not from
            // the caller.
            stmt.setBigDecimal("OWNER_ID",
                               (BigDecimal) WaiterFactory.getSession().
                               getContext().getTopic("OWNER_ID"));

            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), result);

            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);
            return false;
        }
    }

    /**
     * Interface Method: flush
     * Description:      Update the WAREH_ROP table according to DeltaRecordSet
     *
     * @param input  The DeltaRecordSet object to input
     * @param info   The DeltaRecordSet object from output
     * @param msg    Error message
     * @return Success
     */
    public boolean flush(Object input, VariantHolder<Object> info, VariantHolder<String> msg) {
        try {
            SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
            // Each flag makes its permission validated at most once, however many rows share that
            // state.
            boolean addFlush = false;
            boolean modifyFlush = false;
            boolean deleteFlush = false;
            DeltaRecordSet srcInput = (DeltaRecordSet) input;
            // States 1, 2 and 3 are checked against add, modify and delete. For rows in states 2,
            // 2, 3, modify is validated on the first row and delete on the third. The loop stops
            // early once all three are done.
            for (int i = 0; i < srcInput.recordCount(); i++) {
                if (srcInput.getState(i) == 1 &&
                    addFlush == false) {
                    if (userPa.validate(null,
                                        "WAREHOUSE_REPAIR_OPERATOR_ADD",
                                        Global.UNKNOWN_ID, msg) == false) {
                        throw new Exception(msg.value);
                    }
                    addFlush = true;
                }
                if (srcInput.getState(i) == 2 &&
                    modifyFlush == false) {
                    if (userPa.validate(null,
                                        "WAREHOUSE_REPAIR_OPERATOR_MODIFY",
                                        Global.UNKNOWN_ID, msg) == false) {
                        throw new Exception(msg.value);
                    }
                    modifyFlush = true;
                }
                if (srcInput.getState(i) == 3 &&
                    deleteFlush == false) {
                    if (userPa.validate(null,
                                        "WAREHOUSE_REPAIR_OPERATOR_DELETE",
                                        Global.UNKNOWN_ID, msg) == false) {
                        throw new Exception(msg.value);
                    }
                    deleteFlush = true;
                }
                if (addFlush == true && modifyFlush == true &&
                    deleteFlush == true) {
                    break;
                }
            }

            //Update
            ResolveHelper resolve1 = new ResolveHelper();
            resolve1.db = TxUnit.getConnection();
            resolve1.table = "WAREH_ROP";
            resolve1.option = 1;
            // The whole delta is written to WAREH_ROP on the transaction's connection, and only
            // after every needed permission has passed.
            resolve1.save( (DeltaRecordSet) input);

            DeltaRecordSet srcOutput = new DeltaRecordSet();
            // The delta returned through info is built from the input after save has run.
            RecordSetHelper.saveToDeltaRecordSet( (DeltaRecordSet) input,
                                                 srcOutput);

            info.value = srcOutput;

            //Audit
            SysAuditHome audit = WaiterFactory.getWaiter(SysAuditHome.class);
            for (int i = 0; i < srcInput.recordCount(); i++) {
                // Only deletions are audited, and each audit records just the WAREH_ID of the
                // row's new record, not RPO_OP.
                if (srcInput.getState(i) == 3) {
                    audit.audit(null,
                                "WAREHOUSE_REPAIR_OPERATOR_DELETE",
                                new Object[] { srcInput.getNewRecord(i).getField(
                                    "WAREH_ID").getNumber()});
                }
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);
            // Rollback is set after msg is formatted, and applies to validation failures and write
            // failures alike.
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Interface Method: listByWarehouseId
     * Description:      List the matched rows in RecordSet object.
     *
     * @param warehId   The warehouse id
     * @param info      The RecordSet object of structures of tables
     * @param msg       Error message
     * @return Success
     */
    public boolean listByWarehouseId(BigDecimal warehId, VariantHolder<Object> info, VariantHolder<String> msg) throws
        RemoteException {
        try {
            // Unlike list, there is no owner filter, view permission check or attribute check, and
            // only WAREH_ID and RPO_OP are returned. info.value must already be a RecordSet.
            RecordSet result = (RecordSet) info.value;
            NamedStatement stmt = null;

            Connection con = TxUnit.getConnection();
            stmt = new NamedStatement(con);
            stmt.prepare("SELECT WAREH_ID, RPO_OP FROM  WAREH_ROP WHERE WAREH_ID = :WAREH_ID");
            stmt.setBigDecimal("WAREH_ID", warehId);
            ResultSet recordSet = stmt.executeQuery();
            RecordSetHelper.loadFromResultSet(recordSet, result);
            stmt.close();

            return true;
        } catch (Exception ex) {
            // Although RemoteException is declared, every error is caught and returned as false
            // with msg set.
            ExceptionFormat.format(ex, msg);
            return false;
        }
    }
}
