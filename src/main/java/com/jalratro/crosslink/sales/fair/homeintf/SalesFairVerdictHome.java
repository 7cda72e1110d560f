/*
 * Exposes the SalesFairVerdict operations under its own type, adding no members.
 */
package com.jalratro.crosslink.sales.fair.homeintf;

import com.jalratro.crosslink.sales.fair.intf.SalesFairVerdict;

public interface SalesFairVerdictHome extends
		SalesFairVerdict {

}
