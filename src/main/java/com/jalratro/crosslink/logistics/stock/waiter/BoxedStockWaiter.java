/*
 * Posts and reserves boxed stock, meaning boxes identified by BOX_CODE, for warehouses and for
 * locations inside a warehouse. It keeps per-box balances in WAREH_BST and LOC_BST, transaction
 * rows in WAREH_BST_TX and LOC_BST_TX, per-document pending rows in WAREH_BST_PG and LOC_BST_PG,
 * and per-product QTY_BXD and QTY_PCKD counts in WAREH_STK and LOC_STK. Each public posting method
 * first reads the warehouse flags from WAREH joined to SYS_UNIT. The collect helpers then expand
 * the box lines into class rows and product rows, which go to AssortedStockHome and StockHome,
 * before the post and update helpers write the box tables themselves. Every statement runs on
 * TxUnit's connection. Every public method that writes turns a failure into errorMessage, marks
 * the transaction for rollback and returns false.
 */
package com.jalratro.crosslink.logistics.stock.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.LocationHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;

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
 * Keeps no per-call state; each method opens its own NamedStatement objects on
 * TxUnit.getConnection() and keeps nothing between calls, so the order of calls matters only
 * through the database rows they change.
 */
public class BoxedStockWaiter
        implements BoxedStockHome {
    /**
     * Message texts come from the bundle named after this package plus ".Res"; the keys used here
     * include MSG_BOXED_STOCK_NOT_FOUND, MSG_CONCURRENT_ERROR, MSG_INVALID_PARAMETERS and the
     * negative-stock messages.
     */
    private static final ResourceBundle messages = 
        ResourceBundle.getBundle(BoxedStockWaiter.class.getPackage().getName() +
                "." + "Res");

    /**
     * Turns box lines (BOX_CODE, QTY) into the stock rows other homes post. A box counted as an
     * assorted item adds one class row to the second argument, summed by PROD_CLS_ID, COLOR_ID,
     * EDITION and EGN_STR. Every other box adds its product lines, scaled by the box count, to the
     * third argument, summed by PROD_ID. When the fourth argument is non-null it receives
     * per-product QTY_BXD and QTY_PCKD totals. A box counts as assorted only when negative is true
     * and its BXI_ENABLED flag is set.
     */
    private void collectWarehouseStock(RecordSet boxes, RecordSet warehStocks,
                                       RecordSet warehPackStocks,
                                       RecordSet warehAssorted,
                                       boolean negative) throws Exception {
        // Working set for assorted class rows before aggregation; it gets its columns only from
        // the empty query below.
        RecordSet assorted = new RecordSet();

        assorted.setTrace(false);

        RecordSet stocks = new RecordSet();

        stocks.setTrace(false);

        RecordSet packedStocks = null;
        NamedStatement statement = new NamedStatement(TxUnit.getConnection());

        // WHERE 1 = 2 returns no rows, so loading the result only gives assorted the column layout
        // of an assorted stock row; box header rows are appended into it later and summed at the
        // end.
        statement.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A." +
                          "EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.STK_ON_" +
                          "HAND AS QTY " +
                          "FROM WAREH_AST A INNER JOIN PROD_CLS B ON (A.PROD_" +
                          "CLS_ID = B.PROD_CLS_ID) " + "WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), assorted);
        // The same empty-query step for product rows: stocks gets PROD_ID, STK_ADOPTED and QTY
        // columns and starts empty.
        statement.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.STK_ON_HAND AS QT" +
                          "Y " + "FROM ((WAREH_STK A INNER JOIN PRODUCT B ON (A.PROD_" +
                          "ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_C" +
                          "LS_ID = C.PROD_CLS_ID)) " + "WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), stocks);

        // The packed-count layout (QTY_BXD and QTY_PCKD per product) is built only when the caller
        // asked for it; every later use of packedStocks sits behind the same null test.
        if (warehAssorted != null) {
            packedStocks = new RecordSet();
            packedStocks.setTrace(false);
            statement.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY_BXD, A.Q" +
                              "TY_PCKD " +
                              "FROM ((WAREH_STK A INNER JOIN PRODUCT B ON (A.PROD_ID = B." +
                              "PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID" +
                              " = C.PROD_CLS_ID)) " + "WHERE 1 = 2");
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), packedStocks);
        }

        // The layout statement is no longer needed once the shapes are loaded.
        statement.close();

        NamedStatement enabledStatement = new NamedStatement(TxUnit.getConnection());

        // Reads one box header row already shaped like an assorted row: TTL_QTY becomes UNIT_QTY
        // and the bound box count :BOX comes back as QTY, so the row can be appended to assorted
        // as is. The LEFT OUTER JOIN keeps the row even when the box has no matching PROD_CLS, and
        // STK_ADOPTED is then null.
        enabledStatement.prepare("SELECT A.BXI_ENABLED, A.PROD_CLS_ID, B.STK_ADOPTED, A.CO" +
                                 "LOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.TTL_QTY" +
                                 " AS UNIT_QTY, :BOX AS QTY " +
                                 "FROM BOX A LEFT OUTER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B" +
                                 ".PROD_CLS_ID) " + "WHERE A.BOX_CODE = :BOX_CODE");

        NamedStatement detailStatement = new NamedStatement(TxUnit.getConnection());

        // Reads the box's product lines, with each line quantity multiplied by the box count.
        // Example: a box holding 6 of a product, posted with QTY 3, yields that product with QTY
        // 18. The inner joins drop lines whose product or class row is missing.
        detailStatement.prepare("SELECT B.PROD_ID, D.STK_ADOPTED, B.QTY * :BOX AS QT" +
                                "Y " +
                                "FROM (((BOX A INNER JOIN BOX_DTL B ON (A.BOX_CODE = B" +
                                ".BOX_CODE)) INNER JOIN PRODUCT C ON(B.PROD_ID = C" +
                                ".PROD_ID)) INNER JOIN PROD_CLS D ON(C.PROD_CLS_ID" +
                                " = D.PROD_CLS_ID)) " +
                                "WHERE A.BOX_CODE = :BOX_CODE");

        // Copy maps for appending into the packed layout. Keys are packed-layout columns and
        // values are the source column, so fields fills only QTY_BXD while packedFields puts the
        // same QTY into both QTY_BXD and QTY_PCKD.
        HashMap fields = new HashMap();

        fields.put("QTY_BXD", "QTY");

        HashMap packedFields = new HashMap();

        packedFields.put("QTY_BXD", "QTY");
        packedFields.put("QTY_PCKD", "QTY");

        // Receives the header query result for each box in turn.
        RecordSet boxDtls = new RecordSet();

        for (int i = 0; i < boxes.recordCount(); ++i) {
            Record box = boxes.getRecord(i);
            String boxCode = box.getField("BOX_CODE").getString();
            BigDecimal qty = box.getField("QTY").getNumber();

            // Zero lines are skipped before any query, so a zero line whose box code has no BOX
            // row does not raise the not-found error.
            if (qty.compareTo(BigDecimal.ZERO) != 0) {
                enabledStatement.setString("BOX_CODE", boxCode);
                enabledStatement.setBigDecimal("BOX", qty);
                RecordSetHelper.loadFromResultSet(enabledStatement.executeQuery(),
                        boxDtls);

                // An unknown box code aborts the whole collection; the public callers catch this
                // and report the formatted MSG_BOXED_STOCK_NOT_FOUND text with the code.
                if (boxDtls.recordCount() == 0)
                    throw new Exception(MessageFormat.
                                        format(messages.getString(
                        "MSG_BOXED_STOCK_NOT_FOUND"), new Object[] { boxCode }));

                // BoolStr turns the stored BXI_ENABLED text into a boolean. The flag decides below
                // whether the box counts as one assorted item or as its contents.
                boolean bxiEnabled = BoolStr.getBoolean(boxDtls.getRecord(0).
                                                        getField("BXI_ENABLED")
                                                        .getString());

                detailStatement.setString("BOX_CODE", boxCode);
                detailStatement.setBigDecimal("BOX", qty);

                // The detail rows are read here but used only by whichever of the two branches
                // below runs.
                ResultSet dtls = detailStatement.executeQuery();

                // Assorted path: the header row, whose QTY is the box count, goes to assorted, and
                // the product lines add only to QTY_BXD. Example: 2 such boxes of 6 units each add
                // QTY 2 to the class row and 12 to the product's QTY_BXD, leaving QTY_PCKD
                // unchanged.
                if (negative && bxiEnabled) {
                    RecordSetHelper.appendFromRecordSet(assorted, boxDtls);

                    if (warehAssorted != null)
                        RecordSetHelper.appendFromResultSet(dtls, packedStocks,
                                fields, null);
                } else {
                    // Remembers where this box's product rows start, so only those rows and not
                    // earlier boxes' rows are copied into packedStocks, with QTY in both QTY_BXD
                    // and QTY_PCKD.
                    int base = stocks.recordCount();

                    // Appends this box's scaled product lines as product stock rows.
                    RecordSetHelper.appendFromResultSet(dtls, stocks);

                    if (warehAssorted != null) {
                        RecordSetHelper.appendFromRecordSet(packedStocks, stocks,
                                packedFields, null, base);
                    }
                }
            }
        }

        statement.close();
        enabledStatement.close();
        detailStatement.close();
        // Sums QTY over equal class keys and keeps STK_ADOPTED, SAT_ID and UNIT_QTY. Example:
        // boxes with the same class, color, edition and EGN_STR posted with 2 and 3 become one row
        // with QTY 5.
        RecordSetHelper.aggregateRecordSet(warehStocks, assorted,
                                           new String[] {
                                           "PROD_CLS_ID", "COLOR_ID", "EDITION",
                                           "EGN_STR" }, new String[] { "QTY" },
                                           new String[] {
                                           "STK_ADOPTED", "SAT_ID",
                                           "UNIT_QTY" });
        // Product rows are summed by PROD_ID, so a product found in several boxes is posted once
        // with its total.
        RecordSetHelper.aggregateRecordSet(warehPackStocks, stocks,
                                           new String[] { "PROD_ID" },
                                           new String[] { "QTY" },
                                           new String[] { "STK_ADOPTED" });

        // Packed counts are summed per product in both columns at once.
        if (warehAssorted != null)
            RecordSetHelper.aggregateRecordSet(warehAssorted, packedStocks,
                                               new String[] { "PROD_ID" },
                                               new String[] {
                                               "QTY_BXD", "QTY_PCKD" },
                                               new String[] {
                                               "STK_ADOPTED" });
    }

    /**
     * Location counterpart of collectWarehouseStock. Box lines also carry LOC_ID, or FROM_LOC_ID
     * and TO_LOC_ID for a transfer, and every row produced keeps those ids so the sums stay apart
     * per location. Here the SQL does not scale by the line's QTY: a header row has QTY 1 and
     * product lines keep the box's own line quantity. The line's QTY only decides whether the line
     * is skipped.
     */
    private void collectLocationStock(RecordSet boxes, RecordSet locStocks,
                                      RecordSet locPackStocks,
                                      RecordSet locAssorted, boolean negative) throws
            Exception {
        // A detail layout that has both FROM_LOC_ID and TO_LOC_ID marks a transfer; otherwise
        // LOC_ID is expected. This choice fixes the columns of every layout and the grouping keys
        // below.
        boolean xfered = (boxes.getFormat().getField("FROM_LOC_ID") != null) &&
                         (boxes.getFormat().
                          getField("TO_LOC_ID") != null);

        RecordSet assorted = new RecordSet();

        assorted.setTrace(false);

        RecordSet stocks = new RecordSet();

        stocks.setTrace(false);

        RecordSet packedStocks = null;
        NamedStatement statement = new NamedStatement(TxUnit.getConnection());

        // LOC_ID is selected twice under the two transfer names so that the empty layout has
        // exactly the location columns that the control filter fills.
        statement.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A." +
                          "EDITION, A.EGN_STR, " +
                          (xfered ?
                           "A.LOC_ID AS FROM_LOC_ID, A.LOC_ID AS TO_LOC_ID, " :
                           "A.LOC_ID, ") + "A.SAT_ID, A.UNIT_QTY, A.STK_ON_HAND" +
                          " AS QTY " +
                          "FROM (LOC_AST A " +
                          "INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
                          "WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), assorted);
        statement.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, " +
                          (xfered ?
                           "A.LOC_ID AS FROM_LOC_ID, A.LOC_ID AS TO_LOC_ID, " :
                           "A.LOC_ID, ") + "A.STK_ON_HAND AS QTY " +
                          "FROM ((LOC_STK A " +
                          "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))" +
                          "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                          "WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), stocks);

        // Optional packed layout, built as in the warehouse version.
        if (locAssorted != null) {
            packedStocks = new RecordSet();
            packedStocks.setTrace(false);
            statement.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, " +
                              (xfered ?
                               "A.LOC_ID AS FROM_LOC_ID, A.LOC_ID AS TO_LOC_ID, " :
                               "A.LOC_ID, ") + "A.QTY_BXD, A.QTY_PCKD " +
                              "FROM ((LOC_STK A " +
                              "INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID))" +
                              "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                              "WHERE 1 = 2");
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), packedStocks);
        }

        statement.close();

        NamedStatement enabledStatement = new NamedStatement(TxUnit.getConnection());

        // Header row shaped as an assorted row with a constant QTY of 1; this query has no :BOX
        // parameter.
        enabledStatement.prepare(
                "SELECT A.BXI_ENABLED, A.PROD_CLS_ID, B.STK_ADOPTED, " +
                "A.COLOR_ID, A.EDITION, A.EGN_STR, " +
                "A.SAT_ID, A.TTL_QTY AS UNIT_QTY, 1 AS QTY " +
                "FROM (BOX A LEFT OUTER JOIN PROD_CLS B ON (A.PROD_CLS_ID " +
                "= B.PROD_CLS_ID))" + "WHERE A.BOX_CODE = :BOX_CODE");

        NamedStatement detailStatement = new NamedStatement(TxUnit.getConnection());

        // Product lines with their per-box quantity, not multiplied by the line's box count.
        detailStatement.prepare(
                "SELECT B.PROD_ID, D.STK_ADOPTED, B.QTY " +
                "FROM (((BOX A INNER JOIN BOX_DTL B ON (A.BOX_CODE = " +
                "B.BOX_CODE)) INNER JOIN PRODUCT C ON (B.PROD_ID = " +
                "C.PROD_ID)) INNER JOIN PROD_CLS D ON (C.PROD_CLS_ID " +
                "= D.PROD_CLS_ID)) " + "WHERE A.BOX_CODE = :BOX_CODE");

        // Carries the current line's location ids. Passing it to the append helpers gives each
        // appended row those ids, which the box queries do not return.
        HashMap controlFilter = new HashMap();
        HashMap fields = new HashMap();

        fields.put("QTY_BXD", "QTY");

        HashMap packedFields = new HashMap();

        packedFields.put("QTY_BXD", "QTY");
        packedFields.put("QTY_PCKD", "QTY");

        RecordSet boxDtls = new RecordSet();

        for (int i = 0; i < boxes.recordCount(); ++i) {
            Record box = boxes.getRecord(i);
            String boxCode = box.getField("BOX_CODE").getString();
            BigDecimal qty = box.getField("QTY").getNumber();

            if (qty.compareTo(BigDecimal.ZERO) != 0) {
                // xfered is fixed for the whole call, so the filter always holds the same keys and
                // each line just overwrites their values.
                if (xfered) {
                    controlFilter.put("FROM_LOC_ID", box.getField("FROM_LOC_ID").
                                      getNumber());
                    controlFilter.put("TO_LOC_ID", box.getField("TO_LOC_ID").
                                      getNumber());
                } else
                    controlFilter.put("LOC_ID", box.getField("LOC_ID").getNumber());

                enabledStatement.setString("BOX_CODE", boxCode);
                // Only BOX_CODE is bound, because this header query has no :BOX parameter.
                RecordSetHelper.loadFromResultSet(enabledStatement.executeQuery(),
                        boxDtls);

                if (boxDtls.recordCount() == 0)
                    throw new Exception(MessageFormat.
                                        format(messages.getString(
                        "MSG_BOXED_STOCK_NOT_FOUND"), new Object[] { boxCode }));

                boolean bxiEnabled = BoolStr.getBoolean(boxDtls.getRecord(0).
                                                        getField("BXI_ENABLED")
                                                        .getString());

                detailStatement.setString("BOX_CODE", boxCode);

                ResultSet dtls = detailStatement.executeQuery();

                // Same split as the warehouse version, with the location ids added to every
                // appended row.
                if (negative && bxiEnabled) {
                    RecordSetHelper.appendFromRecordSet(assorted, boxDtls, null,
                            controlFilter, 0);

                    if (locAssorted != null)
                        RecordSetHelper.appendFromResultSet(dtls, packedStocks,
                                fields, controlFilter);
                } else {
                    // base limits the copy into packedStocks to the rows appended for this line.
                    int base = stocks.recordCount();

                    RecordSetHelper.appendFromResultSet(dtls, stocks, null,
                            controlFilter);

                    if (locAssorted != null) {
                        RecordSetHelper.appendFromRecordSet(packedStocks, stocks,
                                packedFields, controlFilter, base);
                    }
                }
            }
        }

        statement.close();
        enabledStatement.close();
        detailStatement.close();
        // The location ids join the grouping keys, so one class at two locations gives two rows,
        // and a transfer groups by the pair of locations.
        RecordSetHelper.aggregateRecordSet(locStocks, assorted,
                                           xfered ? new String[] {
                                           "PROD_CLS_ID", "COLOR_ID", "EDITION",
                                           "EGN_STR", "FROM_LOC_ID",
                                           "TO_LOC_ID" } : new String[] {
                                           "PROD_CLS_ID", "COLOR_ID", "EDITION",
                                           "EGN_STR", "LOC_ID" },
                                           new String[] { "QTY" },
                                           new String[] {
                                           "STK_ADOPTED", "SAT_ID", "UNIT_QTY" });
        // Product rows are summed per product and location, or per product and location pair for a
        // transfer.
        RecordSetHelper.aggregateRecordSet(locPackStocks, stocks,
                                           xfered ? new String[] {
                                           "PROD_ID", "FROM_LOC_ID", "TO_LOC_ID" } :
                                           new String[] { "PROD_ID", "LOC_ID" },
                                           new String[] { "QTY" },
                                           new String[] { "STK_ADOPTED" });

        if (locAssorted != null)
            RecordSetHelper.aggregateRecordSet(locAssorted, packedStocks,
                                               xfered ? new String[] {
                                               "PROD_ID", "FROM_LOC_ID",
                                               "TO_LOC_ID" } : new String[] {
                                               "PROD_ID", "LOC_ID" },
                                               new String[] {
                                               "QTY_BXD", "QTY_PCKD" },
                                               new String[] { "STK_ADOPTED" });
    }

    /**
     * Prepares a warehouse pack or unpack. Each line (BOX_CODE, QTY) adds its box's product lines
     * to a per-product QTY_BXD and QTY_PCKD working set, which is summed into packedStocks. When
     * stkAdopted, reverse and the box's BXI_ENABLED flag are all true, the box header is also
     * added to stocks as an assorted class row and its lines feed only QTY_BXD. Quantities come
     * from the box definition without scaling; the line's QTY only decides whether the line is
     * skipped.
     */
    private void collectPackStock(boolean reverse, RecordSet dtls,
                                  RecordSet stocks, RecordSet packedStocks,
                                  boolean stkAdopted, boolean bxiTracked) throws
            Exception {
        RecordSet assorted = new RecordSet();

        assorted.setTrace(false);
        new RecordSet().setTrace(false);

        NamedStatement statement = new NamedStatement(TxUnit.getConnection());

        // Empty query that gives assorted the assorted-row columns.
        statement.prepare("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A." +
                          "EDITION, A.EGN_STR, A.SAT_ID, A.UNIT_QTY, A.STK_ON_HAND AS QTY " +
                          "FROM (WAREH_AST A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.P" +
                          "ROD_CLS_ID)) " + "WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), assorted);

        RecordSet boxedStocks = new RecordSet();

        boxedStocks.setTrace(false);
        // Empty query giving boxedStocks its columns. Box rows are appended to it below and then
        // summed per product into packedStocks.
        statement.prepare("SELECT A.PROD_ID, C.STK_ADOPTED, A.QTY_BXD, A.QTY_PCKD " +
                          "FROM ((WAREH_STK A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_I" +
                          "D))INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                          "WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(statement.executeQuery(), boxedStocks);
        statement.close();

        // Box header shaped as an assorted row with QTY 1.
        NamedStatement dtlStatement = new NamedStatement(TxUnit.getConnection());

        dtlStatement.prepare("SELECT A.BXI_ENABLED, A.PROD_CLS_ID, B.STK_ADOPTED, " +
                             "A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.TTL_QTY AS UNIT_QTY, 1" +
                             " AS QTY " +
                             "FROM BOX A LEFT OUTER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_C" +
                             "LS_ID) " + "WHERE A.BOX_CODE = :BOX_CODE");

        // Product lines of one box with their per-box quantities.
        NamedStatement detailStatement = new NamedStatement(TxUnit.getConnection());

        detailStatement.prepare("SELECT B.PROD_ID, D.STK_ADOPTED, B.QTY " +
                                "FROM (((BOX A INNER JOIN BOX_DTL B ON (A.BOX_CODE = B.BOX_C" +
                                "ODE)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER" +
                                " JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) " +
                                "WHERE A.BOX_CODE = :BOX_CODE");

        HashMap fields = new HashMap();

        fields.put("QTY_BXD", "QTY");

        HashMap packedFields = new HashMap();

        packedFields.put("QTY_BXD", "QTY");
        packedFields.put("QTY_PCKD", "QTY");

        RecordSet boxDtls = new RecordSet();

        // Lines with a zero QTY are skipped without looking the box up.
        for (int i = 0; i < dtls.recordCount(); ++i) {
            Record dtl = dtls.getRecord(i);
            String boxCode = dtl.getField("BOX_CODE").getString();
            BigDecimal qty = dtl.getField("QTY").getNumber();

            if (qty.compareTo(BigDecimal.ZERO) != 0) {
                dtlStatement.setString("BOX_CODE", boxCode);
                RecordSetHelper.loadFromResultSet(dtlStatement.executeQuery(),
                        boxDtls);

                // An unknown box aborts the call with the box code in the message.
                if (boxDtls.recordCount() == 0)
                    throw new Exception(MessageFormat.
                                        format(messages.getString(
                        "MSG_BOXED_STOCK_NOT_FOUND"), new Object[] { boxCode }));

                boolean bxiEnabled = BoolStr.getBoolean(boxDtls.getRecord(0).
                                                        getField("BXI_ENABLED")
                                                        .getString());

                detailStatement.setString("BOX_CODE", boxCode);

                ResultSet rslt = detailStatement.executeQuery();

                // Assorted BXI boxes add only to QTY_BXD; all other boxes add to both QTY_BXD and
                // QTY_PCKD of boxedStocks.
                if (stkAdopted && reverse && bxiEnabled) {
                    RecordSetHelper.appendFromRecordSet(assorted, boxDtls);
                    RecordSetHelper.appendFromResultSet(rslt, boxedStocks,
                            fields, null);
                } else {
                    RecordSetHelper.appendFromResultSet(rslt, boxedStocks,
                            packedFields, null);
                }
            }
        }

        dtlStatement.close();
        detailStatement.close();
        // Header rows are summed per class key into the caller's stocks.
        RecordSetHelper.aggregateRecordSet(stocks, assorted,
                                           new String[] {
                                           "PROD_CLS_ID", "COLOR_ID", "EDITION",
                                           "EGN_STR" }, new String[] { "QTY" },
                                           new String[] {
                                           "STK_ADOPTED", "SAT_ID",
                                           "UNIT_QTY" });
        // Product rows are summed per product into the caller's packedStocks, both count columns
        // at once.
        RecordSetHelper.aggregateRecordSet(packedStocks, boxedStocks,
                                           new String[] { "PROD_ID" },
                                           new String[] { "QTY_BXD", "QTY_PCKD" },
                                           new String[] { "STK_ADOPTED" });
    }

    /**
     * Location form of collectPackStock. It builds its two working layouts field by field instead
     * of from empty queries, and it uses two filters per line: one stamps the line's location ids
     * on packed rows, and the other also stamps the line's QTY on assorted rows. The caller's
     * stocks receives class rows summed per class and location, and packedStocks receives QTY_BXD
     * and QTY_PCKD totals per product and location.
     */
    private void collectPackLocationStock(boolean reverse, RecordSet dtls,
                                          RecordSet stocks, RecordSet packedStocks,
                                          boolean stkAdopted, boolean bxiTracked) throws
            Exception {
        // A transfer when both location columns exist; this picks the location fields of both
        // layouts and the grouping keys.
        boolean xfered = (dtls.getFormat().getField("FROM_LOC_ID") != null) &&
                         (dtls.getFormat().
                          getField("TO_LOC_ID") != null);

        RecordSet assorted = new RecordSet();
        // Assorted-row layout: the class key, SAT_ID and UNIT_QTY, then the location field or
        // fields, then QTY, which is appended after them.
        RecordFormat dfr = new RecordFormat("@");

        dfr.appendField(new RecordFieldFormat("PROD_CLS.PROD_CLS_ID"));
        dfr.appendField(new RecordFieldFormat("PROD_CLS.STK_ADOPTED"));
        dfr.appendField(new RecordFieldFormat("PROD_CLS.COLOR_ID"));
        dfr.appendField(new RecordFieldFormat("LOC_AST.EDITION"));
        dfr.appendField(new RecordFieldFormat("LOC_AST.EGN_STR"));
        dfr.appendField(new RecordFieldFormat("LOC_AST.SAT_ID"));
        dfr.appendField(new RecordFieldFormat("LOC_AST.UNIT_QTY"));

        if (xfered) {
            dfr.appendField(new RecordFieldFormat("GMN_DTL.FROM_LOC_ID"));
            dfr.appendField(new RecordFieldFormat("GMN_DTL.TO_LOC_ID"));
        } else
            dfr.appendField(new RecordFieldFormat("WAREH_LOC.LOC_ID"));

        RecordSet stubDtls = new RecordSet();

        dfr.appendField(new RecordFieldFormat("STB_DTL.QTY"));
        // Applies the finished layout to the assorted working set.
        assorted.clear(dfr);
        assorted.setTrace(false);

        // Packed layout per product: PROD_ID, STK_ADOPTED, the location field or fields, then
        // QTY_BXD and QTY_PCKD.
        RecordFormat psfmt0 = new RecordFormat("@");

        psfmt0.appendField(new RecordFieldFormat("PRODUCT.PROD_ID"));
        psfmt0.appendField(new RecordFieldFormat("PROD_CLS.STK_ADOPTED"));

        if (xfered) {
            psfmt0.appendField(new RecordFieldFormat("GMN_DTL.FROM_LOC_ID"));
            psfmt0.appendField(new RecordFieldFormat("GMN_DTL.TO_LOC_ID"));
        } else {
            psfmt0.appendField(new RecordFieldFormat("WAREH_LOC.LOC_ID"));
        }
        psfmt0.appendField(new RecordFieldFormat("LOC_STK.QTY_BXD"));
        psfmt0.appendField(new RecordFieldFormat("LOC_STK.QTY_PCKD"));
        stubDtls.clear(psfmt0);
        stubDtls.setTrace(false);

        NamedStatement dtlStatement = new NamedStatement(TxUnit.getConnection());

        dtlStatement.prepare("SELECT A.BXI_ENABLED, A.PROD_CLS_ID, B.STK_ADOPTED, " +
                             "A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.TTL_QTY AS UNIT_QTY, 1" +
                             " AS QTY " +
                             "FROM BOX A LEFT OUTER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_C" +
                             "LS_ID) " + "WHERE A.BOX_CODE = :BOX_CODE");

        NamedStatement detailStatement = new NamedStatement(TxUnit.getConnection());

        detailStatement.prepare("SELECT B.PROD_ID, D.STK_ADOPTED, B.QTY " +
                                "FROM (((BOX A INNER JOIN BOX_DTL B ON (A.BOX_CODE = B.BOX_C" +
                                "ODE)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID)) INNER" +
                                " JOIN PROD_CLS D ON (C.PROD_CLS_ID = D.PROD_CLS_ID)) " +
                                "WHERE A.BOX_CODE = :BOX_CODE");

        // packedControlFilter carries only location ids. detailControlFilter also carries QTY, so
        // an assorted row gets the line's box count in place of the header's constant 1.
        HashMap packedControlFilter = new HashMap();
        HashMap detailControlFilter = new HashMap();
        // Copy maps for the packed layout: packedFields0 fills QTY_BXD only, while packedFields1
        // fills both QTY_BXD and QTY_PCKD from the same QTY.
        HashMap packedFields0 = new HashMap();

        packedFields0.put("QTY_BXD", "QTY");

        HashMap packedFields1 = new HashMap();

        packedFields1.put("QTY_BXD", "QTY");
        packedFields1.put("QTY_PCKD", "QTY");

        // boxDtls receives the header query and boxDtls2 the product lines; both are loaded for
        // every non-zero line.
        RecordSet boxDtls = new RecordSet();
        RecordSet boxDtls2 = new RecordSet();

        for (int i = 0; i < dtls.recordCount(); ++i) {
            Record dtl = dtls.getRecord(i);
            String boxCode = dtl.getField("BOX_CODE").getString();
            BigDecimal qty = dtl.getField("QTY").getNumber();

            if (qty.compareTo(BigDecimal.ZERO) != 0) {
                // Both filters are refreshed for each line; their key set never changes within a
                // call, because xfered is fixed.
                if (xfered) {
                    packedControlFilter.put("FROM_LOC_ID", dtl.getField(
                            "FROM_LOC_ID").getNumber());
                    packedControlFilter.put("TO_LOC_ID", dtl.getField(
                            "TO_LOC_ID").getNumber());
                    detailControlFilter.put("FROM_LOC_ID", dtl.getField(
                            "FROM_LOC_ID").getNumber());
                    detailControlFilter.put("TO_LOC_ID", dtl.getField(
                            "TO_LOC_ID").getNumber());
                } else {
                    packedControlFilter.put("LOC_ID", dtl.getField("LOC_ID").
                                            getNumber());
                    detailControlFilter.put("LOC_ID", dtl.getField("LOC_ID").
                                            getNumber());
                }

                detailControlFilter.put("QTY", qty);
                dtlStatement.setString("BOX_CODE", boxCode);
                RecordSetHelper.loadFromResultSet(dtlStatement.executeQuery(),
                        boxDtls);

                if (boxDtls.recordCount() == 0)
                    throw new Exception(MessageFormat.
                                        format(messages.getString(
                        "MSG_BOXED_STOCK_NOT_FOUND"), new Object[] { boxCode }));

                boolean bxiEnabled = BoolStr.getBoolean(boxDtls.getRecord(0).
                                                        getField("BXI_ENABLED")
                                                        .getString());

                detailStatement.setString("BOX_CODE", boxCode);
                RecordSetHelper.loadFromResultSet(detailStatement.executeQuery(),
                        boxDtls2);

                // For assorted BXI boxes in a reversal where assorted stock is adopted, the header
                // becomes a class row and the lines add to QTY_BXD only; in every other case the
                // lines add to both counts.
                if (stkAdopted && reverse && bxiEnabled) {
                    RecordSetHelper.appendFromRecordSet(assorted, boxDtls,
                                                        null,
                                                        detailControlFilter, 0);
                    RecordSetHelper.appendFromRecordSet(stubDtls, boxDtls2,
                            packedFields0,
                            packedControlFilter, 0);
                } else {
                    RecordSetHelper.appendFromRecordSet(stubDtls, boxDtls2,
                            packedFields1,
                            packedControlFilter, 0);
                }
            }
        }

        dtlStatement.close();
        detailStatement.close();
        // Class rows are summed per class key and location into stocks.
        RecordSetHelper.aggregateRecordSet(stocks, assorted,
                                           xfered ? new String[] {
                                           "PROD_CLS_ID", "COLOR_ID", "EDITION",
                                           "EGN_STR", "FROM_LOC_ID",
                                           "TO_LOC_ID" } : new String[] {
                                           "PROD_CLS_ID", "COLOR_ID", "EDITION",
                                           "EGN_STR", "LOC_ID" },
                                           new String[] { "QTY" },
                                           new String[] {
                                           "STK_ADOPTED", "SAT_ID", "UNIT_QTY" });
        // Packed rows are summed per product and location into packedStocks.
        RecordSetHelper.aggregateRecordSet(packedStocks, stubDtls,
                                           xfered ? new String[] {
                                           "PROD_ID", "FROM_LOC_ID", "TO_LOC_ID" } :
                                           new String[] { "PROD_ID", "LOC_ID" },
                                           new String[] {
                                           "QTY_BXD", "QTY_PCKD" },
                                           new String[] { "STK_ADOPTED" });
    }

    /**
     * Applies box lines (BOX_CODE, BXI_ENABLED, QTY) to the warehouse box balances in WAREH_BST
     * and logs each line in WAREH_BST_TX with its new balance. It updates first and inserts only
     * when no row exists, and it removes rows whose counters all reach zero. Unless the warehouse
     * allows negative stock, it gathers the lines that would go below zero into one exception.
     * Nothing is done when the warehouse adopts neither stock nor boxed stock, or when there are
     * no lines.
     */
    private void postWarehouseBoxedStock(BigDecimal warehId, String stkType,
                                         BigDecimal docOwnerId, String docNum,
                                         Date fsclDate, RecordSet details, boolean reverse) throws
            Exception {
        NamedStatement warehStatement = new NamedStatement(TxUnit.getConnection());

        // Status 'D' is excluded for both the warehouse and its unit, so a warehouse marked that
        // way is reported as unknown below.
        warehStatement.prepare("SELECT A.STK_ADOPTED, A.BST_ADOPTED, A.NEG_STK " +
                               "FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNI" +
                               "T_ID)) " + "WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <" +
                               "> :UNIT_STATUS AND A.WAREH_ID = :WAREH_ID ");
        warehStatement.setBigDecimal("WAREH_ID", warehId);
        warehStatement.setString("WAREH_STATUS", "D");
        warehStatement.setString("UNIT_STATUS", "D");

        ResultSet warehRSet = warehStatement.executeQuery();

        // A missing or excluded warehouse raises MSG_UNKNOWN_OBJECT with the WAREH caption and the
        // id.
        if (!warehRSet.next())
            throw new Exception(MessageFormat.
                                format(DataModel.getDefault().getSentence(
                    "MSG_UNKNOWN_OBJECT"), new Object[] {
                                   DataModel.getDefault().getCaption("WAREH"),
                                   warehId }));

        if (!BoolStr.getBoolean(warehRSet.getString("STK_ADOPTED")) ||
            !BoolStr.getBoolean(warehRSet.getString("BST_ADOPTED")) ||
            details.recordCount() == 0) {
            return;
        }

        // When NEG_STK is set, balances may go below zero and no negative check is made.
        boolean negStk = BoolStr.getBoolean(warehRSet.getString("NEG_STK"));

        warehRSet.close();
        warehStatement.close();

        // One server time stamps every transaction row written by this call.
        Date now = WaiterFactory.getWaiter(SysInformationHome.
                class).now();
        // Adds the signed line quantity to the balance. An update that changes zero rows means the
        // warehouse has no row for the box yet.
        String updateSql = "UPDATE WAREH_BST SET STK_ON_HAND = STK_ON_HAND + :QTY WHERE W" +
                           "AREH_ID = :WAREH_ID AND BOX_CODE = :BOX_CODE";
        NamedStatement updateStatement = new NamedStatement(TxUnit.getConnection());

        updateStatement.prepare(updateSql);
        updateStatement.setBigDecimal("WAREH_ID", warehId);

        // A new balance row takes the line quantity as its whole on-hand; all other counters start
        // at zero.
        String insertSql = "INSERT INTO WAREH_BST (WAREH_ID, BOX_CODE, BXI_ENABLED, STK_ON_H" +
                           "AND, QTY_EXPD, QTY_IN_TRAN, QTY_BKD, QTY_CMTD) VALUES (:WAREH_ID, :BOX_CO" +
                           "DE, :BXI_ENABLED, :QTY, 0, 0, 0, 0)";
        NamedStatement insertStatement = new NamedStatement(TxUnit.getConnection());

        insertStatement.prepare(insertSql);
        insertStatement.setBigDecimal("WAREH_ID", warehId);

        // Deletes only a row whose on-hand and every pending counter are zero, so a box still
        // expected, in transit, booked or committed keeps its row.
        String deleteSql = "DELETE FROM WAREH_BST WHERE WAREH_ID = :WAREH_ID AND BOX_CODE = :" +
                           "BOX_CODE AND STK_ON_HAND = 0 AND QTY_EXPD = 0 AND QTY_IN_TRAN = " +
                           "0 AND QTY_BKD = 0 AND QTY_CMTD = 0";
        NamedStatement deleteStatement = new NamedStatement(TxUnit.getConnection());

        deleteStatement.prepare(deleteSql);
        deleteStatement.setBigDecimal("WAREH_ID", warehId);

        // Reads the balance after the update, both for the negative check and for the log row.
        String stockSql = "SELECT STK_ON_HAND, QTY_BKD, QTY_CMTD FROM WAREH_BST WHERE WA" +
                          "REH_ID = :WAREH_ID AND BOX_CODE = :BOX_CODE";
        NamedStatement stockStatement = new NamedStatement(TxUnit.getConnection());

        stockStatement.prepare(stockSql);
        stockStatement.setBigDecimal("WAREH_ID", warehId);

        // Document fields and time are bound once; each line then binds its own id, box, quantity
        // and balance.
        String txSql = "INSERT INTO WAREH_BST_TX (WAREH_ID, WAREH_BST_TX_ID, FSCL_DATE, " +
                       "TX_TIME, BOX_CODE, TX_QTY, STK_ON_HAND, DOC_TYPE, DOC_UNIT_ID, DOC_NU" +
                       "M) VALUES (:WAREH_ID, :WAREH_BST_TX_ID, :FSCL_DATE, :TX_TIME, :BOX_CODE, " +
                       ":TX_QTY, :STK_ON_HAND, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM)";
        NamedStatement txStatement = new NamedStatement(TxUnit.getConnection());

        txStatement.prepare(txSql);
        txStatement.setBigDecimal("WAREH_ID", warehId);
        txStatement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
        txStatement.setTimestamp("TX_TIME", new Timestamp(now.getTime()));
        txStatement.setString("DOC_TYPE", stkType);
        txStatement.setBigDecimal("DOC_UNIT_ID", docOwnerId);
        txStatement.setString("DOC_NUM", docNum);

        SysRefNumberHome refNumberHome = WaiterFactory.
                                         getWaiter(SysRefNumberHome.class);
        // One transaction id is reserved per detail line. fetch returns an array for several ids
        // and a single number for one id, and the single number is wrapped so both cases are
        // indexed the same way.
        Object warehTxIds[] = null;

        if (details.recordCount() > 1) {
            warehTxIds = (Object[]) refNumberHome.fetch("WAREH_BST_TX_ID",
                    warehId,
                    details.recordCount());
        } else {
            BigDecimal warehTxId = (BigDecimal) refNumberHome.fetch(
                    "WAREH_BST_TX_ID",
                    warehId,
                    details.recordCount());
            warehTxIds = new Object[] { warehTxId };
        }

        // Lines are visited through an index keyed on BOX_CODE; rcrdIdx counts the visited lines
        // and picks the matching reserved id.
        Index index = new Index(new String[] { "BOX_CODE" });

        index.build(details);

        ArrayList negative = null;
        int rcrdIdx = 0;

        for (Record detail : index.list()) {
            boolean nagtv = false;
            String boxCode = detail.getField("BOX_CODE").getString();
            String bxiEnabled = detail.getField("BXI_ENABLED").getString();
            BigDecimal qty = detail.getField("QTY").getNumber();

            // A reversal removes what the forward posting added: +3 becomes -3.
            if (reverse) {
                qty = qty.negate();
            }

            BigDecimal nagtvQty = BigDecimal.ZERO;
            BigDecimal stkOnHand = BigDecimal.ZERO;

            updateStatement.setString("BOX_CODE", boxCode);
            updateStatement.setBigDecimal("QTY", qty);

            // No row existed. Example: a line of -2 with NEG_STK off is recorded as "BOX:-2" and
            // no row is created, while a positive line, or any line when negatives are allowed,
            // inserts a new row. In either case the logged balance equals the line quantity.
            if (updateStatement.executeUpdate() == 0) {
                if (!negStk && (qty.compareTo(BigDecimal.ZERO) < 0)) {
                    nagtv = true;
                    nagtvQty = qty;
                } else {
                    insertStatement.setString("BOX_CODE", boxCode);
                    insertStatement.setString("BXI_ENABLED", bxiEnabled);
                    insertStatement.setBigDecimal("QTY", qty);
                    insertStatement.executeUpdate();
                }

                stkOnHand = qty;
            } else {
                // The row existed and was updated; its new on-hand decides both the negative check
                // and the clean-up.
                stockStatement.setString("BOX_CODE", boxCode);

                ResultSet rSet = stockStatement.executeQuery();

                if (rSet.next()) {
                    stkOnHand = rSet.getBigDecimal("STK_ON_HAND");
                }

                rSet.close();

                // Example: an on-hand of 1 and a line of -3 give -2, which is reported when
                // NEG_STK is off.
                if (!negStk && (stkOnHand.compareTo(BigDecimal.ZERO) < 0)) {
                    nagtv = true;
                    nagtvQty = stkOnHand;
                }

                // At zero on-hand the delete removes the row only if its other counters are zero
                // as well.
                if (stkOnHand.compareTo(BigDecimal.ZERO) == 0) {
                    deleteStatement.setString("BOX_CODE", boxCode);
                    deleteStatement.executeUpdate();
                }
            }

            // The list is created on the first negative, so a null list means every line so far
            // was valid.
            if (nagtv) {
                if (negative == null)
                    negative = new ArrayList();

                String nagtvStrng = boxCode + ':' + nagtvQty;

                negative.add(nagtvStrng);
            }

            // Transaction rows are written only while no negative has been found. After the first
            // one, later lines still update balances but are not logged, and the loop stops once
            // 100 negatives are listed. The exception below then ends the call, and the public
            // caller marks the transaction for rollback.
            if (negative == null) {
                txStatement.setBigDecimal("WAREH_BST_TX_ID",
                                          (BigDecimal) warehTxIds[rcrdIdx]);
                txStatement.setString("BOX_CODE", detail.getField("BOX_CODE").
                                      getString());
                txStatement.setBigDecimal("TX_QTY", qty);
                txStatement.setBigDecimal("STK_ON_HAND", stkOnHand);
                txStatement.executeUpdate();
            } else if (negative.size() >= 100) {
                break;
            }

            ++rcrdIdx;
        }

        // Builds the list text: entries are sorted and placed five per line, separated by commas.
        // Example: seven entries put entries 1 to 5 on the first line and entries 6 and 7 on the
        // second.
        if (negative != null) {
            StringBuffer nagtvList = new StringBuffer();
            String nagtvArray[] = (String[]) negative.toArray(new String[0]);

            Arrays.sort(nagtvArray);

            for (int i = 0; i < nagtvArray.length; ++i) {
                if (i % 5 != 0)
                    nagtvList.append(", ");
                else if (i != 0)
                    nagtvList.append(System.getProperty("line.separator"));

                nagtvList.append(nagtvArray[i]);
            }

            // The message names the warehouse by its unit code, not its id.
            SysUnitHome sysUnitHome = WaiterFactory.getWaiter(
                    SysUnitHome.class);
            String warehCode = sysUnitHome.getCode(warehId);

            throw new Exception(MessageFormat.
                                format(messages.getString(
                    "MSG_NEGATIVE_BOXED_STOCK_IS_NOT_ALLOWE"), new Object[] {
                                   warehCode, nagtvList.toString() }));
        }

        insertStatement.close();
        updateStatement.close();
        deleteStatement.close();
        stockStatement.close();
        txStatement.close();
    }

    /**
     * Location counterpart of postWarehouseBoxedStock, working on LOC_BST and LOC_BST_TX keyed by
     * warehouse, box and location. A transfer line with FROM_LOC_ID and TO_LOC_ID is posted twice,
     * out of the source and into the destination, with its own transaction row for each. Negatives
     * are checked against NEG_LOC_STK except at the warehouse's delivery and receiving locations,
     * and each negative becomes its own formatted message.
     */
    private void postLocationBoxedStock(BigDecimal warehId, String stkType,
                                        BigDecimal docOwnerId, String docNum,
                                        Date fsclDate, RecordSet details,
                                        boolean reverse) throws Exception {
        NamedStatement warehStatement = new NamedStatement(TxUnit.getConnection());

        warehStatement.prepare(
                "SELECT A.STK_ADOPTED, A.BST_ADOPTED, A.LOC_ADOPTED, A.NEG_LOC_STK, A.DELIV_LOC_ID, A.RCV_LOC_ID " +
                "FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) "
                + "WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS AND A.WAREH_ID = :WAREH_ID ");
        warehStatement.setBigDecimal("WAREH_ID", warehId);
        warehStatement.setString("WAREH_STATUS", "D");
        warehStatement.setString("UNIT_STATUS", "D");

        ResultSet warehRSet = warehStatement.executeQuery();

        if (!warehRSet.next())
            throw new Exception(MessageFormat.
                                format(DataModel.getDefault().getSentence(
                    "MSG_UNKNOWN_OBJECT"), new Object[] {
                                   DataModel.getDefault().getCaption("WAREH"),
                                   warehId }));

        // Without stock or boxed stock adopted nothing is posted. A warehouse that adopts both but
        // does not adopt locations cannot take location postings and raises
        // IllegalAccessException.
        if (!BoolStr.getBoolean(warehRSet.getString("STK_ADOPTED")) ||
            !BoolStr.getBoolean(warehRSet.getString("BST_ADOPTED"))) {
            return;
        } else if (!BoolStr.getBoolean(warehRSet.getString("LOC_ADOPTED")))
            throw new IllegalAccessException();

        boolean negLocStk = BoolStr.getBoolean(warehRSet.getString(
                "NEG_LOC_STK"));
        // The delivery and receiving locations may be null; a null one exempts no location.
        BigDecimal delifLocId = warehRSet.getBigDecimal("DELIV_LOC_ID");
        BigDecimal recvLocId = warehRSet.getBigDecimal("RCV_LOC_ID");

        warehRSet.close();
        warehStatement.close();

        boolean xfered =
                (details.getFormat().getField("FROM_LOC_ID") != null) &&
                (details.getFormat().getField("TO_LOC_ID") != null);

        Date now = WaiterFactory.getWaiter(SysInformationHome.
                class).now();
        String updateSql = "UPDATE LOC_BST SET STK_ON_HAND = STK_ON_HAND + :QTY WHERE WAREH_" +
                           "ID = :WAREH_ID AND BOX_CODE = :BOX_CODE AND LOC_ID = :LOC_ID";
        NamedStatement updateStatement = new NamedStatement(TxUnit.getConnection());

        updateStatement.prepare(updateSql);
        updateStatement.setBigDecimal("WAREH_ID", warehId);

        String insertSql = "INSERT INTO LOC_BST (WAREH_ID, BOX_CODE, LOC_ID, BXI_ENABLED, STK_ON_" +
                           "HAND, QTY_EXPD, QTY_CMTD) VALUES (:WAREH_ID, :BOX_CODE, :LOC_ID, :BXI_ENABLED, " +
                           ":QTY, 0, 0)";
        NamedStatement insertStatement = new NamedStatement(TxUnit.getConnection());

        insertStatement.prepare(insertSql);
        insertStatement.setBigDecimal("WAREH_ID", warehId);

        String deleteSql = "DELETE FROM LOC_BST WHERE WAREH_ID = :WAREH_ID AND BOX_CODE = :BOX_C" +
                           "ODE AND LOC_ID = :LOC_ID AND STK_ON_HAND = 0 AND QTY_EXPD = 0 AND QTY_CMTD = 0";
        NamedStatement deleteStatement = new NamedStatement(TxUnit.getConnection());

        deleteStatement.prepare(deleteSql);
        deleteStatement.setBigDecimal("WAREH_ID", warehId);

        String stockSql = "SELECT STK_ON_HAND, QTY_EXPD, QTY_CMTD FROM LOC_BST WHERE WAREH_ID " +
                          "= :WAREH_ID AND BOX_CODE = :BOX_CODE AND LOC_ID = :LOC_ID ";
        NamedStatement stockStatement = new NamedStatement(TxUnit.getConnection());

        stockStatement.prepare(stockSql);
        stockStatement.setBigDecimal("WAREH_ID", warehId);

        String txSql = "INSERT INTO LOC_BST_TX (WAREH_ID, LOC_BST_TX_ID, FSCL_DATE, TX_TIM" +
                       "E, BOX_CODE, LOC_ID, TX_QTY, STK_ON_HAND, DOC_TYPE, DOC_UNIT_ID, DOC_NUM" +
                       ") VALUES (:WAREH_ID, :LOC_BST_TX_ID, :FSCL_DATE, :TX_TIME, :BOX_CODE, " +
                       ":LOC_ID, :TX_QTY, :STK_ON_HAND, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM)";
        NamedStatement txStatement = new NamedStatement(TxUnit.getConnection());

        txStatement.prepare(txSql);
        txStatement.setBigDecimal("WAREH_ID", warehId);
        txStatement.setDate("FSCL_DATE", new java.sql.Date(fsclDate.getTime()));
        txStatement.setTimestamp("TX_TIME", new Timestamp(now.getTime()));
        txStatement.setString("DOC_TYPE", stkType);
        txStatement.setBigDecimal("DOC_UNIT_ID", docOwnerId);
        txStatement.setString("DOC_NUM", docNum);

        SysRefNumberHome refNumberHome = WaiterFactory.
                                         getWaiter(SysRefNumberHome.class);
        BigDecimal warehTxIds[] = null;

        // Ids reserved: one per line, or two per line for transfers. Example: three transfer lines
        // reserve six ids, and line r, pass p uses id 2r+p. Only a single non-transfer line uses
        // the single-value form of fetch, which is wrapped into an array.
        if ((details.recordCount() <= 1) && !xfered) {
            BigDecimal warehTxId = (BigDecimal) refNumberHome.fetch(
                    "LOC_BST_TX_ID",
                    warehId,
                    details.recordCount());
            warehTxIds = new BigDecimal[] { warehTxId };
        } else {
            warehTxIds = (BigDecimal[]) refNumberHome.fetch("LOC_BST_TX_ID",
                    warehId,
                    details.recordCount() *
                    (xfered ? 2 : 1));
        }

        ArrayList negative = null;
        String warehCode = null;
        LocationHome locationHome = null;
        Index index = null;

        // The index key includes the location field or fields, matching the row key of LOC_BST.
        if (xfered) {
            index = new Index(new String[] {
                              "BOX_CODE", "FROM_LOC_ID", "TO_LOC_ID" });
        } else {
            index = new Index(new String[] { "BOX_CODE", "LOC_ID" });
        }

        index.build(details);

        int rcrdIdx = 0;

        for (Record detail : index.list()) {
            String boxCode = detail.getField("BOX_CODE").getString();
            String bxiEnabled = detail.getField("BXI_ENABLED").getString();

            // A plain line takes one pass. For a transfer, pass 0 posts the source location and
            // pass 1 the destination.
            for (int pass = 0; pass < (xfered ? 2 : 1); ++pass) {
                // QTY is read again on each pass, so the sign flip of one pass does not carry into
                // the next.
                BigDecimal qty = detail.getField("QTY").getNumber();
                int idx = xfered ? ((2 * rcrdIdx) + pass) : rcrdIdx;
                BigDecimal locId = null;

                if (xfered)
                    locId = (pass == 0) ?
                            detail.getField("FROM_LOC_ID").getNumber() :
                            detail.getField("TO_LOC_ID").getNumber();
                else
                    locId = detail.getField("LOC_ID").getNumber();

                // Sign rule: a plain line is negated on reversal, and a transfer takes from the
                // source and adds to the destination, with a reversal swapping the two. Example:
                // moving 4 from L1 to L2 posts -4 at L1 and +4 at L2; its reversal posts +4 at L1
                // and -4 at L2.
                if ((!xfered && reverse) || (xfered && (pass == 0) && !reverse) ||
                    (xfered && (pass == 1) && reverse)) {
                    qty = qty.negate();
                }

                boolean nagtv = false;
                BigDecimal nagtvQty = BigDecimal.ZERO;
                BigDecimal stkOnHand = BigDecimal.ZERO;

                updateStatement.setString("BOX_CODE", boxCode);
                updateStatement.setBigDecimal("LOC_ID", locId);
                updateStatement.setBigDecimal("QTY", qty);

                if (updateStatement.executeUpdate() == 0) {
                    // No row existed and the quantity is negative. It is refused unless negatives
                    // are allowed or the location is the delivery or receiving location; in those
                    // cases a negative row is inserted.
                    if (!negLocStk && (qty.compareTo(BigDecimal.ZERO) < 0) &&
                        ((delifLocId == null) ||
                         (locId.compareTo(delifLocId) != 0)) &&
                        ((recvLocId == null) || (locId.compareTo(recvLocId) != 0))) {
                        nagtv = true;
                        nagtvQty = qty;
                    } else {
                        insertStatement.setString("BOX_CODE", boxCode);
                        insertStatement.setBigDecimal("LOC_ID", locId);
                        insertStatement.setString("BXI_ENABLED", bxiEnabled);
                        insertStatement.setBigDecimal("QTY", qty);
                        insertStatement.executeUpdate();
                    }

                    stkOnHand = qty;
                } else {
                    stockStatement.setString("BOX_CODE", boxCode);
                    stockStatement.setBigDecimal("LOC_ID", locId);

                    ResultSet rSet = stockStatement.executeQuery();

                    if (rSet.next()) {
                        stkOnHand = rSet.getBigDecimal("STK_ON_HAND");
                    }

                    rSet.close();

                    // The same exemption applies to an existing row whose new balance is below
                    // zero.
                    if (!negLocStk && (stkOnHand.compareTo(BigDecimal.ZERO) < 0) &&
                        ((delifLocId == null) ||
                         (locId.compareTo(delifLocId) != 0)) &&
                        ((recvLocId == null) || (locId.compareTo(recvLocId) != 0))) {
                        nagtv = true;
                        nagtvQty = stkOnHand;
                    }

                    if (stkOnHand.compareTo(BigDecimal.ZERO) == 0) {
                        deleteStatement.setString("BOX_CODE", boxCode);
                        deleteStatement.setBigDecimal("LOC_ID", locId);
                        deleteStatement.executeUpdate();
                    }
                }

                // The warehouse code and LocationHome are fetched on the first negative only and
                // reused for later messages.
                if (nagtv) {
                    if (negative == null)
                        negative = new ArrayList();

                    if (warehCode == null) {
                        SysUnitHome sysUnitHome = WaiterFactory.
                                                  getWaiter(SysUnitHome.class);
                        warehCode = sysUnitHome.getCode(warehId);
                    }

                    if (locationHome == null)
                        locationHome = WaiterFactory.getWaiter(
                                LocationHome.class);

                    // Each entry is a complete message naming the box, the warehouse code, the
                    // location number and the offending quantity.
                    String nagtvStrng =
                            MessageFormat.format(messages.getString(
                            "MSG_NEGATIVE_LOCATION_BOXED_STOCK_IS_NOT_ALLOWED"),
                                                 new Object[] {
                                                 boxCode, warehCode,
                                                 locationHome.getNumber(locId),
                                                 nagtvQty });

                    negative.add(nagtvStrng);
                }

                // As in the warehouse version, logging stops at the first negative. The break at
                // 100 negatives leaves only the pass loop, so the outer loop moves on to the next
                // line.
                if (negative == null) {
                    txStatement.setBigDecimal("LOC_BST_TX_ID",
                            warehTxIds[idx]);
                    txStatement.setString("BOX_CODE", detail.getField("BOX_CODE").
                                          getString());
                    txStatement.setBigDecimal("LOC_ID", locId);
                    txStatement.setBigDecimal("TX_QTY", qty);
                    txStatement.setBigDecimal("STK_ON_HAND", stkOnHand);
                    txStatement.executeUpdate();
                } else if (negative.size() >= 100)
                    break;
            }

            // Counts lines, not passes; for transfers the id index doubles it.
            ++rcrdIdx;
        }

        // Entries are sorted and joined one per line into the exception text.
        if (negative != null) {
            StringBuffer nagtvList = new StringBuffer();
            String nagtvArray[] = (String[]) negative.toArray(new String[0]);

            Arrays.sort(nagtvArray);

            for (int i = 0; i < nagtvArray.length; ++i) {
                if (i != 0)
                    nagtvList.append(System.getProperty("line.separator"));

                nagtvList.append(nagtvArray[i]);
            }

            throw new Exception(nagtvList.toString());
        }

        insertStatement.close();
        updateStatement.close();
        deleteStatement.close();
        stockStatement.close();
        txStatement.close();
    }

    /**
     * Adds each product's QTY_BXD and QTY_PCKD change to its WAREH_STK row. A row with all other
     * counters at zero is inserted when none exists, and the row is deleted when every counter
     * ends at zero. Products whose two changes are both zero are skipped, and reverse negates both
     * changes.
     */
    private void updateWarehouseStockQty(BigDecimal warehId, RecordSet stocks,
                                         boolean reverse) throws Exception {
        NamedStatement updateStatement = null;
        String updateSql = "UPDATE WAREH_STK SET QTY_BXD = QTY_BXD + :QTY_BXD, QTY_PCKD = QTY_P" +
                           "CKD + :QTY_PCKD WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID";

        updateStatement = new NamedStatement(TxUnit.getConnection());
        updateStatement.prepare(updateSql);
        updateStatement.setBigDecimal("WAREH_ID", warehId);

        String insertSql = "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_EXPD, Q" +
                           "TY_IN_TRAN, QTY_BKD, QTY_CMTD, QTY_HLDN, QTY_AST, QTY_BXD, QTY_PCKD) VA" +
                           "LUES (:WAREH_ID, :PROD_ID, 0, 0, 0, 0, 0, 0, 0, :QTY_BXD, :QTY_PCKD)";
        NamedStatement insertStatement = new NamedStatement(TxUnit.getConnection());

        insertStatement.prepare(insertSql);
        insertStatement.setBigDecimal("WAREH_ID", warehId);

        // The delete condition covers every counter of the row, so a product with any stock or
        // pending quantity keeps its row.
        String deleteSql = "DELETE FROM WAREH_STK WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PRO" +
                           "D_ID AND STK_ON_HAND = 0 AND QTY_EXPD = 0 AND QTY_IN_TRAN = 0 AND QTY" +
                           "_BKD = 0 AND QTY_CMTD = 0 AND QTY_HLDN = 0 AND QTY_AST = 0 AND QTY_BXD = " +
                           "0 AND QTY_PCKD = 0";
        NamedStatement deleteStatement = new NamedStatement(TxUnit.getConnection());

        deleteStatement.prepare(deleteSql);
        deleteStatement.setBigDecimal("WAREH_ID", warehId);

        // Rows are visited through an index on PROD_ID.
        Index index = new Index(new String[] { "PROD_ID" });

        index.build(stocks);

        for (Record stock : index.list()) {
            BigDecimal qtyBXD = stock.getField("QTY_BXD").getNumber();
            BigDecimal qtyPCKD = stock.getField("QTY_PCKD").getNumber();

            if ((qtyBXD.compareTo(BigDecimal.ZERO) != 0) ||
                (qtyPCKD.compareTo(BigDecimal.ZERO) != 0)) {
                if (reverse) {
                    qtyBXD = qtyBXD.negate();
                    qtyPCKD = qtyPCKD.negate();
                }

                updateStatement.setBigDecimal("PROD_ID",
                                              stock.getField("PROD_ID").
                                              getNumber());
                updateStatement.setBigDecimal("QTY_BXD", qtyBXD);
                updateStatement.setBigDecimal("QTY_PCKD", qtyPCKD);

                // Inserts only when the update found no row. The delete is tried only after a
                // successful update, because an inserted row holds at least one non-zero change.
                if (updateStatement.executeUpdate() == 0) {
                    insertStatement.setBigDecimal("PROD_ID",
                                                  stock.getField("PROD_ID").
                                                  getNumber());
                    insertStatement.setBigDecimal("QTY_BXD", qtyBXD);
                    insertStatement.setBigDecimal("QTY_PCKD", qtyPCKD);
                    insertStatement.executeUpdate();
                } else {
                    deleteStatement.setBigDecimal("PROD_ID",
                                                  stock.getField("PROD_ID").
                                                  getNumber());
                    deleteStatement.executeUpdate();
                }
            }
        }

        insertStatement.close();
        updateStatement.close();
        deleteStatement.close();
    }

    /**
     * Location form of updateWarehouseStockQty, working on LOC_STK keyed by warehouse, product and
     * location. A transfer row changes both locations: the source loses the counts and the
     * destination gains them, swapped on reversal, by the same sign rule as
     * postLocationBoxedStock.
     */
    private void updateLocationStockQty(BigDecimal warehId, RecordSet stocks,
                                        boolean reverse) throws Exception {
        boolean xfered = (stocks.getFormat().getField("FROM_LOC_ID") != null) &&
                         (stocks.getFormat().
                          getField("TO_LOC_ID") != null);

        NamedStatement updateStatement = null;
        String updateSql = "UPDATE LOC_STK SET QTY_BXD = QTY_BXD + :QTY_BXD, QTY_PCKD = QTY_PC" +
                           "KD + :QTY_PCKD WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_ID AND LO" +
                           "C_ID = :LOC_ID " + "";

        updateStatement = new NamedStatement(TxUnit.getConnection());
        updateStatement.prepare(updateSql);
        updateStatement.setBigDecimal("WAREH_ID", warehId);

        String insertSql = "INSERT INTO LOC_STK (WAREH_ID, LOC_ID, PROD_ID, STK_ON_HAND, QTY_EXP" +
                           "D, QTY_CMTD, QTY_AST, QTY_BXD, QTY_PCKD) VALUES (:WAREH_ID, :LOC_ID, :PRO" +
                           "D_ID, 0, 0, 0, 0, :QTY_BXD, :QTY_PCKD)";
        NamedStatement insertStatement = new NamedStatement(TxUnit.getConnection());

        insertStatement.prepare(insertSql);
        insertStatement.setBigDecimal("WAREH_ID", warehId);

        String deleteSql = "DELETE FROM LOC_STK WHERE WAREH_ID = :WAREH_ID AND PROD_ID = :PROD_I" +
                           "D AND LOC_ID = :LOC_ID AND STK_ON_HAND = 0 AND QTY_EXPD = 0  AND QTY_CMTD" +
                           " = 0 AND QTY_AST = 0 AND QTY_BXD = 0 AND QTY_PCKD = 0";
        NamedStatement deleteStatement = new NamedStatement(TxUnit.getConnection());

        deleteStatement.prepare(deleteSql);
        deleteStatement.setBigDecimal("WAREH_ID", warehId);

        Index index = null;

        if (xfered) {
            index = new Index(new String[] { "PROD_ID", "FROM_LOC_ID", "TO_LOC_ID" });
        } else {
            index = new Index(new String[] { "PROD_ID", "LOC_ID" });
        }

        index.build(stocks);

        for (Record stock : index.list()) {
            BigDecimal prodId = stock.getField("PROD_ID").getNumber();
            BigDecimal qtyBXD = stock.getField("QTY_BXD").getNumber();
            BigDecimal qtyPCKD = stock.getField("QTY_PCKD").getNumber();

            // The values read above only decide whether the row is skipped.
            if ((qtyBXD.compareTo(BigDecimal.ZERO) != 0) ||
                (qtyPCKD.compareTo(BigDecimal.ZERO) != 0)) {
                for (int pass = 0; pass < (xfered ? 2 : 1); ++pass) {
                    BigDecimal locId = null;

                    // Each pass starts from the record's quantities so the sign flip applies per location only.
                    qtyBXD = stock.getField("QTY_BXD").getNumber();
                    qtyPCKD = stock.getField("QTY_PCKD").getNumber();

                    if (xfered) {
                        locId = (pass == 0) ?
                                stock.getField("FROM_LOC_ID").getNumber() :
                                stock.getField("TO_LOC_ID").getNumber();
                    } else {
                        locId = stock.getField("LOC_ID").getNumber();
                    }

                    // Example: a QTY_BXD of 6 moved from L1 to L2 gives -6 at L1 and +6 at L2; the
                    // reversal gives +6 and -6.
                    if ((!xfered && reverse) || (xfered && (pass == 0) && !reverse) ||
                        (xfered && (pass == 1) && reverse)) {
                        qtyBXD = qtyBXD.negate();
                        qtyPCKD = qtyPCKD.negate();
                    }

                    updateStatement.setBigDecimal("LOC_ID", locId);
                    updateStatement.setBigDecimal("PROD_ID", prodId);
                    updateStatement.setBigDecimal("QTY_BXD", qtyBXD);
                    updateStatement.setBigDecimal("QTY_PCKD", qtyPCKD);

                    // Inserts when the location has no row; otherwise tries to drop the row if all
                    // its counters are now zero.
                    if (updateStatement.executeUpdate() == 0) {
                        insertStatement.setBigDecimal("LOC_ID", locId);

                        insertStatement.setBigDecimal("PROD_ID", prodId);
                        insertStatement.setBigDecimal("QTY_BXD", qtyBXD);
                        insertStatement.setBigDecimal("QTY_PCKD", qtyPCKD);
                        insertStatement.executeUpdate();
                    } else {
                        deleteStatement.setBigDecimal("LOC_ID", locId);

                        deleteStatement.setBigDecimal("PROD_ID", prodId);
                        deleteStatement.executeUpdate();
                    }
                }
            }
        }

        insertStatement.close();
        updateStatement.close();
        deleteStatement.close();
    }

    /**
     * Loads the WAREH_BST row of one box in one warehouse into records.value, creating a
     * TransientRecordSet when the holder is empty. It returns false with MSG_BOXED_STOCK_NOT_FOUND
     * when no row exists. Any exception is formatted into errorMessage and also returns false,
     * with no rollback because nothing is written.
     */
    public boolean get(BigDecimal warehId, String boxCode,
                       VariantHolder<Object> records,
                       VariantHolder<String> errorMessage) throws RemoteException {
        try {
            if (records.value == null)
                records.value = new TransientRecordSet();

            RecordSet recrds = (RecordSet) records.value;
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare("SELECT WAREH_ID, BOX_CODE, BXI_ENABLED, STK_ON_HAND, QTY_" +
                              "EXPD, QTY_IN_TRAN, QTY_BKD, QTY_CMTD " +
                              "FROM WAREH_BST WHERE WAREH_ID= :WAREH_ID AND BOX_CODE = :BOX_" +
                              "CODE ");
            statement.setBigDecimal("WAREH_ID", warehId);
            statement.setString("BOX_CODE", boxCode);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), recrds);

            // A box with no balance row is reported as not found even though the query itself
            // succeeded.
            boolean result = recrds.recordCount() > 0;

            if (!result)
                errorMessage.value = MessageFormat.format(messages.
                        getString("MSG_BOXED_STOCK_NOT_FOUND"),
                        new Object[] { boxCode });

            statement.close();

            return result;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);

            return false;
        }
    }

    /**
     * Lists the warehouse box balances visible to the session's owner, ordered by unit code,
     * warehouse number and box code. The WAREHOUSE_BST_VIEW permission yields allUnits and, when
     * not all units are allowed, the array of allowed unit ids. position is a bit set: bit 1 adds
     * warehouses the owner owns, bit 4 those with a WAREH_MTR row naming the owner as partner, bit
     * 8 those whose fiscal unit is the owner, and bit 2 those below the owner in a unit hierarchy.
     */
    public boolean list(int position, Object keyValues, VariantHolder<Object> records,
                        VariantHolder<String> errorMessage) throws RemoteException {
        try {
            VariantHolder allUnits = new VariantHolder();
            VariantHolder ownerIds = new VariantHolder();

            // A failed permission check aborts with the message that examine put into
            // errorMessage.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                examine(null, "WAREHOUSE_BST_VIEW", allUnits, ownerIds,
                        errorMessage))
                throw new Exception(errorMessage.value);

            RecordSet recrds = (RecordSet) records.value;
            // The owner id comes from the session context topic OWNER_ID and is written into the
            // SQL text as a number.
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().
                                 getContext().getTopic("OWNER_ID");
            // Maps each result column name to its table-qualified expression; the map is handed to
            // composeSql together with keyValues.
            HashMap fieldFilter = new HashMap();

            fieldFilter.put("WAREH_NUM", "C.UNIT_NUM");
            fieldFilter.put("WAREH_NAME", "B.UNIT_NAME");
            fieldFilter.put("UNIT_CODE", "D.UNIT_CODE");
            fieldFilter.put("WAREH_ID", "A.WAREH_ID");
            fieldFilter.put("UNIT_NAME", "D.UNIT_NAME");
            fieldFilter.put("VENDEE_CODE", "VE.UNIT_CODE");
            fieldFilter.put("BOX_CODE", "A.BOX_CODE");
            fieldFilter.put("BXI_ENABLED", "A.BXI_ENABLED");
            fieldFilter.put("STK_ON_HAND", "A.STK_ON_HAND");
            fieldFilter.put("QTY_EXPD", "A.QTY_EXPD");
            fieldFilter.put("QTY_IN_TRAN", "A.QTY_IN_TRAN");
            fieldFilter.put("QTY_BKD", "A.QTY_BKD");
            fieldFilter.put("QTY_CMTD", "A.QTY_CMTD");
            fieldFilter.put("TTL_QTY", "E.TTL_QTY");

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // Base query: the balance row joined to its warehouse, the warehouse unit, the owner's
            // numbering of the warehouse, the owner unit twice (as VE and D), the box and, through
            // outer joins, the box's class and product.
            String unionSql = "SELECT D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM" +
                              ", B.UNIT_NAME AS WAREH_NAME, A.BOX_CODE, E.PROD_CLS_ID, F.PROD_CLS_CO" +
                              "DE, F.PROD_NAME, E.PROD_ID, G.PROD_CODE, A.BXI_ENABLED, A.STK_ON_HAN" +
                              "D, A.QTY_EXPD, A.QTY_IN_TRAN, A.QTY_BKD, A.QTY_CMTD, E.TTL_QTY " +
                              "FROM ((((((((WAREH_BST A INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WA" +
                              "REH_ID)) INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) INNER" +
                              " JOIN SYS_UNIT_OWNER C ON (Z.OWNER_ID = C.OWNER_ID AND Z.WAREH_ID" +
                              " = C.UNIT_ID)) INNER JOIN SYS_UNIT VE ON (C.OWNER_ID = VE.UNIT_ID" +
                              ")) LEFT OUTER JOIN SYS_UNIT D ON (C.OWNER_ID = D.UNIT_ID)) INNER J" +
                              "OIN BOX E ON (A.BOX_CODE = E.BOX_CODE)) LEFT OUTER JOIN PROD_CLS " +
                              "F ON (E.PROD_CLS_ID = F.PROD_CLS_ID)) LEFT OUTER JOIN PRODUCT G O" +
                              "N (E.PROD_ID = G.PROD_ID))";
            StringBuffer restriction = new StringBuffer();

            // Starting with 1 = 2 keeps the group false until a bit adds an OR term, so position 0
            // matches nothing here. Example: position 5 without all units and with allowed ids 10
            // and 11 gives (((1 = 2 OR (Z.OWNER_ID = o) OR EXISTS(... WAREH_MTR ...)) AND
            // (A.WAREH_ID IN (10,11)))).
            restriction.append("(((1 = 2");

            // Bit 2 also admits the owner's own warehouses when not all units are allowed, because
            // the hierarchy term below matches only warehouses strictly below a unit.
            if (((position & 1) != 0) ||
                (((position & 2) != 0) &&
                 !((Boolean) allUnits.value).booleanValue()))
                restriction.append(" OR (Z.OWNER_ID = " + ownerId + ")");

            if ((position & 4) != 0) {
                restriction.append(" OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE" +
                                   " WAREH_ID = " + "A.WAREH_ID AND PTNR_ID = " +
                                   ownerId + ")");
            }

            if ((position & 8) != 0) {
                restriction.append(" OR (Z.FSCL_UNIT_ID = " + ownerId + ")");
            }

            restriction.append(")");

            // Without all-units permission, the owner-based matches are cut down to the allowed
            // warehouse ids.
            if (!((Boolean) allUnits.value).booleanValue()) {
                BigDecimal modeDomainIds[] = (BigDecimal[]) ownerIds.value;

                restriction.append(" AND (A.WAREH_ID IN (");

                for (int i = 0; i < modeDomainIds.length; ++i) {
                    if (i > 0)
                        restriction.append(",");

                    restriction.append(modeDomainIds[i]);
                }

                restriction.append("))");
            }

            restriction.append(")");

            // Bit 2 ORs in warehouses whose hierarchy path extends the path of a unit Z2: Z1's
            // HIERARCHY must start with Z2's HIERARCHY, then Z2's id and '|'. This term lies
            // outside the allowed-id filter. With limited rights, Z2 must be an allowed unit that
            // either is the owner or has the owner in its path; with all units, Z2 is the owner.
            if ((position & 2) !=
                0) {
                restriction.append(
                        " OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 WHERE Z1.UNIT_HIER_ID = Z2" +
                        ".UNIT_HIER_ID AND Z1.UNIT_ID = A.WAREH_ID AND ");

                if (!((Boolean) allUnits.value).booleanValue()) {
                    BigDecimal unitIds[] = (BigDecimal[]) ownerIds.value;

                    restriction.append("Z2.UNIT_ID IN (");

                    for (int i = 0; i < unitIds.length; ++i) {
                        if (i > 0)
                            restriction.append(",");

                        restriction.append(unitIds[i]);
                    }

                    restriction.append(") AND ($POS$(Z2.HIERARCHY, '|" + ownerId +
                                       '|' + "') > 0 OR Z2.UNIT_ID = " +
                                       ownerId + ")");
                } else {
                    restriction.append("Z2.UNIT_ID = " + ownerId);
                }

                restriction.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$" +
                                   "(Z2.UNIT_ID) $+$ '|%')");
            }

            restriction.append(")");
            // composeSql combines the base query, the restriction, the ordering and the key values
            // into the statement.
            ProvideHelper.composeSql(statement, unionSql, restriction.toString(),
                                     "", "",
                                     "D.UNIT_CODE, C.UNIT_NUM, A.BOX_CODE",
                                     keyValues,
                                     fieldFilter);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), recrds);
            statement.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);

            return false;
        }
    }

    /**
     * Lists the pending entries of one box in one warehouse, with the document unit's code and
     * name, ordered by stock type and document. records.value must already hold a RecordSet.
     */
    public boolean listPending(BigDecimal warehId, String boxCode,
                               VariantHolder<Object> records,
                               VariantHolder<String> errorMessage) throws RemoteException {
        try {
            RecordSet recrds = (RecordSet) records.value;
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare("SELECT A.STK_TYPE, A.DOC_TYPE, A.DOC_UNIT_ID, B.UNIT_CODE AS DO" +
                              "C_UNIT_CODE, B.UNIT_NAME AS DOC_UNIT_NAME, A.DOC_NUM, A.QTY, A.EST_DATE" +
                              " FROM (WAREH_BST_PG A INNER JOIN SYS_UNIT B ON (A.DOC_UNIT_ID = B.UNIT" +
                              "_ID)) " +
                              "WHERE A.WAREH_ID = :WAREH_ID AND A.BOX_CODE = :BOX_CODE " +
                              "ORDER BY A.STK_TYPE, A.DOC_TYPE, A.DOC_UNIT_ID, A.DOC_NUM");

            statement.setBigDecimal("WAREH_ID", warehId);
            statement.setString("BOX_CODE", boxCode);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), recrds);
            statement.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);

            return false;
        }
    }

    /**
     * Loads the LOC_BST rows of one box at every location of the warehouse. The outer join keeps
     * rows whose location has no WAREH_LOC entry, leaving number and name empty. Returns false
     * with MSG_BOXED_STOCK_NOT_FOUND when no rows exist.
     */
    public boolean getLocation(BigDecimal warehId, String boxCode,
                               VariantHolder<Object> records,
                               VariantHolder<String> errorMessage) throws RemoteException {
        try {
            RecordSet recrds = (RecordSet) records.value;
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare(
                    "SELECT A.WAREH_ID, A.BOX_CODE, A.LOC_ID, B.LOC_NUM, B.LOC_NAME, A.BXI_ENABLED, A.STK_ON_HAND, " +
                    "A.QTY_EXPD, A.QTY_CMTD " +
                    "FROM (LOC_BST A LEFT OUTER JOIN WAREH_LOC B ON (A.LOC_ID = B.LOC_ID)) "
                    +
                    "WHERE A.WAREH_ID= :WAREH_ID AND A.BOX_CODE = :BOX_CODE ");
            statement.setBigDecimal("WAREH_ID", warehId);
            statement.setString("BOX_CODE", boxCode);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), recrds);

            boolean result = recrds.recordCount() > 0;

            if (!result)
                errorMessage.value = MessageFormat.format(messages.
                        getString("MSG_BOXED_STOCK_NOT_FOUND"),
                        new Object[] { boxCode });

            statement.close();

            return result;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);

            return false;
        }
    }

    /**
     * Location form of list: the same permission pattern with LOCATION_BST_VIEW and the same
     * position bits, applied to LOC_BST rows with their location number and name, and also ordered
     * by location number.
     */
    public boolean listLocation(int position, Object keyValues,
                                VariantHolder<Object> records,
                                VariantHolder<String> errorMessage) throws RemoteException {
        try {
            VariantHolder allUnits = new VariantHolder();
            VariantHolder ownerIds = new VariantHolder();

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                examine(null, "LOCATION_BST_VIEW", allUnits, ownerIds,
                        errorMessage))
                throw new Exception(errorMessage.value);

            RecordSet recrds = (RecordSet) records.value;
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().
                                 getContext().getTopic("OWNER_ID");
            HashMap fieldFilter = new HashMap();

            fieldFilter.put("UNIT_CODE", "D.UNIT_CODE");
            fieldFilter.put("UNIT_NAME", "D.UNIT_NAME");
            fieldFilter.put("WAREH_ID", "A.WAREH_ID");
            fieldFilter.put("WAREH_NUM", "C.UNIT_NUM");
            fieldFilter.put("WAREH_NAME", "B.UNIT_NAME");
            fieldFilter.put("VENDEE_CODE", "VE.UNIT_CODE");
            fieldFilter.put("BOX_CODE", "A.BOX_CODE");
            fieldFilter.put("LOC_ID", "A.LOC_ID");
            fieldFilter.put("LOC_NUM", "E.LOC_NUM");
            fieldFilter.put("LOC_NAME", "E.LOC_NAME");
            fieldFilter.put("BXI_ENABLED", "A.BXI_ENABLED");
            fieldFilter.put("STK_ON_HAND", "A.STK_ON_HAND");
            fieldFilter.put("QTY_EXPD", "A.QTY_EXPD");
            fieldFilter.put("QTY_CMTD", "A.QTY_CMTD");
            fieldFilter.put("TTL_QTY", "E1.TTL_QTY");

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            String unionSql = "SELECT D.UNIT_CODE, D.UNIT_NAME, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM" +
                              ", B.UNIT_NAME AS WAREH_NAME, A.BOX_CODE, A.LOC_ID, E.LOC_NUM, E.LOC_NA" +
                              "ME, A.BXI_ENABLED, A.STK_ON_HAND, A.QTY_EXPD, A.QTY_CMTD, E1.TTL_QTY " +
                              "FROM (((((((LOC_BST A INNER JOIN WAREH Z ON (A.WAREH_ID = Z.WAREH_ID)" +
                              ") INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) INNER JOIN SYS_UNI" +
                              "T_OWNER C ON (Z.OWNER_ID = C.OWNER_ID AND Z.WAREH_ID = C.UNIT_ID)) INNE" +
                              "R JOIN SYS_UNIT VE ON (C.OWNER_ID = VE.UNIT_ID)) INNER JOIN SYS_UNIT D" +
                              " ON (C.OWNER_ID = D.UNIT_ID)) INNER JOIN BOX E1 ON (A.BOX_CODE = E1.BO" +
                              "X_CODE)) LEFT OUTER JOIN WAREH_LOC E ON (A.LOC_ID = E.LOC_ID))";
            StringBuffer restriction = new StringBuffer();

            // Same restriction shape as in list: owner terms ORed onto 1 = 2, cut down to the
            // allowed warehouses, then the hierarchy term ORed outside.
            restriction.append("(((1 = 2");

            if (((position & 1) != 0) ||
                (((position & 2) != 0) &&
                 !((Boolean) allUnits.value).booleanValue()))
                restriction.append(" OR (Z.OWNER_ID = " + ownerId + ")");

            if ((position & 4) != 0) {
                restriction.append(" OR EXISTS(SELECT 1 FROM WAREH_MTR WHERE" +
                                   " WAREH_ID = " + "A.WAREH_ID AND PTNR_ID = " +
                                   ownerId + ")");
            }

            if ((position & 8) != 0) {
                restriction.append(" OR (Z.FSCL_UNIT_ID = " + ownerId + ")");
            }

            restriction.append(")");

            if (!((Boolean) allUnits.value).booleanValue()) {
                BigDecimal modeDomainIds[] = (BigDecimal[]) ownerIds.value;

                restriction.append(" AND (A.WAREH_ID IN (");

                for (int i = 0; i < modeDomainIds.length; ++i) {
                    if (i > 0)
                        restriction.append(",");

                    restriction.append(modeDomainIds[i]);
                }

                restriction.append("))");
            }

            restriction.append(")");

            if ((position & 2) !=
                0) {
                restriction.append(
                        " OR EXISTS(SELECT 1 FROM SYS_UNIT_HIER_DTL Z1, SYS_UNIT_HIER_DTL Z2 WHERE Z1.UNIT_HIER_ID = Z2" +
                        ".UNIT_HIER_ID AND Z1.UNIT_ID = A.WAREH_ID AND ");

                if (!((Boolean) allUnits.value).booleanValue()) {
                    BigDecimal unitIds[] = (BigDecimal[]) ownerIds.value;

                    restriction.append("Z2.UNIT_ID IN (");

                    for (int i = 0; i < unitIds.length; ++i) {
                        if (i > 0)
                            restriction.append(",");

                        restriction.append(unitIds[i]);
                    }

                    restriction.append(") AND ($POS$(Z2.HIERARCHY, '|" + ownerId +
                                       '|' + "') > 0 OR Z2.UNIT_ID = " +
                                       ownerId + ")");
                } else {
                    restriction.append("Z2.UNIT_ID = " + ownerId);
                }

                restriction.append(" AND Z1.HIERARCHY LIKE Z2.HIERARCHY $+$ $NUMBERTOSTR$" +
                                   "(Z2.UNIT_ID) $+$ '|%')");
            }

            restriction.append(")");
            ProvideHelper.composeSql(statement, unionSql, restriction.toString(),
                                     "", "",
                                     "D.UNIT_CODE, C.UNIT_NUM, E.LOC_NUM, A.BOX_CODE",
                                     keyValues,
                                     fieldFilter);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), recrds);
            statement.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);

            return false;
        }
    }

    /**
     * Lists the pending entries of one box at one location, ordered by stock type and document;
     * records.value must already hold a RecordSet.
     */
    public boolean listLocationPending(BigDecimal warehId, String boxCode,
                                       BigDecimal locId, VariantHolder<Object> records,
                                       VariantHolder<String> errorMessage) throws
            RemoteException {
        try {
            RecordSet recrds = (RecordSet) records.value;
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare(
                    "SELECT A.STK_TYPE, A.DOC_TYPE, A.DOC_UNIT_ID, B.UNIT_CODE AS DOC_UNIT_CODE, B.UNIT_NAME AS DOC_UNIT_NAME, A.DOC_NUM, A.QTY, A.EST_DATE " +
                    "FROM (LOC_BST_PG A INNER JOIN SYS_UNIT B ON (A.DOC_UNIT_ID = B.UNIT_ID)) "
                    +
                    "WHERE WAREH_ID = :WAREH_ID AND BOX_CODE = :BOX_CODE AND LOC_ID = :LOC_ID " +
                    "ORDER BY A.STK_TYPE, A.DOC_TYPE, A.DOC_UNIT_ID, A.DOC_NUM");
            statement.setBigDecimal("WAREH_ID", warehId);
            statement.setString("BOX_CODE", boxCode);
            statement.setBigDecimal("LOC_ID", locId);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), recrds);
            statement.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);

            return false;
        }
    }

    /**
     * Registers a document's pending box quantities for a warehouse. It looks up in WAREH_CLU_DTL
     * the physical warehouse that the logical one belongs to and marks the box counters on both.
     * It then expands the boxes with collectWarehouseStock and registers the resulting class and
     * product rows with AssortedStockHome and StockHome, for the given warehouse only.
     */
    public boolean registerPending(BigDecimal warehId, String stkType,
                                   String docType, BigDecimal docUnitId,
                                   String docNum, RecordSet details,
                                   boolean reverse,
                                   VariantHolder<String> errorMessage) {
        try {
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());
            BigDecimal physWarehId = null;

            statement.prepare(
                    "SELECT PHY_WAREH_ID FROM WAREH_CLU_DTL WHERE LGC_WAREH_ID = :LGC_WAREH_ID");
            statement.setBigDecimal("LGC_WAREH_ID", warehId);

            ResultSet phyWarehIdRSet = statement.executeQuery();

            // With no cluster row, physWarehId stays null and that entry is skipped below.
            if (phyWarehIdRSet.next())
                physWarehId = phyWarehIdRSet.getBigDecimal("PHY_WAREH_ID");

            phyWarehIdRSet.close();

            BigDecimal warehIdArray[] = { warehId, physWarehId };

            for (BigDecimal warehIdEntry : warehIdArray) {
                if (warehIdEntry == null)
                    continue;

                statement.prepare("SELECT A.STK_ADOPTED, A.AST_ADOPTED " +
                                  "FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) "
                                  + "WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS AND A.WAREH_ID = :WAREH_ID ");
                statement.setBigDecimal("WAREH_ID", warehIdEntry);
                statement.setString("WAREH_STATUS", "D");
                statement.setString("UNIT_STATUS", "D");

                ResultSet warehRSet = statement.executeQuery();

                // Each warehouse visited, the physical one included, must exist and must not be
                // marked 'D'.
                if (!warehRSet.next())
                    throw new Exception(MessageFormat.
                                        format(DataModel.getDefault().
                                               getSentence(
                            "MSG_UNKNOWN_OBJECT"), new Object[] {
                                           DataModel.getDefault().getCaption(
                            "WAREH"), warehIdEntry }));

                // Box counters are marked only where stock and assorted stock are adopted.
                // markPending itself also returns without change when boxed stock is not adopted.
                if (BoolStr.getBoolean(warehRSet.getString("STK_ADOPTED")) &&
                    BoolStr.getBoolean(warehRSet.getString("AST_ADOPTED"))) {
                    warehRSet.close();
                    statement.close();

                    BoxedStockHome boxedStockHome = WaiterFactory.getWaiter(
                            BoxedStockHome.class);

                    // markPending reports failure through its return value, so it is turned back
                    // into an exception here.
                    if (!boxedStockHome.markPending(warehIdEntry, stkType,
                                                    docType, docUnitId, docNum,
                                                    details, reverse,
                                                    errorMessage))
                        throw new Exception(errorMessage.value);
                }
            }

            RecordSet assorted = new RecordSet();
            RecordSet stocks = new RecordSet();

            // negative is true here, so every BXI-enabled box registers as one assorted class row
            // and every other box as its product lines; pending quantities need no packed counts.
            collectWarehouseStock(details, assorted, stocks, null, true);

            if ((assorted.recordCount() > 0) &&
                !WaiterFactory.getWaiter(AssortedStockHome.
                    class).
                registerPending(warehId, stkType, docType, docUnitId,
                                docNum, assorted, reverse, errorMessage))
                throw new Exception(errorMessage.value);

            if ((stocks.recordCount() > 0) &&
                !WaiterFactory.getWaiter(StockHome.class).
                registerPending(warehId, stkType, docType, docUnitId,
                                docNum, stocks, reverse, errorMessage))
                throw new Exception(errorMessage.value);

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Undoes a document's pending registrations. It unmarks the box counters on the warehouse and
     * on its physical warehouse, then deregisters the assorted and product pendings of the given
     * warehouse itself.
     */
    public boolean deregisterPending(BigDecimal warehId, String stkType,
                                     String docType, BigDecimal docUnitId,
                                     String docNum,
                                     VariantHolder<String> errorMessage) {
        try {
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());
            BigDecimal physWarehId = null;

            statement.prepare(
                    "SELECT PHY_WAREH_ID FROM WAREH_CLU_DTL WHERE LGC_WAREH_ID = :LGC_WAREH_ID");
            statement.setBigDecimal("LGC_WAREH_ID", warehId);

            ResultSet phyWarehIdRSet = statement.executeQuery();

            if (phyWarehIdRSet.next())
                physWarehId = phyWarehIdRSet.getBigDecimal("PHY_WAREH_ID");

            phyWarehIdRSet.close();

            BigDecimal warehIdArray[] = { warehId, physWarehId };

            for (BigDecimal warehIdEntry : warehIdArray) {
                if (warehIdEntry == null)
                    continue;

                BoxedStockHome boxedStockHome = WaiterFactory.getWaiter(BoxedStockHome.class);

                if (!boxedStockHome.unmarkPending(warehIdEntry, stkType, docType,
                                                  docUnitId, docNum,
                                                  errorMessage))
                    throw new Exception(errorMessage.value);

            }

            AssortedStockHome assortedStockHome = WaiterFactory.getWaiter(
                    AssortedStockHome.class);

            if (!assortedStockHome.deregisterPending(warehId, stkType, docType,
                    docUnitId, docNum,
                    errorMessage))
                throw new Exception(errorMessage.value);

            StockHome stockHome = WaiterFactory.getWaiter(
                    StockHome.class);

            if (!stockHome.deregisterPending(warehId, stkType, docType,
                                             docUnitId, docNum, errorMessage))
                throw new Exception(errorMessage.value);

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Posts a document's box lines for a warehouse that does not track locations. The assorted
     * class rows and product rows go to AssortedStockHome and StockHome, and when boxed stock is
     * adopted the box balances and per-product boxed and packed counts are posted too. Returns
     * true at once when the warehouse does not adopt stock; a warehouse that adopts locations
     * raises IllegalAccessException here.
     */
    public boolean update(BigDecimal warehId, String stkType,
                          BigDecimal docOwnerId, String docNum, Date fsclDate,
                          RecordSet details, boolean reverse,
                          VariantHolder<String> errorMessage) {
        try {
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            statement.prepare(
                    "SELECT A.STK_ADOPTED, A.AST_ADOPTED, A.LOC_ADOPTED, A.BST_ADOPTED " +
                    "FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) "
                    +
                    "WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS AND A.WAREH_ID = :WAREH_ID ");
            statement.setBigDecimal("WAREH_ID", warehId);
            statement.setString("WAREH_STATUS", "D");
            statement.setString("UNIT_STATUS", "D");

            ResultSet warehRSet = statement.executeQuery();

            if (!warehRSet.next())
                throw new Exception(MessageFormat.
                                    format(DataModel.getDefault().getSentence(
                        "MSG_UNKNOWN_OBJECT"), new Object[] {
                                       DataModel.getDefault().getCaption(
                        "WAREH"), warehId }));

            if (!BoolStr.getBoolean(warehRSet.getString("STK_ADOPTED")))
                return true;
            else if (BoolStr.getBoolean(warehRSet.getString("LOC_ADOPTED")))
                throw new IllegalAccessException();

            // AST_ADOPTED is passed to collectWarehouseStock as its negative flag, so BXI-enabled
            // boxes count as assorted items only where assorted stock is adopted.
            boolean stkAdopted = BoolStr.getBoolean(warehRSet.getString(
                    "AST_ADOPTED"));
            boolean bxiTracked = BoolStr.getBoolean(warehRSet.getString(
                    "BST_ADOPTED"));

            warehRSet.close();
            statement.close();

            RecordSet assorted = new RecordSet();
            RecordSet stocks = new RecordSet();
            RecordSet packedStocks = new RecordSet();

            collectWarehouseStock(details, assorted, stocks, packedStocks,
                                  stkAdopted);

            // The stock homes are called before the box tables are touched. A failure in any step
            // throws, and the catch marks the whole transaction for rollback.
            if ((assorted.recordCount() > 0) &&
                !WaiterFactory.getWaiter(AssortedStockHome.
                    class).
                update(warehId, stkType, docOwnerId, docNum, fsclDate, assorted,
                       reverse, errorMessage))
                throw new Exception(errorMessage.value);

            if ((stocks.recordCount() > 0) &&
                !WaiterFactory.getWaiter(StockHome.class).update(
                    warehId, stkType, docOwnerId, docNum, fsclDate, stocks,
                    reverse, errorMessage))
                throw new Exception(errorMessage.value);

            // Boxes are posted from the raw details, while packedStocks carries the product-level
            // QTY_BXD and QTY_PCKD change for the same boxes.
            if (bxiTracked) {
                postWarehouseBoxedStock(warehId, stkType, docOwnerId, docNum,
                                        fsclDate, details, reverse);
                updateWarehouseStockQty(warehId, packedStocks, reverse);
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Packs or unpacks boxes in a warehouse without locations. collectPackStock turns the lines
     * into class rows and per-product counts. pack serves as the sign flag for the posting: when
     * true, box quantities are taken off WAREH_BST and QTY_BXD and QTY_PCKD are lowered, and when
     * false they are added. reverse only selects which boxes count as assorted items.
     */
    public boolean pack(BigDecimal warehId, String stkType,
                        BigDecimal docOwnerId, String docNum, Date fsclDate,
                        boolean reverse, RecordSet details, boolean pack,
                        VariantHolder<String> errorMessage) {
        try {
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            statement.prepare(
                    "SELECT A.STK_ADOPTED, A.LOC_ADOPTED, A.AST_ADOPTED, A.BST_ADOPTED " +
                    "FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) "
                    +
                    "WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS AND A.WAREH_ID = :WAREH_ID ");
            statement.setBigDecimal("WAREH_ID", warehId);
            statement.setString("WAREH_STATUS", "D");
            statement.setString("UNIT_STATUS", "D");

            ResultSet warehRSet = statement.executeQuery();

            if (!warehRSet.next())
                throw new Exception(MessageFormat.
                                    format(DataModel.getDefault().getSentence(
                        "MSG_UNKNOWN_OBJECT"), new Object[] {
                                       DataModel.getDefault().getCaption(
                        "WAREH"), warehId }));

            if (!BoolStr.getBoolean(warehRSet.getString("STK_ADOPTED")))
                return true;
            else if (BoolStr.getBoolean(warehRSet.getString("LOC_ADOPTED")))
                throw new IllegalAccessException();

            boolean stkAdopted = BoolStr.getBoolean(warehRSet.getString(
                    "AST_ADOPTED"));
            boolean bxiTracked = BoolStr.getBoolean(warehRSet.getString(
                    "BST_ADOPTED"));

            warehRSet.close();
            statement.close();

            RecordSet assorted = new RecordSet();
            RecordSet packedStocks = new RecordSet();

            collectPackStock(reverse, details, assorted, packedStocks, stkAdopted,
                             pack);

            if ((assorted.recordCount() > 0) &&
                !WaiterFactory.getWaiter(AssortedStockHome.
                    class).
                pack(warehId, stkType, docOwnerId, docNum, fsclDate, assorted,
                     pack, errorMessage))
                throw new Exception(errorMessage.value);

            // The counts are updated only when packing produced product rows.
            if (bxiTracked) {
                postWarehouseBoxedStock(warehId, stkType, docOwnerId, docNum,
                                        fsclDate, details, pack);

                if (packedStocks.recordCount() > 0)
                    updateWarehouseStockQty(warehId, packedStocks, pack);
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Registers pending quantities per box and location for a warehouse that tracks locations.
     * With boxed stock adopted, each (BOX_CODE, LOC_ID) line adds to QTY_EXPD for EP or to
     * QTY_CMTD for CM in LOC_BST and accumulates into the document's LOC_BST_PG row. Commitments
     * beyond on-hand stop the call at the first offending line unless NEG_LOC_ATK allows them.
     * Afterwards the boxes are expanded with collectLocationStock and registered with
     * AssortedStockHome and StockHome.
     */
    public boolean registerLocationPending(BigDecimal warehId, String stkType,
            String docType,
            BigDecimal docUnitId,
            String docNum,
            RecordSet details,
            boolean reverse,
            VariantHolder<String> errorMessage) {
        try {
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            statement.prepare(
                    "SELECT A.STK_ADOPTED, A.NEG_LOC_ATK, A.LOC_ADOPTED, A.AST_ADOPTED, A.BST_ADOPTED " +
                    "FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) "
                    +
                    "WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS AND A.WAREH_ID = :WAREH_ID ");
            statement.setBigDecimal("WAREH_ID", warehId);
            statement.setString("WAREH_STATUS", "D");
            statement.setString("UNIT_STATUS", "D");

            ResultSet warehRSet = statement.executeQuery();

            if (!warehRSet.next())
                throw new Exception(MessageFormat.
                                    format(DataModel.getDefault().getSentence(
                        "MSG_UNKNOWN_OBJECT"), new Object[] {
                                       DataModel.getDefault().getCaption(
                        "WAREH"), warehId }));

            if (!BoolStr.getBoolean(warehRSet.getString("STK_ADOPTED")))
                return true;
            else if (!BoolStr.getBoolean(warehRSet.getString("LOC_ADOPTED")))
                throw new IllegalAccessException();

            boolean stkAdopted = BoolStr.getBoolean(warehRSet.getString(
                    "AST_ADOPTED"));
            boolean bxiTracked = BoolStr.getBoolean(warehRSet.getString(
                    "BST_ADOPTED"));
            boolean negAtk = BoolStr.getBoolean(warehRSet.getString(
                    "NEG_LOC_ATK"));

            warehRSet.close();
            statement.close();

            if (bxiTracked) {
                String stock = "";

                // Only EP and CM have location counters; any other type is rejected with
                // IllegalArgumentException before any write.
                if (stkType.equalsIgnoreCase("EP"))
                    stock = "QTY_EXPD";
                else if (stkType.equalsIgnoreCase("CM"))
                    stock = "QTY_CMTD";
                else
                    throw new IllegalArgumentException();

                String updateSql = "UPDATE LOC_BST SET " + stock + " = " + stock + " + :QTY " +
                                   "WHERE WAREH_ID = :WAREH_ID AND BOX_CODE = :BOX_CODE AND " +
                                   "LOC_ID = :LOC_ID";
                NamedStatement updateStatement = new NamedStatement(TxUnit.
                        getConnection());

                updateStatement.prepare(updateSql);
                updateStatement.setBigDecimal("WAREH_ID", warehId);

                String insertSql = "INSERT INTO LOC_BST (WAREH_ID, BOX_CODE, LOC_ID, BXI_ENABLED, STK_O" +
                                   "N_HAND, QTY_EXPD, QTY_CMTD) VALUES (:WAREH_ID, :BOX_CODE, :LOC_ID, :BXI_ENABLE" +
                                   "D, 0, ";

                // The insert puts the quantity into the column that matches the stock type and
                // zero into the other.
                if (stkType.equalsIgnoreCase("EP"))
                    insertSql += ":QTY, 0)";
                else if (stkType.equalsIgnoreCase("CM"))
                    insertSql += "0, :QTY)";

                NamedStatement insertStatement = new NamedStatement(TxUnit.
                        getConnection());

                insertStatement.prepare(insertSql);
                insertStatement.setBigDecimal("WAREH_ID", warehId);

                String deleteSql = "DELETE FROM LOC_BST WHERE WAREH_ID = :WAREH_ID AND BOX_CODE =" +
                                   " :BOX_CODE AND LOC_ID = :LOC_ID AND STK_ON_HAND = 0 AND QTY_EXPD = 0 AND QTY_CMT" +
                                   "D = 0";
                NamedStatement deleteStatement = new NamedStatement(TxUnit.
                        getConnection());

                deleteStatement.prepare(deleteSql);
                deleteStatement.setBigDecimal("WAREH_ID", warehId);

                String stockSql = "SELECT STK_ON_HAND, QTY_EXPD, QTY_CMTD FROM LOC_BST WHERE WAREH_ID = :WAREH_ID A" +
                                  "ND BOX_CODE = :BOX_CODE AND LOC_ID = :LOC_ID";
                NamedStatement stockStatement = new NamedStatement(TxUnit.
                        getConnection());

                stockStatement.prepare(stockSql);
                stockStatement.setBigDecimal("WAREH_ID", warehId);

                // Only boxes with EFFECTIVE = 'T' are found, so only those can get a new LOC_BST
                // row.
                String enabledSql = "SELECT BXI_ENABLED FROM BOX WHERE BOX_CODE = :BOX_CODE AND EFFECT" +
                                    "IVE = :EFFECTIVE";
                NamedStatement enabledStatement = new NamedStatement(TxUnit.
                        getConnection());

                enabledStatement.prepare(enabledSql);
                enabledStatement.setString("EFFECTIVE", "T");

                String updatePendingSql = "UPDATE LOC_BST_PG SET QTY = QTY + :QTY WHERE WAREH_ID = :WAREH_ID AN" +
                                          "D BOX_CODE = :BOX_CODE AND LOC_ID = :LOC_ID AND STK_TYPE = :STK_TYPE " +
                                          "AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = " +
                                          ":DOC_NUM";
                NamedStatement updatePending = new NamedStatement(TxUnit.
                        getConnection());

                updatePending.prepare(updatePendingSql);
                updatePending.setBigDecimal("WAREH_ID", warehId);
                updatePending.setString("STK_TYPE", stkType);
                updatePending.setString("DOC_TYPE", docType);
                updatePending.setBigDecimal("DOC_UNIT_ID", docUnitId);
                updatePending.setString("DOC_NUM", docNum);

                String insertPendingSql = "INSERT INTO LOC_BST_PG (WAREH_ID, BOX_CODE, LOC_ID, STK_TYPE," +
                                          " DOC_TYPE, DOC_UNIT_ID, DOC_NUM, QTY) VALUES (:WAREH_ID, :BOX_CODE, :LOC_ID, " +
                                          ":STK_TYPE, :DOC_TYPE, :DOC_UNIT_ID, :DOC_NUM, :QTY)";
                NamedStatement insertPendingStatement = new NamedStatement(
                        TxUnit.getConnection());

                insertPendingStatement.prepare(insertPendingSql);
                insertPendingStatement.setBigDecimal("WAREH_ID", warehId);
                insertPendingStatement.setString("STK_TYPE", stkType);
                insertPendingStatement.setString("DOC_TYPE", docType);
                insertPendingStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
                insertPendingStatement.setString("DOC_NUM", docNum);

                String deletePendingSql = "DELETE FROM LOC_BST_PG WHERE WAREH_ID = :WAREH_ID AND BOX_CO" +
                                          "DE = :BOX_CODE AND LOC_ID = :LOC_ID AND STK_TYPE = :STK_TYPE AND DOC_TY" +
                                          "PE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND QTY" +
                                          " = 0";
                NamedStatement deletePendingStatement = new NamedStatement(
                        TxUnit.getConnection());

                deletePendingStatement.prepare(deletePendingSql);
                deletePendingStatement.setBigDecimal("WAREH_ID", warehId);
                deletePendingStatement.setString("STK_TYPE", stkType);
                deletePendingStatement.setString("DOC_TYPE", docType);
                deletePendingStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
                deletePendingStatement.setString("DOC_NUM", docNum);

                // Lines are keyed by box and location, so the details need LOC_ID; transfer
                // columns are not used here.
                Index index = new Index(new String[] { "BOX_CODE", "LOC_ID" });

                index.build(details);

                for (Record detail : index.list()) {
                    boolean nagtv = false;
                    String boxCode = detail.getField("BOX_CODE").getString();
                    BigDecimal locId = detail.getField("LOC_ID").getNumber();
                    BigDecimal qty = detail.getField("QTY").getNumber();

                    // Zero lines are skipped, including for the pending row.
                    if (qty.compareTo(BigDecimal.ZERO) == 0)
                        continue;
                    if (reverse)
                        qty = qty.negate();

                    BigDecimal nagtvQty = BigDecimal.ZERO;

                    updateStatement.setString("BOX_CODE", boxCode);
                    updateStatement.setBigDecimal("LOC_ID", locId);
                    updateStatement.setBigDecimal("QTY", qty);

                    // No row at this location. Example: committing 2 of a box with no row while
                    // NEG_LOC_ATK is off is refused; any other case inserts a row with on-hand 0
                    // and the quantity in the counter.
                    if (updateStatement.executeUpdate() == 0) {
                        if (stkType.equalsIgnoreCase("CM") &&
                            !negAtk && (qty.compareTo(BigDecimal.ZERO) > 0)) {
                            nagtv = true;
                            nagtvQty = qty;
                        } else {
                            enabledStatement.setString("BOX_CODE", boxCode);

                            ResultSet enabledRSet = enabledStatement.executeQuery();

                            if (enabledRSet.next()) {
                                String bxiEnabled = enabledRSet.getString(
                                        "BXI_ENABLED");

                                insertStatement.setString("BOX_CODE", boxCode);
                                insertStatement.setBigDecimal("LOC_ID", locId);
                                insertStatement.setString("BXI_ENABLED",
                                        bxiEnabled);
                                insertStatement.setBigDecimal("QTY", qty);
                                insertStatement.executeUpdate();
                                enabledRSet.close();
                            } else {
                                enabledRSet.close();
                                throw new Exception(MessageFormat.
                                        format(messages.getString(
                                "MSG_BOXED_STOCK_NOT_FOUND"), new Object[] {
                                                           boxCode }));
                            }
                        }
                    } else {
                        deleteStatement.setString("BOX_CODE", boxCode);
                        deleteStatement.setBigDecimal("LOC_ID", locId);

                        // The row still exists after the delete attempt. For CM without
                        // NEG_LOC_ATK, commitments may not exceed on-hand. Example: an on-hand of
                        // 2 with QTY_CMTD raised to 3 is refused, reporting 2.
                        if (deleteStatement.executeUpdate() == 0) {
                            if (stkType.equalsIgnoreCase("CM") &&
                                !negAtk) {
                                stockStatement.setString("BOX_CODE", boxCode);
                                stockStatement.setBigDecimal("LOC_ID", locId);

                                ResultSet stock1RSet = stockStatement.
                                        executeQuery();
                                BigDecimal stkOnHand = BigDecimal.ZERO;

                                if (stock1RSet.next()) {
                                    stkOnHand = stock1RSet.getBigDecimal(
                                            "STK_ON_HAND");

                                    if (stkOnHand.compareTo(stock1RSet.
                                            getBigDecimal("QTY_CMTD")) < 0) {
                                        nagtv = true;
                                        nagtvQty = stkOnHand;
                                    }
                                }

                                stock1RSet.close();
                            }
                        }
                    }

                    // The first refused line throws at once, naming the box, warehouse code,
                    // location number and quantity.
                    if (nagtv) {
                        SysUnitHome sysUnitHome = WaiterFactory.
                                                  getWaiter(SysUnitHome.class);
                        String warehCode = sysUnitHome.getCode(warehId);
                        LocationHome locationHome = WaiterFactory.getWaiter(
                                LocationHome.class);
                        throw new Exception(MessageFormat.
                                            format(messages.getString(
                                "MSG_NEGATIVE_LOCATION_ACTIVE_BOXED_STOCK_IS_NOT_ALLOWED"),
                                               new Object[] {
                                               boxCode, warehCode,
                                               locationHome.getNumber(locId),
                                               nagtvQty }));
                    }

                    updatePending.setString("BOX_CODE", boxCode);
                    updatePending.setBigDecimal("LOC_ID", locId);
                    updatePending.setBigDecimal("QTY", qty);

                    // Accumulates the document's pending quantity per box and location; when the
                    // update hits a row that now sums to zero, that row is deleted. Example: +2
                    // registered and then -2 on reversal leaves no pending row.
                    if (updatePending.executeUpdate() == 0) {
                        insertPendingStatement.setString("BOX_CODE", boxCode);
                        insertPendingStatement.setBigDecimal("LOC_ID", locId);
                        insertPendingStatement.setBigDecimal("QTY", qty);
                        insertPendingStatement.executeUpdate();
                    } else {
                        deletePendingStatement.setString("BOX_CODE", boxCode);
                        deletePendingStatement.setBigDecimal("LOC_ID", locId);
                        deletePendingStatement.executeUpdate();
                    }
                }

                insertStatement.close();
                updateStatement.close();
                deleteStatement.close();
                stockStatement.close();
                enabledStatement.close();
                insertPendingStatement.close();
                updatePending.close();
                deletePendingStatement.close();
            }

            RecordSet assorted = new RecordSet();
            RecordSet stocks = new RecordSet();

            // AST_ADOPTED is the negative flag, as in update; pending quantities need no packed
            // counts.
            collectLocationStock(details, assorted, stocks, null, stkAdopted);

            if ((assorted.recordCount() > 0) &&
                !WaiterFactory.getWaiter(AssortedStockHome.
                    class).
                registerLocationPending(warehId, stkType, docType, docUnitId,
                                        docNum, assorted, reverse,
                                        errorMessage))
                throw new Exception(errorMessage.value);

            if ((stocks.recordCount() > 0) &&
                !WaiterFactory.getWaiter(StockHome.class).
                registerLocationPending(warehId, stkType, docType, docUnitId,
                                        docNum, stocks, reverse, errorMessage))
                throw new Exception(errorMessage.value);

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Removes a document's location pendings for one or more stock types given as a ';'-separated
     * list, such as "EP;CM". For each type it reverses every LOC_BST_PG row of the document in the
     * matching LOC_BST counter, then deletes those pending rows. Afterwards the assorted and
     * product location pendings are deregistered with the full type string.
     */
    public boolean deregisterLocationPending(BigDecimal warehId,
            String stkType,
            String docType,
            BigDecimal docUnitId,
            String docNum,
            VariantHolder<String> errorMessage) {
        try {
            // Each entry must be EP or CM. Any other entry throws IllegalArgumentException, and
            // the catch rolls back what earlier entries did.
            String stkArray[] = stkType.split(";");

            NamedStatement listPendingStatement1 = new NamedStatement(
                    TxUnit.getConnection());
            NamedStatement updateStatement = new NamedStatement(
                    TxUnit.getConnection());
            NamedStatement insertStatement = new NamedStatement(
                    TxUnit.getConnection());
            NamedStatement deleteStatement = new NamedStatement(
                    TxUnit.getConnection());
            NamedStatement enabledStatement = new NamedStatement(
                    TxUnit.getConnection());

            for (String stkTypeEntry : stkArray) {
                String stock = "";

                if (stkTypeEntry.equalsIgnoreCase("EP")) {
                    stock = "QTY_EXPD";
                } else if (stkTypeEntry.equalsIgnoreCase("CM")) {
                    stock = "QTY_CMTD";
                } else
                    throw new IllegalArgumentException();

                // The statements are prepared again for each type because the counter column is
                // part of the SQL text.
                updateStatement.prepare("UPDATE LOC_BST SET " + stock + " = " + stock + " + :QTY " +
                                        "WHERE WAREH_ID = :WAREH_ID AND BOX_CODE = :BOX_CODE AND " +
                                        "LOC_ID = :LOC_ID");
                updateStatement.setBigDecimal("WAREH_ID", warehId);

                String insertSql = "INSERT INTO LOC_BST (WAREH_ID, BOX_CODE, LOC_ID, BXI_ENABLED, STK_O" +
                                   "N_HAND, QTY_EXPD, QTY_CMTD) VALUES (:WAREH_ID, :BOX_CODE, :LOC_ID, :BXI_ENABLE" +
                                   "D, 0, ";

                if (stkTypeEntry.equalsIgnoreCase("EP"))
                    insertSql += ":QTY, 0)";
                else if (stkTypeEntry.equalsIgnoreCase("CM"))
                    insertSql += "0, :QTY)";

                insertStatement.prepare(insertSql);
                insertStatement.setBigDecimal("WAREH_ID", warehId);

                deleteStatement.prepare("DELETE FROM LOC_BST WHERE WAREH_ID = :WAREH_ID AND BOX_CODE =" +
                                        " :BOX_CODE AND LOC_ID = :LOC_ID AND STK_ON_HAND = 0 AND QTY_EXPD = 0 AND QTY_CMT" +
                                        "D = 0");
                deleteStatement.setBigDecimal("WAREH_ID", warehId);
                enabledStatement.prepare("SELECT BXI_ENABLED FROM BOX WHERE BOX_CODE = :BOX_CODE AND EFFECT" +
                                         "IVE = :EFFECTIVE");
                enabledStatement.setString("EFFECTIVE", "T");
                // Reads all of the document's pending rows for this type, in box and location
                // order.
                listPendingStatement1.prepare(
                        "SELECT BOX_CODE, LOC_ID, QTY FROM LOC_BST_PG WHERE WAREH_ID = :WAREH_ID AND STK_TYPE = :STK_TYPE AND DOC_TYPE = " +
                        ":DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM ORDER BY BOX_CODE, LOC_ID");
                listPendingStatement1.setBigDecimal("WAREH_ID", warehId);
                listPendingStatement1.setString("STK_TYPE", stkTypeEntry);
                listPendingStatement1.setString("DOC_TYPE", docType);
                listPendingStatement1.setBigDecimal("DOC_UNIT_ID", docUnitId);
                listPendingStatement1.setString("DOC_NUM", docNum);

                RecordSet pendings = new RecordSet();

                RecordSetHelper.loadFromResultSet(listPendingStatement1.
                        executeQuery(), pendings);

                for (int i = 0; i < pendings.recordCount(); ++i) {
                    Record pending = pendings.getRecord(i);
                    String boxCode =
                            pending.getField("BOX_CODE").getString();
                    BigDecimal locId = pending.getField("LOC_ID").getNumber();
                    BigDecimal qty = pending.getField("QTY").getNumber();

                    // The pending quantity is negated to take it back out of the counter.
                    qty = qty.negate();

                    if (qty.compareTo(BigDecimal.ZERO) == 0)
                        continue;

                    updateStatement.setString("BOX_CODE", boxCode);
                    updateStatement.setBigDecimal("LOC_ID", locId);
                    updateStatement.setBigDecimal("QTY", qty);

                    // With no balance row, the negative amount starts a new row, which requires an
                    // effective box.
                    if (updateStatement.executeUpdate() == 0) {
                        enabledStatement.setString("BOX_CODE", boxCode);

                        ResultSet enabledRSet = enabledStatement.executeQuery();

                        if (enabledRSet.next()) {
                            String bxiEnabled = enabledRSet.getString(
                                    "BXI_ENABLED");

                            insertStatement.setString("BOX_CODE", boxCode);
                            insertStatement.setBigDecimal("LOC_ID", locId);
                            insertStatement.setString("BXI_ENABLED", bxiEnabled);
                            insertStatement.setBigDecimal("QTY", qty);
                            insertStatement.executeUpdate();
                            enabledRSet.close();
                        } else {
                            enabledRSet.close();
                            throw new Exception(MessageFormat.
                                                format(messages.getString(
                                    "MSG_BOXED_STOCK_NOT_FOUND"), new Object[] {
                                                   boxCode }));
                        }
                    } else {
                        // After a successful update, a row whose counters are all zero is removed.
                        deleteStatement.setString("BOX_CODE", boxCode);
                        deleteStatement.setBigDecimal("LOC_ID", locId);
                        deleteStatement.executeUpdate();
                    }
                }

                // All pending rows of the document for this type are deleted once their quantities
                // have been reversed.
                String deletePendingSql = "DELETE FROM LOC_BST_PG WHERE WAREH_ID = :WAREH_ID AND STK_TYPE" +
                                          " = :STK_TYPE AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC" +
                                          "_NUM = :DOC_NUM";

                listPendingStatement1 = new NamedStatement(TxUnit.getConnection());

                listPendingStatement1.prepare(deletePendingSql);
                listPendingStatement1.setBigDecimal("WAREH_ID", warehId);
                listPendingStatement1.setString("STK_TYPE", stkTypeEntry);
                listPendingStatement1.setString("DOC_TYPE", docType);
                listPendingStatement1.setBigDecimal("DOC_UNIT_ID", docUnitId);
                listPendingStatement1.setString("DOC_NUM", docNum);
                listPendingStatement1.executeUpdate();
            }

            listPendingStatement1.close();
            insertStatement.close();
            updateStatement.close();
            deleteStatement.close();
            enabledStatement.close();

            AssortedStockHome assortedStockHome = WaiterFactory.getWaiter(
                    AssortedStockHome.class);

            if (!assortedStockHome.deregisterLocationPending(warehId, stkType,
                    docType, docUnitId,
                    docNum, errorMessage))
                throw new Exception(errorMessage.value);

            StockHome stockHome = WaiterFactory.getWaiter(
                    StockHome.class);

            if (!stockHome.deregisterLocationPending(warehId, stkType, docType,
                    docUnitId, docNum,
                    errorMessage))
                throw new Exception(errorMessage.value);

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Moves boxes between locations of one warehouse. The lines are expanded with
     * collectLocationStock and passed to the move methods of AssortedStockHome and StockHome. With
     * boxed stock adopted, the box balances and the product boxed and packed counts are posted per
     * location, always forward. WAREH_BST and WAREH_STK are not posted here, because both
     * locations belong to the same warehouse.
     */
    public boolean moveLocation(BigDecimal warehId, String stkType,
                                BigDecimal docOwnerId, String docNum,
                                Date fsclDate, RecordSet details,
                                VariantHolder<String> errorMessage) {
        try {
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            statement.prepare(
                    "SELECT A.STK_ADOPTED, A.LOC_ADOPTED, A.AST_ADOPTED, A.BST_ADOPTED " +
                    "FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) "
                    +
                    "WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS AND A.WAREH_ID = :WAREH_ID ");
            statement.setBigDecimal("WAREH_ID", warehId);
            statement.setString("WAREH_STATUS", "D");
            statement.setString("UNIT_STATUS", "D");

            ResultSet warehRSet = statement.executeQuery();

            if (!warehRSet.next())
                throw new Exception(MessageFormat.
                                    format(DataModel.getDefault().getSentence(
                        "MSG_UNKNOWN_OBJECT"), new Object[] {
                                       DataModel.getDefault().getCaption(
                        "WAREH"), warehId }));

            // Here a warehouse without locations raises IllegalArgumentException instead of
            // IllegalAccessException.
            if (!BoolStr.getBoolean(warehRSet.getString("STK_ADOPTED")))
                return true;
            else if (!BoolStr.getBoolean(warehRSet.getString("LOC_ADOPTED")))
                throw new IllegalArgumentException();

            boolean stkAdopted = BoolStr.getBoolean(warehRSet.getString(
                    "AST_ADOPTED"));
            boolean bxiTracked = BoolStr.getBoolean(warehRSet.getString(
                    "BST_ADOPTED"));

            warehRSet.close();
            statement.close();

            RecordSet assorted = new RecordSet();
            RecordSet stocks = new RecordSet();
            RecordSet packedStocks = new RecordSet();

            collectLocationStock(details, assorted, stocks, packedStocks,
                                 stkAdopted);

            if ((assorted.recordCount() > 0) &&
                !WaiterFactory.getWaiter(AssortedStockHome.
                    class).
                moveLocation(warehId, stkType, docOwnerId, docNum, fsclDate,
                             assorted, errorMessage))
                throw new Exception(errorMessage.value);

            if ((stocks.recordCount() > 0) &&
                !WaiterFactory.getWaiter(StockHome.class).
                moveLocation(warehId, stkType, docOwnerId, docNum, fsclDate,
                             stocks, errorMessage))
                throw new Exception(errorMessage.value);

            if (bxiTracked) {
                postLocationBoxedStock(warehId, stkType, docOwnerId, docNum,
                                       fsclDate, details, false);
                updateLocationStockQty(warehId, packedStocks, false);
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Posts a document's box lines for a warehouse that tracks locations, at both levels. Class
     * and product rows per location go to AssortedStockHome and StockHome. Then, with boxed stock
     * adopted, the location box balances and counts are posted, and the same lines, summed over
     * locations, are posted to the warehouse tables.
     */
    public boolean updateLocation(BigDecimal warehId, String stkType,
                                  BigDecimal docOwnerId, String docNum,
                                  Date fsclDate, RecordSet details, boolean reverse,
                                  VariantHolder<String> errorMessage) {
        try {
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            statement.prepare(
                    "SELECT A.STK_ADOPTED, A.LOC_ADOPTED, A.AST_ADOPTED, A.BST_ADOPTED " +
                    "FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) "
                    +
                    "WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS AND A.WAREH_ID = :WAREH_ID ");
            statement.setBigDecimal("WAREH_ID", warehId);
            statement.setString("WAREH_STATUS", "D");
            statement.setString("UNIT_STATUS", "D");

            ResultSet warehRSet = statement.executeQuery();

            if (!warehRSet.next())
                throw new Exception(MessageFormat.
                                    format(DataModel.getDefault().getSentence(
                        "MSG_UNKNOWN_OBJECT"), new Object[] {
                                       DataModel.getDefault().getCaption(
                        "WAREH"), warehId }));

            if (!BoolStr.getBoolean(warehRSet.getString("STK_ADOPTED")))
                return true;
            else if (!BoolStr.getBoolean(warehRSet.getString("LOC_ADOPTED")))
                throw new IllegalAccessException();

            boolean stkAdopted = BoolStr.getBoolean(warehRSet.getString(
                    "AST_ADOPTED"));
            boolean bxiTracked = BoolStr.getBoolean(warehRSet.getString(
                    "BST_ADOPTED"));

            warehRSet.close();
            statement.close();

            RecordSet assorted = new RecordSet();
            RecordSet stocks = new RecordSet();
            RecordSet packedStocks = new RecordSet();

            collectLocationStock(details, assorted, stocks, packedStocks,
                                 stkAdopted);

            if ((assorted.recordCount() > 0) &&
                !WaiterFactory.getWaiter(AssortedStockHome.
                    class).
                updateLocation(warehId, stkType, docOwnerId, docNum, fsclDate,
                               assorted, reverse, errorMessage))
                throw new Exception(errorMessage.value);

            if ((stocks.recordCount() > 0) &&
                !WaiterFactory.getWaiter(StockHome.class).
                updateLocation(warehId, stkType, docOwnerId, docNum, fsclDate,
                               stocks, reverse, errorMessage))
                throw new Exception(errorMessage.value);

            if (bxiTracked) {
                postLocationBoxedStock(warehId, stkType, docOwnerId, docNum,
                                       fsclDate, details, reverse);
                updateLocationStockQty(warehId, packedStocks, reverse);
                // The warehouse box posting takes the details summed per BOX_CODE, keeping
                // BXI_ENABLED. Example: the same box with 2 at L1 and 3 at L2 posts one warehouse
                // line of 5.
                postWarehouseBoxedStock(warehId, stkType, docOwnerId, docNum,
                                        fsclDate, RecordSetHelper.
                                        aggregateRecordSet(details,
                        new String[] {
                        "BOX_CODE" },
                        new String[] { "QTY" },
                        new String[] {
                        "BXI_ENABLED" }),
                                        reverse);
                // packedStocks is summed per product and LOC_ID before the warehouse update, so
                // rows of one product at several locations each add to the same WAREH_STK row.
                updateWarehouseStockQty(warehId, RecordSetHelper.
                                        aggregateRecordSet(packedStocks,
                        new String[] {
                        "PROD_ID", "LOC_ID" },
                        new String[] {
                        "QTY_BXD", "QTY_PCKD" },
                        new String[] {
                        "STK_ADOPTED" }),
                                        reverse);
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Location form of pack. collectPackLocationStock expands the lines and
     * AssortedStockHome.packLocation takes the class rows. With boxed stock adopted, the box
     * balances and counts are posted at the locations and then, summed, at the warehouse. pack is
     * the sign flag for all four postings.
     */
    public boolean packLocation(BigDecimal warehId, String stkType,
                                BigDecimal docOwnerId, String docNum,
                                Date fsclDate, boolean reverse,
                                RecordSet details, boolean pack,
                                VariantHolder<String> errorMessage) {
        try {
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            statement.prepare(
                    "SELECT A.STK_ADOPTED, A.LOC_ADOPTED, A.AST_ADOPTED, A.BST_ADOPTED " +
                    "FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNIT_ID)) "
                    +
                    "WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <> :UNIT_STATUS AND A.WAREH_ID = :WAREH_ID ");
            statement.setBigDecimal("WAREH_ID", warehId);
            statement.setString("WAREH_STATUS", "D");
            statement.setString("UNIT_STATUS", "D");

            ResultSet warehRSet = statement.executeQuery();

            if (!warehRSet.next())
                throw new Exception(MessageFormat.
                                    format(DataModel.getDefault().getSentence(
                        "MSG_UNKNOWN_OBJECT"), new Object[] {
                                       DataModel.getDefault().getCaption(
                        "WAREH"), warehId }));

            if (!BoolStr.getBoolean(warehRSet.getString("STK_ADOPTED")))
                return true;
            else if (!BoolStr.getBoolean(warehRSet.getString("LOC_ADOPTED")))
                throw new IllegalAccessException();

            boolean stkAdopted = BoolStr.getBoolean(warehRSet.getString(
                    "AST_ADOPTED"));
            boolean bxiTracked = BoolStr.getBoolean(warehRSet.getString(
                    "BST_ADOPTED"));

            warehRSet.close();
            statement.close();

            RecordSet assorted = new RecordSet();
            RecordSet packedStocks = new RecordSet();

            collectPackLocationStock(reverse, details, assorted, packedStocks,
                                     stkAdopted, pack);

            if ((assorted.recordCount() > 0) &&
                !WaiterFactory.getWaiter(AssortedStockHome.
                    class).
                packLocation(warehId, stkType, docOwnerId, docNum, fsclDate,
                             assorted, pack, errorMessage))
                throw new Exception(errorMessage.value);

            if (bxiTracked) {
                postLocationBoxedStock(warehId, stkType, docOwnerId, docNum,
                                       fsclDate, details, pack);
                updateLocationStockQty(warehId, packedStocks, pack);
                postWarehouseBoxedStock(warehId, stkType, docOwnerId, docNum,
                                        fsclDate, RecordSetHelper.
                                        aggregateRecordSet(details,
                        new String[] {
                        "BOX_CODE" },
                        new String[] { "QTY" },
                        new String[] {
                        "BXI_ENABLED" }),
                                        pack);
                // Here the packed rows are summed per product only before the warehouse update.
                updateWarehouseStockQty(warehId, RecordSetHelper.
                                        aggregateRecordSet(packedStocks,
                        new String[] {
                        "PROD_ID" },
                        new String[] {
                        "QTY_BXD", "QTY_PCKD" },
                        new String[] {
                        "STK_ADOPTED" }),
                                        pack);
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Adds a document's pending box quantities to one pending counter of WAREH_BST, chosen by
     * stkType: EP for QTY_EXPD, IT for QTY_IN_TRAN, BK for QTY_BKD and CM for QTY_CMTD. Each line
     * also accumulates into the document's WAREH_BST_PG row. Unless NEG_STK is set, commitments
     * that exceed on-hand are collected, up to 100, and reported together. Returns true without
     * change when the warehouse does not adopt stock or boxed stock.
     */
    public boolean markPending(BigDecimal warehId, String stkType,
                               String docType, BigDecimal docUnitId,
                               String docNum, RecordSet records,
                               boolean reverse, VariantHolder<String> errorMessage) {
        try {
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            statement.prepare("SELECT A.STK_ADOPTED, A.BST_ADOPTED, A.NEG_STK " +
                              "FROM (WAREH A INNER JOIN SYS_UNIT B ON(A.WAREH_ID = B.UNI" +
                              "T_ID)) " + "WHERE A.WAREH_STATUS <> :WAREH_STATUS AND B.UNIT_STATUS <" +
                              "> :UNIT_STATUS AND A.WAREH_ID = :WAREH_ID ");
            statement.setBigDecimal("WAREH_ID", warehId);
            statement.setString("WAREH_STATUS", "D");
            statement.setString("UNIT_STATUS", "D");

            ResultSet warehRSet = statement.executeQuery();

            if (!warehRSet.next())
                throw new Exception(MessageFormat.
                                    format(DataModel.getDefault().getSentence(
                        "MSG_UNKNOWN_OBJECT"), new Object[] {
                                       DataModel.getDefault().getCaption(
                        "WAREH"), warehId }));

            if (!BoolStr.getBoolean(warehRSet.getString("STK_ADOPTED")) ||
                !BoolStr.getBoolean(warehRSet.getString("BST_ADOPTED"))) {
                return true;
            }

            boolean negStk = BoolStr.getBoolean(warehRSet.getString("NEG_STK"));

            warehRSet.close();
            statement.close();

            String stock = "";

            // Unknown types fail with MSG_INVALID_PARAMETERS before any write.
            if (stkType.equalsIgnoreCase("EP"))
                stock = "QTY_EXPD";
            else if (stkType.equalsIgnoreCase("IT"))
                stock = "QTY_IN_TRAN";
            else if (stkType.equalsIgnoreCase("BK"))
                stock = "QTY_BKD";
            else if (stkType.equalsIgnoreCase("CM"))
                stock = "QTY_CMTD";
            else
                throw new Exception(messages.getString(
                        "MSG_INVALID_PARAMETERS"));

            String sqlStatement = "UPDATE WAREH_BST SET " + stock + " = " + stock + " + :QTY " +
                                  "WHERE WAREH_ID = :WAREH_ID AND BOX_CODE = :BOX_CODE";
            NamedStatement updateStatement = new NamedStatement(TxUnit.
                    getConnection());

            updateStatement.prepare(sqlStatement);
            updateStatement.setBigDecimal("WAREH_ID", warehId);

            // The insert places the quantity in the column of the chosen counter; on-hand and the
            // other counters start at zero.
            String sqlStatement0 = "INSERT INTO WAREH_BST (WAREH_ID, BOX_CODE, BXI_ENABLED, STK_ON_H" +
                                   "AND, QTY_EXPD, QTY_IN_TRAN, QTY_BKD, QTY_CMTD) VALUES (:WAREH_ID, :BOX_CO" +
                                   "DE, :BXI_ENABLED, 0, ";

            if (stkType.equalsIgnoreCase("EP"))
                sqlStatement0 = sqlStatement0 + ":QTY, 0, 0, 0)";
            else if (stkType.equalsIgnoreCase("IT"))
                sqlStatement0 = sqlStatement0 + "0, :QTY, 0, 0)";
            else if (stkType.equalsIgnoreCase("BK"))
                sqlStatement0 = sqlStatement0 + "0, 0, :QTY, 0)";
            else if (stkType.equalsIgnoreCase("CM"))
                sqlStatement0 = sqlStatement0 + "0, 0, 0, :QTY)";

            NamedStatement insertStatement = new NamedStatement(TxUnit.
                    getConnection());

            insertStatement.prepare(sqlStatement0);
            insertStatement.setBigDecimal("WAREH_ID", warehId);

            String sqlStatement1 = "DELETE FROM WAREH_BST WHERE WAREH_ID = :WAREH_ID AND BOX_CODE = :" +
                                   "BOX_CODE AND STK_ON_HAND = 0 AND QTY_EXPD = 0 AND QTY_IN_TRAN = " +
                                   "0 AND QTY_BKD = 0 AND QTY_CMTD = 0";
            NamedStatement deleteStatement = new NamedStatement(TxUnit.
                    getConnection());

            deleteStatement.prepare(sqlStatement1);
            deleteStatement.setBigDecimal("WAREH_ID", warehId);

            String sqlStatement2 = "SELECT STK_ON_HAND, QTY_BKD, QTY_CMTD " +
                                   "FROM WAREH_BST WHERE WAREH_ID = :WAREH_ID AND BOX_CODE = :BOX_CODE";
            NamedStatement stockStatement = new NamedStatement(TxUnit.
                    getConnection());

            stockStatement.prepare(sqlStatement2);
            stockStatement.setBigDecimal("WAREH_ID", warehId);

            String sqlStatement3 = "SELECT BXI_ENABLED FROM BOX WHERE BOX_CODE = :BOX_CODE AND EFFECT" +
                                   "IVE = :EFFECTIVE";
            NamedStatement enabledStatement = new NamedStatement(TxUnit.
                    getConnection());

            enabledStatement.prepare(sqlStatement3);
            enabledStatement.setString("EFFECTIVE", "T");

            String sqlStatement4 = "UPDATE WAREH_BST_PG SET QTY = QTY + :QTY WHERE WAREH_ID = :WAREH_ID" +
                                   " AND BOX_CODE = :BOX_CODE AND STK_TYPE = :STK_TYPE AND DOC_TYPE" +
                                   " = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM";
            NamedStatement updatePending = new NamedStatement(TxUnit.
                    getConnection());

            updatePending.prepare(sqlStatement4);
            updatePending.setBigDecimal("WAREH_ID", warehId);
            updatePending.setString("STK_TYPE", stkType);
            updatePending.setString("DOC_TYPE", docType);
            updatePending.setBigDecimal("DOC_UNIT_ID", docUnitId);
            updatePending.setString("DOC_NUM", docNum);

            String sqlStatement5 = "INSERT INTO WAREH_BST_PG (WAREH_ID, BOX_CODE, STK_TYPE, DOC_TYPE," +
                                   " DOC_UNIT_ID, DOC_NUM, QTY) VALUES (:WAREH_ID, :BOX_CODE, :STK_TYPE, :DOC_TYPE, :DOC" +
                                   "_UNIT_ID, :DOC_NUM, :QTY)";
            NamedStatement insertPendingStatement = new NamedStatement(TxUnit.
                    getConnection());

            insertPendingStatement.prepare(sqlStatement5);
            insertPendingStatement.setBigDecimal("WAREH_ID", warehId);
            insertPendingStatement.setString("STK_TYPE", stkType);
            insertPendingStatement.setString("DOC_TYPE", docType);
            insertPendingStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
            insertPendingStatement.setString("DOC_NUM", docNum);

            String sqlStatement6 = "DELETE FROM WAREH_BST_PG WHERE WAREH_ID = :WAREH_ID AND BOX_CODE =" +
                                   " :BOX_CODE AND STK_TYPE = :STK_TYPE AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :D" +
                                   "OC_UNIT_ID AND DOC_NUM = :DOC_NUM AND QTY = 0";
            NamedStatement deletePendingStatement = new NamedStatement(TxUnit.
                    getConnection());

            deletePendingStatement.prepare(sqlStatement6);
            deletePendingStatement.setBigDecimal("WAREH_ID", warehId);
            deletePendingStatement.setString("STK_TYPE", stkType);
            deletePendingStatement.setString("DOC_TYPE", docType);
            deletePendingStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
            deletePendingStatement.setString("DOC_NUM", docNum);

            Index index = new Index(new String[] { "BOX_CODE" });

            index.build(records);

            ArrayList negative = null;

            for (Record detail : index.list()) {
                boolean nagtv = false;
                String boxCode = detail.getField("BOX_CODE").getString();
                BigDecimal qty = detail.getField("QTY").getNumber();

                // Zero lines neither change counters nor touch the pending table.
                if (detail.getField("QTY").getNumber().compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }

                if (reverse)
                    qty = qty.negate();

                BigDecimal nagtvQty = BigDecimal.ZERO;

                updateStatement.setString("BOX_CODE", boxCode);
                updateStatement.setBigDecimal("QTY", qty);

                // No balance row: a positive commitment with NEG_STK off is listed as "BOX:qty".
                // Otherwise a row is created using the effective box's BXI_ENABLED, and a box
                // without an effective BOX row aborts the call.
                if (updateStatement.executeUpdate() == 0) {
                    if (stkType.equalsIgnoreCase("CM") && !negStk &&
                        (qty.compareTo(BigDecimal.ZERO) > 0)) {
                        nagtv = true;
                        nagtvQty = qty;
                    } else {
                        enabledStatement.setString("BOX_CODE", boxCode);

                        ResultSet enabledRSet = enabledStatement.executeQuery();

                        if (enabledRSet.next()) {
                            String bxiEnabled = enabledRSet.getString(
                                    "BXI_ENABLED");

                            enabledRSet.close();
                            insertStatement.setString("BOX_CODE", boxCode);
                            insertStatement.setString("BXI_ENABLED", bxiEnabled);
                            insertStatement.setBigDecimal("QTY", qty);
                            insertStatement.executeUpdate();
                        } else {
                            enabledRSet.close();
                            throw new Exception(MessageFormat.
                                                format(messages.getString(
                                    "MSG_BOXED_STOCK_NOT_FOUND"), new Object[] {
                                                   boxCode }));
                        }
                    }
                } else {
                    deleteStatement.setString("BOX_CODE", boxCode);

                    // The row remains after the delete attempt. With CM and NEG_STK off, a
                    // QTY_CMTD above on-hand is listed with the on-hand. Example: an on-hand of 4
                    // with 5 committed lists "BOX:4".
                    if (deleteStatement.executeUpdate() == 0) {
                        if (stkType.equalsIgnoreCase("CM") && !negStk) {
                            stockStatement.setString("BOX_CODE", boxCode);

                            ResultSet stockRSet = stockStatement.executeQuery();
                            BigDecimal stkOnHand = BigDecimal.ZERO;

                            if (stockRSet.next()) {
                                stkOnHand = stockRSet.getBigDecimal("STK_ON_HAND");

                                if (stkOnHand.compareTo(stockRSet.getBigDecimal(
                                        "QTY_CMTD")) < 0) {
                                    nagtv = true;
                                    nagtvQty = stkOnHand;
                                }
                            }

                            stockRSet.close();
                        }
                    }
                }

                if (nagtv) {
                    if (negative == null)
                        negative = new ArrayList();

                    String nagtvStrng = boxCode + ':' + nagtvQty;

                    negative.add(nagtvStrng);
                }

                // Pending rows are written only until the first negative. After that the loop only
                // collects entries, and it stops at 100.
                if (negative == null) {
                    updatePending.setString("BOX_CODE", boxCode);
                    updatePending.setBigDecimal("QTY", qty);

                    if (updatePending.executeUpdate() == 0) {
                        insertPendingStatement.setString("BOX_CODE", boxCode);
                        insertPendingStatement.setBigDecimal("QTY", qty);
                        insertPendingStatement.executeUpdate();
                    } else {
                        deletePendingStatement.setString("BOX_CODE", boxCode);
                        deletePendingStatement.executeUpdate();
                    }
                } else if (negative.size() >= 100) {
                    break;
                }
            }

            // Builds the same five-per-line list as postWarehouseBoxedStock and throws it with the
            // warehouse code; the catch rolls back.
            if (negative != null) {
                StringBuffer nagtvList = new StringBuffer();
                String nagtvArray[] = (String[]) negative.toArray(new String[0]);

                Arrays.sort(nagtvArray);

                for (int i = 0; i < nagtvArray.length; ++i) {
                    if (i % 5 != 0)
                        nagtvList.append(", ");
                    else if (i != 0)
                        nagtvList.append(System.getProperty("line.separator"));

                    nagtvList.append(nagtvArray[i]);
                }

                SysUnitHome sysUnitHome = WaiterFactory.getWaiter(
                        SysUnitHome.class);
                String warehCode = sysUnitHome.getCode(warehId);

                throw new Exception(MessageFormat.
                                    format(messages.getString(
                        "MSG_NEGATIVE_ACTIVE_BOXED_STOCK_IS_NOT_ALLOWED"),
                                           new Object[] {
                                           warehCode, nagtvList.toString() }));
            }

            insertStatement.close();
            updateStatement.close();
            deleteStatement.close();
            stockStatement.close();
            enabledStatement.close();
            insertPendingStatement.close();
            updatePending.close();
            deletePendingStatement.close();
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            TxUnit.setRollback();

            return false;
        }

        return true;
    }

    /**
     * Reverses a document's warehouse pendings for one or more ';'-separated stock types. For each
     * type it reads every non-zero WAREH_BST_PG row of the document, subtracts its quantity from
     * the matching WAREH_BST counter and deletes exactly that pending row. When warehId equals
     * Global.UNKNOWN_ID, the warehouse filter is left out and the rows of all warehouses are
     * processed.
     */
    public boolean unmarkPending(BigDecimal warehId, String stkType,
                                 String docType, BigDecimal docUnitId,
                                 String docNum,
                                 VariantHolder<String> errorMessage) {
        try {
            String stkArray[] = stkType.split(";");

            NamedStatement listPendingStatement = new NamedStatement(TxUnit.
                    getConnection());
            NamedStatement updateStatement = new NamedStatement(TxUnit.
                    getConnection());
            NamedStatement insertStatement = new NamedStatement(TxUnit.
                    getConnection());
            NamedStatement deleteStatement = new NamedStatement(TxUnit.
                    getConnection());
            NamedStatement deletePendingStatement = new NamedStatement(TxUnit.
                    getConnection());

            for (String stkTypeEntry : stkArray) {
                String stock = "";

                if (stkTypeEntry.equalsIgnoreCase("EP"))
                    stock = "QTY_EXPD";
                else if (stkTypeEntry.equalsIgnoreCase("IT"))
                    stock = "QTY_IN_TRAN";
                else if (stkTypeEntry.equalsIgnoreCase("BK"))
                    stock = "QTY_BKD";
                else if (stkTypeEntry.equalsIgnoreCase("CM"))
                    stock = "QTY_CMTD";
                else
                    throw new IllegalArgumentException();

                // The counter column is part of the SQL, so the statements are prepared again for
                // each type. WAREH_ID is bound for each pending row because rows may come from
                // several warehouses.
                updateStatement.prepare("UPDATE WAREH_BST SET " + stock + " = " + stock + " + :QTY " +
                                        "WHERE WAREH_ID = :WAREH_ID AND BOX_CODE = :BOX_CODE");

                String sqlStatement = "INSERT INTO WAREH_BST (WAREH_ID, BOX_CODE, BXI_ENABLED, STK_O" +
                                      "N_HAND, QTY_EXPD, QTY_IN_TRAN, QTY_BKD, QTY_CMTD) VALUES (:WAREH_ID, :BOX_CO" +
                                      "DE, :BXI_ENABLED, 0, ";

                if (stkTypeEntry.equalsIgnoreCase("EP"))
                    sqlStatement = sqlStatement + ":QTY, 0, 0, 0)";
                else if (stkTypeEntry.equalsIgnoreCase("IT"))
                    sqlStatement = sqlStatement + "0, :QTY, 0, 0)";
                else if (stkTypeEntry.equalsIgnoreCase("BK"))
                    sqlStatement = sqlStatement + "0, 0, :QTY, 0)";
                else if (stkTypeEntry.equalsIgnoreCase("CM"))
                    sqlStatement = sqlStatement + "0, 0, 0, :QTY)";

                insertStatement.prepare(sqlStatement);
                deleteStatement.prepare("DELETE FROM WAREH_BST WHERE WAREH_ID = :WAREH_ID AND BOX_CODE = :" +
                                        "BOX_CODE AND STK_ON_HAND = 0 AND QTY_EXPD = 0 AND QTY_IN_TRAN = " +
                                        "0 AND QTY_BKD = 0 AND QTY_CMTD = 0");
                // The delete also matches the quantity that was read, so it removes the row only
                // if the row did not change in between.
                deletePendingStatement.prepare("DELETE FROM WAREH_BST_PG WHERE WAREH_ID = :WAREH_ID AND STK_TYPE" +
                                               " = :STK_TYPE AND DOC_TYPE = :DOC_TYPE AND DOC_UNIT_ID = :DOC_UNIT_ID " +
                                               "AND DOC_NUM = :DOC_NUM AND BOX_CODE = :BOX_CODE AND QTY = :QTY");
                deletePendingStatement.setString("STK_TYPE", stkTypeEntry);
                deletePendingStatement.setString("DOC_TYPE", docType);
                deletePendingStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
                deletePendingStatement.setString("DOC_NUM", docNum);

                // Rows with QTY 0 are excluded; rows arrive in warehouse and box order.
                listPendingStatement.prepare("SELECT A.WAREH_ID, A.BOX_CODE, B.BXI_ENABLED, A.QTY FROM WAREH_BST_PG A INNER JOIN BOX B " +
                                             "ON (A.BOX_CODE = B.BOX_CODE) WHERE " +
                                             ((warehId.compareTo(Global.UNKNOWN_ID) != 0) ?
                                              "A.WAREH_ID = :WAREH_ID AND " : "") + "A.STK_TYPE = :STK_TYPE AND A.DOC_TYPE = :DOC_TYPE AND " +
                                             "A.DOC_UNIT_ID = :DOC_UNIT_ID AND A.DOC_NUM = :DOC_NUM AND A.QTY <> 0 " +
                                             "ORDER BY A.WAREH_ID, A.BOX_CODE");

                if (warehId.compareTo(Global.UNKNOWN_ID) != 0)
                    listPendingStatement.setBigDecimal("WAREH_ID", warehId);

                listPendingStatement.setString("STK_TYPE", stkTypeEntry);
                listPendingStatement.setString("DOC_TYPE", docType);
                listPendingStatement.setBigDecimal("DOC_UNIT_ID", docUnitId);
                listPendingStatement.setString("DOC_NUM", docNum);

                RecordSet pendings = new RecordSet();

                RecordSetHelper.loadFromResultSet(listPendingStatement.
                        executeQuery(), pendings);

                for (int i = 0; i < pendings.recordCount(); ++i) {
                    Record pending = pendings.getRecord(i);
                    BigDecimal currentWarehId = pending.getField("WAREH_ID").
                            getNumber();
                    String boxCode = pending.getField("BOX_CODE").getString();
                    String bxiEnabled = pending.getField("BXI_ENABLED").
                            getString();
                    BigDecimal qty = pending.getField("QTY").getNumber();

                    updateStatement.setBigDecimal("WAREH_ID", currentWarehId);
                    updateStatement.setString("BOX_CODE", boxCode);
                    // The pending quantity is taken back out of the counter: a pending 3 subtracts
                    // 3.
                    updateStatement.setBigDecimal("QTY", qty.negate());

                    // With no balance row, the negative amount starts a new row, using the box's
                    // BXI_ENABLED from the join.
                    if (updateStatement.executeUpdate() == 0) {
                        insertStatement.setBigDecimal("WAREH_ID", currentWarehId);
                        insertStatement.setString("BOX_CODE", boxCode);
                        insertStatement.setString("BXI_ENABLED", bxiEnabled);
                        insertStatement.setBigDecimal("QTY", qty.negate());
                        insertStatement.executeUpdate();
                    } else {
                        deleteStatement.setBigDecimal("WAREH_ID", currentWarehId);
                        deleteStatement.setString("BOX_CODE", boxCode);
                        deleteStatement.executeUpdate();
                    }

                    deletePendingStatement.setBigDecimal("WAREH_ID",
                            currentWarehId);
                    deletePendingStatement.setString("BOX_CODE", boxCode);
                    deletePendingStatement.setBigDecimal("QTY", qty);

                    // Any count other than one means the pending row changed or disappeared after
                    // it was read; this is reported as MSG_CONCURRENT_ERROR and rolled back.
                    if (deletePendingStatement.executeUpdate() != 1) {
                        throw new Exception(messages.getString(
                                "MSG_CONCURRENT_ERROR"));
                    }
                }
            }

            listPendingStatement.close();
            insertStatement.close();
            updateStatement.close();
            deleteStatement.close();
            deletePendingStatement.close();
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            TxUnit.setRollback();

            return false;
        }

        return true;
    }

    /**
     * Marks a single box as pending for a document: it builds a one-row set with the box code and
     * QTY 1 and passes it to markPending as a forward posting.
     */
    public boolean linkPending(BigDecimal warehId, String stkType,
                               String docType, BigDecimal docUnitId,
                               String docNum, String boxCode,
                               VariantHolder<String> errorMessage) {
        try {
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());

            // Empty query on WAREH_BST, used only to give the set BOX_CODE and QTY columns.
            statement.prepare(
                    "SELECT BOX_CODE, STK_ON_HAND AS QTY FROM WAREH_BST WHERE 1 = 2");

            RecordSet records = new RecordSet();

            RecordSetHelper.loadFromResultSet(statement.executeQuery(), records);
            statement.close();

            Record record = records.append();

            record.getField("BOX_CODE").setString(boxCode);
            record.getField("QTY").setNumber(BigDecimal.ONE);
            record.post();

            // markPending's result is returned as is; markPending handles its own errors and
            // rollback.
            return markPending(warehId, stkType, docType, docUnitId, docNum,
                               records, false, errorMessage);
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Reverses all pendings of one box for a document and stock type. Each WAREH_BST_PG row's
     * quantity is taken out of the matching WAREH_BST counter, inserting or removing balance rows
     * as needed, and then the document's pending rows for the box are deleted. Global.UNKNOWN_ID
     * as warehId drops the warehouse filter, so every warehouse is processed.
     */
    public boolean unlinkPending(BigDecimal warehId, String stkType,
                                 String docType, BigDecimal docUnitId,
                                 String docNum, String boxCode,
                                 VariantHolder<String> errorMessage) {
        try {
            String stock = "";

            if (stkType.equalsIgnoreCase("EP"))
                stock = "QTY_EXPD";
            else if (stkType.equalsIgnoreCase("IT"))
                stock = "QTY_IN_TRAN";
            else if (stkType.equalsIgnoreCase("BK"))
                stock = "QTY_BKD";
            else if (stkType.equalsIgnoreCase("CM"))
                stock = "QTY_CMTD";
            else
                throw new IllegalArgumentException();

            // Reads the pending rows together with the box's BXI_ENABLED, which a new balance row
            // needs.
            String sqlStatement =
                    "SELECT A.WAREH_ID, B.BXI_ENABLED, A.QTY FROM WAREH_BST_PG A INNER JOIN BOX B " +
                    "ON (A.BOX_CODE = B.BOX_CODE) WHERE " +
                    ((warehId.compareTo(Global.UNKNOWN_ID) != 0) ?
                     "A.WAREH_ID = :WAREH_ID AND " : "") + "A.STK_TYPE = :STK_TYPE AND A.DOC_TYPE = :DOC_TYPE AND " +
                    "A.DOC_UNIT_ID = :DOC_UNIT_ID AND A.DOC_NUM = :DOC_NUM AND " +
                    "A.BOX_CODE = :BOX_CODE " + "ORDER BY A.WAREH_ID";

            // One statement object is prepared again for each step below, so its parameters are
            // bound anew every time.
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare(sqlStatement);

            if (warehId.compareTo(Global.UNKNOWN_ID) != 0)
                statement.setBigDecimal("WAREH_ID", warehId);

            statement.setString("STK_TYPE", stkType);
            statement.setString("DOC_TYPE", docType);
            statement.setBigDecimal("DOC_UNIT_ID", docUnitId);
            statement.setString("DOC_NUM", docNum);
            statement.setString("BOX_CODE", boxCode);

            RecordSet pendings = new RecordSet();

            RecordSetHelper.loadFromResultSet(statement.executeQuery(), pendings);

            for (int i = 0; i < pendings.recordCount(); ++i) {
                Record pending = pendings.getRecord(i);
                BigDecimal currentWarehId = pending.getField("WAREH_ID").getNumber();
                String bxiEnabled = pending.getField("BXI_ENABLED").getString();
                BigDecimal qty = pending.getField("QTY").getNumber();

                // Negating the pending quantity takes it back out; zero rows are skipped.
                qty = qty.negate();

                if (qty.compareTo(BigDecimal.ZERO) == 0)
                    continue;

                String deleteLocSql = "UPDATE WAREH_BST SET " + stock + " = " + stock + " + :QTY " +
                                      "WHERE WAREH_ID = :WAREH_ID AND BOX_CODE = :BOX_CODE";

                statement.prepare(deleteLocSql);
                statement.setBigDecimal("WAREH_ID", currentWarehId);
                statement.setString("BOX_CODE", boxCode);
                statement.setBigDecimal("QTY", qty);

                // No balance row for that warehouse: insert one with the negative amount in the
                // matching counter.
                if (statement.executeUpdate() == 0) {
                    String sqlStatement1 = "INSERT INTO WAREH_BST (WAREH_ID, BOX_CODE, BXI_ENABLED, STK_O" +
                                           "N_HAND, QTY_EXPD, QTY_IN_TRAN, QTY_BKD, QTY_CMTD) VALUES (:WAREH_ID, :BOX_CO" +
                                           "DE, :BXI_ENABLED, 0, ";

                    if (stkType.equalsIgnoreCase("EP"))
                        sqlStatement1 = sqlStatement1 + ":QTY, 0, 0, 0)";
                    else if (stkType.equalsIgnoreCase("IT"))
                        sqlStatement1 = sqlStatement1 + "0, :QTY, 0, 0)";
                    else if (stkType.equalsIgnoreCase("BK"))
                        sqlStatement1 = sqlStatement1 + "0, 0, :QTY, 0)";
                    else if (stkType.equalsIgnoreCase("CM"))
                        sqlStatement1 = sqlStatement1 + "0, 0, 0, :QTY)";

                    statement.prepare(sqlStatement1);
                    statement.setBigDecimal("WAREH_ID", currentWarehId);
                    statement.setString("BOX_CODE", boxCode);
                    statement.setString("BXI_ENABLED", bxiEnabled);
                    statement.setBigDecimal("QTY", qty);
                    statement.executeUpdate();
                } else {
                    // Otherwise the balance row is dropped if every counter is now zero.
                    statement.prepare("DELETE FROM WAREH_BST WHERE WAREH_ID = :WAREH_ID AND BOX_CODE = :" +
                                      "BOX_CODE AND STK_ON_HAND = 0 AND QTY_EXPD = 0 AND QTY_IN_TRAN = " +
                                      "0 AND QTY_BKD = 0 AND QTY_CMTD = 0");
                    statement.setBigDecimal("WAREH_ID", currentWarehId);
                    statement.setString("BOX_CODE", boxCode);
                    statement.executeUpdate();
                }
            }

            // Deletes the box's pending rows for the document in one statement, using the same
            // warehouse filter as the read.
            String sqlStatement3 = "DELETE FROM WAREH_BST_PG WHERE " +
                                   ((warehId.compareTo(Global.UNKNOWN_ID) != 0) ?
                                    "WAREH_ID = :WAREH_ID AND " : "") + "STK_TYPE = :STK_TYPE AND DOC_TYPE = :DOC_TYPE AND " +
                                   "DOC_UNIT_ID = :DOC_UNIT_ID AND DOC_NUM = :DOC_NUM AND " +
                                   "BOX_CODE = :BOX_CODE";

            statement.prepare(sqlStatement3);

            if (warehId.compareTo(Global.UNKNOWN_ID) != 0)
                statement.setBigDecimal("WAREH_ID", warehId);

            statement.setString("STK_TYPE", stkType);
            statement.setString("DOC_TYPE", docType);
            statement.setBigDecimal("DOC_UNIT_ID", docUnitId);
            statement.setString("DOC_NUM", docNum);
            statement.setString("BOX_CODE", boxCode);
            statement.executeUpdate();
            statement.close();
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            TxUnit.setRollback();

            return false;
        }

        return true;
    }
}
