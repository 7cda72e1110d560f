/*
 * Builds and runs SQL reports of in/out movement and stock for a chosen set of warehouses and
 * owner companies, filtered by product, and loads the rows into a RecordSet the caller supplies.
 * Each public method reads a HashMap of criteria and splits the UNIT_TYPE/UNIT_ID pairs into a
 * warehouse id list and an owner id list. It builds one group of UNION ALL branches for each list
 * that is not empty, then wraps the union in an outer query that sums each measure per unit and
 * product key. list aggregates movement over a window of days together with current stock. listBxi
 * aggregates stock keyed by class, color, edition and EGN_STR. listItemTx returns the individual
 * lines behind one movement measure. Every method catches any exception, formats it into
 * errorHolder and returns false; it returns true once the RecordSet is loaded.
 */
package com.jalratro.crosslink.assistant.waiter;

import com.jalratro.crosslink.assistant.homeintf.PssInfoHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;

import java.math.BigDecimal;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 进销存信息 Waiter。
 */
public class PssInfoWaiter implements PssInfoHome {

    /**
     * Produces one row per unit and product with four movement sums and six stock sums. Required
     * criteria are UNIT_TYPE and UNIT_ID of equal length with at least one WH or CM entry, plus
     * PROD_ID or PROD_CLS_ID. If any of these is missing, the method throws
     * IllegalArgumentException, which the catch turns into a false return.
     */
    @Override
    public boolean list(Object criteria,
            VariantHolder<Object> recordSetHolder,
            VariantHolder<String> errorHolder) {
        try {
            // Unless the caller has already put a RecordSet in the holder, this cast fails and the
            // method returns false. That same object is filled at the end, so the caller reads the
            // results from it rather than from a new value.
            RecordSet result = (RecordSet) recordSetHolder.value;
            // Criteria must be a HashMap, and keys are looked up by the exact upper-case names
            // below. A value of the wrong type fails its cast and ends in the catch.
            HashMap<?, ?> criteriaMap = (HashMap<?, ?>) criteria;

            // Each movement flag selects one SUM column in the receipt and delivery branches. A
            // measure that is not selected is still emitted, as a constant 0.
            Boolean oPuQty = (Boolean) criteriaMap.get("PU_QTY");
            Boolean oSlQty = (Boolean) criteriaMap.get("SL_QTY");
            Boolean oRtQty = (Boolean) criteriaMap.get("RT_QTY");
            Boolean oMktQty = (Boolean) criteriaMap.get("MKT_QTY");

            // If any one of these flags is on, the stock branch is built, and that branch always
            // computes all six stock columns together.
            Boolean oStkOnHand = (Boolean) criteriaMap.get("STK_ON_HAND");
            Boolean oQtyExpd = (Boolean) criteriaMap.get("QTY_EXPD");
            Boolean oQtyInTran = (Boolean) criteriaMap.get("QTY_IN_TRAN");
            Boolean oQtyBkd = (Boolean) criteriaMap.get("QTY_BKD");
            Boolean oQtyCmtd = (Boolean) criteriaMap.get("QTY_CMTD");
            Boolean oQtyAcbl = (Boolean) criteriaMap.get("QTY_ACBL");

            // STK_LMT is a filter expression over the six stock column names; near the end of the
            // method it becomes a HAVING clause.
            String oStkLmt = (String) criteriaMap.get("STK_LMT");

            // Null and FALSE both mean off, so a map without the key behaves like an explicit
            // false.
            boolean getPuQty = (oPuQty == null || !oPuQty.booleanValue())
                    ? false : true;
            boolean getSlQty = (oSlQty == null || !oSlQty.booleanValue())
                    ? false : true;
            boolean getRtQty = (oRtQty == null || !oRtQty.booleanValue())
                    ? false : true;
            boolean getMktQty = (oMktQty == null || !oMktQty.booleanValue())
                    ? false : true;

            // Evaluates to true as soon as any single stock flag is TRUE, through the "all off ?
            // false : true" form.
            boolean getStk = (oStkOnHand == null || !oStkOnHand.booleanValue())
                    && (oQtyExpd == null || !oQtyExpd.booleanValue())
                    && (oQtyInTran == null || !oQtyInTran.booleanValue())
                    && (oQtyBkd == null || !oQtyBkd.booleanValue())
                    && (oQtyCmtd == null || !oQtyCmtd.booleanValue())
                    && (oQtyAcbl == null || !oQtyAcbl.booleanValue()) ? false
                    : true;

            // 如果所有开关都关了，则至少取库存数量
            if (!getPuQty && !getSlQty && !getRtQty && !getMktQty && !getStk)
                getStk = true;

            // 如果只有出入数量而没有库存数量，但却有库存数量限制，则也要取出库存数量
            if (!getStk && oStkLmt != null && oStkLmt.length() > 0)
                getStk = true;

            // UNIT_TYPE and UNIT_ID may each be a single value or a parallel array. A single value
            // is wrapped into a one-element array so the loop treats both forms alike. Any other
            // type leaves the array null, which the check below rejects.
            Object oUnitType = criteriaMap.get("UNIT_TYPE");
            String[] sUnitType = null;
            if (oUnitType != null)
                if (oUnitType instanceof String[])
                    sUnitType = (String[]) oUnitType;
                else if (oUnitType instanceof String)
                    sUnitType = new String[] { (String) oUnitType };
            Object oUnitId = criteriaMap.get("UNIT_ID");
            BigDecimal[] sUnitId = null;
            if (oUnitId != null)
                if (oUnitId instanceof BigDecimal[])
                    sUnitId = (BigDecimal[]) oUnitId;
                else if (oUnitId instanceof BigDecimal)
                    sUnitId = new BigDecimal[] { (BigDecimal) oUnitId };
            // Types and ids are paired by index, so the two arrays must have the same length. For
            // example, types {WH} with ids {10, 20} are rejected.
            if (sUnitType == null || sUnitId == null
                    || sUnitType.length != sUnitId.length)
                throw new IllegalArgumentException();

            // Splits the pairs into comma lists for SQL IN clauses. Types are compared
            // case-insensitively, and any type other than WH or CM is skipped. Example: types {WH,
            // CM, wh, XX} with ids {10, 20, 30, 40} give sbWhId "10,30" and sbOwner "20", and 40
            // is ignored.
            StringBuffer sbWhId = new StringBuffer();
            StringBuffer sbOwner = new StringBuffer(); // 业务公司
            for (int i = 0; i < sUnitType.length; i++)
                if (sUnitType[i].equalsIgnoreCase("WH")) {
                    if (sbWhId.length() > 0)
                        sbWhId.append(',');
                    sbWhId.append(sUnitId[i].toString());
                } else if (sUnitType[i]
                        .equalsIgnoreCase("CM")) {
                    if (sbOwner.length() > 0)
                        sbOwner.append(',');
                    sbOwner.append(sUnitId[i].toString());
                }
            // If every pair had an unrecognised type, no branch would be built and the union text
            // would be empty, so that case is rejected here.
            if (sbWhId.length() == 0 && sbOwner.length() == 0)
                throw new IllegalArgumentException();

            Object oProdClsId = criteriaMap.get("PROD_CLS_ID");
            BigDecimal pProdClsId = oProdClsId != null ? (BigDecimal) oProdClsId
                    : null;
            Object oColorId = criteriaMap.get("COLOR_ID");
            BigDecimal pColorId = oColorId != null ? (BigDecimal) oColorId
                    : null;
            Object oEdition = criteriaMap.get("EDITION");
            String pEdition = oEdition != null ? (String) oEdition : null;
            Object oProdId = criteriaMap.get("PROD_ID");
            BigDecimal pProdId = oProdId != null ? (BigDecimal) oProdId : null;
            // This check keeps sbProdCond non-empty. Every branch appends the condition after a
            // bare " AND ", so an empty one would leave that AND with nothing after it in the
            // WHERE clause.
            if (pProdClsId == null && pProdId == null)
                throw new IllegalArgumentException();

            // The statement is built on TxUnit's current connection and is closed after the result
            // set has been loaded.
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            // The session's OWNER_ID topic is written into the owner-pass joins. It picks which
            // SYS_UNIT_OWNER row supplies UNIT_NUM for an owner company.
            BigDecimal paraId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");

            SysInformationHome sysInformationHome = WaiterFactory
                    .getWaiter(SysInformationHome.class);

            // The end of the window is the date reported by SysInformationHome, not the local
            // clock.
            Date currentDate = new Date(sysInformationHome.date().getTime());

            // DAYS is the window length, counted inclusively and ending on the current date; it
            // defaults to 1. Example: DAYS = 7 adds -6 days, so the window is the current date and
            // the six days before it, while DAYS = 1 makes start and end the same day. DAYS = 0 or
            // less puts the start after the end, so BETWEEN matches nothing.
            Integer oDays = (Integer) criteriaMap.get("DAYS");
            if (oDays == null)
                oDays = 1;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDate);
            calendar.add(Calendar.DATE, 1 - oDays.intValue());
            Date startDate = new Date(calendar.getTime().getTime());

            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd"); // 日期条件使用yyyyMMdd的格式
            StringBuffer sbDateCond = new StringBuffer();
            // This shared WHERE fragment is used by every movement branch. It keeps STB rows
            // (alias A) whose FSCL_DATE lies in the inclusive window and that have EFFECTIVE = 'T'
            // and CANCELLED = 'F'. The yyyyMMdd literals are handed to $STRTODATE$ as text.
            sbDateCond.append("A.FSCL_DATE BETWEEN $STRTODATE$('");
            sbDateCond.append(formatter.format(startDate));
            sbDateCond.append("') AND $STRTODATE$('");
            sbDateCond.append(formatter.format(currentDate));
            sbDateCond.append("') AND A.EFFECTIVE = '");
            sbDateCond.append("T");
            sbDateCond.append("' AND A.CANCELLED = '");
            sbDateCond.append("F");
            sbDateCond.append("'");

            // Joins with AND whichever product filters are present, all on PRODUCT (alias D).
            // Numbers are written through BigDecimal's string form. Example: PROD_CLS_ID 3 and
            // COLOR_ID 9 give "D.PROD_CLS_ID = 3 AND D.COLOR_ID = 9".
            StringBuffer sbProdCond = new StringBuffer();
            if (pProdId != null) {
                if (sbProdCond.length() > 0)
                    sbProdCond.append(" AND ");
                sbProdCond.append("D.PROD_ID = ");
                sbProdCond.append(pProdId);
            }
            if (pProdClsId != null) {
                if (sbProdCond.length() > 0)
                    sbProdCond.append(" AND ");
                sbProdCond.append("D.PROD_CLS_ID = ");
                sbProdCond.append(pProdClsId);
            }
            if (pColorId != null) {
                if (sbProdCond.length() > 0)
                    sbProdCond.append(" AND ");
                sbProdCond.append("D.COLOR_ID = ");
                sbProdCond.append(pColorId);
            }
            if (pEdition != null) {
                if (sbProdCond.length() > 0)
                    sbProdCond.append(" AND ");
                sbProdCond.append("D.EDITION = '");
                // Single quotes in the edition are doubled so the value stays inside its quoted
                // SQL literal; for example, A'B is written as 'A''B'.
                sbProdCond.append(pEdition.replace("'", "''"));
                sbProdCond.append("'");
            }

            // Runs the same branch templates twice. Pass 0 selects by warehouse id and reports
            // each warehouse as the unit; pass 1 selects by owner id and reports each owner
            // company as the unit. A pass with no ids is skipped. Because UNIT_ID differs between
            // the passes, a listed warehouse whose owner is also listed is counted once under
            // each.
            StringBuffer sbUnion = new StringBuffer();
            for (int i = 0; i < 2; i++) {
                String sUnitCond = "";
                if (i == 0) {
                    if (sbWhId.length() == 0)
                        continue;
                    sUnitCond = "F.WAREH_ID IN (" + sbWhId.toString() + ")";
                } else {
                    if (sbOwner.length() == 0)
                        continue;
                    sUnitCond = "F.OWNER_ID IN (" + sbOwner.toString() + ")";
                }

                // Movement branches come in pairs, receipts and then deliveries, whenever any
                // movement flag is on. Disabled measures still appear as constant 0 columns, so
                // every UNION ALL branch keeps the column list and order the outer query reads.
                if (getPuQty || getSlQty || getRtQty || getMktQty) {
                    // A separator is needed only when an earlier pass has already written a
                    // branch. The delivery branch always follows this receipt branch, so it
                    // prefixes its separator unconditionally.
                    if (sbUnion.length() > 0)
                        sbUnion.append(" UNION ALL ");
                    sbUnion.append("SELECT ");
                    // In the warehouse pass, UNIT_NUM comes from the SYS_UNIT_OWNER row for the
                    // warehouse's own owner. In the owner pass, it comes from the row for the
                    // session owner and falls back to SYS_UNIT.UNIT_CODE when that row is missing.
                    if (i == 0)
                        sbUnion.append("F.WAREH_ID AS UNIT_ID, H.UNIT_NUM, ");
                    else
                        sbUnion.append("F.OWNER_ID AS UNIT_ID, $IIF$(H.UNIT_NUM IS NULL, G.UNIT_CODE, H.UNIT_NUM) AS UNIT_NUM, ");
                    sbUnion.append("G.UNIT_NAME, ");
                    sbUnion.append("C.PROD_ID, E.PROD_CLS_ID, E.SPEC_GRP_ID, D.SPEC_ID, ");
                    // Receipt-side signs are as follows. PU_QTY adds quantities received under
                    // PURC or DIPU. SL_QTY subtracts those under SLRT or DISR, and RT_QTY
                    // subtracts those under RTRT. MKT_QTY subtracts all three of those modes.
                    // Example: 3 units received under SLRT give SL_QTY -3 and MKT_QTY -3.
                    sbUnion.append(getPuQty ? "SUM($IIF$(B.FSCL_RCV_MODE IN ('PURC', 'DIPU'), C.QTY, 0))"
                            : "0");
                    sbUnion.append(" AS PU_QTY, ");
                    sbUnion.append(getSlQty ? "SUM($IIF$(B.FSCL_RCV_MODE IN ('SLRT', 'DISR'), - C.QTY, 0))"
                            : "0");
                    sbUnion.append(" AS SL_QTY, ");
                    sbUnion.append(getRtQty ? "SUM($IIF$(B.FSCL_RCV_MODE = 'RTRT', - C.QTY, 0))"
                            : "0");
                    sbUnion.append(" AS RT_QTY, ");
                    sbUnion.append(getMktQty ? "SUM($IIF$(B.FSCL_RCV_MODE IN ('SLRT', 'DISR', 'RTRT'), - C.QTY, 0))"
                            : "0");
                    sbUnion.append(" AS MKT_QTY, ");
                    // Receipt and delivery branches carry no stock, so the six stock columns are
                    // zeros that keep the branches aligned.
                    sbUnion.append("0 AS STK_ON_HAND, 0 AS QTY_EXPD, 0 AS QTY_IN_TRAN, 0 AS QTY_BKD, 0 AS QTY_CMTD, 0 AS QTY_ACBL ");
                    // Joins STB to GRN on unit and document number, then to its STB_DTL lines,
                    // PRODUCT, PROD_CLS and WAREH. The unit tables are joined after this,
                    // depending on the pass.
                    sbUnion.append("FROM (((((((STB A INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GRN_NUM)) ");
                    sbUnion.append("INNER JOIN STB_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM)) ");
                    sbUnion.append("INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) ");
                    sbUnion.append("INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) ");
                    sbUnion.append("INNER JOIN WAREH F ON (A.WAREH_ID = F.WAREH_ID)) ");
                    // The warehouse pass inner-joins SYS_UNIT_OWNER, so a warehouse with no row
                    // for its own owner yields no rows. The owner pass left-joins SYS_UNIT_OWNER
                    // for the session owner, so owner rows survive without a matching row.
                    if (i == 0)
                        sbUnion.append("INNER JOIN SYS_UNIT G ON (F.WAREH_ID = G.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER H ON (F.WAREH_ID = H.UNIT_ID AND F.OWNER_ID = H.OWNER_ID)) ");
                    else
                        sbUnion.append("INNER JOIN SYS_UNIT G ON (F.OWNER_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER H ON (F.OWNER_ID = H.UNIT_ID AND H.OWNER_ID = "
                                + String.valueOf(paraId) + ")) ");
                    sbUnion.append("WHERE ");
                    sbUnion.append(sUnitCond);
                    sbUnion.append(" AND ");
                    sbUnion.append(sbDateCond);
                    // Limits rows to the five receipt modes that feed some measure. Within that
                    // set, each SUM column picks its own modes through $IIF$ and contributes 0 for
                    // the rest.
                    sbUnion.append(" AND B.FSCL_RCV_MODE IN ('");
                    sbUnion.append("PURC");
                    sbUnion.append("', '");
                    sbUnion.append("DIPU");
                    sbUnion.append("', '");
                    sbUnion.append("SLRT");
                    sbUnion.append("', '");
                    sbUnion.append("DISR");
                    sbUnion.append("', '");
                    sbUnion.append("RTRT");
                    sbUnion.append("')");
                    sbUnion.append(" AND ");
                    sbUnion.append(sbProdCond);
                    sbUnion.append(" ");
                    // The grouping keys repeat every non-aggregated select column exactly,
                    // including the $IIF$ expression in the owner pass, as standard SQL requires.
                    sbUnion.append("GROUP BY ");
                    if (i == 0)
                        sbUnion.append("F.WAREH_ID, H.UNIT_NUM, ");
                    else
                        sbUnion.append("F.OWNER_ID, $IIF$(H.UNIT_NUM IS NULL, G.UNIT_CODE, H.UNIT_NUM), ");
                    sbUnion.append("G.UNIT_NAME, C.PROD_ID, E.PROD_CLS_ID, E.SPEC_GRP_ID, D.SPEC_ID");

                    // Builds the delivery branch over GDN, the mirror of the receipt branch.
                    // PU_QTY subtracts PURT and DIPR; SL_QTY adds SELL and DISL; RT_QTY adds RETL;
                    // MKT_QTY adds all three of SELL, DISL and RETL. Added to the receipt branch,
                    // 10 delivered under SELL and 3 received under SLRT give SL_QTY 7.
                    sbUnion.append(" UNION ALL ");
                    sbUnion.append("SELECT ");
                    if (i == 0)
                        sbUnion.append("F.WAREH_ID AS UNIT_ID, H.UNIT_NUM, ");
                    else
                        sbUnion.append("F.OWNER_ID AS UNIT_ID, $IIF$(H.UNIT_NUM IS NULL, G.UNIT_CODE, H.UNIT_NUM) AS UNIT_NUM, ");
                    sbUnion.append("G.UNIT_NAME, ");
                    sbUnion.append("C.PROD_ID, E.PROD_CLS_ID, E.SPEC_GRP_ID, D.SPEC_ID, ");
                    sbUnion.append(getPuQty ? "SUM($IIF$(B.FSCL_DELIV_MODE IN ('PURT', 'DIPR'), -C.QTY, 0))"
                            : "0");
                    sbUnion.append(" AS PU_QTY, ");
                    sbUnion.append(getSlQty ? "SUM($IIF$(B.FSCL_DELIV_MODE IN ('SELL', 'DISL'), C.QTY, 0))"
                            : "0");
                    sbUnion.append(" AS SL_QTY, ");
                    sbUnion.append(getRtQty ? "SUM($IIF$(B.FSCL_DELIV_MODE = 'RETL', C.QTY, 0))" : "0");
                    sbUnion.append(" AS RT_QTY, ");
                    sbUnion.append(getMktQty ? "SUM($IIF$(B.FSCL_DELIV_MODE IN ('SELL', 'DISL', 'RETL'), C.QTY, 0))"
                            : "0");
                    sbUnion.append(" AS MKT_QTY, ");
                    sbUnion.append("0 AS STK_ON_HAND, 0 AS QTY_EXPD, 0 AS QTY_IN_TRAN, 0 AS QTY_BKD, 0 AS QTY_CMTD, 0 AS QTY_ACBL ");
                    sbUnion.append("FROM (((((((STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM)) ");
                    sbUnion.append("INNER JOIN STB_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM)) ");
                    sbUnion.append("INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) ");
                    sbUnion.append("INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) ");
                    sbUnion.append("INNER JOIN WAREH F ON (A.WAREH_ID = F.WAREH_ID)) ");
                    if (i == 0)
                        sbUnion.append("INNER JOIN SYS_UNIT G ON (F.WAREH_ID = G.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER H ON (F.WAREH_ID = H.UNIT_ID AND F.OWNER_ID = H.OWNER_ID)) ");
                    else
                        sbUnion.append("INNER JOIN SYS_UNIT G ON (F.OWNER_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER H ON (F.OWNER_ID = H.UNIT_ID AND H.OWNER_ID = "
                                + String.valueOf(paraId) + ")) ");
                    sbUnion.append("WHERE ");
                    sbUnion.append(sUnitCond);
                    sbUnion.append(" AND ");
                    sbUnion.append(sbDateCond);
                    sbUnion.append(" AND B.FSCL_DELIV_MODE IN ('");
                    sbUnion.append("PURT");
                    sbUnion.append("', '");
                    sbUnion.append("DIPR");
                    sbUnion.append("', '");
                    sbUnion.append("SELL");
                    sbUnion.append("', '");
                    sbUnion.append("DISL");
                    sbUnion.append("', '");
                    sbUnion.append("RETL");
                    sbUnion.append("')");
                    sbUnion.append(" AND ");
                    sbUnion.append(sbProdCond);
                    sbUnion.append(" ");
                    sbUnion.append("GROUP BY ");
                    if (i == 0)
                        sbUnion.append("F.WAREH_ID, H.UNIT_NUM, ");
                    else
                        sbUnion.append("F.OWNER_ID, $IIF$(H.UNIT_NUM IS NULL, G.UNIT_CODE, H.UNIT_NUM), ");
                    sbUnion.append("G.UNIT_NAME, C.PROD_ID, E.PROD_CLS_ID, E.SPEC_GRP_ID, D.SPEC_ID");
                }

                // Builds the stock branch, which reads current balances from WAREH_STK. It ignores
                // the date window, and its four movement columns are zeros. QTY_ACBL is on-hand
                // minus committed per row, then summed; for example, 40 on hand and 15 committed
                // give 25.
                if (getStk) {
                    if (sbUnion.length() > 0)
                        sbUnion.append(" UNION ALL ");
                    sbUnion.append("SELECT ");
                    if (i == 0)
                        sbUnion.append("F.WAREH_ID AS UNIT_ID, H.UNIT_NUM, ");
                    else
                        sbUnion.append("F.OWNER_ID AS UNIT_ID, $IIF$(H.UNIT_NUM IS NULL, G.UNIT_CODE, H.UNIT_NUM) AS UNIT_NUM, ");
                    sbUnion.append("G.UNIT_NAME, ");
                    sbUnion.append("C.PROD_ID, E.PROD_CLS_ID, E.SPEC_GRP_ID, D.SPEC_ID, ");
                    sbUnion.append("0 AS PU_QTY, 0 AS SL_QTY, 0 AS RT_QTY, 0 AS MKT_QTY, ");
                    sbUnion.append("SUM(C.STK_ON_HAND) AS STK_ON_HAND, SUM(C.QTY_EXPD) AS QTY_EXPD, ");
                    sbUnion.append("SUM(C.QTY_IN_TRAN) AS QTY_IN_TRAN, SUM(C.QTY_BKD) AS QTY_BKD, ");
                    sbUnion.append("SUM(C.QTY_CMTD) AS QTY_CMTD, ");
                    sbUnion.append("SUM(C.STK_ON_HAND - C.QTY_CMTD) AS QTY_ACBL ");
                    // There is no STB, GRN or GDN here, so the aliases start at C for WAREH_STK.
                    // The shared sbProdCond still applies because it refers only to D, which is
                    // PRODUCT here too.
                    sbUnion.append("FROM (((((WAREH_STK C ");
                    sbUnion.append("INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) ");
                    sbUnion.append("INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) ");
                    sbUnion.append("INNER JOIN WAREH F ON (C.WAREH_ID = F.WAREH_ID)) ");
                    if (i == 0)
                        sbUnion.append("INNER JOIN SYS_UNIT G ON (F.WAREH_ID = G.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER H ON (F.WAREH_ID = H.UNIT_ID AND F.OWNER_ID = H.OWNER_ID)) ");
                    else
                        sbUnion.append("INNER JOIN SYS_UNIT G ON (F.OWNER_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER H ON (F.OWNER_ID = H.UNIT_ID AND H.OWNER_ID = "
                                + String.valueOf(paraId) + ")) ");
                    sbUnion.append("WHERE ");
                    sbUnion.append(sUnitCond);
                    sbUnion.append(" AND ");
                    sbUnion.append(sbProdCond);
                    sbUnion.append(" ");
                    sbUnion.append("GROUP BY ");
                    if (i == 0)
                        sbUnion.append("F.WAREH_ID, H.UNIT_NUM, ");
                    else
                        sbUnion.append("F.OWNER_ID, $IIF$(H.UNIT_NUM IS NULL, G.UNIT_CODE, H.UNIT_NUM), ");
                    sbUnion.append("G.UNIT_NAME, C.PROD_ID, E.PROD_CLS_ID, E.SPEC_GRP_ID, D.SPEC_ID");
                }
            }

            // The outer query collapses rows from the receipt, delivery and stock branches that
            // share a unit and product key into one row by summing each measure. Example: a
            // receipt PU_QTY of 5, a delivery PU_QTY of -2 and a stock STK_ON_HAND of 40 for one
            // key give PU_QTY 3 and STK_ON_HAND 40.
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT A1.UNIT_ID, A1.UNIT_NUM, A1.UNIT_NAME, ");
            sb.append("A1.PROD_ID, A1.PROD_CLS_ID, A1.SPEC_GRP_ID, A1.SPEC_ID, ");
            sb.append("SUM(A1.PU_QTY) AS PU_QTY, ");
            sb.append("SUM(A1.SL_QTY) AS SL_QTY, ");
            sb.append("SUM(A1.RT_QTY) AS RT_QTY, ");
            sb.append("SUM(A1.MKT_QTY) AS MKT_QTY, ");
            sb.append("SUM(A1.STK_ON_HAND) AS STK_ON_HAND, ");
            sb.append("SUM(A1.QTY_EXPD) AS QTY_EXPD, ");
            sb.append("SUM(A1.QTY_IN_TRAN) AS QTY_IN_TRAN, ");
            sb.append("SUM(A1.QTY_BKD) AS QTY_BKD, ");
            sb.append("SUM(A1.QTY_CMTD) AS QTY_CMTD, ");
            sb.append("SUM(A1.QTY_ACBL) AS QTY_ACBL ");
            sb.append("FROM (");
            sb.append(sbUnion.toString());
            sb.append(") A1 ");
            sb.append("GROUP BY A1.UNIT_ID, A1.UNIT_NUM, A1.UNIT_NAME, A1.PROD_ID, A1.PROD_CLS_ID, A1.SPEC_GRP_ID, A1.SPEC_ID");
            // STK_LMT is first validated by checkStkLmt, which throws on disallowed text, so only
            // stock columns may appear; PU_QTY > 0, for example, is rejected. Each stock name is
            // then rewritten to its outer SUM so that HAVING tests the grouped totals. For
            // example, "QTY_ACBL > 0" becomes "SUM(A1.QTY_ACBL) > 0".
            if (oStkLmt != null && oStkLmt.length() > 0) {
                checkStkLmt(oStkLmt);
                String[] grdFldName = new String[] { "STK_ON_HAND", "QTY_EXPD",
                        "QTY_IN_TRAN", "QTY_BKD", "QTY_CMTD", "QTY_ACBL" };
                // None of the six names contains another, so each replaceAll touches only its own
                // name, and the inserted SUM(A1.x) text matches no later name. The names have no
                // regex metacharacters, so treating them as patterns matches them literally.
                for (String s : grdFldName)
                    if (oStkLmt.indexOf(s) >= 0)
                        oStkLmt = oStkLmt.replaceAll(s, "SUM(A1." + s + ")");
                sb.append(" HAVING " + oStkLmt);
            }
            // All values are already written into the SQL text, so no parameters are set before
            // the query runs.
            statement.prepare(sb.toString());

            RecordSetHelper.loadFromResultSet(statement.executeQuery(), result);

            statement.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            return false;
        }
    }

    /**
     * Reports stock only, keyed by product class, color, edition, EGN_STR, SAT_ID and UNIT_QTY
     * instead of by product id. It needs UNIT_TYPE and UNIT_ID as list does, plus a PROD_CLS_ID,
     * and it never reads PROD_ID or any date criteria. Setting BULK_BXI_ENABLED adds two branches
     * that fold per-spec WAREH_STK stock into the same keys.
     */
    @Override
    public boolean listBxi(Object criteria,
            VariantHolder<Object> recordSetHolder,
            VariantHolder<String> errorHolder) {
        try {
            RecordSet result = (RecordSet) recordSetHolder.value;
            HashMap<?, ?> criteriaMap = (HashMap<?, ?>) criteria;

            Boolean oStkOnHand = (Boolean) criteriaMap.get("STK_ON_HAND");
            Boolean oQtyExpd = (Boolean) criteriaMap.get("QTY_EXPD");
            Boolean oQtyInTran = (Boolean) criteriaMap.get("QTY_IN_TRAN");
            Boolean oQtyBkd = (Boolean) criteriaMap.get("QTY_BKD");
            Boolean oQtyCmtd = (Boolean) criteriaMap.get("QTY_CMTD");
            Boolean oQtyAcbl = (Boolean) criteriaMap.get("QTY_ACBL");

            String oStkLmt = (String) criteriaMap.get("STK_LMT");

            Boolean oBulkBxiEnabled = (Boolean) criteriaMap
                    .get("BULK_BXI_ENABLED");

            // Because of the unconditional assignment that follows, getStk ends up true on every
            // path, so the stock branch is always built whatever these flags say.
            boolean getStk = (oStkOnHand != null && oStkOnHand.booleanValue())
                    || (oQtyExpd != null && oQtyExpd.booleanValue())
                    || (oQtyInTran != null && oQtyInTran.booleanValue())
                    || (oQtyBkd != null && oQtyBkd.booleanValue())
                    || (oQtyCmtd != null && oQtyCmtd.booleanValue())
                    || (oQtyAcbl != null && oQtyAcbl.booleanValue()) ? true
                    : false;

            // 如果所有开关都关了，则至少得有一种库存数量
            if (!getStk && oStkLmt != null && oStkLmt.length() > 0)
                getStk = true;
            if (!getStk)
                getStk = true;

            Object oUnitType = criteriaMap.get("UNIT_TYPE");
            String[] sUnitType = null;
            if (oUnitType != null)
                if (oUnitType instanceof String[])
                    sUnitType = (String[]) oUnitType;
                else if (oUnitType instanceof String)
                    sUnitType = new String[] { (String) oUnitType };
            Object oUnitId = criteriaMap.get("UNIT_ID");
            BigDecimal[] sUnitId = null;
            if (oUnitId != null)
                if (oUnitId instanceof BigDecimal[])
                    sUnitId = (BigDecimal[]) oUnitId;
                else if (oUnitId instanceof BigDecimal)
                    sUnitId = new BigDecimal[] { (BigDecimal) oUnitId };
            if (sUnitType == null || sUnitId == null
                    || sUnitType.length != sUnitId.length)
                throw new IllegalArgumentException();

            StringBuffer sbWhId = new StringBuffer();
            StringBuffer sbOwner = new StringBuffer(); // 业务公司
            for (int i = 0; i < sUnitType.length; i++)
                if (sUnitType[i].equalsIgnoreCase("WH")) {
                    if (sbWhId.length() > 0)
                        sbWhId.append(',');
                    sbWhId.append(sUnitId[i].toString());
                } else if (sUnitType[i]
                        .equalsIgnoreCase("CM")) {
                    if (sbOwner.length() > 0)
                        sbOwner.append(',');
                    sbOwner.append(sUnitId[i].toString());
                }
            if (sbWhId.length() == 0 && sbOwner.length() == 0)
                throw new IllegalArgumentException();

            Object oProdClsId = criteriaMap.get("PROD_CLS_ID");
            BigDecimal pProdClsId = oProdClsId != null ? (BigDecimal) oProdClsId
                    : null;
            Object oColorId = criteriaMap.get("COLOR_ID");
            BigDecimal pColorId = oColorId != null ? (BigDecimal) oColorId
                    : null;
            Object oEdition = criteriaMap.get("EDITION");
            String pEdition = oEdition != null ? (String) oEdition : null;
            // Only PROD_CLS_ID is mandatory here. It keeps the product condition non-empty, since
            // every branch appends that condition after " AND ".
            if (pProdClsId == null)
                throw new IllegalArgumentException();

            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            BigDecimal paraId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");

            // The filters use only PROD_CLS_ID, COLOR_ID and EDITION. Both WAREH_AST and PRODUCT
            // carry these columns and each is aliased D in the branches below, so one condition
            // text fits every branch.
            StringBuffer sbProdCond = new StringBuffer();
            if (pProdClsId != null) {
                if (sbProdCond.length() > 0)
                    sbProdCond.append(" AND ");
                sbProdCond.append("D.PROD_CLS_ID = ");
                sbProdCond.append(pProdClsId);
            }
            if (pColorId != null) {
                if (sbProdCond.length() > 0)
                    sbProdCond.append(" AND ");
                sbProdCond.append("D.COLOR_ID = ");
                sbProdCond.append(pColorId);
            }
            if (pEdition != null) {
                if (sbProdCond.length() > 0)
                    sbProdCond.append(" AND ");
                sbProdCond.append("D.EDITION = '");
                sbProdCond.append(pEdition.replace("'", "''"));
                sbProdCond.append("'");
            }

            StringBuffer sbUnion = new StringBuffer();
            for (int i = 0; i < 2; i++) {
                String sUnitCond = "";
                if (i == 0) {
                    if (sbWhId.length() == 0)
                        continue;
                    sUnitCond = "F.WAREH_ID IN (" + sbWhId.toString() + ")";
                } else {
                    if (sbOwner.length() == 0)
                        continue;
                    sUnitCond = "F.OWNER_ID IN (" + sbOwner.toString() + ")";
                }

                // The first branch sums WAREH_AST rows per unit and per class, color, edition,
                // EGN_STR, SAT_ID and UNIT_QTY. QTY_ACBL is on-hand minus committed per row.
                if (getStk) {
                    if (sbUnion.length() > 0)
                        sbUnion.append(" UNION ALL ");
                    sbUnion.append("SELECT ");
                    if (i == 0)
                        sbUnion.append("F.WAREH_ID AS UNIT_ID, H.UNIT_NUM, ");
                    else
                        sbUnion.append("F.OWNER_ID AS UNIT_ID, $IIF$(H.UNIT_NUM IS NULL, G.UNIT_CODE, H.UNIT_NUM) AS UNIT_NUM, ");
                    sbUnion.append("G.UNIT_NAME, ");
                    sbUnion.append("D.PROD_CLS_ID, D.COLOR_ID, D.EDITION, D.EGN_STR, D.SAT_ID, D.UNIT_QTY, E.SPEC_GRP_ID, ");
                    sbUnion.append("SUM(D.STK_ON_HAND) AS STK_ON_HAND, SUM(D.QTY_EXPD) AS QTY_EXPD, ");
                    sbUnion.append("SUM(D.QTY_IN_TRAN) AS QTY_IN_TRAN, SUM(D.QTY_BKD) AS QTY_BKD, ");
                    sbUnion.append("SUM(D.QTY_CMTD) AS QTY_CMTD, ");
                    sbUnion.append("SUM(D.STK_ON_HAND - D.QTY_CMTD) AS QTY_ACBL ");
                    sbUnion.append("FROM ((((WAREH_AST D ");
                    sbUnion.append("INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) ");
                    sbUnion.append("INNER JOIN WAREH F ON (D.WAREH_ID = F.WAREH_ID)) ");
                    if (i == 0)
                        sbUnion.append("INNER JOIN SYS_UNIT G ON (F.WAREH_ID = G.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER H ON (F.WAREH_ID = H.UNIT_ID AND F.OWNER_ID = H.OWNER_ID)) ");
                    else
                        sbUnion.append("INNER JOIN SYS_UNIT G ON (F.OWNER_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER H ON (F.OWNER_ID = H.UNIT_ID AND H.OWNER_ID = "
                                + String.valueOf(paraId) + ")) ");
                    sbUnion.append("WHERE ");
                    sbUnion.append(sUnitCond);
                    sbUnion.append(" AND ");
                    sbUnion.append(sbProdCond);
                    sbUnion.append(" ");
                    sbUnion.append("GROUP BY ");
                    if (i == 0)
                        sbUnion.append("F.WAREH_ID, H.UNIT_NUM, ");
                    else
                        sbUnion.append("F.OWNER_ID, $IIF$(H.UNIT_NUM IS NULL, G.UNIT_CODE, H.UNIT_NUM), ");
                    sbUnion.append("G.UNIT_NAME, D.PROD_CLS_ID, D.COLOR_ID, D.EDITION, D.EGN_STR, D.SAT_ID, D.UNIT_QTY, E.SPEC_GRP_ID");

                    // With BULK_BXI_ENABLED on, two more branches follow the WAREH_AST branch in
                    // each pass. They share its column list, so the outer query adds them into the
                    // same keys.
                    if (oBulkBxiEnabled != null
                            && oBulkBxiEnabled.booleanValue()) {
                        sbUnion.append(" UNION ALL ");
                        sbUnion.append("SELECT ");
                        if (i == 0)
                            sbUnion.append("F.WAREH_ID AS UNIT_ID, H.UNIT_NUM, ");
                        else
                            sbUnion.append("F.OWNER_ID AS UNIT_ID, $IIF$(H.UNIT_NUM IS NULL, G.UNIT_CODE, H.UNIT_NUM) AS UNIT_NUM, ");
                        sbUnion.append("G.UNIT_NAME, ");
                        // The second branch recasts WAREH_STK per-product stock into the WAREH_AST
                        // key shape. EGN_STR is the string form of SPEC_ID followed by '=1',
                        // SAT_ID is the constant Global.UNKNOWN_ID, and UNIT_QTY is 1. As a
                        // result, products of one class, color and edition that share a spec merge
                        // into one key.
                        sbUnion.append("D.PROD_CLS_ID, D.COLOR_ID, D.EDITION, ($NUMBERTOSTR$(D.SPEC_ID) $+$ '=1') AS EGN_STR, "
                                + Global.UNKNOWN_ID
                                + " AS SAT_ID, 1 AS UNIT_QTY, E.SPEC_GRP_ID, ");
                        sbUnion.append("SUM(C.STK_ON_HAND) AS STK_ON_HAND, SUM(C.QTY_EXPD) AS QTY_EXPD, ");
                        sbUnion.append("SUM(C.QTY_IN_TRAN) AS QTY_IN_TRAN, SUM(C.QTY_BKD) AS QTY_BKD, ");
                        sbUnion.append("SUM(C.QTY_CMTD) AS QTY_CMTD, ");
                        sbUnion.append("SUM(C.STK_ON_HAND - C.QTY_CMTD) AS QTY_ACBL ");
                        sbUnion.append("FROM (((((WAREH_STK C ");
                        sbUnion.append("INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) ");
                        sbUnion.append("INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) ");
                        sbUnion.append("INNER JOIN WAREH F ON (C.WAREH_ID = F.WAREH_ID)) ");
                        if (i == 0)
                            sbUnion.append("INNER JOIN SYS_UNIT G ON (F.WAREH_ID = G.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER H ON (F.WAREH_ID = H.UNIT_ID AND F.OWNER_ID = H.OWNER_ID)) ");
                        else
                            sbUnion.append("INNER JOIN SYS_UNIT G ON (F.OWNER_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER H ON (F.OWNER_ID = H.UNIT_ID AND H.OWNER_ID = "
                                    + String.valueOf(paraId) + ")) ");
                        sbUnion.append("WHERE ");
                        sbUnion.append(sUnitCond);
                        sbUnion.append(" AND ");
                        sbUnion.append(sbProdCond);
                        sbUnion.append(" ");
                        sbUnion.append("GROUP BY ");
                        if (i == 0)
                            sbUnion.append("F.WAREH_ID, H.UNIT_NUM, ");
                        else
                            sbUnion.append("F.OWNER_ID, $IIF$(H.UNIT_NUM IS NULL, G.UNIT_CODE, H.UNIT_NUM), ");
                        // The built EGN_STR expression is repeated here instead of its alias,
                        // because standard SQL does not allow a select alias in GROUP BY.
                        sbUnion.append("G.UNIT_NAME, D.PROD_CLS_ID, D.COLOR_ID, D.EDITION, ($NUMBERTOSTR$(D.SPEC_ID) $+$ '=1'), E.SPEC_GRP_ID");

                        sbUnion.append(" UNION ALL ");
                        sbUnion.append("SELECT ");
                        if (i == 0)
                            sbUnion.append("F.WAREH_ID AS UNIT_ID, H.UNIT_NUM, ");
                        else
                            sbUnion.append("F.OWNER_ID AS UNIT_ID, $IIF$(H.UNIT_NUM IS NULL, G.UNIT_CODE, H.UNIT_NUM) AS UNIT_NUM, ");
                        sbUnion.append("G.UNIT_NAME, ");
                        // The third branch takes each WAREH_AST row and, for every spec listed in
                        // EGN_TBL_DTL under that row's EGN_STR, subtracts the row's quantities
                        // times Z.QTY. It uses the same key as the second branch. Example: a row
                        // with 3 on hand whose detail lists spec 5 with QTY 2 contributes -6 under
                        // the spec-5 key, and with 20 from WAREH_STK the outer total for that key
                        // is 14.
                        sbUnion.append("D.PROD_CLS_ID, D.COLOR_ID, D.EDITION, ($NUMBERTOSTR$(Z.SPEC_ID) $+$ '=1') AS EGN_STR, "
                                + Global.UNKNOWN_ID
                                + " AS SAT_ID, 1 AS UNIT_QTY, E.SPEC_GRP_ID, ");
                        sbUnion.append("SUM(0 - D.STK_ON_HAND * Z.QTY) AS STK_ON_HAND, SUM(0 - D.QTY_EXPD * Z.QTY) AS QTY_EXPD, ");
                        sbUnion.append("SUM(0 - D.QTY_IN_TRAN * Z.QTY) AS QTY_IN_TRAN, SUM(0 - D.QTY_BKD * Z.QTY) AS QTY_BKD, ");
                        sbUnion.append("SUM(0 - D.QTY_CMTD * Z.QTY) AS QTY_CMTD, ");
                        sbUnion.append("SUM(0 - (D.STK_ON_HAND - D.QTY_CMTD) * Z.QTY) AS QTY_ACBL ");
                        sbUnion.append("FROM (((((WAREH_AST D ");
                        // The inner join drops WAREH_AST rows that have no detail rows and yields
                        // one row per detail. A row listing two specs therefore contributes to two
                        // keys.
                        sbUnion.append("INNER JOIN EGN_TBL_DTL Z ON (D.EGN_STR = Z.EGN_STR)) ");
                        sbUnion.append("INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) ");
                        sbUnion.append("INNER JOIN WAREH F ON (D.WAREH_ID = F.WAREH_ID)) ");
                        if (i == 0)
                            sbUnion.append("INNER JOIN SYS_UNIT G ON (F.WAREH_ID = G.UNIT_ID)) INNER JOIN SYS_UNIT_OWNER H ON (F.WAREH_ID = H.UNIT_ID AND F.OWNER_ID = H.OWNER_ID)) ");
                        else
                            sbUnion.append("INNER JOIN SYS_UNIT G ON (F.OWNER_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER H ON (F.OWNER_ID = H.UNIT_ID AND H.OWNER_ID = "
                                    + String.valueOf(paraId) + ")) ");
                        sbUnion.append("WHERE ");
                        sbUnion.append(sUnitCond);
                        sbUnion.append(" AND ");
                        sbUnion.append(sbProdCond);
                        sbUnion.append(" ");
                        sbUnion.append("GROUP BY ");
                        if (i == 0)
                            sbUnion.append("F.WAREH_ID, H.UNIT_NUM, ");
                        else
                            sbUnion.append("F.OWNER_ID, $IIF$(H.UNIT_NUM IS NULL, G.UNIT_CODE, H.UNIT_NUM), ");
                        sbUnion.append("G.UNIT_NAME, D.PROD_CLS_ID, D.COLOR_ID, D.EDITION, ($NUMBERTOSTR$(Z.SPEC_ID) $+$ '=1'), E.SPEC_GRP_ID");
                    }
                }
            }

            // The outer query adds the branches together per key. Without BULK_BXI_ENABLED, it
            // simply regroups the single WAREH_AST branch from each pass.
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT A1.UNIT_ID, A1.UNIT_NUM, A1.UNIT_NAME, ");
            sb.append("A1.PROD_CLS_ID, A1.COLOR_ID, A1.EDITION, A1.EGN_STR, A1.SAT_ID, A1.UNIT_QTY, A1.SPEC_GRP_ID,");
            sb.append("SUM(A1.STK_ON_HAND) AS STK_ON_HAND, ");
            sb.append("SUM(A1.QTY_EXPD) AS QTY_EXPD, ");
            sb.append("SUM(A1.QTY_IN_TRAN) AS QTY_IN_TRAN, ");
            sb.append("SUM(A1.QTY_BKD) AS QTY_BKD, ");
            sb.append("SUM(A1.QTY_CMTD) AS QTY_CMTD, ");
            sb.append("SUM(A1.QTY_ACBL) AS QTY_ACBL ");
            sb.append("FROM (");
            sb.append(sbUnion.toString());
            sb.append(") A1 ");
            sb.append("GROUP BY A1.UNIT_ID, A1.UNIT_NUM, A1.UNIT_NAME, A1.PROD_CLS_ID, A1.COLOR_ID, A1.EDITION, A1.EGN_STR, A1.SAT_ID, A1.UNIT_QTY, A1.SPEC_GRP_ID");
            // STK_LMT gets the same validation and SUM rewrite as in list. It tests the merged
            // totals, after the bulk branches have been added and subtracted.
            if (oStkLmt != null && oStkLmt.length() > 0) {
                checkStkLmt(oStkLmt);
                String[] grdFldName = new String[] { "STK_ON_HAND", "QTY_EXPD",
                        "QTY_IN_TRAN", "QTY_BKD", "QTY_CMTD", "QTY_ACBL" };
                for (String s : grdFldName)
                    if (oStkLmt.indexOf(s) >= 0)
                        oStkLmt = oStkLmt.replaceAll(s, "SUM(A1." + s + ")");
                sb.append(" HAVING " + oStkLmt);
            }
            statement.prepare(sb.toString());

            RecordSetHelper.loadFromResultSet(statement.executeQuery(), result);

            statement.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            return false;
        }
    }

    /**
     * Returns the individual STB detail lines behind one movement measure, named by itemName, with
     * QTY signed the way list signs that measure. Unit and product requirements match list. The
     * window may be given by FROM_DATE and TO_DATE instead of DAYS.
     */
    @Override
    public boolean listItemTx(String itemName,
            Object criteria,
            VariantHolder<Object> recordSetHolder,
            VariantHolder<String> errorHolder) {
        try {
            // Only the four movement measures are accepted, so any other name, including a stock
            // column, is rejected. A null itemName fails on equals. Both cases end in the catch.
            if (!(itemName.equals("PU_QTY") || itemName.equals("SL_QTY")
                    || itemName.equals("RT_QTY") || itemName.equals("MKT_QTY")))
                throw new IllegalArgumentException();

            RecordSet result = (RecordSet) recordSetHolder.value;
            HashMap<?, ?> criteriaMap = (HashMap<?, ?>) criteria;

            Object oUnitType = criteriaMap.get("UNIT_TYPE");
            String[] sUnitType = null;
            if (oUnitType != null)
                if (oUnitType instanceof String[])
                    sUnitType = (String[]) oUnitType;
                else if (oUnitType instanceof String)
                    sUnitType = new String[] { (String) oUnitType };
            Object oUnitId = criteriaMap.get("UNIT_ID");
            BigDecimal[] sUnitId = null;
            if (oUnitId != null)
                if (oUnitId instanceof BigDecimal[])
                    sUnitId = (BigDecimal[]) oUnitId;
                else if (oUnitId instanceof BigDecimal)
                    sUnitId = new BigDecimal[] { (BigDecimal) oUnitId };
            if (sUnitType == null || sUnitId == null
                    || sUnitType.length != sUnitId.length)
                throw new IllegalArgumentException();

            StringBuffer sbWhId = new StringBuffer();
            StringBuffer sbOwner = new StringBuffer(); // 业务公司
            for (int i = 0; i < sUnitType.length; i++)
                if (sUnitType[i].equalsIgnoreCase("WH")) {
                    if (sbWhId.length() > 0)
                        sbWhId.append(',');
                    sbWhId.append(sUnitId[i].toString());
                } else if (sUnitType[i]
                        .equalsIgnoreCase("CM")) {
                    if (sbOwner.length() > 0)
                        sbOwner.append(',');
                    sbOwner.append(sUnitId[i].toString());
                }
            if (sbWhId.length() == 0 && sbOwner.length() == 0)
                throw new IllegalArgumentException();

            Object oProdClsId = criteriaMap.get("PROD_CLS_ID");
            BigDecimal pProdClsId = oProdClsId != null ? (BigDecimal) oProdClsId
                    : null;
            Object oColorId = criteriaMap.get("COLOR_ID");
            BigDecimal pColorId = oColorId != null ? (BigDecimal) oColorId
                    : null;
            Object oEdition = criteriaMap.get("EDITION");
            String pEdition = oEdition != null ? (String) oEdition : null;
            Object oProdId = criteriaMap.get("PROD_ID");
            BigDecimal pProdId = oProdId != null ? (BigDecimal) oProdId : null;
            if (pProdClsId == null && pProdId == null)
                throw new IllegalArgumentException();

            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            // The window is resolved as follows. If both dates are given, they are used as is and
            // DAYS is ignored. With only FROM_DATE, the end is FROM_DATE + (DAYS - 1). With only
            // TO_DATE, the start is TO_DATE - (DAYS - 1). With neither, the end is the system date
            // and the start is derived from it. Example: FROM_DATE alone with DAYS = 3 covers that
            // day and the two after it.
            java.util.Date startDate = (java.util.Date) criteriaMap.get("FROM_DATE");
            java.util.Date endDate = (java.util.Date) criteriaMap.get("TO_DATE");
            if (startDate == null || endDate == null) {
                Integer oDays = (Integer) criteriaMap.get("DAYS");
                if (oDays == null)
                    oDays = 1;
                if (startDate == null && endDate == null) {
                    SysInformationHome sysInformationHome = WaiterFactory
                            .getWaiter(SysInformationHome.class);
                    // The system date is fetched only when neither bound was supplied. It then
                    // serves as endDate for the start calculation just below.
                    endDate = new Date(sysInformationHome.date().getTime());
                }
                Calendar calendar = Calendar.getInstance();
                if (startDate == null) {
                    calendar.setTime(endDate);
                    calendar.add(Calendar.DATE, 1 - oDays.intValue());
                    startDate = new Date(calendar.getTime().getTime());
                } else {
                    calendar.setTime(startDate);
                    calendar.add(Calendar.DATE, oDays.intValue() - 1);
                    endDate = new Date(calendar.getTime().getTime());
                }
            }

            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd"); // 日期条件使用yyyyMMdd的格式
            StringBuffer sbDateCond = new StringBuffer();
            // Uses the same inclusive FSCL_DATE window and effective, not-cancelled filter as
            // list, but with the resolved bounds.
            sbDateCond.append("A.FSCL_DATE BETWEEN $STRTODATE$('");
            sbDateCond.append(formatter.format(startDate));
            sbDateCond.append("') AND $STRTODATE$('");
            sbDateCond.append(formatter.format(endDate));
            sbDateCond.append("') AND A.EFFECTIVE = '");
            sbDateCond.append("T");
            sbDateCond.append("' AND A.CANCELLED = '");
            sbDateCond.append("F");
            sbDateCond.append("'");

            StringBuffer sbProdCond = new StringBuffer();
            if (pProdId != null) {
                if (sbProdCond.length() > 0)
                    sbProdCond.append(" AND ");
                sbProdCond.append("D.PROD_ID = ");
                sbProdCond.append(pProdId);
            }
            if (pProdClsId != null) {
                if (sbProdCond.length() > 0)
                    sbProdCond.append(" AND ");
                sbProdCond.append("D.PROD_CLS_ID = ");
                sbProdCond.append(pProdClsId);
            }
            if (pColorId != null) {
                if (sbProdCond.length() > 0)
                    sbProdCond.append(" AND ");
                sbProdCond.append("D.COLOR_ID = ");
                sbProdCond.append(pColorId);
            }
            if (pEdition != null) {
                if (sbProdCond.length() > 0)
                    sbProdCond.append(" AND ");
                sbProdCond.append("D.EDITION = '");
                sbProdCond.append(pEdition.replace("'", "''"));
                sbProdCond.append("'");
            }

            StringBuffer sbUnion = new StringBuffer();
            // The passes work as in list, except that both use the warehouse joins. WAREH_NUM and
            // WAREH_NAME therefore always describe the line's warehouse, and only the WHERE test
            // changes between warehouse ids and owner ids. A line matched by both passes appears
            // once from each.
            for (int i = 0; i < 2; i++) {
                String sUnitCond = "";
                if (i == 0) {
                    if (sbWhId.length() == 0)
                        continue;
                    sUnitCond = "F.WAREH_ID IN (" + sbWhId.toString() + ")";
                } else {
                    if (sbOwner.length() == 0)
                        continue;
                    sUnitCond = "F.OWNER_ID IN (" + sbOwner.toString() + ")";
                }

                // Each pass adds one receipt query and one delivery query. Only the modes of the
                // requested measure are selected, so no $IIF$ is needed and QTY is simply the
                // signed line quantity.
                if (sbUnion.length() > 0)
                    sbUnion.append(" UNION ALL ");
                sbUnion.append("SELECT A.UNIT_ID, A.STB_NUM, A.FSCL_DATE, A.DR_TYPE, A.WAREH_ID, H.UNIT_NUM AS WAREH_NUM, G.UNIT_NAME AS WAREH_NAME, A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, C.PROD_ID, D.PROD_CODE, E.SPEC_GRP_ID, D.SPEC_ID, ");
                // Receipt lines are positive for PU_QTY and negated for the SL, RT and MKT
                // measures, matching the receipt-branch signs in list.
                if (itemName.equals("SL_QTY") || itemName.equals("RT_QTY")
                        || itemName.equals("MKT_QTY"))
                    sbUnion.append("-");
                sbUnion.append("C.QTY AS QTY ");
                sbUnion.append("FROM (((((((STB A INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GRN_NUM)) ");
                sbUnion.append("INNER JOIN STB_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM)) ");
                sbUnion.append("INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) ");
                sbUnion.append("INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) ");
                sbUnion.append("INNER JOIN WAREH F ON (A.WAREH_ID = F.WAREH_ID)) ");
                sbUnion.append("INNER JOIN SYS_UNIT G ON (F.WAREH_ID = G.UNIT_ID)) ");
                sbUnion.append("INNER JOIN SYS_UNIT_OWNER H ON (F.WAREH_ID = H.UNIT_ID AND F.OWNER_ID = H.OWNER_ID)) ");
                sbUnion.append("WHERE ");
                sbUnion.append(sUnitCond);
                sbUnion.append(" AND ");
                sbUnion.append(sbDateCond);
                // Receipt modes per measure: PU_QTY takes PURC and DIPU, SL_QTY takes SLRT and
                // DISR, RT_QTY takes RTRT, and MKT_QTY takes all three of SLRT, DISR and RTRT.
                // itemName was validated above, so exactly one case fills the parentheses.
                sbUnion.append(" AND B.FSCL_RCV_MODE IN (");
                if (itemName.equals("PU_QTY")) {
                    sbUnion.append("'");
                    sbUnion.append("PURC");
                    sbUnion.append("', '");
                    sbUnion.append("DIPU");
                    sbUnion.append("'");
                } else if (itemName.equals("SL_QTY")) {
                    sbUnion.append("'");
                    sbUnion.append("SLRT");
                    sbUnion.append("', '");
                    sbUnion.append("DISR");
                    sbUnion.append("'");
                } else if (itemName.equals("RT_QTY")) {
                    sbUnion.append("'");
                    sbUnion.append("RTRT");
                    sbUnion.append("'");
                } else if (itemName.equals("MKT_QTY")) {
                    sbUnion.append("'");
                    sbUnion.append("SLRT");
                    sbUnion.append("', '");
                    sbUnion.append("DISR");
                    sbUnion.append("', '");
                    sbUnion.append("RTRT");
                    sbUnion.append("'");
                }
                sbUnion.append(")");
                sbUnion.append(" AND ");
                sbUnion.append(sbProdCond);

                sbUnion.append(" UNION ALL ");
                sbUnion.append("SELECT A.UNIT_ID, A.STB_NUM, A.FSCL_DATE, A.DR_TYPE, A.WAREH_ID, H.UNIT_NUM AS WAREH_NUM, G.UNIT_NAME AS WAREH_NAME, A.SRC_DOC_TYPE, A.SRC_DOC_UNIT_ID, A.SRC_DOC_NUM, C.PROD_ID, D.PROD_CODE, E.SPEC_GRP_ID, D.SPEC_ID, ");
                // Delivery lines are negated only for PU_QTY. An SL_QTY listing, for example,
                // therefore shows SELL deliveries as positive and SLRT receipts as negative.
                if (itemName.equals("PU_QTY"))
                    sbUnion.append("-");
                sbUnion.append("C.QTY AS QTY ");
                sbUnion.append("FROM (((((((STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM)) ");
                sbUnion.append("INNER JOIN STB_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM)) ");
                sbUnion.append("INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) ");
                sbUnion.append("INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) ");
                sbUnion.append("INNER JOIN WAREH F ON (A.WAREH_ID = F.WAREH_ID)) ");
                sbUnion.append("INNER JOIN SYS_UNIT G ON (F.WAREH_ID = G.UNIT_ID)) ");
                sbUnion.append("INNER JOIN SYS_UNIT_OWNER H ON (F.WAREH_ID = H.UNIT_ID AND F.OWNER_ID = H.OWNER_ID)) ");
                sbUnion.append("WHERE ");
                sbUnion.append(sUnitCond);
                sbUnion.append(" AND ");
                sbUnion.append(sbDateCond);
                // Delivery modes per measure: PU_QTY takes PURT and DIPR, SL_QTY takes SELL and
                // DISL, RT_QTY takes RETL, and MKT_QTY takes all three of SELL, DISL and RETL.
                sbUnion.append(" AND B.FSCL_DELIV_MODE IN (");
                if (itemName.equals("PU_QTY")) {
                    sbUnion.append("'");
                    sbUnion.append("PURT");
                    sbUnion.append("', '");
                    sbUnion.append("DIPR");
                    sbUnion.append("'");
                } else if (itemName.equals("SL_QTY")) {
                    sbUnion.append("'");
                    sbUnion.append("SELL");
                    sbUnion.append("', '");
                    sbUnion.append("DISL");
                    sbUnion.append("'");
                } else if (itemName.equals("RT_QTY")) {
                    sbUnion.append("'");
                    sbUnion.append("RETL");
                    sbUnion.append("'");
                } else if (itemName.equals("MKT_QTY")) {
                    sbUnion.append("'");
                    sbUnion.append("SELL");
                    sbUnion.append("', '");
                    sbUnion.append("DISL");
                    sbUnion.append("', '");
                    sbUnion.append("RETL");
                    sbUnion.append("'");
                }
                sbUnion.append(")");
                sbUnion.append(" AND ");
                sbUnion.append(sbProdCond);
            }

            // Nothing is grouped here, so each detail line stays a separate row. Ordering by unit,
            // fiscal date and document number keeps the lines of one document together within a
            // day.
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT A1.UNIT_ID, A1.STB_NUM, A1.FSCL_DATE, A1.DR_TYPE, ");
            sb.append("A1.WAREH_ID, A1.WAREH_NUM, A1.WAREH_NAME, A1.SRC_DOC_TYPE, A1.SRC_DOC_UNIT_ID, A1.SRC_DOC_NUM, ");
            sb.append("A1.PROD_ID, A1.SPEC_GRP_ID, A1.SPEC_ID, A1.QTY ");
            sb.append("FROM (");
            sb.append(sbUnion.toString());
            sb.append(") A1 ");
            sb.append("ORDER BY A1.UNIT_ID, A1.FSCL_DATE, A1.STB_NUM");
            statement.prepare(sb.toString());

            RecordSetHelper.loadFromResultSet(statement.executeQuery(), result);

            statement.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            return false;
        }
    }

    @Override
    public boolean listBxiItemTx(String itemName,
            Object criteria,
            VariantHolder<Object> recordSetHolder,
            VariantHolder<String> errorHolder) {
        return false;
    }

    // 库存数量限制只允许库存字段、数字、比较/算术运算符、括号及 AND/OR/NOT
    private static void checkStkLmt(String stkLmt) {
        // Replaces the six stock names (case-sensitive) and the whole words AND, OR and NOT (any
        // case) with spaces. What is left may contain only digits, dots, whitespace, parentheses
        // and the characters < > = ! + - * /. Example: "STK_ON_HAND > 0 AND QTY_CMTD <= 5" reduces
        // to operators and digits and passes, while a lower-case name, PU_QTY or a quoted string
        // leaves letters or quotes behind and throws.
        String t = stkLmt
                .replaceAll("STK_ON_HAND|QTY_EXPD|QTY_IN_TRAN|QTY_BKD|QTY_CMTD|QTY_ACBL", " ")
                .replaceAll("(?i)\\b(AND|OR|NOT)\\b", " ");
        // Only characters are checked, not whether the expression is well formed; a malformed
        // expression is rejected by the database when the query runs and ends in the caller's
        // catch.
        if (!t.matches("[0-9.\\s()<>=!+\\-*/]*"))
            throw new IllegalArgumentException();
    }

}
