/*
 * Lists purchase contracts at progress CK that can be batch-adjusted, then creates one new
 * contract for each contract the caller picked rows from, built from that contract's header and
 * the picked quantities. listSource builds one of three queries, chosen by the BXI_ENABLED and
 * INCL_ALL_PROD criteria, and loads the result into the caller's record set. execute takes rows
 * back, groups them by PUC_NUM, and merges them into the record sets obtained from
 * PurchaseContractHome.getStructure. It then adds deposit and guarantee amounts to the header and
 * saves each contract through PurchaseContractHome.add. Both methods check the
 * PURCHASE_CONTRACT_BATCH_ADJUST permission first and report failures by returning false with the
 * error formatted into vhdrErrorCode.
 */
package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.purchase.config.homeintf.PucTypeHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractBatchAdjustHome;
import com.jalratro.crosslink.purchase.order.homeintf.PurchaseContractHome;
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
 * The class keeps no state between calls apart from the message bundle; every statement, record
 * set and helper waiter is obtained inside the method that uses it.
 */
public class PurchaseContractBatchAdjustWaiter implements PurchaseContractBatchAdjustHome {

    /**
     * Message texts come from the Res bundle in this class's package; execute formats
     * MSG_UNKNOWN_PRODUCT_ASSEMBLE from it with four arguments.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle(PurchaseContractBatchAdjustWaiter.class.getPackage().getName() + ".Res");

    /**
     * Fills the RecordSet passed in vhdrRecordSet.value with candidate contract lines; the caller
     * must place a RecordSet there, since it is cast and loaded, not created. objCriterion must be
     * a HashMap holding BXI_ENABLED, INCL_ALL_PROD and a Boolean ELIMINATE_THE_ARRIVED.
     */
    public boolean listSource(Object objCriterion, Object objSortFields, VariantHolder<Object> vhdrRecordSet,
            VariantHolder<String> vhdrErrorCode) throws RemoteException {

        try {
            // The permission is validated with Global.UNKNOWN_ID as the unit; a false result
            // carries its error code into the exception, so the catch block reports it like any
            // other failure.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                    .validate(null, "PURCHASE_CONTRACT_BATCH_ADJUST", Global.UNKNOWN_ID, vhdrErrorCode)) {
                throw new Exception(vhdrErrorCode.value);
            }

            RecordSet rcs = (RecordSet) vhdrRecordSet.value;
            NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());

            // The owner comes from the session context and limits every branch to contracts whose
            // PUC.UNIT_ID equals it; it is appended to the SQL text as a number.
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

            @SuppressWarnings("unchecked")
            HashMap<String, Object> hmAttribute = (HashMap<String, Object>) objCriterion;
            String bxiEnabled = (String) hmAttribute.get("BXI_ENABLED");
            String inclAllProd = (String) hmAttribute.get("INCL_ALL_PROD");
            // Unboxing requires ELIMINATE_THE_ARRIVED to be present; a missing entry throws here
            // and the method returns false.
            boolean eliminateTheArrived = ((Boolean) hmAttribute.get("ELIMINATE_THE_ARRIVED")).booleanValue();

            // the flag is embedded in the SQL literal in its stored 'T' or 'F' form
            String bxiEnabledSql = BoolStr.getBoolean(bxiEnabled) ? "T" : "F";

            StringBuilder sbSql = new StringBuilder();
            StringBuilder sbWhere = new StringBuilder();
            String orderBy = "";
            String groupBy = "";

            // Maps result field names to the qualified columns behind them and is handed to
            // composeSql together with objSortFields; the two default entries cover the vendor
            // number and name, which come from the aliased joins D and C.
            HashMap<String, String> fieldMap = new HashMap<String, String>();
            fieldMap.put("VENDER_NUM", "D.UNIT_NUM");
            fieldMap.put("VENDER_NAME", "C.UNIT_NAME");

