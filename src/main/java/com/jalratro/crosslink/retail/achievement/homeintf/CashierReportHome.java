/*
 * Home interface that inherits CashierReport unchanged and adds no members.
 */
package com.jalratro.crosslink.retail.achievement.homeintf;

import com.jalratro.crosslink.retail.achievement.intf.CashierReport;

public interface CashierReportHome extends CashierReport {

}
