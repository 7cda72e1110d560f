/*
 * Base of the server's scheduled jobs: Service.runTask creates one by reflection for every run,
 * calls bind with the owner and the task's parameters, then run.
 */
package com.jalratro.econnect.server;

import com.jalratro.econnect.client.ClientSession;

import java.util.Properties;

/**
 * A scheduled job of the server (task.NAME.class in the settings). Each run gets a new instance
 * with its parameters (task.NAME.param.KEY=value) and a service-link session to its own server,
 * through which it calls waiters with RMIProxy like any client.
 */
public abstract class Task implements Runnable {
    private Service owner;
    /**
     * Starts empty so getParameters is never null, even before bind.
     */
    private Properties parameters = new Properties();
    private ClientSession session;

    void bind(Service owner, Properties parameters) {
        this.owner = owner;
        this.parameters = parameters;
    }

    public Service getOwner() {
        return owner;
    }

    public Properties getParameters() {
        return parameters;
    }

    public ClientSession getSession() {
        // Opened on the first call and reused for the rest of this run; it needs bind first, since
        // owner is null before.
        if (session == null) {
            session = new ClientSession("localhost", owner.getPort(), true);
        }
        return session;
    }

    public abstract void run();
}
