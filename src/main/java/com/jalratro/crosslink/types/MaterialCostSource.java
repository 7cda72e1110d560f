/*
 * One-letter codes naming where a material cost comes from: the bill of materials or the formula.
 */
package com.jalratro.crosslink.types;

/**
 * 商品物料成本来源代码表
 *
 */
public interface MaterialCostSource {
	public static final String ID_STRING = "MTRL_COST_SRC";
	/**
	 * 物料清单
	 */
	public static final String BOM = "B";
	/**
	 * 物料配方
	 */
	public static final String MATERIAL_NOTES = "M";
}
