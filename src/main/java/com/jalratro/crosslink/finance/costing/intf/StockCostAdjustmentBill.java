package com.jalratro.crosslink.finance.costing.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 成本调整单Business Interface
 */
public abstract interface StockCostAdjustmentBill extends EntityWaiter {

	/**
	 * 确认
	 * 
	 * @param filter
	 *            调整单ID、调整单明细RecordSet
	 * @param result
	 * @param message
	 * @return
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean confirm(Object filter,
			VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;
	
	/**
	 * 取消确认
	 * 
	 * @param filter
	 *            调整单ID、调整单明细RecordSet
	 * @param result
	 * @param message
	 * @return
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean redo(Object filter, 
			VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;
	
	/**
	 * 审核
	 * 
	 * @param filter
	 *            调整单ID、调整单明细RecordSet
	 * @param result
	 * @param message
	 * @return
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean check(Object filter,
			VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;
	
	/**
	 * 取消审核
	 * 
	 * @param filter
	 *            调整单ID、调整单明细RecordSet
	 * @param result
	 * @param message
	 * @return
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean uncheck(Object filter,
			VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * 挂起
	 * 
	 * @param filter
	 *            调整单ID、调整单明细RecordSet
	 * @param result
	 * @param message
	 * @return
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean suspend(Object filter, 
			VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * 解挂
	 * 
	 * @param filter
	 *            调整单ID、调整单明细RecordSet
	 * @param result
	 * @param message
	 * @return
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean resume(Object filter, 
			VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * 作废
	 * 
	 * @param filter
	 *            调整单ID、调整单明细RecordSet
	 * @param result
	 * @param message
	 * @return
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean abolish(Object filter, 
			VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;
	
	/**
	 * 过账
	 * 
	 * @param filter
	 *            调整单ID、调整单明细RecordSet
	 * @param result
	 * @param message
	 * @return
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean post(Object filter,
			VariantHolder<Object> result,
			VariantHolder<String> message) throws RemoteException;
	
}
