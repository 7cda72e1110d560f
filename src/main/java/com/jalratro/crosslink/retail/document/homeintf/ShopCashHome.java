/*
 * Home interface that inherits every ShopCash operation and declares none itself.
 */
package com.jalratro.crosslink.retail.document.homeintf;

import com.jalratro.crosslink.retail.document.intf.ShopCash;

public interface ShopCashHome extends ShopCash {
    // Home interface
}
