/*
 * Gives the code-set identifier plus three adjustment type codes, each a three-letter string.
 */
package com.jalratro.crosslink.logistics.stocktake.types;

public interface SadType {
    public final String ID_STRING = "SAD_TYPE";
    public final String OVER = "ORC";
    public final String DISCARD = "DSC";
    public final String OTHER = "OTH";
}
