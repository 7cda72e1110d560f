/*
 * Seeds a customer order, a delivery against it and an accepted return order directly by SQL. It
 * then calls reverseAccept on the return and checks that the returned and replacement quantities
 * on the customer order's lines are back to zero. No accept call is made first; the seeded CUO_DTL
 * figures are what reverseAccept has to take back. The run is rolled back.
 */
package com.jalratro.crosslink.logistics.receiving.waiter;

import com.jalratro.crosslink.logistics.receiving.homeintf.ScatteredOrderAcceptHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Reversing the acceptance of a customer return order takes back what the acceptance booked on
 * the customer order: the returned quantities and, for a line to be replaced, its replacement.
 * Rolled back.
 */
public class ScatteredOrderAcceptWaiterTest {

    @Test
    public void reverseAcceptTakesTheReplacementBack() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO WAREH (WAREH_ID, FSCL_UNIT_ID, OWNER_ID) VALUES (990801, 1, 1)",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (990801, 'T990801')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (990801, 'T990801', 990801), "
                    + "(990802, 'T990802', 990801)",
                    "INSERT INTO CUO (CUO_NUM, PROGRESS, EFFECTIVE, SUSPENDED, CANCELLED) VALUES ('T990801', 'SO', 'T', 'F', 'F')",
                    "INSERT INTO CUO_DTL (CUO_NUM, LINE_NUM, PROD_ID, QTY, DELIV_QTY, RTN_QTY, RTN_VAL, RPL_QTY, RPL_VAL) "
                    + "VALUES ('T990801', 1, 990801, 2, 2, 1, 10, 1, 10), ('T990801', 2, 990802, 2, 2, 1, 10, 0, 0)",
                    "INSERT INTO CDO (CDO_NUM, CUO_NUM, DELIV_UNIT_ID, DELIV_WAREH_ID, DELIV_WAY, PROGRESS, EFFECTIVE, "
                    + "SUSPENDED, CANCELLED) VALUES ('T990801', 'T990801', 1, 990801, 'D', 'SO', 'T', 'F', 'F')",
                    "INSERT INTO CDO_DTL (CDO_NUM, LINE_NUM, PROD_ID, QTY, DELIV_QTY, DELIV_VAL, RTN_QTY, RTN_VAL) VALUES "
                    + "('T990801', 1, 990801, 2, 2, 20, 1, 10), ('T990801', 2, 990802, 2, 2, 20, 1, 10)",
                    "INSERT INTO CRO (CRO_NUM, CUO_NUM, CDO_NUM, RCV_WAREH_ID, RTN_WAY, PROGRESS, EFFECTIVE, SUSPENDED, "
                    + "CANCELLED) VALUES ('T990801', 'T990801', 'T990801', 990801, 'D', 'AC', 'T', 'F', 'F')",
                    "INSERT INTO CRO_DTL (CRO_NUM, PROD_ID, QTY, VAL, RPL_MARK) VALUES ('T990801', 990801, 1, 10, 'T'), "
                    + "('T990801', 990802, 1, 10, 'F')");
            VariantHolder<String> m = new VariantHolder<String>();
            ScatteredOrderAcceptHome accept = WaiterFactory.getWaiter(ScatteredOrderAcceptHome.class);
            // The key array is passed as it stands, with the return order's number T990801 last.
            DocFixture.ok(m, accept.reverseAccept(new Object[] { "CRO", null, "T990801" }, m));
            // The 2 returned pieces taken back give 0.
            assertEquals(0, Sql.number("SELECT SUM(RTN_QTY) FROM CUO_DTL WHERE CUO_NUM = 'T990801'").intValue());
            assertEquals(0, Sql.number("SELECT SUM(RPL_QTY) FROM CUO_DTL WHERE CUO_NUM = 'T990801'").intValue());
            TxUnit.setRollback();
            return null;
        });
    }
}
