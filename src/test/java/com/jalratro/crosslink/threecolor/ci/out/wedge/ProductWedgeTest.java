/*
 * Checks that adding a product class through the waiter, with ProductWedge registered at its add
 * point, copies the class to the InterLink database within the same call. The test points the data
 * id 2 data source at the test InterLink database and registers the wedge under POINT in the
 * server parameters. It then adds one class in a committed server call and keeps the generated id.
 * It reads the class back from InterLink and counts its log row in the main database. The finally
 * block unregisters the wedge and, if a class was created, deletes its rows from both databases.
 */
package com.jalratro.crosslink.threecolor.ci.out.wedge;

import com.jalratro.crosslink.product.document.homeintf.ProductClassHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A product class added through ProductClassWaiter.add (as Product Load saves each series) with
 * ProductWedge entered at that point (as econnect.properties enters it) is stored and copied at
 * once into the InterLink database of its control unit's data id (HQ: 2; -Dtest.interlink.url, as
 * .ci/run creates it): the seeded INTF_MAX_PROD_CLS_ID lets a fresh installation's classes through.
 * Its rows are deleted afterwards.
 */
public class ProductWedgeTest {
    /**
     * Parameter key naming the waiter method; its value is the class name of the wedge to enter
     * there.
     */
    private static final String POINT = "wedge.com.jalratro.crosslink.product.document.waiter.ProductClassWaiter.add";
    private static final String DS = "datasource.InterLink.DB.Local2.";

    @Test
    public void addedClassIsCopiedIntoInterLink() throws Exception {
        Properties settings = ServerFixture.start().getParameters();
        String url = System.getProperty("test.interlink.url", "jdbc:mariadb://localhost:3306/crosslink_interlink2");
        settings.setProperty(DS + "url", url);
        settings.setProperty(DS + "user", settings.getProperty("datasource.crosslink.user"));
        settings.setProperty(DS + "password", settings.getProperty("datasource.crosslink.password"));
        // Registered before the call and removed in finally, so later code runs the waiter without
        // the wedge.
        settings.setProperty(POINT, ProductWedge.class.getName());
        // Stays null when the add fails, which the cleanup uses to skip the deletes.
        BigDecimal id = null;
        try (Connection c = ServerFixture.connect(); Statement st = c.createStatement();
                Connection il = DriverManager.getConnection(url, settings.getProperty(DS + "user"), settings.getProperty(DS + "password"));
                Statement ist = il.createStatement()) {
            try {
                // Runs in an HQ session with TxMode.COMMIT; the lambda returns the new key, which
                // becomes id.
                id = ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
                    ProductClassHome classes = WaiterFactory.getWaiter(ProductClassHome.class);
                    RecordSet[] sets = DocFixture.structure(classes, 2);
                    // Only the first record set gets a row: code, name and the two adoption flags.
                    DocFixture.row(sets[0], "PROD_CLS_CODE", "T992001", "PROD_NAME", "Wedge test", "STK_ADOPTED", "T", "UID_ADOPTED", "F");
                    VariantHolder<Object> key = new VariantHolder<Object>();
                    VariantHolder<String> m = new VariantHolder<String>();
                    // add writes the generated class id into key, which the lambda then returns.
                    DocFixture.ok(m, classes.add(null, DocFixture.deltas(sets), key, new VariantHolder<Object>(), m));
                    return (BigDecimal) key.value;
                });
                // The InterLink copy is looked up by the same PROD_CLS_ID as the source class.
                try (ResultSet rs = ist.executeQuery("SELECT PROD_CLS_CODE, PROD_NAME FROM PROD_CLS WHERE PROD_CLS_ID = " + id)) {
                    assertTrue("copied into the InterLink database", rs.next());
                    assertEquals("T992001 Wedge test", rs.getString(1) + " " + rs.getString(2));
                }
                // The log is counted in the main database, by source id and data id 2.
                try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INTF_ITEM_SYN_LOG WHERE OBJ_TYPE = 'PROD_CLS' AND SRC_ID = " + id
                        + " AND DATA_ID = '2'")) {
                    rs.next();
                    assertEquals("logged", 1, rs.getInt(1));
                }
            } finally {
                settings.remove(POINT);
                if (id != null) {
                    for (Statement s : new Statement[] {st, ist}) {
                        s.executeUpdate("DELETE FROM INTF_ITEM_SYN_TASK WHERE OBJ_TYPE = 'PROD_CLS' AND OBJ_ID = " + id);
                        s.executeUpdate("DELETE FROM INTF_ITEM_SYN_LOG WHERE OBJ_TYPE = 'PROD_CLS' AND SRC_ID = " + id);
                        // UNIT_PROD_CLS rows before the PROD_CLS row they reference.
                        s.executeUpdate("DELETE FROM UNIT_PROD_CLS WHERE PROD_CLS_ID = " + id);
                        s.executeUpdate("DELETE FROM PROD_CLS WHERE PROD_CLS_ID = " + id);
                    }
                }
            }
        }
    }
}
