/*
 * Holds the fixed ids as BigDecimal constants. SA_ID and HQ_ID are both 1. Compare ids with
 * compareTo rather than equals, because BigDecimal equals also checks scale, so 1.0 does not equal
 * ONE.
 */
package com.jalratro.workbench.types;

import java.math.BigDecimal;

/**
 * Fixed ids shared by every module. Ids below GLOBAL_ID never name a real row: UNKNOWN_ID stands for
 * "no unit" or "not given"; GLOBAL_ID is the scope that covers every unit. The headquarters unit and
 * the system administrator (a personnel and user of the headquarters) are the first rows of the seed.
 */
public interface Global {
    BigDecimal UNKNOWN_ID = BigDecimal.valueOf(-1);

    BigDecimal GLOBAL_ID = BigDecimal.ZERO;

    BigDecimal SA_ID = BigDecimal.ONE;

    BigDecimal HQ_ID = BigDecimal.ONE;
}
