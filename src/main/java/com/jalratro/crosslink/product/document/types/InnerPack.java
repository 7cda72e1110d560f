package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: Inner Pack
 * </p>
 */
public interface InnerPack {

    /** ID String: INNER_PCK */
    public static final String ID_STRING = "INNER_PCK";

}
