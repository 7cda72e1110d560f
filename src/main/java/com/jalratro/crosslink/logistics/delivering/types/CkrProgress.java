/*
 * Progress codes for one document kind, named by ID_STRING.
 */
package com.jalratro.crosslink.logistics.delivering.types;

public interface CkrProgress {
    String ID_STRING = "CKR_PROG";

    String PENDING = "PG";

    String CONFIRMED = "CN";

    String EXECUTED = "EX";
}
