/*
 * Adds document-type codes to the shared crosslink DocType; every code's value equals its constant
 * name, and ID_STRING holds EXT_DOC_TYPE.
 */
package com.jalratro.crosslink.victor.interfacemonitor.types;

public interface DocType extends
        com.jalratro.crosslink.types.DocType {

    public static final String ID_STRING = "EXT_DOC_TYPE";

    public static final String PSC = "PSC";

    public static final String RTC = "RTC";

    public static final String IBC = "IBC";

    public static final String IRC = "IRC";

    public static final String PAT = "PAT";

    public static final String DAT = "DAT";
    
    /**
     * DA is a prefix of DAT, so compare whole values and never prefixes.
     */
    public static final String DA = "DA";

}
