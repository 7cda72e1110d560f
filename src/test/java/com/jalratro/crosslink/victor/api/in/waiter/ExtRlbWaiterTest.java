/*
 * Checks that the external retail bill list honours per-shop view rights, inside a transaction
 * that is rolled back. It adds two active units with one bill each and gives user 2 the
 * EXT_RETAIL_BILL_VIEW privilege with UNLIMITED 'F'. A detail row limits that privilege to unit
 * 993201. It lists as user 2, switches the session's USER_ID topic to SA, and lists again through
 * the same waiter. The shops helper keeps only the test shop codes, so other bills in the database
 * never change the result.
 */
package com.jalratro.crosslink.victor.api.in.waiter;

import com.jalratro.crosslink.victor.api.in.homeintf.ExtRlbHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.util.TreeSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * External retail bills of two shops: a user who may view those of one shop only (INTF_USER)
 * lists that shop's bill, SA lists both. Rolled back.
 */
public class ExtRlbWaiterTest {

    @Test
    public void listShowsTheShopsTheUserMayView() throws Exception {
        // The session runs as user 2 under the HQ owner in COMMIT mode; the body marks the unit
        // for rollback before returning, so the inserted rows are discarded.
        ServerFixture.call(ServerFixture.session("USER_ID", BigDecimal.valueOf(2), "OWNER_ID", Global.HQ_ID),
                TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_STATUS) VALUES (993201, 'T993201', 'A'), "
                    + "(993202, 'T993202', 'A')",
                    "INSERT INTO EXT_RLB (EXT_SYS_ID, SHOP_CODE, RLB_NUM, DOC_DATE) VALUES ('X', 'T993201', 'T993201', "
                    + "CURDATE()), ('X', 'T993202', 'T993202', CURDATE())",
                    "INSERT INTO SYS_USER_PRIV (USER_ID, OWNER_ID, PRIV_ID, UNLIMITED) VALUES (2, 1, "
                    + "'EXT_RETAIL_BILL_VIEW', 'F')",
                    "INSERT INTO SYS_USER_PRIV_DTL (USER_ID, OWNER_ID, PRIV_ID, UNIT_ID) VALUES (2, 1, "
                    + "'EXT_RETAIL_BILL_VIEW', 993201)");
            ExtRlbHome bills = WaiterFactory.getWaiter(ExtRlbHome.class);
            assertEquals("[T993201]", shops(bills).toString());
            // Changes the user of the running session in place, so the next list call on the same
            // waiter is made as SA and should see both test shops.
            WaiterFactory.getSession().getContext().registerTopic("USER_ID", Global.SA_ID);
            assertEquals("[T993201, T993202]", shops(bills).toString());
            TxUnit.setRollback();
            return null;
        });
    }

    /** The shop codes of the listed test bills. */
    private static TreeSet<String> shops(ExtRlbHome bills) throws Exception {
        // The waiter fills the RecordSet handed in through the holder; it is read back from
        // list.value below.
        VariantHolder<Object> list = new VariantHolder<Object>(new RecordSet());
        VariantHolder<String> m = new VariantHolder<String>();
        DocFixture.ok(m, bills.list(null, list, m));
        TreeSet<String> shops = new TreeSet<String>();
        RecordSet rs = (RecordSet) list.value;
        for (int i = 0; i < rs.recordCount(); i++) {
            String shop = rs.getRecord(i).getField("SHOP_CODE").getString();
            // Only codes with the T9932 prefix are kept, and the TreeSet sorts them, so toString
            // gives a stable "[T993201, T993202]".
            if (shop.startsWith("T9932")) {
                shops.add(shop);
            }
        }
        return shops;
    }
}
