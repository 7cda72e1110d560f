/*
 * Server-side type that adds nothing to the ExternalStockSynchronize contract.
 */
package com.jalratro.crosslink.retail.external.homeintf;

import com.jalratro.crosslink.retail.external.intf.ExternalStockSynchronize;

public interface ExternalStockSynchronizeHome extends
		ExternalStockSynchronize {

}
