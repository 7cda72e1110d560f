package com.jalratro.crosslink.retail.order.homeintf;

import com.jalratro.crosslink.retail.order.intf.CustomerPaymentOrder;

/**
 * <code>CustomerPaymentOrder</code>'s home interface.
 *
 */

public interface CustomerPaymentOrderHome extends CustomerPaymentOrder {}
