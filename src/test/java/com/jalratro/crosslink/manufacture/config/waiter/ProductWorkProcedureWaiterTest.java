/*
 * Checks that flushing a changed PROD_WPC link through the ProductWorkProcedureHome waiter depends
 * on the session user's modify right. Inside one server call, it inserts a link with SEQ_NUM 1,
 * lists it and builds a delta that changes SEQ_NUM to 2. It flushes that delta as user 2 and
 * expects the refusal message with the row unchanged. It then switches the session's USER_ID to SA
 * and expects the same delta to flush and store 2. The unit is marked for rollback at the end, so
 * neither the insert nor the change remains.
 */
package com.jalratro.crosslink.manufacture.config.waiter;

import com.jalratro.crosslink.manufacture.config.homeintf.ProductWorkProcedureHome;
import com.jalratro.econnect.DataModel;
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

import java.math.BigDecimal;
import java.text.MessageFormat;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A changed product work procedure link is saved only for a user with the modify right: INTF_USER
 * (who holds none) is refused and the link stays, SA saves it. Rolled back.
 */
public class ProductWorkProcedureWaiterTest {

    @Test
    public void changedLinkNeedsTheModifyRight() throws Exception {
        // The session carries user 2 and the HQ owner; the class comment calls this user
        // INTF_USER, who holds no modify right.
        ServerFixture.call(ServerFixture.session("USER_ID", BigDecimal.valueOf(2), "OWNER_ID", Global.HQ_ID,
                "OWNER_CODE", "HQ"), TxMode.COMMIT, () -> {
            DocFixture.sql("INSERT INTO PROD_WPC (UNIT_ID, PROD_CAT_ID, WPC_ID, SEQ_NUM) VALUES (1, 'T993701', 993701, 1)");
            ProductWorkProcedureHome links = WaiterFactory.getWaiter(ProductWorkProcedureHome.class);
            VariantHolder<String> m = new VariantHolder<String>();
            VariantHolder<Object> list = new VariantHolder<Object>(new TransientRecordSet());
            DocFixture.ok(m, links.list("T993701", list, m));
            // The inserted link is taken as the first listed record; its clone becomes the new
            // version, so old stays intact as the before image.
            Record old = ((RecordSet) list.value).getRecord(0);
            Record changed = (Record) old.clone();
            changed.getField("SEQ_NUM").setNumber(new BigDecimal(2));
            DeltaRecordSet changes = new DeltaRecordSet(old.getFormat());
            // The delta pairs the changed record with its old version; this same delta is flushed
            // twice below.
            changes.append(0, 2, changed, old);

            assertFalse(links.flush("T993701", changes, m));
            // The expected text is the privilege-denied sentence filled with the right's caption
            // and its id.
            assertEquals(MessageFormat.format(DataModel.getDefault().getSentence("MSG_PRIVILEGE_DENIED"),
                    DataModel.getDefault().getCaption("PRODUCT_WORK_PROCEDURE_MODIFY"),
                    "PRODUCT_WORK_PROCEDURE_MODIFY"), m.value);
            // SEQ_NUM still 1 shows the refused flush wrote nothing.
            assertEquals(1, Sql.number("SELECT SEQ_NUM FROM PROD_WPC WHERE PROD_CAT_ID = 'T993701'").intValue());

            // Registering USER_ID again on the running session's context switches the user for the
            // next flush without a new session.
            WaiterFactory.getSession().getContext().registerTopic("USER_ID", Global.SA_ID);
            DocFixture.ok(m, links.flush("T993701", changes, m));
            assertEquals(2, Sql.number("SELECT SEQ_NUM FROM PROD_WPC WHERE PROD_CAT_ID = 'T993701'").intValue());
            // Marks the unit for rollback even though the call was opened with COMMIT, so the
            // seeded row and the saved change are discarded.
            TxUnit.setRollback();
            return null;
        });
    }
}
