/*
 * Tests how internal orders interact with the internal contract they name. Each test runs inside a
 * server session, inserts minimal reference rows through plain JDBC and builds a contract from the
 * record sets the contract waiter describes. The contract is added, confirmed and checked, then an
 * order is added that refers to the contract by number. Some tests then force order or line state
 * with direct SQL before asserting what the waiters allow. The waiters share the single
 * transaction, and every test marks it for rollback before returning.
 */
package com.jalratro.crosslink.internalbusiness.order.waiter;

import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalContractHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalOrderHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import java.math.BigDecimal;
import java.sql.Statement;
import java.text.MessageFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * An internal order placed under an internal contract carried out by orders
 * (InternalOrderWaiter.add and remove) keeps the contract busy: it cannot be closed while the order
 * is there, and closes once the order is gone. An order with a delivered line cannot be abolished.
 * Rolled back.
 */
public class InternalContractWaiterTest {

    @Test
    public void anOpenOrderKeepsTheContractOpen() throws Exception {
        // The call runs in COMMIT mode, but the lambda calls TxUnit.setRollback before returning,
        // so the inserted rows and all waiter changes are discarded.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            try (Statement st = TxUnit.getConnection().createStatement()) {
                // The type, two warehouses owned by owner 1, a product class and a product are the
                // reference rows the contract, the order and their lines point at. Warehouse
                // 990801 delivers and 990802 receives.
                st.executeUpdate("INSERT INTO IBC_TYPE (IBC_TYPE, MULTI_IMPL, IMPL_BY_INS, SPL_ENABLED, EXBL_RATE, "
                        + "BXI_ENABLED, ACTIVE) VALUES ('T990801', 'T', 'T', 'F', 0, 'F', 'T')");
                st.executeUpdate("INSERT INTO WAREH (WAREH_ID, OWNER_ID) VALUES (990801, 1), (990802, 1)");
                st.executeUpdate("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (990801, 'T990801')");
                st.executeUpdate("INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (990801, 'T990801', 990801)");
            }
            // Waiters write their failure reason into m, and the assertions use m.value as their
            // message, so a failed step reports the waiter's own text.
            VariantHolder<String> m = new VariantHolder<String>();
            InternalContractHome contracts = WaiterFactory.getWaiter(InternalContractHome.class);
            // Index 0 of the returned sets holds header records and index 1 holds line records;
            // the test fills only these two.
            RecordSet[] ibc = structure(contracts);
            Record head = ibc[0].append();
            head.getField("IBC_TYPE").setString("T990801");
            head.getField("DELIV_WAREH_ID").setNumber(new BigDecimal(990801));
            head.getField("RCV_WAREH_ID").setNumber(new BigDecimal(990802));
            head.post();
            // The contract gets one line for the test product with quantity 10.
            line(ibc[1], 10);
            VariantHolder<Object> key = new VariantHolder<Object>();
            // Because of &&, confirm and check run only after add succeeds, and each uses the key
            // that add wrote into the holder. The key is an Object[], and its element 1 is the
            // document number used below.
            assertTrue(m.value, contracts.add(null, deltas(ibc), key, null, m) && contracts.confirm(key.value, null, m)
                    && contracts.check(key.value, null, m));
            // The contract key is copied out here, because orders.add below writes the order's key
            // into the same holder.
            Object contract = key.value;

