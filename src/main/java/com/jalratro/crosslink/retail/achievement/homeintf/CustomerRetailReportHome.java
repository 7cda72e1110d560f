/*
 * Home interface that inherits CustomerRetailReport unchanged and adds no members.
 */
package com.jalratro.crosslink.retail.achievement.homeintf;

import com.jalratro.crosslink.retail.achievement.intf.CustomerRetailReport;

public interface CustomerRetailReportHome extends CustomerRetailReport {

}
