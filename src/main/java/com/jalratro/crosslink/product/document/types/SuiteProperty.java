package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: Suite Property
 * </p>
 */
public interface SuiteProperty {

    /** ID String: SUITE_PROP */
    public static final String ID_STRING = "SUITE_PROP";

    /** Strings: Single */
    public static final String SINGLE = "SG";

    /** Strings: Whole set */
    public static final String WHOLE = "WH";

    /** Strings: Part set */
    public static final String PART = "PT";
    
}
