package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: Out Material
 * </p>
 */
public interface OutMaterial {

    /** Id String: OUT_MTRL */
    public static final String ID_STRING = "OUT_MTRL";

}
