/*
 * Material source codes; ID_STRING matches the group ProductMaterialFrame loads for source
 * descriptions.
 */
package com.jalratro.crosslink.material.document.types;

public interface MaterialSource {

    public final static String ID_STRING = "MTRL_SRC";

    public final static String BY_SELF   = "S";
    public final static String BY_VENDEE = "V";
}
