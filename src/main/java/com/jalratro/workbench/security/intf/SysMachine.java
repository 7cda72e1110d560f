package com.jalratro.workbench.security.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 * The client machines known to the system (SYS_MACHINE: MACH_ID, MACH_NAME, REMARKS); a client names its
 * machine in its settings (MACHINE_ID). get takes the MACH_ID.
 */
public interface SysMachine extends EntityReadable, EntityFlushable {
}
