/*
 * Feeds customer records into the customer generate waiter inside one SA headquarters transaction
 * per test, then runs the queued task through InterfaceTaskHome.execute. The first test checks
 * that an ADD makes a CUST row with the sent name. The second sends ADD and then UPDATE for one
 * code, plants an extra attribute between the two, and checks that UPDATE changed VIC_PROGRAM and
 * left the planted row alone. Each test builds the inbound row from an empty query on the inbound
 * table and finds its task through EXT_DOC_NUM. Each ends by marking the transaction for rollback.
 */
package com.taldevo.crosslink.ip4ctask.waiter;

import com.crosslink.ip4c.task.homeintf.InterfaceTaskHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;
import com.taldevo.crosslink.ip4ctask.homeintf.TaldevoCustGenerateHome;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;

/**
 * A customer sent by the outside system (TaldevoCustGenerateWaiter.receive) is queued as a
 * TALDEVO_CUST_GEN task; the task run (InterfaceTaskHome.execute, as the interfaceTasks runner
 * calls it) ends done with the customer made. Rolled back.
 */
public class TaldevoCustGenerateWaiterTest {

    @Test
    public void receivedCustomerIsMade() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // The empty record set is loaded by hand on TxUnit's connection, so it is read inside
            // the same transaction. The statement is closed once the rows are copied.
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st.prepare("SELECT * FROM TALDEVO_CUST_GENERATE WHERE 1 = 0");
            RecordSet sent = new RecordSet();
            RecordSetHelper.loadFromResultSet(st.executeQuery(), sent);
            st.close();
            DocFixture.row(sent, "ACT_TYPE", "ADD", "CUST_CODE", "T992441", "OWNER_CODE", "HQ", "SV_UNIT_CODE", "HQ",
                    "FULL_NAME", "Taldevo test", "MOBILE_NUM", "13900992441");
            VariantHolder<String> m = new VariantHolder<String>();
            // This receive takes the single RecordSet itself, not an Object[] of header and lines.
            DocFixture.ok(m, WaiterFactory.getWaiter(TaldevoCustGenerateHome.class).receive(sent, new VariantHolder<Object>(), m));
            BigDecimal taskId = Sql.number("SELECT MAX(A.TASK_ID) FROM IP4C_TASK A INNER JOIN TALDEVO_CUST_GENERATE B ON "
                    + "(A.EXT_DOC_NUM = B.ID) WHERE A.TYPE_CODE = 'TALDEVO_CUST_GEN' AND B.CUST_CODE = :C", "C", "T992441");
            DocFixture.ok(m, WaiterFactory.getWaiter(InterfaceTaskHome.class).execute(taskId, m));
            assertEquals("S", Sql.value("SELECT STATUS FROM IP4C_TASK WHERE TASK_ID = :ID", "ID", taskId));
            // The sent FULL_NAME must come out as CUST_NAME of the customer with the sent code.
            assertEquals("Taldevo test", Sql.value("SELECT A.CUST_NAME FROM CUST A WHERE A.CUST_CODE = :C", "C", "T992441"));
            TxUnit.setRollback();
            return null;
        });
    }

    /** An update sent for a made customer changes its VIC_PROGRAM attribute and keeps its other attributes. */
    @Test
    public void updateKeepsOtherAttributes() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // The order matters: ADD has to run first so that UPDATE finds a made customer and the
            // planted attribute exists.
            for (String act : new String[] {"ADD", "UPDATE"}) {
                NamedStatement st = new NamedStatement(TxUnit.getConnection());
                st.prepare("SELECT * FROM TALDEVO_CUST_GENERATE WHERE 1 = 0");
                RecordSet sent = new RecordSet();
                RecordSetHelper.loadFromResultSet(st.executeQuery(), sent);
                st.close();
                // USERDEFINE1 carries the act name, so the two sends differ in a field as well as
                // in ACT_TYPE. The final assertion expects VIC_PROGRAM to read UPDATE.
                DocFixture.row(sent, "ACT_TYPE", act, "CUST_CODE", "T992442", "OWNER_CODE", "HQ", "SV_UNIT_CODE", "HQ",
                        "FULL_NAME", "Taldevo test", "MOBILE_NUM", "13900992442", "USERDEFINE1", act);
                VariantHolder<String> m = new VariantHolder<String>();
                DocFixture.ok(m, WaiterFactory.getWaiter(TaldevoCustGenerateHome.class).receive(sent, new VariantHolder<Object>(), m));
                BigDecimal taskId = Sql.number("SELECT MAX(A.TASK_ID) FROM IP4C_TASK A INNER JOIN TALDEVO_CUST_GENERATE B ON "
                        + "(A.EXT_DOC_NUM = B.ID) WHERE A.TYPE_CODE = 'TALDEVO_CUST_GEN' AND B.CUST_CODE = :C", "C", "T992442");
                DocFixture.ok(m, WaiterFactory.getWaiter(InterfaceTaskHome.class).execute(taskId, m));
                // Only after ADD, one T_OTHER row with the value kept is copied from each
                // VIC_PROGRAM row of the customer. If ADD made no VIC_PROGRAM row, nothing is
                // inserted and the T_OTHER look-up finds no row.
                if (act.equals("ADD")) {
                    Sql.update("INSERT INTO CUST_ATTR (CUST_ID, OWNER_ID, ATTR_TYPE, ATTR_VAL) SELECT A.CUST_ID, A.OWNER_ID, "
                            + "'T_OTHER', 'kept' FROM CUST_ATTR A INNER JOIN CUST B ON (A.CUST_ID = B.CUST_ID) "
                            + "WHERE B.CUST_CODE = :C AND A.ATTR_TYPE = 'VIC_PROGRAM'", "C", "T992442");
                }
            }
            // Both attributes are checked in one assertion by joining them with a space. kept + "
            // " + UPDATE gives "kept UPDATE".
            assertEquals("kept UPDATE", Sql.value("SELECT A.ATTR_VAL FROM CUST_ATTR A INNER JOIN CUST B ON (A.CUST_ID = B.CUST_ID) "
                    + "WHERE B.CUST_CODE = :C AND A.ATTR_TYPE = 'T_OTHER'", "C", "T992442") + " "
                    + Sql.value("SELECT A.ATTR_VAL FROM CUST_ATTR A INNER JOIN CUST B ON (A.CUST_ID = B.CUST_ID) "
                    + "WHERE B.CUST_CODE = :C AND A.ATTR_TYPE = 'VIC_PROGRAM'", "C", "T992442"));
            TxUnit.setRollback();
            return null;
        });
    }
}
