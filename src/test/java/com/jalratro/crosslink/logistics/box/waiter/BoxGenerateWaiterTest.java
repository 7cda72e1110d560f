/*
 * Checks that a user holding only the BOX_GENERATE right can generate boxes, and that no passkey
 * is left over afterward. The session is user and owner 997321, and the seeded rows are that
 * single unlimited privilege and a bare product class. One task row asks for two boxes of that
 * class; generate is called with an empty source document type and BXI_ENABLED set to T. The test
 * expects two boxes in the result set, two BOX rows for the class, and hasPasskey false once the
 * call has returned. The transaction is rolled back at the end.
 */
package com.jalratro.crosslink.logistics.box.waiter;

import com.jalratro.crosslink.logistics.box.homeintf.BoxGenerateHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Generating boxes takes the box generate right alone: the boxes are added under the call's own
 * passkey, which is gone again once the call returns. Rolled back.
 */
public class BoxGenerateWaiterTest {

    @Test
    public void generateRightAloneAddsTheBoxes() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", new BigDecimal(997321), "OWNER_ID", new BigDecimal(997321)),
                TxMode.COMMIT, () -> {
            // The only privilege this user gets, so the call succeeds only if generating boxes
            // needs no other right.
            DocFixture.sql("INSERT INTO SYS_USER_PRIV (USER_ID, OWNER_ID, PRIV_ID, UNLIMITED) VALUES (997321, 997321, "
                    + "'BOX_GENERATE', 'T')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (997321, 'T997321')");
            RecordFormat format = new RecordFormat("@");
            // Each field name is table-qualified: box fields, plus TASK_BOX from BOX_TASK for the
            // number of boxes a task asks for.
            for (String field : new String[] {"BOX.SRC_DOC_NUM", "BOX.SRC_DOC_UNIT_ID", "BOX.PROD_CLS_ID", "BOX.COLOR_ID",
                    "BOX.EDITION", "BOX.EGN_STR", "BOX.SAT_ID", "BOX.REMARKS", "BOX_TASK.TASK_BOX"}) {
                format.appendField(new RecordFieldFormat(field));
            }
            RecordSet tasks = new RecordSet(format);
            // TASK_BOX 2 is what makes the two checks below expect a count of 2.
            DocFixture.row(tasks, "PROD_CLS_ID", 997321, "COLOR_ID", 1, "EDITION", "A", "EGN_STR", "1=2", "TASK_BOX", 2);
            HashMap<String, Object> criteria = new HashMap<String, Object>();
            criteria.put("SRC_DOC_TYPE", "");
            criteria.put("BXI_ENABLED", "T");
            VariantHolder<Object> boxes = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            // m carries the call's message; boxes is filled with the generated boxes as a
            // RecordSet.
            DocFixture.ok(m, WaiterFactory.getWaiter(BoxGenerateHome.class).generate(criteria, tasks, boxes, m));
            assertEquals(2, ((RecordSet) boxes.value).recordCount());
            // Counting BOX rows confirms the boxes were written in this transaction, not only
            // returned.
            assertEquals(2, Sql.number("SELECT COUNT(*) FROM BOX WHERE PROD_CLS_ID = 997321").intValue());
            // Checked after the call returns, so it shows that any passkey used during generate
            // was given up.
            assertFalse(WaiterFactory.getWaiter(SysUserPaHome.class).hasPasskey());
            TxUnit.setRollback();
            return null;
        });
    }
}
