package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: Product Property 2
 * </p>
 */
public interface ProductProperty2 {

    /** Id String: PROD_PROP_2*/
    public static final String ID_STRING = "PROD_PROP_2";

}
