/*
 * Home-side type that adds no members to ReceivePlan, whose methods it inherits.
 */
package com.jalratro.crosslink.logistics.receiving.homeintf;

import com.jalratro.crosslink.logistics.receiving.intf.ReceivePlan;

public interface ReceivePlanHome
      extends ReceivePlan {
}
