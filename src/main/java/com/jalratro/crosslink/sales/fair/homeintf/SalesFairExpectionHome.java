/*
 * Exposes the SalesFairExpection operations under its own type, adding no members.
 */
package com.jalratro.crosslink.sales.fair.homeintf;

import com.jalratro.crosslink.sales.fair.intf.SalesFairExpection;

public interface SalesFairExpectionHome extends
		SalesFairExpection {

}
