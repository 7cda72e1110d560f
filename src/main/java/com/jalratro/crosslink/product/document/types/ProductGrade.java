package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: Product Grade
 * </p>
 */
public interface ProductGrade {

    /** Id String: PROD_GRD */
    public static final String ID_STRING = "PROD_GRD";

}
