/*
 * Adds parameter ids to the shared crosslink ParameterId interface. Every constant is a String
 * whose value equals its own name, so a key can be written either as the constant or as the
 * literal text. They cover unit, warehouse and customer mapping codes, on-or-off logging switches,
 * and day-window and row-limit settings for synchronisation.
 */
package com.jalratro.crosslink.victor.interfacemonitor.types;

/**
 * EXT_AUTO_EXECUTE_PROCESS_ID and EXT_AUTO_EXE_PROCESS_ID share one doc comment but are separate
 * keys with separate values, so pick by exact name. EXT_IS_REGISTER_SEND_LOG and
 * EXT_IS_REGISTER_EXTSYS_SEND_LOG likewise differ only by EXTSYS. The five day-window ids all end
 * in _SYN_DAYS, for STK_TX, PA_TX, DA_TX, DA and CUSTOMER, while EXT_SYN_PRODUCT_MAX_ROWS puts SYN
 * before the subject instead.
 */
public interface ParameterId extends
	com.jalratro.crosslink.types.ParameterId {
    /**
     * 建立SW内部单位和外部编号对应关系
     */
    public static final String EXT_HQ_CODE = "EXT_HQ_CODE";

    /**
     * 建立SW内部虚拟门店对应关系
     */
    public static final String EXT_HQ_UNIT_HIER_ID = "EXT_HQ_UNIT_HIER_ID";

    /**
     * 建立SW内部虚拟仓库对应关系
     */
    public static final String EXT_HQ_VIRTUAL_WAREH_CODE = "EXT_HQ_VIRTUAL_WAREH_CODE";

    /**
     * 是否与SAP互联
     */
    public static final String EXT_IS_COMMUNICATE_SAP = "EXT_IS_COMMUNICATE_SAP";

    /**
     * DRP同步产品时，最大限笔数
     */
    public static final String EXT_SYN_PRODUCT_MAX_ROWS = "EXT_SYN_PRODUCT_MAX_ROWS";
    /**
     * 向SAP推送时登记日志，用于对账
     */
    public static final String EXT_REGISTER_SAP_SEND_LOG = "EXT_REGISTER_SAP_SEND_LOG";

    /**
     * 虚拟客户编码
     */
    public static final String EXT_VIRTUAL_VENDEE_CODE = "EXT_VIRTUAL_VENDEE_CODE";

    /**
     * 生成向WMS出库单的时候，如果仓库ID逆向操作就错误，是否记录错误
     */
    public static final String EXT_IS_LOG_FAILED_WMS_GDN = "EXT_IS_LOG_FAILED_WMS_GDN";

    /**
     * 生成向WMS入库单的时候，如果仓库ID逆向操作就错误，是否记录错误
     */
    public static final String EXT_IS_LOG_FAILED_WMS_GRN = "EXT_IS_LOG_FAILED_WMS_GRN";

    /**
     * 自动执行时，供自动执行的进程ID
     */
    public static final String EXT_AUTO_EXECUTE_PROCESS_ID = "EXT_AUTO_EXECUTE_PROCESS_ID";

    /**
     * 是否要向WMS系统登记访问日志
     */
    public static final String EXT_IS_REGISTER_WMS_LOG = "EXT_IS_REGISTER_WMS_LOG";

    /**
     * 是否要向SW系统登记访问日志
     */
    public static final String EXT_IS_REGISTER_SW_LOG = "EXT_IS_REGISTER_SW_LOG";

    /**
     * 是否要登记向外发送信息的日志
     */
    public static final String EXT_IS_REGISTER_SEND_LOG = "EXT_IS_REGISTER_SEND_LOG";

    /**
     * 是否要登记向外部系统发送信息的日志
     */
    public static final String EXT_IS_REGISTER_EXTSYS_SEND_LOG = "EXT_IS_REGISTER_EXTSYS_SEND_LOG";

    /**
     * 向WMS系统发送出库单，是否执行“逆向出库”需要作废。
     */
    public static final String EXT_GDN_IS_ABOLISH_WHEN_REVERSE_DELIVER = "EXT_GDN_IS_ABOLISH_WHEN_REVERSE_DELIVER";

    /**
     * 向WMS系统发送入库单，是否执行“逆向入库”需要作废。
     */
    public static final String EXT_GRN_IS_ABOLISH_WHEN_REVERSE_RECEIVER = "EXT_GRN_IS_ABOLISH_WHEN_REVERSE_RECEIVER";

    /**
     * 自动执行时，供自动执行的进程ID
     */
    public static final String EXT_AUTO_EXE_PROCESS_ID = "EXT_AUTO_EXE_PROCESS_ID";

    /**
     *接收调拨出入库接口任务单单据类封住器.
     */
    public static final String EXT_INTERFACE_EXCHANGE_DELIV_RCV_TASK_DOC_TYPE = "EXT_INTERFACE_EXCHANGE_DELIV_RCV_TASK_DOC_TYPE";

    /**
     *接口任务单执行次数参数.
     */
    public static final String EXT_INTF_TASK_EXEC_TIMES = "EXT_INTF_TASK_EXEC_TIMES";
    /**
     *接口单据业务类型.
     */
    public static final String EXT_INTF_DOC_DEFAULT_BUSI_TYPE = "EXT_INTF_DOC_DEFAULT_BUSI_TYPE";
    
    /**
     *发送库存周转表同步时间档期参数.
     */
    public static final String EXT_STK_TX_SYN_DAYS = "EXT_STK_TX_SYN_DAYS";
    
    /**
     *发送库存周转表同步除外单据类型.
     */
    public static final String EXT_STK_TX_SYN_EXCEPT_DOC_TYPES = "EXT_STK_TX_SYN_EXCEPT_DOC_TYPES";
    
    /**
     *生成批发挂账单忽略业务类型
     */
    public static final String EXT_JM_RTN_IGNO_BUSI_TYPES = "EXT_JM_RTN_IGNO_BUSI_TYPES";
    
    /**
     *发送特价表同步时间档期参数.
     */
    public static final String EXT_PA_TX_SYN_DAYS = "EXT_PA_TX_SYN_DAYS";
    
    /**
     *发送DA_TX表同步时间档期参数.
     */
    public static final String EXT_DA_TX_SYN_DAYS = "EXT_DA_TX_SYN_DAYS";
    
    /**
     *发送DA表同步时间档期参数.
     */
    public static final String EXT_DA_SYN_DAYS = "EXT_DA_SYN_DAYS";

    /**
     *发送CT_BASE_UNIT_CUSTOMER表同步时间档期参数.
     */
    public static final String EXT_CUSTOMER_SYN_DAYS = "EXT_CUSTOMER_SYN_DAYS";

}
