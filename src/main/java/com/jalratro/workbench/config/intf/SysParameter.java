/*
 * Declares the parameter service. It offers single or batched value reads, either global or
 * resolved for an owner unit, plus listing and saving of the global rows.
 */
package com.jalratro.workbench.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * System parameters (SYS_PARAMETER), optionally overridden per owner unit (SYS_PARAMETER_DTL). A value
 * is never null: an unset parameter reads as "". list gives the global rows (PARM_ID, PARM_VALUE,
 * DESCRIPTION); flush saves their changed values (a DeltaRecordSet of SYS_PARAMETER).
 */
public interface SysParameter extends EntityListable, EntityFlushable {
    /**
     * Returns the global value alone; owner overrides are ignored.
     */
    @TxMode(TxMode.READ)
    String getValue(String parmId) throws RemoteException;

    /** The value for the environment: env's OWNER_ID (else the session's owner) may override it. */
    @TxMode(TxMode.READ)
    String getValueByEnv(String parmId, Map env) throws RemoteException;

    /**
     * Returns the global values of several ids in a map keyed by id.
     */
    @TxMode(TxMode.READ)
    HashMap getKeysMap(String[] parmIds) throws RemoteException;

    /**
     * Works as getKeysMap does, but reads each value the way getValueByEnv does.
     */
    @TxMode(TxMode.READ)
    HashMap getKeysMapByEnv(String[] parmIds, Map env) throws RemoteException;
}
