/*
 * Tests the product class waiter in two server sessions, and each session's transaction is rolled
 * back at its end. The first, as SA, adds a class with two products, checks the unit row and the
 * barcodes filled in, and then puts the products in stock so that switching stock keeping off must
 * be refused. The second runs as a user id with no other rows and expects the same add to be
 * refused with a message naming PRODUCT_CLASS_ADD. sets builds the same class data for both
 * sessions.
 */
package com.jalratro.crosslink.product.document.waiter;

import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A product class is added with its products (ProductClassWaiter.add as ProductClassFrame saves
 * it): it is enabled for the adding unit and products without barcodes get their own; stock
 * keeping cannot be switched off while a product of the class is in stock, and a user without
 * PRODUCT_CLASS_ADD cannot add one. Rolled back.
 */
public class ProductClassWaiterTest {

    @Test
    public void addedClassAndItsRules() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            ProductClassHome classes = WaiterFactory.getWaiter(ProductClassHome.class);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, classes.add(null, DocFixture.deltas(sets(classes)), key, new VariantHolder<Object>(), m));
            // For a product class the key is the new class id itself, which the following queries
            // use.
            BigDecimal id = (BigDecimal) key.value;
            assertTrue(Sql.value("SELECT 1 FROM UNIT_PROD_CLS WHERE UNIT_ID = 1 AND PROD_CLS_ID = :ID", "ID", id) != null);
            // Neither product was given a barcode, so both must get '@' followed by their own
            // PROD_ID in INNER_BC and in INTL_BC.
            assertEquals(2, Sql.number("SELECT COUNT(*) FROM PRODUCT WHERE PROD_CLS_ID = :ID AND INNER_BC = CONCAT('@', "
                    + "PROD_ID) AND INTL_BC = CONCAT('@', PROD_ID)", "ID", id).intValue());
            // Every product of the class gets 3 on hand in warehouse 1.
            DocFixture.sql("INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN) SELECT 1, PROD_ID, 3, 0 FROM "
                    + "PRODUCT WHERE PROD_CLS_ID = " + id);
            // With stock on hand, enableStock with false must return false.
            assertFalse(classes.enableStock(id, false, m));
            TxUnit.setRollback();
            return null;
        });
        // User 991999 is inserted nowhere in this test. add must return false for it, and m must
        // name the missing right.
        ServerFixture.call(ServerFixture.session("USER_ID", new BigDecimal(991999), "OWNER_ID", Global.HQ_ID), TxMode.COMMIT,
                () -> {
            ProductClassHome classes = WaiterFactory.getWaiter(ProductClassHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            assertFalse(classes.add(null, DocFixture.deltas(sets(classes)), new VariantHolder<Object>(),
                    new VariantHolder<Object>(), m));
            assertTrue(m.value, m.value.contains("PRODUCT_CLASS_ADD"));
            TxUnit.setRollback();
            return null;
        });
    }

    /** A stock-kept class T991901 with two products. */
    private static RecordSet[] sets(ProductClassHome classes) throws Exception {
        // The two record sets are the class header and its products, in the order the structure
        // gives them.
        RecordSet[] sets = DocFixture.structure(classes, 2);
        // STK_ADOPTED T makes the class stock-kept, which the enableStock check depends on.
        DocFixture.row(sets[0], "PROD_CLS_CODE", "T991901", "PROD_NAME", "Test", "STK_ADOPTED", "T", "UID_ADOPTED", "F");
        // The products are given codes only, with no barcodes, so the waiter has to fill those in.
        DocFixture.row(sets[1], "PROD_CODE", "T991901A");
        DocFixture.row(sets[1], "PROD_CODE", "T991901B");
        return sets;
    }
}
