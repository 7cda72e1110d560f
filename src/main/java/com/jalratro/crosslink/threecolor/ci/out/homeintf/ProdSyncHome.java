/*
 * Adds no members to ProdSync and inherits its three declared operations.
 */
package com.jalratro.crosslink.threecolor.ci.out.homeintf;

import com.jalratro.crosslink.threecolor.ci.out.intf.ProdSync;

public interface ProdSyncHome extends ProdSync {

}