            // Three query shapes follow. Without BXI and with INCL_ALL_PROD, every product is
            // paired with each qualifying contract. Without BXI alone, only the contract's PSC_DTL
            // lines are listed. With BXI, the contract's PSC_BXI lines are listed per product
            // class.
            if (!BoolStr.getBoolean(bxiEnabled)) {

                if (BoolStr.getBoolean(inclAllProd)) {

                    // In this branch every selectable column lives on the derived table Z or the
                    // class join B1, so the default mapping to D and C is replaced.
                    fieldMap.clear();

                    fieldMap.put("UNIT_ID", "Z.UNIT_ID");
                    fieldMap.put("PUC_NUM", "Z.PUC_NUM");
                    fieldMap.put("PUC_TYPE", "Z.PUC_TYPE");
                    fieldMap.put("VENDER_ID", "Z.VENDER_ID");
                    fieldMap.put("VENDER_NUM", "Z.VENDER_NUM");
                    fieldMap.put("VENDER_NAME", "Z.VENDER_NAME");
                    fieldMap.put("VDE_WAREH_ID", "Z.VDE_WAREH_ID");
                    fieldMap.put("VDE_WAREH_NUM", "Z.VDE_WAREH_NUM");
                    fieldMap.put("VDE_WAREH_NAME", "Z.VDE_WAREH_NAME");
                    fieldMap.put("BXI_ENABLED", "Z.BXI_ENABLED");
                    fieldMap.put("EFFECTIVE", "Z.EFFECTIVE");
                    fieldMap.put("VDR_WAREH_ID", "Z.VDR_WAREH_ID");
                    fieldMap.put("VDR_WAREH_NUM", "Z.VDR_WAREH_NUM");
                    fieldMap.put("VDR_WAREH_NAME", "Z.VDR_WAREH_NAME");
                    fieldMap.put("PROD_CLS_ID", "B1.PROD_CLS_ID");
                    fieldMap.put("PROD_CLS_CODE", "B1.PROD_CLS_CODE");
                    fieldMap.put("PROD_NAME", "B1.PROD_NAME");
                    fieldMap.put("DOC_DATE", "Z.DOC_DATE");
                    fieldMap.put("PROGRESS", "Z.PROGRESS");
                    fieldMap.put("SUSPENDED", "Z.SUSPENDED");
                    fieldMap.put("CANCELLED", "Z.CANCELLED");
                    fieldMap.put("IS_PU_ITMD", "Z.IS_PU_ITMD");
                    fieldMap.put("IS_SL_ITMD", "Z.IS_SL_ITMD");

                    sbSql.append("SELECT Z.UNIT_ID, Z.PUC_NUM, Z.PSC_NUM, Z.PUC_TYPE, Z.PSC_TYPE, Z.IS_CMS, Z.IS_SPOT, ");
                    sbSql.append("Z.VENDER_ID, Z.VENDER_NUM, Z.VENDER_NAME, Z.VDE_WAREH_ID, Z.VDE_WAREH_NUM, Z.VDE_WAREH_NAME, ");
                    sbSql.append("Z.BXI_ENABLED, Z.EFFECTIVE, Z.DOC_DATE, Z.VDR_WAREH_ID, Z.VDR_WAREH_NUM, Z.VDR_WAREH_NAME, ");
                    sbSql.append("Z.PROD_ID, Z.PROD_CODE, Z.PROGRESS, Z.SUSPENDED, Z.CANCELLED, Z.IS_PU_ITMD, Z.IS_SL_ITMD, ");
                    sbSql.append("Z.PROD_CLS_ID, B1.PROD_CLS_CODE, B1.PROD_NAME, B1.QTY_DIGIT, Z.COLOR_ID, Z.EDITION, Z.SPEC_ID, ");
                    sbSql.append("A1.RTNA_RATE, A1.UNIT_PRICE, A1.DISC_RATE, A1.FNL_PRICE, A1.TAX_RATE, ");
                    // NEW_QTY and NEW_VAL are returned as copies of QTY and VAL; RCV_QTY is not
                    // defaulted and stays null for products without a detail line.
                    sbSql.append("A1.MK_UNIT_PRICE, $IIF$(A1.QTY IS NULL, 0, A1.QTY) AS QTY, $IIF$(A1.VAL IS NULL, 0, A1.VAL) AS VAL, A1.RCV_QTY, $IIF$(A1.QTY IS NULL, 0, A1.QTY) AS NEW_QTY, $IIF$(A1.VAL IS NULL, 0, A1.VAL) AS NEW_VAL, A1.REMARKS ");
                    sbSql.append("FROM (((SELECT X.UNIT_ID, X.PUC_NUM, X.PSC_NUM, X.PUC_TYPE, X.PSC_TYPE, X.IS_CMS, X.IS_SPOT, ");
                    sbSql.append("X.VENDER_ID, X.VENDER_NUM, X.VENDER_NAME, X.VDE_WAREH_ID, X.VDE_WAREH_NUM, X.VDE_WAREH_NAME, ");
                    sbSql.append("X.BXI_ENABLED, X.EFFECTIVE, X.DOC_DATE, X.VDR_WAREH_ID, X.VDR_WAREH_NUM, X.VDR_WAREH_NAME, ");
                    sbSql.append("Y.PROD_ID, Y.PROD_CODE, Y.PROD_CLS_ID, Y.COLOR_ID, Y.EDITION, Y.SPEC_ID, ");
                    sbSql.append("X.PROGRESS, X.SUSPENDED, X.CANCELLED, X.IS_PU_ITMD, X.IS_SL_ITMD ");
                    sbSql.append("FROM (SELECT A.UNIT_ID, A.PUC_NUM, B.PSC_NUM, A.PUC_TYPE, B.PSC_TYPE, ");
                    sbSql.append("B.IS_CMS, B.IS_SPOT, B.VENDER_ID, D.UNIT_NUM AS VENDER_NUM, C.UNIT_NAME AS VENDER_NAME, ");
                    sbSql.append("B.DOC_DATE, B.BXI_ENABLED, B.EFFECTIVE, B.VDE_WAREH_ID, F.UNIT_NUM AS VDE_WAREH_NUM, ");
                    sbSql.append("E.UNIT_NAME AS VDE_WAREH_NAME, B.VDR_WAREH_ID, H.UNIT_NUM AS VDR_WAREH_NUM, ");
                    sbSql.append("G.UNIT_NAME AS VDR_WAREH_NAME, B.PROGRESS, A.SUSPENDED, B.CANCELLED, ");
                    sbSql.append("B.IS_PU_ITMD, B.IS_SL_ITMD ");
                    sbSql.append("FROM (((((((PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) ");
                    sbSql.append("LEFT OUTER JOIN SYS_UNIT C ON (B.VENDER_ID = C.UNIT_ID)) ");
                    sbSql.append("LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.VENDER_ID = D.UNIT_ID AND B.VENDEE_ID = D.OWNER_ID)) ");
                    sbSql.append("LEFT OUTER JOIN SYS_UNIT E ON (B.VDE_WAREH_ID = E.UNIT_ID)) ");
                    sbSql.append("LEFT OUTER JOIN SYS_UNIT_OWNER F ON (B.VDE_WAREH_ID = F.UNIT_ID AND B.VENDEE_ID = F.OWNER_ID)) ");
                    sbSql.append("LEFT OUTER JOIN SYS_UNIT G ON (B.VDR_WAREH_ID = G.UNIT_ID)) ");
                    // The comma join with PRODUCT pairs every contract with every product. PSC_DTL
                    // is then left-joined, so products not on the contract show up with null
                    // prices and with quantities and values of 0 (QTY, VAL, NEW_QTY, NEW_VAL).
                    sbSql.append("LEFT OUTER JOIN SYS_UNIT_OWNER H ON (B.VDR_WAREH_ID = H.UNIT_ID AND B.VENDEE_ID = H.OWNER_ID))) X, PRODUCT Y) Z ");
                    sbSql.append("LEFT OUTER JOIN PSC_DTL A1 ON (Z.PSC_NUM = A1.PSC_NUM AND Z.PROD_ID = A1.PROD_ID)) ");
                    sbSql.append("LEFT OUTER JOIN PROD_CLS B1 ON (Z.PROD_CLS_ID = B1.PROD_CLS_ID)) ");

                    // Rows must belong to the owner, be effective, have the BXI flag matching the
                    // criterion and be at progress CK. They must also be neither suspended nor
                    // cancelled, and be flagged neither IS_PU_ITMD nor IS_SL_ITMD.
                    sbWhere.append("Z.UNIT_ID = ").append(ownerId).append(" AND Z.EFFECTIVE = 'T' AND Z.BXI_ENABLED = '").append(bxiEnabledSql).append("' AND Z.PROGRESS = 'CK' ");
                    sbWhere.append("AND Z.PROGRESS NOT IN ('CL', 'RD') AND ");
                    sbWhere.append("Z.SUSPENDED = 'F' AND Z.CANCELLED = 'F' AND Z.IS_PU_ITMD = 'F' AND Z.IS_SL_ITMD = 'F' ");
                    // Keeps only lines with quantity still to receive, a null RCV_QTY counting as
                    // 0: QTY 10 with RCV_QTY null stays (10 > 0), while QTY 10 with RCV_QTY 10 is
                    // dropped. For products with no PSC_DTL line, A1.QTY is null, so the
                    // difference is null and the comparison is not true; with this filter the
                    // all-products listing keeps only the contract's own lines.
                    sbWhere.append(eliminateTheArrived ? "AND (A1.QTY - $IIF$(A1.RCV_QTY IS NULL, 0, A1.RCV_QTY)) > 0 " : "");
                    // Contracts that already have an effective, uncancelled PSO in progress RG or
                    // CK with at least one PSO_DTL row are left out.
                    sbWhere.append("AND NOT EXISTS (SELECT 1 FROM PSO C1 INNER JOIN PSO_DTL C2 ON (C1.PSO_NUM = C2.PSO_NUM) ");
                    sbWhere.append("WHERE C1.PSC_NUM = Z.PSC_NUM AND C1.EFFECTIVE = 'T' AND C1.PROGRESS IN('RG', 'CK') AND ");
                    sbWhere.append("C1.CANCELLED = 'F') ");

                    // Sorting by contract number and then product code keeps each contract's rows
                    // together.
                    orderBy = "Z.PUC_NUM, Z.PROD_CODE";

                } else {

                    // Here PSC_DTL and PRODUCT are inner joins, so only products actually on the
                    // contract appear, and their quantities and values are not defaulted.
                    sbSql.append("SELECT A.PUC_NUM, B.PSC_NUM, B.DOC_DATE, A.PUC_TYPE, ");
                    sbSql.append("B.PSC_TYPE, B.IS_CMS, B.IS_SPOT, B.VENDER_ID, D.UNIT_NUM AS VENDER_NUM, ");
                    sbSql.append("C.UNIT_NAME AS VENDER_NAME, B.VDE_WAREH_ID, F.UNIT_NUM AS VDE_WAREH_NUM, ");
                    sbSql.append("E.UNIT_NAME AS VDE_WAREH_NAME, B.VDR_WAREH_ID, H.UNIT_NUM AS VDR_WAREH_NUM, ");
                    sbSql.append("G.UNIT_NAME AS VDR_WAREH_NAME, I.PROD_ID, J.PROD_CODE, K.PROD_CLS_ID, ");
                    sbSql.append("K.PROD_CLS_CODE, K.PROD_NAME, K.QTY_DIGIT, J.COLOR_ID, J.EDITION, J.SPEC_ID, ");
                    sbSql.append("I.RTNA_RATE, I.UNIT_PRICE, I.DISC_RATE, I.FNL_PRICE, I.TAX_RATE, ");
                    sbSql.append("I.MK_UNIT_PRICE, I.QTY, I.VAL, I.RCV_QTY, I.QTY AS NEW_QTY, I.VAL AS NEW_VAL, ");
                    sbSql.append("I.REMARKS ");
                    sbSql.append("FROM ((((((((((PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) ");
                    sbSql.append("LEFT OUTER JOIN SYS_UNIT C ON (B.VENDER_ID = C.UNIT_ID)) ");
                    sbSql.append("LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.VENDER_ID = D.UNIT_ID AND B.VENDEE_ID = D.OWNER_ID)) ");
                    sbSql.append("LEFT OUTER JOIN SYS_UNIT E ON (B.VDE_WAREH_ID = E.UNIT_ID)) ");
                    sbSql.append("LEFT OUTER JOIN SYS_UNIT_OWNER F ON (B.VDE_WAREH_ID = F.UNIT_ID AND B.VENDEE_ID = F.OWNER_ID)) ");
                    sbSql.append("LEFT OUTER JOIN SYS_UNIT G ON (B.VDR_WAREH_ID = G.UNIT_ID)) ");
                    sbSql.append("LEFT OUTER JOIN SYS_UNIT_OWNER H ON (B.VDR_WAREH_ID = H.UNIT_ID AND B.VENDEE_ID = H.OWNER_ID)) ");
                    sbSql.append("INNER JOIN PSC_DTL I ON (B.PSC_NUM = I.PSC_NUM)) ");
                    sbSql.append("INNER JOIN PRODUCT J ON (I.PROD_ID = J.PROD_ID)) ");
                    sbSql.append("LEFT OUTER JOIN PROD_CLS K ON (J.PROD_CLS_ID = K.PROD_CLS_ID)) ");

                    sbWhere.append("A.UNIT_ID = ").append(ownerId).append(" AND B.EFFECTIVE = 'T' AND B.BXI_ENABLED = '").append(bxiEnabledSql).append("' AND B.PROGRESS = 'CK' ");
                    sbWhere.append("AND B.PROGRESS NOT IN ('CL', 'RD') AND ");
                    sbWhere.append("A.SUSPENDED = 'F' AND B.CANCELLED = 'F' AND B.IS_PU_ITMD = 'F' AND B.IS_SL_ITMD = 'F' ");
                    // Same remaining-quantity rule as the all-products branch, applied to the
                    // detail line I.
                    sbWhere.append(eliminateTheArrived ? "AND (I.QTY - $IIF$(I.RCV_QTY IS NULL, 0, I.RCV_QTY)) > 0 " : "");
                    sbWhere.append("AND NOT EXISTS (SELECT 1 FROM PSO C1 INNER JOIN PSO_DTL C2 ON (C1.PSO_NUM = C2.PSO_NUM) ");
                    sbWhere.append("WHERE C1.PSC_NUM = B.PSC_NUM AND C1.EFFECTIVE = 'T' AND C1.PROGRESS IN('RG', 'CK') AND ");
                    sbWhere.append("C1.CANCELLED = 'F') ");

                    orderBy = "A.PUC_NUM, J.PROD_CODE";

                }

                // composeSql receives the base SELECT, the WHERE text, an empty third argument,
                // the empty group-by and the order-by, along with the caller's sort fields and the
                // field map; the statement text it produces is read back from nstmt below.
                ProvideHelper.composeSql(nstmt, sbSql.toString(), sbWhere.toString(), "", groupBy, orderBy, objSortFields, fieldMap);

            } else {

                // BXI contracts are listed per PSC_BXI line by product class, EGN_STR, color and
                // edition, with box counts (BOX, RCV_BOX, NEW_BOX) in place of quantities.
                sbSql.append("SELECT A.PUC_NUM, B.PSC_NUM, B.DOC_DATE, A.PUC_TYPE, ");
                sbSql.append("B.PSC_TYPE, B.IS_CMS, B.IS_SPOT, B.VENDER_ID, D.UNIT_NUM AS VENDER_NUM, ");
                sbSql.append("C.UNIT_NAME AS VENDER_NAME, B.VDE_WAREH_ID, F.UNIT_NUM AS VDE_WAREH_NUM, ");
                sbSql.append("E.UNIT_NAME AS VDE_WAREH_NAME, B.VDR_WAREH_ID, H.UNIT_NUM AS VDR_WAREH_NUM, ");
                sbSql.append("G.UNIT_NAME AS VDR_WAREH_NAME, J.PROD_CLS_ID, J.PROD_CLS_CODE, J.PROD_NAME, ");
                sbSql.append("I.EGN_STR, I.SAT_ID, L.SAT_NUM, I.UNIT_QTY, M.UNIT_CODE AS BXI_UNIT_CODE, M.UNIT_NAME AS BXI_UNIT_NAME, ");
                sbSql.append("I.COLOR_ID, I.EDITION, J.SPEC_GRP_ID, J.QTY_DIGIT, K.UNIT_PRICE, K.DISC_RATE, K.RTNA_RATE, ");
                sbSql.append("K.FNL_PRICE, K.TAX_RATE, K.MK_UNIT_PRICE, K.MKV, I.BOX, I.RCV_BOX, I.BOX AS NEW_BOX, I.REMARKS ");
                sbSql.append("FROM ((((((((((((PUC A INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)) ");
                sbSql.append("LEFT OUTER JOIN SYS_UNIT C ON (B.VENDER_ID = C.UNIT_ID)) ");
                sbSql.append("LEFT OUTER JOIN SYS_UNIT_OWNER D ON (B.VENDER_ID = D.UNIT_ID AND B.VENDEE_ID = D.OWNER_ID)) ");
                sbSql.append("LEFT OUTER JOIN SYS_UNIT E ON (B.VDE_WAREH_ID = E.UNIT_ID)) ");
                sbSql.append("LEFT OUTER JOIN SYS_UNIT_OWNER F ON (B.VDE_WAREH_ID = F.UNIT_ID AND B.VENDEE_ID = F.OWNER_ID)) ");
                sbSql.append("LEFT OUTER JOIN SYS_UNIT G ON (B.VDR_WAREH_ID = G.UNIT_ID)) ");
                sbSql.append("LEFT OUTER JOIN SYS_UNIT_OWNER H ON (B.VDR_WAREH_ID = H.UNIT_ID AND B.VENDEE_ID = H.OWNER_ID)) ");
                sbSql.append("INNER JOIN PSC_BXI I ON (B.PSC_NUM = I.PSC_NUM)) ");
                sbSql.append("INNER JOIN PROD_CLS J ON (I.PROD_CLS_ID = J.PROD_CLS_ID)) ");
                // For each contract and product class, K takes the largest value of each price
                // column over that class's PSC_DTL products, so one price set is shown per class
                // line.
                sbSql.append("LEFT OUTER JOIN (SELECT A.PSC_NUM, B.PROD_CLS_ID, MAX(A.RTNA_RATE) AS RTNA_RATE, ");
                sbSql.append("MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, ");
                sbSql.append("MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE, ");
                sbSql.append("MAX(A.MKV) AS MKV FROM PSC_DTL A ");
                sbSql.append("INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) ");
                sbSql.append("GROUP BY A.PSC_NUM, B.PROD_CLS_ID) K ON (I.PSC_NUM = K.PSC_NUM AND I.PROD_CLS_ID = K.PROD_CLS_ID)) ");
                sbSql.append("LEFT OUTER JOIN SAT L ON (I.SAT_ID = L.SAT_ID)) ");
                // The unit shown as BXI_UNIT_CODE and BXI_UNIT_NAME is looked up by the number
                // following the '@' in EGN_STR. When EGN_STR has no '@', the key is NULL and the
                // unit columns stay empty.
                sbSql.append("LEFT OUTER JOIN SYS_UNIT M ON (M.UNIT_ID = $IIF$($POS$(I.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(I.EGN_STR, $POS$(I.EGN_STR, '@') + 1, $STRLEN$(I.EGN_STR))), NULL))) ");

                sbWhere.append("A.UNIT_ID = ").append(ownerId).append(" AND B.EFFECTIVE = 'T' AND B.BXI_ENABLED = '").append(bxiEnabledSql).append("' AND B.PROGRESS = 'CK' ");
                sbWhere.append("AND B.PROGRESS NOT IN ('CL', 'RD') AND ");
                sbWhere.append("A.SUSPENDED = 'F' AND B.CANCELLED = 'F' AND B.IS_PU_ITMD = 'F' AND B.IS_SL_ITMD = 'F' ");
                // For BXI rows the remaining check compares boxes: BOX 5 with RCV_BOX 2 stays,
                // while BOX 5 with RCV_BOX 5 is dropped.
                sbWhere.append(eliminateTheArrived ? "AND (I.BOX - $IIF$(I.RCV_BOX IS NULL, 0, I.RCV_BOX)) > 0 " : "");
                sbWhere.append("AND NOT EXISTS (SELECT 1 FROM PSO C1 INNER JOIN PSO_DTL C2 ON (C1.PSO_NUM = C2.PSO_NUM) ");
                sbWhere.append("WHERE C1.PSC_NUM = B.PSC_NUM AND C1.EFFECTIVE = 'T' AND C1.PROGRESS IN('RG', 'CK') AND ");
                sbWhere.append("C1.CANCELLED = 'F') ");

                // The BXI listing sorts by contract number and then product class code.
                orderBy = "A.PUC_NUM, J.PROD_CLS_CODE";

                ProvideHelper.composeSql(nstmt, sbSql.toString(), sbWhere.toString(), "", groupBy, orderBy, objSortFields, fieldMap);

            }

