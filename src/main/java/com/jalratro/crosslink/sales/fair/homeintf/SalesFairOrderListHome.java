/*
 * Exposes the SalesFairOrderList operations under its own type, adding no members.
 */
package com.jalratro.crosslink.sales.fair.homeintf;

import com.jalratro.crosslink.sales.fair.intf.SalesFairOrderList;

public interface SalesFairOrderListHome extends
		SalesFairOrderList {

}
