/*
 * Lists per-UID retail price history from UTP_H joined to PRODUCT and PROD_CLS, restricted to the
 * session owner's rows. list first checks the PRICING.UID-RETAIL attribute, then the
 * UID_RETAIL_PRICE_HISTORY_VIEW permission. It then hands the fixed owner filter, the caller's
 * criteria and a field map to ProvideHelper.composeSql, binds the owner id and loads the rows into
 * the caller's RecordSet.
 */
package com.jalratro.crosslink.pricing.retail.waiter;

import com.jalratro.crosslink.pricing.retail.homeintf.UIDRetailPriceHistoryHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.HashMap;

public class UIDRetailPriceHistoryWaiter implements UIDRetailPriceHistoryHome {
    /**
     * PROD_NAME and PROD_CLS_CODE come from the product class, reached through PRODUCT.PROD_CLS_ID
     * rather than from UTP_H directly.
     */
    private final static String UID_PRICE_HISTORY_SQL =
        "SELECT A.RETAILER_ID, A.TP_TYPE, A.PROD_UID, " +
               "A.PROD_ID, B.PROD_CODE, C.PROD_CLS_CODE, C.PROD_NAME, " +
               "A.UTN_NUM, A.PRC_OPR, A.EXEC_TIME, " +
               "A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, " +
               "A.SPEC_OFR, A.EXPD_DATE " +
        "FROM ((UTP_H A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)" +
             ") INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))";

    /**
     * Returns true with rows loaded, or false with errMesg set. Errors from the attribute check,
     * the permission check or the query are all caught.
     */
    @Override
	public boolean list(Object criteria,
            VariantHolder<Object> rst,
            VariantHolder<String> errMesg) {
        try {
            /* Check if UID feature is enabled */
            AttributeJudger.checkEnabled("PRICING.UID-RETAIL");

            // Maps the field names used in criteria to the aliased columns of
            // UID_PRICE_HISTORY_SQL.
            HashMap dataMD = new HashMap();
            dataMD.put("RETAILER_ID", "A.RETAILER_ID");
            dataMD.put("TP_TYPE", "A.TP_TYPE");
            dataMD.put("PROD_UID", "A.PROD_UID");
            dataMD.put("PROD_ID", "A.PROD_ID");
            dataMD.put("PROD_CODE", "B.PROD_CODE");
            dataMD.put("PROD_CLS_CODE", "C.PROD_CLS_CODE");
            dataMD.put("PROD_NAME", "C.PROD_NAME");
            dataMD.put("UTN_NUM", "A.UTN_NUM");
            dataMD.put("PRC_OPR", "A.PRC_OPR");
            dataMD.put("EXEC_TIME", "A.EXEC_TIME");
            dataMD.put("UNIT_PRICE", "A.UNIT_PRICE");
            dataMD.put("DISC_RATE", "A.DISC_RATE");
            dataMD.put("FNL_PRICE", "A.FNL_PRICE");
            dataMD.put("SPEC_OFR", "A.SPEC_OFR");
            dataMD.put("EXPD_DATE", "A.EXPD_DATE");

            // rst.value must already hold a RecordSet for the rows to be loaded into.
            RecordSet rs = (RecordSet)rst.value;
            BigDecimal retailerId = (BigDecimal)WaiterFactory.getSession().getContext().
               getTopic("OWNER_ID");
            // The access and unit holders are discarded. Only pass or fail matters here, and no
            // per-unit restriction is applied.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                        .examine(null, "UID_RETAIL_PRICE_HISTORY_VIEW",
                                 new VariantHolder(), new VariantHolder(), errMesg)) {
                throw new Exception(errMesg.value);
            }

            Connection conn = TxUnit.getConnection();
            NamedStatement stmt = new NamedStatement(conn);

           /* Execute Query statement */
            ProvideHelper.composeSql(stmt,
                                     UIDRetailPriceHistoryWaiter.UID_PRICE_HISTORY_SQL,
                                     "A.RETAILER_ID = :RETAILER_ID",
                                     "", "",
                                     "",
                                     "A.TP_TYPE, A.PROD_UID, A.UTN_NUM",
                                     criteria,
                                     dataMD);

            /* Set actual values */
            stmt.setBigDecimal("RETAILER_ID", retailerId);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
            stmt.close();
            return true;
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, errMesg);
            return false;
        }
    }

}
