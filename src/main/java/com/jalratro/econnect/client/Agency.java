/*
 * Builds ClientSessions from the agent settings and logs them in through the SysUser stub. Pooled
 * sessions are kept per agent name in IDLE, and every pool access locks that map. Only sessions
 * made by getSession(name) carry the agent name, and returnSession uses that mark to decide what
 * may be pooled. A caller must therefore return a session under the same name it was borrowed
 * with.
 */
package com.jalratro.econnect.client;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Service;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.security.intf.SysUser;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Sessions to the econnect servers named as agents in the settings (agent.NAME.host, .port,
 * .user, .password; host defaults to localhost, port to the running server's registry port).
 * getSession(name) logs in as the agent's user and lends the session from a small pool, to which
 * returnSession gives it back; getSession(name, application, receipt) logs in with the
 * application's "domain", "user" and "password" and hands the login's context map back in
 * receipt.
 */
public final class Agency {
    private static final int POOL_SIZE = 8;
    private static final Map<String, ArrayDeque<ClientSession>> IDLE = new HashMap<String, ArrayDeque<ClientSession>>();

    private Agency() {
    }

    public static ClientSession getSession(String name) throws Exception {
        // The lock covers only the pool; opening and logging in a new session happen outside it,
        // so several callers may open sessions at the same time.
        synchronized (IDLE) {
            ArrayDeque<ClientSession> idle = IDLE.get(name);
            if (idle != null && !idle.isEmpty()) {
                // A pooled session is handed out as is, without another login, and the most
                // recently returned one comes first.
                return idle.pop();
            }
        }
        Properties settings = settings();
        ClientSession session = open(name, settings);
        String user = settings.getProperty("agent." + name + ".user");
        // When no agent user is configured, the session is returned without a login.
        if (user != null) {
            login(session, user, settings.getProperty("agent." + name + ".password", ""), null);
        }
        // This mark is what lets returnSession pool the session later.
        session.agent = name;
        return session;
    }

    public static ClientSession getSession(String name, HashMap<String, Object> application,
                                           VariantHolder<HashMap<String, Object>> receipt) throws Exception {
        // Sessions opened here get no agent mark, so returnSession never pools them.
        ClientSession session = open(name, settings());
        receipt.value = login(session, (String) application.get("user"), (String) application.get("password"),
            application.get("domain"));
        return session;
    }

    /** Gives a session of getSession(name) back to the agent's pool; others are dropped. */
    public static void returnSession(String name, ClientSession session) {
        if (session == null || !name.equals(session.agent)) {
            return;
        }
        synchronized (IDLE) {
            ArrayDeque<ClientSession> idle = IDLE.computeIfAbsent(name, k -> new ArrayDeque<ClientSession>());
            // At most 8 idle sessions are kept per agent; a session returned to a full pool is
            // simply not kept.
            if (idle.size() < POOL_SIZE) {
                idle.push(session);
            }
        }
    }

    private static Properties settings() throws Exception {
        Service service = Service.getDefault();
        // Inside a running server its parameters are used; otherwise the settings are loaded
        // afresh on every call.
        return service != null ? service.getParameters() : Service.loadSettings();
    }

    private static ClientSession open(String name, Properties settings) {
        String prefix = "agent." + name + ".";
        // An agent needs at least a host or a port entry; for example, only agent.X.port=2000
        // connects to localhost:2000.
        if (settings.getProperty(prefix + "host") == null && settings.getProperty(prefix + "port") == null) {
            throw new IllegalArgumentException("Agent " + name + " is not in the settings");
        }
        Service service = Service.getDefault();
        String port = settings.getProperty(prefix + "port");
        return new ClientSession(settings.getProperty(prefix + "host", "localhost").trim(),
            port != null ? Integer.parseInt(port.trim()) : service != null ? service.getPort() : 1099, true);
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> login(ClientSession session, String user, String password, Object domain) {
        VariantHolder<Object> context = new VariantHolder<Object>();
        VariantHolder<String> message = new VariantHolder<String>();
        // A refused login throws with the server's message, so no half-logged-in session is ever
        // returned.
        if (!new RMIProxy(session).newStub(SysUser.class).login(user, password, context, message)) {
            throw new RemoteException(message.value);
        }
        // The context map is copied, so adding DOMAIN_ID does not change the object the stub
        // returned.
        HashMap<String, Object> topics = new HashMap<String, Object>((Map<String, Object>) context.value);
        if (domain != null) {
            // A given domain overrides any DOMAIN_ID the login returned.
            topics.put("DOMAIN_ID", domain);
        }
        for (Map.Entry<String, Object> topic : topics.entrySet()) {
            // Each topic is registered on the session context so that every later call carries it.
            session.getContext().registerTopic(topic.getKey(), topic.getValue());
        }
        return topics;
    }
}
