/*
 * Gives client code plain interface objects whose calls travel through ClientSession.call. The
 * reply is a three-element array: index 0 is the result, 1 the holder values and 2 the failure,
 * and the stub unpacks it in that order.
 */
package com.jalratro.econnect.rmi;

import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Makes stubs of remote interfaces over a client session. A call on a stub sends the session's
 * context, the interface, the method, its parameter types and the arguments to the session's
 * server, writes the returned values back into the caller's VariantHolder arguments and returns
 * the result, or throws what the server's call threw.
 */
public class RMIProxy {
    private final ClientSession session;

    public RMIProxy(ClientSession session) {
        this.session = session;
    }

    public <T> T newStub(final Class<T> type) {
        // Object methods are answered locally, so stubs can sit in hash sets and be printed
        // without contacting the server.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> method.getDeclaringClass() == Object.class
                ? local(type, proxy, method, args) : call(type, method, args)));
    }

    private Object call(Class<?> type, Method method, Object[] args) throws Throwable {
        Object[] reply;
        try {
            reply = session.call(type.getName(), method.getName(), method.getParameterTypes(), args);
        } catch (java.rmi.RemoteException e) {
            // Transport failures become the framework's RemoteException, the checked type the
            // remote interfaces declare.
            throw new RemoteException("Server call " + type.getSimpleName() + "." + method.getName() + " failed: " + e.getMessage(), e);
        }
        Throwable failure = (Throwable) reply[2];
        if (failure != null) {
            // Unchecked failures need no declaration, so they are rethrown as they are.
            if (failure instanceof RuntimeException || failure instanceof Error) {
                throw failure;
            }
            // A checked failure is rethrown as it is only when the method declares it; any other
            // checked failure is wrapped, so the proxy never throws an undeclared checked
            // exception.
            for (Class<?> declared : method.getExceptionTypes()) {
                if (declared.isInstance(failure)) {
                    throw failure;
                }
            }
            throw new RemoteException(failure.getMessage(), failure);
        }
        Object[] values = (Object[]) reply[1];
        // Only holder arguments are written back, by position; values[i] for any other argument is
        // ignored.
        for (int i = 0; args != null && i < args.length; i++) {
            if (args[i] instanceof VariantHolder) {
                @SuppressWarnings("unchecked")
                VariantHolder<Object> holder = (VariantHolder<Object>) args[i];
                holder.value = values[i];
            }
        }
        return reply[0];
    }

    private static Object local(Class<?> type, Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                return "RMIProxy[" + type.getName() + "]";
        }
    }
}
