/*
 * Marker subtype of CashFlowStatement that adds no members of its own.
 */
package com.jalratro.crosslink.finance.report.homeintf;

import com.jalratro.crosslink.finance.report.intf.CashFlowStatement;

public abstract interface CashFlowStatementHome extends CashFlowStatement {
}
