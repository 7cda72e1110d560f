/*
 * Joins the product sales plan workflow operations and SysTodoHome into one type.
 */
package com.jalratro.crosslink.product.assess.homeintf;

import com.jalratro.crosslink.product.assess.intf.ProductSalesPlan;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

public interface ProductSalesPlanHome extends ProductSalesPlan,
		SysTodoHome {
}
