/*
 * String constants for one status code set: its identifier plus one-letter active, inactive and
 * deleted values.
 */
package com.jalratro.crosslink.purchase.document.types;

public interface VenderStatus {
    public final static String ID_STRING = "VDR_STATUS";

    public final static String ACTIVE = "A";
    public final static String INACTIVE = "I";
    public final static String DELETED = "D";

}
