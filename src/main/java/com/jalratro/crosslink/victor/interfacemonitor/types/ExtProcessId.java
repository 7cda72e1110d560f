/*
 * Holds process ids as five-digit numeric Strings, so compare them with equals. Names starting
 * CP_DRP use values from 10001 upward, and names starting DRP_CP use values from 20001 upward.
 * Within the 2xxxx range, 20008 and 20010 are not assigned here. Five entries are marked
 * @Deprecated but still hold their values.
 */
package com.jalratro.crosslink.victor.interfacemonitor.types;

public interface ExtProcessId {
	public static final String ID_STRING = "EXT_PROCESS_ID";
	
	public static final String CP_DRP_DELIV_EXE="10001";//CP-》DRP-DELIV_EXE（签收同步）

	public static final String CP_DRP_RLB_EXE="10002";//-》DRP-RLB_EXE(订单同步)

	public static final String CP_DRP_TPN_EXE="10003";//-》DRP-TPN-EXE 调拨同步

	public static final String CP_DRP_CUSTOMER_EXE="10004";//CP-》DRP-CUSTOMER_EXE(单店资料同步)
	
	public static final String CP_DRP_BPB_EXE="10005";//CP-->DRP-BPB_EXE 需求计划同步
	
	/**
	 * Deprecated entries keep 10006 and 10007, so a new constant reusing either value would be
	 * indistinguishable from these in any equals check.
	 */
	@Deprecated
	public static final String CP_DRP_GDN_EXE="10006";
	
    @Deprecated
	public static final String CP_DRP_GRN_EXE="10007";
	
	public static final String DRP_CP_GDN_EXE="20001";//DRP-》CP-GDN_EXE(CP执行DRP的配送出库数据)

	public static final String DRP_CP_GRN_EXE="20002";//DRP-》CP-GRN_EXE(CP执行DRP的配送入库数据)

	public static final String DRP_CP_PUC_EXE="20003";//DRP-》CP-PUC_EXE( DRP采购放货数据)

	public static final String DRP_CP_TFN_EXE="20004";//DRP-》CP-TFN_EXE（DRP调拨发货数据）

	public static final String DRP_CP_PRC_EXE="20005";//DRP-》CP-PRC_EXE(DRP采购退货数据)

	public static final String DRP_CP_RLB_EXE="20006";//DRP-》CP-RLB_EXE（DRP零售出库数据）

	/**
	 * Still holds 20007; any new id must avoid this value as well as 20013 and 20014 below.
	 */
	@Deprecated
	public static final String DRP_CP_BK_RLB_EXE="20007";//DRP-》CP-BK_RLB_EXE（DRP零售退货入库数据）

	public static final String DRP_CP_CUSTOMER_EXE="20009";//DRP-》CP-CUSTOMER_EXE(客户档案数据同步)
	
	public static final String DRP_CP_SSP_EXE="20011";//DRP-》CP-SSP_EXE(帐套期初同步)
	
	public static final String DRP_CP_STK_TX_EXE="20012";
	
	@Deprecated
	public static final String DRP_CP_DELIV_EXE="20013";

	@Deprecated
	public static final String DRP_CP_RCV_EXE="20014";

}
