/*
 * Adds no members to SlcSync and inherits its five declared operations.
 */
package com.jalratro.crosslink.threecolor.ci.out.homeintf;

import com.jalratro.crosslink.threecolor.ci.out.intf.SlcSync;

public interface SlcSyncHome extends SlcSync {

}
