/*
 * Extends EntityMonoReadable with one COMMIT-mode save operation that may throw RemoteException.
 */
package com.jalratro.crosslink.logistics.delivering.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * <p>
 * Description: Component interface for bean: CollectionList
 * </p>
 */
public interface CollectionList extends
		com.jalratro.econnect.plant.EntityMonoReadable {
	/**
	 * save takes a pk followed by a data object and returns a boolean. It passes output back
	 * through an Object holder and text through a String holder.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean save(
			java.lang.Object pk,
			java.lang.Object data,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;
}
