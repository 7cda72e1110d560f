/*
 * Built by Service for each remote call and for the start-up health check, then handed to
 * TxUnit.execute. The owner, context and service-link flag are fixed at construction, while env is
 * a map that changes under the session's lock.
 */
package com.jalratro.econnect.session;

import com.jalratro.econnect.server.Service;

import java.util.HashMap;

/**
 * The server's session of one running call: the caller's context topics, the Service that runs
 * the call, whether the caller is a service link (a task of this server or an agent of another
 * econnect server) and the env values the call's waiters register for one another.
 */
public class ServerSession {
    private final Service owner;
    private final Context context;
    private final boolean serviceLink;
    private final HashMap<String, Object> env = new HashMap<String, Object>();

    public ServerSession(Service owner, Context context, boolean serviceLink) {
        this.owner = owner;
        // A null context is replaced by an empty one, so getContext never returns null.
        this.context = context == null ? new Context() : context;
        this.serviceLink = serviceLink;
    }

    public Context getContext() {
        return context;
    }

    public Service getOwner() {
        return owner;
    }

    public boolean isServiceLink() {
        return serviceLink;
    }

    public synchronized Object getEnv(String name) {
        return env.get(name);
    }

    public synchronized void registerEnv(String name, Object value) {
        // Unlike Context.registerTopic, a null value here is stored, not removed; only
        // deregisterEnv removes a name.
        env.put(name, value);
    }

    public synchronized void deregisterEnv(String name) {
        env.remove(name);
    }
}
