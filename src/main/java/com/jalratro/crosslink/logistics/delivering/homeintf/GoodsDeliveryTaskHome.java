package com.jalratro.crosslink.logistics.delivering.homeintf;

import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryTask;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;

/**
 * <p>
 * Description: Component interface for bean: GoodsDeliveryTask
 * </p>
 */
public interface GoodsDeliveryTaskHome extends GoodsDeliveryTask, SysTodoHome {
	/**
	 * register and deregister share the same four keys, but only register carries a params map.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean register(java.math.BigDecimal gdnId,
			java.lang.String gdnCode, java.math.BigDecimal todoId,
			java.lang.String todoCode,
			java.util.HashMap<String, java.lang.Object> params,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage);

	@TxMode(TxMode.COMMIT)
	public boolean deregister(java.math.BigDecimal gdnId,
			java.lang.String gdnCode, java.math.BigDecimal todoId,
			java.lang.String todoCode,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage);

	/**
	 * suspend takes a params map, while resume receives only the four keys and the holder.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean suspend(java.math.BigDecimal gdnId, java.lang.String gdnCode,
			java.math.BigDecimal todoId, java.lang.String todoCode,
			java.util.HashMap<String, java.lang.Object> params,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage);

	@TxMode(TxMode.COMMIT)
	public boolean resume(java.math.BigDecimal gdnId,
			java.lang.String gdnCode, java.math.BigDecimal todoId,
			java.lang.String todoCode,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage);

	/**
	 * terminate has the same parameter list as deregister and resume.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean terminate(java.math.BigDecimal gdnId,
			java.lang.String gdnCode, java.math.BigDecimal todoId,
			java.lang.String todoCode,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage);
}
