/*
 * Remote contract for privilege checks and for limiting a privilege to units. The client reaches
 * it through RMIProxy stubs, and SysUserPaWaiter implements it on the server. Reads run in READ
 * transactions. setUnits runs in a COMMIT transaction, so its deletes and inserts land together.
 */
package com.jalratro.workbench.security.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Privilege checks of a user. user is Object[]{USER_ID, OWNER_ID}, or null for the calling session's
 * user. A privilege is held for every unit (unlimited) or for listed units; unitId UNKNOWN_ID or null
 * asks whether it is held at all.
 */
public interface SysUserPa {
    /**
     * True when the user holds privId for unitId; a refusal puts the denial text in message. In
     * the server code a null or empty privId passes before any lookup.
     */
    @TxMode(TxMode.READ)
    boolean validate(Object user, String privId, BigDecimal unitId, VariantHolder<String> message)
            throws RemoteException;

    /** Gives whether privId is unlimited and otherwise the units it is held for; false when not held. */
    @TxMode(TxMode.READ)
    boolean examine(Object user, String privId, VariantHolder<Boolean> unlimited,
            VariantHolder<BigDecimal[]> unitIds, VariantHolder<String> message) throws RemoteException;

    /** The earliest document date the user may see (null: no limit). */
    @TxMode(TxMode.READ)
    boolean getStartingDate(Object user, VariantHolder<Date> date, VariantHolder<String> message)
            throws RemoteException;

    /** Limits the user's privilege to the units (needs SYS_USER_PA_MODIFY); none = the privilege is withdrawn. */
    @TxMode(TxMode.COMMIT)
    boolean setUnits(Object user, String privId, BigDecimal[] unitIds, VariantHolder<String> message)
            throws RemoteException;

    /** The privileges the user holds (PRIV_ID, UNLIMITED), filtered by condition ("bound"/"filter" on PRIV_ID). */
    @TxMode(TxMode.READ)
    boolean listSummary(Object user, Object condition, VariantHolder<Object> records,
            VariantHolder<String> message) throws RemoteException;
}
