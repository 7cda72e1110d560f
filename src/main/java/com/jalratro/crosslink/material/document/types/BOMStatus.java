/*
 * Single-letter codes for active, inactive and deleted BOMs, grouped under ID_STRING.
 */
package com.jalratro.crosslink.material.document.types;

public interface BOMStatus {

    public final static String ID_STRING = "BOM_STATUS";

    public final static String ACTIVE   = "A";
    public final static String INACTIVE = "I";
    public final static String DELETED  = "D";
}
