/*
 * Holds only a constant, which callers read statically as MarketSort.ID_STRING.
 */
package com.jalratro.crosslink.product.document.types;

public interface MarketSort {

    /** Id String: MKT_SORT*/
    public static final String ID_STRING = "MKT_SORT";

}
