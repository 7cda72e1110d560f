package com.jalratro.crosslink.product.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * <p>
 * Description: Product Class Interface
 * </p>
 */
public interface ProductClass extends EntityWaiter {

	/**
	 * This method is used to retrieve content of a "pc_tip"
	 * 
	 * @param id
	 *            the system id.
	 * @param key
	 *            the primary key.
	 * @param condition
	 *            the condition.
	 * @param content
	 *            the result content.
	 * @param errorCode
	 *            the error code.
	 * @return a boolean value indicating success or not.
	 * @throws RemoteException
	 */
	@TxMode(TxMode.READ)
	public boolean getEr(String id, Object key, Object condition,
			VariantHolder<Object> content, VariantHolder<String> errorCode)
			throws RemoteException;

	/**
	 * This method is used to retrieve contents of "pc_tips"
	 * 
	 * @param id
	 *            the system id.
	 * @param key
	 *            the primary key.
	 * @param condition
	 *            the condition.
	 * @param content
	 *            the result content.
	 * @param errorCode
	 *            the error code.
	 * @return a boolean value indicating success or not.
	 * @throws RemoteException
	 */
	@TxMode(TxMode.READ)
	public boolean listEr(String id, Object key, Object condition,
			VariantHolder<Object> content, VariantHolder<String> errorCode)
			throws RemoteException;

	/**
	 * This method is used to enable or disable stock.
	 * 
	 * @param content
	 *            the content to be updated.
	 * @param enable
	 *            whether to enable.
	 * @param errorCode
	 *            the error code.
	 * @return a boolean value indicating success or not.
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean enableStock(Object content, boolean enable,
			VariantHolder<String> errorCode) throws RemoteException;

	/**
	 * This method is used to enable or disable UID.
	 * 
	 * @param content
	 *            the content to be updated.
	 * @param enable
	 *            whether to enable.
	 * @param errorCode
	 *            the error code.
	 * @return a boolean value indicating success or not.
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean enableUID(Object content, boolean enable,
			VariantHolder<String> errorCode) throws RemoteException;
}
