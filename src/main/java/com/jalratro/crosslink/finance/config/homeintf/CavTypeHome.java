/*
 * Empty interface carrying every CavType method under another type name.
 */
package com.jalratro.crosslink.finance.config.homeintf;

import com.jalratro.crosslink.finance.config.intf.CavType;

public interface CavTypeHome extends CavType {
}
