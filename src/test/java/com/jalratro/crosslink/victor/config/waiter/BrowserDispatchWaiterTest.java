/*
 * Logs in as SA, asks BrowserDispatchHome.getToken for a login link with an empty parameter map,
 * and checks that the returned map names the session user under cp_login_user.
 */
package com.jalratro.crosslink.victor.config.waiter;

import com.jalratro.crosslink.victor.config.homeintf.BrowserDispatchHome;
import com.jalratro.econnect.ServerFixture;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.WaiterFactory;

import java.util.HashMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The center platform login link (getToken, with ext.url.cfg.properties naming no fixed user) is
 * signed for the user logged in to the session.
 */
public class BrowserDispatchWaiterTest {

    @Test
    public void tokenIsForTheLoggedInUser() throws Exception {
        ServerFixture.call(ServerFixture.login("SA", "Sa-12345"), TxMode.READ, () -> {
            VariantHolder<HashMap<String, String>> token = new VariantHolder<HashMap<String, String>>();
            VariantHolder<String> m = new VariantHolder<String>();
            // getToken reports failure by returning false, with the reason in m, which becomes the
            // assertion message.
            assertTrue(m.value, WaiterFactory.getWaiter(BrowserDispatchHome.class)
                    .getToken(new HashMap<String, String>(), token, m));
            // The token map is keyed by parameter name, so "SA" here shows the logged-in user was
            // used rather than a fixed one.
            assertEquals("SA", token.value.get("cp_login_user"));
            return null;
        });
    }
}
