/*
 * Declares two read-only listings and one committing generate call. Each returns a success flag
 * and passes text back through a message holder.
 */
package com.jalratro.crosslink.sales.regulation.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface RegulationApplicationGenerate {
	
	/**
	 * Listings are filtered by conditions and place their output in the result holder.
	 */
	@TxMode(TxMode.READ)
	public boolean listRoq(Object conditions, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;
	
	@TxMode(TxMode.READ)
	public boolean listRiq(Object conditions, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;
	
	@TxMode(TxMode.COMMIT)
	public boolean generate(Object data, Object conditions, VariantHolder<String> message) throws RemoteException;
}
