package com.jalratro.crosslink.sales.order.intf;

import com.jalratro.crosslink.types.DocBidirectional;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 销售合同
 *
 */

public interface SalesContract  extends EntityWaiter, DocBidirectional {

	/**
	 * PUC审核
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
	 * PUC反审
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
	 * PUC确认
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
	 * PUC取消确认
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
	 * PUC中止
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
	 * PUC恢复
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
	 * PUC废止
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
	 * PUC结闭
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
	 * PUC重开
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
	 * PUC抽取
	 *
	 * @param handle 句柄
	 * @param outMap Map 返回结果Map{Status:1,UseDate}
	 * @param outException 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean joinPurchase(Object handle, VariantHolder<Object> outMap,
			VariantHolder<String> outException) throws RemoteException;

	/**
	 * PUC放弃
	 *
	 * @param handle 句柄
	 * @param outMap Map 返回结果Map{Status:0}
	 * @param outException 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean quitPurchase(Object handle, VariantHolder<Object> outMap,
			VariantHolder<String> outException) throws RemoteException;
	
	/**
	 * PUC采完
	 *
	 * @param handle 句柄
	 * @param outMap Map 返回结果Map{Status:2}
	 * @param outException 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean finishPurchase(Object handle, VariantHolder<Object> outMap,
			VariantHolder<String> outException) throws RemoteException;

	/**
	 * PUC重采
	 *
	 * @param handle 句柄
	 * @param outMap Map[UseStatus=1]
	 * @param outException 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean restartPurchase(Object handle, VariantHolder<Object> outMap,
			VariantHolder<String> outException) throws RemoteException;

	//==================== 对采购合同 =====================

	/**
	 * 基于销售订单生成采购申请
	 *
	 * @param handle 销售合同句柄
	 * @param pcsPcsHandle 采购合同句柄
	 * @param outMap Collection<Map>
	 * @param outException 返回错误信息
	 * @return 成功标志
	 */
	@TxMode(TxMode.COMMIT)
	boolean generatePuc(Object handle, Object pcsPcsHandle, VariantHolder<Object> outMap,
	                      VariantHolder<String> outException) throws RemoteException;

}
