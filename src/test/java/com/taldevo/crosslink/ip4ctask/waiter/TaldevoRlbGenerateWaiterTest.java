/*
 * Each test seeds an active shop unit, plus a product or pay mode when needed. It builds empty
 * record sets shaped like the three TALDEVO_RLB_GENERATE tables, fills a header and any line or
 * payment rows, and sends them through receive. It then finds the newest TALDEVO_RLB_GEN task
 * whose external document is that header, found by RLB_NUM, and runs it with
 * InterfaceTaskHome.execute. It checks the task status and the RLB or RLB_PAY rows that result.
 * Every test runs as SA under HQ in COMMIT mode and calls setRollback at the end, so nothing it
 * writes is kept.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.task.homeintf.InterfaceTaskHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoRlbGenerateHome;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;

/**
 * A retail bill sent by the outside system (TaldevoRlbGenerateWaiter.receive: header and line) is
 * queued as a TALDEVO_RLB_GEN task; the task run (InterfaceTaskHome.execute, as the
 * interfaceTasks runner calls it) ends done with the bill made in the shop by the interface user,
 * with the payments sent, and dated today when it comes without a date. Rolled back.
 */
public class TaldevoRlbGenerateWaiterTest {

    @Test
    public void receivedRetailBillIsMade() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // The product needs a product class, and the shop needs both its SYS_UNIT code and a
            // SHOP row, for the bill to be made.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (992471, 'T992471', 'A')",
                    "INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_STATUS) VALUES (992471, 1, 'A')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992471, 'T992471')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992471, 'T992471A', 992471)");
            // WHERE 1 = 0 returns no rows but gives the table's column format, so DocFixture.row
            // can add rows by column name.
            RecordSet master = Sql.load(null, "SELECT * FROM TALDEVO_RLB_GENERATE WHERE 1 = 0");
            RecordSet lines = Sql.load(null, "SELECT * FROM TALDEVO_RLB_GENERATE_DTL WHERE 1 = 0");
            RecordSet pays = Sql.load(null, "SELECT * FROM TALDEVO_RLB_GENERATE_PAY WHERE 1 = 0");
            // The header totals match the single line: a quantity of 2 and a value of 30.
            DocFixture.row(master, "SHOP_CODE", "T992471", "RLB_NUM", "T992471", "DOC_DATE", "2026-12-01", "TTL_QTY", 2,
                    "TTL_VAL", 30);
            // 2 × 15 = 30; with DISC_RATE 1 the final price equals the unit price.
            DocFixture.row(lines, "LINE_NUM", 1, "PROD_CODE", "T992471A", "QTY", 2, "UNIT_PRICE", 15, "DISC_RATE", 1,
                    "FNL_PRICE", 15, "VAL", 30);
            VariantHolder<String> m = new VariantHolder<String>();
            // receive takes the header, line and payment sets in this order; the output holder is
            // not read.
            DocFixture.ok(m, WaiterFactory.getWaiter(TaldevoRlbGenerateHome.class).receive(new Object[] {master, lines, pays},
                    new VariantHolder<Object>(), m));
            // The task points at the header through EXT_DOC_NUM = ID; MAX takes the newest task in
            // case rows for the same RLB_NUM already exist.
            BigDecimal taskId = Sql.number("SELECT MAX(A.TASK_ID) FROM IP4C_TASK A INNER JOIN TALDEVO_RLB_GENERATE B ON "
                    + "(A.EXT_DOC_NUM = B.ID) WHERE A.TYPE_CODE = 'TALDEVO_RLB_GEN' AND B.RLB_NUM = :N", "N", "T992471");
            // Runs the queued task directly, as the interfaceTasks runner would.
            DocFixture.ok(m, WaiterFactory.getWaiter(InterfaceTaskHome.class).execute(taskId, m));
            // "S" is the status a task ends with when it has run through.
            assertEquals("S", Sql.value("SELECT STATUS FROM IP4C_TASK WHERE TASK_ID = :ID", "ID", taskId));
            // Joining SYS_PRSNL on OPR_ID gives the code of the person recorded as the bill's
            // operator.
            RecordSet bill = Sql.load(null, "SELECT A.TTL_VAL, B.PRSNL_CODE FROM RLB A INNER JOIN SYS_PRSNL B ON (A.OPR_ID = "
                    + "B.PRSNL_ID) WHERE A.SHOP_ID = 992471 AND A.RLB_NUM = :N", "N", "T992471");
            assertEquals(30, bill.getRecord(0).getField("TTL_VAL").getNumber().intValue());
            // The operator is the interface user, not the SA user of the session that ran the
            // task.
            assertEquals("TALDEVO_INTF_USER", bill.getRecord(0).getField("PRSNL_CODE").getString());
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void receivedPaymentIsMade() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (993601, 'T993601', 'A')",
                    "INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_STATUS) VALUES (993601, 1, 'A')",
                    "INSERT INTO PAY_MODE (PAY_MODE_ID, PAY_MODE_CODE) VALUES (993601, 'T9936')");
            RecordSet master = Sql.load(null, "SELECT * FROM TALDEVO_RLB_GENERATE WHERE 1 = 0");
            RecordSet lines = Sql.load(null, "SELECT * FROM TALDEVO_RLB_GENERATE_DTL WHERE 1 = 0");
            RecordSet pays = Sql.load(null, "SELECT * FROM TALDEVO_RLB_GENERATE_PAY WHERE 1 = 0");
            // A header with quantity 0 and no lines, so only the payment is tested.
            DocFixture.row(master, "SHOP_CODE", "T993601", "RLB_NUM", "T993601", "DOC_DATE", "2026-12-01", "TTL_QTY", 0);
            // The payment names its mode by code only; the task must resolve T9936 to a pay mode.
            DocFixture.row(pays, "LINE_NUM", 1, "PAY_MODE_CODE", "T9936", "PAY_VAL", 30);
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, WaiterFactory.getWaiter(TaldevoRlbGenerateHome.class).receive(new Object[] {master, lines, pays},
                    new VariantHolder<Object>(), m));
            BigDecimal taskId = Sql.number("SELECT MAX(A.TASK_ID) FROM IP4C_TASK A INNER JOIN TALDEVO_RLB_GENERATE B ON "
                    + "(A.EXT_DOC_NUM = B.ID) WHERE A.TYPE_CODE = 'TALDEVO_RLB_GEN' AND B.RLB_NUM = :N", "N", "T993601");
            DocFixture.ok(m, WaiterFactory.getWaiter(InterfaceTaskHome.class).execute(taskId, m));
            // "993601:30" shows the code was resolved to pay mode 993601 and the value 30 was
            // kept; ROUND removes decimal places from the stored amount.
            assertEquals("993601:30", Sql.string("SELECT CONCAT(PAY_MODE_ID, ':', ROUND(PAY_VAL)) FROM RLB_PAY "
                    + "WHERE SHOP_ID = 993601 AND RLB_NUM = :N", "N", "T993601"));
            TxUnit.setRollback();
            return null;
        });
    }

    @Test
    public void billWithoutDateIsMade() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (993602, 'T993602', 'A')",
                    "INSERT INTO SHOP (SHOP_ID, OWNER_ID, SHOP_STATUS) VALUES (993602, 1, 'A')");
            RecordSet master = Sql.load(null, "SELECT * FROM TALDEVO_RLB_GENERATE WHERE 1 = 0");
            RecordSet lines = Sql.load(null, "SELECT * FROM TALDEVO_RLB_GENERATE_DTL WHERE 1 = 0");
            RecordSet pays = Sql.load(null, "SELECT * FROM TALDEVO_RLB_GENERATE_PAY WHERE 1 = 0");
            // The header has no DOC_DATE.
            DocFixture.row(master, "SHOP_CODE", "T993602", "RLB_NUM", "T993602", "TTL_QTY", 0);
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, WaiterFactory.getWaiter(TaldevoRlbGenerateHome.class).receive(new Object[] {master, lines, pays},
                    new VariantHolder<Object>(), m));
            BigDecimal taskId = Sql.number("SELECT MAX(A.TASK_ID) FROM IP4C_TASK A INNER JOIN TALDEVO_RLB_GENERATE B ON "
                    + "(A.EXT_DOC_NUM = B.ID) WHERE A.TYPE_CODE = 'TALDEVO_RLB_GEN' AND B.RLB_NUM = :N", "N", "T993602");
            DocFixture.ok(m, WaiterFactory.getWaiter(InterfaceTaskHome.class).execute(taskId, m));
            // Exactly one bill with a non-null DOC_DATE shows the bill was made and a date was
            // filled in.
            assertEquals(1, Sql.number("SELECT COUNT(*) FROM RLB WHERE SHOP_ID = 993602 AND RLB_NUM = :N "
                    + "AND DOC_DATE IS NOT NULL", "N", "T993602").intValue());
            TxUnit.setRollback();
            return null;
        });
    }
}
