/*
 * Sets up a vendee directly in the database and checks that `SysUnitHelper.get`, called with the
 * HQ owner, the number T991601 and the kind VE, returns it with its address, telephone and link
 * man name. The test inserts a person, the unit, the unit's owner link and its classification, all
 * with id 991601. It then compares seven returned fields in order as one joined string. The
 * `finally` block deletes the rows again in reverse order.
 */
package com.jalratro.workbench.document.client;

import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.types.Global;

import org.junit.Test;

import java.sql.Connection;
import java.sql.Statement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A vendee picked by its number, as the sales contract and internal order screens read it
 * (SysUnitHelper.get with the owner and the kind): the unit comes with its address, telephone and
 * link man, which the screens copy into the delivery address.
 */
public class SysUnitHelperTest {

    @Test
    public void ownerUnitComesWithItsAddress() throws Exception {
        ServerFixture.start();
        assertNull(Workbench.login("SA", System.getProperty("sa.password", "Sa-12345")));
        try (Connection c = ServerFixture.connect(); Statement st = c.createStatement()) {
            try {
                // The person goes in first because the unit's LM_ID points at it; its FULL_NAME is
                // the LM_NAME expected back.
                st.executeUpdate("INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME) VALUES (991601, 'T991601', 'Test Linkman')");
                st.executeUpdate("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, LM_ID, POSTCODE, PROVINCE, CITY, DISTRICT, "
                        + "ADDRESS, TEL_NUM) VALUES (991601, 'T991601', 'Test vendee', 991601, '100016', 'Province', 'City', "
                        + "'District', '16 Test Road', '010-16')");
                // The owner row gives the unit its number T991601 under HQ, with DELETED set to
                // 'F'; `get` looks the unit up by this number.
                st.executeUpdate("INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (991601, "
                        + Global.HQ_ID + ", 'T991601', 'F')");
                // The classification row gives the unit the kind VE under HQ, which is the kind
                // passed to `get`.
                st.executeUpdate("INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (991601, " + Global.HQ_ID
                        + ", 'VE')");
                VariantHolder<Object> units = new VariantHolder<Object>(new TransientRecordSet());
                VariantHolder<String> message = new VariantHolder<String>();
                // `get` returns false on failure and leaves the reason in `message`, which becomes
                // the assertion's text.
                assertTrue(message.value, SysUnitHelper.get(Global.HQ_ID, "T991601", "VE", false, null, units, message));
                Record unit = ((RecordSet) units.value).getRecord(0);
                StringBuilder read = new StringBuilder();
                // The seven fields are joined with '|' in a fixed order, so a single comparison
                // checks every value and its position.
                for (String field : new String[] {"POSTCODE", "PROVINCE", "CITY", "DISTRICT", "ADDRESS", "TEL_NUM", "LM_NAME"}) {
                    read.append(unit.getField(field).getString()).append('|');
                }
                assertEquals("100016|Province|City|District|16 Test Road|010-16|Test Linkman|", read.toString());
            } finally {
                // Runs even when an insert or the assertion fails. It deletes the rows that refer
                // to the unit first, then the unit, then the person.
                st.executeUpdate("DELETE FROM SYS_UNIT_CLSF WHERE UNIT_ID = 991601");
                st.executeUpdate("DELETE FROM SYS_UNIT_OWNER WHERE UNIT_ID = 991601");
                st.executeUpdate("DELETE FROM SYS_UNIT WHERE UNIT_ID = 991601");
                st.executeUpdate("DELETE FROM SYS_PRSNL WHERE PRSNL_ID = 991601");
            }
        }
    }
}
