/*
 * The callback fields serve two purposes: they hold what the setters fill for the next start(),
 * and they are what end() uses for the job that ends. A queued start therefore saves its set as an
 * array and puts the running job's set back. The thread field marks the running job. Whichever of
 * release() and interrupt() clears it first decides how the job ends, so a job ends only once. All
 * callbacks run on the AWT event thread, and next() chains the waiting jobs in order.
 */
package com.jalratro.econnect.client;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one job at a time off the event thread for a screen. start() runs the Worker on a
 * background thread; back on the event thread the Hook gets its result, or a failure is shown
 * (failed()) and then handed to the Corrector; interrupt() abandons the running job (its result
 * is dropped), calls the Interrupter at once and the Resumer on the event thread. After each job
 * the Cleaner runs and every Monitor is told how it ended (DONE, FAILED, INTERRUPTED). Callbacks
 * may replace or clear themselves. A job started while another runs waits its turn with the
 * callbacks set for it (the running job keeps its own); interrupt() drops the waiting ones.
 */
public class WireWorker {
    public static final int DONE = 0;
    public static final int FAILED = 1;
    public static final int INTERRUPTED = 2;

    public interface Worker {
        Object work() throws Throwable;
    }

    public interface Hook {
        void hook(Object result);
    }

    public interface Corrector {
        void correct(Throwable error);
    }

    public interface Cleaner {
        void clean();
    }

    public interface Interrupter {
        void interrupt();
    }

    public interface Resumer {
        void resume();
    }

    public interface Monitor {
        void notify(int type);
    }

    private Worker worker;
    private Hook hook;
    private Corrector corrector;
    private Cleaner cleaner;
    private Interrupter interrupter;
    private Resumer resumer;
    private final List<Monitor> monitors = new ArrayList<Monitor>();
    private Thread thread;
    /** The callbacks of the running job, and those of the jobs waiting their turn. */
    private Object[] running;
    private final List<Object[]> waiting = new ArrayList<Object[]>();

    public void setWorker(Worker worker) {
        this.worker = worker;
    }

    public void setHook(Hook hook) {
        this.hook = hook;
    }

    public void setCorrector(Corrector corrector) {
        this.corrector = corrector;
    }

    public void setCleaner(Cleaner cleaner) {
        this.cleaner = cleaner;
    }

    public void setInterrupter(Interrupter interrupter) {
        this.interrupter = interrupter;
    }

    public void setResumer(Resumer resumer) {
        this.resumer = resumer;
    }

    public void addMonitor(Monitor monitor) {
        monitors.add(monitor);
    }

    public synchronized boolean isIdle() {
        return thread == null && waiting.isEmpty();
    }

    /** Starts the Worker, or queues it while another job runs. */
    public void start() {
        // The Worker is read before the lock, and the runner thread keeps this reference even if
        // the field changes later.
        final Worker job = worker;
        final Thread runner;
        synchronized (this) {
            if (thread != null) {
                // Saving the new callbacks and restoring the running job's set means that setters
                // called for a queued job cannot change how the running one ends.
                waiting.add(callbacks());
                restore(running);
                return;
            }
            // The array holds the worker, hook, corrector, cleaner and resumer; the Interrupter
            // and the monitors are shared by all jobs.
            running = callbacks();
            runner = new Thread(getClass().getSimpleName()) {
                public void run() {
                    Object result = null;
                    Throwable error = null;
                    try {
                        // Any Throwable, Errors included, becomes a FAILED end instead of ending
                        // the thread unnoticed.
                        result = job.work();
                    } catch (Throwable t) {
                        error = t;
                    }
                    final Object r = result;
                    final Throwable e = error;
                    onEventThread(() -> {
                        // Inside the Thread subclass, this is the runner itself. If interrupt()
                        // has already cleared the field, release fails and the result is dropped.
                        if (release(this)) {
                            try {
                                end(e == null ? DONE : FAILED, r, e);
                            } finally {
                                // next() runs even when a callback throws, so a failing Hook does
                                // not stall the queue.
                                next();
                            }
                        }
                    });
                }
            };
            // A daemon thread, so an unfinished job does not hold the JVM open.
            runner.setDaemon(true);
            thread = runner;
        }
        // started() runs on the caller's thread, outside the lock, before the runner thread
        // starts.
        started();
        runner.start();
    }

