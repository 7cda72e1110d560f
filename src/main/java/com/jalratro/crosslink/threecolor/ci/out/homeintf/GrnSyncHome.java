/*
 * Adds no members to GrnSync and inherits its five declared operations.
 */
package com.jalratro.crosslink.threecolor.ci.out.homeintf;

import com.jalratro.crosslink.threecolor.ci.out.intf.GrnSync;

public interface GrnSyncHome extends GrnSync {

}
