/*
 * Lists the sales contract lines that can be adjusted in a batch, and turns edited lines back into
 * new contracts. listSource picks one of three queries: product lines, every product against each
 * contract, or box lines when BXI is enabled. Each query covers only the session owner's effective
 * contracts whose progress is CK, and the rows fill the caller's RecordSet. execute groups the
 * input rows by SLC_NUM and copies each source header into a new header that points back to it. It
 * merges the rows into product and box lines with value, tax, deposit and guarantee money worked
 * out again, then adds each contract through SalesContractHome. The four record sets from
 * getStructure are shared by every contract and cleared after each add, and both methods report
 * failure by returning false with the text in message.
 */
package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.sales.config.homeintf.SlcTypeHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractBatchAdjustHome;
import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Each public method checks the SALES_CONTRACT_BATCH_ADJUST right through SysUserPaHome before
 * doing any work. Every exception raised inside the try becomes a false result with the formatted
 * text in message, so callers have to test the return value.
 */
public class SalesContractBatchAdjustWaiter implements
        SalesContractBatchAdjustHome {
    /**
     * Loaded once when the class initialises, from the bundle named by this class's package plus
     * ".Res"; execute reads MSG_UNKNOWN_PRODUCT_ASSEMBLE from it.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle
            .getBundle(SalesContractBatchAdjustWaiter.class.getPackage()
                    .getName()
                    + ".Res");

    // 查询调整来源合同
    public boolean listSource(Object criteria, Object parameter,
            VariantHolder<Object> recordSet, VariantHolder<String> message)
            throws RemoteException {
        // The whole body sits in one try, so a failed permission check, a bad cast of criteria or
        // recordSet, or a query error all end in the catch below.
        try {
            NamedStatement nstat = new NamedStatement(TxUnit.getConnection());
            // The caller supplies the target RecordSet in recordSet.value, and the rows are loaded
            // into that object; a null or wrongly typed value ends in the catch.
            RecordSet rsOut = (RecordSet) recordSet.value;
            String sql;
            String connector;
            String filter;
            String groupBy;
            String orderBy;
            String distinct;

            // OWNER_ID from the session context is the unit whose contracts are listed. It is
            // bound to :UNIT_ID in the non-BXI queries and written straight into the filter text
            // of the BXI query.
            BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");

            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // Listing checks the right against Global.UNKNOWN_ID, while execute checks it against
            // the owner unit. A false result already carries the reason in message, which is
            // rethrown so the catch formats it.
            if (!sysUserPaHome.validate(null,
                    "SALES_CONTRACT_BATCH_ADJUST", Global.UNKNOWN_ID, message)) {
                throw new Exception(message.value);
            }

            HashMap<String, ?> nsCriteria = (HashMap) criteria;
            // BXI_ENABLED and INCL_ALL_PROD arrive as boolean strings and are read through
            // BoolStr.
            boolean bxiEnabled = BoolStr.getBoolean((String) nsCriteria
                    .get("BXI_ENABLED"));
            boolean inclAllProd = BoolStr.getBoolean((String) nsCriteria
                    .get("INCL_ALL_PROD"));
            // ELIMINATE_THE_DELIVERED must be a Boolean object; if the key is missing, unboxing
            // the null throws and the method returns false.
            boolean eliminateDelivered = (Boolean) nsCriteria
                    .get("ELIMINATE_THE_DELIVERED");

            connector = "";
            filter = "";
            groupBy = "";
            orderBy = "";
            distinct = "";

            // Maps property names to qualified columns under the aliases of the query built below,
            // and is passed to ProvideHelper.composeSql together with parameter. When a query
            // changes its aliases, these entries have to follow them.
            HashMap propertyMap = new HashMap();
            // Without BXI, each row is a product line taken from PSC_DTL. With BXI (the else
            // branch), each row is a box line from PSC_BXI, identified by product class, colour,
            // edition and EGN_STR.
            if (!bxiEnabled) {
                propertyMap.put("UNIT_ID", "A.UNIT_ID");
                propertyMap.put("SLC_TYPE", "A.SLC_TYPE");
                propertyMap.put("PROD_ID", "C.PROD_ID");
                propertyMap.put("PROD_CODE", "D.PROD_CODE");
                propertyMap.put("PROD_CLS_ID", "E.PROD_CLS_ID");
                propertyMap.put("PROD_CLS_CODE", "E.PROD_CLS_CODE");
                propertyMap.put("PROD_NAME", "E.PROD_NAME");
                propertyMap.put("PROD_CAT_ID", "E.PROD_CAT_ID");
                propertyMap.put("BRAND_ID", "E.BRAND_ID");
                propertyMap.put("YEAR_VAL", "E.YEAR_VAL");
                propertyMap.put("COLOR_ID", "D.COLOR_ID");
                propertyMap.put("SPEC_ID", "D.SPEC_ID");
                propertyMap.put("EDITION", "D.EDITION");
                propertyMap.put("SPEC_GRP_ID", "E.SPEC_GRP_ID");
                propertyMap.put("QTY", "C.QTY");
                propertyMap.put("VENDEE_ID", "B.VENDEE_ID");
                propertyMap.put("VENDEE_NUM", "R.UNIT_NUM");
                propertyMap.put("VENDEE_NAME", "G.UNIT_NAME");
                propertyMap.put("EFFECTIVE", "B.EFFECTIVE");
                propertyMap.put("DOC_DATE", "B.DOC_DATE");
                propertyMap.put("BXI_ENABLED", "B.BXI_ENABLED");
                propertyMap.put("VDE_WAREH_ID", "B.VDE_WAREH_ID");
                propertyMap.put("VDE_WAREH_NUM", "X1.UNIT_NUM");
                propertyMap.put("VDE_WAREH_NAME", "Y1.UNIT_NAME");
                propertyMap.put("VDR_WAREH_ID", "B.VDR_WAREH_ID");
                propertyMap.put("VDR_WAREH_NUM", "X.UNIT_NUM");
                propertyMap.put("VDR_WAREH_NAME", "Y.UNIT_NAME");
                propertyMap.put("VAL", "C.VAL");

                // The cross join of contracts X with every PRODUCT Y lists every product against
                // every qualifying contract. PSC_DTL is left-joined, so products not on a contract
                // come back with null prices and with QTY, VAL, NEW_QTY and NEW_VAL of 0, as the
                // screen's new lines (loadProductRecord) start. The map is cleared because this
                // query exposes its columns through alias Z instead of A to E.
                if (inclAllProd) {
                    propertyMap.clear();

                    // Only these names are mapped for the all-products query; PROD_ID, PROD_CODE,
                    // QTY, VAL and the brand, year, spec and category columns have no entry here.
                    propertyMap.put("UNIT_ID", "Z.UNIT_ID");
                    propertyMap.put("SLC_NUM", "Z.SLC_NUM");
                    propertyMap.put("SLC_TYPE", "Z.SLC_TYPE");
                    propertyMap.put("VENDEE_ID", "Z.VENDEE_ID");
                    propertyMap.put("VENDEE_NUM", "Z.VENDEE_NUM");
                    propertyMap.put("VENDEE_NAME", "Z.VENDEE_NAME");
                    propertyMap.put("VDE_WAREH_ID", "Z.VDE_WAREH_ID");
                    propertyMap.put("VDE_WAREH_NUM", "Z.VDE_WAREH_NUM");
                    propertyMap.put("VDE_WAREH_NAME", "Z.VDE_WAREH_NAME");
                    propertyMap.put("BXI_ENABLED", "Z.BXI_ENABLED");
                    propertyMap.put("EFFECTIVE", "Z.EFFECTIVE");
                    propertyMap.put("VDR_WAREH_ID", "Z.VDR_WAREH_ID");
                    propertyMap.put("VDR_WAREH_NUM", "Z.VDR_WAREH_NUM");
                    propertyMap.put("VDR_WAREH_NAME", "Z.VDR_WAREH_NAME");

                    propertyMap.put("PROD_CLS_ID", "B1.PROD_CLS_ID");
                    propertyMap.put("PROD_CLS_CODE", "B1.PROD_CLS_CODE");
                    propertyMap.put("PROD_NAME", "B1.PROD_NAME");
                    propertyMap.put("DOC_DATE", "Z.DOC_DATE");

                    // The opening "FROM (((" is closed only by the two joins appended in the next
                    // statement, so the two strings form valid SQL only together. NEW_QTY and
                    // NEW_VAL start as copies of QTY and VAL, both read through the same
                    // null-to-zero $IIF$.
                    sql = "SELECT Z.UNIT_ID, "
                            + "Z.SLC_NUM, Z.PSC_NUM, Z.SLC_TYPE, Z.PSC_TYPE, "
                            + "Z.IS_CMS, Z.IS_SPOT, "
                            + "Z.VENDEE_ID, Z.VENDEE_NUM, Z.VENDEE_NAME, "
                            + "Z.VDE_WAREH_ID, Z.VDE_WAREH_NUM, Z.VDE_WAREH_NAME, "
                            + "Z.BXI_ENABLED, Z.EFFECTIVE, Z.DOC_DATE, "
                            + "Z.VDR_WAREH_ID, Z.VDR_WAREH_NUM, Z.VDR_WAREH_NAME, "
                            + "Z.PROD_ID, Z.PROD_CODE, Z.PROGRESS, Z.SUSPENDED, Z.CANCELLED, Z.IS_PU_ITMD, Z.IS_SL_ITMD,Z.IMPL_BY_INS, "
                            + "Z.PROD_CLS_ID, B1.PROD_CLS_CODE, B1.PROD_NAME, B1.QTY_DIGIT, "
                            + "Z.COLOR_ID, Z.EDITION, Z.SPEC_ID, "
                            + "A1.RTNA_RATE, A1.UNIT_PRICE, A1.DISC_RATE, A1.FNL_PRICE, A1.TAX_RATE, A1.MK_UNIT_PRICE, "
                            + "$IIF$(A1.QTY IS NULL, 0, A1.QTY) AS QTY, $IIF$(A1.VAL IS NULL, 0, A1.VAL) AS VAL, A1.DELIV_QTY, $IIF$(A1.QTY IS NULL, 0, A1.QTY) AS NEW_QTY, $IIF$(A1.VAL IS NULL, 0, A1.VAL) AS NEW_VAL, A1.REMARKS "
                            + "FROM (((SELECT X.UNIT_ID, "
                            + "X.SLC_NUM, X.PSC_NUM, X.SLC_TYPE, X.PSC_TYPE, "
                            + "X.IS_CMS, X.IS_SPOT, "
                            + "X.VENDEE_ID, X.VENDEE_NUM, X.VENDEE_NAME, "
                            + "X.VDE_WAREH_ID, X.VDE_WAREH_NUM, X.VDE_WAREH_NAME, "
                            + "X.BXI_ENABLED, X.EFFECTIVE, X.DOC_DATE, "
                            + "X.VDR_WAREH_ID, X.VDR_WAREH_NUM, X.VDR_WAREH_NAME, "
                            + "Y.PROD_ID, Y.PROD_CODE, Y.PROD_CLS_ID, Y.COLOR_ID, Y.EDITION, Y.SPEC_ID, "
                            + "X.PROGRESS, X.SUSPENDED, X.CANCELLED, X.IS_PU_ITMD, X.IS_SL_ITMD,X.IMPL_BY_INS "
                            + "FROM "
                            + "(SELECT A.UNIT_ID, "
                            + "A.SLC_NUM, B.PSC_NUM, A.SLC_TYPE, B.PSC_TYPE, "
                            + "B.IS_CMS, B.IS_SPOT, "
                            + "B.VENDEE_ID, D.UNIT_NUM AS VENDEE_NUM, C.UNIT_NAME AS VENDEE_NAME, "
                            + "B.DOC_DATE, B.BXI_ENABLED, B.EFFECTIVE, B.VDE_WAREH_ID, F.UNIT_NUM AS VDE_WAREH_NUM, E.UNIT_NAME AS VDE_WAREH_NAME, "
                            + "B.VDR_WAREH_ID, H.UNIT_NUM AS VDR_WAREH_NUM, G.UNIT_NAME AS VDR_WAREH_NAME, "
                            + "B.PROGRESS, A.SUSPENDED, B.CANCELLED, B.IS_PU_ITMD, B.IS_SL_ITMD, B.IMPL_BY_INS "
                            + "FROM (((((((SLC A INNER JOIN PSC B "
                            + "ON (A.PSC_NUM = B.PSC_NUM)) "
                            + "LEFT OUTER JOIN SYS_UNIT C ON (B.VENDEE_ID = C.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.VENDEE_ID = D.UNIT_ID AND B.VENDER_ID = D.OWNER_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT E ON (B.VDE_WAREH_ID = E.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (B.VDE_WAREH_ID = F.UNIT_ID AND B.VENDEE_ID = F.OWNER_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT G ON (B.VDR_WAREH_ID = G.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT_OWNER H ON (B.VDR_WAREH_ID = H.UNIT_ID AND B.VENDEE_ID = H.OWNER_ID))) X, PRODUCT Y) Z ";
                    // A1 matches on both PSC_NUM and PROD_ID, so only the contract's own detail
                    // rows for that product join. B1 supplies class code, name and QTY_DIGIT from
                    // the product's class.
                    sql += "LEFT OUTER JOIN PSC_DTL A1 ON (Z.PSC_NUM = A1.PSC_NUM AND Z.PROD_ID = A1.PROD_ID)) LEFT OUTER JOIN PROD_CLS B1 ON (Z.PROD_CLS_ID = B1.PROD_CLS_ID)) ";
                    // With eliminateDelivered, the remaining quantity A1.QTY minus DELIV_QTY (null
                    // counted as 0) must be positive: QTY 10 with DELIV_QTY 4 gives 6 and is kept.
                    // For a product with no PSC_DTL row A1.QTY is null, so the comparison is not
                    // true and that product row is dropped.
                    filter = "Z.UNIT_ID = :UNIT_ID "
                            + "AND Z.BXI_ENABLED = :BXI_ENABLED AND Z.EFFECTIVE = :EFFECTIVE  "
                            + "AND Z.PROGRESS = 'CK' AND Z.SUSPENDED = 'F' AND Z.CANCELLED = 'F' AND Z.IS_PU_ITMD = 'F' AND Z.IS_SL_ITMD = 'F'"
                            + (eliminateDelivered ? " AND (A1.QTY - $IIF$(A1.DELIV_QTY IS NULL, 0, A1.DELIV_QTY)) > 0"
                                    : "");

                    orderBy = "Z.SLC_NUM, Z.PROD_CODE";
                } else {
                    // The inner joins to PSC and PSC_DTL keep only contracts with detail lines,
                    // one row per line. The left joins only add names and codes, so a missing
                    // product, class or unit leaves those columns null instead of dropping the
                    // line. VENDEE_NUM is looked up under VENDER_ID, the vendee warehouse number
                    // under VENDEE_ID and the vendor warehouse number under VENDER_ID.
                    sql = "SELECT A.UNIT_ID, A.SLC_TYPE, A.SLC_NUM, B.PSC_TYPE,B.IS_CMS, B.IS_SPOT, "
                            + "B.BXI_ENABLED, B.EFFECTIVE, B.DOC_DATE, B.VENDEE_ID , G.UNIT_NAME AS VENDEE_NAME, R.UNIT_NUM AS VENDEE_NUM, "
                            + " B.VDE_WAREH_ID , X1.UNIT_NUM AS VDE_WAREH_NUM, Y1.UNIT_NAME AS VDE_WAREH_NAME, "
                            + "B.VDR_WAREH_ID, X.UNIT_NUM AS VDR_WAREH_NUM, Y.UNIT_NAME AS VDR_WAREH_NAME, "
                            + " C.PROD_ID, D.PROD_CODE, E.PROD_CLS_ID,E.BRAND_ID, E.PROD_CLS_CODE, E.YEAR_VAL, E.SPEC_GRP_ID, E.PROD_NAME, E.PROD_CAT_ID, E.QTY_DIGIT, "
                            + "D.COLOR_ID, D.EDITION, D.SPEC_ID,"
                            + "C.RTNA_RATE,C.UNIT_PRICE,C.DISC_RATE, C.FNL_PRICE,C.TAX_RATE,C.MK_UNIT_PRICE, "
                            + "C.QTY, C.DELIV_QTY, C.QTY AS NEW_QTY, C.VAL, C.VAL AS NEW_VAL, C.REMARKS  "
                            + "FROM ((((((((((SLC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM))"
                            + " INNER JOIN PSC_DTL C ON (A.PSC_NUM = C.PSC_NUM)) "
                            + "LEFT OUTER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) "
                            + " LEFT OUTER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT G ON (B.VENDEE_ID = G.UNIT_ID)) "
                            + " LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDEE_ID = R.UNIT_ID AND B.VENDER_ID = R.OWNER_ID)) "
                            + " LEFT OUTER JOIN SYS_UNIT_OWNER X1 ON (B.VENDEE_ID = X1.OWNER_ID AND B.VDE_WAREH_ID = X1.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT Y1 ON (B.VDE_WAREH_ID = Y1.UNIT_ID)) "
                            + "LEFT OUTER JOIN SYS_UNIT_OWNER X ON (B.VENDER_ID = X.OWNER_ID AND B.VDR_WAREH_ID = X.UNIT_ID)) "
                            + " LEFT OUTER JOIN SYS_UNIT Y ON (B.VDR_WAREH_ID = Y.UNIT_ID)) ";

                    // The fixed conditions are the owner unit, the requested BXI flag, EFFECTIVE
                    // 'T', PROGRESS 'CK', and 'F' for SUSPENDED, CANCELLED, IS_PU_ITMD and
                    // IS_SL_ITMD. The optional remaining test works on C, so QTY 5 with DELIV_QTY
                    // 5 leaves 0 and the line is excluded.
                    filter = "A.UNIT_ID = :UNIT_ID AND B.BXI_ENABLED = :BXI_ENABLED AND B.EFFECTIVE = :EFFECTIVE  "
                            + "AND B.PROGRESS = 'CK' AND A.SUSPENDED = 'F' AND B.CANCELLED = 'F' AND B.IS_PU_ITMD = 'F' AND B.IS_SL_ITMD = 'F'"
                            + (eliminateDelivered ? " AND (C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY)) > 0"
                                    : "");

                    orderBy = "A.SLC_NUM, D.PROD_CODE";
                }

                // Both non-BXI branches share this call, and each filter names :UNIT_ID,
                // :BXI_ENABLED and :EFFECTIVE, which are bound right after composeSql has built
                // the statement.
                ProvideHelper.composeSql(nstat, sql, filter, groupBy, distinct,
                        orderBy, parameter, propertyMap);

                nstat.setBigDecimal("UNIT_ID", unitId);
                // bxiEnabled is always false in this branch; BoolStr.getString turns it back into
                // the stored string form.
                nstat.setString("BXI_ENABLED", BoolStr.getString(bxiEnabled));
                nstat.setString("EFFECTIVE", "T");

            } else {
                // The BXI query maps fewer names: UNIT_ID, PROD_ID, PROD_CODE, QTY, DOC_DATE and
                // the warehouse columns have no entry here.
                propertyMap.put("SLC_NUM", "A.SLC_NUM");
                propertyMap.put("SLC_TYPE", "A.SLC_TYPE");
                propertyMap.put("PROD_CLS_ID", "J.PROD_CLS_ID");
                propertyMap.put("PROD_CLS_CODE", "J.PROD_CLS_CODE");
                propertyMap.put("PROD_NAME", "J.PROD_NAME");
                propertyMap.put("COLOR_ID", "I.COLOR_ID");
                propertyMap.put("EDITION", "I.EDITION");
                propertyMap.put("SPEC_GRP_ID", "J.SPEC_GRP_ID");
                propertyMap.put("EGN_STR", "I.EGN_STR");
                propertyMap.put("SAT_ID", "I.SAT_ID");
                propertyMap.put("SAT_NUM", "L.SAT_NUM");
                propertyMap.put("VENDEE_ID", "F.VENDEE_ID");
                propertyMap.put("VENDEE_NUM", "D.UNIT_NUM");
                propertyMap.put("VENDEE_NAME", "C.UNIT_NAME");
                propertyMap.put("EFFECTIVE", "A.EFFECTIVE");

                // Gives one row per PSC_BXI box line, with class data from J. K reduces PSC_DTL to
                // one row per contract and product class by taking the MAX of each price column,
                // so prices join without repeating a box line when a class has several products. M
                // matches on the number after the '@' in EGN_STR; with no '@' the key is NULL and
                // BXI_UNIT_CODE and BXI_UNIT_NAME come back null. BOX is returned again as
                // NEW_BOX.
                sql = "SELECT A.UNIT_ID,"
                        + "A.SLC_NUM, B.DOC_DATE,"
                        + " A.SLC_TYPE, B.PSC_TYPE,"
                        + " B.IS_CMS, B.IS_SPOT, "
                        + "B.VENDEE_ID, D.UNIT_NUM AS VENDEE_NUM, C.UNIT_NAME AS VENDEE_NAME,"
                        + " B.VDE_WAREH_ID, F.UNIT_NUM AS VDE_WAREH_NUM, E.UNIT_NAME AS VDE_WAREH_NAME,"
                        + " B.VDR_WAREH_ID, H.UNIT_NUM AS VDR_WAREH_NUM, G.UNIT_NAME AS VDR_WAREH_NAME,"
                        + " J.PROD_CLS_ID, J.PROD_CLS_CODE, J.PROD_NAME, "
                        + "I.EGN_STR, I.SAT_ID, L.SAT_NUM, I.UNIT_QTY, M.UNIT_CODE AS BXI_UNIT_CODE, M.UNIT_NAME AS BXI_UNIT_NAME,"
                        + " I.COLOR_ID, I.EDITION, J.SPEC_GRP_ID, J.QTY_DIGIT,"
                        + " K.UNIT_PRICE, K.DISC_RATE, K.RTNA_RATE, K.FNL_PRICE, K.TAX_RATE, K.MK_UNIT_PRICE, K.MKV, "
                        + "I.BOX, I.DELIV_BOX, I.BOX AS NEW_BOX, I.REMARKS "
                        + "FROM ((((((((((((SLC A"
                        + " INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) "
                        + "LEFT OUTER JOIN SYS_UNIT C ON (B.VENDEE_ID = C.UNIT_ID)) "
                        + "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.VENDEE_ID = D.UNIT_ID AND B.VENDER_ID = D.OWNER_ID)) "
                        + "LEFT OUTER JOIN SYS_UNIT E ON (B.VDE_WAREH_ID = E.UNIT_ID)) "
                        + "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (B.VDE_WAREH_ID = F.UNIT_ID AND B.VENDEE_ID = F.OWNER_ID)) "
                        + "LEFT OUTER JOIN SYS_UNIT G ON (B.VDR_WAREH_ID = G.UNIT_ID)) "
                        + "LEFT OUTER JOIN SYS_UNIT_OWNER H ON (B.VDR_WAREH_ID = H.UNIT_ID AND B.VENDER_ID = H.OWNER_ID)) "
                        + "INNER JOIN PSC_BXI I ON (B.PSC_NUM = I.PSC_NUM)) "
                        + "INNER JOIN PROD_CLS J ON (I.PROD_CLS_ID = J.PROD_CLS_ID)) "
                        + "LEFT OUTER JOIN (SELECT A.PSC_NUM, B.PROD_CLS_ID, MAX(A.RTNA_RATE) AS RTNA_RATE, MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE,"
                        + " MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, MAX(A.MKV) AS MKV FROM PSC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) GROUP BY A.PSC_NUM, B.PROD_CLS_ID) K"
                        + " ON (I.PSC_NUM = K.PSC_NUM AND I.PROD_CLS_ID = K.PROD_CLS_ID)) LEFT OUTER JOIN SAT L ON (I.SAT_ID = L.SAT_ID)) "
                        + "LEFT OUTER JOIN SYS_UNIT M ON (M.UNIT_ID = $IIF$($POS$(I.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(I.EGN_STR, $POS$(I.EGN_STR, '@') + 1, $STRLEN$(I.EGN_STR))), NULL))) ";

                // Here the unit, flags and progress are written into the filter text itself, so no
                // named parameters are bound after composeSql. The optional test compares boxes:
                // BOX 8 with DELIV_BOX 8 gives 0, so that line is left out.
                filter = "A.UNIT_ID = " + unitId + " AND B.EFFECTIVE = '"
                        + "T" + "' AND B.BXI_ENABLED = '"
                        + BoolStr.getString(bxiEnabled) + "' AND B.PROGRESS = '"
                        + "CK" + "' AND A.SUSPENDED = '"
                        + "F" + "' AND B.CANCELLED = '"
                        + "F" + "' AND B.IS_PU_ITMD = '"
                        + "F" + "' AND B.IS_SL_ITMD = '"
                        + "F" + "'"
                        + (eliminateDelivered ? " AND (I.BOX - $IIF$(I.DELIV_BOX IS NULL, 0, I.DELIV_BOX)) > 0"
                                : "");

                orderBy = "A.SLC_NUM, J.PROD_CLS_CODE";

                ProvideHelper.composeSql(nstat, sql, filter, groupBy, distinct,
                        orderBy, parameter, propertyMap);
            }

            // Runs whichever statement composeSql built and loads its rows into the caller's
            // RecordSet.
            RecordSetHelper.loadFromResultSet(nstat.executeQuery(), rsOut);

            nstat.close();

        } catch (Exception e) {
            // ExceptionFormat puts the exception text into message; the false return is the only
            // failure signal from the try.
            ExceptionFormat.format(e, message);
            return false;
        }
        return true;
    }

    // 执行调整
    public boolean execute(Object criteria, Object records,
            VariantHolder<String> message) throws RemoteException {
        // held stays false until hasPasskey is read further down. The finally block revokes the
        // passkey whenever held is false, and that includes failures that happen before the grant.
        boolean held = false;
        SysUserPaHome sysUserPaHome = null;

        try {
            sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            int i;

            BigDecimal unitId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");

            // Unlike listSource, this check is made against the owner unit from the session.
            if (!sysUserPaHome.validate(null,
                    "SALES_CONTRACT_BATCH_ADJUST", unitId, message)) {
                throw new Exception(message.value);
            }

            // Keys the input rows on SLC_NUM and PROD_CLS_ID, so the list call below can read one
            // contract's rows as a single key range. The index is built once, before any rows are
            // changed.
            Index indexOfRestProd = new Index(new String[] { "SLC_NUM",
                    "PROD_CLS_ID", });

            RecordSet rsIn = (RecordSet) records;
            indexOfRestProd.build(rsIn);

            // Both statements use the transaction's connection and are prepared only when BXI is
            // enabled; without BXI they are never run and are only closed at the end.
            NamedStatement nstat4ProdCls = new NamedStatement(
                    TxUnit.getConnection());
            NamedStatement nstat4SpecGrp = new NamedStatement(
                    TxUnit.getConnection());
            HashMap<String, ?> nsCriteria = (HashMap) criteria;

            // PROGRESS decides whether each new contract is confirmed and checked. If the value is
            // missing, progress.equals throws on the first contract and the call returns false.
            String progress = (String) nsCriteria.get("PROGRESS");
            boolean bxiEnabled = BoolStr.getBoolean((String) nsCriteria
                    .get("BXI_ENABLED"));

            // One timestamp is taken here and used as DOC_DATE for every contract created in this
            // call.
            Date now = WaiterFactory
                    .getWaiter(SysInformationHome.class).now();

            SalesContractHome salesContractHome = WaiterFactory
                    .getWaiter(SalesContractHome.class);

            SlcTypeHome slcTypeHome = WaiterFactory
                    .getWaiter(SlcTypeHome.class);

            // The same holder is reused for each contract's SLC type lookup.
            VariantHolder varHolder4SlcType = new VariantHolder();

            varHolder4SlcType.value = new TransientRecordSet();

            VariantHolder varHolder = new VariantHolder();

            // After getStructure, index 0 becomes rsInputContract, 1 rsOutputProd, 2 rsInputProd
            // and 3 rsOutputXref; the two null entries are not read by this code.
            varHolder.value = new TransientRecordSet[] {
                    new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(),
                    null, null };

            if (!salesContractHome.getStructure(varHolder, message)) {
                throw new Exception(message.value);
            }

            // These four sets are reused for every contract and cleared after each add, so
            // getRecord(0) and the merges below only ever see the contract being built.
            RecordSet rsInputContract = ((RecordSet[]) varHolder.value)[0];
            RecordSet rsOutputProd = ((RecordSet[]) varHolder.value)[1];
            RecordSet rsInputProd = ((RecordSet[]) varHolder.value)[2];
            RecordSet rsOutputXref = ((RecordSet[]) varHolder.value)[3];

            // The distinct contract numbers decide how many contracts are created: rows for S1, S1
            // and S2 give two passes. A HashSet gives no order, so contracts are added in no fixed
            // sequence.
            HashSet setOfSlcNums = new HashSet();
            for (i = 0; i < rsIn.recordCount(); i++) {
                setOfSlcNums.add(rsIn.getRecord(i).getField("SLC_NUM")
                        .getString());
            }

            EigenStringHome eigenStringHome = null;

            // nstat4ProdCls expands a box line through EGN_TBL_DTL into the products of that
            // class, colour and edition whose spec has a row for the EGN_STR, each with QTY equal
            // to the per-box quantity times :BOX. nstat4SpecGrp is the fallback that finds one
            // product for a given spec and returns :QTY * :BOX.
            if (bxiEnabled) {
                nstat4ProdCls
                        .prepare(
                                "SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.EDITION, "
                                        + "A.COLOR_ID, B.EGN_STR, A.SPEC_ID, B.QTY * :BOX AS QTY "
                                        + "FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) "
                                        + "WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR "
                                        + "ORDER BY A.PROD_ID");

                eigenStringHome = WaiterFactory
                        .getWaiter(EigenStringHome.class);

                nstat4SpecGrp
                        .prepare("SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.EDITION, "
                                + "A.COLOR_ID, A.SPEC_ID, :QTY * :BOX AS QTY "
                                + "FROM PRODUCT A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
                                + "WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND A.SPEC_ID = :SPEC_ID ");
            }

            // The passkey is granted once, before any contract is added. held records whether one
            // already existed, in which case the finally block leaves it in place.
            held = sysUserPaHome.hasPasskey();
            sysUserPaHome.grantPasskey();

            for (Iterator slcNumIter = setOfSlcNums.iterator(); slcNumIter
                    .hasNext();) {
                String slcNum = (String) slcNumIter.next();
                String prodClsCode = null;
                String prodCode = null;
                String edition = null;
                BigDecimal qty = null;
                BigDecimal val = null;
                BigDecimal box = null;
                // fnlPrice and taxRate are overwritten for each input row and always hold the
                // prices of the row being processed.
                BigDecimal fnlPrice = null;
                BigDecimal taxRate = null;

                // Reads this contract's rows as the key range from (slcNum, 0) to (slcNum,
                // Integer.MAX_VALUE), which covers PROD_CLS_ID values in that span. A null result
                // skips the contract without creating anything.
                Record[] prodDtlsRec = indexOfRestProd
                        .list(new Object[] {
                                slcNum,
                                BigDecimal.valueOf(0), },
                        new Object[] { slcNum,
                                BigDecimal.valueOf(Integer.MAX_VALUE) });

                if (prodDtlsRec == null) {
                    continue;
                }

                VariantHolder varHolderOfContract = new VariantHolder();

                // The source contract is read by owner unit and contract number. The first record
                // of the header set at index 0 supplies the type and the MFZ and GM settings used
                // below.
                if (!salesContractHome.get(
                        new Object[] {
                                unitId,
                                slcNum, }, varHolderOfContract, message)) {
                    throw new Exception(message.value);
                }

                RecordSet rsInputContractData = ((RecordSet[]) varHolderOfContract.value)[0];
                String slcType = rsInputContractData.getRecord(0)
                        .getField("SLC_TYPE").getString();
                String mfzEnabled = rsInputContractData.getRecord(0)
                        .getField("MFZ_ENABLED").getString();
                String mfzSite = rsInputContractData.getRecord(0)
                        .getField("PS_MFZ_SITE").getString();
                String gmEnabled = rsInputContractData.getRecord(0)
                        .getField("GM_ENABLED").getString();

                // The contract type supplies DPST_RATE and GM_RATE. Either may be null, and a null
                // rate gives a deposit or guarantee amount of zero.
                if (!slcTypeHome.get(slcType, varHolder4SlcType, message)) {
                    throw new Exception(message.value);
                }

                RecordSet slcType2 = (RecordSet) varHolder4SlcType.value;
                BigDecimal dpstRate = slcType2.getRecord(0).getField("DPST_RATE")
                        .getNumber();
                BigDecimal gmRate = slcType2.getRecord(0).getField("GM_RATE")
                        .getNumber();

                // outputOfContract is reassigned on each append, first to the new header and then
                // to each box or product record. It is read only between its append and post.
                Record outputOfContract = null;

                // A new header is created only when the contract has input rows. It is a copy of
                // the source dated now, with BASE_PSC_NUM and BASE_SLC_NUM pointing back to the source.
                if (prodDtlsRec.length != 0) {
                    outputOfContract = rsInputContract.append();
                    outputOfContract.copyFrom(rsInputContractData.getRecord(0),
                            null);
                    outputOfContract.getField("DOC_DATE").setDate(now);
                    outputOfContract.getField("BASE_PSC_NUM").setString(
                            rsInputContractData.getRecord(0)
                                    .getField("PSC_NUM").getString());
                    outputOfContract.getField("BASE_SLC_NUM").setString(slcNum);
                    outputOfContract.post();
                }

                // Each input row is one line for the new contract; rows that resolve to the same
                // product are summed into a single output line.
                for (i = 0; i < prodDtlsRec.length; i++) {
                    String prevSlcNum = prodDtlsRec[i].getField("SLC_NUM")
                            .getString();
                    BigDecimal prodClsId = prodDtlsRec[i]
                            .getField("PROD_CLS_ID").getNumber();
                    // Prices and rates are taken from the input row itself, not read again from
                    // the source contract.
                    BigDecimal rtnaRate = prodDtlsRec[i]
                            .getField("RTNA_RATE").getNumber();
                    BigDecimal unitPrice = prodDtlsRec[i]
                            .getField("UNIT_PRICE").getNumber();
                    BigDecimal discRate = prodDtlsRec[i]
                            .getField("DISC_RATE").getNumber();
                    fnlPrice = prodDtlsRec[i].getField("FNL_PRICE")
                            .getNumber();
                    taxRate = prodDtlsRec[i].getField("TAX_RATE")
                            .getNumber();
                    BigDecimal mkUnitPrice = prodDtlsRec[i]
                            .getField("MK_UNIT_PRICE").getNumber();

                    // -1 means no match. The locate calls run only on non-empty sets, so an empty
                    // set keeps -1 and the line is appended.
                    int outIndxOfProd = -1;
                    int outIndxOfBxi = -1;
                    if (bxiEnabled) {
                        BigDecimal colorId = prodDtlsRec[i]
                                .getField("COLOR_ID").getNumber();
                        edition = prodDtlsRec[i].getField("EDITION")
                                .getString();
                        String egnStr = prodDtlsRec[i].getField("EGN_STR")
                                .getString();
                        box = prodDtlsRec[i].getField("BOX").getNumber();

                        // Box lines merge on PROD_CLS_ID, COLOR_ID, EDITION and EGN_STR. A second
                        // input row with the same four values adds its BOX, so 3 and 2 boxes
                        // become one line of 5; otherwise a copy of the row is appended.
                        if (rsInputProd.recordCount() > 0) {
                            outIndxOfBxi = rsInputProd.locate(0, new String[] {
                                    "PROD_CLS_ID", "COLOR_ID", "EDITION",
                                    "EGN_STR", }, new Object[] { prodClsId,
                                    colorId, edition, egnStr }, 0);
                        }

                        if (outIndxOfBxi >= 0) {
                            rsInputProd.getRecord(outIndxOfBxi)
                                    .getField("BOX")
                                    .setNumber(
                                            rsInputProd.getRecord(outIndxOfBxi)
                                                    .getField("BOX")
                                                    .getNumber().add(box));
                        } else {
                            outputOfContract = rsInputProd.append();
                            outputOfContract
                                    .copyFrom(prodDtlsRec[i], null);
                            outputOfContract.post();
                        }

                        // Binds this row's class, colour, edition, EGN_STR and box count, so each
                        // matching product comes back with the quantity for this row's boxes only;
                        // a spec listed at 6 per box with BOX 5 gives QTY 30.
                        nstat4ProdCls.setBigDecimal("PROD_CLS_ID", prodClsId);
                        nstat4ProdCls.setBigDecimal("COLOR_ID", colorId);
                        nstat4ProdCls.setString("EDITION", edition);
                        nstat4ProdCls.setString("EGN_STR", egnStr);
                        nstat4ProdCls.setBigDecimal("BOX", box);

                        RecordSet rsWithEgnSpec = new RecordSet();
                        RecordSetHelper.loadFromResultSet(
                                nstat4ProdCls.executeQuery(), rsWithEgnSpec);

                        // When EGN_TBL_DTL gives no match, the EGN_STR is parsed and each parsed
                        // pair is looked up as one product. A row with a null EGN_STR and no match
                        // yields no products at all.
                        if (rsWithEgnSpec.recordCount() == 0 && egnStr != null) {
                            nstat4SpecGrp.setBigDecimal("PROD_CLS_ID", prodClsId);
                            nstat4SpecGrp.setBigDecimal("COLOR_ID", colorId);
                            nstat4SpecGrp.setString("EDITION", edition);

                            // Each parsed row gives the SPEC_ID in position 0 and the per-box QTY
                            // in position 1, as they are bound below.
                            BigDecimal[][] products = eigenStringHome
                                    .parse(egnStr);

                            for (int i2 = 0; i2 < products.length; i2++) {
                                nstat4SpecGrp.setBigDecimal("SPEC_ID",
                                        products[i2][0]);
                                nstat4SpecGrp.setBigDecimal("QTY",
                                        products[i2][1]);
                                nstat4SpecGrp.setBigDecimal("BOX", box);

                                RecordSetHelper.appendFromResultSet(
                                        nstat4SpecGrp.executeQuery(),
                                        rsWithEgnSpec);

                                // rsWithEgnSpec was empty before this loop and appendFromResultSet
                                // only adds to it, so after pair i2 it must hold exactly i2 + 1
                                // rows. A spec with no product, or one that matches two products,
                                // breaks the count and raises MSG_UNKNOWN_PRODUCT_ASSEMBLE with
                                // class code, colour name, spec id and edition. For example, two
                                // pairs whose second spec has no product leave 1 row at i2 = 1,
                                // not 2.
                                if (rsWithEgnSpec.recordCount() != i2 + 1) {
                                    throw new Exception(
                                            MessageFormat
                                                    .format(resourceBundle
                                                            .getString("MSG_UNKNOWN_PRODUCT_ASSEMBLE"),
                                                            prodDtlsRec[i].getField(
                                                                    "PROD_CLS_CODE")
                                                                    .getString(),
                                                            prodDtlsRec[i].getField(
                                                                    "COLOR_NAME")
                                                                    .getString(),
                                                            products[i2][0],
                                                            edition));
                                }
                            }
                        }

                        Record[] rowsOfRestProd = null;

                        // Each expanded product merges into rsOutputProd by PROD_CODE, so products
                        // reached from different box lines of the same contract end up on one
                        // line.
                        for (int i2 = 0; i2 < rsWithEgnSpec.recordCount(); i2++) {
                            Record rowOfEgn = rsWithEgnSpec.getRecord(i2);

                            if (rsOutputProd.recordCount() > 0) {
                                outIndxOfProd = rsOutputProd.locate(0,
                                        "PROD_CODE", rowOfEgn.getField(
                                                "PROD_CODE").getString(), 0);
                            }

                            // QTY is summed first, then VAL, TAX and MKV are recomputed from the
                            // summed QTY using this row's prices, replacing what earlier rows set.
                            // For example, 10 plus 20 at FNL_PRICE 11.3 gives VAL 339.
                            if (outIndxOfProd >= 0) {
                                rsOutputProd
                                        .getRecord(outIndxOfProd)
                                        .getField("QTY")
                                        .setNumber(
                                                rsOutputProd
                                                        .getRecord(outIndxOfProd)
                                                        .getField("QTY")
                                                        .getNumber()
                                                        .add(rowOfEgn
                                                                .getField(
                                                                        "QTY")
                                                                .getNumber()));

                                rsOutputProd.getRecord(outIndxOfProd).getField(
                                        "VAL").setNumber(
                                        fnlPrice.multiply(rsOutputProd.getRecord(
                                                outIndxOfProd).getField("QTY").getNumber()));

                                // TAX treats VAL as including tax: VAL times rate divided by one
                                // plus rate, rounded half up to 2 places. VAL 339 at 0.13 gives
                                // 44.07 / 1.13 = 39.00.
                                rsOutputProd.getRecord(outIndxOfProd).getField(
                                        "TAX").setNumber(
                                        rsOutputProd
                                                .getRecord(outIndxOfProd)
                                                .getField("VAL").getNumber()
                                                .multiply(taxRate)
                                                .divide(BigDecimal.ONE.add(taxRate), 2,
                                                        BigDecimal.ROUND_HALF_UP));

                                // MKV is MK_UNIT_PRICE times QTY, or null when the row has no
                                // MK_UNIT_PRICE.
                                rsOutputProd.getRecord(outIndxOfProd).getField(
                                        "MKV").setNumber(
                                        mkUnitPrice != null ? mkUnitPrice.multiply(rsOutputProd.getRecord(
                                                outIndxOfProd).getField("QTY").getNumber()) : null);
                            } else {
                                outputOfContract = rsOutputProd.append();
                                outputOfContract.copyFrom(rowOfEgn, null);
                                // RTNA_RATE defaults to 0 when the row has none, and the other
                                // prices are stored as given. FNL_PRICE and TAX_RATE must not be
                                // null, because VAL and TAX are computed from them.
                                outputOfContract.getField("RTNA_RATE").setNumber(rtnaRate==null?BigDecimal.ZERO:rtnaRate);
                                outputOfContract.getField("UNIT_PRICE").setNumber(unitPrice);
                                outputOfContract.getField("DISC_RATE").setNumber(discRate);
                                outputOfContract.getField("FNL_PRICE").setNumber(fnlPrice);
                                outputOfContract.getField("TAX_RATE").setNumber(taxRate);
                                outputOfContract.getField("MK_UNIT_PRICE").setNumber(mkUnitPrice);
                                // VAL for a new line is FNL_PRICE times the QTY that the expansion
                                // query produced.
                                outputOfContract.getField("VAL").setNumber(fnlPrice.multiply(outputOfContract.getField("QTY").getNumber()));
                                outputOfContract.getField("TAX").setNumber(outputOfContract.getField("VAL").getNumber()
                                             .multiply(taxRate)
                                             .divide(BigDecimal.ONE.add(taxRate), 2,
                                                     BigDecimal.ROUND_HALF_UP));
                                outputOfContract.getField("MKV").setNumber(mkUnitPrice != null ? mkUnitPrice.multiply(outputOfContract.getField("QTY").getNumber()) : null);
                                outputOfContract.post();
                            }
                        }
                    } else {
                        // Without BXI each input row is already a product line, and it merges into
                        // rsOutputProd by PROD_CODE.
                        if (rsOutputProd.recordCount() > 0) {
                            outIndxOfProd = rsOutputProd.locate(0,
                                    "PROD_CODE", prodDtlsRec[i].getField(
                                            "PROD_CODE").getString(), 0);
                        }

                        if (outIndxOfProd >= 0) {
                            rsOutputProd
                                    .getRecord(outIndxOfProd)
                                    .getField("QTY")
                                    .setNumber(
                                            rsOutputProd
                                                    .getRecord(outIndxOfProd)
                                                    .getField("QTY")
                                                    .getNumber().add(prodDtlsRec[i]
                                                            .getField("QTY")
                                                            .getNumber()));

                            // After a merge, VAL is this row's FNL_PRICE times the summed QTY: 4
                            // added to 6 at 2.5 gives 25.
                            rsOutputProd.getRecord(outIndxOfProd).getField("VAL")
                                    .setNumber(
                                            fnlPrice
                                                    .multiply(rsOutputProd
                                                            .getRecord(
                                                                    outIndxOfProd)
                                                            .getField("QTY")
                                                            .getNumber()));

                            rsOutputProd.getRecord(outIndxOfProd)
                                    .getField("TAX")
                                    .setNumber(
                                            rsOutputProd
                                                    .getRecord(outIndxOfProd)
                                                    .getField("VAL")
                                                    .getNumber()
                                                    .multiply(taxRate)
                                                    .divide(
                                                            BigDecimal.ONE
                                                                    .add(taxRate),
                                                            2,
                                                            BigDecimal.ROUND_HALF_UP));
                            rsOutputProd.getRecord(outIndxOfProd).getField("MKV").setNumber(mkUnitPrice != null ? mkUnitPrice.multiply(rsOutputProd.getRecord(outIndxOfProd).getField("QTY").getNumber()) : null);
                        } else {
                            outputOfContract = rsOutputProd.append();
                            // A new line copies the input row's fields, including its VAL, which
                            // is kept as given. Only TAX and MKV are derived, with TAX worked out
                            // from that VAL in the same tax-inclusive way.
                            outputOfContract.copyFrom(prodDtlsRec[i], null);
                            outputOfContract.getField("TAX").setNumber(
                                    outputOfContract.getField("VAL").getNumber()
                                            .multiply(taxRate)
                                            .divide(
                                                    BigDecimal.ONE.add(taxRate),
                                                    2, BigDecimal.ROUND_HALF_UP));
                            outputOfContract.getField("MKV").setNumber(mkUnitPrice != null ? mkUnitPrice.multiply(outputOfContract.getField("QTY").getNumber()) : null);
                            outputOfContract.post();
                        }
                    }

                    // Runs on the last row of the range, and also wherever the next row carries a
                    // different SLC_NUM. The total always covers all of rsOutputProd, so a later
                    // run rewrites DEPOSIT and GUA_MON with the newer total.
                    if (i == prodDtlsRec.length - 1
                            || prodDtlsRec[i + 1].getField("SLC_NUM")
                                    .getString().compareTo(prevSlcNum) != 0) {
                        // dlrav is the total VAL of the new contract's product lines. Lines of 100
                        // and 250 give 350, and with DPST_RATE 0.3 the deposit becomes 105.
                        BigDecimal dlrav = BigDecimal.ZERO;
                        for (int i2 = 0; i2 < rsOutputProd.recordCount(); i2++) {
                            dlrav = dlrav.add(rsOutputProd.getRecord(i2).getField("VAL").getNumber());
                        }

                        // A deposit is set only when MFZ is enabled and PS_MFZ_SITE is CK or CA;
                        // otherwise DEPOSIT keeps the value copied from the source header.
                        if (BoolStr.getBoolean(mfzEnabled) && (mfzSite.equals("CK") || mfzSite.equals("CA"))) {
                            if (dpstRate != null) {
                                rsInputContract.getRecord(0).getField("DEPOSIT").setNumber(dpstRate.multiply(dlrav));
                            } else {
                                rsInputContract.getRecord(0).getField("DEPOSIT").setNumber(BigDecimal.ZERO);
                            }
                        }

                        // Guarantee money follows the same pattern with GM_RATE, but only when
                        // GM_ENABLED is true; otherwise GUA_MON stays as copied.
                        if (BoolStr.getBoolean(gmEnabled)) {
                            if (gmRate != null) {
                                rsInputContract.getRecord(0).getField("GUA_MON").setNumber(gmRate.multiply(dlrav));
                            } else {
                                rsInputContract.getRecord(0).getField("GUA_MON").setNumber(BigDecimal.ZERO);
                            }
                        }
                    }
                }

                // The delta sets sit in the same positions as the structure array, 0 to 3, with
                // the last two null.
                DeltaRecordSet[] deltaRecordSets = new DeltaRecordSet[] {
                        new DeltaRecordSet(), new DeltaRecordSet(),
                        new DeltaRecordSet(), new DeltaRecordSet(),
                        null, null, };

                RecordSetHelper.saveToDeltaRecordSet(rsInputContract,
                        deltaRecordSets[0]);
                RecordSetHelper.saveToDeltaRecordSet(rsOutputProd,
                        deltaRecordSets[1]);
                RecordSetHelper.saveToDeltaRecordSet(rsInputProd,
                        deltaRecordSets[2]);
                RecordSetHelper.saveToDeltaRecordSet(rsOutputXref,
                        deltaRecordSets[3]);

                VariantHolder varHolderOfContractNum = new VariantHolder();
                VariantHolder varHolderOfKeys = new VariantHolder();

                // add creates the new contract and returns its keys, which confirm and check use
                // below.
                if (!salesContractHome.add(null, deltaRecordSets,
                        varHolderOfKeys, varHolderOfContractNum, message)) {
                    throw new Exception(message.value);
                }

                // With PROGRESS CK the new contract is confirmed and then checked, in that order,
                // and a failure in either step stops the call. Any other PROGRESS leaves the
                // contract as add created it.
                if (progress.equals("CK")) {
                    if (!salesContractHome.confirm(varHolderOfKeys.value, null,
                            message)) {
                        throw new Exception(message.value);
                    }

                    if (!salesContractHome.check(varHolderOfKeys.value, null,
                            message)) {
                        throw new Exception(message.value);
                    }
                }

                // All four sets must be cleared before the next contract, so that its header
                // becomes record 0 and the PROD_CODE and box merges cannot find this contract's
                // lines.
                rsInputContract.clear();
                rsOutputProd.clear();
                rsInputProd.clear();
                rsOutputXref.clear();
            }

            nstat4ProdCls.close();
            nstat4SpecGrp.close();
        } catch (Exception e) {
            // On any failure the message is formatted and TxUnit.setRollback is called before
            // returning false.
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        } finally {
            // Revokes only when held is false, so a passkey that existed before this call stays in
            // place.
            if (!held) {
                sysUserPaHome.revokePasskey();
            }
        }

        return true;
    }

}
