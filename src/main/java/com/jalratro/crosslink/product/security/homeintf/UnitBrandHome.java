/*
 * Marker interface: UnitBrandWaiter implements it; it adds nothing beyond UnitBrand.
 */
package com.jalratro.crosslink.product.security.homeintf;

import com.jalratro.crosslink.product.security.intf.UnitBrand;

public interface UnitBrandHome extends UnitBrand {
}
