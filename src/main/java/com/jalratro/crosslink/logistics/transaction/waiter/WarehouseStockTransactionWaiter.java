/*
 * Lists warehouse stock transaction rows, with on-hand quantity and source document details, for
 * the session's owner into a caller-supplied record set. The single list method maps result column
 * names to SQL expressions and starts a WHERE clause on the session owner. It then asks the
 * SysUserPaHome waiter, under the WAREHOUSE_STOCK_TRANSACTION_VIEW key, which warehouses the user
 * may see, and limits the clause to those ids unless all are allowed. ProvideHelper joins the base
 * query, the clause and the caller's criteria into a named statement. The owner id is then bound,
 * the query runs, and the rows are copied into the caller's record set; any failure yields false
 * plus a message.
 */
package com.jalratro.crosslink.logistics.transaction.waiter;

import com.jalratro.crosslink.logistics.transaction.homeintf.WarehouseStockTransactionHome;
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

public class WarehouseStockTransactionWaiter implements WarehouseStockTransactionHome {
    /**
     * The joins are LEFT OUTER, so a stock transaction is kept even when no STB row matches its
     * document unit and number; its SRC_DOC_* columns and the H unit code and name then come back
     * null. The owner test on Z in the WHERE clause still drops rows whose warehouse has no owner
     * record for the session owner.
     */
    private static final String LIST_SQL = "SELECT"
        + " A.WAREH_ID,"
        + " Z.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME,"
        + " A.WAREH_STK_TX_ID,"
        + " A.PROD_ID, C.PROD_CODE, D.PROD_NAME, C.COLOR_ID,"
        + " G.SRC_DOC_TYPE, G.SRC_DOC_UNIT_ID,"
        + " H.UNIT_CODE AS SRC_DOC_UNIT_CODE, H.UNIT_NAME AS SRC_DOC_UNIT_NAME,"
        + " G.SRC_DOC_NUM,"
        + " C.EDITION, C.SPEC_ID,"
        + " A.FSCL_DATE, A.TX_TIME, $DATEVALUE$(A.TX_TIME) AS TX_DATE,"
        + " A.TX_QTY, A.STK_ON_HAND,"
        + " A.DOC_TYPE, A.DOC_UNIT_ID, E.UNIT_CODE AS DOC_UNIT_CODE, E.UNIT_NAME AS DOC_UNIT_NAME, A.DOC_NUM"
        + " FROM ((((((((WAREH_STK_TX A"
        + " LEFT OUTER JOIN WAREH F ON (A.WAREH_ID = F.WAREH_ID))"
        + " LEFT OUTER JOIN SYS_UNIT_OWNER Z ON (F.WAREH_ID = Z.UNIT_ID AND F.OWNER_ID = Z.OWNER_ID))"
        + " LEFT OUTER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID))"
        + " LEFT OUTER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID))"
        + " LEFT OUTER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
        + " LEFT OUTER JOIN SYS_UNIT E ON (A.DOC_UNIT_ID = E.UNIT_ID))"
        + " LEFT OUTER JOIN STB G ON (A.DOC_UNIT_ID = G.UNIT_ID AND A.DOC_NUM = G.STB_NUM))"
        + " LEFT OUTER JOIN SYS_UNIT H ON (G.SRC_DOC_UNIT_ID = H.UNIT_ID))"
        + " ";
    
    @Override
    public boolean list(Object criteria, VariantHolder<Object> resultHolder, VariantHolder<String> msgHolder) throws RemoteException {
        try {
            RecordSet rs = (RecordSet)resultHolder.value;
            //准备数据映射
            HashMap map = new HashMap();
            {
                // Each key is a column name the caller's criteria can use, paired with the SQL
                // expression given to composeSql. The SRC_DOC_* entries point at the STB and H
                // joins, so filtering on them relies on those joins in LIST_SQL.
                map.put("WAREH_ID", "A.WAREH_ID");
                map.put("WAREH_NUM", "Z.UNIT_NUM");
                map.put("WAREH_NAME", "B.UNIT_NAME");
                map.put("WAREH_STK_TX_ID", "A.WAREH_STK_TX_ID");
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
                map.put("STK_ON_HAND", "A.STK_ON_HAND");
                map.put("DOC_TYPE", "A.DOC_TYPE");
                map.put("DOC_UNIT_ID", "A.DOC_UNIT_ID");
                map.put("DOC_UNIT_CODE", "E.UNIT_CODE");
                map.put("DOC_UNIT_NAME", "E.UNIT_NAME");
                map.put("DOC_NUM", "A.DOC_NUM");
                map.put("SRC_DOC_TYPE", "G.SRC_DOC_TYPE");
                map.put("SRC_DOC_UNIT_ID", "G.SRC_DOC_UNIT_ID");
                map.put("SRC_DOC_NUM", "G.SRC_DOC_NUM");
                map.put("SRC_DOC_UNIT_CODE", "H.UNIT_CODE");
                map.put("SRC_DOC_UNIT_NAME", "H.UNIT_NAME");
            }
            //准备SQL
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // The owner condition is always present, so any warehouse restriction is appended
            // after AND. :OWNER_ID is a named parameter, set only after the statement is composed.
            StringBuffer where = new StringBuffer("Z.OWNER_ID = :OWNER_ID");
            //准备所有仓库condtion
            VariantHolder stockHolderList = new VariantHolder();
            VariantHolder warehouseList = new VariantHolder();
            SysUserPaHome sysUserHome = (WaiterFactory
    		.getWaiter(SysUserPaHome.class));
            // A false result is turned into an exception carrying the message examine wrote. That
            // makes the catch return false without querying.
            boolean success = sysUserHome.examine(null,"WAREHOUSE_STOCK_TRANSACTION_VIEW",stockHolderList,warehouseList,msgHolder);
            if (!success)
            {
            	throw new Exception(msgHolder.value);
            }
            // A null Boolean here throws on unboxing and is reported like any other failure.
            boolean isAllStock = (Boolean)stockHolderList.value;
            if (!isAllStock )
            {
            	BigDecimal[] ids = (BigDecimal[])warehouseList.value;
            	if (where.length() > 0)
            	{
            		where.append(" AND ");
            	}
            	where.append("(A.WAREH_ID IN (");
            	// Example: permitted ids 5 and 9 append (A.WAREH_ID IN (5,9)).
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
            // WAREH_STK_TX_ID is passed with the two empty strings as the helper's remaining
            // arguments. map lets the criteria's column names resolve to the expressions above.
            ProvideHelper.composeSql(ns,
            LIST_SQL,
            where.toString(),
            "",
            "",
            "WAREH_STK_TX_ID",
            criteria,
            map);
            // The owner id comes from the session context's OWNER_ID topic and fills the :OWNER_ID
            // name in the composed SQL.
            ns.setBigDecimal("OWNER_ID", (BigDecimal)WaiterFactory.
    				getSession().getContext().getTopic("OWNER_ID"));
            ResultSet sqlrs = ns.executeQuery();
            RecordSetHelper.loadFromResultSet(sqlrs, rs);
            return true;
        } catch (Exception e) {
            // Errors are not rethrown. The formatted text goes into msgHolder and the false return
            // tells the caller to read it.
            ExceptionFormat.format(e, msgHolder);
            return false;
        }
    }
    
}
