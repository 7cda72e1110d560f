/*
 * Extends PscSync with no methods of its own, sharing synchronize and syncList.
 */
package com.jalratro.crosslink.threecolor.ci.in.homeintf;

import com.jalratro.crosslink.threecolor.ci.in.intf.PscSync;

public interface PscSyncHome extends PscSync {
}
