package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: IN Material
 * </p>
 */
public interface InMaterial {

    /** Id String: IN_MTRL*/
    public static final String ID_STRING = "IN_MTRL";

}
