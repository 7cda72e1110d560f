/*
 * Lists current account transactions of the session owner's unit, each joined to its account, the
 * counter unit's name and the number that unit carries under the owner. list asks the permission
 * service, through examine, whether the user may see every counter unit; if not, the returned unit
 * IDs narrow the where clause. The owner ID is bound as a named parameter, the caller's filter
 * conditions are merged with the fixed clause, and the rows fill the caller's record set. Any
 * exception returns false with the formatted error in message.
 */
package com.jalratro.crosslink.finance.transaction.waiter;

import com.jalratro.crosslink.finance.transaction.homeintf.CurrentAccountTransactionHome;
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

public class CurrentAccountTransactionWaiter implements CurrentAccountTransactionHome {

    public boolean list(Object claim, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
        try {

            BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

            SysUserPaHome user = WaiterFactory.getWaiter(SysUserPaHome.class);

            // examine fills this holder with a Boolean saying whether access covers all counter
            // units, and the next holder with a BigDecimal array of permitted counter unit IDs,
            // which is read only when that Boolean is false.
            VariantHolder existenceHolder = new VariantHolder();

            VariantHolder caUnitIdsHolder = new VariantHolder();

            if (!user.examine(null, "CURRENT_ACCOUNT_TRANSACTION_VIEW", existenceHolder, caUnitIdsHolder, message)) {
                throw new Exception(message.value);
            }

            // UNIT_ID is a named parameter here; it is bound to the owner ID after composeSql has
            // received this clause.
            String whereClause = "A.UNIT_ID = :UNIT_ID";

            // Only a limited grant adds the IN list. For example, IDs 3 and 7 give pred "3,7" and
            // append AND (B.CA_UNIT_ID IN (3,7)).
            if (!(Boolean) existenceHolder.value) {

                BigDecimal[] caUnitIds = (BigDecimal[]) caUnitIdsHolder.value;

                StringBuffer pred = new StringBuffer();

                for (int i = 0; i < caUnitIds.length; i++) {
                    if (i > 0) {
                        pred.append(",");
                    }
                    pred.append(caUnitIds[i]);
                }

                whereClause += " AND (B.CA_UNIT_ID IN (" + pred + "))";
            }

            // Keys are result column names and values are source columns. CA_UNIT_NUM and
            // CA_UNIT_NAME resolve to the joined SYS_UNIT_OWNER and SYS_UNIT columns because they
            // are only aliases in the select list.
            HashMap<String, String> columnFilterMap = new HashMap<String, String>();

            columnFilterMap.put("UNIT_ID", "A.UNIT_ID");
            columnFilterMap.put("CA_UNIT_NUM", "D.UNIT_NUM");
            columnFilterMap.put("FSCL_DATE", "A.FSCL_DATE");
            columnFilterMap.put("TX_TIME", "A.TX_TIME");
            columnFilterMap.put("CA_ID", "A.CA_ID");
            columnFilterMap.put("CA_UNIT_NUM", "D.UNIT_NUM");
            columnFilterMap.put("CA_UNIT_NAME", "C.UNIT_NAME ");
            columnFilterMap.put("DOC_TYPE", "A.DOC_TYPE");
            columnFilterMap.put("DOC_UNIT_ID", "A.DOC_UNIT_ID");
            columnFilterMap.put("DOC_NUM", "A.DOC_NUM");
            columnFilterMap.put("CA_TX_TYPE", "A.CA_TX_TYPE");
            columnFilterMap.put("CA_TX_KIND", "A.CA_TX_KIND");
            columnFilterMap.put("CA_VAL_FORM", "A.CA_VAL_FORM");
            columnFilterMap.put("IS_MEMO", "A.IS_MEMO");
            columnFilterMap.put("DB_VAL", "A.DB_VAL");
            columnFilterMap.put("CR_VAL", "A.CR_VAL");
            columnFilterMap.put("REMARKS", "A.REMARKS");

            RecordSet recordSet = (RecordSet)result.value;

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // The inner joins drop any transaction whose account, counter unit or owner-specific
            // unit number row is missing.
            ProvideHelper.composeSql(ns,
                    "SELECT A.UNIT_ID, A.CA_TX_ID, A.FSCL_DATE, A.TX_TIME, A.CA_ID, B.CA_UNIT_ID, D.UNIT_NUM AS CA_UNIT_NUM, C.UNIT_NAME AS CA_UNIT_NAME, A.DOC_TYPE, A.DOC_UNIT_ID,  A.DOC_NUM, A.CA_TX_TYPE, A.CA_TX_KIND, A.CA_VAL_FORM, A.IS_MEMO, A.DB_VAL, A.CR_VAL, A.REMARKS FROM (((CA_TX A  INNER JOIN CA B ON (A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID)) INNER JOIN SYS_UNIT C ON (B.CA_UNIT_ID = C.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER D ON (B.UNIT_ID = D.OWNER_ID AND B.CA_UNIT_ID = D.UNIT_ID)) ",
                    whereClause, "", "", "A.FSCL_DATE", claim, columnFilterMap);

            ns.setBigDecimal("UNIT_ID", ownerId);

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
