/*
 * Serves SHOP_ATTR_DEF rows in four ways: a zero-row query for the column layout, a lookup that
 * loads every row of one ATTR_TYPE, a list built by composeSql, and a save of pending changes.
 * Reads run on TxUnit's connection and copy results into the caller's RecordSet. Failures come
 * back as text in the error holder with a false return, and a failing flush also marks the
 * transaction for rollback.
 */
package com.jalratro.crosslink.retail.config.waiter;

import com.jalratro.crosslink.retail.config.intf.ShopAttributeDefinition;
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

public class ShopAttributeDefinitionWaiter implements ShopAttributeDefinition {

    /**
     * SQL select statement.
     */
    String shopAttrDefSelectSql = "SELECT ATTR_TYPE, LINE_NUM, ATTR_NAME, " +
                                  "DATA_TYPE, DATA_LEN, DATA_DEC, WIDTH, CHAR_CASE, VAL_REQD, ATTR_DFLT_SRC, DFLT_FML, EDT_FML " +
                                  "FROM SHOP_ATTR_DEF ";

    public ShopAttributeDefinitionWaiter() {
    }

    /**
     * Fills an empty or new TransientRecordSet with the SHOP_ATTR_DEF columns and no rows.
     */
    public boolean getStructure(VariantHolder<Object> data,
                                VariantHolder<String> error) throws
        RemoteException {
        try {
            if (data.value == null) {
                data.value = new TransientRecordSet();
            }

            RecordSet rs = (RecordSet) data.value;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // The always-false condition returns metadata only, which loadFromResultSet turns into
            // the column list.
            String sql = shopAttrDefSelectSql + " WHERE 1 = 2";

            stmt.prepare(sql);

            ResultSet rslt = stmt.executeQuery();

            RecordSetHelper.loadFromResultSet(rslt, rs);
            stmt.close();
            stmt = null;

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);

            return false;
        }
    }

    /**
     * criteria must be an Object[] with the ATTR_TYPE string first. Only ATTR_TYPE is matched, so
     * one call can load several rows, and success needs just one of them.
     */
    public boolean get(Object criteria, VariantHolder<Object> data,
                       VariantHolder<String> error) throws RemoteException {
        try {
            String attrType = (String) ((Object[]) criteria)[0];
            if (data != null && data.value == null) {
                data.value = new TransientRecordSet();
            }

            RecordSet rs = (data != null) ? (RecordSet) data.value : null;
            DataModel dataModel = DataModel.getDefault();
            boolean success = false;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            String sql = shopAttrDefSelectSql + " WHERE ATTR_TYPE = :ATTR_TYPE";

            stmt.prepare(sql);
            stmt.setString("ATTR_TYPE", attrType);

            ResultSet rslt = stmt.executeQuery();

            // Without a RecordSet, success only tests for a first row, and the cursor is closed
            // because nothing reads it.
            if (rs != null) {
                RecordSetHelper.loadFromResultSet(rslt, rs);
                success = rs.recordCount() > 0;
            } else {
                success = rslt.next();
                rslt.close();
                rslt = null;
            }
            stmt.close();
            stmt = null;

            // The not-found text takes the SHOP_ATTR_DEF.ATTR_TYPE caption as argument 0 and the
            // key as argument 1.
            if (!success) {
                MessageFormat mf = new MessageFormat(dataModel.getSentence(
                    "MSG_UNKNOWN_OBJECT"));
                String[] pa = new String[] {
                    dataModel.getCaption("SHOP_ATTR_DEF.ATTR_TYPE"),
                    attrType};

                error.value = mf.format(pa);
            }

            return success;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);

            return false;
        }
    }

    /**
     * data.value must already hold a RecordSet. criteria goes to composeSql with "LINE_NUM,
     * ATTR_TYPE" and the base select.
     */
    public boolean list(Object criteria, VariantHolder<Object> data,
                        VariantHolder<String> error) throws RemoteException {
        try {
            RecordSet rs = (RecordSet) data.value;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            ProvideHelper.composeSql(stmt, shopAttrDefSelectSql, "", "", "",
                                     "LINE_NUM, ATTR_TYPE", criteria, null);

            ResultSet rslt = stmt.executeQuery();

            RecordSetHelper.loadFromResultSet(rslt, rs);
            stmt.close();
            stmt = null;

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);

            return false;
        }
    }

    /**
     * Validates rights for the kinds of change in the delta before writing it to SHOP_ATTR_DEF
     * with one save call. A refused right throws before save runs.
     */
    public boolean flush(Object delta, VariantHolder<Object> data,
                         VariantHolder<String> error) throws RemoteException {
        // The cast is outside the try, so a wrong delta type escapes as a ClassCastException and
        // is not reported in error.
        DeltaRecordSet drs = (DeltaRecordSet) delta;
        try {

            SysUserPaHome oHome = WaiterFactory.getWaiter(
                SysUserPaHome.class);
            boolean a = false;
            boolean m = false;
            // 1 = inserted, 2 = modified, 3 = deleted
            for (int i = 0; i < drs.recordCount(); i++) {
                // Each record's state picks the right to validate. A false result throws with
                // error.value, so the catch block reports the failure and calls
                // TxUnit.setRollback.
                if ( (drs.getState(i) == 1) && !a) {
                    if (!oHome.validate(null, "SHOP_ATTR_DEF_ADD",
                                        Global.UNKNOWN_ID, error)) {
                        throw new Exception(error.value);
                    }
                }

                if ( (drs.getState(i) == 2) && !m) {
                    if (!oHome.validate(null, "SHOP_ATTR_DEF_MODIFY",
                                        Global.UNKNOWN_ID, error)) {
                        throw new Exception(error.value);
                    }
                }

                if ( (drs.getState(i) == 3) && !m) {
                    if (!oHome.validate(null, "SHOP_ATTR_DEF_DELETE",
                                        Global.UNKNOWN_ID, error)) {
                        throw new Exception(error.value);
                    }
                }
            }
            // The save uses TxUnit's connection, the same source as the reads.
            ResolveHelper helper = new ResolveHelper();
            helper.db = com.jalratro.econnect.plant.TxUnit.getConnection();
            helper.table = "SHOP_ATTR_DEF";
            helper.option = 1;
            helper.save(drs);

            Object dummy = null;

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            // Rollback is requested whether the failure came from a rights check or from save.
            TxUnit.setRollback();
            return false;
        }
    }
}
