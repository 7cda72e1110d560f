/*
 * Seeds three routes, then builds one delta that deletes the first, adds a fourth and changes
 * REMARKS on the second and third, and sends it to flush. The count then checks that the added
 * route and both changed routes got OPR_ID 1 and an OP_TIME. The test rows never set these
 * columns, so the values must come from flush. The server call is rolled back at the end.
 */
package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtWarehRouterHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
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

/** The warehouse router screen's Save: one flush of its deleted, added and changed routes. Rolled back. */
public class ExtWarehRouterWaiterTest {

    @Test
    public void everyChangedRouteIsStamped() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO EXT_WAREH_ROUTER (WAREH_ID, EXT_SYS_ID) VALUES (991901, 'CP'), (991902, 'CP'), (991903, 'CP')");
            ExtWarehRouterHome routers = WaiterFactory.getWaiter(ExtWarehRouterHome.class);
            VariantHolder<Object> data = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, routers.getStructure(data, m));
            RecordSet rs = (RecordSet) data.value;
            // as the screen sends them: deleted, added, then changed rows
            DeltaRecordSet delta = new DeltaRecordSet(rs.getFormat());
            // Index 0, type 3 with only the old record: route 991901 is deleted.
            delta.append(0, 3, null, DocFixture.row(rs, "WAREH_ID", 991901, "EXT_SYS_ID", "CP"));
            // Index 1, type 1 with only a new record: route 991904 is added.
            delta.append(1, 1, DocFixture.row(rs, "WAREH_ID", 991904, "EXT_SYS_ID", "CP"), null);
            // id 2 and id 3 give routes 991902 and 991903 at delta indexes 2 and 3, each of type 2
            // with new and old records.
            for (int id = 2; id <= 3; id++) {
                Record old = DocFixture.row(rs, "WAREH_ID", 991900 + id, "EXT_SYS_ID", "CP");
                Record now = (Record) old.clone();
                now.getField("REMARKS").setString("changed");
                delta.append(id, 2, now, old);
            }
            DocFixture.ok(m, routers.flush(delta, null, m));
            // The count is compared as text through toString; 3 means the added route and both
            // changed ones were stamped, and deleted 991901 is not in the list.
            assertEquals("3", Sql.value("SELECT COUNT(*) FROM EXT_WAREH_ROUTER WHERE WAREH_ID IN (991902, 991903, 991904)"
                    + " AND OPR_ID = 1 AND OP_TIME IS NOT NULL").toString());
            TxUnit.setRollback();
            return null;
        });
    }
}
