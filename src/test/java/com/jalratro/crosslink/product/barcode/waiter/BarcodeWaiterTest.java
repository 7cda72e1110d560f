/*
 * Sets up unit 1's inner barcode control (field IN, type EAN, prefix 692), an EAN resource whose
 * LAST_NUM is 41, and two products whose INNER_BC is '@' plus their id. It then generates a
 * barcode for one product, reclaims it, and generates for the other, all in one SA session. Next
 * it tries a prefix the unit lacks, and finally rolls the transaction back.
 */
package com.jalratro.crosslink.product.barcode.waiter;

import com.jalratro.crosslink.product.barcode.homeintf.BarcodeHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Inner barcodes of products (BarcodeWaiter.generate and reclaim as the product screens call
 * them): a product without one gets the next number of the unit's EAN resource with its check
 * digit; a reclaimed barcode goes to the recycle pool and is reused by the next product; a prefix
 * the unit does not use is refused. Rolled back.
 */
public class BarcodeWaiterTest {

    @Test
    public void barcodesAreGeneratedAndReused() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            // Only prefix 692 gets a BC_CTRL_DTL row for unit 1; LAST_NUM 41 makes 42 the next
            // number drawn.
            DocFixture.sql("INSERT INTO BC_CTRL (UNIT_ID, BC_FIELD, DFLT_BC_TYPE, DFLT_BC_PREF) VALUES (1, 'IN', 'EAN', '692')",
                    "INSERT INTO BC_CTRL_DTL (UNIT_ID, BC_FIELD, BC_TYPE, BC_PREF) VALUES (1, 'IN', 'EAN', '692')",
                    "INSERT INTO BC_RES (BC_TYPE, BC_PREF, LAST_NUM) VALUES ('EAN', '692', 41)",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, CTRL_UNIT_ID, SHARED, PROD_STATUS) VALUES "
                    + "(991902, 'T991902', 1, 'T', 'A')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED, INNER_BC) VALUES (991902, 'T991902A', 991902, 'F', "
                    + "'@991902'), (991903, 'T991902B', 991902, 'F', '@991903')");
            BarcodeHome barcodes = WaiterFactory.getWaiter(BarcodeHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, barcodes.generate(BigDecimal.ONE, "IN", "EAN", "692", false, products(991902), m));
            // Prefix 692 plus 42 padded to nine digits gives 692000000042. The EAN-13 weighted sum
            // is 6+27+2+4+6 = 45, so the check digit is 5.
            assertEquals("6920000000425", Sql.string("SELECT INNER_BC FROM PRODUCT WHERE PROD_ID = 991902"));
            ArrayList<Object> reclaimed = new ArrayList<Object>();
            reclaimed.add(new BigDecimal(991902));
            // Takes 991902's barcode back into the recycle pool.
            DocFixture.ok(m, barcodes.reclaim("IN", reclaimed, m));
            // The fifth argument is true here and false in the other calls; the assertion below
            // shows product 991903 receives the reclaimed code.
            DocFixture.ok(m, barcodes.generate(BigDecimal.ONE, "IN", "EAN", "692", true, products(991903), m));
            // Expected: 991902 is back to '@991902', 991903 holds 6920000000425, and LAST_NUM
            // stays 42, so no new number was drawn.
            assertEquals("@991902 6920000000425 42", Sql.string("SELECT CONCAT(A.INNER_BC, ' ', B.INNER_BC, ' ', R.LAST_NUM) "
                    + "FROM PRODUCT A, PRODUCT B, BC_RES R WHERE A.PROD_ID = 991902 AND B.PROD_ID = 991903 AND R.BC_PREF = '692'"));
            // Prefix 693 has no control row for unit 1, so generate must return false.
            assertFalse(barcodes.generate(BigDecimal.ONE, "IN", "EAN", "693", false, products(991902), m));
            TxUnit.setRollback();
            return null;
        });
    }

    /**
     * Builds the one-row array that generate takes: the product id and an empty second slot.
     */
    private static VariantHolder<Object[][]> products(int id) {
        return new VariantHolder<Object[][]>(new Object[][] {{new BigDecimal(id), null}});
    }
}
