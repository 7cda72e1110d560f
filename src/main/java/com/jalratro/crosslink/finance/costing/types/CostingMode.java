package com.jalratro.crosslink.finance.costing.types;

/**
 * 核算模式标识
 */
public interface CostingMode {

	/** 类型标识 */
	public static final String ID_STRING = "COST_MODE";

	/** 固定成本 */
	public static final String FIXED = "FIX";

	/** 及时加权平均 */
	public static final String INSTANT_WEIGHTED_MEAN = "IWM";

	/** 期间加权平均 */
	public static final String PERIOD_WEIGHTED_MEAN = "PWM";

	/** 失效 */
	public static final String NONE = "NON";

}
