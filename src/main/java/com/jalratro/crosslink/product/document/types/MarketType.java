/*
 * Holds only a constant, which callers read statically as MarketType.ID_STRING.
 */
package com.jalratro.crosslink.product.document.types;

public interface MarketType {

    /** Id String: MKT_TYPE */
    public static final String ID_STRING = "MKT_TYPE";

}
