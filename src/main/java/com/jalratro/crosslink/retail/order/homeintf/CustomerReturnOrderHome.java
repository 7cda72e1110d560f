package com.jalratro.crosslink.retail.order.homeintf;

import com.jalratro.crosslink.logistics.receiving.homeintf.ScatteredOrderReceivable;
import com.jalratro.crosslink.retail.order.intf.CustomerReturnOrder;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * <code>CustomerReturnOrder</code>'s home interface.
 *
 */

public interface CustomerReturnOrderHome extends CustomerReturnOrder,
    ScatteredOrderReceivable, SysTodoHome {}
