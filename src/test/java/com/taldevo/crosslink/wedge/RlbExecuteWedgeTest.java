/*
 * Enters two wedges at the retail bill waiter's execute through the shared server parameters,
 * keeping the earlier value of that key. It then adds, confirms and executes one bill as SA in a
 * single transaction. It checks for one waiting send task and one interface task for the bill's
 * number. The transaction is rolled back, and the parameter is restored or removed afterwards.
 */
package com.taldevo.crosslink.wedge;

import com.jalratro.crosslink.retail.counter.homeintf.RetailBillHome;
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

import java.util.Properties;

import static org.junit.Assert.assertEquals;

/**
 * Executing a retail bill with the wedges econnect.properties enters at RetailBillWaiter.execute
 * (alistore's and victor's, which first runs this RlbExecuteWedge): the bill, made at the counter
 * by SA, gets its SAP send task (TALDEVO_RLB_SEND, queued) and victor's DRP_CP interface task.
 * Rolled back.
 */
public class RlbExecuteWedgeTest {
    /**
     * The key is wedge. followed by the waiter class and the method name. Its value is a
     * comma-separated list of wedge classes.
     */
    private static final String POINT = "wedge.com.jalratro.crosslink.retail.counter.waiter.RetailBillWaiter.execute";

    @Test
    public void executedBillIsQueuedForSapAndVictor() throws Exception {
        // The previous value is read before it is overwritten, so that finally can put it back.
        // Other tests in the same server see the changed entry until then.
        Properties settings = ServerFixture.start().getParameters();
        String entered = settings.getProperty(POINT);
        settings.setProperty(POINT, "com.jalratro.crosslink.alistore.wedge.RlbExecuteWedge,"
                + "com.jalratro.crosslink.victor.wedge.RlbExecuteWedge");
        try {
            ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "USER_CODE", "SA"),
                    TxMode.COMMIT, () -> {
                RetailBillHome bills = WaiterFactory.getWaiter(RetailBillHome.class);
                // Index 0 of the returned structure is filled as the header and index 1 as the
                // lines.
                RecordSet[] rlb = DocFixture.structure(bills, 7);
                DocFixture.row(rlb[0], "SHOP_ID", 992491, "DOC_DATE", new java.util.Date());
                DocFixture.row(rlb[1], "LINE_NUM", 1, "PROD_ID", 992491, "QTY", 1, "VAL", 10);
                VariantHolder<Object> key = new VariantHolder<Object>();
                VariantHolder<String> m = new VariantHolder<String>();
                // add, confirm and execute must come in this order. Each works on the key that add
                // wrote into key.
                DocFixture.ok(m, bills.add(null, DocFixture.deltas(rlb), key, null, m));
                DocFixture.ok(m, bills.confirm(key.value, null, m));
                DocFixture.ok(m, bills.execute(key.value, null, m));
                // The key is an Object[], and element 1 is the bill number used in both look-ups
                // below.
                Object num = ((Object[]) key.value)[1];
                // W is the status the send task must have, since it is queued and not yet sent.
                assertEquals("W", Sql.string("SELECT STATUS FROM IP4C_TASK WHERE TYPE_CODE = 'TALDEVO_RLB_SEND' AND SRC_DOC_TYPE = "
                        + "'RLB' AND SRC_DOC_UNIT_ID = 992491 AND SRC_DOC_NUM = :N", "N", num));
                assertEquals(1, Sql.number("SELECT COUNT(*) FROM EXT_INTF_DOC_TASK WHERE TASK_DOC_TYPE = 'RLB' AND TASK_DOC_NUM = :N",
                        "N", num).intValue());
                TxUnit.setRollback();
                return null;
            });
        } finally {
            // A key that was absent before is removed rather than set to null, because Properties
            // does not accept null values.
            if (entered == null) {
                settings.remove(POINT);
            } else {
                settings.setProperty(POINT, entered);
            }
        }
    }
}
