/*
 * Home interface that inherits ShopRetailReport unchanged and adds no members.
 */
package com.jalratro.crosslink.retail.achievement.homeintf;

import com.jalratro.crosslink.retail.achievement.intf.ShopRetailReport;

public interface ShopRetailReportHome extends ShopRetailReport {

}
