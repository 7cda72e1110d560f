/*
 * Seller group contract taken entirely from EntityWaiter, adding no methods.
 */
package com.jalratro.crosslink.retail.document.intf;

import com.jalratro.econnect.plant.EntityWaiter;

public interface SellerGroup extends EntityWaiter {
}
