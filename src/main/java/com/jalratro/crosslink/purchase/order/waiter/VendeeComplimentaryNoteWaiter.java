/*
 * Keeps a two-table note: a CPE row, keyed by unit id and CPE number, points through CPN_NUM at a
 * CPN header that owns CPN_DTL quantity lines and CPN_BXI box lines. The read methods build SQL
 * that uses $-wrapped portable functions and load the rows into caller-supplied RecordSets, in the
 * fixed order header, lines, box lines. The state-changing methods first run a conditional UPDATE
 * on CPE.SUSPENDED and then one on CPN.PROGRESS/CANCELLED, and treat a zero row count as a
 * refusal. They check data privilege in the mode named by PURCHASE_DATA_PRIVILEGE_FIELD, then
 * register or deregister pending stock, supply balances and goods-receiving tasks. When a CPR peer
 * is involved, the calls to VenderComplimentaryNoteHome run under a granted passkey with the
 * session's OWNER_ID switched to the vender, and a finally block restores it to the note's unit.
 * Failures become a false return with the message in the caller's holder, and most data-changing
 * paths also call TxUnit.setRollback.
 */
package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.purchase.order.homeintf.VendeeComplimentaryNoteHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import com.jalratro.crosslink.document.homeintf.CompanyHome;
import com.jalratro.crosslink.logistics.document.homeintf.WarehouseHome;
import com.jalratro.crosslink.logistics.monitor.homeintf.TdfEventHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.purchase.document.homeintf.VenderHome;
import com.jalratro.crosslink.sales.document.homeintf.VendeeHome;
import com.jalratro.crosslink.sales.order.homeintf.VenderComplimentaryNoteHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.session.RemoteException;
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
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds no instance state: every method reads what it needs from the database or from the
 * WaiterFactory session context, so calls share state only through the current TxUnit transaction
 * and the session topics (OWNER_ID, USER_ID, OWNER_CODE) that some methods temporarily rewrite.
 */
