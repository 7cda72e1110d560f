/*
 * Serves the SHOP_STK_Q_CTRL table of maximum, minimum and best stock quantities, keyed by unit,
 * two shop properties and three product properties, through four operations: an empty structure, a
 * single-key lookup, a criteria list and a delta save. Each operation reads the
 * GLOBAL_SHOP_STOCK_QUANTITY_CONTROL_ENABLED parameter and takes one of two paths: when it is on,
 * Global.GLOBAL_ID rows act as defaults joined with the unit's own rows, and when off, the unit's
 * rows are read and written directly. The unit comes from the session's OWNER_ID topic everywhere
 * except get, which takes it from the key. All SQL runs on the connection from TxUnit, and flush
 * asks TxUnit to roll back when it fails.
 */
package com.jalratro.crosslink.retail.config.waiter;

import com.jalratro.crosslink.retail.config.homeintf.ShopStockQuantityControlHome;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class ShopStockQuantityControlWaiter
        implements ShopStockQuantityControlHome {
    /**
     * Left-joins each row A with row B of the unit bound to :UNIT_ID_1 on the five key columns;
     * because the unit filter sits in the ON clause, A rows without a B row are kept. Each
     * quantity appears three ways: DFLT_ from A, UNIT_ from B, and an effective value that takes B
     * when not null, else A. Example: A.MAX_QTY 100 with no B row gives UNIT_MAX_QTY null and
     * MAX_QTY 100; with B.MAX_QTY 80 it gives 80. Callers append the WHERE that restricts A.
     */
    private final static String UNIT_QUANTITY_JOIN_SQL =
        "SELECT A.SHOP_PROP_1, A.SHOP_PROP_2, " +
        "A.PROD_PROP_1, A.PROD_PROP_2, A.PROD_PROP_3, " +
        "A.MAX_QTY AS DFLT_MAX_QTY, A.MIN_QTY AS DFLT_MIN_QTY, " +
        "A.BEST_QTY AS DFLT_BEST_QTY,  " +
        "B.MAX_QTY AS UNIT_MAX_QTY, " +
        "B.MIN_QTY AS UNIT_MIN_QTY, " +
        "B.BEST_QTY AS UNIT_BEST_QTY,  " +
        "$IIF$(B.MAX_QTY IS NULL, A.MAX_QTY, B.MAX_QTY) AS MAX_QTY, " +
        "$IIF$(B.MIN_QTY IS NULL, A.MIN_QTY, B.MIN_QTY) AS MIN_QTY, " +
        "$IIF$(B.BEST_QTY IS NULL, A.BEST_QTY, B.BEST_QTY) AS BEST_QTY " +
        "FROM SHOP_STK_Q_CTRL A LEFT OUTER JOIN SHOP_STK_Q_CTRL B " + 
        "ON (B.UNIT_ID = :UNIT_ID_1 AND A.SHOP_PROP_1 = B.SHOP_PROP_1 " +
        "AND A.SHOP_PROP_2 = B.SHOP_PROP_2 " +
        "AND A.PROD_PROP_1 = B.PROD_PROP_1 " +
        "AND A.PROD_PROP_2 = B.PROD_PROP_2 " +
        "AND A.PROD_PROP_3 = B.PROD_PROP_3)";
    /**
     * Plain read of the one table with no unit filter; the trailing space lets callers append a
     * WHERE clause directly.
     */
    private final static String BASE_SELECT_SQL =
        "SELECT SHOP_PROP_1, SHOP_PROP_2, PROD_PROP_1, PROD_PROP_2, " +
        "PROD_PROP_3, MAX_QTY, MIN_QTY, BEST_QTY FROM SHOP_STK_Q_CTRL ";
    
    /* (非 Javadoc)
     * @see
     * com.jalratro.crosslink.retail.config.homeintf.ShopStockQuantityControlHome
     * #getStructure(com.jalratro.econnect.dataformat.VariantHolder,
     * com.jalratro.econnect.dataformat.VariantHolder)
     */
    public boolean getStructure(VariantHolder<Object> recordSet, 
                                VariantHolder<String> error) 
            throws RemoteException {
        boolean result = false;
        try {
            // A caller may pass an empty holder; a TransientRecordSet is created so the column
            // layout has somewhere to load.
            if (recordSet.value == null) {
                recordSet.value = new TransientRecordSet();
            }
            RecordSet rs = (RecordSet) recordSet.value;
            BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession()
                .getContext().getTopic("OWNER_ID");
            // The parameter decides which layout is returned: the join's columns with the DFLT_
            // and UNIT_ extras, or only the eight base columns.
            boolean globalShopStockQuantityControlEnabled = 
                BoolStr.getBoolean(WaiterFactory
                    .getWaiter(SysParameterHome.class)
                        .getValue("GLOBAL_SHOP_STOCK_QUANTITY_CONTROL_ENABLED"));
            Connection db = TxUnit.getConnection();
            NamedStatement cmd = new NamedStatement(db);
            if (globalShopStockQuantityControlEnabled) {
                // The condition 1 = 2 matches no row, so the query yields only the column layout
                // of the chosen SELECT, which the helper below copies into rs.
                String query = UNIT_QUANTITY_JOIN_SQL + " WHERE 1 = 2";
                cmd.prepare(query);
                // UNIT_ID_1 is the named parameter in the join's ON clause and has to be bound
                // before execution even though no row comes back.
                cmd.setBigDecimal("UNIT_ID_1", ownerId);
            } else {
                cmd.prepare(BASE_SELECT_SQL + " WHERE 1 = 2");
            }
            ResultSet rs2 = cmd.executeQuery();
            RecordSetHelper.loadFromResultSet(rs2, rs);
            cmd.close();
            result = true;
        } catch (Exception e) {
            // Failures are not thrown: the message goes into the error holder and the method
            // returns false.
            ExceptionFormat.format(e, error);
        }
        return result;
    }

    /* (非 Javadoc)
     * @see com.jalratro.crosslink.retail.config.homeintf.ShopStockQuantityControlHome#get(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
     */
    public boolean get(Object key, 
                       VariantHolder<Object> recordSet, 
                       VariantHolder<String> error) throws RemoteException {
        boolean result = false;
        try {
            // The key must be an Object[] of six: the unit id as BigDecimal, then shop properties
            // 1 and 2 and product properties 1, 2 and 3 as Strings; any other shape fails a cast
            // and surfaces as the RemoteException below.
            BigDecimal unitId = (BigDecimal)((Object[])key)[0];
            String shopProp1 = (String)((Object[])key)[1];
            String shopProp2 = (String)((Object[])key)[2];
            String prodProp1 = (String)((Object[])key)[3];
            String prodProp2 = (String)((Object[])key)[4];
            String prodProp3 = (String)((Object[])key)[5];
            // A null holder means the caller only wants to know whether the key exists, so nothing
            // is loaded and rs stays null.
            if (recordSet != null) {
            	if (recordSet.value == null) {
            		recordSet.value = new TransientRecordSet();
            	} 
            }
            RecordSet rs = recordSet != null ?
                    (RecordSet) recordSet.value : null;
            boolean globalShopStockQuantityControlEnabled = 
                BoolStr.getBoolean(WaiterFactory
                    .getWaiter(SysParameterHome.class)
                        .getValue("GLOBAL_SHOP_STOCK_QUANTITY_CONTROL_ENABLED"));
            Connection db = TxUnit.getConnection();
            NamedStatement cmd = new NamedStatement(db);
            if (globalShopStockQuantityControlEnabled) {
                // A is held to the GLOBAL_ID rows and B to the requested unit, so in this mode a
                // key is found only when a global row exists for it; the unit's own row, if any,
                // only overrides its quantities.
                String query = UNIT_QUANTITY_JOIN_SQL + " WHERE A.UNIT_ID = " +
                    		":UNIT_ID_2 AND A.SHOP_PROP_1 = :SHOP_PROP_1 " +
                    		"AND A.SHOP_PROP_2 = :SHOP_PROP_2 " +
                    		"AND A.PROD_PROP_1 = :PROD_PROP_1 " +
                    		"AND A.PROD_PROP_2 = :PROD_PROP_2 " +
                    		"AND A.PROD_PROP_3 = :PROD_PROP_3 ";
                cmd.prepare(query);
                cmd.setBigDecimal("UNIT_ID_1", unitId);
                cmd.setBigDecimal("UNIT_ID_2", Global.GLOBAL_ID);
            } else {
                String query = BASE_SELECT_SQL + " WHERE UNIT_ID = :UNIT_ID " +
            		"AND SHOP_PROP_1 = :SHOP_PROP_1 " +
            		"AND SHOP_PROP_2 = :SHOP_PROP_2 AND PROD_PROP_1 = " +
            		":PROD_PROP_1 AND PROD_PROP_2 = :PROD_PROP_2 " +
            		"AND PROD_PROP_3 = :PROD_PROP_3 ";
                cmd.prepare(query);
                cmd.setBigDecimal("UNIT_ID", unitId);
            }
            // The five properties are bound after either prepare, since both queries use the same
            // parameter names for them.
            cmd.setString("SHOP_PROP_1", shopProp1);
            cmd.setString("SHOP_PROP_2", shopProp2);
            cmd.setString("PROD_PROP_1", prodProp1);
            cmd.setString("PROD_PROP_2", prodProp2);
            cmd.setString("PROD_PROP_3", prodProp3);
            ResultSet rs2 = cmd.executeQuery();
            // With a record set, the result is whether any row was loaded; without one, it is
            // whether the cursor has a first row, and that cursor is closed here.
            if (rs != null) {
                RecordSetHelper.loadFromResultSet(rs2, rs);
                result = rs.recordCount() > 0;
            } else {
                result = rs2.next();
                rs2.close();
            }
            cmd.close();
            // A missing key yields false plus a message built from MSG_UNKNOWN_OBJECT, the table
            // caption and the five properties joined by colons, for example S1:S2:P1:P2:P3; the
            // unit id is not part of it.
            if (!result) {
                error.value = 
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_UNKNOWN_OBJECT"),
                                DataModel.getDefault().getCaption(
                                        "SHOP_STK_Q_CTRL"),
                                shopProp1 + ":" + shopProp2 + ":" + prodProp1 +
                                ":" + prodProp2 + ":" + prodProp3);
            }
        } catch (Exception e) {
            // Unlike the other operations, get turns any failure into a RemoteException rather
            // than filling the error holder.
            throw new RemoteException(ExceptionFormat.format(e));
        }
        return result;
    }

    /* (非 Javadoc)
     * @see com.jalratro.crosslink.retail.config.homeintf.ShopStockQuantityControlHome#list(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
     */
    public boolean list(Object criteria, 
                        VariantHolder<Object> recordSet, 
                        VariantHolder<String> error) throws RemoteException {
        boolean result = false;
        try {
            // The caller must put the target record set in the holder; unlike getStructure and
            // get, list does not create one.
            RecordSet rs = (RecordSet) recordSet.value;
            BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession()
                .getContext().getTopic("OWNER_ID");
            // Criteria field names are mapped to A-qualified columns because the join exposes the
            // same names under both aliases; the single-table query below needs no mapping and
            // passes null.
            HashMap<String, String> dictionary = new HashMap<String, String>();
            dictionary.put("SHOP_PROP_1", "A.SHOP_PROP_1");
            dictionary.put("SHOP_PROP_2", "A.SHOP_PROP_2");
            dictionary.put("PROD_PROP_1", "A.PROD_PROP_1");
            dictionary.put("PROD_PROP_2", "A.PROD_PROP_2");
            dictionary.put("PROD_PROP_3", "A.PROD_PROP_3");
            // Listing requires the SHOP_STOCK_QUANTITY_CONTROL_VIEW right; a refusal is rethrown
            // with its message so the catch below returns it through the error holder.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).validate(null,
                "SHOP_STOCK_QUANTITY_CONTROL_VIEW", Global.UNKNOWN_ID, error))
                throw new Exception(error.value);
            boolean globalShopStockQuantityControlEnabled = 
                BoolStr.getBoolean(WaiterFactory
                    .getWaiter(SysParameterHome.class)
                        .getValue("GLOBAL_SHOP_STOCK_QUANTITY_CONTROL_ENABLED"));
            Connection db = TxUnit.getConnection();
            NamedStatement cmd = new NamedStatement(db);
            if (globalShopStockQuantityControlEnabled) {
                String query = UNIT_QUANTITY_JOIN_SQL;
                // The fixed condition limits the defaults to GLOBAL_ID rows, and composeSql
                // combines it with the caller's criteria and the five key columns on cmd. Both
                // UNIT_ID parameters are bound only afterwards, once the statement exists.
                ProvideHelper.composeSql(cmd, query, "A.UNIT_ID = :UNIT_ID_2",
                                         "", "", 
                                         "A.SHOP_PROP_1, A.SHOP_PROP_2, " +
                                         "A.PROD_PROP_1, A.PROD_PROP_2, " +
                                         "A.PROD_PROP_3",
                                         criteria, dictionary);
                cmd.setBigDecimal("UNIT_ID_1", ownerId);
                cmd.setBigDecimal("UNIT_ID_2", Global.GLOBAL_ID);
            } else {
                // Without the global setting, only the session unit's own rows are listed.
                ProvideHelper.composeSql(cmd, BASE_SELECT_SQL, 
                        "UNIT_ID = :UNIT_ID", "", "", 
                        "SHOP_PROP_1, SHOP_PROP_2, PROD_PROP_1, PROD_PROP_2, " +
                    	"PROD_PROP_3", criteria, null);
                cmd.setBigDecimal("UNIT_ID", ownerId);
            }
            ResultSet rs2 = cmd.executeQuery();
            RecordSetHelper.loadFromResultSet(rs2, rs);
            cmd.close();
            result = true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
        }
        return result;
    }

    /* (非 Javadoc)
     * @see com.jalratro.crosslink.retail.config.homeintf.ShopStockQuantityControlHome#flush(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
     */
    public boolean flush(Object deltas, 
                         VariantHolder<Object> recordSet, 
                         VariantHolder<String> error) throws RemoteException {
        boolean result = false;
        try {
            // Each record carries a state: 1 is handled as an insert, 2 as a modify and 3 as a
            // delete, matching the ADD, MODIFY and DELETE rights checked for them below.
            DeltaRecordSet modifiedData = (DeltaRecordSet)deltas;
            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(SysUserPaHome.class);
            boolean globalShopStockQuantityControlEnabled = 
                BoolStr.getBoolean(WaiterFactory
                    .getWaiter(SysParameterHome.class)
                        .getValue("GLOBAL_SHOP_STOCK_QUANTITY_CONTROL_ENABLED"));
            BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession()
                .getContext().getTopic("OWNER_ID");
            // ResolveHelper writes the deltas into SHOP_STK_Q_CTRL on the transaction connection;
            // its map and foreign key values are filled in before save is called.
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "SHOP_STK_Q_CTRL";
            rh.option = 1;
            if (globalShopStockQuantityControlEnabled) {
                // In the global mode only the MODIFY right is checked, even for records that the
                // loop below turns into inserts or deletes.
                if (!sysUserPa.validate(null,
                        "SHOP_STOCK_QUANTITY_CONTROL_MODIFY",
                        Global.UNKNOWN_ID, error)) {
                    throw new Exception(error.value);
                }
                HashMap<String, String> map = new HashMap<String, String>();
                int i;
                for (i = 0; i < modifiedData.recordCount(); i++) {
                    // Only modified records are examined; their unit quantities are compared
                    // between the old and new record to decide what the change means for the
                    // unit's own row.
                    if (modifiedData.getState(i) == 2) {
                        boolean newUnitMaxQtyIsNull = 
                            modifiedData.getNewRecord(i)
                                .getField("UNIT_MAX_QTY").isNull();
                        boolean oldUnitMaxQtyIsNull = 
                            modifiedData.getOldRecord(i)
                                .getField("UNIT_MAX_QTY").isNull();
                        boolean newUnitMinQtyIsNull = 
                            modifiedData.getNewRecord(i)
                                .getField("UNIT_MIN_QTY").isNull();
                        boolean oldUnitMinQtyIsNull = 
                            modifiedData.getOldRecord(i)
                                .getField("UNIT_MIN_QTY").isNull();
                        boolean newUnitBestQtyIsNull = 
                            modifiedData.getNewRecord(i)
                                .getField("UNIT_BEST_QTY").isNull();
                        boolean oldUnitBestQtyIsNull = 
                            modifiedData.getOldRecord(i)
                                .getField("UNIT_BEST_QTY").isNull();
                        BigDecimal newUnitMaxQty = 
                            modifiedData.getNewRecord(i)
                                .getField("UNIT_MAX_QTY").getNumber();
                        BigDecimal oldUnitMaxQty = 
                            modifiedData.getOldRecord(i)
                                .getField("UNIT_MAX_QTY").getNumber();
                        BigDecimal newUnitMinQty = 
                            modifiedData.getNewRecord(i)
                                .getField("UNIT_MIN_QTY").getNumber();
                        BigDecimal oldUnitMinQty = 
                            modifiedData.getOldRecord(i)
                                .getField("UNIT_MIN_QTY").getNumber();
                        BigDecimal newUnitBestQty = 
                            modifiedData.getNewRecord(i)
                                .getField("UNIT_BEST_QTY").getNumber();
                        BigDecimal oldUnitBestQty = 
                            modifiedData.getOldRecord(i)
                                .getField("UNIT_BEST_QTY").getNumber();
                        // Each activated flag is true only when the old and new unit values are
                        // both present and compareTo finds them equal, so 5 and 5.00 count as
                        // equal.
                        boolean updateMaxQtyActivated = 
                            !(oldUnitMaxQtyIsNull) && !(newUnitMaxQtyIsNull) 
                                && (oldUnitMaxQty.compareTo(newUnitMaxQty) == 0);
                        boolean updateMinQtyActivated = 
                            !(oldUnitMinQtyIsNull) && !(newUnitMinQtyIsNull) 
                                && (oldUnitMinQty.compareTo(newUnitMinQty) == 0);
                        boolean updateBestQtyActivated = 
                            !(oldUnitBestQtyIsNull) && !(newUnitBestQtyIsNull) 
                                && (oldUnitBestQty.compareTo(newUnitBestQty) == 0);
                        // The unit's own row is read through the join with the GLOBAL_ID rows, so
                        // a first unit quantity on a row with no unit values at all turns the
                        // change into state 1, the state this class checks against the ADD right
                        // elsewhere, and the unit gets its own row.
                        if (oldUnitMaxQtyIsNull && oldUnitMinQtyIsNull
                                && oldUnitBestQtyIsNull
                                && (!(newUnitMaxQtyIsNull) || !(newUnitMinQtyIsNull)
                                    || !(newUnitBestQtyIsNull))) {
                            modifiedData.setState(i, 1);
                        } else if (oldUnitMaxQtyIsNull && oldUnitMinQtyIsNull
                                && oldUnitBestQtyIsNull 
                                    || !(newUnitMaxQtyIsNull)
                                    || !(newUnitMinQtyIsNull)
                                    || !(newUnitBestQtyIsNull)) {
                            // Because && binds tighter than || in the condition above, this branch
                            // is entered when the old and new unit values are all null, or when at
                            // least one new value is set while some old value was set; the record
                            // keeps state 2 in both cases.
                            if (updateMaxQtyActivated || updateMinQtyActivated
                                    || updateBestQtyActivated) {
                                modifiedData.setState(i, 2);
                            }
                        } else {
                            // All unit quantities cleared: remove the unit's own record
                            modifiedData.setState(i, 3);
                        }
                    }
                }
                // In this mode the record's MAX_QTY, MIN_QTY and BEST_QTY hold the merged values
                // from the join, so the map pairs each of them with the UNIT_ field that holds the
                // unit's own value.
                map.put("MAX_QTY", "UNIT_MAX_QTY");
                map.put("MIN_QTY", "UNIT_MIN_QTY");
                map.put("BEST_QTY", "UNIT_BEST_QTY");
                rh.map = map;
            } else {
                // Each right is checked once, at the first record of its state, and then
                // remembered. Example: states 2, 2, 1 check MODIFY at the first record and ADD at
                // the third, and DELETE is never asked for. The loop stops early once all three
                // rights are held.
                boolean isModifyAllowed = false;
                boolean isInsertAllowed = false;
                boolean isDeleteAllowed = false;
                for (int i = 0; i < modifiedData.recordCount(); i++) {
                    if (modifiedData.getState(i) == 1
                        && !isInsertAllowed) {
                            if (!sysUserPa.validate(null,
                                    "SHOP_STOCK_QUANTITY_CONTROL_ADD",
                                    Global.UNKNOWN_ID, error)) {
                                throw new Exception(error.value);
                            }
                            isInsertAllowed = true;
                        }
                    if (modifiedData.getState(i) == 2
                    	&& !isModifyAllowed) {
                        if (!sysUserPa.validate(null,
                                "SHOP_STOCK_QUANTITY_CONTROL_MODIFY",
                                Global.UNKNOWN_ID, error)) {
                            throw new Exception(error.value);
                        }
                        isModifyAllowed = true;
                    }
                    if (modifiedData.getState(i) == 3
                        && !isDeleteAllowed) {
                            if (!sysUserPa.validate(null,
                                    "SHOP_STOCK_QUANTITY_CONTROL_DELETE",
                                    Global.UNKNOWN_ID, error)) {
                                throw new Exception(error.value);
                            }
                            isDeleteAllowed = true;
                        }
                    if (isModifyAllowed && isInsertAllowed && isDeleteAllowed) {
                        break;
                    }
                }
            }
            // ResolveHelper receives the session owner as the UNIT_ID foreign key value in both
            // modes, so rows inserted from the global view belong to the unit, not to GLOBAL_ID.
            HashMap<String, Object> foreignKeyValues = 
                new HashMap<String, Object>();
            foreignKeyValues.put("UNIT_ID", ownerId);
            rh.foreignKeyValues = foreignKeyValues;
            // Save runs after the state rewrites and the map are in place, so it sees the final
            // insert, modify and delete states.
            rh.save(modifiedData);
            // The saved deltas are copied into a fresh DeltaRecordSet and returned to the caller
            // through the holder.
            DeltaRecordSet rs = new DeltaRecordSet();
            RecordSetHelper.saveToDeltaRecordSet(modifiedData, rs);
            recordSet.value = rs;
            SysAuditHome sysAudit = 
                WaiterFactory.getWaiter(SysAuditHome.class);
            // Deletions are audited after the save with the owner code and quantities read from
            // each deleted record's new side; in the global mode this includes records that were
            // turned into state 3 above.
            for (int i = 0; i < modifiedData.recordCount(); i++) {
                if (modifiedData.getState(i) == 3) {
                    sysAudit.audit(null,
                        "SHOP_STOCK_QUANTITY_CONTROL_DELETE",
                        new Object[] {
                            WaiterFactory.getSession().getContext()
                                .getTopic("OWNER_CODE"),
                            modifiedData.getNewRecord(i)
                                .getField("MAX_QTY").getNumber(),
                            modifiedData.getNewRecord(i)
                                .getField("MIN_QTY").getNumber(),
                            modifiedData.getNewRecord(i)
                                .getField("MIN_QTY").getNumber()});
                }
            }
            result = true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            // Any failure, including a refused right, fills the error holder and asks TxUnit to
            // roll back the transaction, and the method returns false.
            TxUnit.setRollback();
        }
        return result;
    }
}
