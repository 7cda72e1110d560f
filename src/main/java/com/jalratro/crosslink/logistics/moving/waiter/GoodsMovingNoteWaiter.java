package com.jalratro.crosslink.logistics.moving.waiter;
import com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingNoteHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingApplicationHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.crosslink.waiterutil.DocProductClassSQLExtender;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.WedgeManager;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Server-side implementation of GoodsMovingNoteHome. It reads goods moving notes in two ways:
 * get() loads one note with all its child sets, and list() returns filtered headers. Every query
 * runs on the connection from TxUnit.getConnection().
 */
public class GoodsMovingNoteWaiter implements GoodsMovingNoteHome {
    /**
     * The inner join to SYS_UNIT drops notes whose unit row is missing. The outer joins keep a
     * note even when its warehouse, mover, operator or executor is absent; those name columns then
     * come back null. Personnel numbers are matched by the note's own UNIT_ID as owner.
     */
    private static final String HEADER_QUERY =
            "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.GMN_NUM, A.DOC_DATE, " +
            "A.GMA_NUM, A.GMN_TYPE," +
            "A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, D.UNIT_NAME AS WAREH_NAME, " +
            "A.ALLOC_STK_FORM, A.DEST_STK_FORM, A.ACT_STK_FORM, " +
            "A.TTL_ALLOC_QTY, A.TTL_ACT_QTY, " +
            "A.TTL_ALLOC_BOX , A.TTL_ACT_BOX ," +
            " O.LOC_ADOPTED, " +
            "A.MOVER_ID, " +
            "E.PRSNL_NUM AS MOVER_NUM, " +
            "F.FULL_NAME AS MOVER_NAME, " +
            "A.OPR_ID, " +
            "G.PRSNL_NUM AS OPR_NUM, H.FULL_NAME AS OPR_NAME, A.OP_TIME, " +
            "A.EXTR_ID, M.PRSNL_NUM AS EXTR_NUM, N.FULL_NAME AS EXTR_NAME, " +
            "A.EXEC_TIME, " +
            "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, " +
            "A.REMARKS " +
            "FROM ((((((((((GMN A " +
            "INNER JOIN SYS_UNIT B " +
            "ON (A.UNIT_ID = B.UNIT_ID)) " +
            "LEFT OUTER JOIN WAREH O " +
            "ON (A.WAREH_ID = O.WAREH_ID)) " +
            "LEFT OUTER JOIN SYS_UNIT_OWNER C " +
            "ON (O.WAREH_ID = C.UNIT_ID AND O.OWNER_ID = C.OWNER_ID)) "+
            "LEFT OUTER JOIN SYS_UNIT D " +
            "ON (A.WAREH_ID = D.UNIT_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL_OWNER E " +
            "ON (A.MOVER_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL F " +
            "ON (A.MOVER_ID = F.PRSNL_ID))" +
            "LEFT OUTER JOIN SYS_PRSNL_OWNER G " +
            "ON (A.OPR_ID = G.PRSNL_ID AND A.UNIT_ID = G.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL H " +
            "ON (A.OPR_ID = H.PRSNL_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL_OWNER M " +
            "ON (A.EXTR_ID = M.PRSNL_ID AND A.UNIT_ID = M.OWNER_ID)) " +
            "LEFT OUTER JOIN SYS_PRSNL N " +
            "ON (A.EXTR_ID = N.PRSNL_ID))";
    /**
     * Pairs each note with every location of its own warehouse. Joining lines through this means a
     * location code and name resolve only when the location belongs to the note's warehouse;
     * otherwise they stay null.
     */
    private static final String GMN_WAREH_LOC_SELECT =
            "SELECT F.UNIT_ID, F.GMN_NUM, F.WAREH_ID, G.LOC_ID, G.LOC_NUM, G.LOC_NAME " +
            "FROM (GMN F LEFT OUTER JOIN WAREH_LOC G ON (F.WAREH_ID=G.WAREH_ID)) ";

    // Parses a comma separated list of product IDs.
    private static BigDecimal[] parseProductIds(String prodId) {
        // Each comma-separated part is trimmed and parsed as a decimal. An empty part or a
        // non-numeric part makes the BigDecimal constructor throw NumberFormatException.
        String[] parts = prodId.split(",");
        BigDecimal[] ids = new BigDecimal[parts.length];
        for (int i = 0; i < parts.length; i++) {
            ids[i] = new BigDecimal(parts[i].trim());
        }
        return ids;
    }

