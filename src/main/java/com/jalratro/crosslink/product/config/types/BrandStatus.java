/*
 * Holds the BRAND_STATUS identifier and its three single-letter codes for active, inactive and
 * deleted.
 */
package com.jalratro.crosslink.product.config.types;

public interface BrandStatus {

  public final static String ID_STRING = "BRAND_STATUS";

  public final static String ACTIVE = "A";

  public final static String INACTIVE = "I";

  public final static String DELETED = "D";
}
