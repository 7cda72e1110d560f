/*
 * Tests batch adjust through the waiter interfaces inside one server transaction that is always
 * rolled back at the end. Each test seeds a contract type, two warehouses, a product class with
 * QTY_DIGIT 0 and a product. It builds a header and one line of 10 at price 10 in the record sets
 * from getStructure, turns them into deltas, and adds, confirms and checks the contract. It then
 * lists the adjust source, keeps only that contract's row, sets QTY to the change, and runs
 * execute with PROGRESS CK. Finally it asserts on the new contract and on its base. The second
 * test leaves MK_UNIT_PRICE unset and adjusts upward.
 */
package com.jalratro.crosslink.internalbusiness.order.waiter;

import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractBatchAdjustHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import java.math.BigDecimal;
import java.sql.Statement;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Batch adjust of a checked internal contract (listSource, then execute with the change of a
 * quantity, as the screen does) lists the product class's QTY_DIGIT the screen rounds quantities to,
 * and makes a new checked contract based on it whose change goes into the base. A contract without
 * market prices (no retail price found) is adjusted too, with no market value. Rolled back.
 */
public class InternalContractBatchAdjustWaiterTest {

    @Test
    public void executeMakesAnAdjustedContract() throws Exception {
        // COMMIT is the session mode, but setRollback at the end undoes every insert and document
        // made here.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            try (Statement st = TxUnit.getConnection().createStatement()) {
                st.executeUpdate("INSERT INTO IBC_TYPE (IBC_TYPE, MULTI_IMPL, IMPL_BY_INS, SPL_ENABLED, EXBL_RATE, "
                        + "BXI_ENABLED, ACTIVE) VALUES ('T991201', 'T', 'T', 'F', 0, 'F', 'T')");
                st.executeUpdate("INSERT INTO WAREH (WAREH_ID, OWNER_ID) VALUES (991201, 1), (991202, 1)");
                st.executeUpdate("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, QTY_DIGIT) VALUES (991201, 'T991201', 0)");
                st.executeUpdate("INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991201, 'T991201', 991201)");
            }
            VariantHolder<String> m = new VariantHolder<String>();
            InternalContractHome contracts = WaiterFactory.getWaiter(InternalContractHome.class);
            // getStructure fills the four passed record sets. Index 0 is the header and index 1
            // the lines, and the other two stay empty.
            VariantHolder<Object> holder = new VariantHolder<Object>(new RecordSet[] {new TransientRecordSet(),
                new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()});
            assertTrue(m.value, contracts.getStructure(holder, m));
            RecordSet[] ibc = (RecordSet[]) holder.value;
            Record head = ibc[0].append();
            head.getField("IBC_TYPE").setString("T991201");
            head.getField("DELIV_WAREH_ID").setNumber(new BigDecimal(991201));
            head.getField("RCV_WAREH_ID").setNumber(new BigDecimal(991202));
            head.post();
            Record line = ibc[1].append();
            line.getField("LINE_NUM").setNumber(BigDecimal.ONE);
            line.getField("PROD_ID").setNumber(new BigDecimal(991201));
            line.getField("QTY").setNumber(BigDecimal.TEN);
            // MK_UNIT_PRICE is set here, unlike in the second test, which leaves the market price
            // empty.
            for (String price : new String[] {"UNIT_PRICE", "FNL_PRICE", "MK_UNIT_PRICE"}) line.getField(price).setNumber(BigDecimal.TEN);
            // VAL is QTY times FNL_PRICE: 10 × 10 = 100.
            line.getField("VAL").setNumber(new BigDecimal(100));
            line.getField("DISC_RATE").setNumber(BigDecimal.ONE);
            line.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
            line.post();
            // All four record sets are turned into deltas, the empty ones included, because add
            // takes the whole array.
            DeltaRecordSet[] d = new DeltaRecordSet[4];
            for (int i = 0; i < 4; i++) {
                d[i] = new DeltaRecordSet();
                RecordSetHelper.saveToDeltaRecordSet(ibc[i], d[i]);
            }
            VariantHolder<Object> key = new VariantHolder<Object>();
            // With &&, confirm runs only if add succeeded and check only if confirm did. m then
            // holds the message of the step that failed.
            assertTrue(m.value, contracts.add(null, d, key, null, m) && contracts.confirm(key.value, null, m)
                    && contracts.check(key.value, null, m));
            // Element 1 of the key array is the contract number used to filter the list and query
            // the tables.
            String ibcNum = (String) ((Object[]) key.value)[1];

