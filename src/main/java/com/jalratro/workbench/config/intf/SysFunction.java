package com.jalratro.workbench.config.intf;

import com.jalratro.econnect.plant.EntityMonoReadable;

/**
 * Functions (SYS_FUNC: FUNC_ID, FUNC_NAME, MODULE the frame class, METHOD and PARM_STR passed to it,
 * PRIV_ID the privilege that opens it, PRIV_SELF_CHK 'T' when the frame checks it itself). get takes the FUNC_ID.
 */
public interface SysFunction extends EntityMonoReadable {
}
