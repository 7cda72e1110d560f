/*
 * Home-side type that adds no members to ScatteredOrderReceive, whose methods it inherits.
 */
package com.jalratro.crosslink.logistics.receiving.homeintf;

import com.jalratro.crosslink.logistics.receiving.intf.ScatteredOrderReceive;

public interface ScatteredOrderReceiveHome
      extends ScatteredOrderReceive {
}
