/*
 * Home interface that inherits SellerReport unchanged and adds no members.
 */
package com.jalratro.crosslink.retail.achievement.homeintf;

import com.jalratro.crosslink.retail.achievement.intf.SellerReport;

public interface SellerReportHome extends SellerReport {

}
