/*
 * Home interface that inherits every SellerLoad operation and declares none itself.
 */
package com.jalratro.crosslink.retail.document.homeintf;

import com.jalratro.crosslink.retail.document.intf.SellerLoad;

public interface SellerLoadHome extends SellerLoad {
    // Home interface
}
