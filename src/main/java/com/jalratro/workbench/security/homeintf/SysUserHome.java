/*
 * Server-side contract for users. It adds to SysUser's reads the two committing operations that
 * create a user from delta record sets and remove a user together with its tied rows.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.security.intf.SysUser;

public interface SysUserHome extends SysUser {
    /** Adds the user rows of value (DeltaRecordSet or DeltaRecordSet[]; [0] = SYS_USER) under key. */
    @TxMode(TxMode.COMMIT)
    boolean add(Object key, Object value, VariantHolder<Object> newKey, VariantHolder<Object> newValue,
            VariantHolder<String> message);

    /** Removes the user with its privileges and roles under that owner. */
    @TxMode(TxMode.COMMIT)
    boolean remove(Object key, VariantHolder<String> message);
}
