package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: Edition
 * </p>
 */
public interface Edition {

    /** Id String: EDITION*/
    public static final String ID_STRING = "EDITION";

}
