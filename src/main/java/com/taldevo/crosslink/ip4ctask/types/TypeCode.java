/*
 * Holds the string codes that identify each kind of scheduled task, as constants on an interface
 * so they are implicitly public, static and final.
 */
package com.taldevo.crosslink.ip4ctask.types;

/**
 * All values are distinct and often differ from the constant names, for example
 * TALDEVO_RLB_SEND_TO_CRM holds TALDEVO_RLB_SEND1, so any stored or compared code has to match the
 * value, not the name.
 */
public interface TypeCode {

    //定时任务类型代码
    //新增客户送CRM
    String TALDEVO_CUST_ADD_SEND_TO_CRM = "TALDEVO_CUST_ADD";

    //客户自动生成
    String TALDEVO_CUST_GENERATE = "TALDEVO_CUST_GEN";

    //数据库通道数据检查
    String TALDEVO_DB_LISTEN = "TALDEVO_DB_LISTEN";

    //员工主数据生成
    String TALDEVO_EMPLOYEE_GENERATE = "TALDEVO_EMPL_GEN";

    //零售宝数据生成
    String TALDEVO_RLB_GENERATE = "TALDEVO_RLB_GEN";

    //商品主数据生成
    String TALDEVO_PROD_GENERATE = "TALDEVO_PROD_GEN";

    //专卖店清单生成
    String TALDEVO_SLC_GENERATE = "TALDEVO_SLC_GEN";

    //专卖店任务生成
    String TALDEVO_SLO_GENERATE = "TALDEVO_SLO_GEN";

    //促销活动管理--零售宝返利
    String TALDEVO_SRC_GRN_GENERATE = "TALDEVO_SRC_GRN_GEN";

    //公作工单隷属关系表
    String TALDEVO_BPB_GENERATE = "TALDEVO_BPB_GEN";

    //公作产品隷属关系表
    String TALDEVO_SPN_GENERATE = "TALDEVO_SPN_GEN";

    //公作车辆表
    String TALDEVO_CAV_GENERATE = "TALDEVO_CAV_GEN";

    //公作工单送CRM
    String TALDEVO_PEB_SEND_TO_CRM = "TALDEVO_PEB";

    //公作领料退料单送SAP
    String TALDEVO_ADJS_SEND_TO_SAP = "TALDEVO_ADJS_SEND";

    //零售宝数据送SAP
    String TALDEVO_RLB_SEND_TO_SAP = "TALDEVO_RLB_SEND";

    //直送订单送SAP
    String TALDEVO_STB_SEND_TO_SAP = "TALDEVO_STB_SEND";

    //专卖店清单送SAP
    String TALDEVO_SLC_SEND_TO_SAP = "TALDEVO_SLC_SEND";

    //零售宝数据送CRM
    String TALDEVO_RLB_SEND_TO_CRM = "TALDEVO_RLB_SEND1";

    //零售宝数据送MTM
    String TALDEVO_RLB_SEND_TO_MTM = "TALDEVO_RLB_SEND2";

    //SSP数据送SAP
    String TALDEVO_SSP_SEND_TO_SAP = "TALDEVO_SSP_SEND";

    //专卖店清单检查
    String TALDEVO_SLC_CHECK = "TALDEVO_SLC_CHECK";

    //促销活动管理--零售宝返利--检查
    String TALDEVO_SRC_CHECK = "TALDEVO_SRC_CHECK";
}
