package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: Sales Mode
 * </p>
 */
public interface SalesMode {

    /** ID String: SALES_MODE */
    public static final String ID_STRING = "SALES_MODE";

    /** Strings: Purchase then sell */
    public static final String PURCHASE_THEN_SELL = "PS";

    /** Strings: Sell on commission */
    public static final String SELL_ON_COMMISSION = "SM";
}
