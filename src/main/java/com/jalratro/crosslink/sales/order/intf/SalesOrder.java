package com.jalratro.crosslink.sales.order.intf;

import com.jalratro.crosslink.types.DocBidirectional;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 销售订单
 */
public interface SalesOrder extends EntityWaiter, DocBidirectional {

	/**
	 * PUO确认
	 *
	 * @param handle 句柄
	 * @param outMap Map<String, Object> { 返回结果Map,key=status }
	 * @param outException 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean confirm(Object handle, VariantHolder<Object> outMap,
	                VariantHolder<String> outException) throws RemoteException;

	/**
	 * PUO反确认
	 *
	 * @param handle 句柄
	 * @param outMap Map<String, Object> { 返回结果Map,key=status }
	 * @param outException 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean redo(Object handle, VariantHolder<Object> outMap,
	                  VariantHolder<String> outException) throws RemoteException;

	/**
	 * PUO确认录入
	 *
	 * @param handle 句柄
	 * @param outMap Map<String, Object> { 返回结果Map,key=status }
	 * @param outException 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean check(Object handle, VariantHolder<Object> outMap,
	                VariantHolder<String> outException) throws RemoteException;

	/**
	 * PUO取消确认录入
	 *
	 * @param handle 句柄
	 * @param outMap Map<String, Object> { 返回结果Map,key=status }
	 * @param outException 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean uncheck(Object handle, VariantHolder<Object> outMap,
	                  VariantHolder<String> outException) throws RemoteException;

	/**
	 * PUO中止
	 *
	 * @param handle 句柄
	 * @param outMap Map<String, Object> { 返回结果Map,key=status }
	 * @param outException 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean suspend(Object handle, VariantHolder<Object> outMap,
	                  VariantHolder<String> outException) throws RemoteException;

	/**
	 * PUO恢复
	 *
	 * @param handle 句柄
	 * @param outMap Map<String, Object> { 返回结果Map,key=status }
	 * @param outException 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean resume(Object handle, VariantHolder<Object> outMap,
	                VariantHolder<String> outException) throws RemoteException;

	/**
	 * PUO废止
	 *
	 * @param handle 句柄
	 * @param outMap Map<String, Object> { 返回结果Map,key=status }
	 * @param outException 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean abolish(Object handle, VariantHolder<Object> outMap,
	                  VariantHolder<String> outException) throws RemoteException;
}
