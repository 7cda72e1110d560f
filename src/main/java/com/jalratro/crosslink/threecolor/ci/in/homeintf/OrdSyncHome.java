/*
 * Extends OrdSync and declares no further methods of its own.
 */
package com.jalratro.crosslink.threecolor.ci.in.homeintf;

import com.jalratro.crosslink.threecolor.ci.in.intf.OrdSync;

public interface OrdSyncHome extends OrdSync {
}
