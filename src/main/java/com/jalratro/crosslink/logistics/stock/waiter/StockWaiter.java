/*
 * Keeps warehouse-level and location-level stock tables in step with stock documents, and answers
 * stock queries over them. The posting methods (update, updateLocation, updateHolden,
 * moveLocation) check the warehouse row and, where needed, the fiscal period, then hand signed
 * quantities to applyWarehouseStock or applyLocationStock. Those helpers adjust WAREH_STK or
 * LOC_STK row by row, write one history row per change and reject results that go negative unless
 * the warehouse allows it. The register and deregister methods keep the expected, in-transit,
 * booked and committed columns matched to per-document pending rows in WAREH_STK_PG and
 * LOC_STK_PG. The list methods build filtered, grouped SQL by hand and pass it through
 * ProvideHelper.composeSql. Every write uses the shared connection from TxUnit, and a failing
 * write method marks that transaction for rollback.
 */
package com.jalratro.crosslink.logistics.stock.waiter;

import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.logistics.document.homeintf.LocationHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.product.document.homeintf.ProductHome;
import com.jalratro.crosslink.product.security.homeintf.UserBrandHome;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * No public method throws on failure. Each one catches the exception, formats it into errorTxt
 * through ExceptionFormat and returns false. The write methods also call TxUnit.setRollback, so
 * the caller's whole transaction is undone, not just the step that failed.
 */
