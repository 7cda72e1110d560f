/*
 * Adds no members; its whole contract is inherited from RegulationOutgoApplication.
 */
package com.jalratro.crosslink.purchase.regulation.homeintf;

import com.jalratro.crosslink.purchase.regulation.intf.RegulationOutgoApplication;

public interface RegulationOutgoApplicationHome extends
		RegulationOutgoApplication {

}
