package com.jalratro.crosslink.retail.assess.homeintf;

import com.jalratro.crosslink.retail.assess.intf.SellerSalesPlan;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * Remote entry point for seller sales plans, also exposing to-do operations.
 */
public interface SellerSalesPlanHome extends SellerSalesPlan, SysTodoHome {
}
