/*
 * Empty interface carrying every BalanceSheetConfig method under another type name.
 */
package com.jalratro.crosslink.finance.config.homeintf;

import com.jalratro.crosslink.finance.config.intf.BalanceSheetConfig;

public interface BalanceSheetConfigHome extends BalanceSheetConfig {
}
