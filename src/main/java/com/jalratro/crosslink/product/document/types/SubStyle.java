package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: Sub Style
 * </p>
 */
public interface SubStyle {

    /** Id String: SUB_STYLE*/
    public static final String ID_STRING = "SUB_STYLE";

}
