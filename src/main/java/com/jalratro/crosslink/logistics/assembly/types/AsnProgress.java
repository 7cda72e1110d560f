/*
 * Holds the two-letter progress codes PG, CN, CK and EX for assembly execution, registered under
 * the ASN_PROG key.
 */
package com.jalratro.crosslink.logistics.assembly.types;

/**
 * 装配执行的进度。
 * 
 */
public interface AsnProgress {
    final String ID_STRING = "ASN_PROG";

    /**
     * 待装。
     */
    final String PENDING = "PG";
    /**
     * 已装。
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
