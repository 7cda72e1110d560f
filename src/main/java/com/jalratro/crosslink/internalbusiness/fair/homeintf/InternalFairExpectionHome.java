/*
 * Declares no members of its own; exposes exactly the InternalFairExpection methods.
 */
package com.jalratro.crosslink.internalbusiness.fair.homeintf;

import com.jalratro.crosslink.internalbusiness.fair.intf.InternalFairExpection;

public interface InternalFairExpectionHome extends InternalFairExpection {
}
