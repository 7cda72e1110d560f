/*
 * Home type that inherits GmaType unchanged, adding no members.
 */
package com.jalratro.crosslink.logistics.config.homeintf;

import com.jalratro.crosslink.logistics.config.intf.GmaType;

public interface GmaTypeHome extends GmaType {
}
