/*
 * Single-letter area scope codes for a stocktake: all, by zone or by location.
 */
package com.jalratro.crosslink.logistics.stocktake.types;

public interface StocktakeAreaScope {
    public final String ID_STRING = "STT_AREA_SCP";
    public final String ALL = "A";
    public final String BY_ZONE = "Z";
    public final String BY_LOCATION = "L";
}
