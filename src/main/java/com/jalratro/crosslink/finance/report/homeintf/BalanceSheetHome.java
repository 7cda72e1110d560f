/*
 * Marker subtype of BalanceSheet with no members of its own; BalanceSheetWaiter implements it.
 */
package com.jalratro.crosslink.finance.report.homeintf;

import com.jalratro.crosslink.finance.report.intf.BalanceSheet;

public abstract interface BalanceSheetHome extends BalanceSheet {
}
