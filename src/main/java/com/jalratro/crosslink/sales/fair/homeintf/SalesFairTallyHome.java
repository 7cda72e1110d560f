/*
 * Exposes the SalesFairTally operations under its own type, adding no members.
 */
package com.jalratro.crosslink.sales.fair.homeintf;

import com.jalratro.crosslink.sales.fair.intf.SalesFairTally;

public interface SalesFairTallyHome extends
		SalesFairTally {

}
