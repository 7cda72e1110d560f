/*
 * Re-exposes BoxTask's list and generate operations unchanged and declares no new members.
 */
package com.jalratro.crosslink.logistics.box.homeintf;

import com.jalratro.crosslink.logistics.box.intf.BoxTask;

public interface BoxTaskHome extends BoxTask {
}
