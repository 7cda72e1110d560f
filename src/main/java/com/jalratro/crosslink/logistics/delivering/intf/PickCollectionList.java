/*
 * Extends EntityMonoReadable with save, confirm and redo. All three are COMMIT-mode, return a
 * boolean and may throw RemoteException.
 */
package com.jalratro.crosslink.logistics.delivering.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

/**
 * <p>
 * Description: Component interface for bean: PickCollectionList
 * </p>
 */
public interface PickCollectionList extends
		com.jalratro.econnect.plant.EntityMonoReadable {
	/**
	 * save takes the record before the pk, the reverse of CollectionList.save, which takes the pk
	 * first.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean save(
			java.lang.Object record,
			java.lang.Object pk,
			VariantHolder<java.lang.Object> result,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	/**
	 * Unlike their counterparts in PickingNote and CheckingReport, confirm and redo here take no
	 * result holder, so only the boolean and the String holder come back.
	 */
	@TxMode(TxMode.COMMIT)
	public boolean confirm(
			java.lang.Object pk,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;

	@TxMode(TxMode.COMMIT)
	public boolean redo(
			java.lang.Object pk,
			com.jalratro.econnect.dataformat.VariantHolder<String> errorMessage)
			throws com.jalratro.econnect.session.RemoteException;
}
