/*
 * Server-side type of SysReportDispatcher that SysReportDispatcherWaiter implements; adds nothing.
 */
package com.jalratro.workbench.reportservice.homeintf;

import com.jalratro.workbench.reportservice.intf.SysReportDispatcher;

public interface SysReportDispatcherHome extends SysReportDispatcher {
}
