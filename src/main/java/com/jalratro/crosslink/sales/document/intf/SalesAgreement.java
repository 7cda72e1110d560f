package com.jalratro.crosslink.sales.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * <p>Description: Entity Facade Bind Item Interface.</p>
 */
public interface SalesAgreement extends EntityWaiter{
	/**
	 * getByVender
	 * <p>Description:get PsAgreement Records of the given vender</p>
	 * @param vendorId VENDER_ID
	 * @param data output PsAgreement Records 
	 * @param error output error message 
	 * @return true on success, otherwise false 
	 */
	@TxMode(TxMode.READ)
	public abstract boolean getByVender(BigDecimal vendorId,VariantHolder<Object> data,VariantHolder<String> error)throws RemoteException;

}
