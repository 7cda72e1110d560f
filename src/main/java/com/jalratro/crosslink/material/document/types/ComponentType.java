/*
 * Single-letter codes for BOM component kinds, namely semi-finished item, material or sub-BOM.
 */
package com.jalratro.crosslink.material.document.types;

public interface ComponentType {

    public final static String ID_STRING = "COMP_TYPE";

    public final static String SEMI_FINISHED = "S";
    public final static String MATERIAL      = "M";
    public final static String SUB_BOM       = "B";
}
