/*
 * Fixed OBJ_TYPE values the workbench passes when it registers changes of users, units and
 * parameters.
 */
package com.jalratro.workbench.exchange.types;

/**
 * Object types of the download control (SYS_DCT.OBJ_TYPE) the workbench itself registers.
 */
public interface ObjectType {
    String SYS_USER = "SYS_USER";

    String SYS_UNIT = "SYS_UNIT";

    String SYS_PARAMETER = "SYS_PARAMETER";
}
