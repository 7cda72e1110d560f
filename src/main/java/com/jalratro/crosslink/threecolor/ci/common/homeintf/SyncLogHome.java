/*
 * Adds nothing to SyncLog and only gives its operations a home-interface name.
 */
package com.jalratro.crosslink.threecolor.ci.common.homeintf;

import com.jalratro.crosslink.threecolor.ci.common.intf.SyncLog;

public abstract interface SyncLogHome
  extends SyncLog
{}
