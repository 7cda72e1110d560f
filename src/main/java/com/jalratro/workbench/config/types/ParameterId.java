package com.jalratro.workbench.config.types;

/**
 * Ids of the system parameters the workbench itself reads (SYS_PARAMETER.PARM_ID).
 */
public interface ParameterId {
    /** Menu id of the tools menu the retail counter shows. */
    String COUNTER_TOOLS_MENU_ID = "COUNTER_TOOLS_MENU_ID";

    /** 'T' when the server runs as an offline subsystem. */
    String OFFLINE = "OFFLINE";
}
