/*
 * Sets up a purchase document PSX with one product line and one box line, flagged as not having
 * generated a purchase application, and a sales application SLA that points at it. It then removes
 * the sales application through the waiter from WaiterFactory and counts the box lines that
 * remain. setRollback is the last step of the session call.
 */
package com.jalratro.crosslink.sales.application.waiter;

import com.jalratro.crosslink.sales.application.homeintf.SalesApplicationHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Removing a sales application whose purchase document generated no purchase application removes
 * that document with its product and box lines (SalesApplicationWaiter.remove). Rolled back.
 */
public class SalesApplicationWaiterTest {

    @Test
    public void removeDeletesBoxLines() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ",
                "USER_CODE", "SA"), TxMode.COMMIT, () -> {
            // PUA_GEN 'F' is the case under test; the SLA row reaches the document through PSX_NUM
            // 'T992701'.
            DocFixture.sql("INSERT INTO PSX (PSX_NUM, VENDER_ID, VENDEE_ID, DELIV_WAREH_ID, PUA_AUTO_GEN, PUA_GEN, SLA_GEN, "
                    + "PROGRESS, CANCELLED) VALUES ('T992701', 1, 1, 1, 'F', 'F', 'T', 'CN', 'F')",
                    "INSERT INTO PSX_DTL (PSX_NUM, LINE_NUM) VALUES ('T992701', 1)",
                    "INSERT INTO PSX_BXI (PSX_NUM, LINE_NUM) VALUES ('T992701', 1)",
                    "INSERT INTO SLA (UNIT_ID, SLA_NUM, PSX_NUM, SUSPENDED) VALUES (1, 'T992701', 'T992701', 'F')");
            SalesApplicationHome sla = WaiterFactory.getWaiter(SalesApplicationHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            // The key is the HQ unit and the sales application number.
            DocFixture.ok(m, sla.remove(new Object[] {Global.HQ_ID, "T992701"}, m));
            // COUNT(*) is read as text, so no remaining box lines compares as '0'.
            assertEquals("0", Sql.string("SELECT COUNT(*) FROM PSX_BXI WHERE PSX_NUM = 'T992701'"));
            TxUnit.setRollback();
            return null;
        });
    }
}
