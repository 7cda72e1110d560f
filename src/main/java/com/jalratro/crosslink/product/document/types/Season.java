/*
 * Holds only a constant, which callers read statically as Season.ID_STRING.
 */
package com.jalratro.crosslink.product.document.types;

public interface Season {

    /** Id String: SEASON*/
    public static final String ID_STRING = "SEASON";

}
