/*
 * Logs in as SA, opens the main desktop and launches the stock cost function, then finds its frame
 * among the work area's internal frames. After waiting for the frame's worker and for its sort
 * items to fill, it reads the offered sort names. It builds a sort on all of them and sends it to
 * the server's `StockCost.list` through an RMI stub. It checks that the list succeeds, that
 * PROD_NAME is offered, and that COST_GRP_NAME appears in neither the sort items nor the condition
 * items.
 */
package com.jalratro.workbench.clientutil;

import com.jalratro.crosslink.finance.costing.client.StockCostFrame;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.SortItem;
import com.jalratro.econnect.condutil.SortList;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.desktop.Workbench;
import org.junit.Test;

import java.awt.EventQueue;
import java.util.HashMap;
import java.util.List;
import javax.swing.JInternalFrame;

import static com.jalratro.econnect.ScreenFixture.field;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The stock cost list as SA opens it from the desktop: its sort items leave out the cost group name
 * that a pick list shows beside the cost group id (as do its condition items), and the list sorts on
 * every item it offers.
 */
public class SortItemsHelperTest {

    @Test
    public void listSortsOnEveryOfferedItem() throws Exception {
        ServerFixture.start();
        // The assertion treats a null return from `login` as a successful login.
        assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
        EventQueue.invokeAndWait(() -> {
            Workbench.openDesktop("MAIN");
            Workbench.launchFunction(StockCostFrame.class.getName(), null, null);
        });
        StockCostFrame frame = null;
        // The launch completes asynchronously, so the work area is scanned every 50 ms for up to
        // about 10 seconds.
        for (int i = 0; i < 200 && frame == null; i++) {
            for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
                if (f instanceof StockCostFrame) {
                    frame = (StockCostFrame) f;
                }
            }
            Thread.sleep(50);
        }
        final StockCostFrame screen = frame;
        WireWorker worker = (WireWorker) field(screen, "worker");
        // Waits, for at most about 20 seconds, until the worker is idle and `sortItems` is no
        // longer empty, because both are needed before the items can be read.
        for (int i = 0; i < 400 && (!worker.isIdle() || ((List<?>) field(screen, "sortItems")).isEmpty()); i++) {
            Thread.sleep(50);
        }
        // An empty `invokeAndWait` lets every event already queued on the EDT run first, so the
        // lists the frame fills there are complete before they are read.
        EventQueue.invokeAndWait(() -> { });
        @SuppressWarnings("unchecked")
        List<SortItem> items = (List<SortItem>) field(screen, "sortItems");
        SortList sort = new SortList();
        StringBuilder names = new StringBuilder();
        for (SortItem item : items) {
            // One sort entry per offered name, so the server call below must accept every offered
            // item as a sort column at once.
            sort.add(new SortItem(item.name, true));
            // The trailing space after each name lets `indexOf("PROD_NAME ")` match only the whole
            // name, not a longer name that begins with it.
            names.append(item.name).append(' ');
        }
        assertTrue(names.toString(), names.indexOf("PROD_NAME ") >= 0);
        HashMap<String, Object> condition = new HashMap<String, Object>();
        condition.put("sort", sort);
        VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
        VariantHolder<String> m = new VariantHolder<String>();
        // The stub calls the server through the default consumer's session, the one logged in
        // above.
        StockCost stockCost = (StockCost) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(StockCost.class);
        // `list` returns false on failure, and the message it leaves in `m` becomes the
        // assertion's text.
        assertTrue(m.value, stockCost.list(condition, rows, m));
        assertFalse(names.toString(), names.indexOf("COST_GRP_NAME ") >= 0);
        // The condition items must leave out the cost group name just as the sort items do.
        for (Object item : (List<?>) field(screen, "conditionItems")) {
            assertFalse(((ConditionItem) item).name.equals("COST_GRP_NAME"));
        }
        EventQueue.invokeAndWait(() -> screen.dispose());
    }
}
