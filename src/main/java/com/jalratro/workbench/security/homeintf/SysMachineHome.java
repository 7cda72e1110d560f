/*
 * Server-side view of SysMachine; it adds no methods of its own.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.workbench.security.intf.SysMachine;

public interface SysMachineHome extends SysMachine {
}
