/*
 * Exposes the SalesFairBallot operations under its own type, adding no members.
 */
package com.jalratro.crosslink.sales.fair.homeintf;

import com.jalratro.crosslink.sales.fair.intf.SalesFairBallot;

public interface SalesFairBallotHome extends
		SalesFairBallot {

}
