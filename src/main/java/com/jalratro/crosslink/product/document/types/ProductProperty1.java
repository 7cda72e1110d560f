package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: Product Property 1
 * </p>
 */
public interface ProductProperty1 {

    /** Id String: PROD_PROP_1*/
    public static final String ID_STRING = "PROD_PROP_1";

}
