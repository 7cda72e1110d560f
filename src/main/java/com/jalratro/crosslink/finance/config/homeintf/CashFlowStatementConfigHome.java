/*
 * Empty interface carrying every CashFlowStatementConfig method under another type name.
 */
package com.jalratro.crosslink.finance.config.homeintf;

import com.jalratro.crosslink.finance.config.intf.CashFlowStatementConfig;

public interface CashFlowStatementConfigHome extends CashFlowStatementConfig {
}
