/*
 * Serves the SL_STD_DR table of SELL_VAL and DISC_RATE pairs, scoped by UNIT_ID. list and flush
 * take the unit from the session context topic OWNER_ID, so a caller lists and saves rows of that
 * unit only, while get receives the unit explicitly in its criteria. getStructure loads just the
 * column layout. flush validates the user's add, modify and delete permissions before saving
 * deltas through ResolveHelper, and marks the transaction for rollback on any failure.
 */
package com.jalratro.crosslink.sales.config.waiter;

import com.jalratro.crosslink.sales.config.homeintf.SalesStandardDiscountRateHome;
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
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SalesStandardDiscountRateWaiter implements SalesStandardDiscountRateHome {
    /**
     * UNIT_ID is filtered on but not selected, so returned rows carry only SELL_VAL and DISC_RATE.
     * The trailing space lets each method append WHERE directly.
     */
    private static final String BASE_SQL =
            "SELECT SELL_VAL, DISC_RATE " +
            " FROM SL_STD_DR ";

    public SalesStandardDiscountRateWaiter() {
    }

    public boolean getStructure(VariantHolder<Object> records,
                                VariantHolder<String> error)
            throws RemoteException {
        try {
            if (records.value == null) { // Create an empty record set to receive the structure
                records.value = new TransientRecordSet();
            }

            RecordSet rs = (RecordSet)records.value;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // 1 = 2 matches no row, so only the column layout reaches rs.
            ns.prepare(BASE_SQL + "WHERE 1 = 2");
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
            ns.close();

            return true; // Successful
        }
        catch (Exception e) {
            ExceptionFormat.format(e, error);

            return false; // Failed
        }
    } // getStructure()

    /**
     * Criteria is an Object array of two BigDecimals: index 0 is the UNIT_ID and index 1 the
     * SELL_VAL; a shorter array or other types throw and surface as RemoteException. A null
     * records holder makes this an existence probe. A missing row also throws, so a normal return
     * is always true.
     */
    public boolean get(Object criteria, VariantHolder<Object> records,
                       VariantHolder<String> error)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])criteria)[0];
            BigDecimal sellVal = (BigDecimal)((Object[])criteria)[1];

            if (records != null && records.value == null) { // Create an empty record set to receive the rows
                records.value = new TransientRecordSet();
            }

            RecordSet rs = (records == null) ? null : ((RecordSet)records.value);
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            boolean ok;

            ns.prepare(
                BASE_SQL +
                "WHERE UNIT_ID = :UNIT_ID AND SELL_VAL = :SELL_VAL ");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setBigDecimal("SELL_VAL", sellVal);

            ResultSet rst = ns.executeQuery();

            if (rs == null) { // Probe for row existence
                ok = rst.next();
                rst.close();
            }
            else { // Load row(s) into record set
                RecordSetHelper.loadFromResultSet(rst, rs);
                ok = rs.recordCount() > 0;
            }

            ns.close();

            if (!ok) { // Object unknown
                // The message names only the SL_STD_DR caption and sellVal; unitId does not appear
                // in it.
                throw (new Exception(
                    MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption("SL_STD_DR"),
                        sellVal)));
            }

            return ok;
        }
        catch (Exception e) {
            throw (new RemoteException(ExceptionFormat.format(e)));
        }
    } // get()

    public boolean list(Object criteria, VariantHolder<Object> records,
                        VariantHolder<String> error)
            throws RemoteException {
        try {
            RecordSet rs = (RecordSet)records.value;
            // OWNER_ID from the session context is cast to BigDecimal; any other type throws, and
            // list returns false.
            BigDecimal unitId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // composeSql joins the fixed UNIT_ID filter with the caller's criteria and supplies
            // the statement's SQL, so the UNIT_ID parameter can only be bound afterwards.
            ProvideHelper.composeSql(ns, BASE_SQL, "UNIT_ID = :UNIT_ID", "", "", "SELL_VAL", criteria, null);
            ns.setBigDecimal("UNIT_ID", unitId);

            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
            ns.close();

            return true; // Successful
        }
        catch (Exception e) {
            ExceptionFormat.format(e, error);

            return false; // Failed
        }
    } // list()

    public boolean flush(Object deltas, VariantHolder<Object> records,
                         VariantHolder<String> error)
            throws RemoteException {
        try {
            // The unit is read first, so a missing or mistyped OWNER_ID fails the flush before any
            // permission check or write.
            BigDecimal unitId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            // Each flag makes validate run once per permission across all deltas; with states [2,
            // 2, 3], the MODIFY check runs at i = 0 and the DELETE check at i = 2, and the record
            // at i = 1 skips it.
            boolean add = false;
            boolean modify = false;
            boolean delete = false;
            DeltaRecordSet drs = (DeltaRecordSet)deltas;
            SysUserPaHome sysUserPa = WaiterFactory.
                                      getWaiter(SysUserPaHome.class);

            for (int i = 0; i < drs.recordCount(); ++i) {
                if (drs.getState(i) == 1 && !add) { // Check SALES_STANDARD_DISCOUNT_RATE_ADD permission
                    if (!sysUserPa.validate(null, "SALES_STANDARD_DISCOUNT_RATE_ADD",
                                            Global.UNKNOWN_ID, error)) {
                        // The text in error after the failed validate becomes the exception
                        // message, and the catch formats it back into error.
                        throw (new Exception(error.value));
                    }

                    add = true;
                }

                if (drs.getState(i) == 2 &&
                    !modify) { // Check SALES_STANDARD_DISCOUNT_RATE_MODIFY permission
                    if (!sysUserPa.validate(null, "SALES_STANDARD_DISCOUNT_RATE_MODIFY",
                                            Global.UNKNOWN_ID, error)) {
                        throw (new Exception(error.value));
                    }

                    modify = true;
                }

                if (drs.getState(i) == 3 && !delete) { // Check SALES_STANDARD_DISCOUNT_RATE_DELETE permission
                    if (!sysUserPa.validate(null, "SALES_STANDARD_DISCOUNT_RATE_DELETE",
                                            Global.UNKNOWN_ID, error)) {
                        throw (new Exception(error.value));
                    }

                    delete = true;
                }

                // After all three checks pass, the loop stops early.
                if (add && modify && delete) {
                    break;
                }
            }

            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "SL_STD_DR";
            rh.option = 1;
            // foreignKeyValues hands the session's unit to ResolveHelper under the UNIT_ID column
            // name, the column BASE_SQL filters on but never selects.
            HashMap map = new HashMap();
            map.put("UNIT_ID", unitId);
            rh.foreignKeyValues = map;

            rh.save((DeltaRecordSet)deltas);
            // No record set is handed back after a save.
            records.value = null;

            return true; // Successful
        }
        catch (Exception e) {
            ExceptionFormat.format(e, error);
            // Rows that save already wrote share the TxUnit connection, so this rollback mark
            // covers a failure after save as well as one before it.
            TxUnit.setRollback();

            return false; // Failed
        }
    } // flush()
}
