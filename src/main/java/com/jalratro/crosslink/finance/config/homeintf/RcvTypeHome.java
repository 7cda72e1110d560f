/*
 * Empty interface carrying every RcvType method under another type name.
 */
package com.jalratro.crosslink.finance.config.homeintf;

import com.jalratro.crosslink.finance.config.intf.RcvType;

public interface RcvTypeHome extends RcvType {
}
