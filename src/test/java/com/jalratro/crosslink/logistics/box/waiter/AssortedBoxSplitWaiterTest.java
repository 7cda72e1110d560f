/*
 * Checks the sales contract lines that fillPricing builds when an assorted box is split. Inside a
 * session as SA under the HQ owner, it seeds vendee unit 996101 (with a PSA link to vender 1), a
 * product class with one spec, color and product, a sizing row, a sale price of 10 in XPL and a
 * retail price of 50 in TPL. It builds the four record sets of a sales contract, puts one box row
 * into the third and calls the private fillPricing reflectively, which fills the second with
 * lines. One line is expected, with quantity 2, final price 10, market price 50 and market value
 * 100; everything is rolled back at the end.
 */
package com.jalratro.crosslink.logistics.box.waiter;

import com.jalratro.crosslink.sales.order.homeintf.SalesContractHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;

/**
 * The sales contract lines that splitting an assorted box makes (AssortedBoxSplitWaiter.fillPricing, as split calls it
 * for the new contracts): a class sold at 10 and retailed at 50 gives its lines the market price 50. Rolled back.
 */
public class AssortedBoxSplitWaiterTest {

    @Test
    public void splitLinesTakeTheRetailPriceAsMarketPrice() throws Exception {
        // The session runs under TxMode.COMMIT, but the body calls TxUnit.setRollback before
        // returning, so the seeded rows are not kept.
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            // In XPL, unit price 10 with disc rate 1 gives final price 10; in TPL, retailer 996101
            // has price 50 at disc rate 1. The EGN_TBL_DTL row pairs the box row's EGN_STR with
            // spec 996101 and quantity 2, matching the expected line quantity of 2 for one box.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, UNIT_STATUS, CTRL_UNIT_ID) VALUES "
                    + "(996101, 'T996101', 'T996101', 'A', 1)",
                    "INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (996101, 1, 'T996101', 'F')",
                    "INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (996101, 1, 'VE')",
                    "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS, PSA_CTLR) VALUES (996101, 1, 'A', 'R')",
                    "INSERT INTO PSA (PSA_CTLR, VENDER_ID, VENDEE_ID) VALUES ('R', 1, 996101)",
                    "INSERT INTO SPEC (SPEC_ID, SPEC_CODE, SPEC_NUM, SPEC_NAME, SPEC_GRP_ID, DELETED) VALUES "
                    + "(996101, 'T99610M', 'T99610M', 'M', 'T99610', 'F')",
                    "INSERT INTO COLOR (COLOR_ID, COLOR_CODE, COLOR_NAME, DELETED) VALUES (996101, 'T99610C', 'T99610C', 'F')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME, QTY_DIGIT, SPEC_GRP_ID, PROD_STATUS, SHARED) "
                    + "VALUES (996101, 'T996101', 'T996101', 0, 'T99610', 'A', 'T')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, DELETED) VALUES "
                    + "(996101, 'T996101M', 996101, 996101, 996101, '', 'F')",
                    "INSERT INTO EGN_TBL_DTL (EGN_STR, SPEC_ID, QTY) VALUES ('996101=2', 996101, 2)",
                    "INSERT INTO XPL (PROD_CLS_ID, XP_TYPE, PRC_CTLR, VENDER_ID, VENDEE_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, "
                    + "PRC_PLCY) VALUES (996101, 'SP', 'R', 1, 0, 10, 1, 10, 'D')",
                    "INSERT INTO TPL (RETAILER_ID, SHOP_ID, TP_TYPE, PROD_CLS_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE) VALUES "
                    + "(996101, 0, 'PB', 996101, 50, 1, 50)");
            // Gets the four record sets that make up a sales contract from its waiter; slc[2] is
            // used for the box input and slc[1] for the lines that fillPricing produces.
            RecordSet[] slc = DocFixture.structure(WaiterFactory.getWaiter(SalesContractHome.class), 4);
            // A single box row: the seeded class and color, an empty edition like the product's,
            // and BOX 1.
            DocFixture.row(slc[2], "PROD_CLS_ID", 996101, "COLOR_ID", 996101, "EDITION", "", "EGN_STR", "996101=2", "BOX", 1);
            // The header passed as fillPricing's Object argument: the seeded vendee, HQ as vender,
            // GLOBAL_ID for both warehouses, a standard spot contract that is not a CMS one.
            HashMap<String, Object> header = new HashMap<String, Object>();
            header.put("VENDEE_ID", new java.math.BigDecimal(996101));
            header.put("VENDER_ID", Global.HQ_ID);
            header.put("VDE_WAREH_ID", Global.GLOBAL_ID);
            header.put("VDR_WAREH_ID", Global.GLOBAL_ID);
            header.put("PSC_TYPE", "STD");
            header.put("IS_SPOT", "T");
            header.put("IS_CMS", "F");
            // The private method is found by its exact parameter types (RecordSet, RecordSet,
            // Object, boolean), so any change to its signature makes this throw
            // NoSuchMethodException.
            Method fillPricing = AssortedBoxSplitWaiter.class.getDeclaredMethod("fillPricing", RecordSet.class, RecordSet.class,
                    Object.class, boolean.class);
            fillPricing.setAccessible(true);
            // The waiter is created directly rather than through WaiterFactory, with the box rows
            // as the first argument and the line set as the second.
            fillPricing.invoke(new AssortedBoxSplitWaiter(), slc[2], slc[1], header, true);
            assertEquals(1, slc[1].recordCount());
            Record line = slc[1].getRecord(0);
            // Worked example: quantity 2 at market price 50 gives MKV 100, while FNL_PRICE stays
            // at the XPL price of 10. All four values are joined so that one failed assertion
            // shows all of them.
            assertEquals("2 10 50 100", line.getField("QTY").getNumber().intValue() + " "
                    + line.getField("FNL_PRICE").getNumber().intValue() + " " + line.getField("MK_UNIT_PRICE").getNumber().intValue()
                    + " " + line.getField("MKV").getNumber().intValue());
            TxUnit.setRollback();
            return null;
        });
    }
}
