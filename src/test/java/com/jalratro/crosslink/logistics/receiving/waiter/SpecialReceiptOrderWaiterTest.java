/*
 * Turns on the global edition through two parameters and seeds an order of three lines. It then
 * receives one unit of the third line through SpecialReceiptOrderWaiter.receive and checks that
 * line's RCV_QTY. The first two lines are products of one class, colour and spec with editions G
 * and X: the G line orders 3 and has received none, and the X line orders 0 and has already
 * received 5. The third line is another class in edition G, ordered 10. Everything runs in one
 * COMMIT session ended by a rollback request.
 */
package com.jalratro.crosslink.logistics.receiving.waiter;

import com.jalratro.crosslink.logistics.receiving.homeintf.SpecialReceiptOrderHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;

/**
 * Receiving a special receipt order with the global edition on: a global-edition line already
 * covered by the surplus of another edition, and not in this receipt, does not stop the receipt.
 * Rolled back.
 */
public class SpecialReceiptOrderWaiterTest {

    @Test
    public void overReceivedGlobalEditionOutsideTheReceiptIsPassed() throws Exception {
        // The session owner 997301 equals the order's UNIT_ID.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", new BigDecimal(997301)), TxMode.COMMIT,
                () -> {
            DocFixture.sql("UPDATE SYS_PARAMETER SET PARM_VALUE = 'G' WHERE PARM_ID = 'PRODUCT_GLOBAL_EDITION'",
                    "UPDATE SYS_PARAMETER SET PARM_VALUE = 'T' WHERE PARM_ID = 'DOC_GLOBAL_EDITION_ENABLED'",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, STK_ADOPTED) VALUES (997301, 'T997301', 'T'), "
                    + "(997302, 'T997302', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION) VALUES "
                    + "(997301, 'T997301', 997301, 1, 1, 'G'), (997302, 'T997302', 997301, 1, 1, 'X'), "
                    + "(997303, 'T997303', 997302, 1, 1, 'G')",
                    "INSERT INTO SRO (UNIT_ID, SRO_NUM, RCV_WAREH_ID, DELIV_UNIT_ID, MULTI_IMPL, TASKS_IN_RCV, BXI_ENABLED, "
                    + "PROGRESS, SUSPENDED, CANCELLED) VALUES (997301, 'T997301', 997302, 997303, 'F', 1, 'F', 'RG', 'F', 'F')",
                    "INSERT INTO SRO_DTL (UNIT_ID, SRO_NUM, LINE_NUM, PROD_ID, QTY, VAL, RCV_QTY, RCV_VAL) VALUES "
                    + "(997301, 'T997301', 1, 997301, 3, 0, 0, 0), (997301, 'T997301', 2, 997302, 0, 0, 5, 0), "
                    + "(997301, 'T997301', 3, 997303, 10, 0, 0, 0)");
            // The receipt row format lists the line, the product's class, ID, colour, spec and
            // edition, then quantity and value.
            RecordFormat format = new RecordFormat("@");
            for (String field : new String[] {"SRO_DTL.LINE_NUM", "PRODUCT.PROD_CLS_ID", "SRO_DTL.PROD_ID", "PRODUCT.COLOR_ID",
                    "PRODUCT.SPEC_ID", "PRODUCT.EDITION", "SRO_DTL.QTY", "SRO_DTL.VAL"}) {
                format.appendField(new RecordFieldFormat(field));
            }
            RecordSet received = new RecordSet(format);
            // Only the third line is received, with one unit; the over-received X line and the
            // open G line of the first class are left out.
            DocFixture.row(received, "LINE_NUM", 3, "PROD_CLS_ID", 997302, "PROD_ID", 997303, "COLOR_ID", 1, "SPEC_ID", 1,
                    "EDITION", "G", "QTY", 1, "VAL", 0);
            VariantHolder<String> m = new VariantHolder<String>();
            // The key is unit and order number; the second set passed is an empty RecordSet.
            DocFixture.ok(m, WaiterFactory.getWaiter(SpecialReceiptOrderHome.class).receive(
                    new Object[] {new BigDecimal(997301), "T997301"}, new RecordSet[] {received, new RecordSet()}, m));
            // The third line's RCV_QTY goes from 0 to 1, so the receive was written despite the
            // first two lines outside the receipt.
            assertEquals(1, Sql.number("SELECT RCV_QTY FROM SRO_DTL WHERE SRO_NUM = 'T997301' AND LINE_NUM = 3").intValue());
            // Undoes the parameter changes as well as the seeded order and products.
            TxUnit.setRollback();
            return null;
        });
    }
}
