/*
 * Progress codes and an identifier string for WST records: pending, confirmed, checked.
 */
package com.jalratro.crosslink.manufacture.job.types;

public interface WstProgress {
    String ID_STRING = "WST_PROG";
    String PENDING = "PG";
    String CONFIRMED = "CN";
    String CHECKED = "CK";
}
