package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: UOM
 * </p>
 */
public interface UOM {

    /** Id String: UOM */
    public static final String ID_STRING = "UOM";

}
