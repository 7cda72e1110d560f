/*
 * Creates a UID retail pricing note through the waiter and moves it through add, confirm and check
 * in one committed server call. It then runs the UID price job once and checks UTP and the note's
 * PROGRESS by SQL. The note is committed rather than rolled back so that it still exists when the
 * job runs separately afterwards. In return, the finally block deletes every row by hand.
 */
package com.jalratro.crosslink.pricing.retail.task;

import com.jalratro.crosslink.pricing.retail.homeintf.UIDRetailPricingNoteHome;
import com.jalratro.econnect.DocFixture;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.server.Service;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import static org.junit.Assert.assertEquals;

/**
 * A UID retail pricing note added, confirmed and checked (UIDRetailPricingNoteWaiter) is executed
 * by the UID retail price job: its price for the unique product lands in the UID price list.
 */
public class UIDRetailPriceJobTaskTest {

    @Test
    public void checkedNoteIsExecuted() throws Exception {
        ClientSession session = ServerFixture.session("USER_ID", Global.SA_ID, "OWNER_ID", Global.HQ_ID);
        try (Connection c = ServerFixture.connect(); Statement st = c.createStatement()) {
            try {
                // A class, and a product of that class, for the note's line to refer to.
                st.executeUpdate("INSERT INTO PROD_CLS (PROD_CLS_ID, PROD_CLS_CODE) VALUES (992341, 'T992341')");
                st.executeUpdate("INSERT INTO PRODUCT (PROD_ID, PROD_CODE, PROD_CLS_ID) VALUES (992341, 'T992341', 992341)");
                Object key = ServerFixture.call(session, TxMode.COMMIT, () -> {
                    UIDRetailPricingNoteHome notes = WaiterFactory.getWaiter(UIDRetailPricingNoteHome.class);
                    // Two record sets: the header with the price type, and one line for the unique
                    // product T992341U.
                    RecordSet[] utn = DocFixture.structure(notes, 2);
                    DocFixture.row(utn[0], "TP_TYPE", "PB");
                    // 30 at rate 0.5 gives the final price 15 that is asserted later.
                    DocFixture.row(utn[1], "LINE_NUM", 1, "PROD_ID", 992341, "PROD_UID", "T992341U", "UNIT_PRICE", 30,
                            "DISC_RATE", 0.5, "FNL_PRICE", 15, "SPEC_OFR", "F");
                    VariantHolder<Object> k = new VariantHolder<Object>();
                    VariantHolder<String> m = new VariantHolder<String>();
                    DocFixture.ok(m, notes.add(null, DocFixture.deltas(utn), k, new VariantHolder<Object>(), m));
                    DocFixture.ok(m, notes.confirm(k.value, null, m));
                    DocFixture.ok(m, notes.check(k.value, null, m));
                    // The key is returned from the committed call; its second element is the note
                    // number used in the query.
                    return k.value;
                });
                new UIDRetailPriceJobTask() {
                    public ClientSession getSession() {
                        return session;
                    }

                    public Service getOwner() {
                        return Service.getDefault();
                    }
                }.run();
                // The note number is concatenated straight from the key, and ROUND turns the
                // stored price into 15.
                try (ResultSet rs = st.executeQuery("SELECT CONCAT(ROUND(P.FNL_PRICE), ' ', N.PROGRESS) FROM UTP P, UTN N "
                        + "WHERE P.PROD_UID = 'T992341U' AND P.RETAILER_ID = 1 AND N.UNIT_ID = 1 AND N.UTN_NUM = '"
                        + ((Object[]) key)[1] + "'")) {
                    assertEquals("15 EX", rs.next() ? rs.getString(1) : null);
                }
            } finally {
                st.executeUpdate("DELETE FROM UTP_H WHERE PROD_UID = 'T992341U'");
                st.executeUpdate("DELETE FROM UTP WHERE PROD_UID = 'T992341U'");
                // Notes are found through UTN_UID, so this delete must come before UTN_UID's own.
                st.executeUpdate("DELETE FROM UTN WHERE UNIT_ID = 1 AND UTN_NUM IN (SELECT UTN_NUM FROM UTN_UID WHERE PROD_UID = 'T992341U')");
                st.executeUpdate("DELETE FROM UTN_UID WHERE PROD_UID = 'T992341U'");
                // The product is deleted before its class.
                st.executeUpdate("DELETE FROM PRODUCT WHERE PROD_ID = 992341");
                st.executeUpdate("DELETE FROM PROD_CLS WHERE PROD_CLS_ID = 992341");
            }
        }
    }
}
