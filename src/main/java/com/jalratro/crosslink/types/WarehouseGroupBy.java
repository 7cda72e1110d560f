/*
 * Warehouse grouping keys: by warehouse, by warehouse owner, or by fiscal unit; WAREH_OWNER is
 * abbreviated.
 */
package com.jalratro.crosslink.types;

/**
 * 仓库分组方式代码表<br>
 *
 */
public interface WarehouseGroupBy {
	public static final String ID_STRING = "WAREH_GRP_BY";
	
	public static final String WAREHOUSE = "WAREHOUSE";
	
	public static final String WAREHOUSE_OWNER = "WAREH_OWNER";
	
	public static final String FISCAL_UNIT = "FISCAL_UNIT";
}
