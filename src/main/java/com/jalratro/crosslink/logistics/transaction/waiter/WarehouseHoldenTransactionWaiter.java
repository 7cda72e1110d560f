/*
 * Lists warehouse held-quantity transaction rows for the session's owner into a caller-supplied
 * record set. The single list method first builds a map from result column names to SQL
 * expressions. It then starts a WHERE clause bound to the session owner and asks the SysUserPaHome
 * waiter which warehouses the user may view under the WAREHOUSE_HOLDEN_TRANSACTION_VIEW key. When
 * access is not to all warehouses, the clause is narrowed to those ids, and ProvideHelper merges
 * the base query, clause and caller criteria into a named statement. The owner id is bound last,
 * the rows are loaded, and failures come back as a false return with a message.
 */
package com.jalratro.crosslink.logistics.transaction.waiter;

import com.jalratro.crosslink.logistics.transaction.homeintf.WarehouseHoldenTransactionHome;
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

public class WarehouseHoldenTransactionWaiter implements WarehouseHoldenTransactionHome {
    /**
     * Every join is a LEFT OUTER JOIN, so a transaction row is not dropped when a warehouse,
     * product, class or document-unit lookup finds nothing; the owner test on Z in the WHERE
     * clause still removes rows with no SYS_UNIT_OWNER match for the session owner. The
     * $DATEVALUE$(A.TX_TIME) text also appears in the TX_DATE map entry, so the two must change
     * together.
     */
    private static final String LIST_SQL = "SELECT"
        + " A.WAREH_ID,"
        + " Z.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME,"
        + " A.WAREH_HLDN_TX_ID,"
        + " A.PROD_ID, C.PROD_CODE, D.PROD_NAME, C.COLOR_ID, C.EDITION, C.SPEC_ID,"
        + " A.FSCL_DATE, A.TX_TIME, $DATEVALUE$(A.TX_TIME) AS TX_DATE,"
        + " A.TX_QTY, A.QTY_HLDN,"
        + " A.DOC_TYPE, A.DOC_UNIT_ID, E.UNIT_CODE AS DOC_UNIT_CODE, E.UNIT_NAME AS DOC_UNIT_NAME, A.DOC_NUM"
        + " FROM ((((((WAREH_HLDN_TX A"
        + " LEFT OUTER JOIN WAREH F ON (A.WAREH_ID = F.WAREH_ID))"
        + " LEFT OUTER JOIN SYS_UNIT_OWNER Z ON (F.WAREH_ID = Z.UNIT_ID AND F.OWNER_ID = Z.OWNER_ID))"
        + " LEFT OUTER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID))"
        + " LEFT OUTER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
        + " LEFT OUTER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
        + " LEFT OUTER JOIN SYS_UNIT E ON (A.DOC_UNIT_ID = E.UNIT_ID))";

    @Override
    public boolean list(Object criteria, VariantHolder<Object> resultHolder, VariantHolder<String> messageHolder) throws RemoteException {
        try {
            RecordSet rs = (RecordSet)resultHolder.value;
            //准备数据映射
            HashMap map = new HashMap();
            {
                // Keys are the result column names that criteria may name, and values are the SQL
                // expressions handed to composeSql for them; TX_DATE maps to the full function
                // expression, not to its alias.
                map.put("WAREH_ID", "A.WAREH_ID");
                map.put("WAREH_NUM", "Z.UNIT_NUM");
                map.put("WAREH_NAME", "B.UNIT_NAME");
                map.put("WAREH_HLDN_TX_ID", "A.WAREH_HLDN_TX_ID");
                map.put("PROD_ID", "A.PROD_ID");
                map.put("PROD_CODE", "C.PROD_CODE");
                map.put("PROD_NAME", "D.PROD_NAME");
                map.put("COLOR_ID", "C.COLOR_ID");
                map.put("EDITION", "C.EDITION");
                map.put("SPEC_ID", "C.SPEC_ID");
                map.put("FSCL_DATE", "A.FSCL_DATE");
                map.put("TX_TIME", "A.TX_TIME");
                map.put("TX_DATE", "$DATEVALUE$(A.TX_TIME)");
                map.put("TX_QTY", "A.TX_QTY");
                map.put("QTY_HLDN", "A.QTY_HLDN");
                map.put("DOC_TYPE", "A.DOC_TYPE");
                map.put("DOC_UNIT_ID", "A.DOC_UNIT_ID");
                map.put("DOC_UNIT_CODE", "E.UNIT_CODE");
                map.put("DOC_UNIT_NAME", "E.UNIT_NAME");
                map.put("DOC_NUM", "A.DOC_NUM");
            }
            //准备SQL
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // The clause starts non-empty, so the warehouse filter below is always joined with
            // AND.
            StringBuffer where = new StringBuffer("Z.OWNER_ID = :OWNER_ID");
            //准备所有仓库condtion
            VariantHolder stockHolderList = new VariantHolder();
            VariantHolder warehouseList = new VariantHolder();
            SysUserPaHome sysUserHome = (WaiterFactory
            .getWaiter(SysUserPaHome.class));
            // The casts below take stockHolderList as a Boolean for all-warehouse access and
            // warehouseList as a BigDecimal[] of permitted ids. A false result is rethrown with
            // the message examine set, which routes it to the catch.
            boolean success = sysUserHome.examine(null,"WAREHOUSE_HOLDEN_TRANSACTION_VIEW",stockHolderList,warehouseList,messageHolder);
            if (!success)
            {
            	throw new Exception(messageHolder.value);
            }
            // Unboxing throws if examine left this value null, and that also ends in the catch.
            boolean isAllStock = (Boolean)stockHolderList.value;
            if (!isAllStock )
            {
            	BigDecimal[] ids = (BigDecimal[])warehouseList.value;
            	if (where.length() > 0)
            	{
            		where.append(" AND ");
            	}
            	where.append("(A.WAREH_ID IN (");
            	// Example: ids 3, 7 and 12 give Z.OWNER_ID = :OWNER_ID AND (A.WAREH_ID IN
            	// (3,7,12)); a comma precedes every id but the first.
            	for (int i = 0 ; i < ids.length ; i++)
            	{
            		if (i > 0)
            		{
            			where.append(",");
            		}
            		where.append(ids[i]);
            	}
            	where.append("))");
            }
            // The base query, the built WHERE text and the caller's criteria, resolved through
            // map, go into ns. WAREH_HLDN_TX_ID and two empty strings are passed as the other
            // arguments.
            ProvideHelper.composeSql(ns,
            LIST_SQL,
            where.toString(),
            "",
            "",
            "WAREH_HLDN_TX_ID",
            criteria,
            map);
            // This is bound after composeSql has placed the SQL holding :OWNER_ID into ns. The
            // value is read from the current session context's OWNER_ID topic.
            ns.setBigDecimal("OWNER_ID", (BigDecimal)WaiterFactory.
    				getSession().getContext().getTopic("OWNER_ID"));
            ResultSet sqlrs = ns.executeQuery();
            RecordSetHelper.loadFromResultSet(sqlrs, rs);
            return true;
        } catch (Exception e) {
            // Permission failures, cast errors and query errors all end here, formatted into
            // messageHolder for the caller.
            ExceptionFormat.format(e, messageHolder);
            return false;
        }
    }
}
