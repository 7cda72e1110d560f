/*
 * Empty interface carrying every IncomeStatementConfig method under another type name.
 */
package com.jalratro.crosslink.finance.config.homeintf;

import com.jalratro.crosslink.finance.config.intf.IncomeStatementConfig;

public interface IncomeStatementConfigHome extends IncomeStatementConfig {
}
