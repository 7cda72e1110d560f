/*
 * Adds no members; its whole contract is inherited from RegulationIncomeApplication.
 */
package com.jalratro.crosslink.purchase.regulation.homeintf;

import com.jalratro.crosslink.purchase.regulation.intf.RegulationIncomeApplication;

public interface RegulationIncomeApplicationHome extends
		RegulationIncomeApplication {

}
