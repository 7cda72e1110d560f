/*
 * Logs in as SA on the client and then looks up a product by its typed code through
 * ProductHelper.getByNumber. The test writes and removes its product class and product over a JDBC
 * connection of its own. The product is deleted before its class, and the finally block does this
 * even when the lookup fails.
 */
package com.jalratro.crosslink.product.document.client;

import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.desktop.Workbench;

import org.junit.Test;

import java.sql.Connection;
import java.sql.Statement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A product code typed into a document line (ProductHelper.getByNumber on the client, as the document
 * screens call it): the external code parser reads its rule on the client side and the product is found.
 */
public class ProductHelperTest {

    @Test
    public void typedProductCodeIsFound() throws Exception {
        ServerFixture.start();
        // A null return from login means the login succeeded, and it must happen before the
        // client-side lookup.
        assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
        try (Connection c = ServerFixture.connect(); Statement st = c.createStatement()) {
            try {
                st.executeUpdate("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_STATUS, SHARED) VALUES (991601, 'T991601', "
                        + "'A', 'T')");
                st.executeUpdate("INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, DELETED) VALUES (991601, 'T991601', 991601, 'F')");
                VariantHolder<Object> found = new VariantHolder<Object>();
                VariantHolder<String> message = new VariantHolder<String>();
                // The message the lookup fills in becomes the failure text if it returns false.
                assertTrue(message.value, ProductHelper.getByNumber("T991601", false, null, found, message));
                // found holds a record set, and its first record must be the product that was
                // typed.
                assertEquals("T991601", ((RecordSet) found.value).getRecord(0).getField("PROD_CODE").getString());
            } finally {
                st.executeUpdate("DELETE FROM PRODUCT WHERE PROD_ID = 991601");
                st.executeUpdate("DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 991601");
            }
        }
    }
}
