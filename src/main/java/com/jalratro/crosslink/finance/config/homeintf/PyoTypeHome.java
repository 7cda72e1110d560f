/*
 * Empty interface carrying every PyoType method under another type name.
 */
package com.jalratro.crosslink.finance.config.homeintf;

import com.jalratro.crosslink.finance.config.intf.PyoType;

public interface PyoTypeHome extends PyoType {
}
