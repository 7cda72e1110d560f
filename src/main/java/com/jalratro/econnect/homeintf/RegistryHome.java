/*
 * Declares the single entry point that turns a call's credentials into a session identity; its
 * outputs travel back through VariantHolder arguments, which the client stubs fill from the
 * server's reply.
 */
package com.jalratro.econnect.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

/**
 * Binds a user to the running call: logs in with the "domain", "user" and "password" of params
 * and registers the login's context topics (and DOMAIN_ID) in the call's session, so the rest of
 * the call runs as that user. receipt gets the context map.
 */
public interface RegistryHome {
    boolean bindUser(HashMap<String, Object> params, VariantHolder<Object> receipt, VariantHolder<String> message)
        throws RemoteException;
}
