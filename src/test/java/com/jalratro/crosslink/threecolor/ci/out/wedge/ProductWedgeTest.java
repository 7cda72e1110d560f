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
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import static org.junit.Assert.assertTrue;

/**
 * A product class added through ProductClassWaiter.add with ProductWedge entered at that point
 * (as econnect.properties enters it) is stored: the wedge hands ProdSync.synchronize the class id
 * and the data id of its control unit, and the sync of a class below INTF_MAX_PROD_CLS_ID passes.
 * Its rows are deleted afterwards.
 */
public class ProductWedgeTest {
    private static final String POINT = "wedge.com.jalratro.crosslink.product.document.waiter.ProductClassWaiter.add";

    @Test
    public void addedClassIsStored() throws Exception {
        Properties settings = ServerFixture.start().getParameters();
        settings.setProperty(POINT, ProductWedge.class.getName());
        BigDecimal id = null;
        try {
            id = ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
                ProductClassHome classes = WaiterFactory.getWaiter(ProductClassHome.class);
                RecordSet[] sets = DocFixture.structure(classes, 2);
                DocFixture.row(sets[0], "PROD_CLS_CODE", "T992001", "PROD_NAME", "Wedge test", "STK_ADOPTED", "T", "UID_ADOPTED", "F");
                VariantHolder<Object> key = new VariantHolder<Object>();
                VariantHolder<String> m = new VariantHolder<String>();
                DocFixture.ok(m, classes.add(null, DocFixture.deltas(sets), key, new VariantHolder<Object>(), m));
                return (BigDecimal) key.value;
            });
            try (Connection c = ServerFixture.connect(); Statement st = c.createStatement();
                    ResultSet rs = st.executeQuery("SELECT PROD_CLS_CODE FROM PROD_CLS WHERE PROD_CLS_ID = " + id)) {
                assertTrue("the added class is stored", rs.next());
            }
        } finally {
            settings.remove(POINT);
            if (id != null) {
                try (Connection c = ServerFixture.connect(); Statement st = c.createStatement()) {
                    st.executeUpdate("DELETE FROM UNIT_PROD_CLS WHERE PROD_CLS_ID = " + id);
                    st.executeUpdate("DELETE FROM PROD_CLS WHERE PROD_CLS_ID = " + id);
                }
            }
        }
    }
}
