/*
 * Adds no members to SlcAdjSync and inherits its five declared operations.
 */
package com.jalratro.crosslink.threecolor.ci.out.homeintf;

import com.jalratro.crosslink.threecolor.ci.out.intf.SlcAdjSync;

public interface SlcAdjSyncHome extends SlcAdjSync {

}
