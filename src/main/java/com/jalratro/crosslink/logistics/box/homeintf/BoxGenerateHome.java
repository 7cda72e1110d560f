/*
 * Re-exposes BoxGenerate's list and generate operations unchanged and declares no new members.
 */
package com.jalratro.crosslink.logistics.box.homeintf;

import com.jalratro.crosslink.logistics.box.intf.BoxGenerate;

public interface BoxGenerateHome extends BoxGenerate {
}
