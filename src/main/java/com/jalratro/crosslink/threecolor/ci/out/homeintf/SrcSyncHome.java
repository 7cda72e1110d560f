/*
 * Adds no members to SrcSync and inherits its five declared operations.
 */
package com.jalratro.crosslink.threecolor.ci.out.homeintf;

import com.jalratro.crosslink.threecolor.ci.out.intf.SrcSync;

public interface SrcSyncHome extends SrcSync {

}
