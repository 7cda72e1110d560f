/*
 * Looks up purchase return rates for an owner. get resolves one rate for a vendor, product class
 * and type, while list returns the rate grid for the session owner after a permission check. Both
 * build the same joined query, where a product-level rate overrides an agreement-level rate, which
 * in turn overrides the agreement's default. Each method runs on TxUnit's current connection and
 * returns false, with text placed in message, if any step throws; otherwise it returns true.
 */
package com.jalratro.crosslink.purchase.returnable.waiter;

import com.jalratro.crosslink.purchase.returnable.homeintf.PurchaseRtRateHome;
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
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

public class PurchaseRtRateWaiter implements PurchaseRtRateHome {

    /**
     * 获取退货率
     */
    @Override
    public boolean get(BigDecimal ownerId, BigDecimal venderId, String pscType, BigDecimal prodclsId, VariantHolder<BigDecimal> returnRate, VariantHolder<String> message) throws RemoteException {
        // A null owner falls back to the OWNER_ID topic of the current session context, so callers
        // running inside a session may omit it.
        if (ownerId == null) {
            ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        }
        try {
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // The inner query pairs every agreement row with every product class. Joins then
            // attach the vendor name, the owner's number for that vendor, a product rate, and an
            // agreement rate whose category is "*" or the product's own. RTNA_RATE takes D, else
            // E, else the default: with no product rate, an agreement rate of 0.05 and a default
            // of 0.10, it yields 0.05.
            ns.prepare(" SELECT A.VENDER_ID, C.UNIT_NUM AS VENDER_NUM, B.UNIT_NAME AS VENDER_NAME,"
                    + " A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, E.PSC_TYPE, "
                    + "A.DFLT_RTNA_RATE AS DFLT_RTNA_RATE, E.RTNA_RATE AS PSA_RTNA_RATE, "
                    + "D.RTNA_RATE AS PROD_RTNA_RATE, "
                    + "$IIF$(D.RTNA_RATE IS NULL, $IIF$(E.RTNA_RATE IS NULL, "
                    + "A.DFLT_RTNA_RATE, E.RTNA_RATE),  D.RTNA_RATE) AS RTNA_RATE "
                    + "FROM (((( "
                    + "SELECT A.DFLT_DISC_RATE, A.VENDER_ID, A.VENDEE_ID, B.PROD_CLS_ID,  B.PROD_CAT_ID, A.PSA_CTLR, B.PROD_CLS_CODE, B.PROD_NAME, A.DFLT_RTNA_RATE "
                    + " FROM PSA A, PROD_CLS B "
                    + ") "
                    + "A LEFT OUTER JOIN SYS_UNIT B ON (A.VENDER_ID = B.UNIT_ID)) "
                    + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.VENDER_ID = C.UNIT_ID AND A.VENDEE_ID = C.OWNER_ID)) "
                    + "LEFT OUTER JOIN PROD_RTR D ON (A.VENDEE_ID = D.VENDEE_ID AND A.VENDER_ID = D.VENDER_ID AND A.PSA_CTLR = D.PSA_CTLR AND A.PROD_CLS_ID = D.PROD_CLS_ID)) "
                    + "LEFT OUTER JOIN PSA_RTR E ON (A.VENDEE_ID = E.VENDEE_ID AND A.VENDER_ID = E.VENDER_ID AND A.PSA_CTLR = E.PSA_CTLR "
                    + " AND E.PSC_TYPE = :PSC_TYPE AND (E.PROD_CAT_ID = :GLOBAL_STRING_ID OR A.PROD_CAT_ID = E.PROD_CAT_ID)) "
                    + "WHERE A.VENDER_ID = :VENDER_ID AND A.VENDEE_ID = :VENDEE_ID AND A.PSA_CTLR = :PSA_CTLR AND A.PROD_CLS_ID = :PROD_CLS_ID "
                    + "ORDER BY $IIF$(E.PROD_CAT_ID = :GLOBAL_STRING_ID, 1, 0)"
            );
            ns.setBigDecimal("VENDER_ID", venderId);
            ns.setBigDecimal("VENDEE_ID", ownerId);
            // "*" marks a PSA_RTR row that applies to any category; this one binding serves both
            // places that name GLOBAL_STRING_ID.
            ns.setString("GLOBAL_STRING_ID", "*");
            // Only agreement rows whose PSA_CTLR is "R" are considered; list applies no such
            // filter.
            ns.setString("PSA_CTLR", "R");
            ns.setBigDecimal("PROD_CLS_ID", prodclsId);
            // pscType takes part only in the PSA_RTR join, so it decides which agreement rate can
            // apply, not whether a row is returned.
            ns.setString("PSC_TYPE", pscType);
            ResultSet resultset = ns.executeQuery();
            // Only the first row is read. A "*" row and a category-specific row can both match,
            // so the category-specific row is ordered first.
            if (resultset.next()) {
                returnRate.value = resultset.getBigDecimal("RTNA_RATE");
                // A row where all three rates are null still yields zero, not null.
                if (returnRate.value == null) {
                    returnRate.value = BigDecimal.ZERO;
                }
            } else {
                // When no agreement or product class matches, the rate is also zero and the result
                // is still true, so callers cannot tell a missing setup from a zero rate.
                returnRate.value = BigDecimal.ZERO;
            }
            resultset.close();
            ns.close();
            return true;
        } catch (Exception ex) {
            // If close or any earlier step throws, the method returns false, and returnRate may
            // keep whatever value it held.
            ExceptionFormat.format(ex, message);
            return false;
        }
    }

    /**
     * 查找退货率数据
     */
    @Override
    public boolean list(Object pattern, VariantHolder<Object> reultset, VariantHolder<String> message) throws RemoteException {
        // Unlike get, the owner always comes from the session; no parameter can override it.
        BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
        // The caller must place a RecordSet in the holder beforehand. This cast runs outside the
        // try, so any other type raises ClassCastException instead of returning false.
        RecordSet rows = (RecordSet) reultset.value;
        try {
            //权限检查
            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            // Global.UNKNOWN_ID is passed as the scope of the PURCHASE_RT_RATE_VIEW check; on
            // refusal, message.value supplies the text of the exception thrown next.
            if (!sysUserPaHome.validate(null, "PURCHASE_RT_RATE_VIEW", Global.UNKNOWN_ID, message)) {
                // Throwing routes the refusal through the common catch, so it returns false like
                // any other failure.
                throw new Exception(message.value);
            }
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // Pairs each output column name with the expression behind it and passes the map to
            // composeSql along with pattern; keep it in step with the SELECT list, including the
            // RTNA_RATE fallback.
            HashMap fieldMap = new HashMap();
            fieldMap.put("VENDER_ID", "A.VENDER_ID");
            fieldMap.put("VENDER_NUM", "C.UNIT_NUM");
            fieldMap.put("VENDER_NAME", "B.UNIT_NAME");
            fieldMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
            fieldMap.put("PROD_CLS_CODE", "A.PROD_CLS_CODE");
            fieldMap.put("PROD_NAME", "A.PROD_NAME");
            fieldMap.put("PSC_TYPE", "E.PSC_TYPE");
            fieldMap.put("DFLT_RTNA_RATE", "A.DFLT_RTNA_RATE");
            fieldMap.put("PSA_RTNA_RATE", "E.RTNA_RATE");
            fieldMap.put("PROD_RTNA_RATE", "D.RTNA_RATE");
            fieldMap.put("RTNA_RATE", "$IIF$(D.RTNA_RATE IS NULL, $IIF$(E.RTNA_RATE IS NULL, "
                    + "A.DFLT_RTNA_RATE, E.RTNA_RATE), D.RTNA_RATE)");
            // The joins match those in get, but the PSA_RTR join has no PSC_TYPE filter and the
            // base rows have no PSA_CTLR filter. As a result, one product can appear once per
            // matching agreement-rate row and once per controller value. Only A.VENDEE_ID =
            // :VENDEE_ID is fixed here; any further conditions depend on pattern.
            ProvideHelper.composeSql(ns,
                    " SELECT A.VENDER_ID, C.UNIT_NUM AS VENDER_NUM, B.UNIT_NAME AS VENDER_NAME,"
                    + " A.PROD_CLS_ID, A.PROD_CLS_CODE, A.PROD_NAME, E.PSC_TYPE, "
                    + "A.DFLT_RTNA_RATE AS DFLT_RTNA_RATE, E.RTNA_RATE AS PSA_RTNA_RATE, "
                    + "D.RTNA_RATE AS PROD_RTNA_RATE, "
                    + "$IIF$(D.RTNA_RATE IS NULL, $IIF$(E.RTNA_RATE IS NULL, "
                    + "A.DFLT_RTNA_RATE, E.RTNA_RATE),  D.RTNA_RATE) AS RTNA_RATE "
                    + "FROM ((((( "
                    + "SELECT A.DFLT_DISC_RATE, A.VENDER_ID, A.VENDEE_ID, B.PROD_CLS_ID,  B.PROD_CAT_ID, A.PSA_CTLR, B.PROD_CLS_CODE, B.PROD_NAME, A.DFLT_RTNA_RATE "
                    + " FROM PSA A, PROD_CLS B "
                    + ") "
                    + "A LEFT OUTER JOIN SYS_UNIT B ON (A.VENDER_ID = B.UNIT_ID)) "
                    + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (A.VENDER_ID = C.UNIT_ID AND A.VENDEE_ID = C.OWNER_ID)) "
                    + "LEFT OUTER JOIN PROD_RTR D ON (A.VENDEE_ID = D.VENDEE_ID AND A.VENDER_ID = D.VENDER_ID AND A.PSA_CTLR = D.PSA_CTLR AND A.PROD_CLS_ID = D.PROD_CLS_ID)) "
                    + "LEFT OUTER JOIN PSA_RTR E ON (A.VENDEE_ID = E.VENDEE_ID AND A.VENDER_ID = E.VENDER_ID AND A.PSA_CTLR = E.PSA_CTLR "
                    + "AND  (E.PROD_CAT_ID = :GLOBAL_STRING_ID OR A.PROD_CAT_ID = E.PROD_CAT_ID)))"
                    ,
                    "A.VENDEE_ID = :VENDEE_ID", "",
                    "", "A.VENDER_ID",
                    pattern, fieldMap);
            // Parameters are bound after composeSql has built the statement, and "*" again admits
            // agreement rates for any category.
            ns.setBigDecimal("VENDEE_ID", ownerId);
            ns.setString("GLOBAL_STRING_ID", "*");
            // Rows are loaded into the caller's RecordSet, so results come back through the object
            // already held in reultset, not through a new value.
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rows);
            ns.close();
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            return false;
        }
    }
}
