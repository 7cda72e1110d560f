package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: Price Level
 * </p>
 */
public interface PriceLevel {

    /** Id String: PRC_LVL */
    public static final String ID_STRING = "PRC_LVL";

}
