/*
 * Runs the receiver-side uncheck on a transit difference event seeded with PROGRESS 'CK'. The
 * event is addressed by unit, document type and number, and the stored PROGRESS is read back. The
 * whole transaction is marked for rollback.
 */
package com.jalratro.crosslink.logistics.monitor.waiter;

import com.jalratro.crosslink.logistics.monitor.homeintf.ReceiverTdfEventHome;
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

/** The receiver unchecks a transit difference event both sides checked: the deliverer's check stays. Rolled back. */
public class ReceiverTdfEventWaiterTest {

    @Test
    public void uncheckOfCheckedEventKeepsDelivererCheck() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // Both sides share unit 1, type 'TFN' and number 'T99141', a number kept apart from
            // the deliverer-side test's 'T99142'.
            DocFixture.sql("INSERT INTO TRAN_DIFF_EVT (DELIV_UNIT_ID, DELIV_DOC_TYPE, DELIV_DOC_NUM, RCV_UNIT_ID, RCV_DOC_TYPE, "
                    + "RCV_DOC_NUM, PROGRESS) VALUES (1, 'TFN', 'T99141', 1, 'TFN', 'T99141', 'CK')");
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, WaiterFactory.getWaiter(ReceiverTdfEventHome.class).uncheck(new Object[] {Global.HQ_ID, "TFN",
                    "T99141"}, null, m));
            // The expected value is 'DK', distinct from the 'RK' that the deliverer-side uncheck
            // leaves.
            assertEquals("DK", Sql.value("SELECT PROGRESS FROM TRAN_DIFF_EVT WHERE DELIV_DOC_NUM = 'T99141'"));
            TxUnit.setRollback();
            return null;
        });
    }
}
