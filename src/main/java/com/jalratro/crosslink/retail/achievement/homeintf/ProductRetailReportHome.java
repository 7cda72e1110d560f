/*
 * Home interface that inherits ProductRetailReport unchanged and adds no members.
 */
package com.jalratro.crosslink.retail.achievement.homeintf;

import com.jalratro.crosslink.retail.achievement.intf.ProductRetailReport;

public interface ProductRetailReportHome extends ProductRetailReport {

}
