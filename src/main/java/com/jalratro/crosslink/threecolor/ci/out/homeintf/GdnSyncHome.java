/*
 * Adds no members to GdnSync and inherits its five declared operations.
 */
package com.jalratro.crosslink.threecolor.ci.out.homeintf;

import com.jalratro.crosslink.threecolor.ci.out.intf.GdnSync;

public interface GdnSyncHome extends GdnSync {
	
}
