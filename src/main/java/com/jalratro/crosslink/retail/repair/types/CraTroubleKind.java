/*
 * Trouble kind codes I, D and C, the same three letters RpoTroubleKind uses for its matching
 * kinds.
 */
package com.jalratro.crosslink.retail.repair.types;

public interface CraTroubleKind {
	public static final String ID_STRING = "CRA_TRBL_KIND";
	
	public static final String INFERIOR = "I"; //劣质品
	public static final String DAMANGED = "D";//残次品
	public static final String CUSTOMIZATION = "C";//非常规品
}
