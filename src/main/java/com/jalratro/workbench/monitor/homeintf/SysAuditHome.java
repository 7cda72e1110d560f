/*
 * Extends the read side of SysAudit with writing one audit record, made from one argument or an
 * argument array.
 */
package com.jalratro.workbench.monitor.homeintf;

import com.jalratro.workbench.monitor.intf.SysAudit;

public interface SysAuditHome extends SysAudit {
    /** Records auditType done now by the session's user; args is one value or an Object[]. */
    void audit(Object user, String auditType, Object args) throws Exception;
}
