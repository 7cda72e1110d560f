/*
 * Exercises the system services against a seeded server. The class setup starts the server fixture
 * once and registers the HQ owner on the default consumer, and every test shares that consumer's
 * session context. Screen hooks and private screen fields are reached by reflection, so each test
 * sees what a screen would compute when it opens. The privilege test swaps USER_ID in the shared
 * context and always restores it, because later tests run as the user the fixture logged in.
 */
package com.jalratro.workbench.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalratro.crosslink.generalaffairs.config.client.ArqTypeFrame;
import com.jalratro.crosslink.retail.information.client.ShopWeatherFrame;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.Context;
import com.jalratro.workbench.framebase.EntityFrame;
import com.jalratro.workbench.security.homeintf.SysUserHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.security.intf.SysUser;
import com.jalratro.workbench.types.Global;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The system services as the first commit's screens use them, against the seed of
 * db/029_workbench.sql: the SA login, privilege checks, and the unit, personnel, code and
 * parameter look-ups.
 */
public class SysServicesTest {
    /**
     * Context of the default consumer's session; tests change topics on it, so any change must be
     * undone before the test ends.
     */
    private static Context context;

    @BeforeClass
    public static void start() throws Exception {
        // The fixture must be running before the consumer's session and context are fetched.
        // OWNER_ID is registered both as a consumer environment value and as a context topic so
        // that each side sees the HQ owner.
        ServerFixture.start();
        Consumer.getDefaultConsumer().registerEnv("OWNER_ID", Global.HQ_ID);
        context = Consumer.getDefaultConsumer().getSession().getContext();
        context.registerTopic("OWNER_ID", Global.HQ_ID);
    }

    /** Runs a hook of the screen (checkPrivileges, prepareData) as the screen does when it opens. */
    private static Object open(Object screen, String hook) throws Exception {
        // The hook is looked up on EntityFrame, so it must be declared there; invoke still
        // dispatches to a subclass override, as opening the screen would.
        Method method = EntityFrame.class.getDeclaredMethod(hook);
        method.setAccessible(true);
        return method.invoke(screen);
    }

    private static boolean canView(EntityFrame screen) throws Exception {
        // checkPrivileges sets the canView field, so it has to run before that field is read.
        open(screen, "checkPrivileges");
        Field canView = EntityFrame.class.getDeclaredField("canView");
        canView.setAccessible(true);
        return canView.getBoolean(screen);
    }

    @Test
    public void privilegeChecksPassForSaOnly() throws Exception {
        ClientSession sa = ServerFixture.login("SA", "Sa-12345");
        // compareTo, not equals, because BigDecimal.equals also compares scale, and 1 and 1.0
        // would differ.
        assertEquals(0, Global.SA_ID.compareTo((BigDecimal) sa.getContext().getTopic("USER_ID")));
        assertEquals("HQ", sa.getContext().getTopic("OWNER_CODE"));
        // Kept so the finally block can restore the shared user, even when an assertion fails.
        Object user = context.getTopic("USER_ID");
        try {
            context.registerTopic("USER_ID", sa.getContext().getTopic("USER_ID"));
            assertTrue(canView(new ArqTypeFrame()));
            // The same screen check, run as a different user id, must now deny viewing.
            context.registerTopic("USER_ID", BigDecimal.valueOf(2));
            assertFalse(canView(new ArqTypeFrame()));
        } finally {
            // the desktop later tests share goes on as the user it logged in
            context.registerTopic("USER_ID", user);
        }
    }

    /** The users' list gives the client no stored password; the owner change, holding the passkey, moves it. */
    @Test
    public void usersListKeepsPasswordsOnTheServer() throws Exception {
        // The holder starts with an empty record set, which list fills; message carries the
        // server's reason and is used as the assertion text on failure.
        VariantHolder<Object> users = new VariantHolder<Object>(new TransientRecordSet());
        VariantHolder<String> message = new VariantHolder<String>();
        assertTrue(message.value, new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysUser.class)
            .list(null, users, message));
        assertTrue(((RecordSet) users.value).recordCount() > 0);
        // indexOf gives -1 when the column is absent from the record set's format.
        assertEquals(-1, ((RecordSet) users.value).getFormat().indexOf("USER_PSWD"));
        RecordSet moved = ServerFixture.call(Consumer.getDefaultConsumer().getSession(), TxMode.READ, () -> {
            WaiterFactory.getWaiter(SysUserPaHome.class).grantPasskey();
            VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
            assertTrue(WaiterFactory.getWaiter(SysUserHome.class).list(null, rows, message));
            return (RecordSet) rows.value;
        });
        assertTrue(moved.getFormat().indexOf("USER_PSWD") >= 0);
    }

    @Test
    public void lookupsReturnSeededRows() throws Exception {
        VariantHolder<Object> unit = new VariantHolder<Object>(new TransientRecordSet());
        VariantHolder<String> message = new VariantHolder<String>();
        // Looks up the unit by its code "HQ", with the other filters left null or false.
        assertTrue(message.value, com.jalratro.crosslink.client.SysUnitHelper.get(null, "HQ", null, false, null, unit,
            message));
        assertEquals("Headquarters", ((RecordSet) unit.value).getRecord(0).getField("UNIT_NAME").getString());
        VariantHolder<Object> user = new VariantHolder<Object>(new TransientRecordSet());
        assertTrue(message.value, com.jalratro.crosslink.client.SysPersonnelHelper.get(Global.HQ_ID, "SA", "US", false,
            null, user, message));
        assertEquals("System Administrator", ((RecordSet) user.value).getRecord(0).getField("FULL_NAME").getString());
        // screens read their codes and their default filter days when they open
        RecordSet booleans = (RecordSet) open(new ArqTypeFrame(), "prepareData");
        assertEquals(2, booleans.recordCount());
        assertEquals("T", booleans.getRecord(0).getField("CODE").getString());
        ShopWeatherFrame weather = new ShopWeatherFrame();
        open(weather, "prepareData");
        // defaultDays is private, so the value set by prepareData is read by reflection.
        Field defaultDays = ShopWeatherFrame.class.getDeclaredField("defaultDays");
        defaultDays.setAccessible(true);
        assertEquals(30, defaultDays.getInt(weather));
    }
}
