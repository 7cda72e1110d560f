/*
 * Lists consignments addressed to the session's owner unit into a caller-supplied RecordSet. The
 * caller first needs the DELIVERER_CONSIGNMENT_QUERY permission. The GROUP_BY criterion then picks
 * one of three SELECT texts, which differ only in how far they join towards goods-delivery notes
 * and boxes. ProvideHelper builds the statement from that text, a fixed WHERE clause, a fixed
 * ordering, the caller's parameters and an alias-to-column map, after which two named values are
 * bound and the rows are loaded. Any failure, including a denied permission, is turned into
 * errorCode and reported by returning false rather than by throwing.
 */
package com.jalratro.crosslink.logistics.transport.waiter;

import com.jalratro.crosslink.logistics.transport.homeintf.DelivererConsignmentQueryHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.HashMap;

public class DelivererConsignmentQueryWaiter
    implements DelivererConsignmentQueryHome {

    /**
     * Shape of the result is one row per consignment. The B join is left outer, so DELIV_UNIT_NUM
     * is null when no owner mapping exists. The C, E1, D and E joins are inner, so a consignment
     * whose unit or dispatch warehouse lacks those rows is dropped entirely. The receiving
     * warehouse and forwarder joins are outer and may yield nulls. Each of the nine opening
     * parentheses closes one join.
     */
    private final static String BASE_SELECT =
        "SELECT A.UNIT_ID AS DELIV_UNIT_ID, B.UNIT_NUM AS DELIV_UNIT_NUM, C.UNIT_CODE AS DELIV_UNIT_CODE, " +
        "C.UNIT_NAME AS DELIV_UNIT_NAME, A.CSB_NUM, A.DOC_DATE, A.FSCL_DATE, A.WAREH_ID AS DELIV_WAREH_ID, " +
        "D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, A.RCV_WAREH_ID, F.UNIT_NUM AS RCV_WAREH_NUM, " +
        "G.UNIT_NAME AS RCV_WAREH_NAME, A.RCV_PSTD, A.RCV_ADDR, A.RCV_TEL_NUM, A.RCVR_NAME, A.FWDR_ID, " +
        "H.UNIT_CODE AS FWDR_CODE, H.UNIT_NAME AS FWDR_NAME, A.FWDR_TEL_NUM, A.FWDR_CSB_NUM, A.DELIV_MTHD, " +
        "A.UNIT_FRT, A.WEIGHT, A.PACK_QTY, A.VOLUME, A.FREIGHT, A.PAYED, A.DELIV_TIME, A.ETA, A.OP_TIME, A.CHK_TIME, A.EXEC_TIME, " +
        "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS " +
        "FROM (((((((((" +
        "CSB A LEFT OUTER JOIN SYS_UNIT_OWNER B ON (A.UNIT_ID = B.UNIT_ID AND A.RCV_UNIT_ID = B.OWNER_ID)) " +
        "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) " +
        "INNER JOIN WAREH E1 ON (A.WAREH_ID = E1.WAREH_ID)) " +
        "INNER JOIN SYS_UNIT_OWNER D ON (E1.WAREH_ID = D.UNIT_ID AND E1.OWNER_ID = D.OWNER_ID)) " +
        "INNER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) " +
        "LEFT OUTER JOIN WAREH G1 ON (A.RCV_WAREH_ID = G1.WAREH_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (G1.WAREH_ID = F.UNIT_ID AND G1.OWNER_ID = F.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT G ON (A.RCV_WAREH_ID = G.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT H ON (A.FWDR_ID = H.UNIT_ID))" ;

    /**
     * Same as BASE_SELECT plus a left join to CSB_GDN. A consignment with two delivery-note rows
     * appears twice, once per GDN_NUM, and one with none appears once with a null GDN_NUM. Ten
     * parentheses match ten joins.
     */
    private final static String GDN_SELECT =
        "SELECT A.UNIT_ID AS DELIV_UNIT_ID, B.UNIT_NUM AS DELIV_UNIT_NUM, C.UNIT_CODE AS DELIV_UNIT_CODE, " +
        "C.UNIT_NAME AS DELIV_UNIT_NAME, A.CSB_NUM, A.DOC_DATE, A.FSCL_DATE, A.WAREH_ID AS DELIV_WAREH_ID, " +
        "D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, A.RCV_WAREH_ID, F.UNIT_NUM AS RCV_WAREH_NUM, " +
        "G.UNIT_NAME AS RCV_WAREH_NAME, A.RCV_PSTD, A.RCV_ADDR, A.RCV_TEL_NUM, A.RCVR_NAME, A.FWDR_ID, " +
        "H.UNIT_CODE AS FWDR_CODE, H.UNIT_NAME AS FWDR_NAME, A.FWDR_TEL_NUM, A.FWDR_CSB_NUM, A.DELIV_MTHD, " +
        "A.UNIT_FRT, A.WEIGHT, A.PACK_QTY, A.VOLUME, A.FREIGHT, A.PAYED, A.DELIV_TIME, A.ETA, A.OP_TIME, A.CHK_TIME, A.EXEC_TIME, " +
        "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS , I.GDN_NUM " +
        "FROM ((((((((((" +
        "CSB A LEFT OUTER JOIN SYS_UNIT_OWNER B ON (A.UNIT_ID = B.UNIT_ID AND A.RCV_UNIT_ID = B.OWNER_ID)) " +
        "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) " +
        "INNER JOIN WAREH E1 ON (A.WAREH_ID = E1.WAREH_ID)) " +
        "INNER JOIN SYS_UNIT_OWNER D ON (E1.WAREH_ID = D.UNIT_ID AND E1.OWNER_ID = D.OWNER_ID)) " +
        "INNER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) " +
        "LEFT OUTER JOIN WAREH G1 ON (A.RCV_WAREH_ID = G1.WAREH_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (G1.WAREH_ID = F.UNIT_ID AND G1.OWNER_ID = F.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT G ON (A.RCV_WAREH_ID = G.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT H ON (A.FWDR_ID = H.UNIT_ID)) " +
        "LEFT OUTER JOIN CSB_GDN I ON (A.UNIT_ID = I.UNIT_ID AND  A.CSB_NUM = I.CSB_NUM)) ";

    /**
     * Extends GDN_SELECT with two more left joins. J adds no columns, but each J row matching with
     * BOX <> 0 still repeats the row. Each CSB_BOX row also repeats it, so a consignment with 1
     * note, 2 such STB_BOX rows and 3 boxes yields 6 rows. Twelve parentheses match twelve joins.
     */
    private final static String BOX_SELECT =
        "SELECT A.UNIT_ID AS DELIV_UNIT_ID, B.UNIT_NUM AS DELIV_UNIT_NUM, C.UNIT_CODE AS DELIV_UNIT_CODE, " +
        "C.UNIT_NAME AS DELIV_UNIT_NAME, A.CSB_NUM, A.DOC_DATE, A.FSCL_DATE, A.WAREH_ID AS DELIV_WAREH_ID, " +
        "D.UNIT_NUM AS DELIV_WAREH_NUM, E.UNIT_NAME AS DELIV_WAREH_NAME, A.RCV_WAREH_ID, F.UNIT_NUM AS RCV_WAREH_NUM, " +
        "G.UNIT_NAME AS RCV_WAREH_NAME, A.RCV_PSTD, A.RCV_ADDR, A.RCV_TEL_NUM, A.RCVR_NAME, A.FWDR_ID, " +
        "H.UNIT_CODE AS FWDR_CODE, H.UNIT_NAME AS FWDR_NAME, A.FWDR_TEL_NUM, A.FWDR_CSB_NUM, A.DELIV_MTHD, " +
        "A.UNIT_FRT, A.WEIGHT, A.PACK_QTY, A.VOLUME, A.FREIGHT, A.PAYED, A.DELIV_TIME, A.ETA, A.OP_TIME, A.CHK_TIME, A.EXEC_TIME, " +
        "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS , I.GDN_NUM, M.BOX_CODE " +
        "FROM ((((((((((((" +
        "CSB A LEFT OUTER JOIN SYS_UNIT_OWNER B ON (A.UNIT_ID = B.UNIT_ID AND A.RCV_UNIT_ID = B.OWNER_ID)) " +
        "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) " +
        "INNER JOIN WAREH E1 ON (A.WAREH_ID = E1.WAREH_ID)) " +
        "INNER JOIN SYS_UNIT_OWNER D ON (E1.WAREH_ID = D.UNIT_ID AND E1.OWNER_ID = D.OWNER_ID)) " +
        "INNER JOIN SYS_UNIT E ON (A.WAREH_ID = E.UNIT_ID)) " +
        "LEFT OUTER JOIN WAREH G1 ON (A.RCV_WAREH_ID = G1.WAREH_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT_OWNER F ON (G1.WAREH_ID = F.UNIT_ID AND G1.OWNER_ID = F.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT G ON (A.RCV_WAREH_ID = G.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT H ON (A.FWDR_ID = H.UNIT_ID)) " +
        "LEFT OUTER JOIN CSB_GDN I ON (A.UNIT_ID = I.UNIT_ID AND  A.CSB_NUM = I.CSB_NUM)) " +
        "LEFT OUTER JOIN STB_BOX J ON (I.UNIT_ID = J.UNIT_ID AND I.GDN_NUM = J.STB_NUM AND J.BOX <> 0)) " +
        "LEFT OUTER JOIN CSB_BOX M ON (A.UNIT_ID = M.UNIT_ID AND A.CSB_NUM = M.CSB_NUM)) ";

    /**
     * criteria must be a HashMap holding a non-null GROUP_BY string. result.value must already
     * hold the RecordSet to fill. A ClassCastException or NullPointerException from either is
     * caught below and reported as false.
     */
    public boolean list(Object criteria, Object parameters, VariantHolder<Object> result,
                        VariantHolder<String> errorCode) {
        try {
            // Whatever the permission check leaves in errorCode becomes the exception message, so
            // the catch block formats it back into the same holder.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "DELIVERER_CONSIGNMENT_QUERY", null, errorCode)) {
                throw new
                    Exception(errorCode.value);
            }
            // Each key is an alias from the SELECT list and each value the qualified column that
            // alias reads. The map is handed to composeSql together with the caller's parameters.
            HashMap f = new HashMap();
            f.put("DELIV_UNIT_ID", "A.UNIT_ID");
            f.put("DELIV_UNIT_NUM", "B.UNIT_NUM");
            f.put("DELIV_UNIT_CODE", "C.UNIT_CODE");
            f.put("DELIV_UNIT_NAME", "C.UNIT_NAME");
            f.put("CSB_NUM", "A.CSB_NUM");
            f.put("DOC_DATE", "A.DOC_DATE");
            f.put("FSCL_DATE", "A.FSCL_DATE");
            f.put("DELIV_WAREH_ID", "A.WAREH_ID");
            f.put("DELIV_WAREH_NUM", "D.UNIT_NUM");
            f.put("DELIV_WAREH_NAME", "E.UNIT_NAME");
            f.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
            f.put("RCV_WAREH_NUM", "F.UNIT_NUM");
            f.put("RCV_WAREH_NAME", "G.UNIT_NAME");
            f.put("RCV_PSTD", "A.RCV_PSTD");
            f.put("RCV_ADDR", "A.RCV_ADDR");
            f.put("RCV_TEL_NUM", "A.RCV_TEL_NUM");
            f.put("RCVR_NAME", "A.RCVR_NAME");
            f.put("FWDR_ID", "A.FWDR_ID");
            f.put("FWDR_CODE", "H.UNIT_CODE");
            f.put("FWDR_NAME", "H.UNIT_NAME");
            f.put("FWDR_TEL_NUM", "A.FWDR_TEL_NUM");
            f.put("FWDR_CSB_NUM", "A.FWDR_CSB_NUM");
            f.put("DELIV_MTHD", "A.DELIV_MTHD");
            f.put("UNIT_FRT", "A.UNIT_FRT");
            f.put("WEIGHT", "A.WEIGHT");
            f.put("PACK_QTY", "A.PACK_QTY");
            f.put("VOLUME", "A.VOLUME");
            f.put("FREIGHT", "A.FREIGHT");
            f.put("PAYED", "A.PAYED");
            f.put("DELIV_TIME", "A.DELIV_TIME");
            f.put("ETA", "A.ETA");
            f.put("OP_TIME", "A.OP_TIME");
            f.put("CHK_TIME", "A.CHK_TIME");
            f.put("EXEC_TIME", "A.EXEC_TIME");
            f.put("EFFECTIVE", "A.EFFECTIVE");
            f.put("PROGRESS", "A.PROGRESS");
            f.put("SUSPENDED", "A.SUSPENDED");
            f.put("CANCELLED", "A.CANCELLED");
            f.put("REMARKS", "A.REMARKS");

            // Rows are appended to this existing object; no new RecordSet is created or returned.
            RecordSet s = (RecordSet) result.value;

            // The connection comes from TxUnit and is not closed in this method; only the
            // statement built on it is closed.
            Connection c = TxUnit.getConnection();

            NamedStatement q = new NamedStatement(c);

            // Restricts the rows to effective consignments received by one unit. Both named values
            // are supplied only after composeSql has built the statement.
            StringBuffer w = new StringBuffer(
                "A.EFFECTIVE = :EFFECTIVE AND A.RCV_UNIT_ID = :RCV_UNIT_ID");

            // A missing GROUP_BY makes the equals call below throw, which ends in a false return.
            // Any unrecognised value falls back to the plain consignment query.
            String groupBy = (String) ( (HashMap) criteria).get("GROUP_BY"); //得到group by 字段


            String orderby = "";
            String qs;
            // For example, "BOX" selects BOX_SELECT and adds both GDN_NUM and BOX_CODE to the map,
            // since those aliases exist only in the wider queries.
            if (groupBy.equals("CSB")) {
                qs = BASE_SELECT;
            } else if (groupBy.equals("GDN")) {
                qs = GDN_SELECT;
                f.put("GDN_NUM", "I.GDN_NUM");
            } else if (groupBy.equals("BOX")) {
                qs = BOX_SELECT;
                f.put("GDN_NUM", "I.GDN_NUM");
                f.put("BOX_CODE", "M.BOX_CODE");
            } else {
                qs = BASE_SELECT;
            }

            // Rows are ordered by delivering unit code, then consignment number. Binding has to
            // follow this call because q only holds the :EFFECTIVE and :RCV_UNIT_ID placeholders
            // once the statement has been composed.
            ProvideHelper.composeSql(q,
                                     qs,
                                     w.toString(),
                                     "",
                                     "",
                                     "C.UNIT_CODE, A.CSB_NUM",
                                     parameters,
                                     f);

            // The owner unit comes from the session context topic OWNER_ID and must be a
            // BigDecimal, otherwise the cast fails. A caller therefore only sees consignments
            // whose receiving unit is its own owner.
            q.setString("EFFECTIVE", "T");
            q.setBigDecimal("RCV_UNIT_ID",
                            (BigDecimal) WaiterFactory.getSession().getContext().
                            getTopic("OWNER_ID"));

            RecordSetHelper.loadFromResultSet(q.executeQuery(), s);

            q.close();

            return true;
        }
        catch (Exception e) {
            // Every exception ends here, whether it comes from the permission check, a bad
            // criteria map or SQL, and errorCode receives its formatted form.
            ExceptionFormat.format(e, errorCode);

            return false;
        }
    }
}
