/*
 * Re-exposes the inherited listing and generate operations under another type, adding no methods.
 */
package com.jalratro.crosslink.sales.regulation.homeintf;

import com.jalratro.crosslink.sales.regulation.intf.RegulationApplicationGenerate;

public interface RegulationApplicationGenerateHome extends
		RegulationApplicationGenerate {

}
