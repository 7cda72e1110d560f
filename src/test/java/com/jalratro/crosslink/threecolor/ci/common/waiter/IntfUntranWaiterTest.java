/*
 * Inserts one INTF_DOC_SYN_TASK row and reads it back through IntfUntranWaiter.get by its
 * four-part key. This runs inside a TxMode.COMMIT call that sets rollback at the end.
 */
package com.jalratro.crosslink.threecolor.ci.common.waiter;

import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;

/** An unsent document task read by the untransferred list's key (type, unit, number, action). Rolled back. */
public class IntfUntranWaiterTest {

    @Test
    public void taskIsReadByItsKey() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO INTF_DOC_SYN_TASK (DOC_TYPE, DOC_UNIT_ID, DOC_NUM, DOC_ACTION, SUSPENDED) "
                    + "VALUES ('GDN', 1, 'T992531', 'D', 'T')");
            VariantHolder<Object> task = new VariantHolder<Object>(new RecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            // The key order is type, unit, number, action, matching the inserted columns. The unit
            // is passed as BigDecimal.ONE for unit 1.
            DocFixture.ok(m, new IntfUntranWaiter().get(new Object[] {"GDN", BigDecimal.ONE, "T992531", "D"}, task, m));
            // SUSPENDED 'T' is the value inserted, so reading it at record 0 shows that get found
            // this row.
            assertEquals("T", ((RecordSet) task.value).getRecord(0).getField("SUSPENDED").getString());
            TxUnit.setRollback();
            return null;
        });
    }
}