    // Builds the named parameter list for the given number of product IDs.
    private static String productIdParams(String prefix, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // Produces the placeholder list for an IN clause. For example, prefix PROD_ID with
            // count 3 gives ":PROD_ID0, :PROD_ID1, :PROD_ID2".
            sb.append(':').append(prefix).append(i);
        }
        return sb.toString();
    }

    // Binds the product IDs to the named parameters built by productIdParams.
    private static void bindProductIds(NamedStatement ns, String prefix,
                                       BigDecimal[] ids) throws Exception {
        for (int i = 0; i < ids.length; i++) {
            // Parameter names must match those produced by productIdParams with the same prefix
            // and count, or the statement is left with unbound parameters.
            ns.setBigDecimal(prefix + i, ids[i]);
        }
    }

    // Allocates the stock for a goods-moving note and saves the resulting note.
    private void allocateGoodsMoving(BigDecimal unitId,
                                     HashMap<String, Object> businessParams,
                                     VariantHolder<String> message)
        throws Exception {
        // 获取仓库ID, 来源单据号
        BigDecimal warehId = (BigDecimal)
                             businessParams.get("WAREH_ID");
        String gmaNum = (String) businessParams.get(
            "GMA_NUM");

        String sourceForm = (String) businessParams.get(
            "SOURCE");

        BigDecimal fromZoneId = null;
        if (businessParams.get("FROM_ZONE_ID") != null) {
            fromZoneId = (BigDecimal) businessParams.get(
                "FROM_ZONE_ID");
        }

        BigDecimal toZoneId = null;
        if (businessParams.get("TO_ZONE_ID") != null) {
            toZoneId = (BigDecimal) businessParams.get(
                "TO_ZONE_ID");
        }

        // 获取商品ID
        String prodId = (String) businessParams.get(
            "PRODUCTS");

        // 实际数量是否默认等于分配数量
        boolean isAutoMakeBmb = BoolStr.getBoolean(
            businessParams.
            get("GMN_DEFAULT_COMPLETE_ALL").
            toString());
        NamedStatement ns = new NamedStatement(
            TxUnit.getConnection());

        SysParameterHome sysParameter = WaiterFactory.
                                        getWaiter(
                                            SysParameterHome.
                                            class);
        int productBoxAccuracy = 1;
        boolean allocateMinorStock = BoolStr.getBoolean(
            sysParameter.getValue(
                "PICKING_RULE_FRAGMENT_FIRST"));
        // Sort direction for available stock. With PICKING_RULE_FRAGMENT_FIRST set, locations are
        // taken largest quantity first (DESC), otherwise smallest first (ASC).
        String orderSql = null;

        if (allocateMinorStock) {
            orderSql = "DESC";
        } else {
            orderSql = "ASC";
        }

        String oldStkForm = "";
        String newStkForm = "";
        RecordSet record = new RecordSet();
        RecordSet gmaProduct = new RecordSet();
        RecordSet gmaBxi = new RecordSet();
        RecordSet gmaBox = new RecordSet();
        RecordSet produceLoc = new RecordSet();
        VariantHolder vh = new VariantHolder();

        //如果需要从订单申请中预分配
        if (sourceForm.equals("GMA")) {
            // This no-op update checks that the application exists and is neither suspended nor
            // cancelled. On most databases it also locks the row for the rest of the transaction.
            // Zero rows updated means the document is not valid and an IllogicException is thrown.
            ns.prepare(
                "UPDATE GMA SET PROGRESS = PROGRESS WHERE UNIT_ID = " +
                ":UNIT_ID AND GMA_NUM = :GMA_NUM AND SUSPENDED = " +
                ":SUSPENDED AND CANCELLED = :CANCELLED");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("GMA_NUM", gmaNum);
            ns.setString("SUSPENDED", "F");
            ns.setString("CANCELLED", "F");

            if (ns.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                    DataModel.getDefault().getSentence(
                        "MSG_DOC_IS_NOT_VALID"),
                    DataModel.getDefault().getCaption(
                        "GMA"), gmaNum));
            }

            VariantHolder rs = new VariantHolder();
            rs.value = new RecordSet[] {new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
            // 获取GMA单据
            Object[] pk = new Object[] {unitId, gmaNum};
            // get fills the four record sets in this order: header, product lines, assorted-box
            // lines and box lines. Failure is raised with the message it returned.
            if (!WaiterFactory.getWaiter(GoodsMovingApplicationHome.class).
                get(pk, rs, message))
                throw new Exception(message.value);
            // 记录
            RecordSet gma = ( (RecordSet[]) rs.value)[0];
            gmaProduct = ( (RecordSet[]) rs.value)[1];
            gmaBxi = ( (RecordSet[]) rs.value)[2];
            gmaBox = ( (RecordSet[]) rs.value)[3];

            // 获取原库存形式和目标库存形式
            oldStkForm = gma.getRecord(0).getField(
                "FROM_STK_FORM").getString();
            newStkForm = gma.getRecord(0).getField("TO_STK_FORM").
                getString();

            // 取得仓库ID
            warehId = gma.getRecord(0).getField("WAREH_ID").
                getNumber();
        } else {

            String prodSql = "";
            BigDecimal[] prodIds = null;
            // An empty PRODUCTS string means no product filter is added, so every product at or
            // below its minimum is included.
            if (prodId.length() > 0) {
                prodIds = parseProductIds(prodId);
                prodSql = new StringBuilder(" AND D.PROD_ID IN (")
                        .append(productIdParams("PROD_ID", prodIds.length)).append(") ").toString();
            }
            // Picks locations whose free stock (on hand minus committed) is positive and at or
            // below MIN_STK. QTY is MAX_STK - 1 when free stock does not exceed MAX_STK, otherwise
            // the free stock itself. The result fills produceLoc, which later serves as the list
            // of target locations.
            String stk_max_stmt = new StringBuilder("SELECT A.PROD_ID, A.LOC_ID, $IIF$((B.STK_ON_HAND - B.QTY_CMTD) <= A.MAX_STK, A.MAX_STK - 1, (B.STK_ON_HAND - B.QTY_CMTD))) AS QTY FROM ((LOC_STK_LMT A INNER JOIN LOC_STK B ON (A.WAREH_ID = B.WAREH_ID AND A.LOC_ID = B.LOC_ID AND A.PROD_ID = B.PROD_ID)) INNER JOIN WAREH_LOC C ON (A.WAREH_ID = C.WAREH_ID AND A.LOC_ID = C.LOC_ID)) INNER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID) WHERE A.WAREH_ID = :WAREH_ID AND (B.STK_ON_HAND - B.QTY_CMTD) <= A.MIN_STK AND (B.STK_ON_HAND - B.QTY_CMTD) > 0 ")
                    .append(prodSql).append(toZoneId != null ? " AND C.ZONE_ID = :ZONE_ID " : " ")
                    .append("ORDER BY A.PROD_ID, $IIF$((B.STK_ON_HAND - B.QTY_CMTD) <= A.MAX_STK, A.MAX_STK - 1, (B.STK_ON_HAND - B.QTY_CMTD))) ")
                    .append(orderSql).toString();
            ns.prepare(stk_max_stmt);

            if (prodIds != null) {
                bindProductIds(ns, "PROD_ID", prodIds);
            }
            ns.setBigDecimal("WAREH_ID", warehId);
            ns.setString("LOC_PROP1", "ST");
            ns.setString("LOC_PROP2", "AL");
            if (toZoneId != null) {
                ns.setBigDecimal("ZONE_ID", toZoneId);
            }
            RecordSetHelper.loadFromResultSet(
                ns.executeQuery(), produceLoc);

        }
        // 当前要生成单据的库存形式
        boolean needBox =
            StockForm.ASSORTED_BOXED.equals(oldStkForm) ||
            StockForm.BULK_BOXED.equals(oldStkForm);

        boolean needAssorted = StockForm.ASSORTED.
                               equals(oldStkForm);

        VariantHolder rs = new VariantHolder();
        rs.value = new RecordSet[] {new RecordSet(), new RecordSet(), new RecordSet(), new RecordSet()};
        // 获取单据结构
        GoodsMovingNoteHome goodsMovingNote = WaiterFactory.
            getWaiter(GoodsMovingNoteHome.class);
        // getStructure supplies empty record sets with the note's layout: header, products,
        // assorted boxes and boxes, in that order.
        if (!goodsMovingNote.getStructure(rs, message))
            throw new Exception(message.value);
        // 记录
        RecordSet gmnholder = ( (RecordSet[]) rs.value)[0];
        RecordSet gmnProduct = ( (RecordSet[]) rs.value)[1];
        RecordSet gmnBxi = ( (RecordSet[]) rs.value)[2];
        RecordSet gmnBox = ( (RecordSet[]) rs.value)[3];

        RecordSet availableBxiStock = new RecordSet();
        RecordSet availableBoxStock = new RecordSet();
        RecordSet availableAstStock = new RecordSet();
        RecordSet availableBstStock = new RecordSet();

        if (needBox) {
            // Candidate boxes are boxes named on the application, lying at a stock or allocation
            // location (ST or AL), holding exactly one unit and with nothing committed. The box
            // must not already sit at the location the application line names. The optional zone
            // filter narrows the source locations.
            ns.prepare(new StringBuilder("SELECT A.BOX_CODE, C.LOC_ID FROM ((((SELECT A.WAREH_ID, B.BOX_CODE FROM GMA A   INNER JOIN GMA_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.GMA_NUM = B.GMA_NUM)  WHERE A.UNIT_ID = :UNIT_ID AND A.GMA_NUM = :GMA_NUM) A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) INNER JOIN (  SELECT A.WAREH_ID, A.LOC_ID, A.BOX_CODE FROM LOC_BST A   WHERE A.STK_ON_HAND = 1 AND A.QTY_CMTD = 0 AND   NOT EXISTS (SELECT 1 FROM LOC_BST B1 WHERE A.WAREH_ID = B1.WAREH_ID AND B1.QTY_CMTD <> 0)) C ON (A.WAREH_ID = C.WAREH_ID AND A.BOX_CODE = C.BOX_CODE))LEFT OUTER JOIN WAREH_LOC D ON (C.WAREH_ID = D.WAREH_ID AND C.LOC_ID = D.LOC_ID))WHERE B.BXI_ENABLED = :BXI_ENABLED AND D.LOC_PROP IN (:LOC_PROP1,:LOC_PROP2)")
                    .append(fromZoneId != null ? " AND D.ZONE_ID = :FROM_ZONE_ID " : " ")
                    .append("AND NOT EXISTS (SELECT 1 FROM (SELECT A1.WAREH_ID, B1.LOC_ID, B1.BOX_CODE ")
                    .append("FROM GMA A1 INNER JOIN GMA_BOX B1 ON (A1.UNIT_ID = B1.UNIT_ID AND A1.GMA_NUM = B1.GMA_NUM) ")
                    .append("WHERE A1.UNIT_ID = :UNIT_ID1 AND A1.GMA_NUM = :GMA_NUM1")
                    .append(") E WHERE C.WAREH_ID = E.WAREH_ID ")
                    .append("AND C.LOC_ID = E.LOC_ID AND C.BOX_CODE = E.BOX_CODE)").toString());
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("GMA_NUM", gmaNum);
            ns.setBigDecimal("UNIT_ID1", unitId);
            ns.setString("GMA_NUM1", gmaNum);
            // Assorted-boxed applications look for BXI-enabled boxes. Bulk-boxed applications look
            // for the others.
            ns.setString("BXI_ENABLED",
                         StockForm.ASSORTED_BOXED.
                         equals(oldStkForm) ? "T" : "F");
            ns.setBigDecimal("WAREH_ID", warehId);
            ns.setString("LOC_PROP1", "ST");
            ns.setString("LOC_PROP2", "AL");
            if (fromZoneId != null) {
                ns.setBigDecimal("FROM_ZONE_ID", fromZoneId);
            }
            // Results go to availableBxiStock or availableBoxStock to match the form. Later code
            // reads the same set chosen by the same test.
            RecordSetHelper.loadFromResultSet(
                ns.executeQuery(),
                StockForm.ASSORTED_BOXED.equals(oldStkForm) ?
                availableBxiStock : availableBoxStock);

        } else if (!needBox && needAssorted) {
            // STK_BOX is assorted stock at a location minus the matching BXI-enabled boxed stock
            // there, with a missing box row counted as 0. Only rows with positive STK_BOX are
            // kept, and locations already named on the application's assorted lines are excluded.
            // Rows come grouped by style, colour, edition and size string, then ordered by STK_BOX
            // in orderSql direction.
            ns.prepare(new StringBuilder("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.BOX, 0 AS ALLOC_BOX, B.LOC_ID, (B.STK_ON_HAND - $IIF$(C.STK_ON_HAND IS NULL, 0, C.STK_ON_HAND)) - (B.QTY_CMTD - $IIF$(C.QTY_CMTD IS NULL, 0, C.QTY_CMTD)) AS STK_BOX FROM ((( \t SELECT A.WAREH_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, SUM(B.BOX) AS BOX \t FROM GMA A \t INNER JOIN GMA_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.GMA_NUM = B.GMA_NUM) \t WHERE A.UNIT_ID = :UNIT_ID AND A.GMA_NUM = :GMA_NUM AND A.WAREH_ID = :WAREH_ID   GROUP BY A.WAREH_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR   HAVING SUM(B.BOX) > 0 ) A INNER JOIN LOC_AST B ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR)) LEFT OUTER JOIN ( \t SELECT A.WAREH_ID, A.LOC_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, \t A.STK_ON_HAND, A.QTY_CMTD \t FROM LOC_BST A \t INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) \t WHERE A.BXI_ENABLED = :BXI_ENABLED ) C ON (B.WAREH_ID = C.WAREH_ID AND B.LOC_ID = C.LOC_ID AND B.PROD_CLS_ID = C.PROD_CLS_ID AND B.COLOR_ID = C.COLOR_ID AND B.EDITION = C.EDITION AND B.EGN_STR = C.EGN_STR)) LEFT OUTER JOIN WAREH_LOC D ON (B.WAREH_ID = D.WAREH_ID AND B.LOC_ID = D.LOC_ID) WHERE D.LOC_PROP IN (:LOC_PROP1,:LOC_PROP2)")
                    .append(fromZoneId != null ? " AND D.ZONE_ID = :FROM_ZONE_ID " : " ")
                    .append("AND (B.STK_ON_HAND - $IIF$(C.STK_ON_HAND IS NULL, 0, C.STK_ON_HAND)) - ")
                    .append("(B.QTY_CMTD - $IIF$(C.QTY_CMTD IS NULL, 0, C.QTY_CMTD)) > 0 ")
                    .append("AND NOT EXISTS (SELECT 1 FROM (SELECT A1.WAREH_ID, B1.PROD_CLS_ID, B1.COLOR_ID, ")
                    .append("B1.EDITION, B1.EGN_STR, B1.LOC_ID FROM GMA A1 INNER JOIN GMA_BXI B1 ON (A1.UNIT_ID = B1.UNIT_ID AND A1.GMA_NUM = B1.GMA_NUM) ")
                    .append("WHERE A1.UNIT_ID = :UNIT_ID1 AND A1.GMA_NUM = :GMA_NUM1 ")
                    .append(") E WHERE B.WAREH_ID = E.WAREH_ID AND B.PROD_CLS_ID = E.PROD_CLS_ID ")
                    .append("AND B.COLOR_ID = E.COLOR_ID AND B.EDITION = E.EDITION AND B.EGN_STR = E.EGN_STR AND B.LOC_ID = E.LOC_ID) ")
                    .append("ORDER BY A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, ")
                    .append("(B.STK_ON_HAND - $IIF$(C.STK_ON_HAND IS NULL, 0, C.STK_ON_HAND)) - ")
                    .append("(B.QTY_CMTD - $IIF$(C.QTY_CMTD IS NULL, 0, C.QTY_CMTD)) ").append(orderSql).toString());
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("GMA_NUM", gmaNum);
            ns.setBigDecimal("UNIT_ID1", unitId);
            ns.setString("GMA_NUM1", gmaNum);
            ns.setBigDecimal("WAREH_ID", warehId);
            ns.setString("BXI_ENABLED", "T");
            ns.setString("LOC_PROP1", "ST");
            ns.setString("LOC_PROP2", "AL");
            if (fromZoneId != null) {
                ns.setBigDecimal("FROM_ZONE_ID", fromZoneId);
            }
            RecordSetHelper.loadFromResultSet(ns.
                executeQuery(), availableAstStock);
            // Walks the sorted rows one group at a time. Each group starts with remainBox set to
            // the requested BOX. Rows receive ALLOC_BOX = min(remainBox, STK_BOX), truncated to int,
            // until remainBox reaches zero. Later rows of that group are then deleted.
            if (availableAstStock.recordCount() > 0) {
                // 按款色版配码分组, 依次把申请箱数分配到各库位
                BigDecimal prodClsId = availableAstStock.getRecord(0).getField("PROD_CLS_ID").getNumber();
                BigDecimal colorId = availableAstStock.getRecord(0).getField("COLOR_ID").getNumber();
                String edition = availableAstStock.getRecord(0).getField("EDITION").getString();
                String egnStr = availableAstStock.getRecord(0).getField("EGN_STR").getString();
                BigDecimal remainBox = availableAstStock.getRecord(0).getField("BOX").getNumber();
                int row = 0;
                while (row < availableAstStock.recordCount()) {
                    if (prodClsId.equals(availableAstStock.getRecord(row).getField("PROD_CLS_ID").getNumber())
                            && colorId.equals(availableAstStock.getRecord(row).getField("COLOR_ID").getNumber())
                            && edition.equals(availableAstStock.getRecord(row).getField("EDITION").getString())
                            && egnStr.equals(availableAstStock.getRecord(row).getField("EGN_STR").getString())) {
                        // A delete shifts the next row into the current position, so row is not
                        // advanced after delete.
                        if (remainBox.compareTo(BigDecimal.ZERO) != 0) {
                            BigDecimal allocBox = new BigDecimal(Math.min(remainBox.intValue(),
                                    availableAstStock.getRecord(row).getField("STK_BOX").getNumber().intValue()));
                            availableAstStock.getRecord(row).getField("ALLOC_BOX").setNumber(allocBox);
                            remainBox = remainBox.add(allocBox.negate());
                            row++;
                            continue;
                        }
                        availableAstStock.delete(row);
                        continue;
                    }
                    // On a group change the same row is re-examined under the new key, so row is
                    // deliberately not incremented here.
                    prodClsId = availableAstStock.getRecord(row).getField("PROD_CLS_ID").getNumber();
                    colorId = availableAstStock.getRecord(row).getField("COLOR_ID").getNumber();
                    edition = availableAstStock.getRecord(row).getField("EDITION").getString();
                    egnStr = availableAstStock.getRecord(row).getField("EGN_STR").getString();
                    remainBox = availableAstStock.getRecord(row).getField("BOX").getNumber();
                }
            }
        } else if (!needBox && !needAssorted) {
            // Bulk
            if (sourceForm.equals("GMA")) {
                // STK_QTY is loose bulk stock. It is LOC_STK minus assorted stock expanded to
                // products through EGN_TBL_DTL, minus non-BXI boxed stock expanded through
                // BOX_DTL, with missing rows counted as 0. BOX_CODE is always null here, so every
                // row is allocated as loose stock below.
                ns.prepare(new StringBuilder("SELECT A.PROD_ID, B.LOC_ID, A.QTY, 0 AS ALLOC_QTY, (B.STK_ON_HAND - $IIF$(C.STK_ON_HAND IS NULL, 0, C.STK_ON_HAND) - $IIF$(D.STK_ON_HAND IS NULL, 0, D.STK_ON_HAND)) - (B.QTY_CMTD - $IIF$(C.QTY_CMTD IS NULL, 0, C.QTY_CMTD) - $IIF$(D.QTY_CMTD IS NULL, 0, D.QTY_CMTD)) AS STK_QTY, NULL AS BOX_CODE FROM (((( \t SELECT A.WAREH_ID, B.PROD_ID, SUM(B.QTY) AS QTY \t FROM GMA A \t INNER JOIN GMA_DTL B ON  (A.UNIT_ID = B.UNIT_ID AND A.GMA_NUM = B.GMA_NUM)   WHERE A.UNIT_ID = :UNIT_ID AND A.GMA_NUM = :GMA_NUM AND A.WAREH_ID = :WAREH_ID \t GROUP BY A.WAREH_ID, B.PROD_ID   HAVING SUM(B.QTY) > 0 ) A INNER JOIN LOC_STK B ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_ID = B.PROD_ID)) LEFT OUTER JOIN ( \t SELECT A.WAREH_ID, A.LOC_ID, B.PROD_ID, A.STK_ON_HAND, A.QTY_CMTD \t FROM ( \t\tSELECT A.WAREH_ID, A.LOC_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.SPEC_ID, \t\tSUM(A.STK_ON_HAND * B.QTY) AS STK_ON_HAND, SUM(A.QTY_CMTD * B.QTY) AS QTY_CMTD \t\tFROM LOC_AST A \t\tINNER JOIN EGN_TBL_DTL B ON (A.EGN_STR = B.EGN_STR) \t\tGROUP BY A.WAREH_ID, A.LOC_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.SPEC_ID \t ) A INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.SPEC_ID = B.SPEC_ID) ) C ON (B.WAREH_ID = C.WAREH_ID AND B.LOC_ID = C.LOC_ID AND B.PROD_ID = C.PROD_ID)) LEFT OUTER JOIN ( \t SELECT A.WAREH_ID, A.LOC_ID, B.PROD_ID, \t SUM(B.QTY * A.STK_ON_HAND) AS STK_ON_HAND, \t SUM(B.QTY * A.QTY_CMTD) AS QTY_CMTD \t FROM (LOC_BST A \t INNER JOIN BOX_DTL B ON (A.BOX_CODE = B.BOX_CODE)) \t WHERE A.BXI_ENABLED = :BXI_ENABLED \t GROUP BY A.WAREH_ID, A.LOC_ID, B.PROD_ID ) D ON (B.WAREH_ID = D.WAREH_ID AND B.LOC_ID = D.LOC_ID AND B.PROD_ID = D.PROD_ID)) LEFT OUTER JOIN WAREH_LOC E ON (B.LOC_ID = E.LOC_ID) WHERE E.LOC_PROP IN (:LOC_PROP1, :LOC_PROP2)")
                        .append(fromZoneId != null ? "AND E.ZONE_ID = :FROM_ZONE_ID " : " ")
                        .append("AND NOT EXISTS (SELECT 1 FROM (SELECT A1.WAREH_ID, B1.PROD_ID, B1.LOC_ID ")
                        .append("  FROM GMA A1 INNER JOIN GMA_DTL B1 ON (A1.UNIT_ID = B1.UNIT_ID AND A1.GMA_NUM = B1.GMA_NUM) ")
                        .append("  WHERE A1.UNIT_ID = :UNIT_ID1 AND A1.GMA_NUM = :GMA_NUM1 ")
                        .append(") F WHERE B.WAREH_ID = F.WAREH_ID AND B.PROD_ID = F.PROD_ID AND B.LOC_ID = F.LOC_ID) ")
                        .append("AND (B.STK_ON_HAND - $IIF$(C.STK_ON_HAND IS NULL, 0, C.STK_ON_HAND) - ")
                        .append("$IIF$(D.STK_ON_HAND IS NULL, 0, D.STK_ON_HAND)) - ")
                        .append("(B.QTY_CMTD - $IIF$(C.QTY_CMTD IS NULL, 0, C.QTY_CMTD) - ")
                        .append("$IIF$(D.QTY_CMTD IS NULL, 0, D.QTY_CMTD)) > 0 ").append("ORDER BY A.PROD_ID, ")
                        .append("(B.STK_ON_HAND - $IIF$(C.STK_ON_HAND IS NULL, 0, C.STK_ON_HAND) - ")
                        .append("$IIF$(D.STK_ON_HAND IS NULL, 0, D.STK_ON_HAND)) - ")
                        .append("(B.QTY_CMTD - $IIF$(C.QTY_CMTD IS NULL, 0, C.QTY_CMTD) - ")
                        .append("$IIF$(D.QTY_CMTD IS NULL, 0, D.QTY_CMTD)) ").append(orderSql).toString());
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("GMA_NUM", gmaNum);
                ns.setBigDecimal("UNIT_ID1", unitId);
                ns.setString("GMA_NUM1", gmaNum);
                ns.setBigDecimal("WAREH_ID", warehId);
                ns.setString("BXI_ENABLED", "F");
                ns.setString("LOC_PROP1", "ST");
                ns.setString("LOC_PROP2", "AL");
                if (fromZoneId != null) {
                    ns.setBigDecimal("FROM_ZONE_ID",
                                     fromZoneId);
                }
                RecordSetHelper.loadFromResultSet(ns.
                    executeQuery(), availableBstStock);
            } else {
                String allocSql = "";
                String allocNewSql = "";
                BigDecimal[] prodIds = null;
                if (prodId.length() > 0) {
                    prodIds = parseProductIds(prodId);
                    allocSql = new StringBuilder(" AND D.PROD_ID IN (")
                            .append(productIdParams("PROD_ID", prodIds.length)).append(") ").toString();
                    allocNewSql = new StringBuilder(" AND D1.PROD_ID IN (")
                            .append(productIdParams("PROD_ID_N", prodIds.length)).append(") ").toString();
                }
                // Here the demand is the summed refill QTY of locations at or below MIN_STK, and
                // the supply is a union of loose LOC_STK rows and BXI-enabled boxes expanded to
                // product quantities. Box rows keep their BOX_CODE so they can be allocated only
                // whole. Target locations themselves are excluded as sources by the NOT EXISTS
                // block.
                ns.prepare(new StringBuilder("SELECT A.PROD_ID, B.LOC_ID, A.QTY, 0 AS ALLOC_QTY, (B.STK_ON_HAND - $IIF$(C.STK_ON_HAND IS NULL, 0, C.STK_ON_HAND) - $IIF$(D.STK_ON_HAND IS NULL, 0, D.STK_ON_HAND)) - (B.QTY_CMTD - $IIF$(C.QTY_CMTD IS NULL, 0, C.QTY_CMTD) - $IIF$(D.QTY_CMTD IS NULL, 0, D.QTY_CMTD)) AS STK_QTY FROM ((((   SELECT A.WAREH_ID, A.PROD_ID,   SUM($IIF$((B.STK_ON_HAND - B.QTY_CMTD) <= A.MAX_STK, A.MAX_STK - 1, (B.STK_ON_HAND - B.QTY_CMTD))) AS QTY   FROM ((LOC_STK_LMT A   INNER JOIN LOC_STK B ON (A.WAREH_ID = B.WAREH_ID AND A.LOC_ID = B.LOC_ID AND A.PROD_ID = B.PROD_ID))   INNER JOIN WAREH_LOC C ON (A.WAREH_ID = C.WAREH_ID AND A.LOC_ID = C.LOC_ID))   INNER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID)   WHERE A.WAREH_ID = :WAREH_ID ")
                        .append(toZoneId != null ? " AND C.ZONE_ID = :TO_ZONE_ID " : " ")
                        .append(" AND (B.STK_ON_HAND - B.QTY_CMTD) <= A.MIN_STK ").append(allocSql)
                        .append("  GROUP BY A.WAREH_ID, A.PROD_ID ").append(") A INNER JOIN (")
                        .append("  SELECT A.WAREH_ID, A.PROD_ID, A.LOC_ID, A.STK_ON_HAND, A.QTY_CMTD, NULL AS BOX_CODE FROM LOC_STK A ")
                        .append("  UNION ALL ")
                        .append("  SELECT A.WAREH_ID, C.PROD_ID, A.LOC_ID, B.TTL_QTY * A.STK_ON_HAND AS STK_ON_HAND, ")
                        .append("  B.TTL_QTY * A.QTY_CMTD AS QTY_CMTD, A.BOX_CODE ")
                        .append("  FROM (LOC_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)) ")
                        .append("  INNER JOIN BOX_DTL C ON (B.BOX_CODE = C.BOX_CODE) ").append("  WHERE A.WAREH_ID = ")
                        .append(warehId.toString()).append(" AND A.BXI_ENABLED = '").append("T")
                        .append("' AND NOT B.PROD_ID IS NULL ")
                        .append(") B ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_ID = B.PROD_ID)) ")
                        .append("LEFT OUTER JOIN ( ")
                        .append("\t SELECT A.WAREH_ID, A.LOC_ID, B.PROD_ID, A.STK_ON_HAND, A.QTY_CMTD ")
                        .append("\t FROM ( ")
                        .append("\t\tSELECT A.WAREH_ID, A.LOC_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.SPEC_ID, ")
                        .append("\t\tSUM(A.STK_ON_HAND * B.QTY) AS STK_ON_HAND, SUM(A.QTY_CMTD * B.QTY) AS QTY_CMTD ")
                        .append("\t\tFROM LOC_AST A ")
                        .append("\t\tINNER JOIN EGN_TBL_DTL B ON (A.EGN_STR = B.EGN_STR) ")
                        .append("\t\tGROUP BY A.WAREH_ID, A.LOC_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, B.SPEC_ID ")
                        .append("\t ) A INNER JOIN PRODUCT B ON (A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.SPEC_ID = B.SPEC_ID) ")
                        .append(") C ON (B.WAREH_ID = C.WAREH_ID AND B.LOC_ID = C.LOC_ID AND B.PROD_ID = C.PROD_ID)) ")
                        .append("LEFT OUTER JOIN ( ").append("\t SELECT A.WAREH_ID, A.LOC_ID, B.PROD_ID, ")
                        .append("\t SUM(B.QTY * A.STK_ON_HAND) AS STK_ON_HAND, ")
                        .append("\t SUM(B.QTY * A.QTY_CMTD) AS QTY_CMTD ").append("\t FROM (LOC_BST A ")
                        .append("\t INNER JOIN BOX_DTL B ON (A.BOX_CODE = B.BOX_CODE)) ")
                        .append("\t WHERE A.BXI_ENABLED = :BXI_ENABLED ")
                        .append("\t GROUP BY A.WAREH_ID, A.LOC_ID, B.PROD_ID ")
                        .append(") D ON (B.WAREH_ID = D.WAREH_ID AND B.LOC_ID = D.LOC_ID AND B.PROD_ID = D.PROD_ID)) ")
                        .append("LEFT OUTER JOIN WAREH_LOC E ON (B.LOC_ID = E.LOC_ID) ")
                        .append("WHERE E.LOC_PROP IN (:LOC_PROP1,:LOC_PROP2)")
                        .append(fromZoneId != null ? " AND E.ZONE_ID = :FROM_ZONE_ID " : " ")
                        .append("AND NOT EXISTS (SELECT 1 FROM (")
                        .append("  SELECT A1.WAREH_ID, A1.PROD_ID, A1.LOC_ID ").append("  FROM ((LOC_STK_LMT A1 ")
                        .append("  INNER JOIN LOC_STK B1 ON (A1.WAREH_ID = B1.WAREH_ID AND A1.LOC_ID = B1.LOC_ID AND A1.PROD_ID = B1.PROD_ID)) ")
                        .append("  INNER JOIN WAREH_LOC C1 ON (A1.WAREH_ID = C1.WAREH_ID AND A1.LOC_ID = C1.LOC_ID)) ")
                        .append("  INNER JOIN PRODUCT D1 ON (A1.PROD_ID = D1.PROD_ID) ")
                        .append("  WHERE A1.WAREH_ID = :WAREH_ID1")
                        .append(toZoneId != null ? " AND C1.ZONE_ID = :TO_ZONE_ID1 " : " ")
                        .append("AND (B1.STK_ON_HAND - B1.QTY_CMTD) <= A1.MIN_STK ").append(allocNewSql).append(" ")
                        .append(") F WHERE B.WAREH_ID = F.WAREH_ID AND B.PROD_ID = F.PROD_ID AND B.LOC_ID = F.LOC_ID) ")
                        .append("AND (B.STK_ON_HAND - $IIF$(C.STK_ON_HAND IS NULL, 0, C.STK_ON_HAND) - ")
                        .append("$IIF$(D.STK_ON_HAND IS NULL, 0, D.STK_ON_HAND)) - ")
                        .append("(B.QTY_CMTD - $IIF$(C.QTY_CMTD IS NULL, 0, C.QTY_CMTD) - ")
                        .append("$IIF$(D.QTY_CMTD IS NULL, 0, D.QTY_CMTD)) > 0 ").append("ORDER BY A.PROD_ID, ")
                        .append("(B.STK_ON_HAND - $IIF$(C.STK_ON_HAND IS NULL, 0, C.STK_ON_HAND) - ")
                        .append("$IIF$(D.STK_ON_HAND IS NULL, 0, D.STK_ON_HAND)) - ")
                        .append("(B.QTY_CMTD - $IIF$(C.QTY_CMTD IS NULL, 0, C.QTY_CMTD) - ")
                        .append("$IIF$(D.QTY_CMTD IS NULL, 0, D.QTY_CMTD)) ").append(orderSql).toString());
                // The product and zone filters appear twice in the statement (demand side and
                // exclusion side), so each value is bound under two names.
                ns.setBigDecimal("WAREH_ID", warehId);
                ns.setBigDecimal("WAREH_ID1", warehId);
                if (prodIds != null) {
                    bindProductIds(ns, "PROD_ID", prodIds);
                    bindProductIds(ns, "PROD_ID_N", prodIds);
                }
                if (toZoneId != null) {
                    ns.setBigDecimal("TO_ZONE_ID", toZoneId);
                    ns.setBigDecimal("TO_ZONE_ID1", toZoneId);
                }
                ns.setString("LOC_PROP1", "ST");
                ns.setString("LOC_PROP2", "AL");
                if (fromZoneId != null) {
                    ns.setBigDecimal("FROM_ZONE_ID",
                                     fromZoneId);
                }
                RecordSetHelper.loadFromResultSet(ns.
                    executeQuery(), availableBstStock);
            }
            // Rows are grouped by PROD_ID with remainQty starting at that product's QTY. A row
            // with a BOX_CODE is all-or-nothing. If the remainder is below the box quantity, the
            // row is dropped and the product's remainder set to zero. Otherwise the whole box
            // quantity is allocated. For example, with remainder 10, a box of 12 is dropped, while
            // a box of 6 gets ALLOC_QTY 6 and leaves 4.
            if (availableBstStock.recordCount() > 0) {
                // 按商品依次把需求数量分配到各库位, 整箱库存只能整箱分配
                BigDecimal currentProdId = availableBstStock.getRecord(0).getField("PROD_ID").getNumber();
                BigDecimal remainQty = availableBstStock.getRecord(0).getField("QTY").getNumber();
                int row = 0;
                while (row < availableBstStock.recordCount()) {
                    // On a product change the row is reprocessed under the new product, so there
                    // is no increment here.
                    if (!currentProdId.equals(availableBstStock.getRecord(row).getField("PROD_ID").getNumber())) {
                        currentProdId = availableBstStock.getRecord(row).getField("PROD_ID").getNumber();
                        remainQty = availableBstStock.getRecord(row).getField("QTY").getNumber();
                        continue;
                    }
                    if (remainQty.compareTo(BigDecimal.ZERO) != 0) {
                        if (!availableBstStock.getRecord(row).getField("BOX_CODE").isNull()) {
                            BigDecimal stkQty = availableBstStock.getRecord(row).getField("STK_QTY").getNumber();
                            if (remainQty.compareTo(availableBstStock.getRecord(row).getField("STK_QTY").getNumber()) < 0) {
                                remainQty = BigDecimal.ZERO;
                                availableBstStock.delete(row);
                                continue;
                            }
                            availableBstStock.getRecord(row).getField("ALLOC_QTY").setNumber(stkQty);
                            remainQty = remainQty.add(stkQty.negate());
                            row++;
                            continue;
                        }
                        // Loose rows get min(remainQty, STK_QTY). intValue drops any fractional part of
                        // either value.
                        BigDecimal allocQty = new BigDecimal(Math.min(remainQty
                                .intValue(), availableBstStock.getRecord(row).getField("STK_QTY").getNumber().intValue()));
                        availableBstStock.getRecord(row).getField("ALLOC_QTY").setNumber(allocQty);
                        remainQty = remainQty.add(allocQty.negate());
                        row++;
                        continue;
                    }
                    // Rows left once the remainder is zero are removed. The next row shifts into
                    // place, so row stays put.
                    availableBstStock.delete(row);
                }
            }
        }

        // Detail sets are keyed by the stock form they were built for. Only one entry is used when
        // saving.
        HashMap<String, RecordSet[]> formSets = new HashMap<>();
        ArrayList<RecordSet> detailSets = new ArrayList<>();
        int recordIndex = 0;
        BigDecimal totalAllocQty = BigDecimal.ZERO;
        BigDecimal totalActQty = BigDecimal.ZERO;
        BigDecimal totalStkQty = BigDecimal.ZERO;

        if (needBox) {
            if (availableBxiStock.recordCount() > 0 ||
                availableBoxStock.recordCount() > 0) {
                Index line = null;
                Record[] gmnLineRecords = null;
                Index s = null;
                Record[] availableStockBoxs = null;

                // Application box lines and candidate stock boxes are both indexed on BOX_CODE and
                // walked together like a merge. Each matching pair becomes one note box line.
                line = new Index(new String[] {"BOX_CODE"});
                line.build(gmaBox);
                gmnLineRecords = line.list();

                s = new Index(new String[] {"BOX_CODE"});
                if (StockForm.ASSORTED_BOXED.equals(oldStkForm)) {
                    s.build(availableBxiStock);
                } else {
                    s.build(availableBoxStock);
                }
                availableStockBoxs = s.list();

                int index = 0;
                while (index < availableStockBoxs.length) {
                    // Once the application lines run out, the remaining stock boxes are skipped.
                    if (recordIndex >= gmnLineRecords.length) {
                        index++;
                        continue;
                    }

                    // On a mismatch only the line pointer moves, and the same stock box is
                    // compared with the next line.
                    if (!availableStockBoxs[index].getField(
                            "BOX_CODE").getString().equals(gmnLineRecords[
                            recordIndex].getField("BOX_CODE").
                            getString())) {

                        if (recordIndex < gmnLineRecords.length) {
                            recordIndex++;
                        }

                        continue;
                    }

                    Record newRecord = gmnBox.append();
                    newRecord.getField("BOX_CODE").setString(availableStockBoxs[
                        index].getField("BOX_CODE").getString());
                    newRecord.getField("FROM_LOC_ID").setNumber(
                        availableStockBoxs[index].getField("LOC_ID").
                        getNumber());
                    newRecord.getField("TO_LOC_ID").setNumber(
                        gmnLineRecords[recordIndex].getField("LOC_ID").
                        getNumber());
                    // Each box line moves exactly one box. ACT_BOX is 1 only when actual quantity
                    // defaults to allocated.
                    newRecord.getField("ALLOC_BOX").setNumber(BigDecimal.ONE);
                    newRecord.getField("ACT_BOX").setNumber(
                        isAutoMakeBmb ? BigDecimal.ONE : BigDecimal.ZERO);
                    newRecord.post();
                    index++;
                    recordIndex++;
                }
                if (gmnBox.recordCount() > 0) {
                    detailSets.add(gmnBox);
                    if (StockForm.ASSORTED_BOXED.equals(oldStkForm)) {
                        formSets.put(StockForm.ASSORTED_BOXED, detailSets.toArray(new RecordSet[0]));
                    } else {
                        formSets.put(StockForm.BULK_BOXED, detailSets.toArray(new RecordSet[0]));
                    }
                    detailSets.clear();
                }
            }
        } else if (needAssorted && !needBox) {
            if (availableAstStock.recordCount() > 0) {
                Index line = null;
                Record[] gmnLineRecords = null;
                Index s = null;
                Record[] availableStockProducts = null;

                String fields[] = null;
                boolean fieldAscDesc[] = null;

                fields = new String[] {
                    "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR", "BOX"
                };
                // The first four keys group identical box types. The direction of the last key
                // follows allocateMinorStock, so lines and stock are paired in matching size
                // order.
                fieldAscDesc = new boolean[] {
                    false, false, false, false, allocateMinorStock
                };
                line = new Index(fields, fieldAscDesc, false);
                line.build(gmaBxi);
                gmnLineRecords = line.list();
                fields = new String[] {
                    "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR",
                    "ALLOC_BOX"
                };
                fieldAscDesc = new boolean[] {
                    false, false, false, false, allocateMinorStock
                };
                s = new Index(fields, fieldAscDesc, false);
                s.build(availableAstStock);
                availableStockProducts = s.list();
                int index = 0;
                while (index < availableStockProducts.length) {
                    BigDecimal stockProdClsId = availableStockProducts[index].
                        getField("PROD_CLS_ID").getNumber();
                    BigDecimal stockColorId = availableStockProducts[index].
                        getField("COLOR_ID").
                        getNumber();
                    String stockEdition = availableStockProducts[index].getField(
                        "EDITION").getString();
                    String stockEgnStr = availableStockProducts[index].getField(
                        "EGN_STR").
                        getString();
                    if (recordIndex >= gmnLineRecords.length) {
                        index++;
                        continue;
                    }
                    if (stockProdClsId.equals(gmnLineRecords[recordIndex].
                                              getField("PROD_CLS_ID").
                                              getNumber()) &&
                        stockColorId.equals(gmnLineRecords[recordIndex].
                                            getField("COLOR_ID").getNumber()) &&
                        stockEdition.equals(gmnLineRecords[recordIndex].
                                            getField("EDITION").getString()) &&
                        stockEgnStr.equals(gmnLineRecords[recordIndex].getField(
                                               "EGN_STR").
                                           getString())) {
                        BigDecimal lineBox = gmnLineRecords[recordIndex].
                                             getField("BOX").getNumber();
                        BigDecimal lineAllocBox = availableStockProducts[
                            index].getField("ALLOC_BOX").getNumber();
                        // The quantity written is the smaller of the line's remaining boxes and
                        // the location's allocated boxes.
                        BigDecimal qty = new BigDecimal(Math.min(lineBox.
                            doubleValue(), lineAllocBox.
                            doubleValue()));

                        Record newRecord = gmnBxi.append();
                        newRecord.getField("PROD_CLS_ID").setNumber(
                            stockProdClsId);
                        newRecord.getField("COLOR_ID").setNumber(stockColorId);
                        newRecord.getField("EDITION").setString(
                            stockEdition);
                        newRecord.getField("EGN_STR").setString(
                            stockEgnStr);
                        newRecord.getField("SAT_ID").setAsObject(
                            gmnLineRecords[recordIndex].getField("SAT_ID").
                            getAsObject());
                        newRecord.getField("FROM_LOC_ID").setNumber(
                            availableStockProducts[index].getField(
                                "LOC_ID").getNumber());
                        newRecord.getField("TO_LOC_ID").setNumber(
                            gmnLineRecords[recordIndex].getField(
                                "LOC_ID").getNumber());
                        newRecord.getField("UNIT_QTY").setNumber(
                            gmnLineRecords[recordIndex].getField("UNIT_QTY").
                            getNumber());
                        newRecord.getField("ALLOC_BOX").setNumber(qty);

                        newRecord.getField("ACT_BOX").setNumber(
                            isAutoMakeBmb ? qty : BigDecimal.ZERO);
                        newRecord.post();

                        // Equal amounts advance both pointers. Extra stock stays on the same stock
                        // row with its remainder for the next line. Extra demand stays on the same
                        // line with its remainder for the next stock row. For example, line 5
                        // against stock 3 writes 3 and leaves the line at 2.
                        if (lineAllocBox.compareTo(lineBox) == 0) {
                            recordIndex++;
                            index++;
                        } else if (lineAllocBox.compareTo(lineBox) > 0) {
                            availableStockProducts[index].getField("ALLOC_BOX").
                                setNumber(lineAllocBox.add(lineBox.negate()));
                            recordIndex++;
                        } else {
                            gmnLineRecords[recordIndex].getField("BOX").
                                setNumber(lineBox.add(lineAllocBox.negate()));
                            index++;
                        }
                    } else {
                        // With no match the line pointer advances first. The stock pointer moves
                        // only once lines are exhausted.
                        if (recordIndex < gmnLineRecords.length) {
                            recordIndex++;
                        } else {
                            index++;
                        }
                    }

                }
                if (gmnBxi.recordCount() > 0) {
                    detailSets.add(gmnBxi);
                    formSets.put(StockForm.ASSORTED, detailSets.toArray(new RecordSet[0]));
                    detailSets.clear();
                }
            }
        } else if (availableBstStock.recordCount() > 0) {
            if (sourceForm.equals("GMA")) {
                Index line = null;
                Record[] gmnLineRecords = null;
                Index s = null;
                Record[] availableStockProducts = null;
                String fields[] = null;
                boolean fieldAscDesc[] = null;
                fields = new String[] {"PROD_ID", "QTY"};
                // Same merge as the assorted case, keyed on PROD_ID, with quantity direction from
                // allocateMinorStock.
                fieldAscDesc = new boolean[] {false, allocateMinorStock};
                line = new Index(fields, fieldAscDesc, false);
                line.build(gmaProduct);
                gmnLineRecords = line.list();
                fields = new String[] {"PROD_ID", "ALLOC_QTY"};
                fieldAscDesc = new boolean[] {false, allocateMinorStock};
                s = new Index(fields, fieldAscDesc, false);
                s.build(availableBstStock);
                availableStockProducts = s.list();
                int index = 0;
                while (index < availableStockProducts.length) {
                    BigDecimal stockProdId = availableStockProducts[index].
                        getField("PROD_ID").
                        getNumber();
                    if (recordIndex >= gmnLineRecords.length) {
                        index++;
                        continue;
                    }
                    if (stockProdId.equals(gmnLineRecords[recordIndex].
                                           getField("PROD_ID").
                                           getNumber())) {
                        BigDecimal lineQty = gmnLineRecords[recordIndex].
                                             getField("QTY").getNumber();
                        BigDecimal lineAllocQty = availableStockProducts[
                            index].getField("ALLOC_QTY").getNumber();
                        BigDecimal qty = new BigDecimal(Math.min(lineQty.
                            doubleValue(), lineAllocQty.doubleValue()));

                        Record newRecord = gmnProduct.append();
                        newRecord.getField("PROD_ID").setNumber(
                            stockProdId);

                        newRecord.getField("FROM_LOC_ID").setNumber(
                            availableStockProducts[index].getField("LOC_ID").
                            getNumber());
                        newRecord.getField("TO_LOC_ID").setNumber(
                            gmnLineRecords[recordIndex].getField(
                                "LOC_ID").getNumber());
                        newRecord.getField("ALLOC_QTY").setNumber(qty);

                        newRecord.getField("ACT_QTY").setNumber(
                            isAutoMakeBmb ? qty : BigDecimal.ZERO);
                        newRecord.post();
                        // Same three-way split as for boxes. For example, line QTY 10 against
                        // ALLOC_QTY 4 writes 4 and leaves the line at 6.
                        if (lineAllocQty.compareTo(lineQty) == 0) {
                            recordIndex++;
                            index++;
                        } else if (lineAllocQty.compareTo(lineQty) > 0) {
                            availableStockProducts[index].getField(
                                "ALLOC_QTY").
                                setNumber(lineAllocQty.add(lineQty.negate()));
                            recordIndex++;
                        } else {
                            gmnLineRecords[recordIndex].getField("QTY").
                                setNumber(lineQty.add(lineAllocQty.negate()));
                            index++;
                        }
                    }
                    else {
                        if (recordIndex < gmnLineRecords.length) {
                            recordIndex++;
                        } else {
                            index++;
                        }
                    }

                }

                if (gmnProduct.recordCount() > 0) {
                    detailSets.add(gmnProduct);
                    formSets.put(StockForm.BULK, detailSets.toArray(new RecordSet[0]));
                    detailSets.clear();
                }
            } else {
                if (availableBstStock.recordCount() > 0) {
                    Index line = null;
                    Record[] gmnLineRecords = null;
                    Index s = null;
                    Record[] availableStockProducts = null;

                    String fields[] = null;
                    boolean fieldAscDesc[] = null;

                    fields = new String[] {"PROD_ID", "QTY"};
                    fieldAscDesc = new boolean[] {
                        false, allocateMinorStock};
                    line = new Index(fields, fieldAscDesc, false);
                    // Without an application, the target locations found earlier in produceLoc act
                    // as the demand lines.
                    line.build(produceLoc);

                    gmnLineRecords = line.list();

                    fields = new String[] {"PROD_ID", "QTY"};
                    fieldAscDesc = new boolean[] {
                        false, allocateMinorStock};
                    s = new Index(fields, fieldAscDesc, false);
                    s.build(availableBstStock);

                    availableStockProducts = s.list();

                    int index = 0;
                    while (index < availableStockProducts.length) {
                        BigDecimal stockProdId = availableStockProducts[
                            index].
                            getField("PROD_ID").
                            getNumber();
                        if (recordIndex >= gmnLineRecords.length) {
                            index++;
                            continue;
                        }
                        // When product IDs differ, no row is written. Only the line pointer moves,
                        // or the stock pointer once lines run out.
                        if (!stockProdId.equals(gmnLineRecords[
                                recordIndex].
                                getField("PROD_ID").
                                getNumber())) {
                            if (recordIndex < gmnLineRecords.length) {
                                recordIndex++;
                            } else {
                                index++;
                            }
                            continue;
                        }

                        BigDecimal lineQty = gmnLineRecords[recordIndex].
                                             getField("QTY").getNumber();
                        BigDecimal lineAllocQty = availableStockProducts[
                            index].
                            getField("ALLOC_QTY").getNumber();
                        BigDecimal qty = new BigDecimal(Math.min(lineQty.
                            doubleValue(), lineAllocQty.
                            doubleValue()));

                        // The negated test holds exactly when ALLOC_QTY <= QTY. Rows with a null
                        // BOX_CODE become product lines, and rows with a box code become whole-box
                        // lines.
                        if (!(lineAllocQty.compareTo(lineQty) >= 0 &&
                              lineAllocQty.compareTo(lineQty) != 0) &&
                            availableStockProducts[index].getField(
                                "BOX_CODE").
                            isNull() == true) {
                            Record newRecord = gmnProduct.append();
                            newRecord.getField("PROD_ID").setNumber(
                                stockProdId);

                            newRecord.getField("FROM_LOC_ID").setNumber(
                                availableStockProducts[index].getField(
                                    "LOC_ID").getNumber());
                            newRecord.getField("TO_LOC_ID").setNumber(
                                gmnLineRecords[recordIndex].getField(
                                    "LOC_ID").getNumber());
                            newRecord.getField("ALLOC_QTY").setNumber(qty);

                            newRecord.getField("ACT_QTY").setNumber(
                                isAutoMakeBmb ? qty : BigDecimal.ZERO);
                            newRecord.post();

                            if (lineAllocQty.compareTo(lineQty) == 0) {
                                recordIndex++;
                            } else {
                                gmnLineRecords[recordIndex].getField(
                                    "QTY").
                                    setNumber(lineQty.add(lineAllocQty.negate()));
                            }
                            index++;
                        } else if (!(lineAllocQty.compareTo(lineQty) >= 0 &&
                                     lineAllocQty.compareTo(lineQty) != 0) &&
                                   availableStockProducts[index].getField(
                                       "BOX_CODE").isNull() == false) {
                            Record newRecord = gmnBox.append();
                            newRecord.getField("BOX_CODE").setString(availableStockProducts[index].getField("BOX_CODE").getString());

                            newRecord.getField("FROM_LOC_ID").setNumber(
                                availableStockProducts[index].getField(
                                    "LOC_ID").getNumber());
                            newRecord.getField("TO_LOC_ID").setNumber(
                                gmnLineRecords[recordIndex].getField(
                                    "LOC_ID").getNumber());
                            newRecord.getField("ALLOC_BOX").setNumber(BigDecimal.ONE);
                            newRecord.getField("ACT_BOX").setNumber(isAutoMakeBmb ? BigDecimal.ONE : BigDecimal.ZERO);

                            newRecord.post();

                            if (lineAllocQty.compareTo(lineQty) == 0) {
                                recordIndex++;
                            } else {
                                gmnLineRecords[recordIndex].getField("QTY").setNumber(lineQty.add(lineAllocQty.negate()));
                            }
                            index++;
                        }

                        else {
                            index++;
                        }

                    }
                }
                if (gmnProduct.recordCount() > 0) {
                    detailSets.add(gmnProduct);
                    formSets.put(StockForm.BULK, detailSets.toArray(new RecordSet[0]));
                    detailSets.clear();
                }
                if (gmnBox.recordCount() > 0) {
                    detailSets.add(gmnBox);
                    formSets.put(StockForm.ASSORTED_BOXED, detailSets.toArray(new RecordSet[0]));
                    detailSets.clear();
                }
            }
        }
        Record stockFormRecord = null;
        Iterator<String> iterator = formSets.keySet().iterator();
        RecordSet[] recordSets = null;
        String formNum = null;
        DeltaRecordSet[] lstDatasets = null;

        lstDatasets = new DeltaRecordSet[] {
            new DeltaRecordSet(), new DeltaRecordSet(),
            new DeltaRecordSet(), new DeltaRecordSet()  };

        VariantHolder rowNumHolder = new VariantHolder();

        NamedStatement cmdLine = new NamedStatement(TxUnit.getConnection());
        NamedStatement cmdBox = new NamedStatement(TxUnit.getConnection());
        NamedStatement cmdBoxDtl = new NamedStatement(TxUnit.getConnection());
        // Expands an assorted box type into its products through EGN_TBL_DTL. QTY is the per-box
        // product quantity. LINE_NUM is filled with Global.UNKNOWN_ID as a placeholder.
        cmdLine.prepare(
            "SELECT A.PROD_ID, B.QTY " + ", 0 AS ALLOC_QTY, 0 AS ACT_QTY, " +
            Global.UNKNOWN_ID + " AS LINE_NUM " +
            "FROM PRODUCT A INNER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID) " +
            "WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID " +
            "AND B.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ");
        cmdBox.prepare(
            "SELECT  A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID, A.TTL_QTY AS UNIT_QTY, 0 AS ALLOC_BOX, " +
            (isAutoMakeBmb ? 1 : 0) + " AS ACT_BOX, " +
            "B.LOC_ID AS FROM_LOC_ID, C.LOC_ID AS TO_LOC_ID, " +
            Global.UNKNOWN_ID + " AS LINE_NUM " +
            "FROM BOX A, WAREH_LOC B, WAREH_LOC C " +
            "WHERE A.BOX_CODE = :BOX_CODE AND B.LOC_ID = :FROM_LOC_ID, C.LOC_ID = :TO_LOC_ID");
        // Expands a box into its products. ACT_QTY is the box quantity when actual defaults to
        // allocated, otherwise the literal 0.
        cmdBoxDtl.prepare(
            "SELECT B.PROD_ID, B.QTY AS ALLOC_QTY," +
            (isAutoMakeBmb ? "B.QTY " : (Object) 0) + " AS ACT_QTY, " +
            "C.LOC_ID AS FROM_LOC_ID, D.LOC_ID AS TO_LOC_ID, " +
            Global.UNKNOWN_ID + " AS LINE_NUM " +
            "FROM BOX A INNER JOIN BOX_DTL B " +
            "ON (A.BOX_CODE = B.BOX_CODE), WAREH_LOC C, WAREH_LOC D " +
            "WHERE A.BOX_CODE = :BOX_CODE AND C.LOC_ID = :FROM_LOC_ID AND D.LOC_ID = :TO_LOC_ID");

        // 只为第一种库存形式生成单据
        if (iterator.hasNext()) {
            // formSets is a HashMap, so when several forms are present, which one comes first is
            // not defined. Only that one form is turned into a note.
            formNum = iterator.next();
            recordSets = formSets.get(formNum);
            // 单据头
            stockFormRecord = gmnholder.append();
            if (sourceForm.equals("GMA")) {
                stockFormRecord.getField("GMA_NUM").setString(gmaNum);
            }
            stockFormRecord.getField("UNIT_ID").setNumber(unitId);
            stockFormRecord.getField("WAREH_ID").setNumber(warehId);
            // The header records the requested form (ALLOC), the form actually allocated (ACT, the
            // map key) and the target form (DEST).
            stockFormRecord.getField("ALLOC_STK_FORM").setString(oldStkForm);
            stockFormRecord.getField("ACT_STK_FORM").setString(formNum);
            stockFormRecord.getField("DEST_STK_FORM").setString(newStkForm);
            stockFormRecord.post();
            // 循环单据明细
            for (int i = 0; i < recordSets.length; i++) {
                if (formNum.equals(StockForm.BULK)) {
                    gmnProduct = recordSets[i];
                } else if (formNum.equals(StockForm.ASSORTED)) {
                    gmnBxi = recordSets[i];
                    for (int m = 0; m < gmnBxi.recordCount(); m++) {
                        cmdLine.setBigDecimal("PROD_CLS_ID", gmnBxi.getRecord(m).getField("PROD_CLS_ID").getNumber());
                        cmdLine.setBigDecimal("COLOR_ID", gmnBxi.getRecord(m).getField("COLOR_ID").getNumber());
                        cmdLine.setString("EDITION", gmnBxi.getRecord(m).getField("EDITION").getString());
                        cmdLine.setString("EGN_STR", gmnBxi.getRecord(m).getField("EGN_STR").getString());
                        ResultSet rs3 = cmdLine.executeQuery();
                        while (rs3.next()) {
                            Record re = gmnProduct.append();
                            re.getField("PROD_ID").setNumber(rs3.getBigDecimal("PROD_ID"));
                            // Product quantity is the per-box quantity times the allocated boxes,
                            // rounded to 4 places with rounding mode 4 (ROUND_HALF_UP). For
                            // example, 2 per box × 3 boxes gives 6.0000.
                            re.getField("ALLOC_QTY").setNumber((new BigDecimal(rs3.getBigDecimal("QTY").doubleValue() * gmnBxi.getRecord(m).getField("ALLOC_BOX").getNumber().doubleValue())).setScale(4, BigDecimal.ROUND_HALF_UP));
                            if (isAutoMakeBmb) {
                                re.getField("ACT_QTY").setNumber(re.getField("ALLOC_QTY").getNumber());
                            } else {
                                re.getField("ACT_QTY").setNumber(BigDecimal.ZERO);
                            }
                            re.getField("FROM_LOC_ID").setNumber(gmnBxi.getRecord(m).getField("FROM_LOC_ID").getNumber());
                            re.getField("TO_LOC_ID").setNumber(gmnBxi.getRecord(m).getField("TO_LOC_ID").getNumber());
                            re.getField("LINE_NUM").setNumber(rs3.getBigDecimal("LINE_NUM"));
                            re.post();

                        }
                    }
                    // Merges product lines with the same product and locations, summing ALLOC_QTY
                    // and ACT_QTY.
                    gmnProduct = RecordSetHelper.aggregateRecordSet(gmnProduct, new String[] {"PROD_ID", "FROM_LOC_ID", "TO_LOC_ID"}, new String[] {"ALLOC_QTY", "ACT_QTY"}, new String[] {"LINE_NUM"});
                } else if (formNum.equals(StockForm.BULK_BOXED)) {
                    gmnBox = recordSets[i];

                    for (int m = 0; m < gmnBox.recordCount(); m++) {
                        cmdBoxDtl.setString(
                            "BOX_CODE",
                            gmnBox.getRecord(m).getField("BOX_CODE").getString());
                        cmdBoxDtl.setBigDecimal(
                            "FROM_LOC_ID",
                            gmnBox.getRecord(m).getField("FROM_LOC_ID").
                            getNumber());
                        cmdBoxDtl.setBigDecimal(
                            "TO_LOC_ID",
                            gmnBox.getRecord(m).getField("TO_LOC_ID").getNumber());
                        RecordSetHelper.appendFromResultSet(cmdBoxDtl.
                            executeQuery(),
                            gmnProduct);
                    }
                    gmnProduct = RecordSetHelper.aggregateRecordSet(gmnProduct, new String[] {"PROD_ID", "FROM_LOC_ID", "TO_LOC_ID"}, new String[] {"ALLOC_QTY", "ACT_QTY"}, new String[] {"LINE_NUM"});
                } else if (formNum.equals(StockForm.ASSORTED_BOXED)) {
                    gmnBox = recordSets[i];

                    for (int m = 0; m < gmnBox.recordCount(); m++) {

                        cmdBoxDtl.setString(
                            "BOX_CODE",
                            gmnBox.getRecord(m).getField("BOX_CODE").getString());
                        cmdBoxDtl.setBigDecimal(
                            "FROM_LOC_ID",
                            gmnBox.getRecord(m).getField("FROM_LOC_ID").
                            getNumber());
                        cmdBoxDtl.setBigDecimal(
                            "TO_LOC_ID",
                            gmnBox.getRecord(m).getField("TO_LOC_ID").getNumber());

                        RecordSetHelper.appendFromResultSet(cmdBoxDtl.
                            executeQuery(),
                            gmnProduct);
                    }
                    gmnProduct = RecordSetHelper.aggregateRecordSet(gmnProduct, new String[] {"PROD_ID", "FROM_LOC_ID", "TO_LOC_ID"}, new String[] {"ALLOC_QTY", "ACT_QTY"}, new String[] {"LINE_NUM"});
                    // Box-type lines are merged the same way. SAT_ID, UNIT_QTY and LINE_NUM are
                    // carried without summing.
                    gmnBxi = RecordSetHelper.aggregateRecordSet(gmnBxi, new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR", "FROM_LOC_ID", "TO_LOC_ID"}, new String[] {"ALLOC_BOX", "ACT_BOX"}, new String[] {"SAT_ID", "UNIT_QTY", "LINE_NUM"});
                }

                // 单据头
                RecordSetHelper.saveToDeltaRecordSet(gmnholder, lstDatasets[0]);

                // 单据明细
                copyToDelta(gmnProduct, lstDatasets[1]);
                copyToDelta(gmnBxi, lstDatasets[2]);
                copyToDelta(gmnBox, lstDatasets[3]);

                // A failed add is raised with its message, so the caller's transaction does not
                // commit a partial note.
                if (!goodsMovingNote.add(null, lstDatasets, rowNumHolder, null, message)) {
                    throw new Exception(message.value);
                }

                // Clearing the sets makes the next detail set start from empty record sets instead
                // of appending to the saved ones.
                gmnholder.clear();
                gmnProduct.clear();
                gmnBxi.clear();
                gmnBox.clear();

            }
        }

    }

    /**
     * arg$ is an Object[] holding the note's unit id (BigDecimal) at index 0 and the note number
     * (String) at index 1.
     */
    private void deregisterPendingLocations(Object arg$)
        throws Exception
    {
        BigDecimal UNIT_ID = (BigDecimal) ((Object[])arg$)[0];
        String GMN_NUM = (String) ((Object[])arg$)[1];
        NamedStatement statement = new NamedStatement(TxUnit.getConnection());

        // OWNER_ID is bound to the note's own UNIT_ID below. A row comes back only when that unit is
        // an owner of the note's warehouse, and WAREH_NUM is the number under that owner.
        statement.prepare("SELECT A.ALLOC_STK_FORM, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, B.LOC_ADOPTED "
                                            + "FROM ((GMN A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) "
                                            + "INNER JOIN SYS_UNIT_OWNER C ON (B.WAREH_ID = C.UNIT_ID)) "
                                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM AND C.OWNER_ID = :OWNER_ID");
        statement.setBigDecimal("UNIT_ID",UNIT_ID);
        statement.setString("GMN_NUM",GMN_NUM);
        statement.setBigDecimal("OWNER_ID",UNIT_ID);
        ResultSet resultSet = statement.executeQuery();
        resultSet.next();
        BigDecimal WAREH_ID = resultSet.getBigDecimal("WAREH_ID");
        String WAREH_NUM = resultSet.getString("WAREH_NUM");
        String ALLOC_STK_FORM = resultSet.getString("ALLOC_STK_FORM");
        boolean LOC_ADOPTED = BoolStr.getBoolean(resultSet.getString("LOC_ADOPTED"));
        resultSet.close();

        // Location-level pending registration only applies to warehouses with location tracking turned
        // on, so anything else is rejected before any stock home is called.
        if (!LOC_ADOPTED) {
            throw new IllogicException(
                MessageFormat.format(DataModel.getDefault().getSentence(
                    "MSG_OBJECT_MUST_ENABLE_ATTRIBUTE"),DataModel.getDefault().getCaption("WAREH"),
                    WAREH_NUM,DataModel.getDefault().getCaption("WAREH.LOC_ADOPTED")));
        }

        VariantHolder ERROR = new VariantHolder();
        // The branch follows the allocated stock form, while moveLocations branches on the actual
        // form. Both boxed forms go to the boxed stock home.
        if (ALLOC_STK_FORM.equals(StockForm.ASSORTED_BOXED)
                || ALLOC_STK_FORM.equals(StockForm.BULK_BOXED)) {
            BoxedStockHome stockHome = WaiterFactory.getWaiter(BoxedStockHome.class);
            // Both the "CM" and the "EP" pending registrations are cleared. A failure on the first
            // throws before the second is tried, and the message comes from the shared ERROR holder.
            if (!stockHome.deregisterLocationPending(WAREH_ID,"CM","GMN", UNIT_ID, GMN_NUM, ERROR)) {
                throw new Exception((String)ERROR.value);
            }
            if (!stockHome.deregisterLocationPending(WAREH_ID,"EP","GMN", UNIT_ID, GMN_NUM, ERROR)) {
                throw new Exception((String)ERROR.value);
            }
        }
        else if (ALLOC_STK_FORM.equals(StockForm.ASSORTED)) {
            AssortedStockHome stockHome = WaiterFactory.getWaiter(AssortedStockHome.class);
            if (!stockHome.deregisterLocationPending(WAREH_ID,"CM","GMN", UNIT_ID, GMN_NUM, ERROR)) {
                throw new Exception((String)ERROR.value);
            }
            if (!stockHome.deregisterLocationPending(WAREH_ID,"EP","GMN", UNIT_ID, GMN_NUM, ERROR)) {
                throw new Exception((String)ERROR.value);
            }
        }
        else {
            StockHome stockHome = WaiterFactory.getWaiter(StockHome.class);
            if (!stockHome.deregisterLocationPending(WAREH_ID,"CM","GMN", UNIT_ID, GMN_NUM, ERROR)) {
                throw new Exception((String)ERROR.value);
            }
            if (!stockHome.deregisterLocationPending(WAREH_ID,"EP","GMN", UNIT_ID, GMN_NUM, ERROR)) {
                throw new Exception((String)ERROR.value);
            }
        }
    }

    /**
     * arg$ has the same layout as in deregisterPendingLocations. When reversal is true, every line
     * moves from its target location back to its source.
     */
    private void moveLocations(Object arg$, boolean reversal)
        throws Exception
    {
        BigDecimal UNIT_ID = (BigDecimal) ((Object[])arg$)[0];
        String GMN_NUM = (String) ((Object[])arg$)[1];
        NamedStatement statement = new NamedStatement(TxUnit.getConnection());

        // This is the same owner-scoped lookup as in deregisterPendingLocations. It also reads
        // DOC_DATE, which is passed on as the fiscal date of the move, and ACT_STK_FORM rather than
        // ALLOC_STK_FORM.
        statement.prepare("SELECT A.ACT_STK_FORM, A.DOC_DATE AS FSCL_DATE, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, B.LOC_ADOPTED "
                                            + "FROM ((GMN A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) "
                                            + "INNER JOIN SYS_UNIT_OWNER C ON (B.WAREH_ID = C.UNIT_ID)) "
                                            + "WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM AND C.OWNER_ID = :OWNER_ID");
        statement.setBigDecimal("UNIT_ID",UNIT_ID);
        statement.setString("GMN_NUM",GMN_NUM);
        statement.setBigDecimal("OWNER_ID",UNIT_ID);
        ResultSet resultSet = statement.executeQuery();
        resultSet.next();
        BigDecimal WAREH_ID = resultSet.getBigDecimal("WAREH_ID");
        String WAREH_NUM = resultSet.getString("WAREH_NUM");
        String ACT_STK_FORM = resultSet.getString("ACT_STK_FORM");
        boolean LOC_ADOPTED = BoolStr.getBoolean(resultSet.getString("LOC_ADOPTED"));
        java.sql.Date FSCL_DATE = resultSet.getDate("FSCL_DATE");
        resultSet.close();

        if (!LOC_ADOPTED) {
            throw new IllogicException(
                MessageFormat.format(DataModel.getDefault().getSentence(
                    "MSG_OBJECT_MUST_ENABLE_ATTRIBUTE"),DataModel.getDefault().getCaption("WAREH"),
                    WAREH_NUM,DataModel.getDefault().getCaption("WAREH.LOC_ADOPTED")));
        }


        // Only one recordSet is used, and only one of the branches below fills it.
        RecordSet recordSet = new RecordSet();
        // A reversal swaps the source and target locations.
        String LOC_ID1 = " A.FROM_LOC_ID, A.TO_LOC_ID ";
        // Swapping through aliases keeps the column names FROM_LOC_ID and TO_LOC_ID, so moveLocation
        // reads the same columns either way. The reversal only changes which stored location counts as
        // the source.
        if (reversal) {
            LOC_ID1 = "A.TO_LOC_ID AS FROM_LOC_ID, A.FROM_LOC_ID AS TO_LOC_ID ";
        }
        VariantHolder ERROR = new VariantHolder();
        if (ACT_STK_FORM.equals(StockForm.ASSORTED_BOXED)
                || ACT_STK_FORM.equals(StockForm.BULK_BOXED)) {

            // The LEFT OUTER JOIN keeps box lines that have no BOX row, and for those BXI_ENABLED comes
            // back null. The quantity is aliased QTY so that all three stock homes receive the same
            // column name.
            statement.prepare(new StringBuilder()
                                                .append("SELECT A.BOX_CODE, ").append(LOC_ID1)
                                                .append(" , B.BXI_ENABLED, ACT_BOX AS QTY ")
                                                .append("FROM (GMN_BOX  A ").append("LEFT OUTER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE))")
                                                .append("WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM")
                                                .toString());
            statement.setBigDecimal("UNIT_ID",UNIT_ID);
            statement.setString("GMN_NUM",GMN_NUM);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);
            BoxedStockHome stockHome = WaiterFactory.getWaiter(BoxedStockHome.class);
            // A false return is turned into an exception carrying the stock home's error text, which
            // stops the caller's work within the current transaction connection.
            if (!stockHome.moveLocation(WAREH_ID, "GMN", UNIT_ID, GMN_NUM,
                                                                    FSCL_DATE, recordSet, ERROR)) {
                throw new Exception((String)ERROR.value);
            }
        }
        else if (ACT_STK_FORM.equals(StockForm.ASSORTED)) {

            // For the assorted form the quantity is the actual box count of each assortment line, not a
            // piece count. The inner join drops lines whose product class is missing.
            statement.prepare(new StringBuilder()
                                                .append("SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, ")
                                                .append("A.EGN_STR, A.SAT_ID, A.UNIT_QTY, ")
                                                .append(LOC_ID1)
                                                .append(" , A.ACT_BOX AS QTY ")
                                                .append("FROM GMN_BXI A ")
                                                .append("INNER JOIN PROD_CLS B ON(A.PROD_CLS_ID = B.PROD_CLS_ID) ")
                                                .append("WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM")
                                                .toString());
            statement.setBigDecimal("UNIT_ID",UNIT_ID);
            statement.setString("GMN_NUM",GMN_NUM);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);
            AssortedStockHome stockHome = WaiterFactory.getWaiter(AssortedStockHome.class);
            if (!stockHome.moveLocation(WAREH_ID, "GMN", UNIT_ID, GMN_NUM,
                                                                    FSCL_DATE, recordSet, ERROR)) {
                throw new Exception((String)ERROR.value);
            }
        }
        else {

            // For the bulk form the quantity is ACT_QTY per product. The inner joins drop lines whose
            // product or product class row is missing.
            statement.prepare(new StringBuilder()
                                                .append("SELECT A.PROD_ID, C.STK_ADOPTED, ").append(LOC_ID1)
                                                .append(", A.ACT_QTY AS QTY ")
                                                .append("FROM ((GMN_DTL A ")
                                                .append("INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) ")
                                                .append("INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) ")
                                                .append("WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM ")
                                                .toString());
            statement.setBigDecimal("UNIT_ID",UNIT_ID);
            statement.setString("GMN_NUM",GMN_NUM);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);
            StockHome stockHome = WaiterFactory.getWaiter(StockHome.class);
            if (!stockHome.moveLocation(WAREH_ID, "GMN", UNIT_ID, GMN_NUM,
                                                                    FSCL_DATE, recordSet, ERROR)) {
                throw new Exception((String)ERROR.value);
            }
        }
    }

    public boolean resume(final Object msg,
            final VariantHolder<Object> resultHolder,
            final VariantHolder<String> errorHolder)
            throws RemoteException {
        try{

            // Process parameters
            BigDecimal unit_id = (BigDecimal)((Object[])msg)[0];
            String gmn_num = (String)((Object[])msg)[1];

            // verify status
            NamedStatement statement =
                    new NamedStatement(TxUnit.getConnection());
            // The conditional UPDATE is both the status check and the state change: it matches only a
            // suspended, uncancelled note, so zero rows means the note is not in a resumable state (or
            // does not exist), and concurrent resumes cannot both succeed.
            statement.prepare("UPDATE GMN SET SUSPENDED = :NEW_SUSPENDED "
                    + "WHERE UNIT_ID = :UNIT_ID AND GMN_NUM = :GMN_NUM "
                    + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unit_id);
            statement.setString("GMN_NUM", gmn_num);
            statement.setString("SUSPENDED", "T");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_SUSPENDED", "F");
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_RESUMED"), DataModel.getDefault().
                        getCaption("GMN"), gmn_num));
            }

            // get wareh_id
            String sql = "SELECT WAREH_ID FROM GMN "
                    + "WHERE UNIT_ID = :UNIT_ID AND GMN_NUM = :GMN_NUM";
            statement.prepare(sql);
            statement.setBigDecimal("UNIT_ID", unit_id);
            statement.setString("GMN_NUM", gmn_num);
            ResultSet rs = statement.executeQuery();
            // The row is expected to exist because the UPDATE above just matched it; next() is not
            // checked.
            rs.next();
            BigDecimal wareh_id = rs.getBigDecimal("WAREH_ID");
            statement.close();

            // authorize
            SysUserPaHome authorizer = WaiterFactory.getWaiter(
                    SysUserPaHome.class);
            // Authorization runs after the status UPDATE because it needs the warehouse id from the
            // note; a refusal throws and the catch block rolls the UPDATE back.
            if (!authorizer.validate(null, "GOODS_MOVING_NOTE_RESUME",
                    wareh_id, errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            // audit
            Object owner_code = WaiterFactory.getSession().getContext().
                    getTopic("OWNER_CODE");
            Object[] auditParams = new Object[] {owner_code, gmn_num};
            SysAuditHome auditor = WaiterFactory.getWaiter(
                    SysAuditHome.class);
            auditor.audit(unit_id, "GOODS_MOVING_NOTE_RESUME", auditParams);

            // With no result holder the caller wants only success; otherwise the updated note is
            // reloaded through the factory-obtained waiter.
            return resultHolder == null ? true :
                    WaiterFactory.getWaiter(
                    GoodsMovingNoteHome.class).get(msg, resultHolder, errorHolder);

        } catch(Exception ex){
            // Every failure, including authorization and state errors, is reported through errorHolder
            // and marks the transaction for rollback instead of propagating.
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }

    }

    public boolean abolish(Object msg, VariantHolder<Object> resultHolder,
            VariantHolder<String> errorHolder) throws RemoteException {
        try {

            // Process parameters
            BigDecimal unit_id = (BigDecimal)((Object[])msg)[0];
            String gmn_num = (String)((Object[])msg)[1];

            // verify status
            NamedStatement statement =
                    new NamedStatement(TxUnit.getConnection());
            // Abolishing is allowed only while progress is PG or CN and the note is neither suspended
            // nor cancelled; the UPDATE flips CANCELLED in the same statement, so a zero count rejects
            // every other state.
            statement.prepare("UPDATE GMN SET CANCELLED = :NEW_CANCELLED "
                    + "WHERE UNIT_ID = :UNIT_ID AND GMN_NUM = :GMN_NUM "
                    + "AND PROGRESS IN (:PROG_1, :PROG_2) "
                    + "AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            statement.setBigDecimal("UNIT_ID", unit_id);
            statement.setString("GMN_NUM", gmn_num);
            statement.setString("PROG_1", "PG");
            statement.setString("PROG_2", "CN");
            statement.setString("SUSPENDED", "F");
            statement.setString("CANCELLED", "F");
            statement.setString("NEW_CANCELLED", "T");
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_DOC_CAN_NOT_BE_ABOLISHED"), DataModel.getDefault().
                        getCaption("GMN"), gmn_num));
            }

            // get gma_num and wareh_id
            statement.prepare("SELECT GMA_NUM, WAREH_ID FROM GMN "
                    + "WHERE UNIT_ID = :UNIT_ID AND GMN_NUM = :GMN_NUM");
            statement.setBigDecimal("UNIT_ID", unit_id);
            statement.setString("GMN_NUM", gmn_num);
            ResultSet rs = statement.executeQuery();
            rs.next();
            String gma_num = rs.getString("GMA_NUM");
            BigDecimal wareh_id = rs.getBigDecimal("WAREH_ID");
            statement.close();

            // authorize
            SysUserPaHome authorizer = WaiterFactory.getWaiter(
                    SysUserPaHome.class);
            if (!authorizer.validate(null, "GOODS_MOVING_NOTE_ABOLISH",
                    wareh_id, errorHolder)) {
                throw new Exception(errorHolder.value);
            }

            // reuse
            if (gma_num != null) {
                // A note created from a moving application hands that application back for reuse; notes
                // with no GMA_NUM skip this step.
                Object[] reuseParams = new Object[] {unit_id, gma_num};
                // A failed reuse throws, so the whole abolish, including the CANCELLED flag set above, is
                // rolled back in the catch block.
                if (!WaiterFactory.getWaiter(
                        GoodsMovingApplicationHome.class).reuse(reuseParams, errorHolder)) {
                    throw new Exception(errorHolder.value);
                }
            }

            // audit
            Object owner_code = WaiterFactory.getSession().getContext().
                    getTopic("OWNER_CODE");
            Object[] auditParams = new Object[] {owner_code, gmn_num};
            SysAuditHome auditor = WaiterFactory.getWaiter(
                    SysAuditHome.class);
            auditor.audit(unit_id, "GOODS_MOVING_NOTE_ABOLISH", auditParams);

            return resultHolder == null ? true :
                    WaiterFactory.getWaiter(
                    GoodsMovingNoteHome.class).get(msg, resultHolder, errorHolder);


        } catch (Exception ex) {
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }


     }

    /**
     * LIMITS_TYPE "UP" releases goods; any other value, including a lower-limit type, allocates. A
     * missing LIMITS_TYPE causes a NullPointerException, which is reported as an error.
     */
    public boolean generateByLimits(BigDecimal unit_id,
                HashMap<String, Object> msgHashMap, VariantHolder<String> errorHolder)
                throws RemoteException{
        try {
            String limits_type = (String)msgHashMap.get("LIMITS_TYPE");
            if (limits_type.equals("UP")) {
                releaseGoodsMoving(unit_id, msgHashMap, errorHolder);
            }
            else {
                allocateGoodsMoving(unit_id, msgHashMap, errorHolder);
            }
            return true;
        }catch(Exception ex){
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Generation from an application requires the application's warehouse to have location
     * management enabled; inbound direction "I" allocates, every other direction releases.
     */
    public boolean generateByGma(BigDecimal unit_id, String user_lang,
            HashMap<String, Object> msgHashMap, VariantHolder<String> errorHolder)
            throws RemoteException{
        try {
            String gma_num = (String)msgHashMap.get("GMA_NUM");

            // Get mv_dir from table gma.
            NamedStatement statement =
                    new NamedStatement(TxUnit.getConnection());
            String sql = "SELECT A.MV_DIR,A.FROM_STK_FORM,A.TO_STK_FORM, " +
                                     "A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, "
                                     + "B.LOC_ADOPTED " +
                                     "FROM ((GMA A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) " +
                                     "INNER JOIN SYS_UNIT_OWNER C ON (B.WAREH_ID = C.UNIT_ID)) " +
                                     "WHERE A.UNIT_ID = :UNIT_ID " +
                                     "AND A.GMA_NUM = :GMA_NUM " +
                                     "AND C.OWNER_ID = :OWNER_ID";
            statement.prepare(sql);
            statement.setBigDecimal("UNIT_ID", unit_id);
            statement.setString("GMA_NUM", gma_num);
            // The owner id is bound to the same unit id, so the warehouse number comes from the owner
            // record of the calling unit.
            statement.setBigDecimal("OWNER_ID", unit_id);
            ResultSet rs = statement.executeQuery();
            // An unmatched application leaves the result set without a row, and reading from it fails;
            // that error surfaces through errorHolder.
            rs.next();
            String mv_dir = rs.getString("MV_DIR");
            boolean loc_adopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
            String wareh_num = rs.getString("WAREH_NUM");
            rs.close();

            // Location-based generation is meaningful only for warehouses that adopt locations, so
            // others are rejected before anything is written.
            if (!loc_adopted) {
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_OBJECT_MUST_ENABLE_ATTRIBUTE"), DataModel.getDefault().getCaption("WAREH"), wareh_num,
                        DataModel.getDefault().getCaption("WAREH.LOC_ADOPTED")));
            }

            if (mv_dir.equals("I")) {
                allocateGoodsMoving(unit_id, msgHashMap, errorHolder);
            } else {
                releaseGoodsMoving(unit_id, msgHashMap, errorHolder);
            }
            return true;
        }catch(Exception ex){
            ExceptionFormat.format(ex, errorHolder);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Registers pending location movements for a note: quantities leave the source locations ("CM")
     * and enter the target locations ("EP"). The stock form of the allocation decides which table
     * and which stock waiter are used.
     */
    private void registerLocations(Object msg) throws Exception {
        // Process parameters
        BigDecimal unit_id = (BigDecimal)((Object[])msg)[0];
        // The second element is the note number, used as GMN_NUM in every query below.
        String storage_num = (String)((Object[])msg)[1];

        NamedStatement statement = new NamedStatement(TxUnit.getConnection());
        String sql = "SELECT A.ALLOC_STK_FORM, B.WAREH_ID, "
                + "C.UNIT_NUM AS WAREH_NUM, B.LOC_ADOPTED "
                + "FROM ((GMN A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID)) "
                + "INNER JOIN SYS_UNIT_OWNER C ON (B.WAREH_ID = C.UNIT_ID)) "
                + "WHERE A.UNIT_ID = :UNIT_ID "
                + "AND A.GMN_NUM = :GMN_NUM "
                + "AND C.OWNER_ID = :OWNER_ID";
        statement.prepare(sql);
        statement.setBigDecimal("UNIT_ID", unit_id);
        statement.setString("GMN_NUM", storage_num);
        statement.setBigDecimal("OWNER_ID", unit_id);
        ResultSet rs = statement.executeQuery();
        rs.next();
        BigDecimal wareh_id = rs.getBigDecimal("WAREH_ID");
        String wareh_num = rs.getString("WAREH_NUM");
        String stkFormId = rs.getString("ALLOC_STK_FORM");
        boolean loc_adopted = BoolStr.getBoolean(rs.getString("LOC_ADOPTED"));
        rs.close();

        // Location registration is refused for warehouses without location management.
        if (!loc_adopted) {
            // 仓库%1啟用了库位管理时分配库位才有效
            throw new IllogicException(MessageFormat.format(DataModel.getDefault().getSentence(
                    "MSG_OBJECT_MUST_ENABLE_ATTRIBUTE"), DataModel.getDefault().getCaption("WAREH"), wareh_num,
                    DataModel.getDefault().getCaption("WAREH.LOC_ADOPTED")));
        }

        RecordSet fromRecordSet = new RecordSet();
        RecordSet toRecordSet = new RecordSet();
        // Shared by both registration calls; each failure throws immediately, so a stale message from
        // the first call is never read after a later success.
        VariantHolder errorHolder = new VariantHolder();

        // Boxed forms, both assorted and bulk, are tracked by box code, with quantity counted in
        // boxes.
        if(stkFormId.equals(StockForm.ASSORTED_BOXED)
             || stkFormId.equals(StockForm.BULK_BOXED)) {
            // The from and to queries differ only in which location column is aliased to LOC_ID, so both
            // record sets share one layout for the stock waiter.
            sql = "SELECT BOX_CODE, FROM_LOC_ID AS LOC_ID, ALLOC_BOX AS QTY "
                    + "FROM GMN_BOX "
                    + "WHERE UNIT_ID = :UNIT_ID AND GMN_NUM = :GMN_NUM";
            statement.prepare(sql);
            statement.setBigDecimal("UNIT_ID", unit_id);
            statement.setString("GMN_NUM", storage_num);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), fromRecordSet);

            sql = "SELECT BOX_CODE, TO_LOC_ID AS LOC_ID, ALLOC_BOX AS QTY "
                    + "FROM GMN_BOX "
                    + "WHERE UNIT_ID = :UNIT_ID AND GMN_NUM = :GMN_NUM";
            statement.prepare(sql);
            statement.setBigDecimal("UNIT_ID", unit_id);
            statement.setString("GMN_NUM", storage_num);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), toRecordSet);

            BoxedStockHome boxedStockHome = WaiterFactory.
                    getWaiter(BoxedStockHome.class);

            // The source side is registered before the target side; if the target registration fails,
            // the exception leaves the caller to roll back both.
            if (!boxedStockHome.registerLocationPending(wareh_id,
                    "CM", "GMN", unit_id, storage_num, fromRecordSet, false, errorHolder)) {
                throw new Exception((String) errorHolder.value);
            }

            if (!boxedStockHome.registerLocationPending(wareh_id,
                    "EP", "GMN", unit_id, storage_num, toRecordSet, false, errorHolder)) {
                throw new Exception((String) errorHolder.value);
            }

        } else if(stkFormId.equals(StockForm.ASSORTED)) {
            sql = "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, "
                    + "MIN(A.SAT_ID) AS SAT_ID, MIN(A.UNIT_QTY) AS UNIT_QTY, "
                    + "A.FROM_LOC_ID AS LOC_ID, SUM(A.ALLOC_BOX) AS QTY "
                    + "FROM GMN_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM "
                    + "GROUP BY A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, "
                    + "A.FROM_LOC_ID ";
            statement.prepare(sql);
            statement.setBigDecimal("UNIT_ID", unit_id);
            statement.setString("GMN_NUM", storage_num);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), fromRecordSet);

            sql = "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, "
                    + "MIN(A.SAT_ID) AS SAT_ID, MIN(A.UNIT_QTY) AS UNIT_QTY, "
                    + "A.TO_LOC_ID AS LOC_ID, SUM(A.ALLOC_BOX) AS QTY "
                    + "FROM GMN_BXI A INNER JOIN PROD_CLS B ON"
                    + "(A.PROD_CLS_ID = B.PROD_CLS_ID) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM "
                    + "GROUP BY A.PROD_CLS_ID, B.STK_ADOPTED, A.COLOR_ID, A.EDITION, A.EGN_STR, "
                    + "A.TO_LOC_ID";
            statement.prepare(sql);
            statement.setBigDecimal("UNIT_ID", unit_id);
            statement.setString("GMN_NUM", storage_num);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), toRecordSet);

            AssortedStockHome assortedStockHome = WaiterFactory.
                    getWaiter(AssortedStockHome.class);

            if(!assortedStockHome.registerLocationPending(wareh_id,
                    "CM", "GMN", unit_id, storage_num, fromRecordSet, false, errorHolder)){
                throw new Exception((String) errorHolder.value);
            }

            if(!assortedStockHome.registerLocationPending(wareh_id,
                    "EP", "GMN", unit_id, storage_num, toRecordSet, false, errorHolder)){
                throw new Exception((String) errorHolder.value);
            }

        } else {
            // Every other stock form is handled per product and location, summing allocated quantities,
            // so several detail lines for one product at one location become a single row.
            sql = "SELECT A.PROD_ID, C.STK_ADOPTED, A.FROM_LOC_ID AS LOC_ID, SUM(A.ALLOC_QTY) AS QTY "
                    + "FROM ((GMN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                    + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM "
                    + "GROUP BY A.PROD_ID, C.STK_ADOPTED, A.FROM_LOC_ID";
            statement.prepare(sql);
            statement.setBigDecimal("UNIT_ID", unit_id);
            statement.setString("GMN_NUM", storage_num);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), fromRecordSet);

            sql = "SELECT A.PROD_ID, C.STK_ADOPTED, A.TO_LOC_ID AS LOC_ID, SUM(A.ALLOC_QTY) AS QTY "
                    + "FROM ((GMN_DTL A INNER JOIN PRODUCT B ON(A.PROD_ID = B.PROD_ID)) "
                    + "INNER JOIN PROD_CLS C ON(B.PROD_CLS_ID = C.PROD_CLS_ID)) "
                    + "WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM "
                    + "GROUP BY A.PROD_ID, C.STK_ADOPTED, A.TO_LOC_ID";
            statement.prepare(sql);
            statement.setBigDecimal("UNIT_ID", unit_id);
            statement.setString("GMN_NUM", storage_num);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), toRecordSet);

            // A false from any stock waiter carries its message in errorHolder, which is rethrown so the
            // caller's rollback covers all registrations made so far.
            StockHome stockHome = WaiterFactory.
                    getWaiter(StockHome.class);

            if(!stockHome.registerLocationPending(wareh_id, "CM",
                    "GMN", unit_id, storage_num, fromRecordSet, false, errorHolder)){
                throw new Exception((String) errorHolder.value);
            }

            if(!stockHome.registerLocationPending(wareh_id, "EP",
                    "GMN", unit_id, storage_num, toRecordSet, false, errorHolder)){
                throw new Exception((String) errorHolder.value);
            }

        }

    }

    /* (non-Javadoc)
 * @see com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingNoteHome#confirm(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
 */