            // The statement text assembled by composeSql is prepared and run, and its rows are
            // loaded into the caller's record set.
            nstmt.prepare(nstmt.getJdbcSql());
            RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), rcs);

        } catch (Exception ex) {
            // Every failure, from the permission check to the query, ends here and is reported
            // through vhdrErrorCode and a false result.
            ExceptionFormat.format(ex, vhdrErrorCode);
            return false;
        }

        return true;
    }

    /**
     * Creates one new contract per distinct PUC_NUM in objSource, which must be a RecordSet
     * carrying the fields read below: prices and tax rate, plus QTY and PROD_CODE, or BOX,
     * EGN_STR, COLOR_ID, EDITION and COLOR_NAME for BXI rows. objCriterion supplies PROGRESS and
     * BXI_ENABLED; when PROGRESS is CK, each new contract is also confirmed and checked.
     */
    public boolean execute(Object objCriterion, Object objSource, VariantHolder<String> vhdrErrorCode)
            throws RemoteException {

        boolean hasPassKey = true;
        SysUserPaHome paHome = null;

        try {
            paHome = WaiterFactory.getWaiter(SysUserPaHome.class);

            BigDecimal OWNER_ID = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            if (!paHome.validate(null, "PURCHASE_CONTRACT_BATCH_ADJUST", OWNER_ID,
                    vhdrErrorCode)) {
                throw new Exception(vhdrErrorCode.value);
            }

            // The index keys the source rows by PUC_NUM and PROD_CLS_ID, so each contract's rows
            // can later be fetched with a key range.
            Index idxSource = new Index(new String[]{"PUC_NUM", "PROD_CLS_ID"});
            RecordSet rsSource = (RecordSet) objSource;
            idxSource.build(rsSource);

            NamedStatement nstmtEgnToSpec = new NamedStatement(TxUnit.getConnection());
            NamedStatement nstmtAssembleCheck = new NamedStatement(TxUnit.getConnection());

            @SuppressWarnings("unchecked")
            HashMap<String, Object> hmAttribute = (HashMap<String, Object>) objCriterion;
            String progress = (String) hmAttribute.get("PROGRESS");
            boolean bxiEnabled = BoolStr.getBoolean((String) hmAttribute.get("BXI_ENABLED"));
            // The date is read once, so every new header created in this call gets the same
            // DOC_DATE.
            Date today = WaiterFactory.getWaiter(SysInformationHome.class).now();
            PurchaseContractHome pucHome = WaiterFactory.getWaiter(PurchaseContractHome.class);
            PucTypeHome subjHome = WaiterFactory.getWaiter(PucTypeHome.class);
            VariantHolder<Object> vhdrSubject = new VariantHolder<Object>();
            vhdrSubject.value = new TransientRecordSet();
            VariantHolder<Object> vhdrStructure = new VariantHolder<Object>();
            // getStructure is called on these empty sets to obtain the record sets used to build
            // new contracts. Index 0 receives the header rows, 1 the product lines and 2 the
            // class-level BXI lines; index 3 gets no rows from this code.
            vhdrStructure.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), null, null};
            if (!pucHome.getStructure(vhdrStructure, vhdrErrorCode)) {
                throw new Exception(vhdrErrorCode.value);
            }
            // These four record sets are reused for every contract and cleared after each one is
            // saved, so lookups by PROD_CODE and by class key only ever see the current contract's
            // lines.
            RecordSet rsPRM = ((RecordSet[]) vhdrStructure.value)[1];
            RecordSet rsPRP = ((RecordSet[]) vhdrStructure.value)[0];
            RecordSet rsPBI = ((RecordSet[]) vhdrStructure.value)[2];
            RecordSet rsPTR = ((RecordSet[]) vhdrStructure.value)[3];

            String pucNum = null;
            Record[] reocrds = null;
            String pscNum = null;
            String mfzEnabled = null;
            String psMfzSite = null;
            String gmEnabled = null;
            BigDecimal dpstRate = null;
            BigDecimal gmRate = null;
            BigDecimal prodClsID = null;
            BigDecimal unitPrice = null;
            BigDecimal discRate = null;
            BigDecimal fnlPrice = null;
            BigDecimal rtnaRate = null;
            BigDecimal taxRate = null;
            BigDecimal mkUnitPrice = null;
            BigDecimal colorID = null;
            String edition = null;
            String egnStr = null;
            BigDecimal box = null;
            int idx = -1;
            int idx2 = -1;
            BigDecimal val = null;
            BigDecimal qty = null;
            String prodCode = null;

            // Collects the distinct contract numbers among the source rows; HashSet iteration has
            // no defined order, so contracts are processed in no particular order.
            HashSet<String> set = new HashSet<String>();
            for (int i = 0; i < rsSource.recordCount(); i++) {
                set.add(rsSource.getRecord(i).getField("PUC_NUM").getString());
            }
            Iterator<String> itPucNum = set.iterator();

            EigenStringHome esHome = null;

            // The two product lookups and the EigenStringHome waiter are needed only for BXI rows;
            // both statements are created either way and closed after the loop.
            if (bxiEnabled) {
                // Finds the products of a class, color and edition whose spec has an EGN_TBL_DTL
                // row with this EGN_STR. The condition on B.EGN_STR means only products with such
                // a row match, and QTY is the row quantity times the box count, e.g. 12 per box
                // and 3 boxes give QTY 36.
                nstmtEgnToSpec.prepare("SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.EDITION, A.COLOR_ID, B.EGN_STR, "
                        + "A.SPEC_ID, B.QTY * :BOX AS QTY FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) "
                        + "WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ORDER BY A.PROD_ID");
                esHome = WaiterFactory.getWaiter(EigenStringHome.class);
                // Finds the product of a class, color, edition and spec, with QTY computed as the
                // supplied per-box quantity times the box count.
                nstmtAssembleCheck.prepare("SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.EDITION, A.COLOR_ID, "
                        + "A.SPEC_ID, :QTY * :BOX AS QTY FROM PRODUCT A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
                        + "WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND A.SPEC_ID = :SPEC_ID ");
            }

            // The earlier passkey state is remembered, so the finally block revokes only a passkey
            // granted by this call.
            hasPassKey = paHome.hasPasskey();
            paHome.grantPasskey();

            // ----Merge
            while (itPucNum.hasNext()) {

                pucNum = itPucNum.next();
                // The range from (pucNum, 0) to (pucNum, Integer.MAX_VALUE) selects this
                // contract's rows whose PROD_CLS_ID lies in that range; a null result means there
                // are none, and the contract is skipped.
                reocrds = idxSource.list(new Object[]{pucNum, new BigDecimal(0)}, new Object[]{pucNum, new BigDecimal(Integer.MAX_VALUE)});
                if (reocrds == null) {
                    continue;
                }

                // get details
                vhdrStructure.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(), null, null};
                // The existing contract is read by owner and number into fresh sets; its first
                // header row supplies PSC_NUM, PUC_TYPE and the MFZ and GM settings.
                if (!pucHome.get(new Object[]{OWNER_ID, pucNum}, vhdrStructure, vhdrErrorCode)) {
                    throw new Exception(vhdrErrorCode.value);
                }
                RecordSet rsPUC = ((RecordSet[]) vhdrStructure.value)[0];
                pscNum = rsPUC.getRecord(0).getField("PSC_NUM").getString();
                String pucType = rsPUC.getRecord(0).getField("PUC_TYPE").getString();
                mfzEnabled = rsPUC.getRecord(0).getField("MFZ_ENABLED").getString();
                psMfzSite = rsPUC.getRecord(0).getField("PS_MFZ_SITE").getString();
                gmEnabled = rsPUC.getRecord(0).getField("GM_ENABLED").getString();

                // get info
                if (!subjHome.get(pucType, vhdrSubject, vhdrErrorCode)) {
                    throw new Exception(vhdrErrorCode.value);
                }
                RecordSet rsSubject = (RecordSet) vhdrSubject.value;
                // The contract type's DPST_RATE and GM_RATE are applied to the contract total once
                // all rows are merged.
                dpstRate = rsSubject.getRecord(0).getField("DPST_RATE").getNumber();
                gmRate = rsSubject.getRecord(0).getField("GM_RATE").getNumber();

                // Per-contract values are reset, so nothing read for the previous contract carries
                // over.
                prodClsID = null;
                unitPrice = null;
                discRate = null;
                fnlPrice = null;
                rtnaRate = null;
                taxRate = null;
                mkUnitPrice = null;
                colorID = null;
                edition = null;
                egnStr = null;
                val = BigDecimal.ZERO;
                qty = null;
                prodCode = null;

                for (int j = 0, jCount = reocrds.length; j < jCount; j++) {

                    // get a record
                    pucNum = reocrds[j].getField("PUC_NUM").getString();
                    prodClsID = reocrds[j].getField("PROD_CLS_ID").getNumber();
                    unitPrice = reocrds[j].getField("UNIT_PRICE").getNumber();
                    discRate = reocrds[j].getField("DISC_RATE").getNumber();
                    fnlPrice = reocrds[j].getField("FNL_PRICE").getNumber();
                    rtnaRate = reocrds[j].getField("RTNA_RATE").getNumber();
                    taxRate = reocrds[j].getField("TAX_RATE").getNumber();
                    mkUnitPrice = reocrds[j].getField("MK_UNIT_PRICE").getNumber();
                    // idx and idx2 go back to -1 for each row, so when a target set is empty and
                    // locate is skipped, the row is treated as new.
                    idx = -1;
                    idx2 = -1;
                    if (bxiEnabled) {
                        colorID = reocrds[j].getField("COLOR_ID").getNumber();
                        edition = reocrds[j].getField("EDITION").getString();
                        egnStr = reocrds[j].getField("EGN_STR").getString();
                        box = reocrds[j].getField("BOX").getNumber();
                        // merge medidate purchase contract bulk item
                        // by product class, egn, color, edition
                        if (rsPBI.recordCount() > 0) {
                            // Rows with equal PROD_CLS_ID, COLOR_ID, EDITION and EGN_STR share one
                            // line whose BOX is summed, e.g. 3 boxes and 2 boxes give one line
                            // with BOX 5; a first occurrence copies the whole source row.
                            idx2 = rsPBI.locate(0, new String[]{"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"},
                                    new Object[]{prodClsID, colorID, edition, egnStr}, 0);
                        }
                        if (idx2 >= 0) {
                            rsPBI.getRecord(idx2).getField("BOX")
                                    .setNumber(rsPBI.getRecord(idx2).getField("BOX").getNumber().add(box));
                        } else {
                            Record recPBI = rsPBI.append();
                            recPBI.copyFrom(reocrds[j], null);
                            recPBI.getField("BOX").setNumber(box);
                            recPBI.post();
                        }
                        // Each BXI row is then expanded into concrete products, with quantities
                        // already scaled by its box count.
                        nstmtEgnToSpec.setBigDecimal("PROD_CLS_ID", prodClsID);
                        nstmtEgnToSpec.setBigDecimal("COLOR_ID", colorID);
                        nstmtEgnToSpec.setString("EDITION", edition);
                        nstmtEgnToSpec.setString("EGN_STR", egnStr);
                        nstmtEgnToSpec.setBigDecimal("BOX", box);
                        RecordSet rsProd = new RecordSet();
                        RecordSetHelper.loadFromResultSet(nstmtEgnToSpec.executeQuery(), rsProd);
                        // When nothing matches through EGN_TBL_DTL, EGN_STR is parsed into pairs
                        // of spec id and per-box quantity, and each pair must match exactly one
                        // product. After the pair at position k, rsProd must hold k+1 rows, so a
                        // pair with no match or with several matches raises
                        // MSG_UNKNOWN_PRODUCT_ASSEMBLE. With a null EGN_STR this step is skipped
                        // and the row adds no product lines.
                        if (rsProd.recordCount() == 0 && egnStr != null) {
                            nstmtAssembleCheck.setBigDecimal("PROD_CLS_ID", prodClsID);
                            nstmtAssembleCheck.setBigDecimal("COLOR_ID", colorID);
                            nstmtAssembleCheck.setString("EDITION", edition);
                            BigDecimal[][] factors = esHome.parse(egnStr);
                            for (int k = 0; k < factors.length; k++) {
                                nstmtAssembleCheck.setBigDecimal("SPEC_ID", factors[k][0]);
                                nstmtAssembleCheck.setBigDecimal("QTY", factors[k][1]);
                                nstmtAssembleCheck.setBigDecimal("BOX", box);
                                RecordSetHelper.appendFromResultSet(nstmtAssembleCheck.executeQuery(), rsProd);
                                if (rsProd.recordCount() != (k + 1)) {
                                    // The message gets the class code, the COLOR_NAME field of the
                                    // source row, the spec id that failed and the edition.
                                    throw new Exception(MessageFormat.format(messages.getString("MSG_UNKNOWN_PRODUCT_ASSEMBLE"), reocrds[j].getField("PROD_CLS_CODE").getString(), reocrds[j].getField("COLOR_NAME").getString(), factors[k][0], edition));
                                }
                            }
                        }
                        // Each expanded product is merged by PROD_CODE: quantities add up, and
                        // VAL, TAX and MKV are recomputed from the total using the prices of the
                        // current source row.
                        for (int k = 0; k < rsProd.recordCount(); k++) {
                            Record recProd = rsProd.getRecord(k);
                            // merge medidate purchase contract structure
                            // by product
                            if (rsPRM.recordCount() > 0) {
                                idx = rsPRM.locate(0, "PROD_CODE", recProd.getField("PROD_CODE").getString(), 0);
                            }
                            if (idx >= 0) {
                                rsPRM.getRecord(idx).getField("QTY")
                                        .setNumber(rsPRM.getRecord(idx).getField("QTY").getNumber().add(recProd.getField("QTY").getNumber()));
                                rsPRM.getRecord(idx).getField("VAL")
                                        .setNumber(fnlPrice.multiply(rsPRM.getRecord(idx).getField("QTY").getNumber()));
                                // TAX is taken out of the tax-inclusive VAL: VAL 113 with TAX_RATE
                                // 0.13 gives 113 × 0.13 / 1.13 = 13.00, rounded half up to two
                                // decimals.
                                rsPRM.getRecord(idx).getField("TAX")
                                        .setNumber(rsPRM.getRecord(idx).getField("VAL").getNumber().multiply(taxRate).divide(taxRate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP));
                                rsPRM.getRecord(idx).getField("MKV")
                                        .setNumber(mkUnitPrice != null ? mkUnitPrice.multiply(rsPRM.getRecord(idx).getField("QTY").getNumber()) : null);
                            } else {
                                // A new product line copies the product's code, class, spec and
                                // scaled QTY from the lookup and takes its prices from the source
                                // row.
                                Record recPRM = rsPRM.append();
                                recPRM.copyFrom(recProd, null);
                                recPRM.getField("UNIT_PRICE").setNumber(unitPrice);
                                recPRM.getField("DISC_RATE").setNumber(discRate);
                                recPRM.getField("FNL_PRICE").setNumber(fnlPrice);
                                recPRM.getField("RTNA_RATE").setNumber(rtnaRate);
                                recPRM.getField("TAX_RATE").setNumber(taxRate);
                                recPRM.getField("MK_UNIT_PRICE").setNumber(mkUnitPrice);
                                // VAL is FNL_PRICE times QTY, e.g. 11.30 × 10 = 113.00; MKV stays
                                // null when the row has no MK_UNIT_PRICE.
                                recPRM.getField("VAL").setNumber(fnlPrice.multiply(recPRM.getField("QTY").getNumber()));
                                recPRM.getField("TAX")
                                        .setNumber(recPRM.getField("VAL").getNumber().multiply(taxRate).divide(taxRate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP));
                                recPRM.getField("MKV").setNumber(mkUnitPrice != null ? mkUnitPrice.multiply(recPRM.getField("QTY").getNumber()) : null);
                                recPRM.post();
                            }
                        }
                    } else {
                        // get a record
                        prodCode = reocrds[j].getField("PROD_CODE").getString();
                        // Non-BXI rows already name a product, so QTY is taken directly and merged
                        // by PROD_CODE the same way, with VAL, TAX and MKV recomputed from the
                        // summed quantity.
                        qty = reocrds[j].getField("QTY").getNumber();
                        // merge medidate purchase contract structure by
                        // product
                        if (rsPRM.recordCount() > 0) {
                            idx = rsPRM.locate(0, "PROD_CODE", prodCode, 0);
                        }
                        if (idx >= 0) {
                            rsPRM.getRecord(idx).getField("QTY")
                                    .setNumber(rsPRM.getRecord(idx).getField("QTY").getNumber().add(qty));
                            rsPRM.getRecord(idx).getField("VAL")
                                    .setNumber(fnlPrice.multiply(rsPRM.getRecord(idx).getField("QTY").getNumber()));
                            rsPRM.getRecord(idx).getField("TAX")
                                    .setNumber(rsPRM.getRecord(idx).getField("VAL").getNumber().multiply(taxRate).divide(taxRate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP));
                            rsPRM.getRecord(idx).getField("MKV")
                                    .setNumber(mkUnitPrice != null ? mkUnitPrice.multiply(rsPRM.getRecord(idx).getField("QTY").getNumber()) : null);
                        } else {
                            // A new line copies the whole source row and then overwrites VAL, TAX
                            // and MKV from its QTY and prices.
                            Record recPRM = rsPRM.append();
                            recPRM.copyFrom(reocrds[j], null);
                            recPRM.getField("VAL").setNumber(fnlPrice.multiply(recPRM.getField("QTY").getNumber()));
                            recPRM.getField("TAX")
                                    .setNumber(recPRM.getField("VAL").getNumber().multiply(taxRate).divide(taxRate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP));
                            recPRM.getField("MKV").setNumber(mkUnitPrice != null ? mkUnitPrice.multiply(recPRM.getField("QTY").getNumber()) : null);
                            recPRM.post();
                        }
                    }

                    // Only this contract's rows are in reocrds, so this block runs once, after the
                    // contract's last row.
                    if (j == reocrds.length - 1 || reocrds[j + 1].getField("PUC_NUM").getString().compareTo(pucNum) != 0) {
                        // one contract end

                        // summarize record money
                        BigDecimal tt = BigDecimal.ZERO;
                        for (int m = 0; m < rsPRM.recordCount(); m++) {
                            // tt sums VAL over all product lines of the contract, e.g. lines of
                            // 113 and 87 give 200.
                            tt = tt.add(rsPRM.getRecord(m).getField("VAL").getNumber());
                        }
                        Record rec = rsPRP.append();
                        // The new header is a copy of the existing one, dated today, with
                        // BASE_PSC_NUM pointing at the existing contract's PSC_NUM.
                        rec.copyFrom(rsPUC.getRecord(0), null);
                        rec.getField("DOC_DATE").setDate(today);
                        rec.getField("BASE_PSC_NUM").setString(pscNum);
                        // DEPOSIT is set only when MFZ is enabled and PS_MFZ_SITE is CK. A
                        // DPST_RATE of 0.3 on a total of 200 gives 60, and a missing rate gives 0;
                        // in every other case the copied value stays.
                        if (BoolStr.getBoolean(mfzEnabled)
                                && psMfzSite.equals("CK")) {
                            if (dpstRate != null) {
                                rec.getField("DEPOSIT").setNumber(dpstRate.multiply(tt));
                            } else {
                                rec.getField("DEPOSIT")
                                        .setNumber(BigDecimal.ZERO);
                            }
                        }
                        // GUA_MON follows the same rule with GM_RATE whenever GM is enabled, e.g.
                        // 0.05 on a total of 200 gives 10.
                        if (BoolStr.getBoolean(gmEnabled)) {
                            if (gmRate != null) {
                                rec.getField("GUA_MON").setNumber(gmRate.multiply(tt));
                            } else {
                                rec.getField("GUA_MON")
                                        .setNumber(BigDecimal.ZERO);
                            }
                        }
                        rec.post();

                    }
                } // end merge products loop
                // all products in the contract are merged, create new contract

                DeltaRecordSet[] drss = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), null, null};
                // The working sets become delta sets in the same slot order getStructure returned
                // them, with the last two slots null, and add returns the new contract number in
                // vhdrPucNum.
                RecordSetHelper.saveToDeltaRecordSet(rsPRP, drss[0]);
                RecordSetHelper.saveToDeltaRecordSet(rsPRM, drss[1]);
                RecordSetHelper.saveToDeltaRecordSet(rsPBI, drss[2]);
                RecordSetHelper.saveToDeltaRecordSet(rsPTR, drss[3]);

                VariantHolder<Object> vhdrPucNum = new VariantHolder<Object>();
                VariantHolder<Object> vhdrUpdateKey = new VariantHolder<Object>();

                if (!pucHome.add(null, drss, vhdrPucNum, vhdrUpdateKey, vhdrErrorCode)) {
                    throw new Exception(vhdrErrorCode.value);
                }

                // With PROGRESS CK, the new contract is confirmed and then checked, in that order;
                // any other PROGRESS value leaves it as added.
                if (progress.equals("CK")) {
                    if (!pucHome.confirm(vhdrPucNum.value, null, vhdrErrorCode)) {
                        throw new Exception(vhdrErrorCode.value);
                    }
                    if (!pucHome.check(vhdrPucNum.value, null, vhdrErrorCode)) {
                        throw new Exception(vhdrErrorCode.value);
                    }
                }

                // Clearing here is required because the same sets collect the next contract's
                // lines; without it, lines and headers would accumulate across contracts.
                rsPRP.clear();
                rsPRM.clear();
                rsPBI.clear();
                rsPTR.clear();

            }
            nstmtEgnToSpec.close();
            nstmtAssembleCheck.close();

        } catch (Exception ex) {
            ExceptionFormat.format(ex, vhdrErrorCode);
            // Besides reporting the error, the transaction is marked for rollback, since earlier
            // contracts of this call may already have been added through it.
            TxUnit.setRollback();
            return false;
        } finally {
            // hasPassKey stays true until the passkey state is read, so nothing is revoked
            // when the call fails before a passkey is granted.
            if (!hasPassKey) {
                paHome.revokePasskey();
            }
        }

        return true;
    }

}
