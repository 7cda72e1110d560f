/*
 * Home type that inherits GmnType unchanged, adding no members.
 */
package com.jalratro.crosslink.logistics.config.homeintf;

import com.jalratro.crosslink.logistics.config.intf.GmnType;

public interface GmnTypeHome extends GmnType {
}
