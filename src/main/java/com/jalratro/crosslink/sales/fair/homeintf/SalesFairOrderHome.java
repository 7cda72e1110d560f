/*
 * Exposes the SalesFairOrder operations under its own type, adding no members.
 */
package com.jalratro.crosslink.sales.fair.homeintf;

import com.jalratro.crosslink.sales.fair.intf.SalesFairOrder;

public interface SalesFairOrderHome extends
		SalesFairOrder {

}
