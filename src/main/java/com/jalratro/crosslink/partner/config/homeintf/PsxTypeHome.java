package com.jalratro.crosslink.partner.config.homeintf;

import com.jalratro.crosslink.partner.config.intf.PsxType;

/**
 * This interface defines the
 * operations can be applied to the {@link com.jalratro.crosslink.partner.config.intf.PsxType transport contractor type} business function
 * on the server side.
 */
public abstract interface PsxTypeHome  extends PsxType {

}
