/*
 * Drives an article requisition through the server-side waiter inside one call that is marked for
 * rollback. It seeds warehouse 990701 with a delivery mode and a stock-tracked product. It then
 * builds the document as record sets and adds it, and confirms and checks it using the key that
 * add returns. The assertions cover the stored total, the delivery task the check creates, and
 * remove failing afterwards.
 */
package com.jalratro.crosslink.generalaffairs.article.waiter;

import com.jalratro.crosslink.generalaffairs.article.homeintf.ArticleRequisitionHome;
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
 * An article requisition goes add -> confirm -> check (ArticleRequisitionWaiter as its frame calls
 * it): its total is the sum of its lines, and once checked the delivering warehouse gets a delivery
 * task for the articles; a checked requisition cannot be deleted. Rolled back.
 */
public class ArticleRequisitionWaiterTest {

    @Test
    public void checkedRequisitionAwaitsDelivery() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // Both the warehouse and the product class have STK_ADOPTED set to 'T'. The
            // warehouse's only delivery mode row is 'ATAP', with AUTO_EXEC set to 'F'.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (990701, 'T990701', 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                    + "AST_ADOPTED) VALUES (990701, 1, 1, 'A', 'T', 'F', 'F', 'F')",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (990701, 'ATAP', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED) VALUES (990701, 'T990701', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (990701, 'T990701', 990701)");
            ArticleRequisitionHome requisitions = WaiterFactory.getWaiter(ArticleRequisitionHome.class);
            // Three record sets are built; the test fills the first with the header and the second
            // with the lines.
            RecordSet[] arq = DocFixture.structure(requisitions, 3);
            DocFixture.row(arq[0], "DELIV_WAREH_ID", 990701, "DEPT_ID", 1, "BXI_ENABLED", "F");
            // Each VAL is QTY times FNL_PRICE: 3 × 4 = 12 here and 2 × 4 = 8 on the next line.
            DocFixture.row(arq[1], "LINE_NUM", 1, "PROD_ID", 990701, "QTY", 3, "FNL_PRICE", 4, "VAL", 12);
            DocFixture.row(arq[1], "LINE_NUM", 2, "PROD_ID", 990701, "QTY", 2, "FNL_PRICE", 4, "VAL", 8);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            // A key of {null, null} adds a new document. Add fills key.value with an array whose
            // second element is the document number.
            DocFixture.ok(m, requisitions.add(new Object[] {null, null}, DocFixture.deltas(arq), key,
                    new VariantHolder<Object>(), m));
            Object num = ((Object[]) key.value)[1];
            // The stored total is 12 + 8 = 20, the sum of the two line values.
            assertEquals(20, Sql.number("SELECT TTL_VAL FROM ARQ WHERE UNIT_ID = 1 AND ARQ_NUM = :N", "N", num).intValue());
            // Confirm and check are called in that order, each with the key from add.
            DocFixture.ok(m, requisitions.confirm(key.value, null, m));
            DocFixture.ok(m, requisitions.check(key.value, null, m));
            // Both lines are for the same product, so the delivery task's quantity is 3 + 2 = 5.
            assertEquals(5, Sql.number("SELECT TTL_QTY FROM WAREH_DELIV_TASK WHERE TASK_DOC_TYPE = 'ARQ' AND TASK_DOC_NUM = :N",
                    "N", num).intValue());
            // Remove returns false for the checked requisition, and assertFalse relies on that.
            assertFalse(requisitions.remove(key.value, m));
            TxUnit.setRollback();
            return null;
        });
    }
}
