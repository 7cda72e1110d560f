/*
 * Lists SC_TX rows for the session's unit into a caller-supplied record set, adding shop number,
 * shop name, currency code and currency name. The list method first checks that RETAIL.TRANSACTION
 * is enabled and then asks SysUserPaHome.examine for the SHOP_CASH_TRANSACTION_VIEW scope. Unless
 * every owner is allowed, it limits rows to shops among the returned owner IDs.
 * ProvideHelper.composeSql joins the fixed select, this filter and the caller's criteria with a
 * fixed ordering. Any failure is written into errorHolder and reported by returning false.
 */
package com.jalratro.crosslink.retail.transaction.waiter;

import com.jalratro.crosslink.retail.transaction.homeintf.ShopCashTransactionHome;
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
import java.util.HashMap;

public class ShopCashTransactionWaiter implements ShopCashTransactionHome {

    /**
     * Shop number comes from SYS_UNIT_OWNER through the shop's owner, shop name from SYS_UNIT, and
     * currency code and name from CURR_TYPE; outer joins keep a transaction even when a lookup row
     * is missing.
     */
    private static final String baseSelect = "SELECT A.UNIT_ID, A.SC_TX_ID, A.FSCL_DATE, A.TX_TIME, A.SHOP_ID, B.UNIT_NUM AS SHOP_NUM, C.UNIT_NAME AS SHOP_NAME, A.CURR_ID, D.CURR_CODE, D.CURR_NAME, A.DOC_TYPE, A.DOC_UNIT_ID, A.DOC_NUM, A.RCV_VAL, A.PAY_VAL, A.BALANCE, A.REMARKS FROM ((((SC_TX A "
            + " LEFT OUTER JOIN SHOP E ON(A.SHOP_ID = E.SHOP_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER B ON (E.SHOP_ID = B.UNIT_ID AND E.OWNER_ID = B.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT C ON(A.SHOP_ID = C.UNIT_ID)) LEFT OUTER JOIN CURR_TYPE D ON (A.CURR_ID = D.CURR_ID)) ";

    @Override
    public boolean list(Object criteria, VariantHolder<Object> recordSetHolder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            AttributeJudger.checkEnabled("RETAIL.TRANSACTION");

            // Maps result column names to qualified SQL expressions; composeSql receives it
            // together with the caller's criteria.
            HashMap columnMap = new HashMap();
            columnMap.put("UNIT_ID", "A.UNIT_ID");
            columnMap.put("SC_TX_ID", "A.SC_TX_ID");
            columnMap.put("FSCL_DATE", "A.FSCL_DATE");
            columnMap.put("TX_TIME", "A.TX_TIME");
            columnMap.put("SHOP_ID", "A.SHOP_ID");
            columnMap.put("SHOP_NUM", "B.UNIT_NUM");
            columnMap.put("SHOP_NAME", "C.UNIT_NAME");
            columnMap.put("CURR_ID", "A.CURR_ID");
            columnMap.put("CURR_CODE", "D.CURR_CODE");
            columnMap.put("CURR_NAME", "D.CURR_NAME");
            columnMap.put("DOC_TYPE", "A.DOC_TYPE");
            columnMap.put("DOC_UNIT_ID", "A.DOC_UNIT_ID");
            columnMap.put("DOC_NUM", "A.DOC_NUM");
            columnMap.put("RCV_VAL", "A.RCV_VAL");
            columnMap.put("PAY_VAL", "A.PAY_VAL");
            columnMap.put("BALANCE", "A.BALANCE");
            columnMap.put("REMARKS", "A.REMARKS");

            // The caller must pass a RecordSet in recordSetHolder, because the rows are loaded
            // into that object.
            RecordSet recordSet = (RecordSet) recordSetHolder.value;
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());
            VariantHolder all = new VariantHolder();
            VariantHolder specificOwnerIds = new VariantHolder();

            // 检查照管业主
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).examine(null,
                    "SHOP_CASH_TRANSACTION_VIEW", all, specificOwnerIds,
                    errorHolder)) {
                // examine reports its failure through errorHolder; rethrowing sends that text
                // through the catch block, so the method returns false.
                throw new Exception(errorHolder.value);
            }
            // Every query is limited to the session's OWNER_ID, which is bound to :UNIT_ID further
            // down.
            StringBuffer filterPart = new StringBuffer("A.UNIT_ID = :UNIT_ID");
            // When all is false, shops are limited to the returned owner IDs; for example, IDs 3
            // and 7 append AND (A.SHOP_ID IN (3,7)).
            if (!((Boolean) all.value).booleanValue()) {
                BigDecimal[] ownerIds = (BigDecimal[]) specificOwnerIds.value;
                if (filterPart.length() > 0) {
                    filterPart.append(" AND ");
                }

                // 添加门店限定(语句)
                StringBuffer ownerIdString = new StringBuffer();
                for (int i = 0; i < ownerIds.length; i++) {
                    if (i > 0)
                        ownerIdString.append(",");
                    ownerIdString.append(ownerIds[i]);
                }
                filterPart.append("(");
                filterPart.append("A.SHOP_ID IN (");
                filterPart.append(ownerIdString + ")");
                filterPart.append(")");
            }

            // Results are ordered by shop number and then by fiscal date.
            ProvideHelper.composeSql(statement, baseSelect, filterPart
                    .toString(), "", "", "B.UNIT_NUM, A.FSCL_DATE", criteria, columnMap);

            statement.setBigDecimal("UNIT_ID", (BigDecimal) (WaiterFactory
                    .getSession().getContext().getTopic("OWNER_ID")));
            RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                    recordSet);
            statement.close();

            return true;
        } catch (Exception e) {
            // The exception text is placed in errorHolder, so callers must check the boolean
            // result.
            ExceptionFormat.format(e, errorHolder);
        }
        return false;
    }
}