public boolean confirm(Object params, VariantHolder<Object> result,
        VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) params)[0];
            String gmnNum = (String) ( (Object[]) params)[1];

            DataModel dataModel = DataModel.getDefault();

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // The conditional update doubles as the state check: only a note in progress PG, not
            // suspended and not cancelled moves to CN, so a concurrent or repeated confirm updates zero
            // rows and fails.
            stmt.prepare(
                "UPDATE GMN"
                + " SET PROGRESS = :NEW_PROGRESS"
                + " WHERE UNIT_ID = :UNIT_ID"
                + " AND GMN_NUM = :GMN_NUM"
                + " AND PROGRESS = :PROGRESS"
                + " AND SUSPENDED = :SUSPENDED"
                + " AND CANCELLED = :CANCELLED"
            );

            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GMN_NUM", gmnNum);
            stmt.setString("PROGRESS", "PG");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "CN");

            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(
                    MessageFormat.format(
                        dataModel.getSentence("MSG_DOC_CAN_NOT_BE_CONFIRMED"),
                        dataModel.getCaption("GMN"),
                        gmnNum
                    )
                );
            }

            //Gets stock form
            stmt.prepare(
                "SELECT WAREH_ID, ACT_STK_FORM FROM GMN"
                + " WHERE UNIT_ID = :UNIT_ID"
                + " AND GMN_NUM = :GMN_NUM"
            );

            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GMN_NUM", gmnNum);

            ResultSet rs = stmt.executeQuery();

            // The row is assumed present because the update above just matched it inside the same
            // transaction.
            rs.next();

            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");

            String actStkForm = rs.getString("ACT_STK_FORM");

            // Box items are checked against details only for the assorted and assorted-boxed stock
            // forms.
            boolean isAssorted = (StockForm.ASSORTED.equals(actStkForm)
                    || StockForm.ASSORTED_BOXED.equals(actStkForm));

            stmt.close();

            //Checks user permission of warehouse
            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
                    SysUserPaHome.class);

            // Permission is checked after the progress update; a refusal throws and the catch block
            // marks the transaction for rollback, undoing the update.
            if (!sysUserPa.validate(null, "GOODS_MOVING_NOTE_CONFIRM", warehId,
                    message)) {
                throw new Exception(message.value);
            }

            //Checks if any product belongs to the global edition
            SysParameterHome sysParameter =
                WaiterFactory.getWaiter(SysParameterHome.class);

            String productGlobalEdition = sysParameter.getValue(
                    "PRODUCT_GLOBAL_EDITION");

            // An empty PRODUCT_GLOBAL_EDITION turns the check off; otherwise any detail line whose
            // product has that edition blocks confirmation.
            if (productGlobalEdition.length() > 0) {
                stmt.prepare(
                    "SELECT COUNT(*) AS CNT FROM GMN_DTL A"
                    + " INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)"
                    + " WHERE A.UNIT_ID = :UNIT_ID"
                    + " AND A.GMN_NUM = :GMN_NUM"
                    + " AND B.EDITION = :EDITION"
                );

                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("GMN_NUM", gmnNum);
                stmt.setString("EDITION", productGlobalEdition);

                rs = stmt.executeQuery();

                if (rs.next() && rs.getInt("CNT") > 0) {
                    throw new Exception(
                        MessageFormat.format(
                            dataModel.getSentence("MSG_DOC_IS_NOT_GLOBAL_EDITION_ENABLED"),
                            dataModel.getCaption("GMN"),
                            gmnNum
                        )
                    );
                }
            }

            //Parses parameters for "clear zero detail lines when confirmed"
            boolean clearZeroDetailsOK = BoolStr.getBoolean(new PatternedCodeTable(
                    sysParameter.getValue("DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED")).
                get(new String[] {
                    "GMN"
            }, null));

            //Parses parameters for "empty detail check when confirmed"
            boolean emptyDetailsCheckOK = BoolStr.getBoolean(new PatternedCodeTable(
                    sysParameter.getValue("DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED")).
                get(new String[] {
                    "GMN"
            }, null));

            //Clears zero detail lines when confirmed
            if (clearZeroDetailsOK) {
                // Zero-quantity detail lines and zero-box box items are deleted before the empty check, so
                // a note holding only zero lines counts as empty when both options are on.
                stmt.prepare(
                    "DELETE FROM GMN_DTL"
                    + " WHERE UNIT_ID = :UNIT_ID"
                    + " AND GMN_NUM = :GMN_NUM"
                    + " AND ACT_QTY = 0"
                );

                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("GMN_NUM", gmnNum);

                stmt.executeUpdate();

                stmt.prepare(
                    "DELETE FROM GMN_BXI"
                    + " WHERE UNIT_ID = :UNIT_ID"
                    + " AND GMN_NUM = :GMN_NUM"
                    + " AND ACT_BOX = 0"
                );

                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("GMN_NUM", gmnNum);

                stmt.executeUpdate();
            }

            //Checks empty details when confirmed and reports to client 
            if (emptyDetailsCheckOK) {
                stmt.prepare(
                    "SELECT COUNT(*) AS CNT FROM GMN_DTL"
                    + " WHERE UNIT_ID = :UNIT_ID"
                    + " AND GMN_NUM = :GMN_NUM"
                );

                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("GMN_NUM", gmnNum);

                rs = stmt.executeQuery();

                // No row or a count of zero both mean the note has no detail lines.
                if (!rs.next() || rs.getInt("CNT") == 0) {
                    message.value = MessageFormat.format(
                            dataModel.getSentence("MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
                            dataModel.getCaption("GMN"),
                            gmnNum
                        );

                    throw new Exception(message.value);
                }

                rs.close();
            }

            //Checks box items against details for assorted stock forms
            if (isAssorted) {
                // Box items and detail lines are matched per from/to location pair, comparing ACT_BOX with
                // ACT_QTY for this note.
                DocumentChecker.checkBxiAgainstDetail(
                    TxUnit.getConnection(),
                    "GMN_BXI",
                    "GMN_DTL",
                    new String[] {
                    "UNIT_ID", "GMN_NUM"
                }, new Object[] {
                    unitId, gmnNum
                }, new String[] {
                    "FROM_LOC_ID", "TO_LOC_ID"
                }, new String[] {
                    "ACT_BOX"
                }, new String[] {
                    "ACT_QTY"
                });
            }

            // Re-reads the note through the registered GoodsMovingNoteHome waiter so the client gets the
            // row as confirmed; a null result skips the reload and returns true.
            return result
                    == null ? true : WaiterFactory.getWaiter(
                    GoodsMovingNoteHome.class).
                    get(params, result, message);
        }
        catch (Exception e) {
            // Every failure, including permission and state errors, is reported through message and
            // returns false rather than throwing; setRollback discards all changes made so far in this
            // call.
            ExceptionFormat.format(e, message);

            TxUnit.setRollback();

            return false;
        }
    }

    /* (non-Javadoc)
 * @see com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingNoteHome#redo(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
 */
