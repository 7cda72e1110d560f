package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: Product Style
 * </p>
 */
public interface ProductStyle {

    /** Id String: PROD_STYLE*/
    public static final String ID_STRING = "PROD_STYLE";

}
