/*
 * Holds six system-pair codes whose values equal their field names. They form three pairs, such as
 * CP_DRP and DRP_CP, where the two parts swap around the underscore.
 */
package com.jalratro.crosslink.victor.interfacemonitor.types;

public class ExtInterfaceDict {

    public static final String ID_STRING = "EXT_INTF_DICT";

    public static String CP_DRP = "CP_DRP";// 从外部系统过来的数据

    public static String DRP_CP = "DRP_CP";// 发送到外部系统

    public static String SAP_DRP = "SAP_DRP";

    public static String DRP_SAP = "DRP_SAP";

    public static String SW_DRP = "SW_DRP";

    public static String DRP_SW = "DRP_SW";

}
