/*
 * Exposes the SalesFairAssess operations under its own type, adding no members.
 */
package com.jalratro.crosslink.sales.fair.homeintf;

import com.jalratro.crosslink.sales.fair.intf.SalesFairAssess;

public interface SalesFairAssessHome extends
		SalesFairAssess {

}
