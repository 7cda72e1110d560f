/*
 * Extends GdnSync with no methods of its own, sharing all five calls.
 */
package com.jalratro.crosslink.threecolor.ci.in.homeintf;

import com.jalratro.crosslink.threecolor.ci.in.intf.GdnSync;

public interface GdnSyncHome extends GdnSync {
}
