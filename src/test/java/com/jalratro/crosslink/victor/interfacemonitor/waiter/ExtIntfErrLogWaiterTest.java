/*
 * Seeds one log and asks the waiter for its empty record structure. It builds a delta that deletes
 * the seeded log and adds a new one without LOG_NUM, and flushes both in one call. The check finds
 * the new log only if the server gave it a LOG_NUM and a REG_TIME. It runs before the rollback
 * that undoes the seed and the flush.
 */
package com.jalratro.crosslink.victor.interfacemonitor.waiter;

import com.jalratro.crosslink.victor.interfacemonitor.homeintf.ExtIntfErrLogHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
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

/** The interface error log screen's Save: one flush of its deleted and new logs, a new one numbered by the server. Rolled back. */
public class ExtIntfErrLogWaiterTest {

    @Test
    public void newLogAfterADeletedOneIsNumbered() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO EXT_INTF_ERR_LOG (LOG_NUM, INTF_CODE, LOG, REG_DATE) VALUES ('T9919', 'T9919', 'old', '2026-01-01')");
            ExtIntfErrLogHome logs = WaiterFactory.getWaiter(ExtIntfErrLogHome.class);
            // getStructure fills this holder with the log record set, whose format the delta and
            // its rows are built from.
            VariantHolder<Object> data = new VariantHolder<Object>(new TransientRecordSet());
            VariantHolder<String> m = new VariantHolder<String>();
            DocFixture.ok(m, logs.getStructure(data, m));
            RecordSet rs = (RecordSet) data.value;
            // as the screen sends them: the deleted log, then the added one
            DeltaRecordSet delta = new DeltaRecordSet(rs.getFormat());
            // Index 0, change type 3 with only the old record: the seeded log is to be deleted.
            delta.append(0, 3, null, DocFixture.row(rs, "LOG_NUM", "T9919", "INTF_CODE", "T9919", "LOG", "old",
                    "REG_DATE", java.sql.Date.valueOf("2026-01-01")));
            // Index 1, change type 1 with only a new record and no LOG_NUM, so the number must
            // come from the server.
            delta.append(1, 1, DocFixture.row(rs, "INTF_CODE", "T9919", "LOG", "new",
                    "REG_DATE", java.sql.Date.valueOf("2026-01-02")), null);
            DocFixture.ok(m, logs.flush(delta, null, m));
            // The seeded log shares this INTF_CODE, so REG_DATE tells the new log from the deleted
            // one; Sql.value gives null if no row matches.
            assertEquals("new", Sql.value("SELECT LOG FROM EXT_INTF_ERR_LOG WHERE INTF_CODE = 'T9919'"
                    + " AND LOG_NUM IS NOT NULL AND REG_DATE = '2026-01-02' AND REG_TIME IS NOT NULL"));
            TxUnit.setRollback();
            return null;
        });
    }
}
