/*
 * Single-letter quantity-base codes; ID_STRING matches the code group ProductMaterialFrame loads
 * for its quantity-base pick list.
 */
package com.jalratro.crosslink.material.document.types;

public interface BOMQuantityBase {

    public final static String ID_STRING = "BOM_QTY_BASE";

    public final static String SINGLE        = "S";
    public final static String SHARE         = "H";
    public final static String STANDARD_BOX  = "T";
    public final static String BXI_BOX       = "B";
}
