/*
 * Calls generateMrq directly with an option map and a hand-built record set in place of the listed
 * requirements. It then checks which related documents got a requisition. Product and type
 * fixtures are inserted in the same session transaction, which is rolled back at the end.
 */
package com.jalratro.crosslink.material.plan.waiter;

import com.jalratro.crosslink.material.plan.homeintf.MaterialRequirementHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/**
 * Generating material requisitions from the listed requirements (MaterialRequirementWaiter.generateMrq
 * as its frame calls it): a document whose lines need nothing more gets no requisition, and the
 * document after it gets its own. Rolled back.
 */
public class MaterialRequirementWaiterTest {

    @Test
    public void documentAfterOneWithoutNeedsGetsItsRequisition() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (991421, 'T991421')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (991421, 'T991421', 991421)",
                    "INSERT INTO MTU_TYPE (MTU_TYPE, DESCRIPTION) VALUES ('T991421', 'T991421')",
                    "INSERT INTO MRQ_TYPE (MRQ_TYPE, DESCRIPTION, MTU_TYPE, ACTIVE) VALUES ('T991421', 'T991421', 'T991421', 'T')");
            // Two rows for one product: document T991421A has TD_QTY 0.0 and T991421B has 5.0,
            // both for unit 1 with no warehouse.
            RecordSet rows = Sql.load(null, "SELECT 'T991421A' AS PUC_NUM, 991421 AS PROD_ID, 991421 AS PROD_CLS_ID, 0.0 AS TD_QTY, "
                    + "1 AS RCV_UNIT_ID, NULL AS RCV_WAREH_ID UNION ALL SELECT 'T991421B', 991421, 991421, 5.0, 1, NULL");
            // The options pick the inserted requisition type, progress PG and document type PUC.
            HashMap<String, Object> options = new HashMap<String, Object>();
            options.put("MRQ_TYPE", "T991421");
            options.put("PROGRESS", "PG");
            options.put("DOC_TYPE", "PUC");
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, ((MaterialRequirementHome) WaiterFactory.getWaiter(MaterialRequirementHome.class))
                    .generateMrq(options, rows, m));
            // Only B is expected, so the zero-quantity row gets no requisition and does not stop
            // the row after it.
            assertEquals("T991421B", Sql.string("SELECT GROUP_CONCAT(REL_DOC_NUM) FROM MRQ WHERE REL_DOC_TYPE = 'PUC' "
                    + "AND REL_DOC_NUM LIKE 'T991421%'"));
            TxUnit.setRollback();
            return null;
        });
    }
}
