package com.jalratro.crosslink.retail.order.homeintf;

import com.jalratro.crosslink.retail.order.intf.CustomerOrderReturn;

/**
 * <code>CustomerOrderReturn</code>'s home interface.
 *
 */

public interface CustomerOrderReturnHome extends CustomerOrderReturn {}
