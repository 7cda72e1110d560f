/*
 * Extends DocAutoSentSync with no methods of its own, sharing the syncList call.
 */
package com.jalratro.crosslink.threecolor.ci.in.homeintf;

import com.jalratro.crosslink.threecolor.ci.in.intf.DocAutoSentSync;

public interface DocAutoSentSyncHome extends DocAutoSentSync {
}
