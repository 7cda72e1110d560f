/*
 * Keeps assortment stock (packs identified by product class, colour, edition and eigen string) in
 * step with document postings, per warehouse in WAREH_AST and per location in LOC_AST, and lists
 * it for the current user. The update, move and pack entry points check the warehouse's flags and
 * expand each assortment into its products with expandWarehouseAssorted or expandLocationAssorted.
 * Update and move methods pass those product rows to StockHome; pack methods do not. The
 * assortment tables are then posted through the apply methods. Every apply and pending method uses
 * the same upsert: a relative UPDATE, an INSERT when no row matched, and a DELETE that removes a
 * row only when all its quantities are zero. Pending methods keep WAREH_AST_PG and LOC_AST_PG in
 * step with the matching quantity column. The list methods build SQL text from scope bits, granted
 * warehouses and brands, and load the result into the caller's RecordSet.
 */
package com.jalratro.crosslink.logistics.stock.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.LocationHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.product.config.homeintf.ColorHome;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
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
import com.jalratro.econnect.util.ExceptionFormat;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Stock service for assorted stock: packs of a product class, colour and edition whose contents
 * come from an eigen string (EGN_STR). Every write goes through the connection of the current
 * TxUnit. Public methods report failures through the error holder and return false; the writing
 * ones also mark the transaction for rollback.
 */
public class AssortedStockWaiter implements AssortedStockHome {
    /**
     * Messages come from a "Res" bundle in this class's package; a missing bundle fails class
     * loading.
     */
    private static final ResourceBundle messages = ResourceBundle
            .getBundle((AssortedStockWaiter.class.getPackage()
                    .getName() + ".Res"));

    /**
     * Expands each assortment row into one row per product it contains, then sums by PROD_ID.
     * Example: an assortment row with QTY 3 whose EGN_TBL_DTL line has QTY 2 for a product gives
     * that product QTY 6.
     */
    private RecordSet expandWarehouseAssorted(RecordSet assortedRS)
            throws Exception {
        // One statement is prepared twice: first with the empty layout query, then with the
        // product lookup, which is rebound and re-executed for each assortment row and closed once
        // after the loop.
        NamedStatement nStmt = new NamedStatement(TxUnit.getConnection());
        // expandedRS starts with no columns; the layout query below gives it the four it needs
        // before any row is appended.
        RecordSet expandedRS = new RecordSet();

        // Tracing is turned off for this scratch set, which exists only inside this call and is
        // handed to the aggregation at the end.
        expandedRS.setTrace(false);

        // "WHERE 1 = 2" returns no rows. It only loads the column layout (PROD_ID, STK_ADOPTED,
        // QTY, BLK_QTY) into expandedRS, so append() has the fields set below.
        nStmt
                .prepare("SELECT A.PROD_ID, B.STK_ADOPTED, A.STK_ON_HAND AS QTY, A.STK_ON_HAND AS BLK_QTY FROM WAREH_STK A, PROD_CLS B WHERE 1 = 2");

        // QTY and BLK_QTY are both aliases of STK_ON_HAND, so they take that column's numeric
        // definition, and STK_ADOPTED takes the definition of PROD_CLS.STK_ADOPTED.
        RecordSetHelper.loadFromResultSet(nStmt.executeQuery(), expandedRS);

        // Finds every product of the row's class, colour and edition whose spec appears in the
        // eigen string, with the per-pack quantity from EGN_TBL_DTL.
        nStmt
                .prepare("SELECT A.PROD_ID, C.STK_ADOPTED, B.QTY FROM (PRODUCT A INNER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) INNER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID) WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR");

        // Input rows are read in their stored order; the result is summed per product, so that
        // order does not change it.
        for (int i = 0; i < assortedRS.recordCount(); i++) {
            Record assorted = assortedRS.getRecord(i);
            // A row whose SAT_ID equals Global.UNKNOWN_ID is counted as committed, and its whole
            // quantity is also copied into BLK_QTY. Callers subtract BLK_QTY from QTY before
            // touching QTY_AST and QTY_PCKD.
            boolean assortedComitted = !assorted.getField("SAT_ID").isNull() && assorted.getField("SAT_ID").getNumber()
                    .compareTo(Global.UNKNOWN_ID) == 0;
            // qty holds the product quantity for the current match and is reused for QTY and, on
            // committed rows, for BLK_QTY.
            BigDecimal qty;

            // All four parameters are rebound for every row, so nothing from the previous
            // assortment carries over into the lookup.
            nStmt.setBigDecimal("PROD_CLS_ID", assorted.getField("PROD_CLS_ID")
                    .getNumber());
            nStmt
                    .setBigDecimal("COLOR_ID", assorted.getField("COLOR_ID")
                            .getNumber());
            nStmt.setString("EDITION", assorted.getField("EDITION").getString());
            // The eigen string is taken exactly as stored in the row. No unit suffix is stripped
            // here, so the lookup needs an EGN_TBL_DTL entry under that exact text.
            nStmt.setString("EGN_STR", assorted.getField("EGN_STR").getString());

            // Each result is closed before the next row rebinds and re-executes the same
            // statement.
            ResultSet prodRSet = nStmt.executeQuery();

            // An eigen string that matches no product adds nothing, so that assortment row drops
            // out of the expansion without an error.
            while (prodRSet.next()) {
                // Every matched product becomes its own row. A product matched by two assortment
                // rows yields two rows, which the aggregation merges.
                Record gen = expandedRS.append();

                gen.getField("PROD_ID").setNumber(
                        prodRSet.getBigDecimal("PROD_ID"));
                gen.getField("STK_ADOPTED").setString(
                        prodRSet.getString("STK_ADOPTED"));
                // A negative assortment QTY carries its sign into the product row. Example:
                // EGN_TBL_DTL.QTY 4 and an assortment QTY of -2 give -8.
                qty = prodRSet.getBigDecimal("QTY").multiply(
                        assorted.getField("QTY").getNumber());
                gen.getField("QTY").setNumber(qty);
                // BLK_QTY stays unset for other rows. Summing during aggregation then yields only
                // the committed part per product.
                if (assortedComitted) {
                    gen.getField("BLK_QTY").setNumber(qty);
                }
                // post stores the new row in expandedRS before the next append.
                gen.post();
            }

            prodRSet.close();
        }

        // The statement is closed once, after every assortment row has been expanded.
        nStmt.close();

        // Rows are grouped by PROD_ID, with QTY and BLK_QTY summed. STK_ADOPTED is carried as a
        // non-summed field, so the same product keeps one flag.
        return RecordSetHelper.aggregateRecordSet(expandedRS,
                new String[] { "PROD_ID" },
                new String[] { "QTY", "BLK_QTY" },
                new String[] { "STK_ADOPTED" });
    }

    /**
     * Location form of the expansion. The grouping key also holds the location: LOC_ID, or the
     * FROM_LOC_ID/TO_LOC_ID pair when the input has both columns (a move).
     */
    private RecordSet expandLocationAssorted(RecordSet assortedRS)
            throws Exception {
        // As in the warehouse expansion, one statement serves both the empty layout query and the
        // per-row product lookup.
        NamedStatement nStmt = new NamedStatement(TxUnit.getConnection());
        // Move mode is chosen by the shape of the input record set, not by a parameter. Both
        // FROM_LOC_ID and TO_LOC_ID must exist in the format.
        boolean mFlag = (assortedRS.getFormat().getField("FROM_LOC_ID") != null)
                && (assortedRS.getFormat().getField("TO_LOC_ID") != null);

        // The two layouts differ only in their location columns: FROM_LOC_ID and TO_LOC_ID in move
        // mode, LOC_ID otherwise.
        if (mFlag) {
            // Empty query that only sets up the move-mode column layout.
            nStmt
                    .prepare("SELECT A.PROD_ID, B.STK_ADOPTED, A.LOC_ID AS FROM_LOC_ID, A.LOC_ID AS TO_LOC_ID, A.STK_ON_HAND AS QTY, A.STK_ON_HAND AS BLK_QTY FROM LOC_STK A, PROD_CLS B WHERE 1 = 2");
        } else {
            // Empty query that only sets up the single-location column layout.
            nStmt
                    .prepare("SELECT A.PROD_ID, B.STK_ADOPTED, A.LOC_ID, A.STK_ON_HAND AS QTY, A.STK_ON_HAND AS BLK_QTY FROM LOC_STK A, PROD_CLS B WHERE 1 = 2");
        }

        // expandedRS gets exactly one of the two layouts, so later code must test mFlag before
        // touching a location field.
        RecordSet expandedRS = new RecordSet();

        // Loading the empty result only defines the columns; expandedRS has no rows yet.
        RecordSetHelper.loadFromResultSet(nStmt.executeQuery(), expandedRS);

        // Filled per row, but nothing here reads it back.
        HashMap scope = new HashMap();

        nStmt
                .prepare("SELECT A.PROD_ID, C.STK_ADOPTED, B.QTY FROM (PRODUCT A INNER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) INNER JOIN PROD_CLS C ON (A.PROD_CLS_ID = C.PROD_CLS_ID) WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR");

        // Rows are expanded one by one in input order; the final grouping by product and location
        // removes any effect of that order.
        for (int i = 0; i < assortedRS.recordCount(); i++) {
            Record assorted = assortedRS.getRecord(i);
            // A null SAT_ID counts as not committed, so such rows leave BLK_QTY unset.
            boolean assortedComitted = !assorted.getField("SAT_ID").isNull() && assorted.getField("SAT_ID").getNumber()
                    .compareTo(Global.UNKNOWN_ID) == 0;
            BigDecimal qty;

            // Each expanded row copies the location of the assortment row it came from. Later
            // grouping then keeps different locations apart.
            if (mFlag) {
                scope.put("FROM_LOC_ID", assorted.getField("FROM_LOC_ID")
                        .getNumber());
                scope.put("TO_LOC_ID", assorted.getField("TO_LOC_ID")
                        .getNumber());
            } else {
                scope.put("LOC_ID", assorted.getField("LOC_ID").getNumber());
            }

            // The product lookup does not depend on location, so the same four bindings as in the
            // warehouse expansion select the products.
            nStmt.setBigDecimal("PROD_CLS_ID", assorted.getField("PROD_CLS_ID")
                    .getNumber());
            nStmt
                    .setBigDecimal("COLOR_ID", assorted.getField("COLOR_ID")
                            .getNumber());
            nStmt.setString("EDITION", assorted.getField("EDITION").getString());
            nStmt.setString("EGN_STR", assorted.getField("EGN_STR").getString());

            // Each row's product lookup is executed and closed before the next row.
            ResultSet prodRSet = nStmt.executeQuery();

            while (prodRSet.next()) {
                // Each matched product gets one row, carrying the location fields copied from its
                // assortment.
                Record gen = expandedRS.append();

                // In move mode the row keeps both ends instead of being split in two; the posting
                // methods apply the out and in signs themselves.
                if (mFlag) {
                    gen.getField("FROM_LOC_ID").setNumber(
                            assorted.getField("FROM_LOC_ID").getNumber());
                    gen.getField("TO_LOC_ID").setNumber(
                            assorted.getField("TO_LOC_ID").getNumber());
                } else {
                    gen.getField("LOC_ID").setNumber(
                            assorted.getField("LOC_ID").getNumber());
                }
                gen.getField("PROD_ID").setNumber(
                        prodRSet.getBigDecimal("PROD_ID"));
                gen.getField("STK_ADOPTED").setString(
                        prodRSet.getString("STK_ADOPTED"));
                // Example: moving 2 packs that each hold 5 of a product gives one row with QTY 10
                // and both locations, not a -10 row and a +10 row.
                qty = prodRSet.getBigDecimal("QTY").multiply(
                        assorted.getField("QTY").getNumber());
                gen.getField("QTY").setNumber(qty);
                // Same committed rule as in the warehouse expansion: BLK_QTY is only set for rows
                // whose SAT_ID is the unknown id.
                if (assortedComitted) {
                    gen.getField("BLK_QTY").setNumber(qty);
                }
                // post stores the row before the next append.
                gen.post();
            }

            prodRSet.close();
        }

        nStmt.close();

        // The key includes the locations. The same product at two locations stays as two rows.
        return RecordSetHelper.aggregateRecordSet(expandedRS, (mFlag) ? (new String[] {
                "PROD_ID", "FROM_LOC_ID", "TO_LOC_ID" })
                : (new String[] { "PROD_ID", "LOC_ID" }), new String[] {
                "QTY", "BLK_QTY" }, new String[] { "STK_ADOPTED" });
    }

