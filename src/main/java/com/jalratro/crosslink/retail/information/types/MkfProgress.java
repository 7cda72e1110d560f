/*
 * Holds the identification string for MkfProgress and its three progress codes: pending, confirmed
 * and submitted.
 */
package com.jalratro.crosslink.retail.information.types;

public interface MkfProgress {
    
    /**
     * Idenification String for {@link MkfProgress}.
     * 
     */
    public static final String ID_STRING = "MKF_PROG";
    
    /**
     * Values for {@link MkfProgress}.
     * 
     */
    public static final String PENDING = "PG";
    
    public static final String CONFIRMED = "CN";
    
    public static final String SUBMITTED = "SM";

}
