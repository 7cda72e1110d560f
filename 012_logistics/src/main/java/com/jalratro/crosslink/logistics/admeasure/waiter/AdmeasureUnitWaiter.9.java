package com.jalratro.crosslink.logistics.admeasure.waiter;
import com.jalratro.crosslink.logistics.admeasure.homeintf.AdmeasureUnitHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.util.HashMap;

public class AdmeasureUnitWaiter implements AdmeasureUnitHome {

    /**
     * The method fills qtyRs and boxRs from recordSets.value, which must be a RecordSet array of
     * at least two elements. A null element skips that query. documentUnitId filters the
     * delivering warehouse; a contract with no warehouse set also matches. receiptUnitId filters
     * PROD_CLS_ID. Any failure is formatted into exception and reported as false, not thrown.
     */
    @Override
    public boolean listJobDetailByProductClass(BigDecimal documentUnitId,
            BigDecimal receiptUnitId, Object searchCriteria,
            Object templateId, VariantHolder<Object> recordSets,
            VariantHolder<String> exception) {

        try {
            Boolean inclBxiTmp = null;
            boolean inclBxi = false;
            Boolean inclQtyMet = null;
            boolean inclQtyMetTmp = false;
            Boolean fullSpec = null;
            String isDocType = null;

            // When searchCriteria is null, both flags default to false, so only lines with BXI
            // disabled and remaining quantity above 0 are returned. Otherwise searchCriteria must
            // be a HashMap, and a missing key counts as false.
            if (searchCriteria != null) {
                inclBxiTmp = (Boolean) ((HashMap) searchCriteria).get("BXI_ENABLED");
                inclBxi = inclBxiTmp == null ? false : inclBxiTmp.booleanValue();

                inclQtyMet = (Boolean) ((HashMap) searchCriteria).get("QTY_MET_INCLUDED");
                inclQtyMetTmp = inclQtyMet == null ? false : inclQtyMet.booleanValue();

                fullSpec = (Boolean) ((HashMap) searchCriteria).get("FULL_SPEC");
                isDocType = (String) ((HashMap) searchCriteria).get("DOC_TYPE");
            }
            // These casts fail with an exception if recordSets.value is not a RecordSet array of
            // length two or more. The catch turns that failure into a false result.
            RecordSet qtyRs = ((RecordSet[]) recordSets.value)[0];
            RecordSet boxRs = ((RecordSet[]) recordSets.value)[1];

            // OWNER_ID restricts every query to documents owned by the current session's owner.
            // USER_ID is used only when plans are not shared between users.
            BigDecimal ownerId = (BigDecimal) WaiterFactory.
                                 getSession().getContext().getTopic("OWNER_ID");

            SysParameterHome sysParameterBoss = (SysParameterHome) WaiterFactory.
                    getWaiter(SysParameterHome.class);

            // 读取系统参数：调配计划是否在用户间共享
            String paramAdmeasurePlanSharedBetweenUsers = sysParameterBoss
                    .getValue("ADMEASURE_PLAN_SHARED_BETWEEN_USERS");
            // When this is false, each in-progress PSO or IBO join is also limited by the current
            // user's OPR_ID.
            boolean admeasurePlanSharedBetweenUsers = BoolStr
                    .getBoolean(paramAdmeasurePlanSharedBetweenUsers);
            BigDecimal userId = (BigDecimal) WaiterFactory.
                                getSession().getContext().getTopic("USER_ID");

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            StringBuffer additionalClause = new StringBuffer();
            String dataPrivField = sysParameterBoss
                    .getValue("SALES_DATA_PRIVILEGE_FIELD");

            VariantHolder viewOwnAuthorizedOnlyHolder = new VariantHolder();
            VariantHolder authorizedUnitIdsHolder = new VariantHolder();

            // examine reports whether the user may see only authorised units and which units those
            // are. A false return stops the method, and the message it placed in exception is
            // rethrown.
            if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class))
                    .examine(null, "SALES_CONTRACT_VIEW",
                             viewOwnAuthorizedOnlyHolder,
                             authorizedUnitIdsHolder, exception)) {
                throw new Exception((String) exception.value);
            }

            // 设置数据权限条件
            if (!((Boolean) viewOwnAuthorizedOnlyHolder.value).booleanValue()) {
                BigDecimal[] ids = (BigDecimal[]) authorizedUnitIdsHolder.
                                   value;
                StringBuffer buf2 = new StringBuffer();

                // This joins the ids with commas, e.g. ids 3, 7 and 9 become "3,7,9". An empty
                // array gives "IN ()".
                for (int i = 0; i < ids.length; i++) {
                    if (i > 0) {
                        buf2.append(",");
                    }
                    buf2.append(ids[i]);
                }

                // The whole condition is wrapped in parentheses so that the OR form stays grouped
                // when it is appended after other conditions.
                additionalClause.append(" AND (");
                // SALES_DATA_PRIVILEGE_FIELD selects which column the ids apply to. Any value
                // other than the three named ones falls through to the OR form, which matches when
                // either the vendee or the warehouse is authorised.
                if (dataPrivField.equals("VENDEE")) {
                    additionalClause.append("B.VENDEE_ID IN (");
                    additionalClause.append(buf2 + ")");

                } else if (dataPrivField.equals("WAREHOUSE")) {
                    additionalClause.append("B.VDR_WAREH_ID IN (");
                    additionalClause.append(buf2 + ")");
                } else if (dataPrivField.equals("VENDEE AND WAREHOUSE")) {
                    additionalClause.append("B.VENDEE_ID IN (");
                    additionalClause.append(buf2 + ") ");
                    additionalClause.append("AND B.VDR_WAREH_ID IN (");
                    additionalClause.append(buf2 + ")");
                } else { // VENDEE OR WAREHOUSE
                    additionalClause.append("B.VENDEE_ID IN (");
                    additionalClause.append(buf2 + ") ");
                    additionalClause.append("OR B.VDR_WAREH_ID IN (");
                    additionalClause.append(buf2 + ")");
                }

                additionalClause.append(")");
            }

            // 定义RecordSet与ResultSet间的字段对应关系
            HashMap colMapping = new HashMap();

            // colMapping translates template field names to SQL expressions for this query. It is
            // cleared before each query because the aliases differ between queries.
            if (qtyRs != null) {
                String slc_Qty_Sql = null;
                String ibc_Qty_Sql = null;

                // 1.当查总营销体系供货合同清算单明细
                colMapping.clear();
                colMapping.put("DOC_DATE", "A.DOC_DATE");
                colMapping.put("RCV_UNIT_NUM", "M.UNIT_NUM");
                colMapping.put("RCV_WAREH_NUM", "I.UNIT_NUM");
                colMapping.put("END_UNIT_NUM", "L.UNIT_NUM");
                colMapping.put("IS_SPOT", "A.IS_SPOT");

                // The quantity query for supply contracts is a UNION ALL inside a derived table A.
                // The first branch returns contract lines from PSC_DTL. The second returns
                // products that appear only on an in-progress PSO for the contract, with QTY and
                // DELIV_QTY forced to 0. The NOT EXISTS keeps a product from showing up in both
                // branches. The outer joins then add the PSO allocation (C), the summed plan and
                // adjust quantities (D), and the display names. The number of '(' in each opening
                // $@ACCESS@ marker must equal the number of "$@ACCESS@)$" markers that follow it
                // in the same FROM. Adding or removing a join means changing both.
                ProvideHelper
                        .composeSql(ns,
                                    new StringBuilder().
                                    append("SELECT 'SLC' AS DOC_TYPE, ").append(
                                            "A.UNIT_ID, ").append("A.DOC_NUM, ").
                                    append("A.DOC_DATE, ").append("A.REQD_DATE, ").
                                    append(
                                            "A.IS_SPOT, ").append(
                                            "A.SPL_ENABLED, ").
                                    append("A.BXI_ENABLED, ").append(
                                            "A.RCV_UNIT_ID, ").append(
                                            "M.UNIT_NUM AS RCV_UNIT_NUM, ").append(
                                            "G.UNIT_NAME AS RCV_UNIT_NAME, ").append(
                                            "A.END_UNIT_ID, ").append(
                                            "L.UNIT_NUM AS END_UNIT_NUM, ").
                                    append(
                                            "K.UNIT_NAME AS END_UNIT_NAME, ").
                                    append("A.ORD_TYPE, ").append(
                                            "A.RCV_WAREH_ID, ").append(
                                            "I.UNIT_NUM AS RCV_WAREH_NUM, ").append(
                                            "J.UNIT_NAME AS RCV_WAREH_NAME, ").
                                    append("A.RCV_FSCL_UNIT_ID, ").append(
                                            "$IIF$(B.SLO_NUM IS NULL, '', ").
                                    append("'SLO') AS JOB_DOC_TYPE, ").append(
                                            "B.UNIT_ID " +
                                            "AS JOB_DOC_UNIT_ID, ").append(
                                            "B.SLO_NUM AS JOB_DOC_NUM, ").
                                    append("A.PROD_ID, ").append("A.PROD_CODE, ").
                                    append(
                                            "A.PROD_CLS_ID, ").append(
                                            "F.PROD_CLS_CODE, ").
                                    append("F.PROD_NAME, ").append(
                                            "F.SEASON, ").append("F.QTY_DIGIT, ").
                                    append("F.PROD_CAT_ID, ").append(
                                            "F.LST_PRICE, ").append(
                                            "N.PROD_CAT_NAME, ").
                                    append("A.COLOR_ID, ").append(
                                            "A.EDITION, ").append("F.SPEC_GRP_ID, ").
                                    append("A.SPEC_ID, ").append("A.QTY AS CNTR_QTY, ").
                                    append("A.QTY * A.FNL_PRICE AS CNTR_VAL, ").
                                    append("$IIF$(A.PLAN_CTRL = 'F', A.QTY, ").
                                    append(
                                            "$IIF$(D.PLAN_QTY IS NULL, 0, D.PLAN_QTY))").
                                    append(
                                            " - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - $IIF$(D.ADM_QTY IS NULL, 0, D.ADM_QTY) AS TASK_QTY, ").
                                    append(
                                            "($IIF$(A.PLAN_CTRL = 'F', A.QTY, ").
                                    append(
                                            "$IIF$(D.PLAN_QTY IS NULL, 0, D.PLAN_QTY)) - ").
                                    append("$IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - ").
                                    append(
                                            "$IIF$(D.ADM_QTY IS NULL, 0, D.ADM_QTY))*A.FNL_PRICE AS TASK_VAL, ").
                                    append("C.QTY AS ALLOC_QTY, ").append("C.VAL AS ALLOC_VAL, ").
                                    append(
                                            "A.UNIT_PRICE, ").append("A.DISC_RATE, ").append(
                                            "A.FNL_PRICE, ").
                                    append("A.TAX_RATE, ").append(
                                            "A.MK_UNIT_PRICE, ").append(
                                            "A.REMARKS, ").append("A.DTL_RMK ").
                                    append("FROM $@ACCESS@(((((((((((($").
                                    append("(SELECT B.PSC_NUM, B.DOC_DATE, $IIF$(C.REQD_DATE IS NULL, ").
                                    append("B.REQD_DATE, C.REQD_DATE) AS REQD_DATE, ").
                                    append("A.UNIT_ID, A.SLC_NUM AS DOC_NUM, D.PSO_NUM, ").
                                    append("B.IS_SPOT, B.SPL_ENABLED, B.PLAN_CTRL, B.BXI_ENABLED, ").
                                    append("B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, ").
                                    append("B.VDE_FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID, B.END_UNIT_ID, ").
                                    append("B.ORD_TYPE, C.PROD_ID, E.PROD_CODE, E.PROD_CLS_ID, ").
                                    append("E.COLOR_ID, E.EDITION, E.SPEC_ID, C.QTY, C.DELIV_QTY, ").
                                    append("C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, ").
                                    append("B.REMARKS, C.REMARKS AS DTL_RMK ").
                                    append("FROM $@ACCESS@(((($").append("SLC A ").
                                    append("INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)").
                                    append(
                                            "$@ACCESS@)$ ").
                                    append(
                                            "INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)").
                                    append("$@ACCESS@)$ ").append(
                                            "LEFT OUTER JOIN PSO D ON (A.PSC_NUM = D.PSC_NUM AND ").
                                    append("D.PROGRESS = '").append("PG").
                                    append(
                                            "' AND D.CANCELLED = '").append("F").
                                    append(
                                            "' ").
                                    append(
                                            admeasurePlanSharedBetweenUsers ?
                                            "" :
                                            "AND D.OPR_ID = " + userId).
                                    append(")")
                                    .append("$@ACCESS@)$ ").append("INNER JOIN PRODUCT E ON (C.PROD_ID = E.PROD_ID)").
                                    append(
                                            "$@ACCESS@)$ ")
                                    .append("WHERE A.UNIT_ID = ").append(
                                            ownerId).append(" ")
                                    .append("AND B.IMPL_BY_INS = '").append(
                                            "T").append("' ")
                                    .append("AND B.IS_PU_ITMD = '").append("F").append(
                                            "' ")
                                    .append("AND B.IS_SL_ITMD = '").append(
                                            "F").append(
                                            "' ")
                                    .append("AND B.PROGRESS = '").append(
                                            "CK").append("' ")
                                    .append("AND A.SUSPENDED = '").append(
                                            "F").append("' ")
                                    .append("AND B.CANCELLED = '").append(
                                            "F").append(
                                            "' ")
                                    .append("AND B.EFFECTIVE = '").append(
                                            "T").append(
                                            "' ")
                                    .append("AND (B.VDR_WAREH_ID = ").append(
                                            documentUnitId).append(" ")
                                    .append("OR B.VDR_WAREH_ID IS NULL) ")
                                    .append("AND E.PROD_CLS_ID = ").append(
                                            receiptUnitId).
                                    append(" ")
                                    .append("AND B.BXI_ENABLED = '").append(
                                            BoolStr.getString(inclBxi)).
                                    append(
                                            "' ")
                                    .append(additionalClause.toString()).
                                    append(" ")
                                    .append(
                                            "UNION ALL ")
                                    .append(
                                            "SELECT B.PSC_NUM, B.DOC_DATE, NULL AS REQD_DATE, ")
                                    .append("A.UNIT_ID, A.SLC_NUM AS DOC_NUM, D.PSO_NUM, ").append(
                                            "B.IS_SPOT, B.SPL_ENABLED, ")
                                    .append(
                                            "B.PLAN_CTRL, B.BXI_ENABLED, ")
                                    .append(
                                            "B.VENDEE_ID AS RCV_UNIT_ID, B.VDE_WAREH_ID AS RCV_WAREH_ID, ")
                                    .append(
                                            "B.VDE_FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID, B.END_UNIT_ID, ")
                                    .append("B.ORD_TYPE, C.PROD_ID, E.PROD_CODE, E.PROD_CLS_ID, ").
                                    append(
                                            "E.COLOR_ID, E.EDITION, E.SPEC_ID, 0 AS QTY, 0 AS DELIV_QTY, ").
                                    append(
                                            "C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, B.REMARKS, NULL AS DTL_RMK ")
                                    .append("FROM $@ACCESS@(((($").append(
                                            "SLC A ").
                                    append(
                                            "INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)").
                                    append(
                                            "$@ACCESS@)$ ").
                                    append(
                                            "INNER JOIN PSO D ON (A.PSC_NUM = D.PSC_NUM AND ").
                                    append("D.PROGRESS = '").append(
                                            "PG").
                                    append(
                                            "' AND D.CANCELLED = '").append(
                                            "F").append(
                                            "' ").
                                    append(
                                            admeasurePlanSharedBetweenUsers ?
                                            "" :
                                            "AND D.OPR_ID = " + userId).
                                    append(")")
                                    .append("$@ACCESS@)$ ")
                                    .append(
                                            "INNER JOIN PSO_DTL C ON (D.PSO_NUM = C.PSO_NUM)")
                                    .append("$@ACCESS@)$ ")
                                    .append(
                                            "INNER JOIN PRODUCT E ON (C.PROD_ID = E.PROD_ID)")
                                    .append("$@ACCESS@)$ ").
                                    append("WHERE A.UNIT_ID = ").append(
                                            ownerId).append(" ")
                                    .append("AND B.IMPL_BY_INS = '").append(
                                            "T").append("' ")
                                    .append("AND B.IS_PU_ITMD = '").append(
                                            "F").append("' ")
                                    .append("AND B.IS_SL_ITMD = '").append(
                                            "F").append("' ")
                                    .append("AND B.PROGRESS = '").append(
                                            "CK").append("' ")
                                    .append("AND A.SUSPENDED = '").append(
                                            "F").append("' ")
                                    .append("AND B.CANCELLED = '").append(
                                            "F").append("' ")
                                    .append("AND B.EFFECTIVE = '").append(
                                            "T").append("' ")
                                    .append(
                                            "AND (B.VDR_WAREH_ID = ").append(
                                            documentUnitId).
                                    append(
                                            " ")
                                    .append(
                                            "OR B.VDR_WAREH_ID IS NULL) ")
                                    .append(
                                            "AND E.PROD_CLS_ID = ").append(
                                            receiptUnitId).append(" ")
                                    .append(
                                            "AND B.BXI_ENABLED = '").append(
                                            BoolStr.getString(inclBxi)).
                                    append(
                                            "' ")
                                    .append(
                                            additionalClause.toString())
                                    .append(
                                            " AND NOT EXISTS (SELECT 1 FROM PSC_DTL Z ")
                                    .append(
                                            "WHERE Z.PSC_NUM = B.PSC_NUM AND Z.PROD_ID = C.PROD_ID)")
                                    .append(") ")
                                    .append("A ")
                                    .append(
                                            "LEFT OUTER JOIN SLO B ON (A.PSO_NUM = B.PSO_NUM)")
                                    .append("$@ACCESS@)$ ")
                                    .append(
                                            "LEFT OUTER JOIN PSO_DTL C ON (A.PSO_NUM = C.PSO_NUM AND A.PROD_ID = C.PROD_ID)")
                                    .append("$@ACCESS@)$ ")
                                    .append("LEFT OUTER JOIN ").append("(SELECT A.PSC_NUM, B.PROD_ID, ").append(
                                            "SUM($IIF$(A.PSO_KIND = '").append("P")
                                    .append(
                                            "', B.QTY, 0)) AS PLAN_QTY, ")
                                    .append(
                                            "SUM($IIF$(A.PSO_KIND = '").append("T")
                                    .append("', B.QTY, 0)) AS ADM_QTY ")
                                    .append(
                                            "FROM PSO A INNER JOIN PSO_DTL B ON (A.PSO_NUM = B.PSO_NUM) ")
                                    .append("WHERE A.PROGRESS IN ('").append(
                                            "CN").append("','")
                                    .append("EK").append("','").append(
                                            "RK").append("','")
                                    .append("CK").append("','").append("DG")
                                    .append("') AND A.CANCELLED = '").append(
                                            "F").append("' ")
                                    .append(
                                            "GROUP BY A.PSC_NUM, B.PROD_ID")
                                    .append(") D ON (A.PSC_NUM = D.PSC_NUM AND A.PROD_ID = D.PROD_ID)").
                                    append(
                                            "$@ACCESS@)$ ")
                                    .append(
                                            "INNER JOIN PROD_CLS F ON (A.PROD_CLS_ID = F.PROD_CLS_ID)")
                                    .append("$@ACCESS@)$ ")
                                    .append(
                                            "LEFT OUTER JOIN SYS_UNIT G ON (A.RCV_UNIT_ID = G.UNIT_ID)")
                                    .append("$@ACCESS@)$ ").append(
                                            "LEFT OUTER JOIN SYS_UNIT_OWNER M ON (A.RCV_UNIT_ID = M.UNIT_ID AND A.UNIT_ID = M.OWNER_ID)").
                                    append("$@ACCESS@)$ ").append(
                                            "LEFT OUTER JOIN WAREH H ON (A.RCV_WAREH_ID = H.WAREH_ID)").
                                    append("$@ACCESS@)$ ").append(
                                            "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (H.WAREH_ID = I.UNIT_ID AND H.OWNER_ID = I.OWNER_ID)").
                                    append("$@ACCESS@)$ ").append(
                                            "LEFT OUTER JOIN SYS_UNIT J ON (A.RCV_WAREH_ID = J.UNIT_ID)").
                                    append("$@ACCESS@)$ ").append(
                                            "LEFT OUTER JOIN SYS_UNIT K ON (A.END_UNIT_ID = K.UNIT_ID)").
                                    append("$@ACCESS@)$ ").append(
                                            "LEFT OUTER JOIN SYS_UNIT_OWNER L ON (A.END_UNIT_ID = L.UNIT_ID AND A.RCV_UNIT_ID = L.OWNER_ID)").
                                    append("$@ACCESS@)$ ").append(
                                            "LEFT OUTER JOIN PROD_CAT N ON (F.PROD_CAT_ID = N.PROD_CAT_ID)").
                                    append("$@ACCESS@)$").toString(),
                                    inclQtyMetTmp ? "" :
                                    "$IIF$(A.PLAN_CTRL = 'F', A.QTY, $IIF$(D.PLAN_QTY IS NULL, 0, D.PLAN_QTY))" +
                                    " - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - $IIF$(D.ADM_QTY IS NULL, 0, D.ADM_QTY) > 0",
                                    "", "", "", templateId, colMapping);

                    // composeSql leaves its result on ns. It must be read here, before the next
                    // composeSql call on the same statement replaces it.
                    slc_Qty_Sql = ns.getSql();

                // 2.批发/分销合同调拨单明细
                colMapping.clear();
                colMapping.put("DOC_DATE", "A.DOC_DATE");
                colMapping.put("RCV_UNIT_NUM", "G.UNIT_CODE");
                colMapping.put("RCV_WAREH_NUM", "I.UNIT_NUM");
                colMapping.put("END_UNIT_NUM", "''");
                colMapping.put("IS_SPOT", "A.IS_SPOT");

                // The transfer-contract quantity query mirrors the supply-contract one, but it
                // uses IBC, IBO and IBC_DTL keyed by UNIT_ID plus document number. Here the
                // receiving unit is the contract's own UNIT_ID. The data-privilege clause is not
                // added, because this query has no VENDEE_ID or VDR_WAREH_ID columns. The plan-sum
                // subquery counts fewer progress states than the supply-contract one.
                ProvideHelper
                        .composeSql(ns,
                                    new StringBuilder().
                                    append("SELECT 'IBC' AS DOC_TYPE, ").append(
                                            "A.UNIT_ID, ").append("A.DOC_NUM, ").
                                    append("A.DOC_DATE, ").append("A.REQD_DATE, ").
                                    append(
                                            "A.IS_SPOT, ").append(
                                            "A.SPL_ENABLED, ").
                                    append("A.BXI_ENABLED, ").append(
                                            "A.RCV_UNIT_ID, ").append(
                                            "G.UNIT_CODE AS RCV_UNIT_NUM, ").
                                    append(
                                            "G.UNIT_NAME AS RCV_UNIT_NAME, ").
                                    append("A.END_UNIT_ID, ").append(
                                            "$IIF$(I.UNIT_NUM IS NULL, ").append(
                                            "I.UNIT_NUM, NULL) AS END_UNIT_NUM, ").
                                    append("$IIF$(J.UNIT_NAME IS NULL, ").
                                    append(
                                            "J.UNIT_NAME, NULL) AS END_UNIT_NAME, ").
                                    append("A.ORD_TYPE, ").append(
                                            "A.RCV_WAREH_ID, ").append(
                                            "I.UNIT_NUM AS RCV_WAREH_NUM, ").
                                    append("J.UNIT_NAME AS RCV_WAREH_NAME, ").
                                    append(
                                            "A.RCV_FSCL_UNIT_ID, ").append(
                                            "$IIF$(A.IBO_NUM IS NULL, '', ").
                                    append("'IBO') AS JOB_DOC_TYPE, ").append(
                                            "A.UNIT_ID " +
                                            "AS JOB_DOC_UNIT_ID, ").append(
                                            "A.IBO_NUM AS JOB_DOC_NUM, ").
                                    append("A.PROD_ID, ").append("A.PROD_CODE, ").
                                    append(
                                            "A.PROD_CLS_ID, ").append(
                                            "F.PROD_CLS_CODE, ").
                                    append("F.PROD_NAME, ").append(
                                            "F.SEASON, ").append("F.QTY_DIGIT, ").
                                    append("F.PROD_CAT_ID, ").append(
                                            "F.LST_PRICE, ").append(
                                            "K.PROD_CAT_NAME, ").
                                    append("A.COLOR_ID, ").append(
                                            "A.EDITION, ").append("F.SPEC_GRP_ID, ").
                                    append("A.SPEC_ID, ").append("A.QTY AS CNTR_QTY, ").
                                    append("A.QTY * A.FNL_PRICE AS CNTR_VAL, ").
                                    append("$IIF$(A.PLAN_CTRL = 'F', A.QTY, ").
                                    append(
                                            "$IIF$(D.PLAN_QTY IS NULL, 0, D.PLAN_QTY))").
                                    append(
                                            " - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - $IIF$(D.ADM_QTY IS NULL, 0, D.ADM_QTY) AS TASK_QTY, ").
                                    append(
                                            "($IIF$(A.PLAN_CTRL = 'F', A.QTY, ").
                                    append(
                                            "$IIF$(D.PLAN_QTY IS NULL, 0, D.PLAN_QTY)) - ").
                                    append("$IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - ").
                                    append(
                                            "$IIF$(D.ADM_QTY IS NULL, 0, D.ADM_QTY))*A.FNL_PRICE AS TASK_VAL, ").
                                    append("C.QTY AS ALLOC_QTY, ").append("C.VAL AS ALLOC_VAL, ").
                                    append(
                                            "A.UNIT_PRICE, ").append("A.DISC_RATE, ").append(
                                            "A.FNL_PRICE, ").
                                    append("A.TAX_RATE, ").append(
                                            "A.MK_UNIT_PRICE, ").append(
                                            "A.REMARKS, A.DTL_RMK ")
                                    .append("FROM $@ACCESS@(((((((($").append(
                                            "(SELECT B.UNIT_ID, B.IBC_NUM " +
                                            "AS DOC_NUM, ").append(
                                            "B.DOC_DATE, $IIF$(C.REQD_DATE IS NULL, ").
                                    append("B.REQD_DATE, C.REQD_DATE) AS REQD_DATE, ").
                                    append(
                                            "D.IBO_NUM, B.IS_SPOT, B.SPL_ENABLED, ").
                                    append(
                                            "B.PLAN_CTRL, B.BXI_ENABLED, B.UNIT_ID AS RCV_UNIT_ID, ").
                                    append("B.RCV_WAREH_ID, B.RCV_FSCL_UNIT_ID, ").
                                    append(
                                            "B.ORD_TYPE, $IIF$(B.RCV_WAREH_ID IS NULL, ").
                                    append(
                                            "B.RCV_WAREH_ID, NULL) AS END_UNIT_ID, ").
                                    append("C.PROD_ID, E.PROD_CODE, E.PROD_CLS_ID, ").
                                    append("E.COLOR_ID, E.EDITION, E.SPEC_ID, ").append("C.QTY, C.DELIV_QTY, ").
                                    append("C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, ").
                                    append(
                                            "C.TAX_RATE, C.MK_UNIT_PRICE, B.REMARKS, C.REMARKS AS DTL_RMK ").
                                    append(
                                            "FROM $@ACCESS@((($").append("IBC B INNER JOIN IBC_DTL C ON (B.UNIT_ID = C.UNIT_ID AND B.IBC_NUM = C.IBC_NUM)").
                                    append(
                                            "$@ACCESS@)$ ").
                                    append("LEFT OUTER JOIN IBO D ON (B.UNIT_ID = D.UNIT_ID AND B.IBC_NUM = D.IBC_NUM AND D.PROGRESS = 'PG' AND D.CANCELLED = 'F'").
                                    append(
                                            admeasurePlanSharedBetweenUsers ?
                                            "" :
                                            " AND D.OPR_ID = " + userId).
                                    append(")")
                                    .append("$@ACCESS@)$ ")
                                    .append(
                                            "INNER JOIN PRODUCT E ON (C.PROD_ID = E.PROD_ID)")
                                    .append("$@ACCESS@)$ ")
                                    .append("WHERE B.UNIT_ID = ").append(
                                            ownerId).append(" ")
                                    .append(
                                            "AND B.IMPL_BY_INS = '").append("T")
                                    .append(
                                            "' ")
                                    .append(
                                            "AND B.PROGRESS = '").append("CK")
                                    .append("' ").append(
                                            "AND B.SUSPENDED = '").append(
                                            "F")
                                    .append("' ").append(
                                            "AND B.CANCELLED = '").append("F")
                                    .append("' ").append("AND B.EFFECTIVE = '").
                                    append("T")
                                    .append("' ").append(
                                            "AND (B.DELIV_WAREH_ID = ").append(
                                            documentUnitId).
                                    append(
                                            " ")
                                    .append(
                                            "OR B.DELIV_WAREH_ID IS NULL) ")
                                    .append(
                                            "AND E.PROD_CLS_ID = ").append(
                                            receiptUnitId).append(" ")
                                    .append(
                                            "AND B.BXI_ENABLED = '").append(
                                            BoolStr.getString(inclBxi)).
                                    append("' ").
                                    append(" UNION ALL ").
                                    append("SELECT B.UNIT_ID, B.IBC_NUM AS DOC_NUM, B.DOC_DATE, NULL AS REQD_DATE, ").
                                    append("D.IBO_NUM, B.IS_SPOT, B.SPL_ENABLED, ").
                                    append("B.PLAN_CTRL, B.BXI_ENABLED, B.UNIT_ID AS RCV_UNIT_ID, ").
                                    append("B.RCV_WAREH_ID, B.RCV_FSCL_UNIT_ID, ").
                                    append("B.ORD_TYPE, $IIF$(B.RCV_WAREH_ID IS NULL, B.RCV_WAREH_ID, NULL) AS END_UNIT_ID, ").
                                    append("C.PROD_ID, E.PROD_CODE, E.PROD_CLS_ID, ").
                                    append("E.COLOR_ID, E.EDITION, E.SPEC_ID, 0 AS QTY, 0 AS DELIV_QTY, ").
                                    append("C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, B.REMARKS, NULL AS DTL_RMK ").
                                    append("FROM $@ACCESS@((($").append("IBC B ").
                                    append("INNER JOIN IBO D ON (B.UNIT_ID = D.UNIT_ID AND B.IBC_NUM = D.IBC_NUM AND D.PROGRESS = '").append("PG").
                                    append("' AND D.CANCELLED = '").append("F").
                                    append("'").
                                    append(admeasurePlanSharedBetweenUsers ?
                                           "" :
                                           " AND D.OPR_ID = " + userId).
                                    append(")$@ACCESS@)$ ").
                                    append("INNER JOIN IBO_DTL C ON (D.UNIT_ID = C.UNIT_ID AND D.IBO_NUM = C.IBO_NUM)$@ACCESS@)$ ").
                                    append("INNER JOIN PRODUCT E ON (C.PROD_ID = E.PROD_ID)$@ACCESS@)$ ").
                                    append("WHERE B.UNIT_ID = ").append(ownerId).append(" ").
                                    append("AND B.IMPL_BY_INS = '").append("T").append("' ").
                                    append("AND B.PROGRESS = '").append("CK").append("' ").
                                    append("AND B.SUSPENDED = '").append("F").append("' ").
                                    append("AND B.CANCELLED = '").append("F").append("' ").
                                    append("AND B.EFFECTIVE = '").append("T").append("' ").
                                    append("AND (B.DELIV_WAREH_ID = ").append(documentUnitId).append(" ").
                                    append("OR B.DELIV_WAREH_ID IS NULL) ").
                                    append("AND E.PROD_CLS_ID = ").append(receiptUnitId).append(" ").
                                    append("AND B.BXI_ENABLED = '").append(BoolStr.getString(inclBxi)).append("' ").
                                    append(") A ").
                                    append("LEFT OUTER JOIN IBO_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.IBO_NUM = C.IBO_NUM AND A.PROD_ID = C.PROD_ID)$@ACCESS@)$ ").
                                    append("LEFT OUTER JOIN ").
                                    append(
                                            "(SELECT A.UNIT_ID, A.IBC_NUM, B.PROD_ID, ").append("SUM($IIF$(A.IBO_KIND = '").append(
                                            "P")
                                    .append(
                                            "', B.QTY, 0)) AS PLAN_QTY, ")
                                    .append(
                                            "SUM($IIF$(A.IBO_KIND = '").append("T")
                                    .append("', B.QTY, 0)) AS ADM_QTY ")
                                    .append(
                                            "FROM IBO A INNER JOIN IBO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) ")
                                    .append("WHERE A.PROGRESS IN ('").append(
                                            "CN").append("','")
                                    .append("CK").append("','").append("DG")
                                    .append("') AND A.CANCELLED = '").append(
                                            "F").append("' ")
                                    .append(
                                            "GROUP BY A.UNIT_ID, A.IBC_NUM, B.PROD_ID")
                                    .append(") D ON (A.UNIT_ID = D.UNIT_ID " +
                                                    "AND A.DOC_NUM = D.IBC_NUM AND A.PROD_ID = D.PROD_ID)").
                                    append(
                                            "$@ACCESS@)$ ")
                                    .append(
                                            "INNER JOIN PROD_CLS F ON (A.PROD_CLS_ID = F.PROD_CLS_ID)")
                                    .append("$@ACCESS@)$ ")
                                    .append(
                                            "LEFT OUTER JOIN SYS_UNIT G ON (A.UNIT_ID = G.UNIT_ID)")
                                    .append("$@ACCESS@)$ ").append(
                                            "LEFT OUTER JOIN WAREH H ON (A.RCV_WAREH_ID = H.WAREH_ID)").
                                    append("$@ACCESS@)$ ").append(
                                            "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (H.WAREH_ID = I.UNIT_ID AND H.OWNER_ID = I.OWNER_ID)").
                                    append("$@ACCESS@)$ ").append(
                                            "LEFT OUTER JOIN SYS_UNIT J ON (A.RCV_WAREH_ID = J.UNIT_ID)").
                                    append("$@ACCESS@)$ ").append(
                                            "LEFT OUTER JOIN PROD_CAT K ON (F.PROD_CAT_ID = K.PROD_CAT_ID)").
                                    append("$@ACCESS@)$").toString(),
                                    inclQtyMetTmp ? "" :
                                    "$IIF$(A.PLAN_CTRL = 'F', A.QTY, $IIF$(D.PLAN_QTY IS NULL, 0, D.PLAN_QTY))" +
                                    " - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - $IIF$(D.ADM_QTY IS NULL, 0, D.ADM_QTY) > 0",
                                    "", "", "", templateId, colMapping);

                    // Both strings must be captured before prepare, because prepare is given the
                    // final combined text.
                    ibc_Qty_Sql = ns.getSql();

                    // An empty or missing DOC_TYPE combines both document kinds. "SLC" selects
                    // only supply contracts. Any other non-empty value selects transfer contracts.
                    // ORDER BY is added after the UNION, so it sorts the combined rows by DOC_NUM.
                    // Both queries expose DOC_NUM at the same position for this reason.
                    if (isDocType == null || isDocType.length() == 0) {
                        // Union all
                        ns.prepare(new StringBuilder(slc_Qty_Sql).append(" UNION ALL ")
                                   .append(ibc_Qty_Sql)
                                   .append(" ORDER BY DOC_NUM").toString());
                    } else {
                        if (isDocType.equals("SLC")) {
                            ns.prepare(new StringBuilder(slc_Qty_Sql).
                                    append(" ORDER BY DOC_NUM").toString());
                        } else {
                            ns.prepare(new StringBuilder(ibc_Qty_Sql).
                                    append(" ORDER BY DOC_NUM").toString());
                        }
                    }

                    RecordSetHelper.loadFromResultSet(ns.executeQuery(), qtyRs);


            }

            // 定义RecordSet与ResultSet间的字段对应关系
            if (boxRs != null) {
                String slc_Box_Sql = null;

                // 3.编码级(箱数)营销体系供货合同清算单明细
                colMapping.clear();
                colMapping.put("DOC_DATE", "A.DOC_DATE");
                colMapping.put("RCV_UNIT_NUM", "M.UNIT_NUM");
                colMapping.put("RCV_WAREH_NUM", "I.UNIT_NUM");
                colMapping.put("END_UNIT_NUM", "L.UNIT_NUM");
                colMapping.put("IS_SPOT", "A.IS_SPOT");

                // The box query works at the PSC_BXI level. Rows are keyed by product class,
                // colour, edition and EGN_STR, not by product. TASK_BOX follows the same rule as
                // TASK_QTY, using BOX columns. Prices come from subquery E, which takes the MAX of
                // each price field over the contract's PSC_DTL lines in the same product class.
                // When those lines differ, the values shown may come from different lines.
                ProvideHelper
                        .composeSql(ns,
                                    new StringBuilder().
                                    append(
                                            "SELECT 'SLC' AS DOC_TYPE, ").append(
                                            "A.UNIT_ID, ").append("A.DOC_NUM, ").
                                    append("A.DOC_DATE, ").append("A.REQD_DATE, ").
                                    append(
                                            "A.IS_SPOT, ").append(
                                            "A.SPL_ENABLED, ").
                                    append("A.BXI_ENABLED, ").append(
                                            "A.RCV_UNIT_ID, ").append(
                                            "M.UNIT_NUM AS RCV_UNIT_NUM, ").
                                    append(
                                            "G.UNIT_NAME AS RCV_UNIT_NAME, ").
                                    append("A.END_UNIT_ID, ").append(
                                            "L.UNIT_NUM AS END_UNIT_NUM, ").
                                    append("K.UNIT_NAME AS END_UNIT_NAME, ").
                                    append(
                                            "A.ORD_TYPE, ").append(
                                            "A.RCV_WAREH_ID, ").append(
                                            "I.UNIT_NUM AS RCV_WAREH_NUM, ").
                                    append("J.UNIT_NAME AS RCV_WAREH_NAME, ").
                                    append(
                                            "A.RCV_FSCL_UNIT_ID, ").append(
                                            "$IIF$(B.SLO_NUM IS NULL, '', ").
                                    append("'SLO') AS JOB_DOC_TYPE, ").append(
                                            "B.UNIT_ID " +
                                            "AS JOB_DOC_UNIT_ID, ").append(
                                            "B.SLO_NUM AS JOB_DOC_NUM, ").
                                    append("A.PROD_CLS_ID, ").append("F.PROD_CLS_CODE, ").
                                    append("F.PROD_NAME, ").append(
                                            "F.SEASON, ").append("F.PROD_CAT_ID, ").
                                    append(
                                            "F.LST_PRICE, ").append("N.PROD_CAT_NAME, ").
                                    append(
                                            "F.QTY_DIGIT, ").append("F.SPEC_GRP_ID, ").
                                    append(
                                            "A.COLOR_ID, ").append("A.EDITION, ").
                                    append(
                                            "A.EGN_STR, ").append(
                                            "A.SAT_ID, ").
                                    append("A.UNIT_QTY, ").append(
                                            "A.BOX AS CNTR_BOX, ").
                                    append("$IIF$(A.PLAN_CTRL = 'F', A.BOX, ").
                                    append(
                                            "$IIF$(D.PLAN_BOX IS NULL, 0, D.PLAN_BOX))").
                                    append(
                                            " - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - " +
                                            "$IIF$(D.ADM_BOX IS NULL, 0, D.ADM_BOX) AS TASK_BOX, ").
                                    append("C.BOX AS ALLOC_BOX, ").append(
                                            "E.UNIT_PRICE, ").append(
                                            "E.DISC_RATE, ").
                                    append(
                                            "E.FNL_PRICE, ").append("E.TAX_RATE, ").
                                    append(
                                            "E.MK_UNIT_PRICE, ").append("A.REMARKS, ").
                                    append("A.DTL_RMK ").append("FROM $@ACCESS@((((((((((((($ ").
                                    append("(SELECT A.SLC_NUM AS DOC_NUM, B.PSC_NUM, ").
                                    append(
                                            "B.DOC_DATE, $IIF$(C.REQD_DATE IS NULL, ").append(
                                            "B.REQD_DATE, C.REQD_DATE) AS REQD_DATE, ").
                                    append(
                                            "D.PSO_NUM, B.IS_SPOT, B.SPL_ENABLED, ").
                                    append(
                                            "B.PLAN_CTRL, B.BXI_ENABLED, A.UNIT_ID, B.VENDEE_ID AS RCV_UNIT_ID, ").
                                    append(
                                            "B.VDE_WAREH_ID AS RCV_WAREH_ID, B.VDE_FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID, ").
                                    append("B.END_UNIT_ID, B.ORD_TYPE, ").
                                    append(
                                            "C.PROD_CLS_ID, C.COLOR_ID, ").append(
                                            "C.EDITION, ").append("C.EGN_STR, ").
                                    append(
                                            "C.SAT_ID, C.UNIT_QTY, ").append(
                                            "C.BOX, C.DELIV_BOX, ").
                                    append("B.REMARKS, C.REMARKS AS DTL_RMK ").
                                    append("FROM $@ACCESS@((($").append("SLC A ").
                                    append("INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)").
                                    append(
                                            "$@ACCESS@)$ ").
                                    append(
                                            "INNER JOIN PSC_BXI C ON (B.PSC_NUM = C.PSC_NUM)").
                                    append("$@ACCESS@)$ ").append(
                                            "LEFT OUTER JOIN PSO D ON (A.PSC_NUM = D.PSC_NUM AND ").
                                    append("D.PROGRESS = '").append("PG").
                                    append(
                                            "' AND D.CANCELLED = '").append("F").
                                    append(
                                            "'")
                                    .append(
                                            admeasurePlanSharedBetweenUsers ?
                                            "" : " AND D.OPR_ID = " + userId).
                                    append(
                                            ")")
                                    .append("$@ACCESS@)$ ")
                                    .append("WHERE A.UNIT_ID = ").append(
                                            ownerId).append(" ")
                                    .append("AND B.IMPL_BY_INS = '").append(
                                            "T").append("' ")
                                    .append("AND B.IS_PU_ITMD = '").append("F").append(
                                            "' ")
                                    .append("AND B.IS_SL_ITMD = '").append(
                                            "F").append(
                                            "' ")
                                    .append("AND B.PROGRESS = '").append(
                                            "CK").append("' ")
                                    .append("AND A.SUSPENDED = '").append(
                                            "F").append("' ")
                                    .append("AND B.EFFECTIVE = '").append(
                                            "T").append(
                                            "' ")
                                    .append("AND B.CANCELLED = '").append("F")
                                    .append("' ")
                                    .append("AND B.BXI_ENABLED = '").append("T")
                                    .append("' ")
                                    .append("AND (B.VDR_WAREH_ID = ").append(
                                            documentUnitId).append(" ")
                                    .append("OR B.VDR_WAREH_ID IS NULL) ")
                                    .append("AND C.PROD_CLS_ID = ").append(
                                            receiptUnitId).append(" ")
                                    .append("AND B.BXI_ENABLED = '").append(
                                            BoolStr.getString(inclBxi)).append(
                                            "' ")
                                    .append(additionalClause.toString()).
                                    append(
                                            ") ")
                                    .append("A ")
                                    .append(
                                            "LEFT OUTER JOIN SLO B ON (A.PSO_NUM = B.PSO_NUM)")
                                    .append("$@ACCESS@)$ ")
                                    .append(
                                            "LEFT OUTER JOIN PSO_BXI C ON (A.PSO_NUM = C.PSO_NUM AND A.PROD_CLS_ID = C.PROD_CLS_ID ")
                                    .append(
                                            "AND A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION AND A.EGN_STR = C.EGN_STR)")
                                    .append("$@ACCESS@)$ ").append(
                                            "LEFT OUTER JOIN ").
                                    append(
                                            "(SELECT A.PSC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, ").
                                    append("SUM($IIF$(A.PSO_KIND = '").append(
                                            "P").append("', B.BOX, 0)) AS PLAN_BOX, ").append(
                                            "SUM($IIF$(A.PSO_KIND = '").append(
                                            "T").append("', B.BOX, 0)) AS ADM_BOX ").
                                    append("FROM PSO A INNER JOIN PSO_BXI B ON (A.PSO_NUM = B.PSO_NUM) ").
                                    append("WHERE A.PROGRESS IN ('").append("CN").
                                    append(
                                            "','").
                                    append(
                                            "EK").append(
                                            "','").
                                    append(
                                            "RK").append("','").
                                    append(
                                            "CK").append("','").
                                    append(
                                            "DG").append("') AND A.CANCELLED = '").
                                    append("F").append("' ").append(
                                            "GROUP BY A.PSC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR").
                                    append(
                                            ") D ON (A.PSC_NUM = D.PSC_NUM AND A.PROD_CLS_ID = D.PROD_CLS_ID ").
                                    append(
                                            "AND A.COLOR_ID = D.COLOR_ID AND A.EDITION = D.EDITION AND A.EGN_STR = D.EGN_STR)").
                                    append("$@ACCESS@)$ ").append(
                                            "LEFT OUTER JOIN ").
                                    append(
                                            "(SELECT A.PSC_NUM, B.PROD_CLS_ID, ").
                                    append("MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) " +
                                           "AS DISC_RATE, ").append(
                                            "MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) " +
                                            "AS TAX_RATE, ").
                                    append(
                                            "MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE ").
                                    append("FROM PSC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) ").
                                    append("GROUP BY A.PSC_NUM, B.PROD_CLS_ID").append(
                                            ") E ON (A.PSC_NUM = E.PSC_NUM AND A.PROD_CLS_ID = E.PROD_CLS_ID)").
                                    append("$@ACCESS@)$ ").append(
                                            "INNER JOIN PROD_CLS F ON (A.PROD_CLS_ID = F.PROD_CLS_ID)").
                                    append(
                                            "$@ACCESS@)$ ")
                                    .append(
                                            "LEFT OUTER JOIN SYS_UNIT G ON (A.RCV_UNIT_ID = G.UNIT_ID)")
                                    .append("$@ACCESS@)$ ").append(
                                            "LEFT OUTER JOIN SYS_UNIT_OWNER M ON (A.RCV_UNIT_ID = M.UNIT_ID AND A.UNIT_ID = M.OWNER_ID)").
                                    append("$@ACCESS@)$ ")
                                    .append("LEFT OUTER JOIN WAREH H ON (A.RCV_WAREH_ID = H.WAREH_ID)")
                                    .append("$@ACCESS@)$ ")
                                    .append("LEFT OUTER JOIN SYS_UNIT_OWNER I ON (H.WAREH_ID = I.UNIT_ID AND H.OWNER_ID = I.OWNER_ID)")
                                    .append("$@ACCESS@)$ ").append(
                                            "LEFT OUTER JOIN SYS_UNIT J ON (A.RCV_WAREH_ID = J.UNIT_ID)").
                                    append("$@ACCESS@)$ ").append(
                                            "LEFT OUTER JOIN SYS_UNIT K ON (A.END_UNIT_ID = K.UNIT_ID)").
                                    append("$@ACCESS@)$ ").append(
                                            "LEFT OUTER JOIN SYS_UNIT_OWNER L ON (A.END_UNIT_ID = L.UNIT_ID AND A.UNIT_ID = L.OWNER_ID)").
                                    append("$@ACCESS@)$ ").append(
                                            "LEFT OUTER JOIN PROD_CAT N ON (F.PROD_CAT_ID = N.PROD_CAT_ID)").
                                    append("$@ACCESS@)$").toString(),
                                    inclQtyMetTmp ? "" :
                                    "$IIF$(A.PLAN_CTRL = 'F', A.BOX, $IIF$(D.PLAN_BOX IS NULL, 0, D.PLAN_BOX))" +
                                    " - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - $IIF$(D.ADM_BOX IS NULL, 0, D.ADM_BOX) > 0",
                                    "", "", "", templateId, colMapping);

                    // This is read before the transfer-contract box query is composed on the same
                    // statement.
                    slc_Box_Sql = ns.getSql();

                // 4.编码级(箱数)批发/分销合同调拨单明细
                colMapping.clear();
                colMapping.put("DOC_DATE", "A.DOC_DATE");
                colMapping.put("RCV_UNIT_NUM", "G.UNIT_CODE");
                colMapping.put("RCV_WAREH_NUM", "I.UNIT_NUM");
                colMapping.put("END_UNIT_NUM", "''");
                colMapping.put("IS_SPOT", "A.IS_SPOT");

                String ibc_Box_Sql = null;
                // The transfer-contract box query follows the same shape as the supply-contract
                // box query, using IBC_BXI, IBO_BXI and IBC_DTL. It also requires BXI_ENABLED =
                // 'T' and matches inclBxi, so it returns rows only when box input was requested.
                ProvideHelper
                        .composeSql(ns,
                                    new StringBuilder().
                                    append("SELECT 'IBC' AS DOC_TYPE, ").append(
                                            "A.UNIT_ID, ").append("A.DOC_NUM, ").
                                    append("A.DOC_DATE, ").append("A.REQD_DATE, ").
                                    append(
                                            "A.IS_SPOT, ").append(
                                            "A.SPL_ENABLED, ").
                                    append("A.BXI_ENABLED, ").append(
                                            "A.RCV_UNIT_ID, ").append(
                                            "G.UNIT_CODE AS RCV_UNIT_NUM, ").
                                    append(
                                            "G.UNIT_NAME AS RCV_UNIT_NAME, ").
                                    append("A.END_UNIT_ID, ").append(
                                            "$IIF$(I.UNIT_NUM IS NULL, ").append(
                                            "I.UNIT_NUM, NULL) AS END_UNIT_NUM, ").
                                    append("$IIF$(J.UNIT_NAME IS NULL, ").
                                    append(
                                            "J.UNIT_NAME, NULL) AS END_UNIT_NAME, ").
                                    append("A.ORD_TYPE, ").append(
                                            "A.RCV_WAREH_ID, ").append(
                                            "I.UNIT_NUM AS RCV_WAREH_NUM, ").
                                    append("J.UNIT_NAME AS RCV_WAREH_NAME, ").
                                    append(
                                            "A.RCV_FSCL_UNIT_ID, ").append(
                                            "$IIF$(A.IBO_NUM IS NULL, '', ").
                                    append("'IBO') AS JOB_DOC_TYPE, ").append(
                                            "A.UNIT_ID " +
                                            "AS JOB_DOC_UNIT_ID, ").append(
                                            "A.IBO_NUM AS JOB_DOC_NUM, ").
                                    append("A.PROD_CLS_ID, ").append("F.PROD_CLS_CODE, ").
                                    append("F.PROD_NAME, ").append(
                                            "F.SEASON, ").append("F.PROD_CAT_ID, ").
                                    append(
                                            "F.LST_PRICE, ").append("K.PROD_CAT_NAME, ").
                                    append(
                                            "F.QTY_DIGIT, ").append("F.SPEC_GRP_ID, ").
                                    append(
                                            "A.COLOR_ID, ").append("A.EDITION, ").
                                    append(
                                            "A.EGN_STR, ").append(
                                            "A.SAT_ID, ").
                                    append("A.UNIT_QTY, ").append(
                                            "A.BOX AS CNTR_BOX, ").
                                    append("$IIF$(A.PLAN_CTRL = 'F', A.BOX, ").
                                    append(
                                            "$IIF$(D.PLAN_BOX IS NULL, 0, D.PLAN_BOX))").
                                    append(" - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - " +
                                           "$IIF$(D.ADM_BOX IS NULL, 0, D.ADM_BOX) AS TASK_BOX, ").
                                    append("C.BOX AS ALLOC_BOX, ").append(
                                            "E.UNIT_PRICE, ").append(
                                            "E.DISC_RATE, ").
                                    append(
                                            "E.FNL_PRICE, ").append("E.TAX_RATE, ").
                                    append(
                                            "E.MK_UNIT_PRICE, ").append(
                                            "A.REMARKS, ").append("A.DTL_RMK ")
                                    .append("FROM $@ACCESS@((((((((($").append(
                                            "(SELECT B.UNIT_ID, B.IBC_NUM AS DOC_NUM, ").
                                    append(
                                            "B.DOC_DATE, $IIF$(C.REQD_DATE IS NULL, ").
                                    append(
                                            "B.REQD_DATE, C.REQD_DATE) AS REQD_DATE, ").append(
                                            "D.IBO_NUM, B.IS_SPOT, B.SPL_ENABLED, ").
                                    append(
                                            "B.PLAN_CTRL, B.BXI_ENABLED, B.UNIT_ID AS RCV_UNIT_ID, ").
                                    append("B.RCV_WAREH_ID, B.RCV_FSCL_UNIT_ID, ").
                                    append(
                                            "B.ORD_TYPE, $IIF$(B.RCV_WAREH_ID IS NULL, ").append(
                                            "B.RCV_WAREH_ID, NULL) " +
                                            "AS END_UNIT_ID, C.PROD_CLS_ID, ").
                                    append("C.COLOR_ID, C.EDITION, C.EGN_STR, ").append(
                                            "C.SAT_ID, C.UNIT_QTY, ").
                                    append(
                                            "C.BOX, C.DELIV_BOX, B.REMARKS, ").
                                    append("C.REMARKS AS DTL_RMK FROM $@ACCESS@(($").
                                    append("IBC B INNER JOIN IBC_BXI C ON (B.UNIT_ID = C.UNIT_ID AND B.IBC_NUM = C.IBC_NUM)").
                                    append("$@ACCESS@)$ ").
                                    append("LEFT OUTER JOIN IBO D ON (B.UNIT_ID = D.UNIT_ID AND B.IBC_NUM = D.IBC_NUM AND D.PROGRESS = 'PG' AND D.CANCELLED = 'F'").
                                    append(
                                            admeasurePlanSharedBetweenUsers ?
                                            "" : " AND D.OPR_ID = " + userId).
                                    append(
                                            ")")
                                    .append("$@ACCESS@)$ ")
                                    .append("WHERE B.UNIT_ID = ").append(
                                            ownerId).append(" ")
                                    .append(
                                            "AND B.IMPL_BY_INS = '").append("T")
                                    .append(
                                            "' ")
                                    .append(
                                            "AND B.PROGRESS = '").append("CK")
                                    .append("' ").append(
                                            "AND B.SUSPENDED = '").append(
                                            "F")
                                    .append("' ").append(
                                            "AND B.CANCELLED = '").append("F")
                                    .append("' ").append("AND B.EFFECTIVE = '").
                                    append("T")
                                    .append("' ").append(
                                            "AND B.BXI_ENABLED = '").append("T").
                                    append("' ")
                                    .append(
                                            "AND (B.DELIV_WAREH_ID = ").append(
                                            documentUnitId).
                                    append(
                                            " ")
                                    .append(
                                            "OR B.DELIV_WAREH_ID IS NULL) ")
                                    .append(
                                            "AND C.PROD_CLS_ID = ").append(
                                            receiptUnitId).append(" ")
                                    .append(
                                            "AND B.BXI_ENABLED = '").append(
                                            BoolStr.getString(inclBxi)).
                                    append(
                                            "' ")
                                    .append(") A ")
                                    .append(
                                            "LEFT OUTER JOIN IBO_BXI C ON (A.UNIT_ID = C.UNIT_ID AND A.IBO_NUM = C.IBO_NUM ")
                                    .append(
                                            "AND A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID ")
                                    .append(
                                            "AND A.EDITION = C.EDITION AND A.EGN_STR = C.EGN_STR)")
                                    .append("$@ACCESS@)$ ")
                                    .append("LEFT OUTER JOIN ").append("(SELECT A.UNIT_ID, A.IBC_NUM, B.PROD_CLS_ID, ").
                                    append(
                                            "B.COLOR_ID, B.EDITION, B.EGN_STR, ").
                                    append("SUM($IIF$(A.IBO_KIND = '").append("P").
                                    append(
                                            "', B.BOX, 0)) AS PLAN_BOX, ").append("SUM($IIF$(A.IBO_KIND = '").
                                    append("T")
                                    .append(
                                            "', B.BOX, 0)) AS ADM_BOX ").append(
                                            "FROM IBO A INNER JOIN IBO_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) ").append(
                                            "WHERE A.PROGRESS IN ('").append(
                                            "CN").append(
                                            "','")
                                    .append("CK").append("','").append("DG")
                                    .append(
                                            "') AND A.CANCELLED = '").append("F").
                                    append("' ").append(
                                            "GROUP BY A.UNIT_ID, A.IBC_NUM, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR").
                                    append(
                                            ") D ON (A.UNIT_ID = D.UNIT_ID AND A.DOC_NUM = D.IBC_NUM ").
                                    append(
                                            "AND A.PROD_CLS_ID = D.PROD_CLS_ID AND A.COLOR_ID = D.COLOR_ID ").
                                    append(
                                            "AND A.EDITION = D.EDITION AND A.EGN_STR = D.EGN_STR)")
                                    .append("$@ACCESS@)$ ")
                                    .append("LEFT OUTER JOIN ").append("(SELECT A.UNIT_ID, A.IBC_NUM, B.PROD_CLS_ID, ").
                                    append(
                                            "MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, ").
                                    append(
                                            "MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE, ").
                                    append(
                                            "MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE ")
                                    .append(
                                            "FROM IBC_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) ").
                                    append(
                                            "GROUP BY A.UNIT_ID, A.IBC_NUM, B.PROD_CLS_ID").append(
                                            ") E ON (A.UNIT_ID = E.UNIT_ID AND A.DOC_NUM = E.IBC_NUM AND A.PROD_CLS_ID = E.PROD_CLS_ID)").
                                    append("$@ACCESS@)$ ")
                                    .append("INNER JOIN PROD_CLS F ON (A.PROD_CLS_ID = F.PROD_CLS_ID)")
                                    .append("$@ACCESS@)$ ")
                                    .append("LEFT OUTER JOIN SYS_UNIT G ON (A.UNIT_ID = G.UNIT_ID)")
                                    .append("$@ACCESS@)$ ")
                                    .append("LEFT OUTER JOIN WAREH H ON (A.RCV_WAREH_ID = H.WAREH_ID)")
                                    .append("$@ACCESS@)$ ").append(
                                            "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (H.WAREH_ID = I.UNIT_ID AND H.OWNER_ID = I.OWNER_ID)").
                                    append("$@ACCESS@)$ ")
                                    .append("LEFT OUTER JOIN SYS_UNIT J ON (A.RCV_WAREH_ID = J.UNIT_ID)")
                                    .append("$@ACCESS@)$ ")
                                    .append("LEFT OUTER JOIN PROD_CAT K ON (F.PROD_CAT_ID = K.PROD_CAT_ID)")
                                    .append("$@ACCESS@)$").toString(),
                                    inclQtyMetTmp ? "" :
                                    "$IIF$(A.PLAN_CTRL = 'F', A.BOX, $IIF$(D.PLAN_BOX IS NULL, 0, D.PLAN_BOX))" +
                                    " - $IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - $IIF$(D.ADM_BOX IS NULL, 0, D.ADM_BOX) > 0",
                                    "", "", "", templateId, colMapping);

                    // This is read before prepare replaces the statement's text.
                    ibc_Box_Sql = ns.getSql();

                    // This uses the same DOC_TYPE rule as the quantity query: empty means both
                    // kinds, "SLC" means supply contracts only, and anything else means transfer
                    // contracts only.
                    if (isDocType == null || isDocType.length() == 0) {
                        // Union all
                        ns.prepare(new StringBuilder(slc_Box_Sql).append(" UNION ALL ")
                                   .append(ibc_Box_Sql)
                                   .append(" ORDER BY DOC_NUM").toString());
                    } else {
                        if (isDocType.equals("SLC")) {
                            ns.prepare(new StringBuilder(slc_Box_Sql).
                                    append(" ORDER BY DOC_NUM").toString());
                        } else {
                            ns.prepare(new StringBuilder(ibc_Box_Sql).
                                    append(" ORDER BY DOC_NUM").toString());
                        }
                    }
                    RecordSetHelper.loadFromResultSet(ns.executeQuery(), boxRs);
            }
            // ns is closed only on the success path.
            ns.close();

            return true;
        } catch (Exception ex) {
            // Any exception, including one from the privilege check, ends up here as a message in
            // exception and a false result.
            ExceptionFormat.format(ex, exception);
            return false;
        }
    }
}
