/*
 * Stores stocktake documents and moves them through their stages. A stocktake is an STT row with
 * zone, location, category, class and brand scope tables, plus count rows in STT_STK, STT_AST and
 * STT_BST. add creates a PG row; confirm moves PG to CN and snapshots expected stock; fillIn adds
 * counts while CN; check moves CN to CK and uncheck reverses it; redo returns CN to PG and deletes
 * counts; post moves CK to PS and books the differences through delivery, picking, demand and
 * adjustment services. Each transition is a guarded UPDATE on PROGRESS, SUSPENDED and CANCELLED,
 * and a zero row count aborts the call.
 */
package com.jalratro.crosslink.logistics.stocktake.waiter;
import com.jalratro.crosslink.logistics.stocktake.homeintf.StocktakeHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import java.util.ResourceBundle;
import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.document.homeintf.CommissionWarehouseHome;
import com.jalratro.crosslink.finance.document.homeintf.CommissionedWarehouseHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.PickingNoteHome;
import com.jalratro.crosslink.logistics.document.homeintf.LocationHome;
import com.jalratro.crosslink.logistics.stocktake.homeintf.StockAdjustmentNoteHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.crosslink.product.document.homeintf.ProductHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandBxiHome;
import com.jalratro.crosslink.sdbalance.balance.homeintf.DemandHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Public operations take a key array with the unit id at element 0 and the stocktake number at
 * element 1; enquireTodo is the exception and reads the unit from element 1. All SQL runs on
 * TxUnit.getConnection(), so every call shares the caller's transaction. Failures come back as
 * text in a VariantHolder with a false return, except get, which throws RemoteException.
 */
public class StocktakeWaiter implements StocktakeHome {

    /**
     * Query SQL string for the AST table of the STT data.
     */
    private static final String astQuery = "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, " +
                                           "B.PROD_NAME, B.QTY_DIGIT, B.SPEC_GRP_ID," +
                                           "A.COLOR_ID, A.EDITION, A.EGN_STR, " +
                                           "A.SAT_ID, D.SAT_NUM, A.UNIT_QTY, " +
                                           "A.EXPD_BOX, A.ACT_BOX, A.LOC_ID, " +
                                           "C.LOC_NUM, C.LOC_NAME " +
                                           "FROM (((STT_AST A INNER JOIN PROD_CLS B " +
                                           "ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) " +
                                           "LEFT OUTER JOIN WAREH_LOC C ON " +
                                           "(A.LOC_ID = C.LOC_ID)) " +
                                           "LEFT OUTER JOIN SAT D " +
                                           "ON (A.SAT_ID = D.SAT_ID))";

    /**
     * Query SQL string for the BST table of the STT data.
     */
    private static final String bstQuery = "SELECT A.BOX_CODE, A.LOC_ID, B.LOC_NUM, " +
                                           "B.LOC_NAME, A.EXPD_BOX, A.ACT_BOX FROM " +
                                           "(STT_BST A LEFT OUTER JOIN WAREH_LOC B ON " +
                                           "(A.LOC_ID = B.LOC_ID)) ";

    /**
     * Query SQL string for the STT table of the STT data.
     */
    private static final String stocktakeQuery = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, " +
                                                 "A.STT_NUM, A.DOC_DATE, A.FSCL_DATE, " +
                                                 "A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, " +
                                                 "D.UNIT_NAME AS WAREH_NAME, " +
                                                 "A.FSCL_UNIT_ID, E.UNIT_CODE AS FSCL_UNIT_CODE, " +
                                                 "E.UNIT_NAME AS FSCL_UNIT_NAME, " +
                                                 "A.LOC_ADOPTED, A.AST_ADOPTED, " +
                                                 "A.BST_ADOPTED, A.STT_AREA_SCP, " +
                                                 "A.STT_PROD_SCP, A.IS_FRML, " +
                                                 "A.SNPT_TIME, A.TTL_EXPD_QTY, " +
                                                 "A.TTL_EXPD_BOX, A.TTL_ACT_QTY, " +
                                                 "A.TTL_ACT_BOX, A.OPR_ID, " +
                                                 "F.PRSNL_NUM AS OPR_NUM, " +
                                                 "G.FULL_NAME AS OPR_NAME, " +
                                                 "A.OP_TIME, A.CHKR_ID, " +
                                                 "H.PRSNL_NUM AS CHKR_NUM, " +
                                                 "I.FULL_NAME AS CHKR_NAME, " +
                                                 "A.CHK_TIME, A.ACCK_ID, " +
                                                 "J.PRSNL_NUM AS ACCK_NUM, " +
                                                 "K.FULL_NAME AS ACCK_NAME, " +
                                                 "A.POST_TIME, A.EFFECTIVE, " +
                                                 "A.PROGRESS, A.SUSPENDED, " +
                                                 "A.CANCELLED, A.REMARKS " +
                                                 "FROM (((((((((((STT A INNER JOIN SYS_UNIT B " +
                                                 "ON (A.UNIT_ID = B.UNIT_ID)) " +
                                                 "LEFT OUTER JOIN WAREH L ON (A.WAREH_ID = L.WAREH_ID)) " +
                                                 "LEFT OUTER JOIN SYS_UNIT_OWNER C ON " +
                                                 "(L.WAREH_ID = C.UNIT_ID AND L.OWNER_ID = C.OWNER_ID)) " +
                                                 "LEFT OUTER JOIN SYS_UNIT D ON " +
                                                 "(A.WAREH_ID = D.UNIT_ID)) " +
                                                 "LEFT OUTER JOIN SYS_UNIT E ON " +
                                                 "(A.FSCL_UNIT_ID = E.UNIT_ID)) " +
                                                 "LEFT OUTER JOIN SYS_PRSNL_OWNER F ON " +
                                                 "(A.OPR_ID = F.PRSNL_ID AND A.UNIT_ID = F.OWNER_ID)) " +
                                                 "LEFT OUTER JOIN SYS_PRSNL G ON " +
                                                 "(A.OPR_ID = G.PRSNL_ID)) " +
                                                 "LEFT OUTER JOIN SYS_PRSNL_OWNER H ON " +
                                                 "(A.CHKR_ID = H.PRSNL_ID AND A.UNIT_ID = H.OWNER_ID)) " +
                                                 "LEFT OUTER JOIN SYS_PRSNL I ON " +
                                                 "(A.CHKR_ID = I.PRSNL_ID))" +
                                                 "LEFT OUTER JOIN SYS_PRSNL_OWNER J ON " +
                                                 "(A.ACCK_ID = J.PRSNL_ID AND A.UNIT_ID = J.OWNER_ID)) " +
                                                 "LEFT OUTER JOIN SYS_PRSNL K ON " +
                                                 "(A.ACCK_ID = K.PRSNL_ID))";

    /**
     * Query SQL string for the ZONE table of the STT data.
     */
    private static final String zoneQuery = "SELECT A.ZONE_ID, B.ZONE_NUM, B.ZONE_NAME, " +
                                            "B.FLOOR, B.LOCATION, B.DESCRIPTION FROM " +
                                            "STT_ZONE A LEFT OUTER JOIN WAREH_ZONE B " +
                                            "ON (A.ZONE_ID = B.ZONE_ID) ";

    /**
     * Query SQL string for the LOC table of the STT data.
     */
    private static final String locQuery = "SELECT A.LOC_ID, B.LOC_NUM, B.LOC_NAME " +
                                           "FROM STT_LOC A LEFT OUTER JOIN WAREH_LOC B " +
                                           "ON (A.LOC_ID = B.LOC_ID) ";

    /**
     * Query SQL string for the PROD_CAT table of the STT data.
     */
    private static final String prodCatQuery = "SELECT A.PROD_CAT_ID, B.PROD_CAT_NAME " +
                                               "FROM STT_PROD_CAT A INNER JOIN PROD_CAT B " +
                                               "ON (A.PROD_CAT_ID = B.PROD_CAT_ID) ";

    /**
     * Query SQL string for the PROD_CLS table of the STT data.
     */
    private static final String prodClsQuery = "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, " +
                                               "B.PROD_NAME , B.LST_PRICE " +
                                               "FROM STT_PROD_CLS A INNER JOIN PROD_CLS B " +
                                               "ON (A.PROD_CLS_ID = B.PROD_CLS_ID) ";

    /**
     * Query SQL string for the BRAND table of the STT data.
     */
    private static final String brandQuery = "SELECT A.BRAND_ID FROM STT_BRAND A ";

    /**
     * ResourceBundle for looking up localized messages.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle(StocktakeWaiter.class.
            getPackage().getName() + ".Res");

    /**
     * Loaded from the same bundle name as messages. fillIn formats its errors through this field,
     * while redo, post, check, remove and precheck use messages.
     */
    private static final ResourceBundle G = ResourceBundle
            .getBundle(StocktakeWaiter.class.getPackage().getName() + ".Res");