    /** Abandons the running job, if any. */
    public void interrupt() {
        Thread runner;
        synchronized (this) {
            runner = thread;
            thread = null;
            // Clearing thread makes the runner's later release fail; the waiting jobs are dropped
            // without any of their callbacks running.
            waiting.clear();
        }
        if (runner == null) {
            return;
        }
        // This only sets the runner's interrupt flag; a Worker that ignores the flag runs on, and
        // its result is discarded.
        runner.interrupt();
        if (interrupter != null) {
            interrupter.interrupt();
        }
        // The INTERRUPTED end uses the callback fields as they then stand. next() is not called,
        // because the queue was just emptied.
        onEventThread(() -> end(INTERRUPTED, null, null));
    }

    private synchronized boolean release(Thread runner) {
        // A stale runner is refused, whether its job was interrupted or replaced by a later start.
        if (thread != runner) {
            return false;
        }
        thread = null;
        return true;
    }

    private Object[] callbacks() {
        return new Object[] { worker, hook, corrector, cleaner, resumer };
    }

    private void restore(Object[] callbacks) {
        worker = (Worker) callbacks[0];
        hook = (Hook) callbacks[1];
        corrector = (Corrector) callbacks[2];
        cleaner = (Cleaner) callbacks[3];
        resumer = (Resumer) callbacks[4];
    }

    /** Starts the first waiting job, unless the ended job's callbacks started another. */
    private void next() {
        synchronized (this) {
            // A callback of the ended job may itself have called start(); that job then runs and
            // the waiting ones stay queued.
            if (thread != null || waiting.isEmpty()) {
                return;
            }
            // The first waiting set goes back into the fields so that start() picks up its worker
            // and callbacks.
            restore(waiting.remove(0));
        }
        // start() is called outside the lock because it takes the lock itself.
        start();
    }

    private void end(int type, Object result, Throwable error) {
        try {
            finished();
            // A DONE job without a Hook simply has its result dropped.
            if (type == DONE && hook != null) {
                hook.hook(result);
            } else if (type == FAILED) {
                // The failure is shown first: the screens' correctors only tidy up (or close).
                failed(error);
                if (corrector != null) {
                    corrector.correct(error);
                }
            } else if (type == INTERRUPTED && resumer != null) {
                resumer.resume();
            }
        } finally {
            // The Cleaner and then the monitors run whatever the outcome, even when a callback
            // threw.
            if (cleaner != null) {
                cleaner.clean();
            }
            // The monitor list is copied so that a monitor can add monitors while it is being
            // notified.
            for (Monitor monitor : new ArrayList<Monitor>(monitors)) {
                monitor.notify(type);
            }
        }
    }

    private static void onEventThread(Runnable action) {
        // Runs inline when already on the event thread, for example for an interrupt() from a
        // button, so the INTERRUPTED end completes before interrupt() returns.
        if (EventQueue.isDispatchThread()) {
            action.run();
        } else {
            EventQueue.invokeLater(action);
        }
    }

    /** Called on the starting thread when a job starts; a visible worker shows its progress here. */
    protected void started() {
    }

    /** Called on the event thread when a job has ended, before its callbacks. */
    protected void finished() {
    }

    /** A failure, before the Corrector gets it: handed to the thread's uncaught exception handler. */
    protected void failed(Throwable error) {
        // A thread with no handler of its own answers with its thread group, which by default
        // passes the failure to the default handler or prints the stack trace.
        Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
    }
}
