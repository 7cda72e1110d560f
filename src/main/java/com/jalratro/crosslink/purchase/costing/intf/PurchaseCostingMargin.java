/*
 * Margin contract that inherits everything from EntityListable and declares nothing further.
 */
package com.jalratro.crosslink.purchase.costing.intf;

import com.jalratro.econnect.plant.EntityListable;

public interface PurchaseCostingMargin extends EntityListable {

}
