/*
 * Marker subtype of IncomeStatement that adds no members of its own.
 */
package com.jalratro.crosslink.finance.report.homeintf;

import com.jalratro.crosslink.finance.report.intf.IncomeStatement;

public abstract interface IncomeStatementHome extends IncomeStatement {
}
