package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: Market Grade
 * </p>
 */
public interface MarketGrade {

    /** Id String: MKT_GRD */
    public static final String ID_STRING = "MKT_GRD";

}
