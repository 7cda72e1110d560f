/*
 * Home interface that inherits every SellerGroup operation and declares none itself.
 */
package com.jalratro.crosslink.retail.document.homeintf;

import com.jalratro.crosslink.retail.document.intf.SellerGroup;

public interface SellerGroupHome extends SellerGroup {
    // Home interface
}
