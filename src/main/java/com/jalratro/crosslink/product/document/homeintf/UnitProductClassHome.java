/*
 * A home-side interface that adds nothing and inherits every UnitProductClass member.
 */
package com.jalratro.crosslink.product.document.homeintf;

import com.jalratro.crosslink.product.document.intf.UnitProductClass;

public interface UnitProductClassHome extends UnitProductClass {
}
