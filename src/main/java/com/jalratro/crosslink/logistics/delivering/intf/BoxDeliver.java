/*
 * Declares one READ-mode check and one COMMIT-mode generation step. Both return a boolean, pass
 * text back in a String holder and may throw RemoteException.
 */
package com.jalratro.crosslink.logistics.delivering.intf;

import com.jalratro.econnect.plant.TxMode;

/**
 * <p>
 * Description: Component interface for bean: BoxDeliver
 * </p>
 */
public interface BoxDeliver {
	/**
	 * validate takes code and pattern as inputs and returns its output through an Object holder.
	 */
	@TxMode(TxMode.READ)
	public boolean validate(java.lang.String code, java.lang.Object pattern,
			com.jalratro.econnect.dataformat.VariantHolder<Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * generate writes nothing back except the String holder, and both params and log are untyped.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean generate(java.lang.Object params, java.lang.Object log,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;
}
