/*
 * Takes one pricing note through three waiter calls in a single server call. First, handleData
 * stores a note sent for unit T993101 under the HQ session. Then the session's OWNER_CODE topic is
 * switched to that unit, and the note is changed through modify and deleted through remove. The
 * seeded unit and product class give handleData a unit code and an item class code that both
 * exist. The header delta changes only REMARKS, and the two detail sets are sent empty.
 * TxUnit.setRollback undoes everything at the end.
 */
package com.jalratro.crosslink.victor.api.in.waiter;

import com.jalratro.crosslink.victor.api.in.homeintf.ExtTpnHome;
import com.jalratro.crosslink.victor.api.in.types.Price;
import com.jalratro.crosslink.victor.api.in.types.PriceItem;
import com.jalratro.crosslink.victor.interfacemonitor.types.ResultData;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A retail pricing note the center platform sends for a unit (handleData, here as the headquarters'
 * session) is kept under that unit's code, and that unit then changes and removes it. Rolled back.
 */
public class ExtTpnWaiterTest {

    @Test
    public void sentNoteIsKeptUnderItsUnitAndIsChangedAndRemoved() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ",
                "USER_CODE", "SA"), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (993101, 'T993101', 'A')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (993101, 'T993101')");
            Price price = new Price();
            price.setExtSysId("CP");
            price.setUnitCode("T993101");
            price.setTpnNum("T993101");
            PriceItem item = new PriceItem();
            item.setProdClsCode("T993101");
            item.setFnlPrice("5");
            price.setItem(new PriceItem[] {item});
            ExtTpnHome notes = WaiterFactory.getWaiter(ExtTpnHome.class);
            ResultData sent = notes.handleData(price);
            // The result string is passed as the assertion message, so a rejected note shows its
            // reason.
            assertEquals(sent.getResultStr(), "S", sent.getResultType());

            // Key order is unit code, note number, external system, matching the values set on the
            // Price above.
            Object key = new Object[] {"T993101", "T993101", "CP"};
            VariantHolder<String> m = new VariantHolder<String>();
            VariantHolder<Object> sets = new VariantHolder<Object>();
            assertTrue(m.value, notes.get(key, sets, m));
            // Re-registering the topics makes the modify and remove below run as the note's own
            // unit instead of HQ.
            WaiterFactory.getSession().getContext().registerTopic("OWNER_CODE", "T993101");
            WaiterFactory.getSession().getContext().registerTopic("USER_ID", Global.SA_ID);
            Record old = ((RecordSet[]) sets.value)[0].getRecord(0);
            Record changed = (Record) old.clone();
            changed.getField("REMARKS").setString("T993101");
            DeltaRecordSet head = new DeltaRecordSet(old.getFormat());
            // As in the other flush and modify tests here, 2 marks a changed row and takes both
            // the new and the old record; 1 is used with only a new one and 3 with only an old
            // one.
            head.append(0, 2, changed, old);
            // Three delta sets in the order get returned them: the header first, then two empty
            // detail sets, so only the header changes.
            DocFixture.ok(m, notes.modify(key, new DeltaRecordSet[] {head, new DeltaRecordSet(), new DeltaRecordSet()},
                    new VariantHolder<Object>(), null, m));
            assertEquals("T993101", Sql.string("SELECT REMARKS FROM EXT_TPN WHERE UNIT_CODE = 'T993101'"));
            DocFixture.ok(m, notes.remove(key, m));
            // Removing the note must also remove its detail rows; Sql.value gives null when no row
            // matches.
            assertNull(Sql.value("SELECT 1 FROM EXT_TPN_DTL WHERE UNIT_CODE = 'T993101'"));
            TxUnit.setRollback();
            return null;
        });
    }
}
