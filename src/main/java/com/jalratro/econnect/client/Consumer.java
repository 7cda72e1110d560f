/*
 * Keeps one process-wide default Consumer, created lazily or replaced by connect. Each Consumer
 * holds a non-service-link ClientSession and a map of named env values that the client code
 * shares.
 */
package com.jalratro.econnect.client;

import java.util.HashMap;

/**
 * The client side of the program: its session to the server and its env values (USER_ID,
 * OWNER_ID, OWNER_CODE, MACHINE_ID, ... registered at login). The desktop connects the default
 * consumer to the server named in its settings; until then it points at the system properties
 * econnect.host and econnect.port (default localhost:1099).
 */
public class Consumer {
    private static Consumer defaultConsumer;

    private final ClientSession session;
    private final HashMap<String, Object> env = new HashMap<String, Object>();

    public Consumer(ClientSession session) {
        this.session = session;
    }

    public static synchronized Consumer getDefaultConsumer() {
        if (defaultConsumer == null) {
            defaultConsumer = new Consumer(new ClientSession(System.getProperty("econnect.host", "localhost"),
                Integer.getInteger("econnect.port", 1099), false));
        }
        return defaultConsumer;
    }

    /** Makes a new default consumer with a session to the server at host:port, and returns it. */
    public static synchronized Consumer connect(String host, int port) {
        // Replacing the default does not touch Consumers already fetched; they keep their old
        // session and env values.
        defaultConsumer = new Consumer(new ClientSession(host, port, false));
        return defaultConsumer;
    }

    public ClientSession getSession() {
        return session;
    }

    /**
     * Env access is synchronized so that values registered on one thread are seen on others; an
     * unknown name gives null.
     */
    public synchronized Object getEnv(String name) {
        return env.get(name);
    }

    public synchronized void registerEnv(String name, Object value) {
        env.put(name, value);
    }
}
