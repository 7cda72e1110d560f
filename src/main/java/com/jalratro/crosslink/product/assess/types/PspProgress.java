/*
 * Holds the two-letter progress codes of a product sales plan, from pending through confirmed and
 * checked to assessed.
 */
package com.jalratro.crosslink.product.assess.types;

public interface PspProgress {
	public static final String ID_STRING = "PSP_PROG";

	/** 待确认 */
	public static final String PENDING = "PG";

	/** 已确认 */
	public static final String CONFIRMED = "CN";

	/** 已复核 */
	public static final String CHECKED = "CK";

	/** 已评核 */
	public static final String ASSESSED = "AD";
}
