package com.jalratro.crosslink.logistics.delivering.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.PickingNoteHome;
import com.jalratro.crosslink.logistics.stock.homeintf.AssortedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome;
import com.jalratro.crosslink.logistics.stock.homeintf.StockHome;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.homeintf.EigenStringHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Server-side implementation of PickingNoteHome. The SQL constants below are base SELECTs with no
 * WHERE clause, so callers must add their own filter on unit and picking-note number.
 */
public class PickingNoteWaiter implements PickingNoteHome {
    private static final String headerSql =
        "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.PKN_NUM, A.DOC_DATE, " +
        "A.GDN_NUM, A.ALLOC_STK_FORM," +
        "A.ACT_STK_FORM, A.TTL_ALLOC_QTY, A.TTL_ALLOC_BOX, A.TTL_ACT_QTY, " +
        "A.TTL_ACT_BOX, A.PICKER_ID, C.PRSNL_NUM AS PICKER_NUM, " +
        "D.FULL_NAME AS PICKER_NAME, A.OPR_ID, E.PRSNL_NUM AS OPR_NUM, " +
        "F.FULL_NAME AS OPR_NAME, A.OP_TIME, A.PROGRESS, A.SUSPENDED, " +
        "A.REMARKS , G.LOC_ADOPTED, G.WAREH_ID, H.AST_ADOPTED, " +
        "H.BST_ADOPTED,I.UNIT_NUM AS WAREH_NUM, J.UNIT_NAME AS WAREH_NAME, " +
        "H.UID_ADOPTED, H.PICK_UID_REQD " +
        "FROM ((((((((((PKN A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))" +
        "LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (A.PICKER_ID = C.PRSNL_ID AND " +
        "A.UNIT_ID = C.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL D ON " +
        "(A.PICKER_ID = D.PRSNL_ID))LEFT OUTER JOIN SYS_PRSNL_OWNER E ON " +
        "(A.OPR_ID = E.PRSNL_ID AND A.UNIT_ID = E.OWNER_ID)) LEFT OUTER " +
        "JOIN SYS_PRSNL F ON (A.OPR_ID = F.PRSNL_ID)) LEFT OUTER JOIN STB G ON " +
        "(A.UNIT_ID = G.UNIT_ID AND A.GDN_NUM = G.STB_NUM))LEFT OUTER JOIN " +
        "WAREH H ON (G.WAREH_ID = H.WAREH_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER I " +
        "ON (H.WAREH_ID = I.UNIT_ID AND H.OWNER_ID = I.OWNER_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT J ON (G.WAREH_ID = J.UNIT_ID)) " +
        "LEFT OUTER JOIN GDN K ON (A.UNIT_ID = K.UNIT_ID AND A.GDN_NUM = K.GDN_NUM)) ";

    private static final String detailSql =
        "SELECT A.PROD_ID, B.PROD_CODE, C.PROD_CLS_ID, C.PROD_CLS_CODE, " +
        "C.PROD_NAME, C.UID_ADOPTED, C.QTY_DIGIT, B.COLOR_ID, B.EDITION, " +
        "C.SPEC_GRP_ID, B.SPEC_ID, A.LINE_NUM, A.ROW_NUM, A.ALLOC_QTY, " +
        "A.ACT_QTY, A.REMARKS, D.WAREH_ID, A.LOC_ID, D.LOC_NUM, D.LOC_NAME " +
        "FROM (((PKN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
        "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))" +
        "LEFT OUTER JOIN WAREH_LOC D ON(A.LOC_ID = D.LOC_ID)) ";

