/*
 * Starts one econnect server per test JVM on first use and builds client sessions whose contexts
 * carry the topics the tests need. start() guards the lazily started Service under the class lock,
 * and every session, login and call goes through it, so whichever test comes first starts the
 * server. settings() and connect() read the same properties, so JDBC checks see the database the
 * server uses. call() runs work on the test thread as if it were a server call, giving it a
 * deserialized copy of the session's context.
 */
package com.jalratro.econnect;

import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Service;
import com.jalratro.econnect.session.Context;
import com.jalratro.econnect.session.ServerSession;
import com.jalratro.workbench.security.intf.SysUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Test support: one econnect server per test JVM, started from econnect-test.properties (MariaDB
 * crosslink@localhost) with its registry on a free port, and client sessions to it.
 */
public final class ServerFixture {
    private ServerFixture() {
    }

    /** Starts the server once; the default Consumer then points at it. */
    public static synchronized Service start() throws Exception {
        // Under the synchronized lock, this null check makes every later call return the running
        // server instead of starting a second one.
        if (Service.getDefault() == null) {
            Properties settings = settings();
            // Port 0 lets the operating system choose a free port. The socket is closed as the
            // block ends, so the port is free again when the registry is configured to use it.
            try (ServerSocket socket = new ServerSocket(0)) {
                settings.setProperty("registry.port", String.valueOf(socket.getLocalPort()));
            }
            // The default Consumer is pointed at the port of the Service that was just started,
            // not at the registry port.
            Consumer.connect("localhost", Service.start(settings).getPort());
        }
        return Service.getDefault();
    }

    /** econnect-test.properties; -Dtest.db.url points it at another database (e.g. a scratch copy of db/*.sql). */
    public static Properties settings() throws IOException {
        Properties settings = new Properties();
        // If the resource is missing, getResourceAsStream yields null and Properties.load throws
        // NullPointerException.
        try (InputStream in = ServerFixture.class.getResourceAsStream("/econnect-test.properties")) {
            settings.load(in);
        }
        // Without -Dtest.db.url, the file's own URL is written back unchanged. If neither is set,
        // setProperty receives null and throws.
        settings.setProperty("datasource.crosslink.url", System.getProperty("test.db.url",
                settings.getProperty("datasource.crosslink.url")));
        return settings;
    }

    /** A plain JDBC connection to the database the server of the tests uses. */
    public static Connection connect() throws Exception {
        // The file is read again on each call, so the URL override applies here just as it does
        // for the server.
        Properties p = settings();
        return DriverManager.getConnection(p.getProperty("datasource.crosslink.url"),
                p.getProperty("datasource.crosslink.user"), p.getProperty("datasource.crosslink.password"));
    }

    /** A client session whose context holds the given topics: name, value, name, value, ... */
    public static ClientSession session(Object... topics) throws Exception {
        ClientSession session = new ClientSession("localhost", start().getPort(), false);
        // The loop takes name and value pairs and ignores an unpaired last name. For example, five
        // arguments register two topics. A name that is not a String throws ClassCastException.
        for (int i = 0; i + 1 < topics.length; i += 2) {
            session.getContext().registerTopic((String) topics[i], topics[i + 1]);
        }
        return session;
    }

    /** A client session logged in through SysUser.login, its context holding the login's topics. */
    @SuppressWarnings("unchecked")
    public static ClientSession login(String userCode, String password) throws Exception {
        // The session starts with an empty context, and the login's topics are added only after
        // login succeeds.
        ClientSession session = session();
        VariantHolder<Object> context = new VariantHolder<Object>();
        VariantHolder<String> message = new VariantHolder<String>();
        // On failure, login returns false and leaves its reason in message, which becomes the
        // exception text.
        if (!new RMIProxy(session).newStub(SysUser.class).login(userCode, password, context, message)) {
            throw new IllegalStateException(message.value);
        }
        // context.value is expected to be a map from topic name to value. Anything else fails this
        // unchecked cast with ClassCastException.
        for (Map.Entry<String, Object> topic : ((Map<String, Object>) context.value).entrySet()) {
            session.getContext().registerTopic(topic.getKey(), topic.getValue());
        }
        return session;
    }

    /** Runs work on this thread as a server call of the session (a copy of its context) in a TxUnit of the mode. */
    public static <T> T call(ClientSession session, int mode, Callable<T> work) throws Exception {
        // The serialization round trip gives the work its own Context with the client's topics.
        // Changes made during the call do not reach the object held by the client session.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(session.getContext());
        }
        Context context;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            context = (Context) in.readObject();
        }
        // TxUnit.execute runs the work on this thread in the given mode, with the session's
        // service-link flag passed to the ServerSession.
        return TxUnit.execute(new ServerSession(start(), context, session.isServiceLink()), mode, work);
    }
}
