package com.jalratro.crosslink.customer.card.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Remote interface for the card withdraw bill. Each state change takes the bill key, returns false
 * with a reason in message on failure, and runs under TxMode(1); checkedKey carries back a key
 * from the server side.
 */
public interface CardWithdrawBill extends EntityWaiter {

	/**
	 * 确认退卡申请单
	 * 
	 * @param key
	 * @param checkedKey
	 * @param message
	 * @return success
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)	
	public boolean confirm(Object key,
			VariantHolder<Object> checkedKey, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * 取消确认退卡申请单
	 * 
	 * @param key
	 * @param checkedKey
	 * @param message
	 * @return success
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean redo(Object key, VariantHolder<Object> checkedKey,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * 检查退卡申请单
	 * @param checkedKey
	 * @param message
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean check(Object key, VariantHolder<Object> checkedKey,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * 取消检查退卡申请单
	 * @param checkedKey
	 * @param message
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean uncheck(Object key, VariantHolder<Object> checkedKey,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * 暂停退卡申请单
	 * @param checkedKey
	 * @param message
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean suspend(Object key, VariantHolder<Object> checkedKey,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * 恢复退卡申请单
	 * @param checkedKey
	 * @param message
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean resume(Object key, VariantHolder<Object> checkedKey,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * 作废退卡申请单
	 * @param checkedKey
	 * @param message
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean abolish(Object key, VariantHolder<Object> checkedKey,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * 执行退卡申请单
	 * @param checkedKey
	 * @param message
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean execute(Object key, VariantHolder<Object> checkedKey,
			VariantHolder<String> message) throws RemoteException;
}