public class StockWaiter implements StockHome {
    /**
     * The negative-stock and concurrency messages come from the bundle named after this package
     * plus ".Res". It is loaded once, when the class is first used. A missing key makes getString
     * throw, and the catch block of the calling method turns that into errorTxt.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle
            .getBundle(StockWaiter.class.getPackage().getName() + ".Res");

    /**
     * Posts signed QTY per product to WAREH_STK.STK_ON_HAND for one warehouse. It writes a
     * WAREH_STK_TX history row holding the resulting balance for each change. It throws if any
     * balance would go below zero while negative stock is disabled. Callers must first make sure
     * the warehouse tracks stock and that recordSet is not empty. The exception is meant to roll
     * back the rows this method already changed.
     */
    private void applyWarehouseStock(BigDecimal warehouseId, String docType, BigDecimal docUnitId, String docNum,
            Date fsclDate, RecordSet recordSet, boolean cancellation) throws Exception {
        // Setting SILENT_DOC in the waiter environment turns off the negative-stock check for this
        // call. Any non-null value counts.
        boolean silentFlag = WaiterFactory.getEnv("SILENT_DOC") != null;

        NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

        // Rows marked 'D' in either WAREH or SYS_UNIT are treated as absent. A deleted warehouse
        // therefore fails here, exactly like an unknown id.
        stmt.prepare("SELECT A.NEG_STK "
                + "FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) "
                + "WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS "
                + "AND A.WAREH_ID = :WAREH_ID ");
        stmt.setBigDecimal("WAREH_ID", warehouseId);
        stmt.setString("WAREH_STATUS", "D");
        stmt.setString("UNIT_STATUS", "D");

        ResultSet rs = stmt.executeQuery();

        // With no matching row the method stops before preparing any update. The message names the
        // WAREH caption and the raw id.
        if (!rs.next()) {
            rs.close();

            throw new Exception(MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), new Object[] {
                    DataModel.getDefault().getCaption("WAREH"), warehouseId }));
        }

        // NEG_STK is read through BoolStr.getBoolean. Either the silent flag or a true NEG_STK
        // lets balances go below zero without complaint.
        boolean negStkAllowed = silentFlag || BoolStr.getBoolean(rs.getString("NEG_STK"));

        rs.close();
        stmt.close();

        // The time is read once, so every history row written by this call carries the same
        // TX_TIME.
        Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();

        NamedStatement updateStkStmt;
        NamedStatement insertStkStmt;
        NamedStatement deleteStkStmt;
        NamedStatement selectStkStmt;
        NamedStatement insertTxStmt;

        // The update is tried first. When it touches zero rows, the product has no stock row yet
        // in this warehouse, and the loop falls back to the insert below.
        String sql = "UPDATE WAREH_STK SET STK_ON_HAND = STK_ON_HAND + :QTY "
                + "WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID";

        updateStkStmt = new NamedStatement(TxUnit.getConnection());
        updateStkStmt.prepare(sql);
        updateStkStmt.setBigDecimal("WAREH_ID", warehouseId);

        // A new row starts with the posted quantity as its on-hand figure, and every other
        // quantity column set to zero.
        sql = "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_EXPD, "
                + "QTY_IN_TRAN, QTY_BKD, QTY_CMTD, QTY_HLDN, QTY_AST, QTY_BXD, QTY_PCKD) "
                + "VALUES (:WAREH_ID, :PROD_ID, :QTY, 0, 0, 0, 0, 0, 0, 0, 0)";

        insertStkStmt = new NamedStatement(TxUnit.getConnection());
        insertStkStmt.prepare(sql);
        insertStkStmt.setBigDecimal("WAREH_ID", warehouseId);

        // The row is removed only when on-hand and all the pending, held and handling quantities
        // are zero. A balance that reaches zero while, say, QTY_BKD is still 2 keeps its row.
        sql = "DELETE FROM WAREH_STK WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID "
                + "AND STK_ON_HAND = 0 AND QTY_EXPD = 0 AND QTY_IN_TRAN = 0 "
                + "AND QTY_BKD = 0 AND QTY_CMTD = 0 AND QTY_HLDN = 0 AND QTY_AST = 0 "
                + "AND QTY_BXD = 0 AND QTY_PCKD = 0";

        deleteStkStmt = new NamedStatement(TxUnit.getConnection());
        deleteStkStmt.prepare(sql);
        deleteStkStmt.setBigDecimal("WAREH_ID", warehouseId);

        // Reads the balance back after the update, because the update statement does not return
        // the new STK_ON_HAND.
        sql = "SELECT STK_ON_HAND, QTY_BKD, QTY_CMTD "
                + "FROM WAREH_STK WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID";

        selectStkStmt = new NamedStatement(TxUnit.getConnection());
        selectStkStmt.prepare(sql);
        selectStkStmt.setBigDecimal("WAREH_ID", warehouseId);

        sql = "INSERT INTO WAREH_STK_TX (WAREH_ID, WAREH_STK_TX_ID, FSCL_DATE, "
                + "TX_TIME, PROD_ID, TX_QTY, STK_ON_HAND, DOC_TYPE, DOC_UNIT_ID, DOC_NUM) "
                + "VALUES (:WAREH_ID, :WAREH_STK_TX_ID, :FSCL_DATE, :TX_TIME, "
                + ":PROD_ID, :QTY, :STK_ON_HAND, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM)";

        // Warehouse, fiscal date, time and document keys are the same for every history row, so
        // they are bound once here. Only the id, product, quantity and balance change per record.
        insertTxStmt = new NamedStatement(TxUnit.getConnection());
        insertTxStmt.prepare(sql);
        insertTxStmt.setBigDecimal("WAREH_ID", warehouseId);
        insertTxStmt.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
        insertTxStmt.setTimestamp("TX_TIME", new Timestamp(now.getTime()));
        insertTxStmt.setString("DOC_TYPE", docType);
        insertTxStmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
        insertTxStmt.setString("DOC_NUM", docNum);

        SysRefNumberHome sysRefNumberHome = WaiterFactory
            .getWaiter(SysRefNumberHome.class);

        BigDecimal[] ids;

        // The code expects fetch to return a BigDecimal[] when asked for more than one number, and
        // a single BigDecimal otherwise. The single value is wrapped, so ids can always be indexed
        // by ind.
        if (recordSet.recordCount() > 1) {
            ids = (BigDecimal[]) sysRefNumberHome.fetch("WAREH_STK_TX_ID", warehouseId,
                recordSet.recordCount());
        } else {
            BigDecimal id = (BigDecimal) sysRefNumberHome.fetch("WAREH_STK_TX_ID", warehouseId,
                recordSet.recordCount());

            ids = new BigDecimal[] { id };
        }

        // Records are visited through an Index keyed on PROD_ID rather than in recordSet order.
        // The stock rows are therefore touched in the order that Index gives.
        Index index = new Index(new String[] { "PROD_ID" });

        index.build(recordSet);

        ArrayList negStkProducts = null;
        ProductHome productHome = null;
        int ind = 0;

        // ind counts only the records that reach the end of the loop body. Skipped records (not
        // adopted, or zero quantity) do not use up a history id.
        for (Record record : index.list()) {
            // 库存有效性检查
            if (!BoolStr.getBoolean(record.getField("STK_ADOPTED").getString())) {
                continue;
            }

            BigDecimal prodId = record.getField("PROD_ID").getNumber();
            BigDecimal qty = record.getField("QTY").getNumber();

            // A zero quantity would change nothing, so it writes neither stock nor history.
            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            // Reversing a document posts the opposite sign. A receipt of 5 becomes -5, and an
            // issue of -5 becomes +5.
            if (cancellation) { // 还原库存
                qty = qty.negate();
            }

            boolean negStkFlag = false;
            BigDecimal stkOnHand = BigDecimal.ZERO;
            BigDecimal injStkOnHand = BigDecimal.ZERO;

            updateStkStmt.setBigDecimal("PROD_ID", prodId);
            updateStkStmt.setBigDecimal("QTY", qty);

            if (updateStkStmt.executeUpdate() == 0) {
                // With no existing row, the product's balance would simply be qty. The row is
                // inserted unless qty is negative and negative stock is off. For example, qty -3
                // with NEG_STK false inserts nothing and flags -3.
                if (negStkAllowed || qty.compareTo(BigDecimal.ZERO) >= 0) {
                    insertStkStmt.setBigDecimal("PROD_ID", prodId);
                    insertStkStmt.setBigDecimal("QTY", qty);
                    insertStkStmt.executeUpdate();
                } else {
                    negStkFlag = true;
                    injStkOnHand = qty;
                }

                // The balance equals qty even when no row was inserted. This keeps the value
                // carried into the history and the error list consistent.
                stkOnHand = qty;
            } else {
                selectStkStmt.setBigDecimal("PROD_ID", prodId);

                rs = selectStkStmt.executeQuery();

                if (rs.next()) {
                    stkOnHand = rs.getBigDecimal("STK_ON_HAND");
                }

                rs.close();

                // The check runs after the update, on the real new balance. On hand 2 with qty -5
                // updates to -3, which is then flagged with -3.
                if (!negStkAllowed && stkOnHand.compareTo(BigDecimal.ZERO) < 0) {
                    negStkFlag = true;
                    injStkOnHand = stkOnHand;
                }

                // A zero balance tries the conditional delete. The row goes only if its other
                // quantity columns are zero as well.
                if (stkOnHand.compareTo(BigDecimal.ZERO) == 0) {
                    deleteStkStmt.setBigDecimal("PROD_ID", prodId);
                    deleteStkStmt.executeUpdate();
                }
            }

            // 如有必要生成负库存清单
            if (negStkFlag) {
                // The product lookup and the list are created lazily, the first time a negative
                // balance is found. A posting with no shortage never loads ProductHome.
                if (negStkProducts == null) {
                    negStkProducts = new ArrayList();
                }

                if (productHome == null) {
                    productHome = WaiterFactory.getWaiter(ProductHome.class);
                }

                // Each entry is the product code, a colon and the offending balance, such as
                // code:-3. Sorting later orders the entries by code text.
                negStkProducts.add(productHome.getCode(record.getField("PROD_ID").getNumber()) + ':'
                        + injStkOnHand);
            }

            // 生成库存历史数据
            if (negStkProducts == null) {
                // History is written only while no negative balance has been seen. Once the first
                // one appears, the remaining records still update stock so that more offenders can
                // be listed, but their history rows are skipped.
                insertTxStmt.setBigDecimal("WAREH_STK_TX_ID", ids[ind]);
                insertTxStmt.setBigDecimal("PROD_ID", prodId);
                insertTxStmt.setBigDecimal("QTY", qty);
                insertTxStmt.setBigDecimal("STK_ON_HAND", stkOnHand);

                insertTxStmt.executeUpdate();
            } else {
                // Collection stops after 100 offending products, which keeps the message bounded.
                // The exception below is raised regardless of where the loop stopped.
                if (negStkProducts.size() >= 100) {
                    break;
                }
            }

            ind++;
        }

        // Any negative entry aborts the whole posting. The stock updates already made in this loop
        // stay in the open transaction until the caller rolls it back.
        if (negStkProducts != null) {
            StringBuffer buffer = new StringBuffer();
            String[] arr = (String[]) negStkProducts.toArray(new String[0]);

            Arrays.sort(arr);

            // Entries are printed five to a line, and each line starts with the line separator.
            // Seven sorted entries a to g give a newline, then "a, b, c, d, e", then a newline,
            // then "f, g".
            for (int i = 0; i < arr.length; i++) {
                if (i % 5 != 0) {
                    buffer.append(", ");
                } else {
                    buffer.append(System.getProperty("line.separator"));
                }

                buffer.append(arr[i]);
            }

            // The message shows the warehouse code from SysUnitHome instead of the numeric id.
            String warehouseCode = WaiterFactory.getWaiter(SysUnitHome.class)
                    .getCode(warehouseId);

            throw new Exception(MessageFormat.format(
                resourceBundle.getString("MSG_NEGATIVE_STOCK_IS_NOT_ALLOWED"),
                new Object[] { warehouseCode, buffer.toString() }));
        }

        insertStkStmt.close();
        updateStkStmt.close();
        deleteStkStmt.close();
        selectStkStmt.close();
        insertTxStmt.close();
    }

    /**
     * The location-level counterpart of applyWarehouseStock, working on LOC_STK and LOC_STK_TX.
     * When recordSet has FROM_LOC_ID and TO_LOC_ID fields, each record is a move between two
     * locations and produces two stock changes. Otherwise it uses LOC_ID and produces one change.
     * The warehouse's delivery and receiving locations are exempt from the negative check. Every
     * offending record becomes its own formatted message line.
     */
    private void applyLocationStock(BigDecimal warehouseId, String docType, BigDecimal docUnitId,
            String docNum, Date fsclDate, RecordSet recordSet, boolean cancellation)
            throws Exception {
        boolean silentFlag = WaiterFactory.getEnv("SILENT_DOC") != null;

        NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

        stmt.prepare("SELECT A.NEG_LOC_STK, A.DELIV_LOC_ID, A.RCV_LOC_ID "
                + "FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) "
                + "WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS "
                + "AND A.WAREH_ID = :WAREH_ID ");
        stmt.setBigDecimal("WAREH_ID", warehouseId);
        stmt.setString("WAREH_STATUS", "D");
        stmt.setString("UNIT_STATUS", "D");

        ResultSet rs = stmt.executeQuery();

        if (!rs.next()) {
            rs.close();

            throw new Exception(MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), new Object[] {
                    DataModel.getDefault().getCaption("WAREH"), warehouseId }));
        }

        // NEG_LOC_STK governs location balances separately from NEG_STK. DELIV_LOC_ID and
        // RCV_LOC_ID may be null, and the checks below allow for that.
        boolean negStkAllowed = silentFlag || BoolStr.getBoolean(rs.getString("NEG_LOC_STK"));
        BigDecimal delivLocId = rs.getBigDecimal("DELIV_LOC_ID");
        BigDecimal rcvLocId = rs.getBigDecimal("RCV_LOC_ID");

        rs.close();
        stmt.close();

        // Transfer mode is decided by the record format, not by the document type. Both location
        // fields must be present, and having only one of them means single-location mode.
        boolean transfer = recordSet.getFormat().getField("FROM_LOC_ID") != null
                && recordSet.getFormat().getField("TO_LOC_ID") != null;
        Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();

        NamedStatement updateStkStmt;
        NamedStatement insertStkStmt;
        NamedStatement deleteStkStmt;
        NamedStatement selectStkStmt;
        NamedStatement insertTxStmt;

        String sql = "UPDATE LOC_STK SET STK_ON_HAND = STK_ON_HAND + :QTY "
                + "WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID AND LOC_ID = :LOC_ID";

        updateStkStmt = new NamedStatement(TxUnit.getConnection());
        updateStkStmt.prepare(sql);
        updateStkStmt.setBigDecimal("WAREH_ID", warehouseId);

        sql = "INSERT INTO LOC_STK (WAREH_ID, PROD_ID, LOC_ID, STK_ON_HAND, QTY_EXPD, QTY_CMTD, "
                + "QTY_AST, QTY_BXD, QTY_PCKD) "
                + "VALUES (:WAREH_ID, :PROD_ID, :LOC_ID, :QTY, 0, 0, 0, 0, 0)";

        insertStkStmt = new NamedStatement(TxUnit.getConnection());
        insertStkStmt.prepare(sql);
        insertStkStmt.setBigDecimal("WAREH_ID", warehouseId);

        sql = "DELETE FROM LOC_STK WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID "
                + "AND LOC_ID = :LOC_ID AND STK_ON_HAND = 0 AND QTY_EXPD = 0 AND QTY_CMTD = 0 "
                + "AND QTY_AST = 0 AND QTY_BXD = 0 AND QTY_PCKD = 0";

        deleteStkStmt = new NamedStatement(TxUnit.getConnection());
        deleteStkStmt.prepare(sql);
        deleteStkStmt.setBigDecimal("WAREH_ID", warehouseId);

        sql = "SELECT STK_ON_HAND, QTY_CMTD FROM LOC_STK "
                + "WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID AND LOC_ID = :LOC_ID";

        selectStkStmt = new NamedStatement(TxUnit.getConnection());
        selectStkStmt.prepare(sql);
        selectStkStmt.setBigDecimal("WAREH_ID", warehouseId);

        sql = "INSERT INTO LOC_STK_TX (WAREH_ID, LOC_STK_TX_ID, FSCL_DATE, TX_TIME, LOC_ID, "
                + "PROD_ID, TX_QTY, STK_ON_HAND, DOC_TYPE, DOC_UNIT_ID, DOC_NUM) "
                + "VALUES (:WAREH_ID, :LOC_STK_TX_ID, :FSCL_DATE, :TX_TIME, :LOC_ID, :PROD_ID, "
                + ":QTY, :STK_ON_HAND, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM)";

        insertTxStmt = new NamedStatement(TxUnit.getConnection());
        insertTxStmt.prepare(sql);
        insertTxStmt.setBigDecimal("WAREH_ID", warehouseId);
        insertTxStmt.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
        insertTxStmt.setTimestamp("TX_TIME", new Timestamp(now.getTime()));
        insertTxStmt.setString("DOC_TYPE", docType);
        insertTxStmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
        insertTxStmt.setString("DOC_NUM", docNum);

        SysRefNumberHome sysRefNumberHome = WaiterFactory
            .getWaiter(SysRefNumberHome.class);

        BigDecimal[] ids;

        // A transfer writes two history rows per record, so it asks for twice the count. For 3
        // transfer records it asks for 6 numbers. It always takes the array path, even for a
        // single record.
        if (recordSet.recordCount() > 1 || transfer) {
            ids = (BigDecimal[]) sysRefNumberHome.fetch("LOC_STK_TX_ID", warehouseId,
                recordSet.recordCount() * (transfer ? 2 : 1));
        } else {
            BigDecimal id = (BigDecimal) sysRefNumberHome.fetch("LOC_STK_TX_ID", warehouseId,
                recordSet.recordCount());

            ids = new BigDecimal[] { id };
        }

        Index index;

        // The index key includes the location fields, so records for the same product in different
        // locations are visited separately.
        if (transfer) {
            index = new Index(new String[] { "PROD_ID", "FROM_LOC_ID", "TO_LOC_ID" });
        } else {
            index = new Index(new String[] { "PROD_ID", "LOC_ID" });
        }

        index.build(recordSet);

        ArrayList negStkRecords = null;
        ProductHome productHome = null;
        LocationHome locationHome = null;
        String warehouseCode = null;
        int ind = 0;

        for (Record record : index.list()) {
            if (!BoolStr.getBoolean(record.getField("STK_ADOPTED").getString())) {
                continue;
            }

            BigDecimal prodId = record.getField("PROD_ID").getNumber();

            // The inner pass 0 handles the source location and pass 1 handles the destination. A
            // plain posting runs only pass 0.
            for (int sign = 0; sign < (transfer ? 2 : 1); sign++) {
                BigDecimal locId;
                BigDecimal qty = record.getField("QTY").getNumber();

                // This continue skips only the current pass, so ind is still incremented after the
                // pass loop for this record.
                if (qty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }

                if (transfer) {
                    locId = sign == 0 ? record.getField("FROM_LOC_ID").getNumber() : record
                            .getField("TO_LOC_ID").getNumber();
                } else {
                    locId = record.getField("LOC_ID").getNumber();
                }

                boolean negStkFlag = false;

                // The sign rules for a quantity of 5 are as follows. For a transfer, the source
                // gets -5 and the destination +5. A cancelled transfer gives the source +5 and the
                // destination -5. A plain posting keeps 5, and a cancelled plain posting gives -5.
                if (transfer && sign == 0 && !cancellation
                        || transfer && sign == 1 && cancellation || !transfer && cancellation) {
                    qty = qty.negate();
                }

                BigDecimal stkOnHand = BigDecimal.ZERO;
                BigDecimal injStkOnHand = BigDecimal.ZERO;

                updateStkStmt.setBigDecimal("PROD_ID", prodId);
                updateStkStmt.setBigDecimal("LOC_ID", locId);
                updateStkStmt.setBigDecimal("QTY", qty);

                if (updateStkStmt.executeUpdate() == 0) {
                    // A missing row with a negative quantity is refused only when negative
                    // location stock is off and the location is neither the delivery nor the
                    // receiving location. Those two may always start negative.
                    if (!negStkAllowed && qty.compareTo(BigDecimal.ZERO) < 0
                            && (delivLocId == null || locId.compareTo(delivLocId) != 0)
                            && (rcvLocId == null || locId.compareTo(rcvLocId) != 0)) {
                        negStkFlag = true;
                        injStkOnHand = qty;
                    } else {
                        insertStkStmt.setBigDecimal("PROD_ID", prodId);
                        insertStkStmt.setBigDecimal("LOC_ID", locId);
                        insertStkStmt.setBigDecimal("QTY", qty);
                        insertStkStmt.executeUpdate();
                    }

                    // As in the warehouse variant, the reported balance for a new row is the
                    // quantity itself, whether or not it was inserted.
                    stkOnHand = qty;
                } else {
                    selectStkStmt.setBigDecimal("PROD_ID", prodId);
                    selectStkStmt.setBigDecimal("LOC_ID", locId);

                    rs = selectStkStmt.executeQuery();

                    if (rs.next()) {
                        stkOnHand = rs.getBigDecimal("STK_ON_HAND");
                    }

                    rs.close();

                    // The same delivery and receiving exemption applies to an existing row whose
                    // updated balance went below zero.
                    if (!negStkAllowed && stkOnHand.compareTo(BigDecimal.ZERO) < 0
                            && (delivLocId == null || locId.compareTo(delivLocId) != 0)
                            && (rcvLocId == null || locId.compareTo(rcvLocId) != 0)) {
                        negStkFlag = true;
                        injStkOnHand = stkOnHand;
                    }

                    if (stkOnHand.compareTo(BigDecimal.ZERO) == 0) {
                        deleteStkStmt.setBigDecimal("PROD_ID", prodId);
                        deleteStkStmt.setBigDecimal("LOC_ID", locId);
                        deleteStkStmt.executeUpdate();
                    }
                }

                // 如有必要生成负库存清单
                if (negStkFlag) {
                    // The product, location and warehouse lookups each happen at most once per
                    // call. The warehouse code is cached in a local variable after the first
                    // offender.
                    if (negStkRecords == null) {
                        negStkRecords = new ArrayList();
                    }

                    if (productHome == null) {
                        productHome = WaiterFactory.getWaiter(ProductHome.class);
                    }

                    if (locationHome == null) {
                        locationHome = WaiterFactory.getWaiter(LocationHome.class);
                    }

                    if (warehouseCode == null) {
                        warehouseCode = WaiterFactory.getWaiter(SysUnitHome.class)
                                .getCode(warehouseId);
                    }

                    // Each entry is a complete sentence built from
                    // MSG_NEGATIVE_LOCATION_STOCK_IS_NOT_ALLOWED with the product code, warehouse
                    // code, location number and balance. Entries are sorted as whole strings.
                    negStkRecords.add(MessageFormat.format(
                        resourceBundle.getString("MSG_NEGATIVE_LOCATION_STOCK_IS_NOT_ALLOWED"),
                        new Object[] { productHome.getCode(prodId), warehouseCode,
                                locationHome.getNumber(locId), injStkOnHand }));
                }

                // 生成库存历史数据
                if (negStkRecords == null) {
                    // For a transfer, pass sign of record ind uses slot ind*2+sign. Record 2 uses
                    // ids[4] for the source and ids[5] for the destination.
                    insertTxStmt.setBigDecimal("LOC_STK_TX_ID", transfer ? ids[ind * 2 + sign]
                            : ids[ind]);
                    insertTxStmt.setBigDecimal("PROD_ID", prodId);
                    insertTxStmt.setBigDecimal("LOC_ID", locId);
                    insertTxStmt.setBigDecimal("QTY", qty);
                    insertTxStmt.setBigDecimal("STK_ON_HAND", stkOnHand);

                    insertTxStmt.executeUpdate();
                } else {
                    // This break leaves only the pass loop. The outer loop goes on to the next
                    // record and checks the limit again after its next offender.
                    if (negStkRecords.size() >= 100) {
                        break;
                    }
                }
            }

            ind++;
        }

        // The sorted sentences are joined one per line, with no leading separator, and thrown as a
        // single exception message.
        if (negStkRecords != null) {
            StringBuffer buffer = new StringBuffer();
            String[] arr = (String[]) negStkRecords.toArray(new String[0]);

            Arrays.sort(arr);

            for (int i = 0; i < arr.length; i++) {
                if (i != 0) {
                    buffer.append(System.getProperty("line.separator"));
                }

                buffer.append(arr[i]);
            }

            throw new Exception(buffer.toString());
        }

        insertStkStmt.close();
        updateStkStmt.close();
        deleteStkStmt.close();
        selectStkStmt.close();
        insertTxStmt.close();
    }

    /**
     * Returns warehouse stock totals, grouped by a receiver dimension (criteria key WAREHOUSE) and
     * a product dimension (criteria key PRODUCT). Rows are limited to warehouses the caller may
     * see under the WAREHOUSE_STOCK_VIEW permission and the mode bits, and to permitted brands. A
     * product dimension makes it a two-step query. An inner grouped query is composed first and
     * then wrapped by an outer one that joins product and class descriptions. Results are loaded
     * into the RecordSet passed in rs.
     */
    public boolean list(int mode, Object criteria, Object pageOptions, VariantHolder<Object> rs,
            VariantHolder<String> errorTxt) throws RemoteException {
        try {
            VariantHolder allUnits = new VariantHolder();
            VariantHolder units = new VariantHolder();

            // examine fills allUnits with a Boolean and, when that is false, fills units with the
            // BigDecimal[] of permitted unit ids. Both are used below to narrow the WHERE text.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).examine(null,
                "WAREHOUSE_STOCK_VIEW", allUnits, units, errorTxt)) {
                throw new Exception(errorTxt.value);
            }

            RecordSet recordSet = (RecordSet) rs.value;
            // The session's OWNER_ID topic is the unit the mode bits compare against. It is
            // written into the SQL as a number literal, not bound as a parameter.
            BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
                "OWNER_ID");
            HashMap mapObj = (HashMap) criteria;
            String rcDim = (String) mapObj.get("WAREHOUSE");
            String pdDim = (String) mapObj.get("PRODUCT");
            int level = 0;

            // PROD_CAT@n groups by the first n characters of PROD_CAT_ID, and anything from "{" on
            // is ignored. "PROD_CAT@2{x}" gives level 2. A level of zero or less, or one that is
            // not a number, fails the call.
            if (pdDim.startsWith("PROD_CAT@")) {
                int ind = pdDim.contains("{") && pdDim.contains("}") ? pdDim.indexOf("{") : pdDim
                        .length();

                level = Integer.parseInt(pdDim.substring(pdDim.indexOf("@") + 1, ind));

                if (level <= 0) {
                    throw new IllegalArgumentException();
                }
            }

            Date date = WaiterFactory.getWaiter(SysInformationHome.class)
                    .date();
            // The date is rendered as yyyyMMdd for the $STRTODATE$ literal that keeps only
            // price-list rows not yet expired.
            String dateStr = new SimpleDateFormat("yyyyMMdd").format(date);

            SysParameterHome sysParameterHome = WaiterFactory
                    .getWaiter(SysParameterHome.class);

            String priceSource = sysParameterHome.getValue("STOCK_QUERY_PRICE_SOURCE");
            boolean fnlPriceEnabled = BoolStr.getBoolean(sysParameterHome
                    .getValue("STANDARD_RETAIL_PRICE_ENABLED"));
            boolean lstPriceEnabled = BoolStr.getBoolean(sysParameterHome
                    .getValue("LIST_PRICE_ENABLED"));
            String priceExpr = priceSource.equals("RP") ? "$IIF$(H.FNL_PRICE IS NOT NULL, H.FNL_PRICE, "
                    + (fnlPriceEnabled ? "$IIF$(I.RT_UNIT_PRICE IS NOT NULL, I.RT_UNIT_PRICE, "
                            + (lstPriceEnabled ? "F.LST_PRICE" : "NULL") + ")" : "F.LST_PRICE")
                    + ")" : "F.LST_PRICE ";
            // Maps result column names to the SQL expressions behind them. It is handed to
            // DocProductClassSQLExtender and to composeSql. QTY_ACBL is on hand minus committed,
            // and VAL_ON_HAND is price times on hand.
            HashMap shortnames = new HashMap();

            shortnames.put("WAREH_ID", "A.WAREH_ID");
            shortnames.put("WAREH_NUM", "C.UNIT_NUM");
            shortnames.put("WAREH_NAME", "B.UNIT_NAME");
            shortnames.put("VENDEE_CODE", "VE.UNIT_CODE");
            shortnames.put("VENDEE_NAME", "VE.UNIT_NAME");
            shortnames.put("UNIT_CODE", "D.UNIT_CODE");
            shortnames.put("UNIT_NAME", "D.UNIT_NAME");
            shortnames.put("FSCL_UNIT_CODE", "D.UNIT_CODE");
            shortnames.put("FSCL_UNIT_NAME", "D.UNIT_NAME");
            shortnames.put("PROD_ID", "A.PROD_ID");
            shortnames.put("PROD_CODE", "E.PROD_CODE");
            shortnames.put("PROD_NAME", "F.PROD_NAME");
            shortnames.put("PROD_CLS_ID", "E.PROD_CLS_ID");
            shortnames.put("PROD_CLS_CODE", "F.PROD_CLS_CODE");
            shortnames.put("PROD_CAT_ID", "F.PROD_CAT_ID");
            shortnames.put("PROD_CAT_NAME", "G.PROD_CAT_NAME");
            shortnames.put("BRAND_ID", "F.BRAND_ID");
            shortnames.put("MODEL", "F.MODEL");
            shortnames.put("YEAR_VAL", "F.YEAR_VAL");
            shortnames.put("SEASON", "F.SEASON");
            shortnames.put("COLOR_ID", "E.COLOR_ID");
            shortnames.put("SPEC_ID", "E.SPEC_ID");
            shortnames.put("EDITION", "E.EDITION");
            shortnames.put("QTY_ACBL", "(A.STK_ON_HAND - A.QTY_CMTD)");
            shortnames.put("UNIT_PRICE", priceExpr);
            shortnames.put("VAL_ON_HAND", "(" + priceExpr + " * A.STK_ON_HAND)");

            String clsProp = "";
            // The parameter is parsed as ';'-separated name=value pairs, and the value of the last
            // PROD_CLS pair wins. "A=x;PROD_CLS=y" gives y, and no such pair leaves it empty.
            String[] pairs = sysParameterHome.getValue("STOCK_QUERY_PROPERTY_FIELDS").split(";");

            for (String item : pairs) {
                String[] pair = item.split("=");

                if (pair.length >= 2 && pair[0].equalsIgnoreCase("PROD_CLS")) {
                    clsProp = pair[1];
                }
            }

            // clsDim1 is extended with aliases F and E, for the product-level column list. clsDim2
            // uses F alone, for class-level lists where no PRODUCT row is joined in the outer
            // query.
            String clsDim1 = DocProductClassSQLExtender.extend(clsProp, "", "F;E", shortnames);
            String clsDim2 = DocProductClassSQLExtender.extend(clsProp, "", "F", shortnames);

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            String groupByExt = null;
            String headFields;
            String trailFields;
            String orderFields;
            String headFieldsExt;
            String orderFieldsExt;

            // For each receiver dimension there are three column sets. headFields and trailFields
            // are the inner select and group columns. headFieldsExt and orderFieldsExt are the
            // same columns as seen through the inner query's alias A in the outer query.
            if (rcDim.equals("WAREHOUSE")) {
                headFields = "D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, "
                        + "C.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME";

                trailFields = "D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, C.UNIT_NUM, B.UNIT_NAME";

                orderFields = "D.UNIT_CODE, C.UNIT_NUM";

                headFieldsExt = "A.UNIT_CODE, A.UNIT_NAME, A.WAREH_ID, A.WAREH_NUM, A.WAREH_NAME";

                orderFieldsExt = "A.UNIT_CODE, A.WAREH_NUM";
            } else if (rcDim.equals("WAREH_OWNER")) {
                headFields = "D.UNIT_CODE, D.UNIT_NAME";

                trailFields = "D.UNIT_CODE, D.UNIT_NAME";

                orderFields = "D.UNIT_CODE";

                headFieldsExt = "A.UNIT_CODE, A.UNIT_NAME";

                orderFieldsExt = "A.UNIT_CODE";
            } else if (rcDim.equals("FISCAL_UNIT")) {
                headFields = " D.UNIT_CODE AS FSCL_UNIT_CODE, D.UNIT_NAME AS FSCL_UNIT_NAME";

                trailFields = "D.UNIT_CODE, D.UNIT_NAME";

                orderFields = "D.UNIT_CODE";

                headFieldsExt = "A.FSCL_UNIT_CODE, A.FSCL_UNIT_NAME";

                orderFieldsExt = "A.FSCL_UNIT_CODE";
            } else {
                // An unknown or empty receiver dimension adds no receiver columns, so all
                // permitted warehouses are summed together.
                headFields = "";
                trailFields = "";
                orderFields = "";

                headFieldsExt = "";
                orderFieldsExt = "";
            }

            String headFieldsAdd;
            String trailFieldsAdd;
            String orderFieldsAdd;

            // trailFieldsAdd is what the inner query selects and groups for the product dimension.
            // headFieldsAdd is what the outer query shows, and it may pull descriptive columns
            // from E and F through the outer joins.
            if (pdDim.equals("PRODUCT")) {
                headFieldsAdd = "A.PROD_ID, E.PROD_CODE, F.PROD_NAME, E.PROD_CLS_ID, F.PROD_CLS_CODE, "
                        + "F.PROD_CAT_ID, F.BRAND_ID, F.SPEC_GRP_ID, E.COLOR_ID, E.SPEC_ID, E.EDITION, A.UNIT_PRICE"
                        + clsDim1;
                trailFieldsAdd = "A.PROD_ID, E.PROD_CLS_ID, " + priceExpr + " AS UNIT_PRICE";

                // The price expression is part of the grouping, so one class can appear on several
                // rows when its products resolve to different prices.
                groupByExt = "A.PROD_ID, E.PROD_CLS_ID, " + priceExpr;

                orderFieldsAdd = "E.PROD_CODE";
            } else if (pdDim.equals("PROD_CLS")) {
                headFieldsAdd = "A.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, "
                        + "F.EDITION, F.PROD_CAT_ID, F.BRAND_ID, F.SPEC_GRP_ID, A.UNIT_PRICE"
                        + clsDim2;
                trailFieldsAdd = "E.PROD_CLS_ID, " + priceExpr + " AS UNIT_PRICE";

                groupByExt = "E.PROD_CLS_ID, " + priceExpr;

                orderFieldsAdd = "F.PROD_CLS_CODE";
            } else if (pdDim.equals("PROD_CAT")) {
                headFieldsAdd = "A.PROD_CAT_ID";
                trailFieldsAdd = "F.PROD_CAT_ID";

                orderFieldsAdd = "A.PROD_CAT_ID";
            } else if (pdDim.startsWith("PROD_CAT@")) {
                // The outer query reads the prefix through its alias PROD_CAT_ID_n. Level 3 gives
                // the column PROD_CAT_ID_3, computed as $SUBSTR$(F.PROD_CAT_ID, 1, 3).
                headFieldsAdd = "A.PROD_CAT_ID_" + level;

                trailFieldsAdd = "$SUBSTR$(F.PROD_CAT_ID, 1, " + level + ") " + "AS PROD_CAT_ID_"
                        + level;

                groupByExt = "$SUBSTR$(F.PROD_CAT_ID, 1, " + level + ")";

                orderFieldsAdd = "A.PROD_CAT_ID_" + level;
            } else if (pdDim.equals("PROD_COLOR")) {
                headFieldsAdd = "A.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, "
                        + "F.PROD_CAT_ID, F.BRAND_ID, F.SPEC_GRP_ID, A.COLOR_ID, A.UNIT_PRICE"
                        + clsDim2;
                trailFieldsAdd = "E.PROD_CLS_ID, E.COLOR_ID, " + priceExpr + " AS UNIT_PRICE";

                groupByExt = "E.PROD_CLS_ID, E.COLOR_ID, " + priceExpr;

                orderFieldsAdd = "F.PROD_CLS_CODE, A.COLOR_ID";
            } else if (pdDim.equals("PROD_SPEC")) {
                headFieldsAdd = "A.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, "
                        + "F.PROD_CAT_ID, F.BRAND_ID, F.SPEC_GRP_ID, A.SPEC_ID, A.UNIT_PRICE"
                        + clsDim2;
                trailFieldsAdd = "E.PROD_CLS_ID, E.SPEC_ID, " + priceExpr + " AS UNIT_PRICE";

                groupByExt = "E.PROD_CLS_ID, E.SPEC_ID, " + priceExpr;

                orderFieldsAdd = "F.PROD_CLS_CODE, A.SPEC_ID";
            } else if (pdDim.equals("BRAND")) {
                headFieldsAdd = "A.BRAND_ID";
                trailFieldsAdd = "F.BRAND_ID";

                orderFieldsAdd = "A.BRAND_ID";
            } else {
                headFieldsAdd = "";
                trailFieldsAdd = "";
                orderFieldsAdd = "";
            }

            // Dimensions without an explicit grouping expression group by their selected column,
            // for example F.BRAND_ID for BRAND.
            if (groupByExt == null || groupByExt.length() == 0) {
                groupByExt = trailFieldsAdd;
            }

            // The receiver and product groupings are joined with a comma only when both exist.
            // WAREH_OWNER with BRAND gives "D.UNIT_CODE, D.UNIT_NAME, F.BRAND_ID".
            String groupBy = trailFields;

            if (groupByExt.length() > 0) {
                groupBy = groupBy + (groupBy.length() == 0 ? "" : ", ") + groupByExt;
            }

            String orderBy;

            // With a product dimension, the ordering uses the outer-query column names, which end
            // up on the wrapping query. Without one, the inner ORDER BY uses the raw aliases.
            if (orderFieldsAdd.length() > 0) {
                orderBy = orderFieldsExt
                        + (orderFieldsExt.length() != 0 && orderFieldsAdd.length() != 0 ? ", " : "")
                        + orderFieldsAdd;
            } else {
                orderBy = orderFields;
            }

            // selectFields ends with a comma whenever anything was added, so the quantity list can
            // follow it directly.
            String selectFields = headFields + (headFields.length() == 0 ? "" : ", ") + trailFieldsAdd
                    + (trailFieldsAdd.length() == 0 ? "" : ", ");

            String sql = "SELECT ";

            // Warehouse by product is already one stock row per key, so raw values are selected
            // and grouping is dropped. Every other combination sums the quantity columns.
            if (rcDim.equals("WAREHOUSE") && pdDim.equals("PRODUCT")) {
                sql = sql
                        + selectFields
                        + "A.STK_ON_HAND, A.QTY_EXPD, A.QTY_IN_TRAN, A.QTY_BKD, A.QTY_CMTD, "
                        + "A.QTY_HLDN, (A.STK_ON_HAND - A.QTY_CMTD) AS QTY_ACBL, A.QTY_AST, A.QTY_BXD, A.QTY_PCKD, "
                        + "(" + priceExpr + " * A.STK_ON_HAND) AS VAL_ON_HAND ";

                groupBy = "";
            } else {
                sql = sql
                        + selectFields
                        + "SUM(A.STK_ON_HAND) AS STK_ON_HAND, SUM(A.QTY_EXPD) AS QTY_EXPD, "
                        + "SUM(A.QTY_IN_TRAN) AS QTY_IN_TRAN, SUM(A.QTY_BKD) AS QTY_BKD, SUM(A.QTY_CMTD) AS QTY_CMTD, "
                        + "SUM(A.QTY_HLDN) AS QTY_HLDN, SUM(A.STK_ON_HAND - A.QTY_CMTD) AS QTY_ACBL, SUM(A.QTY_AST) AS QTY_AST, "
                        + "SUM(A.QTY_BXD) AS QTY_BXD, SUM(A.QTY_PCKD) AS QTY_PCKD, " + "SUM(" + priceExpr
                        + " * A.STK_ON_HAND) AS VAL_ON_HAND ";
            }

            // The filter has the shape (((1 = 2 OR owner tests) AND warehouse list) OR hierarchy
            // test). The constant false start lets each enabled test be appended as " OR ...".
            // With mode 0 and no hierarchy bit, no row passes.
            StringBuffer buffer = new StringBuffer();

            // 模式位：1 所有者，2 下级单位，4 仓库矩阵，8 财务单位
            buffer.append("(((1 = 2");

            // The owner test applies for bit 1. It also applies for bit 2 when the caller is
            // limited to listed units. Mode 5 with user 7 adds "(Z.OWNER_ID = 7)" and the
            // WAREH_MTR partner test.
            if ((mode & 1) != 0 || ((mode & 2) != 0 && !(Boolean) allUnits.value)) {
                buffer.append(" OR (Z.OWNER_ID = " + userId + ")");
            }

            if ((mode & 4) != 0) {
                buffer.append(" OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID AND PTNR_ID = "
                        + userId + ")");
            }

            if ((mode & 8) != 0) {
                buffer.append(" OR (Z.FSCL_UNIT_ID = " + userId + ")");
            }

            buffer.append(")");

            // A caller limited to listed units keeps only warehouses among them, for example " AND
            // (A.WAREH_ID IN (10,11))". This narrows the owner tests but not the hierarchy test
            // appended after the closing parenthesis.
            if (!(Boolean) allUnits.value) {
                BigDecimal[] allowed = (BigDecimal[]) units.value;

                buffer.append(" AND (A.WAREH_ID IN (");

                for (int i = 0; i < allowed.length; i++) {
                    if (i > 0) {
                        buffer.append(",");
                    }

                    buffer.append(allowed[i]);
                }

                buffer.append("))");
            }

            buffer.append(")");

            // Bit 2 admits warehouses placed below a unit in the same hierarchy. HIERARCHY is
            // handled as a '|'-delimited path. A unit 5 with path "|1|" matches warehouse paths
            // that begin "|1|5|".
            if ((mode & 2) != 0) {
                buffer.append(" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 ");
                buffer.append("WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.WAREH_ID AND ");

                if (!(Boolean) allUnits.value) {
                    BigDecimal[] allowed = (BigDecimal[]) units.value;

                    buffer.append("Z2.UNIT_ID IN (");

                    for (int i = 0; i < allowed.length; i++) {
                        if (i > 0) {
                            buffer.append(",");
                        }

                        buffer.append(allowed[i]);
                    }

                    buffer.append(")");
                    // A limited caller may use any permitted unit as the hierarchy anchor. That
                    // unit's path must contain the caller's id between bars, or the unit must be
                    // the caller.
                    buffer.append(" AND ($POS$(Z2.HIERARCHY, '" + "|" + userId + "|') > 0");
                    buffer.append(" OR ");
                    buffer.append("Z2.UNIT_ID = " + userId + ")");
                } else {
                    buffer.append("Z2.UNIT_ID = " + userId + "");
                }

                buffer.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ "
                        + "$NUMBERTOSTR$(Z2.UNIT_ID) $+$ " + "'|%')");
            }

            buffer.append(")");

            VariantHolder brandIds = new VariantHolder();

            // listValidated overwrites allUnits with its own Boolean before it is tested again.
            // From here on, allUnits refers to brand access, not unit access.
            if (!(WaiterFactory.getWaiter(UserBrandHome.class).listValidated(null,
                allUnits, brandIds, errorTxt))) {
                throw new Exception(errorTxt.value);
            }

            if (!(Boolean) allUnits.value) {
                String[] allowed = (String[]) brandIds.value;

                // Products with no brand always pass. Brand ids are quoted with single quotes
                // doubled. An empty permitted list leaves only brandless products.
                if (allowed.length > 0) {
                    buffer.append(" AND (F.BRAND_ID IS NULL OR F.BRAND_ID IN (");

                    for (int i = 0; i < allowed.length; i++) {
                        if (i > 0) {
                            buffer.append(",");
                        }

                        buffer.append("'" + allowed[i].replace("'", "''") + "'");
                    }

                    buffer.append("))");
                } else {
                    buffer.append(" AND (F.BRAND_ID IS NULL)");
                }
            }

            // ownerId is the unit whose prices apply. Without a receiver dimension it is the
            // caller's id as a literal. Otherwise it comes from the per-row subquery K, using its
            // fiscal unit or its owner.
            String ownerId = null;

            if (rcDim.equals("")) {
                ownerId = userId + "";
            } else if (rcDim.equals("FISCAL_UNIT")) {
                ownerId = "K.FSCL_UNIT_ID";
            } else {
                ownerId = "K.OWNER_ID";
            }

            // K is joined only when prices depend on the row's owner or fiscal unit. It gives
            // every stock row its own OWNER_ID, FSCL_UNIT_ID and PROD_CLS_ID for the TPL and
            // UNIT_PROD_CLS joins.
            boolean productExtended = !rcDim.equals("") && (priceSource.equals("RP") || fnlPriceEnabled);

            // Every join closes one opening parenthesis. There are eight fixed ones, and each
            // optional join (K, TPL, UNIT_PROD_CLS) adds one to the prefix. The finished access
            // filter text is inlined into K, so the filter may only refer to aliases that K's own
            // FROM defines: A, Z, E and F.
            sql = sql + "FROM (((((((("
                    + (priceSource.equals("RP") ? "(" + (fnlPriceEnabled ? "(" : "") : "")
                    + (productExtended ? "(" : "") + "WAREH_STK A "
                    + "INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) "
                    + "INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) "
                    + (productExtended ? "LEFT OUTER JOIN (" + "SELECT A.WAREH_ID, A.PROD_ID, "
                            + "Z.OWNER_ID, Z.FSCL_UNIT_ID, F.PROD_CLS_ID " + "FROM ((("
                            + "WAREH_STK A INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) "
                            + "INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) "
                            + "INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) "
                            + "WHERE " + buffer.toString() + ") K "
                            + "ON (A.WAREH_ID = K.WAREH_ID AND A.PROD_ID = K.PROD_ID))" : "")
                    + "INNER JOIN SYS_UNIT_OWNER C ON (Z.OWNER_ID = C.OWNER_ID AND Z.WAREH_ID = C.UNIT_ID)) "
                    + "INNER JOIN SYS_UNIT VE ON (C.OWNER_ID = VE.UNIT_ID)) "
                    + "LEFT OUTER JOIN SYS_UNIT D ON "
                    + (rcDim.equals("FISCAL_UNIT") ? "(Z.FSCL_UNIT_ID = D.UNIT_ID)) "
                            : "(C.OWNER_ID = D.UNIT_ID)) ")
                    + "INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) "
                    + "INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) "
                    + "LEFT OUTER JOIN PROD_CAT G ON ("
                    + (level > 0 ? "$SUBSTR$(F.PROD_CAT_ID, 1, " + level + ")" : "F.PROD_CAT_ID")
                    + " = G.PROD_CAT_ID)) "
                    + (priceSource.equals("RP") ? "LEFT OUTER JOIN TPL H ON (H.RETAILER_ID = " + ownerId
                            + " AND H.SHOP_ID =" + Global.GLOBAL_ID + " AND H.TP_TYPE = '"
                            + "PB" + "' AND H.PROD_CLS_ID = "
                            + (productExtended ? "K" : "F") + ".PROD_CLS_ID "
                            + "AND (H.EXPD_DATE IS NULL OR H.EXPD_DATE > $STRTODATE$('" + dateStr
                            + "')))) "
                            + (fnlPriceEnabled ? "LEFT OUTER JOIN " + "UNIT_PROD_CLS I "
                                    + "ON (I.UNIT_ID = " + ownerId + " AND I.PROD_CLS_ID = "
                                    + (productExtended ? "K" : "F") + ".PROD_CLS_ID))" : "") : "");

            // Only bound and filter go to the inner composition. maxRows is kept for the outer
            // query when there is one. Without a product dimension, maxRows is never passed.
            HashMap options = (HashMap) pageOptions;
            HashMap optionObj = new HashMap();

            optionObj.put("bound", options.get("bound"));
            optionObj.put("filter", options.get("filter"));

            // composeSql leaves the composed text in stmt, which the wrapping step reads back with
            // getSql. ORDER BY is left out of the inner query when it is going to be wrapped.
            ProvideHelper.composeSql(stmt, sql, buffer.toString(), groupBy, "",
                headFieldsAdd.length() > 0 ? "" : orderBy, optionObj, shortnames);

            if (headFieldsAdd.length() > 0) {
                // detail is true for the four dimensions whose outer columns come from PROD_CLS.
                // Only PRODUCT also joins PRODUCT, and one extra opening parenthesis is added for
                // each outer join.
                boolean detail = !pdDim.equals("PRODUCT") && !pdDim.equals("PROD_CLS")
                        && !pdDim.equals("PROD_COLOR") && !pdDim.equals("PROD_SPEC") ? false : true;

                sql = "SELECT " + headFieldsExt + (headFieldsExt.length() == 0 ? "" : ", ")
                        + headFieldsAdd + (headFieldsAdd.length() == 0 ? "" : ", ")
                        + "A.STK_ON_HAND, A.QTY_EXPD, A.QTY_IN_TRAN, A.QTY_BKD, "
                        + "A.QTY_CMTD, A.QTY_HLDN, A.QTY_ACBL, A.QTY_AST, A.QTY_BXD, A.QTY_PCKD, A.VAL_ON_HAND "
                        + "FROM (" + (pdDim.equals("PRODUCT") ? "(" : "") + (detail ? "(" : "")
                        + stmt.getSql() + ") A "
                        + (pdDim.equals("PRODUCT") ? "INNER JOIN PRODUCT E "
                                + "ON (A.PROD_ID = E.PROD_ID)) " : "")
                        + (detail ? "INNER JOIN PROD_CLS F " + "ON (A.PROD_CLS_ID = F.PROD_CLS_ID)) "
                                    : "");

                HashMap optionObjExt = new HashMap();

                optionObjExt.put("maxRows", options.get("maxRows"));

                // The outer composition gets no filter, grouping or name map, only the ordering
                // and maxRows.
                ProvideHelper.composeSql(stmt, sql, "", "", "", orderBy, optionObjExt, null);
            }

            // 执行数据库操作
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
            // The statement is closed only after its rows have been copied into recordSet.
            stmt.close();

            // With no dimensions the query is a bare SUM, which returns one row even when no stock
            // matches. A null STK_ON_HAND marks that row, and clearing it makes the result empty.
            if (rcDim.equals("") && pdDim.equals("")
                    && recordSet.getRecord(0).getField("STK_ON_HAND").isNull()) {
                recordSet.clear();
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorTxt);

            return false;
        }
    }

    /**
     * Lists the pending WAREH_STK_PG rows behind one warehouse's product quantities, with the
     * document unit's code and name attached. The left join keeps rows whose document unit is
     * missing. The ordering groups rows by stock type and then by document.
     */
    public boolean listPending(BigDecimal warehouseId, BigDecimal productId, VariantHolder<Object> rs,
            VariantHolder<String> errorTxt) throws RemoteException {
        try {
            RecordSet recordSet = (RecordSet) rs.value;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt.prepare("SELECT A.STK_TYPE, A.DOC_TYPE, A.DOC_UNIT_ID, "
                    + "B.UNIT_CODE AS DOC_UNIT_CODE, B.UNIT_NAME AS DOC_UNIT_NAME, "
                    + "A.DOC_NUM, A.QTY, A.EST_DATE "
                    + "FROM (WAREH_STK_PG A LEFT OUTER JOIN SYS_UNIT B ON (A.DOC_UNIT_ID = B.UNIT_ID)) "
                    + "WHERE A.WAREH_ID = :WAREH_ID AND A.PROD_ID = :PROD_ID "
                    + "ORDER BY A.STK_TYPE, A.DOC_TYPE, " + "A.DOC_UNIT_ID, A.DOC_NUM");
            stmt.setBigDecimal("WAREH_ID", warehouseId);
            stmt.setBigDecimal("PROD_ID", productId);

            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);

            stmt.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorTxt);

            return false;
        }
    }

    /**
     * Location-level version of list, working on LOC_STK under the LOCATION_STOCK_VIEW permission.
     * Rows are always grouped by owner, warehouse and location, and the optional product dimension
     * is added on top. No price is computed. A product dimension again leads to an inner grouped
     * query wrapped by an outer one.
     */
    public boolean listLocation(int mode, Object criteria, Object pageOptions, VariantHolder<Object> rs,
            VariantHolder<String> errorTxt) throws RemoteException {
        try {
            VariantHolder allUnits = new VariantHolder();
            VariantHolder units = new VariantHolder();

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).examine(null,
                "LOCATION_STOCK_VIEW", allUnits, units, errorTxt)) {
                throw new Exception(errorTxt.value);
            }

            RecordSet recordSet = (RecordSet) rs.value;
            BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
                "OWNER_ID");
            HashMap mapObj = (HashMap) criteria;
            String pdDim = (String) mapObj.get("PRODUCT");
            // Here the level is the whole text after "PROD_CAT@". A level of zero or less falls
            // back to plain PROD_CAT instead of failing.
            int level = -1;

            if (pdDim.startsWith("PROD_CAT@")) {
                level = Integer.parseInt(pdDim.substring("PROD_CAT".length() + 1));

                if (level <= 0) {
                    pdDim = "PROD_CAT";
                }
            }

            HashMap shortnames = new HashMap();

            shortnames.put("UNIT_CODE", "D.UNIT_CODE");
            shortnames.put("UNIT_NAME", "D.UNIT_NAME");
            shortnames.put("VENDEE_CODE", "VE.UNIT_CODE");
            shortnames.put("WAREH_ID", "A.WAREH_ID");
            shortnames.put("WAREH_NUM", "C.UNIT_NUM");
            shortnames.put("WAREH_NAME", "B.UNIT_NAME");
            shortnames.put("LOC_ID", "A.LOC_ID");
            shortnames.put("LOC_NUM", "H.LOC_NUM");
            shortnames.put("LOC_NAME", "H.LOC_NAME");
            shortnames.put("PROD_ID", "A.PROD_ID");
            shortnames.put("PROD_CODE", "E.PROD_CODE");
            shortnames.put("PROD_NAME", "F.PROD_NAME");
            shortnames.put("BRAND_ID", "F.BRAND_ID");
            shortnames.put("YEAR_VAL", "F.YEAR_VAL");
            shortnames.put("SEASON", "F.SEASON");
            shortnames.put("PROD_CAT_ID", "F.PROD_CAT_ID");
            shortnames.put("PROD_CLS_ID", "E.PROD_CLS_ID");
            shortnames.put("PROD_CLS_CODE", "F.PROD_CLS_CODE");
            shortnames.put("PROD_CAT_NAME", "G.PROD_CAT_NAME");
            shortnames.put("COLOR_ID", "E.COLOR_ID");
            shortnames.put("SPEC_ID", "E.SPEC_ID");
            shortnames.put("EDITION", "E.EDITION");
            shortnames.put("STK_ON_HAND", "A.STK_ON_HAND");
            shortnames.put("QTY_EXPD", "A.QTY_EXPD");
            shortnames.put("QTY_CMTD", "A.QTY_CMTD");
            shortnames.put("QTY_AST", "A.QTY_AST");
            shortnames.put("QTY_BXD", "A.QTY_BXD");
            shortnames.put("QTY_PCKD", "A.QTY_PCKD");

            // With a category level set, filters on PROD_CAT_ID map to the prefix expression, not
            // to the full id.
            if (level > 0) {
                shortnames.put("PROD_CAT_ID", "$SUBSTR$(F.PROD_CAT_ID, 1, " + level + ")");
            }

            String clsProp = "";
            String[] pairs = WaiterFactory.getWaiter(SysParameterHome.class)
                    .getValue("STOCK_QUERY_PROPERTY_FIELDS").split(";");

            for (String item : pairs) {
                String[] pair = item.split("=");

                if (pair.length >= 2 && pair[0].equalsIgnoreCase("PROD_CLS")) {
                    clsProp = pair[1];
                }
            }

            String clsDim1 = DocProductClassSQLExtender.extend(clsProp, "", "F;E", shortnames);
            String clsDim2 = DocProductClassSQLExtender.extend(clsProp, "", "F", shortnames);

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            String groupByExt = null;
            String headFieldsAdd;
            String trailFieldsAdd;
            String orderFieldsAdd;

            if (pdDim.equals("PRODUCT")) {
                headFieldsAdd = "A.PROD_ID, E.PROD_CODE, F.PROD_NAME, E.PROD_CLS_ID, F.PROD_CLS_CODE, "
                        + "F.SPEC_GRP_ID, F.BRAND_ID, F.PROD_CAT_ID, E.COLOR_ID, E.SPEC_ID, E.EDITION"
                        + clsDim1;

                trailFieldsAdd = "A.PROD_ID, E.PROD_CLS_ID";
                orderFieldsAdd = "E.PROD_CODE";
            } else if (pdDim.equals("PROD_CLS")) {
                headFieldsAdd = "A.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, "
                        + "F.SPEC_GRP_ID, F.BRAND_ID, F.PROD_CAT_ID" + clsDim2;

                trailFieldsAdd = "E.PROD_CLS_ID";
                orderFieldsAdd = "F.PROD_CLS_CODE";
            } else if (pdDim.equals("PROD_CAT")) {
                headFieldsAdd = "A.PROD_CAT_ID";
                trailFieldsAdd = "F.PROD_CAT_ID";
                orderFieldsAdd = "A.PROD_CAT_ID";
            } else if (pdDim.startsWith("PROD_CAT@")) {
                headFieldsAdd = "A.PROD_CAT_ID_" + level;
                trailFieldsAdd = "$SUBSTR$(F.PROD_CAT_ID, 1, " + level + ") " + "AS PROD_CAT_ID_"
                        + level;
                groupByExt = "$SUBSTR$(F.PROD_CAT_ID, 1, " + level + ")";
                orderFieldsAdd = "A.PROD_CAT_ID_" + level;
            } else if (pdDim.equals("PROD_COLOR")) {
                headFieldsAdd = "A.PROD_CLS_ID, F.PROD_CLS_CODE, " + "F.PROD_NAME, F.SPEC_GRP_ID, "
                        + "F.BRAND_ID, F.PROD_CAT_ID, " + "A.COLOR_ID" + clsDim2;

                trailFieldsAdd = "E.PROD_CLS_ID, E.COLOR_ID";
                orderFieldsAdd = "F.PROD_CLS_CODE, A.COLOR_ID";
            } else if (pdDim.equals("PROD_SPEC")) {
                headFieldsAdd = "A.PROD_CLS_ID, F.PROD_CLS_CODE, " + "F.PROD_NAME, F.SPEC_GRP_ID, "
                        + "F.BRAND_ID, F.PROD_CAT_ID, " + "A.SPEC_ID" + clsDim2;

                trailFieldsAdd = "E.PROD_CLS_ID, E.SPEC_ID";
                orderFieldsAdd = "F.PROD_CLS_CODE, A.SPEC_ID";
            } else if (pdDim.equals("BRAND")) {
                headFieldsAdd = "A.BRAND_ID";
                trailFieldsAdd = "F.BRAND_ID";
                orderFieldsAdd = "A.BRAND_ID";
            } else {
                headFieldsAdd = "";
                trailFieldsAdd = "";
                orderFieldsAdd = "";
            }

            if (groupByExt == null || groupByExt.length() == 0) {
                groupByExt = trailFieldsAdd;
            }

            // The warehouse and location keys are always grouped, so the product grouping only
            // subdivides each location.
            String groupBy = "D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, "
                    + "C.UNIT_NUM, B.UNIT_NAME, "
                    + "A.LOC_ID, H.LOC_NUM, H.LOC_NAME"
                    + (groupByExt.length() == 0 ? "" : ", ") + groupByExt;

            String headFields = "D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, "
                    + "C.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME, "
                    + "A.LOC_ID, H.LOC_NUM, H.LOC_NAME, " + trailFieldsAdd
                    + (trailFieldsAdd.length() == 0 ? "" : ", ");

            String sql = null;

            // PRODUCT is already one row per location and product, so raw values are selected and
            // the grouping is cleared.
            if (pdDim.equals("PRODUCT")) {
                sql = headFields + "A.STK_ON_HAND, A.QTY_EXPD, " + "A.QTY_CMTD, A.QTY_AST, A.QTY_BXD, A.QTY_PCKD ";

                groupBy = "";
            } else {
                sql = headFields + "SUM(A.STK_ON_HAND) AS STK_ON_HAND, " + "SUM(A.QTY_EXPD) AS QTY_EXPD, "
                        + "SUM(A.QTY_CMTD) AS QTY_CMTD, " + "SUM(A.QTY_AST) AS QTY_AST, "
                        + "SUM(A.QTY_BXD) AS QTY_BXD, SUM(A.QTY_PCKD) AS QTY_PCKD ";
            }

            // Unlike list, the owner unit D is an inner join here, so stock of warehouses whose
            // owner has no SYS_UNIT row is left out.
            sql = "SELECT " + sql + "FROM (((((((((LOC_STK A "
                    + "INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) "
                    + "INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) "
                    + "INNER JOIN SYS_UNIT_OWNER C ON (Z.OWNER_ID = C.OWNER_ID AND Z.WAREH_ID = C.UNIT_ID)) "
                    + "INNER JOIN SYS_UNIT VE ON (C.OWNER_ID = VE.UNIT_ID)) "
                    + "INNER JOIN SYS_UNIT D ON (C.OWNER_ID = D.UNIT_ID)) "
                    + "INNER JOIN PRODUCT E ON (A.PROD_ID = E.PROD_ID)) "
                    + "INNER JOIN PROD_CLS F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) "
                    + "LEFT OUTER JOIN PROD_CAT G ON ("
                    + (level > 0 ? "$SUBSTR$(F.PROD_CAT_ID, 1, " + level + ")" : "F.PROD_CAT_ID")
                    + " = G.PROD_CAT_ID)) "
                    + "LEFT OUTER JOIN WAREH_LOC H ON (A.LOC_ID = H.LOC_ID)) ";

            StringBuffer buffer = new StringBuffer();

            // 模式位：1 所有者，2 下级单位，4 仓库矩阵，8 财务单位
            buffer.append("(((1 = 2");

            // In this method bit 2 always adds the owner test, whatever the unit access. In list,
            // it does so only for callers limited to listed units.
            if ((mode & 1) != 0 || (mode & 2) != 0) {
                buffer.append(" OR Z.OWNER_ID = " + userId);
            }

            if ((mode & 4) != 0) {
                buffer.append(" OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID "
                        + "AND PTNR_ID = " + userId + ")");
            }

            if ((mode & 8) != 0) {
                buffer.append(" OR (Z.FSCL_UNIT_ID = " + userId + ")");
            }

            buffer.append(")");

            if (!(Boolean) allUnits.value) {
                BigDecimal[] allowed = (BigDecimal[]) units.value;

                buffer.append(" AND (A.WAREH_ID IN (");

                for (int i = 0; i < allowed.length; i++) {
                    if (i > 0) {
                        buffer.append(",");
                    }

                    buffer.append(allowed[i]);
                }

                buffer.append("))");
            }

            buffer.append(")");

            if ((mode & 2) != 0) {
                buffer.append(" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 ");
                buffer.append("WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.WAREH_ID AND ");

                if (!(Boolean) allUnits.value) {
                    BigDecimal[] allowed = (BigDecimal[]) units.value;

                    buffer.append("Z2.UNIT_ID IN (");

                    for (int i = 0; i < allowed.length; i++) {
                        if (i > 0) {
                            buffer.append(",");
                        }

                        buffer.append(allowed[i]);
                    }

                    buffer.append(")");
                    buffer.append(" AND ($POS$(Z2.HIERARCHY, '" + "|" + userId + "|') > 0");
                    buffer.append(" OR ");
                    buffer.append("Z2.UNIT_ID = " + userId + ")");
                } else {
                    buffer.append("Z2.UNIT_ID = " + userId + "");
                }

                buffer.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ "
                        + "$NUMBERTOSTR$(Z2.UNIT_ID) $+$ " + "'|%')");
            }

            buffer.append(")");

            VariantHolder brandIds = new VariantHolder();

            if (!(WaiterFactory.getWaiter(UserBrandHome.class).listValidated(null,
                allUnits, brandIds, errorTxt))) {
                throw new Exception(errorTxt.value);
            }

            if (!(Boolean) allUnits.value) {
                String[] allowed = (String[]) brandIds.value;

                if (allowed.length > 0) {
                    buffer.append(" AND (F.BRAND_ID IS NULL OR F.BRAND_ID IN (");

                    for (int i = 0; i < allowed.length; i++) {
                        if (i > 0) {
                            buffer.append(",");
                        }

                        buffer.append("'" + allowed[i].replace("'", "''") + "'");
                    }

                    buffer.append("))");
                } else {
                    buffer.append(" AND (F.BRAND_ID IS NULL)");
                }
            }

            HashMap options = (HashMap) pageOptions;
            HashMap optionObj = new HashMap();

            optionObj.put("bound", options.get("bound"));
            optionObj.put("filter", options.get("filter"));

            // Without a product dimension, the inner query is ordered by owner, warehouse number
            // and location number. With one, the ordering moves to the outer query.
            ProvideHelper.composeSql(stmt, sql, buffer.toString(), groupBy, "",
                headFieldsAdd.length() > 0 ? "" : "D.UNIT_CODE, C.UNIT_NUM, H.LOC_NUM",
                optionObj, shortnames);

            // The outer query repeats the location key columns through alias A and then adds the
            // product columns. Its ordering is owner, warehouse, location and then the dimension's
            // own keys.
            if (headFieldsAdd.length() > 0) {
                boolean detail = !pdDim.equals("PRODUCT") && !pdDim.equals("PROD_CLS") && !pdDim.equals("PROD_COLOR")
                        && !pdDim.equals("PROD_SPEC") ? false : true;

                sql = "SELECT A.UNIT_CODE, A.UNIT_NAME, A.WAREH_ID, A.WAREH_NUM, A.WAREH_NAME, "
                        + "A.LOC_ID, A.LOC_NUM, A.LOC_NAME, " + headFieldsAdd
                        + (headFieldsAdd.length() == 0 ? "" : ", ") + "A.STK_ON_HAND, A.QTY_EXPD, "
                        + "A.QTY_CMTD, A.QTY_AST, A.QTY_BXD, A.QTY_PCKD FROM "
                        + "(" + (pdDim.equals("PRODUCT") ? "(" : "") + (detail ? "(" : "") + stmt.getSql() + ") A "
                        + (pdDim.equals("PRODUCT") ? "INNER JOIN PRODUCT E "
                                + "ON (A.PROD_ID = E.PROD_ID)) " : "")
                        + (detail ? "INNER JOIN PROD_CLS F " + "ON (A.PROD_CLS_ID = F.PROD_CLS_ID)) "
                                    : "");

                HashMap optionObjExt = new HashMap();

                optionObjExt.put("maxRows", options.get("maxRows"));

                ProvideHelper.composeSql(stmt, sql, "", "", "",
                    "A.UNIT_CODE, A.WAREH_NUM, A.LOC_NUM, " + orderFieldsAdd, optionObjExt, null);
            }

            // 执行数据库操作
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
            stmt.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorTxt);

            return false;
        }
    }

    /**
     * Lists the pending LOC_STK_PG rows for one warehouse, product and location, with the document
     * unit's code and name. Unlike the warehouse variant, no estimated date is selected.
     */
    public boolean listLocationPending(BigDecimal warehouseId, BigDecimal productId,
            BigDecimal locationId, VariantHolder<Object> rs, VariantHolder<String> errorTxt)
            throws RemoteException {
        try {
            RecordSet recordSet = (RecordSet) rs.value;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt.prepare("SELECT A.STK_TYPE, A.DOC_TYPE, A.DOC_UNIT_ID, "
                    + "B.UNIT_CODE AS DOC_UNIT_CODE, B.UNIT_NAME AS DOC_UNIT_NAME, "
                    + "A.DOC_NUM, A.QTY "
                    + "FROM (LOC_STK_PG A LEFT OUTER JOIN SYS_UNIT B ON (A.DOC_UNIT_ID = B.UNIT_ID)) "
                    + "WHERE A.WAREH_ID = :WAREH_ID AND A.PROD_ID = :PROD_ID AND A.LOC_ID = :LOC_ID "
                    + "ORDER BY A.STK_TYPE, A.DOC_TYPE, " + "A.DOC_UNIT_ID, A.DOC_NUM");

            stmt.setBigDecimal("WAREH_ID", warehouseId);
            stmt.setBigDecimal("PROD_ID", productId);
            stmt.setBigDecimal("LOC_ID", locationId);

            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);

            stmt.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorTxt);

            return false;
        }
    }

    /**
     * Adds each record's quantity to the pending column named by stkType and keeps one
     * WAREH_STK_PG row per product and document in step with it. This is done for the given
     * warehouse and, if it is listed in WAREH_CLU_DTL, for its physical warehouse too. For type CM
     * it refuses to let committed stock exceed on-hand stock unless NEG_ATK allows it.
     * Cancellation posts the negated quantities, so an exact reversal brings the pending rows back
     * to zero and removes them.
     */
    public boolean registerPending(BigDecimal warehouseId, String stkType, String docType,
            BigDecimal docUnitId, String docNum, RecordSet recordSet, boolean cancellation,
            VariantHolder<String> errorTxt) {
        try {
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            BigDecimal companyId = null;

            // WAREH_CLU_DTL links a logical warehouse to a physical one. The value is held in
            // companyId, and when no row exists it stays null and only the given warehouse is
            // updated.
            stmt.prepare("SELECT PHY_WAREH_ID FROM WAREH_CLU_DTL WHERE LGC_WAREH_ID = :LGC_WAREH_ID");
            stmt.setBigDecimal("LGC_WAREH_ID", warehouseId);

            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                companyId = rs.getBigDecimal("PHY_WAREH_ID");
            }

            rs.close();

            BigDecimal[] warehouseIds = { warehouseId, companyId };
            String qtyStr = "";

            // The codes are EP for QTY_EXPD, IT for QTY_IN_TRAN, BK for QTY_BKD and CM for
            // QTY_CMTD, matched without regard to case. Because the column name is spliced into
            // the SQL, any other code is rejected before any statement is prepared.
            if (stkType.equalsIgnoreCase("EP")) {
                qtyStr = "QTY_EXPD";
            } else if (stkType.equalsIgnoreCase("IT")) {
                qtyStr = "QTY_IN_TRAN";
            } else if (stkType.equalsIgnoreCase("BK")) {
                qtyStr = "QTY_BKD";
            } else if (stkType.equalsIgnoreCase("CM")) {
                qtyStr = "QTY_CMTD";
            } else {
                throw new IllegalArgumentException();
            }

            NamedStatement updateStkStmt = new NamedStatement(TxUnit.getConnection());
            NamedStatement insertStkStmt = new NamedStatement(TxUnit.getConnection());
            NamedStatement deleteStkStmt = new NamedStatement(TxUnit.getConnection());
            NamedStatement selectStkStmt = new NamedStatement(TxUnit.getConnection());
            NamedStatement updatePgStmt = new NamedStatement(TxUnit.getConnection());
            NamedStatement insertPgStmt = new NamedStatement(TxUnit.getConnection());
            NamedStatement deletePgStmt = new NamedStatement(TxUnit.getConnection());

            // 更新库存
            String sql = "UPDATE WAREH_STK SET " + qtyStr + " = " + qtyStr + " + :QTY "
                    + "WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID";

            updateStkStmt.prepare(sql);

            sql = "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_EXPD, QTY_IN_TRAN, "
                    + "QTY_BKD, QTY_CMTD, QTY_HLDN, QTY_AST, QTY_BXD, QTY_PCKD) "
                    + "VALUES (:WAREH_ID, :PROD_ID, 0, ";

            // The :QTY placeholder is put in the position of the chosen column. For BK the values
            // become 0, 0, :QTY, so a new row starts with only the booked quantity set.
            if (stkType.equalsIgnoreCase("EP")) {
                sql = sql + ":QTY, 0, 0, 0, 0, 0, 0, 0)";
            } else if (stkType.equalsIgnoreCase("IT")) {
                sql = sql + "0, :QTY, 0, 0, 0, 0, 0, 0)";
            } else if (stkType.equalsIgnoreCase("BK")) {
                sql = sql + "0, 0, :QTY, 0, 0, 0, 0, 0)";
            } else if (stkType.equalsIgnoreCase("CM")) {
                sql = sql + "0, 0, 0, :QTY, 0, 0, 0, 0)";
            }

            insertStkStmt.prepare(sql);

            sql = "DELETE FROM WAREH_STK WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID "
                    + "AND STK_ON_HAND = 0 AND QTY_EXPD = 0 AND QTY_IN_TRAN = 0 AND QTY_BKD = 0 "
                    + "AND QTY_CMTD = 0 AND QTY_HLDN = 0 AND QTY_AST = 0 AND QTY_BXD = 0 AND QTY_PCKD = 0";

            deleteStkStmt.prepare(sql);

            sql = "SELECT STK_ON_HAND, QTY_BKD, QTY_CMTD "
                    + "FROM WAREH_STK WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID";

            selectStkStmt.prepare(sql);

            // 更新待定库存
            sql = "UPDATE WAREH_STK_PG SET QTY = QTY + :QTY "
                    + "WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID "
                    + "AND STK_TYPE = :STK_TYPE AND DOC_TYPE = :DOC_TYPE "
                    + "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM";

            // The document keys are bound once. Warehouse, product and quantity are bound inside
            // the loops.
            updatePgStmt.prepare(sql);
            updatePgStmt.setString("STK_TYPE", stkType);
            updatePgStmt.setString("DOC_TYPE", docType);
            updatePgStmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
            updatePgStmt.setString("DOC_NUM", docNum);

            sql = "INSERT INTO WAREH_STK_PG (WAREH_ID, PROD_ID, STK_TYPE, DOC_TYPE, "
                    + "DOC_UNIT_ID, DOC_NUM, QTY) VALUES (:WAREH_ID, :PROD_ID, "
                    + ":STK_TYPE, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :QTY)";

            insertPgStmt.prepare(sql);
            insertPgStmt.setString("STK_TYPE", stkType);
            insertPgStmt.setString("DOC_TYPE", docType);
            insertPgStmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
            insertPgStmt.setString("DOC_NUM", docNum);

            sql = "DELETE FROM WAREH_STK_PG WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID "
                    + "AND STK_TYPE = :STK_TYPE AND DOC_TYPE = :DOC_TYPE "
                    + "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND QTY = 0";

            deletePgStmt.prepare(sql);
            deletePgStmt.setString("STK_TYPE", stkType);
            deletePgStmt.setString("DOC_TYPE", docType);
            deletePgStmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
            deletePgStmt.setString("DOC_NUM", docNum);

            // The logical warehouse is processed before the physical one. Each is checked and
            // updated independently, and a null entry is skipped.
            for (BigDecimal warehId : warehouseIds) {
                if (warehId == null) {
                    continue;
                }

                // NEG_ATK is read through BoolStr.getBoolean and decides whether committed stock
                // may exceed on-hand stock in this warehouse.
                stmt.prepare("SELECT A.STK_ADOPTED, A.NEG_ATK "
                        + "FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) "
                        + "WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS "
                        + "AND A.WAREH_ID = :WAREH_ID");
                stmt.setBigDecimal("WAREH_ID", warehId);
                stmt.setString("WAREH_STATUS", "D");
                stmt.setString("UNIT_STATUS", "D");

                rs = stmt.executeQuery();

                if (!rs.next()) {
                    rs.close();

                    throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), new Object[] {
                            DataModel.getDefault().getCaption("WAREH"), warehId }));
                }

                // A warehouse that does not track stock is skipped silently. In a cluster, the
                // other warehouse may still be updated.
                if (!BoolStr.getBoolean(rs.getString("STK_ADOPTED"))) {
                    continue;
                }

                boolean negAtk = BoolStr.getBoolean(rs.getString("NEG_ATK"));

                rs.close();

                updateStkStmt.setBigDecimal("WAREH_ID", warehId);
                insertStkStmt.setBigDecimal("WAREH_ID", warehId);
                deleteStkStmt.setBigDecimal("WAREH_ID", warehId);
                selectStkStmt.setBigDecimal("WAREH_ID", warehId);
                updatePgStmt.setBigDecimal("WAREH_ID", warehId);
                insertPgStmt.setBigDecimal("WAREH_ID", warehId);
                deletePgStmt.setBigDecimal("WAREH_ID", warehId);

                // The index is rebuilt for each warehouse over the same recordSet. Its per-record
                // STK_ADOPTED flag then filters the products.
                Index index = new Index(new String[] { "PROD_ID" });

                index.build(recordSet);

                ArrayList negAtkProducts = null;
                ProductHome productHome = null;

                for (Record record : index.list()) {
                    if (!BoolStr.getBoolean(record.getField("STK_ADOPTED").getString())) {
                        continue;
                    }

                    BigDecimal productId = record.getField("PROD_ID").getNumber();
                    BigDecimal qty = record.getField("QTY").getNumber();
                    boolean negAtkFlag = false;

                    if (qty.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }

                    if (cancellation) {
                        qty = qty.negate();
                    }

                    BigDecimal injAtk = BigDecimal.ZERO;

                    updateStkStmt.setBigDecimal("PROD_ID", productId);
                    updateStkStmt.setBigDecimal("QTY", qty);

                    if (updateStkStmt.executeUpdate() == 0) {
                        // A missing row is created unless the type is CM, NEG_ATK is off and the
                        // quantity is positive. A new row has zero on hand, so any positive
                        // commitment would exceed it, and that quantity is reported.
                        if (!stkType.equalsIgnoreCase("CM") || negAtk
                                || qty.compareTo(BigDecimal.ZERO) <= 0) {
                            insertStkStmt.setBigDecimal("PROD_ID", productId);
                            insertStkStmt.setBigDecimal("QTY", qty);
                            insertStkStmt.executeUpdate();
                        } else {
                            negAtkFlag = true;
                            injAtk = qty;
                        }
                    } else {
                        deleteStkStmt.setBigDecimal("PROD_ID", productId);

                        // A successful delete means every quantity reached zero, so nothing is
                        // left to check. Otherwise, for CM without NEG_ATK, the row is read back
                        // to compare committed with on hand.
                        if (deleteStkStmt.executeUpdate() == 0 && stkType.equalsIgnoreCase("CM")
                                && !negAtk) {
                            selectStkStmt.setBigDecimal("PROD_ID", productId);

                            rs = selectStkStmt.executeQuery();

                            BigDecimal stkOnHand = BigDecimal.ZERO;
                            BigDecimal qtyCmtd = BigDecimal.ZERO;

                            if (rs.next()) {
                                stkOnHand = rs.getBigDecimal("STK_ON_HAND");
                                qtyCmtd = rs.getBigDecimal("QTY_CMTD");
                            }

                            // The reported figure is the shortfall. With on hand 4 and committed 7
                            // the entry reads code:3.
                            if (stkOnHand.compareTo(qtyCmtd) < 0) {
                                negAtkFlag = true;
                                injAtk = qtyCmtd.subtract(stkOnHand);
                            }

                            rs.close();
                        }
                    }

                    if (negAtkFlag) {
                        if (negAtkProducts == null) {
                            negAtkProducts = new ArrayList();
                        }

                        if (productHome == null) {
                            productHome = WaiterFactory.getWaiter(ProductHome.class);
                        }

                        negAtkProducts.add(productHome.getCode(record.getField("PROD_ID").getNumber())
                                + ':' + injAtk);
                    }

                    // The pending row is updated first. If none exists, one is inserted with this
                    // quantity. If one exists, it is deleted once its QTY has come back to 0. Once
                    // an offender is found, pending rows stop changing.
                    if (negAtkProducts == null) {
                        updatePgStmt.setBigDecimal("PROD_ID", productId);
                        updatePgStmt.setBigDecimal("QTY", qty);

                        if (updatePgStmt.executeUpdate() == 0) {
                            insertPgStmt.setBigDecimal("PROD_ID", productId);
                            insertPgStmt.setBigDecimal("QTY", qty);

                            insertPgStmt.executeUpdate();
                        } else {
                            deletePgStmt.setBigDecimal("PROD_ID", productId);

                            deletePgStmt.executeUpdate();
                        }
                    } else {
                        // As in applyWarehouseStock, at most 100 offenders are gathered before the
                        // loop stops.
                        if (negAtkProducts.size() >= 100) {
                            break;
                        }
                    }
                }

                // The offender list is reset for each warehouse, so the exception reports only the
                // warehouse being processed. The second warehouse is not touched after the first
                // one fails.
                if (negAtkProducts != null) {
                    StringBuffer buffer = new StringBuffer();
                    String[] arr = (String[]) negAtkProducts.toArray(new String[0]);

                    Arrays.sort(arr);

                    for (int i = 0; i < arr.length; i++) {
                        if (i % 5 != 0) {
                            buffer.append(", ");
                        } else {
                            buffer.append(System.getProperty("line.separator"));
                        }

                        buffer.append(arr[i]);
                    }

                    String warehouseCode = WaiterFactory.getWaiter(SysUnitHome.class)
                            .getCode(warehId);

                    throw new Exception(MessageFormat.format(
                        resourceBundle.getString("MSG_NEGATIVE_ACTIVE_STOCK_IS_NOT_ALLOWED"),
                        new Object[] { warehouseCode, buffer.toString() }));
                }

                // After each warehouse succeeds, WedgeManager.run is called under the method's
                // qualified name with that warehouse's id and the document arguments.
                WedgeManager.run(
                    StockWaiter.class.getName() + ".registerPending",
                    new Object[] { warehId, stkType, docType, docUnitId, docNum, recordSet,
                            cancellation });
            }

            stmt.close();

            updateStkStmt.close();
            insertStkStmt.close();
            deleteStkStmt.close();
            selectStkStmt.close();
            updatePgStmt.close();
            insertPgStmt.close();
            deletePgStmt.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorTxt);

            // Marking the transaction for rollback undoes the stock and pending changes already
            // made for the other warehouse of the cluster.
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Reverses everything registered for one document. For each ';'-separated stock type and each
     * warehouse of the cluster, it subtracts every pending WAREH_STK_PG quantity from the matching
     * stock column and deletes those pending rows. No record set is needed, because the quantities
     * are read back from the pending table itself.
     */
    public boolean deregisterPending(BigDecimal warehouseId, String stkType, String docType,
            BigDecimal docUnitId, String docNum, VariantHolder<String> errorTxt) {
        try {
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            BigDecimal companyId = null;

            stmt.prepare("SELECT PHY_WAREH_ID FROM WAREH_CLU_DTL WHERE LGC_WAREH_ID = :LGC_WAREH_ID");
            stmt.setBigDecimal("LGC_WAREH_ID", warehouseId);

            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                companyId = rs.getBigDecimal("PHY_WAREH_ID");
            }

            rs.close();

            BigDecimal[] warehouseIds = { warehouseId, companyId };
            // stkType may name several types at once. "BK;CM" first clears booked and then
            // committed pending quantities for the document.
            String[] stkTypes = stkType.split(";");
            String qtyStr = "";

            NamedStatement updateStkStmt = new NamedStatement(TxUnit.getConnection());
            NamedStatement insertStkStmt = new NamedStatement(TxUnit.getConnection());
            NamedStatement deleteStkStmt = new NamedStatement(TxUnit.getConnection());
            NamedStatement deletePgStmt = new NamedStatement(TxUnit.getConnection());

            // The same statement objects are prepared again for each type. This is needed because
            // the column name inside the SQL changes from one type to the next.
            for (String item : stkTypes) {
                if (item.equalsIgnoreCase("EP")) {
                    qtyStr = "QTY_EXPD";
                } else if (item.equalsIgnoreCase("IT")) {
                    qtyStr = "QTY_IN_TRAN";
                } else if (item.equalsIgnoreCase("BK")) {
                    qtyStr = "QTY_BKD";
                } else if (item.equalsIgnoreCase("CM")) {
                    qtyStr = "QTY_CMTD";
                } else {
                    throw new IllegalArgumentException();
                }

                // 更新库存
                String sql = "UPDATE WAREH_STK SET " + qtyStr + " = " + qtyStr + " + :QTY "
                        + "WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID";

                updateStkStmt.prepare(sql);

                sql = "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_EXPD, QTY_IN_TRAN, "
                        + "QTY_BKD, QTY_CMTD, QTY_HLDN, QTY_AST, QTY_BXD, QTY_PCKD) "
                        + "VALUES (:WAREH_ID, :PROD_ID, 0, ";
    
                if (item.equalsIgnoreCase("EP")) {
                    sql = sql + ":QTY, 0, 0, 0, 0, 0, 0, 0)";
                } else if (item.equalsIgnoreCase("IT")) {
                    sql = sql + "0, :QTY, 0, 0, 0, 0, 0, 0)";
                } else if (item.equalsIgnoreCase("BK")) {
                    sql = sql + "0, 0, :QTY, 0, 0, 0, 0, 0)";
                } else if (item.equalsIgnoreCase("CM")) {
                    sql = sql + "0, 0, 0, :QTY, 0, 0, 0, 0)";
                }
    
                insertStkStmt.prepare(sql);

                sql = "DELETE FROM WAREH_STK WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID "
                        + "AND STK_ON_HAND = 0 AND QTY_EXPD = 0 AND QTY_IN_TRAN = 0 AND QTY_BKD = 0 "
                        + "AND QTY_CMTD = 0 AND QTY_HLDN = 0 AND QTY_AST = 0 AND QTY_BXD = 0 AND QTY_PCKD = 0";

                deleteStkStmt.prepare(sql);

                // 更新待定库存
                sql = "DELETE FROM WAREH_STK_PG WHERE WAREH_ID = :WAREH_ID AND "
                        + "STK_TYPE = :STK_TYPE AND DOC_TYPE = :DOC_TYPE AND "
                        + "DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND "
                        + "PROD_ID = :PROD_ID AND QTY = :QTY";

                // The delete also matches the QTY that was read. If another transaction changed
                // the row in between, the delete removes nothing.
                deletePgStmt.prepare(sql);
                deletePgStmt.setString("STK_TYPE", item);
                deletePgStmt.setString("DOC_TYPE", docType);
                deletePgStmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
                deletePgStmt.setString("DOC_NUM", docNum);

                // 处理每个仓库
                for (BigDecimal warehId : warehouseIds) {
                    if (warehId == null) {
                        continue;
                    }

                    // Only non-zero pending rows are loaded, in product order. Each one is undone
                    // individually.
                    stmt.prepare("SELECT PROD_ID, QTY FROM WAREH_STK_PG "
                            + "WHERE WAREH_ID = :WAREH_ID AND " + "STK_TYPE = :STK_TYPE AND "
                            + "DOC_TYPE = :DOC_TYPE AND " + "DOC_UNIT_ID = :DOC_UNIT_ID AND "
                            + "DOC_NUM = :DOC_NUM AND " + "QTY <> 0 ORDER BY PROD_ID");
                    stmt.setBigDecimal("WAREH_ID", warehId);
                    stmt.setString("STK_TYPE", item);
                    stmt.setString("DOC_TYPE", docType);
                    stmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
                    stmt.setString("DOC_NUM", docNum);

                    RecordSet recordSet = new RecordSet();

                    RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);

                    updateStkStmt.setBigDecimal("WAREH_ID", warehId);
                    insertStkStmt.setBigDecimal("WAREH_ID", warehId);
                    deleteStkStmt.setBigDecimal("WAREH_ID", warehId);
                    deletePgStmt.setBigDecimal("WAREH_ID", warehId);

                    for (int i = 0; i < recordSet.recordCount(); i++) {
                        Record record = recordSet.getRecord(i);

                        BigDecimal productId = record.getField("PROD_ID").getNumber();
                        BigDecimal qty = record.getField("QTY").getNumber();

                        updateStkStmt.setBigDecimal("PROD_ID", productId);
                        // The pending quantity is subtracted. Undoing a committed 3 adds -3 to
                        // QTY_CMTD, and if the stock row is gone a row holding -3 is inserted.
                        updateStkStmt.setBigDecimal("QTY", qty.negate());

                        if (updateStkStmt.executeUpdate() == 0) {
                            if (qty.compareTo(BigDecimal.ZERO) != 0) {
                                insertStkStmt.setBigDecimal("PROD_ID", productId);
                                insertStkStmt.setBigDecimal("QTY", qty.negate());

                                insertStkStmt.executeUpdate();
                            }
                        }else {
                            // After a successful update the row is removed if every quantity
                            // column is now zero.
                            deleteStkStmt.setBigDecimal("PROD_ID", productId);

                            deleteStkStmt.executeUpdate();
                        }

                        deletePgStmt.setBigDecimal("PROD_ID", productId);
                        deletePgStmt.setBigDecimal("QTY", qty);

                        // Exactly one pending row must match the key and the quantity that was
                        // read. Any other count is reported as a concurrency error, and the catch
                        // block rolls the transaction back.
                        if (deletePgStmt.executeUpdate() != 1) {
                            throw new Exception(resourceBundle.getString("MSG_CONCURRENT_ERROR"));
                        }
                    }

                    // The hook receives the pending rows that were loaded for this warehouse and
                    // type, so it sees exactly what was undone.
                    WedgeManager.run(
                        StockWaiter.class.getName() + ".deregisterPending",
                        new Object[] { warehId, item, docType, docUnitId, docNum, recordSet });
                }
            }

            insertStkStmt.close();
            updateStkStmt.close();
            deleteStkStmt.close();
            deletePgStmt.close();
            stmt.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorTxt);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Posts a stock document to a warehouse that tracks stock but not locations. Location-tracked
     * warehouses must use updateLocation, and this method rejects them with
     * IllegalAccessException. The fiscal period is checked before any stock changes. After
     * posting, the update hook runs with the original arguments.
     */
    public boolean update(BigDecimal warehouseId, String docType, BigDecimal docUnitId,
            String docNum, Date fsclDate, RecordSet recordSet, boolean cancellation,
            VariantHolder<String> errorTxt) {
        try {
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt.prepare("SELECT A.OWNER_ID, A.STK_ADOPTED, A.LOC_ADOPTED, A.FSCL_UNIT_ID "
                    + "FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) "
                    + "WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS "
                    + "AND A.WAREH_ID = :WAREH_ID ");
            stmt.setBigDecimal("WAREH_ID", warehouseId);
            stmt.setString("WAREH_STATUS", "D");
            stmt.setString("UNIT_STATUS", "D");

            ResultSet rs = stmt.executeQuery();

            if (!rs.next()) {
                rs.close();

                throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), new Object[] {
                        DataModel.getDefault().getCaption("WAREH"), warehouseId }));
            }

            // A warehouse that does not track stock, or an empty document, is a successful no-op.
            // The period check and the hook are then skipped.
            if (!BoolStr.getBoolean(rs.getString("STK_ADOPTED"))
                    || recordSet.recordCount() == 0) {
                rs.close();

                return true;
            }

            boolean locAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));

            if (locAdopted) {
                rs.close();

                throw new IllegalAccessException();
            }

            BigDecimal ownerId = rs.getBigDecimal("OWNER_ID");
            BigDecimal fsclUnitId = rs.getBigDecimal("FSCL_UNIT_ID");

            // When no fiscal unit is set, the owner stands in for it in the accounting-period
            // check.
            if (fsclUnitId == null) {
                fsclUnitId = ownerId;
            }

            rs.close();
            stmt.close();

            // precheck must accept the fiscal unit and date before any stock moves. A refusal is
            // passed on with its own errorTxt message.
            if (! WaiterFactory.getWaiter(AccountBookHome.class).
                    precheck(fsclUnitId, fsclDate, new VariantHolder(), errorTxt)) {
                throw new Exception(errorTxt.value);
            }

            // The cancellation flag is passed straight through, and applyWarehouseStock negates
            // each quantity itself.
            applyWarehouseStock(warehouseId, docType, docUnitId, docNum, fsclDate, recordSet,
                    cancellation);

            WedgeManager.run(
                StockWaiter.class.getName() + ".update",
                new Object[] { warehouseId, docType, docUnitId, docNum, fsclDate, recordSet,
                        cancellation });

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorTxt);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Posts held quantities to WAREH_STK.QTY_HLDN and writes one WAREH_HLDN_TX row per product
     * with the resulting held balance. It has no negative check and no location-tracking check, so
     * held quantities may go below zero. Cancellation negates each quantity, as in the on-hand
     * posting.
     */
    public boolean updateHolden(BigDecimal warehouseId, String docType, BigDecimal docUnitId,
            String docNum, Date fsclDate, RecordSet recordSet, boolean cancellation,
            VariantHolder<String> errorTxt) {
        try {
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt.prepare("SELECT A.STK_ADOPTED, A.OWNER_ID, A.FSCL_UNIT_ID "
                    + "FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) "
                    + "WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS "
                    + "AND A.WAREH_ID = :WAREH_ID ");
            stmt.setBigDecimal("WAREH_ID", warehouseId);
            stmt.setString("WAREH_STATUS", "D");
            stmt.setString("UNIT_STATUS", "D");

            ResultSet rs = stmt.executeQuery();

            if (!rs.next()) {
                rs.close();

                throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), new Object[] {
                        DataModel.getDefault().getCaption("WAREH"), warehouseId }));
            }

            if (!BoolStr.getBoolean(rs.getString("STK_ADOPTED"))
                    || recordSet.recordCount() == 0) {
                rs.close();

                return true;
            }

            BigDecimal ownerId = rs.getBigDecimal("OWNER_ID");
            BigDecimal fsclUnitId = rs.getBigDecimal("FSCL_UNIT_ID");

            if (fsclUnitId == null) {
                fsclUnitId = ownerId;
            }

            rs.close();
            stmt.close();

            if (! WaiterFactory.getWaiter(AccountBookHome.class).
                    precheck(fsclUnitId, fsclDate, new VariantHolder(), errorTxt)) {
                throw new Exception(errorTxt.value);
            }

            Date now = WaiterFactory.getWaiter(SysInformationHome.class)
                    .now();

            NamedStatement updateStkStmt;
            NamedStatement insertStkStmt;
            NamedStatement deleteStkStmt;
            NamedStatement selectStkStmt;
            NamedStatement insertTxStmt;
    
            // Only QTY_HLDN changes. A new row gets the held quantity in the eighth column and
            // zero elsewhere, on hand included.
            String sql = "UPDATE WAREH_STK SET QTY_HLDN = QTY_HLDN + :QTY "
                    + "WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID";
    
            updateStkStmt = new NamedStatement(TxUnit.getConnection());
            updateStkStmt.prepare(sql);
            updateStkStmt.setBigDecimal("WAREH_ID", warehouseId);
    
            sql = "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_EXPD, "
                    + "QTY_IN_TRAN, QTY_BKD, QTY_CMTD, QTY_HLDN, QTY_AST, QTY_BXD, QTY_PCKD) "
                    + "VALUES (:WAREH_ID, :PROD_ID, 0, 0, 0, 0, 0, :QTY, 0, 0, 0)";
    
            insertStkStmt = new NamedStatement(TxUnit.getConnection());
            insertStkStmt.prepare(sql);
            insertStkStmt.setBigDecimal("WAREH_ID", warehouseId);
    
            sql = "DELETE FROM WAREH_STK WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID "
                    + "AND STK_ON_HAND = 0 AND QTY_EXPD = 0 AND QTY_IN_TRAN = 0 "
                    + "AND QTY_BKD = 0 AND QTY_CMTD = 0 AND QTY_HLDN = 0 AND QTY_AST = 0 "
                    + "AND QTY_BXD = 0 AND QTY_PCKD = 0";
    
            deleteStkStmt = new NamedStatement(TxUnit.getConnection());
            deleteStkStmt.prepare(sql);
            deleteStkStmt.setBigDecimal("WAREH_ID", warehouseId);
    
            sql = "INSERT INTO WAREH_HLDN_TX (WAREH_ID, WAREH_HLDN_TX_ID, FSCL_DATE, "
                    + "TX_TIME, PROD_ID, TX_QTY, QTY_HLDN, DOC_TYPE, DOC_UNIT_ID, DOC_NUM) "
                    + "VALUES (:WAREH_ID, :WAREH_HLDN_TX_ID, :FSCL_DATE, :TX_TIME, "
                    + ":PROD_ID, :QTY, :QTY_HLDN, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM)";
    
            insertTxStmt = new NamedStatement(TxUnit.getConnection());
            insertTxStmt.prepare(sql);
            insertTxStmt.setBigDecimal("WAREH_ID", warehouseId);
            insertTxStmt.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
            insertTxStmt.setTimestamp("TX_TIME", new Timestamp(now.getTime()));
            insertTxStmt.setString("DOC_TYPE", docType);
            insertTxStmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
            insertTxStmt.setString("DOC_NUM", docNum);
    
            sql = "SELECT QTY_HLDN FROM WAREH_STK " + "WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID";
    
            selectStkStmt = new NamedStatement(TxUnit.getConnection());
            selectStkStmt.prepare(sql);
            selectStkStmt.setBigDecimal("WAREH_ID", warehouseId);
    
            SysRefNumberHome sysRefNumberHome = WaiterFactory
                    .getWaiter(SysRefNumberHome.class);
    
            BigDecimal[] ids;
    
            if (recordSet.recordCount() > 1) {
                ids = (BigDecimal[]) sysRefNumberHome.fetch("WAREH_HLDN_TX_ID", warehouseId,
                    recordSet.recordCount());
            } else {
                BigDecimal id = (BigDecimal) sysRefNumberHome.fetch("WAREH_HLDN_TX_ID", warehouseId,
                    recordSet.recordCount());
    
                ids = new BigDecimal[] { id };
            }
    
            Index index = new Index(new String[] { "PROD_ID" });
    
            index.build(recordSet);

            int ind = 0;

            for (Record record : index.list()) {
                // 库存有效性检查
                if (!BoolStr.getBoolean(record.getField("STK_ADOPTED").getString())) {
                    continue;
                }

                BigDecimal prodId = record.getField("PROD_ID").getNumber();
                BigDecimal qty = record.getField("QTY").getNumber();

                if (qty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }

                if (cancellation) { // 还原锁定库存
                    qty = qty.negate();
                }

                BigDecimal qtyHldn = BigDecimal.ZERO;

                updateStkStmt.setBigDecimal("PROD_ID", prodId);
                updateStkStmt.setBigDecimal("QTY", qty);

                // A new row's held balance is the quantity itself, while an existing row's balance
                // is read back after the update.
                if (updateStkStmt.executeUpdate() == 0) {
                    insertStkStmt.setBigDecimal("PROD_ID", prodId);
                    insertStkStmt.setBigDecimal("QTY", qty);
                    insertStkStmt.executeUpdate();

                    qtyHldn = qty;
                } else {
                    selectStkStmt.setBigDecimal("PROD_ID", prodId);

                    rs = selectStkStmt.executeQuery();

                    if (rs.next()) {
                        qtyHldn = rs.getBigDecimal("QTY_HLDN");
                    }

                    rs.close();

                    // A held balance of zero tries the conditional delete, which succeeds only if
                    // every other quantity column is zero too.
                    if (qtyHldn.compareTo(BigDecimal.ZERO) == 0) {
                        deleteStkStmt.setBigDecimal("PROD_ID", prodId);
                        deleteStkStmt.executeUpdate();
                    }
                }

                // 生成锁定库存历史数据
                insertTxStmt.setBigDecimal("WAREH_HLDN_TX_ID", ids[ind]);
                // Every non-skipped record writes history, and ind advances only here. This
                // matches ids to records in the same way as applyWarehouseStock.
                insertTxStmt.setBigDecimal("PROD_ID", prodId);
                insertTxStmt.setBigDecimal("QTY", qty);
                insertTxStmt.setBigDecimal("QTY_HLDN", qtyHldn);
                insertTxStmt.executeUpdate();

                ind++;
            }

            insertStkStmt.close();
            updateStkStmt.close();
            deleteStkStmt.close();
            selectStkStmt.close();
            insertTxStmt.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorTxt);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Location-level version of registerPending for a single warehouse. It supports only EP and
     * CM, and it requires the warehouse to track locations. It keeps LOC_STK's pending columns
     * matched to per-document LOC_STK_PG rows. For CM, NEG_LOC_ATK decides whether committed stock
     * may exceed on-hand stock at a location. A warehouse that does not track stock is a
     * successful no-op.
     */
    public boolean registerLocationPending(BigDecimal warehouseId, String stkType,
            String docType, BigDecimal docUnitId, String docNum, RecordSet recordSet,
            boolean cancellation, VariantHolder<String> errorTxt) {
        try {
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt.prepare("SELECT A.STK_ADOPTED, A.LOC_ADOPTED, A.NEG_LOC_ATK "
                    + "FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) "
                    + "WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS "
                    + "AND A.WAREH_ID = :WAREH_ID ");
            stmt.setBigDecimal("WAREH_ID", warehouseId);
            stmt.setString("WAREH_STATUS", "D");
            stmt.setString("UNIT_STATUS", "D");

            ResultSet rs = stmt.executeQuery();

            if (!rs.next()) {
                rs.close();

                throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), new Object[] {
                        DataModel.getDefault().getCaption("WAREH"), warehouseId }));
            }

            if (!BoolStr.getBoolean(rs.getString("STK_ADOPTED"))) {
                rs.close();

                return true;
            }

            boolean locAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));

            // Stock-tracking warehouses without location tracking are rejected, so callers must
            // use registerPending for them.
            if (!locAdopted) {
                rs.close();

                throw new IllegalAccessException();
            }

            // NEG_LOC_ATK is read through BoolStr.getBoolean and is separate from the
            // warehouse-level NEG_ATK flag.
            boolean negLocAtk = BoolStr.getBoolean(rs.getString("NEG_LOC_ATK"));

            rs.close();
            stmt.close();

            String qtyStr = "";

            // Only expected and committed quantities exist at location level. IT and BK are
            // rejected here, even though registerPending accepts them.
            if (stkType.equalsIgnoreCase("EP")) {
                qtyStr = "QTY_EXPD";
            } else if (stkType.equalsIgnoreCase("CM")) {
                qtyStr = "QTY_CMTD";
            } else {
                throw new IllegalArgumentException();
            }

            // 更新库存
            String sql = "UPDATE LOC_STK SET " + qtyStr + " = " + qtyStr + " + :QTY "
                    + "WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID AND LOC_ID = :LOC_ID";

            NamedStatement updateStkStmt = new NamedStatement(TxUnit.getConnection());

            updateStkStmt.prepare(sql);
            updateStkStmt.setBigDecimal("WAREH_ID", warehouseId);

            sql = "INSERT INTO LOC_STK (WAREH_ID, PROD_ID, LOC_ID, STK_ON_HAND, "
                    + "QTY_EXPD, QTY_CMTD, QTY_AST, QTY_BXD, QTY_PCKD) "
                    + "VALUES (:WAREH_ID, :PROD_ID, :LOC_ID, 0, ";

            if (stkType.equalsIgnoreCase("EP")) {
                sql = sql + ":QTY, 0, 0, 0, 0)";
            } else if (stkType.equalsIgnoreCase("CM")) {
                sql = sql + "0, :QTY, 0, 0, 0)";
            }

            NamedStatement insertStkStmt = new NamedStatement(TxUnit.getConnection());

            insertStkStmt.prepare(sql);
            insertStkStmt.setBigDecimal("WAREH_ID", warehouseId);

            sql = "DELETE FROM LOC_STK WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID "
                    + "AND LOC_ID = :LOC_ID AND STK_ON_HAND = 0 AND QTY_EXPD = 0 AND QTY_CMTD = 0 "
                    + "AND QTY_AST = 0 AND QTY_BXD = 0 AND QTY_PCKD = 0";

            NamedStatement deleteStkStmt = new NamedStatement(TxUnit.getConnection());

            deleteStkStmt.prepare(sql);
            deleteStkStmt.setBigDecimal("WAREH_ID", warehouseId);

            sql = "SELECT STK_ON_HAND, QTY_EXPD, QTY_CMTD FROM LOC_STK "
                    + "WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID AND LOC_ID = :LOC_ID";

            NamedStatement selectStkStmt = new NamedStatement(TxUnit.getConnection());

            selectStkStmt.prepare(sql);
            selectStkStmt.setBigDecimal("WAREH_ID", warehouseId);

            // 更新待定库存
            sql = "UPDATE LOC_STK_PG SET QTY = QTY + :QTY WHERE WAREH_ID = :WAREH_ID AND "
                    + "PROD_ID = :PROD_ID AND LOC_ID = :LOC_ID AND STK_TYPE = :STK_TYPE AND "
                    + "DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM";

            NamedStatement updatePgStmt = new NamedStatement(TxUnit.getConnection());

            updatePgStmt.prepare(sql);
            updatePgStmt.setBigDecimal("WAREH_ID", warehouseId);
            updatePgStmt.setString("STK_TYPE", stkType);
            updatePgStmt.setString("DOC_TYPE", docType);
            updatePgStmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
            updatePgStmt.setString("DOC_NUM", docNum);

            sql = "INSERT INTO LOC_STK_PG (WAREH_ID, PROD_ID, LOC_ID, STK_TYPE, DOC_TYPE, "
                    + "DOC_UNIT_ID, DOC_NUM, QTY) VALUES (:WAREH_ID, :PROD_ID, :LOC_ID, :STK_TYPE, "
                    + ":DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :QTY)";

            NamedStatement insertPgStmt = new NamedStatement(TxUnit.getConnection());

            insertPgStmt.prepare(sql);
            insertPgStmt.setBigDecimal("WAREH_ID", warehouseId);
            insertPgStmt.setString("STK_TYPE", stkType);
            insertPgStmt.setString("DOC_TYPE", docType);
            insertPgStmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
            insertPgStmt.setString("DOC_NUM", docNum);

            sql = "DELETE FROM LOC_STK_PG WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID "
                    + "AND LOC_ID = :LOC_ID AND STK_TYPE = :STK_TYPE AND DOC_TYPE = :DOC_TYPE "
                    + "AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND QTY = 0";

            NamedStatement deletePgStmt = new NamedStatement(TxUnit.getConnection());

            deletePgStmt.prepare(sql);
            deletePgStmt.setBigDecimal("WAREH_ID", warehouseId);
            deletePgStmt.setString("STK_TYPE", stkType);
            deletePgStmt.setString("DOC_TYPE", docType);
            deletePgStmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
            deletePgStmt.setString("DOC_NUM", docNum);

            Index index = new Index(new String[] { "PROD_ID", "LOC_ID" });

            index.build(recordSet);

            ArrayList negAtkRecords = null;
            ProductHome productHome = null;
            LocationHome locationHome = null;
            String warehouseCode = null;

            for (Record record : index.list()) {
                if (!BoolStr.getBoolean(record.getField("STK_ADOPTED").getString())) {
                    continue;
                }

                BigDecimal productId = record.getField("PROD_ID").getNumber();
                BigDecimal locId = record.getField("LOC_ID").getNumber();
                BigDecimal qty = record.getField("QTY").getNumber();
                boolean negAtkFlag = false;

                if (qty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }

                if (cancellation) {
                    qty = qty.negate();
                }

                BigDecimal injAtkLoc = BigDecimal.ZERO;

                updateStkStmt.setBigDecimal("PROD_ID", productId);
                updateStkStmt.setBigDecimal("LOC_ID", locId);
                updateStkStmt.setBigDecimal("QTY", qty);

                if (updateStkStmt.executeUpdate() == 0) {
                    // A missing location row is created unless the type is CM, NEG_LOC_ATK is off
                    // and the quantity is positive. In that case the quantity is reported, as in
                    // the warehouse variant.
                    if (!stkType.equalsIgnoreCase("CM") || negLocAtk
                            || qty.compareTo(BigDecimal.ZERO) <= 0) {
                        insertStkStmt.setBigDecimal("PROD_ID", productId);
                        insertStkStmt.setBigDecimal("LOC_ID", record.getField("LOC_ID").getNumber());
                        insertStkStmt.setBigDecimal("QTY", qty);
                        insertStkStmt.executeUpdate();
                    } else {
                        negAtkFlag = true;
                        injAtkLoc = qty;
                    }
                } else {
                    deleteStkStmt.setBigDecimal("PROD_ID", record.getField("PROD_ID").getNumber());
                    deleteStkStmt.setBigDecimal("LOC_ID", record.getField("LOC_ID").getNumber());

                    // If the row was not removed, the CM check compares STK_ON_HAND with QTY_CMTD.
                    // When committed exceeds on hand, the reported figure is the current
                    // STK_ON_HAND.
                    if (deleteStkStmt.executeUpdate() == 0 && stkType.equalsIgnoreCase("CM")
                            && !negLocAtk) {
                        selectStkStmt.setBigDecimal("PROD_ID", record.getField("PROD_ID").getNumber());
                        selectStkStmt.setBigDecimal("LOC_ID", record.getField("LOC_ID").getNumber());

                        rs = selectStkStmt.executeQuery();

                        BigDecimal stkOnHand = BigDecimal.ZERO;

                        if (rs.next()) {
                            stkOnHand = rs.getBigDecimal("STK_ON_HAND");

                            if (stkOnHand.compareTo(rs.getBigDecimal("QTY_CMTD")) < 0) {
                                negAtkFlag = true;
                                injAtkLoc = stkOnHand;
                            }
                        }

                        rs.close();
                    }
                }

                if (negAtkFlag) {
                    if (negAtkRecords == null) {
                        negAtkRecords = new ArrayList();
                    }

                    if (productHome == null) {
                        productHome = WaiterFactory.getWaiter(ProductHome.class);
                    }

                    if (locationHome == null) {
                        locationHome = WaiterFactory.getWaiter(LocationHome.class);
                    }

                    if (warehouseCode == null) {
                        warehouseCode = WaiterFactory.getWaiter(SysUnitHome.class)
                                .getCode(warehouseId);
                    }

                    // Each offender becomes a full sentence with product code, warehouse code,
                    // location number and figure. The sentences are sorted and joined one per line
                    // below.
                    negAtkRecords.add(MessageFormat.format(
                        resourceBundle
                            .getString("MSG_NEGATIVE_LOCATION_ACTIVE_STOCK_IS_NOT_ALLOWED"),
                        new Object[] { productHome.getCode(productId), warehouseCode,
                                locationHome.getNumber(locId), injAtkLoc }));
                }

                // The pending row is upserted and then deleted once its QTY returns to 0. After
                // the first offender, pending rows are no longer touched, while stock updates
                // continue up to the 100-entry cap.
                if (negAtkRecords == null) {
                    updatePgStmt.setBigDecimal("PROD_ID", productId);
                    updatePgStmt.setBigDecimal("LOC_ID", locId);
                    updatePgStmt.setBigDecimal("QTY", qty);

                    if (updatePgStmt.executeUpdate() == 0) {
                        insertPgStmt.setBigDecimal("PROD_ID", productId);
                        insertPgStmt.setBigDecimal("LOC_ID", locId);
                        insertPgStmt.setBigDecimal("QTY", qty);
                        insertPgStmt.executeUpdate();
                    } else {
                        deletePgStmt.setBigDecimal("PROD_ID", productId);
                        deletePgStmt.setBigDecimal("LOC_ID", locId);
                        deletePgStmt.executeUpdate();
                    }
                } else {
                    if (negAtkRecords.size() >= 100) {
                        break;
                    }
                }
            }

            // 检查负数库存问题
            if (negAtkRecords != null) {
                // Any offender aborts the call. The catch block then marks the transaction for
                // rollback, undoing the location updates already made.
                StringBuffer buffer = new StringBuffer();
                String[] arr = (String[]) negAtkRecords.toArray(new String[0]);

                Arrays.sort(arr);

                for (int i = 0; i < arr.length; i++) {
                    if (i != 0) {
                        buffer.append(System.getProperty("line.separator"));
                    }

                    buffer.append(arr[i]);
                }

                throw new Exception(buffer.toString());
            }

            updateStkStmt.close();

            insertStkStmt.close();
            deleteStkStmt.close();
            selectStkStmt.close();
            insertPgStmt.close();
            deletePgStmt.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorTxt);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Undoes a document's location-level pending quantities in one warehouse, for each
     * ';'-separated type (EP or CM). The quantities are read from LOC_STK_PG, subtracted from
     * LOC_STK, and then all of the document's pending rows for that type are deleted. Unlike
     * deregisterPending, it does not check each delete against the quantity it read.
     */
    public boolean deregisterLocationPending(BigDecimal warehouseId, String stkType,
            String docType, BigDecimal docUnitId, String docNum, VariantHolder<String> errorTxt) {
        try {
            String[] stkTypes = stkType.split(";");
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            NamedStatement updateStkStmt = new NamedStatement(TxUnit.getConnection());
            NamedStatement insertStkStmt = new NamedStatement(TxUnit.getConnection());
            NamedStatement deleteStkStmt = new NamedStatement(TxUnit.getConnection());
            String qtyStr = "";

            for (String item : stkTypes) {
                if (item.equalsIgnoreCase("EP")) {
                    qtyStr = "QTY_EXPD";
                } else if (item.equalsIgnoreCase("CM")) {
                    qtyStr = "QTY_CMTD";
                } else {
                    throw new IllegalArgumentException();
                }

                // 更新库存
                String sql = "UPDATE LOC_STK SET " + qtyStr + " = " + qtyStr + " + :QTY "
                        + "WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID AND LOC_ID = :LOC_ID";

                updateStkStmt.prepare(sql);
                updateStkStmt.setBigDecimal("WAREH_ID", warehouseId);

                sql = "INSERT INTO LOC_STK (WAREH_ID, PROD_ID, LOC_ID, STK_ON_HAND, "
                        + "QTY_EXPD, QTY_CMTD, QTY_AST, QTY_BXD, QTY_PCKD) "
                        + "VALUES (:WAREH_ID, :PROD_ID, :LOC_ID, 0, ";

                if (item.equalsIgnoreCase("EP")) {
                    sql = sql + ":QTY, 0, 0, 0, 0)";
                } else if (item.equalsIgnoreCase("CM")) {
                    sql = sql + "0, :QTY, 0, 0, 0)";
                }

                insertStkStmt.prepare(sql);
                insertStkStmt.setBigDecimal("WAREH_ID", warehouseId);

                sql = "DELETE FROM LOC_STK WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID "
                        + "AND LOC_ID = :LOC_ID AND STK_ON_HAND = 0 AND QTY_EXPD = 0 AND QTY_CMTD = 0 "
                        + "AND QTY_AST = 0 AND QTY_BXD = 0 AND QTY_PCKD = 0";

                deleteStkStmt.prepare(sql);
                deleteStkStmt.setBigDecimal("WAREH_ID", warehouseId);

                // 更新待定库存
                sql = "SELECT PROD_ID, LOC_ID, QTY FROM LOC_STK_PG "
                        + "WHERE WAREH_ID = :WAREH_ID AND STK_TYPE = :STK_TYPE "
                        + "AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID "
                        + "AND DOC_NUM = :DOC_NUM AND QTY <> 0 ORDER BY PROD_ID, LOC_ID";

                stmt.prepare(sql);
                stmt.setBigDecimal("WAREH_ID", warehouseId);
                stmt.setString("STK_TYPE", item);
                stmt.setString("DOC_TYPE", docType);
                stmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
                stmt.setString("DOC_NUM", docNum);

                RecordSet recordSet = new RecordSet();

                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);

                for (int i = 0; i < recordSet.recordCount(); i++) {
                    Record record = recordSet.getRecord(i);

                    BigDecimal prodId = record.getField("PROD_ID").getNumber();
                    BigDecimal qty = record.getField("QTY").getNumber();
                    BigDecimal locId = record.getField("LOC_ID").getNumber();

                    // Negating the stored quantity undoes it. A pending expected 6 adds -6 to
                    // QTY_EXPD at that location.
                    qty = qty.negate();

                    if (qty.compareTo(BigDecimal.ZERO) != 0) {
                        updateStkStmt.setBigDecimal("PROD_ID", prodId);
                        updateStkStmt.setBigDecimal("LOC_ID", locId);
                        updateStkStmt.setBigDecimal("QTY", qty);

                        // A missing stock row is inserted holding the negative quantity. An
                        // existing row is removed once all its quantity columns are zero.
                        if (updateStkStmt.executeUpdate() == 0) {
                            insertStkStmt.setBigDecimal("PROD_ID", prodId);
                            insertStkStmt.setBigDecimal("LOC_ID", locId);
                            insertStkStmt.setBigDecimal("QTY", qty);
                            insertStkStmt.executeUpdate();
                        } else {
                            deleteStkStmt.setBigDecimal("PROD_ID", prodId);
                            deleteStkStmt.setBigDecimal("LOC_ID", locId);
                            deleteStkStmt.executeUpdate();
                        }
                    }
                }

                // One statement removes every pending row of the document and type, including rows
                // with QTY 0, which the read above left out.
                sql = "DELETE FROM LOC_STK_PG WHERE WAREH_ID = :WAREH_ID AND STK_TYPE = :STK_TYPE "
                        + "AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM";

                // A fresh statement is created for the delete, so stmt can be prepared again for
                // the next type's read.
                stmt = new NamedStatement(TxUnit.getConnection());
                stmt.prepare(sql);
                stmt.setBigDecimal("WAREH_ID", warehouseId);
                stmt.setString("STK_TYPE", item);
                stmt.setString("DOC_TYPE", docType);
                stmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
                stmt.setString("DOC_NUM", docNum);

                stmt.executeUpdate();
            }

            updateStkStmt.close();
            insertStkStmt.close();
            deleteStkStmt.close();
            stmt.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorTxt);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Posts a movement inside one location-tracked warehouse. It changes only LOC_STK, never
     * WAREH_STK, so the warehouse totals are left as they are. It never negates quantities,
     * performs no fiscal-period check and runs no hook. A record set with FROM_LOC_ID and
     * TO_LOC_ID moves each quantity from one location to the other.
     */
    public boolean moveLocation(BigDecimal warehouseId, String docType, BigDecimal docUnitId,
            String docNum, Date fiscalDate, RecordSet recordSet, VariantHolder<String> errorTxt) {
        try {
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt.prepare("SELECT A.STK_ADOPTED, A.LOC_ADOPTED "
                    + "FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) "
                    + "WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS "
                    + "AND A.WAREH_ID = :WAREH_ID ");
            stmt.setBigDecimal("WAREH_ID", warehouseId);
            stmt.setString("WAREH_STATUS", "D");
            stmt.setString("UNIT_STATUS", "D");

            ResultSet rs = stmt.executeQuery();

            if (!rs.next()) {
                rs.close();

                throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), new Object[] {
                        DataModel.getDefault().getCaption("WAREH"), warehouseId }));
            }

            if (!BoolStr.getBoolean(rs.getString("STK_ADOPTED"))
                    || recordSet.recordCount() == 0) {
                rs.close();

                return true;
            }

            boolean locAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));

            if (!locAdopted) {
                rs.close();

                throw new IllegalAccessException();
            }

            rs.close();
            stmt.close();

            // Cancellation is always false here. A movement is reversed by posting one with the
            // source and destination swapped.
            applyLocationStock(warehouseId, docType, docUnitId, docNum, fiscalDate, recordSet, false);

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorTxt);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Posts a document to a location-tracked warehouse on both levels. Location stock is changed
     * first, then the fiscal period is checked, then warehouse stock receives the same quantities
     * summed per product. Any failure marks the transaction for rollback, which undoes the
     * location changes made earlier in the call.
     */
    public boolean updateLocation(BigDecimal warehouseId, String docType, BigDecimal docUnitId,
            String docNum, Date fsclDate, RecordSet recordSet, boolean cancellation,
            VariantHolder<String> errorTxt) {
        try {
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt.prepare("SELECT A.OWNER_ID, A.STK_ADOPTED, A.LOC_ADOPTED, A.FSCL_UNIT_ID "
                    + "FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) "
                    + "WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS "
                    + "AND A.WAREH_ID = :WAREH_ID ");
            stmt.setBigDecimal("WAREH_ID", warehouseId);
            stmt.setString("WAREH_STATUS", "D");
            stmt.setString("UNIT_STATUS", "D");

            ResultSet rs = stmt.executeQuery();

            if (!rs.next()) {
                rs.close();

                throw new Exception(MessageFormat.format(
                    DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"), new Object[] {
                        DataModel.getDefault().getCaption("WAREH"), warehouseId }));
            }

            if (!BoolStr.getBoolean(rs.getString("STK_ADOPTED"))
                    || recordSet.recordCount() == 0) {
                rs.close();

                return true;
            }

            boolean locAdopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));

            if (!locAdopted) {
                rs.close();

                throw new IllegalAccessException();
            }

            BigDecimal ownerId = rs.getBigDecimal("OWNER_ID");
            BigDecimal fsclUnitId = rs.getBigDecimal("FSCL_UNIT_ID");

            if (fsclUnitId == null) {
                fsclUnitId = ownerId;
            }

            rs.close();
            stmt.close();

            // Location stock is applied before the period check, so a negative-location error is
            // reported even when the period would also refuse the document.
            applyLocationStock(warehouseId, docType, docUnitId, docNum, fsclDate, recordSet,
                    cancellation);

            if (! WaiterFactory.getWaiter(AccountBookHome.class).
                    precheck(fsclUnitId, fsclDate, new VariantHolder(), errorTxt)) {
                throw new Exception(errorTxt.value);
            }

            // Location rows are summed per product into a new record set, keeping STK_ADOPTED.
            // Rows (P1, L1, 2) and (P1, L2, 3) become one P1 row with 5, so the warehouse level
            // sees one change per product.
            applyWarehouseStock(warehouseId, docType, docUnitId, docNum, fsclDate,
                RecordSetHelper.aggregateRecordSet(recordSet, new String[] { "PROD_ID" },
                    new String[] { "QTY" }, new String[] { "STK_ADOPTED" }), cancellation);

            // The hook gets the original location-level record set, not the aggregated one.
            WedgeManager.run(
                StockWaiter.class.getName() + ".updateLocation",
                new Object[] { warehouseId, docType, docUnitId, docNum, fsclDate, recordSet,
                        cancellation });

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorTxt);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Splits the products in limits into those that satisfy a condition in this warehouse and
     * those that do not. criteria is a SQL condition that may use the stock column names and {QTY}
     * for each product's own limit. An empty criteria only checks that the product exists. The
     * results are returned as two arrays in the order of the HashMap's keys.
     */
    public boolean stockLimitCheck(BigDecimal warehouseId, HashMap<BigDecimal, BigDecimal> limits,
            String criteria, VariantHolder<BigDecimal[]> matched, VariantHolder<BigDecimal[]> unmatched,
            VariantHolder<String> errorTxt) {
        try {
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // The left join keeps products that have no stock row in this warehouse, so a product
            // with no stock can still match a condition such as zero stock.
            String sql = "SELECT A.PROD_ID FROM PRODUCT A LEFT OUTER JOIN WAREH_STK B "
                    + "ON (B.WAREH_ID = :WAREH_ID AND A.PROD_ID = B.PROD_ID) WHERE A.PROD_ID = :PROD_ID";

            criteria = criteria.trim();

            int count = 0;

            if (criteria.length() > 0) {
                int ind = -1;

                // Each {QTY} becomes its own named parameter. "{QTY} > STK_ON_HAND OR {QTY} = 0"
                // gets :QTY_0 and :QTY_1, and count ends at 2 so that each one can be bound below.
                while ((ind = criteria.indexOf("{QTY}")) >= 0) {
                    criteria = criteria.substring(0, ind) + ":QTY_" + count + criteria.substring(ind + 5);

                    count++;
                }

                String[] items = { "STK_ON_HAND", "QTY_EXPD", "QTY_IN_TRAN", "QTY_BKD",
                        "QTY_CMTD", "QTY_ACBL" };

                for (String item : items) {
                    int start = 0;

                    // Each stock column name is wrapped so that a missing stock row counts as
                    // zero. start moves past the inserted text, so the copy of the name inside the
                    // replacement is not wrapped again.
                    while (start < criteria.length() && (ind = criteria.indexOf(item, start)) >= 0) {
                        String nStr = "$IIF$(B.PROD_ID IS NOT NULL, B." + item + ", 0)";

                        criteria = criteria.substring(0, ind) + nStr + criteria.substring(ind + item.length());

                        start = ind + nStr.length();
                    }
                }

                // The rewritten condition is appended to the product key test with AND, so it is
                // judged for a single product per query.
                sql = sql + " AND " + criteria;
            }

            stmt.prepare(sql);
            stmt.setBigDecimal("WAREH_ID", warehouseId);

            ArrayList ms = new ArrayList();
            ArrayList mss = new ArrayList();

            // The statement is prepared once. For each product, the product id is bound and the
            // same limit is bound to every :QTY_i parameter.
            for (BigDecimal productId : limits.keySet()) {
                BigDecimal qty = limits.get(productId);

                stmt.setBigDecimal("PROD_ID", productId);

                for (int i = 0; i < count; i++) {
                    stmt.setBigDecimal("QTY_" + i, qty);
                }

                ResultSet rs = stmt.executeQuery();

                // Any returned row counts as a match. No row, because the product is unknown or
                // the condition is false, puts the product in the unmatched list.
                if (rs.next()) {
                    ms.add(productId);
                } else {
                    mss.add(productId);
                }

                rs.close();
            }

            stmt.close();

            // Both holders are always filled with arrays on success. Either array may be empty,
            // for example when limits is empty.
            matched.value = (BigDecimal[]) ms.toArray(new BigDecimal[0]);
            unmatched.value = (BigDecimal[]) mss.toArray(new BigDecimal[0]);

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorTxt);

            return false;
        }
    }
}
