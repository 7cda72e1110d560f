/*
 * Adds no members to SpnSync and inherits its five declared operations.
 */
package com.jalratro.crosslink.threecolor.ci.out.homeintf;

import com.jalratro.crosslink.threecolor.ci.out.intf.SpnSync;

public interface SpnSyncHome extends SpnSync {

}