    /**
     * Adds counted quantities to a CN stocktake. dataArgs holds three record sets: product lines
     * with PROD_ID, LOC_ID and QTY; assorted lines keyed by location, class, color, edition and
     * EGN_STR; and box lines keyed by location and BOX_CODE. Each QTY is added to the matching
     * row's ACT_QTY or ACT_BOX, or inserted as a new row with zero expected. When negate is true
     * every QTY is subtracted instead, so sending the same data again with negate true takes those
     * amounts back out.
     */
    @Override
    public boolean fillIn(Object keyArgs, Object dataArgs, Boolean negate,
            VariantHolder<String> errorHolder) throws Exception {
        try {
            // A keyArgs value that is not an Object[] holding a BigDecimal and a String fails the
            // cast, and the catch turns that into an error message like any other failure.
            BigDecimal unitId = (BigDecimal) ((Object[]) keyArgs)[0];
            String sttNum = (String) ((Object[]) keyArgs)[1];
            // The sets are read by position. The product set at index 0 must not be null, because
            // its recordCount is read without a check. The assorted and box sets are null-checked
            // before use.
            RecordSet locRecords = ((RecordSet[]) dataArgs)[0];
            RecordSet astRecords = ((RecordSet[]) dataArgs)[1];
            RecordSet bstRecords = ((RecordSet[]) dataArgs)[2];

            // This statement is re-prepared for each single query. The per-line statements created
            // further down are separate objects, so their prepared SQL survives across loop
            // iterations.
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // Locks the stocktake row and checks that it is still open for counting
            stmt.prepare("UPDATE STT SET PROGRESS = PROGRESS"
                    + " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM"
                    + " AND PROGRESS = :PROGRESS"
                    + " AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            // PROGRESS = PROGRESS writes nothing new; the row count alone tells whether a matching
            // open row exists.
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM", sttNum);
            stmt.setString("PROGRESS", "CN");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            // A zero count covers four cases with one message: the number does not exist, the
            // stocktake is not in CN, it is suspended, or it is cancelled.
            if (stmt.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(
                        G.getString("MSG_STT_CAN_NOT_BE_FILLED_IN"),
                        sttNum));
            }

            // The scope flags come from STT. STK_ADOPTED comes from the warehouse row through the
            // inner join on WAREH_ID.
            stmt.prepare("SELECT A.WAREH_ID, A.LOC_ADOPTED, A.AST_ADOPTED,"
                    + " A.BST_ADOPTED, A.STT_AREA_SCP, A.STT_PROD_SCP"
                    + ", B.STK_ADOPTED"
                    + " FROM STT A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)"
                    + " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM", sttNum);
            ResultSet sttRow = stmt.executeQuery();
            sttRow.next();
            // BoolStr turns the stored flag strings into booleans; elsewhere the class uses
            // BoolStr.getString to write them back.
            boolean locAdopted = BoolStr.getBoolean(sttRow
                    .getString("LOC_ADOPTED"));
            boolean astAdopted = BoolStr.getBoolean(sttRow
                    .getString("AST_ADOPTED"));
            boolean bstAdopted = BoolStr.getBoolean(sttRow
                    .getString("BST_ADOPTED"));
            boolean stkAdopted = BoolStr.getBoolean(sttRow
                    .getString("STK_ADOPTED"));
            // areaScp decides how locations are checked (Z against STT_ZONE, L against STT_LOC).
            // prodScp decides which product scope tables are consulted. For box lines, any prodScp
            // other than A also rejects boxes whose BXI_ENABLED flag is false.
            String areaScp = sttRow.getString("STT_AREA_SCP");
            String prodScp = sttRow.getString("STT_PROD_SCP");
            sttRow.close();

            // Counts are applied only when the warehouse keeps stock and at least one product line
            // was sent. The assorted and box sections are nested inside this block, so a call with
            // assorted or box lines but no product lines writes no counts at all.
            if (stkAdopted && locRecords.recordCount() > 0) {
                // Snapshotted rows that were never counted hold ACT_QTY null. Setting them to 0
                // first matters because null + :ACT_QTY stays null in SQL, and because the cleanup
                // delete matches only ACT_QTY = 0.
                stmt.prepare("UPDATE STT_STK SET ACT_QTY = 0"
                        + " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM"
                        + " AND ACT_QTY IS NULL");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("STT_NUM", sttNum);
                stmt.executeUpdate();

                // Three reusable statements implement update-then-insert accumulation. updStk adds
                // to an existing row, insStk creates a row with zero expected when no row matched,
                // and delStk removes rows whose expected and actual are both zero. Unit and number
                // are bound once here; only the line fields change per record.
                NamedStatement updStk = new NamedStatement(
                        TxUnit.getConnection());
                updStk.prepare("UPDATE STT_STK SET ACT_QTY = ACT_QTY + :ACT_QTY"
                        + " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM"
                        + " AND LOC_ID = :LOC_ID AND PROD_ID = :PROD_ID");
                updStk.setBigDecimal("UNIT_ID", unitId);
                updStk.setString("STT_NUM", sttNum);
                NamedStatement insStk = new NamedStatement(
                        TxUnit.getConnection());
                insStk.prepare("INSERT INTO STT_STK"
                        + " (UNIT_ID, STT_NUM, PROD_ID, LOC_ID, EXPD_QTY, ACT_QTY)"
                        + " VALUES (:UNIT_ID, :STT_NUM, :PROD_ID, :LOC_ID, 0, :ACT_QTY)");
                insStk.setBigDecimal("UNIT_ID", unitId);
                insStk.setString("STT_NUM", sttNum);
                NamedStatement delStk = new NamedStatement(
                        TxUnit.getConnection());
                // The delete runs once, after all lines are applied. A new location that receives
                // +5 and then -5 therefore ends at 0 expected and 0 actual, and its row is
                // removed.
                delStk.prepare("DELETE FROM STT_STK"
                        + " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM"
                        + " AND EXPD_QTY = 0 AND ACT_QTY = 0");
                delStk.setBigDecimal("UNIT_ID", unitId);
                delStk.setString("STT_NUM", sttNum);

                // The scope-check statements are created on first use and closed after the loop.
                // Only the ones the prodScp value needs are ever built; for A none are.
                NamedStatement prodClsStmt = null;
                NamedStatement prodCatStmt = null;
                NamedStatement brandStmt = null;
                // Each line is checked against the product and location scopes before its quantity
                // is applied. The first failing line throws; updates from earlier lines in this
                // call are already in the transaction.
                for (int i = 0; i < locRecords.recordCount(); i++) {
                    Record record = locRecords.getRecord(i);

                    BigDecimal prodId = record.getField("PROD_ID").getNumber();
                    BigDecimal locId = record.getField("LOC_ID").getNumber();
                    BigDecimal qty = null;
                    // Product quantities are rounded to four decimals with HALF_UP, after the sign
                    // flip when negate is set. For example, QTY 2.00005 with negate gives -2.0001,
                    // because HALF_UP rounds away from zero.
                    if (negate) {
                        qty = record.getField("QTY").getNumber().negate()
                                .setScale(4, BigDecimal.ROUND_HALF_UP);
                    } else {
                        qty = record.getField("QTY").getNumber()
                                .setScale(4, BigDecimal.ROUND_HALF_UP);
                    }

                    // P requires the product's class in STT_PROD_CLS, and C or X requires its
                    // category in STT_PROD_CAT. B or X (below) requires its brand in STT_BRAND, so
                    // X needs both the category and the brand to match. Any other value, such as
                    // A, skips these checks.
                    if (prodScp.equals("P")) {
                        if (prodClsStmt == null) {
                            prodClsStmt = new NamedStatement(
                                    TxUnit.getConnection());
                            prodClsStmt
                                    .prepare("SELECT A.PROD_CLS_ID FROM STT_PROD_CLS A INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)"
                                            + " WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM AND B.PROD_ID = :PROD_ID");
                            prodClsStmt.setBigDecimal("UNIT_ID", unitId);
                            prodClsStmt.setString("STT_NUM", sttNum);
                        }
                        // Only PROD_ID changes per line; unit and number were bound when the
                        // statement was created.
                        prodClsStmt.setBigDecimal("PROD_ID", prodId);
                        ResultSet checkRows = prodClsStmt.executeQuery();
                        // No row means the product's class is not listed. The message names the
                        // product by the code fetched from ProductHome.
                        if (!checkRows.next()) {
                            throw new Exception(MessageFormat.format(G
                                    .getString("MSG_PROD_IS_NOT_IN_STT_PROD_CLS"),
                                    WaiterFactory
                                            .getWaiter(ProductHome.class)
                                            .getCode(prodId)));
                        }
                        checkRows.close();
                    } else if (prodScp.equals("C") || prodScp.equals("X")) {
                        if (prodCatStmt == null) {
                            prodCatStmt = new NamedStatement(
                                    TxUnit.getConnection());
                            prodCatStmt
                                    .prepare("SELECT A.PROD_CAT_ID FROM (STT_PROD_CAT A INNER JOIN PROD_CLS B ON (A.PROD_CAT_ID = B.PROD_CAT_ID))"
                                            + " INNER JOIN PRODUCT C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)"
                                            + " WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM AND C.PROD_ID = :PROD_ID");
                            prodCatStmt.setBigDecimal("UNIT_ID", unitId);
                            prodCatStmt.setString("STT_NUM", sttNum);
                        }
                        prodCatStmt.setBigDecimal("PROD_ID", prodId);
                        ResultSet checkRows = prodCatStmt.executeQuery();
                        if (!checkRows.next()) {
                            throw new Exception(MessageFormat.format(G
                                    .getString("MSG_PROD_IS_NOT_IN_STT_PROD_CAT"),
                                    WaiterFactory
                                            .getWaiter(ProductHome.class)
                                            .getCode(prodId)));
                        }
                        checkRows.close();
                    }
                    // This is a separate if rather than an else-if, so for X the brand check runs
                    // after the category check has already passed.
                    if (prodScp.equals("B") || prodScp.equals("X")) {
                        if (brandStmt == null) {
                            brandStmt = new NamedStatement(TxUnit.getConnection());
                            brandStmt
                                    .prepare("SELECT A.BRAND_ID FROM (((STT_BRAND A INNER JOIN BRAND B ON (A.BRAND_ID = B.BRAND_ID))"
                                            + " INNER JOIN PROD_CLS C ON (A.BRAND_ID = C.BRAND_ID))"
                                            + " INNER JOIN PRODUCT D ON (C.PROD_CLS_ID = D.PROD_CLS_ID))"
                                            + " WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM AND D.PROD_ID = :PROD_ID");
                            brandStmt.setBigDecimal("UNIT_ID", unitId);
                            brandStmt.setString("STT_NUM", sttNum);
                        }
                        brandStmt.setBigDecimal("PROD_ID", prodId);
                        ResultSet checkRows = brandStmt.executeQuery();
                        if (!checkRows.next()) {
                            throw new Exception(MessageFormat.format(G
                                    .getString("MSG_PROD_IS_NOT_IN_STT_BRAND"),
                                    WaiterFactory
                                            .getWaiter(ProductHome.class)
                                            .getCode(prodId)));
                        }
                        checkRows.close();
                    }

                    // Location checks apply only when the stocktake uses locations. Z needs the
                    // location's zone listed in STT_ZONE, and L needs the location itself in
                    // STT_LOC. Any other areaScp accepts every location. Both branches re-prepare
                    // the shared stmt for every line.
                    if (locAdopted && areaScp.equals("Z")) {
                        stmt.prepare("SELECT A.ZONE_ID FROM STT_ZONE A INNER JOIN WAREH_LOC B ON (A.ZONE_ID = B.ZONE_ID)"
                                + " WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM AND B.LOC_ID = :LOC_ID");
                        stmt.setBigDecimal("UNIT_ID", unitId);
                        stmt.setString("STT_NUM", sttNum);
                        stmt.setBigDecimal("LOC_ID", locId);
                        ResultSet checkRows = stmt.executeQuery();
                        if (!checkRows.next()) {
                            throw new Exception(MessageFormat.format(G
                                    .getString("MSG_LOC_IS_NOT_IN_STT_ZONE"),
                                    WaiterFactory
                                            .getWaiter(LocationHome.class)
                                            .getNumber(locId)));
                        }
                        checkRows.close();
                    } else if (locAdopted && areaScp.equals("L")) {
                        stmt.prepare("SELECT A.LOC_ID FROM STT_LOC A"
                                + " WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM AND A.LOC_ID = :LOC_ID");
                        stmt.setBigDecimal("UNIT_ID", unitId);
                        stmt.setString("STT_NUM", sttNum);
                        stmt.setBigDecimal("LOC_ID", locId);
                        ResultSet checkRows = stmt.executeQuery();
                        if (!checkRows.next()) {
                            throw new Exception(MessageFormat.format(G
                                    .getString("MSG_LOC_IS_NOT_IN_STT_LOC"),
                                    WaiterFactory
                                            .getWaiter(LocationHome.class)
                                            .getNumber(locId)));
                        }
                        checkRows.close();
                    }

                    // If no STT_STK row exists for this location and product, one is inserted with
                    // EXPD_QTY 0. A product found where none was expected therefore shows EXPD 0
                    // and ACT 3, a surplus of 3.
                    updStk.setBigDecimal("LOC_ID", locId);
                    updStk.setBigDecimal("PROD_ID", prodId);
                    updStk.setBigDecimal("ACT_QTY", qty);
                    if (updStk.executeUpdate() == 0) {
                        insStk.setBigDecimal("LOC_ID", locId);
                        insStk.setBigDecimal("PROD_ID", prodId);
                        insStk.setBigDecimal("ACT_QTY", qty);
                        insStk.executeUpdate();
                    }
                }
                // Removes rows left at zero on both sides, such as a new row whose positive and
                // negated fills cancelled out.
                delStk.executeUpdate();

                if (prodClsStmt != null) {
                    prodClsStmt.close();
                }

                if (prodCatStmt != null) {
                    prodCatStmt.close();
                }

                if (brandStmt != null) {
                    brandStmt.close();
                }

                // TTL_ACT_QTY is recomputed from all STT_STK rows rather than incremented, so it
                // stays consistent after negated fills. SUM over no rows returns null, which is
                // stored as zero.
                stmt.prepare("SELECT SUM(ACT_QTY) AS TTL_ACT_QTY FROM STT_STK WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("STT_NUM", sttNum);
                ResultSet sumRows = stmt.executeQuery();
                sumRows.next();
                BigDecimal ttlActQty = sumRows.getBigDecimal("TTL_ACT_QTY");
                if (ttlActQty == null) {
                    ttlActQty = BigDecimal.ZERO;
                }
                sumRows.close();
                stmt.prepare("UPDATE STT SET TTL_ACT_QTY = :TTL_ACT_QTY WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("STT_NUM", sttNum);
                stmt.setBigDecimal("TTL_ACT_QTY", ttlActQty);
                stmt.executeUpdate();

                // Assorted counts are applied only when the stocktake adopted assorted stock and
                // lines were sent. The same three statement objects are re-prepared for STT_AST.
                if (astRecords != null && astAdopted
                        && astRecords.recordCount() > 0) {
                    // The same null-to-zero step as for STT_STK, so ACT_BOX + :ACT_BOX and the
                    // zero-row delete behave for uncounted assorted rows.
                    stmt.prepare("UPDATE STT_AST SET ACT_BOX = 0"
                            + " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM"
                            + " AND ACT_BOX IS NULL");
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("STT_NUM", sttNum);
                    stmt.executeUpdate();

                    // Rows are matched on location, class, color, edition and EGN_STR. SAT_ID and
                    // UNIT_QTY are only written when a new row is inserted.
                    updStk.prepare("UPDATE STT_AST SET ACT_BOX = ACT_BOX + :ACT_BOX"
                            + " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND LOC_ID = :LOC_ID"
                            + " AND PROD_CLS_ID = :PROD_CLS_ID AND COLOR_ID = :COLOR_ID"
                            + " AND EDITION = :EDITION AND EGN_STR = :EGN_STR");
                    updStk.setBigDecimal("UNIT_ID", unitId);
                    updStk.setString("STT_NUM", sttNum);
                    insStk.prepare("INSERT INTO STT_AST (UNIT_ID, STT_NUM, LOC_ID, PROD_CLS_ID"
                            + ", COLOR_ID, EDITION, EGN_STR, SAT_ID, UNIT_QTY"
                            + ", EXPD_BOX, ACT_BOX)"
                            + " VALUES (:UNIT_ID, :STT_NUM, :LOC_ID, :PROD_CLS_ID"
                            + ", :COLOR_ID, :EDITION, :EGN_STR, :SAT_ID, :UNIT_QTY, 0, :ACT_BOX)");
                    insStk.setBigDecimal("UNIT_ID", unitId);
                    insStk.setString("STT_NUM", sttNum);
                    delStk.prepare("DELETE FROM STT_AST"
                            + " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM"
                            + " AND EXPD_BOX = 0 AND ACT_BOX = 0");
                    delStk.setBigDecimal("UNIT_ID", unitId);
                    delStk.setString("STT_NUM", sttNum);
                    for (int i = 0; i < astRecords.recordCount(); i++) {
                        Record record = astRecords.getRecord(i);

                        // Box quantities are taken as given; unlike product quantities they are
                        // not rounded to four decimals.
                        BigDecimal qty;
                        if (negate) {
                            qty = record.getField("QTY").getNumber().negate();
                        } else {
                            qty = record.getField("QTY").getNumber();
                        }

                        updStk.setBigDecimal("LOC_ID", record.getField("LOC_ID")
                                .getNumber());
                        updStk.setBigDecimal("PROD_CLS_ID", record.getField(
                                "PROD_CLS_ID").getNumber());
                        updStk.setBigDecimal("COLOR_ID", record.getField(
                                "COLOR_ID").getNumber());
                        updStk.setString("EDITION", record.getField("EDITION")
                                .getString());
                        updStk.setString("EGN_STR", record.getField("EGN_STR")
                                .getString());
                        updStk.setBigDecimal("ACT_BOX", qty);
						
                        // The && short-circuits, so the update always runs first. An unmatched
                        // line is inserted only when its SAT_ID is null or differs from
                        // Global.UNKNOWN_ID; an unmatched line whose SAT_ID equals UNKNOWN_ID adds
                        // nothing.
                        if (updStk.executeUpdate() == 0 &&
                                (record.getField("SAT_ID").isNull() || 
                                record.getField("SAT_ID").getNumber().compareTo(Global.UNKNOWN_ID) != 0)) {
                            insStk.setBigDecimal("LOC_ID", record.getField("LOC_ID")
                                    .getNumber());
                            insStk.setBigDecimal("PROD_CLS_ID", record.getField(
                                    "PROD_CLS_ID").getNumber());
                            insStk.setBigDecimal("COLOR_ID", record.getField(
                                    "COLOR_ID").getNumber());
                            insStk.setString("EDITION", record.getField("EDITION")
                                    .getString());
                            insStk.setString("EGN_STR", record.getField("EGN_STR")
                                    .getString());
                            // A null SAT_ID is bound as SQL null instead of being read as a
                            // number.
                            BigDecimal satId = null;
                            if(!record.getField("SAT_ID").isNull()){
                                satId = record.getField("SAT_ID").getNumber();
                            }
                            insStk.setBigDecimal("SAT_ID", satId);
                            insStk.setBigDecimal("UNIT_QTY", record.getField("UNIT_QTY").getNumber());
                            insStk.setBigDecimal("ACT_BOX", qty);
                            insStk.executeUpdate();
                        }
                    }
                    delStk.executeUpdate();

                    // TTL_ACT_BOX is rebuilt from STT_AST rows only. The box lines processed below
                    // do not change it.
                    stmt.prepare("SELECT SUM(ACT_BOX) AS TTL_ACT_BOX FROM STT_AST WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("STT_NUM", sttNum);
                    ResultSet astSumRows = stmt.executeQuery();
                    astSumRows.next();
                    BigDecimal ttlActBox = astSumRows.getBigDecimal("TTL_ACT_BOX");
                    if (ttlActBox == null) {
                        ttlActBox = BigDecimal.ZERO;
                    }
                    astSumRows.close();
                    stmt.prepare("UPDATE STT SET TTL_ACT_BOX = :TTL_ACT_BOX WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("STT_NUM", sttNum);
                    stmt.setBigDecimal("TTL_ACT_BOX", ttlActBox);
                    stmt.executeUpdate();
                }

                // Box counts need BST_ADOPTED and a non-empty set. Rows are keyed by location and
                // BOX_CODE, with the same null-to-zero, accumulate and delete sequence as above.
                if (bstRecords != null && bstAdopted
                        && bstRecords.recordCount() > 0) {
                    stmt.prepare("UPDATE STT_BST SET ACT_BOX = 0"
                            + " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM"
                            + " AND ACT_BOX IS NULL");
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("STT_NUM", sttNum);
                    stmt.executeUpdate();

                    updStk.prepare("UPDATE STT_BST SET ACT_BOX = ACT_BOX + :ACT_BOX"
                            + " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND LOC_ID = :LOC_ID"
                            + " AND BOX_CODE = :BOX_CODE");
                    updStk.setBigDecimal("UNIT_ID", unitId);
                    updStk.setString("STT_NUM", sttNum);
                    insStk.prepare("INSERT INTO STT_BST (UNIT_ID, STT_NUM, BOX_CODE"
                            + ", LOC_ID, EXPD_BOX, ACT_BOX)"
                            + " VALUES (:UNIT_ID, :STT_NUM, :BOX_CODE, :LOC_ID, 0, :ACT_BOX)");
                    insStk.setBigDecimal("UNIT_ID", unitId);
                    insStk.setString("STT_NUM", sttNum);
                    delStk.prepare("DELETE FROM STT_BST"
                            + " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM"
                            + " AND EXPD_BOX = 0 AND ACT_BOX = 0");
                    delStk.setBigDecimal("UNIT_ID", unitId);
                    delStk.setString("STT_NUM", sttNum);
                    for (int i = 0; i < bstRecords.recordCount(); i++) {
                        Record record = bstRecords.getRecord(i);

                        String boxCode = record.getField("BOX_CODE").getString();
                        BigDecimal qty;
                        if (negate) {
                            qty = record.getField("QTY").getNumber().negate();
                        } else {
                            qty = record.getField("QTY").getNumber();
                        }

                        // Unless prodScp is A, only boxes flagged BXI_ENABLED may be counted. The
                        // flag is read from the incoming record, not from the BOX table, so the
                        // caller must supply it.
                        if (!prodScp.equals("A")
                                && !BoolStr.getBoolean(record.getField(
                                        "BXI_ENABLED").getString())) {
                            throw new Exception(
                                    MessageFormat
                                            .format(G
                                                    .getString("MSG_LIMIT_PROD_SCP_CANNOT_USE_BULK_BOX"),
                                                    boxCode));
                        }

                        updStk.setBigDecimal("LOC_ID", record.getField("LOC_ID")
                                .getNumber());
                        updStk.setString("BOX_CODE", boxCode);
                        updStk.setBigDecimal("ACT_BOX", qty);
                        // A box not yet in STT_BST at this location is inserted with EXPD_BOX 0,
                        // as a surplus.
                        if (updStk.executeUpdate() == 0) {
                            insStk.setBigDecimal("LOC_ID", record.getField("LOC_ID")
                                    .getNumber());
                            insStk.setString("BOX_CODE", boxCode);
                            insStk.setBigDecimal("ACT_BOX", qty);
                            insStk.executeUpdate();
                        }
                    }
                    delStk.executeUpdate();
                }

                // These are closed inside the block that created them, because they exist only
                // when product lines were applied.
                insStk.close();
                updStk.close();
                delStk.close();
            }

            stmt.close();

            // With STK_ADOPTED false or no product lines, nothing changes apart from the guard
            // update, and the call still returns true.
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorHolder);
            return false;
        }
    }

    // Posts a checked stocktake: builds delivery and picking notes for the differences,
    // registers demand and adjusts commissioned stock where required.
    public boolean post(Object key, VariantHolder<Object> holder,
            VariantHolder<String> errorReason) throws RemoteException {
        // Order matters here. The move to PS and the permission checks come first. The passkey is
        // held only while notes are generated, and the inner finally restores OWNER_ID and the
        // passkey. Audit, wedge hook and reload run only after the whole posting succeeded, and
        // any exception marks the transaction for rollback.
        try {
            BigDecimal unitId = (BigDecimal) ((Object [])key)[0];
            String sttNum = (String) ((Object [])key)[1];
            // POST_TIME takes the server clock from SysInformationHome rather than the local JVM
            // time.
            Date    now   = WaiterFactory.getWaiter(
                               SysInformationHome.class).now();
            NamedStatement nstmt = new NamedStatement(TxUnit.getConnection());

            // One guarded update both checks for CK and sets PS. Once the row is PS, a repeated
            // post finds no CK row and fails here.
            nstmt.prepare(
                "UPDATE STT "
      +	  "SET PROGRESS = :NEW_PROGRESS, ACCK_ID = :ACCK_ID, POST_TIME = :POST_TIME "
      + "WHERE UNIT_ID = :UNIT_ID "
            +   "AND STT_NUM = :STT_NUM "
            +   "AND PROGRESS = :PROGRESS "
            +   "AND SUSPENDED = :SUSPENDED "
            +   "AND CANCELLED = :CANCELLED"
            );
            nstmt.setBigDecimal("UNIT_ID", unitId);
            nstmt.setString("STT_NUM", sttNum);
            nstmt.setString("PROGRESS", "CK");
            nstmt.setString("SUSPENDED", "F");
            nstmt.setString("CANCELLED", "F");

            nstmt.setString("NEW_PROGRESS", "PS");
            // The acknowledging user is the session's USER_ID topic.
            nstmt.setBigDecimal("ACCK_ID", (BigDecimal)WaiterFactory.getSession().getContext().
                                getTopic("USER_ID"));
            nstmt.setTimestamp("POST_TIME", new Timestamp(now.getTime()));

            if (nstmt.executeUpdate() == 0)
                throw new Exception(MessageFormat.format(
                                      DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_POST"),
                                      DataModel.getDefault().getCaption("STT"),
                                      sttNum
                                    ));

            // 1. Load document attributes
            nstmt.prepare(
              "SELECT A.WAREH_ID, C.PHY_WAREH_ID, A.LOC_ADOPTED, A.AST_ADOPTED, "
            + "       B.COST_GRP_ID, A.BST_ADOPTED, A.IS_FRML, A.FSCL_DATE, B.STK_ADOPTED,"
            + "       B.FSCL_UNIT_ID, B.DELIV_LOC_ID, B.PROP_OWNER_ID "
            + "FROM ((STT A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) "
            + "LEFT OUTER JOIN WAREH_CLU_DTL C ON (A.WAREH_ID = C.LGC_WAREH_ID)) "
            + "WHERE UNIT_ID = :UNIT_ID "
            +   "AND STT_NUM = :STT_NUM"
            );
            nstmt.setBigDecimal("UNIT_ID", unitId);
            nstmt.setString("STT_NUM", sttNum);

            // The left join returns PHY_WAREH_ID only when a WAREH_CLU_DTL row lists this
            // warehouse as LGC_WAREH_ID. Otherwise it stays null, and the delivery note header
            // then uses the stocktake's own warehouse.
            ResultSet rs1 = nstmt.executeQuery();
            rs1.next();
            BigDecimal warehId = rs1.getBigDecimal("WAREH_ID");
            BigDecimal phyWarehId = rs1.getBigDecimal("PHY_WAREH_ID");
            BigDecimal costGrpId = rs1.getBigDecimal("COST_GRP_ID");
            // Warehouse-level values drive the generated documents. DELIV_LOC_ID becomes the
            // delivery note location, FSCL_UNIT_ID its fiscal unit, COST_GRP_ID is used for the UC
            // price source, and PROP_OWNER_ID decides the commissioned-stock step.
            BigDecimal delivLocId = rs1.getBigDecimal("DELIV_LOC_ID");
            java.sql.Date fsclDate = rs1.getDate("FSCL_DATE");
            BigDecimal fsclUnitId = rs1.getBigDecimal("FSCL_UNIT_ID");
            BigDecimal propOwnerId = rs1.getBigDecimal("PROP_OWNER_ID");
            boolean locAdopted = BoolStr.getBoolean(rs1.getString("LOC_ADOPTED"));
            boolean stkAdopted = BoolStr.getBoolean(rs1.getString("STK_ADOPTED"));
            boolean astAdopted = BoolStr.getBoolean(rs1.getString("AST_ADOPTED"));
            boolean bstAdopted = BoolStr.getBoolean(rs1.getString("BST_ADOPTED"));
            boolean isFrml = BoolStr.getBoolean(rs1.getString("IS_FRML"));
            rs1.close();

            // Only IS_FRML stocktakes in STK_ADOPTED warehouses can post. The PS update above is
            // undone through the catch's rollback.
            if (! isFrml || ! stkAdopted)
                throw new Exception(
                    MessageFormat.format(
                        messages.getString("MSG_STT_CAN_NOT_BE_POSTED"),
                        sttNum
                    )
                );


            // 2. Verify warehouse authority
            SysUserPaHome sysUserPaHome = WaiterFactory.
                                          getWaiter(SysUserPaHome.class);

            // A user without STOCKTAKE_POST for this warehouse may still post, but only if no
            // product class shows a net difference and the user holds
            // STOCK_IN_PRODUCT_CLASS_ADJUST for the warehouse. When differences exist, the
            // STOCKTAKE_POST refusal text is thrown before the second permission is checked.
            if (!sysUserPaHome.validate(null, "STOCKTAKE_POST", warehId,
                                        errorReason)) {
                VariantHolder<String> stkPrivHolder = new VariantHolder<String>();
                // Differences are netted per product class. A product short by 2 and another
                // product of the same class over by 2 sum to 0, so that class does not count
                // toward CNT.
                nstmt.prepare(
                    "SELECT COUNT(*) AS CNT "
                    + "FROM (SELECT B.PROD_CLS_ID, SUM($IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY) - "
                    + "                                $IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY)) AS QTY "
                    + "      FROM STT_STK A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID) "
                    + "      WHERE A.UNIT_ID = :UNIT_ID "
                    + "        AND A.STT_NUM = :STT_NUM "
                    + "      GROUP BY B.PROD_CLS_ID "
                    + "      HAVING SUM($IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY) - "
                    + "                 $IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY)) <> 0) A"
                    );
                nstmt.setBigDecimal("UNIT_ID", unitId);
                nstmt.setString("STT_NUM", sttNum);
                ResultSet stkCountRs = nstmt.executeQuery();

                // errorReason still holds the text from the failed STOCKTAKE_POST validation.
                if (stkCountRs.next() && stkCountRs.getInt("CNT") > 0)
                    throw new Exception(errorReason.value);

                if (!sysUserPaHome.validate(null, "STOCK_IN_PRODUCT_CLASS_ADJUST",
                                            warehId, stkPrivHolder))
                    throw new Exception(stkPrivHolder.value);

                stkCountRs.close();
            }


            // 3. Grant passkey for the duration of posting
            boolean containsPasskey = sysUserPaHome.hasPasskey();
            // Whether a passkey was already held is recorded first, so that the finally block
            // revokes only a passkey granted here and leaves a caller's existing passkey in place.
            sysUserPaHome.grantPasskey();

            // Everything that builds notes or switches OWNER_ID sits inside this try. The finally
            // then always resets OWNER_ID to unitId and restores the passkey state, even when a
            // note service fails.
            try {

                // 4. Initialize actual quantity, box and assorted-box
                nstmt.prepare(
                    "UPDATE STT_STK SET ACT_QTY = 0 WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND ACT_QTY IS NULL"
                );
                // Uncounted rows must be 0 before the difference queries below. Several of those
                // queries subtract ACT values without a null guard, for example SUM(A.EXPD_BOX -
                // A.ACT_BOX) in HAVING clauses, and a null there would drop the row.
                nstmt.setBigDecimal("UNIT_ID", unitId);
                nstmt.setString("STT_NUM", sttNum);
                nstmt.executeUpdate();

                nstmt.prepare(
                    "UPDATE STT_AST SET ACT_BOX = 0 WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND ACT_BOX IS NULL"
                );
                nstmt.setBigDecimal("UNIT_ID", unitId);
                nstmt.setString("STT_NUM", sttNum);
                nstmt.executeUpdate();

                nstmt.prepare(
                    "UPDATE STT_BST SET ACT_BOX = 0 WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND ACT_BOX IS NULL"
                );
                nstmt.setBigDecimal("UNIT_ID", unitId);
                nstmt.setString("STT_NUM", sttNum);
                nstmt.executeUpdate();


                // 5. Collect stock differences
                // Split by STK_FORM
            String[] stkForms = new String[4];
            // These are four parallel slots, one per stock form: 0 assorted boxed, 1 bulk boxed, 2
            // assorted, 3 bulk. In each slot, prodSet holds product lines, clsSet assorted class
            // lines and boxSet box lines. Slot 1 gets no class lines and slot 3 only product
            // lines, and a slot whose three sets are all empty produces no delivery note.
            RecordSet[] prodSet = new RecordSet[4];
            RecordSet[] clsSet = new RecordSet[4];
            RecordSet[] boxSet = new RecordSet[4];

            for (int i = 0; i < prodSet.length; i++) {
                prodSet[i] = new RecordSet();
                clsSet[i] = new RecordSet();
                boxSet[i] = new RecordSet();
            }

            //   assorted-boxed boxes
            stkForms[0] = StockForm.ASSORTED_BOXED;

            // 		... box lines
            nstmt.prepare(
                  "SELECT A.LOC_ID, A.BOX_CODE, SUM(A.EXPD_BOX - A.ACT_BOX) AS QTY "
                + "FROM (STT_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) "
                + "WHERE A.UNIT_ID = :UNIT_ID "
                + "  AND A.STT_NUM = :STT_NUM "
                + "  AND $IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) "
                + "  AND B.BXI_ENABLED = :BXI_ENABLED "
                + ((bstAdopted) ? "" : "AND 1 = 2 ")
                + "GROUP BY A.LOC_ID, A.BOX_CODE "
                + "HAVING SUM(A.EXPD_BOX - A.ACT_BOX) <> 0"
            );
            // These are box-level differences for boxes whose BOX row has BXI_ENABLED T. When
            // BST_ADOPTED is false, the appended 1 = 2 returns no rows but keeps the column
            // layout. The $IIF$ guards read a null expected or actual as 0.
            nstmt.setBigDecimal("UNIT_ID", unitId);
            nstmt.setString("STT_NUM", sttNum);
            nstmt.setString("BXI_ENABLED", "T");
            RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), boxSet[0]);

            // 		... product class lines
            nstmt.prepare(
                  "SELECT A.LOC_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, MIN(B.SAT_ID) AS SAT_ID, MIN(B.TTL_QTY) AS UNIT_QTY, "
                + "       SUM($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX) - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) AS QTY "
                + "FROM (STT_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) "
                + "WHERE A.UNIT_ID = :UNIT_ID "
                + "  AND A.STT_NUM = :STT_NUM "
                + "  AND $IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) "
                + "  AND B.BXI_ENABLED = :BXI_ENABLED "
                + ((bstAdopted) ? "" : "AND 1 = 2 ")
                + "GROUP BY A.LOC_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR "
                + "HAVING SUM(A.EXPD_BOX - A.ACT_BOX) <> 0"
            );
            // The same boxes are grouped by the box's class, color, edition and EGN_STR, giving
            // one class line per combination. MIN picks a single SAT_ID and TTL_QTY per group.
            nstmt.setBigDecimal("UNIT_ID", unitId);
            nstmt.setString("STT_NUM", sttNum);
            nstmt.setString("BXI_ENABLED", "T");
            RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), clsSet[0]);

            // 	... product lines
            nstmt.prepare(
                    "SELECT A.LOC_ID, C.PROD_ID, P.PROD_CLS_ID, SUM(($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX) - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) * C.QTY) AS QTY "
                +   "FROM (((STT_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) "
                +   "INNER JOIN BOX_DTL C ON (A.BOX_CODE = C.BOX_CODE)) "
                +   "INNER JOIN PRODUCT P ON (C.PROD_ID = P.PROD_ID)) "
                +   "WHERE A.UNIT_ID = :UNIT_ID "
                +   "  AND A.STT_NUM = :STT_NUM "
                +   "  AND $IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) "
                +   "  AND B.BXI_ENABLED = :BXI_ENABLED "
                + ((bstAdopted) ? "" : "AND 1 = 2 ")
                +   "GROUP BY A.LOC_ID, C.PROD_ID, P.PROD_CLS_ID "
                +   "HAVING SUM((A.EXPD_BOX - A.ACT_BOX) * C.QTY) <> 0"
                );
            // Each box is expanded into its BOX_DTL products by multiplying the box difference by
            // the per-box quantity. For example, 2 missing boxes that each hold 6 of a product
            // give QTY 12 for that product.
            nstmt.setBigDecimal("UNIT_ID", unitId);
            nstmt.setString("STT_NUM", sttNum);
            nstmt.setString("BXI_ENABLED", "T");
            RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), prodSet[0]);

