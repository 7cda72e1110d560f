/*
 * Adds a give-back note over fixture rows, moves it through confirm and check, then suspends it
 * and reads the warehouse delivery task row. The fixture unit, warehouse, delivery mode, product
 * and types are inserted in the same session transaction as the note. The waiter therefore sees
 * them, and the final rollback removes them together with the note. The caller supplies the note
 * number instead of leaving it empty, which lets the task query name it as a literal.
 */
package com.jalratro.crosslink.material.customersupply.waiter;

import com.jalratro.crosslink.material.customersupply.homeintf.MaterialGiveBackNoteHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A material give-back note as its frame drives it (MaterialGiveBackNoteWaiter): once checked its
 * warehouse gets a delivery task under the note's number, which suspending the note suspends.
 * Rolled back.
 */
public class MaterialGiveBackNoteWaiterTest {

    @Test
    public void suspendingACheckedNoteSuspendsItsDeliveryTask() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // The warehouse's delivery mode row uses mode MTGB with AUTO_EXEC off; the give-back
            // type refers to the inserted MRM_TYPE, so that type is inserted before it.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (991431, 'T991431', 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                    + "AST_ADOPTED) VALUES (991431, 1, 1, 'A', 'F', 'F', 'F', 'F')",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (991431, 'MTGB', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (991431, 'T991431')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991431, 'T991431', 991431)",
                    "INSERT INTO MRM_TYPE (MRM_TYPE, DESCRIPTION) VALUES ('T991431', 'T991431')",
                    "INSERT INTO MGB_TYPE (MGB_TYPE, DESCRIPTION, MRM_TYPE, ACTIVE) VALUES ('T991431', 'T991431', 'T991431', 'T')");
            MaterialGiveBackNoteHome notes = WaiterFactory.getWaiter(MaterialGiveBackNoteHome.class);
            RecordSet[] mgb = DocFixture.structure(notes, 2);
            DocFixture.row(mgb[0], "MGB_TYPE", "T991431", "MRM_TYPE", "T991431", "DELIV_WAREH_ID", 991431, "RCV_UNIT_ID", 1);
            // VAL is given as QTY times UNIT_PRICE, 7 × 2 = 14.
            DocFixture.row(mgb[1], "LINE_NUM", 1, "PROD_ID", 991431, "QTY", 7, "UNIT_PRICE", 2, "VAL", 14);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            // The second key element is the note number, T991431, which the query below matches
            // against TASK_DOC_NUM.
            DocFixture.ok(m, notes.add(new Object[] {null, "T991431"}, DocFixture.deltas(mgb), key, new VariantHolder<Object>(), m));
            DocFixture.ok(m, notes.confirm(key.value, null, m));
            DocFixture.ok(m, notes.check(key.value, null, m));
            DocFixture.ok(m, notes.suspend(key.value, null, m));
            // The task is expected from check, so suspend runs after check for this row to be
            // there to read.
            assertEquals("T", Sql.string("SELECT SUSPENDED FROM WAREH_DELIV_TASK WHERE TASK_DOC_TYPE = 'MGB' AND TASK_DOC_NUM = 'T991431'"));
            TxUnit.setRollback();
            return null;
        });
    }
}
