/*
 * Empty interface carrying every InvType method under another type name.
 */
package com.jalratro.crosslink.finance.config.homeintf;

import com.jalratro.crosslink.finance.config.intf.InvType;

public interface InvTypeHome extends InvType {
}
