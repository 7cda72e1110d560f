/*
 * Home interface that inherits every Shop operation and declares none itself.
 */
package com.jalratro.crosslink.retail.document.homeintf;

import com.jalratro.crosslink.retail.document.intf.Shop;

public interface ShopHome extends Shop {
    // Home interface
}