public boolean redo(Object params, VariantHolder<Object> result,
        VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) params)[0];
            String gmnNum = (String) ( (Object[]) params)[1];

            DataModel dataModel = DataModel.getDefault();

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // Redo is the inverse of confirm: only a CN note that is neither suspended nor cancelled
            // goes back to PG.
            stmt.prepare(
                "UPDATE GMN"
                + " SET PROGRESS = :NEW_PROGRESS"
                + " WHERE UNIT_ID = :UNIT_ID"
                + " AND GMN_NUM = :GMN_NUM"
                + " AND PROGRESS = :PROGRESS"
                + " AND SUSPENDED = :SUSPENDED"
                + " AND CANCELLED = :CANCELLED"
            );

            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GMN_NUM", gmnNum);
            stmt.setString("PROGRESS", "CN");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "PG");

            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(
                    MessageFormat.format(
                        dataModel.getSentence("MSG_DOC_CAN_NOT_BE_REDONE"),
                        dataModel.getCaption("GMN"),
                        gmnNum
                    )
                );
            }

            //Gets warehouse id
            stmt.prepare(
                "SELECT WAREH_ID FROM GMN"
                + " WHERE UNIT_ID = :UNIT_ID"
                + " AND GMN_NUM = :GMN_NUM"
            );

            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GMN_NUM", gmnNum);

            ResultSet rs = stmt.executeQuery();

            rs.next();

            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");

            stmt.close();

            //Checks user permission of warehouse
            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
                    SysUserPaHome.class);

            if (!sysUserPa.validate(null, "GOODS_MOVING_NOTE_REDO", warehId,
                    message)) {
                throw new Exception(message.value);
            }

            // Returns the refreshed note as in confirm, or true when result is null.
            return result
                    == null ? true : WaiterFactory.getWaiter(
                    GoodsMovingNoteHome.class).
                    get(params, result, message);
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);

            TxUnit.setRollback();

            return false;
        }
    }

    /* (non-Javadoc)
 * @see com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingNoteHome#execute(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
 */
public boolean execute(Object params, VariantHolder<Object> result,
        VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) params)[0];
            String gmnNum = (String) ( (Object[]) params)[1];

            SysInformationHome sysInformation = WaiterFactory.
                getWaiter(SysInformationHome.class);

            // The execution time comes from the system information waiter, not the local clock, so
            // EXEC_TIME follows the server's time.
            Date now = sysInformation.now();

            DataModel dataModel = DataModel.getDefault();

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            //Gets warehouse id
            stmt.prepare(
                "SELECT WAREH_ID FROM GMN"
                + " WHERE UNIT_ID = :UNIT_ID"
                + " AND GMN_NUM = :GMN_NUM"
            );

            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GMN_NUM", gmnNum);

            ResultSet rs = stmt.executeQuery();

            rs.next();

            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");

            rs.close();

            //Checks user permission of warehouse
            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
                    SysUserPaHome.class);

            // For execute the permission check runs before any update, so a refused user changes
            // nothing.
            if (!sysUserPa.validate(null, "GOODS_MOVING_NOTE_EXECUTE", warehId,
                    message)) {
                throw new Exception(message.value);
            }

            // Only a confirmed CN note can be executed; it becomes EX, effective T, and records the
            // executing user and time.
            stmt.prepare(
                "UPDATE GMN"
                + " SET PROGRESS = :NEW_PROGRESS"
                + ",EFFECTIVE = :NEW_EFFECTIVE"
                + ", EXTR_ID = :EXTR_ID"
                + ", EXEC_TIME = :EXEC_TIME"
                + " WHERE UNIT_ID = :UNIT_ID"
                + " AND GMN_NUM = :GMN_NUM"
                + " AND PROGRESS = :PROGRESS"
                + " AND SUSPENDED = :SUSPENDED"
                + " AND CANCELLED = :CANCELLED"
            );

            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GMN_NUM", gmnNum);
            stmt.setString("PROGRESS", "CN");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "EX");
            stmt.setString("NEW_EFFECTIVE", "T");
            // The executor id is the USER_ID topic of the current session context.
            stmt.setBigDecimal("EXTR_ID",
                                        (BigDecimal) (WaiterFactory.
                                                                                        getSession().getContext().getTopic(
                                "USER_ID")));
            stmt.setTimestamp("EXEC_TIME", new Timestamp(now.getTime()));

            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(
                    MessageFormat.format(
                        dataModel.getSentence("MSG_DOC_CAN_NOT_BE_EXECUTED"),
                        dataModel.getCaption("GMN"),
                        gmnNum
                    )
                );
            }

            // Pending locations are deregistered before locations are moved; reverseExecute registers
            // them again and moves with the reverse flag, so the two steps must stay mirrored.
            deregisterPendingLocations(params);

            moveLocations(params, false);

            // Runs any hooks registered under this class name plus ".execute", inside the same
            // transaction, after the locations have moved.
            WedgeManager.run(GoodsMovingNoteWaiter.class.getName() + ".execute",
                params);

            stmt.close();

            //Audits record execution
            Object[] auditData = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                    gmnNum
            };

            WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
                "GOODS_MOVING_NOTE_EXECUTE", auditData);

            // Returns the refreshed note, or true when result is null.
            return result
                    == null ? true : WaiterFactory.getWaiter(
                    GoodsMovingNoteHome.class).
                    get(params, result, message);
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);

            TxUnit.setRollback();

            return false;
        }
    }

    /* (non-Javadoc)
 * @see com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingNoteHome#reverseExecute(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
 */
public boolean reverseExecute(Object params, VariantHolder<Object> result,
        VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) params)[0];
            String gmnNum = (String) ( (Object[]) params)[1];

            DataModel dataModel = DataModel.getDefault();

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            //Gets warehouse id
            stmt.prepare(
                "SELECT WAREH_ID FROM GMN"
                + " WHERE UNIT_ID = :UNIT_ID"
                + " AND GMN_NUM = :GMN_NUM"
            );

            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GMN_NUM", gmnNum);

            ResultSet rs = stmt.executeQuery();

            rs.next();

            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");

            rs.close();

            //Checks user permission of warehouse
            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
                    SysUserPaHome.class);

            if (!sysUserPa.validate(null, "GOODS_MOVING_NOTE_REVERSE_EXECUTE",
                    warehId, message)) {
                throw new Exception(message.value);
            }

            // Reverse execution puts an EX note back to CN, clears effectiveness and the executor and
            // time fields set by execute.
            stmt.prepare(
                "UPDATE GMN"
                + " SET PROGRESS = :NEW_PROGRESS, EFFECTIVE = :NEW_EFFECTIVE, EXTR_ID = NULL, EXEC_TIME = NULL"
                + " WHERE UNIT_ID = :UNIT_ID"
                + " AND GMN_NUM = :GMN_NUM"
                + " AND PROGRESS = :PROGRESS"
                + " AND SUSPENDED = :SUSPENDED"
                + " AND CANCELLED = :CANCELLED"
            );

            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GMN_NUM", gmnNum);
            stmt.setString("PROGRESS", "EX");
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_PROGRESS", "CN");
            stmt.setString("NEW_EFFECTIVE", "F");
            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(
                    MessageFormat.format(
                        dataModel.getSentence("MSG_DOC_CAN_NOT_BE_UNEXECUTED"),
                        dataModel.getCaption("GMN"),
                        gmnNum
                    )
                );
            }

            // Re-registers the pending locations and moves them back, undoing the deregister and move
            // done in execute.
            registerLocations(params);

            moveLocations(params, true);

            return result
                    == null ? true : WaiterFactory.getWaiter(
                    GoodsMovingNoteHome.class).
                    get(params, result, message);
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);

            TxUnit.setRollback();

            return false;
        }
    }

    /* (non-Javadoc)
 * @see com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingNoteHome#suspend(java.lang.Object, com.jalratro.econnect.dataformat.VariantHolder, com.jalratro.econnect.dataformat.VariantHolder)
 */
