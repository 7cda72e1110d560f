/*
 * Empty interface carrying every SbvType method under another type name.
 */
package com.jalratro.crosslink.finance.config.homeintf;

import com.jalratro.crosslink.finance.config.intf.SbvType;

public interface SbvTypeHome extends SbvType {
}
