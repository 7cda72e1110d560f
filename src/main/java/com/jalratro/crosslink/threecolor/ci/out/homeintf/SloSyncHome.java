/*
 * Adds no members to SloSync and inherits its seven declared operations.
 */
package com.jalratro.crosslink.threecolor.ci.out.homeintf;

import com.jalratro.crosslink.threecolor.ci.out.intf.SloSync;

public interface SloSyncHome extends SloSync {

}
