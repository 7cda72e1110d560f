/*
 * Starts and runs the server in one JVM. start registers every datasource.NAME.url with DataMall
 * and opens one connection of the default pool. It then runs the health check in a READ TxUnit,
 * creates the registry, exports the Gate object under Gateway.NAME and schedules the tasks. Remote
 * calls arrive at Gate.invoke, which finds the interface method and the waiter method that serves
 * it. It runs the call in a TxUnit of the mode that modeOf finds and answers with a three-slot
 * array: result, holder values and failure. Pools are made on first request per data source name
 * and cached under the service's lock.
 */
package com.jalratro.econnect.server;

import com.jalratro.crosslink.waiterutil.HealthChecker;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.DataMall;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.rmi.Gateway;
import com.jalratro.econnect.session.Context;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.session.ServerSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The econnect server. It reads its settings file (the path in the system property
 * econnect.settings, default econnect.properties in the working folder), opens the pool of the
 * default data source, runs the licence health check, starts an RMI registry on registry.port
 * and binds its one Gateway there, and schedules the tasks of the settings. Every remote call is
 * run by its waiter in a TxUnit of the method's TxMode, with a session made of the caller's
 * context.
 */
public class Service {
    public static final String SETTINGS_PROPERTY = "econnect.settings";
    /**
     * Size of the task scheduler's pool: at most four task runs go at once, and a run that falls
     * due while all four are busy waits for a free thread.
     */
    private static final int TASK_THREADS = 4;

    /**
     * Volatile so getDefault sees the service that start publishes without taking the class lock
     * that start holds.
     */
    private static volatile Service current;

    private final Properties settings;
    private final int port;
    /**
     * Keyed by data source name; read and filled only inside the synchronized getPool.
     */
    private final Map<String, ConnectionPool> pools = new HashMap<String, ConnectionPool>();
    /**
     * Null when log.file is missing or blank; log then writes to standard error only.
     */
    private final PrintWriter logFile;
    private Registry registry;
    private Gateway gateway;
    private ScheduledExecutorService scheduler;

    private Service(Properties settings) throws IOException {
        this.settings = settings;
        // The port text is trimmed and parsed; a value that is not a number throws
        // NumberFormatException out of start before any file, pool or registry is opened.
        this.port = Integer.parseInt(settings.getProperty("registry.port", "1099").trim());
        String log = settings.getProperty("log.file");
        // FileWriter in append mode keeps the lines of earlier runs, and the PrintWriter flushes
        // on every println, so each logged line reaches the file at once.
        this.logFile = log == null || log.trim().length() == 0 ? null : new PrintWriter(new FileWriter(log.trim(), true), true);
    }

    public static void main(String[] args) throws Exception {
        start(loadSettings());
    }

    /** The settings file named by the system property econnect.settings (default econnect.properties). */
    public static Properties loadSettings() throws IOException {
        Properties settings = new Properties();
        // A relative name resolves against the working folder; a missing file throws
        // FileNotFoundException and main ends with it.
        try (InputStream in = new FileInputStream(System.getProperty(SETTINGS_PROPERTY, "econnect.properties"))) {
            settings.load(in);
        }
        return settings;
    }