            InternalContractBatchAdjustHome adjust = WaiterFactory.getWaiter(InternalContractBatchAdjustHome.class);
            HashMap<String, Object> source = new HashMap<String, Object>();
            source.put("BXI_ENABLED", "F");
            source.put("INCL_ALL_PROD", "F");
            // ELIMINATE_THE_DELIVERED is passed as a Boolean, while the other options are "T"/"F"
            // strings.
            source.put("ELIMINATE_THE_DELIVERED", Boolean.FALSE);
            VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
            assertTrue(m.value, adjust.listSource(source, new HashMap<String, Object>(), rows, m));
            RecordSet listed = (RecordSet) rows.value;
            // listSource can return other checked contracts already in the database. Deleting from
            // the end keeps the indexes of rows not yet visited unchanged.
            for (int i = listed.recordCount() - 1; i >= 0; i--) {
                if (!ibcNum.equals(listed.getRecord(i).getField("IBC_NUM").getString())) listed.delete(i);
            }
            assertEquals(1, listed.recordCount());
            // the screen rounds the adjusted quantity to the listed row's QTY_DIGIT
            assertEquals(0, listed.getRecord(0).getField("QTY_DIGIT").getNumber().intValue());
            // the screen sends the change of each line (NEW_QTY 7 - QTY 10)
            listed.getRecord(0).getField("QTY").setNumber(new BigDecimal(-3));
            // PROGRESS CK is asked for here, and the query below finds the new contract by that
            // progress.
            HashMap<String, Object> run = new HashMap<String, Object>();
            run.put("BXI_ENABLED", "F");
            run.put("PROGRESS", "CK");
            assertTrue(m.value, adjust.execute(run, listed, m));
            // The new contract is found by BASE_IBC_NUM, and its line holds the change -3 itself.
            // stripTrailingZeros is needed because BigDecimal.equals also compares scale, so -3.00
            // would not equal -3.
            assertEquals(new BigDecimal(-3), Sql.number("SELECT B.QTY FROM IBC A INNER JOIN IBC_DTL B ON (A.IBC_NUM = B.IBC_NUM) "
                    + "WHERE A.BASE_IBC_NUM = :N AND A.PROGRESS = 'CK'", "N", ibcNum).stripTrailingZeros());
            // the checked adjustment is in its base: 10 - 3, valued at the base's price
            assertEquals(new BigDecimal(7), Sql.number("SELECT QTY FROM IBC_DTL WHERE IBC_NUM = :N", "N", ibcNum).stripTrailingZeros());
            // 7 × 10 = 70. setScale(0) without a rounding mode throws if VAL had a nonzero
            // fraction, so the value must come out whole.
            assertEquals(new BigDecimal(70), Sql.number("SELECT VAL FROM IBC_DTL WHERE IBC_NUM = :N", "N", ibcNum).setScale(0));
            // RENEWED is set to "T" on the base once the adjustment has been applied to it.
            assertEquals("T", Sql.string("SELECT RENEWED FROM IBC WHERE IBC_NUM = :N", "N", ibcNum));
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void contractWithoutMarketPriceIsAdjusted() throws Exception {
        // Uses its own IDs (T991202, 991203/991204), so its seed rows do not overlap the first
        // test's.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            try (Statement st = TxUnit.getConnection().createStatement()) {
                st.executeUpdate("INSERT INTO IBC_TYPE (IBC_TYPE, MULTI_IMPL, IMPL_BY_INS, SPL_ENABLED, EXBL_RATE, "
                        + "BXI_ENABLED, ACTIVE) VALUES ('T991202', 'T', 'T', 'F', 0, 'F', 'T')");
                st.executeUpdate("INSERT INTO WAREH (WAREH_ID, OWNER_ID) VALUES (991203, 1), (991204, 1)");
                st.executeUpdate("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, QTY_DIGIT) VALUES (991202, 'T991202', 0)");
                st.executeUpdate("INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991202, 'T991202', 991202)");
            }
            VariantHolder<String> m = new VariantHolder<String>();
            InternalContractHome contracts = WaiterFactory.getWaiter(InternalContractHome.class);
            VariantHolder<Object> holder = new VariantHolder<Object>(new RecordSet[] {new TransientRecordSet(),
                new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()});
            assertTrue(m.value, contracts.getStructure(holder, m));
            RecordSet[] ibc = (RecordSet[]) holder.value;
            Record head = ibc[0].append();
            head.getField("IBC_TYPE").setString("T991202");
            head.getField("DELIV_WAREH_ID").setNumber(new BigDecimal(991203));
            head.getField("RCV_WAREH_ID").setNumber(new BigDecimal(991204));
            head.post();
            Record line = ibc[1].append();
            line.getField("LINE_NUM").setNumber(BigDecimal.ONE);
            line.getField("PROD_ID").setNumber(new BigDecimal(991202));
            line.getField("QTY").setNumber(BigDecimal.TEN);
            // No MK_UNIT_PRICE is set, so the line has no market price.
            for (String price : new String[] {"UNIT_PRICE", "FNL_PRICE"}) line.getField(price).setNumber(BigDecimal.TEN);
            line.getField("VAL").setNumber(new BigDecimal(100));
            line.getField("DISC_RATE").setNumber(BigDecimal.ONE);
            line.getField("TAX_RATE").setNumber(BigDecimal.ZERO);
            line.post();
            DeltaRecordSet[] d = new DeltaRecordSet[4];
            for (int i = 0; i < 4; i++) {
                d[i] = new DeltaRecordSet();
                RecordSetHelper.saveToDeltaRecordSet(ibc[i], d[i]);
            }
            VariantHolder<Object> key = new VariantHolder<Object>();
            assertTrue(m.value, contracts.add(null, d, key, null, m) && contracts.confirm(key.value, null, m)
                    && contracts.check(key.value, null, m));
            String ibcNum = (String) ((Object[]) key.value)[1];

