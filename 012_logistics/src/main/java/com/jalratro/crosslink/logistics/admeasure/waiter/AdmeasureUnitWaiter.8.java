package com.jalratro.crosslink.logistics.admeasure.waiter;
import com.jalratro.crosslink.logistics.admeasure.homeintf.AdmeasureUnitHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Builds the admeasure task lists for sales (SLO/SLC) and IBO/IBC job documents, reading rows from
 * the database into caller-supplied record sets.
 */
public class AdmeasureUnitWaiter implements AdmeasureUnitHome {
    private static final ResourceBundle messageBundle =
            ResourceBundle.getBundle(
                    AdmeasureUnitWaiter.class.getPackage().getName() +
                    ".Res");

    /**
     * Fills recordSets.value[0] with per-product task lines and recordSets.value[1] with per-box
     * lines for the given warehouse and job documents. Returns true on success; on any exception
     * it writes the formatted trace to errorStackTrace and returns false. Each jobNums row is {doc
     * type, doc number}, and only the types "SLO" and "IBO" are used.
     */
    public boolean listJobDetail(BigDecimal warehId, Object[][] jobNums,
                                 Object parameters, Object resourceKey,
                                 VariantHolder<Object> recordSets,
                                 VariantHolder<String> errorStackTrace) {

        try {
            // All three flags default to false when parameters is null or a key is absent.
            boolean qtyMetIncluded = false;
            boolean fullSpec = false;
            boolean bySeq = false;

            if (parameters != null) {
                // parameters must be a HashMap whose values are Boolean, or the casts below throw
                // and the method returns false.
                HashMap parameterTable = (HashMap) parameters;
                Boolean qtyMetIncludedObject = (Boolean)parameterTable.get("QTY_MET_INCLUDED");
                qtyMetIncluded = (qtyMetIncludedObject != null) ? qtyMetIncludedObject.booleanValue() : false;
                Boolean fullSpecObject = (Boolean)parameterTable.get("FULL_SPEC");
                fullSpec = (fullSpecObject != null) ? fullSpecObject.booleanValue() : false;
                Boolean bySeqObject = (Boolean)parameterTable.get("BY_SEQ");
                bySeq = (bySeqObject != null) ? bySeqObject.booleanValue() : false;
            }

            // recordSets.value must be a RecordSet[] with at least two slots. A null slot skips
            // that query entirely, so a caller can ask for only detail lines or only box lines.
            RecordSet pscDetail = ((RecordSet[]) recordSets.value)[0];
            RecordSet pscBxi = ((RecordSet[]) recordSets.value)[1];
            // Every subquery below filters on A.UNIT_ID = ownerId, so only job documents of the
            // session's owner unit are listed.
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().
                                 getContext().
                                 getTopic("OWNER_ID");
            SysParameterHome sysParameterHome = (SysParameterHome)
                                                WaiterFactory.getWaiter(
                    SysParameterHome.class);
            // One statement object is reused. composeSql fills it for each part, getSql collects
            // the text, and the combined text is prepared once per record set.
            NamedStatement statement = new NamedStatement(TxUnit.
                    getConnection());
            String sloNums = "";
            String iboNums = "";

            // Collect the job document numbers of each type as a quoted IN-list
            for (int i = 0; i < jobNums.length; i++) {
                // Single quotes inside a number are doubled before quoting, so O'B becomes 'O''B'.
                // Rows of any other type are ignored, and duplicate numbers are kept in the list.
                if (((String) jobNums[i][0]).equals("SLO")) {
                    sloNums += ((sloNums.length() > 0) ? ",'" : "'") +
                               String.valueOf((String) jobNums[i][1]).replace("'", "''") + "'";
                }
                else if (((String) jobNums[i][0]).equals("IBO")) {
                    iboNums += ((iboNums.length() > 0) ? ",'" : "'") +
                               String.valueOf((String) jobNums[i][1]).replace("'", "''") + "'";
                }
            }

            // The parentheses make the list usable after IN. For example, S1 and S2 become
            // ('S1','S2'). An empty list stays empty, and the queries then use "1 = 2" to match no
            // rows.
            if (sloNums.length() > 0) {
                sloNums = "(" + sloNums + ")";
            }

            if (iboNums.length() > 0) {
                iboNums = "(" + iboNums + ")";
            }

            String wareStkFrozenQty = "";
            String wareAstFrozenQty = "";

            // Frozen-stock subtraction is only applied when exactly one job document is listed.
            // With several documents, QTY_ACBL is plain STK_ON_HAND - QTY_CMTD.
            if (jobNums.length == 1) {
                String stockHoldingRule = sysParameterHome.getValue(
                        "STOCK_HOLDING_RULE_WHEN_ADMEASURE");

                // An empty rule leaves both frozen queries empty. Every "length() == 0" test below
                // then drops the E2 join, its extra opening parenthesis and the QTY_FRZ term
                // together.
                if (stockHoldingRule.length() > 0) {
                    String[] frozenQueries = buildFrozenQtyQueries(
                            statement,
                            stockHoldingRule, ownerId,
                            new String[] {
                            sloNums, iboNums
                    });
                    // Index 0 is joined per product against WAREH_STK and index 1 per box key
                    // against WAREH_AST. Both must return WAREH_ID and QTY_FRZ plus the matching
                    // product or box key columns.
                    wareStkFrozenQty = frozenQueries[0];
                    wareAstFrozenQty = frozenQueries[1];
                }
            }

            // A non-empty prefix enables global-edition handling. Its value is also compared as a
            // literal against PRODUCT.EDITION inside the queries.
            String globalEditionPrefix = sysParameterHome.getValue(
                    "PRODUCT_GLOBAL_EDITION");
            // The same variable map is passed to every composeSql call in this method.
            HashMap availVariables = new HashMap();

            String additionalTaskSortFields = "";
            String additionalBoxSortFields = "";
            String sortFields = sysParameterHome.getValue(
                    "DOCUMENT_ADMEASURE_TASK_SORT_FIELDS");

            // The setting is a ';'-separated list, and empty entries are skipped. For "PRIORITY
            // DESC;LVL", the select list gains "J.PRIORITY, J.LVL, ". When bySeq is set, the ORDER
            // BY also gains "J.PRIORITY DESC, J.LVL, ".
            if (sortFields != null && sortFields.length() > 0) {
                String[] sortFieldNames = sortFields.split(";");

                for (String sortFieldName : sortFieldNames) {
                    if (sortFieldName == null || sortFieldName.length() == 0) {
                        continue;
                    }

                    // Strip a trailing sort direction for the select list
                    String fieldName = sortFieldName;
                    // Only text before the first space is a column name, so a direction suffix
                    // must not appear in the select list.
                    int spacePos = sortFieldName.indexOf(" ");
                    if (spacePos >= 0) {
                        fieldName = sortFieldName.substring(0, spacePos);
                    }

                    // Both strings end in ", " because they are spliced directly in front of fixed
                    // column lists.
                    additionalTaskSortFields += "J." + fieldName + ", ";
                    if (bySeq) {
                        additionalBoxSortFields += "J." + sortFieldName + ", ";
                    }
                }
            }

            if (pscDetail != null) {
                String statementText = "";

                // The SLO part also runs when no IBO numbers exist. An empty jobNums therefore
                // still yields one valid query, with "1 = 2" filters and an empty result, plus its
                // ORDER BY.
                if (sloNums.length() > 0 || iboNums.length() == 0) {
                    // The global-edition flag is looked up per document type ("SLC" here, "IBC"
                    // below) in the DOC_GLOBAL_EDITION_ENABLED code table. It is forced off when
                    // no prefix is configured.
                    boolean globalEdition = (globalEditionPrefix.length() > 0) ?
                                            BoolStr.getBoolean(new
                            PatternedCodeTable(sysParameterHome.getValue(
                                    "DOC_GLOBAL_EDITION_ENABLED"))
                                            .get(new String[] { "SLC" }, null)) : false;
                    // TASK_QTY is the open quantity. It starts from CNTR_QTY when PLAN_CTRL = 'F'
                    // and from the planned quantity otherwise, then subtracts the delivered and
                    // admeasured quantities, treating NULL as 0. For example, PLAN_CTRL 'F',
                    // CNTR_QTY 10, DELIV_QTY 3 and ADM_QTY 2 give 5. TASK_VAL is that figure times
                    // FNL_PRICE.
                    String baseQuerySql =
                            "SELECT 'SLC' AS DOC_TYPE, A.SLC_NUM AS DOC_NUM, " +
                            "'SLO' AS JOB_DOC_TYPE, " +
                            "A.UNIT_ID AS JOB_DOC_UNIT_ID, " +
                            "A.SLO_NUM AS JOB_DOC_NUM, " +
                            "A.PROGRESS, A.DOC_DATE, A.REQD_DATE, " +
                            "A.SPL_ENABLED, A.RCV_UNIT_ID, G.UNIT_NUM AS RCV_UNIT_NUM, H.UNIT_NAME AS RCV_UNIT_NAME, " +
                            "A.END_UNIT_ID, M.UNIT_NUM AS END_UNIT_NUM, L.UNIT_NAME AS END_UNIT_NAME, " +
                            "A.RCV_WAREH_ID, I.UNIT_NUM AS RCV_WAREH_NUM, J.UNIT_NAME AS RCV_WAREH_NAME, " +
                            additionalTaskSortFields +
                            "A.RCV_FSCL_UNIT_ID, " +
                            "A.ORD_TYPE, A.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, C.PROD_CLS_CODE, " +
                            "C.PROD_NAME, C.SEASON, C.PROD_CAT_ID, C.MKT_GRD, C.LST_PRICE, N.PROD_CAT_NAME, " +
                            "C.QTY_DIGIT, B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID, " +
                            "E.STK_ON_HAND, E.QTY_CMTD, E.STK_ON_HAND - E.QTY_CMTD" +
                            ((wareStkFrozenQty.length() == 0) ? "" :
                             " - $IIF$(E2.QTY_FRZ IS NULL, 0, E2.QTY_FRZ)") +
                            " AS QTY_ACBL, A.CNTR_QTY, A.CNTR_VAL," +
                            "$IIF$(A.PLAN_CTRL = 'F" +
                            "', A.CNTR_QTY, $IIF$(F.PLAN_QTY IS NULL, 0, F.PLAN_QTY)) - " +
                            "$IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - " +
                            "$IIF$(F.ADM_QTY IS NULL, 0, F.ADM_QTY) AS TASK_QTY, " +
                            "($IIF$(A.PLAN_CTRL = 'F" +
                            "', A.CNTR_QTY, $IIF$(F.PLAN_QTY IS NULL, 0, F.PLAN_QTY)) - " +
                            "$IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - " +
                            "$IIF$(F.ADM_QTY IS NULL, 0, F.ADM_QTY))*A.FNL_PRICE AS TASK_VAL, " +
                            "D.QTY AS ALLOC_QTY, D.VAL AS ALLOC_VAL, " +
                            "A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.MK_UNIT_PRICE, A.REMARKS, A.DTL_RMK " +
                            "FROM $@ACCESS@((((((((((((" +
                            ((wareStkFrozenQty.length() == 0) ? "" : "(") +
                            "$" +
                            "(SELECT " + warehId + " AS WAREH_ID, " +
                            "E.UNIT_ID, E.SLO_NUM, E.PSC_NUM, A.SLC_NUM, " +
                            "E.PSO_NUM, E.PROGRESS, B.DOC_DATE, " +
                            "$IIF$(E.REQD_DATE IS NULL, B.REQD_DATE, E.REQD_DATE) AS REQD_DATE, " +
                            "B.VENDEE_ID AS RCV_UNIT_ID, " +
                            "B.VDE_WAREH_ID AS RCV_WAREH_ID, " +
                            "B.VDE_FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID, B.PLAN_CTRL, " +
                            "B.SPL_ENABLED, B.END_UNIT_ID, B.ORD_TYPE, " +
                            "E.PROD_ID, E.CNTR_QTY, E.CNTR_VAL, E.DELIV_QTY, " +
                            "E.UNIT_PRICE, E.DISC_RATE, E.FNL_PRICE, E.TAX_RATE, E.MK_UNIT_PRICE, B.REMARKS, E.DTL_RMK " +
                            "FROM $@ACCESS@(($SLC A INNER JOIN " +
                            "PSC B ON (A.PSC_NUM = B.PSC_NUM)$@ACCESS@)$ " +
                            "INNER JOIN (" +
                            (globalEdition ?
                             ("SELECT A.UNIT_ID, A.SLO_NUM, A.PSO_NUM, " +
                              "B.PSC_NUM, B.PROGRESS, C.REQD_DATE, C.PROD_ID, " +
                              "C.QTY AS CNTR_QTY, C.QTY * C.FNL_PRICE AS CNTR_VAL, " +
                              "$IIF$(C.DELIV_QTY > C.QTY, C.QTY, C.DELIV_QTY) AS DELIV_QTY, " +
                              "C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, " +
                              "C.REMARKS AS DTL_RMK " +
                              "FROM (((SLO A " +
                              "INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
                              "INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)) " +
                              "INNER JOIN PRODUCT D ON (D.PROD_ID = C.PROD_ID)) " +
                              "WHERE A.UNIT_ID = " + ownerId +
                              ((sloNums.length() > 0) ?
                               (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") +
                              " AND D.EDITION <> '" +
                              globalEditionPrefix +
                              "' AND C.QTY <> 0 UNION ALL " +
                              "SELECT A.UNIT_ID, A.SLO_NUM, A.PSO_NUM, " +
                              "B.PSC_NUM, B.PROGRESS, C.REQD_DATE, C.PROD_ID, " +
                              "C.QTY AS CNTR_QTY, " +
                              "C.QTY * C.FNL_PRICE AS CNTR_VAL, " +
                              "SUM($IIF$(C2.DELIV_QTY > C2.QTY, C2.DELIV_QTY - C2.QTY, 0)) AS DELIV_QTY, " +
                              "C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, " +
                              "C.REMARKS AS DTL_RMK " +
                              "FROM ((((SLO A " +
                              "INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
                              "INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)) " +
                              "INNER JOIN PRODUCT D ON (D.PROD_ID = C.PROD_ID)) " +
                              "INNER JOIN PSC_DTL C2 ON (B.PSC_NUM = C2.PSC_NUM)) " +
                              "INNER JOIN PRODUCT D2 ON (D2.PROD_ID = C2.PROD_ID) " +
                              "WHERE A.UNIT_ID = " + ownerId +
                              ((sloNums.length() > 0) ?
                               (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") +
                              " AND D.EDITION = '" +
                              globalEditionPrefix + "' AND " +
                              "D.PROD_CLS_ID = D2.PROD_CLS_ID AND " +
                              "D.COLOR_ID = D2.COLOR_ID AND " +
                              "D.SPEC_ID = D2.SPEC_ID " +
                              "GROUP BY A.UNIT_ID, A.SLO_NUM, A.PSO_NUM, " +
                              "B.PSC_NUM, B.PROGRESS, C.REQD_DATE, C.PROD_ID, " +
                              "C.QTY, C.QTY * C.FNL_PRICE, " +
                              "C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, " +
                              "C.REMARKS ") :
                             ("SELECT A.UNIT_ID, A.SLO_NUM, A.PSO_NUM, " +
                              "B.PSC_NUM, B.PROGRESS, C.REQD_DATE, C.PROD_ID, " +
                              "C.QTY AS CNTR_QTY, C.QTY * C.FNL_PRICE AS CNTR_VAL, " +
                              "C.DELIV_QTY, " +
                              "C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, " +
                              "C.REMARKS AS DTL_RMK " +
                              "FROM (SLO A " +
                              "INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
                              "INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM) " +
                              "WHERE A.UNIT_ID = " + ownerId +
                              ((sloNums.length() > 0) ?
                               (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2"))) +
                            (fullSpec ?
                             (" UNION ALL " +
                              "SELECT A.UNIT_ID, A.SLO_NUM, A.PSO_NUM, " +
                              "A.PSC_NUM, A.PROGRESS, NULL AS REQD_DATE, " +
                              "B.PROD_ID, " +
                              "0 AS CNTR_QTY, " +
                              "0 AS CNTR_VAL, " +
                              "0 AS DELIV_QTY, " +
                              "A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.MK_UNIT_PRICE, " +
                              "NULL AS DTL_RMK " +
                              "FROM (SELECT A.UNIT_ID, A.SLO_NUM, A.PSO_NUM, " +
                              "B.PSC_NUM, B.PROGRESS, " +
                              "D.PROD_CLS_ID, D.COLOR_ID, D.EDITION, " +
                              "$ROUND$($IIF$(MAX(C.DISC_RATE) = 0, MAX(C.UNIT_PRICE), MAX(C.FNL_PRICE) / MAX(C.DISC_RATE)), 4) AS UNIT_PRICE, " +
                              "MAX(C.DISC_RATE) AS DISC_RATE, " +
                              "MAX(C.FNL_PRICE) AS FNL_PRICE, " +
                              "MAX(C.TAX_RATE) AS TAX_RATE, " +
                              "MAX(C.MK_UNIT_PRICE) AS MK_UNIT_PRICE " +
                              "FROM ((SLO A " +
                              "INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
                              "INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM)) " +
                              "INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID) " +
                              "WHERE A.UNIT_ID = " + ownerId +
                              ((sloNums.length() > 0) ?
                               (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") +
                              " GROUP BY A.UNIT_ID, A.SLO_NUM, A.PSO_NUM, " +
                              "B.PSC_NUM, B.PROGRESS, " +
                              "D.PROD_CLS_ID, D.COLOR_ID, D.EDITION) A " +
                              "INNER JOIN PRODUCT B " +
                              "ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND " +
                              "A.EDITION = B.EDITION) " +
                              "WHERE B.DELETED = 'F" +
                              "' AND NOT EXISTS " +
                              "(SELECT 1 FROM PSC_DTL C WHERE C.PSC_NUM = A.PSC_NUM " +
                              "AND C.PROD_ID = B.PROD_ID)") :
                             (qtyMetIncluded ?
                              (" UNION ALL " +
                               "SELECT A.UNIT_ID, A.SLO_NUM, A.PSO_NUM, " +
                               "B.PSC_NUM, B.PROGRESS, NULL AS REQD_DATE, " +
                               "C.PROD_ID, " +
                               "0 AS CNTR_QTY, " +
                               "0 AS CNTR_VAL, " +
                               "0 AS DELIV_QTY, " +
                               "C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, " +
                               "NULL AS DTL_RMK " +
                               "FROM (SLO A " +
                               "INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
                               "INNER JOIN PSO_DTL C ON (A.PSO_NUM = C.PSO_NUM) " +
                               "WHERE A.UNIT_ID = " + ownerId +
                               ((sloNums.length() > 0) ?
                                (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") +
                               " AND NOT EXISTS " +
                               "(SELECT 1 FROM PSC_DTL D WHERE D.PSC_NUM = B.PSC_NUM " +
                               "AND D.PROD_ID = C.PROD_ID)") : "")) +
                            ") E ON (B.PSC_NUM = E.PSC_NUM)" +
                            "$@ACCESS@)$ " +
                            ") A " +
                            "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)$@ACCESS@)$ " +
                            "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN PSO_DTL D ON (A.PSO_NUM = D.PSO_NUM AND " +
                            "A.PROD_ID = D.PROD_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN WAREH_STK E ON (E.WAREH_ID = A.WAREH_ID AND " +
                            "E.PROD_ID = A.PROD_ID)$@ACCESS@)$ " +
                            ((wareStkFrozenQty.length() == 0) ? "" :
                             ("LEFT OUTER JOIN (" + wareStkFrozenQty +
                              ") E2 ON (A.WAREH_ID = E2.WAREH_ID AND " +
                              "A.PROD_ID = E2.PROD_ID)$@ACCESS@)$ ")) +
                            "LEFT OUTER JOIN (" +
                            (globalEdition ?
                             ("SELECT C.PSC_NUM, D.PROD_ID, " +
                              "$IIF$($IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY) >= C.QTY, 0, $IIF$(O.PLAN_QTY > C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY), C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY), O.PLAN_QTY)) AS PLAN_QTY, " +
                              "$IIF$($IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY) >= C.QTY, 0, $IIF$(O.ADM_QTY > C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY), C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY), O.ADM_QTY)) AS ADM_QTY " +
                              "FROM ((PSC_DTL C INNER JOIN " +
                              "(SELECT B.PSC_NUM, D.PROD_ID, " +
                              "SUM($IIF$(C.PSO_KIND = 'P" +
                              "', D.QTY, 0)) AS PLAN_QTY, " +
                              "SUM($IIF$(C.PSO_KIND = 'T" +
                              "', D.QTY, 0)) AS ADM_QTY " +
                              "FROM ((SLO A " +
                              "INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
                              "INNER JOIN PSO C ON (B.PSC_NUM = C.PSC_NUM)) " +
                              "INNER JOIN PSO_DTL D ON (C.PSO_NUM = D.PSO_NUM) " +
                              "WHERE A.UNIT_ID = " + ownerId +
                              ((sloNums.length() > 0) ?
                               (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") +
                              " AND C.PROGRESS IN ('CN','EK','RK','CK','DG') " +
                              "AND C.CANCELLED = 'F" +
                              "' GROUP BY B.PSC_NUM, D.PROD_ID) O " +
                              "ON (C.PSC_NUM = O.PSC_NUM AND " +
                              "C.PROD_ID = O.PROD_ID)) " +
                              "INNER JOIN PRODUCT D ON (D.PROD_ID = C.PROD_ID)) " +
                              "WHERE D.EDITION <> '" +
                              globalEditionPrefix + "' AND C.QTY <> 0 UNION ALL " +
                              "SELECT C.PSC_NUM, C.PROD_ID, " +
                              "SUM($IIF$(C.PROD_ID IS NULL, O.PLAN_QTY, " +
                              "$IIF$($IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) <= C2.QTY, 0, " +
                              "$IIF$(O.PLAN_QTY > $IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) - C2.QTY, " +
                              "$IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) - C2.QTY, " +
                              "O.PLAN_QTY)))) AS PLAN_QTY, " +
                              "SUM($IIF$(C.PROD_ID IS NULL, O.ADM_QTY, " +
                              "$IIF$($IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) <= C2.QTY, 0, " +
                              "$IIF$(O.ADM_QTY > $IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) - C2.QTY, " +
                              "$IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) - C2.QTY, " +
                              "O.ADM_QTY)))) AS ADM_QTY " +
                              "FROM (((((" +
                              "(SELECT B.PSC_NUM, D.PROD_ID, " +
                              "SUM($IIF$(C.PSO_KIND = 'P" +
                              "', D.QTY, 0)) AS PLAN_QTY, " +
                              "SUM($IIF$(C.PSO_KIND = 'T" +
                              "', D.QTY, 0)) AS ADM_QTY " +
                              "FROM ((SLO A " +
                              "INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
                              "INNER JOIN PSO C ON (B.PSC_NUM = C.PSC_NUM)) " +
                              "INNER JOIN PSO_DTL D ON (C.PSO_NUM = D.PSO_NUM) " +
                              "WHERE A.UNIT_ID = " + ownerId +
                              ((sloNums.length() > 0) ?
                               (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") +
                              " AND C.PROGRESS IN ('CN','EK','RK','CK','DG') " +
                              "AND C.CANCELLED = 'F" +
                              "' GROUP BY B.PSC_NUM, D.PROD_ID) O " +
                              "INNER JOIN PSC_DTL C ON (C.PSC_NUM = O.PSC_NUM)) " +
                              "INNER JOIN PRODUCT D ON (D.PROD_ID = C.PROD_ID)) " +
                              "INNER JOIN PRODUCT O1 ON (O.PROD_ID = O1.PROD_ID)) " +
                              "LEFT OUTER JOIN PSC_DTL C2 ON (O.PSC_NUM = C2.PSC_NUM AND " +
                              "O.PROD_ID = C2.PROD_ID)) " +
                              "LEFT OUTER JOIN PRODUCT D2 ON (D2.PROD_ID = C2.PROD_ID)) " +
                              "WHERE D.EDITION = '" +
                              globalEditionPrefix + "' AND " +
                              "D.PROD_CLS_ID = O1.PROD_CLS_ID AND D.COLOR_ID = O1.COLOR_ID AND D.SPEC_ID = O1.SPEC_ID " +
                              "GROUP BY C.PSC_NUM, C.PROD_ID ") :
                             ("SELECT B.PSC_NUM, D.PROD_ID, " +
                              "SUM($IIF$(C.PSO_KIND = 'P" +
                              "', D.QTY, 0)) AS PLAN_QTY, " +
                              "SUM($IIF$(C.PSO_KIND = 'T" +
                              "', D.QTY, 0)) AS ADM_QTY " +
                              "FROM ((SLO A " +
                              "INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
                              "INNER JOIN PSO C ON (B.PSC_NUM = C.PSC_NUM)) " +
                              "INNER JOIN PSO_DTL D ON (C.PSO_NUM = D.PSO_NUM) " +
                              "WHERE A.UNIT_ID = " + ownerId +
                              ((sloNums.length() > 0) ?
                               (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") +
                              " AND C.PROGRESS IN ('CN','EK','RK','CK','DG') " +
                              "AND C.CANCELLED = 'F" +
                              "' GROUP BY B.PSC_NUM, D.PROD_ID")) +
                            ") F ON (A.PSC_NUM = F.PSC_NUM AND " +
                            "A.PROD_ID = F.PROD_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.RCV_UNIT_ID = G.UNIT_ID AND " +
                            "A.UNIT_ID = G.OWNER_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN SYS_UNIT H ON (A.RCV_UNIT_ID = H.UNIT_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (A.RCV_WAREH_ID = I.UNIT_ID AND " +
                            "A.RCV_UNIT_ID = I.OWNER_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN SYS_UNIT J " +
                            "ON (A.RCV_WAREH_ID = J.UNIT_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN SYS_UNIT L ON (A.END_UNIT_ID = L.UNIT_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN SYS_UNIT_OWNER M ON (M.OWNER_ID = A.RCV_UNIT_ID " +
                            " AND A.END_UNIT_ID = M.UNIT_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN PROD_CAT N " +
                            "ON (C.PROD_CAT_ID = N.PROD_CAT_ID)$@ACCESS@)$";

                    // Extra product columns configured in DOCUMENT_ADMEASURE_PRODUCT_FIELDS are
                    // injected against the aliases C and B, which here are PROD_CLS and PRODUCT.
                    baseQuerySql = DocProductClassSQLExtender.extend(
                            sysParameterHome.getValue(
                                    "DOCUMENT_ADMEASURE_PRODUCT_FIELDS"),
                            baseQuerySql, "C;B");

                    // Unless qtyMetIncluded or fullSpec is set, only rows with a positive open
                    // quantity are kept. The zero-quantity rows added by those options would
                    // otherwise be filtered out again.
                    ProvideHelper.composeSql(statement,
                                             baseQuerySql,
                                             (qtyMetIncluded || fullSpec) ?
                                             "" :
                                             "$IIF$(A.PLAN_CTRL = 'F" +
                                             "', A.CNTR_QTY, $IIF$(F.PLAN_QTY IS NULL, 0, F.PLAN_QTY)) - " +
                                             "$IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - " +
                                             "$IIF$(F.ADM_QTY IS NULL, 0, F.ADM_QTY) > 0",
                                             "", "", "", resourceKey,
                                             availVariables);

                    // Parts are glued with UNION ALL, so the SLC and IBC selects must keep the
                    // same column count and order.
                    if (statementText.length() > 0) {
                        statementText += " UNION ALL ";
                    }

                    statementText += statement.getSql();
                }

                if (iboNums.length() > 0) {
                    boolean globalEdition = (globalEditionPrefix.length() > 0) ?
                                            BoolStr.getBoolean(new
                            PatternedCodeTable(sysParameterHome.getValue(
                                    "DOC_GLOBAL_EDITION_ENABLED"))
                                            .get(new String[] { "IBC" }, null)) : false;
                    // Mirrors the SLC query for IBO/IBC documents. Rows are keyed by UNIT_ID plus
                    // IBC_NUM, and the receiving unit is the IBC's own UNIT_ID.
                    String baseQuerySql =
                            "SELECT 'IBC' AS DOC_TYPE, A.IBC_NUM AS DOC_NUM, " +
                            "'IBO' AS JOB_DOC_TYPE, A.UNIT_ID AS JOB_DOC_UNIT_ID, A.IBO_NUM AS JOB_DOC_NUM, " +
                            "A.PROGRESS, A.DOC_DATE, A.REQD_DATE, " +
                            "A.SPL_ENABLED, A.RCV_UNIT_ID, H.UNIT_CODE AS RCV_UNIT_NUM, H.UNIT_NAME AS RCV_UNIT_NAME, " +
                            "$IIF$(A.RCV_WAREH_ID IS NULL, A.RCV_WAREH_ID, NULL) AS END_UNIT_ID, " +
                            "$IIF$(I.UNIT_NUM IS NULL, I.UNIT_NUM, NULL) AS END_UNIT_NUM, " +
                            "$IIF$(J.UNIT_NAME IS NULL, J.UNIT_NAME, NULL) AS END_UNIT_NAME, " +
                            "A.RCV_WAREH_ID, I.UNIT_NUM AS RCV_WAREH_NUM, J.UNIT_NAME AS RCV_WAREH_NAME, " +
                            additionalTaskSortFields +
                            "A.RCV_FSCL_UNIT_ID, " +
                            "A.ORD_TYPE, A.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, C.PROD_CLS_CODE, " +
                            "C.PROD_NAME, C.SEASON, C.PROD_CAT_ID, C.MKT_GRD, C.LST_PRICE, K.PROD_CAT_NAME, " +
                            "C.QTY_DIGIT, B.COLOR_ID, B.EDITION, C.SPEC_GRP_ID, B.SPEC_ID, " +
                            "E.STK_ON_HAND, E.QTY_CMTD, E.STK_ON_HAND - E.QTY_CMTD" +
                            ((wareStkFrozenQty.length() == 0) ? "" :
                             " - $IIF$(E2.QTY_FRZ IS NULL, 0, E2.QTY_FRZ)") +
                            " AS QTY_ACBL, A.CNTR_QTY, A.CNTR_VAL, " +
                            "$IIF$(A.PLAN_CTRL = 'F" +
                            "', A.CNTR_QTY, $IIF$(F.PLAN_QTY IS NULL, 0, F.PLAN_QTY)) - " +
                            "$IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - " +
                            "$IIF$(F.ADM_QTY IS NULL, 0, F.ADM_QTY) AS TASK_QTY, " +
                            "($IIF$(A.PLAN_CTRL = 'F" +
                            "', A.CNTR_QTY, $IIF$(F.PLAN_QTY IS NULL, 0, F.PLAN_QTY)) - " +
                            "$IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - " +
                            "$IIF$(F.ADM_QTY IS NULL, 0, F.ADM_QTY))*A.FNL_PRICE AS TASK_VAL, " +
                            "D.QTY AS ALLOC_QTY, D.VAL AS ALLOC_VAL, " +
                            "A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.MK_UNIT_PRICE, A.REMARKS, A.DTL_RMK " +
                            "FROM $@ACCESS@(((((((((" +
                            ((wareStkFrozenQty.length() == 0) ? "" : "(") +
                            "$" +
                            "(SELECT " + warehId + " AS WAREH_ID, " +
                            "C.UNIT_ID, C.IBO_NUM, C.IBC_NUM, C.PROGRESS, " +
                            "A.ORD_TYPE, A.DOC_DATE, A.SPL_ENABLED, $IIF$(C.REQD_DATE IS NULL, A.REQD_DATE, C.REQD_DATE) AS REQD_DATE, " +
                            "A.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, A.RCV_FSCL_UNIT_ID, A.PLAN_CTRL, " +
                            "C.PROD_ID, C.CNTR_QTY, C.CNTR_VAL, C.DELIV_QTY, " +
                            "C.UNIT_PRICE, C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, A.REMARKS, C.DTL_RMK " +
                            "FROM $@ACCESS@($IBC A " +
                            "INNER JOIN (" +
                            (globalEdition ?
                             ("SELECT A.UNIT_ID, A.IBO_NUM, A.PROGRESS, A.IBC_NUM, " +
                              "B.REQD_DATE, B.PROD_ID, B.QTY AS CNTR_QTY, B.QTY * B.FNL_PRICE AS CNTR_VAL, " +
                              "$IIF$(B.DELIV_QTY > B.QTY, B.QTY, B.DELIV_QTY) AS DELIV_QTY, " +
                              "B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, " +
                              "B.REMARKS AS DTL_RMK " +
                              "FROM ((IBO A " +
                              "INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
                              "INNER JOIN PRODUCT D ON (D.PROD_ID = B.PROD_ID)) " +
                              "WHERE A.UNIT_ID = " + ownerId +
                              ((iboNums.length() > 0) ?
                               (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") +
                              " AND D.EDITION <> '" +
                              globalEditionPrefix +
                              "' AND B.QTY <> 0 UNION ALL " +
                              "SELECT A.UNIT_ID, A.IBO_NUM, A.PROGRESS, A.IBC_NUM, " +
                              "B.REQD_DATE, B.PROD_ID, B.QTY AS CNTR_QTY, " +
                              "B.QTY * B.FNL_PRICE AS CNTR_VAL, " +
                              "SUM($IIF$(B2.DELIV_QTY > B2.QTY, B2.DELIV_QTY - B2.QTY, 0)) AS DELIV_QTY, " +
                              "B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, " +
                              "B.REMARKS AS DTL_RMK " +
                              "FROM ((((IBO A " +
                              "INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
                              "INNER JOIN PRODUCT D ON (D.PROD_ID = B.PROD_ID)) " +
                              "INNER JOIN IBC_DTL B2 ON (A.UNIT_ID = B2.UNIT_ID AND A.IBC_NUM = B2.IBC_NUM)) " +
                              "INNER JOIN PRODUCT D2 ON (D2.PROD_ID = B2.PROD_ID)) " +
                              "WHERE A.UNIT_ID = " + ownerId +
                              ((iboNums.length() > 0) ?
                               (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") +
                              " AND D.EDITION = '" +
                              globalEditionPrefix + "' AND " +
                              "D.PROD_CLS_ID = D2.PROD_CLS_ID AND " +
                              "D.COLOR_ID = D2.COLOR_ID AND " +
                              "D.SPEC_ID = D2.SPEC_ID " +
                              "GROUP BY A.UNIT_ID, A.IBO_NUM, A.PROGRESS, A.IBC_NUM, " +
                              "B.REQD_DATE, B.PROD_ID, B.QTY, B.QTY * B.FNL_PRICE, " +
                              "B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, " +
                              "B.REMARKS ") :
                             ("SELECT A.UNIT_ID, A.IBO_NUM, A.PROGRESS, A.IBC_NUM, " +
                              "B.REQD_DATE, B.PROD_ID, B.QTY AS CNTR_QTY, B.QTY * B.FNL_PRICE AS CNTR_VAL, " +
                              "B.DELIV_QTY, B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, " +
                              "B.REMARKS AS DTL_RMK " +
                              "FROM IBO A INNER JOIN " +
                              "IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM) " +
                              "WHERE A.UNIT_ID = " + ownerId +
                              ((iboNums.length() > 0) ?
                               (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2"))) +
                            (fullSpec ?
                             (" UNION ALL " +
                              "SELECT A.UNIT_ID, A.IBO_NUM, A.PROGRESS, A.IBC_NUM, " +
                              "NULL AS REQD_DATE, " +
                              "B.PROD_ID, " +
                              "0 AS CNTR_QTY, " +
                              "0 AS CNTR_VAL, " +
                              "0 AS DELIV_QTY, " +
                              "A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.MK_UNIT_PRICE, " +
                              "NULL AS DTL_RMK " +
                              "FROM (SELECT A.UNIT_ID, A.IBO_NUM, " +
                              "A.PROGRESS, A.IBC_NUM, " +
                              "C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, " +
                              "$ROUND$($IIF$(MAX(B.DISC_RATE) = 0, MAX(B.UNIT_PRICE), MAX(B.FNL_PRICE) / MAX(B.DISC_RATE)), 4) AS UNIT_PRICE, " +
                              "MAX(B.DISC_RATE) AS DISC_RATE, " +
                              "MAX(B.FNL_PRICE) AS FNL_PRICE, " +
                              "MAX(B.TAX_RATE) AS TAX_RATE, " +
                              "MAX(B.MK_UNIT_PRICE) AS MK_UNIT_PRICE " +
                              "FROM (IBO A INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
                              "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID) " +
                              "WHERE A.UNIT_ID = " + ownerId +
                              ((iboNums.length() > 0) ?
                               (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") +
                              " GROUP BY A.UNIT_ID, A.IBO_NUM, " +
                              "A.PROGRESS, A.IBC_NUM, " +
                              "C.PROD_CLS_ID, C.COLOR_ID, C.EDITION) A " +
                              "INNER JOIN PRODUCT B " +
                              "ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID " +
                              "AND A.EDITION = B.EDITION) " +
                              "WHERE B.DELETED = 'F" +
                              "' AND NOT EXISTS " +
                              "(SELECT 1 FROM IBC_DTL C " +
                              "WHERE C.UNIT_ID = A.UNIT_ID AND " +
                              "C.IBC_NUM = A.IBC_NUM AND " +
                              "C.PROD_ID = B.PROD_ID)") :
                             (qtyMetIncluded ?
                              (" UNION ALL " +
                               "SELECT A.UNIT_ID, A.IBO_NUM, A.PROGRESS, A.IBC_NUM, " +
                               "NULL AS REQD_DATE, " +
                               "B.PROD_ID, " +
                               "0 AS CNTR_QTY, " +
                               "0 AS CNTR_VAL, " +
                               "0 AS DELIV_QTY, " +
                               "B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, B.MK_UNIT_PRICE, " +
                               "NULL AS DTL_RMK " +
                               "FROM IBO A INNER JOIN " +
                               "IBO_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBO_NUM = B.IBO_NUM) " +
                               "WHERE A.UNIT_ID = " + ownerId +
                               ((iboNums.length() > 0) ?
                                (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") +
                               " AND NOT EXISTS " +
                               "(SELECT 1 FROM IBC_DTL C WHERE C.UNIT_ID = A.UNIT_ID AND C.IBC_NUM = A.IBC_NUM " +
                               "AND C.PROD_ID = B.PROD_ID)") : "")) +
                            ") C ON (A.UNIT_ID = C.UNIT_ID AND A.IBC_NUM = C.IBC_NUM)$@ACCESS@)$" +
                            ") A " +
                            "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)$@ACCESS@)$ " +
                            "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN IBO_DTL D ON (A.UNIT_ID = D.UNIT_ID AND " +
                            "A.IBO_NUM = D.IBO_NUM AND A.PROD_ID = D.PROD_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN WAREH_STK E ON (E.WAREH_ID = A.WAREH_ID AND " +
                            "E.PROD_ID = A.PROD_ID)$@ACCESS@)$ " +
                            ((wareStkFrozenQty.length() == 0) ? "" :
                             ("LEFT OUTER JOIN (" + wareStkFrozenQty +
                              ") E2 ON (A.WAREH_ID = E2.WAREH_ID AND " +
                              "A.PROD_ID = E2.PROD_ID)$@ACCESS@)$ ")) +
                            "LEFT OUTER JOIN (" +
                            (globalEdition ?
                             ("SELECT C.UNIT_ID, C.IBC_NUM, D.PROD_ID, $IIF$($IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY) >= C.QTY, 0, $IIF$(O.PLAN_QTY > C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY), C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY), O.PLAN_QTY)) AS PLAN_QTY, $IIF$($IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY) >= C.QTY, 0, $IIF$(O.ADM_QTY > C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY), C.QTY - $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY), O.ADM_QTY)) AS ADM_QTY " +
                              "FROM ((IBC_DTL C INNER JOIN " +
                              "(SELECT A.UNIT_ID, A.IBC_NUM, C.PROD_ID, " +
                              "SUM($IIF$(B.IBO_KIND = 'P" +
                              "', C.QTY, 0)) AS PLAN_QTY, " +
                              "SUM($IIF$(B.IBO_KIND = 'T" +
                              "', C.QTY, 0)) AS ADM_QTY " +
                              "FROM (IBO A " +
                              "INNER JOIN IBO B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
                              "INNER JOIN IBO_DTL C ON (B.UNIT_ID = C.UNIT_ID AND B.IBO_NUM = C.IBO_NUM) " +
                              "WHERE A.UNIT_ID = " + ownerId +
                              ((iboNums.length() > 0) ?
                               (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") +
                              " AND B.PROGRESS IN ('CN','CK','DG') " +
                              "AND B.CANCELLED = 'F' " +
                              "GROUP BY A.UNIT_ID, A.IBC_NUM, C.PROD_ID) O " +
                              "ON (C.UNIT_ID = O.UNIT_ID AND C.IBC_NUM = O.IBC_NUM AND C.PROD_ID = O.PROD_ID)) " +
                              "INNER JOIN PRODUCT D ON (D.PROD_ID = C.PROD_ID)) " +
                              "WHERE D.EDITION <> '" +
                              globalEditionPrefix +
                              "' AND C.QTY <> 0 UNION ALL " +
                              "SELECT C.UNIT_ID, C.IBC_NUM, C.PROD_ID, " +
                              "SUM($IIF$(C.PROD_ID IS NULL, O.PLAN_QTY, " +
                              "$IIF$($IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) <= C2.QTY, 0, " +
                              "$IIF$(O.PLAN_QTY > $IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) - C2.QTY, " +
                              "$IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) - C2.QTY, O.PLAN_QTY)))) AS PLAN_QTY, " +
                              "SUM($IIF$(C.PROD_ID IS NULL, O.ADM_QTY, " +
                              "$IIF$($IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) <= C2.QTY, 0, " +
                              "$IIF$(O.ADM_QTY > $IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) - C2.QTY, " +
                              "$IIF$(C2.DELIV_QTY IS NULL, 0, C2.DELIV_QTY) - C2.QTY, O.ADM_QTY)))) AS ADM_QTY " +
                              "FROM (((((" +
                              "(SELECT A.UNIT_ID, A.IBC_NUM, C.PROD_ID, " +
                              "SUM($IIF$(B.IBO_KIND = 'P" +
                              "', C.QTY, 0)) AS PLAN_QTY, " +
                              "SUM($IIF$(B.IBO_KIND = 'T" +
                              "', C.QTY, 0)) AS ADM_QTY " +
                              "FROM (IBO A " +
                              "INNER JOIN IBO B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
                              "INNER JOIN IBO_DTL C ON (B.UNIT_ID = C.UNIT_ID AND B.IBO_NUM = C.IBO_NUM) " +
                              "WHERE A.UNIT_ID = " + ownerId +
                              ((iboNums.length() > 0) ? (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") +
                              " AND B.PROGRESS IN ('CN','CK','DG') AND B.CANCELLED = 'F' " +
                              "GROUP BY A.UNIT_ID, A.IBC_NUM, C.PROD_ID) O " +
                              "INNER JOIN IBC_DTL C ON (C.UNIT_ID = O.UNIT_ID AND C.IBC_NUM = O.IBC_NUM)) " +
                              "INNER JOIN PRODUCT D ON (D.PROD_ID = C.PROD_ID)) " +
                              "INNER JOIN PRODUCT O1 ON (O.PROD_ID = O1.PROD_ID)) " +
                              "LEFT OUTER JOIN IBC_DTL C2 ON " +
                              "(O.UNIT_ID = C2.UNIT_ID AND " +
                              "O.IBC_NUM = C2.IBC_NUM AND " +
                              "O.PROD_ID = C2.PROD_ID)) " +
                              "LEFT OUTER JOIN PRODUCT D2 ON (D2.PROD_ID = C2.PROD_ID)) " +
                              "WHERE D.EDITION = '" +
                              globalEditionPrefix + "' AND " +
                              "D.PROD_CLS_ID = O1.PROD_CLS_ID AND D.COLOR_ID = O1.COLOR_ID AND D.SPEC_ID = O1.SPEC_ID " +
                              "GROUP BY C.UNIT_ID, C.IBC_NUM, C.PROD_ID ") :
                             ("SELECT A.UNIT_ID, A.IBC_NUM, C.PROD_ID, " +
                              "SUM($IIF$(B.IBO_KIND = 'P" +
                              "', C.QTY, 0)) AS PLAN_QTY, " +
                              "SUM($IIF$(B.IBO_KIND = 'T" +
                              "', C.QTY, 0)) AS ADM_QTY " +
                              "FROM (IBO A " +
                              "INNER JOIN IBO B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
                              "INNER JOIN IBO_DTL C ON (B.UNIT_ID = C.UNIT_ID AND B.IBO_NUM = C.IBO_NUM) " +
                              "WHERE A.UNIT_ID = " + ownerId +
                              ((iboNums.length() > 0) ?
                               (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") +
                              " AND B.PROGRESS IN ('CN','CK','DG') " +
                              "AND B.CANCELLED = 'F' " +
                              "GROUP BY A.UNIT_ID, A.IBC_NUM, C.PROD_ID")) +
                            ") F ON (A.UNIT_ID = F.UNIT_ID AND " +
                            "A.IBC_NUM = F.IBC_NUM AND " +
                            "A.PROD_ID = F.PROD_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN SYS_UNIT H ON (A.RCV_UNIT_ID = H.UNIT_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (A.RCV_WAREH_ID = I.UNIT_ID AND " +
                            "A.UNIT_ID = I.OWNER_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN SYS_UNIT J " +
                            "ON (A.RCV_WAREH_ID = J.UNIT_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN PROD_CAT K " +
                            "ON (C.PROD_CAT_ID = K.PROD_CAT_ID)$@ACCESS@)$";

                    baseQuerySql = DocProductClassSQLExtender.extend(
                            sysParameterHome.getValue(
                                    "DOCUMENT_ADMEASURE_PRODUCT_FIELDS"),
                            baseQuerySql, "C;B");
                    ProvideHelper.composeSql(statement, baseQuerySql,
                                             (qtyMetIncluded || fullSpec) ?
                                             "" :
                                             "$IIF$(A.PLAN_CTRL = 'F" +
                                             "', A.CNTR_QTY, $IIF$(F.PLAN_QTY IS NULL, 0, F.PLAN_QTY)) - " +
                                             "$IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - " +
                                             "$IIF$(F.ADM_QTY IS NULL, 0, F.ADM_QTY) > 0",
                                             "", "", "", resourceKey,
                                             availVariables);

                    if (statementText.length() > 0) {
                        statementText += " UNION ALL ";
                    }

                    statementText += statement.getSql();
                }

                // With a single part, table aliases can be used in the ORDER BY. Once two parts
                // are unioned, only output column names such as DOC_TYPE and PROD_CODE are valid.
                if (iboNums.length() == 0) {
                    statementText += " ORDER BY " + additionalBoxSortFields +
                                     "A.SLC_NUM, A.SLO_NUM, B.PROD_CODE";
                }
                else if (sloNums.length() == 0) {
                    statementText += " ORDER BY " + additionalBoxSortFields +
                                     "A.IBC_NUM, A.IBO_NUM, B.PROD_CODE";
                }
                else {
                    statementText += " ORDER BY " + additionalBoxSortFields +
                                     "DOC_TYPE, DOC_NUM, JOB_DOC_TYPE, JOB_DOC_NUM, " +
                                     "PROD_CODE";
                }

                // The record set is filled from one prepared statement that covers all parts.
                statement.prepare(statementText);
                RecordSetHelper.loadFromResultSet(statement.
                        executeQuery(), pscDetail);
                statement.close();
            }

            if (pscBxi != null) {
                String statementText = "";

                // Same part selection as the detail query, so an empty jobNums still produces an
                // empty SLO box result.
                if (sloNums.length() > 0 || iboNums.length() == 0) {
                    // Box variant of the detail query. Quantities are in boxes, and values are
                    // boxes times UNIT_QTY times FNL_PRICE. For example, 4 boxes of 6 at 10 give
                    // 240.
                    String baseQuerySql =
                            "SELECT 'SLC' AS DOC_TYPE, A.SLC_NUM AS DOC_NUM, " +
                            "'SLO' AS JOB_DOC_TYPE, A.UNIT_ID AS JOB_DOC_UNIT_ID, " +
                            "A.SLO_NUM AS JOB_DOC_NUM, " +
                            "A.PROGRESS, A.DOC_DATE, A.SPL_ENABLED, A.REQD_DATE, A.RCV_UNIT_ID, G.UNIT_NUM AS RCV_UNIT_NUM, H.UNIT_NAME AS RCV_UNIT_NAME, " +
                            "A.END_UNIT_ID, M.UNIT_NUM AS END_UNIT_NUM, L.UNIT_NAME AS END_UNIT_NAME, " +
                            "A.RCV_WAREH_ID, I.UNIT_NUM AS RCV_WAREH_NUM, J.UNIT_NAME AS RCV_WAREH_NAME, " +
                            additionalTaskSortFields +
                            "A.RCV_FSCL_UNIT_ID, " +
                            "A.ORD_TYPE, A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.SEASON, B.PROD_CAT_ID, B.MKT_GRD, B.LST_PRICE, " +
                            "N.PROD_CAT_NAME, B.QTY_DIGIT, A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, A.SAT_ID, C.SAT_NUM, A.UNIT_QTY, " +
                            "E.STK_ON_HAND, E.QTY_CMTD, E.STK_ON_HAND - E.QTY_CMTD" +
                            ((wareAstFrozenQty.length() == 0) ? "" :
                             " - E2.QTY_FRZ") +
                            " AS QTY_ACBL, A.CNTR_BOX, A.CNTR_BOX*A.UNIT_QTY*A.FNL_PRICE AS CNTR_VAL, " +
                            "$IIF$(A.PLAN_CTRL = 'F" +
                            "', A.CNTR_BOX, $IIF$(F.PLAN_BOX IS NULL, 0, F.PLAN_BOX)) - " +
                            "$IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - " +
                            "$IIF$(F.ADM_BOX IS NULL, 0, F.ADM_BOX) AS TASK_BOX, " +
                            "($IIF$(A.PLAN_CTRL = 'F" +
                            "', A.CNTR_BOX, $IIF$(F.PLAN_BOX IS NULL, 0, F.PLAN_BOX)) - " +
                            "$IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - " +
                            "$IIF$(F.ADM_BOX IS NULL, 0, F.ADM_BOX))*A.UNIT_QTY*A.FNL_PRICE AS TASK_VAL, " +
                            "D.BOX AS ALLOC_BOX, D.BOX*A.FNL_PRICE*D.UNIT_QTY AS ALLOC_VAL, " +
                            "A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.MK_UNIT_PRICE, A.REMARKS, A.DTL_RMK " +
                            "FROM $@ACCESS@((((((((((((" +
                            ((wareAstFrozenQty.length() == 0) ? "" : "(") +
                            "$" +
                            "(SELECT " + warehId + " AS WAREH_ID, " +
                            "E.UNIT_ID, E.SLO_NUM, E.PROGRESS, " +
                            "B.PSC_NUM, A.SLC_NUM, E.PSO_NUM, " +
                            "B.VENDEE_ID AS RCV_UNIT_ID, " +
                            "B.DOC_DATE, B.SPL_ENABLED, $IIF$(E.REQD_DATE IS NULL, B.REQD_DATE, E.REQD_DATE) AS REQD_DATE, " +
                            "B.VDE_WAREH_ID AS RCV_WAREH_ID, B.VDE_FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID, " +
                            "B.PLAN_CTRL, B.END_UNIT_ID, B.ORD_TYPE, " +
                            "E.PROD_CLS_ID, E.COLOR_ID, E.EDITION, E.EGN_STR, E.SAT_ID, E.UNIT_QTY, " +
                            "E.CNTR_BOX, E.DELIV_BOX, F.UNIT_PRICE, F.DISC_RATE, F.FNL_PRICE, F.TAX_RATE, F.MK_UNIT_PRICE, B.REMARKS, " +
                            "E.DTL_RMK " +
                            "FROM $@ACCESS@((($SLC A " +
                            "INNER JOIN PSC B ON (A.PSC_NUM = B.PSC_NUM)$@ACCESS@)$ " +
                            "INNER JOIN (" +
                            "SELECT A.UNIT_ID, A.SLO_NUM, B.PROGRESS, " +
                            "A.PSO_NUM, B.PSC_NUM, " +
                            "C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, C.UNIT_QTY, " +
                            "C.REQD_DATE, C.BOX AS CNTR_BOX, C.DELIV_BOX, C.REMARKS AS DTL_RMK " +
                            "FROM (SLO A " +
                            "INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
                            "INNER JOIN PSC_BXI C ON (B.PSC_NUM = C.PSC_NUM) " +
                            "WHERE A.UNIT_ID = " + ownerId +
                            ((sloNums.length() > 0) ?
                             (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") +
                            ") E ON (B.PSC_NUM = E.PSC_NUM)" +
                            "$@ACCESS@)$ LEFT OUTER JOIN " +
                            "(SELECT A.PSC_NUM, B.PROD_CLS_ID, " +
                            "MAX(A.UNIT_PRICE) AS UNIT_PRICE, " +
                            "MAX(A.DISC_RATE) AS DISC_RATE, " +
                            "MAX(A.FNL_PRICE) AS FNL_PRICE, " +
                            "MAX(A.TAX_RATE) AS TAX_RATE, " +
                            "MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE " +
                            "FROM (" +
                            "SELECT C.PSC_NUM, C.PROD_ID, C.UNIT_PRICE, " +
                            "C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE FROM (" +
                            "SLO A " +
                            "INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
                            "INNER JOIN PSC_DTL C ON (B.PSC_NUM = C.PSC_NUM) " +
                            "WHERE A.UNIT_ID = " + ownerId +
                            ((sloNums.length() > 0) ?
                             (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") +
                            ") A " + "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
                            "GROUP BY A.PSC_NUM, B.PROD_CLS_ID) F " +
                            "ON (E.PSC_NUM = F.PSC_NUM AND " +
                            "E.PROD_CLS_ID = F.PROD_CLS_ID)$@ACCESS@)$ " +
                            ") A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN SAT C ON (A.SAT_ID = C.SAT_ID)$@ACCESS@)$ LEFT OUTER JOIN " +
                            "PSO_BXI D ON (A.PSO_NUM = D.PSO_NUM AND " +
                            "A.PROD_CLS_ID = D.PROD_CLS_ID AND " +
                            "A.COLOR_ID = D.COLOR_ID AND " +
                            "A.EDITION = D.EDITION AND " +
                            "A.EGN_STR = D.EGN_STR)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN WAREH_AST E ON (E.WAREH_ID = A.WAREH_ID AND " +
                            "E.PROD_CLS_ID = A.PROD_CLS_ID AND " +
                            "E.COLOR_ID = A.COLOR_ID AND " +
                            "E.EDITION = A.EDITION AND " +
                            "E.EGN_STR = A.EGN_STR)$@ACCESS@)$ " +
                            ((wareAstFrozenQty.length() == 0) ? "" :
                             ("LEFT OUTER JOIN (" + wareAstFrozenQty +
                              ") E2 ON (A.WAREH_ID = E2.WAREH_ID AND " +
                              "A.PROD_CLS_ID = E2.PROD_CLS_ID AND " +
                              "A.COLOR_ID = E2.COLOR_ID AND " +
                              "A.EDITION = E2.EDITION AND " +
                              "A.EGN_STR = E2.EGN_STR)$@ACCESS@)$ ")) +
                            "LEFT OUTER JOIN " +
                            "(SELECT B.PSC_NUM, D.PROD_CLS_ID, " +
                            "D.COLOR_ID, D.EDITION, D.EGN_STR, " +
                            "SUM($IIF$(C.PSO_KIND = 'P" +
                            "', D.BOX, 0)) AS PLAN_BOX, " +
                            "SUM($IIF$(C.PSO_KIND = 'T" +
                            "', D.BOX, 0)) AS ADM_BOX " +
                            "FROM ((SLO A " +
                            "INNER JOIN PSO B ON (A.PSO_NUM = B.PSO_NUM)) " +
                            "INNER JOIN PSO C ON (B.PSC_NUM = C.PSC_NUM)) " +
                            "INNER JOIN PSO_BXI D ON (C.PSO_NUM = D.PSO_NUM) " +
                            "WHERE A.UNIT_ID = " + ownerId +
                            ((sloNums.length() > 0) ?
                             (" AND A.SLO_NUM IN " + sloNums) : " AND 1 = 2") +
                            " AND C.PROGRESS IN ('CN','EK','RK','CK','DG') " +
                            "AND C.CANCELLED = 'F" +
                            "' GROUP BY B.PSC_NUM, D.PROD_CLS_ID, " +
                            "D.COLOR_ID, D.EDITION, D.EGN_STR" +
                            ") F ON (A.PSC_NUM = F.PSC_NUM AND A.PROD_CLS_ID = F.PROD_CLS_ID " +
                            "AND A.COLOR_ID = F.COLOR_ID " +
                            "AND A.EDITION = F.EDITION AND A.EGN_STR = F.EGN_STR)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (A.RCV_UNIT_ID = G.UNIT_ID AND " +
                            "A.UNIT_ID = G.OWNER_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN SYS_UNIT H ON (A.RCV_UNIT_ID = H.UNIT_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (A.RCV_WAREH_ID = I.UNIT_ID AND " +
                            "A.UNIT_ID = I.OWNER_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN SYS_UNIT J ON (A.RCV_WAREH_ID = J.UNIT_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN SYS_UNIT L ON (A.END_UNIT_ID = L.UNIT_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN SYS_UNIT_OWNER M ON (A.END_UNIT_ID = M.UNIT_ID AND " +
                            "A.RCV_UNIT_ID = M.OWNER_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN PROD_CAT N ON (B.PROD_CAT_ID = N.PROD_CAT_ID)$@ACCESS@)$";

                    // For box lines, the product-field extender targets only alias B, which is
                    // PROD_CLS here.
                    baseQuerySql = DocProductClassSQLExtender.extend(
                            sysParameterHome.getValue(
                                    "DOCUMENT_ADMEASURE_PRODUCT_FIELDS"),
                            baseQuerySql, "B");

                    // Box lines are filtered on open boxes unless qtyMetIncluded is set. fullSpec
                    // has no effect on box queries.
                    ProvideHelper.composeSql(statement, baseQuerySql,
                                             qtyMetIncluded ? "" :
                                             "$IIF$(A.PLAN_CTRL = 'F" +
                                             "', A.CNTR_BOX, $IIF$(F.PLAN_BOX IS NULL, 0, F.PLAN_BOX)) - " +
                                             "$IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - " +
                                             "$IIF$(F.ADM_BOX IS NULL, 0, F.ADM_BOX) > 0",
                                             "", "", "", resourceKey,
                                             availVariables);

                    if (statementText.length() > 0) {
                        statementText += " UNION ALL ";
                    }

                    statementText += statement.getSql();
                }

                if (iboNums.length() > 0) {
                    // IBO/IBC box variant. It uses the same unit/IBC keys as the IBO detail query,
                    // and prices are again taken as per-class maxima from IBC_DTL.
                    String baseQuerySql =
                            "SELECT 'IBC' AS DOC_TYPE, A.IBC_NUM AS DOC_NUM, " +
                            "'IBO' AS JOB_DOC_TYPE, A.UNIT_ID AS JOB_DOC_UNIT_ID, " +
                            "A.IBO_NUM AS JOB_DOC_NUM, " +
                            "A.PROGRESS, A.DOC_DATE, A.SPL_ENABLED, A.REQD_DATE, A.RCV_UNIT_ID, H.UNIT_CODE AS RCV_UNIT_NUM, H.UNIT_NAME AS RCV_UNIT_NAME, " +
                            "$IIF$(A.RCV_WAREH_ID IS NULL, A.RCV_WAREH_ID, NULL) AS END_UNIT_ID, $IIF$(I.UNIT_NUM IS NULL, I.UNIT_NUM, NULL) AS END_UNIT_NUM, " +
                            "$IIF$(J.UNIT_NAME IS NULL, J.UNIT_NAME, NULL) AS END_UNIT_NAME, " +
                            "A.RCV_WAREH_ID, I.UNIT_NUM AS RCV_WAREH_NUM, J.UNIT_NAME AS RCV_WAREH_NAME, " +
                            additionalTaskSortFields +
                            "A.RCV_FSCL_UNIT_ID, " +
                            "A.ORD_TYPE, A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.SEASON, B.PROD_CAT_ID, B.MKT_GRD, B.LST_PRICE, " +
                            "N.PROD_CAT_NAME, B.QTY_DIGIT, A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, A.SAT_ID, C.SAT_NUM, A.UNIT_QTY, " +
                            "E.STK_ON_HAND, E.QTY_CMTD, E.STK_ON_HAND - E.QTY_CMTD" +
                            ((wareAstFrozenQty.length() == 0) ? "" :
                             " - E2.QTY_FRZ") +
                            " AS QTY_ACBL, A.CNTR_BOX, A.CNTR_BOX*A.UNIT_QTY*A.FNL_PRICE AS CNTR_VAL, " +
                            "$IIF$(A.PLAN_CTRL = 'F" +
                            "', A.CNTR_BOX, $IIF$(F.PLAN_BOX IS NULL, 0, F.PLAN_BOX)) - " +
                            "$IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - " +
                            "$IIF$(F.ADM_BOX IS NULL, 0, F.ADM_BOX) AS TASK_BOX, " +
                            "($IIF$(A.PLAN_CTRL = 'F" +
                            "', A.CNTR_BOX, $IIF$(F.PLAN_BOX IS NULL, 0, F.PLAN_BOX)) - " +
                            "$IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - " +
                            "$IIF$(F.ADM_BOX IS NULL, 0, F.ADM_BOX))*A.UNIT_QTY*A.FNL_PRICE AS TASK_VAL, " +
                            "D.BOX AS ALLOC_BOX, D.BOX*A.FNL_PRICE*D.UNIT_QTY AS ALLOC_VAL, " +
                            "A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.MK_UNIT_PRICE, A.REMARKS, A.DTL_RMK " +
                            "FROM $@ACCESS@(((((((((" +
                            ((wareAstFrozenQty.length() == 0) ? "" : "(") +
                            "$" +
                            "(SELECT " + warehId + " AS WAREH_ID, " +
                            "C.UNIT_ID, C.IBO_NUM, C.PROGRESS, C.IBC_NUM, " +
                            "A.DOC_DATE, A.SPL_ENABLED, $IIF$(C.REQD_DATE IS NULL, A.REQD_DATE, C.REQD_DATE) AS REQD_DATE, " +
                            "C.UNIT_ID AS RCV_UNIT_ID, A.RCV_WAREH_ID, A.RCV_FSCL_UNIT_ID, A.PLAN_CTRL, A.ORD_TYPE, " +
                            "C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, C.UNIT_QTY, C.CNTR_BOX, C.DELIV_BOX, " +
                            "D.UNIT_PRICE, D.DISC_RATE, D.FNL_PRICE, D.TAX_RATE, D.MK_UNIT_PRICE, A.REMARKS, C.DTL_RMK " +
                            "FROM $@ACCESS@(($IBC A INNER JOIN (" +
                            "SELECT A.UNIT_ID, A.IBO_NUM, A.PROGRESS, A.IBC_NUM, " +
                            "B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.UNIT_QTY, " +
                            "B.REQD_DATE, B.BOX AS CNTR_BOX, B.DELIV_BOX, B.REMARKS AS DTL_RMK " +
                            "FROM IBO A " +
                            "INNER JOIN IBC_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM) " +
                            "WHERE A.UNIT_ID = " + ownerId +
                            ((iboNums.length() > 0) ?
                             (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") +
                            ") C ON (A.UNIT_ID = C.UNIT_ID AND A.IBC_NUM = C.IBC_NUM)" +
                            "$@ACCESS@)$ LEFT OUTER JOIN (" +
                            "SELECT A.UNIT_ID, A.IBC_NUM, B.PROD_CLS_ID, " +
                            "MAX(A.UNIT_PRICE) AS UNIT_PRICE, " +
                            "MAX(A.DISC_RATE) AS DISC_RATE, " +
                            "MAX(A.FNL_PRICE) AS FNL_PRICE, " +
                            "MAX(A.TAX_RATE) AS TAX_RATE, " +
                            "MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE " +
                            "FROM (" +
                            "SELECT A.UNIT_ID, A.IBC_NUM, B.PROD_ID, " +
                            "B.UNIT_PRICE, B.DISC_RATE, B.FNL_PRICE, B.TAX_RATE, MK_UNIT_PRICE " +
                            "FROM IBO A " +
                            "INNER JOIN IBC_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM) " +
                            "WHERE A.UNIT_ID = " + ownerId +
                            ((iboNums.length() > 0) ?
                             (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") +
                            ") A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) " +
                            "GROUP BY A.UNIT_ID, A.IBC_NUM, B.PROD_CLS_ID) D " +
                            "ON (C.UNIT_ID = D.UNIT_ID AND C.IBC_NUM = D.IBC_NUM AND " +
                            "C.PROD_CLS_ID = D.PROD_CLS_ID)$@ACCESS@)$ " +
                            ") A " +
                            "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN SAT C ON (A.SAT_ID = C.SAT_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN IBO_BXI D ON (A.UNIT_ID = D.UNIT_ID AND A.IBO_NUM = D.IBO_NUM " +
                            "AND A.PROD_CLS_ID = D.PROD_CLS_ID AND A.COLOR_ID = D.COLOR_ID " +
                            "AND A.EDITION = D.EDITION AND A.EGN_STR = D.EGN_STR)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN WAREH_AST E ON (E.WAREH_ID = A.WAREH_ID AND " +
                            "E.PROD_CLS_ID = A.PROD_CLS_ID AND " +
                            "E.COLOR_ID = A.COLOR_ID AND " +
                            "E.EDITION = A.EDITION AND " +
                            "E.EGN_STR = A.EGN_STR)$@ACCESS@)$ " +
                            ((wareAstFrozenQty.length() == 0) ? "" :
                             ("LEFT OUTER JOIN (" +
                              wareAstFrozenQty + ") E2 ON (A.WAREH_ID = E2.WAREH_ID AND " +
                              "A.PROD_CLS_ID = E2.PROD_CLS_ID AND " +
                              "A.COLOR_ID = E2.COLOR_ID AND " +
                              "A.EDITION = E2.EDITION AND " +
                              "A.EGN_STR = E2.EGN_STR)$@ACCESS@)$ ")) +
                            "LEFT OUTER JOIN " +
                            "(" +
                            "SELECT A.UNIT_ID, A.IBC_NUM, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.EGN_STR, " +
                            "SUM($IIF$(B.IBO_KIND = 'P" +
                            "', C.BOX, 0)) AS PLAN_BOX, " +
                            "SUM($IIF$(B.IBO_KIND = 'T" +
                            "', C.BOX, 0)) AS ADM_BOX " +
                            "FROM (IBO A " +
                            "INNER JOIN IBO B ON (A.UNIT_ID = B.UNIT_ID AND A.IBC_NUM = B.IBC_NUM)) " +
                            "INNER JOIN IBO_BXI C ON (B.UNIT_ID = C.UNIT_ID AND B.IBO_NUM = C.IBO_NUM) " +
                            "WHERE A.UNIT_ID = " + ownerId +
                            ((iboNums.length() > 0) ?
                             (" AND A.IBO_NUM IN " + iboNums) : " AND 1 = 2") +
                            " AND B.PROGRESS IN ('CN','CK','DG') " +
                            "AND B.CANCELLED = 'F' " +
                            "GROUP BY A.UNIT_ID, A.IBC_NUM, C.PROD_CLS_ID, " +
                            "C.COLOR_ID, C.EDITION, C.EGN_STR" +
                            ") F ON (A.UNIT_ID = F.UNIT_ID AND " +
                            "A.IBC_NUM = F.IBC_NUM AND " +
                            "A.PROD_CLS_ID = F.PROD_CLS_ID AND " +
                            "A.COLOR_ID = F.COLOR_ID AND " +
                            "A.EDITION = F.EDITION AND " +
                            "A.EGN_STR = F.EGN_STR)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN SYS_UNIT H ON (A.RCV_UNIT_ID = H.UNIT_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (A.RCV_WAREH_ID = I.UNIT_ID AND " +
                            "A.UNIT_ID = I.OWNER_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN SYS_UNIT J ON (A.RCV_WAREH_ID = J.UNIT_ID)$@ACCESS@)$ " +
                            "LEFT OUTER JOIN PROD_CAT N ON (B.PROD_CAT_ID = N.PROD_CAT_ID)$@ACCESS@)$";
                    baseQuerySql = DocProductClassSQLExtender.extend(
                            sysParameterHome.getValue(
                                    "DOCUMENT_ADMEASURE_PRODUCT_FIELDS"),
                            baseQuerySql, "B");
                    ProvideHelper.composeSql(statement, baseQuerySql,
                                             qtyMetIncluded ? "" :
                                             "$IIF$(A.PLAN_CTRL = 'F" +
                                             "', A.CNTR_BOX, $IIF$(F.PLAN_BOX IS NULL, 0, F.PLAN_BOX)) - " +
                                             "$IIF$(A.DELIV_BOX IS NULL, 0, A.DELIV_BOX) - " +
                                             "$IIF$(F.ADM_BOX IS NULL, 0, F.ADM_BOX) > 0",
                                             "", "", "", resourceKey,
                                             availVariables);

                    if (statementText.length() > 0) {
                        statementText += " UNION ALL ";
                    }

                    statementText += statement.getSql();
                }

                // The ORDER BY rule is the same as for detail lines, but sorting is by class code,
                // color and edition.
                if (iboNums.length() == 0) {
                    statementText += " ORDER BY " + additionalBoxSortFields +
                                     "A.SLC_NUM, A.SLO_NUM, B.PROD_CLS_CODE, A.COLOR_ID, A.EDITION";
                }
                else if (sloNums.length() == 0) {
                    statementText += " ORDER BY " + additionalBoxSortFields +
                                     "A.IBC_NUM, A.IBO_NUM, B.PROD_CLS_CODE, A.COLOR_ID, A.EDITION";
                }
                else {
                    statementText += " ORDER BY " + additionalBoxSortFields +
                                     "DOC_TYPE, DOC_NUM, JOB_DOC_TYPE, JOB_DOC_NUM, " +
                                     "PROD_CLS_CODE, COLOR_ID, EDITION";
                }

                statement.prepare(statementText);
                RecordSetHelper.loadFromResultSet(statement.
                        executeQuery(), pscBxi);
                statement.close();
            }

            return true;
        }
        catch (Exception exception) {
            // Any failure, including a bad cast of the arguments, is reported through
            // errorStackTrace rather than thrown.
            ExceptionFormat.format(exception, errorStackTrace);
            return false;
        }
    }
}
