/*
 * Serves SCV_TYPE rows to callers through four methods that share one column list. getStructure
 * returns only the column layout, get looks up one key, list reads many rows, and flush saves
 * pending changes. Each read runs a NamedStatement on TxUnit's connection and loads the result
 * into the caller's RecordSet. Failures are caught, turned into text in the error holder and
 * reported by a false return. A failing flush also calls TxUnit.setRollback.
 */
package com.jalratro.crosslink.retail.config.waiter;

import com.jalratro.crosslink.retail.config.homeintf.ScvTypeHome;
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

public class ScvTypeWaiter implements ScvTypeHome {

    /**
     * Base select with no WHERE clause, so each method appends its own clause with a leading space
     * or passes the text to ProvideHelper.composeSql. The column order here becomes the column
     * order of every RecordSet these methods fill.
     */
    String scvTypeSelectSql = "SELECT SCV_TYPE, DESCRIPTION, " +
          "SCB_TYPE, SCB_TYPE_ALT, SRP_KIND, SRP_KIND_ALT, "+
           "CF_CODE, CF_CODE_ALT, CUST_REQD, ACTIVE "+
          "FROM SCV_TYPE";
    /**
     * Creates a TransientRecordSet when the holder is empty and loads zero rows into it. The
     * caller gets the SCV_TYPE column layout without fetching any data.
     */
    public boolean getStructure(VariantHolder<Object> data,
                                VariantHolder<String> error) throws RemoteException {
        try {
            if (data.value == null) {
                data.value = new TransientRecordSet();
            }

            RecordSet rs = (RecordSet) data.value;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // 1 = 2 is false for every row, so the query returns nothing but still carries the
            // result metadata that loadFromResultSet reads the columns from.
            String sql = scvTypeSelectSql + " WHERE 1 = 2";

            stmt.prepare(sql);

            ResultSet rslt = stmt.executeQuery();

            RecordSetHelper.loadFromResultSet(rslt, rs);

            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    /**
     * criteria must be an Object[] whose first element is the SCV_TYPE key string. A null data
     * holder asks only whether the key exists, and no rows are copied.
     */
    public boolean get(Object criteria, VariantHolder<Object> data,
                       VariantHolder<String> error) throws RemoteException {
        try {
            if (data != null && data.value == null) {
                data.value = new TransientRecordSet();
            }

            RecordSet rs = (data != null) ? (RecordSet) data.value : null;
            String scvType = (String)((Object[])criteria)[0];
            DataModel dataModel = DataModel.getDefault();
            boolean success = false;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            String sql = scvTypeSelectSql + " WHERE SCV_TYPE = :SCV_TYPE";

            stmt.prepare(sql);
            stmt.setString("SCV_TYPE", scvType);

            ResultSet rslt = stmt.executeQuery();

            // With a RecordSet, success means at least one row was loaded. Without one, success is
            // whether the cursor has a first row, and the result set is closed here because
            // nothing else reads it.
            if (rs != null) {
                RecordSetHelper.loadFromResultSet(rslt, rs);
                success = rs.recordCount() > 0;
            } else {
                success = rslt.next();
                rslt.close();
                rslt = null;
            }

            stmt.close();

            // Builds the not-found text from the MSG_UNKNOWN_OBJECT sentence, with the SCV_TYPE
            // caption as argument 0 and the key as argument 1. The method then returns false
            // without throwing.
            if (!success) {
                MessageFormat mf = new MessageFormat(dataModel.getSentence(
                        "MSG_UNKNOWN_OBJECT"));
                String[] pa = new String[] {dataModel.getCaption(
                        "SCV_TYPE.SCV_TYPE"), scvType};

                error.value = mf.format(pa);
            }

            return success;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    /**
     * data.value must already hold a RecordSet, since nothing here creates one. composeSql
     * receives the base select and "SCV_TYPE.SCV_TYPE", and gets null in the position where the
     * criteria could go.
     */
    public boolean list(Object criteria, VariantHolder<Object> data,
                        VariantHolder<String> error) throws RemoteException {
        try {
            RecordSet rs = (RecordSet) data.value;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            ProvideHelper.composeSql(stmt, scvTypeSelectSql,
                                     "", "", "", "SCV_TYPE.SCV_TYPE", null, null);

            ResultSet rslt = stmt.executeQuery();

            RecordSetHelper.loadFromResultSet(rslt, rs);

            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    /**
     * Checks the user's rights against the kinds of change in the delta, then writes the whole
     * delta to SCV_TYPE with one ResolveHelper.save call. All checks run before save, so a refused
     * right stops the method before any write.
     */
    public boolean flush(Object delta, VariantHolder<Object> data,
                         VariantHolder<String> error) throws RemoteException {
        // The cast sits outside the try, so a delta that is not a DeltaRecordSet leaves as a
        // ClassCastException instead of being reported in error.
        DeltaRecordSet drs = (DeltaRecordSet) delta;

        try {
            SysUserPaHome oHome = WaiterFactory.getWaiter(
                    SysUserPaHome.class);

            boolean a = false;
            boolean m = false;
            boolean d = false;

            // 1 = inserted, 2 = modified, 3 = deleted
            for (int i = 0; i < drs.recordCount(); i++) {
                // Each record's state selects the right name to validate. A false result becomes
                // an exception carrying error.value, so the catch block reports it and requests
                // rollback.
                if ((drs.getState(i) == 1) && !a) {
                    if (!oHome.validate(null, "SCV_TYPE_ADD", Global.UNKNOWN_ID, error)) {
                        throw new Exception(error.value);
                    }
                }

                if ((drs.getState(i) == 2) && !m) {
                    if (!oHome.validate(null, "SCV_TYPE_MODIFY", Global.UNKNOWN_ID,
                                        error)) {
                        throw new Exception(error.value);
                    }
                }

                if ((drs.getState(i) == 3) && (!d)) {
                    if (!oHome.validate(null, "SCV_TYPE_DELETE", Global.UNKNOWN_ID,
                                        error)) {
                        throw new Exception(error.value);
                    }
                }
            }

          // The save uses the connection from TxUnit, the same source as the reads.
          ResolveHelper helper = new ResolveHelper();

          helper.db = com.jalratro.econnect.plant.TxUnit.getConnection();
          helper.table = "SCV_TYPE";
          helper.option = 1;
          helper.save(drs);

          Object dummy = null;

          return true;
        } catch (Exception e) {
          ExceptionFormat.format(e, error);
          // Requests rollback for a failure in the checks and also for a failure during save.
          TxUnit.setRollback();

          return false;
        }
    }
}
