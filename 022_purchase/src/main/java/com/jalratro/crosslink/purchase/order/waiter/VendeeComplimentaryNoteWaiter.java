package com.jalratro.crosslink.purchase.order.waiter;

import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceivingTaskHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.purchase.order.homeintf.VendeeComplimentaryNoteHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.SupplyHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;

public class VendeeComplimentaryNoteWaiter
        implements VendeeComplimentaryNoteHome {

    /**
     * One row per note entry. CPE carries the unit, entry number, checker and suspension, while
     * CPN supplies the note header. All joins past C are outer joins, so a note still returns when
     * a warehouse, vender, person or fiscal unit has no matching row; those columns then come back
     * null.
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
     * One row per product line of the note. The inner joins drop any line whose product or product
     * class is missing.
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
     * One row per box line of the note, at product class level rather than product level.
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
        // Any failure, including a missing entry or a key of the wrong shape, ends in the catch.
        // The catch turns it into a false result with a message and marks the transaction for
        // rollback, so partial deregistrations are undone.
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String cpeNum = (String) ((Object[]) key)[1];

            NamedStatement qh = new NamedStatement(TxUnit.getConnection());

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

            // A note with no receiving warehouse keeps its pending stock under the vendee itself.
            if (rcvWarehId == null) {
                rcvWarehId = vendeeId;
            }

            rs.close();

            // Box-enabled notes keep their pending stock and supply in the assorted and box
            // ledgers. Other notes use the plain ones. The branch taken must match the one used
            // when the note was registered.
            if (bxiEnabled) {
                AssortedStockHome assortedStockHome = (AssortedStockHome)
                                                      WaiterFactory.getWaiter(
                        AssortedStockHome.class);

                if (!assortedStockHome.deregisterPending(rcvWarehId, "EP", "CPE",
                        unitId, cpeNum, errorMessage)) {
                    throw new Exception(errorMessage.value);
                }

                SupplyBxiHome supplyBxiHome = (SupplyBxiHome) WaiterFactory.
                                              getWaiter(SupplyBxiHome.class);

                if (!supplyBxiHome.deregister(unitId, "CPE", cpeNum, errorMessage)) {
                    throw new Exception(errorMessage.value);
                }
            } else {
                StockHome stockHome = (StockHome) WaiterFactory.getWaiter(
                        StockHome.class);

                if (!stockHome.deregisterPending(rcvWarehId, "EP", "CPE",
                        unitId, cpeNum, errorMessage)) {
                    throw new Exception(errorMessage.value);
                }

                SupplyHome supplyHome = (SupplyHome) WaiterFactory.getWaiter(
                        SupplyHome.class);

                if (!supplyHome.deregister(unitId, "CPE", cpeNum, errorMessage)) {
                    throw new Exception(errorMessage.value);
                }
            }

            // The receiving task goes last, after stock and supply are cleared. It throws instead
            // of returning false, so its failure also reaches the rollback.
            deregisterReceivingTask(key);

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Creates the goods receiving task for the part of the note not yet received. If the entry is
     * not found, nothing is registered. The key must hold a BigDecimal unit id at index 0 and a
     * String entry number at index 1.
     */
    private void registerReceivingTask(Object key, Boolean autoExec) throws
            Exception {
        BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
        String cpeNum = (String) ((Object[]) key)[1];

        NamedStatement qh = new NamedStatement(TxUnit.getConnection());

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

        if (rs.next()) {
            HashMap param = new HashMap();

            param.put("WAREH_ID", rs.getBigDecimal("RCV_WAREH_ID"));
            param.put("TASK_DOC_DATE", rs.getDate("DOC_DATE"));
            param.put("RCV_MODE", "PRES");
            param.put("DELIV_UNIT_ID", rs.getBigDecimal("VENDER_ID"));
            param.put("DELIV_WAREH_ID", rs.getBigDecimal("DELIV_WAREH_ID"));
            param.put("MULTI_IMPL", "F");

            BigDecimal qty;
            BigDecimal val;

            // When the vender has invoiced, the task is sized from the delivered totals. Otherwise
            // it is sized from the ordered totals.
            if (BoolStr.getBoolean(rs.getString("VDR_INVD"))) {
                qty = rs.getBigDecimal("TTL_DELIV_QTY");
                val = rs.getBigDecimal("TTL_DELIV_VAL");
            } else {
                qty = rs.getBigDecimal("TTL_QTY");
                val = rs.getBigDecimal("TTL_VAL");
            }

            BigDecimal rcvQty = rs.getBigDecimal("TTL_RCV_QTY");
            BigDecimal rcvVal = rs.getBigDecimal("TTL_RCV_VAL");

            // Only the outstanding remainder goes on the task. For example, ordered 100 with 30
            // received gives a task quantity of 70.
            param.put("TTL_QTY", qty.subtract(rcvQty));
            param.put("TTL_VAL", val.subtract(rcvVal));

            // When autoExec is null, AUTO_EXEC is left out and the receiving side decides.
            if (autoExec != null) {
                param.put("AUTO_EXEC", BoolStr.getString(autoExec));
            }

            param.put("REMARKS", rs.getString("REMARKS"));

            BigDecimal rcvUnitId = rs.getBigDecimal("RCV_UNIT_ID");

            // When the receiving warehouse has no WAREH row, or the note has none, the task is
            // owned by the entry's unit. deregisterReceivingTask resolves the owner the same way,
            // so both must stay in step.
            if (rcvUnitId == null) {
                rcvUnitId = unitId;
            }

            // The result set is closed before calling another waiter on the same connection.
            rs.close();

            GoodsReceivingTaskHome goodsReceivingTaskHome =
                    (GoodsReceivingTaskHome) WaiterFactory.getWaiter(
                            GoodsReceivingTaskHome.class);
            VariantHolder<String> errorMessage = new VariantHolder<String>();

            if (!goodsReceivingTaskHome.register(rcvUnitId, "CPE", unitId,
                    cpeNum, param, errorMessage)) {
                throw new Exception(errorMessage.value);
            }
        }

        qh.close();
    }

    /**
     * Removes the receiving task created by registerReceivingTask, using the same owner
     * resolution. If the entry is not found, nothing is removed.
     */
    private void deregisterReceivingTask(Object key) throws Exception {
        BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
        String cpeNum = (String) ((Object[]) key)[1];

        NamedStatement qh = new NamedStatement(TxUnit.getConnection());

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
                    (GoodsReceivingTaskHome) WaiterFactory.getWaiter(
                            GoodsReceivingTaskHome.class);
            VariantHolder<String> errorMessage = new VariantHolder<String>();

            if (!goodsReceivingTaskHome.deregister(rcvUnitId, "CPE", unitId,
                    cpeNum, errorMessage)) {
                throw new Exception(errorMessage.value);
            }
        }

        qh.close();
    }

}
