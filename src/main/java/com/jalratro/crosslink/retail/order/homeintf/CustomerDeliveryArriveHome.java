package com.jalratro.crosslink.retail.order.homeintf;

import com.jalratro.crosslink.retail.order.intf.CustomerDeliveryArrive;

/**
 * <code>CustomerDeliveryArrive</code>'s home interface.
 *
 */

public interface CustomerDeliveryArriveHome extends CustomerDeliveryArrive {}
