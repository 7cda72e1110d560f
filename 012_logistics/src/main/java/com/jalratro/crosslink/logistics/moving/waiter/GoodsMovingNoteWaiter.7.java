package com.jalratro.crosslink.logistics.moving.waiter;

import com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingApplicationHome;
import com.jalratro.crosslink.logistics.moving.homeintf.GoodsMovingNoteHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Waiter for goods-moving notes: it allocates stock to source locations for one note and saves it
 * through GoodsMovingNoteHome.add.
 */
public class GoodsMovingNoteWaiter implements GoodsMovingNoteHome {
    private static final String GMN_WAREH_LOC_SELECT = "SELECT F.UNIT_ID, F.GMN_NUM, " +
        "F.WAREH_ID, G.LOC_ID, G.LOC_NUM, G.LOC_NAME FROM (GMN F LEFT OUTER " +
        "JOIN WAREH_LOC G ON (F.WAREH_ID=G.WAREH_ID)) ";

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

        SysParameterHome sysParameter = (SysParameterHome)
                                        WaiterFactory.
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
            if (!((GoodsMovingApplicationHome)
                  WaiterFactory.getWaiter(GoodsMovingApplicationHome.class)).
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
        GoodsMovingNoteHome goodsMovingNote = (
            GoodsMovingNoteHome) WaiterFactory.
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
            // the requested BOX. Rows receive ALLOC_BOX = min(BOX, STK_BOX), truncated to int,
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
                            BigDecimal allocBox = new BigDecimal(Math.min(availableAstStock.getRecord(row).getField("BOX")
                                    .getNumber().intValue(),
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
                        // Loose rows get min(QTY, STK_QTY). intValue drops any fractional part of
                        // either value.
                        BigDecimal allocQty = new BigDecimal(Math.min(availableBstStock.getRecord(row).getField("QTY").getNumber()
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
                        // When product IDs match, no row is written. Only the line pointer moves,
                        // or the stock pointer once lines run out.
                        if (stockProdId.equals(gmnLineRecords[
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
                        // ALLOC_QTY become product lines, and rows with a value become whole-box
                        // lines.
                        if (!(lineAllocQty.compareTo(lineQty) >= 0 &&
                              lineAllocQty.compareTo(lineQty) != 0) &&
                            availableStockProducts[index].getField(
                                "ALLOC_QTY").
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
                                gmnLineRecords[index].getField(
                                    "QTY").
                                    setNumber(lineQty.add(lineAllocQty.negate()));
                            }
                            index++;
                        } else if (!(lineAllocQty.compareTo(lineQty) >= 0 &&
                                     lineAllocQty.compareTo(lineQty) != 0) &&
                                   availableStockProducts[index].getField(
                                       "ALLOC_QTY").isNull() == false) {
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
            formNum = (String) iterator.next();
            recordSets = (RecordSet[]) formSets.get(formNum);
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
                            re.getField("ALLOC_QTY").setNumber((new BigDecimal(rs3.getBigDecimal("QTY").doubleValue() * gmnBxi.getRecord(m).getField("ALLOC_BOX").getNumber().doubleValue())).setScale(4, 4));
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

}