public class VendeeComplimentaryNoteWaiter
        implements VendeeComplimentaryNoteHome {

    /**
     * Header select: the CPE row joined to its CPN, with unit, warehouse, vender, fiscal-unit and
     * personnel names added through outer joins so that a missing warehouse, vender or checker
     * leaves those columns null instead of dropping the row. Only the CPE-to-CPN and
     * CPE-to-SYS_UNIT joins are inner, so a note needs both rows to appear. The text has no WHERE
     * clause; the column list and join chain match the header SQL that getStructure, get and list
     * write out inline.
     */
    private static final String noteQuery =
            "SELECT A.UNIT_ID, " +
            "       C.UNIT_CODE, " +
            "       C.UNIT_NAME, " +
            "       A.CPE_NUM, " +
            "       A.CPN_NUM, " +
            "       B.DOC_DATE, " +
            "       A.CPE_TYPE, " +
            "       B.CPN_TYPE, " +
            "       B.VENDER_ID, " +
            "       F.UNIT_NAME AS VENDER_NAME, " +
            "       R.UNIT_NUM AS VENDER_NUM, " +
            "       B.VDE_FSCL_UNIT_ID, " +
            "       M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, " +
            "       M.UNIT_NAME AS VDE_FSCL_UNIT_NAME, " +
            "       B.RCV_WAREH_ID, " +
            "       D.UNIT_NUM AS RCV_WAREH_NUM, " +
            "       E.UNIT_NAME AS RCV_WAREH_NAME, " +
            "       B.VDE_INVD, " +
            "       B.CPE_AUTO_GEN, " +
            "       B.CPE_GEN, " +
            "       B.CPE_AUTO_CHK, " +
            "       B.VDR_FSCL_UNIT_ID, " +
            "       N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, " +
            "       N.UNIT_NAME AS VDR_FSCL_UNIT_NAME, " +
            "       B.DELIV_WAREH_ID, " +
            "       G.UNIT_NUM AS DELIV_WAREH_NUM, " +
            "       H.UNIT_NAME AS DELIV_WAREH_NAME, " +
            "       B.VDR_INVD, " +
            "       B.CPR_GEN, " +
            "       B.CPR_AUTO_GEN, " +
            "       B.CPR_AUTO_CHK, " +
            "       B.DR_DIFF_JGD, " +
            "       B.DELIV_MTHD, " +
            "       B.DELIV_PSTD, " +
            "       B.DELIV_ADDR, " +
            "       B.BXI_ENABLED, " +
            "       B.TTL_QTY, " +
            "       B.TTL_BOX, " +
            "       B.TTL_VAL, " +
            "       B.TTL_DELIV_QTY, " +
            "       B.TTL_DELIV_BOX, " +
            "       B.TTL_DELIV_VAL, " +
            "       B.TTL_RCV_QTY, " +
            "       B.TTL_RCV_BOX, " +
            "       B.TTL_RCV_VAL, " +
            "       B.OPR_ID, " +
            "       J.PRSNL_CODE AS OPR_CODE, " +
            "       J.FULL_NAME AS OPR_NAME, " +
            "       B.OP_TIME, " +
            "       B.EFFECTIVE, " +
            "       B.PROGRESS, " +
            "       B.CANCELLED, " +
            "       B.REMARKS, " +
            "       A.CHKR_ID, " +
            " " +
            "       K.PRSNL_NUM AS CHKR_NUM, " +
            "       L.FULL_NAME AS CHKR_NAME, " +
            "       A.CHK_TIME, " +
            "       A.SUSPENDED " +
            " " +
            "  FROM ((((((((((((((( CPE A " +
            "         INNER JOIN CPN B " +
            "                 ON (A.CPN_NUM = B.CPN_NUM)) " +
            "         INNER JOIN SYS_UNIT C " +
            "                 ON (A.UNIT_ID = C.UNIT_ID)) " +
            "          LEFT OUTER JOIN WAREH O " +
            "                 ON (B.RCV_WAREH_ID = O.WAREH_ID)) " +
            "          LEFT OUTER JOIN SYS_UNIT_OWNER D " +
            "                 ON (O.OWNER_ID = D.OWNER_ID AND O.WAREH_ID = D.UNIT_ID)) " +
            "          LEFT OUTER JOIN SYS_UNIT E " +
            "                 ON (B.RCV_WAREH_ID = E.UNIT_ID)) " +
            "          LEFT OUTER JOIN SYS_UNIT F " +
            "                 ON (B.VENDER_ID = F.UNIT_ID)) " +
            "          LEFT OUTER JOIN SYS_UNIT_OWNER R " +
            "                 ON (B.VENDEE_ID = R.OWNER_ID AND B.VENDER_ID = R.UNIT_ID)) " +
            "          LEFT OUTER JOIN WAREH P " +
            "                 ON (B.DELIV_WAREH_ID = P.WAREH_ID)) " +
            "          LEFT OUTER JOIN SYS_UNIT_OWNER G " +
            "                 ON (P.OWNER_ID = G.OWNER_ID AND P.WAREH_ID = G.UNIT_ID)) " +
            "          LEFT OUTER JOIN SYS_UNIT H " +
            "                 ON (B.DELIV_WAREH_ID = H.UNIT_ID)) " +
            "          LEFT OUTER JOIN SYS_PRSNL J " +
            "                 ON (B.OPR_ID = J.PRSNL_ID)) " +
            "          LEFT OUTER JOIN SYS_PRSNL_OWNER K " +
            "                 ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) " +
            "          LEFT OUTER JOIN SYS_PRSNL L " +
            "                 ON (A.CHKR_ID = L.PRSNL_ID)) " +
            "          LEFT OUTER JOIN SYS_UNIT M " +
            "                 ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID)) " +
            "          LEFT OUTER JOIN SYS_UNIT N " +
            "                 ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID))";

    /**
     * Line select for CPN_DTL rows reached through the CPE row. PRODUCT and PROD_CLS are inner
     * joins, so a line whose product or product class row is missing is left out of the result
     * rather than returned with empty product columns.
     */
    private static final String lineQuery =
        "SELECT B.PROD_ID," +
        "       C.PROD_CODE," +
        "       D.PROD_CLS_ID," +
        "       D.PROD_CLS_CODE," +
        "       D.PROD_NAME," +
        "       D.QTY_DIGIT," +
        "       C.COLOR_ID," +
        "       C.EDITION," +
        "       D.SPEC_GRP_ID," +
        "       C.SPEC_ID," +
        "       B.LINE_NUM," +
        "       B.ROW_NUM," +
        "       B.UNIT_PRICE," +
        "       B.DISC_RATE," +
        "       B.FNL_PRICE," +
        "       B.QTY," +
        "       B.VAL," +
        "       B.DELIV_QTY," +
        "       B.DELIV_VAL," +
        "       B.RCV_QTY," +
        "       B.RCV_VAL," +
        "       B.REMARKS" +
        " FROM (((CPE A" +
        " INNER JOIN CPN_DTL B" +
        " ON (A.CPN_NUM = B.CPN_NUM))" +
        " INNER JOIN PRODUCT C" +
        " ON (B.PROD_ID = C.PROD_ID))" +
        " INNER JOIN PROD_CLS D" +
        " ON (C.PROD_CLS_ID = D.PROD_CLS_ID))";

    /**
     * Box-line select for CPN_BXI. Derived table D collapses the CPN_DTL lines of each CPN and
     * product class to one row by taking MAX of the price fields, so each box line joins to at
     * most one price row. G joins a unit only when EGN_STR contains '@': the text after the first
     * '@' is parsed as a number and used as UNIT_ID, and otherwise the join value is NULL and
     * matches nothing. With EGN_STR "X@42", $POS$ gives 2, the substring from position 3 is "42",
     * and the unit with id 42 supplies BXI_UNIT_CODE and BXI_UNIT_NAME.
     */
    private static final String bxiLineQuery =
        "SELECT B.PROD_CLS_ID," +
        "       C.PROD_CLS_CODE," +
        "       C.PROD_NAME," +
        "       C.SPEC_GRP_ID," +
        "       C.QTY_DIGIT," +
        "       B.COLOR_ID," +
        "       B.EDITION," +
        "       B.EGN_STR," +
        "       B.LINE_NUM," +
        "       B.SAT_ID," +
        "       E.SAT_NUM," +
        "       B.UNIT_QTY," +
        "       B.BOX," +
        "       B.DELIV_BOX," +
        "       B.RCV_BOX," +
        "       B.REMARKS," +
        "       G.UNIT_CODE AS BXI_UNIT_CODE," +
        "       G.UNIT_NAME AS BXI_UNIT_NAME," +
        "       D.UNIT_PRICE," +
        "       D.DISC_RATE," +
        "       D.FNL_PRICE" +
        " FROM (((((CPE A" +
        " INNER JOIN CPN_BXI B " +
        " ON (A.CPN_NUM = B.CPN_NUM))" +
        "INNER JOIN PROD_CLS C" +
        " ON (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
        " LEFT OUTER JOIN (" +
        "SELECT  A.CPN_NUM," +
        "	B.PROD_CLS_ID," +
        "	MAX(A.UNIT_PRICE) AS UNIT_PRICE," +
        "       MAX(A.DISC_RATE) AS DISC_RATE," +
        "	MAX(A.FNL_PRICE) AS FNL_PRICE " +
        "FROM CPN_DTL A " +
        "INNER JOIN PRODUCT B" +
        " ON (A.PROD_ID = B.PROD_ID) " +
        "GROUP BY A.CPN_NUM, B.PROD_CLS_ID" +
        ") D" +
        " ON (B.CPN_NUM = D.CPN_NUM AND B.PROD_CLS_ID = D.PROD_CLS_ID)" +
        ")" +
        " LEFT OUTER JOIN SAT E" +
        " ON (B.SAT_ID = E.SAT_ID))" +
        " LEFT OUTER JOIN SYS_UNIT G" +
        " ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1," +
        " $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, " +
        "$STRLEN$(B.EGN_STR))), NULL))) ";

    // The key holds the unit id and the note number.
    private boolean deregisterNote(Object key, VariantHolder<String> errorMessage) {
        // Undoes the stock and supply registrations that check() made for the note, choosing the
        // box path or the product path by BXI_ENABLED, and then removes the goods-receiving task.
        // It reports its own failure: the message goes into errorMessage, the transaction is
        // marked for rollback and false is returned, so callers only test the result. abolish and
        // venderAbolished are the callers here.
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String cpeNum = (String) ((Object[]) key)[1];

            // Uses the transaction's connection, so these reads see any uncommitted changes the
            // calling method has already made, such as abolish's cancellation of the CPN.
            NamedStatement qh = new NamedStatement(TxUnit.getConnection());

            // Reads only what decides the deregistration path: the vendee for the warehouse
            // fallback, the box flag and the receiving warehouse.
            qh.prepare(
                    "SELECT A.CPN_NUM, B.VENDEE_ID, B.BXI_ENABLED, B.RCV_WAREH_ID " +
                    "FROM (CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))" +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.CPE_NUM = :CPE_NUM");

            qh.setBigDecimal("UNIT_ID", unitId);
            qh.setString("CPE_NUM", cpeNum);

            ResultSet rs = qh.executeQuery();

            rs.next();
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");

            // A note without a receiving warehouse had its pending stock registered against the
            // vendee id, the same fallback check() applies, so deregistration has to target the
            // same owner or it would miss the entry.
            if (rcvWarehId == null) {
                rcvWarehId = vendeeId;
            }

            rs.close();

            // This branch has to mirror check(): box-enabled notes were registered with
            // AssortedStockHome and SupplyBxiHome, and the others with StockHome and SupplyHome.
            // The reference type "EP" and document type "CPE" are the same ones check() passed,
            // which is what identifies the pending entry.
            if (bxiEnabled) {
                AssortedStockHome assortedStockHome = WaiterFactory.getWaiter(
                        AssortedStockHome.class);

                // Each home reports failure through the shared errorMessage holder; throwing its
                // text sends control to the catch block, which reformats it and marks the
                // rollback, so later steps never run on a half-undone note.
                if (!assortedStockHome.deregisterPending(rcvWarehId, "EP", "CPE",
                        unitId, cpeNum, errorMessage)) {
                    throw new Exception(errorMessage.value);
                }

                SupplyBxiHome supplyBxiHome = WaiterFactory.
                                              getWaiter(SupplyBxiHome.class);

                if (!supplyBxiHome.deregister(unitId, "CPE", cpeNum, errorMessage)) {
                    throw new Exception(errorMessage.value);
                }
            } else {
                StockHome stockHome = WaiterFactory.getWaiter(
                        StockHome.class);

                if (!stockHome.deregisterPending(rcvWarehId, "EP", "CPE",
                        unitId, cpeNum, errorMessage)) {
                    throw new Exception(errorMessage.value);
                }

                SupplyHome supplyHome = WaiterFactory.getWaiter(
                        SupplyHome.class);

                if (!supplyHome.deregister(unitId, "CPE", cpeNum, errorMessage)) {
                    throw new Exception(errorMessage.value);
                }
            }

            // Runs last, after both stock and supply are cleared. It throws on failure, which the
            // catch turns into a false return like any other step.
            deregisterReceivingTask(key);

            return true;
        } catch (Exception ex) {
            // ExceptionFormat writes the message into the caller's holder, and setRollback marks
            // the whole transaction, including any writes the caller made before this call.
            ExceptionFormat.format(ex, errorMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Registers a goods-receiving task for the note's outstanding quantity, filed under the owner
     * of the receiving warehouse. autoExec is passed as null by check() and venderDelivered, and
     * as FALSE by stopReceive and by receive after a short receipt. If no CPE/CPN row matches the
     * key, nothing is registered and no error is raised. A failed registration throws, so the
     * caller's catch block rolls the whole operation back.
     */
    private void registerReceivingTask(Object key, Boolean autoExec) throws
            Exception {
        BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
        String cpeNum = (String) ((Object[]) key)[1];

        NamedStatement qh = new NamedStatement(TxUnit.getConnection());

        // The $IIF$ wrappers turn NULL delivered and received totals into 0 so the subtractions
        // below work on numbers even before any delivery or receipt has been recorded. RCV_UNIT_ID
        // is the owner of the receiving warehouse, taken through an outer join.
        qh.prepare(
                "SELECT B.DOC_DATE, B.RCV_WAREH_ID, C.OWNER_ID AS RCV_UNIT_ID, B.VENDER_ID, " +
                "B.DELIV_WAREH_ID, B.VDR_INVD, B.TTL_QTY, B.TTL_VAL, " +
                "$IIF$(B.TTL_DELIV_QTY IS NULL, 0, B.TTL_DELIV_QTY) AS TTL_DELIV_QTY, " +
                "$IIF$(B.TTL_DELIV_VAL IS NULL, 0, B.TTL_DELIV_VAL) AS TTL_DELIV_VAL, " +
                "$IIF$(B.TTL_RCV_QTY IS NULL, 0, B.TTL_RCV_QTY) AS TTL_RCV_QTY, " +
                "$IIF$(B.TTL_RCV_VAL IS NULL, 0, B.TTL_RCV_VAL) AS TTL_RCV_VAL, " +
                "B.REMARKS " +
                "FROM (CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) " +
                "LEFT OUTER JOIN WAREH C ON (B.RCV_WAREH_ID = C.WAREH_ID) " +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.CPE_NUM = :CPE_NUM");

        qh.setBigDecimal("UNIT_ID", unitId);
        qh.setString("CPE_NUM", cpeNum);

        ResultSet rs = qh.executeQuery();

        // A missing row skips the whole registration silently; only the home's own failure becomes
        // an exception.
        if (rs.next()) {
            HashMap param = new HashMap();

            param.put("WAREH_ID", rs.getBigDecimal("RCV_WAREH_ID"));
            param.put("TASK_DOC_DATE", rs.getDate("DOC_DATE"));
            // RCV_MODE and MULTI_IMPL are the same fixed values for every task this class
            // registers; what they mean is up to GoodsReceivingTaskHome.
            param.put("RCV_MODE", "PRES");
            param.put("DELIV_UNIT_ID", rs.getBigDecimal("VENDER_ID"));
            param.put("DELIV_WAREH_ID", rs.getBigDecimal("DELIV_WAREH_ID"));
            param.put("MULTI_IMPL", "F");

            BigDecimal qty;
            BigDecimal val;

            // When VDR_INVD is true the expected amount is what the vender delivered, otherwise it
            // is what was ordered. For example, TTL_DELIV_QTY 100 with VDR_INVD true and
            // TTL_RCV_QTY 30 gives a task TTL_QTY of 70, and the value is computed the same way.
            if (BoolStr.getBoolean(rs.getString("VDR_INVD"))) {
                qty = rs.getBigDecimal("TTL_DELIV_QTY");
                val = rs.getBigDecimal("TTL_DELIV_VAL");
            } else {
                qty = rs.getBigDecimal("TTL_QTY");
                val = rs.getBigDecimal("TTL_VAL");
            }

            BigDecimal rcvQty = rs.getBigDecimal("TTL_RCV_QTY");
            BigDecimal rcvVal = rs.getBigDecimal("TTL_RCV_VAL");

            // The task carries only what is still to be received, so a note that was received
            // short and put back into receivable state asks only for the remainder.
            param.put("TTL_QTY", qty.subtract(rcvQty));
            param.put("TTL_VAL", val.subtract(rcvVal));

            // AUTO_EXEC is put into the map only when the caller passes a value; with null the key
            // is absent, not set to "F".
            if (autoExec != null) {
                param.put("AUTO_EXEC", BoolStr.getString(autoExec));
            }

            param.put("REMARKS", rs.getString("REMARKS"));

            // The warehouse owner decides which unit the task is filed under. With no receiving
            // warehouse the outer join yields null and the note's own unit is used;
            // deregisterReceivingTask, suspend and resume repeat this same fallback to find the
            // task again.
            BigDecimal rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");

            if (rcvUnitId == null) {
                rcvUnitId = unitId;
            }

            // The result set is closed before another home is called; the statement itself is
            // closed only after the if block.
            rs.close();

            GoodsReceivingTaskHome goodsReceivingTaskHome =
                    WaiterFactory.getWaiter(
                            GoodsReceivingTaskHome.class);
            VariantHolder<String> errorMessage = new VariantHolder<String>();

            // The task is keyed by owner unit, document type "CPE", note unit and CPE number, and
            // that same key is used to deregister, suspend and resume it.
            if (!goodsReceivingTaskHome.register(rcvUnitId, "CPE", unitId,
                    cpeNum, param, errorMessage)) {
                throw new Exception(errorMessage.value);
            }
        }

        qh.close();
    }

    /**
     * Removes the goods-receiving task that registerReceivingTask created, finding its owner by
     * the same lookup: the receiving warehouse's OWNER_ID, or the note's unit when there is none.
     * A key with no matching note leaves nothing to do and raises nothing. Failure of the task
     * home throws to the caller.
     */
    private void deregisterReceivingTask(Object key) throws Exception {
        BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
        String cpeNum = (String) ((Object[]) key)[1];

        NamedStatement qh = new NamedStatement(TxUnit.getConnection());

        // Only the owner column is needed here, because the task key is rebuilt from the owner
        // plus the note key.
        qh.prepare(
                "SELECT C.OWNER_ID AS RCV_UNIT_ID " +
                "FROM (CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) " +
                "LEFT OUTER JOIN WAREH C ON (B.RCV_WAREH_ID = C.WAREH_ID) " +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.CPE_NUM = :CPE_NUM");

        qh.setBigDecimal("UNIT_ID", unitId);
        qh.setString("CPE_NUM", cpeNum);

        ResultSet rs = qh.executeQuery();

        if (rs.next()) {
            BigDecimal rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");

            if (rcvUnitId == null) {
                rcvUnitId = unitId;
            }

            rs.close();

            GoodsReceivingTaskHome goodsReceivingTaskHome =
                    WaiterFactory.getWaiter(
                            GoodsReceivingTaskHome.class);
            VariantHolder<String> errorMessage = new VariantHolder<String>();

            // Passing exactly the owner and key used at registration matters, since a different
            // owner would not find the task.
            if (!goodsReceivingTaskHome.deregister(rcvUnitId, "CPE", unitId,
                    cpeNum, errorMessage)) {
                throw new Exception(errorMessage.value);
            }
        }

        qh.close();
    }

    /**
     * Describes the shape of the three record sets without returning data: every query ends in
     * WHERE 1 = 2, so it matches no rows and the load brings in the column layout only. Nothing is
     * written, so an error just fills errorHolder and returns false without a rollback.
     */
    public boolean getStructure(VariantHolder<Object> recordSets,
                                VariantHolder<String> errorHolder)
            throws RemoteException {
        try {
            // An empty holder gets three TransientRecordSets, so a caller can pass an empty holder
            // and receive all three shapes. A caller that supplies its own array can leave a slot
            // null to skip that query.
            if (recordSets.value == null) {
                recordSets.value = new RecordSet[] { new TransientRecordSet(),
                                                     new TransientRecordSet(),
                                                     new TransientRecordSet() };
            }

            // The slot order is fixed: 0 is the header, 1 the CPN_DTL lines, 2 the CPN_BXI box
            // lines. get, add and modify use the same positions.
            RecordSet headerRecords = ( (RecordSet[]) recordSets.value)[0];
            RecordSet lineRecords = ( (RecordSet[]) recordSets.value)[1];
            RecordSet bxiRecords = ( (RecordSet[]) recordSets.value)[2];
            // One statement object is prepared again for each query; each result set is handed to
            // loadFromResultSet directly.
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            // The header layout has to match the columns get returns, so these column lists and
            // joins are kept the same as the header query in get.
            if (headerRecords != null) {
                statement.prepare(
                        "SELECT " +
                        "A.UNIT_ID, " +
                        "C.UNIT_CODE, " +
                        "C.UNIT_NAME, " +
                        "A.CPE_NUM, " +
                        "A.CPN_NUM, " +
                        "B.DOC_DATE, " +
                        "A.CPE_TYPE, " +
                        "B.CPN_TYPE, " +
                        "B.VENDER_ID, " +
                        "F.UNIT_NAME AS VENDER_NAME, " +
                        "R.UNIT_NUM AS VENDER_NUM, " +
                        "B.VDE_FSCL_UNIT_ID, " +
                        "M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, " +
                        "M.UNIT_NAME AS VDE_FSCL_UNIT_NAME, " +
                        "B.RCV_WAREH_ID, " +
                        "D.UNIT_NUM AS RCV_WAREH_NUM, " +
                        "E.UNIT_NAME AS RCV_WAREH_NAME, " +
                        "B.VDE_INVD, " +
                        "B.CPE_AUTO_GEN, " +
                        "B.CPE_GEN, " +
                        "B.CPE_AUTO_CHK, " +
                        "B.VDR_FSCL_UNIT_ID, " +
                        "N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, " +
                        "N.UNIT_NAME AS VDR_FSCL_UNIT_NAME, " +
                        "B.DELIV_WAREH_ID, " +
                        "G.UNIT_NUM AS DELIV_WAREH_NUM, " +
                        "H.UNIT_NAME AS DELIV_WAREH_NAME, " +
                        "B.VDR_INVD, " +
                        "B.CPR_GEN, " +
                        "B.CPR_AUTO_GEN, " +
                        "B.CPR_AUTO_CHK, " +
                        "B.DR_DIFF_JGD, " +
                        "B.DELIV_MTHD, " +
                        "B.DELIV_PSTD, " +
                        "B.DELIV_ADDR, " +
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
                        "B.OPR_ID, " +
                        "J.PRSNL_CODE AS OPR_CODE, " +
                        "J.FULL_NAME AS OPR_NAME, " +
                        "B.OP_TIME, " +
                        "B.EFFECTIVE, " +
                        "B.PROGRESS, " +
                        "B.CANCELLED, " +
                        "B.REMARKS, " +
                        "A.CHKR_ID, " +
                        " K.PRSNL_NUM AS CHKR_NUM, " +
                        "L.FULL_NAME AS CHKR_NAME, " +
                        "A.CHK_TIME, " +
                        "A.SUSPENDED " +
                        " FROM ((((((((((((((( CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN WAREH O ON (B.RCV_WAREH_ID = O.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (O.OWNER_ID = D.OWNER_ID AND O.WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (B.VENDER_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDEE_ID = R.OWNER_ID AND B.VENDER_ID = R.UNIT_ID)) LEFT OUTER JOIN WAREH P ON (B.DELIV_WAREH_ID = P.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER G ON (P.OWNER_ID = G.OWNER_ID AND P.WAREH_ID = G.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID)) WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        headerRecords);
            }

            // The line layout carries product and class identifiers plus price, ordered, delivered
            // and received quantities for each line.
            if (lineRecords != null) {
                statement.prepare(
                        "SELECT " +
                        "B.PROD_ID, " +
                        "C.PROD_CODE, " +
                        "D.PROD_CLS_ID, " +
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
                        "FROM (((CPE A INNER JOIN CPN_DTL B ON (A.CPN_NUM = B.CPN_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                                  lineRecords);
            }

            // The box-line layout includes the unit looked up from EGN_STR and the per-class
            // prices from the MAX subquery, as in the static bxiLineQuery text.
            if (bxiRecords != null) {
                statement.prepare(
                        "SELECT " + "B.PROD_CLS_ID, " +
                        "C.PROD_CLS_CODE, " +
                        "C.PROD_NAME, " + "C.SPEC_GRP_ID, " +
                        "C.QTY_DIGIT, " +
                        "B.COLOR_ID, " +
                        "B.EDITION, " + "B.EGN_STR, " +
                        "B.LINE_NUM, " + "B.SAT_ID, " +
                        "E.SAT_NUM, " + "B.UNIT_QTY, " +
                        " B.BOX, " + "B.DELIV_BOX, " +
                        "B.RCV_BOX, " + "B.REMARKS, " +
                        "G.UNIT_CODE AS BXI_UNIT_CODE, " +
                        "G.UNIT_NAME AS BXI_UNIT_NAME, " + " D.UNIT_PRICE, " +
                        "D.DISC_RATE, " + "D.FNL_PRICE " +
                        "FROM (((((CPE A INNER JOIN CPN_BXI B " +
                        " ON (A.CPN_NUM = B.CPN_NUM))" +
                        "INNER JOIN PROD_CLS C " + "ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                        "LEFT OUTER JOIN (" +
                        "SELECT " +
                        " A.CPN_NUM, " +
                        "B.PROD_CLS_ID, " +
                        "MAX(A.UNIT_PRICE) AS UNIT_PRICE, " +
                        "MAX(A.DISC_RATE) AS DISC_RATE, " +
                        "MAX(A.FNL_PRICE) AS FNL_PRICE " +
                        "FROM CPN_DTL A " +
                        "INNER JOIN PRODUCT B " +
                        "ON (A.PROD_ID = B.PROD_ID) " +
                        "GROUP BY A.CPN_NUM, B.PROD_CLS_ID) " +
                        "D ON (B.CPN_NUM = D.CPN_NUM " + "AND B.PROD_CLS_ID = D.PROD_CLS_ID)) " +
                        " LEFT OUTER JOIN SAT E " + "ON (B.SAT_ID = E.SAT_ID)) " +
                        " LEFT OUTER JOIN SYS_UNIT G " +
                        "ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL)))" +
                        " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                                                  bxiRecords);
            }

            return true;
        } catch (Exception e) {
            // Errors are returned, not thrown; get, by contrast, wraps its errors in
            // RemoteException.
            ExceptionFormat.format(e, errorHolder);
            return false;
        }
    }

    /**
     * Loads one note whose key is [unit id, CPE number]. With recordSets null only the header
     * query runs, and only to learn whether the note exists; otherwise the header, lines and box
     * lines each fill their slot. A missing header gives false with MSG_DOC_DOES_NOT_EXIST in
     * errorHolder, while any exception is rethrown as RemoteException rather than returned.
     * confirm, redo, check and the other state changes call this through the factory to hand back
     * fresh data.
     */
    public boolean get(Object key, VariantHolder<Object> recordSets,
                                 VariantHolder<String> errorHolder) throws
        RemoteException {
            try {
                BigDecimal unitId = (BigDecimal) ( (Object[]) key)[0];
                String cpeNum = (String) ((Object[])key)[1];
                RecordSet headerRecords;
                RecordSet lineRecords;
                RecordSet bxiRecords;

                // A null holder means existence check only: all three target sets stay null and no
                // line or box query runs.
                if (recordSets != null) {
                if (recordSets.value == null) {
                    recordSets.value = new RecordSet[] {new TransientRecordSet(),
                                                  new TransientRecordSet(),
                                                  new TransientRecordSet()};
                }
                    headerRecords = ((RecordSet[])recordSets.value)[0];
                    lineRecords = ((RecordSet[])recordSets.value)[1];
                    bxiRecords = ((RecordSet[])recordSets.value)[2];
                } else {
                    headerRecords = null;
                    lineRecords = null;
                    bxiRecords = null;
                }
                NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());
                boolean found;

                //****** Query CPE, CPN
                statement.prepare(
                "SELECT " +
                "A.UNIT_ID, " +
                "C.UNIT_CODE, " +
                "C.UNIT_NAME, " +
                "A.CPE_NUM, " +
                "A.CPN_NUM, " +
                "B.DOC_DATE, " +
                "A.CPE_TYPE, " +
                "B.CPN_TYPE, " +
                "B.VENDER_ID, " +
                "F.UNIT_NAME AS VENDER_NAME, " +
                "R.UNIT_NUM AS VENDER_NUM, " +
                "B.VDE_FSCL_UNIT_ID, " +
                "M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, " +
                "M.UNIT_NAME AS VDE_FSCL_UNIT_NAME, " +
                "B.RCV_WAREH_ID, " +
                "D.UNIT_NUM AS RCV_WAREH_NUM, " +
                "E.UNIT_NAME AS RCV_WAREH_NAME, " +
                "B.VDE_INVD, " +
                "B.CPE_AUTO_GEN, " +
                "B.CPE_GEN, " +
                "B.CPE_AUTO_CHK, " +
                "B.VDR_FSCL_UNIT_ID, " +
                "N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, " +
                "N.UNIT_NAME AS VDR_FSCL_UNIT_NAME, " +
                "B.DELIV_WAREH_ID, " +
                "G.UNIT_NUM AS DELIV_WAREH_NUM, " +
                "H.UNIT_NAME AS DELIV_WAREH_NAME, " +
                "B.VDR_INVD, " +
                "B.CPR_GEN, " +
                "B.CPR_AUTO_GEN, " +
                "B.CPR_AUTO_CHK, " +
                "B.DR_DIFF_JGD, " +
                "B.DELIV_MTHD, " +
                "B.DELIV_PSTD, " +
                "B.DELIV_ADDR, " +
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
                "B.OPR_ID, " +
                "J.PRSNL_CODE AS OPR_CODE, " +
                "J.FULL_NAME AS OPR_NAME, " +
                "B.OP_TIME, " +
                "B.EFFECTIVE, " +
                "B.PROGRESS, " +
                "B.CANCELLED, " +
                "B.REMARKS, " +
                "A.CHKR_ID, " +
                " K.PRSNL_NUM AS CHKR_NUM, " +
                "L.FULL_NAME AS CHKR_NAME, " +
                "A.CHK_TIME, " +
                "A.SUSPENDED " +
                " FROM ((((((((((((((( CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN WAREH O ON (B.RCV_WAREH_ID = O.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (O.OWNER_ID = D.OWNER_ID AND O.WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT F ON (B.VENDER_ID = F.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDEE_ID = R.OWNER_ID AND B.VENDER_ID = R.UNIT_ID)) LEFT OUTER JOIN WAREH P ON (B.DELIV_WAREH_ID = P.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER G ON (P.OWNER_ID = G.OWNER_ID AND P.WAREH_ID = G.UNIT_ID)) " +
                                     "LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID)) " +
                                     "LEFT OUTER JOIN SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID))" +
                "WHERE A.UNIT_ID = :UNIT_ID" +
                                     " AND A.CPE_NUM = :CPE_NUM");
                                statement.setBigDecimal("UNIT_ID", unitId);
                                statement.setString("CPE_NUM", cpeNum);
                // The header query is always executed, even when no record set is wanted, because
                // it is how found is decided.
                ResultSet resultSet = statement.executeQuery();
                // With a target set, found is whether the load produced at least one record;
                // without one, a single next() on the raw result answers the same question.
                if (headerRecords != null) {
                    RecordSetHelper.loadFromResultSet(resultSet,
                            headerRecords);
                    found = headerRecords.recordCount() > 0;
                } else
                    found = resultSet.next();

                //****** Query CPN_DTL
            if (lineRecords != null) {
                // DocProductClassSQLExtender.extend takes the formula configured for "CPE", the
                // base query and the alias of the product-class table ("D" in this query), and
                // returns SQL to which the key condition is then appended; what it adds is defined
                // in that class.
                statement.prepare(
                    DocProductClassSQLExtender.extend(
                    DocProductClassSQLExtender.getFormula("CPE"),

                    "SELECT " +
                    "B.PROD_ID, " +
                    "C.PROD_CODE, " +
                    "D.PROD_CLS_ID, " +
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
                    "FROM (((CPE A INNER JOIN CPN_DTL B ON (A.CPN_NUM = B.CPN_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))",

                    "D") +
                    "WHERE A.UNIT_ID = :UNIT_ID" +
                                         " AND A.CPE_NUM = :CPE_NUM");
                                    statement.setBigDecimal("UNIT_ID", unitId);
                                    statement.setString("CPE_NUM", cpeNum);
                    // The lines are loaded whatever found is, so for a missing note this set stays
                    // empty rather than untouched.
                    RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        lineRecords);
                }

                // The box query passes alias "C" to the extender because PROD_CLS is aliased C in
                // this query, while the line query used D.
                if (bxiRecords != null) {
                    statement.prepare(
                        DocProductClassSQLExtender.extend(
                        DocProductClassSQLExtender.getFormula("CPE"),

                        "SELECT " +
                        "B.PROD_CLS_ID, " +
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
                        "FROM (((((CPE A INNER JOIN CPN_BXI B " +
                            " ON (A.CPN_NUM = B.CPN_NUM))" +
                        "INNER JOIN PROD_CLS C " +
                        "ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                        "LEFT OUTER JOIN (" +
                        "SELECT " +
                        " A.CPN_NUM, " +
                        "B.PROD_CLS_ID, " +
                        "MAX(A.UNIT_PRICE) AS UNIT_PRICE, " +
                        "MAX(A.DISC_RATE) AS DISC_RATE, " +
                        "MAX(A.FNL_PRICE) AS FNL_PRICE " +
                        "FROM CPN_DTL A " +
                        "INNER JOIN PRODUCT B " +
                        "ON (A.PROD_ID = B.PROD_ID) " +
                        "GROUP BY A.CPN_NUM, B.PROD_CLS_ID) " +
                        "D ON (B.CPN_NUM = D.CPN_NUM " +
                        "AND B.PROD_CLS_ID = D.PROD_CLS_ID)) " +
                        " LEFT OUTER JOIN SAT E " +
                        "ON (B.SAT_ID = E.SAT_ID)) " +
                        " LEFT OUTER JOIN SYS_UNIT G " +
                        "ON (G.UNIT_ID = $IIF$($POS$(B.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(B.EGN_STR, $POS$(B.EGN_STR, '@') + 1, $STRLEN$(B.EGN_STR))), NULL))) ",

                        "C") +
                        "WHERE A.UNIT_ID = :UNIT_ID" +
                                            " AND A.CPE_NUM = :CPE_NUM");
                                         statement.setBigDecimal("UNIT_ID",
                                             unitId);
                                         statement.setString("CPE_NUM", cpeNum);
                    RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        bxiRecords);
                }

                // The sentence takes the localized CPE caption as its first argument and the CPE
                // number as its second; it is set only for a missing header and is left alone on
                // success.
                if (!found)
                    errorHolder.value = MessageFormat.format(DataModel.
                        getDefault().
                        getSentence("MSG_DOC_DOES_NOT_EXIST"),
                        DataModel.getDefault().getCaption("CPE"), cpeNum);

                return found;
            } catch (Exception e) {
                // Unlike the write methods, a failure here is thrown to the caller, so no rollback
                // is marked by this method.
                throw new RemoteException(ExceptionFormat.format(e));
            }
        }

    /**
     * Lists the notes of the session's OWNER_ID unit into the RecordSet the caller passes in
     * recordSetHolder, in CPE number order. The caller's key is turned into conditions by
     * ProvideHelper.composeSql, which uses fieldMap to translate result column names into
     * qualified columns. The list is then narrowed by the user's VIEW data privilege and starting
     * date. Errors return false with errorHolder set; nothing is written.
     */
    public boolean list(Object key, VariantHolder<Object> recordSetHolder,
                                            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            // ------------------------------------------------| 取上下文、变量声明和初始化 |------------------------------------------------

            RecordSet rs = (RecordSet) recordSetHolder.value;

            // ------------------------------------------------| 缺省字段映射配置 |----------------------------------------------------

            HashMap fieldMap = new HashMap();

            // Each entry maps a result column name to the aliased column it comes from in the
            // query below. A condition on VENDER_NAME in the caller's key is therefore applied to
            // F.UNIT_NAME, and one on RCV_WAREH_NUM to D.UNIT_NUM. Any column added to the select
            // has to be added here too for it to be filterable.
            fieldMap.put("UNIT_ID", "A.UNIT_ID");
            fieldMap.put("UNIT_CODE", "C.UNIT_CODE");
            fieldMap.put("UNIT_NAME", "C.UNIT_NAME");
            fieldMap.put("CPE_NUM", "A.CPE_NUM");
            fieldMap.put("CPN_NUM", "A.CPN_NUM");
            fieldMap.put("DOC_DATE", "B.DOC_DATE");
            fieldMap.put("CPE_TYPE", "A.CPE_TYPE");
            fieldMap.put("CPN_TYPE", "B.CPN_TYPE");

            // Vender columns: the id from CPN, the number from the vendee-specific SYS_UNIT_OWNER
            // row R and the name from SYS_UNIT F.
            fieldMap.put("VENDER_ID", "B.VENDER_ID");
            fieldMap.put("VENDER_NUM", "R.UNIT_NUM");
            fieldMap.put("VENDER_NAME", "F.UNIT_NAME");

            // Vendee-side fiscal unit and receiving-warehouse columns, with the flags that control
            // generation and checking on the vendee side.
            fieldMap.put("VDE_FSCL_UNIT_ID", "B.VDE_FSCL_UNIT_ID");
            fieldMap.put("VDE_FSCL_UNIT_CODE", "M.UNIT_CODE");
            fieldMap.put("VDE_FSCL_UNIT_NAME", "M.UNIT_NAME");
            fieldMap.put("VDE_INVD", "B.VDE_INVD");

            fieldMap.put("RCV_WAREH_ID", "B.RCV_WAREH_ID");
            fieldMap.put("RCV_WAREH_NUM", "D.UNIT_NUM");
            fieldMap.put("RCV_WAREH_NAME", "E.UNIT_NAME");
            fieldMap.put("CPE_AUTO_GEN", "B.CPE_AUTO_GEN");
            fieldMap.put("CPE_AUTO_CHK", "B.CPE_AUTO_CHK");
            fieldMap.put("CPE_GEN", "B.CPE_GEN");

            // Vender-side fiscal unit and delivering-warehouse columns, the vender flags and the
            // delivery fields.
            fieldMap.put("VDR_FSCL_UNIT_ID", "B.VDR_FSCL_UNIT_ID");
            fieldMap.put("VDR_FSCL_UNIT_CODE", "N.UNIT_CODE");
            fieldMap.put("VDR_FSCL_UNIT_NAME", "N.UNIT_NAME");
            fieldMap.put("DELIV_WAREH_ID", "B.DELIV_WAREH_ID");
            fieldMap.put("DELIV_WAREH_NUM", "G.UNIT_NUM");
            fieldMap.put("DELIV_WAREH_NAME", "H.UNIT_NAME");
            fieldMap.put("VDR_INVD", "B.VDR_INVD");
            fieldMap.put("CPR_GEN", "B.CPR_GEN");
            fieldMap.put("CPR_AUTO_GEN", "B.CPR_AUTO_GEN");
            fieldMap.put("CPR_AUTO_CHK", "B.CPR_AUTO_CHK");
            fieldMap.put("DR_DIFF_JGD", "B.DR_DIFF_JGD");
            fieldMap.put("DELIV_MTHD", "B.DELIV_MTHD");
            fieldMap.put("DELIV_PSTD", "B.DELIV_PSTD");
            fieldMap.put("DELIV_ADDR", "B.DELIV_ADDR");
            fieldMap.put("BXI_ENABLED", "B.BXI_ENABLED");

            // Ordered, delivered and received totals; all come from the CPN header.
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

            // The privilege parameter decides which note column the permitted ids restrict. It is
            // read with equals below, so a missing value fails there and the method returns false.
            SysParameterHome sysParameterWaiter = WaiterFactory.getWaiter(SysParameterHome.class);

            String dataPrivilegeField = sysParameterWaiter.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

            // ------------------------------------------------| 数据选择 |------------------------------------------------------------

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // The filter always starts with the unit condition, so each length check below is true
            // and every further clause is joined with AND.
            StringBuffer filter = new StringBuffer(" A.UNIT_ID = :UNIT_ID");

            // Raw holders are used because examine fills them with a Boolean and a BigDecimal
            // array, as the casts below show.
            VariantHolder allHolder = new VariantHolder();
            VariantHolder idsHolder = new VariantHolder();

            SysUserPaHome sysUserPaWaiter = WaiterFactory.getWaiter(SysUserPaHome.class);

            // The unit comes from the session, not from the key, so a user sees only notes of the
            // unit they are working as.
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

            // examine is asked for the VIEW right: allHolder says whether every note is visible,
            // and idsHolder holds the ids the user may see when it is not.
            if (! sysUserPaWaiter.examine(null, "VENDEE_COMPLIMENTARY_NOTE_VIEW",
                                                                        allHolder, idsHolder, errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            // Without full visibility, the permitted ids are joined into one comma list; ids {7,
            // 12} become "7,12".
            if (! ( (Boolean) allHolder.value).booleanValue()) {
                BigDecimal[] ids = (BigDecimal[]) idsHolder.value;

                if (filter.length() > 0) {
                    filter.append(" AND ");
                }

                StringBuffer buf = new StringBuffer();

                for (int i = 0; i < ids.length; i++) {
                    if (i > 0) {
                        buf.append(",");
                    }

                    buf.append(ids[i]);
                }

                filter.append("(");

                // The same id list restricts the vender column, the receiving-warehouse column,
                // both or either, depending on the mode. In mode "VENDER AND WAREHOUSE" with ids
                // {7, 12} the filter becomes " A.UNIT_ID = :UNIT_ID AND (B.VENDER_ID IN (7,12) AND
                // B.RCV_WAREH_ID IN (7,12))".
                if (dataPrivilegeField.equals("VENDER")) {
                    filter.append("B.VENDER_ID IN (");
                    filter.append(buf+")");
                } else if (dataPrivilegeField.equals("WAREHOUSE")) {
                    filter.append("B.RCV_WAREH_ID IN (");
                    filter.append(buf+")");
                } else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
                    filter.append("B.VENDER_ID IN (");
                    filter.append(buf+") ");
                    filter.append("AND B.RCV_WAREH_ID IN (");
                    filter.append(buf+")");
                } else { // any other value: vender or warehouse
                    filter.append("B.VENDER_ID IN (");
                    filter.append(buf+") ");
                    filter.append("OR B.RCV_WAREH_ID IN (");
                    filter.append(buf+")");
                }

                // The closing bracket keeps the OR of the default mode from escaping into the
                // surrounding AND chain.
                filter.append(")");
            }

            // A starting date from SysUserPaHome hides older documents; a null date adds no
            // condition.
            VariantHolder dateHolder = new VariantHolder();

            if (! sysUserPaWaiter.getStartingDate(null, dateHolder, errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            if (dateHolder.value != null) {
                if (filter.length() > 0) {
                    filter.append(" AND ");
                }

                // The date is written as an 8-digit yyyyMMdd literal inside $STRTODATE$, so the
                // comparison does not depend on the database's own date text format.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

                filter.append("(B.DOC_DATE >= $STRTODATE$('");
                filter.append(sdf.format( (Date) dateHolder.value));
                filter.append("'))");
            }

            // composeSql receives, in order, the select-from text, the where filter, empty
            // start-with and connect-by parts, the order-by column, the caller's key for further
            // conditions, and the field map that translates those conditions.
            ProvideHelper.composeSql(
                    ns,
                    "SELECT A.UNIT_ID, " +
                    "C.UNIT_CODE, " +
                    "C.UNIT_NAME, " +
                    "A.CPE_NUM, " +
                    "A.CPN_NUM, " +
                    "B.DOC_DATE, " +
                    "A.CPE_TYPE, " +
                    "B.CPN_TYPE, " +

                    "B.VENDER_ID, " +
                    "F.UNIT_NAME AS VENDER_NAME, " +
                    "R.UNIT_NUM AS VENDER_NUM, " +

                    "B.VDE_FSCL_UNIT_ID, " +
                    "M.UNIT_CODE AS VDE_FSCL_UNIT_CODE, " +
                    "M.UNIT_NAME AS VDE_FSCL_UNIT_NAME, " +
                    "B.RCV_WAREH_ID, " +
                    "D.UNIT_NUM AS RCV_WAREH_NUM, " +
                    "E.UNIT_NAME AS RCV_WAREH_NAME, " +
                    "B.VDE_INVD, " +
                    "B.CPE_AUTO_GEN, " +
                    "B.CPE_GEN, " +
                    "B.CPE_AUTO_CHK, " +

                    "B.VDR_FSCL_UNIT_ID, " +
                    "N.UNIT_CODE AS VDR_FSCL_UNIT_CODE, " +
                    "N.UNIT_NAME AS VDR_FSCL_UNIT_NAME, " +
                    "B.DELIV_WAREH_ID, " +
                    "G.UNIT_NUM AS DELIV_WAREH_NUM, " +
                    "H.UNIT_NAME AS DELIV_WAREH_NAME, " +
                    "B.VDR_INVD, " +
                    "B.CPR_GEN, " +
                    "B.CPR_AUTO_GEN, " +
                    "B.CPR_AUTO_CHK, " +
                    "B.DR_DIFF_JGD, " +
                    "B.DELIV_MTHD, " +
                    "B.DELIV_PSTD, " +
                    "B.DELIV_ADDR, " +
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

                    "B.OPR_ID, " +
                    "J.PRSNL_CODE AS OPR_CODE, " +
                    "J.FULL_NAME AS OPR_NAME, " +
                    "B.OP_TIME, " +
                    "B.EFFECTIVE, " +
                    "B.PROGRESS, " +
                    "B.CANCELLED, " +
                    "B.REMARKS, " +

                    "A.CHKR_ID, " +
                    " K.PRSNL_NUM AS CHKR_NUM, " +
                    "L.FULL_NAME AS CHKR_NAME, " +
                    "A.CHK_TIME, " +
                    "A.SUSPENDED " +
                    " FROM ((((((((((((((( " +
                    "CPE A " +
                    "INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) " +
                    "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID)) " +
                    "LEFT OUTER JOIN WAREH O ON (B.RCV_WAREH_ID = O.WAREH_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT_OWNER D ON (O.OWNER_ID = D.OWNER_ID AND O.WAREH_ID = D.UNIT_ID)) " +

                    "LEFT OUTER JOIN SYS_UNIT E ON (B.RCV_WAREH_ID = E.UNIT_ID)) " +

                    "LEFT OUTER JOIN SYS_UNIT F ON (B.VENDER_ID = F.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT_OWNER R ON (B.VENDEE_ID = R.OWNER_ID AND B.VENDER_ID = R.UNIT_ID)) " +

                    "LEFT OUTER JOIN WAREH P ON (B.DELIV_WAREH_ID = P.WAREH_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (P.OWNER_ID = G.OWNER_ID AND P.WAREH_ID = G.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT H ON (B.DELIV_WAREH_ID = H.UNIT_ID)) " +

                    "LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL_OWNER K ON (A.UNIT_ID = K.OWNER_ID AND A.CHKR_ID = K.PRSNL_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL L ON (A.CHKR_ID = L.PRSNL_ID)) " +

                    "LEFT OUTER JOIN SYS_UNIT M ON (B.VDE_FSCL_UNIT_ID = M.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT N ON (B.VDR_FSCL_UNIT_ID = N.UNIT_ID))",
                    // select ... from
                    filter.toString(), // where
                    "", // start with
                    "", // connect by
                    "A.CPE_NUM", // order by
                    key, // where key
                    fieldMap // field map
                    );

            // Only :UNIT_ID is bound here; it is the one named parameter this method writes into
            // the filter.
            ns.setBigDecimal("UNIT_ID", ownerId);

            ResultSet resultSet = ns.executeQuery();

            // The rows go into the caller's RecordSet, which the caller must have supplied in
            // recordSetHolder.
            RecordSetHelper.loadFromResultSet(resultSet, rs);

            // ------------------------------------------------| 返回成功 |--------------------------------------------------

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);

            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean add(Object arg, Object sets, VariantHolder<Object> keyHolder,
                                         VariantHolder<Object> updatedSetsHolder, VariantHolder<String> holder)
            throws RemoteException {
        // Creates a note from delta sets [header, lines, box lines]. The header set has to hold
        // exactly one record in state 1, the state add accepts (modify accepts 2). It numbers the
        // note, checks the ADD privilege, fills server-side defaults, writes CPN, then CPE, then
        // the lines, recomputes totals, and returns the new key in keyHolder and the saved sets in
        // updatedSetsHolder. Any failure returns false with the message in holder and the
        // transaction marked for rollback.
        try {
            DeltaRecordSet wDRSets[] = (DeltaRecordSet[]) sets;
            DeltaRecordSet wCPNSet = wDRSets[0];
            DeltaRecordSet wCPNDtlSet = wDRSets[1];
            DeltaRecordSet wCPNBxiSet = wDRSets[2];
            // The header check fails fast with an IllegalArgumentException before anything is
            // numbered or written.
            if ( (wCPNSet.recordCount() != 1) ||
                     (wCPNSet.getState(0) != 1)) {
                throw new IllegalArgumentException();
            }
            BigDecimal wOwnerId = (BigDecimal) WaiterFactory.getSession().
                    getContext().
                    getTopic("OWNER_ID");
            SysUserPaHome wSysUserPaHome = WaiterFactory.getWaiter(
                    SysUserPaHome.class);
            SysParameterHome wSysParameterHome = WaiterFactory.
                    getWaiter(SysParameterHome.class);
            String wPSDPrivilege = "";
            // When PS_DOCUMENT_UNIQUED_NUMBERED is true, the CPN and the CPE share one number,
            // which modify also relies on when it renames keys.
            boolean wJoinWithVndr = BoolStr.getBoolean(wSysParameterHome.getValue(
                    "PS_DOCUMENT_UNIQUED_NUMBERED"));
            SysRefNumberHome wSysRefNumberHome = WaiterFactory.
                    getWaiter(SysRefNumberHome.class);
            // A CPN number is fetched on every call, even when it is replaced below. It is drawn
            // under Global.GLOBAL_ID, whereas CPE numbers are drawn under the owning unit.
            String wCPNNum = (String) wSysRefNumberHome.fetch("CPN_NUM",
                    Global.GLOBAL_ID, 1);
            String wCPENum;
            // Worked cases: arg [u, "N1"] with shared numbering makes both numbers "N1"; arg [u,
            // "N1"] without it keeps the fetched CPN number and uses "N1" for the CPE; a null arg
            // with shared numbering uses the fetched CPN number for both; a null arg without it
            // fetches a separate CPE number for the owner.
            if (arg != null && ( (Object[]) arg)[1] != null) {
                wCPENum = (String) ( (Object[]) arg)[1];
                if (wJoinWithVndr == true) {
                    wCPNNum = wCPENum;
                }
            }
            else {
                if (wJoinWithVndr == true) {
                    wCPENum = wCPNNum;
                }
                else {
                    wCPENum = (String) wSysRefNumberHome.fetch("CPE_NUM", wOwnerId, 1);
                }
            }
            // The new key is handed back at once, in the same [unit id, CPE number] shape that get
            // and the other methods expect.
            keyHolder.value = new Object[] {wOwnerId, wCPENum};
            // Server time is used for the default document date and for the operation timestamp,
            // not the client's clock.
            Date wCurrentSysDate = WaiterFactory.
                                                            getWaiter(SysInformationHome.class).now();
            wPSDPrivilege = wSysParameterHome.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
            BigDecimal wVenderId = wCPNSet.getNewRecord(0).getField("VENDER_ID").
                    getNumber();
            // The privilege check below uses RCV_WAREH_ID as the client sent it, before the
            // default warehouse is filled in further down.
            BigDecimal wReWarehId = wCPNSet.getNewRecord(0).
                    getField("RCV_WAREH_ID").getNumber();
            // The four privilege modes: VENDER checks the vender id, WAREHOUSE the receiving
            // warehouse, "VENDER AND WAREHOUSE" requires both, and any other value is satisfied by
            // either. Each failed validate leaves its reason in holder, which becomes the
            // exception text.
            if (wPSDPrivilege.equals("VENDER")) {
                if (wSysUserPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_ADD",
                                                                        wVenderId, holder)
                        == false) {
                    throw new Exception(holder.value);
                }
            }
            else if (wPSDPrivilege.equals("WAREHOUSE")) {
                if (wSysUserPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_ADD",
                                                                        wReWarehId, holder)
                        == false) {
                    throw new Exception(holder.value);
                }
            }
            else if (wPSDPrivilege.equals("VENDER AND WAREHOUSE")) {
                if ( (wSysUserPaHome.validate(null,
                                                                            "VENDEE_COMPLIMENTARY_NOTE_ADD",
                                                                            wVenderId, holder) == false) ||
                        (wSysUserPaHome.validate(null,
                                                                         "VENDEE_COMPLIMENTARY_NOTE_ADD",
                                                                         wReWarehId, holder) == false)) {
                    throw new Exception(holder.value);
                }
            }
            else {
                // With && the warehouse check runs only after the vender check fails, so holder
                // carries the warehouse message when this throws.
                if ( (wSysUserPaHome.validate(null,
                                                                            "VENDEE_COMPLIMENTARY_NOTE_ADD",
                                                                            wVenderId, holder) == false) &&
                        (wSysUserPaHome.validate(null,
                                                                         "VENDEE_COMPLIMENTARY_NOTE_ADD",
                                                                         wReWarehId, holder) == false)) {
                    throw new Exception(holder.value);
                }
            }
            // A document date is required, so a missing one is set to the server's current date.
            if (wCPNSet.getNewRecord(0).getField("DOC_DATE").isNull()) {
                wCPNSet.getNewRecord(0).getField("DOC_DATE").setDate(wCurrentSysDate);
            }
            // The server-chosen CPN number overrides anything the client put in the record, and
            // the vendee side never starts with auto-generation or auto-check of the CPE.
            wCPNSet.getNewRecord(0).getField("CPN_NUM").setString(wCPNNum);
            wCPNSet.getNewRecord(0).getField("CPE_AUTO_GEN").setString("F");
            wCPNSet.getNewRecord(0).getField("CPE_AUTO_CHK").setString("F");
            // Default receiving warehouse when none was sent: first the vender record's
            // CPD_PU_WAREH_ID, then the vendee record's DFLT_PU_WAREH_ID. If both are empty, the
            // field stays null, and later stock registration falls back to the vendee id.
            if (wCPNSet.getNewRecord(0).getField("RCV_WAREH_ID").isNull() == true) {
                VenderHome wVenderHome = WaiterFactory.getWaiter(
                        VenderHome.class);
                VariantHolder wRecordSetHolder = new VariantHolder();
                wRecordSetHolder.value = new TransientRecordSet();
                boolean committed = false;
                RecordSet wVenderRecordSet;
                Record wVenderRecord = null;
                Object wPK[] = new Object[] {
                        wCPNSet.getNewRecord(0).getField("VENDER_ID").getNumber(),
                        wOwnerId};
                // The vender record is keyed [vender id, owner id]. A failed lookup is not an
                // error here: the code simply moves on to the vendee lookup.
                committed = wVenderHome.get(wPK, wRecordSetHolder, holder);
                if (committed) {
                    wVenderRecordSet = (RecordSet) wRecordSetHolder.value;
                    wVenderRecord = wVenderRecordSet.getRecord(0);
                    if (!wVenderRecord.getField("CPD_PU_WAREH_ID").isNull()) { //默认采购仓库
                        wCPNSet.getNewRecord(0).getField(
                                "RCV_WAREH_ID").setNumber(wVenderRecord.getField(
                                        "CPD_PU_WAREH_ID").getNumber());
                    }
                }
                // The vendee fallback runs when the vender record was not found or has no
                // warehouse of its own.
                if (wVenderRecord == null || wVenderRecord.getField("CPD_PU_WAREH_ID").isNull()) { //默认采购仓库
                    VendeeHome wVendeeHome = WaiterFactory.getWaiter(
                            VendeeHome.class);
                    wRecordSetHolder.value = new TransientRecordSet();
                    wPK = new Object[] {
                            wOwnerId
                            , wCPNSet.getNewRecord(0).getField("VENDER_ID").getNumber()
                    };
                    // Unlike the vender lookup, a failed vendee lookup aborts the add.
                    if (wVendeeHome.get(wPK, wRecordSetHolder, holder) == false) {
                        throw new Exception(holder.value);
                    }
                    RecordSet wVendeeRecordSet = (RecordSet) wRecordSetHolder.value;
                    Record wVendeeRecord = wVendeeRecordSet.getRecord(0);
                    if (!wVendeeRecord.getField("DFLT_PU_WAREH_ID").isNull()) { //默认采购仓库
                        wCPNSet.getNewRecord(0).getField(
                                "RCV_WAREH_ID").setNumber(wVendeeRecord.getField(
                                        "DFLT_PU_WAREH_ID").getNumber());
                    }
                }
            }
            VariantHolder wVariantHolder = new VariantHolder();
            wVariantHolder.value = null;
            // Whether SysDomainHome finds an entry for the vender id becomes VDR_INVD. That flag
            // later chooses between delivered and ordered quantities, and between "IT" and "EP"
            // stock references.
            boolean isExisted = WaiterFactory.getWaiter(
                    SysDomainHome.class).get(
                    wVenderId, wVariantHolder, holder);
            wCPNSet.getNewRecord(0).getField("VDR_INVD").setString(BoolStr.getString(
                    isExisted));
            // When no entry exists, the CPR auto-generate and auto-check flags are forced to "F"
            // whatever the client sent.
            if (isExisted == false) {
                wCPNSet.getNewRecord(0).getField("CPR_AUTO_GEN").setString("F");
                wCPNSet.getNewRecord(0).getField("CPR_AUTO_CHK").setString("F");
            }
            // Fixed starting state for a new note: vendee flag on, CPR not generated, totals zero
            // until the line aggregation below replaces them, and progress PG, not effective, not
            // suspended, not cancelled. The one header record feeds both the CPN and the CPE
            // insert, so fields of either table are set here.
            wCPNSet.getNewRecord(0).getField("VDE_INVD").setString("T");
            wCPNSet.getNewRecord(0).getField("CPR_GEN").setString("F");
            wCPNSet.getNewRecord(0).getField("TTL_QTY").setNumber(BigDecimal.ZERO);
            wCPNSet.getNewRecord(0).getField("TTL_BOX").setNumber(BigDecimal.ZERO);
            wCPNSet.getNewRecord(0).getField("TTL_VAL").setNumber(BigDecimal.ZERO);
            // Operator id, code and name come from the session topics, not from the client's
            // record.
            wCPNSet.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
                    WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            wCPNSet.getNewRecord(0).getField("OPR_CODE").setString( (String)
                    WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
            wCPNSet.getNewRecord(0).getField("OPR_NAME").setString( (String)
                    WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            wCPNSet.getNewRecord(0).getField("OP_TIME").setTimestamp(wCurrentSysDate);
            wCPNSet.getNewRecord(0).getField("EFFECTIVE").setString("F");
            wCPNSet.getNewRecord(0).getField("PROGRESS").setString("PG");
            wCPNSet.getNewRecord(0).getField("SUSPENDED").setString("F");
            wCPNSet.getNewRecord(0).getField("CANCELLED").setString("F");
            // One ResolveHelper is reused for every table, so its table, omitFields,
            // foreignKeyValues and listener fields are reset before each save.
            ResolveHelper wResolveHelper = new ResolveHelper();
            wResolveHelper.db = TxUnit.getConnection();
            // These values fill columns the client record does not carry: the CPE key, the vendee
            // on CPN as the owner unit, and CPE_GEN "T", which keeps a note created here out of
            // listCandidate. The same map is applied to both the CPN and the CPE save.
            HashMap foreignKeyValues = new HashMap();
            foreignKeyValues.put("UNIT_ID", wOwnerId);
            foreignKeyValues.put("CPE_NUM", wCPENum);
            foreignKeyValues.put("VENDEE_ID", wOwnerId);
            foreignKeyValues.put("CPE_GEN", "T");
            wResolveHelper.foreignKeyValues = foreignKeyValues;
            wResolveHelper.table = "CPN";
            wResolveHelper.option = 1;
            // Delivered and received totals and the checker fields are not written at creation;
            // receive and check set them later.
            wResolveHelper.omitFields = new String[] {
                    "TTL_DELIV_QTY"
                    , "TTL_DELIV_BOX"
                    , "TTL_DELIV_VAL"
                    , "TTL_RCV_QTY"
                    , "TTL_RCV_BOX"
                    , "TTL_RCV_VAL"
                    , "CHKR_ID"
                    , "CHK_TIME"};
            // The CPN row is written first and the CPE row second, both from the same header
            // record, which already carries the CPN_NUM set above.
            wResolveHelper.save(wCPNSet);
            wResolveHelper.table = "CPE";
            wResolveHelper.save(wCPNSet);
            // Lines are optional. When present, the foreign-key map is cleared and holds only
            // CPN_NUM, so every line is tied to the new CPN and none of the header values leak
            // into the line rows.
            if (wCPNDtlSet.recordCount() > 0) {
                wResolveHelper.table = "CPN_DTL";
                wResolveHelper.omitFields = new String[] {
                        "DELIV_QTY", "DELIV_VAL", "RCV_QTY", "RCV_VAL"};
                foreignKeyValues.clear();
                foreignKeyValues.put("CPN_NUM", wCPNNum);
                wResolveHelper.save(wCPNDtlSet);
                // The aggregate sums the QTY and VAL columns of the lines into the CPN's TTL_QTY
                // and TTL_VAL and returns the totals; lines with QTY 3 and 5 give TTL_QTY 8. The
                // totals are then copied into the returned header record so the client sees what
                // was stored.
                ResolveHelper.Aggregate wAggregates[] = new ResolveHelper.Aggregate[2];
                wAggregates[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
                wAggregates[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");
                Object wTotals[] = wResolveHelper.aggregate(wAggregates,
                        "CPN");
                if (wCPNSet.recordCount() == 1) {
                    wCPNSet.getNewRecord(0).getField("TTL_QTY").setNumber( (BigDecimal)
                            wTotals[0]);
                    wCPNSet.getNewRecord(0).getField("TTL_VAL").setNumber( (BigDecimal)
                            wTotals[1]);
                }
            }
            // Box lines follow the same pattern. Their save runs with EigenStringHome's resolve
            // listener attached, and the listener is cleared afterwards so no later save on this
            // helper uses it.
            if (wCPNBxiSet.recordCount() > 0) {
                wResolveHelper.table = "CPN_BXI";
                wResolveHelper.omitFields = new String[] {
                        "DELIV_BOX", "RCV_BOX"};
                foreignKeyValues.clear();
                foreignKeyValues.put("CPN_NUM", wCPNNum);
                EigenStringHome wEigenStringHome = WaiterFactory.getWaiter(EigenStringHome.class);
                wResolveHelper.listener = wEigenStringHome.getResolveListener();
                wResolveHelper.save(wCPNBxiSet);
                wResolveHelper.listener = null;

                // Only BOX is summed for box lines, into TTL_BOX; quantity and value totals come
                // from the product lines alone.
                ResolveHelper.Aggregate wAggregates[] = new ResolveHelper.Aggregate[1];
                wAggregates[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX");
                Object wTotals[] = wResolveHelper.aggregate(wAggregates,
                        "CPN");
                if (wCPNSet.recordCount() == 1) {
                    wCPNSet.getNewRecord(0).getField("TTL_BOX").setNumber( (BigDecimal)
                            wTotals[0]);

                }
            }
            // The saved sets are copied into fresh delta sets so the caller gets back the
            // server-filled values, such as the numbers, defaults and totals.
            DeltaRecordSet wUpdatedDRSet[] = new DeltaRecordSet[] {
                    new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()
            };
            RecordSetHelper.saveToDeltaRecordSet(wCPNSet, wUpdatedDRSet[0]);
            RecordSetHelper.saveToDeltaRecordSet(wCPNDtlSet, wUpdatedDRSet[1]);
            RecordSetHelper.saveToDeltaRecordSet(wCPNBxiSet, wUpdatedDRSet[2]);
            updatedSetsHolder.value = wUpdatedDRSet;
            return true;
        }
        catch (Exception ex) {
            // Any failure, including a thrown privilege message, ends here: holder gets the text,
            // the transaction is marked for rollback, and false is returned.
            ExceptionFormat.format(ex, holder);
            TxUnit.setRollback();
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean modify(Object arg, Object sets, VariantHolder<Object> keyHolder,
                                                VariantHolder<Object> updatedSetsHolder, VariantHolder<String> holder) throws
            RemoteException {
        // Updates an unconfirmed note from delta sets; the header set has to hold exactly one
        // record in state 2. keyHolder may carry a new key. When it differs from arg, the CPE key
        // is changed, and with shared numbering the CPN, its lines and any generated CPR are
        // renumbered to match. The note must be unsuspended and its CPN still in PG and not
        // cancelled. The CPN and CPE are then saved, lines and totals are redone, and the saved
        // sets are returned.
        try {
            DeltaRecordSet wDRSets[] = (DeltaRecordSet[]) sets;
            DeltaRecordSet wCPNSet = wDRSets[0];
            DeltaRecordSet wCPNDtlSet = wDRSets[1];
            DeltaRecordSet wCPNBxiSet = wDRSets[2];
            if ( (wCPNSet.recordCount() != 1) ||
                     (wCPNSet.getState(0) != 2)) {
                throw new IllegalArgumentException();
            }
            SysUserPaHome wSysUserPaHome = WaiterFactory.getWaiter(
                    SysUserPaHome.class);
            SysParameterHome wSysParameterHome = WaiterFactory.
                    getWaiter(SysParameterHome.class);
            ResolveHelper wResolveHelper = new ResolveHelper();
            wResolveHelper.db = TxUnit.getConnection();
            //供方单据已生成时，供方不能修改
            if (BoolStr.getBoolean(wCPNSet.getOldRecord(0).getField("CPR_GEN").getString()) == true) {
                wCPNSet.getNewRecord(0).getField("VENDER_ID").copyFrom(wCPNSet.getOldRecord(0).getField("VENDER_ID"));
            }
            // The vender id is read after the CPR_GEN guard above, so it is the stored vender
            // whenever a CPR exists.
            BigDecimal wVenderId = wCPNSet.getNewRecord(0).getField("VENDER_ID").
                    getNumber();
            // arg is the key the note had before the edit; keyHolder carries the key the caller
            // wants after it.
            Object oldKeys[] = (Object[]) arg;
            String wCPENum = (String) oldKeys[1];
            String wCPNNum = null;
            // A null keyHolder value means no renaming, so the old key is reported back unchanged.
            if (keyHolder.value == null) {
                keyHolder.value = arg;
            }
            else {
                Object newKeys[] = (Object[]) keyHolder.value;
                BigDecimal wUnitId = (BigDecimal) newKeys[0];
                String wSrcCPENum = (String) newKeys[1];
                // Units are compared with compareTo, so BigDecimal ids that differ only in scale
                // count as the same unit.
                if (! ( ( (BigDecimal) oldKeys[0]).compareTo(wUnitId) == 0 &&
                             wCPENum.equals(wSrcCPENum))) {
                    // The CPE row is re-keyed first, so the guards below look the note up under
                    // its new CPE number.
                    wResolveHelper.table = "CPE";
                    wResolveHelper.changeKey(arg, keyHolder.value);
                    if (BoolStr.getBoolean(wSysParameterHome.
                                                                 getValue("PS_DOCUMENT_UNIQUED_NUMBERED")) ==
                            true) {
                        // With shared numbering, the CPN number follows the CPE number, and CPR,
                        // CPN_DTL and CPN_BXI are listed as child tables for the change.
                        // childTables is cleared right after so the CPR key change below does not
                        // use it.
                        wResolveHelper.table = "CPN";
                        wResolveHelper.childTables = new String[] {
                                "CPR", "CPN_DTL", "CPN_BXI"};
                        wResolveHelper.changeKey(wCPENum, wSrcCPENum);
                        wCPNNum = wSrcCPENum;
                        wResolveHelper.childTables = null;
                        // A generated CPR carries the same number under the vender's unit, so its
                        // key [vender id, number] is renamed as well.
                        if (BoolStr.getBoolean(wCPNSet.getOldRecord(0).getField("CPR_GEN").getString()) == true) {
                            wResolveHelper.table = "CPR";
                            wResolveHelper.changeKey(new Object[] {wVenderId, wCPENum}, new Object[] {wVenderId,wSrcCPENum});
                        }
                    }
                }
            }
            // From here on the method works with the new key, whether or not it was renamed.
            BigDecimal wUnitId = (BigDecimal) ( (Object[]) keyHolder.value)[0];
            String wSrcCPENum = (String) ( (Object[]) keyHolder.value)[1];
            // Without a CPN rename, the CPN number is the one stored in the old record.
            if (wCPNNum == null) {
                wCPNNum = wCPNSet.getOldRecord(0).getField("CPN_NUM").getString();
            }
            wCPNSet.getNewRecord(0).getField("CPN_NUM").setString(wCPNNum);
            // The note must belong to the session's current unit; otherwise the edit is rejected
            // before any guard update runs.
            if (WaiterFactory.getSession().getContext().getTopic("OWNER_ID").equals(wUnitId) == false) {
                throw new IllegalArgumentException();
            }
            // Lock the note rows and make sure they are still open for editing
            NamedStatement wNamedStatement = new NamedStatement(TxUnit.getConnection());
            wNamedStatement.prepare(
                    "UPDATE CPE SET SUSPENDED = SUSPENDED WHERE " +
                    "UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM AND SUSPENDED = :SUSPENDED");
            wNamedStatement.setBigDecimal("UNIT_ID", wUnitId);
            wNamedStatement.setString("CPE_NUM", wSrcCPENum);
            wNamedStatement.setString("SUSPENDED", "F");
            int wRowCount = wNamedStatement.executeUpdate();
            // Exactly one CPE row must match; zero means the note is missing or suspended.
            if (wRowCount != 1) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel.
                        getDefault().
                        getCaption("CPE"), wSrcCPENum));
            }
            // The CPN must still be in PG and not cancelled. confirm moves it to CN, so only
            // unconfirmed notes can be edited.
            wNamedStatement.prepare(
                    "UPDATE CPN SET PROGRESS = PROGRESS WHERE " +
                    "CPN_NUM = :CPN_NUM AND " +
                    "PROGRESS = :PROGRESS AND " +
                    "CANCELLED = :CANCELLED");
            wNamedStatement.setString("CPN_NUM", wCPNNum);
            wNamedStatement.setString("PROGRESS", "PG");
            wNamedStatement.setString("CANCELLED", "F");
            wRowCount = wNamedStatement.executeUpdate();
            if (wRowCount != 1) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"), DataModel.
                        getDefault().
                        getCaption("CPE"), wSrcCPENum));
            }
            Date wCurrentSysDate = WaiterFactory.
                                                            getWaiter(SysInformationHome.class).now();
            // The MODIFY right is checked with the same four modes as in add, against the vender
            // and the warehouse in the edited record.
            String wPSDPrivilege = wSysParameterHome.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
            BigDecimal wReWarehId = wCPNSet.getNewRecord(0).
                    getField("RCV_WAREH_ID").getNumber();
            if (wPSDPrivilege.equals("VENDER")) {
                if (wSysUserPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_MODIFY",
                                                                        wVenderId, holder) == false) {
                    throw new Exception(holder.value);
                }
            }
            else if (wPSDPrivilege.equals("WAREHOUSE")) {
                if (wSysUserPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_MODIFY",
                                                                        wReWarehId, holder) == false) {
                    throw new Exception(holder.value);
                }
            }
            else if (wPSDPrivilege.equals("VENDER AND WAREHOUSE")) {
                if ( (wSysUserPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_MODIFY",
                                                                            wVenderId, holder) == false) ||
                        (wSysUserPaHome.validate(null,
                                                                         "VENDEE_COMPLIMENTARY_NOTE_MODIFY",
                                                                         wReWarehId, holder) == false)) {
                    throw new Exception(holder.value);
                }
            }
            else {
                if ( (wSysUserPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_MODIFY",
                                                                            wVenderId, holder) == false) &&
                        (wSysUserPaHome.validate(null,
                                                                         "VENDEE_COMPLIMENTARY_NOTE_MODIFY",
                                                                         wReWarehId, holder) == false)) {
                    throw new Exception(holder.value);
                }
            }
            // The same header fixes as in add: a default date, the CPN number, a fresh VDR_INVD
            // from SysDomainHome, and the current operator and time.
            if (wCPNSet.getNewRecord(0).getField("DOC_DATE").isNull()) {
                wCPNSet.getNewRecord(0).getField("DOC_DATE").setDate(wCurrentSysDate);
            }
            wCPNSet.getNewRecord(0).getField("CPN_NUM").setString(wCPNNum);
            VariantHolder wVariantHolder = new VariantHolder();
            wVariantHolder.value = null;
            boolean wOK = WaiterFactory.getWaiter(
                    SysDomainHome.class).get(
                    wVenderId, wVariantHolder, holder);
            wCPNSet.getNewRecord(0).getField("VDR_INVD").setString(BoolStr.getString(
                    wOK));
            if (wOK == false) {
                wCPNSet.getNewRecord(0).getField("CPR_AUTO_GEN").setString("F");
                wCPNSet.getNewRecord(0).getField("CPR_AUTO_CHK").setString("F");
            }
            wCPNSet.getNewRecord(0).getField("OPR_ID").setNumber( (BigDecimal)
                    WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            wCPNSet.getNewRecord(0).getField("OPR_CODE").setString( (String)
                    WaiterFactory.getSession().getContext().getTopic("USER_CODE"));
            wCPNSet.getNewRecord(0).getField("OPR_NAME").setString( (String)
                    WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
            wCPNSet.getNewRecord(0).getField("OP_TIME").setTimestamp(wCurrentSysDate);
            // omitFields keeps the vendee, the vendee-side flags, delivered and received totals,
            // checker fields and state flags out of the update, so a client edit cannot change
            // them; only the dedicated state methods do.
            wResolveHelper.table = "CPN";
            wResolveHelper.option = 1;
            HashMap foreignKeyValues = new HashMap();
            foreignKeyValues.put("CPN_NUM", wCPNNum);
            wResolveHelper.foreignKeyValues = foreignKeyValues;
            wResolveHelper.omitFields = new String[] {
                    "VENDEE_ID", "VDE_INVD", "CPE_AUTO_GEN", "CPE_GEN", "CPE_AUTO_CHK"
                    , "TTL_DELIV_QTY", "TTL_DELIV_BOX", "TTL_DELIV_VAL"
                    , "TTL_RCV_QTY", "TTL_RCV_BOX", "TTL_RCV_VAL", "CHKR_ID", "CHK_TIME"
                    , "PROGRESS", "EFFECTIVE", "SUSPENDED", "CANCELLED"};
            wResolveHelper.save(wCPNSet);
            // The same header record is then saved to CPE under the possibly new key.
            foreignKeyValues.clear();
            foreignKeyValues.put("UNIT_ID", wUnitId);
            foreignKeyValues.put("CPE_NUM", wSrcCPENum);
            wResolveHelper.foreignKeyValues = foreignKeyValues;
            wResolveHelper.table = "CPE";
            wResolveHelper.save(wCPNSet);
            // Lines are saved under the CPN number, and the QTY and VAL totals are recomputed from
            // the stored lines afterwards, so deleted or changed lines are reflected.
            if (wCPNDtlSet.recordCount() > 0) {
                wResolveHelper.table = "CPN_DTL";
                foreignKeyValues.clear();
                foreignKeyValues.put("CPN_NUM", wCPNNum);
                wResolveHelper.save(wCPNDtlSet);
                ResolveHelper.Aggregate wAggregates[] = new ResolveHelper.Aggregate[2];
                wAggregates[0] = new ResolveHelper.Aggregate(0, "QTY", "TTL_QTY");
                wAggregates[1] = new ResolveHelper.Aggregate(0, "VAL", "TTL_VAL");
                Object wTotals[] = wResolveHelper.aggregate(wAggregates,
                        "CPN");
                if (wCPNSet.recordCount() == 1) {
                    wCPNSet.getNewRecord(0).getField("TTL_QTY").setNumber( (BigDecimal)
                            wTotals[0]);
                    wCPNSet.getNewRecord(0).getField("TTL_VAL").setNumber( (BigDecimal)
                            wTotals[1]);
                }
            }
            // Box lines are saved with the EigenStringHome listener attached only for this save,
            // and TTL_BOX is recomputed after it.
            if (wCPNBxiSet.recordCount() > 0) {
                wResolveHelper.table = "CPN_BXI";
                foreignKeyValues.clear();
                foreignKeyValues.put("CPN_NUM", wCPNNum);
                EigenStringHome wEigenStringHome = WaiterFactory.getWaiter(EigenStringHome.class);
                wResolveHelper.listener = wEigenStringHome.getResolveListener();
                wResolveHelper.save(wCPNBxiSet);
                wResolveHelper.listener = null;

                ResolveHelper.Aggregate wAggregates[] = new ResolveHelper.Aggregate[1];
                wAggregates[0] = new ResolveHelper.Aggregate(0, "BOX", "TTL_BOX");
                Object wTotals[] = wResolveHelper.aggregate(wAggregates,
                        "CPN");
                if (wCPNSet.recordCount() == 1) {
                    wCPNSet.getNewRecord(0).getField("TTL_BOX").setNumber( (BigDecimal)
                            wTotals[0]);

                }
            }
            // The returned sets carry the recomputed totals and the final CPN number.
            DeltaRecordSet wUpdatedDRSet[] = new DeltaRecordSet[] {
                    new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()
            };
            RecordSetHelper.saveToDeltaRecordSet(wCPNSet, wUpdatedDRSet[0]);
            RecordSetHelper.saveToDeltaRecordSet(wCPNDtlSet, wUpdatedDRSet[1]);
            RecordSetHelper.saveToDeltaRecordSet(wCPNBxiSet, wUpdatedDRSet[2]);
            updatedSetsHolder.value = wUpdatedDRSet;
            return true;
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, holder);
            TxUnit.setRollback();
        }
        return false;
    }

    public boolean remove(Object key, VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String cpeNum = (String) ((Object[]) key)[1];

            SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // A no-op update whose row count tells whether the note exists and is not suspended.
            ns.prepare("UPDATE CPE SET SUSPENDED = SUSPENDED" + " WHERE UNIT_ID = :UNIT_ID"
                    + " AND CPE_NUM = :CPE_NUM" + " AND SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("CPE_NUM", cpeNum);
            ns.setString("SUSPENDED", "F");
            if (ns.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_DELETED"), DataModel.getDefault().getCaption("CPE"), cpeNum));
            }

            // The outer join to CPR gives CPR_NUM null when no CPR exists for the CPN.
            ns.prepare("SELECT A.CPN_NUM, B.CPR_AUTO_GEN, B.CPR_GEN, B.VENDER_ID, B.RCV_WAREH_ID, C.CPR_NUM"
                    + " FROM ((CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))"
                    + "LEFT OUTER JOIN CPR C ON (B.CPN_NUM = C.CPN_NUM))"
                    + "WHERE A.UNIT_ID = :UNIT_ID" + " AND A.CPE_NUM = :CPE_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("CPE_NUM", cpeNum);
            java.sql.ResultSet rs = ns.executeQuery();

            rs.next();
            String cpnNum = rs.getString("CPN_NUM");
            boolean cprAutoGen = BoolStr.getBoolean(rs.getString("CPR_AUTO_GEN"));
            boolean cprGen = BoolStr.getBoolean(rs.getString("CPR_GEN"));
            java.math.BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            java.math.BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
            String cprNum = rs.getString("CPR_NUM");
            rs.close();

            SysParameterHome sp = WaiterFactory.getWaiter(SysParameterHome.class);
            String purchaseDataPrivilegeField = sp.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

            // The DELETE right is checked in the same four modes as elsewhere, against the stored
            // vender and receiving warehouse.
            if (purchaseDataPrivilegeField.equals("VENDER")) {
                if (!userPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_DELETE",
                        venderId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (purchaseDataPrivilegeField.equals("WAREHOUSE")) {
                if (!userPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_DELETE",
                        rcvWarehId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (purchaseDataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
                if (
                        !(userPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_DELETE",
                                venderId, message)) || !(userPaHome.validate(null,
                                "VENDEE_COMPLIMENTARY_NOTE_DELETE", rcvWarehId, message))) {
                    throw new Exception(message.value);
                }
            }
            else {
                // With &&, the warehouse check runs only when the vender check fails, so message holds the
                // warehouse message when this throws.
                if (!(userPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_DELETE",
                        venderId, message)) &&

                        !(userPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_DELETE",
                                rcvWarehId, message))) {
                    throw new Exception(message.value);
                }
            }

            // Setting CPE_GEN to "F" frees the CPN again; listCandidate and confirmCandidate look
            // for exactly that value. The progress condition lets deletion go ahead only from PG
            // or CN, so a checked or received note cannot be deleted.
            ns.prepare("UPDATE CPN SET CPE_GEN = :CPE_GEN"
                    + " WHERE CPN_NUM = :CPN_NUM AND (PROGRESS = :PROG1 OR PROGRESS = :PROG2)"
                    + " AND CANCELLED = :CANCELLED");
            ns.setString("CPN_NUM", cpnNum);
            ns.setString("PROG1", "PG");
            ns.setString("PROG2", "CN");
            ns.setString("CANCELLED", "F");
            ns.setString("CPE_GEN", "F");
            if (ns.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_DELETED"), DataModel.getDefault().getCaption("CPE"), cpeNum));
            }

            // The CPE row is removed by its key while the CPN is still present, so the vender-side
            // removal below can still read the CPN.
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "CPE";
            rh.removeByKey(key);

            if (cprAutoGen && cprGen) {
                // The passkey was either already held or is granted here; remembering which lets
                // the finally block revoke it only in the second case.
                boolean hadPasskey = userPaHome.hasPasskey();
                try {
                    userPaHome.grantPasskey();

                    // Switching OWNER_ID makes the vender's home run as the vender's unit; the
                    // finally block switches back even if the removal fails.
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", venderId);

                    // The CPR key is [vender id, CPR number], with the number from the outer join
                    // above.
                    Object[] cprKey = new Object[] {
                            venderId,
                            cprNum
                    };

                    VenderComplimentaryNoteHome cpnHome = WaiterFactory
                            .getWaiter(VenderComplimentaryNoteHome.class);
                    if (!cpnHome.remove(cprKey, message)) {
                        throw new Exception(message.value);
                    }
                }
                finally {
                    if (!hadPasskey) {
                        userPaHome.revokePasskey();
                    }
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                }
            }

            // The CPN and its lines are deleted only when no CPR was ever generated. Whenever
            // CPR_GEN was true the shared rows stay, now with CPE_GEN "F". Lines and box lines go
            // before the header row.
            if (!cprGen) {
                ns.prepare("DELETE FROM CPN_DTL WHERE CPN_NUM = :CPN_NUM");
                ns.setString("CPN_NUM", cpnNum);
                ns.executeUpdate();

                ns.prepare("DELETE FROM CPN_BXI WHERE CPN_NUM = :CPN_NUM");
                ns.setString("CPN_NUM", cpnNum);
                ns.executeUpdate();

                ns.prepare("DELETE FROM CPN WHERE CPN_NUM = :CPN_NUM");
                ns.setString("CPN_NUM", cpnNum);
                ns.executeUpdate();
            }

            // The audit entry records the session's OWNER_CODE and the CPE number.
            Object[] sup = new Object[] {
                    WaiterFactory.getSession().getContext().
                    getTopic("OWNER_CODE"), cpeNum};
            SysAuditHome sah = WaiterFactory.getWaiter(SysAuditHome.class);
            sah.audit(null, "VENDEE_COMPLIMENTARY_NOTE_DELETE", sup);

            return true;

        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Confirms a note: the CPN moves from PG to CN. Optional cleanup and an emptiness check run
     * first, then the two fiscal units are stored, box lines are checked against product lines,
     * and a CPR is generated on the vender side when the note asks for it. A broadcast announces
     * the confirmation. With a non-null hint the fresh note is returned through get; with null the
     * method just returns true.
     */
    public boolean confirm(Object key, VariantHolder<Object> hint, VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String cpeNum = (String) ((Object[]) key)[1];

            SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);

            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // The note must exist and not be suspended; here any non-zero count passes.
            ns.prepare("UPDATE CPE SET SUSPENDED = SUSPENDED" + " WHERE UNIT_ID = :UNIT_ID"
                    + " AND CPE_NUM = :CPE_NUM" + " AND SUSPENDED = :SUSPENDED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("CPE_NUM", cpeNum);
            ns.setString("SUSPENDED", "F");
            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("CPE"), cpeNum));
            }

            // Both warehouses and both parties are read now because the fiscal unit lookups and
            // the CPR generation need them after the progress change.
            ns.prepare("SELECT A.CPN_NUM, B.BXI_ENABLED, B.CPR_AUTO_GEN"
                    + ", B.CPR_GEN, B.VENDEE_ID,B.VENDER_ID, B.RCV_WAREH_ID, B.DELIV_WAREH_ID"
                    + " FROM (CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))"
                    + "WHERE A.UNIT_ID = :UNIT_ID" + " AND A.CPE_NUM = :CPE_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("CPE_NUM", cpeNum);
            java.sql.ResultSet rs = ns.executeQuery();

            rs.next();
            String cpnNum = rs.getString("CPN_NUM");
            boolean cprAutoGen = BoolStr.getBoolean(rs.getString("CPR_AUTO_GEN"));
            boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            boolean cprGen = BoolStr.getBoolean(rs.getString("CPR_GEN"));
            java.math.BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
            java.math.BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            java.math.BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
            java.math.BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            rs.close();

            SysParameterHome sp = WaiterFactory.getWaiter(SysParameterHome.class);
            String purchaseDataPrivilegeField = sp.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

            // The CONFIRM right uses the same four privilege modes, checked against the stored
            // vender and receiving warehouse.
            if (purchaseDataPrivilegeField.equals("VENDER")) {
                if (!userPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_CONFIRM",
                        venderId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (purchaseDataPrivilegeField.equals("WAREHOUSE")) {
                if (!userPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_CONFIRM",
                        rcvWarehId, message)) {
                    throw new Exception(message.value);
                }
            }
            else if (purchaseDataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
                if (
                        !(userPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_CONFIRM",
                                venderId, message)) || !(userPaHome.validate(null,
                                "VENDEE_COMPLIMENTARY_NOTE_CONFIRM", rcvWarehId, message))) {
                    throw new Exception(message.value);
                }
            }
            else {
                if (
                        !(userPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_CONFIRM",
                                venderId, message)) &&
                        !(userPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_CONFIRM",
                                rcvWarehId, message))) {
                    throw new Exception(message.value);
                }
            }

            // Each parameter text is parsed by PatternedCodeTable and looked up for document type
            // "CPE"; the result is read as a boolean, so each cleanup and check can be switched on
            // per document type.
            PatternedCodeTable pct = new PatternedCodeTable(sp.getValue(
                    "DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"));
            boolean clearZeroDetailLineWhenConfirmed = BoolStr
                    .getBoolean(pct.get(new String[] {"CPE"}, null));

            pct = new PatternedCodeTable(sp.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"));
            boolean emptyDetailCheckWhenConfirmed = BoolStr.getBoolean(pct.
                    get(new String[] {"CPE"}, null));
            //清除0数量明细
            if (clearZeroDetailLineWhenConfirmed) {
                // Zero lines are deleted before the emptiness check runs. With both options on, a
                // note whose lines all have QTY 0 loses them here and then fails the check below.
                ns.prepare("DELETE FROM CPN_DTL WHERE CPN_NUM = :CPN_NUM AND QTY = 0");
                ns.setString("CPN_NUM", cpnNum);
                ns.executeUpdate();

                // Box lines with BOX 0 are removed by the same option.
                ns.prepare("DELETE FROM CPN_BXI WHERE CPN_NUM = :CPN_NUM AND BOX = 0");
                ns.setString("CPN_NUM", cpnNum);
                ns.executeUpdate();
            }

            //检查明细是否为空
            if (emptyDetailCheckWhenConfirmed) {
                // Only CPN_DTL lines are counted, so a note with box lines but no product lines
                // counts as empty.
                ns.prepare("SELECT COUNT(*) AS CNT FROM CPN_DTL WHERE CPN_NUM = :CPN_NUM");
                ns.setString("CPN_NUM", cpnNum);
                java.sql.ResultSet rs_temp = ns.executeQuery();
                // The message is built here and thrown, and the catch block formats it into the
                // holder again.
                if (!rs_temp.next() || rs_temp.getInt("CNT") == 0) {
                    message.value = MessageFormat.format(DataModel.getDefault().getSentence(
                            "MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                                                                                             DataModel.getDefault().getCaption("CPE"), cpeNum);
                    throw new Exception(message.value);
                }
                rs_temp.close();
            }

            // The PG-to-CN move is conditional: zero rows means the note was already confirmed or
            // is cancelled.
            ns.prepare("UPDATE CPN SET PROGRESS = :NEW_PROGRESS WHERE CPN_NUM = :CPN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            ns.setString("CPN_NUM", cpnNum);
            ns.setString("PROGRESS", "PG");
            ns.setString("CANCELLED", "F");
            ns.setString("NEW_PROGRESS", "CN");
            if (ns.executeUpdate()==0)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"), DataModel.getDefault().getCaption("CPE"), cpeNum));



        // The vender-side fiscal unit comes from the delivering warehouse, or, when there is none,
        // from the vender record keyed [vender, vendee]. The vendee side comes from the receiving
        // warehouse, or, when there is none, from the vendee's company record. A null FSCL_UNIT_ID
        // leaves that column null.
        java.math.BigDecimal vdrFsclUnitId = null;
        java.math.BigDecimal vdeFsclUnitId = null;
        VariantHolder vh = new VariantHolder();
        // The same holder is passed to each lookup below, and its record 0 is read right after
        // that lookup.
        vh.value = new RecordSet();

        WarehouseHome warehouseHome = WaiterFactory.getWaiter(WarehouseHome.class);
        if (delivWarehId != null) {
                if (!warehouseHome.get(delivWarehId, vh, message)) {
                        throw new Exception(message.value);
                } else {
                        if(!((RecordSet) vh.value).getRecord(0).getField("FSCL_UNIT_ID").isNull()) {
                            vdrFsclUnitId = ((RecordSet) vh.value).getRecord(0).getField("FSCL_UNIT_ID").
                                getNumber();
                         }
                }
        
        } else {
    	
            VenderHome venderHome = WaiterFactory.getWaiter(VenderHome.class);
                // A failed vender lookup aborts the confirmation, unlike in add, where a missing
                // vender record only skips a default.
                if (!venderHome.get(new java.lang.Object[] {venderId, vendeeId}, vh, message)) {
                        throw new Exception(message.value);
                } else {
                    if(!((RecordSet) vh.value).getRecord(0).getField("FSCL_UNIT_ID").isNull()){
                        vdrFsclUnitId = ((RecordSet) vh.value).getRecord(0).getField("FSCL_UNIT_ID").
                                getNumber();
                    }
                }
        }

        if (rcvWarehId != null) {
                if (!warehouseHome.get(rcvWarehId, vh, message)) {
                        throw new Exception(message.value);
                } else {
                        if(!((RecordSet) vh.value).getRecord(0).getField("FSCL_UNIT_ID").isNull()) {
                            vdeFsclUnitId = ((RecordSet) vh.value).getRecord(0).getField("FSCL_UNIT_ID").
                                getNumber();
                        }
                }
        } else {
            CompanyHome companyHome = WaiterFactory.getWaiter(CompanyHome.class);
                if (!companyHome.get(vendeeId, vh, message)) {
                        throw new Exception(message.value);
                } else {
                    if(!((RecordSet) vh.value).getRecord(0).getField("FSCL_UNIT_ID").isNull()){
                        vdeFsclUnitId = ((RecordSet) vh.value).getRecord(0).getField("FSCL_UNIT_ID").
                                getNumber();
                    }
                }
        }
    
     // Both fiscal units are written together, overwriting whatever the client stored; redo sets
     // both back to NULL.
     ns.prepare("UPDATE CPN SET VDR_FSCL_UNIT_ID = :VDR_FSCL_UNIT_ID, VDE_FSCL_UNIT_ID = :VDE_FSCL_UNIT_ID WHERE CPN_NUM = :CPN_NUM ");
     ns.setString("CPN_NUM", cpnNum);
     ns.setBigDecimal("VDR_FSCL_UNIT_ID",vdrFsclUnitId);
     ns.setBigDecimal("VDE_FSCL_UNIT_ID",vdeFsclUnitId);
     // A zero count here means the CPN row is gone, which aborts the confirmation.
     if(ns.executeUpdate()==0){
             throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                             DataModel.getDefault().getCaption("CPE"), cpeNum));
     }
   

            //箱明细与量明细校验
            if (bxiEnabled) {
                // Only box-enabled notes are checked: CPN_BXI BOX values against CPN_DTL QTY
                // values for this CPN. Any exception from the checker goes to the catch block and
                // rolls back the progress change.
                DocumentChecker.checkBxiAgainstDetail(
                        TxUnit.getConnection(), "CPN_BXI", "CPN_DTL",
                        new String[] {"CPN_NUM"}, new Object[] {cpnNum},
                        new String[] {"BOX"}, new String[] {"QTY"});
            }

            //自动回货
            if (!cprGen && cprAutoGen) {
                // A CPR is generated only once: when auto-generation is requested and none exists
                // yet. The passkey and OWNER_ID switch let the vender's home act as the vender's
                // unit, and the finally block restores both.
                boolean hadPasskey = userPaHome.hasPasskey();
                try {
                    userPaHome.grantPasskey();

                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", venderId);

                    VenderComplimentaryNoteHome cpnHome = WaiterFactory.
                            getWaiter(VenderComplimentaryNoteHome.class);
                    // The vender side takes the CPN number as the candidate key; the new CPR key
                    // it returns is discarded in a throwaway holder.
                    if (!cpnHome.confirmCandidate(cpnNum, new VariantHolder(), message)) {
                        throw new Exception(message.value);
                    }
                }
                finally {
                    if (!hadPasskey) {
                        userPaHome.revokePasskey();
                    }
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                }
            }

            SysMessageHome smh = WaiterFactory.getWaiter(SysMessageHome.class);
            // The broadcast names the message type, sender unit, receiving vender, the CPE number
            // as message argument, and a UNIT_ID/CPE_NUM key string.
            smh.broadcast("VENDEE_COMPLIMENTARY_NOTE_CONFIRMED",
                                        unitId,
                                        venderId,
                                        new Object[] {cpeNum},
                                        "UNIT_ID=" + unitId
                                        + ";CPE_NUM=" + cpeNum);
            // The fresh note is loaded through the factory waiter rather than directly, so it goes
            // through the same entry point as an outside caller.
            if (hint == null) {
                return true;
            }
            else {
                VendeeComplimentaryNoteHome cph = WaiterFactory.
                        getWaiter(VendeeComplimentaryNoteHome.class);
                return cph.get(key, hint, message);
            }
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Reverses confirm: the CPN moves from CN back to PG and both fiscal units are cleared. The
     * note must exist, be unsuspended and pass the REDO privilege check. Only the CPN state and
     * fiscal units change; no other home is called.
     */
    public boolean redo(Object params, VariantHolder<Object> data,
            VariantHolder<String> msg) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) params)[0];
            String cpeNum = (String) ((Object[]) params)[1];

            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            NamedStatement stat = new NamedStatement(TxUnit.getConnection());
            stat.prepare("UPDATE CPE SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM AND SUSPENDED = :SUSPENDED");
            stat.setBigDecimal("UNIT_ID", unitId);
            stat.setString("CPE_NUM", cpeNum);
            stat.setString("SUSPENDED", "F");
            // A zero count means the note is missing or suspended, reported with the redo message.
            if (0 == stat.executeUpdate())
                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault()
                        .getCaption("CPE"), cpeNum));

            ResultSet cpe_rs;
            String cpnNum;
            BigDecimal venderId;
            BigDecimal rcvWarehId;
            // Only the vender and warehouse are used below, for the privilege check; the CPN
            // number is needed for the progress update.
            stat
                    .prepare("SELECT A.CPN_NUM, B.CPR_AUTO_GEN, B.CPR_GEN, B.VENDER_ID, B.RCV_WAREH_ID, C.CPR_NUM FROM ((CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))LEFT OUTER JOIN CPR C ON (B.CPN_NUM = C.CPN_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.CPE_NUM = :CPE_NUM");
            stat.setBigDecimal("UNIT_ID", unitId);
            stat.setString("CPE_NUM", cpeNum);
            cpe_rs = stat.executeQuery();
            cpe_rs.next();
            cpnNum = cpe_rs.getString("CPN_NUM");
            venderId = cpe_rs.getBigDecimal("VENDER_ID");
            rcvWarehId = cpe_rs.getBigDecimal("RCV_WAREH_ID");
            cpe_rs.close();
            String objType = WaiterFactory
                    .getWaiter(SysParameterHome.class)
                    .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
            if (objType.equals("VENDER")) {
                if (!sysUserPaHome.validate(null,
                        "VENDEE_COMPLIMENTARY_NOTE_REDO", venderId, msg))
                    throw new Exception(msg.value);
            } else if (objType.equals("WAREHOUSE")) {
                if (!sysUserPaHome.validate(null,
                        "VENDEE_COMPLIMENTARY_NOTE_REDO", rcvWarehId, msg))
                    throw new Exception(msg.value);
            } else if (objType.equals("VENDER AND WAREHOUSE")) {
                // The same four modes written with positive logic: the combined mode needs both
                // validations, the default mode either one.
                if (!(sysUserPaHome.validate(null,
                        "VENDEE_COMPLIMENTARY_NOTE_REDO", venderId, msg) && sysUserPaHome
                        .validate(null, "VENDEE_COMPLIMENTARY_NOTE_REDO", rcvWarehId,
                                msg)))
                    throw new Exception(msg.value);
            } else if (!(sysUserPaHome.validate(null,
                    "VENDEE_COMPLIMENTARY_NOTE_REDO", venderId, msg) || sysUserPaHome
                    .validate(null, "VENDEE_COMPLIMENTARY_NOTE_REDO", rcvWarehId,
                            msg)))
                throw new Exception(msg.value);

            // CN is the only state redo accepts; a checked or received note stays as it is and
            // redo fails.
            stat
                    .prepare("UPDATE CPN SET PROGRESS = :NEW_PROGRESS, VDR_FSCL_UNIT_ID = NULL, VDE_FSCL_UNIT_ID = NULL WHERE CPN_NUM = :CPN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED");
            stat.setString("CPN_NUM", cpnNum);
            stat.setString("PROGRESS", "CN");
            stat.setString("CANCELLED", "F");
            stat.setString("NEW_PROGRESS", "PG");
            if (0 == stat.executeUpdate())
                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_REDONE"), DataModel.getDefault()
                        .getCaption("CPE"), cpeNum));

            // With null data the method returns true; otherwise it reloads the note through get.
            return data == null ? true : WaiterFactory
                    .getWaiter(VendeeComplimentaryNoteHome.class).get(params, data, msg);
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Checks a note: the checker and time are stamped on the CPE and the CPN moves to CK or EK.
     * Then pending stock and supply balances are registered, the vender side is notified when a
     * CPR exists, a receiving task is opened when the vender is not invoiced, and the check is
     * broadcast and audited. Accepted from CN or RK only. uncheck undoes these steps and
     * deregisterNote undoes the stock and supply part.
     */
    public boolean check(Object params, VariantHolder<Object> data,
            VariantHolder<String> msg) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) params)[0];
            String cpeNum = (String) ((Object[]) params)[1];

            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            Date now = WaiterFactory
                    .getWaiter(SysInformationHome.class).now();
            NamedStatement stat = new NamedStatement(TxUnit.getConnection());
            // The stamp doubles as the existence and not-suspended guard, because SUSPENDED = 'F'
            // is part of the WHERE clause.
            stat
                    .prepare("UPDATE CPE SET CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM AND SUSPENDED = :SUSPENDED");
            stat.setBigDecimal("UNIT_ID", unitId);
            stat.setString("CPE_NUM", cpeNum);
            stat.setString("SUSPENDED", "F");
            stat.setBigDecimal("CHKR_ID", (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("USER_ID"));
            stat.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));
            if (0 == stat.executeUpdate())
                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel.getDefault()
                        .getCaption("CPE"), cpeNum));

            ResultSet cpe_rs;
            String cpnNum;
            boolean vdrInvd;
            BigDecimal vdeeId;
            BigDecimal venderId;
            boolean cprAutoGen;
            String progress;
            RecordSet reg_rs;
            BigDecimal regWarehId = null;
            boolean bxiEnabled;
            // RCV_WAREH_ID appears twice in the select list; getBigDecimal by that name reads the
            // value into regWarehId.
            stat
                    .prepare("SELECT A.CPN_NUM, B.VENDER_ID, B.VDR_INVD, B.CPR_GEN, B.PROGRESS, B.VENDEE_ID, B.RCV_WAREH_ID, B.BXI_ENABLED, B.RCV_WAREH_ID FROM (CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.CPE_NUM = :CPE_NUM");
            stat.setBigDecimal("UNIT_ID", unitId);
            stat.setString("CPE_NUM", cpeNum);
            cpe_rs = stat.executeQuery();
            cpe_rs.next();
            cpnNum = cpe_rs.getString("CPN_NUM");
            vdrInvd = BoolStr.getBoolean(cpe_rs.getString("VDR_INVD"));
            vdeeId = cpe_rs.getBigDecimal("VENDEE_ID");
            venderId = cpe_rs.getBigDecimal("VENDER_ID");
            // cprAutoGen is read from CPR_GEN here, so every branch below that tests it depends on
            // whether a CPR was generated.
            cprAutoGen = BoolStr.getBoolean(cpe_rs.getString("CPR_GEN"));
            bxiEnabled = BoolStr.getBoolean(cpe_rs.getString("BXI_ENABLED"));
            progress = cpe_rs.getString("PROGRESS");
            regWarehId = cpe_rs.getBigDecimal("RCV_WAREH_ID");
            // Without a receiving warehouse, stock is registered against the vendee id, the same
            // fallback deregisterNote and uncheck use.
            if (regWarehId == null)
                regWarehId = vdeeId;
            cpe_rs.close();
            String objType = WaiterFactory
                    .getWaiter(SysParameterHome.class)
                    .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
            // The CHECK right uses the same four modes, with the warehouse after the vendee
            // fallback.
            if (objType.equals("VENDER")) {
                if (!sysUserPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_CHECK",
                        venderId, msg))
                    throw new Exception(msg.value);
            } else if (objType.equals("WAREHOUSE")) {
                if (!sysUserPaHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_CHECK",
                        regWarehId, msg))
                    throw new Exception(msg.value);
            } else if (objType.equals("VENDER AND WAREHOUSE")) {
                if (!(sysUserPaHome.validate(null,
                        "VENDEE_COMPLIMENTARY_NOTE_CHECK", venderId, msg) && sysUserPaHome
                        .validate(null, "VENDEE_COMPLIMENTARY_NOTE_CHECK", regWarehId, msg)))
                    throw new Exception(msg.value);
            } else if (!(sysUserPaHome.validate(null,
                    "VENDEE_COMPLIMENTARY_NOTE_CHECK", venderId, msg) || sysUserPaHome
                    .validate(null, "VENDEE_COMPLIMENTARY_NOTE_CHECK", regWarehId, msg)))
                throw new Exception(msg.value);

            String newCpnProg;
            String effective;
            // From CN with a generated CPR the note goes to EK and stays not effective; every
            // other accepted case goes to CK and becomes effective. CN without a CPR gives CK with
            // EFFECTIVE "T"; RK gives CK with EFFECTIVE "T" whatever the CPR flag.
            if (progress.equals("CN") && cprAutoGen) {
                newCpnProg = "EK";
                effective = "F";
            } else {
                newCpnProg = "CK";
                effective = "T";
            }
            // The WHERE clause admits only CN and RK, so checking a note twice fails on the second
            // call.
            stat
                    .prepare("UPDATE CPN SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE CPN_NUM = :CPN_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
            stat.setString("CPN_NUM", cpnNum);
            stat.setString("PROGRESS", newCpnProg);
            stat.setString("PROG_1", "CN");
            stat.setString("PROG_2", "RK");
            stat.setString("CANCELLED", "F");
            stat.setString("EFFECTIVE", effective);
            if (0 == stat.executeUpdate())
                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"), DataModel.getDefault()
                        .getCaption("CPE"), cpeNum));

            // The rows loaded here are what both the stock and the supply registrations receive.
            reg_rs = new RecordSet();
            if (bxiEnabled) {
                // For box notes, BOX is selected as QTY, so the stock and supply homes get a QTY
                // column in both paths; STK_ADOPTED comes from the product class.
                stat
                        .prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM CPN_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.CPN_NUM = :CPN_NUM");
                stat.setString("CPN_NUM", cpnNum);
                RecordSetHelper.loadFromResultSet(stat.executeQuery(), reg_rs);
                // Pending stock is registered with reference type "EP" and document type "CPE"
                // under the note's key; the final false is the same flag reverseReceive and
                // venderReverseDelivered pass, whereas receive passes true.
                if (!WaiterFactory
                        .getWaiter(AssortedStockHome.class).registerPending(regWarehId,
                        "EP", "CPE", unitId, cpeNum, reg_rs, false, msg))
                    throw new Exception(msg.value);
                if (!WaiterFactory.getWaiter(SupplyBxiHome.class)
                        .register(unitId, "CPE", cpeNum, reg_rs, msg))
                    throw new Exception(msg.value);
            } else {
                // Product notes register per product with the ordered QTY and the class's
                // STK_ADOPTED flag.
                stat
                        .prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((CPN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.CPN_NUM = :CPN_NUM ");
                stat.setString("CPN_NUM", cpnNum);
                RecordSetHelper.loadFromResultSet(stat.executeQuery(), reg_rs);
                if (!WaiterFactory.getWaiter(StockHome.class)
                        .registerPending(regWarehId, "EP", "CPE", unitId, cpeNum, reg_rs,
                                false, msg))
                    throw new Exception(msg.value);
                if (!WaiterFactory.getWaiter(SupplyHome.class).register(
                        unitId, "CPE", cpeNum, reg_rs, msg))
                    throw new Exception(msg.value);
            }
            // The vender side learns of the vendee check through vendeeChecked, under the vender's
            // unit and a passkey; both are restored in the finally block even on failure.
            if (cprAutoGen) {
                boolean hasPasskey = sysUserPaHome.hasPasskey();
                try {
                    sysUserPaHome.grantPasskey();
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                            venderId);
                    if (!WaiterFactory
                            .getWaiter(VenderComplimentaryNoteHome.class)
                            .vendeeChecked(cpnNum, msg))
                        throw new IllogicException(msg.value);
                } finally {
                    if (!hasPasskey)
                        sysUserPaHome.revokePasskey();
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                            unitId);
                }
            }
            // A receiving task is opened here only when the vender is not invoiced; for an
            // invoiced vender, venderDelivered opens it once the delivery is known.
            if (!vdrInvd)
                registerReceivingTask(params, null);

            // The broadcast goes from the note's unit to the vender, with the CPE number and a
            // UNIT_ID/CPE_NUM key string.
            WaiterFactory.getWaiter(SysMessageHome.class)
                    .broadcast("VENDEE_COMPLIMENTARY_NOTE_CHECKED", unitId, venderId,
                            new Object[] { cpeNum }, "UNIT_ID=" + unitId + ";CPE_NUM="
                                    + cpeNum);

            // The audit records the session's OWNER_CODE and the CPE number under the CHECK
            // operation.
            Object[] auditParams = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                    cpeNum };
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
                    "VENDEE_COMPLIMENTARY_NOTE_CHECK", auditParams);

            return data == null ? true : WaiterFactory
                    .getWaiter(VendeeComplimentaryNoteHome.class).get(params, data, msg);
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Reverses check: the checker stamp is cleared, the CPN moves from EK or CK to CN or RK,
     * pending stock and supply are deregistered, the vender is told when a CPR exists, and the
     * receiving task is removed when the vender is not invoiced. The UNCHECK is audited.
     */
    public boolean uncheck(Object params, VariantHolder<Object> data,
            VariantHolder<String> msg) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) params)[0];
            String cpeNum = (String) ((Object[]) params)[1];

            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            NamedStatement stat = new NamedStatement(TxUnit.getConnection());
            // Clearing the stamp is also the existence and not-suspended guard.
            stat
                    .prepare("UPDATE CPE SET CHKR_ID = NULL, CHK_TIME = NULL "
                            + " WHERE UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM AND SUSPENDED = :SUSPENDED");
            stat.setBigDecimal("UNIT_ID", unitId);
            stat.setString("CPE_NUM", cpeNum);
            stat.setString("SUSPENDED", "F");
            if (0 == stat.executeUpdate())
                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel
                        .getDefault().getCaption("CPE"), cpeNum));

            ResultSet cpe_rs;
            String cpnNum;
            boolean vdrInvd;
            BigDecimal vdeeId;
            BigDecimal venderId;
            boolean cprAutoGen;
            String progress;
            BigDecimal regWarehId;
            boolean bxiEnabled;
            // As in check, cprAutoGen is read from CPR_GEN.
            stat
                    .prepare("SELECT A.CPN_NUM, B.VENDER_ID, B.VDR_INVD, B.CPR_GEN, B.PROGRESS, B.VENDEE_ID, B.BXI_ENABLED, B.RCV_WAREH_ID FROM (CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.CPE_NUM = :CPE_NUM");
            stat.setBigDecimal("UNIT_ID", unitId);
            stat.setString("CPE_NUM", cpeNum);
            cpe_rs = stat.executeQuery();
            cpe_rs.next();
            cpnNum = cpe_rs.getString("CPN_NUM");
            vdrInvd = BoolStr.getBoolean(cpe_rs.getString("VDR_INVD"));
            vdeeId = cpe_rs.getBigDecimal("VENDEE_ID");
            venderId = cpe_rs.getBigDecimal("VENDER_ID");
            cprAutoGen = BoolStr.getBoolean(cpe_rs.getString("CPR_GEN"));
            bxiEnabled = BoolStr.getBoolean(cpe_rs.getString("BXI_ENABLED"));
            progress = cpe_rs.getString("PROGRESS");
            regWarehId = cpe_rs.getBigDecimal("RCV_WAREH_ID");
            cpe_rs.close();
            String objType = WaiterFactory
                    .getWaiter(SysParameterHome.class)
                    .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
            if (objType.equals("VENDER")) {
                if (!sysUserPaHome.validate(null,
                        "VENDEE_COMPLIMENTARY_NOTE_UNCHECK", venderId, msg))
                    throw new Exception(msg.value);
            } else if (objType.equals("WAREHOUSE")) {
                if (!sysUserPaHome.validate(null,
                        "VENDEE_COMPLIMENTARY_NOTE_UNCHECK", regWarehId, msg))
                    throw new Exception(msg.value);
            } else if (objType.equals("VENDER AND WAREHOUSE")) {
                if (!(sysUserPaHome.validate(null,
                        "VENDEE_COMPLIMENTARY_NOTE_UNCHECK", venderId, msg) && sysUserPaHome
                        .validate(null, "VENDEE_COMPLIMENTARY_NOTE_UNCHECK", regWarehId,
                                msg)))
                    throw new Exception(msg.value);
            } else if (!(sysUserPaHome.validate(null,
                    "VENDEE_COMPLIMENTARY_NOTE_UNCHECK", venderId, msg) || sysUserPaHome
                    .validate(null, "VENDEE_COMPLIMENTARY_NOTE_UNCHECK", regWarehId, msg)))
                throw new Exception(msg.value);

            String newCpnProg;
            // CK with a generated CPR goes back to RK; every other case goes to CN. EK gives CN,
            // and CK without a CPR gives CN. The update accepts only EK or CK, so a note that has
            // started receiving cannot be unchecked.
            if (cprAutoGen && progress.equals("CK"))
                newCpnProg = "RK";
            else
                newCpnProg = "CN";
            stat
                    .prepare("UPDATE CPN SET PROGRESS = :PROGRESS, EFFECTIVE = :EFFECTIVE WHERE CPN_NUM = :CPN_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND CANCELLED = :CANCELLED");
            stat.setString("CPN_NUM", cpnNum);
            stat.setString("PROGRESS", newCpnProg);
            stat.setString("EFFECTIVE", "F");
            stat.setString("PROG_1", "EK");
            stat.setString("PROG_2", "CK");
            stat.setString("CANCELLED", "F");
            if (0 == stat.executeUpdate())
                throw new IllogicException(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"), DataModel
                        .getDefault().getCaption("CPE"), cpeNum));

            // The same vendee fallback as check is applied inline, so the same pending entry is
            // removed.
            if (bxiEnabled) {
                if (!WaiterFactory
                        .getWaiter(AssortedStockHome.class).deregisterPending(
                        regWarehId == null ? vdeeId : regWarehId, "EP", "CPE", unitId,
                        cpeNum, msg))
                    throw new Exception(msg.value);
                if (!WaiterFactory.getWaiter(SupplyBxiHome.class)
                        .deregister(unitId, "CPE", cpeNum, msg))
                    throw new Exception(msg.value);
            } else {
                if (!WaiterFactory.getWaiter(StockHome.class)
                        .deregisterPending(regWarehId == null ? vdeeId : regWarehId, "EP",
                                "CPE", unitId, cpeNum, msg))
                    throw new Exception(msg.value);
                if (!WaiterFactory.getWaiter(SupplyHome.class)
                        .deregister(unitId, "CPE", cpeNum, msg))
                    throw new Exception(msg.value);
            }
            // The vender side is told of the uncheck through vendeeUnchecked under a passkey, with
            // OWNER_ID restored in the finally block.
            if (cprAutoGen) {
                boolean hasPasskey = sysUserPaHome.hasPasskey();
                try {
                    sysUserPaHome.grantPasskey();
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                            venderId);
                    if (!WaiterFactory
                            .getWaiter(VenderComplimentaryNoteHome.class)
                            .vendeeUnchecked(cpnNum, msg))
                        throw new Exception(msg.value);
                } finally {
                    if (!hasPasskey)
                        sysUserPaHome.revokePasskey();
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                            unitId);
                }
            }
            // Mirrors check: the task exists only when the vender is not invoiced.
            if (!vdrInvd)
                deregisterReceivingTask(params);

            Object[] auditParams = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                    cpeNum };
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
                    "VENDEE_COMPLIMENTARY_NOTE_UNCHECK", auditParams);

            // With null data the method returns true; otherwise it reloads the note through get.
            return data == null ? true : WaiterFactory
                    .getWaiter(VendeeComplimentaryNoteHome.class).get(params, data, msg);
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Moves the note into receiving: the CPN goes to RG from DD when the vender is invoiced or
     * from CK otherwise, and the open receiving task is removed. stopReceive reverses this and
     * receive finishes it. Failures return false with a rollback; no privilege check is made here.
     */
    public boolean startReceive(
            Object key,
            VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String cpeNum = (String) ((Object[]) key)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // The note must exist and not be suspended.
            stmt.prepare("UPDATE CPE SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPE_NUM", cpeNum);
            stmt.setString("SUSPENDED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_RECEIVE"),
                        DataModel.getDefault().getCaption("CPE"),
                        cpeNum
                ));
            }

            stmt.prepare("SELECT A.CPN_NUM, B.VDR_INVD FROM (CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) WHERE UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPE_NUM", cpeNum);

            ResultSet rs;
            rs = stmt.executeQuery();

            rs.next();
            String cpnNum = rs.getString("CPN_NUM");
            boolean vdrInvd = BoolStr.getBoolean(rs.getString("VDR_INVD"));
            rs.close();
            stmt.prepare("UPDATE CPN SET PROGRESS = :NEW_PROGRESS WHERE CPN_NUM = :CPN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED ");
            stmt.setString("CPN_NUM", cpnNum);
            stmt.setString("NEW_PROGRESS", "RG");
            // The required starting state depends on VDR_INVD: DD when the vender is invoiced, CK
            // otherwise. A note in the wrong state updates zero rows and is refused.
            if (vdrInvd) {
                stmt.setString("PROGRESS", "DD");
            } else {
                stmt.setString("PROGRESS", "CK");
            }
            stmt.setString("CANCELLED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_START_RECEIVE"),
                        DataModel.getDefault().getCaption("CPE"),
                        cpeNum
                ));
            }

            // The task is removed once receiving has started; stopReceive, or receive after a
            // short receipt, registers a new one.
            deregisterReceivingTask(key);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    /**
     * Leaves receiving without a receipt: the CPN goes from RG back to DD or CK according to
     * VDR_INVD, and the receiving task is registered again.
     */
    public boolean stopReceive(
            Object key,
            VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String cpeNum = (String) ((Object[]) key)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt.prepare("UPDATE CPE SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPE_NUM", cpeNum);
            stmt.setString("SUSPENDED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_RECEIVE"),
                        DataModel.getDefault().getCaption("CPE"),
                        cpeNum
                ));
            }
            stmt.prepare("SELECT A.CPN_NUM, B.VDR_INVD FROM (CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) WHERE UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPE_NUM", cpeNum);

            ResultSet rs;
            rs = stmt.executeQuery();

            rs.next();
            String cpnNum = rs.getString("CPN_NUM");
            boolean vdrInvd = BoolStr.getBoolean(rs.getString("VDR_INVD"));
            rs.close();

            stmt.prepare("UPDATE CPN SET PROGRESS = :NEW_PROGRESS WHERE CPN_NUM = :CPN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED ");
            stmt.setString("CPN_NUM", cpnNum);
            // Only RG is accepted, so calling this outside receiving fails with the stop-receive
            // message.
            stmt.setString("PROGRESS", "RG");
            if (vdrInvd) {
                stmt.setString("NEW_PROGRESS", "DD");
            } else {
                stmt.setString("NEW_PROGRESS", "CK");
            }
            stmt.setString("CANCELLED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_STOP_RECEIVE"),
                        DataModel.getDefault().getCaption("CPE"),
                        cpeNum
                ));
            }
            // The task comes back with AUTO_EXEC "F", the same value receive uses after a short
            // receipt.
            registerReceivingTask(key, Boolean.FALSE);
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    /**
     * Records a receipt. docContent is [received lines, received box lines]. The CPN goes from RG
     * to RD and the received quantities are filled in and summed. The method decides whether the
     * receipt was short, updates pending stock, and registers the supply differences. Delivered
     * amounts are then settled, through the vender when a CPR exists or by copying received into
     * delivered otherwise. A transfer-difference event may be registered, and a short receipt
     * reopens the note. A broadcast ends the operation.
     */
    public boolean receive(
            Object key,
            Object docContent,
            VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String cpeNum = (String) ((Object[]) key)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // The note must exist and not be suspended.
            stmt.prepare("UPDATE CPE SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM AND SUSPENDED = :SUSPENDED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPE_NUM", cpeNum);
            stmt.setString("SUSPENDED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"),
                        DataModel.getDefault().getCaption("CPE"),
                        cpeNum
                ));
            }

            // The header is read before the update; vendee, vender, flags and warehouse drive
            // every later branch.
            stmt.prepare("SELECT A.CPN_NUM, B.VENDEE_ID, B.VENDER_ID, B.CPR_GEN, B.VDR_INVD, B.PROGRESS, B.BXI_ENABLED, B.RCV_WAREH_ID FROM (CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))" +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.CPE_NUM = :CPE_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CPE_NUM", cpeNum);

            ResultSet rs;
            rs = stmt.executeQuery();

            rs.next();
            String cpnNum = rs.getString("CPN_NUM");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            boolean vdrInvd = BoolStr.getBoolean(rs.getString("VDR_INVD"));
            boolean cprGen = BoolStr.getBoolean(rs.getString("CPR_GEN"));
            boolean boxGen = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
            // A missing receiving warehouse falls back to the vendee id, matching the stock
            // registrations made earlier.
            if (rcvWarehId == null) {
                rcvWarehId = vendeeId;
            }

            rs.close();


            // Only RG moves to RD, so receive must follow startReceive.
            stmt.prepare("UPDATE CPN SET PROGRESS = :NEW_PROGRESS WHERE CPN_NUM = :CPN_NUM AND PROGRESS = :PROGRESS AND CANCELLED = :CANCELLED ");
            stmt.setString("CPN_NUM", cpnNum);
            stmt.setString("PROGRESS", "RG");
            stmt.setString("NEW_PROGRESS", "RD");
            stmt.setString("CANCELLED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_RECEIVE"),
                        DataModel.getDefault().getCaption("CPE"),
                        cpeNum
                ));
            }
            //Fill in CPN_DTL
            RecordSet cpnDtl = ((RecordSet[]) docContent)[0];
            // The payload arrays must be in the order [lines, box lines]; only the product slot is
            // read when the note has no box lines.
            RecordSet cpnBxi = ((RecordSet[]) docContent)[1];

            // The helper is set up once; its table, map and foreign key are reused for the lines
            // and then for the box lines.
            ResolveHelper rh = new ResolveHelper();
            HashMap map = new HashMap();
            rh.db = TxUnit.getConnection();
            rh.table = "CPN_DTL";
            HashMap fKey = new HashMap();
            fKey.put("CPN_NUM", cpnNum);
            rh.foreignKeyValues = fKey;
            // map pairs the table columns RCV_QTY and RCV_VAL with the record fields QTY and VAL
            // named in fillIn, so the received amounts sent in QTY and VAL land in the received
            // columns of the matching CPN_DTL rows.
            rh.map = map;
            map.put("RCV_QTY", "QTY");
            map.put("RCV_VAL", "VAL");
            rh.fillIn(cpnDtl, new String[]{"QTY", "VAL"}, null);
            // The mapping is cleared before the aggregate so that it does not apply to the
            // aggregate's column names.
            map.clear();
            // Received line amounts are summed into TTL_RCV_QTY and TTL_RCV_VAL on the CPN.
            rh.aggregate(
                    new ResolveHelper.Aggregate[]{
                            new ResolveHelper.Aggregate(0, "RCV_QTY", "TTL_RCV_QTY"),
                            new ResolveHelper.Aggregate(0, "RCV_VAL", "TTL_RCV_VAL")
                    },
                    "CPN"
            );

            // Box lines are filled and summed only for box-enabled notes, with RCV_BOX taken from
            // the QTY field.
            if (boxGen) {
                rh.table = "CPN_BXI";
                map.put("RCV_BOX", "QTY");
                rh.fillIn(cpnBxi, new String[]{"QTY"}, null);
                map.clear();
                rh.aggregate(
                        new ResolveHelper.Aggregate[]{
                                new ResolveHelper.Aggregate(0, "RCV_BOX", "TTL_RCV_BOX")
                        },
                        "CPN"
                );
            }
            // The parameter only allows short-receipt handling; the flag is then recomputed from
            // the data. If the parameter is off, every receipt is treated as complete.
            boolean stockTaking = BoolStr.getBoolean(WaiterFactory.getWaiter(SysParameterHome.class).getValue("VENDEE_COMPLIMENTARY_NOTE_SDMR_ENABLED"));
            // A line is short when its expected amount exceeds its received amount, nulls counting
            // as 0. The expected amount is DELIV_QTY when the vender is invoiced and QTY
            // otherwise. QTY 10 with RCV_QTY 8 counts as short; QTY 10 with RCV_QTY 10 does not.
            if (stockTaking) {
                //Check whether any line was received short.
                stmt.prepare("SELECT COUNT(*) AS CNT FROM " +
                        "CPN_DTL WHERE CPN_NUM = :CPN_NUM AND " +
                        (vdrInvd ? "$IIF$(DELIV_QTY IS NULL, 0, DELIV_QTY)" : "QTY") +
                        " > $IIF$(RCV_QTY IS NULL, 0, RCV_QTY)");

                stmt.setString("CPN_NUM", cpnNum);
                ResultSet bitTemp = stmt.executeQuery();
                if (bitTemp.next() && bitTemp.getInt("CNT") > 0) {
                    stockTaking = true;
                } else {
                    stockTaking = false;
                }

                bitTemp.close();
            }

            // The stock reference matches what was registered before: "IT" after venderDelivered
            // for an invoiced vender, "EP" after check otherwise.
            String docType;
            if (vdrInvd) {
                docType = "IT";
            } else {
                docType = "EP";
            }

            // A short receipt re-registers the pending stock from the received record set with the
            // flag true; a complete receipt removes the pending entry altogether.
            if (boxGen) {
                AssortedStockHome stock = WaiterFactory.getWaiter(AssortedStockHome.class);
                if (stockTaking) {
                    if (!stock.registerPending(rcvWarehId, docType, "CPE", unitId, cpeNum, cpnBxi, true, message)) {
                        throw new Exception(message.value);
                    }
                } else {
                    if (!stock.deregisterPending(rcvWarehId, docType, "CPE", unitId, cpeNum, message)) {
                        throw new Exception(message.value);
                    }
                }
            } else {
                StockHome stock = WaiterFactory.getWaiter(StockHome.class);
                if (stockTaking) {
                    if (!stock.registerPending(rcvWarehId, docType, "CPE", unitId, cpeNum, cpnDtl, true, message)) {
                        throw new Exception(message.value);
                    }
                } else {
                    if (!stock.deregisterPending(rcvWarehId, docType, "CPE", unitId, cpeNum, message)) {
                        throw new Exception(message.value);
                    }
                }
            }

            //Register Supply Balances
            RecordSet rq = new RecordSet();

            // Supply balances are registered for the difference received minus ordered, only on
            // rows where it is not zero: BOX 10 with RCV_BOX 8 registers -2 for that box line, and
            // a fully received line registers nothing.
            if (boxGen) {
                stmt.prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, $IIF$(RCV_BOX IS NULL, 0, RCV_BOX) - BOX AS QTY FROM CPN_BXI WHERE CPN_NUM = :CPN_NUM AND ($IIF$(RCV_BOX IS NULL, 0, RCV_BOX) - BOX) <> 0");
                stmt.setString("CPN_NUM", cpnNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rq);
                SupplyBxiHome supply = WaiterFactory.getWaiter(SupplyBxiHome.class);
                if (!supply.register(unitId, "CPE", cpeNum, rq, message)) {
                    throw new Exception(message.value);
                }
            } else {
                // The product path computes the same difference per product from RCV_QTY and QTY.
                stmt.prepare("SELECT A.PROD_ID, $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY AS QTY FROM CPN_DTL A WHERE A.CPN_NUM = :CPN_NUM AND ($IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) - A.QTY) <> 0");
                stmt.setString("CPN_NUM", cpnNum);
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rq);
                SupplyHome supply = WaiterFactory.getWaiter(SupplyHome.class);
                if (!supply.register(unitId, "CPE", cpeNum, rq, message)) {
                    throw new Exception(message.value);
                }
            }
            //Settle Delivery Amounts
            if (cprGen) {
                // With a CPR, the vender side settles its own delivered amounts from the payload
                // through vendeeReceived, under a passkey and the vender's OWNER_ID, and both are
                // restored in the finally block.
                SysUserPaHome userPa = WaiterFactory.getWaiter(SysUserPaHome.class);
                boolean hasPasskey = userPa.hasPasskey();
                try {
                    userPa.grantPasskey();
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", venderId);
                    if (!WaiterFactory.getWaiter(VenderComplimentaryNoteHome.class)
                            .vendeeReceived(cpnNum, docContent, message)) {
                        throw new Exception(message.value);
                    }
                } finally {
                    if (!hasPasskey) {
                        userPa.revokePasskey();
                    }
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                }
            } else {
                // Without a CPR, delivered simply becomes received on lines, box lines and the CPN
                // totals, so delivered and received agree afterwards.
                stmt.prepare("UPDATE CPN_DTL SET DELIV_QTY = RCV_QTY," +
                        "DELIV_VAL = RCV_VAL WHERE CPN_NUM = :CPN_NUM");
                stmt.setString("CPN_NUM", cpnNum);
                stmt.executeUpdate();
                stmt.prepare("UPDATE CPN_BXI SET " +
                        "DELIV_BOX = RCV_BOX WHERE CPN_NUM = :CPN_NUM");
                stmt.setString("CPN_NUM", cpnNum);
                stmt.executeUpdate();
                stmt.prepare("UPDATE CPN SET " +
                        "TTL_DELIV_QTY = TTL_RCV_QTY," +
                        "TTL_DELIV_VAL = TTL_RCV_VAL," +
                        "TTL_DELIV_BOX = TTL_RCV_BOX " +
                        "WHERE CPN_NUM = :CPN_NUM");
                stmt.setString("CPN_NUM", cpnNum);
                stmt.executeUpdate();
            }
            // A transfer-difference event is raised only for a complete receipt on a note with a
            // generated CPR, and only when some line's delivered quantity differs from its
            // received quantity, nulls counting as 0.
            if (!stockTaking && cprGen) {
                //Create TDF
                stmt.prepare("SELECT B.DR_DIFF_JGD, B.DELIV_WAREH_ID, B.RCV_WAREH_ID  FROM ((CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) INNER JOIN CPN_DTL C ON (B.CPN_NUM = C.CPN_NUM)) WHERE A.UNIT_ID = :UNIT_ID AND " +
                        "A.CPE_NUM = :CPE_NUM AND B.CPR_GEN = :CPR_GEN AND $IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY)" +
                        "<> $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY)");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("CPE_NUM", cpeNum);
                stmt.setString("CPR_GEN", "T");
                rs = stmt.executeQuery();
                if (rs.next()) {
                    TdfEventHome event = WaiterFactory.getWaiter(TdfEventHome.class);
                    // The source reference is [peer unit, "CPR", peer number, this unit, "CPE",
                    // CPE number]; the peer parts come from getPeerKey and getPeerType, so the CPR
                    // must be found by its CPN number.
                    Object[] sourceRef = new Object[6];
                    sourceRef[0] = (BigDecimal) ((Object[]) getPeerKey(key))[0];
                    sourceRef[1] = getPeerType();
                    sourceRef[2] = (String) ((Object[]) getPeerKey(key))[1];
                    sourceRef[3] = unitId;
                    sourceRef[4] = "CPE";
                    sourceRef[5] = cpeNum;
                    HashMap<String, Object> initValue = new HashMap<String, Object>();
                    BigDecimal delivWarehId = rs.getBigDecimal("DELIV_WAREH_ID");
                    BigDecimal rcvWarehId1 = rs.getBigDecimal("RCV_WAREH_ID");
                    String drDiffJgd = rs.getString("DR_DIFF_JGD");
                    rs.close();
                    initValue.put("DR_DIFF_JGD", drDiffJgd);

                    // A missing delivering warehouse is looked up in STB under the peer document
                    // with DR_TYPE "D" and EFFECTIVE "T"; if no row is found it stays null.
                    if (delivWarehId == null) {
                        stmt.prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID =:SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ");
                        stmt.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal) sourceRef[0]);
                        stmt.setString("SRC_DOC_TYPE", (String) sourceRef[1]);
                        stmt.setString("SRC_DOC_NUM", (String) sourceRef[2]);
                        stmt.setString("DR_TYPE", "D");
                        stmt.setString("EFFECTIVE", "T");
                        rs = stmt.executeQuery();
                        if (rs.next()) {
                            delivWarehId = rs.getBigDecimal("WAREH_ID");
                        }
                        rs.close();
                    }
                    // A missing receiving warehouse is looked up the same way under this note with
                    // DR_TYPE "R".
                    if (rcvWarehId1 == null) {
                        stmt.prepare("SELECT WAREH_ID FROM STB WHERE SRC_DOC_UNIT_ID =:SRC_DOC_UNIT_ID AND SRC_DOC_TYPE = :SRC_DOC_TYPE AND SRC_DOC_NUM = :SRC_DOC_NUM AND DR_TYPE= :DR_TYPE AND EFFECTIVE = :EFFECTIVE ");
                        stmt.setBigDecimal("SRC_DOC_UNIT_ID", (BigDecimal) sourceRef[3]);
                        stmt.setString("SRC_DOC_TYPE", (String) sourceRef[4]);
                        stmt.setString("SRC_DOC_NUM", (String) sourceRef[5]);
                        stmt.setString("DR_TYPE", "R");
                        stmt.setString("EFFECTIVE", "T");
                        rs = stmt.executeQuery();
                        if (rs.next()) {
                            rcvWarehId1 = rs.getBigDecimal("WAREH_ID");
                        }
                        rs.close();
                    }
                    initValue.put("DELIV_WAREH_ID", delivWarehId);
                    initValue.put("RCV_WAREH_ID", rcvWarehId1);

                    // The event is registered with the source reference and the difference flag
                    // and warehouses as initial values; failure aborts the whole receipt.
                    if (!event.register(sourceRef, initValue, message)) {
                        throw new Exception(message.value);
                    }
                }
            }

            // A short receipt returns the CPN to DD or CK according to VDR_INVD, overriding the RD
            // set above, so the note can be received again.
            if (stockTaking) {
                stmt.prepare("UPDATE CPN SET PROGRESS = :NEW_PROGRESS WHERE CPN_NUM = :CPN_NUM");
                stmt.setString("CPN_NUM", cpnNum);
                if (vdrInvd) {
                    stmt.setString("NEW_PROGRESS", "DD");
                } else {
                    stmt.setString("NEW_PROGRESS", "CK");
                }
                stmt.executeUpdate();
            }

            // The reopened note gets a receiving task again, with AUTO_EXEC "F", covering only the
            // remaining quantity as registerReceivingTask computes it.
            if (stockTaking) {
                registerReceivingTask(key, Boolean.FALSE);
            }
            stmt.close();
            // The broadcast runs for complete and short receipts alike.
            WaiterFactory.getWaiter(SysMessageHome.class).broadcast(
                    "VENDEE_COMPLIMENTARY_NOTE_RECEIVED",
                    unitId,
                    venderId,
                    new Object[]{cpeNum},
                    "UNIT_ID=" + unitId + ";CPE_NUM=" + cpeNum
            );
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();
            return false;
        }

        return true;
    }

    /**
     * Undoes a receipt from the payload [lines, box lines]. The CPN is set to RG whatever its
     * progress, as long as it is not cancelled. Received amounts are refilled and summed, and the
     * full expected stock is registered as pending again. Supply is registered for ordered minus
     * received, and delivered amounts are settled through the vender or by copying. Any
     * transfer-difference event is removed, and the receiving task is dropped unless the prior
     * progress was RD.
     */
    public boolean reverseReceive(Object argument, Object payload,
            VariantHolder<String> message) {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) argument)[0];
            String cpeNum = (String) ((Object[]) argument)[1];

            NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());

            // The note must exist and not be suspended.
            nstmt.prepare(
                    "UPDATE CPE SET SUSPENDED = SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM AND SUSPENDED = :SUSPENDED");
            nstmt.setBigDecimal("UNIT_ID", unitId);
            nstmt.setString("CPE_NUM", cpeNum);
            nstmt.setString("SUSPENDED", "F");
            if (nstmt.executeUpdate() == 0) {
                throw new IllogicException(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_DOC_CAN_NOT_REVERSE_RECEIVE"),
                                DataModel.getDefault().getCaption("CPE"), cpeNum));
            }
            // PROGRESS is read before the update below overwrites it; the value is used at the end
            // to decide about the receiving task.
            nstmt.prepare(
                    "SELECT A.CPN_NUM, B.VENDEE_ID, B.VENDER_ID, B.CPR_GEN, B.VDR_INVD, B.PROGRESS, B.BXI_ENABLED, B.RCV_WAREH_ID FROM (CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM))WHERE A.UNIT_ID = :UNIT_ID AND A.CPE_NUM = :CPE_NUM");
            nstmt.setBigDecimal("UNIT_ID", unitId);
            nstmt.setString("CPE_NUM", cpeNum);
            ResultSet rs = nstmt.executeQuery();

            rs.next();

            String cpnNum = rs.getString("CPN_NUM");
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            boolean cprGen = BoolStr.getBoolean(rs.getString("CPR_GEN"));
            boolean bxiEnabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
            BigDecimal receiveWarehId = rs.getBigDecimal("RCV_WAREH_ID");
            boolean venderInvoiced = BoolStr.getBoolean(rs.getString("VDR_INVD"));
            String progress = rs.getString("PROGRESS");

            // A missing receiving warehouse falls back to the vendee id, as everywhere else.
            if (receiveWarehId == null) {
                receiveWarehId = vendeeId;
            }
            rs.close();
            // Unlike receive, this update has no PROGRESS condition, so any uncancelled note is
            // set to RG.
            nstmt.prepare(
                    "UPDATE CPN SET PROGRESS = :NEW_PROGRESS WHERE CPN_NUM = :CPN_NUM AND CANCELLED = :CANCELLED ");
            nstmt.setString("CPN_NUM", cpnNum);
            nstmt.setString("NEW_PROGRESS", "RG");
            nstmt.setString("CANCELLED", "F");
            if (nstmt.executeUpdate() == 0) {
                throw new IllogicException(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence(
                                        "MSG_DOC_CAN_NOT_REVERSE_RECEIVE"),
                                DataModel.getDefault().getCaption("CPE"), cpeNum));
            }

            // The payload has the same [lines, box lines] order as receive's docContent.
            RecordSet dtlRec = ( (RecordSet[]) payload)[0];
            RecordSet bxiRec = ( (RecordSet[]) payload)[1];
            ResolveHelper rh = new ResolveHelper();
            HashMap map = new HashMap();

            rh.db = TxUnit.getConnection();
            rh.table = "CPN_DTL";

            HashMap foreign = new HashMap();

            foreign.put("CPN_NUM", cpnNum);
            rh.foreignKeyValues = foreign;
            rh.map = map;
            map.put("RCV_QTY", "QTY");
            map.put("RCV_VAL", "VAL");
            // Received amounts are refilled from the payload through the same RCV_QTY/RCV_VAL
            // mapping receive uses, then summed onto the CPN.
            rh.fillIn(dtlRec, new String[] {
                                "QTY", "VAL"}, null);
            map.clear();
            rh.aggregate(new ResolveHelper.Aggregate[] {
                                     new ResolveHelper.Aggregate(0, "RCV_QTY", "TTL_RCV_QTY"),
                    new ResolveHelper.Aggregate(0, "RCV_VAL", "TTL_RCV_VAL")
            }, "CPN");
            // Box lines are refilled only when the note is box-enabled.
            if (bxiEnabled) {
                rh.table = "CPN_BXI";
                map.put("RCV_BOX", "QTY");
                rh.fillIn(bxiRec, new String[] {
                                    "QTY"}, null);
                map.clear();
                rh.aggregate(new ResolveHelper.Aggregate[] {
                                         new ResolveHelper.Aggregate(0, "RCV_BOX", "TTL_RCV_BOX")},
                                         "CPN");
            }

            // The stock reference follows VDR_INVD, "IT" for an invoiced vender and "EP"
            // otherwise, as in receive.
            String refType;

            if (venderInvoiced) {
                refType = "IT";
            }
            else {
                refType = "EP";
            }

            RecordSet inRec = new RecordSet();

            if (bxiEnabled) {
                AssortedStockHome asHome = WaiterFactory.
                        getWaiter(AssortedStockHome.class);

                // The pending stock comes back at the full expected amount: delivered boxes for an
                // invoiced vender, ordered boxes otherwise.
                String sql = "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, ";

                if (venderInvoiced) {
                    sql = sql + "DELIV_BOX AS QTY ";
                }
                else {
                    sql = sql + "BOX AS QTY ";
                }

                sql = sql +
                        "FROM CPN_BXI A " +
                        "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) " +
                        "WHERE A.CPN_NUM = :CPN_NUM";

                nstmt.prepare(sql);
                nstmt.setString("CPN_NUM", cpnNum);
                RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), inRec);
                // The box branch and the product branch below both pass the CPE number as reference.
                if (!asHome.registerPending(receiveWarehId, refType, "CPE", unitId,
                                                                        cpeNum, inRec, false, message)) {
                    throw new Exception(message.value);
                }
            }
            else {
                StockHome stockHome = WaiterFactory.getWaiter(
                        StockHome.class);

                // The product path uses DELIV_QTY or QTY by the same rule.
                String sql = "SELECT A.PROD_ID, C.STK_ADOPTED, ";

                if (venderInvoiced) {
                    sql = sql + "A.DELIV_QTY AS QTY ";
                }
                else {
                    sql = sql + "A.QTY AS QTY ";
                }

                sql = sql +
                        "FROM ((CPN_DTL A " +
                        "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
                        "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                        "WHERE A.CPN_NUM = :CPN_NUM";

                nstmt.prepare(sql);
                nstmt.setString("CPN_NUM", cpnNum);
                RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), inRec);
                if (!stockHome.registerPending(receiveWarehId, refType, "CPE", unitId,
                                                                             cpeNum, inRec, false, message)) {
                    throw new Exception(message.value);
                }
            }

            // Supply is registered for ordered minus received, the opposite sign of receive: BOX
            // 10 with RCV_BOX 8 registers +2. Rows with no difference are skipped.
            if (bxiEnabled) {
                nstmt.prepare(
                        "SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, BOX - $IIF$(RCV_BOX IS NULL, 0, RCV_BOX) AS QTY FROM CPN_BXI " +
                        "WHERE CPN_NUM = :CPN_NUM AND (BOX - $IIF$(RCV_BOX IS NULL, 0, RCV_BOX)) <> 0");
                nstmt.setString("CPN_NUM", cpnNum);
                RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), inRec);
                SupplyBxiHome supplyHome = WaiterFactory.getWaiter(
                        SupplyBxiHome.class);
                if (!supplyHome.register(unitId, "CPE", cpeNum, inRec, message)) {
                    throw new Exception(message.value);
                }
            }
            else {
                // The product path computes the same difference from QTY and RCV_QTY.
                nstmt.prepare(
                        "SELECT A.PROD_ID, A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY) AS QTY FROM CPN_DTL A " +
                        "WHERE A.CPN_NUM = :CPN_NUM AND (A.QTY - $IIF$(A.RCV_QTY IS NULL, 0, A.RCV_QTY)) <> 0");
                nstmt.setString("CPN_NUM", cpnNum);
                RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), inRec);
                SupplyHome supplyHome = WaiterFactory.getWaiter(
                        SupplyHome.class);
                if (!supplyHome.register(unitId, "CPE", cpeNum, inRec, message)) {
                    throw new Exception(message.value);
                }
            }

            // With a CPR, the vender side reverses its delivered amounts through
            // vendeeReverseReceived, under a passkey and the vender's OWNER_ID, restored in the
            // finally block.
            if (cprGen) {
                SysUserPaHome paHome = WaiterFactory.getWaiter(SysUserPaHome.class);

                boolean passkeyed = paHome.hasPasskey();

                try {
                    paHome.grantPasskey();
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                            venderId);
                    VenderComplimentaryNoteHome cpnHome = WaiterFactory.getWaiter(VenderComplimentaryNoteHome.class);
                    if (!cpnHome.vendeeReverseReceived(cpnNum, payload, message)) {
                        throw new Exception(message.value);
                    }
                }
                finally {
                    if (!passkeyed) {
                        paHome.revokePasskey();
                    }
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID",
                            unitId);
                }
            }
            else {
                // Without a CPR, delivered becomes the refilled received amount again on lines,
                // box lines and totals.
                nstmt.prepare(
                        "UPDATE CPN_DTL SET DELIV_QTY = RCV_QTY,DELIV_VAL = RCV_VAL WHERE CPN_NUM = :CPN_NUM");
                nstmt.setString("CPN_NUM", cpnNum);
                nstmt.executeUpdate();

                nstmt.prepare(
                        "UPDATE CPN_BXI SET DELIV_BOX = RCV_BOX WHERE CPN_NUM = :CPN_NUM");
                nstmt.setString("CPN_NUM", cpnNum);
                nstmt.executeUpdate();

                nstmt.prepare(
                        "UPDATE CPN SET TTL_DELIV_QTY = TTL_RCV_QTY,TTL_DELIV_VAL = TTL_RCV_VAL,TTL_DELIV_BOX = TTL_RCV_BOX WHERE CPN_NUM = :CPN_NUM");
                nstmt.setString("CPN_NUM", cpnNum);
                nstmt.executeUpdate();
            }

            // A generated CPR is what decides whether a transfer-difference event could exist, so
            // its removal is attempted only then.
            nstmt.prepare(
                    "SELECT B.CPN_NUM FROM CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.CPE_NUM = :CPE_NUM AND B.CPR_GEN = :CPR_GEN ");
            nstmt.setBigDecimal("UNIT_ID", unitId);
            nstmt.setString("CPE_NUM", cpeNum);
            nstmt.setString("CPR_GEN", "T");
            ResultSet aRS = nstmt.executeQuery();

            if (aRS.next()) {
                TdfEventHome tdfHome = WaiterFactory.getWaiter(
                        TdfEventHome.class);
                // The event key is rebuilt in the same six-part order receive used to register it:
                // peer unit, peer type, peer number, this unit, "CPE", CPE number.
                if (!tdfHome.deregister(new Object[] {
                                                                (BigDecimal) ( (Object[]) this.getPeerKey(
                        argument))[0],
                                                                getPeerType(),
                                                                (String) ( (Object[]) this.getPeerKey(argument))[1],
                                                                unitId, "CPE", cpeNum}, message)) {
                    throw new Exception(message.value);
                }
            }
            aRS.close();
            // RD is the state a complete receive leaves, and in it no receiving task exists,
            // because startReceive removed the task and only a short receipt registers a new one.
            // Any other prior state may still have a task, so it is deregistered.
            if (!progress.equals("RD")) {
                this.deregisterReceivingTask(argument);
            }
            nstmt.close();
            return true;
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Suspends a note: CPE.SUSPENDED goes from "F" to "T", the SUSPEND right is checked, the CPN
     * must be uncancelled and not in RD, and the receiving task is suspended. The operation is
     * audited. With non-null payload the fresh note is returned through get.
     */
    public boolean suspend(Object argument, VariantHolder<Object> payload,
                                                 VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) argument)[0];
            String cpeNum = (String) ((Object[]) argument)[1];
            SysUserPaHome paHome = WaiterFactory.getWaiter(SysUserPaHome.
                    class);

            // Suspend document. Update document's status.
            NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());

            // The flag changes before the privilege check; if any later step fails, the rollback
            // in the catch block undoes it.
            nstmt.prepare(
                    "UPDATE CPE SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM AND SUSPENDED = :SUSPENDED");
            nstmt.setBigDecimal("UNIT_ID", unitId);
            nstmt.setString("CPE_NUM", cpeNum);
            nstmt.setString("SUSPENDED", "F");
            nstmt.setString("NEW_SUSPENDED", "T");
            if (nstmt.executeUpdate() == 0) {
                throw new IllogicException(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                                DataModel.getDefault().getCaption("CPE"), cpeNum));
            }
            // RCV_UNIT_ID is the receiving warehouse's owner, used to find the receiving task.
            nstmt.prepare(
                    "SELECT A.CPN_NUM, B.CPR_GEN, B.VENDER_ID, B.RCV_WAREH_ID, c.OWNER_ID AS RCV_UNIT_ID FROM ((CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) LEFT OUTER JOIN WAREH C ON (B.RCV_WAREH_ID = C.WAREH_ID)) WHERE A.UNIT_ID = :UNIT_ID AND A.CPE_NUM = :CPE_NUM");
            nstmt.setBigDecimal("UNIT_ID", unitId);
            nstmt.setString("CPE_NUM", cpeNum);
            ResultSet rs = nstmt.executeQuery();
            String operator;

            rs.next();

            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            BigDecimal receiveWarehId = rs.getBigDecimal("RCV_WAREH_ID");
            String cpnNum = rs.getString("CPN_NUM");
            BigDecimal receiveUnitId = rs.getBigDecimal("RCV_UNIT_ID");

            // Without a warehouse owner, the task is looked up under the note's unit, the same
            // fallback registerReceivingTask uses.
            if (receiveUnitId == null) {
                receiveUnitId = unitId;
            }
            rs.close();

            // Check data privilege.
            String fieldValue = WaiterFactory.getWaiter(
                    SysParameterHome.class).getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

            // Every mode sets operator to the same SUSPEND name when validation passes and throws
            // the validation message otherwise.
            if (fieldValue.equals("VENDER")) {
                if (paHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_SUSPEND",
                                                        venderId, message)) {
                    operator = "VENDEE_COMPLIMENTARY_NOTE_SUSPEND";
                }
                else {
                    throw new Exception(message.value);
                }
            }
            else if (fieldValue.equals("WAREHOUSE")) {
                if (paHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_SUSPEND",
                                                        receiveWarehId, message)) {
                    operator = "VENDEE_COMPLIMENTARY_NOTE_SUSPEND";
                }
                else {
                    throw new Exception(message.value);
                }
            }
            else if (fieldValue.equals("VENDER AND WAREHOUSE")) {
                if (paHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_SUSPEND",
                                                        venderId, message)
                        &&
                        paHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_SUSPEND",
                                                        receiveWarehId,
                                                        message)) {
                    operator = "VENDEE_COMPLIMENTARY_NOTE_SUSPEND";
                }
                else {
                    throw new Exception(message.value);
                }
            }
            else if (paHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_SUSPEND",
                                                             venderId, message)
                             ||
                             paHome.validate(null, "VENDEE_COMPLIMENTARY_NOTE_SUSPEND",
                                                             receiveWarehId,
                                                             message)) {
                operator = "VENDEE_COMPLIMENTARY_NOTE_SUSPEND";
            }
            else {
                throw new Exception(message.value);
            }

            // A no-op update that checks the CPN: zero rows means it is cancelled or already in
            // RD, and the note cannot be suspended.
            nstmt.prepare(
                    "UPDATE CPN SET PROGRESS = PROGRESS WHERE CPN_NUM = :CPN_NUM AND CANCELLED = :CANCELLED AND PROGRESS <> :PROG1");
            nstmt.setString("CPN_NUM", cpnNum);
            nstmt.setString("CANCELLED", "F");
            nstmt.setString("PROG1", "RD");
            if (nstmt.executeUpdate() == 0) {
                throw new IllogicException(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                                DataModel.getDefault().getCaption("CPE"), cpeNum));
            }
            nstmt.close();

            // The task home receives the same owner and key used at registration; the extra null
            // argument is passed as shown.
            GoodsReceivingTaskHome grtHome =
                    WaiterFactory.getWaiter(GoodsReceivingTaskHome.class);
            if (!grtHome.suspend(receiveUnitId, "CPE", unitId, cpeNum, null, message)) {
                throw new Exception(message.value);
            }

            // Do audit.
            Object operatorCode = WaiterFactory.getSession().getContext().getTopic(
                    "OWNER_CODE");

            WaiterFactory.getWaiter(SysAuditHome.class).audit(null,
                    operator, new Object[] {operatorCode, cpeNum
                    });

            // With null payload the method returns true; otherwise it reloads the note through
            // get.
            return payload == null ? true :
                    WaiterFactory.getWaiter(VendeeComplimentaryNoteHome.class).
                    get(argument, payload, message);
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Resumes a suspended note: SUSPENDED goes from "T" back to "F", the RESUME right is checked,
     * the receiving task is resumed, and the action is audited. No CPN progress condition is
     * checked.
     */
    public boolean resume(Object key, VariantHolder<Object> outData, VariantHolder<String> outMessage) throws RemoteException {
        try {
            BigDecimal unitId = ((BigDecimal) ((Object[]) key)[0]);
            String cpeNum = ((String) ((Object[]) key)[1]);

            SysUserPaHome usp = WaiterFactory.getWaiter(SysUserPaHome.class);

            NamedStatement qel = new NamedStatement(TxUnit.getConnection());

            // Only a suspended note matches; resuming an active note updates zero rows and fails.
            qel.prepare("UPDATE CPE SET SUSPENDED = :NEW_SUSPENDED " + "WHERE UNIT_ID = :UNIT_ID " + "AND CPE_NUM = :CPE_NUM " + "AND SUSPENDED = :SUSPENDED");

            qel.setBigDecimal("UNIT_ID", unitId);
            qel.setString("CPE_NUM", cpeNum);
            qel.setString("SUSPENDED", "T");
            qel.setString("NEW_SUSPENDED", "F");
            if (qel.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"), DataModel.getDefault().getCaption("CPE"), cpeNum));
            }

            // As in suspend, the warehouse owner locates the receiving task, with the note's unit
            // as fallback.
            qel.prepare("SELECT A.CPN_NUM, B.CPR_GEN, B.VENDER_ID, B.RCV_WAREH_ID, c.OWNER_ID AS RCV_UNIT_ID FROM ((CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) " + "LEFT OUTER JOIN WAREH C ON (B.RCV_WAREH_ID = C.WAREH_ID)) " + "WHERE A.UNIT_ID = :UNIT_ID " + "AND A.CPE_NUM = :CPE_NUM");
            qel.setBigDecimal("UNIT_ID", unitId);
            qel.setString("CPE_NUM", cpeNum);
            ResultSet rs = qel.executeQuery();
            rs.next();
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");
            BigDecimal rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");
            if (rcvUnitId == null) {
                rcvUnitId = unitId;
            }
            rs.close();
            qel.close();

            String rightsField = WaiterFactory.getWaiter(SysParameterHome.class).getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

            // The RESUME right uses the same four modes, checked against the vender and the
            // receiving warehouse.
            if (rightsField.equals("VENDER")) {
                if (!usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_RESUME", venderId, outMessage)) {
                    throw new Exception(outMessage.value);
                }
            } else if (rightsField.equals("WAREHOUSE")) {
                if (!usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_RESUME", warehId, outMessage)) {
                    throw new Exception(outMessage.value);
                }
            } else if (rightsField.equals("VENDER AND WAREHOUSE")) {
                if (!usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_RESUME", venderId, outMessage) || !usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_RESUME", warehId, outMessage)) {
                    throw new Exception(outMessage.value);
                }
            } else {
                if (!usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_RESUME", venderId, outMessage) && !usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_RESUME", warehId, outMessage)) {
                    throw new Exception(outMessage.value);
                }
            }

            // The task home is addressed with the same owner and key that suspend used.
            if (!WaiterFactory.getWaiter(GoodsReceivingTaskHome.class).resume(rcvUnitId, "CPE", unitId, cpeNum, outMessage))
                throw new Exception(outMessage.value);

            Object[] args = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), cpeNum };
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "VENDEE_COMPLIMENTARY_NOTE_RESUME", args);
            return outData == null ? true : WaiterFactory.getWaiter(VendeeComplimentaryNoteHome.class).get(key, outData, outMessage);
        } catch (Exception e) {
            ExceptionFormat.format(e, outMessage);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Cancels a note: while the CPN is in PG, CN, CK, EK or RK it is marked cancelled and not
     * effective. deregisterNote then clears stock, supply and the task, and the vender side is
     * told when a CPR exists. The ABOLISH is audited.
     */
    public boolean abolish(Object key, VariantHolder<Object> outData, VariantHolder<String> outMessage) throws RemoteException {
        try {
            BigDecimal unitId = ((BigDecimal) ((Object[]) key)[0]);
            String cpeNum = ((String) ((Object[]) key)[1]);

            SysUserPaHome usp = WaiterFactory.getWaiter(SysUserPaHome.class);

            NamedStatement qel = new NamedStatement(TxUnit.getConnection());

            // The note must exist and not be suspended.
            qel.prepare("UPDATE CPE SET SUSPENDED = SUSPENDED " + "WHERE UNIT_ID = :UNIT_ID " + "AND CPE_NUM = :CPE_NUM " + "AND SUSPENDED = :SUSPENDED");

            qel.setBigDecimal("UNIT_ID", unitId);
            qel.setString("CPE_NUM", cpeNum);
            qel.setString("SUSPENDED", "F");
            if (qel.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel.getDefault().getCaption("CPE"), cpeNum));
            }

            // The CPR unit and number come from an outer join, so both are null when no CPR
            // exists.
            qel.prepare("SELECT A.CPN_NUM, B.CPR_GEN, B.VENDER_ID, B.RCV_WAREH_ID, C.UNIT_ID, C.CPR_NUM FROM ((CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)) " + "LEFT OUTER JOIN CPR C ON (B.CPN_NUM = C.CPN_NUM)) " + "WHERE A.UNIT_ID = :UNIT_ID " + "AND A.CPE_NUM = :CPE_NUM");
            qel.setBigDecimal("UNIT_ID", unitId);
            qel.setString("CPE_NUM", cpeNum);
            ResultSet rs = qel.executeQuery();
            rs.next();
            String cpnNum = rs.getString("CPN_NUM");
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");
            boolean cprGen = BoolStr.getBoolean(rs.getString("CPR_GEN"));
            // The CPR key [unit, number] is built for vendeeAbolished; it is used only when
            // CPR_GEN is true.
            Object[] RCarg = new Object[] { rs.getBigDecimal("UNIT_ID"), rs.getString("CPR_NUM") };
            qel.close();

            String rightsField = WaiterFactory.getWaiter(SysParameterHome.class).getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

            if (rightsField.equals("VENDER")) {
                if (!usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_ABOLISH", venderId, outMessage)) {
                    throw new Exception(outMessage.value);
                }
            } else if (rightsField.equals("WAREHOUSE")) {
                if (!usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_ABOLISH", warehId, outMessage)) {
                    throw new Exception(outMessage.value);
                }
            } else if (rightsField.equals("VENDER AND WAREHOUSE")) {
                if (!usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_ABOLISH", venderId, outMessage) || !usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_ABOLISH", warehId, outMessage)) {
                    throw new Exception(outMessage.value);
                }
            } else {
                if (!usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_ABOLISH", venderId, outMessage) && !usp.validate(null, "VENDEE_COMPLIMENTARY_NOTE_ABOLISH", warehId, outMessage)) {
                    throw new Exception(outMessage.value);
                }
            }

            // Notes in RG, RD or DD do not match the progress list, so a note that is receiving or
            // has been received cannot be abolished.
            qel.prepare("UPDATE CPN SET CANCELLED = :NEW_CANCELLED, EFFECTIVE = :NEW_EFFECTIVE " + "WHERE CPN_NUM = :CPN_NUM " + "AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3, :PROG_4, :PROG_5) " + "AND CANCELLED = :CANCELLED");
            qel.setString("CPN_NUM", cpnNum);
            qel.setString("PROG_1", "PG");
            qel.setString("PROG_2", "CN");
            qel.setString("PROG_3", "CK");
            qel.setString("PROG_4", "EK");
            qel.setString("PROG_5", "RK");
            qel.setString("CANCELLED", "F");
            qel.setString("NEW_CANCELLED", "T");
            qel.setString("NEW_EFFECTIVE", "F");
            if (qel.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel.getDefault().getCaption("CPE"), cpeNum));
            }

            // deregisterNote reports its own failure and marks the rollback; the throw here only
            // stops the remaining steps.
            if (!deregisterNote(key, outMessage))
                throw new Exception(outMessage.value);

            // The vender side is told through vendeeAbolished under a passkey and the vender's
            // OWNER_ID, and both are restored in the finally block.
            if (cprGen) {
                boolean oPasskey = usp.hasPasskey();
                try {
                    usp.grantPasskey();
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", venderId);
                    if (!WaiterFactory.getWaiter(VenderComplimentaryNoteHome.class).vendeeAbolished(RCarg, outMessage))
                        throw new Exception(outMessage.value);
                } finally {
                    if (!oPasskey) {
                        usp.revokePasskey();
                    }
                    WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);
                }
            }

            Object[] args = new Object[] { WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), cpeNum };
            WaiterFactory.getWaiter(SysAuditHome.class).audit(null, "VENDEE_COMPLIMENTARY_NOTE_ABOLISH", args);
            return outData == null ? true : WaiterFactory.getWaiter(VendeeComplimentaryNoteHome.class).get(key, outData, outMessage);
        } catch (Exception e) {
            ExceptionFormat.format(e, outMessage);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Callback for when the vender side cancels its document: only the vendee-side stock, supply
     * and task registrations are removed, through deregisterNote. The CPN state is left to the
     * caller.
     */
    public boolean venderAbolished(Object key, VariantHolder<String> outMessage) {
        try {
            if (!deregisterNote(key, outMessage))
                throw new Exception(outMessage.value);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, outMessage);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Lists CPNs from which the session's unit can still generate a CPE. A candidate has the unit
     * as vendee, VDE_INVD "T", CPE_GEN "F", PROGRESS CN and is not cancelled, and is also filtered
     * by the VIEW privilege and the caller's param conditions. Rows load into the RecordSet in
     * outData, ordered by CPN number.
     */
    public boolean listCandidate(Object param, VariantHolder<Object> outData, VariantHolder<String> outMessage) throws RemoteException {
        try {
            RecordSet data = (RecordSet) outData.value;
            // Maps result names to the aliased columns of baseSQL so the caller's conditions in
            // param apply to the right tables.
            HashMap<String, String> idToField = new HashMap<String, String>();

            idToField.put("CPN_NUM", "A.CPN_NUM");
            idToField.put("DOC_DATE", "A.DOC_DATE");
            idToField.put("VENDER_ID", "A.VENDER_ID");
            idToField.put("VENDER_NUM", "B1.UNIT_NUM");
            idToField.put("VENDER_NAME", "B.UNIT_NAME");
            idToField.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
            idToField.put("RCV_WAREH_NUM", "C.UNIT_NUM ");
            idToField.put("RCV_WAREH_NAME", "D.UNIT_NAME");
            idToField.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
            idToField.put("DELIV_WAREH_NUM", "E.UNIT_NUM");
            idToField.put("DELIV_WAREH_NAME", "F.UNIT_NAME");
            idToField.put("TTL_QTY", "A.TTL_QTY");
            idToField.put("TTL_BOX", "A.TTL_BOX");
            idToField.put("TTL_VAL", "A.TTL_VAL");
            idToField.put("REMARKS", "A.REMARKS");

            // Works on CPN alone, not CPE, because a candidate has no CPE yet; vender and
            // warehouse names come through outer joins.
            String baseSQL = "SELECT A.CPN_NUM, A.DOC_DATE, A.VENDER_ID, B1.UNIT_NUM AS VENDER_NUM, B.UNIT_NAME AS VENDER_NAME, A.RCV_WAREH_ID, C.UNIT_NUM AS RCV_WAREH_NUM, D.UNIT_NAME AS RCV_WAREH_NAME, A.DELIV_WAREH_ID, E.UNIT_NUM AS DELIV_WAREH_NUM, F.UNIT_NAME AS DELIV_WAREH_NAME, A.TTL_QTY, A.TTL_BOX, A.TTL_VAL, A.REMARKS " + "FROM ((((((((CPN A  LEFT OUTER JOIN SYS_UNIT_OWNER B1 ON (A.VENDEE_ID = B1.OWNER_ID AND A.VENDER_ID = B1.UNIT_ID)) "
                    + "LEFT OUTER JOIN SYS_UNIT B ON (A.VENDER_ID = B.UNIT_ID)) " + "LEFT OUTER JOIN WAREH G ON (A.RCV_WAREH_ID = G.WAREH_ID)) " + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (G.OWNER_ID = C.OWNER_ID AND G.WAREH_ID = C.UNIT_ID)) "
                    + "LEFT OUTER JOIN SYS_UNIT D ON (A.RCV_WAREH_ID = D.UNIT_ID)) " + "LEFT OUTER JOIN WAREH H ON (A.DELIV_WAREH_ID = H.WAREH_ID)) " + "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (H.OWNER_ID = E.OWNER_ID AND H.WAREH_ID = E.UNIT_ID)) "
                    + "LEFT OUTER JOIN SYS_UNIT F ON (A.DELIV_WAREH_ID = F.UNIT_ID))";

            NamedStatement qel = new NamedStatement(TxUnit.getConnection());
            String rightsField = WaiterFactory.getWaiter(SysParameterHome.class).getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
            // Unlike list, the condition starts empty, so the length check below is false on the
            // first clause and the privilege clause ends with its own " AND ".
            StringBuffer condition = new StringBuffer();
            VariantHolder<Boolean> all = new VariantHolder<Boolean>();
            VariantHolder<BigDecimal[]> units = new VariantHolder<BigDecimal[]>();
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).examine(null, "VENDEE_COMPLIMENTARY_NOTE_VIEW", all, units, outMessage)) {
                throw new Exception(outMessage.value);
            }
            // all and units are typed holders here, so no casts are needed; the id list and the
            // four modes work as in list but on alias A.
            if (!all.value) {
                BigDecimal ids[] = units.value;
                if (condition.length() > 0) {
                    condition.append(" AND ");
                }
                StringBuffer uids = new StringBuffer();
                for (int i = 0; i < ids.length; i++) {
                    if (i > 0) {
                        uids.append(",");
                    }
                    uids.append(ids[i]);
                }
                condition.append("(");
                if (rightsField.equals("VENDER")) {
                    condition.append("A.VENDER_ID IN (");
                    condition.append(uids + ")");
                } else if (rightsField.equals("WAREHOUSE")) {
                    condition.append("A.RCV_WAREH_ID IN (");
                    condition.append(uids + ")");
                } else if (rightsField.equals("VENDER AND WAREHOUSE")) {
                    condition.append("A.VENDER_ID IN (");
                    condition.append(uids + ") ");
                    condition.append("AND A.RCV_WAREH_ID IN (");
                    condition.append(uids + ")");
                } else {
                    condition.append("A.VENDER_ID IN (");
                    condition.append(uids + ") ");
                    condition.append("OR A.RCV_WAREH_ID IN (");
                    condition.append(uids + ")");
                }

                condition.append(")");
                condition.append(" AND ");
            }
            // The candidate conditions come last in the filter; their values are bound after
            // composeSql has built the statement.
            condition.append("A.VENDEE_ID = :VENDEE_ID AND A.VDE_INVD = :VDE_INVD AND " + "A.CPE_GEN = :CPE_GEN AND A.PROGRESS = :PROGRESS AND " + "A.CANCELLED = :CANCELLED");
            // composeSql gets the same argument order as in list, with param as the caller's
            // conditions and idToField as the field map.
            ProvideHelper.composeSql(qel, baseSQL, condition.toString(), "", "", "A.CPN_NUM", param, idToField);
            // The vendee must be the session's OWNER_ID, so each unit sees only CPNs addressed to
            // it.
            qel.setBigDecimal("VENDEE_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
            qel.setString("VDE_INVD", "T");
            qel.setString("CPE_GEN", "F");
            qel.setString("PROGRESS", "CN");
            qel.setString("CANCELLED", "F");
            RecordSetHelper.loadFromResultSet(qel.executeQuery(), data);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, outMessage);
            return false;
        }
    }

    /**
     * Creates the CPE for a candidate CPN given by its CPN number. A conditional update claims the
     * CPN by moving CPE_GEN from "F" to "T", and a second caller finds zero rows and fails. The
     * CPE type is resolved from CPN_TYPE, the ADD right is checked, and a CPE number is chosen. A
     * minimal CPE row is inserted and its key returned in refKeyHolder.
     */
    public boolean confirmCandidate(Object candidateKey,
            VariantHolder<Object> refKeyHolder, VariantHolder<String> messageHolder)
            throws RemoteException {
        try {
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            String cpnNum = (String) candidateKey;
            // The claim succeeds only while the CPN is in CN, VDE_INVD is "T" and CPE_GEN is still
            // "F", the same conditions listCandidate filters on.
            ps.prepare("UPDATE CPN SET CPE_GEN = :NEW_CPE_GEN WHERE CPN_NUM = :CPN_NUM AND PROGRESS = :PROGRESS AND VDE_INVD = :VDE_INVD AND CPE_GEN = :CPE_GEN");
            ps.setString("NEW_CPE_GEN", "T");
            ps.setString("CPN_NUM", cpnNum);
            ps.setString("PROGRESS", "CN");
            ps.setString("VDE_INVD", "T");
            ps.setString("CPE_GEN", "F");
            int updateCount = ps.executeUpdate();
            if (updateCount == 0) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_GENERATING_FAILED"),
                        DataModel.getDefault().getCaption("CPN"), cpnNum,
                        DataModel.getDefault().getCaption("CPE")));
            }
            // CPE_TYPE is found through the CPE_TYPE table by the CPN's type; no mapping gives a
            // null type.
            ps.prepare("SELECT A.VENDEE_ID, A.VENDER_ID, A.RCV_WAREH_ID, B.CPE_TYPE FROM CPN A LEFT OUTER JOIN CPE_TYPE B ON (A.CPN_TYPE = B.CPN_TYPE) WHERE CPN_NUM = :CPN_NUM");
            ps.setString("CPN_NUM", cpnNum);
            ResultSet rs = ps.executeQuery();
            rs.next();
            BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            BigDecimal rcvWarehId = rs.getBigDecimal("RCV_WAREH_ID");
            String cpeType = rs.getString("CPE_TYPE");
            rs.close();
            // A missing vendee or type aborts the generation with the same message as a failed
            // claim, and the rollback undoes the claim.
            if (vendeeId == null || cpeType == null) {
                throw new IllogicException(MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_DOC_GENERATING_FAILED"),
                        DataModel.getDefault().getCaption("CPN"), cpnNum,
                        DataModel.getDefault().getCaption("CPE")));
            }
            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);
            String dataPrivilegeField = sysParameterHome
                    .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // The ADD right is checked in the four modes against the CPN's vender and receiving
            // warehouse.
            if (dataPrivilegeField.equals("VENDER")) {
                if (!sysUserPaHome.validate(null,
                        "VENDEE_COMPLIMENTARY_NOTE_ADD", venderId,
                        messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else if (dataPrivilegeField.equals("WAREHOUSE")) {
                if (!sysUserPaHome.validate(null,
                        "VENDEE_COMPLIMENTARY_NOTE_ADD", rcvWarehId,
                        messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else if (dataPrivilegeField.equals("VENDER AND WAREHOUSE")) {
                if (!sysUserPaHome.validate(null,
                        "VENDEE_COMPLIMENTARY_NOTE_ADD", venderId,
                        messageHolder)
                        || !sysUserPaHome.validate(null,
                                "VENDEE_COMPLIMENTARY_NOTE_ADD", rcvWarehId,
                                messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else {
                if (!sysUserPaHome.validate(null,
                        "VENDEE_COMPLIMENTARY_NOTE_ADD", venderId,
                        messageHolder)
                        && !sysUserPaHome.validate(null,
                                "VENDEE_COMPLIMENTARY_NOTE_ADD", rcvWarehId,
                                messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }
            SysRefNumberHome sysRefNumberHome = WaiterFactory
                    .getWaiter(SysRefNumberHome.class);
            String cpeNum = "";
            // With shared numbering the CPE takes the CPN number; otherwise a number is fetched
            // under the vendee unit.
            if (BoolStr.getBoolean(sysParameterHome
                    .getValue("PS_DOCUMENT_UNIQUED_NUMBERED"))) {
                cpeNum = cpnNum;
            } else {
                cpeNum = (String) sysRefNumberHome.fetch("CPE_NUM", vendeeId, 1);
            }
            // The key is handed back before the insert, in the [unit id, CPE number] shape the
            // other methods take.
            refKeyHolder.value = new Object[] { vendeeId, cpeNum };
            // Only the key, the CPN link, the type and SUSPENDED "F" are written; all other note
            // data lives on the CPN.
            ps.prepare("INSERT INTO CPE (UNIT_ID, CPE_NUM, CPN_NUM, CPE_TYPE, SUSPENDED) VALUES (:UNIT_ID, :CPE_NUM, :CPN_NUM, :CPE_TYPE, :SUSPENDED)");
            ps.setBigDecimal("UNIT_ID", vendeeId);
            ps.setString("CPE_NUM", cpeNum);
            ps.setString("CPN_NUM", cpnNum);
            ps.setString("CPE_TYPE", cpeType);
            ps.setString("SUSPENDED", "F");
            ps.executeUpdate();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Names the peer document type: "CPR" is what receive and reverseReceive place in the
     * transfer-difference event key.
     */
    public String getPeerType() throws RemoteException {
        return "CPR";
    }

    /**
     * Finds the peer CPR key for a CPE key: CPE number to CPN number, then
     * VenderComplimentaryNoteHome.getKeyByInnerId. Any failure, including a missing CPE row,
     * returns null rather than an error.
     */
    public Object getPeerKey(Object key) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String cpeNum = (String) ((Object[]) key)[1];
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            ps.prepare("SELECT CPN_NUM FROM CPE WHERE UNIT_ID = :UNIT_ID AND CPE_NUM = :CPE_NUM");
            ps.setBigDecimal("UNIT_ID", unitId);
            ps.setString("CPE_NUM", cpeNum);
            ResultSet rs = ps.executeQuery();
            rs.next();
            String cpnNum = rs.getString("CPN_NUM");
            rs.close();
            VenderComplimentaryNoteHome venderComplimentaryNoteHome = WaiterFactory
                    .getWaiter(VenderComplimentaryNoteHome.class);
            // The vender side maps the CPN number to its own key; receive and reverseReceive read
            // element 0 as the peer unit and element 1 as the peer number.
            return venderComplimentaryNoteHome.getKeyByInnerId(cpnNum);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The reverse lookup for this side: given a CPN number, returns [unit id, CPE number] of the
     * first matching CPE row, or null when there is none or on any error.
     */
    public Object getKeyByInnerId(Object innerId) throws RemoteException {
        try {
            String cpnNum = (String) innerId;
            Object[] key = null;
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            ns.prepare("SELECT UNIT_ID,CPE_NUM FROM CPE WHERE CPN_NUM = :CPN_NUM");
            ns.setString("CPN_NUM", cpnNum);
            ResultSet rs = ns.executeQuery();
            // Only the first row is used; confirmCandidate inserts a CPE row only after claiming
            // CPE_GEN, which allows one CPE row per CPN through that path.
            if (rs.next()) {
                BigDecimal unitId = rs.getBigDecimal("UNIT_ID");
                String cpeNum = rs.getString("CPE_NUM");
                key = new Object[] { unitId, cpeNum };
            }
            rs.close();
            ns.close();
            return key;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Callback for the vender's check, keyed by CPN number. When the CPN is in RK, the vendee side
     * either checks itself, if CPE_AUTO_CHK is set, or broadcasts a notice. Any other progress
     * does nothing and returns true.
     */
    public boolean venderChecked(Object cpnNum,
            VariantHolder<String> messageHolder) {
        try {
            // The local cpeNum actually holds the CPN number passed in.
            String cpeNum = (String) cpnNum;
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            ps
                    .prepare("SELECT B.UNIT_ID, B.CPE_NUM, A.VENDER_ID, A.CPE_AUTO_CHK, A.PROGRESS FROM (CPN A INNER JOIN CPE B ON (A.CPN_NUM = B.CPN_NUM))"
                            + "WHERE A.CPN_NUM = :CPN_NUM");
            ps.setString("CPN_NUM", cpeNum);
            ResultSet rs = ps.executeQuery();
            rs.next();
            boolean cpeAutoChk = BoolStr.getBoolean(rs.getString("CPE_AUTO_CHK"));
            String progress = rs.getString("PROGRESS");
            BigDecimal vendeeId = rs.getBigDecimal("UNIT_ID");
            String refNum = rs.getString("CPE_NUM");
            BigDecimal venderId = rs.getBigDecimal("VENDER_ID");
            rs.close();
            Object refKey = new Object[] { vendeeId, refNum };
            // RK is a state check() accepts; from RK it moves the note to CK and makes it
            // effective.
            if (progress.equals("RK")) {
                // The auto-check goes through the factory with null data, so check returns true
                // without reloading the note.
                if (cpeAutoChk) {
                    VendeeComplimentaryNoteHome vendeeComplimentaryNoteHome = WaiterFactory
                            .getWaiter(VendeeComplimentaryNoteHome.class);
                    if (!vendeeComplimentaryNoteHome.check(refKey, null,
                            messageHolder)) {
                        throw new Exception(messageHolder.value);
                    }
                } else {
                    // Without auto-check, the broadcast uses the same UNIT_ID/CPE_NUM key string
                    // as the other notices, so the vendee can open the note and check it by hand.
                    SysMessageHome sysMessageHome = WaiterFactory
                            .getWaiter(SysMessageHome.class);
                    sysMessageHome.broadcast(
                            "VENDEE_COMPLIMENTARY_NOTE_VENDER_CHECKED",
                            vendeeId, venderId, new Object[] { refNum },
                            "UNIT_ID=" + vendeeId + ";CPE_NUM=" + refNum);
                }
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            return false;
        }
    }

    /**
     * Callback for the vender's uncheck. When CPE_AUTO_CHK is set and the CPN is in EK, uncheck
     * runs on the vendee side; uncheck moves EK to CN, as traced in its own transition.
     */
    public boolean venderUnchecked(Object cpnNum,
            VariantHolder<String> messageHolder) {
        try {
            String cpeNum = (String) cpnNum;
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            ps
                    .prepare("SELECT B.UNIT_ID, B.CPE_NUM, A.CPE_AUTO_CHK, A.PROGRESS FROM (CPN A INNER JOIN CPE B ON (A.CPN_NUM = B.CPN_NUM))"
                            + "WHERE A.CPN_NUM = :CPN_NUM");
            ps.setString("CPN_NUM", cpeNum);
            ResultSet rs = ps.executeQuery();
            rs.next();
            boolean cpeAutoChk = BoolStr.getBoolean(rs.getString("CPE_AUTO_CHK"));
            String progress = rs.getString("PROGRESS");
            BigDecimal vendeeId = rs.getBigDecimal("UNIT_ID");
            String refNum = rs.getString("CPE_NUM");
            Object refKey = new Object[] { vendeeId, refNum };
            // In any other state nothing is changed, and true is returned.
            if (cpeAutoChk) {
                if (progress.equals("EK")) {
                    VendeeComplimentaryNoteHome vendeeComplimentaryNoteHome = WaiterFactory
                            .getWaiter(VendeeComplimentaryNoteHome.class);
                    if (!vendeeComplimentaryNoteHome.uncheck(refKey, null,
                            messageHolder)) {
                        throw new Exception(messageHolder.value);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            return false;
        }
    }

    /**
     * Callback for the vender's delivery, keyed by CPN number, with bxiParams [product lines, box
     * lines]. The "EP" pending stock registered by check is swapped for "IT" pending stock built
     * from the delivered sets, and a receiving task is opened for the delivered amount.
     */
    public boolean venderDelivered(Object cpnNum, Object bxiParams,
            VariantHolder<String> messageHolder) {
        try {
            String cpeNum = (String) cpnNum;
            // Only one of the two sets is used, chosen by BXI_ENABLED below.
            RecordSet params = ((RecordSet[]) bxiParams)[0];
            RecordSet bxiList = ((RecordSet[]) bxiParams)[1];
            ResultSet rs;
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            ps.prepare("SELECT B.UNIT_ID, B.CPE_NUM, A.VENDEE_ID, A.BXI_ENABLED, A.RCV_WAREH_ID FROM (CPN A INNER JOIN CPE B ON (A.CPN_NUM = B.CPN_NUM))"
                    + "WHERE A.CPN_NUM = :CPN_NUM");
            ps.setString("CPN_NUM", cpeNum);
            rs = ps.executeQuery();
            rs.next();
            BigDecimal vendeeId = rs.getBigDecimal("UNIT_ID");
            String refNum = rs.getString("CPE_NUM");
            BigDecimal custId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");
            // A missing receiving warehouse falls back to the vendee id, matching check's
            // registration.
            if (warehId == null)
                warehId = custId;
            final boolean bxiEnabled = BoolStr.getBoolean(rs
                    .getString("BXI_ENABLED"));
            AssortedStockHome assortedStockHome = WaiterFactory
                    .getWaiter(AssortedStockHome.class);
            StockHome stockHome = WaiterFactory
                    .getWaiter(StockHome.class);
            // Deregister
            if (bxiEnabled) {
                // The "EP" entry is removed before the "IT" entry is added, so the same note never
                // holds both for the same warehouse.
                if (!assortedStockHome.deregisterPending(warehId, "EP", "CPE",
                        vendeeId, refNum, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
                // The "IT" entry uses the delivered box list as the vender sent it, not the stored
                // lines.
                if (!assortedStockHome.registerPending(warehId, "IT", "CPE",
                        vendeeId, refNum, bxiList, false, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else {
                if (!stockHome.deregisterPending(warehId, "EP", "CPE",
                        vendeeId, refNum, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
                // The product path registers "IT" from the delivered product lines in params.
                if (!stockHome.registerPending(warehId, "IT", "CPE", vendeeId,
                        refNum, params, false, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }
            // VDR_INVD is true on this path, so registerReceivingTask bases the task on delivered
            // totals minus received totals; the null flag leaves AUTO_EXEC out of the task map.
            registerReceivingTask(new Object[] { vendeeId, refNum }, (Boolean) null);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Reverses venderDelivered: "EP" pending stock is rebuilt from the stored lines, the "IT"
     * entry is removed, and the receiving task is deregistered. The extra argument is not read.
     */
    public boolean venderReverseDelivered(Object cpnNum, Object extra,
            VariantHolder<String> messageHolder) {
        try {
            String cpnNumStr = (String) cpnNum;
            NamedStatement ps;
            ResultSet rs;
            ps = new NamedStatement(TxUnit.getConnection());
            ps.prepare("SELECT B.UNIT_ID, B.CPE_NUM, A.VENDEE_ID, A.BXI_ENABLED, A.RCV_WAREH_ID FROM (CPN A INNER JOIN CPE B ON (A.CPN_NUM = B.CPN_NUM))"
                    + "WHERE A.CPN_NUM = :CPN_NUM");
            ps.setString("CPN_NUM", cpnNumStr);
            rs = ps.executeQuery();
            rs.next();
            BigDecimal vendeeId = rs.getBigDecimal("UNIT_ID");
            String cpeNumStr = rs.getString("CPE_NUM");
            BigDecimal custId = rs.getBigDecimal("VENDEE_ID");
            BigDecimal warehId = rs.getBigDecimal("RCV_WAREH_ID");
            if (warehId == null)
                warehId = custId;
            final boolean bxiEnabled = BoolStr.getBoolean(rs
                    .getString("BXI_ENABLED"));
            AssortedStockHome assortedStockHome = WaiterFactory
                    .getWaiter(AssortedStockHome.class);
            StockHome stockHome = WaiterFactory
                    .getWaiter(StockHome.class);
            // The box path rebuilds the same record shape check() registered, with BOX as QTY, so
            // the restored "EP" entry matches the original.
            if (bxiEnabled) {
                RecordSet params = new RecordSet();
                ps
                        .prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.BOX AS QTY FROM CPN_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) WHERE A.CPN_NUM = :CPN_NUM");
                ps.setString("CPN_NUM", cpnNumStr);
                RecordSetHelper.loadFromResultSet(ps.executeQuery(), params);
                // Here "EP" is registered before "IT" is removed, the opposite order from
                // venderDelivered.
                if (!assortedStockHome.registerPending(warehId, "EP", "CPE",
                        vendeeId, cpeNumStr, params, false, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
                // Deregister
                if (!assortedStockHome.deregisterPending(warehId, "IT", "CPE",
                        vendeeId, cpeNumStr, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            } else {
                RecordSet params = new RecordSet();
                ps
                        .prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY FROM ((CPN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) WHERE A.CPN_NUM = :CPN_NUM");
                ps.setString("CPN_NUM", cpnNumStr);
                RecordSetHelper.loadFromResultSet(ps.executeQuery(), params);
                // The product path restores "EP" from the ordered QTY of each product.
                if (!stockHome.registerPending(warehId, "EP", "CPE", vendeeId,
                        cpeNumStr, params, false, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
                // Deregister
                if (!stockHome.deregisterPending(warehId, "IT", "CPE",
                        vendeeId, cpeNumStr, messageHolder)) {
                    throw new Exception(messageHolder.value);
                }
            }
            // The task was opened by venderDelivered; it is removed under the same key.
            deregisterReceivingTask(new Object[] { vendeeId, cpeNumStr });
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean enquireTodo(Object param, String todoId, BigDecimal[] ids,
            VariantHolder<Integer> countHolder, VariantHolder<String> filterHolder, VariantHolder<String> messageHolder) {
        try {
            BigDecimal vendeeId = (BigDecimal) ((Object[]) param)[1];
            NamedStatement ps = new NamedStatement(TxUnit.getConnection());
            // The root is an AND node; each condition below is added as its child, and the OR
            // nodes group alternatives.
            ConditionTree filter = new ConditionTree();
            ConditionJointNode root = new ConditionJointNode("AND");
            filter.setRoot(root);
            // Ids ending in TO_CONFIRM count notes in PG, the state confirm accepts.
            if (todoId.endsWith("TO_CONFIRM")) {
                ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS",
                        RecordFieldFormat.STRING, "=");
                leaf.setString("PG");
                filter.addChildLast(filter.getRoot(), leaf);
            } else if (todoId.endsWith("TO_CHECK")) {
                // Ids ending in TO_CHECK count notes in CN or RK, the two states check accepts.
                ConditionJointNode node = new ConditionJointNode("OR");
                filter.addChildLast(filter.getRoot(), node);
                ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS",
                        RecordFieldFormat.STRING, "=");
                leaf.setString("CN");
                filter.addChildLast(node, leaf);
                leaf = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
                leaf.setString("RK");
                filter.addChildLast(node, leaf);
            } else {
                ConditionLeafNode leaf = new ConditionLeafNode("PROGRESS",
                        RecordFieldFormat.STRING, "ISN");
                filter.addChildLast(filter.getRoot(), leaf);
            }
            // Cancelled and suspended notes are left out of every count.
            ConditionLeafNode leaf = new ConditionLeafNode("CANCELLED",
                    RecordFieldFormat.STRING, "=");
            leaf.setString("F");
            filter.addChildLast(filter.getRoot(), leaf);
            leaf = new ConditionLeafNode("SUSPENDED", RecordFieldFormat.STRING, "=");
            leaf.setString("F");
            filter.addChildLast(filter.getRoot(), leaf);
            // The vender ids form one OR group: ids {5, 9} with TO_CHECK give AND(OR(PROGRESS=CN,
            // PROGRESS=RK), CANCELLED=F, SUSPENDED=F, OR(VENDER_ID=5, VENDER_ID=9)).
            if (ids != null && ids.length > 0) {
                ConditionJointNode node = new ConditionJointNode("OR");
                filter.addChildLast(filter.getRoot(), node);
                ConditionLeafNode idNode;
                for (int i = 0; i < ids.length; i++) {
                    idNode = new ConditionLeafNode("VENDER_ID", RecordFieldFormat.NUMBER,
                            "=");
                    idNode.setNumber(ids[i]);
                    filter.addChildLast(node, idNode);
                }
            }
            // The tree is passed to composeSql under the "filter" key with no field map, so its
            // field names are used as written.
            HashMap<String, ConditionTree> params = new HashMap<String, ConditionTree>();
            params.put("filter", filter);
            // The count query joins CPE to CPN so that PROGRESS, CANCELLED and VENDER_ID from CPN
            // and SUSPENDED from CPE can all be filtered, under the unit condition.
            ProvideHelper
                    .composeSql(
                            ps,
                            "SELECT COUNT(*) AS CNT FROM CPE A INNER JOIN CPN B ON (A.CPN_NUM = B.CPN_NUM)",
                            "A.UNIT_ID = :UNIT_ID", "", "", "", params, null);
            ps.setBigDecimal("UNIT_ID", vendeeId);
            ResultSet rs = ps.executeQuery();
            // An empty result counts as zero instead of failing.
            if (rs.next()) {
                countHolder.value = rs.getInt("CNT");
            } else {
                countHolder.value = 0;
            }
            ps.close();
            // The filter goes back in marshalled form, the exact conditions behind the count.
            filterHolder.value = new String(filter.marshal());
            return true;
        } catch (Exception e) {
            // Errors are not reported in messageHolder; the caller only sees false.
            return false;
        }
    }

}
