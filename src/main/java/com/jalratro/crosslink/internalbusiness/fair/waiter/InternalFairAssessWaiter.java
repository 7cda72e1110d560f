/*
 * Builds a participant's trade fair assessment, loading one row per grouping of product factors
 * into the caller's record set. Each row compares the shop figures in TFR_IBE against summed order
 * figures from effective IBI lines. The method first checks the fair attribute and the user's
 * permission. It then confirms the transfer exists and that the participant is the session owner,
 * belongs to it or is subordinate to it, and is listed on the transfer. Only then does it compose
 * a single statement from three subqueries shaped by a system parameter. One NamedStatement is
 * reused throughout, so each prepare replaces the previous query. Any exception becomes a message
 * in err and a false return.
 */
package com.jalratro.crosslink.internalbusiness.fair.waiter;

import com.jalratro.crosslink.internalbusiness.fair.homeintf.InternalFairAssessHome;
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

/**
 * Keeps no fields; every call builds its own statement and loads rows into the record set the
 * caller passes in.
 */
public class InternalFairAssessWaiter implements InternalFairAssessHome {
    /**
     * See {@link InternalFairAssessHome#assess}.
     * 
     * @param tfrNum
     *        see {@link InternalFairAssessHome#assess}
     * @param ptpId
     *        see {@link InternalFairAssessHome#assess}
     * @param distKinds
     *        see {@link InternalFairAssessHome#assess}
     * @param filter
     *        see {@link InternalFairAssessHome#assess}
     * @param result
     *        see {@link InternalFairAssessHome#assess}
     * @param err
     *        see {@link InternalFairAssessHome#assess}
     * @return see {@link InternalFairAssessHome#assess}
     */
    @Override
    public boolean assess(String tfrNum, BigDecimal ptpId, Object distKinds,
      Object filter, VariantHolder<Object> result, VariantHolder<String> err)
      throws RemoteException {
        try {
            AttributeJudger.checkEnabled("INTERNAL-BUSIINESS.FAIR");

            // The holder must already carry a RecordSet, because the rows are loaded into it
            // rather than into a new one; any other value fails the cast and ends in the catch.
            RecordSet r = (RecordSet) result.value;

            // The validator writes its own message into err; rethrowing that message lets the
            // catch block format it like every other failure.
            if (!WaiterFactory
              .getWaiter(SysUserPaHome.class).validate(null,
              "INTERNAL_FAIR_ASSESS", ptpId, err)) {
                throw new Exception(err.value);
            }

            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
              .getContext().getTopic("OWNER_ID");
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());

            ps.prepare("SELECT UNIT_HIER_ID, MULTI_COLOR, MULTI_EDITION, MULTI_SPEC "
              + "FROM TFR " + "WHERE TFR_NUM = :TFR_NUM");
            ps.setString("TFR_NUM", tfrNum);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                  .getSentence("MSG_UNKNOWN_OBJECT"), DataModel
                  .getDefault().getCaption("TFR"), tfrNum));
            }

            // These three flags decide which of colour, edition and spec must also match between
            // order lines and TFR_DTL rows in the order subquery further down.
            String unitHierId = rs.getString("UNIT_HIER_ID");
            boolean multiColor = BoolStr.getBoolean(rs
              .getString("MULTI_COLOR"));
            boolean multiEdition = BoolStr.getBoolean(rs
              .getString("MULTI_EDITION"));
            boolean multiSpec = BoolStr.getBoolean(rs.getString("MULTI_SPEC"));

            boolean valid = true;

            // No ownership check is needed when the participant is the session owner itself.
            // Otherwise a transfer without a unit hierarchy needs a non-deleted SYS_UNIT_OWNER row
            // linking the two, and one with a hierarchy needs the participant to be subordinate to
            // the owner.
            if (ownerId.compareTo(ptpId) != 0) {
                if (unitHierId == null) {
                    ps.prepare("SELECT 1 "
                      + "FROM SYS_UNIT_OWNER "
                      + "WHERE UNIT_ID = :UNIT_ID "
                      + "AND OWNER_ID = :OWNER_ID "
                      + "AND DELETED = :DELETED");
                    ps.setBigDecimal("UNIT_ID", ptpId);
                    ps.setBigDecimal("OWNER_ID", ownerId);
                    ps.setString("DELETED", "F");
                    rs = ps.executeQuery();
                    valid = rs.next();
                } else {
                    valid = WaiterFactory
                      .getWaiter(SysUnitHierarchyHome.class).isSubordinate(
                      unitHierId, ownerId, ptpId);
                }
            }

            if (!valid) {
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                  .getSentence("MSG_INVALID_OBJECT"), DataModel
                  .getDefault().getCaption("PARTICIPANT"),
                  WaiterFactory.getWaiter(SysUnitHome.class)
                    .getCode(ptpId)));
            }

            // Only whether a row exists matters here: the participant must be registered on this
            // transfer.
            ps.prepare("SELECT PTP_TYPE FROM TFR_PTP WHERE TFR_NUM = :TFR_NUM AND PTP_ID = :PTP_ID");
            ps.setString("TFR_NUM", tfrNum);
            ps.setBigDecimal("PTP_ID", ptpId);
            rs = ps.executeQuery();
            if (!rs.next()) {
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                  .getSentence("MSG_INVALID_OBJECT"), DataModel
                  .getDefault().getCaption("PARTICIPANT"),
                  WaiterFactory.getWaiter(SysUnitHome.class)
                    .getCode(ptpId)));
            }

            // The parameter is a semicolon-separated list of factor names, case and spaces
            // ignored, with empty entries skipped. For example "gender; prod_cat_id@2{x}" adds
            // Z.GENDER, and then $SUBSTR$(Z.PROD_CAT_ID, 1, 2) aliased PROD_CAT_ID. Both go into
            // the select and group lists of the transfer and order subqueries, the outer select,
            // the sort key and both join conditions.
            String types = WaiterFactory
              .getWaiter(SysParameterHome.class)
              .getValue("TRADE_FAIR_EXPECTATION_FACTORS");
            String dist = "";
            String selectFields = "";
            String groupFields = "";
            String keyFields = "";
            String abon = "";
            String acon = "";

            for (String s : types.split(";")) {
                s = s.trim().toUpperCase();
                if (s.length() == 0) {
                    continue;
                }

                if (s.startsWith("PROD_CAT_ID@")) {
                    int len = s.length();
                    // When braces are present, the number ends at the opening brace, so
                    // "PROD_CAT_ID@2{X}" yields "2" and the braced text is ignored.
                    if (s.contains("{") && s.contains("}")) {
                        len = s.indexOf("{");
                    }

                    // A non-numeric length throws NumberFormatException and a zero or negative one
                    // throws IllegalArgumentException; both end in a false return.
                    int i = Integer.parseInt(s.substring(s.indexOf("@") + 1,
                      len));
                    if (i <= 0) {
                        throw new IllegalArgumentException();
                    }

                    dist += ", $SUBSTR$(Z.PROD_CAT_ID, 1, " + i + ") "
                      + "AS PROD_CAT_ID";
                    groupFields += ", $SUBSTR$(Z.PROD_CAT_ID, 1, " + i + ") ";

                    if (selectFields.length() > 0) {
                        selectFields += ", ";
                    }
                    selectFields += "$SUBSTR$(A.PROD_CAT_ID, 1, " + i + ") "
                      + "AS PROD_CAT_ID";

                    if (keyFields.length() > 0) {
                        keyFields += ", ";
                    }
                    keyFields += "$SUBSTR$(A.PROD_CAT_ID, 1, " + i + ")";

                    // The expression is aliased PROD_CAT_ID, so the outer join conditions below
                    // compare the subqueries by that plain column name.
                    s = "PROD_CAT_ID";
                } else {
                    dist += ", Z." + s;
                    groupFields += ", Z." + s;

                    if (selectFields.length() > 0) {
                        selectFields += ", ";
                    }
                    selectFields += "A." + s;

                    if (keyFields.length() > 0) {
                        keyFields += ", ";
                    }
                    keyFields += "A." + s;
                }

                // Each condition starts with " AND " so it can follow the PTP_ID equality in the
                // outer join clauses.
                abon += " AND A." + s + " = B." + s;
                acon += " AND A." + s + " = C." + s;
            }

            // Maps the field names a filter may use to qualified columns of the outer query: A for
            // the factor columns, B for shop figures and C for order figures.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("PROD_CAT_ID", "A.PROD_CAT_ID");
            map.put("GENDER", "A.GENDER");
            map.put("SEASON", "A.SEASON");
            map.put("MKT_GRD", "A.MKT_GRD");
            map.put("ORD_KINDS", "C.ORD_KINDS");
            map.put("ORD_QTY", "C.ORD_QTY");
            map.put("ORD_VAL", "C.ORD_VAL");
            // The transfer subquery lists every factor group that the participant has among
            // non-cancelled TFR_DTL lines; it drives both outer joins.
            String sql = "SELECT A.PTP_ID" + dist + " " + "FROM "
              + "((TFR_PTP A INNER JOIN TFR_DTL B ON (A.TFR_NUM = B.TFR_NUM)) "
              + "INNER JOIN PROD_CLS Z ON (B.PROD_CLS_ID = Z.PROD_CLS_ID)) "
              + "WHERE A.TFR_NUM = :TFR_NUM AND A.PTP_ID = :PTP_ID AND B.CANCELLED = :CANCELLED "
              + "GROUP BY A.PTP_ID" + groupFields;

            // All three subqueries end up in one statement, so each gets its own suffixed
            // parameter names to be bound separately.
            String sql1 = sql.replace(":TFR_NUM", ":TFR_NUM_1");
            sql1 = sql1.replace(":PTP_ID", ":PTP_ID_1");
            sql1 = sql1.replace(":CANCELLED", ":CANCELLED_1");

            map.put("COMP_KINDS", "B.SHOP_KINDS");
            map.put("COMP_QTY", "B.SHOP_QTY");
            map.put("COMP_VAL", "B.SHOP_VAL");
            // The shop subquery selects a fixed column list, so the B-side join conditions only
            // resolve for factors named PROD_CAT_ID, GENDER, SEASON or MKT_GRD.
            sql = "SELECT SHOP_ID AS PTP_ID, PROD_CAT_ID, GENDER, SEASON, MKT_GRD, SHOP_KINDS, SHOP_QTY, SHOP_VAL FROM TFR_IBE WHERE TFR_NUM = :TFR_NUM AND SHOP_ID = :PTP_ID";
            String sql2 = sql.replace(":TFR_NUM", ":TFR_NUM_2");
            sql2 = sql2.replace(":PTP_ID", ":PTP_ID_2");

            // The inner level sums quantity and value per participant and product class over
            // effective IBI lines matched to non-cancelled TFR_DTL rows, giving each class an
            // ORD_KINDS of 1. The outer level sums those per factor group, so three classes
            // sharing a gender give ORD_KINDS 3 for that gender.
            sql = "SELECT A.PTP_ID"
              + dist
              + ", SUM(A.ORD_KINDS) AS ORD_KINDS, SUM(A.ORD_QTY) AS ORD_QTY, SUM(A.ORD_VAL) AS ORD_VAL "
              + "FROM "
              + "(SELECT A.PTP_ID, A.PROD_CLS_ID, 1 AS ORD_KINDS, SUM(A.ORD_QTY) AS ORD_QTY, SUM(A.ORD_VAL) AS ORD_VAL "
              + "FROM " + "("
              + "(SELECT A.TFR_NUM, A.RCV_WAREH_ID AS PTP_ID, "
              + "B.PROD_ID, C.PROD_CLS_ID, C.COLOR_ID, C.EDITION, C.SPEC_ID, "
              + "B.QTY AS ORD_QTY, B.VAL AS ORD_VAL "
              + "FROM ((IBI A INNER JOIN IBI_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.IBI_NUM = B.IBI_NUM)) "
              + "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) "
              + "WHERE A.TFR_NUM = :TFR_NUM AND A.RCV_WAREH_ID = :PTP_ID AND A.EFFECTIVE = :EFFECTIVE"
              + ") A " + "INNER JOIN TFR_DTL B "
              + "ON (A.TFR_NUM = B.TFR_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID"
              + (multiColor ? " AND A.COLOR_ID = B.COLOR_ID" : "")
              + (multiEdition ? " AND A.EDITION = B.EDITION" : "")
              + (multiSpec ? " AND A.SPEC_ID = B.SPEC_ID" : "") + ")) "
              + "WHERE B.CANCELLED = :CANCELLED "
              + "GROUP BY A.PTP_ID, A.PROD_CLS_ID) A "
              + "INNER JOIN PROD_CLS Z ON (A.PROD_CLS_ID = Z.PROD_CLS_ID) "
              + "GROUP BY A.PTP_ID" + groupFields;
            String sql3 = sql.replace(":TFR_NUM", ":TFR_NUM_3");
            sql3 = sql3.replace(":PTP_ID", ":PTP_ID_3");
            sql3 = sql3.replace(":EFFECTIVE", ":EFFECTIVE_3");
            sql3 = sql3.replace(":CANCELLED", ":CANCELLED_3");

            // Groups come from the transfer subquery; the WHERE clause drops any group that has
            // neither shop figures nor order figures.
            sql = "SELECT " + selectFields + (selectFields.length() > 0 ? ", " : "")
              + "B.SHOP_KINDS, B.SHOP_QTY, B.SHOP_VAL, "
              + "C.ORD_KINDS, C.ORD_QTY, C.ORD_VAL " + "FROM (" + "(" + sql1
              + ") A " + "LEFT OUTER JOIN " + "(" + sql2 + ") B "
              + "ON (A.PTP_ID = B.PTP_ID" + abon + ")) " + "LEFT OUTER JOIN "
              + "(" + sql3 + ") C " + "ON (A.PTP_ID = C.PTP_ID" + acon + ") "
              + "WHERE (B.SHOP_QTY IS NOT NULL OR C.ORD_QTY IS NOT NULL)";

            // The parameters are bound only after this call, so it must leave the combined text,
            // with the filter applied and keyFields as the key, prepared on ps.
            ProvideHelper.composeSql(ps, sql, "", "", "", keyFields, filter,
              map);

            ps.setString("TFR_NUM_1", tfrNum);
            ps.setBigDecimal("PTP_ID_1", ptpId);
            ps.setString("CANCELLED_1", "F");

            ps.setString("TFR_NUM_2", tfrNum);
            ps.setBigDecimal("PTP_ID_2", ptpId);

            ps.setString("TFR_NUM_3", tfrNum);
            ps.setBigDecimal("PTP_ID_3", ptpId);
            // EFFECTIVE uses "T" and CANCELLED uses "F", the same flag strings as the DELETED
            // check above.
            ps.setString("EFFECTIVE_3", "T");
            ps.setString("CANCELLED_3", "F");

            rs = ps.executeQuery();

            RecordSetHelper.loadFromResultSet(rs, r);

            ps.close();

            return true;
        } catch (Exception e) {
            // The message goes into err for the caller, which sees false and the result set left
            // unfilled.
            ExceptionFormat.format(e, err);
            return false;
        }
    }
}
