/*
 * Calls the sales fair order list service directly on the server, with no screen. In a session of
 * the SA user and the HQ owner, the test inserts a checked fair T992681 over the DEFAULT hierarchy
 * and lists it with document type SLI, BXI off and both include flags empty. The rows written into
 * the holder must number zero. The call runs in commit mode, but TxUnit.setRollback is called
 * before the callback returns, so the seeded fair is not kept and no clean-up follows.
 */
package com.jalratro.crosslink.sales.fair.waiter;

import com.jalratro.crosslink.sales.fair.homeintf.SalesFairOrderListHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/**
 * The order list of a sales fair over a unit hierarchy in which the owner has no trading partners
 * lists the owner's own documents (here none). Rolled back.
 */
public class SalesFairOrderListWaiterTest {

    @Test
    public void ownerWithoutPartnersIsListed() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO TFR (TFR_NUM, TFR_NAME, VENDER_ID, UNIT_HIER_ID, MULTI_COLOR, MULTI_EDITION, MULTI_SPEC, "
                    + "DELETED, CHECKED, CLOSED) VALUES ('T992681', 'T992681', 1, 'DEFAULT', 'F', 'F', 'F', 'F', 'T', 'F')");
            HashMap<String, Object> filter = new HashMap<String, Object>();
            // The document type is passed as written, including its trailing semicolon.
            filter.put("DOC_TYPE", "SLI;");
            filter.put("BXI_ENABLED", "F");
            filter.put("ABSENT_PRODUCT_INCLUDED", "");
            filter.put("CANCELLED_PRODUCT_INCLUDED", "");
            HashMap<String, Object> option = new HashMap<String, Object>();
            option.put("DOC", "DOC");
            option.put("PRODUCT", "PRODUCT");
            // The holder starts with an empty TransientRecordSet for list to fill; m collects the
            // service's message.
            VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            // The fair number is the key, and the result goes through DocFixture.ok with m before
            // the rows are read.
            DocFixture.ok(m, WaiterFactory.getWaiter(SalesFairOrderListHome.class).list("T992681", filter, option, null, rows, m));
            assertEquals(0, ((RecordSet) rows.value).recordCount());
            // Reached only when the assert passes; the fair row is kept out of the database by
            // this call, not by a delete.
            TxUnit.setRollback();
            return null;
        });
    }
}
