/*
 * Length constants for EAN-13 and EAN-8 codes and an inner-code prefix.
 */
package com.jalratro.crosslink.product.barcode.types;

public interface EAN {

    public static final int LENGTH = 13;
    public static final int EAN8_LENGTH = 8;

    public static final String INNER_PREFIX = "2";

}
