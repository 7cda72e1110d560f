package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: Stuffing
 * </p>
 */
public interface Stuffing {

    /** ID String: STUFFING*/
    public static final String ID_STRING = "STUFFING";

}
