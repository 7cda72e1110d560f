/*
 * Holds two cases, each in one COMMIT session ended by a rollback request. The first seeds a
 * warehouse, its receiving mode and two products in separate classes, adds a goods receipt note
 * through GoodsReceiptNoteHome, then passes the returned key and a parameter map to
 * PutAwayNoteWaiter.generateByGrn and counts the notes made for that receipt. The second writes a
 * put-away note with two detail lines and one PAN_UID row directly, and reads it back through get,
 * checking the fifth returned set.
 */
package com.jalratro.crosslink.logistics.receiving.waiter;

import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.PutAwayNoteHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Put-away notes generated from a goods receipt note (PutAwayNoteWaiter.generateByGrn): split by
 * product class, a receipt of two classes gets a note for each. Rolled back.
 */
public class PutAwayNoteWaiterTest {

    @Test
    public void splitByProductClassGivesANoteEach() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (991901, 'T991901', 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                    + "AST_ADOPTED) VALUES (991901, 1, 1, 'A', 'T', 'F', 'F', 'F')",
                    "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (991901, 'PURC', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED) VALUES (991901, 'T991901', 'T'), "
                    + "(991902, 'T991902', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991901, 'T991901', 991901), "
                    + "(991902, 'T991902', 991902)");
            GoodsReceiptNoteHome notes = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
            // grn[0] receives the header row and grn[1] the lines.
            RecordSet[] grn = DocFixture.structure(notes, 5);
            DocFixture.row(grn[0], "WAREH_ID", 991901, "RCV_MODE", "PURC", "DELIV_UNIT_ID", 1);
            // Line values follow quantity × price: 4 × 5 = 20 here and 3 × 5 = 15 on the next
            // line, both with tax 0.
            DocFixture.row(grn[1], "LINE_NUM", 1, "PROD_ID", 991901, "QTY", 4, "FNL_PRICE", 5, "VAL", 20, "TAX", 0);
            DocFixture.row(grn[1], "LINE_NUM", 2, "PROD_ID", 991902, "QTY", 3, "FNL_PRICE", 5, "VAL", 15, "TAX", 0);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            // On success the key holder holds an Object[] whose first element is a BigDecimal and
            // whose second is the receipt number; both are used below.
            DocFixture.ok(m, notes.add(null, DocFixture.deltas(grn), key, null, m));
            HashMap<String, Object> params = new HashMap<String, Object>();
            // Zone splitting is off and splitting is by product class, so the two products of
            // different classes should land on separate notes.
            params.put("PAN_SPLITTED_BY_ZONE", "F");
            params.put("PAN_PRODUCT_SPLITTED_BY", "PROD_CLS");
            params.put("PAN_DEFAULT_PUT_AWAY_ALL", "F");
            String grnNum = (String) ((Object[]) key.value)[1];
            DocFixture.ok(m, WaiterFactory.getWaiter(PutAwayNoteHome.class).generateByGrn(
                    (BigDecimal) ((Object[]) key.value)[0], grnNum, params, m));
            // Two notes for unit 1 and this receipt number, one per class; a single combined note
            // would give 1.
            assertEquals(2, Sql.number("SELECT COUNT(*) FROM PAN WHERE UNIT_ID = 1 AND GRN_NUM = :N", "N", grnNum)
                    .intValue());
            // Undoes the seed, the receipt and the generated notes.
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void uidRowLoadsOnceWithItsProductsLocation() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO PAN (UNIT_ID, PAN_NUM, PROGRESS, SUSPENDED) VALUES (1, 'T991903', 'PG', 'F')",
                    "INSERT INTO PAN_DTL (UNIT_ID, PAN_NUM, LINE_NUM, PROD_ID, LOC_ID) VALUES (1, 'T991903', 1, 991901, 991911), "
                    + "(1, 'T991903', 2, 991902, 991912)",
                    "INSERT INTO PAN_UID (UNIT_ID, PAN_NUM, LINE_NUM, PROD_UID, PROD_ID) VALUES (1, 'T991903', 1, 'U991903', 991902)");
            VariantHolder<Object> sets = new VariantHolder<Object>();
            // Key is unit 1 and the note number; the sets come back through the holder, and the
            // return value is not checked.
            WaiterFactory.getWaiter(PutAwayNoteHome.class).get(new Object[] { BigDecimal.ONE, "T991903" }, sets, null);
            RecordSet uid = ((RecordSet[]) sets.value)[4];
            // Exactly one row, so the UID row is not repeated for each detail line.
            assertEquals(1, uid.recordCount());
            assertEquals(991912, uid.getRecord(0).getField("LOC_ID").getNumber().intValue());
            TxUnit.setRollback();
            return null;
        });
    }
}
