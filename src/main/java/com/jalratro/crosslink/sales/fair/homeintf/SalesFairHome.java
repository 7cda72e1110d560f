/*
 * Exposes the SalesFair operations under its own type, adding no members.
 */
package com.jalratro.crosslink.sales.fair.homeintf;

import com.jalratro.crosslink.sales.fair.intf.SalesFair;

public interface SalesFairHome extends
		SalesFair {

}
