/*
 * Re-exposes the BoxUp operations unchanged and declares no members of its own.
 */
package com.jalratro.crosslink.logistics.box.homeintf;

import com.jalratro.crosslink.logistics.box.intf.BoxUp;

public interface BoxUpHome extends BoxUp {
}
