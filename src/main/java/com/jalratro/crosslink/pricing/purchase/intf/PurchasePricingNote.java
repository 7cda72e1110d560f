package com.jalratro.crosslink.pricing.purchase.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * Workflow steps of a purchase pricing note; each one is transactional and reports failure through
 * message instead of throwing.
 */
public interface PurchasePricingNote extends EntityWaiter {
	
	/**
	 * 确认待办
	 * @param key 主键
	 * @param headerUp 更新主记录Map，输入输出参数
	 * @param message 错误信息，输出参数
	 * @return 确认成功为true
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean confirm(Object key, VariantHolder<Object> headerUp, VariantHolder<String> message) throws RemoteException;
	
	/**
	 * 重新制定待办
	 * @param key 主键
	 * @param headerUp 更新主记录Map，输入输出参数
	 * @param message 错误信息，输出参数
	 * @return 重新制定成功为true
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean redo(Object key, VariantHolder<Object> headerUp, VariantHolder<String> message) throws RemoteException;
	
	/**
	 * 复核待办
	 * @param key 主键
	 * @param headerUp 更新主记录Map，输入输出参数
	 * @param message 错误信息，输出参数
	 * @return 复核成功为true
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean check(Object key, VariantHolder<Object> headerUp, VariantHolder<String> message) throws RemoteException;
	
	/**
	 * 取消复核待办
	 * @param key 主键
	 * @param headerUp 更新主记录Map，输入输出参数
	 * @param message 错误信息，输出参数
	 * @return 取消复核成功为true
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean uncheck(Object key, VariantHolder<Object> headerUp, VariantHolder<String> message) throws RemoteException;
	
	/**
	 * 暂停待办
	 * @param key 主键
	 * @param headerUp 更新主记录Map，输入输出参数
	 * @param message 错误信息，输出参数
	 * @return 暂停成功为true
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean suspend(Object key, VariantHolder<Object> headerUp, VariantHolder<String> message) throws RemoteException;
	
	/**
	 * 恢复待办
	 * @param key 主键
	 * @param headerUp 更新主记录Map，输入输出参数
	 * @param message 错误信息，输出参数
	 * @return 恢复成功为true
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean resume(Object key, VariantHolder<Object> headerUp, VariantHolder<String> message) throws RemoteException;
	
	/**
	 * 废止待办
	 * @param key 主键
	 * @param headerUp 更新主记录Map，输入输出参数
	 * @param message 错误信息，输出参数
	 * @return 废止成功为true
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean abolish(Object key, VariantHolder<Object> headerUp, VariantHolder<String> message) throws RemoteException;
	
	/**
	 * 执行待办
	 * @param key 主键
	 * @param headerUp 更新主记录Map，输入输出参数
	 * @param message 错误信息，输出参数
	 * @return 执行成功为true
	 * @throws RemoteException
	 */
	@TxMode(TxMode.COMMIT)
	public boolean execute(Object key, VariantHolder<Object> headerUp, VariantHolder<String> message) throws RemoteException;
}
