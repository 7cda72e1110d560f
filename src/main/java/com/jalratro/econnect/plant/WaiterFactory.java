/*
 * Maps interfaces to waiter classes by rewriting package and class names, caches each lookup, and
 * creates a new instance per request, so no waiter instance is reused. It also exposes the session
 * of the current TxUnit and its env. The env methods throw NullPointerException outside a server
 * call, because getSession then returns null.
 */
package com.jalratro.econnect.plant;

import com.jalratro.econnect.session.ServerSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the waiter behind a home or remote interface by the naming rule of the parts:
 * x.homeintf.FooHome and x.intf.Foo are both served by x.waiter.FooWaiter. A waiter got here is
 * a plain new instance called directly, so it runs in the caller's session and TxUnit.
 */
public final class WaiterFactory {
    /**
     * Maps an interface to its waiter class; only the class is cached, never an instance. Two
     * concurrent first lookups may both resolve it and put the same class.
     */
    private static final Map<Class<?>, Class<?>> WAITERS = new ConcurrentHashMap<Class<?>, Class<?>>();

    private WaiterFactory() {
    }

    public static <T> T getWaiter(Class<T> type) {
        return type.cast(newWaiter(type));
    }

    /**
     * A new instance of the waiter named after the interface, whatever interfaces it implements
     * (the server's gateway calls the method it has even when its implements clause names another
     * home of the same methods).
     */
    public static Object newWaiter(Class<?> type) {
        try {
            Class<?> waiter = WAITERS.get(type);
            if (waiter == null) {
                // Initializes the class and loads it with the interface's class loader, so the
                // waiter must be visible to that loader.
                waiter = Class.forName(related(type, "waiter", "Waiter"), true, type.getClassLoader());
                WAITERS.put(type, waiter);
            }
            // Needs a no-argument constructor; a missing one, or one that throws, surfaces as the
            // IllegalArgumentException below.
            return waiter.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No waiter for " + type.getName() + ": " + e, e);
        }
    }

    /** The home interface of a remote interface (x.intf.Foo -> x.homeintf.FooHome), or the interface itself when it has none. */
    public static Class<?> getHome(Class<?> type) {
        try {
            // Loaded without initialization, since only the class object is returned.
            return Class.forName(related(type, "homeintf", "Home"), false, type.getClassLoader());
        } catch (ClassNotFoundException e) {
            return type;
        }
    }

    /** x.intf.Foo or x.homeintf.FooHome -> x.PACKAGE.FooSUFFIX */
    private static String related(Class<?> type, String pkg, String suffix) {
        String name = type.getName();
        int dot = name.lastIndexOf('.');
        String simple = name.substring(dot + 1);
        // Only a Home suffix inside a homeintf package is stripped, so x.intf.FooHome keeps its
        // full name and maps to x.waiter.FooHomeWaiter.
        if (simple.endsWith("Home") && name.substring(0, dot).endsWith(".homeintf")) {
            simple = simple.substring(0, simple.length() - 4);
        }
        // Drops the last package segment: for a.b.intf.Foo, searching back from dot-1 finds the
        // dot before intf and keeps "a.b.", which gives a.b.waiter.FooWaiter.
        String parent = name.substring(0, name.lastIndexOf('.', dot - 1) + 1);
        return parent + pkg + "." + simple + suffix;
    }

    /**
     * The session of the call running on this thread; null outside a server call (client code),
     * which is how the callers tell the two sides apart.
     */
    public static ServerSession getSession() {
        TxUnit unit = TxUnit.bound();
        return unit != null ? unit.session : null;
    }

    public static Object getEnv(String name) {
        return getSession().getEnv(name);
    }

    public static void registerEnv(String name, Object value) {
        getSession().registerEnv(name, value);
    }

    /**
     * Registers an env value that must outlive the waiter method registering it by the given
     * number of call levels. Waiters call one another directly inside one remote call and share
     * its env, so the value stays for the rest of that call (until deregistered) at any level.
     */
    public static void registerEnv(String name, Object value, int levels) {
        registerEnv(name, value);
    }

    public static void deregisterEnv(String name) {
        getSession().deregisterEnv(name);
    }
}
