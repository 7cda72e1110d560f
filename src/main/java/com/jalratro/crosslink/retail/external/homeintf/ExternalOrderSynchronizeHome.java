/*
 * Server-side type that adds nothing to the ExternalOrderSynchronize contract.
 */
package com.jalratro.crosslink.retail.external.homeintf;

import com.jalratro.crosslink.retail.external.intf.ExternalOrderSynchronize;

public interface ExternalOrderSynchronizeHome extends
		ExternalOrderSynchronize {

}