    /**
     * The unit joined as G comes from the digits after '@' in EGN_STR. With no '@', the unit
     * columns are null.
     */
    private static final String boxItemSql =
        "SELECT A.PROD_CLS_ID, B.PROD_CLS_CODE, B.PROD_NAME, B.UID_ADOPTED, " +
        "B.QTY_DIGIT, A.COLOR_ID, A.EDITION, B.SPEC_GRP_ID, A.EGN_STR, " +
        "A.LINE_NUM, A.SAT_ID, E.SAT_NUM, A.UNIT_QTY, G.UNIT_CODE AS BXI_UNIT_CODE, " +
        "G.UNIT_NAME AS BXI_UNIT_NAME, A.ALLOC_BOX, A.ACT_BOX, A.REMARKS, " +
        "D.WAREH_ID, A.LOC_ID, D.LOC_NUM, D.LOC_NAME " +
        "FROM ((((PKN_BXI A INNER JOIN PROD_CLS B " +
        "ON (A.PROD_CLS_ID = B.PROD_CLS_ID))" +
        "LEFT OUTER JOIN WAREH_LOC D ON(A.LOC_ID = D.LOC_ID)) " +
        "LEFT OUTER JOIN SAT E ON (A.SAT_ID = E.SAT_ID)) " +
        " LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(A.EGN_STR, '@') >= 1, " +
        "$STRTONUMBER$($SUBSTR$(A.EGN_STR, $POS$(A.EGN_STR, '@') + 1, $STRLEN$(A.EGN_STR))), NULL))) ";

    private static final String boxSql =
        "SELECT A.BOX_CODE, A.LINE_NUM, A.ALLOC_BOX, A.ACT_BOX, " +
        "B.BXI_ENABLED, B.PROD_CLS_ID, " +
        "B.COLOR_ID, B.EDITION, B.EGN_STR, B.SAT_ID, B.TTL_QTY, A.LOC_ID, " +
        "D.LOC_NUM AS LOC_NUM " +
        "FROM ((PKN_BOX A LEFT OUTER JOIN BOX B ON " +
        "(A.BOX_CODE= B.BOX_CODE))LEFT OUTER JOIN WAREH_LOC D ON(A.LOC_ID = D.LOC_ID))";

    /**
     * Returns one row per matching PKN_DTL line for the same note and product, with a null LOC_ID
     * when none matches.
     */
    private static final String PICKING_NOTE_UID_LOCATION_QUERY =
"SELECT A.PROD_UID, A.PROD_ID, A.LINE_NUM, B.LOC_ID " +
"FROM PKN_UID A LEFT OUTER JOIN PKN_DTL B ON (A.UNIT_ID = B.UNIT_ID AND " +
"A.PKN_NUM = B.PKN_NUM AND A.PROD_ID = B.PROD_ID)";

    /**
     * 重新设置DeltaRecordSet中的某一个字段
     * @param deltaSet DeltaRecordSet
     * @param fieldName String
     */
    private void resetField(DeltaRecordSet deltaSet, String fieldName) {
        // Walks backwards because state-3 records may be deleted inside the loop, and deleting
        // shifts the indexes of the records after it.
        for (int i = deltaSet.recordCount() - 1; i >= 0; i--) {
            // State-1 records get the field set to zero.
            if (deltaSet.getState(i) == 1) {
                deltaSet.getNewRecord(i).getField(fieldName).setNumber(BigDecimal.
                    ZERO);
            } else if (deltaSet.getState(i) == 2) {
                // State-2 records get the field put back to its old value, so any change to this
                // field is dropped.
                deltaSet.getNewRecord(i).getField(fieldName).setNumber(deltaSet.
                    getOldRecord(i).getField(fieldName).getNumber());
            } else if (deltaSet.getState(i) == 3) {
                // A state-3 record is removed only when the field is non-zero. A record whose
                // field is already zero is kept.
                if (deltaSet.getNewRecord(i).getField(fieldName).getNumber().
                    compareTo(BigDecimal.ZERO) != 0) {
                    // Tracing is off so the removal is not itself recorded as a delta change.
                    // Tracing is then set back to true, not to its earlier value.
                    deltaSet.setTrace(false);
                    deltaSet.getNewRecordSet().delete(i);
                    deltaSet.setTrace(true);
                }
            }
        }
    }

