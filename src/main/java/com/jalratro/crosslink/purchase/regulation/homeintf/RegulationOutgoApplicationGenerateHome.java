/*
 * Adds no members; its whole contract is inherited from RegulationOutgoApplicationGenerate.
 */
package com.jalratro.crosslink.purchase.regulation.homeintf;

import com.jalratro.crosslink.purchase.regulation.intf.RegulationOutgoApplicationGenerate;

public interface RegulationOutgoApplicationGenerateHome extends
		RegulationOutgoApplicationGenerate {

}
