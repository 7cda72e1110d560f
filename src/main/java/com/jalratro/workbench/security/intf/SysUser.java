/*
 * Remote contract for user login and user lookups, reached from the client through an RMI proxy.
 * Every method reports success as a boolean, fills the holder it is given, and puts failure text
 * in message.
 */
package com.jalratro.workbench.security.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Users: a personnel (SYS_PRSNL) who may log in under an owner unit (SYS_USER). Keys are
 * Object[]{USER_ID, OWNER_ID}.
 */
public interface SysUser {
    /**
     * Checks code and password; on success context.value is a HashMap with USER_ID, USER_CODE,
     * USER_NAME, USER_NUMBER, OWNER_ID, OWNER_CODE and OWNER_NAME.
     */
    @TxMode(TxMode.READ)
    boolean login(String userCode, String password, VariantHolder<Object> context,
            VariantHolder<String> message) throws RemoteException;

    /**
     * Checks password against the user with the given key.
     */
    @TxMode(TxMode.READ)
    boolean validatePassword(Object key, String password, VariantHolder<String> message)
            throws RemoteException;

    @TxMode(TxMode.READ)
    boolean get(Object key, VariantHolder<Object> records, VariantHolder<String> message)
            throws RemoteException;

    /**
     * Lists the users matching condition into records.
     */
    @TxMode(TxMode.READ)
    boolean list(Object condition, VariantHolder<Object> records, VariantHolder<String> message)
            throws RemoteException;
}
