/*
 * Drives an article return note through the server-side waiter inside one call that is marked for
 * rollback. It seeds warehouse 990702 with a receiving mode and a stock-tracked product, then adds
 * a one-line note. It confirms and checks the note with the key that add returns. It asserts the
 * receiving task and the expected stock quantity, and that a second check fails.
 */
package com.jalratro.crosslink.generalaffairs.article.waiter;

import com.jalratro.crosslink.generalaffairs.article.homeintf.ArticleReturnNoteHome;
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
import static org.junit.Assert.assertFalse;

/**
 * An article return note goes add -> confirm -> check (ArticleReturnNoteWaiter as its frame calls
 * it): once checked the receiving warehouse gets a receiving task for the returned articles and
 * expects them in stock; it cannot be checked twice. Rolled back.
 */
public class ArticleReturnNoteWaiterTest {

    @Test
    public void checkedReturnAwaitsTheArticles() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // The warehouse's only receiving mode row is 'ATRT', with AUTO_EXEC set to 'F'. Both
            // the warehouse and the product class are stock-tracked.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (990702, 'T990702', 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                    + "AST_ADOPTED) VALUES (990702, 1, 1, 'A', 'T', 'F', 'F', 'F')",
                    "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (990702, 'ATRT', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED) VALUES (990702, 'T990702', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (990702, 'T990702', 990702)");
            ArticleReturnNoteHome notes = WaiterFactory.getWaiter(ArticleReturnNoteHome.class);
            RecordSet[] arn = DocFixture.structure(notes, 3);
            DocFixture.row(arn[0], "RCV_WAREH_ID", 990702, "DEPT_ID", 1, "BXI_ENABLED", "F");
            // A single line of 4 units at a price of 5, so VAL is 4 × 5 = 20.
            DocFixture.row(arn[1], "LINE_NUM", 1, "PROD_ID", 990702, "QTY", 4, "FNL_PRICE", 5, "VAL", 20);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            // A key of {null, null} adds a new note. The returned key's second element is the note
            // number used in the queries below.
            DocFixture.ok(m, notes.add(new Object[] {null, null}, DocFixture.deltas(arn), key, new VariantHolder<Object>(), m));
            DocFixture.ok(m, notes.confirm(key.value, null, m));
            DocFixture.ok(m, notes.check(key.value, null, m));
            Object num = ((Object[]) key.value)[1];
            // The task quantity 4 is the quantity of the note's only line.
            assertEquals(4, Sql.number("SELECT TTL_QTY FROM WAREH_RCV_TASK WHERE TASK_DOC_TYPE = 'ARN' AND TASK_DOC_NUM = :N",
                    "N", num).intValue());
            // The test inserts no WAREH_STK row itself, so the expected 4 is the note's own
            // quantity, recorded as expected stock for this warehouse and product.
            assertEquals(4, Sql.number("SELECT QTY_EXPD FROM WAREH_STK WHERE WAREH_ID = 990702 AND PROD_ID = 990702").intValue());
            // A second check of the same note returns false.
            assertFalse(notes.check(key.value, null, m));
            TxUnit.setRollback();
            return null;
        });
    }
}
