/*
 * Exposes the SalesFairContractGenerate operations under its own type, adding no members.
 */
package com.jalratro.crosslink.sales.fair.homeintf;

import com.jalratro.crosslink.sales.fair.intf.SalesFairContractGenerate;

public interface SalesFairContractGenerateHome extends
		SalesFairContractGenerate {

}
