/*
 * Holds a single identifier string for the appendix item type.
 */
package com.jalratro.crosslink.manufacture.costing.types;

public interface ManufCostingAppendixItem {

    public final static String ID_STRING = "MCA_ITEM" ;
}
