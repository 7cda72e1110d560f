/*
 * Holds only the code-set identifier; no code values are declared here.
 */
package com.jalratro.crosslink.logistics.stocktake.types;

public interface PadType {
    public final String ID_STRING = "PAD_TYPE";
}
