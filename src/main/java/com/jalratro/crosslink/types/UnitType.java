package com.jalratro.crosslink.types;

/**
 * 单位类型代码表<br>
 *
 */
public interface UnitType
	extends com.jalratro.workbench.document.types.UnitType {
	/**
	 * 公司
	 */
	public static final String COMPANY = "CM";
	/**
	 * 合作单位
	 */
	public static final String PARTNER = "PT";
	/**
	 * 供应商
	 */
	public static final String VENDER = "VD";
	/**
	 * 采购返利人
	 */
	public static final String VENDEE = "VE";
	/**
	 * 货代
	 */
	public static final String FORWARDER = "FW";
	/**
	 * 仓库
	 */
	public static final String WAREHOUSE = "WH";
	/**
	 * 财务仓
	 */
	public static final String FISCAL_WAREHOUSE = "SW";
	/**
	 * 自托仓
	 */
	public static final String COMMISSION_WAREHOUSE = "CW";
	/**
	 * 代销仓
	 */
	public static final String COMMISSIONED_WAREHOUSE = "DW";
	/**
	 * 监管仓
	 */
	public static final String MONITORED_WAREHOUSE = "MW";
	/**
	 * 虚拟仓
	 */
	public static final String VIRTUAL_WAREHOUSE = "VW";
	/**
	 * 商铺
	 */
	public static final String SHOP = "SH";
	/**
	 * 自营店
	 */
	public static final String SHOP_SELF_SUPPORT = "SS";
	/**
	 * 场内商铺
	 */
	public static final String SHOP_MALL = "SM";
	/**
	 * 专柜
	 */
	public static final String SHOP_COUNTER = "ST";
	/**
	 * 电商
	 */
	public static final String ECOM_SHOP = "ES";
	/**
	 * 部门
	 */
	public static final String DEPARTMENT = "DP";

	/**
	 * 托管仓
	 */
	public static final String ENTRUSTED_WAREHOUSE = "EW";
}
