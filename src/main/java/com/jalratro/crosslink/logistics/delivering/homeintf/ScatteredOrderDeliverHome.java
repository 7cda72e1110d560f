/*
 * Joins ScatteredOrderDeliver with SysTodoHome and adds split and shrink. These are two
 * COMMIT-mode operations that take a single untyped params object and return a boolean, with text
 * in a String holder.
 */
package com.jalratro.crosslink.logistics.delivering.homeintf;

import com.jalratro.crosslink.logistics.delivering.intf.ScatteredOrderDeliver;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * <p>
 * Description: Component interface for bean: ScatteredOrderDeliver
 * </p>
 */
public interface ScatteredOrderDeliverHome extends ScatteredOrderDeliver,
		SysTodoHome {
	/**
	 * split and shrink share one signature, and the type does not fix the shape of params.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean split(java.lang.Object params,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage);

	@TxMode(TxMode.COMMIT)
	public boolean shrink(java.lang.Object params,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage);
}
