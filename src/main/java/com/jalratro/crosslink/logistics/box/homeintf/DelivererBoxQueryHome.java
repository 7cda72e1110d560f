/*
 * Re-exposes DelivererBoxQuery unchanged and declares no members of its own.
 */
package com.jalratro.crosslink.logistics.box.homeintf;

import com.jalratro.crosslink.logistics.box.intf.DelivererBoxQuery;

public interface DelivererBoxQueryHome extends DelivererBoxQuery {
}
