/*
 * Runs one transaction as SA for the headquarters. It seeds a person, its owner row and a
 * customer, all under the id 992481. It builds a header and one line in the layout of the two
 * inbound tables and passes them to receive. It then finds the queued task by joining back on the
 * sent BPB_NUM, executes it, and checks the task status and the summed points. Every step shares
 * the one transaction, which setRollback undoes at the end.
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
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoBpbGenerateHome;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;

/**
 * A batch point adjustment list sent by the outside system (TaldevoBpbGenerateWaiter.receive:
 * header and a customer's line) is queued as a TALDEVO_BPB_GEN task; the task run
 * (InterfaceTaskHome.execute, as the interfaceTasks runner calls it) ends done with the point bill
 * made for the headquarters. Rolled back.
 */
public class TaldevoBpbGenerateWaiterTest {

    @Test
    public void receivedPointBillIsMade() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME, CTRL_UNIT_ID) VALUES (992481, 'T992481', 'Test', 1)",
                    "INSERT INTO SYS_PRSNL_OWNER (PRSNL_ID, OWNER_ID, PRSNL_NUM, DELETED) VALUES (992481, 1, 'T992481', 'F')",
                    "INSERT INTO CUST (CUST_ID, OWNER_ID, CUST_STATUS) VALUES (992481, 1, 'A')");
            // WHERE 1 = 0 returns no rows but still gives the table's columns, so DocFixture.row
            // can add a row with exactly those fields.
            RecordSet master = Sql.load(null, "SELECT * FROM TALDEVO_BPB_GENERATE WHERE 1 = 0");
            RecordSet lines = Sql.load(null, "SELECT * FROM TALDEVO_BPB_GENERATE_DTL WHERE 1 = 0");
            DocFixture.row(master, "UNIT_CODE", "HQ", "BPB_NUM", "T992481", "DOC_DATE", "2026-12-01", "PROGRESS", "CF");
            // PNT_PS 50 is the value the SUM over BPB_DTL must give back after the run.
            DocFixture.row(lines, "LINE_NUM", 1, "CUST_CODE", "T992481", "PNT_PS", 50);
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, WaiterFactory.getWaiter(TaldevoBpbGenerateHome.class).receive(new Object[] {master, lines},
                    new VariantHolder<Object>(), m));
            // MAX picks the newest task when earlier runs left other tasks for the same BPB_NUM.
            // The task is tied to the inbound row through EXT_DOC_NUM = ID.
            BigDecimal taskId = Sql.number("SELECT MAX(A.TASK_ID) FROM IP4C_TASK A INNER JOIN TALDEVO_BPB_GENERATE B ON "
                    + "(A.EXT_DOC_NUM = B.ID) WHERE A.TYPE_CODE = 'TALDEVO_BPB_GEN' AND B.BPB_NUM = :N", "N", "T992481");
            DocFixture.ok(m, WaiterFactory.getWaiter(InterfaceTaskHome.class).execute(taskId, m));
            // S is the status the task must have after execute.
            assertEquals("S", Sql.value("SELECT STATUS FROM IP4C_TASK WHERE TASK_ID = :ID", "ID", taskId));
            // The sum joins header and lines on both UNIT_ID and BPB_NUM and keeps only unit 1 and
            // the seeded customer, so unrelated bills do not count.
            assertEquals(50, Sql.number("SELECT SUM(B.PNT_PS) FROM BPB A INNER JOIN BPB_DTL B ON (A.UNIT_ID = B.UNIT_ID AND "
                    + "A.BPB_NUM = B.BPB_NUM) WHERE A.UNIT_ID = 1 AND B.CUST_ID = 992481").intValue());
            // The call is made with TxMode.COMMIT, so without this mark the seeded rows and the
            // made bill would stay behind.
            TxUnit.setRollback();
            return null;
        });
    }
}
