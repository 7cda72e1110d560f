/*
 * Home interface that inherits every ShopLoad operation and declares none itself.
 */
package com.jalratro.crosslink.retail.document.homeintf;

import com.jalratro.crosslink.retail.document.intf.ShopLoad;

public interface ShopLoadHome extends ShopLoad {
    // Home interface
}
