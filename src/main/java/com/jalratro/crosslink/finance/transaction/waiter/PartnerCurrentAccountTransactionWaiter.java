/*
 * Lists current account transactions kept by other units in which the session owner is the counter
 * unit: the same CA_TX rows, seen from the partner side. The select list swaps the roles, showing
 * B.CA_UNIT_ID as UNIT_ID and the keeping unit A.UNIT_ID as CA_UNIT_ID. The filter map follows
 * that swap, so filters in claim match the output columns. Permission is checked through examine,
 * which may narrow the keeping units, and the owner ID is bound to CA_UNIT_ID before the query
 * runs. Any exception returns false with the formatted error in message.
 */
package com.jalratro.crosslink.finance.transaction.waiter;

import com.jalratro.crosslink.finance.transaction.homeintf.PartnerCurrentAccountTransactionHome;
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

public class PartnerCurrentAccountTransactionWaiter implements PartnerCurrentAccountTransactionHome {

    public boolean list(Object claim, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
        try {

            SysUserPaHome user = WaiterFactory.getWaiter(SysUserPaHome.class);

            // examine puts a Boolean in existenceHolder and a BigDecimal array in unitIdsHolder;
            // the array is read only when that Boolean is false.
            VariantHolder existenceHolder = new VariantHolder();
            VariantHolder unitIdsHolder = new VariantHolder();

            if (!user.examine(null, "PARTNER_CURRENT_ACCOUNT_TRANSACTION_VIEW", existenceHolder, unitIdsHolder, message)) {
                throw new Exception(message.value);
            }

            String whereClause = "B.CA_UNIT_ID = :CA_UNIT_ID";

            // A limited grant restricts the keeping unit A.UNIT_ID, not the counter unit. For
            // example, IDs 4 and 9 append AND (A.UNIT_ID IN (4,9)).
            if (!(Boolean) existenceHolder.value) {

                BigDecimal[] caUnitIds = (BigDecimal[]) unitIdsHolder.value;

                StringBuffer pred = new StringBuffer();

                for (int i = 0; i < caUnitIds.length; i++) {
                    if (i > 0) {
                        pred.append(",");
                    }
                    pred.append(caUnitIds[i]);
                }

                whereClause += " AND (A.UNIT_ID IN (" + pred + "))";
            }

            HashMap<String, String> columnFilterMap = new HashMap<String, String>();

            // UNIT_ID and CA_UNIT_ID map crosswise to B.CA_UNIT_ID and A.UNIT_ID, matching the
            // aliases in the select list below.
            columnFilterMap.put("UNIT_ID", "B.CA_UNIT_ID");
            columnFilterMap.put("FSCL_DATE", "A.FSCL_DATE");
            columnFilterMap.put("TX_TIME", "A.TX_TIME");
            columnFilterMap.put("CA_ID", "A.CA_ID");
            columnFilterMap.put("CA_UNIT_ID", "A.UNIT_ID");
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

            // C supplies the keeping unit's name, and the SYS_UNIT_OWNER row with OWNER_ID =
            // B.CA_UNIT_ID and UNIT_ID = B.UNIT_ID supplies the number the session owner gives
            // that unit. The inner joins drop rows lacking either.
            ProvideHelper.composeSql(ns,
                    "SELECT B.CA_UNIT_ID AS UNIT_ID, A.CA_TX_ID, A.FSCL_DATE, A.TX_TIME, A.CA_ID, A.UNIT_ID AS CA_UNIT_ID, D.UNIT_NUM AS CA_UNIT_NUM, C.UNIT_NAME AS CA_UNIT_NAME, A.DOC_TYPE, A.DOC_UNIT_ID, A.DOC_NUM, A.CA_TX_TYPE, A.CA_TX_KIND, A.CA_VAL_FORM, A.IS_MEMO, A.DB_VAL, A.CR_VAL, A.REMARKS FROM (((CA_TX A  INNER JOIN CA B ON (A.UNIT_ID = B.UNIT_ID AND A.CA_ID = B.CA_ID)) INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER D ON (B.CA_UNIT_ID = D.OWNER_ID AND B.UNIT_ID = D.UNIT_ID)) ",
                    whereClause, "", "", "A.UNIT_ID, A.FSCL_DATE", claim, columnFilterMap);
            // The owner ID is read from the session here, and this binding fills the :CA_UNIT_ID
            // placeholder of the fixed where clause.
            ns.setBigDecimal("CA_UNIT_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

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
