/*
 * Server-side type that adds nothing to the ExternalProductSynchronize contract.
 */
package com.jalratro.crosslink.retail.external.homeintf;

import com.jalratro.crosslink.retail.external.intf.ExternalProductSynchronize;

public interface ExternalProductSynchronizeHome extends
		ExternalProductSynchronize {

}
