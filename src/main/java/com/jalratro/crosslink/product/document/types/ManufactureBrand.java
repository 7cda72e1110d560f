package com.jalratro.crosslink.product.document.types;

/**
 * Description: ManufactureBrand
 */
public interface ManufactureBrand {

    /** Id String: MFR_BRAND_ID */
    public static final String ID_STRING = "MFR_BRAND_ID";

}
