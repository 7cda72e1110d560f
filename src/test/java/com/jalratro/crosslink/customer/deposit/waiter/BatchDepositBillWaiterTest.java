/*
 * Runs as SA at headquarters inside one server transaction. It adds a batch deposit bill whose
 * header has UNIV_DTL 'T' and deposit and pay value 100, with a single line for one card. It then
 * changes the header's remarks and passes both record sets to modify. Only the success of add and
 * modify is checked, and setRollback discards the bill.
 */
package com.jalratro.crosslink.customer.deposit.waiter;

import com.jalratro.crosslink.customer.deposit.homeintf.BatchDepositBillHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

/**
 * A batch deposit bill with the same values on every line and no gift or points (EGC_VAL and
 * PNT_PS empty) is saved again after a change. Rolled back.
 */
public class BatchDepositBillWaiterTest {

    @Test
    public void uniformBillWithoutGiftOrPointsIsModified() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            BatchDepositBillHome bills = WaiterFactory.getWaiter(BatchDepositBillHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            // Index 0 is the header and index 1 the lines. EGC_VAL and PNT_PS are never set.
            RecordSet[] bdb = DocFixture.structure(bills, 2);
            DocFixture.row(bdb[0], "UNIV_DTL", "T", "DEP_VAL", 100, "PAY_VAL", 100);
            DocFixture.row(bdb[1], "CARD_NUM", "T99264501");
            VariantHolder<Object> key = new VariantHolder<Object>();
            DocFixture.ok(m, bills.add(null, DocFixture.deltas(bdb), key, new VariantHolder<Object>(), m));
            bdb[0].getRecord(0).getField("REMARKS").setString("T992645");
            // The deltas are built again from the record sets after the remarks change, so modify
            // receives the edited header.
            DeltaRecordSet[] deltas = DocFixture.deltas(bdb);
            // Row 0 of both delta sets is given state 2, the changed header and the unchanged line
            // alike.
            deltas[0].setState(0, 2);
            deltas[1].setState(0, 2);
            // modify takes the key that add returned in key.value.
            DocFixture.ok(m, bills.modify(key.value, deltas, new VariantHolder<Object>(), new VariantHolder<Object>(), m));
            TxUnit.setRollback();
            return null;
        });
    }
}
