/*
 * Empty interface carrying every GlobalFiscalPeriod method under another type name.
 */
package com.jalratro.crosslink.finance.config.homeintf;

import com.jalratro.crosslink.finance.config.intf.GlobalFiscalPeriod;

public interface GlobalFiscalPeriodHome extends GlobalFiscalPeriod {
}
