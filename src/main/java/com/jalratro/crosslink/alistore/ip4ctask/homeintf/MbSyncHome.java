/*
 * Home interface that exposes the MbSync operations, adding no members.
 */
package com.jalratro.crosslink.alistore.ip4ctask.homeintf;

import com.jalratro.crosslink.alistore.ip4ctask.intf.MbSync;

public interface MbSyncHome extends MbSync {
}
