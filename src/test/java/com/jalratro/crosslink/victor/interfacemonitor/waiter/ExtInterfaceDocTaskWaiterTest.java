/*
 * Each test seeds rows inside one server call, drives a document waiter through add, confirm and
 * the operation that a registered wedge parameter hooks, then hands the document number to
 * assertSent. assertSent runs the send job for that document's tasks, reads the task back through
 * the monitor's list, and searches the bodies the local platform server received. startPlatform
 * must run before any test: it starts the server, points the UrlCfgUtil service URLs at its port,
 * opens the SA session and registers the wedges, and stopPlatform undoes the server and the
 * parameters. Each call ends in TxUnit.setRollback, so the database keeps nothing, but the
 * platform keeps every body it got across tests, which is why bodies are searched with anyMatch.
 */
package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.customer.document.homeintf.CustomerHome;
import com.jalratro.crosslink.logistics.delivering.homeintf.GoodsDeliveryNoteHome;
import com.jalratro.crosslink.logistics.receiving.homeintf.GoodsReceiptNoteHome;
import com.jalratro.crosslink.logistics.transfer.homeintf.TransferNoteHome;
import com.jalratro.crosslink.retail.assess.homeintf.SellerSalesPlanHome;
import com.jalratro.crosslink.retail.counter.homeintf.RetailBillHome;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.CustomerSendJobHome;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskHome;
import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtInterfaceDocTaskSendJobHome;
import com.jalratro.crosslink.victor.interfacemonitor.util.UrlCfgUtil;
import com.jalratro.crosslink.victor.wedge.ExtCpRlbExecuteWedge;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.server.Service;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.centerplatform.CenterPlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Documents of a warehouse routed to the center platform (EXT_WAREH_ROUTER 'CP') queue an interface
 * document task through the victor wedge of their operation; the send job
 * (ExtInterfaceDocTaskSendJobWaiter, as SendJobTask runs it) sends it to the center platform
 * stand-in, which keeps the body, and marks the task SUCC, as the interface monitor lists it. Rolled back.
 */
public class ExtInterfaceDocTaskWaiterTest {

    /**
     * Prefix of the service parameter keys; a key is this prefix plus the waiter class and method,
     * and its value names the wedge class run at that point.
     */
    private static final String POINT = "wedge.com.jalratro.crosslink.";
    private static CenterPlatformServer platform;
    private static ClientSession SA;
    /**
     * Every parameter key set by wedge, kept so stopPlatform removes exactly those and later test
     * classes see no wedge left behind.
     */
    private static final List<String> WEDGES = new ArrayList<String>();

    @BeforeClass
    public static void startPlatform() throws Exception {
        // Port 0 lets the server take any free port; the URLs below read the real one back through
        // getPort.
        platform = new CenterPlatformServer(0, "key");
        platform.start();
        String url = "http://localhost:" + platform.getPort() + "/center-gateway/";
        // Each URL ends in the service name that getReceived is later queried with, so a test's
        // assertion looks at the bodies sent to that service.
        UrlCfgUtil.ServiceApi.cp_N002_api = url + "N002";
        UrlCfgUtil.ServiceApi.cp_N003_api = url + "N003";
        UrlCfgUtil.ServiceApi.cp_N007_api = url + "N007";
        UrlCfgUtil.ServiceApi.cp_T003_api = url + "T003";
        UrlCfgUtil.ServiceApi.cp_T004_api = url + "T004";
        UrlCfgUtil.ServiceApi.cp_M004_api = url + "M004";
        // Session shared by all tests; every ServerFixture.call runs under it.
        SA = ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ", "USER_CODE", "SA");
        // One wedge per operation the tests call, e.g. GoodsDeliveryNoteWaiter.deliver runs
        // GdnDeliverWedge; without its parameter that operation would queue no task and
        // assertSent's getRecord(0) would find no row.
        wedge("logistics.delivering.waiter.GoodsDeliveryNoteWaiter.deliver", "GdnDeliverWedge");
        wedge("logistics.receiving.waiter.GoodsReceiptNoteWaiter.receive", "GrnReceiveWedge");
        wedge("logistics.transfer.waiter.TransferNoteWaiter.deliver", "TfnCheckWedge");
        wedge("retail.assess.waiter.SellerSalesPlanWaiter.check", "SspCheckWedge");
        wedge("customer.document.waiter.CustomerWaiter.add", "CustomerAddWedge");
    }

