package com.jalratro.crosslink.partner.config.homeintf;

import com.jalratro.crosslink.partner.config.intf.RtcType;

/**
 * This interface defines the
 * operations can be applied to the {@link com.jalratro.crosslink.partner.config.intf.RtcType customer contact type} business function
 * on the server side.
 */
public abstract interface RtcTypeHome  extends RtcType {

}
