/*
 * Holds only a constant, read statically as ProductDetailProperty2.ID_STRING by callers.
 */
package com.jalratro.crosslink.product.document.types;

public interface ProductDetailProperty2 {

    /** Id String: PD_DTL_PROP_2*/
    public static final String ID_STRING = "PD_DTL_PROP_2";

}