            //   bulk boxes
            stkForms[1] = StockForm.BULK_BOXED;

            // 		... box lines
            nstmt.prepare(
                  "SELECT A.LOC_ID, A.BOX_CODE, SUM(A.EXPD_BOX - A.ACT_BOX) AS QTY "
                + "FROM (STT_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) "
                + "WHERE A.UNIT_ID = :UNIT_ID "
                + "  AND A.STT_NUM = :STT_NUM "
                + "  AND $IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) "
                + "  AND B.BXI_ENABLED = :BXI_ENABLED "
                + ((bstAdopted) ? "" : "AND 1 = 2 ")
                + "GROUP BY A.LOC_ID, A.BOX_CODE "
                + "HAVING SUM(A.EXPD_BOX - A.ACT_BOX) <> 0"
            );
            // Bulk boxes are the BXI_ENABLED F boxes. They get box and product lines, but no class
            // lines.
            nstmt.setBigDecimal("UNIT_ID", unitId);
            nstmt.setString("STT_NUM", sttNum);
            nstmt.setString("BXI_ENABLED", "F");
            RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), boxSet[1]);

            // 	... product lines
            nstmt.prepare(
                    "SELECT A.LOC_ID, C.PROD_ID, P.PROD_CLS_ID, SUM(($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) * C.QTY) AS QTY "
                +   "FROM (((STT_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) "
                +   "INNER JOIN BOX_DTL C ON (A.BOX_CODE = C.BOX_CODE)) "
                +   "INNER JOIN PRODUCT P ON (C.PROD_ID = P.PROD_ID)) "
                +   "WHERE A.UNIT_ID = :UNIT_ID "
                +   "  AND A.STT_NUM = :STT_NUM "
                +   "  AND $IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) "
                +   "  AND B.BXI_ENABLED = :BXI_ENABLED "
                + ((bstAdopted) ? "" : "AND 1 = 2 ")
                +   "GROUP BY A.LOC_ID, C.PROD_ID, P.PROD_CLS_ID "
                +   "HAVING SUM(($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) * C.QTY) <> 0"
                );
            nstmt.setBigDecimal("UNIT_ID", unitId);
            nstmt.setString("STT_NUM", sttNum);
            nstmt.setString("BXI_ENABLED", "F");
            RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), prodSet[1]);

            //   assorted loose
            stkForms[2] = StockForm.ASSORTED;

            // 		... product class lines, net of assorted boxes when boxes are adopted
            if (bstAdopted) {
                // With boxes adopted, assorted class differences are netted against the assorted
                // boxes already reported in slot 0. The UNION ALL adds their negated differences,
                // so a class short by 5 in STT_AST, of which 3 are explained by missing assorted
                // boxes, yields 5 - 3 = 2 here.
                nstmt.prepare(
                    "SELECT A.LOC_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, MIN(A.SAT_ID) AS SAT_ID, MIN(A.UNIT_QTY) AS UNIT_QTY, "
                + "SUM(A.QTY) AS QTY "
                + "FROM (SELECT A.LOC_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, MIN(A.SAT_ID) AS SAT_ID, MIN(A.UNIT_QTY) AS UNIT_QTY,  "
                + "SUM($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) AS QTY "
                + "FROM STT_AST A "
                + "WHERE A.UNIT_ID = :UNIT_ID "
                + "  AND A.STT_NUM = :STT_NUM "
                + "GROUP BY A.LOC_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR "
                + "UNION ALL "
                + "SELECT A.LOC_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.TTL_QTY AS UNIT_QTY, "
                + "-SUM(A.EXPD_BOX - A.ACT_BOX) AS BOX "
                + "FROM STT_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) "
                + "WHERE A.UNIT_ID = :UNIT_ID1 "
                + "  AND A.STT_NUM = :STT_NUM1 "
                + "  AND B.BXI_ENABLED = :BXI_ENABLED "
                + "  AND $IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) "
                + "GROUP BY A.LOC_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.TTL_QTY) A "
                + "GROUP BY A.LOC_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR "
                + "HAVING SUM(A.QTY) <> 0"
                );
                // The second branch uses its own parameter names, UNIT_ID1 and STT_NUM1. UNIT_ID
                // and STT_NUM are bound after the if, for both forms of the query.
                nstmt.setBigDecimal("UNIT_ID1", unitId);
                nstmt.setString("STT_NUM1", sttNum);
                nstmt.setString("BXI_ENABLED", "T");
            } else {
                nstmt.prepare(
                    "SELECT A.LOC_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, MIN(A.SAT_ID) AS SAT_ID, MIN(A.UNIT_QTY) AS UNIT_QTY, "
                + "SUM($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) AS QTY "
                + "FROM STT_AST A "
                + "WHERE A.UNIT_ID = :UNIT_ID "
                + "  AND A.STT_NUM = :STT_NUM "
                + "  AND $IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) "
                + "GROUP BY A.LOC_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR "
                + "HAVING SUM(A.EXPD_BOX - A.ACT_BOX) <> 0"
                );
            }
            nstmt.setBigDecimal("UNIT_ID", unitId);
            nstmt.setString("STT_NUM", sttNum);
            RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), clsSet[2]);

            // 	... product lines
            if (bstAdopted) {
                // Assorted product lines expand each class difference through EGN_TBL_DTL. For
                // every SPEC_ID in the EGN_STR, the product with that class, color, edition and
                // spec receives BOX times that spec's QTY. With boxes adopted, the assorted-box
                // differences are subtracted first, as in the class query.
                nstmt.prepare(
                      "SELECT A.LOC_ID, C.PROD_ID, C.PROD_CLS_ID, SUM(A.BOX * B.QTY) AS QTY "
                    + "FROM (((SELECT A.LOC_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, "
                    + "               SUM($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) AS BOX "
              + "        FROM STT_AST A "
              + "        WHERE A.UNIT_ID = :UNIT_ID "
              + "          AND A.STT_NUM = :STT_NUM "
              + "          AND $IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX) <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) "
              + "        GROUP BY A.LOC_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR "
              + " "
              + " UNION ALL SELECT A.LOC_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, "
              + "          -SUM($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) AS BOX "
              + "        FROM (STT_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) "
              + "        WHERE A.UNIT_ID = :UNIT_ID1  "
              + "          AND A.STT_NUM = :STT_NUM1  "
              + "          AND B.BXI_ENABLED = :BXI_ENABLED "
              + "          AND $IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX) <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) "
              + "        GROUP BY A.LOC_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR)A "
              + "INNER JOIN EGN_TBL_DTL B ON (A.EGN_STR = B.EGN_STR)) "
              + "INNER JOIN PRODUCT C ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION)) "
              + "WHERE B.SPEC_ID = C.SPEC_ID "
              + "GROUP BY A.LOC_ID, C.PROD_ID, C.PROD_CLS_ID "
              + "HAVING SUM(A.BOX * B.QTY) <> 0"
              );
                nstmt.setBigDecimal("UNIT_ID1", unitId);
                nstmt.setString("STT_NUM1", sttNum);
                nstmt.setString("BXI_ENABLED", "T");
            } else {
                nstmt.prepare(
                "SELECT A.LOC_ID, C.PROD_ID, C.PROD_CLS_ID, SUM((A.EXPD_BOX - A.ACT_BOX) * B.QTY) AS QTY "
              + "FROM ((STT_AST A INNER JOIN EGN_TBL_DTL B ON (A.EGN_STR = B.EGN_STR)) "
              + "INNER JOIN PRODUCT C ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION)) "
              + "WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM AND B.SPEC_ID = C.SPEC_ID "
              + "  AND $IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX) <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) "
              + "GROUP BY A.LOC_ID, C.PROD_ID, C.PROD_CLS_ID "
              + "HAVING SUM(($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX) - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) * B.QTY) <> 0"
              );
            }
            nstmt.setBigDecimal("UNIT_ID", unitId);
            nstmt.setString("STT_NUM", sttNum);
            RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), prodSet[2]);

            //   bulk
            stkForms[3] = StockForm.BULK;

            // 		... product lines, net of boxed and assorted quantities when adopted
            if (!astAdopted && ! bstAdopted) {
                // Without assorted or box adoption, the bulk slot is simply each product's
                // expected minus counted, per location.
                nstmt.prepare(
                      "SELECT A.LOC_ID, A.PROD_ID, P.PROD_CLS_ID, SUM($IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY) - "
                    + "$IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY)) AS QTY "
                    + "FROM (STT_STK A INNER JOIN PRODUCT P ON (A.PROD_ID = P.PROD_ID)) "
                    + "WHERE A.UNIT_ID = :UNIT_ID "
                    + "AND A.STT_NUM = :STT_NUM "
                    + "AND $IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY) <> $IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY) "
                    + "GROUP BY A.LOC_ID, A.PROD_ID, P.PROD_CLS_ID "
                    + "HAVING SUM($IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY) - $IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY)) <> 0"
                );
            } else {
                // Otherwise STT_STK totals include stock already reported in the boxed and
                // assorted slots, so that stock is subtracted. Box contents come via BOX_DTL (only
                // bulk boxes when assorted is adopted), and assorted quantities are expanded
                // through EGN_TBL_DTL. For example, a product short by 10, with 6 in one missing
                // bulk box of 6, leaves 4 here.
                nstmt.prepare(
                      "SELECT A.LOC_ID, A.PROD_ID, P.PROD_CLS_ID, SUM(A.QTY) AS QTY "
                    + "FROM ((SELECT LOC_ID, PROD_ID, SUM($IIF$(EXPD_QTY IS NULL, 0, EXPD_QTY)  - $IIF$(ACT_QTY IS NULL, 0, ACT_QTY)) AS QTY "
              + "      FROM STT_STK "
              + "      WHERE UNIT_ID = :UNIT_ID "
              + "        AND STT_NUM = :STT_NUM "
              + "        AND $IIF$(EXPD_QTY IS NULL, 0, EXPD_QTY) <> $IIF$(ACT_QTY IS NULL, 0, ACT_QTY) "
              + "      GROUP BY LOC_ID, PROD_ID "
              + ((bstAdopted) ? " UNION ALL "
                             + "SELECT A.LOC_ID, C.PROD_ID, -SUM(($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) * C.QTY) AS QTY "
                             + "FROM ((STT_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) "
                             + "INNER JOIN BOX_DTL C ON (B.BOX_CODE = C.BOX_CODE)) "
                             + "WHERE A.UNIT_ID = :UNIT_ID1 "
                             + "AND A.STT_NUM = :STT_NUM1 "
                             + ((astAdopted) ? "AND B.BXI_ENABLED = 'F' " : "")
                             + "GROUP BY A.LOC_ID, C.PROD_ID "
                    : "")
                    + ((astAdopted) ? " UNION ALL "
                         + "SELECT A.LOC_ID, C.PROD_ID, -SUM(($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX)  - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) * B.QTY) AS QTY "
                         + "FROM ((STT_AST A INNER JOIN EGN_TBL_DTL B ON (A.EGN_STR = B.EGN_STR)) "
                         + "INNER JOIN PRODUCT C ON (A.PROD_CLS_ID = C.PROD_CLS_ID AND A.COLOR_ID = C.COLOR_ID AND A.EDITION = C.EDITION)) "
                         + "WHERE A.UNIT_ID = :UNIT_ID2 "
                         + "AND A.STT_NUM = :STT_NUM2 "
                         + "AND B.SPEC_ID = C.SPEC_ID "
                         + "GROUP BY A.LOC_ID, C.PROD_ID "
                    : "")
                    + ") A "
                    + "INNER JOIN PRODUCT P ON (A.PROD_ID = P.PROD_ID)) "
                    + "GROUP BY A.LOC_ID, A.PROD_ID, P.PROD_CLS_ID "
                    + "HAVING SUM(A.QTY) <> 0"
                );
                // Each optional UNION branch has its own suffixed parameters, bound only when that
                // branch was appended to the SQL.
                if (bstAdopted) {
                    nstmt.setBigDecimal("UNIT_ID1", unitId);
                    nstmt.setString("STT_NUM1", sttNum);
                }
                if (astAdopted) {
                    nstmt.setBigDecimal("UNIT_ID2", unitId);
                    nstmt.setString("STT_NUM2", sttNum);
                }
            }
            nstmt.setBigDecimal("UNIT_ID", unitId);
            nstmt.setString("STT_NUM", sttNum);
            RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), prodSet[3]);


            // 6. Get stock price source and retrieve business object
            SysParameterHome sysParameterHome = WaiterFactory.
                                                getWaiter(SysParameterHome.class);
            // STOCKTAKE_PRICE_SOURCE picks how delivery lines are priced. PP uses
            // PurchasePriceHome, SP SalesPriceHome, UC StockCostHome, and TP the product class's
            // LST_PRICE; any other value uses RetailPriceHome. Only the service the chosen branch
            // needs is fetched.
            String priceSrc = sysParameterHome.getValue("STOCKTAKE_PRICE_SOURCE");
            // lastProdClsId remembers which class the current price belongs to. It starts at
            // UNKNOWN_ID so the first line always looks a price up, and it carries over between
            // slots. Lines are not sorted by class here, so the cache only saves a lookup when
            // consecutive lines share a class.
            BigDecimal lastProdClsId = Global.UNKNOWN_ID;
            PriceValue price = null;
            VariantHolder<Object> priceHolder = new VariantHolder<Object>();
            PurchasePriceHome purPriceHome = null;
            SalesPriceHome salPriceHome = null;
            StockCostHome stkCostHome = null;
            VariantHolder<Object> stkCostHolder = null;
            ProductClassHome prodClsHome = null;
            VariantHolder<Object> prodClsHolder = null;
            RetailPriceHome retPriceHome = null;

            if (priceSrc.equals("PP")) {
                purPriceHome = WaiterFactory.
                               getWaiter(PurchasePriceHome.class);
            } else if (priceSrc.equals("SP")) {
                salPriceHome = WaiterFactory.
                               getWaiter(SalesPriceHome.class);
            } else if (priceSrc.equals("UC")) {
                stkCostHome = WaiterFactory.
                              getWaiter(StockCostHome.class);
                stkCostHolder = new VariantHolder<Object>();
            } else if (priceSrc.equals("TP")) {
                prodClsHome = WaiterFactory.
                              getWaiter(ProductClassHome.class);
                prodClsHolder = new VariantHolder<Object>();
                // ProductClassHome.get fills the first set of this pair; the second entry is
                // passed as null.
                prodClsHolder.value = new RecordSet[] {
                    new TransientRecordSet(), null};
            } else {
                retPriceHome = WaiterFactory.
                               getWaiter(RetailPriceHome.class);
            }


            // 7. Get delivery note structure
            VariantHolder<Object> dnHolder = new VariantHolder<Object>();

            // getStructure fills these four sets with the delivery note's header, product, class
            // and box layouts. The same sets are appended to and cleared for every note generated
            // below.
            dnHolder.value = new RecordSet[4];
            ((RecordSet [])dnHolder.value)[0] = new RecordSet();
            ((RecordSet [])dnHolder.value)[1] = new RecordSet();
            ((RecordSet [])dnHolder.value)[2] = new RecordSet();
            ((RecordSet [])dnHolder.value)[3] = new RecordSet();

            GoodsDeliveryNoteHome dnHome =
                WaiterFactory.getWaiter(
                            GoodsDeliveryNoteHome.class);

            if (!dnHome.getStructure(dnHolder, errorReason))
                throw new Exception(errorReason.value);

            RecordSet dnHdrRcs = ((RecordSet [])dnHolder.value)[0],
                      dnProdRcs = ((RecordSet [])dnHolder.value)[1],
                      dnClsRcs = ((RecordSet [])dnHolder.value)[2],
                      dnBoxRcs = ((RecordSet [])dnHolder.value)[3];


            // 8. Initialize picking note when required
            PickingNoteHome pknHome = null;
            // These settlement options are passed to startFetch; all three GENERATE flags are F.
            HashMap<String, Object> pknSttlPrams = null;
            RecordSet pknHdrRcs = null,
                      pknProdRcs = null,
                      pknClsRcs = null,
                      pknBoxRcs = null;

            // Picking notes are built only for location-based stocktakes. dnHolder is reused to
            // receive the picking note layouts; the delivery note sets were already taken out of
            // it above.
            if (locAdopted) {
                pknSttlPrams = new HashMap<String, Object>();
                pknSttlPrams.put("GENERATE_BOX", "F");
                pknSttlPrams.put("GENERATE_PKN", "F");
                pknSttlPrams.put("GENERATE_CKR", "F");

                pknHome =
                    WaiterFactory.getWaiter(PickingNoteHome.class);

                dnHolder.value = new RecordSet[] {
                    new RecordSet(), new RecordSet(),
                    new RecordSet(), new RecordSet()};

                if (!pknHome.getStructure(dnHolder, errorReason))
                    throw new Exception(errorReason.value);

                pknHdrRcs = ((RecordSet [])dnHolder.value)[0];
                pknProdRcs = ((RecordSet [])dnHolder.value)[1];
                pknClsRcs = ((RecordSet [])dnHolder.value)[2];
                pknBoxRcs = ((RecordSet [])dnHolder.value)[3];
            }


            // 9. Generate delivery note and deliver
            VariantHolder<Object> outHolder = new VariantHolder<Object>();
            // These scratch sets are reused per slot. In the location branch they receive
            // aggregated lines; otherwise they are replaced by references to the slot's own sets.
            RecordSet tmpProdRcs = new RecordSet(),
                      tmpClsRcs = new RecordSet(),
                      tmpBoxRcs = new RecordSet();

            for (int i = 0; i < prodSet.length; i ++) {
                // clear() acts on whatever the tmp variables currently reference. After a
                // non-location slot or a picking note they point at an earlier slot's set, which
                // is emptied here and reused as scratch.
                tmpProdRcs.clear();
                tmpClsRcs.clear();
                tmpBoxRcs.clear();

                // With locations, delivery lines are summed across locations. Product X short by 2
                // at one location and 3 at another gives one delivery line of 5. The per-location
                // detail stays in prodSet, clsSet and boxSet for the picking note.
                if (locAdopted) {
                    if (prodSet[i].recordCount() > 0)
                        RecordSetHelper.aggregateRecordSet(
                            tmpProdRcs,
                            prodSet[i],	new String [] {"PROD_ID", "PROD_CLS_ID"},
                            new String [] {"QTY"},	null
                        );

                    if (clsSet[i].recordCount() > 0)
                        RecordSetHelper.aggregateRecordSet(
                            tmpClsRcs,
                            clsSet[i],	new String [] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR", "SAT_ID", "UNIT_QTY"},
                            new String [] {"QTY"},	null
                        );

                    if (boxSet[i].recordCount() > 0)
                        RecordSetHelper.aggregateRecordSet(
                            tmpBoxRcs,
                            boxSet[i],	new String [] {"BOX_CODE"},
                            new String [] {"QTY"},	null
                        );
                } else {
                    tmpProdRcs = prodSet[i];
                    tmpClsRcs = clsSet[i];
                    tmpBoxRcs = boxSet[i];
                }

                // A slot with no lines of any kind creates no header.
                if (tmpProdRcs.recordCount() != 0 || tmpClsRcs.recordCount() != 0 ||
                    tmpBoxRcs.recordCount() != 0) {
                    Record dnHdr = dnHdrRcs.append();

                    dnHdr.getField("UNIT_ID").setNumber(unitId);
                    dnHdr.getField("FSCL_UNIT_ID").setNumber(fsclUnitId);

                    // When PHY_WAREH_ID was found, the note is raised on that warehouse, and the
                    // stocktake's warehouse goes into LGC_WAREH_ID.
                    if (phyWarehId != null) {
                        dnHdr.getField("WAREH_ID").setNumber(phyWarehId);
                        dnHdr.getField("LGC_WAREH_ID").setNumber(warehId);
                    } else
                        dnHdr.getField("WAREH_ID").setNumber(warehId);

                    dnHdr.getField("LOC_ADOPTED").setString(BoolStr.getString(locAdopted));
                    dnHdr.getField("LOC_ID").setNumber(delivLocId);
                    dnHdr.getField("FSCL_DATE").setDate(fsclDate);
                    dnHdr.getField("SRC_DOC_TYPE").setString("STT");
                    dnHdr.getField("SRC_DOC_UNIT_ID").setNumber(unitId);
                    dnHdr.getField("SRC_DOC_NUM").setString(sttNum);
                    // Both delivery modes are ADJS, and picking is required exactly when locations
                    // are used.
                    dnHdr.getField("DELIV_MODE").setString("ADJS");
                    dnHdr.getField("FSCL_DELIV_MODE").setString("ADJS");
                    dnHdr.getField("PICK_REQD").setString(BoolStr.getString(locAdopted));
                    dnHdr.getField("RCK_REQD").setString("F");
                    dnHdr.getField("VEH_REQD").setString("F");
                    dnHdr.getField("CNSN_REQD").setString("F");
                    // The box flags follow the slot's stock form. BXI_ENABLED is T for the two
                    // assorted forms, and BOX_REQD and BOX_SCHD are T for the two boxed forms.
                    dnHdr.getField("BXI_ENABLED").setString(
                        (stkForms[i].equals(StockForm.ASSORTED) || stkForms[i].equals(StockForm.ASSORTED_BOXED)) ?
                            "T" : "F");
                    dnHdr.getField("BOX_REQD").setString(
                        (stkForms[i].equals(StockForm.BULK_BOXED) || stkForms[i].equals(StockForm.ASSORTED_BOXED)) ?
                            "T" : "F");
                    dnHdr.getField("BOX_SCHD").setString(
                        (stkForms[i].equals(StockForm.BULK_BOXED) || stkForms[i].equals(StockForm.ASSORTED_BOXED)) ?
                            "T" : "F");
                    dnHdr.getField("FSCL_DATE_APTD").setString("T");
                    dnHdr.getField("COST_CHG").setString("F");
                    dnHdr.getField("POST_CTRL").setString("U");
                    dnHdr.post();

                    for (int j = 0; j < tmpProdRcs.recordCount(); j ++) {
                        Record dnProd = dnProdRcs.append();
                        BigDecimal prodClsId = tmpProdRcs.getRecord(j).getField("PROD_CLS_ID").getNumber();

                        // A price is fetched only when the class differs from the previous line's.
                        // A failing lookup throws IllogicException carrying the service's message.
                        if (!lastProdClsId.equals(prodClsId)) {
                            if (priceSrc.equals("PP")) {
                                // Purchase and sales prices are requested for GLOBAL_ID with type
                                // SP and a null argument before the class id.
                                if (! purPriceHome.get(fsclUnitId, Global.GLOBAL_ID, "SP",
                                                       null, prodClsId, (VariantHolder) priceHolder, errorReason))
                                    throw new IllogicException(errorReason.value);

                                price = (PriceValue)priceHolder.value;
                            } else if (priceSrc.equals("SP")) {
                                if (! salPriceHome.get(fsclUnitId, Global.GLOBAL_ID, "SP",
                                                       null, prodClsId, (VariantHolder) priceHolder, errorReason))
                                    throw new IllogicException(errorReason.value);

                                price = (PriceValue)priceHolder.value;
                            } else if (priceSrc.equals("UC")) {
                                if (! stkCostHome.getByUnit(fsclUnitId, costGrpId,
                                                            prodClsId, (VariantHolder) stkCostHolder,
                                                            errorReason))
                                    throw new IllogicException(errorReason.value);

                                // Stock cost becomes both the unit and the final price, with a
                                // discount rate of 1.
                                price = new PriceValue();
                                price.unitPrice = (BigDecimal)stkCostHolder.value;
                                price.discountRate = BigDecimal.ONE;
                                price.finalPrice = (BigDecimal)stkCostHolder.value;
                            } else if (priceSrc.equals("TP")) {
                                if (! prodClsHome.get(prodClsId, prodClsHolder, errorReason))
                                    throw new IllogicException(errorReason.value);

                                price = new PriceValue();
                                // TP takes LST_PRICE from the first record of the class's first
                                // record set.
                                price.unitPrice = ((RecordSet [])prodClsHolder.value)[0].
                                                  getRecord(0).getField("LST_PRICE").getNumber();
                                price.discountRate = BigDecimal.ONE;
                                price.finalPrice = price.unitPrice;
                            } else {
                                // Retail price is looked up for this warehouse with type PB.
                                if (! retPriceHome.get(fsclUnitId, warehId, "PB",
                                                       prodClsId,(VariantHolder) priceHolder, errorReason))
                                    throw new IllogicException(errorReason.value);

                                price = (PriceValue)priceHolder.value;
                            }

                            lastProdClsId = prodClsId;
                        }

                        // Copies the line's own fields, which are product, class and QTY, plus
                        // LOC_ID when the line was not aggregated; pricing fields are then set on
                        // top.
                        dnProd.copyFrom(tmpProdRcs.getRecord(j), null);
                        // LINE_NUM restarts at 1 for each note.
                        dnProd.getField("LINE_NUM").setNumber(new BigDecimal(j + 1));
                        dnProd.getField("UNIT_PRICE").setNumber(price.unitPrice);
                        dnProd.getField("DISC_RATE").setNumber(price.discountRate);
                        dnProd.getField("FNL_PRICE").setNumber(price.finalPrice);
                        // VAL is the final price times the quantity, computed in double and
                        // rounded to two places HALF_UP. A price of 12.50 and QTY 3 give 37.50. A
                        // surplus has a negative QTY and therefore a negative VAL.
                        dnProd.getField("VAL").setNumber(new BigDecimal(
                            price.finalPrice.doubleValue() *
                            dnProd.getField("QTY").getNumber().doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));
                        dnProd.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
                        dnProd.getField("TAX").setNumber(BigDecimal.ZERO);
                        dnProd.getField("UNIT_COST").setNumber(BigDecimal.ZERO);
                        dnProd.getField("COST").setNumber(BigDecimal.ZERO);
                        // Expected and delivered quantity both equal the difference, so the note
                        // delivers exactly the expected-minus-counted amount.
                        dnProd.getField("EXPD_QTY").setNumber(tmpProdRcs.getRecord(j).getField("QTY").getNumber());
                        dnProd.getField("QTY").setNumber(tmpProdRcs.getRecord(j).getField("QTY").getNumber());
                        dnProd.post();
                    }
                    for (int j = 0; j < tmpClsRcs.recordCount(); j ++) {
                        Record dnCls = dnClsRcs.append();
                        dnCls.copyFrom(tmpClsRcs.getRecord(j), null);
                        dnCls.getField("LINE_NUM").setNumber(new BigDecimal(j + 1));
                        // Assorted class lines carry the difference as boxes, in both EXPD_BOX and
                        // BOX.
                        dnCls.getField("EXPD_BOX").setNumber(tmpClsRcs.getRecord(j).getField("QTY").getNumber());
                        dnCls.getField("BOX").setNumber(tmpClsRcs.getRecord(j).getField("QTY").getNumber());
                        dnCls.post();
                    }
                    for (int j = 0; j < tmpBoxRcs.recordCount(); j ++) {
                        Record dnBox = dnBoxRcs.append();
                        dnBox.copyFrom(tmpBoxRcs.getRecord(j), null);
                        dnBox.getField("LINE_NUM").setNumber(new BigDecimal(j + 1));
                        dnBox.getField("EXPD_BOX").setNumber(tmpBoxRcs.getRecord(j).getField("QTY").getNumber());
                        dnBox.getField("BOX").setNumber(tmpBoxRcs.getRecord(j).getField("QTY").getNumber());
                        dnBox.post();
                    }

                    // The pending changes of each record set are copied into a DeltaRecordSet, the
                    // form dnHome.add accepts.
                    DeltaRecordSet [] dnSets = new DeltaRecordSet [] {
                        new DeltaRecordSet(), new DeltaRecordSet(),
                        new DeltaRecordSet(), new DeltaRecordSet()};

                    RecordSetHelper.saveToDeltaRecordSet(dnHdrRcs, dnSets[0]);
                    RecordSetHelper.saveToDeltaRecordSet(dnProdRcs, dnSets[1]);
                    RecordSetHelper.saveToDeltaRecordSet(dnClsRcs, dnSets[2]);
                    RecordSetHelper.saveToDeltaRecordSet(dnBoxRcs, dnSets[3]);

                    // A header alone is not submitted; at least one product, class or box delta
                    // must exist.
                    if (dnSets[1].recordCount() > 0 || dnSets[2].recordCount() > 0 ||
                        dnSets[3].recordCount() > 0) {

                        // add returns the new note's key in outHolder. Element 1 is the note
                        // number, which the picking header stores in GDN_NUM.
                        if (! dnHome.add(null, dnSets, outHolder, null, errorReason))
                            throw new Exception(errorReason.value);

                        Object dnKey = outHolder.value;
                        String dnNum = (String)((Object [])dnKey)[1];

                        // The note is confirmed before the picking and delivery steps.
                        if (! dnHome.confirm(dnKey, null, errorReason))
                            throw new Exception(errorReason.value);

                        // For location stocktakes the steps run in this order: start fetching on
                        // the delivery note, build a picking note from the slot's per-location
                        // lines, add and confirm it, fetch the delivery note, and only then
                        // deliver it. The delivery note holds summed lines while the picking note
                        // keeps each location.
                        if (locAdopted) {
                            if (! dnHome.startFetch(dnKey, pknSttlPrams, null, errorReason))
                                throw new Exception(errorReason.value);

                            // Picking lines use the unsummed slot sets so that each line keeps its
                            // LOC_ID.
                            tmpProdRcs = prodSet[i];
                            tmpClsRcs = clsSet[i];
                            tmpBoxRcs = boxSet[i];

                            Record pknHdr = pknHdrRcs.append();
                            pknHdr.getField("UNIT_ID").setNumber(unitId);
                            pknHdr.getField("WAREH_ID").setNumber(warehId);
                            pknHdr.getField("GDN_NUM").setString(dnNum);
                            // Allocated and actual stock form are both the slot's form.
                            pknHdr.getField("ALLOC_STK_FORM").setString(stkForms[i]);
                            pknHdr.getField("ACT_STK_FORM").setString(stkForms[i]);
                            pknHdr.post();

                            for (int j = 0; j < tmpProdRcs.recordCount(); j ++) {
                                Record pknProd = pknProdRcs.append();
                                pknProd.copyFrom(tmpProdRcs.getRecord(j), null);
                                pknProd.getField("LINE_NUM").setNumber(new BigDecimal(j + 1));
                                pknProd.getField("ROW_NUM").setNumber(new BigDecimal(j + 1));
                                // The allocated and actual picked quantities both equal the
                                // difference.
                                pknProd.getField("ALLOC_QTY").setNumber(tmpProdRcs.getRecord(j).getField("QTY").getNumber());
                                pknProd.getField("ACT_QTY").setNumber(tmpProdRcs.getRecord(j).getField("QTY").getNumber());
                                pknProd.post();
                            }

                            for (int j = 0; j < tmpClsRcs.recordCount(); j ++) {
                                Record pknCls = pknClsRcs.append();
                                pknCls.copyFrom(tmpClsRcs.getRecord(j), null);
                                pknCls.getField("LINE_NUM").setNumber(new BigDecimal(j + 1));
                                pknCls.getField("ALLOC_BOX").setNumber(tmpClsRcs.getRecord(j).getField("QTY").getNumber());
                                pknCls.getField("ACT_BOX").setNumber(tmpClsRcs.getRecord(j).getField("QTY").getNumber());
                                pknCls.post();
                            }

                            for (int j = 0; j < tmpBoxRcs.recordCount(); j ++) {
                                Record pknBox = pknBoxRcs.append();
                                pknBox.copyFrom(tmpBoxRcs.getRecord(j), null);
                                pknBox.getField("LINE_NUM").setNumber(new BigDecimal(j + 1));
                                pknBox.getField("ALLOC_BOX").setNumber(tmpBoxRcs.getRecord(j).getField("QTY").getNumber());
                                pknBox.getField("ACT_BOX").setNumber(tmpBoxRcs.getRecord(j).getField("QTY").getNumber());
                                pknBox.post();
                            }

                            DeltaRecordSet [] pknSets = new DeltaRecordSet [] {
                                new DeltaRecordSet(), new DeltaRecordSet(),
                                new DeltaRecordSet(), new DeltaRecordSet()};

                            RecordSetHelper.saveToDeltaRecordSet(pknHdrRcs, pknSets[0]);
                            RecordSetHelper.saveToDeltaRecordSet(pknProdRcs, pknSets[1]);
                            RecordSetHelper.saveToDeltaRecordSet(pknClsRcs, pknSets[2]);
                            RecordSetHelper.saveToDeltaRecordSet(pknBoxRcs, pknSets[3]);

                            if (! pknHome.add(null, pknSets, outHolder, null, errorReason))
                                throw new Exception(errorReason.value);

                            if (! pknHome.confirm(outHolder.value, null, errorReason))
                                throw new Exception(errorReason.value);

                            if (! dnHome.fetch(dnKey, null, errorReason))
                                throw new Exception(errorReason.value);

                            // The picking sets are emptied so the next slot's picking note
                            // contains only its own rows.
                            pknHdrRcs.clear();
                            pknProdRcs.clear();
                            pknClsRcs.clear();
                            pknBoxRcs.clear();
                        }

                        if (! dnHome.deliver(dnKey, null, errorReason))
                            throw new Exception(errorReason.value);
                    }

                    // Empties the four delivery note sets and applies that change, so the next
                    // slot starts from empty sets.
                    dnHdrRcs.clear();
                    dnProdRcs.clear();
                    dnClsRcs.clear();
                    dnBoxRcs.clear();
                    dnHdrRcs.applyUpdates();
                    dnProdRcs.applyUpdates();
                    dnClsRcs.applyUpdates();
                    dnBoxRcs.applyUpdates();
                }
            }


            // 10. Register differences to demand
            nstmt.prepare(
                  "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, MIN(A.SAT_ID) AS SAT_ID, MIN(A.UNIT_QTY) AS UNIT_QTY, "
                + "SUM(A.EXPD_BOX - A.ACT_BOX) AS QTY "
                + "FROM STT_AST A "
                + "WHERE A.UNIT_ID = :UNIT_ID "
                + "  AND A.STT_NUM = :STT_NUM "
                + "  AND $IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX) <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) "
                + "GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR "
                + "HAVING SUM($IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX) - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) <> 0"
            );
            nstmt.setBigDecimal("UNIT_ID", unitId);
            nstmt.setString("STT_NUM", sttNum);
            // Assorted differences per class, color, edition and EGN_STR, summed over all
            // locations, are registered with DemandBxiHome under source STT and this number.
            RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), tmpClsRcs);

            if (! WaiterFactory.getWaiter(DemandBxiHome.class).
                   register(unitId, "STT",
                            sttNum, tmpClsRcs, errorReason))
                throw new Exception(errorReason.value);

            // Product demand is expected minus counted minus the share of that product already
            // covered by assorted differences, found by expanding STT_AST through EGN_TBL_DTL per
            // spec. For example, a product short by 10 whose assorted shortfall accounts for 4
            // registers 6.
            nstmt.prepare(
                  "SELECT B.PROD_CLS_ID, A.PROD_ID, "
                + "SUM($IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY) - $IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY) - $IIF$(C.QTY IS NULL, 0, C.QTY)) AS QTY "
                + "FROM ((STT_STK A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                + "LEFT OUTER JOIN (SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.SPEC_ID, SUM(($IIF$(A.EXPD_BOX IS NULL, 0,A.EXPD_BOX) - $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)) * B.QTY) AS QTY "
                + "                 FROM (STT_AST A INNER JOIN EGN_TBL_DTL B ON (A.EGN_STR = B.EGN_STR)) "
                + "                 WHERE A.UNIT_ID = :UNIT_ID1 "
                + "                 AND A.STT_NUM = :STT_NUM1 "
                + "                 GROUP BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.SPEC_ID) C "
                + "               ON (B.PROD_CLS_ID = C.PROD_CLS_ID AND B.COLOR_ID = C.COLOR_ID AND "
                + "                   B.EDITION = C.EDITION AND B.SPEC_ID = C.SPEC_ID)) "
                + "WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM "
                + "GROUP BY B.PROD_CLS_ID, A.PROD_ID "
                + "HAVING SUM($IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY) - $IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY) - $IIF$(C.QTY IS NULL, 0, C.QTY)) <> 0"
            );
            nstmt.setBigDecimal("UNIT_ID1", unitId);
            nstmt.setString("STT_NUM1", sttNum);
            nstmt.setBigDecimal("UNIT_ID", unitId);
            nstmt.setString("STT_NUM", sttNum);
            RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), tmpProdRcs);

            if (! WaiterFactory.getWaiter(DemandHome.class).
                   register(unitId, "STT",
                            sttNum, tmpProdRcs, errorReason))
                throw new Exception(errorReason.value);


            // 11. Adjust inventory of commissioned warehouse if required
            String commOption = sysParameterHome.getValue(
                "COMMISSIONED_STOCK_RESPONSIBLE_PARTY"
            );
            boolean commWarehIgnored = true;

            // Commissioned stock is adjusted only when the warehouse has a PROP_OWNER_ID,
            // COMMISSIONED_STOCK_RESPONSIBLE_PARTY is O in any letter case, and at least one
            // product nets to nonzero.
            if (propOwnerId != null && commOption.equalsIgnoreCase("O")) {
                tmpProdRcs = new RecordSet();
                // QTY here is counted minus expected, the opposite sign of the delivery lines.
                // LOC_ID is fixed to GLOBAL_ID because both adjustment notes are written without
                // locations.
                nstmt.prepare(
                      "SELECT A.PROD_ID, " + Global.GLOBAL_ID + " AS LOC_ID, SUM($IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY) - "
                    + "$IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY)) AS QTY "
                    + "FROM STT_STK A "
                    + "WHERE A.UNIT_ID = :UNIT_ID "
                    + "AND A.STT_NUM = :STT_NUM "
                    + "GROUP BY A.PROD_ID "
                    + "HAVING SUM($IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY) - $IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY)) <> 0"
                );
                nstmt.setBigDecimal("UNIT_ID", unitId);
                nstmt.setString("STT_NUM", sttNum);
                RecordSetHelper.loadFromResultSet(nstmt.executeQuery(), tmpProdRcs);

                // With no nonzero product this stays true and the adjustment step is skipped.
                commWarehIgnored = (tmpProdRcs.recordCount() == 0);
            }

            if (! commWarehIgnored) {
                VariantHolder<Object> venderHolder = new VariantHolder<Object>();
                venderHolder.value = new RecordSet();

                VariantHolder<Object> vendeeHolder = new VariantHolder<Object>();
                vendeeHolder.value = new RecordSet();

                // getByVendee fills venderHolder and getByVender fills vendeeHolder. The first
                // record of each supplies the warehouse used for the owner's note and the current
                // unit's note respectively.
                if (!WaiterFactory.getWaiter(CommissionWarehouseHome.class).
                       getByVendee(new Object[] {unitId, propOwnerId}, venderHolder, errorReason))
                    throw new Exception(errorReason.value);

                if (!WaiterFactory.getWaiter(CommissionedWarehouseHome.class).
                       getByVender(new Object[] {propOwnerId, unitId}, vendeeHolder, errorReason))
                    throw new Exception(errorReason.value);

                BigDecimal venderWarehId = ((RecordSet)venderHolder.value).getRecord(0).
                                           getField("WAREH_ID").getNumber();
                BigDecimal vendeeWarehId = ((RecordSet)vendeeHolder.value).getRecord(0).
                                           getField("WAREH_ID").getNumber();

                StockAdjustmentNoteHome adjNoteHome = WaiterFactory.
                                                      getWaiter(StockAdjustmentNoteHome.class);
                VariantHolder<Object> adjNoteRcsHolder = new VariantHolder<Object>();
                adjNoteRcsHolder.value = new RecordSet [] {
                        new RecordSet(), new RecordSet(),
                        new RecordSet(), new RecordSet() };

                DeltaRecordSet [] adjNoteRcss = new DeltaRecordSet [] {
                    new DeltaRecordSet(), new DeltaRecordSet(),
                    new DeltaRecordSet(), new DeltaRecordSet() };

                if (!adjNoteHome.getStructure(adjNoteRcsHolder, errorReason))
                    throw new Exception(errorReason.value);

                RecordSet adjNoteHdrRcs = ((RecordSet [])adjNoteRcsHolder.value)[0],
                          adjNoteProdRcs = ((RecordSet [])adjNoteRcsHolder.value)[1];

                // Adjustment for the property owner
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", propOwnerId);

                // The first note is created while OWNER_ID names the property owner. It is written
                // on the owner's warehouse, with the owner as fiscal unit and BULK stock form.
                Record adjNoteHdr = adjNoteHdrRcs.append();
                adjNoteHdr.getField("WAREH_ID").setNumber(venderWarehId);
                adjNoteHdr.getField("FSCL_DATE").setDate(fsclDate);
                adjNoteHdr.getField("FSCL_UNIT_ID").setNumber(propOwnerId);
                adjNoteHdr.getField("LOC_ADOPTED").setString("F");
                adjNoteHdr.getField("STK_FORM").setString(StockForm.BULK);
                adjNoteHdr.post();

                // Rows get LINE_NUM and ROW_NUM from 1. QTY is counted minus expected, so 3 found
                // above expectation adds 3 to the owner's stock.
                for (int i = 0; i < tmpProdRcs.recordCount(); i ++) {
                    Record adjNoteProd = adjNoteProdRcs.append();
                    adjNoteProd.copyFrom(tmpProdRcs.getRecord(i), null);
                    adjNoteProd.getField("LINE_NUM").setNumber(new BigDecimal(i + 1));
                    adjNoteProd.getField("ROW_NUM").setNumber(new BigDecimal(i + 1));
                    adjNoteProd.getField("QTY").setNumber(tmpProdRcs.getRecord(i).getField("QTY").getNumber());
                    adjNoteProd.post();
                }

                RecordSetHelper.saveToDeltaRecordSet(adjNoteHdrRcs, adjNoteRcss[0]);
                RecordSetHelper.saveToDeltaRecordSet(adjNoteProdRcs, adjNoteRcss[1]);

                // The note goes through add, confirm, check and post. The || chain stops at the
                // first failing step, whose message is then in errorReason.
                if (! adjNoteHome.add(null,	adjNoteRcss, outHolder, null,	errorReason) ||
                    ! adjNoteHome.confirm(outHolder.value, null, errorReason) ||
                    ! adjNoteHome.check(outHolder.value, null, errorReason) ||
                    ! adjNoteHome.post(outHolder.value, null, errorReason))
                    throw new Exception(errorReason.value);

                // Switch the owner back to the current unit
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);

                // Opposite adjustment for the current unit
                adjNoteHdrRcs.clear();
                // The header set was cleared, but the product rows are kept and reused below with
                // their sign flipped. The current unit thus receives the opposite adjustment on
                // its own warehouse.
                adjNoteHdr = adjNoteHdrRcs.append();
                adjNoteHdr.getField("WAREH_ID").setNumber(vendeeWarehId);
                adjNoteHdr.getField("FSCL_DATE").setDate(fsclDate);
                adjNoteHdr.getField("FSCL_UNIT_ID").setNumber(unitId);
                adjNoteHdr.getField("LOC_ADOPTED").setString("F");
                adjNoteHdr.getField("STK_FORM").setString(StockForm.BULK);
                adjNoteHdr.post();

                // Negates each kept row, so an owner adjustment of +3 becomes -3 for the unit.
                for (int i = 0; i < adjNoteProdRcs.recordCount(); i ++) {
                    adjNoteProdRcs.getRecord(i).getField("QTY").setNumber(
                        adjNoteProdRcs.getRecord(i).getField("QTY").getNumber().negate()
                    );
                    adjNoteProdRcs.post();
                }

                RecordSetHelper.saveToDeltaRecordSet(adjNoteHdrRcs, adjNoteRcss[0]);
                RecordSetHelper.saveToDeltaRecordSet(adjNoteProdRcs, adjNoteRcss[1]);

                if (! adjNoteHome.add(null,	adjNoteRcss, outHolder, null,	errorReason) ||
                    ! adjNoteHome.confirm(outHolder.value, null, errorReason) ||
                    ! adjNoteHome.check(outHolder.value, null, errorReason) ||
                    ! adjNoteHome.post(outHolder.value, null, errorReason))
                    throw new Exception(errorReason.value);
            }


            // 12. Send message
            SysMessageHome sysMsgHome = WaiterFactory.getWaiter(
                    SysMessageHome.class);
            // The broadcast carries the number as a message argument and a UNIT_ID;STT_NUM key
            // string.
            sysMsgHome.broadcast("STOCKTAKE_POSTED", unitId, warehId,
                                 new Object [] {sttNum},
                                 "UNIT_ID=" + unitId + ";STT_NUM=" + sttNum);

            } finally {

                // Restore user unit to OWNER_ID
                WaiterFactory.getSession().getContext().registerTopic("OWNER_ID", unitId);

                // Restore passkey
                if (! containsPasskey)
                    sysUserPaHome.revokePasskey();
            }

            // 13. Write audit
            Object [] params = {WaiterFactory.getSession().getContext().
                                getTopic("OWNER_CODE"), sttNum};
            // This runs after the finally, so OWNER_ID has already been reset to unitId when the
            // audit reads the session's OWNER_CODE.
            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                unitId, "STOCKTAKE_POST", params);

            // The wedge hook receives the class-qualified method name and the key, as in the other
            // state-changing methods here.
            WedgeManager.run(StocktakeWaiter.class.getName() + ".post", key);

            // With a holder, the document is reloaded through get, and get's result becomes post's
            // return.
            return holder == null ? true :
                   WaiterFactory.getWaiter(StocktakeHome.class).
                   get(key, holder, errorReason);
        } catch (Exception e) {
            ExceptionFormat.format(e, errorReason);
            // Marks the transaction for rollback, which undoes the PS update along with any other
            // writes made on this connection.
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Sends a CN stocktake back to PG, clears SNPT_TIME and deletes every row in STT_STK, STT_AST
     * and STT_BST. confirm must then run again to rebuild the expected snapshot. Refused when the
     * user lacks STOCKTAKE_REDO or any STL row references the stocktake.
     */
    public boolean redo(Object req, VariantHolder<Object> result, VariantHolder<String> errMsg) throws
            RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) req)[0];
            String sttNum = (String) ( (Object[]) req)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare(
                    "UPDATE STT SET PROGRESS = :NEW_PROGRESS," +
                    "SNPT_TIME = NULL " +
                    " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
                    );
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM", sttNum);
            stmt.setString("PROGRESS", "CN");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "PG");
            // A zero count means the stocktake is not CN, is suspended or cancelled, or does not
            // exist.
            if (stmt.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.
                                                                                                 getDefault().getSentence(
                        "MSG_DOC_CAN_NOT_BE_REDONE"),
                                                                                                 DataModel.getDefault().
                                                                                                 getCaption("STT"), sttNum));
            }

            // The warehouse is read after the state change so that the permission check can name
            // it; a refusal throws, and the catch rolls the change back.
            stmt.prepare("SELECT WAREH_ID FROM STT WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM"
                                     );
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM", sttNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            rs.close();

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                    validate(null, "STOCKTAKE_REDO", warehId, errMsg)) {
                throw new Exception(errMsg.value);
            }
      
            //检查是否已有STL
            stmt.prepare("SELECT STL_NUM FROM STL WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM",sttNum);
            ResultSet stlRst=stmt.executeQuery();
            // Any STL row for this stocktake blocks redo, whatever its progress.
            if(stlRst.next()) {
                throw new Exception(MessageFormat.format(messages.getString("MSG_STT_HAVE_STL"), sttNum));
            }
            stlRst.close();

            // Deletes counts and expected values together; rows come back only when confirm
            // snapshots stock again.
            stmt.prepare("DELETE FROM STT_STK WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM", sttNum);
            stmt.executeUpdate();

            stmt.prepare("DELETE FROM STT_AST WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM", sttNum);
            stmt.executeUpdate();

            stmt.prepare("DELETE FROM STT_BST WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM", sttNum);
            stmt.executeUpdate();


            // Runs after all deletions, so the hook sees the stocktake already back in PG with no
            // count rows.
            WedgeManager.run(StocktakeWaiter.class.getName() + ".redo", req);

            return result == null ? true : WaiterFactory.
                                                                            getWaiter(StocktakeHome.class).
                    get(req, result, errMsg);
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Read-only validation that check calls first. The stocktake must be CN and neither suspended
     * nor cancelled. When STOCKTAKE_NO_LIST_FORBIDDEN is true, at least one STL row in CN must
     * reference it. If result.value holds a HashMap, the map also receives counts of rows whose
     * expected and actual differ.
     */
    public boolean precheck(Object req, VariantHolder<Object> result,
                                                    VariantHolder<String> errMsg) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) req)[0];
            String sttNum = (String) ( (Object[]) req)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare(
                    "SELECT COUNT(*) AS CNT FROM STT WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
                    );
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM", sttNum);
            stmt.setString("PROGRESS", "CN");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");

            ResultSet rs = stmt.executeQuery();
            // COUNT returns one row, so proper is just whether CNT is above zero.
            boolean proper = rs.next() ? rs.getInt("CNT") > 0 : false;
            rs.close();

            if (!proper) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_OBJECT_IS_NOT_VALID"),
                                                                                                 DataModel.getDefault().
                                                                                                 getCaption("STT"), sttNum));
            }
            // The parameter string is read through BoolStr, so only values BoolStr accepts as true
            // enable the list requirement.
            String needBeChecked= WaiterFactory.getWaiter(SysParameterHome.class).getValue("STOCKTAKE_NO_LIST_FORBIDDEN");
            if(BoolStr.getBoolean(needBeChecked)){
                // The WHERE filters on B columns, so only STL rows whose stocktake matches and is
                // not cancelled, and whose own PROGRESS is CN, are counted.
                stmt.prepare("SELECT COUNT(*) AS CNT FROM (STL A LEFT OUTER JOIN STT B ON (A.UNIT_ID =B.UNIT_ID AND A.STT_NUM = B.STT_NUM)) WHERE B.UNIT_ID = :UNIT_ID AND B.STT_NUM = :STT_NUM AND B.CANCELLED = :CANCELLED AND A.PROGRESS = :PROGRESS ");
                    stmt.setBigDecimal("UNIT_ID", unitId);
                    stmt.setString("STT_NUM", sttNum);
                    stmt.setString("CANCELLED", "F");
                    stmt.setString("PROGRESS", "CN");
                    ResultSet listRs=stmt.executeQuery();
                    boolean checked= listRs.next()?listRs.getInt("CNT")>0:false;
                    listRs.close();
                    if(!checked){
                        throw new Exception(MessageFormat.format(messages.getString("MSG_STOCKTAKE_LIST_NOT_FOUND"), sttNum));
                    }
            }
            // Counts are gathered only when the caller supplies a map; check passes null and skips
            // them.
            if (result != null && result.value != null) {
                ResultSet rs1;
                int dtlCnt = 0, bxiCnt = 0, boxCnt = 0;

                // Null expected or actual counts as 0. A never-counted row with expected 4 is
                // therefore a difference, while an uncounted row with expected 0 is not.
                stmt.prepare(
                        "SELECT COUNT(*) AS CNT FROM STT_STK A WHERE " +
                        "$IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY) " +
                        " <> $IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY) AND A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM "
                        );
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("STT_NUM", sttNum);
                rs1 = stmt.executeQuery();
                if (rs1.next()) {
                    dtlCnt = rs1.getInt("CNT");
                }
                rs1.close();

                stmt.prepare("SELECT COUNT(*) AS CNT FROM STT_AST A WHERE " +
                                         "$IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX) " +
                                         " <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX)" +
                                         "AND A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM "
                        );
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("STT_NUM", sttNum);
                rs1 = stmt.executeQuery();
                if (rs1.next()) {
                    bxiCnt = rs1.getInt("CNT");
                }
                rs1.close();
                stmt.prepare(
                        "SELECT COUNT(*) AS CNT FROM STT_BST A WHERE " +
                        "$IIF$(A.EXPD_BOX IS NULL, 0, A.EXPD_BOX) " +
                        " <> $IIF$(A.ACT_BOX IS NULL, 0, A.ACT_BOX) AND A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM "
                        );
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("STT_NUM", sttNum);
                rs1 = stmt.executeQuery();
                if (rs1.next()) {
                    boxCnt = rs1.getInt("CNT");
                }
                rs1.close();

                // result.value must be a HashMap. The counts are stored under DTL for STT_STK, BXI
                // for STT_AST and BOX for STT_BST.
                HashMap cntMap = (HashMap) result.value;
                cntMap.put("DTL", dtlCnt);
                cntMap.put("BXI", bxiCnt);
                cntMap.put("BOX", boxCnt);
            }

            stmt.close();
            return true;
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, errMsg);
            return false;
        }
    }

    /**
     * Moves a CN stocktake to CK, sets EFFECTIVE to T, and records the checker and check time.
     * Before the update, precheck must pass. After it, the user needs STOCKTAKE_CHECK on the
     * warehouse, AccountBookHome.precheck must accept the unit and fiscal date, and no STL for the
     * stocktake may still be in PG.
     */
    public boolean check(Object req, VariantHolder<Object> result, VariantHolder<String> errMsg) throws
            RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) req)[0];
            String sttNum = (String) ( (Object[]) req)[1];

            Date now = WaiterFactory.getWaiter(
                    SysInformationHome.class).now();

            // precheck is reached through WaiterFactory, so it runs as the registered
            // StocktakeHome. The null holder skips its difference counts.
            if (!WaiterFactory.getWaiter(StocktakeHome.class).
                    precheck(req, null, errMsg)) {
                throw new Exception(errMsg.value);
            }

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // This guard repeats precheck's state test, so a stocktake changed between the two
            // calls still fails here.
            stmt.prepare(
                    "UPDATE STT SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, CHKR_ID = :CHKR_ID, CHK_TIME = :CHK_TIME WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
                    );
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM", sttNum);
            stmt.setString("PROGRESS", "CN");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "CK");
            stmt.setString("NEW_EFFECTIVE", "T");
            // The checker is the session's USER_ID topic.
            stmt.setBigDecimal("CHKR_ID",
                                                 (BigDecimal) WaiterFactory.getSession().getContext().
                                                 getTopic("USER_ID"));
            stmt.setTimestamp("CHK_TIME", new Timestamp(now.getTime()));

            if (stmt.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_CHECKED"),
                                                                                                 DataModel.getDefault().
                                                                                                 getCaption("STT"), sttNum));
            }

            stmt.prepare(
                    "SELECT FSCL_DATE, WAREH_ID FROM STT WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM"
                    );
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM", sttNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            java.sql.Date fsclDate = rs.getDate("FSCL_DATE");
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            rs.close();

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                    validate(null, "STOCKTAKE_CHECK", warehId, errMsg)) {
                throw new Exception(errMsg.value);
            }

            // A refusal here throws, and the catch rolls back the CK update.
            if (!WaiterFactory.getWaiter(AccountBookHome.class).
                    precheck(unitId, fsclDate, new VariantHolder(), errMsg)) {
                throw new Exception(errMsg.value);
            }

            // An STL for this stocktake still in PG blocks checking.
            stmt.prepare("SELECT STL_NUM FROM STL WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND PROGRESS = :PROGRESS");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM", sttNum);
            stmt.setString("PROGRESS", "PG");
            ResultSet rs1 = stmt.executeQuery();
            if (rs1.next()) {
                throw new Exception(MessageFormat.format(messages.getString(
                        "MSG_STT_HAVE_STL_NOT_FINISHED"), sttNum));
            }
            rs1.close();

            WaiterFactory.getWaiter(SysMessageHome.class).
                    broadcast("STOCKTAKE_CHECKED",
                                        unitId, warehId,
                                        new Object[] {
                                        sttNum},
                                        "UNIT_ID=" + unitId + ";STT_NUM=" + sttNum);

            Object[] arguments = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                    sttNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                    unitId, "STOCKTAKE_CHECK", arguments);

            WedgeManager.run(StocktakeWaiter.class.getName() + ".check", req);

            return result == null ? true : WaiterFactory.
                                                                            getWaiter(StocktakeHome.class).
                    get(req, result, errMsg);
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Returns a CK stocktake to CN and clears the checker and check time; EFFECTIVE is not reset
     * by this method.
     */
    public boolean uncheck(Object req, VariantHolder<Object> result,
                                                 VariantHolder<String> errMsg) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) req)[0];
            String sttNum = (String) ( (Object[]) req)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare(
                    "UPDATE STT SET PROGRESS = :NEW_PROGRESS, CHKR_ID = NULL, CHK_TIME = NULL WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED"
                    );
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM", sttNum);
            stmt.setString("PROGRESS", "CK");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "CN");
            // A zero count means the stocktake was not CK, was suspended or cancelled, or does not
            // exist.
            if (stmt.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_UNCHECKED"),
                                                                                                 DataModel.getDefault().
                                                                                                 getCaption("STT"), sttNum));
            }

            stmt.prepare(
                    "SELECT WAREH_ID FROM STT WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM"
                    );
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM", sttNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            rs.close();

            // The permission check follows the state change; a refusal throws, and the catch rolls
            // the change back.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                    validate(null, "STOCKTAKE_UNCHECK", warehId, errMsg)) {
                throw new Exception(errMsg.value);
            }

            Object[] arguments = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                    sttNum};
            WaiterFactory.getWaiter(SysAuditHome.class).audit(
                    unitId, "STOCKTAKE_UNCHECK", arguments);

            WedgeManager.run(StocktakeWaiter.class.getName() + ".uncheck", req);

            return result == null ? true : WaiterFactory.
                                                                            getWaiter(StocktakeHome.class).
                    get(req, result, errMsg);
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, errMsg);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Creates a stocktake from six delta sets in this order: STT, zone, location, category, class,
     * brand. The STT set must hold exactly one inserted record. The unit is the session's
     * OWNER_ID, and the number comes from docKey element 1 or, when that is absent, from
     * SysRefNumberHome. Totals, operator, time and state flags are set here before ResolveHelper
     * writes each non-empty set.
     */
    @Override
    public boolean add(Object docKey, Object deltaRecordSetSource,
            VariantHolder<Object> actualKeyHolder,
            VariantHolder<Object> successDeltaRecordSetHolder,
            VariantHolder<String> messagesHolder) throws RemoteException {
        try {
            DeltaRecordSet _drsStt = ((DeltaRecordSet[]) deltaRecordSetSource)[0];
            DeltaRecordSet _drsSttZone = ((DeltaRecordSet[]) deltaRecordSetSource)[1];
            DeltaRecordSet _drsSttLoc = ((DeltaRecordSet[]) deltaRecordSetSource)[2];
            DeltaRecordSet _drsSttProdCat = ((DeltaRecordSet[]) deltaRecordSetSource)[3];
            DeltaRecordSet _drsSttProdCls = ((DeltaRecordSet[]) deltaRecordSetSource)[4];
            DeltaRecordSet _drsSttBrand = ((DeltaRecordSet[]) deltaRecordSetSource)[5];

            // getState 1 is the inserted state that this check requires; modify requires 2.
            if (_drsStt.recordCount() != 1)
                throw new IllegalArgumentException();
            if (_drsStt.getState(0) != 1)
                throw new IllegalArgumentException();

            // The new document belongs to the session's OWNER_ID; element 0 of docKey is not used.
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession()
                    .getContext().getTopic("OWNER_ID");

            /////////////////////////////////////////////////////////////////
            // 检查是否有新增盘库单的权限
            /////////////////////////////////////////////////////////////////
            BigDecimal wareId = _drsStt.getNewRecord(0).getField("WAREH_ID")
                    .getNumber();
            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // Permission is checked against the warehouse named in the new record.
            if (!sysUserPaHome.validate(null, "STOCKTAKE_ADD", wareId,
                    messagesHolder))
                throw new Exception(messagesHolder.value);

            String sttNum;
            // A null docKey, or a null number in it, draws the next STT_NUM for the owner; a
            // number supplied by the caller is used as given.
            if (docKey == null || ((Object[]) docKey)[1] == null) {
                SysRefNumberHome sysRefNumberHome = WaiterFactory
                        .getWaiter(SysRefNumberHome.class);
                sttNum = (String) sysRefNumberHome.fetch("STT_NUM", ownerId, 1);
            } else {
                sttNum = (String) ((Object[]) docKey)[1];
            }
            // actualKeyHolder must not be null; it receives the final key, owner id and number.
            actualKeyHolder.value = new Object[] { ownerId, sttNum };

            SysInformationHome sysInformationHome = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            Date now = sysInformationHome.now();

            // Missing document and fiscal dates default to the server's current time.
            if (_drsStt.getNewRecord(0).getField("DOC_DATE").isNull()) {
                _drsStt.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }
            if (_drsStt.getNewRecord(0).getField("FSCL_DATE").isNull()) {
                _drsStt.getNewRecord(0).getField("FSCL_DATE").setDate(now);
            }
            // All totals start at zero; confirm fills the expected totals and fillIn the actual
            // ones.
            _drsStt.getNewRecord(0).getField("TTL_EXPD_QTY").setNumber(
                    BigDecimal.ZERO);
            _drsStt.getNewRecord(0).getField("TTL_EXPD_BOX").setNumber(
                    BigDecimal.ZERO);
            _drsStt.getNewRecord(0).getField("TTL_ACT_QTY").setNumber(
                    BigDecimal.ZERO);
            _drsStt.getNewRecord(0).getField("TTL_ACT_BOX").setNumber(
                    BigDecimal.ZERO);
            // Operator id, number and name come from the session topics, replacing anything the
            // client sent.
            _drsStt.getNewRecord(0).getField("OPR_ID").setNumber(
                    (BigDecimal) WaiterFactory.getSession().getContext()
                            .getTopic("USER_ID"));
            _drsStt.getNewRecord(0).getField("OPR_NUM").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NUMBER"));
            _drsStt.getNewRecord(0).getField("OPR_NAME").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NAME"));
            _drsStt.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            _drsStt.getNewRecord(0).getField("EFFECTIVE").setString("F");
            // New stocktakes start in PG, not effective, not suspended and not cancelled, whatever
            // the client sent.
            _drsStt.getNewRecord(0).getField("PROGRESS").setString("PG");
            _drsStt.getNewRecord(0).getField("SUSPENDED").setString("F");
            _drsStt.getNewRecord(0).getField("CANCELLED").setString("F");

            ResolveHelper resolveHelper = new ResolveHelper();

            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "STT";
            // One helper, with the owner and number in foreignKeyValues, is reused for every table
            // below by switching the table name and clearing omitFields.
            resolveHelper.option = 1;
            HashMap foreignKeyValues = new HashMap();
            foreignKeyValues.put("UNIT_ID", ownerId);
            foreignKeyValues.put("STT_NUM", sttNum);
            resolveHelper.foreignKeyValues = foreignKeyValues;
            // Checker and acknowledger columns and their times are not written on insert.
            resolveHelper.omitFields = new String[] { "CHKR_ID", "CHK_TIME",
                    "ACCK_ID", "POST_TIME" };
            resolveHelper.save(_drsStt);

            // Empty child sets are skipped; the class set is written last, after the brand set.
            if (_drsSttZone.recordCount() > 0) {
                resolveHelper.table = "STT_ZONE";
                resolveHelper.omitFields = null;
                resolveHelper.save(_drsSttZone);
            }

            if (_drsSttLoc.recordCount() > 0) {
                resolveHelper.table = "STT_LOC";
                resolveHelper.omitFields = null;
                resolveHelper.save(_drsSttLoc);
            }

            if (_drsSttProdCat.recordCount() > 0) {
                resolveHelper.table = "STT_PROD_CAT";
                resolveHelper.omitFields = null;
                resolveHelper.save(_drsSttProdCat);
            }

            if (_drsSttBrand.recordCount() > 0) {
                resolveHelper.table = "STT_BRAND";
                resolveHelper.omitFields = null;
                resolveHelper.save(_drsSttBrand);
            }

            if (_drsSttProdCls.recordCount() > 0) {
                resolveHelper.table = "STT_PROD_CLS";
                resolveHelper.omitFields = null;
                resolveHelper.save(_drsSttProdCls);
            }

            // The saved sets are copied back in input order, so the caller sees values set here,
            // such as dates, operator and state.
            if (successDeltaRecordSetHolder != null) {
                DeltaRecordSet[] _s = new DeltaRecordSet[] { new DeltaRecordSet(),
                        new DeltaRecordSet(), new DeltaRecordSet(),
                        new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
                        new DeltaRecordSet(), new DeltaRecordSet(),
                        new DeltaRecordSet(), new DeltaRecordSet() };
                RecordSetHelper.saveToDeltaRecordSet(_drsStt,
                        _s[0]);
                RecordSetHelper.saveToDeltaRecordSet(_drsSttZone,
                        _s[1]);
                RecordSetHelper.saveToDeltaRecordSet(_drsSttLoc,
                        _s[2]);
                RecordSetHelper.saveToDeltaRecordSet(_drsSttProdCat,
                        _s[3]);
                RecordSetHelper.saveToDeltaRecordSet(_drsSttProdCls,
                        _s[4]);
                RecordSetHelper.saveToDeltaRecordSet(_drsSttBrand,
                        _s[5]);
                successDeltaRecordSetHolder.value = _s;
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, messagesHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Updates the single STT record and any changed scope rows. The key's unit must be the
     * session's OWNER_ID. If actualKeyHolder names a different key, STT and its five scope tables
     * are rekeyed first. The stocktake must still be PG and open, and STOCKTAKE_MODIFY is needed
     * on the new warehouse and, when it changes, on the stored one.
     */
    @Override
    public boolean modify(Object key, Object deltaRecordSetSource,
            VariantHolder<Object> actualKeyHolder,
            VariantHolder<Object> successDeltaRecordSetHolder,
            VariantHolder<String> messagesHolder) throws RemoteException {
        try {
            DeltaRecordSet _drsStt = ((DeltaRecordSet[]) deltaRecordSetSource)[0];
            DeltaRecordSet _drsSttZone = ((DeltaRecordSet[]) deltaRecordSetSource)[1];
            DeltaRecordSet _drsSttLoc = ((DeltaRecordSet[]) deltaRecordSetSource)[2];
            DeltaRecordSet _drsSttProdCat = ((DeltaRecordSet[]) deltaRecordSetSource)[3];
            DeltaRecordSet _drsSttProdCls = ((DeltaRecordSet[]) deltaRecordSetSource)[4];
            DeltaRecordSet _drsSttBrand = ((DeltaRecordSet[]) deltaRecordSetSource)[5];

            if (_drsStt.recordCount() != 1)
                throw new IllegalArgumentException();
            // getState 2 marks a modified record; inserts and deletes of the header are refused.
            if (_drsStt.getState(0) != 2)
                throw new IllegalArgumentException();

            ResolveHelper resolveHelper = new ResolveHelper();

            resolveHelper.db = TxUnit.getConnection();

            // A key from another unit is refused before anything is written.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
                    .equals(((Object[]) key)[0]))
                throw new IllegalArgumentException();

            // A null actualKeyHolder value means the key stays as given.
            if (actualKeyHolder.value == null) {
                actualKeyHolder.value = key;
            } else {
                BigDecimal actualUnitId = (BigDecimal) ((Object[]) actualKeyHolder.value)[0];
                String actualSttNum = (String) ((Object[]) actualKeyHolder.value)[1];
                // A different unit or number triggers changeKey, which moves STT and the listed
                // scope tables to the new key. The count tables are not in that list.
                if (((BigDecimal) ((Object[]) key)[0])
                        .compareTo(actualUnitId) != 0
                        || !((String) ((Object[]) key)[1])
                                .equals(actualSttNum)) {
                    resolveHelper.table = "STT";
                    resolveHelper.childTables = new String[] { "STT_ZONE",
                            "STT_LOC", "STT_PROD_CAT", "STT_BRAND",
                            "STT_PROD_CLS" };
                    resolveHelper.changeKey(key, actualKeyHolder.value);
                    resolveHelper.childTables = null;
                }
            }
            BigDecimal ownerId = (BigDecimal) ((Object[]) actualKeyHolder.value)[0];
            String sttNum = (String) ((Object[]) actualKeyHolder.value)[1];
            // The target unit must also be the session owner, so a rekey cannot move the document
            // to another unit.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
                    .equals(ownerId))
                throw new IllegalArgumentException();

            /////////////////////////////////////////////////////////////////
            // 检查是否有修改盘库单的权限
            /////////////////////////////////////////////////////////////////
            BigDecimal wareId = _drsStt.getNewRecord(0).getField("WAREH_ID")
                    .getNumber();
            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            if (!sysUserPaHome.validate(null, "STOCKTAKE_MODIFY", wareId,
                    messagesHolder))
                throw new Exception(messagesHolder.value);

            NamedStatement namedStatement = new NamedStatement(TxUnit
                    .getConnection());
            // Only PG stocktakes that are not suspended or cancelled may be edited.
            namedStatement
                    .prepare("UPDATE STT SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            namedStatement.setBigDecimal("UNIT_ID", ownerId);
            namedStatement.setString("STT_NUM", sttNum);
            namedStatement.setString("PROGRESS", "PG");
            namedStatement.setString("SUSPENDED", "F"); // 未挂起
            namedStatement.setString("CANCELLED", "F"); // 未作废
            // Exactly one row must match, since the key is unique.
            if (namedStatement.executeUpdate() != 1)
                throw new Exception(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                        DataModel.getDefault().getCaption("STT"), sttNum));

            namedStatement
                    .prepare("SELECT WAREH_ID FROM STT WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
            namedStatement.setBigDecimal("UNIT_ID", ownerId);
            namedStatement.setString("STT_NUM", sttNum);
            ResultSet resultSet = namedStatement.executeQuery();
            resultSet.next();
            BigDecimal storedWareId = resultSet.getBigDecimal("WAREH_ID");
            resultSet.close();
            // When the warehouse is being changed, permission is also needed on the stored one.
            // Moving from W1 to W2 requires STOCKTAKE_MODIFY on both W1 and W2.
            if (storedWareId != null
                    && (wareId == null || storedWareId.compareTo(wareId) != 0)
                    && !sysUserPaHome.validate(null, "STOCKTAKE_MODIFY",
                            storedWareId, messagesHolder))
                throw new Exception(messagesHolder.value);

            SysInformationHome sysInformationHome = WaiterFactory
                    .getWaiter(SysInformationHome.class);
            Date now = sysInformationHome.now();

            if (_drsStt.getNewRecord(0).getField("DOC_DATE").isNull()) {
                _drsStt.getNewRecord(0).getField("DOC_DATE").setDate(now);
            }
            if (_drsStt.getNewRecord(0).getField("FSCL_DATE").isNull()) {
                _drsStt.getNewRecord(0).getField("FSCL_DATE").setDate(now);
            }
            // Each edit records the current session user and time as operator.
            _drsStt.getNewRecord(0).getField("OPR_ID").setNumber(
                    (BigDecimal) WaiterFactory.getSession().getContext()
                            .getTopic("USER_ID"));
            _drsStt.getNewRecord(0).getField("OPR_NUM").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NUMBER"));
            _drsStt.getNewRecord(0).getField("OPR_NAME").setString(
                    (String) WaiterFactory.getSession().getContext().getTopic(
                            "USER_NAME"));
            _drsStt.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

            resolveHelper.table = "STT";
            // State and approval columns are omitted, so modify cannot change progress, flags,
            // checker or acknowledger.
            resolveHelper.omitFields = new String[] { "CHKR_ID", "CHK_TIME",
                    "ACCK_ID", "POST_TIME", "EFFECTIVE", "PROGRESS",
                    "SUSPENDED", "CANCELLED" };
            resolveHelper.option = 1;
            HashMap foreignKeyValues = new HashMap();
            foreignKeyValues.put("UNIT_ID", ownerId);
            foreignKeyValues.put("STT_NUM", sttNum);
            resolveHelper.foreignKeyValues = foreignKeyValues;
            resolveHelper.save(_drsStt);

            if (_drsSttZone.recordCount() > 0) {
                resolveHelper.table = "STT_ZONE";
                resolveHelper.omitFields = null;
                resolveHelper.save(_drsSttZone);
            }

            if (_drsSttLoc.recordCount() > 0) {
                resolveHelper.table = "STT_LOC";
                resolveHelper.omitFields = null;
                resolveHelper.save(_drsSttLoc);
            }

            if (_drsSttProdCat.recordCount() > 0) {
                resolveHelper.table = "STT_PROD_CAT";
                resolveHelper.omitFields = null;
                resolveHelper.save(_drsSttProdCat);
            }

            if (_drsSttBrand.recordCount() > 0) {
                resolveHelper.table = "STT_BRAND";
                resolveHelper.omitFields = null;
                resolveHelper.save(_drsSttBrand);
            }

            if (_drsSttProdCls.recordCount() > 0) {
                resolveHelper.table = "STT_PROD_CLS";
                resolveHelper.omitFields = null;
                resolveHelper.save(_drsSttProdCls);
            }

            if (successDeltaRecordSetHolder != null) {
                DeltaRecordSet[] _s = new DeltaRecordSet[] { new DeltaRecordSet(),
                        new DeltaRecordSet(), new DeltaRecordSet(),
                        new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
                        new DeltaRecordSet(), new DeltaRecordSet() };
                RecordSetHelper.saveToDeltaRecordSet(_drsStt,
                        _s[0]);
                RecordSetHelper.saveToDeltaRecordSet(_drsSttZone,
                        _s[1]);
                RecordSetHelper.saveToDeltaRecordSet(_drsSttLoc,
                        _s[2]);
                RecordSetHelper.saveToDeltaRecordSet(_drsSttProdCat,
                        _s[3]);
                RecordSetHelper.saveToDeltaRecordSet(_drsSttProdCls,
                        _s[4]);
                RecordSetHelper.saveToDeltaRecordSet(_drsSttBrand,
                        _s[5]);
                successDeltaRecordSetHolder.value = _s;
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, messagesHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Deletes a PG or CN stocktake that is not suspended or cancelled, together with its scope and
     * count tables. The unit must be the session owner, no STL row may reference it, and the user
     * needs STOCKTAKE_DELETE on its warehouse.
     */
    @Override
    public boolean remove(Object key, VariantHolder<String> messagesHolder)
            throws RemoteException {
        try {
            BigDecimal ownerId = (BigDecimal) ((Object[]) key)[0];
            String sttNum = (String) ((Object[]) key)[1];
            // A key from a unit other than the session owner is refused before any query runs.
            if (!WaiterFactory.getSession().getContext().getTopic("OWNER_ID")
                    .equals(ownerId))
                throw new IllegalArgumentException();

            NamedStatement namedStatement = new NamedStatement(TxUnit
                    .getConnection());
            namedStatement
                    .prepare("UPDATE STT SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            namedStatement.setBigDecimal("UNIT_ID", ownerId);
            namedStatement.setString("STT_NUM", sttNum);
            namedStatement.setString("PROG_1", "PG");
            namedStatement.setString("PROG_2", "CN");
            namedStatement.setString("SUSPENDED", "F"); // 未挂起
            namedStatement.setString("CANCELLED", "F"); // 未作废
            if (namedStatement.executeUpdate() != 1)
                throw new Exception(MessageFormat
                        .format(DataModel.getDefault().getSentence(
                                "MSG_DOC_CAN_NOT_BE_DELETED"), DataModel
                                .getDefault().getCaption("STT"), sttNum));

            // This no-op UPDATE is used only to count STL rows that reference the stocktake; any
            // count blocks deletion.
            namedStatement
                    .prepare("UPDATE STL SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
            namedStatement.setBigDecimal("UNIT_ID", ownerId);
            namedStatement.setString("STT_NUM", sttNum);
            if (namedStatement.executeUpdate() > 0)
                throw new Exception(MessageFormat.format(messages
                        .getString("MSG_STT_CAN_NOT_BE_DELETED_WHILE_BOUND_WITH_STL"), sttNum));

            namedStatement
                    .prepare("SELECT WAREH_ID FROM STT WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
            namedStatement.setBigDecimal("UNIT_ID", ownerId);
            namedStatement.setString("STT_NUM", sttNum);
            ResultSet resultSet = namedStatement.executeQuery();
            resultSet.next();
            BigDecimal wareId = resultSet.getBigDecimal("WAREH_ID");
            resultSet.close();

            /////////////////////////////////////////////////////////////////
            // 检查是否有删除盘库单的权限
            /////////////////////////////////////////////////////////////////
            SysUserPaHome sysUserPaHome = WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            // A refusal throws, and the catch's rollback undoes nothing here, since no data has
            // been written yet apart from no-op updates.
            if (!sysUserPaHome.validate(null, "STOCKTAKE_DELETE", wareId,
                    messagesHolder))
                throw new Exception(messagesHolder.value);

            ResolveHelper resolveHelper = new ResolveHelper();

            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "STT";
            // The child tables include the three count tables, so confirmed snapshot data and
            // counts are removed too.
            resolveHelper.childTables = new String[] { "STT_ZONE", "STT_LOC",
                    "STT_PROD_CAT", "STT_BRAND", "STT_PROD_CLS", "STT_STK", "STT_AST", "STT_BST"};
            resolveHelper.removeByKey(key);

            Object[] auditArguments = {
                    WaiterFactory.getSession().getContext().getTopic(
                            "OWNER_CODE"), sttNum };
            SysAuditHome sysAuditHome = WaiterFactory
                    .getWaiter(SysAuditHome.class);
            sysAuditHome.audit(ownerId, "STOCKTAKE_DELETE", auditArguments);

            WedgeManager.run(StocktakeWaiter.class.getName() + ".remove", key);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, messagesHolder);
            TxUnit.setRollback();
            return false;
        }
    }


    /**
     * Returns empty record sets shaped like the STT header and its five scope results by running
     * each base query with WHERE 1 = 2, which yields columns but no rows.
     */
    public boolean getStructure(VariantHolder<Object> output,
                                VariantHolder<String> errorHolder) throws RemoteException {

        try {
            // initialize
            if (output.value == null) {
                // A null output value gets six new TransientRecordSets. A caller-supplied array
                // may leave entries null to skip those layouts.
                output.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet()};
            }

            RecordSet stocktakeRecordSet = ((RecordSet[]) output.value)[0];
            RecordSet zoneRecordSet = ((RecordSet[]) output.value)[1];
            RecordSet locRecordSet = ((RecordSet[]) output.value)[2];
            RecordSet prodCatRecordSet = ((RecordSet[]) output.value)[3];
            RecordSet prodClsRecordSet = ((RecordSet[]) output.value)[4];
            RecordSet brandRecordSet = ((RecordSet[]) output.value)[5];

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            // STT structure
            if (stocktakeRecordSet != null) {
                statement.prepare(stocktakeQuery + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), stocktakeRecordSet);
            }

            // ZONE structure
            if (zoneRecordSet != null) {
                statement.prepare(zoneQuery + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), zoneRecordSet);
            }

            // LOC structure
            if (locRecordSet != null) {
                statement.prepare(locQuery + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), locRecordSet);
            }

            // PROD_CAT structure
            if (prodCatRecordSet != null) {
                statement.prepare(prodCatQuery + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), prodCatRecordSet);
            }

            // PROD_CLS structure
            if (prodClsRecordSet != null) {
                statement.prepare(prodClsQuery + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), prodClsRecordSet);
            }

            // BRAND structure
            if (brandRecordSet != null) {
                statement.prepare(brandQuery + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), brandRecordSet);
            }

            statement.close();
            return true;

        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            return false;
        }
    }

    /**
     * Loads a stocktake into up to six record sets, in the order header, zone, location, category,
     * class, brand. A null holder only tests existence. A missing header returns false with a
     * not-found message, while SQL or cast errors are rethrown as RemoteException rather than
     * returned.
     */
    public boolean get(Object criteria, VariantHolder<Object> recordSetsHolder,
            VariantHolder<String> messageHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) criteria)[0];
            String sttNum = (String) ((Object[]) criteria)[1];
            // A holder with a null value gets six fresh sets; a supplied array is filled in place.
            if (recordSetsHolder != null&&recordSetsHolder.value == null) {
                recordSetsHolder.value = new RecordSet[] {
                        new com.jalratro.econnect.dataformat.TransientRecordSet(),
                        new com.jalratro.econnect.dataformat.TransientRecordSet(),
                        new com.jalratro.econnect.dataformat.TransientRecordSet(),
                        new com.jalratro.econnect.dataformat.TransientRecordSet(),
                        new com.jalratro.econnect.dataformat.TransientRecordSet(),
                        new com.jalratro.econnect.dataformat.TransientRecordSet()};
            }

            // With a null holder every set is null; only the header query runs, and only next() is
            // checked.
            RecordSet dataSet = recordSetsHolder != null ? ( (RecordSet[]) recordSetsHolder.
                    value)[0] : null;
            RecordSet zoneSet = recordSetsHolder != null ? ( (RecordSet[]) recordSetsHolder.
                    value)[1] : null;
            RecordSet locSet = recordSetsHolder != null ? ( (RecordSet[]) recordSetsHolder.
                    value)[2] : null;
            RecordSet prodcatSet = recordSetsHolder != null ? ( (RecordSet[]) recordSetsHolder.
                    value)[3] : null;
            RecordSet prodclsSet = recordSetsHolder != null ? ( (RecordSet[]) recordSetsHolder.
                    value)[4] : null;
            RecordSet brandSet = recordSetsHolder != null ? ( (RecordSet[]) recordSetsHolder.
                    value)[5] : null;
            NamedStatement namedStatement = new NamedStatement(TxUnit.
                    getConnection());
            namedStatement.prepare(
                    "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.STT_NUM, A.DOC_DATE, A.FSCL_DATE, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, " +
                    "D.UNIT_NAME AS WAREH_NAME, A.FSCL_UNIT_ID, E.UNIT_CODE AS FSCL_UNIT_CODE, " +
                    "E.UNIT_NAME AS FSCL_UNIT_NAME, A.LOC_ADOPTED, A.AST_ADOPTED, A.BST_ADOPTED, " +
                    "A.STT_AREA_SCP, A.STT_PROD_SCP, A.IS_FRML, A.SNPT_TIME, A.TTL_EXPD_QTY, A.TTL_EXPD_BOX, " +
                    "A.TTL_ACT_QTY, A.TTL_ACT_BOX, A.OPR_ID, F.PRSNL_NUM AS OPR_NUM, " +
                    "G.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, H.PRSNL_NUM AS CHKR_NUM, " +
                    "I.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.ACCK_ID, J.PRSNL_NUM AS ACCK_NUM, " +
                    "K.FULL_NAME AS ACCK_NAME, A.POST_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS " +
                    "FROM (((((((((((STT A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
                    "LEFT OUTER JOIN WAREH L ON (A.WAREH_ID = L.WAREH_ID)) " +
                    "LEFT OUTER JOIN " + "SYS_UNIT_OWNER C ON (L.WAREH_ID = C.UNIT_ID AND L.OWNER_ID = C.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.FSCL_UNIT_ID = E.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.OPR_ID = F.PRSNL_ID AND A.UNIT_ID = F.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL G ON (A.OPR_ID = G.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.CHKR_ID = H.PRSNL_ID AND A.UNIT_ID = H.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL I ON (A.CHKR_ID = I.PRSNL_ID))" +
                    "LEFT OUTER JOIN SYS_PRSNL_OWNER J ON (A.ACCK_ID = J.PRSNL_ID AND A.UNIT_ID = J.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL K ON (A.ACCK_ID = K.PRSNL_ID))" +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM");
            namedStatement.setBigDecimal("UNIT_ID", unitId);
            namedStatement.setString("STT_NUM", sttNum);
            ResultSet resultSet = namedStatement.executeQuery();

            boolean successful;
            // Success rests on the header alone; child sets are loaded either way.
            if (dataSet != null) {
                RecordSetHelper.loadFromResultSet(resultSet, dataSet);
                successful = dataSet.recordCount() > 0;
            } else {
                successful = resultSet.next();
                resultSet.close();
            }

            if (zoneSet != null) {
                namedStatement.prepare(
                        "SELECT A.ZONE_ID, B.ZONE_NUM, B.ZONE_NAME, B.FLOOR, B.LOCATION, B.DESCRIPTION " +
                        "FROM STT_ZONE A LEFT OUTER JOIN WAREH_ZONE B " +
                        "ON (A.ZONE_ID = B.ZONE_ID) " +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM");
                namedStatement.setBigDecimal("UNIT_ID", unitId);
                namedStatement.setString("STT_NUM", sttNum);
                RecordSetHelper
                        .loadFromResultSet(namedStatement.executeQuery(), zoneSet);
            }

            if (locSet != null) {
                namedStatement.prepare(
                        "SELECT A.LOC_ID, B.LOC_NUM, B.LOC_NAME "+
                        "FROM STT_LOC A LEFT OUTER JOIN WAREH_LOC B "+
                        "ON (A.LOC_ID = B.LOC_ID) "+
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM");
                namedStatement.setBigDecimal("UNIT_ID", unitId);
                namedStatement.setString("STT_NUM", sttNum);
                RecordSetHelper.
                        loadFromResultSet(namedStatement.executeQuery(), locSet);
            }

            if (prodcatSet != null) {
                namedStatement.prepare("SELECT A.PROD_CAT_ID, B.PROD_CAT_NAME FROM STT_PROD_CAT A " +
                                                             "INNER JOIN PROD_CAT B ON (A.PROD_CAT_ID = B.PROD_CAT_ID) " +
                                                             "WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM");
                namedStatement.setBigDecimal("UNIT_ID", unitId);
                namedStatement.setString("STT_NUM", sttNum);
                RecordSetHelper.
                        loadFromResultSet(namedStatement.executeQuery(), prodcatSet);
            }

            if (prodclsSet != null) {
                // The class query is extended with the STT formula from
                // DocProductClassSQLExtender, using alias B, before the WHERE clause is appended.
                namedStatement.prepare(
                        DocProductClassSQLExtender.
                        extend(DocProductClassSQLExtender.getFormula("STT"),
                                     "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME , B.LST_PRICE " +
                                     "FROM STT_PROD_CLS A INNER JOIN " + "PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) ",
                                     "B") +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM");
                namedStatement.setBigDecimal("UNIT_ID", unitId);
                namedStatement.setString("STT_NUM", sttNum);
                RecordSetHelper.
                        loadFromResultSet(namedStatement.executeQuery(), prodclsSet);
            }

            if (brandSet != null) {
                namedStatement.prepare(
                        "SELECT A.BRAND_ID FROM STT_BRAND A " +
                        "WHERE A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM");
                namedStatement.setBigDecimal("UNIT_ID", unitId);
                namedStatement.setString("STT_NUM", sttNum);
                RecordSetHelper.
                        loadFromResultSet(namedStatement.executeQuery(), brandSet);
            }

            // messageHolder must not be null when the document is missing.
            if (! successful) {
                messageHolder.value = MessageFormat.format(DataModel.getDefault().

                        getSentence("MSG_DOC_DOES_NOT_EXIST"),
                                                                                                     DataModel.getDefault().getCaption("STT"),
                                                                                                     sttNum);
            }

            namedStatement.close();
            return successful;
        } catch (Exception e) {
            // Unlike the other methods, get reports failures by throwing.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Lists the session owner's stocktakes. The list is limited to warehouses the user may view
     * under STOCKTAKE_VIEW and to DOC_DATE on or after the user's starting date, plus any criteria
     * composeSql applies through fieldMap.
     */
    @Override
    public boolean list(Object criteria,
                                            VariantHolder<Object> resultHolder,
                                            VariantHolder<String> messageHolder) throws RemoteException {
        try {
            // resultHolder.value must already be a RecordSet; rows are loaded into it.
            RecordSet result = (RecordSet) resultHolder.value;
            // fieldMap translates client field names into qualified columns whose aliases match
            // the joins of the query below.
            HashMap<String, String> fieldMap = new HashMap<String, String> ();
            fieldMap.put("UNIT_ID", "A.UNIT_ID");
            fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
            fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
            fieldMap.put("STT_NUM", "A.STT_NUM");
            fieldMap.put("DOC_DATE", "A.DOC_DATE");
            fieldMap.put("FSCL_DATE", "A.FSCL_DATE");
            fieldMap.put("WAREH_ID", "A.WAREH_ID");
            fieldMap.put("WAREH_NUM", "C.UNIT_NUM");
            fieldMap.put("WAREH_NAME", "D.UNIT_NAME");
            fieldMap.put("FSCL_UNIT_ID", "A.FSCL_UNIT_ID");
            fieldMap.put("FSCL_UNIT_CODE", "E.UNIT_CODE");
            fieldMap.put("FSCL_UNIT_NAME", "E.UNIT_NAME");
            fieldMap.put("LOC_ADOPTED", "A.LOC_ADOPTED");
            fieldMap.put("AST_ADOPTED", "A.AST_ADOPTED");
            fieldMap.put("BST_ADOPTED", "A.BST_ADOPTED");
            fieldMap.put("STT_AREA_SCP", "A.STT_AREA_SCP");
            fieldMap.put("STT_PROD_SCP", "A.STT_PROD_SCP");
            fieldMap.put("IS_FRML", "A.IS_FRML");
            fieldMap.put("SNPT_TIME", "A.SNPT_TIME");
            fieldMap.put("TTL_EXPD_QTY", "A.TTL_EXPD_QTY");
            fieldMap.put("TTL_EXPD_BOX", "A.TTL_EXPD_BOX");
            fieldMap.put("TTL_ACT_QTY", "A.TTL_ACT_QTY");
            fieldMap.put("TTL_ACT_BOX", "A.TTL_ACT_BOX");
            fieldMap.put("OPR_ID", "A.OPR_ID");
            fieldMap.put("OPR_NUM", "F.PRSNL_NUM");
            fieldMap.put("OPR_NAME", "G.FULL_NAME");
            fieldMap.put("OP_TIME", "A.OP_TIME");
            fieldMap.put("CHKR_ID", "A.CHKR_ID");
            fieldMap.put("CHKR_NUM", "H.PRSNL_NUM");
            fieldMap.put("CHKR_NAME", "I.FULL_NAME");
            fieldMap.put("CHK_TIME", "A.CHK_TIME");
            fieldMap.put("ACCK_ID", "A.ACCK_ID");
            fieldMap.put("ACCK_NUM", "J.PRSNL_NUM");
            fieldMap.put("ACCK_NAME", "K.FULL_NAME");
            fieldMap.put("POST_TIME", "A.POST_TIME");
            fieldMap.put("EFFECTIVE", "A.EFFECTIVE");
            fieldMap.put("PROGRESS", "A.PROGRESS");
            fieldMap.put("SUSPENDED", "A.SUSPENDED");
            fieldMap.put("CANCELLED", "A.CANCELLED");
            fieldMap.put("REMARKS", "A.REMARKS");

            // The filter starts with the owner condition, so the length checks below always add
            // AND.
            StringBuffer docAuthFilter = new StringBuffer("A.UNIT_ID = :UNIT_ID");

            BigDecimal ownerId = (BigDecimal) com.jalratro.econnect.plant.
                    WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID");

            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
                    SysUserPaHome.class);
            VariantHolder viewAllHolder = new VariantHolder();
            VariantHolder warehIDsHolder = new VariantHolder();
            // examine reports whether the user may view every warehouse, and otherwise which
            // warehouse ids are allowed.
            if (!sysUserPa.examine(null, "STOCKTAKE_VIEW", viewAllHolder, warehIDsHolder, messageHolder)) {throw new Exception(messageHolder.value);}

            // Allowed ids are written into the SQL as literals; ids 3 and 7 give (A.WAREH_ID IN
            // (3,7)).
            if (! (Boolean) viewAllHolder.value) {
                BigDecimal[] warehIDs = (BigDecimal[]) warehIDsHolder.value;

                if (docAuthFilter.length() > 0) {
                    docAuthFilter.append(" AND ");
                }
                docAuthFilter.append("(A.WAREH_ID IN (");
                for (int i = 0; i < warehIDs.length; i++) {
                    if (i > 0) {
                        docAuthFilter.append(",");
                    }
                    docAuthFilter.append(warehIDs[i]);
                }
                docAuthFilter.append("))");
            }

            VariantHolder startingDateHolder = new VariantHolder();
            if (!sysUserPa.getStartingDate(null, startingDateHolder, messageHolder)) {throw new Exception(messageHolder.value);}
            // A starting date, when set, is written as yyyyMMdd text for the $STRTODATE$ macro.
            if(startingDateHolder.value != null){
                if (docAuthFilter.length() > 0) {
                    docAuthFilter.append(" AND ");
                }
                docAuthFilter.append("(A.DOC_DATE >= $STRTODATE$('");
                docAuthFilter.append(new java.text.SimpleDateFormat("yyyyMMdd").format((Date) startingDateHolder.value));
                docAuthFilter.append("'))");
            }

            NamedStatement NS = new NamedStatement(TxUnit.getConnection());

            ProvideHelper.composeSql(NS,
                    "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.STT_NUM, A.DOC_DATE, A.FSCL_DATE, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, " +
                    "D.UNIT_NAME AS WAREH_NAME, A.FSCL_UNIT_ID, E.UNIT_CODE AS FSCL_UNIT_CODE, " +
                    "E.UNIT_NAME AS FSCL_UNIT_NAME, A.LOC_ADOPTED, A.AST_ADOPTED, A.BST_ADOPTED, " +
                    "A.STT_AREA_SCP, A.STT_PROD_SCP, A.IS_FRML, A.SNPT_TIME, A.TTL_EXPD_QTY, A.TTL_EXPD_BOX, " +
                    "A.TTL_ACT_QTY, A.TTL_ACT_BOX, A.OPR_ID, F.PRSNL_NUM AS OPR_NUM, " +
                    "G.FULL_NAME AS OPR_NAME, A.OP_TIME, A.CHKR_ID, H.PRSNL_NUM AS CHKR_NUM, " +
                    "I.FULL_NAME AS CHKR_NAME, A.CHK_TIME, A.ACCK_ID, J.PRSNL_NUM AS ACCK_NUM, " +
                    "K.FULL_NAME AS ACCK_NAME, A.POST_TIME, A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS " +
                    "FROM (((((((((((STT A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) " +
                    "LEFT OUTER JOIN WAREH L ON (A.WAREH_ID = L.WAREH_ID)) " +
                    "LEFT OUTER JOIN " + "SYS_UNIT_OWNER C ON (L.WAREH_ID = C.UNIT_ID AND L.OWNER_ID = C.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.FSCL_UNIT_ID = E.UNIT_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.OPR_ID = F.PRSNL_ID AND A.UNIT_ID = F.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL G ON (A.OPR_ID = G.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER H ON (A.CHKR_ID = H.PRSNL_ID AND A.UNIT_ID = H.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL I ON (A.CHKR_ID = I.PRSNL_ID))" +
                    "LEFT OUTER JOIN SYS_PRSNL_OWNER J ON (A.ACCK_ID = J.PRSNL_ID AND A.UNIT_ID = J.OWNER_ID)) " +
                    "LEFT OUTER JOIN SYS_PRSNL K ON (A.ACCK_ID = K.PRSNL_ID))",
                    docAuthFilter.toString(), "", "", "STT_NUM", criteria, fieldMap);
            // Only UNIT_ID is bound here; the warehouse and date limits are already literal text
            // in the filter.
            NS.setBigDecimal("UNIT_ID", ownerId);
            RecordSetHelper.loadFromResultSet(NS.executeQuery(), result);
            NS.close();

            return true;
        }
        catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            return false;
        }
    }

    /**
     * Moves a PG stocktake to CN, stamps SNPT_TIME and copies the warehouse's fiscal unit onto it.
     * For stock-keeping warehouses it then snapshots expected stock within the product and area
     * scopes into STT_STK and, when adopted, STT_AST and STT_BST. Expected quantities are rebuilt
     * as of the fiscal date when that date is not today.
     */
    @Override
    public boolean confirm(Object pk, VariantHolder<Object> result, VariantHolder<String> msg) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) pk)[0];
            String sttNum = (String) ((Object[]) pk)[1];

            Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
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
            // A zero count means the stocktake is not PG, is suspended or cancelled, or does not
            // exist.
            if (stmt.executeUpdate() == 0)
                throw new Exception(
                        MessageFormat.format(
                                DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                                DataModel.getDefault().getCaption("STT"),
                                sttNum));

            // STK_ADOPTED and FSCL_UNIT_ID come from WAREH; the scope and adoption flags come from
            // STT.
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
            String fsclDate = sdf.format(rs.getDate("FSCL_DATE"));
            // Comparing yyyyMMdd strings means only the calendar day matters. When the fiscal date
            // is not today, transactions dated after it are backed out of current stock below.
            boolean sttOnFsclDate = fsclDate.equals(sdf.format(now));   // Fiscal date of the STT is today.
            rs.close();

            // Update STT's fiscal unit.
            stmt.prepare(
                    "UPDATE STT" +
                    " SET FSCL_UNIT_ID = :FSCL_UNIT_ID" +
                    " WHERE UNIT_ID = :UNIT_ID" +
                    " AND STT_NUM = :STT_NUM");
            // The stocktake's fiscal unit is overwritten with the warehouse's at confirmation.
            stmt.setBigDecimal("FSCL_UNIT_ID", fsclUnitId);
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM", sttNum);
            stmt.executeUpdate();

            // Check the user's permission to confirm stocktakes in this warehouse.
            SysUserPaHome userPaHome = WaiterFactory.getWaiter(SysUserPaHome.class);
            // The permission check follows the updates; a refusal throws, and the catch rolls them
            // back.
            if (!userPaHome.validate(null, "STOCKTAKE_CONFIRM", warehId, msg))
                throw new Exception(msg.value);

            // Without STK_ADOPTED no expected rows are created, and the stocktake stays confirmed
            // with zero totals.
            if (stkAdopted) {

                // Stocktake number as an SQL string literal body.
                String sttNumSql = sttNum.replace("'", "''");
                // The number's single quotes are doubled so it can sit inside the quoted literals
                // of the text-built scope subqueries and INSERT statements below. condition starts
                // with the warehouse filter and gains EXISTS filters, so every query using it must
                // alias PROD_CLS as C, and also WAREH_LOC as D when an area filter is added.
                String condition = "WHERE A.WAREH_ID = " + warehId;
                // P filters by listed classes. C or X filters by category, and B or X by brand, so
                // X requires both. Any other value, such as A, adds no product filter.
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
                // With locations, the area filter is added: Z keeps locations in listed zones and
                // L keeps listed locations.
                if (locAdopted) {
                    if (areaScp.equals("Z"))
                        condition +=
                                " AND EXISTS (SELECT 1 FROM STT_ZONE Y WHERE Y.UNIT_ID = " + unitId + " AND Y.STT_NUM = '" + sttNumSql + "' AND Y.ZONE_ID = D.ZONE_ID) ";
                    else if (areaScp.equals("L"))
                        condition +=
                                " AND EXISTS (SELECT 1 FROM STT_LOC Y WHERE Y.UNIT_ID = " + unitId + " AND Y.STT_NUM = '" + sttNumSql + "' AND Y.LOC_ID = D.LOC_ID) ";

                    stkSql =
                            "SELECT A.PROD_ID, A.LOC_ID, ";
                    // For scope A expected is STK_ON_HAND. Otherwise QTY_PCKD - QTY_AST is
                    // subtracted, so on hand 50, QTY_PCKD 8 and QTY_AST 3 give 50 - (8 - 3) = 45.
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
                        // Stock as of the fiscal date is current stock minus every transaction
                        // dated after it. On hand 40, with +5 and -2 posted later, gives 40 - 3 =
                        // 37 for that day.
                        stkSql +=
                                " UNION ALL " +
                                "SELECT A.PROD_ID, A.LOC_ID, -A.TX_QTY AS QTY" +
                                " FROM ((LOC_STK_TX A" +
                                    " INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))" +
                                    " INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
                                    " INNER JOIN WAREH_LOC D ON (A.LOC_ID = D.LOC_ID) " +
                                condition +
                                " AND A.FSCL_DATE > $STRTODATE$" + "('" + fsclDate + "') ";
                        // Outside scope A, later transactions of bulk boxes (BXI_ENABLED F) are
                        // expanded through BOX_DTL and added with a positive sign.
                        if (!prodScp.equals("A")) {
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
                    // Without locations the same rules apply to warehouse totals, with LOC_ID set
                    // to GLOBAL_ID so every row shares one location key.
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
                        if (!prodScp.equals("A")) {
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

                // Current and back-dated rows are summed per product and location into EXPD_QTY.
                // ACT_QTY stays null until fillIn or post sets it.
                stmt.prepare(
                        "INSERT INTO STT_STK" +
                        " (UNIT_ID, STT_NUM, PROD_ID, LOC_ID, EXPD_QTY)" +
                        " SELECT " + unitId + ", '" + sttNumSql + "', A.PROD_ID, A.LOC_ID, SUM(A.QTY) AS EXPD_QTY" +
                        " FROM (" + stkSql + ") A" +
                        " GROUP BY A.PROD_ID, A.LOC_ID");
                stmt.executeUpdate();

                // TTL_EXPD_QTY is the sum of the new rows; an empty snapshot gives null, stored as
                // zero.
                stmt.prepare(
                        "SELECT SUM(EXPD_QTY) AS TTL_EXPD_QTY" +
                        " FROM STT_STK" +
                        " WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("STT_NUM", sttNum);
                rs = stmt.executeQuery();
                rs.next();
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

                // Assorted stock is snapshotted per class, color, edition, EGN_STR and location
                // from the LOC or WAREH assorted tables, with the same back-dating rule.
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

                    // MIN picks one SAT_ID and UNIT_QTY per group, and SUM nets current and
                    // back-dated boxes into EXPD_BOX.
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

                // Box stock is snapshotted per BOX_CODE and location. No total column is updated
                // for it.
                if (bstAdopted) {
                    String bstSql;
                    if (locAdopted) {
                        // Outside scope A only boxes flagged BXI_ENABLED T are taken. The LEFT
                        // joins keep boxes that lack a class or location row before the scope
                        // filters are applied.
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

            // Broadcasts only after the snapshot succeeded; a failure before this point sends
            // nothing.
            WaiterFactory.getWaiter(SysMessageHome.class)
                    .broadcast("STOCKTAKE_CONFIRMED", unitId, warehId, new Object[] {sttNum}, "UNIT_ID=" + unitId + ";STT_NUM=" + sttNum);

            WedgeManager.run(StocktakeWaiter.class.getName() + ".confirm", pk);

            // With a holder, the freshly confirmed document is reloaded through get.
            return result == null ? true : WaiterFactory.getWaiter(StocktakeHome.class).get(pk, result, msg);
        } catch (Exception e) {
            ExceptionFormat.format(e, msg);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Sets SUSPENDED from F to T at any progress, provided the stocktake is not cancelled, then
     * requires STOCKTAKE_SUSPEND and writes an audit record. While suspended, every progress guard
     * in this class fails until resume clears the flag.
     */
    public boolean suspend(Object args, VariantHolder<Object> resultHolder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[])args)[0];
            String sttNum = (String) ((Object[])args)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare("UPDATE STT SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM", sttNum);
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_SUSPENDED", "T");
            // A zero count means the stocktake is already suspended, cancelled or absent.
            if (stmt.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                        DataModel.getDefault().getCaption("STT"), sttNum));
            }

            stmt.prepare("SELECT WAREH_ID FROM STT WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM", sttNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            rs.close();

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                    validate(null, "STOCKTAKE_SUSPEND", warehId, errorHolder))
                throw new Exception(errorHolder.value);

            Object[] auditArgs = new java.lang.Object[] {
                                                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                                            sttNum};
            WaiterFactory.getWaiter(SysAuditHome.class).
                    audit(unitId, "STOCKTAKE_SUSPEND", auditArgs);

            return resultHolder == null ? true :
                    WaiterFactory.getWaiter(StocktakeHome.class).
                    get(args, resultHolder, errorHolder);
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Clears SUSPENDED on a suspended stocktake that is not cancelled, after which
     * STOCKTAKE_RESUME must be held; a refusal rolls the flag back.
     */
    public boolean resume(Object args, VariantHolder<Object> resultHolder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[])args)[0];
            String sttNum = (String) ((Object[])args)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare("UPDATE STT SET SUSPENDED = :NEW_SUSPENDED WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM", sttNum);
            stmt.setString("SUSPENDED", "T");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_SUSPENDED", "F");
            if (stmt.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"),
                        DataModel.getDefault().getCaption("STT"), sttNum));
            }

            stmt.prepare("SELECT WAREH_ID FROM STT WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM", sttNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            rs.close();

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                    validate(null, "STOCKTAKE_RESUME", warehId, errorHolder))
                throw new Exception(errorHolder.value);

            Object[] auditArgs = new java.lang.Object[] {
                                                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                                            sttNum};
            WaiterFactory.getWaiter(SysAuditHome.class).
                    audit(unitId, "STOCKTAKE_RESUME", auditArgs);

            return resultHolder == null ? true :
                    WaiterFactory.getWaiter(StocktakeHome.class).
                    get(args, resultHolder, errorHolder);
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Sets CANCELLED to T on a PG, CN or CK stocktake that is not suspended, under
     * STOCKTAKE_ABOLISH. No rows are deleted, and every later progress guard rejects it.
     */
    public boolean abolish(Object args, VariantHolder<Object> resultHolder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[])args)[0];
            String sttNum = (String) ((Object[])args)[1];

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // PS is not in the list, so a posted stocktake cannot be abolished.
            stmt.prepare("UPDATE STT SET CANCELLED = :NEW_CANCELLED WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM AND PROGRESS IN (:PROG_1, :PROG_2, :PROG_3) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM", sttNum);
            stmt.setString("PROG_1", "PG");
            stmt.setString("PROG_2", "CN");
            stmt.setString("PROG_3", "CK");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_CANCELLED", "T");
            if (stmt.executeUpdate() == 0) {
                throw new Exception(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"),
                        DataModel.getDefault().getCaption("STT"), sttNum));
            }

            stmt.prepare("SELECT WAREH_ID FROM STT WHERE UNIT_ID = :UNIT_ID AND STT_NUM = :STT_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("STT_NUM", sttNum);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            rs.close();

            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                    validate(null, "STOCKTAKE_ABOLISH", warehId, errorHolder))
                throw new Exception(errorHolder.value);

            Object[] auditArgs = new java.lang.Object[] {
                                                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                                            sttNum};
            WaiterFactory.getWaiter(SysAuditHome.class).
                    audit(unitId, "STOCKTAKE_ABOLISH", auditArgs);

            WedgeManager.run(StocktakeWaiter.class.getName() + ".abolish", args);

            return resultHolder == null ? true :
                    WaiterFactory.getWaiter(StocktakeHome.class).
                    get(args, resultHolder, errorHolder);
        }
        catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * The default grouping is per product.
     */
    public boolean listStock(Object key, Object params,
            VariantHolder<Object> result, VariantHolder<String> error) {
        HashMap<String, String> options = new HashMap<>();
        options.put("PRODUCT", "PRODUCT");
        return listStock(key, options, params, result, error);
    }

    /**
     * Lists STT_STK rows with expected, counted and difference quantities and their LST_PRICE
     * values. Rows are listed one by one for PRODUCT, or summed by the grouping named in the
     * PRODUCT option: PROD_CLS, PROD_CAT, PROD_CAT@n, PROD_COLOR, PROD_SPEC or BRAND. An
     * unrecognised value yields a single total row.
     */
    public boolean listStock(Object key, Object options, Object params,
            VariantHolder<Object> result, VariantHolder<String> error) {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String sttNum = (String) ((Object[]) key)[1];
            RecordSet rs = (RecordSet) result.value;
            String prod = (String) ((HashMap) options).get("PRODUCT");
            int i = 0;
            // PROD_CAT@n groups by the first n characters of the category id. PROD_CAT@2 and
            // PROD_CAT@2{...} both give i = 2, because the digits end at the brace when one is
            // present.
            if (prod.startsWith("PROD_CAT@")) {
                // "PROD_CAT@<length>" or "PROD_CAT@<length>{...}": category prefix length
                i = prod.contains("{") && prod.contains("}") ? prod
                        .indexOf("{") : prod.length();
                i = Integer.parseInt(prod.substring(prod.indexOf("@") + 1, i));
                // n must be positive; text that is not a number fails in parseInt.
                if (i <= 0)
                    throw new IllegalArgumentException();
            }
            HashMap<String, String> fieldAliases = new HashMap<>();
            fieldAliases.put("PROD_ID", "A.PROD_ID");
            fieldAliases.put("PROD_CODE", "B.PROD_CODE");
            fieldAliases.put("PROD_CLS_ID", "C.PROD_CLS_ID");
            fieldAliases.put("PROD_CLS_CODE", "C.PROD_CLS_CODE");
            fieldAliases.put("PROD_CAT_ID", "C.PROD_CAT_ID");
            fieldAliases.put("LST_PRICE", "C.LST_PRICE");
            fieldAliases.put("PROD_NAME", "C.PROD_NAME");
            fieldAliases.put("QTY_DIGIT", "C.QTY_DIGIT");
            fieldAliases.put("SPEC_GRP_ID", "C.SPEC_GRP_ID");
            fieldAliases.put("COLOR_ID", "B.COLOR_ID");
            fieldAliases.put("EDITION", "B.EDITION");
            fieldAliases.put("SPEC_ID", "B.SPEC_ID");
            fieldAliases.put("EXPD_QTY", "A.EXPD_QTY");
            fieldAliases.put("ACT_QTY", "A.ACT_QTY");
            fieldAliases.put("DIFF_QTY",
                    "$IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY) - $IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY)");
            fieldAliases.put("LOC_ID", "A.LOC_ID");
            fieldAliases.put("LOC_NUM", "D.LOC_NUM");
            fieldAliases.put("LOC_NAME", "D.LOC_NAME");
            fieldAliases.put("EDITION", "B.EDITION");
            // STOCK_QUERY_PROPERTY_FIELDS holds ;-separated name=value pairs. The value of the
            // last PROD_CLS entry is passed to DocProductClassSQLExtender.
            String[] properties = WaiterFactory
                    .getWaiter(SysParameterHome.class).getValue(
                    "STOCK_QUERY_PROPERTY_FIELDS").split(";");
            String prodClsIds = "";
            for (String p : properties) {
                String[] a = p.split("=");
                if (a.length >= 2 && a[0].equalsIgnoreCase("PROD_CLS"))
                    prodClsIds = a[1];
            }
            String spareField = "";
            String groupField = "";
            // Each grouping sets the selected columns (spareField) and the GROUP BY columns
            // (groupField). PRODUCT groups by product code.
            if (prod.equals("PRODUCT")) {
                spareField = DocProductClassSQLExtender.extend(
                        prodClsIds,
                        "A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, C.LST_PRICE, C.PROD_NAME, C.PROD_CAT_ID, C.QTY_DIGIT, C.SPEC_GRP_ID, B.COLOR_ID, B.EDITION, B.SPEC_ID, A.LOC_ID, D.LOC_NUM, D.LOC_NAME, C.BRAND_ID",
                        "C;B", fieldAliases);
                groupField = "B.PROD_CODE";
            } else if (prod.equals("PROD_CLS")) {
                spareField = DocProductClassSQLExtender.extend(
                        prodClsIds,
                        "B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.EDITION, C.PROD_CAT_ID, C.BRAND_ID, C.SPEC_GRP_ID, C.LST_PRICE",
                        "C", fieldAliases);
                groupField = "C.PROD_CLS_CODE";
            } else if (prod.equals("PROD_CAT")) {
                spareField = "C.PROD_CAT_ID";
                groupField = "C.PROD_CAT_ID";
            } else if (prod.startsWith("PROD_CAT@")) {
                spareField = "$SUBSTR$(C.PROD_CAT_ID, 1, " + i
                        + ") AS PROD_CAT_ID_" + i;
                groupField = "$SUBSTR$(C.PROD_CAT_ID, 1, " + i + ")";
            } else if (prod.equals("PROD_COLOR")) {
                spareField = DocProductClassSQLExtender.extend(
                        prodClsIds,
                        "B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.PROD_CAT_ID, C.QTY_DIGIT, C.BRAND_ID, C.SPEC_GRP_ID, B.COLOR_ID, C.LST_PRICE",
                        "C", fieldAliases);
                groupField = "C.PROD_CLS_CODE, B.COLOR_ID";
            } else if (prod.equals("PROD_SPEC")) {
                spareField = DocProductClassSQLExtender.extend(
                        prodClsIds,
                        "B.PROD_CLS_ID, C.PROD_CLS_CODE, C.PROD_NAME, C.PROD_CAT_ID, C.QTY_DIGIT, C.BRAND_ID, C.SPEC_GRP_ID, B.SPEC_ID, C.LST_PRICE",
                        "C", fieldAliases);
                groupField = "C.PROD_CLS_CODE, B.SPEC_ID";
            } else if (prod.equals("BRAND")) {
                spareField = "C.BRAND_ID";
                groupField = "C.BRAND_ID";
            }
            // selected columns without their "AS alias" parts
            String sortField = spareField.replaceAll("\\s+AS\\s+\\w+\\b", "");
            // orderField and prefixField start empty, so each simply takes sortField or
            // groupField.
            String orderField = "";
            if (sortField.length() > 0) {
                orderField += (orderField.length() == 0 ? "" : ", ")
                        + sortField;
            }
            String prefixField = "";
            if (groupField.length() > 0) {
                prefixField += (prefixField.length() == 0 ? "" : ", ")
                        + groupField;
            }
            groupField = prefixField;
            prefixField = spareField + (spareField.length() == 0 ? "" : ", ");
            // PRODUCT lists rows unsummed and clears the ordering; other groupings wrap everything
            // in SUM. Differences here are counted minus expected, the opposite of post. A price
            // of 10 with expected 5 and counted 3 gives DIFF_QTY -2 and DIFF_LST_VAL -20.
            if (prod.equals("PRODUCT")) {
                spareField = prefixField
                        + "A.EXPD_QTY, A.ACT_QTY, ($IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY) - $IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY)) AS DIFF_QTY, (C.LST_PRICE * EXPD_QTY) AS EXPD_LST_VAL, (C.LST_PRICE * ACT_QTY) AS ACT_LST_VAL, (C.LST_PRICE * ($IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY) - $IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY))) AS DIFF_LST_VAL ";
                orderField = "";
            } else {
                spareField = prefixField
                        + "SUM(A.EXPD_QTY) AS EXPD_QTY, SUM(A.ACT_QTY) AS ACT_QTY, SUM($IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY) - $IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY)) AS DIFF_QTY, SUM(C.LST_PRICE * A.EXPD_QTY) AS EXPD_LST_VAL, SUM(C.LST_PRICE * A.ACT_QTY) AS ACT_LST_VAL, SUM(C.LST_PRICE * ($IIF$(A.ACT_QTY IS NULL, 0, A.ACT_QTY) - $IIF$(A.EXPD_QTY IS NULL, 0, A.EXPD_QTY))) AS DIFF_LST_VAL ";
            }
            // The location join is LEFT, so rows keyed by GLOBAL_ID without a WAREH_LOC match
            // still appear.
            spareField = "SELECT "
                    + spareField
                    + "FROM (((STT_STK A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) LEFT OUTER JOIN WAREH_LOC D ON (A.LOC_ID = D.LOC_ID)) ";
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());
            // The owner and number filter is fixed; params adds client criteria through
            // fieldAliases.
            ProvideHelper.composeSql(statement, spareField,
                    "A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM",
                    orderField, "", groupField, params, fieldAliases);
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("STT_NUM", sttNum);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
            statement.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    /**
     * Lists STT_AST rows with class, SAT and location details for one stocktake, filtered by
     * params through fieldAliases; result.value must be a RecordSet.
     */
    public boolean listAssortedStock(Object key, Object params,
            VariantHolder<Object> result, VariantHolder<String> error)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String sttNum = (String) ((Object[]) key)[1];
            RecordSet rs = (RecordSet) result.value;
            HashMap<String, String> fieldAliases = new HashMap<>();
            fieldAliases.put("PROD_CLS_ID", "A.PROD_CLS_ID");
            fieldAliases.put("PROD_CLS_CODE", "B.PROD_CLS_CODE");
            fieldAliases.put("PROD_NAME", "B.PROD_NAME");
            fieldAliases.put("QTY_DIGIT", "B.QTY_DIGIT");
            fieldAliases.put("SPEC_GRP_ID", "B.SPEC_GRP_ID");
            fieldAliases.put("COLOR_ID", "A.COLOR_ID");
            fieldAliases.put("EDITION", "A.EDITION");
            fieldAliases.put("EGN_STR", "A.EGN_STR");
            fieldAliases.put("SAT_ID", "A.SAT_ID");
            fieldAliases.put("SAT_NUM", "D.SAT_NUM");
            fieldAliases.put("UNIT_QTY", "A.UNIT_QTY");
            fieldAliases.put("EXPD_BOX", "A.EXPD_BOX");
            fieldAliases.put("ACT_BOX", "A.ACT_BOX");
            fieldAliases.put("LOC_ID", "A.LOC_ID");
            fieldAliases.put("LOC_NUM", "C.LOC_NUM");
            fieldAliases.put("LOC_NAME", "C.LOC_NAME");
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());
            // The SAT and location joins are LEFT, so rows with a null SAT_ID or a GLOBAL_ID
            // location are kept.
            ProvideHelper.composeSql(
                    statement,
                    "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.QTY_DIGIT, B.SPEC_GRP_ID,"
                            + "A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, D.SAT_NUM, A.UNIT_QTY, "
                            + "A.EXPD_BOX, A.ACT_BOX, A.LOC_ID, C.LOC_NUM, C.LOC_NAME "
                            + "FROM (((STT_AST A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID)) "
                            + "LEFT OUTER JOIN WAREH_LOC C ON (A.LOC_ID = C.LOC_ID)) "
                            + "LEFT OUTER JOIN SAT D ON (A.SAT_ID = D.SAT_ID))",
                    "A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM", "",
                    "B.PROD_CLS_CODE", "STT_NUM", params, fieldAliases);
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("STT_NUM", sttNum);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
            statement.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    /**
     * Lists STT_BST rows with location names and expected and counted boxes, filtered by params
     * through fieldAliases.
     */
    public boolean listBoxedStock(Object key, Object params,
            VariantHolder<Object> result, VariantHolder<String> error)
            throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ((Object[]) key)[0];
            String sttNum = (String) ((Object[]) key)[1];
            RecordSet rs = (RecordSet) result.value;
            HashMap<String, String> fieldAliases = new HashMap<>();
            fieldAliases.put("BOX_CODE", "A.BOX_CODE");
            fieldAliases.put("LOC_ID", "A.LOC_ID");
            fieldAliases.put("LOC_NUM", "B.LOC_NUM");
            fieldAliases.put("LOC_NAME", "B.LOC_NAME");
            fieldAliases.put("EXPD_BOX", "A.EXPD_BOX");
            fieldAliases.put("ACT_BOX", "A.ACT_BOX");
            NamedStatement statement = new NamedStatement(
                    TxUnit.getConnection());
            ProvideHelper
                    .composeSql(
                            statement,
                            "SELECT A.BOX_CODE, A.LOC_ID, B.LOC_NUM, B.LOC_NAME, A.EXPD_BOX, A.ACT_BOX FROM (STT_BST A LEFT OUTER JOIN WAREH_LOC B ON (A.LOC_ID = B.LOC_ID)) ",
                            "A.UNIT_ID = :UNIT_ID AND A.STT_NUM = :STT_NUM",
                            "", "A.BOX_CODE", "STT_NUM", params, fieldAliases);
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("STT_NUM", sttNum);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
            statement.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    public boolean enquireTodo(Object entityKey, String todoType, BigDecimal[] warehIds, VariantHolder<Integer> toDoCount,
            VariantHolder<String> filterInJson, VariantHolder<String> toDoChecked) {
        try {
            //单位
            BigDecimal unitId = (BigDecimal)((Object[])entityKey)[1];
            //执行SQL获取盘点单条数
            NamedStatement namedStatement = new NamedStatement(TxUnit.getConnection());
            // Every condition hangs under one AND root, so all of them must hold.
            ConditionTree condTree = new ConditionTree();
            condTree.setRoot(new ConditionJointNode("AND"));
            //有关“stage”TO do类型的条件
            if(todoType.endsWith("TO_CONFIRM")) {
                // TO_CONFIRM selects PG, TO_CHECK selects CN and TO_POST selects CK.
                ConditionLeafNode progress = new ConditionLeafNode("PROGRESS", 22, "=");
                progress.setString("PG");
                condTree.addChildLast(condTree.getRoot(),progress);
            }else if(todoType.endsWith("TO_CHECK")) {
                ConditionLeafNode progress = new ConditionLeafNode("PROGRESS", 22, "=");
                progress.setString("CN");
                condTree.addChildLast(condTree.getRoot(),progress);
            }else if(todoType.endsWith("TO_POST")){
                ConditionLeafNode progress = new ConditionLeafNode("PROGRESS", 22, "=");
                progress.setString("CK");
                condTree.addChildLast(condTree.getRoot(),progress);
            }else {
                ConditionLeafNode progress = new ConditionLeafNode("PROGRESS", 22, "ISN");
                condTree.addChildLast(condTree.getRoot(),progress);
            }
            
            // Cancelled and suspended stocktakes are never counted as to-do.
            ConditionLeafNode cancelled = new ConditionLeafNode("CANCELLED", 22, "=");
            cancelled.setString("F");
            condTree.addChildLast(condTree.getRoot(),cancelled);
            
            ConditionLeafNode suspended = new ConditionLeafNode("SUSPENDED", 22, "=");
            suspended.setString("F");
            condTree.addChildLast(condTree.getRoot(),suspended);
            //仓库
            if(warehIds != null && warehIds.length > 0) {
                // Warehouse ids are joined under one OR node. A null or empty array adds no
                // warehouse limit.
                ConditionJointNode cond = new ConditionJointNode("OR");
                condTree.addChildLast(condTree.getRoot(),cond);
                for (int i = 0 ; i < warehIds.length ; i ++) {
                    ConditionLeafNode warehIdLeaf = new ConditionLeafNode("WAREH_ID", 1, "=");
                    warehIdLeaf.setNumber(warehIds[i]);
                    condTree.addChildLast(cond,warehIdLeaf); 
                }
            }
            //获取跟踪日期系统参数
            SysParameterHome sysParamHome = WaiterFactory.getWaiter(SysParameterHome.class);
            Integer cacheDays = 3;
            try {
                cacheDays = new Integer(new PatternedCodeTable(sysParamHome.getValue("TODO_TRACE_DAYS")).get(new String[] {"STT"}, null));
            }catch(Exception e) {
                //读取失败时使用默认值
            }
            
          //生效单据的最早日期
            Date now = WaiterFactory.getWaiter(SysInformationHome.class).now();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(now);
            calendar.add(Calendar.DATE, -cacheDays);
            Date traceDate = calendar.getTime();
            //有关单据日期的限制条件
            ConditionLeafNode docDate = new ConditionLeafNode("DOC_DATE", 11, ">");
            // With 3 days, only documents dated strictly after now minus 3 days count; the cutoff
            // carries the current time of day.
            docDate.setDate(traceDate);
            condTree.addChildLast(condTree.getRoot(),docDate);
           
            
            HashMap map = new HashMap();
            map.put("filter", condTree);
            // The condition tree is passed under the filter key; only UNIT_ID is bound separately.
            ProvideHelper.composeSql(namedStatement,"SELECT COUNT(*) AS CNT FROM STT", "UNIT_ID = :UNIT_ID", "", "", "", map, null);
            namedStatement.setBigDecimal("UNIT_ID",unitId);
            ResultSet rs = namedStatement.executeQuery();
            //获取ToDo数量
            if(rs.next()) {
                // COUNT returns one row, so the else branch is a fallback that sets zero.
                toDoCount.value = rs.getInt("CNT");
            }else {
                toDoCount.value = 0;
            }
            namedStatement.close();
            // The caller receives the same conditions as text, so it can list the counted
            // documents.
            filterInJson.value = new String(condTree.marshal());
            return true;
        } catch (Exception e) {
            // Any failure, including a bad key cast, returns false without setting the holders.
            return false;
        }
    }

}
