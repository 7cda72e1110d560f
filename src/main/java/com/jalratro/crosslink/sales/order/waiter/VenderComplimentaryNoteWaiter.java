/*
 * Serves one vender-side complimentary note: a CPR row keyed by owner UNIT_ID and CPR_NUM, joined
 * through CPN_NUM to a CPN header that the vendee side shares, with CPN_DTL detail lines and
 * CPN_BXI box lines. Reads fill three record sets (header, details, box lines), and add and modify
 * write deltas back through ResolveHelper. Lifecycle calls move CPN.PROGRESS through guarded
 * UPDATEs (PG, CN, CK or RK, DG, DD) and register or release pending stock, demand, boxes and
 * goods delivery tasks. When a vendee note exists, calls are forwarded to
 * VendeeComplimentaryNoteHome under the vendee's OWNER_ID, and most failing write paths format the
 * message and mark the transaction for rollback.
 */
package com.jalratro.crosslink.sales.order.waiter;

import com.jalratro.crosslink.logistics.box.homeintf.BoxHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.sales.order.homeintf.VenderComplimentaryNoteHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.purchase.document.homeintf.VenderHome;
import com.jalratro.crosslink.purchase.order.homeintf.VendeeComplimentaryNoteHome;
import com.jalratro.crosslink.sales.document.homeintf.VendeeHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysDomainHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VenderComplimentaryNoteWaiter implements VenderComplimentaryNoteHome {
    /**
     * Column layout for the header record set. The CPR row (A) is inner-joined to its CPN header
     * (B) and to the owner unit (C); every other lookup is a LEFT OUTER JOIN, so a missing
     * warehouse, vendee, operator, checker or fiscal unit yields NULL names instead of dropping
     * the note. SYS_UNIT_OWNER D and G supply warehouse numbers scoped by the warehouse's own
     * OWNER_ID, while R scopes the vendee number by VENDER_ID. There is no WHERE clause;
     * getStructure appends one that matches nothing.
     */
    static private final String headerQuery = "SELECT " + "A.UNIT_ID, "
            + "C.UNIT_CODE, " 
            + "C.UNIT_NAME, "
            + "A.CPR_NUM, "
            + "A.CPN_NUM, "
            + "B.DOC_DATE, "
            + "A.CPR_TYPE, "
            + "B.CPN_TYPE, "
            + "B.CPR_AUTO_GEN, "
            + "B.CPR_AUTO_CHK, "
            + "B.VENDEE_ID, "
            + "F.UNIT_NAME AS VENDEE_NAME, "
            + "R.UNIT_NUM AS VENDEE_NUM, "
            + "B.VDE_FSCL_UNIT_ID, "
            + "M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, "
            + "M.UNIT_NAME AS VDE_FSCL_UNIT_NAME, "
            + "B.RCV_WAREH_ID, " 
            + "D.UNIT_NUM AS RCV_WAREH_NUM, "
            + "E.UNIT_CODE AS RCV_WAREH_CODE, " 
            + "E.UNIT_NAME AS RCV_WAREH_NAME, "
            + "B.VDE_INVD, "
            + "B.VDR_INVD, "
            + "B.CPE_AUTO_GEN, "
            + "B.CPE_GEN, "
            + "B.CPE_AUTO_CHK, " 
            + "B.VDR_FSCL_UNIT_ID, "
            + "N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, "
            + "N.UNIT_NAME AS VDR_FSCL_UNIT_NAME, "
            + "B.DELIV_WAREH_ID, " 
            + "G.UNIT_NUM AS DELIV_WAREH_NUM, "
            + "H.UNIT_NAME AS DELIV_WAREH_NAME, "
            + "B.DR_DIFF_JGD, " + "B.DELIV_MTHD, "
            + "B.DELIV_PSTD, " 
            + "B.DELIV_PVN, "
            + "B.DELIV_CTY, " 
            + "B.DELIV_DIST, " 
            + "B.DELIV_ADDR, " 
            + "B.RCVR_NAME, "
            + "B.RCVR_TEL_NUM, " 
            + "B.BXI_ENABLED, " 
            + "B.TTL_QTY, " 
            + "B.TTL_BOX, " 
            + "B.TTL_VAL, " 
            + "B.TTL_DELIV_QTY, " 
            + "B.TTL_DELIV_BOX, " 
            + "B.TTL_DELIV_VAL, " 
            + "B.TTL_RCV_QTY, "
            + "B.TTL_RCV_BOX, " 
            + "B.TTL_RCV_VAL, " 
            + "B.OPR_ID, "
            + "J.PRSNL_CODE AS OPR_CODE, " 
            + "J.FULL_NAME AS OPR_NAME, " 
            + "B.OP_TIME, "
            + "B.EFFECTIVE, " 
            + "B.PROGRESS, " 
            + "B.CANCELLED, "
            + "B.REMARKS, " 
            + "A.CHKR_ID, " + " K.PRSNL_NUM AS CHKR_NUM, "
            + "L.FULL_NAME AS CHKR_NAME, " 
            + "A.CHK_TIME, " 
            + "A.SUSPENDED " 
            + "FROM ((((((((((((((( "
            + "CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) "
            + "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) "
            + "LEFT OUTER JOIN WAREH O ON (B.RCV_WAREH_ID = O.WAREH_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (O.OWNER_ID = D.OWNER_ID AND O.WAREH_ID = D.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT F ON (B.VENDEE_ID = F.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDER_ID = R.OWNER_ID AND B.VENDEE_ID = R.UNIT_ID)) "
            + "LEFT OUTER JOIN WAREH P ON (B.DELIV_WAREH_ID = P.WAREH_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (P.OWNER_ID = G.OWNER_ID AND P.WAREH_ID = G.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID)) "
            + "LEFT OUTER JOIN SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID))";

    /**
     * Detail-line layout: each CPN_DTL line of the note with its product (C) and product class
     * (D). Both joins are inner, so a line whose product or class row is missing does not appear.
     * The select list is the same as SQL_GET_DETAILS, so getStructure yields the same columns that
     * get later fills.
     */
    static private final String detailQuery = "SELECT "
            + "B.PROD_ID, "
            + "C.PROD_CODE, "
            + "D.PROD_CLS_ID, "
            + "D.PROD_CLS_CODE, "
            + "D.PROD_NAME, "
            + "D.QTY_DIGIT, "
            + "C.COLOR_ID, "
            + "C.EDITION, "
            + "D.SPEC_GRP_ID, "
            + "C.SPEC_ID, "
            + "B.LINE_NUM, "
            + "B.ROW_NUM, "
            + "B.UNIT_PRICE, "
            + "B.DISC_RATE, "
            + "B.FNL_PRICE, "
            + "B.QTY, "
            + "B.VAL, "
            + "B.DELIV_QTY, "
            + "B.DELIV_VAL, "
            + "B.RCV_QTY, "
            + "B.RCV_VAL, "
            + "B.REMARKS FROM (((CPR A INNER JOIN CPN_DTL B ON (A.CPN_NUM = B.CPN_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))";

    /**
     * Box-line layout for CPN_BXI rows. Derived table D takes, per CPN_NUM and product class, the
     * MAX of unit price, discount and final price over the detail lines, so each box line shows
     * one price even if its class has several products; with no detail line for that class the
     * prices are NULL. SYS_UNIT G is matched on the number after the first '@' in EGN_STR: for
     * EGN_STR "K@57" the join looks up unit 57, and a string without '@' yields NULL and no match.
     */
    static private final String bxiQuery = "SELECT "
            + "B.PROD_CLS_ID, "
            + "C.PROD_CLS_CODE, "
            + "C.PROD_NAME, "
            + "C.SPEC_GRP_ID, "
            + "C.QTY_DIGIT, "
            + "B.COLOR_ID, "
            + "B.EDITION, "
            + "B.EGN_STR, "
            + "B.LINE_NUM, "
            + "B.SAT_ID, "
            + "E.SAT_NUM, "
            + "B.UNIT_QTY,  "
            + "B.BOX, "
            + "B.DELIV_BOX, "
            + "B.RCV_BOX, "
            + "B.REMARKS, "
            + "G.UNIT_CODE AS BXI_UNIT_CODE, "
            + "G.UNIT_NAME AS BXI_UNIT_NAME,  "
            + "D.UNIT_PRICE, "
            + "D.DISC_RATE, "
            + "D.FNL_PRICE "
            + "FROM (((((CPR A INNER JOIN CPN_BXI B  ON (A.CPN_NUM = B.CPN_NUM))"
            + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
            + "LEFT OUTER JOIN (SELECT  A.CPN_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, "
            + "MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE "
            + "FROM CPN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
            + "GROUP BY A.CPN_NUM, B.PROD_CLS_ID) D ON (B.CPN_NUM = D.CPN_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID))  "
            + "LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID))  "
            + "LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) " ;

    /**
     * Same select list and joins as headerQuery, narrowed by UNIT_ID and CPR_NUM so get reads only
     * the rows of one note; both named parameters must be bound before each execution.
     */
    private static final String SQL_GET = "SELECT " +
            "A.UNIT_ID, " + /* OWNER */
            "C.UNIT_CODE, " +
            "C.UNIT_NAME, " +
            "A.CPR_NUM, " +
            "A.CPN_NUM, " +

            "B.DOC_DATE, " +
            "A.CPR_TYPE, " +
            "B.CPN_TYPE, " +
            "B.CPR_AUTO_GEN, " +
            "B.CPR_AUTO_CHK, " +

            "B.VENDEE_ID, " + /* VENDEE */
            "F.UNIT_NAME AS VENDEE_NAME, " +
            "R.UNIT_NUM AS VENDEE_NUM, " +

            "B.VDE_FSCL_UNIT_ID, " + /* VDE_FSCL_UNIT */
            "M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, " +
            "M.UNIT_NAME AS VDE_FSCL_UNIT_NAME, " +

            "B.RCV_WAREH_ID, " + /* RCV_WAREH */
            "D.UNIT_NUM AS RCV_WAREH_NUM, " +
            "E.UNIT_CODE AS RCV_WAREH_CODE, " +
            "E.UNIT_NAME AS RCV_WAREH_NAME, " +

            "B.VDE_INVD, " +
            "B.VDR_INVD, " +
            "B.CPE_AUTO_GEN, " +
            "B.CPE_GEN, " +
            "B.CPE_AUTO_CHK, " +

            "B.VDR_FSCL_UNIT_ID, " +
            "N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, " +
            "N.UNIT_NAME AS VDR_FSCL_UNIT_NAME, " +

            "B.DELIV_WAREH_ID, " +
            "G.UNIT_NUM AS DELIV_WAREH_NUM, " +
            "H.UNIT_NAME AS DELIV_WAREH_NAME, " +

            "B.DR_DIFF_JGD, " +

            "B.DELIV_MTHD, " +
            "B.DELIV_PSTD, " +
            "B.DELIV_PVN, " +
            "B.DELIV_CTY, " +
            "B.DELIV_DIST, " +
            "B.DELIV_ADDR, " +
            "B.RCVR_NAME, " +
            "B.RCVR_TEL_NUM, " +
            "B.BXI_ENABLED, " +

            "B.TTL_QTY, " +
            "B.TTL_BOX, " +
            "B.TTL_VAL, " +

            "B.TTL_DELIV_QTY, " +
            "B.TTL_DELIV_BOX, " +
            "B.TTL_DELIV_VAL, " +

            "B.TTL_RCV_QTY, " +
            "B.TTL_RCV_BOX, " +
            "B.TTL_RCV_VAL, " +

            "B.OPR_ID, " + /* OPERATOR */
            "J.PRSNL_CODE AS OPR_CODE, " +
            "J.FULL_NAME AS OPR_NAME, " +
            "B.OP_TIME, " +
            "B.EFFECTIVE, " +
            "B.PROGRESS, " +
            "B.CANCELLED, " +
            "B.REMARKS, " +

            "A.CHKR_ID, " /* CHECKER */ +
            " K.PRSNL_NUM AS CHKR_NUM, " +
            "L.FULL_NAME AS CHKR_NAME, " +
            "A.CHK_TIME, " +
            "A.SUSPENDED " +
            "FROM ((((((((((((((( " +
            "CPR A " +
            "INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) " +
            "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) " +
            "LEFT OUTER JOIN WAREH O ON (B.RCV_WAREH_ID = O.WAREH_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (O.OWNER_ID = D.OWNER_ID AND O.WAREH_ID = D.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT F ON (B.VENDEE_ID = F.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDER_ID = R.OWNER_ID AND B.VENDEE_ID = R.UNIT_ID)) " +
            "LEFT OUTER JOIN WAREH P ON (B.DELIV_WAREH_ID = P.WAREH_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (P.OWNER_ID = G.OWNER_ID AND P.WAREH_ID = G.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID))" +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM";

    /**
     * Detail query without a WHERE clause: get passes it through DocProductClassSQLExtender with
     * the alias below and only then appends the UNIT_ID and CPR_NUM filter, so the text must end
     * where a WHERE can follow.
     */
    private static final String SQL_GET_DETAILS = "SELECT " +
            "B.PROD_ID, " + /* PRODUCT */
            "C.PROD_CODE, " +

            "D.PROD_CLS_ID, " + /* PRODUCT_CLASS */
            "D.PROD_CLS_CODE, " +
            "D.PROD_NAME, " +
            "D.QTY_DIGIT, " +

            "C.COLOR_ID, " +
            "C.EDITION, " +

            "D.SPEC_GRP_ID, " +
            "C.SPEC_ID, " +

            "B.LINE_NUM, " +
            "B.ROW_NUM, " +

            "B.UNIT_PRICE, " +
            "B.DISC_RATE, " +
            "B.FNL_PRICE, " +

            "B.QTY, " +
            "B.VAL, " +

            "B.DELIV_QTY, " +
            "B.DELIV_VAL, " +

            "B.RCV_QTY, " +
            "B.RCV_VAL, " +

            "B.REMARKS " +

            "FROM (((CPR A " +
            "INNER JOIN CPN_DTL B ON (A.CPN_NUM = B.CPN_NUM)) " +
            "INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) " +
            "INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))";

    /**
     * Alias of PROD_CLS inside SQL_GET_DETAILS; the extender is told this alias to address the
     * product class table, so it must change together with that query.
     */
    private static final String PRD_CLS_FCTTBL = "D";

    /**
     * Box-line query with the same columns as bxiQuery, used by get. Like the detail query it is
     * extended first and then given the key filter, which is appended right after the last closing
     * parenthesis and its trailing space.
     */
    private static final String SQL_GET_BXIS = "SELECT " +
            "B.PROD_CLS_ID, " + /* BXI */
            "C.PROD_CLS_CODE, " +
            "C.PROD_NAME, " +
            "C.SPEC_GRP_ID, " +
            "C.QTY_DIGIT, " +

            "B.COLOR_ID, " +
            "B.EDITION, " +
            "B.EGN_STR, " +

            "B.LINE_NUM, " +
            "B.SAT_ID, " +
            "E.SAT_NUM, " +
            "B.UNIT_QTY, " +

            " B.BOX, " +
            "B.DELIV_BOX, " +
            "B.RCV_BOX, " +
            "B.REMARKS, " +

            "G.UNIT_CODE AS BXI_UNIT_CODE, " +
            "G.UNIT_NAME AS BXI_UNIT_NAME, " +

            " D.UNIT_PRICE, " +
            "D.DISC_RATE, " +
            "D.FNL_PRICE " +

            "FROM (((((CPR A " +
            "INNER JOIN CPN_BXI B " +
            " ON (A.CPN_NUM = B.CPN_NUM))" +
            "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
            "LEFT OUTER JOIN (SELECT " +
            " A.CPN_NUM, B.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE FROM CPN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) GROUP BY A.CPN_NUM, B.PROD_CLS_ID) D ON (B.CPN_NUM = D.CPN_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID)) " +
            " LEFT OUTER JOIN SAT E ON (B.SAT_ID = E.SAT_ID)) " +
            " LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ";

    /**
     * Alias of PROD_CLS inside SQL_GET_BXIS; it is C there rather than D because D names the price
     * subquery in that text.
     */
    private static final String BXI_PRD_CLS_FCTTBL = "C";

    /**
     * Loads one note by a key array {UNIT_ID as BigDecimal, CPR_NUM as String}. With a holder
     * whose value is null it creates three empty record sets; with a null holder it only tests
     * existence through rs.next(). Header, details and box lines are each loaded only when their
     * slot is non-null, and the return value depends on the header alone. When nothing is found it
     * writes a MSG_DOC_DOES_NOT_EXIST message and returns false; any exception, a bad key cast
     * included, is rethrown as RemoteException.
     */
    public boolean get(Object key,
                                         VariantHolder<Object> dataHolder,
                                         VariantHolder<String> msgHolder) throws RemoteException {
        boolean got = false;

        try {
            Object[] objs = (Object[]) key;
            BigDecimal unitId = (BigDecimal) objs[0];
            String cprNum = (String) objs[1];

            RecordSet r, r2, r3;

            // Only an empty holder gets fresh sets; a caller may pass its own array to be
            // refilled, and that array must have three slots or the indexing below throws.
            if (dataHolder != null && dataHolder.value == null) {
                dataHolder.value = new RecordSet[] {
                        new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet()
                };
            }

            // Each slot is read independently, so a caller can ask for the header only by leaving
            // slots 1 and 2 null.
            r = dataHolder != null ? ( (RecordSet[]) dataHolder.value)[0] :
                    null;
            r2 = dataHolder != null ? ( (RecordSet[]) dataHolder.value)[1] :
                    null;
            r3 = dataHolder != null ? ( (RecordSet[]) dataHolder.value)[2] :
                    null;

            // One statement object is re-prepared for every query here, and each prepare needs
            // both parameters bound again.
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            ResultSet rs;

            stmt.prepare(SQL_GET);
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);
            rs = stmt.executeQuery();
            if (r != null) {
                RecordSetHelper.loadFromResultSet(rs, r);
                // With a record set, the row count after loading decides success; without one, a
                // first row from rs.next() is enough and nothing is copied.
                got = r.recordCount() > 0;
            }
            else {
                got = rs.next();
            }

            if (r2 != null) {
                // The product-class extension for document type CPR is applied to the bare query
                // first; the key filter is appended afterwards so it stays outside what the
                // extender rewrites.
                stmt.prepare(DocProductClassSQLExtender.extend(
                        DocProductClassSQLExtender.getFormula("CPR"),
                        SQL_GET_DETAILS, PRD_CLS_FCTTBL) +
                                         "WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("CPR_NUM", cprNum);
                rs = stmt.executeQuery();
                RecordSetHelper.loadFromResultSet(rs, r2);
            }

            if (r3 != null) {
                stmt.prepare(DocProductClassSQLExtender.extend(
                        DocProductClassSQLExtender.getFormula("CPR"),
                        SQL_GET_BXIS, BXI_PRD_CLS_FCTTBL) +
                                         "WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("CPR_NUM", cprNum);
                rs = stmt.executeQuery();
                RecordSetHelper.loadFromResultSet(rs, r3);
            }

            // Details and box lines are still loaded when the header is missing; they come back
            // empty because they join through the same CPR row.
            if (!got) {
                msgHolder.value = MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                        DataModel.getDefault().getCaption("CPR"),
                        cprNum);
            }
        }
        catch (Exception e) {
            // Failures leave through RemoteException rather than msgHolder, unlike most methods of
            // this class.
            throw new RemoteException(ExceptionFormat.format(e));
        }

        return got;
    }

    /**
     * Same columns and joins as SQL_GET but no WHERE clause; list lets ProvideHelper add the
     * conditions, the client filter and the ordering.
     */
    private static final String SQL_LIST = "SELECT " +
            "A.UNIT_ID, " + /* OWNER */
            "C.UNIT_CODE, " +
            "C.UNIT_NAME, " +
            "A.CPR_NUM, " +
            "A.CPN_NUM, " +

            "B.DOC_DATE, " +
            "A.CPR_TYPE, " +
            "B.CPN_TYPE, " +
            "B.CPR_AUTO_GEN, " +
            "B.CPR_AUTO_CHK, " +

            "B.VENDEE_ID, " + /* VENDEE */
            "F.UNIT_NAME AS VENDEE_NAME, " +
            "R.UNIT_NUM AS VENDEE_NUM, " +

            "B.VDE_FSCL_UNIT_ID, " + /* VDE_FSCL_UNIT */
            "M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, " +
            "M.UNIT_NAME AS VDE_FSCL_UNIT_NAME, " +

            "B.RCV_WAREH_ID, " + /* RCV_WAREH */
            "D.UNIT_NUM AS RCV_WAREH_NUM, " +
            "E.UNIT_CODE AS RCV_WAREH_CODE, " +
            "E.UNIT_NAME AS RCV_WAREH_NAME, " +

            "B.VDE_INVD, " +
            "B.VDR_INVD, " +
            "B.CPE_AUTO_GEN, " +
            "B.CPE_GEN, " +
            "B.CPE_AUTO_CHK, " +

            "B.VDR_FSCL_UNIT_ID, " +
            "N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, " +
            "N.UNIT_NAME AS VDR_FSCL_UNIT_NAME, " +

            "B.DELIV_WAREH_ID, " +
            "G.UNIT_NUM AS DELIV_WAREH_NUM, " +
            "H.UNIT_NAME AS DELIV_WAREH_NAME, " +

            "B.DR_DIFF_JGD, " +

            "B.DELIV_MTHD, " +
            "B.DELIV_PSTD, " +
            "B.DELIV_PVN, " +
            "B.DELIV_CTY, " +
            "B.DELIV_DIST, " +
            "B.DELIV_ADDR, " +
            "B.RCVR_NAME, " +
            "B.RCVR_TEL_NUM, " +
            "B.BXI_ENABLED, " +

            "B.TTL_QTY, " +
            "B.TTL_BOX, " +
            "B.TTL_VAL, " +

            "B.TTL_DELIV_QTY, " +
            "B.TTL_DELIV_BOX, " +
            "B.TTL_DELIV_VAL, " +

            "B.TTL_RCV_QTY, " +
            "B.TTL_RCV_BOX, " +
            "B.TTL_RCV_VAL, " +

            "B.OPR_ID, " + /* OPERATOR */
            "J.PRSNL_CODE AS OPR_CODE, " +
            "J.FULL_NAME AS OPR_NAME, " +
            "B.OP_TIME, " +
            "B.EFFECTIVE, " +
            "B.PROGRESS, " +
            "B.CANCELLED, " +
            "B.REMARKS, " +

            "A.CHKR_ID, " /* CHECKER */ +
            " K.PRSNL_NUM AS CHKR_NUM, " +
            "L.FULL_NAME AS CHKR_NAME, " +
            "A.CHK_TIME, " +
            "A.SUSPENDED " +
            "FROM ((((((((((((((( " +
            "CPR A " +
            "INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) " +
            "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) " +
            "LEFT OUTER JOIN WAREH O ON (B.RCV_WAREH_ID = O.WAREH_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (O.OWNER_ID = D.OWNER_ID AND O.WAREH_ID = D.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT F ON (B.VENDEE_ID = F.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDER_ID = R.OWNER_ID AND B.VENDEE_ID = R.UNIT_ID)) " +
            "LEFT OUTER JOIN WAREH P ON (B.DELIV_WAREH_ID = P.WAREH_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (P.OWNER_ID = G.OWNER_ID AND P.WAREH_ID = G.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID))";

    /**
     * Fills the caller's record set with the owner's notes that the user may see. fieldMap lets
     * ProvideHelper.composeSql turn the filter carried in key into SQL. The base condition keeps
     * only notes owned by the session OWNER_ID, and a data-privilege clause and a starting-date
     * clause may be appended. Errors go to msgHolder and false is returned, with no rollback
     * because nothing is written.
     */
    @SuppressWarnings("unchecked")
    public boolean list(Object key,
                                            VariantHolder<Object> dataHolder,
                                            VariantHolder<String> msgHolder) throws RemoteException {
        try {
            RecordSet r = (RecordSet) dataHolder.value;
            // Keys are the column names the client sees in the result; values are the
            // table-qualified expressions to use in conditions and ordering, needed because
            // several joined tables share names such as UNIT_NAME and UNIT_CODE.
            HashMap fieldMap = new HashMap();

            fieldMap.put("UNIT_ID", "A.UNIT_ID");
            fieldMap.put("UNIT_CODE", "C.UNIT_CODE");
            fieldMap.put("UNIT_NAME", "C.UNIT_NAME");
            fieldMap.put("CPR_NUM", "A.CPR_NUM");
            fieldMap.put("CPN_NUM", "A.CPN_NUM");

            fieldMap.put("DOC_DATE", "B.DOC_DATE");
            fieldMap.put("CPR_TYPE", "A.CPR_TYPE");
            fieldMap.put("CPN_TYPE", "B.CPN_TYPE");
            fieldMap.put("CPR_AUTO_GEN", "B.CPR_AUTO_GEN");
            fieldMap.put("CPR_AUTO_CHK", "B.CPR_AUTO_CHK");

            fieldMap.put("VENDEE_ID", "B.VENDEE_ID");
            fieldMap.put("VENDEE_NAME", "F.UNIT_NAME");
            fieldMap.put("VENDEE_NUM", "R.UNIT_NUM");

            fieldMap.put("VDE_FSCL_UNIT_ID", "B.VDE_FSCL_UNIT_ID");
            fieldMap.put("VDE_FSCL_UNIT_CODE", "M.UNIT_CODE");
            fieldMap.put("VDE_FSCL_UNIT_NAME", "M.UNIT_NAME");

            fieldMap.put("RCV_WAREH_ID", "B.RCV_WAREH_ID");
            fieldMap.put("RCV_WAREH_NUM", "D.UNIT_NUM");
            fieldMap.put("RCV_WAREH_NAME", "E.UNIT_NAME");

            fieldMap.put("VDE_INVD", "B.VDE_INVD");
            fieldMap.put("VDR_INVD", "B.VDR_INVD");
            fieldMap.put("CPE_AUTO_GEN", "B.CPE_AUTO_GEN");
            fieldMap.put("CPE_GEN", "B.CPE_GEN");
            fieldMap.put("CPE_AUTO_CHK", "B.CPE_AUTO_CHK");

            fieldMap.put("VDR_FSCL_UNIT_ID", "B.VDR_FSCL_UNIT_ID");
            fieldMap.put("VDR_FSCL_UNIT_CODE", "N.UNIT_CODE");
            fieldMap.put("VDR_FSCL_UNIT_NAME", "N.UNIT_NAME");

            fieldMap.put("DELIV_WAREH_ID", "B.DELIV_WAREH_ID");
            fieldMap.put("DELIV_WAREH_NUM", "G.UNIT_NUM");
            fieldMap.put("DELIV_WAREH_NAME", "H.UNIT_NAME");

            fieldMap.put("DR_DIFF_JGD", "B.DR_DIFF_JGD");

            fieldMap.put("DELIV_MTHD", "B.DELIV_MTHD");
            fieldMap.put("DELIV_PSTD", "B.DELIV_PSTD");
            fieldMap.put("DELIV_PVN", "B.DELIV_PVN");
            fieldMap.put("DELIV_CTY", "B.DELIV_CTY");
            fieldMap.put("DELIV_DIST", "B.DELIV_DIST");
            fieldMap.put("DELIV_ADDR", "B.DELIV_ADDR");
            fieldMap.put("RCVR_NAME", "B.RCVR_NAME");
            fieldMap.put("RCVR_TEL_NUM", "B.RCVR_TEL_NUM");
            fieldMap.put("BXI_ENABLED", "B.BXI_ENABLED");

            fieldMap.put("TTL_QTY", "B.TTL_QTY");
            fieldMap.put("TTL_BOX", "B.TTL_BOX");
            fieldMap.put("TTL_VAL", "B.TTL_VAL");

            fieldMap.put("TTL_DELIV_QTY", "B.TTL_DELIV_QTY");
            fieldMap.put("TTL_DELIV_BOX", "B.TTL_DELIV_BOX");
            fieldMap.put("TTL_DELIV_VAL", "B.TTL_DELIV_VAL");

            fieldMap.put("TTL_RCV_QTY", "B.TTL_RCV_QTY");
            fieldMap.put("TTL_RCV_BOX", "B.TTL_RCV_BOX");
            fieldMap.put("TTL_RCV_VAL", "B.TTL_RCV_VAL");

            fieldMap.put("OPR_ID", "B.OPR_ID");
            fieldMap.put("OPR_CODE", "J.PRSNL_CODE");
            fieldMap.put("OPR_NAME", "J.FULL_NAME");
            fieldMap.put("OP_TIME", "B.OP_TIME");
            fieldMap.put("EFFECTIVE", "B.EFFECTIVE");
            fieldMap.put("PROGRESS", "B.PROGRESS");
            fieldMap.put("CANCELLED", "B.CANCELLED");
            fieldMap.put("REMARKS", "B.REMARKS");

            fieldMap.put("CHKR_ID", "A.CHKR_ID");
            fieldMap.put("CHKR_NUM", "K.PRSNL_NUM");
            fieldMap.put("CHKR_NAME", "L.FULL_NAME");
            fieldMap.put("CHK_TIME", "A.CHK_TIME");
            fieldMap.put("SUSPENDED", "A.SUSPENDED");

            // SALES_DATA_PRIVILEGE_FIELD decides which note column the granted unit ids are
            // matched against; equals is called on it below, so the parameter must return a
            // non-null value.
            String dataPrivilegeField =
                    WaiterFactory.getWaiter(SysParameterHome.
                    class).
                    getValue("SALES_DATA_PRIVILEGE_FIELD");

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            StringBuffer conditionExpr = new StringBuffer(" A.UNIT_ID = :UNIT_ID");

            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            VariantHolder allHolder = new VariantHolder(), unitHolder = new
                    VariantHolder();
            BigDecimal[] unitIds;

            // The session OWNER_ID later binds :UNIT_ID, so only notes owned by the current unit
            // are listed.
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
                    getTopic(
                    "OWNER_ID");

            // examine reports either that the user may view everything (allHolder true) or the
            // array of unit ids granted for VENDER_COMPLIMENTARY_NOTE_VIEW; a failing examine
            // aborts with its message.
            if (!sysUserPaHome.
                    examine(null, "VENDER_COMPLIMENTARY_NOTE_VIEW", allHolder, unitHolder,
                                    msgHolder)) {
                throw new Exception(msgHolder.value);
            }
            // Restricted users get a parenthesised clause. With granted ids 12 and 40 and field
            // VENDEE the condition becomes " A.UNIT_ID = :UNIT_ID AND (B.VENDEE_ID IN (12,40))";
            // with an unrecognised value it becomes "(B.VENDEE_ID IN (12,40) OR B.DELIV_WAREH_ID
            // IN (12,40))". The ids are appended as text, not bound as parameters.
            if (!(Boolean) allHolder.value) {
                unitIds = (BigDecimal[]) unitHolder.value;
                if (conditionExpr.length() > 0) {
                    conditionExpr.append(" AND ");
                }
                StringBuffer fnm = new StringBuffer(); // filtered unit ids string
                for (int i = 0; i < unitIds.length; i++) {
                    if (i > 0) {
                        fnm.append(",");
                    }
                    fnm.append(unitIds[i]);
                }
                conditionExpr.append("(");
                // VENDEE AND WAREHOUSE requires both columns to be in the same id list; the final
                // branch accepts a note when either one is.
                if (dataPrivilegeField.equals("VENDEE")) {
                    conditionExpr.append("B.VENDEE_ID IN (");
                    conditionExpr.append(fnm + ")");
                }
                else if (dataPrivilegeField.equals("WAREHOUSE")) {
                    conditionExpr.append("B.DELIV_WAREH_ID IN (");
                    conditionExpr.append(fnm + ")");
                }
                else if (dataPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
                    conditionExpr.append("B.VENDEE_ID IN (");
                    conditionExpr.append(fnm + ") ");
                    conditionExpr.append("AND B.DELIV_WAREH_ID IN (");
                    conditionExpr.append(fnm + ")");
                }
                else {
                    conditionExpr.append("B.VENDEE_ID IN (");
                    conditionExpr.append(fnm + ") ");
                    conditionExpr.append("OR B.DELIV_WAREH_ID IN (");
                    conditionExpr.append(fnm + ")");
                }
                conditionExpr.append(")");
            }

            // getStartingDate can impose a lower bound on DOC_DATE; when it yields null no date
            // clause is added. The date is written as eight-digit yyyyMMdd text inside
            // $STRTODATE$.
            VariantHolder dateHolder = new VariantHolder();
            if (!sysUserPaHome.
                    getStartingDate(null, dateHolder, msgHolder)) {
                throw new Exception(msgHolder.value);
            }
            if (dateHolder.value != null) {
                if (conditionExpr.length() > 0) {
                    conditionExpr.append(" AND ");
                }
                conditionExpr.append("(B.DOC_DATE >= $STRTODATE$('").append(new
                        SimpleDateFormat("yyyyMMdd").format( (Date) dateHolder.value)).
                        append("'))");
            }

            // composeSql combines SQL_LIST, the built condition, the client filter from key and
            // the A.CPR_NUM ordering; the UNIT_ID parameter is bound afterwards because it only
            // exists once the text is composed.
            ProvideHelper.composeSql(stmt,
                                                             SQL_LIST, conditionExpr.toString(),
                                                             "", "", "A.CPR_NUM", key, fieldMap);
            stmt.setBigDecimal("UNIT_ID", ownerId);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), r);
        }
        catch (Exception e) {
            ExceptionFormat.format(e, msgHolder);
            return false;
        }

        return true;
    }

    /**
     * Releases what check registered for a note: pending stock and demand (assorted or plain,
     * chosen by BXI_ENABLED), boxes attached in state CM, and the goods delivery task. Pending
     * stock is released for both holding types BK and CM, since check may have used either. Any
     * failure is written to aErrMsg, the transaction is marked for rollback and false is returned;
     * abolish and vendeeAbolished rely on that contract.
     */
    private boolean cancelNote(Object aKey, VariantHolder<String> aErrMsg) {
        try {
            BigDecimal aSubjUnitId = (BigDecimal) ((Object[]) aKey)[0];
            String aDocNum = (String) ((Object[]) aKey)[1];
            String query = "SELECT A.CPN_NUM, B.VENDER_ID, B.BXI_ENABLED, B.DELIV_WAREH_ID "
                    + "FROM (CPR A INNER JOIN CPN B " 
                    + "ON (A.CPN_NUM = B.CPN_NUM))"
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM";
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare(query);
            ns.setBigDecimal("UNIT_ID", aSubjUnitId);
            ns.setString("CPR_NUM", aDocNum);
            ResultSet rs =  ns.executeQuery();
            // The row is not tested: a key with no CPR row fails on the first getter and ends in
            // the catch below.
            rs.next();
            BigDecimal aUnitId = rs.getBigDecimal("VENDER_ID");
            boolean aBxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            BigDecimal aLocId = rs.getBigDecimal("DELIV_WAREH_ID");
            // Same fallback check uses when registering, so the release targets the location the
            // registration used.
            if (aLocId == null) aLocId = aUnitId;
            rs.close();
            
            if (aBxiEnabled) {
                if (!WaiterFactory.getWaiter(AssortedStockHome.class).
                        deregisterPending(aLocId, "BK;CM", "CPR", aSubjUnitId, aDocNum, aErrMsg)) {
                    throw new Exception(aErrMsg.value);
                }
                
                if (!WaiterFactory.getWaiter(DemandBxiHome.class).
                        deregister(aSubjUnitId, "CPR", aDocNum, aErrMsg)) {
                    throw new Exception(aErrMsg.value);
                }
            } else {
                if (!WaiterFactory.getWaiter(StockHome.class).
                        deregisterPending(aLocId, "BK;CM", "CPR", aSubjUnitId, aDocNum, aErrMsg)) {
                    throw new Exception(aErrMsg.value);
                }
                
                if (!WaiterFactory.getWaiter(DemandHome.class).
                        deregister(aSubjUnitId, "CPR", aDocNum, aErrMsg)) {
                    throw new Exception(aErrMsg.value);
                }
            }
            
            // Boxes are detached from the CM state that reattachByDoc in check used.
            if (!WaiterFactory.getWaiter(BoxHome.class).unattachByDoc(
                    "CPR", aSubjUnitId, aDocNum, null, "CM", aErrMsg)) {
                throw new Exception(aErrMsg.value);
            }
            // The delivery task is released last; deregisterDelivery throws instead of returning
            // false, and the catch turns that into the same error path.
            deregisterDelivery(aKey);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, aErrMsg);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    
    /**
     * Creates the goods delivery task for a note from its header: delivery warehouse, document
     * date, vendee as receiving unit, receiving warehouse, totals and remarks, with DELIV_MODE
     * PRES and MULTI_IMPL F. AUTO_EXEC is put only when aAutoExec is non-null, so check passes
     * null and stopDeliver passes false. If no row matches the key nothing is registered and no
     * error is raised; a refused registration throws with the waiter's message.
     */
    private void registerDelivery(Object aKey, Boolean aAutoExec) throws Exception {
        BigDecimal unitId = (BigDecimal) ((Object[]) aKey)[0];
        String docNum = (String) ((Object[]) aKey)[1];

        NamedStatement ns = new NamedStatement(TxUnit.getConnection());
        String query = "SELECT B.DOC_DATE, B.DELIV_WAREH_ID, C.OWNER_ID AS DELIV_UNIT_ID, B.VENDEE_ID, B.RCV_WAREH_ID, B.TTL_QTY, B.TTL_VAL, B.REMARKS "
                + "FROM (CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) "
                + "LEFT OUTER JOIN WAREH C ON (B.DELIV_WAREH_ID = C.WAREH_ID) "
                + "WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM";
        ns.prepare(query);
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("CPR_NUM", docNum);
        ResultSet rs = ns.executeQuery();
        if (rs.next()) {
            HashMap<String, Object> args;
            args = new HashMap<String, Object>();
            args.put("WAREH_ID", rs.getBigDecimal("DELIV_WAREH_ID"));
            args.put("TASK_DOC_DATE", rs.getDate("DOC_DATE"));
            args.put("DELIV_MODE", "PRES");
            args.put("RCV_UNIT_ID", rs.getBigDecimal("VENDEE_ID"));
            args.put("RCV_WAREH_ID", rs.getBigDecimal("RCV_WAREH_ID"));
            args.put("MULTI_IMPL", "F");
            args.put("TTL_QTY", rs.getBigDecimal("TTL_QTY"));
            args.put("TTL_VAL", rs.getBigDecimal("TTL_VAL"));
            if (aAutoExec != null) args.put("AUTO_EXEC", BoolStr.getString(aAutoExec));
            args.put("REMARKS", rs.getString("REMARKS"));

            // DELIV_UNIT_ID is the WAREH.OWNER_ID of the delivery warehouse; it is null when no
            // delivery warehouse is set or the warehouse row is missing, and then the note's owner
            // unit registers the task.
            BigDecimal aLocUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
            if (aLocUnitId == null) aLocUnitId = unitId; 
            
            rs.close();

            GoodsDeliveryTaskHome home;
            home = WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class);
            VariantHolder<String> aErrMsg = new VariantHolder<String>();
            if (!home.register(aLocUnitId, "CPR", unitId, docNum, args, aErrMsg)) {
                throw new Exception(aErrMsg.value);
            }
        }
        ns.close();
    }
    
    /**
     * Mirror of registerDelivery: it resolves the unit owning the delivery warehouse with the same
     * fallback to the note's owner, so deregistration reaches the task owner that registration
     * used, then removes the task for ("CPR", unitId, docNum). No row means nothing is done; a
     * refusal throws with the waiter's message.
     */
    private void deregisterDelivery(Object aKey) throws Exception {
        BigDecimal unitId = (BigDecimal) ((Object[]) aKey)[0];
        String docNum = (String) ((Object[]) aKey)[1];

        NamedStatement ns = new NamedStatement(TxUnit.getConnection());
        String query = "SELECT C.OWNER_ID AS DELIV_UNIT_ID "
                + "FROM (CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) "
                + "LEFT OUTER JOIN WAREH C ON (B.DELIV_WAREH_ID = C.WAREH_ID) "
                + "WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM";
        ns.prepare(query);
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("CPR_NUM", docNum);
        ResultSet rs = ns.executeQuery();
        if (rs.next()) {
            BigDecimal aLocUnitId = rs.getBigDecimal("DELIV_UNIT_ID");
            if (aLocUnitId == null) aLocUnitId = unitId; 
            rs.close();

            GoodsDeliveryTaskHome home;
            home = WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class);
            VariantHolder<String> aErrMsg = new VariantHolder<String>();
            if (!home.deregister(aLocUnitId, "CPR", unitId, docNum, aErrMsg)) {
                throw new Exception(aErrMsg.value);
            }
        }
        ns.close();
    }
    
    /**
     * Returns the column layout of the three record sets without data, by running headerQuery,
     * detailQuery and bxiQuery with a condition that never holds. As in get, a null holder value
     * is replaced by three new sets and a null slot is skipped. Failures go to aErrMsg and return
     * false, with no rollback.
     */
    public boolean getStructure(VariantHolder<Object> aValue, VariantHolder<String> aErrMsg) throws RemoteException {
        try {
            if (aValue.value == null) {
                aValue.value = new RecordSet[] {
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet() };
            }
            RecordSet header = ((RecordSet[]) aValue.value)[0];
            RecordSet detail = ((RecordSet[]) aValue.value)[1];
            RecordSet bxi = ((RecordSet[]) aValue.value)[2];

            // "WHERE 1 = 2" returns no rows, only the column layout
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            if (header != null) {
                ns.prepare(headerQuery + " WHERE 1 = 2");
                ResultSet rs = ns.executeQuery();
                RecordSetHelper.loadFromResultSet(rs, header);
            }

            if (detail != null) {
                ns.prepare(detailQuery + " WHERE 1 = 2");
                ResultSet rs = ns.executeQuery();
                RecordSetHelper.loadFromResultSet(rs, detail);
            }

            if (bxi != null) {
                ns.prepare(bxiQuery + "WHERE 1 = 2");
                ResultSet rs = ns.executeQuery();
                RecordSetHelper.loadFromResultSet(rs, bxi);
            }
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, aErrMsg);
            return false;
        }
    }

    /**
     * Creates a note from three deltas: the header (exactly one record in state 1), detail lines
     * and box lines. It checks the ADD privilege, assigns numbers, fills defaults and system
     * fields on the header, writes CPN and then CPR from the same header record, then the lines,
     * and copies line totals back into the header. outKey receives {owner id, CPR_NUM} and
     * outRecord three fresh deltas built from the updated inputs. On failure the error is
     * formatted, the transaction is marked for rollback and false is returned.
     */
    public boolean add(Object inKey, Object inRecord,
            VariantHolder<Object> outKey, VariantHolder<Object> outRecord,
            VariantHolder<String> error) throws RemoteException {
        try {
            DeltaRecordSet dltCPN = ((DeltaRecordSet[]) inRecord)[0];
            DeltaRecordSet dltCPTN = ((DeltaRecordSet[]) inRecord)[1];
            DeltaRecordSet dltCPNFI = ((DeltaRecordSet[]) inRecord)[2];
			
            // Any other header shape, such as two records or an edited record, is rejected before
            // anything is read or written.
            if (dltCPN.recordCount() != 1 || dltCPN.getState(0) != 1)
                throw new IllegalArgumentException();
			
            // Both ids are read before the defaulting further down, so the privilege check sees
            // the delivery warehouse exactly as the client sent it, possibly null.
            BigDecimal vendeeId = dltCPN.getNewRecord(0).getField("VENDEE_ID").getNumber();
            BigDecimal warehouseId = dltCPN.getNewRecord(0).getField("DELIV_WAREH_ID").getNumber();
			
            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);			
            String dataPrivilegeField = sysParameterHome.getValue("SALES_DATA_PRIVILEGE_FIELD");
            BigDecimal currentOwnerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
			
            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			
            // Privilege mode by SALES_DATA_PRIVILEGE_FIELD: VENDEE checks only the vendee,
            // WAREHOUSE only the delivery warehouse, VENDEE AND WAREHOUSE needs both to pass, and
            // any other value needs at least one, because the && only throws when both validations
            // fail.
            if (dataPrivilegeField.equals("VENDEE")) {
                if (!sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_ADD", vendeeId, error))
                    throw new Exception(error.value);
            } else if (dataPrivilegeField.equals("WAREHOUSE")) {
                if (!sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_ADD", warehouseId, error))
                    throw new Exception(error.value);			
            } else if (dataPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_ADD", vendeeId, error)
                        || !sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_ADD", warehouseId, error))
                    throw new Exception(error.value);
            } else {
                if (!sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_ADD", vendeeId, error)
                        && !sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_ADD", warehouseId, error))
                    throw new Exception(error.value);
            }

            String docNumber = "";
            // PS_DOCUMENT_UNIQUED_NUMBERED makes the CPR number and the CPN number the same
            // string.
            boolean isUniqueNumber = BoolStr.getBoolean(sysParameterHome.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));
		
            SysRefNumberHome sysRefNumber = WaiterFactory.getWaiter(SysRefNumberHome.class);
            // A global CPN_NUM is drawn on every call, before it is known whether a
            // client-supplied number will replace it.
            String cpnNum = (String) sysRefNumber.fetch("CPN_NUM", Global.GLOBAL_ID, 1);

            // Number rules: a client number in inKey[1] becomes CPR_NUM and, under unique
            // numbering, CPN_NUM too. Without one, unique numbering reuses the drawn CPN number as
            // CPR_NUM, and otherwise CPR_NUM comes from the owner's own CPR_NUM sequence. For
            // example, with unique numbering off and no client number, CPN_NUM is the global value
            // and CPR_NUM a separate per-owner value.
            if (inKey != null && ((Object[]) inKey)[1] != null) {
                docNumber = (String) ((Object[]) inKey)[1];
				
                if (isUniqueNumber) {
                    cpnNum = docNumber;
                }
            } else {
                if (isUniqueNumber) {
                    docNumber = cpnNum;
                } else {
                    docNumber = (String) sysRefNumber.fetch("CPR_NUM", currentOwnerId, 1);
                }
            }
			
            // The key always uses the session owner, whatever unit id the client put in inKey.
            outKey.value = new Object[] {currentOwnerId, docNumber};

            Date opTime = WaiterFactory.getWaiter(SysInformationHome.class).now();
			
            // A missing document date takes the server time read just above, the same instant
            // later stored as OP_TIME.
            if (dltCPN.getNewRecord(0).getField("DOC_DATE").isNull()) {
                dltCPN.getNewRecord(0).getField("DOC_DATE").setDate(opTime);
            }
			
            dltCPN.getNewRecord(0).getField("CPN_NUM").setString(cpnNum);
			
            // Delivery warehouse defaulting: first the vendee record's CPD_SL_WAREH_ID, looked up
            // as {vendee, owner}; if that lookup fails or the field is null, the vender record's
            // DFLT_SL_WAREH_ID, looked up as {owner, vendee}. A failed vendee lookup is tolerated,
            // a failed vender lookup aborts the add, and both fields null leave the warehouse
            // null.
            if (dltCPN.getNewRecord(0).getField("DELIV_WAREH_ID").isNull()) {
                VendeeHome vendeeWaiter = WaiterFactory.getWaiter(VendeeHome.class);
                VariantHolder vendeeOut = new VariantHolder();

                // The holder is reused for both lookups, but each get receives a new empty set.
                vendeeOut.value = new TransientRecordSet();
                Object vendeeIn[] = new Object[] { dltCPN.getNewRecord(0).getField("VENDEE_ID").getNumber(), currentOwnerId };

                Record vendeeRecord = null; 
				
                if (vendeeWaiter.get(vendeeIn, vendeeOut, error)) {
                    vendeeRecord = ((RecordSet) vendeeOut.value).getRecord(0);

                    if (!vendeeRecord.getField("CPD_SL_WAREH_ID").isNull()) {
                        dltCPN.getNewRecord(0).getField("DELIV_WAREH_ID").setNumber(vendeeRecord.getField("CPD_SL_WAREH_ID").getNumber());
                    }
                }
				
                if (vendeeRecord == null || vendeeRecord.getField("CPD_SL_WAREH_ID").isNull()) {
                    VenderHome venderWaiter = WaiterFactory.getWaiter(VenderHome.class);

                    vendeeOut.value = new TransientRecordSet();
                    Object venderIn[] = new Object[] { currentOwnerId, dltCPN.getNewRecord(0).getField("VENDEE_ID").getNumber() };

                    if (venderWaiter.get(venderIn, vendeeOut, error)) {
                        Record venderRecord = ((RecordSet) vendeeOut.value).getRecord(0);

                        if (!venderRecord.getField("DFLT_SL_WAREH_ID").isNull()) {
                            dltCPN.getNewRecord(0).getField("DELIV_WAREH_ID").setNumber(venderRecord.getField("DFLT_SL_WAREH_ID").getNumber());						
                        }
                    } else {
                        throw new Exception(error.value);
                    }
                }
            }
			
            // add always stores F in both CPR auto flags.
            dltCPN.getNewRecord(0).getField("CPR_AUTO_GEN").setString("F");
            dltCPN.getNewRecord(0).getField("CPR_AUTO_CHK").setString("F");
			
            VariantHolder domainHolder = new VariantHolder();
            domainHolder.value = null;
            // The SysDomainHome.get result alone decides VDE_INVD; when it is false, CPE auto
            // generation and auto check are forced to F whatever the client sent.
            boolean invoiceDomain = WaiterFactory.getWaiter(SysDomainHome.class).get(vendeeId, domainHolder, error);
			
            dltCPN.getNewRecord(0).getField("VDE_INVD").setString(BoolStr.getString(invoiceDomain));
			
            if (!invoiceDomain) {
                dltCPN.getNewRecord(0).getField("CPE_AUTO_GEN").setString("F");
                dltCPN.getNewRecord(0).getField("CPE_AUTO_CHK").setString("F");
            }

            // The vender side is always marked invoiced here, and CPE_GEN starts F because no
            // vendee note has been generated for a new CPN.
            dltCPN.getNewRecord(0).getField("VDR_INVD").setString("T");
            dltCPN.getNewRecord(0).getField("CPE_GEN").setString("F");
			
            // Totals start at zero and are replaced below from the saved lines; with no lines they
            // stay zero.
            dltCPN.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
            dltCPN.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
            dltCPN.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
			
            // Operator fields come from the session topics and overwrite any client values.
            dltCPN.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            dltCPN.getNewRecord(0).getField("OPR_CODE").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
            dltCPN.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            dltCPN.getNewRecord(0).getField("OP_TIME").setTimestamp(opTime);

            // Initial state: not effective, progress PG, not suspended, not cancelled; modify and
            // confirm both require a CPN at PG.
            dltCPN.getNewRecord(0).getField("EFFECTIVE").setString("F");
            dltCPN.getNewRecord(0).getField("PROGRESS").setString("PG");
            dltCPN.getNewRecord(0).getField("SUSPENDED").setString("F");
            dltCPN.getNewRecord(0).getField("CANCELLED").setString("F");
			
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            // foreignKey is the same map object assigned to helper.foreignKeyValues, so the later
            // clear() and put() calls change the values used by the following saves.
            HashMap foreignKey = new HashMap();

            foreignKey.put("UNIT_ID", currentOwnerId);
            foreignKey.put("CPR_NUM", docNumber);
            // Beyond the CPR key, the save receives VENDER_ID as the session owner and CPR_GEN T,
            // recording that this CPN already has its CPR.
            foreignKey.put("VENDER_ID", currentOwnerId);
            foreignKey.put("CPR_GEN", "T");
            helper.foreignKeyValues = foreignKey;
            helper.table = "CPN";
            helper.option = 1;
            // Delivery, receipt and checker columns are left out so a new note cannot be created
            // with values that only later steps set.
            helper.omitFields = new String[] {
                "TTL_DELIV_QTY", "TTL_DELIV_BOX", "TTL_DELIV_VAL",
                "TTL_RCV_QTY", "TTL_RCV_BOX", "TTL_RCV_VAL",
                "CHKR_ID", "CHK_TIME"
            };
            // The CPN header is saved before the CPR row that refers to it by CPN_NUM; the same
            // delta is saved twice with only the table changed.
            helper.save(dltCPN);

            helper.table = "CPR";
            helper.save(dltCPN);

            // Lines are written only when their delta has records; with none, the header totals
            // stay at zero.
            if (dltCPTN.recordCount() > 0) {
                // Detail lines get only CPN_NUM as foreign key, and their delivery and receipt
                // columns are omitted for the same reason as on the header.
                helper.table = "CPN_DTL";
                helper.omitFields = new String[] {"DELIV_QTY", "DELIV_VAL", "RCV_QTY", "RCV_VAL"};
                foreignKey.clear();
                foreignKey.put("CPN_NUM", cpnNum);
                helper.save(dltCPTN);

                // The two aggregates run against CPN, QTY into TTL_QTY and VAL into TTL_VAL; the
                // returned values, in the same order, are copied into the header so the returned
                // delta shows the saved totals.
                ResolveHelper.Aggregate aggregate[] = new ResolveHelper.Aggregate[2];

                aggregate[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
                aggregate[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");

                Object[] aggregateValues = helper.aggregate(aggregate, "CPN");

                if (dltCPN.recordCount() == 1) {
                    dltCPN.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) aggregateValues[0]);
                    dltCPN.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal) aggregateValues[1]);
                }
            }

            if (dltCPNFI.recordCount() > 0) {
                helper.table = "CPN_BXI";
                helper.omitFields = new String[] {"DELIV_BOX", "RCV_BOX"};
                foreignKey.clear();
                foreignKey.put("CPN_NUM", cpnNum);
                // Box lines are saved with the EigenStringHome resolve listener, which is cleared
                // right after so it does not apply to any later save by this helper.
                helper.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();
                helper.save(dltCPNFI);
                helper.listener = null;

                ResolveHelper.Aggregate aggregate[] = new ResolveHelper.Aggregate[1];

                aggregate[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX");

                Object[] aggregateValues = helper.aggregate(aggregate, "CPN");

                if (dltCPN.recordCount() == 1) {
                    dltCPN.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal) aggregateValues[0]);
                }
            }
			
            // Fresh deltas are built from the modified inputs so the caller receives the
            // server-filled numbers, defaults and totals.
            DeltaRecordSet newDelta[] = {
                new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()
            };
			
            RecordSetHelper.saveToDeltaRecordSet(dltCPN, newDelta[0]);
            RecordSetHelper.saveToDeltaRecordSet(dltCPTN, newDelta[1]);
            RecordSetHelper.saveToDeltaRecordSet(dltCPNFI, newDelta[2]);
			
            outRecord.value = newDelta;
			
            return true;
        } catch (Exception x) {
            ExceptionFormat.format(x, error);

            TxUnit.setRollback();
        }

        return false;
    }

    /**
     * Edits a note still at progress PG. It may re-key the note, requires the key's unit to be the
     * session owner, checks the MODIFY privilege against the new vendee and warehouse, guards the
     * state, refreshes invoice and operator fields, then saves CPN, CPR and the lines and copies
     * totals back. outKey is both input and output: null means keep inKey, and a value different
     * from inKey is the key to move to. On failure it formats the error, marks rollback and
     * returns false.
     */
    public boolean modify(Object inKey, Object inRecord,
            VariantHolder<Object> outKey, VariantHolder<Object> outRecord,
            VariantHolder<String> error) throws RemoteException {
        try {
            DeltaRecordSet dltCPN = ((DeltaRecordSet[]) inRecord)[0];
            DeltaRecordSet dltCPTN = ((DeltaRecordSet[]) inRecord)[1];
            DeltaRecordSet dltCPNFI = ((DeltaRecordSet[]) inRecord)[2];
			
            // Only a single header in state 2 is accepted; anything else is rejected before any
            // write.
            if (dltCPN.recordCount() != 1 || dltCPN.getState(0) != 2)
                throw new IllegalArgumentException();

            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
			
            // Once a CPE has been generated the vendee is frozen: the new record takes the old
            // vendee before it is read for the re-key, the privilege checks and the invoice domain.
            if (BoolStr.getBoolean(dltCPN.getOldRecord(0).getField("CPE_GEN").getString())) {
                dltCPN.getNewRecord(0).getField("VENDEE_ID").copyFrom(dltCPN.getOldRecord(0).getField("VENDEE_ID"));
            }
            BigDecimal vendeeId = dltCPN.getNewRecord(0).getField("VENDEE_ID").getNumber();
            // modificatedDocNumber is the current CPR_NUM from inKey; the variable named
            // originalDocNumber below holds the target number taken from outKey.
            String modificatedDocNumber = (String) ((Object[]) inKey)[1];
            String docNumber = null;
            // Firstly changes the order number if there is.
            if (outKey.value == null) {
                outKey.value = inKey;
            } else {
                BigDecimal originalUnitId = (BigDecimal) ((Object[]) outKey.value)[0];
                String originalDocNumber = (String) ((Object[]) outKey.value)[1];
				
                // Re-key example: inKey {10, "A1"} and outKey {10, "A2"} differ, so the CPR row
                // moves from A1 to A2. Under unique numbering the CPN and its CPE, CPN_DTL and
                // CPN_BXI children also move from A1 to A2 and docNumber becomes A2; otherwise
                // CPN_NUM stays unchanged.
                if (((BigDecimal) ((Object[]) inKey)[0]).compareTo(originalUnitId) != 0
                        || !modificatedDocNumber.equals(originalDocNumber)) {
                    helper.table = "CPR";
                    helper.changeKey(inKey, outKey.value);
					
                    boolean isUniqueNumber = BoolStr.getBoolean(sysParameterHome.getValue("PS_DOCUMENT_UNIQUED_NUMBERED"));

                    if (isUniqueNumber) {
                        helper.table = "CPN";
                        helper.childTables = new String[] {"CPE", "CPN_DTL", "CPN_BXI"};				
                        helper.changeKey(modificatedDocNumber, originalDocNumber);
                        docNumber = originalDocNumber;
                        helper.childTables = null;
						
                        // A generated CPE is keyed by {vendee, number}, so it is renamed
                        // separately using the vendee read above.
                        if (BoolStr.getBoolean(dltCPN.getOldRecord(0).getField("CPE_GEN").getString())) {
                            helper.table = "CPE";
                            helper.changeKey(new Object[] {vendeeId, modificatedDocNumber}, new Object[] {vendeeId, originalDocNumber});
                        }
                    }
                }
            }

            // From here on outKey.value holds the note's key, whether moved or not.
            BigDecimal unitId = (BigDecimal) ((Object[]) outKey.value)[0];
            String originalDocNumber = (String) ((Object[]) outKey.value)[1];
			
            // Without a CPN rename the header keeps the CPN_NUM of its old record, overriding
            // anything the client placed in the new one.
            if (docNumber == null) {
                docNumber = dltCPN.getOldRecord(0).getField("CPN_NUM").getString();
            }
            dltCPN.getNewRecord(0).getField("CPN_NUM").setString(docNumber);
			
            // The warehouse privilege is checked against the edited warehouse.
            BigDecimal warehouseId = dltCPN.getNewRecord(0).getField("DELIV_WAREH_ID").getNumber();
			
            // The unit in the final key must be the session owner; equals is called on the session
            // value, so a missing OWNER_ID fails with an exception caught below.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(unitId))
                throw new IllegalArgumentException();
			
            String dataPrivilegeField = sysParameterHome.getValue("SALES_DATA_PRIVILEGE_FIELD");
			
            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
			
            // MODIFY privilege, same four modes as add, evaluated with the edited vendee and
            // warehouse.
            if (dataPrivilegeField.equals("VENDEE")) {
                if (!sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_MODIFY", vendeeId, error))
                    throw new Exception(error.value);
            } else if (dataPrivilegeField.equals("WAREHOUSE")) {
                if (!sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_MODIFY", warehouseId, error))
                    throw new Exception(error.value);			
            } else if (dataPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_MODIFY", vendeeId, error)
                        || !sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_MODIFY", warehouseId, error))
                    throw new Exception(error.value);
            } else {
                if (!sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_MODIFY", vendeeId, error)
                        && !sysUserPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_MODIFY", warehouseId, error))
                    throw new Exception(error.value);
            }

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			
            // State guard: the no-op update matches one row only when the CPR row exists and is
            // not suspended; any other count rejects the edit.
            ns.prepare("UPDATE CPR SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CPR_NUM = :CPR_NUM AND SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("CPR_NUM", originalDocNumber);
            ns.setString("SUSPENDED", "F");
			
            if (ns.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                        DataModel.getDefault().getCaption("CPR"), originalDocNumber));
			
            // Only a CPN at PG and not cancelled can be edited, so modify is closed once the note
            // is confirmed.
            ns.prepare("UPDATE CPN SET PROGRESS = PROGRESS WHERE CPN_NUM = :CPN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            ns.setString("CPN_NUM", docNumber);
            ns.setString("PROGRESS", "PG");
            ns.setString("CANCELLED", "F");
			
            if (ns.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                        DataModel.getDefault().getCaption("CPR"), originalDocNumber));
			
            Date opTime = WaiterFactory.getWaiter(SysInformationHome.class).now();

            VariantHolder domainHolder = new VariantHolder();
            domainHolder.value = null;
            // The invoice domain is recomputed from the possibly new vendee, with the same forcing
            // of the CPE flags as in add.
            boolean invoiceDomain = WaiterFactory.getWaiter(SysDomainHome.class).get(vendeeId, domainHolder, error);
			
            dltCPN.getNewRecord(0).getField("VDE_INVD").setString(BoolStr.getString(invoiceDomain));
			
            if (!invoiceDomain) {
                dltCPN.getNewRecord(0).getField("CPE_AUTO_GEN").setString("F");
                dltCPN.getNewRecord(0).getField("CPE_AUTO_CHK").setString("F");
            }
			
            dltCPN.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            dltCPN.getNewRecord(0).getField("OPR_CODE").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
            dltCPN.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            dltCPN.getNewRecord(0).getField("OP_TIME").setTimestamp(opTime);

            helper.table = "CPN";
            helper.option = 1;
            HashMap foreignKey = new HashMap();
			
            foreignKey.put("CPN_NUM", docNumber);
            helper.foreignKeyValues = foreignKey;
            // This omit list keeps lifecycle, delivery, receipt and checker columns, VENDER_ID and
            // the CPR flags from being overwritten by client data; editable header fields,
            // operator fields and the TTL_QTY, TTL_BOX and TTL_VAL totals pass through.
            helper.omitFields = new String[] {"VENDER_ID", "VDR_INVD", "CPR_GEN", "CPR_AUTO_GEN", "CPR_AUTO_CHK",
                        "TTL_DELIV_QTY", "TTL_DELIV_BOX", "TTL_DELIV_VAL", "TTL_RCV_QTY", "TTL_RCV_BOX", "TTL_RCV_VAL",
                        "CHKR_ID", "CHK_TIME", "PROGRESS", "EFFECTIVE", "SUSPENDED", "CANCELLED"};
            helper.save(dltCPN);

            foreignKey.clear();
            // The CPR row is written under the final key, so it uses the number from outKey rather
            // than the one from inKey.
            foreignKey.put("UNIT_ID", unitId);
            foreignKey.put("CPR_NUM", originalDocNumber);
            helper.foreignKeyValues = foreignKey;
            helper.table = "CPR";
            helper.save(dltCPN);

            // Unchanged lines are not sent, so totals are recomputed only when detail deltas
            // exist; otherwise TTL_QTY and TTL_VAL keep whatever the header delta carries.
            if (dltCPTN.recordCount() > 0) {
                helper.table = "CPN_DTL";
                helper.omitFields = new String[] {"DELIV_QTY", "DELIV_VAL", "RCV_QTY", "RCV_VAL"};
                foreignKey.clear();
                foreignKey.put("CPN_NUM", docNumber);
                helper.save(dltCPTN);

                ResolveHelper.Aggregate aggregate[] = new ResolveHelper.Aggregate[2];

                aggregate[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
                aggregate[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");

                Object[] aggregateValues = helper.aggregate(aggregate, "CPN");

                if (dltCPN.recordCount() == 1) {
                    dltCPN.getNewRecord(0).getField("TTL_QTY").setNumber((BigDecimal) aggregateValues[0]);
                    dltCPN.getNewRecord(0).getField("TTL_VAL").setNumber((BigDecimal) aggregateValues[1]);
                }
            }

            if (dltCPNFI.recordCount() > 0) {
                helper.table = "CPN_BXI";
                helper.omitFields = new String[] {"DELIV_BOX", "RCV_BOX"};
                foreignKey.clear();
                foreignKey.put("CPN_NUM", docNumber);
                helper.listener = WaiterFactory.getWaiter(EigenStringHome.class).getResolveListener();
                helper.save(dltCPNFI);
                helper.listener = null;

                ResolveHelper.Aggregate aggregate[] = new ResolveHelper.Aggregate[1];

                aggregate[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX");

                Object[] aggregateValues = helper.aggregate(aggregate, "CPN");

                if (dltCPN.recordCount() == 1) {
                    dltCPN.getNewRecord(0).getField("TTL_BOX").setNumber((BigDecimal) aggregateValues[0]);
                }
            }
			
            DeltaRecordSet newDelta[] = {
                new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()
            };
			
            RecordSetHelper.saveToDeltaRecordSet(dltCPN, newDelta[0]);
            RecordSetHelper.saveToDeltaRecordSet(dltCPTN, newDelta[1]);
            RecordSetHelper.saveToDeltaRecordSet(dltCPNFI, newDelta[2]);
			
            outRecord.value = newDelta;
		
            return true;
        } catch (Exception x) {
            ExceptionFormat.format(x, error);

            TxUnit.setRollback();
        }

        return false;
    }

    /**
     * @param key
     *            an Object array consists of UNIT_ID and CPR_NUM
     */
    public boolean remove(Object key, VariantHolder<String> errorText)
            throws RemoteException {
        // Deletes a note whose CPN is at PG or CN and not cancelled. After the suspension guard
        // and DELETE privilege check it clears CPN.CPR_GEN and removes the CPR row. With a
        // generated vendee note the CPN and its lines are kept, and the vendee note is removed too
        // when CPE auto generation is on; without one the CPN, CPN_DTL and CPN_BXI rows are
        // deleted. The deletion is audited, and failures format the message, mark rollback and
        // return false.
        NamedStatement stmt;
        ResultSet rs;
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String cprNum = (String) ((Object[]) key)[1];
            stmt = new NamedStatement(TxUnit.getConnection());

            stmt
                    .prepare("UPDATE CPR SET SUSPENDED = SUSPENDED"
                            + " WHERE UNIT_ID = :UNIT_ID"
                            + " AND CPR_NUM = :CPR_NUM"
                            + " AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);
            stmt.setString("SUSPENDED", "F");
            // Here the count must be exactly one, not merely non-zero as in confirm and most other
            // transitions.
            if (stmt.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                        DataModel.getDefault().getCaption("CPR"), cprNum));
            }

            // The LEFT OUTER JOIN to CPE gives CPE_NUM when a vendee note exists and NULL
            // otherwise; only the first row is read.
            stmt
                    .prepare("SELECT A.CPN_NUM, B.CPE_AUTO_GEN, B.CPE_GEN,"
                            + " B.VENDEE_ID, B.DELIV_WAREH_ID, C.CPE_NUM"
                            + " FROM ((CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))"
                            + "LEFT OUTER JOIN CPE C ON (B.CPN_NUM = C.CPN_NUM))"
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);
            rs = stmt.executeQuery();
            rs.next();
            String cpnNum = rs.getString("CPN_NUM");
            boolean autoGen = BoolStr.getBoolean(rs.getString("CPE_AUTO_GEN"));
            boolean cpeGen = BoolStr.getBoolean(rs.getString("CPE_GEN"));
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
            String cpeNum = rs.getString("CPE_NUM");
            rs.close();

            String privilegeField = WaiterFactory
                    .getWaiter(SysParameterHome.class)
                    .getValue("SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome userPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // DELETE privilege, same four modes as add, evaluated with the stored vendee and
            // delivery warehouse.
            if (privilegeField.equals("VENDEE")) {
                if (!userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_DELETE", vendeeId,
                        errorText))
                    throw new Exception(errorText.value);
            } else if (privilegeField.equals("WAREHOUSE")) {
                if (!userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_DELETE", delivWarehId,
                        errorText))
                    throw new Exception(errorText.value);
            } else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_DELETE", vendeeId,
                        errorText)
                        || !userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_DELETE", delivWarehId,
                                errorText))
                    throw new Exception(errorText.value);
            } else {
                if (!userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_DELETE", vendeeId,
                        errorText)
                        && !userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_DELETE", delivWarehId,
                                errorText))
                    throw new Exception(errorText.value);
            }

            // Clearing CPR_GEN on a CPN at PG or CN releases it: a CN note with CPR_GEN F,
            // VDR_INVD T and not cancelled is returned again by listCandidate. Exactly one CPN row
            // must change.
            stmt.prepare("UPDATE CPN SET CPR_GEN = :CPR_GEN"
                            + " WHERE CPN_NUM = :CPN_NUM"
                            + " AND (PROGRESS = :PROG1 OR PROGRESS = :PROG2)"
                            + " AND CANCELLED = :CANCELLED");
            stmt.setString("CPN_NUM", cpnNum);
            stmt.setString("PROG1", "PG");
            stmt.setString("PROG2", "CN");
            stmt.setString("CANCELLED", "F");
            stmt.setString("CPR_GEN", "F");

            if (stmt.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                        DataModel.getDefault().getCaption("CPR"), cprNum));
            }

            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.table = "CPR";
            helper.removeByKey(key);

            // The vendee note is removed under the vendee's OWNER_ID with a granted passkey. The
            // finally block revokes the passkey only if it was not held on entry and always
            // restores OWNER_ID to the vender unit, so callers see the original context even when
            // removal fails.
            if (autoGen && cpeGen) {
                boolean hasPasskey = userPaHome.hasPasskey();
                try {
                    userPaHome.grantPasskey();
                    WaiterFactory.getSession().getContext().registerTopic(
                            "OWNER_ID", vendeeId);
                    Object[] cpeKey = { vendeeId, cpeNum };
                    if (!WaiterFactory
                            .getWaiter(VendeeComplimentaryNoteHome.class)
                            .remove(cpeKey, errorText))
                        throw new Exception(errorText.value);
                } finally {
                    if (!hasPasskey)
                        userPaHome.revokePasskey();
                    WaiterFactory.getSession().getContext().registerTopic(
                            "OWNER_ID", unitId);
                }
            }
			
            // Without a vendee note the CPN rows are deleted here, lines first and the header they
            // reference last.
            if(!cpeGen){
                stmt.prepare("DELETE FROM CPN_DTL WHERE CPN_NUM = :CPN_NUM");
                stmt.setString("CPN_NUM", cpnNum);
                stmt.executeUpdate();
                stmt.prepare("DELETE FROM CPN_BXI WHERE CPN_NUM = :CPN_NUM");
                stmt.setString("CPN_NUM", cpnNum);
                stmt.executeUpdate();
                stmt.prepare("DELETE FROM CPN WHERE CPN_NUM = :CPN_NUM");
                stmt.setString("CPN_NUM", cpnNum);
                stmt.executeUpdate();				
            }

            // The audit entry records the owner code from the session and the deleted CPR_NUM.
            Object[] args = {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"),
                    cprNum };
            SysAuditHome sysAuditHome = WaiterFactory
                    .getWaiter(SysAuditHome.class);
            sysAuditHome.audit(null, "VENDER_COMPLIMENTARY_NOTE_DELETE", args);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorText);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Moves a note from PG to CN. After the suspension guard, state read and CONFIRM privilege
     * check it applies three parameter-driven checks, then stores the fiscal units of both sides,
     * checks box lines against detail lines when BXI is enabled, and may ask the vendee side to
     * generate its note. It broadcasts VENDER_COMPLIMENTARY_NOTE_CONFIRMED and, when resultRecord
     * is non-null, reloads the note into it. Any failure formats the message, marks rollback and
     * returns false.
     */
    public boolean confirm(Object key, VariantHolder<Object> resultRecord,
            VariantHolder<String> errorText) throws RemoteException {
        NamedStatement stmt;
        ResultSet rs;
        boolean cpeGen;
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String cprNum = (String) ((Object[]) key)[1];
            stmt = new NamedStatement(TxUnit.getConnection());

            stmt
                    .prepare("UPDATE CPR SET SUSPENDED = SUSPENDED"
                            + " WHERE UNIT_ID = :UNIT_ID"
                            + " AND CPR_NUM = :CPR_NUM"
                            + " AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);
            stmt.setString("SUSPENDED", "F");
            // Any non-zero count passes here, unlike the exactly-one test in remove.
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
                        .getDefault().getCaption("CPR"), cprNum));
            }

            stmt
                    .prepare("SELECT A.CPN_NUM, B.BXI_ENABLED, B.CPE_AUTO_GEN, B.CPE_GEN,"
                            + " B.VENDEE_ID,B.VENDER_ID, B.RCV_WAREH_ID, B.DELIV_WAREH_ID"
                            + " FROM (CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))"
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);
            rs = stmt.executeQuery();
            rs.next();
            String cpnNum = rs.getString("CPN_NUM");
            boolean autoGen = BoolStr.getBoolean(rs.getString("CPE_AUTO_GEN"));
            boolean bxiEnabled = BoolStr
                    .getBoolean(rs.getString("BXI_ENABLED"));
            cpeGen = BoolStr.getBoolean(rs.getString("CPE_GEN"));
            BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            rs.close();

            SysParameterHome sysParameter = WaiterFactory
                    .getWaiter(SysParameterHome.class);

            String privilegeField = sysParameter
                    .getValue("SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome userPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // CONFIRM privilege, same four modes as add.
            if (privilegeField.equals("VENDEE")) {
                if (!userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_CONFIRM", vendeeId,
                        errorText))
                    throw new Exception(errorText.value);
            } else if (privilegeField.equals("WAREHOUSE")) {
                if (!userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_CONFIRM", delivWarehId,
                        errorText))
                    throw new Exception(errorText.value);
            } else if (privilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_CONFIRM", vendeeId,
                        errorText)
                        || !userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_CONFIRM", delivWarehId,
                                errorText))
                    throw new Exception(errorText.value);
            } else {
                if (!userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_CONFIRM", vendeeId,
                        errorText)
                        && !userPaHome.validate(null, "VENDER_COMPLIMENTARY_NOTE_CONFIRM", delivWarehId,
                                errorText))
                    throw new Exception(errorText.value);
            }
			
            // Global edition rule: when PRODUCT_GLOBAL_EDITION is set and
            // DOC_GLOBAL_EDITION_ENABLED does not enable CPR, a note holding any detail line whose
            // product edition equals that global edition cannot be confirmed. An empty
            // PRODUCT_GLOBAL_EDITION skips the query.
            String productEdition = sysParameter.getValue("PRODUCT_GLOBAL_EDITION");
            boolean globalEdtionEnabled = BoolStr.getBoolean(new PatternedCodeTable(sysParameter.getValue("DOC_GLOBAL_EDITION_ENABLED"))
                    .get(new String[] { "CPR" }, null));
            if(productEdition.length() > 0 && globalEdtionEnabled == false){
                stmt.prepare("SELECT COUNT(*) AS CNT FROM CPN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE A.CPN_NUM = :CPN_NUM AND B.EDITION = :EDITION");
                stmt.setString("CPN_NUM", cpnNum);
                stmt.setString("EDITION", productEdition);
                rs = stmt.executeQuery();
                if(rs.next()){
                    if(rs.getInt("CNT") > 0){
                        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
                                DataModel.getDefault().getCaption("CPR"), cprNum));
                    }
                }
            }
			
            // Both switches are looked up for CPR in their PatternedCodeTable. Zero-quantity
            // detail lines and zero-box lines are deleted first, so with both switches on a note
            // whose lines are all zero fails the empty check that follows. The empty check counts
            // CPN_DTL only; box lines do not count.
            boolean clearZeroDetailWhenConfirmed = BoolStr.getBoolean(new PatternedCodeTable(sysParameter.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"))
                    .get(new String[] { "CPR" }, null));
			
            boolean emptyDetailCheckWhenConfirmed = BoolStr.getBoolean(new PatternedCodeTable(sysParameter.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"))
                    .get(new String[] { "CPR" }, null));
            if(clearZeroDetailWhenConfirmed){
                stmt.prepare("DELETE FROM CPN_DTL WHERE CPN_NUM = :CPN_NUM AND QTY = 0");
                stmt.setString("CPN_NUM", cpnNum);
                stmt.executeUpdate();
				
                stmt.prepare("DELETE FROM CPN_BXI WHERE CPN_NUM = :CPN_NUM AND BOX = 0");
                stmt.setString("CPN_NUM", cpnNum);
                stmt.executeUpdate();
            }
			
            if(emptyDetailCheckWhenConfirmed){
                stmt.prepare("SELECT COUNT(*) AS CNT FROM CPN_DTL WHERE CPN_NUM = :CPN_NUM");
                stmt.setString("CPN_NUM", cpnNum);
                rs = stmt.executeQuery();
                int count = 0;
                if(rs.next()){
                    count = rs.getInt("CNT");
                }
                rs.close();
                if(count <= 0){
                    errorText.value = MessageFormat.format(DataModel
                            .getDefault().getSentence(
                                    "MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
                            .getDefault().getCaption("CPR"), cprNum);
                    throw new Exception(errorText.value);
                }
            }

            // The progress update is the real state guard: it changes nothing unless the CPN is at
            // PG and not cancelled.
            stmt
                    .prepare("UPDATE CPN SET PROGRESS = :NEW_PROGRESS"
                            + " WHERE CPN_NUM = :CPN_NUM"
                            + " AND PROGRESS = :PROGRESS"
                            + " AND CANCELLED = :CANCELLED");
            stmt.setString("CPN_NUM", cpnNum);
            stmt.setString("PROGRESS", "PG");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "CN");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
                        .getDefault().getCaption("CPR"), cprNum));
            }

            // Fiscal units: the vender side takes FSCL_UNIT_ID from the delivery warehouse, or
            // from the vender's company record when no warehouse is set; the vendee side takes it
            // from the receiving warehouse, or from the vendee record keyed {vendee, vender}. A
            // null field leaves that unit null, and a failed lookup aborts the confirm.
            BigDecimal vdrFsclUnitId = null;
            BigDecimal vdeFsclUnitId = null;

            VariantHolder rec = new VariantHolder();
            // One holder serves all lookups; each result is read from record 0 right after its
            // get.
            rec.value = new RecordSet();

            WarehouseHome warehouseHome = WaiterFactory
                    .getWaiter(WarehouseHome.class);

            if (delivWarehId != null) {
                if (!warehouseHome.get(delivWarehId, rec, errorText)) {
                    throw new Exception(errorText.value);
                } else {
                    if (!((RecordSet) rec.value).getRecord(0).getField(
                            "FSCL_UNIT_ID").isNull())
                        vdrFsclUnitId = ((RecordSet) rec.value).getRecord(0)
                                .getField("FSCL_UNIT_ID").getNumber();
                }
            } else {
                if (!WaiterFactory.getWaiter(CompanyHome.class)
                        .get(venderId, rec, errorText)) {
                    throw new Exception(errorText.value);
                } else {
                    if (!((RecordSet) rec.value).getRecord(0).getField(
                            "FSCL_UNIT_ID").isNull())
                        vdrFsclUnitId = ((RecordSet) rec.value).getRecord(0)
                                .getField("FSCL_UNIT_ID").getNumber();
                }
            }

            if (rcvWarehId != null) {
                if (!warehouseHome.get(rcvWarehId, rec, errorText)) {
                    throw new Exception(errorText.value);
                } else {
                    if (!((RecordSet) rec.value).getRecord(0).getField(
                            "FSCL_UNIT_ID").isNull())
                        vdeFsclUnitId = ((RecordSet) rec.value).getRecord(0)
                                .getField("FSCL_UNIT_ID").getNumber();
                }
            } else {
                if (!WaiterFactory.getWaiter(VendeeHome.class)
                        .get(new Object[] { vendeeId, venderId }, rec,
                                errorText)) {
                    throw new Exception(errorText.value);
                } else {
                    if (!((RecordSet) rec.value).getRecord(0).getField(
                            "FSCL_UNIT_ID").isNull())
                        vdeFsclUnitId = ((RecordSet) rec.value).getRecord(0)
                                .getField("FSCL_UNIT_ID").getNumber();
                }
            }

            // Both fiscal units are written together, possibly as NULL; redo clears them again.
            stmt
                    .prepare("UPDATE CPN SET VDR_FSCL_UNIT_ID = :VDR_FSCL_UNIT_ID,"
                            + " VDE_FSCL_UNIT_ID = :VDE_FSCL_UNIT_ID"
                            + " WHERE CPN_NUM = :CPN_NUM ");
            stmt.setString("CPN_NUM", cpnNum);
            stmt.setBigDecimal("VDR_FSCL_UNIT_ID", vdrFsclUnitId);
            stmt.setBigDecimal("VDE_FSCL_UNIT_ID", vdeFsclUnitId);
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel
                        .getDefault().getCaption("CPR"), cprNum));
            }

            if (bxiEnabled) {
                // Runs only with BXI enabled, passing CPN_NUM as the shared key, BOX for the box
                // table and QTY for the detail table; any exception it throws aborts the confirm.
                DocumentChecker.checkBxiAgainstDetail(TxUnit.getConnection(),
                        "CPN_BXI", "CPN_DTL", new String[] { "CPN_NUM" },
                        new Object[] { cpnNum }, new String[] { "BOX" },
                        new String[] { "QTY" });
            }

            // When CPE auto generation is on and no vendee note exists yet, the vendee side is
            // asked to generate one from this CPN, acting as the vendee with a temporary passkey;
            // passkey and OWNER_ID are restored in finally.
            if ((!cpeGen) && autoGen) {
                boolean hasPasskey = userPaHome.hasPasskey();
                try {
                    userPaHome.grantPasskey();
                    WaiterFactory.getSession().getContext().registerTopic(
                            "OWNER_ID", vendeeId);
                    if (!WaiterFactory
                            .getWaiter(VendeeComplimentaryNoteHome.class)
                            .confirmCandidate(cpnNum, new VariantHolder(), errorText))
                        throw new IllogicException(errorText.value);
                } finally {
                    if (!hasPasskey)
                        userPaHome.revokePasskey();
                    WaiterFactory.getSession().getContext().registerTopic(
                            "OWNER_ID", unitId);
                }
            }

            // The broadcast goes from the owner unit to the vendee with the CPR number, and the
            // last argument encodes the key as UNIT_ID=...;CPR_NUM=....
            WaiterFactory.getWaiter(SysMessageHome.class)
                    .broadcast("VENDER_COMPLIMENTARY_NOTE_CONFIRMED", unitId,
                            vendeeId, new Object[] { cprNum }, "UNIT_ID="
                                    + unitId + ";CPR_NUM=" + cprNum);

            if (resultRecord == null)
                return true;
            // The reload goes through WaiterFactory rather than calling get on this instance.
            return WaiterFactory
                    .getWaiter(VenderComplimentaryNoteHome.class).get(key,
                    resultRecord, errorText);
        } catch (Exception e) {
            ExceptionFormat.format(e, errorText);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Reverses confirm: moves a CN note back to PG and clears both fiscal units that confirm
     * stored. It checks suspension and the REDO privilege first and sends nothing to the vendee
     * side. The reload into objsHolder happens only when a holder is given.
     */
    public boolean redo(Object keys, VariantHolder<Object> objsHolder,
                        VariantHolder<String> messageHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) keys)[0];
            String cprNum = (String) ((Object[]) keys)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt.prepare(
                    "UPDATE CPR SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CPR_NUM = :CPR_NUM AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);
            stmt.setString("SUSPENDED", "F");

            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("CPR"), cprNum));
            }

            // The row is read without testing next(); the guard above has already shown the CPR
            // exists, and the inner join needs its CPN.
            stmt.prepare(
                    "SELECT A.CPN_NUM, B.CPE_AUTO_GEN, B.CPE_GEN, B.VENDEE_ID, C.CPE_NUM, B.DELIV_WAREH_ID FROM ((CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))LEFT OUTER JOIN CPE C ON (B.CPN_NUM = C.CPN_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);

            ResultSet rs = stmt.executeQuery();

            rs.next();

            String cpnNum = rs.getString("CPN_NUM");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");

            rs.close();

            String vendeeDocPrivilegeField =
                    WaiterFactory.getWaiter(SysParameterHome.class).getValue(
                    "SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

            // REDO privilege, same four modes as add.
            if (vendeeDocPrivilegeField.equals("VENDEE")) {
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_REDO",
                                            vendeeId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else if (vendeeDocPrivilegeField.equals("WAREHOUSE")) {
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_REDO",
                                            delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else if (vendeeDocPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_REDO",
                                            vendeeId, messageHolder) ||
                    !sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_REDO",
                                            delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else {
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_REDO",
                                            vendeeId, messageHolder) &&
                    !sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_REDO",
                                            delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }

            // Guarded transition: only an uncancelled CPN at CN changes, so a note still at PG or
            // already checked (CK, RK) cannot be redone.
            stmt.prepare(
                    "UPDATE CPN SET PROGRESS = :NEW_PROGRESS, VDR_FSCL_UNIT_ID = NULL, VDE_FSCL_UNIT_ID = NULL WHERE CPN_NUM = :CPN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            stmt.setString("CPN_NUM", cpnNum);
            stmt.setString("PROGRESS", "CN");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "PG");

            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                        DataModel.getDefault().getCaption("CPR"), cprNum));
            }

            return objsHolder == null
                         ? true
                         :
                         WaiterFactory.getWaiter(VenderComplimentaryNoteHome.class).
                         get(keys, objsHolder, messageHolder);
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Checks a note: records the checker and time on CPR, moves the CPN from CN or EK to CK or RK,
     * and registers what the checked note commits: pending stock at the delivery location, demand,
     * boxes in state CM and, at CK, the goods delivery task. When a vendee note exists the vendee
     * side is told through venderChecked. It broadcasts VENDER_COMPLIMENTARY_NOTE_CHECKED and
     * optionally reloads the note; uncheck undoes these steps.
     */
    public boolean check(Object keys, VariantHolder<Object> objsHolder,
                         VariantHolder<String> messageHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) keys)[0];
            String cprNum = (String) ((Object[]) keys)[1];

            SysInformationHome sysInformationHome = WaiterFactory.getWaiter(SysInformationHome.class);
            Date now = sysInformationHome.now();

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // The checker update doubles as the suspension guard; it writes the session user and
            // server time before the state is known, and a later failure rolls it back.
            stmt.prepare(
                    "UPDATE CPR SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND CPR_NUM = :CPR_NUM AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);
            stmt.setString("SUSPENDED", "F");
            stmt.setBigDecimal("CHKR_ID",
                               (BigDecimal) WaiterFactory.getSession().
                               getContext().getTopic(
                    "USER_ID"));
            stmt.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));

            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                        DataModel.getDefault().getCaption("CPR"), cprNum));
            }

            stmt.prepare(
                    "SELECT A.CPN_NUM, B.VENDEE_ID, B.CPE_GEN, B.PROGRESS, B.VENDER_ID, B.BXI_ENABLED, B.DELIV_WAREH_ID FROM (CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);

            ResultSet rs = stmt.executeQuery();

            rs.next();

            String cpnNum = rs.getString("CPN_NUM");
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            boolean cpeGen = BoolStr.getBoolean(rs.getString("CPE_GEN"));
            boolean bxiEnabled = BoolStr.getBoolean(rs.getString(
                    "BXI_ENABLED"));
            String docProgress = rs.getString("PROGRESS");
            BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");

            rs.close();

            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
            String vendeeDocPrivilegeField = sysParameterHome.getValue(
                    "SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

            // CHECK privilege, same four modes as add.
            if (vendeeDocPrivilegeField.equals("VENDEE")) {
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_CHECK",
                                            vendeeId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else if (vendeeDocPrivilegeField.equals("WAREHOUSE")) {
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_CHECK",
                                            delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else if (vendeeDocPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_CHECK",
                                            vendeeId, messageHolder) ||
                    !sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_CHECK",
                                            delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else {
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_CHECK",
                                            vendeeId, messageHolder) &&
                    !sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_CHECK",
                                            delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }

            String tgProgress;
            String tgEffective;

            // Target state: from CN with a vendee note, RK and not effective; from CN without one,
            // CK and effective; from EK, CK and effective. For example CPE_GEN T at CN gives RK,
            // while a note at EK whose CPR_AUTO_CHK is set is checked again through vendeeChecked
            // and reaches CK.
            if (docProgress.equals("CN")) {
                if (cpeGen) {
                    tgProgress = "RK";
                    tgEffective = "F";
                } else {
                    tgProgress = "CK";

                    tgEffective = "T";
                }
            } else {
                tgProgress = "CK";

                tgEffective = "T";
            }

            stmt.prepare(
                    "UPDATE CPN SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE CPN_NUM = :CPN_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
            stmt.setString("CPN_NUM", cpnNum);
            stmt.setString("PROGRESS", tgProgress);
            stmt.setString("PROG_1", "CN");
            stmt.setString("PROG_2", "EK");
            stmt.setString("CANCELLED", "F");
            stmt.setString("EFFECTIVE", tgEffective);
            // If the CPN is not in "CN" or "EK", or is cancelled, no row changes and the check
            // fails.
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                        DataModel.getDefault().getCaption("CPR"), cprNum));
            }

            // Holding type: DOC_STOCK_TYPE_HOLDING is a PatternedCodeTable looked up for CPR; only
            // the value CM is kept, and anything else, an empty parameter included, becomes BK.
            // For example an entry giving CM holds stock as CM, while one giving XX falls back to
            // BK.
            String tgStockProgress = null;
            String docTypeHolding = sysParameterHome.
                              getValue("DOC_STOCK_TYPE_HOLDING");
            if (docTypeHolding.length() > 0)
                tgStockProgress = new PatternedCodeTable(docTypeHolding).get(new String[] {"CPR"},
                                                                             null);

            if (tgStockProgress == null || !tgStockProgress.equals("CM")) {
                tgStockProgress = "BK";
            }

            RecordSet r = new RecordSet();

            // With BXI enabled the commitment comes from box lines, with BOX renamed QTY so both
            // waiters read a QTY column; otherwise from detail lines. The same record set feeds
            // both pending stock and demand.
            if (bxiEnabled) {
                stmt.prepare(
                                "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM CPN_BXI A INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.CPN_NUM = :CPN_NUM");
                stmt.setString("CPN_NUM", cpnNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), r);

                // The location is the delivery warehouse or, when none is set, the vender unit;
                // cancelNote, uncheck and deliver release at the same place.
                if (!WaiterFactory.getWaiter(AssortedStockHome.class).
                    registerPending((delivWarehId == null ? venderId : delivWarehId),
                                    tgStockProgress, "CPR", unitId, cprNum, r,
                                    false, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }

                if (!WaiterFactory.getWaiter(DemandBxiHome.class).register(unitId,
                        "CPR", cprNum, r, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else {
                stmt.prepare(
                        "SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((CPN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.CPN_NUM = :CPN_NUM  ");
                stmt.setString("CPN_NUM", cpnNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), r);

                if (!WaiterFactory.getWaiter(StockHome.class).
                    registerPending((delivWarehId == null ? venderId : delivWarehId),
                                    tgStockProgress, "CPR", unitId, cprNum, r,
                                    false, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }

                if (!WaiterFactory.getWaiter(DemandHome.class).register(unitId,
                        "CPR", cprNum, r, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }

            // Boxes of this document are reattached in CM; unattachByDoc in uncheck, deliver and
            // cancelNote undoes this.
            if (!WaiterFactory.getWaiter(BoxHome.class).reattachByDoc("CPR",
                    unitId, cprNum, null, "CM", messageHolder)) {
                throw new Exception(messageHolder.value);
            }


            // Only CK creates the delivery task here; at RK it is registered later by
            // vendeeChecked once progress is CK.
            if (tgProgress.equals("CK")) {
                registerDelivery(keys, (Boolean) null);
            }

            // The vendee note is informed while acting as the vendee under a temporary passkey;
            // passkey and OWNER_ID are restored in finally as in the other vendee calls.
            if (cpeGen) {
                boolean venderPaIgnored = sysUserPaHome.hasPasskey();

                // Act as the vendee while notifying its complimentary note
                try {
                    sysUserPaHome.grantPasskey();

                    WaiterFactory.getSession().getContext().registerTopic(
                            "OWNER_ID", vendeeId);

                    if (!WaiterFactory.getWaiter(VendeeComplimentaryNoteHome.
                            class).venderChecked(cpnNum, messageHolder)) {
                        throw new Exception(messageHolder.value);
                    }
                } finally {
                    if (!venderPaIgnored) {
                        sysUserPaHome.revokePasskey();
                    }

                    WaiterFactory.getSession().getContext().registerTopic(
                            "OWNER_ID", unitId);
                }
            }

            // Sent after all registrations, so a failure in any of them stops the message through
            // the rollback path.
            WaiterFactory.getWaiter(SysMessageHome.class).
                    broadcast("VENDER_COMPLIMENTARY_NOTE_CHECKED", unitId,
                              vendeeId, new Object[] {cprNum},
                              "UNIT_ID=" + unitId + ";CPR_NUM=" + cprNum);

            return objsHolder == null
                         ? true
                         :
                         WaiterFactory.getWaiter(VenderComplimentaryNoteHome.
                            class).get(keys, objsHolder, messageHolder);
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Undoes check: clears checker and time, moves RK or CK back to CN, or to EK when a vendee
     * note exists and the note was CK, releases pending stock of both holding types, demand and CM
     * boxes, informs the vendee side, removes the delivery task and writes an audit entry. A note
     * past CK, at DG or DD, fails the guarded update.
     */
    public boolean uncheck(Object keys, VariantHolder<Object> objsHolder,
                           VariantHolder<String> messageHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) keys)[0];
            String cprNum = (String) ((Object[]) keys)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt.prepare(
                    "UPDATE CPR SET CHKR_ID = NULL, CHK_TIME = NULL  WHERE UNIT_ID = :UNIT_ID AND CPR_NUM = :CPR_NUM AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);
            stmt.setString("SUSPENDED", "F");

            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                        DataModel.getDefault().getCaption("CPR"), cprNum));
            }

            stmt.prepare(
                    "SELECT A.CPN_NUM, B.VENDEE_ID, B.CPE_GEN, B.PROGRESS, B.VENDER_ID, B.BXI_ENABLED, B.DELIV_WAREH_ID FROM (CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);

            ResultSet rs = stmt.executeQuery();

            rs.next();

            String cpnNum = rs.getString("CPN_NUM");
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            boolean cpeGen = BoolStr.getBoolean(rs.getString("CPE_GEN"));
            boolean bxiEnabled = BoolStr.getBoolean(rs.getString(
                    "BXI_ENABLED"));
            String docProgress = rs.getString("PROGRESS");
            BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");

            rs.close();

            String vendeeDocPrivilegeField =
                    WaiterFactory.getWaiter(SysParameterHome.class).getValue(
                    "SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

            // UNCHECK privilege, same four modes as add.
            if (vendeeDocPrivilegeField.equals("VENDEE")) {
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_UNCHECK",
                                            vendeeId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else if (vendeeDocPrivilegeField.equals("WAREHOUSE")) {
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_UNCHECK",
                                            delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else if (vendeeDocPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_UNCHECK",
                                            vendeeId, messageHolder) ||
                    !sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_UNCHECK",
                                            delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else {
                if (!sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_UNCHECK",
                                            vendeeId, messageHolder) &&
                    !sysUserPaHome.validate(null,
                                            "VENDER_COMPLIMENTARY_NOTE_UNCHECK",
                                            delivWarehId, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }

            String tgProgress;

            // Example: CPE_GEN T and progress CK gives EK, so the vendee's own check stays
            // recorded; CPE_GEN T at RK, or any note without a vendee note, returns to CN.
            if (cpeGen && docProgress.equals("CK")) {
                tgProgress = "EK";
            } else {
                tgProgress = "CN";
            }


            // EFFECTIVE is always reset to F; check set it to T only when moving to CK.
            stmt.prepare(
                    "UPDATE CPN SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE CPN_NUM = :CPN_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
            stmt.setString("CPN_NUM", cpnNum);
            stmt.setString("PROGRESS", tgProgress);
            stmt.setString("EFFECTIVE", "F");
            stmt.setString("PROG_1", "RK");
            stmt.setString("PROG_2", "CK");
            stmt.setString("CANCELLED", "F");

            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.
                        getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                        DataModel.getDefault().getCaption("CPR"), cprNum));
            }

            // Release uses "BK;CM" so it matches whichever holding type check registered with.
            if (bxiEnabled) {
                if (!WaiterFactory.getWaiter(AssortedStockHome.class).
                    deregisterPending((delivWarehId == null ? venderId : delivWarehId),
                                      "BK;CM", "CPR", unitId, cprNum,
                                      messageHolder)) {
                    throw new Exception(messageHolder.value);
                }

                if (!WaiterFactory.getWaiter(DemandBxiHome.class).deregister(unitId,
                        "CPR", cprNum, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else {
                if (!WaiterFactory.getWaiter(StockHome.class).
                    deregisterPending((delivWarehId == null ? venderId : delivWarehId),
                                      "BK;CM", "CPR", unitId, cprNum,
                                      messageHolder)) {
                    throw new Exception(messageHolder.value);
                }

                if (!WaiterFactory.getWaiter(DemandHome.class).deregister(unitId,
                        "CPR", cprNum, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }

            // Boxes leave the CM state that check attached them in.
            if (!WaiterFactory.getWaiter(BoxHome.class).unattachByDoc("CPR",
                    unitId, cprNum, null, "CM", messageHolder)) {
                throw new Exception(messageHolder.value);
            }



            if (cpeGen) {
                boolean venderPaIgnored = sysUserPaHome.hasPasskey();

                // Act as the vendee while notifying its complimentary note
                try {
                    sysUserPaHome.grantPasskey();

                    WaiterFactory.getSession().getContext().registerTopic(
                            "OWNER_ID", vendeeId);

                    if (!WaiterFactory.getWaiter(VendeeComplimentaryNoteHome.
                            class).venderUnchecked(cpnNum, messageHolder)) {
                        throw new IllogicException(messageHolder.value);
                    }
                } finally {
                    if (!venderPaIgnored) {
                        sysUserPaHome.revokePasskey();
                    }

                    WaiterFactory.getSession().getContext().registerTopic(
                            "OWNER_ID", unitId);
                }
            }

            // The delivery task is removed after the vendee side has been told, inside the same
            // transaction.
            deregisterDelivery(keys);

            // The audit entry records the session owner code and the CPR number.
            Object[] auParams = new Object[] {
                                WaiterFactory.getSession().getContext().getTopic(
                                        "OWNER_CODE"), cprNum};

            WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
                    "VENDER_COMPLIMENTARY_NOTE_UNCHECK", auParams);

            return objsHolder == null
                         ? true
                         :
                         WaiterFactory.getWaiter(VenderComplimentaryNoteHome.
                            class).get(keys, objsHolder, messageHolder);
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Starts delivery: after the suspension guard it moves the CPN from CK to DG and removes the
     * goods delivery task that check registered. No privilege check is made here. Failures format
     * the message, mark rollback and return false.
     */
    public boolean startDeliver(Object key, VariantHolder<String> msg) {
        try {
            /* Get Key */
            Object[] realKey = (Object[]) key;
            BigDecimal unitId = (BigDecimal) realKey[0];
            String cprNum = (String) realKey[1];

            /* Get DB Connection */
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            /* Check State */
            ns.prepare("UPDATE CPR SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CPR_NUM = :CPR_NUM AND SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("CPR_NUM", cprNum);
            ns.setString("SUSPENDED", "F");
            int count = ns.executeUpdate();
            if (count == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat
                                .format(
                                        DataModel
                                                .getDefault()
                                                .getSentence(
                                                        "MSG_DOC_CAN_NOT_START_DELIVER"),
                                        DataModel.getDefault().getCaption("CPR"),
                                        cprNum));
            }

            /* Get CPN_NUM */
            ns
                    .prepare("SELECT CPN_NUM FROM CPR WHERE UNIT_ID = :UNIT_ID AND CPR_NUM = :CPR_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("CPR_NUM", cprNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            String cpnNum = rs.getString("CPN_NUM");
            rs.close();

            /* Update State */
            ns.prepare("UPDATE CPN SET PROGRESS = :NEW_PROGRESS WHERE CPN_NUM = :CPN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED ");
            ns.setString("CPN_NUM", cpnNum);
            ns.setString("NEW_PROGRESS", "DG");
            ns.setString("PROGRESS", "CK");
            ns.setString("CANCELLED", "F");
            count = ns.executeUpdate();
            if (count == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat
                                .format(
                                        DataModel
                                                .getDefault()
                                                .getSentence(
                                                        "MSG_DOC_CAN_NOT_START_DELIVER"),
                                        DataModel.getDefault().getCaption("CPR"),
                                        cprNum));
            }

            // The task is removed after the progress change, so a failure here also undoes the
            // move to DG.
            deregisterDelivery(key);

            /* Return Successed */
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);

            /* Rollback Transaction */
            TxUnit.setRollback();

            /* Return Failed */
            return false;
        }
    }

    /**
     * Inverse of startDeliver: moves the CPN from DG back to CK and registers the delivery task
     * again, with AUTO_EXEC taken from false instead of left unset as check does.
     */
    public boolean stopDeliver(Object key, VariantHolder<String> msg) {
        try {
            /* Get Key */
            Object[] realKey = (Object[]) key;
            BigDecimal unitId = (BigDecimal) realKey[0];
            String cprNum = (String) realKey[1];

            /* Get DB Connection */
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            /* Check State */
            ns.prepare("UPDATE CPR SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CPR_NUM = :CPR_NUM AND SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("CPR_NUM", cprNum);
            ns.setString("SUSPENDED", "F");
            int count = ns.executeUpdate();
            if (count == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat
                                .format(
                                        DataModel
                                                .getDefault()
                                                .getSentence(
                                                        "MSG_DOC_CAN_NOT_STOP_DELIVER"),
                                        DataModel.getDefault().getCaption("CPR"),
                                        cprNum));
            }

            /* Get CPN_NUM */
            ns
                    .prepare("SELECT CPN_NUM FROM CPR WHERE UNIT_ID = :UNIT_ID AND CPR_NUM = :CPR_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("CPR_NUM", cprNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            String cpnNum = rs.getString("CPN_NUM");
            rs.close();

            /* Update State */
            ns.prepare("UPDATE CPN SET PROGRESS = :NEW_PROGRESS WHERE CPN_NUM = :CPN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED ");
            ns.setString("CPN_NUM", cpnNum);
            ns.setString("NEW_PROGRESS", "CK");
            ns.setString("PROGRESS", "DG");
            ns.setString("CANCELLED", "F");
            count = ns.executeUpdate();
            if (count == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat
                                .format(
                                        DataModel
                                                .getDefault()
                                                .getSentence(
                                                        "MSG_DOC_CAN_NOT_STOP_DELIVER"),
                                        DataModel.getDefault().getCaption("CPR"),
                                        cprNum));
            }

            // Registration comes after the state change, so a refused task also rolls back the
            // return to CK.
            registerDelivery(key, false);

            /* Return Successed */
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);

            /* Rollback Transaction */
            TxUnit.setRollback();

            /* Return Failed */
            return false;
        }
    }

    /**
     * Records a delivery. data holds two record sets: delivered detail lines and delivered box
     * lines. After the guard it moves the CPN from DG to DD, writes delivered quantities and
     * values into CPN_DTL, and CPN_BXI when BXI is enabled, updates delivery totals, releases
     * pending stock, registers the undelivered difference as demand and detaches boxes. Then
     * either the vendee side is told through venderDelivered, or received figures are set equal to
     * delivered ones. It ends with a VENDER_COMPLIMENTARY_NOTE_DELIVERED broadcast.
     */
    public boolean deliver(Object key, Object data, VariantHolder<String> msg) {
        try {
            /* Get Key */
            Object[] realKey = (Object[]) key;
            BigDecimal unitId = (BigDecimal) realKey[0];
            String cprNum = (String) realKey[1];

            /* Get DB Connection */
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            /* Check State */
            ns.prepare("UPDATE CPR SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CPR_NUM = :CPR_NUM AND SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("CPR_NUM", cprNum);
            ns.setString("SUSPENDED", "F");
            int count = ns.executeUpdate();
            if (count == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat
                                .format(
                                        DataModel
                                                .getDefault()
                                                .getSentence(
                                                        "MSG_DOC_CAN_NOT_DELIVER"),
                                        DataModel.getDefault().getCaption("CPR"),
                                        cprNum));
            }

            /* Get Current Information */
            ns
                    .prepare("SELECT A.CPN_NUM, B.VENDER_ID, B.VENDEE_ID, B.CPE_GEN, B.PROGRESS, B.BXI_ENABLED, B.DELIV_WAREH_ID "
                            + "FROM (CPR A "
                            + "INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))"
                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("CPR_NUM", cprNum);
            ResultSet rs = ns.executeQuery();
            rs.next();
            String cpnNum = rs.getString("CPN_NUM");
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            boolean cpeGen = BoolStr.getBoolean(rs.getString("CPE_GEN"));
            boolean bxiEnabled = BoolStr
                    .getBoolean(rs.getString("BXI_ENABLED"));
            BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
            // Without a delivery warehouse the vender unit is the stock location, as in check.
            if (delivWarehId == null) {
                delivWarehId = venderId;
            }
            rs.close();

            /* Update State */
            ns.prepare("UPDATE CPN SET PROGRESS = :NEW_PROGRESS WHERE CPN_NUM = :CPN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED ");
            ns.setString("CPN_NUM", cpnNum);
            ns.setString("NEW_PROGRESS", "DD");
            ns.setString("PROGRESS", "DG");
            ns.setString("CANCELLED", "F");
            count = ns.executeUpdate();
            if (count == 0) {
                throw new com.jalratro.econnect.util.IllogicException(
                        MessageFormat
                                .format(
                                        DataModel
                                                .getDefault()
                                                .getSentence(
                                                        "MSG_DOC_CAN_NOT_DELIVER"),
                                        DataModel.getDefault().getCaption("CPR"),
                                        cprNum));
            }

            /* Is Global Edition Enabled */
            SysParameterHome parameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            String productGlobalEdition = parameterHome
                    .getValue("PRODUCT_GLOBAL_EDITION");
            // True only when PRODUCT_GLOBAL_EDITION is non-empty and DOC_GLOBAL_EDITION_ENABLED
            // enables CPR; the adapter below reads it to decide whether a delivered product with
            // no line on the note may be added.
            boolean isGlobalEditionEnabled = productGlobalEdition.length() > 0
                    ? BoolStr
                            .getBoolean(new PatternedCodeTable(
                                    parameterHome
                                            .getValue("DOC_GLOBAL_EDITION_ENABLED")).get(
                                    new String[] { "CPR" },
                                    null))
                    : false;

            /* Initialize */
            RecordSet detailRecordSet = ((RecordSet[]) data)[0];
            RecordSet bxiRecordSet = ((RecordSet[]) data)[1];

            /* Helper */
            ResolveHelper helper = new ResolveHelper();
            // rename is the same map object later assigned to helper.map, so the puts and clear()
            // calls below change what the helper uses.
            HashMap rename = new HashMap();
            helper.db = TxUnit.getConnection();
            // The helper is bound to CPN_DTL with CPN_NUM as the foreign key; later the same
            // helper is switched to CPN_BXI and keeps this key.
            helper.table = "CPN_DTL";
            HashMap key_fields = new HashMap();
            key_fields.put("CPN_NUM", cpnNum);
            helper.foreignKeyValues = key_fields;

            /* Fill In */
            HashMap init_fields = new HashMap();

            // Listener the helper calls before it inserts a new CPN_DTL record. The insert is
            // accepted only when the global edition is enabled and the note already has a
            // global-edition line with the same product class, color and spec; the new line then
            // takes that line's prices and starts with zero QTY, VAL, TAX and MKV. Every other
            // case throws MSG_DOC_IS_NOT_SPL_ENABLED wrapped in DataException.
            class _1DetailAdapter extends ResolveAdapter {
                /**
                 * The field named CPN_DTL is the statement that reads the delivered product's
                 * class, color and spec from PRODUCT; it is prepared once in the constructor.
                 */
                NamedStatement CPN_DTL = new NamedStatement(TxUnit
                        .getConnection());

                ResultSet PRODUCT;
                
                /**
                 * Global-edition lines of this note, loaded on the first insert and reused for the
                 * rest of the delivery.
                 */
                RecordSet RS_CPN_DTL = null;

                BigDecimal PROD_CLS_ID = null;
                
                BigDecimal COLOR_ID = null;
                
                BigDecimal SPEC_ID = null;

                public _1DetailAdapter() throws Exception {
                    CPN_DTL.prepare("SELECT PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION FROM PRODUCT WHERE PROD_ID = :PROD_ID");
                }

                public boolean beforeInsert(Record record)
                        throws com.jalratro.econnect.dataformat.DataException {
                    try {
                        if (isGlobalEditionEnabled) {
                            CPN_DTL.setBigDecimal("PROD_ID", record.getField("PROD_ID").getNumber());
                            PRODUCT = CPN_DTL.executeQuery();
                            if (PRODUCT.next()) {
                                PROD_CLS_ID = PRODUCT.getBigDecimal("PROD_CLS_ID");
                                COLOR_ID = PRODUCT.getBigDecimal("COLOR_ID");
                                SPEC_ID = PRODUCT.getBigDecimal("SPEC_ID");
                            }
                            else {
                                // An unknown product leaves all three keys null, so the locate
                                // below searches for a line with null class, color and spec.
                                PROD_CLS_ID = null;
                                COLOR_ID = null;
                                SPEC_ID = null;
                            }
                            PRODUCT.close();
                            
                            if (RS_CPN_DTL == null) {
                                NamedStatement NS_CPN_DTL = new NamedStatement(TxUnit
                                        .getConnection());
                                NS_CPN_DTL.prepare("SELECT B.PROD_CLS_ID, B.COLOR_ID, B.SPEC_ID, A.UNIT_PRICE, A.DISC_RATE, A.FNL_PRICE, A.TAX_RATE, A.MK_UNIT_PRICE FROM CPN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) WHERE A.CPN_NUM = :CPN_NUM AND B.EDITION = :EDITION");
                                NS_CPN_DTL.setString("CPN_NUM", cpnNum);
                                NS_CPN_DTL.setString("EDITION", productGlobalEdition);
                                ResultSet resultSet = NS_CPN_DTL.executeQuery();
                                RS_CPN_DTL = new RecordSet();
                                RecordSetHelper.loadFromResultSet(resultSet, RS_CPN_DTL);
                                NS_CPN_DTL.close();
                            }
                            
                            // Searches from record 0 for the first line whose class, color and
                            // spec equal the product's; a negative index means no line matched.
                            int index = RS_CPN_DTL.locate(
                                    0, 
                                    new String[] {
                                            "PROD_CLS_ID",
                                            "COLOR_ID",
                                            "SPEC_ID"
                                    }, 
                                    new Object[] {
                                            PROD_CLS_ID,
                                            COLOR_ID,
                                            SPEC_ID
                                    },
                                    0
                            );
                            
                            if (index >= 0) {
                                // The prices come from the matched line and reach the helper
                                // through init_fields, the map assigned to helper.initValues
                                // below.
                                Record rec = RS_CPN_DTL.getRecord(index);
            
                                /* Populate Values Of Columns Cannot Be Input */
                                init_fields.put("UNIT_PRICE", rec.getField("UNIT_PRICE").getNumber());
                                init_fields.put("DISC_RATE", rec.getField("DISC_RATE").getNumber());
                                init_fields.put("FNL_PRICE", rec.getField("FNL_PRICE").getNumber());
                                init_fields.put("TAX_RATE", rec.getField("TAX_RATE").getNumber());
                                init_fields.put("MK_UNIT_PRICE", rec.getField("MK_UNIT_PRICE").getNumber());
                                init_fields.put("VAL", BigDecimal.ZERO);
                                init_fields.put("QTY", BigDecimal.ZERO);
                                init_fields.put("TAX", BigDecimal.ZERO);
                                init_fields.put("MKV", BigDecimal.ZERO);
                                
                                return false;
                            }
                        }
                        
                        // Reached when the global edition is off or no matching line exists.
                        throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_IS_NOT_SPL_ENABLED"), DataModel.getDefault().getCaption("CPR"), cprNum));
                    }
                    catch (Exception throwable) {
                        // Any failure, the one thrown just above included, is rethrown as
                        // DataException carrying only the message text.
                        throw new DataException(throwable.getMessage());
                    }
                }
            }

            // The adapter is built before fillIn so its PRODUCT statement is prepared once for all
            // inserts.
            helper.listener = new _1DetailAdapter();

            helper.initValues = init_fields;
            helper.map = rename;

            /* Get Quantity */
            rename.put("DELIV_QTY", "QTY");

            rename.put("DELIV_VAL", "VAL");

            // Incoming QTY and VAL are written to DELIV_QTY and DELIV_VAL of this CPN's lines; the
            // map is cleared at once so the aggregate below works on the real column names.
            helper.fillIn(detailRecordSet, new String[] { "QTY", "VAL" }, null);
            rename.clear();

            /* Get Summary Value */
            helper.aggregate(new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(0,
                            "DELIV_QTY", "TTL_DELIV_QTY"),
                    new ResolveHelper.Aggregate(0,
                            "DELIV_VAL", "TTL_DELIV_VAL") }, "CPN");

            // Box lines are filled and their delivered boxes totalled only when BXI is enabled.
            if (bxiEnabled) {
                /* Helper */
                helper.table = "CPN_BXI";

                /* Fill In */
                rename.put("DELIV_BOX", "QTY");
                helper.fillIn(bxiRecordSet, new String[] { "QTY" }, null);
                rename.clear();

                /* Get Summary Value */
                helper.aggregate(new ResolveHelper.Aggregate[] { new ResolveHelper.Aggregate(
                        0, "DELIV_BOX", "TTL_DELIV_BOX") }, "CPN");
            }

            /* Deregister Pending */
            if (bxiEnabled) {
                // A delivered note holds no stock any more: pending entries of both holding types
                // are released at the delivery location.
                AssortedStockHome assortedStockHome = WaiterFactory
                        .getWaiter(AssortedStockHome.class);
                if (!assortedStockHome.deregisterPending(delivWarehId, "BK;CM", "CPR", unitId, cprNum, msg)) {
                    throw new Exception(msg.value);
                }
            } else {
                StockHome stockHome = WaiterFactory
                        .getWaiter(StockHome.class);
                if (!stockHome.deregisterPending(delivWarehId, "BK;CM", "CPR", unitId, cprNum, msg)) {
                    throw new Exception(msg.value);
                }
            }

            /* Register Demand */
            RecordSet rs_demand = new RecordSet();
            // Demand is registered as delivered minus planned, a null delivery counting as zero,
            // and only for lines where they differ. For example QTY 10 with DELIV_QTY 7 gives -3,
            // a line never delivered gives -10, and a line delivered in full is skipped.
            if (bxiEnabled) {
                ns
                        .prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) - BOX AS QTY "
                                + "FROM CPN_BXI "
                                + "WHERE CPN_NUM = :CPN_NUM AND ($IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) - BOX) <> 0");
                ns.setString("CPN_NUM", cpnNum);
                rs = ns.executeQuery();
                RecordSetHelper.loadFromResultSet(rs, rs_demand);
                DemandBxiHome demandBxiHome = WaiterFactory
                        .getWaiter(DemandBxiHome.class);
                if (!demandBxiHome.register(unitId, "CPR", cprNum, rs_demand, msg)) {
                    throw new Exception(msg.value);
                }
            } else {
                ns
                        .prepare("SELECT A.PROD_ID, $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - A.QTY AS QTY "
                                + "FROM CPN_DTL A "
                                + "WHERE A.CPN_NUM = :CPN_NUM AND ($IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) - A.QTY) <> 0");
                ns.setString("CPN_NUM", cpnNum);
                rs = ns.executeQuery();
                RecordSetHelper.loadFromResultSet(rs, rs_demand);
                DemandHome demandHome = WaiterFactory
                        .getWaiter(DemandHome.class);
                if (!demandHome.register(unitId, "CPR", cprNum, rs_demand, msg)) {
                    throw new Exception(msg.value);
                }
            }

            /* Unattach Boxes From Document */
            BoxHome boxHome = WaiterFactory
                    .getWaiter(BoxHome.class);
            // Boxes attached in CM at check are detached now that the goods are out.
            if (!boxHome.unattachByDoc("CPR", unitId, cprNum, null, "CM", msg)) {
                throw new Exception(msg.value);
            }

            /* Deliver Vendee Complimentary Note */
            if (cpeGen) {
                // With a vendee note, the delivered data is passed to the vendee side under its
                // OWNER_ID; passkey and owner are restored in finally.
                SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
                boolean hasPasskey = sysUserPaHome.hasPasskey();
                try {
                    sysUserPaHome.grantPasskey();
                    /* Set Key */
                    WaiterFactory.getSession().getContext().registerTopic(
                            "OWNER_ID", vendeeId);

                    VendeeComplimentaryNoteHome vendeeComplimentaryNoteHome = WaiterFactory
                    .getWaiter(VendeeComplimentaryNoteHome.class);
                    if (!vendeeComplimentaryNoteHome.venderDelivered(
                            cpnNum,
                            data,
                            msg)) {
                        throw new Exception(msg.value);
                    }
                }
                finally {
					if (!hasPasskey)
						sysUserPaHome.revokePasskey();
					/* Set Key */
	                WaiterFactory.getSession().getContext().registerTopic(
	                        "OWNER_ID", unitId);
				}
            } else {
                // Without a vendee note, received figures on lines, box lines and header totals
                // are copied from the delivered ones in this transaction.
                ns
                        .prepare("UPDATE CPN_DTL SET RCV_QTY = DELIV_QTY,RCV_VAL = DELIV_VAL WHERE CPN_NUM = :CPN_NUM");
                ns.setString("CPN_NUM", cpnNum);
                ns.executeUpdate();

                ns
                        .prepare("UPDATE CPN_BXI SET RCV_BOX = DELIV_BOX WHERE CPN_NUM = :CPN_NUM");
                ns.setString("CPN_NUM", cpnNum);
                ns.executeUpdate();

                ns
                        .prepare("UPDATE CPN SET TTL_RCV_QTY = TTL_DELIV_QTY,TTL_RCV_VAL = TTL_DELIV_VAL,TTL_RCV_BOX = TTL_DELIV_BOX WHERE CPN_NUM = :CPN_NUM");
                ns.setString("CPN_NUM", cpnNum);
                ns.executeUpdate();
            }
            
            SysMessageHome messageHome = WaiterFactory.getWaiter(SysMessageHome.class);
            // Broadcast only after every step succeeded, from the owner unit to the vendee.
            messageHome.broadcast("VENDER_COMPLIMENTARY_NOTE_DELIVERED", unitId, vendeeId, new Object[] {cprNum}, "UNIT_ID=" + unitId + ";CPR_NUM=" + cprNum);

            /* Return Successed */
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);

            /* Rollback Transaction */
            TxUnit.setRollback();

            /* Return Failed */
            return false;
        }
    }

    /**
     * Undoes deliver: moves the CPN from DD back to DG, rewrites delivered figures from records,
     * re-registers pending stock for the planned quantities and demand for the undelivered
     * remainder, reattaches boxes, then either tells the vendee side through
     * venderReverseDelivered or copies delivered figures into received ones again. No broadcast or
     * audit is made.
     */
    public boolean reverseDeliver(
        Object args, Object records, VariantHolder<String> error) {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])args)[0];
            String cprNum = (String)((Object[])args)[1];

            NamedStatement stmt =
                new NamedStatement(TxUnit.getConnection());

            stmt.prepare(
                "UPDATE CPR " +
                "SET SUSPENDED = SUSPENDED " +
                "WHERE " +
                "UNIT_ID = :UNIT_ID AND " +
                "CPR_NUM = :CPR_NUM AND " +
                "SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);
            stmt.setString("SUSPENDED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(
                    MessageFormat.format(
                        DataModel.getDefault().getSentence(
                            "MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
                        new Object[] {
                            DataModel.getDefault().getCaption("CPR"),
                            cprNum}));
            }

            stmt.prepare(
                "SELECT A.CPN_NUM, B.VENDER_ID, B.VENDEE_ID, " +
                "B.CPE_GEN, B.PROGRESS, B.BXI_ENABLED, " +
                "B.DELIV_WAREH_ID " +
                "FROM (CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))" +
                "WHERE " +
                "A.UNIT_ID = :UNIT_ID AND " +
                "A.CPR_NUM = :CPR_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);
            ResultSet cpnHead = stmt.executeQuery();

            cpnHead.next();

            String cpnNum = cpnHead.getString("CPN_NUM");
            BigDecimal venderId = cpnHead.getBigDecimal("VENDER_ID");
            BigDecimal vendeeId = cpnHead.getBigDecimal("VENDEE_ID");
            boolean cpeGen = BoolStr.getBoolean(cpnHead.getString("CPE_GEN"));
            boolean bxiEnabled =
                BoolStr.getBoolean(cpnHead.getString("BXI_ENABLED"));
            BigDecimal delivWarehId = cpnHead.getBigDecimal("DELIV_WAREH_ID");
            if (delivWarehId == null) {
                delivWarehId = venderId;
            }
            cpnHead.close();

            // With a vendee note the reversal also requires that no detail line has a non-zero
            // RCV_QTY, so once any receipt is recorded the update changes nothing and the call
            // fails; a NULL RCV_QTY does not block. Without a vendee note the extra condition is
            // omitted.
            stmt.prepare(
                new StringBuilder()
                    .append("UPDATE CPN ")
                    .append("SET PROGRESS = :NEW_PROGRESS ")
                    .append("WHERE ")
                    .append("CPN_NUM = :CPN_NUM AND ")
                    .append("PROGRESS = :PROGRESS AND ")
                    .append("CANCELLED = :CANCELLED ")
                    .append(
                        cpeGen ?
                            "AND NOT EXISTS(SELECT 1 FROM CPN_DTL A " +
                            "WHERE A.CPN_NUM = CPN.CPN_NUM AND " +
                            "A.RCV_QTY <> 0)" :
                            "")
                    .toString());
            stmt.setString("CPN_NUM", cpnNum);
            stmt.setString("NEW_PROGRESS", "DG");
            stmt.setString("PROGRESS", "DD");
            stmt.setString("CANCELLED", "F");
            // Zero rows also covers a CPN not at DD or one already cancelled.
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(
                    MessageFormat.format(
                        DataModel.getDefault().getSentence(
                            "MSG_DOC_CAN_NOT_REVERSE_DELIVER"),
                        new Object[] {
                            DataModel.getDefault().getCaption("CPR"),
                            cprNum}));
            }

            // records holds the corrected detail and box record sets at index 0 and 1, the same
            // form deliver receives.
            RecordSet cpnDtlRecords = ((RecordSet[])records)[0];
            RecordSet cpnBxiRecords = ((RecordSet[])records)[1];

            ResolveHelper h = new ResolveHelper();
            HashMap map = new HashMap();

            h.db = TxUnit.getConnection();
            h.table = "CPN_DTL";
            HashMap fk = new HashMap();
            fk.put("CPN_NUM", cpnNum);
            h.foreignKeyValues = fk;
            h.map = map;

            // Same renaming as deliver: incoming QTY and VAL land in DELIV_QTY and DELIV_VAL
            // before the delivery totals are recomputed.
            map.put("DELIV_QTY", "QTY");
            map.put("DELIV_VAL", "VAL");
            h.fillIn(
                cpnDtlRecords,
                new String[] {"QTY", "VAL"},
                null);
            map.clear();
            h.aggregate(
                new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(
                        0, "DELIV_QTY", "TTL_DELIV_QTY"),
                    new ResolveHelper.Aggregate(
                        0, "DELIV_VAL", "TTL_DELIV_VAL")},
                "CPN");

            if (bxiEnabled) {
                h.table = "CPN_BXI";
	
                map.put("DELIV_BOX", "QTY");
                h.fillIn(
                    cpnBxiRecords,
                    new String[] {"QTY"},
                    null);
                map.clear();
                h.aggregate(
                    new ResolveHelper.Aggregate[] {
                        new ResolveHelper.Aggregate(
                            0, "DELIV_BOX", "TTL_DELIV_BOX")},
                    "CPN");
            }

            SysParameterHome sysParaHome =
                WaiterFactory.getWaiter(
                    SysParameterHome.class);

            // Holding type resolved exactly as in check, so the re-registered stock matches what
            // uncheck and cancelNote release.
            String stkType = null;
            String docStkTypeHolding =
                sysParaHome.getValue("DOC_STOCK_TYPE_HOLDING");
            if (docStkTypeHolding.length() > 0) {
                stkType =
                    new PatternedCodeTable(docStkTypeHolding).get(
                        new String[] {"CPR"}, null);
            }
            if (stkType == null || !stkType.equals("CM")) {
                stkType = "BK";
            }

            // Pending stock uses the full planned quantity, BOX or QTY, as check did, not the
            // remainder.
            RecordSet cprPtd = new RecordSet();

            if (bxiEnabled) {
                stmt.prepare(
                    "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, " +
                    "A.COLOR_ID, A.EDITION, A.EGN_STR, " +
                    "A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY " +
                    "FROM CPN_BXI A INNER JOIN PROD_CLS B " +
                    "ON(A.PROD_CLS_ID = B.PROD_CLS_ID) " +
                    "WHERE A.CPN_NUM = :CPN_NUM");
                stmt.setString("CPN_NUM", cpnNum);
                RecordSetHelper.loadFromResultSet(
                    stmt.executeQuery(), cprPtd);

                AssortedStockHome assortedStockHome =
                    WaiterFactory.getWaiter(
                        AssortedStockHome.class);
                if (!assortedStockHome.registerPending(
                    delivWarehId, stkType, "CPR", unitId, cprNum, cprPtd,
                    false, error)) {
                    throw new Exception(error.value);
                }
            }
            else {
                stmt.prepare(
                    "SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY " +
                    "FROM ((CPN_DTL A INNER JOIN PRODUCT B " +
                    "ON (A.PROD_ID = B.PROD_ID)) " +
                    "INNER JOIN PROD_CLS C " +
                    "ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                    "WHERE A.CPN_NUM = :CPN_NUM  ");
                stmt.setString("CPN_NUM", cpnNum);
                RecordSetHelper.loadFromResultSet(
                    stmt.executeQuery(), cprPtd);

                StockHome stockHome =
                    WaiterFactory.getWaiter(
                        StockHome.class);
                if (!stockHome.registerPending(
                    delivWarehId, stkType, "CPR", unitId, cprNum, cprPtd,
                    false, error)) {
                    throw new Exception(error.value);
                }
            }

            // Demand is planned minus delivered, the opposite sign of deliver: QTY 10 with
            // DELIV_QTY 7 gives 3. Lines with no remainder are skipped.
            if (bxiEnabled) {
                stmt.prepare(
                    "SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, " +
                    "SAT_ID, UNIT_QTY, BOX - $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX) " +
                        "AS QTY " +
                    "FROM CPN_BXI " +
                    "WHERE " +
                    "CPN_NUM = :CPN_NUM AND " +
                    "(BOX - $IIF$(DELIV_BOX IS NULL, 0, DELIV_BOX)) <> 0");
                stmt.setString("CPN_NUM", cpnNum);
                RecordSetHelper.loadFromResultSet(
                    stmt.executeQuery(), cprPtd);

                DemandBxiHome demandBxiHome =
                    WaiterFactory.getWaiter(
                        DemandBxiHome.class);
                if (!demandBxiHome.register(
                        unitId, "CPR", cprNum, cprPtd, error)) {
                    throw new Exception(error.value);
                }
            }
            else {
                stmt.prepare(
                    "SELECT A.PROD_ID, A.QTY " +
                        "- $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY) " +
                        "AS QTY "+
                    "FROM CPN_DTL A " +
                    "WHERE " +
                    "A.CPN_NUM = :CPN_NUM AND " +
                    "(A.QTY - $IIF$(A.DELIV_QTY IS NULL, 0, A.DELIV_QTY)) <> 0");
                stmt.setString("CPN_NUM", cpnNum);
                RecordSetHelper.loadFromResultSet(
                    stmt.executeQuery(), cprPtd);

                DemandHome demandHome =
                    WaiterFactory.getWaiter(
                        DemandHome.class);
                if (!demandHome.register(
                        unitId, "CPR", cprNum, cprPtd, error)) {
                    throw new Exception(error.value);
                }
            }

            // Boxes return to the CM state they had before delivery.
            BoxHome boxHome = WaiterFactory.getWaiter(BoxHome.class);
            if (!boxHome.reattachByDoc(
                    "CPR", unitId, cprNum, null, "CM", error)) {
                throw new Exception(error.value);
            }

            if (cpeGen) {
                // Reverse the vendee side note, acting as the vendee owner
                SysUserPaHome sysUserPaHome =
                    WaiterFactory.getWaiter(SysUserPaHome.class);
                // Passkey and OWNER_ID are restored in finally, as in the other vendee calls.
                boolean hadPasskey = sysUserPaHome.hasPasskey();
                try {
                    sysUserPaHome.grantPasskey();
                    WaiterFactory.getSession().
                        getContext().registerTopic("OWNER_ID", vendeeId);
                    VendeeComplimentaryNoteHome vendeeComplimentaryNoteHome =
                        WaiterFactory.getWaiter(
                            VendeeComplimentaryNoteHome.class);
                    if (!vendeeComplimentaryNoteHome.venderReverseDelivered(
                            cpnNum, records, error)) {
                        throw new Exception(error.value);
                    }
                }
                finally {
                    if (!hadPasskey) {
                        sysUserPaHome.revokePasskey();
                    }
                    WaiterFactory.getSession().
                        getContext().registerTopic("OWNER_ID", unitId);
                }
            }
            else {
                // Received figures are reset to the restored delivered figures, so the two stay
                // equal when no vendee note exists.
                stmt.prepare(
                    "UPDATE CPN_DTL " +
                    "SET RCV_QTY = DELIV_QTY,RCV_VAL = DELIV_VAL " +
                    "WHERE CPN_NUM = :CPN_NUM");
                stmt.setString("CPN_NUM", cpnNum);
                stmt.executeUpdate();

                stmt.prepare(
                    "UPDATE CPN_BXI " +
                    "SET RCV_BOX = DELIV_BOX " +
                    "WHERE CPN_NUM = :CPN_NUM");
                stmt.setString("CPN_NUM", cpnNum);
                stmt.executeUpdate();
	
                stmt.prepare(
                    "UPDATE CPN " +
                    "SET " +
                        "TTL_RCV_QTY = TTL_DELIV_QTY," +
                        "TTL_RCV_VAL = TTL_DELIV_VAL," +
                        "TTL_RCV_BOX = TTL_DELIV_BOX " +
                    "WHERE CPN_NUM = :CPN_NUM");
                stmt.setString("CPN_NUM", cpnNum);
                stmt.executeUpdate();
            }

            return true;
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, error);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Suspends a note: flips CPR.SUSPENDED from F to T, which makes every guard requiring
     * SUSPENDED F fail afterwards, checks the SUSPEND privilege and requires the CPN to be
     * uncancelled and not finished, then suspends the goods delivery task, audits and optionally
     * reloads.
     */
    public boolean suspend(
        Object args, VariantHolder<Object> result, VariantHolder<String> error)
        throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])args)[0];
            String cprNum = (String)((Object[])args)[1];

            NamedStatement stmt =
                new NamedStatement(TxUnit.getConnection());

            stmt.prepare(
                "UPDATE CPR " +
                "SET SUSPENDED = :NEW_SUSPENDED " +
                "WHERE " +
                "UNIT_ID = :UNIT_ID AND " +
                "CPR_NUM = :CPR_NUM AND " +
                "SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);
            stmt.setString("SUSPENDED", "F");
            stmt.setString("NEW_SUSPENDED", "T");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(
                    MessageFormat.format(
                        DataModel.getDefault().getSentence(
                            "MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                        new Object[] {
                            DataModel.getDefault().getCaption("CPR"),
                            cprNum}));
            }

            // DELIV_UNIT_ID is the delivery warehouse's owner, defaulting to the note's unit, the
            // same unit registerDelivery registers the task with.
            stmt.prepare(
                "SELECT A.CPN_NUM, B.VENDEE_ID, " +
                    "B.DELIV_WAREH_ID, C.OWNER_ID AS DELIV_UNIT_ID " +
                "FROM ((CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) " +
                    "LEFT OUTER JOIN WAREH C ON (B.DELIV_WAREH_ID = C.WAREH_ID)) " +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);
            ResultSet cpnHead = stmt.executeQuery();

            cpnHead.next();

            String cpnNum = cpnHead.getString("CPN_NUM");
            BigDecimal vendeeId = cpnHead.getBigDecimal("VENDEE_ID");
            BigDecimal delivWarehId = cpnHead.getBigDecimal("DELIV_WAREH_ID");
            BigDecimal delivUnitId = cpnHead.getBigDecimal("DELIV_UNIT_ID");
            if (delivUnitId == null) {
                delivUnitId = unitId;
            }

            cpnHead.close();

            SysParameterHome sysParameterHome =
                WaiterFactory.getWaiter(
                    SysParameterHome.class);
            String salesDataPrivilegeField =
                sysParameterHome.getValue("SALES_DATA_PRIVILEGE_FIELD");

            SysUserPaHome sysUserPaHome =
                WaiterFactory.getWaiter(SysUserPaHome.class);
            // SUSPEND privilege, same four modes as add.
            if (salesDataPrivilegeField.equals("VENDEE")) {
                if (!sysUserPaHome.validate(
                        null, "VENDER_COMPLIMENTARY_NOTE_SUSPEND",
                        vendeeId,  error)) {
                    throw new Exception(error.value);
                }
            }
            else if (salesDataPrivilegeField.equals("WAREHOUSE")) {
                if (!sysUserPaHome.validate(
                        null, "VENDER_COMPLIMENTARY_NOTE_SUSPEND",
                        delivWarehId,  error)) {
                    throw new Exception(error.value);
                }
            }
            else if (salesDataPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!sysUserPaHome.validate(
                        null, "VENDER_COMPLIMENTARY_NOTE_SUSPEND",
                        vendeeId,  error) ||
                    !sysUserPaHome.validate(
                        null, "VENDER_COMPLIMENTARY_NOTE_SUSPEND",
                        delivWarehId,  error)) {
                    throw new Exception(error.value);
                }
            }
            else {
                if (!sysUserPaHome.validate(
                        null, "VENDER_COMPLIMENTARY_NOTE_SUSPEND",
                        vendeeId,  error) &&
                    !sysUserPaHome.validate(
                        null, "VENDER_COMPLIMENTARY_NOTE_SUSPEND",
                        delivWarehId,  error)) {
                    throw new Exception(error.value);
                }
            }

            // The finished state depends on VDE_INVD: with T the CPN must not be at RD, with F it
            // must not be at DD. For example a delivered note at DD without vendee invoicing
            // cannot be suspended, while one with vendee invoicing still can. The no-op SET only
            // tests the condition.
            stmt.prepare(
                "UPDATE CPN " +
                "SET PROGRESS = PROGRESS " +
                "WHERE " +
                "CPN_NUM = :CPN_NUM AND " +
                "CANCELLED = :CANCELLED AND " +
                "((VDE_INVD = :VDE_INVD1 AND PROGRESS <> :PROG1) OR " +
                "(VDE_INVD = :VDE_INVD2 AND PROGRESS <> :PROG2))");
            stmt.setString("CPN_NUM", cpnNum);
            stmt.setString("CANCELLED", "F");
            stmt.setString("VDE_INVD1", "T");
            stmt.setString("PROG1", "RD");
            stmt.setString("VDE_INVD2", "F");
            stmt.setString("PROG2", "DD");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(
                    MessageFormat.format(
                        DataModel.getDefault().getSentence(
                            "MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                        new Object[] {
                            DataModel.getDefault().getCaption("CPR"),
                            cprNum}));
            }

            // stmt is closed because no further query uses it.
            stmt.close();

            GoodsDeliveryTaskHome goodsDeliveryTaskHome =
                WaiterFactory.getWaiter(
                    GoodsDeliveryTaskHome.class);
            // The task is suspended under the same unit and document key registerDelivery used; a
            // refusal rolls back the SUSPENDED flag too.
            if (!goodsDeliveryTaskHome.suspend(
                    delivUnitId, "CPR", unitId, cprNum, null, error)) {
                throw new Exception(error.value);
            }

            Object[] logInfo = new Object[] {
                WaiterFactory.getSession().getContext().getTopic(
                    "OWNER_CODE"),
                cprNum
            };
            SysAuditHome sysAuditHome =
                WaiterFactory.getWaiter(SysAuditHome.class);
            sysAuditHome.audit(
                null, "VENDER_COMPLIMENTARY_NOTE_SUSPEND", logInfo);

                return result == null? true:
                    WaiterFactory.getWaiter(
                        VenderComplimentaryNoteHome.class).get(
                        args, result, error);
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, error);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Inverse of suspend: flips SUSPENDED from T back to F, checks the RESUME privilege and
     * resumes the goods delivery task. Unlike suspend it makes no CPN progress check.
     */
    public boolean resume(
        Object args, VariantHolder<Object> result, VariantHolder<String> error)
        throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])args)[0];
            String cprNum = (String)((Object[])args)[1];

            NamedStatement stmt =
                new NamedStatement(TxUnit.getConnection());

            stmt.prepare(
                "UPDATE CPR " +
                "SET SUSPENDED = :NEW_SUSPENDED " +
                "WHERE " +
                "UNIT_ID = :UNIT_ID AND " +
                "CPR_NUM = :CPR_NUM AND " +
                "SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);
            stmt.setString("SUSPENDED", "T");
            stmt.setString("NEW_SUSPENDED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(
                    MessageFormat.format(
                        DataModel.getDefault().getSentence(
                            "MSG_DOC_CAN_NOT_BE_RESUMED"),
                        new Object[] {
                            DataModel.getDefault().getCaption("CPR"),
                            cprNum}));
            }

            // Only the vendee, the warehouse and the task owner unit are needed; CPN progress is
            // not read.
            stmt.prepare(
                "SELECT B.VENDEE_ID, B.DELIV_WAREH_ID, C.OWNER_ID AS DELIV_UNIT_ID " +
                "FROM ((CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) " +
                    "LEFT OUTER JOIN WAREH C ON (B.DELIV_WAREH_ID = C.WAREH_ID)) " +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);
            ResultSet cpnHead = stmt.executeQuery();

            cpnHead.next();

            BigDecimal vendeeId = cpnHead.getBigDecimal("VENDEE_ID");
            BigDecimal delivWarehId = cpnHead.getBigDecimal("DELIV_WAREH_ID");
            BigDecimal delivUnitId = cpnHead.getBigDecimal("DELIV_UNIT_ID");
            if (delivUnitId == null) {
                delivUnitId = unitId;
            }

            cpnHead.close();
            stmt.close();

            SysParameterHome sysParameterHome =
                WaiterFactory.getWaiter(
                    SysParameterHome.class);
            String salesDataPrivilegeField =
                sysParameterHome.getValue("SALES_DATA_PRIVILEGE_FIELD");
            SysUserPaHome sysUserPaHome =
                WaiterFactory.getWaiter(SysUserPaHome.class);
            // RESUME privilege, same four modes as add.
            if (salesDataPrivilegeField.equals("VENDEE")) {
                if (!sysUserPaHome.validate(
                        null, "VENDER_COMPLIMENTARY_NOTE_RESUME",
                        vendeeId,  error)) {
                    throw new Exception(error.value);
                }
            }
            else if (salesDataPrivilegeField.equals("WAREHOUSE")) {
                if (!sysUserPaHome.validate(
                        null, "VENDER_COMPLIMENTARY_NOTE_RESUME",
                        delivWarehId,  error)) {
                    throw new Exception(error.value);
                }
            }
            else if (salesDataPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
                if (!sysUserPaHome.validate(
                        null, "VENDER_COMPLIMENTARY_NOTE_RESUME",
                        vendeeId,  error) ||
                    !sysUserPaHome.validate(
                        null, "VENDER_COMPLIMENTARY_NOTE_RESUME",
                        delivWarehId,  error)) {
                    throw new Exception(error.value);
                }
            }
            else {
                if (!sysUserPaHome.validate(
                        null, "VENDER_COMPLIMENTARY_NOTE_RESUME",
                        vendeeId,  error) &&
                    !sysUserPaHome.validate(
                        null, "VENDER_COMPLIMENTARY_NOTE_RESUME",
                        delivWarehId,  error)) {
                    throw new Exception(error.value);
                }
            }

            GoodsDeliveryTaskHome goodsDeliveryTaskHome =
                WaiterFactory.getWaiter(
                    GoodsDeliveryTaskHome.class);
            // Resumes the task under the same owner unit that suspend and registerDelivery used.
            if (!goodsDeliveryTaskHome.resume(
                    delivUnitId, "CPR", unitId, cprNum, error)) {
                throw new Exception(error.value);
            }

            Object[] logInfo = new Object[] {
                WaiterFactory.getSession().getContext().getTopic(
                    "OWNER_CODE"),
                cprNum
            };
            SysAuditHome sysAuditHome =
                WaiterFactory.getWaiter(SysAuditHome.class);
            sysAuditHome.audit(
                null, "VENDER_COMPLIMENTARY_NOTE_RESUME", logInfo);

                return result == null? true:
                    WaiterFactory.getWaiter(
                        VenderComplimentaryNoteHome.class).get(
                        args, result, error);
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, error);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Cancels a note at PG, CN, CK, EK or RK: marks the CPN cancelled and not effective, releases
     * stock, demand, boxes and delivery task through cancelNote, and tells the vendee side through
     * venderAbolished when a vendee note exists. Notes at DG or DD cannot be abolished. It audits
     * and optionally reloads.
     */
    public boolean abolish(Object key, VariantHolder<Object> value1,
                           VariantHolder<String> errCode) throws
        com.jalratro.econnect.session.RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
            String cprNum = (String) ( (Object[]) key)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare(
                "UPDATE CPR SET SUSPENDED = SUSPENDED " +
                "WHERE UNIT_ID = :UNIT_ID " +
                "AND CPR_NUM = :CPR_NUM " +
                "AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);
            stmt.setString("SUSPENDED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(java.text.MessageFormat.
                                           format(DataModel.getDefault().
                                                  getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                                                  DataModel.getDefault().getCaption("CPR"), cprNum));
            }
            stmt.prepare(
                "SELECT A.CPN_NUM, B.CPE_GEN, B.VENDEE_ID, B.DELIV_WAREH_ID, C.UNIT_ID, C.CPE_NUM FROM ((CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) LEFT OUTER JOIN CPE C ON (B.CPN_NUM = C.CPN_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND A.CPR_NUM = :CPR_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            String cpnNum = rs.getString("CPN_NUM");
            boolean _cpeGen = BoolStr.getBoolean(rs.getString("CPE_GEN"));
            BigDecimal _vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
            // The CPE key {CPE UNIT_ID, CPE_NUM} comes from the LEFT OUTER JOIN and is {null,
            // null} when no vendee note exists; it is only used when CPE_GEN is true.
            Object ikey = new Object[] {rs.getBigDecimal("UNIT_ID"), rs.getString("CPE_NUM")};
            rs.close();

            // Privilege check on the field named by SYS_PARAMETER.SALES_DATA_PRIVILEGE_FIELD
            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
            String salesDataPrivilegeField = sysParameterHome.getValue("SALES_DATA_PRIVILEGE_FIELD");

            SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            // ABOLISH privilege, same four modes as add, evaluated with the stored vendee and
            // warehouse.
            if(salesDataPrivilegeField.equals("VENDEE")) {
                if(!userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ABOLISH",
                                        _vendeeId, errCode)) {
                    throw new Exception(errCode.value);
                }
            }
            else if(salesDataPrivilegeField.equals("WAREHOUSE")) {
                if(!userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ABOLISH",
                                        delivWarehId, errCode)) {
                    throw new Exception(errCode.value);
                }
            }
            else if(salesDataPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
                if(!userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ABOLISH",
                                        _vendeeId, errCode) ||
                   !userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ABOLISH",
                                        delivWarehId, errCode)) {
                    throw new Exception(errCode.value);
                }
            }
            else { //default is "VENDEE OR WAREHOUSE"
                if(!userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ABOLISH",
                                        _vendeeId, errCode) &&
                   !userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ABOLISH",
                                        delivWarehId, errCode)) {
                    throw new Exception(errCode.value);
                }
            }

            // Cancellation is written before cancelNote runs, and all of it rolls back if
            // cancelNote or the vendee call fails.
            stmt.prepare(
                "UPDATE CPN SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE " +
                "WHERE CPN_NUM = :CPN_NUM " +
                "AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3, :PROG_4, :PROG_5) " +
                "AND CANCELLED = :CANCELLED"
                );
            stmt.setString("CPN_NUM", cpnNum);
            stmt.setString("PROG_1", "PG");
            stmt.setString("PROG_2", "CN");
            stmt.setString("PROG_3", "CK");
            stmt.setString("PROG_4", "EK");
            stmt.setString("PROG_5", "RK");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_CANCELLED", "T");
            stmt.setString("NEW_EFFECTIVE", "F");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(java.text.MessageFormat.
                                           format(DataModel.getDefault().
                                                  getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                                                  DataModel.getDefault().getCaption("CPR"), cprNum));
            }

            // cancelNote has already formatted errCode on failure; throwing routes the call
            // through the common catch.
            if (!cancelNote(key, errCode)) {
                throw new Exception(errCode.value);
            }

            // Notify the vendee side of the abolishment if its note was generated
            if (_cpeGen) {
                boolean passkeyGranted = userPaHome.hasPasskey();
                try {
                    userPaHome.grantPasskey();
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                        _vendeeId); // Change the topic

                    VendeeComplimentaryNoteHome vendeeComplimentaryNoteHome =
                        WaiterFactory.
                        getWaiter(VendeeComplimentaryNoteHome.class);
                    if (!vendeeComplimentaryNoteHome.
                        venderAbolished(ikey, errCode)) {
                        throw new Exception(errCode.value);
                    }
                } finally {
                    if (!passkeyGranted) {
                        userPaHome.revokePasskey();
                    }
                    WaiterFactory.getSession().getContext().registerTopic(
                        "OWNER_ID", unitId); // Revert the topic
                }
            }

            // Audit
            Object info[] = {WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), cprNum};
            SysAuditHome sysAuditHome = WaiterFactory.getWaiter(
                SysAuditHome.class);
            sysAuditHome.audit(null, "VENDER_COMPLIMENTARY_NOTE_ABOLISH", info);

            return value1 == null ? true : WaiterFactory.getWaiter(VenderComplimentaryNoteHome.class).get(key,
                value1, errCode);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errCode);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Lists CPN headers that the current unit, as vender, could turn into a CPR: vender invoiced,
     * no CPR yet, at CN and not cancelled, limited by the VIEW privilege. Results fill the
     * caller's record set ordered by CPN_NUM, with the client filter in inst applied through
     * ProvideHelper.
     */
    public boolean listCandidate(Object inst,
                                 com.jalratro.econnect.dataformat.VariantHolder<Object>
                                 value1,
                                 com.jalratro.econnect.dataformat.VariantHolder<String>
                                 errCode) throws
        com.jalratro.econnect.session.RemoteException {
        try {
            RecordSet rs = (RecordSet) value1.value;
            java.util.HashMap fieldMap = new java.util.HashMap();
            fieldMap.put("CPN_NUM", "A.CPN_NUM");
            fieldMap.put("DOC_DATE", "A.DOC_DATE");
            fieldMap.put("VENDEE_ID", "A.VENDEE_ID");
            fieldMap.put("VENDEE_NUM", "B1.UNIT_NUM");
            fieldMap.put("VENDEE_NAME", "B.UNIT_NAME");
            fieldMap.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
            fieldMap.put("RCV_WAREH_NUM", "C.UNIT_NUM ");
            fieldMap.put("RCV_WAREH_NAME", "D.UNIT_NAME");
            fieldMap.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
            fieldMap.put("DELIV_WAREH_NUM", "E.UNIT_NUM");
            fieldMap.put("DELIV_WAREH_NAME", "F.UNIT_NAME");
            fieldMap.put("TTL_QTY", "A.TTL_QTY");
            fieldMap.put("TTL_BOX", "A.TTL_BOX");
            fieldMap.put("TTL_VAL", "A.TTL_VAL");
            fieldMap.put("REMARKS", "A.REMARKS");

            // CPN is the driving table, so a candidate appears even though no CPR row exists; the
            // SELECT aliases match the fieldMap keys.
            String initSql =
                "SELECT A.CPN_NUM, A.DOC_DATE, A.VENDEE_ID, B1.UNIT_NUM AS VENDEE_NUM, B.UNIT_NAME AS VENDEE_NAME, A.RCV_WAREH_ID, C.UNIT_NUM AS RCV_WAREH_NUM, D.UNIT_NAME AS RCV_WAREH_NAME, A.DELIV_WAREH_ID, E.UNIT_NUM AS DELIV_WAREH_NUM, F.UNIT_NAME AS DELIV_WAREH_NAME, A.TTL_QTY, A.TTL_BOX, A.TTL_VAL, A.REMARKS FROM ((((((((CPN A " +
                " LEFT OUTER JOIN SYS_UNIT_OWNER B1 ON (A.VENDER_ID = B1.OWNER_ID AND A.VENDEE_ID = B1.UNIT_ID))" +
                " LEFT OUTER JOIN SYS_UNIT B ON (A.VENDEE_ID = B.UNIT_ID))" +
                " LEFT OUTER JOIN WAREH G ON (A.RCV_WAREH_ID = G.WAREH_ID))" +
                " LEFT OUTER JOIN SYS_UNIT_OWNER C ON (G.OWNER_ID = C.OWNER_ID AND G.WAREH_ID = C.UNIT_ID))" +
                " LEFT OUTER JOIN SYS_UNIT D ON (A.RCV_WAREH_ID = D.UNIT_ID))" +
                " LEFT OUTER JOIN WAREH H ON (A.DELIV_WAREH_ID = H.WAREH_ID))" +
                " LEFT OUTER JOIN SYS_UNIT_OWNER E ON (H.OWNER_ID = E.OWNER_ID AND H.WAREH_ID = E.UNIT_ID))" +
                " LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_WAREH_ID = F.UNIT_ID))";

            String postSql =
                "A.CPN_NUM";

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            String whereSql = "";

            /* data privilege field */
            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
            String salesDataPrivilegeField = sysParameterHome.getValue("SALES_DATA_PRIVILEGE_FIELD");

            StringBuffer buf = new StringBuffer();
            SysUserPaHome userPaHome = WaiterFactory.getWaiter(
                SysUserPaHome.class);
            VariantHolder grantedAny = new VariantHolder();
            VariantHolder grantedUnitIds = new VariantHolder();
            if (!userPaHome.examine(null, "VENDER_COMPLIMENTARY_NOTE_VIEW", grantedAny,
                                    grantedUnitIds, errCode)) {
                throw new Exception(errCode.value);
            }
            // Restricted users get a clause ending in " AND" so it joins the fixed conditions.
            // With field WAREHOUSE and ids 5 and 8 the WHERE becomes "(A.DELIV_WAREH_ID IN (5,8))
            // AND A.VENDER_ID = :VENDER_ID AND ..."; unrestricted users get the fixed conditions
            // alone.
            if (!( (Boolean) grantedAny.value).booleanValue()) {
                BigDecimal[] unitIds = (BigDecimal[]) grantedUnitIds.value;
                if (buf.length() > 0) {
                    buf.append(" AND ");
                }
                StringBuffer unit_id = new StringBuffer();
                for (int i = 0; i < unitIds.length; i++) {
                    if (i > 0) {
                        unit_id.append(",");
                    }
                    unit_id.append(unitIds[i]);
                }
                buf.append("(");
                if(salesDataPrivilegeField.equals("VENDEE")) {
                    buf.append("A.VENDEE_ID IN (");
                    buf.append(unit_id + ")");
                }
                else if(salesDataPrivilegeField.equals("WAREHOUSE")) {
                    buf.append("A.DELIV_WAREH_ID IN (");
                    buf.append(unit_id + ")");
                }
                else if(salesDataPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
                    buf.append("A.VENDEE_ID IN (");
                    buf.append(unit_id + ") ");
                    buf.append("AND A.DELIV_WAREH_ID IN (");
                    buf.append(unit_id + ")");
                }
                else { //default is "VENDEE OR WAREHOUSE"
                    buf.append("A.VENDEE_ID IN (");
                    buf.append(unit_id + ") ");
                    buf.append("OR A.DELIV_WAREH_ID IN (");
                    buf.append(unit_id + ")");
                }
                buf.append(")");
                buf.append(" AND");
            }

            whereSql +=
                buf.toString() +
                " A.VENDER_ID = :VENDER_ID AND " +
                "A.VDR_INVD = :VDR_INVD AND " +
                "A.CPR_GEN = :CPR_GEN AND " +
                "A.PROGRESS = :PROGRESS AND " +
                "A.CANCELLED = :CANCELLED";

            ProvideHelper.composeSql(stmt, initSql, whereSql, "", "", postSql, inst, fieldMap);
            // VENDER_ID binds to the session OWNER_ID, so only CPNs where the current unit is the
            // vender are candidates.
            stmt.setBigDecimal("VENDER_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
            stmt.setString("VDR_INVD", "T");
            stmt.setString("CPR_GEN", "F");
            stmt.setString("PROGRESS", "CN");
            stmt.setString("CANCELLED", "F");

            ResultSet rset = stmt.executeQuery();
            RecordSetHelper.loadFromResultSet(rset, rs);

            return true;

        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, errCode);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Generates the CPR for a candidate CPN named by its CPN_NUM. Setting CPR_GEN from F to T
     * under the CN and VDR_INVD conditions claims the CPN, so a second call on the same CPN fails.
     * It then reads vender, vendee, warehouse and the CPR_TYPE mapped from CPN_TYPE, checks the
     * ADD privilege, picks a number and inserts a minimal CPR row. value1 receives the new key
     * {vender, number}.
     */
    public boolean confirmCandidate(Object key,
                                    com.jalratro.econnect.dataformat.VariantHolder<Object> value1,
                                    com.jalratro.econnect.dataformat.VariantHolder<String> errCode) throws
        com.jalratro.econnect.session.RemoteException {
        try {
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            String cpnNum = (String) key;
            stmt.prepare(
                "UPDATE CPN SET CPR_GEN = :NEW_CPR_GEN " +
                "WHERE CPN_NUM = :CPN_NUM AND " +
                "PROGRESS = :PROGRESS AND " +
                "VDR_INVD = :VDR_INVD AND " +
                "CPR_GEN = :CPR_GEN");
            stmt.setString("NEW_CPR_GEN", "T");
            stmt.setString("CPN_NUM", cpnNum);
            stmt.setString("PROGRESS", "CN");
            stmt.setString("VDR_INVD", "T");
            stmt.setString("CPR_GEN", "F");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(java.text.MessageFormat.
                                           format(DataModel.getDefault().
                                                  getSentence("MSG_DOC_GENERATING_FAILED"),
                                                  DataModel.getDefault().getCaption("CPN"), cpnNum,
                                                  DataModel.getDefault().getCaption("CPR")));
            }
            stmt.prepare(
                "SELECT A.VENDEE_ID, A.VENDER_ID, A.DELIV_WAREH_ID, B.CPR_TYPE FROM CPN A LEFT OUTER JOIN CPR_TYPE B ON (A.CPN_TYPE = B.CPN_TYPE) WHERE CPN_NUM = :CPN_NUM");
            stmt.setString("CPN_NUM", cpnNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            BigDecimal vender_id = rs.getBigDecimal("VENDER_ID");
            BigDecimal vendee_id = rs.getBigDecimal("VENDEE_ID");
            BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
            String cpr_type = rs.getString("CPR_TYPE");
            rs.close();
            // A missing CPR_TYPE mapping or vender means no CPR can be built; the exception undoes
            // the CPR_GEN claim through rollback.
            if (vender_id == null || cpr_type == null) {
                throw new IllogicException(java.text.MessageFormat.
                                           format(DataModel.getDefault().
                                                  getSentence("MSG_DOC_GENERATING_FAILED"),
                                                  DataModel.getDefault().getCaption("CPN"), cpnNum,
                                                  DataModel.getDefault().getCaption("CPR")));
            }

            // Privilege check on the field named by SYS_PARAMETER.SALES_DATA_PRIVILEGE_FIELD
            SysParameterHome sysParameterHome = WaiterFactory.getWaiter(SysParameterHome.class);
            String salesDataPrivilegeField = sysParameterHome.getValue("SALES_DATA_PRIVILEGE_FIELD");

            SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            // Creating a CPR this way needs the ADD privilege, in the same four modes as add.
            if(salesDataPrivilegeField.equals("VENDEE")) {
                if(!userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ADD",
                                        vendee_id, errCode)) {
                    throw new Exception(errCode.value);
                }
            }
            else if(salesDataPrivilegeField.equals("WAREHOUSE")) {
                if(!userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ADD",
                                        delivWarehId, errCode)) {
                    throw new Exception(errCode.value);
                }
            }
            else if(salesDataPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
                if(!userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ADD",
                                        vendee_id, errCode) ||
                   !userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ADD",
                                        delivWarehId, errCode)) {
                    throw new Exception(errCode.value);
                }
            }
            else { //default is "VENDEE OR WAREHOUSE"
                if(!userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ADD",
                                        vendee_id, errCode) &&
                   !userPaHome.validate(null,
                                        "VENDER_COMPLIMENTARY_NOTE_ADD",
                                        delivWarehId, errCode)) {
                    throw new Exception(errCode.value);
                }
            }

            String refNum = "";

            SysRefNumberHome refNumberHome = WaiterFactory.getWaiter(SysRefNumberHome.class);

            // Unique numbering reuses CPN_NUM as CPR_NUM; otherwise the vender's own CPR_NUM
            // sequence is used, the same rule as add.
            if (BoolStr.getBoolean(sysParameterHome.getValue(
                "PS_DOCUMENT_UNIQUED_NUMBERED"))) {
                refNum = cpnNum;
            }
            else {
                refNum = (String) refNumberHome.fetch("CPR_NUM", vender_id, 1);
            }

            value1.value = new Object[] {vender_id, refNum};
            // Only keys, type and SUSPENDED F are inserted; the header data stays in the shared
            // CPN.
            stmt.prepare(
                "INSERT INTO CPR (UNIT_ID, CPR_NUM, CPN_NUM, CPR_TYPE, SUSPENDED) " +
                "VALUES (:UNIT_ID, :CPR_NUM, :CPN_NUM, :CPR_TYPE, :SUSPENDED)");
            stmt.setBigDecimal("UNIT_ID", vender_id);
            stmt.setString("CPR_NUM", refNum);
            stmt.setString("CPN_NUM", cpnNum);
            stmt.setString("CPR_TYPE", cpr_type);
            stmt.setString("SUSPENDED", "F");
            stmt.executeUpdate();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errCode);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Document type code; the same string is passed as the document type to every stock, demand,
     * box and delivery call in this class.
     */
    public String getPeerType() throws
        com.jalratro.econnect.session.RemoteException {
        return "CPR";
    }

    /**
     * Maps a CPR key to the key of the matching vendee note: reads the CPR's CPN_NUM and asks
     * VendeeComplimentaryNoteHome to resolve it. Any failure, a missing row included, returns
     * null.
     */
    public Object getPeerKey(Object pkey) throws
        com.jalratro.econnect.session.RemoteException {
        try {
            Object peerKey = null;
            BigDecimal unitId = (BigDecimal) ( (Object[]) pkey)[0];
            String cprNum = (String) ( (Object[]) pkey)[1];
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare(
                "SELECT CPN_NUM FROM CPR WHERE UNIT_ID = :UNIT_ID AND CPR_NUM = :CPR_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPR_NUM", cprNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            String cpnNum = rs.getString("CPN_NUM");
            rs.close();

            VendeeComplimentaryNoteHome waiter = WaiterFactory.getWaiter(
                VendeeComplimentaryNoteHome.class);
            peerKey = waiter.getKeyByInnerId(cpnNum);

            return peerKey;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reverse lookup from CPN_NUM to the CPR key {UNIT_ID, CPR_NUM}; only the first matching row
     * is used, and null is returned when none matches or on any error.
     */
    public Object getKeyByInnerId(Object innerId) throws
        com.jalratro.econnect.session.RemoteException {
        try {
            String cpnNum = (String) innerId;
            Object[] key = null;
            ResultSet rset;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare("SELECT UNIT_ID,CPR_NUM FROM CPR WHERE CPN_NUM = :CPN_NUM");
            stmt.setString("CPN_NUM", cpnNum);
            rset = stmt.executeQuery();
            if (rset.next()) {
                BigDecimal unitId = rset.getBigDecimal("UNIT_ID");
                String cprNum = rset.getString("CPR_NUM");
                key = new Object[] {unitId, cprNum};
            }
            rset.close();
            stmt.close();
            return key;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reaction to the vendee side checking its note, keyed by CPN_NUM. At CK the delivery task is
     * registered; at EK the note is checked automatically when CPR_AUTO_CHK is true, otherwise
     * VENDER_COMPLIMENTARY_NOTE_VENDEE_CHECKED is broadcast so the check can be done by hand.
     * Other progress values take no action. Errors go to errCode and false is returned.
     */
    public boolean vendeeChecked(Object key,
                                 VariantHolder<String> errCode) {
        try {
            String cpnNum = (String) key;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare(
                "SELECT B.UNIT_ID, B.CPR_NUM, A.VENDEE_ID, A.CPR_AUTO_CHK, A.PROGRESS FROM " +
                "(CPN A INNER JOIN CPR B ON (A.CPN_NUM = B.CPN_NUM))" +
                "WHERE A.CPN_NUM = :CPN_NUM");
            stmt.setString("CPN_NUM", cpnNum);
            ResultSet rset = stmt.executeQuery();
            rset.next();
            boolean cprAutoCheck = BoolStr.getBoolean(rset.getString("CPR_AUTO_CHK"));
            String prg = rset.getString("PROGRESS");
            BigDecimal unitId = rset.getBigDecimal("UNIT_ID");
            String cprNum = rset.getString("CPR_NUM");
            BigDecimal vendeeId = rset.getBigDecimal("VENDEE_ID");
            rset.close();

            Object[] pkey = {unitId, cprNum};
            if (prg.equals("CK")) {
                registerDelivery(pkey, null);
            }
            else if (prg.equals("EK")) {
                if (cprAutoCheck) {
                    VenderComplimentaryNoteHome waiter =
                        WaiterFactory.getWaiter(VenderComplimentaryNoteHome.class);
                    // The call goes through the waiter so check runs as a full public operation;
                    // check moves EK to CK and registers the delivery task itself, so no second
                    // registration happens here.
                    if (!waiter.check(pkey, null, errCode)) {
                        throw new Exception(errCode.value);
                    }
                }
                else {
                    SysMessageHome waiter =
                        WaiterFactory.getWaiter(SysMessageHome.class);
                    // The message goes from the owner unit to the vendee with the same key
                    // encoding as the other broadcasts.
                    waiter.broadcast("VENDER_COMPLIMENTARY_NOTE_VENDEE_CHECKED",
                                     unitId,
                                     vendeeId,
                                     new Object[] {cprNum},
                                     "UNIT_ID=" + unitId + ";CPR_NUM=" + cprNum);
                }
            }
            return true;
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, errCode);
            return false;
        }
    }

    /**
     * <Method>vendeeUnchecked</Method>
     *
     * <Description>供应商商务客户综合开票单送反审批</Description>
     *
     * @param key
     *   String 综合开票单内码（CPN_NUM）
     * @param errorMessage
     * @return Boolean
     *   True if unchecked successfully; otherwise False and error occurred
     */
    public boolean vendeeUnchecked(Object key, VariantHolder<String> errorMessage) {    
        // When CPR_AUTO_CHK is on and the note is at RK, the vender check is undone through the
        // waiter's uncheck; otherwise only the delivery task is removed. The strings below are
        // column names spliced into the SQL.
        try {
            Connection con = TxUnit.getConnection();
            NamedStatement stmt = new NamedStatement(con);

            String customerId = "UNIT_ID";
            String installmentNo = "CPN_NUM";
            String cprNum = "CPR_NUM";
            String cprAutoChk = "CPR_AUTO_CHK";
            String progress = "PROGRESS";

            // With the names substituted the query selects B.UNIT_ID, B.CPR_NUM, A.CPR_AUTO_CHK
            // and A.PROGRESS from CPN A joined to CPR B on CPN_NUM, filtered by :CPN_NUM.
            String sql = "SELECT B." + customerId + ", B." + cprNum + ", A." + cprAutoChk + ", A." + progress + " " +
                        "FROM (CPN A INNER JOIN CPR B ON (A." + installmentNo + " = B." + installmentNo + "))" +
                        "WHERE A." + installmentNo + " = :" + installmentNo;

            stmt.prepare(sql);
            stmt.setString(installmentNo, (String) key);
            ResultSet rset = stmt.executeQuery();
            rset.next();
            boolean autoChk = BoolStr.getBoolean(rset.getString(cprAutoChk));
            String myProgress = rset.getString(progress);

            BigDecimal customerIdLocal = rset.getBigDecimal(customerId);
            String cprNumLocal = rset.getString(cprNum);

            Object[] myKey = new Object[] {customerIdLocal, cprNumLocal};

            if (autoChk && myProgress.equals("RK")) {
                if (!WaiterFactory.getWaiter(VenderComplimentaryNoteHome.class).
                        uncheck(myKey, null, errorMessage)) {
                    throw new Exception(errorMessage.value);
                }
            } else {
                deregisterDelivery(myKey);
            }
        } catch(Exception e) {
            ExceptionFormat.format(e, errorMessage);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    /**
     * <Method>vendeeReceived</Method>
     *
     * <Description>商务客户(开票方)综合开票单接单</Description>
     *
     * @param presetKey
     * @param key
     * @param errorMessage
     * @return Boolean
     *   Always True
     */
    public boolean vendeeReceived(Object presetKey, Object key,
                                                                VariantHolder<String> errorMessage) {
        // No table is read or written, so the call cannot fail or need a rollback.
        return true;
    }

    /**
     * <Method>vendeeReverseReceived</Method>
     *
     * <Description>商务客户(开票方)综合开票单接单反收</Description>
     *
     * @param presetKey
     * @param key
     * @param errorMessage
     * @return Boolean
     *   Always True
     */
    public boolean vendeeReverseReceived(Object presetKey, Object key,
                                                                             VariantHolder<String> errorMessage) {
        // Like vendeeReceived, it returns without touching any data.
        return true;
    }

    /**
     * <Method>vendeeAbolished</Method>
     *
     * <Description>供(收)货商商务客户(开票方)综合开票单作废</Description>
     *
     * @param key
     * @param errorMessage
     * @return Boolean
     *   True if abolished successfully; otherwise False and error occurred
     */
    public boolean vendeeAbolished(Object key, VariantHolder<String> errorMessage) {
        // Only releases stock, demand, boxes and the delivery task through cancelNote; CPN flags
        // are not changed here.
        try {
            if (!cancelNote(key, errorMessage)) {
                throw new Exception(errorMessage.value);
            }
        } catch(Exception e) {
            ExceptionFormat.format(e, errorMessage);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    /**
     * <Method>enquireTodo</Method>
     *
     * <Description>查询待办事宜</Description>
     *
     * @param key
     *   Object[]
     *   key[1] - BigDecimal UNIT_ID
     * @param progress
     * @param count
     *   BigDecimal[] VENDER_ID 集合
     * @param todoCount
     * @param rawFilter
     *   条件树XML串
     * @param filter
     * @return Boolean
     *   True if enquired successfully; otherwise False and error occurred
     */
    public boolean enquireTodo(Object key,
                                                         String progress,
                                                         BigDecimal[] count,
                                                         VariantHolder<Integer> todoCount,
                                                         VariantHolder<String> rawFilter,
                                                         VariantHolder<String> filter) {
        // Counts the owner's open notes for a to-do list and returns the filter used. The
        // condition tree ANDs a progress test chosen by the suffix of progress, CANCELLED F,
        // SUSPENDED F and, when vender ids are given, an OR of VENDER_ID tests. Any failure
        // returns false without a message.
        try {
            // The unit id is taken from the second slot of the key array.
            BigDecimal unitId = (BigDecimal)((Object[])key)[1];
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            ConditionTree filterTree = new ConditionTree();
            filterTree.setRoot(new ConditionJointNode("AND"));
            // Example: progress "X_TO_CHECK" with ids 7 and 9 builds AND(OR(PROGRESS=CN,
            // PROGRESS=RK), CANCELLED=F, SUSPENDED=F, OR(VENDER_ID=7, VENDER_ID=9)). A TO_CONFIRM
            // suffix tests PG, and any other suffix applies the ISN operator to PROGRESS.
            if (progress.endsWith("TO_CONFIRM")) { //待接单
                ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS", 22, "=");
                leaf.setString("PG");
                filterTree.addChildLast(filterTree.getRoot(), leaf);
            } else if (progress.endsWith("TO_CHECK")) { //待审核
                ConditionJointNode joint = new ConditionJointNode("OR");
                filterTree.addChildLast(filterTree.getRoot(), joint);

                ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS", 22, "=");
                leaf.setString("CN");
                filterTree.addChildLast(joint, leaf);

                leaf = new ConditionLeafNode("PROGRESS", 22, "=");
                leaf.setString("RK");
                filterTree.addChildLast(joint, leaf);
            } else { //执行中
                ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS", 22, "ISN");
                filterTree.addChildLast(filterTree.getRoot(), leaf);
            }

            ConditionLeafNode leaf = new ConditionLeafNode("CANCELLED", 22, "=");
            leaf.setString("F");
            filterTree.addChildLast(filterTree.getRoot(), leaf);

            leaf = new ConditionLeafNode("SUSPENDED", 22, "=");
            leaf.setString("F");
            filterTree.addChildLast(filterTree.getRoot(), leaf);

            // A null or empty id array adds no vender condition, so every vender's note counts.
            if (count != null && count.length > 0) {
                ConditionJointNode joint = new ConditionJointNode("OR");
                filterTree.addChildLast(filterTree.getRoot(), joint);

                for (int i = 0; i < count.length; i++) {
                    leaf = new ConditionLeafNode("VENDER_ID", 1, "=");
                    leaf.setNumber(count[i]);
                    filterTree.addChildLast(joint, leaf);
                }
            }

            HashMap argMap = new HashMap();
            argMap.put("filter", filterTree);

            // composeSql counts CPR rows joined to their CPN under the owner condition plus the
            // filter tree passed in argMap; UNIT_ID is bound after composition.
            ProvideHelper.composeSql(stmt,
                                                             "SELECT COUNT(*) AS CNT FROM CPR A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)",
                                                             "A.UNIT_ID = :UNIT_ID", "", "", "", argMap, null);
            stmt.setBigDecimal("UNIT_ID", unitId);
            ResultSet rs = stmt.executeQuery();
            // COUNT(*) yields one row; the else branch only guards against an empty result.
            if (rs.next()) {
                todoCount.value = rs.getInt("CNT");
            } else {
                todoCount.value = 0;
            }
            stmt.close();
            // The tree is marshalled so the caller can reuse the exact filter the count was based
            // on.
            rawFilter.value = new String(filterTree.marshal());
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

}
