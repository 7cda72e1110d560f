/*
 * Seeds two bindings of unit 1 for one product, opens the binding screen on the desktop, refreshes
 * it through EntityFrame's private refreshAction and reads its rows from the dataSet field. The
 * test moves the cursor to the T995302 row, builds that row's key with EntityFrame's private
 * buildKey, and opens a second screen by that key, which must list T995302 alone. Both screens are
 * closed in the finally block before the seeded rows and the PROD_CLS sync task rows for 995301
 * are deleted.
 */
package com.jalratro.crosslink.sdbalance.balance.client;

import static com.jalratro.econnect.ScreenFixture.field;
import static com.jalratro.econnect.ScreenFixture.onEdt;
import static com.jalratro.econnect.ScreenFixture.sql;
import static com.jalratro.econnect.ScreenFixture.waitIdle;
import static org.junit.Assert.assertEquals;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.ScreenFixture;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.EntityFrame;

import java.lang.reflect.Method;
import java.util.TreeSet;

import javax.swing.Action;

import org.junit.Test;

/** Sd Binding as SA: the bindings of the owner unit, one row for each supply, demand and product. */
public class SdBindingFrameTest {

    /** Two bindings of one unit: the screen opened by the key of one of them lists that binding alone. */
    @Test(timeout = 120000)
    public void keyOfABindingOpensThatBinding() throws Exception {
        // Matches the supply numbers of both seeded bindings; it runs before seeding and again in
        // cleanup, so a run that stopped early leaves no duplicates behind.
        String clean = "DELETE FROM SD_BND WHERE SUP_DOC_NUM LIKE 'T99530%'";
        sql(clean, "DELETE FROM PRODUCT WHERE PROD_ID = 995301", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 995301",
                "INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE, PROD_NAME) VALUES (995301, 'T995301', 'T995301')",
                "INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (995301, 'T995301', 995301)",
                "INSERT INTO SD_BND (UNIT_ID, SUP_DOC_TYPE, SUP_DOC_NUM, DMD_DOC_TYPE, DMD_DOC_NUM, PROD_ID, QTY) VALUES "
                + "(1, 'PUC', 'T995301', 'SLC', 'T995301', 995301, 4), (1, 'PUC', 'T995302', 'SLC', 'T995302', 995301, 6)");
        ScreenFixture.desktop();
        SdBindingFrame list = null;
        SdBindingFrame shown = null;
        try {
            SdBindingFrame f = list = ScreenFixture.launch(SdBindingFrame.class);
            waitIdle(f);
            onEdt(() -> {
                ((Action) field(f, EntityFrame.class, "refreshAction")).actionPerformed(null);
                return null;
            });
            waitIdle(f);
            // Bindings already in the table may be listed too, which is why listed keeps only the
            // T99530 rows.
            DataSet rows = (DataSet) field(f, "dataSet");
            assertEquals("T995301 T995302 ", listed(rows));
            Object key = onEdt(() -> {
                // The loop has an empty body and only walks the DataSet cursor until it stands on
                // T995302, so buildKey is called with that row current.
                for (rows.first(); rows.inBounds() && !"T995302".equals(rows.getString("SUP_DOC_NUM")); rows.next()) {
                }
                Method buildKey = EntityFrame.class.getDeclaredMethod("buildKey");
                buildKey.setAccessible(true);
                return buildKey.invoke(f);
            });
            SdBindingFrame g = shown = onEdt(() -> {
                // The second screen is built on the event thread and opened by showByKey in the
                // workbench work area instead of being launched, so the key alone decides its
                // rows.
                SdBindingFrame s = new SdBindingFrame();
                s.showByKey(Workbench.workArea, key);
                return s;
            });
            waitIdle(g);
            assertEquals("T995302 ", listed((DataSet) field(g, "dataSet")));
        } finally {
            if (shown != null) {
                ScreenFixture.close(shown);
            }
            if (list != null) {
                ScreenFixture.close(list);
            }
            sql(clean, "DELETE FROM PRODUCT WHERE PROD_ID = 995301", "DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 995301",
                    "DELETE FROM INTF_ITEM_SYN_TASK WHERE OBJ_TYPE = 'PROD_CLS' AND OBJ_ID = 995301");
        }
    }

    /** The supply numbers of the test's bindings listed, in order. */
    private static String listed(DataSet rows) throws Exception {
        return onEdt(() -> {
            // A TreeSet sorts the numbers and removes duplicates, so the result is stable in
            // whatever order the screen returns rows, for example "T995301 T995302 " with a
            // trailing space.
            TreeSet<String> nums = new TreeSet<String>();
            for (rows.first(); rows.inBounds(); rows.next()) {
                if (rows.getString("SUP_DOC_NUM").startsWith("T99530")) {
                    nums.add(rows.getString("SUP_DOC_NUM"));
                }
            }
            StringBuilder b = new StringBuilder();
            for (String num : nums) {
                b.append(num).append(' ');
            }
            return b.toString();
        });
    }
}
