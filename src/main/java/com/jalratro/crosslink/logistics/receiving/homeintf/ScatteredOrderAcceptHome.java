/*
 * Home-side type that adds no members to ScatteredOrderAccept, whose methods it inherits.
 */
package com.jalratro.crosslink.logistics.receiving.homeintf;

import com.jalratro.crosslink.logistics.receiving.intf.ScatteredOrderAccept;

public interface ScatteredOrderAcceptHome
      extends ScatteredOrderAccept {
}
