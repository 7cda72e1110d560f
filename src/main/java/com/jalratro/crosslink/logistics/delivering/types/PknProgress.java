/*
 * Progress codes named by ID_STRING, with the same values as CkrProgress.
 */
package com.jalratro.crosslink.logistics.delivering.types;

public interface PknProgress {
    String ID_STRING = "PKN_PROG";

    String PENDING = "PG";

    String CONFIRMED = "CN";

    String EXECUTED = "EX";
}
