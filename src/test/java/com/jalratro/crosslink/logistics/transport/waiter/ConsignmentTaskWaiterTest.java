/*
 * Takes transfer notes through goods delivery to a consignment bill. Each note is generated from a
 * plan with progress CK and turned into a goods delivery note for warehouse 992241. That note is
 * flagged as needing consignment, confirmed and delivered. The consignment task waiter then makes
 * a bill for the chosen forwarder 992243, which is set up as a unit, an owner mapping, a partner
 * and a forwarder row. The first test checks that the bill number is written back to the delivery
 * note and that the receiver's details are filled. The second checks that two notes from separate
 * plans share one bill.
 */
package com.jalratro.crosslink.logistics.transport.waiter;

import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryTaskHome;
import com.jalratro.crosslink.logistics.transfer.homeintf.TransferPlanHome;
import com.jalratro.crosslink.logistics.transport.homeintf.ConsignmentTaskHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A delivered transfer note that asks for consignment is consigned to the forwarder chosen on the
 * consignment task screen: the bill takes its receiver's address and link man from the receiving
 * warehouse (the note has none of its own). Rolled back.
 */
public class ConsignmentTaskWaiterTest {

    /**
     * The receiving warehouse's unit 992242 carries the address and link man 992241, whose
     * personnel row is named 'Test Keeper'; the bill is expected to take both.
     */
    @Test
    public void deliveredNoteGetsItsConsignmentBill() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // Unit 992241 has no address or link man and 992242 has both, so the final assertion
            // can only pass with values from the receiving side. The stock row has 10 on hand and
            // zero held, booked, committed and expected quantities, and the plan moves 2 units.
            DocFixture.sql("INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME) VALUES (992241, 'T992241', 'Test Keeper')",
                    "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, LM_ID, ADDRESS) VALUES "
                    + "(992241, 'T992241', 'T992241', 'A', NULL, NULL), (992242, 'T992242', 'T992242', 'A', 992241, '42 Test Road'), "
                    + "(992243, 'T992243', 'Test forwarder', 'A', NULL, NULL)",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992243, 1, 'T992243', 'F')",
                    "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (992243, 1, 'A')",
                    "INSERT INTO FORWARDER (OWNER_ID, FWDR_ID, FWDR_STATUS) VALUES (1, 992243, 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED) VALUES "
                    + "(992241, 1, 1, 'A', 'T'), (992242, 1, 1, 'A', 'T')",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC, DIFF_CTRL) VALUES (992241, 'TRAN', 'F', 'NN')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED, LST_PRICE) VALUES (992241, 'T992241', 'T', 5)",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992241, 'T992241', 992241)",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN, QTY_BKD, QTY_CMTD, QTY_EXPD) VALUES "
                    + "(992241, 992241, 10, 0, 0, 0, 0)",
                    "INSERT INTO TFN_TYPE (TFN_TYPE, DR_DIFF_JGD, BXI_ENABLED, ACTIVE) VALUES ('T99224', 'D', 'F', 'T')",
                    "DELETE FROM SYS_PARAMETER WHERE PARM_ID = 'TRANSFER_PRICE_SOURCE'",
                    "INSERT INTO SYS_PARAMETER (PARM_ID, PARM_VALUE) VALUES ('TRANSFER_PRICE_SOURCE', 'TP')",
                    "INSERT INTO TFP (UNIT_ID, TFP_NUM, TFN_TYPE) VALUES (1, 'T99224', 'T99224')",
                    "INSERT INTO TFP_DTL_ALLOC (UNIT_ID, TFP_NUM, PROD_ID, DELIV_WAREH_ID, RCV_WAREH_ID, QTY) "
                    + "VALUES (1, 'T99224', 992241, 992241, 992242, 2)");
            VariantHolder<String> m = new VariantHolder<String>();
            HashMap<String, Object> progress = new HashMap<String, Object>();
            progress.put("PROGRESS", "CK");
            // Progress CK is used as in TransferNoteWaiterTest, where it produces a delivery task
            // for the note.
            DocFixture.ok(m, WaiterFactory.getWaiter(TransferPlanHome.class).generate(new Object[] {Global.HQ_ID, "T99224"},
                    progress, m));
            // The delivery task is generated for warehouse 992241 with GEN_DTL 'T' and MERGE 'F';
            // gdn receives the new goods delivery note number.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("WAREH_ID", new BigDecimal(992241));
            params.put("GEN_DTL", "T");
            params.put("MERGE", "F");
            VariantHolder<Object> gdn = new VariantHolder<Object>();
            // The three arrays line up one entry each: source type TFN, its unit Global.HQ_ID, and
            // the note number found by delivering warehouse 992241.
            DocFixture.ok(m, WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class).generate(new String[] {"TFN"},
                    new BigDecimal[] {Global.HQ_ID}, new String[] {Sql.string("SELECT TFN_NUM FROM TFN WHERE DELIV_WAREH_ID = 992241")},
                    params, gdn, m));
            // The consignment flag is set directly on the delivery note before confirm, together
            // with VEH_REQD 'F'.
            DocFixture.sql("UPDATE GDN SET CNSN_REQD = 'T', VEH_REQD = 'F' WHERE UNIT_ID = 1 AND GDN_NUM = '" + gdn.value + "'");
            GoodsDeliveryNoteHome notes = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
            // The note is confirmed and then delivered before the consignment task is asked for a
            // bill.
            DocFixture.ok(m, notes.confirm(new Object[] {Global.HQ_ID, gdn.value}, null, m));
            DocFixture.ok(m, notes.deliver(new Object[] {Global.HQ_ID, gdn.value}, null, m));
            HashMap<String, Object> options = new HashMap<String, Object>();
            options.put("WAREH_ID", new BigDecimal(992241));
            options.put("FWDR_ID", new BigDecimal(992243));
            // PAYED is present in the map with a null value; the second test leaves the key out
            // entirely.
            options.put("PAYED", null);
            VariantHolder<Object> csb = new VariantHolder<Object>();
            DocFixture.ok(m, WaiterFactory.getWaiter(ConsignmentTaskHome.class).generate(new String[] {(String) gdn.value},
                    options, csb, m));
            // The bill number returned in csb must equal the CSB_NUM written onto the delivery
            // note.
            assertEquals(csb.value, Sql.string("SELECT CSB_NUM FROM GDN WHERE UNIT_ID = 1 AND GDN_NUM = :N", "N", gdn.value));
            // Expected values: the ADDRESS of unit 992242 and the FULL_NAME of its LM_ID 992241,
            // joined by '|'.
            assertEquals("42 Test Road|Test Keeper", Sql.string("SELECT CONCAT(RCV_ADDR, '|', RCVR_NAME) FROM CSB "
                    + "WHERE UNIT_ID = 1 AND CSB_NUM = :N", "N", csb.value));
            TxUnit.setRollback();
            return null;
        });
    }

    /**
     * Two plans, T99224 with 2 units and T99225 with 1, both from 992241 to 992242, go through the
     * same steps; one generate call over both delivery notes must produce one bill.
     */
    @Test
    public void notesWithoutEndWarehouseShareOneBill() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // Unlike the first test, there is no personnel row and no link man; only unit 992242
            // has an address.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, ADDRESS) VALUES "
                    + "(992241, 'T992241', 'T992241', 'A', NULL), (992242, 'T992242', 'T992242', 'A', '42 Test Road'), "
                    + "(992243, 'T992243', 'Test forwarder', 'A', NULL)",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (992243, 1, 'T992243', 'F')",
                    "INSERT INTO PARTNER (PTNR_ID, OWNER_ID, PTNR_STATUS) VALUES (992243, 1, 'A')",
                    "INSERT INTO FORWARDER (OWNER_ID, FWDR_ID, FWDR_STATUS) VALUES (1, 992243, 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED) VALUES "
                    + "(992241, 1, 1, 'A', 'T'), (992242, 1, 1, 'A', 'T')",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC, DIFF_CTRL) VALUES (992241, 'TRAN', 'F', 'NN')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED, LST_PRICE) VALUES (992241, 'T992241', 'T', 5)",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992241, 'T992241', 992241)",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN, QTY_BKD, QTY_CMTD, QTY_EXPD) VALUES "
                    + "(992241, 992241, 10, 0, 0, 0, 0)",
                    "INSERT INTO TFN_TYPE (TFN_TYPE, DR_DIFF_JGD, BXI_ENABLED, ACTIVE) VALUES ('T99224', 'D', 'F', 'T')",
                    "DELETE FROM SYS_PARAMETER WHERE PARM_ID = 'TRANSFER_PRICE_SOURCE'",
                    "INSERT INTO SYS_PARAMETER (PARM_ID, PARM_VALUE) VALUES ('TRANSFER_PRICE_SOURCE', 'TP')",
                    "INSERT INTO TFP (UNIT_ID, TFP_NUM, TFN_TYPE) VALUES (1, 'T99224', 'T99224'), (1, 'T99225', 'T99224')",
                    "INSERT INTO TFP_DTL_ALLOC (UNIT_ID, TFP_NUM, PROD_ID, DELIV_WAREH_ID, RCV_WAREH_ID, QTY) "
                    + "VALUES (1, 'T99224', 992241, 992241, 992242, 2), (1, 'T99225', 992241, 992241, 992242, 1)");
            VariantHolder<String> m = new VariantHolder<String>();
            String[] notes = new String[2];
            // Each pass handles one plan: i 0 builds 'T99224' and i 1 builds 'T99225'.
            for (int i = 0; i < 2; i++) {
                HashMap<String, Object> progress = new HashMap<String, Object>();
                progress.put("PROGRESS", "CK");
                DocFixture.ok(m, WaiterFactory.getWaiter(TransferPlanHome.class).generate(new Object[] {Global.HQ_ID,
                        "T9922" + (4 + i)}, progress, m));
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("WAREH_ID", new BigDecimal(992241));
                params.put("GEN_DTL", "T");
                params.put("MERGE", "F");
                VariantHolder<Object> gdn = new VariantHolder<Object>();
                // MAX(TFN_NUM) picks the note just generated, which relies on the newest note
                // having the highest number.
                DocFixture.ok(m, WaiterFactory.getWaiter(GoodsDeliveryTaskHome.class).generate(new String[] {"TFN"},
                        new BigDecimal[] {Global.HQ_ID}, new String[] {Sql.string("SELECT MAX(TFN_NUM) FROM TFN")}, params, gdn, m));
                // The delivery note numbers are kept in order for the single consignment call
                // after the loop.
                notes[i] = (String) gdn.value;
                DocFixture.sql("UPDATE GDN SET CNSN_REQD = 'T', VEH_REQD = 'F' WHERE UNIT_ID = 1 AND GDN_NUM = '" + notes[i] + "'");
                GoodsDeliveryNoteHome home = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
                DocFixture.ok(m, home.confirm(new Object[] {Global.HQ_ID, notes[i]}, null, m));
                DocFixture.ok(m, home.deliver(new Object[] {Global.HQ_ID, notes[i]}, null, m));
            }
            HashMap<String, Object> options = new HashMap<String, Object>();
            options.put("WAREH_ID", new BigDecimal(992241));
            options.put("FWDR_ID", new BigDecimal(992243));
            VariantHolder<Object> csb = new VariantHolder<Object>();
            // Both delivery note numbers go to one generate call, with no PAYED entry in the
            // options.
            DocFixture.ok(m, WaiterFactory.getWaiter(ConsignmentTaskHome.class).generate(notes, options, csb, m));
            // COUNT(*) is compared as the string '2', meaning both delivery notes carry the same
            // CSB_NUM.
            assertEquals("2", Sql.string("SELECT COUNT(*) FROM GDN WHERE UNIT_ID = 1 AND CSB_NUM = :N", "N", csb.value));
            TxUnit.setRollback();
            return null;
        });
    }
}
