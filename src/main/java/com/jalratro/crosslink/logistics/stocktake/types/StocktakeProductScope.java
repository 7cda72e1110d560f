/*
 * Single-letter product scope codes; brand and category can each apply alone, or together under
 * their own combined code X.
 */
package com.jalratro.crosslink.logistics.stocktake.types;

public interface StocktakeProductScope {
    public final String ID_STRING = "STT_PROD_SCP";
    public final String ALL = "A";
    public final String BY_BRAND = "B";
    public final String BY_PRODUCT_CATEGORY = "C";
    public final String BY_BRAND_AND_PRODUCT_CATEGORY = "X";
    public final String BY_PRODUCT_CLASS = "P";
}
