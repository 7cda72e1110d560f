package com.jalratro.crosslink.logistics.delivering.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * <p>
 * Description: Component interface for bean: CollectionRegister
 * </p>
 */
public interface CollectionRegister {
	@TxMode(TxMode.COMMIT)
	public boolean allocate(
			java.math.BigDecimal gdnId,
			java.lang.String gdnCode,
			java.math.BigDecimal todoId,
			java.lang.String todoCode,
			java.lang.Object flags,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * collect has no result holder. amount and discount arrive as BigDecimal values with a
	 * unitCode, and only the boolean and the String holder come back.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean collect(
			java.math.BigDecimal collectId,
			java.lang.String originCode,
			java.math.BigDecimal amount,
			java.math.BigDecimal discount,
			java.lang.String unitCode,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;
}
