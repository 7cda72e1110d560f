/*
 * Re-exposes BoxStatusQuery's list operation unchanged and declares no new members.
 */
package com.jalratro.crosslink.logistics.box.homeintf;

import com.jalratro.crosslink.logistics.box.intf.BoxStatusQuery;

public interface BoxStatusQueryHome extends BoxStatusQuery {
}
