/*
 * Adds no members; its whole contract is inherited from RegulationIncomeApplicationGenerate.
 */
package com.jalratro.crosslink.purchase.regulation.homeintf;

import com.jalratro.crosslink.purchase.regulation.intf.RegulationIncomeApplicationGenerate;

public interface RegulationIncomeApplicationGenerateHome extends
		RegulationIncomeApplicationGenerate {

}
