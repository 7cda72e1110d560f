/*
 * Holds only a constant, read statically as ProductDetailProperty1.ID_STRING by callers.
 */
package com.jalratro.crosslink.product.document.types;

public interface ProductDetailProperty1 {

    /** Id String: PD_DTL_PROP_1*/
    public static final String ID_STRING = "PD_DTL_PROP_1";

}
