/*
 * Saves the allocation of a goods balancing application (GBA) to its RIQ and/or ROQ documents,
 * then checks that the allocation is complete. allocate reads three flags from the GBA header row.
 * It folds the incoming match records into empty allocation record sets, merging duplicates by
 * key. When BXI is enabled, it also expands each box allocation into per-product quantities
 * through EGN_TBL_DTL. Both sets are written through ResolveHelper, and count queries then check
 * each document type. Any failure puts the message in retMsg, marks the transaction for rollback
 * and returns false.
 */
package com.jalratro.crosslink.partner.regulation.waiter;

import com.jalratro.crosslink.partner.regulation.homeintf.GoodsBalancingApplicationHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Implements GoodsBalancingApplicationHome and keeps no per-call state; every query and record set
 * lives inside allocate.
 */
public class GoodsBalancingApplicationWaiter implements GoodsBalancingApplicationHome {
    /**
     * Loaded once from the Res bundle in this class's package; it supplies the text raised when an
     * allocation check fails.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle(GoodsBalancingApplicationWaiter.class.getPackage().getName() + ".Res");

    /**
     * allocs must be a Record[] of match rows; any other type fails the cast inside the try and
     * yields false with a message. Returns true only after saving and passing every check.
     */
    public boolean allocate(String gbaNum, Object allocs, VariantHolder<String> retMsg) {
        // The labelled block lets the catch break out to the shared false return.
        allocation : {
            try {
                Record[] records = (Record[]) allocs;
                NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
                stmt.prepare("SELECT RIQ_BND, ROQ_BND, BXI_ENABLED FROM GBA WHERE GBA_NUM = :GBA_NUM");
                stmt.setString("GBA_NUM", gbaNum);
                ResultSet rs = stmt.executeQuery();
                rs.next();
                boolean riq_bnd = BoolStr.getBoolean(rs.getString("RIQ_BND"));
                boolean roq_bnd = BoolStr.getBoolean(rs.getString("ROQ_BND"));
                boolean bxi_enabled = BoolStr.getBoolean(rs.getString("BXI_ENABLED"));
                rs.close();
                RecordSet rsAlloc = new RecordSet();
                RecordSet rsBxiAlloc = new RecordSet();
                // The always-false condition returns no rows, so the record set gets the table's
                // columns but starts empty.
                stmt.prepare("SELECT * FROM GBA_DTL_ALLOC WHERE 1=2");
                RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rsAlloc);
                // The box set only gets columns when BXI is enabled; otherwise it stays unused.
                if (bxi_enabled) {
                    stmt.prepare("SELECT * FROM GBA_BXI_ALLOC WHERE 1=2");
                    RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rsBxiAlloc);
                }
                Object rsProd = null;
                Object rsEgn = null;
                // Each map sends a target allocation field to the match-record field that fills
                // it. This matches the sum below, where the target's QTY or BOX grows by the
                // record's QTY_MATCH or BOX_MATCH.
                HashMap<String, String> fieldMapRoq = new HashMap<String, String>();
                fieldMapRoq.put("DOC_UNIT_ID", "SRC_UNIT_ID");
                fieldMapRoq.put("DOC_NUM", "ROQ_NUM");
                HashMap<String, String> fieldMapRiq = new HashMap<String, String>();
                fieldMapRiq.put("DOC_UNIT_ID", "DEST_UNIT_ID");
                fieldMapRiq.put("DOC_NUM", "RIQ_NUM");
                // Box allocations go to the BXI set, plain ones straight to the detail set.
                RecordSet rsTarget = bxi_enabled ? rsBxiAlloc : rsAlloc;
                if (bxi_enabled) {
                    fieldMapRiq.put("BOX", "BOX_MATCH");
                    fieldMapRoq.put("BOX", "BOX_MATCH");
                } else {
                    fieldMapRiq.put("QTY", "QTY_MATCH");
                    fieldMapRoq.put("QTY", "QTY_MATCH");
                }
                // Both flags give RIQ and ROQ; RIQ alone gives RIQ; every other case gives ROQ,
                // including when neither flag is set.
                String[] docTypes = riq_bnd && roq_bnd ? new String[]{"RIQ", "ROQ"} : (riq_bnd ? new String[]{"RIQ"} : new String[]{"ROQ"});
                for (int i = 0; i < records.length; ++i) {
                    int idx;
                    Record r = records[i];
                    // Each match record yields one allocation row per document type. ROQ takes its
                    // unit from SRC_UNIT_ID and its number from ROQ_NUM; RIQ takes DEST_UNIT_ID
                    // and RIQ_NUM.
                    for (String docType : docTypes) {
                        if (bxi_enabled) {
                            // Box rows are keyed by product class, colour, edition and EGN_STR
                            // instead of a single product id.
                            idx = rsTarget.locate(0, new String[]{"DOC_UNIT_ID", "DOC_NUM", "DOC_TYPE", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"}, new Object[]{r.getField(docType.equals("ROQ") ? "SRC_UNIT_ID" : "DEST_UNIT_ID").getNumber(), r.getField(docType.equals("ROQ") ? "ROQ_NUM" : "RIQ_NUM").getString(), docType, r.getField("PROD_CLS_ID").getNumber(), r.getField("COLOR_ID").getNumber(), r.getField("EDITION").getString(), r.getField("EGN_STR").getString()}, 0);
                        } else {
                            idx = rsTarget.locate(0, new String[]{"DOC_UNIT_ID", "DOC_NUM", "DOC_TYPE", "PROD_ID"}, new Object[]{r.getField(docType.equals("ROQ") ? "SRC_UNIT_ID" : "DEST_UNIT_ID").getNumber(), r.getField(docType.equals("ROQ") ? "ROQ_NUM" : "RIQ_NUM").getString(), docType, r.getField("PROD_ID").getNumber()}, 0);
                        }
                        // A key already present is summed instead of duplicated. Two match records
                        // for the same ROQ and product with QTY_MATCH 3 and 4 give one row with
                        // QTY 7.
                        if (idx >= 0) {
                            Record target = rsTarget.getRecord(idx);
                            target.getField(bxi_enabled ? "BOX" : "QTY").setNumber(target.getField(bxi_enabled ? "BOX" : "QTY").getNumber().add(r.getField(bxi_enabled ? "BOX_MATCH" : "QTY_MATCH").getNumber()));
                            continue;
                        }
                        // A new row is filled through the field map, then stamped with its
                        // document type and the GBA number.
                        Record newTarget = rsTarget.append();
                        newTarget.copyFrom(records[i], docType.equals("ROQ") ? fieldMapRoq : fieldMapRiq);
                        newTarget.getField("DOC_TYPE").setString(docType);
                        newTarget.getField("GBA_NUM").setString(gbaNum);
                        newTarget.post();
                    }
                }
                // Slot 0 holds GBA_DTL_ALLOC changes and slot 1 holds GBA_BXI_ALLOC changes.
                DeltaRecordSet[] deltas = new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet()};
                if (bxi_enabled) {
                    // The box delta is taken here; the expansion loop below only reads rsBxiAlloc.
                    RecordSetHelper.saveToDeltaRecordSet(rsBxiAlloc, deltas[1]);
                    // expand box allocations into per-product quantities
                    stmt.prepare("SELECT A.PROD_ID, B.QTY * :BOX AS QTY FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ORDER BY A.PROD_ID");
                    // The prepared statement is reused, so every parameter is rebound for each box
                    // row.
                    for (int i = 0; i < rsBxiAlloc.recordCount(); ++i) {
                        Record a = rsBxiAlloc.getRecord(i);
                        stmt.setBigDecimal("PROD_CLS_ID", a.getField("PROD_CLS_ID").getNumber());
                        stmt.setBigDecimal("COLOR_ID", a.getField("COLOR_ID").getNumber());
                        stmt.setString("EDITION", a.getField("EDITION").getString());
                        stmt.setString("EGN_STR", a.getField("EGN_STR").getString());
                        stmt.setBigDecimal("BOX", a.getField("BOX").getNumber());
                        rs = stmt.executeQuery();
                        while (rs.next()) {
                            Record target;
                            BigDecimal prod_id = rs.getBigDecimal("PROD_ID");
                            BigDecimal qty = rs.getBigDecimal("QTY");
                            // Different box rows can expand to the same product for the same
                            // document. Their quantities are added into one detail row.
                            int idx = rsAlloc.locate(0, new String[]{"PROD_ID", "DOC_TYPE", "DOC_UNIT_ID", "DOC_NUM"}, new Object[]{prod_id, a.getField("DOC_TYPE").getString(), a.getField("DOC_UNIT_ID").getNumber(), a.getField("DOC_NUM").getString()}, 0);
                            if (idx >= 0) {
                                target = rsAlloc.getRecord(idx);
                                target.getField("QTY").setNumber(target.getField("QTY").getNumber().add(qty));
                                target.post();
                                continue;
                            }
                            Record newTarget = rsAlloc.append();
                            // The new row copies the box row with no field map, then gets its own
                            // product id and the expanded quantity.
                            newTarget.copyFrom(a, null);
                            newTarget.getField("PROD_ID").setNumber(prod_id);
                            newTarget.getField("QTY").setNumber(qty);
                            newTarget.post();
                        }
                        rs.close();
                    }
                }
                // When BXI is disabled, rsTarget is rsAlloc, so both branches save the detail set.
                RecordSetHelper.saveToDeltaRecordSet(bxi_enabled ? rsAlloc : rsTarget, deltas[0]);
                ResolveHelper helper = new ResolveHelper();
                helper.db = TxUnit.getConnection();
                helper.option = 1;
                // Every saved row is tied to this GBA through the GBA_NUM foreign key value.
                HashMap<String, String> fkv = new HashMap<String, String>();
                fkv.put("GBA_NUM", gbaNum);
                helper.foreignKeyValues = fkv;
                helper.table = "GBA_DTL_ALLOC";
                // Detail rows are saved before box rows, both on the same transaction connection.
                helper.save(deltas[0]);
                if (bxi_enabled) {
                    helper.table = "GBA_BXI_ALLOC";
                    helper.save(deltas[1]);
                }
                // The checks run after saving, so they read the rows just written. A failure
                // throws, and the catch marks that work for rollback.
                for (int i = 0; i < docTypes.length; ++i) {
                    // Returns a count only when a document type's allocated totals differ from the
                    // GBA detail totals. Nulls count as 0, so any count above zero is a mismatch.
                    stmt.prepare("SELECT COUNT(*) AS CNT FROM GBA_DTL A LEFT OUTER JOIN (SELECT GBA_NUM, PROD_ID, DOC_TYPE, SUM(QTY) AS ALLOC_QTY FROM GBA_DTL_ALLOC GROUP BY GBA_NUM, PROD_ID, DOC_TYPE) B ON (A.GBA_NUM = B.GBA_NUM AND A.PROD_ID = B.PROD_ID) WHERE A.GBA_NUM = :GBA_NUM AND B.DOC_TYPE = :DOC_TYPE HAVING SUM(A.QTY) <> SUM($IIF$(B.ALLOC_QTY IS NULL, 0 , B.ALLOC_QTY))");
                    stmt.setString("GBA_NUM", gbaNum);
                    stmt.setString("DOC_TYPE", docTypes[i]);
                    rs = stmt.executeQuery();
                    if (rs.next() && rs.getBigDecimal("CNT").intValue() > 0) {
                        throw new Exception(res.getString("MSG_ILLEGAL_GBA_ALLOCATION"));
                    }
                    // Counts detail products that have no allocation row at all for this document
                    // type.
                    stmt.prepare("SELECT COUNT(*) AS CNT FROM GBA_DTL A  WHERE A.GBA_NUM = :GBA_NUM AND NOT EXISTS(SELECT 1 FROM GBA_DTL_ALLOC K WHERE A.GBA_NUM = K.GBA_NUM AND A.PROD_ID = K.PROD_ID AND K.DOC_TYPE = :DOC_TYPE)");
                    stmt.setString("GBA_NUM", gbaNum);
                    stmt.setString("DOC_TYPE", docTypes[i]);
                    rs = stmt.executeQuery();
                    if (rs.next() && rs.getBigDecimal("CNT").intValue() > 0) {
                        throw new Exception(res.getString("MSG_ILLEGAL_GBA_ALLOCATION"));
                    }
                    rs.close();
                    // The two box-level checks below apply only when BXI is enabled.
                    if (!bxi_enabled) continue;
                    // This is the box version of the total check, comparing GBA_BXI BOX sums with
                    // the allocated boxes.
                    stmt.prepare("SELECT COUNT(*) AS CNT FROM GBA_BXI A LEFT OUTER JOIN (SELECT GBA_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, DOC_TYPE, SUM(BOX) AS ALLOC_BOX FROM GBA_BXI_ALLOC GROUP BY GBA_NUM, PROD_CLS_ID, COLOR_ID, EDITION, EGN_STR, DOC_TYPE) B ON (A.GBA_NUM = B.GBA_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID AND A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND A.EGN_STR = B.EGN_STR) WHERE A.GBA_NUM = :GBA_NUM AND B.DOC_TYPE = :DOC_TYPE HAVING SUM(A.BOX) <> SUM($IIF$(B.ALLOC_BOX IS NULL, 0 , B.ALLOC_BOX))");
                    stmt.setString("GBA_NUM", gbaNum);
                    stmt.setString("DOC_TYPE", docTypes[i]);
                    rs = stmt.executeQuery();
                    if (rs.next() && rs.getBigDecimal("CNT").intValue() > 0) {
                        throw new Exception(res.getString("MSG_ILLEGAL_GBA_ALLOCATION"));
                    }
                    // Counts box lines that have no allocation for this document type.
                    stmt.prepare("SELECT COUNT(*) AS CNT FROM GBA_BXI A  WHERE A.GBA_NUM = :GBA_NUM AND NOT EXISTS(SELECT 1 FROM GBA_BXI_ALLOC K WHERE A.GBA_NUM = K.GBA_NUM AND A.PROD_CLS_ID = K.PROD_CLS_ID AND A.COLOR_ID = K.COLOR_ID AND A.EDITION = K.EDITION AND A.EGN_STR = K.EGN_STR AND K.DOC_TYPE = :DOC_TYPE)");
                    stmt.setString("GBA_NUM", gbaNum);
                    stmt.setString("DOC_TYPE", docTypes[i]);
                    rs = stmt.executeQuery();
                    // An empty result or a zero count moves on to the next document type; a
                    // positive count falls through to the throw.
                    if (!rs.next() || rs.getBigDecimal("CNT").intValue() <= 0) continue;
                    throw new Exception(res.getString("MSG_ILLEGAL_GBA_ALLOCATION"));
                }
                stmt.close();
                return true;
            }
            catch (Exception e) {
                // The exception text is written into retMsg for the caller, and the transaction is
                // flagged so that nothing from this call is kept.
                ExceptionFormat.format(e, retMsg);
                TxUnit.setRollback();
                break allocation;
            }
        }
        // Reached only through the catch block's break.
        return false;
    }
}
