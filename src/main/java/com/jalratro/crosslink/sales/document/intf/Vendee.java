package com.jalratro.crosslink.sales.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * <p>Description: Entity Facade Interface</p>
 */
public interface Vendee extends EntityWaiter{
	/**
	 * listCandidate
	 * <p>Description:list Vendee for candidate</p>
	 * 
	 * @return true on success, otherwise false 
	 * @param data output Vendee candidate Records
	 * @param error output error message
	 * @throws RemoteException
	 */
	@TxMode (0)
	public abstract boolean listCandidate(VariantHolder<Object> data,VariantHolder<String> error) throws RemoteException;
	
	/**
	 * confirmCandidate
	 * <p>Description:Confirm Vendee candidate</p>
	 * 
	 * @param candidateId VDE_CANDIDATE's ID
	 * @param error output error message
	 * @return true on success, otherwise false 
	 * @throws RemoteException
	 */
	@TxMode (1)
	public abstract boolean confirmCandidate(BigDecimal candidateId,VariantHolder<String> error) throws RemoteException;
}
