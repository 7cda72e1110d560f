/*
 * Home type for manufacture reports, adding nothing to ManufactureReport.
 */
package com.jalratro.crosslink.manufacture.job.homeintf;

import com.jalratro.crosslink.manufacture.job.intf.ManufactureReport;

public interface ManufactureReportHome extends ManufactureReport {
}
