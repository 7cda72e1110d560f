/*
 * Declares no members of its own; exposes exactly the InternalFairOrder methods.
 */
package com.jalratro.crosslink.internalbusiness.fair.homeintf;

import com.jalratro.crosslink.internalbusiness.fair.intf.InternalFairOrder;

public interface InternalFairOrderHome extends InternalFairOrder {
}
