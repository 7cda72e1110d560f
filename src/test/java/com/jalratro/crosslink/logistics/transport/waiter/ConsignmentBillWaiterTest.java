/*
 * Adds a consignment bill whose head has only a source and remarks, reads it back, and saves a
 * changed remark through modify, then checks the stored CSB row. add, get and modify each take or
 * fill an array of three record sets. Only the head at index 0 carries data; the other two stay
 * empty throughout.
 */
package com.jalratro.crosslink.logistics.transport.waiter;

import com.jalratro.crosslink.logistics.transport.homeintf.ConsignmentBillHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A consignment bill added without a receiving unit (which its confirm takes from its delivery
 * notes) can be modified, as the bill's screen saves it. Rolled back.
 */
public class ConsignmentBillWaiterTest {

    @Test
    public void billWithoutReceivingUnitIsModified() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            ConsignmentBillHome bills = WaiterFactory.getWaiter(ConsignmentBillHome.class);
            // DocFixture.structure builds the bill's three record sets from the waiter; only the
            // head gets a row, with source GDN and a remark.
            RecordSet[] csb = DocFixture.structure(bills, 3);
            DocFixture.row(csb[0], "CSB_SRC", "GDN", "REMARKS", "T9914 added");
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            // add writes the new bill's key into key, which get and modify reuse; the other holder
            // passed here is never read.
            DocFixture.ok(m, bills.add(null, DocFixture.deltas(csb), key, new VariantHolder<Object>(), m));
            VariantHolder<Object> sets = new VariantHolder<Object>();
            // get fills the three caller-supplied record sets, and the head's first record is the
            // one changed below.
            sets.value = new RecordSet[] {new RecordSet(), new RecordSet(), new RecordSet()};
            DocFixture.ok(m, bills.get(key.value, sets, m));
            Record old = ((RecordSet[]) sets.value)[0].getRecord(0);
            // The fetched record stays untouched as the old image, while a clone carries the new
            // remark.
            Record changed = (Record) old.clone();
            changed.getField("REMARKS").setString("T9914 modified");
            DeltaRecordSet head = new DeltaRecordSet(old.getFormat());
            // The new/old pair is appended to a delta set built on the head's format; the two
            // detail delta sets passed to modify stay empty, so only the head changes.
            head.append(0, 2, changed, old);
            DocFixture.ok(m, bills.modify(key.value, new DeltaRecordSet[] {head, new DeltaRecordSet(), new DeltaRecordSet()},
                    new VariantHolder<Object>(), new VariantHolder<Object>(), m));
            // The check uses Global.HQ_ID as the unit and element 1 of the Object[] key as the
            // bill number.
            assertEquals("T9914 modified", Sql.string("SELECT REMARKS FROM CSB WHERE UNIT_ID = :U AND CSB_NUM = :N",
                    "U", Global.HQ_ID, "N", ((Object[]) key.value)[1]));
            TxUnit.setRollback();
            return null;
        });
    }
}
