/*
 * Marker type that joins IntfUntran and adds no members; IntfUntranWaiter implements it.
 */
package com.jalratro.crosslink.threecolor.ci.common.homeintf;

import com.jalratro.crosslink.threecolor.ci.common.intf.IntfUntran;

public abstract interface IntfUntranHome
  extends IntfUntran
{}
