/*
 * Seeds a delivery note (STB) of 10 pieces, a packed box holding 4 of the same product, and a box
 * note (BXN) that ties that box to a GDN with the note's number. It then asks BoxUpWaiter.listTask
 * for the warehouse's GDN tasks and checks the single quantity still to box. All seeding and
 * checks run inside one server call, and that call's work is rolled back at its end.
 */
package com.jalratro.crosslink.logistics.box.waiter;

import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/** The box-up task list of a warehouse: a delivery note's quantity less what its box notes packed. Rolled back. */
public class BoxUpWaiterTest {

    @Test
    public void packedQuantityIsTakenOffWithoutADocumentNumber() throws Exception {
        // The session's owner id 991621 matches the SYS_UNIT row seeded below, and the lambda runs
        // as one transaction unit.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", new BigDecimal(991621)), TxMode.COMMIT,
                () -> {
            // The STB's WAREH_ID 991622 is the value the WAREH_ID criterion selects. The BXN links
            // box T991621 to the GDN through REL_DOC_TYPE, REL_DOC_UNIT_ID and REL_DOC_NUM, which
            // carry the STB's unit and number.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME) VALUES (991621, 'T991621', 'Test owner')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (991621, 'T991621')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991621, 'T991621', 991621)",
                    "INSERT INTO GDN (UNIT_ID, GDN_NUM, PROGRESS) VALUES (991621, 'T991621', 'FI')",
                    "INSERT INTO STB (UNIT_ID, STB_NUM, BOX_REQD, WAREH_ID, CANCELLED) VALUES (991621, 'T991621', 'T', 991622, 'F')",
                    "INSERT INTO STB_DTL (UNIT_ID, STB_NUM, LINE_NUM, PROD_ID, QTY) VALUES (991621, 'T991621', 1, 991621, 10)",
                    "INSERT INTO BOX (BOX_CODE, PROGRESS) VALUES ('T991621', 'PK')",
                    "INSERT INTO BOX_DTL (BOX_CODE, LINE_NUM, PROD_ID, QTY) VALUES ('T991621', 1, 991621, 4)",
                    "INSERT INTO BXN (UNIT_ID, BXN_NUM, BOX_CODE, REL_DOC_TYPE, REL_DOC_UNIT_ID, REL_DOC_NUM, CANCELLED) "
                            + "VALUES (991621, 'T991621', 'T991621', 'GDN', 991621, 'T991621', 'F')");
            // The criteria hold only the warehouse and the related document type, with no document
            // number.
            HashMap<String, Object> criteria = new HashMap<String, Object>();
            criteria.put("WAREH_ID", new BigDecimal(991622));
            criteria.put("REL_DOC_TYPE", "GDN");
            // rows starts as an empty TransientRecordSet, which listTask fills; the call's result
            // is checked together with m by DocFixture.ok.
            VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, new BoxUpWaiter().listTask(criteria, null, rows, m));
            RecordSet listed = (RecordSet) rows.value;
            assertEquals(1, listed.recordCount());
            // The 10 pieces on the STB_DTL line, less the 4 in BOX_DTL for the same product, give
            // 6.
            assertEquals(6, listed.getRecord(0).getField("QTY").getNumber().intValue());
            // Marks the unit for rollback, so the COMMIT mode does not keep the seeded rows.
            TxUnit.setRollback();
            return null;
        });
    }
}