    /**
     * Posts assortment quantities to WAREH_AST and writes one WAREH_AST_TX journal row per posted
     * assortment. Each row first tries an UPDATE, falls back to an INSERT, and deletes the row
     * once every quantity is zero. Negative on-hand is refused unless the warehouse's NEG_STK flag
     * allows it; refusals are collected and thrown together at the end.
     */
    private void applyWarehouseAssorted(BigDecimal warehId,
            String docType, BigDecimal docUnitId, String docNum,
            Date fscl, RecordSet assortedRS, boolean negative)
            throws Exception {
        // Reads the ASSORTED_STOCK_UNIT_UNBINDING parameter. "A" strips the "@unit" suffix from
        // every eigen string. "S" strips it only when the suffix equals the document's unit. Any
        // other value keeps the suffix.
        String unbinding = WaiterFactory
                .getWaiter(SysParameterHome.class)
                .getValue("ASSORTED_STOCK_UNIT_UNBINDING").toUpperCase();
        // The two flags cannot both be true. When both are false, the eigen string is used exactly
        // as given.
        boolean allUnbinding = unbinding.equalsIgnoreCase("A");
        boolean selUnbinding = unbinding.equalsIgnoreCase("S");
        // Used only when a suffix is stripped, so the shortened eigen string is known before it
        // becomes part of a key.
        EigenStringHome eigenStringHome = WaiterFactory
                .getWaiter(EigenStringHome.class);
        // Reads the warehouse once, before any statement for writing is prepared.
        NamedStatement nInfoStmt = new NamedStatement(TxUnit.getConnection());

        // Only live rows count: a warehouse or unit with status "D" is treated as unknown and
        // rejected below.
        nInfoStmt
                .prepare("SELECT A.NEG_STK FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS AND A.WAREH_ID = :WAREH_ID ");
        nInfoStmt.setBigDecimal("WAREH_ID", warehId);
        nInfoStmt.setString("WAREH_STATUS", "D");
        nInfoStmt.setString("UNIT_STATUS", "D");
        ResultSet nInfoRSet = nInfoStmt.executeQuery();

        // No row means the id is unknown or the warehouse or its unit has status "D". The message
        // is built from the MSG_UNKNOWN_OBJECT sentence, the WAREH caption and the id.
        if (!nInfoRSet.next()) {
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                    .getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
                    .getCaption("WAREH"), warehId));
        }

        // negStk holds for the whole call. It governs both the check on new rows and the check
        // after an existing row is updated.
        boolean negStk = BoolStr.getBoolean(nInfoRSet.getString("NEG_STK"));

        nInfoRSet.close();
        nInfoStmt.close();

        // One timestamp for the whole call, so all journal rows of this document share the same
        // TX_TIME.
        Date txTime = WaiterFactory
                .getWaiter(SysInformationHome.class).now();
        // Five statements are prepared once with WAREH_ID already bound and then rebound per
        // record: update, insert, delete, select and the journal insert.
        StringBuffer nUpdateSQL = new StringBuffer();

        nUpdateSQL.append("UPDATE WAREH_AST");
        // STK_ON_HAND is adjusted relative to its stored value, so concurrent postings add up
        // instead of overwriting each other.
        nUpdateSQL.append(" SET STK_ON_HAND = STK_ON_HAND + :QTY");
        nUpdateSQL.append(" WHERE WAREH_ID = :WAREH_ID");
        nUpdateSQL.append(" AND PROD_CLS_ID = :PROD_CLS_ID");
        nUpdateSQL.append(" AND COLOR_ID = :COLOR_ID");
        nUpdateSQL.append(" AND EDITION = :EDITION");
        nUpdateSQL.append(" AND EGN_STR = :EGN_STR");

        NamedStatement nUpdateStmt = new NamedStatement(TxUnit.getConnection());

        nUpdateStmt.prepare(nUpdateSQL.toString());
        nUpdateStmt.setBigDecimal("WAREH_ID", warehId);

        StringBuffer nInsertSQL = new StringBuffer();

        nInsertSQL.append("INSERT INTO WAREH_AST");
        // A new row starts with every other quantity at zero and the signed posting quantity as
        // on-hand.
        nInsertSQL
                .append(" (WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, STK_ON_HAND, QTY_EXPD, QTY_IN_TRAN, QTY_BKD, QTY_CMTD)");
        // The posted quantity goes into STK_ON_HAND. It can be negative only after the NEG_STK
        // check below has allowed it.
        nInsertSQL
                .append(" VALUES (:WAREH_ID, :PROD_CLS_ID, :COLOR_ID, :EDITION, :EGN_STR, :SAT_ID, :UNIT_QTY, :QTY, 0, 0, 0, 0)");

        NamedStatement nInsertStmt = new NamedStatement(TxUnit.getConnection());

        nInsertStmt.prepare(nInsertSQL.toString());
        nInsertStmt.setBigDecimal("WAREH_ID", warehId);

        StringBuffer nDeleteSQL = new StringBuffer();

        // The delete shares the update's key, so it targets the same WAREH_AST row.
        nDeleteSQL.append("DELETE FROM WAREH_AST");
        nDeleteSQL.append(" WHERE WAREH_ID = :WAREH_ID");
        nDeleteSQL.append(" AND PROD_CLS_ID = :PROD_CLS_ID");
        nDeleteSQL.append(" AND COLOR_ID = :COLOR_ID");
        nDeleteSQL.append(" AND EDITION = :EDITION");
        nDeleteSQL.append(" AND EGN_STR = :EGN_STR");
        // The all-zero conditions make the delete a no-op while any quantity remains. It can
        // therefore be fired after every update.
        nDeleteSQL.append(" AND STK_ON_HAND = 0");
        nDeleteSQL.append(" AND QTY_EXPD = 0");
        nDeleteSQL.append(" AND QTY_IN_TRAN = 0");
        nDeleteSQL.append(" AND QTY_BKD = 0");
        nDeleteSQL.append(" AND QTY_CMTD = 0");

        NamedStatement nDeleteStmt = new NamedStatement(TxUnit.getConnection());

        nDeleteStmt.prepare(nDeleteSQL.toString());
        nDeleteStmt.setBigDecimal("WAREH_ID", warehId);

        StringBuffer nSelectSQL = new StringBuffer();

        nSelectSQL.append("SELECT STK_ON_HAND, QTY_BKD, QTY_CMTD");
        nSelectSQL.append(" FROM WAREH_AST");
        nSelectSQL.append(" WHERE WAREH_ID = :WAREH_ID");
        nSelectSQL.append(" AND PROD_CLS_ID = :PROD_CLS_ID");
        nSelectSQL.append(" AND COLOR_ID = :COLOR_ID");
        nSelectSQL.append(" AND EDITION = :EDITION");
        nSelectSQL.append(" AND EGN_STR = :EGN_STR");

        // The select reads the row back after its relative update, using the same five-part key.
        NamedStatement nSelectStmt = new NamedStatement(TxUnit.getConnection());

        nSelectStmt.prepare(nSelectSQL.toString());
        nSelectStmt.setBigDecimal("WAREH_ID", warehId);

        StringBuffer querySQL = new StringBuffer();

        // Journal insert; FSCL_DATE, TX_TIME and the document fields are bound once and reused for
        // every row.
        querySQL.append("INSERT INTO WAREH_AST_TX");
        // The journal records the signed posted quantity as TX_QTY and the on-hand that resulted
        // from it as STK_ON_HAND.
        querySQL
                .append(" (WAREH_ID, WAREH_AST_TX_ID, FSCL_DATE, TX_TIME, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, TX_QTY, STK_ON_HAND, DOC_TYPE, DOC_UNIT_ID, DOC_NUM)");
        querySQL
                .append(" VALUES (:WAREH_ID, :WAREH_AST_TX_ID, :FSCL_DATE, :TX_TIME, :PROD_CLS_ID, :COLOR_ID, :EDITION, :EGN_STR, :SAT_ID, :UNIT_QTY, :QTY, :STK_ON_HAND, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM)");

        NamedStatement queryStmt = new NamedStatement(TxUnit.getConnection());

        queryStmt.prepare(querySQL.toString());
        queryStmt.setBigDecimal("WAREH_ID", warehId);
        // FSCL_DATE is bound as an SQL date built from fscl, while TX_TIME keeps the full
        // timestamp of txTime.
        queryStmt.setDate("FSCL_DATE", new java.sql.Date(fscl.getTime()));
        queryStmt.setTimestamp("TX_TIME", new Timestamp(txTime.getTime()));
        // DOC_TYPE, DOC_UNIT_ID and DOC_NUM identify the document on every journal row written by
        // this call.
        queryStmt.setString("DOC_TYPE", docType);
        queryStmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
        queryStmt.setString("DOC_NUM", docNum);

        // Journal ids come from the WAREH_AST_TX_ID counter kept for this warehouse.
        SysRefNumberHome refHome = WaiterFactory
                .getWaiter(SysRefNumberHome.class);
        // With more than one record, fetch returns an array; with one (or none) it returns a
        // single number, which is wrapped here. Enough ids are reserved for every input record,
        // even though skipped records use none.
        BigDecimal[] refIDs = (assortedRS.recordCount() > 1) ? (BigDecimal[]) refHome
                .fetch("WAREH_AST_TX_ID", warehId, assortedRS
                        .recordCount())
                : new BigDecimal[] { (BigDecimal) refHome.fetch(
                        "WAREH_AST_TX_ID", warehId, assortedRS
                                .recordCount()) };
        // Records are visited in index key order rather than input order. This fixes the order of
        // writes and of the journal ids.
        Index ix = new Index(new String[] { "PROD_CLS_ID", "COLOR_ID",
                "EDITION", "EGN_STR" });

        // The index key matches the four columns that identify a WAREH_AST row, so records with
        // equal keys are visited next to each other.
        ix.build(assortedRS);

        // errorList stays null until the first refusal, and journal rows are written only while it
        // is null.
        ArrayList errorList = null;
        String warehCode = null;
        ProductClassHome pcHome = null;
        ColorHome colorHome = null;
        // cursor points into refIDs. It advances once for every record that gets past the skips,
        // even when that record was refused.
        int cursor = 0;

        // cursor advances only for records that reach the end of the loop body. Records skipped
        // with continue consume no journal id, so ids stay dense.
        for (Record assorted : ix.list()) {
            // STK_ADOPTED comes from the input row. A false value skips the record before any
            // unbinding or lookup.
            if (!BoolStr.getBoolean(assorted.getField("STK_ADOPTED")
                    .getString())) {
                continue;
            }

            // Reset for each record and set when this record's quantity is refused.
            boolean negativeError = false;
            BigDecimal pcIdentity = assorted.getField("PROD_CLS_ID")
                    .getNumber();
            BigDecimal colorIdentity = assorted.getField("COLOR_ID")
                    .getNumber();
            String edition = assorted.getField("EDITION").getString();
            // egnStr may be rewritten by unbinding, and every statement and message below uses the
            // rewritten value.
            String egnStr = assorted.getField("EGN_STR").getString();

            // Unbinding rewrites egnStr before any key is bound. Every statement below then works
            // on the unbound eigen string.
            if (allUnbinding || selUnbinding) {
                // Only the first '@' counts; everything after it must be the unit id.
                int ix2 = egnStr.indexOf('@');

                if (ix2 >= 0) {
                    // The text after '@' must parse as a number, otherwise NumberFormatException
                    // aborts the whole posting.
                    BigDecimal unitId = new BigDecimal(egnStr.substring(ix2 + 1));

                    // Example with mode S and document unit 12: a suffix "@12" is removed while
                    // "@13" stays, so the two are posted under different keys.
                    if (allUnbinding || (docUnitId.compareTo(unitId) == 0)) {
                        egnStr = egnStr.substring(0, ix2);

                        // Pre-register eigen-string in case it is not recorded
                        eigenStringHome.register(egnStr);
                    }
                }
            }

            // SAT_ID and UNIT_QTY are stored only when a row is created and on the journal row;
            // QTY drives the posting.
            BigDecimal satIdentity = assorted.getField("SAT_ID").getNumber();
            BigDecimal unitQty = assorted.getField("UNIT_QTY").getNumber();
            BigDecimal qty = assorted.getField("QTY").getNumber();
            // preQty is the figure shown in a refusal: the refused quantity for a new row, or the
            // resulting on-hand for an existing one. curQty is the on-hand written to the journal.
            BigDecimal preQty = BigDecimal.ZERO;
            BigDecimal curQty = BigDecimal.ZERO;

            // Skips zero quantities and rows whose SAT_ID equals the unknown id. Those committed
            // rows reach product stock through BLK_QTY instead. A null SAT_ID is still posted.
            if (qty.compareTo(BigDecimal.ZERO) == 0
                    || !(satIdentity == null || satIdentity
                            .compareTo(Global.UNKNOWN_ID) != 0)) {
                continue;
            }

            // negative reverses the document, for example a cancellation, by flipping the sign of
            // every posted quantity.
            if (negative) {
                // Example: a record with QTY 5 posted with negative true subtracts 5 from
                // STK_ON_HAND.
                qty = qty.negate();
            }

            // Only the key and the quantity are rebound per record; WAREH_ID was bound when the
            // statement was prepared.
            nUpdateStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
            nUpdateStmt.setBigDecimal("COLOR_ID", colorIdentity);
            nUpdateStmt.setString("EDITION", edition);
            nUpdateStmt.setString("EGN_STR", egnStr);
            nUpdateStmt.setBigDecimal("QTY", qty);

            // No row updated means the assortment is not yet stocked here. A new row may only
            // start negative when NEG_STK allows it.
            if (nUpdateStmt.executeUpdate() == 0) {
                // Example: -3 posted with NEG_STK off and no row yet is refused. With NEG_STK on,
                // a row with on-hand -3 is created.
                if (negStk || (qty.compareTo(BigDecimal.ZERO) >= 0)) {
                    nInsertStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                    nInsertStmt.setBigDecimal("COLOR_ID", colorIdentity);
                    nInsertStmt.setString("EDITION", edition);
                    nInsertStmt.setString("EGN_STR", egnStr);
                    nInsertStmt.setBigDecimal("SAT_ID", satIdentity);
                    nInsertStmt.setBigDecimal("UNIT_QTY", unitQty);
                    nInsertStmt.setBigDecimal("QTY", qty);
                    // The new row has every other quantity at zero, so no delete check is needed
                    // for it.
                    nInsertStmt.executeUpdate();
                } else {
                    // The refused quantity is kept for the error message. Nothing is written for
                    // this row.
                    negativeError = true;
                    // For a refused new row, preQty is the negative quantity itself.
                    preQty = qty;
                }

                // For a fresh row the new on-hand equals the posted quantity.
                curQty = qty;
            } else {
                // The update touched a row, so its new on-hand is read back with the same key.
                nSelectStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                nSelectStmt.setBigDecimal("COLOR_ID", colorIdentity);
                nSelectStmt.setString("EDITION", edition);
                nSelectStmt.setString("EGN_STR", egnStr);
                nInfoRSet = nSelectStmt.executeQuery();

                // Reads the on-hand after the relative update. That value is checked and
                // journaled.
                if (nInfoRSet.next()) {
                    // If the row cannot be read back, curQty stays zero and the delete below is
                    // attempted.
                    curQty = nInfoRSet.getBigDecimal("STK_ON_HAND");
                }

                nInfoRSet.close();

                // Existing rows are checked after the update. A row that went below zero is
                // reported, and the whole call fails at the end.
                if (!negStk && (curQty.compareTo(BigDecimal.ZERO) < 0)) {
                    negativeError = true;
                    // Example: on-hand 2 and a posting of -5 leave -3. With NEG_STK off, -3 is
                    // reported and the whole call fails at the end.
                    preQty = curQty;
                }

                // Deletion is attempted only when on-hand reached zero. The SQL still keeps the
                // row if any other quantity is non-zero.
                if (curQty.compareTo(BigDecimal.ZERO) == 0) {
                    nDeleteStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                    nDeleteStmt.setBigDecimal("COLOR_ID", colorIdentity);
                    nDeleteStmt.setString("EDITION", edition);
                    nDeleteStmt.setString("EGN_STR", egnStr);
                    // The delete count is not checked; the row survives while any other quantity
                    // is still non-zero.
                    nDeleteStmt.executeUpdate();
                }
            }

            // Code lookups are fetched lazily, only when the first error occurs, so the normal
            // path makes no extra service calls.
            if (negativeError) {
                if (errorList == null) {
                    errorList = new ArrayList();
                }

                if (pcHome == null) {
                    pcHome = WaiterFactory
                            .getWaiter(ProductClassHome.class);
                }

                if (colorHome == null) {
                    colorHome = WaiterFactory
                            .getWaiter(ColorHome.class);
                }

                if (warehCode == null) {
                    warehCode = WaiterFactory
                            .getWaiter(SysUnitHome.class).getCode(warehId);
                }

                // Message arguments in order: class code, colour code or "#" for the unknown
                // colour, edition, eigen string after unbinding, warehouse code and preQty.
                errorList.add(MessageFormat.format(messages
                        .getString("MSG_NEGATIVE_AST_STOCK_IS_NOT_ALLOWED"),
                        pcHome.getCode(pcIdentity),
                        (colorIdentity.compareTo(Global.UNKNOWN_ID) == 0) ? "#"
                                : colorHome.getCode(colorIdentity), edition,
                        egnStr, warehCode, preQty));
            }

            // After the first error no more journal rows are written. Checking still goes on, up
            // to 100 messages.
            if (errorList == null) {
                // refIDs[cursor] is the next reserved id in index order.
                queryStmt.setBigDecimal("WAREH_AST_TX_ID", refIDs[cursor]);
                queryStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                queryStmt.setBigDecimal("COLOR_ID", colorIdentity);
                queryStmt.setString("EDITION", edition);
                queryStmt.setString("EGN_STR", egnStr);
                queryStmt.setBigDecimal("SAT_ID", satIdentity);
                queryStmt.setBigDecimal("UNIT_QTY", unitQty);
                queryStmt.setBigDecimal("QTY", qty);
                // STK_ON_HAND on the journal row is the on-hand after this posting, for example 7
                // when 5 was posted onto 2.
                queryStmt.setBigDecimal("STK_ON_HAND", curQty);
                queryStmt.executeUpdate();
            } else if (errorList.size() >= 100) {
                // Stops the loop. Records after this point are neither posted nor checked.
                break;
            }

            cursor++;
        }

        // Messages are sorted so the combined text does not depend on index order. They are joined
        // with the platform line separator and thrown as one exception.
        if (errorList != null) {
            StringBuffer errBuf = new StringBuffer();
            String[] array = (String[]) errorList.toArray(new String[0]);

            Arrays.sort(array);

            for (int i = 0; i < array.length; i++) {
                if (i != 0) {
                    errBuf.append(System.getProperty("line.separator"));
                }

                errBuf.append(array[i]);
            }

            // Callers catch this exception and turn its text into the error holder's value.
            throw new Exception(errBuf.toString());
        }

        // The statements are closed on this path, after every record has been accepted.
        nInsertStmt.close();
        nUpdateStmt.close();
        nDeleteStmt.close();
        nSelectStmt.close();
        queryStmt.close();
    }

    /**
     * Location form of applyWarehouseAssorted, working on LOC_AST and LOC_AST_TX. In move mode
     * (FROM_LOC_ID and TO_LOC_ID present) each record is posted twice: out of the source location
     * and into the target.
     */
    private void applyLocationAssorted(BigDecimal warehId,
            String docType, BigDecimal docUnitId, String docNum,
            Date fscl, RecordSet assortedRS, boolean negative)
            throws Exception {
        // Same unbinding parameter and rules as the warehouse posting, applied to each record
        // before its keys are bound.
        String unbinding = WaiterFactory
                .getWaiter(SysParameterHome.class)
                .getValue("ASSORTED_STOCK_UNIT_UNBINDING").toUpperCase();
        boolean allUnbinding = unbinding.equalsIgnoreCase("A");
        boolean selUnbinding = unbinding.equalsIgnoreCase("S");
        EigenStringHome eigenStringHome = WaiterFactory
                .getWaiter(EigenStringHome.class);
        // Reads the warehouse once, before any statement for writing is prepared. An unknown or
        // deleted warehouse throws below.
        NamedStatement nInfoStmt = new NamedStatement(TxUnit.getConnection());

        // NEG_LOC_STK allows negative location stock. The warehouse's delivery and receiving
        // locations may go negative regardless.
        nInfoStmt
                .prepare("SELECT A.NEG_LOC_STK, A.DELIV_LOC_ID, A.RCV_LOC_ID FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS AND A.WAREH_ID = :WAREH_ID ");
        nInfoStmt.setBigDecimal("WAREH_ID", warehId);
        nInfoStmt.setString("WAREH_STATUS", "D");
        nInfoStmt.setString("UNIT_STATUS", "D");
        ResultSet nInfoRSet = nInfoStmt.executeQuery();

        // No row means the id is unknown or the warehouse or its unit has status "D".
        if (!nInfoRSet.next()) {
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                    .getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
                    .getCaption("WAREH"), warehId));
        }

        boolean negLocStk = BoolStr.getBoolean(nInfoRSet.getString("NEG_LOC_STK"));
        // delivLocId and rcvLocId may be null. A null id exempts no location.
        BigDecimal delivLocId = nInfoRSet.getBigDecimal("DELIV_LOC_ID");
        BigDecimal rcvLocId = nInfoRSet.getBigDecimal("RCV_LOC_ID");

        nInfoRSet.close();
        nInfoStmt.close();

        // Move mode is decided by the record set's columns, as in expandLocationAssorted.
        boolean locAssorted = (assortedRS.getFormat().getField("FROM_LOC_ID") != null)
                && (assortedRS.getFormat().getField("TO_LOC_ID") != null);
        // One timestamp for the whole call, shared by all journal rows, including both sides of a
        // move.
        Date txTime = WaiterFactory
                .getWaiter(SysInformationHome.class).now();
        // The LOC_AST statements mirror those of applyWarehouseAssorted, with LOC_ID added to
        // every key.
        StringBuffer nUpdateSQL = new StringBuffer();

        nUpdateSQL.append("UPDATE LOC_AST");
        nUpdateSQL.append(" SET STK_ON_HAND = STK_ON_HAND + :QTY");
        nUpdateSQL.append(" WHERE WAREH_ID = :WAREH_ID");
        nUpdateSQL.append(" AND PROD_CLS_ID = :PROD_CLS_ID");
        nUpdateSQL.append(" AND COLOR_ID = :COLOR_ID");
        nUpdateSQL.append(" AND EDITION = :EDITION");
        nUpdateSQL.append(" AND EGN_STR = :EGN_STR");
        nUpdateSQL.append(" AND LOC_ID = :LOC_ID");

        NamedStatement nUpdateStmt = new NamedStatement(TxUnit.getConnection());

        nUpdateStmt.prepare(nUpdateSQL.toString());
        nUpdateStmt.setBigDecimal("WAREH_ID", warehId);

        StringBuffer nInsertSQL = new StringBuffer();

        nInsertSQL.append("INSERT INTO LOC_AST");
        // A location row holds only on-hand, expected and committed quantities; expected and
        // committed start at zero.
        nInsertSQL
                .append(" (WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, LOC_ID, SAT_ID, UNIT_QTY, STK_ON_HAND, QTY_EXPD, QTY_CMTD)");
        nInsertSQL
                .append(" VALUES (:WAREH_ID, :PROD_CLS_ID, :COLOR_ID, :EDITION, :EGN_STR, :LOC_ID, :SAT_ID, :UNIT_QTY, :QTY, 0, 0)");

        NamedStatement nInsertStmt = new NamedStatement(TxUnit.getConnection());

        nInsertStmt.prepare(nInsertSQL.toString());
        nInsertStmt.setBigDecimal("WAREH_ID", warehId);

        StringBuffer nDeleteSQL = new StringBuffer();

        // The delete needs only three quantities at zero, since location rows have no other
        // quantity columns.
        nDeleteSQL.append("DELETE FROM LOC_AST");
        nDeleteSQL.append(" WHERE WAREH_ID = :WAREH_ID");
        nDeleteSQL.append(" AND PROD_CLS_ID = :PROD_CLS_ID");
        nDeleteSQL.append(" AND COLOR_ID = :COLOR_ID");
        nDeleteSQL.append(" AND EDITION = :EDITION");
        nDeleteSQL.append(" AND EGN_STR = :EGN_STR");
        nDeleteSQL.append(" AND LOC_ID = :LOC_ID");
        nDeleteSQL.append(" AND STK_ON_HAND = 0");
        nDeleteSQL.append(" AND QTY_EXPD = 0");
        nDeleteSQL.append(" AND QTY_CMTD = 0");

        NamedStatement nDeleteStmt = new NamedStatement(TxUnit.getConnection());

        nDeleteStmt.prepare(nDeleteSQL.toString());
        nDeleteStmt.setBigDecimal("WAREH_ID", warehId);

        StringBuffer nSelectSQL = new StringBuffer();

        nSelectSQL.append("SELECT STK_ON_HAND, QTY_CMTD");
        nSelectSQL.append(" FROM LOC_AST");
        nSelectSQL.append(" WHERE WAREH_ID = :WAREH_ID");
        nSelectSQL.append(" AND PROD_CLS_ID = :PROD_CLS_ID");
        nSelectSQL.append(" AND COLOR_ID = :COLOR_ID");
        nSelectSQL.append(" AND EDITION = :EDITION");
        nSelectSQL.append(" AND EGN_STR = :EGN_STR");
        nSelectSQL.append(" AND LOC_ID = :LOC_ID");

        NamedStatement nSelectStmt = new NamedStatement(TxUnit.getConnection());

        nSelectStmt.prepare(nSelectSQL.toString());
        nSelectStmt.setBigDecimal("WAREH_ID", warehId);

        StringBuffer querySQL = new StringBuffer();

        querySQL.append("INSERT INTO LOC_AST_TX");
        // LOC_ID is part of each journal row. In move mode the source and target rows of one
        // record differ only in LOC_ID, TX_QTY and STK_ON_HAND.
        querySQL
                .append(" (WAREH_ID, LOC_AST_TX_ID, FSCL_DATE, TX_TIME, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, LOC_ID, SAT_ID, UNIT_QTY, TX_QTY, STK_ON_HAND, DOC_TYPE, DOC_UNIT_ID, DOC_NUM)");
        querySQL
                .append(" VALUES (:WAREH_ID, :LOC_AST_TX_ID, :FSCL_DATE, :TX_TIME, :PROD_CLS_ID, :COLOR_ID, :EDITION, :EGN_STR, :LOC_ID, :SAT_ID, :UNIT_QTY, :QTY, :STK_ON_HAND, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM)");

        NamedStatement queryStmt = new NamedStatement(TxUnit.getConnection());

        queryStmt.prepare(querySQL.toString());
        queryStmt.setBigDecimal("WAREH_ID", warehId);
        queryStmt.setDate("FSCL_DATE", new java.sql.Date(fscl.getTime()));
        queryStmt.setTimestamp("TX_TIME", new Timestamp(txTime.getTime()));
        queryStmt.setString("DOC_TYPE", docType);
        queryStmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
        queryStmt.setString("DOC_NUM", docNum);

        BigDecimal[] refIDs;
        SysRefNumberHome refHome = WaiterFactory
                .getWaiter(SysRefNumberHome.class);

        // In move mode two journal ids are reserved per record. refIDs is then always an array,
        // even for a single record, because fetch is asked for two.
        if ((assortedRS.recordCount() <= 1) && !locAssorted) {
            // A single-location call with at most one record: fetch returns one number, which is
            // wrapped into an array of length one.
            refIDs = new BigDecimal[] { (BigDecimal) refHome.fetch(
                    "LOC_AST_TX_ID", warehId, assortedRS
                            .recordCount()) };
        } else {
            // Example: 3 records in move mode reserve 6 ids, while 3 single-location records
            // reserve 3.
            refIDs = (BigDecimal[]) refHome.fetch("LOC_AST_TX_ID",
                    warehId, assortedRS.recordCount()
                            * (locAssorted ? 2 : 1));
        }

        Index ix = null;

        // In move mode both ends are part of the index key, so the same assortment moved between
        // different pairs of locations stays as separate records.
        if (locAssorted) {
            ix = new Index(new String[] { "PROD_CLS_ID", "COLOR_ID", "EDITION",
                    "EGN_STR", "FROM_LOC_ID", "TO_LOC_ID" });
        } else {
            ix = new Index(new String[] { "PROD_CLS_ID", "COLOR_ID", "EDITION",
                    "EGN_STR", "LOC_ID" });
        }

        ix.build(assortedRS);

        ArrayList errorList = null;
        String warehCode = null;
        ProductClassHome pcHome = null;
        ColorHome colorHome = null;
        LocationHome locHome = null;
        // cursor counts records, not passes. The pass index picks the id within the record's pair.
        int cursor = 0;

        for (Record assorted : ix.list()) {
            // STK_ADOPTED comes from the input row. A false value skips the record, including both
            // passes of a move, and cursor does not advance.
            if (!BoolStr.getBoolean(assorted.getField("STK_ADOPTED")
                    .getString())) {
                continue;
            }

            BigDecimal pcIdentity = assorted.getField("PROD_CLS_ID")
                    .getNumber();
            BigDecimal colorIdentity = assorted.getField("COLOR_ID")
                    .getNumber();
            String edition = assorted.getField("EDITION").getString();
            // egnStr may be rewritten by unbinding below, and every statement and message uses the
            // rewritten value.
            String egnStr = assorted.getField("EGN_STR").getString();

            if (allUnbinding || selUnbinding) {
                int ix2 = egnStr.indexOf('@');

                if (ix2 >= 0) {
                    BigDecimal unitId = new BigDecimal(egnStr.substring(ix2 + 1));

                    if (allUnbinding || (docUnitId.compareTo(unitId) == 0)) {
                        egnStr = egnStr.substring(0, ix2);

                        // Pre-register eigen-string in case it is not recorded
                        eigenStringHome.register(egnStr);
                    }
                }
            }

            // SAT_ID may be null here; that case is posted like a real set id.
            BigDecimal satIdentity = (assorted.getField("SAT_ID").isNull()) ? null
                    : (assorted.getField("SAT_ID").getNumber());
            BigDecimal unitQty = assorted.getField("UNIT_QTY").getNumber();

            // Rows with the unknown set id are skipped before the passes. Neither side of a move
            // is posted for them, and cursor does not advance.
            if (!(satIdentity == null || satIdentity
                    .compareTo(Global.UNKNOWN_ID) != 0)) {
                continue;
            }

            // One pass per location: a single pass for LOC_ID, or two passes in move mode (0 =
            // from, 1 = to).
            for (int i = 0; i < (locAssorted ? 2 : 1); i++) {
                // locIdentity and qty are rebuilt for each pass, so the first pass's sign change
                // does not carry into the second.
                BigDecimal locIdentity = null;
                BigDecimal qty = assorted.getField("QTY").getNumber();

                // A zero quantity skips both passes, but cursor still advances for the record
                // afterwards.
                if (qty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }

                if (locAssorted) {
                    locIdentity = (i == 0) ? assorted
                            .getField("FROM_LOC_ID").getNumber()
                            : assorted.getField("TO_LOC_ID")
                                    .getNumber();
                } else {
                    locIdentity = assorted.getField("LOC_ID").getNumber();
                }

                boolean negativeError = false;

                // The sign rule: single location, negated only when negative. Move, source pass
                // negated and target pass kept, with both swapped when negative. Example: moving 5
                // gives -5 at FROM_LOC_ID and +5 at TO_LOC_ID.
                if ((!locAssorted && negative)
                        || (locAssorted && (i == 0) && !negative)
                        || (locAssorted && (i == 1) && negative)) {
                    // Example with negative true: a move of 5 becomes +5 at FROM_LOC_ID and -5 at
                    // TO_LOC_ID, undoing the original move.
                    qty = qty.negate();
                }

                BigDecimal preQty = BigDecimal.ZERO;
                BigDecimal curQty = BigDecimal.ZERO;

                nUpdateStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                nUpdateStmt.setBigDecimal("COLOR_ID", colorIdentity);
                nUpdateStmt.setString("EDITION", edition);
                nUpdateStmt.setString("EGN_STR", egnStr);
                nUpdateStmt.setBigDecimal("LOC_ID", locIdentity);
                nUpdateStmt.setBigDecimal("QTY", qty);

                // An existing row takes the signed quantity first, and the result is checked
                // afterwards.
                if (nUpdateStmt.executeUpdate() == 0) {
                    // A missing row may be created with a negative quantity when negative location
                    // stock is allowed, or when the location is the warehouse's delivery or
                    // receiving location.
                    if (negLocStk
                            || (qty.compareTo(BigDecimal.ZERO) >= 0)
                            || ((delivLocId != null) && locIdentity
                                    .compareTo(delivLocId) == 0)
                            || ((rcvLocId != null) && locIdentity
                                    .compareTo(rcvLocId) == 0)) {
                        nInsertStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                        nInsertStmt.setBigDecimal("COLOR_ID", colorIdentity);
                        nInsertStmt.setString("EDITION", edition);
                        nInsertStmt.setString("EGN_STR", egnStr);
                        nInsertStmt.setBigDecimal("LOC_ID", locIdentity);
                        nInsertStmt.setBigDecimal("SAT_ID", satIdentity);
                        nInsertStmt.setBigDecimal("UNIT_QTY", unitQty);
                        nInsertStmt.setBigDecimal("QTY", qty);
                        // The new row holds only on-hand, so no delete check is needed for it.
                        nInsertStmt.executeUpdate();
                    } else {
                        negativeError = true;
                        preQty = qty;
                    }

                    // For a fresh or refused row, the on-hand written to the journal is the posted
                    // quantity itself.
                    curQty = qty;
                } else {
                    nSelectStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                    nSelectStmt.setBigDecimal("COLOR_ID", colorIdentity);
                    nSelectStmt.setString("EDITION", edition);
                    nSelectStmt.setString("EGN_STR", egnStr);
                    nSelectStmt.setBigDecimal("LOC_ID", locIdentity);
                    nInfoRSet = nSelectStmt.executeQuery();

                    if (nInfoRSet.next()) {
                        // If the row cannot be read back, curQty stays zero and the delete below
                        // is attempted.
                        curQty = nInfoRSet.getBigDecimal("STK_ON_HAND");
                    }

                    nInfoRSet.close();

                    // The same exemption for delivery and receiving locations applies after
                    // updating an existing row.
                    if (!negLocStk && (curQty.compareTo(BigDecimal.ZERO) < 0)
                            && ((delivLocId == null || locIdentity
                                    .compareTo(delivLocId) != 0)
                                    && (rcvLocId == null || locIdentity
                                            .compareTo(rcvLocId) != 0))) {
                        negativeError = true;
                        preQty = curQty;
                    }

                    // Example: an on-hand of 5 moved out in full reaches zero. The row is deleted
                    // unless expected or committed is still non-zero.
                    if (curQty.compareTo(BigDecimal.ZERO) == 0) {
                        nDeleteStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                        nDeleteStmt.setBigDecimal("COLOR_ID", colorIdentity);
                        nDeleteStmt.setString("EDITION", edition);
                        nDeleteStmt.setString("EGN_STR", egnStr);
                        nDeleteStmt.setBigDecimal("LOC_ID", locIdentity);
                        nDeleteStmt.executeUpdate();
                    }
                }

                if (negativeError) {
                    if (errorList == null) {
                        errorList = new ArrayList();
                    }

                    if (pcHome == null) {
                        pcHome = WaiterFactory
                                .getWaiter(ProductClassHome.class);
                    }

                    if (colorHome == null) {
                        colorHome = WaiterFactory
                                .getWaiter(ColorHome.class);
                    }

                    if (locHome == null) {
                        locHome = WaiterFactory
                                .getWaiter(LocationHome.class);
                    }

                    if (warehCode == null) {
                        warehCode = WaiterFactory
                                .getWaiter(SysUnitHome.class).getCode(warehId);
                    }

                    // Message arguments in order: class code, colour code or "#", edition, eigen
                    // string, warehouse code, location number and preQty.
                    errorList.add(MessageFormat
                            .format(
                                    messages
                                            .getString("MSG_NEGATIVE_LOCATION_ASSORTED_STOCK_IS_NOT_ALLOWED"),
                                    pcHome.getCode(pcIdentity),
                                    (colorIdentity
                                            .compareTo(Global.UNKNOWN_ID) == 0) ? "#"
                                            : colorHome.getCode(colorIdentity),
                                    edition, egnStr, warehCode, locHome
                                            .getNumber(locIdentity), preQty));
                }

                if (errorList == null) {
                    // In move mode, ids are laid out two per record. Example: record cursor 3 uses
                    // refIDs[6] for its source and refIDs[7] for its target.
                    queryStmt.setBigDecimal("LOC_AST_TX_ID",
                            locAssorted ? refIDs[cursor * 2 + i] : refIDs[cursor]);
                    queryStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                    queryStmt.setBigDecimal("COLOR_ID", colorIdentity);
                    queryStmt.setString("EDITION", edition);
                    queryStmt.setString("EGN_STR", egnStr);
                    queryStmt.setBigDecimal("SAT_ID", satIdentity);
                    queryStmt.setBigDecimal("UNIT_QTY", unitQty);
                    queryStmt.setBigDecimal("LOC_ID", locIdentity);
                    queryStmt.setBigDecimal("QTY", qty);
                    // STK_ON_HAND on the journal row is the on-hand at this location after the
                    // pass.
                    queryStmt.setBigDecimal("STK_ON_HAND", curQty);
                    queryStmt.executeUpdate();
                } else if (errorList.size() >= 100) {
                    break;
                }
            }

            // cursor advances once per record that reached the passes, so the next record's pair
            // starts two ids further on.
            cursor++;
        }

        if (errorList != null) {
            StringBuffer errBuf = new StringBuffer();
            String[] array = (String[]) errorList.toArray(new String[0]);

            Arrays.sort(array);

            for (int i = 0; i < array.length; i++) {
                if (i != 0) {
                    errBuf.append(System.getProperty("line.separator"));
                }

                errBuf.append(array[i]);
            }

            // Callers catch this exception and turn its text into the error holder's value.
            throw new Exception(errBuf.toString());
        }

        // The statements are closed on this path, after every pass has been accepted.
        nInsertStmt.close();
        nUpdateStmt.close();
        nDeleteStmt.close();
        nSelectStmt.close();
        queryStmt.close();
    }

    /**
     * Adds the expanded product quantities to WAREH_STK.QTY_AST and QTY_PCKD, which always change
     * by the same amount. Rows are created when missing and removed once every quantity is zero.
     */
    private void applyWarehouseStock(BigDecimal warehId,
            RecordSet stockRS, boolean negative) throws Exception {
        // QTY_AST and QTY_PCKD get the same signed amount, keyed by warehouse and product.
        StringBuffer nUpdateSQL = new StringBuffer();

        nUpdateSQL.append("UPDATE WAREH_STK");
        nUpdateSQL.append(" SET QTY_AST = QTY_AST + :QTY_AST");
        nUpdateSQL.append(", QTY_PCKD = QTY_PCKD + :QTY_PCKD");
        nUpdateSQL.append(" WHERE WAREH_ID = :WAREH_ID");
        nUpdateSQL.append(" AND PROD_ID = :PROD_ID");

        NamedStatement nUpdateStmt = new NamedStatement(TxUnit.getConnection());

        nUpdateStmt.prepare(nUpdateSQL.toString());
        nUpdateStmt.setBigDecimal("WAREH_ID", warehId);

        StringBuffer nInsertSQL = new StringBuffer();

        nInsertSQL.append("INSERT INTO WAREH_STK");
        nInsertSQL
                .append(" (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_EXPD, QTY_IN_TRAN, QTY_BKD, QTY_CMTD, QTY_HLDN, QTY_AST, QTY_BXD, QTY_PCKD)");
        // A new WAREH_STK row carries only the two assortment quantities. All other stock figures
        // start at zero.
        nInsertSQL
                .append(" VALUES (:WAREH_ID, :PROD_ID, 0, 0, 0, 0, 0, 0, :QTY_AST, 0, :QTY_PCKD)");

        NamedStatement nInsertStmt = new NamedStatement(TxUnit.getConnection());

        nInsertStmt.prepare(nInsertSQL.toString());
        nInsertStmt.setBigDecimal("WAREH_ID", warehId);

        StringBuffer nDeleteSQL = new StringBuffer();

        // The row is deleted only when all nine quantity columns are zero, so any other stock
        // figure keeps it.
        nDeleteSQL.append("DELETE FROM WAREH_STK");
        nDeleteSQL.append(" WHERE WAREH_ID = :WAREH_ID");
        nDeleteSQL.append(" AND PROD_ID = :PROD_ID");
        nDeleteSQL.append(" AND STK_ON_HAND = 0");
        nDeleteSQL.append(" AND QTY_EXPD = 0");
        nDeleteSQL.append(" AND QTY_IN_TRAN = 0");
        nDeleteSQL.append(" AND QTY_BKD = 0");
        nDeleteSQL.append(" AND QTY_CMTD = 0");
        nDeleteSQL.append(" AND QTY_HLDN = 0");
        nDeleteSQL.append(" AND QTY_AST = 0");
        nDeleteSQL.append(" AND QTY_BXD = 0");
        nDeleteSQL.append(" AND QTY_PCKD = 0");

        NamedStatement nDeleteStmt = new NamedStatement(TxUnit.getConnection());

        nDeleteStmt.prepare(nDeleteSQL.toString());
        nDeleteStmt.setBigDecimal("WAREH_ID", warehId);

        // Keyed by PROD_ID alone; the expanded input is already summed per product before it gets
        // here.
        Index ix = new Index(new String[] { "PROD_ID" });

        ix.build(stockRS);

        // Records whose STK_ADOPTED flag is false, or whose quantity is zero, leave product stock
        // untouched.
        for (Record rec : ix.list()) {
            // STK_ADOPTED is the product class flag carried through the expansion.
            if (!BoolStr.getBoolean(rec.getField("STK_ADOPTED").getString())) {
                continue;
            }

            BigDecimal prodId = rec.getField("PROD_ID").getNumber();
            // QTY here is what callers left after taking out BLK_QTY. Example: QTY 6 with BLK_QTY
            // 6 arrives as 0 and is skipped below.
            BigDecimal qty = rec.getField("QTY").getNumber();

            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            // negative flips the sign, so a reversal takes the quantities back out.
            if (negative) {
                qty = qty.negate();
            }

            nUpdateStmt.setBigDecimal("PROD_ID", prodId);
            nUpdateStmt.setBigDecimal("QTY_AST", qty);
            nUpdateStmt.setBigDecimal("QTY_PCKD", qty);

            // A new row is inserted even when the quantity is negative. There is no negative-stock
            // check at this level.
            if (nUpdateStmt.executeUpdate() == 0) {
                // A missing row is created with the signed quantity in both columns, even when it
                // is negative.
                nInsertStmt.setBigDecimal("PROD_ID", prodId);
                nInsertStmt.setBigDecimal("QTY_AST", qty);
                nInsertStmt.setBigDecimal("QTY_PCKD", qty);
                nInsertStmt.executeUpdate();
            } else {
                // The delete is tried after every update and removes the row only when all nine
                // quantities are now zero.
                nDeleteStmt.setBigDecimal("PROD_ID", rec.getField("PROD_ID")
                        .getNumber());
                nDeleteStmt.executeUpdate();
            }
        }

        nInsertStmt.close();
        nUpdateStmt.close();
        nDeleteStmt.close();
    }

    /**
     * Location form of applyWarehouseStock on LOC_STK. It uses the same move-mode detection and
     * sign rule as applyLocationAssorted.
     */
    private void applyLocationStock(BigDecimal warehId,
            RecordSet stockRS, boolean negative) throws Exception {
        // Move mode is read from the record set's columns. In move mode each record is posted
        // twice: out of FROM_LOC_ID and into TO_LOC_ID.
        boolean locAssorted = (stockRS.getFormat().getField("FROM_LOC_ID") != null)
                && (stockRS.getFormat().getField("TO_LOC_ID") != null);
        StringBuffer nUpdateSQL = new StringBuffer();

        // QTY_AST and QTY_PCKD of one product at one location change by the same signed amount.
        nUpdateSQL.append("UPDATE LOC_STK");
        nUpdateSQL.append(" SET QTY_AST = QTY_AST + :QTY_AST");
        nUpdateSQL.append(", QTY_PCKD = QTY_PCKD + :QTY_PCKD");
        nUpdateSQL.append(" WHERE WAREH_ID = :WAREH_ID");
        nUpdateSQL.append(" AND PROD_ID = :PROD_ID");
        nUpdateSQL.append(" AND LOC_ID = :LOC_ID ");

        NamedStatement nUpdateStmt = new NamedStatement(TxUnit.getConnection());

        nUpdateStmt.prepare(nUpdateSQL.toString());
        nUpdateStmt.setBigDecimal("WAREH_ID", warehId);

        StringBuffer nInsertSQL = new StringBuffer();

        nInsertSQL.append("INSERT INTO LOC_STK");
        // A new location row carries only the two assortment quantities. On-hand, expected,
        // committed and boxed start at zero.
        nInsertSQL
                .append(" (WAREH_ID, PROD_ID, LOC_ID, STK_ON_HAND, QTY_EXPD, QTY_CMTD, QTY_AST, QTY_BXD, QTY_PCKD)");
        nInsertSQL
                .append(" VALUES (:WAREH_ID, :PROD_ID, :LOC_ID, 0, 0, 0, :QTY_AST, 0, :QTY_PCKD)");

        NamedStatement nInsertStmt = new NamedStatement(TxUnit.getConnection());

        nInsertStmt.prepare(nInsertSQL.toString());
        nInsertStmt.setBigDecimal("WAREH_ID", warehId);

        StringBuffer nDeleteSQL = new StringBuffer();

        // The row is deleted only when all six quantity columns are zero.
        nDeleteSQL.append("DELETE FROM LOC_STK");
        nDeleteSQL.append(" WHERE WAREH_ID = :WAREH_ID");
        nDeleteSQL.append(" AND PROD_ID = :PROD_ID");
        nDeleteSQL.append(" AND LOC_ID = :LOC_ID");
        nDeleteSQL.append(" AND STK_ON_HAND = 0");
        nDeleteSQL.append(" AND QTY_EXPD = 0");
        nDeleteSQL.append(" AND QTY_CMTD = 0");
        nDeleteSQL.append(" AND QTY_AST = 0");
        nDeleteSQL.append(" AND QTY_BXD = 0");
        nDeleteSQL.append(" AND QTY_PCKD = 0");

        NamedStatement nDeleteStmt = new NamedStatement(TxUnit.getConnection());

        nDeleteStmt.prepare(nDeleteSQL.toString());
        nDeleteStmt.setBigDecimal("WAREH_ID", warehId);

        Index ix = null;

        // The index keys match the expansion's grouping key, so each product appears once per
        // location or per location pair.
        if (locAssorted) {
            ix = new Index(new String[] { "PROD_ID", "FROM_LOC_ID", "TO_LOC_ID" });
        } else {
            ix = new Index(new String[] { "PROD_ID", "LOC_ID" });
        }

        ix.build(stockRS);

        for (Record rec : ix.list()) {
            // A false STK_ADOPTED skips both passes of a move.
            if (!BoolStr.getBoolean(rec.getField("STK_ADOPTED").getString())) {
                continue;
            }

            BigDecimal prodId = rec.getField("PROD_ID").getNumber();

            // One pass per location: in move mode pass 0 is the source and pass 1 the target.
            for (int i = 0; i < (locAssorted ? 2 : 1); i++) {
                BigDecimal locId = null;
                // qty is reloaded for each pass, so the source pass's negation does not affect the
                // target pass.
                BigDecimal qty = rec.getField("QTY").getNumber();

                // A zero QTY, for example one left after removing BLK_QTY, skips the pass.
                if (qty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }

                if (locAssorted) {
                    locId = (i == 0) ? rec.getField("FROM_LOC_ID").getNumber()
                            : rec.getField("TO_LOC_ID").getNumber();
                } else {
                    locId = rec.getField("LOC_ID").getNumber();
                }

                // Same sign rule as the assorted location posting, so product and assortment
                // quantities move in step.
                if ((!locAssorted && negative)
                        || (locAssorted && (i == 0) && !negative)
                        || (locAssorted && (i == 1) && negative)) {
                    qty = qty.negate();
                }

                nUpdateStmt.setBigDecimal("PROD_ID", prodId);
                nUpdateStmt.setBigDecimal("LOC_ID", locId);
                nUpdateStmt.setBigDecimal("QTY_AST", qty);
                nUpdateStmt.setBigDecimal("QTY_PCKD", qty);

                // An update that matches no row leads to an insert; a matched row is then offered
                // to the delete.
                if (nUpdateStmt.executeUpdate() == 0) {
                    nInsertStmt.setBigDecimal("PROD_ID", prodId);
                    nInsertStmt.setBigDecimal("LOC_ID", locId);
                    nInsertStmt.setBigDecimal("QTY_AST", qty);
                    nInsertStmt.setBigDecimal("QTY_PCKD", qty);
                    nInsertStmt.executeUpdate();
                } else {
                    // The delete removes the row only when the update brought all six quantities
                    // to zero.
                    nDeleteStmt.setBigDecimal("PROD_ID", prodId);
                    nDeleteStmt.setBigDecimal("LOC_ID", locId);
                    nDeleteStmt.executeUpdate();
                }
            }
        }

        nInsertStmt.close();
        nUpdateStmt.close();
        nDeleteStmt.close();
    }

    /**
     * Lists assorted warehouse stock visible to the current user into the RecordSet passed in
     * reply.value. The visible rows are limited by the scope bits, the warehouses granted for
     * WAREHOUSE_AST_VIEW, and the user's brands. With assorted true, loose product stock is merged
     * in as single-piece assortments.
     */
    public boolean list(int scope, Object filter,
            boolean assorted,
            VariantHolder<Object> reply, VariantHolder<String> error) {
        try {
            // allW receives a Boolean for full access and warehList an array of granted warehouse
            // ids. Both feed the bound built below.
            VariantHolder allW = new VariantHolder();
            VariantHolder warehList = new VariantHolder();

            // allW tells whether the user may see every warehouse. Otherwise warehList holds the
            // allowed warehouse ids.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                    .examine(null, "WAREHOUSE_AST_VIEW", allW, warehList, error)) {
                throw new Exception(error.value);
            }

            // The caller supplies the RecordSet to fill in reply.value. It is loaded at the end,
            // not replaced.
            RecordSet src = (RecordSet) reply.value;
            // ownerId comes from the session context and is written into the SQL text as a
            // literal.
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");
            // Maps filter field names to SQL columns of the final query, for
            // ProvideHelper.composeSql.
            HashMap dbfMap = new HashMap();

            // Field names that callers filter on map to columns of the outer query. B is the
            // warehouse's unit and C its ownership row, D and VE are the owner's unit, F the
            // product class, E the set, and G the unit bound in the eigen string.
            dbfMap.put("WAREH_NUM", "C.UNIT_NUM");
            dbfMap.put("WAREH_NAME", "B.UNIT_NAME");
            dbfMap.put("UNIT_CODE", "D.UNIT_CODE");
            dbfMap.put("UNIT_NAME", "D.UNIT_NAME");
            dbfMap.put("BXI_UNIT_CODE", "G.UNIT_CODE");
            dbfMap.put("BXI_UNIT_NAME", "G.UNIT_NAME");
            dbfMap.put("COLOR_ID", "A.COLOR_ID");
            dbfMap.put("EDITION", "A.EDITION");
            dbfMap.put("EGN_STR", "A.EGN_STR");
            dbfMap.put("VENDEE_CODE", "VE.UNIT_CODE");
            dbfMap.put("WAREH_ID", "A.WAREH_ID");
            dbfMap.put("WAREH_NAME", "B.UNIT_NAME");
            dbfMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
            dbfMap.put("PROD_CLS_CODE", "F.PROD_CLS_CODE");
            dbfMap.put("PROD_NAME", "F.PROD_NAME");
            dbfMap.put("PROD_CAT_ID", "F.PROD_CAT_ID");
            dbfMap.put("SPEC_GRP_ID", "F.SPEC_GRP_ID");
            dbfMap.put("BRAND_ID", "F.BRAND_ID");
            dbfMap.put("SAT_ID", "A.SAT_ID");
            dbfMap.put("SAT_NUM", "E.SAT_NUM");
            dbfMap.put("UNIT_QTY", "A.UNIT_QTY");
            dbfMap.put("STK_ON_HAND", "A.STK_ON_HAND");
            dbfMap.put("QTY_EXPD", "A.QTY_EXPD");
            dbfMap.put("QTY_IN_TRAN", "A.QTY_IN_TRAN");
            dbfMap.put("QTY_BKD", "A.QTY_BKD");
            dbfMap.put("QTY_CMTD", "A.QTY_CMTD");
            // Available quantity is on-hand minus committed.
            dbfMap.put("QTY_ACBL", "(A.STK_ON_HAND - A.QTY_CMTD)");

            // boundBuf1 becomes the WHERE bound of every query this method composes, including the
            // inner ones in assorted mode.
            StringBuffer boundBuf1 = new StringBuffer();

            // Starts from the always-false "1 = 2" so each enabled scope can be appended as " OR
            // ...". With no scope bit set the ownership part matches nothing.
            boundBuf1.append("(((1 = 2");
            // Bit 1 limits to warehouses of the session owner. Bit 2 without full access also adds
            // them, so the hierarchy branch below is not the only route.
            if (((scope & 1) != 0)
                    || (((scope & 2) != 0) && !(Boolean) allW.value)) {
                // Example: scope 1 with owner 7 appends " OR (Z.OWNER_ID = 7)".
                boundBuf1.append(" OR (Z.OWNER_ID = " + ownerId + ")");
            }

            // Bit 4 adds warehouses where the owner is listed in WAREH_MTR as a partner.
            if ((scope & 4) != 0) {
                // WAREH_MTR is matched on PTNR_ID against the same owner id.
                boundBuf1
                        .append(" OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID AND PTNR_ID = "
                                + ownerId + ")");
            }

            // Bit 8 adds warehouses whose fiscal unit is the owner.
            if ((scope & 8) != 0) {
                boundBuf1.append(" OR (Z.FSCL_UNIT_ID = " + ownerId + ")");
            }

            // Closes the scope group. The grant list that follows is ANDed with the whole group.
            boundBuf1.append(")");
            // Without full access, the scope match is further limited to the granted warehouse
            // ids. An empty grant list produces "IN ()".
            if (!(Boolean) allW.value) {
                // Example: grants 3 and 5 append " AND (A.WAREH_ID IN (3,5))".
                BigDecimal[] idList = (BigDecimal[]) warehList.value;

                boundBuf1.append(" AND (A.WAREH_ID IN (");
                for (int i = 0; i < idList.length; i++) {
                    if (i > 0) {
                        boundBuf1.append(",");
                    }
                    boundBuf1.append(idList[i]);
                }
                boundBuf1.append("))");
            }

            // Closes the first branch. The hierarchy branch below is ORed with it, so a warehouse
            // it admits need not be in the grant list itself; its ancestor must be.
            boundBuf1.append(")");
            // Bit 2 also admits warehouses below an allowed unit in the unit hierarchy. A
            // descendant's HIERARCHY path starts with the ancestor's path plus its id and "|".
            if ((scope & 2) != 0) {
                // Z1 is the warehouse's entry and Z2 an ancestor's entry in the same hierarchy.
                boundBuf1
                        .append(" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.WAREH_ID AND ");
                if (!(Boolean) allW.value) {
                    BigDecimal[] idList = (BigDecimal[]) warehList.value;

                    boundBuf1.append("Z2.UNIT_ID IN (");
                    for (int i = 0; i < idList.length; i++) {
                        if (i > 0) {
                            boundBuf1.append(",");
                        }
                        boundBuf1.append(idList[i]);
                    }
                    // Without full access the ancestor must be a granted unit that is the owner or
                    // lies under the owner, which is checked by "|id|" in its path.
                    boundBuf1
                            .append((")")
                                    + " AND ($POS$(Z2.HIERARCHY, '|" + ownerId
                                    + "|" + "') > 0 OR Z2.UNIT_ID = " + ownerId
                                    + ')');
                } else {
                    // With full access, the ancestor must be the owner itself.
                    boundBuf1.append("Z2.UNIT_ID = " + ownerId);
                }
                // Example: an ancestor with path |1| and id 4 matches every warehouse whose path
                // begins with |1|4|.
                boundBuf1
                        .append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%'"
                                + ')');
            }
            // Closes the outermost parenthesis, so the brand filter below is ANDed with the whole
            // scope expression.
            boundBuf1.append(')');

            VariantHolder brands = new VariantHolder();

            // listValidated gets the same allW holder. The brand list is only read without full
            // access.
            if (!WaiterFactory.getWaiter(UserBrandHome.class)
                    .listValidated(null, allW, brands, error)) {
                throw new Exception(error.value);
            }

            // Without full access, products with no brand always stay visible. Others must be
            // among the user's validated brands, and an empty brand list leaves only brandless
            // products.
            if (!(Boolean) allW.value) {
                String[] brandList = (String[]) brands.value;

                // boundBuf1 already holds the scope expression at this point, so " AND " is always
                // added.
                if (boundBuf1.length() > 0) {
                    boundBuf1.append(" AND ");
                }

                if (brandList.length > 0) {
                    boundBuf1.append("(F.BRAND_ID IS NULL OR F.BRAND_ID IN (");
                    for (int i = 0; i < brandList.length; i++) {
                        if (i > 0) {
                            boundBuf1.append(",");
                        }
                        // Brand ids are written as SQL string literals with each single quote
                        // doubled. Example: A'B becomes 'A''B'.
                        boundBuf1.append("'" + brandList[i].replace("'", "''") + "'");
                    }
                    boundBuf1.append("))");
                } else {
                    boundBuf1.append("(F.BRAND_ID IS NULL)");
                }
            }

            // One statement composes and runs every query here. In assorted mode its SQL is taken
            // twice with getSql before the final compose.
            NamedStatement nStmt = new NamedStatement(
                    TxUnit.getConnection());
            // STOCK_QUERY_PROPERTY_FIELDS is a ";"-separated list of "key=value" pairs. Only the
            // PROD_CLS entry is used, and if it occurs more than once the last one wins.
            String[] prodClsFields = WaiterFactory
                    .getWaiter(SysParameterHome.class)
                    .getValue("STOCK_QUERY_PROPERTY_FIELDS").split(";");
            // _prodCls stays empty when the parameter has no PROD_CLS entry.
            String _prodCls = "";
            // The base product class select list; the extender may add configured columns to it.
            String _fields = "A.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.PROD_CAT_ID, F.SPEC_GRP_ID, F.BRAND_ID, F.YEAR_VAL, F.SEASON, A.COLOR_ID, A.EDITION, A.SAT_ID, E.SAT_NUM, A.EGN_STR";

            for (String fd : prodClsFields) {
                String[] tokens = fd.split("=");

                // Entries without "=" are ignored, and only the text between the first and second
                // "=" is kept. Example: PROD_CLS=x=y yields x.
                if (tokens.length >= 2) {
                    if (tokens[0].equalsIgnoreCase("PROD_CLS")) {
                        _prodCls = tokens[1];
                    }
                }
            }

            // Adds the configured extra product class columns, with alias F, to the select list
            // and the field map.
            String prodClsFlds = DocProductClassSQLExtender.extend(_prodCls, _fields,
                    "F", dbfMap);
            // fromTblExpr is the source of the outer query. It ends with the alias A that the
            // joins below refer to.
            String fromTblExpr = null;

            // Assorted mode builds a derived table "A" from three parts. The first is the stored
            // assortments. The second is each product's loose stock turned into a one-piece
            // assortment of its spec ("specId=1"). The third is minus the pieces already packed in
            // assortments, so packed pieces are not counted twice.
            if (assorted) {
                // In this mode filter must be a HashMap; only its "bound" and "filter" entries are
                // passed on to the inner queries.
                HashMap nFilter = (HashMap) filter;
                HashMap filter2;
                String expr;
                String expr2;

                // Only bound and filter are passed to the inner queries. Any other entry of the
                // caller's filter affects the outer query alone.
                filter2 = new HashMap();
                filter2.put("bound", nFilter.get("bound"));
                filter2.put("filter", nFilter.get("filter"));

                StringBuffer exprBuf = new StringBuffer();

                // expr2 opens the derived table with the stored WAREH_AST rows and has no WHERE;
                // the outer query applies the scope and filter to them. Its opening parenthesis is
                // closed at the end of fromTblExpr.
                exprBuf.append("(SELECT WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, SAT_ID, EGN_STR, UNIT_QTY, STK_ON_HAND, QTY_EXPD, QTY_IN_TRAN, QTY_BKD, QTY_CMTD, (STK_ON_HAND - QTY_CMTD) AS QTY_ACBL FROM WAREH_AST ");
                expr2 = exprBuf.toString();

                // Field map without the eigen and quantity fields
                HashMap astMap = (HashMap) dbfMap.clone();

                // Null entries keep filters on these fields out of the inner queries. There they
                // would apply to raw rows rather than to the summed result.
                astMap.put("EGN_STR", null);
                astMap.put("SAT_ID", null);
                astMap.put("SAT_NUM", null);
                astMap.put("UNIT_QTY", null);
                astMap.put("STK_ON_HAND", null);
                astMap.put("QTY_EXPD", null);
                astMap.put("QTY_IN_TRAN", null);
                astMap.put("QTY_BKD", null);
                astMap.put("QTY_CMTD", null);
                astMap.put("QTY_ACBL", null);

                // Same map with the product class, color and edition taken from the product
                HashMap prodMap = (HashMap) astMap.clone();

                // The loose-stock query gets class, colour and edition from PRODUCT (alias K),
                // because WAREH_STK only holds PROD_ID.
                prodMap.put("COLOR_ID", "K.COLOR_ID");
                prodMap.put("EDITION", "K.EDITION");
                prodMap.put("PROD_CLS_ID", "K.PROD_CLS_ID");

                // This is for un-packed products (non-EGNs)
                StringBuffer nBuf = new StringBuffer();

                // Loose stock becomes a one-piece assortment: SAT_ID is the unknown id, EGN_STR is
                // the spec id followed by "=1", and UNIT_QTY is 1.
                nBuf.append("SELECT A.WAREH_ID, K.PROD_CLS_ID, K.COLOR_ID, K.EDITION, ");
                nBuf.append(Global.UNKNOWN_ID);
                nBuf.append(" AS SAT_ID, ($NUMBERTOSTR$(K.SPEC_ID)");
                nBuf.append(" $+$ '=1') AS EGN_STR, 1 AS UNIT_QTY, ");
                nBuf.append("A.STK_ON_HAND, A.QTY_EXPD, ");
                nBuf.append("A.QTY_IN_TRAN, A.QTY_BKD, ");
                nBuf.append("A.QTY_CMTD, (A.STK_ON_HAND - A.QTY_CMTD) AS QTY_ACBL ");
                // The subquery repeats the outer joins, so the aliases Z, B, C, VE, D and F used
                // in boundBuf1 resolve inside it.
                nBuf.append("FROM (((((((WAREH_STK A INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) ");
                nBuf.append("INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) ");
                nBuf.append("INNER JOIN SYS_UNIT_OWNER C ON (Z.OWNER_ID = C.OWNER_ID AND Z.WAREH_ID = C.UNIT_ID)) ");
                nBuf.append("INNER JOIN SYS_UNIT VE ON (C.OWNER_ID = VE.UNIT_ID)) ");
                nBuf.append("LEFT OUTER JOIN SYS_UNIT D ON (C.OWNER_ID = D.UNIT_ID)) ");
                nBuf.append("INNER JOIN PRODUCT K ON (A.PROD_ID = K.PROD_ID)) ");
                nBuf.append("INNER JOIN PROD_CLS F ON (K.PROD_CLS_ID = F.PROD_CLS_ID)) ");

                // Skips product rows whose every quantity is zero.
                ProvideHelper.composeSql(nStmt,
                        nBuf.toString(),
                        boundBuf1.toString()
                                + " AND (A.STK_ON_HAND <> 0 OR A.QTY_EXPD <> 0 OR A.QTY_IN_TRAN <> 0 "
                                + " OR A.QTY_BKD <> 0 OR A.QTY_CMTD <> 0 OR A.STK_ON_HAND - A.QTY_CMTD <> 0)",
                        "",
                        "",
                        null,
                        filter2,
                        prodMap);
                // getSql returns the composed text so it can be embedded. The same statement is
                // composed again for the packed part.
                expr = nStmt.getSql();

                // This is for packed products (EGNs)
                nBuf = new StringBuffer();

                // Each packed assortment is split per spec line into the same one-piece key the
                // loose part uses, so the two parts meet in one group.
                nBuf.append("SELECT A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, ");
                nBuf.append(Global.UNKNOWN_ID);
                nBuf.append(" AS SAT_ID, ($NUMBERTOSTR$(A1.SPEC_ID)");
                nBuf.append(" $+$ '=1') AS EGN_STR, 1 AS UNIT_QTY, ");
                // Subtracts each packed assortment's content per spec. Example: 2 packs each
                // holding 3 of a spec give -6 for that spec.
                nBuf
                        .append("(0 - A.STK_ON_HAND * A1.QTY) AS STK_ON_HAND, (0 - A.QTY_EXPD * A1.QTY) AS QTY_EXPD, ");
                nBuf
                        .append("(0 - A.QTY_IN_TRAN * A1.QTY) AS QTY_IN_TRAN, (0 - A.QTY_BKD * A1.QTY) AS QTY_BKD, ");
                nBuf
                        .append("(0 - A.QTY_CMTD * A1.QTY) AS QTY_CMTD, ");
                nBuf
                        .append("(0 - (A.STK_ON_HAND - A.QTY_CMTD) * A1.QTY) AS QTY_ACBL ");
                // A1 is the assortment's spec table. An assortment with no EGN_TBL_DTL lines adds
                // nothing here.
                nBuf.append("FROM (((((((WAREH_AST A INNER JOIN EGN_TBL_DTL A1 ON (A.EGN_STR = A1.EGN_STR)) ");
                nBuf.append("INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) ");
                nBuf.append("INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) ");
                nBuf.append("INNER JOIN SYS_UNIT_OWNER C ON (Z.OWNER_ID = C.OWNER_ID AND Z.WAREH_ID = C.UNIT_ID)) ");
                nBuf.append("INNER JOIN SYS_UNIT VE ON (C.OWNER_ID = VE.UNIT_ID)) ");
                nBuf.append("LEFT OUTER JOIN SYS_UNIT D ON (C.OWNER_ID = D.UNIT_ID)) ");
                nBuf.append("INNER JOIN PROD_CLS F ON (A.PROD_CLS_ID = F.PROD_CLS_ID)) ");

                // A1.QTY <> 0 drops spec lines that would only add zeros.
                ProvideHelper.composeSql(nStmt,
                        nBuf.toString(),
                        boundBuf1.toString()
                                + " AND A1.QTY <> 0 AND (A.STK_ON_HAND <> 0 OR A.QTY_EXPD <> 0 OR A.QTY_IN_TRAN <> 0 "
                                + " OR A.QTY_BKD <> 0 OR A.QTY_CMTD <> 0 OR A.STK_ON_HAND - A.QTY_CMTD <> 0)",
                        "",
                        "",
                        null,
                        filter2,
                        astMap);

                // Make the sub-query
                expr = expr + " UNION ALL " + nStmt.getSql();

                // Sums the loose and packed parts per warehouse, class, colour, edition, set and
                // eigen string. Example: 10 pieces in WAREH_STK minus 6 packed shows 4 loose.
                // HAVING drops groups that net to zero.
                fromTblExpr = expr2
                        + " UNION ALL SELECT A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SAT_ID, A.EGN_STR, A.UNIT_QTY, SUM(A.STK_ON_HAND) AS STK_ON_HAND, SUM(A.QTY_EXPD) AS QTY_EXPD, SUM(A.QTY_IN_TRAN) AS QTY_IN_TRAN, SUM(A.QTY_BKD) AS QTY_BKD, SUM(A.QTY_CMTD) AS QTY_CMTD, SUM(A.STK_ON_HAND - A.QTY_CMTD) AS QTY_ACBL FROM ("
                        + expr
                        + ") A "
                        + "GROUP BY A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SAT_ID, A.EGN_STR, A.UNIT_QTY "
                        + "HAVING (SUM(A.STK_ON_HAND) <> 0 OR SUM(A.QTY_EXPD) <> 0 OR SUM(A.QTY_IN_TRAN) <> 0 "
                        + "OR SUM(A.QTY_BKD) <> 0 OR SUM(A.QTY_CMTD) <> 0 OR SUM(A.STK_ON_HAND - A.QTY_CMTD) <> 0)) A ";
            } else {
                // Without assorted, the outer query reads WAREH_AST directly, so only stored
                // assortments are listed.
                fromTblExpr = "WAREH_AST A ";
            }

            StringBuffer resultBuf = new StringBuffer();

            resultBuf.append("SELECT D.UNIT_CODE AS UNIT_CODE, D.UNIT_NAME AS UNIT_NAME, A.WAREH_ID, ");
            resultBuf.append("C.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME, ");
            // The comma after the product class list is added only when that list is not empty.
            resultBuf.append(prodClsFlds + ((prodClsFlds.length() == 0) ? "" : ",")
                    + "G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, "
                    + " A.UNIT_QTY,");
            resultBuf
                    .append("A.STK_ON_HAND, A.QTY_EXPD, A.QTY_IN_TRAN, A.QTY_BKD, A.QTY_CMTD, (A.STK_ON_HAND - A.QTY_CMTD) AS QTY_ACBL");
            // Eight opening parentheses, one for each of the eight joins that follow.
            resultBuf.append(" FROM ((((((((" + fromTblExpr);
            resultBuf.append("INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) ");
            resultBuf
                    .append("INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) ");
            resultBuf
                    .append("INNER JOIN SYS_UNIT_OWNER C ON (Z.OWNER_ID = C.OWNER_ID AND Z.WAREH_ID = C.UNIT_ID)) ");
            resultBuf.append("INNER JOIN SYS_UNIT VE ON (C.OWNER_ID = VE.UNIT_ID)) ");
            resultBuf
                    .append("LEFT OUTER JOIN SYS_UNIT D ON (C.OWNER_ID = D.UNIT_ID)) ");
            // The left join keeps rows whose SAT_ID has no SAT entry; SAT_NUM is then null.
            resultBuf.append("LEFT OUTER JOIN SAT E ON (A.SAT_ID = E.SAT_ID)) ");
            resultBuf
                    .append("INNER JOIN PROD_CLS F ON (A.PROD_CLS_ID = F.PROD_CLS_ID)) ");
            // Joins the unit encoded after '@' in the eigen string, when there is one, to show the
            // bound unit's code and name.
            resultBuf.append("LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) ");

            // The fixed ordering is unit code, warehouse number, class code, colour, edition and
            // eigen string.
            ProvideHelper.composeSql(nStmt,
                    resultBuf.toString(),
                    boundBuf1.toString(),
                    "",
                    "",
                    "D.UNIT_CODE, C.UNIT_NUM, F.PROD_CLS_CODE, A.COLOR_ID, A.EDITION, A.EGN_STR",
                    filter,
                    dbfMap);

            // The rows are loaded into the caller's RecordSet.
            RecordSetHelper.loadFromResultSet(nStmt.executeQuery(), src);
            nStmt.close();
        } catch (Exception exp) {
            // Any failure, a refused right included, is written into error and reported as false.
            // Nothing is marked for rollback, since this method writes nothing.
            ExceptionFormat.format(exp, error);

            return false;
        }

        return true;
    }

    /**
     * Same as list without merging loose product stock.
     */
    public boolean list(int scope, Object filter,
            VariantHolder<Object> reply, VariantHolder<String> error) {
        // Only the assorted branch casts filter to HashMap, so this overload accepts any filter
        // object the composer takes.
        return list(scope, filter, false, reply, error);
    }

    /**
     * Lists pending document quantities for one assortment key. With assorted true, loose product
     * pending (WAREH_STK_PG) is merged in as one-piece assortments, minus the pieces tied up in
     * pending assortments. Only positive totals are returned.
     */
    public boolean listPending(BigDecimal warehId,
            BigDecimal prodClsId, BigDecimal colorId, String edition,
            String eigenStr, boolean assorted, VariantHolder<Object> reply,
            VariantHolder<String> error) {
        try {
            // The caller supplies the RecordSet to fill in reply.value.
            RecordSet src = (RecordSet) reply.value;
            NamedStatement nStmt = new NamedStatement(TxUnit.getConnection());
            StringBuffer stmtBuf = new StringBuffer();
            String fromSql;

            if (assorted) {
                // Loose pending is summed per document and product key and turned into the
                // one-piece assortment form used by list.
                stmtBuf.append("(SELECT A.WAREH_ID, D.PROD_CLS_ID, D.COLOR_ID, D.EDITION, A.STK_TYPE, A.DOC_TYPE, A.DOC_UNIT_ID, A.DOC_NUM, ");
                stmtBuf.append(Global.UNKNOWN_ID + " AS SAT_ID, ($NUMBERTOSTR$(D.SPEC_ID) $+$ '=1') AS EGN_STR, 1 AS UNIT_QTY, SUM(A.QTY) AS QTY, A.EST_DATE ");
                stmtBuf.append("FROM (WAREH_STK_PG A INNER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID)) ");
                stmtBuf.append("GROUP BY A.WAREH_ID, D.PROD_CLS_ID, D.COLOR_ID, D.EDITION, A.STK_TYPE, A.DOC_TYPE, A.DOC_UNIT_ID, ");
                stmtBuf.append("A.DOC_NUM, ($NUMBERTOSTR$(D.SPEC_ID) $+$ '=1'), A.EST_DATE ");
                stmtBuf.append(" UNION ALL ");
                // The packed part splits each pending assortment per spec line into the same
                // one-piece key, with a negative quantity.
                stmtBuf.append("SELECT A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.STK_TYPE, A.DOC_TYPE, A.DOC_UNIT_ID, A.DOC_NUM, ");
                // Pending packed quantities are subtracted per spec, mirroring the subtraction in
                // list.
                stmtBuf.append(Global.UNKNOWN_ID + " AS SAT_ID, ($NUMBERTOSTR$(Z.SPEC_ID) $+$ '=1') AS EGN_STR, 1 AS UNIT_QTY, SUM(0 - A.QTY * Z.QTY) AS QTY, A.EST_DATE ");
                stmtBuf.append("FROM (WAREH_AST_PG A INNER JOIN EGN_TBL_DTL Z ON (A.EGN_STR = Z.EGN_STR)) ");
                stmtBuf.append("GROUP BY A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.STK_TYPE, A.DOC_TYPE, A.DOC_UNIT_ID, ");
                stmtBuf.append("A.DOC_NUM, ($NUMBERTOSTR$(Z.SPEC_ID) $+$ '=1'), A.EST_DATE) A ");
                // fromSql is a derived table that is already aliased A.
                fromSql = stmtBuf.toString();

                stmtBuf = new StringBuffer();

                stmtBuf.append("SELECT A.STK_TYPE, A.DOC_TYPE, A.DOC_UNIT_ID, B.UNIT_CODE AS DOC_UNIT_CODE, B.UNIT_NAME AS DOC_UNIT_NAME, ");
                // SUM(A.QTY) nets the loose and packed parts. Example: 10 pending pieces with 4 of
                // them in pending packs gives 6.
                stmtBuf.append("A.DOC_NUM, A.SAT_ID, C.SAT_NUM, A.EGN_STR, A.UNIT_QTY, SUM(A.QTY) AS QTY, A.EST_DATE FROM ((");
                stmtBuf.append(fromSql);
                stmtBuf.append("INNER JOIN SYS_UNIT B ON (A.DOC_UNIT_ID = B.UNIT_ID)) ");
                stmtBuf.append("LEFT OUTER JOIN SAT C ON (A.SAT_ID = C.SAT_ID)) ");
                // In assorted mode the derived table holds only one-piece keys, so an eigen string
                // that is not in that form matches no row.
                stmtBuf.append("WHERE A.WAREH_ID = :WAREH_ID AND A.PROD_CLS_ID = :PROD_CLS_ID AND ");
                stmtBuf.append("A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND A.EGN_STR = :EGN_STR ");
                stmtBuf.append("GROUP BY A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.STK_TYPE, A.DOC_TYPE, A.DOC_UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, ");
                stmtBuf.append("A.DOC_NUM, A.SAT_ID, C.SAT_NUM, A.EGN_STR, A.UNIT_QTY, A.EST_DATE ");
                // Groups that net to zero or below are hidden.
                stmtBuf.append("HAVING SUM(A.QTY) > 0 ");
                stmtBuf.append("ORDER BY A.STK_TYPE, A.DOC_TYPE, A.DOC_UNIT_ID, A.DOC_NUM ");
            } else {
                // The plain query lists the stored WAREH_AST_PG rows as they are, without summing
                // or a positive-only filter.
                stmtBuf.append("SELECT A.STK_TYPE, A.DOC_TYPE, A.DOC_UNIT_ID, B.UNIT_CODE AS DOC_UNIT_CODE, B.UNIT_NAME AS DOC_UNIT_NAME, ");
                stmtBuf.append("A.DOC_NUM, A.SAT_ID, C.SAT_NUM, A.UNIT_QTY, A.QTY, A.EST_DATE FROM ((");
                stmtBuf.append("WAREH_AST_PG A INNER JOIN SYS_UNIT B ON (A.DOC_UNIT_ID = B.UNIT_ID)) ");
                stmtBuf.append("LEFT OUTER JOIN SAT C ON (A.SAT_ID = C.SAT_ID)) ");
                stmtBuf.append("WHERE A.WAREH_ID = :WAREH_ID AND A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND A.EGN_STR = :EGN_STR ");
                stmtBuf.append("ORDER BY A.STK_TYPE, A.DOC_TYPE, A.DOC_UNIT_ID, A.DOC_NUM");
            }

            nStmt.prepare(stmtBuf.toString());
            // Both modes use the same five parameters.
            nStmt.setBigDecimal("WAREH_ID", warehId);
            nStmt.setBigDecimal("PROD_CLS_ID", prodClsId);
            nStmt.setBigDecimal("COLOR_ID", colorId);
            nStmt.setString("EDITION", edition);
            nStmt.setString("EGN_STR", eigenStr);
            RecordSetHelper.loadFromResultSet(nStmt.executeQuery(), src);
            nStmt.close();
        } catch (Exception exp) {
            // Failures are written into error. Nothing is written to the database here.
            ExceptionFormat.format(exp, error);

            return false;
        }

        return true;
    }

    /**
     * Same as listPending without merging product-level pending.
     */
    public boolean listPending(BigDecimal warehId,
            BigDecimal prodClsId, BigDecimal colorId, String edition,
            String eigenStr, VariantHolder<Object> reply, VariantHolder<String> error) {
        return listPending(warehId, prodClsId, colorId, edition, eigenStr,
                false, reply, error);
    }

    /**
     * Location form of list, over LOC_AST and LOC_STK, with the same scope, grant and brand rules.
     * LOCATION_AST_VIEW is the checked right, and LOC_ID is part of every key.
     */
    public boolean listLocation(int scope, Object filter,
            boolean assorted,
            VariantHolder<Object> reply, VariantHolder<String> error) {
        try {
            // Holders for full access and the granted warehouse ids, as in list.
            VariantHolder allW = new VariantHolder();
            VariantHolder warehList = new VariantHolder();

            // LOCATION_AST_VIEW takes the place of WAREHOUSE_AST_VIEW as the right being examined.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class)
                    .examine(null, "LOCATION_AST_VIEW", allW, warehList, error)) {
                throw new Exception(error.value);
            }

            // The caller supplies the RecordSet to fill in reply.value.
            RecordSet src = (RecordSet) reply.value;
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");
            // The scope, grant and hierarchy branches below build the same text as in list.
            StringBuffer boundBuf1 = new StringBuffer();

            // Same scope expression as list: an always-false seed that each scope bit widens with
            // OR.
            boundBuf1.append("(((1 = 2");
            if (((scope & 1) != 0)
                    || (((scope & 2) != 0) && !(Boolean) allW.value)) {
                boundBuf1.append(" OR (Z.OWNER_ID = " + ownerId + ")");
            }
            if ((scope & 4) != 0) {
                boundBuf1
                        .append(" OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE WAREH_ID = A.WAREH_ID AND PTNR_ID = "
                                + ownerId + ")");
            }
            if ((scope & 8) != 0) {
                boundBuf1.append(" OR (Z.FSCL_UNIT_ID = " + ownerId + ")");
            }
            boundBuf1.append(")");
            if (!(Boolean) allW.value) {
                BigDecimal[] idList = (BigDecimal[]) warehList.value;

                boundBuf1.append(" AND (A.WAREH_ID IN (");
                for (int i = 0; i < idList.length; i++) {
                    if (i > 0) {
                        boundBuf1.append(",");
                    }
                    boundBuf1.append(idList[i]);
                }
                boundBuf1.append("))");
            }
            boundBuf1.append(")");
            if ((scope & 2) != 0) {
                boundBuf1
                        .append(" OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 WHERE Z1.UNIT_HIER_ID = Z2.UNIT_HIER_ID AND Z1.UNIT_ID = A.WAREH_ID AND ");
                if (!(Boolean) allW.value) {
                    BigDecimal[] idList = (BigDecimal[]) warehList.value;

                    boundBuf1.append("Z2.UNIT_ID IN (");
                    for (int i = 0; i < idList.length; i++) {
                        if (i > 0) {
                            boundBuf1.append(",");
                        }
                        boundBuf1.append(idList[i]);
                    }
                    boundBuf1
                            .append((")")
                                    + " AND ($POS$(Z2.HIERARCHY, '|" + ownerId
                                    + "|" + "') > 0 OR Z2.UNIT_ID = " + ownerId
                                    + ')');
                } else {
                    boundBuf1.append("Z2.UNIT_ID = " + ownerId);
                }
                boundBuf1
                        .append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$(Z2.UNIT_ID) $+$ '|%'"
                                + ')');
            }
            boundBuf1.append(')');

            VariantHolder brands = new VariantHolder();

            if (!WaiterFactory.getWaiter(UserBrandHome.class)
                    .listValidated(null, allW, brands, error)) {
                throw new Exception(error.value);
            }

            // The brand rule matches list: brandless products stay visible, and others need a
            // validated brand.
            if (!(Boolean) allW.value) {
                String[] brandList = (String[]) brands.value;

                if (boundBuf1.length() > 0) {
                    boundBuf1.append(" AND ");
                }

                if (brandList.length > 0) {
                    boundBuf1.append("(F.BRAND_ID IS NULL OR F.BRAND_ID IN (");
                    for (int i = 0; i < brandList.length; i++) {
                        if (i > 0) {
                            boundBuf1.append(",");
                        }
                        boundBuf1.append("'" + brandList[i].replace("'", "''") + "'");
                    }
                    boundBuf1.append("))");
                } else {
                    boundBuf1.append("(F.BRAND_ID IS NULL)");
                }
            }

            // The location field map has no in-transit, booked or available columns. LOC_ID,
            // LOC_NUM and LOC_NAME come from WAREH_LOC as G, so the unit bound in the eigen string
            // uses H.
            HashMap dbfMap = new HashMap();
            String _fields;
            String fromTblSql;

            dbfMap.put("UNIT_CODE", "D.UNIT_CODE");
            dbfMap.put("UNIT_NAME", "D.UNIT_NAME");
            dbfMap.put("WAREH_ID", "A.WAREH_ID");
            dbfMap.put("WAREH_NUM", "C.UNIT_NUM");
            dbfMap.put("WAREH_NAME", "B.UNIT_NAME");
            dbfMap.put("VENDEE_CODE", "VE.UNIT_CODE");
            dbfMap.put("PROD_CLS_ID", "A.PROD_CLS_ID");
            dbfMap.put("PROD_CLS_CODE", "F.PROD_CLS_CODE");
            dbfMap.put("BXI_UNIT_CODE", "H.UNIT_CODE");
            dbfMap.put("BXI_UNIT_NAME", "H.UNIT_NAME");
            dbfMap.put("PROD_NAME", "F.PROD_NAME");
            dbfMap.put("PROD_CAT_ID", "F.PROD_CAT_ID");
            dbfMap.put("SPEC_GRP_ID", "F.SPEC_GRP_ID");
            dbfMap.put("BRAND_ID", "F.BRAND_ID");
            dbfMap.put("COLOR_ID", "A.COLOR_ID");
            dbfMap.put("EDITION", "A.EDITION");
            dbfMap.put("SAT_ID", "A.SAT_ID");
            dbfMap.put("SAT_NUM", "E.SAT_NUM");
            dbfMap.put("EGN_STR", "A.EGN_STR");
            dbfMap.put("LOC_ID", "A.LOC_ID");
            dbfMap.put("LOC_NUM", "G.LOC_NUM");
            dbfMap.put("LOC_NAME", "G.LOC_NAME");
            dbfMap.put("UNIT_QTY", "A.UNIT_QTY");
            dbfMap.put("STK_ON_HAND", "A.STK_ON_HAND");
            dbfMap.put("QTY_EXPD", "A.QTY_EXPD");
            dbfMap.put("QTY_CMTD", "A.QTY_CMTD");

            NamedStatement nStmt = new NamedStatement(
                    TxUnit.getConnection());
            // Same STOCK_QUERY_PROPERTY_FIELDS parsing as in list; the last PROD_CLS entry wins.
            String[] prodClsFields = WaiterFactory
                    .getWaiter(SysParameterHome.class)
                    .getValue("STOCK_QUERY_PROPERTY_FIELDS").split(";");
            String _prodCls = "";

            _fields = "A.PROD_CLS_ID, F.PROD_CLS_CODE, F.PROD_NAME, F.PROD_CAT_ID, F.SPEC_GRP_ID, F.BRAND_ID, F.YEAR_VAL, F.SEASON, A.COLOR_ID, A.EDITION, A.SAT_ID, E.SAT_NUM, A.EGN_STR";

            for (String fd : prodClsFields) {
                String[] tokens = fd.split("=");

                if (tokens.length >= 2) {
                    if (tokens[0].equalsIgnoreCase("PROD_CLS")) {
                        _prodCls = tokens[1];
                    }
                }
            }

            // _fields is replaced by the extended select list.
            _fields = DocProductClassSQLExtender.extend(_prodCls, _fields, "F",
                    dbfMap);

            // Same three-part merge as list, per location: stored assortments, plus loose product
            // stock, minus packed pieces.
            if (assorted) {
                // In this mode filter must be a HashMap; only its bound and filter entries reach
                // the inner queries.
                HashMap nFilter = (HashMap) filter;
                HashMap filter2;
                String expr;
                String expr2;

                filter2 = new HashMap();
                filter2.put("bound", nFilter.get("bound"));
                filter2.put("filter", nFilter.get("filter"));

                // Field map without the eigen and quantity fields
                HashMap astMap = (HashMap) dbfMap.clone();

                // Null entries keep filters on these fields out of the inner queries, where they
                // would act on raw rows rather than on the summed result.
                astMap.put("EGN_STR", null);
                astMap.put("SAT_ID", null);
                astMap.put("SAT_NUM", null);
                astMap.put("UNIT_QTY", null);
                astMap.put("STK_ON_HAND", null);
                astMap.put("QTY_EXPD", null);
                astMap.put("QTY_CMTD", null);

                // Same map with the product class, color and edition taken from the product
                HashMap prodMap = (HashMap) astMap.clone();

                // The loose-stock query takes class, colour and edition from PRODUCT as K, because
                // LOC_STK only holds PROD_ID.
                prodMap.put("COLOR_ID", "K.COLOR_ID");
                prodMap.put("EDITION", "K.EDITION");
                prodMap.put("PROD_CLS_ID", "K.PROD_CLS_ID");

                StringBuffer exprBuf = new StringBuffer();

                // expr2 opens the derived table with the stored LOC_AST rows and has no WHERE. Its
                // parenthesis is closed at the end of fromTblSql.
                exprBuf.append("(SELECT WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, SAT_ID, EGN_STR, UNIT_QTY, LOC_ID, STK_ON_HAND, QTY_EXPD, QTY_CMTD FROM LOC_AST ");
                expr2 = exprBuf.toString();

                // This is for un-packed products (non-EGNs)
                StringBuffer nBuf = new StringBuffer();

                // Loose location stock becomes a one-piece assortment at its location, with the
                // unknown set id and UNIT_QTY 1.
                nBuf.append("SELECT A.WAREH_ID, K.PROD_CLS_ID, K.COLOR_ID, K.EDITION, ");
                nBuf.append(Global.UNKNOWN_ID);
                nBuf.append(" AS SAT_ID, ($NUMBERTOSTR$(K.SPEC_ID)");
                nBuf.append(" $+$ '=1') AS EGN_STR, 1 AS UNIT_QTY, A.LOC_ID, ");
                nBuf
                        .append("A.STK_ON_HAND, A.QTY_EXPD, A.QTY_CMTD ");
                nBuf.append("FROM ((((((((LOC_STK A INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) ");
                nBuf.append("INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) ");
                nBuf.append("INNER JOIN SYS_UNIT_OWNER C ON (Z.OWNER_ID = C.OWNER_ID AND Z.WAREH_ID = C.UNIT_ID)) ");
                nBuf.append("INNER JOIN SYS_UNIT VE ON (C.OWNER_ID = VE.UNIT_ID)) ");
                nBuf.append("LEFT OUTER JOIN SYS_UNIT D ON (C.OWNER_ID = D.UNIT_ID)) ");
                nBuf.append("INNER JOIN PRODUCT K ON (A.PROD_ID = K.PROD_ID)) ");
                nBuf.append("INNER JOIN PROD_CLS F ON (K.PROD_CLS_ID = F.PROD_CLS_ID)) ");
                // The inner join on WAREH_LOC keeps only loose stock at locations present there.
                nBuf.append("INNER JOIN WAREH_LOC G ON (A.LOC_ID = G.LOC_ID)) ");

                // Rows with all three quantities at zero are left out.
                ProvideHelper.composeSql(
                        nStmt,
                        nBuf.toString(),
                        boundBuf1.toString()
                                + " AND (A.STK_ON_HAND <> 0 OR A.QTY_EXPD <> 0 OR A.QTY_CMTD <> 0)",
                        "",
                        "",
                        null,
                        filter2,
                        prodMap);
                expr = nStmt.getSql();

                // This is for packed products (EGNs)
                nBuf = new StringBuffer();

                // Packed location assortments are split per spec line and negated, so packed
                // pieces are not counted twice.
                nBuf.append("SELECT A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, ");
                nBuf.append(Global.UNKNOWN_ID);
                nBuf.append(" AS SAT_ID, ($NUMBERTOSTR$(A1.SPEC_ID)");
                nBuf.append(" $+$ '=1') AS EGN_STR, 1 AS UNIT_QTY, A.LOC_ID, ");
                nBuf
                        .append("(0 - A.STK_ON_HAND * A1.QTY) AS STK_ON_HAND, (0 - A.QTY_EXPD * A1.QTY) AS QTY_EXPD, ");
                nBuf
                        .append("(0 - A.QTY_CMTD * A1.QTY) AS QTY_CMTD ");
                nBuf.append("FROM ((((((((LOC_AST A INNER JOIN EGN_TBL_DTL A1 ON (A.EGN_STR = A1.EGN_STR)) ");
                nBuf.append("INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) ");
                nBuf.append("INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) ");
                nBuf.append("INNER JOIN SYS_UNIT_OWNER C ON (Z.OWNER_ID = C.OWNER_ID AND Z.WAREH_ID = C.UNIT_ID)) ");
                nBuf.append("INNER JOIN SYS_UNIT VE ON (C.OWNER_ID = VE.UNIT_ID)) ");
                nBuf.append("LEFT OUTER JOIN SYS_UNIT D ON (C.OWNER_ID = D.UNIT_ID)) ");
                nBuf.append("INNER JOIN PROD_CLS F ON (A.PROD_CLS_ID = F.PROD_CLS_ID)) ");
                nBuf.append("INNER JOIN WAREH_LOC G ON (A.LOC_ID = G.LOC_ID)) ");

                // A1.QTY <> 0 drops spec lines that would only add zeros.
                ProvideHelper.composeSql(
                        nStmt,
                        nBuf.toString(),
                        boundBuf1.toString()
                                + " AND A1.QTY <> 0 AND (A.STK_ON_HAND <> 0 OR A.QTY_EXPD <> 0 OR A.QTY_CMTD <> 0)",
                        "",
                        "",
                        null,
                        filter2,
                        astMap);

                // Make the sub-query
                expr = expr + " UNION ALL " + nStmt.getSql();

                // Sums per location and keeps only groups with a non-zero total.
                fromTblSql = expr2
                        + " UNION ALL SELECT A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SAT_ID, A.EGN_STR, A.UNIT_QTY, A.LOC_ID, SUM(A.STK_ON_HAND) AS STK_ON_HAND, SUM(A.QTY_EXPD) AS QTY_EXPD, SUM(A.QTY_CMTD) AS QTY_CMTD FROM ("
                        + expr
                        + ") A "
                        + "GROUP BY A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.SAT_ID, A.EGN_STR, A.UNIT_QTY, A.LOC_ID "
                        + "HAVING (SUM(A.STK_ON_HAND) <> 0 OR SUM(A.QTY_EXPD) <> 0 OR SUM(A.QTY_CMTD) <> 0)) A ";
            } else {
                // Without assorted, only stored location assortments are listed.
                fromTblSql = "LOC_AST A ";
            }

            StringBuffer resultBuf = new StringBuffer();

            resultBuf.append("SELECT D.UNIT_CODE AS UNIT_CODE, D.UNIT_NAME AS UNIT_NAME, A.WAREH_ID, ");
            resultBuf.append("C.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME, ");
            // The comma after the product class list is added only when that list is not empty.
            resultBuf.append(_fields + ((_fields.length() == 0) ? "" : ",")
                    + "H.UNIT_CODE AS BXI_UNIT_CODE, H.UNIT_NAME AS BXI_UNIT_NAME, ");
            resultBuf
                    .append(" A.LOC_ID, G.LOC_NUM, G.LOC_NAME, A.UNIT_QTY, A.STK_ON_HAND, A.QTY_EXPD, A.QTY_CMTD ");
            // Nine opening parentheses, one for each of the nine joins that follow.
            resultBuf.append(" FROM (((((((((" + fromTblSql);
            resultBuf.append("INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)) ");
            resultBuf.append("INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) ");
            resultBuf.append("INNER JOIN SYS_UNIT_OWNER C ON (Z.OWNER_ID = C.OWNER_ID AND Z.WAREH_ID = C.UNIT_ID)) ");
            resultBuf.append("INNER JOIN SYS_UNIT VE ON (C.OWNER_ID = VE.UNIT_ID)) ");
            resultBuf.append("LEFT OUTER JOIN SYS_UNIT D ON (C.OWNER_ID = D.UNIT_ID)) ");
            resultBuf.append("LEFT OUTER JOIN SAT E ON (A.SAT_ID = E.SAT_ID)) ");
            resultBuf.append("INNER JOIN PROD_CLS F ON (A.PROD_CLS_ID = F.PROD_CLS_ID)) ");
            resultBuf.append("INNER JOIN WAREH_LOC G ON (A.LOC_ID = G.LOC_ID)) ");
            resultBuf.append("LEFT OUTER JOIN SYS_UNIT H ON (H.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) ");

            // The ordering adds the location number after the eigen string.
            ProvideHelper.composeSql(nStmt,
                    resultBuf.toString(),
                    boundBuf1.toString(),
                    "",
                    "",
                    "D.UNIT_CODE, C.UNIT_NUM, F.PROD_CLS_CODE, A.COLOR_ID, A.EDITION, A.EGN_STR, G.LOC_NUM",
                    filter,
                    dbfMap);

            RecordSetHelper.loadFromResultSet(nStmt.executeQuery(), src);
            nStmt.close();
        } catch (Exception exp) {
            // Failures are written into error and reported as false.
            ExceptionFormat.format(exp, error);

            return false;
        }

        return true;
    }

    /**
     * Same as listLocation without merging loose product stock.
     */
    public boolean listLocation(int scope, Object filter,
            VariantHolder<Object> reply, VariantHolder<String> error) {
        // Only the assorted branch casts filter to HashMap, so this overload accepts any filter
        // object the composer takes.
        return listLocation(scope, filter, false, reply, error);
    }

    /**
     * Location form of listPending. The LOC_ID parameter is required in both modes, and only
     * positive totals are returned.
     */
    public boolean listLocationPending(BigDecimal warehId,
            BigDecimal prodClsId, BigDecimal colorId, String edition,
            String eigenStr, BigDecimal locId, boolean assorted,
            VariantHolder<Object> reply, VariantHolder<String> error) {
        try {
            // The caller supplies the RecordSet to fill in reply.value.
            RecordSet src = (RecordSet) reply.value;
            NamedStatement nStmt = new NamedStatement(TxUnit.getConnection());
            StringBuffer stmtBuf = new StringBuffer();
            String fromSql;

            if (assorted) {
                // Loose location pending per document and location, turned into the one-piece
                // assortment form.
                stmtBuf.append("(SELECT A.WAREH_ID, D.PROD_CLS_ID, D.COLOR_ID, D.EDITION, A.STK_TYPE, A.DOC_TYPE, A.DOC_UNIT_ID, A.DOC_NUM, A.LOC_ID, ");
                stmtBuf.append(Global.UNKNOWN_ID + " AS SAT_ID, ($NUMBERTOSTR$(D.SPEC_ID) $+$ '=1') AS EGN_STR, 1 AS UNIT_QTY, SUM(A.QTY) AS QTY ");
                stmtBuf.append("FROM (LOC_STK_PG A INNER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID)) ");
                stmtBuf.append("GROUP BY A.WAREH_ID, D.PROD_CLS_ID, D.COLOR_ID, D.EDITION, A.STK_TYPE, A.DOC_TYPE, ");
                stmtBuf.append("A.DOC_UNIT_ID, A.DOC_NUM, A.LOC_ID, ($NUMBERTOSTR$(D.SPEC_ID) $+$ '=1') ");
                stmtBuf.append(" UNION ALL ");
                stmtBuf.append("SELECT A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.STK_TYPE, A.DOC_TYPE, A.DOC_UNIT_ID, A.DOC_NUM, A.LOC_ID, ");
                // Pending packs at the location are split per spec line and negated, so the pieces
                // inside them are not counted as loose.
                stmtBuf.append(Global.UNKNOWN_ID + " AS SAT_ID, ($NUMBERTOSTR$(Z.SPEC_ID) $+$ '=1') AS EGN_STR, 1 AS UNIT_QTY, SUM(0 - A.QTY * Z.QTY) AS QTY ");
                stmtBuf.append("FROM (LOC_AST_PG A INNER JOIN EGN_TBL_DTL Z ON (A.EGN_STR = Z.EGN_STR)) ");
                stmtBuf.append("GROUP BY A.WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.STK_TYPE, A.DOC_TYPE, ");
                stmtBuf.append("A.DOC_UNIT_ID, A.DOC_NUM, A.LOC_ID, ($NUMBERTOSTR$(Z.SPEC_ID) $+$ '=1'))");
                // fromSql has no alias yet; " A " is appended when it is placed into the outer
                // query.
                fromSql = stmtBuf.toString();
            } else {
                // Plain mode reads LOC_AST_PG directly, but its rows still go through the summing
                // and the positive-only filter below.
                fromSql = "LOC_AST_PG";
            }

            stmtBuf = new StringBuffer();
            stmtBuf.append("SELECT A.STK_TYPE, A.DOC_TYPE, A.DOC_UNIT_ID, B.UNIT_CODE AS DOC_UNIT_CODE, B.UNIT_NAME AS DOC_UNIT_NAME, ");
            stmtBuf.append("A.DOC_NUM, A.SAT_ID, C.SAT_NUM, A.UNIT_QTY, SUM(A.QTY) AS QTY FROM ((");
            stmtBuf.append(fromSql + " A ");
            stmtBuf.append("INNER JOIN SYS_UNIT B ON (A.DOC_UNIT_ID = B.UNIT_ID)) ");
            stmtBuf.append("LEFT OUTER JOIN SAT C ON (A.SAT_ID = C.SAT_ID)) ");
            stmtBuf.append("WHERE A.WAREH_ID = :WAREH_ID AND A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID ");
            stmtBuf.append("AND A.EDITION = :EDITION AND A.EGN_STR = :EGN_STR AND A.LOC_ID = :LOC_ID ");
            // LOC_ID is fixed by the WHERE, so it is not needed in the grouping. Each document and
            // set gives one row.
            stmtBuf.append("GROUP BY A.WAREH_ID, A.STK_TYPE, A.DOC_TYPE, A.DOC_UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.DOC_NUM, A.SAT_ID, C.SAT_NUM, A.UNIT_QTY ");
            stmtBuf.append("HAVING SUM(A.QTY) > 0 ");
            stmtBuf.append("ORDER BY A.STK_TYPE, A.DOC_TYPE, A.DOC_UNIT_ID, A.DOC_NUM ");

            nStmt.prepare(stmtBuf.toString());
            // Six parameters, LOC_ID included, in both modes.
            nStmt.setBigDecimal("WAREH_ID", warehId);
            nStmt.setBigDecimal("PROD_CLS_ID", prodClsId);
            nStmt.setBigDecimal("COLOR_ID", colorId);
            nStmt.setString("EDITION", edition);
            nStmt.setString("EGN_STR", eigenStr);
            nStmt.setBigDecimal("LOC_ID", locId);
            RecordSetHelper.loadFromResultSet(nStmt.executeQuery(), src);
            nStmt.close();
        } catch (Exception exp) {
            // Failures are written into error and reported as false.
            ExceptionFormat.format(exp, error);

            return false;
        }

        return true;
    }

    /**
     * Same as listLocationPending without merging product-level pending.
     */
    public boolean listLocationPending(BigDecimal warehId,
            BigDecimal prodClsId, BigDecimal colorId, String edition,
            String eigenStr, BigDecimal locId, VariantHolder<Object> reply,
            VariantHolder<String> error) {
        return listLocationPending(warehId, prodClsId, colorId, edition,
                eigenStr, locId, false, reply, error);
    }

    /**
     * Records a pending quantity (EP, IT, BK or CM) of a document in WAREH_AST and WAREH_AST_PG.
     * It does this for the given warehouse and, when it is a logical one, for its physical
     * warehouse too. Then it passes the expanded product rows to StockHome.registerPending.
     */
    public boolean registerPending(BigDecimal warehId,
            String stkType, String docType, BigDecimal docUnitId,
            String docNum, RecordSet assortedRS, boolean negative,
            VariantHolder<String> error) {
        try {
            // nInfoStmt is reused: first for the logical-to-physical lookup, then re-prepared with
            // the flag query for each warehouse.
            NamedStatement nInfoStmt = new NamedStatement(TxUnit.getConnection());
            String unbinding = WaiterFactory
                    .getWaiter(SysParameterHome.class)
                    .getValue("ASSORTED_STOCK_UNIT_UNBINDING").toUpperCase();
            boolean allUnbinding = unbinding.equalsIgnoreCase("A");
            boolean selUnbinding = unbinding.equalsIgnoreCase("S");
            EigenStringHome eigenStringHome = WaiterFactory
                    .getWaiter(EigenStringHome.class);
            BigDecimal phId = null;

            // A logical warehouse maps to at most one physical warehouse; only the first match is
            // used.
            nInfoStmt
                    .prepare("SELECT PHY_WAREH_ID FROM WAREH_CLU_DTL WHERE LGC_WAREH_ID = :LGC_WAREH_ID");
            // warehId is looked up as a logical warehouse.
            nInfoStmt.setBigDecimal("LGC_WAREH_ID", warehId);

            ResultSet nInfoRSet = nInfoStmt.executeQuery();

            if (nInfoRSet.next()) {
                phId = nInfoRSet.getBigDecimal("PHY_WAREH_ID");
            }

            // The statement stays open; it is re-prepared inside the loop and closed after it.
            nInfoRSet.close();

            // phId stays null when no mapping exists, and the loop below skips null ids.
            BigDecimal[] warehIdArray = new BigDecimal[] { warehId, phId };
            StringBuffer nUpdateSQL = new StringBuffer();
            // cqFld names the WAREH_AST column that this pending type moves.
            String cqFld = "";

            // Maps the pending type to the quantity column it moves. Any other type is rejected
            // before anything is written.
            if (stkType.equalsIgnoreCase("EP")) {
                cqFld = "QTY_EXPD";
            } else if (stkType.equalsIgnoreCase("IT")) {
                cqFld = "QTY_IN_TRAN";
            } else if (stkType.equalsIgnoreCase("BK")) {
                cqFld = "QTY_BKD";
            } else if (stkType.equalsIgnoreCase("CM")) {
                cqFld = "QTY_CMTD";
            } else {
                // An unknown type throws before any writing statement is prepared.
                throw new IllegalArgumentException();
            }

            nUpdateSQL.append("UPDATE WAREH_AST");
            // The column name is placed into the SQL text, and it is always one of the four fixed
            // names chosen above.
            nUpdateSQL.append(" SET " + cqFld + " = " + cqFld + " + " + ":QTY ");
            nUpdateSQL.append("WHERE WAREH_ID = :WAREH_ID AND PROD_CLS_ID = :PROD_CLS_ID ");
            nUpdateSQL.append("AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR");

            NamedStatement nUpdateStmt = new NamedStatement(
                    TxUnit.getConnection());

            // WAREH_ID is not bound here; it is bound for each warehouse inside the loop.
            nUpdateStmt.prepare(nUpdateSQL.toString());

            StringBuffer nInsertSQL = new StringBuffer();

            // A new row starts with STK_ON_HAND at zero. The VALUES tail below puts :QTY into the
            // column of the pending type.
            nInsertSQL
                    .append("INSERT INTO WAREH_AST (WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, STK_ON_HAND, QTY_EXPD, QTY_IN_TRAN, QTY_BKD, QTY_CMTD) VALUES (:WAREH_ID, :PROD_CLS_ID, :COLOR_ID, :EDITION, :EGN_STR, :SAT_ID, :UNIT_QTY, 0, ");
            // A new row puts the quantity into the column matching the pending type and zero into
            // the rest.
            if (stkType.equalsIgnoreCase("EP")) {
                nInsertSQL.append(":QTY, 0, 0, 0)");
            } else if (stkType.equalsIgnoreCase("IT")) {
                nInsertSQL.append("0, :QTY, 0, 0)");
            } else if (stkType.equalsIgnoreCase("BK")) {
                nInsertSQL.append("0, 0, :QTY, 0)");
            } else if (stkType.equalsIgnoreCase("CM")) {
                nInsertSQL.append("0, 0, 0, :QTY)");
            }

            NamedStatement nInsertStmt = new NamedStatement(
                    TxUnit.getConnection());

            nInsertStmt.prepare(nInsertSQL.toString());

            StringBuffer nDeleteSQL = new StringBuffer();

            // Removes the row once every quantity is zero, for example after a commitment is
            // released.
            nDeleteSQL.append("DELETE FROM WAREH_AST WHERE WAREH_ID = :WAREH_ID AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR AND STK_ON_HAND = 0 AND QTY_EXPD = 0 AND QTY_IN_TRAN = 0 AND QTY_BKD = 0 AND QTY_CMTD = 0");

            NamedStatement nDeleteStmt = new NamedStatement(
                    TxUnit.getConnection());

            nDeleteStmt.prepare(nDeleteSQL.toString());

            StringBuffer nSelectSQL = new StringBuffer();

            // Used only for the CM check, reading on-hand and committed after the update.
            nSelectSQL
                    .append("SELECT STK_ON_HAND, QTY_BKD, QTY_CMTD FROM WAREH_AST WHERE WAREH_ID = :WAREH_ID AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR");

            NamedStatement nSelectStmt = new NamedStatement(
                    TxUnit.getConnection());

            nSelectStmt.prepare(nSelectSQL.toString());

            StringBuffer uPreSQL = new StringBuffer();

            // Pending rows are keyed by assortment, pending type and document, so repeated calls
            // for the same document add up.
            uPreSQL.append("UPDATE WAREH_AST_PG SET QTY = QTY + :QTY WHERE WAREH_ID = :WAREH_ID AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR AND STK_TYPE = :STK_TYPE AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");

            NamedStatement uPreStmt = new NamedStatement(
                    TxUnit.getConnection());

            uPreStmt.prepare(uPreSQL.toString());
            // The type and document fields are bound once; the assortment key and the quantity are
            // rebound per record.
            uPreStmt.setString("STK_TYPE", stkType);
            uPreStmt.setString("DOC_TYPE", docType);
            uPreStmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
            uPreStmt.setString("DOC_NUM", docNum);

            StringBuffer iPreSQL = new StringBuffer();

            iPreSQL.append("INSERT INTO WAREH_AST_PG (WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, STK_TYPE, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, SAT_ID, UNIT_QTY, QTY) VALUES (:WAREH_ID, :PROD_CLS_ID, :COLOR_ID, :EDITION, :EGN_STR, :STK_TYPE, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :SAT_ID, :UNIT_QTY, :QTY)");

            NamedStatement iPreStmt = new NamedStatement(
                    TxUnit.getConnection());

            iPreStmt.prepare(iPreSQL.toString());
            iPreStmt.setString("STK_TYPE", stkType);
            iPreStmt.setString("DOC_TYPE", docType);
            iPreStmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
            iPreStmt.setString("DOC_NUM", docNum);

            StringBuffer dPreSQL = new StringBuffer();

            // The pending row disappears once its quantity returns to zero.
            dPreSQL.append("DELETE FROM WAREH_AST_PG WHERE WAREH_ID = :WAREH_ID AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR AND STK_TYPE = :STK_TYPE AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND QTY = 0");

            NamedStatement dPreStmt = new NamedStatement(
                    TxUnit.getConnection());

            dPreStmt.prepare(dPreSQL.toString());
            dPreStmt.setString("STK_TYPE", stkType);
            dPreStmt.setString("DOC_TYPE", docType);
            dPreStmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
            dPreStmt.setString("DOC_NUM", docNum);

            // The index visits records in key order, the same order for both warehouses.
            Index ix = new Index(new String[] { "PROD_CLS_ID", "COLOR_ID",
                    "EDITION", "EGN_STR" });

            // The index is built once and walked once per warehouse.
            ix.build(assortedRS);

            // Each warehouse (logical, then physical) gets the same postings. An error in the
            // first throws before the second is touched.
            for (BigDecimal warehIdItem : warehIdArray) {
                if (warehIdItem == null) {
                    continue;
                }

                // Re-prepared for each warehouse with its flag query.
                nInfoStmt
                        .prepare("SELECT A.STK_ADOPTED, A.AST_ADOPTED, A.NEG_ATK, A.NEG_STK FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS AND A.WAREH_ID = :WAREH_ID ");
                nInfoStmt.setBigDecimal("WAREH_ID", warehIdItem);
                nInfoStmt.setString("WAREH_STATUS", "D");
                nInfoStmt.setString("UNIT_STATUS", "D");
                nInfoRSet = nInfoStmt.executeQuery();

                // Applies to either warehouse. For the physical one it happens after the logical
                // one has already been posted.
                if (!nInfoRSet.next()) {
                    throw new Exception(MessageFormat.format(
                            DataModel.getDefault().getSentence(
                                    "MSG_UNKNOWN_OBJECT"),
                            DataModel.getDefault().getCaption("WAREH"),
                            warehIdItem));
                }

                // Warehouses that do not track stock or assortments are skipped silently.
                if (!BoolStr.getBoolean(nInfoRSet.getString("STK_ADOPTED"))) {
                    continue;
                }

                // Assortment tracking is checked per warehouse, so one of the two can be skipped
                // while the other is posted.
                if (!BoolStr.getBoolean(nInfoRSet.getString("AST_ADOPTED"))) {
                    continue;
                }

                // NEG_ATK allows committing more than is on hand.
                boolean negAtk = BoolStr.getBoolean(nInfoRSet
                        .getString("NEG_ATK"));

                nInfoRSet.close();

                // Binds the current warehouse into every statement before its records are posted.
                nUpdateStmt.setBigDecimal("WAREH_ID", warehIdItem);
                nInsertStmt.setBigDecimal("WAREH_ID", warehIdItem);
                nDeleteStmt.setBigDecimal("WAREH_ID", warehIdItem);
                nSelectStmt.setBigDecimal("WAREH_ID", warehIdItem);
                uPreStmt.setBigDecimal("WAREH_ID", warehIdItem);
                iPreStmt.setBigDecimal("WAREH_ID", warehIdItem);
                dPreStmt.setBigDecimal("WAREH_ID", warehIdItem);

                // Error state and the lazy lookups restart for each warehouse, so messages name
                // the warehouse being posted.
                ArrayList errorList = null;
                String warehCode = null;
                ProductClassHome pcHome = null;
                ColorHome colorHome = null;

                for (Record assorted : ix.list()) {
                    // STK_ADOPTED comes from the input row. A false value skips the record for
                    // this warehouse.
                    if (!BoolStr.getBoolean(assorted.getField("STK_ADOPTED")
                            .getString())) {
                        continue;
                    }

                    boolean negativeError = false;
                    BigDecimal pcIdentity = assorted.getField("PROD_CLS_ID")
                            .getNumber();
                    BigDecimal colorIdentity = assorted.getField("COLOR_ID")
                            .getNumber();
                    String edition = assorted.getField("EDITION").getString();
                    String egnStr = assorted.getField("EGN_STR").getString();
                    // A null SAT_ID is kept as null and posted like a real set id.
                    BigDecimal satIdentity = (assorted.getField("SAT_ID")
                            .isNull()) ? null : (assorted.getField("SAT_ID")
                            .getNumber());
                    BigDecimal unitQty = assorted.getField("UNIT_QTY")
                            .getNumber();
                    BigDecimal qty = assorted.getField("QTY").getNumber();

                    // Unbinding is redone for each warehouse, starting from the EGN_STR stored in
                    // the record.
                    if (allUnbinding || selUnbinding) {
                        int ix2 = egnStr.indexOf('@');

                        if (ix2 >= 0) {
                            BigDecimal unitId = new BigDecimal(egnStr
                                    .substring(ix2 + 1));

                            if (allUnbinding
                                    || (docUnitId.compareTo(unitId) == 0)) {
                                egnStr = egnStr.substring(0, ix2);

                                // Pre-register eigen-string in case it is not
                                // recorded
                                eigenStringHome.register(egnStr);
                            }
                        }
                    }

                    // Zero quantities and rows with the unknown set id are skipped, as in
                    // applyWarehouseAssorted.
                    if (qty.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }

                    if (!(satIdentity == null || satIdentity
                            .compareTo(Global.UNKNOWN_ID) != 0)) {
                        continue;
                    }

                    // Example: a pending commitment of 4 posted with negative true takes 4 off
                    // QTY_CMTD and off the document's pending row.
                    if (negative) {
                        qty = qty.negate();
                    }

                    // preQty is the figure shown in a refusal: the refused quantity for a new row,
                    // or the on-hand of an existing one.
                    BigDecimal preQty = BigDecimal.ZERO;

                    nUpdateStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                    nUpdateStmt.setBigDecimal("COLOR_ID", colorIdentity);
                    nUpdateStmt.setString("EDITION", edition);
                    nUpdateStmt.setString("EGN_STR", egnStr);
                    nUpdateStmt.setBigDecimal("QTY", qty);

                    // Every type updates first. The CM rule applies only when no row exists.
                    if (nUpdateStmt.executeUpdate() == 0) {
                        // A first commitment (CM) of a positive quantity on an assortment that has
                        // no row yet means nothing is on hand. It is refused unless NEG_ATK allows
                        // it. Every other type or sign may create the row.
                        if (!(stkType.equalsIgnoreCase("CM") && !negAtk && qty
                                .compareTo(BigDecimal.ZERO) > 0)) {
                            nInsertStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                            nInsertStmt.setBigDecimal("COLOR_ID", colorIdentity);
                            nInsertStmt.setString("EDITION", edition);
                            nInsertStmt.setString("EGN_STR", egnStr);
                            nInsertStmt.setBigDecimal("SAT_ID", satIdentity);
                            nInsertStmt.setBigDecimal("UNIT_QTY", unitQty);
                            nInsertStmt.setBigDecimal("QTY", qty);
                            // The new row holds only the pending quantity, in the type's column.
                            nInsertStmt.executeUpdate();
                        } else {
                            negativeError = true;
                            preQty = qty;
                        }
                    } else {
                        // The delete keys are bound before the combined delete-and-check below.
                        nDeleteStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                        nDeleteStmt.setBigDecimal("COLOR_ID", colorIdentity);
                        nDeleteStmt.setString("EDITION", edition);
                        nDeleteStmt.setString("EGN_STR", egnStr);

                        // The delete only succeeds if the row reached all zeros. A row that
                        // remains is checked under CM: committing more than is on hand is refused.
                        // Example: 5 on hand, 7 committed, reported as 5.
                        if (nDeleteStmt.executeUpdate() == 0
                                && stkType.equalsIgnoreCase("CM") && !negAtk) {
                            nSelectStmt.setBigDecimal("PROD_CLS_ID",
                                    pcIdentity);
                            nSelectStmt
                                    .setBigDecimal("COLOR_ID", colorIdentity);
                            nSelectStmt.setString("EDITION", edition);
                            nSelectStmt.setString("EGN_STR", egnStr);

                            // QTY_CMTD here already includes the quantity just added.
                            ResultSet inRSet = nSelectStmt.executeQuery();
                            BigDecimal stkOnHand;
                            BigDecimal astCmted = BigDecimal.ZERO;

                            if (inRSet.next()
                                    && (stkOnHand = inRSet
                                            .getBigDecimal("STK_ON_HAND"))
                                            .compareTo(inRSet
                                                    .getBigDecimal("QTY_CMTD")) < 0) {
                                negativeError = true;
                                preQty = stkOnHand;
                            }

                            inRSet.close();
                        }
                    }

                    if (negativeError) {
                        if (errorList == null) {
                            errorList = new ArrayList();
                        }

                        if (pcHome == null) {
                            pcHome = WaiterFactory
                                    .getWaiter(ProductClassHome.class);
                        }

                        if (colorHome == null) {
                            colorHome = WaiterFactory
                                    .getWaiter(ColorHome.class);
                        }

                        if (warehCode == null) {
                            warehCode = WaiterFactory
                                    .getWaiter(SysUnitHome.class)
                                    .getCode(warehIdItem);
                        }

                        // Message arguments in order: class code, colour code or "#", edition,
                        // eigen string after unbinding, warehouse code and preQty.
                        errorList
                                .add(MessageFormat.format(
                                        messages
                                                .getString("MSG_NEGATIVE_ACTIVE_ASSORTED_STOCK_IS_NOT_ALLOWED"),
                                        pcHome.getCode(pcIdentity),
                                        (colorIdentity
                                                .compareTo(Global.UNKNOWN_ID) == 0) ? "#"
                                                : colorHome
                                                        .getCode(colorIdentity),
                                        edition, egnStr, warehCode, preQty));
                    }

                    // Pending entries are written only while no error has been found, and are
                    // upserted like the stock rows.
                    if (errorList == null) {
                        uPreStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                        uPreStmt.setBigDecimal("COLOR_ID", colorIdentity);
                        uPreStmt.setString("EDITION", edition);
                        uPreStmt.setString("EGN_STR", egnStr);
                        uPreStmt.setBigDecimal("QTY", qty);

                        // The document's pending row for this key is created on the first call and
                        // adjusted on later ones.
                        if (uPreStmt.executeUpdate() == 0) {
                            iPreStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                            iPreStmt.setBigDecimal("COLOR_ID", colorIdentity);
                            iPreStmt.setString("EDITION", edition);
                            iPreStmt.setString("EGN_STR", egnStr);
                            iPreStmt.setBigDecimal("SAT_ID", satIdentity);
                            iPreStmt.setBigDecimal("UNIT_QTY", unitQty);
                            iPreStmt.setBigDecimal("QTY", qty);
                            iPreStmt.executeUpdate();
                        } else {
                            dPreStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                            dPreStmt.setBigDecimal("COLOR_ID", colorIdentity);
                            dPreStmt.setString("EDITION", edition);
                            dPreStmt.setString("EGN_STR", egnStr);
                            // The delete only removes the pending row if this posting brought it
                            // back to zero.
                            dPreStmt.executeUpdate();
                        }
                    } else if (errorList.size() >= 100) {
                        // Stops this warehouse's loop after 100 refusals.
                        break;
                    }
                }

                // The combined message lists only this warehouse's refusals.
                if (errorList != null) {
                    StringBuffer errBuf = new StringBuffer();
                    String[] array = (String[]) errorList.toArray(new String[0]);

                    Arrays.sort(array);

                    for (int i = 0; i < array.length; i++) {
                        if (i != 0) {
                            errBuf.append(System.getProperty("line.separator"));
                        }

                        errBuf.append(array[i]);
                    }

                    throw new Exception(errBuf.toString());
                }
            }

            // Statements are closed only on success. Errors leave through the catch, which marks
            // the transaction for rollback.
            nInsertStmt.close();
            nUpdateStmt.close();

            nDeleteStmt.close();
            nSelectStmt.close();

            uPreStmt.close();
            dPreStmt.close();
            iPreStmt.close();

            // nInfoStmt is closed last, after its final use in the loop.
            nInfoStmt.close();

            // Product-level pending follows the assortment pending, with quantities from the
            // expanded contents.
            RecordSet expandedRS = expandWarehouseAssorted(assortedRS);

            // Only warehId is passed, not the physical id found above. The expansion reads EGN_STR
            // from assortedRS, so products are found under the eigen string as given, before any
            // unbinding, and rows with the unknown set id are included.
            if (!WaiterFactory.getWaiter(StockHome.class)
                    .registerPending(warehId, stkType, docType, docUnitId,
                            docNum, expandedRS, negative, error)) {
                throw new Exception(error.value);
            }
        } catch (Exception exp) {
            ExceptionFormat.format(exp, error);

            // Marks the transaction for rollback, so rows written for either warehouse before the
            // failure are undone with it.
            TxUnit.setRollback();

            return false;
        }

        return true;
    }

    /**
     * Reverses every pending entry of a document in WAREH_AST and deletes those entries from
     * WAREH_AST_PG. This is done for the logical and the physical warehouse and for each type in
     * stkType. stkType may hold several types separated by ";".
     */
    public boolean deregisterPending(BigDecimal warehId,
            String stkType, String docType, BigDecimal docUnitId,
            String docNum, VariantHolder<String> error) {
        try {
            // phId stays null when warehId has no physical warehouse; the loop skips null ids.
            BigDecimal phId = null;
            NamedStatement nInfoStmt = new NamedStatement(TxUnit.getConnection());

            nInfoStmt
                    .prepare("SELECT PHY_WAREH_ID FROM WAREH_CLU_DTL WHERE LGC_WAREH_ID = :LGC_WAREH_ID");
            nInfoStmt.setBigDecimal("LGC_WAREH_ID", warehId);

            ResultSet nInfoRSet = nInfoStmt.executeQuery();

            if (nInfoRSet.next()) {
                phId = nInfoRSet.getBigDecimal("PHY_WAREH_ID");
            }

            nInfoRSet.close();

            BigDecimal[] warehIdArray = new BigDecimal[] { warehId, phId };
            // Every listed type must be EP, IT, BK or CM; an unknown one throws before its
            // postings.
            String[] stkTypeArray = stkType.split(";");
            // The statements are created once and re-prepared for each type, since the column name
            // changes with the type.
            NamedStatement nUpdateStmt = new NamedStatement(
                    TxUnit.getConnection());
            NamedStatement nInsertStmt = new NamedStatement(
                    TxUnit.getConnection());
            NamedStatement nDeleteStmt = new NamedStatement(
                    TxUnit.getConnection());

            NamedStatement dPreStmt = new NamedStatement(
                    TxUnit.getConnection());

            for (String stkTypeItem : stkTypeArray) {
                StringBuffer nUpdateSQL = new StringBuffer();
                String cqFld = "";

                if (stkTypeItem.equalsIgnoreCase("EP")) {
                    cqFld = "QTY_EXPD";
                } else if (stkTypeItem.equalsIgnoreCase("IT")) {
                    cqFld = "QTY_IN_TRAN";
                } else if (stkTypeItem.equalsIgnoreCase("BK")) {
                    cqFld = "QTY_BKD";
                } else if (stkTypeItem.equalsIgnoreCase("CM")) {
                    cqFld = "QTY_CMTD";
                } else {
                    // An unknown type throws. Types listed before it have already been reversed in
                    // the transaction, which the catch marks for rollback.
                    throw new IllegalArgumentException();
                }

                nUpdateSQL.append("UPDATE WAREH_AST");
                // cqFld is always one of the four fixed column names chosen above.
                nUpdateSQL.append(" SET " + cqFld + " = " + cqFld + " + "
                        + ":QTY ");
                nUpdateSQL.append("WHERE WAREH_ID = :WAREH_ID AND PROD_CLS_ID = :PROD_CLS_ID ");
                nUpdateSQL.append("AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR");
                // WAREH_ID is bound per warehouse below, after the pending rows of that warehouse
                // are read.
                nUpdateStmt.prepare(nUpdateSQL.toString());

                StringBuffer nInsertSQL = new StringBuffer();

                // A new row starts with STK_ON_HAND at zero. The VALUES tail puts :QTY into the
                // type's column.
                nInsertSQL
                        .append("INSERT INTO WAREH_AST (WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, STK_ON_HAND, QTY_EXPD, QTY_IN_TRAN, QTY_BKD, QTY_CMTD) VALUES (:WAREH_ID, :PROD_CLS_ID, :COLOR_ID, :EDITION, :EGN_STR, :SAT_ID, :UNIT_QTY, 0, ");
                if (stkTypeItem.equalsIgnoreCase("EP")) {
                    nInsertSQL.append(":QTY, 0, 0, 0)");
                } else if (stkTypeItem.equalsIgnoreCase("IT")) {
                    nInsertSQL.append("0, :QTY, 0, 0)");
                } else if (stkTypeItem.equalsIgnoreCase("BK")) {
                    nInsertSQL.append("0, 0, :QTY, 0)");
                } else if (stkTypeItem.equalsIgnoreCase("CM")) {
                    nInsertSQL.append("0, 0, 0, :QTY)");
                }

                nInsertStmt.prepare(nInsertSQL.toString());

                StringBuffer nDeleteSQL = new StringBuffer();

                nDeleteSQL.append("DELETE FROM WAREH_AST WHERE WAREH_ID = :WAREH_ID AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR AND STK_ON_HAND = 0 AND QTY_EXPD = 0 AND QTY_IN_TRAN = 0 AND QTY_BKD = 0 AND QTY_CMTD = 0");
                // Removes the row once every quantity is zero.
                nDeleteStmt.prepare(nDeleteSQL.toString());

                StringBuffer dPreSQL = new StringBuffer();

                // The delete matches the exact quantity that was read. A count other than 1 means
                // the entry changed since it was read, which is reported as a concurrent change
                // and rolls everything back.
                dPreSQL.append("DELETE FROM WAREH_AST_PG WHERE WAREH_ID = :WAREH_ID AND STK_TYPE = :STK_TYPE AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR AND QTY = :QTY");
                dPreStmt.prepare(dPreSQL.toString());
                // The document and type fields are bound once per type.
                dPreStmt.setString("STK_TYPE", stkTypeItem);
                dPreStmt.setString("DOC_TYPE", docType);
                dPreStmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
                dPreStmt.setString("DOC_NUM", docNum);

                // The logical warehouse is reversed first, then its physical warehouse if one
                // exists.
                for (BigDecimal warehIdItem : warehIdArray) {
                    if (warehIdItem == null) {
                        continue;
                    }

                    // Reads this document's non-zero pending entries of one type and warehouse;
                    // each is reversed below.
                    nInfoStmt
                            .prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY, QTY FROM WAREH_AST_PG WHERE WAREH_ID = :WAREH_ID AND STK_TYPE = :STK_TYPE AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND QTY <> 0 ORDER BY PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR");
                    nInfoStmt.setBigDecimal("WAREH_ID", warehIdItem);
                    nInfoStmt.setString("STK_TYPE", stkTypeItem);
                    nInfoStmt.setString("DOC_TYPE", docType);
                    nInfoStmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
                    nInfoStmt.setString("DOC_NUM", docNum);

                    // Pending rows are loaded fully before any write, so the deletes below do not
                    // disturb the read.
                    RecordSet pending = new RecordSet();

                    RecordSetHelper.loadFromResultSet(nInfoStmt.executeQuery(),
                            pending);
                    // Binds the current warehouse into the writing statements.
                    nUpdateStmt.setBigDecimal("WAREH_ID", warehIdItem);
                    nInsertStmt.setBigDecimal("WAREH_ID", warehIdItem);
                    nDeleteStmt.setBigDecimal("WAREH_ID", warehIdItem);
                    dPreStmt.setBigDecimal("WAREH_ID", warehIdItem);

                    for (int i = 0; i < pending.recordCount(); i++) {
                        Record assorted = pending.getRecord(i);
                        BigDecimal pcIdentity = assorted.getField("PROD_CLS_ID")
                                .getNumber();
                        BigDecimal colorIdentity = assorted.getField("COLOR_ID")
                                .getNumber();
                        String edition = assorted.getField("EDITION")
                                .getString();
                        String eigenStr = assorted.getField("EGN_STR")
                                .getString();
                        // qty is the stored pending amount; the query has already excluded zero
                        // amounts.
                        BigDecimal qty = assorted.getField("QTY").getNumber();
                        // SAT_ID and UNIT_QTY are stored only when a WAREH_AST row has to be
                        // created.
                        BigDecimal satId = assorted.getField("SAT_ID")
                                .getNumber();
                        BigDecimal unitQty = assorted.getField("UNIT_QTY")
                                .getNumber();

                        nUpdateStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                        nUpdateStmt.setBigDecimal("COLOR_ID", colorIdentity);
                        nUpdateStmt.setString("EDITION", edition);
                        nUpdateStmt.setString("EGN_STR", eigenStr);
                        // Reversal subtracts the pending quantity from the column of its type.
                        nUpdateStmt.setBigDecimal("QTY", qty.negate());

                        // With no existing row, a row is created holding the negated quantity, so
                        // the reversal is still recorded.
                        if (nUpdateStmt.executeUpdate() == 0) {
                            if (qty.compareTo(BigDecimal.ZERO) != 0) {
                                nInsertStmt.setBigDecimal("PROD_CLS_ID",
                                        pcIdentity);
                                nInsertStmt.setBigDecimal("COLOR_ID",
                                        colorIdentity);
                                nInsertStmt.setString("EDITION", edition);
                                nInsertStmt.setString("EGN_STR", eigenStr);
                                nInsertStmt.setBigDecimal("SAT_ID", satId);
                                nInsertStmt.setBigDecimal("UNIT_QTY", unitQty);
                                nInsertStmt.setBigDecimal("QTY", qty.negate());
                                nInsertStmt.executeUpdate();
                            }
                        } else {
                            // After an update, the delete clears the row if the reversal left
                            // every quantity at zero.
                            nDeleteStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                            nDeleteStmt
                                    .setBigDecimal("COLOR_ID", colorIdentity);
                            nDeleteStmt.setString("EDITION", edition);
                            nDeleteStmt.setString("EGN_STR", eigenStr);
                            nDeleteStmt.executeUpdate();
                        }

                        dPreStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                        dPreStmt.setBigDecimal("COLOR_ID", colorIdentity);
                        dPreStmt.setString("EDITION", edition);
                        dPreStmt.setString("EGN_STR", eigenStr);
                        // Example: an entry read as 5 that another posting has since changed to 7
                        // deletes nothing, so MSG_CONCURRENT_ERROR is thrown.
                        dPreStmt.setBigDecimal("QTY", qty);

                        if (dPreStmt.executeUpdate() != 1) {
                            throw new Exception(messages
                                    .getString("MSG_CONCURRENT_ERROR"));
                        }
                    }
                }
            }

            nInfoStmt.close();
            nInsertStmt.close();
            nUpdateStmt.close();
            nDeleteStmt.close();
            dPreStmt.close();

            // StockHome receives the full stkType string with every type in one call, after all
            // assortment reversals.
            if (!WaiterFactory.getWaiter(StockHome.class)
                    .deregisterPending(warehId, stkType, docType, docUnitId,
                            docNum, error)) {
                throw new Exception(error.value);
            }
        } catch (Exception exp) {
            ExceptionFormat.format(exp, error);

            // Marks the transaction for rollback, so reversals already made are undone.
            TxUnit.setRollback();

            return false;
        }

        return true;
    }

    /**
     * Posts a document's assortment movement to a warehouse without locations. Product stock is
     * posted first through StockHome.update with the expanded contents. Then, if the warehouse
     * tracks assortments, WAREH_AST is updated, and QTY_AST/QTY_PCKD for the non-committed part.
     */
    public boolean update(BigDecimal warehId,
            String docType, BigDecimal docUnitId, String docNum,
            Date fscl, RecordSet assortedRS, boolean negative,
            VariantHolder<String> error) {
        try {
            // The flag query reads stock, assortment and location tracking for a live warehouse.
            NamedStatement nInfoStmt = new NamedStatement(TxUnit.getConnection());

            nInfoStmt
                    .prepare("SELECT A.STK_ADOPTED, A.AST_ADOPTED, A.LOC_ADOPTED FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS AND A.WAREH_ID = :WAREH_ID ");
            nInfoStmt.setBigDecimal("WAREH_ID", warehId);
            nInfoStmt.setString("WAREH_STATUS", "D");
            nInfoStmt.setString("UNIT_STATUS", "D");

            ResultSet nInfoRSet = nInfoStmt.executeQuery();

            // No row means the id is unknown or the warehouse or its unit has status "D".
            if (!nInfoRSet.next()) {
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_UNKNOWN_OBJECT"), DataModel
                        .getDefault().getCaption("WAREH"), warehId));
            }

            // A warehouse that does not track stock accepts the call without doing anything.
            if (!BoolStr.getBoolean(nInfoRSet.getString("STK_ADOPTED"))) {
                return true;
            }

            // An empty record set returns true before the location check, so it succeeds even for
            // a warehouse with locations.
            if (assortedRS.recordCount() == 0) {
                return true;
            }

            // Warehouses with locations must go through updateLocation; this call fails on them.
            if (BoolStr.getBoolean(nInfoRSet.getString("LOC_ADOPTED"))) {
                throw new IllegalAccessException();
            }

            // astAdopted only decides whether the assortment tables are posted; product stock is
            // posted either way.
            boolean astAdopted = BoolStr.getBoolean(nInfoRSet
                    .getString("AST_ADOPTED"));

            nInfoRSet.close();
            nInfoStmt.close();

            // The expansion happens even when assortments are not tracked, because StockHome
            // always gets the product rows.
            RecordSet expandedRS = expandWarehouseAssorted(assortedRS);

            // Product stock is posted first. A StockHome failure stops the call before WAREH_AST
            // is touched.
            if (!WaiterFactory.getWaiter(StockHome.class).update(
                    warehId, docType, docUnitId, docNum, fscl, expandedRS,
                    negative, error)) {
                throw new Exception(error.value);
            }

            if (astAdopted) {
                // A refusal here throws after the product postings, which the catch then rolls
                // back with the transaction.
                applyWarehouseAssorted(warehId, docType, docUnitId, docNum,
                        fscl, assortedRS, negative);

                // Takes the committed part (BLK_QTY) out of each product's QTY. Only quantities
                // from rows with a real set id then reach QTY_AST and QTY_PCKD. Example: QTY 6
                // with BLK_QTY 6 leaves 0.
                for (int i = 0; i < expandedRS.recordCount(); i++) {
                    Record gen = expandedRS.getRecord(i);

                    if (gen.getField("BLK_QTY").getNumber().compareTo(
                            BigDecimal.ZERO) != 0) {
                        gen.getField("QTY").setNumber(
                                gen.getField("QTY").getNumber().subtract(
                                        gen.getField("BLK_QTY").getNumber()));
                        // post stores the reduced QTY back into expandedRS before it is passed on.
                        gen.post();
                    }
                }

                // Only the non-committed part reaches QTY_AST and QTY_PCKD; products whose QTY is
                // now zero are skipped there.
                applyWarehouseStock(warehId, expandedRS, negative);
            }
        } catch (Exception exp) {
            ExceptionFormat.format(exp, error);

            TxUnit.setRollback();

            return false;
        }

        return true;
    }

    /**
     * Packs or unpacks assortments in a warehouse without locations. It posts WAREH_AST and the
     * assortment columns of WAREH_STK but not product on-hand, and does nothing when the warehouse
     * does not track assortments.
     */
    public boolean pack(BigDecimal warehId,
            String docType, BigDecimal docUnitId, String docNum,
            Date fscl, RecordSet assortedRS, boolean negative,
            VariantHolder<String> error) {
        try {
            // Same flag query as update.
            NamedStatement nInfoStmt = new NamedStatement(TxUnit.getConnection());

            nInfoStmt
                    .prepare("SELECT A.STK_ADOPTED, A.AST_ADOPTED, A.LOC_ADOPTED FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS AND A.WAREH_ID = :WAREH_ID ");
            nInfoStmt.setBigDecimal("WAREH_ID", warehId);
            nInfoStmt.setString("WAREH_STATUS", "D");
            nInfoStmt.setString("UNIT_STATUS", "D");

            ResultSet nInfoRSet = nInfoStmt.executeQuery();

            if (!nInfoRSet.next()) {
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_UNKNOWN_OBJECT"), DataModel
                        .getDefault().getCaption("WAREH"), warehId));
            }

            if (!BoolStr.getBoolean(nInfoRSet.getString("STK_ADOPTED"))) {
                return true;
            }

            // Unlike update, a warehouse without assortment tracking returns here, since pack has
            // no product posting to do.
            if (!BoolStr.getBoolean(nInfoRSet.getString("AST_ADOPTED"))) {
                return true;
            }

            if (assortedRS.recordCount() == 0) {
                return true;
            }

            // An empty input has already returned true above, even for a warehouse with locations.
            if (BoolStr.getBoolean(nInfoRSet.getString("LOC_ADOPTED"))) {
                throw new IllegalAccessException();
            }

            nInfoRSet.close();
            nInfoStmt.close();

            // The expansion is made before the assortment posting; both read assortedRS as given.
            RecordSet expandedRS = expandWarehouseAssorted(assortedRS);

            // Assortment rows are posted first. Nothing goes to StockHome, so product on-hand is
            // not changed.
            applyWarehouseAssorted(warehId, docType, docUnitId, docNum, fscl,
                    assortedRS, negative);

            // Committed quantities are taken out of each product's QTY, as in update.
            for (int i = 0; i < expandedRS.recordCount(); i++) {
                Record gen = expandedRS.getRecord(i);

                if (gen.getField("BLK_QTY").getNumber().compareTo(
                        BigDecimal.ZERO) != 0) {
                    gen.getField("QTY").setNumber(
                            gen.getField("QTY").getNumber().subtract(
                                    gen.getField("BLK_QTY").getNumber()));
                    gen.post();
                }
            }

            // QTY_AST and QTY_PCKD follow the pack quantities; a reversal with negative true takes
            // them back out.
            applyWarehouseStock(warehId, expandedRS, negative);
        } catch (Exception exp) {
            ExceptionFormat.format(exp, error);

            TxUnit.setRollback();

            return false;
        }

        return true;
    }

    /**
     * Location form of registerPending on LOC_AST and LOC_AST_PG. Only EP and CM are accepted, and
     * the warehouse must track locations. Assortment rows are only written when it also tracks
     * assortments. Product-level pending is always passed to StockHome.
     */
    public boolean registerLocationPending(BigDecimal warehId,
            String stkType, String docType, BigDecimal docUnitId,
            String docNum, RecordSet assortedRS, boolean negative,
            VariantHolder<String> error) {
        try {
            // Same unbinding parameter and rules as the warehouse pending.
            String unbinding = WaiterFactory
                    .getWaiter(SysParameterHome.class)
                    .getValue("ASSORTED_STOCK_UNIT_UNBINDING").toUpperCase();
            boolean allUnbinding = unbinding.equalsIgnoreCase("A");
            boolean selUnbinding = unbinding.equalsIgnoreCase("S");
            EigenStringHome eigenStringHome = WaiterFactory
                    .getWaiter(EigenStringHome.class);
            // Reads the flags once for the given warehouse; no physical warehouse is looked up
            // here.
            NamedStatement nInfoStmt = new NamedStatement(TxUnit.getConnection());

            nInfoStmt
                    .prepare("SELECT A.STK_ADOPTED, A.AST_ADOPTED, A.NEG_LOC_ATK, A.LOC_ADOPTED FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS AND A.WAREH_ID = :WAREH_ID ");
            nInfoStmt.setBigDecimal("WAREH_ID", warehId);
            nInfoStmt.setString("WAREH_STATUS", "D");
            nInfoStmt.setString("UNIT_STATUS", "D");

            ResultSet nInfoRSet = nInfoStmt.executeQuery();

            if (!nInfoRSet.next()) {
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_UNKNOWN_OBJECT"), DataModel
                        .getDefault().getCaption("WAREH"), warehId));
            }

            // A warehouse that does not track stock accepts the call without doing anything.
            if (!BoolStr.getBoolean(nInfoRSet.getString("STK_ADOPTED"))) {
                return true;
            }

            // Location pending on a warehouse without locations is rejected.
            if (!BoolStr.getBoolean(nInfoRSet.getString("LOC_ADOPTED"))) {
                throw new IllegalArgumentException();
            }

            boolean astAdopted = BoolStr.getBoolean(nInfoRSet
                    .getString("AST_ADOPTED"));
            // negLocAtk plays the part of NEG_ATK for commitments at a location.
            boolean negLocAtk = BoolStr.getBoolean(nInfoRSet
                    .getString("NEG_LOC_ATK"));

            nInfoRSet.close();
            nInfoStmt.close();

            // When assortments are not tracked, no stkType check runs here and only the
            // product-level call below happens.
            if (astAdopted) {
                StringBuffer nUpdateSQL = new StringBuffer();
                String cqFld = "";

                // Only EP and CM exist at location level; any other type throws here.
                if (stkType.equalsIgnoreCase("EP")) {
                    cqFld = "QTY_EXPD";
                } else if (stkType.equalsIgnoreCase("CM")) {
                    cqFld = "QTY_CMTD";
                } else {
                    throw new IllegalArgumentException();
                }

                // Same shape as the warehouse pending update with LOC_ID added to the key.
                // WAREH_ID is bound once, since only one warehouse is posted.
                nUpdateSQL.append("UPDATE LOC_AST SET " + cqFld + " = " + cqFld
                        + " + " + ":QTY ");
                nUpdateSQL
                        .append("WHERE WAREH_ID = :WAREH_ID AND PROD_CLS_ID = :PROD_CLS_ID AND ");
                nUpdateSQL
                        .append("EDITION= :EDITION AND COLOR_ID = :COLOR_ID AND EGN_STR = :EGN_STR AND LOC_ID = :LOC_ID");

                NamedStatement nUpdateStmt = new NamedStatement(
                        TxUnit.getConnection());

                nUpdateStmt.prepare(nUpdateSQL.toString());
                nUpdateStmt.setBigDecimal("WAREH_ID", warehId);

                StringBuffer nInsertSQL = new StringBuffer();

                // A new row starts with on-hand at zero. The tail puts :QTY into expected or
                // committed.
                nInsertSQL
                        .append("INSERT INTO LOC_AST (WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, LOC_ID, SAT_ID, UNIT_QTY, STK_ON_HAND, QTY_EXPD, QTY_CMTD) VALUES (:WAREH_ID, :PROD_CLS_ID, :COLOR_ID, :EDITION, :EGN_STR, :LOC_ID, :SAT_ID, :UNIT_QTY, 0, ");
                if (stkType.equalsIgnoreCase("EP")) {
                    nInsertSQL.append(":QTY, 0)");
                } else if (stkType.equalsIgnoreCase("CM")) {
                    nInsertSQL.append("0, :QTY)");
                }

                NamedStatement nInsertStmt = new NamedStatement(
                        TxUnit.getConnection());

                nInsertStmt.prepare(nInsertSQL.toString());
                nInsertStmt.setBigDecimal("WAREH_ID", warehId);

                StringBuffer nDeleteSQL = new StringBuffer();

                // Removes the row once on-hand, expected and committed are all zero.
                nDeleteSQL
                        .append("DELETE FROM LOC_AST WHERE WAREH_ID = :WAREH_ID AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR AND LOC_ID = :LOC_ID AND STK_ON_HAND = 0 AND QTY_EXPD = 0 AND QTY_CMTD = 0");

                NamedStatement nDeleteStmt = new NamedStatement(
                        TxUnit.getConnection());

                nDeleteStmt.prepare(nDeleteSQL.toString());
                nDeleteStmt.setBigDecimal("WAREH_ID", warehId);

                StringBuffer nSelectSQL = new StringBuffer();

                // Used only for the CM check after the update.
                nSelectSQL
                        .append("SELECT STK_ON_HAND, QTY_EXPD, QTY_CMTD FROM LOC_AST WHERE WAREH_ID = :WAREH_ID AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR AND LOC_ID = :LOC_ID");

                NamedStatement nSelectStmt = new NamedStatement(
                        TxUnit.getConnection());

                nSelectStmt.prepare(nSelectSQL.toString());
                nSelectStmt.setBigDecimal("WAREH_ID", warehId);

                StringBuffer uPreSQL = new StringBuffer();

                // Pending rows are keyed by assortment, location, type and document, so repeated
                // calls for the same document add up.
                uPreSQL.append("UPDATE LOC_AST_PG SET QTY = QTY + :QTY WHERE WAREH_ID = :WAREH_ID AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR AND LOC_ID = :LOC_ID AND STK_TYPE = :STK_TYPE AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");

                NamedStatement uPreStmt = new NamedStatement(
                        TxUnit.getConnection());

                uPreStmt.prepare(uPreSQL.toString());
                uPreStmt.setBigDecimal("WAREH_ID", warehId);
                uPreStmt.setString("STK_TYPE", stkType);
                uPreStmt.setString("DOC_TYPE", docType);
                uPreStmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
                uPreStmt.setString("DOC_NUM", docNum);

                StringBuffer iPreSQL = new StringBuffer();

                iPreSQL.append("INSERT INTO LOC_AST_PG (WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, LOC_ID, STK_TYPE, DOC_TYPE, DOC_UNIT_ID, DOC_NUM, SAT_ID, UNIT_QTY, QTY) VALUES (:WAREH_ID, :PROD_CLS_ID, :COLOR_ID, :EDITION, :EGN_STR, :LOC_ID, :STK_TYPE, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :SAT_ID, :UNIT_QTY, :QTY)");

                NamedStatement iPreStmt = new NamedStatement(
                        TxUnit.getConnection());

                iPreStmt.prepare(iPreSQL.toString());
                iPreStmt.setBigDecimal("WAREH_ID", warehId);
                iPreStmt.setString("STK_TYPE", stkType);
                iPreStmt.setString("DOC_TYPE", docType);
                iPreStmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
                iPreStmt.setString("DOC_NUM", docNum);

                StringBuffer dPreSQL = new StringBuffer();

                // The pending row is removed once its quantity returns to zero.
                dPreSQL.append("DELETE FROM LOC_AST_PG WHERE WAREH_ID = :WAREH_ID AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EGN_STR = :EGN_STR AND EDITION = :EDITION AND LOC_ID = :LOC_ID AND STK_TYPE = :STK_TYPE AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND QTY = 0");

                NamedStatement dPreStmt = new NamedStatement(
                        TxUnit.getConnection());

                dPreStmt.prepare(dPreSQL.toString());
                dPreStmt.setBigDecimal("WAREH_ID", warehId);
                dPreStmt.setString("STK_TYPE", stkType);
                dPreStmt.setString("DOC_TYPE", docType);
                dPreStmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
                dPreStmt.setString("DOC_NUM", docNum);

                // The index key includes LOC_ID, so every record must have a LOC_ID column.
                Index ix = new Index(new String[] { "PROD_CLS_ID", "COLOR_ID",
                        "EDITION", "EGN_STR", "LOC_ID" });

                ix.build(assortedRS);

                ArrayList errorList = null;
                String warehCode = null;
                ProductClassHome pcHome = null;
                ColorHome colorHome = null;
                LocationHome locHome = null;

                for (Record assorted : ix.list()) {
                    // STK_ADOPTED comes from the input row. A false value skips the record.
                    if (!BoolStr.getBoolean(assorted.getField("STK_ADOPTED")
                            .getString())) {
                        continue;
                    }

                    boolean negativeError = false;
                    BigDecimal pcIdentity = assorted.getField("PROD_CLS_ID")
                            .getNumber();
                    BigDecimal colorIdentity = assorted.getField("COLOR_ID")
                            .getNumber();
                    String edition = assorted.getField("EDITION").getString();
                    String egnStr = assorted.getField("EGN_STR").getString();
                    // A null SAT_ID is kept as null and posted like a real set id.
                    BigDecimal satIdentity = (assorted.getField("SAT_ID")
                            .isNull()) ? null : (assorted.getField("SAT_ID")
                            .getNumber());
                    BigDecimal unitQty = assorted.getField("UNIT_QTY")
                            .getNumber();
                    BigDecimal locId = assorted.getField("LOC_ID").getNumber();
                    BigDecimal qty = assorted.getField("QTY").getNumber();

                    if (allUnbinding || selUnbinding) {
                        int ix2 = egnStr.indexOf('@');

                        if (ix2 >= 0) {
                            BigDecimal unitId = new BigDecimal(egnStr
                                    .substring(ix2 + 1));

                            if (allUnbinding
                                    || (docUnitId.compareTo(unitId) == 0)) {
                                egnStr = egnStr.substring(0, ix2);

                                // Pre-register eigen-string in case it is not
                                // recorded
                                eigenStringHome.register(egnStr);
                            }
                        }
                    }

                    // Zero quantities and rows with the unknown set id are skipped, as in the
                    // warehouse pending.
                    if (qty.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }

                    if (!(satIdentity == null || satIdentity
                            .compareTo(Global.UNKNOWN_ID) != 0)) {
                        continue;
                    }

                    // negative reverses a registration by flipping the sign.
                    if (negative) {
                        qty = qty.negate();
                    }

                    // preQty is the figure shown in a refusal.
                    BigDecimal preQty = BigDecimal.ZERO;
                    BigDecimal stkOnHand;
                    BigDecimal astCmted = BigDecimal.ZERO;

                    nUpdateStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                    nUpdateStmt.setBigDecimal("COLOR_ID", colorIdentity);
                    nUpdateStmt.setString("EDITION", edition);
                    nUpdateStmt.setString("EGN_STR", egnStr);
                    nUpdateStmt.setBigDecimal("LOC_ID", locId);
                    nUpdateStmt.setBigDecimal("QTY", qty);

                    if (nUpdateStmt.executeUpdate() == 0) {
                        // NEG_LOC_ATK plays the role of NEG_ATK: without it, a positive CM
                        // quantity on a missing row is refused.
                        if (!(stkType.equalsIgnoreCase("CM") && !negLocAtk && qty
                                .compareTo(BigDecimal.ZERO) > 0)) {
                            nInsertStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                            nInsertStmt.setBigDecimal("COLOR_ID", colorIdentity);
                            nInsertStmt.setString("EDITION", edition);
                            nInsertStmt.setString("EGN_STR", egnStr);
                            nInsertStmt.setBigDecimal("LOC_ID", locId);
                            nInsertStmt.setBigDecimal("SAT_ID", satIdentity);
                            nInsertStmt.setBigDecimal("UNIT_QTY", unitQty);
                            nInsertStmt.setBigDecimal("QTY", qty);
                            // The new row holds only the pending quantity, in the type's column.
                            nInsertStmt.executeUpdate();
                        } else {
                            negativeError = true;
                            preQty = qty;
                        }
                    } else {
                        nDeleteStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                        nDeleteStmt.setBigDecimal("COLOR_ID", colorIdentity);
                        nDeleteStmt.setString("EDITION", edition);
                        nDeleteStmt.setString("EGN_STR", egnStr);
                        // The delete keys are bound before the combined delete-and-check below.
                        nDeleteStmt.setBigDecimal("LOC_ID", locId);

                        // An existing row that did not clear to zero is checked under CM for
                        // committing more than its on-hand.
                        if (nDeleteStmt.executeUpdate() == 0
                                && stkType.equalsIgnoreCase("CM") && !negLocAtk) {
                            nSelectStmt.setBigDecimal("PROD_CLS_ID",
                                    pcIdentity);
                            nSelectStmt
                                    .setBigDecimal("COLOR_ID", colorIdentity);
                            nSelectStmt.setString("EDITION", edition);
                            nSelectStmt.setString("EGN_STR", egnStr);
                            nSelectStmt.setBigDecimal("LOC_ID", locId);

                            ResultSet inRSet = nSelectStmt.executeQuery();

                            // QTY_CMTD here already includes the quantity just added. Example:
                            // on-hand 3 with 5 committed is refused and reported as 3.
                            if (inRSet.next()
                                    && (stkOnHand = inRSet
                                            .getBigDecimal("STK_ON_HAND"))
                                            .compareTo(inRSet
                                                    .getBigDecimal("QTY_CMTD")) < 0) {
                                negativeError = true;
                                preQty = stkOnHand;
                            }

                            inRSet.close();
                        }
                    }

                    if (negativeError) {
                        if (errorList == null) {
                            errorList = new ArrayList();
                        }

                        if (pcHome == null) {
                            pcHome = WaiterFactory
                                    .getWaiter(ProductClassHome.class);
                        }

                        if (colorHome == null) {
                            colorHome = WaiterFactory
                                    .getWaiter(ColorHome.class);
                        }

                        if (locHome == null) {
                            locHome = WaiterFactory
                                    .getWaiter(LocationHome.class);
                        }

                        if (warehCode == null) {
                            warehCode = WaiterFactory
                                    .getWaiter(SysUnitHome.class)
                                    .getCode(warehId);
                        }

                        // Message arguments in order: class code, colour code or "#", edition,
                        // eigen string, warehouse code, location number and preQty.
                        errorList
                                .add(MessageFormat
                                        .format(
                                                messages
                                                        .getString("MSG_NEGATIVE_LOCATION_ACTIVE_ASSORTED_STOCK_IS_NOT_ALLOWED"),
                                                pcHome.getCode(pcIdentity),
                                                (colorIdentity
                                                        .compareTo(Global.UNKNOWN_ID) == 0) ? "#"
                                                        : colorHome
                                                                .getCode(colorIdentity),
                                                edition, egnStr, warehCode,
                                                locHome.getNumber(locId),
                                                preQty));
                    }

                    if (errorList == null) {
                        uPreStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                        uPreStmt.setBigDecimal("COLOR_ID", colorIdentity);
                        uPreStmt.setString("EDITION", edition);
                        uPreStmt.setString("EGN_STR", egnStr);
                        uPreStmt.setBigDecimal("LOC_ID", locId);
                        uPreStmt.setBigDecimal("QTY", qty);

                        // The document's pending row for this key and location is created on the
                        // first call and adjusted on later ones.
                        if (uPreStmt.executeUpdate() == 0) {
                            iPreStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                            iPreStmt.setBigDecimal("COLOR_ID", colorIdentity);
                            iPreStmt.setString("EDITION", edition);
                            iPreStmt.setString("EGN_STR", egnStr);
                            iPreStmt.setBigDecimal("LOC_ID", locId);
                            iPreStmt.setBigDecimal("SAT_ID", satIdentity);
                            iPreStmt.setBigDecimal("UNIT_QTY", unitQty);
                            iPreStmt.setBigDecimal("QTY", qty);
                            iPreStmt.executeUpdate();
                        } else {
                            dPreStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                            dPreStmt.setBigDecimal("COLOR_ID", colorIdentity);
                            dPreStmt.setString("EDITION", edition);
                            dPreStmt.setString("EGN_STR", egnStr);
                            dPreStmt.setBigDecimal("LOC_ID", locId);
                            dPreStmt.executeUpdate();
                        }
                    } else if (errorList.size() >= 100) {
                        // Stops after 100 refusals.
                        break;
                    }
                }

                if (errorList != null) {
                    StringBuffer errBuf = new StringBuffer();
                    String[] array = (String[]) errorList.toArray(new String[0]);

                    Arrays.sort(array);

                    for (int i = 0; i < array.length; i++) {
                        if (i != 0) {
                            errBuf.append(System.getProperty("line.separator"));
                        }

                        errBuf.append(array[i]);
                    }

                    // Callers see the combined text through the catch below.
                    throw new Exception(errBuf.toString());
                }

                // The statements are closed only when every record was accepted.
                nInsertStmt.close();
                nUpdateStmt.close();

                nDeleteStmt.close();

                dPreStmt.close();
                iPreStmt.close();
                uPreStmt.close();
            }

            // Product pending goes through the location expansion whether or not assortments are
            // tracked. It reads EGN_STR as given, before unbinding.
            RecordSet expandedRS = expandLocationAssorted(assortedRS);

            // StockHome receives stkType and the expanded rows whenever the call gets this far.
            if (!WaiterFactory.getWaiter(StockHome.class)
                    .registerLocationPending(warehId, stkType, docType,
                            docUnitId, docNum, expandedRS, negative, error)) {
                throw new Exception(error.value);
            }
        } catch (Exception exp) {
            ExceptionFormat.format(exp, error);

            TxUnit.setRollback();

            return false;
        }

        return true;
    }

    /**
     * Location form of deregisterPending for the given warehouse only. It reverses the document's
     * LOC_AST_PG entries per type (EP or CM, separated by ";") and then deletes them all, without
     * comparing quantities.
     */
    public boolean deregisterLocationPending(BigDecimal warehId,
            String stkType, String docType, BigDecimal docUnitId,
            String docNum, VariantHolder<String> error) {
        try {
            // Types are split on ";" and reversed one after another, for the given warehouse only.
            String[] stkTypeArray = stkType.split(";");
            // nInfoStmt is re-prepared twice per type: first for the pending query, then for the
            // delete of all pending entries.
            NamedStatement nInfoStmt = new NamedStatement(TxUnit.getConnection());
            NamedStatement nUpdateStmt = new NamedStatement(
                    TxUnit.getConnection());
            NamedStatement nInsertStmt = new NamedStatement(
                    TxUnit.getConnection());
            NamedStatement nDeleteStmt = new NamedStatement(
                    TxUnit.getConnection());

            for (String stkTypeItem : stkTypeArray) {
                StringBuffer nUpdateSQL = new StringBuffer();
                String cqFld = "";

                // Only EP and CM are accepted. An unknown type throws, and the catch rolls back
                // what earlier types reversed.
                if (stkTypeItem.equalsIgnoreCase("EP")) {
                    cqFld = "QTY_EXPD";
                } else if (stkTypeItem.equalsIgnoreCase("CM")) {
                    cqFld = "QTY_CMTD";
                } else {
                    throw new IllegalArgumentException();
                }

                // cqFld is always one of the two fixed column names chosen above.
                nUpdateSQL.append("UPDATE LOC_AST SET " + cqFld + " = "
                        + cqFld + " + " + ":QTY ");
                nUpdateSQL
                        .append("WHERE WAREH_ID = :WAREH_ID AND PROD_CLS_ID = :PROD_CLS_ID AND ");
                nUpdateSQL
                        .append("COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR AND LOC_ID = :LOC_ID");
                nUpdateStmt.prepare(nUpdateSQL.toString());
                nUpdateStmt.setBigDecimal("WAREH_ID", warehId);

                StringBuffer nInsertSQL = new StringBuffer();

                // A new row starts with on-hand at zero. The tail puts :QTY into expected or
                // committed.
                nInsertSQL
                        .append("INSERT INTO LOC_AST (WAREH_ID, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, LOC_ID, SAT_ID, UNIT_QTY, STK_ON_HAND, QTY_EXPD, QTY_CMTD) VALUES (:WAREH_ID, :PROD_CLS_ID, :COLOR_ID, :EDITION, :EGN_STR, :LOC_ID, :SAT_ID, :UNIT_QTY, 0, ");
                if (stkTypeItem.equalsIgnoreCase("EP")) {
                    nInsertSQL.append(":QTY, 0)");
                } else if (stkTypeItem.equalsIgnoreCase("CM")) {
                    nInsertSQL.append("0, :QTY)");
                }

                nInsertStmt.prepare(nInsertSQL.toString());
                nInsertStmt.setBigDecimal("WAREH_ID", warehId);

                StringBuffer nDeleteSQL = new StringBuffer();

                // Removes the row once on-hand, expected and committed are all zero.
                nDeleteSQL
                        .append("DELETE FROM LOC_AST WHERE WAREH_ID = :WAREH_ID AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID AND EDITION = :EDITION AND EGN_STR = :EGN_STR AND LOC_ID = :LOC_ID AND STK_ON_HAND = 0 AND QTY_EXPD = 0 AND QTY_CMTD = 0");
                nDeleteStmt.prepare(nDeleteSQL.toString());
                nDeleteStmt.setBigDecimal("WAREH_ID", warehId);

                // Reads this document's non-zero pending entries of one type; each is reversed
                // below.
                nInfoStmt
                        .prepare("SELECT PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, LOC_ID, SAT_ID, UNIT_QTY, QTY FROM LOC_AST_PG WHERE WAREH_ID = :WAREH_ID AND STK_TYPE = :STK_TYPE AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND QTY <> 0 ORDER BY PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR");
                nInfoStmt.setBigDecimal("WAREH_ID", warehId);
                nInfoStmt.setString("STK_TYPE", stkTypeItem);
                nInfoStmt.setString("DOC_TYPE", docType);
                nInfoStmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
                nInfoStmt.setString("DOC_NUM", docNum);

                // Pending rows are loaded fully before any write.
                RecordSet pending = new RecordSet();

                RecordSetHelper.loadFromResultSet(nInfoStmt.executeQuery(),
                        pending);

                for (int i = 0; i < pending.recordCount(); i++) {
                    Record assorted = pending.getRecord(i);
                    BigDecimal pcIdentity = assorted.getField("PROD_CLS_ID")
                            .getNumber();
                    BigDecimal colorIdentity = assorted.getField("COLOR_ID")
                            .getNumber();
                    String edition = assorted.getField("EDITION").getString();
                    String eigenStr = assorted.getField("EGN_STR").getString();
                    // A null SAT_ID is kept as null and stored as such if a row has to be created.
                    BigDecimal satId = (assorted.getField("SAT_ID").isNull()) ? null
                            : (assorted.getField("SAT_ID").getNumber());
                    BigDecimal locId = assorted.getField("LOC_ID").getNumber();
                    BigDecimal unitQty = assorted.getField("UNIT_QTY")
                            .getNumber();
                    // The stored pending quantity is negated here, so the update below subtracts
                    // it.
                    BigDecimal qty = assorted.getField("QTY").getNumber().negate();

                    if (qty.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }

                    nUpdateStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                    nUpdateStmt.setBigDecimal("COLOR_ID", colorIdentity);
                    nUpdateStmt.setString("EDITION", edition);
                    nUpdateStmt.setString("EGN_STR", eigenStr);
                    nUpdateStmt.setBigDecimal("LOC_ID", locId);
                    nUpdateStmt.setBigDecimal("QTY", qty);

                    // With no LOC_AST row, one is created holding the negated amount in the type's
                    // column.
                    if (nUpdateStmt.executeUpdate() == 0) {
                        nInsertStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                        nInsertStmt.setBigDecimal("COLOR_ID", colorIdentity);
                        nInsertStmt.setString("EDITION", edition);
                        nInsertStmt.setString("EGN_STR", eigenStr);
                        nInsertStmt.setBigDecimal("LOC_ID", locId);
                        nInsertStmt.setBigDecimal("SAT_ID", satId);
                        nInsertStmt.setBigDecimal("UNIT_QTY", unitQty);
                        nInsertStmt.setBigDecimal("QTY", qty);
                        nInsertStmt.executeUpdate();
                    } else {
                        // After an update, the delete clears the row if the reversal left every
                        // quantity at zero.
                        nDeleteStmt.setBigDecimal("PROD_CLS_ID", pcIdentity);
                        nDeleteStmt.setBigDecimal("COLOR_ID", colorIdentity);
                        nDeleteStmt.setString("EDITION", edition);
                        nDeleteStmt.setString("EGN_STR", eigenStr);
                        nDeleteStmt.setBigDecimal("LOC_ID", locId);
                        nDeleteStmt.executeUpdate();
                    }
                }

                // Removes every pending entry of this document and type, including ones whose
                // quantity was already zero.
                nInfoStmt
                        .prepare("DELETE FROM LOC_AST_PG WHERE WAREH_ID = :WAREH_ID AND STK_TYPE = :STK_TYPE AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM");
                nInfoStmt.setBigDecimal("WAREH_ID", warehId);
                nInfoStmt.setString("STK_TYPE", stkTypeItem);
                nInfoStmt.setString("DOC_TYPE", docType);
                nInfoStmt.setBigDecimal("DOC_UNIT_ID", docUnitId);
                nInfoStmt.setString("DOC_NUM", docNum);
                nInfoStmt.executeUpdate();
            }

            nInfoStmt.close();
            nInsertStmt.close();
            nUpdateStmt.close();
            nDeleteStmt.close();

            // StockHome receives the full stkType string after all assortment reversals.
            if (!WaiterFactory.getWaiter(StockHome.class)
                    .deregisterLocationPending(warehId, stkType, docType,
                            docUnitId, docNum, error)) {
                throw new Exception(error.value);
            }
        } catch (Exception exp) {
            ExceptionFormat.format(exp, error);

            // Marks the transaction for rollback, so reversals already made are undone.
            TxUnit.setRollback();

            return false;
        }

        return true;
    }

    /**
     * Moves assortments between locations of one warehouse. Each record needs FROM_LOC_ID and
     * TO_LOC_ID, takes stock out of the source and into the target, and is never reversed
     * (negative is false throughout).
     */
    public boolean moveLocation(BigDecimal warehId,
            String docType, BigDecimal docUnitId, String docNum,
            Date fscl, RecordSet assortedRS, VariantHolder<String> error) {
        try {
            // Same flag query as update.
            NamedStatement nInfoStmt = new NamedStatement(TxUnit.getConnection());

            nInfoStmt
                    .prepare("SELECT A.STK_ADOPTED, A.AST_ADOPTED, A.LOC_ADOPTED FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS AND A.WAREH_ID = :WAREH_ID ");
            nInfoStmt.setBigDecimal("WAREH_ID", warehId);
            nInfoStmt.setString("WAREH_STATUS", "D");
            nInfoStmt.setString("UNIT_STATUS", "D");

            ResultSet nInfoRSet = nInfoStmt.executeQuery();

            if (!nInfoRSet.next()) {
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_UNKNOWN_OBJECT"), DataModel
                        .getDefault().getCaption("WAREH"), warehId));
            }

            // A warehouse that does not track stock accepts the move without doing anything.
            if (!BoolStr.getBoolean(nInfoRSet.getString("STK_ADOPTED"))) {
                return true;
            }

            // A move needs locations, so a warehouse without them is rejected.
            if (!BoolStr.getBoolean(nInfoRSet.getString("LOC_ADOPTED"))) {
                throw new IllegalArgumentException();
            }

            boolean astAdopted = BoolStr.getBoolean(nInfoRSet
                    .getString("AST_ADOPTED"));

            nInfoRSet.close();
            nInfoStmt.close();

            // In move mode, expanded product rows keep both locations so StockHome can post each
            // side.
            RecordSet expandedRS = expandLocationAssorted(assortedRS);

            // Product stock is moved first. A failure stops the call before any assortment row is
            // touched.
            if (!WaiterFactory.getWaiter(StockHome.class)
                    .moveLocation(warehId, docType, docUnitId, docNum, fscl,
                            expandedRS, error)) {
                throw new Exception(error.value);
            }

            if (astAdopted) {
                // assortedRS is posted in move mode only if it has FROM_LOC_ID and TO_LOC_ID;
                // otherwise its rows are posted as single-location rows, with negative false.
                applyLocationAssorted(warehId, docType, docUnitId, docNum,
                        fscl, assortedRS, false);

                // Committed quantities are taken out of each product's QTY, as in update.
                for (int i = 0; i < expandedRS.recordCount(); i++) {
                    Record gen = expandedRS.getRecord(i);

                    if (gen.getField("BLK_QTY").getNumber().compareTo(
                            BigDecimal.ZERO) != 0) {
                        gen.getField("QTY").setNumber(
                                gen.getField("QTY").getNumber().subtract(
                                        gen.getField("BLK_QTY").getNumber()));
                        gen.post();
                    }
                }

                // Only location stock is posted; WAREH_AST and WAREH_STK are left alone, since a
                // move inside one warehouse changes no warehouse total.
                applyLocationStock(warehId, expandedRS, false);
            }
        } catch (Exception exp) {
            ExceptionFormat.format(exp, error);

            TxUnit.setRollback();

            return false;
        }

        return true;
    }

    /**
     * Posts a document's movement at location level. Product stock goes through
     * StockHome.updateLocation. When assortments are tracked, LOC_AST and LOC_STK are updated and
     * then rolled up to WAREH_AST and WAREH_STK.
     */
    public boolean updateLocation(BigDecimal warehId,
            String docType, BigDecimal docUnitId, String docNum,
            Date fscl, RecordSet assortedRS, boolean negative,
            VariantHolder<String> error) {
        try {
            // Same flag query as update.
            NamedStatement nInfoStmt = new NamedStatement(TxUnit.getConnection());

            nInfoStmt
                    .prepare("SELECT A.STK_ADOPTED, A.AST_ADOPTED, A.LOC_ADOPTED FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS AND A.WAREH_ID = :WAREH_ID ");
            nInfoStmt.setBigDecimal("WAREH_ID", warehId);
            nInfoStmt.setString("WAREH_STATUS", "D");
            nInfoStmt.setString("UNIT_STATUS", "D");

            ResultSet nInfoRSet = nInfoStmt.executeQuery();

            if (!nInfoRSet.next()) {
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_UNKNOWN_OBJECT"), DataModel
                        .getDefault().getCaption("WAREH"), warehId));
            }

            if (!BoolStr.getBoolean(nInfoRSet.getString("STK_ADOPTED"))) {
                return true;
            }

            // Location postings need a warehouse with locations.
            if (!BoolStr.getBoolean(nInfoRSet.getString("LOC_ADOPTED"))) {
                throw new IllegalArgumentException();
            }

            boolean astAdopted = BoolStr.getBoolean(nInfoRSet
                    .getString("AST_ADOPTED"));

            nInfoRSet.close();
            nInfoStmt.close();

            // The expansion keeps LOC_ID, or the move pair, on every product row.
            RecordSet expandedRS = expandLocationAssorted(assortedRS);

            // Product stock is posted first. A failure stops the call before any assortment row is
            // touched.
            if (!WaiterFactory.getWaiter(StockHome.class)
                    .updateLocation(warehId, docType, docUnitId, docNum, fscl,
                            expandedRS, negative, error)) {
                throw new Exception(error.value);
            }

            if (astAdopted) {
                // Location assortments are posted before the warehouse roll-up.
                applyLocationAssorted(warehId, docType, docUnitId, docNum,
                        fscl, assortedRS, negative);

                // Sums the assortment rows over all locations. LOC_ID and STK_ADOPTED are kept as
                // non-summed fields, so the warehouse level gets one row per assortment.
                String[] fldList = { "PROD_CLS_ID", "COLOR_ID", "EDITION",
                        "EGN_STR", "SAT_ID", "UNIT_QTY" };
                String[] nodupList = { "LOC_ID", "STK_ADOPTED" };
                String[] qtyList = { "QTY" };

                // Example: 2 packs at one location and 3 at another with the same key reach
                // WAREH_AST as one record of 5.
                applyWarehouseAssorted(warehId, docType, docUnitId, docNum,
                        fscl, RecordSetHelper
                                .aggregateRecordSet(assortedRS, fldList,
                                        qtyList, nodupList), negative);

                // Committed quantities are taken out of each product's QTY, as in update.
                for (int i = 0; i < expandedRS.recordCount(); i++) {
                    Record gen = expandedRS.getRecord(i);

                    if (gen.getField("BLK_QTY").getNumber().compareTo(
                            BigDecimal.ZERO) != 0) {
                        gen.getField("QTY").setNumber(
                                gen.getField("QTY").getNumber().subtract(
                                        gen.getField("BLK_QTY").getNumber()));
                        gen.post();
                    }
                }

                // Location stock is posted before the warehouse roll-up, using quantities from
                // which BLK_QTY has already been removed.
                applyLocationStock(warehId, expandedRS, negative);

                // Rolls the adjusted product rows up to one per PROD_ID for WAREH_STK.
                fldList = new String[] { "PROD_ID" };
                nodupList = new String[] { "LOC_ID", "STK_ADOPTED" };
                qtyList = new String[] { "QTY" };

                // Example: a product with adjusted QTY 4 at one location and 6 at another adds 10
                // to QTY_AST and QTY_PCKD in WAREH_STK.
                applyWarehouseStock(warehId, RecordSetHelper
                        .aggregateRecordSet(expandedRS, fldList, qtyList,
                                nodupList), negative);
            }
        } catch (Exception exp) {
            ExceptionFormat.format(exp, error);

            TxUnit.setRollback();

            return false;
        }

        return true;
    }

    /**
     * Location form of pack. It posts LOC_AST and the location assortment columns, then the same
     * totals to the warehouse level. It does nothing when stock or assortments are not tracked.
     */
    public boolean packLocation(BigDecimal warehId,
            String docType, BigDecimal docUnitId, String docNum,
            Date fscl, RecordSet assortedRS, boolean negative,
            VariantHolder<String> error) {
        try {
            // Same flag query, with the flags read in a different column order.
            NamedStatement nInfoStmt = new NamedStatement(TxUnit.getConnection());

            nInfoStmt
                    .prepare("SELECT A.STK_ADOPTED, A.LOC_ADOPTED, A.AST_ADOPTED FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS AND A.WAREH_ID = :WAREH_ID ");
            nInfoStmt.setBigDecimal("WAREH_ID", warehId);
            nInfoStmt.setString("WAREH_STATUS", "D");
            nInfoStmt.setString("UNIT_STATUS", "D");

            ResultSet nInfoRSet = nInfoStmt.executeQuery();

            if (!nInfoRSet.next()) {
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_UNKNOWN_OBJECT"), DataModel
                        .getDefault().getCaption("WAREH"), warehId));
            }

            if (!BoolStr.getBoolean(nInfoRSet.getString("STK_ADOPTED"))) {
                return true;
            }

            // A warehouse without assortment tracking returns here, since pack has no product
            // posting.
            if (!BoolStr.getBoolean(nInfoRSet.getString("AST_ADOPTED"))) {
                return true;
            }

            // Checked after the assortment flag, so a warehouse without assortments returns true
            // even when it has no locations.
            if (!BoolStr.getBoolean(nInfoRSet.getString("LOC_ADOPTED"))) {
                throw new IllegalArgumentException();
            }

            nInfoRSet.close();
            nInfoStmt.close();

            // The expansion reads assortedRS as given, before any posting.
            RecordSet expandedRS = expandLocationAssorted(assortedRS);

            // LOC_AST rows are posted first. StockHome is not called, so product on-hand is
            // unchanged.
            applyLocationAssorted(warehId, docType, docUnitId, docNum, fscl,
                    assortedRS, negative);

            // Committed quantities are taken out of each product's QTY, as in update.
            for (int i = 0; i < expandedRS.recordCount(); i++) {
                Record rec = expandedRS.getRecord(i);

                if (rec.getField("BLK_QTY").getNumber()
                        .compareTo(BigDecimal.ZERO) != 0) {
                    rec.getField("QTY")
                            .setNumber(
                                    rec.getField("QTY").getNumber().subtract(
                                            rec.getField("BLK_QTY").getNumber()));
                    rec.post();
                }
            }

            // The location assortment columns follow the pack quantities.
            applyLocationStock(warehId, expandedRS, negative);

            // Sums assortment rows over locations before posting them to the warehouse.
            String[] fldList = { "PROD_CLS_ID", "COLOR_ID", "EDITION",
                    "EGN_STR", "SAT_ID", "UNIT_QTY" };
            String[] nodupList = { "STK_ADOPTED" };
            String[] qtyList = { "QTY" };

            // Example: 2 packs at one location and 3 at another with the same key reach WAREH_AST
            // as one record of 5, journaled once.
            applyWarehouseAssorted(warehId, docType, docUnitId, docNum, fscl,
                    RecordSetHelper
                            .aggregateRecordSet(assortedRS, fldList, qtyList,
                                    nodupList), negative);

            // Sums adjusted product rows over locations before posting them to WAREH_STK.
            fldList = new String[] { "PROD_ID" };
            nodupList = new String[] { "STK_ADOPTED" };
            qtyList = new String[] { "QTY" };

            // Example: adjusted QTY 4 and 6 of one product at two locations add 10 to WAREH_STK.
            applyWarehouseStock(warehId, RecordSetHelper.aggregateRecordSet(
                    expandedRS, fldList, qtyList, nodupList), negative);
        } catch (Exception exp) {
            ExceptionFormat.format(exp, error);

            TxUnit.setRollback();

            return false;
        }

        return true;
    }
}
