/*
 * Holds the identifier "BC_FIELD" and three short code values for barcode fields.
 */
package com.jalratro.crosslink.product.barcode.types;

public interface BarcodeField {

    public static final String ID_STRING = "BC_FIELD";
    public static final String INTERNATIONAL = "IT";
    public static final String INNER = "IN";
    public static final String LABEL = "LB";
}
