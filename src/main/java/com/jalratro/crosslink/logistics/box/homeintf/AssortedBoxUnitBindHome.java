/*
 * Re-exposes the AssortedBoxUnitBind bind operation unchanged and declares no members of its own.
 */
package com.jalratro.crosslink.logistics.box.homeintf;

import com.jalratro.crosslink.logistics.box.intf.AssortedBoxUnitBind;

public interface AssortedBoxUnitBindHome extends AssortedBoxUnitBind {
}
