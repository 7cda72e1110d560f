package com.jalratro.crosslink.partner.config.homeintf;

import com.jalratro.crosslink.partner.config.intf.GbaType;

/**
 * This interface defines the
 * operations can be applied to the {@link com.jalratro.crosslink.partner.config.intf.GbaType BA(GBA) type} business function
 * on the server side.
 * <br>
 */
public abstract interface GbaTypeHome  extends GbaType {

}
