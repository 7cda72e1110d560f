/*
 * Progress codes and an identifier string for WSJ records: pending, confirmed, checked.
 */
package com.jalratro.crosslink.manufacture.job.types;

public interface WsjProgress {
    String ID_STRING = "WSJ_PROG";
    String PENDING = "PG";
    String CONFIRMED = "CN";
    String CHECKED = "CK";
}
