/*
 * Declares the read side of the audit trail: one listing filtered by a condition, run in read
 * transaction mode.
 */
package com.jalratro.workbench.monitor.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * The audit trail (SYS_AUDIT): who did what (AUDIT_TYPE, e.g. a *_DELETE privilege id) to which object
 * (CONTENT: the arguments joined with ';') from which machine and when.
 */
public interface SysAudit {
    @TxMode(TxMode.READ)
    boolean list(Object condition, VariantHolder<Object> records, VariantHolder<String> message);
}
