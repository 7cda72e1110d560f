package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: Product Line
 * </p>
 */
public interface ProductLine {

    /** Id String: PROD_LINE*/
    public static final String ID_STRING = "PROD_LINE";

}
