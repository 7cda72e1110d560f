/*
 * Defines barcode type codes under the identifier "BC_TYPE" and pairs each code with its digit
 * length from EAN in map.
 */
package com.jalratro.crosslink.product.barcode.types;

public interface BarcodeType {

    public static final String ID_STRING = "BC_TYPE";
    public static final String EAN = "EAN";
    public static final String EAN8 = "EN8";

    /**
     * Each row is {type code, Integer length}; for example, the EN8 row holds 8.
     */
    public static final Object[][] map = new Object[][] {
                                         { EAN, Integer.valueOf(com.jalratro.crosslink.product.barcode.types.EAN.LENGTH) },
                                         { EAN8, Integer.valueOf(com.jalratro.crosslink.product.barcode.types.EAN.EAN8_LENGTH) }
    };

}
