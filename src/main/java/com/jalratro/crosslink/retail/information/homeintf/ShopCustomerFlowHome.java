/*
 * Marker interface that adds nothing to ShopCustomerFlow.
 */
package com.jalratro.crosslink.retail.information.homeintf;

import com.jalratro.crosslink.retail.information.intf.ShopCustomerFlow;

public interface ShopCustomerFlowHome extends ShopCustomerFlow {
    
}
