/*
 * Works inside one server call under an SA session owned by HQ. It adds a unit, builds a delivery
 * document with one line whose source unit is that unit's code, hands it to the waiter's
 * handleData and checks the task row it stored. TxUnit.setRollback at the end undoes the unit, the
 * document and the task, even though the call runs in COMMIT mode.
 */
package com.jalratro.crosslink.victor.api.in.waiter;

import com.jalratro.crosslink.victor.api.in.homeintf.ExtDocDelivHome;
import com.jalratro.crosslink.victor.api.in.types.DocDeliv;
import com.jalratro.crosslink.victor.api.in.types.DocDelivDtl;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;

/** Delivery documents the center platform sends in (ExtDocDelivWaiter.handleData). Rolled back. */
public class ExtDocDelivWaiterTest {

    /** The interface task of a handled document names the document's source unit. */
    @Test
    public void taskNamesSourceUnit() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (993011, 'T993011', 'A')");
            DocDeliv doc = new DocDeliv();
            doc.setExtSysId("CP");
            doc.setDocUnitCode("HQ");
            doc.setDocNum("T993011");
            doc.setDocDate("2026-12-01");
            doc.setDocType("GDN");
            doc.setAbolished("F");
            doc.setAutoExec("F");
            // The source unit is sent as a code, and the assertion below expects the stored task
            // to carry that unit's id, 993011, as inserted above.
            doc.setSrcDocUnitCode("T993011");
            DocDelivDtl line = new DocDelivDtl();
            line.setProdCode("P1");
            line.setFnlPrice("1");
            line.setQty("2");
            line.setVal("2");
            doc.setDetails(new DocDelivDtl[] {line});
            // 'S' is the result type a handled document must report; the task lookup after it
            // relies on handling having succeeded.
            assertEquals("S", WaiterFactory.getWaiter(ExtDocDelivHome.class).handleData(doc).getResultType());
            // BigDecimal.equals also compares scale, so the stored id must come back as a whole
            // number with no fraction digits.
            assertEquals(new BigDecimal(993011), Sql.value(
                    "SELECT TASK_SRC_DOC_UNIT_ID FROM EXT_INTF_DOC_TASK WHERE TASK_DOC_NUM = 'T993011'"));
            TxUnit.setRollback();
            return null;
        });
    }
}
