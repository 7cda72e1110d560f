package com.jalratro.crosslink.sales.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * <p>Description: Entity Facade Interface</p>
 */
public interface VendeeLoad {
	/**
	 * generate
	 * 
	 * @param header header data
	 * @param part part data
	 * @param error output error message
	 * @return true on success, otherwise false 
	 * @throws RemoteException
	 */
	@TxMode (1)
	public abstract boolean generate(Object header,Object part,VariantHolder<String> error) throws RemoteException; 
}
