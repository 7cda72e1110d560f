/*
 * Adds nothing of its own; it inherits the list query from GrossProfitReport.
 */
package com.jalratro.crosslink.finance.profit.homeintf;

import com.jalratro.crosslink.finance.profit.intf.GrossProfitReport;

public interface GrossProfitReportHome extends GrossProfitReport {
}
