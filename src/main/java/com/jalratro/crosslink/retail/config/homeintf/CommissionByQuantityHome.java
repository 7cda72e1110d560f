/*
 * Declares no members of its own and only extends CommissionByQuantity.
 */
package com.jalratro.crosslink.retail.config.homeintf;

import com.jalratro.crosslink.retail.config.intf.CommissionByQuantity;

public interface CommissionByQuantityHome extends CommissionByQuantity {
}
