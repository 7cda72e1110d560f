/*
 * Server-side type that adds nothing to the ExternalSystemControl contract.
 */
package com.jalratro.crosslink.retail.external.homeintf;

import com.jalratro.crosslink.retail.external.intf.ExternalSystemControl;

public interface ExternalSystemControlHome extends ExternalSystemControl {

}
