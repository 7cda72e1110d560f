/*
 * Answers a sales fair assessment for one participant of a fair document. After feature,
 * permission and ownership checks, it reads the fair header, builds one SQL statement that sets
 * expected figures against actual orders, and loads the rows into the caller's RecordSet. A single
 * NamedStatement is prepared several times in turn, each result read before the next prepare. The
 * header lookup must run first, because its unit hierarchy id and MULTI_ flags shape every later
 * query. Grouping columns come from the TRADE_FAIR_EXPECTATION_FACTORS parameter. Participants of
 * type VE compare TFR_PSE against PSI orders, and all others compare TFR_IBE against IBI receipts.
 */
package com.jalratro.crosslink.sales.fair.waiter;

import com.jalratro.crosslink.sales.fair.homeintf.SalesFairAssessHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysUnitHierarchyHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SalesFairAssessWaiter implements SalesFairAssessHome {
    /**
     * Returns true after filling the RecordSet held in dst, or false with message set. Every
     * exception raised below, including the ones thrown on purpose, is caught and converted this
     * way, so callers never see an exception from the checks or the queries.
     */
    public boolean assess(String tfrNum, BigDecimal ptpId, Object scope,
        Object conds, VariantHolder<Object> dst, VariantHolder<String> message)
        throws RemoteException {
        // Declared outside the try so the finally block can close it whichever step fails.
        NamedStatement xstm = null;

        try {
            // Check if enabled
            AttributeJudger.checkEnabled("SALES.FAIR");

            // The caller must supply a RecordSet in dst.value. Anything else fails the cast and
            // ends in a false return.
            RecordSet rs = (RecordSet) dst.value;

            // Check if the user has permission
            if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                    .validate(null, "SALES_FAIR_ASSESS", ptpId, message)) {
                // validate has already written the refusal text into message, so the exception
                // reuses it and the catch reformats it.
                throw new Exception(message.value);
            }

            // The session's OWNER_ID is compared with ptpId below, so a caller acting as the
            // participant itself skips the ownership check.
            BigDecimal myId = (BigDecimal) WaiterFactory.getSession()
                                                        .getContext()
                                                        .getTopic("OWNER_ID");
            // The same statement object is re-prepared for each query that follows. Each ResultSet
            // is fully read before the next prepare.
            xstm = new NamedStatement(TxUnit.getConnection());

            xstm.prepare(
                "SELECT UNIT_HIER_ID, MULTI_COLOR, MULTI_EDITION, MULTI_SPEC FROM TFR " +
                "WHERE TFR_NUM = :TFR_NUM");
            xstm.setString("TFR_NUM", tfrNum);

            ResultSet rst = xstm.executeQuery();
            String unitHierId = null;
            boolean multiColor = false;
            boolean multiEdition = false;
            boolean multiSpec = false;

            // Only the first header row is used. A missing header aborts with an unknown-object
            // message naming the fair number.
            if (rst.next()) {
                unitHierId = rst.getString("UNIT_HIER_ID");
                multiColor = BoolStr.getBoolean(rst.getString("MULTI_COLOR"));
                multiEdition = BoolStr.getBoolean(rst.getString(
                            "MULTI_EDITION"));
                multiSpec = BoolStr.getBoolean(rst.getString("MULTI_SPEC"));
            } else {
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault()
                                 .getSentence("MSG_UNKNOWN_OBJECT"),
                        DataModel.getDefault().getCaption("TFR"), tfrNum));
            }

            // When the caller is not the participant, the caller must own it. Without a unit
            // hierarchy on the fair, that means an undeleted SYS_UNIT_OWNER row linking
            // participant and owner. With one, the participant must be a subordinate of the owner
            // in that hierarchy.
            if (myId.compareTo(ptpId) != 0) {
                boolean pass = true;

                if (unitHierId == null) {
                    xstm.prepare(
                        "SELECT 1 FROM SYS_UNIT_OWNER WHERE UNIT_ID = :UNIT_ID AND " +
                        "OWNER_ID = :OWNER_ID AND DELETED = :DELETED");
                    xstm.setBigDecimal("UNIT_ID", ptpId);
                    xstm.setBigDecimal("OWNER_ID", myId);
                    xstm.setString("DELETED", "F");

                    pass = xstm.executeQuery().next();
                } else {
                    pass = WaiterFactory
                                                       .getWaiter(SysUnitHierarchyHome.class)
                        .isSubordinate(unitHierId, myId, ptpId);
                }

                if (!pass) {
                    throw new Exception(MessageFormat.format(
                            DataModel.getDefault()
                                     .getSentence("MSG_INVALID_OBJECT"),
                            DataModel.getDefault().getCaption("PARTICIPANT"),
                            WaiterFactory.getWaiter(
                                SysUnitHome.class).getCode(ptpId)));
                }
            }

            // The participant must be registered on this fair. Its PTP_TYPE selects which
            // expectation table and which order source the final query uses.
            xstm.prepare(
                "SELECT PTP_TYPE FROM TFR_PTP WHERE TFR_NUM = :TFR_NUM AND PTP_ID = :PTP_ID");
            xstm.setString("TFR_NUM", tfrNum);
            xstm.setBigDecimal("PTP_ID", ptpId);

            ResultSet rst2 = xstm.executeQuery();
            String ptpType = null;

            if (rst2.next()) {
                ptpType = rst2.getString("PTP_TYPE");
            } else {
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault()
                                 .getSentence("MSG_INVALID_OBJECT"),
                        DataModel.getDefault().getCaption("PARTICIPANT"),
                        WaiterFactory.getWaiter(
                            SysUnitHome.class).getCode(ptpId)));
            }

            // Default prefix when no hierarchy row is found. It still forms a pattern below, e.g.
            // '#|25' for participant 25.
            String hierarchy = "#";

            // The hierarchy path is needed only for VE participants on a hierarchy fair, the only
            // case whose order query matches subordinate units.
            if ((unitHierId != null) && ptpType.equals("VE")) {
                xstm.prepare(
                    "SELECT HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE UNIT_HIER_ID = :UNIT_HIER_ID AND " +
                    "UNIT_ID = :UNIT_ID");
                xstm.setString("UNIT_HIER_ID", unitHierId);
                xstm.setBigDecimal("UNIT_ID", ptpId);

                ResultSet rst3 = xstm.executeQuery();

                if (rst3.next()) {
                    hierarchy = rst3.getString("HIERARCHY");
                }
            }

            String expFactors = WaiterFactory.getWaiter(
                    SysParameterHome.class).getValue(
                    "TRADE_FAIR_EXPECTATION_FACTORS");
            String fields = "";
            String groupby = "";
            String fields_a = "";
            String orderby = "";
            String wheres = "";
            String wheres2 = "";

            // Builds the grouping clauses from a semicolon-separated, case-insensitive list; blank
            // entries are skipped. For "prod_cat_id@2; gender", fields becomes ",
            // $SUBSTR$(Z.PROD_CAT_ID, 1, 2) AS PROD_CAT_ID, Z.GENDER", and orderby becomes
            // "$SUBSTR$(A.PROD_CAT_ID, 1, 2), A.GENDER". wheres becomes " AND A.PROD_CAT_ID =
            // B.PROD_CAT_ID AND A.GENDER = B.GENDER".
            for (String fld : expFactors.split(";")) {
                fld = fld.trim().toUpperCase();

                if (fld.length() != 0) {
                    if (fld.startsWith("PROD_CAT_ID@")) {
                        // Text after the @ up to an optional {...} suffix is the prefix length.
                        // "PROD_CAT_ID@3{X}" yields 3. A non-numeric length throws
                        // NumberFormatException, which the catch turns into a false return.
                        int endpos = fld.contains("{") && fld.contains("}")
                            ? fld.indexOf("{") : fld.length();
                        int len = Integer.parseInt(fld.substring(
                                    fld.indexOf("@") + 1, endpos));

                        // A zero or negative prefix length is rejected with an exception that
                        // carries no message.
                        if (len <= 0) {
                            throw new IllegalArgumentException();
                        }

                        fields = fields + ", " + "$SUBSTR$(Z.PROD_CAT_ID, 1, " +
                            len + ") " + "AS PROD_CAT_ID";
                        groupby = groupby + ", " + "$SUBSTR$(Z.PROD_CAT_ID, 1, " +
                            len + ") ";

                        if (fields_a.length() > 0) {
                            fields_a = fields_a + ", ";
                        }

                        fields_a = fields_a + "$SUBSTR$(A.PROD_CAT_ID, 1, " +
                            len + ") " + "AS PROD_CAT_ID";

                        if (orderby.length() > 0) {
                            orderby = orderby + ", ";
                        }

                        orderby = orderby + "$SUBSTR$(A.PROD_CAT_ID, 1, " +
                            len + ")";

                        // The join conditions below must use the plain column name, since the
                        // truncated value is aliased back to PROD_CAT_ID.
                        fld = "PROD_CAT_ID";
                    } else {
                        // Any other factor is used verbatim as a PROD_CLS column. It must also
                        // exist under the same name in the expectation table and the order
                        // subquery, because wheres and wheres2 join on it.
                        fields = fields + ", Z." + fld;
                        groupby = groupby + ", Z." + fld;

                        if (fields_a.length() > 0) {
                            fields_a = fields_a + ", ";
                        }

                        fields_a = fields_a + "A." + fld;

                        if (orderby.length() > 0) {
                            orderby = orderby + ", ";
                        }

                        orderby = orderby + "A." + fld;
                    }

                    wheres = wheres + " AND A." + fld + " = B." + fld;
                    wheres2 = wheres2 + " AND A." + fld + " = C." + fld;
                }
            }

            // Pairs each result column name with the aliased expression that produces it in the
            // final query: A for the registration side, B for expectations, C for actual orders.
            // It is handed with conds and orderby to ProvideHelper.composeSql.
            HashMap fm = new HashMap();

            fm.put("PROD_CAT_ID", "A.PROD_CAT_ID");
            fm.put("GENDER", "A.GENDER");
            fm.put("SEASON", "A.SEASON");
            fm.put("MKT_GRD", "A.MKT_GRD");
            fm.put("ORD_KINDS", "C.ORD_KINDS");
            fm.put("ORD_QTY", "C.ORD_QTY");
            fm.put("ORD_VAL", "C.ORD_VAL");

            // The base row set: the participant's non-cancelled fair detail lines grouped by the
            // factor columns. Expectation and order figures are left-joined onto these groups.
            String psql = "SELECT A.PTP_ID" + fields + " " +
                "FROM ((TFR_PTP A INNER JOIN TFR_DTL B ON (A.TFR_NUM = B.TFR_NUM)) " +
                "INNER JOIN PROD_CLS Z ON (B.PROD_CLS_ID = Z.PROD_CLS_ID)) " +
                "WHERE A.TFR_NUM = :TFR_NUM_1 AND A.PTP_ID = :PTP_ID_1 AND B.CANCELLED = :CANCELLED_1 " +
                "GROUP BY A.PTP_ID" + groupby;
            String sql;

            if (ptpType.equals("VE")) {
                fm.put("VDR_KINDS", "B.VDR_KINDS");
                fm.put("VDR_QTY", "B.VDR_QTY");
                fm.put("VDR_VAL", "B.VDR_VAL");

                // Expected figures per factor combination recorded for this vendee.
                String xsql = "SELECT VENDEE_ID AS PTP_ID, PROD_CAT_ID, GENDER, SEASON, MKT_GRD, " +
                    "VDR_KINDS, VDR_QTY, VDR_VAL FROM TFR_PSE " +
                    "WHERE TFR_NUM = :TFR_NUM_2 AND VENDEE_ID = :PTP_ID_2";
                // Actual orders: the inner query emits 1 AS ORD_KINDS per participant and product
                // class, so the outer SUM counts distinct classes. Two classes with five lines
                // each give ORD_KINDS 2 and the summed quantities. On a hierarchy fair, PSI and
                // IBI rows of units whose path equals hierarchy|ptpId or starts with
                // hierarchy|ptpId| are added under this participant's id. For example, path '|10'
                // and id 25 match '|10|25' and '|10|25|...'. The MULTI_ flags make lines match
                // fair details on color, edition or spec as well.
                String vsql = "SELECT A.PTP_ID" + fields +
                    ", SUM(A.ORD_KINDS) AS ORD_KINDS, SUM(A.ORD_QTY) AS ORD_QTY, SUM(A.ORD_VAL) AS ORD_VAL " +
                    "FROM " +
                    "(SELECT A.PTP_ID, A.PROD_CLS_ID, 1 AS ORD_KINDS, SUM(A.ORD_QTY) AS ORD_QTY, SUM(A.ORD_VAL) AS ORD_VAL " +
                    "FROM (" +
                    "(SELECT A.TFR_NUM, A.VENDEE_ID AS PTP_ID, " +
                    "B.PROD_ID, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.SPEC_ID, " +
                    "B.QTY AS ORD_QTY, B.VAL AS ORD_VAL " +
                    "FROM ((PSI A INNER JOIN PSI_DTL B " +
                    "ON (A.PSI_NUM = B.PSI_NUM)) " +
                    "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) " +
                    "WHERE A.TFR_NUM = :TFR_NUM_3 AND A.VENDEE_ID = :PTP_ID_3 AND " +
                    "A.EFFECTIVE = :EFFECTIVE_3 " +
                    "AND  (A.SRC_DOC_NUM <> '" + "*" +
                    "' OR A.SRC_DOC_NUM IS NULL OR $STRLEN$(A.SRC_DOC_NUM) = 0 )" +
                    ((unitHierId != null)
                    ? (" UNION ALL SELECT A.TFR_NUM, " +
                    ptpId + " AS PTP_ID, " +
                    "B.PROD_ID, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.SPEC_ID, " +
                    "B.QTY AS ORD_QTY, B.VAL AS ORD_VAL " +
                    "FROM ((PSI A INNER JOIN PSI_DTL B " +
                    "ON (A.PSI_NUM = B.PSI_NUM)) " +
                    "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) " +
                    "INNER JOIN SYS_UNIT_HIER_DTL D ON (A.VENDEE_ID = D.UNIT_ID) " +
                    "WHERE A.TFR_NUM = :TFR_NUM_3_2 AND A.EFFECTIVE = :EFFECTIVE_3_2 AND " +
                    "NOT (A.SRC_DOC_NUM = '" +
                    "*" + "')  AND " +
                    "D.UNIT_HIER_ID = '" + unitHierId + "' AND " +
                    "(D.HIERARCHY = '" + hierarchy + '|' + ptpId + "' OR " +
                    "D.HIERARCHY LIKE '" + hierarchy + '|' +
                    ptpId + "|%') " +
                    "UNION ALL " + "SELECT A.TFR_NUM, " +
                    ptpId + " AS PTP_ID, " +
                    "B.PROD_ID, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.SPEC_ID, " +
                    "B.QTY AS ORD_QTY, B.VAL AS ORD_VAL " +
                    "FROM ((IBI A INNER JOIN IBI_DTL B " +
                    "ON (A.UNIT_ID = B.UNIT_ID AND A.IBI_NUM = B.IBI_NUM)) " +
                    "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) " +
                    "INNER JOIN SYS_UNIT_HIER_DTL D ON (A.RCV_WAREH_ID = D.UNIT_ID) " +
                    "WHERE A.TFR_NUM = :TFR_NUM_3_3 AND A.EFFECTIVE = :EFFECTIVE_3_3 AND " +
                    "D.UNIT_HIER_ID = '" + unitHierId + "' AND " +
                    "(D.HIERARCHY = '" + hierarchy + '|' + ptpId + "' OR " +
                    "D.HIERARCHY LIKE '" + hierarchy + '|' +
                    ptpId + "|%')") : "") + ") A " +
                    "INNER JOIN TFR_DTL B " +
                    "ON (A.TFR_NUM = B.TFR_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID" +
                    (multiColor ? " AND A.COLOR_ID = B.COLOR_ID" : "") +
                    (multiEdition ? " AND A.EDITION = B.EDITION" : "") +
                    (multiSpec ? " AND A.SPEC_ID = B.SPEC_ID" : "") + ")) " +
                    "WHERE B.CANCELLED = :CANCELLED_3 " +
                    "GROUP BY A.PTP_ID, A.PROD_CLS_ID) A " +
                    "INNER JOIN PROD_CLS Z ON (A.PROD_CLS_ID = Z.PROD_CLS_ID) " +
                    "GROUP BY A.PTP_ID" + groupby;
                // Factor columns come first, with a comma only when there are any. Groups with
                // neither expected nor ordered quantity are dropped by the final WHERE.
                sql = "SELECT " + fields_a + ((fields_a.length() > 0) ? ", " : "") +
                    "B.VDR_KINDS, B.VDR_QTY, B.VDR_VAL, " +
                    "C.ORD_KINDS, C.ORD_QTY, C.ORD_VAL " +
                    "FROM ((" + psql + ") A LEFT OUTER JOIN (" + xsql + ") B " +
                    "ON (A.PTP_ID = B.PTP_ID" + wheres + ")) " +
                    "LEFT OUTER JOIN (" + vsql + ") C ON (A.PTP_ID = C.PTP_ID" +
                    wheres2 + ") " + "WHERE (B.VDR_QTY IS NOT NULL OR C.ORD_QTY IS NOT NULL)";
            } else {
                // For participants of any type other than VE, expectations come from TFR_IBE by
                // shop and actual figures from IBI lines received at the participant's warehouse.
                // No hierarchy expansion is applied here.
                fm.put("COMP_KINDS", "B.COMP_KINDS");
                fm.put("COMP_QTY", "B.COMP_QTY");
                fm.put("COMP_VAL", "B.COMP_VAL");

                String xsql = "SELECT SHOP_ID AS PTP_ID, PROD_CAT_ID, GENDER, SEASON, MKT_GRD, " +
                    "COMP_KINDS, COMP_QTY, COMP_VAL FROM TFR_IBE WHERE TFR_NUM = :TFR_NUM_2 AND SHOP_ID = :PTP_ID_2";
                String vsql = "SELECT A.PTP_ID" + fields +
                    ", SUM(A.ORD_KINDS) AS ORD_KINDS, SUM(A.ORD_QTY) AS ORD_QTY, SUM(A.ORD_VAL) AS ORD_VAL " +
                    "FROM " +
                    "(SELECT A.PTP_ID, A.PROD_CLS_ID, 1 AS ORD_KINDS, SUM(A.ORD_QTY) AS ORD_QTY, SUM(A.ORD_VAL) AS ORD_VAL " +
                    "FROM (" +
                    "(SELECT A.TFR_NUM, A.RCV_WAREH_ID AS PTP_ID, " +
                    "B.PROD_ID, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.SPEC_ID, " +
                    "B.QTY AS ORD_QTY, B.VAL AS ORD_VAL " +
                    "FROM ((IBI A INNER JOIN IBI_DTL B " +
                    "ON (A.UNIT_ID = B.UNIT_ID AND A.IBI_NUM = B.IBI_NUM)) " +
                    "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) " +
                    "WHERE A.TFR_NUM = :TFR_NUM_3 AND A.RCV_WAREH_ID = :PTP_ID_3 AND A.EFFECTIVE = :EFFECTIVE_3) A " +
                    "INNER JOIN TFR_DTL B " +
                    "ON (A.TFR_NUM = B.TFR_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID" +
                    (multiColor ? " AND A.COLOR_ID = B.COLOR_ID" : "") +
                    (multiEdition ? " AND A.EDITION = B.EDITION" : "") +
                    (multiSpec ? " AND A.SPEC_ID = B.SPEC_ID" : "") + ")) " +
                    "WHERE B.CANCELLED = :CANCELLED_3 " +
                    "GROUP BY A.PTP_ID, A.PROD_CLS_ID) A " +
                    "INNER JOIN PROD_CLS Z ON (A.PROD_CLS_ID = Z.PROD_CLS_ID) " +
                    "GROUP BY A.PTP_ID" + groupby;
                // Same result shape as the VE branch, with COMP_ columns in place of VDR_ columns.
                sql = "SELECT " + fields_a + ((fields_a.length() > 0) ? ", " : "") +
                    "B.COMP_KINDS, B.COMP_QTY, B.COMP_VAL, " +
                    "C.ORD_KINDS, C.ORD_QTY, C.ORD_VAL " +
                    "FROM ((" + psql + ") A LEFT OUTER JOIN (" + xsql + ") B " +
                    "ON (A.PTP_ID = B.PTP_ID" + wheres + ")) " +
                    "LEFT OUTER JOIN (" + vsql + ") C ON (A.PTP_ID = C.PTP_ID" +
                    wheres2 + ") " + "WHERE (B.COMP_QTY IS NOT NULL OR C.ORD_QTY IS NOT NULL)";
            }

            // Parameters are bound only after the composed text is set on the statement, so every
            // named parameter below is present in it.
            ProvideHelper.composeSql(xstm, sql, "", "", "", orderby, conds, fm);
            xstm.setString("TFR_NUM_1", tfrNum);
            xstm.setBigDecimal("PTP_ID_1", ptpId);
            xstm.setString("CANCELLED_1", "F");
            xstm.setString("TFR_NUM_2", tfrNum);
            xstm.setBigDecimal("PTP_ID_2", ptpId);
            xstm.setString("TFR_NUM_3", tfrNum);
            xstm.setBigDecimal("PTP_ID_3", ptpId);
            xstm.setString("EFFECTIVE_3", "T");

            // The _3_2 and _3_3 parameters exist only in the hierarchy union, which is added under
            // this same condition.
            if ((unitHierId != null) && ptpType.equals("VE")) {
                xstm.setString("TFR_NUM_3_2", tfrNum);
                xstm.setString("EFFECTIVE_3_2", "T");
                xstm.setString("TFR_NUM_3_3", tfrNum);
                xstm.setString("EFFECTIVE_3_3", "T");
            }

            xstm.setString("CANCELLED_3", "F");

            ResultSet src = xstm.executeQuery();

            // Copies every returned row into the caller's RecordSet, which is the method's real
            // output.
            RecordSetHelper.loadFromResultSet(src, rs);
            xstm.close();

            return true;
        } catch (Exception ex) {
            // ExceptionFormat fills message from the exception, so the caller gets the text of
            // whichever check or query failed.
            ExceptionFormat.format(ex, message);

            return false;
        } finally {
            // Runs on every path, including success, where the statement was already closed. Close
            // errors are swallowed so they cannot replace the return value or the message.
            if (xstm != null) {
                try {
                    xstm.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
