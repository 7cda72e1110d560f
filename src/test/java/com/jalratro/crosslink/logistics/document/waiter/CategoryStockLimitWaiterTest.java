/*
 * Seeds one CAT_STK_LMT row with UNIT_ID 0, builds by hand a record format and a delta holding a
 * row with that limit's category, product and maximum, and passes the delta to
 * CategoryStockLimitWaiter.flush under the scope code "GL". It then counts the product's limits
 * and expects none. Everything runs in one COMMIT session that requests rollback at the end, so
 * the seed and the deletion are both undone.
 */
package com.jalratro.crosslink.logistics.document.waiter;

import com.jalratro.crosslink.logistics.document.homeintf.CategoryStockLimitHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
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

import static org.junit.Assert.assertEquals;

/**
 * Category stock limits as their screen saves them (CategoryStockLimitWaiter.flush): in the global
 * scope, whose list gives no unit, a deleted limit is removed. Rolled back.
 */
public class CategoryStockLimitWaiterTest {

    @Test
    public void globalLimitIsDeleted() throws Exception {
        ServerFixture.call(ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID, "OWNER_CODE", "HQ"),
                TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO CAT_STK_LMT (PROD_ID, UNIT_ID, CAT_ID, MAX_STK) VALUES (994401, 0, 'T9944', 5)");
            // The fields are appended in a fixed order with the unit columns first; the row built
            // below sets neither of them, matching a global list that gives no unit.
            RecordFormat format = new RecordFormat("@");
            for (String field : new String[] {"CAT_STK_LMT.UNIT_ID", "SYS_UNIT_OWNER.UNIT_NUM", "CAT_STK_LMT.CAT_ID",
                    "CAT_STK_LMT.PROD_ID", "CAT_STK_LMT.MAX_STK"}) {
                format.appendField(new RecordFieldFormat(field));
            }
            RecordSet limits = new RecordSet(format);
            DeltaRecordSet delta = new DeltaRecordSet(format);
            // The row's category, product and maximum equal the seeded row's values. The delta
            // entry is given 0, 3 and no earlier row.
            delta.append(0, 3, null, DocFixture.row(limits, "CAT_ID", "T9944", "PROD_ID", 994401, "MAX_STK", 5));
            VariantHolder<String> m = new VariantHolder<String>();
            // The waiter's home is fetched inside the session, so flush runs in the same
            // transaction as the seed.
            DocFixture.ok(m, WaiterFactory.getWaiter(CategoryStockLimitHome.class).flush("GL", delta, new VariantHolder<Object>(), m));
            // Counted before the rollback and in the same transaction, so the count sees the
            // flush's effect.
            assertEquals(0, Sql.number("SELECT COUNT(*) FROM CAT_STK_LMT WHERE PROD_ID = 994401").intValue());
            // Without this request the COMMIT session would keep whatever the seed and the flush
            // changed.
            TxUnit.setRollback();
            return null;
        });
    }
}
