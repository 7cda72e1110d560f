/*
 * Wraps the remote calls of one server connection. Every call goes through a Gateway object,
 * looked up by name in the server's RMI registry, together with this session's context and
 * service-link flag. The gateway is cached after the first lookup and replaced only when a call
 * finds the cached one unreachable.
 */
package com.jalratro.econnect.client;

import com.jalratro.econnect.rmi.Gateway;
import com.jalratro.econnect.session.Context;

import java.rmi.ConnectException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

/**
 * A session to an econnect server: the server's RMI registry (host and port) and the context
 * topics every call carries. A service-link session belongs to a task of the server or to an
 * agent of another server rather than to a desktop user.
 */
public class ClientSession {
    private final String host;
    private final int port;
    private final boolean serviceLink;
    private final Context context = new Context();
    private Gateway gateway;
    /** Name of the agent whose pool this session goes back to (set by Agency), or null. */
    String agent;

    public ClientSession(String host, int port, boolean serviceLink) {
        this.host = host;
        this.port = port;
        this.serviceLink = serviceLink;
    }

    public Context getContext() {
        return context;
    }

    public boolean isServiceLink() {
        return serviceLink;
    }

    /** Sends one call to the server's gateway (see RMIProxy); looks the gateway up again once when the server was restarted. */
    public Object[] call(String interfaceName, String methodName, Class<?>[] parameterTypes, Object[] args) throws RemoteException {
        try {
            return gateway(false).invoke(context, serviceLink, interfaceName, methodName, parameterTypes, args);
        } catch (ConnectException | NoSuchObjectException e) {
            return gateway(true).invoke(context, serviceLink, interfaceName, methodName, parameterTypes, args);
        }
    }

    /**
     * Synchronized so that concurrent calls share one lookup result; renew forces a new lookup
     * even when a gateway is cached.
     */
    private synchronized Gateway gateway(boolean renew) throws RemoteException {
        if (gateway == null || renew) {
            try {
                gateway = (Gateway) LocateRegistry.getRegistry(host, port).lookup(Gateway.NAME);
            } catch (NotBoundException e) {
                // A registry that lacks the gateway name is reported as no econnect server at
                // host:port.
                throw new RemoteException("No econnect server at " + host + ":" + port, e);
            }
        }
        return gateway;
    }
}
