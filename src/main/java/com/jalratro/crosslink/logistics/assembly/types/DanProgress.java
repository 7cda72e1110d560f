/*
 * Holds the same four progress codes as assembly execution, PG, CN, CK and EX, but registered
 * under the DAN_PROG key.
 */
package com.jalratro.crosslink.logistics.assembly.types;

/**
 * 拆分执行的进度。
 * 
 */
public interface DanProgress {
    final String ID_STRING = "DAN_PROG";

    /**
     * 待拆。
     */
    final String PENDING = "PG";
    /**
     * 已拆。
     */
    final String CONFIRMED = "CN";
    /**
     * 已检。
     */
    final String CHECKED = "CK";
    /**
     * 执行完成。
     */
    final String DELIVERED = "EX";
}
