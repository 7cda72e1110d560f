/*
 * Holds system ids whose values equal their names, except CENTER_PLATFORM, whose value is the
 * short code CP.
 */
package com.jalratro.crosslink.victor.interfacemonitor.types;

public interface ExtSysId {

    public static final String ID_STRING = "EXT_SYS_ID";

    public static final String SW = "SW";

    public static final String SAP = "SAP";

    public static final String DRP = "DRP";

    public static final String CENTER_PLATFORM = "CP";

}