            InternalOrderHome orders = WaiterFactory.getWaiter(InternalOrderHome.class);
            RecordSet[] ibo = structure(orders);
            Record order = ibo[0].append();
            // The order points at its contract through the contract number taken from element 1 of
            // the contract key.
            order.getField("IBC_NUM").setString((String) ((Object[]) contract)[1]);
            order.getField("DELIV_WAREH_ID").setNumber(new BigDecimal(990801));
            order.getField("RCV_WAREH_ID").setNumber(new BigDecimal(990802));
            order.getField("IBO_KIND").setString("P");
            order.getField("BXI_ENABLED").setString("F");
            order.post();
            // Quantity 4 on the order line stays within the 10 on the contract line.
            line(ibo[1], 4);
            // After this call key.value holds the new order's key, not the contract's.
            assertTrue(m.value, orders.add(null, deltas(ibo), key, new VariantHolder<Object>(), m));
            // Closing fails while the order still exists.
            assertFalse(contracts.close(contract, null, m));
            assertTrue(m.value, orders.remove(key.value, m));
            assertTrue(m.value, contracts.close(contract, null, m));
            // After the order is removed, close succeeds and the contract row in unit 1 reads
            // PROGRESS 'CL'. The named parameter N is bound to the contract number.
            assertEquals("CL", Sql.string("SELECT PROGRESS FROM IBC WHERE UNIT_ID = 1 AND IBC_NUM = :N", "N",
                    ((Object[]) contract)[1]));
            // Marking rollback here undoes everything the test wrote, even though the session was
            // opened in COMMIT mode.
            TxUnit.setRollback();
            return null;
        });
    }

    /** An order one of whose lines has been partly delivered cannot be abolished. Rolled back. */
    @Test
    public void anOrderWithADeliveredLineIsNotAbolished() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            try (Statement st = TxUnit.getConnection().createStatement()) {
                st.executeUpdate("INSERT INTO IBC_TYPE (IBC_TYPE, MULTI_IMPL, IMPL_BY_INS, SPL_ENABLED, EXBL_RATE, "
                        + "BXI_ENABLED, ACTIVE) VALUES ('T990801', 'T', 'T', 'F', 0, 'F', 'T')");
                st.executeUpdate("INSERT INTO WAREH (WAREH_ID, OWNER_ID) VALUES (990801, 1), (990802, 1)");
                st.executeUpdate("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (990801, 'T990801')");
                st.executeUpdate("INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (990801, 'T990801', 990801)");
            }
            VariantHolder<String> m = new VariantHolder<String>();
            InternalContractHome contracts = WaiterFactory.getWaiter(InternalContractHome.class);
            RecordSet[] ibc = structure(contracts);
            Record head = ibc[0].append();
            head.getField("IBC_TYPE").setString("T990801");
            head.getField("DELIV_WAREH_ID").setNumber(new BigDecimal(990801));
            head.getField("RCV_WAREH_ID").setNumber(new BigDecimal(990802));
            head.post();
            line(ibc[1], 10);
            VariantHolder<Object> key = new VariantHolder<Object>();
            assertTrue(m.value, contracts.add(null, deltas(ibc), key, null, m) && contracts.confirm(key.value, null, m)
                    && contracts.check(key.value, null, m));

            InternalOrderHome orders = WaiterFactory.getWaiter(InternalOrderHome.class);
            RecordSet[] ibo = structure(orders);
            Record order = ibo[0].append();
            // key.value still holds the contract key at this point, because orders.add has not yet
            // run.
            order.getField("IBC_NUM").setString((String) ((Object[]) key.value)[1]);
            order.getField("DELIV_WAREH_ID").setNumber(new BigDecimal(990801));
            order.getField("RCV_WAREH_ID").setNumber(new BigDecimal(990802));
            order.getField("IBO_KIND").setString("P");
            order.getField("BXI_ENABLED").setString("F");
            order.post();
            line(ibo[1], 4);
            // From here on key.value is the order key, so element 1 is the order number.
            assertTrue(m.value, orders.add(null, deltas(ibo), key, new VariantHolder<Object>(), m));
            try (Statement st = TxUnit.getConnection().createStatement()) {
                // Setting DELIV_QTY to 2 of the line's 4 marks the line as partly delivered
                // without going through a delivery document. The order number is concatenated into
                // the SQL text.
                st.executeUpdate("UPDATE IBO_DTL SET DELIV_QTY = 2 WHERE UNIT_ID = 1 AND IBO_NUM = '"
                        + ((Object[]) key.value)[1] + "'");
            }
            // Abolish must refuse an order whose line has a delivered quantity.
            assertFalse(orders.abolish(key.value, null, m));
            TxUnit.setRollback();
            return null;
        });
    }

    /**
     * Receiving a delivered order starts receiving on its contract: the order receives and stops
     * receiving again, and a suspended contract refuses it as receiving. Rolled back.
     */
    @Test
    public void receivingAnOrderStartsReceivingOnTheContract() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            try (Statement st = TxUnit.getConnection().createStatement()) {
                st.executeUpdate("INSERT INTO IBC_TYPE (IBC_TYPE, MULTI_IMPL, IMPL_BY_INS, SPL_ENABLED, EXBL_RATE, "
                        + "BXI_ENABLED, ACTIVE) VALUES ('T990801', 'T', 'T', 'F', 0, 'F', 'T')");
                st.executeUpdate("INSERT INTO WAREH (WAREH_ID, OWNER_ID) VALUES (990801, 1), (990802, 1)");
                st.executeUpdate("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (990801, 'T990801')");
                st.executeUpdate("INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (990801, 'T990801', 990801)");
            }
            VariantHolder<String> m = new VariantHolder<String>();
            InternalContractHome contracts = WaiterFactory.getWaiter(InternalContractHome.class);
            RecordSet[] ibc = structure(contracts);
            Record head = ibc[0].append();
            head.getField("IBC_TYPE").setString("T990801");
            head.getField("DELIV_WAREH_ID").setNumber(new BigDecimal(990801));
            head.getField("RCV_WAREH_ID").setNumber(new BigDecimal(990802));
            head.post();
            line(ibc[1], 10);
            VariantHolder<Object> key = new VariantHolder<Object>();
            assertTrue(m.value, contracts.add(null, deltas(ibc), key, null, m) && contracts.confirm(key.value, null, m)
                    && contracts.check(key.value, null, m));
            // As in the first test, the contract key is kept because orders.add reuses the holder.
            Object contract = key.value;

            InternalOrderHome orders = WaiterFactory.getWaiter(InternalOrderHome.class);
            RecordSet[] ibo = structure(orders);
            Record order = ibo[0].append();
            order.getField("IBC_NUM").setString((String) ((Object[]) contract)[1]);
            order.getField("DELIV_WAREH_ID").setNumber(new BigDecimal(990801));
            order.getField("RCV_WAREH_ID").setNumber(new BigDecimal(990802));
            order.getField("IBO_KIND").setString("P");
            order.getField("BXI_ENABLED").setString("F");
            order.post();
            line(ibo[1], 4);
            assertTrue(m.value, orders.add(null, deltas(ibo), key, new VariantHolder<Object>(), m));
            try (Statement st = TxUnit.getConnection().createStatement()) {
                // PROGRESS is forced to 'DD' in SQL so the order can enter receiving without a
                // real delivery.
                st.executeUpdate("UPDATE IBO SET PROGRESS = 'DD' WHERE UNIT_ID = 1 AND IBO_NUM = '"
                        + ((Object[]) key.value)[1] + "'");
            }
            // Because of &&, stopReceive runs only if startReceive succeeded. DocFixture.ok gets
            // the message holder together with the combined result.
            DocFixture.ok(m, orders.startReceive(key.value, m) && orders.stopReceive(key.value, m));
            // Starting and then stopping receipt must leave the order back at 'DD'.
            assertEquals("DD", Sql.string("SELECT PROGRESS FROM IBO WHERE UNIT_ID = 1 AND IBO_NUM = :N", "N",
                    ((Object[]) key.value)[1]));
            // After the contract is suspended, the same order that could receive a moment ago is
            // refused.
            DocFixture.ok(m, contracts.suspend(contract, null, m));
            assertFalse(orders.startReceive(key.value, m));
            // The expected text is the MSG_DOC_CAN_NOT_START_RECEIVE sentence formatted with the
            // IBC caption and the contract number. Checking with contains allows the waiter's
            // message to carry more text around it.
            assertTrue(m.value, m.value.contains(MessageFormat.format(DataModel.getDefault().getSentence(
                    "MSG_DOC_CAN_NOT_START_RECEIVE"), DataModel.getDefault().getCaption("IBC"), ((Object[]) contract)[1])));
            TxUnit.setRollback();
            return null;
        });
    }

    /**
     * Asks a waiter for its record set layout. The holder is first loaded with four empty
     * TransientRecordSet objects, getStructure sets them up, and the holder's value is cast back
     * to an array. If getStructure fails, the assertion stops the test with the waiter's message.
     */
    private static RecordSet[] structure(EntityWaiter waiter) throws Exception {
        VariantHolder<Object> holder = new VariantHolder<Object>(new RecordSet[] {new TransientRecordSet(),
            new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet()});
        VariantHolder<String> m = new VariantHolder<String>();
        assertTrue(m.value, waiter.getStructure(holder, m));
        return (RecordSet[]) holder.value;
    }

    /**
     * Appends one line with LINE_NUM 1 and product 990801. Every call uses line number 1, so
     * calling it twice on the same set would give two lines with the same number.
     */
    private static void line(RecordSet lines, int qty) {
        Record r = lines.append();
        r.getField("LINE_NUM").setNumber(BigDecimal.ONE);
        r.getField("PROD_ID").setNumber(new BigDecimal(990801));
        r.getField("QTY").setNumber(new BigDecimal(qty));
        r.post();
    }

    /**
     * Turns each record set into a DeltaRecordSet, which is the form the waiters' add methods
     * take. The output keeps the input's length and order, so header deltas stay at 0 and line
     * deltas at 1. An empty input gives an empty array.
     */
    private static DeltaRecordSet[] deltas(RecordSet[] sets) {
        DeltaRecordSet[] d = new DeltaRecordSet[sets.length];
        for (int i = 0; i < sets.length; i++) {
            // Each delta set is new and empty before RecordSetHelper copies the records of the
            // matching set into it.
            d[i] = new DeltaRecordSet();
            RecordSetHelper.saveToDeltaRecordSet(sets[i], d[i]);
        }
        return d;
    }
}
