package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: Product Label Style
 * </p>
 */
public interface ProductLabelStyle {

    /** Id String: PROD_LBL_STYLE*/
    public static final String ID_STRING = "PROD_LBL_STYLE";

}
