/*
 * Keeps at most one pending event and one scheduled task. Each post cancels the scheduled task and
 * schedules a new one, with the due time capped relative to the first post of the burst. The
 * single daemon executor thread runs the Processor, so processing never overlaps and never keeps
 * the JVM alive.
 */
package com.jalratro.econnect.client;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Coalesces bursts of events: postEvent keeps only the latest event and hands it to the
 * Processor, on a background thread, once no new event came for delay milliseconds, but never
 * later than maxDelay milliseconds after the first event still waiting. One event is processed
 * at a time.
 */
public class EventDelayer {
    public interface Processor {
        void process(Object event);
    }

    private final int maxDelay;
    private final int delay;
    private final Processor processor;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "EventDelayer");
        thread.setDaemon(true);
        return thread;
    });
    private Object pending;
    private long firstPosted;
    private ScheduledFuture<?> future;

    public EventDelayer(int maxDelay, int delay, Processor processor) {
        this.maxDelay = maxDelay;
        this.delay = delay;
        this.processor = processor;
    }

    public synchronized void postEvent(Object event) {
        long now = System.currentTimeMillis();
        if (future == null) {
            // firstPosted is set only when nothing is waiting, so it marks the start of the
            // current burst.
            firstPosted = now;
        } else {
            future.cancel(false);
        }
        pending = event;
        // With delay 200 and maxDelay 1000, posts at 0, 150 and 300 ms move the due time to 200,
        // 350 and 500. A post at 900 gets min(1100, 1000) = 1000, so the burst is processed no
        // later than 1000 ms after it began.
        long due = Math.min(now + delay, firstPosted + maxDelay);
        // A due time that has already passed runs at once.
        future = executor.schedule(this::fire, Math.max(0, due - now), TimeUnit.MILLISECONDS);
    }

    /** Drops the event still waiting, if any. */
    public synchronized void reset() {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
        pending = null;
    }

    private void fire() {
        Object event;
        synchronized (this) {
            // A run that reset() cleared while it waited for the lock does nothing.
            if (future == null) {
                return;
            }
            event = pending;
            pending = null;
            future = null;
        }
        // The processor is called outside the lock, so posts made during processing start a new
        // burst instead of blocking.
        processor.process(event);
    }
}
