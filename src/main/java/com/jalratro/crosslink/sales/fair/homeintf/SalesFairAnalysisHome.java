/*
 * Exposes the SalesFairAnalysis operations under its own type, adding no members.
 */
package com.jalratro.crosslink.sales.fair.homeintf;

import com.jalratro.crosslink.sales.fair.intf.SalesFairAnalysis;

public interface SalesFairAnalysisHome extends
		SalesFairAnalysis {

}