    @AfterClass
    public static void stopPlatform() {
        platform.stop();
        // Removes only the keys recorded in WEDGES.
        WEDGES.forEach(point -> Service.getDefault().getParameters().remove(point));
    }

    /**
     * Records the key first, so it is removed even if setting the property fails.
     */
    private static void wedge(String point, String wedge) {
        WEDGES.add(POINT + point);
        Service.getDefault().getParameters().setProperty(POINT + point, "com.jalratro.crosslink.victor.wedge." + wedge);
    }

    @Test
    public void deliveredNoteIsSent() throws Exception {
        // COMMIT mode, yet every test calls TxUnit.setRollback before returning, so nothing seeded
        // or added stays.
        ServerFixture.call(SA, TxMode.COMMIT, () -> {
            // Seeds warehouse 991801 routed to 'CP' with 10 in stock of product 991801, and unit
            // 991802 as a company to deliver to; the note below delivers 4 of those 10.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (991801, 'T991801', 'A'), (991802, 'T991802', 'A')",
                    "INSERT INTO COMPANY (COMPANY_ID) VALUES (991802)",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                    + "AST_ADOPTED, NEG_STK) VALUES (991801, 1, 1, 'A', 'T', 'F', 'F', 'F', 'F')",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC, DIFF_CTRL) VALUES (991801, 'SELL', 'F', 'NN')",
                    "INSERT INTO EXT_WAREH_ROUTER (WAREH_ID, EXT_SYS_ID) VALUES (991801, 'CP')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED) VALUES (991801, 'T991801', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991801, 'T991801', 991801)",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND, QTY_HLDN, QTY_BKD, QTY_CMTD, QTY_EXPD) VALUES "
                    + "(991801, 991801, 10, 0, 0, 0, 0)");
            GoodsDeliveryNoteHome notes = WaiterFactory.getWaiter(GoodsDeliveryNoteHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            // Five record sets as the waiter's structure gives them; set 0 takes the master row
            // and set 1 the lines.
            RecordSet[] gdn = DocFixture.structure(notes, 5);
            // Whole numbers become BigDecimal in DocFixture.row, e.g. 991801 and QTY 4.
            DocFixture.row(gdn[0], "UNIT_ID", 1, "WAREH_ID", 991801, "DELIV_MODE", "SELL", "RCV_UNIT_ID", 991802);
            DocFixture.row(gdn[1], "LINE_NUM", 1, "PROD_ID", 991801, "QTY", 4, "FNL_PRICE", 5, "VAL", 20, "TAX", 0);
            VariantHolder<Object> key = new VariantHolder<Object>();
            // add fills key; its value is an Object[] whose element 1 is the note number read
            // below.
            DocFixture.ok(m, notes.add(null, DocFixture.deltas(gdn), key, new VariantHolder<Object>(), m));
            // confirm comes before deliver, the order the note's operations are called in here.
            DocFixture.ok(m, notes.confirm(key.value, null, m));
            DocFixture.ok(m, notes.deliver(key.value, null, m));
            // The number names the task (TASK_DOC_NUM) and is part of the order number sent.
            String num = (String) ((Object[]) key.value)[1];
            // A delivery note goes to N003 with the order number GDN_HQ_ plus the note number.
            assertSent(num, "N003", "GDN_HQ_" + num);
            // Marks the transaction for rollback although the call runs in COMMIT mode.
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void receivedNoteIsSent() throws Exception {
        ServerFixture.call(SA, TxMode.COMMIT, () -> {
            // Warehouse 991811 receives by purchase ('PURC') and is routed to 'CP'; no stock row
            // is needed for a receipt.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (991811, 'T991811', 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED, LOC_ADOPTED, BST_ADOPTED, "
                    + "AST_ADOPTED) VALUES (991811, 1, 1, 'A', 'T', 'F', 'F', 'F')",
                    "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (991811, 'PURC', 'F')",
                    "INSERT INTO EXT_WAREH_ROUTER (WAREH_ID, EXT_SYS_ID) VALUES (991811, 'CP')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED) VALUES (991811, 'T991811', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991811, 'T991811', 991811)");
            GoodsReceiptNoteHome notes = WaiterFactory.getWaiter(GoodsReceiptNoteHome.class);
            RecordSet[] grn = DocFixture.structure(notes, 5);
            // DELIV_UNIT_ID 1 is the delivering unit; the receiving warehouse carries the route.
            DocFixture.row(grn[0], "WAREH_ID", 991811, "RCV_MODE", "PURC", "DELIV_UNIT_ID", 1);
            DocFixture.row(grn[1], "LINE_NUM", 1, "PROD_ID", 991811, "QTY", 4, "FNL_PRICE", 5, "VAL", 20, "TAX", 0);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            // The fourth argument is null here where the delivery note test passes a holder.
            DocFixture.ok(m, notes.add(null, DocFixture.deltas(grn), key, null, m));
            DocFixture.ok(m, notes.confirm(key.value, null, m));
            // receive is the operation GrnReceiveWedge is registered on.
            DocFixture.ok(m, notes.receive(key.value, null, m));
            String num = (String) ((Object[]) key.value)[1];
            // A receipt goes to N003 too, with GRN_HQ_ plus the note number as order number.
            assertSent(num, "N003", "GRN_HQ_" + num);
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void deliveredTransferIsSent() throws Exception {
        ServerFixture.call(SA, TxMode.COMMIT, () -> {
            // Only the delivering warehouse 991821 is routed to 'CP'; 991822 only receives. Its 10
            // in stock cover the 4 transferred, and the transfer type T9918 is seeded active.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (991821, 'T991821', 'A'), (991822, 'T991822', 'A')",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, FSCL_UNIT_ID, WAREH_STATUS, STK_ADOPTED) VALUES (991821, 1, 1, 'A', 'T'), "
                    + "(991822, 991822, 991822, 'A', 'T')",
                    "INSERT INTO WAREH_DMODE (WAREH_ID, DELIV_MODE, AUTO_EXEC) VALUES (991821, 'TRAN', 'F')",
                    "INSERT INTO WAREH_RMODE (WAREH_ID, RCV_MODE, AUTO_EXEC) VALUES (991822, 'TRAN', 'F')",
                    "INSERT INTO EXT_WAREH_ROUTER (WAREH_ID, EXT_SYS_ID) VALUES (991821, 'CP')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED, LST_PRICE) VALUES (991821, 'T991821', 'T', 5)",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991821, 'T991821', 991821)",
                    "INSERT INTO WAREH_STK (WAREH_ID, PROD_ID, STK_ON_HAND) VALUES (991821, 991821, 10)",
                    "INSERT INTO TFN_TYPE (TFN_TYPE, DR_DIFF_JGD, BXI_ENABLED, ACTIVE) VALUES ('T9918', 'D', 'F', 'T')");
            TransferNoteHome notes = WaiterFactory.getWaiter(TransferNoteHome.class);
            // A transfer note has four record sets in this call, where the other notes have five.
            RecordSet[] tfn = DocFixture.structure(notes, 4);
            // The master row names only the type and the two warehouses.
            DocFixture.row(tfn[0], "TFN_TYPE", "T9918", "DELIV_WAREH_ID", 991821, "RCV_WAREH_ID", 991822);
            DocFixture.row(tfn[1], "LINE_NUM", 1, "PROD_ID", 991821, "QTY", 4, "UNIT_PRICE", 5, "FNL_PRICE", 5, "VAL", 20);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, notes.add(null, DocFixture.deltas(tfn), key, null, m));
            DocFixture.ok(m, notes.confirm(key.value, null, m));
            // check is the operation TfnCheckWedge is registered on, although the test goes on to
            // deliver.
            DocFixture.ok(m, notes.check(key.value, null, m));
            // The number is read before delivery because the deliver call below selects the note's
            // lines by it.
            String num = (String) ((Object[]) key.value)[1];
            DocFixture.ok(m, notes.startDeliver(key.value, m));
            // The lines handed to deliver are the note's own saved lines (PROD_ID, QTY, VAL) read
            // from TFN_DTL, plus an empty second record set.
            DocFixture.ok(m, notes.deliver(key.value, new RecordSet[] {Sql.load(null, "SELECT PROD_ID, QTY, VAL FROM TFN_DTL "
                    + "WHERE TFN_NUM = :N", "N", num), new RecordSet()}, m));
            // A transfer goes to N002 with TFN_HQ_ plus the note number.
            assertSent(num, "N002", "TFN_HQ_" + num);
            // with its line: the delivered quantity not yet received
            assertTrue(platform.getReceived("N002").toString(), platform.getReceived("N002").stream().anyMatch(body ->
                    body.contains("TFN_HQ_" + num) && body.contains("\"itemCode\":\"T991821\"") && body.contains("\"num\":\"4\"")));
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void checkedSellerSalesPlanIsSent() throws Exception {
        ServerFixture.call(SA, TxMode.COMMIT, () -> {
            // The shop id 991831 is entered in EXT_WAREH_ROUTER as a warehouse id, which routes
            // the plan's shop to 'CP'; the unit's number T991831 under owner 1 is what the body
            // shows as customerCode.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS) VALUES (991831, 'T991831', 'T991831', 'A')",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM) VALUES (991831, 1, 'T991831')",
                    "INSERT INTO SHOP (SHOP_ID, OWNER_ID) VALUES (991831, 1)",
                    "INSERT INTO EXT_WAREH_ROUTER (WAREH_ID, EXT_SYS_ID) VALUES (991831, 'CP')");
            SellerSalesPlanHome plans = WaiterFactory.getWaiter(SellerSalesPlanHome.class);
            RecordSet[] ssp = DocFixture.structure(plans, 2);
            // The from-date's month, 3, is the "month":3 the body is checked for below.
            DocFixture.row(ssp[0], "SHOP_ID", 991831, "FROM_DATE", java.sql.Date.valueOf("2026-03-01"),
                    "TO_DATE", java.sql.Date.valueOf("2026-03-31"));
            DocFixture.row(ssp[1], "SELLER_ID", 1, "QTY", 10, "VAL", 1000);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, plans.add(null, DocFixture.deltas(ssp), key, new VariantHolder<Object>(), m));
            DocFixture.ok(m, plans.confirm(key.value, null, m));
            DocFixture.ok(m, plans.check(key.value, null, m));
            // T004 bodies are not matched on an order number, so null skips that check and only
            // SUCC is asserted.
            assertSent((String) ((Object[]) key.value)[1], "T004", null);
            assertTrue(platform.getReceived("T004").stream().anyMatch(body -> body.contains("\"customerCode\":\"T991831\"")
                    && body.contains("\"month\":3")));
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void executedRetailBillIsSent() throws Exception {
        ServerFixture.call(SA, TxMode.COMMIT, () -> {
            // Product class 991841 has a list price of 12; the bill line sells 2 at a final price
            // of 10.
            DocFixture.sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, LST_PRICE) VALUES (991841, 'T991841', 12)",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991841, 'T991841', 991841)");
            RetailBillHome bills = WaiterFactory.getWaiter(RetailBillHome.class);
            RecordSet[] rlb = DocFixture.structure(bills, 7);
            // Shop 991841 is not seeded or routed here.
            DocFixture.row(rlb[0], "SHOP_ID", 991841);
            DocFixture.row(rlb[1], "LINE_NUM", 1, "PROD_ID", 991841, "QTY", 2, "UNIT_PRICE", 12, "FNL_PRICE", 10, "VAL", 20);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, bills.add(null, DocFixture.deltas(rlb), key, null, m));
            DocFixture.ok(m, bills.confirm(key.value, null, m));
            // execute succeeds before the task is registered by hand below.
            DocFixture.ok(m, bills.execute(key.value, null, m));
            // victor's wedge at RetailBillWaiter.execute first runs the SAP payment wedge, which this code has not.
            new ExtCpRlbExecuteWedge().registerTask(key.value);
            String num = (String) ((Object[]) key.value)[1];
            // For a retail bill the order number is the bill number alone.
            assertSent(num, "T003", num);
            // 24 is QTY times UNIT_PRICE, 2 × 12, not the line's VAL of 20 (2 × 10).
            assertTrue(platform.getReceived("T003").stream().anyMatch(body -> body.contains("\"totalAmount\":24")));
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void addedCustomerIsSentAtOnce() throws Exception {
        ServerFixture.call(SA, TxMode.COMMIT, () -> {
            CustomerHome customers = WaiterFactory.getWaiter(CustomerHome.class);
            RecordSet[] cust = DocFixture.structure(customers, 7);
            // The customer code T991851 is the memberNo looked for in the M004 bodies.
            DocFixture.row(cust[0], "CUST_CODE", "T991851", "CUST_NAME", "T991851", "MOBILE_NUM", "13991851000",
                    "UNIT_HIER_ID", "DEFAULT", "CUST_STATUS", "A");
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, customers.add(null, DocFixture.deltas(cust), key, null, m));
            // No send job runs; the body must already be at the platform once add returns.
            assertTrue(platform.getReceived("M004").stream().anyMatch(body -> body.contains("\"memberNo\":\"T991851\"")));
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void customerSendLeavesOutTheInterfaceUsersChanges() throws Exception {
        ServerFixture.call(SA, TxMode.COMMIT, () -> {
            // Two staff rows and two customers: 991861 last changed by operator 1, 991862 by the
            // staff row coded INTF_USER, whose changes the send job must leave out.
            DocFixture.sql("INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME, CTRL_UNIT_ID, PRSNL_STATUS) VALUES "
                    + "(991861, 'T991861', 'T991861', 1, 'A'), (991862, 'T991862', 'T991862', 1, 'A')",
                    "INSERT INTO SYS_PRSNL_OWNER (PRSNL_ID, OWNER_ID, PRSNL_NUM) VALUES (991861, 1, 'T991861'), (991862, 1, 'T991862')",
                    "INSERT INTO CUST (CUST_ID, OWNER_ID, CUST_STATUS, UPD_TIME, OPR_ID) VALUES (991861, 1, 'A', CURRENT_TIMESTAMP, 1), "
                    + "(991862, 1, 'A', CURRENT_TIMESTAMP, (SELECT PRSNL_ID FROM SYS_PRSNL WHERE PRSNL_CODE = 'INTF_USER'))",
                    // sent before (SYN_TIME, which TO_DATE reads), and an attribute that is no time (the taldevo customer generate writes it)
                    "INSERT INTO CUST_ATTR (CUST_ID, OWNER_ID, ATTR_TYPE, ATTR_VAL) VALUES (991861, 1, 'SYN_TIME', '20200101000000'), "
                    + "(991861, 1, 'VIC_PROGRAM', 'VIP')");
            VariantHolder<String> m = new VariantHolder<String>();
            // Runs the customer send job with no options, so it looks at all customers, not one
            // document.
            DocFixture.ok(m, WaiterFactory.getWaiter(CustomerSendJobHome.class).execute(new HashMap<String, Object>(), m));
            List<String> members = platform.getReceived("M004");
            // Passes only if 991861's code was sent and 991862's was not; the bodies are printed
            // when it fails.
            assertTrue(members.toString(), members.stream().anyMatch(body -> body.contains("\"memberNo\":\"T991861\""))
                    && members.stream().noneMatch(body -> body.contains("\"memberNo\":\"T991862\"")));
            TxUnit.setRollback();
            return null;
        });
    }

    /** Runs the send job over the task of the document: SUCC, and the platform holds a body with the order number. */
    private static void assertSent(String docNum, String service, String orderNo) throws Exception {
        // FILTER limits the job to the tasks of this document number, so tasks left by other rows
        // or tests are not sent here.
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("FILTER", "TASK_DOC_NUM=" + docNum);
        VariantHolder<String> m = new VariantHolder<String>();
        DocFixture.ok(m, WaiterFactory.getWaiter(ExtInterfaceDocTaskSendJobHome.class).execute(options, m));
        // as the interface monitor lists it
        ConditionTree tree = new ConditionTree();
        tree.setRoot(new ConditionJointNode("AND"));
        ConditionLeafNode leaf = new ConditionLeafNode("TASK_DOC_NUM", 22, "=");
        leaf.setString(docNum);
        tree.addChildLast(tree.getRoot(), leaf);
        HashMap<String, Object> filter = new HashMap<String, Object>();
        filter.put("filter", tree);
        // list fills the RecordSet held here; the first record is taken as the document's task.
        VariantHolder<Object> list = new VariantHolder<Object>(new RecordSet());
        DocFixture.ok(m, WaiterFactory.getWaiter(ExtInterfaceDocTaskHome.class).list(filter, list, m));
        Record task = ((RecordSet) list.value).getRecord(0);
        // Expects HANDLED_STATUS SUCC and shows HANDLED_LOG as the message when it is anything
        // else.
        assertEquals(task.getField("HANDLED_LOG").getString(), "SUCC", task.getField("HANDLED_STATUS").getString());
        List<String> bodies = platform.getReceived(service);
        // A null orderNo skips the body check; otherwise some body received by that service must
        // hold "orderNo":"<orderNo>".
        assertTrue(bodies.toString(), orderNo == null || bodies.stream().anyMatch(body -> body.contains("\"orderNo\":\"" + orderNo + "\"")));
    }
}
