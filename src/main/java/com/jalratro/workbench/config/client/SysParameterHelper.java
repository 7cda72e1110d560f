/*
 * Reads system parameters through the SysParameter service. Only getValue(parmId) keeps what it
 * reads, in a static map under the class lock; the session and environment reads always ask the
 * server.
 */
package com.jalratro.workbench.config.client;

import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.config.intf.SysParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * System parameters on the client (never null: "" when unset). The global values read through the
 * default session are kept for the rest of the client run.
 */
public final class SysParameterHelper {
    private static final HashMap<String, String> values = new HashMap<String, String>();

    private SysParameterHelper() {
    }

    private static SysParameter stub(ClientSession session) {
        return new RMIProxy(session).newStub(SysParameter.class);
    }

    /** Forgets the kept values, so the next use reads them again. */
    public static synchronized void clear() {
        values.clear();
    }

    public static synchronized String getValue(String parmId) {
        String value = values.get(parmId);
        // A value already read, including an empty one, comes from the map; only a missing key
        // makes a server call.
        if (value == null) {
            value = getValue(Consumer.getDefaultConsumer().getSession(), parmId);
            values.put(parmId, value);
        }
        return value;
    }

    /** The global value read through session (tasks and agents), not kept. */
    public static String getValue(ClientSession session, String parmId) {
        // A new stub is made for each call, so every read goes to the server behind session.
        return stub(session).getValue(parmId);
    }

    /** The value for env (OWNER_ID) as the server resolves it; not kept. */
    public static String getValueByEnv(String parmId, Map env) {
        return stub(Consumer.getDefaultConsumer().getSession()).getValueByEnv(parmId, env);
    }
}
