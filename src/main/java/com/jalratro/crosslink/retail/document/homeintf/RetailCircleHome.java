/*
 * Home interface that inherits every RetailCircle operation and declares none itself.
 */
package com.jalratro.crosslink.retail.document.homeintf;

import com.jalratro.crosslink.retail.document.intf.RetailCircle;

public interface RetailCircleHome extends RetailCircle {
    // Home interface
}
