/*
 * Implemented by BoxStandardWaiter; adds nothing beyond the inherited BoxStandard contract.
 */
package com.jalratro.crosslink.logistics.config.homeintf;

import com.jalratro.crosslink.logistics.config.intf.BoxStandard;

public interface BoxStandardHome extends BoxStandard {
}
