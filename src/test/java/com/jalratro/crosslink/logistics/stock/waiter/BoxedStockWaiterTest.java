/*
 * Seeds a warehouse with BST_ADOPTED set, a product, and a box with one line of 4 pieces. It loads
 * that box into a record set with a quantity of 1 and passes it to the boxed stock waiter's pack
 * call. The warehouse stock row is then read back, and the run is rolled back.
 */
package com.jalratro.crosslink.logistics.stock.waiter;

import com.jalratro.crosslink.logistics.stock.homeintf.BoxedStockHome;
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

import java.math.BigDecimal;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/** Packing a box of a warehouse that keeps boxed stock puts its pieces into the packed quantities. Rolled back. */
public class BoxedStockWaiterTest {

    @Test
    public void packPostsThePackedQuantities() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (991104, 'T991104', 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                    + "AST_ADOPTED, NEG_STK) VALUES (991104, 1, 1, 'A', 'T', 'F', 'T', 'F', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED) VALUES (991104, 'T991104', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991104, 'T991104', 991104)",
                    "INSERT INTO BOX (BOX_CODE, BXI_ENABLED, PROGRESS) VALUES ('T991104', 'F', 'PK')",
                    "INSERT INTO BOX_DTL (BOX_CODE, LINE_NUM, PROD_ID, QTY) VALUES ('T991104', 1, 991104, 4)");
            // The box record set is built by SQL; the constant 1 AS QTY gives the box a quantity
            // of 1.
            RecordSet boxes = Sql.load(new RecordSet(), "SELECT BOX_CODE, BXI_ENABLED, 1 AS QTY FROM BOX WHERE BOX_CODE = 'T991104'");
            VariantHolder<String> m = new VariantHolder<String>();
            // No WAREH_STK row is seeded, so the row read below has to come from this pack.
            DocFixture.ok(m, WaiterFactory.getWaiter(BoxedStockHome.class).pack(new BigDecimal(991104), "PKN", Global.HQ_ID,
                    "T991104", new Date(), false, boxes, false, m));
            // One box of 4 pieces gives 4 in QTY_BXD and 4 in QTY_PCKD. ROUND drops the decimals
            // so the text reads "4/4".
            assertEquals("4/4", Sql.string("SELECT CONCAT(ROUND(QTY_BXD), '/', ROUND(QTY_PCKD)) FROM WAREH_STK "
                    + "WHERE WAREH_ID = 991104 AND PROD_ID = 991104"));
            TxUnit.setRollback();
            return null;
        });
    }
}
