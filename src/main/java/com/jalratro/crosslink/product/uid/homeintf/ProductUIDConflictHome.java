/*
 * Home interface that adds nothing beyond the listable product UID conflict interface.
 */
package com.jalratro.crosslink.product.uid.homeintf;

import com.jalratro.crosslink.product.uid.intf.ProductUIDConflict;

public interface ProductUIDConflictHome extends ProductUIDConflict {

}
