package com.jalratro.crosslink.logistics.stocktake.waiter;

import com.jalratro.crosslink.logistics.stocktake.homeintf.StocktakeHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StocktakeWaiter implements StocktakeHome {

	@Override
    public boolean confirm(Object pk, VariantHolder<Object> result, VariantHolder<String> msg) throws RemoteException {
        try {
            // The key is an array of unit id and stocktake number, in that order.
            BigDecimal unitId = (BigDecimal) ((Object[]) pk)[0];
            String sttNum = (String) ((Object[]) pk)[1];

            Date now = ((SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class)).now();
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // Update STT's state and snapshot time
            stmt.prepare(
                    "UPDATE STT" +
                    " SET PROGRESS = :NEW_PROGRESS," +
                    " SNPT_TIME = :SNPT_TIME" +
                    " WHERE UNIT_ID = :UNIT_ID" +
                    " AND STT_NUM = :STT_NUM" +
                    " AND PROGRESS = :PROGRESS" +
                    " AND SUSPENDED = :SUSPENDED" +
                    " AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM", sttNum);
            stmt.setString("PROGRESS", "PG");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "CN");
            stmt.setTimestamp("SNPT_TIME", new Timestamp(now.getTime()));
            // The UPDATE doubles as the state guard: it only matches a stocktake in progress "PG"
            // that is neither suspended nor cancelled, so zero rows means it was already
            // confirmed, suspended, cancelled or missing, and the whole confirm fails before any
            // snapshot is written. Because the row moves to "CN" in the same transaction, a second
            // concurrent confirm finds no row and cannot insert the snapshot twice.
            if (stmt.executeUpdate() == 0)
                throw new Exception(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                                DataModel.getDefault().getCaption("STT"),
                                sttNum));

            stmt.prepare(
                    "SELECT A.WAREH_ID, A.LOC_ADOPTED, A.AST_ADOPTED, A.BST_ADOPTED," +
                    " A.STT_AREA_SCP, A.STT_PROD_SCP, A.FSCL_DATE," +
                    " B.FSCL_UNIT_ID, B.STK_ADOPTED" +
                    " FROM STT A" +
                    " INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)" +
                    " WHERE UNIT_ID = :UNIT_ID" +
                    " AND STT_NUM = :STT_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM", sttNum);
            ResultSet rs = stmt.executeQuery();
            // The row was matched by the guarded UPDATE above in this transaction, so next() is
            // expected to find it.
            rs.next();
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            boolean locAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
            boolean stkAdopted = BoolStr.getBoolean(rs.getString("STK_ADOPTED"));   // STK_ADOPTED from WAREH.
            boolean astAdopted = BoolStr.getBoolean(rs.getString("AST_ADOPTED"));
            boolean bstAdopted = BoolStr.getBoolean(rs.getString("BST_ADOPTED"));
            String areaScp = rs.getString("STT_AREA_SCP");
            String prodScp = rs.getString("STT_PROD_SCP");
            BigDecimal fsclUnitId = rs.getBigDecimal("FSCL_UNIT_ID");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // Kept as yyyyMMdd text because it is embedded in the $STRTODATE$ calls of the
            // generated SQL.
            String fsclDate = sdf.format(rs.getDate("FSCL_DATE"));
            // Both dates are formatted as yyyyMMdd so only the calendar day is compared; when it
            // matches today the current balances are used without reversing any transactions.
            boolean sttOnFsclDate = fsclDate.equals(sdf.format(now));   // Fiscal date of the STT is today.
            rs.close();

            // Update STT's fiscal unit.
            stmt.prepare(
                    "UPDATE STT" +
                    " SET FSCL_UNIT_ID = :FSCL_UNIT_ID" +
                    " WHERE UNIT_ID = :UNIT_ID" +
                    " AND STT_NUM = :STT_NUM");
            stmt.setBigDecimal("FSCL_UNIT_ID", fsclUnitId);
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM", sttNum);
            stmt.executeUpdate();

            // Check the user's permission to confirm stocktakes in this warehouse.
            SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
            // Checked after the updates above; a refusal throws, and the catch rolls back the
            // state change together with everything else.
            if (!userPaHome.validate(null, "STOCKTAKE_CONFIRM", warehId, msg))
                throw new Exception(msg.value);

            // Expected quantities are only snapshotted for warehouses that adopt stock; otherwise
            // the stocktake is just marked confirmed.
            if (stkAdopted) {

                // Stocktake number as an SQL string literal body.
                String sttNumSql = sttNum.replace("'", "''");
                // Every subquery below joins its product class as C and, with locations, WAREH_LOC
                // as D, so this shared condition can refer to A, C and D in each of them. The
                // product scope adds class, category and/or brand filters; "X" adds both category
                // and brand.
                String condition = "WHERE A.WAREH_ID = " + warehId;
                if (prodScp.equals("P"))
                    condition +=
                            " AND EXISTS (SELECT 1 FROM STT_PROD_CLS Z WHERE Z.UNIT_ID = " + unitId + " AND Z.STT_NUM = '" + sttNumSql + "' AND Z.PROD_CLS_ID = C.PROD_CLS_ID) ";
                else {
                    if (prodScp.equals("C") || prodScp.equals("X"))
                        condition +=
                                " AND EXISTS (SELECT 1 FROM STT_PROD_CAT Z WHERE Z.UNIT_ID = " + unitId + " AND Z.STT_NUM = '" + sttNumSql + "' AND Z.PROD_CAT_ID = C.PROD_CAT_ID) ";
                    if (prodScp.equals("B") || prodScp.equals("X"))
                        condition +=
                                " AND EXISTS (SELECT 1 FROM STT_BRAND Z WHERE Z.UNIT_ID = " + unitId + " AND Z.STT_NUM = '" + sttNumSql + "' AND Z.BRAND_ID = C.BRAND_ID) ";
                }
                String stkSql;
                if (locAdopted) {
                    // The area scope narrows the snapshot to listed zones or locations; any other
                    // value keeps every location of the warehouse. It is only applied with
                    // locations adopted, since the warehouse-level query has no D alias.
                    if (areaScp.equals("Z"))
                        condition +=
                                " AND EXISTS (SELECT 1 FROM STT_ZONE Y WHERE Y.UNIT_ID = " + unitId + " AND Y.STT_NUM = '" + sttNumSql + "' AND Y.ZONE_ID = D.ZONE_ID) ";
                    else if (areaScp.equals("L"))
                        condition +=
                                " AND EXISTS (SELECT 1 FROM STT_LOC Y WHERE Y.UNIT_ID = " + unitId + " AND Y.STT_NUM = '" + sttNumSql + "' AND Y.LOC_ID = D.LOC_ID) ";

                    stkSql =
                            "SELECT A.PROD_ID, A.LOC_ID, ";
                    // With scope "A" the on-hand quantity is taken as is; otherwise picked
                    // quantity not yet assorted, QTY_PCKD - QTY_AST, is taken off. For example, 50
                    // on hand, 8 picked and 3 assorted gives 50 - (8 - 3) = 45.
                    stkSql += prodScp.equals("A") ?
                            "A.STK_ON_HAND AS QTY " :
                            "A.STK_ON_HAND - (A.QTY_PCKD - A.QTY_AST) AS QTY ";
                    stkSql +=
                            "FROM ((LOC_STK A" +
                                " INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))" +
                                " INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
                                " INNER JOIN WAREH_LOC D ON (A.LOC_ID = D.LOC_ID) " +
                            condition;

                    // For those STT which belongs to another fiscal date,
                    // their stocks should be calculated more complicatedly.
                    if (!sttOnFsclDate) {
                        stkSql +=
                                " UNION ALL " +
                                "SELECT A.PROD_ID, A.LOC_ID, -A.TX_QTY AS QTY" +
                                " FROM ((LOC_STK_TX A" +
                                    " INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))" +
                                    " INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
                                    " INNER JOIN WAREH_LOC D ON (A.LOC_ID = D.LOC_ID) " +
                                condition +
                                " AND A.FSCL_DATE > $STRTODATE$" + "('" + fsclDate + "') ";
                        if (!prodScp.equals("A")) {
                            // Outside scope "A", boxed stock with BXI_ENABLED 'F' is expanded into
                            // products: each later box movement counts its quantity times the box
                            // detail quantity. For example, 2 boxes of a box with 6 of a product
                            // add 12 to that product.
                            stkSql +=
                                    " UNION ALL " +
                                    "SELECT E.PROD_ID, A.LOC_ID, A.TX_QTY * E.QTY AS QTY" +
                                    " FROM ((((LOC_BST_TX A" +
                                        " INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE))" +
                                        " INNER JOIN BOX_DTL E ON (B.BOX_CODE = E.BOX_CODE))" +
                                        " INNER JOIN PRODUCT F ON (E.PROD_ID = F.PROD_ID))" +
                                        " INNER JOIN PROD_CLS C ON (F.PROD_CLS_ID = C.PROD_CLS_ID))" +
                                        " INNER JOIN WAREH_LOC D ON (A.LOC_ID = D.LOC_ID) " +
                                    condition +
                                    " AND B.BXI_ENABLED = " + "'" + "F" + "'" +
                                    " AND A.FSCL_DATE > $STRTODATE$" + "('" + fsclDate + "') ";
                        }
                    }
                } else {
                    stkSql =
                            "SELECT A.PROD_ID, " + Global.GLOBAL_ID + " AS LOC_ID, ";
                    stkSql += prodScp.equals("A") ?
                            "A.STK_ON_HAND AS QTY " :
                            "A.STK_ON_HAND - (A.QTY_PCKD - A.QTY_AST) AS QTY ";
                    stkSql +=
                            "FROM (WAREH_STK A" +
                                " INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))" +
                                " INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) " +
                            condition;

                    if (!sttOnFsclDate) {
                        stkSql +=
                                " UNION ALL " +
                                "SELECT A.PROD_ID, " + Global.GLOBAL_ID + " AS LOC_ID, -A.TX_QTY AS QTY" +
                                " FROM (WAREH_STK_TX A" +
                                    " INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))" +
                                    " INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) " +
                                condition +
                                " AND A.FSCL_DATE > $STRTODATE$" + "('" + fsclDate + "') ";
                        if (prodScp.equals("A")) {
                            stkSql +=
                                    " UNION ALL " +
                                    "SELECT E.PROD_ID, " + Global.GLOBAL_ID + " AS LOC_ID, A.TX_QTY * E.QTY AS QTY" +
                                    " FROM (((WAREH_BST_TX A" +
                                        " INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE))" +
                                        " INNER JOIN BOX_DTL E ON (B.BOX_CODE = E.BOX_CODE))" +
                                        " INNER JOIN PRODUCT F ON (E.PROD_ID = F.PROD_ID))" +
                                        " INNER JOIN PROD_CLS C ON (F.PROD_CLS_ID = C.PROD_CLS_ID) " +
                                    condition +
                                    " AND B.BXI_ENABLED =" + " '" + "F" + "'" +
                                    " AND A.FSCL_DATE > $STRTODATE$" + "('" + fsclDate + "') ";
                        }
                    }
                }

                // The branches yield several rows per product and location (current balance plus
                // reversed transactions), so they are summed here into one expected quantity per
                // product and location. Values are concatenated into the SQL because this
                // statement has no named parameters; the stocktake number goes in with its quotes
                // doubled.
                stmt.prepare(
                        "INSERT INTO STT_STK" +
                        " (UNIT_ID, STT_NUM, PROD_ID, LOC_ID, EXPD_QTY)" +
                        " SELECT " + unitId + ", '" + sttNumSql + "', A.PROD_ID, A.LOC_ID, SUM(A.QTY) AS EXPD_QTY" +
                        " FROM (" + stkSql + ") A" +
                        " GROUP BY A.PROD_ID, A.LOC_ID");
                stmt.executeUpdate();

                stmt.prepare(
                        "SELECT SUM(EXPD_QTY) AS TTL_EXPD_QTY" +
                        " FROM STT_STK" +
                        " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("STT_NUM", sttNum);
                rs = stmt.executeQuery();
                rs.next();
                // SUM returns NULL when no rows were inserted, so an empty snapshot is stored as
                // zero.
                BigDecimal ttlExpdQty = rs.getBigDecimal("TTL_EXPD_QTY");
                if (ttlExpdQty == null)
                    ttlExpdQty = BigDecimal.ZERO;
                rs.close();

                stmt.prepare(
                        "UPDATE STT" +
                        " SET TTL_EXPD_QTY = :TTL_EXPD_QTY" +
                        " WHERE UNIT_ID = :UNIT_ID" +
                        " AND STT_NUM = :STT_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("STT_NUM", sttNum);
                stmt.setBigDecimal("TTL_EXPD_QTY", ttlExpdQty);
                stmt.executeUpdate();

                // Assortment and box snapshots reuse the same condition and fiscal-date reversal
                // as the stock snapshot.
                if (astAdopted) {
                    String astSql;
                    if (locAdopted) {
                        astSql =
                                "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.LOC_ID," +
                                    " A.STK_ON_HAND AS BOX" +
                                    " FROM (LOC_AST A INNER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID))" +
                                    " INNER JOIN WAREH_LOC D ON (A.LOC_ID = D.LOC_ID) " +
                                condition;
                        if (!sttOnFsclDate) {
                            astSql +=
                                    " UNION ALL " +
                                    "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.LOC_ID,"+
                                        " -A.TX_QTY AS BOX" +
                                    " FROM (LOC_AST_TX A INNER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID))" +
                                        " INNER JOIN WAREH_LOC D ON (A.LOC_ID = D.LOC_ID) " +
                                    condition +
                                    " AND A.FSCL_DATE > $STRTODATE$" + "('" + fsclDate + "') ";
                        }
                    } else {
                        astSql =
                                "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY," +
                                    " " + Global.GLOBAL_ID + " AS LOC_ID, A.STK_ON_HAND AS BOX" +
                                    " FROM WAREH_AST A" +
                                    " INNER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID) " +
                                condition;
                        if (!sttOnFsclDate) {
                            astSql +=
                                    " UNION ALL " +
                                    "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY," +
                                        " " + Global.GLOBAL_ID + " AS LOC_ID, -A.TX_QTY AS BOX" +
                                    " FROM WAREH_AST_TX A" +
                                    " INNER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID) " +
                                    condition +
                                    " AND A.FSCL_DATE > $STRTODATE$" + "('" + fsclDate + "') ";
                        }
                    }

                    // SAT_ID and UNIT_QTY sit outside the GROUP BY and are picked with MIN, so
                    // rows differing only in them fold into one expected box count.
                    stmt.prepare(
                            "INSERT INTO STT_AST" +
                            " (UNIT_ID, STT_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, LOC_ID, EXPD_BOX)" +
                            " SELECT " + unitId + ", '" + sttNumSql + "', A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR,"+
                                " MIN(A.SAT_ID) AS SAT_ID, MIN(A.UNIT_QTY) AS UNIT_QTY, A.LOC_ID, SUM(A.BOX) AS EXPD_BOX" +
                            " FROM (" + astSql + ") A" +
                            " GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.LOC_ID");
                    stmt.executeUpdate();

                    stmt.prepare(
                            "SELECT SUM(EXPD_BOX) AS TTL_EXPD_BOX" +
                            " FROM STT_AST" +
                            " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("STT_NUM", sttNum);
                    rs = stmt.executeQuery();
                    rs.next();
                    // Same as the quantity total: no assortment rows gives a zero box total
                    // instead of NULL.
                    BigDecimal ttlExpdBox = rs.getBigDecimal("TTL_EXPD_BOX");
                    if (ttlExpdBox == null)
                        ttlExpdBox = BigDecimal.ZERO;
                    rs.close();

                    stmt.prepare(
                            "UPDATE STT" +
                            " SET TTL_EXPD_BOX = :TTL_EXPD_BOX" +
                            " WHERE UNIT_ID = :UNIT_ID" +
                            " AND STT_NUM = :STT_NUM");
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("STT_NUM", sttNum);
                    stmt.setBigDecimal("TTL_EXPD_BOX", ttlExpdBox);
                    stmt.executeUpdate();
                }

                if (bstAdopted) {
                    String bstSql;
                    if (locAdopted) {
                        // Boxes are joined to PROD_CLS and WAREH_LOC with outer joins, so a box
                        // without a product class is still counted when the condition does not
                        // filter on C. Outside scope "A" only boxes with BXI_ENABLED 'T' are
                        // taken.
                        bstSql =
                                "SELECT A.BOX_CODE, A.LOC_ID, A.STK_ON_HAND AS QTY" +
                                " FROM ((LOC_BST A" +
                                    " INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE))" +
                                    " LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
                                    " LEFT OUTER JOIN WAREH_LOC D ON (A.LOC_ID = D.LOC_ID) " +
                                condition +
                                (prodScp.equals("A") ?
                                        " " :
                                        " AND A.BXI_ENABLED = " + "'" + "T" + "' ");
                        if (!sttOnFsclDate) {
                            bstSql +=
                                    " UNION ALL " +
                                    "SELECT A.BOX_CODE, A.LOC_ID, -A.TX_QTY AS QTY" +
                                    " FROM ((LOC_BST_TX A" +
                                        " INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE))" +
                                        " LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
                                        " LEFT OUTER JOIN WAREH_LOC D ON (A.LOC_ID = D.LOC_ID) " +
                                    condition +
                                    (prodScp.equals("A") ?
                                            " " :
                                            " AND B.BXI_ENABLED =" + "'" + "T" + "' ") +
                                    "AND A.FSCL_DATE > $STRTODATE$" + "('" + fsclDate + "') ";
                        }
                    } else {
                        bstSql =
                                "SELECT A.BOX_CODE, " + Global.GLOBAL_ID + " AS LOC_ID, A.STK_ON_HAND AS QTY" +
                                " FROM (WAREH_BST A" +
                                    " INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE))" +
                                    " LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) " +
                                condition +
                                (prodScp.equals("A") ?
                                        " " :
                                        " AND A.BXI_ENABLED = "+ "'" + "T" + "' ");
                        if (!sttOnFsclDate) {
                            bstSql +=
                                    " UNION ALL " +
                                    "SELECT A.BOX_CODE, " + Global.GLOBAL_ID + " AS LOC_ID, -A.TX_QTY AS QTY" +
                                    " FROM (WAREH_BST_TX A" +
                                        " INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE))" +
                                        " LEFT OUTER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID) " +
                                    condition +
                                    (prodScp.equals("A") ?
                                            " " :
                                            " AND B.BXI_ENABLED =" + "'" + "T" + "' ") +
                                    "AND A.FSCL_DATE > $STRTODATE$" + "('" + fsclDate + "') ";
                        }
                    }

                    stmt.prepare(
                            "INSERT INTO STT_BST" +
                            " (UNIT_ID, STT_NUM, BOX_CODE, LOC_ID, EXPD_BOX)" +
                            " SELECT " + unitId + ", '" + sttNumSql + "', A.BOX_CODE, A.LOC_ID, SUM(A.QTY) AS EXPD_BOX" +
                            " FROM (" + bstSql + ") A" +
                            " GROUP BY A.BOX_CODE, A.LOC_ID");
                    stmt.executeUpdate();
                }
            }

            ((SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class))
                    .broadcast("STOCKTAKE_CONFIRMED", unitId, warehId, new Object[] {sttNum}, "UNIT_ID=" + unitId + ";STT_NUM=" + sttNum);

            // Runs hooks registered for this method after the broadcast, with the same key.
            WedgeManager.run(StocktakeWaiter.class.getName() + ".confirm", pk);

            // A null holder means the caller only wants success; otherwise the confirmed stocktake
            // is reloaded into it.
            return result == null ? true : ((StocktakeHome) WaiterFactory.getWaiter(StocktakeHome.class)).get(pk, result, msg);
        } catch (Exception e) {
            // Any failure, including the state guard and permission refusal, is reported through
            // msg and rolls back the whole confirm.
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
            return false;
        }
    }

}
