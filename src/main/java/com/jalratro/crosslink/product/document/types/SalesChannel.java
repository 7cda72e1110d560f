package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: Sales Channel
 * </p>
 */
public interface SalesChannel {

    /** Id String: SALES_CHNL */
    public static final String ID_STRING = "SALES_CHNL";

}
