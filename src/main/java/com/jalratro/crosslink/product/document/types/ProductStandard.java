package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: Product Standard
 * </p>
 */
public interface ProductStandard {

    /** Id String: PROD_STD */
    public static final String ID_STRING = "PROD_STD";

}
