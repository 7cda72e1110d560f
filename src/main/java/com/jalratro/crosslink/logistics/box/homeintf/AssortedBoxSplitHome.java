/*
 * Re-exposes the AssortedBoxSplit operations unchanged and declares no members of its own.
 */
package com.jalratro.crosslink.logistics.box.homeintf;

import com.jalratro.crosslink.logistics.box.intf.AssortedBoxSplit;

public interface AssortedBoxSplitHome extends AssortedBoxSplit {
}
