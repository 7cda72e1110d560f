package com.jalratro.crosslink.product.document.types;

/**
 * <p>
 * Description: Product Status
 * </p>
 */
public interface ProductStatus {

    /** Id String: PROD_STATUS */
    public static final String ID_STRING = "PROD_STATUS";

    /** Active */
    public static final String ACTIVE = "A";

    /** Inactive */
    public static final String INACTIVE = "I";

    /** Deleted */
    public static final String DELETED = "D";
}
