package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: Main Style
 * </p>
 */
public interface MainStyle {

    /** Id String: MAIN_STYLE*/
    public static final String ID_STRING = "MAIN_STYLE";

}