    /** Starts the server of these settings in this JVM; it becomes the default service. */
    public static synchronized Service start(Properties settings) throws Exception {
        // Checked under the class lock that the static synchronized start holds, so two concurrent
        // starts cannot both pass.
        if (current != null) {
            throw new IllegalStateException("A service already runs in this JVM");
        }
        Service service = new Service(settings);
        String host = settings.getProperty("registry.host");
        if (host != null && host.trim().length() > 0) {
            // Set before the gateway is exported below, so the stubs RMI hands out carry this host
            // name.
            System.setProperty("java.rmi.server.hostname", host.trim());
        }
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("datasource.") && key.endsWith(".url")) {
                // The name lies between the 11 characters of "datasource." and the 4 of ".url",
                // e.g. datasource.sales.url gives sales; user defaults to empty and is trimmed,
                // the password is neither.
                String name = key.substring(11, key.length() - 4), prefix = "datasource." + name + ".";
                DataMall.register(name, settings.getProperty(key).trim(), settings.getProperty(prefix + "user", "").trim(),
                    settings.getProperty(prefix + "password", ""));
            }
        }
        ConnectionPool pool = service.getPool(service.getDefaultDataSource());
        // Borrowing one connection and releasing it at once makes start fail here, before the
        // registry opens, whenever borrow throws.
        pool.release(pool.borrow());
        // Handed to the health check; when the check returns false its value becomes the message
        // of the IllegalStateException below.
        final VariantHolder<String> refusal = new VariantHolder<String>();
        // The check runs as a service link with a new empty Context, in READ mode.
        boolean healthy = TxUnit.execute(new ServerSession(service, new Context(), true), TxMode.READ,
            () -> HealthChecker.check(service, refusal));
        if (!healthy) {
            throw new IllegalStateException(refusal.value);
        }
        // Creates the registry inside this JVM; this throws when the port is already in use, and
        // start then fails without setting current.
        service.registry = LocateRegistry.createRegistry(service.port);
        service.gateway = service.new Gate();
        // Port 0 exports the gateway on any free port; rebind replaces an earlier binding of the
        // same name instead of failing.
        service.registry.rebind(Gateway.NAME, UnicastRemoteObject.exportObject(service.gateway, 0));
        // Set only after the gateway is bound, so getDefault never returns a service that cannot
        // yet take calls.
        current = service;
        // Tasks are scheduled after current is set, so a task whose first run starts at once and
        // calls getDefault finds this service.
        service.schedule();
        service.log("econnect server started on registry port " + service.port, false);
        return service;
    }

    /** The service running in this JVM, or null. */
    public static Service getDefault() {
        return current;
    }

    /** The settings the service runs with. */
    public Properties getParameters() {
        return settings;
    }

    /** The licence file named by license.file; empty Properties when there is none. */
    public Properties getLicense() {
        Properties license = new Properties();
        String name = settings.getProperty("license.file");
        if (name != null && new File(name.trim()).isFile()) {
            try (InputStream in = new FileInputStream(name.trim())) {
                license.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the licence file " + name + ": " + e.getMessage(), e);
            }
        }
        return license;
    }

    /** Writes a line to the log (log.file and standard error); alert marks a line that needs attention. */
    public synchronized void log(String message, boolean alert) {
        // A new SimpleDateFormat on every call; the method's lock keeps lines from several threads
        // whole and in the same order on standard error and in the file.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + (alert ? " ALERT " : " INFO ") + message;
        System.err.println(line);
        if (logFile != null) {
            logFile.println(line);
        }
    }

    /** The port of this service's RMI registry. */
    public int getPort() {
        return port;
    }

    public String getDefaultDataSource() {
        // The name falls back to "default" when default_data_source is not set.
        return settings.getProperty("default_data_source", "default").trim();
    }

    /** The pool of the named data source of the settings (datasource.NAME.url, .user, .password, .pool). */
    public synchronized ConnectionPool getPool(String name) throws SQLException {
        ConnectionPool pool = pools.get(name);
        // On the first request for a name the pool is built from its settings and cached; later
        // calls return the same pool.
        if (pool == null) {
            String prefix = "datasource." + name + ".";
            String url = settings.getProperty(prefix + "url");
            if (url == null) {
                // A missing url caches nothing, so every later call for that name throws again.
                throw new SQLException("Data source " + name + " is not in the settings");
            }
            pool = new ConnectionPool(url.trim(), settings.getProperty(prefix + "user", "").trim(),
                settings.getProperty(prefix + "password", ""), Integer.parseInt(settings.getProperty(prefix + "pool", "10").trim()));
            pools.put(name, pool);
        }
        return pool;
    }

    /**
     * Schedules every task.NAME.class of the settings: first run at task.NAME.at (HH:mm, then
     * daily unless task.NAME.period says otherwise) or task.NAME.delay seconds after the start
     * (default 60), then every task.NAME.period seconds (none: once).
     */
    private void schedule() {
        // Daemon threads, so pending tasks never keep the JVM alive by themselves; all of them
        // share the name econnect-task.
        scheduler = Executors.newScheduledThreadPool(TASK_THREADS, r -> {
            Thread thread = new Thread(r, "econnect-task");
            thread.setDaemon(true);
            return thread;
        });
        // A TreeSet copy walks the keys in sorted order, so tasks are scheduled and logged in name
        // order.
        for (String key : new TreeSet<String>(settings.stringPropertyNames())) {
            // The .param. test skips a parameter key that happens to end in .class, e.g.
            // task.a.param.class.
            if (!key.startsWith("task.") || !key.endsWith(".class") || key.contains(".param.")) {
                continue;
            }
            // The name lies between the 5 characters of "task." and the 6 of ".class", e.g.
            // task.backup.class gives backup; names may contain dots.
            final String name = key.substring(5, key.length() - 6);
            String prefix = "task." + name + ".";
            final String type = settings.getProperty(key).trim();
            final Properties parameters = new Properties();
            for (String each : settings.stringPropertyNames()) {
                if (each.startsWith(prefix + "param.")) {
                    // The key loses its prefix and the 6 characters of "param.", e.g.
                    // task.backup.param.dir becomes the parameter dir.
                    parameters.setProperty(each.substring(prefix.length() + 6), settings.getProperty(each));
                }
            }
            String at = settings.getProperty(prefix + "at");
            long delay;
            if (at != null) {
                LocalDateTime now = LocalDateTime.now();
                LocalDateTime next = now.toLocalDate().atTime(LocalTime.parse(at.trim()));
                // Example: at=02:30 and now 14:00 gives today's 02:30, which is not after now, so
                // the first run is tomorrow at 02:30 and the delay is 45000 s. A time equal to now
                // also moves to the next day.
                delay = Duration.between(now, next.isAfter(now) ? next : next.plusDays(1)).getSeconds();
            } else {
                delay = Long.parseLong(settings.getProperty(prefix + "delay", "60").trim());
            }
            // Without period a task with at runs every 86400 s and one without runs once; the
            // count is in seconds from the first run, not clock times.
            long period = Long.parseLong(settings.getProperty(prefix + "period", at != null ? "86400" : "0").trim());
            // Each run makes a new Task instance by reflection, so no state carries from one run
            // to the next.
            Runnable run = () -> runTask(name, type, parameters);
            if (period > 0) {
                scheduler.scheduleAtFixedRate(run, delay, period, TimeUnit.SECONDS);
            } else {
                scheduler.schedule(run, delay, TimeUnit.SECONDS);
            }
            log("Task " + name + " (" + type + ") scheduled in " + delay + " s" + (period > 0 ? ", every " + period + " s" : ""), false);
        }
    }

    private void runTask(String name, String type, Properties parameters) {
        try {
            // The class needs an accessible no-argument constructor; a class that is not a Task
            // fails at the cast, and that failure is logged like any other.
            Task task = (Task) Class.forName(type).getDeclaredConstructor().newInstance();
            task.bind(this, parameters);
            task.run();
        } catch (Throwable t) {
            log("Task " + name + " failed: " + t, true);
        }
    }

    /** The gateway: runs a call of x.intf.Foo on x.waiter.FooWaiter in a TxUnit of the method's TxMode. */
    private final class Gate implements Gateway {
        /**
         * Never throws: it answers {result, holder values, null} on success and {null, null,
         * failure} on any failure.
         */
        public Object[] invoke(Context context, boolean serviceLink, String interfaceName, String methodName,
                               Class<?>[] parameterTypes, Object[] args) {
            try {
                // Loaded without running static initializers, and only interfaces are accepted, so
                // a call cannot name an arbitrary class.
                Class<?> type = Class.forName(interfaceName, false, Service.class.getClassLoader());
                if (!type.isInterface()) {
                    throw new IllegalArgumentException(interfaceName + " is not a remote interface");
                }
                // getMethod also finds public methods declared in super-interfaces; the exact
                // parameter types the caller sent must match.
                final Method method = type.getMethod(methodName, parameterTypes);
                final Object waiter = WaiterFactory.newWaiter(type);
                // A waiter whose implements clause names another home still serves the method it has.
                final Method target = method.getDeclaringClass().isInstance(waiter) ? method
                    : waiter.getClass().getMethod(methodName, parameterTypes);
                Object result = TxUnit.execute(new ServerSession(Service.this, context, serviceLink),
                    modeOf(WaiterFactory.getHome(type), method), () -> {
                        try {
                            return target.invoke(waiter, args);
                        } catch (InvocationTargetException e) {
                            // The waiter's own exception is unwrapped so TxUnit and the caller see
                            // it instead of InvocationTargetException; Errors are rethrown as they
                            // are.
                            if (e.getCause() instanceof Error) {
                                throw (Error) e.getCause();
                            }
                            throw (Exception) e.getCause();
                        }
                    });
                // Out-parameters: every VariantHolder argument sends back its value after the call
                // at the same index, and the other slots stay null. Example: args {"A", holder}
                // gives {null, holder.value}; null args give an empty array.
                Object[] values = new Object[args == null ? 0 : args.length];
                for (int i = 0; i < values.length; i++) {
                    if (args[i] instanceof VariantHolder) {
                        values[i] = ((VariantHolder<?>) args[i]).value;
                    }
                }
                return new Object[] {result, values, null};
            } catch (Throwable t) {
                log(interfaceName + "." + methodName + " failed: " + t, false);
                // The failure travels in the third slot; portable makes sure the caller can
                // deserialize it.
                return new Object[] {null, null, portable(t)};
            }
        }
    }

    /** The TxMode of method, looked up from the home interface through its super-interfaces; COMMIT when none says. */
    private static int modeOf(Class<?> home, Method method) {
        // A breadth-first walk: the home interface first, then its direct super-interfaces, then
        // theirs. The first declaration carrying TxMode wins, and a declaration without it does
        // not stop the search.
        ArrayDeque<Class<?>> types = new ArrayDeque<Class<?>>(Arrays.asList(home));
        while (!types.isEmpty()) {
            Class<?> type = types.poll();
            try {
                // getDeclaredMethod looks only at this type, and inherited declarations are found
                // when the walk reaches the super-interface.
                TxMode mode = type.getDeclaredMethod(method.getName(), method.getParameterTypes()).getAnnotation(TxMode.class);
                if (mode != null) {
                    return mode.value();
                }
            } catch (NoSuchMethodException e) {
                // not declared here: look further up
            }
            types.addAll(Arrays.asList(type.getInterfaces()));
        }
        return TxMode.COMMIT;
    }

    /** The failure itself when it travels, else a RemoteException with its text and stack. */
    private static Throwable portable(Throwable failure) {
        // Trial serialization into a discarded buffer: if the failure, with its cause and fields,
        // writes, it is sent as it is; a NotSerializableException (an IOException) leads to the
        // copy below.
        try (ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream())) {
            out.writeObject(failure);
            return failure;
        } catch (IOException e) {
            // The copy keeps the message, or toString when there is none, and the stack trace, but
            // not the cause.
            RemoteException copy = new RemoteException(failure.getMessage() != null ? failure.getMessage() : failure.toString());
            copy.setStackTrace(failure.getStackTrace());
            return copy;
        }
    }
}
