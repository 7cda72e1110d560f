/*
 * Home interface that inherits every RetailCircleProduct operation and declares none itself.
 */
package com.jalratro.crosslink.retail.document.homeintf;

import com.jalratro.crosslink.retail.document.intf.RetailCircleProduct;

public interface RetailCircleProductHome extends RetailCircleProduct {
    // Home interface
}
