/*
 * Exercises the regulation application service and its generation service inside TxMode.COMMIT
 * server calls. The administrator session also names owner and user codes. Two tests build source
 * and destination data, call add, confirm and check in that order, and read the stored result back
 * as one concatenated string. The third test only checks that the box listing accepts a product
 * code filter. Element 1 of each returned key is the application number bound to :N, and every
 * test sets rollback after its assertions.
 */
package com.jalratro.crosslink.sales.regulation.waiter;

import com.jalratro.crosslink.sales.regulation.homeintf.RegulationApplicationGenerateHome;
import com.jalratro.crosslink.sales.regulation.homeintf.RegulationApplicationHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.Sql;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A regulation application between two of the owner's warehouses goes add -> confirm -> check
 * (RegulationApplicationWaiter as RegulationApplicationFrame calls it): checked by the source, it waits
 * for the destination's check before it takes effect. Rolled back.
 */
public class RegulationApplicationWaiterTest {

    @Test
    public void applicationIsChecked() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ",
                "USER_CODE", "SA"), TxMode.COMMIT, () -> {
            // Unit 992683 is also entered as a company and owns receiving warehouse 992682.
            // Delivery warehouse 992681 belongs to unit 1, so the goods move from the owner to
            // that company.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (992681, 'T992681', 'A'), "
                    + "(992682, 'T992682', 'A'), (992683, 'T992683', 'A')",
                    "INSERT INTO COMPANY (COMPANY_ID) VALUES (992683)",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_STATUS) VALUES (992681, 1, 'A'), (992682, 992683, 'A')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992681, 'T992681')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992681, 'T992681', 992681)");
            RegulationApplicationHome rga = WaiterFactory.getWaiter(RegulationApplicationHome.class);
            RecordSet[] doc = DocFixture.structure(rga, 3);
            // Row 0 names both units and both warehouses. Row 1 is one line of 3 units of the
            // fixture product, with no prices.
            DocFixture.row(doc[0], "SRC_UNIT_ID", 1, "DELIV_WAREH_ID", 992681, "DEST_UNIT_ID", 992683, "RCV_WAREH_ID", 992682);
            DocFixture.row(doc[1], "LINE_NUM", 1, "PROD_ID", 992681, "QTY", 3);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, rga.add(null, DocFixture.deltas(doc), key, new VariantHolder<Object>(), m));
            // confirm and check get fresh holders as their second argument, and nothing is read
            // back from them.
            DocFixture.ok(m, rga.confirm(key.value, new VariantHolder<Object>(), m));
            DocFixture.ok(m, rga.check(key.value, new VariantHolder<Object>(), m));
            // The string joins GBA.PROGRESS, RGA.CHECKED, GBA.EFFECTIVE and the rounded total,
            // with GBA reached through GBA_NUM. Checked 'T' with effective 'F' shows the source's
            // check alone has not made the application effective. The 3 is the one line's
            // quantity.
            assertEquals("CI T F 3", Sql.string("SELECT CONCAT(B.PROGRESS, ' ', A.CHECKED, ' ', B.EFFECTIVE, ' ', ROUND(B.TTL_QTY)) FROM RGA A INNER JOIN GBA B ON (A.GBA_NUM = B.GBA_NUM) WHERE A.RGA_NUM = :N", "N",
                    ((Object[]) key.value)[1]));
            TxUnit.setRollback();
            return null;
        });
    }

    /**
     * With REGULATION_ORDER_AUTO_GENERATE_FORMULA naming an order type, the check that makes the application
     * effective builds the regulation order from it; units without a retail price leave the mark-up unit
     * price and value of its lines null (no NullPointerException).
     */
    @Test
    public void checkGeneratesOrderWithoutRetailPrice() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ",
                "USER_CODE", "SA"), TxMode.COMMIT, () -> {
            // Same shape as the first test, using ids 992684 to 992686, with extra rows for
            // pricing and the order type. Vendees 1 and 992686 get PSA_CTLR 'R', and an XPL price
            // of 12 is set for the class with vender 1 and vendee 0. An active order type T992684
            // is added, and the REGULATION_ORDER_AUTO_GENERATE_FORMULA parameter is pointed at it.
            // That last statement is an UPDATE, so it changes nothing unless the parameter row
            // already exists.
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (992684, 'T992684', 'A'), "
                    + "(992685, 'T992685', 'A'), (992686, 'T992686', 'A')",
                    "INSERT INTO COMPANY (COMPANY_ID) VALUES (992686)",
                    "INSERT INTO WAREH (WAREH_ID, OWNER_ID, WAREH_STATUS) VALUES (992684, 1, 'A'), (992685, 992686, 'A')",
                    "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992684, 'T992684')",
                    "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992684, 'T992684', 992684)",
                    "INSERT INTO VENDEE (VENDEE_ID, OWNER_ID, VDE_STATUS, PSA_CTLR) VALUES (1, 1, 'A', 'R'), (992686, 1, 'A', 'R')",
                    "INSERT INTO XPL (PROD_CLS_ID, XP_TYPE, PRC_CTLR, VENDER_ID, VENDEE_ID, UNIT_PRICE, DISC_RATE, FNL_PRICE, PRC_PLCY) "
                    + "VALUES (992684, 'SP', 'R', 1, 0, 12, 1, 12, 'D')",
                    "INSERT INTO RGO_TYPE (RGO_TYPE, DESCRIPTION, ACTIVE) VALUES ('T992684', 'T992684', 'T')",
                    "UPDATE SYS_PARAMETER SET PARM_VALUE = 'RGA=RGO_TYPE:T992684' WHERE PARM_ID = 'REGULATION_ORDER_AUTO_GENERATE_FORMULA'");
            RegulationApplicationHome rga = WaiterFactory.getWaiter(RegulationApplicationHome.class);
            RecordSet[] doc = DocFixture.structure(rga, 3);
            // Header as before, plus ROA_AUTO_GEN and ROA_AUTO_CHK set to 'T'. The line again
            // holds 3 units.
            DocFixture.row(doc[0], "SRC_UNIT_ID", 1, "DELIV_WAREH_ID", 992684, "DEST_UNIT_ID", 992686, "RCV_WAREH_ID", 992685,
                    "ROA_AUTO_GEN", "T", "ROA_AUTO_CHK", "T");
            DocFixture.row(doc[1], "LINE_NUM", 1, "PROD_ID", 992684, "QTY", 3);
            VariantHolder<Object> key = new VariantHolder<Object>();
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, rga.add(null, DocFixture.deltas(doc), key, new VariantHolder<Object>(), m));
            DocFixture.ok(m, rga.confirm(key.value, new VariantHolder<Object>(), m));
            DocFixture.ok(m, rga.check(key.value, new VariantHolder<Object>(), m));
            // The generated RGO is found through SRC_DOC_NUM, the application number. 36 is the
            // line's SL_VAL: 3 units × the XPL price 12. IFNULL turns a null SL_MKV into the text
            // 'null', because in MySQL a null argument makes the whole CONCAT null.
            assertEquals("36 null", Sql.string("SELECT CONCAT(ROUND(D.SL_VAL), ' ', IFNULL(D.SL_MKV, 'null')) FROM RGO A "
                    + "INNER JOIN RGO_DTL D ON (A.UNIT_ID = D.UNIT_ID AND A.RGO_NUM = D.RGO_NUM) WHERE A.SRC_DOC_NUM = :N", "N",
                    ((Object[]) key.value)[1]));
            TxUnit.setRollback();
            return null;
        });
    }

    /** Open receiving notes listed in boxes for generation (listRiq) with a product code filter. */
    @Test
    public void boxListingTakesProductCodeFilter() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ",
                "USER_CODE", "SA"), TxMode.COMMIT, () -> {
            // Leaf condition PROD_CODE = 'T992687'; no fixture row in this class inserts that
            // code.
            ConditionLeafNode leaf = new ConditionLeafNode("PROD_CODE", RecordFieldFormat.STRING, "=");
            leaf.setString("T992687");
            // The output holder is pre-set with two empty TransientRecordSets.
            VariantHolder<Object> out = new VariantHolder<Object>(new RecordSet[] {new TransientRecordSet(), new TransientRecordSet()});
            VariantHolder<String> m = new VariantHolder<String>();
            // Only the boolean result is checked and the result sets are not inspected. The test
            // shows the filter is accepted, not what it matches.
            DocFixture.ok(m, WaiterFactory.getWaiter(RegulationApplicationGenerateHome.class).listRiq(new ConditionTree(leaf), out, m));
            TxUnit.setRollback();
            return null;
        });
    }
}
