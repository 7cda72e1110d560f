/*
 * Holds interface codes, each value equal to its constant name. Three have no prefix (PRODUCT,
 * SHOP, CUSTOMER), nine start with SW_ and five start with CP_.
 */
package com.jalratro.crosslink.victor.interfacemonitor.types;

public interface ExtIntfCode {

    public static final String ID_STRING = "EXT_INTF_CODE";

    public static final String PRODUCT = "PRODUCT";// 产品

    public static final String SHOP = "SHOP";// 门店

    public static final String CUSTOMER = "CUSTOMER";// 客户

    public static final String SW_GDN = "SW_GDN";// 出库单

    public static final String SW_GRN = "SW_GRN";// 入库单

    public static final String SW_IBC = "SW_IBC";// 盘点

    public static final String SW_SAN = "SW_SAN";

    /**
     * SW_STK is a prefix of SW_STK_TX, and SW_DA is a prefix of SW_DA_TX, so a lookup by prefix
     * would match more than one code; compare whole strings.
     */
    public static final String SW_STK = "SW_STK";

    public static final String SW_STK_TX = "SW_STK_TX";// 库存周转

    public static final String SW_PA_TX = "SW_PA_TX";

    public static final String SW_DA_TX = "SW_DA_TX";

    public static final String SW_DA = "SW_DA";

    public static final String CP_TPN = "CP_TPN";// 调拨

    public static final String CP_BPB = "CP_BPB";// 采购计划

    public static final String CP_RLB = "CP_RLB";// 订单

    public static final String CP_DOC_DELIV = "CP_DOC_DELIV";// 签收单

    public static final String CP_TK_TX = "CP_TK_TX";//整车周转报损录入
}
