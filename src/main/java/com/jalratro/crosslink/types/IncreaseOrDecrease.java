/*
 * Direction codes as BigDecimal signs: 1 for increase, 0 for keep, -1 for decrease.
 */
package com.jalratro.crosslink.types;

import java.math.BigDecimal;

/**
 * 增、持、降代码表<br>
 *
 */
public interface IncreaseOrDecrease {

	public static final BigDecimal INCREASE =
		BigDecimal.ONE;

	public static final BigDecimal KEEP =
		BigDecimal.ZERO;

	public static final BigDecimal DECREASE =
		BigDecimal.ONE.negate();
}
