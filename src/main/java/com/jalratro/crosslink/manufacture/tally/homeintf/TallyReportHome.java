/*
 * Exposes the TallyReport query contract unchanged as the home interface.
 */
package com.jalratro.crosslink.manufacture.tally.homeintf;

import com.jalratro.crosslink.manufacture.tally.intf.TallyReport;

public interface TallyReportHome extends TallyReport {
}
