/*
 * Progress codes for sales pricing notes; the clone waiter acts on CN, CK and EX.
 */
package com.jalratro.crosslink.pricing.sales.types;

public interface SpnProgress {

    public static final String ID_STRING = "SPN_PROG";

    public static final String PENDING = "PG";

    public static final String CONFIRMED = "CN";

    public static final String CHECKED = "CK";

    public static final String EXECUTED = "EX";

}
