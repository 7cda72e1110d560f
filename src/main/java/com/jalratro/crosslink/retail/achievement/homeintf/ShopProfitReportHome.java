/*
 * Home interface that inherits ShopProfitReport unchanged and adds no members.
 */
package com.jalratro.crosslink.retail.achievement.homeintf;

import com.jalratro.crosslink.retail.achievement.intf.ShopProfitReport;

public interface ShopProfitReportHome extends ShopProfitReport {

}
