package com.jalratro.crosslink.partner.config.homeintf;

import com.jalratro.crosslink.partner.config.intf.PscType;

/**
 * This interface defines the
 * operations can be applied to the {@link com.jalratro.crosslink.partner.config.intf.PscType supplier contact type} business function
 * on the server side.
 * <br>
 */
public abstract interface PscTypeHome  extends PscType {

}
