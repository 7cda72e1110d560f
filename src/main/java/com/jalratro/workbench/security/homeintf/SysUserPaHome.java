/*
 * Server-side contract for privileges. It adds to SysUserPa's checks the reads and saves of a
 * user's privilege and role rows, and a passkey switch.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.security.intf.SysUserPa;

/**
 * Server view of the privileges: the user's privilege and role rows, their reallocation, and the
 * passkey a waiter grants itself to act beyond the caller's privileges for the rest of the call.
 */
public interface SysUserPaHome extends SysUserPa {
    /**
     * Loads the resolved user's SYS_USER_PRIV rows into records.
     */
    @TxMode(TxMode.READ)
    boolean getPrivileges(Object user, VariantHolder<Object> records, VariantHolder<String> message);

    @TxMode(TxMode.READ)
    boolean getRoles(Object user, VariantHolder<Object> records, VariantHolder<String> message);

    /** Saves role (SYS_USER_ROLE) and privilege (SYS_USER_PRIV) changes as the given user's rows. */
    @TxMode(TxMode.COMMIT)
    boolean allocate(Object user, Object roles, Object privileges, VariantHolder<String> message);

    /**
     * Lets the current session pass every check made with a null user until revokePasskey, so each
     * grant is paired with a revoke.
     */
    void grantPasskey();

    boolean hasPasskey();

    void revokePasskey();
}
