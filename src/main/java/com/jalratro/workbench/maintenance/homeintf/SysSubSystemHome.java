/*
 * Server-side home of SysSubSystem, adding no methods to it.
 */
package com.jalratro.workbench.maintenance.homeintf;

import com.jalratro.workbench.maintenance.intf.SysSubSystem;

public interface SysSubSystemHome extends SysSubSystem {
}
