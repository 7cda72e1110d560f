/*
 * Joins ShopDrBill and SysTodoHome into one home type, adding no members of its own.
 */
package com.jalratro.crosslink.retail.counter.homeintf;

import com.jalratro.crosslink.retail.counter.intf.ShopDrBill;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface ShopDrBillHome extends ShopDrBill, SysTodoHome {
}
