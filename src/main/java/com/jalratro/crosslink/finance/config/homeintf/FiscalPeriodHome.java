/*
 * Empty interface carrying every FiscalPeriod method under another type name.
 */
package com.jalratro.crosslink.finance.config.homeintf;

import com.jalratro.crosslink.finance.config.intf.FiscalPeriod;

public interface FiscalPeriodHome extends FiscalPeriod {
}
