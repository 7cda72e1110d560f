/*
 * Holds the identification string constant for MarketInfoType.
 */
package com.jalratro.crosslink.retail.information.types;

public interface MarketInfoType {
    
    /**
     * Idenification String for {@link MarketInfoType}.
     * 
     */
    public static final String ID_STRING = "MI_TYPE";

}
