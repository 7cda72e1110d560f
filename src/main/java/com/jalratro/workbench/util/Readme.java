package com.jalratro.workbench.util;

/**
 * Product facts shown in about boxes. They come from the client's system properties
 * (workbench.product.manufacturer, workbench.product.website) so a deployment can name itself.
 */
public class Readme {
  public static final String PRODUCT_MANUFACTURER = System.getProperty("workbench.product.manufacturer", "");
  public static final String PRODUCT_WEBSITE = System.getProperty("workbench.product.website", "");
}
