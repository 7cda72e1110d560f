package com.jalratro.crosslink.sales.order.intf;

import com.jalratro.crosslink.types.DocBidirectional;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 销售退货合同
 *
 */
public interface SalesReturnContract extends EntityWaiter, DocBidirectional {

	/**
	 * PRC审核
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
	 * PRC反审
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
	 * PRC确认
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
	 * PRC取消确认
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
	 * PRC中止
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
	 * PRC恢复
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
	 * PRC废止
	 *
	 * @param handle 句柄
	 * @param outMap Map<String, Object> { 返回结果Map,key=status }
	 * @param outException 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean abolish(Object handle, VariantHolder<Object> outMap,
	                  VariantHolder<String> outException) throws RemoteException;

	/**
	 * PRC结闭
	 *
	 * @param handle 句柄
	 * @param outMap Map<String, Object> { 返回结果Map,key=status }
	 * @param outException 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean close(Object handle, VariantHolder<Object> outMap,
	                VariantHolder<String> outException) throws RemoteException;

	/**
	 * PRC重开
	 *
	 * @param handle 句柄
	 * @param outMap Map<String, Object> { 返回结果Map,key=status }
	 * @param outException 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean reuse(Object handle, VariantHolder<Object> outMap,
	                VariantHolder<String> outException) throws RemoteException;

	/**
	 * PRC抽取
	 *
	 * @param handle 句柄
	 * @param variantMap Map变量Map { useMark:1 }
	 * @param outMap Map 返回结果Map{Status:1,UseDate}
	 * @param outException 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean generatePrc(Object handle, Object variantMap,
			VariantHolder<Object> outMap,
			VariantHolder<String> outException) throws RemoteException;

	/**
	 * PRC完收
	 *
	 * @param handle 句柄
	 * @param outMap Map 返回结果Map{Status:2}
	 * @param outException 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean completeReceive(Object handle,
			VariantHolder<Object> outMap,
			VariantHolder<String> outException) throws RemoteException;

	/**
	 * PRC重收
	 *
	 * @param handle 句柄
	 * @param outMap UseStatus=1
	 * @param outException 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean restartReceive(Object handle,
			VariantHolder<Object> outMap,
			VariantHolder<String> outException) throws RemoteException;
}