public boolean suspend(Object params, VariantHolder<Object> result,
        VariantHolder<String> message) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) params)[0];
            String gmnNum = (String) ( (Object[]) params)[1];

            DataModel dataModel = DataModel.getDefault();

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // Suspension only needs the note not already suspended and not cancelled; progress is not
            // checked, so a note in any progress state can be suspended.
            stmt.prepare(
                "UPDATE GMN"
                + " SET SUSPENDED = :NEW_SUSPENDED"
                + " WHERE UNIT_ID = :UNIT_ID"
                + " AND GMN_NUM = :GMN_NUM"
                + " AND SUSPENDED = :SUSPENDED"
                + " AND CANCELLED = :CANCELLED"
            );

            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GMN_NUM", gmnNum);
            stmt.setString("SUSPENDED", "F");
            stmt.setString("CANCELLED", "F");
            stmt.setString("NEW_SUSPENDED", "T");

            if (stmt.executeUpdate() == 0) {
                throw new IllogicException(
                    MessageFormat.format(
                        dataModel.getSentence("MSG_DOC_CAN_NOT_BE_SUSPENDED"),
                        dataModel.getCaption("GMN"),
                        gmnNum
                    )
                );
            }

            //Gets GMA number and warehouse id
            stmt.prepare(
                "SELECT GMA_NUM, WAREH_ID FROM GMN"
                + " WHERE UNIT_ID = :UNIT_ID"
                + " AND GMN_NUM = :GMN_NUM"
            );

            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GMN_NUM", gmnNum);

            ResultSet rs = stmt.executeQuery();

            rs.next();

            String gmaNum = rs.getString("GMA_NUM");

            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");

            stmt.close();

            //Checks user permission of warehouse
            SysUserPaHome sysUserPa = WaiterFactory.getWaiter(
                    SysUserPaHome.class);

            if (!sysUserPa.validate(null, "GOODS_MOVING_NOTE_SUSPEND", warehId,
                    message)) {
                throw new Exception(message.value);
            }

            //Closes the GMA referenced by the suspended GMN
            if (gmaNum != null) {
                Object[] closeGmaParam = new Object[] {
                        unitId, gmaNum
                };

                if (!WaiterFactory.getWaiter(
                        GoodsMovingApplicationHome.class).close(closeGmaParam, message)) {
                    throw new Exception(message.value);
                }
            }

            //Audits record suspension
            Object[] auditData = new Object[] {
                    WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
                    gmnNum
            };

            WaiterFactory.getWaiter(SysAuditHome.class).audit(unitId,
                "GOODS_MOVING_NOTE_SUSPEND", auditData);

            // Returns the refreshed note, or true when result is null.
            return result
                    == null ? true : WaiterFactory.getWaiter(
                    GoodsMovingNoteHome.class).
                    get(params, result, message);
        }
        catch (Exception e) {
            ExceptionFormat.format(e, message);

            TxUnit.setRollback();

            return false;
        }
    }

    public boolean add(Object keys, Object diffsets, VariantHolder<Object> keys_ret,
                       VariantHolder<Object> retsets, VariantHolder<String> message) throws RemoteException {
        try {
            DeltaRecordSet header = ((DeltaRecordSet[])diffsets)[0];
            DeltaRecordSet items = ((DeltaRecordSet[])diffsets)[1];
            DeltaRecordSet eigen = ((DeltaRecordSet[])diffsets)[2];
            DeltaRecordSet box = ((DeltaRecordSet[])diffsets)[3];

            // Add accepts exactly one header record, in state 1. Modify requires state 2, and
            // anything else is rejected before any database work.
            if (header.recordCount() != 1 ||
                header.getState(0) != 1)
                throw new IllegalArgumentException();

            BigDecimal warehId = header.getNewRecord(0).
                getField("WAREH_ID").getNumber();

            // The warehouse permission is checked before a note number is fetched. A refused add
            // therefore never draws from the numbering sequence.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "GOODS_MOVING_NOTE_ADD", warehId,
                         message))
                throw new Exception(message.value);

            BigDecimal unitId =
                (BigDecimal) WaiterFactory.getSession().getContext().
                getTopic("OWNER_ID");
            String gmnNum = null;
            // A note number at index 1 of the supplied keys takes precedence. Otherwise the next
            // GMN_NUM number for the owner unit is fetched.
            if (keys != null && ( (Object[]) keys)[1] != null)
                gmnNum = (String) ( (Object[]) keys)[1];
            else
                gmnNum = (String) WaiterFactory.getWaiter(SysRefNumberHome.class).
                    fetch("GMN_NUM", unitId, 1);
            keys_ret.value = new Object[] {
                unitId, gmnNum};

            java.util.Date now = WaiterFactory.getWaiter(
                SysInformationHome.class).now();
            if (header.getNewRecord(0).getField("DOC_DATE").isNull())
                header.getNewRecord(0).getField("DOC_DATE").setDate(now);
            // The totals start at zero. They are replaced from the detail aggregates only when
            // detail rows are present, so a note with no details keeps zero totals.
            header.getNewRecord(0).getField("TTL_ALLOC_QTY").setNumber(BigDecimal.
                ZERO);
            header.getNewRecord(0).getField("TTL_ACT_QTY").setNumber(BigDecimal.ZERO);
            header.getNewRecord(0).getField("TTL_ALLOC_BOX").setNumber(BigDecimal.ZERO);
            header.getNewRecord(0).getField("TTL_ACT_BOX").setNumber(BigDecimal.ZERO);
            header.getNewRecord(0).getField("OPR_ID").setNumber(
                (BigDecimal) WaiterFactory.getSession().getContext().
                getTopic("USER_ID"));
            header.getNewRecord(0).getField("OPR_NUM").setString(
                (String) WaiterFactory.getSession().getContext().
                getTopic("USER_NUMBER"));
            header.getNewRecord(0).getField("OPR_NAME").setString(
                (String) WaiterFactory.getSession().getContext().
                getTopic("USER_NAME"));
            header.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            header.getNewRecord(0).getField("EFFECTIVE").setString("F");
            header.getNewRecord(0).getField("PROGRESS").setString(
                "PG");
            header.getNewRecord(0).getField("SUSPENDED").setString("F");
            header.getNewRecord(0).getField("CANCELLED").setString("F");

            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "GMN";
            rh.option = 1;
            HashMap foreignKeyValues = new HashMap();
            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("GMN_NUM", gmnNum);
            rh.foreignKeyValues = foreignKeyValues;
            rh.omitFields = new String[] {
                "EXTR_ID", "EXEC_TIME"};
            // The header is saved first so that the detail, eigen and box rows saved next fall
            // under the key given in foreignKeyValues.
            rh.save(header);

            if (items.recordCount() > 0) {
                rh.table = "GMN_DTL";
                rh.save(items);
                // The sums of ALLOC_QTY and ACT_QTY over the saved detail rows are written into
                // the GMN totals. For example, detail quantities of 3 and 5 give a total of 8. The
                // same values are copied into the header that is returned.
                Object[] aggregates = rh.aggregate(new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(0,
                                                "ALLOC_QTY", "TTL_ALLOC_QTY"),
                    new ResolveHelper.Aggregate(0,
                                                "ACT_QTY", "TTL_ACT_QTY")},
                                           "GMN");
                if (header.recordCount() == 1) {
                    header.getNewRecord(0).getField("TTL_ALLOC_QTY").setNumber(
                        (BigDecimal) aggregates[0]);
                    header.getNewRecord(0).getField("TTL_ACT_QTY").setNumber(
                        (BigDecimal) aggregates[1]);
                }
            }

            if (eigen.recordCount() > 0) {
                rh.table = "GMN_BXI";
                // This listener applies only while GMN_BXI is saved. It is reset to null so that
                // the GMN_BOX save runs without it.
                rh.listener = WaiterFactory.getWaiter(EigenStringHome.class)
                    .getResolveListener();
                rh.save(eigen);
                rh.listener = null;
                // The box totals are aggregated from the eigen rows, not from the GMN_BOX rows.
                Object[] aggregates = rh.aggregate(new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(0,
                                                "ALLOC_BOX", "TTL_ALLOC_BOX"),
                    new ResolveHelper.Aggregate(0,
                                                "ACT_BOX", "TTL_ACT_BOX")},
                                           "GMN");
                if (header.recordCount() == 1) {
                    header.getNewRecord(0).getField("TTL_ALLOC_BOX").setNumber(
                        (BigDecimal) aggregates[0]);
                    header.getNewRecord(0).getField("TTL_ACT_BOX").setNumber(
                        (BigDecimal) aggregates[1]);
                }
            }

            if (box.recordCount() > 0) {
                rh.table = "GMN_BOX";
                rh.save(box);
            }

            // Locations are registered only after the note and all its rows are saved.
            registerLocations(new Object[] {
                              unitId, gmnNum});

            String gmaNum = header.getNewRecord(0).
                getField("GMA_NUM").getString();
            if (gmaNum != null && gmaNum.length() > 0) {
                Object[] gma_keys = {
                    unitId, gmaNum};
                // A linked application is closed in the same transaction. If closing fails, the
                // whole add is rolled back.
                if (!WaiterFactory.getWaiter(GoodsMovingApplicationHome.class).
                    close(gma_keys, message))
                    throw new Exception(message.value);
            }

            // In add, the saved record sets are returned only when the caller passes a holder.
            if (retsets != null) {
                DeltaRecordSet[] rets = new DeltaRecordSet[4];
                rets[0] = new DeltaRecordSet();
                rets[1] = new DeltaRecordSet();
                rets[2] = new DeltaRecordSet();
                rets[3] = new DeltaRecordSet();
                com.jalratro.econnect.dataformat.RecordSetHelper.
                    saveToDeltaRecordSet(header, rets[0]);
                com.jalratro.econnect.dataformat.RecordSetHelper.
                    saveToDeltaRecordSet(items, rets[1]);
                com.jalratro.econnect.dataformat.RecordSetHelper.
                    saveToDeltaRecordSet(eigen, rets[2]);
                com.jalratro.econnect.dataformat.RecordSetHelper.
                    saveToDeltaRecordSet(box, rets[3]);
                retsets.value = rets;
            }

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean modify(Object keys, Object diffsets, VariantHolder<Object> keys_ret,
                          VariantHolder<Object> retsets, VariantHolder<String> message) throws RemoteException {
        try {
            DeltaRecordSet header = ((DeltaRecordSet[])diffsets)[0];
            DeltaRecordSet items = ((DeltaRecordSet[])diffsets)[1];
            DeltaRecordSet eigen = ((DeltaRecordSet[])diffsets)[2];
            DeltaRecordSet box = ((DeltaRecordSet[])diffsets)[3];

            if (header.recordCount() != 1 ||
                header.getState(0) != 2)
                throw new IllegalArgumentException();

            BigDecimal warehId = header.getNewRecord(0).
                getField("WAREH_ID").getNumber();
            SysUserPaHome sysUserPaHome = WaiterFactory.getWaiter(
                SysUserPaHome.class);
            BigDecimal oldWarehId = header.getOldRecord(0).
                getField("WAREH_ID").getNumber();
            if (!sysUserPaHome.validate(null, "GOODS_MOVING_NOTE_MODIFY",
                                        warehId, message))
                throw new Exception(message.value);
            // Moving a note to another warehouse needs modify permission on both the new and the
            // old warehouse. When the warehouse is unchanged, one check suffices.
            if (!warehId.equals(oldWarehId)) {
                if (!sysUserPaHome.validate(null,
                                            "GOODS_MOVING_NOTE_MODIFY", oldWarehId,
                                            message))
                    throw new Exception(message.value);
            }

            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();

            // A null keys_ret means the key is unchanged, so the incoming keys are used as is.
            // Otherwise keys holds the old key and keys_ret the new one. The note is re-keyed only
            // when unit or number actually differ.
            if (keys_ret.value == null)
                keys_ret.value = keys;
            else {
                BigDecimal oldUnitId = (BigDecimal) ( (Object[]) keys_ret.
                    value)[0];
                String oldGmnNum = (String) ( (Object[]) keys_ret.value)[1];

                if (!
                    ( ( (BigDecimal) ( (Object[]) keys)[0])
                     .compareTo(oldUnitId) == 0 &&
                     ( (String) ( (Object[]) keys)[1]).equals(oldGmnNum))) {
                    rh.table = "GMN";
                    // The rename cascades to all three child tables. The list is cleared right
                    // after, so the later saves through the same helper do not cascade.
                    rh.childTables = new String[] {
                        "GMN_DTL", "GMN_BXI", "GMN_BOX"};
                    rh.changeKey(keys, keys_ret.value);
                    rh.childTables = null;
                }
            }

            BigDecimal unitId = (BigDecimal) ( (Object[]) keys_ret.value)[0];
            String gmnNum = (String) ( (Object[]) keys_ret.value)[1];

            // The ownership check uses the key after any rename. A note can therefore not be moved
            // into, or edited within, another owner unit.
            if (!WaiterFactory.getSession().getContext().getTopic(
                "OWNER_ID").equals(unitId))
                throw new IllegalArgumentException();

            NamedStatement nst = new NamedStatement(TxUnit.getConnection());
            // This no-op UPDATE serves as a state check and a row lock together. It matches only a
            // note that is still PG, not suspended and not cancelled; any count other than 1 means
            // the note is missing or past that state. The locked row stays held until the
            // transaction ends, so nothing else can change it mid-modify.
            nst.prepare("UPDATE GMN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND GMN_NUM = :GMN_NUM AND PROGRESS = :PROGRESS AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            nst.setBigDecimal("UNIT_ID", unitId);
            nst.setString("GMN_NUM", gmnNum);
            nst.setString("PROGRESS", "PG");
            nst.setString("SUSPENDED", "F");
            nst.setString("CANCELLED", "F");
            if (nst.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                    getSentence("MSG_DOC_CAN_NOT_BE_MODIFIED"),
                    DataModel.getDefault().getCaption("GMN"),
                    gmnNum));

            java.util.Date now = WaiterFactory.getWaiter(
                SysInformationHome.class).now();
            if (header.getNewRecord(0).getField("DOC_DATE").isNull())
                header.getNewRecord(0).getField("DOC_DATE").setDate(now);
            header.getNewRecord(0).getField("OPR_ID").setNumber(
                (BigDecimal) WaiterFactory.getSession().getContext().
                getTopic("USER_ID"));
            header.getNewRecord(0).getField("OPR_NUM").setString(
                (String) WaiterFactory.getSession().getContext().
                getTopic("USER_NUMBER"));
            header.getNewRecord(0).getField("OPR_NAME").setString(
                (String) WaiterFactory.getSession().getContext().
                getTopic("USER_NAME"));
            header.getNewRecord(0).getField("OP_TIME").setTimestamp(now);
            header.getNewRecord(0).getField("EFFECTIVE").setString("F");
            header.getNewRecord(0).getField("PROGRESS").setString(
                "PG");
            header.getNewRecord(0).getField("SUSPENDED").setString("F");
            header.getNewRecord(0).getField("CANCELLED").setString("F");

            rh.table = "GMN";
            rh.option = 1;
            HashMap foreignKeyValues = new HashMap();
            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("GMN_NUM", gmnNum);
            rh.foreignKeyValues = foreignKeyValues;
            // Modify leaves the status fields out of the saved columns. The values set on them
            // above reach only the returned header and never the stored note.
            rh.omitFields = new String[] {
                "EXTR_ID", "EXEC_TIME", "EFFECTIVE",
                "PROGRESS", "SUSPENDED", "CANCELLED"};
            rh.save(header);

            if (items.recordCount() > 0) {
                rh.table = "GMN_DTL";
                rh.save(items);
                Object[] aggregates = rh.aggregate(new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(0,
                                                "ALLOC_QTY", "TTL_ALLOC_QTY"),
                    new ResolveHelper.Aggregate(0,
                                                "ACT_QTY", "TTL_ACT_QTY")},
                                           "GMN");
                if (header.recordCount() == 1) {
                    header.getNewRecord(0).getField("TTL_ALLOC_QTY").setNumber(
                        (BigDecimal) aggregates[0]);
                    header.getNewRecord(0).getField("TTL_ACT_QTY").setNumber(
                        (BigDecimal) aggregates[1]);
                }
            }
            if (eigen.recordCount() > 0) {
                rh.table = "GMN_BXI";
                rh.listener = WaiterFactory.getWaiter(EigenStringHome.class)
                    .getResolveListener();
                rh.save(eigen);
                rh.listener = null;
                Object[] aggregates = rh.aggregate(new ResolveHelper.Aggregate[] {
                    new ResolveHelper.Aggregate(0,
                                                "ALLOC_BOX", "TTL_ALLOC_BOX"),
                    new ResolveHelper.Aggregate(0,
                                                "ACT_BOX", "TTL_ACT_BOX")},
                                           "GMN");
                if (header.recordCount() == 1) {
                    header.getNewRecord(0).getField("TTL_ALLOC_BOX").setNumber(
                        (BigDecimal) aggregates[0]);
                    header.getNewRecord(0).getField("TTL_ACT_BOX").setNumber(
                        (BigDecimal) aggregates[1]);
                }
            }

            if (box.recordCount() > 0) {
                rh.table = "GMN_BOX";
                rh.save(box);
            }

            DeltaRecordSet[] rets = new DeltaRecordSet[6];
            rets[0] = new DeltaRecordSet();
            rets[1] = new DeltaRecordSet();
            rets[2] = new DeltaRecordSet();
            rets[3] = new DeltaRecordSet();
            rets[4] = new DeltaRecordSet();
            rets[5] = new DeltaRecordSet();

            com.jalratro.econnect.dataformat.RecordSetHelper.
                saveToDeltaRecordSet(header, rets[0]);
            com.jalratro.econnect.dataformat.RecordSetHelper.
                saveToDeltaRecordSet(items, rets[1]);
            com.jalratro.econnect.dataformat.RecordSetHelper.
                saveToDeltaRecordSet(eigen, rets[2]);
            com.jalratro.econnect.dataformat.RecordSetHelper.
                saveToDeltaRecordSet(box, rets[3]);
            retsets.value = rets;
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean remove(Object keys, VariantHolder<String> message) throws
        RemoteException {
        try {
            BigDecimal unitId = (BigDecimal) ( (Object[]) keys)[0];
            String gmnNum = (String) ( (Object[]) keys)[1];

            if (!WaiterFactory.getSession().getContext().getTopic(
                "OWNER_ID").equals(unitId))
                throw new IllegalArgumentException();

            NamedStatement nst = new NamedStatement(TxUnit.getConnection());
            // This is the same lock-and-check as in modify, but deletion also accepts PROGRESS CN
            // as well as PG. SUSPENDED and CANCELLED must still both be F.
            nst.prepare("UPDATE GMN SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND GMN_NUM = :GMN_NUM AND PROGRESS IN (:PROG_1, :PROG_2) AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
            nst.setBigDecimal("UNIT_ID", unitId);
            nst.setString("GMN_NUM", gmnNum);
            nst.setString("PROG_1", "PG");
            nst.setString("PROG_2", "CN");
            nst.setString("SUSPENDED", "F");
            nst.setString("CANCELLED", "F");
            if (nst.executeUpdate() != 1)
                throw new IllogicException(MessageFormat.format(DataModel.getDefault().
                    getSentence("MSG_DOC_CAN_NOT_BE_DELETED"),
                    DataModel.getDefault().getCaption("GMN"),
                    gmnNum));

            // This runs inside the same transaction as the delete. Any later failure rolls it back
            // along with everything else.
            deregisterPendingLocations(keys);

            // GMA_NUM and WAREH_ID must be read before removeByKey deletes the row. They feed the
            // permission check and the reuse of the linked application below.
            nst.prepare("SELECT GMA_NUM, WAREH_ID FROM GMN WHERE UNIT_ID = :UNIT_ID AND GMN_NUM = :GMN_NUM");
            nst.setBigDecimal("UNIT_ID", unitId);
            nst.setString("GMN_NUM", gmnNum);
            ResultSet rs = nst.executeQuery();
            // The result of next() is not checked. The locking UPDATE above has already proved
            // that exactly one row exists for this key.
            rs.next();
            String gmaNum = rs.getString("GMA_NUM");
            BigDecimal warehId = rs.getBigDecimal("WAREH_ID");
            rs.close();

            // Permission is checked only after the lock, because the warehouse is known only from
            // the stored row. A refusal throws, and the catch rolls back the lock and the location
            // step.
            if (!WaiterFactory.getWaiter(SysUserPaHome.class).
                validate(null, "GOODS_MOVING_NOTE_DELETE", warehId,
                         message))
                throw new Exception(message.value);

            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "GMN";
            rh.childTables = new String[] {
                "GMN_DTL", "GMN_BXI", "GMN_BOX"};
            rh.removeByKey(keys);

            // Deleting a note hands its linked application back through reuse. A failure there
            // undoes the delete.
            if (gmaNum != null && gmaNum.length() > 0) {
                Object[] gma_keys = {
                    unitId, gmaNum};
                if (!WaiterFactory.getWaiter(GoodsMovingApplicationHome.class).
                    reuse(gma_keys, message))
                    throw new Exception(message.value);
            }

            // The audit key pairs the owner code from the session with the note number, while the
            // audit itself is filed under the unit id.
            Object[] auditKeys = new Object[] {
                WaiterFactory.getSession().getContext().getTopic(
                    "OWNER_CODE"), gmnNum};
            WaiterFactory.getWaiter(SysAuditHome.class).
                audit(unitId, "GOODS_MOVING_NOTE_DELETE", auditKeys);

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, message);
            TxUnit.setRollback();
            return false;
        }
    }
    /**
     * Inner joins to PRODUCT and PROD_CLS drop any line whose product or class row is missing.
     * From and to locations are outer joins, so a line with no location still appears.
     */
    private static final String DETAIL_QUERY =
            "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, " +
            "C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, " +
            "B.EDITION, B.SPEC_ID, " +
            "A.LINE_NUM, A.ROW_NUM, A.ALLOC_QTY, A.ACT_QTY, A.REMARKS, " +
            "A.FROM_LOC_ID, " +
            "D.LOC_NUM AS FROM_LOC_NUM, D.LOC_NAME AS FROM_LOC_NAME, " +
            "A.TO_LOC_ID, " +
            "E.LOC_NUM AS TO_LOC_NUM, E.LOC_NAME AS TO_LOC_NAME " +
            "FROM ((((GMN_DTL A " +
            "INNER JOIN PRODUCT B " +
            "ON (A.PROD_ID = B.PROD_ID)) " +
            "INNER JOIN PROD_CLS C " +
            "ON (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
            "LEFT OUTER JOIN ("+GMN_WAREH_LOC_SELECT+") D "+
            "ON(A.UNIT_ID = D.UNIT_ID AND A.GMN_NUM = D.GMN_NUM AND A.FROM_LOC_ID = D.LOC_ID)) " +
            "LEFT OUTER JOIN ("+GMN_WAREH_LOC_SELECT+") E " +
            "ON (A.UNIT_ID = E.UNIT_ID AND A.GMN_NUM = E.GMN_NUM AND A.TO_LOC_ID = E.LOC_ID)) ";
    /**
     * Box-item lines are keyed by product class rather than product. SAT is an outer join, so
     * SAT_NUM is null when SAT_ID has no match.
     */
    private static final String BXI_QUERY =
            "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, " +
            "B.QTY_DIGIT,B.SPEC_GRP_ID, " +
            "A.COLOR_ID, A.EDITION, A.EGN_STR, " +
            "A.LINE_NUM, A.SAT_ID, F.SAT_NUM, A.UNIT_QTY, " +
            "A.ALLOC_BOX,A.ACT_BOX,A.REMARKS, " +
            "A.FROM_LOC_ID, " +
            "D.LOC_NUM AS FROM_LOC_NUM, D.LOC_NAME AS FROM_LOC_NAME," +
            "A.TO_LOC_ID, " +
            "E.LOC_NUM AS TO_LOC_NUM, E.LOC_NAME AS TO_LOC_NAME " +
            "FROM ((((GMN_BXI A " +
            "INNER JOIN PROD_CLS B " +
            "ON (A.PROD_CLS_ID = B.PROD_CLS_ID))" +
            "LEFT OUTER JOIN ("+GMN_WAREH_LOC_SELECT+") D "+
            "ON(A.UNIT_ID = D.UNIT_ID AND A.GMN_NUM = D.GMN_NUM AND A.FROM_LOC_ID = D.LOC_ID)) " +
            "LEFT OUTER JOIN ("+GMN_WAREH_LOC_SELECT+") E " +
            "ON (A.UNIT_ID = E.UNIT_ID AND A.GMN_NUM = E.GMN_NUM AND A.TO_LOC_ID = E.LOC_ID)) " +
             "LEFT OUTER JOIN SAT F " +
            "ON (A.SAT_ID = F.SAT_ID))";
     /**
      * BOX is an outer join, so a box code with no BOX row still appears, with null box
      * attributes.
      */
     private static final String BOX_QUERY =
             "SELECT A.BOX_CODE, " +
             "F.BXI_ENABLED, F.PROD_CLS_ID, F.COLOR_ID, F.EDITION, F.EGN_STR, F.SAT_ID, " +
             "A.LINE_NUM, A.FROM_LOC_ID, " +
            "D.LOC_NUM AS FROM_LOC_NUM, D.LOC_NAME AS FROM_LOC_NAME, " +
            "A.TO_LOC_ID, " +
            "E.LOC_NUM AS TO_LOC_NUM, E.LOC_NAME AS TO_LOC_NAME, " +
            "A.ALLOC_BOX, A.ACT_BOX, A.REMARKS " +
            "FROM ((GMN_BOX A " +
            "LEFT OUTER JOIN ("+GMN_WAREH_LOC_SELECT+") D "+
            "ON(A.UNIT_ID = D.UNIT_ID AND A.GMN_NUM = D.GMN_NUM AND A.FROM_LOC_ID = D.LOC_ID)) " +
            "LEFT OUTER JOIN ("+GMN_WAREH_LOC_SELECT+") E " +
            "ON (A.UNIT_ID = E.UNIT_ID AND A.GMN_NUM = E.GMN_NUM AND A.TO_LOC_ID = E.LOC_ID)) " +
            "LEFT OUTER JOIN BOX F ON (A.BOX_CODE= F.BOX_CODE)";

     /**
      * Loads only the column layout into up to four record sets, in the fixed order header,
      * detail, box items, boxes. A null holder value gets four new sets; a null entry in a
      * caller-supplied array is skipped. Any failure is formatted into error and returns false.
      */
     public boolean getStructure(VariantHolder<Object> struct, VariantHolder<String> error) throws com.jalratro.econnect.session.RemoteException{
         try {
             if(struct.value==null){
                 struct.value=new RecordSet[]{
                                              new TransientRecordSet(),
                                              new TransientRecordSet(),
                                              new TransientRecordSet(),
                                              new TransientRecordSet(),
                 };
             }

             // The casts assume the holder carries a RecordSet array of at least four entries.
             RecordSet gmns=((RecordSet[])struct.value)[0];
             RecordSet dtls=((RecordSet[])struct.value)[1];
             RecordSet bxis=((RecordSet[])struct.value)[2];
             RecordSet box=((RecordSet[])struct.value)[3];
             NamedStatement ns = new NamedStatement(TxUnit.getConnection());

             // "WHERE 1 = 2" returns no rows, so only the column structure is loaded
             if(gmns!=null){
                 ns.prepare(HEADER_QUERY+
                            " WHERE 1 = 2");
                 com.jalratro.econnect.dataformat.RecordSetHelper.
                         loadFromResultSet(ns.executeQuery(), gmns);
             }

             if(dtls!=null){
               ns.prepare(DETAIL_QUERY+" WHERE 1 = 2");
                 com.jalratro.econnect.dataformat.RecordSetHelper.
                         loadFromResultSet(ns.executeQuery(), dtls);
               }
             if(bxis!=null){
                 ns.prepare(BXI_QUERY+" WHERE 1 = 2");
                 com.jalratro.econnect.dataformat.RecordSetHelper.
                         loadFromResultSet(ns.executeQuery(), bxis);
             }

             if(box!=null){
                 ns.prepare(BOX_QUERY+" WHERE 1 = 2");
                 com.jalratro.econnect.dataformat.RecordSetHelper.
                         loadFromResultSet(ns.executeQuery(), box);
                 }
             // Reached only when every prepare and load succeeds.
             ns.close();
         } catch (Exception ex) {
             ExceptionFormat.format(ex, error);
             return false;
         }
         return true;
     }

    // Renumbers LINE_NUM and copies every record into the delta set as an appended record.
    private void copyToDelta(RecordSet from, DeltaRecordSet to){
        // Posting first commits any pending edit so it is part of the copy.
        from.post();
        to.clear();
        // Tracing is turned off so the clear and the appends are not recorded as changes of their
        // own. The caller's trace setting is put back at the end.
        boolean b=to.getTrace();
        to.setTrace(false);
        // The target takes the source's format, so both sets have the same columns.
        to.clear(from.getFormat());
        for(int i=0;i<from.recordCount();i++){
            // Lines are renumbered from zero in the source before cloning, so the source and the
            // copy agree. Three records get 0, 1 and 2, whatever their numbers were before.
            from.getRecord(i).getField("LINE_NUM").setNumber(new BigDecimal(i));
            Record r=(Record)from.getRecord(i).clone();
            r.applyUpdates();
            // The source's record id is kept, so each copy can be matched back to its source row.
            to.append(from.getRecordId(i),1,r,null);

        }
        to.setTrace(b);
    }

    /**
     * Loads a goods moving note into the header, detail, bulk-item and box
     * record sets held by dataio.
     * 
     * @param keyin
     *            Object[] of unit id and note number
     * @param dataio
     *            VariantHolder
     * @param errorout
     *            VariantHolder
     * @return boolean false when the note does not exist
     * @throws RemoteException
     */
    public boolean get(Object keyin, VariantHolder<Object> dataio,
            VariantHolder<String> errorout) throws RemoteException {
        try {
            BigDecimal unitId = (BigDecimal)((Object[])keyin)[0];
            String gmnNum = (String)((Object[])keyin)[1];

            // When the caller passes a holder with no value, four empty record sets are created.
            // Their order is fixed: 0 is the header, 1 the detail, 2 the bulk items, 3 the boxes.
            // Callers read the results back by these positions.
            if (dataio != null && dataio.value == null) {
                dataio.value = new RecordSet[] {
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet(),
                        new TransientRecordSet()

                };
            }

            // A null dataio turns every section off. The header query still runs, but only so the
            // existence check further down has a result.
            RecordSet hData = (dataio != null) ? ((RecordSet[])dataio.value)[0]
                    : null;
            RecordSet dData = (dataio != null) ? ((RecordSet[])dataio.value)[1]
                    : null;
            RecordSet bxiData = (dataio != null) ? ((RecordSet[])dataio.value)[2]
                    : null;
            RecordSet boxData = (dataio != null) ? ((RecordSet[])dataio.value)[3]
                    : null;

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt.prepare(
                    "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.GMN_NUM, A.DOC_DATE, A.GMA_NUM, A.GMN_TYPE,"
                      + "A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, D.UNIT_NAME AS WAREH_NAME, "
                      + "A.ALLOC_STK_FORM, A.DEST_STK_FORM, A.ACT_STK_FORM, A.TTL_ALLOC_QTY, A.TTL_ACT_QTY, A.TTL_ALLOC_BOX , A.TTL_ACT_BOX , O.LOC_ADOPTED, A.MOVER_ID, E.PRSNL_NUM AS MOVER_NUM, "
                      + "F.FULL_NAME AS MOVER_NAME, A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, "
                      + "H.FULL_NAME AS OPR_NAME, A.OP_TIME, A.EXTR_ID, M.PRSNL_NUM AS EXTR_NUM, "
                      + "N.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, "
                      + "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS "
                      + "FROM ((((((((((GMN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
                      + "LEFT OUTER JOIN WAREH O ON (A.WAREH_ID = O.WAREH_ID)) "
                      + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (O.WAREH_ID = C.UNIT_ID AND O.OWNER_ID = C.OWNER_ID)) "
                      + "LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) "
                      + "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.MOVER_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) "
                      + "LEFT OUTER JOIN SYS_PRSNL F ON (A.MOVER_ID = F.PRSNL_ID))"
                      + "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID"
                      + " AND A.UNIT_ID = G.OWNER_ID)) "
                      + "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) "
                      + "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.EXTR_ID = M.PRSNL_ID AND A.UNIT_ID = M.OWNER_ID)) "
                      + "LEFT OUTER JOIN SYS_PRSNL N ON (A.EXTR_ID = N.PRSNL_ID))" 
                      + "WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("GMN_NUM", gmnNum);

            ResultSet rs = stmt.executeQuery();
            boolean rtrn = false;

            // The note exists when the header query returns at least one row. With no header
            // record set, the cursor is advanced once to test the same thing.
            if (hData != null) {
                
                RecordSetHelper.loadFromResultSet(rs, hData);
                rtrn = hData.recordCount() > 0; 
            }else{
                rtrn = rs.next();
            }

            // The detail, bulk-item and box queries run whether or not the header was found. For a
            // missing note they simply load empty sets.
            if (dData != null) {

                // The "GMN" formula from DocProductClassSQLExtender is applied to the base query.
                // The WHERE clause is appended after extend() returns, so anything the extender
                // adds comes before it. "C;B" names the aliases it may use: PROD_CLS and PRODUCT.
                stmt.prepare(DocProductClassSQLExtender
                        .extend(
                                DocProductClassSQLExtender
                                        .getFormula("GMN"),
                                "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, "
                                  + "C.PROD_NAME, C.SPEC_GRP_ID, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, B.SPEC_ID, "
                                  + "A.LINE_NUM, A.ROW_NUM, A.ALLOC_QTY, A.ACT_QTY, A.REMARKS, A.FROM_LOC_ID, "
                                  + "D.LOC_NUM AS FROM_LOC_NUM, D.LOC_NAME AS FROM_LOC_NAME, A.TO_LOC_ID, "                                 
                                  + "E.LOC_NUM AS TO_LOC_NUM, E.LOC_NAME AS TO_LOC_NAME "
                                  + "FROM ((((GMN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) "
                                  + "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))"
                                  + "LEFT OUTER JOIN (SELECT F.UNIT_ID, F.GMN_NUM, F.WAREH_ID, "
                                  + "G.LOC_ID, G.LOC_NUM, G.LOC_NAME FROM (GMN F LEFT OUTER JOIN WAREH_LOC G ON (F.WAREH_ID=G.WAREH_ID)) ) D"
                                  + " ON(A.UNIT_ID = D.UNIT_ID AND A.GMN_NUM = D.GMN_NUM AND A.FROM_LOC_ID = D.LOC_ID))"                               
                                  + " LEFT OUTER JOIN (SELECT F.UNIT_ID, F.GMN_NUM, F.WAREH_ID, "
                                  + "G.LOC_ID, G.LOC_NUM, G.LOC_NAME FROM (GMN F LEFT OUTER JOIN WAREH_LOC G ON (F.WAREH_ID=G.WAREH_ID)) ) E"
                                  + " ON (A.UNIT_ID = E.UNIT_ID AND A.GMN_NUM = E.GMN_NUM AND A.TO_LOC_ID = E.LOC_ID)) ",
                                "C;B")
                        + "WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("GMN_NUM", gmnNum);

                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), dData);
            }

            if (bxiData != null) {

                // Bulk items have no PRODUCT join, so only alias "B" (PROD_CLS) is handed to the
                // extender.
                stmt
                        .prepare(DocProductClassSQLExtender
                                .extend(
                                        DocProductClassSQLExtender
                                                .getFormula("GMN"),
                                        "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.QTY_DIGIT,"
                                           + "B.SPEC_GRP_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.LINE_NUM, "
                                           + "A.SAT_ID, F.SAT_NUM, A.UNIT_QTY, A.ALLOC_BOX,A.ACT_BOX,A.REMARKS,"                                    
                                           + " A.FROM_LOC_ID, D.LOC_NUM AS FROM_LOC_NUM, D.LOC_NAME AS FROM_LOC_NAME,"
                                           + "A.TO_LOC_ID, E.LOC_NUM AS TO_LOC_NUM, E.LOC_NAME AS TO_LOC_NAME "
                                           + "FROM ((((GMN_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = B.PROD_CLS_ID))"
                                           + "LEFT OUTER JOIN (SELECT F.UNIT_ID, F.GMN_NUM, F.WAREH_ID, "
                                           + "G.LOC_ID, G.LOC_NUM, G.LOC_NAME FROM (GMN F LEFT OUTER JOIN WAREH_LOC G ON (F.WAREH_ID=G.WAREH_ID)) ) D"
                                           + " ON(A.UNIT_ID = D.UNIT_ID AND A.GMN_NUM = D.GMN_NUM AND A.FROM_LOC_ID = D.LOC_ID))"                               
                                           + " LEFT OUTER JOIN (SELECT F.UNIT_ID, F.GMN_NUM, F.WAREH_ID, "
                                           + "G.LOC_ID, G.LOC_NUM, G.LOC_NAME FROM (GMN F LEFT OUTER JOIN WAREH_LOC G ON (F.WAREH_ID=G.WAREH_ID)) ) E"
                                           + " ON (A.UNIT_ID = E.UNIT_ID AND A.GMN_NUM = E.GMN_NUM AND A.TO_LOC_ID = E.LOC_ID))"
                                           + " LEFT OUTER JOIN SAT F ON (A.SAT_ID = F.SAT_ID))",
                                        "B")
                                + "WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("GMN_NUM", gmnNum);

                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), bxiData);
            }
            
            if (boxData != null) {

                // The box query does not go through DocProductClassSQLExtender. Box attributes
                // come from the BOX table, joined on BOX_CODE.
                stmt
                        .prepare("SELECT A.BOX_CODE, F.BXI_ENABLED, F.PROD_CLS_ID, F.COLOR_ID, F.EDITION, F.EGN_STR, "
                                  + "F.SAT_ID, A.LINE_NUM, A.FROM_LOC_ID, D.LOC_NUM AS FROM_LOC_NUM, D.LOC_NAME AS FROM_LOC_NAME, "
                                  + "A.TO_LOC_ID, E.LOC_NUM AS TO_LOC_NUM, "     
                                  + "E.LOC_NAME AS TO_LOC_NAME, A.ALLOC_BOX, A.ACT_BOX, A.REMARKS "
                                  + "FROM ((GMN_BOX A LEFT OUTER JOIN (SELECT F.UNIT_ID, F.GMN_NUM, F.WAREH_ID, "
                                  + "G.LOC_ID, G.LOC_NUM, G.LOC_NAME FROM (GMN F LEFT OUTER JOIN WAREH_LOC G ON (F.WAREH_ID=G.WAREH_ID)) ) D"
                                  + " ON(A.UNIT_ID = D.UNIT_ID AND A.GMN_NUM = D.GMN_NUM AND A.FROM_LOC_ID = D.LOC_ID))"                               
                                  + " LEFT OUTER JOIN (SELECT F.UNIT_ID, F.GMN_NUM, F.WAREH_ID, "
                                  + "G.LOC_ID, G.LOC_NUM, G.LOC_NAME FROM (GMN F LEFT OUTER JOIN WAREH_LOC G ON (F.WAREH_ID=G.WAREH_ID)) ) E"
                                  + " ON (A.UNIT_ID = E.UNIT_ID AND A.GMN_NUM = E.GMN_NUM AND A.TO_LOC_ID = E.LOC_ID))"
                                  + " LEFT OUTER JOIN BOX F ON (A.BOX_CODE= F.BOX_CODE)"
                                  + "WHERE A.UNIT_ID = :UNIT_ID AND A.GMN_NUM = :GMN_NUM");
                stmt.setBigDecimal("UNIT_ID", unitId);
                stmt.setString("GMN_NUM", gmnNum);

                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), boxData);
            }

            // The not-found message is only set after all sections are loaded, and errorout is
            // written only in that case. errorout must not be null when the note may be missing.
            if (!rtrn) {
                errorout.value = MessageFormat
                        .format(
                                DataModel
                                        .getDefault()
                                        .getSentence(
                                                "MSG_DOC_DOES_NOT_EXIST"),
                                DataModel.getDefault().getCaption(
                                        "GMN"), gmnNum);
            }

            // The statement is closed only on the normal path. If an exception is thrown, the code
            // shown does not close it.
            stmt.close();

            return rtrn;
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Lists the goods moving notes of the current owner that the user may
     * view, starting from the user's starting date.
     * 
     * @param filterin
     *            Object
     * @param dataout
     *            VariantHolder
     * @param errorout
     *            VariantHolder
     * @return boolean
     * @throws RemoteException
     */
    public boolean list(Object filterin, VariantHolder<Object> dataout,
            VariantHolder<String> errorout) throws RemoteException {
        try {
            // dataout.value must already hold a RecordSet. Rows are loaded into it, and it is not
            // replaced.
            RecordSet hData = (RecordSet)dataout.value;

            // This maps client filter field names to qualified SQL columns.
            // ProvideHelper.composeSql uses it to translate filterin against the aliases in the
            // FROM clause below.
            HashMap fieldMapping = new HashMap();

            fieldMapping.put("UNIT_ID", "A.UNIT_ID");
            fieldMapping.put("UNIT_CODE", "B.UNIT_CODE");
            fieldMapping.put("UNIT_NAME", "B.UNIT_NAME");
            fieldMapping.put("GMN_NUM", "A.GMN_NUM");
            fieldMapping.put("DOC_DATE", "A.DOC_DATE");
            fieldMapping.put("GMN_TYPE", "A.GMN_TYPE");
            fieldMapping.put("GMA_NUM", "A.GMA_NUM");
            fieldMapping.put("WAREH_ID", "A.WAREH_ID");
            fieldMapping.put("WAREH_NUM", "C.UNIT_NUM");
            fieldMapping.put("WAREH_NAME", "D.UNIT_NAME");
            fieldMapping.put("ALLOC_STK_FORM", "A.ALLOC_STK_FORM");
            fieldMapping.put("DEST_STK_FORM", "A.DEST_STK_FORM");
            fieldMapping.put("ACT_STK_FORM", "A.ACT_STK_FORM");
            fieldMapping.put("TTL_ALLOC_QTY", "A.TTL_ALLOC_QTY");
            fieldMapping.put("TTL_ACT_QTY", "A.TTL_ACT_QTY");
            fieldMapping.put("TTL_ALLOC_BOX", "A.TTL_ALLOC_BOX");
            fieldMapping.put("TTL_ACT_BOX", "A.TTL_ACT_BOX");
            fieldMapping.put("LOC_ADOPTED", "O.LOC_ADOPTED");
            fieldMapping.put("MOVER_ID", "A.MOVER_ID");
            fieldMapping.put("MOVER_NUM", "E.PRSNL_NUM");
            fieldMapping.put("MOVER_NAME", "F.FULL_NAME");
            fieldMapping.put("OPR_ID", "A.OPR_ID");
            fieldMapping.put("OPR_NUM", "G.PRSNL_NUM");
            fieldMapping.put("OPR_NAME", "H.FULL_NAME");
            fieldMapping.put("OP_TIME", "A.OP_TIME");
            fieldMapping.put("EXTR_ID", "A.EXTR_ID");
            fieldMapping.put("EXTR_NUM", "M.PRSNL_NUM");
            fieldMapping.put("EXTR_NAME", "N.FULL_NAME");
            fieldMapping.put("EXEC_TIME", "A.EXEC_TIME");
            fieldMapping.put("EFFECTIVE", "A.EFFECTIVE");
            fieldMapping.put("PROGRESS", "A.PROGRESS");
            fieldMapping.put("SUSPENDED", "A.SUSPENDED");
            fieldMapping.put("CANCELLED", "A.CANCELLED");
            fieldMapping.put("REMARKS", "A.REMARKS");

            // The base condition limits the list to the session owner's unit. :UNIT_ID is bound
            // from the OWNER_ID session topic once the SQL has been composed.
            StringBuffer whereStringBuffer = new StringBuffer(
                    "A.UNIT_ID = :UNIT_ID");

            VariantHolder IS_GENERAL = new VariantHolder();
            VariantHolder WAREH_ID = new VariantHolder();

            SysUserPaHome SysUserPa = WaiterFactory
                    .getWaiter(com.jalratro.workbench.security.homeintf.SysUserPaHome.class);

            // examine() fills IS_GENERAL with a Boolean and WAREH_ID with the warehouse ids the
            // user may view. A false result stops the listing and passes on the returned message.
            if (!SysUserPa.examine(null, "GOODS_MOVING_NOTE_VIEW", IS_GENERAL,
                    WAREH_ID, errorout))
                throw new Exception(errorout.value);

            // Users without general access only see their permitted warehouses
            if (!((Boolean)IS_GENERAL.value).booleanValue()) {

                BigDecimal[] wareh_id = (BigDecimal[])WAREH_ID.value;

                // The buffer always starts with the unit condition, so this check always succeeds.
                // It keeps the AND joining correct if the base condition changes.
                if (whereStringBuffer.length() > 0)
                    whereStringBuffer.append(" AND ");

                // The ids are written straight into the SQL as numbers, not bound. For example,
                // ids 3 and 7 give "(A.WAREH_ID IN (3,7))". An empty array gives "IN ()".
                whereStringBuffer.append("(A.WAREH_ID IN (");

                for (int i = 0; i < wareh_id.length; i++) {

                    if (i > 0)
                        whereStringBuffer.append(",");

                    whereStringBuffer.append(wareh_id[i]);
                }

                whereStringBuffer.append("))");
            }

            VariantHolder FROM_DATE = new VariantHolder();

            if (!SysUserPa.getStartingDate(null, FROM_DATE, errorout))
                throw new Exception(errorout.value);

            // A null starting date applies no date limit.
            if (FROM_DATE.value != null) {

                if (whereStringBuffer.length() > 0)
                    whereStringBuffer.append(" AND ");

                // The date is written as yyyyMMdd inside the $STRTODATE$ placeholder, which
                // composeSql resolves. For example, 5 March 2021 becomes $STRTODATE$('20210305').
                whereStringBuffer.append("(A.DOC_DATE >= $STRTODATE$('"
                        + new SimpleDateFormat("yyyyMMdd").format((Date)FROM_DATE
                                .value) + "'))");
            }

            NamedStatement stmt = new NamedStatement(TxUnit
                    .getConnection());

            // The select list and joins are the same as the header query in get(), but without a
            // WHERE clause. The composed where string and filterin supply the conditions, and
            // results are ordered by GMN_NUM. Column aliases must stay in line with fieldMapping.
            ProvideHelper
                    .composeSql(
                            stmt,
                             "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.GMN_NUM, A.DOC_DATE, A.GMA_NUM, A.GMN_TYPE,"
                             + "A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, D.UNIT_NAME AS WAREH_NAME, "
                             + "A.ALLOC_STK_FORM, A.DEST_STK_FORM, A.ACT_STK_FORM, A.TTL_ALLOC_QTY, A.TTL_ACT_QTY, A.TTL_ALLOC_BOX , A.TTL_ACT_BOX , O.LOC_ADOPTED, A.MOVER_ID, E.PRSNL_NUM AS MOVER_NUM, "
                             + "F.FULL_NAME AS MOVER_NAME, A.OPR_ID, G.PRSNL_NUM AS OPR_NUM, "
                             + "H.FULL_NAME AS OPR_NAME, A.OP_TIME, A.EXTR_ID, M.PRSNL_NUM AS EXTR_NUM, "
                             + "N.FULL_NAME AS EXTR_NAME, A.EXEC_TIME, "
                             + "A.EFFECTIVE, A.PROGRESS, A.SUSPENDED, A.CANCELLED, A.REMARKS "
                             + "FROM ((((((((((GMN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) "
                             + "LEFT OUTER JOIN WAREH O ON (A.WAREH_ID = O.WAREH_ID)) "
                             + "LEFT OUTER JOIN SYS_UNIT_OWNER C ON (O.WAREH_ID = C.UNIT_ID AND O.OWNER_ID = C.OWNER_ID)) "
                             + "LEFT OUTER JOIN SYS_UNIT D ON (A.WAREH_ID = D.UNIT_ID)) "
                             + "LEFT OUTER JOIN SYS_PRSNL_OWNER E ON (A.MOVER_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) "
                             + "LEFT OUTER JOIN SYS_PRSNL F ON (A.MOVER_ID = F.PRSNL_ID))"
                             + "LEFT OUTER JOIN SYS_PRSNL_OWNER G ON (A.OPR_ID = G.PRSNL_ID"
                             + " AND A.UNIT_ID = G.OWNER_ID)) "
                             + "LEFT OUTER JOIN SYS_PRSNL H ON (A.OPR_ID = H.PRSNL_ID)) "
                             + "LEFT OUTER JOIN SYS_PRSNL_OWNER M ON (A.EXTR_ID = M.PRSNL_ID AND A.UNIT_ID = M.OWNER_ID)) "
                             + "LEFT OUTER JOIN SYS_PRSNL N ON (A.EXTR_ID = N.PRSNL_ID))",                             
                            whereStringBuffer.toString(), "", "", "GMN_NUM",
                            filterin, fieldMapping);

            // This binds after composeSql, because the named parameter exists only once the SQL
            // has been prepared.
            stmt.setBigDecimal("UNIT_ID", (BigDecimal)(WaiterFactory
                    .getSession().getContext().getTopic(
                            "OWNER_ID")));

            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), hData);

            stmt.close();

            return true;
        
        } catch (Exception e) {
            // Failures are reported through errorout with a false return, not thrown. The
            // statement is not closed on this path.
            ExceptionFormat.format(e, errorout);

            return false;
        }
    }

	// The release direction of generateByLimits and generateByGma: stock of locations at or above
	// their upper limit (or the application's lines) goes to the product's default location. It
	// stood in a piece under the allocate name and is kept here under the name its callers use.
	/**
	 * 单据自动分摊
	 * 
	 * @param unitId
	 *            单位ID
	 * @param params
	 *            参数集合
	 * @param errHolder
	 *            错误实体对象
	 * @throws Exception
	 */
	private void releaseGoodsMoving(BigDecimal unitId,
			HashMap<String,Object> params, VariantHolder<String> errHolder)
			throws Exception {
		// 参数
		String source = (String) params.get("SOURCE");
		BigDecimal warehId = (BigDecimal) params.get("WAREH_ID");
		String productIds = (String) params.get("PRODUCTS");
		BigDecimal fromZoneId = null;
		if (params.get("FROM_ZONE_ID") != null) {
			fromZoneId = (BigDecimal) params.get("FROM_ZONE_ID");
		}
		BigDecimal toZoneId = null;
		if (params.get("TO_ZONE_ID") != null) {
			toZoneId = (BigDecimal) params.get("TO_ZONE_ID");
		}
		String gmaNum = (String) params.get("GMA_NUM");

		// The complete-all flag decides whether the actual quantity is filled with the planned
		// quantity or left at zero on every generated line.
		boolean doAll = BoolStr.getBoolean(params.get("GMN_DEFAULT_COMPLETE_ALL").toString());

		
		// 临时变量
		NamedStatement st = new NamedStatement(TxUnit.getConnection());//新建一个SQL执行的对象statement
		String fromStkForm = "";
		String toStkForm = "";
		String locations = "";
		String pdtNotIn = "";
       //判断提供的产品不为空且拼接对应的语句
		if(productIds!=null && productIds.length()>0){
			pdtNotIn = " AND A1.PROD_ID IN (" + toIdList(productIds) + ")";
			productIds = " AND A.PROD_ID IN (" + toIdList(productIds) + ")";
		}
		
		//获取参数库存理货规则--分托优先理货
		SysParameterHome sphome = WaiterFactory.
		getWaiter(SysParameterHome.class);
		// The fragment-first setting picks the sort direction: ascending when set, descending
		// otherwise. The same direction is used for every capacity list and for the pairing
		// indexes below.
		boolean ruleFirst = BoolStr.getBoolean(sphome.getValue("PUTTING_AWAY_RULE_FRAGMENT_FIRST"));//获取参数PUTTING_AWAY_RULE_FRAGMENT_FIRST的值
		String sort="ASC";//排序
		if(ruleFirst){
			sort="ASC";
		}
		else{
			  sort="DESC";
		}
		//新建一个记录的结果集
		RecordSet official = new RecordSet();
		RecordSet oProds = new RecordSet();
		RecordSet oBxis = new RecordSet();
		RecordSet oBsts = new RecordSet();
		RecordSet lsAvas = new RecordSet();
		VariantHolder oVH = new VariantHolder();//放变体数据的载体

		// 获取流向单、流向单详情、流向单散装明细、流向单箱子明细、产品分配可用数量
		if (source.equals("GMA")) {
			// =========================================
			// 从流向单获取
			// =========================================
			// 检查流向单状态
			st.prepare("UPDATE GMA SET PROGRESS = PROGRESS WHERE UNIT_ID = :UNIT_ID AND GMA_NUM = :GMA_NUM AND SUSPENDED = :SUSPENDED AND CANCELLED = :CANCELLED");
			st.setBigDecimal("UNIT_ID", unitId);
			st.setString("GMA_NUM", gmaNum);
			st.setString("SUSPENDED", "F");
			st.setString("CANCELLED", "F");
			// 锁定流向单
			if (st.executeUpdate() == 0) {
				// 单据无效: 流向单 {1}
				throw new IllogicException(MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_DOC_IS_NOT_VALID"), DataModel
								.getDefault().getCaption("GMA"), gmaNum));
			}

			// 获取流向单数据

			oVH.value = new RecordSet[] { new RecordSet(), // 流向单
					new RecordSet(),// 流向单产品明细
					new RecordSet(),// 流向单箱子散装明细
					new RecordSet() // 流向单箱子明细
			};

			Object[] keys = new Object[] {// 单位ID与流向单号
			unitId, gmaNum };
			GoodsMovingApplicationHome gmaHome = WaiterFactory
					.getWaiter(GoodsMovingApplicationHome.class);
			//获取流向单数据失败则抛出错误信息
			if (!gmaHome.get(keys, oVH, errHolder)) {
				throw new Exception(errHolder.value);
			}

			//取出获取到的各数据集
			RecordSet gma = ((RecordSet[]) oVH.value)[0];
			oProds = ((RecordSet[]) oVH.value)[1];
			oBxis = ((RecordSet[]) oVH.value)[2];
			oBsts = ((RecordSet[]) oVH.value)[3];

			warehId = gma.getRecord(0).getField("WAREH_ID").getNumber();
			fromStkForm = gma.getRecord(0).getField("FROM_STK_FORM").getString();
			toStkForm = gma.getRecord(0).getField("TO_STK_FORM").getString();
		} else {
			// =========================================
			// 仓库库存下限、箱数量、产品数量
			// =========================================
			// 可用数量
			st
					.prepare("SELECT A.PROD_ID, A.LOC_ID, $IIF$((B.STK_ON_HAND - B.QTY_CMTD) <= A.MIN_STK, A.MIN_STK - 1, (B.STK_ON_HAND - B.QTY_CMTD))) AS QTY "
							+ "FROM ((LOC_STK_LMT A INNER JOIN LOC_STK B ON (A.WAREH_ID = B.WAREH_ID AND A.LOC_ID = B.LOC_ID AND A.PROD_ID = B.PROD_ID)) "
							+ "INNER JOIN WAREH_LOC C ON (A.WAREH_ID = C.WAREH_ID AND A.LOC_ID = C.LOC_ID)) "
							+ "INNER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID) "
							+ "WHERE A.WAREH_ID = :WAREH_ID AND (B.STK_ON_HAND - B.QTY_CMTD) >= A.MAX_STK "
							+ productIds
							+ "ORDER BY A.PROD_ID, $IIF$((B.STK_ON_HAND - B.QTY_CMTD) <= A.MIN_STK, A.MIN_STK - 1, (B.STK_ON_HAND - B.QTY_CMTD))) "
							+ sort);
			st.setBigDecimal("WAREH_ID", warehId);
			st.setString("LOC_PROP1", "ST");
			st.setString("LOC_PROP2", "AL");

			RecordSetHelper.loadFromResultSet(st.executeQuery(), lsAvas);
		}
      
		/** 收货库位 与 发货库位 */
		st
				.prepare("SELECT B.ZONE_ID, A.RCV_LOC_ID, A.DELIV_LOC_ID "
						+ " FROM (WAREH A LEFT OUTER JOIN WAREH_LOC B ON (A.WAREH_ID = B.WAREH_ID AND A.RCV_LOC_ID = B.LOC_ID)) "
						+ "WHERE A.WAREH_ID = :WAREH_ID");
		st.setBigDecimal("WAREH_ID", warehId);

		ResultSet rs = st.executeQuery();
		// The warehouse row is assumed to exist; its receiving location is the fallback for
		// anything that cannot be placed, and its zone is used for bulk boxes when no target zone
		// is given.
		rs.next();

		BigDecimal rsLocId = rs.getBigDecimal("RCV_LOC_ID");
		BigDecimal dsLocId = rs.getBigDecimal("DELIV_LOC_ID");
		BigDecimal zoneId = rs.getBigDecimal("ZONE_ID");
		rs.close();

		// 未分配成功数量
		String unalloc = "";

		// Receiving and delivery locations are left out of every free-location search, so they are
		// only used as the explicit fallback target.
		String lRDSql = " AND NOT A.LOC_ID IN (" + rsLocId.toString()
				+ ", " + dsLocId.toString() + ") ";

		// 是否捆包管理
		boolean isBoxed = (StockForm.ASSORTED_BOXED.equals(fromStkForm) || StockForm.BULK_BOXED
				.equals(fromStkForm)) ? true : false;
		// 是否混杂托盘
		boolean isAssorted = (StockForm.ASSORTED.equals(fromStkForm)) ? true
				: false;

		// 新建流向
		GoodsMovingNoteHome gmnHome = WaiterFactory.getWaiter(GoodsMovingNoteHome.class);

		//获得structure
		VariantHolder VHStruct = new VariantHolder();
		VHStruct.value = new RecordSet[] { new RecordSet(), new RecordSet(),
				new RecordSet(), new RecordSet() };
		//存入数据
		if(!gmnHome.getStructure(VHStruct, errHolder)){
			throw new Exception(errHolder.value);
		}
		//类型转换
		RecordSet gmn = ((RecordSet[]) VHStruct.value)[0];
		RecordSet gmnp = ((RecordSet[]) VHStruct.value)[1];
		RecordSet gmna = ((RecordSet[]) VHStruct.value)[2];
		RecordSet gmnb = ((RecordSet[]) VHStruct.value)[3];

		// 根据规则确定散装基本库位
		// *****************************************
		// *****************assorted_boxed
		// *****************************************
		RecordSet aBoxed = new RecordSet();
		// *****************************************
		// *****************bulk_boxed
		// *****************************************
		RecordSet bBoxed = new RecordSet();

		// *****************************************
		// *****************assorted 散装
		// *****************************************
		RecordSet aProd = new RecordSet();

		// *****************************************
		// *****************bulk  不成组
		// *****************************************
		RecordSet bProd = new RecordSet();

		// *****************************************
		// *****************库位容量
		// *****************************************
		RecordSet lCap = new RecordSet();

		// 按库存形态获取待分配的托盘、箱子与产品
		if (toZoneId == null && fromStkForm.equals(StockForm.BULK_BOXED)) {
			// 未指定目标区域的 bulk_boxed 直接放到收货库位
			if (source.equals("GMA")) {
				st.prepare("SELECT A.BOX_CODE, " + zoneId.toString()
						+ " AS ZONE_ID, " + rsLocId.toString() + " AS LOC_ID, "
						+ "B.BXI_ENABLED, 1 AS QTY FROM GMA_BOX A "
						+ "INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE) "
						+ "WHERE A.UNIT_ID = :UNIT_ID AND A.GMA_NUM = :GMA_NUM AND B.BXI_ENABLED = :BXI_ENABLED "
						+ "ORDER BY A.BOX_CODE");
				st.setBigDecimal("UNIT_ID", unitId);
				st.setString("GMA_NUM", gmaNum);
				st.setString("BXI_ENABLED", "F");
				RecordSetHelper.loadFromResultSet(st.executeQuery(), bBoxed);
			}
		} else if (toZoneId != null || !fromStkForm.equals(StockForm.BULK_BOXED)) {
			if (source.equals("GMA")) {
				if (fromStkForm.equals(StockForm.ASSORTED_BOXED)) {
					st.prepare("SELECT A.BOX_CODE, B.DFLT_ZONE_ID AS ZONE_ID, B.DFLT_LOC_ID AS LOC_ID, C.STD_LOC_CAP AS BOX_STD_LOC_CAP, D.STD_LOC_CAP, A.UNIT_QTY, A.QTY FROM (((SELECT A.WAREH_ID, A.BOX_CODE, B.PROD_CLS_ID, C.BOX_STD_ID, 1 AS QTY, C.TTL_QTY AS UNIT_QTY FROM ((GMA A INNER JOIN GMA_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.GMA_NUM = B.GMA_NUM)) INNER JOIN BOX C ON (B.BOX_CODE = C.BOX_CODE)) WHERE A.UNIT_ID = :UNIT_ID AND A.GMA_NUM = :GMA_NUM AND C.BXI_ENABLED = :BXI_ENABLED ) A LEFT OUTER JOIN WAREH_PROD_DEP B ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN WAREH_BOX_VOL C ON (A.WAREH_ID = C.WAREH_ID AND A.BOX_STD_ID = C.BOX_STD_ID)) LEFT OUTER JOIN WAREH_PROD_VOL D ON (A.WAREH_ID = D.WAREH_ID AND A.PROD_CLS_ID = D.PROD_CLS_ID) ");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setString("GMA_NUM", gmaNum);
					st.setString("BXI_ENABLED", "T");
					RecordSetHelper.loadFromResultSet(st.executeQuery(), aBoxed);
				} else if (fromStkForm.equals(StockForm.BULK_BOXED)) {
					st.prepare("SELECT A.BOX_CODE, C.LOC_ID, B.STD_LOC_CAP, A.QTY FROM ((SELECT A.WAREH_ID, C.BOX_STD_ID, B.BOX_CODE, 1 AS QTY FROM (GMA A INNER JOIN GMA_BOX B ON (A.UNIT_ID = B.UNIT_ID AND A.GMA_NUM = B.GMA_NUM)) INNER JOIN BOX C ON (B.BOX_CODE = C.BOX_CODE) WHERE A.UNIT_ID = :UNIT_ID AND A.GMA_NUM = :GMA_NUM AND C.BXI_ENABLED = :BXI_ENABLED ) A LEFT OUTER JOIN WAREH_BOX_VOL B ON (A.WAREH_ID = B.WAREH_ID AND A.BOX_STD_ID = B.BOX_STD_ID)) LEFT OUTER JOIN WAREH_LOC C ON (B.WAREH_ID = C.WAREH_ID AND C.LOC_ID <> C.LOC_ID)");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setString("GMA_NUM", gmaNum);
					st.setString("BXI_ENABLED", "F");
					RecordSetHelper.loadFromResultSet(st.executeQuery(), bBoxed);
				} else if (fromStkForm.equals(StockForm.ASSORTED)) {
					st.prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, B.DFLT_ZONE_ID AS ZONE_ID, B.DFLT_LOC_ID AS LOC_ID, C.STD_LOC_CAP, A.UNIT_QTY, A.BOX FROM ((SELECT A.WAREH_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, SUM(B.BOX) AS BOX, B.UNIT_QTY FROM GMA A INNER JOIN GMA_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.GMA_NUM = B.GMA_NUM) WHERE A.UNIT_ID = :UNIT_ID AND A.GMA_NUM = :GMA_NUM GROUP BY A.WAREH_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.UNIT_QTY ) A LEFT OUTER JOIN WAREH_PROD_DEP B ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN WAREH_PROD_VOL C ON (A.WAREH_ID = C.WAREH_ID AND A.PROD_CLS_ID = C.PROD_CLS_ID)");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setString("GMA_NUM", gmaNum);
					RecordSetHelper.loadFromResultSet(st.executeQuery(), aProd);
				} else if (fromStkForm.equals(StockForm.BULK)) {
					st.prepare("SELECT A.PROD_ID, B.DFLT_ZONE_ID AS ZONE_ID, B.DFLT_LOC_ID AS LOC_ID, C.STD_LOC_CAP,A.QTY FROM (((SELECT A.WAREH_ID, B.PROD_ID, C.PROD_CLS_ID, SUM(B.QTY) AS QTY FROM (GMA A INNER JOIN GMA_DTL B ON (A.UNIT_ID = B.UNIT_ID AND A.GMA_NUM = B.GMA_NUM)) INNER JOIN PRODUCT C ON (B.PROD_ID = C.PROD_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.GMA_NUM = :GMA_NUM GROUP BY A.WAREH_ID, B.PROD_ID, C.PROD_CLS_ID ) A LEFT OUTER JOIN WAREH_PROD_DEP B ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)) LEFT OUTER JOIN WAREH_PROD_VOL C ON (A.WAREH_ID = C.WAREH_ID AND A.PROD_CLS_ID = C.PROD_CLS_ID))");
					st.setBigDecimal("UNIT_ID", unitId);
					st.setString("GMA_NUM", gmaNum);
					RecordSetHelper.loadFromResultSet(st.executeQuery(), bProd);
				}
			} else {
				// 按库存上下限计算需补货的产品
				st.prepare("SELECT A.PROD_ID, B.DFLT_ZONE_ID AS ZONE_ID, B.DFLT_LOC_ID AS LOC_ID, C.STD_LOC_CAP,A.QTY FROM ((SELECT A.WAREH_ID, A.PROD_ID, D.PROD_CLS_ID, SUM($IIF$((B.STK_ON_HAND - B.QTY_CMTD) <= A.MIN_STK, A.MIN_STK - 1, (B.STK_ON_HAND - B.QTY_CMTD))) AS QTY FROM ((LOC_STK_LMT A INNER JOIN LOC_STK B ON (A.WAREH_ID = B.WAREH_ID AND A.LOC_ID = B.LOC_ID AND A.PROD_ID = B.PROD_ID)) INNER JOIN WAREH_LOC C ON (A.WAREH_ID = C.WAREH_ID AND A.LOC_ID = C.LOC_ID)) INNER JOIN PRODUCT D ON (A.PROD_ID = D.PROD_ID) WHERE A.WAREH_ID = :WAREH_ID "
						+ (fromZoneId != null ? "AND C.ZONE_ID = " + fromZoneId + " " : " ")
						+ productIds + " "
						+ "AND (B.STK_ON_HAND - B.QTY_CMTD) >= A.MAX_STK "
						+ "GROUP BY A.WAREH_ID, A.PROD_ID, D.PROD_CLS_ID " + ") A "
						+ "LEFT OUTER JOIN WAREH_PROD_DEP B ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)) "
						+ "LEFT OUTER JOIN WAREH_PROD_VOL C ON (A.WAREH_ID = C.WAREH_ID AND A.PROD_CLS_ID = C.PROD_CLS_ID)");
				st.setBigDecimal("WAREH_ID", warehId);
				RecordSetHelper.loadFromResultSet(st.executeQuery(), bProd);
			}
		}

		// 获取已用容量 SQL
		// 散托
		String sUF = "SELECT A.LOC_ID, SUM(A.BOX/B.STD_LOC_CAP) AS LOC_CAP FROM ("
				+ " SELECT A.WAREH_ID, A.LOC_ID, A.BOX_CODE, B.BOX_STD_ID, A.STK_ON_HAND + A.QTY_EXPD AS BOX"
				+ " FROM LOC_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)"
				+ " WHERE A.WAREH_ID = "
				+ warehId
				+ " AND B.BOX_STD_ID IS NOT NULL AND (A.STK_ON_HAND + A.QTY_EXPD) > 0 "
				+ ") A INNER JOIN WAREH_BOX_VOL B ON (A.WAREH_ID = B.WAREH_ID AND A.BOX_STD_ID = B.BOX_STD_ID)"
				+ " GROUP BY A.LOC_ID";
		// 杂托
		String sAF = "SELECT A.LOC_ID, SUM($IIF$(B.STD_LOC_CAP IS NULL OR B.STD_LOC_CAP = 0, 0, A.QTY / B.STD_LOC_CAP)) AS LOC_CAP FROM ("
				+ " SELECT A.WAREH_ID, A.LOC_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.TTL_QTY * SUM(A.STK_ON_HAND + A.QTY_EXPD) AS QTY"
				+ " FROM LOC_BST A INNER JOIN BOX B ON (A.BOX_CODE = B.BOX_CODE)"
				+ " WHERE A.WAREH_ID = "
				+ warehId
				+ " AND A.BXI_ENABLED = '"
				+ "T"
				+ "' AND B.BOX_STD_ID IS NULL AND (A.STK_ON_HAND + A.QTY_EXPD) > 0 "
				+ "GROUP BY A.WAREH_ID, A.LOC_ID, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.EGN_STR, B.TTL_QTY "
				+ ") A INNER JOIN WAREH_PROD_VOL B "
				+ "ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID)" + " GROUP BY A.LOC_ID";
		// 成组
		String sBF = "SELECT A.LOC_ID, SUM($IIF$(B.STD_LOC_CAP IS NULL OR B.STD_LOC_CAP = 0, 0, A.QTY / B.STD_LOC_CAP)) AS LOC_CAP FROM "
				+ "( SELECT A.WAREH_ID, A.LOC_ID, C.PROD_CLS_ID, SUM(A.STK_ON_HAND + A.QTY_EXPD - $IIF$(B.QTY IS NULL, 0, B.QTY)) AS QTY "
				+ "FROM (LOC_STK A LEFT OUTER JOIN ( SELECT A.WAREH_ID, A.LOC_ID, B.PROD_ID, SUM((A.STK_ON_HAND + A.QTY_EXPD) * B.QTY) AS QTY "
				+ "FROM LOC_BST A INNER JOIN BOX_DTL B ON (A.BOX_CODE = B.BOX_CODE) "
				+ "WHERE (A.STK_ON_HAND + A.QTY_EXPD) > 0 GROUP BY A.WAREH_ID, A.LOC_ID, B.PROD_ID ) B "
				+ "ON (A.WAREH_ID = B.WAREH_ID AND A.LOC_ID = B.LOC_ID AND A.PROD_ID = B.PROD_ID)) INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID) "
				+ "GROUP BY A.WAREH_ID, A.LOC_ID, C.PROD_CLS_ID HAVING SUM(A.STK_ON_HAND + A.QTY_EXPD - $IIF$(B.QTY IS NULL, 0, B.QTY)) > 0 ) A INNER JOIN WAREH_PROD_VOL B "
				+ "ON (A.WAREH_ID = B.WAREH_ID AND A.PROD_CLS_ID = B.PROD_CLS_ID) GROUP BY A.LOC_ID";

		int i = -1;
		int j = 0;
		// 拆托
		if (aBoxed.recordCount() > 0) {
			// 找到拆托后，新的托负责生产的产品类别属于同一库位原始托盘类，即为合法托盘上架
			// 查证托盘负责产品类别所在最小集合
			String pClsId1 = "EXISTS(SELECT 1 FROM (SELECT B1.DFLT_ZONE_ID FROM ( "
					+ "SELECT A1.WAREH_ID, B1.PROD_CLS_ID FROM "
					+ "(GMA A1 INNER JOIN GMA_BXI B1 ON (A1.UNIT_ID = B1.UNIT_ID AND A1.GMA_NUM = B1.GMA_NUM)) "
					+ "WHERE A1.UNIT_ID = "
					+ unitId
					+ " AND A1.GMA_NUM = :GMA_NUM "
					+ "GROUP BY A1.WAREH_ID, B1.PROD_CLS_ID "
					+ ") A1 INNER JOIN WAREH_PROD_DEP B1 ON (A1.WAREH_ID = B1.WAREH_ID AND A1.PROD_CLS_ID = B1.PROD_CLS_ID) "
					+ "WHERE B1.DFLT_LOC_ID IS NULL AND B1.DFLT_ZONE_ID IS NOT NULL "
					+ "GROUP BY B1.DFLT_ZONE_ID) D WHERE A.ZONE_ID = D.DFLT_ZONE_ID)";

			String zoneSql = "";
			// A given target zone replaces the default-zone test, and then the GMA_NUM parameter
			// is not bound because the query no longer names it.
			if (toZoneId == null) {
				zoneSql = " AND " + pClsId1 + " ";
			} else {
				zoneSql = " AND A.ZONE_ID = " + toZoneId + " ";
			}

			st
					.prepare("SELECT A.ZONE_ID, A.LOC_ID, $IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) AS CAN_CAP "
							+ "FROM WAREH_LOC A LEFT OUTER JOIN "
							+ "(SELECT A.LOC_ID, SUM(A.LOC_CAP) AS LOC_CAP FROM ("
							+ sUF
							+ " UNION ALL "
							+ sAF
							+ " UNION ALL "
							+ sBF
							+ ") A GROUP BY A.LOC_ID "
							+ ") B ON (A.LOC_ID = B.LOC_ID) "
							+ "WHERE A.WAREH_ID = :WAREH_ID AND A.LOC_PROP IN (:LOC_PROP1,:LOC_PROP2) AND "
							+ "A.DELETED = '"
							+ "F"
							+ "' AND "
							+ "$IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) > 0 "
							+ zoneSql
							+ " "
							+ lRDSql
							+ " ORDER BY A.ZONE_ID, $IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) "
							+ sort);
			st.setBigDecimal("WAREH_ID", warehId);
			st.setString("LOC_PROP1", "ST");
			st.setString("LOC_PROP2", "AL");
			if (toZoneId == null) {
				st.setString("GMA_NUM", gmaNum);
			}

			// 获取可用库位列表
			RecordSetHelper.loadFromResultSet(st.executeQuery(), lCap);

			// 为拆托盘分配库位集
			i = 0;
			nextBoxed: while (i < aBoxed.recordCount()) {
				// 提取变量
				// 托盘标准容量
				BigDecimal bsCap = aBoxed.getRecord(i).getField("BOX_STD_LOC_CAP").getNumber();
				// 产品标准容量
				BigDecimal psCap = aBoxed.getRecord(i).getField("STD_LOC_CAP").getNumber();
				// 每箱数量
				BigDecimal uQty = aBoxed.getRecord(i).getField("UNIT_QTY").getNumber();
				// 箱数
				BigDecimal qty = aBoxed.getRecord(i).getField("QTY").getNumber();

				// 已有库位，则扣减该库位可用容量
				if (!aBoxed.getRecord(i).getField("LOC_ID").isNull()) {
					// 找到库位对应的可用容量
					if (lCap.recordCount() > 0 && (bsCap.compareTo(BigDecimal.ZERO) > 0 || psCap.compareTo(BigDecimal.ZERO) > 0)) {
						if((j = lCap.locate(0,"LOC_ID",aBoxed.getRecord(i).getField("LOC_ID").getAsObject(),0))>= 0 && lCap.getRecord(j).getField("CAN_CAP").getNumber().compareTo(BigDecimal.ZERO) > 0) {
       
							BigDecimal rCap = lCap.getRecord(j).getField("CAN_CAP").getNumber();
							
							// A location already chosen on the box row still uses up capacity: a
							// box standard volume is taken as is, otherwise boxes times quantity
							// per box are divided by the product standard volume to four places.
							rCap = rCap.add((bsCap.compareTo(BigDecimal.ZERO) > 0 ? bsCap : qty.multiply(uQty).divide(psCap, 4, RoundingMode.HALF_UP)).negate());
							lCap.getRecord(j).getField("CAN_CAP").setNumber(rCap);
							}
					}
					i++;
					continue;
				}
				// 找库位
				if (aBoxed.getRecord(i).getField("ZONE_ID").isNull() && toZoneId == null) {
					//没有找到可用库位，分配到接收库位
					aBoxed.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
					aBoxed.getRecord(i).getField("QTY").setNumber(BigDecimal.ONE);
					i++;
					continue;
				}
				if (lCap.recordCount() > 0) {
					// 查找满足容量库位
					if(toZoneId != null){
						j = lCap.locate(0, "ZONE_ID", toZoneId, 0);
					}
					else {
						j = lCap.locate(0, "ZONE_ID", aBoxed.getRecord(i).getField("ZONE_ID").getAsObject(), 0);
					}

					if (j >= 0) {
						// 满足区域，查找容量
						do {
							if (j >= lCap.recordCount()) {
								continue nextBoxed;
							}
							// 可用容量
							BigDecimal canCap = lCap.getRecord(j).getField("CAN_CAP").getNumber();
							BigDecimal ios;
							if (bsCap.compareTo(BigDecimal.ZERO) > 0) {
								ios = bsCap;
							} else if (psCap.compareTo(BigDecimal.ZERO) > 0) {
								ios = qty.multiply(uQty).divide(psCap, 4, RoundingMode.HALF_UP);
							} else {
								ios = BigDecimal.ZERO;
							}
							// 满足容量
							if (ios.compareTo(canCap) <= 0) {
								lCap.getRecord(j).getField("CAN_CAP").setNumber(canCap.add(ios.negate()));
								aBoxed.getRecord(i).getField("LOC_ID").setNumber(lCap.getRecord(j).getField("LOC_ID").getNumber());
								i++;
								continue nextBoxed;
							}
							j++;
						} while (j != lCap.recordCount()
								&& aBoxed.getRecord(i).getField("ZONE_ID").getNumber().compareTo(lCap.getRecord(j).getField("ZONE_ID").getNumber()) == 0);

						// 没有找到可用库位，分配到接收库位
						aBoxed.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
						i++;
						continue;
					}
					// 没有找到可用库位，分配到接收库位
					aBoxed.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
					aBoxed.getRecord(i).getField("QTY").setNumber(BigDecimal.ONE);
					i++;
					continue;
				}
				// 没有找到可用库位，分配到接收库位
				aBoxed.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
				aBoxed.getRecord(i).getField("QTY").setNumber(BigDecimal.ONE);
				i++;
			}
		}

		// 捆包
		if ((toZoneId != null || !fromStkForm.equals(StockForm.BULK_BOXED)) && bBoxed.recordCount() > 0) {
			// 在目标区域内为 bulk_boxed 托盘查找可用库位
			st.prepare("SELECT A.ZONE_ID, A.LOC_ID, $IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) AS CAN_CAP "
							+ "FROM WAREH_LOC A LEFT OUTER JOIN "
							+ "(SELECT A.LOC_ID, SUM(A.LOC_CAP) AS LOC_CAP FROM ("
							+ sUF
							+ " UNION ALL "
							+ sAF
							+ " UNION ALL "
							+ sBF
							+ ") A GROUP BY A.LOC_ID "
							+ ") B ON (A.LOC_ID = B.LOC_ID) "
							+ "WHERE A.WAREH_ID = :WAREH_ID AND A.ZONE_ID = :TO_ZONE_ID "
							+ "AND A.LOC_PROP IN (:LOC_PROP1,:LOC_PROP2) AND "
							+ "A.DELETED = '"
							+ "F"
							+ "' AND "
							+ "$IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) > 0 "
							+ lRDSql
							+ " ORDER BY A.ZONE_ID, $IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) "
							+ sort);
			st.setBigDecimal("WAREH_ID", warehId);
			st.setBigDecimal("TO_ZONE_ID", toZoneId);
			st.setString("LOC_PROP1", "ST");
			st.setString("LOC_PROP2", "AL");
			RecordSetHelper.loadFromResultSet(st.executeQuery(), lCap);

			for (i = 0; i < bBoxed.recordCount(); i++) {
				// 散托
				BigDecimal psCap = bBoxed.getRecord(i).getField("STD_LOC_CAP").getNumber();
				// A bulk box with a standard volume takes the first location whose free capacity
				// covers it; if none does, it falls back to the receiving location.
				if (psCap.compareTo(BigDecimal.ZERO) > 0) {
					j = 0;
					// 查找符合可用容量的库位
					while (j < lCap.recordCount()) {
						if (lCap.getRecord(j).getField("CAN_CAP").getNumber()
								.compareTo(BigDecimal.ZERO) != 1) {
							j++;
							if (j == lCap.recordCount()) {
								// 没有找到可用库位，分配到接收库位
								bBoxed.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
								break;
							}
							continue;
						}
						if (lCap.getRecord(j).getField("CAN_CAP").getNumber().compareTo(psCap) >= 0) {
							// 有找到可用库位
							lCap.getRecord(j).getField("CAN_CAP").setNumber(lCap.getRecord(j).getField("CAN_CAP").getNumber().add(psCap.negate()));
							bBoxed.getRecord(i).getField("LOC_ID").setNumber(lCap.getRecord(j).getField("LOC_ID").getNumber());
							break;
						} else {
							// 没有找到可用库位
							j++;
							if (j == lCap.recordCount()) {
								// 没有找到可用库位，分配到接收库位
								bBoxed.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
								break;
							}
							continue;
						}
					}
				}
				// 成托
				else {
					// A bulk box without a standard volume needs no capacity and goes to the first
					// location in the list, or to receiving when the list is empty.
					if (lCap.recordCount() == 0) {
						bBoxed.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
					} else {
						bBoxed.getRecord(i).getField("LOC_ID").setNumber(lCap.getRecord(0).getField("LOC_ID").getNumber());
					}
				}
			}
		}

		// 混杂托盘
		if (aProd.recordCount() > 0) {
			// 混杂托盘为自动流向单产生
			// =========================================
			// 找到的托盘必须是合法类托盘
			// =========================================
			// 查证托盘负责产品类别所在最小集合
			String pClsId1 = "EXISTS(SELECT 1 FROM (SELECT B1.DFLT_ZONE_ID FROM ( "
					+ "SELECT A1.WAREH_ID, B1.PROD_CLS_ID FROM "
					+ "(GMA A1 INNER JOIN GMA_BXI B1 ON (A1.UNIT_ID = B1.UNIT_ID AND A1.GMA_NUM = B1.GMA_NUM)) "
					+ "WHERE A1.UNIT_ID = "
					+ unitId
					+ " AND A1.GMA_NUM = :GMA_NUM "
					+ "GROUP BY A1.WAREH_ID, B1.PROD_CLS_ID "
					+ ") A1 INNER JOIN WAREH_PROD_DEP B1 ON (A1.WAREH_ID = B1.WAREH_ID AND A1.PROD_CLS_ID = B1.PROD_CLS_ID) "
					+ "WHERE B1.DFLT_LOC_ID IS NULL AND B1.DFLT_ZONE_ID IS NOT NULL "
					+ "GROUP BY B1.DFLT_ZONE_ID) D WHERE A.ZONE_ID = D.DFLT_ZONE_ID) ";

			String zoneSql = "";
			if (toZoneId == null) {
				zoneSql = " AND " + pClsId1 + " ";
			} else {
				zoneSql = " AND A.ZONE_ID = " + toZoneId + " ";
			}

			st
					.prepare("SELECT A.ZONE_ID, A.LOC_ID, $IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) AS CAN_CAP "
							+ "FROM WAREH_LOC A LEFT OUTER JOIN "
							+ "(SELECT A.LOC_ID, SUM(A.LOC_CAP) AS LOC_CAP FROM ("
							+ sUF
							+ " UNION ALL "
							+ sAF
							+ " UNION ALL "
							+ sBF
							+ ") A GROUP BY A.LOC_ID "
							+ ") B ON (A.LOC_ID = B.LOC_ID) "
							+ "WHERE A.WAREH_ID = :WAREH_ID AND A.LOC_PROP IN (:LOC_PROP1,:LOC_PROP2) AND "
							+ "A.DELETED = '"
							+ "F"
							+ "' AND "
							+ "$IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) > 0 "
							+ zoneSql
							+ " "
							+ lRDSql
							+ " ORDER BY A.ZONE_ID, $IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) "
							+ sort);
			st.setBigDecimal("WAREH_ID", warehId);
			st.setString("LOC_PROP1", "ST");
			st.setString("LOC_PROP2", "AL");
			if (toZoneId == null) {
				st.setString("GMA_NUM", gmaNum);
			}

			// 获取可用库位列表
			RecordSetHelper.loadFromResultSet(st.executeQuery(), lCap);

			// 为混杂托盘分配库位集
			i = 0;
			nextAssorted: while (i < aProd.recordCount()) {
				// 提取变量
				// 产品类别
				BigDecimal cls = aProd.getRecord(i).getField("PROD_CLS_ID").getNumber();
				// 颜色
				BigDecimal color = aProd.getRecord(i).getField("COLOR_ID").getNumber();
				// 版次
				String edition = aProd.getRecord(i).getField("EDITION").getString();
				// EGN表格式编码
				String eStr = aProd.getRecord(i).getField("EGN_STR").getString();
				// 每箱数量
				BigDecimal uQty = aProd.getRecord(i).getField("UNIT_QTY").getNumber();
				// 箱数
				BigDecimal qty = aProd.getRecord(i).getField("BOX").getNumber();
				// 托盘标准容量
				BigDecimal psCap = aProd.getRecord(i).getField("STD_LOC_CAP").getNumber();

				// 已有库位，则扣减该库位可用容量
				if (!aProd.getRecord(i).getField("LOC_ID").isNull()) {
					// 找到库位对应的可用容量
					if (lCap.recordCount() > 0 && (psCap.compareTo(BigDecimal.ZERO) > 0)) {
						if((j = lCap.locate(0,"LOC_ID",aProd.getRecord(i).getField("LOC_ID").getAsObject(),0))>= 0 && lCap.getRecord(j).getField("CAN_CAP").getNumber().compareTo(BigDecimal.ZERO) > 0) {
							BigDecimal rCap = lCap.getRecord(j).getField("CAN_CAP").getNumber();
							rCap = rCap.add(qty.multiply(uQty).divide(psCap, 4, RoundingMode.HALF_UP).negate());
							lCap.getRecord(j).getField("CAN_CAP").setNumber(rCap);
						}
					}
					i++;
					continue;
				}
				// 找库位
				if (aProd.getRecord(i).getField("ZONE_ID").isNull() && toZoneId == null) {
					//没有找到可用库位，分配到接收库位
					aProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
					i++;
					continue;
				}
				if (lCap.recordCount() > 0) {
					// 查找满足容量库位
					if(toZoneId != null){
						j= lCap.locate(0, "ZONE_ID", toZoneId, 0);
					}
					else {
						j= lCap.locate(0, "ZONE_ID", aProd.getRecord(i).getField("ZONE_ID").getAsObject(), 0);
					}

					if (j >= 0) {
						// 满足区域，查找容量
						while (true) {
							if (j >= lCap.recordCount()) {
								continue nextAssorted;
							}
							// 可用容量
							BigDecimal canCap = lCap.getRecord(j).getField("CAN_CAP").getNumber();

							// 托容量
							BigDecimal ios;
							// Capacity per box is the quantity per box over the product standard
							// volume, to four places; without a standard volume no capacity is
							// needed.
							if (psCap.compareTo(BigDecimal.ZERO) > 0) {
								ios = uQty.divide(psCap, 4, RoundingMode.HALF_UP);
							} else {
								ios = BigDecimal.ZERO;
							}

							// 不需要容量
							if (ios.compareTo(BigDecimal.ZERO) == 0) {
								// 分配容量
								aProd.getRecord(i).getField("LOC_ID").setNumber(lCap.getRecord(j).getField("LOC_ID").getNumber());
								i++;
								continue nextAssorted;
							}

							// 容量已满
							if (canCap.compareTo(BigDecimal.ZERO) == 0) {
								j++;
								if (j != lCap.recordCount()
										&& aProd.getRecord(i).getField("ZONE_ID").getNumber().equals(lCap.getRecord(j).getField("ZONE_ID").getNumber())) {
									continue;
								}
								aProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
								i++;
								continue nextAssorted;
							}

							if (canCap.compareTo(ios) >= 0) {
								// Whole boxes this location still holds, rounded down. Example: free
								// capacity 1.0 with 0.3 per box gives 3.
								BigDecimal fitBoxes = canCap.divide(ios, 0, RoundingMode.FLOOR);// 本库位能容纳的托数
								if (fitBoxes.compareTo(qty) >= 0) {
									// 计算并分配容量给 托盘
									aProd.getRecord(i).getField("LOC_ID").setNumber(lCap.getRecord(j).getField("LOC_ID").getNumber());
									lCap.getRecord(j).getField("CAN_CAP").setNumber(canCap.add(qty.multiply(uQty).divide(psCap, 4, RoundingMode.HALF_UP).negate()));
									i++;
									continue nextAssorted;
								}
								// 托不够放或刚好容量爆满 做分配
								// 插入托盘
								Record row = aProd.insert(i);
								row.getField("PROD_CLS_ID").setNumber(cls);
								row.getField("COLOR_ID").setNumber(color);
								row.getField("EDITION").setString(edition);
								row.getField("EGN_STR").setString(eStr);
								row.getField("UNIT_QTY").setNumber(uQty);
								row.getField("BOX").setNumber(fitBoxes);
								// 记录分配库位
								row.getField("LOC_ID").setNumber(lCap.getRecord(j).getField("LOC_ID").getNumber());
								row.post();
								i++;
								// 拟分配容量
								lCap.getRecord(j).getField("CAN_CAP").setNumber(canCap.add(fitBoxes.multiply(uQty).divide(psCap, 4, RoundingMode.HALF_UP).negate()));
								// 扣除已分配件数
								qty = qty.add(fitBoxes.negate());

								// 修改原托盘件数
								aProd.getRecord(i).getField("BOX").setNumber(qty);

								j++;
								if (j != lCap.recordCount()
										&& aProd.getRecord(i).getField("ZONE_ID").equals(lCap.getRecord(j).getField("ZONE_ID"))) {
									// 寻找其他库位
									continue;
								}
								aProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
								i++;
								continue nextAssorted;
							}

							j++;
							if (j == lCap.recordCount()
									|| !aProd.getRecord(i).getField("ZONE_ID").equals(lCap.getRecord(j).getField("ZONE_ID"))) {
								break;
							}
						}
						aProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
						i++;
						continue;
					}
					// 没有找到可用库位，分配到接收库位
					aProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
					i++;
					continue;
				}
				// 没有找到可用库位，分配到接收库位
				aProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
				i++;
			}
		}

		// 不成托
		if (bProd.recordCount() > 0) {
			// 不成托应该为流向单创建的汇总
			// 不成托托盘为自动流向单产生
			// =========================================
			// 按照不成托分配类别直接找到库位，用完后继续找其他类别，可能需要按照类别插入新托盘
			// =========================================
			// 查找托盘负责产品类别
			String pClsId1;
			// For an application the qualifying zones come from the product classes on its detail
			// lines; otherwise from the products found below their stock limits.
			if (source.equals("GMA")) {// 流向单产品明细从资料表中
				pClsId1 = "EXISTS (SELECT 1 FROM (SELECT B1.DFLT_ZONE_ID FROM ( "
						+ "SELECT A1.WAREH_ID, C1.PROD_CLS_ID FROM "
						+ "(GMA A1 INNER JOIN GMA_DTL B1 ON (A1.UNIT_ID = B1.UNIT_ID AND A1.GMA_NUM = B1.GMA_NUM)) INNER JOIN "
						+ "PRODUCT C1 ON (B1.PROD_ID = C1.PROD_ID) WHERE A1.UNIT_ID = " + unitId + " "
						+ "AND A1.GMA_NUM = :GMA_NUM "
						+ "GROUP BY A1.WAREH_ID, C1.PROD_CLS_ID "
						+ ") A1 INNER JOIN WAREH_PROD_DEP B1 ON (A1.WAREH_ID = B1.WAREH_ID AND A1.PROD_CLS_ID = B1.PROD_CLS_ID) "
						+ "WHERE B1.DFLT_LOC_ID IS NULL AND B1.DFLT_ZONE_ID IS NOT NULL "
						+ "GROUP BY B1.DFLT_ZONE_ID) D WHERE A.ZONE_ID = D.DFLT_ZONE_ID) ";
			} else {
				pClsId1 = "EXISTS (SELECT 1 FROM (SELECT B1.DFLT_ZONE_ID FROM ((SELECT A1.WAREH_ID, A1.PROD_ID, D1.PROD_CLS_ID, SUM($IIF$((B1.STK_ON_HAND - B1.QTY_CMTD) <= A1.MIN_STK, A1.MIN_STK - 1, (B1.STK_ON_HAND - B1.QTY_CMTD))) AS QTY FROM "
						+ "((LOC_STK_LMT A1 INNER JOIN LOC_STK B1 ON (A1.WAREH_ID = B1.WAREH_ID AND A1.LOC_ID = B1.LOC_ID AND A1.PROD_ID = B1.PROD_ID)) "
						+ "INNER JOIN WAREH_LOC C1 ON (A1.WAREH_ID = C1.WAREH_ID AND A1.LOC_ID = C1.LOC_ID)) "
						+ "INNER JOIN PRODUCT D1 ON (A1.PROD_ID = D1.PROD_ID) WHERE A1.WAREH_ID = "
						+ warehId
						+ (fromZoneId != null ? " AND C1.ZONE_ID = " + fromZoneId
								: " ")
						+ pdtNotIn
						+ " AND (B1.STK_ON_HAND - B1.QTY_CMTD) >= A1.MAX_STK GROUP BY A1.WAREH_ID, A1.PROD_ID, D1.PROD_CLS_ID ) A1 "
						+ "INNER JOIN WAREH_PROD_DEP B1 ON (A1.WAREH_ID = B1.WAREH_ID AND A1.PROD_CLS_ID = B1.PROD_CLS_ID)) "
						+ "WHERE B1.DFLT_ZONE_ID IS NOT NULL AND B1.DFLT_LOC_ID IS NULL "
						+ "GROUP BY B1.DFLT_ZONE_ID ) D WHERE A.ZONE_ID = D.DFLT_ZONE_ID) ";
			}

			String zoneSql = "";
			if (toZoneId == null) {
				zoneSql = " AND " + pClsId1 + " ";
			} else {
				zoneSql = " AND A.ZONE_ID = " + toZoneId + " ";
			}

			st
					.prepare("SELECT A.ZONE_ID, A.LOC_ID, $IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) AS CAN_CAP "
							+ "FROM WAREH_LOC A LEFT OUTER JOIN "
							+ "(SELECT A.LOC_ID, SUM(A.LOC_CAP) AS LOC_CAP FROM ("
							+ sUF
							+ " UNION ALL "
							+ sAF
							+ " UNION ALL "
							+ sBF
							+ ") A GROUP BY A.LOC_ID "
							+ ") B ON (A.LOC_ID = B.LOC_ID) "
							+ "WHERE A.WAREH_ID = :WAREH_ID AND A.LOC_PROP IN (:LOC_PROP1,:LOC_PROP2) AND "
							+ "A.DELETED = '"
							+ "F"
							+ "' AND "
							+ "$IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) > 0 "
							+ zoneSql
							+ " "
							+ lRDSql
							+ " ORDER BY A.ZONE_ID, $IIF$(A.DIMENSION <= 0, 999999999, A.DIMENSION - $IIF$(B.LOC_CAP IS NULL, 0, B.LOC_CAP)) "
							+ sort);
			st.setBigDecimal("WAREH_ID", warehId);
			st.setString("LOC_PROP1", "ST");
			st.setString("LOC_PROP2", "AL");
			// GMA_NUM is bound only when the zone test built from the application is in the query.
			if (toZoneId == null && source.equals("GMA")) {
				st.setString("GMA_NUM", gmaNum);
			}

			// 获取可用库位列表
			RecordSetHelper.loadFromResultSet(st.executeQuery(), lCap);
			

			i = 0;
			while (i < bProd.recordCount()) {
				// 提取变量
				// 产品
				BigDecimal prod = bProd.getRecord(i).getField("PROD_ID").getNumber();
				// 标准容量
				BigDecimal stdQty = bProd.getRecord(i).getField("STD_LOC_CAP").getNumber();
				// 数量
				BigDecimal qty = bProd.getRecord(i).getField("QTY").getNumber();

				// 已有库位，则扣减该库位可用容量
				if (!bProd.getRecord(i).getField("LOC_ID").isNull()) {
					// 找到库位对应的可用容量
					if (lCap.recordCount() > 0 && (stdQty.compareTo(BigDecimal.ZERO) > 0)) {
						if ((j = lCap.locate(0, "LOC_ID", bProd.getRecord(i).getField("LOC_ID").getAsObject(), 0)) >= 0
								&& lCap.getRecord(j).getField("CAN_CAP").getNumber().compareTo(BigDecimal.ZERO) > 0) {
							BigDecimal rCap = lCap.getRecord(j).getField("CAN_CAP").getNumber();
							rCap = rCap.add(qty.divide(stdQty).negate());
							lCap.getRecord(j).getField("CAN_CAP").setNumber(rCap);
						}
					}
					i++;
					continue;
				}
				// 找库位
				if (!bProd.getRecord(i).getField("ZONE_ID").isNull()) {
					if (lCap.recordCount() <= 0 && zoneId == null) {
						// 没有找到可用库位，分配到接收库位
						bProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
						i++;
						continue;
					}

					// 查找满足容量库位
					if(toZoneId != null){
						j= lCap.locate(0, "ZONE_ID", toZoneId, 0);
					}
					else {
						j= lCap.locate(0, "ZONE_ID", bProd.getRecord(i).getField("ZONE_ID").getAsObject(), 0);
					}

					if (j >= 0) {
						// 满足区域，查找容量
						while (j < lCap.recordCount()) {
							// 可用容量
							BigDecimal canCap = lCap.getRecord(j).getField("CAN_CAP").getNumber();

							// 不需要容量
							if (stdQty.compareTo(BigDecimal.ZERO) == 0) {
								// 分配容量
								bProd.getRecord(i).getField("LOC_ID").setNumber(lCap.getRecord(j).getField("LOC_ID").getNumber());
								i++;
								break;
							}

							// 容量已满
							if (canCap.compareTo(BigDecimal.ZERO) == 0) {
								j++;
								if (j != lCap.recordCount()
										&& bProd.getRecord(i).getField("ZONE_ID").getNumber().equals(lCap.getRecord(j).getField("ZONE_ID").getNumber())) {
									continue;
								}
								bProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
								i++;
								break;
							}

							// Capacity times the standard quantity gives the number of pieces the
							// location can take; at least one piece must fit before any split is
							// made.
							if (canCap.multiply(stdQty).compareTo(BigDecimal.ONE) >= 0) {
								//查找的库位可用容量大于或等于本批次可分配件数，则仅分配到当前库位
								//否则先分配满容量的库位，再进行之后的可用库位查找
								BigDecimal number = new BigDecimal(Math.min(
										canCap.multiply(stdQty).doubleValue(), qty
												.doubleValue()));

								if (number.compareTo(qty) < 0) {
									// 仅满足一部分
									// 插入新行并录入
									Record row = bProd.insert(i);
									row.getField("PROD_ID").setNumber(prod);
									row.getField("LOC_ID").setNumber(lCap.getRecord(j).getField("LOC_ID").getNumber());
									row.getField("QTY").setNumber(number);
									row.post();
									i++;
									// 拟分配数量已满
									qty = qty.add(number.negate());
									// 修改原托盘件数
									bProd.getRecord(i).getField("QTY").setNumber(qty);
									// 拟分配容量
									lCap.getRecord(j).getField("CAN_CAP").setNumber(canCap.add(number.divide(stdQty, 4, RoundingMode.HALF_UP).negate()));
									j++;
									if (j != lCap.recordCount()
											&& bProd.getRecord(i).getField("ZONE_ID").getNumber().equals(lCap.getRecord(j).getField("ZONE_ID").getNumber())) {
										continue;
									}
									bProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
									i++;
									break;
								}
								// 计算并分配容量给 托盘
								bProd.getRecord(i).getField("LOC_ID").setNumber(lCap.getRecord(j).getField("LOC_ID").getNumber());
								i++;
								break;
							}
							j++;
							if (j == lCap.recordCount()) {
								bProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
								i++;
								break;
							}
						}
						continue;
					}
					// 没有找到可用库位，分配到接收库位
					bProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
					i++;
					continue;
				}
				// 没有找到可用库位，分配到接收库位
				bProd.getRecord(i).getField("LOC_ID").setNumber(rsLocId);
				i++;
			}
		}
		// 如果为捆包管理的流向单，需要进行数量差异分配
		// =========================================
		// 流向单产品、箱子、详情、箱子详情
		// =========================================
		ArrayList<RecordSet> noteSetList = new ArrayList<RecordSet>();

		HashMap<String, RecordSet[]> noteSetsByForm = new HashMap<String, RecordSet[]>();
		// Bulk packaged，Bulk，Assorted Packaged，Assorted 
		int x = 0;
		// Source stock form decides which pairing pass runs: boxed forms pair boxes, assorted
		// pairs box groups, everything else pairs product quantities.
		if (isBoxed) {
			// *****************************************
			// *****************assorted_boxed或者bulk_boxed
			// *****************************************
			if (aBoxed.recordCount() > 0 || bBoxed.recordCount() > 0) {
				// 流向单箱子明细(包括数量)为拟分配库位和托盘数量
				// 默认以托盘编码排序
				String[] sO = { "BOX_CODE" };
				Index indi1 = new Index(sO);
				indi1.build(oBsts);

				Record o[] = indi1.list();

				Index p = new Index(new String[] { "BOX_CODE" });
				if (StockForm.ASSORTED_BOXED.equals(fromStkForm)) {
					p.build(aBoxed);
				} else {
					p.build(bBoxed);
				}
				Record pr[] = p.list();

				// 进行分摊操作
				int xi = 0;
				// Both lists are sorted by box code and walked together: a source box with no
				// planned match is skipped by advancing x, and the loop stops as soon as either
				// list runs out.
				while (xi < pr.length) {
					if (x >= o.length) {
						break;
					}
					
					if (!pr[xi].getField("BOX_CODE").getString().equals(o[x].getField("BOX_CODE").getString())) {
						if (x < o.length) {
							x++;
						}
						continue;
					}
					// 产品与数量
					Record row = gmnb.append();
					row.getField("BOX_CODE").setString(pr[xi].getField("BOX_CODE").getString());
					row.getField("FROM_LOC_ID").setNumber(o[x].getField("LOC_ID").getNumber());
					row.getField("TO_LOC_ID").setNumber(pr[xi].getField("LOC_ID").getNumber());
					row.getField("ALLOC_BOX").setNumber(BigDecimal.ONE);
					row.getField("ACT_BOX").setNumber(doAll ? BigDecimal.ONE : BigDecimal.ZERO);
					row.post();

					xi++;
					x++;
				}

				if (gmnb.recordCount() > 0) {
					noteSetList.add(gmnb);
		            if(StockForm.ASSORTED_BOXED.equals(fromStkForm)){
		            	// Each stock form stores its finished line set under its own key; only the
		            	// first key is turned into a note below.
		            	noteSetsByForm.put(StockForm.ASSORTED_BOXED, noteSetList.toArray(new RecordSet[0]));
		            }else{
						noteSetsByForm.put(StockForm.BULK_BOXED, noteSetList.toArray(new RecordSet[0]));
		            }
					//清空数组
					noteSetList.clear();
				}
			}
		} else if(isAssorted && !isBoxed) {
			// *****************************************
			// *****************assorted 托盘
			// *****************************************
			if (aProd.recordCount() > 0) {
				// 流向单箱子散装明细为拟分配库位和托盘数量
				// 分配托盘
				String[] sO = { "PROD_CLS_ID", "COLOR_ID", "EDITION",
						"EGN_STR", "BOX" };
				// The last key direction comes from the fragment-first setting, so source rows and
				// planned rows for the same class, colour, edition and size string are paired in
				// the same box order on both sides.
				boolean[] dir = { false, false, false, false, ruleFirst };
				Index indi1 = new Index(sO, dir, false);
				indi1.build(oBxis);

				Record o[] = indi1.list();

				String[] nR = { "PROD_CLS_ID", "COLOR_ID", "EDITION",
						"EGN_STR", "BOX" };
				boolean[] nC = { false, false, false, false, ruleFirst };
				Index p = new Index(nR, nC, false);
				p.build(aProd);
				Record pr[] = p.list();

				// 进行分摊操作
				int xi = 0;
				while (xi < pr.length) {
					// 提取可分配容量
					// 产品类别
					BigDecimal cls = pr[xi].getField("PROD_CLS_ID").getNumber();
					// 颜色
					BigDecimal color = pr[xi].getField("COLOR_ID").getNumber();
					// 版次
					String edition = pr[xi].getField("EDITION").getString();
					// EGN表格式编码
					String eStr = pr[xi].getField("EGN_STR").getString();

					if (x >= o.length) {
						break;
					}

					// 产品类别
					if (!cls.equals(o[x].getField("PROD_CLS_ID").getNumber())
							|| !color.equals(o[x].getField("COLOR_ID").getNumber())
							|| !edition.equals(o[x].getField("EDITION").getString())
							|| !eStr.equals(o[x].getField("EGN_STR").getString())) {
						if (x < o.length) {
							x++;
						}
						continue;
					}

					// 箱数
					BigDecimal before = o[x].getField("BOX").getNumber();
					BigDecimal after = pr[xi].getField("BOX").getNumber();
					BigDecimal qty = new BigDecimal(Math.min(before.doubleValue(),
							after.doubleValue()));
					// 产品与数量
					Record row = gmna.append();
					row.getField("PROD_CLS_ID").setNumber(cls);
					row.getField("COLOR_ID").setNumber(color);
					row.getField("EDITION").setString(edition);
					row.getField("EGN_STR").setString(eStr);
					row.getField("SAT_ID").setAsObject(o[x].getField("SAT_ID").getAsObject());
					row.getField("FROM_LOC_ID").setNumber(o[x].getField("LOC_ID").getNumber());
					row.getField("TO_LOC_ID").setNumber(pr[xi].getField("LOC_ID").getNumber());

					row.getField("UNIT_QTY").setNumber(o[x].getField("UNIT_QTY").getNumber());
					row.getField("ALLOC_BOX").setNumber(qty);
					row.getField("ACT_BOX").setNumber(doAll ? qty : BigDecimal.ZERO);
					row.post();

					// Two-pointer split: the side with the larger count keeps the remainder and
					// stays put. Example: before 5, after 3 writes 3, leaves 2 on the source row
					// and moves to the next planned row.
					if (after.compareTo(before) == 0) {
						x++;
						xi++;
					} else if (after.compareTo(before) > 0) {
						pr[xi].getField("BOX").setNumber(after.add(before.negate()));
						x++;
					} else {
						o[x].getField("BOX").setNumber(before.add(after.negate()));
						xi++;
					}
				}
				if (gmna.recordCount() > 0) {
					noteSetList.add(gmna);
					noteSetsByForm.put(StockForm.ASSORTED, noteSetList.toArray(new RecordSet[0]));
					//清空数组
					noteSetList.clear();
				}
			}
		}else{
			// *****************************************
			// *****************bulk 
			// *****************************************
			if (bProd.recordCount() > 0) {
				// 流向单产品散装明细为拟分配库位和数量
				// 分配产品
				String[] sO = { "PROD_ID", "QTY" };
				// The quantity key direction follows the fragment-first setting, matching the
				// order used for the planned rows below, so both lists walk the same product in
				// the same quantity order.
				boolean[] dir = { false, ruleFirst };
				Index indi1 = new Index(sO, dir, false);
				// For an application the source rows are its product lines; otherwise the
				// available stock rows found above.
				if (source.equals("GMA")) {
					indi1.build(oProds);
				} else {
					indi1.build(lsAvas);
				}
				Record o[] = indi1.list();

				String[] nR = { "PROD_ID", "QTY", };
				boolean[] nC = { false, ruleFirst };
				Index p = new Index(nR, nC, false);
				p.build(bProd);
				Record pr[] = p.list();

				// 进行分摊操作
				int xi = 0;
				while (xi < pr.length) {
					// 提取可分配容量
					// 产品
					BigDecimal prod = pr[xi].getField("PROD_ID").getNumber();

					if (x >= o.length) {
						break;
					}

					// 产品
					if (!prod.equals(o[x].getField("PROD_ID").getNumber())) {
						if (x < o.length) {
							x++;
						}
						continue;
					}

					// 数量
					BigDecimal before = o[x].getField("QTY").getNumber();
					BigDecimal after = pr[xi].getField("QTY").getNumber();
					BigDecimal qty = new BigDecimal(Math.min(before.doubleValue(),
							after.doubleValue()));
					// 产品与数量
					Record row = gmnp.append();
					row.getField("PROD_ID").setNumber(prod);
					row.getField("FROM_LOC_ID").setNumber(o[x].getField("LOC_ID").getNumber());
					row.getField("TO_LOC_ID").setNumber(pr[xi].getField("LOC_ID").getNumber());
					row.getField("ALLOC_QTY").setNumber(qty);
					row.getField("ACT_QTY").setNumber(doAll ? qty : BigDecimal.ZERO);
					row.post();

					// Same split rule as the box pass. Example: before 4, after 10 writes 4,
					// leaves 6 on the planned row and moves to the next source row.
					if (after.compareTo(before) == 0) {
						x++;
						xi++;
					} else if (after.compareTo(before) > 0) {
						pr[xi].getField("QTY").setNumber(after.add(before.negate()));
						x++;
					} else {
						o[x].getField("QTY").setNumber(before.add(after.negate()));
						xi++;
					}
				}
				if (gmnp.recordCount() > 0) {
					noteSetList.add(gmnp);
					noteSetsByForm.put(StockForm.BULK, noteSetList.toArray(new RecordSet[0]));
					//清空数组
					noteSetList.clear();
				}
			}
		}

		ArrayList<RecordSet> tempgm = new ArrayList<RecordSet>();//流向单列表
		//保存的时候进行下列操作
		//1.一种流向类型保存一张流向单（默认如此）
		//2.相同产品的数量整合
		Iterator<String> it = noteSetsByForm.keySet().iterator();
		DeltaRecordSet[] gmn4insert = new DeltaRecordSet[4];
		gmn4insert[0] = new DeltaRecordSet();
		gmn4insert[1] = new DeltaRecordSet();
		gmn4insert[2] = new DeltaRecordSet();
		gmn4insert[3] = new DeltaRecordSet();
		VariantHolder vh = new VariantHolder();
		  
		NamedStatement inst = new NamedStatement(TxUnit.getConnection());//新建一个SQL执行的对象statement
		NamedStatement instb = new NamedStatement(TxUnit.getConnection());//新建一个SQL执行的对象statement
		NamedStatement instc = new NamedStatement(TxUnit.getConnection());//新建一个SQL执行的对象statement
		inst.prepare("SELECT A.PROD_ID, B.QTY," + Global.UNKNOWN_ID + " AS LINE_NUM "
				+ "FROM PRODUCT A INNER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID) "
				+ "WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID "
				+ "AND B.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ");
		instb.prepare("SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, A.SAT_ID,"
				+ " A.TTL_QTY AS UNIT_QTY, 0 AS ALLOC_BOX, "
				+ (doAll?1:0) + " AS ACT_BOX, " 
				+ "B.LOC_ID AS FROM_LOC_ID, C.LOC_ID AS TO_LOC_ID," + " " + Global.UNKNOWN_ID + " AS LINE_NUM "
				+ "FROM BOX A, WAREH_LOC B, WAREH_LOC C "
				+ "WHERE A.BOX_CODE = :BOX_CODE AND B.LOC_ID = :FROM_LOC_ID AND D.LOC_ID = :TO_LOC_ID"	);
		
		instc.prepare("SELECT B.PROD_ID, B.QTY AS ALLOC_QTY,"
				+ (doAll ? "B.QTY " : 0) + " AS ACT_QTY, C.LOC_ID AS FROM_LOC_ID, D.LOC_ID AS TO_LOC_ID, "
				+ Global.UNKNOWN_ID + " AS LINE_NUM "
				+ "FROM BOX A INNER JOIN BOX_DTL B "
				+ "ON (A.BOX_CODE = B.BOX_CODE), WAREH_LOC C, WAREH_LOC D "
				+ "WHERE A.BOX_CODE = :BOX_CODE AND C.LOC_ID = :FROM_LOC_ID AND D.LOC_ID = :TO_LOC_ID");
		ResultSet ers = null;
 
		// One note is created per stock form key, with the allocation form, the actual form taken
		// from the key and the destination form.
		if (it.hasNext()) {
			//取流向单
			String key = it.next();
			RecordSet[] noteSets = noteSetsByForm.get(key);
			//流向单
			Record row = gmn.append();
			if(source.equals("GMA")){
				row.getField("GMA_NUM").setString(gmaNum);
			}
			row.getField("UNIT_ID").setNumber(unitId);
			row.getField("WAREH_ID").setNumber(warehId);
			row.getField("ALLOC_STK_FORM").setString(fromStkForm);
			row.getField("ACT_STK_FORM").setString(key);
			row.getField("DEST_STK_FORM").setString(toStkForm);
			row.post();//流向单保存到流向单表头类；
			//整理流向单详情，相同产品的数量加到一条中
			for(int m = 0; m < noteSets.length; m++){
				if(key.equals(StockForm.BULK)){
					gmnp = noteSets[m];
				}
				if(key.equals(StockForm.ASSORTED)){//处理得到的产品插入到明细表
					gmna = noteSets[m];
					// Each assorted line is expanded into product lines using the size table
					// quantities, multiplied by the boxes and rounded to four places.
					for(int n = 0; n <gmna.recordCount(); n++){
						inst.setBigDecimal("PROD_CLS_ID", gmna.getRecord(n).getField("PROD_CLS_ID").getNumber());
						inst.setBigDecimal("COLOR_ID", gmna.getRecord(n).getField("COLOR_ID").getNumber());
						inst.setString("EDITION", gmna.getRecord(n).getField("EDITION").getString());
						inst.setString("EGN_STR", gmna.getRecord(n).getField("EGN_STR").getString());
						ers = inst.executeQuery();
						while(ers.next()){
							Record r = gmnp.append();
							r.getField("PROD_ID").setNumber(ers.getBigDecimal("PROD_ID"));
							r.getField("ALLOC_QTY").setNumber((new BigDecimal(
									ers.getBigDecimal("QTY").doubleValue()*
									gmna.getRecord(n).getField("ALLOC_BOX").getNumber().doubleValue())).setScale(4, BigDecimal.ROUND_HALF_UP));
							if(doAll){
								r.getField("ACT_QTY").setNumber(r.getField("ALLOC_QTY").getNumber());
							}else{
								r.getField("ACT_QTY").setNumber(BigDecimal.ZERO);
							}
							r.getField("FROM_LOC_ID").setNumber(gmna.getRecord(n).getField("FROM_LOC_ID").getNumber());
							r.getField("TO_LOC_ID").setNumber(gmna.getRecord(n).getField("TO_LOC_ID").getNumber());
							r.getField("LINE_NUM").setNumber(ers.getBigDecimal("LINE_NUM"));
							r.post();
						}
					}
					// Lines for the same product, source and target location are merged by summing
					// planned and actual quantities.
					gmnp = RecordSetHelper.aggregateRecordSet(gmnp, 
							new String[]{"PROD_ID","FROM_LOC_ID","TO_LOC_ID"}, new String[]{"ALLOC_QTY","ACT_QTY"}, new String[]{"LINE_NUM"});//聚合gmnp明细表
				}
				if(key.equals(StockForm.ASSORTED_BOXED)){//处理得到的产品插入到明细表
					gmnb = noteSets[m];
					for(int n = 0; n <gmnb.recordCount(); n++){
						instc.setString("BOX_CODE", gmnb.getRecord(n).getField("BOX_CODE").getString());
						instc.setBigDecimal("FROM_LOC_ID", gmnb.getRecord(n).getField("FROM_LOC_ID").getNumber());
						instc.setBigDecimal("TO_LOC_ID", gmnb.getRecord(n).getField("TO_LOC_ID").getNumber());
						// Each box is expanded into its product lines for the same source and
						// target locations before merging.
						RecordSetHelper.appendFromResultSet(instc.executeQuery(), gmnp);
					}
					gmnp = RecordSetHelper.aggregateRecordSet(gmnp, 
							new String[]{"PROD_ID","FROM_LOC_ID","TO_LOC_ID"}, new String[]{"ALLOC_QTY","ACT_QTY"}, new String[]{"LINE_NUM"});//聚合gmnp明细表
					gmna = RecordSetHelper.aggregateRecordSet(gmna,
							new String[]{"PROD_CLS_ID","COLOR_ID","EDITION","EGN_STR","FROM_LOC_ID","TO_LOC_ID"},
							new String[]{"ALLOC_BOX","ACT_BOX"}, new String[]{"SAT_ID","UNIT_QTY","LINE_NUM"});
				}
				if(key.equals(StockForm.BULK_BOXED)){//处理得到的产品插入到明细表
					gmnb = noteSets[m];
					for(int n = 0; n <gmnb.recordCount(); n++){
						instc.setString("BOX_CODE", gmnb.getRecord(n).getField("BOX_CODE").getString());
						instc.setBigDecimal("FROM_LOC_ID", gmnb.getRecord(n).getField("FROM_LOC_ID").getNumber());
						instc.setBigDecimal("TO_LOC_ID", gmnb.getRecord(n).getField("TO_LOC_ID").getNumber());
						RecordSetHelper.appendFromResultSet(instc.executeQuery(), gmnp);
					}
					gmnp = RecordSetHelper.aggregateRecordSet(gmnp, 
							new String[]{"PROD_ID","FROM_LOC_ID","TO_LOC_ID"}, new String[]{"ALLOC_QTY","ACT_QTY"}, new String[]{"LINE_NUM"});//聚合gmnp明细表
				}
				//流向单表头类、明细、箱子、托盘放入到标准数据集中
					RecordSetHelper.saveToDeltaRecordSet(gmn, gmn4insert[0]);
					copyToDelta(gmnp, gmn4insert[1]);
					copyToDelta(gmna, gmn4insert[2]);
					copyToDelta(gmnb, gmn4insert[3]);
				// The note is saved through the home interface; on failure the error text from it
				// is raised.
				if(!gmnHome.add(null, gmn4insert, vh, null ,errHolder)){
					throw new Exception(errHolder.value);
				}
				// The working sets are emptied after saving so another note would start from empty
				// sets.
				gmn.clear();
				gmnp.clear();
				gmna.clear();
				gmnb.clear();
			}
		}
	}

    /**
     * Turns a comma-separated id string into a plain-number list for an SQL IN clause. Example: "
     * 7, 12" becomes "7, 12". A blank entry fails the BigDecimal parse.
     */
    private static String toIdList(String ids) {
        StringBuilder sb = new StringBuilder();
        for (String s : ids.split(",")) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(new BigDecimal(s.trim()).toPlainString());
        }
        return sb.toString();
    }


}
