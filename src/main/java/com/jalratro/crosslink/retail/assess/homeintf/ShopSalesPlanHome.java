package com.jalratro.crosslink.retail.assess.homeintf;

import com.jalratro.crosslink.retail.assess.intf.ShopSalesPlan;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * Remote entry point for shop sales plans, also exposing to-do operations.
 */
public interface ShopSalesPlanHome extends ShopSalesPlan, SysTodoHome {
}
