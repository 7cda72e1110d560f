/*
 * Declares the single exported RMI entry; every remote-interface call travels through invoke as an
 * interface name, a method name and parameter types, instead of through an exported object of its
 * own.
 */
package com.jalratro.econnect.rmi;

import com.jalratro.econnect.session.Context;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The one remote object a server exports, bound under NAME in its RMI registry. invoke runs a
 * method of a remote interface on its waiter for a caller with the given context, and answers
 * {result, the value of each argument (for the VariantHolder ones), the failure or null}.
 */
public interface Gateway extends Remote {
    /**
     * The registry name that server and clients must agree on.
     */
    String NAME = "econnect";

    Object[] invoke(Context context, boolean serviceLink, String interfaceName, String methodName,
                    Class<?>[] parameterTypes, Object[] args) throws RemoteException;
}
