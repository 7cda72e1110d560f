package com.jalratro.crosslink.product.assess.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 产品销售计划接口
 */
public interface ProductSalesPlan extends EntityWaiter {
	/**
	 * 审批
	 * 
	 * @param pricePlanId 产品销售计划ID
	 * @param updateCount 更新记录条数
	 * @param denyMessage 拒绝原因
	 * @return 是否成功
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean confirm(
		Object pricePlanId, 
		VariantHolder<Object> updateCount,
		VariantHolder<String> denyMessage) throws RemoteException;
	
	/**
	 * 重新审批
	 * 
	 * @param pricePlanId 产品销售计划ID
	 * @param updateCount 更新记录条数
	 * @param denyMessage 拒绝原因
	 * @return 是否成功
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean redo(
		Object pricePlanId, 
		VariantHolder<Object> updateCount,
		VariantHolder<String> denyMessage) throws RemoteException;
	
	/**
	 * 复核
	 * 
	 * @param pricePlanId 产品销售计划ID
	 * @param updateCount 更新记录条数
	 * @param denyMessage 拒绝原因
	 * @return 是否成功
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean check(
		Object pricePlanId, 
		VariantHolder<Object> updateCount,
		VariantHolder<String> denyMessage) throws RemoteException;

	/**
	 * 重新复核
	 * 
	 * @param pricePlanId 产品销售计划ID
	 * @param updateCount 更新记录条数
	 * @param denyMessage 拒绝原因
	 * @return 是否成功
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean uncheck(
		Object pricePlanId, 
		VariantHolder<Object> updateCount,
		VariantHolder<String> denyMessage) throws RemoteException;

	/**
	 * 评核
	 * 
	 * @param pricePlanId 产品销售计划ID
	 * @param updateCount 更新记录条数
	 * @param denyMessage 拒绝原因
	 * @return 是否成功
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean assess(
		Object pricePlanId, 
		VariantHolder<Object> updateCount,
		VariantHolder<String> denyMessage) throws RemoteException;

	/**
	 * 重新评审
	 * 
	 * @param pricePlanId 产品销售计划ID
	 * @param updateCount 更新记录条数
	 * @param denyMessage 拒绝原因
	 * @return 是否成功
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean unassess(
		Object pricePlanId, 
		VariantHolder<Object> updateCount,
		VariantHolder<String> denyMessage) throws RemoteException;

	/**
	 * 中止
	 * 
	 * @param pricePlanId 产品销售计划ID
	 * @param updateCount 更新记录条数
	 * @param denyMessage 拒绝原因
	 * @return 是否成功
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean suspend(
		Object pricePlanId, 
		VariantHolder<Object> updateCount,
		VariantHolder<String> denyMessage) throws RemoteException;

	/**
	 * 恢复
	 * 
	 * @param pricePlanId 产品销售计划ID
	 * @param updateCount 更新记录条数
	 * @param denyMessage 拒绝原因
	 * @return 是否成功
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean resume(
		Object pricePlanId, 
		VariantHolder<Object> updateCount,
		VariantHolder<String> denyMessage) throws RemoteException;

	/**
	 * 废止
	 * 
	 * @param pricePlanId 产品销售计划ID
	 * @param updateCount 更新记录条数
	 * @param denyMessage 拒绝原因
	 * @return 是否成功
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean abolish(
		Object pricePlanId, 
		VariantHolder<Object> updateCount,
		VariantHolder<String> denyMessage) throws RemoteException;
}
