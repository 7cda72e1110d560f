/*
 * Home interface that inherits every ShopSeller operation and declares none itself.
 */
package com.jalratro.crosslink.retail.document.homeintf;

import com.jalratro.crosslink.retail.document.intf.ShopSeller;

public interface ShopSellerHome extends ShopSeller {
    // Home interface
}