            InternalContractBatchAdjustHome adjust = WaiterFactory.getWaiter(InternalContractBatchAdjustHome.class);
            HashMap<String, Object> source = new HashMap<String, Object>();
            source.put("BXI_ENABLED", "F");
            source.put("INCL_ALL_PROD", "F");
            source.put("ELIMINATE_THE_DELIVERED", Boolean.FALSE);
            VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
            assertTrue(m.value, adjust.listSource(source, new HashMap<String, Object>(), rows, m));
            RecordSet listed = (RecordSet) rows.value;
            for (int i = listed.recordCount() - 1; i >= 0; i--) {
                if (!ibcNum.equals(listed.getRecord(i).getField("IBC_NUM").getString())) listed.delete(i);
            }
            // getRecord(0) relies on the filter having left exactly the seeded contract. The
            // change is +2.
            listed.getRecord(0).getField("QTY").setNumber(new BigDecimal(2));
            HashMap<String, Object> run = new HashMap<String, Object>();
            run.put("BXI_ENABLED", "F");
            run.put("PROGRESS", "CK");
            assertTrue(m.value, adjust.execute(run, listed, m));
            // The base line goes from 10 to 10 + 2 = 12 even without a market price.
            assertEquals(new BigDecimal(12), Sql.number("SELECT QTY FROM IBC_DTL WHERE IBC_NUM = :N", "N", ibcNum).stripTrailingZeros());
            TxUnit.setRollback();
            return null;
        });
    }
}