    /**
     * 按拣货单的分配库存形态登记库位待处理数量
     * @param args Object，{单位ID, 拣货单号}
     * @throws Exception
     */
    private void registerStockLocations(Object args) throws Exception {
        // args must be an Object[] of {unit ID as BigDecimal, picking-note number as String}. Any
        // other shape fails on the cast.
        BigDecimal unitId = (BigDecimal) ( (Object[]) args)[0];
        String pknNum = (String) ( (Object[]) args)[1];
        NamedStatement ns = new NamedStatement(TxUnit.getConnection());
        ns.prepare(
            "SELECT A.ALLOC_STK_FORM, B.WAREH_ID, C.LOC_ADOPTED " +
            "FROM ((PKN A LEFT OUTER JOIN STB B ON " +
            "(A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) " +
            "LEFT OUTER JOIN WAREH C ON (B.WAREH_ID = C.WAREH_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("PKN_NUM", pknNum);
        ResultSet iRs = ns.executeQuery();
        // Assumes the note exists. The result of next() is not checked, so a missing note fails
        // when the columns are read.
        iRs.next();
        BigDecimal warehId = iRs.getBigDecimal("WAREH_ID");
        String allocStkForm = iRs.getString("ALLOC_STK_FORM");
        boolean locAdopted = BoolStr.getBoolean(iRs.getString("LOC_ADOPTED"));
        iRs.close();
        // Warehouses that do not use locations have nothing to register, so this returns before
        // any stock service is called.
        if (!locAdopted) {
            return;
        }
        RecordSet locRs = new RecordSet();
        VariantHolder outError = new VariantHolder();
        // The allocated stock form chooses the stock service and the source rows. Boxed forms
        // register per box from PKN_BOX, ASSORTED registers per assortment from PKN_BXI, and every
        // other form registers per product from PKN_DTL.
        if (allocStkForm.equals(StockForm.ASSORTED_BOXED) ||
            allocStkForm.equals(StockForm.BULK_BOXED)) {
            ns.prepare(
                "SELECT BOX_CODE, LOC_ID, ALLOC_BOX AS QTY " +
                "FROM PKN_BOX WHERE UNIT_ID = :UNIT_ID AND PKN_NUM = :PKN_NUM");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("PKN_NUM", pknNum);
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), locRs);
            BoxedStockHome bsh = (BoxedStockHome)WaiterFactory.getWaiter(
                BoxedStockHome.class);
            // A false return is turned into an exception carrying the service's message, so the
            // caller's transaction fails and is not left half-registered.
            if (!bsh.registerLocationPending(warehId,
                                             "CM", "PKN",
                                             unitId, pknNum, locRs, false,
                                             outError)) {
                throw new Exception( (String) outError.value);
            }
        }
        else if (allocStkForm.equals(StockForm.ASSORTED)) {
            // The assortment rows are grouped by class, colour, edition, eigen string and
            // location, and their boxes are summed. The IIF turns an all-NULL sum into 0 so the
            // service never gets a null quantity.
            ns.prepare(
                "SELECT A.PROD_CLS_ID, B.STK_ADOPTED, " +
                "A.COLOR_ID, A.EDITION, A.EGN_STR, MAX(A.SAT_ID) AS SAT_ID, " +
                "MAX(A.UNIT_QTY) AS UNIT_QTY, A.LOC_ID, " +
                "$IIF$(SUM(A.ALLOC_BOX) IS NULL, 0, SUM(A.ALLOC_BOX)) AS QTY " +
                "FROM PKN_BXI A INNER JOIN PROD_CLS B ON (A.PROD_CLS_ID = " +
                "B.PROD_CLS_ID) WHERE A.UNIT_ID = :UNIT_ID AND " +
                "A.PKN_NUM = :PKN_NUM " +
                "GROUP BY A.PROD_CLS_ID, B.STK_ADOPTED, " +
                "A.COLOR_ID, A.EDITION, A.EGN_STR, A.LOC_ID");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("PKN_NUM", pknNum);
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), locRs);
            AssortedStockHome ash = (AssortedStockHome)WaiterFactory.getWaiter(
                AssortedStockHome.class);
            if (!ash.registerLocationPending(warehId,
                                             "CM", "PKN",
                                             unitId, pknNum, locRs, false,
                                             outError)) {
                throw new Exception( (String) outError.value);
            }
        }
        else {
            // Groups product lines by product and location and sums the allocated quantity, with 0
            // in place of a NULL sum.
            ns.prepare(
                "SELECT A.PROD_ID, A.LOC_ID, C.STK_ADOPTED, " +
                "$IIF$(SUM(A.ALLOC_QTY) IS NULL, 0, SUM(A.ALLOC_QTY)) AS QTY " +
                "FROM ((PKN_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))" +
                " INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
                "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM " +
                "GROUP BY A.PROD_ID, A.LOC_ID, C.STK_ADOPTED ");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("PKN_NUM", pknNum);
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), locRs);
            StockHome sh = (StockHome)WaiterFactory.getWaiter(StockHome.class);
            if (!sh.registerLocationPending(warehId, "CM", "PKN",
                                            unitId, pknNum, locRs, false,
                                            outError)) {
                throw new Exception( (String) outError.value);
            }
        }
    }

    /**
     * 撤销拣货单登记的库位待处理数量
     * @param args Object，{单位ID, 拣货单号}
     * @throws Exception
     */
    private void deregisterStockLocations(Object args) throws Exception {
        // Takes the same {unit ID, picking-note number} arguments and chooses the branch the same
        // way as registerStockLocations, so it undoes exactly what that method registered.
        BigDecimal unitId = (BigDecimal) ( (Object[]) args)[0];
        String pknNum = (String) ( (Object[]) args)[1];
        NamedStatement ns = new NamedStatement(TxUnit.getConnection());
        ns.prepare(
            "SELECT A.ALLOC_STK_FORM, B.WAREH_ID, C.LOC_ADOPTED " +
            "FROM ((PKN A LEFT OUTER JOIN STB B ON " +
            "(A.UNIT_ID = B.UNIT_ID AND A.GDN_NUM = B.STB_NUM)) " +
            "LEFT OUTER JOIN WAREH C ON (B.WAREH_ID = C.WAREH_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.PKN_NUM = :PKN_NUM");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setString("PKN_NUM", pknNum);
        ResultSet iRs = ns.executeQuery();
        iRs.next();
        BigDecimal warehId = iRs.getBigDecimal("WAREH_ID");
        String allocStkForm = iRs.getString("ALLOC_STK_FORM");
        boolean locAdopted = BoolStr.getBoolean(iRs.getString("LOC_ADOPTED"));
        iRs.close();
        // Nothing was registered when the warehouse does not use locations, so there is nothing to
        // undo.
        if (!locAdopted) {
            return;
        }
        VariantHolder outError = new VariantHolder();
        if (allocStkForm.equals(StockForm.ASSORTED_BOXED) ||
            allocStkForm.equals(StockForm.BULK_BOXED)) {
            BoxedStockHome bsh = (BoxedStockHome)WaiterFactory.getWaiter(
                BoxedStockHome.class);
            if (!bsh.deregisterLocationPending(warehId, "CM", "PKN",
                                               unitId, pknNum, outError)) {
                throw new Exception((String) outError.value);
            }
        }
        else if (allocStkForm.equals(StockForm.ASSORTED)) {
            AssortedStockHome ash = (AssortedStockHome)WaiterFactory.getWaiter(
                AssortedStockHome.class);
            if (!ash.deregisterLocationPending(warehId, "CM", "PKN",
                                               unitId, pknNum, outError)) {
                throw new Exception((String) outError.value);
            }
        }
        else {
            StockHome sh = (StockHome)WaiterFactory.getWaiter(StockHome.class);
            if (!sh.deregisterLocationPending(warehId, "CM", "PKN",
                                              unitId, pknNum, outError)) {
                throw new Exception((String) outError.value);
            }
        }
    }

    /**
     * 重排行号后，将记录集中的记录作为新增记录复制到DeltaRecordSet
     * @param rs RecordSet
     * @param drs DeltaRecordSet
     */
    private void copyRecordsToDelta(RecordSet rs, DeltaRecordSet drs) {
        // post() comes first so that pending edits in rs are included in the copy.
        rs.post();
        drs.clear();
        boolean trace = drs.getTrace();
        // Tracing is off while rebuilding, so the clear and the appends are not logged as changes.
        // The caller's trace setting is restored at the end.
        drs.setTrace(false);
        drs.clear(rs.getFormat());
        for (int i = 0; i < rs.recordCount(); i++) {
            // LINE_NUM is renumbered 0, 1, 2 … in the current record order before each record is
            // cloned, so the clones carry the new numbers.
            rs.getRecord(i).getField("LINE_NUM").setNumber(new BigDecimal(i));
            Record rec = (Record)rs.getRecord(i).clone();
            rec.applyUpdates();
            // Every record is appended in state 1 with no old record, so the whole set is saved as
            // new rows.
            drs.append(rs.getRecordId(i), 1, rec,
                            null);
        }
        drs.setTrace(trace);
    }

    /**
     * 按规格配比计算可满足的数量，任一规格数量不足时返回零
     */
    private BigDecimal calcProportionalQty(String specStr, BigDecimal totalQty,
                                           Record[] recs, String qtyFieldName
                                           ) throws
        Exception {
        // Each row returned by parse is {spec ID, ratio quantity}. totalQty is expected to be the
        // sum of those ratio quantities.
        BigDecimal[][] specIds = ( (EigenStringHome) WaiterFactory.getWaiter(
            EigenStringHome.class)).parse(specStr);
        for (int i = 0; i < specIds.length; i++) {
            for (int j = 0; j < recs.length; j++) {
                if (recs[j].getField("SPEC_ID").getNumber().
                    compareTo(specIds[i][0]) == 0) {
                    // Any spec holding less than its ratio quantity makes the result zero.
                    if (specIds[i][1].compareTo(recs[j].getField(qtyFieldName).getNumber()) > 0) {
                        return BigDecimal.ZERO;
                    }
                }
            }
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < recs.length; i++) {
            sum = sum.add(recs[i].getField(qtyFieldName).getNumber());
        }
        BigDecimal result = BigDecimal.ZERO;
        // Each line scores by how close its share of the stock is to its share of the ratio. For
        // ratio {s1:2, s2:1}, totalQty 3, and stock s1=4, s2=1, the sum is 5. s1 gives 0.8/0.6667
        // → 0.8334 × 4 = 3.3336. s2 gives 0.2/0.3333 → 0.6001 × 1 = 0.6001. The result is 3.9337.
        for (int i = 0; i < recs.length; i++) {
            // Lines with zero quantity are skipped. Lines whose spec is not in the ratio still add
            // to sum but add no score.
            if (recs[i].getField(qtyFieldName).getNumber().compareTo(BigDecimal.ZERO) != 0) {
                for (int j = 0; j < specIds.length; j++) {
                    if (recs[i].getField("SPEC_ID").getNumber().
                        compareTo(specIds[j][0]) == 0) {
                        BigDecimal a = (BigDecimal)specIds[j][1].divide(totalQty,
                            4, BigDecimal.ROUND_HALF_UP);
                        BigDecimal b = (BigDecimal)recs[i].getField(qtyFieldName).
                            getNumber().divide(sum, 4,
                            BigDecimal.ROUND_HALF_UP);
                        // The shares are divided as min/max, so the proportion stays in (0, 1]
                        // whichever share is larger.
                        BigDecimal proportion = new BigDecimal(Math.min(a.doubleValue(),
                            b.doubleValue()) / Math.max(a.doubleValue(), b.doubleValue())).
                            setScale(4, BigDecimal.ROUND_HALF_UP);
                        BigDecimal actualResult = proportion.multiply(recs[i].getField(qtyFieldName).
                            getNumber());
                        result = result.add(actualResult);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true only when every value is below zero. An empty array also returns true.
     */
    private boolean allNegative(Record[] recs, String field) {
        for (int i = 0; i < recs.length; i++) {
            if (recs[i].getField(field).getNumber().compareTo(BigDecimal.ZERO) >= 0) {
                return false;
            }
        }
        return true;
    }

}
