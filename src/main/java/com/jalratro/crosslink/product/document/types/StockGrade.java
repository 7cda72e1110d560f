package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: Stock Grade
 * </p>
 */
public interface StockGrade {

    /** ID String: STK_GRD*/
    public static final String ID_STRING = "STK_GRD";

}
