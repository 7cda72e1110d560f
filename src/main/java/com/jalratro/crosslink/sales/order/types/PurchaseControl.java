package com.jalratro.crosslink.sales.order.types;

/**
 * Purchase Control Attribute Types.
 * 
 */
public class PurchaseControl {
	/** Purchase control string id. */
	public final static String ID_STRING = "PU_CTRL";

	/** Purchase being ignored. */
	public final static String IGNORED = "I";

	/** Purchase being processed. */
	public final static String PROCESSING = "P";

	/** Purchase fulfilled. */
	public final static String FINISHED = "F";
}
