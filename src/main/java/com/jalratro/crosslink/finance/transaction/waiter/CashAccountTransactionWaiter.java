/*
 * Lists cash account transactions for the owner unit held in the session. list first checks that
 * the cashbook feature is enabled and that the user holds the view permission for that owner. It
 * then combines the fixed joined query with the caller's filter conditions and loads the rows into
 * the record set the caller supplied. Every failure, a refused check included, ends in the single
 * catch, which returns false and leaves the formatted error in message.
 */
package com.jalratro.crosslink.finance.transaction.waiter;

import com.jalratro.crosslink.finance.transaction.homeintf.CashAccountTransactionHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

public class CashAccountTransactionWaiter implements CashAccountTransactionHome {

    /**
     * Joins each HA_TX row to its HA row by both HA_ID and UNIT_ID, and to its currency by
     * CURR_ID. The outer joins keep a transaction even when no matching account or currency row
     * exists, leaving HA_NUM or the currency columns null.
     */
    private static final String baseQuery =
        "SELECT "
        + "A.UNIT_ID, "
        + "A.HA_TX_ID, "
        + "A.FSCL_DATE, "
        + "A.TX_TIME, "
        + "A.HA_ID, "
        + "B.HA_NUM, "
        + "A.DOC_TYPE, "
        + "A.DOC_UNIT_ID, "
        + "A.DOC_NUM, "
        + "A.CURR_ID, "
        + "C.CURR_CODE, "
        + "C.CURR_NAME, "
        + "A.RCV_VAL, "
        + "A.PAY_VAL, "
        + "A.CF_CODE, "
        + "A.REMARKS "
        + "FROM ((HA_TX A  "
        + "LEFT OUTER JOIN HA B ON (A.HA_ID = B.HA_ID AND A.UNIT_ID = B.UNIT_ID)) "
        + "LEFT OUTER JOIN CURR_TYPE C ON (A.CURR_ID = C.CURR_ID)) ";

    /**
     * @param claim the filter conditions of the query
     * @param result a pre-allocated record set
     * @param message receives the error message on failure
     * @return true if succeeded, false otherwise
     * @throws RemoteException
     */
    public boolean list(Object claim, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
        try {

            // A disabled feature throws here, so the catch turns it into a false result before any
            // database work.
            AttributeJudger.checkEnabled("FINANCE.CASHBOOK");

            BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

            SysUserPaHome user = WaiterFactory.getWaiter(SysUserPaHome.class);

            // A refused permission is rethrown with the text validate left in message, so it
            // reaches the same catch as every other failure.
            if (!user.validate(null, "CASH_ACCOUNT_TRANSACTION_VIEW", ownerId, message)) {
                throw new Exception(message.value);
            }

            // Maps each result column name to the aliased column it is read from and is passed
            // along with claim; for example, CURR_CODE comes from the currency join as
            // C.CURR_CODE, not from A.
            HashMap<String, String> columnFilterMap = new HashMap<String, String>();

            columnFilterMap.put("UNIT_ID", "A.UNIT_ID");
            columnFilterMap.put("HA_TX_ID", "A.HA_TX_ID");
            columnFilterMap.put("FSCL_DATE", "A.FSCL_DATE");
            columnFilterMap.put("TX_TIME", "A.TX_TIME");
            columnFilterMap.put("HA_ID", "A.HA_ID");
            columnFilterMap.put("HA_NUM", "B.HA_NUM");
            columnFilterMap.put("DOC_TYPE", "A.DOC_TYPE");
            columnFilterMap.put("DOC_UNIT_ID", "A.DOC_UNIT_ID");
            columnFilterMap.put("DOC_NUM", "A.DOC_NUM");
            columnFilterMap.put("CURR_ID", "A.CURR_ID");
            columnFilterMap.put("CURR_CODE", "C.CURR_CODE");
            columnFilterMap.put("CURR_NAME", "C.CURR_NAME");
            columnFilterMap.put("RCV_VAL", "A.RCV_VAL");
            columnFilterMap.put("PAY_VAL", "A.PAY_VAL");
            columnFilterMap.put("CF_CODE", "A.CF_CODE");
            columnFilterMap.put("REMARKS", "A.REMARKS");

            // result must already hold a RecordSet; the rows are loaded into that object rather
            // than into a new one.
            RecordSet recordSet = (RecordSet)result.value;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // The owner condition is always part of the where clause, so filters in claim can only
            // narrow rows within the session owner's unit.
            ProvideHelper.composeSql(ns, baseQuery, " A.UNIT_ID = " + ownerId, "", "", "A.FSCL_DATE", claim, columnFilterMap);

            ResultSet rs = ns.executeQuery();

            RecordSetHelper.loadFromResultSet(rs, recordSet);

            ns.close();

            return true;

        } catch (Exception e) {
            ExceptionFormat.format(e, message);
            return false;
        }
    }
}
