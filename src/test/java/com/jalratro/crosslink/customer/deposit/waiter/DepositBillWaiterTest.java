package com.jalratro.crosslink.customer.deposit.waiter;

import com.jalratro.crosslink.customer.deposit.homeintf.DepositBillHome;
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

import java.math.BigDecimal;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A deposit bill of two payment lines, saved pending and then modified with progress Confirmed:
 * the header alone, or the second line alone. Rolled back.
 */
public class DepositBillWaiterTest {
    /**
     * The shop key is shared by add and the SQL check, while each test uses its own bill number.
     */
    private static final BigDecimal SHOP_ID = new BigDecimal(995901);

    @Test
    public void headerAloneIsModifiedAndConfirmed() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DepositBillHome bills = WaiterFactory.getWaiter(DepositBillHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            Object key = add(bills, "T995901", m);
            RecordSet[] stored = get(bills, key, m);
            Record old = stored[0].getRecord(0);
            // The clone is edited while the stored record stays untouched as the old image, so the
            // delta carries both the before and the after values.
            Record changed = (Record) old.clone();
            changed.getField("PROGRESS").setString("CN");
            changed.getField("REMARKS").setString("T995901 header");
            DeltaRecordSet head = new DeltaRecordSet(old.getFormat());
            head.append(0, 2, changed, old);
            // The line delta is empty but built with the lines' format, so modify still receives a
            // header set and a line set, with only the header changed.
            DocFixture.ok(m, bills.modify(key, new DeltaRecordSet[] {head, new DeltaRecordSet(stored[1].getFormat())},
                    new VariantHolder<Object>(), new VariantHolder<Object>(), m));
            assertEquals("CN T995901 header", Sql.string("SELECT CONCAT(PROGRESS, ' ', REMARKS) FROM DPB "
                    + "WHERE SHOP_ID = :S AND DPB_NUM = :N", "S", SHOP_ID, "N", "T995901"));
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void secondLineAloneKeepsItsOwnValuesInTheAnswer() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DepositBillHome bills = WaiterFactory.getWaiter(DepositBillHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            Object key = add(bills, "T995902", m);
            RecordSet[] stored = get(bills, key, m);
            Record head = stored[0].getRecord(0);
            Record changedHead = (Record) head.clone();
            changedHead.getField("PROGRESS").setString("CN");
            DeltaRecordSet heads = new DeltaRecordSet(head.getFormat());
            heads.append(0, 2, changedHead, head);
            // locate picks the row whose LINE_NUM is 2, so the test takes the second line whatever
            // order get answered the lines in.
            Record line = stored[1].getRecord(stored[1].locate(0, "LINE_NUM", new BigDecimal(2), 0));
            Record changedLine = (Record) line.clone();
            changedLine.getField("REF_NUM").setString("T995902");
            DeltaRecordSet lines = new DeltaRecordSet(line.getFormat());
            lines.append(0, 2, changedLine, line);
            VariantHolder<Object> answer = new VariantHolder<Object>();
            DocFixture.ok(m, bills.modify(key, new DeltaRecordSet[] {heads, lines}, new VariantHolder<Object>(), answer, m));
            Record answered = ((DeltaRecordSet[]) answer.value)[1].getNewRecord(0);
            assertEquals("2 40 T995902", answered.getField("LINE_NUM").getNumber().intValue() + " "
                    + answered.getField("PAY_VAL").getNumber().intValue() + " " + answered.getField("REF_NUM").getString());
            TxUnit.setRollback();
            return null;
        });
    }

    /** Adds a pending bill of the headquarters with lines 1 (60) and 2 (40) and answers its key. */
    private static Object add(DepositBillHome bills, String number, VariantHolder<String> m) throws Exception {
        // Two record sets in the waiter's format, the header at index 0 and the lines at index 1.
        RecordSet[] dpb = DocFixture.structure(bills, 2);
        // DEP_VAL 100 equals the sum of the two line values, 60 + 40.
        DocFixture.row(dpb[0], "SHOP_ID", SHOP_ID, "UNIT_ID", Global.HQ_ID, "DEP_VAL", 100, "IS_REV", "F", "APV_REQD", "F");
        DocFixture.row(dpb[1], "LINE_NUM", 1, "PAY_MODE_ID", 995901, "CURR_ID", 1, "ORG_PAY_VAL", 60, "EXCH_RATE", 1,
                "PAY_VAL", 60);
        DocFixture.row(dpb[1], "LINE_NUM", 2, "PAY_MODE_ID", 995901, "CURR_ID", 1, "ORG_PAY_VAL", 40, "EXCH_RATE", 1,
                "PAY_VAL", 40);
        VariantHolder<Object> key = new VariantHolder<Object>();
        // The key built from shop and number goes in, and add fills the key holder, whose value
        // the tests pass on to get and modify.
        DocFixture.ok(m, bills.add(new Object[] {SHOP_ID, number}, DocFixture.deltas(dpb), key, new VariantHolder<Object>(), m));
        return key.value;
    }

    private static RecordSet[] get(DepositBillHome bills, Object key, VariantHolder<String> m) throws Exception {
        VariantHolder<Object> sets = new VariantHolder<Object>();
        // Two empty sets for get to fill, with the header first.
        sets.value = new RecordSet[] {new RecordSet(), new RecordSet()};
        DocFixture.ok(m, bills.get(key, sets, m));
        return (RecordSet[]) sets.value;
    }
}
