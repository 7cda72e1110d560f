/*
 * Goods fault category codes: inferior I, damaged D and customization C, the same letters as
 * CraTroubleKind.
 */
package com.jalratro.crosslink.retail.repair.types;

/**
 * <p>Description: 返修单商品故障类别</p>
 */
public interface RpoTroubleKind {
	public static final String ID_STRING = "RPO_TRBL_KIND";
	
	public static final String INFERIOR = "I"; //劣质品
	public static final String DAMAGED = "D";//残次品
	public static final String CUSTOMIZATION = "C";//非常规品
}
